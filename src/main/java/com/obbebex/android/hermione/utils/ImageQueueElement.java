/*
 * Pairs a bitmap with a file name. Both start as null and are read and set through plain
 * accessors.
 */
package com.obbebex.android.hermione.utils;

import android.graphics.Bitmap;

public class ImageQueueElement {
	private Bitmap bitmap;
	private String filename;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
}
