/*
 * Holds process-wide static state that every activity reads and writes directly: device and link
 * status, acquisition and display settings, filter presets, patient and study objects, sockets and
 * recording status. Around that state sit small helpers for little-endian byte conversion, input
 * checks, file copying, mapping slider positions to values, fetal age lookup and DICOM study
 * creation. Several setters derive a group of fields from one index or slider value, so those
 * fields stay consistent only when they are changed through the setters. restoreVars does nothing
 * until backupVars has run once. CreateStudyInfo needs DicomDirPath and jni to be set beforehand.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Patterns;

import com.evtador.bshermione.bsalgo.ImageDecoder;
import com.obbebex.android.hermione.dao.ApplicationInformation;
import com.obbebex.android.hermione.dao.ClinicianInformation;
import com.obbebex.android.hermione.dao.HermioneDAO;
import com.obbebex.android.hermione.dao.PatientInformation;
import com.obbebex.android.hermione.dao.StudyInformation;
import com.obbebex.android.hermione.socket.BroadCastSender;
import com.obbebex.android.hermione.socket.ControlSocket;
import com.obbebex.android.hermione.socket.DicomServerInfo;
import com.obbebex.android.hermione.socket.ScanDataListenerThread;
import com.obbebex.android.hermione.socket.packets.DopplerParam;
import com.obbebex.android.hermione.utils.DEFINE;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * State shared by every screen, and the small helpers that go with it.
 */
public class GlobalVars {
	// device / connection / session
	public static int devType;
	public static int AppMode = 0; // 0 = this app, 1 = veterinary build
	public static int probetype = -1;
	public static boolean isReady, isLive = false, isClient, isAssigned, isLogin, isDevmode = false, isActMgr;
	public static boolean MainAlive, isMainPause, isAppPause;
	public static long AppPauseTime, pausetime, time, startt, CaptureTime;
	public static boolean isPlayer, isPlaying, isInterval, isFreezeReady, isDopplerEnable, isMultiFocusEnable;
	public static boolean isAmode, isHcmHcp, isAllowEmail, isPACSReachable;
	public static String battery = "0", battery_volt = "", temperature = "", framerate = "";
	public static int rssi, fps, available, thermalidx;
	public static String device_name = "", mac = "", ssid = "", ssid_key = "", mode = "", encode_mode = "";
	public static String fw_version = "", fw_date = "", fw_pname = "", HWBVersion = "";
	public static byte[] chipId, chipVersion, SessionId;
	public static String server, port, userid, userpw, xcap, value;
	public static int txt_proctime;

	// acquisition, first-run values as a new UserPreset has them
	public static double depth = 17;
	public static int fl = 8, dr = 72, gain = 128, freqIdx = 2;
	public static int[] tgc = { 52, 59, 63, 65 };
	/**
	 * The backup starts as a clone rather than an alias, so writes into tgc elements never reach
	 * it. backupVars and restoreVars clone again for the same reason.
	 */
	public static int[] tgcb = tgc.clone();
	public static int lines = 128, samples = 1024, linesb, samplesb;
	public static boolean isChangeDensity, is256, is512, chk_1024, lap1024, scaled1024;
	public static int txt_lap1024;
	/**
	 * This is the first image row of the depth range. Together with totlen 340, the range ends at
	 * row 427, the span that getDefaultScale's comment relies on.
	 */
	public static int pixel_start = 87;
	public static float totlen = 340f;
	public static int BnWth;

