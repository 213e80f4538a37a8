/*
 * Draws the scan screen's status overlay from GlobalVars on each onDraw: link state, recording
 * progress, zoom, TGC, MI/TIS/TIB, dynamic range, frame rate, signal strength, buffer fill,
 * frequency, battery and, in one layout, the patient. GlobalVars.devType picks the layout. Any
 * type but 2 gets a tall side panel with one value per row. Type 2 gets a three-column table, or a
 * compact bar of icons, signal bars, an info line and patient lines when AppMode is 1 or isDevmode
 * is set. The side panel's text size derives from the view width, so refresh or SetLayout must run
 * after the width changes; refresh also rebuilds both paints, whose colours onDraw keeps changing.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

public class DiagView extends View {

	/**
	 * Only read by the compact bar: true halves its spacing (height/24 instead of /12) and adds
	 * the TGC and dynamic range line and the study ID line.
	 */
	public boolean isExpanded = false;

	// the status and patient lines of the last draw, passed to DicomConverter with each snapshot
	public String rInfoString = "";
	/**
	 * Both are only set by the compact bar; in the other layouts they keep their last value, empty
	 * at first.
	 */
	public String rPatientString = "";

	private PathEffect effects;
	/**
	 * Cyan antialiased fill used for all text; onDraw recolours it before each item, so its colour
	 * at the start of a draw is whatever the previous draw left.
	 */
	Paint mPaint;
	/**
	 * Gray stroke dashed 5 px on and 5 px off, for the side panel's border lines and the table's
	 * bottom line.
	 */
	Paint mPaint2;
	private Path path;
	View view;
	int width;
	public DiagView(Context context,LinearLayout _ly) {
		super(context);
		ly = _ly;
		ctx = context;
		view = this;
		mPaint = new Paint();
		mPaint.setColor(Color.CYAN); 
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setStrokeWidth(1);
		mPaint.setAntiAlias(true); 	

		mPaint2 = new Paint();
		mPaint2.setColor(Color.GRAY);
		mPaint2.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint2.setStrokeWidth(1);
		path = new Path();
		mPaint2.setPathEffect(new DashPathEffect(new float[]{5,5,},0));
		mPaint2.setStyle(Paint.Style.STROKE);
		// Deferred with post because getWidth is 0 until the view is laid out, and size stays 30
		// until then. Example: a width of 240 gives 24, or 36 with devType 3.
		post(new Runnable() {  
			public void run() {
				//这里可以监听view宽高    
				size = view.getWidth()/10;
				if(GlobalVars.devType==3){
					size*=1.5;
				}
			}         
		});
		// Copies mPaint's settings as they are now; later changes to mPaint do not reach it.
		tp = new TextPaint(mPaint);
		bitmap_connect_on = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.connect_on);
		bitmap_connect_off = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.connect_off);
		bitmap_battery0 = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.battery_0);
		bitmap_battery1 = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.battery_1);
		bitmap_battery2 = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.battery_2);
		bitmap_battery3 = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.battery_3);
		// Icons are scaled by the screen density, so a 20 px resource becomes 60 px at density 3;
		// only the connect icons are resized again later, by the compact bar.
		bitmap_connect_on = Bitmap.createScaledBitmap(bitmap_connect_on, (int)(bitmap_connect_on.getWidth()*GlobalVars.density), (int)(bitmap_connect_on.getHeight()*GlobalVars.density), true);
		bitmap_connect_off = Bitmap.createScaledBitmap(bitmap_connect_off, (int)(bitmap_connect_off.getWidth()*GlobalVars.density), (int)(bitmap_connect_off.getHeight()*GlobalVars.density), true);
		bitmap_battery0 = Bitmap.createScaledBitmap(bitmap_battery0, (int)(bitmap_battery0.getWidth()*GlobalVars.density), (int)(bitmap_battery0.getHeight()*GlobalVars.density), true);
		bitmap_battery1 = Bitmap.createScaledBitmap(bitmap_battery1, (int)(bitmap_battery1.getWidth()*GlobalVars.density), (int)(bitmap_battery1.getHeight()*GlobalVars.density), true);
		bitmap_battery2 = Bitmap.createScaledBitmap(bitmap_battery2, (int)(bitmap_battery2.getWidth()*GlobalVars.density), (int)(bitmap_battery2.getHeight()*GlobalVars.density), true);
		bitmap_battery3 = Bitmap.createScaledBitmap(bitmap_battery3, (int)(bitmap_battery3.getWidth()*GlobalVars.density), (int)(bitmap_battery3.getHeight()*GlobalVars.density), true);
	}

	/**
	 * Puts this view first among its parent's children, so it draws beneath its siblings; it needs
	 * a ViewGroup parent. Each pass moves the current first child to the end. Example: A, B, this,
	 * C (index 2) become B, this, C, A and then this, C, A, B.
	 */
	void moveToBack(View myCurrentView) {

		ViewGroup myViewGroup = ((ViewGroup) myCurrentView.getParent());
		int index = myViewGroup.indexOfChild(myCurrentView);
		for(int i = 0; i < index; i++) {
			myViewGroup.bringChildToFront(myViewGroup.getChildAt(0));
		}
	}

	/**
	 * size follows the width at the time of the call, so it is 0 if the view has no width yet.
	 */
	public void SetLayout(LinearLayout _ly){
		ly = _ly;
		size = getWidth()/10;
		if(GlobalVars.devType==3){
			size*=1.5;
		}
	}

	/**
	 * Rebuilds both paints because onDraw leaves mPaint recoloured and, in the type 2 layouts,
	 * resized; the text size is set again at the start of each draw.
	 */
	public void refresh() {
		size = getWidth()/10;
		if(GlobalVars.devType==3){
			size*=1.5;
		}

		mPaint = new Paint();
		mPaint.setColor(Color.CYAN); 
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setStrokeWidth(1);
		mPaint.setAntiAlias(true); 

		mPaint2 = new Paint();
		mPaint2.setColor(Color.GRAY);
		mPaint2.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint2.setStrokeWidth(1);
		mPaint2.setPathEffect(
		new DashPathEffect(new float[]{5,5,},0));
		mPaint2.setStyle(Paint.Style.STROKE);

		tp = new TextPaint(mPaint);
		invalidate();
	}

	/**
	 * Text size of the side panel and, through heightPos, its row pitch. The type 2 branch
	 * overwrites it with 10 x density, and that value lasts until the next refresh or SetLayout.
	 */
	float  size = 30;
	/**
	 * Reused by the side panel's recording bar on every draw; the table layout allocates its own.
	 */
	RectF rect = new RectF();
	Paint recPaint = new Paint();
	RectF rect2 = new RectF();
	Rect txtRect = new  Rect();

	LinearLayout ly;
	Context ctx;
	TextPaint tp;
	/**
	 * Chosen by GlobalVars.isReady in the compact bar, where both are rescaled together to a
	 * diagheight square whenever the on icon's height differs, so the pair stays the same size.
	 */
	Bitmap bitmap_connect_on,bitmap_connect_off;
	/**
	 * Battery levels from empty (0) to full (3), picked in the compact bar in 25-point steps; they
	 * keep their density-scaled size.
	 */
	Bitmap bitmap_battery0,bitmap_battery1,bitmap_battery2,bitmap_battery3;
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int rgb;
		Color.argb(255,255,200,0);
		mPaint.setTextSize(size);
		// Each item's baseline is heightPos times its row. Example: size 20 puts the connection
		// line at 30 and the battery line at 120. Rows: connection 1, recording 2, bar 3, battery
		// 4, scale 5, TGC 6 to 9, MI/TIS/TIB 10 to 12, DR 13, FPS 14, RSSI 15, frequency 16,
		// buffer 17.
		float heightPos = size*1.5f;

		if(GlobalVars.devType!=2){
			// Two dashed vertical lines, at the right edge and 3 dp inside it, form the panel's
			// border.
			canvas.drawLine(canvas.getWidth()-1, 1, canvas.getWidth()-1,canvas.getHeight(), mPaint2);
			canvas.drawLine(canvas.getWidth()-3*GlobalVars.density, 1, canvas.getWidth()-3*GlobalVars.density,canvas.getHeight(), mPaint2);

			if(GlobalVars.isReady) {
				rgb = Color.argb(255,0,255,0);
				mPaint.setColor(rgb);
				// While isMainPause is set, the link readings (connection text, battery, FPS,
				// RSSI, buffer) are hidden, but the settings rows are still drawn.
				if(!GlobalVars.isMainPause) {
					canvas.drawText(ctx.getString(R.string.DINFO_CONNECTED), 10, heightPos , mPaint);
					int width = (int) Math.ceil(tp.measureText(GlobalVars.device_name));
				}

				if (!GlobalVars.battery.isEmpty()) {
					// Commas are stripped and the result is stored back in GlobalVars.battery
					// before it is parsed; a level under 15 turns the battery line red.
					GlobalVars.battery = GlobalVars.battery.replaceAll(",","");
					if(Float.parseFloat(GlobalVars.battery) < 15.f ) {
						mPaint.setColor(Color.RED);
					}
					else {
						mPaint.setColor(Color.WHITE);
					}
					if(!GlobalVars.isMainPause)
						canvas.drawText(ctx.getString(R.string.DINFO_BATTERY)+ GlobalVars.battery+" %", 10, heightPos*4 , mPaint);
				} else {
					if(!GlobalVars.isMainPause)
						canvas.drawText(ctx.getString(R.string.DINFO_BATTERY)+ "NONE", 10, heightPos*4 , mPaint);
				}
			} else {
				rgb = Color.argb(255, 255,0,0);
				mPaint.setColor(rgb);
				if(!GlobalVars.isMainPause)
					canvas.drawText(ctx.getString(R.string.DINFO_DISCONNECTED), 10, heightPos , mPaint);
			}

			//recording
			if (GlobalVars.isRecording) {

				rgb = Color.argb(255, 255,0,0);
				mPaint.setColor(rgb);
				canvas.drawText(ctx.getString(R.string.DINFO_RECORDING), 10, heightPos*2, mPaint);

				// draw bar
				long curtime = (System.currentTimeMillis() - GlobalVars.recordstart)/1000;
				// Elapsed whole seconds since GlobalVars.recordstart, split into hours, minutes
				// and seconds.
				long ss = curtime % 60;
				long mm = (curtime / 60) % 60;
				long hh = curtime / 3600;
				String time = String.format("%02d:%02d:%02d", hh,mm,ss);
				// The bar only shows while a record file item exists; its fill compares
				// GlobalVars.currRecSize in bytes with the recordSize limit in MB.
				if (GlobalVars.fileCacheItem != null) {

					long currsize = GlobalVars.currRecSize;
					float tsize = canvas.getWidth()/15;
					recPaint.setTextSize(tsize);

					recPaint.setStrokeWidth(1);
					recPaint.setColor(Color.GRAY);

					recPaint.setStyle(Paint.Style.STROKE);
					rect.left = 10;
					// The outline spans from 10 px in from each side and is half a row tall,
					// ending at row 3's baseline. Example: heightPos 30 gives y 75 to 90.
					rect.top = heightPos*3 - heightPos/2;
					rect.right = canvas.getWidth()-10;
					rect.bottom = rect.top+heightPos/2;
					canvas.drawRect(rect, recPaint);

					recPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					rect2.left = rect.left+2;
					rect2.top = rect.top+2;
					// The fill's right edge is the inner width times the fraction written.
					// Example: 5 MB of a 10 MB limit gives (width - 12) x 0.5, and a full file
					// reaches width - 12, 2 px inside the outline.
					rect2.right = (canvas.getWidth()-12) * ((float)currsize/(1024*1024f*GlobalVars.recordSize));
					rect2.bottom = rect2.top+heightPos/2-2;
					canvas.drawRect(rect2, recPaint);

					//txt
					recPaint.setColor(Color.WHITE);

					String str = String.format("%.2f", currsize/1024.0f/1024.0f) + "/" + GlobalVars.recordSize + " mb";

					recPaint.getTextBounds(str, 0, str.length(), txtRect);
					float stroffset = recPaint.measureText(str);
					// Centres the size text horizontally in the outline and vertically in the
					// fill, using half of the measured text bounds.
					canvas.drawText(str,
							rect2.left+rect.width()/2-txtRect.width()/2,
							rect2.top+rect2.height()/2+txtRect.height()/2f,
							recPaint);
					Log.e("TimeCheck", "rect2.height():"+rect2.height()+"  txtRect:"+txtRect.height()+"pos:"+(rect2.height()/2-txtRect.height()/2f));
				}
			}

			Color.argb(255,255,200,0);
			mPaint.setColor(Color.WHITE);

			// Shows the zoom without the extScale offset, so a scale of 1 + extScale reads
			// 100.00%. Example: scale 2.5 with extScale 0.5 reads 200.00%.
			canvas.drawText(ctx.getString(R.string.DINFO_SCALE)+String.format("%.2f",(GlobalVars.scale - GlobalVars.extScale)*100f)+"%", 10, heightPos*5, mPaint);      //按比例显示

			canvas.drawText(ctx.getString(R.string.DINFO_TGC1) + GlobalVars.tgc[0]+"%", 10, heightPos*6, mPaint);
			canvas.drawText(ctx.getString(R.string.DINFO_TGC2) + GlobalVars.tgc[1]+"%", 10, heightPos*7, mPaint);
			canvas.drawText(ctx.getString(R.string.DINFO_TGC3) + GlobalVars.tgc[2]+"%", 10, heightPos*8, mPaint);
			canvas.drawText(ctx.getString(R.string.DINFO_TGC4) + GlobalVars.tgc[3]+"%", 10, heightPos*9, mPaint);		

			// The tables have 20 entries indexed by the focal index fl. An fl outside 0 to 19
			// throws at the first line, the catch prints it, and none of the three lines is drawn.
			try {
				canvas.drawText(ctx.getString(R.string.DINFO_MI) + DEFINE.MI_TABLE[GlobalVars.fl], 10, heightPos*10, mPaint);
				canvas.drawText(ctx.getString(R.string.DINFO_TIS)+ DEFINE.TIS_TABLE[GlobalVars.fl], 10, heightPos*11, mPaint);
				canvas.drawText(ctx.getString(R.string.DINFO_TIB) + DEFINE.TIB_TABLE[GlobalVars.fl], 10, heightPos*12, mPaint);
			} catch (Exception e) {
				e.printStackTrace();
			}

			canvas.drawText(ctx.getString(R.string.DINFO_DR) + GlobalVars.dr +"dB", 10, heightPos*13, mPaint);
			// The frame count shown is GlobalVars.fps plus one.
			if(!GlobalVars.isMainPause)
				canvas.drawText(ctx.getString(R.string.DINFO_FPS) + (GlobalVars.fps+1), 10, heightPos*14, mPaint);

			mPaint.setColor(Color.WHITE);
			// Signal below -70 dBm shows red, the same bound below which the compact bar shows a
			// single red bar.
			if(GlobalVars.rssi < -70) {
				mPaint.setColor(Color.RED);
			}
			if(!GlobalVars.isMainPause)
				canvas.drawText(ctx.getString(R.string.DINFO_RSSI) + GlobalVars.rssi + "dBm", 10, heightPos*15, mPaint);

			mPaint.setColor(Color.WHITE);
			// More than three frames of data waiting turns the count red. With the default frame
			// length of 128 x 1024 + 44 bytes, that means above 393348.
			if(GlobalVars.available > DEFINE.FRAME_LENGTH*3) {
				mPaint.setColor(Color.RED);
			}
			if(!GlobalVars.isMainPause)
				canvas.drawText(ctx.getString(R.string.DINFO_BUFFER) + GlobalVars.available, 10, heightPos*17, mPaint);
			mPaint.setColor(Color.WHITE);

			// Frequency only shows for a probetype other than 0. freqIdx 1, 2 and 3 read 5, 7 and
			// 9 MHz, and any other index leaves the value blank.
			if(GlobalVars.probetype!=0){
				String frq="";
				switch(GlobalVars.freqIdx){
					case 1:
						frq ="5Mhz";
						break;
					case 2:
						frq ="7Mhz";
						break;
					case 3:
						frq ="9Mhz";
						break;
				}
				canvas.drawText(ctx.getString(R.string.DINFO_FREQ) + frq, 10, heightPos*16, mPaint);
			}
		}else{
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			// devType 2: a fixed 10 dp text size replaces size; rows are multiples of
			// GlobalVars.diag_height and columns are offsets of diag_width.
			size = 10*GlobalVars.density;
			mPaint.setTextSize(size);
			// Three-column table. Column 1, at x 10, holds connection, FPS, recording and its bar.
			// Column 2, at diag_width + 10, holds MI, TIS, TIB and TGC 1 to 4. Column 3, at twice
			// diag_width + 10, holds scale, DR, battery, buffer and RSSI.
			if(GlobalVars.AppMode!=1&&!GlobalVars.isDevmode)
			{
				if(GlobalVars.isReady) {
					rgb = Color.argb(255,0,255,0);
					mPaint.setColor(rgb);
					if(!GlobalVars.isMainPause) {
						canvas.drawText(ctx.getString(R.string.DINFO_CONNECTED), 10, GlobalVars.diag_height , mPaint);
						tp.setColor(rgb);
						tp.setTextSize(GlobalVars.diag_width/3f/GlobalVars.density);
					}
				} else {
					rgb = Color.argb(255, 255,0,0);
					mPaint.setColor(rgb);
					if(!GlobalVars.isMainPause)
						canvas.drawText(ctx.getString(R.string.DINFO_DISCONNECTED), 10, GlobalVars.diag_height , mPaint);
				}

				//recording
				if (GlobalVars.isRecording) {

					rgb = Color.argb(255, 255,0,0);
					mPaint.setColor(rgb);
					canvas.drawText(ctx.getString(R.string.DINFO_RECORDING), 10, GlobalVars.diag_height*4f, mPaint);

					long curtime = (System.currentTimeMillis() - GlobalVars.recordstart)/1000;
					long ss = curtime % 60;
					long mm = (curtime / 60) % 60;
					long hh = curtime / 3600;
					String time = String.format("%02d:%02d:%02d", hh,mm,ss);

					if (GlobalVars.fileCacheItem != null) {
						long currsize = GlobalVars.currRecSize;
						RectF rect = new RectF();
						Paint recPaint = new Paint();
						float tsize = 8.f*GlobalVars.density;
						recPaint.setTextSize(tsize);
						recPaint.setStrokeWidth(1);
						recPaint.setColor(Color.GRAY);

						recPaint.setStyle(Paint.Style.STROKE);
						rect.left = 10;
						// The bar is 40 px tall, centred on row 5, and runs from x 10 to
						// diag_width; the fill starts 2 px in and its right edge uses the same
						// size fraction as the side panel's.
						rect.top = GlobalVars.diag_height*5f-20;
						rect.right = GlobalVars.diag_width;
						rect.bottom = GlobalVars.diag_height*5f+20;
						canvas.drawRect(rect, recPaint);

						recPaint.setStyle(Paint.Style.FILL_AND_STROKE);
						RectF rect2 = new RectF();
						rect2.left = 12;
						rect2.top = GlobalVars.diag_height*5f-18;
						rect2.right = (GlobalVars.diag_width - 2f) * ((float)currsize/(1024*1024f*GlobalVars.recordSize));
						rect2.bottom = GlobalVars.diag_height*5f+18;
						canvas.drawRect(rect2, recPaint);

						//txt
						recPaint.setColor(Color.WHITE);
						String str = String.format("%.2f", currsize/1024.0f/1024.0f) + "/" + GlobalVars.recordSize + " mb";

						float stroffset = recPaint.measureText(str);
						// The text is centred horizontally by its measured width, with its
						// baseline 10 px below the bar's middle.
						canvas.drawText(str, 10 + rect.width() / 2 - stroffset / 2, 10+rect.top + rect.height() / 2, recPaint);
					}
				}

				mPaint.setColor(Color.WHITE);
				if(!GlobalVars.isMainPause)
					canvas.drawText(ctx.getString(R.string.DINFO_FPS) + (GlobalVars.fps+1), 10, GlobalVars.diag_height*3f, mPaint);

				try {
					canvas.drawText(" " + ctx.getString(R.string.DINFO_MI) + DEFINE.MI_TABLE[GlobalVars.fl], GlobalVars.diag_width+10f, GlobalVars.diag_height, mPaint);
					canvas.drawText(" " + ctx.getString(R.string.DINFO_TIS) + DEFINE.TIS_TABLE[GlobalVars.fl], GlobalVars.diag_width+10f, GlobalVars.diag_height*2f, mPaint);
					canvas.drawText(" " + ctx.getString(R.string.DINFO_TIB) + DEFINE.TIB_TABLE[GlobalVars.fl], GlobalVars.diag_width+10f, GlobalVars.diag_height*3f, mPaint);
					canvas.drawText(" " + ctx.getString(R.string.DINFO_TGC1) + GlobalVars.tgc[0]+"%", 10f+GlobalVars.diag_width, GlobalVars.diag_height*4f, mPaint);
					canvas.drawText(" " + ctx.getString(R.string.DINFO_TGC2) + GlobalVars.tgc[1]+"%", 10f+GlobalVars.diag_width, GlobalVars.diag_height*5f, mPaint);
					canvas.drawText(" " + ctx.getString(R.string.DINFO_TGC3) + GlobalVars.tgc[2]+"%", 10f+GlobalVars.diag_width, GlobalVars.diag_height*6f, mPaint);
					canvas.drawText(" " + ctx.getString(R.string.DINFO_TGC4) + GlobalVars.tgc[3]+"%", 10f+GlobalVars.diag_width, GlobalVars.diag_height*7f, mPaint);
				} catch (Exception e) {
					e.printStackTrace();
				}

				canvas.drawText(" " + ctx.getString(R.string.DINFO_SCALE)+String.format("%.2f",(GlobalVars.scale - GlobalVars.extScale)*100f)+"%", 10f+GlobalVars.diag_width*2f, GlobalVars.diag_height, mPaint);
				canvas.drawText(" " + ctx.getString(R.string.DINFO_DR) + GlobalVars.dr +"dB", 10f+GlobalVars.diag_width*2f, GlobalVars.diag_height*2f, mPaint);

				if (!GlobalVars.battery.isEmpty()) {
					GlobalVars.battery = GlobalVars.battery.replaceAll(",","");
					if(Float.parseFloat(GlobalVars.battery) < 15.f ) {
						mPaint.setColor(Color.RED);
					}
					else {
						mPaint.setColor(Color.WHITE);
					}
					if(!GlobalVars.isMainPause)
						canvas.drawText(" " + ctx.getString(R.string.DINFO_BATTERY)+ GlobalVars.battery+"%", 10f+GlobalVars.diag_width*2f, GlobalVars.diag_height*3f, mPaint);
				} else {
					if(!GlobalVars.isMainPause)
						canvas.drawText(" " + ctx.getString(R.string.DINFO_BATTERY)+ "NONE", 10f+GlobalVars.diag_width*2f, GlobalVars.diag_height*3f, mPaint);
				}

				mPaint.setColor(Color.WHITE);
				if(GlobalVars.available > DEFINE.FRAME_LENGTH*3) {
					mPaint.setColor(Color.RED);
				}
				if(!GlobalVars.isMainPause)
					canvas.drawText(" " + ctx.getString(R.string.DINFO_BUFFER) + GlobalVars.available, 10f+GlobalVars.diag_width*2f, GlobalVars.diag_height*4f, mPaint);

				mPaint.setColor(Color.WHITE);
				if(GlobalVars.rssi < -70) {
					mPaint.setColor(Color.RED);
				}
				if(!GlobalVars.isMainPause)
					canvas.drawText(" " + ctx.getString(R.string.DINFO_RSSI) + GlobalVars.rssi + "dBm", 10f+GlobalVars.diag_width*2f, GlobalVars.diag_height*5f, mPaint);

				// A dashed line along the bottom edge closes the table.
				canvas.drawLine(0, canvas.getHeight()-1, canvas.getWidth(), canvas.getHeight()-1, mPaint2);
            }
			else
			{
				// Compact bar: every size derives from the canvas height H. Collapsed, paddingY is
				// H/12, the text and icon height diagheight is 4 paddingY (H/3), and paddingX is 2
				// paddingY; expanded halves all three. Example: H 120 gives 10, 40 and 20, or 5,
				// 20 and 10 when expanded.
				if (!isExpanded) {
					centerY = canvas.getHeight();
					paddingY = centerY / 12f;
					diagheight = paddingY * 4;
					paddingX = paddingY * 2;
				} else {
					centerY = canvas.getHeight();
					paddingY = centerY / 24f;
					diagheight = paddingY * 4;
					paddingX = paddingY * 2;
				}

				float left,right,top,bot;

				//Draw Icon
				RectF rectF = new RectF();

				if(GlobalVars.isReady) {
					// Rescaling both icons whenever the height differs means a change of canvas
					// height or of isExpanded resizes them on the next draw.
					if(bitmap_connect_on.getHeight() != diagheight) {
						bitmap_connect_on = Bitmap.createScaledBitmap(bitmap_connect_on, (int)diagheight, (int)diagheight, true);
						bitmap_connect_off = Bitmap.createScaledBitmap(bitmap_connect_off, (int)diagheight, (int)diagheight, true);
					}
					canvas.drawBitmap(bitmap_connect_on, paddingX, paddingY,mPaint);
				} else {
					if(bitmap_connect_on.getHeight() != diagheight) {
						bitmap_connect_on = Bitmap.createScaledBitmap(bitmap_connect_on, (int)diagheight, (int)diagheight, true);
						bitmap_connect_off = Bitmap.createScaledBitmap(bitmap_connect_off, (int)diagheight, (int)diagheight, true);
					}
					canvas.drawBitmap(bitmap_connect_off, paddingX , paddingY,mPaint);
				}

				// Draw SignalBar
				left = paddingX + diagheight + paddingX;
				// Three signal bars, each paddingY wide and paddingY apart, start one paddingX
				// after the icon and share the bottom edge paddingY + diagheight; they are 1, 2
				// and 3 paddingY tall. Example: H 120 gives bars 10, 20 and 30 px tall ending at y
				// 50.
				right = left+paddingY;
				top = diagheight;
				bot = paddingY + diagheight;
				// Above -60 dBm all three bars are green. From -70 to -60, two are yellow and the
				// tallest is gray. Below -70, the first is red and the other two gray.
				if (GlobalVars.rssi > -60) {

					rgb = Color.argb(255, 0, 255, 0);
					mPaint.setColor(rgb);
					rectF.set(left, top, right, bot);
					canvas.drawRect(rectF, mPaint);

					left = right + paddingY;
					right = left + paddingY;
					top = (paddingY + diagheight) - (paddingY * 2);
					rectF.set(left, top, right, bot);
					canvas.drawRect(rectF, mPaint);

					left = right + paddingY;
					right = left + paddingY;
					top = (paddingY + diagheight) - (paddingY * 3);
					rectF.set(left, top, right, bot);
					canvas.drawRect(rectF, mPaint);

				} else if (GlobalVars.rssi <= -60 && GlobalVars.rssi >= -70) {
					rgb = Color.argb(255, 255, 255, 0);
					mPaint.setColor(rgb);
					rectF.set(left, top, right, bot);
					canvas.drawRect(rectF, mPaint);

					left = right + paddingY;
					right = left + paddingY;
					top = ((paddingY + diagheight) - (paddingY * 2));
					rectF.set(left, top, right, bot);
					canvas.drawRect(rectF, mPaint);

					rgb = Color.argb(255, 128, 128, 128);
					mPaint.setColor(rgb);
					left = right + paddingY;
					right = left + paddingY;
					top = (paddingY + diagheight) - (paddingY * 3);
					rectF.set(left, top, right, bot);
					canvas.drawRect(rectF, mPaint);
				} else if (GlobalVars.rssi < -70) {

					rgb = Color.argb(255, 255, 0, 0);
					mPaint.setColor(rgb);
					rectF.set(left, top, right, bot);
					canvas.drawRect(rectF, mPaint);

					left = right + paddingY;
					right = left + paddingY;
					top = ((paddingY + diagheight) - (paddingY * 2));
					rectF.set(left, top, right, bot);

					rgb = Color.argb(255, 128, 128, 128);
					mPaint.setColor(rgb);
					canvas.drawRect(rectF, mPaint);

					left = right + paddingY;
					right = left + paddingY;
					top = (paddingY + diagheight) - (paddingY * 3);
					rectF.set(left, top, right, bot);

					rgb = Color.argb(255, 128, 128, 128);
					mPaint.setColor(rgb);
					canvas.drawRect(rectF, mPaint);
				}


				//Draw BatteryIcon = right+padding
				//BatteryBar = left+diagheight*2-paddingX
				String battery = GlobalVars.battery;
				// An empty reading counts as 0, so with a link the empty icon shows; without a
				// link no battery icon is drawn and the text starts right after the signal bars.
				if(battery.isEmpty()) battery="0";  //UI Test(non battery)
				if (!battery.isEmpty()&&GlobalVars.isReady) {
					left = right+paddingX;
					right = left+diagheight*2-paddingY;
					GlobalVars.battery = GlobalVars.battery.replaceAll(",","");
					float batt = Float.parseFloat(battery.replaceAll(",",""));
					// Readings above 100 count as 100, and each 25-point step above 25 picks the
					// next fuller icon, e.g. 60 shows battery2. Afterwards right marks where the
					// info text starts, one paddingX past the icon.
					if(batt>100) batt = 100;
					if(batt>75){
						canvas.drawBitmap(bitmap_battery3,left,paddingY,mPaint);}
					else if(batt>50){
						canvas.drawBitmap(bitmap_battery2,left,paddingY,mPaint);}
					else if(batt>25){
						canvas.drawBitmap(bitmap_battery1,left,paddingY,mPaint);}
					else{
						canvas.drawBitmap(bitmap_battery0,left,paddingY,mPaint);}
					right = left+bitmap_battery0.getWidth()+paddingX;
				}
				//ALL Diag menu
				rgb = Color.argb(255, 255,255,255);
				mPaint.setColor(rgb);
				mPaint.setTextSize(diagheight);
				//FPS MI TIS TIB FREQ   TXT
				String drawText = "";
				// FPS leads the line only with a link; MI, TIS, TIB and frequency always follow.
				if(GlobalVars.isReady) {
					if (GlobalVars.fps < 12) {
						drawText += ctx.getString(R.string.DINFO_FPS) + (GlobalVars.fps + 1) + "  ";
					} else {
						drawText += (ctx.getString(R.string.DINFO_FPS) + (GlobalVars.fps + 1) + "  ");
					}
				}
				drawText += (ctx.getString(R.string.DINFO_MI) + DEFINE.MI_TABLE[GlobalVars.fl]+" ");
				drawText += (ctx.getString(R.string.DINFO_TIS)+ DEFINE.TIS_TABLE[GlobalVars.fl]+" ");
				drawText += (ctx.getString(R.string.DINFO_TIB) + DEFINE.TIB_TABLE[GlobalVars.fl]+" ");
				String frq="";
				switch(GlobalVars.freqIdx){
					case 1:
						frq ="5Mhz";
						break;
					case 2:
						frq ="7Mhz";
						break;
					case 3:
						frq ="9Mhz";
						break;
				}
				drawText += (ctx.getString(R.string.DINFO_FREQ)+frq+" ");
				// The line is stored in rInfoString as built, whatever size it is later drawn at.
				rInfoString = drawText;

				Rect bounds = new Rect();
				mPaint.getTextBounds(drawText, 0, drawText.length(), bounds);
				float txtlenth = bounds.width();
				// Text wider than the space after the icons shrinks in proportion. Example: 600 px
				// of text in 400 px scales the size by 2/3. Its baseline is diagheight + paddingY,
				// the bottom of the icon.
				float cwidth = (canvas.getWidth()-(right));
				if(txtlenth >cwidth){
					float tsize = mPaint.getTextSize();
					float scale = cwidth/txtlenth;
					tsize = tsize*scale;
					mPaint.setTextSize(tsize);
				}
				top = diagheight + paddingY;
				canvas.drawText(drawText, right, top, mPaint);

				//TGC DR		_expand
				if(isExpanded){
					// Since bot is paddingY + diagheight, this baseline sits at 2 diagheight + 2
					// paddingY, one step of diagheight + paddingY below the info line, and it
					// keeps the info line's text size.
					top = diagheight + bot + paddingY;
					drawText = "";
					drawText += (ctx.getString(R.string.DINFO_TGC1) + " " + GlobalVars.tgc[0] + "  ");
					drawText += (ctx.getString(R.string.DINFO_TGC2) + " " + GlobalVars.tgc[1] + "  ");
					drawText += (ctx.getString(R.string.DINFO_TGC3) + " " + GlobalVars.tgc[2] + "  ");
					drawText += (ctx.getString(R.string.DINFO_TGC4) + " " + GlobalVars.tgc[3] + "  ");
					drawText += (ctx.getString(R.string.DINFO_DR) + GlobalVars.dr + "  ");

					txtlenth = mPaint.measureText(drawText)+paddingX*2;
					if(txtlenth > canvas.getWidth())
					{
						// The ratio shrinks the text so that it and its padding just fit the width.
						float ratio = (canvas.getWidth()-paddingX*2)/(txtlenth-paddingX*2);
						// The smaller diagheight also changes paddingY, which centres the text in
						// a quarter of the height; both values carry on to the rule until they are
						// reset before the patient line.
						diagheight*= ratio;
						mPaint.setTextSize(diagheight);
						if (isExpanded) {
							paddingY = (canvas.getHeight() / 4 - diagheight) / 2f;
						} else {
							paddingY = (canvas.getHeight() / 2 - diagheight) / 2f;
						}
					}
					canvas.drawText(drawText, paddingX, top, mPaint);
				}
				//line
				top += (paddingY);
				rgb = Color.argb(255, 255,255,255);
				mPaint.setColor(rgb);
				canvas.drawLine(0, top-2, canvas.getWidth(),top-2, mPaint);
				canvas.drawLine(0, top+2, canvas.getWidth(),top+2, mPaint);

				//Patient Info
				drawText = "";
				String gg = GlobalVars.patientInfo.getName();
				// Gender code 1 shows the female label, 0 the male label and anything else
				// "Other"; age and patient ID follow, each after a dash.
				if(GlobalVars.patientInfo.getGender().equals("1")) {
					gg += " - "+ ctx.getString(R.string.FEMALE);
				} else if(GlobalVars.patientInfo.getGender().equals("0")) {
					gg += " - "+ ctx.getString(R.string.MALE);
				} else {
					gg += " -  Other";
				}
				drawText += gg;
				drawText += (" - "+GlobalVars.patientInfo.getAge());
				drawText += (" - "+GlobalVars.patientInfo.getPatientID()+"   ");
				rPatientString = drawText;
				// Sizes are reset from the height so that shrinking done for earlier lines does
				// not carry over into the patient line.
				if (!isExpanded) {
					centerY = canvas.getHeight();
					paddingY = centerY / 12f;
					diagheight = paddingY * 4;
					paddingX = paddingY * 2;
				} else {
					centerY = canvas.getHeight();
					paddingY = centerY / 24f;
					diagheight = paddingY * 4;
					paddingX = paddingY * 2;
				}

				mPaint.setTextSize(diagheight);
				// Fitted like the TGC line: if the text plus both paddings is wider than the
				// canvas, the size scales so that it just fits.
				txtlenth = mPaint.measureText(drawText)+paddingX*2;
				if(txtlenth > canvas.getWidth())
				{
					float ratio = (canvas.getWidth()-paddingX*2)/(txtlenth-paddingX*2);
					diagheight*= ratio;
					mPaint.setTextSize(diagheight);
					if (isExpanded) {
						paddingY = (canvas.getHeight() / 4 - diagheight) / 2f;
					} else {
						paddingY = (canvas.getHeight() / 2 - diagheight) / 2f;
					}
					Log.e("TimeCheck","diagheight:"+diagheight+"  Ratio:"+ratio+"  txtlenth:"+txtlenth+"  getWidth:"+canvas.getWidth());
				}
				// The patient line's baseline is one text height below the rule.
				top += (diagheight);
				canvas.drawText(drawText, paddingX, top, mPaint);

				if(isExpanded){
					// The study ID gets its own line below the patient line and is fitted to the
					// width the same way.
					drawText = "SID: "+GlobalVars.patientInfo.getStudyID();

					txtlenth = mPaint.measureText(drawText)+paddingX*2;
					if(txtlenth > canvas.getWidth())
					{
						float ratio = (canvas.getWidth()-paddingX*2)/(txtlenth-paddingX*2);
						diagheight*= ratio;
						mPaint.setTextSize(diagheight);
						if (isExpanded) {
							paddingY = (canvas.getHeight() / 4 - diagheight) / 2f;
						} else {
							paddingY = (canvas.getHeight() / 2 - diagheight) / 2f;
						}
						Log.e("TimeCheck","diagheight:"+diagheight+"  Ratio:"+ratio+"  txtlenth:"+txtlenth+"  getWidth:"+canvas.getWidth());
					}
					top = diagheight+top+paddingY;
					canvas.drawText(drawText, paddingX, top, mPaint);
				}
			}
		}
	}

	DashPathEffect dashPath;
	/**
	 * Compact bar state recomputed at the start of each draw: centerY holds the full canvas
	 * height, and the shrinking steps adjust paddingY and diagheight in place during the draw.
	 */
	float centerY,paddingY,diagheight,paddingX;

}
