/*
 * Draws a status and diagnostics panel whose text, icons and record-progress bar are read from
 * GlobalVars on every onDraw pass. The constructor builds two paints and a TextPaint, decodes six
 * bitmaps, and posts a task that sizes text and bitmaps once the view has been laid out. When
 * GlobalVars.devType is not 2, values are stacked in one column of rows spaced by size; when it is
 * 2, the panel shows either an icon-and-patient header or a three-column grid placed by diag_width
 * and diag_height. SetLayout and refresh recompute size from the current width, and refresh also
 * rebuilds the paints before asking for a redraw.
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
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obbebex.android.hermione.utils.DEFINE;
import com.obbebex.android.hermione.utils.Log;

/**
 * A custom View with no XML constructor, so it can only be created from code with a Context and a
 * LinearLayout.
 */
public class DiagView_bak_20160118 extends View {
	LinearLayout ly;
	Context ctx;
	View view;
	/**
	 * Read only by the task posted in the constructor, so changing it afterwards does not
	 * recompute the paddings.
	 */
	public boolean isExpanded = false;

	Paint mPaint, mPaint2;
	private Path path;
	float centerY;
	float paddingY, diagheight;
	float infowidth, infoheight, paddingX;
	/**
	 * Base text size; 30 is used until the posted task or SetLayout replaces it with a tenth of
	 * the width, and onDraw derives its row spacing from it.
	 */
	float size = 30;
	TextPaint tp;
	DashPathEffect dashPath;
	private PathEffect effects;
	int width;
	Bitmap bitmap_connect_on;
	Bitmap bitmap_connect_off;
	Bitmap bitmap_battery0;
	Bitmap bitmap_battery1;
	Bitmap bitmap_battery2;
	Bitmap bitmap_battery3;
	/**
	 * These four objects are reused by the devType-not-2 recording bar so that no drawing objects
	 * are allocated per frame.
	 */
	RectF rect = new RectF();
	Paint recPaint = new Paint();
	RectF rect2 = new RectF();
	Rect txtRect = new Rect();

	/**
	 * Sends this view to the back of its parent's draw order by moving every earlier sibling to
	 * the end; for children A,B,C,V (index 3), three moves of child 0 give V,A,B,C. The view must
	 * already be attached to a ViewGroup parent.
	 */
	void moveToBack(View myCurrentView) {
		ViewGroup myViewGroup = ((ViewGroup) myCurrentView.getParent());
		int index = myViewGroup.indexOfChild(myCurrentView);

		for (int i = 0; i < index; i++) {
			myViewGroup.bringChildToFront(myViewGroup.getChildAt(0));

		}

	}

