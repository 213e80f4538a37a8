/*
 * Loads a recorded capture file through a RandomAccessFile. It checks a four-byte "HEAL" tag and a
 * major/minor version, decodes patient details from either a fixed little-endian binary block or
 * an AES-encoded JSON header, writes any embedded study file into GlobalVars.DicomDirPath,
 * restores display settings and measurement overlays, and then serves individual frames.
 * ExtractRecordFile, or ExtractHeader for header-only use, must run first: it sets the version
 * fields, the line and sample counts, startOfFrame and, through InitIndex, the frame offset list
 * that getData and ExtractFileFrame rely on. Version 5.3 and later store each frame as a
 * length-prefixed JSON descriptor followed by a payload, while older files use fixed-size frames
 * with a 44-byte trailer. The control values of the last frame read live in instance fields, which
 * SyncVars copies into GlobalVars; backupVars and restoreVars save and put back those GlobalVars
 * values around that step.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.obbebex.android.hermione.dao.PatientInformation;
import com.obbebex.android.hermione.socket.packets.DopplerParam;
import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.utils.AES256Cipher;
import com.obbebex.android.hermione.utils.DEFINE;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.utils.RecordFileFormatFramev5;
import com.obbebex.android.hermione.utils.RecordFileFormatHeaderv5;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordExtractor {
	/**
	 * Set to true by InitIndex as soon as it skips a type 1 frame record; nothing in this class
	 * sets it back to false, so reusing one instance for a second file keeps the earlier value.
	 */
	public boolean isDopplerFile = false;
	
	/**
	 * Filled only by ExtractHeader, from the "Profile" key or else the lowercase "profile" key,
	 * which yields an empty string when that is absent too.
	 */
	public String ProfileFname = "";
	
	/**
	 * File offset reached once ExtractHeader has consumed the header and the patient data; it
	 * stays 0 when only ExtractRecordFile has run.
	 */
	public long 	totalHeaderLength = 0;

	/**
	 * Start offsets of the frames InitIndex indexes, in file order. ReadFrameInfo_v5 seeks to
	 * arrIdx.get(idx), so for 5.3+ files a frame number given to getData is a position in this
	 * list, and remainSize reports its length.
	 */
	ArrayList<Long> arrIdx = new ArrayList<Long>();

	/**
	 * File type taken from the version 5 JSON header (Info.File.Type).
	 */
	int filetype = 0;
	
	/**
	 * Major and minor version bytes from the header, set by ExtractRecordHeader. Every reader
	 * branches on them: 5.3 and 5.4 take the JSON-described frame path, while 5.2 and any 4.x use
	 * fixed-size frames.
	 */
	public int majorVersion = 0;
	int minorVersion = 0;

	/**
	 * Decoded JSON header of major 3 to 5 files in ExtractHeader, or of major 3 and 4 files in
	 * ExtractRecordFile.
	 */
	JSONObject jObject;
	/**
	 * Measurement entries under the "Objects" key of that header, or null when the key is missing.
	 */
	JSONArray jArray;

	/**
	 * Overlay shapes rebuilt on each ExtractRecordFile call; null until then, and returned as-is
	 * by getMeasureObjects.
	 */
	ArrayList<MeasureObject> objList = null;

	/**
	 * Scratch little-endian buffer shared by ExtractPatientInfo, ReadFrameInfo_v4 and the legacy
	 * trailer parsing; each of them rewraps it, so no contents carry over between calls.
	 */
	ByteBuffer buff;
	public PatientInformation pInfo;
	
	int pInfoSize;
	byte[] pInfob;
	byte[] readByte;
	byte[] note;
	byte[] bname;
	byte[] convert;
	int nameLength;

	/**
	 * Scan lines and samples per line of one frame, defaulting to 128 by 1024 and overwritten from
	 * the header. For fixed-size frames they set the stride, for example 128 * 1024 + 44 = 131116
	 * bytes per frame.
	 */
	int linesb = 128;
	int samplesb = 1024;
	/**
	 * Offset of the first frame record, taken right after the header and, for version 5, after any
	 * embedded study bytes. InitIndex scans from here and rewinds to it, and pre-5.3 getData seeks
	 * relative to it.
	 */
	long startOfFrame = 0;
	FrameData frameData;
	/**
	 * frameImage receives frame 0 during ExtractRecordFile.
	 */
	FrameData frameImage;

	/**
	 * Probe type from the header, copied into GlobalVars.probetype by SyncVars.
	 */
	int probeType = 0;

	/**
	 * Play time: six raw bytes in the old binary header, otherwise the JSON value converted to a
	 * string.
	 */
	String playTime;

	/**
	 * Control values of the most recently read frame, which SyncVars compares against GlobalVars.
	 * For 5.3+ frames, time restarts at 0 on each read and then sums the type 0 and type 1
	 * timestamps.
	 */
	int time = 0;
	int dr;
	int rev;
	int[] tgc = new int[4];
	int fl;
	int dp;
	
	DopplerParam dopplerParam = new DopplerParam();
	
	/**
	 * Display settings restored from the header; contrast is clamped into 0.5 to 1.5 after
	 * loading.
	 */
	int graymapID = 0;
	int bright = 0;
	float contrast = 0;

	/**
	 * Gray-curve settings read only from the optional "Adjust" object of a version 3 or 4 JSON
	 * header; other formats leave these defaults.
	 */
	float gamma = 1;
	float sigmoid = 0;
	float sigcenter = 0.5f;
	int grayMin = 0;
	int grayMax = 255;
	boolean grayUseOffsetMin = false;
	boolean grayUseOffsetMax = false;

	/**
	 * Preset indices. For major 5 files both are reset to 0; for majors 3 and 4 the user preset
	 * comes from "PresetType" and the app preset is 0.
	 */
	int currPreset_user = 0;
	int currPreset_app = 0;
	
	/**
	 * gapX and gapY hold the stored view point converted by GlobalVars.getPercentToPosition,
	 * without the centre offset. centerX and centerY are half the w and h passed to
	 * ExtractRecordFile and are added to every converted measurement point.
	 */
	float gapX = 0;
	float gapY = 0;
	float scale = 0;
	float centerX = 0;
	float centerY = 0;

	/**
	 * Copies of GlobalVars settings taken by backupVars and written back by restoreVars.
	 */
	int timeb;
	int drb;
	int revb;
	int[] tgcb;
	/**
	 * mi and ti come from the first two floats of a fixed-size frame trailer.
	 */
	float mi, ti;
	float mib, tib;
	int flb;
	int dpb;

	int brightb = 0;
	float contrastb = 0;
	float gapXb = 0;
	float gapYb = 0;
	float scaleb = 0;
	float centerXb = 0;
	float centerYb = 0;

	/**
	 * Parses the header block that follows the two-byte size prefix, little-endian: four tag
	 * bytes, then one major and one minor version byte. Returns -1 when the tag is not "HEAL", -2
	 * when the version is above 5.4 (5.5 or 6.0 fail, 5.4 passes) and 0 otherwise. For majors 3
	 * and up nothing else is read here, because those headers are JSON and the callers parse them.
	 * A block too short for the fields it claims throws BufferUnderflowException to the caller.
	 */
	public int ExtractRecordHeader(byte[] header) {
		Log.e("TimeCheck", " ExtractRecordHeaderAndPatientInfo :" + header.length);

		ByteBuffer buff = ByteBuffer.wrap(header);
		buff.order(ByteOrder.LITTLE_ENDIAN);

		byte[] identi = new byte[4];
		buff.get(identi);
		String str = new String(identi);

		int result = 0;

		if (!"HEAL".equals(str)) {
			result = -1;

			Log.e("TimeCheck", " ID ERR :" + new String(identi) + ":" + GlobalVars.byteArrayToHex(identi));
		} else {
			majorVersion = buff.get();
			minorVersion = buff.get();

			Log.e("TimeCheck", " Version :" + majorVersion + minorVersion);
			Log.e("TimeCheck", " Version :" + majorVersion + minorVersion);
			Log.e("TimeCheck", " Version :" + majorVersion + minorVersion);
			Log.e("TimeCheck", " Version :" + majorVersion + minorVersion);

			if(majorVersion > 5 || (majorVersion == 5 && minorVersion > 4)){
				result = -2;
			}
			else{
				if (majorVersion >= 3) {
					switch (minorVersion) {
					case 0:
						break;

					case 1:
						break;

					case 2:
						break;
					}
				} else {
					// Below major 3, minors 3 and 4 add a six-byte play time. Minors 5 to 7 add
					// play time, data and info sizes, two line counts and a probe type byte, in
					// that order; other minors add nothing.
					switch (minorVersion) {
					case 0:
						break;

					case 1:
						break;

					case 2:
						break;

					case 3: {
						readByte = new byte[6];
						buff.get(readByte);
						playTime = new String(readByte);

						Log.e("TimeCheck", " playTime :" + playTime);
						break;
					}

					case 4: {
						readByte = new byte[6];
						buff.get(readByte);
						playTime = new String(readByte);
						break;
					}

					case 5:
					case 6:
					case 7: {
						readByte = new byte[6];
						buff.get(readByte);
						playTime = new String(readByte);

						Log.e("TimeCheck", " playTime :" + playTime);

						recordDataSize = buff.getInt();
						recordInfoSize = buff.getInt();

						short lineD1 = buff.getShort();
						short lineD2 = buff.getShort();

						Log.e("TimeCheck", " lineD1 :" + lineD1);
						Log.e("TimeCheck", " lineD2 :" + lineD2);

						// The two shorts become the frame dimensions that set the fixed-size frame
						// stride.
						linesb = lineD1;
						samplesb = lineD2;

						probeType = buff.get();

						Log.e("TimeCheck", " probeType :" + probeType);
						break;
					}

					case 8:
						break;
					}
				}
			}
			
		}

		return result;

	}
	

	/**
	 * Reads a four-byte little-endian length and that many bytes of patient data from the current
	 * position, then decodes them with the layout chosen by version, which callers pass as
	 * minorVersion. Layouts 3 and 4 store age, height, weight and gender as single bytes; 5 and 6
	 * store shorts plus a gender byte; 7 also appends patient ID, clinician and facility as
	 * int-length-prefixed strings. Any other value leaves pInfo as an empty PatientInformation. An
	 * IOException is printed and swallowed, while runtime errors such as a negative length
	 * propagate.
	 */
	public void ExtractPatientInfo(RandomAccessFile raf, int version) {
		try {
			// Patient Info
			readByte = new byte[4];
			raf.read(readByte);
			currFilePointer = raf.getFilePointer();
			pInfoSize = GlobalVars.byteArrayToIntL(readByte);

			Log.e("TimeCheck", " pInfoSize[] :" + GlobalVars.byteArrayToHex(readByte));
			Log.e("TimeCheck", " pInfoSizeL :" + GlobalVars.byteArrayToIntL(readByte));

			Log.e("TimeCheck", " pInfoSize :" + pInfoSize);
			// pInfoSize comes straight from the file, so it alone decides the allocation size and
			// how far the pointer advances.
			pInfob = new byte[pInfoSize];
			raf.read(pInfob);
			currFilePointer = raf.getFilePointer();
			buff = ByteBuffer.wrap(pInfob);
			buff.order(ByteOrder.LITTLE_ENDIAN);

			pInfo = new PatientInformation();

			switch (version) {
			case 3: {
				// The name length is a signed byte, so a stored length above 127 becomes negative
				// and the array allocation throws.
				byte nameLength = buff.get();
				bname = new byte[nameLength];
				buff.get(bname);
				pInfo.setFirstName(new String(bname));

				// Each single-byte value is placed in a two-byte array with a zero second byte
				// before GlobalVars.byteArrayToShortL converts it, and the result is stored as a
				// decimal string.
				convert = new byte[2];
				convert[0] = buff.get();
				convert[1] = 0x00;

				pInfo.setAge("" + GlobalVars.byteArrayToShortL(convert));

				convert[0] = buff.get();
				convert[1] = 0x00;

				pInfo.setHeight("" + GlobalVars.byteArrayToShortL(convert));

				convert[0] = buff.get();
				convert[1] = 0x00;

				pInfo.setWeight("" + GlobalVars.byteArrayToShortL(convert));

				convert[0] = buff.get();
				convert[1] = 0x00;

				pInfo.setGender("" + GlobalVars.byteArrayToShortL(convert));

				// The note length is a signed little-endian short.
				short noteLength = buff.getShort();
				Log.e("TimeCheck", "noteLength:" + noteLength);

				note = new byte[noteLength];
				buff.get(note);
				pInfo.setNotes(new String(note));

				break;
			}

			case 4: {
				byte nameLength = buff.get();
				bname = new byte[nameLength];

				buff.get(bname);
				pInfo.setFirstName(new String(bname));

				convert = new byte[2];
				convert[0] = buff.get();
				convert[1] = 0x00;

				pInfo.setAge("" + GlobalVars.byteArrayToShortL(convert));

				convert[0] = buff.get();
				convert[1] = 0x00;

				pInfo.setHeight("" + GlobalVars.byteArrayToShortL(convert));

				convert[0] = buff.get();
				convert[1] = 0x00;

				pInfo.setWeight("" + GlobalVars.byteArrayToShortL(convert));

				convert[0] = buff.get();
				convert[1] = 0x00;

				pInfo.setGender("" + GlobalVars.byteArrayToShortL(convert));

				short noteLength = buff.getShort();
				Log.e("TimeCheck", "noteLength:" + noteLength);

				note = new byte[noteLength];
				buff.get(note);
				pInfo.setNotes(new String(note));

				// Line density byte follows the patient info block
				byte d = raf.readByte();
				// Zero selects 128 scan lines and any other value 256; samples stay 1024, so the
				// fixed frame stride is 131116 or 262188 bytes.
				int LineDensity = d;

				if (LineDensity == 0) {
					linesb = 128;
					samplesb = 1024;
				} else {
					linesb = 256;
					samplesb = 1024;
				}

				break;
			}

			case 5:
			case 6: {
				Log.e("TimeCheck", " pInfob[0] :" + pInfob[0]);
				Log.e("TimeCheck", "" + GlobalVars.byteArrayToHex(pInfob));

				byte nameLength = buff.get();

				Log.e("TimeCheck", " nameLength :" + nameLength);

				bname = new byte[nameLength];
				buff.get(bname);
				pInfo.setFirstName(new String(bname));

				// With the buffer set to little-endian, these shorts are read directly, instead of
				// through the single-byte conversion used by layouts 3 and 4.
				pInfo.setAge("" + buff.getShort());

				pInfo.setHeight("" + buff.getShort());

				pInfo.setWeight("" + buff.getShort());

				pInfo.setGender("" + buff.get());

				short noteLength = buff.getShort();
				Log.e("TimeCheck", "noteLengthB:" + noteLength);

				note = new byte[noteLength];
				buff.get(note);
				pInfo.setNotes(new String(note));
				break;
			}

			case 7: {
				Log.e("TimeCheck", " pInfob[0] :" + pInfob[0]);
				Log.e("TimeCheck", "" + GlobalVars.byteArrayToHex(pInfob));

				byte nameLength = buff.get();

				Log.e("TimeCheck", " nameLength :" + nameLength);

				bname = new byte[nameLength];
				buff.get(bname);
				pInfo.setFirstName(new String(bname));

				pInfo.setAge("" + buff.getShort());

				pInfo.setHeight("" + buff.getShort());

				pInfo.setWeight("" + buff.getShort());

				pInfo.setGender("" + buff.get());

				short noteLength = buff.getShort();
				Log.e("TimeCheck", "noteLengthB:" + noteLength);

				note = new byte[noteLength];
				buff.get(note);
				pInfo.setNotes(new String(note));

				// Each of the three extra strings is a four-byte little-endian length followed by
				// its bytes: patient ID, then clinician, then facility.
				int infoLength = buff.getInt();
				byte[] idByte = new byte[infoLength];

				buff.get(idByte);
				pInfo.setPatientID(new String(idByte));
				Log.e("TimeCheck", infoLength + " idByte ID:" + new String(idByte));

				infoLength = buff.getInt();
				idByte = new byte[infoLength];
				buff.get(idByte);
				Log.e("TimeCheck", infoLength + " idByte Operator:" + new String(idByte));
				pInfo.setClinician(new String(idByte));

				infoLength = buff.getInt();
				idByte = new byte[infoLength];
				buff.get(idByte);
				Log.e("TimeCheck", infoLength + " idByte Organization:" + new String(idByte));
				pInfo.setFacility(new String(idByte));

				break;
			}

			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Record data and info sizes from whichever header format was read; the frame readers here
	 * take their sizes from each frame instead.
	 */
	int recordDataSize;
	int recordInfoSize;

	/**
	 * Returns frame i, or null when reading fails. From version 5.3 on, i is a position in arrIdx
	 * and ExtractFileFrame seeks there itself. Older files are first seeked to startOfFrame +
	 * DEFINE.RECORD_FRAME_SIZE * i. Holding the lock on raf across the seek and the read stops
	 * another thread that synchronizes on the same file from moving the pointer in between.
	 */
	public FrameData getData(RandomAccessFile raf, int i) {
		FrameData data = new FrameData();
		try {
				if(majorVersion > 5 || (majorVersion == 5 && minorVersion >= 3)){
					data = ExtractFileFrame(raf, i);
				}
				else{
					synchronized (raf) {
						raf.seek(startOfFrame + (DEFINE.RECORD_FRAME_SIZE * i));
						data = ExtractFileFrame(raf, i);
					}
				}
				
		} catch (IOException e) {
			e.printStackTrace();
			data = null;
		}

		return data;
	}
	
	/**
	 * Reads one fixed-size frame at the current position: linesb * samplesb image bytes, then a
	 * 44-byte trailer of eleven little-endian four-byte values (mi, ti, focal length, depth, four
	 * TGC values, timestamp, dr, reverse flag). For 128 by 1024 that is 131072 + 44 = 131116
	 * bytes. With isInit true the bytes are only read past and an empty FrameData is returned. The
	 * trailer values also update the shared control fields that SyncVars later uses. On an
	 * exception, the error is printed and whatever readData holds so far is returned.
	 */
	public FrameData ReadFrameInfo_v4(RandomAccessFile raf, boolean isInit) {
    	FrameData frameData;
    	// A fresh array per frame matters because SyncVars hands this same array reference to
    	// GlobalVars.tgc; writing into the old array would quietly change the global values.
    	tgc = new int[4];
    	
    	frameData = new FrameData();

    	FrameData readData = new FrameData();
    	
        try {
        	frameData.bdata = new byte[linesb*samplesb + 44];
        	raf.read(frameData.bdata);

        	if(!isInit){
				currFilePointer = raf.getFilePointer();
				buff = ByteBuffer.wrap(frameData.bdata);
				buff.order(ByteOrder.LITTLE_ENDIAN);
				// The image bytes are copied into their own array, so readData.bdata leaves out
				// the trailer.
				byte[] bdata = new byte[linesb * samplesb];
				buff.get(bdata);

				mi = buff.getFloat();
				ti = buff.getFloat();
				fl = buff.getInt();
				dp = buff.getInt();

				tgc[0] = buff.getInt();
				tgc[1] = buff.getInt();
				tgc[2] = buff.getInt();
				tgc[3] = buff.getInt();

				time = buff.getInt();
				dr = buff.getInt();
				rev = buff.getInt();

				readData.bdata = bdata;
				readData.depth = dp;
				readData.fl = fl;
				readData.tgc1 = tgc[0];
				readData.tgc2 = tgc[1];
				readData.tgc3 = tgc[2];
				readData.tgc4 = tgc[3];
				readData.timestamp = time;
				readData.dr = dr;
				// Any nonzero stored flag means reversed.
				if (rev == 0) {
					readData.reverse = false;
				} else {
					readData.reverse = true;
				}

				readData.Scanlines  = (short) linesb;
				readData.Samples = (short) samplesb;
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        return readData;
    }
    
	/**
	 * Reads one version 5.3+ frame record: a four-byte little-endian JSON length, the JSON
	 * descriptor parsed with Gson into RecordFileFormatFramev5, and DataSize payload bytes. A
	 * non-negative idx first seeks to arrIdx.get(idx); a negative idx reads from wherever the
	 * pointer is. A type 0 record fills the image fields, and if the very next record is type 1 it
	 * is merged into the same FrameData as color data; otherwise the pointer is put back after the
	 * type 0 payload. Any exception, including an idx outside arrIdx, yields null.
	 */
	public FrameData ReadFrameInfo_v5(RandomAccessFile raf, int idx) {
		FrameData readData;
		tgc = new int[4];
		
		try {
		
			readData = new FrameData();
			
			if(idx >= 0){
				raf.seek(arrIdx.get(idx));
			}
			
			long start = 0;

			start = System.currentTimeMillis();
			byte[] readSizeb = new byte[4];
			raf.read(readSizeb);
			int readSize = GlobalVars.byteArrayToIntL(readSizeb);
			
			Log.e("TimeCheck", "readSize:" + GlobalVars.byteArrayToIntL(readSizeb) + " idx:" + idx);
			
			if(readSize == 0){
				Log.e("TimeCheck", "raf curr:" + raf.getFilePointer() + "/" + raf.length());
			}
			
			start = System.currentTimeMillis();
			byte[] jsonb = new byte[readSize];
			raf.read(jsonb);
			String sJson = new String(jsonb);
			
			start = System.currentTimeMillis();
			if (sJson != null) {
				Log.e("TimeCheck", " sJson :" + sJson);
				start = System.currentTimeMillis();
				Gson gson = new Gson();
				RecordFileFormatFramev5 rfFrame = gson.fromJson(sJson, RecordFileFormatFramev5.class);
				start = System.currentTimeMillis();
	
				int size = 0;
				long bakcuppos = 0;
				// time restarts at 0, so it ends as the type 0 timestamp plus any merged type 1
				// timestamp. readData.timestamp sums the same way, for example 1000 and 20 give
				// 1020.
				time = 0;
				
				// Only type 0 records carry the image payload and the control values stored in the
				// shared fields.
				if(rfFrame.Frame.Type == 0){
					size = (int) rfFrame.Info.DataSize;
	
					readData.bdata = new byte[size];
	
					raf.read(readData.bdata);
	
					currFilePointer = raf.getFilePointer();
					
					// Control
					dp = (int)rfFrame.Control.Depth;
					fl = rfFrame.Control.FocalLength;
					
					// tgc now refers to the array Gson built for this frame, so each frame again
					// gets a new array.
					tgc = rfFrame.Control.TGC;
	
					// Info
					time += (int)rfFrame.Info.TimeStamp;
					
					readData.timestamp = (int) rfFrame.Info.TimeStamp; 
					dr = rfFrame.Control.DR;
					rev = rfFrame.Control.Reverse;
					readData.depth = (int) rfFrame.Control.Depth;
					readData.fl = rfFrame.Control.FocalLength; 
					readData.tgc1 = rfFrame.Control.TGC[0]; 
					readData.tgc2 = rfFrame.Control.TGC[1]; 
					readData.tgc3 = rfFrame.Control.TGC[2]; 
					readData.tgc4 = rfFrame.Control.TGC[3];
					readData.timestamp = (int) rfFrame.Info.TimeStamp; 
					readData.dr = rfFrame.Control.DR; 
					
					if (rfFrame.Control.Reverse == 0) {
						readData.reverse = false;
					} else {
						readData.reverse = true;
					} 
						
					readData.Scanlines  = (short) rfFrame.Frame.ScanLineCount;
					readData.Samples = (short) rfFrame.Frame.SampleLineCount;
					
					Log.e("TimeCheck", "ReadFrameInfo_v5 5-1:" + (System.currentTimeMillis() - start));
					
					start = System.currentTimeMillis();
					// Position just past the image payload, used to undo the look-ahead below.
					bakcuppos = raf.getFilePointer();
				}
				
				// A doppler frame may directly follow the B-mode frame
				if (currFilePointer < raf.length() && rfFrame.Frame.Type == 0) {
					readSizeb = new byte[4];
					raf.read(readSizeb);
					jsonb = new byte[GlobalVars.byteArrayToIntL(readSizeb)];
					raf.read(jsonb);
					sJson = new String(jsonb);
					
					Gson gson1 = new Gson();
					RecordFileFormatFramev5 tempFrame = gson1.fromJson(sJson, RecordFileFormatFramev5.class);
					
					if(tempFrame.Frame.Type == 1){
						rfFrame = tempFrame;
					}
					else{
						// The next record is not type 1, so the pointer goes back to its start and
						// the next sequential read begins with that record again.
						raf.seek(bakcuppos);
					}
					
					Log.e("TimeCheck", "ReadFrameInfo_v5 5-2:" + (System.currentTimeMillis() - start));
					
					start = System.currentTimeMillis();
				}
	
				if (rfFrame.Frame.Type == 1) {
					
					// += keeps the type 0 timestamp already stored and adds this one.
					readData.timestamp += (int) rfFrame.Info.TimeStamp; 
					// Control
					time += (int)rfFrame.Info.TimeStamp;
					
					// Scan-line and depth bounds are narrowed to byte and pixel bounds to short,
					// so values beyond those ranges wrap.
					readData.ROI_Start_Scanline = (byte) rfFrame.Control.ROI.Frame.startX;
					readData.ROI_End_Scanline = (byte) rfFrame.Control.ROI.Frame.endX;
					readData.ROI_Start_Depth = (byte) rfFrame.Control.ROI.Frame.startY;
					readData.ROI_End_Depth = (byte) rfFrame.Control.ROI.Frame.endY;

					readData.ROI_Start_X_Pixel = (short) rfFrame.Control.ROI.PixelFrame.startX;
					readData.ROI_Start_Y_Pixel = (short) rfFrame.Control.ROI.PixelFrame.startY;
					readData.ROI_End_X_Pixel= (short) rfFrame.Control.ROI.PixelFrame.endX;
					readData.ROI_End_Y_Pixel = (short) rfFrame.Control.ROI.PixelFrame.endY;

					readData.ImageWidth  = (short) rfFrame.Frame.Width;
					readData.ImageHeight = (short) rfFrame.Frame.Height;
					
					// Info
					size = (int) rfFrame.Info.DataSize;	
					readData.FrameDataSize = size;
					
					readData.SteerAngle = (byte) rfFrame.Control.SteerAngle;
					
					// These values are written into the shared GlobalVars.dopplerParam, so reading
					// a frame changes global state that other code sees.
					GlobalVars.dopplerParam.app_b_threashold = rfFrame.Control.BThreshold;
					GlobalVars.dopplerParam.cgain = (byte) rfFrame.Control.Gain;
					
					GlobalVars.dopplerParam.roi_size = (byte) rfFrame.Control.ROI.Size;
					
					GlobalVars.dopplerParam.c_mode_prf = (short) rfFrame.Control.Cprf;

	        		GlobalVars.dopplerParam.roi_start_scanline = readData.ROI_Start_Scanline;
					GlobalVars.dopplerParam.roi_start_depth = readData.ROI_Start_Depth;
					GlobalVars.dopplerParam.roi_end_scanline = readData.ROI_End_Scanline;
					GlobalVars.dopplerParam.roi_end_depth = readData.ROI_End_Depth;
					
					// Older files store the color data as floats
					if(minorVersion < 4){
						byte temc[] = new byte[size * 4];
						raf.read(temc);
						FloatBuffer ff = ByteBuffer.wrap(temc).asFloatBuffer();   
			        	float[] floatcdata = new float[ff.capacity()];
			        	ff.get(floatcdata);
			        	
			        	readData.cdata = new byte[floatcdata.length];
			        	
			        	for(int i = 0; i < floatcdata.length; i++ ){
			        		readData.cdata[i] = (byte) floatcdata[i];
			        	}
			        	
			        	readData.dataUnit = 4;
					}
					else{
						// From minor 4 on, the payload is already one byte per value and the data
						// unit comes from the descriptor.
						readData.cdata = new byte[size];
						raf.read(readData.cdata);
						readData.dataUnit = rfFrame.Info.DataUnit;
					}
					
					Log.e("TimeCheck", "ReadFrameInfo_v5 5-3:" + (System.currentTimeMillis() - start));
					start = System.currentTimeMillis();
				}
				
				start = System.currentTimeMillis();
				// Records where this frame's data ended.
				currFilePointer = raf.getFilePointer();
			} else {
				readData = null;
			}
		
		} catch (Exception e) {
			e.printStackTrace();
			readData = null;
		}
	
		return readData;
    }
    
	/**
	 * Dispatches to the reader for this file's version while holding the lock on raf. The version
	 * 5.3+ reader seeks by idx itself. The fixed-size reader ignores idx and reads at the current
	 * position, so callers must seek first, as getData does.
	 */
	public FrameData ExtractFileFrame(RandomAccessFile raf, int idx) {
		FrameData readData = null;
		
		synchronized (raf) {
			
			if(majorVersion > 5 || (majorVersion == 5 && minorVersion >= 3)){
				readData = ReadFrameInfo_v5(raf, idx);
			}
			else{
				readData = ReadFrameInfo_v4(raf, false);   
			}
			
		}
		
        return readData;
    }
    
	/**
	 * Copies the last frame's control values into GlobalVars and reports whether any of them
	 * differed from what GlobalVars held. Focal length is stored only when it is 1 to 19, and
	 * depth only when it is 2 to 20, but the difference test runs first. So an out-of-range value
	 * such as focal length 25 returns true on every call while GlobalVars.fl keeps its old value.
	 */
	public boolean SyncVars(){
        
        boolean isChange = false;

        if(GlobalVars.fl != fl){
        	isChange = true;
        }
        
        if(fl >= 1 && fl < 20)
        	GlobalVars.fl = fl;

        if(GlobalVars.depth != dp){
        	isChange = true;
        }
        
        if(dp >= 2 && dp < 21)
        	GlobalVars.depth = dp;
        
        // GlobalVars.tgc must hold at least four entries for this comparison.
        for(int i = 0; i < 4; i++){
            if(GlobalVars.tgc[i] != tgc[i]){
            	isChange = true;
            }
        }
        
        if(GlobalVars.dr != dr){
        	isChange = true;
        }
        // GlobalVars takes the same array object as tgc, not a copy. The readers replace tgc with
        // a new array per frame, so later reads leave this one unchanged.
        GlobalVars.tgc = tgc;
        GlobalVars.dr = dr;
        
        // Only a flag of exactly 1 counts as reversed here, whereas the frame readers treat any
        // nonzero value as reversed.
        if(rev == 1){
        	if(!GlobalVars.isReverse){
            	isChange = true;
            }
        	GlobalVars.isReverse = true;
        }
        else{
        	if(GlobalVars.isReverse){
            	isChange = true;
            }
            GlobalVars.isReverse = false;
        }

        if(GlobalVars.probetype != probeType){
        	isChange = true;
        }
        GlobalVars.probetype = probeType;
        
        return isChange;
  
	}
	
	/**
	 * Snapshots the GlobalVars settings that SyncVars overwrites, except probe type. tgcb keeps
	 * the array reference, and because SyncVars swaps in a different array instead of writing into
	 * this one, the snapshot survives. Call this before SyncVars and restoreVars afterwards;
	 * otherwise restoreVars writes the zero, false and null defaults.
	 */
	public void backupVars(){
        drb = GlobalVars.dr;
        
        if(GlobalVars.isReverse)
        	revb = 1;
        else
        	revb = 0;
        
        tgcb = GlobalVars.tgc;
        flb = GlobalVars.fl;
        dpb = (int)GlobalVars.depth;
    }
    
    /**
     * Writes back the snapshot taken by backupVars; probe type is not restored.
     */
    public void restoreVars(){
        GlobalVars.dr = drb;
        GlobalVars.isReverse = revb==1 ? true : false;
        GlobalVars.tgc = tgcb;
        GlobalVars.fl = flb;
        GlobalVars.depth = dpb;
    }
    
    /**
     * Reads the first two bytes as the header size. It accepts the file when that value is 23 or
     * less (a negative value passes too) and rejects larger values and any IOException. The
     * pointer is left at offset 2.
     */
    public boolean CheckHeaderVaild(RandomAccessFile _raf){
        byte[] headerSizeb;
        short headerSize = 0;
        RandomAccessFile raf = _raf;
        try {
        
	        raf.seek(0);
	        
	        headerSizeb = new byte[2];
	        raf.read(headerSizeb);
	        
	        headerSize = GlobalVars.byteArrayToShortL(headerSizeb);
	        
	        Log.e("TimeCheck", raf.getFD().toString() + "CheckHeaderVaild : ...  " + headerSize);
	        
	        if(headerSize > 23){
	         Log.e("TimeCheck", raf.getFD().toString() + "CheckHeaderVaild : false  " + headerSize);
	         return false;
	        }
	        return true;
        } catch (IOException e) {
			e.printStackTrace();
		}
        
        return false;
    }

	/**
	 * Returns the number of indexed frames, 0 before InitIndex runs.
	 */
	public long remainSize(RandomAccessFile raf) {
		return arrIdx.size();
    }
	
	/**
	 * Position where the last read step finished; ReadFrameInfo_v5 compares it with the file
	 * length to decide whether to look ahead for a type 1 record.
	 */
	long currFilePointer;

	/**
	 * Reads only the header and patient data, without indexing or reading frames. Returns "true",
	 * a localized error string for a bad tag or version, or "false" on any exception. Majors 3 to
	 * 5 read the encoded JSON header, fill pInfo, write any embedded study file and read the
	 * profile name; lower majors use the binary patient block. totalHeaderLength then records
	 * where the pointer stopped.
	 */
	public String ExtractHeader(Context ctx, RandomAccessFile raf) {

		try {
			raf.seek(0);
			
			long fileSize = raf.length();
			
			Log.e("TimeCheck", "fileSize :" + fileSize);

			byte[] headerSizeb = new byte[2];
			raf.read(headerSizeb);
			short headerSize = GlobalVars.byteArrayToShortL(headerSizeb);

			Log.e("TimeCheck", "headerSizeL :" + headerSize);

			// The size is a signed short; a negative value makes this allocation throw, which ends
			// in "false".
			byte[] fileInfo = new byte[headerSize];
			raf.read(fileInfo);
			currFilePointer = raf.getFilePointer();

			// The first 40 bytes are read again only for the log dump, and then the pointer is
			// restored to the end of the header.
			byte[] temp = new byte[40];
			raf.seek(0);
			raf.read(temp);
			Log.e("TimeCheck", "temp40 :\n" + GlobalVars.byteArrayToHex(temp));
			
			raf.seek(currFilePointer);

			int result = ExtractRecordHeader(fileInfo);

			if (result != 0) {
				if (result == -1) {
					return ctx.getString(R.string.READ_FILE_ERR_ID);
				} else if (result == -2) {
					return ctx.getString(R.string.READ_FILE_ERR_VERSION);
				}
			}

			// The header size counts the four tag bytes and the two version bytes, so the encoded
			// JSON is headerSize - 6 bytes starting at offset 8, after the two-byte size and those
			// six bytes. For headerSize 1030 it reads 1024 bytes, from offset 8 up to 1032.
			if (majorVersion >= 3 && majorVersion <= 5) {
				raf.seek(0);
				readByte = new byte[2];
				raf.read(readByte);
				ByteBuffer tempBuff = ByteBuffer.wrap(readByte);
				tempBuff.order(ByteOrder.LITTLE_ENDIAN);
				short jsonSize = tempBuff.getShort();

				Log.e("TimeCheck", " jsonSize :" + jsonSize);

				byte[] jsonbyte = new byte[jsonSize - 6];
				raf.seek(8);
				raf.read(jsonbyte);

				String sJson;
				try {
					// The JSON is decoded with the first key. A BadPaddingException retries with
					// the second key, and a failure there propagates to the outer catch.
					sJson = AES256Cipher.AES_Decode(new String(jsonbyte), "<RECORD_AES_KEY_PRIMARY>");
					jObject = new JSONObject(sJson);
				} catch (BadPaddingException e1) {
					// Fall back to the older key
					sJson = AES256Cipher.AES_Decode(new String(jsonbyte), "<RECORD_AES_KEY_LEGACY>");
					jObject = new JSONObject(sJson);
				}
				
				try {
					pInfo = new PatientInformation();
					// getString throws when a key is missing, which skips the remaining patient
					// fields and the study file but keeps the fields already set.
					pInfo.setFirstName(jObject.getString("Name"));
					pInfo.setAge(jObject.getString("Age"));
					pInfo.setHeight(jObject.getString("Height"));
					pInfo.setWeight(jObject.getString("Weight"));
					pInfo.setGender(jObject.getString("Gender"));
					pInfo.setNotes(jObject.getString("Note"));
					pInfo.setPatientID(jObject.getString("ID"));
					pInfo.setClinician(jObject.getString("Operator"));
					pInfo.setFacility(jObject.getString("Organization"));
					pInfo.setStudyID(jObject.getString("Studyid"));
					
					if(pInfo.getStudyID() != null && !pInfo.getStudyID().isEmpty()){
						Log.e("TimeCheck", " CreateStudy :" + pInfo.getStudyID());
						// Base64.decode with flags 0 uses Android's default alphabet.
						byte[] filebyte = Base64.decode(jObject.getString("StudyDCM"), 0);
						
						File file = new File(GlobalVars.DicomDirPath + pInfo.getStudyID());
						// isInDicomDir turns down a study ID whose canonical path leaves the DICOM
						// directory, for example one containing "../". createNewFile returns false
						// when the file already exists, so an existing study file is never
						// overwritten.
						boolean createRet = isInDicomDir(file) && file.createNewFile();
						
						Log.e("TimeCheck", " CreateStudy createNewFile :" + createRet);
						Log.e("TimeCheck", " CreateStudy filebyte :" + ( filebyte != null));
						Log.e("TimeCheck", " CreateStudy filebyte.length :" + filebyte.length);
						
						if (createRet) {
							if(filebyte != null && filebyte.length > 0){
								FileOutputStream fout = new FileOutputStream(file);
								try {
									fout.write(filebyte);
									fout.flush();
								} finally {
									fout.close();
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// getString throws when "Profile" is absent; optString on the lowercase key then
				// returns an empty string if that key is missing too.
				try {
					ProfileFname = jObject.getString("Profile");
				} catch (Exception e) {
					// a backup of a patient without a photo has no profile entry
					ProfileFname = jObject.optString("profile");
				}

			}
			else {
				// Lower majors pass the minor version, which selects the binary patient layout.
				ExtractPatientInfo(raf, minorVersion);
			}
			
			totalHeaderLength = raf.getFilePointer();
			
			return "true";
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "false";
	}
	
	/**
	 * Applies a decoded version 5 JSON header: play time, data size, line counts, file and probe
	 * type, patient fields, display settings and measurements. When a DICOM study UID is present,
	 * Info.DICOM.DataLength raw bytes are read from the current position, right after the encoded
	 * header, and written as the study file. startOfFrame is taken only after that, so frames
	 * start after those bytes. Malformed JSON throws from fromJson to the caller; later errors are
	 * printed and leave whatever was set so far.
	 */
	public void ExtractRecordHeader_v5(String gsonString, RandomAccessFile raf, float w, float h, int readType, boolean noInit){
		Log.e("TimeCheck", " gsonString :" + gsonString);
		
		Gson gson = new Gson();
		RecordFileFormatHeaderv5 rfHeader = gson.fromJson(gsonString, RecordFileFormatHeaderv5.class);

		playTime = rfHeader.Info.File.PlayTime + "";
		recordDataSize = (int) rfHeader.Info.File.DataSize;

		Log.e("TimeCheck", " playTime :" + playTime);

		int lineD1 = rfHeader.Info.Probe.ScanLineCount;
		int lineD2 = rfHeader.Info.Probe.SampleLineCount;
		
		filetype = rfHeader.Info.File.Type;

		Log.e("TimeCheck", " lineD1 :" + lineD1);
		Log.e("TimeCheck", " lineD2 :" + lineD2);

		linesb = lineD1;
		samplesb = lineD2;

		probeType = rfHeader.Info.Probe.Type;

		Log.e("TimeCheck", " probeType :" + probeType);

		try {
			pInfo = new PatientInformation();
			pInfo.setFirstName(rfHeader.Info.Patient.Name);
			pInfo.setAge("" + rfHeader.Info.Patient.Birthday);
			pInfo.setHeight("" + rfHeader.Info.Patient.Height);
			pInfo.setWeight("" + rfHeader.Info.Patient.Weight);
			pInfo.setGender("" + rfHeader.Info.Patient.Sex);
			pInfo.setNotes(rfHeader.Info.Patient.Note);
			pInfo.setPatientID(rfHeader.Info.Patient.ID);
			pInfo.setClinician(rfHeader.Info.Patient.Operator);
			pInfo.setFacility(rfHeader.Info.Organization.Name);
			pInfo.setStudyID(rfHeader.Info.DICOM.StudyUID);
			
			if(pInfo.getStudyID() != null && !pInfo.getStudyID().isEmpty()){
				Log.e("TimeCheck", " CreateStudy :" + pInfo.getStudyID());
				
				try {
					// The study bytes come straight from raf here, unlike the Base64 text in the
					// keyed JSON headers.
					byte[] filebyte = new byte[(int)rfHeader.Info.DICOM.DataLength];
					raf.read(filebyte);
					
					File file = new File(GlobalVars.DicomDirPath + pInfo.getStudyID());
					
					boolean createRet = isInDicomDir(file) && file.createNewFile();
					
					Log.e("TimeCheck", " CreateStudy createNewFile :" + createRet);
					Log.e("TimeCheck", " CreateStudy filebyte :" + ( filebyte != null));
					Log.e("TimeCheck", " CreateStudy filebyte.length :" + filebyte.length);
					
					if (createRet) {
						if(filebyte != null && filebyte.length > 0){
							FileOutputStream fout = new FileOutputStream(file);
							try {
								fout.write(filebyte);
								fout.flush();
							} finally {
								fout.close();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			objList = new ArrayList<MeasureObject>();
			
			centerX = w/2;
			centerY = h/2;
			
			float imgW = DEFINE.IMAGE_SIZE;
			float imgH = DEFINE.IMAGE_SIZE;
			
			// Frames begin at the current pointer, which is past the header and any study bytes
			// just read.
			startOfFrame = raf.getFilePointer();
			
			// noInit keeps the frame index from an earlier call instead of rescanning the file.
			if(!noInit)
				InitIndex(raf);
			
			// The pointer is at startOfFrame either way. Frame 0 is fetched through arrIdx for
			// 5.3+ files and read in place otherwise.
			frameImage = ExtractFileFrame(raf, 0);
			
			bright = rfHeader.ScreenAdjust.Brightness;
		
			contrast = rfHeader.ScreenAdjust.Contrast;
			graymapID = rfHeader.ScreenAdjust.GraymapIdx;
			scale = rfHeader.ScreenAdjust.Scale;
			
			Log.e("TimeCheck", " Brightness:" + bright);
			Log.e("TimeCheck", " Contrast:" + contrast);
			
			// Out-of-range contrast is clamped, for example 2.0 becomes 1.5 and 0.2 becomes 0.5.
			// The last branch is reached only by NaN, which fails every comparison, and sets 1.0.
			if(contrast >= 0.5f && contrast <= 1.5f){
				
			}
			else if(contrast < 0.5f){
				contrast = 0.5f;
			}
			else if(contrast > 1.5f){
				contrast = 1.5f;
			}
			else{
				contrast = 1.0f;
			}
			
			Log.e("TimeCheck", " Scale:" + scale);
			Log.e("TimeCheck", " centerX:" + centerX + " centerY:" + centerY);

			currPreset_user = 0;
			currPreset_app = 0;
				
			float gx = rfHeader.ScreenAdjust.ViewPoint.x;
			float gy = rfHeader.ScreenAdjust.ViewPoint.y;
			
			Log.e("TimeCheck", "1 gx[0]:" + gx + " gy[1]:" + gy);
			
			// The view point is converted against a square of DEFINE.IMAGE_SIZE and, unlike
			// measurement points, is not shifted by the centre.
			float[] pos = GlobalVars.getPercentToPosition(imgW, imgH, gx, gy);
			
			gapX = pos[0];
			gapY = pos[1];

			// Measurement types: 0 distance with two vertices, 1 area with four, 2 annotation with
			// one vertex and text, 3 fetal length with no points, and 4 angle with three; other
			// types add nothing. Each vertex is converted against the DEFINE.IMAGE_SIZE square and
			// shifted by the centre, so with w 1080 and h 1920 a converted point (-100, 50) lands
			// at (440, 1010). A vertex list shorter than its type needs throws, ending the loop
			// with the earlier objects kept.
			if(rfHeader.Measures != null && rfHeader.Measures.size() > 0){
				for (int i = 0; i < rfHeader.Measures.size(); i++) {
					MeasureObject obj = null;
					
					switch (rfHeader.Measures.get(i).Type) {
					case 0:
						// Distance
						{
							Log.e("TimeCheck", "Veritices[0]x:" + rfHeader.Measures.get(i).Veritices.get(0).x);
							Log.e("TimeCheck", "Veritices[1]x:" + rfHeader.Measures.get(i).Veritices.get(1).x);

							Log.e("TimeCheck", "Veritices[0]y:" + rfHeader.Measures.get(i).Veritices.get(0).y);
							Log.e("TimeCheck", "Veritices[1]y:" + rfHeader.Measures.get(i).Veritices.get(1).y);
							
							pos = GlobalVars.getPercentToPosition(imgW, imgH,
									rfHeader.Measures.get(i).Veritices.get(0).x,
									rfHeader.Measures.get(i).Veritices.get(0).y);
							
							float x = pos[0];
							float y = pos[1];

							pos = GlobalVars.getPercentToPosition(imgW, imgH,
									rfHeader.Measures.get(i).Veritices.get(1).x,
									rfHeader.Measures.get(i).Veritices.get(1).y);
							
							float x2 = pos[0];
							float y2 = pos[1];

							obj = new MeasureObject();
							obj.type = 0;
							obj.Fetaltype = rfHeader.Measures.get(i).FetalType;
							obj.x = centerX + x;
							obj.y = centerY + y;
							obj.x2 = centerX + x2;
							obj.y2 = centerY + y2;
							objList.add(obj);
							break;
						}

					case 1:
						// Area
						{
							pos = GlobalVars.getPercentToPosition(imgW, imgH,
									rfHeader.Measures.get(i).Veritices.get(0).x,
									rfHeader.Measures.get(i).Veritices.get(0).y);
							
							float x = pos[0];
							float y = pos[1];

							pos = GlobalVars.getPercentToPosition(imgW,
									imgH,
									rfHeader.Measures.get(i).Veritices.get(1).x,
									rfHeader.Measures.get(i).Veritices.get(1).y);
							
							float x2 = pos[0];
							float y2 = pos[1];

							pos = GlobalVars.getPercentToPosition(imgW,
									imgH,
									rfHeader.Measures.get(i).Veritices.get(2).x,
									rfHeader.Measures.get(i).Veritices.get(2).y);
							
							float x3 = pos[0];
							float y3 = pos[1];

							pos = GlobalVars.getPercentToPosition(imgW,
									imgH,
									rfHeader.Measures.get(i).Veritices.get(3).x,
									rfHeader.Measures.get(i).Veritices.get(3).y);
							
							float x4 = pos[0];
							float y4 = pos[1];
							
							Log.e("TimeCheck", "4 x:" + x4 + " y:" + y4);

							obj = new MeasureObject();
							obj.type = 1;
							obj.Fetaltype = rfHeader.Measures.get(i).FetalType;
							obj.x = centerX + x;
							obj.y = centerY + y;
							obj.x2 = centerX + x2;
							obj.y2 = centerY + y2;
							obj.x3 = centerX + x3;
							obj.y3 = centerY + y3;
							obj.x4 = centerX + x4;
							obj.y4 = centerY + y4;
							objList.add(obj);
							break;
						}

					case 2:
						// Annotation
					{
						pos = GlobalVars.getPercentToPosition(imgW, imgH,
								rfHeader.Measures.get(i).Veritices.get(0).x,
								rfHeader.Measures.get(i).Veritices.get(0).y);

						float x = pos[0];
						float y = pos[1];

						obj = new MeasureObject();
						obj.type = 2;
						obj.str = rfHeader.Measures.get(i).Text;
						obj.x = centerX + x;
						obj.y = centerY + y;
						objList.add(obj);
						break;
					}

					case 3:
						// Fetal Length
					{
						obj = new MeasureObject();
						obj.type = 3;
						obj.Fetaltype = rfHeader.Measures.get(i).FetalType;
						obj.FetalLength = rfHeader.Measures.get(i).Length;
						objList.add(obj);
						break;
					}

					case 4:
						// Angle
					{
						pos = GlobalVars.getPercentToPosition(imgW, imgH,
								rfHeader.Measures.get(i).Veritices.get(0).x,
								rfHeader.Measures.get(i).Veritices.get(0).y);

						float x = pos[0];
						float y = pos[1];

						pos = GlobalVars.getPercentToPosition(imgW, imgH,
								rfHeader.Measures.get(i).Veritices.get(1).x,
								rfHeader.Measures.get(i).Veritices.get(1).y);

						float x2 = pos[0];
						float y2 = pos[1];

						pos = GlobalVars.getPercentToPosition(imgW, imgH,
								rfHeader.Measures.get(i).Veritices.get(2).x,
								rfHeader.Measures.get(i).Veritices.get(2).y);

						float x3 = pos[0];
						float y3 = pos[1];

						obj = new MeasureObject();
						obj.type = 4;
						obj.Fetaltype = rfHeader.Measures.get(i).FetalType;
						obj.x = centerX + x;
						obj.y = centerY + y;
						obj.x2 = centerX + x2;
						obj.y2 = centerY + y2;
						obj.x3 = centerX + x3;
						obj.y3 = centerY + y3;
						objList.add(obj);
						break;
					}

					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the whole file and builds the frame index.
	 */
	public String ExtractRecordFile(Context ctx, RandomAccessFile raf, float w, float h, int readType){
		return ExtractRecordFile(ctx, raf, w, h, readType, false);
	}
	
	/**
	 * Loads a record: reads and checks the header, then takes one of three paths by major version.
	 * Returns "true", a localized error string for a bad tag or version, or "false" if any
	 * exception reaches this method. Majors 3 and 4 use a keyed JSON header, 5 and up the Gson
	 * header through ExtractRecordHeader_v5, and lower majors the binary patient block plus, for
	 * readType 1, a binary trailer. ExtractRecordHeader_v5 catches its own later errors, so a
	 * version 5 load can return "true" with only part of the state filled.
	 */
	public String ExtractRecordFile(Context ctx, RandomAccessFile raf, float w, float h, int readType, boolean noInit) {

		try {
			raf.seek(0);

			Log.e("TimeCheck", "w :" + w);
			Log.e("TimeCheck", "h :" + h);

			long fileSize = raf.length();

			Log.e("TimeCheck", "fileSize :" + fileSize);

			byte[] headerSizeb = new byte[2];
			raf.read(headerSizeb);
			short headerSize = GlobalVars.byteArrayToShortL(headerSizeb);

			Log.e("TimeCheck", "headerSizeL :" + headerSize);

			// fileInfo holds the header without the size prefix, which is the layout
			// ExtractRecordHeader expects.
			byte[] fileInfo = new byte[headerSize];
			raf.read(fileInfo);
			currFilePointer = raf.getFilePointer();

			byte[] temp = new byte[40];
			raf.seek(0);
			raf.read(temp);
			Log.e("TimeCheck", "temp40 :\n" + GlobalVars.byteArrayToHex(temp));

			raf.seek(currFilePointer);

			int result = ExtractRecordHeader(fileInfo);

			if (result != 0) {
				if (result == -1) {
					return ctx.getString(R.string.READ_FILE_ERR_ID);
				} else if (result == -2) {
					return ctx.getString(R.string.READ_FILE_ERR_VERSION);
				}
			}

			// Only majors 3 and 4 take this keyed layout here, whereas ExtractHeader also routes
			// major 5 through keyed JSON.
			if (majorVersion >= 3 && majorVersion < 5) {
				raf.seek(0);
				readByte = new byte[2];
				raf.read(readByte);
				ByteBuffer tempBuff = ByteBuffer.wrap(readByte);
				tempBuff.order(ByteOrder.LITTLE_ENDIAN);
				short jsonSize = tempBuff.getShort();

				Log.e("TimeCheck", " jsonSize :" + jsonSize);

				// Same offset arithmetic as in ExtractHeader: headerSize - 6 encoded bytes
				// starting at offset 8.
				byte[] jsonbyte = new byte[jsonSize - 6];
				raf.seek(8);
				raf.read(jsonbyte);
				String sJson;
				try {
					sJson = AES256Cipher.AES_Decode(new String(jsonbyte), "<RECORD_AES_KEY_PRIMARY>");
					jObject = new JSONObject(sJson);
				} catch (BadPaddingException e1) {
					// Fall back to the older key
					sJson = AES256Cipher.AES_Decode(new String(jsonbyte), "<RECORD_AES_KEY_LEGACY>");
					jObject = new JSONObject(sJson);
				}

				// These keys are required: a missing one throws JSONException, and the method
				// returns "false".
				playTime = jObject.getString("PlayTime");
				recordDataSize = jObject.getInt("RecordDataSize");
				recordInfoSize = jObject.getInt("RecordInfoSize");

				Log.e("TimeCheck", " playTime :" + playTime);

				int lineD1 = jObject.getInt("HorizontalLineCount");
				int lineD2 = jObject.getInt("VerticalLineCount");

				Log.e("TimeCheck", " lineD1 :" + lineD1);
				Log.e("TimeCheck", " lineD2 :" + lineD2);

				linesb = lineD1;
				samplesb = lineD2;

				probeType = jObject.getInt("ProbeType");

				Log.e("TimeCheck", " probeType :" + probeType);

				try {
					pInfo = new PatientInformation();
					pInfo.setFirstName(jObject.getString("Name"));
					pInfo.setAge(jObject.getString("Age"));
					pInfo.setHeight(jObject.getString("Height"));
					pInfo.setWeight(jObject.getString("Weight"));
					pInfo.setGender(jObject.getString("Gender"));
					pInfo.setNotes(jObject.getString("Note"));
					pInfo.setPatientID(jObject.getString("ID"));
					pInfo.setClinician(jObject.getString("Operator"));
					pInfo.setFacility(jObject.getString("Organization"));
					pInfo.setStudyID(jObject.getString("Studyid"));

					if(pInfo.getStudyID() != null && !pInfo.getStudyID().isEmpty()){
						Log.e("TimeCheck", " CreateStudy :" + pInfo.getStudyID());
						
						try {
							Log.e("TimeCheck", " jObject.getString(\"StudyDCM\") :" + jObject.getString("StudyDCM").length());
							
							byte[] filebyte = Base64.decode(jObject.getString("StudyDCM"), 0);
							
							File file = new File(GlobalVars.DicomDirPath + pInfo.getStudyID());
							
							boolean createRet = isInDicomDir(file) && file.createNewFile();
							
							Log.e("TimeCheck", " CreateStudy createNewFile :" + createRet);
							Log.e("TimeCheck", " CreateStudy filebyte :" + ( filebyte != null));
							Log.e("TimeCheck", " CreateStudy filebyte.length :" + filebyte.length);
							
							if (createRet) {
								if(filebyte != null && filebyte.length > 0){
									FileOutputStream fout = new FileOutputStream(file);
									try {
										fout.write(filebyte);
										fout.flush();
									} finally {
										fout.close();
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				objList = new ArrayList<MeasureObject>();

				centerX = w / 2;
				centerY = h / 2;

				float imgW = DEFINE.IMAGE_SIZE;
				float imgH = DEFINE.IMAGE_SIZE;

				// Frames start right after the encoded header here, since this layout carries the
				// study file as Base64 inside the JSON.
				startOfFrame = raf.getFilePointer();

				if(!noInit)
					InitIndex(raf);

				frameImage = ExtractFileFrame(raf, 0);

				bright = jObject.getInt("Brightness");

				contrast = (float) jObject.getDouble("Contrast");

				// GraymapID is optional; without it, graymapID keeps its previous value.
				try {
					graymapID = jObject.getInt("GraymapID");
				} catch (Exception e) {
					e.printStackTrace();
				}

				scale = (float) jObject.getDouble("Scale");
				Log.e("TimeCheck", " Brightness:" + bright);
				Log.e("TimeCheck", " Contrast:" + contrast);
				
				if(contrast >= 0.5f && contrast <= 1.5f){
					
				}
				else if(contrast < 0.5f){
					contrast = 0.5f;
				}
				else if(contrast > 1.5f){
					contrast = 1.5f;
				}
				else{
					contrast = 1.0f;
				}
				Log.e("TimeCheck", " Scale:" + scale);
				Log.e("TimeCheck", " centerX:" + centerX + " centerY:" + centerY);

				// A missing "Adjust" object, or any missing key inside it, jumps past the
				// remaining adjust values and the preset read, which all keep their previous
				// values.
				try {
					JSONObject Adjust = jObject.getJSONObject("Adjust");

					if (Adjust != null) {
						gamma = (float) Adjust.getDouble("gamma");
						sigmoid = (float) Adjust.getDouble("Sigmoid");
						sigcenter = (float) Adjust.getDouble("Sigcenter");
						grayMin = Adjust.getInt("graymin");
						grayMax = Adjust.getInt("graymax");
						grayUseOffsetMin = Adjust.getBoolean("grayUseOffsetMin");
						grayUseOffsetMax = Adjust.getBoolean("grayUseOffsetMax");

					}

					if (majorVersion > 3) {
						currPreset_user = jObject.getInt("PresetType");
						currPreset_app = 0;
					} else {
						currPreset_user = jObject.getInt("PresetType");
						currPreset_app = 0;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// "Focus X" and "Focus Y" are required, and a missing one ends the load with
				// "false".
				float gx = (float) jObject.getDouble("Focus X");
				float gy = (float) jObject.getDouble("Focus Y");

				Log.e("TimeCheck", "1 gx[0]:" + gx + " gy[1]:" + gy);

				float[] pos = GlobalVars.getPercentToPosition(imgW, imgH, gx, gy);

				gapX = pos[0];
				gapY = pos[1];

				try {
					// A missing "Objects" array just means there are no measurements.
					jArray = jObject.getJSONArray("Objects");
				} catch (JSONException e) {
					jArray = null;
				}

				if (jArray != null) {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject oJson = jArray.getJSONObject(i);

						MeasureObject obj = null;

						switch (oJson.getInt("Type")) {
						case 0:
							// Distance
						{
							// Keys such as "Point1.X" are literal names; org.json does not treat
							// the dot as a path.
							pos = GlobalVars.getPercentToPosition(imgW, imgH,
									(float) oJson.getDouble("Point1.X"),
									(float) oJson.getDouble("Point1.Y"));
							float x = pos[0];
							float y = pos[1];

							pos = GlobalVars.getPercentToPosition(imgW, imgH,
									(float) oJson.getDouble("Point2.X"),
									(float) oJson.getDouble("Point2.Y"));
							float x2 = pos[0];
							float y2 = pos[1];

							obj = new MeasureObject();
							obj.type = 0;
							obj.Fetaltype = oJson.getInt("Fetaltype");
							obj.x = centerX + x;
							obj.y = centerY + y;
							obj.x2 = centerX + x2;
							obj.y2 = centerY + y2;
							objList.add(obj);
							break;
						}

						case 1:
							// Area
						{
							float posx = (float) oJson.getDouble("Point1.X");
							float posy = (float) oJson.getDouble("Point1.Y");
							Log.e("TimeCheck", "1 pos[0]:" + posx + " pos[1]:" + posy);
							pos = GlobalVars.getPercentToPosition(imgW, imgH, posx, posy);
							float x = pos[0];
							float y = pos[1];
							Log.e("TimeCheck", "1 x:" + x + " y:" + y);
							
							posx = (float) oJson.getDouble("Point2.X");
							posy = (float) oJson.getDouble("Point2.Y");
							Log.e("TimeCheck", "2 pos[0]:" + posx + " pos[1]:" + posy);
							pos = GlobalVars.getPercentToPosition(imgW, imgH, posx, posy);

							float x2 = pos[0];
							float y2 = pos[1];
							Log.e("TimeCheck", "2 x:" + x2 + " y:" + y2);
							
							posx = (float) oJson.getDouble("Point3.X");
							posy = (float) oJson.getDouble("Point3.Y");
							Log.e("TimeCheck", "3 pos[0]:" + posx + " pos[1]:" + posy);
							pos = GlobalVars.getPercentToPosition(imgW, imgH, posx, posy);

							float x3 = pos[0];
							float y3 = pos[1];
							Log.e("TimeCheck", "3 x:" + x3 + " y:" + y3);
							
							posx = (float) oJson.getDouble("Point4.X");
							posy = (float) oJson.getDouble("Point4.Y");
							Log.e("TimeCheck", "4 pos[0]:" + posx + " pos[1]:" + posy);
							pos = GlobalVars.getPercentToPosition(imgW, imgH, posx, posy);

							float x4 = pos[0];
							float y4 = pos[1];
							
							Log.e("TimeCheck", "4 x:" + x4 + " y:" + y4);

							obj = new MeasureObject();
							obj.type = 1;
							obj.Fetaltype = oJson.getInt("Fetaltype");
							obj.x = centerX + x;
							obj.y = centerY + y;
							obj.x2 = centerX + x2;
							obj.y2 = centerY + y2;
							obj.x3 = centerX + x3;
							obj.y3 = centerY + y3;
							obj.x4 = centerX + x4;
							obj.y4 = centerY + y4;
							objList.add(obj);
							break;
						}

						case 2:
							// Annotation
						{
							pos = GlobalVars.getPercentToPosition(imgW, imgH,
									(float) oJson.getDouble("Point1.X"),
									(float) oJson.getDouble("Point1.Y"));

							float x = pos[0];
							float y = pos[1];

							obj = new MeasureObject();
							obj.type = 2;
							obj.str = oJson.getString("Annotation");
							obj.x = centerX + x;
							obj.y = centerY + y;
							objList.add(obj);
							break;
						}

						case 3:
							// Fetal Length
						{
							obj = new MeasureObject();
							obj.type = 3;
							obj.Fetaltype = oJson.getInt("Fetaltype");
							obj.FetalLength = oJson.getDouble("FetalLength");
							objList.add(obj);
							break;
						}

						case 4:
							// Angle
						{
							pos = GlobalVars.getPercentToPosition(imgW, imgH,
									(float) oJson.getDouble("Point1.X"),
									(float) oJson.getDouble("Point1.Y"));

							float x = pos[0];
							float y = pos[1];

							pos = GlobalVars.getPercentToPosition(imgW, imgH,
									(float) oJson.getDouble("Point2.X"),
									(float) oJson.getDouble("Point2.Y"));

							float x2 = pos[0];
							float y2 = pos[1];

							pos = GlobalVars.getPercentToPosition(imgW, imgH,
									(float) oJson.getDouble("Point3.X"),
									(float) oJson.getDouble("Point3.Y"));

							float x3 = pos[0];
							float y3 = pos[1];

							obj = new MeasureObject();
							obj.type = 4;
							obj.Fetaltype = oJson.getInt("Fetaltype");
							obj.x = centerX + x;
							obj.y = centerY + y;
							obj.x2 = centerX + x2;
							obj.y2 = centerY + y2;
							obj.x3 = centerX + x3;
							obj.y3 = centerY + y3;
							objList.add(obj);
							break;
						}

						}
					}
				}
			} else if(majorVersion >= 5){
				// Major 5 and up decode the same header region and hand the JSON to
				// ExtractRecordHeader_v5, which leaves the pointer where its frames begin.
				raf.seek(0);
				
				readByte = new byte[2];
				raf.read(readByte);
				ByteBuffer tempBuff = ByteBuffer.wrap(readByte);
				tempBuff.order(ByteOrder.LITTLE_ENDIAN);
				short jsonSize = tempBuff.getShort();

				Log.e("TimeCheck", " jsonSize :" + jsonSize);

				byte[] jsonbyte = new byte[(int) (jsonSize - 6)];
				raf.seek(8);
				raf.read(jsonbyte);
				
				String sJson = null;
				
				try {
					sJson = AES256Cipher.AES_Decode(new String(jsonbyte), "<RECORD_AES_KEY_PRIMARY>");
				} catch (BadPaddingException e1) {
					sJson = AES256Cipher.AES_Decode(new String(jsonbyte), "<RECORD_AES_KEY_LEGACY>");
				}
				
				if(sJson != null){
					ExtractRecordHeader_v5(sJson, raf, w, h, readType, noInit);
				}
			}
			else {
				// Below major 3, the binary patient block sits directly after the header, and
				// frames follow it.
				ExtractPatientInfo(raf, minorVersion);

				this.startOfFrame = raf.getFilePointer();
				
				if(!noInit)
					InitIndex(raf);

				// For this layout frame 0 is read at startOfFrame, where InitIndex left the
				// pointer, and the read moves the pointer past that frame.
				frameImage = ExtractFileFrame(raf, 0);

				// With readType 1, every byte from after frame 0 to the end of the file is parsed
				// as a trailer. It holds a brightness int, then contrast, scale and two view-point
				// floats, then records that each start with an int type. Type 0 has four floats,
				// type 1 eight floats, and type 2 two floats plus an int-length string. Any other
				// type consumes only its four bytes, and the next int is read as a new type. A
				// trailing piece too short for its record throws, and the load returns "false".
				if (readType == 1){
                    objList = new ArrayList<MeasureObject>();

                    centerX = w/2;

                    centerY = h/2;
                    
                    float imgW = DEFINE.IMAGE_SIZE;
                    float imgH = DEFINE.IMAGE_SIZE;

					int size;

					// The trailer length is whatever remains in the file, so the trailer ends at
					// the end of the file.
					size = (int) (raf.length() - raf.getFilePointer());
					byte[] array = new byte[size];
					raf.read(array);
					buff = ByteBuffer.wrap(array);
					buff.order(ByteOrder.LITTLE_ENDIAN);

					bright = buff.getInt();

					contrast = buff.getFloat();

					Log.e("TimeCheck", " contrast:" + contrast);

					if(contrast >= 0.5f && contrast <= 1.5f){
						
					}
					else if(contrast < 0.5f){
						contrast = 0.5f;
					}
					else if(contrast > 1.5f){
						contrast = 1.5f;
					}
					else{
						contrast = 1.0f;
					}

					scale = buff.getFloat();
					Log.e("TimeCheck", " scale:" + scale);
					Log.e("TimeCheck", " centerX:" + centerX + " centerY:" + centerY);

					float gx = buff.getFloat();
					float gy = buff.getFloat();
					
					Log.e("TimeCheck", "1 gx[0]:" + gx + " gy[1]:" + gy);

					float[] pos = GlobalVars.getPercentToPosition(imgW, imgH, gx, gy);

					gapX = pos[0];
					gapY = pos[1];
					
					Log.e("TimeCheck", "w:" + imgW + " h:" + imgH + " 1 gx[0]:" + pos[0] + " gy[1]:" + pos[1]);

					while(buff.remaining() > 0){
						int type = buff.getInt();
						
						if(type == 0)
						{
							// Distance
							pos = GlobalVars.getPercentToPosition(imgW, imgH, buff.getFloat(), buff.getFloat());
							
							// The two getFloat calls in the call above run left to right, so the
							// first stored float is x and the second y.
							float x = pos[0];
							float y = pos[1];
			
							pos = GlobalVars.getPercentToPosition(imgW, imgH, buff.getFloat(), buff.getFloat());
							
							float x2 = pos[0];
							float y2 = pos[1];
							
							MeasureObject obj = new MeasureObject();
			                obj.type = 0;
			                obj.x = centerX + x;
			                obj.y = centerY + y;
			                obj.x2 = centerX + x2;
			                obj.y2 = centerY + y2;
			                objList.add(obj);
						}
						
						else if(type == 0)
						{
							// Distance
                            pos = GlobalVars.getPercentToPosition(imgW, imgH, buff.getFloat(), buff.getFloat());

                            float x = pos[0];
                            float y = pos[1];

                            pos = GlobalVars.getPercentToPosition(imgW, imgH, buff.getFloat(), buff.getFloat());

                            float x2 = pos[0];
                            float y2 = pos[1];
			
                            MeasureObject obj = new MeasureObject();
                            obj.type = 0;
                            obj.x = centerX + x;
                            obj.y = centerY + y;
                            obj.x2 = centerX + x2;
                            obj.y2 = centerY + y2;
                            objList.add(obj);
						}
						else if(type == 1){
							// Area
							float posx = buff.getFloat();
							float posy = buff.getFloat();
							Log.e("TimeCheck", "1 pos[0]:" + posx + " pos[1]:" + posy);
							pos = GlobalVars.getPercentToPosition(imgW, imgH, posx, posy);
							float x = pos[0];
							float y = pos[1];
							Log.e("TimeCheck", "1 x:" + x + " y:" + y);
							
							posx = buff.getFloat();
							posy = buff.getFloat();
							Log.e("TimeCheck", "2 pos[0]:" + posx + " pos[1]:" + posy);
							pos = GlobalVars.getPercentToPosition(imgW, imgH, posx, posy);

							float x2 = pos[0];
							float y2 = pos[1];
							Log.e("TimeCheck", "2 x:" + x2 + " y:" + y2);
							
							posx = buff.getFloat();
							posy = buff.getFloat();
							Log.e("TimeCheck", "3 pos[0]:" + posx + " pos[1]:" + posy);
							pos = GlobalVars.getPercentToPosition(imgW, imgH, posx, posy);

							float x3 = pos[0];
							float y3 = pos[1];
							Log.e("TimeCheck", "3 x:" + x3 + " y:" + y3);
							
							posx = buff.getFloat();
							posy = buff.getFloat();
							Log.e("TimeCheck", "4 pos[0]:" + posx + " pos[1]:" + posy);
							pos = GlobalVars.getPercentToPosition(imgW, imgH, posx, posy);

							float x4 = pos[0];
							float y4 = pos[1];
							
							Log.e("TimeCheck", "4 x:" + x4 + " y:" + y4);
							
							MeasureObject obj = new MeasureObject();
	                        obj.type = 1;
	                        obj.x = centerX + x;
	                        obj.y = centerY + y;
	                        obj.x2 = centerX + x2;
	                        obj.y2 = centerY + y2;
	                        obj.x3 = centerX + x3;
	                        obj.y3 = centerY + y3;
	                        obj.x4 = centerX + x4;
	                        obj.y4 = centerY + y4;
	                        
	                        Log.e("TimeCheck", "x:" + obj.x + " y:" + obj.y);
	                        Log.e("TimeCheck", "x2:" + obj.x2 + " y2:" + obj.y2);
	                        Log.e("TimeCheck", "x3:" + obj.x3 + " y3:" + obj.y3);
	                        Log.e("TimeCheck", "x4:" + obj.x4 + " y4:" + obj.y4);
							objList.add(obj);
						}
						else if(type == 2){
							// Annotation
							pos = GlobalVars.getPercentToPosition(imgW, imgH, buff.getFloat(), buff.getFloat());

							float x = pos[0];
							float y = pos[1];
							
							// The annotation text is an int length followed by that many bytes,
							// decoded with the platform default charset.
							int length = buff.getInt();
							byte[] stringByte = new byte[length];
							buff.get(stringByte);

							MeasureObject obj = new MeasureObject();
	                        obj.type = 2;
	                        obj.str = new String(stringByte);
	                        obj.x = centerX + x;
	                        obj.y = centerY + y;
	                        objList.add(obj);
						}
						
					}
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "false";
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
			return "false";
		} catch (IOException e) {
			e.printStackTrace();
			return "false";
		} catch (Exception e) {
			e.printStackTrace();
			return "false";
		}

		// Reached only when no exception escaped, which for version 5 includes partial loads
		// handled inside ExtractRecordHeader_v5.
		return "true";
	}

	/**
	 * Returns the list object itself, so callers share the same instance; null before the first
	 * load.
	 */
	public ArrayList<MeasureObject> getMeasureObjects() {
		return objList;
	}

	/**
	 * Builds the canonical parent of a dummy child "x" appended to GlobalVars.DicomDirPath, the
	 * same way callers append a study ID, and requires the target's canonical parent to match it.
	 * Canonicalization resolves ".." and symbolic links, so an ID such as "../other" resolves
	 * outside the directory and yields false. A canonicalization error throws IOException, which
	 * the callers catch.
	 */
	private static boolean isInDicomDir(File file) throws IOException {
		File base = new File(GlobalVars.DicomDirPath + "x").getCanonicalFile().getParentFile();
		File parent = file.getCanonicalFile().getParentFile();
		return base != null && base.equals(parent);
	}
	
	/**
	 * Scans from the current pointer, which must be startOfFrame, to the end of the file and
	 * records the start offset of each frame it indexes. For 5.3+ files each record is a four-byte
	 * length, JSON giving Info.DataSize and Frame.Type, and the payload. Type 1 records are
	 * skipped without an index entry and mark the file as Doppler, both here and in
	 * GlobalVars.dopplerParam. Older files are stepped through at the fixed stride. The pointer
	 * ends back at startOfFrame.
	 */
	public void InitIndex(RandomAccessFile raf){
    	try {
    		
    		long start = System.currentTimeMillis();
    		
	    	// the loop below adds every frame's start, the first one included
	    	arrIdx = new ArrayList<Long>();
	    	
	    	// remain starts from startOfFrame while currPos is the live pointer, so the two agree
	    	// only if the caller has positioned raf there.
	    	long remain = raf.length() - startOfFrame;
	        long currPos = raf.getFilePointer();
	    	
	    	// The loop stops when no bytes remain. An exception stops it early, keeping the
	    	// offsets collected so far and leaving the pointer where it failed.
	    	while(remain > 0){
				if(majorVersion > 5 || (majorVersion == 5 && minorVersion >= 3)){
					byte[] readSizeb = new byte[4];
		            raf.read(readSizeb);

		            int readSize = GlobalVars.byteArrayToIntL(readSizeb);

		            byte[] jsonb = new byte[readSize];
		            raf.read(jsonb);
		            String sJson = new String(jsonb);

		            if (sJson != null) {
		                JSONObject topObj = new JSONObject(sJson);
		                JSONObject jsonInfo = topObj.getJSONObject("Info");
		                JSONObject jsonFrame = topObj.getJSONObject("Frame");

		                int type = jsonFrame.getInt("Type");
		                int dataSize = jsonInfo.getInt("DataSize");
		                
		                // Doppler frames are skipped and not indexed
		                if(type == 1){
		                    isDopplerFile = true;
		                    GlobalVars.dopplerParam.isDoppler = true;
		                    
		                    // Before minor 4, type 1 payloads are floats of four bytes per value,
		                    // matching how ReadFrameInfo_v5 reads them.
		                    if(minorVersion < 4)
		                    	dataSize = dataSize*4;

			                raf.seek(raf.getFilePointer() + dataSize);

			                currPos = raf.getFilePointer();
			                remain = raf.length() - raf.getFilePointer();
		                }
		                else{
			                // The offset recorded is the start of the length prefix, which is
			                // where ReadFrameInfo_v5 expects to seek.
			                arrIdx.add(currPos);
			                
							raf.seek(raf.getFilePointer() + dataSize);

							currPos = raf.getFilePointer();
							remain = raf.length() - raf.getFilePointer();
		                }
		            }
				}
				else{
		                arrIdx.add(currPos);
		                // Fixed stride: with 128 by 1024 and startOfFrame s, the offsets are s, s
		                // + 131116, s + 262232 and so on. A partial final frame is still indexed
		                // as long as any byte of it exists.
		                raf.seek(linesb * samplesb + 44 + currPos);
		                currPos = raf.getFilePointer();
		                remain = raf.length() - raf.getFilePointer();
				}
	        }
	    	
	    	// Rewinding lets a following sequential read begin at the first frame.
	    	raf.seek(startOfFrame);
	    	
	    	Log.e("TimeCheck", "InitTime:" + (System.currentTimeMillis() - start));
    	}
    	catch(Exception e){
    		
    	}
    }
}
