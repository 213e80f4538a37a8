/*
 * Draws an editable tone curve over a grid and turns it into the 256-entry lookup table colorArr.
 * Four draggable buttons are added to the host FrameLayout and kept in mapBtn by id, each carrying
 * its centre in contx and conty. Their touch handlers update those centres and call invalidate. In
 * developer mode onDraw builds a cubic path through the buttons, samples it with getPoints, maps
 * each sample from pixels to levels and fills colorArr. onDraw returns early while mapBtn is
 * empty, but once drawing proceeds it needs all four ids BaseID to BaseID+3 present.
 */
package com.obbebex.android.hermione.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.obbebex.hermionedroid_s3ph1r0th.GlobalVars;

public class CurveView extends View {
	public int bright = 0;
	public int min = 0;
	public int max = 255;
	int levelCnt = 256;
	public float contrast = 1.0f;
	/**
	 * Lookup table rebuilt by onDraw: the index is the input level and the value is the curve's
	 * output level, clamped to 0..255.
	 */
	public int[] colorArr = new int[256];
	public boolean isMulti = false;
	public float prex = 0, prey = 0;
	public float secx = 0, secy = 0;
	/**
	 * The constructor replaces these with 40 pixels times screen density; half is the offset from
	 * a button's top-left corner to its centre.
	 */
	int btnSize = 120;
	int half = 60;
	/**
	 * Ids are BaseID plus the running btnCnt, so the constructor's four calls produce 7000 and
	 * 7001 for levels 64 and 192, 7002 for 0 and 7003 for 255. onDraw fetches the buttons by
	 * exactly these offsets, so call order fixes each button's role.
	 */
	int BaseID = 7000;
	int btnCnt = 0;
	/**
	 * Cleared on every add; the next onDraw snaps each button view back onto its stored centre
	 * once, then sets it again.
	 */
	boolean created = false;
	FrameLayout ly;
	Context ctx;
	private ScaleGestureDetector mScaleDetector;
	SparseArray<ContBtn> mapBtn;

	Paint mPaint;
	Paint mPaint2;
	
	public CurveView(Context context, FrameLayout inlay) {
		super(context);
		ly = inlay;
		ctx = context;
		btnSize = (int) (40 * GlobalVars.density);
		half = btnSize / 2;
		
	
		mPaint = new Paint();
		mPaint.setStrokeWidth(1);
		mPaint.setColor(Color.WHITE);
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setStyle(Style.STROKE);
		
		mPaint2 = new Paint();
		mPaint2.setStrokeWidth(1);
		mPaint2.setColor(Color.WHITE);
		mPaint2.setAntiAlias(true);
		mPaint2.setDither(true);
		mPaint2.setStyle(Style.FILL_AND_STROKE);

		Paint mPaintBack = new Paint();
		mPaintBack.setColor(0x55D0D0D0);
		mPaintBack.setStrokeWidth(1/GlobalVars.scale);
		mPaintBack.setDither(true);
		mPaintBack.setAntiAlias(true);
		mPaintBack.setStyle(Style.FILL_AND_STROKE);;

		Bitmap bit = Bitmap.createBitmap(btnSize, btnSize,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bit);
		canvas.drawColor(android.graphics.Color.TRANSPARENT);
		mPaintBack.setColor(0xFF);
		canvas.drawCircle(btnSize / 2, btnSize / 2, (btnSize / 2), mPaintBack);
		mPaintBack.setColor(0x55D0D0D0);
		canvas.drawCircle(btnSize / 2, btnSize / 2, (btnSize / 3), mPaintBack);
		BitmapDrawable drawableBlue = new BitmapDrawable(getResources(), bit);

		mapBtn = new SparseArray<ContBtn>();

		// two curve control points first, then the two end points
		Runnable runnable = new Runnable(){
			@Override
		    public void run() {
		    	try{
			        addPosition(64);
			    	Thread.sleep(100);
			        addPosition(192);
			    	Thread.sleep(100);
			        addPositionBC(0);
			    	Thread.sleep(100);
			        addPositionBC(255);
			    }
		        catch (InterruptedException e) {e.printStackTrace();}		      
		    }
		};
		
		post(runnable);
	}

