/*
 * Serializable holder for one applicationInfo row: organization, serial, password, email, major
 * and minor version numbers, and the idx key. The getters and setters only read and write the
 * fields.
 */
package com.obbebex.android.hermione.dao;

import java.io.Serializable;

public class ApplicationInformation implements Serializable {

	/**
	 * A fixed id keeps serialized instances readable after the class changes; altering it makes
	 * older serialized forms fail to load.
	 */
	private static final long serialVersionUID = -8108823377536306633L;



	private String organization;
	private String serial;
	private String passwd;
	private String email;
	/**
	 * The version numbers are ints here while the applicationInfo table declares them TEXT.
	 */
	private int majorversion;
	private int minorversion;
	private int idx;
	
	public String getOrganiztion() {
		return organization;
	}
	public void setOrganization(String mOrganization) {
		this.organization = mOrganization;
	}

	public String getSerial() {
		return serial;
	}
	public void setSerial(String mSerial) {
		this.serial = mSerial;
	}

	public String getPasswd() {
		return passwd;
	}
	public void setPasswd(String mPasswd) {
		this.passwd = mPasswd;
	}

	public String getEmail() {
		return email;
	}
	public void setEmail(String mEmail) {
		this.email = mEmail;
	}

	public int getMajorVerion() {
		return majorversion;
	}
	public void setMajorVerion(int majorversion) {
		this.majorversion = majorversion;
	}

	public int getMinorVerion() {
		return minorversion;
	}
	public void setMinorVerion(int minorversion) {
		this.minorversion = minorversion;
	}

	public int getIdx() {
		return idx;
	}
	public void setIndex(int mIdx) {
		this.idx = mIdx;
	}
	


}
