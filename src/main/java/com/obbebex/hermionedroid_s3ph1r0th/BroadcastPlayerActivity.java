/*
 * Plays back a stream of ultrasound-style frames received through a BroadCastSender and layers
 * measurement, ruler, diagram and patient overlays over the scan view. Frames arrive through the
 * DataPacketListener callbacks and are drawn into the TestScanView. Each frame, every slider
 * change and a 500 ms background ticker send message 3 to scanHanlder, which redraws the overlays
 * on the UI thread. Image settings such as brightness, contrast, gamma, sigmoid and gray range
 * live in static GlobalVars fields that the sliders write and the rendering code reads. onCreate
 * backs some of these values up, and the back button, back key and onDestroy restore them.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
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
import com.obbebex.android.hermione.dao.SnapshotInformation;
import com.obbebex.android.hermione.socket.BroadCastSender;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.utils.AES256Cipher;
import com.obbebex.android.hermione.utils.DEFINE;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.widget.RangeSeekBar;
import com.obbebex.android.hermione.widget.TestScanView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that receives frames as the DataPacketListener for both the scan view and the broadcast
 * receiver, and owns every control and overlay of the player screen.
 */
public class BroadcastPlayerActivity extends BaseActivity  implements DataPacketListener{
	
    /**
     * Scan view created in onCreate inside image_ly; other overlays are given a reference to it so
     * they can follow its scale and position.
     */
    private TestScanView mScanImageView;
    
    View allView;
    FrameLayout image_ly, line_ly,scale_ly;
    LinearLayout ruler_ly , diag_ly ,patient_ly,ly_mesure, ly_ctl, ly_bcsetting, ly_snapshot, ly_clear;
    LinearLayout ly_gamma, ly_sigmoid;
    LineView mLineView ;
    ScaleView mScaleView ;
    SideRuler mSideRuler;
    DiagView mDiagView;
    PatientView mPatientView;
    
    Button btn_Del , btn_Text_Del ;
    Button btn_line_Add ;
    Button btn_circle_add ;
    Button btn_Text ;
    Button btn_all_clear;
    ImageButton btn_show_mesure;
    
    ImageButton btn_zoom ;
    ImageButton btn_snapshot ;
    Button      btn_hcp , btn_png ;
    
    ImageButton btn_clear;

    ImageButton btn_live;
    /**
     * Static reference to the latest created instance, used for toasts, file paths and the dialog
     * in showAniD2D.
     */
    public static Context ctx;
    Button btnLeft, btnRight;
    Button btn_ad2d;
    Button btn_graymap;
    Button btn_freeze, btn_heq1, btn_heq2, btn_histogram;
    Button btn_mean3, btn_mean5, btn_median3, btn_median5;
    ImageButton btn_qsetting;
    Button btn_reset, btn_white, btn_black, btn_fave;
    Dialog adlg;
    String path;
    SeekBar seek_play, seek_bright, seek_contrast, seek_gamma , seek_sigcenter,seek_sigmoid;
    RangeSeekBar<Integer> seek_gray;
    TextView  txt_frame, txt_bright, txt_contrast, txt_gamma , txt_sigcenter, txt_sigmoid;
    /**
     * Brightness and contrast as they were when the activity opened; onBackPressed and onDestroy
     * write them back to GlobalVars.
     */
    int backup_bright;
    long beforetime;
    float backup_contrast;
    int rewindCnt = 0;
    BroadCastSender broadlistener;
    boolean isCancel = false;
    /**
     * While true, message 3 also asks mScanImageView to refresh; message 11 with arg2 == 1 sets it
     * back to true.
     */
    boolean isPause = true;
    /**
     * Loop condition of the ticker thread dd; once true, the thread leaves its loop after its
     * current sleep.
     */
    boolean isFinish = false ;
    boolean isFirst = true;
    boolean isdataConnect = false ;
    boolean isRefFirst = false ;
    int  rfCount = 0;
    /**
     * Tracks whether the quick-setting panel ly_bcsetting is open, so btn_qsetting toggles it.
     */
    boolean isQsetting = false;

    /**
     * isMesure, isZoom, isClear and isSnapshot act as one tool selector: each button handler
     * clears the other flags, and turning a tool off falls back to zoom.
     */
    boolean isMesure = false ;
    boolean isZoom = false ;
    boolean isClear = false ;
    ImageView img_dir_top, img_dir_bot_measure,  img_dir_bot_clear, img_dir_bot_snapshot;

    /**
     * Not used for posting anywhere in this class; all posted UI work goes through scanHanlder or
     * View.post.
     */
    Handler controlHander = new Handler();
        
