/*
 * Part of the stand-in for the native library bs_hermione (outside code that can't be had):
 * DICOM Part 10 files read and written by hand (explicit VR little endian), and the DICOM network
 * calls handed to dcmtk's echoscu / storescu / findscu.
 */
package bshermione;

import com.obbebex.android.hermione.utils.Log;
import com.obbebex.hermionedroid_s3ph1r0th.SendItem;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

class Dicom {
	static final String EXPLICIT_LE = "1.2.840.10008.1.2.1";
	static final String SC = "1.2.840.10008.5.1.4.1.1.7";
	static final String SC_MULTI_TRUE_COLOR = "1.2.840.10008.5.1.4.1.1.7.4";
	static final String IMPLEMENTATION_UID = "2.25.134091147592232477923740839208993058383";
	static final String LONG_VRS = "OB OD OF OL OV OW SQ SV UC UN UR UT UV";

	// patient and study attributes taken over from the study file, with their VR
	static final Map<Integer, String> STUDY = new HashMap<Integer, String>();
	static {
		int[] tags = {0x00080005, 0x00080020, 0x00080030, 0x00080050, 0x00080090, 0x00081030, 0x00100010,
				0x00100020, 0x00100030, 0x00100040, 0x00101010, 0x0020000D, 0x00200010};
		String[] vrs = {"CS", "DA", "TM", "SH", "PN", "LO", "PN", "LO", "DA", "CS", "AS", "UI", "SH"};
		for (int i = 0; i < tags.length; i++)
			STUDY.put(tags[i], vrs[i]);
	}

	static String newUid() {
		return uid(UUID.randomUUID());
	}

	static String uid(UUID u) {
		return "2.25." + new BigInteger(u.toString().replace("-", ""), 16);
	}

	static String str(Map<Integer, byte[]> e, int tag) {
		byte[] v = e.get(tag);
		if (v == null)
			return "";
		byte[] cs = e.get(0x00080005);
		boolean utf8 = cs != null && new String(cs, StandardCharsets.ISO_8859_1).contains("192");
		return new String(v, utf8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1).replace("\0", "").trim();
	}

	// elements of a Part 10 file (or a bare dataset); nested items too when deep
	static Map<Integer, byte[]> read(File f, boolean deep) throws IOException {
		byte[] b = Files.readAllBytes(f.toPath());
		Map<Integer, byte[]> out = new HashMap<Integer, byte[]>();
		int p = 0;
		// a bare dataset: explicit when a VR follows the first tag
		boolean explicit = b.length > 6 && Character.isUpperCase(b[4]) && Character.isUpperCase(b[5]);
		if (b.length > 132 && new String(b, 128, 4, StandardCharsets.ISO_8859_1).equals("DICM")) {
			Map<Integer, byte[]> meta = new HashMap<Integer, byte[]>();
			int end = (int) Math.min(b.length, 144 + u32(b, 140));
			parse(b, 132, end, true, meta, false);
			explicit = !str(meta, 0x00020010).equals("1.2.840.10008.1.2");
			p = end;
		}
		parse(b, p, b.length, explicit, out, deep);
		return out;
	}

	static int u16(byte[] b, int p) {
		return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8;
	}

	static long u32(byte[] b, int p) {
		return (u16(b, p) | (long) u16(b, p + 2) << 16) & 0xffffffffL;
	}

	// returns the position after the item or sequence delimiter that ends this level
	static int parse(byte[] b, int p, int end, boolean explicit, Map<Integer, byte[]> out, boolean deep) {
		while (p + 8 <= end) {
			int tag = u16(b, p) << 16 | u16(b, p + 2);
			p += 4;
			String vr = null;
			long len;
			if (tag >>> 16 == 0xFFFE) {
				len = u32(b, p);
				p += 4;
				if (tag != 0xFFFEE000)
					return p;
			} else if (explicit) {
				vr = new String(b, p, 2, StandardCharsets.ISO_8859_1);
				if (LONG_VRS.contains(vr)) {
					len = u32(b, p + 4);
					p += 8;
				} else {
					len = u16(b, p + 2);
					p += 4;
				}
			} else {
				len = u32(b, p);
				p += 4;
			}
			if (len == 0xffffffffL) {
				p = parse(b, p, end, explicit, deep ? out : null, deep);
				continue;
			}
			if (len > end - p)
				break;
			if (tag == 0xFFFEE000 || "SQ".equals(vr)) {
				if (deep)
					parse(b, p, p + (int) len, explicit, out, deep);
			} else if (out != null && !out.containsKey(tag) && len < 1024) {
				out.put(tag, Arrays.copyOfRange(b, p, p + (int) len));
			}
			p += len;
		}
		return p;
	}

	static void put(TreeMap<Integer, Object[]> ds, int tag, String vr, Object value) {
		byte[] v = value instanceof byte[] ? (byte[]) value : ((String) value).getBytes(StandardCharsets.ISO_8859_1);
		if (v.length % 2 != 0) {
			v = Arrays.copyOf(v, v.length + 1);
			v[v.length - 1] = (byte) (vr.equals("UI") || vr.equals("OB") ? 0 : ' ');
		}
		ds.put(tag, new Object[] {vr, v});
	}

