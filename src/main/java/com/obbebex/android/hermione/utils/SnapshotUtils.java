package com.obbebex.android.hermione.utils;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.obbebex.android.hermione.dao.HermioneDAO;
import com.obbebex.android.hermione.dao.PatientInformation;
import com.obbebex.android.hermione.dao.SnapshotInformation;
import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.widget.TestScanView;
import com.obbebex.hermionedroid_s3ph1r0th.DiagView;
import com.obbebex.hermionedroid_s3ph1r0th.DicomConverter;
import com.obbebex.hermionedroid_s3ph1r0th.GlobalVars;
import com.obbebex.hermionedroid_s3ph1r0th.LineView;
import com.obbebex.hermionedroid_s3ph1r0th.RecordExtractor;
import com.obbebex.hermionedroid_s3ph1r0th.ScaleView;
import com.obbebex.hermionedroid_s3ph1r0th.SendItem;
import com.obbebex.hermionedroid_s3ph1r0th.SnapData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers only; the class keeps no state of its own, and every piece of shared data lives
 * in GlobalVars.
 */
public class SnapshotUtils {

	/**
	 * Returns at once when currSnapData is null, and otherwise writes a .hcp file with the layout
	 * [header][len][B-frame JSON][bdata], followed by [len][color-frame JSON][color bytes] when
	 * color data exists. The file is then converted, a snapshot row is inserted, and in runMode 1
	 * two content URIs are appended to sendlist. Every exception is caught and logged at the end,
	 * so a caller can't tell success from failure except by looking for the new row.
	 */
	public static void takeSnapshotBitmap(SnapData currSnapData, final LineView mLineView, final TestScanView mScanImageView, final ScaleView mScaleView, Context ctx, DiagView mDiagView, int runMode, ArrayList<String> sendlist){

		if(currSnapData == null){
			return;
		}
		// Raised before any file work and not reset here, so it stays true even if a later step
		// throws.
		GlobalVars.isSnapAdd = true;
		
		try {
			Locale systemLocale = ctx.getResources().getConfiguration().locale;
			Date currentTime = new Date();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", systemLocale);
			final String FileName = df.format(currentTime);
			final String dirPath = ctx.getFilesDir().getAbsolutePath() + "/";
			File filePath = new File(dirPath);
			// dirPath already ends in "/", so the string holds a doubled slash; java.io.File
			// normalizes repeated separators, so the path still resolves to the same location.
			File fileCacheItem = new File(dirPath + "/" + FileName + ".hcp");

			GlobalVars.time = System.currentTimeMillis();
			if (!filePath.exists()) {
				filePath.mkdirs();
			}

			if (fileCacheItem.exists()) {
				fileCacheItem.delete();
			}

			// A fresh, empty file is needed because RandomAccessFile in "rw" mode does not
			// truncate, and leftover bytes from an older file would otherwise remain after the new
			// content.
			fileCacheItem.createNewFile();
			RandomAccessFile fOutputStream = new RandomAccessFile(fileCacheItem, "rw");
			fOutputStream.seek(0);
			// The header goes first at offset 0, with isSnapshot true so that the current measures
			// are embedded. If it throws IOException, control jumps to the outer catch, leaving a
			// partial file on disk and no database row.
			WriteFileHeaderGson(fOutputStream, mScaleView, mLineView, mScanImageView, true);      
			
			
			// Timestamp 0 and type 0 pick the B-mode fields of the frame header. That JSON is not
			// encrypted, and its byte length is written just before it so that a reader knows
			// where the raw bdata begins.
			byte[] br = getFrameHeader(currSnapData.rawData, 0, 0);               
            int i_temp1 = br.length;                            
            
            fOutputStream.write(GlobalVars.intToByteArrayL(i_temp1));
            fOutputStream.write(br);
            fOutputStream.write(currSnapData.rawData.bdata);
            
            
            // The color block is written only when cdata is present. It uses type 1 and the same
            // length-prefix layout, and its payload comes from getCdataBytes rather than from
            // cdata directly.
            if (currSnapData.rawData.cdata != null) {
            	byte[] bdata =currSnapData.rawData.getCdataBytes();
                
            	byte[] cr = getFrameHeader(currSnapData.rawData, 0, 1);               
                int i_temp2 = cr.length;                
                
                fOutputStream.write(GlobalVars.intToByteArrayL(i_temp2));
                fOutputStream.write(cr);
                fOutputStream.write(bdata);
            }                                                                                                                                                                                                                                                  
            
			// The file is closed before DicomConverter receives its path, so that the whole
			// written content is on disk when conversion starts.
			fOutputStream.close();
			GlobalVars.time = System.currentTimeMillis();
			final SnapshotInformation snapInfo = new SnapshotInformation();
			snapInfo.setDate(FileName);
			// Type 2 marks a .hcp snapshot; ImportProcess uses the same codes (0 for .hcm, 1 for
			// jpg/png, 2 for .hcp).
			snapInfo.setSnapType(2);
			snapInfo.setPath(fileCacheItem.getAbsolutePath());
			// The row's patient link comes from GlobalVars.patientInfos, while the converter below
			// is given GlobalVars.patientInfo.
			snapInfo.setPatientRecordID(GlobalVars.patientInfos.getRecordID());
			DicomConverter dicomConverter = new DicomConverter(ctx, mDiagView.rInfoString, mDiagView.rPatientString, snapInfo.getPath(), dirPath , FileName, GlobalVars.patientInfo);
			// The DICOM is built from the snapshot's bitmap. Finish is called before jpgPath is
			// read, and that path is stored on the row whether or not MakeDCM returned an item.
			SendItem currSendItem = dicomConverter.MakeDCM(currSnapData.bitmap);
			dicomConverter.Finish();

			// The DICOM path is recorded only when the converter returned a SendItem; otherwise
			// the row has no dcm path.
			if (currSendItem != null)
				snapInfo.setDcm(currSendItem.getPath());
			snapInfo.setJpg(dicomConverter.jpgPath);
			GlobalVars.dao.createSnapshotInfo(snapInfo);
			
			// Message 10000 is posted only after the row exists, so a handler reacting to it can
			// already query the new snapshot.
			GlobalVars.scanHanlder.sendEmptyMessage(10000);
			Log.i("TimeCheck", "SNAPSHOT  :  "+ (System.currentTimeMillis() - GlobalVars.time));
			GlobalVars.time = System.currentTimeMillis();  

			// In runMode 1, two content URIs are queued: one for the JPEG's file name and one for
			// the DICOM file's name with ".dcm" appended. For example, a DICOM file named X gives
			// a URI ending in "X.dcm".
			if(runMode == 1){
				File jpgfile = new File(dicomConverter.jpgPath);
				String fileUri = "content://com.obbebex.hermionedroid_s3ph1r0th/files/" + (jpgfile).getName();
				sendlist.add(fileUri);

				File dcmfile = new File(currSendItem.getPath());
				fileUri = "content://com.obbebex.hermionedroid_s3ph1r0th/files/" + (dcmfile).getName() + ".dcm";
				sendlist.add(fileUri);

				Log.e("TimeCheck", "sendlist size:" + sendlist.size());
			}

		} catch (Exception e) {
			// Any failure, including a header IOException, ends here; the method returns normally
			// and GlobalVars.isSnapAdd stays true.
			e.printStackTrace();
			Log.i("bgFilePath", "Exception");
		}                                                                

	}

