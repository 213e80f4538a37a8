package com.obbebex.hermionedroid_s3ph1r0th;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.socket.packets.DopplerParam;
import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.utils.DEFINE;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.widget.TestScanView;

import java.io.File;

/**
 * Plays back a recorded scan file through a PlayerThread and offers measurement, annotation and
 * image-setting tools on the paused frame. It changes many GlobalVars on entry and puts them back
 * from the backup fields when the back button is pressed. The layout and which controls exist
 * depend on the screen-size class kept in GlobalVars.devType.
 */
public class RecordPlayerActivity extends BaseActivity implements DataPacketListener {

    /**
     * Filled from the display metrics in onCreate and not read again below.
     */
    private int mScreenDensity;
    /************************************************VIEWs */
    private TestScanView mScanImageView;
    ImageView img_snap;
    ImageButton btn_snapshot;
    ImageButton btn_clear;
    ImageButton btn_show_mesure;
    ImageButton btn_record;
    ImageButton btn_drange;
    ImageButton btn_qsetting;
    ImageView img_p1;
    ImageView img_p2;
    ImageView img_p3;
    PagerAdapter mPagerAdapter;
    ViewPager mPager;
    LineView mLineView;
    DiagView mDiagView;
    ScaleView mScaleView;
    SideRuler mSideRuler;
    FrameLayout line_ly;
    FrameLayout scale_ly;
    FrameLayout image_ly;
    LinearLayout ruler_ly;
    LinearLayout diag_ly;
    LinearLayout ly_mesure;
    LinearLayout ly_ctl;
    LinearLayout ly_clear;
    LinearLayout ly_dummy;
    LinearLayout ly_graymap;
    LinearLayout ly_preset;
    LinearLayout ly_fetal;
    LinearLayout ly_progress;
    LinearLayout ly_drange;
    LinearLayout ly_qsetting;
    LinearLayout ly_clip;
    Button btn_graymap;
    Button btn_all_clear;
    Button btn_line_Add;
    Button btn_line_Angle;
    Button btn_circle_add;
    Button btn_Del;
    Button btn_Text;
    Button btn_Text_Del;
    Button btn_fullsetting;
    ImageButton btn_fsetting;
    Button btn_show_fetal;
    Button btn_bpd, btn_hc, btn_fl, btn_crl, btn_ac;
    Button btn_gamma0, btn_gamma1, btn_gamma2, btn_gamma3;

    //QUS View                              gone
    ImageButton btn_tgc;
    LinearLayout ly_tgc;
    Button btn_live, btn_preset;

    ImageButton tgc1_left, tgc1_right, tgc2_left, tgc2_right, tgc3_left, tgc3_right, tgc4_left, tgc4_right;
    ImageButton dr_left, dr_right;
    ImageButton bright_left, bright_right, contrast_left, contrast_right;
    ImageButton seek_left, seek_right;
    ImageButton gain_left, gain_right;
    TextView txt_bright, txt_contrast, txt_seek, txt_gain, txt_title, txt_sec1, txt_sec2, txt_sec3, txt_sec4, txt_drange;
    SeekBar section1;//TGC
    SeekBar section2;//TGC
    SeekBar section3;//TGC
    SeekBar section4;//TGC
    SeekBar vseek_bar;//DR
    SeekBar seek_bright;//Brightness
    SeekBar seek_contrast;//Contrast
    SeekBar seek_gain;//GAIN
    SeekBar seek_rewind;//Seek
    /*************************************VARIABLEs */
    MediaProjectionManager mProjectionManager;
    View.OnClickListener gammaClickListener;
    long beforetime;
    String path;
    PlayerThread pth;

    /**
     * Starts true because the player thread is started paused. The annotation buttons act only
     * while this is true, so shapes are added only to a still frame.
     */
    boolean isPause = true;
    boolean isFinish = false;
    /**
     * The first press of btn_live always starts playback, whatever isPause holds at that moment.
     */
    boolean isFirst = true;
    boolean isQsetting = false;
    boolean isTGC = false;
    boolean isMesure = false;
    boolean isFetal = false;
    boolean isClear = false;
    boolean isDR = false;

    Thread dd;
    Float scale;
    FrameData snapData;
    static public Context ctx;
    /**
     * Holds a copy of the Doppler parameters from before this screen, because onCreate swaps in a
     * fresh DopplerParam. The back button copies it back again.
     */
    DopplerParam backup_doppParam;
    float backup_contrast;
    int backup_bright, backup_probeType;