	static void element(DataOutputStream os, int tag, String vr, long len) throws IOException {
		short16(os, tag >>> 16);
		short16(os, tag);
		os.writeBytes(vr);
		if (LONG_VRS.contains(vr)) {
			os.writeShort(0);
			int l = (int) len;
			os.writeInt(Integer.reverseBytes(l));
		} else {
			short16(os, (int) len);
		}
	}

	static void short16(DataOutputStream os, int v) throws IOException {
		os.writeShort(Short.reverseBytes((short) v));
	}

	static void write(DataOutputStream os, TreeMap<Integer, Object[]> ds) throws IOException {
		for (Map.Entry<Integer, Object[]> e : ds.entrySet()) {
			byte[] v = (byte[]) e.getValue()[1];
			element(os, e.getKey(), (String) e.getValue()[0], v.length);
			os.write(v);
		}
	}

	// preamble, "DICM" and the file meta group; the dataset follows in explicit VR little endian
	static DataOutputStream open(File f, String sopClass, String sopInstance) throws IOException {
		TreeMap<Integer, Object[]> meta = new TreeMap<Integer, Object[]>();
		put(meta, 0x00020001, "OB", new byte[] {0, 1});
		put(meta, 0x00020002, "UI", sopClass);
		put(meta, 0x00020003, "UI", sopInstance);
		put(meta, 0x00020010, "UI", EXPLICIT_LE);
		put(meta, 0x00020012, "UI", IMPLEMENTATION_UID);
		ByteArrayOutputStream group = new ByteArrayOutputStream();
		write(new DataOutputStream(group), meta);
		DataOutputStream os = new DataOutputStream(new java.io.BufferedOutputStream(new FileOutputStream(f)));
		os.write(new byte[128]);
		os.writeBytes("DICM");
		element(os, 0x00020000, "UL", 4);
		os.writeInt(Integer.reverseBytes(group.size()));
		group.writeTo(os);
		return os;
	}

	// the study's patient and study attributes; the study UID also when the file has none
	static TreeMap<Integer, Object[]> study(File f) {
		TreeMap<Integer, Object[]> ds = new TreeMap<Integer, Object[]>();
		Map<Integer, byte[]> e = new HashMap<Integer, byte[]>();
		try {
			e = read(f, false);
		} catch (IOException ex) {
			Log.e(BsHermione.TAG, "study file " + f, ex);
		}
		for (Map.Entry<Integer, byte[]> a : e.entrySet())
			if (STUDY.containsKey(a.getKey()))
				put(ds, a.getKey(), STUDY.get(a.getKey()), a.getValue());
		if (!ds.containsKey(0x0020000D)) {
			String n = f.getName();
			put(ds, 0x0020000D, "UI", n.matches("[0-9.]{1,64}") ? n : uid(UUID.nameUUIDFromBytes(n.getBytes())));
		}
		return ds;
	}

	static synchronized File newFile(String dir) {
		long t = System.currentTimeMillis();
		File f;
		while ((f = new File(dir, "I" + t)).exists())
			t++;
		return f;
	}