	/**
	 * Imports one record file and returns -2 when ExtractHeader does not report "true", -1 when a
	 * pre-v3 profile name is longer than 1000 bytes or resolves outside the files directory, 0 on
	 * any exception, and 1 otherwise. A result of 1 is returned even when nothing was extracted.
	 * curr, tot and handler are passed to ExtractImport only, for progress reporting. Rows
	 * inserted before an exception are not rolled back.
	 */
	public static int ImportProcess(Context context, File file, int curr, int tot, Handler handler){
		String path = "";
		RandomAccessFile rwfile = null;

		try {
			rwfile = new RandomAccessFile(file, "rw");

			RecordExtractor mRecordExtractor = new RecordExtractor();
			// ExtractHeader fills pInfo, majorVersion and ProfileFname, and leaves rwfile
			// positioned just past the header; every branch below reads or measures from that
			// position.
			String headerResult = mRecordExtractor.ExtractHeader(context, rwfile);
            Log.e("TimeCheck", "ExtractHeader :" + headerResult );
          
			if(!headerResult.equals("true")){
				rwfile.close();
				return -2;
			}else{
				// The DAO is created and opened on demand, so an import can run before any other
				// code has set GlobalVars.dao.
				if(GlobalVars.dao == null){
					GlobalVars.dao = new HermioneDAO(context);
					GlobalVars.dao.open();
				}

				List<PatientInformation> patients = GlobalVars.dao.getAllPatients();
				List<SnapshotInformation> snaps = new ArrayList<SnapshotInformation>();				
				
				boolean isSame = false;
				int i = 0,size = patients.size();
				
				
				Log.e("TimeCheck", "getName:" + mRecordExtractor.pInfo.getName());				
				// The loop does not break, so if several stored patients share both the name and
				// the patient ID, the record ID of the last match is the one used. Both fields
				// must match exactly for isSame to become true.
				for(i = 0;i < size;i++){					
					if(mRecordExtractor.pInfo.getName().equals(patients.get(i).getName())
							&& mRecordExtractor.pInfo.getPatientID().equals(patients.get(i).getPatientID())){
						mRecordExtractor.pInfo.setRecordID(patients.get(i).getRecordID());
						isSame = true;
					}
				}				

				// There are three format branches: below 3, the profile file name is stored in the
				// stream as a 4-byte length followed by its bytes; exactly 3 (the final else) and
				// above 3 take the name from the header's ProfileFname. Only versions above 3
				// unpack per-snapshot .hcs archives.
				if(mRecordExtractor.majorVersion < 3){
					if(isSame == true){						
						Log.e("TimeCheck", "majorVersion u3 same");
						byte[] tmp = new byte[4];
						rwfile.read(tmp);

						// The limit of 1000 bounds the array allocated next. A negative length
						// makes the allocation throw NegativeArraySizeException, which the outer
						// catch turns into a return value of 0.
						int namelen = GlobalVars.byteArrayToIntL(tmp);
						if (namelen > 1000) {
							rwfile.close();
							return -1;
						}
						byte[] nameByte = new byte[namelen];
						rwfile.read(nameByte);
						// An empty name skips the directory check, and path then becomes the files
						// directory followed by "/".
						if(nameByte.length > 0 && !isInsideDir(context.getFilesDir(), new String(nameByte))){
							rwfile.close();
							return -1;
						}
						path = context.getFilesDir().getAbsolutePath() + "/"+ new String(nameByte);
						Log.e("TimeCheck", "isSame profile:" + path);
						// encdatasize is the offset just past the name bytes. left subtracts
						// namelen once more from what remains; for example, a file of 5000 bytes
						// with the pointer at 120 and namelen 20 gives left = 5000 - 120 - 20 =
						// 4860.
						long encdatasize = rwfile.getFilePointer();
						long left = rwfile.length() - rwfile.getFilePointer() - namelen;
						// ExtractImport takes a FileInputStream, so the random-access handle is
						// closed and the same file is reopened and skipped forward to the saved
						// offset.
						rwfile.close();
						FileInputStream fis = new FileInputStream(file);
						fis.skip(encdatasize);

						// The returned names are relative to the files directory, and
						// ExtractImport has already dropped any that resolve outside it.
						ArrayList<String> arrStr = ExtractImport(fis, new File(context.getFilesDir().getAbsolutePath() + "/"), left, new String(nameByte), handler, curr, tot);
						if(arrStr == null || arrStr.size() == 0){
						}else{
							for(i = 0;i < arrStr.size();i++){
								// The profile file itself is recognized by comparing full paths
								// and gets no snapshot row.
								if(!path.equals(context.getFilesDir().getAbsolutePath() + "/" + arrStr.get(i))){
									SnapshotInformation snapInfo = new SnapshotInformation();								
									// The last four characters are taken as the extension and the
									// rest as the row's date; "a.hcp" gives ".hcp" and "a". A name
									// shorter than four characters throws, which ends the import
									// with 0 after any earlier rows have been inserted.
									String T = arrStr.get(i).substring(arrStr.get(i).length() - 4, arrStr.get(i).length());
									String filename = arrStr.get(i).substring(0, arrStr.get(i).length() - 4);
									snapInfo.setDate(filename);

									if(T.equals(".jpg") || T.equals(".png")){
										snapInfo.setSnapType(1);
									}else if(T.equals(".hcp")){
										snapInfo.setSnapType(2);
									}else if(T.equals(".hcm")){
										snapInfo.setSnapType(0);
									}
									else{
										// Entries with any other extension are left on disk but
										// get no row.
										continue;
									}

									// F is used only for the two log lines; existence is not
									// checked before the row is created.
									File F = new File(context.getFilesDir().getAbsolutePath() + "/" + arrStr.get(i));
									Log.e("TimeCheck", "" + context.getFilesDir().getAbsolutePath() + "/" + arrStr.get(i) + "  exist:" + F.exists() + " isFile:" + F.isFile());
									Log.e("TimeCheck", "name:" + filename + " " + context.getFilesDir().getAbsolutePath() + "/" + arrStr.get(i) + "  exist:" + F.exists() + " isFile:" + F.isFile());
									snapInfo.setPath(context.getFilesDir().getAbsolutePath() + "/" + arrStr.get(i));
									snapInfo.setPatientRecordID(mRecordExtractor.pInfo.getRecordID());
									GlobalVars.dao.createSnapshotInfo(snapInfo);
								}
							}
						}
					}else{
						Log.e("TimeCheck", "majorVersion u3 add");						
						// A new patient row is built from the header: the whole name goes into the
						// first name, the last name is left empty, and the date of birth is set to
						// null.
						PatientInformation mCurrentPatientRecord = new PatientInformation();
						mCurrentPatientRecord.setFirstName(mRecordExtractor.pInfo.getName());
						mCurrentPatientRecord.setLastName("");
						mCurrentPatientRecord.setClinician(mRecordExtractor.pInfo.getClinician());
						mCurrentPatientRecord.setFacility(mRecordExtractor.pInfo.getFacility());
						mCurrentPatientRecord.setPatientID(mRecordExtractor.pInfo.getPatientID());
						mCurrentPatientRecord.setGender(mRecordExtractor.pInfo.getGender());
						mCurrentPatientRecord.setStudyID(mRecordExtractor.pInfo.getStudyID());
						byte[] tmp = new byte[4];
						rwfile.read(tmp);

						int namelen = GlobalVars.byteArrayToIntL(tmp);
						Log.e("TimeCheck", "profile nameSize:" + namelen);
						Log.e("TimeCheck", "profile nameSize:" + GlobalVars.byteArrayToHex(tmp));
						// The same 1000-byte bound and the same directory check as in the matched
						// branch apply before the profile path is stored on the new patient.
						if(namelen > 1000){
							rwfile.close();
							return -1;
						}
						byte[] nameByte = new byte[namelen];
						rwfile.read(nameByte);
						if(nameByte.length > 0 && !isInsideDir(context.getFilesDir(), new String(nameByte))){
							rwfile.close();
							return -1;
						}
						path = context.getFilesDir().getAbsolutePath() + "/"+ new String(nameByte);
						Log.e("TimeCheck", "profile:" + path);
						mCurrentPatientRecord.setProfileFilesPath(path);
						mCurrentPatientRecord.setAge(mRecordExtractor.pInfo.getAge());
						mCurrentPatientRecord.setWeight(mRecordExtractor.pInfo.getWeight());
						mCurrentPatientRecord.setHeight(mRecordExtractor.pInfo.getHeight());
						mCurrentPatientRecord.setDob(null);
						mCurrentPatientRecord.setNotes(mRecordExtractor.pInfo.getNotes());
						mCurrentPatientRecord.setRecordID(mRecordExtractor.pInfo.getRecordID());
						// createPatientInfo returns the stored record, and its record ID is the
						// one the snapshots below are linked to.
						mCurrentPatientRecord = GlobalVars.dao.createPatientInfo(mCurrentPatientRecord);
						long encdatasize = rwfile.getFilePointer();
						long left = rwfile.length() - rwfile.getFilePointer() - namelen;
						rwfile.close();
						FileInputStream fis = new FileInputStream(file);
						fis.skip(encdatasize);

						ArrayList<String> arrStr = ExtractImport(fis, new File(context.getFilesDir().getAbsolutePath() + "/"), left, new String(nameByte), handler, curr, tot);
						if(arrStr == null || arrStr.size() == 0){

						}else{
							for(i = 0;i < arrStr.size();i++){
								if(!path.equals(context.getFilesDir().getAbsolutePath() + "/" + arrStr.get(i))){
									SnapshotInformation snapInfo = new SnapshotInformation();								
									String T = arrStr.get(i).substring(arrStr.get(i).length() - 4, arrStr.get(i).length());
									String filename = arrStr.get(i).substring(0, arrStr.get(i).length() - 4);
									snapInfo.setDate(filename);

									if(T.equals(".jpg") || T.equals(".png")){
										snapInfo.setSnapType(1);
									}else if(T.equals(".hcp")){
										snapInfo.setSnapType(2);
									}else if(T.equals(".hcm")){
										snapInfo.setSnapType(0);
									}
									else{
										continue;
									}

									File F = new File(context.getFilesDir().getAbsolutePath() + "/" + arrStr.get(i));
									Log.e("TimeCheck", "" + context.getFilesDir().getAbsolutePath() + "/" + arrStr.get(i) + "  exist:" + F.exists() + " isFile:" + F.isFile());
									Log.e("TimeCheck", "name:" + filename + " " + context.getFilesDir().getAbsolutePath() + "/" + arrStr.get(i) + "  exist:" + F.exists() + " isFile:" + F.isFile());
									snapInfo.setPath(context.getFilesDir().getAbsolutePath() + "/" + arrStr.get(i));
									// Snapshots are linked to the newly created patient rather
									// than to pInfo.
									snapInfo.setPatientRecordID(mCurrentPatientRecord.getRecordID());
									GlobalVars.dao.createSnapshotInfo(snapInfo);
								}
							}
						}
					}
				}else if(mRecordExtractor.majorVersion > 3){
					if(isSame == true){
						long encdatasize = rwfile.getFilePointer();
						long left = rwfile.length() - rwfile.getFilePointer();
						rwfile.close();
						FileInputStream fis = new FileInputStream(file);
						fis.skip(encdatasize);
						ArrayList<String> arrStr = ExtractImport(fis, new File(context.getFilesDir().getAbsolutePath() + "/"), left, mRecordExtractor.ProfileFname, handler, curr, tot);
						Log.e("TimeCheck", "ProfileFname:" + mRecordExtractor.ProfileFname);

						// Fetched once, before the loop, so names are compared only with snapshots
						// that existed before this import; the list is not refreshed as rows are
						// added here.
						List<SnapshotInformation> snaplist = GlobalVars.dao.getAllSnapshots();

						if(arrStr == null || arrStr.size() == 0){

						}else{
							for(i = 0;i < arrStr.size();i++){
								Log.e("TimeCheck", "arrFname:" + arrStr.get(i));
								// The profile entry is matched by its bare name. Its full path is
								// stored on pInfo, which for a matched patient carries the stored
								// record ID, and the patient row is then updated.
								if(mRecordExtractor.ProfileFname.equals(arrStr.get(i))){
									path = context.getFilesDir().getAbsolutePath() + "/"+ new String(arrStr.get(i));
									Log.e("TimeCheck", "profile:" + path);
									mRecordExtractor.pInfo.setProfileFilesPath(path);
									GlobalVars.dao.updatePatientInfo(mRecordExtractor.pInfo);
								}else{
									String T = arrStr.get(i).substring(arrStr.get(i).length() - 4, arrStr.get(i).length());
									String filename = arrStr.get(i).substring(0, arrStr.get(i).length() - 4);
									Log.e("TimeCheck", "name:" + filename + "  ext:" + T);
									if(!isInsideDir(context.getFilesDir(), filename)){
										continue;
									}
									// In this branch only .hcs archives are handled; every other
									// entry is left on disk and gets no row.
									if(T.equals(".hcs")){
										CompressionUtil cmp = new CompressionUtil();
										File currfile = new File(context.getFilesDir().getAbsolutePath() + "/" + arrStr.get(i));
										boolean isOk = false;										
										int dupcnt = 1;
										// append "(n)" until the date no longer clashes with an existing snapshot
										while(!isOk){
											// Example: with stored dates "A" and "A(1)" and
											// filename "A", the first pass matches "A" and sets
											// "A(1)" with dupcnt 2, then matches "A(1)" in the
											// same scan and sets "A(2)" with dupcnt 3. The second
											// pass finds no match, so the result is "A(2)".
											boolean isdup = false;
											for(int snapidx = 0; snapidx < snaplist.size(); snapidx++){
												if(snaplist.get(snapidx).getDate().equals(filename)){
													isdup = true;
													filename =  arrStr.get(i).substring(0, arrStr.get(i).length() - 4) + "(" + dupcnt + ")";
													dupcnt++;
												}
											}											
											if(!isdup){
												isOk = true;
											}
										}										
										// The archive is unpacked into a folder named after the
										// final, deduplicated date; read, write and execute
										// permissions are set on the folder before unzipping.
										File newZfile = new File(context.getFilesDir().getAbsolutePath() + "/" + filename + "/");
										newZfile.mkdir();
										newZfile.setReadable(true);
										newZfile.setWritable(true);
										newZfile.setExecutable(true);		
										cmp.unzip(currfile,newZfile);
										final SnapshotInformation snapInfo = new SnapshotInformation();
										snapInfo.setDate(filename);

										File toAddFiles[] = newZfile.listFiles();

										if(toAddFiles == null || toAddFiles.length <= 0){

										}else{
											Log.i("TimeCheck", "toDelFiles SIZE:" + toAddFiles.length);
											// The first pass picks the main file: the last .hcp or
											// .hcm in listing order sets the type and the path. It
											// has to run before the second pass, because each send
											// item below takes snapInfo.getPath() as its snapshot
											// ID.
											for(int id = 0;id <toAddFiles.length;id++){
												String name = toAddFiles[id].getName();
												Log.i("TimeCheck", "Name:" + name + " toAddFiles:" + toAddFiles[id].getAbsolutePath());
												Log.i("TimeCheck", "Size:" + toAddFiles[id].length());
												// A file name shorter than four characters throws
												// here and ends the import with 0.
												String ext = name.substring(name.length() - 4,name.length());
												if(ext.equals(".hcp")){
													snapInfo.setSnapType(2);
													snapInfo.setPath(toAddFiles[id].getAbsolutePath());
												}else if(ext.equals(".hcm")){
													snapInfo.setSnapType(0);
													snapInfo.setPath(toAddFiles[id].getAbsolutePath());
												}
											}
											for(int id = 0;id <toAddFiles.length;id++){        
												String name = toAddFiles[id].getName();        
												Log.i("TimeCheck", "Name:" + name + " toAddFiles:" + toAddFiles[id].getAbsolutePath());
												String ext = name.substring(name.length() - 4,name.length());
												// Main files were handled in the first pass. jpg/png
												// and mp4 fill their own fields, and any other
												// extension counts as DICOM: it sets the dcm path
												// (the last one wins) and adds a send-list entry
												// with status "false" for each such file.
												if(ext.equals(".hcm")||ext.equals(".hcp")){

												}else if(ext.equals(".jpg")||ext.equals(".png")){
													snapInfo.setJpg(toAddFiles[id].getAbsolutePath());
												}else if(ext.equals(".mp4")){
													snapInfo.setMp4(toAddFiles[id].getAbsolutePath());
												}else{
													snapInfo.setDcm(toAddFiles[id].getAbsolutePath());
													SendItem sendItem = new SendItem();
													sendItem.setStudyID(mRecordExtractor.pInfo.getStudyID());
													sendItem.setPID(mRecordExtractor.pInfo.getPatientID());
													sendItem.setStatus("false");
													sendItem.setSnapId(snapInfo.getPath());
													sendItem.setPath(toAddFiles[id].getAbsolutePath());
													GlobalVars.dao.createSendlist(sendItem);
												}
											}
										}
										snapInfo.setPatientRecordID(mRecordExtractor.pInfo.getRecordID());
										GlobalVars.dao.createSnapshotInfo(snapInfo);
										// The .hcs archive is deleted only after its row has been
										// inserted; its contents stay in the new folder.
										currfile.delete();
									}
								}
							}
						}
					}else{
						// Same as the matched branch above, except that a new patient row is
						// created first, the unpacked files get their permissions set, and
						// snapshots and send items use the new record.
						Log.e("TimeCheck", "majorVersion 4 add");
						
						PatientInformation mCurrentPatientRecord = new PatientInformation();
						mCurrentPatientRecord.setFirstName(mRecordExtractor.pInfo.getName());
						mCurrentPatientRecord.setLastName("");
						mCurrentPatientRecord.setClinician(mRecordExtractor.pInfo.getClinician());
						mCurrentPatientRecord.setFacility(mRecordExtractor.pInfo.getFacility());
						mCurrentPatientRecord.setPatientID(mRecordExtractor.pInfo.getPatientID());
						mCurrentPatientRecord.setGender(mRecordExtractor.pInfo.getGender());
						mCurrentPatientRecord.setProfileFilesPath(mRecordExtractor.pInfo.getProfileFilesPath());
						mCurrentPatientRecord.setAge(mRecordExtractor.pInfo.getAge());
						mCurrentPatientRecord.setWeight(mRecordExtractor.pInfo.getWeight());
						mCurrentPatientRecord.setHeight(mRecordExtractor.pInfo.getHeight());
						mCurrentPatientRecord.setDob(null);
						mCurrentPatientRecord.setNotes(mRecordExtractor.pInfo.getNotes());
						mCurrentPatientRecord.setStudyID(mRecordExtractor.pInfo.getStudyID());						
						mCurrentPatientRecord = GlobalVars.dao.createPatientInfo(mCurrentPatientRecord);
						long encdatasize = rwfile.getFilePointer();
						long left = rwfile.length() - rwfile.getFilePointer();
						rwfile.close();
						FileInputStream fis = new FileInputStream(file);
						fis.skip(encdatasize);
						ArrayList<String> arrStr = ExtractImport(fis, new File(context.getFilesDir().getAbsolutePath() + "/"), left, mRecordExtractor.ProfileFname, handler, curr, tot);
						Log.e("TimeCheck", "ProfileFname:" + mRecordExtractor.ProfileFname);

						List<SnapshotInformation> snaplist = GlobalVars.dao.getAllSnapshots();

						if(arrStr == null || arrStr.size() == 0){

						}else{
							for(i = 0;i < arrStr.size();i++){
								Log.e("TimeCheck", "arrFname:" + arrStr.get(i));
								if(mRecordExtractor.ProfileFname.equals(arrStr.get(i))){
									path = context.getFilesDir().getAbsolutePath() + "/"+ new String(arrStr.get(i));
									Log.e("TimeCheck", "profile:" + path);
									mCurrentPatientRecord.setProfileFilesPath(path);
									GlobalVars.dao.updatePatientInfo(mCurrentPatientRecord);
								}else{
									String T = arrStr.get(i).substring(arrStr.get(i).length() - 4, arrStr.get(i).length());
									String filename = arrStr.get(i).substring(0, arrStr.get(i).length() - 4);
									Log.e("TimeCheck", "name:" + filename + "  ext:" + T);
									if(!isInsideDir(context.getFilesDir(), filename)){
										continue;
									}
									if(T.equals(".hcs")){
										CompressionUtil cmp = new CompressionUtil();
										File currfile = new File(context.getFilesDir().getAbsolutePath() + "/" + arrStr.get(i));
										boolean isOk = false;
										int dupcnt = 1;
										// append "(n)" until the date no longer clashes with an existing snapshot
										while(!isOk){
											boolean isdup = false;
											for(int snapidx = 0; snapidx < snaplist.size(); snapidx++){
												if(snaplist.get(snapidx).getDate().equals(filename)){
													isdup = true;
													filename =  arrStr.get(i).substring(0, arrStr.get(i).length() - 4) + "(" + dupcnt + ")";
													dupcnt++;
												}
											}											
											if(!isdup){
												isOk = true;
											}
										}										
										File newZfile = new File(context.getFilesDir().getAbsolutePath() + "/" + filename + "/");
										newZfile.mkdir();
										newZfile.setReadable(true);
										newZfile.setWritable(true);
										newZfile.setExecutable(true);		
										cmp.unzip(currfile,newZfile);
										final SnapshotInformation snapInfo = new SnapshotInformation();
										snapInfo.setDate(filename);

										File toAddFiles[] = newZfile.listFiles();

										if(toAddFiles == null || toAddFiles.length <= 0){

										}else{
											Log.i("TimeCheck", "toDelFiles SIZE:" + toAddFiles.length);
											for(int id = 0;id <toAddFiles.length;id++){
												// Read, write and execute permissions are set on
												// each unpacked file here; the matched-patient
												// branch above does not do this.
												toAddFiles[id].setReadable(true);
												toAddFiles[id].setWritable(true);
												toAddFiles[id].setExecutable(true);
												
												String name = toAddFiles[id].getName();
												Log.i("TimeCheck", "Name:" + name + " toAddFiles:" + toAddFiles[id].getAbsolutePath());
												String ext = name.substring(name.length() - 4,name.length());
												if(ext.equals(".hcp")){
													snapInfo.setSnapType(2);
													snapInfo.setPath(toAddFiles[id].getAbsolutePath());
												}else if(ext.equals(".hcm")){
													snapInfo.setSnapType(0);
													snapInfo.setPath(toAddFiles[id].getAbsolutePath());
												}
											}
											for(int id = 0;id <toAddFiles.length;id++){        
												String name = toAddFiles[id].getName();    
												Log.i("TimeCheck", "Name:" + name + " toAddFiles:" + toAddFiles[id].getAbsolutePath());
												String ext = name.substring(name.length() - 4,name.length());
												if(ext.equals(".hcm")||ext.equals(".hcp")){

												}else if(ext.equals(".jpg")||ext.equals(".png")){
													snapInfo.setJpg(toAddFiles[id].getAbsolutePath());
												}else if(ext.equals(".mp4")){
													snapInfo.setMp4(toAddFiles[id].getAbsolutePath());
												}else{
													snapInfo.setDcm(toAddFiles[id].getAbsolutePath());
													SendItem sendItem = new SendItem();
													sendItem.setStudyID(mCurrentPatientRecord.getStudyID());
													sendItem.setPID(mCurrentPatientRecord.getPatientID());
													sendItem.setStatus("false");
													sendItem.setSnapId(snapInfo.getPath());
													sendItem.setPath(toAddFiles[id].getAbsolutePath());
													GlobalVars.dao.createSendlist(sendItem);
												}
											}
										}
										snapInfo.setPatientRecordID(mCurrentPatientRecord.getRecordID());
										GlobalVars.dao.createSnapshotInfo(snapInfo);
										currfile.delete();
									}
								}
							}
						}
					}
				}else{
					// Version 3 with a matched patient stores flat files, as in the pre-v3
					// branches, but takes the profile name from the header and checks it by bare
					// name instead of by full path.
					if(isSame == true){						
						Log.e("TimeCheck", "majorVersion o3 same");
						long encdatasize = rwfile.getFilePointer();
						long left = rwfile.length() - rwfile.getFilePointer();
						rwfile.close();
						FileInputStream fis = new FileInputStream(file);
						fis.skip(encdatasize);						
						ArrayList<String> arrStr = ExtractImport(fis, new File(context.getFilesDir().getAbsolutePath() + "/"), left, mRecordExtractor.ProfileFname, handler, curr, tot);
						Log.e("TimeCheck", "ProfileFname:" + mRecordExtractor.ProfileFname);
						if(arrStr == null || arrStr.size() == 0){

						}else{		
							
							
							for(i = 0;i < arrStr.size();i++){
								Log.e("TimeCheck", "arrFname:" + arrStr.get(i));
								if(mRecordExtractor.ProfileFname.equals(arrStr.get(i))){
									path = context.getFilesDir().getAbsolutePath() + "/"+ new String(arrStr.get(i));
									Log.e("TimeCheck", "profile:" + path);
									mRecordExtractor.pInfo.setProfileFilesPath(path);
									GlobalVars.dao.updatePatientInfo(mRecordExtractor.pInfo);
								}else{
									SnapshotInformation snapInfo = new SnapshotInformation();								
									String T = arrStr.get(i).substring(arrStr.get(i).length() - 4, arrStr.get(i).length());
									String filename = arrStr.get(i).substring(0, arrStr.get(i).length() - 4);
									snapInfo.setDate(filename);

									if(T.equals(".jpg") || T.equals(".png")){
										snapInfo.setSnapType(1);
									}else if(T.equals(".hcp")){
										snapInfo.setSnapType(2);										
									}else if(T.equals(".hcm")){
										snapInfo.setSnapType(0);										
									}else{
										// As in the other flat branches, unknown extensions are
										// skipped without a row, and names are not checked with
										// isInsideDir here beyond the filter in ExtractImport.
										continue;
									}

									File F = new File(context.getFilesDir().getAbsolutePath() + "/" + arrStr.get(i));
									Log.e("TimeCheck", "" + context.getFilesDir().getAbsolutePath() + "/" + arrStr.get(i) + "  exist:" + F.exists() + " isFile:" + F.isFile());
									Log.e("TimeCheck", "name:" + filename + " " + context.getFilesDir().getAbsolutePath() + "/" + arrStr.get(i) + "  exist:" + F.exists() + " isFile:" + F.isFile());
									snapInfo.setPath(context.getFilesDir().getAbsolutePath() + "/" + arrStr.get(i));
									snapInfo.setPatientRecordID(mRecordExtractor.pInfo.getRecordID());
									GlobalVars.dao.createSnapshotInfo(snapInfo);
								}
							}
						}
					}else{						
						Log.e("TimeCheck", "majorVersion o3 add");
						
						// Version 3 with a new patient: the header fields are copied into a new
						// row, and that row receives the profile path and owns the snapshots
						// below.
						PatientInformation mCurrentPatientRecord = new PatientInformation();
						mCurrentPatientRecord.setFirstName(mRecordExtractor.pInfo.getName());
						mCurrentPatientRecord.setLastName("");
						mCurrentPatientRecord.setClinician(mRecordExtractor.pInfo.getClinician());
						mCurrentPatientRecord.setFacility(mRecordExtractor.pInfo.getFacility());
						mCurrentPatientRecord.setPatientID(mRecordExtractor.pInfo.getPatientID());
						mCurrentPatientRecord.setGender(mRecordExtractor.pInfo.getGender());
						mCurrentPatientRecord.setProfileFilesPath(mRecordExtractor.pInfo.getProfileFilesPath());
						mCurrentPatientRecord.setAge(mRecordExtractor.pInfo.getAge());
						mCurrentPatientRecord.setWeight(mRecordExtractor.pInfo.getWeight());
						mCurrentPatientRecord.setHeight(mRecordExtractor.pInfo.getHeight());
						mCurrentPatientRecord.setDob(null);
						mCurrentPatientRecord.setNotes(mRecordExtractor.pInfo.getNotes());
						mCurrentPatientRecord.setStudyID(mRecordExtractor.pInfo.getStudyID());
						mCurrentPatientRecord = GlobalVars.dao.createPatientInfo(mCurrentPatientRecord);

						long encdatasize = rwfile.getFilePointer();
						long left = rwfile.length() - rwfile.getFilePointer();
						rwfile.close();
						FileInputStream fis = new FileInputStream(file);
						fis.skip(encdatasize);
						ArrayList<String> arrStr = ExtractImport(fis, new File(context.getFilesDir().getAbsolutePath() + "/"), left, mRecordExtractor.ProfileFname, handler, curr, tot);
						Log.e("TimeCheck", "ProfileFname:" + mRecordExtractor.ProfileFname);
						if(arrStr == null || arrStr.size() == 0){

						}else{
							for(i = 0;i < arrStr.size();i++){
								Log.e("TimeCheck", "arrFname:" + arrStr.get(i));
								if(mRecordExtractor.ProfileFname.equals(arrStr.get(i))){
									path = context.getFilesDir().getAbsolutePath() + "/"+ new String(arrStr.get(i));
									Log.e("TimeCheck", "profile:" + path);
									mCurrentPatientRecord.setProfileFilesPath(path);
									GlobalVars.dao.updatePatientInfo(mCurrentPatientRecord);
								}else{
									SnapshotInformation snapInfo = new SnapshotInformation();								
									String T = arrStr.get(i).substring(arrStr.get(i).length() - 4, arrStr.get(i).length());
									String filename = arrStr.get(i).substring(0, arrStr.get(i).length() - 4);
									snapInfo.setDate(filename);

									if(T.equals(".jpg") || T.equals(".png")){
										snapInfo.setSnapType(1);
									}else if(T.equals(".hcp")){
										snapInfo.setSnapType(2);
									}else if(T.equals(".hcm")){
										snapInfo.setSnapType(0);
									}else{
										continue;
									}

									File F = new File(context.getFilesDir().getAbsolutePath() + "/" + arrStr.get(i));
									Log.e("TimeCheck", "" + context.getFilesDir().getAbsolutePath() + "/" + arrStr.get(i) + "  exist:" + F.exists() + " isFile:" + F.isFile());
									Log.e("TimeCheck", "name:" + filename + " " + context.getFilesDir().getAbsolutePath() + "/" + arrStr.get(i) + "  exist:" + F.exists() + " isFile:" + F.isFile());
									snapInfo.setPath(context.getFilesDir().getAbsolutePath() + "/" + arrStr.get(i));
									snapInfo.setPatientRecordID(mCurrentPatientRecord.getRecordID());
									GlobalVars.dao.createSnapshotInfo(snapInfo);
								}
							}
						}
					}
				}
			}
		}catch (FileNotFoundException e) {
			e.printStackTrace();
			// rwfile may already have been closed by the branch that threw; closing a
			// RandomAccessFile a second time has no effect.
			closeQuietly(rwfile);
			return 0;
		} catch (Exception  e) {
			e.printStackTrace();
			closeQuietly(rwfile);
			return 0;
		}

		// Reached on every path that did not return earlier, including when ExtractImport produced
		// no files.
		return 1;
	}

