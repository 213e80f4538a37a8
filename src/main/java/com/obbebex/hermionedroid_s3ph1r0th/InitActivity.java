/*
 * Bootstraps the app's shared state and routes to the first screen. onCreate creates the native
 * decoder, records display metrics and a device class from the screen size, and builds the
 * database once per process, running CheckTable before open() so tables and columns are created
 * only when absent. It then loads the app info and forwards the incoming intent to FirstActivity
 * when no app info exists, or to LoginActivity otherwise. With RUNMODE 1 the forward expects a
 * result, and a 4321 result makes onActivityResult save device settings, release the socket,
 * database and native server on a worker thread, and end the process.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.evtador.bshermione.bsalgo.ImageDecoder;
import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.dao.HermioneDAO;
import com.obbebex.android.hermione.utils.DEFINE;
import com.obbebex.android.hermione.utils.Log;

public class InitActivity extends BaseActivity{
	Context ctx;
	String sPath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The decoder is recreated on every onCreate and stored globally, so later screens and the
		// shutdown path in onActivityResult use this instance.
		GlobalVars.jni = new ImageDecoder(DEFINE.IMAGE_SIZE);
		
		Intent passedIntent = getIntent(); 
		// Registering with the activity manager lets finishAllActivity close this activity along
		// with the others.
		GlobalVars.am.addActivity(this);
		String dirPath = getFilesDir().getAbsolutePath()+"/";
		Log.e("TimeCheck","" + dirPath);
		
		GlobalVars.metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);

		GlobalVars.density = GlobalVars.metrics.density;
		GlobalVars.densityDPI = GlobalVars.metrics.densityDpi;

		// Masking keeps only the size bits of screenLayout. XLARGE maps to devType 0 and LARGE to
		// devType 1, both with sensor landscape. Every other size maps to devType 2 with sensor
		// portrait, and PatientView reads devType to pick its layout.
		int screenLayout = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		switch (screenLayout) {
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			GlobalVars.devType = 0;
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			GlobalVars.devType = 1;
			break;
		default:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			GlobalVars.devType = 2;
		}

		this.getSharedPreferences("FIRST_SETTING", 0);
		
		// The DAO is built only when none exists in this process, and the shutdown path nulls it,
		// so the schema check in CheckTable runs once per DAO lifetime, between construction and
		// open().
		if ( GlobalVars.dao == null )
		{			
			GlobalVars.dao = new HermioneDAO(this);
			CheckTable();
			GlobalVars.dao.open();
			
		}
		
		// appInfo is re-read on every create, whether or not the DAO already existed; null selects
		// FirstActivity below.
		GlobalVars.appInfo = GlobalVars.dao.getAppInfo();

		if (passedIntent != null)
		{		
			// finish() does not return, so the rest of onCreate still runs and the intent is still
			// forwarded.
			if (passedIntent.getBooleanExtra("EXIT", false) == true) {
				finish();
			}

			if(GlobalVars.clinicianInfo != null)
			{
				Log.e("TimeCheck", "NOT NULL, "
						+ GlobalVars.clinicianInfo.getClinicianId());
			}			
			if( GlobalVars.appInfo == null)
			{
				Log.e("TimeCheck", "GlobalVars.appInfo == null");
				// The incoming intent itself is reused; setClass only changes its target, so
				// extras such as RUNMODE travel on to the next screen.
				passedIntent.setClass(this, FirstActivity.class);
			}								
			else
			{
				passedIntent.setClass(this, LoginActivity.class);
			}
			// When some activity is recorded as current, every registered activity is finished
			// before the next one is started.
			if(GlobalVars.currentAct != null)
			{
				GlobalVars.am.finishAllActivity();
			}
			
			
			
			// The same key is read as an int and as a string; the Bundle gives the default (0 or
			// null) for whichever type the sender did not use, so only one of the two carries a
			// value.
			int RUNMODE = passedIntent.getIntExtra("RUNMODE", 0);			
			String str =  passedIntent.getStringExtra("RUNMODE");
			
			Log.e("TimeCheck", "Init , RUNMODE:" + RUNMODE + ", str:" + str);
			// Mode 1 launches for a result with request code 4321, which onActivityResult checks.
			// Any other mode starts with NEW_TASK together with CLEAR_TASK, so the existing
			// activities of the task are replaced by the new screen.
			if( RUNMODE == 1)
			{
				startActivityForResult(passedIntent, 4321);
			}
			else
			{
				passedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(passedIntent);
			}	
		}
		else
		{	
			
			if(GlobalVars.clinicianInfo != null)
			{
				Log.e("TimeCheck", "NULL, "
						+ GlobalVars.clinicianInfo.getClinicianId());
			}		
			if( GlobalVars.appInfo == null)
			{
				Log.e("TimeCheck", "GlobalVars.appInfo == null");
				passedIntent.setClass(this, FirstActivity.class);
			}								
			else
			{
				passedIntent.setClass(this, LoginActivity.class);
			}			

			passedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);		

			if(GlobalVars.currentAct != null)
			{
				GlobalVars.am.finishAllActivity();
			}
			startActivity(passedIntent);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both the request code and the result code must be 4321; any other result only reaches
		// super.
		if( requestCode == 4321 && resultCode == 4321)
		{
			Log.e("TimeCheck", "DummyAct OnActivityResult 4321");
			// The result is set on the UI thread before the worker starts tearing everything down.
			setResult(RESULT_OK, data);
			// Save device settings, release resources and terminate the process
			Thread thread = new Thread(){
				@Override
				public void run() {
					
					// Settings go to DEVICE_SETTING with commit(), which writes synchronously, so
					// they reach storage before killProcess below ends the process.
					SharedPreferences prefs = getSharedPreferences(
							"DEVICE_SETTING", 0);
					SharedPreferences.Editor editor = prefs.edit();
					// depth is cast because this preference is stored as an int; the four TGC keys
					// take tgc indices 0 to 3 in order.
					editor.putInt("Depth", (int) GlobalVars.depth);
					editor.putInt("FL", GlobalVars.fl);
					editor.putInt("TGC1", GlobalVars.tgc[0]);
					editor.putInt("TGC2", GlobalVars.tgc[1]);
					editor.putInt("TGC3", GlobalVars.tgc[2]);
					editor.putInt("TGC4", GlobalVars.tgc[3]);
					editor.putInt("DR", GlobalVars.dr);

					editor.commit();
					
					// A running recording is stopped only once its cache file exceeds recordSize
					// mebibytes; with recordSize 50 the limit is 1024*1024*50 = 52,428,800 bytes.
					// The long literal keeps the product in long arithmetic.
					if (GlobalVars.isRecording && GlobalVars.fileCacheItem != null) {
						synchronized (GlobalVars.fileCacheItem) {
							long size = GlobalVars.fileCacheItem.length();
							if ( size > 1024L * 1024 * GlobalVars.recordSize ) {
								TestActivity.RecordStop(0);
							}
						}
					}	
					
					
					// The scanner is frozen before the socket is flagged closed and dropped, and
					// the DAO is closed and nulled so the next onCreate builds and checks a new
					// one.
					if( GlobalVars.controlSocket != null)
						GlobalVars.controlSocket.sendFreezeScanCommand();
					if (GlobalVars.dao != null) {
						GlobalVars.dao.close();
					}
					GlobalVars.dao = null;

					GlobalVars.MainAlive = false;
					Log.e("TimeCheck","GlobalVars.MainAlive:"+GlobalVars.MainAlive);
					if( GlobalVars.controlSocket != null)
						GlobalVars.controlSocket.setClose(true);
					
					GlobalVars.controlSocket = null;
					GlobalVars.clinicianInfo = null;	
					// The native DICOM server is destroyed and all activities are finished before
					// killProcess; nothing after that call runs.
					GlobalVars.jni.DicomServerDestroy();
					GlobalVars.am.finishAllActivity();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			};
			thread.start();
			try
			{
				// The UI thread pauses for 500 ms after starting the worker; an interruption is
				// only printed.
				Thread.sleep(500);
			}
			catch( InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.e("TimeCheck", "DUUMY END");
	}
		
	/**
	 * Each step counts rows of sqlite_master by name, and for columns also by whether the stored
	 * CREATE text contains the column name. A count of 1 means present; any other count runs
	 * CREATE TABLE or ALTER TABLE ADD COLUMN. The second count only feeds the log, so on a
	 * complete schema the method changes nothing.
	 */
	public void CheckTable()
	{
		String sQuery = "select count(*) from sqlite_master Where Name = 'applicationInfo'";

		int ret = GlobalVars.dao.CheckTable(sQuery);

		if( ret == 1)
		{
			Log.e("TimeCheck", "Table Exist APPLICATION_INFO_CREATE ");
			// When the table exists, appInfo is also loaded here; onCreate loads it again after
			// open().
			GlobalVars.appInfo = GlobalVars.dao.getAppInfo();
		}
		else
		{
			Log.e("TimeCheck", "Table NOT Exist");
			
			GlobalVars.dao.excuteSQL("CREATE TABLE `applicationInfo` (`idx`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,`organization`\tTEXT NOT NULL,`serial`\tTEXT NOT NULL,`passwd`\tTEXT NOT NULL,`email`\tTEXT NOT NULL,`majorversion`\tTEXT NOT NULL,`minorversion`\tTEXT NOT NULL);");
			
			sQuery = "select count(*) from sqlite_master Where Name = 'applicationInfo'";
			ret = GlobalVars.dao.CheckTable(sQuery);
			Log.e("TimeCheck", "CREATE TABLE APPLICATION_INFO_CREATE :" + ret);
		}
		
		sQuery = "select count(*) from sqlite_master Where Name = 'sendlist_info'";
		if (GlobalVars.dao.CheckTable(sQuery) == 1) {
			Log.e("TimeCheck", "Table Exist SENDLIST_CREATE");
		} else {
			Log.e("TimeCheck", "Table NOT Exist");
			GlobalVars.dao.excuteSQL(" CREATE TABLE 'sendlist_info' ('idx'\tINTEGER PRIMARY KEY AUTOINCREMENT,'pid'\tINTEGER NOT NULL,'path' TEXT NOT NULL,'sended' INTEGER NOT NULL,'studyid' TEXT, 'instanceid' TEXT, 'snapid' TEXT )");
			sQuery = "select count(*) from sqlite_master Where Name = 'sendlist_info'";
			ret = GlobalVars.dao.CheckTable(sQuery);
			Log.e("TimeCheck", "CREATE TABLE  SENDLIST_CREATE :" + ret);
		}
		
		sQuery = "select count(*) from sqlite_master Where Name = 'study_info'";
		if( GlobalVars.dao.CheckTable(sQuery) == 1)
		{
			Log.e("TimeCheck", "Table Exist STUDY_INFO_CREATE");			
		}
		else
		{
			Log.e("TimeCheck", "Table NOT Exist");
			GlobalVars.dao.excuteSQL("CREATE TABLE `study_info` (\t`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\t`pid`\tTEXT NOT NULL,\t`pname`\tTEXT NOT NULL,\t`path`\tTEXT NOT NULL,\t`petname`\tTEXT,\t`studyid`\tTEXT NOT NULL,\t`studyname`\tTEXT,\t`series1id`\tTEXT NOT NULL);");
			sQuery = "select count(*) from sqlite_master Where Name = 'study_info'";
			ret = GlobalVars.dao.CheckTable(sQuery);
			Log.e("TimeCheck", "CREATE TABLE  STUDY_INFO_CREATE :" + ret);
		}		
		
		
		
		// Column checks use LIKE '%name%' on the table's CREATE statement, so any occurrence of
		// the text in that statement counts as the column being present.
		sQuery = "select count(sql) from sqlite_master Where Name = 'patient_information' AND sql LIKE '%studyid%'";
		if( GlobalVars.dao.CheckTable(sQuery) == 1)
		{
			Log.e("TimeCheck", "studyid Exist");			
		}
		else
		{
			Log.e("TimeCheck", "studyid NOT Exist");
			GlobalVars.dao.excuteSQL("ALTER TABLE 'patient_information' ADD COLUMN studyid text ");
			sQuery = "select count(sql) from sqlite_master Where Name = 'patient_information' AND sql LIKE '%studyid%'";
			ret = GlobalVars.dao.CheckTable(sQuery);
			Log.e("TimeCheck", "CREATE TABLE  ADD_STUDYID :" + ret);
		}		
				
		
		// A sendlist_info created above already names studyid, instanceid and snapid in its CREATE
		// text, so on a fresh table this check and the ones for instanceid and snapid skip their
		// ALTER statements.
		sQuery = "select count(sql) from sqlite_master Where Name = 'sendlist_info' AND sql LIKE '%studyid%'";
		if( GlobalVars.dao.CheckTable(sQuery) == 1)
		{
			Log.e("TimeCheck", "sendlist_info studyid Exist");			
		}
		else
		{
			Log.e("TimeCheck", "sendlist_info studyid NOT Exist");
			GlobalVars.dao.excuteSQL("ALTER TABLE 'sendlist_info' ADD COLUMN studyid text ");
			sQuery = "select count(sql) from sqlite_master Where Name = 'sendlist_info' AND sql LIKE '%studyid%'";
			ret = GlobalVars.dao.CheckTable(sQuery);
			Log.e("TimeCheck", "CREATE TABLE  sendlist_info ADD_STUDYID :" + ret);
		}	
		
		
		sQuery = "select count(sql) from sqlite_master Where Name = 'sendlist_info' AND sql LIKE '%instanceid%'";
		if( GlobalVars.dao.CheckTable(sQuery) == 1)
		{
			Log.e("TimeCheck", "sendlist_info instanceid Exist");			
		}
		else
		{
			Log.e("TimeCheck", "sendlist_info instanceid NOT Exist");
			GlobalVars.dao.excuteSQL("ALTER TABLE 'sendlist_info' ADD COLUMN instanceid text ");
			sQuery = "select count(sql) from sqlite_master Where Name = 'sendlist_info' AND sql LIKE '%instanceid%'";
			ret = GlobalVars.dao.CheckTable(sQuery);
			Log.e("TimeCheck", "CREATE TABLE  sendlist_info ADD_instanceid :" + ret);
		}	
		
		
		sQuery = "select count(sql) from sqlite_master Where Name = 'snapshot_information' AND sql LIKE '%dcmpath%'";
		if( GlobalVars.dao.CheckTable(sQuery) == 1)
		{
			Log.e("TimeCheck", "snapshot_information dcmpath Exist");			
		}
		else
		{
			Log.e("TimeCheck", "snapshot_information dcmpath NOT Exist");
			GlobalVars.dao.excuteSQL("ALTER TABLE 'snapshot_information' ADD COLUMN dcmpath text ");
			sQuery = "select count(sql) from sqlite_master Where Name = 'snapshot_information' AND sql LIKE '%dcmpath%'";
			ret = GlobalVars.dao.CheckTable(sQuery);
			Log.e("TimeCheck", "CREATE TABLE  snapshot_information dcmpath :" + ret);
		}		
		
		
		sQuery = "select count(sql) from sqlite_master Where Name = 'sendlist_info' AND sql LIKE '%snapid%'";
		if( GlobalVars.dao.CheckTable(sQuery) == 1)
		{
			Log.e("TimeCheck", "sendlist_info snapid Exist");			
		}
		else
		{
			Log.e("TimeCheck", "sendlist_info snapid NOT Exist");
			GlobalVars.dao.excuteSQL("ALTER TABLE 'sendlist_info' ADD COLUMN snapid text ");
			sQuery = "select count(sql) from sqlite_master Where Name = 'sendlist_info' AND sql LIKE '%snapid%'";
			ret = GlobalVars.dao.CheckTable(sQuery);
			Log.e("TimeCheck", "ALTER TABLE  sendlist_info snapid :" + ret);
		}	
		
		
		sQuery = "select count(sql) from sqlite_master Where Name = 'patient_information' AND sql LIKE '%animalname%'";
		if( GlobalVars.dao.CheckTable(sQuery) == 1)
		{
			Log.e("TimeCheck", "patient_information animalname Exist");			
		}
		else
		{
			Log.e("TimeCheck", "patient_information animalname NOT Exist");
			GlobalVars.dao.excuteSQL("ALTER TABLE 'patient_information' ADD COLUMN animalname text ");
			sQuery = "select count(sql) from sqlite_master Where Name = 'patient_information' AND sql LIKE '%animalname%'";
			ret = GlobalVars.dao.CheckTable(sQuery);
			Log.e("TimeCheck", "ALTER TABLE  patient_information animalname :" + ret);
		}
		
		// The dcmpath, jpgpath and mp4path checks on snapshot_information are independent, so a
		// schema missing only some of these columns gets just those added.
		sQuery = "select count(sql) from sqlite_master Where Name = 'snapshot_information' AND sql LIKE '%jpgpath%'";
		if( GlobalVars.dao.CheckTable(sQuery) == 1)
		{
			Log.e("TimeCheck", "snapshot_information jpgpath Exist");			
		}
		else
		{
			Log.e("TimeCheck", "snapshot_information jpgpath NOT Exist");
			GlobalVars.dao.excuteSQL("ALTER TABLE 'snapshot_information' ADD COLUMN jpgpath text ");
			sQuery = "select count(sql) from sqlite_master Where Name = 'snapshot_information' AND sql LIKE '%jpgpath%'";
			ret = GlobalVars.dao.CheckTable(sQuery);
			Log.e("TimeCheck", "ALTER TABLE  snapshot_information jpgpath :" + ret);
		}
		

		sQuery = "select count(sql) from sqlite_master Where Name = 'snapshot_information' AND sql LIKE '%mp4path%'";
		if( GlobalVars.dao.CheckTable(sQuery) == 1)
		{
			Log.e("TimeCheck", "snapshot_information mp4path Exist");			
		}
		else
		{
			Log.e("TimeCheck", "snapshot_information mp4path NOT Exist");
			GlobalVars.dao.excuteSQL("ALTER TABLE 'snapshot_information' ADD COLUMN mp4path text ");
			sQuery = "select count(sql) from sqlite_master Where Name = 'snapshot_information' AND sql LIKE '%mp4path%'";
			ret = GlobalVars.dao.CheckTable(sQuery);
			Log.e("TimeCheck", "ALTER TABLE  snapshot_information mp4path :" + ret);
		}
	}
}
