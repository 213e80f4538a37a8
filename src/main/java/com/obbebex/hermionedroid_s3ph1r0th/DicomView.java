/*
 * A view that paints a shared 512×512 ARGB bitmap over a black background. onDraw draws
 * RenderBitmap at the top-left corner through a translucent white paint, holding the bitmap's own
 * lock while it draws. refresh stores two values and asks for a redraw. getRenderBitmap hands out
 * an editable copy. Once the view is on the UI queue, a posted task builds a small marker bitmap:
 * a dark red disc with a two-letter label.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class DicomView extends View {


	int depth=8;
	int fl=4;

	Paint mPaint;
	
	public Bitmap marker;
	public Bitmap RenderBitmap;

	public DicomView(Context context) {
		super(context);

		RenderBitmap= Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);

		mPaint = new Paint();
		
		int a = 178;
		int r = 255;
		int g = 255;
		int b = 255;
		// An alpha of 178 out of 255 is about 70% opaque; the paint's alpha also applies to
		// drawBitmap, so the image is shown dimmed against the black fill.
		int argb = Color.argb(a, r, g, b);
		mPaint.setColor(argb);
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		
		// post runs the task later on the UI thread rather than inside the constructor, where
		// getWidth() still returns 0.
		this.post(new Runnable()
		{
		    public void run() {
		    	int size;
		    	if(GlobalVars.devType == 2)
		    		size = DicomView.this.getWidth()/12;
		    	else
		    		size = DicomView.this.getWidth()/20;

		    	// the marker is always drawn at a fixed size
		    	int width = 30;

		    	marker = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(marker);

				RectF rectf = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());


				Paint paint = new Paint();

				paint.setStrokeWidth(1);
				paint.setColor(Color.WHITE);
				paint.setAntiAlias(true);
				paint.setDither(true);

				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setColor(Color.rgb(150, 0, 0));
				canvas.drawOval(rectf, paint);

				paint.setColor(Color.rgb(200, 200, 200));
				// Integer division runs first: for the 30-pixel marker, 30/6 = 5 and 5*3 = 15, so
				// the text is 15 pixels tall.
				paint.setTextSize(canvas.getHeight()/6*3);

				String guide_letter = "HC";				
				float txt_width = paint.measureText(guide_letter);

				// x centres the measured text horizontally; the baseline is placed half the text's
				// width above the bottom edge.
				canvas.drawText(guide_letter,
						canvas.getWidth()/2-(txt_width)/2,
						(canvas.getHeight())-txt_width/2, paint);

		    }
		});
		
	}

	public void Init(){
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (RenderBitmap != null) {

			// Any other code that locks the same bitmap object cannot change it while it is being
			// copied to the screen.
			synchronized (RenderBitmap) {

					canvas.drawColor(Color.BLACK);
					canvas.drawBitmap(RenderBitmap, 0, 0, mPaint);

			}
		}
	}

	public void refresh(int _depth, int _fl) {
		depth = _depth;
		fl = _fl;
		invalidate();
	}
	
	public Bitmap getRenderBitmap() {
		// The copy is made mutable (true), so a caller can draw on it without touching the bitmap
		// this view displays.
		return RenderBitmap.copy(RenderBitmap.getConfig(), true);
    }


}
