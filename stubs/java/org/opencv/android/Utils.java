/*
 * Stand-in for the OpenCV Android SDK's Utils (outside library that can't be had): copies pixels
 * between a Bitmap (ARGB) and a Mat (RGBA, CV_8UC4), as the Android ones do.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
	public static void bitmapToMat(Bitmap bmp, Mat mat) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] px = new int[w * h];
		bmp.getPixels(px, 0, w, 0, 0, w, h);
		byte[] b = new byte[w * h * 4];
		for (int i = 0; i < px.length; i++) {
			b[i * 4] = (byte) (px[i] >> 16);
			b[i * 4 + 1] = (byte) (px[i] >> 8);
			b[i * 4 + 2] = (byte) px[i];
			b[i * 4 + 3] = (byte) (px[i] >>> 24);
		}
		mat.create(h, w, CvType.CV_8UC4);
		mat.put(0, 0, b);
	}

	// the mat is CV_8UC1 (gray), CV_8UC3 (RGB) or CV_8UC4 (RGBA) of the bitmap's size
	public static void matToBitmap(Mat mat, Bitmap bmp) {
		int w = bmp.getWidth(), h = bmp.getHeight(), c = mat.channels();
		if (mat.cols() != w || mat.rows() != h || mat.depth() != CvType.CV_8U || c == 2 || c > 4)
			throw new IllegalArgumentException("Mat " + mat + " does not fit the bitmap " + w + "x" + h);
		byte[] b = new byte[w * h * c];
		mat.get(0, 0, b);
		int[] px = new int[w * h];
		for (int i = 0; i < px.length; i++) {
			int r = b[i * c] & 0xff;
			int g = c == 1 ? r : b[i * c + 1] & 0xff;
			int bl = c == 1 ? r : b[i * c + 2] & 0xff;
			int a = c == 4 ? b[i * c + 3] & 0xff : 0xff;
			px[i] = a << 24 | r << 16 | g << 8 | bl;
		}
		bmp.setPixels(px, 0, w, 0, 0, w, h);
	}
}
