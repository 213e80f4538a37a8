/*
 * Collects the SQLite database name, schema version, table-creation statements, column-name arrays
 * and single column names for the clinician, patient, snapshot, send list, application and study
 * tables. Fields of an interface are implicitly public, static and final, so any class can read
 * them, and classes implementing the interface can use them unqualified. Most create statements
 * pair with a data holder in this package whose fields follow the same columns.
 */
package com.obbebex.android.hermione.dao;

public interface HermioneDAOConstants {

	final static String DATABASE_NAME = "hermione.db";
	/**
	 * As an int compile-time constant, this value is inlined into classes that use it, so they
	 * must be rebuilt when it changes.
	 */
	final static int DATABASE_VERSION = 15;
	
	
	// Clincian Information Table
	final static String CLINICIAN_INFO_TABLE_NAME = "clinician_information";
	/**
	 * Every clinician column is text and NOT NULL, including level, which ClinicianInformation
	 * parses into an int. Because userid is the primary key, SQLite rejects a plain insert that
	 * repeats an existing userid.
	 */
	final static String CLINICIAN_INFO_CREATE = 
		"create table " + CLINICIAN_INFO_TABLE_NAME + 
		"(userid text primary key, name text not null, password text not null, reminder text not null,level text not null,pin text not null);";

	/**
	 * The order matches the create statement, so a cursor built from this projection has its
	 * columns in table order.
	 */
	final static String[] CLINICIAN_INFO_COLUMNS = {
		"userid", "name", "password", "reminder", "level","pin"
	};
	
	// Clinician info fields
	// Primary key
	final static String CLINICIAN_USERID_COL = "userid";
	final static String CLINICIAN_NAME_COL = "name";
	final static String CLINICIAN_PIN_COL = "pin";
	final static String CLINICIAN_PASSWORD_COL = "password";
	final static String CLINICIAN_REMINDER_KEY_COL = "reminder";
	final static String CLINICIAN_LEVEL_COL = "level";
	

	// Patient Information Table
	final static String PATIENT_INFO_TABLE_NAME = "patient_information";
	/**
	 * The id column is an autoincrement integer key, while patient_id is a separate text value.
	 * Notes, profile_pic, studyid and animalname are the only nullable columns.
	 */
	final static String PATIENT_INFO_CREATE = 
		"create table " + PATIENT_INFO_TABLE_NAME + 
		"(id integer primary key autoincrement, patient_id text not null, first_name text not null, last_name text not null, doctor text not null, notes text, dob date not null, facility text not null, age text not null, weight text not null, height text not null, gender text not null, profile_pic text, studyid text, animalname text );";

	/**
	 * This projection lists gender and profile_pic before age, weight and height, unlike the
	 * create statement, so anything reading a cursor by index must follow this array's order.
	 */
	final static String[] PATIENT_INFO_COLUMNS = {
		"id", "patient_id", "first_name", "last_name", "doctor", "notes", "dob", "facility", "gender", "profile_pic", "age", "weight", "height", "studyid", "animalname"
	};
	
