package com.obbebex.android.hermione.utils;

import java.util.Arrays;

public class DEFINE {
	public static final int IMAGE_SIZE = 512;

	// Bytes after a frame's lines*samples: mi, ti (float), fl, depth, tgc[4], time, dr, reverse (int).
	public static final int FRAME_HEADER_LENGTH = 44;
	public static final int RECORD_FRAME_INFO_SIZE = FRAME_HEADER_LENGTH;
	// One frame slot of a version 4 .hcm file: 128 lines x 1024 samples plus the frame info.
	public static final int RECORD_FRAME_SIZE = 128 * 1024 + RECORD_FRAME_INFO_SIZE;
	public static int FRAME_LENGTH = RECORD_FRAME_SIZE;

	// MB, the first of the 10/15/20 MB choices in the settings.
	public static final long DEFAULT_RECORD_FILE_SIZE = 10;

	// Indexed by gammaid, the same gamma each gamma button sets.
	public static final float[] GAMMA_TABLE = { 1.0f, 1.6f, 2.0f, 1.5f };
	public static final int[] GRAY_MIN_TABLE = { 0, 8, 16, 24 };
	public static final int[] GRAY_MAX_TABLE = { 255, 247, 239, 231 };

	// Acoustic output per focal index fl (1..19) is measured per probe; no values are known here.
	public static final String[] MI_TABLE = unmeasured();
	public static final String[] TIS_TABLE = unmeasured();
	public static final String[] TIB_TABLE = unmeasured();

	static String[] unmeasured() {
		String[] table = new String[20];
		Arrays.fill(table, "-");
		return table;
	}

	public static void ChangeFrameLength(int length) {
		FRAME_LENGTH = length;
	}

	/**
	 * Gray maps 1..7 blend the identity with a smoothstep S-curve by id/7, so a higher id gives
	 * more mid-tone contrast. Any other id returns null (no remapping).
	 */
	public static int[] getGraymap(int id) {
		if (id < 1 || id > 7) return null;
		int[] map = new int[256];
		for (int i = 0; i < 256; i++) {
			double t = i / 255.0;
			double s = t * t * (3 - 2 * t);
			map[i] = (int) Math.round(255 * (t + (s - t) * id / 7.0));
		}
		return map;
	}
}
