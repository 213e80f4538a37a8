/*
 * Maps content URIs onto files below the app's files directory and answers type and metadata
 * queries for them. getFile turns the URI path into a canonical file and rejects anything that
 * resolves outside that directory; query relies on it for the name and size columns. getType looks
 * only at the URI's last segment and never touches the file. insert, update and delete all throw.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;

/**
 * Shares files of the app's files directory through content://<authority>/files/<name> URIs.
 * The URI is mapped to a file the way SononFileProvider.openFile maps it; files can only be read.
 */
public abstract class FileProvider_s3p extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	// same mapping as SononFileProvider.openFile; null outside the files directory
	File getFile(Uri uri) {
		List<String> list = uri.getPathSegments();
		String fileLocation = "" + getContext().getFilesDir();
		// Segment 0 is skipped and the rest are joined under the files directory, so
		// /files/a/b.dcm maps to filesDir/a/b.dcm before the suffix is stripped.
		for (int i = 1; i < list.size(); i++) {
			fileLocation = fileLocation + "/" + list.get(i);
		}
		// Only a trailing ".dcm" is removed, so the URI name "scan.dcm" reads the stored file
		// "scan".
		fileLocation = fileLocation.replaceAll("\\.dcm$", "");
		try {
			File baseDir = getContext().getFilesDir().getCanonicalFile();
			File file = new File(fileLocation).getCanonicalFile();
			// Canonical paths resolve ".." and links; requiring the separator rejects a sibling
			// such as "files2" and the directory itself.
			return file.getPath().startsWith(baseDir.getPath() + File.separator) ? file : null;
		} catch (IOException e) {
			return null;
		}
	}

	// from the extension of the name the URI shows, e.g. ".dcm" added to a DICOM file's name
	@Override
	public String getType(Uri uri) {
		String name = "" + uri.getLastPathSegment();
		// A name without a dot gives index -1, so the whole name is taken as the extension.
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		if (ext.equals("dcm"))
			return "application/dicom";
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (type == null)
			type = URLConnection.guessContentTypeFromName(name);
		return type != null ? type : "application/octet-stream";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (projection == null)
			projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		MatrixCursor cursor = new MatrixCursor(projection, 1);
		File file = getFile(uri);
		// Unknown paths and directories return an empty cursor with the requested columns, not
		// null.
		if (file == null || !file.isFile())
			return cursor;
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			if (OpenableColumns.DISPLAY_NAME.equals(projection[i]))
				row[i] = uri.getLastPathSegment();
			else if (OpenableColumns.SIZE.equals(projection[i]))
				row[i] = file.length();
		}
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Files are shared read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Files are shared read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Files are shared read-only");
	}
}
