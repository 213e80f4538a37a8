package com.obbebex.hermionedroid_s3ph1r0th;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.dao.SnapshotInformation;
import com.obbebex.android.hermione.socket.ControlPacketListener;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.utils.AES256Cipher;
import com.obbebex.android.hermione.utils.DEFINE;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.utils.SnapshotUtils;
import com.obbebex.android.hermione.widget.TestScanView;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, DataPacketListener, ControlPacketListener {

	private TestScanView mScanImageView;
	boolean isLive = true;
	boolean isFinish = false;

	public static Context ctx;
	
	ImageButton btn_record;
	
	static Date currentTime;


    FTPClient fclient;
    Thread dd;
    Dialog mDlg;
    Dialog playDlg;
    FrameData snapData;

    SideRuler mSideRuler;
	LineView mLineView;
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void recordInit_16()
	{
		currentTime = new Date();
    	if(GlobalVars.patientInfo == null){
    		Toast.makeText(this, getString(R.string.TOAST_NOT_ASSIGN), Toast.LENGTH_SHORT).show();		
    	}else{
	        //용량체크
	        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
	        // Both factors are cast to long before multiplying so large volumes don't overflow
	        // int. For example, 1,000,000 free blocks of 4096 bytes is 4,096,000,000 bytes, which
	        // is past Integer.MAX_VALUE.
	        long size = (long)stat.getFreeBlocks() *  (long)stat.getBlockSize();
			Log.e("TimeCheck", "FreeSize : " + size / (1024 * 1024) + " mb");
			
	        // Recording starts only when free space is at least twice recordSize in MiB. A
	        // recordSize of 100 needs 209,715,200 bytes free.
	        if( size < (1024L*1024L)*GlobalVars.recordSize*2L){
	        	// Any dialog already open is dismissed first, so only one message dialog is shown
	        	// at a time.
	        	if( mDlg != null ){
	        		mDlg.dismiss();
	        		mDlg = null;
	        	}    
        		mDlg = new Dialog(ctx);
                showSimpleMessage(getString(R.string.DLG_TITLE_PROBLEM), getString(R.string.DLG_MSG_NOT_FREESPACE), mDlg);
                // Clears the recording flag and resets the button so the UI does not show a
                // recording that never started.
                GlobalVars.isRecording = false;
    			btn_record.setImageResource(R.drawable.btn_record);
	        }else{	        
		            //디렉토리 생성
		        	String dirPath = ctx.getFilesDir().getAbsolutePath() + "/";
		            File filePath = new File(dirPath);
		            
		            Locale systemLocale = ctx.getResources().getConfiguration().locale;
	            	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",systemLocale);
		            // The name has one-second resolution. A second recording started within the
		            // same second gets the same name as the first.
		            String FileName = df.format(currentTime) + ".hcm";	            
		            
		            GlobalVars.fileCacheItem = new File(dirPath + FileName);
		            
		            
		            if (!filePath.exists()) {
		                filePath.mkdirs();
		            }
		            
		            
		            try {
		                //파일 생성
		            	Log.i("GlobalVars.fileCacheItem.exists()", GlobalVars.fileCacheItem.exists()+"");
		            	// An existing file with the same name is removed so createNewFile starts
		            	// from an empty file. The delete() calls inside the log lines also run.
		            	if(GlobalVars.fileCacheItem.exists()) {
		            		Log.i("GlobalVars.fileCacheItem.delete()", GlobalVars.fileCacheItem.delete()+"");
							GlobalVars.fileCacheItem.delete();
		            		Log.i("GlobalVars.fileCacheItem.delete()", GlobalVars.fileCacheItem.delete()+"");
		            	}
		            	GlobalVars.fileCacheItem.createNewFile();
		            	
		            	GlobalVars.fOutputStream = new RandomAccessFile(GlobalVars.fileCacheItem, "rw");

		            	//헤더 정보 쓰기
		            	synchronized(GlobalVars.fOutputStream){
			            	// The header always starts at offset 0.
			            	GlobalVars.fOutputStream.seek(0);
			        		// The 8-byte prefix is a 2-byte little-endian length, the 4 ASCII
			        		// bytes "HEAL", then 0x05 and 0x04.
			        		ByteBuffer buff = ByteBuffer.allocate(8);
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
				            	
				            	// The study file is created when it is missing or is not a regular
				            	// file, so the read below has something to open.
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
				                // With Base64.DEFAULT the encoded text is about 4/3 of the file
				                // size plus line breaks. A 3000-byte study becomes 4000 characters
				                // before newlines are added.
				                String encode = Base64.encodeToString(filebyte, Base64.DEFAULT);

				                json.put("StudyDCM", encode);
								Log.e("TimeCheck", "Study filebyte:" + filebyte.length);
								Log.e("TimeCheck", "Study encodebyte:" + encode.length());

			        			json.put("Brightness", GlobalVars.bright);		                            	
					            json.put("Contrast", GlobalVars.contrast);		                            	
					            json.put("GraymapID", GlobalVars.graymapid);	
					            
					            // Runs before GlobalVars.scale is read into the header.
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
		            			byte[] encData = AES256Cipher.AES_Encode(json.toString(), "YOUR_32_CHARACTER_AES_KEY_HERE!!").getBytes();
		            			
		            			// The byte order must be set before putShort, or the length would
		            			// be written big-endian.
		            			buff.order(ByteOrder.LITTLE_ENDIAN);
		            			// The length counts the encrypted payload plus the 6 bytes after
		            			// the length field ("HEAL" and the two marker bytes). A 1000-byte
		            			// payload stores 1006. Only the low 16 bits of the sum are kept.
		            			buff.putShort((short)(encData.length+6));
		    					Log.i("TimeCheck", "RECORD HEADER SIZE"  + (encData.length+6));
		            			buff.put("HEAL".getBytes()); 
		    					buff.put((byte)0x05);
		    					buff.put((byte)0x04);
		    					
		    					GlobalVars.fOutputStream.write(buff.array());
		    	            	
		    					buff.clear();
		    	            	
		    					GlobalVars.fOutputStream.write(encData);
			        		}catch(Exception e){
			        			e.printStackTrace();
			        		}
		            	}
		            }
		            catch (FileNotFoundException fe) { fe.printStackTrace(); }
		            catch (IOException ie) { ie.printStackTrace(); }
	        }
    	}
	}
	
	Thread initThread;

	/**
	 * Snapshots are loaded off the UI thread. Message 13 is posted to scanHanlder when the load is
	 * done.
	 */
	void ListDialog(){		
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
	
	
	List<SnapshotInformation> snapshots;
	@Override
	protected void onPause() {		
		super.onPause();

		Log.e("TimeCheck","          onPause     MAIN        fx:" + GlobalVars.fx+"fy:" + GlobalVars.fy);		
		
		GlobalVars.pausetime = System.currentTimeMillis();
		
		// A live scan is frozen whenever the activity leaves the foreground.
		if(isLive){
			
			goFreeze();
			setFreeze();
		}			
		
		if(mScanImageView!=null) mScanImageView.setPause(true);
		GlobalVars.isMainPause = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if(GlobalVars.isActMgr){
			GlobalVars.isActMgr = false;
			
			if(playDlg!=null){
				playDlg.dismiss();
			}
		}
		
		GlobalVars.currentAct = this;
		GlobalVars.scanHanlder = scanHanlder;
		
		GlobalVars.controlHander = controlHander;
		
		GlobalVars.isMainPause = false;
		
		GlobalVars.metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);		

		if(GlobalVars.devType == 2)
        {
        	// The default scale always comes from the shorter screen side, so rotation does not
        	// change it. On a 1920x1080 display, 1080 is used.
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
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		//LOAD일때 재생 리스트가 필요하지요...
		if(play_list!=null){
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
				GlobalVars.setFilterSetting(GlobalVars.filteridx);
				mScanImageView.setFirst(true);
				RewindSeek( seek_rewind.getProgress()-1, false);
				scanHanlder.sendEmptyMessage(3);				
				
				mScanImageView.setPause(false);
				
				mScanImageView.syncScale();
				for(int i=0;i<3;i++)
				{
					mLineView.ScaleChange();	
				}
				
				
			}
				
			
			
		setDevUI();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
	}

	
	@Override
	protected void onStop() {
		super.onStop();
		GlobalVars.pausetime = System.currentTimeMillis();
	}

	@Override
	protected void onDestroy() {
		if(dd != null) {
			dd.interrupt();
			dd = null;
		}

		// Presets are saved as nested JSON arrays, indexed in the same order as arrPreset: probe
		// type, then app preset, then user preset.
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
		// A probetype of -1 skips the preset lookup, which would otherwise call get(-1).
		if (GlobalVars.probetype != -1)
		{
			editor.putBoolean("PresetChanged", GlobalVars.arrPreset.get(GlobalVars.probetype).get(GlobalVars.curr_preset_app).get(GlobalVars.curr_preset_user).CheckChanged());
			editor.putInt("LastProbe", GlobalVars.probetype);
		}
		editor.putInt("LastPreset", GlobalVars.curr_preset_user);
		editor.putInt("thermalidx", GlobalVars.thermalidx);
		Gson gson = new Gson();
		// The Doppler flag is cleared before serializing, so restored parameters always start with
		// Doppler off.
		GlobalVars.dopplerParam.isDoppler = false;
		String json = gson.toJson(GlobalVars.dopplerParam);
		editor.putString("dopplerParam", json);
		
		
		editor.commit();

		editor = getSharedPreferences("filterIndex", Activity.MODE_PRIVATE).edit();
		editor.putInt("filterIndex", GlobalVars.filteridx);
		editor.putInt("favIndex", GlobalVars.faveIdx);
		editor.commit();
		
		mScanImageView.setClose();
		isFinish = true;
		if(initThread != null) {
			initThread.interrupt();
			initThread = null;
		}
		
		// RecordStop runs under the fileCacheItem lock so the recording file is finalized as one
		// step.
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
			// The freeze command is sent before closing. The 50 ms pause comes before the socket
			// thread is interrupted. Any exception, including a null controlSocket, is only
			// logged, and the globals are cleared either way.
			GlobalVars.controlSocket.sendFreezeScanCommand();
			GlobalVars.controlSocket.setClose(true);
			Thread.sleep(50);
			GlobalVars.controlSocket.interrupt();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		GlobalVars.controlSocket = null;
		GlobalVars.scanThread = null;
		GlobalVars.MainAlive = false;
		
		Log.e("TimeCheck", "GlobalVars.MainAlive:" + GlobalVars.MainAlive);
		
		if(fclient != null && fclient.isConnected()){
			try {
				// With true, ftp4j sends QUIT before closing the connection.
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
		
		if(GlobalVars.broadsender != null){
			GlobalVars.broadsender.setClose();
			GlobalVars.broadsender.interrupt();
			GlobalVars.broadsender = null;	
		}

		Log.e("TimeCheck", "ON_DESTROY MAIN GlobalVars.MainAlive:" + GlobalVars.MainAlive);
		// super.onDestroy is called last, after all shared state has been saved and released.
		super.onDestroy();
	}	

	
	
	ArrayList<FrameData> rewindList;	

	SeekBar seek_rewind;
	
	int currPosition = 0;
	
	
    ListView play_list = null;
    

	@Override
	public void RecordDataRecieved(FrameData data) {  //데이터 받을떄마다 화면 반영한다.
		// A frame with cdata but no bdata takes a copy of the bdata from the frame just before
		// currPosition. When currPosition is 0 it wraps to the last entry, so with 50 frames it
		// uses index 49. rewindList must not be empty and that entry must carry bdata.
		if (data.cdata != null && data.bdata == null) {
			int setPos;
			if (currPosition-1 < 0) {
				setPos = rewindList.size()-1;
			} else {
				setPos = currPosition-1;
			}
			FrameData tempData = rewindList.get(setPos);
			// The array is cloned so the new frame does not share the stored frame's buffer.
			data.bdata = (byte[]) tempData.bdata.clone();
			// Only a stored frame without cdata is replaced by the merged frame, and that marks
			// the freeze as ready.
			if(tempData.cdata == null){
				snapData = data;
				rewindList.set(setPos , data);
				GlobalVars.isFreezeReady = true;
			}
		} else {
			GlobalVars.isFreezeReady = false;
			addData(data);
		}
		
		// While live and not in Doppler, snapData always follows the newest frame.
		if(GlobalVars.isLive && !GlobalVars.dopplerParam.isDoppler){
			snapData = data;
		}
		
		
	}

	/**
	 * Uses the static ctx and currentTime, so recordInit_16 must have set currentTime for this
	 * recording.
	 */
	public static void RecordStop(int ok_cancel) {  //녹화완료시 녹화 완료창 띄우기.        
		SnapshotUtils.RecordStop(ctx, ok_cancel, currentTime);
		
    }
	
	
	public void setFreeze(){setFreeze(false);}

}
