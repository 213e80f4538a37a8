/*
 * Runs the main scanning screen for a probe device: it configures the device over a shared control
 * socket, shows the frames it streams, and lets the user freeze, review, measure, record and tune
 * the image. onCreate reads the launch intent and the screen size and calls goInit to open or
 * reuse GlobalVars.controlSocket. A thread then waits for a known probe type before InitUI builds
 * the views, restores saved settings and starts the first live scan through scanHanlder message
 * 9997. Two main-thread handlers carry the traffic: controlHander turns message codes into control
 * packets and reacts to device replies, and scanHanlder updates views, dialogs and playback.
 * Incoming frames fill a 150-slot ring that the freeze seek bar replays through getData and
 * RewindSeek. Most state lives in static GlobalVars fields, which onDestroy writes to
 * SharedPreferences before closing the socket.
 */
package com.obbebex.hermionedroid_s3ph1r0th;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.dao.PatientInformation;
import com.obbebex.android.hermione.dao.SnapshotInformation;
import com.obbebex.android.hermione.socket.ControlPacketListener;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.widget.TestScanView;

import it.sauronsoftware.ftp4j.FTPClient;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.utils.SnapshotUtils;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import android.util.DisplayMetrics;
import com.obbebex.android.hermione.socket.packets.Packet;
import com.obbebex.android.hermione.utils.DEFINE;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.WindowManager;
import com.obbebex.android.hermione.Flags;
import com.obbebex.android.hermione.socket.ControlSocket;
import com.obbebex.android.hermione.socket.packets.DopplerParam;
import java.io.File;
import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Base64;
import com.google.gson.Gson;
import com.obbebex.android.hermione.utils.AES256Cipher;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.json.JSONArray;
import org.json.JSONObject;
import android.app.ActivityManager;
import android.graphics.Color;
import android.view.MotionEvent;
import com.obbebex.android.hermione.dao.HermioneDAO;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.content.res.AssetManager;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Closeable;
import android.widget.CompoundButton;
import android.content.ComponentName;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

/**
 * The three listener interfaces are how the rest of the program talks back to this screen: goInit
 * and InitUI pass this object to ControlSocket.setHandler and the ControlSocket constructor, and
 * InitUI registers it with TestScanView.setListener, so packet, frame and error callbacks all
 * arrive in the methods below.
 */
