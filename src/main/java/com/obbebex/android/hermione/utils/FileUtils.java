/*
 * Writes raw bytes or a JPEG bitmap to dir/fileName, overwriting any existing file. create makes
 * missing parent directories first. The unique ID is a random UUID string.
 */
package com.obbebex.android.hermione.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class FileUtils {
	public static String generateUniqueID() {
		return UUID.randomUUID().toString();
	}

	public static void saveBytes(String dir, String fileName, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(create(dir, fileName))) {
			out.write(data);
		}
	}

	public static void saveBitmapAsJpeg(String dir, String fileName, Bitmap bmp) throws IOException {
		try (FileOutputStream out = new FileOutputStream(create(dir, fileName))) {
			// JPEG quality is 90 out of 100.
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	static File create(String dir, String fileName) {
		File file = new File(dir, fileName);
		File parent = file.getParentFile();
		// The result of mkdirs is not checked. If it fails, opening the output stream throws
		// instead.
		if (parent != null && !parent.exists()) parent.mkdirs();
		return file;
	}
}
