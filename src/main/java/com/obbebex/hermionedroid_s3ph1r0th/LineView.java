package com.obbebex.hermionedroid_s3ph1r0th;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.widget.TestScanView;

import java.util.ArrayList;

// Overlay layer that holds measurement lines, arcs and text notes on top of the scan image.
public class LineView extends FrameLayout {

	/**
	 * A point on a path; draw is kept per point.
	 */
	public class Vertex {
		float x, y;
		boolean draw;
		public Vertex(float x, float y, boolean draw) {
			this.x = x; this.y = y; this.draw = draw;
		}
	}
	/**
	 * Stored position of a text note, as returned by getTextPos.
	 */
	class TextPos {
		float x;
		float y;
	}
	ArcBtn arcbtn;
	Button btnA, btnB, btnC;
	EditText edt;
	boolean isBtnA, isBtnB, isBtnC;
	long lastscaled;
	LineBtn linebtn;
	SparseArray<LineBtn> mapLines_bak;
	SparseIntArray mapTBtnY;
	SideRuler sdr;
	long start;
	float sx;
	float sy;
	float tdx, tdy;
	Vertex vertex;
	float viewHeight;
	float viewWidth;
	boolean isMoved = false;
	float lyW = 0;
	float lyH = 0;
	int abCnt = 0;
	int tbCnt = 0;
	int bCnt = 0;
	int tCnt = 0;
	int _fetalMode = 0;
	/**
	 * Id bases are 0x1000 apart, so the four id kinds stay distinct while each counter stays below
	 * 0x1000.
	 */
	int bId = 0x6000;
	int aId = 0x7000;
	int tbId = 0x8000;
	int tId = 0x9000;
	int aCnt = 0;
	int lCnt = 0;

	int selID = -1;
	int selTID = -1;
	int selTBID = -1;
	PointF tempA = new PointF();
	PointF tempB = new PointF();
	PointF tempD = new PointF();
	PointF tempE = new PointF();
	RectF aa = new RectF();
	PointF np = new PointF();
	boolean isDraw = true;
	float txtSize = 20;
	int btnSize = 50;
	int half = btnSize / 2;

	boolean isAdd = false;
	boolean isAddFirst = false;
	boolean isFetal = false;
	boolean isArc = false;
	boolean isLine = false;
	boolean isAngle = false;
	boolean isText = false;
	public int lastX = 0;
	public int lastY = 0;
	public int recentX = 0;
	public int recentY = 0;
	public boolean isMulti = false;
	public float prex = 0;
	public float prey = 0;
	public float secx = 0;
	public float secy = 0;
	boolean isFirst = true;
	boolean isZoomFisrt = true;
	long settime = 0;
	float lastscale = GlobalVars.scale;
	float lystartx = 0;
	float lystarty = 0;
	ArrayList<Vertex> arVertex = new ArrayList<Vertex>();
	public SparseArray<ArcBtn> mapArcs = new SparseArray<LineView.ArcBtn>();
	public SparseArray<LineBtn> mapLines = new SparseArray<LineBtn>();
	public SparseArray<EditText> mapText = new SparseArray<EditText>();
	public SparseArray<Button> mapTextBtn = new SparseArray<Button>();
	/**
	 * Maps a text button id to the id of the text box it moves.
	 */
	public SparseIntArray mapTBtnId = new SparseIntArray();
	public SparseArray<TextPos> mapTextPos = new SparseArray<LineView.TextPos>();
	FrameLayout ly;
	TestScanView mScanImageView;

	Context ctx;
	InputMethodManager mgr;

	Paint mPaint;
	Paint p;