    /*********************************TGC & DR View */
    ImageView img_dir_top, img_dir_measure, img_dir_clear, img_dir_tgc, img_dir_dr;
    ImageView img_dir_snapshot, img_dir_bot_fetal;

    private MediaRecorder mMediaRecorder;
    double curdepth;
    /****************************BACKUP DATAs */
    float backup_gamma = 1.0F;
    float backup_sigmoid = 0.0F;
    float backup_sigcenter = 0.5F;
    int backup_grayMin = 0;
    int backup_grayMax = 255;
    boolean backup_grayUseOffsetMin = false;
    boolean backup_grayUseOffsetMax = false;
    int backup_currPreset = 0;
    int backup_graymapid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // GlobalVars.devType is logged here before the switch below sets it, so this shows the
        // value left from an earlier screen.
        super.onCreate(savedInstanceState);
        Log.e("TimeCheck", "onCreate:" + GlobalVars.devType);
        GlobalVars.am.addActivity(this);
        // Pairs with GlobalVars.restorePinfo() in the back button handler. It must run before any
        // code here changes those values.
        GlobalVars.backupPinfo();
        long stime = System.currentTimeMillis();
        Log.e("TimeCheck", "Record Player Init start");
        GlobalVars.metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);
        GlobalVars.density = GlobalVars.metrics.density;
        GlobalVars.densityDPI = GlobalVars.metrics.densityDpi;
        mScreenDensity = GlobalVars.metrics.densityDpi;
        // Maps the screen-size class to a layout and devType. XLARGE gives 0, LARGE gives 1,
        // NORMAL gives 2 (portrait, phone layout) and SMALL gives 3. Every findViewById below
        // assumes one of these four cases matched, because any other size sets no content view.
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
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int scr_width = metrics.widthPixels;
        int scr_height = metrics.heightPixels;
        GlobalVars.scanHanlder = scanHanlder;
        GlobalVars.metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);
        // Both branches pass the shorter screen side, so the devType split does not change the
        // result. For example, 1080x1920 passes 1080 either way.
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
        // MediaProjection and the matching MediaRecorder use need API 21, so on older devices both
        // fields stay null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mMediaRecorder = new MediaRecorder();
            mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
        /*******************************************INIT BACKUP DATAs */
        GlobalVars.isAssigned = true;

        curdepth = GlobalVars.depth;

        // Static, so code that has no reference to this activity can still reach it. It keeps
        // pointing at this instance after finish().
        ctx = this;
        Intent it = getIntent();
        // The "path" extra must be present, because new File(path) below throws
        // NullPointerException on null.
        path = it.getStringExtra("path");
        String name = it.getStringExtra("name");
        txt_title = (TextView) findViewById(R.id.txt_title);
        // Appending "" makes a missing "name" extra show as the text "null" rather than failing.
        txt_title.setText(name + "");
        GlobalVars.filename = name;
        // Copy first, then replace. The copy keeps the caller's parameters safe from changes made
        // while the player runs.
        backup_doppParam = GlobalVars.dopplerParam.copy();
        GlobalVars.dopplerParam = null;
        GlobalVars.dopplerParam = new DopplerParam();
        backup_bright = GlobalVars.bright;
        backup_contrast = GlobalVars.contrast;
        backup_probeType = GlobalVars.probetype;
        /**************************************INIT UI OBJECT */
        image_ly = (FrameLayout) findViewById(R.id.image_ly);
        image_ly.setBackgroundColor(Color.TRANSPARENT);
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
        line_ly.getRootView().postInvalidate();
        // The views in this block exist only in the non-phone layouts. On devType 2 these fields
        // stay null, so every later use is guarded by a devType check.
        if (GlobalVars.devType != 2) {
            ly_preset = (LinearLayout) findViewById(R.id.ly_preset);//QUS Layout
            ly_preset.setVisibility(View.GONE);
            ly_graymap = (LinearLayout) findViewById(R.id.flipper_03);//QUS Layout
            btn_graymap = (Button) findViewById(R.id.btn_graymap);
            btn_graymap.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Each opening of the panel highlights the button that matches
                    // GlobalVars.graymapid. An id outside 0..3 leaves all four button backgrounds
                    // as they were.
                    if (GlobalVars.devType != 2) {
                        if (ly_graymap.getVisibility() == View.VISIBLE) {
                            HideLayout();
                        } else {
                            HideLayout();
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
            btn_fsetting = (ImageButton) findViewById(R.id.btn_fsetting);
            btn_fsetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent it = new Intent(RecordPlayerActivity.this, FullSettingActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The time is stamped before and after startActivity, which returns at once,
                    // while the setting screen opens. SINGLE_TOP stops a second copy from stacking
                    // if the setting screen is already on top.
                    GlobalVars.pausetime = System.currentTimeMillis();
                    startActivity(it);
                    GlobalVars.pausetime = System.currentTimeMillis();
                }
            });
            /************************BASIC Layout */
            ly_dummy = (LinearLayout) findViewById(R.id.ly_dummy);//QUS Layout
            ly_dummy.setVisibility(View.GONE);
            seek_gain = (SeekBar) findViewById(R.id.seek_gain);
            seek_gain.setEnabled(false);
            seek_gain.setMax(100);
            // The gain control is shown at a fixed 50% and is disabled, so the user cannot change
            // gain during playback.
            float temp = ((float) GlobalVars.gain) / 255 * 100;
            seek_gain.setProgress(50);
            gain_left = (ImageButton) findViewById(R.id.gain_left);
            gain_right = (ImageButton) findViewById(R.id.gain_right);
            gain_left.setOnClickListener(arrowClickListener);
            gain_right.setOnClickListener(arrowClickListener);
            txt_gain = (TextView) findViewById(R.id.txt_gain);
            txt_gain.setText("50%");
            // Each case highlights its own button and then sets gamma and sigmoid. The literal
            // assigned after the GAMMA_TABLE lookup is the value left in GlobalVars.gamma. The
            // listener reads the btn_gamma fields only when clicked, so assigning them after this
            // block is fine.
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
                            GlobalVars.gamma = 1.5f;
                            GlobalVars.sigmoid = 7.4f;
                            break;
                    }
                    // Sent after every choice, including one that does not match any case, so the
                    // view is asked to redraw with the current globals.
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

        // The scale, line, ruler and diagram overlays all take mScanImageView as a constructor
        // argument, so it must already be created and added before these lines.
        mScaleView = new ScaleView(this, scale_ly, mScanImageView);
        mScaleView.setLayoutParams(new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        scale_ly.addView(mScaleView, new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mScaleView.setBackgroundColor(Color.TRANSPARENT);

        mLineView = new LineView(this, line_ly, mScanImageView);
        mLineView.setLayoutParams(new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        line_ly.addView(mLineView, new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mLineView.setBackgroundColor(Color.TRANSPARENT);

        ruler_ly = (LinearLayout) findViewById(R.id.side_ruler);
        mSideRuler = new SideRuler(this, mScanImageView, null);
        mSideRuler.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        ruler_ly.addView(mSideRuler);
        mSideRuler.setShow(false);
        mSideRuler.setBackgroundColor(Color.TRANSPARENT);

        diag_ly = (LinearLayout) findViewById(R.id.diag_ly);
        mDiagView = new DiagView(this, diag_ly);
        mDiagView.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        diag_ly.addView(mDiagView);

        mScanImageView.setSize(scr_width, scr_height);
        // Posted because getLocationOnScreen gives real values only after the first layout pass.
        // Run directly in onCreate, it would report the position before layout.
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
        // Only disables the button. The player thread is created later and only if
        // ExtractRecordFile succeeds, so btn_live can be enabled while pth is still null.
        if (!(new File(path).exists())) {
            btn_live.setEnabled(false);
        }
        btn_live.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mScanImageView.isResetFav = true;
                // pth is null when the file could not be extracted, and after the back button
                // cleared it. The press is then only logged.
                if (pth != null) {
                    if (isFirst) {
                        Log.e("TimeCheck", " first ");
                        isFirst = false;
                        isPause = false;
                        // Pressing play at the last frame restarts from frame 0. For example,
                        // progress 99 with max 99 seeks to 0 before the pause is cleared.
                        if (seek_rewind.getMax() == seek_rewind.getProgress()) {
                            pth.setSeek(0, false);
                        }
                        pth.setPause(false);
                        // The icon change is posted to the button's queue, so it is applied after
                        // this click handler returns.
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

        mLineView.setDraw(true);
        // Takes the frame at the current seek position from the player thread, marks the capture
        // in GlobalVars.isCapture, and asks for a redraw. pth is not null-checked here.
        btn_snapshot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("TimeCheck", "btn_snapshot");
                snapData = pth.getData(seek_rewind.getProgress());
                mSideRuler.invalidate();
                mLineView.invalidate();
                image_ly.invalidate();
                mScanImageView.setLayout(image_ly);
                GlobalVars.isCapture = true;
                GlobalVars.scanHanlder.sendEmptyMessage(3);
            }
        });


        btn_clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // On larger layouts the clear panel is a toggle tracked by its visibility. On the
                // phone layout it is tracked by isClear, and opening it closes the measurement
                // panel.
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
                    if (!isClear) {
                        ly_mesure.setVisibility(View.GONE);
                        btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
                        // The panel is kept INVISIBLE, not GONE, until the posted task runs. It
                        // still takes part in layout so widths are known, but it is not drawn at
                        // its old position.
                        ly_clear.setVisibility(View.INVISIBLE);
                        ly_clear.post(new Runnable() {
                            @Override
                            public void run() {
                                ly_mesure.setVisibility(View.GONE);
                                ly_clear.setVisibility(View.INVISIBLE);
                                if (GlobalVars.devType == 2) {
                                    // The arrow is centred on the button. For example, a button at
                                    // x=200 with width 80 puts the arrow at 240.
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

        btn_all_clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mLineView.DeleteAll(true);
            }
        });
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
                        // The marker is brought to the front and line_ly gets the stored move and
                        // scale. Both are done again in the posted task below, because the
                        // visibility changes request a new layout.
                        mScaleView.line1marker.bringToFront();
                        if (GlobalVars.density > 0) {
                            line_ly.setX(GlobalVars.mesuremove_x);
                            line_ly.setY(GlobalVars.mesuremove_y);
                            line_ly.setScaleX(GlobalVars.scale);
                            line_ly.setScaleY(GlobalVars.scale);
                        }
                        // Runs after the layout pass triggered by showing the panel, and
                        // re-applies position, scale and stacking order on top of it.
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
                    // On the phone layout, opening measurement closes the clear panel and restores
                    // the fetal sub-panel from isFetal. Closing it leaves isFetal as it is, so
                    // reopening shows the same sub-panel.
                    if (!isMesure) {
                        ly_clear.setVisibility(View.GONE);
                        // The same hide-place-show sequence as the clear panel. It is placed after
                        // layout and then made visible.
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
                }

            }
        });
        // Arc, line, angle and text tools act only while paused. A press during playback does
        // nothing, including no change to the button highlight.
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
        // Unlike the arc, line and angle tools, this one does not hide ly_fetal on the phone
        // layout.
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
        // On larger layouts this only opens the fetal panel. On the phone layout it toggles the
        // panel using isFetal.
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
        btn_Text_Del.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mLineView.TextDel();
            }
        });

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


        // This listener fires for setProgress calls made from code as well as for drags. fromuser
        // is what tells them apart.
        seek_rewind.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromuser) {
                // The counter is 1-based. Progress 0 with max 99 shows "1/100".
                txt_seek.setText((i + 1) + "/" + (seek_rewind.getMax() + 1));
                if (fromuser) {
                    if (pth != null) {
                        if (isPause) {
                            // While dragging a paused clip, at most one rewindFrame call runs
                            // every 30 ms, so quick drags do not queue a decode for every step.
                            // During playback a drag does not rewind at all; the position is
                            // applied on release.
                            if (System.currentTimeMillis() - beforetime > 30) {
                                GlobalVars.isPlaying = false;
                                pth.rewindFrame(i);
                                beforetime = System.currentTimeMillis();
                            }
                        }
                    }
                }
                // Every change of position, whether by drag or by playback, removes the drawn
                // overlays.
                mLineView.DeleteAll(false);
            }

            @Override // 사용자가 손을 SeekBar에 처음 댐
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // On release the exact final position is always sent, even if the 30 ms throttle
            // skipped the last drag step. An exception from the seek is printed and swallowed, so
            // a failed seek does not close the screen.
            @Override // 사용자가 손을 SeekBar에 땜
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (pth != null) {
                    mScanImageView.isResetFav = true;
                    GlobalVars.isPlaying = false;
                    try {
                        pth.setSeek(seekBar.getProgress(), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        btn_show_mesure.setVisibility(View.VISIBLE);
        btn_clear.setVisibility(View.VISIBLE);
        btn_record = (ImageButton) findViewById(R.id.btn_record);
        btn_record.setVisibility(View.GONE);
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
        // Progress 0..11 matches the mapping (dr - 30) / 6 applied further down. Progress 11
        // corresponds to dr 96.
        vseek_bar.setMax(11);
        SetEnable(false);

        ly_progress = (LinearLayout) findViewById(R.id.ly_progress);
        ly_progress.setVisibility(View.VISIBLE);
        if (GlobalVars.devType != 2) {
            ly_clip = (LinearLayout) findViewById(R.id.ly_clip);
            ly_clip.setVisibility(View.INVISIBLE);
        }
        // The player thread exists only if extraction returns true. Otherwise pth stays null and
        // the delayed thread below shows the open-failure dialog.
        boolean isexists = ExtractRecordFile(path);
        isPause = true;
        mSideRuler.setShow(true);

        if (isexists) {
            // Created and started in the paused state, so nothing plays until btn_live is pressed.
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

        // Runs on a background thread. It waits 500 ms after start and then seeks to frame 0, or
        // reports the failure if no player thread was created.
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

        seek_left = (ImageButton) findViewById(R.id.seek_left);
        seek_right = (ImageButton) findViewById(R.id.seek_right);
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
        seek_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pth != null) {
                    if (seek_rewind.getProgress() + 1 < seek_rewind.getMax())
                        pth.setSeek(seek_rewind.getProgress() + 1, true);
                }
            }
        });
        setDevUI();
        Log.e("TimeCheck", "Record Player Init Finish :" + (System.currentTimeMillis() - stime));
        mSideRuler.post(new Runnable() {
            @Override
            public void run() {
                GlobalVars.scanHanlder.sendEmptyMessage(3);
            }
        });
        // setProgress only notifies when the value changes. Going to 1 and back to 0 makes
        // onProgressChanged run, so the counter text is filled in even when progress is already 0.
        seek_rewind.post(new Runnable() {
            @Override
            public void run() {
                seek_rewind.setProgress(1);
                seek_rewind.setProgress(0);
                seek_rewind.invalidate();
                GlobalVars.scanHanlder.sendEmptyMessage(3);
            }
        });
        // Asks for a redraw ten times at 100 ms intervals, about one second in all, while the
        // first frames load. An interrupt from the back button ends the loop through the catch
        // block.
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
        // Returns false so the touch still reaches the views that handle it. The call here only
        // updates the line view's scale first.
        image_ly.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mLineView.ScaleChange();
                Log.e("bs_hermione", "OnTouch ImageLY");
                return false;
            }
        });

        txt_sec1.setText(GlobalVars.tgc[0] + "%");
        txt_sec2.setText(GlobalVars.tgc[1] + "%");
        txt_sec3.setText(GlobalVars.tgc[2] + "%");
        txt_sec4.setText(GlobalVars.tgc[3] + "%");
        // Integer division maps dr to a progress step. For example, dr 60 gives 5, and dr 63 also
        // gives 5. A dr below 30 gives a negative value, which SeekBar clamps to 0.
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
        // The depth is truncated to an int for the ruler. For example, 7.9 becomes 7.
        mSideRuler.setDp((int) GlobalVars.depth);


        //QUS Player         gone
        if (GlobalVars.devType != 2) {
            txt_bright = (TextView) findViewById(R.id.txt_bright);
            txt_contrast = (TextView) findViewById(R.id.txt_contrast);
            seek_bright = (SeekBar) findViewById(R.id.seek_bright);
            seek_contrast = (SeekBar) findViewById(R.id.seek_contrast);
            seek_bright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean fromuser) {
                    // Only drags by the user change the global brightness or contrast. The
                    // setProgress calls made below to show the current values do not write back.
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


            txt_bright.setText(GlobalVars.GetBrightString());
            seek_bright.setMax(100);
            seek_bright.setProgress(GlobalVars.GetBrightProgress());
            seek_contrast.setMax(100);
            // Setting 1 first makes the next setProgress a real change, so the bar redraws, unless
            // the target is also 1.
            seek_contrast.setProgress(1);
            seek_contrast.setProgress(GlobalVars.GetContrastProgress());
            txt_contrast.setText(GlobalVars.GetContrastString());
        }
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
        btn_snapshot.setVisibility(View.VISIBLE);
        ImageButton btn_play = (ImageButton) findViewById(R.id.btn_qplay);
        btn_play.setVisibility(View.GONE);
        ImageButton btn_show_patient = (ImageButton) findViewById(R.id.btn_show_patient);
        if (GlobalVars.devType != 2) {
            btn_show_patient.setVisibility(View.GONE);
            // The close buttons share one id, so each is looked up inside its own panel to get the
            // right view.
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
            LinearLayout ly_snapshot = (LinearLayout) findViewById(R.id.ly_snapshot);
            ly_snapshot.setVisibility(View.GONE);
            btn_qsetting = (ImageButton) findViewById(R.id.btn_qsetting);
            btn_qsetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The arrow x is the button's screen x minus the panel's screen x, plus half
                    // the button width, so the arrow sits in the panel's own coordinates. For
                    // example, a button at 900 and a panel at 600 with width 80 give 340. val1 and
                    // val2 are only logged.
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

            // Returning true consumes every touch on the panel, so taps on its blank areas do not
            // fall through to the image or overlays underneath.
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
            btn_tgc.setVisibility(View.GONE);
            btn_drange.setVisibility(View.GONE);
            btn_tgc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isTGC) {
                        // Within this block devType is 2, so only the arrow is moved. Showing TGC
                        // always closes the other panel and resets isDR.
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
            btn_drange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isDR) {
                        isDR = true;
                        isTGC = false;
                        ly_tgc.setVisibility(View.GONE);
                        btn_tgc.setImageResource(R.drawable.btn_tgc);
                        ly_drange.setVisibility(View.INVISIBLE);
                        // Placed after layout like the other popups. img_dir_dr's own width is
                        // known only after layout, and it is used to centre the arrow.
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
            img_p1 = (ImageView) findViewById(R.id.img_page1);
            img_p2 = (ImageView) findViewById(R.id.img_page2);
            img_p3 = (ImageView) findViewById(R.id.img_page3);
            img_p3.setVisibility(View.GONE);
            mPager = (ViewPager) findViewById(R.id.pager);
            // Built with page count argument 1. Selecting any page asks for a redraw and updates
            // the page indicator images.
            mPagerAdapter = new PagerAdapter(this, scanHanlder, 1);
            mPager.setAdapter(mPagerAdapter);
            mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                // Sends the redraw request before updating the indicators, so the new page is
                // drawn with the current globals.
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
            // Consumes touches on the measure and clear panels so they do not reach the line view
            // or image beneath.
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
        btn_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bulk restores run first and the single-field restores after them, so the
                // values saved by this activity win over whatever restoreVars sets.
                GlobalVars.restoreVars();
                GlobalVars.restorePinfo();
                GlobalVars.probetype = backup_probeType;
                // Copied again so the backup object itself is never handed to other code and stays
                // unchanged.
                GlobalVars.dopplerParam = backup_doppParam.copy();
                // The native side is told about Doppler again only when the restored parameters
                // have it on. Otherwise the native state is left as the player left it.
                if (GlobalVars.dopplerParam.isDoppler) {
                    GlobalVars.jni.setDopplerParams(GlobalVars.dopplerParam.roix, GlobalVars.dopplerParam.roiy, true, true, GlobalVars.dopplerParam.steer_degree);
                    GlobalVars.jni.setDrawDoppler(true);
                }
                // These restore the fields from the backup fields. Most of them still hold the
                // defaults given at their declaration.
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
                // Cancel is requested before the interrupt, and the reference is cleared
                // afterwards. A late click then sees pth == null and skips its player calls;
                // btn_snapshot does not check for null.
                if (pth != null) {
                    pth.setCancel();
                    pth.interrupt();
                    pth = null;
                }
                // Stops the redraw loop early if the activity is closed within its first second.
                if (dd != null) {
                    dd.interrupt();
                    dd = null;
                }
                finish();
            }
        });
        // Set at the end of onCreate, so any code that checks it during setup sees the earlier
        // value.
        GlobalVars.isPlayer = true;
        if (GlobalVars.devType != 2) {
            // Highlights the gray-map button for the current graymapid once at start, the same way
            // the graymap panel does when opened. Values outside 0..3 leave the default
            // backgrounds.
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

}