public class TestActivity extends BaseActivity implements
		SeekBar.OnSeekBarChangeListener, View.OnClickListener,
		DataPacketListener, ControlPacketListener {

	/**
	 * Study UID taken from the launch intent in RUNMODE 1 and handed back unchanged by
	 * CallmTeresa; it stays empty in every other run mode.
	 */
	String mStudyInstanceUID = "";
	public static String ipaddr = "192.168.10.1";
	/**
	 * Package and class of the component that CallmTeresa starts when this screen is left in
	 * RUNMODE 1; both are read from optional intent extras and default to empty strings.
	 */
	String mPackageNameToCall = "";
	String mActivityNameToCall = "";
	/**
	 * Question code from the launch intent, passed back to the caller by CallmTeresa together with
	 * the study UID.
	 */
	String mQuestionCode = "";
	public static Context ctx;
	static Date currentTime;
	/**
	 * Counts failed first-start attempts in scanHanlder case 9997; once it reaches 10 the handler
	 * stops calling goInit again and only logs.
	 */
	int cnt9997 = 0;
	/**
	 * Launch mode read from the "RUNMODE" extra, 0 by default. Mode 1 means patient data came in
	 * the intent: the back key and back button return through CallmTeresa, the "connection already
	 * in use" dialog of controlHander case 46 is suppressed, and the value is also passed on to
	 * SnapshotUtils when a snapshot is taken.
	 */
	int RUNMODE = 0;
	/**
	 * max_capture is the "max_count" extra from a RUNMODE 1 launch, 0 otherwise.
	 */
	int max_capture = 0, curr_capture = 0;

	/**
	 * Keeps the launching intent when RUNMODE is 1.
	 */
	Intent fromit = null;
	/**
	 * isFinish becomes true in onDestroy and stops the retry loop in freezeWhenReady;
	 * isServerReady starts true in onCreate, turns false when controlHander case 1 reports a lost
	 * connection, and back to true on case 28.
	 */
	boolean isLive = true, isServerReady = false, isSnapshot = false,
			isFinish = false;
	/**
	 * isFirst stays true until the first live start; case 9997 and the live button use it to tell
	 * the initial start from a later live/freeze toggle. isdataConnect mirrors scanHanlder
	 * messages 0 and 1.
	 */
	boolean isFirst = true, isdataConnect = false;
	/**
	 * isFreeze gates every replay path (RewindSeek, the progress messages 13006/13007, the
	 * re-render in case 3). isFreezeFirst is set by setLive so that the next setFreeze moves the
	 * rewind bar to the newest frame exactly once.
	 */
	public boolean isFreeze = false, isFreezeFirst = false;
	/**
	 * Popup state flags for the phone layout (devType 2): isTGC, isDR, isMesure, isClear,
	 * isQSetting and isFetal record which panel or tool is open so the next press of the same
	 * button closes it.
	 */
	boolean isAveON = false, isAveAutoON = true,
			isAveManON = false, isLateralON = false, isAxialON = false,
			isDCR = true, isDTGC = true, isQSetting = false, isTGC = false,
			isMesure = false, isFetal = false, isClear = false, isDR = false,
			isRecording = false, isClient = false, isShowPopup = false;
	int rfCount = 0;
	boolean isRefFirst = false, isRefSecond = false;
	/**
	 * Patient list loaded by the background thread in InitUI.
	 */
	List<PatientInformation> patients;
	/**
	 * Snapshot list for the current patient, filled by ListDialog; scanHanlder case 8 indexes it
	 * with msg.arg1 from a play list row.
	 */
	List<SnapshotInformation> snapshots;

	private SurfaceView mCaptureView;
	private GLSurfaceView mRemoteView;
	/**
	 * Handler of the firmware-update progress dialog; each Message with what 0 and a String obj
	 * replaces the dialog text. It is set in scanHanlder case 10 before fwCopy starts, because
	 * FwUpHandler posts to it.
	 */
	Handler DialogHandler;

	// for video panel
	RadioGroup rd1;
	RadioButton rb1, rb2, rdo_gy, rdo_ob, rdo_general;
	RadioButton rd_fmode0, rd_fmode1, rd_fmode2, rd_fmode3, rd_fmode7,
			rd_fmode8, rd_fmode9, rd_fmode10, rd_fmode11;
	ViewPager mPager;
	PagerAdapter mPagerAdapter;
	SeekBar seek_bright, seek_contrast, seek_rewind, seek_fav, vseek_bar;

	Button btn_fullsetting,
			btn_ready, btn_live, btn_preset, btn_save_preset,
			btn_freeze, btn_hc,
			btn_ac, btn_crl, btn_bpd, btn_fl, btn_circle_add,
			btn_line_Angle, btn_gamma0, btn_gamma1, btn_gamma2,
			btn_gamma3, btn_graymap, btn_Text, btn_Text_Del, btn_Del,
			btn_all_del, btn_roilarge, btn_roinorm,
			btn_line_Add,
			btn_show_fetal, btn_doppreset, btn_doppler;
    /*imagebuttons*/
	ImageButton btn_tgc, btn_qsetting, btn_patient, btn_Mesure, btn_snapshot,
			btn_record, btn_drange, btn_clear, btn_fsetting;
	ToggleButton btn_screc;
	ImageButton bright_left, bright_right, cth_left, cth_right, bth_left,
			bth_right, contrast_left, contrast_right, gain_left, gain_right,
			dr_left, dr_right, cgain_left, cgain_right, tgc1_left, tgc1_right,
			tgc2_left, tgc2_right, tgc3_left, tgc3_right, tgc4_left, tgc4_right,
			seek_left, seek_right;

	//ui
	TextView txt_status, txt_seek, txt_bright, txt_contrast, txt_gain,
			txt_cgain, txt_cth, txt_bth, txt_drange, txt_fav, txt_proctime,
			txt_title;

	// for side ruler panel
	LinearLayout ruler_ly;

	EditText edt_callee;

	// for sub panel
	LinearLayout ly_ctl, ly_progress, ly_bright, ly_drange;
    //layouts
	LinearLayout ly_fetal, ly_tgc, ly_qsetting, ly_preset, ly_mesure,
			ly_graymap, ly_dummy, ly_clear, ly_doppler, ly_filter;

	CheckBox chk_is512, chk_is256, chk_1024, chk_lap1024, chk_same, chk_nlm,
			chk_nlm2, chk_prebnw, chk_postbnw, chk_isPreFilter;

    /*direction images*/
	ImageView img_dir_top, img_dir_dr, img_dir_tgc, img_dir_clear,
			img_dir_snapshot, img_dir_measure, img_dir_bot_fetal;
	ImageView img_p1, img_p2, img_p3;
	LinearLayout blankarea;

	CheckBox swch_intert, chk_scaled1024;

	// for dynamic bottom panel
	LayoutInflater inflater;
	FrameLayout scale_ly;
	FrameLayout image_ly;
	View view;

	Button rdo_common, rdo_user1, rdo_user2, rdo_user3, rdo_user4, rdo_user5;

	String callee;

	// / ********************* popup panel ***********************
	Intent it;
	LinearLayout diag_ly;
	DiagView mDiagView;
	FrameLayout line_ly;
    /*views*/
	LineView mLineView;
	Button btn_ly_close;
	Button btn_stleft, btn_stcenter, btn_stright;

	AlertDialog.Builder aDlgB;
	AlertDialog aDlg;

	/**
	 * initThread is the patient-loading thread from InitUI and dd is interrupted in onDestroy;
	 * both are cleared there.
	 */
	Thread initThread, dpTh, dd;
    /*dialog*/
	Dialog InitDlg;
	/**
	 * Start time of onCreate, used only for the elapsed-time log lines in InitUI.
	 */
	long currtime;

    /*base Imagescanview*/
	private TestScanView mScanImageView;

	SeekBar section1, section2, section3, section4, seek_cgain, seek_cth,
			seek_bth, seek_gain, seek_cprf, seek_bprf, seek_bnw, seek_lap1024;
	TextView txt_sec1, txt_sec2, txt_sec3, txt_sec4,
			txt_cprf, txt_bprf, txt_bnw, txt_lap1024;
	SeekBar seek_py1_g, seek_py1_h, seek_py1_sw, seek_py1_tw, seek_py1_w,
			seek_py2_g, seek_py2_h, seek_py2_sw, seek_py2_tw, seek_py2_w,
			seek_py3_g, seek_py3_h, seek_py3_sw, seek_py3_tw, seek_py3_w;
	TextView txt_py1_g, txt_py1_h, txt_py1_sw, txt_py1_tw, txt_py1_w,
			txt_py2_g, txt_py2_h, txt_py2_sw, txt_py2_tw, txt_py2_w,
			txt_py3_g, txt_py3_h, txt_py3_sw, txt_py3_tw, txt_py3_w;
	ScaleView mScaleView;
	SideRuler mSideRuler;
	ProgressDialog ppDlg;
	// /////// doppler //////////
	Button btn_rewind;
	/**
	 * Ring of up to 150 received frames used for review after a freeze; addData writes it and
	 * getData reads it.
	 */
	ArrayList<FrameData> rewindList;
	/**
	 * Frame used by the next snapshot: the newest frame while live without Doppler, the frame
	 * merged with colour data in RecordDataRecieved, or the frame under the seek bar when a
	 * snapshot is taken while frozen.
	 */
	FrameData snapData;

	Float scale;
    
	/**
	 * mDlg is the single slot for a message dialog; every caller dismisses and clears the old one
	 * before putting a new Dialog there. pDlg carries the firmware-update prompt and playDlg the
	 * play list.
	 */
	Dialog mDlg, pDlg, adlg, playDlg;
	/**
	 * File list created only in RUNMODE 1; snapshots add to it through SnapshotUtils and
	 * CallmTeresa hands it back to the caller.
	 */
	ArrayList<String> sendlist;
	SnapshotButtonListADT mSnapAdapter;
	PmsgDialog convertDlg;
	View.OnClickListener rdoTypeListener, rdoUserListener, gammaClickListener;
	// ftp variables
	FTPClient fclient;

	// UI message handler: scan state, dialogs, measurement views and playback.
	Handler scanHanlder = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// All cases run on the main thread, since the handler is created in a field
			// initializer of the activity; background threads post here by message code instead of
			// touching views themselves.
			switch (msg.what) {
			// First start of live scanning. It needs both isFirst and GlobalVars.isReady; InitUI
			// posts this code after its device handshake and the firmware-cancel path posts it
			// again.
			case 9997:
				if (isFirst && GlobalVars.isReady) {
					isFirst = false; // initial data completed. after this time. isFirst always
										// false.
					btn_live.setText(getString(R.string.BTN_FREEZE));
					txt_seek.setVisibility(View.INVISIBLE);
					
					seek_rewind.setVisibility(View.INVISIBLE);

					txt_title.setText(getString(R.string.BTN_LIVE));
					goLive();
					mSideRuler.setShow(true);
					sendFilterOnOff();
					// The BW filter option goes out 300 ms after the filter on/off packet sent
					// just above, and the wait runs on its own thread so the main thread is not
					// held.
					new Thread() {
						@Override
						public void run() {
							try {
								sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							sendBWFilterOption();
						}
					}.start();
				} else {
					// not ready yet: retry the initialisation a limited number of times.
					Log.e("InitTest", "*******************9997 FAILED.*******" + isFirst + "***" + GlobalVars.isReady
							+ " cnt9997:" + cnt9997);
					// Each failed start re-runs goInit after 100 ms, at most ten times; after that
					// this case only logs.
					if (cnt9997 < 10) {
						try {
							Thread.sleep(100);
							goInit();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						cnt9997++;
					}
				}
				break;
			// 9998 raises the scan view and then the control panel, so the panel stays above the
			// image.
			case 9998: // bring scan view and control panel to front.
				mScanImageView.bringToFront();
				ly_ctl.bringToFront();
				break;
			case 9999: // set ctr panel menu control bring to front.
				ly_ctl.bringToFront();
				break;
			// Codes 0 and 1 track the data connection; losing it also clears GlobalVars.isReady,
			// which makes the next case 3 refresh fall back to the frozen, reconnect state when
			// the server is not ready.
			case 0: // send Data Connection established

				isdataConnect = true;
				break;
			case 1: // receive Data Connection disconnected..
				isdataConnect = false;
				GlobalVars.isReady = false;
				break;
			// General refresh used by nearly every control: redraws the ruler, measurement,
			// diagnosis and scale overlays and moves the scale marker.
			case 3: // REFRESH
				try {
					mSideRuler.invalidate();
					mLineView.invalidate();
					mDiagView.invalidate();
					setMarkerPosition();
					
					mScaleView.invalidate();

					// While frozen nothing new arrives from the device, so the scan view
					// re-renders its current frame to apply changed display settings.
					if (isFreeze) {
						Log.e("TimeCheck", "UI_REFRESH FREEZE");
						try {
							mScanImageView.refresh();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// With the server not ready, live display is stopped and, unless this is a
					// client, the live button is swapped for the reconnect button.
					if (!isServerReady) {
						
						GlobalVars.isReady = false;
						Log.e("TimeCheck", "isServerReady :" + isServerReady);
						if (!isFreeze) {
							setFreeze();
						}
						if (!isClient) {
							btn_live.setVisibility(View.GONE);
							btn_ready.setVisibility(View.VISIBLE);
						}
					}

					// In client mode the ruler is refreshed from the shared focal length and depth
					// on every refresh.
					if (GlobalVars.isClient) {

						mSideRuler.setFL(GlobalVars.fl);
						mSideRuler.setDp((int) GlobalVars.depth);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			// Only logs the event.
			case 4:
				Log.e("TimeCheck", "DEFINE.MEASURE_DELETE");
				break;

			// Puts the frame counter into the "n/n" form after addData grows the ring; with a seek
			// bar max of 9 the text reads "10/10".
			case 5: // file count..
				txt_seek.setText((seek_rewind.getMax() + 1) + "/" + (seek_rewind.getMax() + 1));
				break;

			// Recording set-up depends on the API level: below 18 recordInit_16 writes the record
			// file header itself, otherwise recordInit_18 checks space and hands over to
			// SnapshotUtils.RecordInit.
			case 6: // record init..
				if (Build.VERSION.SDK_INT < 18) {
					recordInit_16();
				} else {
					recordInit_18();
				}
				break;

			// Opens the play list entry at index msg.arg1. Snap type 2 opens SnapshotActivity,
			// type 1 SnapshotViewer, and any other type freezes the scan and opens
			// RecordPlayerActivity.
			case 8: // play list click listener.
				int i = msg.arg1;
				// A recording still running is closed first and stored as a snap type 0 entry for
				// the current patient, named by currentTime in yyyy-MM-dd_HH-mm-ss form, so the
				// new screen sees a finished file.
				if (snapshots.get(i).getSnapType() == 2) {
					if (GlobalVars.isRecording) {
						GlobalVars.isRecording = false;
						btn_record.setImageResource(R.drawable.btn_record);
						try {
							GlobalVars.fOutputStream.close();
							GlobalVars.fOutputStream = null;
						} catch (IOException e) {
							e.printStackTrace();
						}
						SnapshotInformation snapInfo = new SnapshotInformation();
						Locale systemLocale = ctx.getResources().getConfiguration().locale;
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", systemLocale);
						snapInfo.setDate(df.format(currentTime));
						snapInfo.setSnapType(0);
						snapInfo.setPath(GlobalVars.fileCacheItem.getAbsolutePath());
						snapInfo.setPatientRecordID(GlobalVars.patientInfo.getRecordID());
						GlobalVars.dao.createSnapshotInfo(snapInfo);
						GlobalVars.fileCacheItem = null;
					}
					// GlobalVars.pausetime is stamped just before the viewer starts, as every path
					// that leaves this screen does.
					Intent it = new Intent(TestActivity.this, SnapshotActivity.class);
					GlobalVars.pausetime = System.currentTimeMillis();
					it.putExtra("path", snapshots.get(i).getPath().toString());
					it.putExtra("name", snapshots.get(i).getDate().toString());
					startActivity(it);

				} else if (snapshots.get(i).getSnapType() == 1) {
					if (GlobalVars.isRecording) {
						GlobalVars.isRecording = false;
						btn_record.setImageResource(R.drawable.btn_record);
						try {
							GlobalVars.fOutputStream.close();
							GlobalVars.fOutputStream = null;
						} catch (IOException e) {
							e.printStackTrace();
						}
						SnapshotInformation snapInfo = new SnapshotInformation();
						Locale systemLocale = ctx.getResources().getConfiguration().locale;
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", systemLocale);
						snapInfo.setDate(df.format(currentTime));
						snapInfo.setSnapType(0);
						snapInfo.setPath(GlobalVars.fileCacheItem.getAbsolutePath());
						snapInfo.setPatientRecordID(GlobalVars.patientInfo.getRecordID());
						GlobalVars.dao.createSnapshotInfo(snapInfo);
						GlobalVars.fileCacheItem = null;
					}
					// clip
					Intent it = new Intent(TestActivity.this, SnapshotViewer.class);
					it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					
					GlobalVars.pausetime = System.currentTimeMillis();
					it.putExtra("path", snapshots.get(i).getPath().toString());
					it.putExtra("recordID", GlobalVars.patientInfo.getRecordID() + "");
					GlobalVars.pausetime = System.currentTimeMillis();
					startActivity(it);
				} else {
					// For the remaining snap type the device is told to freeze and the UI switches
					// to freeze before the player opens.
					isLive = false;
					isFirst = false;
					goFreeze();
					setFreeze();
					isFreeze = true;
					btn_live.setText(getString(R.string.BTN_LIVE));
					if (GlobalVars.isRecording) {
						GlobalVars.isRecording = false;
						btn_record.setImageResource(R.drawable.btn_record);
						try {
							GlobalVars.fOutputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						SnapshotInformation snapInfo = new SnapshotInformation();
						Locale systemLocale = ctx.getResources().getConfiguration().locale;
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", systemLocale);
						snapInfo.setDate(df.format(currentTime));
						snapInfo.setSnapType(0);
						snapInfo.setPath(GlobalVars.fileCacheItem.getAbsolutePath());
						snapInfo.setPatientRecordID(GlobalVars.patientInfo.getRecordID());
						GlobalVars.dao.createSnapshotInfo(snapInfo);
					}

					// The player gets the entry path and date string as "path" and "name".
					Intent it = new Intent(TestActivity.this, RecordPlayerActivity.class);
					it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					GlobalVars.pausetime = System.currentTimeMillis();
					it.putExtra("path", snapshots.get(i).getPath().toString());
					it.putExtra("name", snapshots.get(i).getDate().toString());
					GlobalVars.pausetime = System.currentTimeMillis();
					startActivity(it);

				}
				break;
			// Code 9 comes from the play list close button.
			case 9: // play list close listener.
				playDlg.dismiss();
				break;

			// 10001 re-enables the rewind button after a save and confirms with a toast; 10000
			// confirms a snapshot.
			case 10001:// rewind file complete
				btn_rewind.setEnabled(true);
				btn_rewind.setBackgroundResource(R.drawable.btn_popup);
				Toast.makeText(ctx, getString(R.string.TOAST_REWINDSAVED), Toast.LENGTH_SHORT).show();
				break;

			case 10000: // SnapShot
				Toast.makeText(ctx, getString(R.string.TOAST_SNAPSHOT), Toast.LENGTH_SHORT).show();
				break;

			// Conversion finished: replaces any open message dialog with the result message.
			case 10002: // conversion complete

				if (mDlg != null) {
					mDlg.dismiss();
					mDlg = null;
				}

				mDlg = new Dialog(ctx);

				showSimpleMessage(getString(R.string.DLG_TITLE_CONVERTING_RESULT),
						getString(R.string.DLG_MSG_CONVERTING_RESULT_HEAD), mDlg);
				break;
			// Firmware update accepted in the dialog raised by case 12346. A confirm/cancel dialog
			// follows; confirm starts the copy and upload chain, cancel resumes scanning.
			case 10: // firmware update accepted: ask for confirmation.
				pDlg.dismiss();
				Dialog ddlg = new Dialog(ctx);
				ddlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				ddlg.setContentView(R.layout.dlg_okcancel);
				// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog go on to the window behind
				// it.
				ddlg.getWindow().setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL);
				// Not cancelable, so only the two buttons can close it.
				ddlg.setCancelable(false);
				TextView dtxt_title = (TextView) ddlg.findViewById(R.id.d_txt_title);
				dtxt_title.setText(getString(R.string.DLG_TITLE_FWUPDATE));
				TextView dtxt_content = (TextView) ddlg.findViewById(R.id.d_txt_content);
				dtxt_content.setText(getString(R.string.DLG_MSG_FWUPDATE_HEAD) + GlobalVars.fw_version
						+ getString(R.string.DLG_MSG_FWUPDATE_BODY) + "M1.03.01"
						+ getString(R.string.DLG_MSG_FWUPDATE_TAIL));

				Button dbtn_ok = (Button) ddlg.findViewById(R.id.d_btn_ok);
				dbtn_ok.setText(getString(R.string.BTN_CONFIRM));
				dbtn_ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Confirm: a progress dialog replaces any message dialog and becomes mDlg;
						// FwUpHandler case 1 checks mDlg for null before sending the update
						// command.
						if (mDlg != null) {
							mDlg.dismiss();
							mDlg = null;
						}

						mDlg = new Dialog(ctx);
						PmsgDialog pmsgdlg = new PmsgDialog(ctx, getString(R.string.DLG_PROGRESS_TITLE),
								getString(R.string.DLG_MSG_FWUPDATE_ING), mDlg, false);

						// DialogHandler must be set before fwCopy runs, because FwUpHandler posts
						// its progress texts to it.
						DialogHandler = pmsgdlg.getHandler();
						Message msg = new Message();
						msg.what = 0;
						msg.obj = getString(R.string.DLG_MSG_FWUPDATE_ING) + "\n"
								+ getString(R.string.DLG_MSG_FWUPDATE_ING_COPY);

						DialogHandler.sendMessage(msg);
						// The asset copy runs off the main thread; it ends by posting 0 or 44 to
						// FwUpHandler.
						Thread th = new Thread() {
							@Override
							public void run() {
								fwCopy();
							}
						};
						th.start();

						ddlg.dismiss();
					}
				});
				Button dbtn_cancel = (Button) ddlg.findViewById(R.id.d_btn_cancel);
				dbtn_cancel.setText(getString(R.string.BTN_CANCEL));
				dbtn_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ddlg.dismiss();
						// Cancel: after a GC hint the device settings are re-sent (code 20) and
						// 300 ms later case 9997 restarts live scanning.
						Thread th = new Thread() {
							@Override
							public void run() {
								super.run();
								try {
									System.gc();
									controlHander.sendEmptyMessage(20);
									Thread.sleep(300);
									scanHanlder.sendEmptyMessage(9997);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						};
						th.start();
					}
				});
				ddlg.show();
				break;

			// Firmware update declined: the dialog closes and so does this screen.
			case 11: // firmware update declined: close the activity.
				pDlg.dismiss();
				finish();
				break;

			// Measurement results changed; only the diagnosis view needs redrawing.
			case 12: // measure
				mDiagView.invalidate();
				break;

			// Play list ready: ListDialog posts this after loading snapshots. Row clicks come back
			// as code 8 with the row index in arg1, the close button as code 9.
			case 13: // play list open listener.

				Log.i("TimeCheck", "scan handler case 13");

				// The adapter shares the snapshots list, so indices in case 8 match the rows.
				mSnapAdapter = new SnapshotButtonListADT(ctx, R.layout.play_row, snapshots, null);

				playDlg = new Dialog(ctx);

				showPlayListDialog(getString(R.string.DLG_TITLE_PLAYLIST), getString(R.string.BTN_CANCEL), 8, 9,
						scanHanlder, playDlg, mSnapAdapter);

				break;

			// 15 reports a finished recording; 33 redraws the overlays like case 3 but skips the
			// frame re-render and the readiness checks.
			case 15:
				Toast.makeText(ctx, getString(R.string.TOAST_MSG_RECORD_FINISH), Toast.LENGTH_SHORT).show();
				break;
			case 33:
				mSideRuler.invalidate();
				mLineView.invalidate();
				mDiagView.invalidate();
				setMarkerPosition();
				
				break;

			// Posted from the onCreate thread once GlobalVars.probetype is no longer -1; the whole
			// view tree is built from here.
			case 12345: // ui initial
				InitUI();
				break;

			// Re-applies the settings held in GlobalVars to the TGC and dynamic range controls and
			// restarts live scanning; rdoTypeListener posts it after an application type change.
			case 13000:

				if (GlobalVars.isReady) {
					GlobalVars.backupVars(); // 보여진 영상의 환경을 기록해둔다.
					section1.setProgress(GlobalVars.tgc[0]);
					section2.setProgress(GlobalVars.tgc[1]);
					section3.setProgress(GlobalVars.tgc[2]);
					section4.setProgress(GlobalVars.tgc[3]);

					txt_sec1.setText(GlobalVars.tgc[0] + "%");
					txt_sec2.setText(GlobalVars.tgc[1] + "%");
					txt_sec3.setText(GlobalVars.tgc[2] + "%");
					txt_sec4.setText(GlobalVars.tgc[3] + "%");

					// The dynamic range slider index is (dB - 30) / 6, the inverse of the 30 + 6 *
					// index used by the slider; 60 dB gives index 5.
					vseek_bar.setProgress((GlobalVars.dr - 30) / 6);
					txt_drange.setText(GlobalVars.dr + "db");

					mSideRuler.setFL(GlobalVars.fl);
					mSideRuler.setDp((int) GlobalVars.depth);

					// Refresh first, then goLive sends the settings and setLive rebuilds the live
					// UI.
					scanHanlder.sendEmptyMessage(3);
					goLive();
					setLive();
				}
				break;

			// 12349, 12347 and 12348 put measurement tool buttons back to their idle backgrounds.
			case 12349: // reset text
				btn_Text.setBackgroundResource(R.drawable.btn_pop);
				break;

			// Draws object msg.obj, which must be a DrawObject, at slot msg.arg1 in the scale
			// view; 12351 clears that slot.
			case 12350: // draw Object
				mScaleView.drawObject(msg.arg1, (DrawObject) msg.obj);
				mScaleView.invalidate();
				break;

			case 12351: // clear Object
				mScaleView.clearObject(msg.arg1);
				break;

			// 12352 re-runs setDevUI, used after a preset type change.
			case 12352: // set dev ui..
				setDevUI();
				break;

			// Keeps focal length and depth inside the range of the current probe and re-sends the
			// device settings if anything changed.
			case 13001: // clamp depth / FL to the probe's range
				try {
					if (GlobalVars.isChangeDensity) {
						GlobalVars.isChangeDensity = false;
					}

					boolean ischange = false;
					// Limits: probe 0 has a floor of focal length 2 and depth 4, probe 1 a ceiling
					// of 8 and 10, probe 2 a ceiling of 12 and 14. For example probe 1 at depth 12
					// becomes depth 10, ischange turns true and code 20 is posted. Other probe
					// types are left alone.
					switch (GlobalVars.probetype) {
					case 0:
						if (GlobalVars.fl < 2) {
							GlobalVars.fl = 2;
							ischange = true;
						}
						if (GlobalVars.depth < 4) {
							GlobalVars.depth = 4;
							ischange = true;
						}
						break;
					case 1:
						if (GlobalVars.fl > 8) {
							GlobalVars.fl = 8;
							ischange = true;
						}
						if (GlobalVars.depth > 10) {
							GlobalVars.depth = 10;
							ischange = true;
						}
						break;
					case 2:
						if (GlobalVars.fl > 12) {
							GlobalVars.fl = 12;
							ischange = true;
						}
						if (GlobalVars.depth > 14) {
							GlobalVars.depth = 14;
							ischange = true;
						}
						break;
					default:
						break;
					}

					if (ischange) {
						if (controlHander != null) {
							controlHander.sendEmptyMessage(20);
						}
						Log.e("TimeCheck", "case 13001 fl:" + GlobalVars.fl + " dp:" + GlobalVars.depth);
					}

					// The ruler and a full refresh follow even when nothing was clamped.
					if (mSideRuler != null) {
						mSideRuler.setFL(GlobalVars.fl);
						mSideRuler.setDp((int) GlobalVars.depth);
						mSideRuler.invalidate();
					}
					if (scanHanlder != null) {
						scanHanlder.sendEmptyMessage(3);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			// Firmware update needed: OK posts 10 and the other choice posts 11 back to this
			// handler.
			case 12346: // need upDate show dialog
				showEventDialog(getString(R.string.DLG_TITLE_FWUPDATE),
						getString(R.string.DLG_TITLE_FWUPDATE_NEED_HEAD) + GlobalVars.fw_version
								+ getString(R.string.DLG_TITLE_FWUPDATE_NEED_BODY)
								+ getString(R.string.DLG_TITLE_FWUPDATE_NEED_TAIL),
						getString(R.string.BTN_OK), null, 10, 11, scanHanlder, pDlg, false);
				break;

			case 12347: // reset status
				btn_line_Add.setBackgroundResource(R.drawable.btn_pop);
				btn_line_Angle.setBackgroundResource(R.drawable.btn_popup);
				btn_bpd.setBackgroundResource(R.drawable.btn_pop);
				btn_crl.setBackgroundResource(R.drawable.btn_pop);
				btn_fl.setBackgroundResource(R.drawable.btn_pop);

				break;

			case 12348: // reset status
				btn_hc.setBackgroundResource(R.drawable.btn_pop);
				btn_ac.setBackgroundResource(R.drawable.btn_pop);
				btn_circle_add.setBackgroundResource(R.drawable.btn_pop);
				break;

			// 13002 repeats ScaleChangePost three times inside runOnUiThread; since this case
			// already runs on the main thread the Runnable executes at once.
			case 13002:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (int invCnt = 0; invCnt < 3; invCnt++) {
							mLineView.ScaleChangePost();
						}
					}
				});
				break;

			// 13005 builds the snapshot from snapData and the Bitmap in msg.obj, together with the
			// overlay views, so measurements are saved with the image.
			case 13005:// SnapShot
				SnapshotUtils.takeSnapshotBitmap(new SnapData(snapData, (Bitmap) msg.obj), mLineView, mScanImageView,
						mScaleView, ctx, mDiagView, RUNMODE, sendlist);
				break;

			// 13006 and 13007 show or hide the replay bar only while frozen; when live they do
			// nothing.
			case 13006: // progress gone
				if (isFreeze) {
					ly_progress.setVisibility(View.GONE);
				}
				break;
			case 13007: // progress visible
				if (isFreeze) {
					ly_progress.setVisibility(View.VISIBLE);
				}
				break;
			// 13008 removes fetal measurements and 13009 redraws the scale view.
			case 13008: // delete fetal
				mLineView.deleteFetal();
				break;
			case 13009:
				mScaleView.invalidate();
				break;
			default:
				break;
			}
		}

	};
	
	int vPos = 0;
	/**
	 * Turns message codes into control packets for GlobalVars.controlSocket and reacts to device
	 * replies and events. It runs on the main thread; every send checks the socket for null, and
	 * heavier sequences with waits are moved to short threads.
	 */
	Handler controlHander = new Handler() {
		Thread th;
		// One Packet field is reused for each send; every case builds a new Packet before writing
		// into it.
		Packet packet;
		int reconnectCnt = 0;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Focal length in arg1. With multi-focus on, arg1 and arg2 both go into a multi-focal
			// packet; otherwise only arg1 is sent.
			case 2:
				if (GlobalVars.isMultiFocusEnable) {
					packet = new Packet();
					packet.WriteMultiFocalLength((short) msg.arg1,
							(short) msg.arg2);
				} else {
					packet = new Packet();
					packet.WriteFocalLength((short) msg.arg1);
				}
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			// Keep-alive to the device.
			case 0:
				Log.e("TimeCheck","MAIN CONTROL_H_INIT_SCAN_SOCKET  Control Handler 0");
				packet = new Packet();
				packet.KeepAlive();
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			// Device reported not ready: the not-ready dialog replaces any progress or message
			// dialog and its OK posts 54. Outside client mode the screen falls back to the
			// reconnect button and freeze.
			case 1:
				Log.e("TimeCheck", "MAIN CONTROL_H_RECONNECT   Control Handler 1");

				if (InitDlg != null) {
					InitDlg.dismiss();
					InitDlg = null;
				}
				if (mDlg != null) {
					mDlg.dismiss();
					mDlg = null;
				}
				mDlg = new Dialog(ctx);
				showEventDialog(getString(R.string.DLG_TITLE_NOTREADY),
						getString(R.string.DLG_MSG_NOTREADY),
						getString(R.string.BTN_OK), null,
						54, 9999, controlHander, mDlg);
				if (!GlobalVars.isClient) {
					isServerReady = false;
					btn_live.setVisibility(View.GONE);
					btn_ready.setVisibility(View.VISIBLE);
					GlobalVars.isReady = false;

					setFreeze();
				}

				break;
			// Depth change in arg1: CheckDopplerDepth first shrinks or moves the Doppler ROI to
			// fit the new depth, then the depth packet goes out.
			case 4:
				CheckDopplerDepth(msg.arg1);
				packet = new Packet();
				packet.WriteDepth((short) msg.arg1);
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				Log.e("TimeCheck", "Send Depth:" + (int) (short) msg.arg1);
				break;
			// Gain is kept as 0..255; the byte cast keeps its low 8 bits, so 255 goes out as 0xFF.
			case 55:
				packet = new Packet();
				packet.WriteGAIN((byte) 0, (byte) GlobalVars.gain);
				byte[] aa = { (byte) GlobalVars.gain };
				Log.e("SendData", "gain:" + GlobalVars.byteArrayToHex(aa));
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			// Code 6 sends the TGC packet and 8 the DTGC packet; the TGC sliders and step buttons
			// use code 8.
			case 6:
				packet = new Packet();
				packet.WriteTGC();
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			case 8:
				packet = new Packet();
				packet.WriteDTGC();
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			// Read and write requests for device name, Wi-Fi settings and firmware; the write
			// cases expect a byte array in msg.obj.
			case 10:
				packet = new Packet();
				packet.ReadDeviceName();
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			case 14:
				packet = new Packet();
				packet.ReadWIFI();
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			case 26:
				packet = new Packet();
				packet.WriteWIFI((byte[]) msg.obj);
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			case 12:
				packet = new Packet();
				packet.WriteDeviceName((byte[]) msg.obj);
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			// Stores a text value from the device with every space removed, so "1 2 3" becomes
			// "123".
			case 33:
				GlobalVars.value = (String) msg.obj;
				GlobalVars.value = GlobalVars.value.replaceAll(" ", "");
				break;
			case 22:
				packet = new Packet();
				packet.ReadFW();
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			case 24:
				packet = new Packet();
				packet.WriteFWUpdate((byte[]) msg.obj);
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			case 18:
				packet = new Packet();
				packet.ReadDevice();
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			// Sends the full device settings, then from a thread re-sends gain and, if the app's
			// line or sample count differs from the socket's, asks for a density change.
			case 20:
				packet = new Packet();
				packet.WriteDevSetting();
				if (GlobalVars.controlSocket != null) {
					GlobalVars.controlSocket.SendData(packet.toByte());
					scanHanlder.sendEmptyMessage(3);
					// resend gain, then push line/sample density if it differs from the device
					th = new Thread(new Runnable() {

						@Override
						public void run() {
							controlHander.sendEmptyMessage(55);
							// Density index 0 is lines (value 0 for 128, 1 otherwise) and index 1
							// is samples (0 for 1024, 1 otherwise), sent 100 ms apart. For 256
							// lines and 512 samples the calls are (0, 1) and then (1, 1).
							if (GlobalVars.lines != GlobalVars.controlSocket.line
									|| GlobalVars.samples != GlobalVars.controlSocket.sample) {
								if (GlobalVars.lines == 128)
									GlobalVars.controlSocket.ChangeLineDensity(0,
											(byte) 0);
								else
									GlobalVars.controlSocket.ChangeLineDensity(0,
											(byte) 1);

								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								if (GlobalVars.samples == 1024)
									GlobalVars.controlSocket.ChangeLineDensity(1,
											(byte) 0);
								else
									GlobalVars.controlSocket.ChangeLineDensity(1,
											(byte) 1);
								scanHanlder.sendEmptyMessage(3);
							}
						}
					});
					th.start();
				}

				break;

			// 40 and 38 ask the device for line density 0 or 1; 41 and 39 are its replies.
			case 40:
				packet = new Packet();
				packet.WriteLineDensity((byte) 0);
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			// Device switched to 128 lines. The frame size changes, so any recording is stopped,
			// the frame length is recomputed and queued frames are dropped.
			case 41:
				Log.e("TimeCheck", " return LineDensity  0 ");
				GlobalVars.isChangeDensity = true;
				GlobalVars.isRecordingb = false;
				if (GlobalVars.isRecording) {
					GlobalVars.isRecording = false;
					if (GlobalVars.fileCacheItem != null) {
						synchronized (GlobalVars.fileCacheItem) {
							GlobalVars.isRecording = false;
							btn_record.setImageResource(R.drawable.btn_record);
							RecordStop(0);
						}
					}
				}
				new Thread() {
					public void run() {
						GlobalVars.lines = 128;
						// Frame length = lines * samples + header; 128 lines of 1024 samples give
						// 131072 bytes plus DEFINE.FRAME_HEADER_LENGTH.
						DEFINE.ChangeFrameLength(GlobalVars.lines * GlobalVars.samples + DEFINE.FRAME_HEADER_LENGTH);
						// This runs on a plain thread; after clearing the queue and waiting one
						// second it calls setPause(false) on the scan view.
						mScanImageView.ClearDeque();
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mScanImageView.setPause(false);
					};
				}.start();

				break;
			case 38:
				packet = new Packet();
				packet.WriteLineDensity((byte) 1);
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			// Same as case 41 for 256 lines.
			case 39:
				Log.e("TimeCheck", " return LineDensity  1 ");
				GlobalVars.isChangeDensity = true;
				GlobalVars.isRecordingb = false;
				if (GlobalVars.isRecording) {
					GlobalVars.isRecording = false;
					if (GlobalVars.fileCacheItem != null) {
						synchronized (GlobalVars.fileCacheItem) {
							GlobalVars.isRecording = false;
							btn_record.setImageResource(R.drawable.btn_record);
							RecordStop(0);
						}
					}
				}
				new Thread() {
					public void run() {
						GlobalVars.lines = 256;
						DEFINE.ChangeFrameLength(GlobalVars.lines * GlobalVars.samples + DEFINE.FRAME_HEADER_LENGTH);
						mScanImageView.ClearDeque();
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mScanImageView.setPause(false);
					};
				}.start();

				break;

			// Dynamic range in dB from arg1, truncated to a short.
			case 16:
				packet = new Packet();
				packet.WriteDR((short) msg.arg1);
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			// Device ready again: the live button returns in place of the reconnect button.
			case 28:
				isServerReady = true;
				btn_live.setVisibility(View.VISIBLE);
				btn_ready.setVisibility(View.GONE);
				GlobalVars.isReady = true;
				break;
			// Server dropped the connection or another client holds it; dialogs close and, unless
			// RUNMODE is 1, an error dialog opens whose OK posts 54.
			case 46:
				GlobalVars.isReady = false;
				Log.e("TimeCheck", "CONTROL_H_SERVER_DISCONNECT :"
						+ GlobalVars.isReady);
				if (InitDlg != null) {
					InitDlg.dismiss();
					InitDlg = null;
				}
				if (mDlg != null) {
					mDlg.dismiss();
					mDlg = null;
				}
				if (RUNMODE != 1) {
					mDlg = new Dialog(ctx);
					showEventDialog(getString(R.string.DLG_TITLE_ERROR),
							getString(R.string.DLG_MSG_CONN_ALREADY),
							getString(R.string.BTN_OK), null,
							54, 9999, controlHander, mDlg);
				}
				break;
			// 47 closes the dialog and finishes the screen; 54 and 52 only close it. All three
			// assume mDlg is set.
			case 47:
				mDlg.dismiss();
				mDlg = null;
				finish();
				break;
			case 54:
				mDlg.dismiss();
				mDlg = null;
				break;
			// Device warning: msg.obj is a Byte whose code selects the caution text, 1..10 or -1
			// for unknown. For any other code mDlg is still created but never shown.
			case 53:
				if (mDlg != null) {
					mDlg.dismiss();
					mDlg = null;
				}
				mDlg = new Dialog(ctx);
				switch ((byte) msg.obj) {
				case 1:
					showEventDialog(getString(R.string.DLG_TITLE_CAUTION),
							getString(R.string.DLG_MSG_CAUTION_CABLE),
							getString(R.string.BTN_OK), null,
							52, 9999, controlHander, mDlg);
					break;

				case 2:
					showEventDialog(getString(R.string.DLG_TITLE_CAUTION),
							getString(R.string.DLG_MSG_CAUTION_ADCTEMP),
							getString(R.string.BTN_OK), null,
							52, 9999, controlHander, mDlg);
					break;

				case 3:
					showEventDialog(getString(R.string.DLG_TITLE_CAUTION),
							getString(R.string.DLG_MSG_CAUTION_FAN),
							getString(R.string.BTN_OK), null,
							52, 9999, controlHander, mDlg);
					break;
				case 4:
					showEventDialog(getString(R.string.DLG_TITLE_CAUTION),
							getString(R.string.DLG_MSG_CAUTION_TEMP2),
							getString(R.string.BTN_OK), null,
							52, 9999, controlHander, mDlg);
					break;
				case 5:
					showEventDialog(getString(R.string.DLG_TITLE_CAUTION),
							getString(R.string.DLG_MSG_CAUTION_TEMP1),
							getString(R.string.BTN_OK), null,
							52, 9999, controlHander, mDlg);
					break;
				case 6:
					showEventDialog(getString(R.string.DLG_TITLE_CAUTION),
							getString(R.string.DLG_MSG_CAUTION_TEMPF),
							getString(R.string.BTN_OK), null,
							52, 9999, controlHander, mDlg);
					break;
				case 7:
					showEventDialog(getString(R.string.DLG_TITLE_CAUTION),
							getString(R.string.DLG_MSG_CAUTION_BATTERY2),
							getString(R.string.BTN_OK), null,
							52, 9999, controlHander, mDlg);
					break;
				case 8:
					showEventDialog(getString(R.string.DLG_TITLE_CAUTION),
							getString(R.string.DLG_MSG_CAUTION_BATTERY1),
							getString(R.string.BTN_OK), null,
							52, 9999, controlHander, mDlg);
					break;
				case 9:
					showEventDialog(getString(R.string.DLG_TITLE_CAUTION),
							getString(R.string.DLG_MSG_CAUTION_BATTERYF),
							getString(R.string.BTN_OK), null,
							52, 9999, controlHander, mDlg);
					break;
				case 10:
					showEventDialog(getString(R.string.DLG_TITLE_CAUTION),
							getString(R.string.DLG_MSG_CAUTION_FPGA),
							getString(R.string.BTN_OK), null,
							52, 9999, controlHander, mDlg);
					break;
				case -1:
					showEventDialog(getString(R.string.DLG_TITLE_CAUTION),
							getString(R.string.DLG_MSG_CAUTION_UNKNOWN),
							getString(R.string.BTN_OK), null,
							52, 9999, controlHander, mDlg);
					break;
				}
				break;

			case 52:
				mDlg.dismiss();
				mDlg = null;
				break;
			// Device sent new Doppler parameters; the Doppler controls are refreshed from
			// GlobalVars.dopplerParam.
			case 58:
				RefreshDopplerUI();
				break;

			// Capability flags from the device: arg1 == 1 enables multi-focus, arg2 == 1 enables
			// Doppler.
			case 59:
				if (msg.arg1 == 1)
					GlobalVars.isMultiFocusEnable = true;
				else
					GlobalVars.isMultiFocusEnable = false;

				if (msg.arg2 == 1)
					GlobalVars.isDopplerEnable = true;
				else
					GlobalVars.isDopplerEnable = false;

				// When the Doppler button already exists it is hidden and setDopplerUI is not
				// called again; otherwise setDopplerUI runs only if Doppler is enabled.
				if (btn_doppler != null) {
					btn_doppler.setVisibility(View.GONE);
					break;
				}

				if (GlobalVars.isDopplerEnable)
					setDopplerUI();
				break;
			// Firmware update outcome: 42 shows success, 44 shows failure with the reason from
			// msg.obj appended.
			case 42:

				if (mDlg != null) {
					mDlg.dismiss();
					mDlg = null;
				}
				mDlg = new Dialog(ctx);
				showSimpleMessage(getString(R.string.DLG_TITLE_FWUPDATE),
						getString(R.string.DLG_MSG_FWUPDATE_SUCC), mDlg);
				break;

			case 44:

				if (mDlg != null) {
					mDlg.dismiss();
					mDlg = null;
				}
				mDlg = new Dialog(ctx);
				showSimpleMessage(getString(R.string.DLG_TITLE_FWUPDATE),
						getString(R.string.DLG_MSG_FWUPDATE_FAIL)
								+ msg.obj, mDlg);
				break;
			// Re-sends the device settings by posting 20 from a short thread.
			case 48:
				new Thread() {
					public void run() {
						super.run();
						controlHander.sendEmptyMessage(20);
					};
				}.start();
				
				break;
			// Start live scanning: the play list closes, a progress dialog opens, settings are
			// re-sent from a thread, and goLive plus setLive switch device and UI.
			case 34:
				if (playDlg != null)
					playDlg.dismiss();

				if (InitDlg != null) {
					InitDlg.dismiss();
					InitDlg = null;
				}
				InitDlg = new Dialog(ctx);
				Log.e("TimeCheck","GoLive   lines:"+GlobalVars.lines+" samples:"+ GlobalVars.samples);
				showProgressDialog(getString(R.string.DLG_PROGRESS_TITLE),
						getString(R.string.DLG_PROGRESS_MSG_SCANINIT), InitDlg, true);

				btn_live.setEnabled(true);
				Thread th_live = new Thread() {
					public void run() {
						super.run();
						controlHander.sendEmptyMessage(20);
						btn_live.setEnabled(true);
					}

				};
				th_live.start();
				
				goLive();
				setLive();

				break;

			// Freeze request; goes through freezeWhenReady so a Doppler freeze waits for a
			// colour-complete frame.
			case 36:
				// in doppler mode, wait until the freeze is ready
				freezeWhenReady(false);

				break;

			// Device confirmed the focal length; the ruler redraws with GlobalVars.fl.
			case 3:
				Log.e("TimeCheck", "Response Focal:"+msg.arg1);
				mSideRuler.setFL(GlobalVars.fl);
				mSideRuler.invalidate();
				break;
			// Device confirmed the depth; while Doppler is on the Doppler parameters are re-sent,
			// since the ROI sits inside the depth range.
			case 5:
				Log.e("TimeCheck", "Response Depth:"+msg.arg1);
				if (GlobalVars.dopplerParam.isDoppler) {
					packet = new Packet();
					packet.WriteDopplerParam();
					if (GlobalVars.controlSocket != null)
						GlobalVars.controlSocket.SendData(packet.toByte());
				}

				break;

			// Screen metrics changed: the default scale is recomputed from the shorter screen
			// side, the scan view and measurement layer are re-scaled, and the frame at vPos is
			// drawn again.
			case 27:
				// re-apply screen metrics and redraw the current frame
				GlobalVars.metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);
				if (GlobalVars.devType == 2) {
					if (GlobalVars.metrics.widthPixels > GlobalVars.metrics.heightPixels)
						GlobalVars.getDefaultScale(GlobalVars.metrics.heightPixels);
					else
						GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
				} else {
					if (GlobalVars.metrics.widthPixels > GlobalVars.metrics.heightPixels)
						GlobalVars.getDefaultScale(GlobalVars.metrics.heightPixels);
					else
						GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
				}
				mScanImageView.reInit();

				mScanImageView.restoreScale(true);
				mLineView.invalidate();
				mLineView.ScaleChange();
				// vPos is the last rewind position chosen by the user. The frame's own TGC,
				// dynamic range, reverse flag, depth and focal length are applied before drawing,
				// as in RewindSeek.
				FrameData fdata = getData(vPos);
				if (fdata.bdata != null) {
					GlobalVars.tgc[0] = fdata.tgc1;
					GlobalVars.tgc[1] = fdata.tgc2;
					GlobalVars.tgc[2] = fdata.tgc3;
					GlobalVars.tgc[3] = fdata.tgc4;
					GlobalVars.dr = fdata.dr;
					GlobalVars.isReverse = fdata.reverse;
					if (GlobalVars.depth != fdata.depth) {
						// A frame depth outside 2..20 ends the case without drawing; a focal
						// length outside 1..19 is just not applied.
						if (fdata.depth < 2 || fdata.depth >= 21) {
							break;
						}
						GlobalVars.depth = fdata.depth;
					}

					if (fdata.fl >= 1 && fdata.fl < 20)
						GlobalVars.fl = fdata.fl;
					imagePacketRecievedByte(fdata, 0);
				} else if (fdata.cdata != null) {
					imagePacketRecievedByte(fdata, 0);
				}
				break;
			// Density change acknowledged; clears the pending-change flag.
			case 51:
				Log.e("PacketRecv", "CONTROL_H_CMD_CHANGE_LINESAMPLE_RESP");
				if (mScanImageView != null) {
					if (GlobalVars.isChangeDensity) {
						GlobalVars.isChangeDensity = false;
					}
				}
				break;
			default:
				break;
			}
		}
	};
	String TAG = "HC_mVoIP";
	boolean  isServer = true;
	//control
	boolean isSipConnect = false;
	/**
	 * Ring slot that addData writes next; it wraps from 149 to 0. Once the ring is full it also
	 * marks the oldest frame, which getData relies on.
	 */
	int currPosition=0;
	/**
	 * onResume reloads the play list only when this is non-null.
	 */
	ListView play_list=null;
    
    int cnt = 0;

	/**
	 * Step buttons that move a slider by one unit and apply the result, as a drag would.
	 */
	OnClickListener arrowClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
				case R.id.seek_left:
				{
					// One frame back or forward in the replay ring, kept inside 0..size-1.
					// RewindSeek draws the frame before setProgress; setProgress from code does
					// not reach onProgressChanged's work because that method only acts when
					// fromUser is true.
					int val = seek_rewind.getProgress() - 1;
					if (val < 0)
					{
						return;
					}
					txt_seek.setText((val + 1) + "/" + (seek_rewind.getMax() + 1));
					RewindSeek(val);
					seek_rewind.setProgress(val);
				}
				break;
				case R.id.seek_right:
				{
					int val = seek_rewind.getProgress() + 1;
					if (val >= rewindList.size())
					{
						return;
					}
					txt_seek.setText((val + 1) + "/" + (seek_rewind.getMax() + 1));
					RewindSeek(val);
					seek_rewind.setProgress(val);
				}
				break;
				// the TGC command is sent even when the value is already at its limit
				case R.id.tgc1_left:
				{
					// TGC bands move in 1% steps within 0..100 and the label and slider follow
					// GlobalVars.tgc.
					int val = section1.getProgress() - 1;
					if (val >= 0)
					{
						GlobalVars.tgc[0] = val;
						txt_sec1.setText(GlobalVars.tgc[0] + "%");
						section1.setProgress(GlobalVars.tgc[0]);
					}
					controlHander.sendEmptyMessage(8);
				}
				break;
				case R.id.tgc1_right:
				{
					int val = section1.getProgress() + 1;
					if (val <= 100)
					{
						GlobalVars.tgc[0] = val;
						txt_sec1.setText(GlobalVars.tgc[0] + "%");
						section1.setProgress(GlobalVars.tgc[0]);
					}
					controlHander.sendEmptyMessage(8);
				}
				break;
				case R.id.tgc2_left:
				{
					int val = section2.getProgress() - 1;
					if (val >= 0)
					{
						GlobalVars.tgc[1] = val;
						txt_sec2.setText(GlobalVars.tgc[1] + "%");
						section2.setProgress(GlobalVars.tgc[1]);
					}
					controlHander.sendEmptyMessage(8);
				}
				break;
				case R.id.tgc2_right:
				{
					int val = section2.getProgress() + 1;
					if (val <= 100)
					{
						GlobalVars.tgc[1] = val;
						txt_sec2.setText(GlobalVars.tgc[1] + "%");
						section2.setProgress(GlobalVars.tgc[1]);
					}
					controlHander.sendEmptyMessage(8);
				}
				break;
				case R.id.tgc3_left:
				{
					int val = section3.getProgress() - 1;
					if (val >= 0)
					{
						GlobalVars.tgc[2] = val;
						txt_sec3.setText(GlobalVars.tgc[2] + "%");
						section3.setProgress(GlobalVars.tgc[2]);
					}
					controlHander.sendEmptyMessage(8);
				}
				break; 
				case R.id.tgc3_right:
				{
					int val = section3.getProgress() + 1;
					if (val <= 100)
					{
						GlobalVars.tgc[2] = val;
						txt_sec3.setText(GlobalVars.tgc[2] + "%");
						section3.setProgress(GlobalVars.tgc[2]);
					}
					controlHander.sendEmptyMessage(8);
				}
				break;
				case R.id.tgc4_left:
				{
					int val = section4.getProgress() - 1;
					if (val >= 0)
					{
						GlobalVars.tgc[3] = val;
						txt_sec4.setText(GlobalVars.tgc[3] + "%");
						section4.setProgress(GlobalVars.tgc[3]);
					}
					controlHander.sendEmptyMessage(8);
				}
				break;
				case R.id.tgc4_right:
				{
					int val = section4.getProgress() + 1;
					if (val <= 100)
					{
						GlobalVars.tgc[3] = val;
						txt_sec4.setText(GlobalVars.tgc[3] + "%");
						section4.setProgress(GlobalVars.tgc[3]);
					}
					controlHander.sendEmptyMessage(8);
				}
				break;
				case R.id.gain_left:
				{
					// Gain slider is 0..100% and the device value is val * 2.55 truncated, so 50%
					// sends 127 and 100% sends 255. Gain goes to the device at once through code
					// 55.
					int val = seek_gain.getProgress() - 1;
					if (val < 0)
					{
						return;
					}
					txt_gain.setText(val + "%");
					seek_gain.setProgress(val);
					GlobalVars.gain = (int)(val * 2.55f);
					controlHander.sendEmptyMessage(55);
					scanHanlder.sendEmptyMessage(3);
				}
				break;
				case R.id.gain_right:
				{
					int val = seek_gain.getProgress() + 1;
					if (val > 100)
					{
						return;
					}
					txt_gain.setText(val + "%");
					seek_gain.setProgress(val);
					GlobalVars.gain = (int)(val * 2.55f);
					controlHander.sendEmptyMessage(55);
					scanHanlder.sendEmptyMessage(3);
				}
				break;
				case R.id.dr_left:
				{
					int val = vseek_bar.getProgress() - 1;
					if (val < 0)
					{
						return;
					}
					// Dynamic range index 0..11 maps to 30 + 6 * index dB; index 11 is 96 dB and
					// is sent at once through code 16.
					int nVal = 30 + val * 6;
					txt_drange.setText(nVal + "db");
					vseek_bar.setProgress(val);
					GlobalVars.dr = nVal;
					Message msg = new Message();
					msg.what = 16;
					msg.arg1 = GlobalVars.dr;
					controlHander.sendMessage(msg);
				}
				break;
				case R.id.dr_right:
				{
					int val = vseek_bar.getProgress() + 1;
					if (val > 11)
					{
						return;
					}
					int nVal = 30 + val * 6;
					txt_drange.setText(nVal + "db");
					vseek_bar.setProgress(val);
					GlobalVars.dr = nVal;
					Message msg = new Message();
					msg.what = 16;
					msg.arg1 = GlobalVars.dr;
					controlHander.sendMessage(msg);
				}
				break;
				case R.id.bright_left:
				{
					int val = seek_bright.getProgress() - 1;
					if (val < 0)
					{
						return;
					}
					// Brightness and contrast only change local rendering: GlobalVars.SetBright
					// and SetContrast take the 0..100 step and return the label text, and a
					// refresh redraws. Nothing is sent to the device.
					txt_bright.setText(GlobalVars.SetBright(val));
					seek_bright.setProgress(val);
					scanHanlder.sendEmptyMessage(3);
				}
				break;
				case R.id.bright_right:
				{
					int val = seek_bright.getProgress() + 1;
					if (val > 100)
					{
						return;
					}
					txt_bright.setText(GlobalVars.SetBright(val));
					seek_bright.setProgress(val);
					scanHanlder.sendEmptyMessage(3);
				}
				break;
				case R.id.contrast_left:
				{
					int val = seek_contrast.getProgress() - 1;
					if (val < 0)
					{
						return;
					}
					txt_contrast.setText(GlobalVars.SetContrast(val));
					seek_contrast.setProgress(val);
					scanHanlder.sendEmptyMessage(3);
				}
				break;
				case R.id.contrast_right:
				{
					int val = seek_contrast.getProgress() + 1;
					if (val > 100)
					{
						return;
					}
					txt_contrast.setText(GlobalVars.SetContrast(val));
					seek_contrast.setProgress(val);
					scanHanlder.sendEmptyMessage(3);
				}
				break;
			}
		}
	};

	// measurement modes: 1 BPD, 2 HC, 3 FL, 4 AC, 5 CRL
	OnClickListener fetalClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
				// Each fetal tool highlights its own button, dims the other four and starts a line
				// (modes 1, 3, 5) or arc (modes 2, 4) in the measurement layer.
				case R.id.btn_bpd:	
				{
					btn_bpd.setBackgroundResource(R.drawable.btn_popup_pressed);
					btn_hc.setBackgroundResource(R.drawable.btn_popup);
					btn_fl.setBackgroundResource(R.drawable.btn_popup);
					btn_ac.setBackgroundResource(R.drawable.btn_popup);
					btn_crl.setBackgroundResource(R.drawable.btn_popup);					
					mLineView.AddLine(1);
				}	
				break;
					
				case R.id.btn_hc:	
				{
					btn_bpd.setBackgroundResource(R.drawable.btn_popup);
					btn_hc.setBackgroundResource(R.drawable.btn_popup_pressed);
					btn_fl.setBackgroundResource(R.drawable.btn_popup);
					btn_ac.setBackgroundResource(R.drawable.btn_popup);
					btn_crl.setBackgroundResource(R.drawable.btn_popup);		
					mLineView.AddArc(2);
				}
				break;
					
				case R.id.btn_fl:	
				{
					btn_bpd.setBackgroundResource(R.drawable.btn_popup);
					btn_hc.setBackgroundResource(R.drawable.btn_popup);
					btn_fl.setBackgroundResource(R.drawable.btn_popup_pressed);
					btn_ac.setBackgroundResource(R.drawable.btn_popup);
					btn_crl.setBackgroundResource(R.drawable.btn_popup);	
					mLineView.AddLine(3);
				}
				break;
					
				case R.id.btn_ac:	
				{
					btn_bpd.setBackgroundResource(R.drawable.btn_popup);
					btn_hc.setBackgroundResource(R.drawable.btn_popup);
					btn_fl.setBackgroundResource(R.drawable.btn_popup);
					btn_ac.setBackgroundResource(R.drawable.btn_popup_pressed);
					btn_crl.setBackgroundResource(R.drawable.btn_popup);	
					mLineView.AddArc(4);
				}
				break;
					
				case R.id.btn_crl:	
				{
					btn_bpd.setBackgroundResource(R.drawable.btn_popup);
					btn_hc.setBackgroundResource(R.drawable.btn_popup);
					btn_fl.setBackgroundResource(R.drawable.btn_popup);
					btn_ac.setBackgroundResource(R.drawable.btn_popup);
					btn_crl.setBackgroundResource(R.drawable.btn_popup_pressed);	
					mLineView.AddLine(5);
				}
				break;
			}
			// The general tools are always shown as idle after a fetal tool is chosen.
			btn_line_Add.setBackgroundResource(R.drawable.btn_popup);
			btn_line_Angle.setBackgroundResource(R.drawable.btn_popup);
			btn_circle_add.setBackgroundResource(R.drawable.btn_popup);
			btn_Text.setBackgroundResource(R.drawable.btn_popup);
		}
	}; 
	long beforetime = 0L;
  	//FW Update
    Handler FwUpHandler = new Handler()
    {
    	// Firmware update chain, run on the main thread: fwCopy posts 0, the FTP listener posts 1
    	// or 44, and the device result comes as 42 or 44.
    	Message sendmsg;
    	@Override
       	public void handleMessage(Message msg)
       	{
	   		super.handleMessage(msg);
	   		switch(msg.what)
	   		{
	   			// Asset copied: the socket is marked as updating and the FTP upload starts in its
	   			// own thread.
	   			case 0:
	   			{
	   				if (GlobalVars.controlSocket != null)
	   				{
	   					GlobalVars.controlSocket.isFwUpdate = true;
	   				}
	   				ftpUpload("");
	   				
	   				sendmsg = new Message();
	   				sendmsg.what = 0;
	   				sendmsg.obj = getString(R.string.DLG_MSG_FWUPDATE_ING) + "\n" + getString(R.string.DLG_MSG_FWUPDATE_ING_FILEUP);
	   				DialogHandler.sendMessage(sendmsg);
	   			}
	   			break;
	   			// Upload finished: msg.obj holds the remote file path as bytes and becomes the
	   			// payload of controlHander code 24. The update only goes ahead while the progress
	   			// dialog mDlg exists.
	   			case 1:
	   			{
	   				if (mDlg != null)
	   				{
	   					sendmsg = new Message();
	   					sendmsg.what = 24;
		   				sendmsg.obj = msg.obj;
		   				controlHander.sendMessage(sendmsg);

		   				// Both handlers share the main looper, so code 24 is handled after this
		   				// case returns and the handler is already published in
		   				// GlobalVars.FwUpHandler when the update packet is sent.
		   				GlobalVars.FwUpHandler = FwUpHandler;
		   				
		   				sendmsg = new Message();
	   					sendmsg.what = 0;
		   				sendmsg.obj = getString(R.string.DLG_MSG_FWUPDATE_ING) + "\n" + getString(R.string.DLG_MSG_FWUPDATE_ING_WRITE);
	   					DialogHandler.sendMessage(sendmsg);
	   				}
	   			}
	   			break;
	   			// 10 closes the progress dialog.
	   			case 10:
	   			{
	   				if (mDlg != null)
	   				{
	   					mDlg.dismiss();
	   	   				mDlg = null;	
	   				}
	   			}
	   			break;
	   			// Success: the progress dialog closes and a dialog asks to end the app.
	   			case 42:
	   			{
	   				if (mDlg != null)
	   				{
	   					mDlg.dismiss();
	   	   				mDlg = null;	
	   				}
	   				showKillAppDialog(getString(R.string.DLG_TITLE_FWUPDATE), getString(R.string.DLG_MSG_FWUPDATE_SUCC), TestActivity.this);
	   			}
	   			break;
	   			// Failure: the reason string in msg.obj is appended to the failure message.
	   			case 44:
	   			{
	   				if (mDlg != null)
	   				{
	   					mDlg.dismiss();
	   	   				mDlg = null;	
	   				}
	   				
	   				mDlg = new Dialog(TestActivity.ctx);
					showSimpleMessage(getString(R.string.DLG_TITLE_FWUPDATE), getString(R.string.DLG_MSG_FWUPDATE_FAIL) + msg.obj, mDlg);
	   			}
	   			break;
	   		}
       	}
    }; 
    /**
     * waitCnt counts frames before the start-up progress dialog closes, recvCnt counts frames
     * between periodic refreshes; imagePacketRecievedByte uses both.
     */
    int waitCnt = 5;
    int recvCnt = 0;

    /**
     * Plain wrapper around showSimpleMessage.
     */
    void showDialog(String title, String message, Dialog dlg)
    {
    	showSimpleMessage(title, message, dlg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this screen with the app's activity manager and marks the main screen alive;
        // onDestroy clears the flag.
        GlobalVars.am.addActivity(this, true);
        GlobalVars.MainAlive = true;

        // The static ctx is used by handlers, dialogs and threads all through this class, so it
        // has to be set before anything else uses it.
        ctx = this;

        // Fresh Doppler parameters; InitUI may replace them with the saved copy.
        GlobalVars.dopplerParam = new DopplerParam();

        Intent it = getIntent();
        if (it != null) {
            // RUNMODE 1 means another component launched this screen with patient data in the
            // extras.
            RUNMODE = it.getIntExtra("RUNMODE", 0);

            if (RUNMODE == 1) {
                fromit = it;
                sendlist = new ArrayList<String>();

                String pid = it.getStringExtra("PatientID");
                String pname = it.getStringExtra("PatientName");
                String gender = it.getStringExtra("PatientSex");// M/F
                String birth = it.getStringExtra("PatientBirthDate");
                // Optional extras fall back to empty strings so CallmTeresa never sends null for
                // them.
                mStudyInstanceUID = it.hasExtra("StudyInstanceUID") ? it.getStringExtra("StudyInstanceUID") : "";
                mPackageNameToCall = it.hasExtra("PackageName") ? it.getStringExtra("PackageName") : "";
                mActivityNameToCall = it.hasExtra("ActivityName") ? it.getStringExtra("ActivityName") : "";
                mQuestionCode = it.hasExtra("QuestionCode") ? it.getStringExtra("QuestionCode") : "";
                max_capture = it.getIntExtra("max_count", 0);
                // Gender becomes "0" for "M", "1" for "F" and "2" otherwise; a missing extra is
                // first set to "0" but then matches neither letter, so it also ends as "2".
                if (gender == null)
                    gender = "0";
                if (gender.equals("M"))
                    gender = "0";
                else if (gender.equals("F"))
                    gender = "1";
                else
                    gender = "2";

                PatientInformation pinfo = new PatientInformation();
                pinfo.setPatientID(pid);
                pinfo.setFirstName(pname);
                pinfo.setGender(gender);
                pinfo.setAge(birth);
                pinfo.setStudyID(mStudyInstanceUID);

                // Reuses the first stored patient with the same ID, otherwise creates one; the
                // three patient globals all point to the same object.
                List<PatientInformation> plist = GlobalVars.dao.getAllPatients();
                int i;
                boolean isExist = false;
                for (i = 0; i < plist.size(); i++) {
                    if (pinfo.getPatientID().equals(plist.get(i).getPatientID()) == true) {
                        isExist = true;
                        break;
                    }
                }
                if (isExist == true) {
                    GlobalVars.patientInfo = plist.get(i);
                    GlobalVars.patientInfos = GlobalVars.patientInfo;
                    GlobalVars.patientInfob = GlobalVars.patientInfo;
                } else {
                    GlobalVars.patientInfo = GlobalVars.dao.createPatientInfo(pinfo);
                    GlobalVars.patientInfos = GlobalVars.patientInfo;
                    GlobalVars.patientInfob = GlobalVars.patientInfo;
                }

                GlobalVars.isAssigned = true;
            }
        }
        currtime = System.currentTimeMillis();

        GlobalVars.metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);
        GlobalVars.density = GlobalVars.metrics.density;
        GlobalVars.densityDPI = GlobalVars.metrics.densityDpi;

        // Screen size picks the layout and GlobalVars.devType: xlarge 0 and large 1 use the tablet
        // layout in landscape, normal 2 the phone layout in portrait, small 3 a wearable layout in
        // landscape. Any other size leaves devType unchanged.
        int screenSize = (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

        if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            setContentView(R.layout.activity_play_test);
            GlobalVars.devType = 0;
        } else if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            setContentView(R.layout.activity_play_test);
            GlobalVars.devType = 1;
        } else if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            GlobalVars.devType = 2;
            setContentView(R.layout.activity_main_phone_new);
        } else if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            setContentView(R.layout.activity_main_wear_rect);
            GlobalVars.devType = 3;
        }

        // The brightness row only exists outside the phone layout.
        if (GlobalVars.devType != 2) {
            ly_bright = (LinearLayout) findViewById(R.id.ly_bright);
        }

        // Rendering options start from fixed values on every launch.
        GlobalVars.isFilter1 = false;
        GlobalVars.isFave = true;
        GlobalVars.isAmode = false;

        GlobalVars.isAntiAliasing = false;
        GlobalVars.isFilterBitmap = false;
        GlobalVars.isDithering = false;

        GlobalVars.metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);

        // The default scale is computed from the shorter screen side; both devType branches pass
        // the same value.
        if (GlobalVars.devType != 2) {
            if (GlobalVars.metrics.widthPixels > GlobalVars.metrics.heightPixels)
                GlobalVars.getDefaultScale(GlobalVars.metrics.heightPixels);
            else
                GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
        } else {
            if (GlobalVars.metrics.widthPixels > GlobalVars.metrics.heightPixels)
                GlobalVars.getDefaultScale(GlobalVars.metrics.heightPixels);
            else
                GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
        }

        // Starts as ready; a failed connection turns it false through controlHander case 1.
        isServerReady = true;
        // Keeps the screen on while scanning.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.loadSettings();
        GlobalVars.metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);

        txt_status = (TextView) findViewById(R.id.txt_siplogin);
        // goInit starts or reconnects the control socket on a thread while the views are not built
        // yet.
        this.goInit();

        // Wait until the probe type is known, then notify the scan handler
        Thread IniTth = new Thread() {
            @Override
            public void run() {
                super.run();
                // Polls every 50 ms with no time limit; GlobalVars.probetype stays -1 until the
                // probe type is known, and InitUI needs it to index the preset tables.
                while (GlobalVars.probetype == -1) {
                    try {
                        sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                scanHanlder.sendEmptyMessage(12345);
            }
        };
        IniTth.start();
    }

    /**
     * Adds a frame to the 150-slot ring. While the ring fills it appends and stretches the seek
     * bar, posting 5 to update the counter; once full it overwrites the slot at currPosition and
     * the seek bar keeps its size.
     */
    void addData(FrameData data) {
        if (rewindList.size() > 149) {
            rewindList.set(currPosition, data);
        } else {
            rewindList.add(data);

            seek_rewind.setMax(rewindList.size() - 1);
            seek_rewind.setProgress(rewindList.size() - 1);
            scanHanlder.sendEmptyMessage(5);
        }
        // The 150th append leaves currPosition at 150, which wraps to 0, the slot of the oldest
        // frame; from then on each write replaces the oldest frame.
        currPosition++;

        if (currPosition > 149) {
            currPosition = 0;
        }

    }

    /**
     * Maps a seek bar position to a slot in the frame ring and returns null only when the ring is
     * empty. Position p is the p-th kept frame, oldest first: slot p until the ring is full, then
     * counted from the oldest frame at currPosition. For example, with currPosition 10 and
     * position 100: curr is 49, buff is -39, so the read is slot 149-39+1-1 = 110.
     */
    FrameData getData(int pos) {
        FrameData data = null;
        // An empty ring gives null.
        if (rewindList.size() < 1) {
            Log.e("TimeCheck", "getData : NULL");
            data = null;

        } else {
            int max = (rewindList.size() - 1);
            int curr = max - pos;
            int buff = currPosition - curr;

            // Full ring: buff is how many slots the oldest frame at currPosition lies past the
            // slot wanted. When currPosition is 10 and the position is 145, curr is 4 and buff is
            // 6, so slot 5 is read, which is (10 + 145) mod 150.
            if (rewindList.size() > 149) {
                if (buff <= 0) // reverse case
                {
                    pos = max;
                    pos += buff;
                    pos += 1;
                } else
                    pos = buff;
            } else
                pos += 1;

            // pos is one past the slot wanted here; values past the end read the newest slot and 0
            // reads slot 0. In a ring that is not full, position p reads slot p.
            if (pos < rewindList.size()) {
                if (pos - 1 >= 0) {
                    data = rewindList.get(pos - 1);
                } else {
                    data = rewindList.get(0);
                }
            } else {
                data = rewindList.get(rewindList.size() - 1);
            }

        }

        return data;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open popup first; with none open it ends the exam, through CallmTeresa in
        // RUNMODE 1 or through a confirmation dialog otherwise.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (GlobalVars.devType != 2) {
                if (ly_mesure.isShown() || ly_clear.isShown() || ly_preset.isShown()) {
                    this.ClearPopup();
                } else {
                    if (RUNMODE == 1)
                        CallmTeresa();
                    else
                        showFinishDialog(getString(R.string.DLG_TITLE_LEAVE), getString(R.string.str_endexam), this);
                }
            } else {
                // The phone layout also counts the TGC, dynamic range and quick setting panels as
                // popups.
                if (ly_mesure.isShown() || ly_clear.isShown() || ly_tgc.isShown() || ly_drange.isShown() || ly_qsetting.isShown()) {
                    this.ClearPopup();
                } else {
                    if (RUNMODE == 1)
                        CallmTeresa();
                    else
                        showFinishDialog(getString(R.string.DLG_TITLE_LEAVE), getString(R.string.str_endexam), this);
                }
            }
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    void ClearPopup() {
        // On the phone the quick setting panel and its button are reset as well.
        if (GlobalVars.devType == 2) {
            isQSetting = false;
            ly_qsetting.setVisibility(View.GONE);
            btn_qsetting.setBackgroundResource(R.drawable.btn_default);
        }

        this.HideLayout();
    }

    /**
     * Sets up the control socket from a worker thread; client mode does nothing here.
     */
    private void goInit() {
        // Resets the shared Flags state to -1 before connecting.
        Flags.setCurrentState(-1);

        if (GlobalVars.isClient == false) {
            if (InitDlg != null) {
                InitDlg.dismiss();
                InitDlg = null;
            }

            Thread th = new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        if (GlobalVars.controlSocket != null) {
                            // A connected socket is reused: it is pointed at this screen's
                            // handlers and poked with a keep-alive. A socket that lost its
                            // connection is closed and replaced; a missing one is created and
                            // started.
                            if (GlobalVars.controlSocket.isConnected()) {
                                Log.e("TimeCheck", "Control Not Null, Connected:" + GlobalVars.controlSocket.isConnected());
                                GlobalVars.controlSocket.setHandler(TestActivity.this, TestActivity.this, controlHander, scanHanlder, ctx);
                                Packet packet = new Packet();
                                packet.WriteKeepAlive();
                                GlobalVars.controlSocket.SendData(packet.toByte());
                            } else {
                                Log.e("TimeCheck", "Control Not Null, Not Connected");
                                GlobalVars.controlSocket.setClose(true);
                                GlobalVars.controlSocket = null;
                                GlobalVars.controlSocket = new ControlSocket(mSettings, TestActivity.this, TestActivity.this, controlHander, scanHanlder, ctx);
                                GlobalVars.controlSocket.start();
                            }
                        } else {
                            Log.e("TimeCheck", "Control Null");
                            GlobalVars.controlSocket = new ControlSocket(mSettings, TestActivity.this, TestActivity.this, controlHander, scanHanlder, ctx);
                            GlobalVars.controlSocket.start();
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            };
            th.start();
        }
    }

    /**
     * Starts live scanning on the device; client mode does nothing. Focal length and depth are
     * clamped to the probe and shown on the ruler first.
     */
    private void goLive() {
        if (GlobalVars.isClient == false) {

            // The probe type is asked for again on every live start.
            Packet packet = new Packet();
            packet.ReadProbeType();
            if (GlobalVars.controlSocket != null) GlobalVars.controlSocket.SendData(packet.toByte());

            // Clamp focal length and depth to the probe's range
            switch (GlobalVars.probetype) {
                // Same probe limits as scanHanlder case 13001, without re-sending the settings.
                case 0:
                    if (GlobalVars.fl < 2)
                        GlobalVars.fl = 2;
                    if (GlobalVars.depth < 4)
                        GlobalVars.depth = 4;
                    break;
                case 1:
                    if (GlobalVars.fl > 8)
                        GlobalVars.fl = 8;
                    if (GlobalVars.depth > 10)
                        GlobalVars.depth = 10;
                    break;
                case 2:
                    if (GlobalVars.fl > 12)
                        GlobalVars.fl = 12;
                    if (GlobalVars.depth > 14)
                        GlobalVars.depth = 14;
                    break;
            }

            this.mSideRuler.setFL(GlobalVars.fl);
            this.mSideRuler.setDp((int) GlobalVars.depth);

            // The start sequence only runs when not already live and the device is ready;
            // otherwise it logs and returns, leaving the UI as it was.
            if (GlobalVars.isLive == false && GlobalVars.isReady) {
                GlobalVars.isLive = true;

                if (InitDlg != null) {
                    InitDlg.dismiss();
                    InitDlg = null;
                }

                // The progress dialog closes once frames arrive, in imagePacketRecievedByte.
                InitDlg = new Dialog(ctx);
                Log.e("TimeCheck", "GoLive   lines:" + GlobalVars.lines + " samples:" + GlobalVars.samples);

                this.showProgressDialog(getString(R.string.DLG_PROGRESS_TITLE), getString(R.string.DLG_PROGRESS_MSG_SCANINIT), InitDlg, true);
                btn_live.setEnabled(true);

                Thread th = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {

                            // Commands are spaced 100 ms apart: settings (through code 20), live
                            // scan, frequency, and for probe 1 outside the phone layout the
                            // Doppler parameters and the Doppler on/off switch.
                            controlHander.sendEmptyMessage(20);

                            sleep(100);

                            GlobalVars.controlSocket.sendLiveScanCommand();

                            sleep(100);

                            Packet packet = new Packet();

                            byte freqidx = 2;

                            // freqIdx 1..3 is sent as is; any other value, 0 included, sends 2.
                            switch (GlobalVars.freqIdx) {
                                case 1:
                                    freqidx = 1;
                                    break;
                                case 2:
                                    freqidx = 2;
                                    break;
                                case 3:
                                    freqidx = 3;
                                    break;
                            }

                            packet.WriteFrequency(freqidx);
                            GlobalVars.controlSocket.SendData(packet.toByte());

                            if (GlobalVars.devType != 2 && GlobalVars.probetype == 1) {
                                sleep(100);
                                Packet pk = new Packet();
                                pk.WriteDopplerParam();
                                GlobalVars.controlSocket.SendData(pk.toByte());

                                sleep(100);
                                if (GlobalVars.dopplerParam.isDoppler) {
                                    Packet pk1 = new Packet();
                                    pk1.WriteDopplerControl((byte) 1);
                                    GlobalVars.controlSocket.SendData(pk1.toByte());
                                } else {
                                    Packet pk1 = new Packet();
                                    pk1.WriteDopplerControl((byte) 0);
                                    GlobalVars.controlSocket.SendData(pk1.toByte());
                                }
                            }

                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                };
                th.start();

            } else {
                Log.e("InitTest", "*******************GoLive FAILED.*******" + GlobalVars.isLive + "***" + GlobalVars.isReady);
            }


        }
    }

    private void goFreeze() {
        if (GlobalVars.isClient == false) {
            // The freeze command is sent only while live; an exception is just logged.
            if (GlobalVars.isLive) {
                try {
                    GlobalVars.controlSocket.sendFreezeScanCommand();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

        }
    }

    /**
     * In Doppler mode the freeze waits for GlobalVars.isFreezeReady by re-posting itself every
     * 20 ms, so the UI thread is never blocked.
     */
    private void freezeWhenReady(final boolean isFreezeBtn) {
        if (GlobalVars.dopplerParam.isDoppler && !GlobalVars.isFreezeReady) {
            scanHanlder.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Re-posting stops once the screen is no longer live or is being destroyed, so
                    // a pending wait does not outlive the scan.
                    if (isLive && !isFinish) freezeWhenReady(isFreezeBtn);
                }
            }, 20);
            return;
        }
        // Reached at once outside Doppler mode or when a colour-complete frame is in the ring.
        goFreeze();
        setFreeze(isFreezeBtn);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void imagePacketRecieved(Bitmap buffer) {
    }

    @Override
    public void exceptionWhileProcessingThePacket(Exception e) {
        e.printStackTrace();
        // A processing error also takes down the wait indicator.
        hideWaitWheel();
    }

    @Override
    public void exceptionWhileSendingCommand(Exception e) {
        e.printStackTrace();
    }

    public void getAbsCoord(int id) {
        View v = (View) findViewById(id);

        // Throws IllegalArgumentException when the id has no view in this layout.
        if (v == null)
            throw new IllegalArgumentException("this is not a view");

        Rect r = new Rect();

        v.getGlobalVisibleRect(r);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void recordInit_18() {
        // currentTime names the record file and, later, its play list entry.
        currentTime = new Date();

        // Recording needs an assigned patient; otherwise only a toast is shown, even though the
        // caller already set isRecording.
        if (GlobalVars.patientInfo == null) {
            Toast.makeText(this, getString(R.string.TOAST_NOT_ASSIGN), Toast.LENGTH_SHORT).show();
        } else {
            File file = new File(Environment.getExternalStorageDirectory().getPath());
            StatFs stat = new StatFs(file.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getFreeBlocksLong();
            long FreeSize = availableBlocks * blockSize;
            Log.e("TimeCheck", "FreeSize : " + (FreeSize / 1024 / 1024) + " mb");
            // Needs free space of twice the record size limit; with recordSize 100 that is 200 MB,
            // 209715200 bytes. Short of that, recording is switched off and the button reset.
            if (FreeSize < GlobalVars.recordSize * 1024L * 1024L * 2L) {
                // Not enough free space
                if (mDlg != null) {
                    mDlg.dismiss();
                    mDlg = null;
                }
                mDlg = new Dialog(ctx);
                this.showSimpleMessage(getString(R.string.DLG_TITLE_PROBLEM), getString(R.string.DLG_MSG_NOT_FREESPACE), mDlg);
                GlobalVars.isRecording = false;
                btn_record.setImageResource(R.drawable.btn_record);
            } else {
                // Space Ok
                mScanImageView.syncScale();

                // SnapshotUtils.RecordInit creates the record file on API 18 and above.
                SnapshotUtils.RecordInit(ctx, mScanImageView);
            }
        }
    }
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void recordInit_16()
	{
		currentTime = new Date();
    	if(GlobalVars.patientInfo == null){
    		Toast.makeText(this, getString(R.string.TOAST_NOT_ASSIGN), Toast.LENGTH_SHORT).show();		
    	}else{
	        //용량체크
	        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
	        // The block count and block size are widened to long before multiplying, so large
	        // volumes cannot overflow an int.
	        long size = (long)stat.getFreeBlocks() *  (long)stat.getBlockSize();
			Log.e("TimeCheck", "FreeSize : " + size / (1024 * 1024) + " mb");
			
	        if( size < (1024L*1024L)*GlobalVars.recordSize*2L){
	        	if( mDlg != null ){
	        		mDlg.dismiss();
	        		mDlg = null;
	        	}    
        		mDlg = new Dialog(ctx);
                showSimpleMessage(getString(R.string.DLG_TITLE_PROBLEM), getString(R.string.DLG_MSG_NOT_FREESPACE), mDlg);
                GlobalVars.isRecording = false;
    			btn_record.setImageResource(R.drawable.btn_record);
	        }else{	        
		            //디렉토리 생성
		        	String dirPath = ctx.getFilesDir().getAbsolutePath() + "/";
		            // Record files go in the app's private files directory, named by currentTime,
		            // for example 2000-01-31_09-05-07.hcm.
		            File filePath = new File(dirPath);
		            
		            Locale systemLocale = ctx.getResources().getConfiguration().locale;
	            	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",systemLocale);
		            String FileName = df.format(currentTime) + ".hcm";	            
		            
		            GlobalVars.fileCacheItem = new File(dirPath + FileName);
		            
		            
		            if (!filePath.exists()) {
		                filePath.mkdirs();
		            }
		            
		            
		            try {
		                //파일 생성
		            	Log.i("GlobalVars.fileCacheItem.exists()", GlobalVars.fileCacheItem.exists()+"");
		            	// An existing file with the same name is deleted before a new empty one is
		            	// created.
		            	if(GlobalVars.fileCacheItem.exists()) {
		            		Log.i("GlobalVars.fileCacheItem.delete()", GlobalVars.fileCacheItem.delete()+"");
							GlobalVars.fileCacheItem.delete();
		            		Log.i("GlobalVars.fileCacheItem.delete()", GlobalVars.fileCacheItem.delete()+"");
		            	}
		            	GlobalVars.fileCacheItem.createNewFile();
		            	
		            	// The open file is kept in GlobalVars.fOutputStream; frame writers and the
		            	// play list code close it.
		            	GlobalVars.fOutputStream = new RandomAccessFile(GlobalVars.fileCacheItem, "rw");

		            	//헤더 정보 쓰기
		            	synchronized(GlobalVars.fOutputStream){
			            	// The header is written at offset 0 while holding the stream's lock.
			            	GlobalVars.fOutputStream.seek(0);
			        		ByteBuffer buff = ByteBuffer.allocate(8);
			            	// Header JSON: frame sizes, line and sample counts, probe type,
			            	// patient fields, the study DICOM file as Base64, display and gray map
			            	// settings, an empty Objects array, the preset in use.
			            	JSONObject json = new JSONObject();		            	
			        		
			        		try{
			        			json.put("PlayTime", "hhmmss");
			        			json.put("RecordDataSize", DEFINE.FRAME_LENGTH);
			        			json.put("RecordInfoSize",DEFINE.RECORD_FRAME_INFO_SIZE );
			        			
			        			json.put("HorizontalLineCount", GlobalVars.lines);
			        			
			        			json.put("VerticalLineCount", GlobalVars.samples);
			        			json.put("ProbeType", GlobalVars.probetype);
			        			
			        			json.put("Name",GlobalVars.patientInfo.getName());		                            	
				                json.put("Age",GlobalVars.patientInfo.getAge());		                            	
				                json.put("Height",GlobalVars.patientInfo.getHeight());		                            	
				                json.put("Weight", GlobalVars.patientInfo.getWeight());		                            	
				                json.put("Gender", GlobalVars.patientInfo.getGender());
				                json.put("Note", GlobalVars.patientInfo.getNotes());
				                json.put("ID", GlobalVars.patientInfo.getPatientID());
				                json.put("Operator", GlobalVars.patientInfo.getClinician());
				                
				                json.put("Organization", GlobalVars.patientInfo.getFacility());
				                
				                GlobalVars.patientInfo.getStudyID();
				            	//studyID해당 파일 있나 확인. 없으면 생성.
				            	File dcmFile = new File(GlobalVars.DicomDirPath + GlobalVars.patientInfo.getStudyID());
				            	
				            	// The study file is created first if it is missing or not a
				            	// regular file, because its bytes go into the header.
				            	if( (!dcmFile.exists()) || ( !dcmFile.isFile() ) )
				            	{
				            		GlobalVars.CreateStudyInfo(GlobalVars.patientInfo); 
				            	}
				            	
				                json.put("Studyid", GlobalVars.patientInfo.getStudyID());		                            	
				                File image = new File(GlobalVars.DicomDirPath + GlobalVars.patientInfo.getStudyID());
				                FileInputStream fins = new FileInputStream(image);
				                byte[] filebyte = new byte[fins.available()];
				                
				                fins.read(filebyte);
				                fins.close();
				                String encode = Base64.encodeToString(filebyte, Base64.DEFAULT);

				                json.put("StudyDCM", encode);
								Log.e("TimeCheck", "Study filebyte:" + filebyte.length);
								Log.e("TimeCheck", "Study encodebyte:" + encode.length());

			        			json.put("Brightness", GlobalVars.bright);		                            	
					            json.put("Contrast", GlobalVars.contrast);		                            	
					            json.put("GraymapID", GlobalVars.graymapid);	
					            
					            // syncScale runs before the scale is read.
					            mScanImageView.syncScale();
					            json.put("Scale", GlobalVars.scale);	
					            
					            JSONArray jarr = new JSONArray();		            	
		            			json.put("Objects", jarr);
		            			
		            			
		            			
		            			JSONObject adjustJson = new JSONObject();
		            			
		            			adjustJson.put("gamma", GlobalVars.gamma);
		            			adjustJson.put("Sigmoid", GlobalVars.sigmoid);
		            			adjustJson.put("Sigcenter", GlobalVars.sigcenter);
		            			adjustJson.put("graymin", GlobalVars.grayMin);
		            			adjustJson.put("graymax", GlobalVars.grayMax);
		            			adjustJson.put("grayUseOffsetMin", GlobalVars.grayUseOffsetMin);
		            			adjustJson.put("grayUseOffsetMax", GlobalVars.grayUseOffsetMax);
		            			json.put("Adjust", adjustJson);
		            			
		            			json.put("PresetType",  GlobalVars.curr_preset_user);
		            			// The JSON text is encrypted with AES256Cipher.AES_Encode and the
		            			// result's bytes are what the file stores.
		            			byte[] encData = AES256Cipher.AES_Encode(json.toString(), "<RECORD_AES_KEY_PRIMARY>").getBytes();
		            			
		            			// 8-byte prefix, little-endian: a short with the payload length
		            			// plus 6, the four bytes "HEAL", then 0x05 and 0x04. The 6 counts
		            			// the magic and the two trailing bytes, so the short equals all
		            			// bytes after it; a 1000-byte payload gives 1006, written EE 03.
		            			buff.order(ByteOrder.LITTLE_ENDIAN);
		            			buff.putShort((short)(encData.length+6));
		    					Log.i("TimeCheck", "RECORD HEADER SIZE"  + (encData.length+6));
		            			buff.put("HEAL".getBytes()); 
		    					buff.put((byte)0x05);
		    					buff.put((byte)0x04);
		    					
		    					GlobalVars.fOutputStream.write(buff.array());
		    	            	
		    					buff.clear();
		    	            	
		    					// The encrypted JSON follows the 8-byte prefix directly.
		    					GlobalVars.fOutputStream.write(encData);
			        		}catch(Exception e){
			        			// Any failure while building or writing the header switches
			        			// recording off and resets the button; file open errors further
			        			// out are only logged.
			        			e.printStackTrace();
			        			GlobalVars.isRecording = false;
			        			btn_record.setImageResource(R.drawable.btn_record);
			        		}
		            	}
		            }
		            catch (FileNotFoundException fe) { fe.printStackTrace(); }
		            catch (IOException ie) { ie.printStackTrace(); }
	        }
    	}
	}

	void ListDialog(){		
		// Snapshots are loaded off the main thread for the current patient record; case 13 then
		// builds the play list dialog on the main thread.
		Thread th = new Thread(){
			@Override
			public void run(){
				snapshots = GlobalVars.dao.getSnapshots(""+GlobalVars.patientInfo.getRecordID());	
				int size = snapshots.size();
				Log.i("TimeCheck"," size:"+size);
				
		    	String[] items = new String[size];
		    	
		    	Locale systemLocale = TestActivity.ctx.getResources().getConfiguration().locale;
		    	SimpleDateFormat dfdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", systemLocale);
		    	
		    	for(int i=0; i<size; i++){
		    		items[i] = snapshots.get(i).getDate();
		    	}
		    	scanHanlder.sendEmptyMessage(13);
			}
		};
		th.start();
	}
	@Override
	protected void onPause() {		
		super.onPause();

		Log.e("TimeCheck","          onPause     MAIN        fx:" + GlobalVars.fx+"fy:" + GlobalVars.fy);		
		
		// Child screens are opened with the same timestamp taken; the device is frozen when this
		// screen leaves the foreground.
		GlobalVars.pausetime = System.currentTimeMillis();
		
		if(isLive){
			
			goFreeze();
			setFreeze();
		}			
		
		// The scan view is paused until onResume.
		if(mScanImageView!=null) mScanImageView.setPause(true);
		GlobalVars.isMainPause = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// When the activity manager flag is set, a play list left open is closed on return.
		if(GlobalVars.isActMgr){
			GlobalVars.isActMgr = false;
			
			if(playDlg!=null){
				playDlg.dismiss();
			}
		}
		
		// The shared handlers are published again, since other screens may have replaced them
		// while this one was paused.
		GlobalVars.currentAct = this;
		GlobalVars.scanHanlder = scanHanlder;
		
		GlobalVars.controlHander = controlHander;
		
		GlobalVars.isMainPause = false;
		
		GlobalVars.metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);		

		// The default scale is recomputed from the shorter side, since the orientation may have
		// changed.
		if(GlobalVars.devType == 2)
        {
        	if(GlobalVars.metrics.widthPixels > GlobalVars.metrics.heightPixels)
        	{
        		GlobalVars.getDefaultScale(	GlobalVars.metrics.heightPixels);
        	}
        	else
        	{
        		GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
        	}
        }
        else
        {
        	if(GlobalVars.metrics.widthPixels > GlobalVars.metrics.heightPixels)
        	{
        		GlobalVars.getDefaultScale(	GlobalVars.metrics.heightPixels);
        	}
        	else
        	{
        		GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
        	}
        }
		
		// Keeps the soft keyboard hidden.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		//LOAD일때 재생 리스트가 필요하지요...
		if(play_list!=null){
			// A play list opened earlier is reloaded so new snapshots show up.
			ListDialog();
		}
		
		
		long l = System.currentTimeMillis() - GlobalVars.pausetime;
			Log.e("TimeCheck","OnResume  fx:" + GlobalVars.fx+"fy:" + GlobalVars.fy);
		
			if(mSideRuler!=null)
			{
				mSideRuler.invalidate();
				// sidebar 
			}
				
			if( mScanImageView != null)
			{
				// The current frame is drawn again with the filter settings and without deleting
				// measurements (mesureDel false), so drawings made before the pause survive.
				GlobalVars.setFilterSetting(GlobalVars.filteridx);
				mScanImageView.setFirst(true);
				RewindSeek( seek_rewind.getProgress(), false);
				scanHanlder.sendEmptyMessage(3);				
				
				mScanImageView.setPause(false);
				
				mScanImageView.syncScale();
				// ScaleChange runs three times in a row.
				for(int i=0;i<3;i++)
				{
					mLineView.ScaleChange();	
				}
				
				
			}
				
			
			
		// Device-specific panels are set up again.
		setDevUI();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
	}

	
	@Override
	protected void onStop() {
		super.onStop();
		// Stamps the time the screen left view.
		GlobalVars.pausetime = System.currentTimeMillis();
	}

	@Override
	protected void onDestroy() {
		// Stops the background thread first.
		if(dd != null) {
			dd.interrupt();
			dd = null;
		}

		// Presets are saved as nested JSON arrays, probe type → application → user preset, under
		// "PresetData" in the "Preset" preferences; SavePreset writes the same structure.
		SharedPreferences Presetprefs = getSharedPreferences("Preset", Activity.MODE_PRIVATE);
		SharedPreferences.Editor peditor = Presetprefs.edit();
		JSONArray arrPresetType = new JSONArray();
		for(int i = 0; i < GlobalVars.arrPreset.size(); i++){
			JSONArray arrPresetApp = new JSONArray();
			for(int j = 0; j < GlobalVars.arrPreset.get(i).size(); j++){
				JSONArray arrPresetUser =new JSONArray();
				for(int k = 0; k < GlobalVars.arrPreset.get(i).get(j).size(); k++) {
					arrPresetUser.put(GlobalVars.arrPreset.get(i).get(j).get(k).getJsonData());
				}
				arrPresetApp.put(arrPresetUser);
			}
			arrPresetType.put(arrPresetApp);
		}
		peditor.putString("PresetData", arrPresetType.toString());
		peditor.commit();
		
		// Device settings saved here are read back in InitUI under the same keys.
		SharedPreferences prefs = getSharedPreferences("DEVICE_SETTING", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putInt("Depth", (int)GlobalVars.depth);
		editor.putInt("FL", GlobalVars.fl);
		
		for(int i =0 ; i < 4 ; i++){
			editor.putInt("TGC"+(i+1), GlobalVars.tgc[i]);		
		}

		editor.putFloat("contrast", GlobalVars.contrast);
		editor.putInt("bright", GlobalVars.bright);
		editor.putBoolean("isFave", GlobalVars.isFave);
		
		editor.putInt("EnableBWF", GlobalVars.EnableBWF[0]);
		editor.putInt("Lateral_black", GlobalVars.Lateral_black[0]);
		editor.putInt("Lateral_black_th", GlobalVars.Lateral_black_th[0]); 
		editor.putInt("Lateral_black_rt", GlobalVars.Lateral_black_rt[0]);
		editor.putInt("Axial_black", GlobalVars.Axial_black[0]);
		editor.putInt("Axial_black_th", GlobalVars.Axial_black_th[0]);
		editor.putInt("Axial_black_rt", GlobalVars.Axial_black_rt[0]);
		editor.putInt("Lateral_white", GlobalVars.Lateral_white[0]);
		editor.putInt("Lateral_white_th", GlobalVars.Lateral_white_th[0]);
		editor.putInt("Lateral_white_rt", GlobalVars.Lateral_white_rt[0]);
		editor.putInt("Axial_white", GlobalVars.Axial_white[0]);
		editor.putInt("Axial_white_th", GlobalVars.Axial_white_th[0]);
		editor.putInt("Axial_white_rt", GlobalVars.Axial_white_rt[0]);
		editor.putInt("DCR", GlobalVars.DCR[0]);
		editor.putInt("DTGC", GlobalVars.DTGC[0]);
		
		editor.putBoolean("isAllowEmail", GlobalVars.isAllowEmail);
		editor.putInt("FreqIdx", GlobalVars.freqIdx);
		editor.putInt("Gain", GlobalVars.gain);
		editor.putInt("Graymapid", GlobalVars.graymapid);
		// The preset-changed flag and last probe are only saved when a probe type is known, since
		// -1 cannot index arrPreset.
		if (GlobalVars.probetype != -1)
		{
			editor.putBoolean("PresetChanged", GlobalVars.arrPreset.get(GlobalVars.probetype).get(GlobalVars.curr_preset_app).get(GlobalVars.curr_preset_user).CheckChanged());
			editor.putInt("LastProbe", GlobalVars.probetype);
		}
		editor.putInt("LastPreset", GlobalVars.curr_preset_user);
		editor.putInt("thermalidx", GlobalVars.thermalidx);
		Gson gson = new Gson();
		// Doppler is stored switched off, so the next start always begins without Doppler.
		GlobalVars.dopplerParam.isDoppler = false;
		String json = gson.toJson(GlobalVars.dopplerParam);
		editor.putString("dopplerParam", json);
		
		
		editor.commit();

		// Filter and frame averaging indices have their own preference file.
		editor = getSharedPreferences("filterIndex", Activity.MODE_PRIVATE).edit();
		editor.putInt("filterIndex", GlobalVars.filteridx);
		editor.putInt("favIndex", GlobalVars.faveIdx);
		editor.commit();
		
		// The scan view is closed and isFinish set before the socket goes, so pending freeze
		// retries stop.
		mScanImageView.setClose();
		isFinish = true;
		if(initThread != null) {
			initThread.interrupt();
			initThread = null;
		}
		
		// A running recording is closed under the file lock.
		if(GlobalVars.isRecording)
		{
			if(null != GlobalVars.fileCacheItem)
            {
				synchronized(GlobalVars.fileCacheItem)
				{
					RecordStop(0);
				}
            }
			GlobalVars.isRecording = false; 
		}
		else
			if(!GlobalVars.isRecording)
		{
	    //	No Use
		}
	
		//controlSocket 연결해제를 위해 
		try
		{
			// The device gets a freeze, the socket is flagged to close, and after 50 ms its thread
			// is interrupted. Errors, for example a null socket, are only logged.
			GlobalVars.controlSocket.sendFreezeScanCommand();
			GlobalVars.controlSocket.setClose(true);
			Thread.sleep(50);
			GlobalVars.controlSocket.interrupt();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Shared references are cleared so a new main screen builds a fresh socket.
		GlobalVars.controlSocket = null;
		GlobalVars.scanThread = null;
		GlobalVars.MainAlive = false;
		
		Log.e("TimeCheck", "GlobalVars.MainAlive:" + GlobalVars.MainAlive);
		
		// Closes the FTP connection left open by a firmware upload.
		if(fclient != null && fclient.isConnected()){
			try {
				fclient.disconnect(true);				
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (FTPIllegalReplyException e) {
				e.printStackTrace();
			} catch (FTPException e) {
				e.printStackTrace();
			}
		}
		
		// Stops the broadcast sender thread if one is running.
		if(GlobalVars.broadsender != null){
			GlobalVars.broadsender.setClose();
			GlobalVars.broadsender.interrupt();
			GlobalVars.broadsender = null;	
		}

		Log.e("TimeCheck", "ON_DESTROY MAIN GlobalVars.MainAlive:" + GlobalVars.MainAlive);
		super.onDestroy();
	}	
    

	@Override
	public void RecordDataRecieved(FrameData data) {  //데이터 받을떄마다 화면 반영한다.
		// A frame with colour data but no B-mode data is merged into the newest stored frame: it
		// takes a copy of that frame's B-mode bytes and, if that slot had no colour yet, replaces
		// it and marks a freeze as possible.
		if (data.cdata != null && data.bdata == null) {
			int setPos;
			// currPosition is the next slot to write, so the newest frame sits one slot before it;
			// at 0 the newest is the last slot, 149 in a full ring.
			if (currPosition-1 < 0) {
				setPos = rewindList.size()-1;
			} else {
				setPos = currPosition-1;
			}
			FrameData tempData = rewindList.get(setPos);
			data.bdata = (byte[]) tempData.bdata.clone();
			if(tempData.cdata == null){
				snapData = data;
				rewindList.set(setPos , data);
				GlobalVars.isFreezeReady = true;
			}
		} else {
			// Any other frame is a new B-mode frame; freezing waits again until its colour part
			// arrives.
			GlobalVars.isFreezeReady = false;
			addData(data);
		}
		
		// While live without Doppler the newest frame is the snapshot source.
		if(GlobalVars.isLive && !GlobalVars.dopplerParam.isDoppler){
			snapData = data;
		}
		
		
	}

	public static void RecordStop(int ok_cancel) {  //녹화완료시 녹화 완료창 띄우기.        
		// Closes the record file through SnapshotUtils with currentTime for the entry name; this
		// class passes 0 for user stops, freezes and shutdown and 1 when the size limit is
		// reached.
		SnapshotUtils.RecordStop(ctx, ok_cancel, currentTime);
		
    }
	
	
	/**
	 * Freeze without a freeze-button press: the replay bar stays where it is.
	 */
	public void setFreeze(){setFreeze(false);}


    /**
     * Switches the UI to frozen review; isFreezeBtn also jumps to and draws the newest frame. All
     * work is inside one try, so a missing view stops the rest and is only logged.
     */
    public void setFreeze(boolean isFreezeBtn) {
        try {

            if (InitDlg != null) {
                InitDlg.dismiss();
                InitDlg = null;
            }
            if (txt_title != null)
                txt_title.setText(getString(R.string.BTN_FREEZE));
            // Live flags drop before recording stops, so frames still coming in are not written.
            GlobalVars.isLive = false;
            isLive = false;
            isFirst = false;
            mLineView.setDraw(true);
            // The first freeze after setLive moves the bar to the newest frame.
            if(isFreezeFirst) {
            	Log.e("TimeCheck", "isFreezeFirst : " + seek_rewind.getMax());
                isFreezeFirst = false;
                seek_rewind.setProgress(seek_rewind.getMax());
            }
            // Doppler cannot be toggled while frozen.
            if (btn_doppler != null) {
                btn_doppler.setEnabled(false);
                btn_doppler.setAlpha(0.5f);
            }
            
            // A recording is closed under the file lock.
            if(GlobalVars.isRecording){
                if(GlobalVars.fileCacheItem != null){
                    synchronized (GlobalVars.fileCacheItem) {
                        GlobalVars.isRecording = false;

                        btn_record.setImageResource(R.drawable.btn_record);
                        RecordStop(0);
                    }
                }
                GlobalVars.isRecording = false;
            }


            // Pairs with GlobalVars.restoreVars in setLive, which undoes the per-frame settings
            // RewindSeek loads while reviewing.
            GlobalVars.backupVars();

            ly_progress.setVisibility(View.VISIBLE);

            seek_rewind.setVisibility(View.VISIBLE);
            txt_seek.setVisibility(View.VISIBLE);
            // Pressed freeze: counter shows "n/n" and the newest frame is drawn.
            if(isFreezeBtn) {
                txt_seek.setText((seek_rewind.getMax() + 1) + "/" + (seek_rewind.getMax() + 1));
                RewindSeek(seek_rewind.getMax());
            }
            scanHanlder.sendEmptyMessage(14);
            isFreeze = true;
            // The scan view is told it is frozen.
            mScanImageView.setFreeze(true);

            btn_live.setText(getString(R.string.BTN_LIVE));
            btn_rewind.setVisibility(View.GONE);
            ly_progress.bringToFront();

            btn_Mesure.setVisibility(View.VISIBLE);
            btn_clear.setVisibility(View.VISIBLE);
            btn_record.setVisibility(View.GONE);

            if (GlobalVars.devType != 2) {
                btn_preset.setVisibility(View.GONE);
            }
            // Tablet popups close and SetEnable(false) locks the acquisition controls while
            // opening measurement and clear.
            HideLayout();
            SetEnable(false);

            // Phone layout: the measure, clear and snapshot buttons replace record, TGC and
            // dynamic range, and the arrows point at their buttons. The hide calls are posted
            // again so they also apply after the next layout pass.
            if (GlobalVars.devType == 2) {
                btn_clear.setVisibility(View.VISIBLE);
                btn_Mesure.setVisibility(View.VISIBLE);
                btn_record.setVisibility(View.GONE);
                btn_snapshot.setVisibility(View.VISIBLE);
                btn_tgc.setVisibility(View.GONE);
                ly_tgc.setVisibility(View.GONE);
                isDR = false;
                ly_drange.setVisibility(View.GONE);
                btn_drange.setImageResource(R.drawable.btn_dr);
                btn_drange.setVisibility(View.GONE);
                isTGC = false;
                btn_tgc.setImageResource(R.drawable.btn_tgc);
                line_ly.setVisibility(View.VISIBLE);
                img_dir_measure.setX(btn_Mesure.getX() + btn_Mesure.getWidth() / 2 - img_dir_measure.getWidth() / 2);
                img_dir_clear.setX(btn_clear.getX() + btn_clear.getWidth() / 2);
                img_dir_snapshot.setX(btn_snapshot.getX() + btn_snapshot.getWidth() / 2);

                btn_tgc.post(new Runnable(){
                    @Override
                    public void run() {
                        btn_tgc.setVisibility(View.GONE);
                    }
                });

                btn_drange.post(new Runnable() {
                    @Override
                    public void run() {
                        btn_drange.setVisibility(View.GONE);
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Switches the UI to live scanning and reapplies the settings from before the freeze.
     */
    public void setLive() {

        GlobalVars.setFilterSetting(GlobalVars.filteridx);
        // Doppler drawing is switched off when leaving a freeze.
        if (isFreeze) GlobalVars.jni.setDrawDoppler(false);
        mScaleView.isDrawDopplerColor = GlobalVars.dopplerParam.isDoppler;
        isLive = true;
        txt_title.setText(getString(R.string.BTN_LIVE));
        if (btn_doppler != null) {
            btn_doppler.setEnabled(true);
            btn_doppler.setAlpha(1.0f);
        }
        // Restores the settings saved by backupVars in setFreeze, undoing the frame settings that
        // RewindSeek loaded while reviewing.
        GlobalVars.restoreVars();
        setMarkerPosition();
        mLineView.setDraw(false);
        // Measurements belong to a frozen frame, so they are drawn no more and deleted.
        mLineView.DeleteAll(false);
        mLineView.invalidate();

        Log.e("TimeCheck", "Pname:" + GlobalVars.patientInfo.getName());
        Log.e("TimeCheck", "SetLive  lines:" + GlobalVars.lines + "  samples:" + GlobalVars.samples);
        // clamp focal length and depth to the probe's range
        switch (GlobalVars.probetype) {
            // Same probe limits as goLive.
            case 0:
                if (GlobalVars.fl < 2) GlobalVars.fl = 2;
                if (GlobalVars.depth < 4.0) GlobalVars.depth = 4.0;
                break;
            case 1:
                if (GlobalVars.fl > 8) GlobalVars.fl = 8;
                if (GlobalVars.depth > 10.0) GlobalVars.depth = 10.0;
                break;
            case 2:
                if (GlobalVars.fl > 12) GlobalVars.fl = 12;
                if (GlobalVars.depth > 14.0) GlobalVars.depth = 14.0;
                break;
        }

        // FL , Depth Setting.
        mSideRuler.setFL(GlobalVars.fl);
        // Ruler, TGC and dynamic range controls show the restored values.
        mSideRuler.setDp((int) GlobalVars.depth);

        //tgc setting
        section1.setProgress(GlobalVars.tgc[0]);
        section2.setProgress(GlobalVars.tgc[1]);
        section3.setProgress(GlobalVars.tgc[2]);
        section4.setProgress(GlobalVars.tgc[3]);
        txt_sec1.setText(GlobalVars.tgc[0] + "%");
        txt_sec2.setText(GlobalVars.tgc[1] + "%");
        txt_sec3.setText(GlobalVars.tgc[2] + "%");
        txt_sec4.setText(GlobalVars.tgc[3] + "%");
        //drange setting
        vseek_bar.setProgress((GlobalVars.dr - 30) / 6);
        txt_drange.setText(GlobalVars.dr + "db");
        //freeze layout
        txt_seek.setVisibility(View.INVISIBLE);
        // Replay controls are hidden.
        seek_rewind.setVisibility(View.INVISIBLE);
        ly_progress.setVisibility(View.GONE);
        isFreeze = false;
        mScanImageView.setFreeze(false);
        GlobalVars.isLive = true;
        // The next freeze jumps to the newest frame.
        isFreezeFirst = true;

        btn_live.setText(getString(R.string.BTN_FREEZE));
        // Any half-made measurement is dropped and the tool buttons go back to idle.
        mLineView.AddCancel();
        btn_line_Add.setBackgroundResource(R.drawable.btn_pop);
        btn_line_Angle.setBackgroundResource(R.drawable.btn_popup);

        btn_circle_add.setBackgroundResource(R.drawable.btn_pop);
        btn_Text.setBackgroundResource(R.drawable.btn_pop);
        line_ly.setVisibility(View.VISIBLE);
        btn_Mesure.setImageResource(R.drawable.btn_measure);
        btn_clear.setImageResource(R.drawable.btn_c);
        btn_snapshot.setImageResource(R.drawable.btn_camera);
        btn_rewind.setVisibility(View.GONE);

        // SetEnable(true) unlocks the acquisition controls.
        HideLayout();
        SetEnable(true);
        // Phone layout: record, TGC and dynamic range buttons return and measurement panels close.
        if (GlobalVars.devType == 2) {
            btn_Mesure.setVisibility(View.GONE);
            btn_record.setVisibility(View.VISIBLE);
            btn_snapshot.setVisibility(View.GONE);
            btn_tgc.setVisibility(View.VISIBLE);
            ly_mesure.setVisibility(View.GONE);
            ly_clear.setVisibility(View.GONE);
            btn_clear.setVisibility(View.GONE);
            isSnapshot = false;
            btn_drange.setVisibility(View.VISIBLE);
            line_ly.setVisibility(View.VISIBLE);
            isMesure = false;
            btn_Mesure.setImageResource(R.drawable.btn_measure);
            btn_clear.setImageResource(R.drawable.btn_c);
            btn_snapshot.setImageResource(R.drawable.btn_camera);
        }

    }

    public void btn_disable() {
        btn_record.setEnabled(false);
    }
    public void btn_enable(){
        btn_record.setEnabled(true);
    }
    
	/**
	 * Builds the whole view tree once the probe type is known, restores saved settings and starts
	 * the device handshake. Called only from scanHanlder case 12345.
	 */
	public void InitUI()
	{        
		// The full screen size is given to the scan view below.
		final int screenWidth = GlobalVars.metrics.widthPixels;
        final int screenHeight = GlobalVars.metrics.heightPixels;
        
        Log.e("TimeCheck","1  "+(System.currentTimeMillis()-currtime));
        // Only some layouts have a back button. In RUNMODE 1 CallmTeresa runs first and the finish
        // dialog is still opened after it.
        ImageButton btn_back = (ImageButton)findViewById(R.id.btn_back);
        if(btn_back != null)
        {
        	btn_back.setVisibility(View.VISIBLE);
        	btn_back.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(RUNMODE == 1)
					{
						CallmTeresa();
					}
					showFinishDialog(getString(R.string.DLG_TITLE_LEAVE),getString(R.string.str_endexam), TestActivity.this);
				}
			});
        }
        
        // Load the patient list in the background, then ask the scan view to refresh a few times
        initThread = new Thread(){
        	
      	  public void run() {
      		  super.run();
    		  // The DAO is opened here if no other screen opened it.
    		  if (GlobalVars.dao == null) {
    			GlobalVars.dao = new HermioneDAO(ctx);
    			GlobalVars.dao.open();
			}
      		  patients = GlobalVars.dao.getAllPatients();
      		  // Three refreshes 100 ms apart let the overlays catch up once the views exist.
      		  for(int i = 0 ;i< 3;i++)
      		  {
      			  try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
      			  scanHanlder.sendEmptyMessage(3);
      		  }
      	  }
        };
        
        initThread.start();
        
                
        // Image, scale and measurement layers are stacked frame layouts with transparent
        // backgrounds so each shows the one below.
        image_ly = (FrameLayout)findViewById(R.id.image_ly);  
    	image_ly.setBackgroundColor(Color.TRANSPARENT);
    	
        scale_ly=(FrameLayout)findViewById(R.id.scale_ly);   
        scale_ly.setBackgroundColor(Color.TRANSPARENT);
        
        line_ly = (FrameLayout)findViewById(R.id.line_ly);    
        line_ly.setBackgroundColor(Color.TRANSPARENT);
        
        ly_mesure = (LinearLayout)findViewById(R.id.ly_mesure);
        ly_mesure.setVisibility(View.GONE);
        btn_show_fetal = (Button)ly_mesure.findViewById(R.id.btn_fetal);
        btn_line_Add = (Button)ly_mesure.findViewById(R.id.btn_line_add);
        btn_line_Angle = (Button)ly_mesure.findViewById(R.id.btn_angle_add);
        // The angle tool button is hidden.
        btn_line_Angle.setVisibility(View.GONE);
        btn_circle_add = (Button)ly_mesure.findViewById(R.id.btn_circle_add);
        btn_Mesure = (ImageButton)findViewById(R.id.btn_show_mesure);
        
        btn_bpd = (Button)ly_mesure.findViewById(R.id.btn_bpd);
        btn_hc = (Button)ly_mesure.findViewById(R.id.btn_hc);
        btn_fl = (Button)ly_mesure.findViewById(R.id.btn_fl);
        btn_ac = (Button)ly_mesure.findViewById(R.id.btn_ac);
        btn_crl = (Button)ly_mesure.findViewById(R.id.btn_crl);
         
        btn_Text = (Button)ly_mesure.findViewById(R.id.btn_text_add);
        
		ly_fetal = (LinearLayout)findViewById(R.id.ly_fetal);
		ly_doppler = (LinearLayout)findViewById(R.id.ly_doppler);
		if(ly_doppler != null)
			ly_doppler.setVisibility(View.GONE);
        ly_clear = (LinearLayout)findViewById(R.id.ly_clear);
        ly_clear.setVisibility(View.GONE);
        btn_Del = (Button)ly_clear.findViewById(R.id.btn_line_del);    
        btn_all_del = (Button)ly_clear.findViewById(R.id.btn_all_clear);        
        btn_Text_Del = (Button)ly_clear.findViewById(R.id.btn_text_del);       

        // Tablet-only views; in layouts without them the lookups give null, the resulting
        // exception is logged, and set-up continues.
        try {
        ly_preset = (LinearLayout)findViewById(R.id.ly_preset);
        ly_mesure.findViewById(R.id.btn_ly_close).setOnClickListener(this);        
        ly_clear.findViewById(R.id.btn_ly_close).setOnClickListener(this);
        
        ly_preset.findViewById(R.id.btn_ly_close).setOnClickListener(this);
        
        btn_preset = (Button) findViewById(R.id.btn_preset);
       
        btn_preset.setOnClickListener(this);
     
        
        ly_graymap=(LinearLayout)findViewById(R.id.flipper_03);
		btn_graymap = (Button)findViewById(R.id.btn_graymap);
		btn_graymap.setOnClickListener(this);
		
		
        } catch (Exception e) {
        	e.printStackTrace();
		}

        // Phone layout: the snapshot row is hidden, and quick settings, TGC and dynamic range
        // panels are wired with their pointer arrows.
        if (GlobalVars.devType == 2)
        {
    		LinearLayout ly_snapshot = (LinearLayout)findViewById(R.id.ly_snapshot);
    		ly_snapshot.setVisibility(View.GONE);
        	
    		btn_qsetting = (ImageButton)findViewById(R.id.btn_qsetting);
    		btn_qsetting.setOnClickListener(this);
    		ly_qsetting = (LinearLayout)findViewById(R.id.ly_qsetting);
    		ly_qsetting.setVisibility(View.GONE);
        
    		img_dir_top = (ImageView)findViewById(R.id.img_dir_top);
    		img_dir_measure = (ImageView)findViewById(R.id.img_dir_bot_measure);
    		img_dir_clear = (ImageView)findViewById(R.id.img_dir_bot_clear);
    		img_dir_tgc = (ImageView)findViewById(R.id.img_dir_bot_tgc);
    		img_dir_dr = (ImageView)findViewById(R.id.img_dir_bot_dr);
    		img_dir_snapshot = (ImageView)findViewById(R.id.img_dir_bot_snapshot);
    		img_dir_bot_fetal = (ImageView)findViewById(R.id.img_dir_bot_fetal);
    	
    		ly_tgc = (LinearLayout)findViewById(R.id.ly_tgc);
    		ly_tgc.setVisibility(View.GONE);
    		ly_drange=(LinearLayout)findViewById(R.id.ly_dr);
    		ly_drange.setVisibility(View.GONE);
    	
    		// Panels return true from onTouch to consume touches, so they do not reach the image
    		// and measurement layers below.
    		ly_tgc.setOnTouchListener(new View.OnTouchListener() {
			
    	    	@Override
    	    	public boolean onTouch(View v, MotionEvent event) {
    	    		return true;
    	    	}
    	     });
    	 
    	    ly_drange.setOnTouchListener(new View.OnTouchListener() {
			
    	    	@Override
    	    	public boolean onTouch(View v, MotionEvent event) {
    	    		return true;
    	    	}
    	    });
    	    
    	    btn_tgc = (ImageButton)findViewById(R.id.btn_show_tgc);
    	    btn_drange = (ImageButton)findViewById(R.id.btn_drange);
    	    
    	    // Opening the TGC panel closes the dynamic range panel and the reverse; a second press
    	    // closes it.
    	    btn_tgc.setOnClickListener(new View.OnClickListener() {
				
    	    	@Override
    	    	public void onClick(View v) {
    	    										
    	    		if(isTGC == false)			
    	    		{				
    	    			// The panel is made INVISIBLE before it is placed so it already takes
    	    			// space but is not seen in the wrong place.
    	    			ly_tgc.setVisibility(View.INVISIBLE);
    	    			
    	    			// On the phone only the arrow moves under the button; the wearable layout
    	    			// keeps the panel where it is; others move the panel.
    	    			if(GlobalVars.devType == 2)
    	    				img_dir_tgc.setX(btn_tgc.getX()+btn_tgc.getWidth()/2);
    	    			
    	    			else if(GlobalVars.devType == 3)
    	    			{
    	    				
    	    			}
    	    			else
    	    			ly_tgc.setX(btn_tgc.getX()+btn_tgc.getWidth()/2 - img_dir_tgc.getWidth()/2);
    				
    	    			isTGC = true;
    	    			ly_tgc.setVisibility(View.VISIBLE);
    	    			
    	    			btn_tgc.setImageResource(R.drawable.btn_tab_tgc_pressed);
    	    		
    	    			isDR = false;
    	    			ly_drange.setVisibility(View.GONE);
    	    			btn_drange.setImageResource(R.drawable.btn_dr);
    	    		}
    	    		else
    	    		{
    	    			isTGC = false;
    	    			ly_tgc.setVisibility(View.GONE);
    	    			btn_tgc.setImageResource(R.drawable.btn_tgc);
    	    		}
    		
    	    	}
    	    });
    		
    	   btn_drange.setOnClickListener(new View.OnClickListener() {
			
    		   @Override
    		   public void onClick(View v) {
    		   
    			   // Opening dynamic range closes TGC.
    			   if(isDR == false)
    			   {
    				   isDR = true;  
    				   isTGC = false;
    				   ly_tgc.setVisibility(View.GONE);
    				   btn_tgc.setImageResource(R.drawable.btn_tgc);
    				   ly_drange.setVisibility(View.INVISIBLE);
    				   // Position the panel once the layout pass has given the views their sizes
    				   ly_drange.post(new Runnable() {
					
    					   @Override
    					   public void run() {
    						   ly_drange.setVisibility(View.INVISIBLE);
    						   if(GlobalVars.devType == 2)
    							   img_dir_dr.setX(btn_drange.getX()+btn_drange.getWidth()/2-img_dir_dr.getWidth()/2);
    						   else if(GlobalVars.devType == 3)
    	    	    			{
    	    	    				
    	    	    			}
    						   else
    							   ly_drange.setX(btn_drange.getX()+btn_drange.getWidth()/2-img_dir_dr.getWidth()/2);
    						   ly_drange.setVisibility(View.VISIBLE);
						
    						}
    				   });
				
    				   btn_drange.setImageResource(R.drawable.btn_tab_dr_pressed);
    			   }
    			   else
    			   {
    				   isDR = false;
    				   ly_drange.setVisibility(View.GONE);    	    			
    				   btn_drange.setImageResource(R.drawable.btn_dr);
    			   }
    		   }
    	   });
    	    
    	   img_p1 = (ImageView)findViewById(R.id.img_page1);
    	   img_p2 = (ImageView)findViewById(R.id.img_page2);
    	   img_p3 = (ImageView)findViewById(R.id.img_page3);
    	
    	   
    	   // The three page dots are hidden.
    	   img_p1.setVisibility(View.GONE);
    	   img_p2.setVisibility(View.GONE);
    	   img_p3.setVisibility(View.GONE);
    	      	  
    	   // Pages of phone controls; each page change refreshes the image and updates the dots.
    	   mPager = (ViewPager) findViewById(R.id.pager);
    	   mPagerAdapter =  new PagerAdapter(this,scanHanlder, 0);
    	   mPager.setAdapter(mPagerAdapter);
    	   mPager.setOnPageChangeListener( new ViewPager.OnPageChangeListener(){

    	    	@Override
    	    	public void onPageScrollStateChanged(int state) {
    	    		
    	    	}

    	    	@Override
    	    	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    	    		
    	    	}

    	    	@Override
    	    	public void onPageSelected(int position) {
    	    							
    	    		GlobalVars.scanHanlder.sendEmptyMessage(3);
    	    		setImagePage(position);
    	    	}
    	    	});   	    
        }
        
        // Measurement and clear panels swallow touches so taps on their blank space do not reach
        // the image.
        ly_mesure.setOnTouchListener(new View.OnTouchListener() {
			
	    	@Override
    		public boolean onTouch(View v, MotionEvent event) {
	    		return true;
	    	}
    	});	    
        ly_clear.setOnTouchListener(new View.OnTouchListener() {
			
	    	@Override
	    	public boolean onTouch(View v, MotionEvent event) {
	    		return true;
	    	}
    	});	    
        if (ly_preset != null)
        {
	        ly_preset.setOnTouchListener(new View.OnTouchListener() {
				
		    	@Override
		    	public boolean onTouch(View v, MotionEvent event) {
		    		return true;
		    	}
		    });
        }
        
        if(ly_graymap != null)
        {
	        ly_graymap.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
        }
        // The rewind button starts hidden; setFreeze and setLive keep it hidden.
        btn_rewind = (Button)findViewById(R.id.btn_rewind);
        btn_rewind.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SaveRewind(false);
			}
		});
        btn_rewind.setVisibility(View.GONE);
        
        // The scan view is made first because the scale view, measurement view and ruler all take
        // it in their constructors.
        mScanImageView = new TestScanView(this,"Main");
        mScanImageView.setListener(this);
        mScanImageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        image_ly.addView(mScanImageView);
        // The scan view posts to scanHanlder, for example the 13006/13007 progress messages.
        mScanImageView.setHandler(scanHanlder);
        
        
        
        mScaleView = new ScaleView(this,scale_ly,mScanImageView);
        mScaleView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        scale_ly.addView(mScaleView);
        mScaleView.setBackgroundColor(Color.TRANSPARENT);
        
        mLineView = new LineView(this,line_ly, mScanImageView);  
        mLineView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        line_ly.addView(mLineView);   
        mLineView.setBackgroundColor(Color.TRANSPARENT);    
       
       
        ruler_ly = (LinearLayout)findViewById(R.id.side_ruler);  
        
        
        // The ruler receives controlHander.
        mSideRuler = new SideRuler(this, mScanImageView,controlHander);    
        mSideRuler.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

        ruler_ly.addView(mSideRuler);   
        // The ruler stays hidden until live scanning starts.
        mSideRuler.setShow(false);
        
        
        diag_ly = (LinearLayout)findViewById(R.id.diag_ly);  
        
        
        mDiagView = new DiagView(this,diag_ly);     
        mDiagView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

        diag_ly.addView(mDiagView);
        mDiagView.setBackgroundColor(Color.TRANSPARENT);
        diag_ly.setBackgroundColor(Color.TRANSPARENT);
          
        // Remember where the image surface sits on screen once it has been laid out
        image_ly.post(new Runnable()
		{
			// After the first layout pass the image layer's screen position is stored in
			// GlobalVars.surfacex and surfacey.
			public void run()
			{
			   int p[] =new int[2]; 
			   image_ly.getLocationOnScreen(p); 
			   GlobalVars.surfacex=p[0];
			   GlobalVars.surfacey=p[1];
			}
		});
        
        // The scan view is sized to the whole screen.
        mScanImageView.setSize(screenWidth,screenHeight);
        
        
           
        btn_live = (Button)findViewById(R.id.btn_live);
        btn_live.setOnClickListener(this);

        // Reconnect replaces the control socket with a new one and starts it; the old one is only
        // dropped here.
        btn_ready = (Button)findViewById(R.id.btn_ready);
        btn_ready.setText("RECONNECT");
        btn_ready.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(GlobalVars.controlSocket != null)
				{
					GlobalVars.controlSocket.setClose(false);
					GlobalVars.controlSocket = null;
				}
				GlobalVars.controlSocket = null;
				GlobalVars.controlSocket = new ControlSocket(mSettings, TestActivity.this, TestActivity.this,controlHander,scanHanlder,ctx);
				GlobalVars.controlSocket.start();
				
			}
		});
        
        
        
        // Live button shown, reconnect hidden, until a failed connection swaps them.
        btn_live.setVisibility(View.VISIBLE);
        btn_ready.setVisibility(View.GONE);
        
        btn_patient = (ImageButton)findViewById(R.id.btn_show_patient);
        if(btn_patient != null)
        {
        	btn_patient.setVisibility(View.VISIBLE);
			btn_patient.setOnClickListener(this);
        }
          
		// Gain slider runs 0..100%; the device value is progress * 2.55.
		seek_gain = (SeekBar)findViewById(R.id.seek_gain);
		seek_gain.setOnSeekBarChangeListener(this);
		
		seek_gain.setMax(100);
		
		 gain_left = (ImageButton)findViewById(R.id.gain_left);
		 gain_right = (ImageButton)findViewById(R.id.gain_right);
		
		 gain_left.setOnClickListener(arrowClickListener);
		 gain_right.setOnClickListener(arrowClickListener);
		 
		 txt_gain = (TextView)findViewById(R.id.txt_gain);
		 
		 // Tablet layouts get the settings screen button, the dummy panel behind popups and the
		 // four gray map buttons.
		 if(GlobalVars.devType != 2)
		 {
		 	 btn_fsetting = (ImageButton)findViewById(R.id.btn_fsetting);
			 btn_fsetting.setOnClickListener(this);	
			 ly_dummy = (LinearLayout)findViewById(R.id.ly_dummy);
			 ly_dummy.setVisibility(View.GONE);
			 
			 // Gray maps set gamma and sigmoid: 0 → 1.0/0, 1 → 1.6/0, 2 → 2.0/0, 3 → 1.5/7.4. Only
			 // rendering changes, so a refresh is enough.
			 gammaClickListener = new View.OnClickListener() {
			    	@Override
			    	public void onClick(View v) {
			    		switch(v.getId())
				        {
				        case R.id.btn_gamma_off:
				        	btn_gamma0.setBackgroundResource(R.drawable.btn01_pressed);
				                btn_gamma1.setBackgroundResource(R.drawable.btn_default);
				                btn_gamma2.setBackgroundResource(R.drawable.btn_default);
				                btn_gamma3.setBackgroundResource(R.drawable.btn_default);
				            GlobalVars.graymapid = 0;
				            GlobalVars.gamma = 1.0f;
				            GlobalVars.sigmoid = 0.f;
				        	break;
				        case R.id.btn_gamma_1:
				                btn_gamma0.setBackgroundResource(R.drawable.btn_default);
				                btn_gamma1.setBackgroundResource(R.drawable.btn01_pressed);
				                btn_gamma2.setBackgroundResource(R.drawable.btn_default);
				                btn_gamma3.setBackgroundResource(R.drawable.btn_default);
							GlobalVars.graymapid = 1;
							GlobalVars.gamma = 1.6f;
							GlobalVars.sigmoid = 0.f;
				        	break;
				        case R.id.btn_gamma_2:
				                btn_gamma0.setBackgroundResource(R.drawable.btn_default);
				                btn_gamma1.setBackgroundResource(R.drawable.btn_default);
				                btn_gamma2.setBackgroundResource(R.drawable.btn01_pressed);
				                btn_gamma3.setBackgroundResource(R.drawable.btn_default);
							GlobalVars.graymapid = 2;
				        	GlobalVars.gamma = 2.0f;
				        	GlobalVars.sigmoid = 0.f;
				        	break;
				        case R.id.btn_gamma_3:
				                btn_gamma0.setBackgroundResource(R.drawable.btn_default);
				                btn_gamma1.setBackgroundResource(R.drawable.btn_default);
				                btn_gamma2.setBackgroundResource(R.drawable.btn_default);
				                btn_gamma3.setBackgroundResource(R.drawable.btn01_pressed);
				            GlobalVars.graymapid =3;
				        	GlobalVars.gamma = 1.5f;
				        	GlobalVars.sigmoid = 7.4f;
				        	break;
				        default:
				        	break;
				        }
			    		
			    		GlobalVars.scanHanlder.sendEmptyMessage(3);
					}
			    };
			 
			btn_gamma0 = (Button)findViewById(R.id.btn_gamma_off);
			btn_gamma1 = (Button)findViewById(R.id.btn_gamma_1);
			btn_gamma2 = (Button)findViewById(R.id.btn_gamma_2);
			btn_gamma3 = (Button)findViewById(R.id.btn_gamma_3);
		    	   
			btn_gamma0.setOnClickListener(gammaClickListener);
			btn_gamma1.setOnClickListener(gammaClickListener);
			btn_gamma2.setOnClickListener(gammaClickListener);
			btn_gamma3.setOnClickListener(gammaClickListener);
		 }
		 else
		 {
			// The phone layout reuses the same id for a plain button.
			btn_fullsetting = (Button)findViewById(R.id.btn_fsetting);
			btn_fullsetting.setOnClickListener(this);	
		 }
		    btn_record = (ImageButton)findViewById(R.id.btn_record);
		    btn_snapshot = (ImageButton)findViewById(R.id.btn_snapshot);
		    
		    txt_title =(TextView)findViewById(R.id.txt_title);
		    
		    btn_record.setOnClickListener(this);
		    btn_snapshot.setOnClickListener(this);
		    
		    // Measurement and clear tools go to onClick.
		    btn_Mesure.setOnClickListener(this);
		    
		    btn_circle_add.setOnClickListener(this);
		    btn_line_Add.setOnClickListener(this);
		    btn_line_Angle.setOnClickListener(this);
		    btn_Del.setOnClickListener(this);
		    btn_Text.setOnClickListener(this);
		    btn_Text_Del.setOnClickListener(this);
		    btn_all_del.setOnClickListener(this);      
		    Log.e("TimeCheck","2  "+(System.currentTimeMillis()-currtime));
        // The scan view and then the control panel are raised, so the panel is on top.
        mScanImageView.bringToFront();  
        
        Log.e("TimeCheck","3  "+(System.currentTimeMillis()-currtime));
        ly_ctl = (LinearLayout)findViewById(R.id.ly_ctl);
        ly_ctl.bringToFront();
      
        section1 = (SeekBar)findViewById(R.id.seek_1);
        section2 = (SeekBar)findViewById(R.id.seek_2);
        section3 = (SeekBar)findViewById(R.id.seek_3);
        section4 = (SeekBar)findViewById(R.id.seek_4);
                        
        txt_sec1 = (TextView)findViewById(R.id.txt_sec1);
        txt_sec2 = (TextView)findViewById(R.id.txt_sec2);
        txt_sec3 = (TextView)findViewById(R.id.txt_sec3);
        txt_sec4 = (TextView)findViewById(R.id.txt_sec4);
            
        // TGC sliders update values while dragged and send code 8 when released.
        section1.setOnSeekBarChangeListener(this);
        section2.setOnSeekBarChangeListener(this);
        section3.setOnSeekBarChangeListener(this);
        section4.setOnSeekBarChangeListener(this);
                     
        ImageButton btn_play = (ImageButton)findViewById(R.id.btn_qplay);
        btn_play.setVisibility(View.VISIBLE);
        btn_play.setOnClickListener(this);
        
        // Handlers are published for other classes.
        GlobalVars.controlHander  =controlHander;
        
        GlobalVars.scanHanlder  = scanHanlder;
        
        
        txt_drange = (TextView)findViewById(R.id.txt_drange);
        vseek_bar = (SeekBar)findViewById(R.id.seek_drange);
        // Dynamic range slider has 12 steps, index 0..11 for 30..96 dB.
        vseek_bar.setMax(11);
        vseek_bar.setOnSeekBarChangeListener(this);
           
        
        // Live stays disabled until a live start re-enables it.
        btn_live.setEnabled(false);
        
        btn_clear = (ImageButton)findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(this);
            
        Log.e("TimeCheck","4  "+(System.currentTimeMillis()-currtime));
           
        // Restore the last saved device settings
    	SharedPreferences prefs = getSharedPreferences("DEVICE_SETTING", MODE_PRIVATE);
    	// Saved device settings are restored, falling back to the current GlobalVars values when a
    	// key is missing; onDestroy writes them.
    	GlobalVars.depth = prefs.getInt("Depth", (int) GlobalVars.depth);
    	GlobalVars.fl = prefs.getInt("FL",GlobalVars.fl);
    	GlobalVars.tgc[0] = prefs.getInt("TGC1",GlobalVars.tgc[0]);
    	GlobalVars.tgc[1] = prefs.getInt("TGC2",GlobalVars.tgc[1]);
    	GlobalVars.tgc[2] = prefs.getInt("TGC3",GlobalVars.tgc[2]);
    	GlobalVars.tgc[3] = prefs.getInt("TGC4", GlobalVars.tgc[3]);
    	// tgcb takes the same saved TGC values.
    	GlobalVars.tgcb[0] = prefs.getInt("TGC1",GlobalVars.tgc[0]);
    	GlobalVars.tgcb[1] = prefs.getInt("TGC2",GlobalVars.tgc[1]);
    	GlobalVars.tgcb[2] = prefs.getInt("TGC3",GlobalVars.tgc[2]);
    	GlobalVars.tgcb[3] = prefs.getInt("TGC4", GlobalVars.tgc[3]);
    	
    	GlobalVars.dr = prefs.getInt("DR",GlobalVars.dr);
    	    	
    	GlobalVars.contrast = prefs.getFloat("contrast", GlobalVars.contrast);
    	GlobalVars.bright = prefs.getInt("bright", GlobalVars.bright);
    	
    	GlobalVars.isFave = prefs.getBoolean("isFave", GlobalVars.isFave);
    	GlobalVars.isAllowEmail = prefs.getBoolean("isAllowEmail", GlobalVars.isAllowEmail);
    	
    	GlobalVars.freqIdx=prefs.getInt("FreqIdx",GlobalVars.freqIdx);
    	GlobalVars.gain =prefs.getInt("Gain",GlobalVars.gain);
    	

    	GlobalVars.graymapid = prefs.getInt("Graymapid",GlobalVars.graymapid); 
    	
    	
    	
		// The expected frame length is set before the first frame: lines * samples + header.
		DEFINE.ChangeFrameLength((GlobalVars.lines * GlobalVars.samples )+ DEFINE.FRAME_HEADER_LENGTH);
    	// Stored filter values are ints and narrowed back to bytes.
    	GlobalVars.EnableBWF[0] = (byte)prefs.getInt("EnableBWF",GlobalVars.EnableBWF[0]);
    	GlobalVars.Lateral_black[0] = (byte)prefs.getInt("Lateral_black",GlobalVars.Lateral_black[0]);
    	GlobalVars.Lateral_black_th[0] = (byte)prefs.getInt("Lateral_black_th",GlobalVars.Lateral_black_th[0]);
    	GlobalVars.Lateral_black_rt[0] = (byte)prefs.getInt("Lateral_black_rt",GlobalVars.Lateral_black_rt[0]);
	
    	GlobalVars.Axial_black[0] = (byte)prefs.getInt("Axial_black",GlobalVars.Axial_black[0]);
    	GlobalVars.Axial_black_th[0] = (byte)prefs.getInt("Axial_black_th",GlobalVars.Axial_black_th[0]);
    	GlobalVars.Axial_black_rt[0] = (byte)prefs.getInt("Axial_black_rt",GlobalVars.Axial_black_rt[0]);
	
    	GlobalVars.Lateral_white[0] = (byte)prefs.getInt("Lateral_white",GlobalVars.Lateral_white[0]);
    	GlobalVars.Lateral_white_th[0] = (byte)prefs.getInt("Lateral_white_th",GlobalVars.Lateral_white_th[0]);
    	GlobalVars.Lateral_white_rt[0] = (byte)prefs.getInt("Lateral_white_rt",GlobalVars.Lateral_white_rt[0]);
	
    	GlobalVars.Axial_white[0] = (byte)prefs.getInt("Axial_white",GlobalVars.Axial_white[0]);
    	GlobalVars.Axial_white_th[0] = (byte)prefs.getInt("Axial_white_th",GlobalVars.Axial_white_th[0]);
    	GlobalVars.Axial_white_rt[0] = (byte)prefs.getInt("Axial_white_rt",GlobalVars.Axial_white_rt[0]);
    	// DCR and DTGC are switched on every start whatever was saved.
    	GlobalVars.DCR[0] = 1;
		GlobalVars.DTGC[0] = 1;
        		
    	// Doppler settings come back from Gson JSON; an empty or missing entry gives defaults.
    	Gson gson = new Gson();
		String json = prefs.getString("dopplerParam", "");
		if(json==null || json.equals(""))
			GlobalVars.dopplerParam = new DopplerParam();
		else
			GlobalVars.dopplerParam = gson.fromJson(json, DopplerParam.class);
    	 
    	// Ruler, TGC and dynamic range controls show the restored values.
    	mSideRuler.setDp((int)GlobalVars.depth);
    	mSideRuler.setFL(GlobalVars.fl);
    	
    	section1.setProgress((int)GlobalVars.tgc[0]);
    	section2.setProgress((int)GlobalVars.tgc[1]);
    	section3.setProgress((int)GlobalVars.tgc[2]);
		section4.setProgress((int)GlobalVars.tgc[3]);
    	
    	txt_sec1.setText((int)GlobalVars.tgc[0] +"%");
    	txt_sec2.setText((int)GlobalVars.tgc[1] +"%");
    	txt_sec3.setText((int)GlobalVars.tgc[2] +"%");
		txt_sec4.setText((int)GlobalVars.tgc[3] +"%");
    	vseek_bar.setProgress((GlobalVars.dr-30)/6);
		txt_drange.setText(GlobalVars.dr+"db");
		    	
		
		// The replay ring starts empty here.
		rewindList = new ArrayList<>();  
	
		txt_seek = (TextView)findViewById(R.id.txt_seek);
		seek_rewind = (SeekBar)findViewById(R.id.seek_rewind);
		ly_progress = (LinearLayout)findViewById(R.id.ly_progress);
		txt_seek.setVisibility(View.VISIBLE);
		seek_rewind.setVisibility(View.VISIBLE);
		// The replay controls start with a maximum of 0, so the first frame sits at position 0.
		ly_progress.setVisibility(View.INVISIBLE);
		seek_rewind.setMax(0);
		seek_rewind.setProgress(0);
		seek_rewind.setOnSeekBarChangeListener(this);

        
		// The restored settings are the baseline for the first freeze/live cycle.
		GlobalVars.backupVars();
		// Dialog object later used by the firmware-update prompt in scanHanlder cases 12346, 10
		// and 11.
		pDlg = new Dialog(this);
    	
    	
    	// Talk to the device over the control socket, then kick off socket start and data init
    	new Thread(){
    		
        	public void run() {
        		super.run();
        		 
        		try
        		 {      
        			 // Outside client mode the socket opened by goInit is pointed at this screen
        			 // and sent a keep-alive.
        			 if(GlobalVars.isClient == false)
        			 {
        				GlobalVars.controlSocket.setHandler(TestActivity.this,TestActivity.this,controlHander,scanHanlder,ctx);
	        			Packet packet = new Packet();
	        			packet.WriteKeepAlive();
	        			GlobalVars.controlSocket.SendData(packet.toByte());
	        			
        			 }
	        		
	        		// After 200 ms the firmware version is requested; it is requested again below.
	        		sleep(200);
        			Packet packettemp = new Packet();	
					packettemp.ReadFW();
					GlobalVars.controlSocket.SendData(packettemp.toByte());
        			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        			am.getMemoryInfo(memInfo);
        			if(memInfo.availMem/(1048576) < 1500)
        			{
        			}
    				try
    				{
    					Packet packet = new Packet();	
						packet.ReadFW();
						GlobalVars.controlSocket.SendData(packet.toByte());
    					sleep(200);
    					Log.d("TimeCheck","fw_version:["+GlobalVars.fw_version+"]");
    					// Every "M" and "." is removed and the rest parsed as an int. Text that is
    					// not a number throws, which lands in the catch, which ends the same way.
    					String fw = GlobalVars.fw_version;
    					fw = fw.replace(new String("M"), "");
    					fw = fw.replace(new String("."), "");
    					Log.d("TimeCheck","fw:"+fw);
    					Log.d("TimeCheck","fw_version:["+GlobalVars.fw_version+"]");
						int fw_int = Integer.parseInt(fw);
						Log.d("TimeCheck","fw_int:"+fw_int);

    					// Every path ends with settings (code 20) then, 500 ms later, case 9997,
    					// so the first live start is tried even when the firmware read fails.
    					System.gc();
    					Thread.sleep(100);
    					
    					controlHander.sendEmptyMessage(20);
    					Thread.sleep(500);
    					scanHanlder.sendEmptyMessage(9997);	
    				}
    				catch(Exception e)
    				{
    					e.printStackTrace(); 
    					System.gc();
    					Thread.sleep(100);
					
    					controlHander.sendEmptyMessage(20);
    					Thread.sleep(500);
    	   				scanHanlder.sendEmptyMessage(9997);
    				}
	
	            } 
	            catch (Exception e)
	           {
	        	  e.printStackTrace(); 
	        	  Log.e("InitTest","******************* Init Th FAILED.*******"+isFirst+"***"+GlobalVars.isReady);
	        	  Log.e("InitTest",""+e.getMessage());
	        	  		        		 
		  		  System.gc(); 
				    			
		  		try {
					Thread.sleep(100);
					controlHander.sendEmptyMessage(20);
	        		 Thread.sleep(500);
					scanHanlder.sendEmptyMessage(9997);
		  		} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

	        	}
        	}
        }.start(); 
        
		// Client mode starts in live display at once, running setFreeze and then setLive to set
		// the controls.
		if(GlobalVars.isClient)
		{
			btn_live.setText(getString(R.string.BTN_FREEZE));
			setFreeze();
			setLive();
		}
		// Closes the dialog the login screen left open.
		if(LoginActivity.mDlg != null)
			LoginActivity.mDlg.dismiss();
        
        Log.e("TimeCheck","5  "+(System.currentTimeMillis()-currtime));
		scanHanlder.sendEmptyMessage(14);
		
		// Ruler and sliders are set again after the handshake thread was started.
		mSideRuler.setFL(GlobalVars.fl);
    	mSideRuler.setDp((int)GlobalVars.depth);
    	
    	section1.setProgress((int)GlobalVars.tgc[0]);
    	section2.setProgress((int)GlobalVars.tgc[1]);
    	section3.setProgress((int)GlobalVars.tgc[2]);
		section4.setProgress((int)GlobalVars.tgc[3]);
    	
    	txt_sec1.setText((int)GlobalVars.tgc[0] +"%");
    	txt_sec2.setText((int)GlobalVars.tgc[1] +"%");
    	txt_sec3.setText((int)GlobalVars.tgc[2] +"%");
		txt_sec4.setText((int)GlobalVars.tgc[3] +"%");
    	vseek_bar.setProgress((GlobalVars.dr-30)/6);
		txt_drange.setText(GlobalVars.dr+"db");
		
        // Tablet layouts: brightness and contrast sliders are 0..100 and start from the stored
        // values.
        if (GlobalVars.devType != 2)
    	{
        	txt_bright = (TextView)findViewById(R.id.txt_bright);
        	txt_contrast = (TextView)findViewById(R.id.txt_contrast);
        
        	seek_bright = (SeekBar)findViewById(R.id.seek_bright);
        	seek_contrast= (SeekBar)findViewById(R.id.seek_contrast);
     
        	seek_bright.setOnSeekBarChangeListener(this);	
        	seek_contrast.setOnSeekBarChangeListener(this);
        
        	seek_contrast.setMax(100);
        	seek_bright.setMax(100);    
        	txt_bright.setText(GlobalVars.GetBrightString());
        	seek_bright.setMax(100);
        	seek_bright.setProgress(GlobalVars.GetBrightProgress());
	      
        	seek_contrast.setMax(100);
        	// The contrast slider is set to 1 before the stored value.
        	seek_contrast.setProgress(1);
        	seek_contrast.setProgress(GlobalVars.GetContrastProgress());
        	txt_contrast.setText(GlobalVars.GetContrastString());
    	}
		
		// Gain percent = gain / 255 * 100, truncated: 255 shows 100%, 127 shows 49%.
		float per = ((float)GlobalVars.gain/(float)255*(float)100);
		seek_gain.setProgress((int)per);	
		txt_gain.setText((int)per+"%");
		

		// Filter and Doppler panels are set up for the device type.
		setDevUI();
		
        // On tablets the fetal button always opens the fetal row; on the phone it toggles it.
        btn_show_fetal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (GlobalVars.devType != 2) {
					isFetal = true;
					btn_show_fetal.setBackgroundResource(R.drawable.btn_popup_pressed);
					btn_Text.setBackgroundResource(R.drawable.btn_popup);
					btn_line_Add.setBackgroundResource(R.drawable.btn_popup);
					btn_line_Angle.setBackgroundResource(R.drawable.btn_popup);
					btn_circle_add.setBackgroundResource(R.drawable.btn_popup);
					
					ly_fetal.setVisibility(View.VISIBLE);
				}
				else
				{
					if (isFetal)
					{
						isFetal = false;
						btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
						btn_Text.setBackgroundResource(R.drawable.btn_popup);
						btn_line_Add.setBackgroundResource(R.drawable.btn_popup);
						btn_line_Angle.setBackgroundResource(R.drawable.btn_popup);
						btn_circle_add.setBackgroundResource(R.drawable.btn_popup);
						ly_fetal.setVisibility(View.GONE);
					}
					else
					{
						isFetal = true;
						
						btn_show_fetal.setBackgroundResource(R.drawable.btn_popup_pressed);
						btn_Text.setBackgroundResource(R.drawable.btn_popup);
						btn_line_Add.setBackgroundResource(R.drawable.btn_popup);
						btn_line_Angle.setBackgroundResource(R.drawable.btn_popup);
						btn_circle_add.setBackgroundResource(R.drawable.btn_popup);
						ly_fetal.setVisibility(View.VISIBLE);
					}
				}
			}
		});
        
        // All five fetal tools share fetalClickListener.
        btn_bpd.setOnClickListener(fetalClickListener);
        btn_hc.setOnClickListener(fetalClickListener);
        btn_fl.setOnClickListener(fetalClickListener);
        btn_ac.setOnClickListener(fetalClickListener);
        btn_crl.setOnClickListener(fetalClickListener);
      
		// Replay bar and rewind button are hidden after the first layout pass.
		ly_progress.post(new Runnable() {
			
			@Override
			public void run() {
				ly_progress.setVisibility(View.GONE);
				btn_rewind.setVisibility(View.GONE);
			}
		});
		
		// Tablets build the preset panel; the measure button is shown but dimmed and disabled
		// until a freeze.
		if (GlobalVars.devType != 2)
    	{
			try
			{
				SetPresetUI();
			}catch (Exception e) {
				e.printStackTrace();
	      	}
			
			btn_Mesure.setVisibility(View.VISIBLE);
			
			btn_Mesure.setEnabled(false);
			btn_Mesure.setAlpha(0.3f);
    	}
        else
        {
        	// The phone pager reflects the current settings.
        	mPagerAdapter.ChangeViewStatus();
        	
        	btn_Mesure.setVisibility(View.GONE);
        }
       
        try
		{
			// The last user preset index is restored; filter settings are reapplied only when the
			// preset was unchanged. Failures, such as a bad index, are logged.
			if(prefs.getBoolean("PresetChanged", false))
			{
				GlobalVars.curr_preset_user = prefs.getInt("LastPreset",0);
			}
			else
			{
				GlobalVars.curr_preset_user = prefs.getInt("LastPreset",0);
		  	UserPreset up= GlobalVars.arrPreset.get(GlobalVars.probetype).get(GlobalVars.curr_preset_app).get(GlobalVars.curr_preset_user);
			            
		  	GlobalVars.setFilterSetting(GlobalVars.filteridx);	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        // The step buttons share arrowClickListener; brightness and contrast steps exist only
        // outside the phone layout.
        tgc1_left = (ImageButton)findViewById(R.id.tgc1_left);
        tgc1_right = (ImageButton)findViewById(R.id.tgc1_right);
        tgc2_left = (ImageButton)findViewById(R.id.tgc2_left);
        tgc2_right = (ImageButton)findViewById(R.id.tgc2_right);
        tgc3_left = (ImageButton)findViewById(R.id.tgc3_left);
        tgc3_right = (ImageButton)findViewById(R.id.tgc3_right);
        tgc4_left = (ImageButton)findViewById(R.id.tgc4_left);
        tgc4_right = (ImageButton)findViewById(R.id.tgc4_right);
        dr_left = (ImageButton)findViewById(R.id.dr_left);
        dr_right = (ImageButton)findViewById(R.id.dr_right);
        bright_left = (ImageButton)findViewById(R.id.bright_left);
        bright_right = (ImageButton)findViewById(R.id.bright_right);
        contrast_left = (ImageButton)findViewById(R.id.contrast_left);
        contrast_right = (ImageButton)findViewById(R.id.contrast_right);
        seek_left = (ImageButton)findViewById(R.id.seek_left);
        seek_right = (ImageButton)findViewById(R.id.seek_right);
        
        tgc1_left.setOnClickListener(arrowClickListener);
        tgc1_right.setOnClickListener(arrowClickListener);
        tgc2_left.setOnClickListener(arrowClickListener);
        tgc2_right.setOnClickListener(arrowClickListener);
        tgc3_left.setOnClickListener(arrowClickListener);
        tgc3_right.setOnClickListener(arrowClickListener);
        tgc4_left.setOnClickListener(arrowClickListener);
        tgc4_right.setOnClickListener(arrowClickListener);
        dr_left.setOnClickListener(arrowClickListener);
        dr_right.setOnClickListener(arrowClickListener);
        seek_left.setOnClickListener(arrowClickListener);
        seek_right.setOnClickListener(arrowClickListener);
        
        if (GlobalVars.devType != 2)
    	{
        	bright_left.setOnClickListener(arrowClickListener);
            bright_right.setOnClickListener(arrowClickListener);
            contrast_left.setOnClickListener(arrowClickListener);
            contrast_right.setOnClickListener(arrowClickListener);
    	}
    	else
    	{
    		// The phone has no snapshot button while live.
    		btn_snapshot.setVisibility(View.GONE);
    	}

		// The screen starts in the live state of the controls.
		SetEnable(true);
	}

    @Override
    public void onClick(View v) {

        // The scale marker is raised above the overlays on every click.
        mScaleView.line1marker.bringToFront();

        switch (v.getId()) {
            // Gray map panel toggle on tablets; opening it closes other popups and highlights the
            // gray map in use.
            case (R.id.btn_graymap):

                if (GlobalVars.devType != 2) {
                    if (ly_graymap.getVisibility() == View.VISIBLE) {
                        HideLayout();
                    } else {
                        HideLayout();
                        switch (GlobalVars.graymapid) {
                            case 0:
                                btn_gamma0.setBackgroundResource(R.drawable.btn01_pressed);
                                btn_gamma1.setBackgroundResource(R.drawable.btn_default);
                                btn_gamma2.setBackgroundResource(R.drawable.btn_default);
                                btn_gamma3.setBackgroundResource(R.drawable.btn_default);
                                break;
                            case 1:
                                btn_gamma0.setBackgroundResource(R.drawable.btn_default);
                                btn_gamma1.setBackgroundResource(R.drawable.btn01_pressed);
                                btn_gamma2.setBackgroundResource(R.drawable.btn_default);
                                btn_gamma3.setBackgroundResource(R.drawable.btn_default);
                                break;
                            case 2:
                                btn_gamma0.setBackgroundResource(R.drawable.btn_default);
                                btn_gamma1.setBackgroundResource(R.drawable.btn_default);
                                btn_gamma2.setBackgroundResource(R.drawable.btn01_pressed);
                                btn_gamma3.setBackgroundResource(R.drawable.btn_default);
                                break;
                            case 3:
                                btn_gamma0.setBackgroundResource(R.drawable.btn_default);
                                btn_gamma1.setBackgroundResource(R.drawable.btn_default);
                                btn_gamma2.setBackgroundResource(R.drawable.btn_default);
                                btn_gamma3.setBackgroundResource(R.drawable.btn01_pressed);
                                break;
                        }
                        ly_graymap.setVisibility(View.VISIBLE);
                        ly_dummy.setVisibility(View.VISIBLE);
                        btn_graymap.setBackgroundResource(R.drawable.btn_tab_scan_pressed);

                    }
                }
                break;

            // Quick settings on the phone: a first press opens the panel and places its arrow, a
            // second press closes it.
            case (R.id.btn_qsetting):

                if (!isQSetting) {
                    int[] location = new int[2];
                    btn_qsetting.getLocationOnScreen(location);
                    int ly_width = ly_qsetting.getWidth();
                    int btn_width = btn_qsetting.getWidth();
                    int whole_width = getWindow().getDecorView().getWidth();
                    int[] location2 = new int[2];
                    ly_qsetting.getLocationOnScreen(location2);
                    // val1 and val2 are only logged.
                    int val1 = whole_width - location[0] + btn_width / 2;
                    int val2 = whole_width - ly_width + val1;

                    Log.e("TimeCheck", "x:" + getWindow().getDecorView().getWidth() + " y:" + btn_qsetting.getWidth() + " val2:" + val2);
                    // point the arrow at the center of the quick setting button
                    img_dir_top.setX(location[0] - location2[0] + btn_width / 2 - img_dir_top.getWidth() / 2);

                    // The arrow x is the button's left edge relative to the panel plus half the
                    // button minus half the arrow; a button at x 600 over a panel at 0 with button
                    // width 80 and arrow width 20 gives 630.
                    isQSetting = true;

                    btn_qsetting.setBackgroundResource(R.drawable.btn02_pressed);
                    ly_qsetting.setVisibility(View.VISIBLE);

                    ly_qsetting.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                } else {
                    isQSetting = false;
                    ly_qsetting.setVisibility(View.GONE);
                    // The wearable layout uses a list background for the idle state.
                    if (GlobalVars.devType != 3)
                        btn_qsetting.setBackgroundResource(R.drawable.btn_default);
                    else
                        btn_qsetting.setBackgroundResource(R.drawable.bg_list);

                }
                break;
            // Line, circle and text tools: the measurement layer starts the shape, the chosen
            // button is highlighted, all others go idle and fetal mode ends.
            case (R.id.btn_line_add):

                mLineView.AddLine();

                btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
                btn_line_Add.setBackgroundResource(R.drawable.btn_popup_pressed);
                btn_line_Angle.setBackgroundResource(R.drawable.btn_popup);
                btn_circle_add.setBackgroundResource(R.drawable.btn_popup);
                btn_Text.setBackgroundResource(R.drawable.btn_popup);

                btn_bpd.setBackgroundResource(R.drawable.btn_pop);
                btn_hc.setBackgroundResource(R.drawable.btn_pop);
                btn_ac.setBackgroundResource(R.drawable.btn_pop);
                btn_crl.setBackgroundResource(R.drawable.btn_pop);
                btn_fl.setBackgroundResource(R.drawable.btn_pop);

                isFetal = false;
                break;
            case (R.id.btn_circle_add):
                mLineView.AddArc();
                btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
                btn_line_Add.setBackgroundResource(R.drawable.btn_popup);
                btn_line_Angle.setBackgroundResource(R.drawable.btn_popup);
                btn_Text.setBackgroundResource(R.drawable.btn_popup);
                btn_circle_add.setBackgroundResource(R.drawable.btn_popup_pressed);

                btn_bpd.setBackgroundResource(R.drawable.btn_pop);
                btn_hc.setBackgroundResource(R.drawable.btn_pop);
                btn_ac.setBackgroundResource(R.drawable.btn_pop);
                btn_crl.setBackgroundResource(R.drawable.btn_pop);
                btn_fl.setBackgroundResource(R.drawable.btn_pop);

                isFetal = false;
                break;
            case (R.id.btn_text_add):
                mLineView.AddAnnotation();

                btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
                btn_circle_add.setBackgroundResource(R.drawable.btn_popup);
                btn_line_Add.setBackgroundResource(R.drawable.btn_popup);
                btn_line_Angle.setBackgroundResource(R.drawable.btn_popup);
                btn_Text.setBackgroundResource(R.drawable.btn_popup_pressed);

                btn_bpd.setBackgroundResource(R.drawable.btn_pop);
                btn_hc.setBackgroundResource(R.drawable.btn_pop);
                btn_ac.setBackgroundResource(R.drawable.btn_pop);
                btn_crl.setBackgroundResource(R.drawable.btn_pop);
                btn_fl.setBackgroundResource(R.drawable.btn_pop);

                isFetal = false;
                break;
            // Delete the selected line, delete texts, or clear everything.
            case (R.id.btn_line_del):
                mLineView.BtnDel();
                break;
            case (R.id.btn_text_del):
                mLineView.TextDel();
                break;
            case (R.id.btn_all_clear):
                mLineView.DeleteAll(true);
                break;
            // Clear tools. On tablets the panel toggles and closes the preset and measurement
            // panels; on the phone it toggles with isClear and its arrow is placed after layout.
            case (R.id.btn_clear): {

                if (GlobalVars.devType != 2) {
                    if (ly_clear.getVisibility() == View.VISIBLE) {

                        ly_clear.setVisibility(View.GONE);
                        ly_dummy.setVisibility(View.GONE);
                        btn_clear.setBackgroundResource(R.drawable.btn_default);
                        HideLayout();
                    } else {
                        HideLayout();

                        ly_clear.setVisibility(View.VISIBLE);
                        ly_preset.setVisibility(View.GONE);
                        ly_mesure.setVisibility(View.GONE);
                        ly_dummy.setVisibility(View.VISIBLE);

                        btn_preset.setBackgroundResource(R.drawable.btn_default);
                        btn_Mesure.setBackgroundResource(R.drawable.btn_default);
                        btn_clear.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
                    }
                } else {

                    if (!isClear) {
                        ly_mesure.setVisibility(View.GONE);
                        btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
                        isSnapshot = false;

                        ly_clear.setVisibility(View.INVISIBLE);
                        ly_clear.post(new Runnable() {
                            @Override
                            public void run() {
                                ly_mesure.setVisibility(View.GONE);
                                ly_clear.setVisibility(View.INVISIBLE);

                                if (GlobalVars.devType == 2) {
                                    img_dir_clear.setX(btn_clear.getX() + btn_clear.getWidth() / 2);
                                } else if (GlobalVars.devType != 3) {
                                    ly_clear.setX(btn_clear.getX() + btn_clear.getWidth() / 2 - img_dir_clear.getWidth() / 2);
                                }
                                ly_clear.setVisibility(View.VISIBLE);
                            }
                        });
                        btn_clear.setImageResource(R.drawable.btn_tab_c_pressed);
                        btn_Mesure.setImageResource(R.drawable.btn_measure);
                        btn_snapshot.setImageResource(R.drawable.btn_camera);
                        isClear = true;
                        isMesure = false;
                    } else {
                        isClear = false;
                        isMesure = false;
                        isSnapshot = false;

                        ly_mesure.setVisibility(View.GONE);
                        btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
                        ly_clear.setVisibility(View.GONE);

                        btn_Mesure.setImageResource(R.drawable.btn_measure);
                        btn_clear.setImageResource(R.drawable.btn_c);
                    }
                }

            }
            break;
            // Measurement tools. The measurement layer is moved and scaled to
            // GlobalVars.mesuremove_x/y and scale so drawings line up with the zoomed image, and
            // again after layout because the view may not be measured yet.
            case (R.id.btn_show_mesure): {
                if (GlobalVars.devType != 2) {
                    if (ly_mesure.getVisibility() == View.VISIBLE) {

                        ly_mesure.setVisibility(View.GONE);
                        ly_dummy.setVisibility(View.GONE);
                        btn_Mesure.setBackgroundResource(R.drawable.btn_default);
                        HideLayout();
                    } else {
                        HideLayout();

                        ly_clear.setVisibility(View.GONE);
                        ly_preset.setVisibility(View.GONE);
                        ly_mesure.setVisibility(View.VISIBLE);
                        ly_dummy.setVisibility(View.VISIBLE);

                        btn_preset.setBackgroundResource(R.drawable.btn_default);
                        btn_Mesure.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
                        btn_clear.setBackgroundResource(R.drawable.btn_default);

                        mScaleView.line1marker.bringToFront();
                        if (GlobalVars.density > 0) {
                            line_ly.setX(GlobalVars.mesuremove_x);
                            line_ly.setY(GlobalVars.mesuremove_y);
                            line_ly.setScaleX(GlobalVars.scale);
                            line_ly.setScaleY(GlobalVars.scale);
                        }
                        line_ly.post(new Runnable() {
                            @Override
                            public void run() {
                                mScaleView.line1marker.bringToFront();
                                mSideRuler.bringToFront();
                                mLineView.ViewInvalidate();
                                line_ly.getRootView().postInvalidate();
                                if (GlobalVars.density > 0) {
                                    line_ly.setX(GlobalVars.mesuremove_x);
                                    line_ly.setY(GlobalVars.mesuremove_y);
                                    line_ly.setScaleX(GlobalVars.scale);
                                    line_ly.setScaleY(GlobalVars.scale);
                                }
                            }
                        });
                        line_ly.getRootView().postInvalidate();
                        mLineView.ViewInvalidate();
                    }
                } else {

                    // Phone: the first press opens the panel and closes clear; the second closes
                    // it.
                    if (!isMesure) {
                        ly_clear.setVisibility(View.GONE);
                        isSnapshot = false;
                        ly_mesure.setVisibility(View.INVISIBLE);
                        btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
                        ly_mesure.post(new Runnable() {
                            @Override
                            public void run() {
                                ly_clear.setVisibility(View.GONE);
                                ly_mesure.setVisibility(View.INVISIBLE);

                                if (GlobalVars.devType == 2) {
                                    img_dir_measure.setX(btn_Mesure.getX() + btn_Mesure.getWidth() / 2);
                                } else if (GlobalVars.devType != 3) {
                                    ly_mesure.setX(btn_Mesure.getX() + btn_Mesure.getWidth() / 2 - img_dir_measure.getWidth() / 2);
                                }
                                ly_mesure.setVisibility(View.VISIBLE);
                            }
                        });
                        isClear = false;
                        btn_Mesure.setImageResource(R.drawable.btn_tab_measure_pressed);
                        btn_clear.setImageResource(R.drawable.btn_c);
                        btn_snapshot.setImageResource(R.drawable.btn_camera);
                        isMesure = true;

                        mScaleView.line1marker.bringToFront();
                        if (GlobalVars.density > 0) {
                            line_ly.setX(GlobalVars.mesuremove_x);
                            line_ly.setY(GlobalVars.mesuremove_y);
                            line_ly.setScaleX(GlobalVars.scale);
                            line_ly.setScaleY(GlobalVars.scale);
                        }
                        line_ly.post(new Runnable() {
                            @Override
                            public void run() {
                                mScaleView.line1marker.bringToFront();
                                mSideRuler.bringToFront();
                                mLineView.ViewInvalidate();
                                line_ly.getRootView().postInvalidate();
                                if (GlobalVars.density > 0) {
                                    line_ly.setX(GlobalVars.mesuremove_x);
                                    line_ly.setY(GlobalVars.mesuremove_y);
                                    line_ly.setScaleX(GlobalVars.scale);
                                    line_ly.setScaleY(GlobalVars.scale);
                                }
                            }
                        });
                        line_ly.getRootView().postInvalidate();
                        mLineView.ViewInvalidate();


                        // The fetal row comes back in the state it was left in.
                        if (isFetal) {
                            btn_show_fetal.setBackgroundResource(R.drawable.btn_popup_pressed);

                            btn_Text.setBackgroundResource(R.drawable.btn_popup);
                            btn_line_Add.setBackgroundResource(R.drawable.btn_popup);
                            btn_line_Angle.setBackgroundResource(R.drawable.btn_popup);
                            btn_circle_add.setBackgroundResource(R.drawable.btn_popup);

                            ly_fetal.setVisibility(View.VISIBLE);
                        } else {
                            btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
                            btn_Text.setBackgroundResource(R.drawable.btn_popup);
                            btn_line_Add.setBackgroundResource(R.drawable.btn_popup);
                            btn_line_Angle.setBackgroundResource(R.drawable.btn_popup);
                            btn_circle_add.setBackgroundResource(R.drawable.btn_popup);

                            ly_fetal.setVisibility(View.GONE);
                        }
                    } else {
                        isMesure = false;
                        isSnapshot = false;

                        ly_mesure.setVisibility(View.GONE);
                        btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
                        ly_clear.setVisibility(View.GONE);

                        btn_Mesure.setImageResource(R.drawable.btn_measure);

                        mScaleView.line1marker.bringToFront();
                    }
                }
            }
            break;
            // Live/freeze button. The ruler shows from the first press.
            case (R.id.btn_live): {
                mSideRuler.setShow(true);
                // The very first press (not in client mode) starts scanning without running
                // setLive, since the controls are already live.
                if (isFirst && !GlobalVars.isClient) {
                    isFirst = false;
                    btn_live.setText(getString(R.string.BTN_FREEZE));
                    txt_seek.setVisibility(View.INVISIBLE);
                    seek_rewind.setVisibility(View.INVISIBLE);
                    txt_title.setText(getString(R.string.BTN_LIVE));
                    goLive();
                    GlobalVars.isLive = true;
                    GlobalVars.backupVars();
                } else {
                    // Later presses toggle: live when frozen; when live, freezeWhenReady(true)
                    // freezes and shows the newest frame.
                    if (!isLive) {
                        goLive();
                        setLive();
                    } else {
                        // While Doppler is on, freeze waits for GlobalVars.isFreezeReady. The
                        // wait is re-posted on the UI thread, so other work keeps running.
                        freezeWhenReady(true);
                    }
                }
            }
            break;
            // While frozen the snapshot uses the frame under the seek bar. GlobalVars.isCapture is
            // set and a refresh requested.
            case (R.id.btn_snapshot): {
                if (isFreeze) {
                    snapData = getData(seek_rewind.getProgress());
                }
                mSideRuler.invalidate();
                mLineView.invalidate();
                image_ly.invalidate();
                mScanImageView.setLayout(image_ly);
                GlobalVars.isCapture = true;
                GlobalVars.scanHanlder.sendEmptyMessage(3);
            }
            break;
            // Loads the play list in the background; case 13 shows it.
            case (R.id.btn_qplay): {

                ListDialog();

            }
            break;
            // SIP login dialog; Confirm copies the five fields into GlobalVars, Cancel does
            // nothing.
            case (R.id.btn_voip): {
                aDlgB = new AlertDialog.Builder(ctx);

                blankarea = (LinearLayout) findViewById(R.id.blankarea);

                inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.sip_login, (ViewGroup) findViewById(R.id.dlayout_root));

                final EditText edt_userid = (EditText) view.findViewById(R.id.edt_userid);
                final EditText edt_userpw = (EditText) view.findViewById(R.id.edt_userpw);
                final EditText edt_server = (EditText) view.findViewById(R.id.edt_server);
                final EditText edt_port = (EditText) view.findViewById(R.id.edt_port);
                final EditText edt_xcap = (EditText) view.findViewById(R.id.edt_xcap);

                aDlgB.setView(view);
                aDlgB.setTitle("Setting SIP Login Info");

                aDlgB.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 이벤트 처리 루틴
                        GlobalVars.userid = edt_userid.getText().toString();
                        GlobalVars.userpw = edt_userpw.getText().toString();
                        GlobalVars.server = edt_server.getText().toString();
                        GlobalVars.port = edt_port.getText().toString();
                        GlobalVars.xcap = edt_xcap.getText().toString();
                    }
                });
                aDlgB.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alert = aDlgB.create();
                alert.show();
            }
            break;
            // The device is frozen before the settings screen opens.
            case (R.id.btn_fsetting): {

                goFreeze();
                setFreeze();
                it = new Intent(this, FullSettingActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                GlobalVars.pausetime = System.currentTimeMillis();
                startActivity(it);
                GlobalVars.pausetime = System.currentTimeMillis();
            }
            break;

            // Record toggle. isRecording is set before the init call so a failed init can switch
            // it off again.
            case (R.id.btn_record): {
                if (!GlobalVars.isRecording) {
                    GlobalVars.isRecording = true;
                    mScanImageView.isRecordFirst = true;
                    // The API level picks the initializer, as in scanHanlder case 6.
                    if (Build.VERSION.SDK_INT < 18)
                        recordInit_16();
                    else
                        recordInit_18();
                    btn_record.setImageResource(R.drawable.btn_tab_video_pressed);
                    // Recording start time.
                    GlobalVars.recordstart = System.currentTimeMillis();
                } else {
                    GlobalVars.isRecording = false;
                    btn_record.setImageResource(R.drawable.btn_record);
                    RecordStop(0);
                }
            }
            break;
            // Frozen before the patient screen opens; it gets the patient record ID.
            case (R.id.btn_show_patient): {

                goFreeze();
                setFreeze();
                it = new Intent(this, PatientInfo_phone.class);
                it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                GlobalVars.pausetime = System.currentTimeMillis();
                it.putExtra("recordID", GlobalVars.patientInfo.getRecordID());
                startActivity(it);
                GlobalVars.pausetime = System.currentTimeMillis();

            }
            break;
            // Angle tool: starts a line in angle mode.
            case (R.id.btn_angle_add):
                mLineView.AddLine(true);
                btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
                btn_line_Add.setBackgroundResource(R.drawable.btn_popup);
                btn_line_Angle.setBackgroundResource(R.drawable.btn_popup_pressed);
                btn_circle_add.setBackgroundResource(R.drawable.btn_popup);
                btn_Text.setBackgroundResource(R.drawable.btn_popup);

                btn_bpd.setBackgroundResource(R.drawable.btn_pop);
                btn_hc.setBackgroundResource(R.drawable.btn_pop);
                btn_ac.setBackgroundResource(R.drawable.btn_pop);
                btn_crl.setBackgroundResource(R.drawable.btn_pop);
                btn_fl.setBackgroundResource(R.drawable.btn_pop);

                isFetal = false;
                break;
            // Doppler toggle. Off with the panel hidden: drawing starts, the panel opens and the
            // parameters go to the native renderer. On with the panel open: Doppler stops and the
            // panel closes. On with the panel hidden: only the panel opens.
            case (R.id.btn_doppler): {
                Log.e("TimeCheck", "btn_doppler");

                if (!GlobalVars.dopplerParam.isDoppler && ly_doppler.getVisibility() == View.GONE) {
                    GlobalVars.jni.setDrawDoppler(true);
                    HideLayout();

                    ly_dummy.setVisibility(View.VISIBLE);
                    ly_doppler.setVisibility(View.VISIBLE);

                    btn_doppler.setBackgroundResource(R.drawable.btn_popup_pressed);
                    GlobalVars.dopplerParam.isDoppler = true;
                    mScaleView.isDrawDopplerColor = true;

                    GlobalVars.jni.setDopplerParams(GlobalVars.dopplerParam.roix,
                            GlobalVars.dopplerParam.roiy, GlobalVars.dopplerParam.isDoppler, true, GlobalVars.dopplerParam.steer_degree);

                    try {
                        mScanImageView.refresh();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (GlobalVars.dopplerParam.isDoppler && ly_doppler.getVisibility() == View.VISIBLE) {
                    HideLayout();
                    GlobalVars.dopplerParam.isDoppler = false;
                    mScaleView.isDrawDopplerColor = false;
                    GlobalVars.jni.setDopplerParams(GlobalVars.dopplerParam.roix, GlobalVars.dopplerParam.roiy,
                            GlobalVars.dopplerParam.isDoppler, false, GlobalVars.dopplerParam.steer_degree);
                    ly_dummy.setVisibility(View.GONE);
                    ly_doppler.setVisibility(View.GONE);
                    btn_doppler.setBackgroundResource(R.drawable.btn_popup);
                } else if (GlobalVars.dopplerParam.isDoppler && ly_doppler.getVisibility() == View.GONE) {
                    ly_dummy.setVisibility(View.VISIBLE);
                    ly_doppler.setVisibility(View.VISIBLE);

                    btn_doppler.setBackgroundResource(R.drawable.btn_popup_pressed);
                }

                // Every press also sends the Doppler parameters and, 100 ms later, the on/off
                // switch from a thread.
                Thread th = new Thread() {
                    public @Override
                    void run() {
                        super.run();
                        Packet p = new Packet();
                        p.WriteDopplerParam();
                        GlobalVars.controlSocket.SendData(p.toByte());

                        try {
                            sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (GlobalVars.dopplerParam.isDoppler) {
                            Packet p2 = new Packet();
                            p2.WriteDopplerControl((byte) 1);
                            GlobalVars.controlSocket.SendData(p2.toByte());
                        } else {
                            Packet p2 = new Packet();
                            p2.WriteDopplerControl((byte) 0);
                            GlobalVars.controlSocket.SendData(p2.toByte());
                        }
                    }
                };
                th.start();
            }
            break;
            // Preset panel toggle; the title shows the probe model and the frequency label for
            // freqIdx, where 0 and 2 give the same label.
            case (R.id.btn_preset): {
                if (ly_preset.getVisibility() == View.VISIBLE) {

                    ly_preset.setVisibility(View.GONE);
                    ly_dummy.setVisibility(View.GONE);
                    btn_preset.setBackgroundResource(R.drawable.btn_default);
                    HideLayout();
                } else {
                    HideLayout();

                    ly_clear.setVisibility(View.GONE);

                    TextView txt_app = (TextView) findViewById(R.id.txt_prestype);
                    TextView txt_freq = (TextView) findViewById(R.id.txt_freq);

                    switch (GlobalVars.probetype) {
                        case 0:
                            txt_app.setText("300C");
                            txt_freq.setText("3.5MHz");
                            break;
                        case 1:
                            txt_app.setText("300L");
                            switch (GlobalVars.freqIdx) {
                                case 0:
                                    txt_freq.setText("7.5MHz");
                                    break;
                                case 1:
                                    txt_freq.setText("5MHz");
                                    break;
                                case 2:
                                    txt_freq.setText("7.5MHz");
                                    break;
                                case 3:
                                    txt_freq.setText("10MHz");
                                    break;
                            }
                            break;
                        case 2:
                            txt_app.setText("300MC");
                            switch (GlobalVars.freqIdx) {
                                case 0:
                                    txt_freq.setText("6.5MHz");
                                    break;
                                case 1:
                                    txt_freq.setText("4MHz");
                                    break;
                                case 2:
                                    txt_freq.setText("6.5MHz");
                                    break;
                                case 3:
                                    txt_freq.setText("9MHz");
                                    break;
                            }
                            break;
                    }

                    ly_preset.setVisibility(View.VISIBLE);
                    ly_mesure.setVisibility(View.GONE);
                    ly_dummy.setVisibility(View.VISIBLE);

                    btn_preset.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
                    btn_Mesure.setBackgroundResource(R.drawable.btn_default);
                    btn_clear.setBackgroundResource(R.drawable.btn_default);
                }
            }
            break;
            // Close buttons on the popup panels hide every popup.
            case (R.id.btn_ly_close):
                HideLayout();
                break;


        }
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			// Only user drags count; changes made by code with setProgress are ignored here.
			if(fromUser)
			{
			switch (seekBar.getId()) {
			case R.id.seek_bright:
				if (fromUser) {
					txt_bright.setText(GlobalVars.SetBright(progress));
					scanHanlder.sendEmptyMessage(3);
				}
				break;
			case R.id.seek_contrast:
				if (fromUser) {
					txt_contrast.setText(GlobalVars.SetContrast(progress));
					scanHanlder.sendEmptyMessage(3);
				}
				break;
			// TGC, dynamic range and gain change local values while dragging; onStopTrackingTouch
			// sends the packet once on release.
			case R.id.seek_1:
				GlobalVars.tgc[0] = progress;
				txt_sec1.setText(GlobalVars.tgc[0] + "%");
				break;
			case R.id.seek_2:
				GlobalVars.tgc[1] = progress;
				txt_sec2.setText(GlobalVars.tgc[1] + "%");
				break;
			case R.id.seek_3:
				GlobalVars.tgc[2] = progress;
				txt_sec3.setText(GlobalVars.tgc[2] + "%");
				break;
			case R.id.seek_4:
				GlobalVars.tgc[3] = progress;
				txt_sec4.setText(GlobalVars.tgc[3] + "%");
				break;
			// Dynamic range dB = 30 + 6 * progress, the same mapping as the step buttons.
			case R.id.seek_drange:
				int dr = 30+(progress*6);
				txt_drange.setText(dr + "db");
				GlobalVars.dr = dr;
				break;
			// vPos remembers the position for the redraw in controlHander case 27; the frame is
			// drawn at once.
			case R.id.seek_rewind:
				vPos = progress;
				txt_seek.setText(vPos + 1 + "/"+ (seek_rewind.getMax()+1));
				RewindSeek(progress);
				break;
			// Gain follows the same 2.55 factor as the step buttons.
			case R.id.seek_gain:
				txt_gain.setText(progress + "%");
				GlobalVars.gain = (int) (progress * 2.55f);
				break;
			default:
				break;
			}
			
			scanHanlder.sendEmptyMessage(3);
		
			}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Nothing is done when a drag starts.
		switch (seekBar.getId()) {
		case R.id.seek_drange:
			
			break;	
		default:
			break;
		}
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// A released slider sends its setting: code 8 for TGC bands, code 16 with the dB value for
		// dynamic range, code 55 for gain. The rewind slider draws its frame again when frozen.
		switch (seekBar.getId()) {
		case R.id.seek_1:
			controlHander.sendEmptyMessage(8);
			break;
		case R.id.seek_2:
			controlHander.sendEmptyMessage(8);
			break;
		case R.id.seek_3:
			controlHander.sendEmptyMessage(8);
			break;
		case R.id.seek_4:
			controlHander.sendEmptyMessage(8);
			break;
		case R.id.seek_drange:
			Message msg = new Message();
			msg.what = 16;
			msg.arg1 = GlobalVars.dr;
			controlHander.sendMessage(msg);
			break;
		case R.id.seek_rewind:
			if (isFreeze) {
				try {
					int progress = seekBar.getProgress();
					RewindSeek(progress);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.seek_gain:
			controlHander.sendEmptyMessage(55);
			break;
		default:
			break;
		}
		
		scanHanlder.sendEmptyMessage(3);
	}
	
	/**
	 * Copies the firmware image bundled in the assets into files/fw/ and posts 0 to FwUpHandler to
	 * start the upload; runs on the thread started in scanHanlder case 10.
	 */
	void fwCopy(){
		AssetManager assetManager = getAssets();
		String[] files = null;
		try {
			// Listing failure posts 44 with a file-not-found message.
			files = assetManager.list("");
		} catch (IOException e) {
			Log.e("tag", e.getMessage());
			String str = getString(R.string.DLG_MSG_FWUPDATE_ERR_FILENOTFOUND);
	        Message msg = new Message();
	        msg.what = 44;
	        msg.obj = str;
	        FwUpHandler.sendMessage(msg);
	        return;
		}
		// Only the asset whose name matches the expected image, compared without case, is copied;
		// if none matches nothing is posted.
		for(int i=0; i<files.length; i++){
			if(files[i].equalsIgnoreCase("image-M1.03.01-20160628.zip")){
				InputStream in = null;
				OutputStream out = null;
				try {
					File dir = new File(getFilesDir().getAbsolutePath()+"/fw/");
					if(!dir.exists()){
						dir.mkdir();
					}
					in = assetManager.open(files[i]);
					out = new FileOutputStream(getFilesDir().getAbsolutePath()+"/fw/image-M1.03.01-20160628.zip");
					// The streams are closed on success; on failure closeQuietly closes both and
					// 44 reports the copy error.
					copyFile(in, out);
					in.close();
					out.flush();
					out.close();
					FwUpHandler.sendEmptyMessage(0);
				} catch (Exception e) {
					closeQuietly(in);
					closeQuietly(out);
					String str = getString(R.string.DLG_MSG_FWUPDATE_ERR_COPY);
			        Message msg = new Message();
			        msg.what = 44;
			        msg.obj = str;
			        FwUpHandler.sendMessage(msg);
					Log.e("tag", e.getMessage());
				}
			}
		}
	}
	/**
	 * Uploads the copied image over FTP to the control server address, port 21, into /tmp/ in
	 * binary mode; MyTransferListener reports the outcome to FwUpHandler. The path argument is not
	 * read.
	 */
	void ftpUpload(final String path){
		fclient = new FTPClient();
		Thread th =  new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					fclient.connect(mSettings.getmControlServerIp(), 21);
					fclient.login("root", "<ftp-password>");
					fclient.setType(FTPClient.TYPE_BINARY );
					fclient.changeDirectory("/tmp/");
					File uploadFile = new File(getFilesDir().getAbsolutePath()+"/fw/image-M1.03.01-20160628.zip");
					fclient.upload(uploadFile, new MyTransferListener());
				} catch (Exception e) {
					// A connect, login or upload error posts 44 with the FTP error message.
					String str = getString(R.string.DLG_MSG_FWUPDATE_ERR_FTP);
			        Message msg = new Message();
			        msg.what = 44;
			        msg.obj = str;
			        FwUpHandler.sendMessage(msg);
					e.printStackTrace();
				}
				
			}
		});
		
		th.start();
	}
	
	/**
	 * Moves the scale marker to the current settings.
	 */
	public void setMarkerPosition() {
		mScaleView.setMarkerPosition();
		
	}
	
	/**
	 * Copies in 1 KB blocks until read returns -1; closing the streams is left to the caller.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}

	/**
	 * Closes and logs an IOException; null is skipped.
	 */
	private void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	