	/**
	 * Returns true only when name resolves strictly below baseDir after canonicalization, which
	 * also resolves ".." segments and symbolic links. With base /d/files: "a/b.hcp" gives
	 * /d/files/a/b.hcp and true; "../x" gives /d/x and false; "" or "." gives the base itself and
	 * false. The appended separator also rejects a sibling such as /d/files2.
	 */
	private static boolean isInsideDir(File baseDir, String name) {
		try {
			String base = baseDir.getCanonicalPath();
			String target = new File(baseDir, name).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Accepts null, since rwfile is null when the RandomAccessFile constructor itself failed; a
	 * close error is logged and not thrown.
	 */
	private static void closeQuietly(RandomAccessFile f) {
		if (f == null) {
			return;
		}
		try {
			f.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the returned list is filtered. A name that resolves outside dest is dropped from it,
	 * but nothing on disk is removed here. Returns null when unzip returns null itself; an
	 * IOException from unzip is rethrown unchecked.
	 */
	public static ArrayList<String> ExtractImport(FileInputStream enc, File dest, long length,String profile, Handler handler, int curr, int tot) {
		CompressionUtil cmp = new CompressionUtil();
		ArrayList<String> arrStr = null;
		try {
			// length caps how much of the stream is unpacked, and profile is passed so that
			// CompressionUtil can tell the profile entry apart; the handler receives progress for
			// file curr of tot.
			arrStr = cmp.unzip(enc, dest, handler, length, curr, tot, profile);
			if(arrStr != null){
				// Removal goes through the iterator, because removing from the list inside a
				// for-each loop would throw ConcurrentModificationException.
				for(Iterator<String> it = arrStr.iterator(); it.hasNext();){
					if(!isInsideDir(dest, it.next())){
						it.remove();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return arrStr;
	}

	/**
	 * Opens a new .hcm recording and leaves it open in GlobalVars.fOutputStream for later frames.
	 * Only the header is written, without measures, so null scale and line views are accepted. If
	 * the file can't be opened, the stream can stay null; if the header can't be written, the
	 * recording stops and the file is dropped.
	 */
	public static void RecordInit(Context ctx, TestScanView scanImageView){
		Date currentTime = new Date();
		final String dirPath = ctx.getFilesDir().getAbsolutePath() + "/";
		File filePath = new File(dirPath);
		Locale systemLocale = ctx.getResources().getConfiguration().locale;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", systemLocale);
		// The name carries the start time to the second; a second recording started in the same
		// second replaces the first file.
		String FileName = df.format(currentTime) + ".hcm";
		// Stored in GlobalVars so that RecordStop, called later and possibly from elsewhere, can
		// measure, register or delete the same file.
		GlobalVars.fileCacheItem = new File ( dirPath + FileName);

		if (!filePath.exists()){
			filePath.mkdirs();
		}
		try  { 
			Log.i("GlobalVars.fileCacheItem.exists()", GlobalVars.fileCacheItem.exists() + "");
			if (GlobalVars.fileCacheItem.exists()){
				// delete() is called inside both log calls and once between them, so the file is
				// deleted at the first call, and the later calls log whether anything was still
				// there.
				Log.i("GlobalVars.fileCacheItem.delete()", GlobalVars.fileCacheItem.delete() + "");
				GlobalVars.fileCacheItem.delete();
				Log.i("GlobalVars.fileCacheItem.delete()", GlobalVars.fileCacheItem.delete() + "");
			}
			GlobalVars.fileCacheItem.createNewFile();
			// The stream stays open in shared state; frame writers and RecordStop synchronize on
			// this same object.
			GlobalVars.fOutputStream = new RandomAccessFile(GlobalVars.fileCacheItem, "rw");

			// RecordStop locks the same object from inside this block; Java monitors are
			// reentrant, so the nested lock does not deadlock.
			synchronized (GlobalVars.fOutputStream) {
				try {
					WriteFileHeaderGson(GlobalVars.fOutputStream, null, null, scanImageView, false);           
				} catch (IOException e) {
					// no recording without its header: stop, and drop the file before a frame
					// gets in
					GlobalVars.isRecording = false;
					// Mode 0 means no message 6 is posted. The file is kept only if its length
					// exceeds DEFINE.FRAME_LENGTH, and otherwise it is deleted.
					RecordStop(ctx, 0, currentTime);
				}
			}                        
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when no recording is open. Otherwise it closes the stream and clears the shared
	 * reference under the stream's lock, then keeps the file only when it is longer than
	 * DEFINE.FRAME_LENGTH bytes. The row's date comes from currentTime rather than from the file
	 * name. In mode 0, message 15 is posted only when the file was kept; in mode 1, message 6 is
	 * posted in both cases.
	 */
	public static void RecordStop(Context ctx, int mode, Date currentTime){

		if((GlobalVars.fOutputStream) != null){
			synchronized (GlobalVars.fOutputStream) {    
				try {
					GlobalVars.fOutputStream.close();
					GlobalVars.fOutputStream = null;        
				} catch (IOException e) {
					e.printStackTrace();
				}        

				// The length is read after close, so every write made through the stream is
				// counted.
				long size = GlobalVars.fileCacheItem.length();
				if(size > DEFINE.FRAME_LENGTH){
					SnapshotInformation snapInfo = new SnapshotInformation();
					Locale systemLocale = ctx.getResources().getConfiguration().locale;
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", systemLocale);
					snapInfo.setDate(df.format(currentTime));

					snapInfo.setSnapType(0);
					snapInfo.setPath(GlobalVars.fileCacheItem.getAbsolutePath());
					// Recordings are linked to GlobalVars.patientInfo, the patient that is current
					// when the recording stops.
					snapInfo.setPatientRecordID(GlobalVars.patientInfo.getRecordID());
					GlobalVars.dao.createSnapshotInfo(snapInfo);
					if(mode == 0){
						GlobalVars.scanHanlder.sendEmptyMessage(15);
					}
				}else{
					GlobalVars.fileCacheItem.delete();
				}

				if(mode == 1){
					GlobalVars.scanHanlder.sendEmptyMessage(6);
				}	
			}
		}
	}

	/**
	 * Builds the same record header as WriteFileHeaderGson, but with org.json. It has no
	 * File.Type, GraymapIdx or SRI fields and stores the filter under "Filter". Every exception is
	 * logged and swallowed, so the caller is never told that the header is short or missing.
	 */
	public static void WriteFileHeader(RandomAccessFile fOutputStream, ScaleView mScaleView, LineView mLineView, TestScanView scanImageView, boolean isSnapshot){

		ByteBuffer buff = ByteBuffer.allocate(8);

		JSONObject json = new JSONObject();         
		try {
			fOutputStream.seek(0);                   
			JSONObject jsonInfo = new JSONObject();

			JSONObject fileInfo = new JSONObject();

			fileInfo.put("DataSize", 0);
			fileInfo.put("CreatedDate", System.currentTimeMillis());
			fileInfo.put("PlayTime", 0);
			fileInfo.put("Preset", 0);

			jsonInfo.put("File", fileInfo);
			JSONObject dcmInfo = new JSONObject();

			String study = GlobalVars.patientInfo.getStudyID();
			Log.e("TimeCheck", "RecordInit study:" + study);
			// The study file under DicomDirPath is created through CreateStudyInfo when it is
			// missing, so that the read below has a file to open.
			File dcmFile = new File(GlobalVars.DicomDirPath + GlobalVars.patientInfo.getStudyID());
			if (dcmFile.exists() && dcmFile.isFile()){                                                 
			}else{
				GlobalVars.CreateStudyInfo(GlobalVars.patientInfo);
			}        

			dcmInfo.put("StudyUID", GlobalVars.patientInfo.getStudyID());
			File file = new File(GlobalVars.DicomDirPath + GlobalVars.patientInfo.getStudyID());
			FileInputStream fins = new FileInputStream(file);
			// The buffer is sized with available(), and a single read fills it; its bytes are
			// appended after the encrypted JSON, and DataLength tells a reader how many of them
			// follow.
			byte[] filebyte = new byte[fins.available()];
			fins.read(filebyte);
			fins.close();

			dcmInfo.put("DataLength", filebyte.length);
			dcmInfo.put("SeriesUID", 0);
			dcmInfo.put("SeriesNo", 0);

			jsonInfo.put("DICOM", dcmInfo);

			JSONObject ptInfo = new JSONObject();

			ptInfo.put("ID", GlobalVars.patientInfo.getPatientID());
			ptInfo.put("Name", GlobalVars.patientInfo.getName());
			ptInfo.put("Birthday", 0);
			ptInfo.put("Age", GlobalVars.patientInfo.getAge());             
			ptInfo.put("Gender", GlobalVars.patientInfo.getGender());
			ptInfo.put("Sex", GlobalVars.patientInfo.getGender());
			ptInfo.put("LMP", 0);
			ptInfo.put("Height", GlobalVars.patientInfo.getHeight());
			ptInfo.put("Weight", GlobalVars.patientInfo.getWeight());
			ptInfo.put("Operator", GlobalVars.patientInfo.getClinician());
			ptInfo.put("Note", GlobalVars.patientInfo.getNotes());
			ptInfo.put("ProfileImage", GlobalVars.patientInfo.getProfileFilesPath().toString());
			jsonInfo.put("Patient", ptInfo);

			JSONObject orgInfo = new JSONObject();
			orgInfo.put("Name", GlobalVars.patientInfo.getFacility());
			jsonInfo.put("Organization", orgInfo);

			JSONObject probeInfo = new JSONObject();

			probeInfo.put("Type", GlobalVars.probetype);
			probeInfo.put("ScanLineCount", GlobalVars.lines);
			probeInfo.put("SampleLineCount", GlobalVars.samples);
			jsonInfo.put("Probe", probeInfo);
			json.put("Info", jsonInfo);

			JSONObject jsonAdjust = new JSONObject();
			jsonAdjust.put("Brightness", GlobalVars.bright);
			jsonAdjust.put("Contrast", GlobalVars.contrast);                
			jsonAdjust.put("Scale", GlobalVars.scale);

			JSONObject viewPoint = new JSONObject();

			// getWidth()/2 is integer division before the conversion to float; a width of 1001
			// gives 500. The offset of the view center from GlobalVars.fx/fy, for example 500 -
			// 450 = 50, is then turned into a percentage of the IMAGE_SIZE square.
			float centerx = scanImageView.getWidth()/2;
			float centery = scanImageView.getHeight()/2;
			float w = DEFINE.IMAGE_SIZE;
			float h = DEFINE.IMAGE_SIZE;
			float centerMovedx = centerx - GlobalVars.fx;
			float centerMovedy = centery - GlobalVars.fy;
			float[] pos = GlobalVars.getPositionToPercent(w, h, centerMovedx, centerMovedy);

			viewPoint.put("x", pos[0]);
			viewPoint.put("y", pos[1]);
			jsonAdjust.put("ViewPoint", viewPoint);
			json.put("ScreenAdjust", jsonAdjust);                
			JSONObject jsonFilter = new JSONObject();
			jsonFilter.put("BlackAndWhite", GlobalVars.isBnh);
			jsonFilter.put("Persist", GlobalVars.isFave);
			jsonFilter.put("Filter", GlobalVars.filteridx);
			json.put("ImageFilter", jsonFilter);

			if(isSnapshot == true){
				JSONArray measureObj = getMeasuresJson(mScaleView, mLineView, scanImageView);
				json.put("Measures", measureObj);
			}

			byte[] encData;
			// The serialized JSON is encrypted with AES256Cipher under a fixed key string, and the
			// resulting string's bytes in the default charset are what get written.
			encData = AES256Cipher.AES_Encode(json.toString(), "<RECORD_AES_KEY_PRIMARY>").getBytes();

			// header: total length (little-endian short), "HEAL" magic, version 5.4
			buff.order(java.nio.ByteOrder.LITTLE_ENDIAN);
			// The stored length counts the encrypted bytes plus the 6 bytes of magic and version,
			// but not the 2-byte length itself; 1000 encrypted bytes give 1006. Values above 32767
			// wrap when cast to short.
			buff.putShort((short) (encData.length+6));
			Log.i("TimeCheck", "RECORD HEADER SIZE" + (encData.length+6));
			buff.put("HEAL".getBytes());
			buff.put((byte)5);
			buff.put((byte)4);
			// array() writes all 8 bytes (2 of length, 4 of magic, 2 of version), because exactly
			// that many were put into the 8-byte buffer.
			fOutputStream.write(buff.array());
			((Buffer) buff).clear();                
			fOutputStream.write(encData);
			if(filebyte != null && filebyte.length > 0){
				fOutputStream.write(filebyte);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}                
	}

	/**
	 * Writes the record header at offset 0. scanImageView must be non-null in every case; the
	 * scale and line views are read only when isSnapshot is true. Any failure, which can leave a
	 * short or empty header, is logged and thrown on as an IOException.
	 */
	public static void WriteFileHeaderGson(RandomAccessFile fOutputStream, ScaleView mScaleView, LineView mLineView, TestScanView scanImageView, boolean isSnapshot) throws IOException {

		ByteBuffer buff = ByteBuffer.allocate(8);        
		try {
			fOutputStream.seek(0);

			Gson gson = new Gson();

			RecordFileFormatHeaderv5 rfHeader = new RecordFileFormatHeaderv5();

			rfHeader.Info.File.DataSize = 0L;       
			rfHeader.Info.File.CreatedDate = System.currentTimeMillis();
			rfHeader.Info.File.PlayTime = 0L;
			rfHeader.Info.File.Preset = 0;
			// File.Type is 0 for a recording and 1 for a snapshot, so a reader can tell the two
			// apart from the header.
			if(isSnapshot == false){
				rfHeader.Info.File.Type = 0;
			}else{
				rfHeader.Info.File.Type = 1;
			}

			String study = GlobalVars.patientInfo.getStudyID();
			Log.e("TimeCheck", "RecordInit study:" + study);
			File dcmFile = new File(GlobalVars.DicomDirPath + GlobalVars.patientInfo.getStudyID());
			if (dcmFile.exists() && dcmFile.isFile()){

			}else{
				GlobalVars.CreateStudyInfo(GlobalVars.patientInfo);
			}        

			rfHeader.Info.DICOM.StudyUID = GlobalVars.patientInfo.getStudyID();
			File file = new File(GlobalVars.DicomDirPath + GlobalVars.patientInfo.getStudyID());
			FileInputStream fins = new FileInputStream(file);
			// As in WriteFileHeader, the study file is read whole, and DataLength records how many
			// of its bytes follow the encrypted header.
			byte[] filebyte = new byte[fins.available()];
			fins.read(filebyte);
			fins.close();                      

			rfHeader.Info.DICOM.DataLength = filebyte.length;
			rfHeader.Info.DICOM.SeriesUID = "0";
			rfHeader.Info.DICOM.SeriesNo = "0";

			rfHeader.Info.Patient.ID = GlobalVars.patientInfo.getPatientID();
			rfHeader.Info.Patient.Name = GlobalVars.patientInfo.getName();
			rfHeader.Info.Patient.Birthday = 0L;
			// Sex, height and weight are stored through the patient's integer getters, unlike the
			// org.json variant, which writes the raw values.
			rfHeader.Info.Patient.Sex = GlobalVars.patientInfo.getGenderInt();
			rfHeader.Info.Patient.LMP = 0L;
			rfHeader.Info.Patient.Height = GlobalVars.patientInfo.getHeightInt();
			rfHeader.Info.Patient.Weight = GlobalVars.patientInfo.getWeightInt();
			rfHeader.Info.Patient.Operator = GlobalVars.patientInfo.getClinician();
			rfHeader.Info.Patient.Note = GlobalVars.patientInfo.getNotes();
			rfHeader.Info.Patient.ProfileImage = GlobalVars.patientInfo.getProfileFilesPath().toString();

			rfHeader.Info.Organization.Name = GlobalVars.patientInfo.getFacility();

			rfHeader.Info.Probe.Type = GlobalVars.probetype;
			rfHeader.Info.Probe.ScanLineCount = GlobalVars.lines;
			rfHeader.Info.Probe.SampleLineCount = GlobalVars.samples;

			rfHeader.ScreenAdjust.Brightness = GlobalVars.bright;
			rfHeader.ScreenAdjust.Contrast = GlobalVars.contrast;
			rfHeader.ScreenAdjust.GraymapIdx = GlobalVars.graymapid;
			rfHeader.ScreenAdjust.Scale = GlobalVars.scale;

			float centerx = scanImageView.getWidth()/2;
			float centery = scanImageView.getHeight()/2;
			float w = DEFINE.IMAGE_SIZE;
			float h = DEFINE.IMAGE_SIZE;
			float centerMovedx = centerx - GlobalVars.fx;
			float centerMovedy = centery - GlobalVars.fy;
			float[] pos = GlobalVars.getPositionToPercent(w, h, centerMovedx, centerMovedy);

			rfHeader.ScreenAdjust.ViewPoint.x = pos[0];
			rfHeader.ScreenAdjust.ViewPoint.y = pos[1];
			rfHeader.ImageFilter.BlackAndWhite = GlobalVars.isBnh;
			rfHeader.ImageFilter.Persist = GlobalVars.isFave;
			// The filter index is stored under SRI in this format.
			rfHeader.ImageFilter.SRI = GlobalVars.filteridx;

			if(isSnapshot == true){
				// Measures are added only for snapshots; this is the only place the scale and line
				// views are read, so RecordInit can pass null for both.
				rfHeader.Measures = getMeasuresOBJ(mScaleView, mLineView, scanImageView);
			}

			// Serialized against the class explicitly, so the field names of
			// RecordFileFormatHeaderv5 become the JSON keys that readers of this format expect.
			String GSonString = gson.toJson(rfHeader, RecordFileFormatHeaderv5.class);

			Log.e("TimeCheck", " GSonString:" + GSonString);

			byte[] encData;
			encData = AES256Cipher.AES_Encode(GSonString.toString(), "<RECORD_AES_KEY_PRIMARY>").getBytes();

			// header: total length (little-endian short), "HEAL" magic, version 5.4
			buff.order(java.nio.ByteOrder.LITTLE_ENDIAN);
			buff.putShort((short) (encData.length+6));
			Log.i("TimeCheck", "RECORD HEADER SIZE" + (encData.length+6));
			buff.put("HEAL".getBytes());

			buff.put((byte)5);
			buff.put((byte)4);
			fOutputStream.write(buff.array());
			((Buffer) buff).clear();                
			fOutputStream.write(encData);
			if(filebyte != null && filebyte.length > 0){
				fOutputStream.write(filebyte);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}                
	}

	/**
	 * Converts the on-screen measurements into header records. Type 0 is a line with 2 vertices, 4
	 * is an angle with 3, 1 is an arc with 4 (points A, B, D, E), 2 is a text annotation with 1
	 * vertex and its text, and 3 is a scale value with only Length. Vertices are positions
	 * relative to the view center, given as percentages of the IMAGE_SIZE square. Any exception
	 * stops the conversion and returns the records collected so far.
	 */
	public static ArrayList<RecordFileFormatHeaderv5.Measures> getMeasuresOBJ(ScaleView mScaleView, LineView mLineView,TestScanView mScanImageView) { 

		int linecnt = mLineView.getLineCount();
		int arccnt = mLineView.getArcCount();
		int textcnt = mLineView.getAnnotationCount();

		int[] stringcnt = new int[textcnt];
		int stringlength = 0;
		int i = 0;
		for (i = 0; i < textcnt; i++) {
			stringcnt[i] = mLineView.mapText.get(mLineView.mapText.keyAt(i)).getText().toString().getBytes().length;
			stringlength += stringcnt[i];
		}

		// The same integer-division center as the header's ViewPoint; the measurement vertices
		// below are measured from this center, not from fx/fy.
		float centerx = mScanImageView.getWidth() / 2;
		float centery = mScanImageView.getHeight() / 2;
		float w = DEFINE.IMAGE_SIZE;
		float h = DEFINE.IMAGE_SIZE;
		float centerMovedx = centerx - GlobalVars.fx;
		float centerMovedy = centery - GlobalVars.fy;
		float pos[] = GlobalVars.getPositionToPercent(w, h, centerMovedx,
				centerMovedy);

		ArrayList<RecordFileFormatHeaderv5.Measures> measures = new ArrayList<>(); 

		try{
			for(i = 0; i < linecnt; i++){
				// A whole header object is created only to obtain a fresh mobj, so each measure
				// added to the list is a separate object.
				RecordFileFormatHeaderv5 mObj = new RecordFileFormatHeaderv5();
				if(mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).isAngleMode == true){
					mObj.mobj.Veritices = new ArrayList<>();

					mObj.mobj.Type = 4;
					mObj.mobj.FetalType = mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).fetalMode;

					// For example, a point at x = 600 with centerx 500 gives an offset of 100,
					// which getPositionToPercent scales against IMAGE_SIZE.
					centerMovedx = mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).x - centerx;
					centerMovedy = mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).y - centery;
					pos = GlobalVars.getPositionToPercent(w, 
							h, 
							centerMovedx, 
							centerMovedy);
					// resetVertice runs before each vertex is filled and added, once for each of
					// the three angle points.
					mObj.mobj.resetVertice();
					mObj.mobj.vertObj.x = pos[0];
					mObj.mobj.vertObj.y = pos[1];
					mObj.mobj.Veritices.add(mObj.mobj.vertObj);

					centerMovedx = mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).x2 - centerx;
					centerMovedy = mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).y2 - centery;
					pos = GlobalVars.getPositionToPercent(w, 
							h, 
							centerMovedx, 
							centerMovedy);
					mObj.mobj.resetVertice();
					mObj.mobj.vertObj.x = pos[0];
					mObj.mobj.vertObj.y = pos[1];
					mObj.mobj.Veritices.add(mObj.mobj.vertObj);

					centerMovedx = mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).x3 - centerx;
					centerMovedy = mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).y3 - centery;
					pos = GlobalVars.getPositionToPercent(w, 
							h, 
							centerMovedx, 
							centerMovedy); 
					mObj.mobj.resetVertice();
					mObj.mobj.vertObj.x = pos[0];
					mObj.mobj.vertObj.y = pos[1];
					mObj.mobj.Veritices.add(mObj.mobj.vertObj);

					measures.add(mObj.mobj);
				}else{
					mObj.mobj.Veritices = new ArrayList<>();

					mObj.mobj.Type = 0;
					mObj.mobj.FetalType = mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).fetalMode;

					centerMovedx = mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).x - centerx;
					centerMovedy = mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).y - centery;
					pos = GlobalVars.getPositionToPercent(w, 
							h, 
							centerMovedx, 
							centerMovedy);
					mObj.mobj.resetVertice();
					mObj.mobj.vertObj.x = pos[0];
					mObj.mobj.vertObj.y = pos[1];
					mObj.mobj.Veritices.add(mObj.mobj.vertObj);

					centerMovedx = mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).x2 - centerx;
					centerMovedy = mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).y2 - centery;
					pos = GlobalVars.getPositionToPercent(w, 
							h, 
							centerMovedx, 
							centerMovedy); 
					mObj.mobj.resetVertice();
					mObj.mobj.vertObj.x = pos[0];
					mObj.mobj.vertObj.y = pos[1];
					mObj.mobj.Veritices.add(mObj.mobj.vertObj);

					measures.add(mObj.mobj);
				}
			}

			// Arcs store four control points (A, B, D, E); the order is fixed because readers
			// rebuild the arc from these positions.
			for (i = 0; i < arccnt; i++) {
				RecordFileFormatHeaderv5 mObj = new RecordFileFormatHeaderv5();
				mObj.mobj.Veritices = new ArrayList<>();

				mObj.mobj.Type = 1;
				mObj.mobj.FetalType = mLineView.mapArcs.get(mLineView.mapArcs.keyAt(i)).fetalMode;

				centerMovedx = mLineView.mapArcs.get(mLineView.mapArcs.keyAt(i)).pBtnA.bx - centerx;
				centerMovedy = mLineView.mapArcs.get(mLineView.mapArcs.keyAt(i)).pBtnA.by - centery;
				pos = GlobalVars.getPositionToPercent(w, 
						h, 
						centerMovedx, 
						centerMovedy);
				mObj.mobj.resetVertice();
				mObj.mobj.vertObj.x = pos[0];
				mObj.mobj.vertObj.y = pos[1];
				mObj.mobj.Veritices.add(mObj.mobj.vertObj);

				centerMovedx = mLineView.mapArcs.get(mLineView.mapArcs.keyAt(i)).pBtnB.bx - centerx;
				centerMovedy = mLineView.mapArcs.get(mLineView.mapArcs.keyAt(i)).pBtnB.by - centery;
				pos = GlobalVars.getPositionToPercent(w, 
						h, 
						centerMovedx, 
						centerMovedy);
				mObj.mobj.resetVertice();
				mObj.mobj.vertObj.x = pos[0];
				mObj.mobj.vertObj.y = pos[1];
				mObj.mobj.Veritices.add(mObj.mobj.vertObj);

				centerMovedx = mLineView.mapArcs.get(mLineView.mapArcs.keyAt(i)).pBtnD.bx - centerx;
				centerMovedy = mLineView.mapArcs.get(mLineView.mapArcs.keyAt(i)).pBtnD.by - centery;
				pos = GlobalVars.getPositionToPercent(w, 
						h, 
						centerMovedx, 
						centerMovedy); 
				mObj.mobj.resetVertice();
				mObj.mobj.vertObj.x = pos[0];
				mObj.mobj.vertObj.y = pos[1];
				mObj.mobj.Veritices.add(mObj.mobj.vertObj);

				centerMovedx = mLineView.mapArcs.get(mLineView.mapArcs.keyAt(i)).pBtnE.bx - centerx;
				centerMovedy = mLineView.mapArcs.get(mLineView.mapArcs.keyAt(i)).pBtnE.by - centery;
				pos = GlobalVars.getPositionToPercent(w, 
						h, 
						centerMovedx, 
						centerMovedy); 
				mObj.mobj.resetVertice();
				mObj.mobj.vertObj.x = pos[0];
				mObj.mobj.vertObj.y = pos[1];
				mObj.mobj.Veritices.add(mObj.mobj.vertObj);

				measures.add(mObj.mobj);
			}

			// Text annotations get a single anchor vertex and carry their text; no FetalType is
			// set for them.
			for (i = 0; i < textcnt; i++) {
				RecordFileFormatHeaderv5 mObj = new RecordFileFormatHeaderv5();
				mObj.mobj.Veritices = new ArrayList<>();

				mObj.mobj.Type = 2;

				centerMovedx = mLineView.mapText.get(mLineView.mapText.keyAt(i)).getX() - centerx;
				centerMovedy = mLineView.mapText.get(mLineView.mapText.keyAt(i)).getY() - centery;

				pos = GlobalVars.getPositionToPercent(w, 
						h, 
						centerMovedx, 
						centerMovedy);
				mObj.mobj.resetVertice();
				mObj.mobj.vertObj.x = pos[0];
				mObj.mobj.vertObj.y = pos[1];
				mObj.mobj.Veritices.add(mObj.mobj.vertObj);
				mObj.mobj.Text = mLineView.mapText.get(mLineView
						.mapText.keyAt(i)).getText().toString();
				measures.add(mObj.mobj);
			}

			// ScaleView has six fixed slots and only the filled ones are written; an array shorter
			// than six throws, and the exception is caught below.
			for (i = 0; i < 6; i++) {
				if (mScaleView.arrObj[i] != null) {
					RecordFileFormatHeaderv5 mObj = new RecordFileFormatHeaderv5();
					mObj.mobj.Veritices = new ArrayList<>();

					mObj.mobj.Type = 3;
					mObj.mobj.FetalType = mScaleView.arrObj[i].getFetalMode();
					mObj.mobj.Length = mScaleView.arrObj[i].getVal();
					measures.add(mObj.mobj);
				}
			}        		
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return measures;
	}