    long currtime;
    /**
     * Frame index last chosen on seek_play, zero-based.
     */
    int seek;
    int val2;
    /**
     * Ticker thread that requests a redraw every 500 ms; it is interrupted and nulled on every
     * exit path.
     */
    Thread dd ;
    Float scale;
    double curdepth ;
    boolean isSnapshot = false ;
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Logs devType before it is set below, so the value comes from earlier GlobalVars state.
		Log.e("TimeCheck","onCreate:"+GlobalVars.devType);
		GlobalVars.am.addActivity(this);
		GlobalVars.backupPinfo();
		final long start_time = System.currentTimeMillis();
		Log.e("TimeCheck" ,"Record Player Init start");
		GlobalVars.metrics = new DisplayMetrics();
		// Fills GlobalVars.metrics so density and densityDPI are set before any overlay view is
		// built.
		getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);
		GlobalVars.density = GlobalVars.metrics.density;
        GlobalVars.densityDPI = GlobalVars.metrics.densityDpi;
        // Masks the screen-size bucket out of screenLayout to choose a layout and devType: xlarge
        // 0, large 1, normal 2 (portrait phone layout), small 3.
        int screensize = this.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screensize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            setContentView(R.layout.activity_play);
            GlobalVars.devType = 0;
        }else if (screensize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            setContentView(R.layout.activity_play);
            GlobalVars.devType = 1;
        }else if (screensize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            setContentView(R.layout.activity_play_phone);
            GlobalVars.devType = 2;
        }else if (screensize == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            setContentView(R.layout.activity_play_wear_rect);
            GlobalVars.devType = 3;
        }
		Log.e("TimeCheck","onCreate2:"+GlobalVars.devType);
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		final int screenWidth ;
		final int screenHeight ;
		screenWidth = dm.widthPixels ; 
		screenHeight = dm.heightPixels;
		// Publishes this activity's handler so code outside the class can post messages such as
		// 10000 to it.
		GlobalVars.scanHanlder = scanHanlder;
		
		GlobalVars.metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);
		// Passes the shorter screen side to getDefaultScale in both branches; for example, a
		// 1920x1080 screen passes 1080.
		if(GlobalVars.devType == 2){
			if(GlobalVars.metrics.widthPixels > GlobalVars.metrics.heightPixels){
				GlobalVars.getDefaultScale(GlobalVars.metrics.heightPixels);
			}else{
				GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
			}
		}else{
			if(GlobalVars.metrics.widthPixels > GlobalVars.metrics.heightPixels){
				GlobalVars.getDefaultScale(GlobalVars.metrics.heightPixels);
			}else{
				GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
			}
		}
		// Marks the global scale as computed for views that read it.
		GlobalVars.isAssigned = true;
		
		curdepth = GlobalVars.depth ;
		ctx = this;
		
		Intent it = getIntent();
		// Path and display name come from the launching intent; a missing name shows as the text
		// "null" in the title.
		path     = it.getStringExtra("path");
		String NAME     = it.getStringExtra("name");
		
		TextView txt_title = (TextView)findViewById(R.id.txt_title);
		txt_title.setText(""+NAME);
		backup_bright = GlobalVars.bright;
		backup_contrast = GlobalVars.contrast;
		
		
	
		image_ly = (FrameLayout) findViewById(R.id.image_ly);
		// Fully transparent backgrounds let the stacked frame layouts show the scan image
		// underneath.
		image_ly.setBackgroundColor(0x00000000);
		mScanImageView = new TestScanView(this,"Player");
		mScanImageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
		// The scan view reports decoded frames back through this activity's DataPacketListener
		// methods.
		mScanImageView.setListener(this);
		image_ly.addView(mScanImageView);
		mScanImageView.setHandler(scanHanlder);
		mScanImageView.setBackgroundColor(0x00000000);
		
		line_ly = (FrameLayout) findViewById(R.id.line_ly);
		line_ly.setBackgroundColor(0x00000000);
		
		scale_ly = (FrameLayout) findViewById(R.id.scale_ly);
		scale_ly.setBackgroundColor(0x00000000);
		
		line_ly.getRootView().postInvalidate();

		img_snap = (ImageView)findViewById(R.id.img_snap);
		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		// Restores global settings, stops the ticker and closes the screen, the same cleanup as
		// the back key.
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                GlobalVars.restoreVars();
                GlobalVars.restorePinfo();
                isFinish = true ;
                if(dd!=null){
                    dd.interrupt();
                    dd = null ;
                }
				finish();
			}			
		});

		txt_frame = (TextView) findViewById(R.id.txt_frame);
		
		ly_bcsetting = (LinearLayout) findViewById(R.id.ly_bcsetting);
		btn_qsetting= (ImageButton) findViewById(R.id.btn_qsetting);

		img_dir_top = (ImageView)findViewById(R.id.img_dir_top);
		img_dir_bot_measure = (ImageView)findViewById(R.id.img_dir_bot_measure);
		img_dir_bot_clear= (ImageView)findViewById(R.id.img_dir_bot_clear);
		img_dir_bot_snapshot= (ImageView)findViewById(R.id.img_dir_bot_snapshot);
		
		btn_qsetting.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View view) {
				// Opens the panel and moves its arrow image so it points at the centre of the
				// button.
				if(!isQsetting){
					isQsetting = true;
					btn_qsetting.setBackgroundResource(R.drawable.btn02_pressed);
					ly_bcsetting.setVisibility(View.VISIBLE);
					
					int[] location = new int[2]; 
					// Screen coordinates are used for both the button and the panel, so their
					// difference is an offset inside the panel.
					btn_qsetting.getLocationOnScreen(location); 					

					int ly_width = ly_bcsetting.getWidth();
					int btn_width = btn_qsetting.getWidth(); 
					int whole_width = getWindow().getDecorView().getWidth();
										
					int[] location2 = new int[2];
					ly_bcsetting.getLocationOnScreen(location2);
					
					int val1 = (whole_width -location[0] + btn_width/2);
					int val2 = whole_width-ly_width+val1;
					Log.e("TimeCheck", "x:"+getWindow().getDecorView().getWidth()+" y:"+btn_qsetting.getWidth()+" val2:"+val2);										
					
					// Arrow x is the button's left edge minus the panel's left edge plus half the
					// button width; with the button at 900, the panel at 600 and a width of 80,
					// the arrow goes to 340.
					img_dir_top.setX(location[0]-location2[0]+btn_width/2);
				}
				else{
					isQsetting = false;
					ly_bcsetting.setVisibility(View.INVISIBLE);
					// On small-screen devices (devType 3) the closed button uses the list
					// background instead of the default button.
					if(GlobalVars.devType != 3){
						btn_qsetting.setBackgroundResource(R.drawable.btn_default);
					}
					else{
						btn_qsetting.setBackgroundResource(R.drawable.bg_list);
					}
				}
			}
		});
		
		ly_mesure = (LinearLayout) findViewById(R.id.ly_mesure);
		ly_mesure.setVisibility(View.INVISIBLE);
		
		ly_clear = (LinearLayout) findViewById(R.id.ly_clear);
		ly_clear.setVisibility(View.INVISIBLE);

		ly_snapshot = (LinearLayout) findViewById(R.id.ly_snapshot);
		ly_snapshot.setVisibility(View.INVISIBLE);
		
		
		// Scale and line overlays each fill their own frame layout and get the scan view, so their
		// drawing can follow the image transform.
		mScaleView = new ScaleView(this,scale_ly,mScanImageView);
		mScaleView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
		scale_ly.addView( mScaleView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));;
		mScaleView.setBackgroundColor(0x00000000);

		mLineView = new LineView(this,line_ly,mScanImageView);
		mLineView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
		line_ly.addView( mLineView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));;
		mLineView.setBackgroundColor(0x00000000);
		
		ruler_ly =(LinearLayout) findViewById(R.id.side_ruler);
		// The side ruler starts hidden and is shown later in onCreate, once the play controls are
		// set up.
		mSideRuler= new SideRuler(this,mScanImageView,null);
		mSideRuler.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));  
		ruler_ly.addView(mSideRuler);
		mSideRuler.setShow(false);
		mSideRuler.setBackgroundColor(0x00000000);
				
		diag_ly = (LinearLayout) findViewById(R.id.diag_ly);
		mDiagView = new DiagView(this,diag_ly);
		mDiagView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		diag_ly.addView(mDiagView);


		patient_ly = (LinearLayout) findViewById(R.id.patient_ly);
		mPatientView= new PatientView(this,patient_ly);
		mPatientView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		patient_ly.addView(mPatientView);
		// Posted so it runs after layout; before that getWidth and getHeight are 0. It stores the
		// patient panel's bounds in screen coordinates in GlobalVars.patient_rect.
		patient_ly.post(new Runnable() {
			public void run() {
				GlobalVars.patient_rect = new Rect();
				int[] loc = new int[2];
				patient_ly.getLocationOnScreen(loc);
				GlobalVars.patient_rect.left = loc[0];
				GlobalVars.patient_rect.top = loc[1];
				GlobalVars.patient_rect.right = loc[0] + patient_ly.getWidth();
				GlobalVars.patient_rect.bottom = loc[1] + patient_ly.getHeight();				
			}
		});
		
		// Gives the scan view the full display size, not the size of image_ly.
		mScanImageView.setSize(screenWidth , screenHeight);
		
		final LinearLayout ly_title = (LinearLayout) findViewById(R.id.ly_title);	
		// The title bar is made visible on every device type except small screens.
		if(GlobalVars.devType != 3) ly_title.setVisibility(View.VISIBLE);		
		
		// Before the first layout pass the view size is 0, so these values are provisional; the
		// posted runnable recomputes them from the measured size with a divisor of 3.0.
		GlobalVars.diag_width = (mDiagView.getWidth()-10)/3.5f;
		GlobalVars.diag_height = (mDiagView.getHeight()-20)/7;
		mDiagView.post(new Runnable() {
			public void run() {
				// For example, a 610x720 diagram view gives diag_width (610-10)/3 = 200 and
				// diag_height (720-20)/7 = 100.
				GlobalVars.diag_width = (mDiagView.getWidth()-10)/3.0f;
				GlobalVars.diag_height = (mDiagView.getHeight()-20)/7;
			}
		});
		// Records the screen origin of the image area once it is laid out, for code that converts
		// touch positions.
		image_ly.post(new Runnable() {
			public void run() {
				int[] loc = new int[2];
				image_ly.getLocationOnScreen(loc);
				GlobalVars.surfacex = loc[0];
				GlobalVars.surfacey = loc[1];			
			}
		});
		
		txt_bright = (TextView)findViewById(R.id.txt_bright);
		txt_bright.setText(""+GlobalVars.bright);
		
		seek_bright =(SeekBar)findViewById(R.id.seek_bright);
		// Progress is brightness plus 50, so progress 0 is brightness -50 and progress 50 is 0.
		// The listener is attached after this call, so the initial value does not fire it.
		seek_bright.setProgress(GlobalVars.bright+50);
		seek_bright.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
				// Progress 75 gives brightness 25; message 3 then redraws with the new value.
				GlobalVars.bright = i-50;
				txt_bright.setText(""+GlobalVars.bright);
				scanHanlder.sendEmptyMessage(3) ;
			}
		});

		txt_contrast = (TextView)findViewById(R.id.txt_contrast);
		txt_contrast.setText(""+GlobalVars.contrast);
		
		seek_contrast = (SeekBar)findViewById(R.id.seek_contrast);
		// The listener is registered before setMax and setProgress below, so that initial
		// setProgress can fire it and write contrast back as a value quantized to hundredths.
		seek_contrast.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
				// Maps progress 0..100 to contrast 1.0..2.0; progress 30 gives 1.3.
				GlobalVars.contrast = (float)((1.0+(i*0.01)));
				
				txt_contrast.setText(""+GlobalVars.contrast);
				scanHanlder.sendEmptyMessage(3) ;
			}
		});
		seek_contrast.setMax(100);
		// Inverse of the listener's mapping, truncated toward zero: contrast 1.5 gives progress
		// 50.
		seek_contrast.setProgress((int)((GlobalVars.contrast-1.0f)*100));
		
		txt_gamma = (TextView)findViewById(R.id.txt_gamma);
		txt_gamma.setText(""+GlobalVars.gamma);
		
		seek_gamma = (SeekBar)findViewById(R.id.seek_gamma);
		// With max 150, gamma spans 0.5..2.0, and progress 50 is gamma 1.0. These calls run before
		// the listener exists, so GlobalVars.gamma is not changed here.
		seek_gamma.setMax(150);
		seek_gamma.setProgress(50);
		seek_gamma.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
				// Progress 120 gives 120/100 + 0.5 = 1.7.
				GlobalVars.gamma = (float) ((i/100.0f) + 0.5f);
				txt_gamma.setText(""+GlobalVars.gamma);
				scanHanlder.sendEmptyMessage(3) ;
			}
		});
		
		txt_sigmoid = (TextView)findViewById(R.id.txt_sigmoid);
		txt_sigmoid.setText(""+GlobalVars.sigmoid);
		
		seek_sigmoid = (SeekBar)findViewById(R.id.seek_sigmoid);
		seek_sigmoid.setMax(100);
		seek_sigmoid.setProgress(0);
		seek_sigmoid.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
				// Sigmoid runs from 0.0 to 10.0 in steps of 0.1; progress 25 gives 2.5.
				GlobalVars.sigmoid = i/10.0f ;
				txt_sigmoid.setText(""+GlobalVars.sigmoid);
				scanHanlder.sendEmptyMessage(3) ;
			}
		});

		txt_sigcenter = (TextView)findViewById(R.id.txt_sigcenter);
		txt_sigcenter.setText(""+GlobalVars.sigcenter);
		
		seek_sigcenter = (SeekBar)findViewById(R.id.seek_sigcenter);
		seek_sigcenter.setMax(100);
		seek_sigcenter.setProgress(50);
		seek_sigcenter.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
				// Sigmoid centre runs from 0.0 to 1.0; the initial progress 50 is the centre 0.5.
				GlobalVars.sigcenter = i/100.0f;
				txt_sigcenter.setText(""+GlobalVars.sigcenter);
				scanHanlder.sendEmptyMessage(3) ;
			}
		});

		seek_gray=(RangeSeekBar)findViewById(R.id.seek_gray);
		// The gray window covers the full 8-bit range, 0 to 255.
		seek_gray.setRangeValues(0,255);
		seek_gray.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
		 @Override
		 public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
	                Integer grayMin, Integer grayMax) {
			 // The selected bounds go straight into GlobalVars, and message 3 requests a redraw.
			 GlobalVars.grayMin = grayMin ;
			 GlobalVars.grayMax = grayMax ;
			 scanHanlder.sendEmptyMessage(3) ;
		 }
		});
		
		btn_reset = (Button)findViewById(R.id.btn_reset);		
		btn_reset.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {

				// Resets every slider to its neutral position, which is also the value the
				// assignments below store.
				seek_gray.setSelectedMinValue(0);
				seek_gray.setSelectedMaxValue(255);
				seek_gray.refreshDrawableState() ;
				seek_gray.invalidate() ;

				seek_bright.setProgress(50);
				seek_contrast.setProgress(0);
				seek_sigcenter.setProgress(50);
				seek_sigmoid.setProgress(0);
				seek_gamma.setProgress(50);
				
				
				// The direct assignments make the reset hold even when a slider is already at its
				// neutral position, since then setProgress fires no change callback. They also
				// clear useGraymap, which no slider controls.
				GlobalVars.bright = 0  ;
				GlobalVars.contrast = 1.0f ;		
				GlobalVars.grayMax = 255;
				GlobalVars.grayMin = 0 ;
				GlobalVars.sigcenter = 0.5f ;
				GlobalVars.sigmoid = 0.0f ;
				GlobalVars.gamma = 1.0f;
				GlobalVars.useGraymap = false ;

			}
		});
		
		// Sends message 3 every 500 ms, so overlays and a paused image keep redrawing without new
		// frames. interrupt() wakes it from sleep and ends it through the catch block.
		dd = new Thread() {
			public void run() {
				super.run();
				try {
					while (isFinish == false) {
						Thread.sleep(500);
							scanHanlder.sendEmptyMessage(3) ;
						
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		dd.start();
		

		btn_line_Add =(Button)findViewById(R.id.btn_line_add);
		btn_circle_add =(Button)findViewById(R.id.btn_circle_add);
		btn_Del =(Button)findViewById(R.id.btn_line_del);
		
		btn_all_clear = (Button)findViewById(R.id.btn_all_clear);
		btn_show_mesure = (ImageButton)findViewById(R.id.btn_show_mesure);
		
		btn_Text = (Button)findViewById(R.id.btn_text_add);
		btn_Text_Del = (Button)findViewById(R.id.btn_text_del);
		
		btn_zoom = (ImageButton)findViewById(R.id.btn_show_zoom);
		btn_snapshot = (ImageButton)findViewById(R.id.btn_snapshot);
		
		btn_clear = (ImageButton)findViewById(R.id.btn_clear);
		
		btn_hcp = (Button)findViewById(R.id.btn_hcp);
		btn_png = (Button)findViewById(R.id.btn_png);
		
		btn_hcp.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Builds the annotated .hcp snapshot through takeSnapshot.
				takeSnapshot();				
			}
		});
		
		btn_png.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The button stays disabled and shown as pressed until scanHanlder gets message
				// 10000. isSnapShot asks the rendering side to capture the next image, and message
				// 3 triggers that render.
				btn_png.setEnabled(false);
				btn_png.setBackgroundResource(R.drawable.btn_popup_pressed);
				GlobalVars.isSnapShot = true ;				
				scanHanlder.sendEmptyMessage(3);	
				Toast.makeText(ctx, getString(R.string.TOAST_STILLSHOT), Toast.LENGTH_SHORT).show();
			}
		});		
			
		
		btn_live = (ImageButton)findViewById(R.id.btn_live);
		// The live button is disabled in this player, and its click handler only logs.
		btn_live.setEnabled(false);
		btn_live.setOnClickListener( new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Log.e("TimeCheck" ,"Thread null");
			}
		});
		// Allows the measurement overlay to draw its shapes.
		mLineView.setDraw(true);
		btn_snapshot.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				// Opens the snapshot popup and selects the snapshot tool; a second press closes it
				// and returns to zoom mode.
				if(isSnapshot == false ){
					ly_clear.setVisibility(View.GONE);
					ly_mesure.setVisibility(View.GONE);
					// INVISIBLE, not GONE, keeps the panel in layout so the posted runnable can
					// read measured widths before placing it.
					ly_snapshot.setVisibility(View.INVISIBLE);
					ly_snapshot.post(new Runnable() {
						public void run() {	
							ly_mesure.setVisibility(View.GONE);
							ly_clear.setVisibility(View.GONE);
							ly_snapshot.setVisibility(View.INVISIBLE);
							// On phones (devType 2) only the arrow image moves under the button;
							// on small screens nothing moves; on other devices the whole panel is
							// centred under the button.
							if(GlobalVars.devType == 2){
								img_dir_bot_snapshot.setX(btn_snapshot.getX() + btn_snapshot.getWidth()/2);
							}
							else if(GlobalVars.devType == 3){
							}
							else{
								// Centres the panel's arrow under the button: with the button at x
								// 400, width 100 and an arrow 40 wide, the panel goes to 400 + 50
								// - 20 = 430.
								ly_snapshot.setX(btn_snapshot.getX() + btn_snapshot.getWidth()/2 - img_dir_bot_snapshot.getWidth()/2);
							}
														
							ly_snapshot.setVisibility(View.VISIBLE);
						}
					});
									
					btn_snapshot.setImageResource(R.drawable.btn_tab_camera_pressed);
					btn_zoom.setImageResource(R.drawable.btn_zoom);
					btn_clear.setImageResource(R.drawable.btn_c);
					btn_show_mesure.setImageResource(R.drawable.btn_measure);
					isSnapshot = true ;
					isMesure = false ;
					isZoom = false ;
					isClear = false ;
				}
				else{
					isSnapshot = false ;
					isClear = false ;
					isMesure = false ;
					
					ly_snapshot.setVisibility(View.GONE);
					ly_mesure.setVisibility(View.GONE);
					ly_clear.setVisibility(View.GONE);
					
					isZoom = true ;
					btn_zoom.setImageResource(R.drawable.btn_tab_zoom_pressed);
					btn_show_mesure.setImageResource(R.drawable.btn_measure);
					btn_clear.setImageResource(R.drawable.btn_c);
					btn_snapshot.setImageResource(R.drawable.btn_camera);
				}
				
			}
		});
		
		btn_zoom.setVisibility(View.VISIBLE);
		btn_zoom.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
								
				// Zoom is the fallback tool: pressing it selects zoom, closes all tool popups and
				// the quick-setting panel, and resets the other tool icons.
				if(isZoom == false ){
					isZoom = true ;
					btn_zoom.setImageResource(R.drawable.btn_tab_zoom_pressed);
				}
				isSnapshot = false ;
				isMesure = false ;
				isClear = false ;
				
				ly_snapshot.setVisibility(View.INVISIBLE);
				ly_mesure.setVisibility(View.INVISIBLE);
				ly_clear.setVisibility(View.INVISIBLE);
				
				
				btn_show_mesure.setImageResource(R.drawable.btn_measure);
				btn_clear.setImageResource(R.drawable.btn_c);
				
				ly_bcsetting.setVisibility(View.INVISIBLE);
				// ClearPopup repeats part of the reset above and also restores the quick-setting
				// button background and the snapshot icon.
				ClearPopup();
			}
		});
		
		btn_clear.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				// Same open-and-place scheme as the snapshot popup, for the clear panel.
				if(isClear == false ){
					ly_snapshot.setVisibility(View.GONE);
					ly_mesure.setVisibility(View.GONE);
					ly_clear.setVisibility(View.INVISIBLE);
					ly_clear.post(new Runnable() {
						public void run() {	
							ly_mesure.setVisibility(View.GONE);
							ly_snapshot.setVisibility(View.GONE);							
							ly_clear.setVisibility(View.INVISIBLE);
							
							if(GlobalVars.devType == 2){
								img_dir_bot_clear.setX(btn_clear.getX() + btn_clear.getWidth()/2);
							}
							else if(GlobalVars.devType == 3){
							}
							else{
								ly_clear.setX(btn_clear.getX() + btn_clear.getWidth()/2  - img_dir_bot_clear.getWidth()/2);
							}
							ly_clear.setVisibility(View.VISIBLE);
						}
					});
					btn_snapshot.setImageResource(R.drawable.btn_camera);
					btn_zoom.setImageResource(R.drawable.btn_zoom);
					btn_clear.setImageResource(R.drawable.btn_tab_c_pressed);
					btn_show_mesure.setImageResource(R.drawable.btn_measure);
					isClear = true ;
					isMesure = false ;
					isZoom = false ;
					isSnapshot = false ;
				}
				else{
					isSnapshot = false ;
					isClear = false ;
					isMesure = false ;
					
					ly_snapshot.setVisibility(View.GONE);
					ly_mesure.setVisibility(View.GONE);
					ly_clear.setVisibility(View.GONE);
					
					isZoom = true ;
					btn_zoom.setImageResource(R.drawable.btn_tab_zoom_pressed);
					btn_show_mesure.setImageResource(R.drawable.btn_measure);
					btn_clear.setImageResource(R.drawable.btn_c);
				}
			}
		});
		
		btn_all_clear.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Removes every shape from the measurement overlay; what the true argument changes
				// inside LineView is not decided here.
				mLineView.DeleteAll(true);
			}
		});
		
		btn_show_mesure.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
							
				// Opens the measurement popup and puts the line overlay on top with the current
				// image translation and scale, so drawn shapes line up with the zoomed image.
				if(isMesure == false ){
					ly_snapshot.setVisibility(View.GONE);
					ly_clear.setVisibility(View.GONE);
					ly_mesure.setVisibility(View.INVISIBLE);
					ly_mesure.post(new Runnable() {
						public void run() {	
							ly_snapshot.setVisibility(View.GONE);
							ly_clear.setVisibility(View.GONE);
							
							ly_mesure.setVisibility(View.INVISIBLE);
							if(GlobalVars.devType == 2){
								img_dir_bot_measure.setX(btn_show_mesure.getX() + btn_show_mesure.getWidth()/2);
							}
							else if(GlobalVars.devType == 3){
								
							}
							else{
								ly_mesure.setX(btn_show_mesure.getX() + btn_show_mesure.getWidth()/2- img_dir_bot_measure.getWidth()/2);
							}							
							ly_mesure.setVisibility(View.VISIBLE);
						}
					});
					
					isSnapshot = false ;
					isZoom = false ;
					isClear = false ;
					btn_snapshot.setImageResource(R.drawable.btn_camera);
					btn_zoom.setImageResource(R.drawable.btn_zoom);
					btn_show_mesure.setImageResource(R.drawable.btn_tab_measure_pressed);
					btn_clear.setImageResource(R.drawable.btn_c);
					isMesure = true ;
					line_ly.bringToFront();	
	                // Density is checked as a sign that display metrics were filled before the
	                // zoom transform is copied.
	                if(GlobalVars.density>0){
	                	line_ly.setX(GlobalVars.mesuremove_x);
	                	line_ly.setY(GlobalVars.mesuremove_y);
	                	line_ly.setScaleX(GlobalVars.scale);
	                	line_ly.setScaleY(GlobalVars.scale);
	                }
					// Repeats the transform after layout, and brings the side ruler above the line
					// layer, because bringToFront and positions set before layout can be reordered
					// by the pending layout pass.
					line_ly.post(new Runnable() {
						public void run() {	
							line_ly.bringToFront();
							mSideRuler.bringToFront();
							mLineView.ViewInvalidate();
			                line_ly.getRootView().postInvalidate();
			                if(GlobalVars.density>0){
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
				else{
					// Leaving measurement mode returns to zoom; the clear icon is not reset on
					// this path.
					isSnapshot = false ;
					isMesure = false ;
					
					ly_snapshot.setVisibility(View.GONE);
					ly_mesure.setVisibility(View.GONE);
					ly_clear.setVisibility(View.GONE);
					
					isZoom = true ;
					btn_zoom.setImageResource(R.drawable.btn_tab_zoom_pressed);
					btn_show_mesure.setImageResource(R.drawable.btn_measure);
				}
			}
		});
		
		
		btn_circle_add.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Each add button arms one shape type in LineView and marks only its own button as
				// pressed. Messages 12347-12349 later reset the matching button.
				mLineView.AddArc();
				btn_circle_add.setBackgroundResource(R.drawable.btn_popup_pressed);
				btn_line_Add.setBackgroundResource(R.drawable.btn_popup);
				btn_Text.setBackgroundResource(R.drawable.btn_popup);
			}
		});
		btn_line_Add.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				mLineView.AddLine();
				btn_line_Add.setBackgroundResource(R.drawable.btn_popup_pressed);
				btn_circle_add.setBackgroundResource(R.drawable.btn_popup);
				btn_Text.setBackgroundResource(R.drawable.btn_popup);
			}
		});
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
				btn_Text.setBackgroundResource(R.drawable.btn_popup_pressed);
				btn_line_Add.setBackgroundResource(R.drawable.btn_popup);
				btn_circle_add.setBackgroundResource(R.drawable.btn_popup);
			}
		});
		btn_Text_Del.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mLineView.TextDel();
			}
		});
		
		// Stacking order: the scan view first, then the control bar above it. The control bar is
		// raised again after layout so nothing added later covers it.
		mScanImageView.bringToFront();
		ly_ctl = (LinearLayout) findViewById(R.id.ly_ctl);
		ly_ctl.bringToFront();
		ly_ctl.post(new Runnable() {
			public void run() {
				ly_ctl.bringToFront();					
			}
		});
		seek_play = (SeekBar)findViewById(R.id.seek_play);
		seek_play.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
				// The frame label is one-based: progress 0 of max 119 shows "1/120".
				txt_frame.setText((i+1)+"/"+(seek_play.getMax()+1));
				seek = i;
			}
		});		
		
		btn_zoom.setImageResource(R.drawable.btn_tab_zoom_pressed);
        // Playback starts paused, so message 3 refreshes the still image.
        isPause = true;
		mSideRuler.setShow(true);
		btn_live.post( new Runnable() {			
			@Override
			public void run() {
				btn_live.setBackgroundResource(R.drawable.btn_play);
			}
		});
		
		btnLeft = (Button)findViewById(R.id.btn_left);    
	    btnRight = (Button)findViewById(R.id.btn_right);    
		// Both direction markers start hidden; setMarkerPosition shows one of them on each redraw.
		btnLeft.setVisibility(View.INVISIBLE);
		btnRight.setVisibility(View.INVISIBLE);

		btn_black = (Button)findViewById(R.id.btn_black);    
		btn_white = (Button)findViewById(R.id.btn_white);    
		btn_fave = (Button)findViewById(R.id.btn_fave);   
		
	    // All three filters start off; red text means off and green means on. The flags in
	    // GlobalVars are turned off here whatever their earlier value.
	    btn_black.setTextColor(Color.RED);
	    btn_black.setText("Speckle Filter OFF");
	    GlobalVars.isBnh = false ;	   
	    btn_white.setTextColor(Color.RED);
	    btn_white.setText("Spike Filter OFF");
	    GlobalVars.isFilter1 = false ;	  
	    btn_fave.setTextColor(Color.RED);
	    btn_fave.setText("Frame Average OFF");
	    GlobalVars.isFave = false ;	    
	    GlobalVars.isAmode = false;
	    
	    btn_black.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Toggles the speckle filter flag read by the rendering code; the label and colour
				// follow the new state.
				if(!GlobalVars.isBnh){
					btn_black.setTextColor(Color.GREEN);
					btn_black.setText("Speckle Filter ON");
					GlobalVars.isBnh = true ;				
				} else{
					btn_black.setTextColor(Color.RED);
					btn_black.setText("Speckle Filter OFF");
					GlobalVars.isBnh = false ;						
				}
			}
		  });
	    
	    btn_white.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(!GlobalVars.isFilter1){
					btn_white.setTextColor(Color.GREEN);
					btn_white.setText("Spike Filter ON");
					GlobalVars.isFilter1 = true ;				
				} else{
					btn_white.setTextColor(Color.RED);
					btn_white.setText("Spike Filter OFF");
					GlobalVars.isFilter1 = false ;						
				}
			}
		  });
	    
	    btn_fave.setOnClickListener(new OnClickListener() {						
			@Override
			public void onClick(View v) {
				if(!GlobalVars.isFave){
					btn_fave.setTextColor(Color.GREEN);
					btn_fave.setText("Frame Average  ON");
					GlobalVars.isFave = true ;
				} else{
					btn_fave.setTextColor(Color.RED);
					btn_fave.setText("Frame Average OFF");
					GlobalVars.isFave = false ;
				}
			}
		  });
	   
	    Button btn_prev = (Button)findViewById(R.id.btn_prev);    
	    // Previous and next buttons are hidden and do nothing in this player.
	    btn_prev.setVisibility(View.INVISIBLE);
	    Button btn_next = (Button)findViewById(R.id.btn_next);    
	    btn_next.setVisibility(View.INVISIBLE);
	    btn_prev.setOnClickListener( new OnClickListener() {			
			@Override
			public void onClick(View v) {
			}
		});
	    btn_next.setOnClickListener( new OnClickListener() {			
			@Override
			public void onClick(View v) {
			}
		});
	    
	    btn_ad2d = (Button)findViewById(R.id.btn_ad2d);
	    btn_ad2d.setOnClickListener( new OnClickListener() {			
			@Override
			public void onClick(View v) {
				showAniD2D();
			}
		});	    
	    
	    ly_gamma = (LinearLayout)findViewById(R.id.ly_gamma);
	    ly_sigmoid = (LinearLayout)findViewById(R.id.ly_sigmoid);
	    
	    // Resets all image settings like btn_reset, then opens CurveActivity; onResume syncs
	    // brightness and contrast again on return.
	    btn_graymap = (Button)findViewById(R.id.btn_graymap);
	    btn_graymap.setOnClickListener( new OnClickListener() {			
			@Override
			public void onClick(View v) {				
				seek_gray.setSelectedMinValue(0);
				seek_gray.setSelectedMaxValue(255);
				seek_gray.refreshDrawableState() ;
				seek_gray.invalidate() ;

				seek_bright.setProgress(50);
				seek_contrast.setProgress(0);
				seek_sigcenter.setProgress(50);
				seek_sigmoid.setProgress(0);
				seek_gamma.setProgress(50);				
				
				GlobalVars.bright = 0  ;
				GlobalVars.contrast = 1.0f ;		
				GlobalVars.grayMax = 255;
				GlobalVars.grayMin = 0 ;
				GlobalVars.sigcenter = 0.5f ;
				GlobalVars.sigmoid = 0.0f ;
				GlobalVars.gamma = 1.0f;
				GlobalVars.useGraymap = false ;
				
				Intent it= new Intent(BroadcastPlayerActivity.this, CurveActivity.class);
				startActivity(it);
			}
		});
		// Shows or hides the developer-only controls before frames start arriving.
		setDevUI();
		Log.e("TimeCheck" ,"Record Player Init Finish :"+(System.currentTimeMillis() - start_time));
		// Starts receiving frames last, after every view the callbacks touch exists.
		broadlistener = new BroadCastSender(ctx,this);
		broadlistener.start();
	}
	
	/**
	 * Shows btnRight when the image is reversed and btnLeft otherwise. Each change is applied now
	 * and again through post, which runs it after messages already queued on the UI thread.
	 */
	public void setMarkerPosition(){
		// Called from the handler, which can run before both buttons are looked up near the end of
		// onCreate.
		if(btnLeft==null || btnRight == null) return ;
		if(GlobalVars.isReverse){
			btnRight.setVisibility(View.VISIBLE);
			btnLeft.setVisibility(View.INVISIBLE);
			btnLeft.post(new Runnable() {
                public void run() {
                	btnLeft.setVisibility(View.INVISIBLE);
                }
            });
			btnRight.post(new Runnable() {
                public void run() {
                	btnRight.setVisibility(View.VISIBLE);
                }
            });
		}
		else{
			btnLeft.setVisibility(View.VISIBLE);
			btnRight.setVisibility(View.INVISIBLE);
			btnRight.post(new Runnable() {
                public void run() {
                	btnRight.setVisibility(View.INVISIBLE);
                }
            });
			btnLeft.post(new Runnable() {
                public void run() {
                	btnLeft.setVisibility(View.VISIBLE);
                }
            });
		}
	}

	/**
	 * Created as a field of an activity, so it binds to the main looper and all its cases run on
	 * the UI thread. Background callbacks reach the views only through it.
	 */
	Handler scanHanlder = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			// Messages 0 and 1 report the data connection going up and down.
			case 0 :  {	isdataConnect = true ; break ;}
			case 1 :  {	isdataConnect = false ;break ;}
			// Full redraw of every overlay. sendEmptyMessage leaves arg1 at 0, so a paused image
			// is also refreshed; a message with a non-zero arg1 redraws only the overlays.
			case 3 :
				mSideRuler.invalidate();
				
				mLineView.invalidate();
				mDiagView.invalidate();
				mPatientView.invalidate();
				seek_play.invalidate();
				
				setMarkerPosition();
				
				mScaleView.invalidate();
				if(isPause==true && msg.arg1 == 0){
				    try{
						if(mScanImageView != null){
							mScanImageView.refresh();
						}
					}catch(Exception e){e.printStackTrace();}			
				}
				break;
			// Overlay-only redraw: unlike case 3, it skips the scale view and never refreshes the
			// scan image.
			case 33 :
				mSideRuler.invalidate();
				mLineView.invalidate();
				mDiagView.invalidate();
				mPatientView.invalidate();
				seek_play.invalidate();
				setMarkerPosition();
				break;
		    // End of playback: rewinds the seek bar and shows the play icon.
		    case 10 :{
					seek_play.setProgress(0);
					btn_live.post( new Runnable() {
						public void run() {
							btn_live.setBackgroundResource(R.drawable.btn_play);
						}
					});
		    }
		    	break;
		    // arg1 is the frame count; the bar runs from 0 to count-1, so 120 frames give max 119.
		    case 12:{
						int len = msg.arg1;
						seek_play.setMax(len-1);
			   		} break;
		    // arg1 is the current frame index. The bar is not moved while the user holds it, so a
		    // drag is not overridden; arg2 == 1 marks playback as paused.
		    case 11:{
				int val =msg.arg1 ;
				if(!seek_play.isPressed()){
					txt_frame.setText((val+1)+"/"+(seek_play.getMax()+1));
					seek_play.setProgress(val);
				}
				if(msg.arg2 == 1)
				{
					isPause = true;
					btn_live.post( new Runnable() {						
						@Override
						public void run() {
							btn_live.setBackgroundResource(R.drawable.btn_play);
						}
					});
				}
				break;
							} 
		    // 9998 hides the still-image view and puts the live scan back on top; 9999 shows the
		    // Bitmap in msg.obj above it. Both keep the control bar on top.
		    case 9998:
		    	img_snap.setImageBitmap(null) ;
		    	mScanImageView.bringToFront();
				ly_ctl.bringToFront();
		    	break ;
			case 9999:
				img_snap.setImageBitmap((Bitmap) msg.obj);
				img_snap.bringToFront();
				ly_ctl.bringToFront();
				break;
			// Snapshot finished: re-enables btn_png, which its click handler disabled.
			case 10000:
				btn_png.setEnabled(true);
				btn_png.setBackgroundResource(R.drawable.btn_popup);
				Toast.makeText(ctx, getString(R.string.TOAST_SNAPSHOT), Toast.LENGTH_SHORT).show();
				break;
			case 12347:
				btn_line_Add.setBackgroundResource(R.drawable.btn_pop);
				break;
			case 12348:
				btn_circle_add.setBackgroundResource(R.drawable.btn_pop);
				break;
			case 12349:
				btn_Text.setBackgroundResource(R.drawable.btn_pop);
				break;
			}
		}
	};

	int backup_lineDensity = 0;
	int backup_frameLength = 131094;
	int cnt = 0;
	int lineDensity = 0;
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.e("TimeCheck","onRestart");
	}
	/**
	 * Restores the global settings, stops the ticker, then closes the scan view and the broadcast
	 * receiver, all before the base class tears the activity down.
	 */
	@Override
	protected void onDestroy() {
		GlobalVars.restoreVars();
		GlobalVars.restorePinfo();
		GlobalVars.bright = backup_bright;
		GlobalVars.contrast = backup_contrast;
		isFinish = true ;
		if(dd!=null){
			dd.interrupt();
			dd = null ;
		}
		mScanImageView.setClose();
		broadlistener.setClose();
		broadlistener.interrupt();
		Log.e("TimeCheck","OnDestroy");
		super.onDestroy();
	}
	@Override
	public void imagePacketRecieved(Bitmap buffer) {
		try{
			mSideRuler.setFL(GlobalVars.fl);
			mSideRuler.setDp((int)GlobalVars.depth);
	    	bm = null ;
	    	bm = buffer ; 
		}catch(Exception e){e.printStackTrace();}
	}
	@Override
	public void imagePacketRecievedByte(FrameData buffer,int time)// scan view
	{
		try {
			mSideRuler.setFL(GlobalVars.fl);
			mSideRuler.setDp((int)GlobalVars.depth);
			mScanImageView.renderFrameByte(buffer, 0);
			scanHanlder.sendEmptyMessage(3) ;
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	
	@Override
	public void RecordDataRecieved(byte[] data) {
	}
	
	@Override
	protected void onResume() {
		Log.e("TimeCheck", "onResume");
		GlobalVars.currentAct = this;
			GlobalVars.metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);
		// Recomputes the default scale from the shorter screen side, since the display may have
		// changed while the activity was paused.
		if(GlobalVars.devType == 2){
			if(GlobalVars.metrics.widthPixels > GlobalVars.metrics.heightPixels){
				GlobalVars.getDefaultScale(GlobalVars.metrics.heightPixels);
			}
			else{
				GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
			}
		}else{
			if(GlobalVars.metrics.widthPixels > GlobalVars.metrics.heightPixels){
				GlobalVars.getDefaultScale(GlobalVars.metrics.heightPixels);
			}else{
				GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
			}
		}

        if(System.currentTimeMillis() - GlobalVars.pausetime>10000){
        }
        try{
        	Log.e("TimeCheck" ,"RESUME RECORD  GlobalVars.bright:"+GlobalVars.bright+"   GlobalVars.contrast:"+GlobalVars.contrast);
        	// Resyncs both sliders with GlobalVars, which other screens such as CurveActivity may
        	// have changed. The contrast listener can then re-quantize the value to hundredths.
        	seek_bright.setProgress(GlobalVars.bright+50);
        	txt_bright.setText(""+GlobalVars.bright);
        	
        	seek_contrast.setProgress((int)((GlobalVars.contrast-1.0f)*100));
        	txt_contrast.setText(""+GlobalVars.contrast);
        }catch(Exception e){e.printStackTrace();}
        if(mScanImageView != null){
        	// A pending density change clears the scan view's frame queue once, and the flag is
        	// cleared here so this happens only once.
        	if(GlobalVars.isChangeDensity){
        		GlobalVars.isChangeDensity = false;
        		mScanImageView.ClearDeque();
        	}
			// Pairs with setPause(true) in onPause; syncScale reapplies the current scale.
			mScanImageView.setPause(false);
			mScanImageView.syncScale(); 
        }
        setDevUI();
		super.onResume();
	}
	@Override
	protected void onStop() {
		super.onStop();
		Log.e("TimeCheck", "onStop");
		// Both onStop and onPause stamp pausetime, which onResume compares with the current time.
		GlobalVars.pausetime = System.currentTimeMillis();
	}
	@Override
	protected void onPause() {
		super.onPause();
		GlobalVars.pausetime = System.currentTimeMillis();
		Log.e("TimeCheck" ,"Thread null");
		if(mScanImageView != null){
			mScanImageView.setPause(true);
        }
	}
	@Override
	public void onBackPressed() {
		Log.e("TimeCheck" ,"onBackPressed");
		// The first back press only closes any open popup or settings panel; the screen is left
		// only when none is shown.
		if(ly_mesure.isShown() || ly_bcsetting.isShown() || ly_clear.isShown() || ly_snapshot.isShown()){
			ClearPopup();
		}else{
			// Same restore and ticker shutdown as onDestroy, done before finishing.
			GlobalVars.restoreVars();
			GlobalVars.restorePinfo();
			GlobalVars.bright = backup_bright;
			GlobalVars.contrast = backup_contrast;
			Log.e("TimeCheck" ,"onBackPressed");
			isFinish = true ;
			if(dd!=null){
				dd.interrupt();
				dd = null ;
			}
			super.onBackPressed();
			finish();
		}
	}
	
	@Override
	public void exceptionWhileProcessingThePacket(Exception e) {
	}
	@Override
	public byte[] frameAveDataRecieved(byte[] prebuf, byte[] bytess) {
		
		return null;
	}
	
	@Override
	public void RecordDataRecieved(FrameData data) {
	}
	
	ImageView img_snap ;
	/**
	 * Latest bitmap handed over by imagePacketRecieved.
	 */
	Bitmap bm ;
	@Override
	public void requestChangeDepth(double depth) {
	}
	
	/**
	 * Writes an .hcp snapshot: an 8-byte header, then AES-encoded JSON with image settings,
	 * overlay shapes and patient data, then the frame bytes. It also records the file in the
	 * database and notifies the UI. The body depends on bres, the frame bytes written at the end.
	 */
	public void takeSnapshot(){

		byte[] bres = null;  
		if(bres!=null){
			JSONObject obj = null;
			try{
				obj = new JSONObject();		              
				int linecnt = mLineView.getLineCount();
				int arccnt = mLineView.getArcCount();
				int textcnt = mLineView.getAnnotationCount();
				
		    	// Byte lengths of the annotation texts in the platform default charset; they are
		    	// totalled in stringlength.
		    	int[] stringcnt = new int[textcnt] ;
		    	int stringlength = 0 ;
		    	for(int i=0;i<textcnt;i++){
		    		stringcnt[i] = mLineView.mapText.get(mLineView.mapText.keyAt(i)).getText().toString().getBytes().length;
		    		stringlength = stringlength+stringcnt[i];
		    	}
		    	obj.put("Brightness", GlobalVars.bright);
		    	obj.put("Contrast", GlobalVars.contrast);
	    		// Syncs the scale first so the stored Scale matches what is on screen.
	    		mScanImageView.syncScale();
			    obj.put("Scale", GlobalVars.scale);
			    float centerX = mScanImageView.getWidth()/2 ;
		        float centerY = mScanImageView.getHeight()/2 ;
		        float w= DEFINE.IMAGE_SIZE;
		        float h= DEFINE.IMAGE_SIZE;		         
		        float x,y ;
		        // The focus point is the view centre minus GlobalVars.fx and fy, converted to a
		        // percentage of an IMAGE_SIZE square.
		        float pos[]= GlobalVars.getPositionToPercent(w,h,centerX-GlobalVars.fx ,centerY-GlobalVars.fy );
		        Log.e("TimeCheck" ," centerX:"+centerX+" centerY:"+centerY);
			    obj.put("Focus X", pos[0]);
			    obj.put("Focus Y", pos[1]);

				JSONArray jarr = new JSONArray();

				// Type 0 is a line with two end points. Every point is taken relative to the view
				// centre before conversion, so a point at the centre maps to the same percentage
				// as an offset of zero.
				for(int i=0;i<linecnt;i++){
					JSONObject ojson = new JSONObject();
					ojson.put("Type", 0);					
					x = mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).x-centerX;
					y = mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).y-centerY;
					pos= GlobalVars.getPositionToPercent(w,h,x ,y );
					ojson.put("Point1.X", pos[0]);
					ojson.put("Point1.Y", pos[1]);
					
					x = mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).x2-centerX;
					y = mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).y2-centerY;
					pos= GlobalVars.getPositionToPercent(w,h,x ,y );

					ojson.put("Point2.X", pos[0]);
					ojson.put("Point2.Y", pos[1]);
					jarr.put(ojson);
				}
				// Type 1 is an arc stored as four control points, the A, B, D and E buttons.
				for(int i=0;i<arccnt;i++){
					JSONObject ojson = new JSONObject();
					ojson.put("Type", 1);
					x = mLineView.mapArcs.get(mLineView.mapArcs.keyAt(i)).pBtnA.bx-centerX;
					y = mLineView.mapArcs.get(mLineView.mapArcs.keyAt(i)).pBtnA.by-centerY;
					pos= GlobalVars.getPositionToPercent(w,h,x ,y );

					ojson.put("Point1.X", pos[0]);
					ojson.put("Point1.Y", pos[1]);
					
					x = mLineView.mapArcs.get(mLineView.mapArcs.keyAt(i)).pBtnB.bx-centerX;
					y = mLineView.mapArcs.get(mLineView.mapArcs.keyAt(i)).pBtnB.by-centerY;
					pos= GlobalVars.getPositionToPercent(w,h,x ,y );

					ojson.put("Point2.X", pos[0]);
					ojson.put("Point2.Y", pos[1]);
					
					x = mLineView.mapArcs.get(mLineView.mapArcs.keyAt(i)).pBtnD.bx-centerX;
					y = mLineView.mapArcs.get(mLineView.mapArcs.keyAt(i)).pBtnD.by-centerY;
					pos= GlobalVars.getPositionToPercent(w,h,x ,y );

					ojson.put("Point3.X", pos[0]);
					ojson.put("Point3.Y", pos[1]);
					
					x = mLineView.mapArcs.get(mLineView.mapArcs.keyAt(i)).pBtnE.bx-centerX;
					y = mLineView.mapArcs.get(mLineView.mapArcs.keyAt(i)).pBtnE.by-centerY;
					pos= GlobalVars.getPositionToPercent(w,h,x ,y );
					ojson.put("Point4.X", pos[0]);
					ojson.put("Point4.Y", pos[1]);
					jarr.put(ojson);
				}
				// Type 2 is a text annotation: its view position plus its text.
				for(int i=0;i<textcnt;i++){
					JSONObject ojson = new JSONObject();
					ojson.put("Type", 2);
					
					x = mLineView.mapText.get(mLineView.mapText.keyAt(i)).getX()-centerX;
					y = mLineView.mapText.get(mLineView.mapText.keyAt(i)).getY()-centerY;
					pos= GlobalVars.getPositionToPercent(w,h,x ,y );

					ojson.put("Point1.X", pos[0]);
					ojson.put("Point1.Y", pos[1]);
					
					ojson.put("Annotation", mLineView.mapText.get(mLineView.mapText.keyAt(i)).getText().toString());					
					jarr.put(ojson);
				}
		    	obj.put("Objects", jarr);
		    	
		    	
		    	GlobalVars.isSnapAdd = true ;

		    	Locale systemLocale = ctx.getResources().getConfiguration().locale;
		    	systemLocale.getDisplayCountry();
		    	systemLocale.getCountry();
		    	systemLocale.getLanguage();
		    	int i=0;				
		    	// The file goes in the app's private files directory, named after the current
		    	// time, for example 2024-01-31_14-05-09.hcp. A file with the same name is deleted
		    	// first.
		    	String dirPath = ctx.getFilesDir().getAbsolutePath()+"/";
				String FileName;
				File filePath ;
				File fileCacheItem;
				
				filePath = new File(dirPath);
				DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", systemLocale);
				Date currentTime = null;
				currentTime = new Date();
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", systemLocale);
				FileName = df.format(currentTime)+".hcp";
				fileCacheItem = new File(dirPath+FileName);
		    	
		    	Log.i("TimeCheck" ,"SNAPSHOT  4 :  "+(System.currentTimeMillis() - GlobalVars.time));
		    	GlobalVars.time = System.currentTimeMillis();
		    	RandomAccessFile raf = null;
		        Log.i("dirPath", ""+dirPath);
		        Log.i("filePath.exists()", ""+filePath.exists() );
	            Log.i("fileCacheItem.getAbsoluteFile()", ""+fileCacheItem.getAbsoluteFile() );
	            
				if(!filePath.exists()){
					filePath.mkdirs();
				}								
	            
	            Log.i("fileCacheItem.exists()", ""+fileCacheItem.exists() );
				if(fileCacheItem.exists()) {
                    Log.i("fileCacheItem.delete()", ""+fileCacheItem.delete() );
					fileCacheItem.delete();
                    Log.i("fileCacheItem.delete()", ""+fileCacheItem.delete() );
				}
	            Log.i("\tfileCacheItem.createNewFile();", ""+fileCacheItem.createNewFile() );
				fileCacheItem.createNewFile();
						
				raf = new RandomAccessFile(fileCacheItem,"rw");		
				raf.seek(i);

				// 8-byte header: a 2-byte length, 4 ASCII bytes and 2 version bytes.
				ByteBuffer buff = ByteBuffer.allocate(8);
				
		    	obj.put("PlayTime", "hhmmss");
		    	obj.put("RecordDataSize", DEFINE.FRAME_LENGTH);
		    	obj.put("RecordInfoSize", DEFINE.RECORD_FRAME_INFO_SIZE);
		    	obj.put("HorizontalLineCount", GlobalVars.lines);
		    	obj.put("VerticalLineCount", GlobalVars.samples);		    
		    	obj.put("ProbeType", GlobalVars.probetype);		    	
		    	//환자정보
		      	obj.put("Name", GlobalVars.patientInfo.getName());
		    	obj.put("Age", GlobalVars.patientInfo.getAge());
		    	obj.put("Height", GlobalVars.patientInfo.getHeight());
				obj.put("Weight", GlobalVars.patientInfo.getWeight());
				obj.put("Gender", GlobalVars.patientInfo.getGender());
		    	obj.put("Note", GlobalVars.patientInfo.getNotes());
		    	obj.put("ID", GlobalVars.patientInfo.getPatientID());
		    	obj.put("Operator", GlobalVars.patientInfo.getClinician());
		    	obj.put("Organization", GlobalVars.patientInfo.getFacility());
		    	obj.put("Studyid", GlobalVars.patientInfo.getStudyID());				
                
		    	// The JSON is built in full, including the patient fields, before it is encoded,
		    	// because the header needs the encoded length.
		    	byte[] encData =AES256Cipher.AES_Encode(obj.toString(), "<RECORD_AES_KEY_PRIMARY>").getBytes();
                
                // The length is little-endian and counts the encoded JSON plus 6 bytes for the tag
                // and version bytes: 100 encoded bytes store 106.
                buff.order(ByteOrder.LITTLE_ENDIAN);
                buff.putShort((short) (encData.length+6));
                buff.put("HEAL".getBytes()); 
				buff.put((byte)0x05);
				buff.put((byte)0x04);
				
				// File order: header, encoded JSON, frame bytes. A reader uses the header length
				// to find where the frame data starts.
				raf.write(buff.array());
                buff.clear();								
                
				raf.write(encData);	
				raf.write(bres);
				raf.close();
		    	Log.i("TimeCheck" , fileCacheItem.exists()+"   "+fileCacheItem.getAbsolutePath());
		    	GlobalVars.time = System.currentTimeMillis();
		    	SnapshotInformation snapInfo = new SnapshotInformation();		    	

		    	snapInfo.setDate(df.format(currentTime));
		    	// Stored with snapshot type 2, using the same timestamp format as the file name,
		    	// and linked to the current patient record.
		    	snapInfo.setSnapType(2);
		    	snapInfo.setPath(fileCacheItem.getAbsolutePath());
		    	snapInfo.setPatientRecordID(GlobalVars.patientInfos.getRecordID());
		    	GlobalVars.dao.createSnapshotInfo(snapInfo);
		    	// Message 10000 re-enables btn_png and shows the snapshot toast.
		    	GlobalVars.scanHanlder.sendEmptyMessage(10000);
		    	Log.i("TimeCheck" ,"SNAPSHOT  9 :  "+(System.currentTimeMillis() - GlobalVars.time));
		    	GlobalVars.time = System.currentTimeMillis();			            			            
					
			}catch(Exception e){
				e.printStackTrace();
				Log.i("bgFilePath", "Exception");
			}
		}

	}
	
	

	/**
	 * Opens the dialog for the anisotropic-diffusion parameters; any earlier dialog is dismissed
	 * first, so only one exists.
	 */
	void showAniD2D(){


		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		if(adlg!=null){
			adlg.dismiss();
			adlg = null ;
		}
		
		adlg = new Dialog(ctx);    
		adlg.requestWindowFeature(Window.FEATURE_NO_TITLE);    
		adlg.setContentView(R.layout.dlg_ad2d);    
		// A transparent background with no dimming keeps the image visible behind the dialog.
		adlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		adlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		final EditText edt_iter= (EditText)adlg.findViewById(R.id.d_edt_iter);
		final EditText edt_smiter= (EditText)adlg.findViewById(R.id.d_edt_smiter);
		final EditText edt_dt= (EditText)adlg.findViewById(R.id.d_edt_dt);
		final EditText edt_a1= (EditText)adlg.findViewById(R.id.d_edt_a1);
		final EditText edt_a2= (EditText)adlg.findViewById(R.id.d_edt_a2);
		final EditText edt_edgeheight= (EditText)adlg.findViewById(R.id.d_edt_edgeheight);
		final Button btn_onoff= (Button)adlg.findViewById(R.id.d_btn_onoff);
		Button btn_apply= (Button)adlg.findViewById(R.id.d_btn_apply);
		Button btn_cancel= (Button)adlg.findViewById(R.id.d_btn_cancel);
		
		// Fields start from the current GlobalVars values. The ON/OFF button starts showing ON
		// only if the flag is set; otherwise it keeps its layout text.
		edt_iter.setText(""+GlobalVars.iter);
		edt_smiter.setText(""+GlobalVars.smiter);
		edt_dt.setText(""+GlobalVars.dt);
		edt_a1.setText(""+GlobalVars.a1);
		edt_a2.setText(""+GlobalVars.a2);
		edt_edgeheight.setText(""+GlobalVars.edgeheight);		
		if(GlobalVars.isAnistropic){
			btn_onoff.setTextColor(0xFF00FF00);
			btn_onoff.setText("ON");
		}		
		// The on/off toggle takes effect immediately in GlobalVars and is not tied to Apply or
		// Cancel.
		btn_onoff.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(GlobalVars.isAnistropic){
					btn_onoff.setTextColor(0xFFFF0000);
					btn_onoff.setText("OFF");
					GlobalVars.isAnistropic = false;
				}else{
					btn_onoff.setTextColor(0xFF00FF00);
					btn_onoff.setText("ON");
					GlobalVars.isAnistropic = true;
				}
			}
		});
		btn_apply.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Every field must hold a valid number. parseInt and parseFloat throw
				// NumberFormatException on empty or malformed text, and then nothing is applied.
				// Apply leaves the dialog open.
				int iter, smiter, edgeheight;
				float dt, a1, a2;
				try{
					iter = Integer.parseInt(edt_iter.getText().toString());
					smiter = Integer.parseInt(edt_smiter.getText().toString());
					edgeheight = Integer.parseInt(edt_edgeheight.getText().toString());
					dt = Float.parseFloat(edt_dt.getText().toString());
					a1 = Float.parseFloat(edt_a1.getText().toString());
					a2 = Float.parseFloat(edt_a2.getText().toString());
				}catch(NumberFormatException e){e.printStackTrace(); return;}
				// Values reach GlobalVars only after all six parse. They are then passed to the
				// native side in the order iter, smiter, dt, a1, a2, edgeheight, which differs
				// from the parse order.
				GlobalVars.iter = iter;
				GlobalVars.smiter = smiter;
				GlobalVars.edgeheight = edgeheight;
				GlobalVars.dt = dt;
				GlobalVars.a1 = a1;
				GlobalVars.a2 = a2;	
				mScanImageView.jni.setADParams(GlobalVars.iter, GlobalVars.smiter, GlobalVars.dt, GlobalVars.a1, GlobalVars.a2, GlobalVars.edgeheight);				
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		});		
		btn_cancel.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				adlg.dismiss();
			}
		});
		adlg.show();
	}	

	/**
	 * Returns the screen to zoom mode: closes the measure, clear, snapshot and quick-setting
	 * panels and resets their button images. The quick-setting background depends on devType, as
	 * in its click handler.
	 */
	void ClearPopup() {		
		isMesure = false ;
		isClear = false ;
		
		isZoom = true ;
		btn_zoom.setImageResource(R.drawable.btn_tab_zoom_pressed);				
		
		ly_mesure.setVisibility(View.INVISIBLE);
		ly_clear.setVisibility(View.INVISIBLE);
		
		btn_show_mesure.setImageResource(R.drawable.btn_measure);
		btn_clear.setImageResource(R.drawable.btn_c);
		
		isQsetting = false ;				
		ly_bcsetting.setVisibility(View.INVISIBLE);
		
		if(GlobalVars.devType != 3){
			btn_qsetting.setBackgroundResource(R.drawable.btn_default);
		}
		else{
			btn_qsetting.setBackgroundResource(R.drawable.bg_list);
		}
	
		ly_snapshot.setVisibility(View.INVISIBLE);
		btn_snapshot.setImageResource(R.drawable.btn_camera);
	}


	/**
	 * Developer mode shows the diffusion, gamma, sigmoid and gray-map controls. Otherwise the
	 * gray-map button is made INVISIBLE rather than GONE, so it still takes up its space in the
	 * layout.
	 */
	public void setDevUI(){
		try{
			if(GlobalVars.isDevmode){
				btn_ad2d.setVisibility(View.VISIBLE);
				ly_gamma.setVisibility(View.VISIBLE);
				ly_sigmoid.setVisibility(View.VISIBLE);
				btn_graymap.setVisibility(View.VISIBLE);
			}else{
				btn_ad2d.setVisibility(View.GONE);
				ly_gamma.setVisibility(View.GONE);
				ly_sigmoid.setVisibility(View.GONE);
				btn_graymap.setVisibility(View.INVISIBLE);
			}
		}catch(Exception e){e.printStackTrace();}
	}
}
