/*
 * Shows one stored recording file as a still scan frame that the user can measure, annotate,
 * adjust for brightness, contrast and gray map, and capture as a snapshot. onCreate picks a layout
 * from the screen size class and stores that choice in GlobalVars.devType. It then builds the
 * scan, scale, line, ruler and diagram views, wires the controls and calls ExtractRecordFile. That
 * method posts the real file read to the scan view; when the read succeeds it copies the file's
 * imaging settings into GlobalVars and replays the saved measurements into LineView and ScaleView.
 * The shared GlobalVars settings are saved in backup_ fields, and the back button, onBackPressed
 * and onDestroy write them back. Most redraws go through scanHanlder, which is also published as
 * GlobalVars.scanHanlder, and many widgets are touched only after a check on devType == 2.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.socket.packets.DopplerParam;
import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.utils.DEFINE;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.utils.SnapshotUtils;
import com.obbebex.android.hermione.widget.TestScanView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

/**
 * Suppresses the lint HandlerLeak warning raised by the anonymous Handler subclass assigned to
 * scanHanlder. The class implements DataPacketListener so that the TestScanView created in
 * onCreate reports frames back here. Of those callbacks, only imagePacketRecieved and
 * imagePacketRecievedByte do any work.
 */
@SuppressLint("HandlerLeak")
public class SnapshotActivity extends BaseActivity implements DataPacketListener
{

	/**
	 * Static handle to the most recently created instance, set in onCreate. Dialogs, the snapshot
	 * toast, RecordExtractor and SnapshotUtils receive it as their Context.
	 */
	public static Context ctx;
	private TestScanView mScanImageView;
	Bitmap bm;
	byte[] buffer;
	BaseActivity.PmsgDialog importprgDlg;
	double curdepth;
	/**
	 * Background thread started at the end of onCreate that posts redraw messages. Each exit path
	 * interrupts it and sets it to null, and the null check lets onDestroy skip it when the back
	 * button has already stopped it.
	 */
	Thread dd;
	/**
	 * Path of the record file, taken from the launching Intent's "path" extra. It is checked with
	 * File.exists and handed to ExtractRecordFile.
	 */
	String path;
	SeekBar section1, section2, section3, section4,seek_bright,seek_contrast;
	ImageButton  btn_drange,  btn_tgc,  btn_clear,  btn_snapshot, btn_show_mesure,btn_qsetting,btn_fsetting;
	TextView txt_sec1, txt_sec2, txt_sec3, txt_sec4, txt_title,txt_bright,txt_contrast,txt_gain,txt_drange,txt_seek;
	ImageButton seek_left,seek_right,tgc1_left,tgc1_right,tgc2_left,tgc2_right,tgc3_left,tgc3_right,tgc4_left,tgc4_right,dr_left,dr_right,bright_left,bright_right,contrast_left,contrast_right,gain_left,gain_right;
	Button btn_fullsetting,btn_bpd,btn_hc,btn_fl,btn_ac,btn_crl,btn_all_clear,btn_Text_Del;
	SeekBar seek_rewind,seek_gain; 
	boolean isCancel = false;
	/**
	 * isPause starts true, and handler message 11 sets it true again when arg2 is 1; the angle
	 * tool acts only while it is true. isFinish is set on every exit path, and isdataConnect
	 * follows handler messages 0 and 1.
	 */
	boolean isPause = true, isFinish = false, isFirst = true, isdataConnect = false;
	LinearLayout ly_drange, ly_ctl, ly_progress, ly_mesure, ly_clear, ly_clip, ly_fetal, ly_qsetting, ly_tgc, ly_dummy, ly_graymap, ly_preset;
	FrameLayout image_ly,line_ly,scale_ly;
	SeekBar vseek_bar;
	/**
	 * Frame kept when the snapshot button is pressed. Handler message 13005 pairs it with the
	 * bitmap carried in msg.obj and passes both to SnapshotUtils.takeSnapshotBitmap.
	 */
	FrameData snapData;
	LineView mLineView;
	ScaleView mScaleView;
	ViewPager mPager;
	PagerAdapter mPagerAdapter;
	DiagView mDiagView;
	Dialog mDlg;
	LinearLayout ruler_ly,diag_ly;
	SideRuler mSideRuler;
	Button btn_Del,btn_graymap,btn_preset;
	
	Button btn_Text, btn_gamma0,btn_gamma1,btn_gamma2,btn_gamma3,btn_live;
	Button btn_line_Add;
	ImageButton btn_record;
	Button  btn_line_Angle, btn_circle_add,btn_show_fetal;
	ImageView img_snap, img_p1, img_p2, img_p3, img_dir_top, img_dir_measure, img_dir_dr, img_dir_tgc, img_dir_bot_fetal, img_dir_snapshot, img_dir_clear;
	float centerx, centery;
	/**
	 * Opened in ExtractRecordFile and closed inside the runnable it posts, after RecordExtractor
	 * has read from it, on both the success path and the failure path.
	 */
	RandomAccessFile raf;
	/**
	 * Created in ExtractRecordFile and left null when opening the file throws; the snapshot button
	 * checks for that case. After a successful read it supplies the frame, the imaging settings
	 * and the saved measurements.
	 */
	RecordExtractor extractor;
	boolean isRecording = false;
	Float scale;
	/**
	 * Open-state flags for the phone layout's panels (devType 2); the tablet branches check panel
	 * visibility instead. Opening one phone panel clears the flag of any panel it hides, for
	 * example isTGC and isDR.
	 */
	boolean isQsetting = false,isTGC=false,isMesure=false,isFetal=false,isClear=false,isDR=false;

	boolean isClient = false;

