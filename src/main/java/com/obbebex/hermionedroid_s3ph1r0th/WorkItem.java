/*
 * Plain data holder for one worklist entry: patient and study text fields plus image, series and
 * send counters. AnimalName is filled when WorkListActivity splits PatientName.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

public class WorkItem {

	public int idx;
    public String Operator	;
    public String StudyPID	;
    public String Description	;
    public String StartDate	;
    public String StartTime	;
    public String PatientName ;
    public String PatientID	;
    public String BirthDate	;
    public String AnimalName;
    public String Gender 	;
    public String ExamNumber;
    public int imageCnt;
    public int seriesCnt;
    public long  totalSize;

    public int sendCnt;
    public long totalSendSize;




}
