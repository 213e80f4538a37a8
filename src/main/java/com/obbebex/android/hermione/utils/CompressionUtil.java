/*
 * Packs files into zip archives and unpacks them, reporting byte progress to an Android Handler.
 * zipSnapFile and zipMultiFile both write through zip, and the second first writes a
 * caller-supplied header under a file name that is not yet taken. Both unzip overloads read
 * through extract. zip and extract reset the shared lastPercent field at their start, and progress
 * uses it so that a message is sent only when the whole percentage changes.
 */
package com.obbebex.android.hermione.utils;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A snapshot backup is "<date>.hcs", a zip of the snapshot's files. A patient backup is
 * "<name>.hca": the caller's header (short length, "HEAL", version, AES JSON) followed by a zip
 * of the profile picture and the .hcs files. Entries are plain file names.
 */
public class CompressionUtil {
	static final int BUFFER = 64 * 1024;

	/**
	 * Returns only the archive's file name, not its path. An existing file of that name is
	 * overwritten.
	 */
	public String zipSnapFile(File[] files, File dir, String name) throws IOException {
		String zipName = name + ".hcs";
		try (OutputStream out = new FileOutputStream(new File(dir, zipName))) {
			zip(files, out, null, 0, 0);
		}
		return zipName;
	}

	public void zipMultiFile(File[] files, File dir, String name, byte[] header, int curr, int tot, Handler handler) throws IOException {
		String base = FileNameUtil.makeValidFileName(name, "_");
		File out = new File(dir, base + ".hca");
		// If base.hca exists, base(1).hca, base(2).hca and so on are tried until a free name is
		// found.
		for (int n = 1; out.exists(); n++) {
			out = new File(dir, base + "(" + n + ").hca");
		}
		Log.i("TimeCheck", "backup:" + out.getAbsolutePath());
		try (OutputStream os = new FileOutputStream(out)) {
			// The header goes out unzipped ahead of the archive, so a reader must skip it before
			// unzipping, as the open-stream unzip overload expects.
			os.write(header);
			zip(files, os, handler, curr, tot);
		}
	}

	public ArrayList<String> unzip(File zip, File dest) throws IOException {
		try (InputStream in = new FileInputStream(zip)) {
			// length is the whole file size here, and progress counts channel bytes from position
			// 0.
			return extract(in, dest, null, zip.length(), 0, 0);
		}
	}

	/**
	 * Reads the zip that follows the header in the open stream; length is the number of bytes
	 * left in the file, for the progress shown through handler. Returns the extracted names.
	 */
	public ArrayList<String> unzip(FileInputStream in, File dest, Handler handler, long length, int curr, int tot, String profile) throws IOException {
		Log.i("TimeCheck", "unzip profile:" + profile);
		try {
			return extract(in, dest, handler, length, curr, tot);
		} finally {
			// The stream is closed even on failure, so the caller must not read from it
			// afterwards.
			in.close();
		}
	}

	void zip(File[] files, OutputStream os, Handler handler, int curr, int tot) throws IOException {
		long total = 0, done = 0;
		lastPercent = -1;
		for (File f : files) {
			if (f != null && f.isFile()) total += f.length();
		}
		HashSet<String> names = new HashSet<String>();
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(os, BUFFER));
		byte[] buf = new byte[BUFFER];
		for (File f : files) {
			// Entries are keyed by bare file name, so a second file with an already used name is
			// skipped, as are null entries and anything that is not a regular file.
			if (f == null || !f.isFile() || !names.add(f.getName())) {
				Log.e("TimeCheck", "zip skip:" + f);
				continue;
			}
			zos.putNextEntry(new ZipEntry(f.getName()));
			try (InputStream in = new FileInputStream(f)) {
				int n;
				while ((n = in.read(buf)) > 0) {
					zos.write(buf, 0, n);
					done += n;
					progress(handler, curr, tot, done, total);
				}
			}
			zos.closeEntry();
		}
		// Closing the ZipOutputStream writes the zip directory and also closes the passed stream.
		zos.close();
	}

	ArrayList<String> extract(InputStream in, File dest, Handler handler, long length, int curr, int tot) throws IOException {
		FileChannel ch = in instanceof FileInputStream ? ((FileInputStream) in).getChannel() : null;
		// Progress counts compressed bytes consumed from the file channel, measured from the
		// position after any header, so done/length is the share of the remaining file read. A
		// stream that is not a FileInputStream gets no progress.
		long start = ch != null ? ch.position() : 0;
		String base = dest.getCanonicalPath() + File.separator;
		lastPercent = -1;
		ArrayList<String> names = new ArrayList<String>();
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(in, BUFFER));
		byte[] buf = new byte[BUFFER];
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			File file = new File(dest, entry.getName());
			// Parent directories are made on demand, so directory entries are skipped. An entry
			// whose canonical path does not start with dest's canonical path plus a separator,
			// such as "../x", is not written.
			if (entry.isDirectory() || !file.getCanonicalPath().startsWith(base)) {
				Log.e("TimeCheck", "unzip skip:" + entry.getName());
				continue;
			}
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				int n;
				while ((n = zis.read(buf)) > 0) {
					out.write(buf, 0, n);
					if (ch != null) progress(handler, curr, tot, ch.position() - start, length);
				}
			}
			// The stored entry name is returned, not the resolved path.
			names.add(entry.getName());
		}
		return names;
	}

	int lastPercent = -1;

	void progress(Handler handler, int curr, int tot, long done, long total) {
		if (handler == null || total <= 0) return;
		// For example, 3,000,000 of 12,000,000 bytes gives 25, sent as "2/5\n25%" for curr 2 of
		// tot 5. The result is capped at 100.
		int percent = (int) Math.min(100, done * 100 / total);
		if (percent == lastPercent) return;
		lastPercent = percent;
		Message msg = new Message();
		msg.what = 0;
		msg.obj = curr + "/" + tot + "\n" + percent + "%";
		handler.sendMessage(msg);
	}
}
