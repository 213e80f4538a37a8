/*
 * Draws a diagnostics panel from the shared fields of GlobalVars: connection state, battery, a
 * recording progress bar, scale, the TGC, MI, TIS and TIB values, DR, frame rate, buffer fill and
 * RSSI. GlobalVars.devType chooses the layout. When it is 2, onDraw builds a compact panel with
 * columns and a status circle; any other value gives a single vertical list of rows. The text size
 * `size` comes from the view width after layout, and SetLayout and refresh compute it again.
 * onDraw reads the global state on every pass, so new values appear only after something
 * invalidates the view.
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

public class DiagView_bak extends View{
	
	DashPathEffect dashPath;
	private PathEffect effects;
	private Path path;
	
	int width;
	Paint mPaint;
	Paint mPaint2;	
	LinearLayout ly;
	boolean isExpanded = false;
	/**
	 * Text size in pixels, and the unit the list layout uses to space its rows. It stays 30 until
	 * the posted callback can measure the view.
	 */
	float size = 30;	
	Context ctx;
	View view;
	TextPaint tp;
	/**
	 * Sizing is deferred with post() because getWidth() returns 0 until the view has been laid
	 * out.
	 */
	public DiagView_bak(Context context,LinearLayout _ly) {
		super(context);		
		ly = _ly;
		ctx = context;
		view = this;
		mPaint = new Paint();
        mPaint.setColor(Color.CYAN);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setStrokeWidth(1F);    
        mPaint.setAntiAlias(true);
        
        mPaint2 = new Paint();
        mPaint2.setColor(Color.GRAY);
        mPaint2.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint2.setStrokeWidth(1F);    
        path = new Path();
        // mPaint2 draws dashes 5 px on and 5 px off, and the STROKE style set next replaces the
        // earlier FILL_AND_STROKE. It draws only the dashed border lines.
        mPaint2.setPathEffect(new DashPathEffect(new float[]{5,5},0));
        mPaint2.setStyle(Paint.Style.STROKE);
        post(new Runnable(){
    	    @Override
    	    public void run() {
    	   
    	    	// Integer division takes a tenth of the width, so 405 px gives 40, and devType 3
    	    	// raises that to 60.
    	    	size = view.getWidth()/10;  
    	    	if(GlobalVars.devType == 3)size = size*1.5f;
    	    	
    	    }
    	});
  
        // The Paint copy constructor takes mPaint's settings as they are now, so later color or
        // size changes to mPaint do not reach tp.
        tp = new TextPaint(mPaint);
       		
		
	}
	/**
	 * Each bringChildToFront call moves child 0 to the end, and index calls leave the given view
	 * at position 0, which is drawn first and so sits under its siblings. For example [A,B,V,C]
	 * becomes [B,V,C,A] and then [V,C,A,B]. The parent must be a ViewGroup.
	 */
	void moveToBack(View myCurrentView)
	{
		ViewGroup myViewGroup = ((ViewGroup) myCurrentView.getParent());
		int index = myViewGroup.indexOfChild(myCurrentView);    
		for (int i = 0; i < index; i++)
			myViewGroup.bringChildToFront(myViewGroup.getChildAt(0));
	}
	/**
	 * Uses the same sizing rule as the constructor's posted callback, but with the current width,
	 * so a call before layout sets size to 0.
	 */
	public void SetLayout(LinearLayout _ly){ly = _ly; size = getWidth()/10;  if(GlobalVars.devType == 3)size = size*1.5f;}
	/**
	 * Rebuilding all three paints throws away any color or text size that an earlier onDraw left
	 * on them. invalidate() then schedules a redraw with the new size.
	 */
	public void refresh(){
		size = getWidth()/10;
		 if(GlobalVars.devType == 3)size = size*1.5f;
		 mPaint = new Paint();
	        mPaint.setColor(Color.CYAN);
	        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	        mPaint.setStrokeWidth(1F);    
	        mPaint.setAntiAlias(true);
	        
	        mPaint2 = new Paint();
	        mPaint2.setColor(Color.GRAY);
	        mPaint2.setStyle(Paint.Style.FILL_AND_STROKE);
	        mPaint2.setStrokeWidth(1F);        
	        mPaint2.setPathEffect(new DashPathEffect(new float[]{5,5},0));
	        mPaint2.setStyle(Paint.Style.STROKE);
	        tp = new TextPaint(mPaint);
		invalidate();
	}
	/**
	 * These four objects are reused on every frame by the list layout. The compact branch declares
	 * its own local rect, rect2 and recPaint, which hide these.
	 */
	RectF rect = new RectF();
	Paint recPaint = new Paint();
	RectF rect2 = new RectF();
	Rect txtRect = new Rect();
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int col = Color.argb(255,255,200,0);
		mPaint.setTextSize(size);
		// Rows are 1.5 text heights apart, and every drawText y is a baseline at heightPos times
		// the row number. With size 40 the rows fall at 60, 120 and so on.
		float heightPos = size*1.5f;
		// Two dashed vertical lines run down the right edge: one 1 px in, the other 3 ×
		// GlobalVars.density px in.
		canvas.drawLine(canvas.getWidth()-1, 1, canvas.getWidth()-1, canvas.getHeight() ,mPaint2);
		canvas.drawLine(canvas.getWidth()-3*GlobalVars.density, 1, canvas.getWidth()-3*GlobalVars.density, canvas.getHeight() ,mPaint2);
		if(GlobalVars.devType != 2){
			if (GlobalVars.isReady) {
				col = Color.argb(255, 0, 255, 0);
				mPaint.setColor(col);
				// While isMainPause is set, the live rows (connection, battery, FPS, buffer, RSSI)
				// are skipped, but the settings rows are still drawn.
				if(!GlobalVars.isMainPause) {
					canvas.drawText(ctx.getString(R.string.DINFO_CONNECTED), 10, heightPos, mPaint);
					int w2 = (int) Math.ceil(tp.measureText(GlobalVars.device_name));
				}
				if (!GlobalVars.battery.isEmpty()) {
					// The commas are removed from the shared global string itself, so the stripped
					// text stays for later frames. A parsed value under 15 turns the battery row
					// red.
					GlobalVars.battery = GlobalVars.battery.replaceAll(",","");
					if (Float.parseFloat(GlobalVars.battery) < 15F) {
						mPaint.setColor(Color.RED);
	
					} else {
						mPaint.setColor(Color.WHITE);
					}
					if(!GlobalVars.isMainPause) canvas.drawText(ctx.getString(R.string.DINFO_BATTERY) + GlobalVars.battery + " %", 10, heightPos*4, mPaint);
				} else {
					if(!GlobalVars.isMainPause) canvas.drawText(ctx.getString(R.string.DINFO_BATTERY)+"NONE", 10, heightPos*4, mPaint);
				}
			
			} else {
				col = Color.argb(255, 255, 0, 0);
				mPaint.setColor(col);
				if(!GlobalVars.isMainPause) canvas.drawText(ctx.getString(R.string.DINFO_DISCONNECTED), 10, heightPos, mPaint);
			}
			
			if(GlobalVars.isRecording){
				col = Color.argb(255, 255, 0, 0);
				mPaint.setColor(col);					
				canvas.drawText(ctx.getString(R.string.DINFO_RECORDING), 10, heightPos*2, mPaint);	
				// Elapsed recording time in whole seconds, split into hours, minutes and seconds.
				// For example, 3725 s gives 01:02:05.
				long curtime = (System.currentTimeMillis()-GlobalVars.recordstart)/1000;
				long ss = curtime%60;
				long mm = (curtime/60)%60;
				long hh = (curtime/3600);
				String text = String.format("%02d:%02d:%02d", hh,mm,ss);
				// The progress bar is drawn only while fileCacheItem is non-null. Its label size
				// is a fifteenth of the canvas width.
				if(GlobalVars.fileCacheItem != null){
					long currsize = GlobalVars.currRecSize;					
					float tsize = canvas.getWidth()/15;
					recPaint.setTextSize(tsize);
					recPaint.setStrokeWidth(1F);
					                
			        recPaint.setColor(Color.GRAY);
			        recPaint.setStyle(Paint.Style.STROKE);
			        // The outline spans the width with 10 px margins and is half a row tall,
			        // ending on row 3's baseline. With heightPos 60 it runs from 150 to 180.
			        rect.left = 10;               
		        rect.top = heightPos*3 - heightPos/2;
		        rect.right = canvas.getWidth()-10;
		        rect.bottom = rect.top + heightPos/2;
		        canvas.drawRect(rect, recPaint);		                	            
		        
		        recPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		        // The fill starts 2 px inside the outline's top-left corner.
		        rect2.left = rect.left+2;
		        rect2.top = rect.top+2;
		        // Fill fraction is the bytes written over the recordSize limit in MiB. For
		        // example, 52428800 bytes with a limit of 100 and a canvas 1080 wide gives 12 +
		        // 0.5 * 1056 = 540.
		        rect2.right = rect2.left + (rect.right-2-rect2.left) * ((float)currsize/((float)(1024*1024)*GlobalVars.recordSize) );
		        // top + 2 + heightPos/2 - 2 equals the outline's bottom, so the fill reaches the
		        // outline's lower edge.
		        rect2.bottom = rect2.top + heightPos/2-2;		               
		        canvas.drawRect(rect2,recPaint);		                
		        
		        recPaint.setColor(Color.WHITE);
		        // Megabytes written, to two decimals, over the limit. For example, 52428800 bytes
		        // with a limit of 100 gives "50.00/100 mb".
		        String str =   String.format("%.2f",(float)currsize/1024f/1024f)+"/"+GlobalVars.recordSize+" mb";
		        recPaint.getTextBounds(str, 0, str.length(), txtRect);                
		        int w2 = (int) Math.ceil(recPaint.measureText(str));
		        // The label is centred with its measured bounds. x is the fill's left edge plus
		        // half the outline width minus half the text width. Adding half the text height to
		        // the bar's middle puts the baseline where the glyphs sit centred on the bar.
		        canvas.drawText(str, rect2.left + rect.width()/2 - txtRect.width()/2, rect2.top + rect2.height()/2+txtRect.height()/2f, recPaint);                                        
		        Log.e("TimeCheck","rect2.height():"+rect2.height()+"  txtRect:"+txtRect.height()+"pos:"+(rect2.height()/2-txtRect.height()/2f));
				}
			}
			
			col = Color.argb(255,255,200,0);
			mPaint.setColor(Color.WHITE);
			// Scale is shown as (scale - extScale) × 100, so 1.25 - 0.25 is drawn as "100.00%".
			canvas.drawText(ctx.getString(R.string.DINFO_SCALE)+String.format("%.2f",(GlobalVars.scale-GlobalVars.extScale)*100) + "%", 10, heightPos*5, mPaint);
			canvas.drawText(ctx.getString(R.string.DINFO_TGC1)+GlobalVars.tgc[0] + "%", 10, heightPos*6, mPaint);
			canvas.drawText(ctx.getString(R.string.DINFO_TGC2)+GlobalVars.tgc[1] + "%", 10, heightPos*7, mPaint);
			canvas.drawText(ctx.getString(R.string.DINFO_TGC3)+GlobalVars.tgc[2] + "%", 10, heightPos*8, mPaint);
			canvas.drawText(ctx.getString(R.string.DINFO_TGC4)+GlobalVars.tgc[3] + "%", 10, heightPos*9, mPaint);
			// All three table rows index with GlobalVars.fl. If any lookup throws, its stack trace
			// is printed, the rows after it in this block are skipped, and drawing goes on with
			// the DR row.
			try{
				canvas.drawText(ctx.getString(R.string.DINFO_MI)+DEFINE.MI_TABLE[GlobalVars.fl], 10, heightPos*10, mPaint);
				canvas.drawText(ctx.getString(R.string.DINFO_TIS)+DEFINE.TIS_TABLE[GlobalVars.fl], 10, heightPos*11, mPaint);
				canvas.drawText(ctx.getString(R.string.DINFO_TIB)+DEFINE.TIB_TABLE[GlobalVars.fl], 10, heightPos*12, mPaint);	
			}catch(Exception xe){ xe.printStackTrace();}
						
				
			canvas.drawText(ctx.getString(R.string.DINFO_DR) + GlobalVars.dr+"dB", 10, heightPos*13, mPaint);
			if(!GlobalVars.isMainPause) canvas.drawText(ctx.getString(R.string.DINFO_FPS) + (GlobalVars.fps+1), 10, heightPos*14, mPaint);
			// The buffer row turns red once available is more than three FRAME_LENGTHs. The color
			// is reset to white before the RSSI row, which turns red below -70 dBm.
			if(GlobalVars.available > (DEFINE.FRAME_LENGTH*3)) mPaint.setColor(Color.RED);
			if(!GlobalVars.isMainPause) canvas.drawText(ctx.getString(R.string.DINFO_BUFFER) + GlobalVars.available, 10, heightPos*15, mPaint);		
			mPaint.setColor(Color.WHITE);
			if(GlobalVars.rssi < -70)mPaint.setColor(Color.RED);
			if(!GlobalVars.isMainPause) canvas.drawText(ctx.getString(R.string.DINFO_RSSI)+GlobalVars.rssi+"dBm", 10, heightPos*16, mPaint);	
		}else{
				
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			
			float _diag_width = GlobalVars.diag_width;
			// The compact layout writes a fixed 10 × density into the size field. It keeps that
			// value until refresh or SetLayout computes it again from the width.
			size = 10*GlobalVars.density;
			mPaint.setTextSize(size);
			float diagheight = GlobalVars.diag_height;
			int col2 = 0;
			// The status circle fills the box from (5,5) to (diag_height, diag_height). It is
			// green when ready and red otherwise, and it is hidden while paused.
			if (GlobalVars.isReady) {
				col2 = Color.argb(255, 0, 255, 0);
				mPaint.setColor(col2);
				if(!GlobalVars.isMainPause){
					RectF rect = new RectF(5, 5, diagheight,diagheight);					
					canvas.drawOval(rect, mPaint);	
					tp.setColor(col2);
					tp.setTextSize(_diag_width/3/GlobalVars.density);				
				}
			
			} else {
				col2 = Color.argb(255, 255, 0, 0);
				mPaint.setColor(col2);
				if(!GlobalVars.isMainPause){
					RectF rect = new RectF(5, 5, diagheight,diagheight);					
					canvas.drawOval(rect, mPaint);			
				}
			}
			// In the compact layout the recording label sits at baseline 4 × diag_height, and the
			// bar is centred on 5 × diag_height with a 40 px tall outline.
			if(GlobalVars.isRecording){
				col = Color.argb(255, 255, 0, 0);
				mPaint.setColor(col);					
				canvas.drawText(ctx.getString(R.string.DINFO_RECORDING), 10, diagheight*4, mPaint);	
				long curtime = (System.currentTimeMillis()-GlobalVars.recordstart)/1000;
				long ss = curtime%60;
				long mm = (curtime/60)%60;
				long hh = (curtime/3600);
				String text = String.format("%02d:%02d:%02d", hh,mm,ss);
				if(GlobalVars.fileCacheItem != null){
					long currsize = GlobalVars.currRecSize;
					RectF rect = new RectF();
					Paint recPaint = new Paint();
					float tsize = 8*GlobalVars.density;
					recPaint.setTextSize(tsize);
					recPaint.setStrokeWidth(1F);
					                
			        recPaint.setColor(Color.GRAY);
			        recPaint.setStyle(Paint.Style.STROKE);
			        rect.left = 10;               
			        rect.top = diagheight*5 - 20;
			        rect.right = GlobalVars.diag_width;
			        rect.bottom = diagheight*5 + 20;
			        canvas.drawRect(rect, recPaint);		                	            
			        
			        recPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			        RectF rect2 = new RectF();
			        rect2.left = 12;
			        rect2.top = diagheight*5 - 18;
	                // Here the fill width is the fraction times (diag_width - 2), measured from x
	                // 0 and not from rect2.left. At 50% of a 302 px width the right edge falls at
	                // 150.
	                rect2.right =((float)GlobalVars.diag_width-2) * ((float)currsize/((float)(1024*1024)*GlobalVars.recordSize) );
	                rect2.bottom = diagheight*5 + 18;
	                canvas.drawRect(rect2,recPaint);		                
	                
	                recPaint.setColor(Color.WHITE);
	                String str =   String.format("%.2f",(float)currsize/1024f/1024f)+"/"+GlobalVars.recordSize+" mb";
	                float stroffset = recPaint.measureText(str);  
	                // The label is centred on the outline plus a 10 px shift to the right, and its
	                // baseline is 10 px below the bar's vertical middle.
	                canvas.drawText(str, 10+ rect.width()/2 - stroffset/2, 10+rect.top + rect.height()/2, recPaint);                                        
					}
			}
			col = Color.argb(255,255,200,0);
			mPaint.setColor(Color.WHITE);
			if(!GlobalVars.isMainPause) canvas.drawText(ctx.getString(R.string.DINFO_FPS) + (GlobalVars.fps+1), 10, diagheight*3, mPaint);
			// The second column starts at diag_width + 10 and holds the table values and the four
			// TGC rows at baselines 1 to 7 × diag_height. The leading space pads each label away
			// from the column edge.
			try{
				
				canvas.drawText(" "+ctx.getString(R.string.DINFO_MI)+DEFINE.MI_TABLE[GlobalVars.fl], GlobalVars.diag_width + 10, diagheight, mPaint);
				canvas.drawText(" "+ctx.getString(R.string.DINFO_TIS)+DEFINE.TIS_TABLE[GlobalVars.fl], GlobalVars.diag_width + 10, diagheight*2, mPaint);
				canvas.drawText(" "+ctx.getString(R.string.DINFO_TIB)+DEFINE.TIB_TABLE[GlobalVars.fl], GlobalVars.diag_width + 10, diagheight*3, mPaint);
				
				canvas.drawText(" "+ctx.getString(R.string.DINFO_TGC1)+GlobalVars.tgc[0] + "%", 10+GlobalVars.diag_width, diagheight*4, mPaint);
				canvas.drawText(" "+ctx.getString(R.string.DINFO_TGC2)+GlobalVars.tgc[1] + "%", 10+GlobalVars.diag_width, diagheight*5, mPaint);
				canvas.drawText(" "+ctx.getString(R.string.DINFO_TGC3)+GlobalVars.tgc[2] + "%", 10+GlobalVars.diag_width, diagheight*6, mPaint);
				canvas.drawText(" "+ctx.getString(R.string.DINFO_TGC4)+GlobalVars.tgc[3] + "%", 10+GlobalVars.diag_width, diagheight*7, mPaint);
			}catch(Exception ee){ ee.printStackTrace();}
			
				
				
			// The third column, at 2 × diag_width + 10, holds scale, DR, battery, buffer and RSSI
			// at baselines 1 to 5 × diag_height.
			canvas.drawText(" "+ctx.getString(R.string.DINFO_SCALE)+String.format("%.2f",(GlobalVars.scale-GlobalVars.extScale)*100) + "%", 10+GlobalVars.diag_width*2,  diagheight, mPaint);
			canvas.drawText(" "+ctx.getString(R.string.DINFO_DR) + GlobalVars.dr+"dB",  10+GlobalVars.diag_width*2, diagheight*2, mPaint);
			
			if (!GlobalVars.battery.isEmpty()) {
				GlobalVars.battery = GlobalVars.battery.replaceAll(",","");
				if (Float.parseFloat(GlobalVars.battery) < 15F) {
					mPaint.setColor(Color.RED);
	
				} else {
					mPaint.setColor(Color.WHITE);
				}
				if(!GlobalVars.isMainPause) canvas.drawText(" "+ctx.getString(R.string.DINFO_BATTERY) + GlobalVars.battery + "%", 10+GlobalVars.diag_width*2, diagheight*3, mPaint);
			} else {
				if(!GlobalVars.isMainPause) canvas.drawText(" "+ctx.getString(R.string.DINFO_BATTERY)+"NONE", 10+GlobalVars.diag_width*2, diagheight*3, mPaint);
			}
			mPaint.setColor(Color.WHITE);
			if(GlobalVars.available > (DEFINE.FRAME_LENGTH*3)) mPaint.setColor(Color.RED);
			if(!GlobalVars.isMainPause) canvas.drawText(" "+ctx.getString(R.string.DINFO_BUFFER) + GlobalVars.available, 10+GlobalVars.diag_width*2, diagheight*4, mPaint);		
			mPaint.setColor(Color.WHITE);
			if(GlobalVars.rssi < -70)mPaint.setColor(Color.RED);
			if(!GlobalVars.isMainPause) canvas.drawText(" "+ctx.getString(R.string.DINFO_RSSI)+GlobalVars.rssi+"dBm", 10+GlobalVars.diag_width*2, diagheight*5, mPaint);	
			// A dashed line along the last pixel row closes off the compact panel.
			canvas.drawLine(0, canvas.getHeight()-1, canvas.getWidth(), canvas.getHeight()-1 , mPaint2);
		}

	}

}
