/*
 * Draws an editable cubic Bézier curve, intended for brightness/contrast-style tone mapping, and
 * only when GlobalVars.isDevmode is set. Two red ContBtn views act as draggable control points and
 * are added to the FrameLayout ly; each is registered in mapBtn under BaseID plus its creation
 * index. Registration and placement happen in posted runnables, so buttons appear in mapBtn only
 * after ly has been laid out. onDraw builds the curve from (0,height) to (width,0), samples 256
 * points with getPoints, redraws them scaled into a 256x256 box with y flipped, and prints both
 * control points in that 0..256 space.
 */
package com.obbebex.android.hermione.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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

public class CopyOfCurveView extends View {
	int bright = 0;
	int min = 0;
	int max = 255;
	/**
	 * Divisor when turning a 0..255 position into pixels; onDraw overwrites it with max - min, so
	 * buttons placed after a draw use 255.
	 */
	int levelCnt = 256;
	float contrast = 1.0f;
	float[] colorArr = new float[256]; 
	Paint mPaint;
	Paint mPaint2;
	FrameLayout ly;
	Context ctx;
	public boolean isMulti = false;
	public float prex = 0;
	public float prey = 0;
	public float secx = 0;
	public float secy = 0;
	private ScaleGestureDetector mScaleDetector;
	int btnSize = 100;
	/**
	 * Each button's view id and mapBtn key is BaseID + btnCnt, so the first two are 7000 and 7001,
	 * the keys onDraw reads.
	 */
	int BaseID = 7000;
	int btnCnt = 0;
	/**
	 * Cleared by addPosition; onDraw syncs each button's X/Y back to its stored contx/conty once,
	 * then sets it.
	 */
	boolean created = false;
	SparseArray<ContBtn> mapBtn;
	