///////////////////////// Filter options  
	
	/**
	 *  Sends BW filter options 
	 */
	public void sendBWFilterOption() 
	{
   	 	// Builds the filter option packet from the current settings and sends it if a socket
   	 	// exists.
   	 	Packet packet = new Packet();
   	 	packet.WriteFilterOption();
		
        if (GlobalVars.controlSocket != null) 
        {
			GlobalVars.controlSocket.SendData(packet.toByte());
		}
	}
 
	/**
	 * Sends the image processing on/off packet if a socket exists.
	 */
	public void sendFilterOnOff() {
   	 	Packet packet = new Packet();
   	 	packet.WriteImageProcessCtrl();
		
        if (GlobalVars.controlSocket != null) 
        {
			GlobalVars.controlSocket.SendData(packet.toByte());
		}
		
	}
	
	public void sendFilterPacket() {
	}

	/**
	 * Image packet callback: stops recording once the record file exceeds
	 * the size limit, then renders the frame.
	 */
	@Override
	public void imagePacketRecievedByte(FrameData buffer,int size)
	{
		try {
			
			// The size check runs under the record file's lock so it does not race frame writes.
			if(GlobalVars.isRecording && GlobalVars.fileCacheItem != null)
			{
				synchronized (GlobalVars.fileCacheItem) 
				{

					long fileSize= GlobalVars.fileCacheItem.length();
					GlobalVars.currRecSize =fileSize;
					
						
					// Limit is recordSize MB in bytes; with recordSize 50 that is 52428800, and
					// one byte more stops the recording through RecordStop(1).
					if(fileSize> (long)GlobalVars.recordSize*1048576)
					{
						Log.e("TimeCheck", "RecordStop:" + fileSize + "  >  " + ((long)GlobalVars.recordSize*1048576) );
						RecordStop(1);
					}
				}
			}

			// The frame is rendered after the size check.
			mScanImageView.renderFrameByte(buffer, size);

			isFirst = false;
			////////////ruler
			if(isFreeze){					
				mSideRuler.setFL(GlobalVars.fl);
				mSideRuler.setDp((int)GlobalVars.depth);
			}

			// The start-up progress dialog closes after a few frames: waitCnt starts at 5, so the
			// 6th frame closes the first dialog. The counter then resets to 3 and is decremented,
			// so later dialogs close on their 3rd frame.
			if(InitDlg != null)
				if(InitDlg.isShowing())
				{
					if(waitCnt<1)
					{
						InitDlg.dismiss();
						InitDlg=null;
						waitCnt = 3;
					}
					waitCnt--;
				}
			
			hideWaitWheel();
			
			// Every 7th frame, counting from a reset, posts a refresh (3) and a diagnosis redraw
			// (12).
			if(recvCnt>5)
			{
				scanHanlder.sendEmptyMessage(3);
				scanHanlder.sendEmptyMessage(12);
				recvCnt=0;
			}
			else
				recvCnt++;
			
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	public void RecordDataRecieved(byte[] buffer) {

	}

	@Override
	public byte[] frameAveDataRecieved(byte[] recvData,byte[] dttn) {
		// Returns null.
		return null;
	}

	@Override
	public void requestChangeDepth(double depth) {
	}
	
	/**
	 * Parameter dialog for the anisotropic filter, placed at the top left without dimming the
	 * image.
	 */
	void showAniD2D(){

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		if(adlg!=null){
			adlg.cancel();
			adlg = null;
		}

		adlg = new Dialog(ctx);
		adlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		adlg.setContentView(R.layout.dlg_ad2d);
		adlg.getWindow().setFlags(0x00000020, 0x00000020);
		adlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		adlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		adlg.getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
		
		final EditText edt_iter = (EditText) adlg.findViewById(R.id.d_edt_iter);
		final EditText edt_smiter = (EditText) adlg.findViewById(R.id.d_edt_smiter);
		final EditText edt_dt = (EditText) adlg.findViewById(R.id.d_edt_dt);
		final EditText edt_a1 = (EditText) adlg.findViewById(R.id.d_edt_a1);
		final EditText edt_a2 = (EditText) adlg.findViewById(R.id.d_edt_a2);
		final EditText edt_edgeheight = (EditText) adlg.findViewById(R.id.d_edt_edgeheight);
		final Button btn_onoff = (Button) adlg.findViewById(R.id.d_btn_onoff);
		
		Button btn_apply = (Button) adlg.findViewById(R.id.d_btn_apply);
		Button btn_cancel = (Button) adlg.findViewById(R.id.d_btn_cancel);

		// Fields start from the current GlobalVars values; the on/off button turns green with "ON"
		// when enabled.
		edt_iter.setText(""+GlobalVars.iter);
		edt_smiter.setText(""+GlobalVars.smiter);
		edt_dt.setText(""+GlobalVars.dt);
		edt_a1.setText(""+GlobalVars.a1);
		edt_a2.setText(""+GlobalVars.a2);
		edt_edgeheight.setText(""+GlobalVars.edgeheight);

		if(GlobalVars.isAnistropic){
			btn_onoff.setTextColor(Color.GREEN);
			btn_onoff.setText("ON");
		}
		
		btn_onoff.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(GlobalVars.isAnistropic){
					btn_onoff.setTextColor(Color.RED);
					btn_onoff.setText("OFF");
					GlobalVars.isAnistropic = false;
				}else{
					btn_onoff.setTextColor(Color.GREEN);
					btn_onoff.setText("ON");
					GlobalVars.isAnistropic = true;
				}
			}
		});
		
		// Apply parses all fields and hands them to the native filter. Empty or non-numeric text
		// makes parseInt or parseFloat throw, and nothing here catches it.
		btn_apply.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				GlobalVars.iter = Integer.parseInt(edt_iter.getText().toString());
				GlobalVars.smiter = Integer.parseInt(edt_smiter.getText().toString());
				GlobalVars.edgeheight = Integer.parseInt(edt_edgeheight.getText().toString());
				GlobalVars.dt = Float.parseFloat(edt_dt.getText().toString());
				GlobalVars.a1 = Float.parseFloat(edt_a1.getText().toString());
				GlobalVars.a2 = Float.parseFloat(edt_a2.getText().toString());

				mScanImageView.jni.setADParams(GlobalVars.iter, GlobalVars.smiter,GlobalVars.dt,GlobalVars.a1,GlobalVars.a2,GlobalVars.edgeheight);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		});
		
		// Cancel hides the keyboard for every field and closes the dialog.
		btn_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) adlg.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edt_iter.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_smiter.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_edgeheight.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_dt.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_a1.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_a2.getWindowToken(), 0);
				adlg.dismiss();
			}
		});
		
		
		// The keyboard is hidden on every dismissal, not only on Cancel.
		adlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				Log.e("TimeCheck", "DLG DISMISS");
				InputMethodManager imm = (InputMethodManager) ((Dialog) arg0).getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edt_iter.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_smiter.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_edgeheight.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_dt.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_a1.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_a2.getWindowToken(), 0);
				arg0.cancel();
			}
		});
		
		// A touch outside cancels the dialog.
		adlg.setCanceledOnTouchOutside(true);
		adlg.show();
		
	}
	
	/**
	 * Parameter dialog for a second filter; its settings reach the native layer only through
	 * Apply.
	 */
	void showKYUAD() {

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		if(adlg!=null){
			adlg.dismiss();
			adlg = null;
		}

		adlg = new Dialog(ctx);
		adlg.setOnDismissListener(new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface arg0) {
				adlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}});
		adlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		adlg.setContentView(R.layout.dlg_kyuad);
		adlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		adlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		adlg.getWindow().setGravity(Gravity.TOP | Gravity.LEFT);

		final EditText edt_iter = (EditText) adlg.findViewById(R.id.d_edt_iter);
		final EditText edt_depth = (EditText) adlg.findViewById(R.id.d_edt_depth);
		final EditText edt_smiter = (EditText) adlg.findViewById(R.id.d_edt_smiter);
		final EditText edt_param = (EditText) adlg.findViewById(R.id.d_edt_param);
		final Button btn_onoff = (Button) adlg.findViewById(R.id.d_btn_onoff);

		final Button btn_apply = (Button) adlg.findViewById(R.id.d_btn_apply);
		Button btn_cancel = (Button) adlg.findViewById(R.id.d_btn_cancel);

		edt_iter.setText(""+GlobalVars.kyuiter);
		edt_smiter.setText(""+GlobalVars.kyusmiter);
		edt_param.setText(""+GlobalVars.kyuparam);
		edt_depth.setText(""+GlobalVars.kyudepth);

		if(GlobalVars.isKYUAD){
			btn_onoff.setTextColor(Color.GREEN);
			btn_onoff.setText("ON");
		}
		
		btn_onoff.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(GlobalVars.isKYUAD){
					btn_onoff.setTextColor(Color.RED);
					btn_onoff.setText("OFF");
					GlobalVars.isKYUAD = false;
				}else{
					btn_onoff.setTextColor(Color.GREEN);
					btn_onoff.setText("ON");
					GlobalVars.isKYUAD = true;
				}
			}
		});
		
		btn_apply.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Apply sends the on/off state together with iterations, smoothing iterations,
				// depth and parameter.
				GlobalVars.kyuiter = Integer.parseInt(edt_iter.getText().toString());
				GlobalVars.kyusmiter = Integer.parseInt(edt_smiter.getText().toString());
				GlobalVars.kyudepth = Integer.parseInt(edt_depth.getText().toString());
				GlobalVars.kyuparam = Float.parseFloat(edt_param.getText().toString());

				mScanImageView.jni.setKYUParams(GlobalVars.isKYUAD,GlobalVars.kyuiter,GlobalVars.kyusmiter,GlobalVars.kyudepth,GlobalVars.kyuparam);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		});
		
		btn_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) adlg.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edt_iter.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_smiter.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_depth.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_param.getWindowToken(), 0);
				adlg.dismiss();
			}
		});
		
		adlg.show();
		
	}


	/**
	 * Bilateral filter dialog; on/off takes effect at once through a refresh, the numbers on
	 * Apply.
	 */
	void showBiLateral() {
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		if(adlg!=null){
			adlg.cancel();
			adlg = null;
		}

		adlg = new Dialog(ctx);
		adlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		adlg.setContentView(R.layout.dlg_bil);
		adlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		adlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		adlg.getWindow().setFlags(0x00000020, 0x00000020);
		adlg.getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
		
		final EditText edt_iter = (EditText) adlg.findViewById(R.id.d_edt_iter);
		final EditText edt_fwidth = (EditText) adlg.findViewById(R.id.d_edt_fwidth);
		final EditText edt_sigdomain = (EditText) adlg.findViewById(R.id.d_edt_sigdomain);
		final EditText edt_sigrange = (EditText) adlg.findViewById(R.id.d_edt_sigrange);

		final Button btn_onoff = (Button) adlg.findViewById(R.id.d_btn_onoff);
		Button btn_apply = (Button) adlg.findViewById(R.id.d_btn_apply);
		Button btn_cancel = (Button) adlg.findViewById(R.id.d_btn_cancel);

		edt_iter.setText(""+GlobalVars.biiter);
		edt_fwidth.setText(""+GlobalVars.bifwidth);
		edt_sigdomain.setText(""+GlobalVars.bisigdomain);
		edt_sigrange.setText(""+GlobalVars.bisigrange);
		
		if(GlobalVars.isBnh){
			btn_onoff.setTextColor(Color.GREEN);
			btn_onoff.setText("ON");
		}
		
		btn_onoff.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(GlobalVars.isBnh){
					btn_onoff.setTextColor(Color.RED);
					btn_onoff.setText("OFF");
					GlobalVars.isBnh = false;
					GlobalVars.scanHanlder.sendEmptyMessage(3);
				}else{
					btn_onoff.setTextColor(Color.GREEN);
					btn_onoff.setText("ON");
					GlobalVars.isBnh = true;
					GlobalVars.scanHanlder.sendEmptyMessage(3);
				}
			}
		});
		
		btn_apply.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Apply passes GlobalVars.isBilateral, not the isBnh flag the on/off button
				// changes.
				GlobalVars.biiter = Integer.parseInt(edt_iter.getText().toString());
				GlobalVars.bifwidth = Integer.parseInt(edt_fwidth.getText().toString());
				GlobalVars.bisigdomain = Float.parseFloat(edt_sigdomain.getText().toString());
				GlobalVars.bisigrange = Float.parseFloat(edt_sigrange.getText().toString());
				
				mScanImageView.jni.setBIParams(GlobalVars.isBilateral,GlobalVars.biiter,GlobalVars.bifwidth,GlobalVars.bisigdomain,GlobalVars.bisigrange);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				GlobalVars.scanHanlder.sendEmptyMessage(3);
			}
		});
		
		btn_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				
				imm.hideSoftInputFromWindow(edt_iter.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_fwidth.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_sigdomain.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_sigrange.getWindowToken(), 0);
				adlg.cancel();
			}
		});
		
		adlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				Log.e("TimeCheck", "DLG DISMISS");
				InputMethodManager imm = (InputMethodManager) adlg.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				
				imm.hideSoftInputFromWindow(edt_iter.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_fwidth.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_sigdomain.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_sigrange.getWindowToken(), 0);

				adlg.cancel();
			}
		});

		adlg.setCanceledOnTouchOutside(true);
		adlg.show();
		
	}
    /**
     * Non-local means dialog reusing the bilateral layout: the first three fields edit nlmH, nlmTw
     * and nlmSw, the fourth bisigrange.
     */
    void showNLM() {

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (adlg != null) {
            adlg.cancel();

            adlg = null;
        }
        adlg = new Dialog(ctx);
        adlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        adlg.setContentView(R.layout.dlg_bil);
        adlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        adlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        adlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        adlg.getWindow().setGravity(Gravity.TOP | Gravity.LEFT);

        final EditText edt_iter = (EditText) adlg.findViewById(R.id.d_edt_iter);
        final EditText edt_fwidth = (EditText) adlg.findViewById(R.id.d_edt_fwidth);
        final EditText edt_sigdomain = (EditText) adlg.findViewById(R.id.d_edt_sigdomain);
        final EditText edt_sigrange = (EditText) adlg.findViewById(R.id.d_edt_sigrange);

        final Button btn_onoff = (Button) adlg.findViewById(R.id.d_btn_onoff);
        Button btn_apply = (Button) adlg.findViewById(R.id.d_btn_apply);
        Button btn_cancel = (Button) adlg.findViewById(R.id.d_btn_cancel);

        edt_iter.setText(GlobalVars.nlmH + "");
        edt_fwidth.setText(GlobalVars.nlmTw + "");
        edt_sigdomain.setText(GlobalVars.nlmSw + "");
        edt_sigrange.setText(GlobalVars.bisigrange + "");

        if (GlobalVars.isNLM) {
            btn_onoff.setTextColor(Color.GREEN);
            btn_onoff.setText("ON");
        }


        // Listeners



        btn_onoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GlobalVars.isNLM) {

                    btn_onoff.setTextColor(Color.RED);
                    btn_onoff.setText("OFF");
                    GlobalVars.isNLM = false;

                } else {
                    btn_onoff.setTextColor(Color.GREEN);
                    btn_onoff.setText("ON");
                    GlobalVars.isNLM = true;
                }
                GlobalVars.scanHanlder.sendEmptyMessage(3);
            }
        });
        btn_apply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Apply only updates the GlobalVars values and refreshes.
                GlobalVars.nlmH = Integer.parseInt(edt_iter.getText().toString());
                GlobalVars.nlmTw = Integer.parseInt(edt_fwidth.getText().toString());
                GlobalVars.nlmSw = Integer.parseInt(edt_sigdomain.getText().toString());
                GlobalVars.bisigrange = Float.parseFloat(edt_sigrange.getText().toString());

                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                GlobalVars.scanHanlder.sendEmptyMessage(3);
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(edt_iter.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(edt_fwidth.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(edt_sigdomain.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(edt_sigrange.getWindowToken(), 0);


                        adlg.cancel();

            }
        });
        adlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.e("TimeCheck", "DLG DISMISS");

                InputMethodManager imm = (InputMethodManager) adlg.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edt_iter.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(edt_fwidth.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(edt_sigdomain.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(edt_sigrange.getWindowToken(), 0);
                adlg.cancel();

            }
        });
        adlg.setCanceledOnTouchOutside(true);
        adlg.show();
    }
  /**
   * Reapplies filter settings; outside the phone layout it also rebuilds the filter panel hidden
   * and, for probe 1, the Doppler panel. Errors are logged.
   */
  public void setDevUI() {
      try {
          GlobalVars.setFilterSetting(GlobalVars.filteridx);
          if(GlobalVars.devType != 2) {
              setNLM(false);
              if(GlobalVars.probetype==1) {
                  setDopplerUI();
              }
          }
      } catch (Exception e) {
          e.printStackTrace();
      }

  }
	
	
    public void SaveRewind(boolean isDicom){

    }
    /**
     * true is the live state: TGC, dynamic range and gain controls work, and on tablets measure
     * and clear are dimmed to 0.3 and disabled while record is active. false is the frozen state
     * with the reverse. On the phone live also hides clear.
     */
    public void SetEnable(boolean b) {
        if(b) {
            section1.setEnabled(true);
            section2.setEnabled(true);
            section3.setEnabled(true);
            section4.setEnabled(true);
            vseek_bar.setEnabled(true);
            tgc1_left.setEnabled(true);
            tgc1_right.setEnabled(true);
            tgc2_left.setEnabled(true);
            tgc2_right.setEnabled(true);
            tgc3_left.setEnabled(true);
            tgc3_right.setEnabled(true);
            tgc4_left.setEnabled(true);
            tgc4_right.setEnabled(true);
            dr_left.setEnabled(true);
            dr_right.setEnabled(true);
            if(GlobalVars.devType != 2) {
                btn_Mesure.setVisibility(View.VISIBLE);
                btn_Mesure.setEnabled(false);
                btn_Mesure.setAlpha(0.3f);
                btn_clear.setVisibility(View.VISIBLE);
                btn_clear.setEnabled(false);
                btn_clear.setAlpha(0.3f);
                btn_record.setVisibility(View.VISIBLE);
                btn_record.setEnabled(true);
                btn_record.setAlpha(1.0f);
                btn_preset.setEnabled(true);
                btn_preset.setAlpha(1.0f);
                seek_gain.setEnabled(true);
                gain_left.setEnabled(true);
                gain_right.setEnabled(true);
            } else {
                btn_clear.setVisibility(View.GONE);

            }
        } else {
            section1.setEnabled(false);
            section2.setEnabled(false);
            section3.setEnabled(false);
            section4.setEnabled(false);
            vseek_bar.setEnabled(false);
            tgc1_left.setEnabled(false);
            tgc1_right.setEnabled(false);
            tgc2_left.setEnabled(false);
            tgc2_right.setEnabled(false);
            tgc3_left.setEnabled(false);
            tgc3_right.setEnabled(false);
            tgc4_left.setEnabled(false);
            tgc4_right.setEnabled(false);
            dr_left.setEnabled(false);
            dr_right.setEnabled(false);
            if(GlobalVars.devType != 2) {
                btn_Mesure.setVisibility(View.VISIBLE);
                btn_Mesure.setEnabled(true);
                btn_Mesure.setAlpha(1.0f);
                btn_clear.setVisibility(View.VISIBLE);
                btn_clear.setEnabled(true);
                btn_clear.setAlpha(1.0f);
                btn_record.setVisibility(View.VISIBLE);
                btn_record.setEnabled(false);
                btn_record.setAlpha(0.3f);
                btn_preset.setEnabled(true);
                btn_preset.setAlpha(1.0f);
                seek_gain.setEnabled(false);
                gain_left.setEnabled(false);
                gain_right.setEnabled(false);
            }
        }
    }

    /**
     * Hides every popup panel: directly, and through runOnUiThread, which runs at once when
     * already on the main thread. Tablets also reset the tab button backgrounds.
     */
    public void HideLayout() {
        if(GlobalVars.devType != 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ly_mesure.setVisibility(View.GONE);
                    ly_preset.setVisibility(View.GONE);
                    ly_clear.setVisibility(View.GONE);
                    ly_dummy.setVisibility(View.GONE);
                    ly_graymap.setVisibility(View.GONE);
                }
            });
            ly_mesure.setVisibility(View.GONE);
            ly_preset.setVisibility(View.GONE);
            ly_clear.setVisibility(View.GONE);
            ly_dummy.setVisibility(View.GONE);
            ly_graymap.setVisibility(View.GONE);
            btn_clear.setBackgroundResource(R.drawable.btn_default);
            btn_Mesure.setBackgroundResource(R.drawable.btn_default);
            btn_preset.setBackgroundResource(R.drawable.btn_default);
            btn_graymap.setBackgroundResource(R.drawable.btn_default);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ly_mesure.setVisibility(View.GONE);
                    ly_tgc.setVisibility(View.GONE);
                    ly_drange.setVisibility(View.GONE);
                    ly_clear.setVisibility(View.GONE);
                }
            });
            ly_mesure.setVisibility(View.GONE);
            ly_tgc.setVisibility(View.GONE);
            ly_drange.setVisibility(View.GONE);
            ly_clear.setVisibility(View.GONE);
        }
    }

    public void SetPresetUI() {
        // Listeners.
        rdoUserListener = new View.OnClickListener() {
            // Preset selection: the rdo_common button picks index 0 and rdo_user1..5 pick 1..5.
            // The preset's data is loaded into GlobalVars and the controls and device follow.
            @Override
            public void onClick(View v) {
            	int old_cur_user_idx = GlobalVars.curr_preset_user;
                switch (v.getId()) {
                case R.id.rdo_common:
                	GlobalVars.curr_preset_user = 0;
                    break;
                case R.id.rdo_user1:
                	GlobalVars.curr_preset_user = 1;
                    break;
                case R.id.rdo_user2:
                	GlobalVars.curr_preset_user = 2;
                    break;
                case R.id.rdo_user3:
                	GlobalVars.curr_preset_user = 3;
                    break;
                case R.id.rdo_user4:
                	GlobalVars.curr_preset_user = 4;
                    break;
                case R.id.rdo_user5:
                	GlobalVars.curr_preset_user = 5;
                    break;
                }
                // Presets are indexed as arrPreset[probe type][application][user].
                final UserPreset preset = GlobalVars.arrPreset.get(GlobalVars.probetype).get(GlobalVars.curr_preset_app).get(GlobalVars.curr_preset_user);
                Toast.makeText(ctx, "Preset " + preset.name + " selected.", Toast.LENGTH_SHORT).show();
                preset.LoadData();
                GlobalVars.setFilterSetting(GlobalVars.filteridx);
                HideLayout();
                seek_bright.setProgress(GlobalVars.GetBrightProgress());
                txt_bright.setText(GlobalVars.GetBrightString());
                seek_contrast.setProgress(GlobalVars.GetContrastProgress());
                txt_contrast.setText(GlobalVars.GetContrastString());
                // Tablets update gain (and re-send it) and the gray map highlight; the phone
                // updates its pager.
                if (GlobalVars.devType != 2) {
                	float per = (GlobalVars.gain / 255.0f) * 100;
	                seek_gain.setProgress((int)per);
	                txt_gain.setText(String.valueOf(((int)per)) + "%");
                	controlHander.sendEmptyMessage(55);
	                switch (GlobalVars.graymapid) {
	                case 0:
	                    btn_gamma0.setBackgroundResource(R.drawable.btn01_pressed);
	                    btn_gamma1.setBackgroundResource(R.drawable.btn_default);
	                    btn_gamma2.setBackgroundResource(R.drawable.btn_default);
	                    btn_gamma3.setBackgroundResource(R.drawable.btn_default);
	                    break;
	                case 1:
	                    btn_gamma0.setBackgroundResource(R.drawable.btn_default);
	                    btn_gamma1.setBackgroundResource(R.drawable.btn01_pressed);
	                    btn_gamma2.setBackgroundResource(R.drawable.btn_default);
	                    btn_gamma3.setBackgroundResource(R.drawable.btn_default);
	                    break;
	                case 2:
	                    btn_gamma0.setBackgroundResource(R.drawable.btn_default);
	                    btn_gamma1.setBackgroundResource(R.drawable.btn_default);
	                    btn_gamma2.setBackgroundResource(R.drawable.btn01_pressed);
	                    btn_gamma3.setBackgroundResource(R.drawable.btn_default);
	                    break;
	                case 3:
	                    btn_gamma0.setBackgroundResource(R.drawable.btn_default);
	                    btn_gamma1.setBackgroundResource(R.drawable.btn_default);
	                    btn_gamma2.setBackgroundResource(R.drawable.btn_default);
	                    btn_gamma3.setBackgroundResource(R.drawable.btn01_pressed);
	                    break;
	                }
                }
                else {
                	mPagerAdapter.ChangeViewStatus();
                }
                
                // send frequency change
                if(GlobalVars.probetype != 0){
                	// Probe 0 is skipped when sending the preset's frequency.
                	Packet packet = new Packet();
                	packet.WriteFrequency((byte)GlobalVars.freqIdx);
                	if(GlobalVars.controlSocket != null) {
                		GlobalVars.controlSocket.SendData(packet.toByte());
                	}
                }
                
                // With the device ready the previous settings are backed up, the controls
                // refreshed and the full device settings sent.
                if (GlobalVars.isReady) {
                	GlobalVars.backupVars();
                    section1.setProgress(GlobalVars.tgc[0]);
                    section2.setProgress(GlobalVars.tgc[1]);
                    section3.setProgress(GlobalVars.tgc[2]);
                    section4.setProgress(GlobalVars.tgc[3]);
                    txt_sec1.setText(GlobalVars.tgc[0] + "%");
                    txt_sec2.setText(GlobalVars.tgc[1] + "%");
                    txt_sec3.setText(GlobalVars.tgc[2] + "%");
                    txt_sec4.setText(GlobalVars.tgc[3] + "%");

                    vseek_bar.setProgress(((int) GlobalVars.dr - 30) / 6);
                    txt_drange.setText(GlobalVars.dr + "db");
                    mSideRuler.setFL(GlobalVars.fl);
                    mSideRuler.setDp((int) GlobalVars.depth);
                    
                    //control packet send
					Packet packet = new Packet();
					packet.WriteDevSetting();
					if(GlobalVars.controlSocket != null) {
						GlobalVars.controlSocket.SendData(packet.toByte());
	                }
                    scanHanlder.sendEmptyMessage(3);
                }
            }
        };
        
        // Application type buttons only trigger a refresh, the settings reload of case 13000 and
        // the device UI rebuild of 12352.
        rdoTypeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scanHanlder.sendEmptyMessage(3);
				scanHanlder.sendEmptyMessage(13000);
				scanHanlder.sendEmptyMessage(12352);
				seek_bright.setProgress(GlobalVars.GetBrightProgress());
				txt_bright.setText(GlobalVars.GetBrightString());
				seek_contrast.setProgress(GlobalVars.GetContrastProgress());
				txt_contrast.setText(GlobalVars.GetContrastString());
			}
		};
		
		View mCursorLayout = ly_preset;
        // Attaching listeners
        btn_save_preset = (Button) mCursorLayout.findViewById(R.id.btn_save_preset);
        // Save preset: a dialog lists user presets 1..5 by name, "Preset n" when a name is empty;
        // picking one opens PresetEdit for that slot.
        btn_save_preset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adlg != null) {
                    adlg.cancel();
                    adlg = null;
                }

                adlg = new Dialog(ctx);
                adlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                adlg.setContentView(R.layout.dlg_savepreset);
                
                final Button btn_user1 = (Button) adlg.findViewById(R.id.d_btn_user1);
                final Button btn_user2 = (Button) adlg.findViewById(R.id.d_btn_user2);
                final Button btn_user3 = (Button) adlg.findViewById(R.id.d_btn_user3);
                final Button btn_user4 = (Button) adlg.findViewById(R.id.d_btn_user4);
                final Button btn_user5 = (Button) adlg.findViewById(R.id.d_btn_user5);
                ArrayList<UserPreset> arrpreset = GlobalVars.arrPreset.get(GlobalVars.probetype).get(GlobalVars.curr_preset_app);
                String name = arrpreset.get(1).name;
                if (name.equals("")) name = "Preset 1";
                btn_user1.setText("" + name);
                name = arrpreset.get(2).name;
                if (name.equals("")) name = "Preset 2";
                btn_user2.setText("" + name);
                name = arrpreset.get(3).name;
                if (name.equals("")) name = "Preset 3";
                btn_user3.setText("" + name);
                name = arrpreset.get(4).name;
                if (name.equals("")) name = "Preset 4";
                btn_user4.setText("" + name);
                name = arrpreset.get(5).name;
                if (name.equals("")) name = "Preset 5";
                btn_user5.setText("" + name);

                final Button btn_cancel = (Button) adlg.findViewById(R.id.d_btn_cancel);
                
                btn_user1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PresetEdit(1);
                    }
                });
                btn_user2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PresetEdit(2);
                    }
                });
                btn_user3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PresetEdit(3);
                    }
                });
                btn_user4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PresetEdit(4);
                    }
                });
                btn_user5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PresetEdit(5);
                    }
                });

                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adlg.cancel();
                    }
                });

                adlg.setCanceledOnTouchOutside(true);
                adlg.show();
            }
        });

        rdo_user1 = (Button) mCursorLayout.findViewById(R.id.rdo_user1);
        rdo_user2 = (Button) mCursorLayout.findViewById(R.id.rdo_user2);
        rdo_user3 = (Button) mCursorLayout.findViewById(R.id.rdo_user3);
        rdo_user4 = (Button) mCursorLayout.findViewById(R.id.rdo_user4);
        rdo_user5 = (Button) mCursorLayout.findViewById(R.id.rdo_user5);
        rdo_common = (Button) mCursorLayout.findViewById(R.id.rdo_common);

        // Preset buttons show the names, empty names are replaced by "Preset n" and written back
        // into the preset objects; slot 0 is always named "Default 1".
        ArrayList<UserPreset> arrpreset = GlobalVars.arrPreset.get(GlobalVars.probetype).get(GlobalVars.curr_preset_app);
        String name = arrpreset.get(1).name;
        if (name.equals("")) name = "Preset 1";
        arrpreset.get(1).name = name;
        rdo_user1.setText("" + name);
        name = arrpreset.get(2).name;
        if (name.equals("")) name = "Preset 2";
        arrpreset.get(2).name = name;
        rdo_user2.setText("" + name);
        name = arrpreset.get(3).name;
        if (name.equals("")) name = "Preset 3";
        arrpreset.get(3).name = name;
        rdo_user3.setText("" + name);
        name = arrpreset.get(4).name;
        if (name.equals("")) name = "Preset 4";
        arrpreset.get(4).name = name;
        rdo_user4.setText("" + name);
        name = arrpreset.get(5).name;
        if (name.equals("")) name = "Preset 5";
        arrpreset.get(5).name = name;
        rdo_user5.setText("" + name);
        arrpreset.get(0).name = "Default 1";
        rdo_common.setText("Default 1");

        rdo_general = (RadioButton) mCursorLayout.findViewById(R.id.rdo_gn);
        rdo_ob = (RadioButton) mCursorLayout.findViewById(R.id.rdo_ob);
        rdo_gy = (RadioButton) mCursorLayout.findViewById(R.id.rdo_gy);

        rdo_user1.setOnClickListener(rdoUserListener);
        rdo_user2.setOnClickListener(rdoUserListener);
        rdo_user3.setOnClickListener(rdoUserListener);
        rdo_user4.setOnClickListener(rdoUserListener);
        rdo_user5.setOnClickListener(rdoUserListener);
        rdo_common.setOnClickListener(rdoUserListener);
        rdo_general.setOnClickListener(rdoTypeListener);
        rdo_ob.setOnClickListener(rdoTypeListener);
        rdo_gy.setOnClickListener(rdoTypeListener);

        // The application radio buttons and the gray map follow the stored state; each gray map
        // case also sets gamma and sigmoid like the gray map buttons.
        switch (GlobalVars.curr_preset_user) {
         default:
            switch (GlobalVars.curr_preset_app) {
            case 0:
                rdo_general.setChecked(true);
                rdo_ob.setChecked(false);
                rdo_gy.setChecked(false);
                break;
            case 1:
                rdo_general.setChecked(false);
                rdo_ob.setChecked(true);
                rdo_gy.setChecked(false);
                break;
            case 2:
                rdo_general.setChecked(false);
                rdo_ob.setChecked(false);
                rdo_gy.setChecked(true);
                break;
            }

            switch (GlobalVars.graymapid) {
            case 0:
                btn_gamma0.setBackgroundResource(R.drawable.btn01_pressed);
                btn_gamma1.setBackgroundResource(R.drawable.btn_default);
                btn_gamma2.setBackgroundResource(R.drawable.btn_default);
                btn_gamma3.setBackgroundResource(R.drawable.btn_default);
                GlobalVars.graymapid = 0;
                GlobalVars.gamma = 1.0f;
                GlobalVars.sigmoid = 0;
                break;
            case 1:
                btn_gamma0.setBackgroundResource(R.drawable.btn_default);
                btn_gamma1.setBackgroundResource(R.drawable.btn01_pressed);
                btn_gamma2.setBackgroundResource(R.drawable.btn_default);
                btn_gamma3.setBackgroundResource(R.drawable.btn_default);
                GlobalVars.graymapid = 1;
                GlobalVars.gamma = 1.6f;
                GlobalVars.sigmoid = 0;
                break;
            case 2:
                btn_gamma0.setBackgroundResource(R.drawable.btn_default);
                btn_gamma1.setBackgroundResource(R.drawable.btn_default);
                btn_gamma2.setBackgroundResource(R.drawable.btn01_pressed);
                btn_gamma3.setBackgroundResource(R.drawable.btn_default);
                GlobalVars.graymapid = 2;
                GlobalVars.gamma = 2.0f;
                GlobalVars.sigmoid = 0.0f;
                break;
            case 3:
                btn_gamma0.setBackgroundResource(R.drawable.btn_default);
                btn_gamma1.setBackgroundResource(R.drawable.btn_default);
                btn_gamma2.setBackgroundResource(R.drawable.btn_default);
                btn_gamma3.setBackgroundResource(R.drawable.btn01_pressed);
                GlobalVars.graymapid = 3;
                GlobalVars.gamma = 1.5f;
                GlobalVars.sigmoid = 7.4f;
                break;
            }
            break;
        }
    }

    /**
     * Refreshes the preset button names and writes all presets to preferences in the same nested
     * form as onDestroy; errors are logged.
     */
    public void SavePreset() {
        try {
            ArrayList<UserPreset> arrpreset = GlobalVars.arrPreset.get(GlobalVars.probetype).get(GlobalVars.curr_preset_app);
            String name = arrpreset.get(1).name;
            if (name.equals("")) name = "Preset 1";
            rdo_user1.setText("" + name);
            name = arrpreset.get(2).name;
            if (name.equals("")) name = "Preset 2";
            rdo_user2.setText("" + name);
            name = arrpreset.get(3).name;
            if (name.equals("")) name = "Preset 3";
            rdo_user3.setText("" + name);
            name = arrpreset.get(4).name;
            if (name.equals("")) name = "Preset 4";
            rdo_user4.setText("" + name);
            name = arrpreset.get(5).name;
            if (name.equals("")) name = "Preset 5";
            rdo_user5.setText("" + name);
            arrpreset.get(0).name = "Default 1";
            rdo_common.setText("Default 1");
            SharedPreferences Presetprefs = ctx.getSharedPreferences("Preset", 0);
            SharedPreferences.Editor peditor = Presetprefs.edit();
            JSONArray arrPresetType = new JSONArray();
            for (int i = 0; i < GlobalVars.arrPreset.size(); i++) {
                JSONArray arrPresetApp = new JSONArray();
                for (int j = 0; j < GlobalVars.arrPreset.get(i).size(); j++) {
                    JSONArray arrPresetUser = new JSONArray();
                    for (int k = 0; k < GlobalVars.arrPreset.get(i).get(j).size(); k++) {
                        arrPresetUser.put(GlobalVars.arrPreset.get(i).get(j).get(k).getJsonData());
                    }
                    arrPresetApp.put(arrPresetUser);
                }
                arrPresetType.put(arrPresetApp);
            }
            peditor.putString("PresetData", arrPresetType.toString());
            peditor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Name dialog for user preset idx. OK makes idx the current preset, stores the settings under
     * the typed name, persists everything and closes both this dialog and the save dialog in adlg.
     */
    public void PresetEdit(final int idx) {
        try {
            final Dialog dlg = new Dialog(ctx);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setContentView(R.layout.dlg_editcancel);

            final InputMethodManager mImm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            
            TextView title = (TextView) dlg.findViewById(R.id.d_txt_title);
            title.setText("Preset Name");
            final EditText edt_name = (EditText) dlg.findViewById(R.id.d_edt_content);
            ArrayList<UserPreset> arrpreset = GlobalVars.arrPreset.get(GlobalVars.probetype).get(GlobalVars.curr_preset_app);
            String name = arrpreset.get(idx).name;
            if (name.equals("")) name = "Preset " + idx;
            edt_name.setText(name);

            final Button btn_ok = (Button) dlg.findViewById(R.id.d_btn_ok);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	int old_cur_user = GlobalVars.curr_preset_user;
                	GlobalVars.curr_preset_user = idx;
                    GlobalVars.arrPreset.get(GlobalVars.probetype).get(GlobalVars.curr_preset_app).get(idx).SaveData("" + edt_name.getText().toString());
                    // save preset preference
                    SavePreset();
                    mImm.hideSoftInputFromWindow(edt_name.getWindowToken(), 0);
                    dlg.dismiss();
                    Toast.makeText(ctx, "Preset " + GlobalVars.arrPreset.get(GlobalVars.probetype).get(GlobalVars.curr_preset_app).get(idx).name + " saved.", Toast.LENGTH_SHORT).show();
                    adlg.cancel();
                }
            });

            final Button btn_cancel = (Button) dlg.findViewById(R.id.d_btn_cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mImm.hideSoftInputFromWindow(edt_name.getWindowToken(), 0);
                    dlg.dismiss();
                }
            });
            dlg.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Draws the frame at a rewind position and deletes measurements.
	 */
	public void RewindSeek(int progress) {
		RewindSeek(progress, true);
	}
    public void RewindSeek(int progress, boolean mesureDel) {
    	// Copies isFreeze into a local so the whole call sees one value.
    	final boolean isFreeze = this.isFreeze;
        try {
            if (isFreeze) {
            	// Only works while frozen; an empty ring makes getData return null, the null
            	// access throws and the catch logs it.
            	FrameData fdata = getData(progress);
            	boolean isRender = false;
            	// A B-mode frame restores the TGC, dynamic range, reverse flag, depth and focal
            	// length it was taken with; setLive later undoes this through restoreVars.
            	if(fdata.bdata != null) {
            		GlobalVars.tgc[0] = fdata.tgc1;
            		GlobalVars.tgc[1] = fdata.tgc2;
            		GlobalVars.tgc[2] = fdata.tgc3;
            		GlobalVars.tgc[3] = fdata.tgc4;
            		GlobalVars.dr = fdata.dr;
            		GlobalVars.isReverse = fdata.reverse;
		            if(GlobalVars.depth != fdata.depth) {
		            	// A frame depth outside 2..20 returns before drawing; a focal length
		            	// outside 1..19 is just not applied.
		            	if(fdata.depth < 2 || fdata.depth >= 21) return;
		            	GlobalVars.depth = fdata.depth;
		            }
		            if(fdata.fl >= 1 && fdata.fl < 20) GlobalVars.fl = fdata.fl;
            		// mesureDel false, used by onResume, keeps the measurements.
            		if(mesureDel) mLineView.DeleteAll(false);

        			Log.e("TimeCheck", "imagePacketRecievedByte rewindseek");
            		isRender = true;
            		// The scale view draws colour only for frames that carry colour data.
            		if(fdata.cdata != null) {
		            	mScaleView.isDrawDopplerColor = true;
		            	mScaleView.invalidate();
		            } else {
		            	mScaleView.isDrawDopplerColor = false;
		            	mScaleView.invalidate();
		            }
            		if(progress < seek_rewind.getMax() - 1) {
		            	FrameData Temp = getData(progress + 1);
		            	if(Temp.cdata != null) {
		            	}
		            }
            	}else if(fdata.cdata != null) {
            		// A colour-only frame is drawn too.
            		isRender = true;
            		if(mesureDel) mLineView.DeleteAll(false);
            	}
            	if(isRender) imagePacketRecievedByte(fdata, 0);
            	scanHanlder.sendEmptyMessage(3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Marks page dot 0, 1 or 2 as selected and the others as normal; the dots are looked up if
	 * they were not set yet.
	 */
	void setImagePage(int position) {
		if (img_p1 == null)
			img_p1 = (ImageView) findViewById(R.id.img_page1);
		if (img_p2 == null)
			img_p2 = (ImageView) findViewById(R.id.img_page2);
		if (img_p3 == null)
			img_p3 = (ImageView) findViewById(R.id.img_page3);

		switch (position) {
		case 0:
			img_p1.setImageResource(R.drawable.btn_check0_tch);
			img_p2.setImageResource(R.drawable.btn_check0_nor);
			img_p3.setImageResource(R.drawable.btn_check0_nor);
			break;
		case 1:
			img_p1.setImageResource(R.drawable.btn_check0_nor);
			img_p2.setImageResource(R.drawable.btn_check0_tch);
			img_p3.setImageResource(R.drawable.btn_check0_nor);
			break;
		case 2:
			img_p1.setImageResource(R.drawable.btn_check0_nor);
			img_p2.setImageResource(R.drawable.btn_check0_nor);
			img_p3.setImageResource(R.drawable.btn_check0_tch);
			break;
		}
	}

	/**
	 * Looks up and wires the filter panel; isshow shows it outside the phone layout, otherwise it
	 * is hidden. Checkboxes and sliders start from GlobalVars values.
	 */
	public void setNLM(boolean isshow) {
		ly_filter = (LinearLayout) findViewById(R.id.ly_filter);
		if (isshow) {
			if (ly_filter != null && GlobalVars.devType != 2) {
				ly_filter.setVisibility(View.VISIBLE);
			}
		} else {
			if (ly_filter != null) {
				ly_filter.setVisibility(View.GONE);
			}
		}

		btn_screc = (ToggleButton) findViewById(R.id.btn_screc);
		btn_screc.setVisibility(View.GONE);
		btn_screc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		chk_nlm = (CheckBox) findViewById(R.id.chk_nlm);
		chk_nlm2 = (CheckBox) findViewById(R.id.chk_nlm2);

		chk_prebnw = (CheckBox) findViewById(R.id.chk_prebnw);
		chk_postbnw = (CheckBox) findViewById(R.id.chk_postbnw);

		chk_lap1024 = (CheckBox) findViewById(R.id.chk_lap1024);
		chk_scaled1024 = (CheckBox) findViewById(R.id.chk_scaled1024);
		chk_1024 = (CheckBox) findViewById(R.id.chk_1024);
		chk_is512 = (CheckBox) findViewById(R.id.chk_is512);
		chk_is256 = (CheckBox) findViewById(R.id.chk_is256);
		chk_same = (CheckBox) findViewById(R.id.chk_same);
		chk_isPreFilter = (CheckBox) findViewById(R.id.chk_isPreFilter);

		chk_is512.setChecked(GlobalVars.is512);
		chk_is256.setChecked(GlobalVars.is256);
		chk_same.setChecked(GlobalVars.isSame);
		chk_nlm.setChecked(GlobalVars.isNLM);
		chk_nlm2.setChecked(GlobalVars.isNLM2);

		chk_prebnw.setChecked(GlobalVars.prebnw);
		chk_postbnw.setChecked(GlobalVars.isBnh);

		chk_lap1024.setChecked(GlobalVars.lap1024);
		chk_scaled1024.setChecked(GlobalVars.scaled1024);

		chk_1024.setChecked(GlobalVars.chk_1024);
		chk_isPreFilter.setChecked(GlobalVars.isPreFilter);

		// Each checkbox writes its flag, then a refresh and re-render show the change at once. The
		// 512, 256 and "same" options also reload the slider values; "same" reapplies the filter
		// preset first.
		CompoundButton.OnCheckedChangeListener chklistener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				switch (buttonView.getId()) {

				case R.id.chk_is512:
					GlobalVars.is512 = isChecked;
					Log.e("TimeCheck", " is512 : " + GlobalVars.is512);
					setFilterParams();
					break;

				case R.id.chk_is256:
					GlobalVars.is256 = isChecked;
					Log.e("TimeCheck", " is256 : " + GlobalVars.is256);
					setFilterParams();
					break;

				case R.id.chk_nlm:
					GlobalVars.isNLM = isChecked;
					break;
				case R.id.chk_nlm2:
					GlobalVars.isNLM2 = isChecked;
					break;
				case R.id.chk_prebnw:
					GlobalVars.prebnw = isChecked;
					break;
				case R.id.chk_postbnw:
					GlobalVars.isBnh = isChecked;
					break;
				case R.id.chk_lap1024:
					GlobalVars.lap1024 = isChecked;
					break;
				case R.id.chk_scaled1024:
					GlobalVars.scaled1024 = isChecked;
					break;
				case R.id.chk_1024:
					GlobalVars.chk_1024 = isChecked;
					break;
				case R.id.chk_isPreFilter:
					GlobalVars.isPreFilter = isChecked;
					break;
				case R.id.chk_same:
					GlobalVars.isSame = isChecked;
					Log.e("TimeCheck", " isSame : " + GlobalVars.isSame);
					GlobalVars.setFilterSetting(GlobalVars.filteridx);
					setFilterParams();
					break;
				}

				scanHanlder.sendEmptyMessage(3);
				try {
					mScanImageView.refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		chk_nlm.setOnCheckedChangeListener(chklistener);
		chk_nlm2.setOnCheckedChangeListener(chklistener);

		chk_prebnw.setOnCheckedChangeListener(chklistener);
		chk_postbnw.setOnCheckedChangeListener(chklistener);

		chk_lap1024.setOnCheckedChangeListener(chklistener);
		chk_scaled1024.setOnCheckedChangeListener(chklistener);
		chk_1024.setOnCheckedChangeListener(chklistener);

		chk_is512.setOnCheckedChangeListener(chklistener);
		chk_is256.setOnCheckedChangeListener(chklistener);
		chk_same.setOnCheckedChangeListener(chklistener);
		chk_isPreFilter.setOnCheckedChangeListener(chklistener);

		txt_proctime = (TextView) findViewById(R.id.txt_proctime);

		txt_py1_h = (TextView) findViewById(R.id.txt_py1_h);
		txt_py1_tw = (TextView) findViewById(R.id.txt_py1_tw);
		txt_py1_sw = (TextView) findViewById(R.id.txt_py1_sw);
		txt_py1_g = (TextView) findViewById(R.id.txt_py1_g);
		txt_py1_w = (TextView) findViewById(R.id.txt_py1_w);

		txt_py2_h = (TextView) findViewById(R.id.txt_py2_h);
		txt_py2_tw = (TextView) findViewById(R.id.txt_py2_tw);
		txt_py2_sw = (TextView) findViewById(R.id.txt_py2_sw);
		txt_py2_g = (TextView) findViewById(R.id.txt_py2_g);
		txt_py2_w = (TextView) findViewById(R.id.txt_py2_w);

		txt_py3_h = (TextView) findViewById(R.id.txt_py3_h);
		txt_py3_tw = (TextView) findViewById(R.id.txt_py3_tw);
		txt_py3_sw = (TextView) findViewById(R.id.txt_py3_sw);
		txt_py3_g = (TextView) findViewById(R.id.txt_py3_g);
		txt_py3_w = (TextView) findViewById(R.id.txt_py3_w);

		txt_lap1024 = (TextView) findViewById(R.id.txt_lap1024);
		txt_fav = (TextView) findViewById(R.id.txt_fav);
		txt_bnw = (TextView) findViewById(R.id.txt_bnw);

		seek_py1_h = (SeekBar) findViewById(R.id.seek_py1_h);
		seek_py1_tw = (SeekBar) findViewById(R.id.seek_py1_tw);
		seek_py1_sw = (SeekBar) findViewById(R.id.seek_py1_sw);
		seek_py1_g = (SeekBar) findViewById(R.id.seek_py1_g);
		seek_py1_w = (SeekBar) findViewById(R.id.seek_py1_w);

		seek_py2_h = (SeekBar) findViewById(R.id.seek_py2_h);
		seek_py2_tw = (SeekBar) findViewById(R.id.seek_py2_tw);
		seek_py2_sw = (SeekBar) findViewById(R.id.seek_py2_sw);
		seek_py2_g = (SeekBar) findViewById(R.id.seek_py2_g);
		seek_py2_w = (SeekBar) findViewById(R.id.seek_py2_w);

		seek_py3_h = (SeekBar) findViewById(R.id.seek_py3_h);
		seek_py3_tw = (SeekBar) findViewById(R.id.seek_py3_tw);
		seek_py3_sw = (SeekBar) findViewById(R.id.seek_py3_sw);
		seek_py3_g = (SeekBar) findViewById(R.id.seek_py3_g);
		seek_py3_w = (SeekBar) findViewById(R.id.seek_py3_w);

		seek_lap1024 = (SeekBar) findViewById(R.id.seek_lap1024);
		seek_fav = (SeekBar) findViewById(R.id.seek_fav);
		seek_bnw = (SeekBar) findViewById(R.id.seek_bnw);

		// seekbar max

		seek_py1_h.setMax(20);
		// Slider ranges: h, tw and sw 0..20, g 0..7, w 0..10, lap1024 0..10, fav 0..100, bnw
		// 0..40.
		seek_py1_tw.setMax(20);
		seek_py1_sw.setMax(20);
		seek_py1_g.setMax(7);
		seek_py1_w.setMax(10);

		seek_py2_h.setMax(20);
		seek_py2_tw.setMax(20);
		seek_py2_sw.setMax(20);
		seek_py2_g.setMax(7);
		seek_py2_w.setMax(10);

		seek_py3_h.setMax(20);
		seek_py3_tw.setMax(20);
		seek_py3_sw.setMax(20);
		seek_py3_g.setMax(7);
		seek_py3_w.setMax(10);

		seek_lap1024.setMax(10);
		seek_fav.setMax(100);
		seek_bnw.setMax(40);

		rd_fmode0 = (RadioButton) findViewById(R.id.rd_fmode0);
		rd_fmode1 = (RadioButton) findViewById(R.id.rd_fmode1);
		rd_fmode2 = (RadioButton) findViewById(R.id.rd_fmode2);
		rd_fmode3 = (RadioButton) findViewById(R.id.rd_fmode3);

		rd_fmode7 = (RadioButton) findViewById(R.id.rd_fmode7);
		rd_fmode8 = (RadioButton) findViewById(R.id.rd_fmode8);
		rd_fmode9 = (RadioButton) findViewById(R.id.rd_fmode9);

		rd_fmode10 = (RadioButton) findViewById(R.id.rd_fmode10);
		rd_fmode11 = (RadioButton) findViewById(R.id.rd_fmode11);

		// Filter mode buttons set GlobalVars.filteridx, load that filter's settings and redraw:
		// modes 0..3 select 0..3, 7..9 select 1..3 again, 10 selects 4 and 11 selects 5.
		rd_fmode0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVars.filteridx = 0;
				GlobalVars.setFilterSetting(GlobalVars.filteridx);
				setFilterParams();
				scanHanlder.sendEmptyMessage(3);
				try {
					mScanImageView.refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		rd_fmode1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVars.filteridx = 1;
				GlobalVars.setFilterSetting(GlobalVars.filteridx);
				setFilterParams();
				scanHanlder.sendEmptyMessage(3);
				try {
					mScanImageView.refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		rd_fmode2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVars.filteridx = 2;
				GlobalVars.setFilterSetting(GlobalVars.filteridx);
				setFilterParams();
				scanHanlder.sendEmptyMessage(3);
				try {
					mScanImageView.refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		rd_fmode3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVars.filteridx = 3;
				GlobalVars.setFilterSetting(GlobalVars.filteridx);
				setFilterParams();
				scanHanlder.sendEmptyMessage(3);
				try {
					mScanImageView.refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		rd_fmode7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVars.filteridx = 1;
				GlobalVars.setFilterSetting(GlobalVars.filteridx);
				setFilterParams();
				scanHanlder.sendEmptyMessage(3);
				try {
					mScanImageView.refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		rd_fmode8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVars.filteridx = 2;
				GlobalVars.setFilterSetting(GlobalVars.filteridx);
				setFilterParams();
				scanHanlder.sendEmptyMessage(3);
				try {
					mScanImageView.refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		rd_fmode9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVars.filteridx = 3;
				GlobalVars.setFilterSetting(GlobalVars.filteridx);
				setFilterParams();
				scanHanlder.sendEmptyMessage(3);
				try {
					mScanImageView.refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		rd_fmode10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVars.filteridx = 4;
				GlobalVars.setFilterSetting(GlobalVars.filteridx);
				setFilterParams();
				scanHanlder.sendEmptyMessage(3);
				try {
					mScanImageView.refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		rd_fmode11.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVars.filteridx = 5;
				GlobalVars.setFilterSetting(GlobalVars.filteridx);
				setFilterParams();
				scanHanlder.sendEmptyMessage(3);
				try {
					mScanImageView.refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Without a fromUser check, setProgress calls from setFilterParams also run this listener,
		// rewriting the same values and refreshing.
		SeekBar.OnSeekBarChangeListener seeklistener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				switch (seekBar.getId()) {
				case R.id.seek_py1_h:
					GlobalVars.txt_py1_h = progress;
					txt_py1_h.setText("" + progress);
					break;
				case R.id.seek_py1_tw:
					GlobalVars.txt_py1_tw = progress;
					txt_py1_tw.setText("" + progress);
					break;
				case R.id.seek_py1_sw:
					GlobalVars.txt_py1_sw = progress;
					txt_py1_sw.setText("" + progress);
					break;
				case R.id.seek_py1_g:
					GlobalVars.txt_py1_g = progress;
					txt_py1_g.setText("" + progress);
					break;
				case R.id.seek_py1_w:
					GlobalVars.txt_py1_w = progress;
					txt_py1_w.setText("" + progress);
					break;
				case R.id.seek_py2_h:
					GlobalVars.txt_py2_h = progress;
					txt_py2_h.setText("" + progress);
					break;
				case R.id.seek_py2_tw:
					GlobalVars.txt_py2_tw = progress;
					txt_py2_tw.setText("" + progress);
					break;
				case R.id.seek_py2_sw:
					GlobalVars.txt_py2_sw = progress;
					txt_py2_sw.setText("" + progress);
					break;
				case R.id.seek_py2_g:
					GlobalVars.txt_py2_g = progress;
					txt_py2_g.setText("" + progress);
					break;
				case R.id.seek_py2_w:
					GlobalVars.txt_py2_w = progress;
					txt_py2_w.setText("" + progress);
					break;
				case R.id.seek_lap1024:
					GlobalVars.txt_lap1024 = progress;
					txt_lap1024.setText("" + progress);
					break;
				case R.id.seek_py3_h:
					GlobalVars.txt_py3_h = progress;
					txt_py3_h.setText("" + progress);
					break;
				case R.id.seek_py3_tw:
					GlobalVars.txt_py3_tw = progress;
					txt_py3_tw.setText("" + progress);
					break;
				case R.id.seek_py3_sw:
					GlobalVars.txt_py3_sw = progress;
					txt_py3_sw.setText("" + progress);
					break;
				case R.id.seek_py3_g:
					GlobalVars.txt_py3_g = progress;
					txt_py3_g.setText("" + progress);
					break;
				case R.id.seek_py3_w:
					GlobalVars.txt_py3_w = progress;
					txt_py3_w.setText("" + progress);
					break;
				case R.id.seek_bnw:
					GlobalVars.BnWth = progress;
					txt_bnw.setText("" + progress);
					break;
				case R.id.seek_fav:
					GlobalVars.FavVal = progress;
					txt_fav.setText("" + progress);
					break;
				}

				scanHanlder.sendEmptyMessage(3);
				try {
					mScanImageView.refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		seek_py1_h.setOnSeekBarChangeListener(seeklistener);
		seek_py1_tw.setOnSeekBarChangeListener(seeklistener);
		seek_py1_sw.setOnSeekBarChangeListener(seeklistener);
		seek_py1_g.setOnSeekBarChangeListener(seeklistener);
		seek_py1_w.setOnSeekBarChangeListener(seeklistener);

		seek_py2_h.setOnSeekBarChangeListener(seeklistener);
		seek_py2_tw.setOnSeekBarChangeListener(seeklistener);
		seek_py2_sw.setOnSeekBarChangeListener(seeklistener);
		seek_py2_g.setOnSeekBarChangeListener(seeklistener);
		seek_py2_w.setOnSeekBarChangeListener(seeklistener);

		seek_py3_h.setOnSeekBarChangeListener(seeklistener);
		seek_py3_tw.setOnSeekBarChangeListener(seeklistener);
		seek_py3_sw.setOnSeekBarChangeListener(seeklistener);
		seek_py3_g.setOnSeekBarChangeListener(seeklistener);
		seek_py3_w.setOnSeekBarChangeListener(seeklistener);

		seek_lap1024.setOnSeekBarChangeListener(seeklistener);
		seek_fav.setOnSeekBarChangeListener(seeklistener);
		seek_bnw.setOnSeekBarChangeListener(seeklistener);

		// Loads the current filter into GlobalVars and pushes it into the controls.
		GlobalVars.setFilterSetting(GlobalVars.filteridx);
		setFilterParams();
	}

	/**
	 * Copies filter values from GlobalVars into the sliders, labels and checkboxes.
	 */
	public void setFilterParams() {
		seek_py1_h.setProgress(GlobalVars.txt_py1_h);
		seek_py1_tw.setProgress(GlobalVars.txt_py1_tw);
		seek_py1_sw.setProgress(GlobalVars.txt_py1_sw);
		seek_py1_g.setProgress(GlobalVars.txt_py1_g);
		seek_py1_w.setProgress(GlobalVars.txt_py1_w);

		seek_py2_h.setProgress(GlobalVars.txt_py2_h);
		seek_py2_tw.setProgress(GlobalVars.txt_py2_tw);
		seek_py2_sw.setProgress(GlobalVars.txt_py2_sw);
		seek_py2_g.setProgress(GlobalVars.txt_py2_g);
		seek_py2_w.setProgress(GlobalVars.txt_py2_w);

		seek_py3_h.setProgress(GlobalVars.txt_py3_h);
		seek_py3_tw.setProgress(GlobalVars.txt_py3_tw);
		seek_py3_sw.setProgress(GlobalVars.txt_py3_sw);
		seek_py3_g.setProgress(GlobalVars.txt_py3_g);
		seek_py3_w.setProgress(GlobalVars.txt_py3_w);
		seek_lap1024.setProgress(GlobalVars.txt_lap1024);

		txt_py1_h.setText("" + GlobalVars.txt_py1_h);
		txt_py1_tw.setText("" + GlobalVars.txt_py1_tw);
		txt_py1_sw.setText("" + GlobalVars.txt_py1_sw);
		txt_py1_g.setText("" + GlobalVars.txt_py1_g);
		txt_py1_w.setText("" + GlobalVars.txt_py1_w);
		txt_py2_h.setText("" + GlobalVars.txt_py2_h);
		txt_py2_tw.setText("" + GlobalVars.txt_py2_tw);
		txt_py2_sw.setText("" + GlobalVars.txt_py2_sw);
		txt_py2_g.setText("" + GlobalVars.txt_py2_g);
		txt_py2_w.setText("" + GlobalVars.txt_py2_w);
		txt_py3_h.setText("" + GlobalVars.txt_py3_h);
		txt_py3_tw.setText("" + GlobalVars.txt_py3_tw);
		txt_py3_sw.setText("" + GlobalVars.txt_py3_sw);
		txt_py3_g.setText("" + GlobalVars.txt_py3_g);
		txt_py3_w.setText("" + GlobalVars.txt_py3_w);
		txt_lap1024.setText("" + GlobalVars.txt_lap1024);

		chk_1024.setChecked(GlobalVars.chk_1024);
		chk_lap1024.setChecked(GlobalVars.lap1024);
		chk_postbnw.setChecked(GlobalVars.isBnh);
		chk_prebnw.setChecked(GlobalVars.prebnw);
		chk_is256.setChecked(GlobalVars.is256);
		chk_is512.setChecked(GlobalVars.is512);
		seek_bnw.setProgress(GlobalVars.BnWth);
		seek_fav.setProgress(GlobalVars.FavVal);
		txt_bnw.setText("" + GlobalVars.BnWth);
		txt_fav.setText("" + GlobalVars.FavVal);
	}

	/**
	 * Fills the Doppler controls from GlobalVars.dopplerParam after the device sends new values;
	 * missing views make it throw and the exception is logged.
	 */
	public void RefreshDopplerUI() {
		try {
			// The colour PRF step 0, 1 or 2 shows "1 KHz", "2.5 KHz" or "5 KHz".
			switch (GlobalVars.dopplerParam.seek_c_mode_prf) {
			case 0x00:
				seek_cprf.setProgress(0);
				txt_cprf.setText("1 KHz");

				break;
			case 0x01:
				seek_cprf.setProgress(1);
				txt_cprf.setText("2.5 KHz");
				break;
			case 0x02:
				seek_cprf.setProgress(2);
				txt_cprf.setText("5 KHz");
				break;
			default:
				break;
			}
			txt_bprf.setText("" + (int) GlobalVars.dopplerParam.b_mode_prf);
			
			seek_bprf.setProgress(GlobalVars.dopplerParam.b_mode_prf);
			seek_cprf.setProgress(GlobalVars.dopplerParam.seek_c_mode_prf);
			
			// Byte values are masked with 0xff to 0..255 before the percent conversion, so a
			// stored byte of -128 counts as 128.
			txt_bth.setText(GlobalVars.GetValToPer(255,
					GlobalVars.dopplerParam.app_b_threashold) + "%");
			txt_cth.setText(GlobalVars.GetValToPer(255,
					(GlobalVars.dopplerParam.c_mode_threashold & 0xff)) + "%");
			seek_bth.setProgress(GlobalVars.GetValToPer(255,
					GlobalVars.dopplerParam.app_b_threashold));
			seek_cth.setProgress(GlobalVars.GetValToPer(255,
					(GlobalVars.dopplerParam.c_mode_threashold & 0xff)));

			seek_cgain.setProgress(GlobalVars.GetValToPer(255,
					(GlobalVars.dopplerParam.cgain & 0xff)));
			txt_cgain.setText(GlobalVars.GetValToPer(255,
					(GlobalVars.dopplerParam.cgain & 0xff)) + "%");

			// ROI size 1 highlights normal, 2 large, 0 neither; steer 0 is center, 1 left, 2
			// right.
			switch (GlobalVars.dopplerParam.roi_size) {
			case 0x00:
				btn_roinorm.setBackgroundResource(R.drawable.btn_default);
				btn_roilarge.setBackgroundResource(R.drawable.btn_default);
				break;
			case 0x01:
				btn_roinorm.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
				btn_roilarge.setBackgroundResource(R.drawable.btn_default);
				break;
			case 0x02:
				btn_roinorm.setBackgroundResource(R.drawable.btn_default);
				btn_roilarge.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
				break;
			default:
				break;
			}

			switch (GlobalVars.dopplerParam.steer_degree) {
			case 0x00:

				btn_stleft.setBackgroundResource(R.drawable.btn_default);
				btn_stcenter.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
				btn_stright.setBackgroundResource(R.drawable.btn_default);
				break;

			case 0x01:

				btn_stleft.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
				btn_stcenter.setBackgroundResource(R.drawable.btn_default);
				btn_stright.setBackgroundResource(R.drawable.btn_default);
				break;

			case 0x02:

				btn_stleft.setBackgroundResource(R.drawable.btn_default);
				btn_stcenter.setBackgroundResource(R.drawable.btn_default);
				btn_stright.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
				break;

			default:
				break;
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

	}
	
	/**
	 * Wires the Doppler panel, applies the colour palette inversion, and resets the ROI to the
	 * normal size for the current depth.
	 */
	public void  setDopplerUI()
	{
		btn_doppler = (Button) findViewById(R.id.btn_doppler);
		btn_doppler.setOnClickListener(this);
		// The Doppler button is hidden.
		btn_doppler.setVisibility(View.GONE);
		
		swch_intert = (CheckBox) findViewById(R.id.swch_invert);
		swch_intert.setChecked(GlobalVars.dopplerParam.dopplerInvert);

		if(GlobalVars.dopplerParam.dopplerInvert)
		{
			// Inversion reverses the 256-entry RGBA table: entry i takes the four values of entry
			// 255 - i, so entry 0 gets entry 255.
			int tmp[] = GlobalVars.rgbaORG.clone();
			int start = 0,end = 0;
			start = 0;
			end = 256;
			for (int i = start; i < end; i++)
			{
				tmp[i * 4] = GlobalVars.rgba[(255 - i) * 4];
				tmp[i * 4 + 1] = GlobalVars.rgba[(255 - i) * 4 + 1];
				tmp[i * 4 + 2] = GlobalVars.rgba[(255 - i) * 4 + 2];
				tmp[i * 4 + 3] = GlobalVars.rgba[(255 - i) * 4 + 3];
			}
			GlobalVars.rgba = tmp.clone();
		}
		swch_intert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking goes back to a copy of the original table rgbaORG.
				GlobalVars.dopplerParam.dopplerInvert = isChecked;
				if(isChecked)
				{
					int tmp[] = GlobalVars.rgbaORG.clone();
					int start = 0,end = 0;
					start = 0;
					end = 256;
					for (int i = start; i < end; i++)
					{
						tmp[i * 4] = GlobalVars.rgba[(255 - i) * 4];
						tmp[i * 4 + 1] = GlobalVars.rgba[(255 - i) * 4 + 1];
						tmp[i * 4 + 2] = GlobalVars.rgba[(255 - i) * 4 + 2];
						tmp[i * 4 + 3] = GlobalVars.rgba[(255 - i) * 4 + 3];
					}
					GlobalVars.rgba = tmp.clone();
				}else
				{
					GlobalVars.rgba = GlobalVars.rgbaORG.clone();
				}
				
				 GlobalVars.scanHanlder.sendEmptyMessage(3);

			}
		});
		
		View.OnClickListener dopplerClick = new View.OnClickListener() {

			public void onClick(View v) {
				switch (v.getId()) {
				// Steer buttons set 0 center, 1 left or 2 right, and CheckSteer moves the ROI for
				// that angle.
				case R.id.btn_stleft:// Steer change. left
					GlobalVars.dopplerParam.steer_degree = 1;
					btn_stleft
							.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
					btn_stcenter
							.setBackgroundResource(R.drawable.btn_default);
					btn_stright
							.setBackgroundResource(R.drawable.btn_default);

					CheckSteer();

					break;
				case R.id.btn_stcenter:// Steer change. center
					GlobalVars.dopplerParam.steer_degree = 0;
					btn_stleft
							.setBackgroundResource(R.drawable.btn_default);
					btn_stcenter
							.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
					btn_stright
							.setBackgroundResource(R.drawable.btn_default);

					CheckSteer();
					break;

				case R.id.btn_stright:// Steer change. right
					GlobalVars.dopplerParam.steer_degree = 2;
					btn_stleft
							.setBackgroundResource(R.drawable.btn_default);
					btn_stcenter
							.setBackgroundResource(R.drawable.btn_default);
					btn_stright
							.setBackgroundResource(R.drawable.btn_tab_scan_pressed);

					CheckSteer();
					break;

				case R.id.btn_roinorm: // ROI normal
					GlobalVars.dopplerParam.roi_size = 1;
					GlobalVars.dopplerParam.roi_end_scanline = (byte) (GlobalVars.dopplerParam.roi_start_scanline + 47);
					GlobalVars.dopplerParam.roi_end_depth = (byte) (GlobalVars.dopplerParam.roi_start_depth+20);
					
					if ( (GlobalVars.dopplerParam.roi_end_scanline & 0xff) > 127 || GlobalVars.dopplerParam.roi_end_scanline < GlobalVars.dopplerParam.roi_start_scanline) {
						GlobalVars.dopplerParam.roi_end_scanline = 127;
						GlobalVars.dopplerParam.roi_start_scanline = 80;
					}

					// The depth limit is depth * 10 with depth truncated first, so 4.5 gives 40.
					// An ROI from 30 to 50 at that limit moves up by the 10 overhang to 20..40.
					int depth = (int) GlobalVars.depth * 10;
					if (GlobalVars.dopplerParam.roi_end_depth > depth) {
						int depthGap = GlobalVars.dopplerParam.roi_end_depth - depth;
						GlobalVars.dopplerParam.roi_start_depth = 
							(byte) (GlobalVars.dopplerParam.roi_start_depth - depthGap);
						GlobalVars.dopplerParam.roi_end_depth = (byte) depth;
					}

					GlobalVars.dopplerParam.df_table_sample_index = 4;
					GlobalVars.dopplerParam.df_table_depth_index = 3;
					
					Log.e("PacketRecv","btn_roinorm  sl:"+(GlobalVars.dopplerParam.roi_start_scanline&0xff));
					Log.e("PacketRecv","btn_roinorm  el:"+(GlobalVars.dopplerParam.roi_end_scanline&0xff));
					Log.e("PacketRecv","btn_roinorm  sd:"+(GlobalVars.dopplerParam.roi_start_depth&0xff));
					Log.e("PacketRecv","btn_roinorm  ed:"+(GlobalVars.dopplerParam.roi_end_depth&0xff));
					
					btn_roinorm
					.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
					btn_roilarge
					.setBackgroundResource(R.drawable.btn_default);

					break;

				case R.id.btn_roilarge: // ROI large

					GlobalVars.dopplerParam.roi_size = 2;
					GlobalVars.dopplerParam.roi_end_scanline = (byte) (GlobalVars.dopplerParam.roi_start_scanline + 95);
					GlobalVars.dopplerParam.roi_end_depth = (byte) (GlobalVars.dopplerParam.roi_start_depth+ (byte)GlobalVars.dopplerParam.maxDoppDepth);
					
					if ( (GlobalVars.dopplerParam.roi_end_scanline & 0xff) > 127 || GlobalVars.dopplerParam.roi_end_scanline < GlobalVars.dopplerParam.roi_start_scanline) {
						GlobalVars.dopplerParam.roi_end_scanline = 127;
						GlobalVars.dopplerParam.roi_start_scanline = 32;
					}

					int depth2 = (int) GlobalVars.depth * 10;
					if (GlobalVars.dopplerParam.roi_end_depth > depth2) {
						int depthGap = GlobalVars.dopplerParam.roi_end_depth - depth2;
						GlobalVars.dopplerParam.roi_start_depth = 
							(byte) (GlobalVars.dopplerParam.roi_start_depth - depthGap);
						GlobalVars.dopplerParam.roi_end_depth = (byte) depth2;
						
					}
					Log.e("PacketRecv","btn_roilarge  sl:"+(GlobalVars.dopplerParam.roi_start_scanline&0xff));
					Log.e("PacketRecv","btn_roilarge  el:"+(GlobalVars.dopplerParam.roi_end_scanline&0xff));
					Log.e("PacketRecv","btn_roilarge  sd:"+(GlobalVars.dopplerParam.roi_start_depth&0xff));
					Log.e("PacketRecv","btn_roilarge  ed:"+(GlobalVars.dopplerParam.roi_end_depth&0xff));
					
					GlobalVars.dopplerParam.df_table_sample_index = 3;
					GlobalVars.dopplerParam.df_table_depth_index = 5;

					btn_roinorm
					.setBackgroundResource(R.drawable.btn_default);
					btn_roilarge
					.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
					break;
					
					
				// Doppler reset: defaults with Doppler on, steer left, ROI normal for the current
				// depth, pushed to the native renderer and redrawn.
				case R.id.btn_doppreset:

					GlobalVars.dopplerParam = new DopplerParam();
					
					GlobalVars.dopplerParam.isDoppler =true;// Doppler On/Off
					
					swch_intert.setChecked(GlobalVars.dopplerParam.dopplerInvert);
					
					GlobalVars.dopplerParam.steer_degree = 1;
					btn_stleft.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
					btn_stcenter.setBackgroundResource(R.drawable.btn_default);
					btn_stright.setBackgroundResource(R.drawable.btn_default);
					CheckSteer();
					
					CheckDopplerDepth((int) GlobalVars.depth);

					GlobalVars.dopplerParam.roi_size = 1;

					GlobalVars.dopplerParam.roi_end_scanline = (byte) (GlobalVars.dopplerParam.roi_start_scanline + 47);
					GlobalVars.dopplerParam.roi_end_depth = (byte) (GlobalVars.dopplerParam.roi_start_depth+20);

					if ( (GlobalVars.dopplerParam.roi_end_scanline & 0xff) > 127 || GlobalVars.dopplerParam.roi_end_scanline < GlobalVars.dopplerParam.roi_start_scanline) {
						GlobalVars.dopplerParam.roi_end_scanline = 127;
						GlobalVars.dopplerParam.roi_start_scanline = 80;
					}

					int depthd = (int) GlobalVars.depth * 10;
					if (GlobalVars.dopplerParam.roi_end_depth > depthd) {
						int depthGap = GlobalVars.dopplerParam.roi_end_depth - depthd;
						GlobalVars.dopplerParam.roi_start_depth = 
							(byte) (GlobalVars.dopplerParam.roi_start_depth - depthGap);
						GlobalVars.dopplerParam.roi_end_depth = (byte) depthd;
					}

					GlobalVars.dopplerParam.df_table_sample_index = 4;
					GlobalVars.dopplerParam.df_table_depth_index = 3;
										
					Log.e("PacketRecv","btn_roinorm  sl:"+(GlobalVars.dopplerParam.roi_start_scanline&0xff));
					Log.e("PacketRecv","btn_roinorm  el:"+(GlobalVars.dopplerParam.roi_end_scanline&0xff));
					Log.e("PacketRecv","btn_roinorm  sd:"+(GlobalVars.dopplerParam.roi_start_depth&0xff));
					Log.e("PacketRecv","btn_roinorm  ed:"+(GlobalVars.dopplerParam.roi_end_depth&0xff));

					
					btn_roinorm.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
					btn_roilarge.setBackgroundResource(R.drawable.btn_default);
					
					GlobalVars.jni.setDopplerParams(GlobalVars.dopplerParam.roix, GlobalVars.dopplerParam.roiy, GlobalVars.dopplerParam.isDoppler, true, GlobalVars.dopplerParam.steer_degree);
					
					try {
						mScanImageView.refresh();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// The parameters are sent, then 30 ms later the focal length at the ROI
					// middle. For depths 20..40 the middle is 30 → 3.0, plus 0.5 gives 3.5, sent
					// as 3; values at or below 0 become 1, values at or above the depth become
					// depth - 1.
					Thread th = new Thread() {
						public void run() {
							super.run();
							try {
								Packet packet = new Packet();
								packet.WriteDopplerParam();
								GlobalVars.controlSocket.SendData(packet
										.toByte());
								sleep(30);
								// focal length at the middle of the ROI depth range
								int rois = (GlobalVars.dopplerParam.roi_start_depth & 0xff);
								int roie = (GlobalVars.dopplerParam.roi_end_depth & 0xff);
								
								float focal = (float) (rois + ((roie - rois) / 2.0f));
								focal = (float) (focal / 10.0f);
								focal = (float) (focal + 0.5f);
								if (focal <= 0.0f) {
									focal = 1.0f;
								} else if (focal >= GlobalVars.depth) {
									focal = (int) GlobalVars.depth - 1;
								}
								Packet packet2 = new Packet();
								packet2.WriteFocalLength((short) focal);
								GlobalVars.controlSocket
										.SendData(packet2.toByte());
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						}
					};
					th.start();

					break;
					
				// Threshold and colour gain steps of 1 only happen while the value is strictly
				// between 0 and 255, so a value at either end is not changed by these buttons.
				case R.id.bth_right:
					if(GlobalVars.dopplerParam.app_b_threashold >0 && GlobalVars.dopplerParam.app_b_threashold< 255)
					{
						GlobalVars.dopplerParam.app_b_threashold += 1;
					}
					seek_bth.setProgress(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.app_b_threashold));
					txt_bth.setText(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.app_b_threashold) + "%");
					break;
					
				case R.id.bth_left:
					if(GlobalVars.dopplerParam.app_b_threashold >0 && GlobalVars.dopplerParam.app_b_threashold< 255)
					{
						GlobalVars.dopplerParam.app_b_threashold -= 1;
					}
					seek_bth.setProgress(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.app_b_threashold));
					txt_bth.setText(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.app_b_threashold) + "%");
					break;
					
				case R.id.cth_right:
					if((GlobalVars.dopplerParam.c_mode_threashold &0xff) >0 && (GlobalVars.dopplerParam.c_mode_threashold &0xff) < 255)
					{
						GlobalVars.dopplerParam.c_mode_threashold+= 1;
					}
					seek_cth.setProgress(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.c_mode_threashold & 0xff));
					txt_cth.setText(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.c_mode_threashold & 0xff) + "%");
					
					break;
					
				case R.id.cth_left:
					if((GlobalVars.dopplerParam.c_mode_threashold &0xff) >0 && (GlobalVars.dopplerParam.c_mode_threashold &0xff) < 255)
					{
						GlobalVars.dopplerParam.c_mode_threashold -= 1;
					}
					seek_cth.setProgress(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.c_mode_threashold & 0xff));
					txt_cth.setText(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.c_mode_threashold & 0xff) + "%");
					
					break;
					
				// Colour gain also goes to the device at once in its own packet.
				case R.id.cgain_right:
					if( (GlobalVars.dopplerParam.cgain& 0xff) > 0 && (GlobalVars.dopplerParam.cgain & 0xff) < 255 )
					{
						GlobalVars.dopplerParam.cgain += 1;
					}
					
					seek_cgain.setProgress(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.cgain & 0xff));
					txt_cgain.setText((GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.cgain & 0xff)) + "%");
					Packet cpacket = new Packet();
					cpacket.WriteCGAIN(GlobalVars.dopplerParam.cgain);
					GlobalVars.controlSocket.SendData(cpacket.toByte());
					break;
					
				case R.id.cgain_left:
					if( (GlobalVars.dopplerParam.cgain& 0xff) > 0 && (GlobalVars.dopplerParam.cgain & 0xff) < 255 )
					{
						GlobalVars.dopplerParam.cgain -= 1;
					}
					
					seek_cgain.setProgress(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.cgain & 0xff));
					txt_cgain.setText((GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.cgain & 0xff)) + "%");
					Packet cpacket2 = new Packet();
					cpacket2.WriteCGAIN(GlobalVars.dopplerParam.cgain);
					GlobalVars.controlSocket.SendData(cpacket2.toByte());
					break;
				}

				// Every click in this listener ends by sending the full Doppler parameters and
				// refreshing.
				Packet packet = new Packet();
				packet.WriteDopplerParam();
				GlobalVars.controlSocket.SendData(packet.toByte());
				GlobalVars.scanHanlder.sendEmptyMessage(3);
			}
		};

		btn_stleft = (Button) findViewById(R.id.btn_stleft);
		btn_stcenter = (Button) findViewById(R.id.btn_stcenter);
		btn_stright = (Button) findViewById(R.id.btn_stright);
		btn_roinorm = (Button) findViewById(R.id.btn_roinorm);
		btn_roilarge = (Button) findViewById(R.id.btn_roilarge);

		btn_stleft.setOnClickListener(dopplerClick);
		btn_stcenter.setOnClickListener(dopplerClick);
		btn_stright.setOnClickListener(dopplerClick);
		btn_roinorm.setOnClickListener(dopplerClick);

		btn_roilarge.setOnClickListener(dopplerClick);
		// The large ROI button starts disabled.
		btn_roilarge.setEnabled(false);
		btn_roilarge.setAlpha(0.5f);

		btn_doppreset = (Button) findViewById(R.id.btn_doppreset);

		btn_doppreset.setOnClickListener(dopplerClick);

		
		seek_cprf = (SeekBar) findViewById(R.id.seek_cprf);
		seek_bprf = (SeekBar) findViewById(R.id.seek_bprf);
		seek_bth = (SeekBar) findViewById(R.id.seek_bth);
		seek_cth = (SeekBar) findViewById(R.id.seek_cth);
		
		txt_cprf = (TextView) findViewById(R.id.txt_cprf);
		txt_bprf = (TextView) findViewById(R.id.txt_bprf);
		txt_bth = (TextView) findViewById(R.id.txt_bth);
		txt_cth = (TextView) findViewById(R.id.txt_cth);

		seek_cgain = (SeekBar) findViewById(R.id.seek_cgain);
		txt_cgain = (TextView) findViewById(R.id.txt_cgain);

		seek_cgain.setMax(100);
		// Colour PRF has three steps; thresholds and colour gain are shown as 0..100%.
		seek_cprf.setMax(2);
		seek_bprf.setMax(1000);
		seek_bth.setMax(100);
		seek_cth.setMax(100);
		
		switch(GlobalVars.dopplerParam.seek_c_mode_prf)
		{
		case 0:
			txt_cprf.setText("1 KHz");
			seek_cprf.setProgress(0);
			break;
		case 1:
			txt_cprf.setText("2.5 KHz");
			seek_cprf.setProgress(1);
			break;
		case 2:
			txt_cprf.setText("5 KHz");
			seek_cprf.setProgress(2);
			break;
		}
		
		txt_bprf.setText(""+GlobalVars.dopplerParam.b_mode_prf);
		seek_bprf.setProgress(GlobalVars.dopplerParam.b_mode_prf);

		
		
		txt_bth.setText(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.app_b_threashold) + "%");
		txt_cth.setText(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.c_mode_threashold & 0xff) + "%");
		seek_bth.setProgress(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.app_b_threashold));
		seek_cth.setProgress(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.c_mode_threashold& 0xff));
	
		seek_cgain.setProgress(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.cgain & 0xff));
		txt_cgain.setText((GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.cgain & 0xff)) + "%");

		// progress 0 ~ 100
		// value 0 ~ 255
		SeekBar.OnSeekBarChangeListener seek_listen = new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			
				// Releasing a slider sends the setting: the parameter packet for PRFs and colour
				// threshold, a colour gain packet for colour gain. The B threshold slider sends
				// nothing here.
				switch(seekBar.getId())
				{
				case R.id.seek_cprf:
					// Steps 0, 1 and 2 set c_mode_prf to 1000, 400 and 200.
					switch(seekBar.getProgress())
					{
					case 0://prf 1 KHz
						txt_cprf.setText("1 KHz");
						GlobalVars.dopplerParam.c_mode_prf = 1000;
						break;
					case 1://prf 2.5 KHz
						txt_cprf.setText("2.5 KHz");
						GlobalVars.dopplerParam.c_mode_prf = 400;
						break;
					case 2://prf 5KHz
						txt_cprf.setText("5 KHz");
						GlobalVars.dopplerParam.c_mode_prf = 200;
						break;
					}
					
					Packet packet = new Packet();
					packet.WriteDopplerParam();
					GlobalVars.controlSocket.SendData(packet.toByte());
					break;
					
				case R.id.seek_bprf:
					
					Packet packet2 = new Packet();
					packet2.WriteDopplerParam();
					GlobalVars.controlSocket.SendData(packet2.toByte());
					
					
					break;
					
				case R.id.seek_cth:
				
					Packet packet3 = new Packet();
					packet3.WriteDopplerParam();
					GlobalVars.controlSocket.SendData(packet3.toByte());
					break;
					
				case R.id.seek_cgain:
					
					Packet packet4 = new Packet();
					packet4.WriteCGAIN(GlobalVars.dopplerParam.cgain);
					GlobalVars.controlSocket.SendData(packet4.toByte());
					break;
				}
				
				GlobalVars.scanHanlder.sendEmptyMessage(3);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Dragging only updates local values and labels. Percent sliders are converted
				// back to 0..255 with GetPerToVal; colour values are stored as bytes.
				switch(seekBar.getId())
				{
				case R.id.seek_cprf:
					switch(progress)
					{
					case 0:
						txt_cprf.setText("1 KHz");
						GlobalVars.dopplerParam.c_mode_prf = 1000;
						GlobalVars.dopplerParam.seek_c_mode_prf = 0;
						GlobalVars.scanHanlder.sendEmptyMessage(3);
						break;
					case 1:
						txt_cprf.setText("2.5 KHz");
						GlobalVars.dopplerParam.c_mode_prf = 400;
						GlobalVars.dopplerParam.seek_c_mode_prf = 1;
						GlobalVars.scanHanlder.sendEmptyMessage(3);
						
						break;
					case 2:
						txt_cprf.setText("5 KHz");
						GlobalVars.dopplerParam.c_mode_prf = 200;
						GlobalVars.dopplerParam.seek_c_mode_prf = 2;
						GlobalVars.scanHanlder.sendEmptyMessage(3);
						break;
					default:
						GlobalVars.scanHanlder.sendEmptyMessage(3);
						break;
					}				
					
					// The PRF case returns early because each branch already refreshed.
					return;
				case R.id.seek_bprf:
					GlobalVars.dopplerParam.b_mode_prf =  (short)progress;
					txt_bprf.setText(""+progress);
					break;
					
				case R.id.seek_bth:
					
					GlobalVars.dopplerParam.app_b_threashold = GlobalVars.GetPerToVal(255, progress);
					txt_bth.setText((progress) + "%");
					break;
					
					
				case R.id.seek_cth:
					GlobalVars.dopplerParam.c_mode_threashold = (byte)GlobalVars.GetPerToVal(255, progress);
					txt_cth.setText((progress) + "%");
					break;
					
				case R.id.seek_cgain:
					GlobalVars.dopplerParam.cgain =(byte) GlobalVars.GetPerToVal(255, progress);
					
					txt_cgain.setText(progress+"%");
					break;
				}
				
				 GlobalVars.scanHanlder.sendEmptyMessage(3);
				
			}
		};
		
		seek_cprf.setOnSeekBarChangeListener(seek_listen);
		seek_bprf.setOnSeekBarChangeListener(seek_listen);
		seek_bth.setOnSeekBarChangeListener(seek_listen);
		seek_cth.setOnSeekBarChangeListener(seek_listen);
		seek_cgain.setOnSeekBarChangeListener(seek_listen);
		
		
		// Steer buttons show the stored steer.
		switch (GlobalVars.dopplerParam.steer_degree) {
		case 0:
			btn_stleft.setBackgroundResource(R.drawable.btn_default);
			btn_stcenter.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
			btn_stright.setBackgroundResource(R.drawable.btn_default);
			
			break;
		case 1:
			btn_stleft.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
			btn_stcenter.setBackgroundResource(R.drawable.btn_default);
			btn_stright.setBackgroundResource(R.drawable.btn_default);
			break;
		case 2:
			btn_stleft.setBackgroundResource(R.drawable.btn_default);
			btn_stcenter.setBackgroundResource(R.drawable.btn_default);
			btn_stright.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
			break;
		}
		
		// Step buttons for thresholds and colour gain share the Doppler click listener.
		bth_left = (ImageButton) findViewById(R.id.bth_left);
		bth_right = (ImageButton) findViewById(R.id.bth_right);
		bth_left.setOnClickListener(dopplerClick);
		bth_right.setOnClickListener(dopplerClick);
		
		cth_left = (ImageButton) findViewById(R.id.cth_left);
		cth_right = (ImageButton) findViewById(R.id.cth_right);
		cth_left.setOnClickListener(dopplerClick);
		cth_right.setOnClickListener(dopplerClick);
		
		cgain_left = (ImageButton) findViewById(R.id.cgain_left);
		cgain_right = (ImageButton) findViewById(R.id.cgain_right);
		cgain_left.setOnClickListener(dopplerClick);
		cgain_right.setOnClickListener(dopplerClick);
		
		// As in the reset button: depth check, then a normal ROI for the current depth.
		CheckDopplerDepth((int) GlobalVars.depth);

		GlobalVars.dopplerParam.roi_size = 1;
		GlobalVars.dopplerParam.roi_end_scanline = (byte) (GlobalVars.dopplerParam.roi_start_scanline + 47);
		GlobalVars.dopplerParam.roi_end_depth = (byte) (GlobalVars.dopplerParam.roi_start_depth+20);

		if ((GlobalVars.dopplerParam.roi_end_scanline & 0xff) > 127 || GlobalVars.dopplerParam.roi_end_scanline < GlobalVars.dopplerParam.roi_start_scanline) {
			GlobalVars.dopplerParam.roi_end_scanline = 127;
			GlobalVars.dopplerParam.roi_start_scanline = 80;
		}

		int depth = (int) GlobalVars.depth * 10;
		if (GlobalVars.dopplerParam.roi_end_depth > depth) {
			int depthGap = GlobalVars.dopplerParam.roi_end_depth - depth;
			GlobalVars.dopplerParam.roi_start_depth = 
				(byte) (GlobalVars.dopplerParam.roi_start_depth - depthGap);
			GlobalVars.dopplerParam.roi_end_depth = (byte) depth;
		}

		GlobalVars.dopplerParam.df_table_sample_index = 4;
		GlobalVars.dopplerParam.df_table_depth_index = 3;
		
		
		Log.e("PacketRecv","btn_roinorm  sl:"+(GlobalVars.dopplerParam.roi_start_scanline&0xff));
		Log.e("PacketRecv","btn_roinorm  el:"+(GlobalVars.dopplerParam.roi_end_scanline&0xff));
		Log.e("PacketRecv","btn_roinorm  sd:"+(GlobalVars.dopplerParam.roi_start_depth&0xff));
		Log.e("PacketRecv","btn_roinorm  ed:"+(GlobalVars.dopplerParam.roi_end_depth&0xff));

		
		
		
		btn_roinorm.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
		btn_roilarge.setBackgroundResource(R.drawable.btn_default);
		
		// With Doppler stored on, the panel opens at once.
		if(GlobalVars.dopplerParam.isDoppler)
		{
			ly_dummy.setVisibility(View.VISIBLE);
			ly_doppler.setVisibility(View.VISIBLE);
			btn_doppler.setBackgroundResource(R.drawable.btn_popup_pressed);
		}
	}

    /**
     * Moves the ROI to the box the native layer returns for the current steer, keeps its height,
     * applies edge rules, then sends the parameters and a focal length for the ROI middle.
     */
    public void CheckSteer()
    {

        int rtn_array[];

        // From the returned array, element 0 is the start scan line, element 2 the scan-line span
        // and element 1 a sample index for the top.
        rtn_array = GlobalVars.jni.adjustColorBox(GlobalVars.dopplerParam.steer_degree);
        GlobalVars.dopplerParam.roi_start_scanline = (byte)rtn_array[0];
        GlobalVars.dopplerParam.roi_end_scanline = (byte)(GlobalVars.dopplerParam.roi_start_scanline + rtn_array[2]);

        // Samples convert to depth units by dividing by samples per depth unit, then (0.05 + d) *
        // 10. With 512 samples over depth 8 (64 per unit) and element 1 at 128, d is 2.0 and the
        // start depth is 20.
        float depth = (float) rtn_array[1] / ((float) GlobalVars.samples/(float)GlobalVars.depth);
        depth = (0.05f + depth) * 10;
        // The current ROI height is kept, so the end moves with the start.
        float offset = GlobalVars.dopplerParam.roi_end_depth - GlobalVars.dopplerParam.roi_start_depth;

        GlobalVars.dopplerParam.roi_start_depth = (byte) depth;
        GlobalVars.dopplerParam.roi_end_depth = (byte) (depth + offset);

        if ((GlobalVars.dopplerParam.roi_end_scanline & 0xff)  > 127) {
            GlobalVars.dopplerParam.roi_start_scanline -= 1;
            GlobalVars.dopplerParam.roi_end_scanline -= 1;
        }

        // Large ROI steered right ending at 66 or more is fixed to depths 35..65.
        if((GlobalVars.dopplerParam.roi_size == 2) &&
                (GlobalVars.dopplerParam.steer_degree == 2) &&
                (GlobalVars.dopplerParam.roi_end_depth >= (22 * 3))){

            GlobalVars.dopplerParam.roi_start_depth = 35;
            GlobalVars.dopplerParam.roi_end_depth = (byte)65;
        }

        // A normal ROI ending above 20 is moved to 0..20; a large ROI ending above maxDoppDepth to
        // 0..maxDoppDepth.
        if(GlobalVars.dopplerParam.roi_end_depth < (20) &&
                ((GlobalVars.dopplerParam.roi_size == 1) || (GlobalVars.dopplerParam.roi_size == 0))){

            GlobalVars.dopplerParam.roi_start_depth = 0;
            GlobalVars.dopplerParam.roi_end_depth = 20;
        }
        else if(GlobalVars.dopplerParam.roi_end_depth < (byte)(GlobalVars.dopplerParam.maxDoppDepth) &&
                ((GlobalVars.dopplerParam.roi_size == 2) )){
            GlobalVars.dopplerParam.roi_start_depth = 0;
            GlobalVars.dopplerParam.roi_end_depth = (byte)GlobalVars.dopplerParam.maxDoppDepth;
        }

        // The start never stays below 1; the box shifts down by one.
        if(GlobalVars.dopplerParam.roi_start_depth < (byte)(1)){
            GlobalVars.dopplerParam.roi_start_depth = 1;
            GlobalVars.dopplerParam.roi_end_depth = (byte)(GlobalVars.dopplerParam.roi_end_depth + 1);

        }

        Log.e("PacketRecv", "CheckSteer 2 sl:" + (int)(GlobalVars.dopplerParam.roi_start_scanline & 0xFF ) );
        Log.e("PacketRecv", "CheckSteer 2 el:" + (int)(GlobalVars.dopplerParam.roi_end_scanline & 0xFF )  );
        Log.e("PacketRecv", "CheckSteer 2 sd:" + (int)(GlobalVars.dopplerParam.roi_start_depth & 0xFF )  );
        Log.e("PacketRecv", "CheckSteer 2 ed:" + (int)(GlobalVars.dopplerParam.roi_end_depth & 0xFF  ));

        Thread th = new Thread(){
            public void run() {
                super.run();

                try {
                    Packet packet = new Packet();
                    packet.WriteDopplerParam();
                    GlobalVars.controlSocket.SendData(packet.toByte());

                    sleep(30);

                    // Focal length = middle / 10 + 1, clamped to 1..depth-1. For depths 20..40 the
                    // middle is 30 and the focal length 4; at depth 4 that is too deep and 3 is
                    // sent.
                    int mid = GlobalVars.dopplerParam.roi_start_depth + ((GlobalVars.dopplerParam.roi_end_depth - GlobalVars.dopplerParam.roi_start_depth) / 2);

                    // Focal length follows the middle of the ROI, kept inside the imaging depth
                    int ftLen = (mid/10)+1;
                    if (ftLen <= 0) {
                        ftLen = 1;
                    }
                    else if (ftLen >= GlobalVars.depth) {
                        ftLen = ((int)GlobalVars.depth)-1;
                    }
                    Packet packet2 = new Packet();
                    packet2.WriteFocalLength((short) ftLen);
                    GlobalVars.controlSocket.SendData(packet2.toByte());

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        th.start();
    }

    /**
     * Fits the Doppler ROI to a new depth, used before a depth change and when the Doppler panel
     * is reset. It does nothing until setDopplerUI has created the ROI buttons.
     */
    public void CheckDopplerDepth(int depth)
    {
        boolean isSend = false;
        // Depth in ROI units: depth 6 becomes 60.
        depth *= 10;

        if(btn_roilarge != null)
        {
            // A depth below maxDoppDepth cannot hold a large ROI: a large ROI falls back to normal
            // size from its current start. The large button stays disabled in both branches.
            if (depth < GlobalVars.dopplerParam.maxDoppDepth) {
                btn_roilarge.setEnabled(false);
                btn_roilarge.setAlpha(0.5f);
                if (GlobalVars.dopplerParam.roi_size == 2){
                    btn_roinorm.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
                    btn_roilarge.setBackgroundResource(R.drawable.btn_default);

                    GlobalVars.dopplerParam.roi_size = 1;

                    GlobalVars.dopplerParam.roi_end_scanline = (byte) (GlobalVars.dopplerParam.roi_start_scanline + 47);
                    GlobalVars.dopplerParam.roi_end_depth = (byte) (GlobalVars.dopplerParam.roi_start_depth + 20);

                    GlobalVars.dopplerParam.df_table_sample_index = 4;
                    GlobalVars.dopplerParam.df_table_depth_index = 3;

                    isSend = true;
                }
            } else {
                btn_roilarge.setEnabled(false);
                btn_roilarge.setAlpha(0.5f);
            }

            // An ROI ending past the depth moves up by the overhang, and both edges shift.
            if (GlobalVars.dopplerParam.roi_end_depth > depth)
            {
                int offset = GlobalVars.dopplerParam.roi_end_depth - depth;
                GlobalVars.dopplerParam.roi_start_depth -= offset;
                GlobalVars.dopplerParam.roi_end_depth = (byte) depth;
                isSend = true;
            }

            // The device hears about it only when something changed and a socket exists.
            if(isSend && GlobalVars.controlSocket != null) {
                Packet packet = new Packet();
                packet.WriteDopplerParam();
                GlobalVars.controlSocket.SendData(packet.toByte());
            }
        }
    }

    /**
     * Starts the component named by mPackageNameToCall and mActivityNameToCall with the file list,
     * study UID and question code. It then finishes this activity with result 4321, which
     * LoginActivity passes on to InitActivity for the shutdown.
     */
    public void CallmTeresa() {
        // The target component comes from the launch extras; the file list may be null outside
        // RUNMODE 1.
        Intent it = new Intent(Intent.ACTION_VIEW);
        String nPackageName = mPackageNameToCall;
        String nActivityName = mActivityNameToCall;
        ComponentName nCN;
        nCN = new ComponentName(nPackageName, nActivityName);
        it.setComponent(nCN);
        it.putStringArrayListExtra("file_list", sendlist);
        it.putExtra("StudyInstanceUID", mStudyInstanceUID);
        it.putExtra("QuestionCode", mQuestionCode);

        startActivity(it);
        // The result code 4321 is set before finishing so the launcher gets it.
        setResult(4321);
        finish();
    }


    /**
     * FTP upload callbacks from ftpUpload; they run on the FTP thread, so results go to
     * FwUpHandler as messages and the main thread carries on.
     */
    public class MyTransferListener implements FTPDataTransferListener {

        @Override
        public void started() {
            Log.e("TimeCheck", "FTP SEND START");
        }

        /**
         * Logs each chunk size.
         */
        @Override
        public void transferred(int length) {
            // Yet other length bytes has been transferred since the last time this
            // method was called
            Log.e("TimeCheck", "FTP SENING..." + length);
        }

        /**
         * Success posts 1 with the remote file path as bytes, which becomes the payload of the
         * update command, then disconnects.
         */
        @Override
        public void completed() {
            Log.e("TimeCheck", "FTP COMPLETE");

            try{

                String strDataFLocation = "/tmp/image-M1.03.01-20160628.zip";

                Message msg = new Message();
                msg.what = 1;
                msg.obj = strDataFLocation.getBytes();
                FwUpHandler.sendMessage(msg);

                fclient.disconnect(true);
            }catch(IllegalStateException ie){
                ie.printStackTrace();
            }catch(IOException e){
                e.printStackTrace();
            }catch( FTPIllegalReplyException fe){
                fe.printStackTrace();
            }catch( FTPException fte){
                fte.printStackTrace();
            }
        }

        /**
         * Abort posts 44 with the abort message and disconnects; FTP errors during disconnect are
         * only logged.
         */
        @Override
        public void aborted() {
            Log.e("TimeCheck", "FTP ABORTED");
            try{
                String strFwupErr = getString(R.string.DLG_MSG_FWUPDATE_ERR_ABORT);

                Message msg = new Message();
                msg.what = 44;
                msg.obj = strFwupErr;
                FwUpHandler.sendMessage(msg);
                // Transfer aborted
                fclient.disconnect(true);
            }catch(IllegalStateException ie){
                ie.printStackTrace();
            }catch(IOException e){
                e.printStackTrace();
            }catch( FTPIllegalReplyException fe){
                fe.printStackTrace();
            }catch( FTPException fte){
                fte.printStackTrace();
            }
        }

        /**
         * Failure posts 44 with the FTP failure message and disconnects.
         */
        @Override
        public void failed() {
            // Transfer failed
            Log.e("TimeCheck", "FTP FAILED");
            try{
                String strFwupErr = getString(R.string.DLG_MSG_FWUPDATE_ERR_FTP_FAIL);

                Message msg = new Message();
                msg.what = 44;
                msg.obj = strFwupErr;
                FwUpHandler.sendMessage(msg);
                fclient.disconnect(true);
            }catch(IllegalStateException ie){
                ie.printStackTrace();
            }catch(IOException e){
                e.printStackTrace();
            }catch( FTPIllegalReplyException fe){
                fe.printStackTrace();
            }catch( FTPException fte){
                fte.printStackTrace();
            }
        }

    }
}
