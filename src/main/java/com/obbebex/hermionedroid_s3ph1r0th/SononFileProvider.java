/*
 * Content provider that serves files from the app's files directory, read-only. openFile drops the
 * URI's first path segment, joins the remaining segments under the files directory and strips a
 * trailing .dcm. It opens the result only if its canonical path lies inside that directory.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.obbebex.android.hermione.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class SononFileProvider extends FileProvider_s3p {
	String CLASS_NAME = "SononFileProvider";

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {

		ParcelFileDescriptor pfd = null;
		try {
			String LOG_TAG = CLASS_NAME + " - openFile";
			Log.v(LOG_TAG, "Called with uri: '" + uri + "'." + uri.getLastPathSegment() + "   mode:" + mode);

			List<String> list = uri.getPathSegments();
			for (int i = 0; i < list.size(); i++) {
				Log.e(LOG_TAG, " segment " + i + " :" + list.get(i));
			}

			String location = getContext().getFilesDir() + File.separator + uri.getLastPathSegment();

			// Rebuild the path under the files directory, skipping the first segment
			String fileLocation = "" + getContext().getFilesDir();
			// Example: segments files, a, b.dcm give filesDir/a/b.dcm, which the replace below
			// turns into filesDir/a/b.
			for (int i = 1; i < list.size(); i++) {
				fileLocation = fileLocation + "/" + list.get(i);
			}
			Log.v(LOG_TAG, "fileLocation1:" + fileLocation);
			// Only a literal ".dcm" extension at the end of the path is removed.
			fileLocation = fileLocation.replaceAll("\\.dcm$", "");
			Log.v(LOG_TAG, "fileLocation2:" + fileLocation);

			// Canonical paths resolve '..' and links, so a segment such as '..' that leaves the
			// directory fails the prefix test. The trailing separator also rejects the directory
			// itself.
			File baseDir = getContext().getFilesDir().getCanonicalFile();
			File file = new File(fileLocation).getCanonicalFile();
			if (!file.getPath().startsWith(baseDir.getPath() + File.separator)) {
				throw new FileNotFoundException("File not found: " + uri);
			}
			Log.v(LOG_TAG, "file.canRead():" + file.canRead());
			Log.v(LOG_TAG, "file.isFile():" + file.isFile());
			Log.v(LOG_TAG, "file.length():" + file.length());
			Log.v(LOG_TAG, "file.canExecute():" + file.canExecute());
			file.setExecutable(true);
			Log.v(LOG_TAG, "file.canExecute():" + file.canExecute());
			Log.v(LOG_TAG, "file.exists():" + file.exists());
			pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pfd;
	}
}
