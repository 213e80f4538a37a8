/*
 * Stand-in for the native library bs_hermione (outside code that can't be had): its JNI functions
 * (stubs/bs_hermione/bs_hermione.c) forward each native of ImageDecoder the app calls to the static
 * method here with the same name and arguments. The state is global, as in the library.
 */
package bshermione;

import android.graphics.Bitmap;

import com.obbebex.android.hermione.socket.DicomServerInfo;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.hermionedroid_s3ph1r0th.SendItem;
import com.obbebex.hermionedroid_s3ph1r0th.WorkItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BsHermione {
	static final String TAG = "BsHermione";
	// the colour box is kept in the 128 scan lines of the device's Doppler grid
	static final int BOX_LINES = 128;
	// lateral distance between scan lines, sets the image width against the depth
	static final float LINE_PITCH_CM = 0.03f;

	// geometry of the last decoded frame (the app's 1024-sample, 10 cm frame until then)
	static int lines = 128, samples = 1024, depth = 10;
	static boolean reverse;
	// colour box: scan lines and depth in tenths of the depth unit
	static int boxStartLine, boxEndLine, boxStartDepth, boxEndDepth, steer;
	static boolean dopplerOn, drawDoppler;

	static int adIter, adSmIter, adSlices, kyuBlock, kyuFrames, kyuIter, biFrames, biFactor;
	static float adDt, adA1, adA2, kyuSigma, biPos, biSigma;
	static boolean kyuOn, biOn;

	static DicomServerInfo server;
	static ArrayList<Map<Integer, byte[]>> workList = new ArrayList<Map<Integer, byte[]>>();

	static String multiStudy;
	static File multiFrames;
	static int multiCount, multiCols, multiRows;
	static float multiRange;

	static void onLoad() {
		nu.pattern.OpenCV.loadLocally();
	}

	public static byte[] BnH(byte[] cdata, int ocs, int ose, int dbgLev) {
		return Arrays.copyOf(cdata, ocs * ose);
	}

	// x, y, width, height of the echo image inside the ln x ln picture: depth runs down 340 of
	// 512 rows from row 87 (the app's ruler), the lines across at the same scale
	static int[] imageRect(int ln) {
		float h = 340f * ln / 512f;
		int w = depth > 0 ? (int) Math.min(ln, h * lines * LINE_PITCH_CM / depth) : (int) h;
		return new int[] {(ln - w) / 2, (int) (87f * ln / 512f), Math.max(w, 1), (int) h};
	}

	public static byte[] decodeImageByteArrayPlasmaNew(int a, Bitmap bmp, int ln, byte[] CDATA,
			int number_of_lines, int number_of_samples, int DepthPixel, boolean samsys, int[] gMap_in,
			int MapOffset, int MapCeiling, boolean gMapFlag, float lgain, float lceil, int dbSize, boolean dual) {
		int[] lut = new int[256];
		for (int i = 0; i < 256; i++) {
			int v;
			if (gMapFlag && gMap_in != null && gMap_in.length > i) {
				v = gMap_in[i];
			} else {
				v = (int) Math.floor((0.5 + lceil * (256 * Math.pow(i / 255.0, lgain) / 255 - 0.5)) * 255) + dbSize;
				v = Math.max(MapOffset, Math.min(MapCeiling, v));
			}
			lut[i] = Math.max(0, Math.min(255, v));
		}
		int[] r;
		synchronized (BsHermione.class) {
			lines = number_of_lines;
			samples = number_of_samples;
			depth = a;
			reverse = samsys;
			r = imageRect(ln);
		}
		byte[] out = new byte[ln * ln];
		for (int y = r[1]; y < r[1] + r[3] && y < ln; y++) {
			int s = (y - r[1]) * number_of_samples / r[3];
			for (int x = r[0]; x < r[0] + r[2]; x++) {
				int l = (x - r[0]) * number_of_lines / r[2];
				if (samsys)
					l = number_of_lines - 1 - l;
				int i = l * number_of_samples + s;
				out[y * ln + x] = (byte) lut[i < CDATA.length ? CDATA[i] & 0xff : 0];
			}
		}
		if (bmp != null) {
			int w = Math.min(ln, bmp.getWidth()), h = Math.min(ln, bmp.getHeight());
			int[] px = new int[w * h];
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					px[y * w + x] = 0xff000000 | (out[y * ln + x] & 0xff) * 0x010101;
			synchronized (BsHermione.class) {
				// a box the probe never sized is not drawn
				if (drawDoppler && dopplerOn && depth > 0 && boxEndLine > boxStartLine && boxEndDepth > boxStartDepth) {
					int x0 = r[0] + boxStartLine * r[2] / BOX_LINES, x1 = r[0] + boxEndLine * r[2] / BOX_LINES;
					if (samsys) {
						int t = 2 * r[0] + r[2] - x1;
						x1 = 2 * r[0] + r[2] - x0;
						x0 = t;
					}
					int y0 = r[1] + boxStartDepth * r[3] / (depth * 10), y1 = r[1] + boxEndDepth * r[3] / (depth * 10);
					for (int y = Math.max(y0, 0); y <= y1 && y < h; y++)
						for (int x = Math.max(x0, 0); x <= x1 && x < w; x++)
							if (x == x0 || x == x1 || y == y0 || y == y1)
								px[y * w + x] = 0xffffff00;
				}
			}
			bmp.setPixels(px, 0, w, 0, 0, w, h);
		}
		return out;
	}

	static int clamp(int v, int lo, int hi) {
		return Math.max(lo, Math.min(hi, v));
	}

	static int tenthsToSamples(int t) {
		return depth > 0 ? t * samples / (depth * 10) : 0;
	}

	// angle/PRF: the touch as fractions of the picture; invert false only tests for a hit,
	// true moves the box there. Returns {hit or x taken, start line, start sample}.
	public static synchronized int[] setDopplerParams(float angle, float PRF, boolean colar, boolean invert, int index) {
		dopplerOn = colar;
		steer = index;
		int[] r = imageRect(512);
		int line = (int) Math.floor((angle * 512 - r[0]) * BOX_LINES / r[2]);
		if (reverse)
			line = BOX_LINES - 1 - line;
		int tenth = (int) Math.floor((PRF * 512 - r[1]) * depth * 10 / r[3]);
		int ok;
		if (!invert) {
			ok = colar && line >= boxStartLine && line <= boxEndLine && tenth >= boxStartDepth && tenth <= boxEndDepth ? 1 : 0;
		} else {
			ok = line >= 0 && line < BOX_LINES ? 1 : 0;
			int w = boxEndLine - boxStartLine, h = boxEndDepth - boxStartDepth;
			if (ok == 1) {
				boxStartLine = clamp(line - w / 2, 0, BOX_LINES - 1 - w);
				boxEndLine = boxStartLine + w;
			}
			boxStartDepth = clamp(tenth - h / 2, 0, Math.max(0, depth * 10 - h));
			boxEndDepth = boxStartDepth + h;
		}
		return new int[] {ok, boxStartLine, tenthsToSamples(boxStartDepth)};
	}

	public static synchronized void setDrawDoppler(boolean colar) {
		drawDoppler = colar;
	}

	// keeps the box inside the scan lines for the new steering; {start line, start sample, width}
	public static synchronized int[] adjustColorBox(int w) {
		steer = w;
		int width = clamp(boxEndLine - boxStartLine, 0, BOX_LINES - 1);
		boxStartLine = clamp(boxStartLine, 0, BOX_LINES - 1 - width);
		boxEndLine = boxStartLine + width;
		int h = boxEndDepth - boxStartDepth;
		boxStartDepth = Math.max(0, boxStartDepth);
		boxEndDepth = boxStartDepth + h;
		return new int[] {boxStartLine, tenthsToSamples(boxStartDepth), width};
	}

	// the device's box: start line, start depth, end line, end depth (bytes)
	public static synchronized void moveColorBox(int dx, int dy, int img_width, int img_height) {
		boxStartLine = dx & 0xff;
		boxStartDepth = dy & 0xff;
		boxEndLine = img_width & 0xff;
		boxEndDepth = img_height & 0xff;
	}

	public static synchronized void setADParams(int anisiter, int plusminus, float anis_T, float anis_g, float dataMax, int slice_num) {
		adIter = anisiter;
		adSmIter = plusminus;
		adDt = anis_T;
		adA1 = anis_g;
		adA2 = dataMax;
		adSlices = slice_num;
	}

	public static synchronized void setKYUParams(boolean kyParam, int blocksize, int frmcnt, int iterations, float sigma_noise) {
		kyuOn = kyParam;
		kyuBlock = blocksize;
		kyuFrames = frmcnt;
		kyuIter = iterations;
		kyuSigma = sigma_noise;
	}

	public static synchronized void setBIParams(boolean biParam, int frmcnt, int biFactor, float biPos, float biSigma) {
		biOn = biParam;
		biFrames = frmcnt;
		BsHermione.biFactor = biFactor;
		BsHermione.biPos = biPos;
		BsHermione.biSigma = biSigma;
	}

	// img: RGB rows of ns x nl; mac: the study file; range: depth per pixel
	public static SendItem DicomSaveWorkItem(byte[] img, String path, String mac, boolean cbf, int ns, int nl, float range) {
		try {
			byte[] px = Arrays.copyOf(img, ns * nl * 3);
			return Dicom.save(path, mac, ns, nl, 0, range, new java.io.ByteArrayInputStream(px));
		} catch (IOException e) {
			Log.e(TAG, "DicomSaveWorkItem", e);
			return null;
		}
	}

	public static synchronized void DicomSaveMultiInit(String path, String ID, float spcx, int frmCnt) {
		endMulti();
		multiStudy = ID;
		multiRange = spcx;
	}

	// mac is the directory and path the study file here
	public static synchronized SendItem DicomSaveMultiAdd(byte[] img, int ns, int nl, int frmcnt, float range, String mac, String path) {
		try {
			if (multiFrames == null) {
				multiFrames = File.createTempFile("frames", null);
				multiCols = ns;
				multiRows = nl;
			}
			if (multiStudy == null)
				multiStudy = path;
			multiRange = range;
			FileOutputStream os = new FileOutputStream(multiFrames, true);
			try {
				os.write(Arrays.copyOf(img, multiCols * multiRows * 3));
			} finally {
				os.close();
			}
			multiCount++;
		} catch (IOException e) {
			Log.e(TAG, "DicomSaveMultiAdd", e);
		}
		return null;
	}

	public static synchronized SendItem DicomSaveMultiFinish(String ID) {
		SendItem item = null;
		if (multiCount > 0) {
			try {
				InputStream in = new FileInputStream(multiFrames);
				try {
					item = Dicom.save(ID, multiStudy, multiCols, multiRows, multiCount, multiRange, in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "DicomSaveMultiFinish", e);
			}
		}
		endMulti();
		return item;
	}

	static void endMulti() {
		if (multiFrames != null)
			multiFrames.delete();
		multiFrames = null;
		multiStudy = null;
		multiCount = 0;
	}

	public static synchronized void DicomServerInit(DicomServerInfo dsiin) {
		DicomServerInfo s = new DicomServerInfo();
		s.DicomServerURL = dsiin.DicomServerURL;
		s.DicomServerPort = dsiin.DicomServerPort;
		s.DicomServerAeTitle = dsiin.DicomServerAeTitle;
		s.WorkServerURL = dsiin.WorkServerURL;
		s.WorkServerPort = dsiin.WorkServerPort;
		s.WorkServerAeTitle = dsiin.WorkServerAeTitle;
		server = s;
	}

	public static synchronized void DicomServerDestroy() {
		server = null;
		workList.clear();
		endMulti();
	}

	static synchronized DicomServerInfo server() {
		return server;
	}

	// C-ECHO to the storage server
	public static boolean DicomServerTest() {
		DicomServerInfo s = server();
		return s != null && Dicom.run(null, "echoscu", "-to", "5", "-ta", "10", "-td", "10",
				"-aec", s.DicomServerAeTitle, s.DicomServerURL, "" + s.DicomServerPort) == 0;
	}

	// C-STORE of the file at ID
	public static boolean DicomSend(String ID) {
		DicomServerInfo s = server();
		if (s == null || !new File(ID).isFile())
			return false;
		StringBuilder out = new StringBuilder();
		return Dicom.run(out, "storescu", "-v", "-to", "5", "-ta", "10", "-td", "30",
				"-aec", s.DicomServerAeTitle, s.DicomServerURL, "" + s.DicomServerPort, ID) == 0
				&& (out.indexOf("Store Response (Success") >= 0 || out.indexOf("Store Response (Warning") >= 0);
	}

	// modality worklist C-FIND; idx of each item is its place in the list kept for setWorkItem
	public static ArrayList<WorkItem> getWorkList() {
		ArrayList<WorkItem> items = new ArrayList<WorkItem>();
		DicomServerInfo s = server();
		if (s == null)
			return items;
		ArrayList<Map<Integer, byte[]>> found = Dicom.findWorkList(s.WorkServerURL, s.WorkServerPort, s.WorkServerAeTitle);
		for (Map<Integer, byte[]> e : found) {
			WorkItem w = new WorkItem();
			w.idx = items.size();
			w.PatientName = Dicom.str(e, 0x00100010);
			// "family" and "family^" are the same name; the app splits at the '^'
			if (w.PatientName.indexOf('^') < 0)
				w.PatientName += "^";
			w.PatientID = Dicom.str(e, 0x00100020);
			w.BirthDate = Dicom.str(e, 0x00100030);
			w.Gender = Dicom.str(e, 0x00100040);
			if (!e.containsKey(0x0020000D))
				e.put(0x0020000D, Dicom.newUid().getBytes());
			w.StudyPID = Dicom.str(e, 0x0020000D);
			w.Description = Dicom.str(e, 0x00321060);
			w.StartDate = Dicom.str(e, 0x00400002);
			w.StartTime = Dicom.str(e, 0x00400003);
			w.Operator = Dicom.str(e, 0x00400006);
			w.ExamNumber = Dicom.str(e, 0x00080050);
			items.add(w);
		}
		synchronized (BsHermione.class) {
			workList = found;
		}
		return items;
	}

	// the app passes the study file's path as mac: writes the work item's patient and study there
	public static String CreateNewDicom(WorkItem wi, String mac) {
		Map<Integer, byte[]> e = new HashMap<Integer, byte[]>();
		String[] v = { "ISO_IR 192", wi.PatientName, wi.PatientID, wi.BirthDate, wi.Gender, wi.StudyPID, wi.StartDate,
				wi.StartTime, wi.Operator, wi.Description, wi.ExamNumber };
		int[] tags = { 0x00080005, 0x00100010, 0x00100020, 0x00100030, 0x00100040, 0x0020000D, 0x00080020, 0x00080030,
				0x00080090, 0x00081030, 0x00080050 };
		for (int i = 0; i < tags.length; i++)
			if (v[i] != null)
				e.put(tags[i], v[i].getBytes(java.nio.charset.StandardCharsets.UTF_8));
		try {
			Dicom.writeStudy(new File(mac), e);
			return mac;
		} catch (IOException ex) {
			Log.e(TAG, "CreateNewDicom", ex);
			return null;
		}
	}

	// writes the study file of worklist item prio into the directory patname and returns its path
	public static synchronized String setWorkItem(int prio, String patname) {
		if (prio < 0 || prio >= workList.size())
			return null;
		Map<Integer, byte[]> e = workList.get(prio);
		File f = new File(patname, Dicom.str(e, 0x0020000D));
		try {
			Dicom.writeStudy(f, e);
			return f.getAbsolutePath();
		} catch (IOException ex) {
			Log.e(TAG, "setWorkItem", ex);
			return null;
		}
	}
}
