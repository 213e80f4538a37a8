/*
 * Shows the patient list beside the chosen patient's details and snapshots. From here the user can
 * add, edit, delete and assign patients, and delete, move, rename, export or share snapshots.
 * onCreate wires every control, and setData loads one patient's fields, photo and snapshot list
 * into the panel. Row adapters report checks and actions as messages to mHandler, which keeps
 * selChecks and snapChecks as row positions into patients and snapshots, so any reload of those
 * lists has to clear or rebuild the matching check list. Exports pass through FileDialog to
 * backupHandler's worker thread; conversions pass through DicomDialog, and message 1401 resumes an
 * export or email that was waiting on one.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.dao.HermioneDAO;
import com.obbebex.android.hermione.dao.PatientInformation;
import com.obbebex.android.hermione.dao.SnapshotInformation;
import com.obbebex.android.hermione.dao.StudyInformation;
import com.obbebex.android.hermione.utils.FileNameUtil;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PatientInfo_tablet extends BaseActivity {
	ImageView imgv;
	ImageButton btn_back, btn_send;
	Button btn_modify, btn_cancel,btn_save,btn_assign,btn_add,btn_pedit,btn_pdelcancel,btn_delete;
	Button btn_email, btn_export, btn_dicom, btn_snap_delete, btn_snap_move;
	EditText edt_fname, edt_clinician, edt_facility, edt_note;
	EditText edt_age, edt_weight, edt_height;
	EditText edt_owner;
	EditText edt_pid;
	RadioGroup rd1;
	RadioButton rb1, rb2;
	LinearLayout py_pinfo;

	/**
	 * Last decoded profile photo, written by setData and onActivityResult and recycled in
	 * onDestroy.
	 */
	Bitmap bm;

	LinearLayout ly_send;
	/**
	 * Profile photo path of the patient being shown or edited; it is stored into the record on
	 * save. set_clear empties it, and the delete cases in mHandler reuse it as scratch for jpg
	 * paths.
	 */
	String path;
	Uri uri;

	LinearLayout tly_patientlist, tly_playlist, tly_patientinfo;

	Drawable drawable_fname, drawable_clinician, drawable_facility,
			drawable_note;
	Drawable drawable_age, drawable_weight, drawable_height;
	Drawable drawable_owner;
	Drawable drawable_pid;

	MainDialog mMainDialog;
	private int year, month, day;

	/**
	 * Patient records in DAO order; positions in this list are what selChecks, lastSel and the row
	 * click use.
	 */
	List<PatientInformation> patients;
	/**
	 * Snapshots of the current patient; snapChecks holds positions into this list, so it must be
	 * cleared whenever this list is replaced by a reload.
	 */
	List<SnapshotInformation> snapshots;
	ListView patientList, playlist;
	private PatientInformation mCurrentPatientRecord;
	SnapshotInformation mCurrentSnap;
	ButtonListADT mAdapter;
	SnapshotButtonListADT mSnapAdapter;
	TextView txt_plist;

	/**
	 * Set when a conversion starts on the way to an export or an email, so message 1401 knows
	 * which flow to resume once the conversion finishes.
	 */
	boolean isExport = false;
	boolean isEmail = false;
	/**
	 * Tracks whether the send panel is open; btn_send toggles it and set_clear closes it.
	 */
	boolean isBtnSend = false;
	ArrayList<View> ViewArr = new ArrayList<View>();
	/**
	 * Edit modes: isAdd for a new record, isModify for the shown one. While either is set, tapping
	 * the photo opens TakePicture and onResume leaves the form untouched.
	 */
	boolean isAdd = false;
	boolean isModify = false;
	/**
	 * "0" for male and "1" for female, as set by the radio listener and read back from the record
	 * in setData.
	 */
	String gender = "0";
	String pid = "pid";
	/**
	 * Patient list position restored by Cancel and reused by Save after a modify.
	 */
	int lastSel = 0;
	/**
	 * True while the full-size photo covers the screen; back press and a tap on it hide it first.
	 */
	boolean isFull = false;
	/**
	 * Record ID, not list position, of the patient to show. It starts from the "recordID" extra,
	 * is overridden by GlobalVars.patientInfo, and is updated by setData.
	 */
	long selected = 0;

	/**
	 * Shared slot for the current simple, event or progress dialog; callers dismiss and null it
	 * before putting a new Dialog here.
	 */
	public static Dialog pDlg;
	/**
	 * Second dialog slot for FileDialog and export results, so they do not replace whatever pDlg
	 * is showing.
	 */
	Dialog mDlg;
	Context context;
	InputMethodManager mgr;
	/**
	 * Patient list positions checked for deletion, toggled by message 1100.
	 */
	ArrayList<Integer> selChecks = new ArrayList<Integer>();
	/**
	 * Snapshot list positions checked in the playlist, toggled by 1200, filled by 1400 and cleared
	 * by 1300.
	 */
	ArrayList<Integer> snapChecks = new ArrayList<Integer>();
	/**
	 * Checked snapshots saved as objects in onPause, so onResume can find them again by path after
	 * the list may have been reloaded.
	 */
	ArrayList<SnapshotInformation> checkedSnap = new ArrayList<SnapshotInformation>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registers this activity with the shared activity manager.
		GlobalVars.am.addActivity(this);
		GlobalVars.metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);
		GlobalVars.density = GlobalVars.metrics.density;
		GlobalVars.densityDPI = GlobalVars.metrics.densityDpi;
		
	       // The screen size class sets devType: 0 for xlarge, 1 for large, 2 otherwise. onResume
	       // reads devType.
	       int screenSizeType =
	                getResources().getConfiguration().screenLayout
	                        & Configuration.SCREENLAYOUT_SIZE_MASK;
	       if(screenSizeType == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
	    		  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	    			GlobalVars.devType = 0;
			}
			else if(screenSizeType == Configuration.SCREENLAYOUT_SIZE_LARGE){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				GlobalVars.devType = 1;
			}
			else{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				GlobalVars.devType = 2;
			}
	       
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		/* Set the view for the Activity. */

		setContentView(R.layout.activity_patient);
		context = this;
		mgr = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Record ID handed in by the caller; 0 when the extra is absent.
		selected = getIntent().getLongExtra("recordID", 0);
		/* Open the database connection. */
		if (GlobalVars.dao == null) {
			GlobalVars.dao = new HermioneDAO(this);
			GlobalVars.dao.open();
		}
		/* Get all patients and place them in the list. */

		patients = GlobalVars.dao.getAllPatients();
		// The first row is the default current patient until a record ID match below replaces it.
		mCurrentPatientRecord = patients.get(0);

		txt_plist = (TextView) findViewById(R.id.txt_plist);

		mAdapter = new ButtonListADT(this, R.layout.patient_row, patients,
				mHandler);

		patientList = (ListView) findViewById(R.id.patientlist);
		patientList.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();

		/* Set click listener for the ListView. */
		patientList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {

				Log.i("TimeCheck", "OnItemClick :" + position + "," + id
						+ ":'"
						+ patients.get(position).getRecordID() + "'");

				// Assign is available for any row, but Modify stays hidden for row 0.
				btn_assign.setVisibility(View.VISIBLE);
				if(position == 0) {
					btn_modify.setVisibility(View.INVISIBLE);
				}
				else {
					btn_modify.setVisibility(View.VISIBLE);
				}
				btn_save.setVisibility(View.GONE);
				btn_cancel.setVisibility(View.GONE);
				// Clearing and disabling first drops any half-edited state; setData with true then
				// installs a fresh snapshot adapter and clears snapChecks.
				set_clear();
				set_disable();
				setData(position, true);
				lastSel = position;
				mAdapter.setSelect(position);
			}
		});
		// An empty patient list shows the txt_plist placeholder instead of the list.
		if (patients.size() > 0) {
			txt_plist.setVisibility(View.GONE);
			patientList.setVisibility(View.VISIBLE);
		} else {
			patientList.setVisibility(View.GONE);
			txt_plist.setVisibility(View.VISIBLE);
		}

		/* Set click listener for the Back Button. */
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						
						// Leaving the screen asks for confirmation first.
						showFinishDialog(getString(R.string.DLG_TITLE_LEAVE), getString(R.string.DLG_MSG_LEAVE), PatientInfo_tablet.this);
						
					}
				});

		/* Set click listener for the ListView. */
		playlist = (ListView) findViewById(R.id.playlist);

		playlist.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {

				Log.i("TimeCheck", "OnItemClick :" + position + "," + id);

				// Snap type picks the viewer: 2 opens SnapshotActivity, 1 opens SnapshotViewer,
				// and anything else opens RecordPlayerActivity. Each branch first publishes the
				// current patient to all three GlobalVars slots, so the next screen sees it as
				// assigned.
				if (snapshots.get(position).getSnapType() == 2) {
					Intent it = new Intent(PatientInfo_tablet.this,
							SnapshotActivity.class);

					GlobalVars.patientInfo = mCurrentPatientRecord;
					GlobalVars.patientInfob = mCurrentPatientRecord;
					GlobalVars.patientInfos = mCurrentPatientRecord;
					GlobalVars.isAssigned = true;
					// pausetime is stamped just before leaving, so the elapsed-time check in
					// onResume measures from this moment.
					GlobalVars.pausetime = System.currentTimeMillis();
					GlobalVars.pausetime = System.currentTimeMillis();

					// The record ID goes as a string, and the snapshot's path and its display name
					// (the date field) go as separate extras.
					it.putExtra("recordID", ""
							+ mCurrentPatientRecord.getRecordID());

					it.putExtra("path", snapshots.get(position).getPath().toString());
					it.putExtra("name", snapshots.get(position).getDate().toString());

					startActivity(it);

				} else if (snapshots.get(position).getSnapType() == 1) {
					Intent it = new Intent(PatientInfo_tablet.this,
							SnapshotViewer.class);

					GlobalVars.patientInfo = mCurrentPatientRecord;
					GlobalVars.patientInfob = mCurrentPatientRecord;
					GlobalVars.patientInfos = mCurrentPatientRecord;
					GlobalVars.isAssigned = true;
					GlobalVars.pausetime = System.currentTimeMillis();
					GlobalVars.pausetime = System.currentTimeMillis();

					it.putExtra("recordID", ""
							+ mCurrentPatientRecord.getRecordID());

					it.putExtra("path", snapshots.get(position).getPath().toString());
					it.putExtra("name", snapshots.get(position).getDate().toString());

					startActivity(it);

				} else {
					Intent it = new Intent(PatientInfo_tablet.this,
							RecordPlayerActivity.class);

					GlobalVars.patientInfo = mCurrentPatientRecord;
					GlobalVars.patientInfob = mCurrentPatientRecord;
					GlobalVars.patientInfos = mCurrentPatientRecord;
					GlobalVars.isAssigned = true;
					GlobalVars.pausetime = System.currentTimeMillis();
					// RecordPlayerActivity gets only path and name, not the record ID.
					it.putExtra("path", snapshots.get(position).getPath().toString());
					it.putExtra("name", snapshots.get(position).getDate().toString());

					Log.i("TimeCheck",
							"path :" + snapshots.get(position).getPath().toString());
					Log.i("TimeCheck", "name :"
							+ snapshots.get(position).getDate().toString());
					startActivity(it);
				}

			}
		});

		rd1 = (RadioGroup) findViewById(R.id.rdogrp1);
		rb1 = (RadioButton) findViewById(R.id.rdo_male);
		rb2 = (RadioButton) findViewById(R.id.rdo_female);

		py_pinfo = (LinearLayout) findViewById(R.id.ly_pinfo);
		py_pinfo.setVisibility(View.INVISIBLE);
		

		btn_assign = (Button) findViewById(R.id.btn_assign);
		btn_modify = (Button) findViewById(R.id.btn_modify);
		btn_modify.setVisibility(View.VISIBLE);
		btn_add = (Button) findViewById(R.id.btn_add);
		btn_pdelcancel = (Button) findViewById(R.id.btn_pdelcancel);
		btn_pdelcancel.setVisibility(View.GONE);
		btn_save = (Button) findViewById(R.id.btn_save);
		btn_save.setVisibility(View.GONE);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setVisibility(View.GONE);
		btn_delete = (Button) findViewById(R.id.btn_delete);
		btn_pedit = (Button) findViewById(R.id.btn_pedit);

		// Seeds year, month and day from today; set_clear sets them again.
		Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH) - 1;
		day = c.get(Calendar.DAY_OF_MONTH);

		ly_send = (LinearLayout) findViewById(R.id.ly_send);
		ly_send.setVisibility(View.INVISIBLE);
		btn_email = (Button) findViewById(R.id.btn_email);
		btn_export = (Button) findViewById(R.id.btn_export);
		btn_dicom = (Button) findViewById(R.id.btn_dicom);

		Button btn_convert = (Button) findViewById(R.id.btn_convert);
		if(GlobalVars.AppMode == 1 || GlobalVars.isDevmode)
			btn_convert.setVisibility(View.GONE);
		else
			btn_convert.setVisibility(View.GONE);
		
		// Convert: for each checked snapshot of type 0, deletes any earlier converted files and
		// their send rows, then hands the paths to DicomDialog. Checked snapshots of other types
		// leave null at their index in paths and snaps.
		btn_convert.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The previously assigned patient is kept in patientInfob while patientInfo points
				// at the current record for the conversion.
				GlobalVars.patientInfob = GlobalVars.patientInfo;
				GlobalVars.patientInfo = mCurrentPatientRecord;
				if (pDlg != null) {
					pDlg.dismiss();
					pDlg = null;
				}
				pDlg = new Dialog(context);
				int size = snapChecks.size();
				String[] paths = new String[size];
				SnapshotInformation[] snaps = new SnapshotInformation[snapshots.size()];
				if (size <= 0) {
					if (pDlg != null) {
						pDlg.dismiss();
						pDlg = null;
					}
					pDlg = new Dialog(context);
					showSimpleMessage(
							"",
							"Please select the DCM item to convert.",
							pDlg);
				} 
				else{
					for (int i = 0; i < size; i++) {
						int sel = snapChecks.get(i);
						SnapshotInformation sinfo = snapshots.get(sel);
						if (sinfo.getSnapType() == 0) {
							ArrayList<SendItem> sendlist = (ArrayList<SendItem>) GlobalVars.dao
									.getAllSendInfobySnapID(sinfo.getPath());
							if (sendlist != null) {
								for (int j = 0; j < sendlist.size(); j++) {
									File dcmFile = new File(sendlist.get(j)
											.getPath());
									boolean ret = dcmFile.delete();
									GlobalVars.dao
											.deleteSendInfo(sendlist.get(j));
								}
							}
							paths[i] = sinfo.getPath();
							snaps[i] = sinfo;
						}
					}
					DicomDialog dd = new DicomDialog(context, "title", pDlg,
							paths, snaps, mHandler, mCurrentPatientRecord);
				}
			}
		});
		
		// The DICOM export button appears only in AppMode 1 or developer mode.
		if(GlobalVars.AppMode == 1 || GlobalVars.isDevmode)
			btn_dicom.setVisibility(View.VISIBLE);
		else
			btn_dicom.setVisibility(View.GONE);
		
		btn_email.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EmailSendProcess();
			}
		});

		// Export: a checked snapshot that has no send records goes into needDCM. With no checks, a
		// message is shown. If any snapshot needs conversion, the conversion runs first with
		// isExport set, and 1401 then opens the folder chooser. Otherwise the chooser opens right
		// away. For example, if rows 2 and 5 are checked and only row 5 has send records, row 2 is
		// converted before anything is copied.
		btn_export.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int size = snapChecks.size();
				ArrayList<SendItem> arrList = new ArrayList<SendItem>();
				arrFile = new ArrayList<File>();
				sendlist = new ArrayList<Parcelable>();
				ArrayList<SnapshotInformation> needDCM = new ArrayList<SnapshotInformation>();
				int sel = -1;
				int dcmCnt = 0;

				for (int i = 0; i < size; i++) {
					sel = snapChecks.get(i);
					SnapshotInformation sinfo = snapshots.get(sel);

					ArrayList<SendItem> sendlist = (ArrayList<SendItem>) GlobalVars.dao
							.getAllSendInfobySnapID(sinfo.getPath());
					if (sendlist != null && sendlist.size() > 0) {
						for (int j = 0; j < sendlist.size(); j++) {
							dcmCnt++;
						}
					} else {
						needDCM.add(sinfo);
					}
				}

				if (size <= 0) {
					if (pDlg != null) {
						pDlg.dismiss();
						pDlg = null;
					}
					pDlg = new Dialog(context);
					showSimpleMessage("", "Please select the item to send.",
							pDlg);
				} else if (needDCM.size() > 0) {
					GlobalVars.patientInfob = GlobalVars.patientInfo;
					GlobalVars.patientInfo = mCurrentPatientRecord;
					if (pDlg != null) {
						pDlg.dismiss();
						pDlg = null;
					}
					pDlg = new Dialog(context);
					size = needDCM.size();
					String[] paths = new String[size];
					SnapshotInformation[] snaps = new SnapshotInformation[needDCM
							.size()];
					if (size <= 0) {
						if (pDlg != null) {
							pDlg.dismiss();
							pDlg = null;
						}
						pDlg = new Dialog(context);
						showSimpleMessage("",
								"Please select the DCM item to convert.", pDlg);
					} else {
						for (int i = 0; i < size; i++) {
							SnapshotInformation sinfo = needDCM.get(i);
							if (sinfo.getSnapType() == 0) {

								ArrayList<SendItem> sendlist = (ArrayList<SendItem>) GlobalVars.dao
										.getAllSendInfobySnapID(sinfo.getPath());
								if (sendlist != null) {
									for (int j = 0; j < sendlist.size(); j++) {
										File dcmFile = new File(sendlist.get(j)
												.getPath());
										boolean ret = dcmFile.delete();
										GlobalVars.dao.deleteSendInfo(sendlist
												.get(j));
									}
								}
								paths[i] = sinfo.getPath();
								snaps[i] = sinfo;
							}
						}
						// Setting isExport before DicomDialog makes message 1401 open the export
						// folder chooser afterwards.
						isExport = true;
						DicomDialog dd = new DicomDialog(context, "title",
								pDlg, paths, snaps, mHandler,
								mCurrentPatientRecord);
					}
				} else {
					if (mDlg != null) {
						mDlg.dismiss();
						mDlg = null;
					}
					mDlg = new Dialog(context);
					// The chooser starts at external storage root, and the chosen folder comes
					// back to backupHandler as message 10.
					FileDialog fd = new FileDialog(
							backupHandler,
							context,
							getString(R.string.DLG_TITLE_EXPORT_PATH),
							mDlg,
							true,
							Environment.getExternalStorageDirectory()
									.getAbsolutePath());
				}
			}
		});

		// DICOM export needs at least one checked snapshot and at least one send record among
		// them; otherwise it only shows a message.
		btn_dicom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int size = snapChecks.size();
				ArrayList<SendItem> arrList = new ArrayList<SendItem>();
				arrFile = new ArrayList<File>();
				sendlist = new ArrayList<Parcelable>();
				int sel = -1;
				int dcmCnt = 0;

				for (int i = 0; i < size; i++) {
					sel = snapChecks.get(i);
					SnapshotInformation sinfo = snapshots.get(sel);

					ArrayList<SendItem> sendlist = (ArrayList<SendItem>) GlobalVars.dao
							.getAllSendInfobySnapID(sinfo.getPath());
					if (sendlist != null) {
						for (int j = 0; j < sendlist.size(); j++) {
							dcmCnt++;
						}
					}

				}
				if (size > 0 && dcmCnt > 0) {
					if (mDlg != null) {
						mDlg.dismiss();
						mDlg = null;
					}
					mDlg = new Dialog(context);
					FileDialog fd = new FileDialog(
							backupHandler,
							context,
							getString(R.string.DLG_TITLE_EXPORT_PATH),
							mDlg,
							true,
							Environment.getExternalStorageDirectory()
									.getAbsolutePath());
				} else {
					if (pDlg != null) {
						pDlg.dismiss();
						pDlg = null;
					}
					pDlg = new Dialog(context);
					showSimpleMessage("", "Please select the Dicom item to send.",
							pDlg);
				}

			}
		});

		edt_fname = (EditText) findViewById(R.id.edt_fname);
		edt_pid = (EditText) findViewById(R.id.edt_pid);
		edt_clinician = (EditText) findViewById(R.id.edt_clinician);
		edt_facility = (EditText) findViewById(R.id.edt_facility);
		edt_note = (EditText) findViewById(R.id.edt_note);
		edt_age = (EditText) findViewById(R.id.edt_age);
		edt_weight = (EditText) findViewById(R.id.edt_weight);
		edt_height = (EditText) findViewById(R.id.edt_height);
		edt_owner = (EditText) findViewById(R.id.edt_owner);
		
		LinearLayout ly_owner = (LinearLayout)findViewById(R.id.ly_owner);
		
		if(GlobalVars.AppMode == 0){
			ly_owner.setVisibility(View.GONE);
		}
		
		// Views whose window tokens hideKeyboard passes to the input manager.
		ViewArr.add(edt_pid);
		ViewArr.add(edt_fname);
		ViewArr.add(edt_owner);
		ViewArr.add(edt_note);
		ViewArr.add(edt_age);
		ViewArr.add(edt_weight);
		ViewArr.add(edt_height);

		// Original backgrounds are saved here because set_disable replaces them with transparent,
		// and set_enable puts them back.
		drawable_fname = edt_fname.getBackground();
		drawable_pid = edt_pid.getBackground();
		drawable_clinician = edt_clinician.getBackground();
		drawable_facility = edt_facility.getBackground();
		drawable_note = edt_note.getBackground();
		drawable_age = edt_age.getBackground();
		drawable_weight = edt_weight.getBackground();
		drawable_height = edt_height.getBackground();
		drawable_owner = edt_owner.getBackground();

		scr_pinfo = (ScrollView) findViewById(R.id.scroll_pinfo);
		// Touching the scroll area or either list hides the keyboard; returning false lets the
		// touch still scroll or click.
		scr_pinfo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard(ViewArr);
				return false;
			}
		});
		
		edt_note.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While the note is touched, the scroll view is told not to intercept, so the note
				// field can scroll its own text.
				scr_pinfo.requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		patientList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard(ViewArr);
				return false;
			}
		});

		playlist.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard(ViewArr);
				return false;
			}
		});

		edt_fname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		edt_note.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		edt_age.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		edt_weight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		edt_height.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		imgv = (ImageView) findViewById(R.id.img_patient);
		// In view mode a tap shows the full-size photo, but only when the stored photo path is
		// longer than 10 characters. In edit mode it opens TakePicture with request 33, passing
		// "1" when there are no patients and the current record ID otherwise.
		imgv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isModify == false && isAdd == false) {
					if(mCurrentPatientRecord.getProfileFilesPath().length() > 10){
						img_full.setVisibility(View.VISIBLE);
						isFull = true;
					}
				} else {
					 Intent it = new Intent(PatientInfo_tablet.this,
					 TakePicture.class);
					 if(patients.size() == 0)
						 pid = "1";
					 else
						 pid = mCurrentPatientRecord.getRecordID() + "";
					 it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					 GlobalVars.pausetime = System.currentTimeMillis();
					 it.putExtra("pid", pid);
					 startActivityForResult(it, 33);
				}
			}
		});

		// Only the two known radio IDs change gender; anything else leaves it as it was.
		rd1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				switch (checkedId) {
				case R.id.rdo_male:
					gender = "0";
					break;
				case R.id.rdo_female:
					gender = "1";
					break;
				}
				Log.i("TimeCheck", "gende:" + gender);
			}
		});

		btn_send = (ImageButton) findViewById(R.id.btn_send);
		// Toggles the send panel; set_clear also closes it and resets the flag.
		btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (isBtnSend == false) {
					isBtnSend = true;
					ly_send.setVisibility(View.VISIBLE);
				} else {
					isBtnSend = false;
					ly_send.setVisibility(View.INVISIBLE);
				}
			}
		});

		btn_snap_move = (Button) findViewById(R.id.btn_move);

		btn_snap_delete = (Button) findViewById(R.id.btn_snap_delete);
		// Deleting snapshots needs at least one check. The confirmation passes codes 3 and 4 with
		// mHandler, which match the handler's delete case and its dismiss-only case.
		btn_snap_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				int c2 = snapChecks.size();

				if (c2 <= 0) {
					if (pDlg != null) {
						pDlg.dismiss();
						pDlg = null;
					}
					pDlg = new Dialog(context);
					showSimpleMessage("", getString(R.string.DLG_SEL_DEL), pDlg);
					return;
				}
				pDlg = new Dialog(context);
				showEventDialog(getString(R.string.DLG_TITLE_CAUTION),
						getString(R.string.DLG_MSG_FDELETE),
						getString(R.string.BTN_DELETE),
						getString(R.string.BTN_CANCEL), 3, 4, mHandler, pDlg);
			}
		});

		// Tapping the full-size photo hides it again.
		img_full = (ImageView) findViewById(R.id.img_full);
		img_full.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				img_full.setVisibility(View.GONE);
				isFull = false;
			}
		});

		// An assigned patient in GlobalVars takes precedence over the "recordID" extra.
		if (GlobalVars.patientInfo != null) {
			selected = GlobalVars.patientInfo.getRecordID();
		}

		// Picks the row whose record ID matches selected; if none matches, row 0 from above stays
		// current.
		for (int i = 0; i < patients.size(); i++) {
			if (selected == patients.get(i).getRecordID()) {
				mCurrentPatientRecord = patients.get(i);
				setData(i, true);
				lastSel = i;
				mAdapter.setSelect(i);

			}
		}

		// set_clear then empties the fields setData just filled. onResume, which runs next,
		// reloads the selected patient because neither edit flag is set.
		btn_assign.setVisibility(View.VISIBLE);
		btn_modify.setVisibility(View.INVISIBLE);
		btn_save.setVisibility(View.GONE);
		btn_cancel.setVisibility(View.GONE);
		set_clear();
		set_disable();

		// Send, delete and move stay dimmed and disabled until a snapshot is checked (messages
		// 1200 and 1400 enable them).
		btn_send.setEnabled(false);
		btn_send.setAlpha(0.5f);
		btn_snap_delete.setEnabled(false);
		btn_snap_delete.setAlpha(0.5f);
		btn_snap_move.setEnabled(false);
		btn_snap_move.setAlpha(0.5f);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Marks this activity as current for code that reads GlobalVars.currentAct.
		GlobalVars.currentAct = this;
		
		GlobalVars.metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);
		// Both branches pass the shorter screen side to getDefaultScale; for example, 1280x800
		// passes 800.
		if (GlobalVars.devType == 2) {
			if (GlobalVars.metrics.widthPixels > GlobalVars.metrics.heightPixels) {
				GlobalVars.getDefaultScale(GlobalVars.metrics.heightPixels);
			} else {
				GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
			}
		} else {
			if (GlobalVars.metrics.widthPixels > GlobalVars.metrics.heightPixels) {
				GlobalVars.getDefaultScale(GlobalVars.metrics.heightPixels);
			} else {
				GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
			}
		}

		Log.e("TimeCheck",
				"                               onResume                          ");

		// More than 10 seconds since pausetime only changes what is logged here.
		if ((System.currentTimeMillis() - GlobalVars.pausetime) > 10000) {
			Log.e("TimeCheck",
					"                               SHOW PIN                          ");
		} else {
			Log.e("TimeCheck",
					"                               NO PIN                          ");
		}


		// isSnapAdd is set elsewhere after a snapshot is added. The list is reloaded and both
		// check lists cleared, because old positions no longer match.
		if (mCurrentPatientRecord != null && GlobalVars.isSnapAdd == true) {
			Log.e("TimeCheck", "    isSnapAdd : " + GlobalVars.isSnapAdd);
			GlobalVars.isSnapAdd = false;
			if (selChecks != null)
				selChecks.clear();
			if (snapChecks != null)
				snapChecks.clear();
			if(snapshots == null)
				Log.e("TimeCheck", "    snapshots NULL    ");
			if(GlobalVars.dao == null)
				Log.e("TimeCheck", "    dao NULL    ");
			if(mCurrentPatientRecord == null)
				Log.e("TimeCheck", "    mCurrentPatientRecord NULL    ");
			snapshots = GlobalVars.dao.getSnapshots(""
					+ mCurrentPatientRecord.getRecordID());

			if(snapshots == null)
				Log.e("TimeCheck", "    snapshots  222 NULL    ");
			
			mSnapAdapter = new SnapshotButtonListADT(this, R.layout.play_row,
					snapshots, mHandler);
			playlist.setAdapter(mSnapAdapter);
			mSnapAdapter.notifyDataSetChanged();
		}
		// In view mode the selected patient is reloaded by record ID. Passing false keeps an
		// existing snapshot adapter and its checks, and path is restored afterwards because
		// set_clear and setData overwrite it.
		if (isModify == false && isAdd == false) {
			String tempPath = path;
			if (patients != null){
				for (int i = 0; i < patients.size(); i++) {
					if (selected == patients.get(i).getRecordID()) {
						mCurrentPatientRecord = patients.get(i);
						set_clear();
						set_disable();
						setData(i, false);
						mAdapter.setSelect(i);
						// Row 0 never gets the Modify button, matching the row click.
						if (btn_modify != null && i != 0) {
							btn_modify.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			path = tempPath;
		}
		// Checks saved in onPause are mapped back to positions by path. For example, a snapshot
		// checked at old row 3 that now sits at row 1 adds 1 to snapChecks. checkedSnap is then
		// dropped until the next onPause rebuilds it.
		if (checkedSnap != null && checkedSnap.size() > 0) {
			Log.e("TimeCheck",
					"    checkedSnap.size():" + checkedSnap.size());
			for (int i = 0; i < checkedSnap.size(); i++) {
				for (int j = 0; j < snapshots.size(); j++) {
					if (checkedSnap.get(i).getPath()
							.equals(snapshots.get(j).getPath())) {
						snapChecks.add(j);
						mSnapAdapter.selectCheck(j);
					}
				}
			}
			mSnapAdapter.notifyDataSetChanged();
			checkedSnap.clear();
			checkedSnap = null;
		}
	}
	
	/**
	 * Fills the detail panel from patients at position, decodes the photo and reloads the snapshot
	 * list. With isRefresh true, or no adapter yet, a new snapshot adapter is installed and
	 * snapChecks cleared, since checks are positions into the replaced list. It leaves both edit
	 * flags false and records the record ID in selected.
	 */
	void setData(int position, boolean isRefresh) {
		mCurrentPatientRecord = patients.get(position);
		if (mCurrentPatientRecord != null) {
			isModify = false;
			isAdd = false;
			py_pinfo.setVisibility(View.VISIBLE);

			edt_pid.setText(mCurrentPatientRecord.getPatientID().toString());

			// A missing animal name, stored either as the text "null" or as empty, falls back to
			// getName.
			if(mCurrentPatientRecord.getAnimalName().equals("null") || mCurrentPatientRecord.getAnimalName().isEmpty())
				edt_fname.setText(mCurrentPatientRecord.getName());
			else
				edt_fname.setText(mCurrentPatientRecord.getAnimalName());
			
			// The owner field shows first and last name joined by a space; a modify save stores
			// this whole text back as the first name.
			edt_owner.setText(mCurrentPatientRecord.getFirstName().toString()
					+ " "
					+ mCurrentPatientRecord.getLastName().toString());

			edt_clinician.setText(mCurrentPatientRecord.getClinician()
					.toString());
			edt_facility.setText(mCurrentPatientRecord.getFacility().toString());
			edt_note.setText(mCurrentPatientRecord.getNotes().toString());

			edt_age.setText(mCurrentPatientRecord.getAge().toString());
			edt_weight.setText(mCurrentPatientRecord.getWeight().toString());
			edt_height.setText(mCurrentPatientRecord.getHeight().toString());

			gender = mCurrentPatientRecord.getGender();
			// Any gender value other than "1" shows as male.
			if (gender.equals("1")) {
				rb1.setChecked(false);
				rb2.setChecked(true);
			} else {
				rb1.setChecked(true);
				rb2.setChecked(false);
			}

			Log.i("TimeCheck",
					"setData:" + mCurrentPatientRecord.getProfileFilesPath());
			path = mCurrentPatientRecord.getProfileFilesPath();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inSampleSize 2 halves each side, so a 2000x1500 photo decodes as 1000x750, a quarter
			// of the pixels.
			options.inSampleSize = 2;
			bm = BitmapFactory.decodeFile(path, options);
			if (bm != null && !bm.isRecycled()) {
				imgv.setImageBitmap(bm);
				img_full.setImageBitmap(bm);
			}
			imgv.setScaleType(ScaleType.CENTER_CROP);
			
			// With no decodable photo, the camera icon is shown instead, scaled to fit.
			if (bm == null) {
				imgv.setImageResource(R.drawable.icon_camera);
				imgv.setScaleType(ScaleType.CENTER_INSIDE);
			}
			snapshots = GlobalVars.dao.getSnapshots(""
					+ mCurrentPatientRecord.getRecordID());

			if (isRefresh || mSnapAdapter == null) {
				mSnapAdapter = new SnapshotButtonListADT(this,
						R.layout.play_row, snapshots, mHandler);
				playlist.setAdapter(mSnapAdapter);
				mSnapAdapter.notifyDataSetChanged();
				snapChecks.clear();
			}
			selected = mCurrentPatientRecord.getRecordID();
			mAdapter.setSelect(position);
		}
	}

	/**
	 * Request codes: 11 is the camera, which writes a fixed external file; 22 is a gallery pick;
	 * 33 is TakePicture, which returns a "path" extra; 44 is only logged. Only 33 updates path, so
	 * only that photo is saved with the record.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 11) {
				if (data != null) {
					File file = new File(Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/my/", "pic.jpg");
					bm = null;
					try {
						bm = MediaStore.Images.Media.getBitmap(
								getContentResolver(), Uri.fromFile(file));
						uri = Uri.fromFile(file);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					imgv.setScaleType(ScaleType.CENTER_CROP);
					if (bm != null && !bm.isRecycled()) {
						imgv.setImageBitmap(bm);
						img_full.setImageBitmap(bm);
					}
				}
			} else if (requestCode == 22) {
				// The picked image is shown straight from its URI.
				Uri currImageURI = data.getData();
				getRealPathFromURI(currImageURI);
				imgv.setImageURI(currImageURI);
				img_full.setImageURI(currImageURI);
			} else if (requestCode == 33) {
				path = data.getExtras().getString("path");
				Log.i("TimeCheck", "path:" + path);

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				bm = BitmapFactory.decodeFile(path, options);

				imgv.setScaleType(ScaleType.CENTER_CROP);
				if (bm != null && !bm.isRecycled()) {
					imgv.setImageBitmap(bm);
					img_full.setImageBitmap(bm);
				}

			} else if (requestCode == 44) {
				Log.e("TimeCheck", "Email");
			}

		} else {
			if (requestCode == 44) {
				Log.e("TimeCheck", "Email ERR");
			}
			System.out.println("camera return error");
		}
	}

	/**
	 * Queries the image's DATA column, moves to the first row and returns that column. The cursor
	 * comes from managedQuery, so the activity manages its lifetime.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, // Which columns to return
				null, // WHERE clause; which rows to return (all rows)
				null, // WHERE clause selection arguments (none)
				null);

		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();

		return cursor.getString(column_index);
	}

	/**
	 * Click handler for the photo-source dialog. Gallery starts ACTION_PICK for images with
	 * request 22; camera starts ACTION_IMAGE_CAPTURE with request 11, writing to the same external
	 * file onActivityResult later reads. Both then dismiss mMainDialog.
	 */
	public void ONCLICK_DIALOG(View v) {
		switch (v.getId()) {
		case R.id.button2: /* From Gallery */
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			GlobalVars.pausetime = System.currentTimeMillis();
			intent.setType("vnd.android.cursor.dir/image");
			startActivityForResult(intent, 22);
			mMainDialog.dismiss();
			break;
		case R.id.button1: /* From Camera */
			Intent it = new Intent();
			it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			GlobalVars.pausetime = System.currentTimeMillis();
			String dirPath = getFilesDir().getAbsolutePath();
			File fileP = new File(dirPath);
			File fileCacheItem = new File(dirPath + "/profile.jpg");
			tempFile = fileCacheItem;
			it.putExtra("output", Uri.fromFile(new File(Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/my/", "pic.jpg")));
			it.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(it, 11);
			mMainDialog.dismiss();
			break;
		}
	}

	File tempFile;

	/**
	 * Dialog fragment whose whole content is the dialog_main layout, built through
	 * AlertDialog.Builder.
	 */
	public static class MainDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// use the Builder class for convenient dialog construction
			AlertDialog.Builder mBuilder = new AlertDialog.Builder(
					getActivity());

			mBuilder.setView(getActivity().getLayoutInflater().inflate(
					R.layout.dialog_main, null));

			// create the AlertDialog object and return it
			return mBuilder.create();
		}

		@Override
		public void onStop() {
			super.onStop();
		}
	}

	/**
	 * Switches the form to view mode: fields disabled, transparent and unfocused, radio buttons
	 * disabled, keyboard hidden. The note is locked through focusability rather than setEnabled,
	 * and set_enable unlocks it the same way.
	 */
	public void set_disable() {

		edt_fname.setEnabled(false);
		edt_fname.setBackgroundColor(Color.TRANSPARENT);
		edt_fname.clearFocus();
		edt_owner.setEnabled(false);
		edt_owner.clearFocus();
		edt_owner.setBackgroundColor(Color.TRANSPARENT);

		edt_clinician.setEnabled(false);
		edt_clinician.setBackgroundColor(Color.TRANSPARENT);
		edt_clinician.clearFocus();
		edt_facility.setEnabled(false);
		edt_facility.clearFocus();
		edt_facility.setBackgroundColor(Color.TRANSPARENT);

		edt_note.clearFocus();
		edt_note.setFocusable(false);
		edt_note.setFocusableInTouchMode(false);
		edt_note.setBackgroundColor(Color.TRANSPARENT);

		edt_age.setEnabled(false);
		edt_age.clearFocus();
		edt_age.setBackgroundColor(Color.TRANSPARENT);
		edt_weight.setEnabled(false);
		edt_weight.clearFocus();
		edt_weight.setBackgroundColor(Color.TRANSPARENT);
		edt_height.setEnabled(false);
		edt_height.clearFocus();
		edt_height.setBackgroundColor(Color.TRANSPARENT);
		edt_pid.setEnabled(false);
		edt_pid.clearFocus();
		edt_pid.setBackgroundColor(Color.TRANSPARENT);
		rb1.setEnabled(false);
		rb2.setEnabled(false);

		playlist.setVisibility(View.VISIBLE);
		
		hideKeyboard(ViewArr);
	}

	/**
	 * Reverses set_disable and restores the backgrounds saved in onCreate. The TargetApi
	 * annotation covers View.setBackground, which needs API 16.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void set_enable() {
		edt_fname.setEnabled(true);
		edt_fname.setBackground(drawable_fname);

		edt_owner.setEnabled(true);
		edt_owner.setBackground(drawable_owner);

		edt_pid.requestFocus();

		edt_clinician.setEnabled(true);
		edt_clinician.setBackground(drawable_clinician);

		edt_facility.setEnabled(true);
		edt_facility.setBackground(drawable_facility);

		edt_age.setEnabled(true);
		edt_age.setBackground(drawable_age);
		edt_weight.setEnabled(true);
		edt_weight.setBackground(drawable_weight);

		edt_height.setEnabled(true);
		edt_height.setBackground(drawable_height);

		edt_note.setFocusable(true);
		edt_note.setFocusableInTouchMode(true);
		edt_note.setBackground(drawable_note);

		edt_pid.setEnabled(true);
		edt_pid.setBackground(drawable_pid);
		rb1.setEnabled(true);
		rb2.setEnabled(true);

		playlist.setVisibility(View.VISIBLE);
	}

	/**
	 * Empties every field, resets path and the photo to the camera icon, and closes the send
	 * panel. It does not touch the edit flags or the buttons.
	 */
	public void set_clear() {
		imgv.setImageResource(R.drawable.icon_camera);
		imgv.setScaleType(ScaleType.CENTER_INSIDE);
		path = "";
		edt_fname.setText("");
		edt_owner.setText("");
		edt_clinician.setText("");
		edt_facility.setText("");
		edt_note.setText("");
		edt_pid.setText("");
		edt_age.setText("");
		edt_weight.setText("");
		edt_height.setText("");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);

		isBtnSend = false;
		ly_send.setVisibility(View.INVISIBLE);
	}

	ScrollView scr_pinfo;
	ImageView img_full;

	/**
	 * Asks the input manager to hide the soft keyboard for the window of each listed view.
	 */
	public void hideKeyboard(ArrayList<View> arr) {
		for (int i = 0; i < arr.size(); i++) {
			mgr.hideSoftInputFromWindow(arr.get(i).getApplicationWindowToken(),
					0);
		}
	}

	/**
	 * Click handler for the layout's buttons, chosen by view ID. Every case that reaches the end
	 * also updates the empty-list placeholder.
	 */
	public void ONCLICK_ACTIVITY(View v) {
		switch (v.getId()) {
		case R.id.btn_add:
			// Adding starts from no selected row and an empty snapshot list.
			mAdapter.setSelect(-1);

			snapshots = new ArrayList<SnapshotInformation>();
			if (snapshots == null)
				Log.e("TimeCheck", "    snapshots  222 NULL    ");
			mSnapAdapter = new SnapshotButtonListADT(this, R.layout.play_row,
					snapshots, mHandler);
			playlist.setAdapter(mSnapAdapter);
			mSnapAdapter.notifyDataSetChanged();

			/* Add new patient info. */
			set_disable();
			isAdd = true;
			isModify = false;
			set_enable();
			set_clear();
			py_pinfo.setVisibility(View.VISIBLE);
			btn_modify.setVisibility(View.INVISIBLE);
			btn_assign.setVisibility(View.GONE);
			btn_save.setVisibility(View.VISIBLE);
			btn_cancel.setVisibility(View.VISIBLE);

			break;
		// Cancel leaves edit mode and reloads the last selected row, which discards any typed
		// changes.
		case R.id.btn_cancel:
			isModify = false;
			isAdd = false;
			
			btn_modify.setVisibility(View.VISIBLE);
			btn_assign.setVisibility(View.VISIBLE);
			btn_save.setVisibility(View.GONE);
			btn_cancel.setVisibility(View.GONE);
			set_disable();
			setData(lastSel, true);
			break;
		case R.id.btn_back:
			showFinishDialog(getString(R.string.DLG_TITLE_LEAVE), getString(R.string.DLG_MSG_LEAVE), PatientInfo_tablet.this);
			break;

		case R.id.btn_save:

			if (isAdd == true) {

				// The new ID is rejected if it contains a space, or if it equals any existing
				// patient's ID. Each rejection returns early, so the form stays in add mode.
				String tempID = edt_pid.getText().toString();
				if(tempID.contains(" ")){
					if(pDlg != null){
						pDlg.dismiss();
						pDlg = null;
					}
					pDlg = new Dialog(context);
					showSimpleMessage(
							"",
							getString(R.string.DLG_MSG_ID_EMPTY),
							pDlg);
					return;
				}
				else{
					for(int i=0; i<patients.size(); i++){
						PatientInformation tempInfo = patients.get(i);
						if(tempID.equals(tempInfo.getPatientID())){
							if(pDlg != null){
								pDlg.dismiss();
								pDlg = null;
							}
							pDlg = new Dialog(context);
							
							showSimpleMessage(
									"",
									getString(R.string.DLG_MSG_ID_DUPLICATE),
									pDlg);
							return;
						}
					}
				}
				
				// If the name is only spaces, the ID becomes the name. For example, "  " strips to
				// "", so ID "P01" fills the name field. The name stored is the field text itself,
				// not the stripped copy.
				String ptName = edt_fname.getText().toString().replaceAll(" ", "");
				if(ptName == null || ptName.isEmpty()){
					ptName = tempID;
					edt_fname.setText(ptName + "");
				}
				
				isAdd = false;
				mCurrentPatientRecord = new PatientInformation();
				
				// In AppMode 1 the name field is the animal name and the owner field is the first
				// name. Otherwise the name field is the first name and the animal name is empty.
				if(GlobalVars.AppMode == 1){
					mCurrentPatientRecord.setAnimalName(edt_fname.getText().toString());
					mCurrentPatientRecord.setFirstName(edt_owner.getText().toString());
				}
				else{
					mCurrentPatientRecord.setAnimalName("");
					mCurrentPatientRecord.setFirstName(edt_fname.getText().toString());
				}
				
				mCurrentPatientRecord.setClinician(edt_clinician.getText()
						.toString());
				mCurrentPatientRecord.setFacility(edt_facility.getText()
						.toString());
				mCurrentPatientRecord.setPatientID(tempID);
				mCurrentPatientRecord.setGender(gender);
				mCurrentPatientRecord.setProfileFilesPath(path);
				mCurrentPatientRecord.setAge(edt_age.getText().toString());
				mCurrentPatientRecord
						.setWeight(edt_weight.getText().toString());
				mCurrentPatientRecord
						.setHeight(edt_height.getText().toString());
				mCurrentPatientRecord.setDob(null);
				mCurrentPatientRecord.setNotes(edt_note.getText().toString());

				// The DAO returns the saved record, which replaces the one built here.
				mCurrentPatientRecord = GlobalVars.dao
						.createPatientInfo(mCurrentPatientRecord);
				
				if(pDlg != null){
					pDlg.dismiss();
					pDlg = null;
				}
				pDlg = new Dialog(context);
				
				showSimpleMessage(
						"",
						getString(R.string.DLG_MSG_PATIENT_SAVE),
						pDlg);
				
				// The list is rebuilt and its last row selected, taking it to be the newly created
				// record.
				patients = GlobalVars.dao.getAllPatients();
				mAdapter = new ButtonListADT(this, R.layout.patient_row,
						patients, mHandler);
				patientList.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				lastSel = patients.size() - 1;
				mAdapter.setSelect(lastSel);
				setData(lastSel, true);
			}
			if (isModify == true) {
				// The same checks as for adding, except that the duplicate ID search skips the
				// record being edited, matched by record ID.
				String tempID = edt_pid.getText().toString();
				if(tempID.contains(" ")){
					if(pDlg != null){
						pDlg.dismiss();
						pDlg = null;
					}
					pDlg = new Dialog(context);
					showSimpleMessage(
							"",
							getString(R.string.DLG_MSG_ID_EMPTY),
							pDlg);
					return;
				}
				else{
					for(int i=0; i<patients.size(); i++){
						PatientInformation tempInfo = patients.get(i);
						if(tempInfo.getRecordID() != mCurrentPatientRecord.getRecordID()){
							if(tempID.equals(tempInfo.getPatientID())){
								if(pDlg != null){
									pDlg.dismiss();
									pDlg = null;
								}
								pDlg = new Dialog(context);
								showSimpleMessage(
										"",
										getString(R.string.DLG_MSG_ID_DUPLICATE),
										pDlg);
								return;
							}
						}
					}
				}
				
				String ptName = edt_fname.getText().toString().replaceAll(" ", "");
				if(ptName == null || ptName.isEmpty()){
					ptName = tempID;
					edt_fname.setText(ptName + "");
				}
				
				isModify = false;
				
				if(GlobalVars.AppMode == 1){
					mCurrentPatientRecord.setAnimalName(edt_fname.getText().toString());
					mCurrentPatientRecord.setFirstName(edt_owner.getText().toString());
				}else{
					mCurrentPatientRecord.setAnimalName("");
					mCurrentPatientRecord.setFirstName(edt_fname.getText().toString());
				}
				// The last name is emptied because the owner field, filled by setData as "first
				// last", has just been stored whole as the first name.
				mCurrentPatientRecord.setLastName("");
				mCurrentPatientRecord.setClinician(edt_clinician.getText()
						.toString());
				mCurrentPatientRecord.setFacility(edt_facility.getText()
						.toString());
				mCurrentPatientRecord.setPatientID(tempID);
				mCurrentPatientRecord.setGender(gender);
				mCurrentPatientRecord.setProfileFilesPath(path);
				mCurrentPatientRecord.setAge(edt_age.getText().toString());
				mCurrentPatientRecord
						.setWeight(edt_weight.getText().toString());
				mCurrentPatientRecord
						.setHeight(edt_height.getText().toString());
				mCurrentPatientRecord.setDob(null);
				mCurrentPatientRecord.setNotes(edt_note.getText().toString());

				mCurrentPatientRecord = GlobalVars.dao
						.updatePatientInfo(mCurrentPatientRecord);
				
				if(pDlg != null){
					pDlg.dismiss();
					pDlg = null;
				}
				pDlg = new Dialog(context);
				showSimpleMessage(
						"",
						getString(R.string.DLG_MSG_PATIENT_SAVE),
						pDlg);
				
				patients = GlobalVars.dao.getAllPatients();
				mAdapter = new ButtonListADT(this, R.layout.patient_row,
						patients, mHandler);
				patientList.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				// The edited patient keeps its old list position after the reload.
				mAdapter.setSelect(lastSel);
				setData(lastSel, true);
			}

			// Both save paths end in view mode. Validation failures return before this point and
			// stay in edit mode.
			btn_modify.setVisibility(View.VISIBLE);
			btn_assign.setVisibility(View.VISIBLE);
			btn_save.setVisibility(View.GONE);
			btn_cancel.setVisibility(View.GONE);
			set_disable();
			break;

		// Leaves check mode; ShowCheck(false) also reloads the list and clears selChecks.
		case R.id.btn_pdelcancel:

			btn_add.setVisibility(View.VISIBLE);
			btn_pdelcancel.setVisibility(View.GONE);
			btn_pedit.setVisibility(View.VISIBLE);
			btn_delete.setVisibility(View.GONE);
			ShowCheck(false);
			selChecks.clear();
			break;

		case R.id.btn_pedit:

			ShowCheck(true);
			btn_delete.setVisibility(View.VISIBLE);
			btn_pedit.setVisibility(View.GONE);
			btn_add.setVisibility(View.GONE);
			btn_pdelcancel.setVisibility(View.VISIBLE);
			break;

		// Deleting patients needs at least one check. The confirmation passes codes 1 and 2, which
		// match mHandler's delete case and its dismiss-only case.
		case R.id.btn_delete:

			int c = selChecks.size();

			if (c <= 0) {
				if (pDlg != null) {
					pDlg.dismiss();
					pDlg = null;
				}
				pDlg = new Dialog(context);
				showSimpleMessage("", getString(R.string.DLG_SEL_DEL), pDlg);
				break;
			}
			/* Delete patient info. */
			pDlg = new Dialog(context);
			showEventDialog(getString(R.string.DLG_TITLE_PATIENT_DEL),
					getString(R.string.DLG_MSG_PATIENT_DEL),
					getString(R.string.BTN_DELETE),
					getString(R.string.BTN_CANCEL), 1, 2, mHandler, pDlg);
			break;

		case R.id.btn_modify:

			set_disable();
			/* Update patient info. */
			isModify = true;
			isAdd = false;
			set_enable();
			btn_modify.setVisibility(View.INVISIBLE);
			btn_assign.setVisibility(View.GONE);
			btn_save.setVisibility(View.VISIBLE);
			btn_cancel.setVisibility(View.VISIBLE);
			break;
		// Publishes the current patient as assigned, returns result code 11 and closes the screen.
		case R.id.btn_assign:
			GlobalVars.patientInfo = mCurrentPatientRecord;
			GlobalVars.patientInfob = mCurrentPatientRecord;
			GlobalVars.patientInfos = mCurrentPatientRecord;
			GlobalVars.isAssigned = true;
			
			setResult(11);
			finish();
			break;
		case R.id.btn_sel_all:
			mSnapAdapter.selectAll();

			break;
		// Leaves patient check mode, then asks which patient the checked snapshots should move to.
		case R.id.btn_move:

			btn_add.setVisibility(View.VISIBLE);
			btn_pdelcancel.setVisibility(View.GONE);
			btn_pedit.setVisibility(View.VISIBLE);
			btn_delete.setVisibility(View.GONE);
			ShowCheck(false);
			ListDialog();

			break;

		}
		// Shows the placeholder text when no patients remain.
		if (patients.size() > 0) {
			txt_plist.setVisibility(View.GONE);
			patientList.setVisibility(View.VISIBLE);
		} else {
			patientList.setVisibility(View.GONE);
			txt_plist.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The photo bitmap is released here; other screens never receive it.
		if(bm != null && !bm.isRecycled()){
			bm.recycle();
			bm = null;
			System.gc();
		}
	}

	/**
	 * Requires checked snapshots, then shows the patient list through mAdapter. Codes 5 and 6
	 * match mHandler's move case, which reads the chosen position from arg1, and its dismiss-only
	 * case.
	 */
	void ListDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		int size = patients.size();
		String[] items = new String[size];
		for (int i = 0; i < size; i++) {
			items[i] = patients.get(i).getFirstName();
		}

		int c2 = snapChecks.size();

		if (c2 <= 0) {
			if (pDlg != null) {
				pDlg.dismiss();
				pDlg = null;
			}
			pDlg = new Dialog(context);
			showSimpleMessage("",
					getString(R.string.DLG_MSG_FILE_MOV_SEL), pDlg);
			return;
		}
		
		pDlg = new Dialog(context);

		showListDialog(getString(R.string.DLG_TITLE_SEL_OWNER), 
				getString(R.string.BTN_CANCEL), 5, 6, mHandler, pDlg, mAdapter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// pausetime marks when the screen last left the foreground.
		GlobalVars.pausetime = System.currentTimeMillis();
	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.e("TimeCheck", "OnPause");
		GlobalVars.pausetime = System.currentTimeMillis();
		// Checked positions are turned into snapshot objects, because onResume may reload
		// snapshots and shift positions; snapChecks is then emptied.
		if (snapChecks.size() != 0) {
			checkedSnap = new ArrayList<SnapshotInformation>();
			for (int i = 0; i < snapChecks.size(); i++) {
				checkedSnap.add(snapshots.get(snapChecks.get(i)));
			}
			Log.e("TimeCheck", "checkedSnap.size:" + checkedSnap.size());
		}
		snapChecks.clear();
	}

	@Override
	public void onBackPressed() {

		// Back first closes the full-size photo, if it is showing, before offering to leave.
		if (isFull) {
			img_full.setVisibility(View.GONE);
			isFull = false;
		} else
			showFinishDialog(getString(R.string.DLG_TITLE_LEAVE), getString(R.string.DLG_MSG_LEAVE), PatientInfo_tablet.this);
	}

	/**
	 * Shows or hides the check boxes on patient rows. Hiding also reloads patients into a new
	 * adapter, which drops any adapter-side checks along with selChecks.
	 */
	void ShowCheck(boolean b) {
		mAdapter.setShow(b);
		mAdapter.notifyDataSetChanged();
		patientList.invalidateViews();
		if (!b) {
			selChecks.clear();
			patients = GlobalVars.dao.getAllPatients();
			mAdapter = new ButtonListADT(this, R.layout.patient_row,
					patients, mHandler);
			patientList.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Receives dialog button codes and adapter events on the UI thread: 1 to 8 come from
	 * confirmation and progress flows, 1100 to 1400 from list checks and rename, and 1401 after a
	 * conversion.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Button btn;
			switch (msg.what) {
			
			// Share: on a worker thread, adds a content URI for each checked snapshot's dcm and
			// jpg fields to sendlist, then opens a share chooser. The URI authority depends on
			// AppMode, and the file name is appended.
			case 7:
				pDlg.dismiss();
				pDlg = new Dialog(PatientInfo_tablet.this);
				showProgressDialog(getString(R.string.DLG_PROGRESS_TITLE), getString(R.string.DLG_PROGRESS_MSG_SEND), pDlg, false);
				
				new Thread() {
					@Override
					public void run() {
						super.run();
						int size = snapChecks.size();
						
						for (int i = 0; i < size; i++) {
							int sel = snapChecks.get(i);
							SnapshotInformation sinfo = snapshots.get(sel);
							String path = sinfo.getDcm();
							
							if (path != null && !path.isEmpty()
									&& !path.equals("null")) {
								File file = new File(path);
								file.setReadable(true);
								Uri fileUri;
								if(GlobalVars.AppMode == 0)
									fileUri = Uri.parse("content://com.obbebex.hermionedroid_s3ph1r0th/"  + file.getName());
								else
									fileUri = Uri.parse("content://com.obbebex.hermionedroid_veterinary/"  + file.getName());
								
								Log.e("TimeCheck", "file path?:" + file.getAbsolutePath());
								Log.e("TimeCheck", "file exsist?:" + file.exists() + "   fileUri : " + fileUri);
								sendlist.add(fileUri);

							}
							path = sinfo.getJpg();

							if (path != null && !path.isEmpty()
									&& !path.equals("null")) {
								File file = new File(path);
								file.setReadable(true);
								Uri fileUri;
								if(GlobalVars.AppMode == 0)
									fileUri = Uri.parse("content://com.obbebex.hermionedroid_s3ph1r0th/"  + file.getName());
								else
									fileUri = Uri.parse("content://com.obbebex.hermionedroid_veterinary/"  + file.getName());
								
								Log.e("TimeCheck", "file path?:" + file.getAbsolutePath());
								Log.e("TimeCheck", "file exsist?:" + file.exists() + "   fileUri : " + fileUri);
								sendlist.add(fileUri);
							}
						}
						Intent it = new Intent(
								android.content.Intent.ACTION_SEND_MULTIPLE);
						
						it.addCategory(Intent.CATEGORY_DEFAULT);
						it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

						GlobalVars.pausetime = System.currentTimeMillis();
						it.setType("*/*");
						ArrayList<CharSequence> textarray = new ArrayList<CharSequence>();
						
						CharSequence cs = " \n\n" + getString(R.string.MAIL_SEND_CONTENT);
						textarray.add(cs);
						it.putExtra(Intent.EXTRA_TEXT, textarray);
						it.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.MAIL_SEND_CONTENT));
						it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sendlist);
						pDlg.dismiss();
						startActivity(Intent.createChooser(it, "Share"));
						
					}
				}.start();
				break;
				
			// Copies each checked snapshot's file into a fixed folder on external storage,
			// creating the folder on first use. Progress goes through copyFile.
			case 8:
				pDlg.dismiss();
				pDlg = new Dialog(PatientInfo_tablet.this);
				showProgressDialog(getString(R.string.DLG_PROGRESS_TITLE), getString(R.string.DLG_PROGRESS_MSG_EXPORT), pDlg, false);
				
				new Thread() {
					@Override
					public void run() {
						super.run();
						int size = snapChecks.size();
						int dupCnt = 1;
						for (int i = 0; i < size; i++) {
							int sel = snapChecks.get(i);
							SnapshotInformation sinfo = snapshots.get(sel);
							
							File file = new File(sinfo.getPath());
							file.setReadable(true);
							
							File newfile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Sonon300c/");
							if (!newfile.exists()) 
								newfile.mkdir();
							
							String CheckPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Sonon300c/" + file.getName();
							File CheckFile = new File(CheckPath);

							// As in the export thread, renamed candidates are tried until one is
							// free; dupCnt rises by one per collision.
							while(CheckFile.isFile() && CheckFile.exists()) {
								CheckPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Sonon300c/" + "(" + dupCnt + ")" + file.getName();
								CheckFile = new File(CheckPath);
								Log.e("TimeCheck",
										"   File Exists...rename : " + CheckPath);
								dupCnt++;
							}
							
							boolean copyResult = copyFile(file, CheckPath);

						}		
						pDlg.dismiss();
					}
				}.start();
				
				break;
				
			case 4:
				pDlg.dismiss();
				break;

			// Deletes each checked snapshot's file, its converted files and send rows, its jpg,
			// and then its database row. snapshots is reloaded only after the loop, so the checked
			// positions stay valid throughout.
			case 3:
				int c2 = snapChecks.size();
				for (int i = 0; i < c2; i++) {
					mCurrentSnap = snapshots.get(snapChecks.get(i));
					
						File delFile = new File(mCurrentSnap.getPath());
						boolean tmp = delFile.delete();
						
						ArrayList<SendItem> sendlist = (ArrayList<SendItem>) GlobalVars.dao
								.getAllSendInfobySnapID(mCurrentSnap.getPath());
						if (sendlist != null) {
							for (int j = 0; j < sendlist.size(); j++) {
								File dcmFile = new File(sendlist.get(j)
										.getPath());
								boolean ret = dcmFile.delete();
								GlobalVars.dao.deleteSendInfo(sendlist.get(j));
							}
						}
						path = mCurrentSnap.getJpg();
						if (path != null && !path.isEmpty()
								&& !path.equals("null")) {
							File file = new File(path);
							boolean tmp1 = file.delete();
						}
						GlobalVars.dao.deleteSnapshot(snapshots.get(snapChecks.get(i)));

					
				}
				snapChecks.clear();
				snapshots = GlobalVars.dao.getSnapshots(""
						+ mCurrentPatientRecord.getRecordID());
				mSnapAdapter = new SnapshotButtonListADT(
						context, R.layout.play_row,
						snapshots, mHandler);
				playlist.setAdapter(mSnapAdapter);
				mSnapAdapter.notifyDataSetChanged();
				
				pDlg.dismiss();
				break;
			case 6:
				pDlg.dismiss();
				break;

			// arg1 is the chosen patient's position in patients. Each checked snapshot is
			// re-pointed to that patient's record ID, and the current patient's list is reloaded
			// so the moved rows drop out.
			case 5:
				int which = msg.arg1;
				PatientInformation pinfo = patients.get(which);
				int c5 = snapChecks.size();
				if(c5 <= 0) {
					if (pDlg != null) {
						pDlg.dismiss();
						pDlg = null;
					}
					pDlg = new Dialog(context);
					showSimpleMessage(getString(R.string.DLG_MSG_FILE_MOV_SEL), getString(R.string.DLG_MSG_FILE_MOV_SEL),pDlg);
					
				}
				else {
					
					for (int i = 0; i < c5; i++) {
						mCurrentSnap = snapshots.get(snapChecks.get(i));
						mCurrentSnap.setPatientRecordID(pinfo.getRecordID());
						GlobalVars.dao.updateSnapshotInfo(mCurrentSnap);
					}
					
					snapChecks.clear();
					snapshots = GlobalVars.dao.getSnapshots(""
							+ mCurrentPatientRecord.getRecordID());
					mSnapAdapter = new SnapshotButtonListADT(
							context, R.layout.play_row,
							snapshots, mHandler);
					playlist.setAdapter(mSnapAdapter);
					mSnapAdapter.notifyDataSetChanged();
				}

				if (pDlg != null) {
					pDlg.dismiss();
					pDlg = null;
				}
				pDlg = new Dialog(context);
				showSimpleMessage(getString(R.string.DLG_TITLE_FILE_MOV),
						getString(R.string.DLG_MSG_FILE_MOV_FINISH) + "  \n\"" + pinfo.getName() + "\"", pDlg);

				break;
			case 2:
				pDlg.dismiss();
				break;

			// Deletes the checked patients, skipping the one with record ID 1. For each, it
			// removes snapshot files, converted files, send rows, jpgs, snapshot rows, the study
			// row, the profile photo and the patient row. temp counts only real deletions, so
			// three checks that include ID 1 report 2.
			case 1:

				int c = selChecks.size();

				int temp = 0;
				for (int i = 0; i < c; i++) {
					mCurrentPatientRecord = patients
							.get(selChecks.get(i));

					if (mCurrentPatientRecord.getRecordID() != 1) {
						List<SnapshotInformation> delSnapList = GlobalVars.dao
								.getSnapshots(""
										+ mCurrentPatientRecord.getRecordID());
						for (int j = 0; j < delSnapList.size(); j++) {

							{
								File griddelFile = new File(delSnapList.get(j)
										.getPath());
								boolean tmp = griddelFile.delete();

								SnapshotInformation delsnap = delSnapList.get(j);

								ArrayList<SendItem> sendlist = (ArrayList<SendItem>) GlobalVars.dao
										.getAllSendInfobySnapID(delsnap.getPath());
								if (sendlist != null) {
									for (int k = 0; k < sendlist.size(); k++) {
										File dcmFile = new File(sendlist.get(k)
												.getPath());
										dcmFile.delete();
										GlobalVars.dao
												.deleteSendInfo(sendlist.get(k));
									}
								}
								path = delsnap.getJpg();
								if (path != null && !path.isEmpty()
										&& !path.equals("null")) {
									File file1 = new File(path);
									boolean tmp1 = file1.delete();
								}

							}
							GlobalVars.dao.deleteSnapshot(delSnapList.get(j));
						}

						StudyInformation studyInfo = GlobalVars.dao
								.getStudyInfo(mCurrentPatientRecord
										.getStudyID());

						if (studyInfo != null) {
							GlobalVars.dao.deleteStudyInfo(studyInfo);
						}
						
						File profile = new File(mCurrentPatientRecord.getProfileFilesPath());
						Log.d("TimeCheck", "delete profile: "+profile);
						if (profile != null)
						{
							if (profile.exists())
							{
								profile.delete();
							}
						}
						GlobalVars.dao.deletePatient(mCurrentPatientRecord);
						temp++;
					}

				}
				// patients still holds the pre-delete list here; ShowCheck(false) reloads it
				// before setData(0) shows the first remaining row.
				mCurrentPatientRecord = patients.get(0);
				GlobalVars.patientInfo = mCurrentPatientRecord;
				GlobalVars.patientInfob = mCurrentPatientRecord;
				GlobalVars.patientInfos = mCurrentPatientRecord;
				selChecks.clear();
				if (pDlg != null) {
					pDlg.dismiss();
					pDlg = null;
				}
				pDlg = new Dialog(context);
				showSimpleMessage(
						getString(R.string.DLG_TITLE_PATIENT_DEL), temp
								+ getString(R.string.DLG_MSG_PATIENT_DEL_RESULT), pDlg);
				ShowCheck(false);
				setData(0, true);
				lastSel = 0;
				btn_pedit.setVisibility(View.VISIBLE);
				btn_delete.setVisibility(View.GONE);
				btn_add.setVisibility(View.VISIBLE);
				btn_pdelcancel.setVisibility(View.GONE);
				pDlg.dismiss();
				break;

			// Toggles a patient position. For example, with selChecks [2,5], arg1 5 removes 5 and
			// leaves [2], while arg1 7 gives [2,7].
			case 1100:
				int sel = msg.arg1;
				Log.i("TimeCheck", "Sel Item:" + sel);
				boolean isDel = false;
				for (int i = 0; i < selChecks.size(); i++) {
					if (sel == selChecks.get(i)) {
						selChecks.remove(i);
						isDel = true;
					}
				}
				if (!isDel)
					selChecks.add(msg.arg1);
				break;

			// Same toggle for snapshot positions; the send, delete and move buttons are enabled
			// exactly while at least one is checked.
			case 1200:
				Log.i("TimeCheck", "Sel Snap Item:" + msg.arg1);
				sel = msg.arg1;
				isDel = false;
				for (int i = 0; i < snapChecks.size(); i++) {
					if (sel == snapChecks.get(i)) {
						snapChecks.remove(i);
						isDel = true;
					}
				}
				if (!isDel)
					snapChecks.add(msg.arg1);
				
				if(snapChecks.size() != 0){
					btn_send.setEnabled(true);
					btn_send.setAlpha(1.0f);
					btn_snap_delete.setEnabled(true);
					btn_snap_delete.setAlpha(1.0f);
					btn_snap_move.setEnabled(true);
					btn_snap_move.setAlpha(1.0f);
				}
				else{
					btn_send.setEnabled(false);
					btn_send.setAlpha(0.5f);
					btn_snap_delete.setEnabled(false);
					btn_snap_delete.setAlpha(0.5f);
					btn_snap_move.setEnabled(false);
					btn_snap_move.setAlpha(0.5f);
				}
				break;
				
			// Rename edits the snapshot's date field, which serves as its display name and as the
			// base name for exported jpg, mp4 and dcm copies.
			case 1201:
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

				SnapshotInformation sInfo = snapshots.get(msg.arg1);
				final Dialog dlg = new Dialog(context);
				dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dlg.setContentView(R.layout.dlg_rename);
				// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the activity.
				dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

				final EditText edt_content = (EditText) dlg.findViewById(R.id.d_edt_content);
				edt_content.setText(sInfo.getDate() + "");

				btn = (Button) dlg.findViewById(R.id.d_btn_ok);
				btn.setText(context.getString(R.string.BTN_SAVE));
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String newName = edt_content.getText().toString()
								+ "";
						// An empty name is rejected. Spaces become underscores before validation,
						// so "scan 1" is saved as "scan_1".
						if (newName.length() < 1) {
							if (mDlg != null) {
								mDlg.dismiss();
								mDlg = null;
							}
							mDlg = new Dialog(context);
							showSimpleMessage("Error",
									"file name can not be empty", mDlg);
						} else {
							newName = newName.replaceAll(" ", "_");
							if (!FileNameUtil.isValidFileName(newName)) {
								if (mDlg != null) {
									mDlg.dismiss();
									mDlg = null;
								}
								mDlg = new Dialog(context);
								showSimpleMessage("Error",
										"Can not use this file name. \nPlease enter a different name.", mDlg);

							} else {
								sInfo.setDate(newName);
								GlobalVars.dao.updateSnapshotInfo(sInfo);
								
								snapChecks.clear();
								snapshots = GlobalVars.dao.getSnapshots(""
										+ mCurrentPatientRecord.getRecordID());
								mSnapAdapter = new SnapshotButtonListADT(
										context, R.layout.play_row,
										snapshots, mHandler);
								playlist.setAdapter(mSnapAdapter);
								mSnapAdapter.notifyDataSetChanged();
								
								
								mgr.hideSoftInputFromWindow(
										edt_content.getWindowToken(), 0);
								dlg.dismiss();
							}
						}
					}
				});

				btn = (Button) dlg.findViewById(R.id.d_btn_cancel);
				btn.setText(context.getString(R.string.BTN_CANCEL));
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mgr.hideSoftInputFromWindow(
								edt_content.getWindowToken(), 0);
						dlg.dismiss();
					}
				});

				dlg.show();
				break;
				
			// All snapshot checks cleared, so the action buttons are dimmed.
			case 1300:
				snapChecks.clear();
				btn_send.setEnabled(false);
				btn_send.setAlpha(0.5f);
				btn_snap_delete.setEnabled(false);
				btn_snap_delete.setAlpha(0.5f);
				btn_snap_move.setEnabled(false);
				btn_snap_move.setAlpha(0.5f);

				break;
				
			// Every snapshot position checked, so the action buttons are enabled.
			case 1400:
				snapChecks.clear();
				for(int i=0; i<snapshots.size(); i++){
					snapChecks.add(i);
				}
				btn_send.setEnabled(true);
				btn_send.setAlpha(1.0f);
				btn_snap_delete.setEnabled(true);
				btn_snap_delete.setAlpha(1.0f);
				btn_snap_move.setEnabled(true);
				btn_snap_move.setAlpha(1.0f);
				
				break;
				
			// After a conversion: for an export it opens the folder chooser, leaving isExport set
			// until backupHandler's result resets it. For an email it reloads the list and runs
			// EmailSendProcess again, which now finds the new send records. Otherwise it reports
			// completion and clears all checks.
			case 1401:
				if (pDlg != null) {
					pDlg.dismiss();
					pDlg = null;
				}
				pDlg = new Dialog(context);

				if (isExport) {
					if (mDlg != null) {
						mDlg.dismiss();
						mDlg = null;
					}
					mDlg = new Dialog(context);
					FileDialog fd = new FileDialog(
							backupHandler,
							context,
							getString(R.string.DLG_TITLE_EXPORT_PATH),
							mDlg,
							true,
							Environment.getExternalStorageDirectory()
									.getAbsolutePath());
				} else if (isEmail) {
					isEmail = false;

					snapshots = GlobalVars.dao.getSnapshots(""
							+ mCurrentPatientRecord.getRecordID());
					mSnapAdapter = new SnapshotButtonListADT(
							context, R.layout.play_row,
							snapshots, mHandler);
					playlist.setAdapter(mSnapAdapter);
					mSnapAdapter.notifyDataSetChanged();
					EmailSendProcess();
				} else {
					showSimpleMessage("", "Convert Finished.", pDlg);
					snapshots = GlobalVars.dao.getSnapshots(""
							+ mCurrentPatientRecord.getRecordID());
					mSnapAdapter = new SnapshotButtonListADT(
							context, R.layout.play_row,
							snapshots, mHandler);
					playlist.setAdapter(mSnapAdapter);
					mSnapAdapter.notifyDataSetChanged();
					snapChecks.clear();
					if(checkedSnap != null)
						checkedSnap.clear();
				}
				break;

			default:
				break;
			}
		}

	};

	/**
	 * Work lists for sending: sendlist collects the content URIs to share, and the export and
	 * email buttons reset it.
	 */
	ArrayList<File> arrFile;
	File destDir;
	ArrayList<Parcelable> sendlist;
	int cnt = 0;
	/**
	 * Byte totals for export progress: the export thread sets exportTotal before copying, and
	 * copyFile adds to exportCurr.
	 */
	long exportTotal = 0;
	long exportCurr = 0;
	/**
	 * Progress dialog created for an export; copyFile posts percentage messages to its handler.
	 */
	PmsgDialog backupPrgdlg;
	PmsgDialog importprgDlg;

	/**
	 * Handles FileDialog results and export completion: 10 starts the copy thread for the chosen
	 * folder, and 1 shows where the files went.
	 */
	Handler backupHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (mDlg != null) {
					mDlg.dismiss();
					mDlg = null;
				}
				mDlg = new Dialog(context);
				showSimpleMessage(
						getString(R.string.DLG_TITLE_EXPORT_RESULT),
						getString(R.string.DLG_MSG_EXPORT_RESULT_HEAD)
								+ msg.obj, mDlg);
				// When the export followed a conversion, the list is reloaded and checks cleared
				// so they match the new rows.
				if (isExport) {
					isExport = false;
					snapshots = GlobalVars.dao.getSnapshots(""
							+ mCurrentPatientRecord.getRecordID());
					mSnapAdapter = new SnapshotButtonListADT(
							context, R.layout.play_row,
							snapshots, mHandler);
					playlist.setAdapter(mSnapAdapter);
					mSnapAdapter.notifyDataSetChanged();
					snapChecks.clear();
					if(checkedSnap != null)
						checkedSnap.clear();
				}
				break;

			case 10:
				// continue FileDialog
				destDir = (File) msg.obj;
				if (mDlg != null) {
					mDlg.dismiss();
					mDlg = null;
				}
				// arg1 of 1 marks a DICOM export, which copies send-record files and jpgs; any
				// other value copies the snapshot file, jpg and mp4.
				if (msg.arg1 == 1) {
					Log.e("TimeCheck", " DicomExport ");
				}
				final int isDicom = msg.arg1;
				mDlg = new Dialog(context);

				backupPrgdlg = new PmsgDialog(context,
						getString(R.string.DLG_PROGRESS_TITLE_MIN),
						getString(R.string.DLG_MSG_EXPORT_PROG), mDlg, false);
				Thread th = new Thread() {
					@Override
					public void run() {
						ArrayList<Integer> listitem = mSnapAdapter.listitem;
						Message msg = new Message();
						String path;
						int size = snapChecks.size();
						int dupCnt = 1;
						// First pass: sums the sizes of everything that will be copied, so
						// copyFile can report a percentage during the second pass.
						exportTotal = 0;
						for (int i = 0; i < size; i++) {
							int sel = snapChecks.get(i);
							SnapshotInformation sinfo = snapshots.get(sel);

							if (isDicom == 1) {
								ArrayList<SendItem> sendlist = (ArrayList<SendItem>) GlobalVars.dao
										.getAllSendInfobySnapID(sinfo.getPath());

								if (sendlist != null) {
									for (int j = 0; j < sendlist.size(); j++) {
										path = sendlist.get(j).getPath();
										if (path != null && !path.isEmpty()
												&& !path.equals("null")) {
											File file = new File(path);
											file.setReadable(true);
											exportTotal = exportTotal
													+ file.length();
										}
									}
								}
								path = sinfo.getJpg();
								if (path != null && !path.isEmpty()
										&& !path.equals("null")) {
									File file = new File(path);
									file.setReadable(true);
									exportTotal = exportTotal + file.length();
								}
							} else {
								path = sinfo.getPath();
								if (path != null && !path.isEmpty()
										&& !path.equals("null")) {
									exportTotal = exportTotal + new File(path).length();
								}
								path = sinfo.getJpg();
								if (path != null && !path.isEmpty()
										&& !path.equals("null")) {
									File file = new File(path);
									file.setReadable(true);
									exportTotal = exportTotal + file.length();
								}
								path = Utils.getMP4Name(sinfo);
								if (path != null && !path.isEmpty()
										&& !path.equals("null")) {
									exportTotal = exportTotal + new File(path).length();
								}
							}
						}

						exportCurr = 0;
						for (int i = 0; i < size; i++) {

							int sel = snapChecks.get(i);
							SnapshotInformation sinfo = snapshots.get(sel);

							if (isDicom == 1) {
								ArrayList<SendItem> sendlist = (ArrayList<SendItem>) GlobalVars.dao
										.getAllSendInfobySnapID(sinfo.getPath());

								if (sendlist != null) {
									for (int j = 0; j < sendlist.size(); j++) {
										path = sendlist.get(j).getPath();
										if (path != null && !path.isEmpty()
												&& !path.equals("null")) {
											File file = new File(path);
											file.setReadable(true);
											String CheckPath = destDir + "/"
													+ file.getName();
											File CheckFile = new File(CheckPath);
											// DICOM copies are named after the snapshot's date
											// field plus the last 9 characters of the source name.
											// For example, date "scan_1" and source
											// "IMG0000123456" give "scan_1_000123456.dcm"; names
											// of 9 characters or fewer are used whole.
											String newName = sinfo.getDate();
											String strTail = file.getName();
											Log.e("TimeCheck", "  name : " + strTail + "  len:" + strTail.length());
											if(strTail.length() > 9){
												strTail = strTail.substring(strTail.length() - 9, strTail.length());
											}
											newName = newName + "_" + strTail + ".dcm";
											File newFile = new File(newName);
											CheckPath = destDir + "/"
													+ newFile.getName();
											CheckFile = new File(CheckPath);

											while (CheckFile.exists()) {
												CheckPath = destDir + "/" + "("
														+ dupCnt + ")" + newFile.getName();
												CheckFile = new File(CheckPath);
												dupCnt++;
												Log.e("TimeCheck",
														"   File Exists...rename : "
																+ CheckPath);
											}
											boolean copyResult = copyFile(
													file, CheckPath);

										}
									}
								}
							} else {
								path = sinfo.getPath();
								// a snapshot without a file is skipped entirely
								if (path == null || path.isEmpty()
										|| path.equals("null")) {
									continue;
								}
								File file = new File(path);
								file.setReadable(true);
								String CheckPath = destDir + "/"
										+ file.getName();
								File CheckFile = new File(CheckPath);
								// The snapshot file keeps its own file name in the destination
								// folder.
								String newName = sinfo.getPath();
								File newFile = new File(newName);
								CheckPath = destDir + "/"
										+ newFile.getName();
								CheckFile = new File(CheckPath);
								while (CheckFile.exists()) {
									CheckPath = destDir + "/" + "("
											+ dupCnt + ")" + newFile.getName();
									CheckFile = new File(CheckPath);
									dupCnt++;
									Log.e("TimeCheck",
											"   File Exists...rename : "
													+ CheckPath);
								}
								boolean copyResult = copyFile(file,
										CheckPath);
							}

							path = sinfo.getJpg();
							Log.e("TimeCheck", "  export  sinfo.getJpg() : " + sinfo.getJpg());
							if (path != null && !path.isEmpty()
									&& !path.equals("null")) {
								File file = new File(path);
								file.setReadable(true);
								String CheckPath = destDir + "/"
										+ file.getName();
								File CheckFile = new File(CheckPath);
								// The jpg is renamed to the date field plus ".jpg", and the mp4
								// below to the date field plus ".mp4".
								String newName = sinfo.getDate() + ".jpg";
								File newFile = new File(newName);
								CheckPath = destDir + "/"
										+ newFile.getName();
								CheckFile = new File(CheckPath);

								while (CheckFile.exists()) {
									CheckPath = destDir + "/" + "("
											+ dupCnt + ")" + newFile.getName();
									CheckFile = new File(CheckPath);
									dupCnt++;
									Log.e("TimeCheck",
											"   File Exists...rename : "
													+ CheckPath);
								}
								boolean copyResult = copyFile(file, CheckPath);

							}
							path = Utils.getMP4Name(sinfo);
							if (path != null && !path.isEmpty()
									&& !path.equals("null")) {
								File file = new File(path);
								file.setReadable(true);
								String CheckPath = destDir + "/"
										+  file.getName();
								File CheckFile = new File(CheckPath);
								String newName = sinfo.getDate() + ".mp4";
								File newFile = new File(newName);
								CheckPath = destDir + "/"
										+ newFile.getName();
								CheckFile = new File(CheckPath);

								while (CheckFile.exists()) {
									CheckPath = destDir + "/" + "("
											+ dupCnt + ")" + newFile.getName();
									CheckFile = new File(CheckPath);
									dupCnt++;
									Log.e("TimeCheck",
											"   File Exists...rename : "
													+ CheckPath);
								}
								boolean copyResult = copyFile(file, CheckPath);

							}

							// Reports the folder relative to external storage, so
							// "/storage/emulated/0/Export" becomes "/Export/".
							returnStr = destDir.getAbsolutePath().replace(Environment.getExternalStorageDirectory().getAbsolutePath(),"") + "/";
						}

						msg = new Message();
						msg.what = 1;
						msg.obj = returnStr + " \n";
						// Cleared so the next export starts without a leftover folder.
						returnStr = "";
						backupHandler.sendMessage(msg);
						
					}
				};
				th.start();
				break;
			}
		}
	};
	/**
	 * Destination folder text that the export thread passes to message 1.
	 */
	String returnStr;

	/**
	 * Copies file to save_file in 1024-byte chunks and drives the export progress dialog. Every
	 * 100 chunks, about 100 KiB, it posts the running percentage. For example, exportCurr 51200 of
	 * exportTotal 204800 shows 25.00%. Both values are divided by 1024, so the ratio is just
	 * exportCurr/exportTotal. Progress is posted only while backupPrgdlg exists. The result only tells whether the
	 * source existed: an exception while copying is printed, and true is still returned.
	 */
	private boolean copyFile(File file, String save_file) {
		boolean result;
		if (file != null && file.exists()) {
			FileInputStream fis = null;
			FileOutputStream newfos = null;
			try {
				fis = new FileInputStream(file);
				newfos = new FileOutputStream(save_file);
				int readcount = 0;
				byte[] buffer = new byte[1024];
				// read from fis bytes and write to newfos

				int i = 0;
				while ((readcount = fis.read(buffer, 0, 1024)) != -1) {
					newfos.write(buffer, 0, readcount);
					exportCurr = exportCurr + readcount;
					i++;
					// i counts chunks since the last progress message and restarts at 0 after each
					// post.
					if (i % 100 == 0) {
						Message msg = new Message();
						msg.what = 0;
						msg.obj = getString(R.string.DLG_MSG_EXPORT_PROG) + "\n"
								+ String.format("%.2f", ((double) (exportCurr / 1024.00f)/(double) (exportTotal / 1024.00f))*100.00) + "%";
						if (backupPrgdlg != null)
							backupPrgdlg.getHandler().sendMessage(msg);
						i = 0;
					}
				}
				newfos.close();
				fis.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					if (newfos != null)
						newfos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (fis != null)
						fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Shares the checked snapshots by email or another app, but only when GlobalVars.isAllowEmail
	 * is set. It collects content URIs for each snapshot's dcm and jpg fields and, for type 0, for
	 * every send-record file. If any type-0 snapshot has no send records, it is converted first
	 * with isEmail set, and 1401 runs this method again.
	 */
	public void EmailSendProcess() {

		if (!GlobalVars.isAllowEmail) {
			if (pDlg != null) {
				pDlg.dismiss();
				pDlg = null;
			}
			pDlg = new Dialog(context);
			showSimpleMessage("",
					getString(R.string.DLG_ALLOW_SEND),
					pDlg);
		} else {

			int size = snapChecks.size();
			ArrayList<SendItem> arrList = new ArrayList<SendItem>();
			arrFile = new ArrayList<File>();
			sendlist = new ArrayList<Parcelable>();

			if (size <= 0) {
				if (pDlg != null) {
					pDlg.dismiss();
					pDlg = null;
				}
				pDlg = new Dialog(context);
				showSimpleMessage("", getString(R.string.DLG_SEL_SEND),
						pDlg);
			} else {
				if (pDlg != null) {
					pDlg.dismiss();
					pDlg = null;
				}
				pDlg = new Dialog(PatientInfo_tablet.this);
				showProgressDialog(getString(R.string.DLG_PROGRESS_TITLE), getString(R.string.DLG_PROGRESS_MSG_SEND), pDlg, false);

				size = snapChecks.size();
				ArrayList<SnapshotInformation> needDCM = new ArrayList<SnapshotInformation>();
				for (int i = 0; i < size; i++) {
					int sel = snapChecks.get(i);
					SnapshotInformation sinfo = snapshots.get(sel);

					String path = sinfo.getDcm();
					if (path != null && !path.isEmpty() && !path.equals("null")) {
						File file = new File(path);
						file.setReadable(true);
						Uri fileUri;
						
						if(GlobalVars.AppMode == 0)
							fileUri = Uri.parse("content://com.obbebex.hermionedroid_s3ph1r0th/"  + file.getName());
						else
							fileUri = Uri.parse("content://com.obbebex.hermionedroid_veterinary/"  + file.getName());
						
						// The URI built from AppMode is replaced here using the parent folder
						// name. A file directly in a folder named "files" gets just its name; any
						// other file gets "parent/name", so a file in folder snap becomes
						// ".../snap/a.jpg" under the first authority.
						if(file.getParentFile().getName().equals("files"))
							fileUri = Uri.parse("content://com.obbebex.hermionedroid_s3ph1r0th/"  + file.getName());
						else
							fileUri = Uri.parse("content://com.obbebex.hermionedroid_s3ph1r0th/" + file.getParentFile().getName() + "/" + file.getName());
						
						Log.e("TimeCheck", "file readable?:" + file.setReadable(true));
						Log.e("TimeCheck", "getParentFile readable?:" + file.getParentFile().setReadable(true));
						Log.e("TimeCheck", "file path?:" + file.getAbsolutePath());
						Log.e("TimeCheck", "file exsist?:" + file.exists() + "   fileUri : " + fileUri);
						sendlist.add(fileUri);

					}
					path = sinfo.getJpg();

					if (path != null && !path.isEmpty() && !path.equals("null")) {
						File file = new File(path);
						file.setReadable(true);
						Uri fileUri;
						if(GlobalVars.AppMode == 0)
							fileUri = Uri.parse("content://com.obbebex.hermionedroid_s3ph1r0th/"  + file.getName());
						else
							fileUri = Uri.parse("content://com.obbebex.hermionedroid_veterinary/"  + file.getName());
						
						if(file.getParentFile().getName().equals("files"))
							fileUri = Uri.parse("content://com.obbebex.hermionedroid_s3ph1r0th/"  + file.getName());
						else
							fileUri = Uri.parse("content://com.obbebex.hermionedroid_s3ph1r0th/" + file.getParentFile().getName() + "/" + file.getName());
						
						Log.e("TimeCheck", "file readable?:" + file.setReadable(true));
						Log.e("TimeCheck", "getParentFile readable?:" + file.getParentFile().setReadable(true));
						Log.e("TimeCheck", "file path?:" + file.getAbsolutePath());
						Log.e("TimeCheck", "file exsist?:" + file.exists() + "   fileUri : " + fileUri);
						sendlist.add(fileUri);
					}
					if (sinfo.getSnapType() == 0) {
						ArrayList<SendItem> dcmlist = (ArrayList<SendItem>) GlobalVars.dao
								.getAllSendInfobySnapID(sinfo.getPath());
						if (dcmlist != null && dcmlist.size() > 0) {
							for (int j = 0; j < dcmlist.size(); j++) {
								path = dcmlist.get(j).getPath();
								if (path != null && !path.isEmpty()
										&& !path.equals("null")) {
									File file1 = new File(path);
									file1.setReadable(true);
									Uri fileUri;
									if(GlobalVars.AppMode == 0)
										fileUri = Uri.parse("content://com.obbebex.hermionedroid_s3ph1r0th/"  + file1.getName());
									else
										fileUri = Uri.parse("content://com.obbebex.hermionedroid_veterinary/"  + file1.getName());
									
									if(file1.getParentFile().getName().equals("files"))
										fileUri = Uri.parse("content://com.obbebex.hermionedroid_s3ph1r0th/"  + file1.getName());
									else
										fileUri = Uri.parse("content://com.obbebex.hermionedroid_s3ph1r0th/" + file1.getParentFile().getName() + "/" + file1.getName());
									
									Log.e("TimeCheck", "file readable?:" + file1.setReadable(true));
									Log.e("TimeCheck", "getParentFile readable?:" + file1.getParentFile().setReadable(true));
									Log.e("TimeCheck", "file path?:" + file1.getAbsolutePath());
									Log.e("TimeCheck", "file exsist?:" + file1.exists() + "   fileUri : " + fileUri);
									sendlist.add(fileUri);
								}
							}
						} else {
							needDCM.add(sinfo);
						}
					}

				}

				// URIs already gathered are discarded, because the rerun after conversion resets
				// sendlist and collects them again.
				if (needDCM.size() > 0) {
					GlobalVars.patientInfob = GlobalVars.patientInfo;
					GlobalVars.patientInfo = mCurrentPatientRecord;
					if (pDlg != null) {
						pDlg.dismiss();
						pDlg = null;
					}
					pDlg = new Dialog(context);
					size = needDCM.size();
					String[] paths = new String[size];
					SnapshotInformation[] snaps = new SnapshotInformation[needDCM
							.size()];
					if (size <= 0) {
						if (pDlg != null) {
							pDlg.dismiss();
							pDlg = null;
						}
						pDlg = new Dialog(context);
						showSimpleMessage("",
								"Please select the DCM item to convert.", pDlg);
					} else {
						for (int i = 0; i < size; i++) {
							SnapshotInformation sinfo = needDCM.get(i);
							if (sinfo.getSnapType() == 0) {
								ArrayList<SendItem> sendlist = (ArrayList<SendItem>) GlobalVars.dao
										.getAllSendInfobySnapID(sinfo.getPath());
								if (sendlist != null) {
									for (int j = 0; j < sendlist.size(); j++) {
										File dcmFile = new File(sendlist.get(j)
												.getPath());
										boolean ret = dcmFile.delete();
										GlobalVars.dao.deleteSendInfo(sendlist
												.get(j));
									}
								}
								paths[i] = sinfo.getPath();
								snaps[i] = sinfo;
							}
						}
						isEmail = true;
						DicomDialog dd = new DicomDialog(context, "title",
								pDlg, paths, snaps, mHandler,
								mCurrentPatientRecord);
					}
				} else {
					Intent it = new Intent(
							android.content.Intent.ACTION_SEND_MULTIPLE);
					
					it.addCategory(Intent.CATEGORY_DEFAULT);
					it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					GlobalVars.pausetime = System.currentTimeMillis();
					it.setType("*/*");
					ArrayList<CharSequence> textarray = new ArrayList<CharSequence>();
					
					CharSequence cs = " \n\n" + getString(R.string.MAIL_SEND_CONTENT);
					textarray.add(cs);
					it.putExtra(Intent.EXTRA_TEXT, textarray);
					it.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.MAIL_SEND_CONTENT));
					it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sendlist);
					pDlg.dismiss();
					startActivity(Intent.createChooser(it, "Share"));
				}
			}
		}
	}
}
