package com.obbebex.hermionedroid_s3ph1r0th;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.socket.packets.CommandTable;
import com.obbebex.android.hermione.socket.packets.Packet;
import com.obbebex.android.hermione.utils.Log;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Settings screen for the device. Filter and graymap choices go into GlobalVars and are sent to
 * the device, and isAllowEmail and thermalidx are saved to the "DEVICE_SETTING" preferences when
 * the screen is destroyed. A firmware zip can also be copied from the assets and uploaded over
 * FTP.
 */
public class FullSettingActivity extends BaseActivity
{
	String my_file_name = "aaa.txt";
	private File createFileFromInputStream(InputStream inputStream) {
		try{
			File f = null;

				String filePath =getFilesDir().getAbsolutePath()+"/";

				f = new File(filePath + my_file_name);

				OutputStream outputStream = new FileOutputStream(f);
				byte buffer[] = new byte[1024];
				int length = 0;

				// Stops at the first read that returns 0 or less. The file aaa.txt in the files
				// directory is overwritten each call, and null is returned on an IOException.
				while((length=inputStream.read(buffer)) > 0) {
					outputStream.write(buffer,0,length);
				}
				outputStream.close();
				inputStream.close();
				Log.e("TimeCheck", "filePath Exist");
				return f;
		}catch (IOException e) {
			Log.e("TimeCheck", "filePath Exception"+e.getMessage()+ e.getStackTrace());
		}

		return null;
	}

	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		// Reads until -1 (end of stream). Neither stream is closed here; the caller closes both.
		while ((read = in.read(buffer)) != - 1) {
			out.write(buffer, 0, read);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bret=false;
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
		{
			// While content is shown, the first back press only clears isContent, and the layouts
			// are swapped back to the menu only on devType 2. The next press finishes the
			// activity.
			if(isContent){
				isContent=false;
				if(GlobalVars.devType == 2){
					ly_content.setVisibility(View.GONE);
					ly_menu.setVisibility(View.VISIBLE);
				}
			}else{
				finish();
			}
		}
		else
			bret = super.onKeyDown(keyCode, event);
		return bret;
	}

	boolean isContent=false;
	LinearLayout ly_menu,ly_content;

	@Override
	protected void onResume() 
	{
		super.onResume();
		GlobalVars.currentAct = this; //현재 Activity의 객체 설정.

		// Screen 해상도 받아오기.
		GlobalVars.metrics=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);

		//Screen 사이즈에 따른 폰트크기 최적화.
		if(GlobalVars.devType == 2){
			// The scale is taken from the shorter side, so rotating gives the same result:
			// 1920x1080 uses 1080 either way. The devType 2 branch and the other branch are
			// currently identical.
			if(GlobalVars.metrics.widthPixels>GlobalVars.metrics.heightPixels)
				GlobalVars.getDefaultScale(GlobalVars.metrics.heightPixels);
			else
				GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
		}
		else{
			if(GlobalVars.metrics.widthPixels>GlobalVars.metrics.heightPixels)
				GlobalVars.getDefaultScale(GlobalVars.metrics.heightPixels);
			else
				GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
		}

		Log.i("TimeCheck", "OnReSUME, TRY TO DELETE");