	boolean isRefFirst = false;
	int rfCount = 0;
	int befMin = 0;
	int befMax = 0;
	long beforetime,currtime;
	/**
	 * Values GlobalVars held before the file's settings were applied. The back button,
	 * onBackPressed and onDestroy copy them back, so the settings that were in effect before the
	 * file was opened return.
	 */
	int backup_bright,backup_currPreset,backup_graymapid, backup_probeType,backup_samples,backup_lines;
	float backup_contrast;
	/**
	 * Copy of GlobalVars.dopplerParam taken in onCreate. Each exit path copies it back and, when
	 * isDoppler is set, also pushes its ROI and steering angle to GlobalVars.jni.
	 */
	DopplerParam backup_doppler;
	/**
	 * Created with no callback and no handleMessage override in this class. arrowClickListener
	 * sends it message 16 carrying the new dynamic range in arg1, and message 8 after each TGC
	 * step.
	 */
	Handler controlHander = new Handler();

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	/**
	 * Order matters here. The layout and devType come first, because most later lookups branch on
	 * devType. The GlobalVars settings are backed up before anything changes them, and then the
	 * views are built and wired. ExtractRecordFile then posts the file load, which runs only after
	 * this method returns and the scan view has been laid out. Several refresh messages are queued
	 * at the end.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("TimeCheck", "onCreate:" + GlobalVars.devType);
		GlobalVars.am.addActivity(this);
		// Pairs with restorePinfo on each exit path, because the file load replaces
		// GlobalVars.patientInfo with the patient information read from the file.
		GlobalVars.backupPinfo();
		long start_time = System.currentTimeMillis();
		Log.e("TimeCheck", "Record Player Init start");
		GlobalVars.metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);

		GlobalVars.density = GlobalVars.metrics.density;
		GlobalVars.densityDPI = GlobalVars.metrics.densityDpi;

		// Chooses orientation, layout and devType from the screen size class. XLARGE gives 0 and
		// LARGE gives 1, both landscape with activity_play_test; NORMAL gives 2 with the portrait
		// phone layout; SMALL gives 3 with the wear layout. Most of the later code branches only
		// on devType == 2.
		int screenSizeType = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		if (screenSizeType == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			setContentView(R.layout.activity_play_test);
			GlobalVars.devType = 0;
		} else if (screenSizeType == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			setContentView(R.layout.activity_play_test);
			GlobalVars.devType = 1;
		} else if (screenSizeType == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			GlobalVars.devType = 2;
			setContentView(R.layout.activity_main_phone_new);
		} else if (screenSizeType == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			setContentView(R.layout.activity_play_wear_rect);
			GlobalVars.devType = 3;
		}

		Log.e("TimeCheck", "onCreate2:" + GlobalVars.devType);

		// Full display size in pixels, later passed to mScanImageView.setSize. It is the size of
		// the display, not of image_ly.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int sWidth = dm.widthPixels; 
		int sHeight = dm.heightPixels;
		// scanHanlder is set by a field initializer, so it already exists at this point.
		// Publishing it lets other classes post redraw and snapshot messages to this activity.
		GlobalVars.scanHanlder = scanHanlder;

		GlobalVars.metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);

		// Both branches pass the shorter screen side to getDefaultScale; for example, a 1080 x
		// 1920 display gives 1080 in either orientation. onResume repeats the same calculation.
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

		GlobalVars.isAssigned = true;
		curdepth = GlobalVars.depth;
		ctx = this;
		Intent it = getIntent();
		path = it.getStringExtra("path");
		String name = it.getStringExtra("name");

		txt_title = (TextView) findViewById(R.id.txt_title);
		// Concatenating with an empty string shows the text "null" when the "name" extra is
		// missing.
		txt_title.setText(name+"");
		GlobalVars.filename = name;
		// The live Doppler parameters are set aside and replaced by a fresh DopplerParam, so the
		// file starts without the live session's Doppler settings.
		backup_doppler = GlobalVars.dopplerParam.copy();
		GlobalVars.dopplerParam = null;
		GlobalVars.dopplerParam = new DopplerParam();

		// First backup of the display settings. The load runnable posted by ExtractRecordFile
		// takes these backups again just before it overwrites GlobalVars with the file's values.
		backup_bright = GlobalVars.bright;
		backup_contrast = GlobalVars.contrast;
		backup_probeType = GlobalVars.probetype;
		backup_gamma = GlobalVars.gamma;
		backup_sigmoid = GlobalVars.sigmoid;
		backup_sigcenter = GlobalVars.sigcenter;
		backup_grayMin = GlobalVars.grayMin;
		backup_grayMax = GlobalVars.grayMax;
		backup_grayUseOffsetMin = GlobalVars.grayUseOffsetMin;
		backup_grayUseOffsetMax = GlobalVars.grayUseOffsetMax;
		backup_currPreset = GlobalVars.curr_preset_user;
		backup_graymapid = GlobalVars.graymapid;

		image_ly = (FrameLayout) findViewById(R.id.image_ly);
		image_ly.setBackgroundColor(Color.TRANSPARENT);
		// The scan view is tagged "Player", fills image_ly, and reports frames back through this
		// activity's DataPacketListener methods.
		mScanImageView = new TestScanView(this , "Player");
		mScanImageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mScanImageView.setListener(this);
		image_ly.addView(mScanImageView);

		mScanImageView.setHandler(scanHanlder);
		mScanImageView.setBackgroundColor(Color.TRANSPARENT);

		line_ly = (FrameLayout) findViewById(R.id.line_ly);
		line_ly.setBackgroundColor(Color.TRANSPARENT);

		scale_ly = (FrameLayout) findViewById(R.id.scale_ly);
		scale_ly.setBackgroundColor(Color.TRANSPARENT);
		line_ly.getRootView().postInvalidate();

		// The graymap, preset, full-setting, gain and gamma views are looked up only outside the
		// phone layout. The phone branch further down binds a Button to the full-setting id
		// instead.
		if(GlobalVars.devType!=2){
		ly_preset = (LinearLayout) findViewById(R.id.ly_preset);
		ly_preset.setVisibility(View.GONE);
		ly_graymap = (LinearLayout) findViewById(R.id.flipper_03);
		btn_graymap = (Button) findViewById(R.id.btn_graymap);
		btn_graymap.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(GlobalVars.devType==2) return;
				if (ly_graymap.getVisibility() == View.VISIBLE) {
					HideLayout();
				} else {
					HideLayout();
					if(GlobalVars.devType!=2){
					// Highlights the button for the current gray map id; an id outside 0 to 3
					// leaves all four buttons as they were. The gamma buttons are assigned later
					// in onCreate, before any click can arrive.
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
					ly_graymap.setVisibility(View.VISIBLE);
					ly_dummy.setVisibility(View.VISIBLE);
					btn_graymap.setBackgroundResource(R.drawable.btn_tab_scan_pressed);

				}
			}
		}); }
		img_snap = (ImageView) findViewById(R.id.img_snap);
		txt_seek = (TextView) findViewById(R.id.txt_seek);
		if(GlobalVars.devType!=2){
		btn_fsetting = (ImageButton) findViewById(R.id.btn_fsetting);
		// Opens FullSettingActivity and reuses an existing instance when it is already on top.
		// pausetime is stamped before and after startActivity, as onPause and onStop also do.
		btn_fsetting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent it = new Intent(SnapshotActivity.this, FullSettingActivity.class);
				it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				GlobalVars.pausetime = System.currentTimeMillis();
				startActivity(it);
				GlobalVars.pausetime = System.currentTimeMillis();
			}
		});
		ly_dummy = (LinearLayout) findViewById(R.id.ly_dummy);
		ly_dummy.setVisibility(View.GONE);

		seek_gain = (SeekBar) findViewById(R.id.seek_gain);
		// The gain slider is disabled and fixed at 50 out of 100, and the label below it shows the
		// same 50%. GlobalVars.gain does not move the slider.
		seek_gain.setEnabled(false);
		seek_gain.setMax(100);
		float end = (((float)GlobalVars.gain) / 255f) * 100f;
		seek_gain.setProgress(50);

		gain_left = (ImageButton) findViewById(R.id.gain_left);
		gain_right = (ImageButton) findViewById(R.id.gain_right);
		gain_left.setOnClickListener(arrowClickListener);
		gain_right.setOnClickListener(arrowClickListener);
		txt_gain = (TextView) findViewById(R.id.txt_gain);
		txt_gain.setText(50 + "%");

		// Each gray map button selects an id from 0 to 3 together with a gamma and sigmoid pair: 0
		// uses 1.0 and 0, 1 uses 1.6 and 0, 2 uses 2.0 and 0, and 3 uses 1.5 and 7.4. Message 3
		// then redraws every overlay and refreshes the scan view.
		gammaClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_gamma_off:
					btn_gamma0.setBackgroundResource(R.drawable.btn01_pressed);
					btn_gamma1.setBackgroundResource(R.drawable.btn_default);
					btn_gamma2.setBackgroundResource(R.drawable.btn_default);
					btn_gamma3.setBackgroundResource(R.drawable.btn_default);
					GlobalVars.graymapid = 0;
					GlobalVars.gamma = 1.0f;
					GlobalVars.sigmoid = 0.0f;
					break;
				case R.id.btn_gamma_1:
					btn_gamma0.setBackgroundResource(R.drawable.btn_default);
					btn_gamma1.setBackgroundResource(R.drawable.btn01_pressed);
					btn_gamma2.setBackgroundResource(R.drawable.btn_default);
					btn_gamma3.setBackgroundResource(R.drawable.btn_default);
					GlobalVars.graymapid = 1;
					GlobalVars.gamma = 1.6f;
					GlobalVars.sigmoid = 0.0f;
					break;
				case R.id.btn_gamma_2:
					btn_gamma0.setBackgroundResource(R.drawable.btn_default);
					btn_gamma1.setBackgroundResource(R.drawable.btn_default); 
					btn_gamma2.setBackgroundResource(R.drawable.btn01_pressed);
					btn_gamma3.setBackgroundResource(R.drawable.btn_default);
					GlobalVars.graymapid = 2;
					GlobalVars.gamma = 2.0f;
					GlobalVars.sigmoid = 0.0f;
					break;
				case R.id.btn_gamma_3:
					btn_gamma0.setBackgroundResource(R.drawable.btn_default);
					btn_gamma1.setBackgroundResource(R.drawable.btn_default);
					btn_gamma2.setBackgroundResource(R.drawable.btn_default);
					btn_gamma3.setBackgroundResource(R.drawable.btn01_pressed);
					GlobalVars.graymapid = 3;
					GlobalVars.gamma = 1.5f;
					GlobalVars.sigmoid = 7.4f;
					break;
				}
				GlobalVars.scanHanlder.sendEmptyMessage(3);
			}
		};

		btn_gamma0 = (Button) findViewById(R.id.btn_gamma_off);
		btn_gamma1 = (Button) findViewById(R.id.btn_gamma_1);
		btn_gamma2 = (Button) findViewById(R.id.btn_gamma_2);
		btn_gamma3 = (Button) findViewById(R.id.btn_gamma_3);
		btn_gamma0.setOnClickListener(gammaClickListener);
		btn_gamma1.setOnClickListener(gammaClickListener);
		btn_gamma2.setOnClickListener(gammaClickListener);
		btn_gamma3.setOnClickListener(gammaClickListener);
		} else{
			// In the phone layout the same id refers to a Button, so it is held in
			// btn_fullsetting. Its click does the same as in the tablet branch.
			btn_fullsetting= (Button) findViewById(R.id.btn_fsetting);
			btn_fullsetting.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent it = new Intent(SnapshotActivity.this, FullSettingActivity.class);
					it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					GlobalVars.pausetime = System.currentTimeMillis();
					startActivity(it);
					GlobalVars.pausetime = System.currentTimeMillis();
				}
			});
		}
		ly_mesure = (LinearLayout) findViewById(R.id.ly_mesure);
		ly_mesure.setVisibility(View.GONE);
		ly_fetal = (LinearLayout) findViewById(R.id.ly_fetal);
		ly_clear = (LinearLayout) findViewById(R.id.ly_clear);
		ly_clear.setVisibility(View.GONE);

		// ScaleView and LineView are transparent overlays that fill scale_ly and line_ly, and each
		// is given the scan view. LineView holds the measurement lines, arcs and text.
		mScaleView= new ScaleView(this, scale_ly, mScanImageView);
		mScaleView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		scale_ly.addView(mScaleView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mScaleView.setBackgroundColor(Color.TRANSPARENT);
		mLineView = new LineView(this, line_ly, mScanImageView);
		mLineView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		line_ly.addView(mLineView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mLineView.setBackgroundColor(Color.TRANSPARENT);

		ruler_ly = (LinearLayout) findViewById(R.id.side_ruler);
		// The side ruler starts hidden and is shown once ExtractRecordFile has been called. Its
		// depth and focus come from GlobalVars.depth and GlobalVars.fl.
		mSideRuler = new SideRuler(this, mScanImageView, null);
		mSideRuler.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		ruler_ly.addView(mSideRuler);
		mSideRuler.setShow(false);
		mSideRuler.setBackgroundColor(Color.TRANSPARENT);

		diag_ly = (LinearLayout) findViewById(R.id.diag_ly);
		mDiagView = new DiagView(this, diag_ly);
		mDiagView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		diag_ly.addView(mDiagView);
		mScanImageView.setSize(sWidth, sHeight);
		// Runs after layout, so getLocationOnScreen reports the final position. The screen offset
		// of image_ly is stored in GlobalVars.surfacex and GlobalVars.surfacey.
		image_ly.post(new Runnable() {

			@Override
			public void run() {

				int[] loc = new int[2];
				image_ly.getLocationOnScreen(loc);
				GlobalVars.surfacex = (int) loc[0];
				GlobalVars.surfacey = (int) loc[1];
			}
		});

		btn_show_fetal = (Button) findViewById(R.id.btn_fetal);
		btn_line_Add = (Button) findViewById(R.id.btn_line_add);
		btn_line_Angle = (Button) findViewById(R.id.btn_angle_add);
		btn_line_Angle.setVisibility(View.GONE);
		btn_circle_add = (Button) findViewById(R.id.btn_circle_add);
		btn_Del = (Button) findViewById(R.id.btn_line_del);
		btn_all_clear = (Button) findViewById(R.id.btn_all_clear);
		btn_show_mesure = (ImageButton) findViewById(R.id.btn_show_mesure);
		btn_Text = (Button) findViewById(R.id.btn_text_add);
		btn_Text_Del = (Button) findViewById(R.id.btn_text_del);
		btn_snapshot = (ImageButton) findViewById(R.id.btn_snapshot);
		btn_clear = (ImageButton) findViewById(R.id.btn_clear);

		btn_bpd = (Button) findViewById(R.id.btn_bpd);
		btn_hc = (Button) findViewById(R.id.btn_hc);
		btn_fl = (Button) findViewById(R.id.btn_fl);
		btn_ac = (Button) findViewById(R.id.btn_ac);
		btn_crl = (Button) findViewById(R.id.btn_crl);

		btn_live = (Button) findViewById(R.id.btn_live);
		// The live button is invisible only in the phone layout but disabled in all layouts. The
		// missing-file check below produces the same disabled state.
		if(GlobalVars.devType==2)
		btn_live.setVisibility(View.INVISIBLE);
		btn_live.setEnabled(false);

		if(new File(path).exists() == false){
			btn_live.setEnabled(false);
		}
		
		btn_live.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

		
			}
		});
		mLineView.setDraw(true);
		// Does nothing until ExtractRecordFile has created the extractor. It keeps the extracted
		// frame in snapData, refreshes the overlays, gives the scan view image_ly, sets
		// GlobalVars.isCapture and requests a redraw. Message 13005 later pairs snapData with the
		// captured bitmap, and onDestroy clears isCapture.
		btn_snapshot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e("TimeCheck","btn_snapshot");
				if (extractor == null) return;
				snapData = extractor.frameImage;
				mSideRuler.invalidate();
				mLineView.invalidate();
				image_ly.invalidate();
				mScanImageView.setLayout(image_ly);

				GlobalVars.isCapture = true;
				GlobalVars.scanHanlder.sendEmptyMessage(3);

			}
		});
		// In the phone layout the clear panel toggles with isClear and closes the measurement
		// panel. In the other layouts it toggles by its visibility, and HideLayout first closes
		// the other panels.
		btn_clear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (GlobalVars.devType == 2) {
					if (!isClear) {
						ly_mesure.setVisibility(View.GONE);
						btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
						// Set to INVISIBLE rather than GONE, so the panel keeps its place in
						// layout. The posted runnable positions the arrow once the button sizes
						// are known, then makes the panel visible.
						ly_clear.setVisibility(View.INVISIBLE);
						ly_clear.post(new Runnable() {

							@Override
							public void run() {
								ly_mesure.setVisibility(View.GONE);
								ly_clear.setVisibility(View.INVISIBLE);
								if (GlobalVars.devType == 2) {
									// Inside this phone-only branch devType is always 2, so only
									// this case runs. The arrow's left edge goes to the button's
									// center; for example, a button at x 200 that is 80 wide puts
									// it at 240.
									img_dir_clear.setX(btn_clear.getX() + btn_clear.getWidth() / 2);
								} else if (GlobalVars.devType == 3) {

								} else {
									ly_clear.setX((btn_clear.getX() + btn_clear.getWidth() / 2) - img_dir_clear.getWidth() / 2);
								}

								ly_clear.setVisibility(View.VISIBLE);

							}
						});
						btn_clear.setImageResource(R.drawable.btn_tab_c_pressed);
						btn_show_mesure.setImageResource(R.drawable.btn_measure);
						btn_snapshot.setImageResource(R.drawable.btn_camera);
						isClear = true;
						isMesure = false;
					} else {

						isClear = false;

						isMesure = false;
						ly_mesure.setVisibility(View.GONE);
						btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
						ly_clear.setVisibility(View.GONE);
						btn_show_mesure.setImageResource(R.drawable.btn_measure);

						btn_clear.setImageResource(R.drawable.btn_c);
					}

					return;
				} else {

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
						btn_show_mesure.setBackgroundResource(R.drawable.btn_default);
						btn_clear.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
					}
				}
			}
		});

		btn_all_clear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mLineView.DeleteAll(true);
			}
		});

		// In the phone layout the measurement panel toggles with isMesure. Opening it closes the
		// clear panel, restores line_ly's saved offset and zoom, and reopens the fetal sub-panel
		// when isFetal is set.
		btn_show_mesure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (GlobalVars.devType == 2) {
					if (!isMesure) {
						ly_clear.setVisibility(View.GONE);
						ly_mesure.setVisibility(View.INVISIBLE);
						btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
						ly_mesure.post(new Runnable() {

							@Override
							public void run() {
								ly_clear.setVisibility(View.GONE);
								ly_mesure.setVisibility(View.INVISIBLE);
								if (GlobalVars.devType == 2) {
									img_dir_measure.setX(btn_show_mesure.getX() + btn_show_mesure.getWidth() / 2);
								} else if (GlobalVars.devType == 3) {

								} else {
									ly_mesure.setX((btn_show_mesure.getX() + btn_show_mesure.getWidth() / 2) - img_dir_measure.getWidth() / 2);
								}
								ly_mesure.setVisibility(View.VISIBLE);

							}
						});
						isClear = false;
						btn_show_mesure.setImageResource(R.drawable.btn_tab_measure_pressed);
						btn_clear.setImageResource(R.drawable.btn_c);
						btn_snapshot.setImageResource(R.drawable.btn_camera);
						isMesure = true;
						mScaleView.line1marker.bringToFront();
						// line_ly gets the stored measurement offset and zoom now, and again in
						// the posted runnable after the next layout pass. Both happen only when
						// GlobalVars.density is positive.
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
						// isFetal decides whether the fetal sub-panel comes back open. Every tool
						// button is reset to its unpressed look in either case.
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
						ly_mesure.setVisibility(View.GONE);
						btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
						ly_clear.setVisibility(View.GONE);
						btn_show_mesure.setImageResource(R.drawable.btn_measure);
						mScaleView.line1marker.bringToFront();

					}
					return;
				} else {
					// Tablet path: the panel toggles by its visibility. Opening it closes the
					// clear and preset panels, shows the ly_dummy backdrop, and restores line_ly's
					// offset and zoom as the phone path does.
					if (ly_mesure.getVisibility() == View.VISIBLE) {
						ly_mesure.setVisibility(View.GONE);
						ly_dummy.setVisibility(View.GONE);
						btn_show_mesure.setBackgroundResource(R.drawable.btn_default);
						HideLayout();
					} else {
						HideLayout();
						ly_clear.setVisibility(View.GONE);
						ly_preset.setVisibility(View.GONE);
						ly_mesure.setVisibility(View.VISIBLE);
						ly_dummy.setVisibility(View.VISIBLE);
						btn_show_mesure.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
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
				}
			}
		});

		// Starts an arc measurement and marks the circle tool as pressed. isFetal is cleared, so
		// the fetal sub-panel does not reopen when the measurement panel is shown again.
		btn_circle_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mLineView.AddArc();
				btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
				btn_circle_add.setBackgroundResource(R.drawable.btn_popup_pressed);
				btn_line_Add.setBackgroundResource(R.drawable.btn_popup);
				btn_line_Angle.setBackgroundResource(R.drawable.btn_popup);
				btn_Text.setBackgroundResource(R.drawable.btn_popup);
				isFetal = false;
			}
		});
		// Starts a line measurement, marks the line tool as pressed, and resets every fetal button
		// to btn_pop.
		btn_line_Add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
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
			}
		});

		// Acts only while isPause is true, which is its value after onCreate; AddLine(true) starts
		// the angle variant. The button itself is hidden in onCreate.
		btn_line_Angle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isPause) {
					mLineView.AddLine(true);
					btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
					btn_line_Angle.setBackgroundResource(R.drawable.btn_popup_pressed);
					btn_line_Add.setBackgroundResource(R.drawable.btn_popup);
					btn_circle_add.setBackgroundResource(R.drawable.btn_popup);
					btn_Text.setBackgroundResource(R.drawable.btn_popup);
					btn_bpd.setBackgroundResource(R.drawable.btn_pop);
					btn_hc.setBackgroundResource(R.drawable.btn_pop);
					btn_ac.setBackgroundResource(R.drawable.btn_pop);
					btn_crl.setBackgroundResource(R.drawable.btn_pop);
					btn_fl.setBackgroundResource(R.drawable.btn_pop);
					isFetal = false;
					if (GlobalVars.devType == 2) {
						ly_fetal.setVisibility(View.GONE);
					}
				}
			}
		});

		// The five fetal buttons share one listener, which maps each button to a mode from 1 to 5.
		btn_bpd.setOnClickListener(fetalClickListener);
		btn_hc.setOnClickListener(fetalClickListener);
		btn_fl.setOnClickListener(fetalClickListener);
		btn_ac.setOnClickListener(fetalClickListener);
		btn_crl.setOnClickListener(fetalClickListener);

		btn_Del.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mLineView.BtnDel();
			}
		});
		btn_Text.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mLineView.AddAnnotation();
				btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
				btn_Text.setBackgroundResource(R.drawable.btn_popup_pressed);
				btn_line_Add.setBackgroundResource(R.drawable.btn_popup);
				btn_line_Angle.setBackgroundResource(R.drawable.btn_popup);
				btn_circle_add.setBackgroundResource(R.drawable.btn_popup);
				btn_bpd.setBackgroundResource(R.drawable.btn_pop);
				btn_hc.setBackgroundResource(R.drawable.btn_pop);
				btn_ac.setBackgroundResource(R.drawable.btn_pop);
				btn_crl.setBackgroundResource(R.drawable.btn_pop);
				btn_fl.setBackgroundResource(R.drawable.btn_pop);
				isFetal = false;

			}
		});
		// Outside the phone layout this button only opens the fetal sub-panel. On the phone each
		// press toggles it, using isFetal.
		btn_show_fetal.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(GlobalVars.devType!=2){ 
					isFetal=true;
					btn_show_fetal.setBackgroundResource(R.drawable.btn_popup_pressed);
					btn_Text.setBackgroundResource(R.drawable.btn_popup);
					btn_line_Add.setBackgroundResource(R.drawable.btn_popup);
					btn_line_Angle.setBackgroundResource(R.drawable.btn_popup);
					btn_circle_add.setBackgroundResource(R.drawable.btn_popup);
					ly_fetal.setVisibility(View.VISIBLE);
					return;}
				
				if (isFetal) {
					isFetal = false;
					btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
					btn_Text.setBackgroundResource(R.drawable.btn_popup);
					btn_line_Add.setBackgroundResource(R.drawable.btn_popup);
					btn_line_Angle.setBackgroundResource(R.drawable.btn_popup);
					btn_circle_add.setBackgroundResource(R.drawable.btn_popup);
					ly_fetal.setVisibility(View.GONE);
				} else {
					isFetal = true;
					btn_show_fetal.setBackgroundResource(R.drawable.btn_popup_pressed);
					btn_Text.setBackgroundResource(R.drawable.btn_popup);
					btn_line_Add.setBackgroundResource(R.drawable.btn_popup);
					btn_line_Angle.setBackgroundResource(R.drawable.btn_popup);
					btn_circle_add.setBackgroundResource(R.drawable.btn_popup);
					ly_fetal.setVisibility(View.VISIBLE);
				}
			}
		});

		btn_Text_Del.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mLineView.TextDel();
			}
		});

		mScanImageView.bringToFront();

		ly_ctl = (LinearLayout) findViewById(R.id.ly_ctl);
		// Brought to the front now and again after layout, so the controls stay above the scan
		// view that was brought to the front just before.
		ly_ctl.bringToFront();
		ly_ctl.post(new Runnable() {

			@Override
			public void run() {
				ly_ctl.bringToFront();
			}
		});

		seek_rewind = (SeekBar) findViewById(R.id.seek_rewind);
		// The label is 1-based: progress 0 with a maximum of 9 reads "1/10". Moving the slider
		// changes only the label; no frame is loaded from here.
		seek_rewind.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
				txt_seek.setText((progress + 1) + "/" + (seek_rewind.getMax() + 1));
			}
		});

		btn_show_mesure.setVisibility(View.VISIBLE);
		btn_clear.setVisibility(View.VISIBLE);
		btn_record = (ImageButton) findViewById(R.id.btn_record);
		btn_record.setVisibility(View.GONE);
		if(GlobalVars.devType != 2){

			btn_preset = (Button) findViewById(R.id.btn_preset);
			// Preset is shown dimmed and disabled. SetEnable is called here only with false, which
			// keeps it that way.
			btn_preset.setEnabled(false);
			btn_preset.setAlpha(0.3f);
		} 
		tgc1_left = (ImageButton) findViewById(R.id.tgc1_left);
		tgc1_right = (ImageButton) findViewById(R.id.tgc1_right);
		tgc2_left = (ImageButton) findViewById(R.id.tgc2_left);
		tgc2_right = (ImageButton) findViewById(R.id.tgc2_right);
		tgc3_left = (ImageButton) findViewById(R.id.tgc3_left);
		tgc3_right = (ImageButton) findViewById(R.id.tgc3_right);
		tgc4_left = (ImageButton) findViewById(R.id.tgc4_left);
		tgc4_right = (ImageButton) findViewById(R.id.tgc4_right);

		dr_left = (ImageButton) findViewById(R.id.dr_left);
		dr_right = (ImageButton) findViewById(R.id.dr_right);

		bright_left = (ImageButton) findViewById(R.id.bright_left);
		bright_right = (ImageButton) findViewById(R.id.bright_right);

		contrast_left = (ImageButton) findViewById(R.id.contrast_left);
		contrast_right = (ImageButton) findViewById(R.id.contrast_right);

		seek_left = (ImageButton) findViewById(R.id.seek_left);
		seek_right = (ImageButton) findViewById(R.id.seek_right);

		section1 = (SeekBar) findViewById(R.id.seek_1);
		section2 = (SeekBar) findViewById(R.id.seek_2);
		section3 = (SeekBar) findViewById(R.id.seek_3);
		section4 = (SeekBar) findViewById(R.id.seek_4);

		txt_sec1 = (TextView) findViewById(R.id.txt_sec1);
		txt_sec2 = (TextView) findViewById(R.id.txt_sec2);
		txt_sec3 = (TextView) findViewById(R.id.txt_sec3);
		txt_sec4 = (TextView) findViewById(R.id.txt_sec4);

		txt_drange = (TextView) findViewById(R.id.txt_drange);
		vseek_bar = (SeekBar) findViewById(R.id.seek_drange);
		// Dynamic range has twelve steps, dB = 30 + 6 x progress, so progress 0 is 30 dB, 5 is 60
		// dB and 11 is 96 dB. The reverse mapping, (dr - 30) / 6, uses integer division, so 63 dB
		// also shows as progress 5.
		vseek_bar.setMax(11);

		// Disables the TGC and dynamic range controls. Outside the phone layout it also enables
		// measure and clear, and dims record and preset.
		SetEnable(false);
		ly_progress = (LinearLayout) findViewById(R.id.ly_progress);
		ly_progress.setVisibility(View.GONE);

		// A true result means only that the load was posted. The file's settings reach GlobalVars
		// later, when the posted runnable runs, and a read failure shows its dialog there.
		ExtractRecordFile(path);
		isPause = true;

		
		mSideRuler.setShow(true);
		btn_live.setEnabled(false);
		btn_live.setAlpha(0.3f);
		btn_live.post(new Runnable() {

			@Override
			public void run() {
				btn_live.setText("");
			}
		});
		// These empty listeners are replaced with arrowClickListener further down.
		seek_left = (ImageButton) findViewById(R.id.seek_left);
		seek_right = (ImageButton) findViewById(R.id.seek_right);
		seek_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		seek_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		setDevUI();
		Log.e("TimeCheck", "Record Player Init Finish :" + (System.currentTimeMillis() - start_time));
		
		mSideRuler.post(new Runnable() {
			
			@Override
			public void run() {
				GlobalVars.scanHanlder.sendEmptyMessage(3);
			}
		});
		
		// Setting 1 and then 0 makes the SeekBar fire onProgressChanged even when progress is
		// already 0, because setting the same value fires nothing. The seek label is written this
		// way.
		seek_rewind.post(new Runnable() {
			
			@Override
			public void run() {
				seek_rewind.setProgress(1);
				seek_rewind.setProgress(0);
				seek_rewind.invalidate();
				GlobalVars.scanHanlder.sendEmptyMessage(3);

			}
		});
		// refreshes the view ten times at 100 ms intervals after start
		dd = new Thread() {
			// Thread.sleep throws when dd is interrupted on exit, and the catch breaks out of the
			// loop, so no further refresh messages follow.
			@Override
			public void run() {
				super.run();
				
				for (int i = 0; i < 10; i++) {
					
					try {
						Thread.sleep(100);
						scanHanlder.sendEmptyMessage(3);
						
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}
			}
		};
		dd.start();
		GlobalVars.scanHanlder.sendEmptyMessage(3);
		// Every touch on the image area rescales the LineView overlay. Returning false leaves the
		// touch to the views below.
		image_ly.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				mLineView.ScaleChange();

				Log.e("bs_hermione", "OnTouch ImageLY");

				return false;
			}
		});


		// Both branches fill the TGC and dynamic range controls from GlobalVars in the same way;
		// for example, dr 60 gives progress 5 and the label "60db".
		if (GlobalVars.devType != 2) {

			vseek_bar.setProgress((GlobalVars.dr - 30) / 6);
			txt_drange.setText(GlobalVars.dr + "db");
			section1.setProgress(GlobalVars.tgc[0]);
			section2.setProgress(GlobalVars.tgc[1]);
			section3.setProgress(GlobalVars.tgc[2]);
			section4.setProgress(GlobalVars.tgc[3]);

			txt_sec1.setText(GlobalVars.tgc[0] + "%");
			txt_sec2.setText(GlobalVars.tgc[1] + "%");
			txt_sec3.setText(GlobalVars.tgc[2] + "%");
			txt_sec4.setText(GlobalVars.tgc[3] + "%");
			mSideRuler.setFL(GlobalVars.fl);
			mSideRuler.setDp((int) GlobalVars.depth);
					
		} else {

			vseek_bar.setProgress((GlobalVars.dr - 30) / 6);
			txt_drange.setText(GlobalVars.dr + "db");
			section1.setProgress(GlobalVars.tgc[0]);
			section2.setProgress(GlobalVars.tgc[1]);
			section3.setProgress(GlobalVars.tgc[2]);
			section4.setProgress(GlobalVars.tgc[3]);

			txt_sec1.setText(GlobalVars.tgc[0] + "%");
			txt_sec2.setText(GlobalVars.tgc[1] + "%");
			txt_sec3.setText(GlobalVars.tgc[2] + "%");
			txt_sec4.setText(GlobalVars.tgc[3] + "%");
			mSideRuler.setFL(GlobalVars.fl);
			mSideRuler.setDp((int) GlobalVars.depth);

		}
		// The brightness and contrast sliders exist only outside the phone layout. Their listeners
		// act only on changes made by the user: they pass the new position to GlobalVars.SetBright
		// or SetContrast, show the returned text, and request a redraw.
		if (GlobalVars.devType != 2) {

			txt_bright = (TextView) findViewById(R.id.txt_bright);
			txt_contrast = (TextView) findViewById(R.id.txt_contrast);
			seek_bright = (SeekBar) findViewById(R.id.seek_bright);
			seek_contrast = (SeekBar) findViewById(R.id.seek_contrast);

			seek_bright.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {

					if (fromUser) {
						txt_bright.setText(GlobalVars.SetBright(value));
						scanHanlder.sendEmptyMessage(3);
					}
				}
			});

			seek_contrast.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int value, boolean arg2) {

					if (arg2) {
						txt_contrast.setText(GlobalVars.SetContrast(value));
						scanHanlder.sendEmptyMessage(3);
					}
				}
			});

			txt_bright.setText(GlobalVars.GetBrightString());
			seek_bright.setMax(100);
			seek_bright.setProgress(GlobalVars.GetBrightProgress());
			seek_contrast.setMax(100);
			// These setProgress calls reach the listeners with fromUser false, so the listeners
			// leave GlobalVars untouched; the labels are set explicitly instead.
			seek_contrast.setProgress(1);
			seek_contrast.setProgress(GlobalVars.GetContrastProgress());
			txt_contrast.setText(GlobalVars.GetContrastString());
		}

		// All step arrows share arrowClickListener, which tells them apart by view id.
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

		if (GlobalVars.devType != 2) {

			bright_left.setOnClickListener(arrowClickListener);
			bright_right.setOnClickListener(arrowClickListener);

			contrast_left.setOnClickListener(arrowClickListener);
			contrast_right.setOnClickListener(arrowClickListener);
		}
		ImageButton btn_play = (ImageButton) findViewById(R.id.btn_qplay);
		btn_play.setVisibility(View.GONE);
		
		ImageButton btn_show_patient = (ImageButton) findViewById(R.id.btn_show_patient);
		// Outside the phone layout, the close buttons inside the measurement and clear panels go
		// to arrowClickListener, which calls HideLayout. The patient button ends up visible but
		// disabled and dimmed.
		if(GlobalVars.devType != 2){ 
		btn_show_patient.setVisibility(View.GONE);
		ly_mesure.findViewById(R.id.btn_ly_close).setOnClickListener(arrowClickListener);
		ly_clear.findViewById(R.id.btn_ly_close).setOnClickListener(arrowClickListener);
		btn_show_patient.setVisibility(View.VISIBLE);
		btn_show_patient.setEnabled(false);
		btn_show_patient.setAlpha(0.3f);
		
		 } else {
					btn_show_patient.setVisibility(View.INVISIBLE);

		 }
		// Only the phone layout has the quick-setting panel, the TGC and dynamic range pop-ups and
		// the paged indicator. Their fields stay null in the other layouts.
		if (GlobalVars.devType == 2) {
			LinearLayout ly_snapshot = (LinearLayout) findViewById(R.id.ly_snapshot);
			ly_snapshot.setVisibility(View.GONE);
			btn_qsetting = (ImageButton) findViewById(R.id.btn_qsetting);
			btn_qsetting.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// Opening the panel also moves its pointer arrow under the button. The arrow's
					// x is the button's screen x, minus the panel's screen x, plus half the button
					// width; for example, 900 - 600 + 50 = 350.
					if (!isQsetting) {
						isQsetting = true;
						btn_qsetting.setBackgroundResource(R.drawable.btn02_pressed);
						ly_qsetting.setVisibility(View.VISIBLE);
						int[] location = new int[2];
						btn_qsetting.getLocationOnScreen(location);

						int ly_width = ly_qsetting.getWidth();
						int btn_width = btn_qsetting.getWidth();
						int whole_width = getWindow().getDecorView().getWidth();

						int[] location2 = new int[2];
						ly_qsetting.getLocationOnScreen(location2);
						int val1 = (whole_width - location[0]) + btn_width / 2;
						int val2 = whole_width - ly_width + val1;

						Log.e("TimeCheck", "x:" + getWindow().getDecorView().getWidth() + " y:" + btn_qsetting.getWidth() + " val2:" + val2);
						img_dir_top.setX(location[0] - location2[0] + btn_width / 2);
					} else {
						isQsetting = false;
						ly_qsetting.setVisibility(View.GONE);
						// This branch exists only when devType is 2, so the default background is
						// the one that gets set.
						if (GlobalVars.devType != 3) {
							btn_qsetting.setBackgroundResource(R.drawable.btn_default);
						} else {
							btn_qsetting.setBackgroundResource(R.drawable.bg_list);
						}

					}
				}
			}
					);
			// The panel is looked up after its listener is attached. The listener reads it only on
			// a later click.
			ly_qsetting = (LinearLayout) findViewById(R.id.ly_qsetting);
			ly_qsetting.setVisibility(View.GONE);

			img_dir_top = (ImageView) findViewById(R.id.img_dir_top);
			img_dir_measure = (ImageView) findViewById(R.id.img_dir_bot_measure);
			img_dir_clear = (ImageView) findViewById(R.id.img_dir_bot_clear);
			img_dir_tgc = (ImageView) findViewById(R.id.img_dir_bot_tgc);
			img_dir_dr = (ImageView) findViewById(R.id.img_dir_bot_dr);
			img_dir_snapshot = (ImageView) findViewById(R.id.img_dir_bot_snapshot);
			img_dir_bot_fetal = (ImageView) findViewById(R.id.img_dir_bot_fetal);

			ly_tgc = (LinearLayout) findViewById(R.id.ly_tgc);
			ly_tgc.setVisibility(View.GONE);

			ly_drange = (LinearLayout) findViewById(R.id.ly_dr);
			ly_drange.setVisibility(View.GONE);

			// Returning true consumes every touch on these pop-ups, so the touch does not reach
			// the image beneath.
			ly_tgc.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					return true;
				}
			});
			ly_drange.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					return true;
				}
			});

			btn_tgc = (ImageButton) findViewById(R.id.btn_show_tgc);
			btn_drange = (ImageButton) findViewById(R.id.btn_drange);
			btn_tgc.setVisibility(View.GONE);
			btn_drange.setVisibility(View.GONE);
			// Opening TGC always closes the dynamic range pop-up and clears isDR, and the dynamic
			// range button does the reverse. At most one of the two is open at a time.
			btn_tgc.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					if (!isTGC)
					{
						ly_tgc.setVisibility(View.INVISIBLE);

						if (GlobalVars.devType == 2) {
							img_dir_tgc.setX(btn_tgc.getX() + btn_tgc.getWidth() / 2);
						} else if (GlobalVars.devType == 3) {

						} else {
							ly_tgc.setX((btn_tgc.getX() + btn_tgc.getWidth() / 2) - img_dir_tgc.getWidth() / 2);
						}

						isTGC = true;
						ly_tgc.setVisibility(View.VISIBLE);
						btn_tgc.setImageResource(R.drawable.btn_tab_tgc_pressed);
						isDR = false;
						ly_drange.setVisibility(View.GONE);
						btn_drange.setImageResource(R.drawable.btn_dr);
					} else
					{
						isTGC = false;
						ly_tgc.setVisibility(View.GONE);
						btn_tgc.setImageResource(R.drawable.btn_tgc);
					}
				}
			});

			btn_drange.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!isDR)
					{
						isDR = true;
						isTGC = false;
						ly_tgc.setVisibility(View.GONE);
						btn_tgc.setImageResource(R.drawable.btn_tgc);

						ly_drange.setVisibility(View.INVISIBLE);
						ly_drange.post(new Runnable() {

							public void run() {
								ly_drange.setVisibility(View.INVISIBLE);
								if (GlobalVars.devType == 2) {
									// Centres the arrow on the button: button x, plus half the
									// button width, minus half the arrow width. For example, a
									// 100-wide button at 300 with a 40-wide arrow gives 300 + 50 -
									// 20 = 330.
									img_dir_dr.setX((btn_drange.getX() + btn_drange.getWidth() / 2) - img_dir_dr.getWidth() / 2);
								} else if (GlobalVars.devType == 3) {

								} else {
									ly_drange.setX((btn_drange.getX() + btn_drange.getWidth() / 2) - img_dir_dr.getWidth() / 2);
								}
								ly_drange.setVisibility(View.VISIBLE);

							}
						});

						btn_drange.setImageResource(R.drawable.btn_tab_dr_pressed);
					} else
					{
						isDR = false;
						ly_drange.setVisibility(View.GONE);
						btn_drange.setImageResource(R.drawable.btn_dr);
					}
				}
			});
			img_p1 = (ImageView) findViewById(R.id.img_page1);
			img_p2 = (ImageView) findViewById(R.id.img_page2);
			img_p3 = (ImageView) findViewById(R.id.img_page3);
			img_p3.setVisibility(View.GONE);
			mPager = (ViewPager) findViewById(R.id.pager);
			mPagerAdapter = new PagerAdapter(this, scanHanlder, 1);
			mPager.setAdapter(mPagerAdapter);
			mPager.setOnPageChangeListener(new OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
				}
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				// Each page change requests a full redraw and updates the page indicator images.
				@Override
				public void onPageSelected(int position) {
					GlobalVars.scanHanlder.sendEmptyMessage(3);
					setImagePage(position);
				}
			});
		}

		// The measurement and clear panels also consume every touch, so the touch does not fall
		// through to the image.
		ly_mesure.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {


				return true;
			}
		});
		ly_clear.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {


				return true;
			}
		});

		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		ImageView img_logo = (ImageView) findViewById(R.id.img_logo);
		img_logo.setVisibility(View.GONE);
		// Restores every GlobalVars value this screen replaced and reapplies the saved Doppler
		// settings to GlobalVars.jni when they had Doppler on. It then stops dd and finishes;
		// onDestroy afterwards runs the same restore again with the same backups.
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				GlobalVars.restoreVars();
				GlobalVars.restorePinfo();
				GlobalVars.probetype = backup_probeType;
				GlobalVars.dopplerParam = backup_doppler.copy();
				if (GlobalVars.dopplerParam.isDoppler) {
					GlobalVars.jni.setDopplerParams(GlobalVars.dopplerParam.roix, GlobalVars.dopplerParam.roiy, true, true, GlobalVars.dopplerParam.steer_degree);
					GlobalVars.jni.setDrawDoppler(true);
				}
				GlobalVars.bright = backup_bright;
				GlobalVars.contrast = backup_contrast;
				GlobalVars.gamma = backup_gamma;
				GlobalVars.sigmoid = backup_sigmoid;
				GlobalVars.sigcenter = backup_sigcenter;
				GlobalVars.grayUseOffsetMax = backup_grayUseOffsetMax;
				GlobalVars.grayUseOffsetMin = backup_grayUseOffsetMin;
				GlobalVars.grayMin = backup_grayMin;
				GlobalVars.grayMax = backup_grayMax;
				GlobalVars.curr_preset_user = backup_currPreset;
				GlobalVars.graymapid = backup_graymapid;
				isFinish = true;
				if(dd != null){
					dd.interrupt();
					dd = null;
				}
				finish();
			}
		});
		// Stays set for the lifetime of this screen; onDestroy clears it.
		GlobalVars.isPlayer = true;

		// Runs before the load runnable posted by ExtractRecordFile, so the highlight follows the
		// gray map id that was held when the screen opened.
		if (GlobalVars.devType != 2) {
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
		
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		
		Log.e("TimeCheck", "onRestart");
	

	}
	
	/**
	 * Clears the capture and player flags, stops dd, and closes the scan view and any broadcast
	 * sender, then restores the backups. The restore runs even when the back button has already
	 * done it, writing the same values again.
	 */
	@Override
	protected void onDestroy() {
		GlobalVars.isCapture = false;
		GlobalVars.isCaptureMulti = false;
		GlobalVars.isPlayer = false;
		isFinish = true;
		if(dd != null){
			dd.interrupt();
			dd = null;
		}
		

		mScanImageView.setClose();

		// The sender is closed, interrupted and removed from GlobalVars.
		if(GlobalVars.broadsender != null){
			GlobalVars.broadsender.setClose();
			GlobalVars.broadsender.interrupt();
			GlobalVars.broadsender = null;
		}
		GlobalVars.restoreVars();
		GlobalVars.restorePinfo();
		GlobalVars.probetype = backup_probeType;
		GlobalVars.dopplerParam = null;
		GlobalVars.dopplerParam = backup_doppler.copy();
		if (GlobalVars.dopplerParam.isDoppler) {
			GlobalVars.jni.setDopplerParams(GlobalVars.dopplerParam.roix, GlobalVars.dopplerParam.roiy, true, true, GlobalVars.dopplerParam.steer_degree);
			GlobalVars.jni.setDrawDoppler(true);
		}
		GlobalVars.bright = backup_bright;
		GlobalVars.contrast = backup_contrast;
		GlobalVars.gamma = backup_gamma;
		GlobalVars.sigmoid = backup_sigmoid;
		GlobalVars.sigcenter = backup_sigcenter;
		GlobalVars.grayUseOffsetMax = backup_grayUseOffsetMax;
		GlobalVars.grayUseOffsetMin = backup_grayUseOffsetMin;
		GlobalVars.grayMin = backup_grayMin;
		GlobalVars.grayMax = backup_grayMax;
		GlobalVars.curr_preset_user = backup_currPreset;
		GlobalVars.graymapid = backup_graymapid;
		
		Log.e("TimeCheck", "OnDestroy");
	
		super.onDestroy();
	}

