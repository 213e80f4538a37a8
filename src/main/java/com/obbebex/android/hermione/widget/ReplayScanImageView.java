/*
 * ImageView subclass whose three constructors pass straight to ImageView and whose snapshot render
 * and video start/stop methods have empty bodies, so calling them leaves the view unchanged.
 */
package com.obbebex.android.hermione.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obbebex.android.hermione.dao.SnapshotInformation;

import java.util.List;

public class ReplayScanImageView extends ImageView {

	public ReplayScanImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public ReplayScanImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReplayScanImageView(Context context) {
		super(context);
	}
	
	public void renderVideoSnapshot(List<SnapshotInformation> snapshot) {
		
	}
	
	public void startSnapshotVideo(SnapshotInformation snapshot) {
		
	}
	
	public void stopSnapshotVideo() {
		
	}
	
	public void renderImageSnapshot(SnapshotInformation snapshot) {
		
	}
}
