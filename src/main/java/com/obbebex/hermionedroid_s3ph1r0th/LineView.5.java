package com.obbebex.hermionedroid_s3ph1r0th;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.widget.TestScanView;

public class LineView extends FrameLayout {

	int btnSize = 50;
	/**
	 * Handles are btnSize square, and each endpoint is kept at its button's centre, half in from
	 * the left and top.
	 */
	int half = btnSize/2;

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// children are positioned directly through setX/setY
	}

	/**
	 * This is an inner class because the handles read and write the view's selID, isAdd, isLine,
	 * isArc, mPaint and ly.
	 */
	public class LineBtn
	{
		View btnA,btnB,btnC;
		private int color;
		public int fetalMode = 0;
		public int fetalCnt = 0;
		public boolean isComplete = false;
		public boolean isAngleMode = false;
		int pSelID;

		int LineId;
		FrameLayout.LayoutParams lpA, lpB, lpC;
		float nx, ny, nx2, ny2;
		
		public LineBtn(View _btnA, View _btnB) {
			super();
			this.btnA = _btnA;
			this.btnB = _btnB;
		}

		/**
		 * The width and height read from ly are only logged. Each endpoint's offset from (fx, fy)
		 * is mapped through a 512 box and back through a 512*scale box.
		 */
		public void setNewPosition() 
		{
			float w = (float) ly.getWidth();
			float h = (float) ly.getHeight();
			Log.e("TimeCheck", "setNewPosition    w:"+w+"  h:"+h);

			float scale = GlobalVars.scale - GlobalVars.extScale;
			w = 512.0F;
			h = 512.0F;
			
			Log.e("TimeCheck", "scale:"+scale+"  GlobalVars.scale:"+GlobalVars.scale+"  Density:"+GlobalVars.density);
			
			float dfx = GlobalVars.fx;
			float dfy = GlobalVars.fy;

			float pos[] = GlobalVars.getPositionToPercent(w,h,dfx - x, dfy - y);
			pos = GlobalVars.getPercentToPosition(w*scale, h*scale, pos[0], pos[1]);
			nx = dfx - pos[0];
			ny = dfy - pos[1];
			this.btnA.setX((dfx - pos[0]) - half);
			this.btnA.setY((dfy - pos[1]) - half);

			pos = GlobalVars.getPositionToPercent(w,h,dfx - x2, dfy - y2);
			pos = GlobalVars.getPercentToPosition(w*scale, h*scale, pos[0], pos[1]);
			nx2 = dfx - pos[0];
			ny2 = dfy - pos[1];
			this.btnB.setX((dfx - pos[0]) - half);
			this.btnB.setY((dfy - pos[1]) - half);
			
			// btnC is always put at the midpoint of the new endpoints, even in angle mode.
			this.btnC.setX((((nx + nx2) / 2) - half));
			this.btnC.setY((((ny + ny2) / 2) - half));
			this.btnA.invalidate();
			this.btnB.invalidate();
			this.btnC.invalidate();

			invalidate();
		}
		/**
		 * This needs AddbtnC to have run first, because lpA, lpB, lpC and btnC are only assigned
		 * there.
		 */
		public void setNewScale()
		{	
			// Devices below this level use the older setBackgroundDrawable setter.
			if (Build.VERSION.SDK_INT < 18) {
				btnA.setBackgroundDrawable(d);
			} else {
				btnA.setBackground(d);
			}
			lpA.width = btnSize;
			lpA.height = btnSize;
			btnA.setLayoutParams(lpA);
			btnA.setX(this.x - half);
			btnA.setY(this.y - half);
			
			if (Build.VERSION.SDK_INT < 18) {
				btnB.setBackgroundDrawable(d);
			} else {
				btnB.setBackground(d);
			}
			lpB.width = btnSize;
			lpB.height = btnSize;
			btnB.setLayoutParams(lpB);
			btnB.setX(this.x2 - half);
			btnB.setY(this.y2 - half);

			if (Build.VERSION.SDK_INT < 18) {
				btnC.setBackgroundDrawable(d);
			} else {
				btnC.setBackground(d);
			}
			lpC.width = btnSize;
			lpC.height = btnSize;
			btnC.setLayoutParams(lpC);

			if(isAngleMode==false) {
				btnC.setX((((this.x + this.x2) / 2) - half));
				btnC.setY((((this.y + this.y2) / 2) - half));
			}else{				
				btnC.setX((this.x3 - half));
				btnC.setY((this.y3 - half));
			}
			btnA.invalidate();
			btnB.invalidate();
			btnC.invalidate();
			
			invalidate();
		}
		double retVal = 0;

		double cx = 0.0;
		double cy = 0.0;
		public float x, y;
		public float x2, y2;
		public float x3, y3;
		/**
		 * This stores only the coordinates and colour. The buttons move on the next setNewScale.
		 */
		public void SetLine(float sx, float sy, float dx, float dy, int c) 
		{
			x = sx;
			y = sy;
			x2 = dx;
			y2 = dy;
			this.setColor(c);
		}
		public int getSelID() {return LineId;}
		/**
		 * The coordinates are screen coordinates, and the button edges count as inside.
		 */
		public boolean isInRect(int x, int y)
		{
			boolean isin = false;

			int[] location = new int[2];
			btnA.getLocationOnScreen(location);
			if(x >= location[0] && x <= (location[0] + btnA.getWidth()) && y >= location[1] && y <= (location[1] + btnA.getHeight()) )
			{
				isin = true;
			}
			else
			{
				btnB.getLocationOnScreen(location);
				if(x >= location[0] && x <= (location[0] + btnB.getWidth()) && y >= location[1] && y <= (location[1] + btnB.getHeight()) )
				{
					isin = true;
				}
				else
				{
					btnC.getLocationOnScreen(location);
					if(x >= location[0] && x <= (location[0] + btnC.getWidth()) && y >= location[1] && y <= (location[1] + btnC.getHeight()) )
					{
						isin = true;
					}
				}
			}
			return isin;
		}

		/**
		 * Listeners and layout params are bound here, so the line cannot be moved or rescaled
		 * before this call.
		 */
		public void AddbtnC(View _btnC, int Id)
		{
			btnC = _btnC;
			LineId = Id;

			btnA.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.i("TimeCheck", "Btn A");
				}
			});

			btnA.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (isAdd) {
						AddCancel();
					}
					selID = LineId;
					isLine = true;
					isArc = false;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						setColor(Color.YELLOW);						
						selID = LineId;
						isLine = true;
						isArc = false;
						break;
					case MotionEvent.ACTION_UP:
						setColor(Color.GREEN);
						break;
					case MotionEvent.ACTION_MOVE:
						// The endpoint is read from the pre-move getX, so it equals the new button
						// left (touch minus btnSize) plus half: the button's centre after the move
						// below.
						x = v.getX() + (int)event.getX() - half;
						y = v.getY() + (int)event.getY() - half;

						v.setX((v.getX()+ (int)event.getX()-btnSize));
						v.setY((v.getY()+(int)event.getY()-btnSize));

						if(isAngleMode==false) {
							btnC.setX((((x + x2) / 2) - half));
							btnC.setY((((y + y2)  / 2) - half));
						}
						break;
					}
					invalidate();
					return true;
				}
			});

			btnB.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.i("TimeCheck", "Btn B");
				}
			});

			btnB.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (isAdd) {
						AddCancel();
					}
					selID = LineId;
					isLine = true;
					isArc = false;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						setColor(Color.YELLOW);	
						
						selID = LineId;
						isLine = true;
						isArc = false;

						break;
					case MotionEvent.ACTION_UP:
						setColor(Color.GREEN);
						break;
					case MotionEvent.ACTION_MOVE:

						x2 = v.getX() + (int)event.getX() - half;
						y2 = v.getY() + (int)event.getY() - half;

						v.setX((v.getX()+ (int)event.getX()-btnSize));
						v.setY((v.getY()+(int)event.getY()-btnSize));

						if(isAngleMode==false) {
							btnC.setX((((x + x2) / 2) - half));
							btnC.setY((((y + y2)  / 2) - half));
						}
						break;
					}
					invalidate();
					return true;
				}
			});
			btnC.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.i("TimeCheck", "Btn C");
				}
			});

			btnC.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (isAdd) {
						AddCancel();
					}
					selID = LineId;
					isLine = true;
					isArc = false;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						setColor(Color.YELLOW);	
	
						selID = LineId;
						isLine = true;
						isArc = false;

						break;
					case MotionEvent.ACTION_UP:
						setColor(Color.GREEN);
						break;
					// Dragging the middle handle moves the whole line when not in angle mode. In
					// angle mode it moves only the vertex x3, y3.
					case MotionEvent.ACTION_MOVE:

						v.setX(((int)v.getX()+ (int)event.getX()-btnSize));
						v.setY(((int)v.getY() + (int) event.getY() - btnSize));
						
						if(isAngleMode==false) {
							x = btnA.getX() + (int) event.getX() - half;
							y = btnA.getY() + (int) event.getY() - half;
							x2 = btnB.getX() + (int) event.getX() - half;
							y2 = btnB.getY() + (int) event.getY() - half;
							x3 = ((int) v.getX()+ (int)event.getX());
							y3 = ((int) v.getY()+ (int)event.getY());
						}else {
							x3 = ((int) v.getX()+ (int)event.getX()-half);
							y3 = ((int) v.getY()+ (int)event.getY()-half);
						}
						
						if(isAngleMode==false) {
							btnA.setX((int) btnA.getX() + (int) event.getX() - btnSize);
							btnA.setY((int) btnA.getY() + (int) event.getY() - btnSize);
							btnB.setX((int) btnB.getX()+ (int)event.getX()-btnSize);
							btnB.setY((int) btnB.getY()+ (int)event.getY()-btnSize);
						}
						break;
					}
					invalidate();
					return true;
				}
			});

			lpA = (android.widget.FrameLayout.LayoutParams) btnA.getLayoutParams();
			lpB = (android.widget.FrameLayout.LayoutParams) btnB.getLayoutParams();
			lpC = (android.widget.FrameLayout.LayoutParams) btnC.getLayoutParams();

			invalidate();
		}

		public void Move(float mx, float my)
		{
			x = btnA.getX()+mx;
			Log.e("TimeCheck", "btnA.getX():"+btnA.getX()+"mx:"+mx+" x:"+(btnA.getX()+mx));
			y = btnA.getY()+my;
			x2 = btnB.getX()+mx;
			y2 = btnB.getY()+my;
			btnC.setX(btnC.getX()+mx);
			btnC.setY(btnC.getY()+my);

			btnA.setX(btnA.getX()+mx);
			btnA.setY(btnA.getY()+my);

			btnB.setX(btnB.getX()+mx);
			btnB.setY(btnB.getY()+my);

			invalidate();
		}
		/**
		 * This reverses setNewPosition: each point is mapped from the scaled w*scale box back to
		 * the scan view's own size. The old values are kept in nx/ny.
		 */
		public void setBtnPos()
		{
			nx = x;
			ny = y;
			nx2 = x2;
			ny2 = y2;

			float w = mScanImageView.getWidth();
			float h = mScanImageView.getHeight();
			
			Log.e("TimeCheck", "w:"+w+"  h:"+h);

			float cx = w/2;
			float cy = h/2;

			float scale = GlobalVars.scale - GlobalVars.extScale;
			
			float dfx = GlobalVars.fx;
			float dfy = GlobalVars.fy;
			
			float pos[] = GlobalVars.getPositionToPercent(w*scale,h*scale,GlobalVars.fx - nx, GlobalVars.fy - ny);
			pos = GlobalVars.getPercentToPosition(w,h, pos[0], pos[1]);
			x = GlobalVars.fx - pos[0];
			y = GlobalVars.fy - pos[1];
			
			pos = GlobalVars.getPositionToPercent(w*scale,h*scale,GlobalVars.fx - nx2, GlobalVars.fy - ny2);
			pos = GlobalVars.getPercentToPosition(w,h, pos[0], pos[1]);
			x2 = GlobalVars.fx - pos[0];
			y2 = GlobalVars.fy - pos[1];
	   		 
	        Log.e("TimeCheck","dx"+nx+" x:"+x);
			
			btnC.setX(btnC.getX());
			btnC.setY(btnC.getY());

			btnA.setX(btnA.getX());
			btnA.setY(btnA.getY());

			btnB.setX(btnB.getX());
			btnB.setY(btnB.getY());

			invalidate();
		}
		public void LineDraw(Canvas c, Paint p)
		{
			// This changes the caller's paint and never resets it. Text is drawn with mPaint
			// instead.
			if(selID == LineId && isAdd == false && isArc == false && isLine == true) p.setColor(Color.YELLOW);
			
			if(isAngleMode) {
				c.drawLine(x, y, x3, y3, p);
				c.drawLine(x2, y2, x3, y3, p);
			}else {
				c.drawLine(x, y, x2, y2, p);
			}
			
			retVal = 0.0;

			cx = Math.abs(x - x2);
			cy = Math.abs(y - y2);
			retVal = Math.sqrt((cx * cx) + (cy * cy));
			retVal = Math.abs(retVal);

			// The pixel length is scaled by depth over totlen and then by scale. Values over 10
			// are shown in cm; otherwise they are multiplied by 10 and shown in mm. For example,
			// 4.25 is shown as "42.50mm".
			retVal = (retVal * GlobalVars.depth) / GlobalVars.totlen;
			retVal *= GlobalVars.scale;
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setStrokeWidth(1);
			String st = "";

			if (isAngleMode) {
				float Center[] = {x3, y3};
				float pA[] = {x, y};
				float pB[] = {x2, y2};
				retVal = angle(Center, pA, pB);
			
				// Swapping the arms yields 360 minus the first result, so the label is never above
				// 180 degrees.
				if(retVal > 180) {
					retVal = angle(Center, pB, pA);
				}
				
				st = String.format("%.2f\u02da ", retVal);
				
				c.drawText(st, x3, y3, mPaint);
				
			} else{
				if (retVal > 10) {
					st = String.format("%.2fcm ", retVal);

					c.drawText(st, x2, y2, mPaint);
				} else {
					st = String.format("%.2fmm ", (retVal*10));
					c.drawText(st, x2, y2, mPaint);
				}
			}

			if(fetalMode != 0) {
				float ga = -1;
				String fetalType = "";
				int tryCount = (int)(retVal * 10);
				try {

					switch (fetalMode) {
						case 1:
							fetalType = "BPD:";
							ga = GlobalVars.getFetalData(GlobalVars.arrBPD, retVal * 10);
							break;
						case 2:
							fetalType = "HC :";
							ga = GlobalVars.getFetalData(GlobalVars.arrHC, retVal * 10);
							break;
						case 3:
							fetalType = "FL :";
							ga = GlobalVars.getFetalData(GlobalVars.arrFL, retVal * 10);
							break;
						case 4:
							fetalType = "AC :";
							ga = GlobalVars.getFetalData(GlobalVars.arrAC, retVal * 10);
							break;
						case 5:
							fetalType = "CRL:";
							ga = GlobalVars.getFetalData(GlobalVars.arrCRL, retVal * 10);
							break;
					}
				} catch (Exception e) {
					ga = -1;

					e.printStackTrace();
				}
				String rs = "";
				// A failed lookup is also stored as -1, so it shows the same out-of-range text.
				if(ga == -1) {
					rs = "\tGA:out of range.";
				}else {
					// Example: ga 20.5 gives wd 0.5 and dd 3.5, shown as " 20w3d". Days are shown
					// only when the fraction is more than one day, so ga 20.1 is shown as " 20w".
					float wd = (ga - ((int)ga));//주 소수점
					float dd = wd/(1f/7f);//일로 환산
					if(dd > 1) {
						rs = String.format(" %dw%dd", (int)ga, (int)dd);
					}else {
						rs =  String.format(" %dw", (int)ga);
					}
				}
				st = fetalType + " "+String.format("%.2fcm ", retVal)+rs;
				// Labels stack 45 px apart by fetalCnt. devType 2 uses x 30 and y 230; any other
				// type uses x 150 and y 180.
				int ypos = 230;
				int xpos = 150;
				if(GlobalVars.devType != 2) {
					ypos = 180;
				}else{
					xpos = 30;
				}

				// This runs on every draw, so one message is sent to scanHanlder per redraw while
				// fetalMode is set.
				DrawObject obj = new DrawObject(st,xpos,ypos + (fetalCnt * 45),mPaint,mPaint.getColor(), fetalMode, retVal);
				Message msg = new Message();
				msg.what = 12350;
				msg.arg1 = fetalMode;
				msg.obj = obj;
				GlobalVars.scanHanlder.sendMessage(msg);
			}
			mPaint.setStrokeWidth(1);
		}

		/**
		 * Returns the angle at Cen from pA to pB in degrees, 0 to 360, with the side chosen by the
		 * cross product's sign. A zero-length arm makes c1 zero and the result NaN.
		 */
		public double angle(float[] Cen, float[] pA, float[] pB)
		{
		    float x2 = Cen[0];
		    float y2 = Cen[1];
		    
		    float x1 = pA[0]; 
		    float y1 = pA[1]; 
		    
		    float x3 = pB[0] ;
		    float y3 = pB[1] ;
		    
		    double lega1 = x1 - x2 ;
		    double legb1 = y1 - y2 ;

		    double lega2  = x3 - x2 ;
		    double legb2  = y3 - y2 ;
		    
		    double a1 = Math.sqrt(lega1*lega1 + legb1* legb1);
		    double b1 = Math.sqrt(lega2*lega2 + legb2*     legb2);
		    
		    double c1 = a1*b1;
		    double d1 = lega1*lega2+legb1*legb2;//내적
		    
		    double cos = Math.acos(d1/c1);
			 double _cross = (lega1*legb2-legb1*lega2); // 외적의 부호로 방향 판단
			 
		    // Example: Cen (0,0), pA (1,0), pB (0,1) gives cross 1 and 270; swapping pA and pB
		    // gives cross -1 and 90.
		    if(_cross <= 0) {
		    	cos = cos/Math.PI * 180;
		    } else {
		    	cos = 360-cos/Math.PI * 180;
		    }
		    return cos;
		}

		public int getColor() {
			return color;
		}

		public void setColor(int color) {
			this.color = color;
		}
	}

	public class ArcBtn
	{
		View btnA;
		View btnB;
		View btnC;
		View btnD;
		View btnE;
		int LineId;
		private int color;

		public int fetalMode = 0;
		public int fetalCnt = 0;
		public boolean isComplete = false;

		public class PoinTs
		{
			public float bx;
			public float by;
			public float dx;
			public float dy;

			public float nbx;
			public float nby;
			public float ndx;
			public float ndy;
			float pre_bx;
			float pre_by;
			float pre_dx;
			float pre_dy;

			float npre_bx;
			float npre_by;
			float npre_dx;
			float npre_dy;
		}

		public PoinTs pBtnA, pBtnB, pBtnC, pBtnD, pBtnE;

		double retVal = 0;
		double retVal2 = 0;
		public ArcBtn(View _btnA, View _btnB) {
			super();
			this.btnA = _btnA;
			this.btnB = _btnB;

			pBtnA = new PoinTs();
			pBtnB = new PoinTs();
			pBtnC = new PoinTs();
			pBtnD = new PoinTs();
			pBtnE = new PoinTs();
		}

		boolean isBtnAdd = false;
		boolean isDorE = false;

		public int getSelID() {return LineId;}

		public void SetLine(float sx, float sy, float dx, float dy, int c) 
		{
			pBtnA.dx = sx;
			pBtnA.dy = sy;
			pBtnB.dx = dx;
			pBtnB.dy = dy;
			setColor(c);
		}

		Bitmap mBitmap;
		Canvas c1;

		float gapcx,gapcy;
		double cx, cy;
		double cx2, cy2;
		float dgree = 0.0f;
		float pDgree = 0.0f;
		FrameLayout.LayoutParams lpA, lpB, lpC, lpD, lpE;
	}

	Button btnA, btnB, btnC;

	Drawable d;

	int selID = -1;
	TestScanView mScanImageView;
	FrameLayout ly;
	boolean isAdd = false;
	boolean isArc = false;
	boolean isLine = false;

	float sx, sy;

	Paint mPaint;

	/**
	 * The posted calls also queue a redraw of this view and of ly through the UI thread.
	 */
	public void ViewInvalidate() {
		invalidate();
		ly.invalidate();
		ly.postInvalidate();
		postInvalidate();
	}
}
