package com.obbebex.hermionedroid_s3ph1r0th;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.socket.packets.DopplerParam;
import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.widget.TestScanView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;

/**
 * Plays back a recorded scan file. It swaps the global imaging settings for the ones stored in the
 * recording and writes the saved values back when the screen is left.
 */
public class RecordPlayerActivity extends BaseActivity implements DataPacketListener{
	Bitmap bm;
	RecordExtractor extractor;
	PlayerThread pth;
	Thread dd;
	boolean isCancel = false;
	boolean isPause = true;
	boolean isFinish = false;
	boolean isQsetting = false;
	
	Dialog mDlg;
	
	public static Context ctx;
	
	ImageButton btn_clear;
	Button btn_graymap;
	Button btn_live;
	Button btn_preset;
	ImageButton btn_qsetting;
	ImageButton btn_record;
	ImageButton btn_show_mesure;
	ImageButton dr_left;
	ImageButton dr_right;
	LinearLayout ly_clear;
	LinearLayout ly_drange;
	LinearLayout ly_dummy;
	LinearLayout ly_graymap;
	LinearLayout ly_mesure;
	LinearLayout ly_preset;
	LinearLayout ly_qsetting;
	LinearLayout ly_tgc;
	ScaleView mScaleView;
	private TestScanView mScanImageView;
	SideRuler mSideRuler;
	SeekBar section1;
	SeekBar section2;
	SeekBar section3;
	SeekBar section4;
	ImageButton tgc1_left;
	ImageButton tgc1_right;
	ImageButton tgc2_left;
	ImageButton tgc2_right;
	ImageButton tgc3_left;
	ImageButton tgc3_right;
	ImageButton tgc4_left;
	ImageButton tgc4_right;
	SeekBar vseek_bar;
	