	// Patient info table fields
	final static String PATIENT_INFO_PATIENTID_COL = "patient_id";
	// Primary key
	final static String PATIENT_INFO_ID_COL = "id";
	final static String PATIENT_INFO_FIRTSTNAME_COL = "first_name";
	final static String PATIENT_INFO_LASTNAME_COL = "last_name";
	final static String PATIENT_INFO_GENDER_COL = "gender";
	final static String PATIENT_INFO_CLINICIAN_COL = "doctor";
	final static String PATIENT_INFO_NOTES_COL = "notes";
	final static String PATIENT_INFO_DOB_COL = "dob";
	final static String PATIENT_INFO_FACILITY_COL = "facility";
	final static String PATIENT_INFO_PROFILE_PIC = "profile_pic";
	final static String PATIENT_INFO_AGE_COL = "age";
	final static String PATIENT_INFO_HEIGHT_COL = "height";
	final static String PATIENT_INFO_WEIGHT_COL = "weight";
	final static String PATIENT_INFO_ANIMALNAME_COL = "animalname";
	final static String PATIENT_INFO_STUDYID_COL = "studyid";
	
	
	// Snapshot Information Table
	final static String SNAPSHOT_INFO_TABLE_NAME = "snapshot_information";
	/**
	 * Adds a nullable studyid column to patient_information. SQLite rejects it with a duplicate
	 * column error on a table made by PATIENT_INFO_CREATE, which already has that column.
	 */
	final static String ADD_STUDYID = "ALTER TABLE '" + PATIENT_INFO_TABLE_NAME + "' ADD COLUMN " + PATIENT_INFO_STUDYID_COL + " text ";
	/**
	 * patient_id here is an int column, whereas the patient table's patient_id is text.
	 */
	final static String SNAPSHOT_INFO_CREATE = 
		"create table " + SNAPSHOT_INFO_TABLE_NAME + 
		"(id integer primary key autoincrement, path text not null, " +
		"is_true_if_image int not null, date_time date not null, patient_id int,  dcmpath text, jpgpath text, mp4path text);";

	/**
	 * SQLite accepts both the single-quoted identifiers and the tab separators. The sended column
	 * is an integer kept NOT NULL alongside pid and path.
	 */
	final static String SENDLIST_CREATE = 	" CREATE TABLE 'sendlist_info' ("
		                 					+"'idx'\tINTEGER PRIMARY KEY AUTOINCREMENT,"
		                 					+"'pid'\tINTEGER NOT NULL,"
		                 					+"'path' TEXT NOT NULL,"
		                 					+"'sended' INTEGER NOT NULL,"
		                 					+"'studyid' TEXT, "
		                 					+"'instanceid' TEXT, "
		                 					+"'snapid' TEXT )";
	

	final static String[] SNAPSHOT_INFO_COLUMNS = {
		"id", "path",  "is_true_if_image", "date_time", "patient_id", "dcmpath", "jpgpath", "mp4path"
	};
	
	// Snapshot info fields
	// Primary key
	final static String SNAPSHOT_INFO_ID_COL = "id";
	final static String SNAPSHOT_INFO_PATH_COL = "path";
	final static String SNAPSHOT_INFO_ISTRUEIFIMAGE_COL = "is_true_if_image";
	final static String SNAPSHOT_INFO_PATIENT_RECORD_ID_COL = "patient_id";
	final static String SNAPSHOT_INFO_DATE_TIME_COL = "date_time";
	
	/**
	 * The backtick-quoted columns mirror ApplicationInformation. idx is the autoincrement key, and
	 * every other column is TEXT NOT NULL, including both version columns.
	 */
	final static String APPLICATION_INFO_CREATE =
	    "CREATE TABLE `applicationInfo` ("
	    +"`idx`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
   		+"`organization`\tTEXT NOT NULL,"
   		+"`serial`\tTEXT NOT NULL,"
   		+"`passwd`\tTEXT NOT NULL,"
   		+"`email`\tTEXT NOT NULL,"
   		+"`majorversion`\tTEXT NOT NULL,"
   		+"`minorversion`\tTEXT NOT NULL"
	     +");";
	
	/**
	 * The columns mirror StudyInformation; only petname and studyname may be null.
	 */
	final static String STUDY_INFO_CREATE =
	    "CREATE TABLE `study_info` ("
		+"\t`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
 		+"\t`pid`\tTEXT NOT NULL,"
 		+"\t`pname`\tTEXT NOT NULL,"
        +"\t`path`\tTEXT NOT NULL,"
        +"\t`petname`\tTEXT,"
        +"\t`studyid`\tTEXT NOT NULL,"
        +"\t`studyname`\tTEXT,"
        +"\t`series1id`\tTEXT NOT NULL"
        +");";
	
}
