/*
 * Serializable holder for one item to send: patient, study, instance and snapshot IDs, a file
 * path, a status and an int id. Every field is read and written through plain getters and setters
 * with no checks.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import java.io.Serializable;

public class SendItem implements Serializable{
	/**
	 * A fixed serialVersionUID keeps stored instances readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -8108823377536306633L;

	private String pid;
	private String path;
	private String studyid;
	private String status;
	private String instanceid;
	private String snapid;
	private int id;

	public String getPID() {
		return pid;
	}
	public void setPID(String _id) {
		pid = _id;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String _path) {
		path  = _path;
	}
	public String getStudyID() {
		return studyid;
	}
	public void setStudyID(String _id) {
		studyid  = _id;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String _status) {
		status  = _status;
	}
	public void setInstanceid(String _instanceid)
	{
		instanceid = _instanceid;
	}
	public String getInstanceid()
	{
		return instanceid;
	}
	public void setSnapId(String _snapid) {
		snapid = _snapid;
	}
	public String getSnapId() {
		return snapid;
	}
	public int getId()
	
	{
		return id;
	}
	public void setId(int _id)
	{
		id = _id;
	}

}
