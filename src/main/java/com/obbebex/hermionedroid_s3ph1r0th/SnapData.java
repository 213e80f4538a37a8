/*
 * Pairs frame data with a mutable copy of its bitmap, so later changes to the caller's bitmap
 * don't reach it.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.graphics.Bitmap;

import com.obbebex.android.hermione.socket.packets.FrameData;

public class SnapData {

	public FrameData rawData;
	public Bitmap bitmap;

	public SnapData(FrameData _rawData, Bitmap _bitmap) {
		super();
		this.rawData = _rawData;
		bitmap = _bitmap.copy(_bitmap.getConfig(), true);
	}
	
}
