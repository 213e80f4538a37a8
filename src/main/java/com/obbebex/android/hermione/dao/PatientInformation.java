/*
 * Serializable patient record that normalizes input as it is stored. Numeric text fields are
 * reparsed, several blank text fields become a single space, and some getters replace null with an
 * empty string. Age, height, weight and gender are kept as the text of a parsed int, and companion
 * getters parse them back, falling back to 0. Clear resets most fields for reuse, with empty
 * strings, record id 0 and a null birth date.
 */
package com.obbebex.android.hermione.dao;

import java.io.Serializable;
import java.util.Date;

public class PatientInformation implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private String firstName = "";
	private String lastName = "";
	private String patientID = "";
	private long recordID = 0;
	private String gender = "";
	private String clinician = "";
	private String notes = "";
	private String facility = "";
	private String profileFilePath = "";
	private String profileFileName = "";
	private String age = "";
	private String height = "";
	private String weight = "";
	private String AnimalName = "";
	private String frameFilesPath = "";
	private String frameFileNames = "";
	private Date dob;
	private String studyid = "";
	
	

	public String getStudyID() {
		return studyid;
	}
	
	/**
	 * Concatenating with an empty string stores a null argument as the text null rather than as a
	 * null reference; setAnimalName does the same.
	 */
	public void setStudyID(String StudyID) {
		try {
			this.studyid = "" + StudyID;
		} catch (Exception e) {
			e.printStackTrace();
			this.studyid = "";
		}
	}
	public String getAnimalName() {
		return AnimalName;
	}
	
	public void setAnimalName(String AnimalName) {
		try {
			this.AnimalName = "" + AnimalName;
		} catch (Exception e) {
			e.printStackTrace();
			this.AnimalName = "";
		}
	}
	
	public String getAge() {
		return age;
	}
	
	/**
	 * Reparsing normalizes the value: "042" is stored as "42", while "", " 7", "4.5" or null make
	 * parseInt throw, and "0" is stored after the stack trace is printed. Height, weight and
	 * gender follow the same rule.
	 */
	public void setAge(String Age) {
		try {
			this.age = "" + Integer.parseInt(Age);
		} catch (Exception e) {
			e.printStackTrace();
			this.age = "" + "0";
		}
	}
	
	public String getHeight() {
		return height;
	}

	/**
	 * Parses the stored height back to an int, returning 0 and printing a stack trace when it is
	 * not numeric, as with the empty string left by Clear.
	 */
	public int getHeightInt() {
		int Height = 0;
		try {
			Height = Integer.parseInt(height);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Height;
	}
	
	public void setHeight(String Height) {
		try {
			this.height = "" + Integer.parseInt(Height);
		} catch (Exception e) {
			e.printStackTrace();
			this.height = "" + "0";
		}
	}
	
	public String getWeight() {
		return weight;
	}
	
	public int getWeightInt() {
		int Weight = 0;
		try {
			Weight = Integer.parseInt(weight);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Weight;
	}
	
	public void setWeight(String Weight) {
		try{
			this.weight = "" + Integer.parseInt(Weight);
		} catch (Exception e) {
			e.printStackTrace();
			this.weight = "" + "0";
		}
		
	}

	public String getProfileFilesPath() {
		return profileFilePath;
	}
	
	public void setProfileFilesPath(String path) {
		this.profileFilePath = path;
	}

	public String getProfileFileNames() {
		return profileFileName;
	}
	
	public void setProfileFileNames(String path) {
		this.profileFileName = path;
	}
	
	public String getFrameFilesPath() {
		return frameFilesPath;
	}
	
	public void setFrameFilesPath(String path) {
		this.frameFilesPath = path;
	}

	public String getFrameFileNames() {
		return frameFileNames;
	}
	
	public void setFrameFileNames(String path) {
		this.frameFileNames = path;
	}

	public String getFirstName() {
		if(firstName == null)
			return "";
		else
			return firstName;
	}
	
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	
	public String getLastName() {
		if(lastName == null)
			return "";
		else
			return lastName;
	}
	
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	public String getGender() {
		return gender;
	}
	
	public int getGenderInt() {
		int Gender = 0;
		try {
			Gender = Integer.parseInt(gender);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Gender;
	}
	
	/**
	 * Gender is stored as the text of an int, or "0" when the argument does not parse, so
	 * getGenderInt yields that number or 0.
	 */
	public void setGender(String gender) {
		try {
			this.gender = "" + Integer.parseInt(gender);
		} catch (Exception e) {
			e.printStackTrace();
			this.gender = "" + "0";
		}
		
	}
	/**
	 * Returns only the first name; the last name is not included.
	 */
	public String getName() {
		return getFirstName();
	}
	
	public String getClinician() {
		if(clinician == null) {
			clinician = "";
		}
		return clinician;
	}
	
	/**
	 * An empty argument is stored as a single space, so getClinician then returns " " rather than
	 * an empty string.
	 */
	public void setClinician(String clinician) {
		this.clinician = clinician;
		if(this.clinician.length() < 1) this.clinician = " ";
	}
	
	public String getNotes() {
		return notes;
	}
	
	public void setNotes(String notes) {
		this.notes = notes;
		if(this.notes.length() < 1) this.notes = " ";
		
	}
	
	public String getFacility() {
		return facility;
	}
	
	/**
	 * Maps null to an empty string and an empty string to a single space; any other value is
	 * stored as given.
	 */
	public void setFacility(String facility) {
		this.facility = facility;
		if(this.facility != null) {
			if(this.facility.length() < 1) this.facility = " ";
		}
		else {
			this.facility = "";
		}
	}
	
	public Date getDob() {
		return dob;
	}
	
	public void setDob(Date dob) {
		this.dob = dob;
	}

	/**
	 * Removes every space and writes the result back, so "AB 12" becomes "AB12". The single space
	 * stored for an empty id becomes an empty string on the first read.
	 */
	public String getPatientID() {
		this.patientID = patientID.replace(" ", "");
		return this.patientID;
	}
	
	public void setPatientID(String patientID) {
		this.patientID = patientID;
		if(this.patientID.length() < 1) this.patientID = " ";
	}

	public long getRecordID() {
		return recordID;
	}

	public void setRecordID(long recordID) {
		this.recordID = recordID;
	}
	
	/**
	 * Resets every field except studyid and AnimalName, which keep their values. The numeric
	 * fields become empty strings, so their int getters return 0.
	 */
	public void Clear() {
		this.firstName = "";
		this.lastName = "";
		this.patientID = "";
		this.recordID = 0;
		this.gender = "";
		this.dob = null;
		clinician = "";
		notes = "";
		facility = "";
		profileFilePath = "";
		profileFileName = "";
		age = "";
		height = "";
		weight = "";
		frameFilesPath = "";
		frameFileNames = "";
	}
}
