/*
 * Draws a status panel from values read out of GlobalVars on each onDraw: connection, battery,
 * recording progress, scale, TGC, DEFINE table values indexed by GlobalVars.fl, frame rate,
 * buffer, signal strength and patient details. GlobalVars.devType 2 selects a compact header made
 * of an indicator ring, signal bars, a battery icon and a text line, extended when isExpanded is
 * set. Any other type selects a list of text rows spaced by size. size follows the view width: it
 * is set after layout and again by SetLayout or refresh. Drawing reuses shared paints and rewrites
 * GlobalVars.battery, so each section sets its own colour first.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obbebex.android.hermione.utils.DEFINE;
import com.obbebex.android.hermione.utils.Log;

public class DiagView_bak2 extends View {

	/**
	 * Selects the taller compact variant: paddingY becomes height/24 instead of height/12, which
	 * leaves room for the TGC row and the study ID line.
	 */
	public boolean isExpanded = false;
	LinearLayout ly;
	Context ctx;
	/**
	 * Base text size in pixels for the list layout; rows are spaced at 1.5 times this. It is
	 * recomputed as width/10 with integer division, so a width of 605 gives 60, and it is
	 * multiplied by 1.5 when devType is 3. The compact layout overwrites it with 10 dp.
	 */
	float size = 30;
	private Path path;
    private PathEffect effects;  
    View view ;
    Paint mPaint;
    Paint mPaint2;

	
	public DiagView_bak2(Context context,final LinearLayout _ly) {
		super(context);
		ly = _ly;
		ctx = context;
		view = this;
		mPaint = new Paint();  
		mPaint.setColor(Color.CYAN);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setStrokeWidth(1f);
		mPaint.setAntiAlias(true);
		
		mPaint2 = new Paint();  
		mPaint2.setColor(Color.GRAY);
		mPaint2.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint2.setStrokeWidth(1f);
		
		path = new Path();  
		mPaint2.setPathEffect(new DashPathEffect(new float[]{5,5}, 0));  
		mPaint2.setStyle(Paint.Style.STROKE);  
		// getWidth() is still 0 inside the constructor, so size is computed in a posted runnable
		// that runs once the view has been laid out.
		this.post(new Runnable() {

	           @Override
	           public void run() {
	        		   size = view.getWidth()/10;
	        	   if (GlobalVars.devType==3)
	        		   size *=1.5;
	        		 
	               
	           }
	       });
		// tp copies mPaint as configured at this point; later colour changes on mPaint do not
		// reach it, and refresh rebuilds both.
		tp =  new TextPaint(mPaint); 
	}
	 
	/**
	 * Moves myCurrentView to index 0 of its parent, so it draws beneath its siblings, by bringing
	 * the first child to the front index times. With children A, B, C and C at index 2: A moves to
	 * the end, then B, giving C, A, B. The parent must be a ViewGroup.
	 */
	void moveToBack(View myCurrentView) {
	    ViewGroup myViewGroup = ((ViewGroup) myCurrentView.getParent());
	    int index = myViewGroup.indexOfChild(myCurrentView);
	    for(int i = 0; i<index; i++) {
	        myViewGroup.bringChildToFront(myViewGroup.getChildAt(0));
	    }    
	}

	/**
	 * Replaces the stored layout and recomputes size from the current width; call it after layout,
	 * since a width of 0 gives size 0.
	 */
	public void SetLayout(LinearLayout _ly)
	{
		ly = _ly;
		size = this.getWidth()/10;
        if (GlobalVars.devType==3)
     		 size *=1.5;
	}
	
    /**
     * Recomputes size and rebuilds both paints and tp from scratch, dropping any colour or text
     * size that onDraw left on them, then requests a redraw.
     */
    public void refresh()
    {
		size = this.getWidth()/10;
        if (GlobalVars.devType==3)
     		 size *=1.5;
		mPaint = new Paint();  
		mPaint.setColor(Color.CYAN);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setStrokeWidth(1f);
		mPaint.setAntiAlias(true);
		mPaint2 = new Paint();  
		mPaint2.setColor(Color.GRAY);
		mPaint2.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint2.setStrokeWidth(1f);
		mPaint2.setPathEffect(new DashPathEffect(new float[]{5,5}, 0));  
		mPaint2.setStyle(Paint.Style.STROKE);
		tp =  new TextPaint(mPaint); 
		invalidate();
    }
	
	Rect txtRect = new Rect();
	Paint recPaint = new Paint();
	RectF rect = new RectF();
	RectF rect2 = new RectF();
	/**
	 * Compact-layout geometry, recomputed from the view height at the start of every compact draw
	 * and then adjusted while drawing.
	 */
	float paddingX;
	float diagheight;
	float centerY;
	float paddingY;
	 int width;
	DashPathEffect dashPath;
	TextPaint tp;
	/**
	 * Reads all state from GlobalVars on each call. Nothing here schedules another draw, so new
	 * values appear only when the view is invalidated.
	 */
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		
		int color;
		color = Color.argb(255, 255, 200, 0);
		mPaint.setTextSize(size);  
		// Row pitch for the list layout: row n has its baseline at n*heightPos. For example, size
		// 60 gives 90 px, which puts the RSSI row (row 16) at 1440 px.
		float    heightPos = size*1.5f;
		// Two dashed vertical lines mark the right edge: one on the last pixel column and one 3 dp
		// further in.
		canvas.drawLine(canvas.getWidth()-1, 1, canvas.getWidth()-1, canvas.getHeight(), mPaint2);
		canvas.drawLine(canvas.getWidth()-3*GlobalVars.density, 1, canvas.getWidth()-3*GlobalVars.density, canvas.getHeight(), mPaint2);
		if (GlobalVars.devType != 2)
		{
			if (GlobalVars.isReady)
			{
				
				
				color = Color.argb(255, 0, 255, 0);
				mPaint.setColor(color);
				// While GlobalVars.isMainPause is set, the connection, battery, FPS, buffer and
				// RSSI rows are skipped; the other rows still draw.
				if (!GlobalVars.isMainPause)
				{
					canvas.drawText(ctx.getString(R.string.DINFO_CONNECTED), 10, heightPos, mPaint);
					int len = (int) Math.ceil(tp.measureText(GlobalVars.device_name));
				}
				
				
				if (!GlobalVars.battery.isEmpty())
				{
					// Commas are stripped and written back to GlobalVars.battery before parsing; a
					// value below 15 turns the row red.
					GlobalVars.battery = GlobalVars.battery.replaceAll(",", "");
					if (Float.parseFloat(GlobalVars.battery)<15)
						mPaint.setColor(Color.RED);
					else
						mPaint.setColor(Color.WHITE);
					if (!GlobalVars.isMainPause) canvas.drawText(ctx.getString(R.string.DINFO_BATTERY) + GlobalVars.battery+" %", 10, 4*heightPos, mPaint);
				}
				else
				{
					if (!GlobalVars.isMainPause) canvas.drawText(ctx.getString(R.string.DINFO_BATTERY) + "NONE", 10, 4*heightPos, mPaint);
				}	        	 
			
				
			}
			else
			{
				color = Color.argb(255, 255, 0, 0);
				mPaint.setColor(color);
				if (!GlobalVars.isMainPause)   canvas.drawText(ctx.getString(R.string.DINFO_DISCONNECTED), 10, heightPos, mPaint);

			}
			if (GlobalVars.isRecording==true)
			{
				color = Color.argb(255, 255, 0, 0);
				mPaint.setColor(color);
				canvas.drawText(ctx.getString(R.string.DINFO_RECORDING), 10, heightPos*2, mPaint);
				long curtime = System.currentTimeMillis();
				// Elapsed recording time in whole seconds, split into h:m:s; 3725 s shows as
				// 01:02:05. Hours do not wrap, so 100 h prints as 100.
				long dif = (curtime - GlobalVars.recordstart)/1000; 
				long ss = dif%60;
				long mm = (dif/60)%60;
				long hh = dif/3600;
				String str = String.format("%02d:%02d:%02d", hh,mm,ss);
				if (GlobalVars.fileCacheItem!=null)
				{
				
					long currsize = GlobalVars.currRecSize;
					// The bar label size is width/15 in integer pixels, independent of size. The
					// outline is half a row high and ends on the baseline of row 3.
					float tsize = canvas.getWidth()/15;
					recPaint.setTextSize(tsize);  
					recPaint.setStrokeWidth(1f);
					recPaint.setColor(Color.GRAY);
					recPaint.setStyle(Paint.Style.STROKE);
					rect.left = 10;
					rect.top = heightPos*3 - heightPos/2;
					rect.right = canvas.getWidth()-10;
					rect.bottom = rect.top+heightPos/2;
					canvas.drawRect(rect, recPaint); 
				
					// progress bar: recorded bytes relative to the limit in MB
					recPaint.setStyle(Paint.Style.FILL_AND_STROKE); 
					rect2.left = rect.left + 2;
					rect2.top = rect.top+2;
					// Fill grows from the inset left edge in proportion to bytes recorded over
					// recordSize MB, capped at the outline. At 50 of 100 MB it covers half of the
					// inner width. Float division, so recordSize 0 fills the bar instead of throwing.
					rect2.right = rect2.left + (rect.right-2-rect2.left)*Math.min(1f, (float)currsize/(1024f*1024f*GlobalVars.recordSize));
					rect2.bottom = rect2.top+ heightPos/2 - 2;
					canvas.drawRect(rect2, recPaint);
					
					recPaint.setColor(Color.WHITE);	
					// The label shows recorded MiB with two decimals against the limit; 5242880
					// bytes of 100 shows as 5.00/100 mb.
					String str2 = String.format("%.2f", ((float)currsize)/1024/1024) + "/"+GlobalVars.recordSize+" mb";
					recPaint.getTextBounds(str2, 0, str2.length(), txtRect);
					float len2  =  recPaint.measureText(str2);
							
					// The label is centred horizontally on the outline width, not on the fill. Its
					// baseline sits half the text-bounds height below the middle of the fill,
					// which centres the glyphs vertically.
					canvas.drawText(str2,rect2.left+rect.width()/2-(txtRect.width()/2), rect2.top+rect2.height()/2+txtRect.height()/2,  recPaint);
					Log.e("TimeCheck", "rect2.height():"+rect2.height() + "  txtRect:" + txtRect.height() + "pos:" + (rect2.height()/2-txtRect.height()/2));
				}
			}
			
			color = (Color.argb(255, 255, 200, 0));
			mPaint.setColor(Color.WHITE); 
			// Scale excludes extScale and shows as a percentage; scale 1.25 with extScale 0.25
			// prints 100.00%.
			canvas.drawText(ctx.getString(R.string.DINFO_SCALE)+String.format("%.2f", (GlobalVars.scale-GlobalVars.extScale)*100)+"%", 10, heightPos*5, mPaint);
			canvas.drawText(ctx.getString(R.string.DINFO_TGC1)+GlobalVars.tgc[0]+"%", 10, heightPos*6, mPaint);
			canvas.drawText(ctx.getString(R.string.DINFO_TGC2)+GlobalVars.tgc[1]+"%", 10, heightPos*7, mPaint);
			canvas.drawText(ctx.getString(R.string.DINFO_TGC3)+GlobalVars.tgc[2]+"%", 10, heightPos*8, mPaint);
			canvas.drawText(ctx.getString(R.string.DINFO_TGC4)+GlobalVars.tgc[3]+"%", 10, heightPos*9, mPaint);
	
				// An exception from these lookups, such as GlobalVars.fl beyond a table's length,
				// is printed and skips the remaining lookups in this block, but the rows below
				// still draw.
				try {
					canvas.drawText(ctx.getString(R.string.DINFO_MI)+DEFINE.MI_TABLE[GlobalVars.fl], 10, (heightPos)*10, mPaint);
					canvas.drawText(ctx.getString(R.string.DINFO_TIS)+ DEFINE.TIS_TABLE[GlobalVars.fl],10, (heightPos)*11, mPaint);
					canvas.drawText(ctx.getString(R.string.DINFO_TIB)+ DEFINE.TIB_TABLE[GlobalVars.fl], 10, (heightPos)*12, mPaint);	
				} catch (Exception e) {
					e.printStackTrace();
				}
	        
	        canvas.drawText(ctx.getString(R.string.DINFO_DR)+GlobalVars.dr+"dB", 10, (heightPos)*13, mPaint);
	        // The frame rate shown is GlobalVars.fps plus one.
	        if (!GlobalVars.isMainPause) canvas.drawText(ctx.getString(R.string.DINFO_FPS)+(GlobalVars.fps+1), 10, (heightPos)*14, mPaint);
	        // The buffer row turns red when more than three frame lengths are waiting; the colour
	        // is reset to white before the RSSI check.
	        if (GlobalVars.available > DEFINE.FRAME_LENGTH*3)
	        	mPaint.setColor(Color.RED);
	        if (!GlobalVars.isMainPause)  canvas.drawText(ctx.getString(R.string.DINFO_BUFFER)+GlobalVars.available, 10, (heightPos)*15, mPaint);
	        mPaint.setColor(Color.WHITE);
	        // Uses the same -70 dBm threshold as the red signal bar in the compact layout.
	        if (GlobalVars.rssi < -70)
	        	mPaint.setColor(Color.RED);
	        if (!GlobalVars.isMainPause)   canvas.drawText(ctx.getString(R.string.DINFO_RSSI)+GlobalVars.rssi + "dBm", 10, (heightPos)*16, mPaint);
		}	
		else
		{
			
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE); 
			
			// The compact layout fixes the text size at 10 dp, overriding the width-based size.
			size = 10*GlobalVars.density;
			mPaint.setTextSize(size);  
			
			if (!isExpanded)
			{
				// Geometry comes from the height: a collapsed height of 120 gives paddingY 10,
				// diagheight 40 and paddingX 20. Expanded mode halves paddingY, so all three
				// values halve.
				centerY = canvas.getHeight();				
				paddingY = centerY/12;
				
				diagheight = paddingY*4;
				paddingX = paddingY*2;
			}
			else
			{
				centerY = canvas.getHeight();				
				paddingY = centerY/24;
				
				diagheight = paddingY*4;
				paddingX = paddingY*2;
			}
			// This local shadows the field rect for the rest of the compact branch.
			RectF rect = new RectF();
			if (GlobalVars.isReady)
			{
				color = (Color.argb(255, 0, 255, 0));
				mPaint.setColor(color); 
				
				color = (Color.argb(255, 255, 255, 255));
				mPaint.setColor(color); 
				// The indicator is a white disc with a coloured disc inset by half paddingY inside
				// it, forming a ring. With the numbers above, the outer disc spans (20,10)-(60,50)
				// and the inner (25,15)-(55,45). The centre is green when ready.
				RectF f = new RectF(paddingX,paddingY, paddingX+diagheight, paddingY+diagheight);
				canvas.drawOval(f, mPaint); 
				
				color = (Color.argb(255, 0, 255, 0));
				mPaint.setColor(color); 
				f = new RectF(paddingX+0.5f*paddingY,paddingY+0.5f*paddingY, paddingX+diagheight-0.5f*paddingY, paddingY+diagheight-0.5f*paddingY);
				canvas.drawOval(f, mPaint); 
				
				
				tp.setColor(color);
				tp.setTextSize(GlobalVars.diag_width/3f/GlobalVars.density );
			}
			else
			{
				// When not ready, the same ring is drawn with a grey centre.
				color = (Color.argb(255, 128, 128, 128));
				mPaint.setColor(color); 
				
				color = (Color.argb(255, 255, 255, 255));
				mPaint.setColor(color);
				
				
				RectF f = new RectF(paddingX,paddingY, paddingX+diagheight, paddingY+diagheight);
				canvas.drawOval(f, mPaint);
				color = (Color.argb(255, 128, 128, 128));
				mPaint.setColor(color);
				f = new RectF(paddingX+0.5f*paddingY,paddingY+0.5f*paddingY, paddingX+diagheight-0.5f*paddingY, paddingY+diagheight-0.5f*paddingY);
				canvas.drawOval(f, mPaint); 
			}
			
			
			// Signal bars start one paddingX past the indicator. Each is paddingY wide with a
			// paddingY gap, all share the bottom edge bot, and their heights are 1, 2 and 3
			// paddingY. With paddingY 10: x spans 80-90, 100-110 and 120-130, tops are 40, 30 and
			// 20, and the bottom is 50.
			float left  = paddingX+diagheight+paddingX;
			float right = left+paddingY;			
			float top = diagheight;
			float bot = paddingY+diagheight;
		
		
			
			
			// Above -60 dBm all three bars are filled green. From -70 to -60 two are filled
			// yellow. Below -70 one is filled red. Unfilled bars are grey.
			if (GlobalVars.rssi > -60) //green
			{
				color = (Color.argb(255, 0, 255, 0));
				mPaint.setColor(color); 
				rect.set(left, top, right,bot);
				canvas.drawRect(rect, mPaint); 
				left = right + paddingY;
				right = left+paddingY;
				top = paddingY+diagheight-paddingY*2; 
				rect.set(left, top, right,bot);
				canvas.drawRect(rect, mPaint); 
				left = right + paddingY;
				right = left+paddingY;
				top = paddingY+diagheight-paddingY*3; 
				rect.set(left, top, right,bot);
				canvas.drawRect(rect, mPaint); 
			}
			else if (GlobalVars.rssi<=-60 && GlobalVars.rssi >= -70) //yellow
			{
				color = (Color.argb(255, 255, 255, 0));
				mPaint.setColor(color);
				rect.set(left, top, right,bot);
				canvas.drawRect(rect, mPaint); 
				left = right + paddingY;
				right = left+paddingY;
				top = paddingY+diagheight-paddingY*2; 
				rect.set(left, top, right,bot);
				canvas.drawRect(rect, mPaint); 
				color = (Color.argb(255, 128, 128, 128));
				mPaint.setColor(color);
				left = right + paddingY;
				right = left+paddingY;
				top = paddingY+diagheight-paddingY*3; 
				rect.set(left, top, right,bot);
				canvas.drawRect(rect, mPaint); 
			}
			else if (GlobalVars.rssi < -70) //red
			{
				color = (Color.argb(255, 255, 0, 0));
				mPaint.setColor(color);
				rect.set(left, top, right,bot);
				canvas.drawRect(rect, mPaint); 
				left = right + paddingY;
				right = left+paddingY;
				top = paddingY+diagheight-paddingY*2; 
				rect.set(left, top, right,bot);
				color = (Color.argb(255, 128, 128, 128));
				mPaint.setColor(color);
				canvas.drawRect(rect, mPaint); 
				left = right + paddingY;
				right = left+paddingY;
				top = paddingY+diagheight-paddingY*3; 
				rect.set(left, top, right,bot);
				color = (Color.argb(255, 128, 128, 128));
				mPaint.setColor(color);
				canvas.drawRect(rect, mPaint); 
			}
			// An empty battery string becomes "0", so the icon below depends on isReady alone.
			if (GlobalVars.battery.isEmpty()) GlobalVars.battery = "0";
			if (!GlobalVars.battery.isEmpty() && GlobalVars.isReady)
			{
				
				color = (Color.argb(255, 255, 255, 255));
				mPaint.setColor(color); 
				// The battery body starts paddingX after the last signal bar and is 2*diagheight -
				// paddingY wide, with a terminal nub on its right. A black interior inset by half
				// paddingY is drawn next. With the numbers above, the body spans 150-220 and the
				// interior 155-215.
				left = paddingX+right;
				right = left+diagheight*2-paddingY; 
				top = paddingY;
				bot = top+diagheight;
				rect.set(left,top, right, bot);
				canvas.drawRect(rect, mPaint); 
				
				rect.set(right, top+paddingY, right+paddingY*0.5f, bot-paddingY);
				canvas.drawRect(rect, mPaint);
				color = (Color.argb(255, 0, 0, 0));
				mPaint.setColor(color); 
				left=left+paddingY*0.5f;
				right = right - paddingY*0.5f;	
				top = top+paddingY*0.5f;
				bot = bot - paddingY*0.5f;
				rect.set(left, top, right, bot);
				canvas.drawRect(rect, mPaint);
				
				// Fill width per percent of the interior; batt is capped at 100 so the fill stays
				// inside. 75% of a 60 px interior gives 45 px.
				float batteryEach = (float) ((float)(right-left)/(float)100);
				GlobalVars.battery = GlobalVars.battery.replaceAll(",", "");
				float batt = Float.parseFloat(GlobalVars.battery);
				if (batt>100)
					batt = 100;
				// Colour bands: above 50 green, above 30 yellow, above 15 orange, otherwise red.
				if (batt>50)
				{
					color = (Color.argb(255, 0, 255, 0)); //>50% green
				}
				else if (batt > 30) //<=50%
				{
					color = (Color.argb(255, 255, 255, 0)); //yellow
				}
				else if (batt > 15) //<=30%
				{
					color = (Color.argb(255, 255, 100, 0)); //orange
				}
				else  //<=15% 
				{
					color = (Color.argb(255, 255, 0, 0)); //red
				}
			
				
				mPaint.setColor(color); 
				
				rect.right = left+batteryEach*batt;
				canvas.drawRect(rect, mPaint); 
				
				color = (Color.argb(255, 128, 128, 128));
				mPaint.setColor(color); 
				float tsize = diagheight*0.6f;
				mPaint.setTextSize(tsize);
				float f = mPaint.measureText(GlobalVars.battery+"%");
				f = f*0.5f;
				// The percentage text is centred horizontally on the interior; its size is 0.6 of
				// diagheight.
				float posx = left+((right-left)*0.5f-f);
				float posy = bot - tsize + top + (paddingY*0.4f);
				canvas.drawText(GlobalVars.battery+"%", posx,posy,  mPaint);
				// right is reset to the interior left plus 2*diagheight - paddingX; the header
				// text line is positioned from this value.
				right = left+diagheight*2-paddingX;
			}
			color = (Color.argb(255, 255, 255, 255));
			mPaint.setColor(color);
			mPaint.setTextSize(diagheight);
			
			// Header line: FPS only when ready, then the three table values indexed by
			// GlobalVars.fl, separated by two spaces. Its text size starts at diagheight.
			String drawText = " ";
			if (GlobalVars.isReady)
				drawText += ctx.getString(R.string.DINFO_FPS)+(GlobalVars.fps+1) + "  ";
			drawText += ctx.getString(R.string.DINFO_MI) + DEFINE.MI_TABLE[GlobalVars.fl] + "  ";
			drawText += ctx.getString(R.string.DINFO_TIS)+DEFINE.TIS_TABLE[GlobalVars.fl] +  "  ";
			drawText += ctx.getString(R.string.DINFO_TIB)+DEFINE.TIB_TABLE[GlobalVars.fl] +  "  ";
			// Width needed is the text plus its start offset. On overflow the text scales to fit
			// the width left after that offset, and paddingY is recomputed to
			// centre the smaller text.
			float txtlenth =  mPaint.measureText(drawText) + right + paddingX;
			float ratio;
			// shrink the text when it does not fit the view width
			if (txtlenth > canvas.getWidth())
			{
				ratio = (canvas.getWidth()-right-paddingX)/mPaint.measureText(drawText);
				diagheight = diagheight  * ratio;
				mPaint.setTextSize(diagheight);
				// For example, with a collapsed height of 120 and diagheight shrunk to 30,
				// paddingY becomes (60-30)/2 = 15 and the baseline lands at 45.
				if (isExpanded)
					paddingY = ((float)((float)(canvas.getHeight()/4)-diagheight)/2);
				else
					paddingY = ((float)((float)(canvas.getHeight()/2)-diagheight)/2);
				Log.e("TimeCheck", "Ratio:"+ratio+"  txtlenth:"+txtlenth+ "  getWidth:"+canvas.getWidth());
			}
			top = paddingY+diagheight;
			canvas.drawText(drawText ,  paddingX+right+paddingY, top, mPaint);
			
			// expanded: TGC and dynamic range row
			if (isExpanded)
			{
				// The second row sits one paddingY below the battery bottom. diagheight is rebuilt
				// from paddingY, which may have changed when the header shrank.
				left  = paddingX;
				diagheight = paddingY*4;
				top = diagheight+bot+paddingY;
				
				drawText  = " ";
				
				// shrink the row text before drawing when the row does not fit the view width
				txtlenth = mPaint.measureText(ctx.getString(R.string.DINFO_TGC1)+" "+GlobalVars.tgc[0]+ctx.getString(R.string.DINFO_TGC2)+" "+GlobalVars.tgc[1]+ctx.getString(R.string.DINFO_TGC3)+" "+GlobalVars.tgc[2]+ctx.getString(R.string.DINFO_TGC4)+" "+GlobalVars.tgc[3]+ctx.getString(R.string.DINFO_DR)+GlobalVars.dr) + left + paddingX*4;
				float headSize = mPaint.getTextSize();
				if (txtlenth > canvas.getWidth())
				{
					ratio = (canvas.getWidth()-left-paddingX*4)/(txtlenth-left-paddingX*4);
					mPaint.setTextSize(headSize * ratio);
					Log.e("TimeCheck", "Ratio:"+ratio+"  txtlenth:"+txtlenth+ "  getWidth:"+canvas.getWidth());
				}
				String expendStr = ctx.getString(R.string.DINFO_TGC1)+" "+GlobalVars.tgc[0];
				canvas.drawText(expendStr ,  left, top, mPaint);
				// Each item starts where the previous one ended, plus a paddingX gap.
				right = left + mPaint.measureText(  expendStr)+paddingX;
				expendStr = ctx.getString(R.string.DINFO_TGC2)+" "+GlobalVars.tgc[1];
				canvas.drawText(expendStr, right,  top, mPaint);
				right = right + mPaint.measureText(  expendStr)+paddingX;
				expendStr = ctx.getString(R.string.DINFO_TGC3)+" "+GlobalVars.tgc[2];
				canvas.drawText(expendStr,right,  top , mPaint);
				right = right + mPaint.measureText(  expendStr)+paddingX;
				expendStr = ctx.getString(R.string.DINFO_TGC4)+" "+GlobalVars.tgc[3];
				canvas.drawText(expendStr,right,  top, mPaint);
				right = right + mPaint.measureText(  expendStr)+paddingX;
				expendStr = ctx.getString(R.string.DINFO_DR)+GlobalVars.dr;
				canvas.drawText(expendStr, right,  top, mPaint);
				right = right + mPaint.measureText(  expendStr)+paddingX;
				
				// Later rows keep the header text size.
				mPaint.setTextSize(headSize);
				canvas.drawText(drawText ,  paddingX+right+paddingY,  top, mPaint);
			}
			////////////////////// LINE /////////////////////////
			top = paddingY + top + paddingY;
			 color = Color.argb(255, 255, 255, 255);
			mPaint.setColor(color);
			canvas.drawLine(0, top-2, canvas.getWidth(), top-2, mPaint); 
			canvas.drawLine(0, top+2, canvas.getWidth(), top+2, mPaint); 
			////////////////////////////////////////////////////////
			// patient info row
			left  = paddingX;
			diagheight = paddingY*4;
			// The patient row baseline sits diagheight below the separator and uses whatever text
			// size the header left on mPaint.
			top = top + diagheight;
			 drawText = ctx.getString(R.string.P_NAME)+" " + GlobalVars.patientInfo.getName();
			canvas.drawText(drawText ,  left, top, mPaint);
			right = left + mPaint.measureText(  drawText)+paddingX;
			// Gender code "1" shows female, "0" male, and anything else Other.
			if (GlobalVars.patientInfo.getGender().equals("1"))
				drawText = ctx.getString(R.string.P_GENDER)+" " + ctx.getString(R.string.FEMALE);
			else if (GlobalVars.patientInfo.getGender().equals("0"))
				drawText = ctx.getString(R.string.P_GENDER)+" " + ctx.getString(R.string.MALE);
			else
				drawText = ctx.getString(R.string.P_GENDER)+" " + "Other";
			canvas.drawText(drawText ,  right, top, mPaint);
			right = right + mPaint.measureText(  drawText)+paddingX;
			drawText = ctx.getString(R.string.P_AGE)+" " + GlobalVars.patientInfo.getAge();
			canvas.drawText(drawText ,  right, top, mPaint);
			right = right + mPaint.measureText(  drawText)+paddingX;
			
			drawText = "PID: "+GlobalVars.patientInfo.getPatientID();
			canvas.drawText(drawText ,  right, top, mPaint);
			right = right + mPaint.measureText(  drawText)+paddingX;
			// The study ID gets its own line only in expanded mode.
			if (isExpanded)
			{
				left  = paddingX;
				diagheight = paddingY*4;
				top = diagheight+top+paddingY;
				drawText = "SID: "+GlobalVars.patientInfo.getStudyID();
				canvas.drawText(drawText ,  left, top, mPaint);
				right = right + mPaint.measureText(  drawText)+paddingX;
			}
		}
	}
}
