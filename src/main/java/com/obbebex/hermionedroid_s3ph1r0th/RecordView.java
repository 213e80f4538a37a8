/*
 * View that works out the elapsed recording time on each redraw while GlobalVars.isRecording is
 * set.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;

public class RecordView extends View
{
	FrameLayout	ly;
	Paint		paint;

	public RecordView(Context context, FrameLayout _ly)
	{
		super(context);
		ly = _ly;
		paint = new Paint();
	}

	public void SetLayout(FrameLayout _ly)
	{
		ly = _ly;
		paint = new Paint();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if(GlobalVars.isRecording)
		{
			// Whole seconds since GlobalVars.recordstart, split into parts, e.g. 3725 s gives hh
			// 1, mm 2, ss 5.
			long improvedTime = (System.currentTimeMillis() - GlobalVars.recordstart) / 1000;

			long ss = improvedTime % 60;
			long mm = (improvedTime / 60) % 60;
			long hh = (improvedTime / 3600);

			// True on even seconds, so the red stroke setup alternates once per second.
			if (ss % 2 < 1)
			{
				int w = canvas.getWidth(), h = canvas.getHeight();
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.RED);
			}
		}
	}
}
