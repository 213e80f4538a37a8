/*
 * Draws a vertical depth ruler in centimetres and lets the user pick a focus position by tapping
 * it or change the depth by dragging it. onDraw spreads depth*20 ticks over GlobalVars.totlen
 * pixels, records each 5 mm band in flRect, and draws a triangle at the band boundary numbered
 * mFli. onTouchEvent hit-tests those bands to choose mFli or steps depth, then sets isSendFirst or
 * isDepthSend and redraws. The next onDraw turns those flags into handler messages, so a touch's
 * result is sent only after a draw.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.widget.TestScanView;

public class SideRuler extends View {

	float focusY, viewWidth, start, end, height, flFloat;
	Paint mPaint;
	float mScale, prex, prey;
	/**
	 * One rectangle per 5 mm band, filled by onDraw and hit-tested by onTouchEvent; 41 entries
	 * cover the 40 bands of the largest depth, 20 cm.
	 */
	RectF[] flRect;
	boolean isScaled = false, isFirst = true;
	/**
	 * Count of 5 mm band boundaries passed so far in the current draw; it is compared with mFli to
	 * place the focus marker.
	 */
	int tickCount = 0;
	float measuredMm = 0;
	boolean isConverter = false;

	boolean isShow = true;
	float mFl = 0;
	float preFl = 0;
	/**
	 * Focus position counted in 5 mm band boundaries from the top, so the default 5 marks 2.5 cm.
	 */
	int mFli = 5;
	/**
	 * Scan depth in whole centimetres; the ruler always fits it into totlen pixels.
	 */
	int depth = 8;// 4~20; 3~14; 3~10
	boolean isDraw = false;
	boolean isDrag = false;
	/**
	 * Set when the focus changes; the next draw that reaches the marker sends message 2 and clears
	 * it.
	 */
	boolean isSendFirst = false;
	/**
	 * Set when a drag ends; the next draw sends the new depth as message 4 and clears it.
	 */
	boolean isDepthSend = false;
	Handler handler;

	public SideRuler(Context context, TestScanView _mScanImageView,
			Handler _handler) {
		super(context);
		mPaint = new Paint();
		mPaint.setStrokeWidth(1);
		handler = _handler;
		flRect = new RectF[41];
		for (int i = 0; i <= 40; i++) {
			flRect[i] = new RectF();
		}
	}

	public SideRuler(Context context, Handler _handler) {
		super(context);
		mPaint = new Paint();
		mPaint.setStrokeWidth(1);
		handler = _handler;

		flRect = new RectF[41];
		for (int i = 0; i <= 40; i++) {
			flRect[i] = new RectF();
		}
	}

	public void setHandler(Handler _handler) {
		handler = _handler;
	}

	public void setShow(boolean b) {
		isShow = b;
	}

	/**
	 * Touches act only when a handler is set, GlobalVars.isLive is true and GlobalVars.isClient is
	 * false, but every event still redraws and is consumed by returning true.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (handler == null) {

		} else {
			if (GlobalVars.isLive) {
				if (!GlobalVars.isClient) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						prex = event.getX();
						prey = event.getY();
						break;
					case MotionEvent.ACTION_UP:
						// A release without a drag picks the focus; a release after a drag only
						// schedules the depth message. Either way scanHanlder gets message 3 and
						// the drag state resets.
						if (!isDrag) {

							mFl = event.getY();
							// Bands 0 to (depth-1)*2 are searched, which leaves out the bottom
							// band: with depth 8 the bands are 0..15 and i runs 0..14. If no band
							// holds the tap, mFli keeps its value.
							for (int i = 0; i <= (depth - 1) * 2; i++) {
								if (flRect[i].contains(10, mFl)) {
									// Probe type 0 snaps to an even count, i.e. whole centimetres,
									// from 4 to 32: a tap in band 7 gives mFli 8, a marker at 4
									// cm; band 2 gives 4; band 35 gives 32.
									if (GlobalVars.probetype == 0) {
										if (i == 0)
											mFli = 4;
										else if (i < 4)
											mFli = 4;
										else if (i > 32)
											mFli = 32;
										else {
											if (i % 2 > 0) {
												mFli = i + 1;
											} else {
												mFli = i;
											}
										}
									} else if (GlobalVars.probetype == 1) {
										// With multi-focus on and lines not 256, bands 0 to 3 map
										// to 1, 1, 2 and 3, higher odd bands round up to even, and
										// any band past 12 gives 12.
										if (GlobalVars.isMultiFocusEnable
												&& GlobalVars.lines != 256) {
											if (i == 0)
												mFli = 1;
											else if (i <= 3)
												mFli = i;
											else if (i > 3) {
												if (i % 2 > 0) {
													mFli = i + 1;
												} else {
													mFli = i;
												}
											} else {
												mFli = i;
											}
											if (i > 12)
												mFli = 12;
										} else {
											// Here the minimum is 2, bands 3 and 4 both give 4,
											// higher odd bands round up, and the cap is again 12.
											if (i <= 2)
												mFli = 2;
											else if (i == 3)
												mFli = 4;
											else if (i > 4) {
												if (i % 2 > 0) {
													mFli = i + 1;
												} else {
													mFli = i;
												}
											} else {
												mFli = i;
											}
											if (i > 12)
												mFli = 12;
										}

									} else if (GlobalVars.probetype == 2) {

										// Probe type 2 keeps the band number as is, clamped to
										// 2..24, so odd counts are allowed.
										if (i == 0)
											mFli = 2;
										else if (i < 2)
											mFli = 2;
										else if (i > 24)
											mFli = 24;
										else {
											mFli = i;
										}

									}
									break;
								}
							}
							Log.i("TimeCheck", "mFl:" + mFl + "  mFli:"
									+ mFli);

							isSendFirst = true;

						} else {
							prey = event.getY();
							isDepthSend = true;
							Log.i("TimeCheck", "aa:" + depth);

						}
						GlobalVars.scanHanlder.sendEmptyMessage(3);
						isDrag = false;
						prey = event.getY();
						break;
					case MotionEvent.ACTION_MOVE:
						// aa is positive when the finger has moved up since prey. Each
						// 80/GlobalVars.scale pixels of travel changes depth by one and resets
						// prey, so with scale 1 an upward drag of about 170 px takes depth 8 to
						// 10; at a limit prey is not reset.
						int aa = (int) (prey - event.getY());

						if (aa > 80 / GlobalVars.scale) {

							isDrag = true;

							// Upward drags grow depth up to 20, 10 or 14 cm for probe types 0, 1
							// and 2; any other type leaves it unchanged.
							if (GlobalVars.probetype == 0) {
								if (depth < 20) {
									depth++;

									prey = event.getY();
									Log.v("TimeCheck", "a:" + depth
											+ " aa:" + aa);
								}
							} else if (GlobalVars.probetype == 1) {
								if (depth < 10) {
									depth++;
									prey = event.getY();
									Log.v("TimeCheck", "a:" + depth
											+ " aa:" + aa);
								}
							} else if (GlobalVars.probetype == 2) {
								if (depth < 14) {
									depth++;
									prey = event.getY();
									Log.v("TimeCheck", "a:" + depth
											+ " aa:" + aa);
								}
							}

						} else if (aa < -80 / GlobalVars.scale) {

							isDrag = true;
							// Downward drags shrink depth to at least 4 cm for probe type 0 and 3
							// cm for every other type.
							if (GlobalVars.probetype == 0) {
								if (depth > 4) {
									depth--;
									prey = event.getY();
									Log.v("TimeCheck", "a:" + depth
											+ " aa:" + aa);
								}
							} else {
								if (depth > 3) {
									depth--;
									prey = event.getY();
									Log.v("TimeCheck", "a:" + depth
											+ " aa:" + aa);
								}
							}
						} else {
							// Smaller moves still count as a drag once past 60 px, so the release
							// does not also pick a focus.
							if (Math.abs(aa) > 60)
								isDrag = true;
						}

						break;
					}
				}
			}

		}
		invalidate();

		return true;

	}

	/**
	 * isScaled is true for any scale of 1 or more.
	 */
	public void setScale(float scale, float y) {
		focusY = y;
		mScale = scale;
		isScaled = scale >= 1;
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {

		super.onDraw(canvas);
		// Nothing is drawn, laid out or sent while isShow is false.
		if (isShow) {

			GlobalVars.sider_width = canvas.getWidth();

			float ty = (GlobalVars.fy * GlobalVars.scale)
					/ (GlobalVars.dy * GlobalVars.scale);
			float fy = (canvas.getHeight() / 2) - ((0 - ty) * canvas.getHeight());

			// The depth message goes out on the draw after the drag ends. A short-lived thread
			// then caps mFli at (depth-1)*2 so the marker stays on the shorter ruler, e.g. depth 5
			// caps it at 8 (4 cm), sets isSendFirst and sends message 3 to scanHanlder.
			if (isDepthSend) {
				isDepthSend = false;

				Message msg = new Message();
				msg.what = 4;
				msg.arg1 = depth;
				if (handler != null)
					handler.sendMessage(msg);
				new Thread() {
					@Override
					public void run() {
						try {
							sleep(10);
							if (mFli >= (depth - 1) * 2)
								mFli = (depth - 1) * 2;

							isSendFirst = true;
							if (GlobalVars.scanHanlder != null)
								GlobalVars.scanHanlder.sendEmptyMessage(3);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}

			tickCount = 0;
			measuredMm = 0;
			mPaint.setColor(Color.argb(178, 255, 255, 255));

			mPaint.setAntiAlias(true);
			mPaint.setDither(true);

			// inc is the pixel length of one 0.5 mm tick. With totlen 800 and depth 8 it is 5 px,
			// so a centimetre is 100 px and the depth*20 ticks end at start+totlen.
			float val = getVal(depth) / 2;
			start = GlobalVars.pixel_start;
			end = start + GlobalVars.totlen;

			viewWidth = getWidth();

			isFirst = false;
			float textSize = 10 * GlobalVars.density;
			mPaint.setTextSize(textSize);
			if (isConverter)
				mPaint.setTextSize(12);
			mPaint.setTypeface(Typeface
					.create(Typeface.DEFAULT, Typeface.NORMAL));
			mPaint.setStrokeWidth(2);
			canvas.drawLine(0.5f * viewWidth, start, viewWidth, start, mPaint);

			float inc = val;
			float perCmpx = GlobalVars.metrics.ydpi / 2.54f;// 1cm pixel
			// Screen pixels per ruler centimetre; compared with perCmpx to tell whether the ruler
			// is drawn at least at physical size.
			float scaledPx = (inc * 20);
			for (float i = 1; i <= depth * 10 * 2; i++) {
				// Every tenth tick ends a 5 mm band, whose rectangle runs from just below the
				// previous band to this tick.
				if (i % 10 == 0) {

					if (tickCount == 0) {
						flRect[0].left = 0;
						flRect[0].right = viewWidth;
						flRect[0].top = start;
						flRect[0].bottom = start + (i * inc);
					} else {
						flRect[tickCount].left = 0;
						flRect[tickCount].right = viewWidth;
						flRect[tickCount].top = flRect[tickCount - 1].bottom
								+ .1f;
						flRect[tickCount].bottom = start + (i * inc);
					}
					tickCount++;
					// The marker goes at the mFli-th band boundary, so mFli 8 puts it at 4 cm.
					if (tickCount == mFli) {
						// focus marker triangle
						Path mPath = new Path();
						mPath.moveTo(viewWidth * .4f, start + (i * inc)
								+ viewWidth * .1f);
						mPath.lineTo(viewWidth * .4f, start + (i * inc)
								- viewWidth * .1f);
						mPath.lineTo(viewWidth * .5f, start + (i * inc));
						mPath.lineTo(viewWidth * .4f, start + (i * inc)
								+ viewWidth * .1f);
						mPath.close();
						Paint p = new Paint();

						p.setColor(Color.argb(178, 255, 255, 255));
						canvas.drawPath(mPath, p);
						isDraw = true;

						// Only one draw sends per request: message 2 carries values looked up from
						// tickCount when multi-focus is on, or else the focus in whole centimetres
						// (tickCount 8 gives arg1 4).
						if (isSendFirst) {

							isSendFirst = false;
							Message msg = new Message();
							msg.what = 2;
	
							if (GlobalVars.isMultiFocusEnable) {
								
								// tickCount values missing from this table leave both arguments at
								// Message's default 0; with 256 lines arg2 is always 0.
								switch(tickCount) {
								case 1:
									msg.arg1 = 5;
									msg.arg2 = 10;
									break;
								case 2:
									msg.arg1 = 10;
									msg.arg2 = 20;
									break;
								case 3:
									msg.arg1 = 15;
									msg.arg2 = 30;
									break;
								case 4:
									msg.arg1 = 20;
									msg.arg2 = 40;
									break;
								case 6:
									msg.arg1 = 30;
									msg.arg2 = 50;
									break;
								case 8:
									msg.arg1 = 40;
									msg.arg2 = 20;
									break;
								case 10:
									msg.arg1 = 50;
									msg.arg2 = 30;
									break;
								case 12:
									msg.arg1 = 60;
									msg.arg2 = 30;
									break;
								}
								if (GlobalVars.lines == 256) {
									msg.arg2 = 0;
								}
								
									
							} else {
								msg.arg1 = tickCount / 2;
								msg.arg2 = 0;
								
							}

							handler.sendMessage(msg);

						}
					}
					// A tick every 20 (1 cm) gets a line from 0.8 of the width, every 100 (5 cm) a
					// longer one from 0.6.
					if (i % 20 == 0) {
						if (i % 100 == 0) {

							canvas.drawLine(0.6f * viewWidth,
									(i * inc) + start, viewWidth,
									(i * inc) + start, mPaint);

						} else {
							if (scaledPx >= perCmpx) {
								canvas.drawLine(0.8f * viewWidth, (i * inc)
										+ start, viewWidth, (i * inc) + start,
										mPaint);
							} else {

								canvas.drawLine(0.8f * viewWidth, (i * inc)
										+ start, viewWidth, (i * inc) + start,
										mPaint);

							}
						}

						// Only the last tick is labelled, with the full depth; the converter
						// layout sets the text 2 px above the line, otherwise half a tick above.
						if (i == depth * 20) {
							if (isConverter) {
								int cntMm = (int) (i / 20);
								canvas.drawText(cntMm + "cm",
										.3f * viewWidth, (start + (i * inc))
												- (2), mPaint);
							} else {
								int cntMm = (int) (i / 20);
								canvas.drawText(cntMm + "cm",
										.3f * viewWidth, (start + (i * inc))
												- (inc / 2), mPaint);
							}

						}
						String str = (int) (i / 10) + "cm";
						mPaint.measureText(str);
					}
				}
				// Finer ticks every 2 mm appear only when a ruler centimetre spans at least a
				// physical centimetre, skipping the centimetre ticks.
				if (scaledPx >= perCmpx) { // is more than 1cm
					if (i % 4 == 0 && i % 20 != 0) {
						canvas.drawLine(0.9f * viewWidth, (i * inc) + start,
								viewWidth, (i * inc) + start, mPaint);
					}
				}

			}

		}
	}

	/**
	 * Takes the focus in centimetres and stores it in band boundaries, so 3 becomes 6.
	 */
	public void setFL(int fl) {
		mFli = fl * 2;
	}

	/**
	 * Sets depth without the range limits that drags apply.
	 */
	public void setDp(int dp) {
		depth = dp;
	}

	/**
	 * Pixels per millimetre of ruler: totlen divided by depth, then by 10.
	 */
	float getVal(int depth) {
		float val = GlobalVars.totlen / depth / 10.0f;
		return val;
	}
}
