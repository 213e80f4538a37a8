package com.obbebex.hermionedroid_s3ph1r0th;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.dao.HermioneDAO;
import com.obbebex.android.hermione.dao.PatientInformation;
import com.obbebex.android.hermione.socket.ControlPacketListener;
import com.obbebex.android.hermione.socket.ControlSocket;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.socket.packets.DopplerParam;
import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.socket.packets.Packet;
import com.obbebex.android.hermione.utils.DEFINE;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.widget.TestScanView;
import java.util.ArrayList;
import java.util.List;

/**
 * Scan screen that handles slider changes, clicks and the data and control packets from the
 * device.
 */
public class TestActivity extends BaseActivity implements 
SeekBar.OnSeekBarChangeListener,View.OnClickListener,DataPacketListener,ControlPacketListener
{
	
	public static Context ctx;
	boolean isFirst=true;

    
    LinearLayout ly_progress;
    TextView txt_seek;
    Thread initThread;
    
    TextView txt_gain;
    SeekBar seek_gain;
    TextView txt_contrast,txt_bright,txt_drange;
    SeekBar seek_contrast,seek_bright;
    SeekBar section1,section2,section3,section4;
    TextView txt_sec1,txt_sec2,txt_sec3,txt_sec4;
    SeekBar seek_rewind;
    
    boolean isTGC =false;
    boolean isFetal =false;
    boolean isDR =false;
  
    LinearLayout ly_tgc;
    SeekBar vseek_bar;
    LinearLayout diag_ly;
    LinearLayout ruler_ly;
    FrameLayout line_ly;
    FrameLayout image_ly;
    FrameLayout scale_ly;
    DiagView mDiagView;
    SideRuler mSideRuler;
    LineView mLineView;
    int RUNMODE=0;
    TextView txt_title;
    boolean isClient =false;
    
    Button btn_rewind; 
    
    LinearLayout ly_ctl;
    LinearLayout ly_clear,ly_dummy;
    LinearLayout ly_mesure,ly_fetal;
    LinearLayout ly_doppler;
    
    Button btn_all_del;
    Button btn_Del;
    Button btn_Text_Del;
    Button btn_line_Add;
    Button btn_line_Angle;
    Button btn_Text;
    Button btn_show_fetal;
    Button btn_circle_add;
    
    
    Button btn_bpd;
    Button btn_hc;
    Button btn_fl;
    Button btn_ac;
    Button btn_crl;
    
    ImageButton btn_tgc;
    ImageButton btn_fsetting;
    ImageButton btn_Mesure;

    
    Dialog mDlg;
    Dialog pDlg;
    List<PatientInformation> patients;
    
    Button btn_live;
    Button btn_ready;
    ImageButton btn_patient;
    
    Button btn_fullsetting;
	
    Button btn_graymap;
    LinearLayout ly_graymap,ly_preset;
    
    ImageButton btn_qsetting;

    
    LinearLayout ly_qsetting;
    LinearLayout ly_drange;
    
    ImageView img_p1,img_p2,img_p3;
    ImageView img_dir_top,img_dir_measure,img_dir_clear,
    img_dir_tgc,img_dir_snapshot,img_dir_bot_fetal,img_dir_dr;
    
    ImageButton  btn_drange;
    Button btn_ly_close,btn_preset;
    
    ViewPager mPager;
	PagerAdapter mPagerAdapter;

    long currtime;
    private TestScanView mScanImageView;
    
    
    ArrayList<FrameData> rewindList; 
    
    ImageButton gain_left,gain_right;
    ImageButton bright_left,bright_right,contrast_left,contrast_right;
    ImageButton tgc1_left,tgc1_right,tgc2_left,tgc2_right;
    ImageButton tgc3_left,tgc3_right,tgc4_left,tgc4_right;
    ImageButton dr_left,dr_right;
    ImageButton seek_left,seek_right;
    ImageButton btn_record,btn_snapshot,btn_clear;
    
    Button btn_gamma0,btn_gamma1,btn_gamma2,btn_gamma3;
    
    View.OnClickListener gammaClickListener;
    
    ScaleView mScaleView;
    
	/**
	 * Builds the scan screen, restores the saved device settings and starts the device start-up
	 * thread. The layout differs for device type 2.
	 */
	public void InitUI()
	{        
		final int screenWidth = GlobalVars.metrics.widthPixels;
        final int screenHeight = GlobalVars.metrics.heightPixels;
        
        Log.e("TimeCheck","1  "+(System.currentTimeMillis()-currtime));
        ImageButton btn_back = (ImageButton)findViewById(R.id.btn_back);
        if(btn_back != null)
        {
        	btn_back.setVisibility(View.VISIBLE);
        	btn_back.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// In run mode 1, CallmTeresa runs before the leave dialog is shown.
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
    		  if (GlobalVars.dao == null) {
    			GlobalVars.dao = new HermioneDAO(ctx);
    			GlobalVars.dao.open();
			}
      		  patients = GlobalVars.dao.getAllPatients();
      		  // Message 3 is sent three times, 100 ms apart. An interrupted sleep is only printed,
      		  // so all three sends still happen.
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

        // Any missing view here skips the rest of the block. ly_preset and ly_graymap can then
        // stay null, which is why they are checked before use below.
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

        // Device type 2 gets the quick-setting panel, the pointer images, the TGC and DR panels
        // and the pager. The TGC and DR fields are only assigned on this path.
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
    	
    		// Returning true consumes every touch on the open panel, so it never reaches the views
    		// behind it.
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
    	    
    	    btn_tgc.setOnClickListener(new View.OnClickListener() {
				
    	    	@Override
    	    	public void onClick(View v) {
    	    										
    	    		// Opening TGC always closes the DR panel, so at most one of the two is open.
    	    		// The panel is kept INVISIBLE while it is positioned, then shown.
    	    		if(isTGC == false)			
    	    		{				
    	    			ly_tgc.setVisibility(View.INVISIBLE);
    	    			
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
    		   
    			   // Opening DR closes TGC, mirroring the TGC button.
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
    						   // The panel stays INVISIBLE while it is moved so it is laid out but
    						   // not seen at its old position.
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
    	
    	   
    	   img_p1.setVisibility(View.GONE);
    	   img_p2.setVisibility(View.GONE);
    	   img_p3.setVisibility(View.GONE);
    	      	  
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
    	    							
    	    		// A page change sends message 3 before updating the page indicator.
    	    		GlobalVars.scanHanlder.sendEmptyMessage(3);
    	    		setImagePage(position);
    	    	}
    	    	});   	    
        }
        
        // The measure and clear panels consume their touches for the same reason.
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
        btn_rewind = (Button)findViewById(R.id.btn_rewind);
        btn_rewind.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SaveRewind(false);
			}
		});
        btn_rewind.setVisibility(View.GONE);
        
        mScanImageView = new TestScanView(this,"Main");
        mScanImageView.setListener(this);
        mScanImageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        image_ly.addView(mScanImageView);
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
        
        
        mSideRuler = new SideRuler(this, mScanImageView,controlHander);    
        mSideRuler.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

        ruler_ly.addView(mSideRuler);   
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
			public void run()
			{
			   int p[] =new int[2]; 
			   image_ly.getLocationOnScreen(p); 
			   GlobalVars.surfacex=p[0];
			   GlobalVars.surfacey=p[1];
			}
		});
        
        // The scan view is sized to the full screen metrics, not to the image_ly bounds.
        mScanImageView.setSize(screenWidth,screenHeight);
        
        
           
        btn_live = (Button)findViewById(R.id.btn_live);
        btn_live.setOnClickListener(this);

        btn_ready = (Button)findViewById(R.id.btn_ready);
        btn_ready.setText("RECONNECT");
        // Reconnect closes and drops any current control socket before a new one is created and
        // started.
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
        
        
        
        btn_live.setVisibility(View.VISIBLE);
        // Live is shown and Ready hidden, and Live stays disabled at this point in setup.
        btn_ready.setVisibility(View.GONE);
        
        btn_patient = (ImageButton)findViewById(R.id.btn_show_patient);
        if(btn_patient != null)
        {
        	btn_patient.setVisibility(View.VISIBLE);
			btn_patient.setOnClickListener(this);
        }
          
		seek_gain = (SeekBar)findViewById(R.id.seek_gain);
		seek_gain.setOnSeekBarChangeListener(this);
		
		seek_gain.setMax(100);
		
		 gain_left = (ImageButton)findViewById(R.id.gain_left);
		 gain_right = (ImageButton)findViewById(R.id.gain_right);
		
		 gain_left.setOnClickListener(arrowClickListener);
		 gain_right.setOnClickListener(arrowClickListener);
		 
		 txt_gain = (TextView)findViewById(R.id.txt_gain);
		 
		 if(GlobalVars.devType != 2)
		 {
		 	 btn_fsetting = (ImageButton)findViewById(R.id.btn_fsetting);
			 btn_fsetting.setOnClickListener(this);	
			 ly_dummy = (LinearLayout)findViewById(R.id.ly_dummy);
			 ly_dummy.setVisibility(View.GONE);
			 
			 // Each gamma button highlights itself, resets the other three and sets a graymap id
			 // with its gamma and sigmoid. The pairs are 0 → 1.0, 1 → 1.6, 2 → 2.0, and 3 → 1.5
			 // with sigmoid 7.4. Message 3 is sent after any click, including an unmatched id.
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
			btn_fullsetting = (Button)findViewById(R.id.btn_fsetting);
			btn_fullsetting.setOnClickListener(this);	
		 }
		    btn_record = (ImageButton)findViewById(R.id.btn_record);
		    btn_snapshot = (ImageButton)findViewById(R.id.btn_snapshot);
		    
		    txt_title =(TextView)findViewById(R.id.txt_title);
		    
		    btn_record.setOnClickListener(this);
		    btn_snapshot.setOnClickListener(this);
		    
		    btn_Mesure.setOnClickListener(this);
		    
		    btn_circle_add.setOnClickListener(this);
		    btn_line_Add.setOnClickListener(this);
		    btn_line_Angle.setOnClickListener(this);
		    btn_Del.setOnClickListener(this);
		    btn_Text.setOnClickListener(this);
		    btn_Text_Del.setOnClickListener(this);
		    btn_all_del.setOnClickListener(this);      
		    Log.e("TimeCheck","2  "+(System.currentTimeMillis()-currtime));
        // The order matters: the scan view is raised first, then the control layer, so the
        // controls stay above the image.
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
            
        section1.setOnSeekBarChangeListener(this);
        section2.setOnSeekBarChangeListener(this);
        section3.setOnSeekBarChangeListener(this);
        section4.setOnSeekBarChangeListener(this);
                     
        ImageButton btn_play = (ImageButton)findViewById(R.id.btn_qplay);
        btn_play.setVisibility(View.VISIBLE);
        btn_play.setOnClickListener(this);
        
        // The handlers are published globally here. The page-change and gamma listeners send
        // through GlobalVars.scanHanlder and rely on this assignment.
        GlobalVars.controlHander  =controlHander;
        
        GlobalVars.scanHanlder  = scanHanlder;
        
        
        txt_drange = (TextView)findViewById(R.id.txt_drange);
        vseek_bar = (SeekBar)findViewById(R.id.seek_drange);
        vseek_bar.setMax(11);
        vseek_bar.setOnSeekBarChangeListener(this);
           
        
        btn_live.setEnabled(false);
        
        btn_clear = (ImageButton)findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(this);
            
        Log.e("TimeCheck","4  "+(System.currentTimeMillis()-currtime));
           
        // Restore the last saved device settings
    	SharedPreferences prefs = getSharedPreferences("DEVICE_SETTING", MODE_PRIVATE);
    	GlobalVars.depth = prefs.getInt("Depth", (int) GlobalVars.depth);
    	GlobalVars.fl = prefs.getInt("FL",GlobalVars.fl);
    	GlobalVars.tgc[0] = prefs.getInt("TGC1",GlobalVars.tgc[0]);
    	GlobalVars.tgc[1] = prefs.getInt("TGC2",GlobalVars.tgc[1]);
    	GlobalVars.tgc[2] = prefs.getInt("TGC3",GlobalVars.tgc[2]);
    	GlobalVars.tgc[3] = prefs.getInt("TGC4", GlobalVars.tgc[3]);
    	// tgcb reads the same TGC1..TGC4 keys as tgc, with the just-loaded tgc values as fallback.
    	// Either way, tgcb ends up equal to tgc.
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
    	
    	
    	
		// The frame length must match the lines and samples just restored. For example, 128 lines
		// by 512 samples gives 65536 bytes plus the header. This call has to happen before the
		// init thread below starts traffic.
		DEFINE.ChangeFrameLength((GlobalVars.lines * GlobalVars.samples )+ DEFINE.FRAME_HEADER_LENGTH);
    	// These values are stored as int and narrowed to byte here. A stored 200 comes back as
    	// -56, so only -128..127 survives the round trip unchanged.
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
    	// DCR and DTGC are forced on every start, whatever was saved.
    	GlobalVars.DCR[0] = 1;
		GlobalVars.DTGC[0] = 1;
        		
    	Gson gson = new Gson();
		// A missing or empty "dopplerParam" entry yields a default DopplerParam; otherwise the
		// stored JSON is parsed.
		String json = prefs.getString("dopplerParam", "");
		if(json==null || json.equals(""))
			GlobalVars.dopplerParam = new DopplerParam();
		else
			GlobalVars.dopplerParam = gson.fromJson(json, DopplerParam.class);
    	 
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
    	// The DR slider runs from 0 to 11 in 6 dB steps from 30 dB. For example, dr 60 gives
    	// progress 5 and dr 96 gives 11. Integer division maps 63 to 5 as well.
    	vseek_bar.setProgress((GlobalVars.dr-30)/6);
		txt_drange.setText(GlobalVars.dr+"db");
		    	
		
		// The rewind list starts empty, with the rewind seek bar at max 0.
		rewindList = new ArrayList<>();  
	
		txt_seek = (TextView)findViewById(R.id.txt_seek);
		seek_rewind = (SeekBar)findViewById(R.id.seek_rewind);
		ly_progress = (LinearLayout)findViewById(R.id.ly_progress);
		txt_seek.setVisibility(View.VISIBLE);
		seek_rewind.setVisibility(View.VISIBLE);
		// The progress row starts INVISIBLE so it takes part in the first layout, and the post
		// below then sets it GONE.
		ly_progress.setVisibility(View.INVISIBLE);
		seek_rewind.setMax(0);
		seek_rewind.setProgress(0);
		seek_rewind.setOnSeekBarChangeListener(this);

        
		// This backup is taken only after the saved settings are restored, so it holds the
		// restored values.
		GlobalVars.backupVars();
		pDlg = new Dialog(this);
    	
    	
    	// Talk to the device over the control socket, then kick off socket start and data init
    	new Thread(){
    		
        	public void run() {
        		super.run();
        		 
        		try
        		 {      
        			 // Only the non-client path rebinds the existing socket's handlers to this
        			 // activity and sends a keep-alive before the firmware read.
        			 if(GlobalVars.isClient == false)
        			 {
        				GlobalVars.controlSocket.setHandler(TestActivity.this,TestActivity.this,controlHander,scanHanlder,ctx);
	        			Packet packet = new Packet();
	        			packet.WriteKeepAlive();
	        			GlobalVars.controlSocket.SendData(packet.toByte());
	        			
        			 }
	        		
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
    				// Messages 20 and then 9997 go out on every path: on success, from this catch,
    				// and from the outer catch. They are spaced 100 ms and 500 ms apart. Keep the
    				// three copies in step.
    				try
    				{
    					Packet packet = new Packet();	
						packet.ReadFW();
						GlobalVars.controlSocket.SendData(packet.toByte());
    					// This gives the device 200 ms to answer the firmware request before
    					// fw_version is read.
    					sleep(200);
    					Log.d("TimeCheck","fw_version:["+GlobalVars.fw_version+"]");
    					// The version text is reduced to digits by removing every "M" and ".", so
    					// "M1.2.3" becomes "123" and parses to 123. A null version or leftover
    					// non-digits throw here, and the catch below handles them.
    					String fw = GlobalVars.fw_version;
    					fw = fw.replace(new String("M"), "");
    					fw = fw.replace(new String("."), "");
    					Log.d("TimeCheck","fw:"+fw);
    					Log.d("TimeCheck","fw_version:["+GlobalVars.fw_version+"]");
						int fw_int = Integer.parseInt(fw);
						Log.d("TimeCheck","fw_int:"+fw_int);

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
        
		// In client mode the button reads Freeze, and setFreeze runs before setLive.
		if(GlobalVars.isClient)
		{
			btn_live.setText(getString(R.string.BTN_FREEZE));
			setFreeze();
			setLive();
		}
		if(LoginActivity.mDlg != null)
			LoginActivity.mDlg.dismiss();
        
        Log.e("TimeCheck","5  "+(System.currentTimeMillis()-currtime));
		scanHanlder.sendEmptyMessage(14);
		
		// The same slider and label sync as above, repeated after message 14 is sent. Setting
		// progress here also calls this activity's onProgressChanged.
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
        	// SeekBar only notifies its listener when the value actually changes. Setting 1 first
        	// makes the real contrast value below trigger onProgressChanged even when it equals
        	// the current progress, for example 0 after 0.
        	seek_contrast.setProgress(1);
        	seek_contrast.setProgress(GlobalVars.GetContrastProgress());
        	txt_contrast.setText(GlobalVars.GetContrastString());
    	}
		
		// Gain is kept as 0..255 and shown as 0..100 percent. For example, 128 gives 50.19, which
		// truncates to 50.
		float per = ((float)GlobalVars.gain/(float)255*(float)100);
		seek_gain.setProgress((int)per);	
		txt_gain.setText((int)per+"%");
		

		setDevUI();
		
        btn_show_fetal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// On device types other than 2, this button only opens the fetal panel. On type 2
				// it toggles the panel.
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
        
        btn_bpd.setOnClickListener(fetalClickListener);
        btn_hc.setOnClickListener(fetalClickListener);
        btn_fl.setOnClickListener(fetalClickListener);
        btn_ac.setOnClickListener(fetalClickListener);
        btn_crl.setOnClickListener(fetalClickListener);
      
		ly_progress.post(new Runnable() {
			
			@Override
			public void run() {
				ly_progress.setVisibility(View.GONE);
				btn_rewind.setVisibility(View.GONE);
			}
		});
		
		if (GlobalVars.devType != 2)
    	{
			try
			{
				SetPresetUI();
			}catch (Exception e) {
				e.printStackTrace();
	      	}
			
			btn_Mesure.setVisibility(View.VISIBLE);
			
			// On these device types, Measure is shown but disabled and drawn at 30% opacity.
			btn_Mesure.setEnabled(false);
			btn_Mesure.setAlpha(0.3f);
    	}
        else
        {
        	mPagerAdapter.ChangeViewStatus();
        	
        	btn_Mesure.setVisibility(View.GONE);
        }
       
        try
		{
			// Both branches restore LastPreset, defaulting to 0. When the stored index is out of
			// range for arrPreset, the lookup throws and setFilterSetting is skipped.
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
        
        // The brightness and contrast arrows exist only where those sliders are wired. Device type
        // 2 hides snapshot instead.
        if (GlobalVars.devType != 2)
    	{
        	bright_left.setOnClickListener(arrowClickListener);
            bright_right.setOnClickListener(arrowClickListener);
            contrast_left.setOnClickListener(arrowClickListener);
            contrast_right.setOnClickListener(arrowClickListener);
    	}
    	else
    	{
    		btn_snapshot.setVisibility(View.GONE);
    	}

		SetEnable(true);
	}
	
}