	public CopyOfCurveView(Context context, FrameLayout _ly) {
		super(context);
		ly = _ly;
		this.ctx = context;
		mPaint = new Paint();
		mPaint.setStrokeWidth(1);
		mPaint.setColor(0xFFFFFFFF);
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint2 = new Paint();
		mPaint2.setStrokeWidth(1);
		mPaint2.setColor(0xFFFFFFFF);
		mPaint2.setAntiAlias(true);
		mPaint2.setDither(true);
		mPaint2.setStyle(Paint.Style.FILL_AND_STROKE);
		Paint p = new Paint();
		p.setColor(0x55D0D0D0);
		p.setStrokeWidth(1.0f/GlobalVars.scale);
		p.setDither(true);
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		Bitmap mb = Bitmap.createBitmap(btnSize, btnSize, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(mb);
		cv.drawColor(0x00000000);
		p.setColor(0x000000FF);
		cv.drawCircle(btnSize/2, btnSize/2, btnSize/2, p);
		p.setColor(0x55D0D0D0);
		cv.drawCircle(btnSize/2, btnSize/2, btnSize/3, p);
		new BitmapDrawable(getResources(), mb);
		mapBtn = new SparseArray<ContBtn>();
		// Runs on the view's message queue, after the constructor returns, so the two default
		// control points are created at positions 64 and 192.
		this.post(new Runnable() {
			@Override
			public void run() {
				try {
					addPosition(64);
					Thread.sleep(100);
					addPosition(192);
		        } catch (InterruptedException e) {
		            e.printStackTrace();
		        }
				
			}
		});

		
	}
	
	public void addPosition(int position) {
		addBtn(BaseID+btnCnt, position);
		// Makes the next onDraw resync button positions from contx/conty.
		created = false;
		btnCnt ++;
		invalidate();
	}
	
	
	void addBtn(final int id, final int position) {
		final ContBtn dBtn = new ContBtn(ctx);
		dBtn.setId(id);
		dBtn.setBackgroundColor(Color.RED);
		ly.addView(dBtn, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The id is read from the touched view, so one listener body serves every button
				// through mapBtn.
				int id = v.getId();
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setFocusable(true);
						break;
					case MotionEvent.ACTION_MOVE:
						// event.getX() is relative to the button, so adding it to the button's X
						// moves its top-left corner to the finger.
						v.setX(v.getX()+event.getX());
						v.setY(v.getY()+event.getY());
						// mapBtn only holds the button after the posted runnable below has run.
						mapBtn.get(id).contx = v.getX();
						mapBtn.get(id).conty = v.getY();
						break;
					case MotionEvent.ACTION_UP:
						v.setX(v.getX()+event.getX());
						v.setY(v.getY()+event.getY());
						mapBtn.get(id).contx = v.getX();
						mapBtn.get(id).conty = v.getY();
						break;
					default:
						break;
				}
				invalidate();
				// Returning false leaves the event unconsumed, so the button's own click handling
				// still sees it.
				return false;
			}
		});
        // Posted so that ly has a measured size; before layout getWidth and getHeight return 0 and
        // every button would sit at the origin.
        this.post(new Runnable() {
			@Override
			public void run() {
                float w = ly.getWidth();
                float h = ly.getHeight();
                Log.e("TimeCheck","scaleView w:"+w+" h:"+h);
               
                // Maps the position onto the diagonal, e.g. position 64, width 800, levelCnt 256
                // gives contx = 64 * 3.125 = 200.
                dBtn.contx = position*(w/levelCnt);
                dBtn.conty = position*(h/levelCnt);
                dBtn.setX(dBtn.contx);
                dBtn.setY(dBtn.conty);
                
                invalidate();

                FrameLayout.LayoutParams rel_btn = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                rel_btn.leftMargin = (int)dBtn.contx;
                rel_btn.topMargin = (int)dBtn.conty;
                rel_btn.width = btnSize;
                rel_btn.height = btnSize;
                dBtn.setLayoutParams(rel_btn);
                dBtn.setVisibility(View.VISIBLE);
                dBtn.setX(dBtn.contx);
                dBtn.setY(dBtn.conty);
                invalidate();

                // Registered last, so touch handling and onDraw only find a button once its
                // position is set.
                mapBtn.put(id, dBtn);
			}
        });
	}
	/**
	 * Moves the view to index 0 so it is drawn behind its siblings: for [A,B,V,C] with V at index
	 * 2, two moves give [B,V,C,A] and then [V,C,A,B].
	 */
	void moveToBack(View myCurrentView) {
		ViewGroup myViewGroup = ((ViewGroup) myCurrentView.getParent());
		int index = myViewGroup.indexOfChild(myCurrentView);
		for(int i = 0; i < index; i++) {
			myViewGroup.bringChildToFront(myViewGroup.getChildAt(0));
		}
	}
	public void SetLayout(FrameLayout _ly) {
		
		ly = _ly;
	}
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    if (GlobalVars.isDevmode) {
		    int width = getWidth();
		    int height = getHeight();
		    
		    float factoryX = width/256;
		    float factoryY = height/256;
		    
		    mPaint.setColor(0xFFFFFF00);
		    levelCnt = max - min;
		    Path path2 = new Path();
		    path2.moveTo(0, height);
		    if (mapBtn.size() != 0) {
			    // Each control point is a button's top-left corner in parent pixels, not its
			    // centre.
			    float cx1 = mapBtn.get(BaseID).contx;
			    float cy1 = mapBtn.get(BaseID).conty;
			   
			    float cx2 = mapBtn.get(BaseID+1).contx;
			    float cy2 = mapBtn.get(BaseID+1).conty;
			    
			    // Endpoints are the bottom-left and top-right corners, so with both buttons on the
			    // diagonal the curve is a straight ramp.
			    path2.cubicTo(
			    		cx1, cy1, cx2, cy2, 
			            width, 0);
			    path2.moveTo(width, 0);
			    path2.close();
			    canvas.drawPath(path2, mPaint);
			   
			    mPaint.setColor(0xFF00FF00);
			    FloatPoint[] fp = getPoints(path2, 256);

			    Path path3 = new Path();
			    path3.moveTo(0, 0);
			    for (int i=0;i<256; i++) {
			    	float x2 = fp[i].getX();
			    	float y2 = height-fp[i].getY();
			    	// Normalises to the 256 box and flips y: a sample at (width/2, height/4)
			    	// becomes (128, 192).
			    	x2 = (x2/width)*256;
			    	y2 = (y2/height)*256;
			    	path3.lineTo(
				    		x2, y2
				    		);
			    	
			    }
			    float y2 = height-fp[255].getY();
		    	y2 = (y2/height)*256;
			    path3.moveTo(
			    		fp[255].getX(), y2
			    		);
			    path3.close();
			    canvas.drawPath(path3, mPaint);


			    mPaint2.setColor(0xFF00FF00);
			    mPaint2.setTextSize(30);
			    
			    float x1 = mapBtn.get(BaseID).getX();
			    float y1 = mapBtn.get(BaseID).getY();
			    // Same 0..256 mapping as the curve, with y inverted so upward drags give larger
			    // values; for height 1024 and y1 = 256, y1 becomes 192.
			    x1 = (x1/width)*256;
			    y1 = 256-((y1/height)*256);
			    
			    float ctrlX2 = mapBtn.get(BaseID+1).getX();
			    float ctrlY2 = mapBtn.get(BaseID+1).getY();
			    ctrlX2 = (ctrlX2/width)*256;
			    ctrlY2 = 256-(ctrlY2/height)*256;
	
			    canvas.drawText("contol1.x:"+x1, 280, 30, mPaint2);
			    canvas.drawText("contol1.y:"+y1, 280, 80, mPaint2);
			    canvas.drawText("contol2.x:"+ctrlX2, 280, 120, mPaint2);
			    canvas.drawText("contol2.y:"+ctrlY2, 280, 170, mPaint2);
		
			    if (!created) {
			    	for(int i=0;i<mapBtn.size();i++) {
			    		// Only the first mapBtn.size() consecutive ids from BaseID are checked,
			    		// which matches the way addPosition numbers buttons.
			    		if (mapBtn.get(BaseID+i).getX() != mapBtn.get(BaseID+i).contx ||
			    			mapBtn.get(BaseID+i).getY() != mapBtn.get(BaseID+i).conty) {
					        mapBtn.get(BaseID+i).setX(mapBtn.get(BaseID+i).contx);
					        mapBtn.get(BaseID+i).setY(mapBtn.get(BaseID+i).conty);
			    		}
			    	}
			    	created = true;
			    }
		    }
	    }
	}
	
	/**
	 * Получить точки пути, 
	 * разбитые на определенное количество частей
	 * @return массив точек на пути
	 */
	FloatPoint[] getPoints(Path path, int coordCnt) {
	    //массив для точек пути
	    FloatPoint[] pointArray = new FloatPoint[coordCnt];
	    //Измеритель кривой
	    PathMeasure pm = new PathMeasure(path, false);
	    //длина кривой
	    float length = pm.getLength();
	           //отступ для разбиения 
	          float speed = length / coordCnt;
	           // Distance along the path; points are taken at 0, speed, 2*speed and so on, so the
	           // last point falls one step short of the end.
	           float counter = 0;
	           float[] aCoordinates = new float[2];
	     
	           int pointCnt = 0;
	//получение точек
	           while ((counter < length) && (pointCnt < coordCnt)) {

	            // Passing null skips the tangent; only the position is filled into aCoordinates.
	            pm.getPosTan(counter, aCoordinates, null);
	           
	           //сохранение точки
	            pointArray[pointCnt++] = new FloatPoint(aCoordinates[0], aCoordinates[1]);
	               // If the length is 0 the loop never runs, and if float rounding ends it early,
	               // the unfilled slots of pointArray stay null.
	               counter += speed;
	          }
	    return pointArray;
	 }
	
	
	//Класс - точка в пути
	class FloatPoint {
	    float x, y;
	    public FloatPoint(float x, float y) {
	           this.x = x;
	           this.y = y;
	    }
	    public float getX() {
	           return x;
	    }
	    public float getY() {
	           return y;
	    }
	}
	
	
	class ContBtn extends Button{
		/**
		 * The button's intended position in ly, kept separately so onDraw can restore getX/getY
		 * from it.
		 */
		float contx;
		float conty;
		
		public ContBtn(Context context) {
			super(context);
		}
		
	}
}
