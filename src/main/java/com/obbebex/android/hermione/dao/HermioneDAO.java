/*
 * Keeps the app's SQLite store of patients, snapshots, clinicians, studies, send-list entries and
 * an application record, and maps each row to and from its model object. One writable database
 * handle is opened in the constructor and shared by every method. Rows become objects by reading
 * columns by position, so each reader depends on the column order of its table or its column-list
 * constant. Most create and update methods write a row, query it back, and return the stored
 * state, or null when no row matches. Clinician passwords are stored as a salted PBKDF2
 * "salt:hash" string, and authenticateClinican checks them against that form.
 */
package com.obbebex.android.hermione.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.utils.Utils;
import com.obbebex.hermionedroid_s3ph1r0th.SendItem;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class HermioneDAO  extends SQLiteOpenHelper {

	/**
	 * Shared handle used by every query below; open() replaces it with a fresh writable handle.
	 */
	protected SQLiteDatabase database;

	public HermioneDAO(Context context) {
		// Version 15 is passed to SQLiteOpenHelper: onCreate runs only when hermione.db does not
		// exist yet, and onUpgrade runs when a stored database has a lower version.
		super(context, "hermione.db", null, 15);

	// Opening here means the schema exists before any other method runs, so callers can query
	// without calling open() first.
	database = this.getWritableDatabase();	
	}

	// Quotes a value as an SQL string literal, escaping embedded quotes
	private static String sqlLiteral(Object value) {
		// String.valueOf turns null into the text "null", so a null id becomes the literal 'null'
		// and matches that text, not SQL NULL; O'Brien becomes 'O''Brien'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	@Override
	public void onCreate(SQLiteDatabase database) {

		// Column order here fixes the positions that extractPatientRecord reads, 0 for id through
		// 14 for animalname, when queried with the patient column list.
		database.execSQL("create table patient_information(id integer primary key autoincrement, patient_id text not null, first_name text not null, last_name text not null, doctor text not null, notes text, dob date not null, facility text not null, age text not null, weight text not null, height text not null, gender text not null, profile_pic text, studyid text, animalname text );");
		// is_true_if_image holds a snapshot type code (0, 1 or 2 as written below), not only a
		// boolean.
		database.execSQL("create table snapshot_information(id integer primary key autoincrement, path text not null, is_true_if_image int not null, date_time date not null, patient_id int,  dcmpath text, jpgpath text, mp4path text);");
		// userid is the primary key, so each clinician id can occur once; the password column
		// holds the "salt:hash" text built by hashPassword.
		database.execSQL("create table clinician_information(userid text primary key, name text not null, password text not null, reminder text not null,level text not null,pin text not null);");
		// Readers take pid, path, sended, studyid, instanceid and snapid from positions 1 to 6 and
		// skip idx at 0.
		database.execSQL(" CREATE TABLE 'sendlist_info' ('idx'\tINTEGER PRIMARY KEY AUTOINCREMENT,'pid'\tINTEGER NOT NULL,'path' TEXT NOT NULL,'sended' INTEGER NOT NULL,'studyid' TEXT, 'instanceid' TEXT, 'snapid' TEXT )"
				);
		// studyid is looked up as the natural key by the study methods, although only id is
		// declared unique.
		database.execSQL("CREATE TABLE `study_info` (" +
				"\t`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
				"\t`pid`\tTEXT NOT NULL," +
				"\t`pname`\tTEXT NOT NULL," +
				"\t`path`\tTEXT NOT NULL," +
				"\t`petname`\tTEXT," +
				"\t`studyid`\tTEXT NOT NULL," +
				"\t`studyname`\tTEXT," +
				"\t`series1id`\tTEXT NOT NULL);");
		
		
		Log.i("TimeCheck", "DAO OnCreate()");

	}
	/**
	 * Runs any statement on the shared handle with no result; errors surface as SQLException from
	 * the platform.
	 */
	public void excuteSQL(String SQL)
	{
		database.execSQL(SQL);	
	}
	/**
	 * Returns an open cursor that the caller must close; the loop only logs each column of each
	 * row and then rewinds.
	 */
	public Cursor excuteSelectSQL(String SQL)
	{
		Cursor cursor = null;
		cursor  = database.rawQuery(SQL, null);
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			cursor.getColumnCount();
			String [] columnNames;
			columnNames=cursor.getColumnNames();
			
			for(int i=0;i<columnNames.length;i++)
			{
				// Reads column 0 as an int for every row, so the first column of the query is
				// expected to be numeric.
				Log.e("TimeCheck", cursor.getColumnCount()+"   "+columnNames[i] +":"+ cursor.getColumnIndex(columnNames[i])+" "+ cursor.getInt(0));
			}
			cursor.moveToNext() ;
		}
		// Rewinding to -1 lets the caller iterate with a plain while (cursor.moveToNext()) loop
		// from the first row.
		cursor.moveToPosition(-1);
		return cursor;
		
	}
	/**
	 * Returns 1 when any row's first column equals 1, otherwise 0; an empty result also gives 0.
	 * Rows 0, 1, 0 give 1.
	 */
	public int CheckTable(String SQL)
	{
		Cursor cursor = null;
		cursor  = database.rawQuery(SQL, null);
		cursor.moveToFirst();
		int Yes=0;
		while (cursor.isAfterLast() == false) {
			int value;
			value=cursor.getInt(0);
			if(value==1) Yes=1;
			cursor.moveToNext() ;
		}
		cursor.close();
		
		return Yes;
	}
	public void tempUpdate()
	{
		Log.i("TimeCheck", "tempUpdate()");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(HermioneDAO.class.getName(),
				"Upgrading database from version " + oldVersion
						+ " to " + newVersion
						+ ", which will destroy all old data");
	}

	/**
	 * Reopens the handle and seeds one placeholder patient when the patient table is empty, so
	 * later code always finds at least one patient row.
	 */
	public void open() throws SQLException {
		database = this.getWritableDatabase();
		List<PatientInformation> plist = this.getAllPatients();
		
		if (plist.size() <= 0) {
			PatientInformation pt = new PatientInformation();
			
			pt.setFirstName("NoName");
			pt.setLastName("");
			pt.setClinician("");
			pt.setFacility("");
			pt.setPatientID("NoName");
			pt.setGender("0");
			pt.setProfileFilesPath("");
			pt.setAge("");
			pt.setWeight("");
			pt.setHeight("");
			pt.setDob(null);
			pt.setNotes("");
			pt.setAnimalName("NoName");
			
			// Written through createPatientInfo, so the dob goes through the same date formatting
			// as any other patient.
			this.createPatientInfo(pt);
			plist = this.getAllPatients();
			// Reads index 0 right after the insert, so this line relies on that insert having
			// produced a row.
			Log.e("TimeCheck", "NoNAME: "+plist.get(0).getFirstName().toString());
		}
	}	

	/**
	 * Inserts the snapshot, then reads it back by the id SQLite assigned, so the returned object
	 * carries that record id.
	 */
	public SnapshotInformation createSnapshotInfo(SnapshotInformation snapshot) {
	    ContentValues values = new ContentValues();
	    values.put("date_time",
	        snapshot.getDate());
	    int val = 0;
	    // Any type other than 1 or 2 is stored as 0; for example a type of 3 is written as 0.
	    if (snapshot.getSnapType() == 1) {
	      val = 1;
	    } else if (snapshot.getSnapType() == 2) {
	      val = 2;
	    }
	    values.put("is_true_if_image",val);
	    values.put("path",
	        snapshot.getPath());
	    values.put("patient_id", snapshot.getPatientRecordID());
	    values.put("dcmpath", snapshot.getDcm());
	    values.put("jpgpath", snapshot.getJpg());
	    values.put("mp4path", snapshot.getMp4());
	    long insertId = database.insert("snapshot_information", null,
	        values);
	    Cursor cursor = database.query("snapshot_information",
	        HermioneDAOConstants.SNAPSHOT_INFO_COLUMNS, "id = " + insertId, null, null, null, null);
	    cursor.moveToFirst();
	    SnapshotInformation newSnapshot = extractSnapshotInfoRecord(cursor);
	    cursor.close();
	    return newSnapshot;
	}

	/**
	 * Writes an application record, then returns the row with idx 1 rather than the inserted row,
	 * or null when no such row exists.
	 */
	public ApplicationInformation createApplicationInfo (ApplicationInformation appInfo)
	{
		ApplicationInformation NewAppInfo = null;
		ContentValues values = new ContentValues();
		values.put("organization",
				appInfo.getOrganiztion());
		values.put("serial",
				appInfo.getSerial());
		values.put("passwd",
				appInfo.getPasswd());
		values.put("email",
				appInfo.getEmail());		
		values.put("majorversion",
				appInfo.getMajorVerion());		
		values.put("minorversion",
				appInfo.getMinorVerion());
				
		 long insertId = database.insert(
					"applicationInfo", null,
					values);
		 
		    Log.e("TimeCheck"," insertId:"+insertId);
		    // The lookup uses idx = 1, not insertId, so after several inserts the first stored
		    // record is still what comes back.
		    Cursor cursor = database.rawQuery("select * from applicationInfo where idx = 1", null);
		    cursor.moveToFirst();
		    Log.e("TimeCheck","cursor.getCount():"+cursor.getCount());
		    if (cursor.getCount()!=0)
		    {
		    	NewAppInfo = new ApplicationInformation();
		    	NewAppInfo.setIndex(cursor.getInt(0));
		    	NewAppInfo.setOrganization(cursor.getString(1));
		    	NewAppInfo.setSerial(cursor.getString(2));
		    	NewAppInfo.setPasswd(cursor.getString(3));
		    	NewAppInfo.setEmail(cursor.getString(4));
		    	NewAppInfo.setMajorVerion(cursor.getInt(5));
		    	NewAppInfo.setMinorVerion(cursor.getInt(6));
		    	
		    }
		    cursor.close();
		    return NewAppInfo;
	}
			
	
	/**
	 * Acts as an upsert keyed on studyid: an existing study is handed to updateStudyInfo,
	 * otherwise a new row is inserted and read back.
	 */
	public StudyInformation createStudyInfo(StudyInformation studyInfo)
	{
		StudyInformation newStudyInfo = null;
		Cursor cursor = database.rawQuery("select * from study_info where studyid = "
				+ sqlLiteral(studyInfo.getStudyID()), null);
		cursor.moveToFirst();
		if (cursor.getCount()!=0)
		{
			// Closed before the update path, because updateStudyInfo opens its own cursor and this
			// one is not used again on that branch.
			cursor.close();
			Log.e("TimeCheck",studyInfo.getStudyID()+" is Duplicated, going to upDateInfo ");
			newStudyInfo =updateStudyInfo(studyInfo);	
		}
		else
		{
			
			ContentValues values = new ContentValues();
			values.put("pid",studyInfo.getPID());
			values.put("pname",studyInfo.getPatientName());
			values.put("path",studyInfo.getPath());
			values.put("petname",studyInfo.getPetName());
			values.put("studyid",studyInfo.getStudyID());
			values.put("studyname",studyInfo.getStudyName());
			values.put("series1id",studyInfo.getSeries1ID());
			
			
			
			 long insertId = database.insert(
						"study_info", null,
						values);
			 
			    Log.e("TimeCheck"," insertId:"+insertId);
			    // The first cursor, which had no rows, is closed before the variable is reused for
			    // the read-back.
			    cursor.close();
			    cursor = database.rawQuery("select * from study_info where studyid = "
						+sqlLiteral(studyInfo.getStudyID()), null);
			    cursor.moveToFirst();
			    Log.e("TimeCheck","cursor.getCount():"+cursor.getCount());
			    if (cursor.getCount()!=0)
			    {
			    	newStudyInfo = new StudyInformation();			    	
			    	// Positions 1 to 7 follow the study_info column order; position 0, the row id,
			    	// is not copied into the object.
			    	newStudyInfo.setPID(cursor.getString(1));
			    	newStudyInfo.setPatientName(cursor.getString(2));
			    	newStudyInfo.setPath(cursor.getString(3));
			    	newStudyInfo.setPetName(cursor.getString(4));
			    	newStudyInfo.setStudyID(cursor.getString(5));
			    	newStudyInfo.setStudyName(cursor.getString(6));
			    	newStudyInfo.setSeries1ID(cursor.getString(7));
			    	
			    }
			    cursor.close();
		}
		return newStudyInfo;		
	}
	
	/**
	 * Overwrites every column of each row whose studyid matches, then returns the first matching
	 * row, or null when none exists.
	 */
	public StudyInformation updateStudyInfo(StudyInformation studyInfo)
	{
		StudyInformation newStudyInfo = null;
		ContentValues values = new ContentValues();
		values.put("pid",studyInfo.getPID());
		values.put("pname",studyInfo.getPatientName());
		values.put("path",studyInfo.getPath());
		values.put("petname",studyInfo.getPetName());
		values.put("studyid",studyInfo.getStudyID());
		values.put("studyname",studyInfo.getStudyName());
		values.put("series1id",studyInfo.getSeries1ID());
		
		database.update("study_info",
				values, 
				"studyid = "+sqlLiteral(studyInfo.getStudyID()), null);
		Cursor cursor = database.rawQuery("select * from study_info where studyid = "
				+sqlLiteral(studyInfo.getStudyID()), null);
		cursor.moveToFirst();
	    Log.e("TimeCheck","cursor.getCount():"+cursor.getCount());
	    if (cursor.getCount()!=0)
	    {
	    	newStudyInfo = new StudyInformation();			    	
	    	newStudyInfo.setPID(cursor.getString(1));
	    	newStudyInfo.setPatientName(cursor.getString(2));
	    	newStudyInfo.setPath(cursor.getString(3));
	    	newStudyInfo.setPetName(cursor.getString(4));
	    	newStudyInfo.setStudyID(cursor.getString(5));
	    	newStudyInfo.setStudyName(cursor.getString(6));
	    	newStudyInfo.setSeries1ID(cursor.getString(7));
	    	
	    }
	    cursor.close();
	    return newStudyInfo;
	}
	
	
	/**
	 * Returns the first study with this studyid, or null when there is none.
	 */
	public StudyInformation getStudyInfo(String studyid)
	{
		StudyInformation newStudyInfo = null;
		Cursor cursor = database.rawQuery("select * from study_info where studyid = "
				+sqlLiteral(studyid), null);
		cursor.moveToFirst();
	    Log.e("TimeCheck","cursor.getCount():"+cursor.getCount());
	    if (cursor.getCount()!=0)
	    {
	    	newStudyInfo = new StudyInformation();			    	
	    	newStudyInfo.setPID(cursor.getString(1));
	    	newStudyInfo.setPatientName(cursor.getString(2));
	    	newStudyInfo.setPath(cursor.getString(3));
	    	newStudyInfo.setPetName(cursor.getString(4));
	    	newStudyInfo.setStudyID(cursor.getString(5));
	    	newStudyInfo.setStudyName(cursor.getString(6));
	    	newStudyInfo.setSeries1ID(cursor.getString(7));
	    	
	    }
	    cursor.close();
		return newStudyInfo;		
	}
	
	/**
	 * Loads every study row in the order the query returns them; an empty table gives an empty
	 * list.
	 */
	public List<StudyInformation> getAllStudyInfo()
	{
		List<StudyInformation> studyList = new ArrayList<StudyInformation>();
		Cursor cursor = database.rawQuery("select * from study_info", null);
		cursor.moveToFirst();
		
		 while (cursor.isAfterLast() == false) {
			 StudyInformation newStudyInfo = new StudyInformation();			    	
		    	newStudyInfo.setPID(cursor.getString(1));
		    	newStudyInfo.setPatientName(cursor.getString(2));
		    	newStudyInfo.setPath(cursor.getString(3));
		    	newStudyInfo.setPetName(cursor.getString(4));
		    	newStudyInfo.setStudyID(cursor.getString(5));
		    	newStudyInfo.setStudyName(cursor.getString(6));
		    	newStudyInfo.setSeries1ID(cursor.getString(7));
		    	
				studyList.add(newStudyInfo);
		      cursor.moveToNext();
		    }
		 cursor.close();
		return studyList;
	}
	
	
	/**
	 * Inserts a send-list entry and reads it back by the new idx, returning null when that read
	 * finds no row.
	 */
	public SendItem createSendlist(SendItem sendInfo)
	{
		SendItem newSendInfo = null;
		
		ContentValues values = new ContentValues();
		values.put("pid",sendInfo.getPID());
		values.put("path",sendInfo.getPath());
		values.put("sended",sendInfo.getStatus());
		values.put("studyid",sendInfo.getStudyID());
		values.put("instanceid",sendInfo.getInstanceid());
		values.put("snapid",sendInfo.getSnapId());
		 long insertId = database.insert(
					"sendlist_info", null,
					values);
		 
		    Log.e("TimeCheck"," insertId:"+insertId);
		    Cursor cursor = database.rawQuery("select * from sendlist_info where idx = "
					+insertId, null);
		    cursor.moveToFirst();
		    Log.e("TimeCheck","cursor.getCount():"+cursor.getCount());
		    if (cursor.getCount()!=0)
		    {
		    	newSendInfo = new SendItem();			    	
		    	newSendInfo.setPID(cursor.getString(1));
		    	newSendInfo.setPath(cursor.getString(2));
		    	// sended is declared INTEGER, but it is read back as a string and handed to
		    	// setStatus as text.
		    	newSendInfo.setStatus(cursor.getString(3));
		    	newSendInfo.setStudyID(cursor.getString(4));
		    	newSendInfo.setInstanceid(cursor.getString(5));
		    	newSendInfo.setSnapId(cursor.getString(6));
		    	
		    	
		    }
		    cursor.close();
		return 	newSendInfo;
	}
	
	/**
	 * Keyed on path through bound arguments, so every row with this path is overwritten, and the
	 * first of them is returned.
	 */
	public SendItem updateSendInfo(SendItem sendInfo)
	{
		SendItem newSendInfo = null;
		ContentValues values = new ContentValues();
		values.put("pid",sendInfo.getPID());
		values.put("path",sendInfo.getPath());
		values.put("sended",sendInfo.getStatus());
		values.put("studyid",sendInfo.getStudyID());
		values.put("instanceid",sendInfo.getInstanceid());
		values.put("snapid",sendInfo.getSnapId());
		
		database.update("sendlist_info",
				values, 
				"path = ?", new String[] {sendInfo.getPath()});
		Cursor cursor = database.rawQuery("select * from sendlist_info where path = ?",
				new String[] {sendInfo.getPath()});
		cursor.moveToFirst();
	    Log.e("TimeCheck","cursor.getCount():"+cursor.getCount());
	    if (cursor.getCount()!=0)
	    {
	    	newSendInfo = new SendItem();			    	
	    	newSendInfo.setPID(cursor.getString(1));
	    	newSendInfo.setPath(cursor.getString(2));
	    	newSendInfo.setStatus(cursor.getString(3));
	    	newSendInfo.setStudyID(cursor.getString(4));
	    	newSendInfo.setInstanceid(cursor.getString(5));
	    	newSendInfo.setSnapId(cursor.getString(6));
	    	
	    	
	    }
	    cursor.close();
	    return newSendInfo;
	}
	
	/**
	 * Returns the first entry with this instance id, or null when none exists.
	 */
	public SendItem getSendInfobyIns(String instanceID)
	{
		SendItem newSendInfo = null;
		Cursor cursor = database.rawQuery("select * from sendlist_info where instanceid = "
				+sqlLiteral(instanceID), null);
		cursor.moveToFirst();
	    Log.e("TimeCheck","cursor.getCount():"+cursor.getCount());
	    if (cursor.getCount()!=0)
	    {
	    	newSendInfo = new SendItem();			    	
	    	newSendInfo.setPID(cursor.getString(1));
	    	newSendInfo.setPath(cursor.getString(2));
	    	newSendInfo.setStatus(cursor.getString(3));
	    	newSendInfo.setStudyID(cursor.getString(4));
	    	newSendInfo.setInstanceid(cursor.getString(5));
	    	newSendInfo.setSnapId(cursor.getString(6));
	    }
	    cursor.close();
		return newSendInfo;		
	}
	
	/**
	 * Returns only the first entry with this snapshot id; getAllSendInfobySnapID returns all of
	 * them.
	 */
	public SendItem getSendInfobySnap(String snapid)
	{
		SendItem newSendInfo = null;
		Cursor cursor = database.rawQuery("select * from sendlist_info where snapid = "
				+sqlLiteral(snapid), null);
		cursor.moveToFirst();
	    Log.e("TimeCheck","cursor.getCount():"+cursor.getCount());
	    if (cursor.getCount()!=0)
	    {
	    	newSendInfo = new SendItem();			    	
	    	newSendInfo.setPID(cursor.getString(1));
	    	newSendInfo.setPath(cursor.getString(2));
	    	newSendInfo.setStatus(cursor.getString(3));
	    	newSendInfo.setStudyID(cursor.getString(4));
	    	newSendInfo.setInstanceid(cursor.getString(5));
	    	newSendInfo.setSnapId(cursor.getString(6));
	    }
	    cursor.close();
		return newSendInfo;		
	}
	
	/**
	 * Loads every send-list row; an empty table gives an empty list.
	 */
	public List<SendItem> getAllSendInfo()
	{
		List<SendItem> sendList = new ArrayList<SendItem>();
		Cursor cursor = database.rawQuery("select * from sendlist_info", null);
		cursor.moveToFirst();		
		 while (cursor.isAfterLast() == false) {
			 SendItem newSendInfo = new SendItem();			    	
		    	newSendInfo.setPID(cursor.getString(1));
		    	newSendInfo.setPath(cursor.getString(2));
		    	newSendInfo.setStatus(cursor.getString(3));
		    	newSendInfo.setStudyID(cursor.getString(4));
		    	newSendInfo.setInstanceid(cursor.getString(5));
		    	newSendInfo.setSnapId(cursor.getString(6));
		    	sendList.add(newSendInfo);
		      cursor.moveToNext();
		    }
		 cursor.close();
		return sendList;
	}
	
	/**
	 * Same mapping as the no-argument overload, limited to one study.
	 */
	public List<SendItem> getAllSendInfo(String studyID)
	{
		List<SendItem> sendList = new ArrayList<SendItem>();
		Cursor cursor = database.rawQuery("select * from sendlist_info where studyid = "
				+sqlLiteral(studyID), null);

		cursor.moveToFirst();		
		 while (cursor.isAfterLast() == false) {
			 SendItem newSendInfo = new SendItem();			    	
		    	newSendInfo.setPID(cursor.getString(1));
		    	newSendInfo.setPath(cursor.getString(2));
		    	newSendInfo.setStatus(cursor.getString(3));
		    	newSendInfo.setStudyID(cursor.getString(4));
		    	newSendInfo.setInstanceid(cursor.getString(5));
		    	newSendInfo.setSnapId(cursor.getString(6));
		    	sendList.add(newSendInfo);
		      cursor.moveToNext();
		    }
		 cursor.close();
		return sendList;
	}
	
	public List<SendItem> getAllSendNotSendInfo(String studyID)
	{
		List<SendItem> sendList = new ArrayList<SendItem>();
		// Selects entries whose sended value equals the text 'false', so an entry counts as
		// pending only when its status was stored as that exact text.
		Cursor cursor = database.rawQuery("select * from sendlist_info where studyid = "
				+sqlLiteral(studyID)+" and sended='false'", null);

		cursor.moveToFirst();		
		 while (cursor.isAfterLast() == false) {
			 SendItem newSendInfo = new SendItem();			    	
		    	newSendInfo.setPID(cursor.getString(1));
		    	newSendInfo.setPath(cursor.getString(2));
		    	newSendInfo.setStatus(cursor.getString(3));
		    	newSendInfo.setStudyID(cursor.getString(4));
		    	newSendInfo.setInstanceid(cursor.getString(5));
		    	newSendInfo.setSnapId(cursor.getString(6));
		    	sendList.add(newSendInfo);
		      cursor.moveToNext();
		    }
		 cursor.close();
		return sendList;
	}
	
	/**
	 * Returns every send entry for one snapshot, in query order.
	 */
	public List<SendItem> getAllSendInfobySnapID(String snapid)
	{
		List<SendItem> sendList = new ArrayList<SendItem>();
		Cursor cursor;
		
		cursor = database.rawQuery("select * from sendlist_info where snapid = "
					+sqlLiteral(snapid), null);
			
		
		cursor.moveToFirst();		
		 while (cursor.isAfterLast() == false) {
			 SendItem newSendInfo = new SendItem();			    	
		    	newSendInfo.setPID(cursor.getString(1));
		    	newSendInfo.setPath(cursor.getString(2));
		    	newSendInfo.setStatus(cursor.getString(3));
		    	newSendInfo.setStudyID(cursor.getString(4));
		    	newSendInfo.setInstanceid(cursor.getString(5));
		    	newSendInfo.setSnapId(cursor.getString(6));
		    	sendList.add(newSendInfo);
		      cursor.moveToNext();
		    }
		 cursor.close();
		return sendList;
	}
	
	
	/**
	 * Removes every send-list row whose path equals this item's path, not just one entry.
	 */
	public void deleteSendInfo(SendItem sendItem) {
	    String path = sendItem.getPath();

	    database.delete("sendlist_info",
	    		"path = " + sqlLiteral(path), null);
	  }
	
	/**
	 * Deletes all study rows sharing this studyid.
	 */
	public void deleteStudyInfo(StudyInformation studyItem) {
	    String studyid = studyItem.getStudyID();

	    database.delete("study_info",
	    		"studyid = " + sqlLiteral(studyid), null);
	  }
	
	
	/**
	 * Reads the application record with idx 1; returns null when that row is absent.
	 */
	public ApplicationInformation getAppInfo()
	{
		Cursor cursor = database.rawQuery("select * from applicationInfo where idx=1", null);
		cursor.moveToFirst();
		ApplicationInformation NewAppInfo = new ApplicationInformation();
		    Log.e("TimeCheck","cursor.getCount():"+cursor.getCount());
		    if (cursor.getCount()==0)
		    {
		    	NewAppInfo = null;
		    }
		    else
		    {
		    NewAppInfo.setIndex(cursor.getInt(0));
	    	NewAppInfo.setOrganization(cursor.getString(1));
	    	NewAppInfo.setSerial(cursor.getString(2));
	    	NewAppInfo.setPasswd(cursor.getString(3));
	    	NewAppInfo.setEmail(cursor.getString(4));
	    	NewAppInfo.setMajorVerion(cursor.getInt(5));
	    	NewAppInfo.setMinorVerion(cursor.getInt(6));
	    	
		    }
		    cursor.close();
		return NewAppInfo;
	}
	
	/**
	 * Maps the row under the cursor by position, so the caller must have moved the cursor onto a
	 * row and used the snapshot column list.
	 */
	private SnapshotInformation extractSnapshotInfoRecord (Cursor cursor) {
	  	SnapshotInformation snapshot = new SnapshotInformation();
	  	snapshot.setRecordID(cursor.getLong(0));
	  	snapshot.setPath(cursor.getString(1));
	  	int val = cursor.getInt(2);
	  	snapshot.setSnapType(val);
	  	snapshot.setDate(cursor.getString(3));
	  	snapshot.setPatientRecordID(cursor.getLong(4));
		snapshot.setDcm(cursor.getString(5));
		snapshot.setJpg(cursor.getString(6));
		snapshot.setMp4(cursor.getString(7));
	    return snapshot;
	}
	
	/**
	 * Deletes by record id; an id with no matching row deletes nothing.
	 */
	public void deleteSnapshot(SnapshotInformation snapshot) {
	    long id = snapshot.getRecordID();

	    database.delete("snapshot_information",
	    		"id = " + id, null);
	  }	
	
	
	/**
	 * Rewrites all columns of the row with this record id using the same type mapping as
	 * createSnapshotInfo, then reads that row back.
	 */
	public SnapshotInformation updateSnapshotInfo(SnapshotInformation snapshot) {
	    
	    ContentValues values = new ContentValues();
	    values.put("date_time",
	        snapshot.getDate());
	    int val = 0;
	    if (snapshot.getSnapType() == 1) {
	      val = 1;
	    } else if (snapshot.getSnapType() == 2) {
	      val = 2;
	    }
	    values.put("is_true_if_image",val);
	    values.put("path",
	        snapshot.getPath());
	    values.put("patient_id", snapshot.getPatientRecordID());
	    values.put("dcmpath", snapshot.getDcm());
	    values.put("jpgpath", snapshot.getJpg());
	    values.put("mp4path", snapshot.getMp4());
	    Log.e("TimeCheck","updateSnapshotInfo mp4:"+ snapshot.getMp4());
	    database.update("snapshot_information",
	    		values,
	    		"id=" + snapshot.getRecordID(), null);
	    Cursor cursor = database.query("snapshot_information",
	        HermioneDAOConstants.SNAPSHOT_INFO_COLUMNS, "id = " + snapshot.getRecordID(), null, null, null, null);
	    cursor.moveToFirst();
	    SnapshotInformation newSnapshot = extractSnapshotInfoRecord(cursor);
	    cursor.close();
	   
		
	   return newSnapshot;
		
	}

	
	/**
	 * The caller owns the returned cursor and must close it; it is left positioned before the
	 * first row.
	 */
	public Cursor getAllSnapshotsToCursor() {
	    return database.query(
	    		"snapshot_information",
	    		HermioneDAOConstants.SNAPSHOT_INFO_COLUMNS, null,
	        null, null, null, null);
	  }

	public List<SnapshotInformation> getAllSnapshots() {
	    List<SnapshotInformation> snapshots = new ArrayList<SnapshotInformation>();

	    Cursor cursor = database.query(
	    		"snapshot_information",
	    		HermioneDAOConstants.SNAPSHOT_INFO_COLUMNS, null, null, null, null, 
	    		null);
	    cursor.moveToFirst();
	    
	    while (cursor.isAfterLast() == false) {
	      SnapshotInformation snapshot = extractSnapshotInfoRecord(cursor);
	      snapshots.add(snapshot);
	      cursor.moveToNext();
	    }
	    cursor.close();
	    return snapshots;
	  }
	
	  /**
	   * Walks from the last row back to the first, so the list is in reverse of the order the
	   * query returns. The id is placed into the where clause without quoting, so it must be
	   * numeric text.
	   */
	  public List<SnapshotInformation> getSnapshots(String id) {
		    List<SnapshotInformation> snapshots = new ArrayList<SnapshotInformation>();
		    	
		    Cursor cursor = database.query("snapshot_information",
		    		HermioneDAOConstants.SNAPSHOT_INFO_COLUMNS, 
		    		"patient_id = " + id, null, null, null, null);
		    cursor.moveToLast();

		    while (cursor.isBeforeFirst() == false) {
		      SnapshotInformation snapshot = extractSnapshotInfoRecord(cursor);
		      snapshots.add(snapshot);
		      cursor.moveToPrevious();
		    }
		    cursor.close();
		    return snapshots;
		  }
	
	/**
	 * Inserts the patient and returns the stored row, read back through getPatient with the new
	 * row id.
	 */
	public PatientInformation createPatientInfo (PatientInformation patient) {
	    ContentValues values = new ContentValues();
	    values.put("first_name",
	        patient.getFirstName());
	    values.put("last_name",
	        patient.getLastName());
	    values.put("doctor",
	        patient.getClinician());
	    values.put("patient_id",
	            patient.getPatientID());
	    values.put("notes",
	        patient.getNotes());
	    values.put("dob",
	    		com.obbebex.android.hermione.utils.Utils.getSQLDateFormat(patient.getDob()));
	    values.put("facility",patient.getFacility());
	    values.put("gender",patient.getGender());
	    
	        values.put("profile_pic",patient.getProfileFilesPath());
		    values.put("age",patient.getAge());
		    values.put("weight",patient.getWeight());
		    values.put("height",patient.getHeight());
		    values.put("studyid",patient.getStudyID());
		    values.put("animalname", patient.getAnimalName());
		    
	    Log.i("TimeCehck", "createPatientInfo():"+patient.getProfileFilesPath());
	    long insertId = database.insert(
	    		"patient_information", null,
	        values);
	    PatientInformation newPatient = getPatient(insertId);
	    return newPatient;
	  }
	
	/**
	 * Overwrites every column of the row with this record id and returns that row as stored, or
	 * null when no row has that id.
	 */
	public PatientInformation updatePatientInfo (PatientInformation patient) {
	    ContentValues values = new ContentValues();
	    values.put("first_name",
	        patient.getFirstName());
	    values.put("last_name",
	        patient.getLastName());
	    values.put("patient_id",
	            patient.getPatientID());    
	    values.put("doctor",
	        patient.getClinician());
	    values.put("patient_id",
	            patient.getPatientID());
	    values.put("notes",
	        patient.getNotes());
	    values.put("dob",
	    		com.obbebex.android.hermione.utils.Utils.getSQLDateFormat(patient.getDob()));
	    values.put("facility",patient.getFacility());
	    values.put("gender",patient.getGender());
	    
	        values.put("profile_pic",patient.getProfileFilesPath());
		    values.put("age",patient.getAge());
		    values.put("weight",patient.getWeight());
		    values.put("height",patient.getHeight());
		    values.put("studyid",patient.getStudyID());
		    values.put("animalname", patient.getAnimalName());
		    
	    Log.i("TimeCehck", "update():"+patient.getRecordID());
	    // update returns the number of rows changed, so this value is 1 on a match and 0
	    // otherwise, not a row id.
	    long insertId = database.update("patient_information",
	    		values,
	    		"id=" + patient.getRecordID(), null);
	    Log.i("TimeCehck", "update():"+insertId);
	    PatientInformation newPatient = getPatient(patient.getRecordID());
	    return newPatient;
	  }

	/**
	 * Reads positions 0 to 14 in the patient_information column order, so the patient column list
	 * must keep that order.
	 */
	private PatientInformation extractPatientRecord (Cursor cursor) {
	  	PatientInformation patient = new PatientInformation();
	  	patient.setRecordID(cursor.getLong(0));
	  	patient.setPatientID(cursor.getString(1));
	  	patient.setFirstName(cursor.getString(2));
	  	patient.setLastName(cursor.getString(3));
	  	patient.setClinician(cursor.getString(4));
	  	patient.setNotes(cursor.getString(5));
	  	// A dob that cannot be parsed is skipped, and the patient keeps whatever dob a new
	  	// PatientInformation holds.
	  	try {
	  		patient.setDob(com.obbebex.android.hermione.utils.Utils.extractYYYYMMDD(cursor.getString(6)));
	  	} catch (ParseException e) {
	  		// Do nothing
	  	}
	  	patient.setFacility(cursor.getString(7));
	    patient.setGender(cursor.getString(8));
	    patient.setProfileFilesPath(cursor.getString(9));
	    patient.setAge(cursor.getString(10));
	    patient.setWeight(cursor.getString(11));
	    patient.setHeight(cursor.getString(12));
	    patient.setStudyID(cursor.getString(13));
	    patient.setAnimalName(cursor.getString(14));
	    
	    return patient;
	}
	
	public void deletePatient(PatientInformation patient) {
	    long id = patient.getRecordID();

	    database.delete("patient_information",
	        "id = " + id, null);
	  }
	
	public List<PatientInformation> getAllPatients() {
	    List<PatientInformation> patients = new ArrayList<PatientInformation>();

	    Cursor cursor = database.query("patient_information",
	    		HermioneDAOConstants.PATIENT_INFO_COLUMNS, null, null, null, null, null);
	    cursor.moveToFirst();
	    
	    while (cursor.isAfterLast() == false) {
	      PatientInformation patient = extractPatientRecord(cursor);
	      patients.add(patient);
	      cursor.moveToNext();
	    }
	    cursor.close();
	    return patients;
	  }
	
	public PatientInformation getPatient(Long patientID) {
	    Cursor cursor = database.query("patient_information",
	    		HermioneDAOConstants.PATIENT_INFO_COLUMNS, 
	    		"id = " + patientID, null, null, null, null);
	    cursor.moveToFirst();
	    PatientInformation newPatient = null;
	    if (cursor.getCount() > 0) {
	    	newPatient = extractPatientRecord(cursor);
	    }
	    cursor.close();
	    return newPatient;
	  }
	
	/**
	 * Hashes the given password with a fresh salt before storing it, then returns the row as
	 * stored.
	 */
	public ClinicianInformation createClinicianInfo (ClinicianInformation clinician) {
	    ContentValues values = new ContentValues();
	    values.put("userid",
	        clinician.getClinicianId());
	    values.put("name",
	    	clinician.getClinicianName());
	    values.put("password",
		    hashPassword(clinician.getPassword(), null));
	    values.put("reminder",
		    clinician.getReminderKey());
	    values.put("level",
	    	Integer.valueOf(clinician.getClinicianLevel()));
	    values.put("pin",
	    	clinician.getPIN());
	    // Because userid is the primary key, a duplicate id makes this insert fail without
	    // throwing, and the read-back returns the existing clinician.
	    database.insert(
	    		"clinician_information", null, values);
	    ClinicianInformation newClinician = getClinician(clinician.getClinicianId());
	    return newClinician;
	  }

	/**
	 * The clinician must carry the plain password: it is hashed again with a new salt, so passing
	 * back a value read from getClinician would store a hash of that hash.
	 */
	public ClinicianInformation updateClinicianInfo (ClinicianInformation clinician) {
	    ContentValues values = new ContentValues();
	    values.put("userid",
	    		clinician.getClinicianId().toString());
	    values.put("name",
	    	clinician.getClinicianName().toString());
	    values.put("password",
	    	hashPassword(clinician.getPassword().toString(), null));
	    values.put("reminder",
		    clinician.getReminderKey().toString());
	    values.put("level",
	    	""+clinician.getClinicianLevel());	
	    values.put("pin",
	    	clinician.getPIN().toString());
	    
	    long insertId = database.update("clinician_information",
	    		values,
	    		"userid=" + sqlLiteral(clinician.getClinicianId().toString()), null);
	    Log.i("TimeCehck", "update():"+insertId);
	    ClinicianInformation newClinician = getClinician(clinician.getClinicianId());
	    return newClinician;
	  }
	
	/**
	 * Positions 0 to 5 follow the clinician column list; the password comes back in its stored
	 * "salt:hash" form.
	 */
	private ClinicianInformation extractClinicianRecord (Cursor cursor) {
	  	ClinicianInformation clinician = new ClinicianInformation();
	  	clinician.setClinicianId(cursor.getString(0));
	  	clinician.setClinicianName(cursor.getString(1));
	  	clinician.setPassword(cursor.getString(2));
	  	clinician.setReminderKey(cursor.getString(3));	  	
	  	clinician.setClinicianLevel(cursor.getString(4));
	  	clinician.setPIN(cursor.getString(5));
	  	return clinician;
	}
	
	/**
	 * Deletes the clinician with this userid; the parameter holds a clinician despite its name.
	 */
	public void deleteClinician(ClinicianInformation patient) {
	    String id = patient.getClinicianId();

	    database.delete("clinician_information",
	        "userid = " + sqlLiteral(id), null);
	}
	
	public List<ClinicianInformation> getAllClinician() {
	    List<ClinicianInformation> cls = new ArrayList<ClinicianInformation>();

	    Cursor cursor = database.query("clinician_information",
	    		HermioneDAOConstants.CLINICIAN_INFO_COLUMNS, null, null, null, null, null);
	    cursor.moveToFirst();
	    
	    while (cursor.isAfterLast() == false) {
	    ClinicianInformation cl = extractClinicianRecord(cursor);
	    cls.add(cl);
	      cursor.moveToNext();
	    }
	    cursor.close();
	    return cls;
	  }
	
	/**
	 * userid is unique, so this returns the single matching clinician or null.
	 */
	public ClinicianInformation getClinician(String clinicianID) {
	    Cursor cursor = database.query("clinician_information",
	    		HermioneDAOConstants.CLINICIAN_INFO_COLUMNS, 
	    		"userid = " + sqlLiteral(clinicianID), null, null, null, null);
	    cursor.moveToFirst();
	    ClinicianInformation newClinician = null;
	    if (cursor.getCount() > 0) {
	    	newClinician = extractClinicianRecord(cursor);
	    }
	    cursor.close();
	    return newClinician;
	}
	
	/**
	 * Returns false for an unknown id. Otherwise it recomputes the hash with the salt saved before
	 * the first colon and compares the result with the stored string.
	 */
	public boolean authenticateClinican(String clinicianId, String password) {
		ClinicianInformation cl = this.getClinician(clinicianId);
		boolean ret = false;
		if (cl != null) {
			// a row written before passwords were hashed holds the password itself
			String stored = cl.getPassword();
			// A colon at index 0 or no colon at all gives a sep of 0 or -1, which selects the
			// plain text comparison.
			int sep = stored.indexOf(':');
			// The salt is decoded from the stored prefix, so hashing the candidate gives exactly
			// the stored "salt:hash" string when the password matches. MessageDigest.isEqual
			// compares the whole byte arrays without stopping at the first difference.
			if (sep > 0 ? MessageDigest.isEqual(stored.getBytes(), hashPassword(password, Base64.decode(stored.substring(0, sep), Base64.NO_WRAP)).getBytes())
					: stored.equals(password)) {
				ret = true;
			} else {
				ret = false;
			}
		}
		
		return ret;
	}

	/** The password as "salt:hash" in Base64, PBKDF2 over a new random salt unless one is given. */
	static String hashPassword(String password, byte[] salt) {
		// Base64 output never contains ':', so the first colon always separates the salt from the
		// hash when the string is parsed later.
		try {
			if (salt == null) {
				// A 16-byte salt encodes to 24 Base64 characters and the 256-bit hash to 44, so
				// each stored value is 69 characters long.
				salt = new byte[16];
				new SecureRandom().nextBytes(salt);
			}
			// PBKDF2 with HMAC-SHA1 runs 10000 iterations and derives a 256-bit key, which is 32
			// bytes.
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
			return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// A missing algorithm is a platform fault, so it is rethrown unchecked instead of
			// returning a value that could never match.
			throw new IllegalStateException(e);
		}
	}
	
}