	/**
	 * Bitmap frame callback: updates the ruler from GlobalVars and keeps the bitmap in bm. Any
	 * exception is printed and swallowed.
	 */
	@Override
	public void imagePacketRecieved(Bitmap buffer) {
		try {
						mSideRuler.setFL(GlobalVars.fl);
						mSideRuler.setDp((int) GlobalVars.depth);
						bm = buffer;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Byte frame callback. The ScaleView's Doppler colour bar follows whether the frame carries
	 * colour data, message 13009 queues a ScaleView redraw, and the frame is rendered. Only
	 * IOException is caught, so a null buffer or any other runtime error reaches the caller.
	 */
	@Override
	public void imagePacketRecievedByte(FrameData buffer, int rtnBuffer) {
 
		try {

			mSideRuler.setFL(GlobalVars.fl);
			mSideRuler.setDp((int) GlobalVars.depth);

if(buffer.cdata != null){
	mScaleView.isDrawDopplerColor = true;
}else{
	mScaleView.isDrawDopplerColor = false;
}
				scanHanlder.sendEmptyMessage(13009);
						mScanImageView.renderFrameByte(buffer, 0);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void exceptionWhileProcessingThePacket(Exception exception) {
		
	}

	/**
	 * Sets this activity as GlobalVars.currentAct and recomputes the default scale from the
	 * current shorter screen side. It then clears the scan view's queue if the density changed
	 * while away, unpauses the view and resynchronises its scale, and finally reapplies the filter
	 * setting.
	 */
	@Override
	protected void onResume() {
		
		Log.e("TimeCheck", "onResume");

		GlobalVars.currentAct = this;

		GlobalVars.metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);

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

		if (System.currentTimeMillis() - GlobalVars.pausetime > 10000L) {

		}
		try {
			Log.e("TimeCheck", "RESUME RECORD  GlobalVars.bright:" + GlobalVars.bright + "   GlobalVars.contrast:" + GlobalVars.contrast);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(mScanImageView != null){
		// The flag is reset before the queue is cleared, so each density change clears the queue
		// once.
		if(GlobalVars.isChangeDensity){
			GlobalVars.isChangeDensity = false;
			mScanImageView.ClearDeque();
		}
		// Pairs with setPause(true) in onPause.
		mScanImageView.setPause(false);
		
		mScanImageView.syncScale();
		}
		setDevUI();
		super.onResume();
	}

	/**
	 * Stamps pausetime, as onPause does.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	
		Log.e("TimeCheck", "onStop");

		GlobalVars.pausetime = System.currentTimeMillis();
	}

	/**
	 * Stamps pausetime and pauses the scan view when it exists.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		
		GlobalVars.pausetime = System.currentTimeMillis();
		
		if(mScanImageView != null){
			
			mScanImageView.setPause(true);
		}
	}

	/**
	 * super.onBackPressed runs only when no panel is shown. The backups are restored here only when
	 * neither the measurement panel nor the clear panel is shown; otherwise the panels are closed.
	 * onDestroy still performs the restore when the activity is destroyed.
	 */
	@Override
	public void onBackPressed() {
	
		Log.e("TimeCheck", "onBackPressed");

		// isShown is true only when the view and all of its ancestors are visible, so a panel that
		// is GONE or INVISIBLE lets back leave the screen.
		if (!ly_mesure.isShown() && !ly_clear.isShown()) { 
			super.onBackPressed();
			GlobalVars.restoreVars();
			GlobalVars.restorePinfo();
			GlobalVars.probetype = backup_probeType;
			GlobalVars.dopplerParam = backup_doppler.copy();
			if (GlobalVars.dopplerParam.isDoppler) {
				GlobalVars.jni.setDopplerParams(GlobalVars.dopplerParam.roix, GlobalVars.dopplerParam.roiy, true, true, GlobalVars.dopplerParam.steer_degree);
				GlobalVars.jni.setDrawDoppler(true);
			}
			GlobalVars.bright = backup_bright;
			GlobalVars.contrast = backup_contrast;
			GlobalVars.gamma = backup_gamma;
			GlobalVars.sigmoid = backup_sigmoid;
			GlobalVars.sigcenter = backup_sigcenter;
			GlobalVars.grayUseOffsetMax = backup_grayUseOffsetMax;
			GlobalVars.grayUseOffsetMin = backup_grayUseOffsetMin;
			GlobalVars.grayMin = backup_grayMin;
			GlobalVars.grayMax = backup_grayMax;
			GlobalVars.curr_preset_user = backup_currPreset;
			GlobalVars.graymapid = backup_graymapid;
			
			Log.e("TimeCheck", "onBackPressed");
			isFinish = true;
			if(dd != null){
				dd.interrupt();
				dd = null;
			}
			finish();
			return;
		} else
		{
				// With a panel showing, back closes the pop-ups and the screen stays open.
				ClearPopup();
		}
	}

	/**
	 * Closes every pop-up. In the phone layout the quick-setting panel, its flag and its button
	 * background are reset before HideLayout runs.
	 */
	void ClearPopup()
	{
		if (GlobalVars.devType == 2) {
			isQsetting = false;
			ly_qsetting.setVisibility(View.GONE);
			btn_qsetting.setBackgroundResource(R.drawable.btn_default);
		}
		HideLayout();

	}

	/**
	 * Hides the panels directly and again through runOnUiThread, which runs at once on the UI
	 * thread and is posted from any other thread. The tablet path also resets the four tab buttons
	 * to their default backgrounds. The phone path hides the TGC and dynamic range pop-ups, whose
	 * fields are set only in that layout.
	 */
	public void HideLayout()
	{

		Log.e("TimeCheck", "HideLayout");

		if (GlobalVars.devType != 2) {
			SnapshotActivity.this.runOnUiThread(new Runnable() {

				public void run() {
					ly_mesure.setVisibility(View.GONE);
					ly_preset.setVisibility(View.GONE);
					ly_clear.setVisibility(View.GONE);
					ly_graymap.setVisibility(View.GONE);
					ly_dummy.setVisibility(View.GONE);

				}
			});
			ly_dummy.setVisibility(View.GONE);
			ly_mesure.setVisibility(View.GONE);
			ly_preset.setVisibility(View.GONE);
			ly_clear.setVisibility(View.GONE);
			ly_graymap.setVisibility(View.GONE);
			btn_clear.setBackgroundResource(R.drawable.btn_default);
			btn_show_mesure.setBackgroundResource(R.drawable.btn_default);
			btn_preset.setBackgroundResource(R.drawable.btn_default);
			btn_graymap.setBackgroundResource(R.drawable.btn_default);
		} else {
			SnapshotActivity.this.runOnUiThread(new Runnable() {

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

	/**
	 * true enables the TGC and dynamic range controls and, outside the phone layout, dims measure
	 * and clear while enabling record and preset; false does the reverse. The two groups are
	 * therefore never usable at the same time.
	 */
	public void SetEnable(boolean b) {

		if (b) {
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

			if (GlobalVars.devType != 2) {
				btn_show_mesure.setVisibility(View.VISIBLE);
				btn_show_mesure.setEnabled(false);
				btn_show_mesure.setAlpha(0.3f);
				btn_clear.setVisibility(View.VISIBLE);
				btn_clear.setEnabled(false);
				btn_clear.setAlpha(0.3f);
				btn_record.setVisibility(View.VISIBLE);
				btn_record.setEnabled(true);
				btn_record.setAlpha(1f);
				btn_preset.setEnabled(true);
				btn_preset.setAlpha(1f);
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

			if (GlobalVars.devType != 2) {
				btn_show_mesure.setVisibility(View.VISIBLE);
				btn_show_mesure.setEnabled(true);
				btn_show_mesure.setAlpha(1f);
				btn_clear.setVisibility(View.VISIBLE);
				btn_clear.setEnabled(true);
				btn_clear.setAlpha(1f);
				btn_record.setVisibility(View.VISIBLE);
				btn_record.setEnabled(false);
				btn_record.setAlpha(0.3f);

				btn_preset.setEnabled(false);
				btn_preset.setAlpha(0.3f);
			}
		}
	}


	@Override
	public void RecordDataRecieved(byte[] data) {
	

	}

	@Override
	public void RecordDataRecieved(FrameData fdata) {

	}

	@Override
	public byte[] frameAveDataRecieved(byte[] preData, byte[] curData) {
	
		return null;
	}

	/**
	 * Empty in this class; the load still calls it on a new thread with the current depth.
	 */
	@Override
	public void requestChangeDepth(double newdp) {

	}
	/**
	 * Saves lines and samples, opens the file and creates the extractor, then posts the actual
	 * read to the scan view so it runs after layout with a real width and height. It returns true
	 * as soon as the post is queued and false only when the setup throws, so a parse failure shows
	 * up later as a dialog rather than in the return value.
	 */
	public boolean ExtractRecordFile(String path) {
		try {

		
			backup_lines = GlobalVars.lines;
			backup_samples = GlobalVars.samples;
			// Java's rw mode creates the file when it does not exist, so FileNotFoundException
			// comes only when the file can be neither opened nor created.
			raf = new RandomAccessFile(path, "rw");
			raf.seek(0);
		
			extractor = new RecordExtractor();
			// backupVars runs before the read, and SyncVars runs only after a successful read.
			extractor.backupVars();
			mScanImageView.post(new Runnable() {

				@SuppressLint("ResourceAsColor")
				@Override
				public void run() {
					// The extractor reports success as the string "true". The view's width and
					// height and the value 1 are passed along with the file.
					boolean res = extractor.ExtractRecordFile(ctx, raf, mScanImageView.getWidth(), mScanImageView.getHeight(), 1).equals("true");
					if (res == false) {
						try {
							raf.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						Dialog mDlg = new Dialog(ctx);
						showSimpleMessage(getString(R.string.DLG_TITLE_VIEWER), getString(R.string.DLG_MSG_VIEWER_ERR), mDlg);
					} else {
						// centerx and centery receive the view's full width and height.
						centerx = mScanImageView.getWidth();
						centery = mScanImageView.getHeight();
						try {
							raf.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						long startOfFrame = extractor.startOfFrame;

						// The file's patient information replaces the global one until
						// restorePinfo runs on exit.
						GlobalVars.patientInfo = extractor.pInfo;

						extractor.SyncVars(); 
						GlobalVars.scanHanlder.sendEmptyMessage(3);
						// Lines and samples are taken from the file only for 128 or 256 lines and
						// 512 or 1024 samples. The frame length becomes lines x samples plus the
						// header; for example, 128 x 512 gives 65536 plus FRAME_HEADER_LENGTH.
						// Valid lines with any other sample count change only lines and leave the
						// frame length as it was.
						if (extractor.linesb == 128 || extractor.linesb == 256) {
							GlobalVars.lines = extractor.linesb;
							if (extractor.samplesb == 1024 || extractor.samplesb == 512) {
								GlobalVars.samples = extractor.samplesb;
								DEFINE.ChangeFrameLength((GlobalVars.lines * GlobalVars.samples) + DEFINE.FRAME_HEADER_LENGTH);
							}
						}
		
						// requestChangeDepth runs on its own thread with the current
						// GlobalVars.depth.
						Thread th = new Thread(new Runnable() {

							@Override
							public void run() {
								requestChangeDepth(GlobalVars.depth);
							}
						});
						th.start();
						// Each setting is backed up again right before the file's value replaces
						// it, so the exit paths restore what GlobalVars held just before loading.
						backup_probeType = GlobalVars.probetype;
						GlobalVars.probetype = extractor.probeType;
		

						backup_bright = GlobalVars.bright;
						GlobalVars.bright = extractor.bright;

						backup_graymapid = GlobalVars.graymapid;
						GlobalVars.graymapid = extractor.graymapID;

						backup_contrast = GlobalVars.contrast;
						// Contrast is clamped to the range 0.5 to 1.5: 0.3 becomes 0.5, 2.0
						// becomes 1.5 and 1.2 is kept. The final branch is reached only by NaN,
						// which fails every comparison, and it sets 1.0.
						if(extractor.contrast>= 0.5f && extractor.contrast <= 1.5f)
						GlobalVars.contrast = extractor.contrast;
						else if(extractor.contrast< 0.5f) GlobalVars.contrast = 0.5f;
						else if(extractor.contrast> 1.5f) GlobalVars.contrast = 1.5f;
						else{
							GlobalVars.contrast = 1.0f;
						}
						
						backup_gamma= GlobalVars.gamma;
						// Gamma is not clamped: any value outside 0.5 to 2.0, or NaN, falls back
						// to 1.0. For example, 2.5 becomes 1.0 while 1.8 is kept.
						if(extractor.gamma >= 0.5f  && extractor.gamma <= 2.0f )
						GlobalVars.gamma = extractor.gamma;
						else{
							GlobalVars.gamma = 1.0f;
						}

						backup_sigmoid = GlobalVars.sigmoid;
						GlobalVars.sigmoid = extractor.sigmoid;

						backup_sigcenter = GlobalVars.sigcenter;
						GlobalVars.sigcenter = extractor.sigcenter;

						backup_grayMin= GlobalVars.grayMin;
						GlobalVars.grayMin = extractor.grayMin;

						backup_grayMax = GlobalVars.grayMax;
						GlobalVars.grayMax = extractor.grayMax;

						backup_grayUseOffsetMin= GlobalVars.grayUseOffsetMin;
						GlobalVars.grayUseOffsetMin = extractor.grayUseOffsetMin;

						backup_grayUseOffsetMax = GlobalVars.grayUseOffsetMax;
						GlobalVars.grayUseOffsetMax = extractor.grayUseOffsetMax;

						backup_currPreset = GlobalVars.curr_preset_user;
						GlobalVars.curr_preset_user = extractor.currPreset_user;

						// changeSettings runs before the file's scale is stored and applied with
						// setScale.
						mScanImageView.changeSettings();
						GlobalVars.scale = extractor.scale;
						mScanImageView.setScale();
						
						// Posted again, so the saved measurements are replayed on a later pass
						// after the scale has been applied. Type 0 is a line, 4 a line with a
						// third point, 1 an arc with four points, 2 a text label, and 3 a fetal
						// result entry in the ScaleView; any other type is skipped.
						mScanImageView.post(new Runnable() {

							@Override
							public void run() {
								
								mScanImageView.setFocusGap(extractor.gapX, extractor.gapY);
								mScanImageView.invalidate();
								mLineView.ScaleChange();
								// A null list skips the replay entirely.
								ArrayList<MeasureObject> objList = extractor.getMeasureObjects();
								if (objList != null) {

									for (int i = 0; i < objList.size(); i++) {
										MeasureObject obj = objList.get(i);
										int type = obj.type;
										if (type == 0) {
											mLineView.createLine(obj.x, obj.y, obj.x2, obj.y2, obj.Fetaltype);
											mLineView.ScaleChange();
											scanHanlder.sendEmptyMessage(3);
											mLineView.post(new Runnable() {

												@Override
												public void run() {
													mLineView.ScaleChange();

												}
											});
										} else if (type == 4) {
											mLineView.createLine(obj.x, obj.y, obj.x2, obj.y2, obj.x3, obj.y3, obj.Fetaltype, true);
											mLineView.ScaleChange();
											scanHanlder.sendEmptyMessage(3);
											mLineView.post(new Runnable() {

												@Override
												public void run() {
													mLineView.ScaleChange();

												}
											});
										} else if (type == 1) {
											mLineView.createArc(obj.x, obj.y, obj.x2, obj.y2,obj.x3, obj.y3,obj.x4, obj.y4, obj.Fetaltype);
											mLineView.ScaleChange();
											scanHanlder.sendEmptyMessage(3);
										} else if (type == 2) {
											mLineView.createText(obj.x, obj.y, obj.str);
											mLineView.ScaleChange();
											scanHanlder.sendEmptyMessage(3);
											mLineView.post(new Runnable() {

												@Override
												public void run() {
													mLineView.ScaleChange();

												}
											});
										} else if (type == 3) {
											// Stored lengths are multiplied by 10 for both the
											// millimetre label and the gestational age lookup, so
											// a length of 4.56 shows as "45.60mm ". Modes 1 to 5
											// pick BPD, HC, FL, AC or CRL, as in
											// fetalClickListener. A failed lookup or an exception
											// leaves weekf at -1.
											int mode = obj.Fetaltype;
											double len = obj.FetalLength;

											float weekf = -1;
											String str = "";
											try {
												weekf = -1;
												switch (mode) {
												case 1:
													str = "BPD:";
													weekf = GlobalVars.getFetalData(GlobalVars.arrBPD, len * 10);
													break;
												case 2:
													str = "HC :";
													weekf = GlobalVars.getFetalData(GlobalVars.arrHC, len * 10);
													break;
												case 3:
													str = "FL :";
													weekf = GlobalVars.getFetalData(GlobalVars.arrFL, len * 10);
													break;
												case 4:
													str = "AC :";
													weekf = GlobalVars.getFetalData(GlobalVars.arrAC, len * 10);
													break;
												case 5:
													str = "CRL:";
													weekf = GlobalVars.getFetalData(GlobalVars.arrCRL, len * 10);
													break;
												}
											} catch (Exception e) {
												e.printStackTrace();
												weekf = -1;
											}
											String um_str = "";
											um_str = String.format("%.2fmm ", len * 10);
											String week_str = "";

											// A weekf of -1 produces the out-of-range note instead
											// of a weeks-and-days label.
											if (weekf == -1) {
												week_str = "\tGA:out of range.";
											} else {
												// fractional part of the week expressed in days
												float dayunit = 0.14285715f;
												// With weekf 20.5, the fraction 0.5 gives 3.5 days
												// and the label " 20w3d". With 20.1 it gives 0.7
												// days, which is not above 1, so only " 20w" is
												// shown.
												float day = (weekf - (int) weekf) / dayunit;
												if (day > 1.0f) week_str = String.format(" %dw%dd", (int) weekf, (int) day);
												else week_str = String.format(" %dw", (int) weekf);
											}

											// There is one slot per fetal mode, so a later entry
											// of the same mode replaces the earlier one.
											mScaleView.arrObj[mode] = new DrawObject(str + " " + um_str + week_str, 0, 0, null, -1, mode, len);

										}

									}
								}

							}
							
						});
			
	
						// The Doppler parameters from GlobalVars.dopplerParam are pushed to
						// GlobalVars.jni, and the colour bar follows isDoppler. The view is then
						// unfrozen and the extracted frame is rendered three times in a row.
						try {
							FrameData fd = extractor.frameImage;
							mSideRuler.setFL(GlobalVars.fl);
							mSideRuler.setDp((int) GlobalVars.depth);
							GlobalVars.jni.setDopplerParams(GlobalVars.dopplerParam.roix, GlobalVars.dopplerParam.roiy, true, true, GlobalVars.dopplerParam.steer_degree);
							GlobalVars.jni.setDrawDoppler(true);
							mScaleView.isDrawDopplerColor = GlobalVars.dopplerParam.isDoppler;
							mScanImageView.setFreeze(false);
							mScanImageView.renderFrameByte(fd, 0);
							mScanImageView.renderFrameByte(fd, 0);
							mScanImageView.renderFrameByte(fd, 0);
						
						} catch (IOException e) {
							e.printStackTrace();
						}
						// The controls are refilled from GlobalVars after the file's values were
						// synced, using the same mappings as onCreate.
						vseek_bar.setProgress((GlobalVars.dr - 30) / 6);
						txt_drange.setText(GlobalVars.dr + "db");
						section1.setProgress(GlobalVars.tgc[0]);
						section2.setProgress(GlobalVars.tgc[1]);
						section3.setProgress(GlobalVars.tgc[2]);
						section4.setProgress(GlobalVars.tgc[3]);

						txt_sec1.setText(GlobalVars.tgc[0] + "%");
						txt_sec2.setText(GlobalVars.tgc[1] + "%");
						txt_sec3.setText(GlobalVars.tgc[2] + "%");
						txt_sec4.setText(GlobalVars.tgc[3] + "%");
						mSideRuler.setFL(GlobalVars.fl);
						mSideRuler.setDp((int) GlobalVars.depth);
						if (GlobalVars.devType != 2) {
							txt_bright.setText(GlobalVars.GetBrightString());
							seek_bright.setMax(100);
							seek_bright.setProgress(GlobalVars.GetBrightProgress());
							seek_contrast.setMax(100);
							// As in onCreate, these programmatic changes do not reach GlobalVars
							// through the listeners.
							seek_contrast.setProgress(1);

							seek_contrast.setProgress(GlobalVars.GetContrastProgress());
							txt_contrast.setText(GlobalVars.GetContrastString());

						}
			

					}
				}
			});
			// These run straight away, before the posted read.
			mLineView.ScaleChange();
			scanHanlder.sendEmptyMessage(3);
			return true;
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Holds whichever filter dialog was opened last. Each dialog builder closes the previous
	 * dialog before replacing it.
	 */
	Dialog adlg;

	/**
	 * Shows a non-modal, transparent dialog at the top left for the GlobalVars filter parameters
	 * iter, smiter, dt, a1, a2 and edgeheight. The on/off button flips GlobalVars.isAnistropic at
	 * once. Apply parses the six fields, sends them with setADParams and redraws.
	 */
	void showAniD2D() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		if (adlg != null) {
			adlg.cancel();
			adlg = null;
		}
		adlg = new Dialog(ctx);
		adlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		adlg.setContentView(R.layout.dlg_ad2d);

		adlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		adlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		adlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		adlg.getWindow().setGravity(Gravity.LEFT | Gravity.TOP);

		EditText edt_iter = (EditText) adlg.findViewById(R.id.d_edt_iter);
		EditText edt_smiter = (EditText) adlg.findViewById(R.id.d_edt_smiter);
		EditText edt_dt = (EditText) adlg.findViewById(R.id.d_edt_dt);
		EditText edt_a1 = (EditText) adlg.findViewById(R.id.d_edt_a1);
		EditText edt_a2 = (EditText) adlg.findViewById(R.id.d_edt_a2);
		EditText edt_edgeheight = (EditText) adlg.findViewById(R.id.d_edt_edgeheight);
		final Button btn_onoff = (Button) adlg.findViewById(R.id.d_btn_onoff);
		Button btn_apply = (Button) adlg.findViewById(R.id.d_btn_apply);
		Button btn_cancel = (Button) adlg.findViewById(R.id.d_btn_cancel);

		edt_iter.setText( "" + GlobalVars.iter );
		edt_smiter.setText("" + GlobalVars.smiter);
		edt_dt.setText(""+GlobalVars.dt);
		edt_a1.setText(""+GlobalVars.a1);
		edt_a2.setText(""+GlobalVars.a2);
		edt_edgeheight.setText(""+GlobalVars.edgeheight);

		// When the flag is off, the button keeps the text and colour from its layout.
		if (GlobalVars.isAnistropic)
		{
			btn_onoff.setTextColor(Color.GREEN);
			btn_onoff.setText("ON");
		}

		btn_onoff.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (GlobalVars.isAnistropic)
				{
					btn_onoff.setTextColor(Color.RED);
					btn_onoff.setText("OFF");
					GlobalVars.isAnistropic = false;
				} else
				{
					btn_onoff.setTextColor(Color.GREEN);
					btn_onoff.setText("ON");
					GlobalVars.isAnistropic = true;
				}
			}
		});

		btn_apply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty or non-numeric field makes parseInt or parseFloat throw
				// NumberFormatException, which this listener does not catch. Fields parsed before
				// that point have already been written to GlobalVars.
				GlobalVars.iter = Integer.parseInt(edt_iter.getText().toString());
				GlobalVars.smiter = Integer.parseInt(edt_smiter.getText().toString());
				GlobalVars.edgeheight = Integer.parseInt(edt_edgeheight.getText().toString());
				GlobalVars.dt = Float.parseFloat(edt_dt.getText().toString());
				GlobalVars.a1 = Float.parseFloat(edt_a1.getText().toString());
				GlobalVars.a2 = Float.parseFloat(edt_a2.getText().toString());
				mScanImageView.jni.setADParams(GlobalVars.iter, GlobalVars.smiter, GlobalVars.dt, GlobalVars.a1, GlobalVars.a2, GlobalVars.edgeheight);
				SnapshotActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				GlobalVars.scanHanlder.sendEmptyMessage(3);
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {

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

		adlg.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.e("TimeCheck", "DLG DISMISS");
				InputMethodManager imm = (InputMethodManager) adlg.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edt_iter.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_smiter.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_edgeheight.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_dt.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_a1.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_a2.getWindowToken(), 0);
				adlg.cancel();
			}
		});
		
		// A touch outside cancels the dialog, which triggers the dismiss listener that hides the
		// keyboard.
		adlg.setCanceledOnTouchOutside(true);
		adlg.show();
	}

	/**
	 * Unlike the other filter dialogs, this one does not set FLAG_NOT_TOUCH_MODAL and does not
	 * call setCanceledOnTouchOutside. The on/off button only flips GlobalVars.isKYUAD; the flag
	 * reaches the native side together with iter, smiter, depth and param when Apply calls
	 * setKYUParams.
	 */
	void showKYUAD() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		if (adlg != null) {
			adlg.dismiss();
			adlg = null;
		}
		adlg = new Dialog(ctx);
		adlg.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				adlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		});
		adlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		adlg.setContentView(R.layout.dlg_kyuad);
		adlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		adlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		adlg.getWindow().setGravity(Gravity.LEFT | Gravity.TOP);

		EditText edt_iter = (EditText) adlg.findViewById(R.id.d_edt_iter);
		EditText edt_depth = (EditText) adlg.findViewById(R.id.d_edt_depth);
		EditText edt_smiter = (EditText) adlg.findViewById(R.id.d_edt_smiter);
		EditText edt_param = (EditText) adlg.findViewById(R.id.d_edt_param);
		final Button btn_onoff = (Button) adlg.findViewById(R.id.d_btn_onoff);
		Button btn_apply = (Button) adlg.findViewById(R.id.d_btn_apply);
		Button btn_cancel = (Button) adlg.findViewById(R.id.d_btn_cancel);
		edt_iter.setText( "" + GlobalVars.kyuiter );
		edt_smiter.setText("" + GlobalVars.kyusmiter);
		edt_param.setText("" + GlobalVars.kyuparam);
		edt_depth.setText(""+GlobalVars.kyudepth);

		// When the flag is off, the button keeps the text and colour from its layout.
		if (GlobalVars.isKYUAD)
		{
			btn_onoff.setTextColor(Color.GREEN);
			btn_onoff.setText("ON");
		}

		btn_onoff.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (GlobalVars.isKYUAD)
				{
					btn_onoff.setTextColor(Color.RED);
					btn_onoff.setText("OFF");
					GlobalVars.isKYUAD = false;
				} else
				{
					btn_onoff.setTextColor(Color.GREEN);
					btn_onoff.setText("ON");
					GlobalVars.isKYUAD = true;
				}
			}
		});

		btn_apply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GlobalVars.kyuiter = Integer.parseInt(edt_iter.getText().toString());
				GlobalVars.kyusmiter = Integer.parseInt(edt_smiter.getText().toString());
				// Same parsing rule as the other dialogs: bad input throws from parseInt or
				// parseFloat inside the click.
				GlobalVars.kyudepth = Integer.parseInt(edt_depth.getText().toString());
				GlobalVars.kyuparam = Float.parseFloat(edt_param.getText().toString());
				mScanImageView.jni.setKYUParams(GlobalVars.isKYUAD, GlobalVars.kyuiter, GlobalVars.kyusmiter, GlobalVars.kyudepth, GlobalVars.kyuparam);
				SnapshotActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				GlobalVars.scanHanlder.sendEmptyMessage(3);
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {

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
	 * The on/off button flips GlobalVars.isBnh and redraws at once. Apply parses the iteration
	 * count, the filter width and the two sigma values into the bi globals and sends them with
	 * setBIParams.
	 */
	void showBiLateral() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		if (adlg != null) {
			adlg.cancel();
			adlg = null;
		}
		adlg = new Dialog(ctx);
		adlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		adlg.setContentView(R.layout.dlg_bil);
		adlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		adlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		adlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		adlg.getWindow().setGravity(Gravity.LEFT | Gravity.TOP);

		EditText edt_iter = (EditText) adlg.findViewById(R.id.d_edt_iter);
		EditText edt_fwidth = (EditText) adlg.findViewById(R.id.d_edt_fwidth);
		EditText edt_sigdomain = (EditText) adlg.findViewById(R.id.d_edt_sigdomain);
		EditText edt_sigrange = (EditText) adlg.findViewById(R.id.d_edt_sigrange);
		final Button btn_onoff = (Button) adlg.findViewById(R.id.d_btn_onoff);
		Button btn_apply = (Button) adlg.findViewById(R.id.d_btn_apply);
		Button btn_cancel = (Button) adlg.findViewById(R.id.d_btn_cancel);
		edt_iter.setText( "" + GlobalVars.biiter );
		edt_fwidth.setText("" + GlobalVars.bifwidth);
		edt_sigdomain.setText(""+GlobalVars.bisigdomain);
		edt_sigrange.setText(""+GlobalVars.bisigrange);
		if (GlobalVars.isBnh)
		{
			btn_onoff.setTextColor(Color.GREEN);
			btn_onoff.setText("ON");
		}

		btn_onoff.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (GlobalVars.isBnh)
				{
					btn_onoff.setTextColor(Color.RED);
					btn_onoff.setText("OFF");
					GlobalVars.isBnh = false;
					GlobalVars.scanHanlder.sendEmptyMessage(3);
				} else
				{
					btn_onoff.setTextColor(Color.GREEN);
					btn_onoff.setText("ON");
					GlobalVars.isBnh = true;
					GlobalVars.scanHanlder.sendEmptyMessage(3);
				}
			}
		});

		btn_apply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GlobalVars.biiter = Integer.parseInt(edt_iter.getText().toString());
				GlobalVars.bifwidth = Integer.parseInt(edt_fwidth.getText().toString());
				GlobalVars.bisigdomain = Float.parseFloat(edt_sigdomain.getText().toString());
				GlobalVars.bisigrange = Float.parseFloat(edt_sigrange.getText().toString());
				mScanImageView.jni.setBIParams(GlobalVars.isBilateral, GlobalVars.biiter, GlobalVars.bifwidth, GlobalVars.bisigdomain, GlobalVars.bisigrange);
				SnapshotActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				GlobalVars.scanHanlder.sendEmptyMessage(3);
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {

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

		adlg.setOnDismissListener(new OnDismissListener() {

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
	 * Reuses the dlg_bil layout, with its fields mapped to nlmH, nlmTw, nlmSw and bisigrange.
	 * Apply only writes GlobalVars and requests a redraw; nothing is sent to the native side here.
	 * The on/off button flips GlobalVars.isNLM and also redraws.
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
		adlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		adlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		adlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		adlg.getWindow().setGravity(Gravity.LEFT | Gravity.TOP);

		EditText edt_iter = (EditText) adlg.findViewById(R.id.d_edt_iter);
		EditText edt_fwidth = (EditText) adlg.findViewById(R.id.d_edt_fwidth);
		EditText edt_sigdomain = (EditText) adlg.findViewById(R.id.d_edt_sigdomain);
		EditText edt_sigrange = (EditText) adlg.findViewById(R.id.d_edt_sigrange);
		final Button btn_onoff = (Button) adlg.findViewById(R.id.d_btn_onoff);
		Button btn_apply = (Button) adlg.findViewById(R.id.d_btn_apply);
		Button btn_cancel = (Button) adlg.findViewById(R.id.d_btn_cancel);
		edt_iter.setText( "" + GlobalVars.nlmH );
		edt_fwidth.setText("" + GlobalVars.nlmTw);
		edt_sigdomain.setText(""+GlobalVars.nlmSw);
		edt_sigrange.setText(""+GlobalVars.bisigrange);
		if (GlobalVars.isNLM)
		{
			btn_onoff.setTextColor(Color.GREEN);
			btn_onoff.setText("ON");
		}

		btn_onoff.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (GlobalVars.isNLM)
				{
					btn_onoff.setTextColor(Color.RED);
					btn_onoff.setText("OFF");
					GlobalVars.isNLM = false;
				} else
				{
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
				GlobalVars.nlmH = Integer.parseInt(edt_iter.getText().toString());
				GlobalVars.nlmTw = Integer.parseInt(edt_fwidth.getText().toString());
				// nlmSw is parsed as an integer from the field the bilateral layout uses for the
				// sigma domain, so a decimal entry throws.
				GlobalVars.nlmSw = Integer.parseInt(edt_sigdomain.getText().toString());
				GlobalVars.bisigrange = Float.parseFloat(edt_sigrange.getText().toString());
				SnapshotActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				GlobalVars.scanHanlder.sendEmptyMessage(3);
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {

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

		adlg.setOnDismissListener(new OnDismissListener() {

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
	 * Applies the filter preset GlobalVars.filteridx; any exception is printed and ignored. Called
	 * from onCreate, onResume and handler message 12352.
	 */
	public void setDevUI()
	{
			 try {
					GlobalVars.setFilterSetting(GlobalVars.filteridx);
				} catch (Exception e) {
					e.printStackTrace();
				}
	}
	/**
	 * Looks up any missing indicator fields, hides all three, then sets the highlighted image for
	 * positions 0 to 2; any other position changes no image. All three indicators stay GONE after
	 * this call.
	 */
	void setImagePage(int pos) {
		if (img_p1 == null) img_p1 = (ImageView) findViewById(R.id.img_page1);
		if (img_p2 == null) img_p2 = (ImageView) findViewById(R.id.img_page2);
		if (img_p3 == null) img_p3 = (ImageView) findViewById(R.id.img_page3);
		img_p1.setVisibility(View.GONE);
		img_p2.setVisibility(View.GONE);
		img_p3.setVisibility(View.GONE);
		switch (pos) {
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


	int cnt = 0;

	int lineDensity = 0;

	int backup_lineDensity = 0;
	int backup_frameLength = 131094;

	/**
	 * Mode 1 (BPD), 3 (FL) and 5 (CRL) start a line, and mode 2 (HC) and 4 (AC) start an arc. The
	 * same numbers pick the labels when saved fetal results are replayed in ExtractRecordFile. Any
	 * other id leaves mode 0 and starts nothing, but the general tool buttons are still reset.
	 */
	OnClickListener fetalClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int mode = 0;
			switch (v.getId()) {
			case R.id.btn_bpd:
				mode = 1;
				btn_bpd.setBackgroundResource(R.drawable.btn_popup_pressed);
				btn_hc.setBackgroundResource(R.drawable.btn_popup);
				btn_fl.setBackgroundResource(R.drawable.btn_popup);
				btn_ac.setBackgroundResource(R.drawable.btn_popup);
				btn_crl.setBackgroundResource(R.drawable.btn_popup);
				mLineView.AddLine(mode);
				break;

			case R.id.btn_hc:
				mode = 2;
				btn_bpd.setBackgroundResource(R.drawable.btn_popup);
				btn_hc.setBackgroundResource(R.drawable.btn_popup_pressed);
				btn_fl.setBackgroundResource(R.drawable.btn_popup);
				btn_ac.setBackgroundResource(R.drawable.btn_popup);
				btn_crl.setBackgroundResource(R.drawable.btn_popup);
				mLineView.AddArc(mode);
				break;

			case R.id.btn_fl:
				mode = 3;
				btn_bpd.setBackgroundResource(R.drawable.btn_popup);
				btn_hc.setBackgroundResource(R.drawable.btn_popup);
				btn_fl.setBackgroundResource(R.drawable.btn_popup_pressed);
				btn_ac.setBackgroundResource(R.drawable.btn_popup);
				btn_crl.setBackgroundResource(R.drawable.btn_popup);
				mLineView.AddLine(mode);
				break;

			case R.id.btn_ac:
				mode = 4;
				btn_bpd.setBackgroundResource(R.drawable.btn_popup);
				btn_hc.setBackgroundResource(R.drawable.btn_popup);
				btn_fl.setBackgroundResource(R.drawable.btn_popup);
				btn_ac.setBackgroundResource(R.drawable.btn_popup_pressed);
				btn_crl.setBackgroundResource(R.drawable.btn_popup);
				mLineView.AddArc(mode);
				break;

			case R.id.btn_crl:
				mode = 5;
				btn_bpd.setBackgroundResource(R.drawable.btn_popup);
				btn_hc.setBackgroundResource(R.drawable.btn_popup);
				btn_fl.setBackgroundResource(R.drawable.btn_popup);
				btn_ac.setBackgroundResource(R.drawable.btn_popup);
				btn_crl.setBackgroundResource(R.drawable.btn_popup_pressed);
				mLineView.AddLine(mode);
				break;

			default:
				break;
			}
			btn_line_Add.setBackgroundResource(R.drawable.btn_popup);
			btn_line_Angle.setBackgroundResource(R.drawable.btn_popup);
			btn_circle_add.setBackgroundResource(R.drawable.btn_popup);
			btn_Text.setBackgroundResource(R.drawable.btn_popup);
		}
	};
	 
	/**
	 * Message hub for this screen on the main thread, also published as GlobalVars.scanHanlder.
	 * Message 3 is the full redraw, and 33 is the same without the ScaleView and scan refresh. The
	 * other codes update single views, dialogs or flags, and unknown codes do nothing beyond
	 * super.
	 */
	Handler scanHanlder = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 13009:
				mScaleView.invalidate();
				break;
			case 0:
				isdataConnect = true;
				break;
			case 1:
				isdataConnect = false;
				break;
		
			// msg.obj must be a SendItem; it receives the path of GlobalVars.NewSnapshot.
			case 13003:  
							SendItem sit = (SendItem)msg.obj;
							sit.setSnapId(GlobalVars.NewSnapshot.getPath());
				break;
			case 13004:
				mSideRuler.setDp((int)GlobalVars.depth);
				mSideRuler.setFL(GlobalVars.fl);
				mSideRuler.invalidate();
				break;
			// msg.obj must be the captured Bitmap. It is combined with snapData from the snapshot
			// button and with the overlay views into a snapshot.
			case 13005: 
				SnapshotUtils.takeSnapshotBitmap(new SnapData(snapData, (Bitmap)(msg.obj)),  mLineView, mScanImageView, mScaleView,  ctx, mDiagView , 0, null);
				break;
			case 13008:
				mLineView.deleteFetal();
				break;
			case 33:
				mSideRuler.invalidate();
				mLineView.invalidate();
				mDiagView.invalidate();
				seek_rewind.invalidate();
				break;
			// Full redraw: every overlay is invalidated, the scale markers are repositioned and
			// the scan view is refreshed. A refresh failure is printed so the handler keeps
			// running.
			case 3: 

				mSideRuler.invalidate();
				mLineView.invalidate();
				mDiagView.invalidate();
				seek_rewind.invalidate();
				mScaleView.invalidate();
				mScaleView.setMarkerPosition();
				try {
					if(mScanImageView != null){
					mScanImageView.refresh();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// The handler runs on the main looper, so runOnUiThread runs this at once: three
			// ScaleChange passes followed by ScaleChangePost.
			case 13002:
				runOnUiThread(new Runnable() {
					public void run() { 
						for (int i = 0; i < 3; i++)
							mLineView.ScaleChange();
						mLineView.ScaleChangePost();
					}
				});
				  
				break; 

			case 13: 
				mLineView.ScaleChange();
				break;
			// Rewinds the position slider to the start and shows the play icon.
			case 10: 
				seek_rewind.setProgress(0);

				btn_live.post(new Runnable() {

					@Override
					public void run() { 
						btn_live.setBackgroundResource(R.drawable.btn_play);
					}
				});

				break;
			// arg1 is the 0-based position, so 4 with a maximum of 9 shows "5/10". An arg2 of 1
			// also marks playback as paused and shows the play icon.
			case 11: 
				int seek = (int) msg.arg1;
				Log.e("TimeCheck", "handle seek:" + seek);
				txt_seek.setText((seek + 1) + "/" + (seek_rewind.getMax() + 1));
				seek_rewind.setProgress(seek);
				if (msg.arg2 == 1) {
					isPause = true;
					btn_live.post(new Runnable() {

						@Override
						public void run() { 
							btn_live.setBackgroundResource(R.drawable.btn_play);
						}
					});

				}
				break;
			// arg1 becomes the slider maximum, and the label shows maximum + 1 as the total; for
			// example, 9 gives totals of 10.
			case 12: 
				int len = (int) msg.arg1;
				seek_rewind.setMax((int) len);
				break;
		 
			// 9998 clears the overlay image and raises the scan view, while 9999 shows msg.obj as
			// a Bitmap above it. ly_ctl is raised in both cases, so the controls stay on top.
			case 9998:
				img_snap.setImageBitmap(null);
				mScanImageView.bringToFront();
				ly_ctl.bringToFront(); 
				break;
		case 9999:
				img_snap.setImageBitmap((Bitmap) msg.obj);
				img_snap.bringToFront();
				ly_ctl.bringToFront();
				break;
			case 10000:
				Toast.makeText(ctx, getString(R.string.TOAST_SNAPSHOT), Toast.LENGTH_SHORT).show();

				break;
			// 10001 and 10002 dismiss any open message dialog before showing a new one in mDlg.
			case 10001:
				if (mDlg != null) {
					mDlg.dismiss();
					mDlg = null;
				}
				mDlg = new Dialog(ctx); 
				showSimpleMessage(getString(R.string.DLG_TITLE_CLIPPING_RESULT), getString(R.string.DLG_MSG_CLIPPING_RESULT_HEAD),
						mDlg);

				break;
			case 10002:
				if (mDlg != null) {
					mDlg.dismiss();
					mDlg = null;
				}
				mDlg = new Dialog(ctx);
				showSimpleMessage(getString(R.string.DLG_TITLE_CONVERTING_RESULT), getString(R.string.DLG_MSG_CONVERTING_RESULT_HEAD),
						mDlg);

				break;
			// Codes 12347 to 12349 reset the line, arc and text tool buttons, respectively, to
			// their unpressed look.
			case 12347:  
				btn_line_Add.setBackgroundResource(R.drawable.btn_pop);
				btn_line_Angle.setBackgroundResource(R.drawable.btn_popup);
				btn_bpd.setBackgroundResource(R.drawable.btn_pop);
				btn_crl.setBackgroundResource(R.drawable.btn_pop);
				btn_fl.setBackgroundResource(R.drawable.btn_pop);
				break;
			case 12348:  
				btn_hc.setBackgroundResource(R.drawable.btn_pop);
				btn_ac.setBackgroundResource(R.drawable.btn_pop);
				btn_circle_add.setBackgroundResource(R.drawable.btn_pop);
				break;
			case 12349: 
				btn_Text.setBackgroundResource(R.drawable.btn_pop);
				break;
			// 12350 draws msg.obj into ScaleView slot arg1 and redraws it; 12351 clears that slot.
			case 12350:
				mScaleView.drawObject(msg.arg1, (DrawObject)msg.obj);
				mScaleView.invalidate();
				break;
			case 12351:
				mScaleView.clearObject(msg.arg1);
				break;
			case 12352:
				setDevUI();
				break;
			}

		}
	};

	/**
	 * Assigned in onCreate, and only outside the phone layout.
	 */
	OnClickListener gammaClickListener;
	/**
	 * These initial values are overwritten in onCreate before any exit path reads them.
	 */
	float backup_gamma = 1;
	float backup_sigmoid = 0,backup_sigcenter = 0.5f;
	int backup_grayMin = 0,backup_grayMax = 255;
	boolean backup_grayUseOffsetMin = false,backup_grayUseOffsetMax = false;
	/**
	 * Step buttons: each press moves one control by one unit and stops at its range. The limits
	 * are 0 to the slider maximum for the seek position, 0 to 11 for dynamic range, and 0 to 100
	 * for TGC, brightness and contrast.
	 */
	View.OnClickListener arrowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int val = 0;
			switch (v.getId()) {
			case R.id.seek_left:
				// Stepping the seek slider also fires its change listener, which writes the same
				// label.
				val = (int) seek_rewind.getProgress() - 1;

				if (val >= 0) {
					seek_rewind.setProgress(val);
					txt_seek.setText((val + 1) + "/" + (seek_rewind.getMax() + 1));

				}
				break;
			case R.id.seek_right:
				val = (int) seek_rewind.getProgress() + 1;

				if (val <= seek_rewind.getMax()) {
					seek_rewind.setProgress(val);
					txt_seek.setText((val + 1) + "/" + (seek_rewind.getMax() + 1));
				}
				break;
			case R.id.btn_ly_close:
				HideLayout();
				break;
	
			// One step down; for example, progress 5 to 4 gives 30 + 4 x 6 = 54 dB. The new range
			// goes to GlobalVars.dr, to the label, and to controlHander as message 16.
			case R.id.dr_left:
				int progr = vseek_bar.getProgress();
				progr--;
				int dr = 30;
				if (progr >= 0) {
					dr = dr + progr * 6;
					txt_drange.setText(dr + "db");
					vseek_bar.setProgress(progr);
					GlobalVars.dr = dr;
					Message msg2 = new Message();
					msg2.what = 16;
					msg2.arg1 = GlobalVars.dr;
					controlHander.sendMessage(msg2);
				}
				break;
			case R.id.dr_right:
				progr = vseek_bar.getProgress();
				progr++;
				dr = 30;
				if (progr <= 11) {
					dr = dr + progr * 6;
					txt_drange.setText(dr + "db");

					vseek_bar.setProgress(progr);
					GlobalVars.dr = dr;
					Message msg2 = new Message();
					msg2.what = 16;
					msg2.arg1 = GlobalVars.dr;
					controlHander.sendMessage(msg2);

				}
				break;
			// Brightness and contrast steps go through the same SetBright and SetContrast calls as
			// the sliders, then redraw with message 3.
			case R.id.bright_left:
				val = seek_bright.getProgress();
				val--;
				if (val >= 0) {
					txt_bright.setText(GlobalVars.SetBright(val));
					seek_bright.setProgress(val);
					scanHanlder.sendEmptyMessage(3);

				}
				break;
			case R.id.bright_right:
				val = seek_bright.getProgress();
				val++;
				if (val <= 100) {
					txt_bright.setText(GlobalVars.SetBright(val));
					seek_bright.setProgress(val);
					scanHanlder.sendEmptyMessage(3);

				}
				break;
			case R.id.contrast_left:
				val = seek_contrast.getProgress();
				val--;
				if (val >= 0) {
					txt_contrast.setText(GlobalVars.SetContrast(val));
					seek_contrast.setProgress(val);
					scanHanlder.sendEmptyMessage(3);

				}
				break;
			case R.id.contrast_right:
				val = seek_contrast.getProgress();
				val++;
				if (val <= 100) {
					txt_contrast.setText(GlobalVars.SetContrast(val));
					seek_contrast.setProgress(val);
					scanHanlder.sendEmptyMessage(3);

				}
				break;
			// TGC steps write GlobalVars.tgc directly. Message 8 goes to controlHander on every
			// press, even when the step was refused at a limit.
			case R.id.tgc1_left:
				val = (int) section1.getProgress();
				val--;
				if (val >= 0) {
					GlobalVars.tgc[0] = val;
					txt_sec1.setText(GlobalVars.tgc[0] + "%");
					section1.setProgress(GlobalVars.tgc[0]);

				}

				controlHander.sendEmptyMessage(8);
				break;
			case R.id.tgc1_right:
				val = (int) section1.getProgress();
				val++;
				if (val <= 100) {
					GlobalVars.tgc[0] = val;
					txt_sec1.setText(GlobalVars.tgc[0] + "%");
					section1.setProgress(GlobalVars.tgc[0]);

				}

				controlHander.sendEmptyMessage(8);
				break;
			case R.id.tgc2_left:
				val = (int) section2.getProgress();
				val--;
				if (val >= 0) {
					GlobalVars.tgc[1] = val;
					txt_sec2.setText(GlobalVars.tgc[1] + "%");
					section2.setProgress(GlobalVars.tgc[1]);

				}

				controlHander.sendEmptyMessage(8);
				break;
			case R.id.tgc2_right:
				val = (int) section2.getProgress();
				val++;
				if (val <= 100) {
					GlobalVars.tgc[1] = val;
					txt_sec2.setText(GlobalVars.tgc[1] + "%");
					section2.setProgress(GlobalVars.tgc[1]);

				}

				controlHander.sendEmptyMessage(8);
				break;
			case R.id.tgc3_left:
				val = (int) section3.getProgress();
				val--;
				if (val >= 0) {
					GlobalVars.tgc[2] = val;
					txt_sec3.setText(GlobalVars.tgc[2] + "%");
					section3.setProgress(GlobalVars.tgc[2]);

				}

				controlHander.sendEmptyMessage(8);
				break;
			case R.id.tgc3_right:
				val = (int) section3.getProgress();
				val++;
				if (val <= 100) {
					GlobalVars.tgc[2] = val;
					txt_sec3.setText(GlobalVars.tgc[2] + "%");
					section3.setProgress(GlobalVars.tgc[2]);

				}

				controlHander.sendEmptyMessage(8);
				break;
			case R.id.tgc4_left:
				val = (int) section4.getProgress();
				val--;
				if (val >= 0) {
					GlobalVars.tgc[3] = val;
					txt_sec4.setText(GlobalVars.tgc[3] + "%");
					section4.setProgress(GlobalVars.tgc[3]);

				}

				controlHander.sendEmptyMessage(8);
				break;
			case R.id.tgc4_right:
				val = (int) section4.getProgress();
				val++;
				if (val <= 100) {
					GlobalVars.tgc[3] = val;
					txt_sec4.setText(GlobalVars.tgc[3] + "%");
					section4.setProgress(GlobalVars.tgc[3]);

				}

				controlHander.sendEmptyMessage(8);
				break;
			}
		}

	};

}
