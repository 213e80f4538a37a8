/*
 * Shows a bitmap fitted to the view and centred, and lets a single finger drag out a selection
 * rectangle. It also outlines the region held in GlobalVars. setBitmap scales the source once the
 * view has a size. onDraw then zooms the canvas by GlobalVars.scale about (fx, fy), centres the
 * bitmap and orders the dragged corners. Touch coordinates stay in unzoomed view pixels.
 */
package com.obbebex.android.hermione.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.view.MotionEvent;
import android.view.View;

import com.obbebex.android.hermione.utils.Log;
import com.obbebex.hermionedroid_s3ph1r0th.GlobalVars;

public class EnhanceView extends View {
	public Bitmap drawBitmap;
	boolean isSelMode = false;
	float startx, starty, endx, endy, centerx, centery, left, right, top, bot;
	/**
	 * padx and pady are the bitmap's top-left corner inside the view, recomputed on every draw;
	 * scale is the fit factor set by setBitmap.
	 */
	public float padx, pady, scale = 1;
	Paint mPaint;

	public EnhanceView(Context context)	
	{
		super(context);
		mPaint = new Paint();
		mPaint.setColor(Color.RED);
		mPaint.setStrokeWidth(1);
		mPaint.setDither(true);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Style.STROKE);

		setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				int touchCount = event.getPointerCount();
				// Gestures with more than one pointer change nothing but still trigger a redraw;
				// each new touch clears the previous selection first.
				if (touchCount == 1) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						ResetROI();
						startx = event.getX();
						starty = event.getY();
						break;
					case MotionEvent.ACTION_MOVE:
						endx = event.getX();
						endy = event.getY();
						break;
					case MotionEvent.ACTION_UP:
						endx = event.getX();
						endy = event.getY();
						isSelMode = false;
						break;
					}
				}
				invalidate();
				return true;
			}
		});
	}

	public void setSelectMode(boolean isset) {
		isSelMode = isset;
	}

	public void ResetROI() {
		startx = 0;
		starty = 0;
		endx = 0;
		endy = 0;

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		centerx = canvas.getWidth() / 2;
		centery = canvas.getHeight() / 2;

		if (drawBitmap != null) {
			canvas.scale(GlobalVars.scale, GlobalVars.scale, GlobalVars.fx, GlobalVars.fy);
			// Example: a 1440-wide bitmap in a 1920-wide view gives padx 960 - 720 = 240.
			padx = centerx - drawBitmap.getWidth() / 2;
			pady = centery - drawBitmap.getHeight() / 2;
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(drawBitmap, padx, pady, mPaint);
			
			canvas.drawRect( GlobalVars.rLeft,
							 GlobalVars.rTop, 
							 GlobalVars.rRight, 
							 GlobalVars.rBot, 
							 mPaint);		
			
			left = startx;
			right = endx;
			top = starty;
			bot = endy;

			// Orders the corners: a drag from (300, 200) to (100, 50) gives left 100, right 300,
			// top 50 and bot 200.
			if (right < left) {
				right = left;
				left = endx;
			}
			if (bot < top) {
				bot = top;
				top = endy;
			}

			if ((left < padx) || (left > padx + drawBitmap.getWidth()) || (top < pady)
					|| (top > pady + drawBitmap.getHeight()) || (right < padx)
					|| (right > padx + drawBitmap.getWidth()) || (bot < pady)
					|| (bot > pady + drawBitmap.getHeight()))
				return;

		}
	}

	/**
	 * The flag is not read; every call just schedules a redraw.
	 */
	public void refresh(int flag) {
		invalidate();
	}

	public void setBitmap(final Bitmap bmp) {
		try {
			// Posted so that getWidth and getHeight are read after layout. The fit follows the
			// view's shorter side: a 1920x1080 view and a 640x480 bitmap give scale 1080 / 480 =
			// 2.25 and a 1440x1080 copy.
			Runnable run = new Runnable() {
				public void run() {
					if (getWidth() > getHeight()) {
						scale = (float) getHeight() / (float) bmp.getHeight();
					} else {
						scale = (float) getWidth() / (float) bmp.getWidth();
					}
					Log.e("TimeCheck", "Enhance scale:" + scale);
					drawBitmap = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * scale),
							(int) (bmp.getHeight() * scale), true);
					invalidate();
				}
			};
			post(run);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
