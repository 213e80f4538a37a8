/*
 * Lets the user drag out a rectangle over a view that shows a scaled bitmap, and maps that
 * rectangle back to bitmap pixels. A single-finger touch records the drag start on press and the
 * current end on move and release, then invalidates the view. onDraw records the view size, orders
 * the corners into left/top/right/bot, and draws a red outline only when every edge lies inside
 * the bitmap area given by padx, pady, bwidth and bheight. getROI divides by the scale and offsets
 * from setParams or setBitmap, and it reflects the corners computed by the last onDraw.
 */
package com.obbebex.android.hermione.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.obbebex.hermionedroid_s3ph1r0th.GlobalVars;

import org.opencv.core.Rect;

public class ROIView extends View
{
	float startx; //상대 Position
	float starty; //상대 Position
	float endx; //상대 Position
	float endy; //상대 Position

	/**
	 * Ordered corners in view pixels, filled by onDraw from start and end; getROI reads these
	 * rather than the raw touch points.
	 */
	float left;
	float right;
	float top;
	float bot;

	float vwidth;
	float vheight;

	float centerx; //중앙점 계산
	float centery; //중앙점 계산

	boolean isSelMode = false;
	float scale = 1;
	float padx;
	float pady;
	float bwidth; //Bitmap width
	float bheight; //Bitmap height
	
	Bitmap drawBitmap;

	Paint mPaint;
	
	public ROIView(Context context)
	{
		super(context);
		mPaint = new Paint();
		mPaint.setColor(Color.RED);
		mPaint.setStrokeWidth(1);
		mPaint.setDither(true);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		// Events with more than one pointer skip the coordinate updates, but they are still
		// consumed and still trigger a redraw.
		setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				
				int touchCount = event.getPointerCount();
								
				if(touchCount == 1)
				{
					switch (event.getAction())
					{
					case MotionEvent.ACTION_DOWN:
					{
						float relativeX = GlobalVars.fx / vwidth - event.getX() / vwidth;
						float relativeY = GlobalVars.fy / vheight - event.getY() / vheight;
						float center = 0.5f * vwidth;
						startx = event.getX(); 
						starty = event.getY(); 
						break;
					}
						
					case MotionEvent.ACTION_MOVE:
					{
						float relativeX = GlobalVars.fx / vwidth - event.getX() / vwidth;
						float relativeY = GlobalVars.fy / vheight - event.getY() / vheight;
						endx = event.getX(); 
						endy = event.getY(); 
						break;
					}
						
					case MotionEvent.ACTION_UP:
					{
						float relativeX = GlobalVars.fx / vwidth - event.getX() / vwidth;
						float relativeY = GlobalVars.fy / vheight - event.getY() / vheight;
						endx = event.getX(); 
						endy = event.getY(); 
						isSelMode = false;
						break;
					}
					default:
					}
				}
				invalidate();
		        
				return true;
			}
		});
	}
	
	public void ResetROI()
	{
		startx = 0; 
		starty = 0; 
		endx = 0; 
		endy = 0;
		
		invalidate();
	}
	
	public void setParams(float _padx, float _pady, float _scale, int _bwidth, int _bheight)
	{
		padx = _padx;
		pady = _pady;
		scale = _scale;
		bwidth = _bwidth;
		bheight = _bheight;
		invalidate();
	}
	
	/**
	 * OpenCV Rect takes x, y, width and height, so the corner has the padding removed and every
	 * value is divided by scale. Example: padx 100, pady 0, scale 0.5, left 150, top 40, right 350
	 * and bot 240 give Rect(100, 80, 400, 400); the int casts truncate.
	 */
	public Rect getROI()
	{
		Rect ROI = new Rect((int)((left-padx)/scale),(int)((top-pady)/scale),(int)((right-left)/scale),(int)((bot-top)/scale));
		
		return ROI;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		float w = canvas.getWidth();
		float h = canvas.getHeight();
				
		// Cached for the touch handler, which divides by these sizes; they are 0 until the first
		// draw.
		vwidth = w;
		vheight = h;
		
		centerx = w / 2.0f;
		centery = h / 2.0f;
				
		left = startx;
		right = endx;
		top = starty;
		bot = endy;
		
		// When the drag goes leftward, endx is the smaller value, so left takes endx and right
		// takes the start; y is handled the same way below.
		if(right < left)
		{
			//swap x
			right = left;
			left = endx;
		}
		
		if(bot < top)
		{
			//swap y
			bot = top;
			top = endy;
		}
		
		// If any corner falls outside the padded bitmap area, nothing is drawn for this frame, but
		// the corners are kept for getROI.
		if( (left < padx )
				|| (left > padx+ bwidth)
				|| (top < pady )
				|| (top > pady + bheight )
				|| (right < padx )
				|| (right > padx + bwidth )
				|| (bot < pady )
				|| (bot > pady + bheight ) )
		{
			
		}
		else
		{
			float abs_x = GlobalVars.fx / vwidth - left / vwidth;
			float abs_y = GlobalVars.fy / vheight - top / vheight;
			
			float abs_width = right - left;
			float abs_height = bot - top;

			float abs_center = vwidth * 0.5f;
			
			canvas.drawRect(1f*w * (left/w), 1f*h * (top/h), 1f*w * (right/w), 1f*h * (bot/h), mPaint);
		}
	}
	
	public void setBitmap(final Bitmap bmp)
	{
		Log.e("TimeCheck", "setBitmap bmp width:"+bmp.getWidth());
		Log.e("TimeCheck", "setBitmap bmp height:"+bmp.getHeight());
		
		post(new Runnable() {
			
			@Override
			public void run() {
				
				// A landscape view fits the bitmap to its height, otherwise to its width. Example:
				// a 1280x720 view and a 1920x1080 bitmap give scale 720/1080 ≈ 0.667 and a
				// 1280x720 copy. This posted step overwrites any scale set by setParams.
				if(ROIView.this.getWidth() > ROIView.this.getHeight()){
					//scaling height
					scale = (float)ROIView.this.getHeight()/bmp.getHeight();
				}
				else{
					//scaling width
					scale = (float)ROIView.this.getWidth()/bmp.getWidth();
				}
				drawBitmap = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth()*scale), (int)(bmp.getHeight()*scale), true);
				
				invalidate();
			}
		});
		
	}
	
}