		//키보드가 실행이 되는데 이 현상을 막기 위해
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); 

		Log.e("TimeCheck", "                               onResume                          ");
		// Both onPause and onStop stamp pausetime, and onStop runs later, so the gap is measured
		// from the stop. For example, stopping at 5000 ms and resuming at 17000 ms gives 12000 >
		// 10000, which takes the SHOW PIN branch. Both branches only log.
		if(System.currentTimeMillis() - GlobalVars.pausetime > 10000) {
			Log.e("TimeCheck", "                               SHOW PIN                          ");

		}else
			Log.e("TimeCheck", "                               NO PIN                          ");
	}


	@Override
	protected void onStop() 
	{
		super.onStop();
		// This runs after onPause, so it overwrites that stamp with the later time.
		GlobalVars.pausetime = System.currentTimeMillis();
	}

	@Override
	protected void onPause() 
	{

		super.onPause();
		GlobalVars.pausetime = System.currentTimeMillis();
	}

	String fwName = "image-M1.03.01-20160628.zip";

	Handler FwUpHandler;

	/**
	 * Looks in the asset root for a name equal to fwName, ignoring case, and copies it to
	 * files/fw/. Handler codes: 0 means the copy finished, and 44 always carries an error String
	 * in obj.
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
		}

		for(int i=0; i<files.length; i++)
		{
			String fStr = files[i];
			if(fStr.equalsIgnoreCase(fwName))
			{
				try {

					// mkdir creates only this last level, which works because getFilesDir()
					// already exists.
					File dir = new File(getFilesDir().getAbsolutePath() +"/fw/");
					if(!dir.exists())
						dir.mkdir();

					java.io.InputStream in = assetManager.open(files[i]);
					// FileOutputStream truncates any earlier copy of the same name.
					OutputStream out = new FileOutputStream(getFilesDir().getAbsolutePath() +"/fw/" + fwName);
					copyFile(in, out);
					in.close();
					out.flush();
					out.close();
					FwUpHandler.sendEmptyMessage(0);

				}catch(Exception e) {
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
	 * The FTP work runs on its own thread because Android rejects network calls on the main
	 * thread. Results come back to FwUpHandler: what=1 on completion, and 44 with an error String
	 * otherwise.
	 */
	void ftpUpload(final String path){
		fclient = new FTPClient();
		Thread th = new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					fclient.connect("192.168.10.1", 21);

					fclient.login("root","<FTP_PASSWORD>");
					// Binary mode keeps the zip bytes unchanged; ASCII mode could rewrite line
					// endings.
					fclient.setType(FTPClient.TYPE_BINARY);
					fclient.changeDirectory("/tmp/");

					File uploadFile = new File(getFilesDir().getAbsolutePath() +"/fw/"+fwName);
					// The upload lands in /tmp/ on the server under the local file's name, which
					// is fwName.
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
	public class MyTransferListener implements FTPDataTransferListener {

		public void started() {
			// Transfer started
			Log.e("TimeCheck", "FTP SEND START");
		}

		public void transferred(int length) {
			Log.e("TimeCheck", "FTP SENING..." + length);
		}

		public void completed() {
			Log.e("TimeCheck", "FTP COMPLETE");
			try {
				// obj is sent as a byte array rather than a String, for example the bytes of
				// "/tmp/image-M1.03.01-20160628.zip".
				String str = "/tmp/"+fwName; // byte형 변경.
				Message msg = new Message();
				msg.what = 1;
				msg.obj =str.getBytes();
				FwUpHandler.sendMessage(msg);

				// disconnect(true) sends QUIT to the server before closing the socket.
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

		public void aborted() {
			Log.e("TimeCheck", "FTP ABORTED");
			try {
				String str = getString(R.string.DLG_MSG_FWUPDATE_ERR_ABORT);
				Message msg = new Message();
				msg.what = 44;
				msg.obj = str;
				FwUpHandler.sendMessage(msg);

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

		public void failed() {
			Log.e("TimeCheck", "FTP FAILED");
			try {
				String str = getString(R.string.DLG_MSG_FWUPDATE_ERR_FTP_FAIL);
				Message msg = new Message();
				msg.what = 44;
				msg.obj = str;
				FwUpHandler.sendMessage(msg);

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
	}


	/**
	 * Closes any open FTP session, then writes the settings with commit(), which is synchronous,
	 * so they are on disk before super.onDestroy().
	 */
	@Override
	protected void onDestroy() 
	{
		if(fclient!=null){
			if(fclient.isConnected()){
				try
				{
					fclient.disconnect(true);
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (FTPIllegalReplyException e)
				{
					e.printStackTrace();
				}
				catch (FTPException e)
				{
					e.printStackTrace();
				}
			}
		}

		SharedPreferences.Editor editor;
		SharedPreferences prefs;

		prefs = getSharedPreferences("DEVICE_SETTING", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putBoolean("isAllowEmail", GlobalVars.isAllowEmail);
		editor.putInt("thermalidx", GlobalVars.thermalidx);

		editor.commit();

		super.onDestroy();
	}

	View.OnClickListener graymapClick, filterClick;

	public void sendFilterOnOff()
	{
		Packet pktS = new Packet();

		pktS.setIdentifier(CommandTable.IDENTIFIER);
		pktS.setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		pktS.setTartgetId(CommandTable.TARGET_SERVER);
		pktS.setPacketType(CommandTable.PACKET_TYPE_FPGA_SEND);

		// Five-byte body: command 0x20, 0x01, DCR, DTGC and a trailing 0x00.
		ByteBuffer bodyS = ByteBuffer.allocate(5);
		bodyS.put((byte) 0x20); //사용자 명령
		bodyS.put((byte) 0x01); //enhance
		bodyS.put(GlobalVars.DCR);
		bodyS.put(GlobalVars.DTGC);
		bodyS.put((byte) 0x00);

		// array() returns the whole backing array, so the size equals the allocated capacity even
		// if fewer bytes were put.
		pktS.setBodySize(bodyS.array().length);
		pktS.setBody(bodyS.array());

		// With no control socket, the packet is dropped without notice.
		if(GlobalVars.controlSocket!=null)
			GlobalVars.controlSocket.SendData(pktS.toByte());
	}

	public void sendBWFilterOption()
	{
		Packet pktS = new Packet();

		pktS.setIdentifier(CommandTable.IDENTIFIER);
		pktS.setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		pktS.setTartgetId(CommandTable.TARGET_SERVER);
		pktS.setPacketType(CommandTable.PACKET_TYPE_FPGA_SEND);

		// 14 bytes: two command bytes and 0x00, then four rt/th pairs with 0x00 between them. The
		// last pair has no separator: 3 + 4*2 + 3 = 14.
		ByteBuffer bodyS = ByteBuffer.allocate(14);
		bodyS.put((byte) 0x1A); //BW 옵션명령
		bodyS.put((byte) 0x01); //BW 옵션명령

		bodyS.put((byte) 0x00); 

		bodyS.put(GlobalVars.Axial_black_rt);
		bodyS.put(GlobalVars.Axial_black_th);
		bodyS.put((byte) 0x00);   

		bodyS.put(GlobalVars.Axial_white_rt);
		bodyS.put(GlobalVars.Axial_white_th);
		bodyS.put((byte) 0x00);   

		bodyS.put(GlobalVars.Lateral_black_rt);
		bodyS.put(GlobalVars.Lateral_black_th);
		bodyS.put((byte) 0x00);  

		bodyS.put(GlobalVars.Lateral_white_rt);
		bodyS.put(GlobalVars.Lateral_white_th);

		pktS.setBodySize(bodyS.array().length);
		pktS.setBody(bodyS.array());

		if(GlobalVars.controlSocket!=null)
			GlobalVars.controlSocket.SendData(pktS.toByte());
	}

	LinearLayout ly_graymap;
	Button btn_gray_off,btn_gray_a,btn_gray_b,btn_gray_c,btn_gray_d,btn_gray_e,btn_gray_f,btn_gray_g,btn_gray_h,btn_gray_i;
	Button btn_lv_off, btn_lv_a, btn_lv_b, btn_lv_c, btn_lv_d, btn_lv_e;
	Handler scanHanlder;
	public void setGraymapTable()
	{
		graymapClick = new View.OnClickListener() {

			@Override
			public void onClick(View aV) {
				btn_gray_off.setBackgroundResource(R.drawable.btn_default);
				btn_gray_a.setBackgroundResource(R.drawable.btn_default);
				btn_gray_b.setBackgroundResource(R.drawable.btn_default);
				btn_gray_c.setBackgroundResource(R.drawable.btn_default);
				btn_gray_d.setBackgroundResource(R.drawable.btn_default);
				btn_gray_e.setBackgroundResource(R.drawable.btn_default);
				btn_gray_f.setBackgroundResource(R.drawable.btn_default);
				btn_gray_g.setBackgroundResource(R.drawable.btn_default);
				btn_gray_h.setBackgroundResource(R.drawable.btn_default);
				btn_gray_i.setBackgroundResource(R.drawable.btn_default);

				// Off and a both store 0. Button i has no case, so a click on it would only clear
				// all highlights.
				switch(aV.getId())
				{
				case R.id.btn_gray_off:
					btn_gray_off.setBackgroundResource(R.drawable.btn_default_off);
					GlobalVars.graymapid = 0;
					break;
				case R.id.btn_gray_a:
					btn_gray_a.setBackgroundResource(R.drawable.btn_default_off);
					GlobalVars.graymapid = 0;
					break;
				case R.id.btn_gray_b:
					btn_gray_b.setBackgroundResource(R.drawable.btn_default_off);
					GlobalVars.graymapid = 1;
					break;
				case R.id.btn_gray_c:
					btn_gray_c.setBackgroundResource(R.drawable.btn_default_off);
					GlobalVars.graymapid = 2;
					break;
				case R.id.btn_gray_d:
					btn_gray_d.setBackgroundResource(R.drawable.btn_default_off);
					GlobalVars.graymapid = 3;
					break;
				case R.id.btn_gray_e:
					btn_gray_e.setBackgroundResource(R.drawable.btn_default_off);
					GlobalVars.graymapid = 4;
					break;
				case R.id.btn_gray_f:
					btn_gray_f.setBackgroundResource(R.drawable.btn_default_off);
					GlobalVars.graymapid = 5;
					break;
				case R.id.btn_gray_g:
					btn_gray_g.setBackgroundResource(R.drawable.btn_default_off);
					GlobalVars.graymapid = 6;
					break;
				case R.id.btn_gray_h:
					btn_gray_h.setBackgroundResource(R.drawable.btn_default_off);
					GlobalVars.graymapid = 7;
					break;
				}

				// Message 3 tells the scan handler to pick up the new setting. It is skipped when
				// no scan handler is set.
				if(GlobalVars.scanHanlder != null)
					GlobalVars.scanHanlder.sendEmptyMessage(3);
			}
		};

		filterClick = new View.OnClickListener() {

			@Override
			public void onClick(View aV) {

				btn_lv_off.setBackgroundResource(R.drawable.btn_default);
				btn_lv_a.setBackgroundResource(R.drawable.btn_default);
				btn_lv_b.setBackgroundResource(R.drawable.btn_default);
				btn_lv_c.setBackgroundResource(R.drawable.btn_default);
				btn_lv_d.setBackgroundResource(R.drawable.btn_default);
				btn_lv_e.setBackgroundResource(R.drawable.btn_default);

				switch(aV.getId())
				{
				case R.id.btn_lv_off:
					btn_lv_off.setBackgroundResource(R.drawable.btn_default_off);
					GlobalVars.filteridx = 0;
					break;
				case R.id.btn_lv_a:
					btn_lv_a.setBackgroundResource(R.drawable.btn_default_off);
					GlobalVars.filteridx = 1;
					break;
				case R.id.btn_lv_b:
					btn_lv_b.setBackgroundResource(R.drawable.btn_default_off);
					GlobalVars.filteridx = 2;
					break;
				case R.id.btn_lv_c:
					btn_lv_c.setBackgroundResource(R.drawable.btn_default_off);
					GlobalVars.filteridx = 3;
					break;
				case R.id.btn_lv_d:
					btn_lv_d.setBackgroundResource(R.drawable.btn_default_off);
					GlobalVars.filteridx = 4;
					break;
				case R.id.btn_lv_e:
					btn_lv_e.setBackgroundResource(R.drawable.btn_default_off);
					GlobalVars.filteridx = 5;
					break;
				}

				// Applied before the scan handler is notified, so the handler sees the new filter
				// values.
				GlobalVars.setFilterSetting(GlobalVars.filteridx);

				if(GlobalVars.scanHanlder != null)
					GlobalVars.scanHanlder.sendEmptyMessage(3);
			}
		};

		//그레이맵
		ly_graymap = (LinearLayout) findViewById(R.id.ly_graymap);
		btn_gray_off = (Button) findViewById(R.id.btn_gray_off);
		btn_gray_a = (Button) findViewById(R.id.btn_gray_a);
		btn_gray_b = (Button) findViewById(R.id.btn_gray_b);
		btn_gray_c = (Button) findViewById(R.id.btn_gray_c);
		btn_gray_d = (Button) findViewById(R.id.btn_gray_d);
		btn_gray_e = (Button) findViewById(R.id.btn_gray_e);
		btn_gray_f = (Button) findViewById(R.id.btn_gray_f);
		btn_gray_g = (Button) findViewById(R.id.btn_gray_g);
		btn_gray_h = (Button) findViewById(R.id.btn_gray_h);
		btn_gray_i = (Button) findViewById(R.id.btn_gray_i);

		// Off and i are hidden, so in practice graymap clicks come only from a to h.
		btn_gray_off.setVisibility(View.GONE);
		btn_gray_i.setVisibility(View.GONE);

		btn_gray_off.setOnClickListener(graymapClick);
		btn_gray_a.setOnClickListener(graymapClick);
		btn_gray_b.setOnClickListener(graymapClick);
		btn_gray_c.setOnClickListener(graymapClick);
		btn_gray_d.setOnClickListener(graymapClick);
		btn_gray_e.setOnClickListener(graymapClick);
		btn_gray_f.setOnClickListener(graymapClick);
		btn_gray_g.setOnClickListener(graymapClick);
		btn_gray_h.setOnClickListener(graymapClick);
		btn_gray_i.setOnClickListener(graymapClick);

		//필터
		btn_lv_off = (Button) findViewById(R.id.btn_lv_off);
		btn_lv_a = (Button) findViewById(R.id.btn_lv_a);
		btn_lv_b = (Button) findViewById(R.id.btn_lv_b);
		btn_lv_c = (Button) findViewById(R.id.btn_lv_c);
		btn_lv_d = (Button) findViewById(R.id.btn_lv_d);
		btn_lv_e = (Button) findViewById(R.id.btn_lv_e);

		btn_lv_off.setOnClickListener(filterClick);
		btn_lv_a.setOnClickListener(filterClick);
		btn_lv_b.setOnClickListener(filterClick);
		btn_lv_c.setOnClickListener(filterClick);
		btn_lv_d.setOnClickListener(filterClick);
		btn_lv_e.setOnClickListener(filterClick);

		//필터
		switch(GlobalVars.filteridx)
		{
		case 0:
			btn_lv_off.setBackgroundResource(R.drawable.btn_default_off);
			break;
		case 1:
			btn_lv_a.setBackgroundResource(R.drawable.btn_default_off);
			break;
		case 2:
			btn_lv_b.setBackgroundResource(R.drawable.btn_default_off);
			break;
		case 3:
			btn_lv_c.setBackgroundResource(R.drawable.btn_default_off);
			break;
		case 4:
			btn_lv_d.setBackgroundResource(R.drawable.btn_default_off);
			break;
		case 5:
			btn_lv_e.setBackgroundResource(R.drawable.btn_default_off);
			break;
		}

		//그레이맵
		switch(GlobalVars.graymapid)
		{
		// For 0, both off and a are highlighted, matching the click handler where both map to 0.
		// Off is hidden, so only a shows it.
		case 0:
			btn_gray_off.setBackgroundResource(R.drawable.btn_default_off);
			btn_gray_a.setBackgroundResource(R.drawable.btn_default_off);
			break;
		case 1:
			btn_gray_b.setBackgroundResource(R.drawable.btn_default_off);
			break;
		case 2:
			btn_gray_c.setBackgroundResource(R.drawable.btn_default_off);
			break;
		case 3:
			btn_gray_d.setBackgroundResource(R.drawable.btn_default_off);
			break;
		case 4:
			btn_gray_e.setBackgroundResource(R.drawable.btn_default_off);
			break;
		case 5:
			btn_gray_f.setBackgroundResource(R.drawable.btn_default_off);
			break;
		case 6:
			btn_gray_g.setBackgroundResource(R.drawable.btn_default_off);
			break;
		case 7:
			btn_gray_h.setBackgroundResource(R.drawable.btn_default_off);
			break;
		}
	}
}
