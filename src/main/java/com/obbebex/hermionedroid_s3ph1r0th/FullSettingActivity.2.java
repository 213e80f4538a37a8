package com.obbebex.hermionedroid_s3ph1r0th;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.dao.HermioneDAO;
import com.obbebex.android.hermione.dao.PatientInformation;
import com.obbebex.android.hermione.dao.SnapshotInformation;
import com.obbebex.android.hermione.utils.AES256Cipher;
import com.obbebex.android.hermione.utils.CompressionUtil;
import com.obbebex.android.hermione.utils.DEFINE;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.utils.SnapshotUtils;
import com.obbebex.android.hermione.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class FullSettingActivity extends BaseActivity {

	Dialog mDlg = null;
	Context context;

	TextView txt_backupselect, txt_importselect;

	File file;
	int cnt = 0;

	int currImport = 0;
	int totalImport = 0;
	File destDir;

	BackupListADT backupAdapter;
	ImportFileListADT importAdapter;
	int scnt1 = 0, scnt2 = 0;

	BaseActivity.PmsgDialog backupPrgdlg;
	BaseActivity.PmsgDialog importprgDlg;

	LinearLayout ly_backup;
	Button btn_backupdone, btn_importdone;
	Handler controlHander;
	int devCnt = 0;

	Handler backupHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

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

				Thread th = new Thread() {

					@Override
					public void run() {
						ArrayList<Integer> list = backupAdapter.getSelected();
						for (int t = 0; t < list.size(); t++) {
							Message msg = new Message();
							msg.what = 0;
							msg.obj = getString(R.string.DLG_MSG_BACKUP_PROG)
									+ "\n" + (t + 1) + "/" + list.size();
							backupPrgdlg.getHandler().sendMessage(msg);

							int sel = list.get(t);
							PatientInformation patientInfo = patients.get(sel);
							File profile = new File(patients.get(sel)
									.getProfileFilesPath().toString());

							boolean isProfileExist = profile.exists();
							// Compress File..

							CompressionUtil util = new CompressionUtil();

							List<SnapshotInformation> snapList = GlobalVars.dao
									.getSnapshots(""
											+ patients.get(sel).getRecordID());
							
							// count the snapshot files that still exist
							int fileCnt = snapList.size();

							for (int i = 0; i < fileCnt; i++) {
								File CheckFile = new File(snapList.get(i)
										.getPath());
								if (!CheckFile.isFile() || !CheckFile.exists()) {

									fileCnt--;
								}
							}
							
							if (isProfileExist) {
								fileCnt++;
							}
							
							
							File[] fileList = new File[fileCnt];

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
								
								byte[] encData = AES256Cipher.AES_Encode(
										json.toString(),
										"PLACEHOLDER_BACKUP_AES256_KEY_32").getBytes();

								ByteBuffer buff1 = ByteBuffer
										.allocate(encData.length + 8);
								buff1.order(ByteOrder.LITTLE_ENDIAN);
								buff1.putShort((short) (6 + encData.length));
								Log.i("TimeCheck","BACKUP HEADER SIZE" + (6 + encData.length));
								buff1.put("HEAL".getBytes());
								buff1.put((byte) 5);
								buff1.put((byte) 4);
								buff1.put(encData);

								util.zipMultiFile(fileList, destDir,
										patients.get(sel).getName().toString(),
										buff1.array(), (t + 1), list.size(),
										backupPrgdlg.getHandler());

								// delete the files left in the temp dir
								Log.i("TimeCheck", "tempDir:"+tempDir.getAbsolutePath());
								
								File[] toDelFiles = tempDir.listFiles();
								if (toDelFiles != null && toDelFiles.length > 0) {
									Log.i("TimeCheck","toDelFiles:" + toDelFiles.length);
									for (int i = 0; i < toDelFiles.length; i++) {
										Log.i("TimeCheck","toDelFiles:" + toDelFiles[i].getAbsolutePath());
										Log.i("TimeCheck","delete.. " + " :" + toDelFiles[i].delete());
									}
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}

							returnStr = destDir
									.getAbsolutePath()
									.replace(
											Environment
													.getExternalStorageDirectory()
													.getAbsolutePath(), "")
									+ "/";
						}
						Message msg = new Message();
						msg.what = 1;

						msg.obj = returnStr + " \n";
						returnStr = "";
						backupHandler.sendMessage(msg);
					}
				};
				th.start();
			}
				break;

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

			case 21:

				if (null != mDlg) {
					mDlg.dismiss();
					mDlg = null;
				}

				mDlg = new Dialog(context);
				showSimpleMessage(getString(R.string.DLG_TITLE_IMPORT),
						getString(R.string.DLG_TITLE_IMPORT_VERSION), mDlg);

				break;
			case 22:
				if (null != mDlg) {
					mDlg.dismiss();
					mDlg = null;
				}

				mDlg = new Dialog(context);
				showSimpleMessage(getString(R.string.DLG_TITLE_IMPORT), "Import Error Occured.", mDlg);
				break;
			
				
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

			case 9991:

				if (null != mDlg) {
					mDlg.dismiss();
					mDlg = null;
				}

				break;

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

			case 9993:

				if (null != mDlg) {
					mDlg.dismiss();
					mDlg = null;
				}

				break;
			}
		}
	};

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
							SimpleDateFormat df = new SimpleDateFormat(
									"yyyy-MM-dd_HH-mm-ss", systemLocale);
							String FileName = df.format(currentTime) + ".txt";

							File fileCacheItem = new File(destDir.getAbsolutePath()
									+ "/" + FileName);
							fileCacheItem.createNewFile();

							RandomAccessFile fOutputStream = new RandomAccessFile(
									fileCacheItem, "rw");
							fOutputStream.seek(0);

							// dump the logcat output into the text file, then clear the log
							Process process = Runtime.getRuntime().exec(
									"logcat -d |grep com.obbebex.");
							BufferedReader bufferedReader = new BufferedReader(
									new InputStreamReader(process.getInputStream()));

							String line;
							while ((line = bufferedReader.readLine()) != null) {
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

	List<PatientInformation> patients;
	List<List<SnapshotInformation>> snapshotLists;

	Handler DialogHandler;

	final int PIN_LENGTH = 8;
	boolean keyPadLockedFlag = false; // 키패드락상태 표시
	boolean isSecond = false;

	long writeSize = 0;

	String returnStr = "";
	long fileSize = 0;

	Handler FwUpHandler = new Handler() {
		Message sendmsg;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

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

}