	// display and post-processing
	public static int bright = 0;
	/**
	 * These defaults sit at the middle of both sliders: progress 50 gives bright 0 in SetBright
	 * and contrast 1.0 in SetContrast.
	 */
	public static float contrast = 1.0f, gamma = 1.0f, sigmoid = 0.0f, sigcenter = 0.5f;
	public static int gammaid;
	public static int[] graymap;
	public static int[] graymap2 = new int[256];
	public static int graymapid, grayMin = 0, grayMax = 255;
	public static boolean grayUseOffsetMin, grayUseOffsetMax, useGraymap = false;
	public static int[] rgba, rgbaORG, histcount;
	public static float[] dumpdata;
	public static boolean isReverse, isBnh, prebnw, isHeq, isFilter1, isFilterBitmap, isAntiAliasing, isDithering;
	public static boolean isPreFilter, isSame;
	public static int filteridx, faveIdx, FavVal;
	public static boolean isFave;
	/**
	 * Holds four bytes with AveProg / 100 as a little-endian float, filled by setFaveSetting.
	 */
	public static byte[] AveAlpha;
	public static int AveProg;
	public static boolean isAnistropic;
	public static int iter, smiter, edgeheight;
	public static float dt, a1, a2;
	public static boolean isKYUAD;
	public static int kyuiter, kyusmiter, kyudepth;
	public static float kyuparam;
	public static boolean isBilateral = false;
	public static int biiter, bifwidth;
	public static float bisigdomain, bisigrange;
	public static boolean isNLM, isNLM2;
	public static int nlmH, nlmTw, nlmSw;
	/**
	 * setFilterSetting writes all three levels together from one preset index.
	 */
	public static int txt_py1_h, txt_py1_tw, txt_py1_sw, txt_py1_w, txt_py1_g;
	public static int txt_py2_h, txt_py2_tw, txt_py2_sw, txt_py2_w, txt_py2_g;
	public static int txt_py3_h, txt_py3_tw, txt_py3_sw, txt_py3_w, txt_py3_g;
	// one-byte device options, only [0] is used
	public static byte[] EnableBWF = new byte[1], DCR = new byte[1], DTGC = new byte[1];
	public static byte[] Lateral_black = new byte[1], Lateral_black_rt = new byte[1], Lateral_black_th = new byte[1];
	public static byte[] Lateral_white = new byte[1], Lateral_white_rt = new byte[1], Lateral_white_th = new byte[1];
	public static byte[] Axial_black = new byte[1], Axial_black_rt = new byte[1], Axial_black_th = new byte[1];
	public static byte[] Axial_white = new byte[1], Axial_white_rt = new byte[1], Axial_white_th = new byte[1];

	// Doppler
	public static DopplerParam dopplerParam = new DopplerParam();
	public static Bitmap dopBitmap;

	// screen geometry, zoom and overlays
	public static DisplayMetrics metrics;
	public static float density;
	public static int densityDPI;
	/**
	 * Until getDefaultScale runs, scale 1 and extScale 0 describe a 1:1 view with no user zoom.
	 */
	public static float scale = 1f, extScale = 0f;
	public static float fx, fy, mx, my, dy;
	public static float glWidth, glHeight, glfx, glfy;
	public static boolean isZoomed;
	public static int surfacex, surfacey;
	public static Rect patient_rect;
	public static float rLeft, rTop, rRight, rBot;
	public static float diag_width;
	public static int diag_height, sider_width;
	public static float mesuremove_x, mesuremove_y;

	// UI references
	public static Handler scanHanlder, controlHander, FwUpHandler;
	public static Activity currentAct;
	public static ActivityRegister am = new ActivityRegister();

	// patients, studies, DICOM
	public static HermioneDAO dao;
	public static PatientInformation patientInfo, patientInfob, patientInfos;
	public static ApplicationInformation appInfo;
	public static ClinicianInformation clinicianInfo;
	public static DicomServerInfo serverInfo = new DicomServerInfo();
	public static String DicomDirPath;
	public static List<WorkItem> arrWorkItem;
	public static WorkItem currWorkItem;
	public static ArrayList<WorkItem> sendWorkItem;
	public static File NewSnapshot;
	public static boolean exDicom = false, exMp4 = true;
	public static boolean isSnapAdd, isSnapShot, isCapture, isCaptureMulti;
	public static String filename;

	// sockets, threads, native decoder
	public static ControlSocket controlSocket;
	public static ScanDataListenerThread scanThread;
	public static BroadCastSender broadsender;
	public static ImageDecoder jni;

	// presets [probetype][app][user]
	public static ArrayList<ArrayList<ArrayList<UserPreset>>> arrPreset = new ArrayList<ArrayList<ArrayList<UserPreset>>>();
	/**
	 * curr_preset_app and curr_preset_user index the second and third levels of arrPreset.
	 */
	public static int curr_preset_app, curr_preset_user, preset_mode;

	// fetal tables, rows of {measurement, weeks}
	public static ArrayList<float[]> arrHC, arrAC, arrBPD, arrFL, arrCRL, arrEFW;

	// recording and storage
	public static File fileCacheItem;
	public static RandomAccessFile fOutputStream;
	public static boolean isRecording, isRecordingb;
	public static long recordSize, currRecSize, recordstart, freeSize, usedSize;

	// taken by backupVars
	private static boolean isBackedUp, isReverseb;
	private static int drb, flb;
	private static double depthb;