	/**
	 * Builds the same measure list as getMeasuresOBJ, but as org.json objects for WriteFileHeader.
	 * The key "Veritices" is spelled exactly like the Measures field, so both header variants
	 * produce the same key.
	 */
	public static JSONArray getMeasuresJson(ScaleView mScaleView,
			LineView mLineView, TestScanView mScanImageView) { 

		int linecnt = mLineView.getLineCount();
		int arccnt = mLineView.getArcCount();
		int textcnt = mLineView.getAnnotationCount();

		int[] stringcnt = new int[textcnt];
		int stringlength = 0;
		int i = 0;
		for (i = 0; i < textcnt; i++) {
			stringcnt[i] = mLineView.mapText.get(mLineView.mapText.keyAt(i))
					.getText().toString().getBytes().length;
			stringlength += stringcnt[i];
		}

		float centerx = mScanImageView.getWidth() / 2;
		float centery = mScanImageView.getHeight() / 2;
		float w = DEFINE.IMAGE_SIZE;
		float h = DEFINE.IMAGE_SIZE;
		float centerMovedx = centerx - GlobalVars.fx;    
		float centerMovedy = centery - GlobalVars.fy;
		float pos[] = GlobalVars.getPositionToPercent(w, h, centerMovedx, centerMovedy);

		JSONArray jarr = new JSONArray();

		try{
			for(i = 0; i < linecnt; i++){
				JSONObject ojson = new JSONObject();
				// Angle mode means the line entry holds a third point (x3, y3) and becomes type 4
				// instead of type 0.
				if(mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).isAngleMode == true){
					ojson.put("Type", 4);
					ojson.put("FetalType", mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).fetalMode);

					centerMovedx = mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).x - centerx;
					centerMovedy = mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).y - centery;
					pos = GlobalVars.getPositionToPercent(w, 
							h, 
							centerMovedx, 
							centerMovedy);		            
					JSONArray Vertices = new JSONArray();
					JSONObject vertice = new JSONObject();

