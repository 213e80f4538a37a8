/*
 * Plays back a recorded scan file and lets the user step through, measure and annotate its frames.
 * onCreate picks a layout from the screen size class, saves the shared GlobalVars display
 * settings, loads the file's own settings through a RecordExtractor and starts a PlayerThread in
 * the paused state. The player thread, the scan view and the pager post numbered messages to
 * scanHanlder, which updates the seek bar, frame counter, play icon, overlays and snapshot image
 * on the UI thread; the seek bar, arrow and play buttons drive the thread back through setPause,
 * setSeek and rewindFrame. The back button, onBackPressed and onDestroy write the saved settings
 * back into GlobalVars. Filter parameter dialogs push values to native code, and a MediaProjection
 * and MediaRecorder pair can record the screen to a file.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.socket.packets.DopplerParam;
import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.utils.SnapshotUtils;
import com.obbebex.android.hermione.widget.TestScanView;

import it.sauronsoftware.ftp4j.FTPClient;
import android.os.Bundle;
import android.view.Surface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import com.obbebex.android.hermione.utils.DEFINE;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import android.widget.CompoundButton;
import android.hardware.display.DisplayManager;
import android.os.Environment;
import com.obbebex.android.hermione.utils.SononPreset;
import java.util.ArrayList;

public class RecordPlayerActivity extends BaseActivity implements DataPacketListener {
    /**
     * Static reference to the running activity, set early in onCreate before any dialog, toast or
     * PlayerThread needs it. Being static, it keeps pointing at this instance after finish until
     * the next onCreate replaces it.
     */
    public static Context ctx;


    /**
     * shareScreen and onActivityResult use the literal 5432 rather than this constant, so the
     * request code sent and the one matched must be kept equal by hand.
     */
    private static final int REQUEST_CODE = 5432;
    private static final int REQUEST_PERMISSIONS = 10;
    /**
     * Width and height are passed both to MediaRecorder.setVideoSize and to createVirtualDisplay,
     * so the mirrored display and the encoded frame always share one size.
     */
    private static int DISPLAY_WIDTH = 720;
    private static int DISPLAY_HEIGHT = 1280;


    /**
     * Maps Surface.ROTATION_* constants to orientation hints in degrees; it is filled once in the
     * static initializer and read by initRecorder.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    /**
     * densityDpi of the default display, captured in onCreate and handed to createVirtualDisplay
     * so the mirrored display uses the real screen density.
     */
    private int mScreenDensity;
    /*************************************VARIABLEs */
    MediaProjectionManager mProjectionManager;
    //sharing api
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    /**
     * Created in onActivityResult when capture is granted, registered on the projection there, and
     * unregistered in destroyMediaProjection before the projection is stopped.
     */
    private MediaProjectionCallback mMediaProjectionCallback;
    /**
     * Only created on API 21 and above in onCreate; below that it stays null, and every method
     * that touches it is marked for API 21.
     */
    private MediaRecorder mMediaRecorder;
    /**
     * Set false at the start of each initRecorder call and true only after prepare() returns, so
     * onToggleScreenShare can tell whether sharing may start.
     */
    private boolean mRecorderPrepared = false;

    ScaleView mScaleView;
    SeekBar seek_fav;
    SeekBar seek_py1_h;
    SeekBar seek_py1_g;
    SeekBar seek_py1_w;
    SeekBar seek_py1_sw;
    SeekBar seek_py1_tw;

    TextView txt_py1_h;
    TextView txt_py1_g;
    TextView txt_py1_w;
    TextView txt_py1_sw;
    TextView txt_py1_tw;

    SeekBar seek_py2_h;
    SeekBar seek_py2_g;
    SeekBar seek_py2_w;
    SeekBar seek_py2_sw;
    SeekBar seek_py2_tw;

    TextView txt_py2_h;
    TextView txt_py2_g;
    TextView txt_py2_w;
    TextView txt_py2_sw;
    TextView txt_py2_tw;

    SeekBar seek_py3_h;
    SeekBar seek_py3_g;
    SeekBar seek_py3_w;
    SeekBar seek_py3_sw;
    SeekBar seek_py3_tw;

    TextView txt_py3_h;
    TextView txt_py3_g;
    TextView txt_py3_w;
    TextView txt_py3_sw;
    TextView txt_py3_tw;

    TextView txt_fav;

    CheckBox chk_prebnw;
    CheckBox chk_postbnw;
    CheckBox chk_is256;
    CheckBox chk_is512;
    CheckBox chk_isPreFilter;
    CheckBox chk_nlm;
    CheckBox chk_nlm2;
    CheckBox chk_lap1024;
    TextView txt_bnw;
    SeekBar seek_bnw;
    TextView txt_contrast;
    SeekBar seek_contrast;

    CheckBox chk_same;
    TextView txt_lap1024;
    SeekBar seek_lap1024;
    CheckBox chk_1024;
    CheckBox chk_scaled1024;

    LinearLayout ly_fetal;
    LinearLayout ly_mesure;
    LinearLayout ly_preset;
    LinearLayout ly_drange;
    LinearLayout ly_tgc;
    LinearLayout ly_clear;
    LinearLayout ly_qsetting;
    FrameLayout line_ly;
    LinearLayout ruler_ly;
    FrameLayout scale_ly;
    FrameLayout image_ly;
    LinearLayout ly_clip;
    LinearLayout ly_dummy;
    LinearLayout ly_filter;
    LinearLayout ly_progress;
    LinearLayout diag_ly;

    SeekBar section1;
    SeekBar section2;
    SeekBar section3;
    SeekBar section4;
    TextView txt_sec1;
    TextView txt_sec2;
    TextView txt_sec3;
    TextView txt_sec4;

    ImageButton tgc1_left;
    ImageButton tgc1_right;
    ImageButton tgc2_left;
    ImageButton tgc2_right;
    ImageButton tgc3_left;
    ImageButton tgc3_right;
    ImageButton tgc4_left;
    ImageButton tgc4_right;

    RadioButton rd_fmode0;
    RadioButton rd_fmode1;
    RadioButton rd_fmode2;
    RadioButton rd_fmode3;
    RadioButton rd_fmode7;
    RadioButton rd_fmode8;
    RadioButton rd_fmode9;
    RadioButton rd_fmode10;
    RadioButton rd_fmode11;

    ImageButton gain_left;
    ImageButton gain_right;
    ImageButton dr_left;
    ImageButton dr_right;
    ImageButton btn_qsetting;
    //QUS View                              gone
    ImageButton btn_tgc;
    ImageButton btn_record;
    ImageButton btn_clear;
    ImageButton btn_drange;
    ImageButton btn_patient;
    ImageButton btn_show_mesure;
    ImageButton btn_fsetting;
    Button btn_fullsetting;
    Button btn_gamma0;
    Button btn_gamma1;
    Button btn_gamma2;
    Button btn_gamma3;
    Button btn_hc,btn_bpd,btn_ac,btn_fl,btn_line_Add;
    Button btn_crl;
    Button btn_circle_add;
    Button btn_Del;
    Button btn_Text_Del;
    Button btn_graymap;
    Button btn_live;
    Button btn_preset;
    Button btn_show_fetal;
    //screen recorder
    ToggleButton btn_screc;
    /**
     * Graymap id and probe type saved before playback overrides them; ExtractRecordFile saves them
     * again just before replacing them with the file's values, and the exit paths restore whatever
     * was saved last.
     */
    int backup_graymapid;
    int backup_probeType;
    TextView txt_gain;
    ImageButton contrast_left;
    ImageButton contrast_right;
    ImageButton bright_left;
    ImageButton bright_right;
    TextView txt_bright;
    TextView txt_drange;

    TextView txt_title;
	// texts
    TextView txt_seek;
    TextView txt_proctime;
    SeekBar vseek_bar;
    SeekBar seek_gain;
	// seekbars
    SeekBar seek_bright;
    SeekBar seek_rewind;
    LineView mLineView;
    SideRuler mSideRuler;
    DiagView mDiagView;

    /************************************************VIEWs */
    private TestScanView mScanImageView;

    /**
     * Short-lived thread started in onCreate that posts redraw message 3 ten times; the exit paths
     * interrupt it and clear the reference.
     */
    Thread dd;
    /**
     * File path taken from the launching intent's "path" extra; both ExtractRecordFile and the
     * PlayerThread open this same file.
     */
    String path;
    /**
     * Player thread, or null when the file failed to load or after an exit path cancelled it; the
     * UI handlers test it for null before calling into it.
     */
    PlayerThread pth;
    /**
     * Holds the settings read from the record file; ExtractRecordFile copies its fields into
     * GlobalVars after a successful read.
     */
    RecordExtractor extractor;
    Float scale;
    Bitmap bm;
    /**
     * Time of the last rewindFrame call; the arrow and seek-bar handlers compare against it to
     * issue at most one rewind per 30 ms.
     */
    long beforetime;
    long currtime;
    /**
     * Copy of GlobalVars.depth taken when the activity starts.
     */
    double curdepth;
    ImageView img_p1;
    ImageView img_p2;
    ImageView img_p3;

    ImageButton seek_left;
    ImageButton seek_right;
    ImageView img_snap;
    ImageButton btn_snapshot;
    LinearLayout ly_ctl;

    ImageView img_dir_top;
    View.OnClickListener gammaClickListener;
    ImageView img_dir_bot_fetal;
    ImageView img_dir_dr;
    ImageView img_dir_clear;
    ImageView img_dir_tgc;

    ImageView img_dir_measure;
    ImageView img_dir_snapshot;
    LinearLayout ly_graymap;
    Button btn_all_clear;
    Button btn_line_Angle;
    Button btn_Text;
    FTPClient fclient;

    Dialog adlg;
    Dialog mDlg;
    BaseActivity.PmsgDialog importprgDlg;
    /**
     * Frame taken by the snapshot button from the player thread at the current seek position;
     * message 13005 pairs it with the rendered bitmap. It stays null until that button is pressed
     * with a live player thread.
     */
    FrameData snapData;

    ViewPager mPager;
    PagerAdapter mPagerAdapter;
    SpinPresetListADT mPresetAdapter;
    Spinner spin_preset;

    boolean isCancel = false;
    /**
     * True whenever playback is stopped. Measurement and annotation tools act only while it is
     * true, and manual frame rewinds are only issued while it is true.
     */
    boolean isPause = true;
    boolean isFinish = false;
    /**
     * The first play press takes its own branch in the play handler, clears this flag, and
     * otherwise behaves like a press while paused.
     */
    boolean isFirst = true;
    /**
     * Set by message 0 and cleared by message 1 on scanHanlder.
     */
    boolean isdataConnect = false;
    boolean isRefFirst = false;
    int rfCount = 0;
    int befMin = 0;
    int befMax = 0;
    /**
     * Toggle states for the phone layout's popup panels (quick settings, TGC, measure, fetal,
     * clear, dynamic range); each click handler flips its flag and shows or hides the matching
     * panel.
     */
    boolean isQsetting = false;
    boolean isTGC = false;
    boolean isMesure = false;
    boolean isFetal = false;
    boolean isClear = false;
    boolean isDR = false;
    boolean isRecording = false;
    boolean isClient = false;

    /****************************BACKUP DATAs */
    float backup_gamma=1.0f;
    /**
     * These initial values are overwritten in onCreate before any exit path can read them.
     */
    float backup_sigmoid=0.0f;
    float backup_sigcenter=0.50f;
    int backup_grayMin=0;
    int backup_grayMax=255;
    boolean backup_grayUseOffsetMin=false;
    boolean backup_grayUseOffsetMax=false;

    /**
     * Doppler parameters in effect before playback, copied in onCreate; the exit paths call copy()
     * on it when handing it back to GlobalVars rather than assigning this field directly.
     */
    DopplerParam backup_doppParam;
    float backup_contrast;
	
	// VARS FOR BACKUPS
    int backup_bright;
    int backup_currPreset=0;

    /**
     * Handler on the UI looper; the TGC arrows post what=8, and the dynamic range arrows post
     * what=16 with the new dB value in arg1.
     */
    Handler controlHander = new Handler();

    /**
     * Receives the system's stop notice for the screen-capture projection. If the record toggle is
     * still on, it unchecks it and stops and resets the recorder before the display is torn down.
     * Clearing mMediaProjection before stopScreenSharing means destroyMediaProjection finds it
     * null and does not unregister or stop a projection that has already stopped.
     */
    @TargetApi(21)
    private class MediaProjectionCallback extends MediaProjection.Callback{


            @Override
            public void onStop() {
                if(btn_screc.isChecked()){
                    btn_screc.setChecked(false);

                    mMediaRecorder.stop();
                    mMediaRecorder.reset();
                    Log.v("TimeCheck", "Recording Stopped");
                }
                mMediaProjection = null;
                stopScreenSharing();

            }



    }
    // Handles UI updates posted by the player and measurement code
    Handler scanHanlder=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Built during field initialisation while the activity is constructed on the main
            // thread, so this handler runs every case on the UI thread. Codes come from the
            // PlayerThread and TestScanView, which both receive this handler, and from any class
            // posting through GlobalVars.scanHanlder.
            switch (msg.what) {
                // Codes 0 and 1 only record whether a data connection is up; nothing else in this
                // class acts on them.
                case 0:
                    isdataConnect = true;

                    break;
                case 1:
                    isdataConnect = false;

                    break;
                // End-of-session request: cancels and drops the player thread, rewinds the seek
                // bar, resets the play icon and finishes the activity, so onDestroy then restores
                // the saved settings.
                case 10:
                    if (pth!=null){
                        pth.setCancel();
                        pth = null;
                    }
                    seek_rewind.setProgress(0);

                    btn_live.post(new Runnable() {
                        @Override
                        public void run() {
                            btn_live.setBackgroundResource(R.drawable.btn_play);

                        }
                    });
                    // The posted icon change is queued before finish() and runs on a later turn of
                    // the looper.
                    finish();
                    break;
                // Per-frame progress: arg1 is the zero-based frame index and the counter shows it
                // one-based. Example: arg1 = 4 with a seek max of 99 shows "5/100". Setting the
                // progress here is not from the user, so the seek listener only updates the label
                // and does not rewind.
                case 11:
                    int seek = msg.arg1;
                    txt_seek.setText((seek+1)+"/"+(seek_rewind.getMax()+1));
                    seek_rewind.setProgress(seek);
                    // arg2 == 1 marks the end of playback: the activity switches to paused, asks
                    // the thread to seek back to frame 0 and shows the play icon again.
                    if (msg.arg2 == 1){
                        isPause = true;
                        if (pth != null){
                            pth.setSeek(0,false);
                        }
                        btn_live.post(new Runnable() {
                            @Override
                            public void run() {
                                btn_live.setBackgroundResource(R.drawable.btn_play);

                            }
                        });
                    }
                    break;
                // arg1 becomes the seek bar maximum, which is treated as the last frame index; the
                // counter displays max + 1 as the frame count.
                case 12:
                    int len = msg.arg1;
                    seek_rewind.setMax(len);
                    break;
                // Recomputes the measurement overlay after a scale change.
                case 13:

                    mLineView.ScaleChange();
                    break;
                // Redraws the ruler, line, diagram and seek views but, unlike code 3, leaves the
                // scale view and scan image alone.
                case 33:
                    mSideRuler.invalidate();
                    mLineView.invalidate();
                    mDiagView.invalidate();
                    seek_rewind.invalidate();

                    break;
                // Full redraw, the code most controls send after changing a setting: overlays,
                // scale markers, the scan image and the processing-time label.
                case 3:
                    mSideRuler.invalidate();
                    mLineView.invalidate();
                    mDiagView.invalidate();
                    seek_rewind.invalidate();
                    mScaleView.invalidate();
                    mScaleView.setMarkerPosition();
                    try {
                        // Exceptions from refresh are caught and logged so one failed refresh does
                        // not abort the rest of this message.
                        if (mScanImageView!=null)
                            mScanImageView.refresh();
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                    // txt_proctime is only looked up in setNLM, which setDevUI calls only when
                    // devType is not 2, so on the phone layout it stays null and this label is
                    // skipped.
                    if (txt_proctime != null)
                    txt_proctime.setText("ProcTime:" + GlobalVars.txt_proctime);
                    break;

                // obj must be a Bitmap; it is shown above the scan view, and ly_ctl is raised
                // afterwards so the controls stay on top of the snapshot.
                case 9999:
                    img_snap.setImageBitmap((Bitmap)msg.obj);
                    img_snap.bringToFront();
                    ly_ctl.bringToFront();

                    break;
                // Removes the snapshot image and restores the z-order: scan view above the
                // snapshot, controls above both.
                case 9998:
                    img_snap.setImageBitmap(null);
                    mScanImageView.bringToFront();
                    ly_ctl.bringToFront();

                    break;
                // Uses the static ctx, so it needs onCreate to have run first.
                case 10000:
                    Toast.makeText(ctx, getString(R.string.TOAST_SNAPSHOT),Toast.LENGTH_SHORT).show();
                    break;
                // Any earlier result dialog is dismissed and dropped first, so mDlg tracks at most
                // one open dialog at a time.
                case 10001:
                    if (mDlg!=null){
                        mDlg.dismiss();
                        mDlg = null;
                    }
                    mDlg = new Dialog(ctx);
                    showSimpleMessage(getString(R.string.DLG_TITLE_CLIPPING_RESULT), getString(R.string.DLG_MSG_CLIPPING_RESULT_HEAD),mDlg);

                    break;
                // Same one-dialog rule as code 10001, with the converting-result title and
                // message.
                case 10002:
                    if (mDlg!=null){
                        mDlg.dismiss();
                        mDlg = null;
                    }
                    mDlg = new Dialog(ctx);

                    showSimpleMessage(getString(R.string.DLG_TITLE_CONVERTING_RESULT), getString(R.string.DLG_MSG_CONVERTING_RESULT_HEAD),mDlg);

                    break;
                // Codes 12347, 12348 and 12349 reset the background of the line-type, circle-type
                // and text tools respectively.
                case 12347:
                    btn_line_Add.setBackgroundResource(R.drawable.btn_pop);
                    btn_line_Angle.setBackgroundResource(R.drawable.btn_pop);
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
                // Draws the DrawObject in obj at index arg1 on the scale view and repaints; code
                // 12351 clears the object at that index.
                case 12350:
                    mScaleView.drawObject(msg.arg1,(DrawObject)msg.obj);
                    mScaleView.invalidate();
                    break;
                case 12351:

                    mScaleView.clearObject(msg.arg1);
                    break;
                // Re-applies the current filter setting and, on the tablet layouts, rebuilds the
                // filter panel.
                case 12352:
                    setDevUI();
                    break;

                // Calls ScaleChange three times, then ScaleChangePost.
                case 13002:

                    // This handler already runs on the UI thread, so runOnUiThread executes the
                    // Runnable immediately rather than queuing it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for(int invCnt=0;invCnt<3;invCnt++){
                                mLineView.ScaleChange();
                            }
                            mLineView.ScaleChangePost();
                        }
                    });

                    break;
                // obj must be a SendItem; it receives the path of GlobalVars.NewSnapshot as its
                // snap id.
                case 13003:
                    SendItem it=(SendItem)msg.obj;


                    it.setSnapId(GlobalVars.NewSnapshot.getPath());
                    break;
                // Pushes the current global depth, truncated to int, and the focal value into the
                // side ruler and repaints it.
                case 13004:
                    mSideRuler.setDp((int)GlobalVars.depth);
                    mSideRuler.setFL(GlobalVars.fl);
                    mSideRuler.invalidate();
                    break;
                // Combines the bitmap in obj with the frame stored by the snapshot button into a
                // SnapData and saves it with all overlay views; snapData is null if the snapshot
                // button was never pressed.
                case 13005:
                    Bitmap img=(Bitmap)msg.obj;
                    SnapData sd = new SnapData(snapData,img);
                    SnapshotUtils.takeSnapshotBitmap(sd,mLineView,mScanImageView,mScaleView,ctx,mDiagView,0,null);

                    break;
                // Codes 13006 and 13007 hide and show the progress overlay, which onCreate makes
                // visible at start.
                case 13006:
                    ly_progress.setVisibility(View.GONE);
                    break;
                case 13007:
                    ly_progress.setVisibility(View.VISIBLE);
                    break;
                case 13008:
                    mLineView.deleteFetal();

                    break;
                // Syncs the dynamic range and TGC controls from GlobalVars, the same way onCreate
                // does at startup.
                case 13009:

                    // Inverse of the arrow mapping dB = 30 + 6 × step. Example: dr = 60 gives (60
                    // − 30) / 6 = 5; the bar's range 0..11 covers 30..96 dB.
                    vseek_bar.setProgress((GlobalVars.dr-30)/6);
                    txt_drange.setText(GlobalVars.dr+"db");
                    section1.setProgress(GlobalVars.tgc[0]);
                    section2.setProgress(GlobalVars.tgc[1]);
                    section3.setProgress(GlobalVars.tgc[2]);
                    section4.setProgress(GlobalVars.tgc[3]);
                    txt_sec1.setText(GlobalVars.tgc[0]+"%");
                    txt_sec2.setText(GlobalVars.tgc[1]+"%");
                    txt_sec3.setText(GlobalVars.tgc[2]+"%");
                    txt_sec4.setText(GlobalVars.tgc[3]+"%");

                    mSideRuler.setFL(GlobalVars.fl);
                    mSideRuler.setDp((int)GlobalVars.depth);
                    mScaleView.invalidate();

                    break;
                default:
                    break;

            }
        }
    };

	
	/**
	 * True until the first frame arrives through imagePacketRecievedByte, which then sends the
	 * Doppler parameters to native code and freezes the scan view exactly once.
	 */
	boolean isDoppFirst = true;
	// variables
	int cnt = 0, lineDensity = 0;
	int backup_lineDensity = 0, backup_frameLength = 131094;

	/**
	 * One listener shared by the frame-step, TGC, dynamic range, brightness, contrast and
	 * panel-close buttons; it dispatches on the clicked view's id.
	 */
	View.OnClickListener arrowClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.seek_left:
				// Steps one frame back; at frame 0 the guard makes the press do nothing. The label
				// shows the new frame one-based.
				int b = seek_rewind.getProgress() - 1;
				if (b >= 0) {
					seek_rewind.setProgress(b);
					txt_seek.setText((b + 1) + "/" + (seek_rewind.getMax() + 1));

					// rewind at most once every 30 ms while paused
					if (pth != null && isPause) {
						if (System.currentTimeMillis() - beforetime > 30) {
							pth.rewindFrame(b);
							try {
								mScanImageView.refresh();
							} catch (Exception e) {
								e.printStackTrace();
							}
							beforetime = System.currentTimeMillis();
						}
					}
				}
				break;
			// Steps one frame forward, stopping at the seek bar maximum, with the same 30 ms
			// throttle and paused-only rewind as the backward step.
			case R.id.seek_right:
				int b1 = seek_rewind.getProgress() + 1;
				if (b1 <= seek_rewind.getMax()) {
					seek_rewind.setProgress(b1);
					txt_seek.setText((b1 + 1) + "/"
							+ (seek_rewind.getMax() + 1));
					if (pth != null && isPause) {
						if (System.currentTimeMillis() - beforetime > 30) {
							pth.rewindFrame(b1);
							try {
								mScanImageView.refresh();
							} catch (Exception e) {
								e.printStackTrace();
							}
							beforetime = System.currentTimeMillis();
						}
					}
				}
				break;
			///// fortgc/////////
			case R.id.tgc1_left:
				// for the "<" button
				int s1 = section1.getProgress();
				// Each TGC arrow moves its section by one, kept within 0..100 by the guards; the
				// change is written to GlobalVars.tgc before the bar and label are updated.
				s1 -= 1;
				if (s1 >= 0) {
					GlobalVars.tgc[0] = s1;
					txt_sec1.setText(GlobalVars.tgc[0] + "%");
					section1.setProgress(GlobalVars.tgc[0]);
				}
				// Message 8 is posted even when a guard blocked the change, so a press at a limit
				// still produces a message.
				controlHander.sendEmptyMessage(8);
				break;
			case R.id.tgc1_right:
				int s2 = section1.getProgress();
				s2 += 1;
				if (s2 <= 100) {
					GlobalVars.tgc[0] = s2;
					txt_sec1.setText(GlobalVars.tgc[0] + "%");
					section1.setProgress(GlobalVars.tgc[0]);
				}
				controlHander.sendEmptyMessage(8);
				break;

			case R.id.tgc2_left:
				// for the "<" button
				int s3 = section2.getProgress();
				s3 -= 1;
				if (s3 >= 0) {
					GlobalVars.tgc[1] = s3;
					txt_sec2.setText(GlobalVars.tgc[1] + "%");
					section2.setProgress(GlobalVars.tgc[1]);
				}
				controlHander.sendEmptyMessage(8);
				break;
			case R.id.tgc2_right:
				int s4 = section2.getProgress();
				s4 += 1;
				if (s4 <= 100) {
					GlobalVars.tgc[1] = s4;
					txt_sec2.setText(GlobalVars.tgc[1] + "%");
					section2.setProgress(GlobalVars.tgc[1]);
				}
				controlHander.sendEmptyMessage(8);
				break;
			case R.id.tgc3_left:
				// for the "<" button
				int s5 = section3.getProgress();
				s5 -= 1;
				if (s5 >= 0) {
					GlobalVars.tgc[2] = s5;
					txt_sec3.setText(GlobalVars.tgc[2] + "%");
					section3.setProgress(GlobalVars.tgc[2]);
				}
				controlHander.sendEmptyMessage(8);
				break;
			case R.id.tgc3_right:
				int s6 = section3.getProgress();
				s6 += 1;
				if (s6 <= 100) {
					GlobalVars.tgc[2] = s6;
					txt_sec3.setText(GlobalVars.tgc[2] + "%");
					section3.setProgress(GlobalVars.tgc[2]);
				}
				controlHander.sendEmptyMessage(8);
				break;

			case R.id.tgc4_left:
				// for the "<" button
				int s7 = section4.getProgress();
				s7 -= 1;
				if (s7 >= 0) {
					GlobalVars.tgc[3] = s7;
					txt_sec4.setText(GlobalVars.tgc[3] + "%");
					section4.setProgress(GlobalVars.tgc[3]);
				}
				controlHander.sendEmptyMessage(8);
				break;
			case R.id.tgc4_right:
				int s8 = section4.getProgress();
				s8 += 1;
				if (s8 <= 100) {
					GlobalVars.tgc[3] = s8;
					txt_sec4.setText(GlobalVars.tgc[3] + "%");
					section4.setProgress(GlobalVars.tgc[3]);
				}
				controlHander.sendEmptyMessage(8);
				break;
			// ///////////
			// /for dr
			// /////////////////////////////////////
			case R.id.dr_left:
				// Dynamic range steps map to dB as 30 + 6 × step. Example: stepping down from 5 to
				// 4 gives 30 + 24 = 54 dB. Message 16 carrying the new dB is posted only when the
				// step stays in range.
				int dr_lv = vseek_bar.getProgress();
				dr_lv -= 1;
				if (dr_lv >= 0) {
					int sec1 = 30 + dr_lv * 6;
					txt_drange.setText(sec1 + "db");
					vseek_bar.setProgress(dr_lv);
					GlobalVars.dr = sec1;
					Message m = new Message();
					m.what = 16;
					m.arg1 = GlobalVars.dr;
					controlHander.sendMessage(m);
				}
				break;
			case R.id.dr_right:
				dr_lv = vseek_bar.getProgress();
				dr_lv += 1;
				// The upper bound 11 matches vseek_bar.setMax(11); step 11 is 30 + 66 = 96 dB.
				if (dr_lv <= 11) {
					int sec1 = 30 + dr_lv * 6;
					txt_drange.setText(sec1 + "db");
					vseek_bar.setProgress(dr_lv);
					GlobalVars.dr = sec1;
					Message m = new Message();
					m.what = 16;
					m.arg1 = GlobalVars.dr;
					controlHander.sendMessage(m);
				}
				break;

			////////////////// for bright
			//////////////////////////////////////////////
			case R.id.bright_left:
				// Brightness steps by one within 0..100; GlobalVars.SetBright applies the value
				// and returns the text for the label, then message 3 redraws.
				int mm = seek_bright.getProgress();
				// bright_left
				mm -= 1;
				if (mm >= 0) {
					txt_bright.setText(GlobalVars.SetBright(mm));
					seek_bright.setProgress(mm);
					scanHanlder.sendEmptyMessage(3);
				}
				break;
			case R.id.bright_right:
				// bright_right
				int mm1 = seek_bright.getProgress();
				mm1 += 1;
				if (mm1 <= 100) {
					txt_bright.setText(GlobalVars.SetBright(mm1));
					seek_bright.setProgress(mm1);
					scanHanlder.sendEmptyMessage(3);
				}
				break;

			////////////////// for contrast

			// ////////////////////////////////////////
			case R.id.contrast_left:
				// mm and mm1 are declared in the brightness cases; a switch block shares one
				// scope, so the contrast cases assign them without declaring them.
				mm = seek_contrast.getProgress();
				mm -= 1;
				if (mm >= 0) {
					txt_contrast.setText(GlobalVars.SetContrast(mm));
					seek_contrast.setProgress(mm);
					scanHanlder.sendEmptyMessage(3);
				}
				break;
			case R.id.contrast_right:
				mm1 = seek_contrast.getProgress();
				mm1 += 1;
				if (mm1 <= 100) {
					txt_contrast.setText(GlobalVars.SetContrast(mm1));
					seek_contrast.setProgress(mm1);
					scanHanlder.sendEmptyMessage(3);
				}
				break;
			// Close button inside the measure and clear panels, wired only on layouts where
			// devType is not 2.
			case R.id.btn_ly_close:
				HideLayout();
				break;
			}
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
	}

	////////////// fetal
	////////////// measurements/////////////////////////////////
	View.OnClickListener fetalClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Fetal measurement type codes passed to LineView: 1 BPD and 3 FL and 5 CRL are lines,
			// 2 HC and 4 AC are arcs.
			int type = 0;
			// Each case acts only while paused: it breaks out to reset the generic tool buttons
			// below, or otherwise returns early, so a press during playback changes nothing.
			switch (v.getId()) {
			case R.id.btn_bpd:
				if (isPause) {
					type = 1;
					// toggle button colors
					btn_bpd.setBackgroundResource(R.drawable.btn_popup_pressed);
					btn_hc.setBackgroundResource(R.drawable.btn_popup);
					btn_fl.setBackgroundResource(R.drawable.btn_popup);
					btn_ac.setBackgroundResource(R.drawable.btn_popup);
					btn_crl.setBackgroundResource(R.drawable.btn_popup);
					mLineView.AddLine(type);
					break;
				}
				return;
			case R.id.btn_hc:
				if (isPause) {
					type = 2;
					// toggle button colors
					btn_bpd.setBackgroundResource(R.drawable.btn_popup);
					btn_hc.setBackgroundResource(R.drawable.btn_popup_pressed);
					btn_fl.setBackgroundResource(R.drawable.btn_popup);
					btn_ac.setBackgroundResource(R.drawable.btn_popup);
					btn_crl.setBackgroundResource(R.drawable.btn_popup);
					mLineView.AddArc(type);
					break;
				}
				return;
			case R.id.btn_fl:
				if (isPause) {
					type = 3;
					// toggle button colors
					btn_bpd.setBackgroundResource(R.drawable.btn_popup);
					btn_hc.setBackgroundResource(R.drawable.btn_popup);
					btn_fl.setBackgroundResource(R.drawable.btn_popup_pressed);
					btn_ac.setBackgroundResource(R.drawable.btn_popup);
					btn_crl.setBackgroundResource(R.drawable.btn_popup);
					mLineView.AddLine(type);
					break;
				}
				return;

			case R.id.btn_ac:
				if (isPause) {
					type = 4;
					// toggle button colors
					btn_bpd.setBackgroundResource(R.drawable.btn_popup);
					btn_hc.setBackgroundResource(R.drawable.btn_popup);
					btn_fl.setBackgroundResource(R.drawable.btn_popup);
					btn_ac.setBackgroundResource(R.drawable.btn_popup_pressed);
					btn_crl.setBackgroundResource(R.drawable.btn_popup);
					mLineView.AddArc(type);
					break;
				}
				return;
			case R.id.btn_crl:
				if (isPause) {
					type = 5;
					// toggle button colors
					btn_bpd.setBackgroundResource(R.drawable.btn_popup);
					btn_hc.setBackgroundResource(R.drawable.btn_popup);
					btn_fl.setBackgroundResource(R.drawable.btn_popup);
					btn_ac.setBackgroundResource(R.drawable.btn_popup);
					btn_crl.setBackgroundResource(R.drawable.btn_popup_pressed);
					mLineView.AddLine(type);
					break;
				}
				return;

			default:
				break;
			}
			// display toggle button
			btn_line_Add.setBackgroundResource(R.drawable.btn_popup);
			btn_line_Angle.setBackgroundResource(R.drawable.btn_pop);
			btn_circle_add.setBackgroundResource(R.drawable.btn_popup);
			btn_Text.setBackgroundResource(R.drawable.btn_popup);
		}
	};

	static {
		// Keys are the four rotation constants; the values are orientation hints in degrees.
		ORIENTATIONS.append(Surface.ROTATION_0, 90);
		ORIENTATIONS.append(Surface.ROTATION_90, 0);
		ORIENTATIONS.append(Surface.ROTATION_180, 270);
		ORIENTATIONS.append(Surface.ROTATION_270, 180);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("TimeCheck", "onCreate:" + GlobalVars.devType);
        // Registers with the app's activity manager, whose finishAllActivity is called when the
        // upload ends.
        GlobalVars.am.addActivity(this);
        // Saved before anything in this activity changes those values; every exit path calls
        // restorePinfo to put them back.
        GlobalVars.backupPinfo();
        long stime = System.currentTimeMillis();
        Log.e("TimeCheck", "Record Player Init start");
        // Density values are stored globally for the overlay views and kept locally for
        // createVirtualDisplay.
        GlobalVars.metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);
        GlobalVars.density = GlobalVars.metrics.density;
        GlobalVars.densityDPI = GlobalVars.metrics.densityDpi;
        mScreenDensity = GlobalVars.metrics.densityDpi;
        // Size class picks the layout: xlarge and large use the landscape tablet layout (devType 0
        // and 1), normal uses the portrait phone layout (devType 2), small uses the wear layout
        // (devType 3). Any other size sets no layout and leaves devType as it was. Many later
        // branches test only devType != 2, meaning every layout except the phone one.
        int mask = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (mask) {
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                setContentView(R.layout.activity_play_test);
                GlobalVars.devType = 0;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                setContentView(R.layout.activity_play_test);
                GlobalVars.devType = 1;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                GlobalVars.devType = 2;
                setContentView(R.layout.activity_main_phone_new);
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                setContentView(R.layout.activity_play_wear_rect);
                GlobalVars.devType = 3;
                break;
        }

        Log.e("TimeCheck", "onCreate2:" + GlobalVars.devType);
        // These pixel sizes go to mScanImageView.setSize further down.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int scr_width = metrics.widthPixels;
        int scr_height = metrics.heightPixels;
        // Publishes this activity's handler so other classes can post redraws and status here.
        GlobalVars.scanHanlder = scanHanlder;
        GlobalVars.metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);
        // Both branches pass the shorter screen side to getDefaultScale; for example a 1080 × 1920
        // screen passes 1080 in either orientation.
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
        // MediaProjection requires API 21, so the recorder and projection manager exist only from
        // that level up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mMediaRecorder = new MediaRecorder();
            mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
        /*******************************************INIT BACKUP DATAs */
        GlobalVars.isAssigned = true;

        curdepth = GlobalVars.depth;

        // Set before any dialog, toast or the PlayerThread uses it.
        ctx = this;
        Intent it = getIntent();
        // The intent must carry a "path" extra: the file existence check and ExtractRecordFile
        // both build a File from it.
        path = it.getStringExtra("path");
        String name = it.getStringExtra("name");
        txt_title = (TextView) findViewById(R.id.txt_title);
        txt_title.setText(name + "");
        GlobalVars.filename = name;
        // The live Doppler settings are saved, and playback starts from a fresh DopplerParam; the
        // exit paths hand a copy of the saved one back.
        backup_doppParam = GlobalVars.dopplerParam.copy();
        GlobalVars.dopplerParam = null;
        GlobalVars.dopplerParam = new DopplerParam();
        // First round of backups; ExtractRecordFile saves these fields again just before
        // overwriting them with the file's values.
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
        /**************************************INIT UI OBJECT */
        image_ly = (FrameLayout) findViewById(R.id.image_ly);
        image_ly.setBackgroundColor(Color.TRANSPARENT);
        // The scan view reports frames back through this activity's DataPacketListener methods and
        // posts UI updates to scanHanlder.
        mScanImageView = new TestScanView(this, "Player");
        mScanImageView.setLayoutParams(new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mScanImageView.setListener(this);
        image_ly.addView(mScanImageView);
        mScanImageView.setHandler(scanHanlder);

        mScanImageView.setBackgroundColor(Color.TRANSPARENT);
        line_ly = (FrameLayout) findViewById(R.id.line_ly);
        line_ly.setBackgroundColor(Color.TRANSPARENT);
        scale_ly = (FrameLayout) findViewById(R.id.scale_ly);
        scale_ly.setBackgroundColor(Color.TRANSPARENT);
        // Forces a redraw of the whole window after the transparent layers are set.
        line_ly.getRootView().postInvalidate();
        // Preset and graymap panels exist only on the non-phone layouts.
        if (GlobalVars.devType != 2) {
            ly_preset = (LinearLayout) findViewById(R.id.ly_preset);//QUS Layout
            ly_preset.setVisibility(View.GONE);
            ly_graymap = (LinearLayout) findViewById(R.id.flipper_03);//QUS Layout
            btn_graymap = (Button) findViewById(R.id.btn_graymap);
            btn_graymap.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (GlobalVars.devType != 2) {
                        if (ly_graymap.getVisibility() == View.VISIBLE) {
                            HideLayout();
                        } else {
                            HideLayout();
                            if (GlobalVars.devType != 2) {
                                // Highlights the button matching the current graymap id 0..3; any
                                // other id leaves all four unchanged.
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
                }
            });
        }

        img_snap = (ImageView) findViewById(R.id.img_snap);
        txt_seek = (TextView) findViewById(R.id.txt_seek);

        if (GlobalVars.devType != 2) {
            // The same id R.id.btn_fsetting is an ImageButton on these layouts and a plain Button
            // on the phone layout, so it is cast differently in each branch.
            btn_fsetting = (ImageButton) findViewById(R.id.btn_fsetting);
            btn_fsetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent it = new Intent(RecordPlayerActivity.this, FullSettingActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // pausetime is stamped both before and after launching the full-settings
                    // screen.
                    GlobalVars.pausetime = System.currentTimeMillis();
                    startActivity(it);
                    GlobalVars.pausetime = System.currentTimeMillis();
                }
            });
            /************************BASIC Layout */
            ly_dummy = (LinearLayout) findViewById(R.id.ly_dummy);//QUS Layout
            ly_dummy.setVisibility(View.GONE);
            // During playback gain is shown at a fixed 50% and its bar is disabled.
            seek_gain = (SeekBar) findViewById(R.id.seek_gain);
            seek_gain.setEnabled(false);
            seek_gain.setMax(100);
            float temp = ((float) GlobalVars.gain) / 255 * 100;
            seek_gain.setProgress(50);
            gain_left = (ImageButton) findViewById(R.id.gain_left);
            gain_right = (ImageButton) findViewById(R.id.gain_right);
            gain_left.setOnClickListener(arrowClickListener);
            gain_right.setOnClickListener(arrowClickListener);
            txt_gain = (TextView) findViewById(R.id.txt_gain);
            txt_gain.setText("50%");
            // Each button sets gammaid and graymapid to its index and a final gamma and sigmoid
            // pair: off 1.0 and 0, button 1 gives 1.6 and 0, button 2 gives 2.0 and 0, button 3
            // gives 1.5 and 7.4. The table lookup is overwritten by the literal a few statements
            // later.
            gammaClickListener = new OnClickListener() {
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.btn_gamma_off:
                            btn_gamma0.setBackgroundResource(R.drawable.btn03_pressed);
                            btn_gamma1.setBackgroundResource(R.drawable.btn_default);
                            btn_gamma2.setBackgroundResource(R.drawable.btn_default);
                            btn_gamma3.setBackgroundResource(R.drawable.btn_default);
                            GlobalVars.gamma = DEFINE.GAMMA_TABLE[0];
                            GlobalVars.gammaid = 0; //off
                            GlobalVars.graymapid = 0;
                            GlobalVars.gamma = 1.0f;
                            GlobalVars.sigmoid = 0.0f;
                            break;
                        case R.id.btn_gamma_1:
                            btn_gamma0.setBackgroundResource(R.drawable.btn_default);
                            btn_gamma1.setBackgroundResource(R.drawable.btn03_pressed);
                            btn_gamma2.setBackgroundResource(R.drawable.btn_default);
                            btn_gamma3.setBackgroundResource(R.drawable.btn_default);
                            GlobalVars.gamma = DEFINE.GAMMA_TABLE[1];
                            GlobalVars.gammaid = 1;
                            GlobalVars.graymapid = 1;
                            GlobalVars.gamma = 1.6f;
                            GlobalVars.sigmoid = 0.0f;
                            break;
                        case R.id.btn_gamma_2:
                            btn_gamma0.setBackgroundResource(R.drawable.btn_default);
                            btn_gamma1.setBackgroundResource(R.drawable.btn_default);
                            btn_gamma2.setBackgroundResource(R.drawable.btn03_pressed);
                            btn_gamma3.setBackgroundResource(R.drawable.btn_default);
                            GlobalVars.gamma = DEFINE.GAMMA_TABLE[2];
                            GlobalVars.gammaid = 2;
                            GlobalVars.graymapid = 2;
                            GlobalVars.gamma = 2.0f;
                            GlobalVars.sigmoid = 0.0f;
                            break;
                        case R.id.btn_gamma_3:
                            btn_gamma0.setBackgroundResource(R.drawable.btn_default);
                            btn_gamma1.setBackgroundResource(R.drawable.btn_default);
                            btn_gamma2.setBackgroundResource(R.drawable.btn_default);
                            btn_gamma3.setBackgroundResource(R.drawable.btn03_pressed);
                            GlobalVars.gamma = DEFINE.GAMMA_TABLE[3];
                            GlobalVars.gammaid = 3;
                            GlobalVars.graymapid = 3;
                            GlobalVars.gamma = 1.5f;
                            GlobalVars.sigmoid = 7.4f;
                            break;
                    }
                    // Redraws through the global handler so the new gamma shows at once.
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
            /************************BASIC Layout */
        } else {
            // Phone layout: only the full-settings button is wired; the gain and gamma controls
            // above are not.
            btn_fullsetting = (Button) findViewById(R.id.btn_fsetting);
            btn_fullsetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent it = new Intent(RecordPlayerActivity.this, FullSettingActivity.class);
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

        // Scale and line overlays are full-size transparent views stacked over the scan view and
        // share it as their reference for coordinates.
        mScaleView = new ScaleView(this, scale_ly, mScanImageView);
        mScaleView.setLayoutParams(new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        scale_ly.addView(mScaleView, new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mScaleView.setBackgroundColor(Color.TRANSPARENT);

        // The line overlay draws the measurements and annotations added by the tool buttons.
        mLineView = new LineView(this, line_ly, mScanImageView);
        mLineView.setLayoutParams(new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        line_ly.addView(mLineView, new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mLineView.setBackgroundColor(Color.TRANSPARENT);

        ruler_ly = (LinearLayout) findViewById(R.id.side_ruler);
        // The ruler stays hidden until file extraction has been attempted, then setShow(true)
        // reveals it.
        mSideRuler = new SideRuler(this, mScanImageView, null);
        mSideRuler.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        ruler_ly.addView(mSideRuler);
        mSideRuler.setShow(false);
        mSideRuler.setBackgroundColor(Color.TRANSPARENT);

        diag_ly = (LinearLayout) findViewById(R.id.diag_ly);
        mDiagView = new DiagView(this, diag_ly);
        mDiagView.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        diag_ly.addView(mDiagView);

        // Full-screen pixel sizes measured above.
        mScanImageView.setSize(scr_width, scr_height);
        // A view's screen location is known only after layout, so it is read in a posted Runnable
        // and stored in GlobalVars.surfacex/surfacey.
        image_ly.post(new Runnable() {
            @Override
            public void run() {
                int[] loc = new int[2];
                image_ly.getLocationOnScreen(loc);

                GlobalVars.surfacex = loc[0];
                GlobalVars.surfacey = loc[1];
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
        btn_snapshot.setVisibility(View.VISIBLE);
        btn_clear = (ImageButton) findViewById(R.id.btn_clear);
        btn_bpd = (Button) findViewById(R.id.btn_bpd);
        btn_hc = (Button) findViewById(R.id.btn_hc);
        btn_fl = (Button) findViewById(R.id.btn_fl);
        btn_ac = (Button) findViewById(R.id.btn_ac);
        btn_crl = (Button) findViewById(R.id.btn_crl);
        btn_live = (Button) findViewById(R.id.btn_live);
        // With no file at the path, the play button is disabled; extraction fails too, so pth
        // stays null.
        if (!(new File(path).exists())) {
            btn_live.setEnabled(false);
        }
        // Play toggles between playing and paused. When the thumb sits on the last frame it first
        // seeks back to 0. Example: with a max of 99 and progress 99, a press restarts from frame
        // 0. With no player thread the press only logs.
        btn_live.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set on every press, even when there is no player thread.
                mScanImageView.isResetFav = true;
                if (pth != null) {
                    // The first press always starts playback, since the activity begins paused.
                    if (isFirst) {
                        Log.e("TimeCheck", " first ");
                        isFirst = false;
                        isPause = false;
                        // Restarts from the beginning only when parked exactly on the last frame.
                        if (seek_rewind.getMax() == seek_rewind.getProgress()) {
                            pth.setSeek(0, false);
                        }
                        pth.setPause(false);
                        btn_live.post(new Runnable() {
                            public void run() {
                                btn_live.setBackgroundResource(R.drawable.btn_stop);
                            }
                        });

                    } else {
                        if (!isPause) { // 재생중이면 멈추기
                            Log.e("TimeCheck", "isPause == false");
                            isPause = true;
                            pth.setPause(true);
                            btn_live.post(new Runnable() {
                                public void run() {
                                    btn_live.setBackgroundResource(R.drawable.btn_play);
                                }
                            });

                        } else if (isPause) { //멈췄으면 재생하기
                            Log.e("TimeCheck", "isPause == true");
                            isPause = false;
                            if (seek_rewind.getMax() == seek_rewind.getProgress()) {
                                pth.setSeek(0, false);
                            }
                            pth.setPause(false);
                            btn_live.post(new Runnable() {
                                public void run() {
                                    btn_live.setBackgroundResource(R.drawable.btn_stop);
                                }
                            });
                        }
                    }
                } else {
                    Log.e("TimeCheck", "Thread null");
                }
            }
        });

        // Enables drawing on the measurement overlay from the start.
        mLineView.setDraw(true);
        // Takes the frame at the current seek position from the player thread, marks the capture
        // in GlobalVars.isCapture, and asks for a redraw. A press with no player thread does nothing.
        btn_snapshot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("TimeCheck", "btn_snapshot");
                if (pth == null) {
                    return;
                }
                snapData = pth.getData(seek_rewind.getProgress());
                mSideRuler.invalidate();
                mLineView.invalidate();
                image_ly.invalidate();
                mScanImageView.setLayout(image_ly);
                GlobalVars.isCapture = true;
                GlobalVars.scanHanlder.sendEmptyMessage(3);
            }
        });


        // Tablet layouts toggle the clear panel and its highlighted tab. The phone layout flips
        // isClear, closes the measure panel and swaps the tab icons.
        btn_clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tablet branch reads ly_dummy, which is only looked up on non-phone layouts.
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
                        btn_show_mesure.setBackgroundResource(R.drawable.btn_default);
                        btn_clear.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
                    }
                } else {
                    // isClear and isMesure are kept exclusive: opening the clear panel clears
                    // isMesure.
                    if (!isClear) {
                        ly_mesure.setVisibility(View.GONE);
                        btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
                        ly_clear.setVisibility(View.INVISIBLE);
                        // Posted so the button's position and width are measured before the arrow
                        // is placed. The panel is hidden while it moves and shown at the end.
                        ly_clear.post(new Runnable() {
                            @Override
                            public void run() {
                                ly_mesure.setVisibility(View.GONE);
                                ly_clear.setVisibility(View.INVISIBLE);
                                if (GlobalVars.devType == 2) {
                                    // Centres the arrow image under the button. Example: a button
                                    // at x = 200 with width 80 puts it at 240.
                                    img_dir_clear.setX(btn_clear.getX() + (btn_clear.getWidth()) / 2);
                                } else if (GlobalVars.devType != 3) {
                                    ly_clear.setX(btn_clear.getX() + (btn_clear.getWidth()) / 2 - img_dir_clear.getWidth() / 2);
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
                }
            }
        });

        // Deletes every measurement and annotation; DeleteAll(true) is the explicit clear, while
        // seek changes call DeleteAll(false).
        btn_all_clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mLineView.DeleteAll(true);
            }
        });
        // Opening the measure panel brings the marker forward and moves and scales line_ly by the
        // stored offset and scale, so the overlay lines up with the panned and zoomed image. The
        // same is repeated after layout.
        btn_show_mesure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GlobalVars.devType != 2) {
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
                        // The stored offset and scale are applied only when a positive density has
                        // been recorded.
                        mScaleView.line1marker.bringToFront();
                        if (GlobalVars.density > 0) {
                            line_ly.setX(GlobalVars.mesuremove_x);
                            line_ly.setY(GlobalVars.mesuremove_y);
                            line_ly.setScaleX(GlobalVars.scale);
                            line_ly.setScaleY(GlobalVars.scale);
                        }
                        // Repeats the z-order and transform after the next layout pass, since
                        // changes to visibility can reorder or re-measure the views.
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
                    // Phone layout: the measure panel toggles with isMesure, and opening it closes
                    // the clear panel and positions the arrow image under the tab.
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
                                    img_dir_measure.setX(btn_show_mesure.getX() + (btn_show_mesure.getWidth()) / 2);
                                } else if (GlobalVars.devType != 3) {
                                    ly_mesure.setX(btn_show_mesure.getX() + (btn_show_mesure.getWidth()) / 2 - img_dir_measure.getWidth() / 2);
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

                        // Reopening the measure panel restores the fetal sub-panel to the state
                        // isFetal recorded.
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
                        // Closing the measure panel leaves isFetal as it is, so the fetal
                        // sub-panel comes back on reopen.
                        isMesure = false;
                        ly_mesure.setVisibility(View.GONE);
                        btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
                        ly_clear.setVisibility(View.GONE);
                        btn_show_mesure.setImageResource(R.drawable.btn_measure);
                        mScaleView.line1marker.bringToFront();
                    }
                }

            }
        });
        // Adds a circle only while paused, highlights the circle tool and leaves fetal mode; the
        // phone layout also hides the fetal panel.
        btn_circle_add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPause) {
                    mLineView.AddArc();
                    btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
                    btn_circle_add.setBackgroundResource(R.drawable.btn_popup_pressed);
                    btn_line_Add.setBackgroundResource(R.drawable.btn_popup);
                    btn_line_Angle.setBackgroundResource(R.drawable.btn_popup);
                    btn_Text.setBackgroundResource(R.drawable.btn_popup);
                    isFetal = false;
                    if (GlobalVars.devType == 2) {
                        ly_fetal.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Adds a plain line while paused and clears the highlight on every other tool, including
        // the five fetal ones.
        btn_line_Add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPause) {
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
                    if (GlobalVars.devType == 2) {
                        ly_fetal.setVisibility(View.GONE);
                    }
                }
            }
        });
        // AddLine(true) adds the angle variant. This button is hidden from the start, but its
        // handler stays wired.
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
        // One shared listener picks the fetal measurement type from the button id.
        btn_bpd.setOnClickListener(fetalClickListener);
        btn_hc.setOnClickListener(fetalClickListener);
        btn_fl.setOnClickListener(fetalClickListener);
        btn_ac.setOnClickListener(fetalClickListener);
        btn_crl.setOnClickListener(fetalClickListener);
        // Deletes via LineView.BtnDel, which acts whether or not playback is paused.
        btn_Del.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mLineView.BtnDel();
            }
        });
        // Adds a text annotation while paused and leaves fetal mode.
        btn_Text.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPause) {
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
            }
        });
        // On non-phone layouts this only opens the fetal panel; on the phone layout it toggles.
        btn_show_fetal.setOnClickListener(new OnClickListener() {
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
                } else {
                    // Toggles the fetal panel and isFetal together, resetting the other tool
                    // highlights in both directions.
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
            }
        });
        // Deletes text annotations through LineView.TextDel, whether or not playback is paused.
        btn_Text_Del.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mLineView.TextDel();
            }
        });

        // Scan view first, then the control bar above it; the bar is raised again after layout so
        // later view changes cannot cover it.
        mScanImageView.bringToFront();
        ly_ctl = (LinearLayout) findViewById(R.id.ly_ctl);
        ly_ctl.bringToFront();
        ly_ctl.post(new Runnable() {
            @Override
            public void run() {
                ly_ctl.bringToFront();
            }
        });
        seek_rewind = (SeekBar) findViewById(R.id.seek_rewind);


        // The label updates on every progress change, including those from message 11 during
        // playback. Only user drags rewind the thread, throttled to one rewind per 30 ms while
        // paused.
        seek_rewind.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromuser) {
                // Zero-based progress shown one-based, for example i = 0 with a max of 9 shows
                // "1/10".
                txt_seek.setText((i + 1) + "/" + (seek_rewind.getMax() + 1));
                // Non-user changes come from playback messages and the startup nudge, and must not
                // send a rewind back to the thread.
                if (fromuser) {
                    if (pth != null) {
                        if (isPause) {
                            if (System.currentTimeMillis() - beforetime > 30) {
                                GlobalVars.isPlaying = false;
                                pth.rewindFrame(i);
                                beforetime = System.currentTimeMillis();
                            }
                        }
                    }
                }
                // Measurements are cleared on every frame change, so they apply only to the frame
                // they were drawn on.
                mLineView.DeleteAll(false);
            }

            @Override // 사용자가 손을 SeekBar에 처음 댐
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override // 사용자가 손을 SeekBar에 땜
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the thread seeks to the final thumb position, which covers the case
                // where the last drag step fell inside the 30 ms throttle.
                if (pth != null) {
                    mScanImageView.isResetFav = true;
                    GlobalVars.isPlaying = false;
                    try {
                        // Exceptions from setSeek are logged so releasing the thumb cannot crash
                        // the activity.
                        pth.setSeek(seekBar.getProgress(), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        btn_show_mesure.setVisibility(View.VISIBLE);
        btn_clear.setVisibility(View.VISIBLE);
        // Recording is not offered in the player.
        btn_record = (ImageButton) findViewById(R.id.btn_record);
        btn_record.setVisibility(View.GONE);
        // The preset button is present but disabled and dimmed on non-phone layouts.
        if (GlobalVars.devType != 2) {
            btn_preset = (Button) findViewById(R.id.btn_preset);
            btn_preset.setEnabled(false);
            btn_preset.setAlpha(0.3F);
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
        // Twelve steps, 0..11, mapping to 30..96 dB.
        vseek_bar.setMax(11);
        // Disables TGC and dynamic range editing during playback. It must come after btn_record
        // and btn_preset are looked up, because the non-phone branch of SetEnable uses both.
        SetEnable(false);

        ly_progress = (LinearLayout) findViewById(R.id.ly_progress);
        ly_progress.setVisibility(View.VISIBLE);
        if (GlobalVars.devType != 2) {
            ly_clip = (LinearLayout) findViewById(R.id.ly_clip);
            ly_clip.setVisibility(View.INVISIBLE);
        }
        // The file's settings are loaded into GlobalVars before the player thread exists. On
        // failure pth stays null and the delayed thread below shows the open-failure dialog.
        boolean isexists = ExtractRecordFile(path);
        isPause = true;
        mSideRuler.setShow(true);

        if (isexists) {
            // The thread is started paused; the delayed thread and the play button release it.
            pth = new PlayerThread(ctx, path, scanHanlder, this);
            pth.setPause(true);
            pth.start();
        }
        btn_live.post(new Runnable() {
            public void run() {
                btn_live.setText("");
                btn_live.setBackgroundResource(R.drawable.btn_play);
            }
        });

        // After 500 ms asks the player to show frame 0, or, when no player was created, shows the
        // open-failure dialog. An interrupt during the sleep only logs.
        Thread t = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Thread.sleep(500);
                    if (pth != null) {
                        pth.setSeek(0, false);
                    } else {
                        showCloseDialog(getString(R.string.DLG_TITLE_OPEN_FAIL), getString(R.string.DLG_MSG_OPEN_FAIL));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();

        // Looked up again; the earlier lookup gave the same views.
        seek_left = (ImageButton) findViewById(R.id.seek_left);
        seek_right = (ImageButton) findViewById(R.id.seek_right);
        // These listeners are replaced further down when arrowClickListener is set on the same
        // buttons, since a view holds only one click listener.
        seek_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pth != null) {
                    if (seek_rewind.getProgress() - 1 > 0) {
                        pth.setSeek(seek_rewind.getProgress() - 1, true);
                    }
                }
            }
        });
        // Like the listener above, this is replaced by arrowClickListener further down.
        seek_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pth != null) {
                    if (seek_rewind.getProgress() + 1 < seek_rewind.getMax())
                        pth.setSeek(seek_rewind.getProgress() + 1, true);
                }
            }
        });
        // Applies the filter setting and builds the filter panel before the first redraws.
        setDevUI();
        Log.e("TimeCheck", "Record Player Init Finish :" + (System.currentTimeMillis() - stime));
        mSideRuler.post(new Runnable() {
            @Override
            public void run() {
                GlobalVars.scanHanlder.sendEmptyMessage(3);
            }
        });
        // Setting 1 and then 0 makes the progress actually change, so onProgressChanged fires and
        // the label shows "1/N" even though the bar started at 0.
        seek_rewind.post(new Runnable() {
            @Override
            public void run() {
                seek_rewind.setProgress(1);
                seek_rewind.setProgress(0);
                seek_rewind.invalidate();
                GlobalVars.scanHanlder.sendEmptyMessage(3);
            }
        });
        // Posts redraw message 3 ten times, 100 ms apart, for about one second after startup; an
        // interrupt ends the loop through the catch.
        dd = new Thread() {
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
        // Any touch on the image area recomputes the measurement overlay; returning false lets the
        // touch continue to the normal handling.
        image_ly.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mLineView.ScaleChange();
                Log.e("bs_hermione", "OnTouch ImageLY");
                return false;
            }
        });

        // Same TGC and dynamic range sync as message 13009, done once at startup.
        txt_sec1.setText(GlobalVars.tgc[0] + "%");
        txt_sec2.setText(GlobalVars.tgc[1] + "%");
        txt_sec3.setText(GlobalVars.tgc[2] + "%");
        txt_sec4.setText(GlobalVars.tgc[3] + "%");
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


        //QUS Player         gone
        if (GlobalVars.devType != 2) {
            // Brightness and contrast controls exist only on non-phone layouts.
            txt_bright = (TextView) findViewById(R.id.txt_bright);
            txt_contrast = (TextView) findViewById(R.id.txt_contrast);
            seek_bright = (SeekBar) findViewById(R.id.seek_bright);
            seek_contrast = (SeekBar) findViewById(R.id.seek_contrast);
            // Only user changes call SetBright or SetContrast, so the setProgress calls below that
            // restore the bars do not push values back into GlobalVars.
            seek_bright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean fromuser) {
                    if (fromuser) {
                        txt_bright.setText(GlobalVars.SetBright(i));
                        scanHanlder.sendEmptyMessage(3);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            seek_contrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean fromuser) {
                    if (fromuser) {
                        txt_contrast.setText(GlobalVars.SetContrast(i));
                        scanHanlder.sendEmptyMessage(3);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });


            // The bars and labels start from the values already in GlobalVars, which by now are
            // the file's values loaded by ExtractRecordFile.
            txt_bright.setText(GlobalVars.GetBrightString());
            seek_bright.setMax(100);
            seek_bright.setProgress(GlobalVars.GetBrightProgress());
            seek_contrast.setMax(100);
            seek_contrast.setProgress(1);
            seek_contrast.setProgress(GlobalVars.GetContrastProgress());
            txt_contrast.setText(GlobalVars.GetContrastString());
        }
        // TGC, dynamic range and frame-step arrows all go through arrowClickListener.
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
        // This replaces the setSeek-based listeners set earlier on these two buttons.
        seek_left.setOnClickListener(arrowClickListener);
        seek_right.setOnClickListener(arrowClickListener);
        // Brightness and contrast arrows are wired only where those views were looked up.
        if (GlobalVars.devType != 2) {
            bright_left.setOnClickListener(arrowClickListener);
            bright_right.setOnClickListener(arrowClickListener);
            contrast_left.setOnClickListener(arrowClickListener);
            contrast_right.setOnClickListener(arrowClickListener);
        }
        btn_snapshot.setVisibility(View.VISIBLE);
        // The quick-play button is hidden in the player.
        ImageButton btn_play = (ImageButton) findViewById(R.id.btn_qplay);
        btn_play.setVisibility(View.GONE);
        ImageButton btn_show_patient = (ImageButton) findViewById(R.id.btn_show_patient);
        // On non-phone layouts the patient button ends up visible but disabled and dimmed: the
        // GONE set first is overridden by VISIBLE. The phone layout keeps it invisible but still
        // taking space.
        if (GlobalVars.devType != 2) {
            btn_show_patient.setVisibility(View.GONE);
            // The close buttons inside the measure and clear panels route to the btn_ly_close
            // case, which calls HideLayout.
            ly_mesure.findViewById(R.id.btn_ly_close).setOnClickListener(arrowClickListener);
            ly_clear.findViewById(R.id.btn_ly_close).setOnClickListener(arrowClickListener);
            btn_show_patient.setVisibility(View.VISIBLE);
            btn_show_patient.setEnabled(false);
            btn_show_patient.setAlpha(0.3F);
        } else {
            btn_show_patient.setVisibility(View.INVISIBLE);
        }
        /*********************************** WIDER UI */
        if (GlobalVars.devType == 2) {
            // Phone-only controls: quick settings, TGC and dynamic range popups, and the settings
            // pager.
            LinearLayout ly_snapshot = (LinearLayout) findViewById(R.id.ly_snapshot);
            ly_snapshot.setVisibility(View.GONE);
            btn_qsetting = (ImageButton) findViewById(R.id.btn_qsetting);
            // ly_qsetting and img_dir_top are looked up just after this listener is set; they are
            // read only on click, after onCreate has finished.
            btn_qsetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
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
                        int val1, val2;
                        val1 = whole_width - location[0] + btn_width / 2;
                        val2 = whole_width - ly_width + val1;
                        Log.e("TimeCheck", "x:" + getWindow().getDecorView().getWidth() + " y:" + btn_qsetting.getWidth() + " val2:" + val2);
                        // Places the arrow image under the button centre, relative to the panel.
                        // Example: button at screen x 600, panel at x 400, button width 80 gives
                        // 600 − 400 + 40 = 240. val1 and val2 are only logged.
                        img_dir_top.setX(location[0] - location2[0] + btn_width / 2);
                    } else {
                        isQsetting = false;
                        ly_qsetting.setVisibility(View.GONE);
                        if (GlobalVars.devType != 3) {
                            btn_qsetting.setBackgroundResource(R.drawable.btn_default);
                        } else {
                            btn_qsetting.setBackgroundResource(R.drawable.bg_list);
                        }
                    }
                }
            });
            // Quick settings start hidden; the button above toggles them.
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

            // These panels consume every touch, so touches on them do not reach the scan and
            // overlay views behind.
            ly_tgc.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionevent) {
                    return true;
                }
            });
            ly_drange.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionevent) {
                    return true;
                }
            });
            btn_tgc = (ImageButton) findViewById(R.id.btn_show_tgc);
            btn_drange = (ImageButton) findViewById(R.id.btn_drange);
            // TGC and dynamic range tabs are hidden, but their handlers stay wired.
            btn_tgc.setVisibility(View.GONE);
            btn_drange.setVisibility(View.GONE);
            // Opening TGC closes the dynamic range panel, keeping at most one of the two open.
            btn_tgc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isTGC) {
                        ly_tgc.setVisibility(View.INVISIBLE);
                        if (GlobalVars.devType == 2) {
                            img_dir_tgc.setX(btn_tgc.getX() + (btn_tgc.getWidth()) / 2);
                        } else if (GlobalVars.devType != 3) {
                            ly_tgc.setX(btn_tgc.getX() + (btn_tgc.getWidth()) / 2 - img_dir_tgc.getWidth() / 2);
                        }
                        isTGC = true;
                        ly_tgc.setVisibility(View.VISIBLE);
                        btn_tgc.setImageResource(R.drawable.btn_tab_tgc_pressed);
                        isDR = false;
                        ly_drange.setVisibility(View.GONE);
                        btn_drange.setImageResource(R.drawable.btn_dr);
                    } else {
                        isTGC = false;
                        ly_tgc.setVisibility(View.GONE);
                        btn_tgc.setImageResource(R.drawable.btn_tgc);
                    }
                }
            });
            // Opening dynamic range closes TGC; the panel is positioned after layout, as the other
            // popups are.
            btn_drange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isDR) {
                        isDR = true;
                        isTGC = false;
                        ly_tgc.setVisibility(View.GONE);
                        btn_tgc.setImageResource(R.drawable.btn_tgc);
                        ly_drange.setVisibility(View.INVISIBLE);
                        ly_drange.post(new Runnable() {
                            @Override
                            public void run() {
                                ly_drange.setVisibility(View.INVISIBLE);
                                if (GlobalVars.devType == 2) {
                                    img_dir_dr.setX((btn_drange.getX())
                                            + (btn_drange.getWidth()) / 2 - img_dir_dr.getWidth() / 2);
                                } else if (GlobalVars.devType != 3) {
                                    ly_drange.setX(btn_drange.getX() + (btn_drange.getWidth()) / 2 - img_dir_dr.getWidth() / 2);
                                }
                                ly_drange.setVisibility(View.VISIBLE);
                            }
                        });
                        btn_drange.setImageResource(R.drawable.btn_tab_dr_pressed);
                    } else {
                        isDR = false;
                        ly_drange.setVisibility(View.GONE);
                        btn_drange.setImageResource(R.drawable.btn_dr);
                    }
                }
            });
            // Page indicator dots; only two stay visible here.
            img_p1 = (ImageView) findViewById(R.id.img_page1);
            img_p2 = (ImageView) findViewById(R.id.img_page2);
            img_p3 = (ImageView) findViewById(R.id.img_page3);
            img_p3.setVisibility(View.GONE);
            mPager = (ViewPager) findViewById(R.id.pager);
            // The pager adapter receives scanHanlder so its pages can request redraws; every page
            // change redraws and updates the dots.
            mPagerAdapter = new PagerAdapter(this, scanHanlder, 1);
            mPager.setAdapter(mPagerAdapter);
            mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {
                    GlobalVars.scanHanlder.sendEmptyMessage(3);
                    setImagePage(i);
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
        }
        /*********************************** WIDER UI */
        ly_mesure.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionevent) {
                return true;
            }
        });
        ly_clear.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionevent) {
                return true;
            }
        });
        ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setVisibility(View.VISIBLE);
        ImageView img_logo = (ImageView) findViewById(R.id.img_logo);
        img_logo.setVisibility(View.GONE);
        // Leaves the player: restores globals and the saved settings, cancels the threads, then
        // finishes.
        btn_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The generic restores run first so the per-field backups below overwrite whatever
                // they set.
                GlobalVars.restoreVars();
                GlobalVars.restorePinfo();
                GlobalVars.probetype = backup_probeType;
                // When the saved parameters had Doppler on, they are pushed back to native code
                // and Doppler drawing is re-enabled.
                GlobalVars.dopplerParam = backup_doppParam.copy();
                if (GlobalVars.dopplerParam.isDoppler) {
                    GlobalVars.jni.setDopplerParams(GlobalVars.dopplerParam.roix, GlobalVars.dopplerParam.roiy, true, true, GlobalVars.dopplerParam.steer_degree);
                    GlobalVars.jni.setDrawDoppler(true);
                }
                // These restore the fields from the backup fields taken in onCreate and during
                // extraction.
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

                // isFinish is set before the threads are cancelled.
                isFinish = true;
                // Cancel is requested before the interrupt, and the reference is cleared
                // afterwards. A late click then sees pth == null and skips its player calls.
                if (pth != null) {
                    pth.setCancel();
                    pth.interrupt();
                    pth = null;
                }
                if (dd != null) {
                    dd.interrupt();
                    dd = null;
                }
                finish();
            }
        });
        // Marks player mode globally until onDestroy clears it.
        GlobalVars.isPlayer = true;
        if (GlobalVars.devType != 2) {
            // Highlights the graymap button for the id just loaded from the file.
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
	 * Final cleanup for every way of leaving: it repeats the thread cancellation and settings
	 * restore done by the back paths, so leaving through finish() from message 10 also restores
	 * the saved settings.
	 */
	@Override
	protected void onDestroy() {
		// Stops any screen-capture projection before the rest of the teardown.
		destroyMediaProjection();
		GlobalVars.isCapture = false;
		GlobalVars.isCaptureMulti = false;
		GlobalVars.isPlayer = false;
		// Player and helper threads are cancelled and interrupted if an earlier exit path has not
		// already done so.
		isFinish = true;
		if(pth != null) {
			isCancel = true;
			pth.setCancel();
			pth.interrupt();
			pth = null;
		}
		
		if(dd != null) {
			dd.interrupt();
			dd = null;
		}
		
		// The scan view is closed after the player thread has been told to stop.
		mScanImageView.setClose();
		pth = null;
		
		 // A running broadcast sender is closed and interrupted as well.
		 if(GlobalVars.broadsender != null) {
		    	GlobalVars.broadsender.setClose();
		    	GlobalVars.broadsender.interrupt();
		    	GlobalVars.broadsender = null;
		    }
		 GlobalVars.restoreVars();
		 GlobalVars.restorePinfo();
		 
		 Log.e("TimeCheck", "backup_doppParamx:"+backup_doppParam.roix);
		 Log.e("TimeCheck", "backup_doppParamy:"+backup_doppParam.roiy);
		 Log.e("TimeCheck", "dopplerParam:"+GlobalVars.dopplerParam.roix);
		 Log.e("TimeCheck", "dopplerParam:"+GlobalVars.dopplerParam.roiy);
		 Log.e("TimeCheck", "isDoppler:"+GlobalVars.dopplerParam.isDoppler);
		 // A copy of the backup replaces the Doppler parameters, then native Doppler is re-enabled
		 // if the backup had it on.
		 GlobalVars.dopplerParam = null;
		 GlobalVars.dopplerParam = backup_doppParam.copy();
		 Log.e("TimeCheck", "isDoppler:"+GlobalVars.dopplerParam.isDoppler);
		 if(GlobalVars.dopplerParam.isDoppler) {
			GlobalVars.jni.setDopplerParams(GlobalVars.dopplerParam.roix, GlobalVars.dopplerParam.roiy, true, true, GlobalVars.dopplerParam.steer_degree);
			GlobalVars.jni.setDrawDoppler(true);
		}
		// Same per-field restore as the back paths.
		GlobalVars.probetype = backup_probeType;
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
	 * Bitmap frames only update the side ruler and are kept in bm; they are not drawn here.
	 */
	@Override
	public void imagePacketRecieved(Bitmap buffer) {
		try {
			mSideRuler.setFL(GlobalVars.fl);
			mSideRuler.setDp((int)GlobalVars.depth);
			// Keeps a reference to the last bitmap frame delivered.
			bm = buffer;
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Byte frames are drawn: the ruler is updated, message 13009 syncs the controls, and the frame
	 * is rendered into the scan view.
	 */
	@Override
	public void imagePacketRecievedByte(FrameData buffer, int time) {
		try {
			mSideRuler.setFL(GlobalVars.fl);
			mSideRuler.setDp((int)GlobalVars.depth);
			// Runs once per activity instance because the flag is never set back to true.
			if(isDoppFirst) {
				isDoppFirst = false;
				
				GlobalVars.jni.setDopplerParams(GlobalVars.dopplerParam.roix, GlobalVars.dopplerParam.roiy, true, true, GlobalVars.dopplerParam.steer_degree);
				GlobalVars.jni.setDrawDoppler(true);
				mScanImageView.setFreeze(true);
			}
			
			// 13009: redraw request for the side ruler / scale
			if(buffer.cdata != null){
				mScaleView.isDrawDopplerColor = true;
				scanHanlder.sendEmptyMessage(13009);
			} else {
				mScaleView.isDrawDopplerColor = false;
				scanHanlder.sendEmptyMessage(13009);
			}
			// renderFrameByte's IOException is caught and logged, so a bad frame does not stop
			// delivery.
			mScanImageView.renderFrameByte(buffer, 0);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Packet processing errors are ignored.
	 */
	@Override
	public void exceptionWhileProcessingThePacket(Exception e) {
		
	}

	/**
	 * Recomputes the default scale for the current orientation, unpauses the scan view and
	 * re-applies the filter UI before calling super.
	 */
	@Override
	protected void onResume() {
		Log.e("TimeCheck", "onResume");
		GlobalVars.currentAct = this;
		
		// Same shorter-side rule as in onCreate.
		GlobalVars.metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);
		if(GlobalVars.devType == 2) {
			if(GlobalVars.metrics.widthPixels > GlobalVars.metrics.heightPixels) {
				GlobalVars.getDefaultScale(GlobalVars.metrics.heightPixels);
			} else {
				GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
			}
		} else {
			if(GlobalVars.metrics.widthPixels > GlobalVars.metrics.heightPixels) {
				GlobalVars.getDefaultScale(GlobalVars.metrics.heightPixels);
			} else {
				GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
			}
		}
		if(System.currentTimeMillis() - GlobalVars.pausetime > 10000) {
			
		}
		
		try {
			Log.e("TimeCheck", "RESUME RECORD  GlobalVars.bright:"+GlobalVars.bright+"   GlobalVars.contrast:"+GlobalVars.contrast);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// After a density change the scan view's queued frames are cleared once and the flag is
		// reset.
		if(mScanImageView != null){
			if(GlobalVars.isChangeDensity){
				GlobalVars.isChangeDensity = false;
				mScanImageView.ClearDeque();
			}
			// Undoes the pause applied in onPause; playback itself stays paused until the user
			// presses play.
			mScanImageView.setPause(false);
			mScanImageView.syncScale();
		}
		
		// setDevUI rebuilds the filter panel here too, so filter values changed elsewhere show on
		// return.
		setDevUI();
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.e("TimeCheck", "onStop");
		GlobalVars.pausetime = System.currentTimeMillis();
	}

	/**
	 * Leaving the screen pauses a running playback and shows the play icon, so returning always
	 * finds it paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		GlobalVars.pausetime = System.currentTimeMillis();
		// With no player thread there is nothing to pause, and the case is only logged.
		if(pth != null) {
			if(isPause == false) {
				Log.e("TimeCheck", "isPause == false");
				isPause = true;
				pth.setPause(true);
				btn_live.post(new Runnable() {
					public void run() {
						btn_live.setBackgroundResource(R.drawable.btn_play);
				    }
				});
			}
		} else {
			Log.e("TimeCheck", "Thread null");
		}
		
		// Pauses the scan view; onResume releases it.
		if(mScanImageView != null) {
			mScanImageView.setPause(true);
		}
	}	
	
	/**
	 * The first press only closes the open measure or clear panel; a press with neither shown
	 * restores settings and leaves.
	 */
	@Override
	public void onBackPressed() {
			Log.e("TimeCheck", "onBackPressed");
			// isShown is true only when the panel and all its ancestors are visible.
			if(ly_mesure.isShown() || ly_clear.isShown()){
				ClearPopup();
			} else {
				 // Same restore order as the back button: generic restores first, then the
				 // per-field backups.
				 GlobalVars.restoreVars();
				 GlobalVars.restorePinfo();
				 
				GlobalVars.probetype = backup_probeType;
				GlobalVars.dopplerParam = backup_doppParam.copy();
				 if(GlobalVars.dopplerParam.isDoppler) {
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
				// super.onBackPressed() runs before the threads are cancelled; finish() is then
				// called again, which is harmless once the activity is finishing.
				super.onBackPressed();
				isFinish = true;
				if(pth != null) {
					isCancel = true;
					pth.setCancel();
					pth.interrupt();
					pth = null;
				}

				if(dd != null) {
					dd.interrupt();
					dd = null;
				}
				
				finish();
			}
	}	
	
	/**
	 * On the phone layout also closes the quick-settings popup and resets its button, then hides
	 * the remaining panels.
	 */
	void ClearPopup() {
		if(GlobalVars.devType == 2) {
			isQsetting = false;
			ly_qsetting.setVisibility(View.GONE);
			btn_qsetting.setBackgroundResource(R.drawable.btn_default);
		} 
		
		HideLayout();
	}
	
	/**
	 * Hides the popup panels for the current layout, both right away and through runOnUiThread; on
	 * the UI thread the Runnable runs at once, from another thread it is queued.
	 */
	public void HideLayout() {
		Log.e("TimeCheck", "HideLayout");
		if(GlobalVars.devType != 2) {
			// Non-phone layouts: measure, preset, clear, graymap and dummy panels, plus their tab
			// backgrounds below.
			runOnUiThread(new Runnable() {
				public void run() {
					ly_mesure.setVisibility(View.GONE);
					ly_preset.setVisibility(View.GONE);
					ly_clear.setVisibility(View.GONE);
					ly_graymap.setVisibility(View.GONE);
					ly_dummy.setVisibility(View.GONE);
					
				}
			});
			
			ly_mesure.setVisibility(View.GONE);
			ly_preset.setVisibility(View.GONE);
			ly_clear.setVisibility(View.GONE);
			ly_graymap.setVisibility(View.GONE);
			ly_dummy.setVisibility(View.GONE);
			btn_clear.setBackgroundResource(R.drawable.btn_default);
			btn_show_mesure.setBackgroundResource(R.drawable.btn_default);
			btn_preset.setBackgroundResource(R.drawable.btn_default);
			btn_graymap.setBackgroundResource(R.drawable.btn_default);
		} else {
			runOnUiThread(new Runnable() {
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
	 * true enables TGC and dynamic range editing; on non-phone layouts it also disables measure
	 * and clear and enables record and preset. false does the exact opposite, which is what the
	 * player uses.
	 */
	public void SetEnable(boolean b)
	{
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
			
			// Record and preset buttons exist only on non-phone layouts.
			if(GlobalVars.devType != 2) {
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
		} else{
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

	/**
	 * Record data callbacks are not used by the player.
	 */
	@Override
	public void RecordDataRecieved(byte[] data) {
		
	}

	@Override
	public void RecordDataRecieved(FrameData data) {
		
	}

	/**
	 * Returns null; frame averaging is not done in the player.
	 */
	@Override
	public byte[] frameAveDataRecieved(byte[] preData, byte[] data) {
		return null;
	}
	
    /**
     * Reads the record file's settings and applies them to GlobalVars, saving each previous value
     * in its backup field first. It returns true only when RecordExtractor reports the string
     * "true"; any other result shows an error dialog and returns false. Every exception is logged
     * and ends in a close and false, so a null result from the extractor also ends there.
     */
    public boolean ExtractRecordFile(String path) {
		RandomAccessFile raf = null;
		try {
			File readFile = new File(path);
			Log.e("TimeCheck", "readfile_isFile:"+readFile.isFile());
			Log.e("TimeCheck", "readfile.length:"+readFile.length());
			// Opened read-only and rewound to offset 0 before handing it to the extractor.
			raf = new RandomAccessFile(readFile, "r");
			Log.e("TimeCheck", "raf.length:"+raf.length());
			raf.seek(0);
			
			extractor = new RecordExtractor();
			// The extractor signals success with the text "true" rather than a boolean.
			if (!extractor.ExtractRecordFile(ctx, raf, 0, 0, 0).equals("true")) {
				Dialog mDlg = new Dialog(ctx);
				showSimpleMessage(getString(R.string.DLG_TITLE_PLAYER), getString(R.string.DLG_MSG_PLAY_ERR), mDlg);
				raf.close();
				return false;
			}
			
			// Each field below is saved first and then replaced, so the exit paths can put the
			// pre-playback value back.
			backup_bright = GlobalVars.bright;
			GlobalVars.bright = extractor.bright;
			
			backup_probeType = GlobalVars.probetype;
			GlobalVars.probetype = extractor.probeType;
			
			backup_graymapid = GlobalVars.graymapid;
			GlobalVars.graymapid = extractor.graymapID;
			
			
			// Clamp contrast to [0.5, 1.5]
			backup_contrast = GlobalVars.contrast;
			if (extractor.contrast >= 0.5f && extractor.contrast <= 1.5f) {
				GlobalVars.contrast = extractor.contrast;
			} else if (extractor.contrast < 0.5f) {
				GlobalVars.contrast = 0.5f;
			} else if (extractor.contrast > 1.5f) {
				GlobalVars.contrast = 1.5f;
			} else {
				// Reached only when contrast is NaN, since every comparison with NaN is false.
				// Worked cases: 0.3 becomes 0.5, 2.0 becomes 1.5, 1.2 is kept, NaN becomes 1.0.
				GlobalVars.contrast = 1f;
			}
			
			// Out-of-range gamma falls back to 1.0
			backup_gamma = GlobalVars.gamma;
			// Both ends are inclusive: 0.5 and 2.0 are kept, while 2.5 or NaN become 1.0.
			if (extractor.gamma >= 0.5f && extractor.gamma <= 2.0f) {
				GlobalVars.gamma = extractor.gamma;
			} else {
				GlobalVars.gamma = 1.0f;
			}
			

			// Sigmoid, sigmoid centre, gray limits, offset flags and preset are copied as read,
			// with no range check.
			backup_sigmoid = GlobalVars.sigmoid;
			GlobalVars.sigmoid = extractor.sigmoid;

			backup_sigcenter = GlobalVars.sigcenter;
			GlobalVars.sigcenter = extractor.sigcenter;

			backup_grayMin = GlobalVars.grayMin;
			GlobalVars.grayMin = extractor.grayMin;

			backup_grayMax = GlobalVars.grayMax;
			GlobalVars.grayMax = extractor.grayMax;

			backup_grayUseOffsetMin = GlobalVars.grayUseOffsetMin;
			GlobalVars.grayUseOffsetMin = extractor.grayUseOffsetMin;

			backup_grayUseOffsetMax = GlobalVars.grayUseOffsetMax;
			GlobalVars.grayUseOffsetMax = extractor.grayUseOffsetMax;

			backup_currPreset = GlobalVars.curr_preset_user;
			GlobalVars.curr_preset_user = extractor.currPreset_user;

			// Closed on the success path before returning; failure paths close it in the catch-all
			// tail below.
			raf.close();
		return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// raf is null when opening the file itself failed.
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Depth change requests are ignored in the player.
	 */
	@Override
	public void requestChangeDepth(double depth) {
	}

	/**
	 * Applies the filter preset for GlobalVars.filteridx and, on non-phone layouts, rebuilds the
	 * filter panel hidden. Any exception is logged and ignored.
	 */
	public void setDevUI() {
		try {
			GlobalVars.setFilterSetting(GlobalVars.filteridx);
			if (GlobalVars.devType != 2) {
				// setNLM(false) both hides the filter panel and rewires its controls.
				setNLM(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens a parameter dialog for the anisotropic filter. The ON/OFF button flips
	 * GlobalVars.isAnistropic immediately; Apply parses the six fields, sends them to native code
	 * and redraws. Text that does not parse as a number throws NumberFormatException out of the
	 * Apply click, since it is not caught.
	 */
	void showAniD2D() {
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Only one parameter dialog is kept in adlg; any open one is cancelled first.
		if (adlg != null) {
			adlg.cancel();
			adlg = null;
		}

		adlg = new Dialog(ctx);
		adlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		adlg.setContentView(R.layout.dlg_ad2d);
		// Not touch-modal and not dimmed, so the image behind stays visible and touchable while
		// the dialog is open.
		adlg.getWindow().setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL);
		adlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		adlg.getWindow().clearFlags(LayoutParams.FLAG_DIM_BEHIND);
		adlg.getWindow().setGravity(Gravity.LEFT | Gravity.TOP);

		final EditText edt_iter = (EditText) adlg.findViewById(R.id.d_edt_iter);
		final EditText edt_smiter = (EditText) adlg.findViewById(R.id.d_edt_smiter);
		final EditText edt_dt = (EditText) adlg.findViewById(R.id.d_edt_dt);
		final EditText edt_a1 = (EditText) adlg.findViewById(R.id.d_edt_a1);
		final EditText edt_a2 = (EditText) adlg.findViewById(R.id.d_edt_a2);
		final EditText edt_edgeheight = (EditText) adlg.findViewById(R.id.d_edt_edgeheight);
		final Button btn_onoff = (Button) adlg.findViewById(R.id.d_btn_onoff);
		final Button btn_apply = (Button) adlg.findViewById(R.id.d_btn_apply);
		final Button btn_cancel = (Button) adlg.findViewById(R.id.d_btn_cancel);

		edt_iter.setText("" + GlobalVars.iter);
		edt_smiter.setText("" + GlobalVars.smiter);
		edt_dt.setText("" + GlobalVars.dt);
		edt_a1.setText("" + GlobalVars.a1);
		edt_a2.setText("" + GlobalVars.a2);
		edt_edgeheight.setText("" + GlobalVars.edgeheight);

		// When the filter is off, the button keeps the text and colour from the layout.
		if (GlobalVars.isAnistropic) {
			btn_onoff.setTextColor(Color.GREEN);
			btn_onoff.setText("ON");
		}

		// The toggle changes the global flag at once and does not redraw; Apply is what pushes
		// parameters.
		btn_onoff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GlobalVars.isAnistropic) {
					btn_onoff.setTextColor(Color.RED);
					btn_onoff.setText("OFF");
					GlobalVars.isAnistropic = false;
				} else {
					btn_onoff.setTextColor(Color.GREEN);
					btn_onoff.setText("ON");
					GlobalVars.isAnistropic = true;
				}
			}
		});

		// Apply leaves the dialog open, so values can be tried repeatedly.
		btn_apply.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Iteration counts and edge height must be integers; dt, a1 and a2 are parsed as
				// floats.
				GlobalVars.iter = Integer.parseInt(edt_iter.getText().toString());
				GlobalVars.smiter = Integer.parseInt(edt_smiter.getText().toString());
				GlobalVars.edgeheight = Integer.parseInt(edt_edgeheight.getText().toString());
				GlobalVars.dt = Float.parseFloat(edt_dt.getText().toString());
				GlobalVars.a1 = Float.parseFloat(edt_a1.getText().toString());
				GlobalVars.a2 = Float.parseFloat(edt_a2.getText().toString());
				mScanImageView.jni.setADParams(GlobalVars.iter, GlobalVars.smiter, GlobalVars.dt, GlobalVars.a1,
						GlobalVars.a2, GlobalVars.edgeheight);
				getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				GlobalVars.scanHanlder.sendEmptyMessage(3);
			}
		});

		// The keyboard is hidden for every field before dismissing, and the dismiss listener then
		// does it again.
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) adlg.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edt_iter.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_smiter.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_edgeheight.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_dt.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_a1.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_a2.getWindowToken(), 0);

				adlg.dismiss();
			}
		});

		// Runs on every dismissal, including a tap outside, and calls cancel on the
		// already-dismissing dialog.
		adlg.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				Log.e("TimeCheck", "DLG DISMISS");
				InputMethodManager imm = (InputMethodManager) adlg.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edt_iter.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_smiter.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_edgeheight.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_dt.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_a1.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_a2.getWindowToken(), 0);
				adlg.cancel();
			}
		});

		// Lets a tap outside close the dialog.
		adlg.setCanceledOnTouchOutside(true);

		adlg.show();
	}

	/**
	 * Parameter dialog for the filter behind the isKYUAD flag. Unlike the others, it dismisses the
	 * previous dialog rather than cancelling it, stays modal, and sets no outside-tap cancel.
	 */
	void showKYUAD() {
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Dismisses rather than cancels any previous dialog.
		if (adlg != null) {
			adlg.dismiss();
			adlg = null;
		}

		adlg = new Dialog(ctx);
		adlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				adlg.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		});
		// The no-title feature is requested before setContentView, as Dialog requires.
		adlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		adlg.setContentView(R.layout.dlg_kyuad);
		adlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		adlg.getWindow().clearFlags(LayoutParams.FLAG_DIM_BEHIND);
		adlg.getWindow().setGravity(Gravity.LEFT | Gravity.TOP);

		final EditText edt_iter = (EditText) adlg.findViewById(R.id.d_edt_iter);
		final EditText edt_depth = (EditText) adlg.findViewById(R.id.d_edt_depth);
		final EditText edt_smiter = (EditText) adlg.findViewById(R.id.d_edt_smiter);
		final EditText edt_param = (EditText) adlg.findViewById(R.id.d_edt_param);
		final Button btn_onoff = (Button) adlg.findViewById(R.id.d_btn_onoff);
		final Button btn_apply = (Button) adlg.findViewById(R.id.d_btn_apply);
		final Button btn_cancel = (Button) adlg.findViewById(R.id.d_btn_cancel);

		edt_iter.setText("" + GlobalVars.kyuiter);
		edt_smiter.setText("" + GlobalVars.kyusmiter);
		edt_param.setText("" + GlobalVars.kyuparam);
		edt_depth.setText("" + GlobalVars.kyudepth);

		if (GlobalVars.isKYUAD) {
			btn_onoff.setTextColor(Color.GREEN);
			btn_onoff.setText("ON");
		}

		btn_onoff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GlobalVars.isKYUAD) {
					btn_onoff.setTextColor(Color.RED);
					btn_onoff.setText("OFF");
					GlobalVars.isKYUAD = false;
				} else {
					btn_onoff.setTextColor(Color.GREEN);
					btn_onoff.setText("ON");
					GlobalVars.isKYUAD = true;
				}
			}
		});

		// Apply sends the on/off flag together with the four parsed values in one native call.
		btn_apply.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVars.kyuiter = Integer.parseInt(edt_iter.getText().toString());
				GlobalVars.kyusmiter = Integer.parseInt(edt_smiter.getText().toString());
				GlobalVars.kyudepth = Integer.parseInt(edt_depth.getText().toString());
				GlobalVars.kyuparam = Float.parseFloat(edt_param.getText().toString());

				// The three count fields must parse as integers and the parameter field as a
				// float.
				mScanImageView.jni
						.setKYUParams(GlobalVars.isKYUAD, GlobalVars.kyuiter, GlobalVars.kyusmiter,
								GlobalVars.kyudepth, GlobalVars.kyuparam);
				getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				GlobalVars.scanHanlder.sendEmptyMessage(3);
			}
		});

		// Hides the keyboard for each field and dismisses; this dialog's dismiss listener only
		// resets the soft-input mode.
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) adlg.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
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
	 * Bilateral parameter dialog. ON/OFF flips GlobalVars.isBnh and redraws at once; Apply parses
	 * the four fields and sends them with GlobalVars.isBilateral to native code.
	 */
	void showBiLateral() {
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		if (adlg != null) {
			adlg.cancel();
			adlg = null;
		}

		adlg = new Dialog(ctx);
		adlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		adlg.setContentView(R.layout.dlg_bil);
		adlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		adlg.getWindow().clearFlags(LayoutParams.FLAG_DIM_BEHIND);
		// Non-modal and undimmed, like the anisotropic dialog.
		adlg.getWindow().setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL);
		adlg.getWindow().setGravity(Gravity.LEFT | Gravity.TOP);

		final EditText edt_iter = (EditText) adlg.findViewById(R.id.d_edt_iter);
		final EditText edt_fwidth = (EditText) adlg.findViewById(R.id.d_edt_fwidth);
		final EditText edt_sigdomain = (EditText) adlg.findViewById(R.id.d_edt_sigdomain);
		final EditText edt_sigrange = (EditText) adlg.findViewById(R.id.d_edt_sigrange);
		final Button btn_onoff = (Button) adlg.findViewById(R.id.d_btn_onoff);
		final Button btn_apply = (Button) adlg.findViewById(R.id.d_btn_apply);
		final Button btn_cancel = (Button) adlg.findViewById(R.id.d_btn_cancel);

		edt_iter.setText("" + GlobalVars.biiter);
		edt_fwidth.setText("" + GlobalVars.bifwidth);
		edt_sigdomain.setText("" + GlobalVars.bisigdomain);
		edt_sigrange.setText("" + GlobalVars.bisigrange);

		if (GlobalVars.isBnh) {
			btn_onoff.setTextColor(Color.GREEN);
			btn_onoff.setText("ON");
		}

		// Each toggle redraws immediately so the change shows without pressing Apply.
		btn_onoff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GlobalVars.isBnh) {
					btn_onoff.setTextColor(Color.RED);
					btn_onoff.setText("OFF");
					GlobalVars.isBnh = false;
					GlobalVars.scanHanlder.sendEmptyMessage(3);
				} else {
					btn_onoff.setTextColor(Color.GREEN);
					btn_onoff.setText("ON");
					GlobalVars.isBnh = true;
					GlobalVars.scanHanlder.sendEmptyMessage(3);
				}
			}
		});

		// Iterations and filter width are integers; the two sigmas are floats.
		btn_apply.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVars.biiter = Integer.parseInt(edt_iter.getText().toString());
				GlobalVars.bifwidth = Integer.parseInt(edt_fwidth.getText().toString());
				GlobalVars.bisigdomain = Float.parseFloat(edt_sigdomain.getText().toString());
				GlobalVars.bisigrange = Float.parseFloat(edt_sigrange.getText().toString());

				// The flag sent here is isBilateral, which this dialog's toggle does not change.
				mScanImageView.jni
						.setBIParams(GlobalVars.isBilateral, GlobalVars.biiter, GlobalVars.bifwidth,
								GlobalVars.bisigdomain, GlobalVars.bisigrange);
				getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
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

		adlg.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				Log.e("TimeCheck", "DLG DISMISS");
				InputMethodManager imm = (InputMethodManager) adlg.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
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
	 * Reuses the bilateral dialog layout for NLM settings: the iteration field holds nlmH, the
	 * width field nlmTw, the domain field nlmSw and the range field bisigrange.
	 */
	void showNLM() {
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		if (adlg != null) {
			adlg.cancel();
			adlg = null;
		}

		adlg = new Dialog(ctx);
		adlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Same layout as the bilateral dialog; only the bound values differ.
		adlg.setContentView(R.layout.dlg_bil);
		adlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		adlg.getWindow().clearFlags(LayoutParams.FLAG_DIM_BEHIND);
		adlg.getWindow().setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL);
		adlg.getWindow().setGravity(Gravity.LEFT | Gravity.TOP);

		final EditText edt_iter = (EditText) adlg.findViewById(R.id.d_edt_iter);
		final EditText edt_fwidth = (EditText) adlg.findViewById(R.id.d_edt_fwidth);
		final EditText edt_sigdomain = (EditText) adlg.findViewById(R.id.d_edt_sigdomain);
		final EditText edt_sigrange = (EditText) adlg.findViewById(R.id.d_edt_sigrange);
		final Button btn_onoff = (Button) adlg.findViewById(R.id.d_btn_onoff);
		final Button btn_apply = (Button) adlg.findViewById(R.id.d_btn_apply);
		final Button btn_cancel = (Button) adlg.findViewById(R.id.d_btn_cancel);

		// Field-to-setting mapping: iterations for nlmH, width for nlmTw, domain for nlmSw, range
		// for bisigrange.
		edt_iter.setText("" + GlobalVars.nlmH);
		edt_fwidth.setText("" + GlobalVars.nlmTw);
		edt_sigdomain.setText("" + GlobalVars.nlmSw);
		edt_sigrange.setText("" + GlobalVars.bisigrange);

		if (GlobalVars.isNLM) {
			btn_onoff.setTextColor(Color.GREEN);
			btn_onoff.setText("ON");
		}

		btn_onoff.setOnClickListener(new OnClickListener() {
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

		// Apply stores the values and redraws; unlike the other dialogs, it makes no native call.
		btn_apply.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// nlmH, nlmTw and nlmSw must be integers, so a decimal such as "0.5" in the domain
				// field throws NumberFormatException.
				GlobalVars.nlmH = Integer.parseInt(edt_iter.getText().toString());
				GlobalVars.nlmTw = Integer.parseInt(edt_fwidth.getText().toString());
				GlobalVars.nlmSw = Integer.parseInt(edt_sigdomain.getText().toString());
				GlobalVars.bisigrange = Float.parseFloat(edt_sigrange.getText().toString());

				getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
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

		adlg.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				Log.e("TimeCheck", "DLG DISMISS");

				InputMethodManager imm = (InputMethodManager) adlg.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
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
	 * Marks the selected pager page's indicator: the selected dot gets the touched image and the
	 * others the normal one. Each dot is looked up on first use if it is still null.
	 */
	void setImagePage(int position) {
		if (img_p1 == null) {
			img_p1 = (ImageView) findViewById(R.id.img_page1);
		}

		if (img_p2 == null) {
			img_p2 = (ImageView) findViewById(R.id.img_page2);
		}

		if (img_p3 == null) {
			img_p3 = (ImageView) findViewById(R.id.img_page3);
		}

		img_p1.setVisibility(View.GONE);
		img_p2.setVisibility(View.GONE);
		img_p3.setVisibility(View.GONE);

		// Positions other than 0..2 leave the images unchanged.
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
	 * Logs FTP transfer progress; completion, abort and failure each finish every registered
	 * activity and kill the process.
	 */
	public class MyTransferListener implements FTPDataTransferListener {
		public void started() {
			// Transfer started
			Log.e("TimeCheck", "FTP SEND START");
		}

		public void transferred(int length) {
			// Another length bytes have been transferred since the last time this
			// method was called
			Log.e("TimeCheck", "FTP SENING..." + length);
		}

		/**
		 * Completing the upload ends the app just as a failure does.
		 */
		public void completed() {
			Log.e("TimeCheck", "FTP COMPLETE");
			GlobalVars.am.finishAllActivity();
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		public void aborted() {
			Log.e("TimeCheck", "FTP ABORTED");
			GlobalVars.am.finishAllActivity();
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		public void failed() {
			Log.e("TimeCheck", "FTP FAILED");
			GlobalVars.am.finishAllActivity();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * Uploads the scan view's test file on a background thread, connecting to a fixed server and
	 * port with fixed credentials. Any exception finishes all activities and kills the process, as
	 * the listener's end events do.
	 */
	void ftpUpload(String path) {
		fclient = new FTPClient();

		// Network work runs off the UI thread; this method returns at once.
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Connects to the FTP server.
					fclient.connect("203.0.113.10", 14148);
					// Authenticates.
					fclient.login("FTP_USER", "FTP_PASSWORD");
					// Binary mode is set before the upload so the file bytes are sent unchanged,
					// and the working directory is set to the root.
					fclient.setType(FTPClient.TYPE_BINARY);
					fclient.changeDirectory("/");
					// Uploads the test scan file
					File uploadFile = new File(mScanImageView.getTestFilePath());
					fclient.upload(uploadFile, new MyTransferListener());
				} catch (Exception e) {
					// Any failure while connecting, logging in or uploading ends the app.
					Log.e("TimeCheck", "ftpUpload Exception");
					GlobalVars.am.finishAllActivity();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		});

		th.start();
	}
		
			/**
			 * Rebuilds the filter panel: looks up its views, syncs check boxes and bars from
			 * GlobalVars, wires listeners and loads the current values. It runs from setDevUI on
			 * every onCreate and onResume, so it must tolerate being called repeatedly on the same
			 * views.
			 */
			public void setNLM(boolean nlm_
					) {
			
			
			// The panel is shown only when nlm_ is true and the layout is not the phone one;
			// otherwise it is hidden if present.
			ly_filter = (LinearLayout) RecordPlayerActivity.this.findViewById(R.id.ly_filter);
			
			if (nlm_) {
				if ( (ly_filter!=null) && (GlobalVars.devType!=2) )
					ly_filter.setVisibility(View.VISIBLE);
			} else {
				if (ly_filter!=null)
					ly_filter.setVisibility(View.GONE);
			}
			
			// The screen-record toggle is hidden and its click listener does nothing.
			btn_screc = (ToggleButton) RecordPlayerActivity.this.findViewById(R.id.btn_screc);
			btn_screc.setVisibility(View.GONE);
			btn_screc.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) { 
				 }
				 });
			
			// On later calls the views are the same objects, so the listeners from the previous
			// call are still attached when setChecked runs below.
			chk_nlm = (CheckBox) RecordPlayerActivity.this.findViewById(R.id.chk_nlm);
			chk_nlm2 = (CheckBox) RecordPlayerActivity.this.findViewById(R.id.chk_nlm2);
			chk_prebnw = (CheckBox) RecordPlayerActivity.this.findViewById(R.id.chk_prebnw);
			chk_postbnw = (CheckBox) RecordPlayerActivity.this.findViewById(R.id.chk_postbnw);
			chk_lap1024 = (CheckBox) RecordPlayerActivity.this.findViewById(R.id.chk_lap1024);
			chk_scaled1024 = (CheckBox) RecordPlayerActivity.this.findViewById(R.id.chk_scaled1024);
			chk_1024 = (CheckBox) RecordPlayerActivity.this.findViewById(R.id.chk_1024);
			
			chk_is512 = (CheckBox) RecordPlayerActivity.this.findViewById(R.id.chk_is512);
			chk_is256 = (CheckBox) RecordPlayerActivity.this.findViewById(R.id.chk_is256);

			chk_same = (CheckBox) RecordPlayerActivity.this.findViewById(R.id.chk_same);
			chk_isPreFilter = (CheckBox) RecordPlayerActivity.this.findViewById(R.id.chk_isPreFilter);
			
			// Check states come from GlobalVars before listeners are wired; any stale listener
			// that fires writes the same value back.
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
			
			// Writes each box's state to its GlobalVars flag, then redraws and refreshes. The 512
			// and 256 boxes and the same box also reload the bars, and the same box first
			// re-applies the filter preset.
			CompoundButton.OnCheckedChangeListener chklistener = new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					switch (buttonView.getId()) {
						
					// setFilterParams calls setChecked on these same boxes; the nested listener
					// call finds no change, so the recursion stops after one level.
					case R.id.chk_is512: GlobalVars.is512 = isChecked;
										Log.e("TimeCheck", " is512 : " + GlobalVars.is512);
										RecordPlayerActivity.this.setFilterParams();
										break;
										
					case R.id.chk_is256: GlobalVars.is256 = isChecked;
										Log.e("TimeCheck", " is256 : " + GlobalVars.is256);
										RecordPlayerActivity.this.setFilterParams();
										break;
					
					
					case R.id.chk_nlm: GlobalVars.isNLM = isChecked; break;
					case R.id.chk_nlm2: GlobalVars.isNLM2 = isChecked; break;
					case R.id.chk_prebnw: GlobalVars.prebnw = isChecked; break;
					case R.id.chk_postbnw: GlobalVars.isBnh = isChecked; break;
					case R.id.chk_lap1024: GlobalVars.lap1024 = isChecked; break;
					
					case R.id.chk_scaled1024: GlobalVars.scaled1024 = isChecked; break;
					// no break: chk_1024 also sets the pre-filter flag
					case R.id.chk_1024: GlobalVars.chk_1024 = isChecked;
					case R.id.chk_isPreFilter: GlobalVars.isPreFilter = isChecked; break;
					
					// Re-applying the preset for the current filter index lets the changed flag
					// take effect before the bars are reloaded.
					case R.id.chk_same: GlobalVars.isSame = isChecked; 
										Log.e("TimeCheck", " isSame : " + GlobalVars.isSame);
										
										GlobalVars.setFilterSetting(GlobalVars.filteridx);
										RecordPlayerActivity.this.setFilterParams();
										break;
					}
					// Every check change, including those made from code, redraws and refreshes
					// the scan.
					RecordPlayerActivity.this.scanHanlder.sendEmptyMessage(3);
					try{	
						
						
						mScanImageView.refresh();
						
					}catch(Exception e) { e.printStackTrace(); }
					
				}
			};
			
			// One listener serves all eleven check boxes.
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
			
			// Assigning this label lets message 3 show the processing time on non-phone layouts.
			txt_proctime = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_proctime);
			
			txt_py1_h = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py1_h);
			txt_py1_tw = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py1_tw);
			txt_py1_sw = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py1_sw);
			txt_py1_g = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py1_g);
			txt_py1_w = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py1_w);
			
			txt_py2_h = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py2_h);
			txt_py2_tw = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py2_tw);
			txt_py2_sw = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py2_sw);
			txt_py2_g = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py2_g);
			txt_py2_w = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py2_w);
			
			txt_py3_h = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py3_h);
			txt_py3_tw = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py3_tw);
			txt_py3_sw = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py3_sw);
			txt_py3_g = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py3_g);
			txt_py3_w = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py3_w);
			
			txt_lap1024 = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_lap1024);
			txt_fav = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_fav);
			txt_bnw = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_bnw);
			
			seek_py1_h = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py1_h);
			seek_py1_tw = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py1_tw);
			seek_py1_sw = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py1_sw);
			seek_py1_g = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py1_g);
			seek_py1_w = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py1_w);
			
			seek_py2_h = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py2_h);
			seek_py2_tw = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py2_tw);
			seek_py2_sw = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py2_sw);
			seek_py2_g = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py2_g);
			seek_py2_w = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py2_w);
			
			seek_py3_h = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py3_h);
			seek_py3_tw = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py3_tw);
			seek_py3_sw = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py3_sw);
			seek_py3_g = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py3_g);
			seek_py3_w = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py3_w);
			
			seek_lap1024 = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_lap1024);
			seek_fav = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_fav);
			seek_bnw = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_bnw);
			
			// Bar ranges: h, tw and sw 0..20, g 0..7, w 0..10, lap1024 0..10, fav 0..100, bnw
			// 0..40. The raw progress is stored in GlobalVars, so these maxima bound the stored
			// values.
			seek_py1_h.setMax(20);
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
			
			// The filter mode radio buttons each select a filter index.
			rd_fmode0 = (RadioButton) RecordPlayerActivity.this.findViewById(R.id.rd_fmode0);
			rd_fmode1 = (RadioButton) RecordPlayerActivity.this.findViewById(R.id.rd_fmode1);
			rd_fmode2 = (RadioButton) RecordPlayerActivity.this.findViewById(R.id.rd_fmode2);
			rd_fmode3 = (RadioButton) RecordPlayerActivity.this.findViewById(R.id.rd_fmode3);
			rd_fmode7 = (RadioButton) RecordPlayerActivity.this.findViewById(R.id.rd_fmode7);
			rd_fmode8 = (RadioButton) RecordPlayerActivity.this.findViewById(R.id.rd_fmode8);
			rd_fmode9 = (RadioButton) RecordPlayerActivity.this.findViewById(R.id.rd_fmode9);
			rd_fmode10 = (RadioButton) RecordPlayerActivity.this.findViewById(R.id.rd_fmode10);
			rd_fmode11 = (RadioButton) RecordPlayerActivity.this.findViewById(R.id.rd_fmode11);
			
			// Each mode button sets the filter index, applies its preset, reloads the bars, then
			// redraws and refreshes.
			rd_fmode0.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) { 
					 GlobalVars.filteridx = 0; 
					 GlobalVars.setFilterSetting(GlobalVars.filteridx);
					 RecordPlayerActivity.this.setFilterParams();
					 
					 RecordPlayerActivity.this.scanHanlder.sendEmptyMessage(3);
						try{	
							
							
							mScanImageView.refresh();
							
						}catch(Exception e) { e.printStackTrace(); }
					}});
			rd_fmode1.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) { 
					 GlobalVars.filteridx = 1; 
					 GlobalVars.setFilterSetting(GlobalVars.filteridx);
					 RecordPlayerActivity.this.setFilterParams();
					 RecordPlayerActivity.this.scanHanlder.sendEmptyMessage(3);
						try{	
							
							
							mScanImageView.refresh();
							
						}catch(Exception e) { e.printStackTrace(); }
					}});
			rd_fmode2.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) { 
					 GlobalVars.filteridx = 2; 
					 GlobalVars.setFilterSetting(GlobalVars.filteridx);
					 RecordPlayerActivity.this.setFilterParams();
					 
					 RecordPlayerActivity.this.scanHanlder.sendEmptyMessage(3);
						try{	
							
							
							mScanImageView.refresh();
							
						}catch(Exception e) { e.printStackTrace(); }
					}});
			rd_fmode3.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) { 
					 GlobalVars.filteridx = 3; 
					 GlobalVars.setFilterSetting(GlobalVars.filteridx);
					 RecordPlayerActivity.this.setFilterParams();
					 
					 RecordPlayerActivity.this.scanHanlder.sendEmptyMessage(3);
						try{	
							
							
							mScanImageView.refresh();
							
						}catch(Exception e) { e.printStackTrace(); }
					}});
			
			// Modes 7, 8 and 9 select indices 1, 2 and 3, the same presets as modes 1, 2 and 3.
			rd_fmode7.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) { 
					 GlobalVars.filteridx = 1; 
					 GlobalVars.setFilterSetting(GlobalVars.filteridx);
					 RecordPlayerActivity.this.setFilterParams();
					 
					 RecordPlayerActivity.this.scanHanlder.sendEmptyMessage(3);
						try{	
							
							
							mScanImageView.refresh();
							
						}catch(Exception e) { e.printStackTrace(); }
					}});
			rd_fmode8.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) { 
					 GlobalVars.filteridx = 2; 
					 GlobalVars.setFilterSetting(GlobalVars.filteridx);
					 RecordPlayerActivity.this.setFilterParams();
					 
					 RecordPlayerActivity.this.scanHanlder.sendEmptyMessage(3);
						try{	
							
							
							mScanImageView.refresh();
							
						}catch(Exception e) { e.printStackTrace(); }
					}});
			rd_fmode9.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) { 
					 GlobalVars.filteridx = 3; 
					 GlobalVars.setFilterSetting(GlobalVars.filteridx);
					 RecordPlayerActivity.this.setFilterParams();
					 
					 RecordPlayerActivity.this.scanHanlder.sendEmptyMessage(3);
						try{	
							
							
							mScanImageView.refresh();
							
						}catch(Exception e) { e.printStackTrace(); }
					}});
			// Modes 10 and 11 select indices 4 and 5.
			rd_fmode10.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) { 
					 GlobalVars.filteridx = 4; 
					 GlobalVars.setFilterSetting(GlobalVars.filteridx);
					 RecordPlayerActivity.this.setFilterParams();
					 
					 RecordPlayerActivity.this.scanHanlder.sendEmptyMessage(3);
						try{	
							
							
							mScanImageView.refresh();
							
						}catch(Exception e) { e.printStackTrace(); }
					}});
			rd_fmode11.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) { 
					 GlobalVars.filteridx = 5; 
					 GlobalVars.setFilterSetting(GlobalVars.filteridx);
					 RecordPlayerActivity.this.setFilterParams();
					 
					 RecordPlayerActivity.this.scanHanlder.sendEmptyMessage(3);
						try{	
							
							
							mScanImageView.refresh();
							
						}catch(Exception e) { e.printStackTrace(); }
					}});
			
			// Has no fromUser check, so programmatic setProgress changes, such as those in
			// setFilterParams, also store the value and trigger a redraw.
			SeekBar.OnSeekBarChangeListener seeklistener = new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					
					// Each bar writes its raw progress to the matching GlobalVars field and label.
					switch (seekBar.getId()) {
					case R.id.seek_py1_h: GlobalVars.txt_py1_h = progress;
										RecordPlayerActivity.this.txt_py1_h.setText(progress+""); break;
					case R.id.seek_py1_tw: GlobalVars.txt_py1_tw = progress;
										RecordPlayerActivity.this.txt_py1_tw.setText(progress+""); break;
					case R.id.seek_py1_sw: GlobalVars.txt_py1_sw = progress;
										RecordPlayerActivity.this.txt_py1_sw.setText(progress+""); break;
					case R.id.seek_py1_g: GlobalVars.txt_py1_g = progress;
										RecordPlayerActivity.this.txt_py1_g.setText(progress+""); break;
					case R.id.seek_py1_w: GlobalVars.txt_py1_w = progress;
										RecordPlayerActivity.this.txt_py1_w.setText(progress+""); break;
										
					case R.id.seek_py2_h: GlobalVars.txt_py2_h = progress;
										RecordPlayerActivity.this.txt_py2_h.setText(progress+""); break;
					case R.id.seek_py2_tw: GlobalVars.txt_py2_tw = progress;
										RecordPlayerActivity.this.txt_py2_tw.setText(progress+""); break;
					case R.id.seek_py2_sw: GlobalVars.txt_py2_sw = progress;
										RecordPlayerActivity.this.txt_py2_sw.setText(progress+""); break;
					case R.id.seek_py2_g: GlobalVars.txt_py2_g = progress;
										RecordPlayerActivity.this.txt_py2_g.setText(progress+""); break;
					case R.id.seek_py2_w: GlobalVars.txt_py2_w = progress;
										RecordPlayerActivity.this.txt_py2_w.setText(progress+""); break;
										
					case R.id.seek_lap1024: GlobalVars.txt_lap1024 = progress;
										RecordPlayerActivity.this.txt_lap1024.setText(progress+""); break;
				
					case R.id.seek_py3_h: GlobalVars.txt_py3_h = progress;
										RecordPlayerActivity.this.txt_py3_h.setText(progress+""); break;
					case R.id.seek_py3_tw: GlobalVars.txt_py3_tw = progress;
										RecordPlayerActivity.this.txt_py3_tw.setText(progress+""); break;
					case R.id.seek_py3_sw: GlobalVars.txt_py3_sw = progress;
										RecordPlayerActivity.this.txt_py3_sw.setText(progress+""); break;
					case R.id.seek_py3_g: GlobalVars.txt_py3_g = progress;
										RecordPlayerActivity.this.txt_py3_g.setText(progress+""); break;
					case R.id.seek_py3_w: GlobalVars.txt_py3_w = progress;
										RecordPlayerActivity.this.txt_py3_w.setText(progress+""); break;
					// The black-and-white threshold and fav value use the same store-and-label
					// pattern.
					case R.id.seek_bnw: GlobalVars.BnWth = progress;
										RecordPlayerActivity.this.txt_bnw.setText(progress+""); break;
					case R.id.seek_fav: GlobalVars.FavVal = progress;
										RecordPlayerActivity.this.txt_fav.setText(progress+""); break;
					}
					
					// Redraws and refreshes after every progress change.
					RecordPlayerActivity.this.scanHanlder.sendEmptyMessage(3);
					try{	
						
						
						mScanImageView.refresh();
						
					}catch(Exception e) { e.printStackTrace(); }
					
				}
			};
			
			// One listener serves all eighteen bars.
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
			
			// Loads the preset for the current filter index and shows it in the panel.
			GlobalVars.setFilterSetting(GlobalVars.filteridx);
			RecordPlayerActivity.this.setFilterParams();
			
				}

    /**
     * Copies GlobalVars filter values into the bars, labels and check boxes. A stored value above
     * a bar's maximum is clamped by the SeekBar and the listener writes the clamped value back;
     * for example 9 on a g bar (max 7) becomes 7.
     */
    public void setFilterParams(){
        // Each setProgress that changes a value fires seeklistener, which stores it back and posts
        // a redraw.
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

        txt_py1_h.setText(""+GlobalVars.txt_py1_h);
        txt_py1_tw.setText(""+GlobalVars.txt_py1_tw);
        txt_py1_sw.setText(""+GlobalVars.txt_py1_sw);
        txt_py1_g.setText(""+GlobalVars.txt_py1_g);
        txt_py1_w.setText(""+GlobalVars.txt_py1_w);

        txt_py2_h.setText(""+GlobalVars.txt_py2_h);
        txt_py2_tw.setText(""+GlobalVars.txt_py2_tw);
        txt_py2_sw.setText(""+GlobalVars.txt_py2_sw);
        txt_py2_g.setText(""+GlobalVars.txt_py2_g);
        txt_py2_w.setText(""+GlobalVars.txt_py2_w);

        txt_py3_h.setText(""+GlobalVars.txt_py3_h);
        txt_py3_tw.setText(""+GlobalVars.txt_py3_tw);
        txt_py3_sw.setText(""+GlobalVars.txt_py3_sw);
        txt_py3_g.setText(""+GlobalVars.txt_py3_g);
        txt_py3_w.setText(""+GlobalVars.txt_py3_w);

        txt_lap1024.setText(""+GlobalVars.txt_lap1024);

        // These setChecked calls can fire chklistener; for the 512 and 256 boxes it calls this
        // method again, which then finds nothing changed.
        chk_1024.setChecked(GlobalVars.chk_1024);
        chk_lap1024.setChecked(GlobalVars.lap1024);
        chk_postbnw.setChecked(GlobalVars.isBnh);
        chk_prebnw.setChecked(GlobalVars.prebnw);
        chk_is256.setChecked(GlobalVars.is256);
        chk_is512.setChecked(GlobalVars.is512);

        // The threshold and fav bars and labels are set last.
        seek_bnw.setProgress(GlobalVars.BnWth);
        seek_fav.setProgress(GlobalVars.FavVal);

        txt_bnw.setText(""+ GlobalVars.BnWth);
        txt_fav.setText(""+ GlobalVars.FavVal);
    }


    /**
     * Checked means start: prepare the recorder, then share the screen, or uncheck the toggle if
     * preparation failed. Unchecked stops and resets the recorder, then releases the virtual
     * display and projection.
     */
    @TargetApi(21)
    public void onToggleScreenShare(View view) {
        // view must be the ToggleButton itself.
        if (((ToggleButton) view).isChecked()) {
            initRecorder();
            if (mRecorderPrepared) {
                shareScreen();
            } else {
                ((ToggleButton) view).setChecked(false);
            }
        } else {
            // Stopping assumes the recorder was started by an earlier successful check.
            mMediaRecorder.stop();
            mMediaRecorder.reset();

            Log.v("TimeCheck", "Stopping Recording");
            stopScreenSharing();

        }
    }

    /**
     * Starts recording when a projection already exists. Otherwise it asks for screen-capture
     * permission and returns; onActivityResult then creates the display and starts recording.
     */
    @TargetApi(21)
    private void shareScreen() {

        // The first request goes through the system consent screen, using request code 5432.
        if (mMediaProjection == null) {
            startActivityForResult(mProjectionManager.createScreenCaptureIntent(), 5432);
            return;
        }
        // The virtual display must exist and feed the recorder's surface before start().
        mVirtualDisplay = createVirtualDisplay();
        mMediaRecorder.start();
    }

    /**
     * Mirrors the screen into a virtual display of DISPLAY_WIDTH × DISPLAY_HEIGHT drawn onto the
     * recorder's input surface. MediaRecorder.getSurface() is only valid after prepare(), so
     * initRecorder must have succeeded first.
     */
    @TargetApi(21)
    private VirtualDisplay createVirtualDisplay() {
        return mMediaProjection.createVirtualDisplay("RecordPlayerActivity",
                DISPLAY_WIDTH, DISPLAY_HEIGHT, mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mMediaRecorder.getSurface(), null /*Callbacks*/, null
                /*Handler*/);
    }
    /**
     * Configures the recorder in the order MediaRecorder requires: video source, output format,
     * then file, size, encoder, bitrate, frame rate and orientation, and finally prepare.
     */
    @TargetApi(21)
    private void initRecorder() {
        // Reset before trying, so a failure leaves the flag false.
        mRecorderPrepared = false;
        try {
            // Surface source means frames come from getSurface(), which the virtual display draws
            // into.
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mMediaRecorder.setOutputFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/video.mp4");
            mMediaRecorder.setVideoSize(DISPLAY_WIDTH, DISPLAY_HEIGHT);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // 512 × 1000 = 512,000 bits per second at 15 frames per second.
            mMediaRecorder.setVideoEncodingBitRate(512 * 1000);
            mMediaRecorder.setVideoFrameRate(15);

            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            int orientation = ORIENTATIONS.get(rotation + 90);
            mMediaRecorder.setOrientationHint(orientation);
            // Only prepare() failing with IOException reaches the catch, which resets the recorder
            // and leaves mRecorderPrepared false.
            mMediaRecorder.prepare();
            mRecorderPrepared = true;
        } catch (IOException e) {
            e.printStackTrace();
            mMediaRecorder.reset();
        }
    }

    /**
     * Acts only when a virtual display exists: releases it, then stops the projection.
     */
    @TargetApi(21)
    private void stopScreenSharing() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            destroyMediaProjection();
        }

    }

    /**
     * Safe to call with no projection; it always logs.
     */
    @TargetApi(21)
    private void destroyMediaProjection() {
        if (mMediaProjection != null) {
            // Unregistering before stop() means this stop does not call
            // MediaProjectionCallback.onStop, which would otherwise run the stop sequence a second
            // time.
            mMediaProjection.unregisterCallback(mMediaProjectionCallback);
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        Log.i("TimeCheck", "MediaProjection Stopped");
    }

    /**
     * Handles the screen-capture consent result. A refusal toasts and unchecks the record toggle.
     * A grant creates and registers the stop callback, builds the virtual display on the recorder
     * prepared in onToggleScreenShare, and starts recording.
     */
    @Override
    @TargetApi(21)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 5432:
                // Anything but RESULT_OK, including the user backing out, counts as a refusal.
                if (resultCode != RESULT_OK) {
                    Toast.makeText(this,
                            "Screen Cast Permission Denied", Toast.LENGTH_SHORT).show();
                    btn_screc.setChecked(false);
                    return;
                }
                // The callback exists before registration so destroyMediaProjection can unregister
                // that same instance later.
                mMediaProjectionCallback = new MediaProjectionCallback();
                mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
                mMediaProjection.registerCallback(mMediaProjectionCallback, null);
                mVirtualDisplay = createVirtualDisplay();
                // The recorder was prepared before the consent request, so it can start as soon as
                // the display exists.
                mMediaRecorder.start();
                break;
            default:
                Log.e("TimeCheck", "Unknown request code: " + requestCode);
        }
    }

    /* Spinner Preset Handling */

    public void setPresetUI(){

        // Fills the preset spinner with five entries, ids 0 to 4, labelled "Preset 0" to "Preset
        // 4", all with the same icon.
        spin_preset = (Spinner) findViewById(R.id.spin_preset);

        ArrayList<SononPreset> arrPreset   = new ArrayList<SononPreset>();

        // Each entry's id equals its position in the list.
        for(int i = 0; i < 5; i++){
            arrPreset.add(new SononPreset(i,R.drawable.ic_launcher,"Preset "+i));
        }

        // The adapter is built with the static ctx, so this needs onCreate to have run.
        mPresetAdapter = new SpinPresetListADT(ctx, R.layout.preset_row, arrPreset, null);
        spin_preset.setAdapter(mPresetAdapter);
        mPresetAdapter.notifyDataSetChanged();
    }

}
