package com.obbebex.hermionedroid_s3ph1r0th;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A bar across the view: the part the app's files use (GlobalVars.usedSize) against the space
 * still free (GlobalVars.freeSize), as LoginActivity and FullSettingActivity last computed them.
 */
public class UsageView extends View {
	Paint mPaint = new Paint();
	float usedRatio = 0;

	// the layout it is added to; the bar fills the view's own size
	public UsageView(Context context, LinearLayout _ly) {
		super(context);
	}

	// takes the sizes computed last
	public void refresh() {
		long total = GlobalVars.usedSize + GlobalVars.freeSize;
		usedRatio = total > 0 ? (float) GlobalVars.usedSize / total : 0;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.DKGRAY);
		canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
		mPaint.setColor(Color.rgb(0, 160, 230));
		canvas.drawRect(0, 0, usedRatio * getWidth(), getHeight(), mPaint);
	}
}