					vertice.put("x", pos[0]);
					vertice.put("y", pos[1]);
					Vertices.put(vertice);

					centerMovedx = mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).x2 - centerx;
					centerMovedy = mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).y2 - centery;
					pos = GlobalVars.getPositionToPercent(w, 
							h, 
							centerMovedx, 
							centerMovedy);		       
					JSONObject vertice2 = new JSONObject();

					vertice2.put("x", pos[0]);
					vertice2.put("y", pos[1]);
					Vertices.put(vertice2);

					centerMovedx = mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).x3 - centerx;
					centerMovedy = mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).y3 - centery;
					pos = GlobalVars.getPositionToPercent(w, 
							h, 
							centerMovedx, 
							centerMovedy); 		         
					JSONObject vertice3 = new JSONObject();

					vertice3.put("x", pos[0]);
					vertice3.put("y", pos[1]);
					Vertices.put(vertice3);
					ojson.put("Veritices", Vertices);
				}else{
					ojson.put("Type", 0);
					ojson.put("FetalType", mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).fetalMode);

					centerMovedx = mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).x - centerx;
					centerMovedy = mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).y - centery;
					pos = GlobalVars.getPositionToPercent(w, 
							h, 
							centerMovedx, 
							centerMovedy);		            
					JSONArray Vertices = new JSONArray();
					JSONObject vertice = new JSONObject();

					vertice.put("x", pos[0]);
					vertice.put("y", pos[1]);
					Vertices.put(vertice);

					centerMovedx = mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).x2 - centerx;
					centerMovedy = mLineView.mapLines.get(mLineView.mapLines.keyAt(i)).y2 - centery;
					pos = GlobalVars.getPositionToPercent(w, 
							h, 
							centerMovedx, 
							centerMovedy);		       
					JSONObject vertice2 = new JSONObject();

					vertice2.put("x", pos[0]);
					vertice2.put("y", pos[1]);
					Vertices.put(vertice2);
					ojson.put("Veritices", Vertices);    
				}		        

				jarr.put(ojson);
			}
			// Arc vertices come in the same A, B, D, E order as in getMeasuresOBJ.
			for (i = 0; i < arccnt; i++) {
				JSONObject ojson = new JSONObject();
				ojson.put("Type", 1);
				ojson.put("FetalType", mLineView.mapArcs.get(mLineView.mapArcs.keyAt(i)).fetalMode);

				centerMovedx = mLineView.mapArcs.get(mLineView.mapArcs.keyAt(i)).pBtnA.bx - centerx;
				centerMovedy = mLineView.mapArcs.get(mLineView.mapArcs.keyAt(i)).pBtnA.by - centery;
				pos = GlobalVars.getPositionToPercent(w, 
						h, 
						centerMovedx, 
						centerMovedy);
				JSONArray Vertices = new JSONArray();
				JSONObject vertice = new JSONObject();      

				vertice.put("x", pos[0]);
				vertice.put("y", pos[1]);
				Vertices.put(vertice);

				centerMovedx = mLineView.mapArcs.get(mLineView.mapArcs.keyAt(i)).pBtnB.bx - centerx;
				centerMovedy = mLineView.mapArcs.get(mLineView.mapArcs.keyAt(i)).pBtnB.by - centery;
				pos = GlobalVars.getPositionToPercent(w, 
						h, 
						centerMovedx, 
						centerMovedy);
				JSONObject vertice2 = new JSONObject();

				vertice2.put("x", pos[0]);
				vertice2.put("y", pos[1]);
				Vertices.put(vertice2);

				centerMovedx = mLineView.mapArcs.get(mLineView.mapArcs.keyAt(i)).pBtnD.bx - centerx;
				centerMovedy = mLineView.mapArcs.get(mLineView.mapArcs.keyAt(i)).pBtnD.by - centery;
				pos = GlobalVars.getPositionToPercent(w, 
						h, 
						centerMovedx, 
						centerMovedy); 
				JSONObject vertice3 = new JSONObject();

				vertice3.put("x", pos[0]);
				vertice3.put("y", pos[1]);
				Vertices.put(vertice3);

				centerMovedx = mLineView.mapArcs.get(mLineView.mapArcs.keyAt(i)).pBtnE.bx - centerx;
				centerMovedy = mLineView.mapArcs.get(mLineView.mapArcs.keyAt(i)).pBtnE.by - centery;
				pos = GlobalVars.getPositionToPercent(w, 
						h, 
						centerMovedx, 
						centerMovedy); 
				JSONObject vertice4 = new JSONObject();

				vertice4.put("x", pos[0]);
				vertice4.put("y", pos[1]);
				Vertices.put(vertice4);
				ojson.put("Veritices", Vertices);

				jarr.put(ojson);
			}

			for (i = 0; i < textcnt; i++) {
				JSONObject ojson = new JSONObject();
				ojson.put("Type", 2);

				centerMovedx = mLineView.mapText.get(mLineView.mapText.keyAt(i)).getX() - centerx;
				centerMovedy = mLineView.mapText.get(mLineView.mapText.keyAt(i)).getY() - centery;

				pos = GlobalVars.getPositionToPercent(w, 
						h, 
						centerMovedx, 
						centerMovedy);
				JSONArray Vertices = new JSONArray();
				JSONObject vertice = new JSONObject();

				vertice.put("x", pos[0]);
				vertice.put("y", pos[1]);
				Vertices.put(vertice);
				ojson.put("Veritices", Vertices);
				ojson.put("Text", mLineView.mapText.get(mLineView.mapText.keyAt(i)).getText().toString());
				jarr.put(ojson);
			}

			// As in getMeasuresOBJ, the six ScaleView slots are read and only non-null ones become
			// type 3 entries with their length.
			for (i = 0; i < 6; i++) {
				if (mScaleView.arrObj[i] != null) {
					JSONObject ojson = new JSONObject();
					ojson.put("Type", 3);
					ojson.put("FetalType", mScaleView.arrObj[i].getFetalMode());
					ojson.put("Length", mScaleView.arrObj[i].getVal());
					jarr.put(ojson);
				}
			}        		
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return jarr;
	}
	 
	/**
	 * Builds one frame's JSON descriptor, without encryption, and returns its bytes in the default
	 * charset; the caller writes the length prefix and the payload. Type 0 fills the B-mode fields
	 * (size from bdata, line and sample counts, depth, focal length, DR, TGC). Type 1 fills the
	 * color fields (size from cdata, data unit, image size, steer angle, the Doppler settings, and
	 * the ROI in both scan-line/depth and pixel coordinates). Any other type sets only the
	 * timestamp and Reverse.
	 */
	public static byte[] getFrameHeader(FrameData frameData,int timestamp, int type){		
		long startTime = System.currentTimeMillis();     
		Gson gson = new Gson(); 

		RecordFileFormatFramev5 rfFrame = new RecordFileFormatFramev5();    
 
		long midTime = System.currentTimeMillis();
		rfFrame.Info.TimeStamp = (int)timestamp;
		// Reverse is taken from the global isReverse flag for every frame type, so every frame
		// records the mirroring state at the moment it was written.
		if(GlobalVars.isReverse == true){
			rfFrame.Control.Reverse = 1;
		}
		else{
			rfFrame.Control.Reverse = 0;
		}

		if(type == 0){
			rfFrame.Info.DataSize = frameData.bdata.length;
			rfFrame.Frame.Type = type;
			rfFrame.Frame.ScanLineCount = frameData.Scanlines;
			rfFrame.Frame.SampleLineCount = frameData.Samples;

			// Depth is truncated to int; for example 7.9 becomes 7.
			rfFrame.Control.Depth = (int) GlobalVars.depth;
			rfFrame.Control.FocalLength = GlobalVars.fl;
			rfFrame.Control.DR = GlobalVars.dr;
			rfFrame.Control.TGC = GlobalVars.tgc;
		}
		else if(type == 1){
			// DataSize counts cdata elements; takeSnapshotBitmap writes the bytes from
			// getCdataBytes, so a reader has to apply DataUnit to interpret the payload length.
			rfFrame.Info.DataSize = frameData.cdata.length;
			rfFrame.Info.DataUnit = frameData.dataUnit;
			rfFrame.Frame.Type = type;

			rfFrame.Frame.Width = frameData.ImageWidth;
			rfFrame.Frame.Height = frameData.ImageHeight;

			rfFrame.Control.SteerAngle = frameData.SteerAngle;	  
			rfFrame.Control.BThreshold = GlobalVars.dopplerParam.app_b_threashold;
			rfFrame.Control.Gain = GlobalVars.dopplerParam.cgain;
			rfFrame.Control.Cprf = GlobalVars.dopplerParam.c_mode_prf;
			rfFrame.Control.ROI.Size = GlobalVars.dopplerParam.roi_size;
			rfFrame.Control.ROI.Frame.startX = frameData.ROI_Start_Scanline;
			rfFrame.Control.ROI.Frame.startY = frameData.ROI_Start_Depth;
			rfFrame.Control.ROI.Frame.endX = frameData.ROI_End_Scanline;
			rfFrame.Control.ROI.Frame.endY = frameData.ROI_End_Depth;
			rfFrame.Control.ROI.PixelFrame.startX = frameData.ROI_Start_X_Pixel;
			rfFrame.Control.ROI.PixelFrame.startY = frameData.ROI_Start_Y_Pixel;
			rfFrame.Control.ROI.PixelFrame.endX = frameData.ROI_End_X_Pixel;
			rfFrame.Control.ROI.PixelFrame.endY = frameData.ROI_End_Y_Pixel;	  

		}

		long endTime = System.currentTimeMillis();

		// Gson serializes every field of rfFrame, including the ones left at their defaults for
		// the type that was not chosen.
		String jsonString = gson.toJson(rfFrame);
		long endTime2 = System.currentTimeMillis();

		byte[] jsonbyte = jsonString.getBytes();

		return jsonbyte;
	}
}
