package com.obbebex.android.hermione.dao;

/**
 * Holds one row of clinician_information. The fields map to the userid, name, password, reminder,
 * level and pin columns. The password column holds a salted hash, which a row read back carries.
 */
public class ClinicianInformation {
	
	private String PIN;
	private String clinicianId;
	private String clinicianName;
	private String password;
	private String reminderKey;
	private int level;
	
	public String getReminderKey() {
		return reminderKey;
	}
	public void setReminderKey(String key) {
		this.reminderKey = key;
	}
	
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}

	public String getClinicianName() {
		return clinicianName;
	}
	public void setClinicianName(String clinicianName) {
		this.clinicianName = clinicianName;
	}
	
	public String getClinicianId() {
		return clinicianId;
	}
	public void setClinicianId(String id) {
		this.clinicianId = id;
	}
	
	public int getClinicianLevel() {
		return level;
	}
	/**
	 * The level column is text, so it is parsed here. A null or non-numeric string throws
	 * NumberFormatException and leaves level unchanged.
	 */
	public void setClinicianLevel(String level) {
		this.level = Integer.parseInt(level);
	}
	
	
	public String getPIN() {
		return PIN;
	}
	public void setPIN(String pin) {
		this.PIN = pin;
	}

	

}