	// VARS FOR BACKUPS
	int backup_bright;
	int backup_probeType;
	float backup_contrast;
	/**
	 * These defaults are what gets written back to GlobalVars if no recording was ever loaded. The
	 * fields without an initializer restore as 0 or false.
	 */
	float backup_gamma = 1;
	float backup_sigmoid = 0;
	float backup_sigcenter = 0.5f;
	int backup_grayMin = 0;
	int backup_grayMax = 255;
	boolean backup_grayUseOffsetMin = false;
	boolean backup_grayUseOffsetMax = false;
	int backup_currPreset = 0;
	int backup_graymapid;
	DopplerParam backup_doppParam;
		
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.e("TimeCheck", "onRestart");
	}

	@Override
	protected void onDestroy() {
		// Playback threads are stopped before the globals are restored, so no further frame is
		// drawn while settings are being switched back.
		destroyMediaProjection();
		GlobalVars.isCapture = false;
		GlobalVars.isCaptureMulti = false;
		GlobalVars.isPlayer = false;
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
		
		mScanImageView.setClose();
		pth = null;
		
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
		 GlobalVars.dopplerParam = null;
		 // The live Doppler settings are replaced by the saved ones. When Doppler was active, they
		 // are pushed to the native side again so its overlay reappears.
		 GlobalVars.dopplerParam = backup_doppParam.copy();
		 Log.e("TimeCheck", "isDoppler:"+GlobalVars.dopplerParam.isDoppler);
		 if(GlobalVars.dopplerParam.isDoppler) {
			GlobalVars.jni.setDopplerParams(GlobalVars.dopplerParam.roix, GlobalVars.dopplerParam.roiy, true, true, GlobalVars.dopplerParam.steer_degree);
			GlobalVars.jni.setDrawDoppler(true);
		}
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
	 * The Doppler parameters go to the native side only once per activity instance, on the first
	 * byte frame, and the view is frozen at that point.
	 */
	boolean isDoppFirst = true;
	@Override
	public void imagePacketRecieved(Bitmap buffer) {
		try {
			mSideRuler.setFL(GlobalVars.fl);
			mSideRuler.setDp((int)GlobalVars.depth);
			bm = buffer;
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void imagePacketRecievedByte(FrameData buffer, int time) {
		try {
			mSideRuler.setFL(GlobalVars.fl);
			mSideRuler.setDp((int)GlobalVars.depth);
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
			mScanImageView.renderFrameByte(buffer, 0);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void exceptionWhileProcessingThePacket(Exception e) {
		
	}

	@Override
	protected void onResume() {
		Log.e("TimeCheck", "onResume");
		GlobalVars.currentAct = this;
		
		GlobalVars.metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);
		// Both device types take the shorter screen side as the scale basis. For example, a
		// 1080x1920 display uses 1080.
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
		
		if(mScanImageView != null){
			if(GlobalVars.isChangeDensity){
				GlobalVars.isChangeDensity = false;
				mScanImageView.ClearDeque();
			}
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
		GlobalVars.pausetime = System.currentTimeMillis();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GlobalVars.pausetime = System.currentTimeMillis();
		// Playback is paused only if it is running, so that isPause, the thread state and the play
		// icon stay in agreement.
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
		
		if(mScanImageView != null) {
			mScanImageView.setPause(true);
		}
	}	
	
	@Override
	public void onBackPressed() {
			Log.e("TimeCheck", "onBackPressed");
			super.onBackPressed();
			// When a measure or clear panel is open, back only closes the popups. Otherwise the
			// saved settings are restored, playback is stopped and the screen finishes.
			if(ly_mesure.isShown() || ly_clear.isShown()){
				ClearPopup();
			} else {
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
	
	void ClearPopup() {
		if(GlobalVars.devType == 2) {
			isQsetting = false;
			ly_qsetting.setVisibility(View.GONE);
			btn_qsetting.setBackgroundResource(R.drawable.btn_default);
		} 
		
		HideLayout();
	}
	
	/**
	 * Panels are hidden both directly and through runOnUiThread, so the call also takes effect
	 * when made from a worker thread. Device type 2 hides a different set of panels.
	 */
	public void HideLayout() {
		Log.e("TimeCheck", "HideLayout");
		if(GlobalVars.devType != 2) {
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
	 * The rule is that when true, the TGC and range controls are usable and measure and clear are
	 * not. False inverts this. On device type 2, only the sliders and arrow buttons change.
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

	@Override
	public void RecordDataRecieved(byte[] data) {
		
	}

	@Override
	public void RecordDataRecieved(FrameData data) {
		
	}

	@Override
	public byte[] frameAveDataRecieved(byte[] preData, byte[] data) {
		return null;
	}
	
    /**
     * Loads the recording's settings into GlobalVars and returns true only on success. Every
     * exception is logged and yields false.
     */
    public boolean ExtractRecordFile(String path) {
		try {
			File readFile = new File(path);
			Log.e("TimeCheck", "readfile_isFile:"+readFile.isFile());
			Log.e("TimeCheck", "readfile.length:"+readFile.length());
			RandomAccessFile raf = new RandomAccessFile(readFile, "r");
			Log.e("TimeCheck", "raf.length:"+raf.length());
			raf.seek(0);
			
			extractor = new RecordExtractor();
			// If the extractor fails, a dialog is shown and the method returns before any global
			// is overwritten or any backup field is set.
			if (!extractor.ExtractRecordFile(ctx, raf, 0, 0, 0).equals("true")) {
				Dialog mDlg = new Dialog(ctx);
				showSimpleMessage(getString(R.string.DLG_TITLE_PLAYER), getString(R.string.DLG_MSG_PLAY_ERR), mDlg);
				raf.close();
				return false;
			}
			
			// Each global is saved into its backup field just before it is overwritten, so that
			// leaving the player can put it back.
			backup_bright = GlobalVars.bright;
			GlobalVars.bright = extractor.bright;
			
			backup_probeType = GlobalVars.probetype;
			GlobalVars.probetype = extractor.probeType;
			
			backup_graymapid = GlobalVars.graymapid;
			GlobalVars.graymapid = extractor.graymapID;
			
			
			// Clamp contrast to [0.5, 1.5]
			backup_contrast = GlobalVars.contrast;
			// Values below 0.5 become 0.5 and values above 1.5 become 1.5; for example, 2.0
			// becomes 1.5 and 0.3 becomes 0.5. The final else is reached only for NaN, since NaN
			// fails every comparison, and it then yields 1.0.
			if (extractor.contrast >= 0.5f && extractor.contrast <= 1.5f) {
				GlobalVars.contrast = extractor.contrast;
			} else if (extractor.contrast < 0.5f) {
				GlobalVars.contrast = 0.5f;
			} else if (extractor.contrast > 1.5f) {
				GlobalVars.contrast = 1.5f;
			} else {
				GlobalVars.contrast = 1f;
			}
			
			// Out-of-range gamma falls back to 1.0
			backup_gamma = GlobalVars.gamma;
			// A value outside [0.5, 2.0], or NaN, is replaced by 1.0 rather than clamped. For
			// example, 3.0 becomes 1.0.
			if (extractor.gamma >= 0.5f && extractor.gamma <= 2.0f) {
				GlobalVars.gamma = extractor.gamma;
			} else {
				GlobalVars.gamma = 1.0f;
			}
			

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
		return false;
	}

	@Override
	public void requestChangeDepth(double depth) {
	}
}
