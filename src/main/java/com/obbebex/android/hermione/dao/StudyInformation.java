/*
 * Serializable holder for one study_info row: patient id and name, a path, pet name, study id and
 * name, series1id and the integer row id. The getters return exactly what the setters stored.
 */
package com.obbebex.android.hermione.dao;

import java.io.Serializable;

public class StudyInformation implements Serializable {

	private static final long serialVersionUID = -8108823377536306633L;
	
	private String pid;
	private String pname;
	private String path;
	private String petname;
	private String studyid;
	private String studyname;
	private String series1id;
	/**
	 * id is a primitive int that defaults to 0 until setId runs, unlike the string fields, which
	 * start as null.
	 */
	private int id;
	
	public String getPID() {
		return pid;
	}
	public void setPID(String p_id) {
		this.pid = p_id;
	}
	
	public String getPatientName() {
		return pname;
	}
	public void setPatientName(String p_name) {
		this.pname = p_name;
	}
	
	
	public String getPath() {
		return path;
	}
	public void setPath(String mPath) {
		this.path = mPath;
	}

	public String getPetName() {
		return petname;
	}
	public void setPetName(String mPetname) {
		this.petname = mPetname;
	}

	public String getStudyID() {
		return studyid;
	}
	public void setStudyID(String mStudyid) {
		this.studyid = mStudyid;
	}

	public String getStudyName() {
		return studyname;
	}
	public void setStudyName(String mStudyname) {
		this.studyname = mStudyname;
	}

	public String getSeries1ID() {
		return series1id;
	}
	public void setSeries1ID(String mSeries1id) {
		this.series1id = mSeries1id;
	}
	
	public int getId(){
		return id;
	}
	public void setId(int i){
		this.id=i;
	}
}
