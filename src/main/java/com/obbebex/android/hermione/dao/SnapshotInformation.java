/*
 * Serializable holder for one snapshot record: a path, an int type value, its own and its
 * patient's record ids, a date kept as text, and separate dcm, jpg and mp4 paths, each read and
 * written unchanged.
 */
package com.obbebex.android.hermione.dao;

import java.io.Serializable;

public class SnapshotInformation implements Serializable {

	private static final long serialVersionUID = -8108822377206306633L;
	
	private String path;
	private int snapType;
	/**
	 * The ids are Long objects and start as null, so code that unboxes them to long must set or
	 * check them first.
	 */
	private Long recordID;
	private String date;
	private Long patientRecordID;
	private String dcmPath;
	private String jpgPath;
	private String mp4Path;
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public int getSnapType() {
		return snapType;
	}
	public void setSnapType(int snapType) {
		this.snapType = snapType;
	}
	public Long getRecordID() {
		return recordID;
	}
	public void setRecordID(Long recordID) {
		this.recordID = recordID;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public Long getPatientRecordID() {
		return patientRecordID;
	}
	public void setPatientRecordID(Long patientRecordID) {
		this.patientRecordID = patientRecordID;
	}
	
	public String getDcm() {
		return dcmPath;
	}
	public void setDcm(String dcmPath) {
		this.dcmPath = dcmPath;
	}
	public String getJpg() {
		return jpgPath;
	}
	public void setJpg(String jpgPath) {
		this.jpgPath = jpgPath;
	}
	public String getMp4() {
		return mp4Path;
	}
	public void setMp4(String mp4Path) {
		this.mp4Path = mp4Path;
	}
	

}