	// writes an RGB secondary capture of frames (0: single frame) from pixels into dir, with the
	// patient and study of the study file
	static SendItem save(String dir, String studyPath, int cols, int rows, int frames, float range, InputStream pixels) throws IOException {
		File sf = new File(studyPath);
		if (!sf.isFile())
			sf = new File(dir, studyPath);
		TreeMap<Integer, Object[]> ds = study(sf);
		String sopClass = frames > 0 ? SC_MULTI_TRUE_COLOR : SC;
		String uid = newUid();
		String studyUid = new String((byte[]) ds.get(0x0020000D)[1], StandardCharsets.ISO_8859_1).replace("\0", "");
		Date now = new Date();
		put(ds, 0x00080008, "CS", "DERIVED\\SECONDARY");
		put(ds, 0x00080016, "UI", sopClass);
		put(ds, 0x00080018, "UI", uid);
		put(ds, 0x00080023, "DA", new SimpleDateFormat("yyyyMMdd").format(now));
		put(ds, 0x00080033, "TM", new SimpleDateFormat("HHmmss").format(now));
		put(ds, 0x00080060, "CS", "US");
		put(ds, 0x00080064, "CS", "WSD");
		put(ds, 0x0020000E, "UI", studyUid + ".1");
		put(ds, 0x00200011, "IS", "1");
		put(ds, 0x00280002, "US", new byte[] {3, 0});
		put(ds, 0x00280004, "CS", "RGB");
		put(ds, 0x00280006, "US", new byte[] {0, 0});
		if (frames > 0)
			put(ds, 0x00280008, "IS", "" + frames);
		put(ds, 0x00280010, "US", new byte[] {(byte) rows, (byte) (rows >> 8)});
		put(ds, 0x00280011, "US", new byte[] {(byte) cols, (byte) (cols >> 8)});
		String mm = String.format(java.util.Locale.US, "%.6f", range * 10);
		put(ds, 0x00280030, "DS", mm + "\\" + mm);
		put(ds, 0x00280100, "US", new byte[] {8, 0});
		put(ds, 0x00280101, "US", new byte[] {8, 0});
		put(ds, 0x00280102, "US", new byte[] {7, 0});
		put(ds, 0x00280103, "US", new byte[] {0, 0});
		File f = newFile(dir);
		long len = (long) cols * rows * 3 * Math.max(frames, 1);
		DataOutputStream os = open(f, sopClass, uid);
		try {
			write(os, ds);
			element(os, 0x7FE00010, "OB", len + len % 2);
			byte[] buf = new byte[65536];
			long left = len;
			int n;
			while (left > 0 && (n = pixels.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
				os.write(buf, 0, n);
				left -= n;
			}
			os.write(new byte[(int) (left + len % 2)]);
		} finally {
			os.close();
		}
		SendItem item = new SendItem();
		item.setPath(f.getAbsolutePath());
		item.setPID(str(raw(ds), 0x00100020));
		item.setStudyID(sf.getName());
		item.setInstanceid(uid);
		return item;
	}

	static Map<Integer, byte[]> raw(TreeMap<Integer, Object[]> ds) {
		Map<Integer, byte[]> e = new HashMap<Integer, byte[]>();
		for (Map.Entry<Integer, Object[]> a : ds.entrySet())
			e.put(a.getKey(), (byte[]) a.getValue()[1]);
		return e;
	}

	// a study file from a worklist entry: its patient and study attributes, no image
	static void writeStudy(File f, Map<Integer, byte[]> e) throws IOException {
		Map<Integer, byte[]> s = new HashMap<Integer, byte[]>(e);
		if (e.containsKey(0x00321060))
			s.put(0x00081030, e.get(0x00321060));
		if (e.containsKey(0x00400002)) {
			s.put(0x00080020, e.get(0x00400002));
			s.put(0x00080030, e.get(0x00400003));
		}
		if (e.containsKey(0x00401001))
			s.put(0x00200010, e.get(0x00401001));
		TreeMap<Integer, Object[]> ds = new TreeMap<Integer, Object[]>();
		for (Map.Entry<Integer, byte[]> a : s.entrySet())
			if (STUDY.containsKey(a.getKey()) && a.getValue() != null)
				put(ds, a.getKey(), STUDY.get(a.getKey()), a.getValue());
		String uid = newUid();
		put(ds, 0x00080016, "UI", SC);
		put(ds, 0x00080018, "UI", uid);
		DataOutputStream os = open(f, SC, uid);
		try {
			write(os, ds);
		} finally {
			os.close();
		}
	}

	// runs a dcmtk tool; its exit status, or -1 when it could not run or timed out
	static int run(StringBuilder out, String... cmd) {
		File log = null;
		try {
			log = File.createTempFile("dcmtk", ".log");
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
			if (!p.waitFor(60, TimeUnit.SECONDS)) {
				p.destroyForcibly();
				return -1;
			}
			String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1);
			if (out != null)
				out.append(text);
			if (p.exitValue() != 0)
				Log.e(BsHermione.TAG, cmd[0] + ": " + text);
			return p.exitValue();
		} catch (Exception e) {
			Log.e(BsHermione.TAG, cmd[0], e);
			return -1;
		} finally {
			if (log != null)
				log.delete();
		}
	}

	// modality worklist C-FIND; each response's attributes, sequence items flattened
	static ArrayList<Map<Integer, byte[]>> findWorkList(String host, int port, String aet) {
		ArrayList<Map<Integer, byte[]>> found = new ArrayList<Map<Integer, byte[]>>();
		File dir = null;
		try {
			dir = Files.createTempDirectory("worklist").toFile();
			String sps = "(0040,0100)[0].";
			if (run(null, "findscu", "-W", "-to", "5", "-ta", "10", "-td", "30", "-aec", aet,
					"-X", "-od", dir.getPath(), "-k", "0008,0005", "-k", "0008,0050", "-k", "0008,0090",
					"-k", "0010,0010", "-k", "0010,0020", "-k", "0010,0030", "-k", "0010,0040",
					"-k", "0020,000D", "-k", "0032,1060", "-k", "0040,1001", "-k", sps + "(0008,0060)",
					"-k", sps + "(0040,0002)", "-k", sps + "(0040,0003)", "-k", sps + "(0040,0006)",
					host, "" + port) == 0) {
				String[] names = dir.list();
				Arrays.sort(names);
				for (String n : names)
					found.add(read(new File(dir, n), true));
			}
		} catch (IOException e) {
			Log.e(BsHermione.TAG, "findscu", e);
		} finally {
			if (dir != null) {
				for (File f : dir.listFiles())
					f.delete();
				dir.delete();
			}
		}
		return found;
	}
}
