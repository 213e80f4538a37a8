package com.obbebex.hermionedroid_s3ph1r0th;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.socket.ControlPacketListener;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.socket.packets.Packet;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.widget.TestScanView;

import it.sauronsoftware.ftp4j.FTPClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Test screen that renders incoming frames and exposes sliders and filter dialogs; image and
 * control packets arrive through the listener callbacks it implements.
 */
public class TestActivity extends BaseActivity implements OnSeekBarChangeListener , OnClickListener,DataPacketListener,ControlPacketListener{
	
	
	/**
	 * Static, and used as the owner context for every filter dialog built below.
	 */
	public static Context ctx;

	
	
	Dialog InitDlg;
	
	private TestScanView mScanImageView;
	SideRuler mSideRuler;

    TextView txt_bright,txt_contrast;
    SeekBar seek_rewind;
    TextView txt_gain,txt_drange,txt_sec1,txt_sec2,txt_sec3,txt_sec4,txt_seek;
    /**
     * Cleared by the first rendered frame and never set back here.
     */
    boolean isFirst = true;
    
    
    public boolean isFreeze = false;
    int vPos = 0;
    /**
     * Frames still to arrive before the init dialog closes; 5 closes it on the sixth frame
     * received while it shows.
     */
    int waitCnt = 5;
    
    /**
     * Shared by all filter dialogs, so opening one replaces any other.
     */
    Dialog adlg;