	/**
	 * Adds a button for the given level and forces the next onDraw to resync button positions; the
	 * button takes the current btnCnt as its id offset.
	 */
	public void addPosition(int position) {
		addBtn(BaseID + btnCnt, position);
		created = false;
		btnCnt++;
		invalidate();
	}

	public void addPositionBC(int position) {
		addBtnBC(BaseID + btnCnt, position);
		created = false;
		btnCnt++;
		invalidate();
	}

	/**
	 * The button joins the layout at once, but its placement waits for a posted runnable, which
	 * reads the layout's width and height. It is put into mapBtn only inside that runnable, so
	 * until the runnable runs, onDraw cannot find it.
	 */
	void addBtn(final int id, final int position) {
		final ContBtn dBtn = new ContBtn(ctx);
		dBtn.setId(id);
		dBtn.setBackgroundColor(Color.RED);
		ly.addView(dBtn, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		dBtn.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				int id = v.getId();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					v.setFocusable(true);

					break;
				case MotionEvent.ACTION_MOVE:

					// event.getX and getY are relative to the button, so adding them moves its
					// top-left corner to the finger; the stored centre is that corner plus half.
					v.setX(v.getX() + event.getX());
					v.setY(v.getY() + event.getY());

					 mapBtn.get(id).contx = v.getX() + half;
					 mapBtn.get(id).conty = v.getY() + half;
					break;
				case MotionEvent.ACTION_UP:

					v.setX(v.getX() + event.getX());
					v.setY(v.getY() + event.getY());

					 mapBtn.get(id).contx = v.getX() + half;
					 mapBtn.get(id).conty = v.getY() + half;

					break;

				}
				invalidate();
				
				return false;
			}
		});

		Runnable run = new Runnable() {
			public void run() {
				float w = ly.getWidth();
				float h = ly.getHeight();
				Log.e("TimeCheck", "addBtn scaleView w:" + w + " h:" + h);
				 // Maps a level to pixels with level 0 at the bottom-left. For a 1024x512 layout
				 // and levelCnt 256, position 64 gives contx 256 and conty 512 - 128 = 384.
				 // levelCnt is 256 until onDraw resets it to max - min.
				 dBtn.contx = position * (float)( w/levelCnt);
				dBtn.conty = h - (position * (h/levelCnt));
				dBtn.setX(dBtn.contx - half);
				dBtn.setY(dBtn.conty - half);
				invalidate();

				FrameLayout.LayoutParams rel_btn = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				rel_btn.leftMargin = (int) dBtn.contx - half;
				rel_btn.topMargin = (int) dBtn.conty - half;
				rel_btn.width = btnSize;
				rel_btn.height = btnSize;
				dBtn.setLayoutParams(rel_btn);
				dBtn.setVisibility(View.VISIBLE);

				dBtn.setX(dBtn.contx - half);
			    dBtn.setY(dBtn.conty - half);
				invalidate();
				mapBtn.put(id, dBtn);
				Log.e("TimeCheck", "addBtn dBtn.contx-half:" + (dBtn.contx - half) + " dBtn.conty-half:" + (dBtn.conty - half));
			}
		};
		post(run);
	}
	
	/**
	 * Same as addBtn apart from the log text; both share btnCnt and mapBtn.
	 */
	void addBtnBC(final int id, final int position) {
		final ContBtn dBtn = new ContBtn(ctx);
		dBtn.setId(id);
		dBtn.setBackgroundColor(Color.RED);
		ly.addView(dBtn, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		dBtn.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				int id = v.getId();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					v.setFocusable(true);

					break;
				case MotionEvent.ACTION_MOVE:

					v.setX(v.getX() + event.getX());
					v.setY(v.getY() + event.getY());

					 mapBtn.get(id).contx = v.getX() + half;
					 mapBtn.get(id).conty = v.getY() + half;
					break;
				case MotionEvent.ACTION_UP:

					v.setX(v.getX() + event.getX());
					v.setY(v.getY() + event.getY());

					 mapBtn.get(id).contx = v.getX() + half;
					 mapBtn.get(id).conty = v.getY() + half;

					break;

				}
				invalidate();
				
				return false;
			}
		});

		Runnable run = new Runnable() {
			public void run() {
				float w = ly.getWidth();
				float h = ly.getHeight();
				Log.e("TimeCheck", " addBtnBC  scaleView w:" + w + " h:" + h);
				 dBtn.contx = position * (float)( w/levelCnt);
				dBtn.conty = h - (position * (h/levelCnt));
				dBtn.setX(dBtn.contx - half);
				dBtn.setY(dBtn.conty - half);
				invalidate();

				FrameLayout.LayoutParams rel_btn = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				rel_btn.leftMargin = (int) dBtn.contx - half;
				rel_btn.topMargin = (int) dBtn.conty - half;
				rel_btn.width = btnSize;
				rel_btn.height = btnSize;
				dBtn.setLayoutParams(rel_btn);
				dBtn.setVisibility(View.VISIBLE);

				dBtn.setX(dBtn.contx - half);
			    dBtn.setY(dBtn.conty - half);
				invalidate();
				mapBtn.put(id, dBtn);
				Log.e("TimeCheck", "addBtnBC dBtn.contx-half:" + (dBtn.contx - half) + " dBtn.conty-half:" + (dBtn.conty - half));
			}
		};
		post(run);
	}


	/**
	 * Moves the view to index 0 of its parent, which draws it behind its siblings. Each pass sends
	 * the current first child to the end, so a view at index 2 needs two passes.
	 */
	void moveToBack(View myCurrentView) {
		ViewGroup myViewGroup = (ViewGroup) myCurrentView.getParent();
		int index = myViewGroup.indexOfChild(myCurrentView);
		for (int i = 0; i < index; i++)
			myViewGroup.bringChildToFront(myViewGroup.getChildAt(0));
	}

	/**
	 * Later addBtn and addBtnBC calls attach to the new layout; buttons already added are not
	 * moved.
	 */
	public void SetLayout(FrameLayout inly) {
		ly = inly;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (GlobalVars.isDevmode) {
			int width = this.getWidth();
			int height = this.getHeight();
			float scaleX = width / 256;
			float scaleY = height / 256;

			levelCnt = max - min;
			if (mapBtn.size() == 0)
				return;

			mPaint.setColor(Color.WHITE);
			for (int i = 0; i < 11; i++) {
				canvas.drawLine(0, height / 10 * i, width, height / 10 * i,
						mPaint);
				canvas.drawLine(width / 10 * i, 0, width / 10 * i, height, mPaint);
			}
			
			mPaint.setColor(Color.YELLOW);
			canvas.drawLine(0, height, width, 0, mPaint);
			
			mPaint.setColor(Color.RED);
			// The path runs flat from the left edge to the start button, then along a cubic to the
			// end button pulled by the two control buttons, then flat to the right edge.
			Path path2 = new Path();
			path2.moveTo(0, mapBtn.get(BaseID + 2).conty);
			path2.lineTo(mapBtn.get(BaseID + 2).contx, mapBtn.get(BaseID + 2).conty);
			path2.cubicTo(
					mapBtn.get(BaseID + 0).contx, mapBtn.get(BaseID + 0).conty,
					mapBtn.get(BaseID + 1).contx, mapBtn.get(BaseID + 1).conty, 
					mapBtn.get(BaseID + 3).contx, mapBtn.get(BaseID + 3).conty);
			path2.lineTo(width, mapBtn.get(BaseID + 3).conty);
			path2.moveTo(width, 0);
			path2.close();
			canvas.drawPath(path2, mPaint);

			
			mPaint.setColor(Color.GREEN);
			// Samples are spaced evenly by arc length, not by x, so steep stretches give several
			// samples per level and flat ones skip levels.
			FloatPoint[] fp = getPoints(path2, 256);
			Path path3 = new Path();
			float x = fp[0].getX();
			float y = height - fp[0].getY();
			// Pixels become levels with y flipped so that up is higher: on a 1024x512 view a
			// sample at (512, 128) becomes x 128 and y (512 - 128) / 512 * 256 = 192.
			x = (x / width) * 256;
			y = (y / height) * 256;
			if (x < 0)
				x = 0;
			if (y < 0)
				y = 0;
			colorArr[0] = (int) y;
			path3.moveTo(x, y);
			// colorArr is indexed by input level x; levels skipped between samples take the
			// sample's value. Each value is clamped to 0..255 before it is stored.
			int last = 0;
			for (int i = 0; i < 256; i++) {
				x = fp[i].getX();
				y = height - fp[i].getY();
				x = (x / width) * 256;
				y = (y / height) * 256;
				path3.lineTo(x, y);
				if (y < 0)
					y = 0;
				if (y > 255)
					y = 255;
				int xi = (int) Math.min(Math.max(x, 0), 255);
				// Example: with last at 10, a sample at x 12.7 and y 80 gives xi 12 and writes 80
				// into entries 11 and 12; a later sample with xi of 12 or less writes nothing.
				for (int j = last + 1; j <= xi; j++)
					colorArr[j] = (int) y;
				if (xi > last)
					last = xi;
			}
			x = fp[255].getX();
			x = (x / width) * 256;
			y = height - fp[255].getY();
			y = (y / height) * 256;
			if (x > 255)
				x = 255;
			if (y > 255)
				y = 255;
			// The final sample's height fills every level after the furthest one reached, so the
			// table always ends on the curve's last value.
			for (int j = last + 1; j < 255; j++)
				colorArr[j] = (int) y;
			colorArr[255] = (int) y;
			path3.moveTo(x, y);
			path3.close();
			canvas.drawPath(path3, mPaint);

					
			mPaint2.setColor(Color.GREEN);
			mPaint2.setTextSize(30);
			// Control points are shown in level units with y flipped, on the same scale as
			// colorArr.
			float cx1 = (mapBtn.get(BaseID ).contx / width) * 256 ;
			float cy1 = 256 - (((mapBtn.get(BaseID).conty) / height) * 256);
			float cx2 = (mapBtn.get(BaseID + 1).contx / width) * 256 ;
			float cy2 = 256 - (((mapBtn.get(BaseID + 1).conty) / height) * 256);	
			
			canvas.drawText("contol1.x:" + cx1, 280, 30, mPaint2);
			canvas.drawText("contol1.y:" + cy1, 280, 80, mPaint2);
			canvas.drawText("contol2.x:" + cx2, 280, 120, mPaint2);
			canvas.drawText("contol2.y:" + cy2, 280, 170, mPaint2);

		
			if (!created) {
				// Walks ids upward from BaseID by position in mapBtn, so ids must stay contiguous.
				for (int i = 0; i < mapBtn.size(); i++) {
					if(mapBtn.get(BaseID + i).getX() != mapBtn.get(BaseID + i).contx || mapBtn.get(BaseID + i).getY() != mapBtn.get(BaseID + i).conty){
						mapBtn.get(BaseID + i).setX(mapBtn.get(BaseID + i).contx - half);
						mapBtn.get(BaseID + i).setY(mapBtn.get(BaseID + i).conty - half);
					}
				}
				created = true;
			}
		}
	}

	/**
	 * Takes cnt samples at steps of length / cnt starting from distance 0, so the last sample
	 * falls one step before the path's end.
	 */
	FloatPoint[] getPoints(Path path, int cnt) {
		FloatPoint[] aRet = new FloatPoint[cnt];
		int mNCounter = 0;
		float[] aCoordinates;
		PathMeasure pm = new PathMeasure(path, false);
		float length = pm.getLength();
		float distance = 0f;
		float speed = length / cnt;
		aCoordinates = new float[2];
		while ((distance < length) && (mNCounter < cnt)) {
			pm.getPosTan(distance, aCoordinates, null);
			aRet[mNCounter] = new FloatPoint(aCoordinates[0], aCoordinates[1]);
			mNCounter++;
			distance = distance + speed;
		}
		return aRet;
	}

	class FloatPoint {
		float x, y;

		public FloatPoint(float inx, float iny) {
			x = inx;
			y = iny;
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}
	}
	
	class ContBtn extends Button {
		float contx, conty;

		public ContBtn(Context context) {
			super(context);
		}
	}

	

	
}