	Bitmap mb;
	Canvas cv;
	Drawable d;
	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Inserting the arrow re-enters this watcher, but the text then starts with the arrow
			// and returns here, so the prefix is added only once; an emptied field gets no arrow.
			if (s == null || s.length() <= 0)
				return;
			String ss = s.toString().substring(0, 1);
			if (ss == null || ss.equals("↙"))
				return;
			s.insert(0, "↙");
		}
	};
	OnTouchListener txt_tc = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent e) {
			switch (e.getAction()) {
			// Only DOWN resolves the text box; UP and MOVE use the edt found then.
			case MotionEvent.ACTION_DOWN:
				selTBID = v.getId();
				v.setFocusable(true);
				selTID = mapTBtnId.get(selTBID);
				edt = mapText.get(selTID);
				break;
			case MotionEvent.ACTION_UP:
				// The touch x is relative to the button, so subtracting half brings the button's
				// centre under the finger. With half 25 and a touch at 40, the button moves 15
				// right.
				v.setX(v.getX() + e.getX() - half);
				v.setY(v.getY() + e.getY() - half);
				edt.setX(v.getX() + e.getX() + half*0.8f);
				edt.setY(v.getY() + e.getY() - half/2);
				hideKeyboard();
				break;
			case MotionEvent.ACTION_MOVE:
				v.setX(v.getX() + e.getX() - half);
				v.setY(v.getY() + e.getY() - half);
				edt.setX(v.getX() + e.getX() + half*0.8f);
				edt.setY(v.getY() + e.getY() - half/2);
			default:
				
				break;
			}
			// The position is stored after every event, DOWN included, keyed by the text id.
			TextPos psot = new TextPos();
			
			float[] pos = getTextPos(edt.getX(), edt.getY());
			psot.x = pos[0];
			psot.y = pos[1];
			mapTextPos.put(selTID, psot);
			LineView.this.invalidate();
			// Returning false leaves the event to the button's own handling.
			return false;
		}
	};
	private ScaleGestureDetector mScaleDetector;

	public LineView(Context context, FrameLayout _ly, TestScanView _mScanImageView) {
		super(context);
		ly = _ly;
		mScanImageView = _mScanImageView;
		ctx = context;
		mgr = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

		mPaint = new Paint();
		mPaint.setColor(0xFF00FF00);
		mPaint.setStrokeWidth(1.0f);
		mPaint.setDither(true);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		if ( GlobalVars.devType != 2 )
			mPaint.setTextSize(18*GlobalVars.density / GlobalVars.scale);
		else
			mPaint.setTextSize(18*GlobalVars.density / GlobalVars.scale);

		p = new Paint();
		p.setColor(0x55D0D0D0);
		p.setStrokeWidth(1.0f / GlobalVars.scale);
		p.setDither(true);
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.FILL_AND_STROKE);

		// round handle image shared by all buttons
		mb = Bitmap.createBitmap(btnSize, btnSize, Bitmap.Config.ARGB_8888);
		cv = new Canvas(mb);
		cv.drawColor(0x00000000);
		p.setColor(0x000000FF);
		cv.drawCircle(btnSize / 2, btnSize / 2, btnSize / 2, p);
		p.setColor(0x55D0D0D0);
		cv.drawCircle(btnSize / 2, btnSize / 2, btnSize / 3, p);
		d = new BitmapDrawable(getResources(), mb);

		if ( GlobalVars.devType != 2 )
			btnSize = (int) (50 * GlobalVars.density / GlobalVars.scale);
		else
			btnSize = (int) (30 * GlobalVars.density / GlobalVars.scale);

		if ( GlobalVars.devType != 2 )
			txtSize =  30.0f / GlobalVars.density / GlobalVars.scale;
		else
			txtSize =  30.0f / GlobalVars.density / GlobalVars.scale;
		if ( GlobalVars.density < 2.0f ) {
			mPaint.setTextSize( 18*GlobalVars.density / GlobalVars.scale);
			txtSize = 30.0f/ GlobalVars.density / GlobalVars.scale;
		}
		// The field initialiser took half from the initial 50; it must follow the recomputed
		// btnSize.
		half = btnSize / 2;

		DeleteAll(true);
		BtnDel();
		// Makes the overlay 1.5 times the scan view and shifts it back by a quarter of each side
		// so the scan view sits in its middle. For width 800: layout 1200, lystartx 200, X = -200,
		// pivot 1200/2 - 200 = 400.
		post(new Runnable() {
			@Override
			public void run() {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ly.getLayoutParams();
				float width = mScanImageView.getWidth();
				float height = mScanImageView.getHeight();
				lystartx = width * 0.5f / 2;
				lystarty = height * 0.5f / 2;
				lp.width = (int) (width * 1.5f);
				lp.height = (int) (height * 1.5f);
				lyW = width * 1.5f;
				lyH = height * 1.5f;
				ly.setLayoutParams(lp);
				ly.setPivotX(width * 1.5f / 2 - lystartx);
				ly.setPivotY(height * 1.5f / 2 - lystarty);
				ly.setX(-lystartx);
				ly.setY(-lystarty);
				ly.invalidate();
			}
		});
		ViewInvalidate();
		mScaleDetector = mScanImageView.getScaleGestureDetector();
		ctx = context;
		// Posted after the layout runnable, so lystartx, lyW and lyH are set before
		// ScaleChangePost reads them.
		post(new Runnable() {
			@Override
			public void run() {
				for ( int i=0; i<3; i++) {
					ScaleChange();
					ScaleChangePost();
				}
			}
		});
		ViewInvalidate();
	}
	public void setDraw(boolean b) {
		isDraw = b;
		if ( isDraw) {
			ShowAll();
		} else {
			HideAll();
		}
	}
	public void ScaleChange() {
		ly.post(new Runnable() {
			@Override
			public void run() {
				ScaleChangePost();
			}
		});
	}

	public void ScaleChangePost() {
		float sc = GlobalVars.scale;
		
		float bw = GlobalVars.glWidth;
		float bh = GlobalVars.glHeight;
		
		float glfx = GlobalVars.glfx;
		float glfy = GlobalVars.glfy;

		float ratio = bh/bw;
		// This reduces to half of (glWidth - glfx) whatever the scale: with width 1000, glfx 200
		// and scale 2 it gives 800 - 400 = 400. The same holds for dy.
		float dx = (GlobalVars.glWidth - GlobalVars.glfx) * GlobalVars.scale * 0.5f
				- ((GlobalVars.glWidth - GlobalVars.glfx) * GlobalVars.scale - (GlobalVars.glWidth - GlobalVars.glfx)) * 0.5f;
		float y = (bw - bw * ratio) / 2;
		float dy = (bh - glfy) * sc * 0.5f
				- ((bh - glfy) * sc - (bh - glfy)) * 0.5f;

		tdx = dx;
		tdy = dy;
		float mdx = bw/2 - dx;
		float mdy = bh/2 - dy;
		GlobalVars.mesuremove_x = (mdx - lystartx);
		GlobalVars.mesuremove_y = -(mdy + lystarty);
		
		// At scale 1 the offset falls back to the constructor's placement of (-lystartx,
		// -lystarty).
		if ( sc == 1.0 ) {
			GlobalVars.mesuremove_x = (-lystartx);
			GlobalVars.mesuremove_y = (-lystarty);
		}
		
		ly.setX(GlobalVars.mesuremove_x);
		ly.setY(GlobalVars.mesuremove_y);
		ly.setPivotX(lyW/2);
		ly.setPivotY(lyH/2);
		ly.setScaleX(GlobalVars.scale);
		ly.setScaleY(GlobalVars.scale);

		float ch = GlobalVars.scale - lastscale;

		lastscale = GlobalVars.scale;
		
		// Dividing by the scale applied to ly keeps handles the same size on screen. At density 2
		// and scale 2, 50 layout units are drawn as 100 px.
		if ( GlobalVars.devType != 2 ) 
			btnSize = (int) (50 * GlobalVars.density / GlobalVars.scale);
		else
			btnSize = (int) (30 * GlobalVars.density / GlobalVars.scale);
		
		half = btnSize / 2;

		mPaint = new Paint();
		mPaint.setColor(0xFF00FF00);
		mPaint.setStrokeWidth(1.0f);
		mPaint.setDither(true);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setTextSize(18*GlobalVars.density / GlobalVars.scale);
		
		if ( GlobalVars.devType != 2 )
			txtSize =  30.0f / GlobalVars.density / GlobalVars.scale;
		else
			txtSize =  30.0f / GlobalVars.density / GlobalVars.scale;
		if ( GlobalVars.density < 2.0f ) {
			mPaint.setTextSize( 18*GlobalVars.density / GlobalVars.scale);
			txtSize = 20.0f/ GlobalVars.density / GlobalVars.scale;
			// At low density, text stops shrinking once zoom beyond extScale exceeds 1.8. At
			// density 1.5, extScale 0 and scale 3 the paint size is 18*1.5/1.8 = 15 instead of 9.
			if ( GlobalVars.scale-GlobalVars.extScale > 1.8f ) {
				mPaint.setTextSize( 18*GlobalVars.density / (1.8f+GlobalVars.extScale));
				txtSize = 20.0f/ GlobalVars.density / (1.8f+GlobalVars.extScale);
			}
		}
		ChangeAll();
		ViewInvalidate();
	}
	public void SetLayout(FrameLayout _ly) {
		ly = _ly;
		isAdd = false;
		isText = false;
		ViewInvalidate();
	}
	/**
	 * Discards the pending item, leaves every add mode and marks the next add as the first.
	 */
	public void AddCancel() {
		ClearTrash();
		isAdd = false;
		isArc = false;
		isText = false;
		isLine = false;
		isAddFirst = true;
		GlobalVars.scanHanlder.sendEmptyMessage(12347);
		GlobalVars.scanHanlder.sendEmptyMessage(12348);
		GlobalVars.scanHanlder.sendEmptyMessage(12349);
	}
	public EditText AddText() {
		EditText txt = new EditText(ctx);
		// tCnt is not advanced here, so the id is tId plus the current count.
		txt.setId(tId + tCnt);
		txt.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Hides the keyboard when the box loses focus.
				if ( hasFocus == false ) {
					mgr.hideSoftInputFromWindow(view.getApplicationWindowToken(),0);
					view.setSelected(false);
					view.clearFocus();
				}
			}
		});
		txt.addTextChangedListener(textWatcher);
		txt.setBackgroundColor(0x00000000);
		txt.setTextColor(0xFF00FF00);
		txt.setHintTextColor(0xFFFFFF00);
		txt.setPadding(0, 0, 0, 0);

		if ( GlobalVars.devType != 2 ) 
			txtSize =  30.0f / GlobalVars.density / GlobalVars.scale;
		else
			txtSize =  30.0f / GlobalVars.density / GlobalVars.scale;
		// At density 1.0 the text size is fixed at 20 regardless of scale.
		if ( GlobalVars.density == 1.0) {
			txtSize = 20.0f;
		}
		txt.setTextSize(txtSize);
		txt.setHint("↙input the comment");
		if ( GlobalVars.density > 1.0 ) {
			ly.addView(txt, new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		} else {
			ly.addView(txt, new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		return txt;
	}
	public Button ArcBtnAdd(String str, boolean b) {
		// Pre-incremented, so arc handle ids start at aId + 1.
		abCnt++;

		Button dBtn = new Button(ctx);
		dBtn.setId(aId + abCnt);

		if (Build.VERSION.SDK_INT < 18) {
			dBtn.setBackgroundDrawable(d);
		} else {
			dBtn.setBackground(d);
		}

		ly.addView(dBtn, new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		return dBtn;
	}
	public Button BtnAdd(String str, boolean b) {
		bCnt++;

		Button dBtn = new Button(ctx);
		dBtn.setId(bId + bCnt);

		if (Build.VERSION.SDK_INT < 18) {
			dBtn.setBackgroundDrawable(d);
		} else {
			dBtn.setBackground(d);
		}

		ly.addView(dBtn, new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return dBtn;
	}
	public Button tBtnAdd() {

		Button dBtn = new Button(ctx);
		// Uses tbCnt without advancing it. The touch listener drags the paired text box with it.
		dBtn.setId(tbId + tbCnt);

		if (Build.VERSION.SDK_INT < 18) {
			dBtn.setBackgroundDrawable(d);
		} else {
			dBtn.setBackground(d);
		}

		ly.addView(dBtn, new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		dBtn.setOnTouchListener(txt_tc);

		return dBtn;
	}
	public void deleteFetal() {
		// Keys 0 to aCnt-1 are scanned. Only arcs with a non-zero fetalMode go, taking their five
		// handles off abCnt. aCnt itself is unchanged, so the other arcs keep their keys.
		for ( int i=0; i<aCnt; i++) {
			if ( mapArcs.get(i) != null && mapArcs.get(i).fetalMode != 0) {
				ly.removeView(mapArcs.get(i).btnA);
				ly.removeView(mapArcs.get(i).btnB);
				ly.removeView(mapArcs.get(i).btnC);
				ly.removeView(mapArcs.get(i).btnD);
				ly.removeView(mapArcs.get(i).btnE);
				abCnt -=5;
				mapArcs.remove(i);
			}
		}
		// Each removed line takes its three handles off bCnt.
		for ( int i=0; i<lCnt; i++) {
			if ( mapLines.get(i) != null && mapLines.get(i).fetalMode != 0) {
				ly.removeView(mapLines.get(i).btnA);
				ly.removeView(mapLines.get(i).btnB);
				ly.removeView(mapLines.get(i).btnC);
				bCnt-=3;
				mapLines.remove(i);
			}
		}
		invalidate();
		ly.invalidate();
		GlobalVars.scanHanlder.sendEmptyMessage(3);
	}
	/**
	 * Removes fetal items as deleteFetal does, then also clears every selection.
	 */
	public void setFetalFix() {
		for ( int i=0; i<aCnt; i++) {
			if ( mapArcs.get(i) != null && mapArcs.get(i).fetalMode != 0) {
				ly.removeView(mapArcs.get(i).btnA);
				ly.removeView(mapArcs.get(i).btnB);
				ly.removeView(mapArcs.get(i).btnC);
				ly.removeView(mapArcs.get(i).btnD);
				ly.removeView(mapArcs.get(i).btnE);
				abCnt -=5;
				mapArcs.remove(i);
			}
		}
		for ( int i=0; i<lCnt; i++) {
			if ( mapLines.get(i) != null && mapLines.get(i).fetalMode != 0) {
				ly.removeView(mapLines.get(i).btnA);
				ly.removeView(mapLines.get(i).btnB);
				ly.removeView(mapLines.get(i).btnC);
				bCnt-=3;
				mapLines.remove(i);
			}
		}
		selID = -1;
		selID = -1;
		selTID = -1;
		selTBID = -1;
		invalidate();
		ly.invalidate();
		GlobalVars.scanHanlder.sendEmptyMessage(3);
	}
	/**
	 * Acts only when an item is selected and isArc or isLine says which map it is in. The
	 * constructor's call, with selID -1, only redraws and sends message 3.
	 */
	public void BtnDel() {
		Log.i("TimeCheck", "" + selID);
		if ( selID != -1 ) {
			if ( isArc ) {
				isArc = false;
				if ( mapArcs.get(selID) != null ) {
					View btnA = mapArcs.get(selID).btnA;
					ly.removeView(btnA);
					abCnt--;
					View btnB = mapArcs.get(selID).btnB;
					ly.removeView(btnB);
					abCnt--;
					View btnC = mapArcs.get(selID).btnC;
					ly.removeView(btnC);
					abCnt--;
					View btnD = mapArcs.get(selID).btnD;
					ly.removeView(btnD);
					abCnt--;
					View btnE = mapArcs.get(selID).btnE;
					ly.removeView(btnE);
					abCnt--;
					// For a fetal item, message 12351 carries its fetalMode in arg1.
					if ( mapArcs.get(selID).fetalMode != 0 ) {
						Message msg = new Message();
						msg.what = 12351;
						msg.arg1 = mapArcs.get(selID).fetalMode;
						GlobalVars.scanHanlder.sendMessage(msg);
					}
					mapArcs.remove(selID);
					postInvalidate();
					ly.postInvalidate();
					selID = -1;
				}
			} else if ( isLine ) {
				isLine = false;
				View btnA = mapLines.get(selID).btnA;
				ly.removeView(btnA);
				bCnt--;
				View btnB = mapLines.get(selID).btnB;
				ly.removeView(btnB);
				bCnt--;
				View btnC = mapLines.get(selID).btnC;
				ly.removeView(btnC);
				bCnt--;
				if ( mapLines.get(selID).fetalMode != 0 ) {
					Message msg = new Message();
					msg.what = 12351;
					msg.arg1 = mapLines.get(selID).fetalMode;
					GlobalVars.scanHanlder.sendMessage(msg);
				}
				mapLines.remove(selID);
				postInvalidate();
				ly.postInvalidate();
				selID = -1;
			}
		}
		invalidate();
		ly.invalidate();
		GlobalVars.scanHanlder.sendEmptyMessage(3);
	}
	/**
	 * The text button id leads to the text id through mapTBtnId. Both views and all three map
	 * entries are dropped together.
	 */
	public void TextDel() {
		if ( selTBID != -1 ) {
			selTID = mapTBtnId.get(selTBID);
			mapTBtnId.delete(selTBID);
			View btn = mapTextBtn.get(selTBID);
			View txt = mapText.get(selTID);
			ly.removeView(txt);
			ly.removeView(btn);
			mapText.remove(selTID);
			mapTextPos.remove(selTID);
			mapTextBtn.remove(selTBID);
			tCnt--;
			tbCnt--;
			selTID = -1;
			selTBID = -1;
			invalidate();
			ly.invalidate();
		}
		// Sent even when no text was selected.
		GlobalVars.scanHanlder.sendEmptyMessage(3);
	}

	/**
	 * Uses 0, 0 and false for the extra parameters.
	 */
	public void createLine(float x, float y, float x2, float y2, int fetalMode) {
		createLine(x, y, x2, y2, 0, 0, fetalMode, false);
	}
}
