/*
 * Runs the app's entry screen: onCreate loads process-wide state into GlobalVars, including asset
 * files, colour and threshold tables, fetal tables, server and preset settings, screen scale and
 * the DAO, then shows a password panel. After login, buttons open patient info, the worklist or
 * send list (handled by worklisthandler), or start a scan. A scan pings the control server, opens
 * a ControlSocket through hHandler, and launches TestActivity once hHandler gets code 28. Both
 * handlers run on the main thread and take messages from background threads. They share mDlg, th,
 * isStart and isReturned. Files passed in by ACTION_VIEW are copied into internal storage,
 * recorded as snapshots and opened through code 51.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtador.bshermione.bsalgo.ImageDecoder;
import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.dao.ClinicianInformation;
import com.obbebex.android.hermione.dao.HermioneDAO;
import com.obbebex.android.hermione.dao.PatientInformation;
import com.obbebex.android.hermione.dao.SnapshotInformation;
import com.obbebex.android.hermione.dao.StudyInformation;
import com.obbebex.android.hermione.socket.ControlPacketListener;
import com.obbebex.android.hermione.socket.ControlSocket;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.socket.DicomServerInfo;
import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.socket.packets.Packet;
import com.obbebex.android.hermione.utils.DEFINE;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.widget.CustomButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Registered as both control and data listener for the ControlSocket built in hHandler case 0. Of
 * the data callbacks, only exceptionWhileSendingCommand has a body. Connection progress arrives as
 * hHandler message codes instead; codes 1, 28 and 46 are not sent by anything in this class, and
 * hHandler itself is the handler given to the socket.
 */
public class LoginActivity extends BaseActivity implements ControlPacketListener,DataPacketListener {
	Context ctx;
	Dialog dlg;
	TextView txt_ssid,txt_findpasswd;
	LinearLayout ly_login,ly_loggedin;
	EditText edt_id,edt_pw;
	CustomButton btn_login,btn_pinfo,btn_start,btn_client;
	List<ClinicianInformation> mClinicianList;
	InputMethodManager mImm;
	/**
	 * Loaded in onCreate and reloaded by worklist case 0. The login migration walks indices 0 to
	 * psize-1, so psize must match the list read in onCreate.
	 */
	List<PatientInformation> patients;
	List<SnapshotInformation> snapshots;

	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	String regid;

	/**
	 * Progress dialog for the DICOM send thread in worklisthandler case 4. That thread posts
	 * what=0 messages carrying the progress text to its handler.
	 */
	BaseActivity.PmsgDialog pmsgDialog; 

	/**
	 * One shared dialog slot for every progress, error and info dialog in this class. Each flow
	 * dismisses the previous dialog before creating a new one. Because the field is static, a
	 * second instance of this activity would reuse the same slot.
	 */
	public static Dialog mDlg;
	ImageButton btn_setting;
	TextView txt_freespace,txt_usage;
	UsageView useView;
	LinearLayout view_usage ;

	/**
	 * Path of the intent's data URI for ACTION_VIEW launches. The import thread reads it after
	 * onCreate returns.
	 */
	String sPath = null;
	int reconCnt = 0;


	/**
	 * Deletes depth-first: children first, then the directory itself. Returns false at once when
	 * the path does not exist. Results of deleting the children are not checked; only the final
	 * delete decides the return value.
	 */
	public static boolean deleteDirectory(File path) {
		if( path.exists() ) {
			File[] files = path.listFiles();
			for(int i=0; i<files.length; i++) {
				if(files[i].isDirectory()) {
					deleteDirectory(files[i]);
				}
				else {
					files[i].delete();
				}
			}
		}
		else
		{
			return false;
		}
		// File.delete fails on a directory that is not empty, so any child that could not be
		// removed makes this return false.
		return( path.delete() );

	}




	/**
	 * Copies the database file from a fixed internal path into a folder on external storage.
	 * onCreate calls this only when GlobalVars.isDevmode is set.
	 */
	public void backupDB(){
		File folder = new File("/data/data/com.obbebex.hermionedroid_veterinary/databases/hermione.db");
		String save_file = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Sonon300c/hermione.db";
		GlobalVars.copyFile(folder,save_file);
	}