	/**
	 * Only user drags are handled; programmatic setProgress calls do nothing here.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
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
			// Sliders in this group only update local values and labels; the device is told on
			// release in onStopTrackingTouch.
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
			case R.id.seek_drange:
				// Maps progress to 30 plus 6 per step, e.g. 0 gives 30 and 5 gives 60.
				int dr = 30+(progress*6);
				txt_drange.setText(dr + "db");
				GlobalVars.dr = dr;
				break;
			case R.id.seek_rewind:
				vPos = progress;
				// Shown 1-based against max + 1, so progress 0 with max 99 reads "1/100".
				txt_seek.setText(vPos + 1 + "/"+ (seek_rewind.getMax()+1));
				RewindSeek(progress);
				break;
			case R.id.seek_gain:
				txt_gain.setText(progress + "%");
				// Scales percent to 0..255 and truncates, e.g. 100 gives 255 and 50 gives 127.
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
		switch (seekBar.getId()) {
		case R.id.seek_drange:
			
			break;	
		default:
			break;
		}
		
	}

	/**
	 * Device updates are sent once on release rather than on every progress step.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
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
			// The range in dB travels in arg1 of the message.
			Message msg = new Message();
			msg.what = 16;
			msg.arg1 = GlobalVars.dr;
			controlHander.sendMessage(msg);
			break;
		case R.id.seek_rewind:
			// Seeking replays stored frames, so it only applies while frozen.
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
	 * Copies the firmware archive from the assets root into files/fw/ and reports to FwUpHandler:
	 * 0 on success, 44 with a message string on any failure.
	 */
	void fwCopy(){
		AssetManager assetManager = getAssets();
		String[] files = null;
		try {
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
		for(int i=0; i<files.length; i++){
			// The name match ignores case; if no asset matches, nothing is copied and nothing is
			// reported.
			if(files[i].equalsIgnoreCase("image-M1.03.01-20160628.zip")){
				try {
					File dir = new File(getFilesDir().getAbsolutePath()+"/fw/");
					if(!dir.exists()){
						// Creates only the last level; the files directory itself already exists.
						dir.mkdir();
					}
					InputStream in = assetManager.open(files[i]);
					OutputStream out = new FileOutputStream(getFilesDir().getAbsolutePath()+"/fw/image-M1.03.01-20160628.zip");
					copyFile(in, out);
					in.close();
					out.flush();
					out.close();
					FwUpHandler.sendEmptyMessage(0);
				} catch (Exception e) {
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
	
	FTPClient fclient;
	/**
	 * Uploads the copied archive from files/fw/ in binary mode. Runs on its own thread because
	 * Android forbids network I/O on the main thread.
	 */
	void ftpUpload(final String path){
		fclient = new FTPClient();
		Thread th =  new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					fclient.connect("192.168.10.1", 21);
					fclient.login("root", "<ftp-password>");
					// Binary mode keeps the archive bytes unchanged in transit.
					fclient.setType(FTPClient.TYPE_BINARY );
					fclient.changeDirectory("/tmp/");
					File uploadFile = new File(getFilesDir().getAbsolutePath()+"/fw/image-M1.03.01-20160628.zip");
					fclient.upload(uploadFile, new MyTransferListener());
				} catch (Exception e) {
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
	
	ScaleView mScaleView;
	
	public void setMarkerPosition() {
		mScaleView.setMarkerPosition();
		
	}
	
	/**
	 * Copies until end of stream in 1 KiB chunks. It closes neither stream; the caller does.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}


	
///////////////////////// Filter options  
	
	/**
	 *  Sends BW filter options 
	 */
	public void sendBWFilterOption() 
	{
   	 	// Nothing is sent when there is no control socket; the packet is built and dropped.
   	 	Packet packet = new Packet();
   	 	packet.WriteFilterOption();
		
        if (GlobalVars.controlSocket != null) 
        {
			GlobalVars.controlSocket.SendData(packet.toByte());
		}
	}
 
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

	int recvCnt = 0;

	/**
	 * Image packet callback: stops recording once the record file exceeds
	 * the size limit, then renders the frame.
	 */
	@Override
	public void imagePacketRecievedByte(FrameData buffer,int size)
	{
		try {
			
			// Holds the cache file's lock while reading its length, so the size check and the stop
			// act on one state.
			if(GlobalVars.isRecording && GlobalVars.fileCacheItem != null)
			{
				synchronized (GlobalVars.fileCacheItem) 
				{

					long fileSize= GlobalVars.fileCacheItem.length();
					GlobalVars.currRecSize =fileSize;
					
						
					// recordSize is in MiB; the long cast keeps the product from overflowing int,
					// e.g. 10 gives 10485760 bytes.
					if(fileSize> (long)GlobalVars.recordSize*1048576)
					{
						Log.e("TimeCheck", "RecordStop:" + fileSize + "  >  " + ((long)GlobalVars.recordSize*1048576) );
						RecordStop(1);
					}
				}
			}

			// Rendering runs after the size check, so the frame that triggers the stop is still
			// drawn.
			mScanImageView.renderFrameByte(buffer, size);

			isFirst = false;
			////////////ruler
			if(isFreeze){					
				mSideRuler.setFL(GlobalVars.fl);
				mSideRuler.setDp((int)GlobalVars.depth);
			}

			if(InitDlg != null)
				if(InitDlg.isShowing())
				{
					// After a dismissal waitCnt ends at 2, since it is set to 3 and then
					// decremented below.
					if(waitCnt<1)
					{
						InitDlg.dismiss();
						InitDlg=null;
						waitCnt = 3;
					}
					waitCnt--;
				}
			
			hideWaitWheel();
			
			// Counts 0..6, so messages 3 and 12 go out on every seventh frame rather than on each
			// one.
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
		return null;
	}

	@Override
	public void requestChangeDepth(double depth) {
	}
	
	/**
	 * Opens the non-modal parameter dialog at the top left, filled from GlobalVars.
	 */
	void showAniD2D(){

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// Cancels any dialog still open so that only one filter dialog exists at a time.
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

		edt_iter.setText(""+GlobalVars.iter);
		edt_smiter.setText(""+GlobalVars.smiter);
		edt_dt.setText(""+GlobalVars.dt);
		edt_a1.setText(""+GlobalVars.a1);
		edt_a2.setText(""+GlobalVars.a2);
		edt_edgeheight.setText(""+GlobalVars.edgeheight);

		// Only the ON state is set here; when off, the button keeps the layout's own text.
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
		
		btn_apply.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// An empty or non-numeric field throws NumberFormatException; fields parsed before
				// it stay stored in GlobalVars and the native call is skipped.
				GlobalVars.iter = Integer.parseInt(edt_iter.getText().toString());
				GlobalVars.smiter = Integer.parseInt(edt_smiter.getText().toString());
				GlobalVars.edgeheight = Integer.parseInt(edt_edgeheight.getText().toString());
				GlobalVars.dt = Float.parseFloat(edt_dt.getText().toString());
				GlobalVars.a1 = Float.parseFloat(edt_a1.getText().toString());
				GlobalVars.a2 = Float.parseFloat(edt_a2.getText().toString());

				// The native filter receives the values only on Apply; the ON/OFF toggle alone
				// does not call it.
				mScanImageView.jni.setADParams(GlobalVars.iter, GlobalVars.smiter,GlobalVars.dt,GlobalVars.a1,GlobalVars.a2,GlobalVars.edgeheight);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		});
		
		btn_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The keyboard is hidden for each field before the dialog closes.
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
		
		
		adlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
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
		
		// A touch outside closes the dialog and runs the dismiss listener above.
		adlg.setCanceledOnTouchOutside(true);
		adlg.show();
		
	}
	
	/**
	 * Same pattern as showAniD2D for the KYU parameters; the flag and values go together in one
	 * native call.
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
				
				GlobalVars.kyuiter = Integer.parseInt(edt_iter.getText().toString());
				GlobalVars.kyusmiter = Integer.parseInt(edt_smiter.getText().toString());
				// Depth is parsed as an integer and the parameter as a float, matching the fields
				// shown from GlobalVars.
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
	 * Same pattern as showAniD2D for the bilateral parameters.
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
					// Each toggle also sends message 3 so the view reflects the new state at once.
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
				GlobalVars.biiter = Integer.parseInt(edt_iter.getText().toString());
				GlobalVars.bifwidth = Integer.parseInt(edt_fwidth.getText().toString());
				GlobalVars.bisigdomain = Float.parseFloat(edt_sigdomain.getText().toString());
				GlobalVars.bisigrange = Float.parseFloat(edt_sigrange.getText().toString());
				
				// The flag passed here is isBilateral, which this dialog's toggle does not change.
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
	
}