	public DiagView_bak_20160118(Context context, LinearLayout _ly) {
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

		// Dashed stroke of 5 px on and 5 px off, used for the divider lines in onDraw.
		mPaint2.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 0));
		mPaint2.setStyle(Paint.Style.STROKE);

		// sizes depend on the laid-out view, so compute them after layout
		view.post(new Runnable() {
			@Override
			public void run() {
				// Integer division of the width: a 320 px view gives 32, or 48 when devType is 3.
				size = view.getWidth() / 10;
				if (GlobalVars.devType == 3)
					size = size * 1.5f;
				infowidth = view.getWidth();
				infoheight = view.getHeight() / 2;
				// With a height of 480, collapsed gives paddingY 40, diagheight 160, paddingX 80;
				// expanded halves each to 20, 80, 40.
				if (!isExpanded)// if ly is not expanded
				{
					centerY = view.getHeight();
					paddingY = centerY / 12;
					diagheight = paddingY * 4;
					paddingX = paddingY * 2;

				} else {

					centerY = view.getHeight();
					paddingY = centerY / 24;
					diagheight = paddingY * 4;
					paddingX = paddingY * 2;

				}

				// A sample line measured at size 30 is used to fit the text width.
				String str = " FPS:00 MI:0.73 TIS:0.03 TIB:0.03 Freq:9Mhz ";

				mPaint.setTextSize(30);
				Rect rect = new Rect();
				mPaint.getTextBounds(str, 0, str.length(), rect);
				float tempw = view.getWidth() * 0.65f;
				float textsize = mPaint.getTextSize();
				// Both branches scale the size so that the sample spans 65% of the width; for a
				// 1000 px view (target 650) and a 520 px measure, the ratio is 1.25 and the size
				// becomes 37.5.
				if (rect.width() > tempw) {
					float ratio = tempw / rect.width();

					textsize = textsize * ratio;
					mPaint.setTextSize(textsize);
				} else {
					float ratio = tempw / rect.width();

					textsize = textsize * ratio;
					mPaint.setTextSize(textsize);
				}

				// Icon unit is 2% of the width: 1000 px gives 20, so connect icons become 40x40
				// and battery icons 80x40.
				int bitwidth = (int) (view.getWidth() * 0.3f / 15);

				bitmap_connect_on = Bitmap.createScaledBitmap(
						bitmap_connect_on, bitwidth * 2, bitwidth * 2, true);
				bitmap_connect_off = Bitmap.createScaledBitmap(
						bitmap_connect_off, bitwidth * 2, bitwidth * 2, true);
				bitmap_battery0 = Bitmap.createScaledBitmap(bitmap_battery0,
						bitwidth * 4, bitwidth * 2, true);
				bitmap_battery1 = Bitmap.createScaledBitmap(bitmap_battery1,
						bitwidth * 4, bitwidth * 2, true);
				bitmap_battery2 = Bitmap.createScaledBitmap(bitmap_battery2,
						bitwidth * 4, bitwidth * 2, true);
				bitmap_battery3 = Bitmap.createScaledBitmap(bitmap_battery3,
						bitwidth * 4, bitwidth * 2, true);

			}
		});

		// Copies mPaint's settings at this moment (cyan, anti-aliased); later changes to mPaint do
		// not reach it.
		tp = new TextPaint(mPaint);

		bitmap_connect_on = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.connect_on);
		bitmap_connect_off = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.connect_off);
		bitmap_battery0 = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.battery_0);
		bitmap_battery1 = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.battery_1);
		bitmap_battery2 = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.battery_2);
		bitmap_battery3 = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.battery_3);

	}

	public void SetLayout(LinearLayout _ly) {
		ly = _ly;

		// If called before layout, getWidth is 0 and size becomes 0.
		size = getWidth() / 10;
		if (GlobalVars.devType == 3)
			size = size * 1.5f;

	}

	/**
	 * Replaces both paints and the TextPaint with fresh defaults, dropping any colour or text size
	 * set earlier, then schedules onDraw through invalidate.
	 */
	public void refresh() {
		size = getWidth() / 10;
		if (GlobalVars.devType == 3)
			size = size * 1.5f;
		mPaint = new Paint();
		mPaint.setColor(Color.CYAN);

		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setStrokeWidth(1);

		mPaint.setAntiAlias(true);

		mPaint2 = new Paint();

		mPaint2.setColor(Color.GRAY);

		mPaint2.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint2.setStrokeWidth(1);

		mPaint2.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 0));
		mPaint2.setStyle(Paint.Style.STROKE);

		tp = new TextPaint(mPaint);

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas); // Always call base method.
		int c = Color.argb(0xFF, 0xFF, 200, 0);
		// Resets the text size from size on each pass, replacing whatever size the posted task
		// fitted.
		mPaint.setTextSize(size);
		// Rows are 1.5 text heights apart: with size 32, heightPos is 48 and row k sits at 48*k,
		// so battery (row 4) is at 192.
		float heightPos = size * 1.5f;
		if (GlobalVars.devType != 2)// not sherlock
		{

			// Two dashed vertical dividers at the right edge: one at width-1 and one 3 density
			// units in.
			canvas.drawLine(canvas.getWidth() - 1, 1f, canvas.getWidth() - 1,
					canvas.getHeight(), mPaint2); // 그래프 캔버스 구분선 라인 그리기
			canvas.drawLine(canvas.getWidth() - 3 * GlobalVars.density, 1f,
					canvas.getWidth() - 3 * GlobalVars.density,
					canvas.getHeight(), mPaint2); // 그래프 캔버스 구분선 라인 그리기

			if (GlobalVars.isReady) {
				c = Color.argb(0xFF, 0, 0xFF, 0);
				mPaint.setColor(c);
				if (!GlobalVars.isMainPause) {
					canvas.drawText(ctx.getString(R.string.DINFO_CONNECTED),
							10f, heightPos, mPaint);

					// Measured with tp, which keeps the text size it was created or last set with,
					// not mPaint's current size.
					int useWidth = (int) Math.ceil(tp
							.measureText(GlobalVars.device_name));
				}

				if (!GlobalVars.battery.isEmpty()) {
					// Commas are stripped and written back to the global before parsing, so later
					// passes see the stripped string; below 15 the line turns red.
					GlobalVars.battery = GlobalVars.battery.replaceAll(",", "");
					if (Float.parseFloat(GlobalVars.battery) < 15)
						mPaint.setColor(Color.RED);
					else
						mPaint.setColor(Color.WHITE);

					if (!GlobalVars.isMainPause)
						canvas.drawText(ctx.getString(R.string.DINFO_BATTERY)
								+ GlobalVars.battery + " %", 10f, heightPos * 4,
								mPaint);

				} else {
					if (!GlobalVars.isMainPause)
						canvas.drawText(ctx.getString(R.string.DINFO_BATTERY)
								+ "NONE", 10f, heightPos * 4, mPaint);
				}
			} else {
				c = Color.argb(0xFF, 0xFF, 0, 0);
				mPaint.setColor(c);
				if (!GlobalVars.isMainPause)
					canvas.drawText(ctx.getString(R.string.DINFO_DISCONNECTED),
							10f, heightPos, mPaint);
			}

			if (GlobalVars.isRecording) {

				c = Color.argb(0xFF, 0xFF, 0, 0);
				mPaint.setColor(c);
				canvas.drawText(ctx.getString(R.string.DINFO_RECORDING), 10f,
						heightPos * 2, mPaint);
				// Elapsed recording seconds split into hours, minutes and seconds: 3725 s gives
				// 01:02:05.
				long curtime = System.currentTimeMillis();
				curtime = (long) (curtime - GlobalVars.recordstart) / 1000;
				long ss = curtime % 60;
				long mm = (curtime / 60) % 60;
				long hh = curtime / 3600;
				@SuppressWarnings("unused")
				String recTimeStr = String.format("%02d:%02d:%02d", hh, mm, ss);

				if (GlobalVars.fileCacheItem != null) {
					long currsize = GlobalVars.currRecSize;
					float txtSize = canvas.getWidth() / 15;

					recPaint.setTextSize(txtSize);
					recPaint.setStrokeWidth(1);

					recPaint.setColor(Color.GRAY);
					recPaint.setStyle(Paint.Style.STROKE);

					// The bar frame spans half a row, from 2.5*heightPos down to 3*heightPos,
					// inset 10 px from both sides.
					rect.left = 10;
					rect.top = heightPos * 3 - heightPos / 2;
					rect.right = canvas.getWidth() - 10;
					rect.bottom = rect.top + heightPos / 2;
					canvas.drawRect(rect, recPaint);

					recPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					rect2.left = (rect.left + 2);
					rect2.top = (rect.top + 2);
					// Fill width scales with recorded megabytes over recordSize: on a 300 px
					// canvas with 5 MiB of a 10 MB limit, right is 288*0.5 = 144.
					rect2.right = (canvas.getWidth() - 12)
							* (currsize / (1024.0f * 1024.0f * GlobalVars.recordSize));
					rect2.bottom = (rect2.top + heightPos / 2 - 2);
					canvas.drawRect(rect2, recPaint);
					recPaint.setColor(-1);
					String strval = String.format("%.2f",
							currsize / 1024.0f / 1024.0f)
							+ "/"
							+ GlobalVars.recordSize
							+ " mb";

					recPaint.getTextBounds(strval, 0, strval.length(), txtRect);
					float stroffset = recPaint.measureText(strval);
					// The label is centred horizontally on the frame and vertically on the fill,
					// using the pixel bounds from getTextBounds.
					canvas.drawText(strval, rect2.left + rect.width() / 2
									- txtRect.width() / 2, rect2.top
									+ (float) rect2.height() / 2
									+ (float) txtRect.height() / 2, recPaint);

					// Logged on every frame while recording.
					Log.e("TimeCheck", "rect2.height():" + rect2.height()
							+ "  txtRect:" + txtRect.height() + "pos:"
							+ ((float) rect2.height() / 2f - (float) txtRect
									.height() / 2f));
				}

			}

			c = Color.argb(0xFF, 0xFF, 200, 0);
			mPaint.setColor(Color.WHITE);
			// Shows the scale offset as a percentage: scale 1.25 with extScale 1.0 prints 25.00%.
			canvas.drawText(ctx.getString(R.string.DINFO_SCALE) + String.format("%.2f",((GlobalVars.scale-GlobalVars.extScale)*100)) + "%", 10, heightPos * 5, mPaint);
			canvas.drawText(ctx.getString(R.string.DINFO_TGC1) + GlobalVars.tgc[0] + "%", 10f, heightPos * 6, mPaint);
			canvas.drawText(ctx.getString(R.string.DINFO_TGC2) + GlobalVars.tgc[1] + "%", 10f, heightPos * 7, mPaint);
			canvas.drawText(ctx.getString(R.string.DINFO_TGC3) + GlobalVars.tgc[2] + "%", 10f, heightPos * 8, mPaint);
			canvas.drawText(ctx.getString(R.string.DINFO_TGC4) + GlobalVars.tgc[3] + "%", 10f, heightPos * 9, mPaint);

			// GlobalVars.fl indexes all three tables; an index outside a table throws, which skips
			// the remaining lines in this block and prints the stack trace.
			try {
				canvas.drawText(ctx.getString(R.string.DINFO_MI)
						+ DEFINE.MI_TABLE[GlobalVars.fl], 10f, heightPos * 10,
						mPaint);

				canvas.drawText(ctx.getString(R.string.DINFO_TIS)
						+ DEFINE.TIS_TABLE[GlobalVars.fl], 10f, heightPos * 11,
						mPaint);

				canvas.drawText(ctx.getString(R.string.DINFO_TIB)
						+ DEFINE.TIB_TABLE[GlobalVars.fl], 10f, heightPos * 12,
						mPaint);

			} catch (Exception e) {
				e.printStackTrace();
			}
			canvas.drawText(ctx.getString(R.string.DINFO_DR) + GlobalVars.dr + "dB", 10, heightPos * 13, mPaint);

			if (!GlobalVars.isMainPause)
				canvas.drawText(ctx.getString(R.string.DINFO_FPS)
						+ (GlobalVars.fps + 1), 10f, heightPos * 14, mPaint);

			mPaint.setColor(-1);
			// RSSI below -70 dBm is drawn in red (-0x10000 equals -65536, the value marked
			// Color.RED below).
			if (GlobalVars.rssi < -70)
				mPaint.setColor(-0x10000);
			if (!GlobalVars.isMainPause)
				canvas.drawText(ctx.getString(R.string.DINFO_RSSI)
						+ GlobalVars.rssi + "dBm", 10, heightPos * 15, mPaint);

			// The colour set here is not used for a buffer line in this branch; it carries over to
			// the frequency text, so that text turns red when more than three frames are waiting.
			if (GlobalVars.available > DEFINE.FRAME_LENGTH * 3) {
				mPaint.setColor(-65536);// Color.RED
			}

			if (GlobalVars.probetype != 0) {
				String frq = "";
				// Only indexes 1 to 3 have labels; any other value leaves the label with an empty
				// frequency.
				switch (GlobalVars.freqIdx) {
				case 1:
					frq = "5Mhz";
					break;
				case 2:
					frq = "7Mhz";
					break;
				case 3:
					frq = "9Mhz";
					break;

				}
				canvas.drawText(ctx.getString(R.string.DINFO_FREQ) + frq, 10,
						heightPos * 16, mPaint);
			}

		} else { // sherlock device

			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

			if ((GlobalVars.AppMode == 1) || (GlobalVars.isDevmode)) { // split mode: status icons and patient info

				// Split layout: the icons and sample line use the top half of the canvas and the
				// patient line starts in the bottom half.
				infowidth = canvas.getWidth();
				infoheight = canvas.getHeight() / 2;
				paddingY = infoheight / 8;

				float bitwidth = infowidth * 0.3f / 15;

				// Bitmaps are rescaled only when the connect icon's width differs from 2*bitwidth;
				// the casts happen before doubling, so bitwidth 21.6 gives 42 px.
				if (bitmap_connect_on != null
						&& bitmap_connect_on.getWidth() != bitwidth * 2) {

					bitmap_connect_on = Bitmap.createScaledBitmap(
							bitmap_connect_on, (int) bitwidth * 2,
							(int) bitwidth * 2, true);
					bitmap_connect_off = Bitmap.createScaledBitmap(
							bitmap_connect_off, (int) bitwidth * 2,
							(int) bitwidth * 2, true);

					bitmap_battery0 = Bitmap.createScaledBitmap(
							bitmap_battery0, (int) bitwidth * 4,
							(int) bitwidth * 2, true);
					bitmap_battery1 = Bitmap.createScaledBitmap(
							bitmap_battery1, (int) bitwidth * 4,
							(int) bitwidth * 2, true);
					bitmap_battery2 = Bitmap.createScaledBitmap(
							bitmap_battery2, (int) bitwidth * 4,
							(int) bitwidth * 2, true);
					bitmap_battery3 = Bitmap.createScaledBitmap(
							bitmap_battery3, (int) bitwidth * 4,
							(int) bitwidth * 2, true);

				}
				// Always draws the connected icon and the battery_1 image, whatever the values of
				// isReady and battery.
				canvas.drawBitmap(bitmap_connect_on, bitwidth, bitwidth, mPaint);
				canvas.drawBitmap(bitmap_battery1, bitwidth
						+ bitmap_connect_on.getWidth() + bitwidth, bitwidth,
						mPaint);

				String str = " FPS:00 MI:0.73 TIS:0.03 TIB:0.03 Freq:9Mhz ";

				mPaint.setTextSize(bitwidth * 2f);
				Rect rect = new Rect();
				mPaint.getTextBounds(str, 0, str.length(), rect);
				float tempw = infowidth * 0.69f;
				float textsize = mPaint.getTextSize();
				// The header text starts after the connect icon width, the battery bitmap's height
				// and four bitwidth gaps.
				float startinfo = bitmap_connect_on.getWidth() + bitwidth
						+ bitwidth;
				startinfo = startinfo + bitmap_battery1.getHeight() + bitwidth + bitwidth;
				mPaint.setColor(Color.rgb(180, 180, 180));
				canvas.drawText(str, startinfo, bitwidth * 2.5f, mPaint);
				// Builds "name - gender - age - ID": gender "1" maps to FEMALE, "0" to MALE, and
				// any other value to "Other".
				String patientStr = GlobalVars.patientInfo.getName();
				if (GlobalVars.patientInfo.getGender().equals("1")) {
					patientStr = patientStr
							+ " - "
							+ ctx.getString(R.string.FEMALE);
				} else if (GlobalVars.patientInfo.getGender().equals("0")) {
					patientStr = patientStr
							+ " - "
							+ ctx.getString(R.string.MALE);
				} else {
					patientStr = patientStr + " -  Other";
				}
				patientStr = patientStr + " - "
						+ GlobalVars.patientInfo.getAge();
				patientStr = patientStr + " - "
						+ GlobalVars.patientInfo.getPatientID() + "   ";
				canvas.drawText(patientStr, bitwidth, infoheight + bitwidth
						* 2.5f, mPaint);
			} else {

				// Grid layout: column x positions are 10, 10+diag_width and 10+2*diag_width, and
				// rows are multiples of diag_height.
				if (GlobalVars.isReady) {
					c = Color.argb(0xFF, 0, 0xFF, 0);
					mPaint.setColor(c);
					if (!GlobalVars.isMainPause) {
						canvas.drawText(
								ctx.getString(R.string.DINFO_CONNECTED), 10,
								GlobalVars.diag_height, mPaint);
						tp.setColor(c);
						// The TextPaint is resized here but is not used for drawing in this
						// branch.
						tp.setTextSize(GlobalVars.diag_width / 3
								/ GlobalVars.density);
					}
				}

				else
				{
					c = Color.argb(0xFF, 0xFF, 0, 0);
					mPaint.setColor(c);
					if (!GlobalVars.isMainPause)
						canvas.drawText(ctx.getString(R.string.DINFO_DISCONNECTED),
								10,
								GlobalVars.diag_height, mPaint);
				}

				if (GlobalVars.isRecording) {

					c = Color.argb(0xFF, 0xFF, 0, 0);
					mPaint.setColor(c);

					canvas.drawText(ctx.getString(R.string.DINFO_RECORDING)
							, 10,
							GlobalVars.diag_height * 4, mPaint);
					long curtime = System.currentTimeMillis();
					curtime = (long) (curtime - GlobalVars.recordstart) / 1000;
					long ss = curtime % 60;
					long mm = (curtime / 60) % 60;
					long hh = curtime / 3600;
					String str = String.format("%02d:%02d:%02d", hh, mm, ss);
					if (GlobalVars.fileCacheItem != null) {

						long currsize = GlobalVars.currRecSize;

						// Local objects shadow the reused fields, so this path allocates a new
						// rect and paint on every frame while recording.
						RectF rect = new RectF();
						rect.left =10 ;
						// The frame is a fixed 40 px tall, centred on 5*diag_height; the fill sits
						// 2 px inside it vertically.
						rect.top = (GlobalVars.diag_height * 5)-20  ;

						rect.right = GlobalVars.diag_width ;

						rect.bottom = (GlobalVars.diag_height*5)+ 20 ;

						Paint recPaint = new Paint();
						float txtSize =   8 * GlobalVars.density;
						recPaint.setTextSize(txtSize);
						recPaint.setStrokeWidth(1);

						recPaint.setColor(Color.GRAY);
						recPaint.setStyle(Paint.Style.STROKE);
						canvas.drawRect(rect, recPaint);

						recPaint.setStyle(Paint.Style.FILL_AND_STROKE);
						RectF rect2 = new RectF();
						rect2.left = (12);
						rect2.top = (GlobalVars.diag_height * 5) - 18  ;
						rect2.right = (GlobalVars.diag_width-2)
								* (currsize / (1024.0f * 1024.0f *GlobalVars.recordSize));
						rect2.bottom = (GlobalVars.diag_height*5) + 18  ;
						canvas.drawRect(rect2,recPaint);
						recPaint.setColor(-1);
						String strval = String.format("%.2f", currsize / 1024.0f / 1024.0f)
								+ "/" + GlobalVars.recordSize + " mb";
						float stroffset = recPaint.measureText(strval);

						// The baseline is 10 px below the frame's middle: with diag_height 30 the
						// frame spans 130 to 170 and the text sits at 160.
						canvas.drawText(strval,10 + (rect.width()) / 2 - stroffset / 2,10 + rect.top + (rect.height()) / 2,recPaint);

					}
				}

				mPaint.setColor(-1);

				if (!GlobalVars.isMainPause)
					canvas.drawText(ctx.getString(R.string.DINFO_FPS)
							+ (GlobalVars.fps + 1), 10f,
							GlobalVars.diag_height * 3, mPaint);

				try {
					// Column two lists MI, TIS, TIB and TGC1 to TGC4 on rows 1 to 7; an
					// out-of-range fl skips all of them, the TGC lines included.
					canvas.drawText(" " + ctx.getString(R.string.DINFO_MI)
							+ DEFINE.MI_TABLE[GlobalVars.fl],
							10.f + (GlobalVars.diag_width * (float) 1), GlobalVars.diag_height,
							mPaint);

					canvas.drawText(" " + ctx.getString(R.string.DINFO_TIS)
							+ DEFINE.TIS_TABLE[GlobalVars.fl],
							10.f + (GlobalVars.diag_width * (float) 1), GlobalVars.diag_height * 2,
							mPaint);

					canvas.drawText(" " + ctx.getString(R.string.DINFO_TIB)
							+ DEFINE.TIB_TABLE[GlobalVars.fl],
							10.f + (GlobalVars.diag_width * (float) 1), GlobalVars.diag_height * 3,
							mPaint);

					canvas.drawText(" " + ctx.getString(R.string.DINFO_TGC1)
							+ GlobalVars.tgc[0] + "%", 10f+ (GlobalVars.diag_width * (float) 1), GlobalVars.diag_height * 4, mPaint);
					canvas.drawText(" " + ctx.getString(R.string.DINFO_TGC2)
							+ GlobalVars.tgc[1] + "%", 10f+ (GlobalVars.diag_width * (float) 1), GlobalVars.diag_height * 5, mPaint);
					canvas.drawText(" " + ctx.getString(R.string.DINFO_TGC3)
							+ GlobalVars.tgc[2] + "%", 10f+ (GlobalVars.diag_width * (float) 1), GlobalVars.diag_height * 6, mPaint);
					canvas.drawText(" " + ctx.getString(R.string.DINFO_TGC4)
							+ GlobalVars.tgc[3] + "%", 10f+ (GlobalVars.diag_width * (float) 1), GlobalVars.diag_height * 7, mPaint);
				} catch (Exception e) {
					e.printStackTrace();
				}

				canvas.drawText(" " + ctx.getString(R.string.DINFO_SCALE) + String.format("%.2f",((GlobalVars.scale-GlobalVars.extScale)*100)) + "%", 10 + (GlobalVars.diag_width * (float) 2), GlobalVars.diag_height , mPaint);

				canvas.drawText(" " + ctx.getString(R.string.DINFO_DR) + GlobalVars.dr + "dB", 10 + (GlobalVars.diag_width * (float) 2), 2*GlobalVars.diag_height , mPaint);


				// The same comma stripping and red-below-15 rule as the other layout, drawn in
				// column three, row 3.
				if (!GlobalVars.battery.isEmpty()) {
					GlobalVars.battery = GlobalVars.battery.replaceAll(",",
							"");
					if (Float.parseFloat(GlobalVars.battery) < 15)
						mPaint.setColor(Color.RED);
					else
						mPaint.setColor(Color.WHITE);

					if (!GlobalVars.isMainPause)
						canvas.drawText(" "
								+ ctx.getString(R.string.DINFO_BATTERY)
								+ GlobalVars.battery + "%", 10 + (GlobalVars.diag_width * (float) 2), 3*GlobalVars.diag_height, mPaint);

				} else {
					if (!GlobalVars.isMainPause)
						canvas.drawText(" "
								+ ctx.getString(R.string.DINFO_BATTERY)

								+ "NONE", 10 + (GlobalVars.diag_width * (float) 2), 3*GlobalVars.diag_height, mPaint);
				}

				mPaint.setColor(Color.WHITE);

				// Turns the buffer count red when more than three frames are waiting.
				if (GlobalVars.available > DEFINE.FRAME_LENGTH * 3) {
					mPaint.setColor(-65536);
				}

				if (!GlobalVars.isMainPause)
					canvas.drawText(" " + ctx.getString(R.string.DINFO_BUFFER)
							+ GlobalVars.available, 10 + (GlobalVars.diag_width * (float) 2), 4*GlobalVars.diag_height, mPaint);

				mPaint.setColor(Color.WHITE);

				if (GlobalVars.rssi < -70)
					mPaint.setColor(-0x10000);
				if (!GlobalVars.isMainPause)
					canvas.drawText(" " + ctx.getString(R.string.DINFO_RSSI)
							+ GlobalVars.rssi + "dBm", 10 + (GlobalVars.diag_width * (float) 2), 5*GlobalVars.diag_height, mPaint);

				// A dashed line along the bottom edge separates the grid from what lies below it.
				canvas.drawLine(0f, canvas.getHeight() - 1, canvas.getWidth(),
						canvas.getHeight() - 1, mPaint2);

			}

			c = Color.argb(0xFF, 0, 0xFF, 0);

			// DST_OVER paints green only behind the pixels already drawn, so it fills the
			// background without covering any text or icons.
			canvas.drawColor(c, PorterDuff.Mode.DST_OVER); //background color
		}
	}
}