	/**
	 * Runs on its own thread, so callers never block. The control server IP is turned into an int
	 * by lookupHost. The thread then asks for a Wi-Fi route to that host until the request
	 * succeeds or 3 seconds pass. The outcome is only logged and changes no state.
	 */
	void	CheckNetwork(){
		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

					// stime stays fixed at the start and etime is refreshed on each pass. An
					// attempt that finishes 3001 ms after start therefore gives up with a failure
					// log. Retries run back to back with no pause.
					long etime = System.currentTimeMillis();
					long stime = System.currentTimeMillis();
					int iadd;
					// When the host cannot be resolved, lookupHost returns -1 and that value is
					// passed to requestRouteToHost as it is.
					iadd = lookupHost(mSettings.getmControlServerIp());
					boolean ret=false;
					while(!ret)
					{
						ret = conMgr.requestRouteToHost(ConnectivityManager.TYPE_WIFI, iadd);
						etime = System.currentTimeMillis();
						if(etime-stime>3000)
						{
							Log.e(TAG, "requestRouteToHost2:"+"fail");
							return;
						}
						if(ret)Log.e(TAG, "requestRouteToHost2:"+"success");
					}
				}catch(Exception e){Log.e("PacketRecv", "ERR  CHeck NETWORK");
				e.printStackTrace();}

			}
		});
		th.start();    
	}

	WorkListADT workListADT;
	SendListADT sendListADT;
	/**
	 * Runs the worklist and send-list flows. Code 0 picks worklist item arg1 and starts a scan.
	 * Code 1 closes dlg. Codes 2 and 5 show the worklist and send-list dialogs. Code 3 shows a
	 * connection error. Code 4 sends the pending DICOM files of send item arg1. Code 6 rebuilds
	 * the send list after a send.
	 */
	Handler worklisthandler = new Handler() 
	{   public void handleMessage(Message msg) 
	{
		super.handleMessage(msg);
		switch (msg.what) {
		case 0: {
			// The native decoder is given the chosen item's idx and the DICOM directory. The path
			// it returns becomes the study path stored below.
			String path = GlobalVars.jni.setWorkItem(GlobalVars.arrWorkItem.get(msg.arg1).idx,GlobalVars.DicomDirPath);

			Log.e(TAG, "path:" + path);
			Log.e(TAG, ""+GlobalVars.arrWorkItem.get(msg.arg1).PatientName);

			patients = GlobalVars.dao.getAllPatients();
			boolean isExsist = false;
			WorkItem item  = GlobalVars.arrWorkItem.get(msg.arg1);
			GlobalVars.currWorkItem = item;
			// A patient matches only when both PatientID and AnimalName are equal. The first match
			// becomes GlobalVars.patientInfo.
			for(int i =0;i<patients.size();i++)
			{								
				if(patients.get(i).getPatientID().equals(item.PatientID) && patients.get(i).getAnimalName().equals(item.AnimalName))
				{
					Log.e(TAG, ":"+patients.get(i).getName() +":"+item.AnimalName);
					isExsist = true;
                    GlobalVars.patientInfo = patients.get(i);
					
					break;
				}
			}
			// The patient is already known: the study is updated when its StudyPID exists and
			// created otherwise, then the scan starts. Returning here keeps the patient record
			// from being created twice.
			if(isExsist)
			{
				StudyInformation studyInformation = new StudyInformation();
				studyInformation.setPath(path);
				studyInformation.setPatientName(item.PatientName);
				studyInformation.setPID(item.PatientID);				
				studyInformation.setPetName(item.AnimalName);
				studyInformation.setStudyName(item.Description);
				studyInformation.setStudyID(item.StudyPID);
				// The first series ID is the study ID with ".1" appended; for example, "4711"
				// becomes "4711.1".
				studyInformation.setSeries1ID(item.StudyPID+".1");

				if(GlobalVars.dao.getStudyInfo(item.StudyPID)!=null)
				{
					StudyInformation nstudyInformation = GlobalVars.dao.updateStudyInfo(studyInformation);					
					Log.e(TAG, "Exsist :" +  item.StudyPID+":"+nstudyInformation.getStudyID());
				}
				else
				{
					Log.e(TAG, ":" +  item.StudyPID+ ": Create");
					GlobalVars.dao.createStudyInfo(studyInformation);	
				}
				StartScan();

				return;
			}

			// Create a PatientRecord Object
			PatientInformation mCurrentPatientRecord = new PatientInformation();

			//Insert patient demographic information
			mCurrentPatientRecord.setFirstName(item.PatientName);
			mCurrentPatientRecord.setLastName("");
			mCurrentPatientRecord.setClinician(item.Operator);
			mCurrentPatientRecord.setFacility("");
			// Gender "m" or "M" is stored as "0" and "f" or "F" as "1". Any other value leaves
			// gender unset on the new record.
			if(item.Gender.equals("m")||item.Gender.equals("M"))
			{
				mCurrentPatientRecord.setGender(String.valueOf(0));
			}
			else if(item.Gender.equals("f")||item.Gender.equals("F"))
			{
				mCurrentPatientRecord.setGender(String.valueOf(1));
			}
			mCurrentPatientRecord.setPatientID(item.PatientID);
			mCurrentPatientRecord.setStudyID(item.StudyPID);

			mCurrentPatientRecord.setAnimalName(item.AnimalName);

			// Create patient
			GlobalVars.dao.createPatientInfo(mCurrentPatientRecord);
			// The new record becomes the current patient before its study is created and the scan
			// starts.
			GlobalVars.patientInfo = mCurrentPatientRecord;


			StudyInformation studyInformation = new StudyInformation();
			studyInformation.setPath(path);
			studyInformation.setPatientName(item.PatientName);
			studyInformation.setPID(item.PatientID);		
			studyInformation.setPetName(item.AnimalName);
			studyInformation.setStudyName(item.Description);
			studyInformation.setStudyID(item.StudyPID);
			studyInformation.setSeries1ID(item.StudyPID+".1");
			GlobalVars.dao.createStudyInfo(studyInformation);

			StartScan();

		}
		break;
		case 1: 
		{
			// Code 1 is the second code given to showWorkListDialog in cases 2 and 5, alongside
			// this handler.
			dlg.dismiss();
		}
		break;
		case 2: 
		{
		
		
			// Any worklist or send-list dialog still open is closed before a new one replaces it.
			if(dlg != null) {
				dlg.dismiss();
				dlg = null;
			}

			workListADT = new WorkListADT(ctx, R.layout.worklist_row, GlobalVars.arrWorkItem,null);

			dlg = new Dialog(ctx);		

			// The dialog gets codes 0 and 1 and this handler, so choosing a row leads to case 0
			// above.
			showWorkListDialog("WorkList",getString(R.string.BTN_CANCEL),0,1, worklisthandler,dlg,workListADT);



		}
		break;
		case 3: 
		{
			if(mDlg != null) {
				mDlg.dismiss();
			}

			mDlg = new Dialog(ctx);

			showSimpleMessage("Error","Cannot Connect to Server \n Please check network and server status.",mDlg);
		}
		break;
		case 4: 
		{
			// isPACSReachable is set by background ping-plus-DicomServerTest threads. When it is
			// false, sending is skipped and case 3 shows the error instead.
			if(GlobalVars.isPACSReachable == false){
				worklisthandler.sendEmptyMessage(3);
				return;
			}

			if(mDlg != null) {
				mDlg.dismiss();
				mDlg= null;
			} 
			mDlg = new Dialog(LoginActivity.this);				
			pmsgDialog = new PmsgDialog(ctx, getString(R.string.DLG_PROGRESS_TITLE),"Dicom sending...",mDlg,false);

			// Copied into a final local so the send thread can read the row index after msg is
			// recycled.
			final int sendidx = msg.arg1;
			Thread th = new Thread(){

				@Override
				public void run() {
					super.run();

					// Only send records not yet sent are loaded. Each one with status "false" goes
					// to DicomSend. A success is saved as "true"; a failure stays "false" and is
					// picked up by the next send.
					List<SendItem> arrSendItem = GlobalVars.dao.getAllSendNotSendInfo(GlobalVars.sendWorkItem.get(sendidx).StudyPID);	
					Log.e(TAG, GlobalVars.sendWorkItem.get(sendidx).StudyPID+" arrSendItem Size:"+arrSendItem.size());
					for(int i=0;i<arrSendItem.size();i++)
					{
						SendItem senditem = arrSendItem.get(i);
						if(senditem.getStatus().equals("false"))
						{
							boolean ret =GlobalVars.jni.DicomSend(senditem.getPath());
							if(ret==true){
								senditem.setStatus("true");
								GlobalVars.dao.updateSendInfo(senditem);
								Log.e(TAG, "DicomFileSend Result:"+ret);
							}
						}


						// Progress is posted for every record, whether or not it was sent. The
						// third of five records shows "Dicom sending...\n3/5".
						Message msg = new Message();
						msg.what = 0;
						msg.obj = "Dicom sending...\n"+(i+1)+"/"+arrSendItem.size();
						pmsgDialog.getHandler().sendMessage(msg);	
						Log.e(TAG, "Dicom sending... "+i+arrSendItem.size()+":"+senditem.getPath());
					}

					// When the loop ends, case 6 rebuilds the pending list and reports that the
					// send is finished.
					worklisthandler.sendEmptyMessage(6);
				}

			};
			th.start();

		}
		break;
		case 5:
		{
		
			if(dlg != null) {
				dlg.dismiss();
				dlg = null;
			}

			sendListADT = new SendListADT(ctx, R.layout.sendlist_row, GlobalVars.sendWorkItem,null);


			dlg = new Dialog(ctx);		

			showWorkListDialog("SendList",getString(R.string.BTN_CANCEL),4,1, worklisthandler,dlg,sendListADT);
		}
		break;
		case 6:
		{
			// A study is kept only if it has at least one send record and not all of them are
			// sent. With 5 records of which 3 are "true", sendCnt is 3 and the study is kept. With
			// 5 of 5 sent, or no records at all, it is left out.
			GlobalVars.sendWorkItem = new ArrayList<WorkItem>();

			List<StudyInformation> sendStudyItem = GlobalVars.dao.getAllStudyInfo();
			for(int i =0;i<sendStudyItem.size();i++)
			{
				StudyInformation studyInformation = sendStudyItem.get(i);
				List<SendItem> arrSendItem = GlobalVars.dao.getAllSendInfo(studyInformation.getStudyID());
				WorkItem workItem = new WorkItem();
				workItem.PatientName = studyInformation.getPatientName();
				workItem.PatientID = studyInformation.getPID();
				workItem.AnimalName = studyInformation.getPetName();
				workItem.imageCnt = arrSendItem.size();
				workItem.StudyPID = studyInformation.getStudyID();

				for(int j =0;j<arrSendItem.size();j++)
				{
					if(arrSendItem.get(j).getStatus().equals("true"))
					{
						workItem.sendCnt++;
					}
				}

				if(arrSendItem.size()>0&&arrSendItem.size()!=workItem.sendCnt)
				GlobalVars.sendWorkItem.add(workItem);
			}

			// Depends on sendListADT having been built by case 5. The send that leads here is
			// started from the send-list dialog that case 5 opens with code 4.
			sendListADT.updateSnapshotList(GlobalVars.sendWorkItem);

			if(mDlg != null) {
				mDlg.dismiss();
			}
			mDlg = new Dialog(ctx);

			showSimpleMessage("Send","Dicom send finished.",mDlg);
		}
		break;
		}
	}  };
			/**
			 * Sets isStart so that hHandler case 28 will open TestActivity. Shows the connecting
			 * dialog, then pings the control server once on a new th. If the server answers,
			 * hHandler case 0 opens the socket; if not, case 3 reports it.
			 */
			public void StartScan()
			{
				isStart = true;
				if(mDlg != null) {
					mDlg.dismiss();
					mDlg = null;
				}

				mDlg = new Dialog(this);
				showProgressDialog(getString(R.string.DLG_PROGRESS_TITLE), getString(R.string.DLG_PROGRESS_MSG_CONNECTING),mDlg,false);
				// Any earlier connection attempt is interrupted and dropped, so th always refers
				// to the newest one.
				if(th!= null){		
					th.interrupt();
					th=null;
				}		

				th = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// The resolved address is not used; only the ping decides the outcome.
							// If the name cannot be resolved, the exception is caught below and no
							// message is sent.
							InetAddress ia = InetAddress.getByName(mSettings.getmControlServerIp());
							if(GlobalVars.Ping(mSettings.getmControlServerIp())){
								Log.e("TimeCheck", " ia.isReachable(1000)==true");
								hHandler.sendEmptyMessage(0);
							}
							else {
								Log.e("TimeCheck", " ia.isReachable(1000)==false");
								hHandler.sendEmptyMessage(3);
							}	

						} catch (Exception e){e.printStackTrace();}
					}
				});
				th.start();
			}  

			/**
			 * Copies a bundled asset into the app-private "execdir" directory under the same name,
			 * replacing any existing copy. Data moves in 64 KB chunks. An IOException, including a
			 * missing asset, is only logged.
			 */
			private void copyFile(String f) {
				try{
					InputStream in = getAssets().open(f); 
					File of = new File(getDir("execdir",MODE_PRIVATE), f);
					OutputStream out = new FileOutputStream(of);

					byte b[]=new byte[65535]; 
					int sz=0; 
					// read returns -1 at end of stream, which ends the loop.
					while((sz=in.read(b))>0){
						out.write(b,0,sz); 
					}
					in.close(); 
					out.close();
				}catch(IOException e){
					e.printStackTrace(); 
				}
			}
			/**
			 * Copies a file given by absolute path into the same private "execdir" directory,
			 * keeping its base name. If the source is missing, the FileNotFoundException is caught
			 * and logged, and nothing is written.
			 */
			private void copyFileSD(String f) {
				try{
					File file = new File(f);
					InputStream in = new FileInputStream(file); 
					File of = new File(getDir("execdir",MODE_PRIVATE), file.getName());
					OutputStream out;
					// When the output cannot be opened, the input is closed before the exception
					// is rethrown to the outer catch.
					try{ out = new FileOutputStream(of); }catch(IOException e){ in.close(); throw e; }

					byte b[]=new byte[65535]; 
					int sz=0; 
					while((sz=in.read(b))>0){
						out.write(b,0,sz); 
					}
					in.close(); 
					out.close();
				}catch(IOException e){
					e.printStackTrace(); 
				}
			}
			@SuppressLint("NewApi")
			protected void onCreate(Bundle savedInstanceState) {




				super.onCreate(savedInstanceState);
				GlobalVars.am.addActivity(this);
				GlobalVars.graymap=new int[256];
				Log.e("TimeCheck", "onCreate:"+GlobalVars.devType);

				SharedPreferences prefs = getSharedPreferences("FIRST_SETTING", 0);

				// Shader, sample DICOM and compute-kernel assets are copied again on every launch,
				// so updated assets replace old copies.
				copyFile("fshader.fs");
				copyFile("fshader2.fs");
				copyFile("fshader2_5x5_2.fs");
				copyFile("vshader.vs");
				copyFile("vshader2.vs");
				copyFile("fshader_Black.fs");
				copyFile("fshader_White.fs");
				copyFile("vshader_BnH.vs");

				copyFile("fshader_AniP1.fs");
				copyFile("fshader_AniP2.fs");
				copyFile("fshader_AniP3.fs");
				copyFile("vshader_AniP1.vs");

				copyFile("fshader_Bilateral.fs");
				copyFile("fshader_unsharp.fs");

				copyFile("vshader_sobel.vs");
				copyFile("22.dcm");
				copyFile("CLConversion.cl");

				copyFile("nlmeans.cl");



					// 1024 ints hold 256 colours of four channels each. Every comma-separated
					// entry of VelocityMap.bin has its spaces removed and its first two characters
					// dropped, and the rest is parsed as hex. The low byte goes to channel 0. For
					// example, "0x00FF8000" gives icolor 0x00FF8000 and stores 0x00, 0x80, 0xFF,
					// 255.
					GlobalVars.rgba = new int[1024];
					try {
						InputStream in = getAssets().open("VelocityMap.bin");
						BufferedReader reader = new BufferedReader(new InputStreamReader(in));

						String content = "";
						String line;
						while ((line = reader.readLine()) != null) {
							// Lines are joined with no separator, so only commas divide the
							// entries.
							content +=line;
						}

						String[] map = content.split(",");
						
						for(int i=0;i<map.length;i++){
							map[i] = map[i].replaceAll(" ", "");
							map[i] = map[i].substring(2,map[i].length());
							
							int icolor=(int)Long.parseLong(map[i], 16);
							GlobalVars.rgba[i*4] = icolor &0xff;
							GlobalVars.rgba[i*4+1] = (icolor>>8)&0xff;
							GlobalVars.rgba[i*4+2] = (icolor>>16)&0xff;
							GlobalVars.rgba[i*4+3] = 255;
						}
						in.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					
					// Keeps an unchanged copy of the colour table so later edits to rgba can be
					// undone.
					GlobalVars.rgbaORG =  GlobalVars.rgba.clone();
				
				



				try{
					// Reads the asset as raw little-endian 32-bit floats, taking available() bytes
					// in one read. A 1024-byte asset gives 256 floats. Values are then clamped to
					// the 0 to 255 range, so 300.5 becomes 255 and -2 becomes 0.
					InputStream in = getAssets().open("Threshold2_Data.bin"); 

					int cnt = in.available();

					byte[] data = new byte[cnt];

					in.read(data);

					ByteBuffer bb = ByteBuffer.wrap(data);			
					bb.order(ByteOrder.LITTLE_ENDIAN);

					GlobalVars.dumpdata = new float[data.length/4];

					FloatBuffer ff = bb.asFloatBuffer();

					// This replaces the array made a few lines above. Its length is the byte count
					// divided by 4, so any 1 to 3 trailing bytes are ignored.
					GlobalVars.dumpdata = new float[ff.capacity()];
					ff.get(GlobalVars.dumpdata);

					in.close();
					for(int i=0; i<GlobalVars.dumpdata.length; i++){
						if(GlobalVars.dumpdata[i] > 255)
							GlobalVars.dumpdata[i] = 255;
						else if(GlobalVars.dumpdata[i] < 0)
							GlobalVars.dumpdata[i] = 0;      	
					}
				}catch(IOException e){
					e.printStackTrace(); 
				}

				// Fresh lists are created on each onCreate so readFetal fills them without adding
				// to old contents.
				GlobalVars.arrAC = new ArrayList<>();
				GlobalVars.arrBPD = new ArrayList<>();
				GlobalVars.arrCRL = new ArrayList<>();
				GlobalVars.arrFL = new ArrayList<>();
				GlobalVars.arrHC = new ArrayList<>();
				GlobalVars.arrEFW = new ArrayList<>();

				GlobalVars.readFetal(GlobalVars.arrAC,"AC.csv",LoginActivity.this);
				GlobalVars.readFetal(GlobalVars.arrBPD,"BPD.csv",LoginActivity.this);
				GlobalVars.readFetal(GlobalVars.arrCRL,"CRL.csv",LoginActivity.this);
				GlobalVars.readFetal(GlobalVars.arrFL,"FL.csv",LoginActivity.this);
				GlobalVars.readFetal(GlobalVars.arrHC,"HC.csv",LoginActivity.this);	
				GlobalVars.readFetal(GlobalVars.arrEFW,"EFW.csv",LoginActivity.this);

				GlobalVars.serverInfo = new DicomServerInfo();

				// Server addresses, ports and AE titles come from the SERVER_SETTING preferences.
				// The defaults shown apply only when a key is missing.
				SharedPreferences serverPrefs = getSharedPreferences("SERVER_SETTING", 0);

				GlobalVars.serverInfo.DicomServerURL = serverPrefs.getString("DicomServerURL", "192.168.0.215");
				GlobalVars.serverInfo.DicomServerPort = serverPrefs.getInt("DicomServerPort", 2101);
				GlobalVars.serverInfo.DicomServerAeTitle = serverPrefs.getString("DicomServerAeTitle", "testSCU");
				GlobalVars.serverInfo.WorkServerURL= serverPrefs.getString("WorkServerURL", "192.168.0.215");
				GlobalVars.serverInfo.WorkServerPort = serverPrefs.getInt("WorkServerPort", 2400);
				GlobalVars.serverInfo.WorkServerAeTitle = serverPrefs.getString("WorkServerAeTitle", "OMMWKLST");

				// The native decoder is created once per process and kept across activity
				// recreation. DicomServerInit still runs on every onCreate with the current
				// settings.
				if(GlobalVars.jni == null){
					GlobalVars.jni = new ImageDecoder(DEFINE.IMAGE_SIZE);
				}
				GlobalVars.jni.DicomServerInit(GlobalVars.serverInfo); 

				// Ends with "/" so the native side can append file names directly.
				GlobalVars.DicomDirPath = getFilesDir().getAbsolutePath() + "/";

				copyFileSD(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Sonon300c/" + "63.dcm");

				// CheckNetwork starts its own thread. This thread then sets isPACSReachable to
				// ping && DicomServerTest. Because && short-circuits, the DICOM test runs only
				// when the ping succeeds.
				new Thread() {
					public void run() {
						super.run();

						CheckNetwork();

						GlobalVars.isPACSReachable = GlobalVars.Ping(GlobalVars.serverInfo.DicomServerURL) &&GlobalVars.jni.DicomServerTest(); 
					} 

				}.start();


				// The two-byte session ID starts at zero.
				GlobalVars.SessionId = new byte[2];
				GlobalVars.SessionId[0]=0;
				GlobalVars.SessionId[1]=0;

				SharedPreferences PresetPrefs = getSharedPreferences("Preset", 0);

				GlobalVars.curr_preset_app = PresetPrefs.getInt("app",0);
				GlobalVars.curr_preset_user = PresetPrefs.getInt("user",0);
				GlobalVars.probetype  = PresetPrefs.getInt("type",0);

				// PresetData holds a three-level JSON array; each innermost element is a JSONArray
				// passed to UserPreset.setData. When the key is missing or empty, a default grid
				// of 3 apps × 3 users × 6 presets (54 presets) is built instead.
				String strArr = PresetPrefs.getString("PresetData", null);

				if(strArr==null || strArr.isEmpty()){						
					try{
						GlobalVars.arrPreset = new ArrayList<ArrayList<ArrayList<UserPreset>>>();


						for(int i =0;i<3;i++)
						{
							ArrayList<ArrayList<UserPreset>> arrPresetApp = new ArrayList<ArrayList<UserPreset>>() ;
							for(int j =0;j<3;j++)
							{
								ArrayList<UserPreset> arrPresetUser = new ArrayList<UserPreset>();
								for(int k = 0;k<6;k++)
								{
									UserPreset preset = new UserPreset();
									arrPresetUser.add(preset);
								}
								arrPresetApp.add(arrPresetUser);
							}

							GlobalVars.arrPreset.add(arrPresetApp);
						}
					}catch(Exception e){e.printStackTrace();}
				}
				else
				{
					try {
						JSONArray arr = new JSONArray(strArr);
						// arrPreset is assigned before parsing starts, so a parse error leaves it
						// holding only the entries read so far.
						GlobalVars.arrPreset = new ArrayList<ArrayList<ArrayList<UserPreset>>>();
						for(int i =0;i<arr.length();i++)
						{
							JSONArray arr2 = arr.getJSONArray(i);
							ArrayList<ArrayList<UserPreset>> arrPresetApp = new ArrayList<ArrayList<UserPreset>>() ;
							for(int j =0;j<arr2.length();j++)
							{
								ArrayList<UserPreset> arrPresetUser = new ArrayList<UserPreset>();
								JSONArray arr3 = arr2.getJSONArray(j);
								for(int k = 0;k<arr3.length();k++)
								{
									JSONArray arr4 = arr3.getJSONArray(k);
									UserPreset preset = new UserPreset();
									preset.setData(arr4);
									arrPresetUser.add(preset);
								}
								arrPresetApp.add(arrPresetUser);
							}

							GlobalVars.arrPreset.add(arrPresetApp);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				GlobalVars.metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);

				GlobalVars.isReady = false;
				ctx = this;				
				// The screen-size bucket picks orientation, layout and devType. XLARGE gives
				// landscape and 0, LARGE gives landscape and 1, SMALL or NORMAL gives portrait
				// with the phone layout and 2. An undefined size matches no case, so no layout is
				// set and devType keeps its old value.
				int screenSizeType = (getResources().getConfiguration().screenLayout &  Configuration.SCREENLAYOUT_SIZE_MASK );
				switch( screenSizeType ){
				case Configuration.SCREENLAYOUT_SIZE_XLARGE:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					setContentView(R.layout.activity_login);
					GlobalVars.devType = 0;
					break;
				case Configuration.SCREENLAYOUT_SIZE_LARGE:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					setContentView(R.layout.activity_login);
					GlobalVars.devType = 1; 
					break;
				case Configuration.SCREENLAYOUT_SIZE_SMALL:  
				case Configuration.SCREENLAYOUT_SIZE_NORMAL:  
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					setContentView(R.layout.activity_login_phone);
					GlobalVars.devType = 2;					
					break;
				}

				GlobalVars.metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);
				GlobalVars.density  = GlobalVars.metrics.density;
				GlobalVars.densityDPI = GlobalVars.metrics.densityDpi;
				// Both branches pass the shorter screen side to getDefaultScale. A 1920×1080
				// display gives 1080 either way.
				if(GlobalVars.devType == 2)
				{
					if(GlobalVars.metrics.widthPixels>GlobalVars.metrics.heightPixels)
					{
						GlobalVars.getDefaultScale(GlobalVars.metrics.heightPixels);
					}
					else
					{
						GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
					}
				}
				else{
					if(GlobalVars.metrics.widthPixels>GlobalVars.metrics.heightPixels)
					{
						GlobalVars.getDefaultScale(GlobalVars.metrics.heightPixels);
					}
					else
					{
						GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
					}

				}

				Button btn_dicom = (Button)findViewById(R.id.btn_dicom);
				if(btn_dicom != null){	
					// The DICOM button is hidden in both modes, though its click handler is still
					// attached.
					if( GlobalVars.isDevmode ){
						btn_dicom.setVisibility(View.GONE);					
					}
					else{
						btn_dicom.setVisibility(View.GONE);					
					}
					btn_dicom.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Intent it = new Intent(LoginActivity.this,DicomActivity.class);
							startActivity(it);					
						}
					});
				}

				// A second reachability check that runs independently of the one above. Whichever
				// thread finishes last sets the flag.
				Thread thp= new Thread() {
					public void run() {
						super.run();

						GlobalVars.isPACSReachable = GlobalVars.Ping(GlobalVars.serverInfo.DicomServerURL) &&GlobalVars.jni.DicomServerTest(); 

					} 

				};
				thp.start();




				Button btn_worklist = (Button)findViewById(R.id.btn_worklist);
				if(btn_worklist != null){	
					
					// The worklist button shows when AppMode is 1 or in dev mode. Tapping it opens
					// TestActivity.
					if(GlobalVars.AppMode==1)
					{
						btn_worklist.setVisibility(View.VISIBLE);
					}
					else
					{						
						if( GlobalVars.isDevmode ){
							btn_worklist.setVisibility(View.VISIBLE);					
						}
						else{
							btn_worklist.setVisibility(View.GONE);					
						}
					}
					btn_worklist.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {


							Intent it = new Intent(LoginActivity.this,TestActivity.class);
							startActivity(it);			

						}
					});
				}
				
				Button btn_sendlist = (Button)findViewById(R.id.btn_sendlist);
				if(btn_sendlist != null){	
					
					if(GlobalVars.AppMode==1)
					{
						btn_sendlist.setVisibility(View.VISIBLE);
					}
					else
					{					
						if( GlobalVars.isDevmode ){
							btn_sendlist.setVisibility(View.VISIBLE);					
						}
						else{
							btn_sendlist.setVisibility(View.GONE);					
						}
					}
					btn_sendlist.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {	

							// Reachability is refreshed on one thread while the send list is built
							// on another. The flag that case 4 later reads may therefore still
							// come from an earlier check.
							Thread thp= new Thread() {
								public void run() {
									super.run();

									GlobalVars.isPACSReachable = GlobalVars.Ping(GlobalVars.serverInfo.DicomServerURL) &&GlobalVars.jni.DicomServerTest(); 
		
								} 

							};
							thp.start();
	
							Thread th = new Thread () {
								public void run() {
									super.run();

									try{

										GlobalVars.sendWorkItem = new ArrayList<WorkItem>();

										List<StudyInformation> sendStudyItem = GlobalVars.dao.getAllStudyInfo();
										for(int i =0;i<sendStudyItem.size();i++)
										{
											StudyInformation studyInformation = sendStudyItem.get(i);
											List<SendItem> arrSendItem = GlobalVars.dao.getAllSendInfo(studyInformation.getStudyID());
											WorkItem workItem = new WorkItem();
											workItem.PatientName = studyInformation.getPatientName();
											workItem.PatientID = studyInformation.getPID();
											workItem.AnimalName = studyInformation.getPetName();
											workItem.imageCnt = arrSendItem.size();
											workItem.StudyPID = studyInformation.getStudyID();

											// Sizes of sent files add to totalSendSize and unsent
											// ones to totalSize. A missing file adds 0, since
											// File.length returns 0 for it.
											for(int j =0;j<arrSendItem.size();j++)
											{
												if(arrSendItem.get(j).getStatus().equals("true"))
												{
													workItem.sendCnt++;
													File file = new File(arrSendItem.get(j).getPath());
													workItem.totalSendSize += file.length();
												}
												else
												{
													File file = new File(arrSendItem.get(j).getPath());
													workItem.totalSize += file.length();
												}
											}				
											
											// Uses the same rule as worklisthandler case 6: only
											// studies that have records and are not fully sent are
											// listed. Message 5 then shows the dialog on the main
											// thread.
											if(arrSendItem.size()>0&&arrSendItem.size()!=workItem.sendCnt)
											GlobalVars.sendWorkItem.add(workItem);
										}
										
										Message msg = new Message();
										msg.what = 5;
										worklisthandler.sendMessage(msg);	

									}catch(Exception e){e.printStackTrace();}
								}
							};
							th.start();	
						}
					});
				}

				Log.e(TAG, "devtype : "+GlobalVars.devType);
				SharedPreferences EnableBWF =  getSharedPreferences("DEVICE_SETTING", 0);
				// The preference is stored as an int and cast to a byte. Its default is the
				// current array value. isBnh is true for any value other than zero.
				GlobalVars.EnableBWF[0] =(byte) EnableBWF.getInt("EnableBWF", GlobalVars.EnableBWF[0]);
				GlobalVars.isBnh = GlobalVars.EnableBWF[0]==0? false:true;
				GlobalVars.thermalidx  = EnableBWF.getInt("thermalidx",0);

				SharedPreferences prefs2 = getSharedPreferences("RecSize", 0);
				GlobalVars.recordSize = prefs2.getLong("RecSize", DEFINE.DEFAULT_RECORD_FILE_SIZE);
				GlobalVars.exMp4 = prefs2.getBoolean("exMp4", true);
				GlobalVars.exDicom = prefs2.getBoolean("exDicom", false);
				Log.e(TAG, "recordSize : "+GlobalVars.recordSize);

				prefs2 = getSharedPreferences("DEVICE_SETTING", 0);
				GlobalVars.isAllowEmail=  prefs2.getBoolean("isAllowEmail", GlobalVars.isAllowEmail);

				prefs2 = getSharedPreferences("filterIndex", 0);

				// Filter and favourite indices share the "filterIndex" preference file. Missing
				// keys keep the current GlobalVars values before setFilterSetting applies the
				// filter.
				GlobalVars.filteridx = prefs2.getInt("filterIndex", GlobalVars.filteridx); 

				GlobalVars.faveIdx = prefs2.getInt("favIndex", GlobalVars.faveIdx);

				Log.e(TAG, "filterIndex : "+GlobalVars.filteridx);
				Log.e(TAG, "favIndex : "+GlobalVars.faveIdx);
				GlobalVars.setFilterSetting(GlobalVars.filteridx);

				mImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);


				// The DAO is opened only when absent. onDestroy closes it and sets it to null, so
				// the next onCreate reopens it.
				if(GlobalVars.dao==null)
				{
					GlobalVars.dao = new HermioneDAO(this);
					GlobalVars.dao.open();	
				}


				GlobalVars.appInfo = GlobalVars.dao.getAppInfo();
				if(GlobalVars.isDevmode){backupDB();}
				
				// Makes sure an "admin" clinician exists, creating one with fixed default values
				// when it is missing. The login handler later looks up this ID.
				ClinicianInformation info = GlobalVars.dao.getClinician("admin");

				// This list is read before the admin may be created, so on a first run it does not
				// include the new admin.
				mClinicianList = GlobalVars.dao.getAllClinician();
				if(info == null)
				{
					Log.e("TimeCheck", "User NULL");
					info = new ClinicianInformation();
					info.setClinicianId("admin".toString());
					info.setClinicianName("Administrator".toString());
					info.setPassword("admin".toString());
					info.setReminderKey("".toString());
					info.setClinicianLevel("0".toString());
					info.setPIN("0000".toString());
					GlobalVars.dao.createClinicianInfo(info);
				}


				patients = GlobalVars.dao.getAllPatients();
				// Assumes the database holds at least one patient; with none, get(0) throws. The
				// same record also becomes patientInfob and patientInfos.
				GlobalVars.patientInfo = patients.get(0);

                GlobalVars.patientInfob = GlobalVars.patientInfo;
                GlobalVars.patientInfos = GlobalVars.patientInfo;
				
				GlobalVars.isAssigned = true;


				// Fixes the patient count that the login migration loop uses.
				psize=patients.size();		




				txt_ssid = (TextView)findViewById(R.id.txt_ssid);
				txt_ssid.setVisibility(View.GONE);

				ly_login = (LinearLayout)findViewById(R.id.ly_login);
				ly_loggedin = (LinearLayout)findViewById(R.id.ly_loggedin);
				ly_loggedin.setVisibility(View.GONE);
				ly_login.setVisibility(View.VISIBLE);
				edt_id = (EditText)findViewById(R.id.edt_id);
				edt_pw = (EditText)findViewById(R.id.edt_pw);
				edt_id.setPrivateImeOptions("defaultInputmode=english;");
				edt_pw.setPrivateImeOptions("defaultInputmode=english;");

				// Dev mode pre-fills the stored password.
				if(GlobalVars.isDevmode)
				edt_pw.setText(""+GlobalVars.appInfo.getPasswd());

				btn_login = (CustomButton)findViewById(R.id.btn_login);
				// The typed ID is ignored and the clinician is always "admin"; only the password
				// is checked against appInfo. After a success, the code counts files in each
				// patient's own folder under filesDir/<recordID>/. If there are any, every
				// snapshot of every patient is copied into the filesDir root on a background
				// thread, and its stored path is updated.
				btn_login.setOnOneClickListener(new CustomButton.OneClickListener() {

					@Override
					public void oneClick(View v) {

						// The ID text is read, but the result is discarded.
						edt_id.getText().toString();
						String id = "admin";
						String pw = edt_pw.getText().toString();
						GlobalVars.isLogin = GlobalVars.appInfo.getPasswd().equals(pw);
						Log.e("TimeCheck", "Login result: "+GlobalVars.isLogin);

				

						if(GlobalVars.isLogin)
						{
							edt_pw.setText("");
							GlobalVars.clinicianInfo = GlobalVars.dao.getClinician(id);

							ly_login.setVisibility(View.GONE);
							ly_loggedin.setVisibility(View.VISIBLE);
							btn_setting.setVisibility(View.VISIBLE);

							int cnt = 0;
							for(int i=0;i<psize;i++)
							{
								String path = ctx.getFilesDir().getAbsolutePath() + "/"+patients.get(i).getRecordID()+"/";   				
								File f = new File(path);
								Log.e("TimeCheck", "path: "+path);
								// listFiles returns null for a missing folder, which counts as 0.
								// Two patients with 3 and 0 files give cnt 3, which starts the
								// migration; a total of 0 returns without a dialog.
								if(f.listFiles()!=null)
									cnt+=f.listFiles().length;
							}
                            Log.e("TimeCheck", "cnt: "+cnt);
							if(cnt==0)return;
							mDlg = new Dialog(LoginActivity.this);
							showProgressDialog(getString(R.string.DLG_PROGRESS_TITLE), getString(R.string.app_update),mDlg,false);
							Thread th = new Thread() {
								@Override
								public void run() {
									long sizeCnt =0;
									for(int i=0;i<psize;i++)
									{
										snapshots = GlobalVars.dao.getSnapshots(""+patients.get(i).getRecordID());
										Log.e("TimeCheck", "snapshots CNT: "+snapshots.size());
										File patientPath= new File(ctx.getFilesDir().getAbsolutePath() + "/" + patients.get(i).getRecordID());

										for(int j =0;j<snapshots.size();j++)
										{
											SnapshotInformation mCurrentSnap = snapshots.get(j);
											File oldfile = new File(mCurrentSnap.getPath());
                                            oldfile.setReadable(true);
                                            String newFilePath = ctx.getFilesDir().getAbsolutePath() + "/"+oldfile.getName();

											// Only a successful copy adds to sizeCnt and updates
											// the snapshot path. After a failure the old path
											// stays in the database. The source file is not
											// deleted in either case.
											if(GlobalVars.copyFile(oldfile,newFilePath))
											{
												sizeCnt+=oldfile.length();
												mCurrentSnap.setPath(newFilePath);	
												Log.e("TimeCheck", "newFilePath: "+newFilePath+"  sizeCnt:"+sizeCnt);

												GlobalVars.dao.updateSnapshotInfo(mCurrentSnap);
											}
											else{
												Log.e("TimeCheck", "CP FAIL : "+oldfile.getPath());
											}
										}

									}

									mDlg.dismiss();

								} };
								th.start();

							}
							else{
								// Wrong password: any open dialog is replaced by the login-failure
								// message.
								if(mDlg != null) {
									mDlg.dismiss();
									mDlg = null;
								}
								mDlg = new Dialog(ctx);
								showDialog(getString(R.string.DLG_TITLE_LOGIN_FAIL),getString(R.string.DLG_MSG_LOGIN_FAIL),mDlg);
							}
						}
					});

					btn_pinfo = (CustomButton)findViewById(R.id.btn_pinfo);
					btn_start = (CustomButton)findViewById(R.id.btn_start);

					// Opens patient info with request code 11. The "start" result it can return is
					// handled in onActivityResult.
					btn_pinfo.setOnOneClickListener(new CustomButton.OneClickListener() {
						@Override
						public void oneClick(View v) {
							Intent it = new Intent(LoginActivity.this, PatientInfo_phone.class);
							
							it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							it.putExtra("recordID", GlobalVars.patientInfo.getRecordID());
							it.putExtra("isFromMain", true);
							GlobalVars.pausetime = System.currentTimeMillis();
							startActivityForResult(it, 11);
						}
					});
					// Works like StartScan, but also runs CheckNetwork and tries the ping up to
					// three times. A success on any try sends code 0. Failures on tries 0 and 1
					// are silent, and a failure on try 2 sends code 3. An exception also sends
					// code 3.
					btn_start.setOnOneClickListener(new CustomButton.OneClickListener() {

						@Override
						public void oneClick(View v) {
							isStart = true;
							if(mDlg != null) {
								mDlg.dismiss();
								mDlg = null;
							}
							mDlg = new Dialog(LoginActivity.this);

							showProgressDialog(getString(R.string.DLG_PROGRESS_TITLE), getString(R.string.DLG_PROGRESS_MSG_CONNECTING),mDlg,false);

							CheckNetwork();

							if(th!= null){
								th.interrupt();
								th=null;
							}		
							th = new Thread(new Runnable() {

								@Override
								public void run() {
									try {
										InetAddress ia = InetAddress.getByName(mSettings.getmControlServerIp());
										for(int i=0;i<3;i++) {
											if(GlobalVars.Ping(mSettings.getmControlServerIp())){
												Log.e("TimeCheck", " ia.isReachable(1000)==true");
												hHandler.sendEmptyMessage(0);
												break;
											}
											else {
												Log.e("TimeCheck", " ia.isReachable(1000)==false");
												if(i>=2)
												{
													hHandler.sendEmptyMessage(3);
													return;

												}
											}
										}

									} catch (Exception e){e.printStackTrace(); hHandler.sendEmptyMessage(3);}
								}
							});
							th.start();
						}
					});


					// Hidden, but wired up. It switches to client mode with 128 lines × 1024
					// samples, so the frame length is 131072 plus the frame header, and then opens
					// the broadcast player.
					btn_client = (CustomButton)findViewById(R.id.btn_client);
					btn_client.setVisibility(View.GONE);
					btn_client.setOnOneClickListener(new CustomButton.OneClickListener() {

						@Override
						public void oneClick(View v) {

							GlobalVars.isClient = true;
							GlobalVars.lines = 128;
							GlobalVars.samples= 1024;
							DEFINE.ChangeFrameLength(GlobalVars.lines*GlobalVars.samples+DEFINE.FRAME_HEADER_LENGTH);
							Intent it = new Intent(LoginActivity.this, BroadcastPlayerActivity.class);
							it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(it);
						}
					});
					GlobalVars.pausetime = System.currentTimeMillis();


					//파일로부터 시작 (메일 또는 다른 앱으로부터)

					Intent intent = getIntent();

					// Only an ACTION_VIEW intent is acted on. With a data path, the file is
					// imported. Without one and with RUNMODE 1, the intent is forwarded to
					// TestActivity under request 4321, whose result closes this activity.
					if(intent == null){
						Log.e("TimeCheck", "Intent Null");
					}
					else if(intent.getAction()==null){
						Log.e("TimeCheck", "\t\tintent.getAction() Null");
					}
					else if (intent != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
						if(intent.getData() != null){
							sPath = intent.getData().getPath();
						}
						if(sPath==null||sPath.isEmpty()){
							Log.e("TimeCheck", "   EMPTY :");
							int isOtherApp = intent.getIntExtra("RUNMODE", 0);
							Log.e("TimeCheck", "RUNMODE, "+isOtherApp);
							if(isOtherApp == 1){
								intent.setClass(this, TestActivity.class);
								startActivityForResult(intent,4321);
							}
						}
						else
						{
							mDlg = new Dialog(this);
							showProgressDialog(getString(R.string.DLG_PROGRESS_TITLE), getString(R.string.DLG_PROGRESS_MSG_PLAY),mDlg,false);
							Log.e("TimeCheck", "  sPathe :"+sPath);

							Thread th = new Thread(){
								@Override
								public void run() {
									// A plain file is imported only if it exists under shared
									// storage. It is copied into filesDir, recorded as a snapshot
									// of the current patient, deleted from its source, and opened
									// through message 51.
									super.run();
									File file = new File(sPath);
									Log.e("TimeCheck", "   start from file :"+file.getName());
									// The file is moved in, so only one in shared storage is taken.
									if(file.exists() && isSharedFile(file))
									{
										SnapshotInformation snapInfo = new SnapshotInformation();

										Locale systemLocale = ctx.getResources().getConfiguration().locale;
										SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",systemLocale);

										String name =file.getName();
										// Drops the last four characters, meant for a three-letter
										// extension with its dot. A purely numeric name is read as
										// epoch milliseconds and formatted, with the space
										// replaced by "_". This date is overwritten at setDate
										// below.
										name = name.substring(0,name.length()-4);
										String str = "";

										Log.e("TimeCheck", "   start from file :"+name);

										if(GlobalVars.isNumber(name))
										{
											long time = Long.valueOf(name);
											str = df.format(time);
                                            str = str.replaceAll(" ","_");
											snapInfo.setDate(str);
											Log.e("TimeCheck", "   df.format(time) :"+df.format(Long.valueOf(time)));
										}
										else
										{
                                            name = name.replaceAll(" ","_");
											snapInfo.setDate(name);
											Log.e("TimeCheck", " setDate(name):"+name);
										}

										String exp  = file.getName();
                                        exp  = exp.substring(exp.length()-3,exp.length()) ;

                                        // The extension picks the snapshot type: "hcp" gives 2 and
                                        // "hcm" gives 0. Any other extension leaves the type
                                        // unset.
                                        if(exp.equals("hcp"))
                                        snapInfo.setSnapType(2);
                                        else if(exp.equals("hcm"))
										snapInfo.setSnapType(0);
                                        
										String dirPath = ctx.getFilesDir().getAbsolutePath() + "/";
										
										File filePath = new File(dirPath);
										if(!filePath.exists()) { filePath.mkdirs();}
										
										dirPath  = ctx.getFilesDir().getAbsolutePath() + "/"+file.getName();
										

										File CheckFile = new File(dirPath);
										int dupCnt = 1;
										String setDateName = file.getName();
										// A taken name gets a numbered prefix until a free one is
										// found. If a.hcm and (1)_a.hcm both exist, the copy
										// becomes (2)_a.hcm. The check tests the underscore form
										// that is finally used.
										while(new File(dirPath.replaceAll(" ", "_")).exists()){
											dirPath = ctx.getFilesDir().getAbsolutePath() + "/("+dupCnt+")_"+file.getName();
											CheckFile = new File(dirPath);
											setDateName = CheckFile.getName();
											dupCnt++;
										}

										// The stored date is the final file name without its
										// extension, so renamed copies are labelled, for example,
										// "(2)_a".
										setDateName = setDateName.substring(0,setDateName.length()-4);
										snapInfo.setDate(setDateName);
                                        
                                        // Spaces become underscores, matching the form the
                                        // existence check tested.
                                        dirPath = dirPath.replaceAll(" ", "_");
										Log.e("TimeCheck", "   dirPath : "+dirPath);
										
										// When the copy fails, the progress dialog is closed and
										// nothing is recorded.
										if(!GlobalVars.copyFile(file,dirPath)){
											dismissDlgOnUiThread();
											return;
										}

										snapInfo.setPath(dirPath);

	 									snapInfo.setPatientRecordID(GlobalVars.patientInfo.getRecordID());
	 									GlobalVars.dao.createSnapshotInfo(snapInfo);


										// The source is deleted only after the copy and database
										// insert, so the file is moved in rather than duplicated.
										boolean isDel  = file.delete();
										Log.e("TimeCheck", "   isDel :"+isDel);
										File chkfile = new File(sPath);
										Log.e("TimeCheck", "   chkfile :"+chkfile.getName());
										Log.e("TimeCheck", "   chkfile exists :"+chkfile.exists());
										Message msg = new Message();
										msg.what = 51;
										msg.obj = snapInfo;
										// Handled by hHandler case 51, which closes the progress
										// dialog and opens the player.
										hHandler.sendMessage(msg);
									}
                                        else
                                        {
		
                                        	// Other files are imported only when the intent's
                                        	// scheme is "content". The data is read through the
                                        	// ContentResolver, and the name comes from the
                                        	// DISPLAY_NAME column, with a fixed fallback when the
                                        	// column is missing.
                                        	if(LoginActivity.this.getIntent().getScheme().equals("content")){
                                        		Log.e("TimeCheck", "   getIntent().getScheme().equals(\"content\" :"+getIntent().getData());
												InputStream attach; // InputStream containing the attachment 
												try {

													attach = getContentResolver().openInputStream(LoginActivity.this.getIntent().getData());

													if(attach != null) {
														Intent theIntent = LoginActivity.this.getIntent();
														String attachmentFileName = "No file name found";
														
														if(theIntent != null && theIntent.getData() != null){
														Cursor c = getContentResolver().query(theIntent.getData(), null, null, null, null);
														c.moveToFirst();
                                        
														int fileNameColumnId = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
														if (fileNameColumnId >= 0)
															attachmentFileName = new File(c.getString(fileNameColumnId)).getName();
														c.close();
														}
														Log.e("TimeCheck", "   attachmentFileName :"+attachmentFileName);
														SnapshotInformation snapInfo = new SnapshotInformation();

														Locale systemLocale = ctx.getResources().getConfiguration().locale;
														SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",systemLocale);

														String name =attachmentFileName;
														// The extension is removed and, for numeric names,
														// name becomes the formatted date. The destination
														// file is therefore named without an extension.
														name = name.substring(0,name.length()-4);
														String str = "";

														Log.e("TimeCheck", "   start from file :"+name);

														if(GlobalVars.isNumber(name))
														{
															long time = Long.valueOf(name);
															 str = df.format(time);
                                                             str = str.replaceAll(" ","_");
															snapInfo.setDate(str);
															Log.e("TimeCheck", "   df.format(time) :"+df.format(Long.valueOf(time)));
															Log.e("TimeCheck", " setDate(str):"+str);
															name =str;
														}
														else
														{
                                                            name = name.replaceAll(" ","_");
															snapInfo.setDate(name);
															Log.e("TimeCheck", " setDate(name):"+name);
														}

														String exp  = attachmentFileName;
								                        exp  = exp.substring(exp.length()-3,exp.length()) ;

								                        if(exp.equals("hcp"))
								                        snapInfo.setSnapType(2);
								                        else if(exp.equals("hcm"))
								                        snapInfo.setSnapType(0);

							                            String dirPath = ctx.getFilesDir().getAbsolutePath() + "/";
														File filePath = new File(dirPath);
														if(!filePath.exists()) { filePath.mkdirs();}
														
														dirPath  = ctx.getFilesDir().getAbsolutePath() + "/"+name;	
														
														Log.e("TimeCheck", "   dirPath : "+dirPath);
														File CheckFile = new File(dirPath);
														int dupCnt = 1;
														String setDateName = name;
														// Unlike the plain-file branch, this check tests the
														// path before spaces are replaced. "(n)_" prefixes
														// are added until that path is free.
														while(CheckFile.exists()){															
															dirPath = ctx.getFilesDir().getAbsolutePath() + "/("+dupCnt+")_"+setDateName;
														    CheckFile = new File(dirPath);
														    setDateName = CheckFile.getName();
														    dupCnt++;
														}

														Log.e("TimeCheck", " setDateName1:"+setDateName);
														snapInfo.setDate(setDateName);                     
														
														dirPath = dirPath.replaceAll(" ", "_");
														Log.e("TimeCheck", "   dirPath : "+dirPath);	
														 // The stream is written to the chosen path before
														 // the snapshot record points at it.
														 GlobalVars.copyFileFromStream(attach,dirPath);
														
														snapInfo.setPath(dirPath);
														snapInfo.setPatientRecordID(GlobalVars.patientInfo.getRecordID());
	 													GlobalVars.dao.createSnapshotInfo(snapInfo);	
	 													
														Message msg = new Message();
														msg.what = 51;
														msg.obj = snapInfo;
														hHandler.sendMessage(msg);
														
														
														
													}
												} catch (Exception e) {
													e.printStackTrace();    
												}
                                        	}
                                        	
                                            
											
											// This runs on every path through the else branch, so
											// the dialog also closes when no content import
											// happens.
											dismissDlgOnUiThread();
                                        }

								}
							};
							th.start();
						}

					}
					// A clinician set earlier in the same process means someone already logged in,
					// so the logged-in panel is shown.
					if(GlobalVars.clinicianInfo!=null)
					{
						ly_login.setVisibility(View.GONE);
						ly_loggedin.setVisibility(View.VISIBLE);
					}

					txt_findpasswd = (TextView)findViewById(R.id.txt_findpasswd);
					// Opens a password-recovery dialog pre-filled from GlobalVars.ssid and
					// ssid_key. OK sends code 40, which shows the stored password, only if both
					// fields equal appInfo's serial and email; otherwise it sends 41. The link
					// stays disabled until either button is pressed, and the dialog cannot be
					// cancelled.
					txt_findpasswd.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if(mDlg != null) {
								mDlg.dismiss();
								mDlg = null;
							}
							txt_findpasswd.setEnabled(false);
							mDlg = new Dialog(ctx);
							mDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
							mDlg.setContentView(R.layout.dlg_findpw);
							mDlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
							mDlg.setCancelable(false);

							TextView txt_title =(TextView) mDlg.findViewById(R.id.d_txt_title);
							txt_title.setText(getString(R.string.DLG_TITLE_FINDPW));
							final EditText edt_serial  =(EditText) mDlg.findViewById(R.id.d_edt_serial);
							final EditText edt_email  =(EditText) mDlg.findViewById(R.id.d_edt_email);

							edt_serial.setText(""+GlobalVars.ssid);
							edt_email.setText(""+GlobalVars.ssid_key);
							Button btn_ok = (Button) mDlg.findViewById(R.id.d_btn_ok);
							btn_ok.setText(getString(R.string.BTN_OK));
							btn_ok.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									String serial = edt_serial.getText().toString();
									String email = edt_email.getText().toString();

									txt_findpasswd.setEnabled(true);

									if(GlobalVars.appInfo.getSerial().equals(serial) && GlobalVars.appInfo.getEmail().equals(email)){
										mDlg.dismiss();
										hHandler.sendEmptyMessage(40);
									}
									else{
										mDlg.dismiss();
										hHandler.sendEmptyMessage(41);
									}
								}
							});

							Button btn_cancel = (Button) mDlg.findViewById(R.id.d_btn_cancel);
							btn_cancel.setText(getString(R.string.BTN_CANCEL));
							btn_cancel.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									mImm.hideSoftInputFromWindow(edt_serial.getWindowToken(),0);
									mImm.hideSoftInputFromWindow(edt_email.getWindowToken(),0);
									txt_findpasswd.setEnabled(true);
									mDlg.dismiss();
								}
							});	

							mDlg.show();

						}
					});




					btn_setting = (ImageButton) findViewById(R.id.btn_setting);
					// Hidden until a login succeeds or isLogin is already set.
					btn_setting.setVisibility(View.INVISIBLE);
					btn_setting.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Intent it = new Intent(LoginActivity.this, FullSettingActivity.class);
							it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

							GlobalVars.pausetime = System.currentTimeMillis();
							startActivity(it);
							GlobalVars.pausetime = System.currentTimeMillis();
						}
					});

					txt_freespace = (TextView)findViewById(R.id.txt_freespace);
					txt_usage = (TextView)findViewById(R.id.txt_usedspace);

					try{
						// Below API 18, free space is free blocks × block size; from API 18 on,
						// getAvailableBytes is used. Whole megabytes are shown up to 1024 MB and
						// gigabytes with two decimals above that. 5,000,000,000 bytes is 4768 MB,
						// so it shows "4.66 GB".
						StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath()); 
						long bytesAvailable;

						if (Build.VERSION.SDK_INT < 18) 
							bytesAvailable = (long)stat.getFreeBlocks() * (long)stat.getBlockSize(); 
						else 
							bytesAvailable = stat.getAvailableBytes(); 

						long size = bytesAvailable/1048576;
						String strSize = size+" MB";

						if(size>1024)
						{
							double fsize = bytesAvailable/1073741824.0 ;
							strSize=String.format("%.2f", fsize)+" GB";
						}

						txt_freespace.setText(getString(R.string.FREESPACE)+strSize);

						// 사용량 

						snapshots = GlobalVars.dao.getAllSnapshots();
						long fileSize = 0;

						for(int i =0;i<snapshots.size();i++)
						{
							File file = new File(snapshots.get(i).getPath());				   

							fileSize += file.length(); // calculates files size, when calculating size of Folder, ignore subfolders 

							if(snapshots.get(i).getMp4()!=null&&!snapshots.get(i).getMp4().equals("")) {
							File mp4 = new File(snapshots.get(i).getMp4());
							fileSize += mp4.length();
							}
							if(snapshots.get(i).getJpg()!=null&&!snapshots.get(i).getJpg().equals("")) {
							File jpg = new File(snapshots.get(i).getJpg());
							fileSize += jpg.length();
							}
						}

						List<SendItem> dicoms = GlobalVars.dao.getAllSendInfo();

						for(int i=0;i<dicoms.size();i++)
						{
							File file = new File(dicoms.get(i).getPath());				   

							fileSize += file.length();
						}

						GlobalVars.freeSize = bytesAvailable;
						GlobalVars.usedSize = fileSize;
						long usesize = fileSize/1048576;
						String strUseSize = usesize+" MB";

						if(usesize>1024)
						{
							double fsize = fileSize/1073741824.0;
							strUseSize = String.format("%.2f", fsize)+" GB";
						}
						txt_usage.setText(getString(R.string.SPACE_USEAGE)+strUseSize);

						view_usage = (LinearLayout) findViewById(R.id.view_usage); 
						// The usage chart is created here and refreshed again in onPause and
						// onResume.
						useView = new UsageView(this, view_usage); 
						useView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)); 
						view_usage.addView(useView); 
						useView.refresh();
					}catch(Exception e){e.printStackTrace();}


					// isLogin is a process-wide flag, so recreating this activity after a login
					// skips the password panel.
					if(GlobalVars.isLogin)
					{
						edt_pw.setText("");
						ly_login.setVisibility(View.GONE);
						ly_loggedin.setVisibility(View.VISIBLE);
						btn_setting.setVisibility(View.VISIBLE);

					}

					Log.e("TimeCheck", "GlobalVars.isLogin:"+GlobalVars.isLogin);

				}

				void showDialog(String title, String msg, Dialog dlg)
				{
					showSimpleMessage(title,msg,dlg);
				}

				/** Whether the file lies in shared storage, where other apps hand files over. */
				private static boolean isSharedFile(File file) {
					try {
						return file.getCanonicalPath().startsWith(
								Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator);
					} catch (IOException e) {
						return false;
					}
				}

				/**
				 * Posts to hHandler so the dialog is closed on the main thread from the import
				 * thread.
				 */
				private void dismissDlgOnUiThread() {
					hHandler.post(new Runnable() {
						@Override
						public void run() {
							if(mDlg != null) {
								mDlg.dismiss();
								mDlg = null;
							}
						}
					});
				}
				/**
				 * The current connection-attempt thread. Each start interrupts and replaces it,
				 * and hHandler cases 3, 1 and 28 clear it.
				 */
				Thread th;


				@Override
				public void onBackPressed() {				
					// Back asks the user to confirm quitting instead of finishing the activity
					// directly.
					showKillAppDialog(getString(R.string.DLG_TITLE_FINISH),getString(R.string.DLG_MSG_FINISH),this);

				}
				ConnectivityManager conMgr;
				String TAG = "TimeCheck";
				/**
				 * Case 0 resets this to false before a socket is opened. Cases 3, 1, 28 and 46 set
				 * it to true. WaitConnect reads it after 2 seconds.
				 */
				boolean isReturned = false;
				boolean isConnected = false;
				/**
				 * Set by the start paths and used up by case 28 to open TestActivity once.
				 * onResume and case 3 reset it.
				 */
				boolean isStart = false;
                boolean isStartfromPatient = false;
				Handler scanhandler = new Handler();

				/**
				 * Runs connection state on the main thread. Case 0 closes any old socket, resets
				 * isReturned, starts the WaitConnect watchdog, and then starts a new ControlSocket
				 * with this activity as both listeners. Arming the watchdog before the socket
				 * starts means even an immediate silence is caught.
				 */
				Handler hHandler = new Handler()
				{
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						switch (msg.what) {
						case 0:

							if(GlobalVars.controlSocket!=null){
								GlobalVars.controlSocket.setClose(false);
								GlobalVars.controlSocket.interrupt();
								GlobalVars.controlSocket = null;
							}

							isReturned = false;
							WaitConnect();
							GlobalVars.controlSocket = new ControlSocket(mSettings,LoginActivity.this,LoginActivity.this,hHandler,null,ctx);

							GlobalVars.controlSocket.start();
							break;
						// The server is unreachable or the watchdog fired. All flags are reset,
						// the socket and connect thread are stopped, and every branch ends with a
						// new "not ready" dialog in mDlg.
						case 3:				    				    	  
							isReturned = true;
							Log.e("TimeCheck", "DEFINE.UNREACHABLE ");
							GlobalVars.isReady = false;
							isStart = false;
							Log.e("TimeCheck", "scanThread Null  outter");

							isConnected = false;

							if(GlobalVars.controlSocket!=null){									    						    		 
								GlobalVars.controlSocket.setClose(false);
								GlobalVars.controlSocket.interrupt();
							}
							GlobalVars.controlSocket = null;
							// All three branches below end the same way: any old dialog is dropped
							// and a new "not ready" dialog is shown.
							System.gc();	
							if(th!=null)
								th.interrupt();

							th=null;

							if(mDlg != null) {					    	    	
								if(!mDlg.isShowing())
								{

									mDlg = new Dialog(ctx);
									showDialog(getString(R.string.DLG_TITLE_NOTREADY),getString(R.string.DLG_MSG_NOTREADY),mDlg);
								}
								else{
									mDlg.dismiss();
									mDlg = null;
									mDlg = new Dialog(ctx);
									showDialog(getString(R.string.DLG_TITLE_NOTREADY),getString(R.string.DLG_MSG_NOTREADY),mDlg);
								}
							}
							else{
								mDlg = new Dialog(ctx);
								showDialog(getString(R.string.DLG_TITLE_NOTREADY),getString(R.string.DLG_MSG_NOTREADY),mDlg);
							}


							break;
						// Reconnect request: the socket is stopped. Only when a dialog is open is
						// it dismissed, the connect thread interrupted and case 3 chained; with no
						// dialog, nothing more happens.
						case 1:


							isReturned = true;
							Log.e("TimeCheck", "scanThread Null  : CONTROL_H_RECONNECT");						   
							isConnected = false;
							GlobalVars.isReady = false;

							try{
								if(GlobalVars.controlSocket!=null){							    						    		 
									GlobalVars.controlSocket.setClose(false);
									GlobalVars.controlSocket.interrupt();
								}

								GlobalVars.controlSocket = null;
								System.gc();		
							}catch(Exception ex){
								ex.printStackTrace();
							}

							if(mDlg != null) {
								isStart  = false;
								mDlg.dismiss();

								if(th!=null) {
									th.interrupt();
									th=null;
									System.gc();
								}
								hHandler.sendEmptyMessage(3);								    	    	
							}

							break;

						// Type 2 snapshots open in SnapshotActivity and all others in
						// RecordPlayerActivity. Both get the stored path and date as extras.
						case 51:									    		
							SnapshotInformation snapinfo = (SnapshotInformation)msg.obj;

							if(mDlg != null) {
								mDlg.dismiss();
							}

							Intent it = new Intent(LoginActivity.this, RecordPlayerActivity.class);
							if(snapinfo.getSnapType() == 2)
								it = new Intent(LoginActivity.this, SnapshotActivity.class);

							it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							it.putExtra("path", ""+snapinfo.getPath());
							it.putExtra("name", ""+snapinfo.getDate());

							startActivity(it);									    		

							break;
						// Server ready. Acts only while a dialog is open, which is normally the
						// connecting dialog. It needs both the control socket and the scan thread.
						// If a start was requested, it sends the ReadFw packet and opens
						// TestActivity; otherwise the "not ready" dialog appears. With no dialog,
						// only the flags change.
						case 28:
							Log.e("TimeCheck", "DEFINE.SERVER_READY ");
							isReturned = true;
							isConnected = true;

							if(mDlg != null) {
								mDlg.dismiss();
								mDlg = null;
								if(th!=null)
									th.interrupt();
								th=null;

								GlobalVars.isReady = true;

								if((GlobalVars.controlSocket!=null) && (GlobalVars.scanThread != null)){

									if(isStart||isStartfromPatient) {
                                        isStartfromPatient = false;
										isStart = false;
										Packet packet = new Packet();
										packet.WriteReadFw();									
										GlobalVars.controlSocket.SendData(packet.toByte());

										Intent it2 = new Intent(LoginActivity.this, TestActivity.class);
										it2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

										startActivity(it2);
									}


								}
								else{
									mDlg = new Dialog(ctx);
									showDialog(getString(R.string.DLG_TITLE_NOTREADY),getString(R.string.DLG_MSG_NOTREADY),mDlg);
								}
							}									    		


							break;
						// Codes 40 and 41 come from the password-recovery dialog; 40 shows the
						// stored password.
						case 40:
							if(mDlg != null) {
								mDlg.dismiss();
							}	

							mDlg = new Dialog(ctx);

							showSimpleMessage(getString(R.string.DLG_TITLE_FINDPW),getString(R.string.DLG_TITLE_FINDPW_SUCC_HEAD)+GlobalVars.appInfo.getPasswd()+getString(R.string.DLG_TITLE_FINDPW_SUCC_TAIL),mDlg);

							break;
						case 41:	
							if(mDlg != null) {
								mDlg.dismiss();
							}	

							mDlg = new Dialog(ctx);

							showSimpleMessage(getString(R.string.DLG_TITLE_FINDPW),getString(R.string.DLG_TITLE_FINDPW_FAIL),mDlg);

							break;
						// The server reports an existing connection, so the error is shown and
						// this side's socket is closed.
						case 46:
							isReturned = true;
							GlobalVars.isReady = false;

							if(mDlg != null) {
								mDlg.dismiss();
								mDlg = null;
							}

							mDlg = new Dialog(ctx);

							showSimpleMessage(getString(R.string.DLG_TITLE_ERROR),getString(R.string.DLG_MSG_CONN_ALREADY),mDlg);

							if(GlobalVars.controlSocket!=null){									    		 
								GlobalVars.controlSocket.setClose(false);
								GlobalVars.controlSocket.interrupt();
							}
							GlobalVars.controlSocket = null;
						break; 
						}
					}
				};
				int psize;

				@Override
				public void exceptionWhileSendingCommand(Exception e) {
					isConnected = false;
					if(GlobalVars.controlSocket!=null){
						GlobalVars.controlSocket.setClose(false);
						GlobalVars.controlSocket = null;
					}
					Log.e("TimeCheck", "                                  exceptionWhileSendingCommand                              ");
				}

				@Override
				public void imagePacketRecieved(Bitmap buffer) {
				}

				@Override
				public void exceptionWhileProcessingThePacket(Exception e) {

				}



				protected void onPause() {
					super.onPause();
					Log.e("TimeCheck", "                               onPause            LOGIN              ");
					// This timestamp is compared in onResume against a 10-second gap.
					GlobalVars.pausetime = System.currentTimeMillis();

					if(txt_freespace != null && txt_usage != null) {	
						try{
							useView.refresh();
							useView.invalidate();

						}catch(Exception e){e.printStackTrace();}
					}
				}

				protected void onResume() {
					super.onResume();					
					Log.e("TimeCheck", "onResume:"+GlobalVars.devType);
					// GlobalVars.currentAct points at this activity while it is in front.
					GlobalVars.currentAct = this;

					GlobalVars.metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);
					ctx = this;
					// Repeats the orientation, devType and scale steps from onCreate without
					// setting a layout again.
					int screenSizeType = (getResources().getConfiguration().screenLayout &  Configuration.SCREENLAYOUT_SIZE_MASK );
					switch( screenSizeType ){
					case Configuration.SCREENLAYOUT_SIZE_XLARGE:
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
						GlobalVars.devType = 0;
						break;
					case Configuration.SCREENLAYOUT_SIZE_LARGE:
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
						GlobalVars.devType = 1; 
						break;
					case Configuration.SCREENLAYOUT_SIZE_SMALL:  
					case Configuration.SCREENLAYOUT_SIZE_NORMAL:    
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
						GlobalVars.devType = 2;					
						break;
					}	
					GlobalVars.metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);	
					GlobalVars.density  = GlobalVars.metrics.density;
					GlobalVars.densityDPI = GlobalVars.metrics.densityDpi;		


					if(GlobalVars.devType == 2)
					{
						if(GlobalVars.metrics.widthPixels>GlobalVars.metrics.heightPixels)
						{
							GlobalVars.getDefaultScale(GlobalVars.metrics.heightPixels);
						}
						else
						{
							GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
						}
					}
					else{
						if(GlobalVars.metrics.widthPixels>GlobalVars.metrics.heightPixels)
						{
							GlobalVars.getDefaultScale(GlobalVars.metrics.heightPixels);
						}
						else
						{
							GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
						}

					}

					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

					// Clears any leftover start request so a later code 28 does not open
					// TestActivity unasked.
					isStart = false;
					// Recomputes the free and used space shown in onCreate, since recordings made
					// in other screens change both.
					if(txt_freespace != null && txt_usage != null) {
						try{
							StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath()); 
							long bytesAvailable;
							if (Build.VERSION.SDK_INT < 18) 
								bytesAvailable = (long)stat.getFreeBlocks() * (long)stat.getBlockSize(); 
							else 
								bytesAvailable = stat.getAvailableBytes(); 
							long size = bytesAvailable/1048576;
							String strSize = size+" MB";

							if(size>1024)
							{
								double fsize = bytesAvailable/1073741824.0 ;
								strSize=String.format("%.2f", fsize)+" GB";
							}

							txt_freespace.setText(getString(R.string.FREESPACE)+strSize);
							snapshots = GlobalVars.dao.getAllSnapshots();
							long fileSize = 0;

							for(int i =0;i<snapshots.size();i++)
							{
								File file = new File(snapshots.get(i).getPath());				   
								fileSize += file.length(); // calculates files size, when calculating size of Folder, ignore subfolders   
								if(snapshots.get(i).getMp4()!=null&&!snapshots.get(i).getMp4().equals(""))
									fileSize += new File(snapshots.get(i).getMp4()).length();
								if(snapshots.get(i).getJpg()!=null&&!snapshots.get(i).getJpg().equals(""))
									fileSize += new File(snapshots.get(i).getJpg()).length();
							}

							List<SendItem> dicoms = GlobalVars.dao.getAllSendInfo();

							for(int i=0;i<dicoms.size();i++)
							{
								File file = new File(dicoms.get(i).getPath());				   
								fileSize += file.length(); // calculates files size, when calculating size of Folder, ignore subfolders   
							}

							GlobalVars.freeSize = bytesAvailable;
							GlobalVars.usedSize = fileSize;
							long usesize = fileSize/1048576;
							String strUseSize = usesize+" MB";

							if(usesize>1024)
							{
								double fsize = fileSize/1073741824.0;
								strUseSize = String.format("%.2f", fsize)+" GB";
							}
							txt_usage.setText(getString(R.string.SPACE_USEAGE)+strUseSize);

							useView.refresh();
							useView.invalidate();

						}catch(Exception e){e.printStackTrace();}
					}

					Log.e("TimeCheck", "                               onResume    LOGIN                      ");
					// A gap of more than 10,000 ms since the last pause while logged in is only
					// logged.
					if(	System.currentTimeMillis() - GlobalVars.pausetime>10000L&& GlobalVars.isLogin)
					{
						Log.e("TimeCheck", "                               SHOW PIN                          ");
					}
					else
					{
						Log.e("TimeCheck", "                               NO PIN                          ");
					}


					Log.e(TAG, "OnRe GlobalVars.isLogin:"+GlobalVars.isLogin);

				}

				int cnt = 0;


				@Override
				public void RecordDataRecieved(byte[] data) {

				}

				@Override
				public void RecordDataRecieved(FrameData data) {

				}


				@Override
				public void imagePacketRecievedByte(FrameData buffer, int time) {

				}

				@Override
				public byte[] frameAveDataRecieved(byte[] preData, byte[] data) {
					return null;
				}

				@Override
				public void requestChangeDepth(double depth) {

				}

				@Override
				protected void onRestoreInstanceState(Bundle savedInstanceState) {
					super.onRestoreInstanceState(savedInstanceState);
					Log.e("TimeCheck", "onRestoreInstanceState:"+GlobalVars.devType);
				}
				protected void onSaveInstanceState(Bundle outState) {
					super.onSaveInstanceState(outState);
					Log.e("TimeCheck", "onSaveInstanceState:"+GlobalVars.devType);
				}

				Intent resultData;
				@Override
				public void onConfigurationChanged(Configuration newConfig) {
					super.onConfigurationChanged(newConfig);
				}

				/**
				 * Closes the DAO and sets it to null so the next onCreate reopens it. Unlike the
				 * other paths, this one closes the socket with setClose(true). It also reports
				 * result 4321 with any data forwarded from TestActivity.
				 */
				@Override
				protected void onDestroy() {
					super.onDestroy();
					Log.e("TimeCheck", "LoginAct  onDestroy:"+GlobalVars.devType);
					if(GlobalVars.dao != null){
						GlobalVars.dao.close();
					}
					GlobalVars.dao = null;
					if(GlobalVars.controlSocket != null) {
						GlobalVars.controlSocket.setClose(true);
						GlobalVars.controlSocket = null;
					}
					setResult(4321,resultData);									
				}

				/**
				 * Request 11 with result 11 while no main screen is alive starts scanning. When
				 * the link is already ready, it sends ReadFw and opens TestActivity at once.
				 * Otherwise it connects as StartScan does, with isStartfromPatient set. An
				 * exception on the ready path is swallowed and falls through to connecting.
				 * Request 4321 passes its result up and finishes.
				 */
				@Override
				protected void onActivityResult(int requestCode, int resultCode, Intent data) {
					super.onActivityResult(requestCode, resultCode, data);
					Log.e("TimeCheck", "onActivityResult. requestCode:"+requestCode+"  resultCode:"+resultCode);
					if(   requestCode == 11  ){
						if( resultCode == 11 && !GlobalVars.MainAlive){		

							try{

								if(GlobalVars.isReady ){
									Packet packet = new Packet();
									packet.WriteReadFw();									
									GlobalVars.controlSocket.SendData(packet.toByte());

									Intent it = new Intent(LoginActivity.this, TestActivity.class);
									it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
									startActivity(it);
									return;
								}

							}catch(Exception e){

							}

                            isStartfromPatient = true;
							isStart = true;
							if(mDlg != null) {
								mDlg.dismiss();
								mDlg = null;
							}
							mDlg = new Dialog(LoginActivity.this);

							showProgressDialog(getString(R.string.DLG_PROGRESS_TITLE), getString(R.string.DLG_PROGRESS_MSG_CONNECTING),mDlg,false);

							if(th!= null){
								th.interrupt();
								th=null;
							}		

							th = new Thread(new Runnable() {

								@Override
								public void run() {
									try {
										InetAddress ia = InetAddress.getByName(mSettings.getmControlServerIp());
										if(GlobalVars.Ping(mSettings.getmControlServerIp())) {
											Log.e("TimeCheck", " ia.isReachable(1000)==true");										    					    	
											hHandler.sendEmptyMessage(0);
										}
										else {
											Log.e("TimeCheck", " ia.isReachable(1000)==false");
											hHandler.sendEmptyMessage(3);


										}

									} catch (Exception e){e.printStackTrace();}
								}
							});
							th.start();

						}
					}
					else if( requestCode == 4321 && resultCode == 4321)
					{
						Log.e("TimeCheck", "LoginACT OnActivityResult 4321");
						resultData = data;		
						setResult(4321,resultData);	
						finish();
					}

				}

				/**
				 * A 2-second watchdog: if no handler case has set isReturned by then, it sends
				 * code 3. The local th shadows the field, so this thread is never interrupted by
				 * the start paths.
				 */
				public void WaitConnect()
				{
					Thread th = new Thread()
					{ 
						@Override
						public void run(){
							super.run();
							try {
								sleep(2000);

								if(!isReturned){
									Log.e("TimeCheck", "WaitConnect() FAIL");
									hHandler.sendEmptyMessage(3);
								}
							} 
							catch (Exception e) 
							{
								e.printStackTrace();
							}

						}
					};
					th.start();				    
				}			
				public static int lookupHost(String hostname) {
					InetAddress inetAddress;
					try {
						inetAddress = InetAddress.getByName(hostname);
					} catch (UnknownHostException e) {
						Log.e("PacketRecv", "ERR  LOOKUP HOST");
						return -1;
					}
					byte[] addrBytes;
					int addr;
					addrBytes = inetAddress.getAddress();
					// The & 0xff masks keep bytes above 127 from sign-extending. Byte 200 is -56
					// as a Java byte and would otherwise set every high bit.
					addr = ((addrBytes[3] & 0xff) << 24)
							| ((addrBytes[2] & 0xff) << 16)
							| ((addrBytes[1] & 0xff) << 8)
							| (addrBytes[0] & 0xff);
					return addr;
				      
				}

}
