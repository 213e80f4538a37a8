/*
 * Stand-in for the OpenCV Android SDK's OpenCVLoader (outside library that can't be had): loads
 * the native part of the openpnp OpenCV jar.
 */
package org.opencv.android;

public class OpenCVLoader {
	public static boolean initDebug() {
		try {
			nu.pattern.OpenCV.loadLocally();
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}
}
