/*
 * Holds one process-wide scale flag, set through a synchronized static setter.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

public class PublicRefer {
	public static boolean isScale = false;

	public PublicRefer() {
	}

	public boolean getIsScale() {
		return isScale;
	}

	public synchronized static void setIsScale(boolean flag) {
		isScale = flag;
	}
}