	public static String byteArrayToHex(byte[] ba) {
		StringBuilder sb = new StringBuilder();
		if (ba != null) {
			// Each byte becomes two lowercase hex digits and a space, trailing space included. The
			// masks drop the sign extension of negative bytes, so {0x0A, (byte) 0xFF} gives "0a ff
			// ". A null array gives "".
			for (byte b : ba) sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16)).append(' ');
		}
		return sb.toString();
	}

	// little-endian; missing high bytes count as 0
	public static short byteArrayToShortL(byte[] b) {
		int v = 0;
		// The loop walks from the highest index down, so b[0] ends up in the low byte: {0x34,
		// 0x12} gives 0x1234. Bytes past the second are ignored, an empty array gives 0, and a
		// null array throws.
		for (int i = Math.min(b.length, 2) - 1; i >= 0; i--) v = (v << 8) | (b[i] & 0xff);
		return (short) v;
	}

	public static int byteArrayToIntL(byte[] b) {
		int v = 0;
		// This works like the short version with up to four bytes. For example, {1} gives 1 and
		// {0, 0, 0, (byte) 0x80} gives Integer.MIN_VALUE.
		for (int i = Math.min(b.length, 4) - 1; i >= 0; i--) v = (v << 8) | (b[i] & 0xff);
		return v;
	}

	public static byte[] shortToByteArrayL(short s) {
		// Puts the low byte first, the inverse of byteArrayToShortL: 0x1234 gives {0x34, 0x12}.
		return new byte[] { (byte) s, (byte) (s >> 8) };
	}

	public static byte[] intToByteArrayL(int v) {
		// The casts keep only the low eight bits of each shift, so the arithmetic shift of a
		// negative value does no harm.
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	public static boolean isEmail(String s) {
		return s != null && Patterns.EMAIL_ADDRESS.matcher(s).matches();
	}

	// digits only and small enough for Long.valueOf
	public static boolean isNumber(String s) {
		// The regex rejects signs, spaces and the empty string. parseLong then rejects digit
		// strings above Long.MAX_VALUE, such as "9223372036854775808". Leading zeros pass.
		if (s == null || !s.matches("[0-9]+")) return false;
		try {
			Long.parseLong(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	// Wi-Fi key: letters and digits only, with at least one of each (length is checked by the caller)
	public static boolean validatePassword(String key) {
		// All three patterns must match: "abc123" passes, while "abcdef" (no digit) and "abc-12"
		// (a symbol) fail. An empty key fails because + needs one character.
		return key != null && key.matches("[A-Za-z0-9]+") && key.matches(".*[A-Za-z].*") && key.matches(".*[0-9].*");
	}

	public static boolean Ping(String host) {
		try {
			// Blocks for the name lookup plus up to 1000 ms. Any exception, including an unknown
			// host, is logged and returns false.
			return InetAddress.getByName(host).isReachable(1000);
		} catch (Exception e) {
			Log.e("TimeCheck", "Ping " + host + ": " + e);
			return false;
		}
	}

	public static boolean copyFile(File src, String dstPath) {
		// The length check runs only when Utils.copyFile reports success, so true needs both the
		// copy result and equal sizes.
		return Utils.copyFile(src, dstPath) && new File(dstPath).length() == src.length();
	}

	/**
	 * Failures are logged, not thrown. The input stream is closed in every case, so the caller
	 * must not reuse it.
	 */
	public static void copyFileFromStream(InputStream in, String dstPath) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(dstPath);
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		} catch (IOException e) {
			Log.e("TimeCheck", "copyFileFromStream " + dstPath + ": " + e);
		} finally {
			try {
				in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// Offsets in pixels of a w x h image <-> percent of its size.
	public static float[] getPositionToPercent(float w, float h, float x, float y) {
		// Float division means a zero w or h gives Infinity or NaN instead of throwing. For
		// example, w 200 and x 50 give 25.
		return new float[] { x * 100f / w, y * 100f / h };
	}

	public static float[] getPercentToPosition(float w, float h, float px, float py) {
		return new float[] { px * w / 100f, py * h / 100f };
	}

	public static int GetValToPer(int max, int val) {
		// For example, max 255 and val 128 give 50.19, which rounds to 50.
		return Math.round(val * 100f / max);
	}

	public static int GetPerToVal(int max, int per) {
		// per * max is multiplied as an int before the float division. max 255 and per 50 give
		// 127.5, which rounds to 128, so 128 survives the round trip through GetValToPer.
		return Math.round(per * max / 100f);
	}

	// Slider 0..100: bright = progress - 50, contrast = 0.5 + progress / 100 (0.5..1.5).
	public static String SetBright(int progress) {
		// Progress 0..100 yields bright -50..50.
		bright = progress - 50;
		return GetBrightString();
	}

	public static String SetContrast(int progress) {
		// For example, progress 25 gives 0.75.
		contrast = (progress + 50) / 100f;
		return GetContrastString();
	}

	public static String GetBrightString() {
		return "" + bright;
	}

	public static String GetContrastString() {
		return "" + contrast;
	}

	public static int GetBrightProgress() {
		// This inverts SetBright. A bright value set elsewhere outside -50..50 is clamped to an
		// end of the slider.
		return Math.max(0, Math.min(100, bright + 50));
	}

	public static int GetContrastProgress() {
		// Rounding absorbs float error, so a contrast set by SetContrast maps back to the same
		// progress: 0.75 gives 75, minus 50 is 25.
		return Math.max(0, Math.min(100, Math.round(contrast * 100) - 50));
	}

	// The scan view draws the 512 rows of the frame over scale times its height: the shorter screen
	// side in dp over 512, from 1 up to 1.4, where the depth (rows 87..427) still fits in the view.
	// extScale is the part of that above 1:1, so scale - extScale is the user's zoom (1 = not zoomed).
	public static void getDefaultScale(int shorterSide) {
		// metrics must already be set. For example, a 1080 px side at density 3 is 360 dp, and 360
		// / 512 = 0.70 clamps to scale 1 with extScale 0. A 1600 px side at density 2 is 800 dp,
		// giving 1.56, clamped to 1.4 with extScale 0.4.
		scale = Math.max(1f, Math.min(1.4f, shorterSide / metrics.density / DEFINE.IMAGE_SIZE));
		extScale = scale - 1f;
	}

	// Filter preset 0 (none) .. 6 (strongest) for the three pyramid levels; with isSame every
	// level takes the level 1 values.
	public static void setFilterSetting(int idx) {
		// Out-of-range indexes are clamped, so 9 acts as 6. For example, idx 4 gives h values 12,
		// 8 and 4, w 4 and txt_lap1024 6.
		int s = Math.max(0, Math.min(6, idx));
		txt_py1_h = 3 * s;
		txt_py1_tw = txt_py2_tw = txt_py3_tw = 7;
		txt_py1_sw = txt_py2_sw = txt_py3_sw = 21;
		txt_py1_g = txt_py2_g = txt_py3_g = 3;
		txt_py1_w = txt_py2_w = txt_py3_w = s;
		// isSame is read only at call time, so changing it later takes effect only on the next
		// call.
		txt_py2_h = isSame ? txt_py1_h : 2 * s;
		txt_py3_h = isSame ? txt_py1_h : s;
		txt_lap1024 = 10 - s;
	}

	// Frame-average preset 0..3: alpha 0.1..0.4, kept as the manual alpha slider keeps it.
	public static void setFaveSetting(int idx) {
		// For example, idx 2 gives AveProg 30 and alpha 0.3.
		AveProg = 10 * (Math.max(0, Math.min(3, idx)) + 1);
		// A ByteBuffer starts big-endian, so the order has to be set before putFloat.
		AveAlpha = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(AveProg / 100f).array();
	}

	// Imaging settings a player may overwrite from a file.
	public static void backupVars() {
		// Snapshots only dr, fl, depth, isReverse and tgc, and marks the snapshot as valid.
		drb = dr;
		flb = fl;
		depthb = depth;
		isReverseb = isReverse;
		tgcb = tgc.clone();
		isBackedUp = true;
	}

	public static void restoreVars() {
		// Without a prior backup the private copies still hold 0 and false, which would wipe dr,
		// fl and depth. isBackedUp is never cleared, so every later call reapplies the last
		// snapshot.
		if (!isBackedUp) return;
		dr = drb;
		fl = flb;
		depth = depthb;
		isReverse = isReverseb;
		// Cloning again keeps the backup untouched by later edits to tgc, so it can be restored
		// more than once.
		tgc = tgcb.clone();
	}

	public static void backupPinfo() {
		// Copies the reference, not the object, so setters called on patientInfo afterwards also
		// change what restorePinfo brings back.
		patientInfob = patientInfo;
	}

	public static void restorePinfo() {
		patientInfo = patientInfob;
	}

	// CSV asset: rows "measurement,weeks" (mm, or g for EFW), ascending; other lines are skipped.
	public static void readFetal(ArrayList<float[]> table, String name, Context ctx) {
		try {
			// Rows are appended without clearing the table, so reading into the same list twice
			// doubles every row.
			BufferedReader br = new BufferedReader(new InputStreamReader(ctx.getAssets().open(name)));
			String line;
			while ((line = br.readLine()) != null) {
				String[] col = line.split(",");
				try {
					// A missing second column throws ArrayIndexOutOfBoundsException and a
					// non-number throws NumberFormatException. Both are RuntimeExceptions, so that
					// line is skipped. Columns after the second are ignored.
					table.add(new float[] { Float.parseFloat(col[0].trim()), Float.parseFloat(col[1].trim()) });
				} catch (RuntimeException e) {
					// header or blank line
				}
			}
			br.close();
		} catch (IOException e) {
			// If the asset is missing or reading fails, the table keeps any rows already added.
			Log.e("TimeCheck", "readFetal " + name + ": " + e);
		}
	}

	// Gestational age in weeks, interpolated between rows; -1 outside the table.
	public static float getFetalData(ArrayList<float[]> table, double value) {
		// A null table or one with fewer than two rows gives -1.
		for (int i = 1; table != null && i < table.size(); i++) {
			float[] a = table.get(i - 1), b = table.get(i);
			// Pairs whose measurement does not rise are skipped, which avoids a zero divisor. A
			// value equal to a row's measurement matches the earlier pair first. For example, rows
			// {40, 20} and {50, 22} with value 45 give 20 + 5 * 2 / 10 = 21.
			if (b[0] > a[0] && value >= a[0] && value <= b[0]) {
				return (float) (a[1] + (value - a[0]) * (b[1] - a[1]) / (b[0] - a[0]));
			}
		}
		return -1;
	}

	// Gives the patient a study (new UID if it has none), writes its study file
	// DicomDirPath + studyID and records it in study_info. Returns the file's path.
	public static String CreateStudyInfo(PatientInformation pinfo) {
		if (pinfo.getStudyID() == null || pinfo.getStudyID().isEmpty()) {
			UUID u = UUID.randomUUID();
			byte[] b = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
			// Takes the DICOM UUID-derived form, root 2.25 followed by the 128-bit UUID as an
			// unsigned decimal. The signum 1 keeps BigInteger from reading a high first bit as a
			// minus sign.
			pinfo.setStudyID("2.25." + new BigInteger(1, b));
			// A record ID of 0 skips the database update, leaving the new ID only on the object.
			if (dao != null && pinfo.getRecordID() != 0) dao.updatePatientInfo(pinfo);
		}
		// DicomDirPath is joined without a separator, so it needs its trailing slash.
		String path = DicomDirPath + pinfo.getStudyID();
		Date now = new Date();
		WorkItem wi = new WorkItem();
		wi.StudyPID = pinfo.getStudyID();
		wi.PatientID = pinfo.getPatientID();
		wi.PatientName = pinfo.getName();
		wi.AnimalName = pinfo.getAnimalName();
		// "0" maps to M, "1" to F, and anything else, null included, to O. Calling equals on the
		// constant avoids a null dereference.
		wi.Gender = "0".equals(pinfo.getGender()) ? "M" : "1".equals(pinfo.getGender()) ? "F" : "O";
		// Locale.US keeps ASCII digits whatever the device locale is.
		wi.BirthDate = pinfo.getDob() == null ? "" : new SimpleDateFormat("yyyyMMdd", Locale.US).format(pinfo.getDob());
		wi.Operator = pinfo.getClinician();
		wi.Description = "";
		// Date and time come from the same Date, so they can never straddle midnight.
		wi.StartDate = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
		wi.StartTime = new SimpleDateFormat("HHmmss", Locale.US).format(now);
		// jni must be set, or this throws before any study record is written.
		jni.CreateNewDicom(wi, path);
		if (dao != null) {
			StudyInformation si = new StudyInformation();
			si.setPath(path);
			si.setPID(wi.PatientID);
			si.setPatientName(wi.PatientName);
			si.setPetName(wi.AnimalName);
			si.setStudyName(wi.Description);
			si.setStudyID(wi.StudyPID);
			// The first series ID is the study UID with ".1" appended.
			si.setSeries1ID(wi.StudyPID + ".1");
			dao.createStudyInfo(si);
		}
		return path;
	}

	public static PatientInformation CreateStudyInfo2(PatientInformation pinfo) {
		// Discards the path and returns the same object, which now carries the study ID.
		CreateStudyInfo(pinfo);
		return pinfo;
	}
}
