/*
 * Runs a settings screen whose panels (device, image options, recording, backup, import) are
 * swapped by menu buttons. On the phone layout a menu view and a content view alternate, and
 * isContent tracks which one is showing. Most settings are GlobalVars static fields that the
 * listeners write directly. Device commands go out as Packet bytes on GlobalVars.controlSocket or
 * as numbered messages to the control handler. Backup, import, log export and firmware upload run
 * on worker threads that post numbered messages to backupHandler, saveLogHandler or FwUpHandler,
 * which all share the single dialog slot mDlg.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.dao.PatientInformation;
import com.obbebex.android.hermione.dao.SnapshotInformation;

import it.sauronsoftware.ftp4j.FTPClient;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import android.os.Environment;
import android.os.Message;
import android.util.Base64;
import com.obbebex.android.hermione.dao.HermioneDAO;
import com.obbebex.android.hermione.utils.AES256Cipher;
import com.obbebex.android.hermione.utils.CompressionUtil;
import com.obbebex.android.hermione.utils.DEFINE;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.utils.SnapshotUtils;
import com.obbebex.android.hermione.utils.Utils;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.json.JSONObject;
import android.os.Build;
import android.os.StatFs;
import java.util.Arrays;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import com.obbebex.android.hermione.socket.packets.Packet;
import android.content.res.AssetManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import com.obbebex.android.hermione.socket.packets.CommandTable;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Full settings screen: view fields, adapters, dialogs, handlers and state flags.
public class FullSettingActivity extends BaseActivity {

	
	/**
	 * Name of the file that createFileFromInputStream writes inside the app's private files
	 * directory; each call replaces the same file.
	 */
	String my_file_name = "aaa.txt";
	boolean keyPadLockedFlag = false;
	TextView titleView;
	Context appContext;
	LinearLayout ly_menu , ly_content;
	LinearLayout ly_dev , ly_recsetting , ly_backup , ly_import;
	TextView txt_devname , txt_fwversion , txt_fwdate , txt_usage , txt_battery , txt_fwpname;
	TextView txt_usageb , txt_freespaceb;
	EditText edt_devname;
	TextView txt_recsize , txt_freespace;
	CheckBox chk_mode512 , chk_rec , chk_persist;
	Button btn_256 , btn_512 , btn_768 , btn_1024;
	RadioGroup rg1;
	RadioButton rd10 , rd15, rd20;
	UsageView useView , useViewb;
	LinearLayout view_usage , view_usageb;
	Button btn_backupdone , btn_savelog , btn_bakcup_sel_all , btn_importdone;
	Button btn_import_sel_all;
	/**
	 * True while the phone layout shows a panel instead of the menu. It is only set when devType
	 * is 2, so on the larger layouts the back button and the back key always finish the activity.
	 */
	boolean isContent = false;
	ListView backupList , importList;
	ImportFileListADT importAdapter;
	BackupListADT backupAdapter;
	BaseActivity.PmsgDialog backupPrgdlg;
	BaseActivity.PmsgDialog importprgDlg;
	TextView txt_importselect , txt_backupselect;
	FTPClient fclient;
	/**
	 * Folder picked in a FileDialog, stored by case 10 of backupHandler or saveLogHandler and then
	 * read by the worker thread that case starts.
	 */
	File file , destDir;
	ProgressDialog pDlg;
	/**
	 * Built in step with patients: entry i holds the snapshots whose record ID matches patients
	 * entry i, so the two lists must always be rebuilt together.
	 */
	List<List<SnapshotInformation>> snapshotLists;
	List<PatientInformation> patients;
	LinearLayout ly_bwf;
	LinearLayout ly_imageoption;
	LinearLayout ly_graymap;
	CheckBox chk_ce , chk_ee , chk_dcr , chk_bwenable , chk_dtgc;
	CheckBox chk_is256 , chk_is512;
	Button btn_lv_off , btn_lv_a , btn_lv_b , btn_lv_c , btn_lv_d , btn_lv_e ;
	Button btn_gray_off , btn_gray_a , btn_gray_b , btn_gray_c , btn_gray_d , btn_gray_e ,btn_gray_f ,btn_gray_g ,btn_gray_h ,btn_gray_i;
	LinearLayout ly_axial , ly_lateral , ly_axial_rt , ly_lateral_rt;
	SeekBar seek_axial_white_th , seek_axial_white_rt , seek_axial_black_th , seek_axial_black_rt;
	SeekBar seek_lateral_white_th , seek_lateral_white_rt , seek_lateral_black_th , seek_lateral_black_rt;
	TextView txt_axial_white_th , txt_axial_white_rt , txt_axial_black_th , txt_axial_black_rt;
	TextView txt_lateral_white_th , txt_lateral_white_rt , txt_lateral_black_th , txt_lateral_black_rt;
	CheckBox chk_axial_white , chk_axial_black , chk_lateral_white , chk_lateral_black;
	CheckBox chk_amode;
	LinearLayout ly_avebtn , ly_aveman , ly_samplemode;
	RadioGroup rg_avemode;
	RadioButton rd_aveauto , rd_aveman;
	TextView txt_wifi_key , txt_wifi_ssid , txt_preset;
	EditText edt_ssid , edt_wifikey;
	EditText edt_pw_1 , edt_pw_2 , edt_pw_3 , edt_pw_4;
	SeekBar seek_avealpha;
	TextView txt_avealpha;
	RadioButton rdo_tis , rdo_tic , rdo_tib;
	
	File mCurrFile;

	/**
	 * Asset name that fwCopy looks for, ignoring case. It is also the file name used under
	 * files/fw/ locally and under /tmp/ on the FTP server.
	 */
	String fwName = "image-M1.03.01-20160628.zip";
	Context context;
	/**
	 * Rows of the import browser. Entry 0 is always the parent of the listed folder, followed by
	 * the visible subfolders and .hca files. Positions from importList clicks index straight into
	 * this list.
	 */
	ArrayList<File> mFilelist;
	View view;
	LayoutInflater inflater;

	boolean isAveON = false;
	boolean isAveAutoON = true;
	boolean isAveManON = false;
	boolean isLateralON = false;
	boolean isAxialON = false;
	boolean isDCR = true;
	boolean isDTGC = true;
	
	ImageButton btn_back;
	
	TextView[] pinBoxArray;
	TextView[] pinBoxArray2;
	InputMethodManager mImm;
	View.OnClickListener graymapClick, filterClick;
	RadioGroup rg_freqidx , rg_filteridx;
	RadioButton rd_fidx1 , rd_fidx2 , rd_fidx3 , rd_fmode0 , rd_fmode1 , rd_fmode2 , rd_fmode3 , rd_fmode4 , rd_fave0 , rd_fave1 , rd_fmode5 , rd_fmode6 , rd_fave2 , rd_fave3;
	LinearLayout ly_linemode , ly_recsize , ly_freqidx;
	CheckBox chk_linedensity , chk_interval;

	boolean isSecond = false;

	/**
	 * Handler of the firmware progress dialog, set when the update is confirmed. FwUpHandler posts
	 * its what = 0 text updates here.
	 */
	Handler DialogHandler;
	/**
	 * Copied from GlobalVars.controlHander in onCreate; it can be null when no control channel
	 * exists, which greys out the device panel button.
	 */
	Handler controlHander;
	Handler scanHanlder;


	/**
	 * One dialog slot shared by the handlers and most listeners. Each of them dismisses and clears
	 * whatever it holds before putting a new dialog there, so those dialogs never stack.
	 */
	Dialog mDlg = null;
	int cnt = 0;

	/**
	 * Position (1-based) and count of the current import run. The import thread writes them and
	 * passes them to SnapshotUtils.ImportProcess together with the progress handler.
	 */
	int currImport = 0;
	int totalImport = 0;
	int scnt1 = 0, scnt2 = 0;
	/**
	 * Tap counter for btn_devmode. It is never reset, so once it passes five, every later tap
	 * shows the log button again.
	 */
	int devCnt = 0;

	/**
	 * Handler for backup and import. It is created while the activity is constructed, so its
	 * messages run on the UI thread. Both list adapters and the confirmation dialogs are given
	 * this handler, and the worker threads post their results to it: 1 or 23 for backup, and 2, 21
	 * or 22 for import.
	 */
	Handler backupHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Receives the destination folder as a File in msg.obj and starts the backup on a new
			// thread, behind a progress dialog whose handler takes what = 0 text updates.
			case 10: {

				destDir = (File) msg.obj;
				setUseage();

				if (null != mDlg) {
					mDlg.dismiss();
					mDlg = null;
				}

				mDlg = new Dialog(context);
				backupPrgdlg = new PmsgDialog(context,
						getString(R.string.DLG_PROGRESS_TITLE),
						getString(R.string.DLG_MSG_BACKUP_PROG), mDlg, false);

				// Works through the selected patients in turn. For each one it gathers the profile
				// and snapshot files, zips every snapshot with its related files into the temp
				// folder, builds an encrypted header, and writes one archive into destDir. It then
				// empties the temp folder. An exception in the header or archive step sets
				// isFailed, but the loop goes on with the next patient.
				Thread th = new Thread() {

					@Override
					public void run() {
						boolean isFailed = false;
						// Positions into patients of the rows ticked in the backup list.
						ArrayList<Integer> list = backupAdapter.getSelected();
						for (int t = 0; t < list.size(); t++) {
							// A what = 0 message replaces the progress text, e.g. the prefix plus
							// "\n2/5" while the second of five patients is being processed.
							Message msg = new Message();
							msg.what = 0;
							msg.obj = getString(R.string.DLG_MSG_BACKUP_PROG)
									+ "\n" + (t + 1) + "/" + list.size();
							backupPrgdlg.getHandler().sendMessage(msg);

							int sel = list.get(t);
							PatientInformation patientInfo = patients.get(sel);
							// The profile file is optional. When it exists it fills slot 0 of
							// fileList, and its name is written into the header JSON under
							// Profile.
							File profile = new File(patients.get(sel)
									.getProfileFilesPath().toString());

							boolean isProfileExist = profile.exists();
							// Compress File..

							CompressionUtil util = new CompressionUtil();

							// Snapshots are looked up by the patient's record ID turned into a
							// string.
							List<SnapshotInformation> snapList = GlobalVars.dao
									.getSnapshots(""
											+ patients.get(sel).getRecordID());
							
							// keep and count only the snapshot files that still exist
							snapList = new ArrayList<SnapshotInformation>(snapList);
							int fileCnt = snapList.size();

							// Walks backwards so that removing an entry does not shift the ones
							// still to be checked. Afterwards fileCnt equals the remaining list
							// size; e.g. 4 snapshots with one file missing give 3, and 4 once an
							// existing profile is counted.
							for (int i = fileCnt - 1; i >= 0; i--) {
								File CheckFile = new File(snapList.get(i)
										.getPath());
								if (!CheckFile.isFile() || !CheckFile.exists()) {
									snapList.remove(i);
									fileCnt--;
								}
							}
							
							if (isProfileExist) {
								fileCnt++;
							}
							
							
							// One slot per archive entry. With a profile, slot 0 is the profile
							// and slot i holds snapshot i-1; without one, slot i holds snapshot i.
							File[] fileList = new File[fileCnt];

							// Scratch folder inside the app's files directory. mkdir only creates
							// that last level and returns false, ignored here, when the folder
							// already exists.
							String dirPath = context.getFilesDir()
									.getAbsolutePath() + "/temp/";

							File tempDir = new File(dirPath);
							tempDir.mkdir();

							if (isProfileExist) {
								fileList[0] = profile;
								
								Log.e("TimeCheck","Profile name "+profile.getName());
								for (int i = 1; i < fileCnt; i++) {
									SnapshotInformation currSnap = snapList
											.get(i - 1);
									String path = currSnap.getPath().toString();
									File file = new File(path);
									file.setReadable(true);

									String name = file.getName();
									// Takes the last four characters as the extension and renames
									// the copy to the snapshot's date plus that extension, e.g. a
									// path ending "scan.dat" with date D becomes "D.dat". The name
									// must be at least four characters long, or substring throws
									// outside the try block.
									String strext = name.substring(
											name.length() - 4, name.length());
									name = currSnap.getDate() + strext;
									
									Log.i("TimeCheck", "name:'"+name +"' cpy path:'"+ context.getFilesDir()
											.getAbsolutePath() + "/temp/" + name+"'");
									Log.i("TimeCheck","copy org name:"+file.getName() +" length:"+file.length());
									// The snapshot is copied under its new name, so the zip entry
									// carries the date-based name while the original file stays
									// where it is.
									Utils.copyFile(
											file,
											context.getFilesDir()
													.getAbsolutePath()
													+ "/temp/" + name);

									File TempSnapFile = new File(context
											.getFilesDir().getAbsolutePath()
											+ "/temp/" + name);

									TempSnapFile.setReadable(true);
									
									Log.i("TimeCheck","copy dest name:"+TempSnapFile.getName() +" length:"+TempSnapFile.length());
									// Bundles the temp copy with every DICOM file recorded for
									// this snapshot's path, plus the JPG and MP4 files when their
									// stored paths are set. An empty path or the literal text
									// "null" counts as unset.
									try {

											ArrayList<File> arrSnapFiles = new ArrayList<File>();
											arrSnapFiles.add(TempSnapFile);

											ArrayList<SendItem> sendlist = (ArrayList<SendItem>) GlobalVars.dao
													.getAllSendInfobySnapID(currSnap
															.getPath());
											
											if (sendlist != null) {
												for (int t2 = 0; t2 < sendlist.size(); t2++) {
													File dcmFile = new File(
															sendlist.get(t2)
																	.getPath());
													arrSnapFiles.add(dcmFile);
												}
											}

											String jpgpath = currSnap.getJpg();
											if (jpgpath != null && !jpgpath.isEmpty() && !jpgpath.equals("null")) {
												File jpgfile = new File(jpgpath);
												arrSnapFiles.add(jpgfile);
											}

											String mp4path = currSnap.getMp4();
											if (mp4path != null && !mp4path.isEmpty() && !mp4path.equals("null")) {
												File mp4File = new File(mp4path);
												arrSnapFiles.add(mp4File);
											}

											String hcsFilename = currSnap
													.getDate();
											File[] arrSnapFile = new File[arrSnapFiles
													.size()];
											for (int x = 0; x < arrSnapFiles
													.size(); x++) {
												arrSnapFile[x] = arrSnapFiles
														.get(x);
											}

											// zipSnapFile returns the archive name it wrote inside
											// tempDir, and that name fills this snapshot's
											// fileList slot. The temp copy is then deleted,
											// leaving only the archive. If anything in this block
											// throws, the slot stays null and the loop continues.
											hcsFilename = util.zipSnapFile(
													arrSnapFile, tempDir,
													hcsFilename);

											fileList[i] = new File(tempDir + "/"
													+ hcsFilename);
											Log.e("TimeCheck", "Insert fileList["+i+"]:"+hcsFilename);
											Log.e("TimeCheck", "Insert fileList["+i+"]:"+fileList[i].getAbsolutePath());
											TempSnapFile.delete();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} else {
								// Same steps as the branch above, but with no profile, so snapshot
								// i fills slot i.
								for (int i = 0; i < fileCnt; i++) {
									SnapshotInformation currSnap = snapList
											.get(i);
									String path = currSnap.getPath().toString();
									File file = new File(path);
									file.setReadable(true);

									String name = file.getName();
									String strext = name.substring(
											name.length() - 4, name.length());
									name = currSnap.getDate() + strext;
									
									Log.i("TimeCheck", "name:'"+name +"' cpy path:'"+ context.getFilesDir()
											.getAbsolutePath() + "/temp/" + name+"'");
									Log.i("TimeCheck","copy org name:"+file.getName() +" length:"+file.length());
									Utils.copyFile(
											file,
											context.getFilesDir()
													.getAbsolutePath()
													+ "/temp/" + name);

									File TempSnapFile = new File(context
											.getFilesDir().getAbsolutePath()
											+ "/temp/" + name);

									TempSnapFile.setReadable(true);

									Log.i("TimeCheck","copy dest name:"+TempSnapFile.getName() +" length:"+TempSnapFile.length());
									try {
										ArrayList<File> arrSnapFiles = new ArrayList<File>();
										arrSnapFiles.add(TempSnapFile);

										ArrayList<SendItem> sendlist = (ArrayList<SendItem>) GlobalVars.dao
												.getAllSendInfobySnapID(currSnap
														.getPath());
										if (sendlist != null) {
											for (int t2 = 0; t2 < sendlist
													.size(); t2++) {
												File dcmFile = new File(
														sendlist.get(t2)
																.getPath());
												arrSnapFiles.add(dcmFile);
											}
										}

										String jpgpath = currSnap.getJpg();
										if (jpgpath != null && !jpgpath.isEmpty() && !jpgpath.equals("null")) {
											File jpgfile = new File(jpgpath);
											arrSnapFiles.add(jpgfile);
										}

										String mp4path = currSnap.getMp4();
										if (mp4path != null && !mp4path.isEmpty() && !mp4path.equals("null")) {
											File mp4File = new File(mp4path);
											arrSnapFiles.add(mp4File);
										}

										String hcsFilename = currSnap.getDate();
										File[] arrSnapFile = new File[arrSnapFiles
												.size()];
										for (int x = 0; x < arrSnapFiles.size(); x++) {
											arrSnapFile[x] = arrSnapFiles
													.get(x);
										}

										hcsFilename = util.zipSnapFile(
												arrSnapFile, tempDir,
												hcsFilename);

										fileList[i] = new File(tempDir + "/"
												+ hcsFilename);
										Log.e("TimeCheck", "Insert fileList["+i+"]:"+hcsFilename);
										Log.e("TimeCheck", "Insert fileList["+i+"]:"+fileList[i].getAbsolutePath());
										TempSnapFile.delete();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}

							// Header metadata: recording geometry from DEFINE and GlobalVars plus
							// the patient's details. It is encrypted below and handed to
							// zipMultiFile as the archive header.
							JSONObject json = new JSONObject();
							try {
								json.put("PlayTime", "hhmmss");
								json.put("RecordDataSize",
										DEFINE.FRAME_LENGTH);
								json.put("RecordInfoSize",
										DEFINE.RECORD_FRAME_INFO_SIZE);
								json.put("HorizontalLineCount", GlobalVars.lines);
								json.put("VerticalLineCount", GlobalVars.samples);
								json.put("ProbeType", GlobalVars.probetype);
								json.put("Name", patientInfo.getName());
								json.put("Age", patientInfo.getAge());
								json.put("Height", patientInfo.getHeight());
								json.put("Weight", patientInfo.getWeight());
								json.put("Gender", patientInfo.getGender());
								json.put("Note", patientInfo.getNotes());
								json.put("ID", patientInfo.getPatientID());
								json.put("Operator", patientInfo.getClinician());
								json.put("Organization", patientInfo.getFacility());
								String study = patientInfo.getStudyID();
								Log.e("TimeCheck", "takesnapshot:"+study);
								
									// If the study's DICOM file is missing,
									// GlobalVars.CreateStudyInfo2 replaces patientInfo before the
									// study ID is written. The Studyid key and the file read below
									// then both use the returned info.
									File dcmFile = new File(
											GlobalVars.DicomDirPath + patientInfo.getStudyID());
									if (!dcmFile.exists() || !dcmFile.isFile()) {
										patientInfo = GlobalVars
												.CreateStudyInfo2(patientInfo);
									}

									json.put("Studyid", patientInfo.getStudyID());
									try {
										Log.e("TimeCheck","Study File:"+GlobalVars.DicomDirPath+patientInfo.getStudyID());
										File file = new File(
												GlobalVars.DicomDirPath + patientInfo.getStudyID());
										Log.e("TimeCheck","Study FileSize:"+file.length());
										// Reads the whole study file into one array sized by
										// available(), then stores it Base64-encoded under
										// StudyDCM. This inner catch means a missing or unreadable
										// file only drops that key and does not fail the patient's
										// backup.
										FileInputStream fins = new FileInputStream(file);
										byte[] filebyte = new byte[fins.available()];
										fins.read(filebyte);
										fins.close();
										String encode = Base64.encodeToString(filebyte, Base64.DEFAULT);
										json.put("StudyDCM", encode);
										Log.e("TimeCheck","Study filebyte:"+filebyte.length);
										Log.e("TimeCheck","Study encodebyte:"+encode.length());
									} catch (Exception e) {
										e.printStackTrace();
									}
								
								
								if (isProfileExist)
									json.put("Profile", profile.getName()
											.toString());
								
								// AES_Encode returns text, and that text's bytes become the header
								// payload.
								byte[] encData = AES256Cipher.AES_Encode(
										json.toString(),
										"<RECORD_AES_KEY_PRIMARY>").getBytes();

								// Little-endian header: a 2-byte length, the four ASCII bytes
								// "HEAL", the bytes 5 and 4, then the payload. The length counts
								// everything after itself, so a 1000-byte payload gives 1006 in a
								// 1008-byte buffer. Because the length is a short, totals above
								// 65535 keep only their low 16 bits.
								ByteBuffer buff1 = ByteBuffer
										.allocate(encData.length + 8);
								buff1.order(ByteOrder.LITTLE_ENDIAN);
								buff1.putShort((short) (6 + encData.length));
								Log.i("TimeCheck","BACKUP HEADER SIZE" + (6 + encData.length));
								buff1.put("HEAL".getBytes());
								buff1.put((byte) 5);
								buff1.put((byte) 4);
								buff1.put(encData);

								// Writes this patient's archive into destDir, named after the
								// patient, with the header bytes. The patient's 1-based position
								// and the total count go along with the progress handler.
								util.zipMultiFile(fileList, destDir,
										patients.get(sel).getName().toString(),
										buff1.array(), (t + 1), list.size(),
										backupPrgdlg.getHandler());

								// delete the files left in the temp dir
								Log.i("TimeCheck", "tempDir:"+tempDir.getAbsolutePath());
								
								// Empties the temp folder after each patient, so the next
								// patient's snapshots start in an empty folder. Any file whose
								// delete fails is left behind.
								File[] toDelFiles = tempDir.listFiles();
								if (toDelFiles != null && toDelFiles.length > 0) {
									Log.i("TimeCheck","toDelFiles:" + toDelFiles.length);
									for (int i = 0; i < toDelFiles.length; i++) {
										Log.i("TimeCheck","toDelFiles:" + toDelFiles[i].getAbsolutePath());
										Log.i("TimeCheck","delete.. " + " :" + toDelFiles[i].delete());
									}
								}
								
							} catch (Exception e) {
								// Only this outer catch sets isFailed. Failures inside the
								// per-snapshot loops are printed and skipped.
								e.printStackTrace();
								isFailed = true;
							}

							// Destination shown to the user, relative to external storage: with
							// root /sdcard and destDir /sdcard/Backup it becomes "/Backup/". The
							// thread clears it again once the message is built.
							returnStr = destDir
									.getAbsolutePath()
									.replace(
											Environment
													.getExternalStorageDirectory()
													.getAbsolutePath(), "")
									+ "/";
						}
						// One result per run: 23 when any patient failed, otherwise 1 with the
						// folder. With no ticked rows the loop is skipped and 1 is sent with an
						// empty path.
						Message msg = new Message();
						msg.what = isFailed ? 23 : 1;

						msg.obj = returnStr + " \n";
						returnStr = "";
						backupHandler.sendMessage(msg);
					}
				};
				th.start();
			}
				break;

			// Success dialog showing the destination path. The usage figures are then recomputed,
			// since the archives used disk space.
			case 1:
				if (null != mDlg) {
					mDlg.dismiss();
					mDlg = null;
				}

				mDlg = new Dialog(context);
				showSimpleMessage(
						getString(R.string.DLG_TITLE_BACKUP_RESULT),
						getString(R.string.DLG_MSG_BACKUP_RESULT_HEAD)
								+ msg.obj, mDlg);

				setUseage();
				break;

			// A patient's header or archive step threw during the backup run.
			case 23:
				if (null != mDlg) {
					mDlg.dismiss();
					mDlg = null;
				}

				mDlg = new Dialog(context);
				showSimpleMessage(getString(R.string.DLG_TITLE_BACKUP), "Backup Error Occured.", mDlg);

				setUseage();
				break;

			// Import stopped because ImportProcess returned -2 for a file.
			case 21:

				if (null != mDlg) {
					mDlg.dismiss();
					mDlg = null;
				}

				mDlg = new Dialog(context);
				showSimpleMessage(getString(R.string.DLG_TITLE_IMPORT),
						getString(R.string.DLG_TITLE_IMPORT_VERSION), mDlg);

				break;
			// Import stopped because ImportProcess returned something other than 1 or -2.
			case 22:
				if (null != mDlg) {
					mDlg.dismiss();
					mDlg = null;
				}

				mDlg = new Dialog(context);
				showSimpleMessage(getString(R.string.DLG_TITLE_IMPORT), "Import Error Occured.", mDlg);
				break;
			
				
			// Every file imported. Reopens the DAO if needed and rebuilds patients and
			// snapshotLists from the database, so those fields include the new records.
			case 2:

				if (null != mDlg) {
					mDlg.dismiss();
					mDlg = null;
				}

				mDlg = new Dialog(context);

				if (GlobalVars.dao == null) {
					GlobalVars.dao = new HermioneDAO(context);
					GlobalVars.dao.open();
				}

				patients = GlobalVars.dao.getAllPatients();

				snapshotLists = new ArrayList<List<SnapshotInformation>>();
				for (int i = 0; i < patients.size(); i++) {
					List<SnapshotInformation> snapList = GlobalVars.dao
							.getSnapshots(""
									+ patients.get(i).getRecordID());
					snapshotLists.add(snapList);
				}

				showSimpleMessage(getString(R.string.DLG_TITLE_IMPORT_RESULT),
						getString(R.string.DLG_MSG_IMPORT_RESULT_HEAD),
						mDlg);

				setUseage();
				break;

			// Selection changed in the backup list. Refreshes the size label and enables the done
			// button at full opacity only while a row is ticked; otherwise the button is disabled
			// at half opacity.
			case 1100:
				txt_backupselect.setText(backupAdapter.getTotalFileSizeString());

				if (backupAdapter.getSelected().size() > 0) {
					btn_backupdone.setEnabled(true);
					btn_backupdone.setAlpha(1f);
				} else {
					btn_backupdone.setEnabled(false);
					btn_backupdone.setAlpha(.5f);
				}

				break;

			// Same as 1100 for the import list, but keyed on how many files importAdapter.getFiles
			// returns.
			case 1200:

				txt_importselect.setText(importAdapter
						.getTotalFileSizeString());

				if ((importAdapter.getFiles()).length > 0) {
					btn_importdone.setEnabled(true);
					btn_importdone.setAlpha(1f);
				} else {
					btn_importdone.setEnabled(false);
					btn_importdone.setAlpha(.5f);
				}
				break;

			// Codes 1300 and 1400 recheck the done button of whichever list is on screen: the
			// backup list when its panel is visible, otherwise the import list.
			case 1300:
				if (ly_backup.getVisibility() == View.VISIBLE) {
					if (backupAdapter.getSelected().size() > 0) {
						btn_backupdone.setEnabled(true);
						btn_backupdone.setAlpha(1f);
					} else {
						btn_backupdone.setEnabled(false);
						btn_backupdone.setAlpha(.5f);
					}

				} else {

					if ((importAdapter.getFiles()).length > 0) {
						btn_importdone.setEnabled(true);
						btn_importdone.setAlpha(1f);
					} else {
						btn_importdone.setEnabled(false);
						btn_importdone.setAlpha(.5f);
					}
				}
				break;

			case 1400:
				if (ly_backup.getVisibility() == View.VISIBLE) {
					if (backupAdapter.getSelected().size() > 0) {
						btn_backupdone.setEnabled(true);
						btn_backupdone.setAlpha(1f);
					} else {
						btn_backupdone.setEnabled(false);
						btn_backupdone.setAlpha(.5f);
					}

				} else {

					if ((importAdapter.getFiles()).length > 0) {
						btn_importdone.setEnabled(true);
						btn_importdone.setAlpha(1f);
					} else {
						btn_importdone.setEnabled(false);
						btn_importdone.setAlpha(.5f);
					}
				}
				break;
			// Yes in the backup confirmation. With nothing ticked, an error is shown. Otherwise
			// usage is refreshed so GlobalVars.freeSize is current and then compared with the
			// selection's total; e.g. 200 MB free against 350 MB ticked shows the low-disk
			// message. With enough room, a FileDialog opens at the external storage root with this
			// handler, whose case 10 takes the chosen folder.
			case 9990:

				if (null != mDlg) {
					mDlg.dismiss();
					mDlg = null;
				}

				mDlg = new Dialog(context);
				if (backupAdapter.getSelected().size() == 0) {
					showSimpleMessage(
							getString(R.string.DLG_TITLE_BACKUP),
							getString(R.string.DLG_MSG_NOFILE_SEL), mDlg);
				} else {
					setUseage();

					if (GlobalVars.freeSize < backupAdapter.totalfileSize) {
						if (null != mDlg) {
							mDlg.dismiss();
							mDlg = null;
						}

						mDlg = new Dialog(context);
						showSimpleMessage(
								getString(R.string.DLG_TITLE_BACKUP),
								getString(R.string.DLG_MSG_DISK_LOW_BACKUP),
								mDlg);
					} else {

						if (null != mDlg) {
							mDlg.dismiss();
							mDlg = null;
						}

						mDlg = new Dialog(context);
						new FileDialog(backupHandler,
								context, getString(R.string.DLG_TITLE_BACKUP_PATH),
								mDlg, false, Environment
										.getExternalStorageDirectory()
										.getAbsolutePath());
					}
				}
				break;

			// No in the backup confirmation only closes the dialog.
			case 9991:

				if (null != mDlg) {
					mDlg.dismiss();
					mDlg = null;
				}

				break;

			// Yes in the import confirmation. It works like 9990, but the required space is the
			// sum of the selected files' lengths, and the files are then imported one by one on a
			// new thread.
			case 9992: {

				if (null != mDlg) {
					mDlg.dismiss();
					mDlg = null;
				}

				mDlg = new Dialog(context);
				if (importAdapter.getSelected().size() == 0) {
					showSimpleMessage(
							getString(R.string.DLG_TITLE_IMPORT),
							getString(R.string.DLG_MSG_NOFILE_SEL), mDlg);
				} else {
					File[] files = importAdapter.getFiles();
					if (files.length == 0)
						break;

					long totSize = 0;
					for (int i = 0; i < files.length; i++) {
						totSize += files[i].length();
					}

					setUseage();

					if (GlobalVars.freeSize < totSize) {
						if (null != mDlg) {
							mDlg.dismiss();
							mDlg = null;
						}

						mDlg = new Dialog(context);
						showSimpleMessage(
								getString(R.string.DLG_TITLE_IMPORT),
								getString(R.string.DLG_MSG_DISK_LOW_IMPORT),
								mDlg);
					} else {

						if (null != mDlg) {
							mDlg.dismiss();
							mDlg = null;
						}
						mDlg = new Dialog(context);
						importprgDlg = new PmsgDialog(context,
								getString(R.string.DLG_PROGRESS_TITLE),
								getString(R.string.DLG_MSG_IMPORT_PROG), mDlg,
								false);

						// Imports the files in order and stops at the first failure: -2 posts 21,
						// any other result except 1 posts 22. Case 2 is posted only when the last
						// call returned 1, which means every file succeeded. E.g. with three files
						// where the second returns 0, 22 is sent and the third file is never
						// tried.
						Thread thimport = new Thread() {

							@Override
							public void run() {
								totalImport = files.length;

								int ret = 0;
								
								for (int i = 0; i < files.length; i++) {
									currImport = i + 1;

									Message msg = new Message();
									msg.what = 0;
									msg.obj = getString(R.string.DLG_MSG_IMPORT_PROG)
											+ "\n"
											+ (i + 1)
											+ "/"
											+ files.length;
									importprgDlg.getHandler()
											.sendMessage(msg);
									
									ret = SnapshotUtils.ImportProcess(context, files[i],
											currImport, totalImport,
											importprgDlg.getHandler());
									
									if(ret == -2){
										backupHandler.sendEmptyMessage(21);
										break;
									} else if(ret != 1){
										backupHandler.sendEmptyMessage(22);
										break;
									}
								}

								if(ret == 1)
									backupHandler.sendEmptyMessage(2);
							}
						};
						thimport.start();
					}
				}
			}
				break;

			// No in the import confirmation only closes the dialog.
			case 9993:

				if (null != mDlg) {
					mDlg.dismiss();
					mDlg = null;
				}

				break;
			}
		}
	};

	/**
	 * Handler for log export: 10 starts writing the log to the chosen folder, 1 shows success with
	 * the path, and 2 shows the failure text.
	 */
	Handler saveLogHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1:
				if (null != mDlg) {
					mDlg.dismiss();
					mDlg = null;
				}

				mDlg = new Dialog(context);
				showSimpleMessage("Export complete",
						getString(R.string.DLG_MSG_EXPORT_RESULT_HEAD)
								+ msg.obj, mDlg);
				break;

			case 2:
				if (null != mDlg) {
					mDlg.dismiss();
					mDlg = null;
				}

				mDlg = new Dialog(context);
				showSimpleMessage("Export Failed.", "" + msg.obj, mDlg);
				break;

			// Receives the folder from the FileDialog opened by btn_savelog and writes the log on
			// a new thread, so reading logcat happens off the UI thread.
			case 10: {

				destDir = (File) msg.obj;

				if (null != mDlg) {
					mDlg.dismiss();
					mDlg = null;
				}

				mDlg = new Dialog(context);
				backupPrgdlg = new PmsgDialog(context,
						getString(R.string.DLG_PROGRESS_TITLE_MIN),
						getString(R.string.DLG_MSG_EXPORT_PROG), mDlg, false);

				Thread th = new Thread() {

					@Override
					public void run() {
						try {
							Locale systemLocale = context.getResources()
									.getConfiguration().locale;
							Date currentTime = new Date();
							// File name comes from the current time in the device locale, using
							// the pattern yyyy-MM-dd_HH-mm-ss plus ".txt", so exports made in
							// different seconds get different names.
							SimpleDateFormat df = new SimpleDateFormat(
									"yyyy-MM-dd_HH-mm-ss", systemLocale);
							String FileName = df.format(currentTime) + ".txt";

							File fileCacheItem = new File(destDir.getAbsolutePath()
									+ "/" + FileName);
							fileCacheItem.createNewFile();

							// The file is opened read-write and written from offset 0.
							RandomAccessFile fOutputStream = new RandomAccessFile(
									fileCacheItem, "rw");
							fOutputStream.seek(0);

							// dump the logcat output into the text file, then clear the log
							Process process = Runtime.getRuntime().exec(
									"logcat -d");
							BufferedReader bufferedReader = new BufferedReader(
									new InputStreamReader(process.getInputStream()));

							String line;
							while ((line = bufferedReader.readLine()) != null) {
								// Keeps only lines that contain the app's package prefix; every
								// other line is skipped.
								if (!line.contains("com.obbebex."))
									continue;
								fOutputStream.write(line.getBytes());
								fOutputStream.write("\n".getBytes());
							}

							process.destroy();
							Runtime.getRuntime().exec("logcat -c");
							fOutputStream.close();
							bufferedReader.close();

							returnStr = destDir
									.getAbsolutePath()
									.replace(
											Environment
													.getExternalStorageDirectory()
													.getAbsolutePath(), "")
									+ "/";

							Message msg = new Message();
							msg.what = 1;
							msg.obj = returnStr + " \n";
							returnStr = "";
							saveLogHandler.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();

							// On failure the exception's message becomes the dialog text; a null
							// message shows as "null".
							Message msg = new Message();
							msg.what = 2;
							msg.obj = e.getMessage() + " \n";
							returnStr = "";
							saveLogHandler.sendMessage(msg);
						}
					}
				};
				th.start();
			}
				break;
			}
		}
	};

	final int PIN_LENGTH = 8;

	long writeSize = 0;

	/**
	 * Result path handed from worker threads to handlers. Both the backup thread and the log
	 * thread set it, then clear it right after building their message.
	 */
	String returnStr = "";
	long fileSize = 0;

	/**
	 * Steps of the firmware update: 0 after the asset copy, 1 after the FTP upload, 10 to close
	 * the dialog, 42 for success, and 44 for failure with the reason appended.
	 */
	Handler FwUpHandler = new Handler() {
		// Field reused for each outgoing message; a new Message is assigned to it before every
		// send.
		Message sendmsg;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

			// Sets isFwUpdate on the control socket when one exists, then starts the upload. The
			// upload thread reports back with 1 or 44.
			case 0: {

				if ( GlobalVars.controlSocket != null )
				{
					GlobalVars.controlSocket.isFwUpdate = true;
				}
				
				ftpUpload("");

				sendmsg = new Message();
				sendmsg.what = 0;
				sendmsg.obj = getString(R.string.DLG_MSG_FWUPDATE_ING)
						+ "\n" + getString(R.string.DLG_MSG_FWUPDATE_ING_FILEUP);
				DialogHandler.sendMessage(sendmsg);
			}
				break;

			// Forwarded only while the progress dialog is still open. The uploaded path bytes go
			// to the control handler as message 24, and FwUpHandler is published in GlobalVars so
			// other code can post 42 or 44 to it.
			case 1: // 파일업로드 완료

				if (mDlg != null) {
					sendmsg = new Message();
					sendmsg.what = 24;
					sendmsg.obj = msg.obj;

					controlHander.sendMessage(sendmsg);
					GlobalVars.FwUpHandler = FwUpHandler;

					sendmsg = new Message();
					sendmsg.what = 0;
					sendmsg.obj = getString(R.string.DLG_MSG_FWUPDATE_ING)
							+ "\n"
							+ getString(R.string.DLG_MSG_FWUPDATE_ING_WRITE);
					DialogHandler.sendMessage(sendmsg);
				}
				break;

			case 10:

				if (mDlg != null) {
					mDlg.dismiss();
					mDlg = null;
				}
				break;

			// Success ends in showKillAppDialog rather than a plain message.
			case 42: // 완료

				if (mDlg != null) {
					mDlg.dismiss();
					mDlg = null;
				}

				showKillAppDialog(getString(R.string.DLG_TITLE_FWUPDATE),
						getString(R.string.DLG_MSG_FWUPDATE_SUCC),
						FullSettingActivity.this);

				break;

			case 44: // 실패..

				if (mDlg != null) {
					mDlg.dismiss();
					mDlg = null;
				}

				mDlg = new Dialog(context);
				showSimpleMessage(getString(R.string.DLG_TITLE_FWUPDATE),
						getString(R.string.DLG_MSG_FWUPDATE_FAIL)
								+ msg.obj, mDlg);
				break;
			}

		}
	};
	
	/**
	 * Lists dirPath for the import browser and gives importList a new adapter, which drops any
	 * earlier selection.
	 */
	void getDir(String dirPath) {

		mFilelist = new ArrayList<File>();
		mFilelist.clear();

		File f = new File(dirPath);
		// listFiles returns null for a missing or unreadable folder. The empty array used instead
		// leaves only the parent entry in the list.
		File[] files = f.listFiles();
		if (files == null) {
			files = new File[0];
		}

		// Sorted by File's natural order, which compares paths.
		Arrays.sort(files, 0, files.length);

		// Entry 0 is the parent folder, so tapping it moves up one level.
		mFilelist.add(new File(f.getParent()));
		mCurrFile = f;

		for (int i = 0; i < files.length; i++) {
			File file = files[i];

			if (file.isHidden())
				continue;

			String fname = file.getName();
			// Keeps non-hidden folders and files whose name is longer than four characters and
			// ends exactly in ".hca". E.g. "a.hca" is listed, while ".hca" alone and "a.HCA" are
			// not.
			if (fname.length() > 4 && !file.isDirectory()) {
				if (fname.substring(fname.length() - 4, fname.length()).equals(
						".hca"))
					mFilelist.add(file);
			} else if (file.isDirectory()) {
				mFilelist.add(file);
			}
		}

		// The adapter is given backupHandler, whose cases 1200 to 1400 read the adapter's
		// selection.
		importAdapter = new ImportFileListADT(context, R.layout.file_row,
				mFilelist, backupHandler);
		importList.setAdapter(importAdapter);

		importAdapter.notifyDataSetChanged();
	}


	/**
	 * Recomputes free and used storage and stores them in GlobalVars.freeSize and usedSize, which
	 * the backup and import checks read. It then updates both pairs of labels and redraws both
	 * usage views. Any exception is printed, and the labels keep their old text.
	 */
	public void setUseage() {
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
					.getPath());

			// getAvailableBytes() is only available from API 18 on
			long bytesAvailable = 0;
			if (Build.VERSION.SDK_INT < 18) {
				bytesAvailable = (long) stat.getFreeBlocks()
						* (long) stat.getBlockSize();
			} else {
				bytesAvailable = stat.getAvailableBytes();
			}

			// Under 1024 MB the label shows whole megabytes; above that it shows gigabytes with
			// two decimals, e.g. 1500 MB prints "1.46 GB". Exactly 1024 MB stays "1024 MB".
			// String.format follows the default locale, so the decimal mark may be a comma.
			long size = bytesAvailable / (1024 * 1024);
			String strSize = "" + size + " MB";
			if (size > 1024) {
				double fsize = (double) bytesAvailable / (double) (1024*1024*1024);
				strSize = String.format("%.2f", fsize) + " GB";
			}
			txt_freespace.setText("Free Space: " + strSize);
			txt_freespaceb.setText("Free Space: " + strSize);

			List<SnapshotInformation> snapshots = GlobalVars.dao
					.getAllSnapshots();

			// Used space is every snapshot's main file plus its MP4 and JPG when set, followed by
			// every DICOM send record's file. File.length returns 0 for a missing file, so stale
			// records add nothing.
			long fileSize = 0;
			for (int i = 0; i < snapshots.size(); i++) {
				
				fileSize += new File(snapshots.get(i).getPath()).length();
				if (snapshots.get(i).getMp4() != null
						&& !snapshots.get(i).getMp4().equals(""))
					fileSize += new File(snapshots.get(i).getMp4()).length();
				if (snapshots.get(i).getJpg() != null
						&& !snapshots.get(i).getJpg().equals(""))
					fileSize += new File(snapshots.get(i).getJpg()).length();

			}

			//dicom file size add to fileSize here
			List<SendItem> dicoms = GlobalVars.dao.getAllSendInfo();
			for (int i = 0; i < dicoms.size(); i++) 
				fileSize += new File(dicoms.get(i).getPath()).length();
			
			GlobalVars.freeSize = bytesAvailable;
			GlobalVars.usedSize = fileSize;

			long usagesize = fileSize / (1024 * 1024);
			String strUseSize = "" + usagesize + " MB";
			if (usagesize > 1024) {
				double fsize = (double) fileSize / (double) (1024*1024*1024);
				strUseSize = String.format("%.2f", fsize) + " GB";
			}
			txt_usage.setText(getString(R.string.SPACE_USEAGE) + strUseSize);
			txt_usageb.setText(getString(R.string.SPACE_USEAGE) + strUseSize);

			useView.refresh();
			useViewb.refresh();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

    /**
     * Picks the layout from the screen size, then wires every panel, list, dialog and setting
     * control to GlobalVars, and finally calls setGraymapTable.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalVars.am.addActivity(this);
        GlobalVars.metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);
        GlobalVars.density = GlobalVars.metrics.density;
        GlobalVars.densityDPI = GlobalVars.metrics.densityDpi;
        // The low four bits of screenLayout give the screen size class. Size 4 (extra large) sets
        // devType 0 and size 3 (large) sets devType 1, both locked to sensor landscape (6). Any
        // other size is devType 2 in sensor portrait (7).
        int screenSizeType = getResources().getConfiguration().screenLayout & 15;
        if (screenSizeType == 4) {
            setRequestedOrientation(6);
            GlobalVars.devType = 0;
        } else if (screenSizeType == 3) {
            setRequestedOrientation(6);
            GlobalVars.devType = 1;
        } else {
            setRequestedOrientation(7);
            GlobalVars.devType = 2;
        }
        // The same test again picks the layout. Only the phone layout has ly_menu and ly_content,
        // which is why they are looked up only when devType is 2.
        screenSizeType = getResources().getConfiguration().screenLayout & 15;
        if (screenSizeType == 4) {
            setRequestedOrientation(6);
            setContentView(R.layout.activity_setting);
        } else if (screenSizeType == 3) {
            setRequestedOrientation(6);
            setContentView(R.layout.activity_setting);
        } else {
            setRequestedOrientation(7);
            setContentView(R.layout.activity_setting_phone);
        }
        this.context = this;
        // More than five taps reveal the log export button.
        findViewById(R.id.btn_devmode).setOnClickListener(new View.OnClickListener() {
            // Visibility codes used throughout this file: 0 is VISIBLE, 4 is INVISIBLE and 8 is
            // GONE. Past five taps this also sets GlobalVars.isHcmHcp.
            public void onClick(View v) {
                FullSettingActivity.this.devCnt++;
                if (FullSettingActivity.this.devCnt > 5) {
                    FullSettingActivity.this.btn_savelog.setVisibility(0);
                    GlobalVars.isHcmHcp = true;
                }
            }
        });
        // "layout_inflater" and the later "input_method" are the system service names for the
        // layout inflater and the input method manager.
        this.inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
        this.ly_dev = (LinearLayout) findViewById(R.id.ly_device);
        this.ly_imageoption = (LinearLayout) findViewById(R.id.ly_imageoption);
        if (GlobalVars.devType == 2) {
            this.ly_content = (LinearLayout) findViewById(R.id.ly_content);
            this.ly_menu = (LinearLayout) findViewById(R.id.ly_menu);
        }
        this.ly_freqidx = (LinearLayout) findViewById(R.id.ly_freqidx);
        this.ly_linemode = (LinearLayout) findViewById(R.id.ly_linemode);
        this.ly_samplemode = (LinearLayout) findViewById(R.id.ly_samplemode);
        // The frequency row is shown only for a nonzero probe type outside player mode; the line
        // and sample rows are always hidden. The image option button applies the same rule again.
        if (GlobalVars.probetype == 0 && !GlobalVars.isPlayer) {
            this.ly_freqidx.setVisibility(8);
            this.ly_linemode.setVisibility(8);
            this.ly_samplemode.setVisibility(8);
        } else if (GlobalVars.probetype != 0 && !GlobalVars.isPlayer) {
            this.ly_freqidx.setVisibility(0);
            this.ly_linemode.setVisibility(8);
            this.ly_samplemode.setVisibility(8);
        } else {
            this.ly_freqidx.setVisibility(8);
            this.ly_linemode.setVisibility(8);
            this.ly_samplemode.setVisibility(8);
        }
        this.controlHander = GlobalVars.controlHander;
        this.ly_recsetting = (LinearLayout) findViewById(R.id.ly_recsetting);
        this.ly_recsize = (LinearLayout) findViewById(R.id.ly_recsize);
        this.chk_rec = (CheckBox) findViewById(R.id.chk_rec);
        // chk_rec mirrors GlobalVars.isAllowEmail and shows the record size row only while it is
        // checked. The flag is saved in onDestroy.
        this.chk_rec.setChecked(GlobalVars.isAllowEmail);
        if (GlobalVars.isAllowEmail) {
            this.ly_recsize.setVisibility(0);
        } else {
            this.ly_recsize.setVisibility(8);
        }
        this.chk_rec.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GlobalVars.isAllowEmail = isChecked;
                if (isChecked) {
                    FullSettingActivity.this.ly_recsize.setVisibility(0);
                } else {
                    FullSettingActivity.this.ly_recsize.setVisibility(8);
                }
            }
        });
        this.ly_backup = (LinearLayout) findViewById(R.id.ly_backup);
        this.backupList = (ListView) findViewById(R.id.backuplist);
        this.btn_bakcup_sel_all = (Button) findViewById(R.id.btn_bakcup_sel_all);
        this.btn_backupdone = (Button) findViewById(R.id.btn_backupdone);
        this.txt_backupselect = (TextView) findViewById(R.id.txt_backupselect);
        this.ly_import = (LinearLayout) findViewById(R.id.ly_import);
        this.importList = (ListView) findViewById(R.id.importlist);
        this.btn_import_sel_all = (Button) findViewById(R.id.btn_import_sel_all);
        this.btn_importdone = (Button) findViewById(R.id.btn_importdone);
        this.txt_importselect = (TextView) findViewById(R.id.txt_importselect);
        this.btn_savelog = (Button) findViewById(R.id.btn_savelog);
        this.txt_freespace = (TextView) findViewById(R.id.txt_freespace);
        this.txt_usage = (TextView) findViewById(R.id.txt_usedspace);
        this.view_usage = (LinearLayout) findViewById(R.id.view_usage);
        // Two usage views are built, one per container, each filling its container (-1 is
        // MATCH_PARENT). setUseage refreshes both.
        this.useView = new UsageView(this, this.view_usage);
        this.useView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        this.view_usage.addView(this.useView);
        this.txt_freespaceb = (TextView) findViewById(R.id.txt_freespaceb);
        this.txt_usageb = (TextView) findViewById(R.id.txt_usedspaceb);
        this.view_usageb = (LinearLayout) findViewById(R.id.view_usageb);
        this.useViewb = new UsageView(this, this.view_usageb);
        this.useViewb.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        this.view_usageb.addView(this.useViewb);
        // Opens the DAO if no earlier screen has done so; backupHandler case 2 makes the same
        // check.
        if (GlobalVars.dao == null) {
            GlobalVars.dao = new HermioneDAO(this);
            GlobalVars.dao.open();
        }
        // patients and snapshotLists are filled in step and handed to the backup adapter together
        // with backupHandler.
        this.patients = GlobalVars.dao.getAllPatients();
        this.snapshotLists = new ArrayList<>();
        for (int i = 0; i < this.patients.size(); i++) {
            List<SnapshotInformation> snapList = GlobalVars.dao.getSnapshots("" + this.patients.get(i).getRecordID());
            this.snapshotLists.add(snapList);
        }
        this.backupAdapter = new BackupListADT(this, R.layout.patient_row, this.patients, this.snapshotLists, this.backupHandler);
        this.backupList.setAdapter(this.backupAdapter);
        this.backupAdapter.notifyDataSetChanged();
        this.backupAdapter.setShow(true);
        this.txt_backupselect.setText(this.backupAdapter.getTotalFileSizeString());
        this.backupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Toggles the tapped patient, then updates the size label and the done button.
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                Log.i("TimeCheck", "OnItemClick :" + i + "," + id + ":'" + FullSettingActivity.this.patients.get(i).getRecordID() + "'");
                FullSettingActivity.this.backupAdapter.setCheckPos(i);
                FullSettingActivity.this.backupAdapter.notifyDataSetChanged();
                FullSettingActivity.this.txt_backupselect.setText(FullSettingActivity.this.backupAdapter.getTotalFileSizeString());
                if (FullSettingActivity.this.backupAdapter.getSelected().size() > 0) {
                    FullSettingActivity.this.btn_backupdone.setEnabled(true);
                    FullSettingActivity.this.btn_backupdone.setAlpha(1.0f);
                    return;
                }
                FullSettingActivity.this.btn_backupdone.setEnabled(false);
                FullSettingActivity.this.btn_backupdone.setAlpha(0.5f);
            }
        });
        this.txt_importselect.setText(this.backupAdapter.getTotalFileSizeString());
        this.importList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // A folder row empties the adapter's listitem and opens that folder, unless it is the
            // folder above the external storage root, where the tap stops there. An unreadable
            // folder shows an alert instead. A file row toggles its selection, and the done button
            // then follows how many files are selected.
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                File item = FullSettingActivity.this.mFilelist.get(i);
                if (item.isDirectory()) {
                    FullSettingActivity.this.txt_importselect.setText("0" + FullSettingActivity.this.getString(R.string.MSG_ITEM_SELECTED) + "0KB");
                    FullSettingActivity.this.importAdapter.listitem.clear();
                    if (item.canRead()) {
                        if (item.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getParent())) {
                            Log.e("TimeCheck", "1 ");
                            return;
                        }
                        FullSettingActivity.this.getDir(FullSettingActivity.this.mFilelist.get(i).getAbsolutePath());
                    } else {
                        new AlertDialog.Builder(FullSettingActivity.this.context).setTitle(FullSettingActivity.this.getString(R.string.DLG_MSG_CANT_SELECT_HEAD) + item.getName() + FullSettingActivity.this.getString(R.string.DLG_MSG_CANT_SELECT_TAIL)).setPositiveButton(FullSettingActivity.this.getString(R.string.BTN_OK), null).show();
                    }
                } else {
                    FullSettingActivity.this.importAdapter.setCheckPos(i);
                    FullSettingActivity.this.importAdapter.notifyDataSetChanged();
                    FullSettingActivity.this.txt_importselect.setText(FullSettingActivity.this.importAdapter.getTotalFileSizeString());
                }
                if (FullSettingActivity.this.importAdapter.getFiles().length > 0) {
                    FullSettingActivity.this.btn_importdone.setEnabled(true);
                    FullSettingActivity.this.btn_importdone.setAlpha(1.0f);
                    return;
                }
                FullSettingActivity.this.btn_importdone.setEnabled(false);
                FullSettingActivity.this.btn_importdone.setAlpha(0.5f);
            }
        });
        this.btn_bakcup_sel_all.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FullSettingActivity.this.backupAdapter.selectAll();
                FullSettingActivity.this.txt_backupselect.setText(FullSettingActivity.this.backupAdapter.getTotalFileSizeString());
            }
        });
        // Asks for confirmation; yes posts 9990 and no posts 9991 to backupHandler.
        this.btn_backupdone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (FullSettingActivity.this.mDlg != null) {
                    FullSettingActivity.this.mDlg.dismiss();
                    FullSettingActivity.this.mDlg = null;
                }
                FullSettingActivity.this.mDlg = new Dialog(FullSettingActivity.this.context);
                FullSettingActivity.this.showEventDialog(FullSettingActivity.this.getString(R.string.DLG_TITLE_BACKUP), FullSettingActivity.this.getString(R.string.DLG_MSG_BACKUP), FullSettingActivity.this.getString(R.string.BTN_YES), FullSettingActivity.this.getString(R.string.BTN_NO), 9990, 9991, FullSettingActivity.this.backupHandler, FullSettingActivity.this.mDlg);
            }
        });
        this.btn_import_sel_all.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FullSettingActivity.this.importAdapter.selectAll();
                FullSettingActivity.this.txt_importselect.setText(FullSettingActivity.this.importAdapter.getTotalFileSizeString());
            }
        });
        // Import confirmation; yes posts 9992 and no posts 9993 to backupHandler.
        this.btn_importdone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (FullSettingActivity.this.mDlg != null) {
                    FullSettingActivity.this.mDlg.dismiss();
                    FullSettingActivity.this.mDlg = null;
                }
                FullSettingActivity.this.mDlg = new Dialog(FullSettingActivity.this.context);
                FullSettingActivity.this.showEventDialog(FullSettingActivity.this.getString(R.string.DLG_TITLE_IMPORT), FullSettingActivity.this.getString(R.string.DLG_MSG_IMPORT), FullSettingActivity.this.getString(R.string.BTN_YES), FullSettingActivity.this.getString(R.string.BTN_NO), 9992, 9993, FullSettingActivity.this.backupHandler, FullSettingActivity.this.mDlg);
            }
        });
        this.txt_devname = (TextView) findViewById(R.id.txt_devname);
        this.txt_battery = (TextView) findViewById(R.id.txt_battery);
        this.txt_wifi_ssid = (TextView) findViewById(R.id.txt_wifi_ssid);
        this.txt_wifi_key = (TextView) findViewById(R.id.txt_wifi_key);
        this.txt_preset = (TextView) findViewById(R.id.txt_currapp);
        this.txt_preset.setText("" + GlobalVars.preset_mode);
        this.txt_recsize = (TextView) findViewById(R.id.txt_recsize);
        this.mImm = (InputMethodManager) getSystemService("input_method");
        if (this.controlHander != null) {
            this.controlHander.sendEmptyMessage(18);
        }
        this.txt_devname.setText("" + GlobalVars.device_name);
        this.txt_wifi_ssid.setText("WIFI SSID: " + GlobalVars.ssid);
        this.txt_wifi_key.setText("PASSWORD: " + GlobalVars.ssid_key);
        this.txt_fwpname = (TextView) findViewById(R.id.txt_fwpname);
        this.txt_fwversion = (TextView) findViewById(R.id.txt_fwversion);
        this.txt_fwdate = (TextView) findViewById(R.id.txt_fwdate);
        this.txt_fwpname.setText(GlobalVars.fw_pname);
        this.txt_fwversion.setText(GlobalVars.fw_version);
        this.txt_fwdate.setText(GlobalVars.fw_date);
        this.txt_recsize.setText(GlobalVars.recordSize + "MB");
        Button btn_dsetting = (Button) findViewById(R.id.btn_dsetting);
        // The device panel button is disabled and drawn in Color.GRAY (-7829368) unless a control
        // handler exists and GlobalVars.isReady is true; -1 is Color.WHITE.
        if (this.controlHander == null || !GlobalVars.isReady) {
            btn_dsetting.setEnabled(false);
            btn_dsetting.setTextColor(-7829368);
        } else {
            btn_dsetting.setTextColor(-1);
            btn_dsetting.setEnabled(true);
        }
        btn_dsetting.setOnClickListener(new View.OnClickListener() {
            // Opens the device panel and reloads its labels from GlobalVars, after sending message
            // 18 to the control handler.
            public void onClick(View view) {
                FullSettingActivity.this.controlHander.sendEmptyMessage(18);
                FullSettingActivity.this.ly_dev.setVisibility(0);
                if (GlobalVars.devType == 2) {
                    FullSettingActivity.this.isContent = true;
                    FullSettingActivity.this.ly_menu.setVisibility(8);
                    FullSettingActivity.this.ly_content.setVisibility(0);
                }
                FullSettingActivity.this.ly_imageoption.setVisibility(8);
                FullSettingActivity.this.ly_recsetting.setVisibility(8);
                FullSettingActivity.this.ly_backup.setVisibility(8);
                FullSettingActivity.this.ly_import.setVisibility(8);
                FullSettingActivity.this.txt_devname.setText("" + GlobalVars.device_name);
                FullSettingActivity.this.txt_wifi_ssid.setText("WIFI SSID: " + GlobalVars.ssid);
                FullSettingActivity.this.txt_wifi_key.setText("PASSWORD: " + GlobalVars.ssid_key);
                FullSettingActivity.this.txt_battery.setText(GlobalVars.battery + "%");
                FullSettingActivity.this.txt_fwpname.setText("" + GlobalVars.fw_pname);
                FullSettingActivity.this.txt_fwversion.setText("" + GlobalVars.fw_version);
                FullSettingActivity.this.txt_fwdate.setText("" + GlobalVars.fw_date);
                FullSettingActivity.this.txt_preset.setText("" + GlobalVars.preset_mode);
            }
        });
        Button btn_imageoption = (Button) findViewById(R.id.btn_imageoption);
        btn_imageoption.setOnClickListener(new View.OnClickListener() {
            // Requests the device's frequency with a ReadFrequency packet, applies the probe-type
            // row rule, and enables the line density and 512 mode boxes only while connected.
            // Those boxes' listeners call GlobalVars.controlSocket directly.
            public void onClick(View view) {
                if (GlobalVars.controlSocket != null) {
                    Packet p = new Packet();
                    p.ReadFrequency();
                    GlobalVars.controlSocket.SendData(p.toByte());
                }
                if (GlobalVars.probetype == 0 && !GlobalVars.isPlayer) {
                    FullSettingActivity.this.ly_freqidx.setVisibility(8);
                    FullSettingActivity.this.ly_linemode.setVisibility(8);
                    FullSettingActivity.this.ly_samplemode.setVisibility(8);
                } else if (GlobalVars.probetype != 0 && !GlobalVars.isPlayer) {
                    FullSettingActivity.this.ly_freqidx.setVisibility(0);
                    FullSettingActivity.this.ly_linemode.setVisibility(8);
                    FullSettingActivity.this.ly_samplemode.setVisibility(8);
                } else {
                    FullSettingActivity.this.ly_freqidx.setVisibility(8);
                    FullSettingActivity.this.ly_linemode.setVisibility(8);
                    FullSettingActivity.this.ly_samplemode.setVisibility(8);
                }
                if (GlobalVars.devType == 2) {
                    FullSettingActivity.this.isContent = true;
                    FullSettingActivity.this.ly_menu.setVisibility(8);
                    FullSettingActivity.this.ly_content.setVisibility(0);
                }
                if (FullSettingActivity.this.controlHander == null || !GlobalVars.isReady) {
                    FullSettingActivity.this.chk_linedensity.setEnabled(false);
                    FullSettingActivity.this.chk_linedensity.setTextColor(-7829368);
                    FullSettingActivity.this.chk_mode512.setEnabled(false);
                    FullSettingActivity.this.chk_mode512.setTextColor(-7829368);
                } else {
                    FullSettingActivity.this.chk_linedensity.setEnabled(true);
                    FullSettingActivity.this.chk_linedensity.setTextColor(-1);
                    FullSettingActivity.this.chk_mode512.setEnabled(true);
                    FullSettingActivity.this.chk_mode512.setTextColor(-1);
                }
                FullSettingActivity.this.ly_dev.setVisibility(8);
                FullSettingActivity.this.ly_imageoption.setVisibility(0);
                FullSettingActivity.this.ly_recsetting.setVisibility(8);
                FullSettingActivity.this.ly_backup.setVisibility(8);
                FullSettingActivity.this.ly_import.setVisibility(8);
            }
        });
        Button btn_showRec = (Button) findViewById(R.id.btn_showRec);
        btn_showRec.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (GlobalVars.devType == 2) {
                    FullSettingActivity.this.isContent = true;
                    FullSettingActivity.this.ly_menu.setVisibility(8);
                    FullSettingActivity.this.ly_content.setVisibility(0);
                }
                FullSettingActivity.this.ly_dev.setVisibility(8);
                FullSettingActivity.this.ly_imageoption.setVisibility(8);
                FullSettingActivity.this.ly_recsetting.setVisibility(0);
                FullSettingActivity.this.ly_backup.setVisibility(8);
                FullSettingActivity.this.ly_import.setVisibility(8);
            }
        });
        Button btn_showBackup = (Button) findViewById(R.id.btn_showBackup);
        // Opening the backup panel refreshes the usage figures and sets the done button from the
        // current selection.
        btn_showBackup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (FullSettingActivity.this.mDlg != null) {
                    FullSettingActivity.this.mDlg.dismiss();
                    FullSettingActivity.this.mDlg = null;
                }
                if (GlobalVars.devType == 2) {
                    FullSettingActivity.this.isContent = true;
                    FullSettingActivity.this.ly_menu.setVisibility(8);
                    FullSettingActivity.this.ly_content.setVisibility(0);
                }
                FullSettingActivity.this.setUseage();
                FullSettingActivity.this.ly_dev.setVisibility(8);
                FullSettingActivity.this.ly_imageoption.setVisibility(8);
                FullSettingActivity.this.ly_recsetting.setVisibility(8);
                FullSettingActivity.this.ly_backup.setVisibility(0);
                FullSettingActivity.this.ly_import.setVisibility(8);
                if (FullSettingActivity.this.backupAdapter.getSelected().size() > 0) {
                    FullSettingActivity.this.btn_backupdone.setEnabled(true);
                    FullSettingActivity.this.btn_backupdone.setAlpha(1.0f);
                    return;
                }
                FullSettingActivity.this.btn_backupdone.setEnabled(false);
                FullSettingActivity.this.btn_backupdone.setAlpha(0.5f);
            }
        });
        Button btn_showImport = (Button) findViewById(R.id.btn_showImport);
        // Opening the import panel refreshes usage and starts the browser at the external storage
        // root.
        btn_showImport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (FullSettingActivity.this.mDlg != null) {
                    FullSettingActivity.this.mDlg.dismiss();
                    FullSettingActivity.this.mDlg = null;
                }
                if (GlobalVars.devType == 2) {
                    FullSettingActivity.this.isContent = true;
                    FullSettingActivity.this.ly_menu.setVisibility(8);
                    FullSettingActivity.this.ly_content.setVisibility(0);
                }
                FullSettingActivity.this.setUseage();
                FullSettingActivity.this.getDir(Environment.getExternalStorageDirectory().getAbsolutePath());
                FullSettingActivity.this.ly_dev.setVisibility(8);
                FullSettingActivity.this.ly_imageoption.setVisibility(8);
                FullSettingActivity.this.ly_recsetting.setVisibility(8);
                FullSettingActivity.this.ly_backup.setVisibility(8);
                FullSettingActivity.this.ly_import.setVisibility(0);
                if (FullSettingActivity.this.importAdapter.getFiles().length > 0) {
                    FullSettingActivity.this.btn_importdone.setEnabled(true);
                    FullSettingActivity.this.btn_importdone.setAlpha(1.0f);
                    return;
                }
                FullSettingActivity.this.btn_importdone.setEnabled(false);
                FullSettingActivity.this.btn_importdone.setAlpha(0.5f);
            }
        });
        Button btn_recsize = (Button) findViewById(R.id.btn_recsize);
        btn_recsize.setOnClickListener(new View.OnClickListener() {
            // Record size editor. Input type 2 allows digits only, and the length filter allows
            // four characters, so 1 to 9999. Empty input is ignored, and values below 1 are raised
            // to 1. The value is saved to the RecSize preferences together with exDicom and exMp4.
            public void onClick(View view) {
                FullSettingActivity.this.getWindow().setSoftInputMode(2);
                final Dialog dlg = new Dialog(FullSettingActivity.this.context);
                // 1 is FEATURE_NO_TITLE, and window flag 32 is FLAG_NOT_TOUCH_MODAL, so touches
                // outside the dialog reach the screen behind it; the other dialogs here use the
                // same setup.
                dlg.requestWindowFeature(1);
                dlg.setContentView(R.layout.dlg_editcancel);
                dlg.getWindow().setFlags(32, 32);
                ((TextView) dlg.findViewById(R.id.d_txt_title)).setText(FullSettingActivity.this.getString(R.string.DLG_TITLE_RECSIZE));
                final EditText edt_content = (EditText) dlg.findViewById(R.id.d_edt_content);
                edt_content.setText("" + GlobalVars.recordSize);
                edt_content.setInputType(2);
                InputFilter[] FilterArray = {new InputFilter.LengthFilter(4)};
                edt_content.setFilters(FilterArray);
                Button btn_ok = (Button) dlg.findViewById(R.id.d_btn_ok);
                btn_ok.setText(FullSettingActivity.this.getString(R.string.BTN_SAVE));
                btn_ok.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String con = "" + edt_content.getText().toString();
                        if (con.length() == 0) {
                            return;
                        }
                        // parseInt cannot overflow here, because the length filter allows at most
                        // four digits.
                        GlobalVars.recordSize = (long) Integer.parseInt(con);
                        if (GlobalVars.recordSize < 1) {
                            GlobalVars.recordSize = 1;
                        }
                        FullSettingActivity.this.txt_recsize.setText(con + "MB");
                        FullSettingActivity.this.mImm.hideSoftInputFromWindow(edt_content.getWindowToken(), 0);
                        SharedPreferences.Editor editor = FullSettingActivity.this.getSharedPreferences("RecSize", 0).edit();
                        editor.putLong("RecSize", GlobalVars.recordSize);
                        editor.putBoolean("exDicom", GlobalVars.exDicom);
                        editor.putBoolean("exMp4", GlobalVars.exMp4);
                        editor.commit();
                        dlg.dismiss();
                    }
                });
                Button btn_cancel = (Button) dlg.findViewById(R.id.d_btn_cancel);
                btn_cancel.setText(FullSettingActivity.this.getString(R.string.BTN_CANCEL));
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        FullSettingActivity.this.mImm.hideSoftInputFromWindow(edt_content.getWindowToken(), 0);
                        dlg.dismiss();
                    }
                });
                dlg.show();
            }
        });
        Button btn_wifi = (Button) findViewById(R.id.btn_wifi);
        btn_wifi.setOnClickListener(new View.OnClickListener() {
            // The Wi-Fi editor opens only when the device is ready; otherwise a not-connected
            // message is shown.
            public void onClick(View view) {
                if (!GlobalVars.isReady) {
                    if (FullSettingActivity.this.mDlg != null) {
                        FullSettingActivity.this.mDlg.dismiss();
                        FullSettingActivity.this.mDlg = null;
                    }
                    FullSettingActivity.this.mDlg = new Dialog(FullSettingActivity.this.context);
                    FullSettingActivity.this.showSimpleMessage("", FullSettingActivity.this.getString(R.string.DLG_MSG_SSID_NOTCONN), FullSettingActivity.this.mDlg);
                    return;
                }
                final Dialog dlg = new Dialog(FullSettingActivity.this.context);
                dlg.requestWindowFeature(1);
                dlg.setContentView(R.layout.dlg_wifi);
                dlg.getWindow().setFlags(32, 32);
                ((TextView) dlg.findViewById(R.id.d_txt_title)).setText(FullSettingActivity.this.getString(R.string.DLG_TITLE_WIFI));
                final EditText edt_ssid = (EditText) dlg.findViewById(R.id.d_edt_ssid);
                final EditText edt_key = (EditText) dlg.findViewById(R.id.d_edt_key);
                edt_ssid.setText("" + GlobalVars.ssid);
                edt_key.setText("" + GlobalVars.ssid_key);
                InputFilter[] FilterArray = {new InputFilter.LengthFilter(32)};
                edt_ssid.setFilters(FilterArray);
                edt_key.setFilters(FilterArray);
                Button btn_ok = (Button) dlg.findViewById(R.id.d_btn_ok);
                btn_ok.setText(FullSettingActivity.this.getString(R.string.BTN_SAVE));
                btn_ok.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String ssidstr = "" + edt_ssid.getText().toString();
                        String keystr = "" + edt_key.getText().toString();
                        // Checks run in order: SSID of 1 to 32 bytes (bytes, so a multibyte
                        // character counts more than once), key of 8 to 16 characters, then
                        // GlobalVars.validatePassword. The first failing check shows its message,
                        // and the editor stays open.
                        if (ssidstr.length() < 1 || ssidstr.getBytes().length > 32) {
                            if (FullSettingActivity.this.mDlg != null) {
                                FullSettingActivity.this.mDlg.dismiss();
                                FullSettingActivity.this.mDlg = null;
                            }
                            FullSettingActivity.this.mDlg = new Dialog(FullSettingActivity.this.context);
                            FullSettingActivity.this.showSimpleMessage(FullSettingActivity.this.getString(R.string.DLG_TITLE_ERROR), FullSettingActivity.this.getString(R.string.DLG_MSG_SSID_LEN), FullSettingActivity.this.mDlg);
                        } else if (keystr.length() < 8 || keystr.length() > 16) {
                            if (FullSettingActivity.this.mDlg != null) {
                                FullSettingActivity.this.mDlg.dismiss();
                                FullSettingActivity.this.mDlg = null;
                            }
                            FullSettingActivity.this.mDlg = new Dialog(FullSettingActivity.this.context);
                            FullSettingActivity.this.showSimpleMessage(FullSettingActivity.this.getString(R.string.DLG_TITLE_ERROR), FullSettingActivity.this.getString(R.string.DLG_MSG_SSID_KEY_LEN), FullSettingActivity.this.mDlg);
                        } else if (!GlobalVars.validatePassword(keystr)) {
                            if (FullSettingActivity.this.mDlg != null) {
                                FullSettingActivity.this.mDlg.dismiss();
                                FullSettingActivity.this.mDlg = null;
                            }
                            FullSettingActivity.this.mDlg = new Dialog(FullSettingActivity.this.context);
                            FullSettingActivity.this.showSimpleMessage(FullSettingActivity.this.getString(R.string.DLG_TITLE_ERROR), FullSettingActivity.this.getString(R.string.DLG_MSG_SSID_KEY_WORD), FullSettingActivity.this.mDlg);
                        } else {
                            GlobalVars.ssid = ssidstr;
                            GlobalVars.ssid_key = keystr;
                            byte[] ssid = ssidstr.getBytes();
                            byte[] key = keystr.getBytes();
                            // SSID bytes at offset 0, key bytes at offset 33, zero padded.
                            byte[] senddata = new byte[66];
                            Arrays.fill(senddata, (byte) 0);
                            // E.g. SSID "lab" fills bytes 0 to 2 and key "abcdefgh" fills bytes 33
                            // to 40. Since the SSID is at most 32 bytes, byte 32 is always zero.
                            // The block goes to the control handler as message 26.
                            System.arraycopy(ssid, 0, senddata, 0, ssid.length);
                            System.arraycopy(key, 0, senddata, 33, key.length);
                            Log.i("TimeCheck", ssidstr + " to handler:" + GlobalVars.byteArrayToHex(ssidstr.getBytes()));
                            Message msg = new Message();
                            msg.what = 26;
                            msg.obj = senddata;
                            FullSettingActivity.this.controlHander.sendMessage(msg);
                            FullSettingActivity.this.txt_wifi_ssid.setText("" + edt_ssid.getText().toString());
                            FullSettingActivity.this.txt_wifi_key.setText("" + edt_key.getText().toString());
                            FullSettingActivity.this.mImm.hideSoftInputFromWindow(edt_ssid.getWindowToken(), 0);
                            FullSettingActivity.this.mImm.hideSoftInputFromWindow(edt_key.getWindowToken(), 0);
                            if (FullSettingActivity.this.mDlg != null) {
                                FullSettingActivity.this.mDlg.dismiss();
                                FullSettingActivity.this.mDlg = null;
                            }
                            FullSettingActivity.this.mDlg = new Dialog(FullSettingActivity.this.context);
                            FullSettingActivity.this.showSimpleMessage("", FullSettingActivity.this.getString(R.string.DLG_MSG_SSID_CHANGE), FullSettingActivity.this.mDlg);
                            dlg.dismiss();
                        }
                    }
                });
                Button btn_cancel = (Button) dlg.findViewById(R.id.d_btn_cancel);
                btn_cancel.setText(FullSettingActivity.this.getString(R.string.BTN_CANCEL));
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        FullSettingActivity.this.mImm.hideSoftInputFromWindow(edt_ssid.getWindowToken(), 0);
                        FullSettingActivity.this.mImm.hideSoftInputFromWindow(edt_key.getWindowToken(), 0);
                        dlg.dismiss();
                    }
                });
                dlg.show();
            }
        });
        Button btn_server = (Button) findViewById(R.id.btn_server);
        // The server settings button is hidden unless AppMode is nonzero and dev mode is on.
        if (GlobalVars.AppMode == 0 || !GlobalVars.isDevmode) {
            btn_server.setVisibility(8);
        }
        btn_server.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final Dialog dlg = new Dialog(FullSettingActivity.this.context);
                dlg.requestWindowFeature(1);
                dlg.setContentView(R.layout.dlg_pacs);
                dlg.getWindow().setFlags(32, 32);
                ((TextView) dlg.findViewById(R.id.d_txt_title)).setText("Dicom Server Setting");
                final EditText d_edt_1 = (EditText) dlg.findViewById(R.id.d_edt_1);
                final EditText d_edt_2 = (EditText) dlg.findViewById(R.id.d_edt_2);
                final EditText d_edt_3 = (EditText) dlg.findViewById(R.id.d_edt_3);
                final EditText d_edt_4 = (EditText) dlg.findViewById(R.id.d_edt_4);
                final EditText d_edt_5 = (EditText) dlg.findViewById(R.id.d_edt_5);
                final EditText d_edt_6 = (EditText) dlg.findViewById(R.id.d_edt_6);
                d_edt_1.setNextFocusDownId(R.id.d_edt_2);
                d_edt_2.setNextFocusDownId(R.id.d_edt_3);
                d_edt_3.setNextFocusDownId(R.id.d_edt_4);
                d_edt_4.setNextFocusDownId(R.id.d_edt_5);
                d_edt_5.setNextFocusDownId(R.id.d_edt_6);
                d_edt_1.setText("" + GlobalVars.serverInfo.DicomServerURL);
                d_edt_2.setText("" + GlobalVars.serverInfo.DicomServerPort);
                d_edt_3.setText("" + GlobalVars.serverInfo.DicomServerAeTitle);
                d_edt_4.setText("" + GlobalVars.serverInfo.WorkServerURL);
                d_edt_5.setText("" + GlobalVars.serverInfo.WorkServerPort);
                d_edt_6.setText("" + GlobalVars.serverInfo.WorkServerAeTitle);
                Button btn_ok = (Button) dlg.findViewById(R.id.d_btn_ok);
                btn_ok.setText(FullSettingActivity.this.getString(R.string.BTN_SAVE));
                btn_ok.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Saves the DICOM server and work server settings. Ports go through
                        // parseInt, so non-numeric text jumps to the catch, which shows an error
                        // with nothing written to preferences. On success the native side is
                        // reinitialised with the new values before they are saved under
                        // SERVER_SETTING.
                        try {
                            GlobalVars.serverInfo.DicomServerURL = "" + d_edt_1.getText().toString();
                            GlobalVars.serverInfo.DicomServerPort = Integer.parseInt("" + d_edt_2.getText().toString());
                            GlobalVars.serverInfo.DicomServerAeTitle = "" + d_edt_3.getText().toString();
                            GlobalVars.serverInfo.WorkServerURL = "" + d_edt_4.getText().toString();
                            GlobalVars.serverInfo.WorkServerPort = Integer.parseInt("" + d_edt_5.getText().toString());
                            GlobalVars.serverInfo.WorkServerAeTitle = "" + d_edt_6.getText().toString();
                            GlobalVars.jni.DicomServerInit(GlobalVars.serverInfo);
                            FullSettingActivity.this.mImm.hideSoftInputFromWindow(d_edt_1.getWindowToken(), 0);
                            FullSettingActivity.this.mImm.hideSoftInputFromWindow(d_edt_2.getWindowToken(), 0);
                            FullSettingActivity.this.mImm.hideSoftInputFromWindow(d_edt_3.getWindowToken(), 0);
                            FullSettingActivity.this.mImm.hideSoftInputFromWindow(d_edt_4.getWindowToken(), 0);
                            FullSettingActivity.this.mImm.hideSoftInputFromWindow(d_edt_5.getWindowToken(), 0);
                            FullSettingActivity.this.mImm.hideSoftInputFromWindow(d_edt_6.getWindowToken(), 0);
                            SharedPreferences.Editor editor = FullSettingActivity.this.getSharedPreferences("SERVER_SETTING", 0).edit();
                            editor.putString("DicomServerURL", GlobalVars.serverInfo.DicomServerURL);
                            editor.putInt("DicomServerPort", GlobalVars.serverInfo.DicomServerPort);
                            editor.putString("DicomServerAeTitle", GlobalVars.serverInfo.DicomServerAeTitle);
                            editor.putString("WorkServerURL", GlobalVars.serverInfo.WorkServerURL);
                            editor.putInt("WorkServerPort", GlobalVars.serverInfo.WorkServerPort);
                            editor.putString("WorkServerAeTitle", GlobalVars.serverInfo.WorkServerAeTitle);
                            editor.commit();
                            dlg.dismiss();
                        } catch (Exception e) {
                            if (FullSettingActivity.this.mDlg != null) {
                                FullSettingActivity.this.mDlg.dismiss();
                                FullSettingActivity.this.mDlg = null;
                            }
                            FullSettingActivity.this.mDlg = new Dialog(FullSettingActivity.this.context);
                            FullSettingActivity.this.showSimpleMessage(FullSettingActivity.this.getString(R.string.DLG_TITLE_ERROR), "Please check input values.", FullSettingActivity.this.mDlg);
                        }
                    }
                });
                Button btn_cancel = (Button) dlg.findViewById(R.id.d_btn_cancel);
                btn_cancel.setText(FullSettingActivity.this.getString(R.string.BTN_CANCEL));
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        FullSettingActivity.this.mImm.hideSoftInputFromWindow(d_edt_1.getWindowToken(), 0);
                        FullSettingActivity.this.mImm.hideSoftInputFromWindow(d_edt_2.getWindowToken(), 0);
                        FullSettingActivity.this.mImm.hideSoftInputFromWindow(d_edt_3.getWindowToken(), 0);
                        FullSettingActivity.this.mImm.hideSoftInputFromWindow(d_edt_4.getWindowToken(), 0);
                        FullSettingActivity.this.mImm.hideSoftInputFromWindow(d_edt_5.getWindowToken(), 0);
                        FullSettingActivity.this.mImm.hideSoftInputFromWindow(d_edt_6.getWindowToken(), 0);
                        dlg.dismiss();
                    }
                });
                dlg.show();
            }
        });
        Button btn_devname = (Button) findViewById(R.id.btn_devname);
        btn_devname.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Device rename, available only when the device is ready. The name is sent as its
                // raw bytes in message 12; no length limit is applied here.
                if (GlobalVars.isReady) {
                    FullSettingActivity.this.getWindow().setSoftInputMode(2);
                    final Dialog dlg = new Dialog(FullSettingActivity.this.context);
                    dlg.requestWindowFeature(1);
                    dlg.setContentView(R.layout.dlg_editcancel);
                    dlg.getWindow().setFlags(32, 32);
                    ((TextView) dlg.findViewById(R.id.d_txt_title)).setText(FullSettingActivity.this.getString(R.string.DLG_TITLE_DEVNAME));
                    final EditText edt_content = (EditText) dlg.findViewById(R.id.d_edt_content);
                    edt_content.setText("" + GlobalVars.device_name);
                    Log.e("TimeCheck", "dev:" + GlobalVars.device_name + ":");
                    Button btn_ok = (Button) dlg.findViewById(R.id.d_btn_ok);
                    btn_ok.setText(FullSettingActivity.this.getString(R.string.BTN_SAVE));
                    btn_ok.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            String content = "" + edt_content.getText().toString();
                            GlobalVars.device_name = content;
                            byte[] name = content.getBytes();
                            FullSettingActivity.this.txt_devname.setText("" + content);
                            Log.i("TimeCheck", content + " to handler:" + GlobalVars.byteArrayToHex(content.getBytes()));
                            FullSettingActivity.this.mImm.hideSoftInputFromWindow(edt_content.getWindowToken(), 0);
                            Message msg = new Message();
                            msg.what = 12;
                            msg.obj = name;
                            FullSettingActivity.this.controlHander.sendMessage(msg);
                            dlg.dismiss();
                        }
                    });
                    Button btn_cancel = (Button) dlg.findViewById(R.id.d_btn_cancel);
                    btn_cancel.setText(FullSettingActivity.this.getString(R.string.BTN_CANCEL));
                    btn_cancel.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            FullSettingActivity.this.mImm.hideSoftInputFromWindow(edt_content.getWindowToken(), 0);
                            dlg.dismiss();
                        }
                    });
                    dlg.show();
                }
            }
        });
        Button btn_fwupdate = (Button) findViewById(R.id.btn_fwupdate);
        btn_fwupdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Sends message 22 to the control handler, then asks to update from the current
                // firmware version to M1.03.01. On confirm it opens the progress dialog, keeps
                // that dialog's handler in DialogHandler, and runs fwCopy on a new thread; fwCopy
                // then posts to FwUpHandler.
                if (GlobalVars.isReady) {
                    FullSettingActivity.this.controlHander.sendEmptyMessage(22);
                    final Dialog dlg = new Dialog(FullSettingActivity.this.context);
                    dlg.requestWindowFeature(1);
                    dlg.setContentView(R.layout.dlg_okcancel);
                    dlg.getWindow().setFlags(32, 32);
                    ((TextView) dlg.findViewById(R.id.d_txt_title)).setText(FullSettingActivity.this.getString(R.string.DLG_TITLE_FWUPDATE));
                    ((TextView) dlg.findViewById(R.id.d_txt_content)).setText(FullSettingActivity.this.getString(R.string.DLG_MSG_FWUPDATE_HEAD) + " " + GlobalVars.fw_version + FullSettingActivity.this.getString(R.string.DLG_MSG_FWUPDATE_BODY) + " " + "M1.03.01" + FullSettingActivity.this.getString(R.string.DLG_MSG_FWUPDATE_TAIL));
                    Button btn_ok = (Button) dlg.findViewById(R.id.d_btn_ok);
                    btn_ok.setText(FullSettingActivity.this.getString(R.string.BTN_CONFIRM));
                    btn_ok.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (FullSettingActivity.this.mDlg != null) {
                                FullSettingActivity.this.mDlg.dismiss();
                                FullSettingActivity.this.mDlg = null;
                            }
                            FullSettingActivity.this.mDlg = new Dialog(FullSettingActivity.this.context);
                            BaseActivity.PmsgDialog pmsgdlg = FullSettingActivity.this.new PmsgDialog(FullSettingActivity.this.context, FullSettingActivity.this.getString(R.string.DLG_PROGRESS_TITLE), FullSettingActivity.this.getString(R.string.DLG_MSG_FWUPDATE_ING), FullSettingActivity.this.mDlg, false);
                            FullSettingActivity.this.DialogHandler = pmsgdlg.getHandler();
                            Message MID = new Message();
                            MID.what = 0;
                            MID.obj = FullSettingActivity.this.getString(R.string.DLG_MSG_FWUPDATE_ING) + "\n" + FullSettingActivity.this.getString(R.string.DLG_MSG_FWUPDATE_ING_COPY);
                            FullSettingActivity.this.DialogHandler.sendMessage(MID);
                            new Thread() {
                                @Override
                                public void run() {
                                    FullSettingActivity.this.fwCopy();
                                }
                            }.start();
                            dlg.dismiss();
                        }
                    });
                    Button btn_cancel = (Button) dlg.findViewById(R.id.d_btn_cancel);
                    btn_cancel.setText(FullSettingActivity.this.getString(R.string.BTN_CANCEL));
                    btn_cancel.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            dlg.dismiss();
                        }
                    });
                    dlg.show();
                }
            }
        });
        // The update button is shown only when the device's firmware version differs from
        // "M1.03.01". Code 4 keeps the button's space in the layout.
        if (!GlobalVars.fw_version.equals("M1.03.01")) {
            btn_fwupdate.setVisibility(0);
        } else {
            btn_fwupdate.setVisibility(4);
        }
        this.btn_back = (ImageButton) findViewById(R.id.btn_back);
        this.btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // On the phone layout with a panel open, returns to the menu; otherwise closes the
                // activity. onKeyDown does the same for the back key.
                if (FullSettingActivity.this.isContent) {
                    FullSettingActivity.this.isContent = false;
                    if (GlobalVars.devType == 2) {
                        FullSettingActivity.this.ly_content.setVisibility(8);
                        FullSettingActivity.this.ly_menu.setVisibility(0);
                        return;
                    }
                    return;
                }
                FullSettingActivity.this.finish();
            }
        });
        this.chk_ce = (CheckBox) findViewById(R.id.chk_ce);
        // These checkboxes are set only when their flag is true; otherwise they keep the state
        // from the layout.
        if (GlobalVars.isHeq) {
            this.chk_ce.setChecked(true);
        }
        this.chk_ce.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GlobalVars.isHeq = isChecked;
            }
        });
        this.chk_interval = (CheckBox) findViewById(R.id.chk_interval);
        if (GlobalVars.isInterval) {
            this.chk_interval.setChecked(true);
        }
        this.chk_interval.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Informs the control socket and, when one is set, the scan handler (12350 for on,
                // 12351 for off).
                if (GlobalVars.controlSocket != null) {
                    GlobalVars.controlSocket.setInterval(isChecked);
                }
                if (isChecked) {
                    GlobalVars.isInterval = true;
                    if (GlobalVars.scanHanlder != null)
                        GlobalVars.scanHanlder.sendEmptyMessage(12350);
                    return;
                }
                GlobalVars.isInterval = false;
                if (GlobalVars.scanHanlder != null)
                    GlobalVars.scanHanlder.sendEmptyMessage(12351);
            }
        });
        this.chk_amode = (CheckBox) findViewById(R.id.chk_amode);
        if (GlobalVars.isAmode) {
            this.chk_amode.setChecked(true);
        }
        this.chk_amode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GlobalVars.isAmode = isChecked;
            }
        });
        this.seek_axial_black_rt = (SeekBar) findViewById(R.id.seek_axial_black_rt);
        this.seek_lateral_black_rt = (SeekBar) findViewById(R.id.seek_lateral_black_rt);
        this.seek_axial_black_th = (SeekBar) findViewById(R.id.seek_axial_black_th);
        this.seek_lateral_black_th = (SeekBar) findViewById(R.id.seek_lateral_black_th);
        this.seek_axial_white_rt = (SeekBar) findViewById(R.id.seek_axial_white_rt);
        this.seek_lateral_white_rt = (SeekBar) findViewById(R.id.seek_lateral_white_rt);
        this.seek_axial_white_th = (SeekBar) findViewById(R.id.seek_axial_white_th);
        this.seek_lateral_white_th = (SeekBar) findViewById(R.id.seek_lateral_white_th);
        this.seek_avealpha = (SeekBar) findViewById(R.id.seek_avealpha);
        this.txt_axial_black_rt = (TextView) findViewById(R.id.txt_axial_black_rt);
        this.txt_lateral_black_rt = (TextView) findViewById(R.id.txt_lateral_black_rt);
        this.txt_axial_black_th = (TextView) findViewById(R.id.txt_axial_black_th);
        this.txt_lateral_black_th = (TextView) findViewById(R.id.txt_lateral_black_th);
        this.txt_axial_white_rt = (TextView) findViewById(R.id.txt_axial_white_rt);
        this.txt_lateral_white_rt = (TextView) findViewById(R.id.txt_lateral_white_rt);
        this.txt_axial_white_th = (TextView) findViewById(R.id.txt_axial_white_th);
        this.txt_lateral_white_th = (TextView) findViewById(R.id.txt_lateral_white_th);
        this.txt_avealpha = (TextView) findViewById(R.id.txt_avealpha);
        // Slider ranges: each rt slider covers 0 to 16 and each th slider 0 to 32, stored and
        // shown as progress + 1 (1 to 17 and 1 to 33). The alpha slider's 0 to 50 maps to 0.00 to
        // 0.50.
        this.seek_avealpha.setMax(50);
        this.seek_axial_black_rt.setMax(16);
        this.seek_lateral_black_rt.setMax(16);
        this.seek_axial_black_th.setMax(32);
        this.seek_lateral_black_th.setMax(32);
        this.seek_axial_white_rt.setMax(16);
        this.seek_lateral_white_rt.setMax(16);
        this.seek_axial_white_th.setMax(32);
        this.seek_lateral_white_th.setMax(32);
        this.ly_avebtn = (LinearLayout) findViewById(R.id.ly_avebtn);
        this.ly_aveman = (LinearLayout) findViewById(R.id.ly_aveman);
        this.chk_persist = (CheckBox) findViewById(R.id.chk_persist);
        this.rd_aveauto = (RadioButton) findViewById(R.id.rd_aveauto);
        this.rd_aveman = (RadioButton) findViewById(R.id.rd_aveman);
        this.ly_bwf = (LinearLayout) findViewById(R.id.ly_bwf);
        if (GlobalVars.isFave) {
            this.chk_persist.setChecked(true);
        }
        this.ly_avebtn.setVisibility(0);
        this.ly_aveman.setVisibility(8);
        this.chk_persist.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.e("TimeCheck", "PERSIST:" + isChecked);
                GlobalVars.isFave = isChecked;
            }
        });
        this.chk_linedensity = (CheckBox) findViewById(R.id.chk_linedensity);
        // The boxes reflect the current scan size: line density is checked at 256 lines, and
        // mode512 is checked at 512 samples.
        if (GlobalVars.lines == 256) {
            this.chk_linedensity.setChecked(true);
        } else {
            this.chk_linedensity.setChecked(false);
        }
        this.chk_mode512 = (CheckBox) findViewById(R.id.chk_mode512);
        if (GlobalVars.samples == 512) {
            this.chk_mode512.setChecked(true);
        } else {
            this.chk_mode512.setChecked(false);
        }
        // Saves the current line and sample counts in linesb and samplesb before any change is
        // requested.
        GlobalVars.linesb = GlobalVars.lines;
        GlobalVars.samplesb = GlobalVars.samples;
        this.chk_linedensity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Marks a density change, clears the scan buffer, and sends ChangeLineDensity. The
            // first argument is 0 for this box (1 for mode512 below), and the second is 1 when
            // checked, 0 when not.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GlobalVars.isChangeDensity = true;
                GlobalVars.scanThread.ClearBuffer();
                if (isChecked) {
                    GlobalVars.controlSocket.ChangeLineDensity((byte) 0, (byte) 1);
                } else {
                    GlobalVars.controlSocket.ChangeLineDensity((byte) 0, (byte) 0);
                }
            }
        });
        this.chk_mode512.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GlobalVars.isChangeDensity = true;
                GlobalVars.scanThread.ClearBuffer();
                if (isChecked) {
                    GlobalVars.controlSocket.ChangeLineDensity((byte) 1, (byte) 1);
                } else {
                    GlobalVars.controlSocket.ChangeLineDensity((byte) 1, (byte) 0);
                }
            }
        });
        this.chk_bwenable = (CheckBox) findViewById(R.id.chk_bwenable);
        if (GlobalVars.isBnh) {
            this.chk_bwenable.setChecked(true);
        } else {
            this.chk_bwenable.setChecked(false);
        }
        this.chk_bwenable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Saves the enable flag as EnableBWF under DEVICE_SETTING; this listener sends nothing
            // to the device.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    GlobalVars.isBnh = true;
                    GlobalVars.EnableBWF[0] = 1;
                } else {
                    GlobalVars.isBnh = false;
                    GlobalVars.EnableBWF[0] = 0;
                }
                SharedPreferences.Editor editor = FullSettingActivity.this.getSharedPreferences("DEVICE_SETTING", 0).edit();
                editor.putInt("EnableBWF", GlobalVars.EnableBWF[0]);
                editor.commit();
            }
        });
        this.chk_lateral_black = (CheckBox) findViewById(R.id.chk_lateral_black);
        if (GlobalVars.Lateral_black[0] == 1) {
            this.chk_lateral_black.setChecked(true);
        } else {
            this.chk_lateral_black.setChecked(false);
        }
        this.chk_lateral_black.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Each of the four BW checkboxes sets its flag byte to 1 or 0 and then sends the whole
            // BW option packet.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.e("TimeCheck", "chk_lateral:" + isChecked);
                if (isChecked) {
                    GlobalVars.Lateral_black[0] = 1;
                } else {
                    GlobalVars.Lateral_black[0] = 0;
                }
                FullSettingActivity.this.sendBWFilterOption();
            }
        });
        this.chk_axial_black = (CheckBox) findViewById(R.id.chk_axial_black);
        if (GlobalVars.Axial_black[0] == 1) {
            this.chk_axial_black.setChecked(true);
        } else {
            this.chk_axial_black.setChecked(false);
        }
        this.chk_axial_black.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.e("TimeCheck", "chk_axial:" + isChecked);
                if (isChecked) {
                    GlobalVars.Axial_black[0] = 1;
                } else {
                    GlobalVars.Axial_black[0] = 0;
                }
                FullSettingActivity.this.sendBWFilterOption();
            }
        });
        this.chk_lateral_white = (CheckBox) findViewById(R.id.chk_lateral_white);
        if (GlobalVars.Lateral_white[0] == 1) {
            this.chk_lateral_white.setChecked(true);
        } else {
            this.chk_lateral_white.setChecked(false);
        }
        this.chk_lateral_white.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.e("TimeCheck", "chk_lateral:" + isChecked);
                if (isChecked) {
                    GlobalVars.Lateral_white[0] = 1;
                } else {
                    GlobalVars.Lateral_white[0] = 0;
                }
                FullSettingActivity.this.sendBWFilterOption();
            }
        });
        this.chk_axial_white = (CheckBox) findViewById(R.id.chk_axial_white);
        if (GlobalVars.Axial_white[0] == 1) {
            this.chk_axial_white.setChecked(true);
        } else {
            this.chk_axial_white.setChecked(false);
        }
        this.chk_axial_white.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.e("TimeCheck", "chk_axial:" + isChecked);
                if (isChecked) {
                    GlobalVars.Axial_white[0] = 1;
                } else {
                    GlobalVars.Axial_white[0] = 0;
                }
                FullSettingActivity.this.sendBWFilterOption();
            }
        });
        this.chk_dcr = (CheckBox) findViewById(R.id.chk_dcr);
        if (GlobalVars.DCR[0] == 1) {
            this.chk_dcr.setChecked(true);
        } else {
            this.chk_dcr.setChecked(false);
        }
        this.chk_dcr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // A DCR or DTGC change sends the filter on/off packet at once, and the BW option
            // packet from a new thread 300 ms later, so the two packets go out at least that far
            // apart.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.e("TimeCheck", "chk_dcr:" + isChecked);
                if (isChecked) {
                    GlobalVars.DCR[0] = 1;
                } else {
                    GlobalVars.DCR[0] = 0;
                }
                FullSettingActivity.this.sendFilterOnOff();
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        FullSettingActivity.this.sendBWFilterOption();
                    }
                }.start();
            }
        });
        this.chk_dtgc = (CheckBox) findViewById(R.id.chk_dtgc);
        if (GlobalVars.DTGC[0] == 1) {
            this.chk_dtgc.setChecked(true);
        } else {
            this.chk_dtgc.setChecked(false);
        }
        this.chk_dtgc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.e("TimeCheck", "chk_dtgc:" + isChecked);
                if (isChecked) {
                    GlobalVars.DTGC[0] = 1;
                } else {
                    GlobalVars.DTGC[0] = 0;
                }
                FullSettingActivity.this.sendFilterOnOff();
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        FullSettingActivity.this.sendBWFilterOption();
                    }
                }.start();
            }
        });
        this.seek_avealpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("TimeCheck", "seek_avealpha:");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Stores progress / 100 as a 4-byte little-endian float, e.g. 25 becomes 0.25f, along
            // with the raw progress. Nothing is sent to the device from here.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ByteBuffer data = ByteBuffer.allocate(4);
                data.order(ByteOrder.LITTLE_ENDIAN);
                data.putFloat(((float) progress) / 100.0f);
                GlobalVars.AveAlpha = data.array();
                GlobalVars.AveProg = progress;
                FullSettingActivity.this.txt_avealpha.setText("" + progress);
            }
        });
        // setProgress runs before the listener is attached, so restoring the stored value sends
        // nothing. Progress is the stored byte minus 1, e.g. a stored 8 gives progress 7.
        this.seek_lateral_black_rt.setProgress(GlobalVars.Lateral_black_rt[0] - 1);
        this.txt_lateral_black_rt.setText("" + ((int) GlobalVars.Lateral_black_rt[0]));
        this.seek_lateral_black_rt.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("TimeCheck", "seek_lateral:");
                FullSettingActivity.this.sendBWFilterOption();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Each move stores progress + 1 through element 0 of intToByteArrayL's result and
            // updates the label. The packet is sent only when the finger lifts, in
            // onStopTrackingTouch.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                GlobalVars.Lateral_black_rt[0] = GlobalVars.intToByteArrayL(progress + 1)[0];
                FullSettingActivity.this.txt_lateral_black_rt.setText("" + (progress + 1));
            }
        });
        this.seek_axial_black_rt.setProgress(GlobalVars.Axial_black_rt[0] - 1);
        this.txt_axial_black_rt.setText("" + ((int) GlobalVars.Axial_black_rt[0]));
        this.seek_axial_black_rt.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                FullSettingActivity.this.sendBWFilterOption();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                GlobalVars.Axial_black_rt[0] = GlobalVars.intToByteArrayL(progress + 1)[0];
                FullSettingActivity.this.txt_axial_black_rt.setText("" + (progress + 1));
            }
        });
        this.seek_lateral_black_th.setProgress(GlobalVars.Lateral_black_th[0] - 1);
        this.txt_lateral_black_th.setText("" + ((int) GlobalVars.Lateral_black_th[0]));
        this.seek_lateral_black_th.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("TimeCheck", "seek_lateral:");
                FullSettingActivity.this.sendBWFilterOption();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                GlobalVars.Lateral_black_th[0] = GlobalVars.intToByteArrayL(progress + 1)[0];
                FullSettingActivity.this.txt_lateral_black_th.setText("" + (progress + 1));
            }
        });
        this.seek_axial_black_th.setProgress(GlobalVars.Axial_black_th[0] - 1);
        this.txt_axial_black_th.setText("" + ((int) GlobalVars.Axial_black_th[0]));
        this.seek_axial_black_th.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                FullSettingActivity.this.sendBWFilterOption();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                GlobalVars.Axial_black_th[0] = GlobalVars.intToByteArrayL(progress + 1)[0];
                FullSettingActivity.this.txt_axial_black_th.setText("" + (progress + 1));
            }
        });
        this.seek_lateral_white_rt.setProgress(GlobalVars.Lateral_white_rt[0] - 1);
        this.txt_lateral_white_rt.setText("" + ((int) GlobalVars.Lateral_white_rt[0]));
        this.seek_lateral_white_rt.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("TimeCheck", "seek_lateral:");
                FullSettingActivity.this.sendBWFilterOption();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                GlobalVars.Lateral_white_rt[0] = GlobalVars.intToByteArrayL(progress + 1)[0];
                FullSettingActivity.this.txt_lateral_white_rt.setText("" + (progress + 1));
            }
        });
        this.seek_axial_white_rt.setProgress(GlobalVars.Axial_white_rt[0] - 1);
        this.txt_axial_white_rt.setText("" + ((int) GlobalVars.Axial_white_rt[0]));
        this.seek_axial_white_rt.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                FullSettingActivity.this.sendBWFilterOption();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                GlobalVars.Axial_white_rt[0] = GlobalVars.intToByteArrayL(progress + 1)[0];
                FullSettingActivity.this.txt_axial_white_rt.setText("" + (progress + 1));
            }
        });
        this.seek_lateral_white_th.setProgress(GlobalVars.Lateral_white_th[0] - 1);
        this.txt_lateral_white_th.setText("" + ((int) GlobalVars.Lateral_white_th[0]));
        this.seek_lateral_white_th.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("TimeCheck", "seek_lateral:");
                FullSettingActivity.this.sendBWFilterOption();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                GlobalVars.Lateral_white_th[0] = GlobalVars.intToByteArrayL(progress + 1)[0];
                FullSettingActivity.this.txt_lateral_white_th.setText("" + (progress + 1));
            }
        });
        this.seek_axial_white_th.setProgress(GlobalVars.Axial_white_th[0] - 1);
        this.txt_axial_white_th.setText("" + ((int) GlobalVars.Axial_white_th[0]));
        this.seek_axial_white_th.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                FullSettingActivity.this.sendBWFilterOption();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                GlobalVars.Axial_white_th[0] = GlobalVars.intToByteArrayL(progress + 1)[0];
                FullSettingActivity.this.txt_axial_white_th.setText("" + (progress + 1));
            }
        });
        this.rg1 = (RadioGroup) findViewById(R.id.rdogrp1);
        this.rd10 = (RadioButton) findViewById(R.id.rdo_10);
        this.rd15 = (RadioButton) findViewById(R.id.rdo_15);
        this.rd20 = (RadioButton) findViewById(R.id.rdo_20);
        // Preset record sizes of 10, 15 and 20 MB. Each click clears the other two buttons itself
        // and saves only the RecSize key; the editor leaves the file's other keys as they were.
        this.rd10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FullSettingActivity.this.rd15.setChecked(false);
                FullSettingActivity.this.rd20.setChecked(false);
                GlobalVars.recordSize = 10;
                SharedPreferences.Editor editor = FullSettingActivity.this.getSharedPreferences("RecSize", 0).edit();
                editor.putLong("RecSize", GlobalVars.recordSize);
                editor.commit();
            }
        });
        this.rd15.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FullSettingActivity.this.rd10.setChecked(false);
                FullSettingActivity.this.rd20.setChecked(false);
                GlobalVars.recordSize = 15;
                SharedPreferences.Editor editor = FullSettingActivity.this.getSharedPreferences("RecSize", 0).edit();
                editor.putLong("RecSize", GlobalVars.recordSize);
                editor.commit();
            }
        });
        this.rd20.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FullSettingActivity.this.rd15.setChecked(false);
                FullSettingActivity.this.rd10.setChecked(false);
                GlobalVars.recordSize = 20;
                SharedPreferences.Editor editor = FullSettingActivity.this.getSharedPreferences("RecSize", 0).edit();
                editor.putLong("RecSize", GlobalVars.recordSize);
                editor.commit();
            }
        });
        // Preselects the matching preset; any other size leaves all three buttons as the layout
        // has them.
        switch ((int) GlobalVars.recordSize) {
            case 10:
                this.rd10.setChecked(true);
                this.rd15.setChecked(false);
                this.rd20.setChecked(false);
                break;
            case 15:
                this.rd10.setChecked(false);
                this.rd15.setChecked(true);
                this.rd20.setChecked(false);
                break;
            case 20:
                this.rd10.setChecked(false);
                this.rd15.setChecked(false);
                this.rd20.setChecked(true);
                break;
        }
        this.rdo_tib = (RadioButton) findViewById(R.id.rdo_tib);
        this.rdo_tic = (RadioButton) findViewById(R.id.rdo_tic);
        this.rdo_tis = (RadioButton) findViewById(R.id.rdo_tis);
        // Thermal index 0, 1 and 2 map to tib, tic and tis. It is saved to DEVICE_SETTING in
        // onDestroy.
        switch (GlobalVars.thermalidx) {
            case 0:
                this.rdo_tib.setChecked(true);
                this.rdo_tic.setChecked(false);
                this.rdo_tis.setChecked(false);
                break;
            case 1:
                this.rdo_tib.setChecked(false);
                this.rdo_tic.setChecked(true);
                this.rdo_tis.setChecked(false);
                break;
            case 2:
                this.rdo_tib.setChecked(false);
                this.rdo_tic.setChecked(false);
                this.rdo_tis.setChecked(true);
                break;
        }
        this.rdo_tib.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FullSettingActivity.this.rdo_tib.setChecked(true);
                FullSettingActivity.this.rdo_tic.setChecked(false);
                FullSettingActivity.this.rdo_tis.setChecked(false);
                GlobalVars.thermalidx = 0;
            }
        });
        this.rdo_tic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FullSettingActivity.this.rdo_tib.setChecked(false);
                FullSettingActivity.this.rdo_tic.setChecked(true);
                FullSettingActivity.this.rdo_tis.setChecked(false);
                GlobalVars.thermalidx = 1;
            }
        });
        this.rdo_tis.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FullSettingActivity.this.rdo_tib.setChecked(false);
                FullSettingActivity.this.rdo_tic.setChecked(false);
                FullSettingActivity.this.rdo_tis.setChecked(true);
                GlobalVars.thermalidx = 2;
            }
        });
        this.rg_freqidx = (RadioGroup) findViewById(R.id.rg_freqidx);
        this.rd_fidx1 = (RadioButton) findViewById(R.id.rd_fidx1);
        this.rd_fidx2 = (RadioButton) findViewById(R.id.rd_fidx2);
        this.rd_fidx3 = (RadioButton) findViewById(R.id.rd_fidx3);
        // Frequency labels depend on probe type 1 or 2; other probe types keep the layout's text.
        if (GlobalVars.probetype == 1) {
            this.rd_fidx1.setText("5MHz");
            this.rd_fidx2.setText("7.5MHz");
            this.rd_fidx3.setText("10MHz");
        } else if (GlobalVars.probetype == 2) {
            this.rd_fidx1.setText("4MHz");
            this.rd_fidx2.setText("6.5MHz");
            this.rd_fidx3.setText("9MHz");
        }
        this.rd_fidx1.setOnClickListener(new View.OnClickListener() {
            // Each frequency button clears the other two, records freqIdx 1 to 3, and sends
            // WriteFrequency with that index through GlobalVars.controlSocket.
            public void onClick(View v) {
                FullSettingActivity.this.rd_fidx2.setChecked(false);
                FullSettingActivity.this.rd_fidx3.setChecked(false);
                GlobalVars.freqIdx = 1;
                Packet packet = new Packet();
                packet.WriteFrequency((byte) 1);
                GlobalVars.controlSocket.SendData(packet.toByte());
            }
        });
        this.rd_fidx2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FullSettingActivity.this.rd_fidx1.setChecked(false);
                FullSettingActivity.this.rd_fidx3.setChecked(false);
                GlobalVars.freqIdx = 2;
                Packet packet = new Packet();
                packet.WriteFrequency((byte) 2);
                GlobalVars.controlSocket.SendData(packet.toByte());
            }
        });
        this.rd_fidx3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FullSettingActivity.this.rd_fidx1.setChecked(false);
                FullSettingActivity.this.rd_fidx2.setChecked(false);
                GlobalVars.freqIdx = 3;
                Packet packet = new Packet();
                packet.WriteFrequency((byte) 3);
                GlobalVars.controlSocket.SendData(packet.toByte());
            }
        });
        switch (GlobalVars.freqIdx) {
            case 1:
                this.rd_fidx1.setChecked(true);
                this.rd_fidx2.setChecked(false);
                this.rd_fidx3.setChecked(false);
                break;
            case 2:
                this.rd_fidx1.setChecked(false);
                this.rd_fidx2.setChecked(true);
                this.rd_fidx3.setChecked(false);
                break;
            case 3:
                this.rd_fidx1.setChecked(false);
                this.rd_fidx2.setChecked(false);
                this.rd_fidx3.setChecked(true);
                break;
        }
        this.rg_filteridx = (RadioGroup) findViewById(R.id.rg_filteridx);
        this.rd_fmode0 = (RadioButton) findViewById(R.id.rd_fmode0);
        this.rd_fmode1 = (RadioButton) findViewById(R.id.rd_fmode1);
        this.rd_fmode2 = (RadioButton) findViewById(R.id.rd_fmode2);
        this.rd_fmode3 = (RadioButton) findViewById(R.id.rd_fmode3);
        this.rd_fmode4 = (RadioButton) findViewById(R.id.rd_fmode4);
        this.rd_fmode5 = (RadioButton) findViewById(R.id.rd_fmode5);
        this.rd_fmode6 = (RadioButton) findViewById(R.id.rd_fmode6);
        // Filter modes 4 and 5 are shown and mode 6 is hidden. chk_is512 and chk_is256 are hidden
        // but still kept in step with GlobalVars.
        this.rd_fmode4.setVisibility(0);
        this.rd_fmode5.setVisibility(0);
        this.rd_fmode6.setVisibility(8);
        this.chk_is512 = (CheckBox) findViewById(R.id.chk_is512);
        this.chk_is512.setVisibility(8);
        this.chk_is512.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    GlobalVars.is512 = true;
                } else {
                    GlobalVars.is512 = false;
                }
            }
        });
        this.chk_is512.setChecked(GlobalVars.is512);
        this.chk_is256 = (CheckBox) findViewById(R.id.chk_is256);
        this.chk_is256.setVisibility(8);
        this.chk_is256.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    GlobalVars.is256 = true;
                } else {
                    GlobalVars.is256 = false;
                }
            }
        });
        this.chk_is256.setChecked(GlobalVars.is256);
        this.rd_fmode0.setOnClickListener(new View.OnClickListener() {
            // Each filter mode button sets filteridx, applies it through setFilterSetting, and
            // saves it under filterIndex.
            public void onClick(View v) {
                GlobalVars.filteridx = 0;
                GlobalVars.setFilterSetting(GlobalVars.filteridx);
                SharedPreferences.Editor editor = FullSettingActivity.this.getSharedPreferences("filterIndex", 0).edit();
                editor.putInt("filterIndex", GlobalVars.filteridx);
                editor.commit();
            }
        });
        this.rd_fmode1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GlobalVars.filteridx = 1;
                GlobalVars.setFilterSetting(GlobalVars.filteridx);
                SharedPreferences.Editor editor = FullSettingActivity.this.getSharedPreferences("filterIndex", 0).edit();
                editor.putInt("filterIndex", GlobalVars.filteridx);
                editor.commit();
            }
        });
        this.rd_fmode2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GlobalVars.filteridx = 2;
                GlobalVars.setFilterSetting(GlobalVars.filteridx);
                SharedPreferences.Editor editor = FullSettingActivity.this.getSharedPreferences("filterIndex", 0).edit();
                editor.putInt("filterIndex", GlobalVars.filteridx);
                editor.commit();
            }
        });
        this.rd_fmode3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GlobalVars.filteridx = 3;
                GlobalVars.setFilterSetting(GlobalVars.filteridx);
                SharedPreferences.Editor editor = FullSettingActivity.this.getSharedPreferences("filterIndex", 0).edit();
                editor.putInt("filterIndex", GlobalVars.filteridx);
                editor.commit();
            }
        });
        this.rd_fmode4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GlobalVars.filteridx = 4;
                GlobalVars.setFilterSetting(GlobalVars.filteridx);
                SharedPreferences.Editor editor = FullSettingActivity.this.getSharedPreferences("filterIndex", 0).edit();
                editor.putInt("filterIndex", GlobalVars.filteridx);
                editor.commit();
            }
        });
        this.rd_fmode5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GlobalVars.filteridx = 5;
                GlobalVars.setFilterSetting(GlobalVars.filteridx);
                SharedPreferences.Editor editor = FullSettingActivity.this.getSharedPreferences("filterIndex", 0).edit();
                editor.putInt("filterIndex", GlobalVars.filteridx);
                editor.commit();
            }
        });
        this.rd_fmode6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GlobalVars.filteridx = 6;
                GlobalVars.setFilterSetting(GlobalVars.filteridx);
                SharedPreferences.Editor editor = FullSettingActivity.this.getSharedPreferences("filterIndex", 0).edit();
                editor.putInt("filterIndex", GlobalVars.filteridx);
                editor.commit();
            }
        });
        switch (GlobalVars.filteridx) {
            case 0:
                this.rd_fmode0.setChecked(true);
                this.rd_fmode1.setChecked(false);
                this.rd_fmode2.setChecked(false);
                this.rd_fmode3.setChecked(false);
                this.rd_fmode4.setChecked(false);
                this.rd_fmode5.setChecked(false);
                this.rd_fmode6.setChecked(false);
                break;
            case 1:
                this.rd_fmode0.setChecked(false);
                this.rd_fmode1.setChecked(true);
                this.rd_fmode2.setChecked(false);
                this.rd_fmode3.setChecked(false);
                this.rd_fmode4.setChecked(false);
                this.rd_fmode5.setChecked(false);
                this.rd_fmode6.setChecked(false);
                break;
            case 2:
                this.rd_fmode0.setChecked(false);
                this.rd_fmode1.setChecked(false);
                this.rd_fmode2.setChecked(true);
                this.rd_fmode3.setChecked(false);
                this.rd_fmode4.setChecked(false);
                this.rd_fmode5.setChecked(false);
                this.rd_fmode6.setChecked(false);
                break;
            case 3:
                this.rd_fmode0.setChecked(false);
                this.rd_fmode1.setChecked(false);
                this.rd_fmode2.setChecked(false);
                this.rd_fmode3.setChecked(true);
                this.rd_fmode4.setChecked(false);
                this.rd_fmode5.setChecked(false);
                this.rd_fmode6.setChecked(false);
                break;
            case 4:
                this.rd_fmode0.setChecked(false);
                this.rd_fmode1.setChecked(false);
                this.rd_fmode2.setChecked(false);
                this.rd_fmode3.setChecked(false);
                this.rd_fmode4.setChecked(true);
                this.rd_fmode5.setChecked(false);
                this.rd_fmode6.setChecked(false);
                break;
            case 5:
                this.rd_fmode0.setChecked(false);
                this.rd_fmode1.setChecked(false);
                this.rd_fmode2.setChecked(false);
                this.rd_fmode3.setChecked(false);
                this.rd_fmode4.setChecked(false);
                this.rd_fmode5.setChecked(true);
                this.rd_fmode6.setChecked(false);
                break;
            case 6:
                this.rd_fmode0.setChecked(false);
                this.rd_fmode1.setChecked(false);
                this.rd_fmode2.setChecked(false);
                this.rd_fmode3.setChecked(false);
                this.rd_fmode4.setChecked(false);
                this.rd_fmode5.setChecked(false);
                this.rd_fmode6.setChecked(true);
                break;
        }
        // Applies the stored filter setting once when the screen opens; setFaveSetting does the
        // same for the fave index below.
        GlobalVars.setFilterSetting(GlobalVars.filteridx);
        this.rg_freqidx = (RadioGroup) findViewById(R.id.rg_favemode);
        this.rd_fave0 = (RadioButton) findViewById(R.id.rd_fave0);
        this.rd_fave1 = (RadioButton) findViewById(R.id.rd_fave1);
        this.rd_fave2 = (RadioButton) findViewById(R.id.rd_fave2);
        this.rd_fave3 = (RadioButton) findViewById(R.id.rd_fave3);
        switch (GlobalVars.faveIdx) {
            case 0:
                this.rd_fave0.setChecked(true);
                this.rd_fave1.setChecked(false);
                this.rd_fave2.setChecked(false);
                this.rd_fave3.setChecked(false);
                break;
            case 1:
                this.rd_fave0.setChecked(false);
                this.rd_fave1.setChecked(true);
                this.rd_fave2.setChecked(false);
                this.rd_fave3.setChecked(false);
                break;
            case 2:
                this.rd_fave0.setChecked(false);
                this.rd_fave1.setChecked(false);
                this.rd_fave2.setChecked(true);
                this.rd_fave3.setChecked(false);
                break;
            case 3:
                this.rd_fave0.setChecked(false);
                this.rd_fave1.setChecked(false);
                this.rd_fave2.setChecked(false);
                this.rd_fave3.setChecked(true);
                break;
        }
        GlobalVars.setFaveSetting(GlobalVars.faveIdx);
        this.rd_fave0.setOnClickListener(new View.OnClickListener() {
            // Fave buttons save under favIndex, in the same filterIndex preferences file as the
            // filter mode.
            public void onClick(View v) {
                GlobalVars.faveIdx = 0;
                GlobalVars.setFaveSetting(GlobalVars.faveIdx);
                SharedPreferences.Editor editor = FullSettingActivity.this.getSharedPreferences("filterIndex", 0).edit();
                editor.putInt("favIndex", GlobalVars.faveIdx);
                editor.commit();
            }
        });
        this.rd_fave1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GlobalVars.faveIdx = 1;
                GlobalVars.setFaveSetting(GlobalVars.faveIdx);
                SharedPreferences.Editor editor = FullSettingActivity.this.getSharedPreferences("filterIndex", 0).edit();
                editor.putInt("favIndex", GlobalVars.faveIdx);
                editor.commit();
            }
        });
        this.rd_fave2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GlobalVars.faveIdx = 2;
                GlobalVars.setFaveSetting(GlobalVars.faveIdx);
                SharedPreferences.Editor editor = FullSettingActivity.this.getSharedPreferences("filterIndex", 0).edit();
                editor.putInt("favIndex", GlobalVars.faveIdx);
                editor.commit();
            }
        });
        this.rd_fave3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GlobalVars.faveIdx = 3;
                GlobalVars.setFaveSetting(GlobalVars.faveIdx);
                SharedPreferences.Editor editor = FullSettingActivity.this.getSharedPreferences("filterIndex", 0).edit();
                editor.putInt("favIndex", GlobalVars.faveIdx);
                editor.commit();
            }
        });
        // The log button starts hidden until btn_devmode reveals it.
        this.btn_savelog.setVisibility(8);
        this.btn_savelog.setOnClickListener(new View.OnClickListener() {
            // Picks an export folder with a FileDialog that reports to saveLogHandler.
            public void onClick(View v) {
                if (FullSettingActivity.this.mDlg != null) {
                    FullSettingActivity.this.mDlg.dismiss();
                    FullSettingActivity.this.mDlg = null;
                }
                FullSettingActivity.this.mDlg = new Dialog(FullSettingActivity.this.context);
                new FileDialog(FullSettingActivity.this.saveLogHandler, FullSettingActivity.this.context, "LogFile Export Path", FullSettingActivity.this.mDlg, false, Environment.getExternalStorageDirectory().getAbsolutePath());
            }
        });
        // The larger layouts open on the image option panel.
        if (GlobalVars.devType != 2) {
            this.ly_dev.setVisibility(8);
            this.ly_imageoption.setVisibility(0);
            this.ly_recsetting.setVisibility(8);
            this.ly_backup.setVisibility(8);
            this.ly_import.setVisibility(8);
        }
        CheckBox chk_exdicom = (CheckBox) findViewById(R.id.chk_exdicom);
        CheckBox chk_exmp4 = (CheckBox) findViewById(R.id.chk_exmp4);
        chk_exdicom.setChecked(GlobalVars.exDicom);
        chk_exmp4.setChecked(GlobalVars.exMp4);
        chk_exdicom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Both export boxes rewrite RecSize, exDicom and exMp4 together, matching the record
            // size dialog.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GlobalVars.exDicom = isChecked;
                SharedPreferences.Editor editor = FullSettingActivity.this.getSharedPreferences("RecSize", 0).edit();
                editor.putLong("RecSize", GlobalVars.recordSize);
                editor.putBoolean("exDicom", GlobalVars.exDicom);
                editor.putBoolean("exMp4", GlobalVars.exMp4);
                editor.commit();
            }
        });
        chk_exmp4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GlobalVars.exMp4 = isChecked;
                SharedPreferences.Editor editor = FullSettingActivity.this.getSharedPreferences("RecSize", 0).edit();
                editor.putLong("RecSize", GlobalVars.recordSize);
                editor.putBoolean("exDicom", GlobalVars.exDicom);
                editor.putBoolean("exMp4", GlobalVars.exMp4);
                editor.commit();
            }
        });
        setGraymapTable();
    }
	/**
	 * Copies inputStream into my_file_name in the private files directory, replacing any earlier
	 * copy, and closes both streams. Returns the file, or null after an IOException.
	 */
	private File createFileFromInputStream(InputStream inputStream) {
		try{
			File f = null;

				String filePath =getFilesDir().getAbsolutePath()+"/";

				f = new File(filePath + my_file_name);

				OutputStream outputStream = new FileOutputStream(f);
				byte buffer[] = new byte[1024];
				int length = 0;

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

	/**
	 * Copies in 1 KiB chunks until read returns -1; the caller closes both streams.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != - 1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * The back key follows btn_back: it closes an open panel on the phone layout, and otherwise
	 * finishes the activity. For the back key the method returns false; other keys go to the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bret=false;
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
		{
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

	/**
	 * Registers this activity as GlobalVars.currentAct and scales fonts from the shorter screen
	 * side for every layout type, e.g. 1080 on a 1920×1080 display.
	 */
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
		// Only logs whether more than 10 seconds have passed since onPause or onStop last stamped
		// pausetime.
		if(System.currentTimeMillis() - GlobalVars.pausetime > 10000) {
			Log.e("TimeCheck", "                               SHOW PIN                          ");

		}else
			Log.e("TimeCheck", "                               NO PIN                          ");
	}


	/**
	 * onStop and onPause both stamp pausetime, which onResume compares against.
	 */
	@Override
	protected void onStop() 
	{
		super.onStop();
		GlobalVars.pausetime = System.currentTimeMillis();
	}

	@Override
	protected void onPause() 
	{

		super.onPause();
		GlobalVars.pausetime = System.currentTimeMillis();
	}

	/**
	 * Runs on the thread started by the update dialog. It copies the asset named fwName into
	 * files/fw/ and posts 0 to FwUpHandler, or posts 44 with a reason when listing or copying
	 * throws. When no asset matches, no message is posted.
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

					File dir = new File(getFilesDir().getAbsolutePath() +"/fw/");
					if(!dir.exists())
						dir.mkdir();

					java.io.InputStream in = assetManager.open(files[i]);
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

	/**
	 * On a new thread, uploads files/fw/ plus fwName over FTP to /tmp/ on the control server
	 * address, port 21, in binary mode. A connect, login or upload exception posts 44; otherwise
	 * MyTransferListener reports the outcome.
	 */
	void ftpUpload(final String path){
		fclient = new FTPClient();
		Thread th = new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					fclient.connect(mSettings.getmControlServerIp(), 21);

					fclient.login("root","<FTP_PASSWORD>");
					fclient.setType(FTPClient.TYPE_BINARY);
					fclient.changeDirectory("/tmp/");

					File uploadFile = new File(getFilesDir().getAbsolutePath() +"/fw/"+fwName);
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
	/**
	 * Receives the FTP client's transfer callbacks. completed posts 1 with the remote path as
	 * bytes; aborted and failed post 44 with a reason. Each of those three then disconnects.
	 */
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
				// Sent as bytes because FwUpHandler forwards msg.obj unchanged to the control
				// handler as message 24.
				String str = "/tmp/"+fwName; // byte형 변경.
				Message msg = new Message();
				msg.what = 1;
				msg.obj =str.getBytes();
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
	 * Closes a still-connected FTP session, then saves isAllowEmail and thermalidx to
	 * DEVICE_SETTING before the superclass teardown.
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

	/**
	 * Sends the DCR and DTGC switches in one FPGA packet. The 5-byte body is 0x20, 0x01, DCR,
	 * DTGC, 0x00, so both arrays must hold exactly one byte, or put overflows the buffer.
	 */
	public void sendFilterOnOff()
	{
		Packet pktS = new Packet();

		pktS.setIdentifier(CommandTable.IDENTIFIER);
		pktS.setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		pktS.setTartgetId(CommandTable.TARGET_SERVER);
		pktS.setPacketType(CommandTable.PACKET_TYPE_FPGA_SEND);

		ByteBuffer bodyS = ByteBuffer.allocate(5);
		bodyS.put((byte) 0x20); //사용자 명령
		bodyS.put((byte) 0x01); //enhance
		bodyS.put(GlobalVars.DCR);
		bodyS.put(GlobalVars.DTGC);
		bodyS.put((byte) 0x00);

		pktS.setBodySize(bodyS.array().length);
		pktS.setBody(bodyS.array());

		if(GlobalVars.controlSocket!=null)
			GlobalVars.controlSocket.SendData(pktS.toByte());
	}

	/**
	 * Sends the eight BW slider values in a 14-byte FPGA body: three leading bytes, then rt and th
	 * for axial black (offsets 3, 4), axial white (6, 7), lateral black (9, 10) and lateral white
	 * (12, 13), with zero bytes at 5, 8 and 11. Each array must be exactly one byte long for this
	 * layout to fit.
	 */
	public void sendBWFilterOption()
	{
		Packet pktS = new Packet();

		pktS.setIdentifier(CommandTable.IDENTIFIER);
		pktS.setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		pktS.setTartgetId(CommandTable.TARGET_SERVER);
		pktS.setPacketType(CommandTable.PACKET_TYPE_FPGA_SEND);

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
	/**
	 * Wires the grey map and filter level buttons to shared listeners and highlights the current
	 * choice in each set.
	 */
	public void setGraymapTable()
	{
		graymapClick = new View.OnClickListener() {

			@Override
			public void onClick(View aV) {
				// Every button is reset to the default background before the tapped one is
				// highlighted, so only one looks selected.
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

				// Off and a both select grey map 0, and b to h select 1 to 7; btn_gray_i has no
				// case. Afterwards the scan handler, when set, receives message 3.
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

				// Filter buttons off and a to e select indexes 0 to 5 and apply them at once.
				// Unlike the radio buttons in onCreate, these do not save to preferences.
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

		// Off and i are hidden, leaving a to h for grey maps 0 to 7.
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
		// Filter index 6 matches no button here, so none is highlighted.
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
		// Grey map 0 highlights both off and a, matching the click handler, where both buttons
		// select 0.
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
