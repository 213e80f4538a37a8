/*
 * Static helpers for byte arrays (reversal, big-endian decoding, pattern search), a
 * point-near-segment test, yyyy-MM-dd formatting and parsing, deriving a snapshot's MP4 name, and
 * copying a file. Each date method builds its own SimpleDateFormat, so no formatter is shared
 * between calls.
 */
package com.obbebex.android.hermione.utils;

import android.graphics.Point;

import com.obbebex.android.hermione.dao.SnapshotInformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
	static final String SQL_DATE = "yyyy-MM-dd";

	public static byte[] reverse(byte[] data) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			out[i] = data[data.length - 1 - i];
		}
		return out;
	}

	// Big-endian.
	public static int byteArrayToInt(byte[] b) {
		// Reads the first 4 bytes, so {0,0,1,2} gives 258. A shorter array throws
		// BufferUnderflowException.
		return ByteBuffer.wrap(b).getInt();
	}

	public static short byteArrayToShort(byte[] b) {
		return ByteBuffer.wrap(b).getShort();
	}

	public static int indexOf(byte[] data, byte[] pattern) {
		// Brute-force scan. An empty pattern matches at 0, and a pattern longer than data returns
		// -1.
		for (int i = 0; i + pattern.length <= data.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) j++;
			if (j == pattern.length) return i;
		}
		return -1;
	}

	// True when p lies within one pixel of the segment a-b.
	public static boolean isOnLine(Point a, Point b, Point p) {
		double dx = b.x - a.x, dy = b.y - a.y;
		double len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2;
		// t is p's projection onto the line, clamped to 0..1 so the nearest point stays on the
		// segment. When a equals b, t is 0 and the distance is measured to a. With a(0,0),
		// b(10,0), p(5,1): t=0.5, the offset is (0,-1), and 1 <= 1 gives true.
		t = Math.max(0, Math.min(1, t));
		double ex = a.x + t * dx - p.x, ey = a.y + t * dy - p.y;
		return ex * ex + ey * ey <= 1.0;
	}

	// The dob column is not null, so an unknown date is stored as "".
	public static String getSQLDateFormat(Date date) {
		if (date == null) return "";
		return new SimpleDateFormat(SQL_DATE, Locale.US).format(date);
	}

	public static Date extractYYYYMMDD(String text) throws ParseException {
		if (text == null) throw new ParseException("no date", 0);
		// parse reads a date from the start of the text and ignores anything after it.
		return new SimpleDateFormat(SQL_DATE, Locale.US).parse(text);
	}

	public static String getDateTimePrefix() {
		return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US).format(new Date());
	}

	// The stored MP4 if there is one, else the snapshot's file with ".mp4" in place of its extension.
	public static String getMP4Name(SnapshotInformation snap) {
		String mp4 = snap.getMp4();
		// The text "null" counts as having no MP4, like null or empty.
		if (mp4 != null && !mp4.isEmpty() && !mp4.equals("null")) return mp4;
		String path = snap.getPath();
		if (path == null) return null;
		int dot = path.lastIndexOf('.');
		// The extension is cut only if the last dot comes after the last slash, so "a.b/file"
		// becomes "a.b/file.mp4".
		if (dot > path.lastIndexOf('/')) path = path.substring(0, dot);
		return path + ".mp4";
	}

	public static boolean copyFile(File src, String dstPath) {
		// Paths are compared after normalising, without resolving symbolic links.
		if (src.toPath().toAbsolutePath().normalize().equals(Paths.get(dstPath).toAbsolutePath().normalize()))
			return src.isFile(); // onto itself: opening it for writing would empty it
		try (FileInputStream in = new FileInputStream(src);
				FileOutputStream out = new FileOutputStream(dstPath)) {
			byte[] buf = new byte[64 * 1024];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			return true;
		} catch (IOException e) {
			Log.e("TimeCheck", "copyFile " + src + " -> " + dstPath, e);
			return false;
		}
	}
}
