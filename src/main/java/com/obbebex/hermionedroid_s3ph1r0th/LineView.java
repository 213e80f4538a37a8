/*
 * Places measurement objects over a scan image and keeps them aligned while the image zooms:
 * straight lines (a length or a three-point angle), ellipses with five draggable handles, and text
 * notes. Each object is made of round Buttons added to the layout ly. Touches on this view drive
 * the creation state: AddLine, AddArc or AddAnnotation set flags, then one or two taps create
 * handles and store the object in a SparseArray keyed by a running counter. onDraw walks those
 * maps to draw lines and ovals, computes lengths scaled by GlobalVars.depth and totlen, and posts
 * fetal-measurement labels to GlobalVars.scanHanlder. Zoom state lives in GlobalVars (scale, fx,
 * fy, extScale); ScaleChangePost moves and scales ly and resizes the handles. The same touch
 * handler also drags a Doppler region through GlobalVars.jni and sends packets over
 * GlobalVars.controlSocket.
 */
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
import android.graphics.Color;
import com.obbebex.android.hermione.socket.packets.Packet;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.graphics.Point;

// Overlay layer that holds measurement lines, arcs and text notes on top of the scan image.
public class LineView extends FrameLayout {

	/**
	 * A point queued for the next onDraw: with draw true, onDraw draws a line from (sx, sy) to it,
	 * otherwise a single dot. onDraw empties the list after every pass, so a vertex shows for one
	 * frame unless it is added again.
	 */
	public class Vertex {
		float x, y;
		boolean draw;
		public Vertex(float x, float y, boolean draw) {
			this.x = x; this.y = y; this.draw = draw;
		}
	}
	/**
	 * Where a note sits once getTextPos has mapped it out of the zoomed layout; stored in
	 * mapTextPos under the note's EditText id and read back by setTextNewPosition to place the
	 * note again after a zoom change.
	 */
	class TextPos {
		float x;
		float y;
	}
	/**
	 * Scratch reference that onDraw reuses for each arc it draws; linebtn below plays the same
	 * role for lines.
	 */
	ArcBtn arcbtn;
	/**
	 * btnA and btnB hold the two handles most recently created by createLine, createArc or a first
	 * tap in onTouchEvent, until they are wrapped in a LineBtn or ArcBtn.
	 */
	Button btnA, btnB, btnC;
	/**
	 * The note EditText whose handle is being dragged; txt_tc sets it on ACTION_DOWN and moves it
	 * along with the handle on later events.
	 */
	EditText edt;
	boolean isBtnA, isBtnB, isBtnC;
	/**
	 * Time in milliseconds of the last double-tap zoom toggle; another toggle needs more than 200
	 * ms to have passed since it.
	 */
	long lastscaled;
	LineBtn linebtn;
	/**
	 * After each second tap this is set to mapLines itself, so both fields refer to the same
	 * SparseArray object.
	 */
	SparseArray<LineBtn> mapLines_bak;
	SparseIntArray mapTBtnY;
	SideRuler sdr;
	/**
	 * Time of the last single-pointer release that reached the double-tap branch; a release less
	 * than 400 ms after it can toggle zoom.
	 */
	long start;
	/**
	 * First point of the object being created. onDraw draws from here to every queued Vertex with
	 * draw set, and the second tap puts the centre handle at the midpoint of this point and the
	 * tap.
	 */
	float sx;
	float sy;
	/**
	 * Offsets last computed by ScaleChangePost; with the arithmetic used there they equal half the
	 * distance from the GL focus to the far edge of the GL surface.
	 */
	float tdx, tdy;
	Vertex vertex;
	/**
	 * Canvas size recorded at the start of each onDraw.
	 */
	float viewHeight;
	float viewWidth;
	/**
	 * Set while a Doppler region drag has moved the region; the next ACTION_UP sees it, clears it
	 * and sends the new Doppler parameters.
	 */
	boolean isMoved = false;
	/**
	 * Size given to ly by the constructor's posted runnable, 1.5 times the scan view;
	 * ScaleChangePost uses half of it as the pivot so ly scales about its own centre.
	 */
	float lyW = 0;
	float lyH = 0;
	/**
	 * abCnt and bCnt give the ids of new arc and line handles (aId + abCnt, bId + bCnt) and drop
	 * by one for each handle removed; tCnt and tbCnt give the next note and note-handle ids and
	 * bound the loops over notes.
	 */
	int abCnt = 0;
	int tbCnt = 0;
	int bCnt = 0;
	int tCnt = 0;
	/**
	 * Fetal measurement type chosen by AddLine(int) or AddArc(int); the second tap copies it onto
	 * the completed object when isFetal is set. Zero means a plain measurement.
	 */
	int _fetalMode = 0;
	/**
	 * Each kind of child view takes ids from its own base plus a counter; the bases are 0x1000
	 * apart, so two kinds share no id until a counter reaches 4096.
	 */
	int bId = 0x6000;
	int aId = 0x7000;
	int tbId = 0x8000;
	int tId = 0x9000;
	/**
	 * aCnt and lCnt are the key the next arc or line gets in mapArcs or mapLines and the upper
	 * bound of every loop over those maps. Removal leaves a gap instead of reusing a key; only
	 * DeleteAll sets them back to 0.
	 */
	int aCnt = 0;
	int lCnt = 0;

	/**
	 * Key of the selected arc or line, with isArc or isLine telling which map it belongs to; -1
	 * means nothing is selected. selTID and selTBID hold the selected note's EditText id and
	 * handle id.
	 */
	int selID = -1;
	int selTID = -1;
	int selTBID = -1;
	/**
	 * Output points for ArcBtn.rotate, shared by every arc, so a value is only good straight after
	 * the call that filled it.
	 */
	PointF tempA = new PointF();
	PointF tempB = new PointF();
	PointF tempD = new PointF();
	PointF tempE = new PointF();
	/**
	 * Oval bounds reused by ArcBtn.LineDraw, filled in the ellipse's unrotated frame before the
	 * canvas is rotated.
	 */
	RectF aa = new RectF();
	/**
	 * Scratch point used inside ArcBtn.rotate.
	 */
	PointF np = new PointF();
	/**
	 * When false, onDraw draws nothing, and setDraw hides every handle and note.
	 */
	boolean isDraw = true;
	/**
	 * Note text size, recomputed from density and scale whenever notes are created or the zoom
	 * changes.
	 */
	float txtSize = 20;
	/**
	 * Handle side in layout pixels. The constructor and ScaleChangePost divide it by the zoom
	 * scale, so a handle keeps its size on screen while ly is scaled: at density 2 it is 100 at
	 * scale 1 and 25 at scale 4, and both are 100 on screen.
	 */
	int btnSize = 50;
	/**
	 * Half a handle, subtracted from a point to centre a handle on it; it has to be recomputed
	 * every time btnSize changes.
	 */
	int half = btnSize / 2;

	/**
	 * Creation state: isAdd stays true from AddLine or AddArc until the second tap, and isAddFirst
	 * stays true until the first tap has placed the start handles. isArc and isLine also say which
	 * map selID indexes, isAngle makes the next line a three-point angle, and isText makes the
	 * next tap place a note.
	 */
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
	/**
	 * Set by a two-pointer move; the next single-pointer release hands the event to the scale
	 * detector instead of treating it as a tap, and clears the flag.
	 */
	public boolean isMulti = false;
	/**
	 * prex and prey hold the last pointer position, from which ACTION_MOVE measures the pan step.
	 * secx and secy hold the first tap of a possible double tap.
	 */
	public float prex = 0;
	public float prey = 0;
	public float secx = 0;
	public float secy = 0;
	/**
	 * Flips on every single-pointer ACTION_DOWN; secx and secy are only updated on the downs where
	 * it was true, that is on every other tap.
	 */
	boolean isFirst = true;
	boolean isZoomFisrt = true;
	long settime = 0;
	/**
	 * Zoom scale seen by the previous ScaleChangePost.
	 */
	float lastscale = GlobalVars.scale;
	/**
	 * A quarter of the scan view's width and height. ly is 1.5 times the scan view and is shifted
	 * left and up by these amounts, so it overhangs both sides equally: with width 800 this is
	 * 200, ly is 1200 wide and spans -200 to 1000.
	 */
	float lystartx = 0;
	float lystarty = 0;
	/**
	 * Vertices drawn on the next frame only; see Vertex.
	 */
	ArrayList<Vertex> arVertex = new ArrayList<Vertex>();
    /*
     * Maps holding the created arcs, lines and text items.
     * */
	public SparseArray<ArcBtn> mapArcs = new SparseArray<LineView.ArcBtn>();
	/**
	 * Keys: lines by lCnt at creation, notes by EditText id (tId + n), note handles by Button id
	 * (tbId + n). mapTBtnId maps a handle id to its note's id, and mapTextPos is keyed by note id.
	 */
	public SparseArray<LineBtn> mapLines = new SparseArray<LineBtn>();
	public SparseArray<EditText> mapText = new SparseArray<EditText>();
	public SparseArray<Button> mapTextBtn = new SparseArray<Button>();
	public SparseIntArray mapTBtnId = new SparseIntArray();
	public SparseArray<TextPos> mapTextPos = new SparseArray<LineView.TextPos>();
	/**
	 * Parent of every handle and note; this layout, not LineView itself, is moved and scaled to
	 * follow the zoom.
	 */
	FrameLayout ly;
	/**
	 * Scan view whose size sizes ly and feeds getTextPos; it also owns the zoom state and the
	 * scale detector used here.
	 */
	TestScanView mScanImageView;

	Context ctx;
	/**
	 * Shows the keyboard for a new note and hides it after touches and when a note loses focus.
	 */
	InputMethodManager mgr;

	/**
	 * Paint for lines, ovals and labels; ScaleChangePost replaces it with a new one sized for the
	 * current scale.
	 */
	Paint mPaint;
	/**
	 * Paint used only to draw the handle bitmap.
	 */
	Paint p;

	/**
	 * One bitmap, canvas and drawable make the handle image; the drawable d is set as the
	 * background of every handle and is set again when handles are resized.
	 */
	Bitmap mb;
	Canvas cv;
	Drawable d;
	/**
	 * Keeps "↙" as the first character of every note's text.
	 */
	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// When the first character is not the arrow, the arrow is inserted in front; that insert
		// fires this callback again, which now finds the arrow and returns, so it goes only one
		// level deep. Typing "a" into an empty note gives "↙a".
		@Override
		public void afterTextChanged(Editable s) {
			if (s == null || s.length() <= 0)
				return;
			// Safe because the length check above guarantees at least one character.
			String ss = s.toString().substring(0, 1);
			if (ss == null || ss.equals("↙"))
				return;
			s.insert(0, "↙");
		}
	};
	/**
	 * Drag listener on every note handle. ACTION_DOWN selects the note through mapTBtnId;
	 * ACTION_UP and ACTION_MOVE move the handle and its text together. Returning false lets the
	 * Button's own touch handling run as well.
	 */
	OnTouchListener txt_tc = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent e) {
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The handle id leads to the note id, and that to the EditText, so edt is valid
				// for the ACTION_MOVE and ACTION_UP events that follow.
				selTBID = v.getId();
				v.setFocusable(true);
				selTID = mapTBtnId.get(selTBID);
				edt = mapText.get(selTID);
				break;
			case MotionEvent.ACTION_UP:
				// The touch offset minus half centres the handle under the finger: a handle at x
				// 100 touched 40 px in, with half 25, moves to 115. The text then goes to 115 + 40
				// + 20 = 175, because getX already returns the new handle position.
				v.setX(v.getX() + e.getX() - half);
				v.setY(v.getY() + e.getY() - half);
				edt.setX(v.getX() + e.getX() + half*0.8f);
				edt.setY(v.getY() + e.getY() - half/2);
				hideKeyboard();
				break;
			// ACTION_MOVE falls through into default, which only breaks.
			case MotionEvent.ACTION_MOVE:
				v.setX(v.getX() + e.getX() - half);
				v.setY(v.getY() + e.getY() - half);
				edt.setX(v.getX() + e.getX() + half*0.8f);
				edt.setY(v.getY() + e.getY() - half/2);
			default:
				
				break;
			}
			// After every event the text position is mapped out of the zoom and stored, so a later
			// zoom change places the note where it was dropped.
			TextPos psot = new TextPos();
			
			float[] pos = getTextPos(edt.getX(), edt.getY());
			psot.x = pos[0];
			psot.y = pos[1];
			mapTextPos.put(selTID, psot);
			LineView.this.invalidate();
			return false;
		}
	};
	private ScaleGestureDetector mScaleDetector;

	/**
	 * Builds the paints and handle image, works out sizes from density and scale, clears any
	 * objects, then posts two runnables: one sizes ly from the scan view, the other applies the
	 * zoom transform. The posts run after the current message, so the scan view's size is read
	 * later than here.
	 */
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
		// Both branches give the same text size, 18 × density / scale: 36 at density 2 and scale
		// 1.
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
		// The outer circle uses a colour with zero alpha, so it leaves the bitmap transparent;
		// only the grey inner circle, with radius a third of the handle (16 px for 50), is
		// visible.
		p.setColor(0x000000FF);
		cv.drawCircle(btnSize / 2, btnSize / 2, btnSize / 2, p);
		p.setColor(0x55D0D0D0);
		cv.drawCircle(btnSize / 2, btnSize / 2, btnSize / 3, p);
		d = new BitmapDrawable(getResources(), mb);

		// The bitmap above was drawn at the default size of 50; from here on btnSize is scaled,
		// and the drawable stretches to each handle's layout size.
		if ( GlobalVars.devType != 2 )
			btnSize = (int) (50 * GlobalVars.density / GlobalVars.scale);
		else
			btnSize = (int) (30 * GlobalVars.density / GlobalVars.scale);

		if ( GlobalVars.devType != 2 )
			txtSize =  30.0f / GlobalVars.density / GlobalVars.scale;
		else
			txtSize =  30.0f / GlobalVars.density / GlobalVars.scale;
		// Below density 2 the same values are set again.
		if ( GlobalVars.density < 2.0f ) {
			mPaint.setTextSize( 18*GlobalVars.density / GlobalVars.scale);
			txtSize = 30.0f/ GlobalVars.density / GlobalVars.scale;
		}
		// half has to follow btnSize, because every handle placement subtracts it.
		half = btnSize / 2;

		// At construction every map is still empty, so this mainly sends the handler messages
		// DeleteAll sends and resets counters and selection.
		DeleteAll(true);
		// With selID at -1 this removes nothing and only refreshes and sends message 3.
		BtnDel();
		post(new Runnable() {
			@Override
			public void run() {
				// The cast needs ly's parent to give it FrameLayout.LayoutParams; with any other
				// type it throws.
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ly.getLayoutParams();
				float width = mScanImageView.getWidth();
				float height = mScanImageView.getHeight();
				lystartx = width * 0.5f / 2;
				lystarty = height * 0.5f / 2;
				// ly becomes 1.5 times the scan view and is shifted left and up by a quarter of
				// each size, as worked out at lystartx.
				lp.width = (int) (width * 1.5f);
				lp.height = (int) (height * 1.5f);
				lyW = width * 1.5f;
				lyH = height * 1.5f;
				ly.setLayoutParams(lp);
				// This pivot is width × 0.75 − width × 0.25, half the scan width (400 for 800);
				// ScaleChangePost later moves the pivot to the centre of ly.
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
		post(new Runnable() {
			@Override
			public void run() {
				// Applies the transform three times, directly and through ly's queue, so values
				// read after ly's next layout are used too.
				for ( int i=0; i<3; i++) {
					ScaleChange();
					ScaleChangePost();
				}
			}
		});
		ViewInvalidate();
	}
	/**
	 * Shows or hides all handles and notes; onDraw reads the same flag to skip drawing lines and
	 * ovals.
	 */
	public void setDraw(boolean b) {
		isDraw = b;
		if ( isDraw) {
			ShowAll();
		} else {
			HideAll();
		}
	}
	/**
	 * Runs ScaleChangePost after whatever is already queued on ly, so it can use values from
	 * pending layout.
	 */
	public void ScaleChange() {
		ly.post(new Runnable() {
			@Override
			public void run() {
				ScaleChangePost();
			}
		});
	}

	/**
	 * Moves and scales ly to match GlobalVars.scale and the GL focus, then resizes handles and
	 * text for the new scale. Both methods called at the end read btnSize, half and txtSize, so
	 * those are set first.
	 */
	public void ScaleChangePost() {
		float sc = GlobalVars.scale;
		
		float bw = GlobalVars.glWidth;
		float bh = GlobalVars.glHeight;
		
		float glfx = GlobalVars.glfx;
		float glfy = GlobalVars.glfy;

		float ratio = bh/bw;
		// The scale terms cancel: dx works out to (glWidth − glfx) / 2 and dy to (glHeight − glfy)
		// / 2 at any scale.
		float dx = (GlobalVars.glWidth - GlobalVars.glfx) * GlobalVars.scale * 0.5f
				- ((GlobalVars.glWidth - GlobalVars.glfx) * GlobalVars.scale - (GlobalVars.glWidth - GlobalVars.glfx)) * 0.5f;
		float y = (bw - bw * ratio) / 2;
		float dy = (bh - glfy) * sc * 0.5f
				- ((bh - glfy) * sc - (bh - glfy)) * 0.5f;

		tdx = dx;
		tdy = dy;
		// With dx as above, mdx = glfx / 2, so mesuremove_x = glfx / 2 − lystartx: 100 for glfx
		// 600 and lystartx 200; mesuremove_y is −(glfy / 2 + lystarty).
		float mdx = bw/2 - dx;
		float mdy = bh/2 - dy;
		GlobalVars.mesuremove_x = (mdx - lystartx);
		GlobalVars.mesuremove_y = -(mdy + lystarty);
		
		// At exactly scale 1 the focus is ignored and ly goes back to its unzoomed position.
		if ( sc == 1.0 ) {
			GlobalVars.mesuremove_x = (-lystartx);
			GlobalVars.mesuremove_y = (-lystarty);
		}
		
		// ly is moved, then scaled about its centre, and the Doppler touch handling adds the same
		// mesuremove offsets to the touch point.
		ly.setX(GlobalVars.mesuremove_x);
		ly.setY(GlobalVars.mesuremove_y);
		ly.setPivotX(lyW/2);
		ly.setPivotY(lyH/2);
		ly.setScaleX(GlobalVars.scale);
		ly.setScaleY(GlobalVars.scale);

		float ch = GlobalVars.scale - lastscale;

		lastscale = GlobalVars.scale;
		
		// Handle size is divided by the scale that ly is multiplied by, so handles keep one size
		// on screen.
		if ( GlobalVars.devType != 2 ) 
			btnSize = (int) (50 * GlobalVars.density / GlobalVars.scale);
		else
			btnSize = (int) (30 * GlobalVars.density / GlobalVars.scale);
		
		half = btnSize / 2;

		// A new Paint each call, so the colour and style changes made by LineDraw start from known
		// values.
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
		// Below density 2 notes use 20 instead of 30, and past a zoom of 1.8 above extScale the
		// divisor stops growing: density 1.5, extScale 0, scale 3 gives 20 / 1.5 / 1.8 ≈ 7.41
		// instead of 4.44.
		if ( GlobalVars.density < 2.0f ) {
			mPaint.setTextSize( 18*GlobalVars.density / GlobalVars.scale);
			txtSize = 20.0f/ GlobalVars.density / GlobalVars.scale;
			if ( GlobalVars.scale-GlobalVars.extScale > 1.8f ) {
				mPaint.setTextSize( 18*GlobalVars.density / (1.8f+GlobalVars.extScale));
				txtSize = 20.0f/ GlobalVars.density / (1.8f+GlobalVars.extScale);
			}
		}
		// ChangeAll gives every handle and note the sizes computed above.
		ChangeAll();
		ViewInvalidate();
	}
	/**
	 * Points the class at another layout; handles already created stay in the old one.
	 */
	public void SetLayout(FrameLayout _ly) {
		ly = _ly;
		isAdd = false;
		isText = false;
		ViewInvalidate();
	}
	/**
	 * ClearTrash runs first because it reads isArc and isLine to find the unfinished object; the
	 * flags are cleared after it, and isAddFirst goes back to true so a later add starts from its
	 * first tap.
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
	/**
	 * Makes a transparent note EditText with id tId + tCnt and adds it to ly; callers increment
	 * tCnt afterwards, so the next note gets a new id.
	 */
	public EditText AddText() {
		EditText txt = new EditText(ctx);
		txt.setId(tId + tCnt);
		// Losing focus hides the keyboard and clears selection and focus.
		txt.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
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

		// At density exactly 1.0 the size is a fixed 20; otherwise 30 / density / scale, 15 at
		// density 2 and scale 1.
		if ( GlobalVars.devType != 2 ) 
			txtSize =  30.0f / GlobalVars.density / GlobalVars.scale;
		else
			txtSize =  30.0f / GlobalVars.density / GlobalVars.scale;
		if ( GlobalVars.density == 1.0) {
			txtSize = 20.0f;
		}
		txt.setTextSize(txtSize);
		txt.setHint("↙input the comment");
		// Both branches add the view with wrap-content size.
		if ( GlobalVars.density > 1.0 ) {
			ly.addView(txt, new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		} else {
			ly.addView(txt, new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		return txt;
	}
	/**
	 * Creates one arc handle with id aId + abCnt, counting first so the first id is aId + 1, and
	 * adds it to ly with the shared handle drawable; setBackgroundDrawable is used below API 18
	 * and setBackground from 18.
	 */
	public Button ArcBtnAdd(String str, boolean b) {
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
	/**
	 * Line handle counterpart of ArcBtnAdd, with ids bId + bCnt.
	 */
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
	/**
	 * Note handle with id tbId + tbCnt; tbCnt is not changed here and is incremented by the caller
	 * once the note is stored. The handle gets the txt_tc drag listener.
	 */
	public Button tBtnAdd() {

		Button dBtn = new Button(ctx);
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
	/**
	 * Removes every arc and line with a non-zero fetal mode, with their five or three handles, and
	 * lowers abCnt and bCnt to match. aCnt and lCnt are left alone, so the removed keys stay
	 * empty.
	 */
	public void deleteFetal() {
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
		invalidate();
		ly.invalidate();
		GlobalVars.scanHanlder.sendEmptyMessage(3);
	}
	/**
	 * Same removal as deleteFetal, and also clears every selection.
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
	 * Deletes the selected object from the map isArc or isLine points at. A fetal object also
	 * sends message 12351 with its mode in arg1. With selID at -1 it only refreshes and sends
	 * message 3.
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
					// The mode is read before the entry is removed.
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
				if ( mapLines.get(selID) != null ) {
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
		}
		invalidate();
		ly.invalidate();
		GlobalVars.scanHanlder.sendEmptyMessage(3);
	}
	public void TextDel() {
		// Looks up the note through its handle id, then removes the pair mapping, both views and
		// the note's entries in mapText, mapTextPos and mapTextBtn.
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
			// tCnt and tbCnt stay as they are (as lCnt does for lines): they give the next ids and
			// bound the loops over the notes that are left.
			selTID = -1;
			selTBID = -1;
			invalidate();
			ly.invalidate();
		}
		GlobalVars.scanHanlder.sendEmptyMessage(3);
	}

	/**
	 * Plain line: no third point, not in angle mode.
	 */
	public void createLine(float x, float y, float x2, float y2, int fetalMode) {
		createLine(x, y, x2, y2, 0, 0, fetalMode, false);
	}

    /**
     * Builds a finished line without taps: handle A at (x, y), B at (x2, y2), and C at (x3, y3) in
     * angle mode or at the midpoint otherwise. It is stored under lCnt and lCnt is incremented,
     * the same as after a second tap.
     */
    public void createLine(final float x, final float y, final float x2, final float y2, final float x3, final float y3,
                           int fetalMode, boolean _isAngle) {

        btnA = BtnAdd("A", true);
        btnB = BtnAdd("B", false);

        //set btnA position & size
        FrameLayout.LayoutParams lpA = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lpA.leftMargin = (int) (x - half);
        lpA.topMargin = (int) (y - half);
        lpA.width = btnSize;
        lpA.height = btnSize;
        btnA.setLayoutParams(lpA);

        //set btnB position & size
        lpA = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lpA.leftMargin = (int) (x2 - half);
        lpA.topMargin = (int) (y2 - half);
        lpA.width = btnSize;
        lpA.height = btnSize;
        btnB.setLayoutParams(lpA);
        // Queues a dot at the start point for the next frame.
        arVertex.add(new Vertex (x, y, false));

        // The start point is cut to whole pixels before it is used for the midpoint.
        sx = (int) x;
        sy = (int) y;

        //line
        LineBtn lb = new LineBtn(btnA, btnB);
        lb.x = (int) x;
        lb.y = (int) y;
        lb.fetalMode = fetalMode;
        lb.isAngleMode = _isAngle;
        // lCnt is read again just below, so it must not change before lCnt++ at the end.
        mapLines.put(lCnt, lb);

        LineBtn v =  mapLines.get(lCnt);
        if (v != null) {
            v.x2 = x2;
            v.y2 = y2;
            // retVal here is the raw pixel length, 50 for (0, 0) to (30, 40); LineDraw recomputes
            // it in depth units on each frame.
            v.cx = Math.abs( v.x - v.x2);
            v.cy = Math.abs( v.y - v.y2);
            v.retVal = Math.sqrt( v.cx*v.cx + v.cy*v.cy);
            v.retVal = Math.abs(v.retVal);

            Log.e("TimeCheck", "normal");

            // AddbtnC sets the listeners and keeps the layout params of all three handles, so it
            // has to run after the handles have their params.
            v.AddbtnC(BtnAdd("C", false), lCnt);
            FrameLayout.LayoutParams lpC = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            // In angle mode C is the angle's vertex, not a midpoint.
            if (_isAngle) {
                lpC.leftMargin = (int) x3 - half;
                lpC.topMargin = (int) y3 - half;
                lpC.width = btnSize;
                lpC.height = btnSize;
                v.btnC.setLayoutParams(lpC);

                mapLines.get(lCnt).lpC = lpC;
                v.x2 = x2;
                v.y2 = y2;
                v.x3 = x3;
                v.y3 = y3;

                v.setColor(Color.GREEN);
            } else {
                // Midpoint handle: from (100, 100) to (300, 200) with half 25 gives margins 175
                // and 125.
                lpC.leftMargin = (int) ((sx + x2) / 2) - half;
                lpC.topMargin = (int) ((sy + y2) / 2) - half;
                lpC.width = btnSize;
                lpC.height = btnSize;
                v.btnC.setLayoutParams(lpC);

                mapLines.get(lCnt).lpC = lpC;
                v.x2 = x2;
                v.y2 = y2;
                v.setColor(Color.GREEN);
            }
            lCnt++;
            isAdd = false;
            isFetal = false;
            invalidate();
        }
    }

    /**
     * Creates a note at (x, y) with text str: the handle is centred on the point and the text sits
     * to its right, selected, with its position stored. The ids come from tCnt and tbCnt, which
     * are incremented only at the end.
     */
    public void createText(float x, float y, String str) {
        final Button btn = tBtnAdd();
        EditText txt = AddText();
        selTID = txt.getId();
        mapText.put(selTID, txt);
        selTBID = btn.getId();
        mapTextBtn.put(selTBID, btn);
        mapTBtnId.put(selTBID, selTID);

        FrameLayout.LayoutParams lpA = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // With half 25, x 100 and y 200, the handle's margins are 75 and 175, and the text's
        // margins below are 120 and 188, since half / 2 is 12 in integer division.
        lpA.leftMargin = (int) (x - half);
        lpA.topMargin = (int) (y - half);
        lpA.width = btnSize;
        lpA.height = btnSize;
        btn.setLayoutParams(lpA);

        FrameLayout.LayoutParams lpD = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lpD.leftMargin = (int) (x + (half * 0.8f));
        lpD.topMargin = (int) (y - (half / 2));
        txt.setLayoutParams(lpD);

        // The handle and text are given equal layout params a second time, through the maps.
        lpA = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lpA.leftMargin = (int) (x - half);
        lpA.topMargin = (int) (y - half);
        lpA.width = btnSize;
        lpA.height = btnSize;
        mapTextBtn.get(selTBID).setLayoutParams(lpA);
        mapTextBtn.get(selTBID).clearFocus();

        if(GlobalVars.density > 1) {
            lpD = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
        } else {
            lpD = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
        }

        lpD.leftMargin = (int) (x + (half * 0.8f));
        lpD.topMargin = (int) (y - (half / 2));
        mapText.get(selTID).setLayoutParams(lpD);
        mapText.get(selTID).setText(str);
        mapText.get(selTID).clearFocus();
        mapText.get(selTID).invalidate();

        // The text's current x and y are mapped out of the zoom and stored for setTextNewPosition.
        TextPos pos = new TextPos();
        float[] tpos = getTextPos(mapText.get(selTID).getX(), mapText.get(selTID).getY());
        pos.x = tpos[0];
        pos.y = tpos[1];
        mapTextPos.put(selTID, pos);

        // Counted after use, so AddText and tBtnAdd above used the old values as ids.
        tCnt++;
        tbCnt++;
        isText = false;

        GlobalVars.scanHanlder.sendEmptyMessage(12349);
    }

    /**
     * Builds a finished ellipse without taps: A at (x, y) and B at (x2, y2) end one axis, D at
     * (x3, y3) and E at (x4, y4) end the other, and C is the midpoint of A and B. It is stored
     * under aCnt and aCnt is incremented.
     */
    public void createArc(final float x, final float y, final float x2, final float y2, final float x3, final float y3,
                          final float x4, final float y4, int fetalMode) {
        btnA = ArcBtnAdd("A", true);
        btnB = ArcBtnAdd("B", false);

        //set btnA position & size
        FrameLayout.LayoutParams lpA = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lpA.leftMargin = (int) (x - half);
        lpA.topMargin = (int) (y - half);
        lpA.width =  btnSize;
        lpA.height = btnSize;
        btnA.setLayoutParams(lpA);

        //set btnB position & size
        lpA = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lpA.leftMargin = (int) (x2 - half);
        lpA.topMargin = (int) (y2 - half);
        lpA.width =  btnSize;
        lpA.height = btnSize;
        btnB.setLayoutParams(lpA);
        arVertex.add(new Vertex (x, y, false));

        // Kept as floats here, while createLine cuts them to whole pixels.
        sx = x;
        sy = y;

        // In each PoinTs, bx and by are the handle's place in ly, dx and dy its place in the
        // ellipse's unrotated frame, pre_* the previous place used for drag steps, and n* the
        // zoomed copies.
        ArcBtn lb = new ArcBtn(btnA, btnB);
        lb.pBtnA.bx = x;
        lb.pBtnA.by = y;
        lb.pBtnA.nbx = x;
        lb.pBtnA.nby = y;
        lb.fetalMode = fetalMode;
        mapArcs.put(aCnt, lb);

        ArcBtn arcv = mapArcs.get(aCnt);

        arcv.pBtnB.bx = x2;
        arcv.pBtnB.by = y2;
        arcv.pBtnB.nbx = x2;
        arcv.pBtnB.nby = y2;

        //update retVal
        arcv.retVal = 0;

        // Raw pixel length of A to B; LineDraw recomputes it in depth units.
        arcv.cx = Math.abs( arcv.pBtnA.bx - arcv.pBtnB.bx);
        arcv.cy = Math.abs( arcv.pBtnA.by - arcv.pBtnB.by);
        arcv.retVal = Math.sqrt( arcv.cx*arcv.cx + arcv.cy*arcv.cy);

        arcv.retVal = Math.abs(arcv.retVal);

        // Creates C, D and E and sets all five handles' listeners; this must come before the
        // layout params below are given to btnC.
        mapArcs.get(aCnt).AddbtnC(ArcBtnAdd("C", false), ArcBtnAdd("D", false), ArcBtnAdd("E", false), aCnt);

        FrameLayout.LayoutParams lpC = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // These margins only give first positions; the setX and setY calls further down move each
        // handle's drawn position exactly onto its point.
        lpC.leftMargin = (int) ((sx + x2) / 2 - half);
        lpC.topMargin = (int) ((sy + y2) / 2 - half);
        Log.e("TimeCheck", "tx:" + (sx + x2) / 2+" ty:"+ (sy + y2) / 2);

        lpC.width =  btnSize;
        lpC.height = btnSize;
        mapArcs.get(aCnt).btnC.setLayoutParams(lpC);
        mapArcs.get(aCnt).pBtnB.bx = x2;
        mapArcs.get(aCnt).pBtnB.by = y2;
        mapArcs.get(aCnt).lpC = lpC;

        FrameLayout.LayoutParams lpD = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // D's margin is set a full handle up from its midpoint, E's below, so the two start apart.
        lpD.leftMargin = (int) ((sx + x3) / 2 - half);
        lpD.topMargin = (int) ((sy + y3) / 2 - btnSize);
        lpD.width = btnSize;
        lpD.height = btnSize;
        mapArcs.get(aCnt).btnD.setLayoutParams(lpD);

        mapArcs.get(aCnt).lpD = lpD;

        FrameLayout.LayoutParams lpE = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lpE.leftMargin = (int) ((sx + x4) / 2 - half);
        lpE.topMargin = (int) ((sy + y4) / 2 + half);
        lpE.width = btnSize;
        lpE.height = btnSize;
        mapArcs.get(aCnt).btnE.setLayoutParams(lpE);

        mapArcs.get(aCnt).lpE = lpE;

        // Current, unrotated and previous positions start out equal, so the first drag step in a
        // listener measures from the creation points.
        mapArcs.get(aCnt).pBtnA.bx = x;
        mapArcs.get(aCnt).pBtnA.by = y;

        mapArcs.get(aCnt).pBtnB.bx = x2;
        mapArcs.get(aCnt).pBtnB.by = y2;

        mapArcs.get(aCnt).pBtnC.bx = (x + x2) / 2;
        mapArcs.get(aCnt).pBtnC.by = (y + y2) / 2;

        mapArcs.get(aCnt).pBtnD.bx = x3;
        mapArcs.get(aCnt).pBtnD.by = y3;

        mapArcs.get(aCnt).pBtnE.bx = x4;
        mapArcs.get(aCnt).pBtnE.by = y4;

        mapArcs.get(aCnt).pBtnA.dx = x;
        mapArcs.get(aCnt).pBtnA.dy = y;

        mapArcs.get(aCnt).pBtnB.dx = x2;
        mapArcs.get(aCnt).pBtnB.dy = y2;

        mapArcs.get(aCnt).pBtnC.dx = (x + x2) / 2;
        mapArcs.get(aCnt).pBtnC.dy = (y + y2) / 2;

        mapArcs.get(aCnt).pBtnD.dx = x3;
        mapArcs.get(aCnt).pBtnD.dy = y3;

        mapArcs.get(aCnt).pBtnE.dx = x4;
        mapArcs.get(aCnt).pBtnE.dy = y4;

        mapArcs.get(aCnt).pBtnA.pre_bx = x;
        mapArcs.get(aCnt).pBtnA.pre_by = y;

        mapArcs.get(aCnt).pBtnB.pre_bx = x2;
        mapArcs.get(aCnt).pBtnB.pre_by = y2;

        mapArcs.get(aCnt).pBtnC.pre_bx = (x + x2) / 2;
        mapArcs.get(aCnt).pBtnC.pre_by = (y + y2) / 2;

        mapArcs.get(aCnt).pBtnD.pre_bx = x3;
        mapArcs.get(aCnt).pBtnD.pre_by = y3;

        mapArcs.get(aCnt).pBtnE.pre_bx = x4;
        mapArcs.get(aCnt).pBtnE.pre_by = y4;

        mapArcs.get(aCnt).pBtnA.pre_dx = x;
        mapArcs.get(aCnt).pBtnA.pre_dy = y;

        mapArcs.get(aCnt).pBtnB.pre_dx = x2;
        mapArcs.get(aCnt).pBtnB.pre_dy = y2;

        mapArcs.get(aCnt).pBtnC.pre_dx = (x + x2) / 2;
        mapArcs.get(aCnt).pBtnC.pre_dy = (y + y2) / 2;

        mapArcs.get(aCnt).pBtnD.pre_dx = x3;
        mapArcs.get(aCnt).pBtnD.pre_dy = y3;

        mapArcs.get(aCnt).pBtnE.pre_dx = x4;
        mapArcs.get(aCnt).pBtnE.pre_dy = y4;

        // setX and setY set the drawn position directly, so each handle is centred on its point
        // whatever its margins were.
        mapArcs.get(aCnt).btnA.setX(x - half);
        mapArcs.get(aCnt).btnA.setY(y - half);
        mapArcs.get(aCnt).btnB.setX(x2 - half);
        mapArcs.get(aCnt).btnB.setY(y2 - half);
        mapArcs.get(aCnt).btnC.setX(((x + x2) / 2) - half);
        mapArcs.get(aCnt).btnC.setY(((y + y2) / 2) - half);
        mapArcs.get(aCnt).btnD.setX(x3 - half);
        mapArcs.get(aCnt).btnD.setY(y3 - half);
        mapArcs.get(aCnt).btnE.setX(x4 - half);
        mapArcs.get(aCnt).btnE.setY(y4 - half);

        // Angle from C to B in degrees; with C at (100, 100), B at (200, 100) gives 0 and B at
        // (100, 200) gives 90.
        mapArcs.get(aCnt).dgree = mapArcs.get(aCnt).ddd(mapArcs.get(aCnt).pBtnC, mapArcs.get(aCnt).pBtnB);
        mapArcs.get(aCnt).isBtnAdd = false;

        invalidate();
        mapArcs.get(aCnt).setColor(Color.GREEN);
        // aCnt is incremented last because every line above uses it as this arc's key.
        aCnt++;
        isArc = false;
        invalidate();
    }
	
	/**
	 * Handles every touch that reaches the overlay. One pointer: on down it may grab the Doppler
	 * region; on up it sends Doppler changes, runs the add state (first tap, note, second tap),
	 * ends a pinch or checks for a double tap; on move it pans or drags the region. Two pointers
	 * feed the scale detector.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float absX = event.getX(), absY = event.getY();
		int dummyReturn = -1, touchCount = event.getPointerCount(), size;
		// This local shadows the field with the value at the start of the event; increments have
		// to go through LineView.this.lCnt.
		int lCnt = LineView.this.lCnt;
		try {
			if (touchCount == 1) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					// secx and secy change only on every other down, as isFirst flips each time.
					if (isFirst) {
						prex = event.getX();
						prey = event.getY();
						isFirst = false;
						secx = event.getX();
						secy = event.getY();
					} else {
						prex = event.getX();
						prey = event.getY();
						isFirst = true;
					}

					// The Doppler region can only be grabbed at exactly scale 1 while live. The
					// touch is shifted by ly's offset and divided by the GL size: x 300 with
					// offset −200 on a 1000-wide surface gives 0.1.
					if (GlobalVars.dopplerParam.isDoppler && GlobalVars.scale == 1.0
							&& GlobalVars.isLive) {

						float inx = event.getX() + GlobalVars.mesuremove_x;
						float iny = event.getY() + GlobalVars.mesuremove_y;
						float retx = inx / GlobalVars.glWidth;
						float rety = iny / GlobalVars.glHeight;
						dummyReturn = GlobalVars.jni.setDopplerParams(retx, rety,
								GlobalVars.dopplerParam.isDoppler, false,
								GlobalVars.dopplerParam.steer_degree)[0];
						// A first result of 1 from the native call marks the region as grabbed,
						// which lets ACTION_MOVE drag it.
						if (dummyReturn == 1) {
							GlobalVars.dopplerParam.isROIMoving = true;
						}

					}
					break;
				case MotionEvent.ACTION_UP:
					// Sends the new Doppler parameters and then a focal length. This runs on a new
					// thread, so the sends and the 30 ms pause do not hold up the UI thread.
					if (GlobalVars.dopplerParam.isDoppler && isMoved && GlobalVars.isLive) {
						isMoved = false;
						GlobalVars.dopplerParam.isROIMoving = false;
						new Thread() {

							@Override
							public void run() {
								super.run();
								try {
									Packet packet = new Packet();
									packet.WriteDopplerParam();
									GlobalVars.controlSocket.SendData(packet.toByte());
									sleep(30);
									// Masking with 0xff reads the depth bytes as unsigned 0 to
									// 255.
									int rois = (int) (GlobalVars.dopplerParam.roi_start_depth & 0xff);
									int roie = (int) (GlobalVars.dopplerParam.roi_end_depth & 0xff);
									// Focal is the middle of the region, divided by 10, plus 0.5:
									// depths 20 and 60 give 4.5, which the short cast makes 4.
									// Then it is clamped to at least 1 and to below the current
									// depth.
									float focal = (rois + (roie - rois) / 2f)/10 + 0.5f;
									if (focal <= 0)
										focal = 1;
									else if (focal >= GlobalVars.depth)
										focal = (int) GlobalVars.depth - 1;

									Packet packet2 = new Packet();

									packet2.WriteFocalLength((short) focal);
									GlobalVars.controlSocket.SendData(packet2.toByte());
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}.start();

						mScanImageView.refresh();

						GlobalVars.scanHanlder.sendEmptyMessage(3);

					}

					// First tap of a line or arc: both end handles are created on the tap and the
					// unfinished object is stored under the next key and selected. The break skips
					// the ScaleChange calls at the end of this case.
					if (isAdd && isAddFirst) {
						if (isArc) {
							btnA = ArcBtnAdd("A", true);
							btnB = ArcBtnAdd("B", false);

							FrameLayout.LayoutParams rel_btn = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);
							rel_btn.leftMargin = (int) (absX - half);
							rel_btn.topMargin = (int) (absY - half);
							rel_btn.width = btnSize;
							rel_btn.height = btnSize;
							
							btnA.setLayoutParams(rel_btn);
							
							FrameLayout.LayoutParams rel_btn1 = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);
							rel_btn1.leftMargin = (int) (absX - half);
							rel_btn1.topMargin = (int) (absY - half);
							rel_btn1.width = btnSize;
							rel_btn1.height = btnSize;
							btnB.setLayoutParams(rel_btn1);
							
							// A dot marks the start point until the second tap.
							arVertex.add(new Vertex(event.getX(), event.getY(), false));
			                sx = event.getX();
			                sy = event.getY();

		                    // Only A's position is stored for now; the arc stays incomplete, so
		                    // ClearTrash removes it if the add is cancelled.
		                    ArcBtn lb = new ArcBtn(btnA, btnB);
		                    lb.pBtnA.bx = absX;
		                    lb.pBtnA.by = absY;
		                    mapArcs.put(aCnt, lb);
		                    selID = aCnt;
						} else {
							btnA = BtnAdd("A", true);
							btnB = BtnAdd("B", false);

							FrameLayout.LayoutParams rel_btn = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);
							rel_btn.leftMargin = (int) (absX - half);
							rel_btn.topMargin = (int) (absY - half);
							rel_btn.width = btnSize;
							rel_btn.height = btnSize;
							btnA.setLayoutParams(rel_btn);
							
							FrameLayout.LayoutParams rel_btn1 = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);
							rel_btn1.leftMargin = (int) (absX - half);
							rel_btn1.topMargin = (int) (absY - half);
							rel_btn1.width = btnSize;
							rel_btn1.height = btnSize;
							btnB.setLayoutParams(rel_btn1);
							
							arVertex.add(new Vertex(event.getX(), event.getY(), false));
			                sx = (int) event.getX(); 
			                sy = (int) event.getY();

		                    LineBtn lb = new LineBtn(btnA, btnB);
		                    lb.x = (int) event.getX();
		                    lb.y = (int) event.getY();
		                    // The angle flag is stored on the line now and reset after the second
		                    // tap.
		                    lb.isAngleMode = isAngle;
		                    mapLines.put(lCnt, lb);
		                    selID = lCnt;
						}
						isAddFirst = false;
						break;

					} else if (isText) {

		                // Note tap: same layout as createText, but the note also takes focus and
		                // the keyboard.
		                Button btn = tBtnAdd();
		                EditText txt = AddText();
		                selTID = txt.getId();
		                mapText.put(selTID, txt);
		                selTBID = btn.getId();
		                mapTextBtn.put(selTBID, btn);
		                mapTBtnId.put(selTBID, selTID);

						FrameLayout.LayoutParams rel_btn = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT);
						// Handle centred on the tap, text to its right, as in createText.
						rel_btn.leftMargin = (int) (absX - half);
						rel_btn.topMargin = (int) (absY - half);
						rel_btn.width = btnSize;
						rel_btn.height = btnSize;
						btn.setLayoutParams(rel_btn);
						FrameLayout.LayoutParams rel_btn1;

						if (GlobalVars.density > 1)
							rel_btn1 = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);
						else
							rel_btn1 = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);
						rel_btn1.leftMargin = (int) (absX + half * 0.8f);
						rel_btn1.topMargin = (int) (absY - half / 2);
						txt.setLayoutParams(rel_btn1);

		                TextPos pos = new TextPos();
		                float[] tpos = getTextPos(txt.getX(), txt.getY());
		                pos.x = (float) tpos[0];
		                pos.y = (float) tpos[1];
		                mapTextPos.put(selTID, pos);

						FrameLayout.LayoutParams rel_btn2 = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT);
						rel_btn2.leftMargin = (int) (absX - half);
						rel_btn2.topMargin = (int) (absY - half);
						rel_btn2.width = btnSize;
						rel_btn2.height = btnSize;

		                mapTextBtn.get(selTBID).setLayoutParams(rel_btn2);
						FrameLayout.LayoutParams rel_btn3;
						
						if (GlobalVars.density > 1)
							rel_btn3 = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);
						else
							rel_btn3 = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);
						rel_btn3.leftMargin = (int) (absX + half * 0.8f);
						rel_btn3.topMargin = (int) (absY - half / 2);

		                mapText.get(selTID).setLayoutParams(rel_btn3);
		                mapText.get(selTID).requestFocus();
						// hideSoftInputFromWindow at the end of this method runs after this call,
						// while the request posted below runs later, after it.
						mgr.showSoftInput(mapText.get(selTID), InputMethodManager.SHOW_FORCED);

						// Request focus and the keyboard again once the text view has been posted
		                mapText.get(selTID).post(new Runnable() {
		                    @Override
		                    public void run() {
		                        mapText.get(selTID).requestFocus();
		                        mgr.showSoftInput(mapText.get(selTID),
		                                InputMethodManager.SHOW_FORCED);
		                    }
		                });

		                TextPos pos1 = new TextPos();
		                tpos = getTextPos(mapText.get(selTID).getX(), mapText.get(selTID).getY());
		                pos1.x = (float) tpos[0];
		                pos1.y = (float) tpos[1];
		                mapTextPos.put(selTID, pos1);

		                // Counted after use, as in createText.
		                tCnt++;
		                tbCnt++;
		                isText = false;
		                GlobalVars.scanHanlder.sendEmptyMessage(12349);
		                break;
					}
					else if (isAdd && !isAddFirst) {
						// Second tap on an arc: B moves to the tap, C goes to the midpoint, D and
						// E start just above and below C, and the arc is marked complete. The next
						// LineDraw sees isBtnAdd and rotates D and E into place.
						if (isArc) {

		                    // The unfinished arc is still stored under aCnt from the first tap.
		                    ArcBtn arcv = mapArcs.get(aCnt);
		                    selID = aCnt;
		                    arcv.pBtnB.bx = absX;
		                    arcv.pBtnB.by = absY;
		                    arcv.retVal = 0;
		                    arcv.cx = Math.abs(arcv.pBtnA.bx - arcv.pBtnB.bx);
		                    arcv.cy = Math.abs(arcv.pBtnA.by - arcv.pBtnB.by);
		                    arcv.retVal = Math.sqrt(arcv.cx * arcv.cx + arcv.cy * arcv.cy);
		                    arcv.retVal =  Math.abs(arcv.retVal);

							FrameLayout.LayoutParams rel_btn = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);
							rel_btn.leftMargin = (int) (event.getX() - half);
							rel_btn.topMargin = (int) (event.getY() - half);
							rel_btn.width = btnSize;
							rel_btn.height = btnSize;
						
		                    arcv.btnB.setLayoutParams(rel_btn);
		                    arcv.pBtnB.bx = event.getX();
		                    arcv.pBtnB.by = event.getY();
		                    
		                    // Replaces the start dot with two vertices drawn as lines from (sx,
		                    // sy).
		                    arVertex.clear();
						    arVertex.add(new Vertex(sx, sy, true));
			                arVertex.add(new Vertex(event.getX(), event.getY(), true));					    

							// C, D and E are created only now, which is why ClearTrash checks the
							// handles for null.
							mapArcs.get(aCnt).AddbtnC(ArcBtnAdd("C", false),  ArcBtnAdd("D", false),  ArcBtnAdd("E", false), aCnt);
							FrameLayout.LayoutParams rel_btn1 = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);
							rel_btn1.leftMargin = (int) ((sx + event.getX()) / 2f - half);
							rel_btn1.topMargin = (int) ((sy + event.getY()) / 2f - half);
							rel_btn1.width = btnSize;
							rel_btn1.height = btnSize;
		                    mapArcs.get(aCnt).btnC.setLayoutParams(rel_btn1);
		                    mapArcs.get(aCnt).pBtnB.bx = event.getX();
		                    mapArcs.get(aCnt).pBtnB.by = event.getY();
		                    
		                    mapArcs.get(aCnt).lpC = rel_btn1;
		                    

							FrameLayout.LayoutParams rel_btn2 = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);

							// With btnSize 50 and midpoint y 300: C's top is 275, D's is 250 and
							// E's is 325.
							rel_btn2.leftMargin = (int) ((sx + event.getX()) / 2f - half);
							rel_btn2.topMargin = (int) ((sy + event.getY()) / 2f - btnSize);
							rel_btn2.width = btnSize;
							rel_btn2.height = btnSize;
							mapArcs.get(aCnt).btnD.setLayoutParams(rel_btn2);
		                    mapArcs.get(aCnt).lpD = rel_btn2;
		                    
							FrameLayout.LayoutParams rel_btn3 = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);

							rel_btn3.leftMargin = (int) ((sx + event.getX()) / 2f - half);
							rel_btn3.topMargin = (int) ((sy + event.getY()) / 2f + half);
							rel_btn3.width = btnSize;
							rel_btn3.height = btnSize;
		                    mapArcs.get(aCnt).btnE.setLayoutParams(rel_btn3);
		                    mapArcs.get(aCnt).lpE = rel_btn3;

		                    // Completion turns the ellipse green and stops ClearTrash from
		                    // treating it as unfinished.
		                    mapArcs.get(aCnt).setColor(0xFF00FF00);
		                    mapArcs.get(aCnt).isComplete = true;

		                    GlobalVars.scanHanlder.sendEmptyMessage(12348);

							// Fetal arc: earlier arcs with the chosen mode are removed. The new
							// arc's fetalMode is still 0 during the loop, so with a non-zero mode
							// it survives and gets the mode afterwards, which leaves one arc per
							// fetal type.
							if (isFetal) {
                                size = mapArcs.size();
                                lCnt = LineView.this.lCnt;

                                for (int i = size - 1; i >= 0; i--) {

                                    // The loop runs down from the top index because removing an
                                    // entry can move the entries above it in the SparseArray,
                                    // never those below.
                                    if (mapArcs.get(mapArcs.keyAt(i)).fetalMode == _fetalMode) {
                                        int id = mapArcs.get(mapArcs.keyAt(i)).getSelID();
                                        View btnA = mapArcs.get(id).btnA;
                                        ly.removeView(btnA);
                                        abCnt--;

                                        View btnB = mapArcs.get(id).btnB;
                                        ly.removeView(btnB);
                                        abCnt--;

                                        View btnC = mapArcs.get(id).btnC;
                                        ly.removeView(btnC);
                                        abCnt--;

                                        View btnD = mapArcs.get(id).btnD;
                                        ly.removeView(btnD);
                                        abCnt--;

                                        View btnE = mapArcs.get(id).btnE;
                                        ly.removeView(btnE);
                                        abCnt--;

                                        // The key is the arc's LineId, which AddbtnC set to the
                                        // key it was stored under.
                                        mapArcs.remove(id);
                                    }
                                }
                                mapArcs.get(aCnt).fetalMode = _fetalMode;
                            }

							// isArc stays true, so selID keeps pointing into mapArcs for BtnDel
							// and the yellow highlight.
							aCnt++;
							isAdd = false;
							isArc = true;
							isFetal = false;

						} else {

		                    // Second tap on a line: B moves to the tap, C is created at the
		                    // midpoint, and the line is marked complete.
		                    LineBtn v = mapLines.get(lCnt);
		                    selID = lCnt;
		                    
		                    // The line exists only if the first tap stored it; otherwise this
		                    // block is skipped.
		                    if(v != null){
		                    	v.x2 = event.getX();
		                    	v.y2 = event.getY();
		                        v.cx = Math.abs(v.x - v.x2);
		                        v.cy = Math.abs(v.y - v.y2);
			                    v.retVal = Math.sqrt(v.cx * v.cx + v.cy * v.cy);
			                    v.retVal =  Math.abs(v.retVal);
	
			                    Log.e("TimeCheck", "normal");
		                    
								FrameLayout.LayoutParams rel_btn = new FrameLayout.LayoutParams(
										FrameLayout.LayoutParams.WRAP_CONTENT,
										FrameLayout.LayoutParams.WRAP_CONTENT);
								rel_btn.leftMargin = (int) (event.getX() - half);
								rel_btn.topMargin = (int) (event.getY() - half);
								rel_btn.width = btnSize;
								rel_btn.height = btnSize;
								
			                    v.btnB.setLayoutParams(rel_btn);
			                    v.x2 = event.getX();
			                    v.y2 = event.getY();

							    // Replaces the start dot with vertices drawn as lines from (sx,
							    // sy) on the next frame.
							    arVertex.clear();
							    arVertex.add(new Vertex(sx, sy, true));
				                arVertex.add(new Vertex(event.getX(), event.getY(), true));
	
	
								v.AddbtnC(BtnAdd("C", false), lCnt);
								
								FrameLayout.LayoutParams rel_btn1 = new FrameLayout.LayoutParams(
										FrameLayout.LayoutParams.WRAP_CONTENT,
										FrameLayout.LayoutParams.WRAP_CONTENT);
								rel_btn1.leftMargin = (int) ((sx + event.getX()) / 2f) - half;
								rel_btn1.topMargin = (int) ((sy + event.getY()) / 2f) - half;
								rel_btn1.width = btnSize;
								rel_btn1.height = btnSize;
			                    v.btnC.setLayoutParams(rel_btn1);
			                    mapLines.get(lCnt).lpC = rel_btn1;
			                    // In angle mode the vertex starts at the midpoint, where C sits.
			                    v.x3 = (sx + event.getX()) / 2f;
			                    v.y3 = (sy + event.getY()) / 2f;
			                    v.x2 = event.getX();
			                    v.y2 = event.getY();
			
			                    v.setColor(0xFF00FF00);
			                    v.isComplete = true;
		
								// The nx fields begin as copies of the stored points until a zoom
								// change remaps them.
								v.nx = v.x;
		                        v.ny = v.y;
		                        v.nx2 = v.x2;
		                        v.ny2 = v.y2;
			
				                // The field is incremented; the local copy used in this method
				                // keeps its old value.
				                LineView.this.lCnt++;
				                isAdd = false;
	                            GlobalVars.scanHanlder.sendEmptyMessage(12347);

		                    
		                    }
	                        // Fetal line: earlier lines with the chosen mode are removed before
	                        // the new one gets it, counting down for the same reason as for arcs.
	                        if (isFetal) {

                                size = mapLines.size();
                                lCnt = LineView.this.lCnt;

                                for (int i = size - 1; i >= 0; i--) {

                                    if (mapLines.get(mapLines.keyAt(i)).fetalMode == _fetalMode) {
                                        int id = mapLines.get(mapLines.keyAt(i)).getSelID();
                                        View btnA = mapLines.get(id).btnA;
                                        ly.removeView(btnA);
                                        bCnt--;

                                        View btnB = mapLines.get(id).btnB;
                                        ly.removeView(btnB);
                                        bCnt--;

                                        View btnC = mapLines.get(id).btnC;
                                        ly.removeView(btnC);
                                        bCnt--;

                                        mapLines.remove(id);
                                    }
                                }
                                // The new line had fetalMode 0 during the loop, so with a non-zero
                                // mode it was not removed.
                                v.fetalMode = _fetalMode;
                            }
	    					isAdd = false;
	    					isFetal = false;
	    					
						}

		                // The same map object under a second name.
		                mapLines_bak = mapLines;
		                
		                // Reset after every second tap, so the next line is plain unless
		                // AddLine(true) is called again.
		                isAngle = false;
		                break;

					} else if(isMulti){
						// A release that ends a pinch goes to the scale detector so it can finish
						// the scale gesture.
						isMulti = false;
						Log.v("TimeCheck", " MULTI UP ");
						mScaleDetector.onTouchEvent(event);

			        } else {

						// A single-pointer release outside any add: checks for a double tap.
						float px = event.getX() ;
						float py = event.getY() ;


						// A double tap needs under 400 ms since the last such release, a position
						// within 80 px of the first tap on each axis, and more than 200 ms since
						// the last toggle.
						long cX = System.currentTimeMillis() - start;

						// A second quick tap near the first one toggles the zoom
						if (cX < 400f && Math.abs(px - secx) < 80
								&& Math.abs(py - secy) < 80 &&  System.currentTimeMillis() - lastscaled > 200) {

						if(!GlobalVars.isZoomed ){	
	
								// Zoom in to 2 + extScale (2.5 with extScale 0.5), with the focus
								// on the tap and the pan shifted by the tap's distance from the
								// first tap.
								GlobalVars.isZoomed = true;
								mScanImageView.mScaleFactor  = 2.0f + GlobalVars.extScale;
								GlobalVars.scale = 2.0f + GlobalVars.extScale;
	
								GlobalVars.mx += (px - secx);
								GlobalVars.my += (py - secy);
	
								GlobalVars.fx = px; GlobalVars.fy = py;
								mScanImageView.fx = px;
								mScanImageView.fy = py;
	
								// Stored relative to ly's overhang.
								secx = px - lystartx;
								secy = py - lystarty;
								
		                        mScanImageView.isScaled = true;
		                        mScanImageView.isScaling = false;

								mScaleDetector.onTouchEvent(event);
								// The focus gap adds the overhang back because touch coordinates
								// here are relative to this view, not to ly.
								mScanImageView.setFocusGap(px - prex + lystartx, py - prey + lystarty);
								for (int i = 0; i < 3; i++) {
									ScaleChangePost();
									ScaleChange();
								}
								
								
							} else {
								// Zoom out: the scan view restores its scale, and the layout
								// transform is applied again.
								GlobalVars.isZoomed = false;
								
								mScanImageView.restoreScale(true);
	
								for (int i = 0; i < 3; i++) {
									ScaleChangePost();
									ScaleChange();
								}
								this.ViewInvalidate();
								Log.v("TimeCheck", " sINGLE restore");
								
							}
							// Blocks another toggle for 200 ms.
							lastscaled = System.currentTimeMillis();
						}
						
						// Every release that reaches this branch restarts the double-tap timer.
						start = System.currentTimeMillis();
						this.clearFocus();
						ly.clearFocus();
					}
					
					// Releases that did not break out above apply the layout transform at once and
					// again after ly's queue.
					ScaleChangePost();
					ScaleChange();
					break;
				case MotionEvent.ACTION_MOVE:
					// While zoomed and not pinching, a drag pans: each step is measured from the
					// last position, and prex and prey then move up, so steps do not add up twice.
					if (mScanImageView.isScaled && !mScanImageView.isScaling) {
						mScanImageView.setFocusGap(event.getX() - prex, event.getY() - prey);
						GlobalVars.mx += (event.getX() - prex);
						GlobalVars.my += (event.getY() - prey);
						prex = event.getX();
						prey = event.getY();
					} 
					
					// Dragging a grabbed Doppler region, only at scale 1 while live.
					if (GlobalVars.dopplerParam.isDoppler && GlobalVars.scale == 1.0
							&& GlobalVars.dopplerParam.isROIMoving && GlobalVars.isLive) {
						int[] ret;
						float inx = event.getX() + GlobalVars.mesuremove_x;
						float iny = event.getY() + GlobalVars.mesuremove_y;
						float retx = inx / GlobalVars.glWidth;
						float rety = iny / GlobalVars.glHeight;
						ret = GlobalVars.jni.setDopplerParams(retx, rety,
								GlobalVars.dopplerParam.isDoppler, true, GlobalVars.dopplerParam.steer_degree);
						// roix changes only when the first result is 1; roiy follows the touch on
						// every step.
						if (ret[0] == 1) {
							GlobalVars.dopplerParam.roix = retx;
						}
						GlobalVars.dopplerParam.roiy = rety;

						isMoved = true;
						GlobalVars.dopplerParam.isROIMoving = true;

						// The region keeps its width in scanlines while its start moves to the
						// native result; if the end reads past 127 unsigned, both ends move back
						// one scanline.
						int roi_width = GlobalVars.dopplerParam.roi_end_scanline - GlobalVars.dopplerParam.roi_start_scanline;
						GlobalVars.dopplerParam.roi_start_scanline = (byte) ret[1];
						GlobalVars.dopplerParam.roi_end_scanline = (byte) (GlobalVars.dopplerParam.roi_start_scanline + roi_width);

						if((GlobalVars.dopplerParam.roi_end_scanline & 0xff) > 127){
							GlobalVars.dopplerParam.roi_start_scanline = (byte) (GlobalVars.dopplerParam.roi_start_scanline - 1);
							GlobalVars.dopplerParam.roi_end_scanline = (byte) (GlobalVars.dopplerParam.roi_end_scanline - 1);
						}


						// Sample index to depth: with 512 samples over depth 16 there are 32
						// samples per unit, so index 64 gives 2, times 10 is 20. The old gap
						// between start and end is kept.
						float startDepth =  ret[2] / ((float) GlobalVars.samples / (float) GlobalVars.depth) * 10f;
						float depthGap = GlobalVars.dopplerParam.roi_end_depth - GlobalVars.dopplerParam.roi_start_depth;
						GlobalVars.dopplerParam.roi_start_depth = (byte) startDepth;
						GlobalVars.dopplerParam.roi_end_depth = (byte) (startDepth + depthGap);

						// Small regions (size 0 or 1) ending under 20 snap to 0 to 20; size 2
						// ending under maxDoppDepth snaps to 0 to maxDoppDepth.
						if (GlobalVars.dopplerParam.roi_end_depth < 20f && (GlobalVars.dopplerParam.roi_size == 1 || GlobalVars.dopplerParam.roi_size == 0) ){
							GlobalVars.dopplerParam.roi_start_depth = 0;
							GlobalVars.dopplerParam.roi_end_depth = 20;
						}else if(GlobalVars.dopplerParam.roi_end_depth < (byte) GlobalVars.dopplerParam.maxDoppDepth && GlobalVars.dopplerParam.roi_size == 2) {
							GlobalVars.dopplerParam.roi_start_depth = 0;
							GlobalVars.dopplerParam.roi_end_depth = (byte) GlobalVars.dopplerParam.maxDoppDepth;
						}

						// Size 2 with steer 2 and an end of 66 or more is fixed to 35 to 65.
						if (GlobalVars.dopplerParam.roi_size == 2 && GlobalVars.dopplerParam.steer_degree == 2 && GlobalVars.dopplerParam.roi_end_depth >= 66) {
							GlobalVars.dopplerParam.roi_start_depth = 35;
							GlobalVars.dopplerParam.roi_end_depth = 65;
						}
						
						// A start below 1 is raised to 1 and the end is pushed up by 1 to keep the
						// gap.
						if (GlobalVars.dopplerParam.roi_start_depth < 1){
							GlobalVars.dopplerParam.roi_start_depth = 1;
							GlobalVars.dopplerParam.roi_end_depth += 1;;
						}

						GlobalVars.scanHanlder.sendEmptyMessage(3);

					}
					break;
				default:
					break;
				}
			} else if (touchCount == 2) {
				// Two pointers: the up event and modified move events go to the scan view's scale
				// detector.
				switch   (event.getAction()){
				case MotionEvent. ACTION_UP:
					Log.v("TimeCheck", "multi ACTION UP ");
					mScanImageView.isScaled = true;
					mScaleDetector.onTouchEvent(event);
					break ;

				case MotionEvent. ACTION_MOVE:
					MotionEvent. PointerCoords pc[] = new MotionEvent.PointerCoords[] {
							new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };

					event.getPointerCoords(0, pc[0]);
					event.getPointerCoords(1, pc[1]);

					// Push the second pointer further away so the pinch scales faster
					pc[0].x = pc[0].x;
					pc[0].y = pc[0].y;
					// The second pointer is moved so its distance from the first is three times
					// the real one: pointers at x 100 and 200 are passed as 100 and 400.
					pc[1].x = pc[1].x + (pc[1].x - pc[0].x)*2f;
					pc[1].y = pc[1].y + (pc[1].y - pc[0].y)*2f;

				    MotionEvent. PointerProperties pp[] = new MotionEvent.PointerProperties[] {
							new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };

					event.getPointerProperties(0, pp[0]);
					event.getPointerProperties(1, pp[1]);

				    // A copy of the event with the changed coordinates; the original event is left
				    // unchanged.
				    MotionEvent ev2 = MotionEvent. obtain (event.getDownTime(), event.getEventTime(),
							 event .getAction(), event.getPointerCount(), pp , pc , event .getMetaState(), event .getButtonState(),
							 event .getXPrecision(), event .getYPrecision(), event .getDeviceId(), event .getEdgeFlags(),
							 event .getSource() , event .getFlags());

				    mScaleDetector.onTouchEvent(ev2);
					// Marks a pinch, so the next single-pointer release ends it instead of
					// counting as a tap.
					isMulti = true;
					break;

				default:
					break;
				}
			}
			// Runs after every touch this view handles, including note creation; the focus and
			// keyboard request the note branch posted runs after this call.
			mgr.hideSoftInputFromWindow(LineView.this.getApplicationWindowToken(), 0);

			LineView.this.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Every path returns true, including after a caught exception, so this view keeps the
		// whole gesture once it gets the down event.
		return true;
	};


	/**
	 * Removes every handle and note from ly, clears all maps and resets every counter and
	 * selection. Message 12351 goes out only when fetal is true; 12347 and 12348 always go out.
	 */
	void DeleteAll(boolean fetal)
	{
		for (int i = 0; i < aCnt; i++) {
			if(mapArcs.get(i) != null) {

				ly.removeView(mapArcs.get(i).btnA);
				ly.removeView(mapArcs.get(i).btnB);
				ly.removeView(mapArcs.get(i).btnC);
				ly.removeView(mapArcs.get(i).btnD);
				ly.removeView(mapArcs.get(i).btnE);
			}
		}

		mapArcs.clear();
		
		// The note loops still use tCnt and tbCnt, which are set to 0 only further down.
		for (int i = 0; i < tCnt; i++) {
			if (mapText.get(tId+i) != null) {
				ly.removeView(mapText.get(tId+i));
			}
		}
		mapText.clear();
		mapTextPos.clear();
		for (int i = 0; i < tbCnt; i++) {
			if (mapTextBtn.get(tbId+i) != null) {
				ly.removeView(mapTextBtn.get(tbId+i));
			}
		}
		mapTextBtn.clear();
		mapTBtnId.clear();

		for (int i = 0; i < lCnt; i++) {
			if (mapLines.get(i) != null) {
				ly.removeView(mapLines.get(i).btnA);
				ly.removeView(mapLines.get(i).btnB);
				ly.removeView(mapLines.get(i).btnC);
			}
		}

		if (fetal)
		{
			GlobalVars.scanHanlder.sendEmptyMessage(12351);
		}

		GlobalVars.scanHanlder.sendEmptyMessage(12347);
		GlobalVars.scanHanlder.sendEmptyMessage(12348);
		isAdd = false;

		// Lines are cleared after their handles were removed in the loop above.
		mapLines.clear();
        selID = -1;
        abCnt = 0;
    	bCnt = 0;

    	tCnt = 0;
    	tbCnt = 0;

        aCnt = 0;
        lCnt = 0;

        selID = -1;

        selTID = -1;
        selTBID = -1;

		invalidate();
		ly.invalidate();

	}

	/**
	 * INVISIBLE keeps each view's place and size, so ShowAll puts everything back where it was.
	 */
	void HideAll() {
		for (int i = 0; i < aCnt; i++) {
			if (mapArcs.get(i) != null) {
				mapArcs.get(i).btnA.setVisibility(View.INVISIBLE);
				mapArcs.get(i).btnB.setVisibility(View.INVISIBLE);
				mapArcs.get(i).btnC.setVisibility(View.INVISIBLE);
				mapArcs.get(i).btnD.setVisibility(View.INVISIBLE);
				mapArcs.get(i).btnE.setVisibility(View.INVISIBLE);
			}
		}

		for (int i = 0; i < tCnt; i++) {
			if (mapText.get(tId+i) != null) {
				mapText.get(tId+i).setVisibility(View.INVISIBLE);
			}
		}

		for (int i = 0; i < tbCnt; i++) {
			if (mapTextBtn.get(tbId+i) != null) {
				mapTextBtn.get(tbId+i).setVisibility(View.INVISIBLE);
			}
		}

		for (int i = 0; i < lCnt; i++) {
			if (mapLines.get(i) != null) {
				mapLines.get(i).btnA.setVisibility(View.INVISIBLE);
				mapLines.get(i).btnB.setVisibility(View.INVISIBLE);
				mapLines.get(i).btnC.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Makes every handle and note visible again; drawing of lines and ovals is controlled by
	 * isDraw in onDraw.
	 */
	void ShowAll() {
		for (int i = 0; i < aCnt; i++) {
			if (mapArcs.get(i) != null) {
				mapArcs.get(i).btnA.setVisibility(View.VISIBLE);
				mapArcs.get(i).btnB.setVisibility(View.VISIBLE);
				mapArcs.get(i).btnC.setVisibility(View.VISIBLE);
				mapArcs.get(i).btnD.setVisibility(View.VISIBLE);
				mapArcs.get(i).btnE.setVisibility(View.VISIBLE);
			}
		}

		for (int i = 0; i < tCnt; i++) {
			if (mapText.get(tId+i) != null) {
				mapText.get(tId+i).setVisibility(View.VISIBLE);
			}
		}

		for (int i = 0; i < tbCnt; i++) {
			if (mapTextBtn.get(tbId+i) != null) {
				mapTextBtn.get(tbId+i).setVisibility(View.VISIBLE);
			}
		}

		for (int i = 0; i < lCnt; i++) {
			if (mapLines.get(i) != null) {
				mapLines.get(i).btnA.setVisibility(View.VISIBLE);
				mapLines.get(i).btnB.setVisibility(View.VISIBLE);
				mapLines.get(i).btnC.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Moves every line, arc and note to its zoomed place, worked out from its stored coordinates.
	 */
	void ChangeLine() {
		for (int i = 0; i < lCnt; i++) {
			if (mapLines.get(i) != null) mapLines.get(i).setNewPosition();
		}
		
		for (int i = 0; i < aCnt; i++) {
			if (mapArcs.get(i) != null) mapArcs.get(i).setNewPositionAB();
		}

		setTextNewPosition();

	}

	
	/**
	 * Gives every handle the current btnSize and half and every note the current txtSize, after
	 * ScaleChangePost has changed them.
	 */
	void ChangeAll() {
		int i;

		invalidate();
		for (i = 0; i < aCnt; i++) {
			if (mapArcs.get(i) != null) mapArcs.get(i).setNewScale();
		}
		
		// A note's handle is resized and moved only when the handle exists; it goes 0.8 of a
		// handle left of the text and half / 2 up.
		for (i = 0; i < tCnt; i++) {
			if (mapText.get(tId+i) != null) {
				mapText.get(tId+i).setTextSize(txtSize);

				if (mapTextBtn.get(tbId+i) != null) {
					if (Build.VERSION.SDK_INT < 18)
						mapTextBtn.get(tbId+i).setBackgroundDrawable(d);
					else
						mapTextBtn.get(tbId+i).setBackground(d);

					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mapTextBtn.get(tbId+i).getLayoutParams();
					mapTextBtn.get(tbId+i).setX(mapText.get(tId+i).getX()-(float)btnSize*0.8f);
					mapTextBtn.get(tbId+i).setY(mapText.get(tId+i).getY()-half/2);
					lp.width = btnSize;
					lp.height = btnSize;
					mapTextBtn.get(tbId+i).setLayoutParams(lp);

					FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams)mapText.get(tId+i).getLayoutParams();
					if (GlobalVars.density > 1.0f)
						lp1.width = ViewGroup.LayoutParams.WRAP_CONTENT;
					else	lp1.width = ViewGroup.LayoutParams.WRAP_CONTENT;
					lp1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					mapText.get(tId+i).setLayoutParams(lp1);

					mapTextBtn.get(tbId+i).invalidate();
				}

				mapText.get(tId+i).invalidate();
			}				
		}
		
		// Lines come last; each one's setNewScale needs the layout params stored by AddbtnC.
		for (i = 0; i < lCnt; i++) {
			if (mapLines.get(i) != null) mapLines.get(i).setNewScale();
		}
		
		invalidate();
	}


	// Rotates the point by 90 degrees around the view's center.
	PointF pointRotate(int x, int y) {
		PointF P1 = new PointF(x, y);
		PointF P2 = new PointF(this.getWidth()/2, this.getHeight()/2);

	    double dSetDegree = Math.toRadians(90);
	    double cosq = Math.cos(dSetDegree);
	    double sinq = Math.sin(dSetDegree);

	    double sx = P1.x - P2.x;
	    double sy = P1.y - P2.y;

	    // With centre (100, 100), the point (150, 100) goes to (100, 150); rounding removes the
	    // tiny rest left by cos 90° in floating point.
	    double rx = (sx * cosq) - (sy * sinq) + P2.x;
	    double ry = (sx * sinq) + (sy * cosq) + P2.y;

	    P1.x = Math.round(rx);
	    P1.y = Math.round(ry);
	    return P1;
	}

	/**
	 * Draws queued vertices, every arc and every line, numbers the fetal measurements, and colours
	 * notes by selection. All of it is skipped while isDraw is false.
	 */
	@Override
	protected void onDraw(Canvas canvas) { 
		super.onDraw(canvas);

		
		viewWidth = canvas.getWidth();
		viewHeight = canvas.getHeight();


		if(isDraw)
		{

		int len = arVertex.size();
		
		// Lines go from the start point (sx, sy); entries without the flag are single dots.
		for (int i = 0; i < len; i++) {
			vertex = arVertex.get(i);
			if (vertex.draw) canvas.drawLine(sx, sy, vertex.x, vertex.y, mPaint);
			else	canvas.drawPoint(vertex.x, vertex.y, mPaint);
		}

		// Cleared each frame, so creation code has to queue vertices again if they should stay.
		arVertex.clear();
		
		// Arcs first, then lines, each in key order, get numbers from one counter; LineDraw uses
		// the number to stack fetal labels 45 px apart.
		int _fetalCnt = 0;
		for (int i = 0; i < aCnt; i++) {
			arcbtn = mapArcs.get(i);

			if (arcbtn != null) {
				mPaint.setColor(arcbtn.color);
				// The arc's colour is set before LineDraw, which may change it to yellow when the
				// arc is selected.
				if(arcbtn.fetalMode!=0) {
					arcbtn.fetalCnt = _fetalCnt;
					_fetalCnt++;
				}

				arcbtn.LineDraw(canvas, mPaint);
			}
		}

		for (int i = 0; i < lCnt; i++) {
			linebtn = mapLines.get(i);

			if (linebtn != null) {
				mPaint.setColor(linebtn.color);
				if(linebtn.fetalMode!=0) {
					linebtn.fetalCnt = _fetalCnt;
					_fetalCnt++;
				}
				linebtn.LineDraw(canvas, mPaint);
			}
		}

		// The selected note turns yellow and the others green.
		for (int i = 0; i < tCnt; i++) {
			if (mapText.get(tId+i) != null) {
				if (mapText.get(tId+i).getId() == selTID) {
					mapText.get(tId+i).setTextColor(Color.YELLOW);
				}
				else {
					mapText.get(tId+i).setTextColor(Color.GREEN);
				}
			}
		}

		}
	}
	 
	/**
	 * True when the screen point (x, y) falls inside any note's on-screen box, edges included.
	 * Positions come from getLocationOnScreen, so x and y must be screen coordinates, not view
	 * coordinates.
	 */
	public boolean isInRect(float x, float y) {
		boolean result = false;

		int[] location = new int[2];


		for (int i = 0; i < aCnt; i++) {
			if (mapArcs.get(i) != null) {
				if (result) return result;

			}
		}


		for (int i = 0; i < tCnt; i++) {
			if (mapText.get(tId+i) != null) {

				// A note at screen (300, 400) that is 120 × 40 contains (420, 440) but not (421,
				// 440).
				mapText.get(tId+i).getLocationOnScreen(location);

				if ((x >= location[0]) && (x <= location[0] + mapText.get(tId+i).getWidth()) && (y >= location[1]) &&
						(y <= location[1] + mapText.get(tId+i).getHeight())) {
					result = true;
					return result;
				}
			}
		}

		return result;
	}


	/**
	 * Also makes each note non-focusable, so it cannot take focus again until setFocusable(true)
	 * is called on it.
	 */
	void ClearTextFocus() {
		for (int i = 0; i < tCnt; i++) {
			if (mapText.get(tId+i) != null) {

				mapText.get(tId+i).clearFocus();
				mapText.get(tId+i).setFocusable(false);
				Log.i("TimeCheck", "Focus cleared");
			}
		}
	}


	/**
	 * Starts a fetal line of the given mode: clears any unfinished object and the selection, then
	 * arms the two-tap add if fewer than 10 objects exist in all.
	 */
	public void AddLine(int mode) {
		ClearTrash();

		selID = -1;
		selTID = -1;
		selTBID = -1;
		_fetalMode = mode;

		int cnt = 0;
		cnt = mapArcs.size();
		cnt += mapLines.size();
		// Lines, arcs and notes share the limit of 10: six lines, three arcs and one note already
		// show the dialog.
		if ((cnt + mapText.size()) < 10) {
			isText = false;
			isAdd = true;
			isArc = false;
			isLine = true;
			isFetal = true;
			isAddFirst = true;
		}
		else {
			showDialog();
		}
	}

	/**
	 * Plain line, not an angle.
	 */
	public void AddLine() {
		AddLine(false);
	}

	/**
	 * Starts a plain line, or with true a three-point angle whose vertex starts at the midpoint;
	 * the fetal mode is cleared.
	 */
	public void AddLine(boolean _isAngle) {
		ClearTrash();

		selID = -1;
		selTID = -1;
		selTBID = -1;
		_fetalMode = 0;

		int cnt = 0;
		cnt = mapArcs.size();
		cnt += mapLines.size();
		if ((cnt + mapText.size()) < 10) {
			isText = false;
			isAdd = true;
			isArc = false;
			isLine = true;
			isAngle = _isAngle;
			isFetal = false;
			isAddFirst = true;
		}
		else {
			showDialog();
		}
	}

	/**
	 * Fetal ellipse counterpart of AddLine(int).
	 */
	public void AddArc(int mode) {
		ClearTrash();

		selID = -1;
		selTID = -1;
		selTBID = -1;
		_fetalMode = mode;

		int cnt = 0;
		cnt = mapArcs.size();
		cnt += mapLines.size();
		if (cnt + mapText.size() < 10) {
			isText = false;
			isAdd = true;
			isArc = true;
			isLine = false;
			isFetal = true;
			isAddFirst = true;
		}
		else {
			showDialog();
		}
	}

	/**
	 * A plain arc: clears _fetalMode and isFetal, so values from an earlier fetal add do not carry over.
	 */
	public void AddArc() {
		ClearTrash();

		selID = -1;
		selTID = -1;
		selTBID = -1;
		_fetalMode = 0;
		isFetal = false;
		int cnt = 0;
		cnt = mapArcs.size();
		cnt += mapLines.size();
		if (cnt + mapText.size() < 10) {
			isText = false;
			isAdd = true;
			isArc = true;
			isLine = false;
			isAddFirst = true;
		}
		else {
			showDialog();
		}
	}

	/**
	 * Arms note placement: the next tap creates a note, and isAdd stays false, so the tap skips
	 * the line and arc branches.
	 */
	public void AddAnnotation() {
		ClearTrash();

		selID = -1;
		selTID = -1;
		selTBID = -1;
		int cnt = 0;
		cnt = mapArcs.size();
		cnt += mapLines.size();
		if (cnt + mapText.size() < 10) {
			isText = true;
			isAdd = false;
			isArc = false;
			isLine = false;
			isAddFirst = true;
		}
		else {
			showDialog();
		}
	}

	// Removes the selected arc or line if it was never completed.
	public void ClearTrash() {
		// Only an object that never got its second tap is removed; completed ones stay. isArc is
		// checked before isLine to choose the map.
		if (selID != -1) {
			View btn;
			if (isArc)	{
				if (mapArcs.get(selID) != null && !mapArcs.get(selID).isComplete) {

					isArc = false;

					btn = mapArcs.get(selID).btnA;
					// Each handle is checked for null because an object from a first tap has no C,
					// D or E yet.
					if (btn != null) {
						ly.removeView(btn);
						abCnt--;
					}
					btn = mapArcs.get(selID).btnB;
					if (btn != null) {
						ly.removeView(btn);
						abCnt--;
					}
					btn = mapArcs.get(selID).btnC;
					if (btn != null) {
						ly.removeView(btn);
						abCnt--;
					}
					btn = mapArcs.get(selID).btnD;
					if (btn != null) {
						ly.removeView(btn);
						abCnt--;
					}
					btn = mapArcs.get(selID).btnE;
					if (btn != null) {
						ly.removeView(btn);
						abCnt--;
					}

					// A fetal object's mode goes out in arg1, as in BtnDel.
					if(mapArcs.get(selID).fetalMode!=0) {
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
			}
			
			else if (isLine) {
				if (mapLines.get(selID) != null && !mapLines.get(selID).isComplete) {
					isLine = false;
					btn = mapLines.get(selID).btnA;
					if (btn != null) {
						ly.removeView(btn);
						bCnt--;
					}
					btn = mapLines.get(selID).btnB;
					if (btn != null) {
						ly.removeView(btn);
						bCnt--;
					}
					btn = mapLines.get(selID).btnC;
					if (btn != null) {
						ly.removeView(btn);
						bCnt--;
					}

					if(mapLines.get(selID).fetalMode!=0) {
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
		}

		invalidate();
		ly.invalidate();
		GlobalVars.scanHanlder.sendEmptyMessage(3);

	}

	
	/**
	 * Lists the lines as objects of type 0 with their current end points. retval holds what the
	 * last LineDraw computed, a depth-scaled length or, in angle mode, degrees.
	 */
	public ArrayList<MeasureObject> getObjects()
	{
		ArrayList<MeasureObject> objList = new ArrayList<MeasureObject>();

		int cnt = mapLines.size();

		for(int i=0;i<lCnt;i++)
		{
			// Keys go up to lCnt and removed lines leave gaps, which the null check skips.
			LineBtn lb = mapLines.get(i);
			if(lb!=null)
			{
				MeasureObject obj = new MeasureObject();
				obj.type = 0;
				obj.x=lb.x;
				obj.y=lb.y;
				obj.x2=lb.x2;
				obj.y2=lb.y2;
				obj.retval = lb.retVal;


				objList.add(obj);
			}
		}

		return objList;
	}

	/**
	 * Counts the lines still present, not lCnt, and logs each key; keys can have gaps after
	 * deletions.
	 */
	public int getLineCount() {
		int cnt = 0;
		cnt = mapLines.size();
		Log.e("TimeCheck", "Line cnt:" + cnt);

		for (int i = 0; i < cnt; i++) {
			Log.e("TimeCheck", "Line index:" + i + " key:" + mapLines.keyAt(i));
		}

		return cnt;
	}

	public int getArcCount() {
		int cnt = 0;
		cnt = mapArcs.size();
		Log.e("TimeCheck", "Arc cnt:" + cnt);

		for (int i = 0; i < cnt; i++) {
			Log.e("TimeCheck", "Arc index:" + i + " key:" + mapArcs.keyAt(i));
		}

		return cnt;
	}

	public int getAnnotationCount() {
		int cnt = 0;
		cnt = mapText.size();
		Log.e("TimeCheck", "Text cnt:" + cnt);

		for (int i = 0; i < cnt; i++) {
			Log.e("TimeCheck", "Text index:" + i + " key:" + mapText.keyAt(i));
		}

		return cnt;
	}

	/**
	 * Tells the user the object limit has been reached; it cannot be cancelled, and OK only closes
	 * it.
	 */
	public void showDialog() {
		final AlertDialog alertDialog;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);

		alertDialogBuilder.setTitle(ctx.getString(R.string.DLG_TITLE_MAX_OBJ));
		alertDialogBuilder.setMessage(ctx.getString(R.string.DLG_MSG_MAX_OBJ)).setCancelable(false)
		.setPositiveButton(ctx.getString(R.string.BTN_OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		// show alert  
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}
	/**
	 * Hides the keyboard for this view's window.
	 */
	public void hideKeyboard(){
		mgr.hideSoftInputFromWindow(getApplicationWindowToken(), 0);    

	}

	/**
	 * Sends the view to the back of its parent: each step moves the first child to the end.
	 * Children a, b, v, c with v at index 2 become b, v, c, a and then v, c, a, b.
	 */
	void moveToBack(View myCurrentView)
	{
		ViewGroup myViewGroup = ((ViewGroup)myCurrentView.getParent());
		int index = myViewGroup.indexOfChild(myCurrentView);
		for(int i = 0; i<index; i++)	
			myViewGroup.bringChildToFront(myViewGroup.getChildAt(0));
	}


	/**
	 * Maps a point in the zoomed layout to the unzoomed frame around the zoom focus: the offset
	 * from (fx, fy) becomes a percentage of the scan size times scale, then a position on the
	 * plain scan size, and is then measured from the focus again.
	 */
	public float[] getTextPos(float x, float y) {
		float[] retPos = new float[2];

		float w = mScanImageView.getWidth();
		float h = mScanImageView.getHeight();
		Log.e("TimeCheck","w:"+w+"  h:"+h);

		float halfW = w/2;
		float halfH = h/2;
		float scale = GlobalVars.scale - GlobalVars.extScale;
		float fx = GlobalVars.fx;
		float fy = GlobalVars.fy;



		float[] pos = GlobalVars.getPositionToPercent(w*scale, h*scale, GlobalVars.fx-x, GlobalVars.fy- y);
		float[] pos2 = GlobalVars.getPercentToPosition(w, h, pos[0], pos[1]);

		retPos[0] = (pos2[0]*-1) + GlobalVars.fx;
		retPos[1] = (pos2[1]*-1) + GlobalVars.fy;

		return retPos;
	}


	/**
	 * Moves every note and its handle to its zoomed place from the position kept in mapTextPos. It
	 * uses a fixed 512 × 512 size, as the line and arc versions do.
	 */
	public void setTextNewPosition() {
		float lyWidth = ly.getWidth();
		float lyHeight = ly.getHeight();

		float w = 512;
		float h = 512;
		Log.e("TimeCheck","setNewPosition    w:"+w+"  h:"+h);

		float scale = GlobalVars.scale - GlobalVars.extScale;
		Log.e("TimeCheck","scale:"+scale+"  GlobalVars.scale:"+GlobalVars.scale+"  Density:"+GlobalVars.density);
		float fx = GlobalVars.fx;
		float fy = GlobalVars.fy;
		float dfx = fx;
		float dfy = fy;


		int textcnt = getAnnotationCount();
		Log.e("TimeCheck", mapText.size()+" textcnt :"+textcnt);

		for (int i = 0; i < tCnt; i++) {
			if (mapText.get(tId+i) != null) {
				TextPos tpos = new TextPos();
				// Every note needs an entry in mapTextPos; createText, the note tap and each
				// handle drag store one.
				tpos = mapTextPos.get(tId+i);
				float x = tpos.x;
				float y = tpos.y;

				float[] pos = GlobalVars.getPositionToPercent(w, h, fx-x, fy-y);
				float[] pos2 = GlobalVars.getPercentToPosition(w*scale, h*scale, pos[0], pos[1]);

				float nx = (pos2[0]*-1) + dfx;
				float ny = (pos2[1]*-1) + dfy;

				mapText.get(tId+i).setX(nx);
				mapText.get(tId+i).setY(ny);
				// The handle goes one handle width left of the text and half / 2 up.
				mapTextBtn.get(tbId+i).setX(nx-btnSize);
				mapTextBtn.get(tbId+i).setY(ny-half/2);
				mapTextBtn.get(tbId+i).invalidate();

				mapText.get(tId+i).invalidate();
			}
		}

		invalidate();
	}

	/**
	 * The handles and notes are children of ly, which lays them out itself.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// children are positioned directly through setX/setY
	}

	/**
	 * A measured line with handles A at (x, y) and B at (x2, y2), and a third handle C at the
	 * midpoint or, in angle mode, at the vertex (x3, y3). LineId is its key in mapLines.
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

		/**
		 * Set by AddbtnC to the key in mapLines, so deletion code can find the entry from the
		 * object.
		 */
		int LineId;
		FrameLayout.LayoutParams lpA, lpB, lpC;
		/**
		 * Zoomed positions of A and B as worked out by setNewPosition.
		 */
		float nx, ny, nx2, ny2;
		
		public LineBtn(View _btnA, View _btnB) {
			super();
			this.btnA = _btnA;
			this.btnB = _btnB;
		}

		/**
		 * Maps the stored ends through a fixed 512 size to zoomed places around the focus, moves A
		 * and B there, and puts C at the midpoint of the new places.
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
			
			this.btnC.setX((((nx + nx2) / 2) - half));
			this.btnC.setY((((ny + ny2) / 2) - half));
			this.btnA.invalidate();
			this.btnB.invalidate();
			this.btnC.invalidate();

			invalidate();
		}
		/**
		 * Gives the three handles the current size and puts them back on the stored points. It
		 * needs the layout params kept by AddbtnC, so it can run only on lines that have been
		 * through it.
		 */
		public void setNewScale()
		{	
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

			// In angle mode C stays on the vertex; otherwise it returns to the midpoint.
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
		/**
		 * Measured value from the last LineDraw: a depth-scaled length, or degrees in angle mode.
		 */
		double retVal = 0;

		double cx = 0.0;
		double cy = 0.0;
		public float x, y;
		public float x2, y2;
		public float x3, y3;
		/**
		 * Sets both ends and the colour without moving any handle.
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
		 * True when the screen point falls inside A, B or C, checked in that order.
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
		 * Attaches handle C, sets the key, and installs touch listeners on all three handles. Any
		 * touch on a handle during an add cancels that add first, then selects this line.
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
					// AddCancel removes the unfinished object before the line is selected.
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
						// The end point is the handle's place plus the touch minus half, and the
						// handle moves by the touch minus a full handle: at x 100 with touch 30,
						// half 25 and btnSize 50, x is 105 and the handle moves to 80, centred on
						// it.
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

			// Handle B works the same way as A, for the other end.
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

			// Handle C: in plain mode the whole line moves with it; in angle mode only the vertex
			// moves.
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
					case MotionEvent.ACTION_MOVE:

						v.setX(((int)v.getX()+ (int)event.getX()-btnSize));
						v.setY(((int)v.getY() + (int) event.getY() - btnSize));
						
						// In plain mode A and B take the same step as C, so the line moves without
						// changing length.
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

			// Kept for setNewScale, which resizes the handles through these objects.
			lpA = (android.widget.FrameLayout.LayoutParams) btnA.getLayoutParams();
			lpB = (android.widget.FrameLayout.LayoutParams) btnB.getLayoutParams();
			lpC = (android.widget.FrameLayout.LayoutParams) btnC.getLayoutParams();

			invalidate();
		}

		/**
		 * Moves all three handles by (mx, my) and sets the end points from btnA's and btnB's
		 * top-left corners plus the offset.
		 */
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
		 * Maps the zoomed copies back to the plain frame around the focus, using the scan view's
		 * size, the reverse of setNewPosition.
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
		/**
		 * Draws the segment, or both arms of an angle, and its label, and for a fetal mode posts a
		 * label with the gestational age to scanHanlder on every frame it is drawn.
		 */
		public void LineDraw(Canvas c, Paint p)
		{
			// Yellow only while this is the selected line and no add is running.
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

			// Pixels to depth units: 200 px with depth 16, totlen 800 and scale 1 gives 4, below
			// 10, so it shows as "40.00mm".
			retVal = (retVal * GlobalVars.depth) / GlobalVars.totlen;
			retVal *= GlobalVars.scale;
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setStrokeWidth(1);
			String st = "";

			if (isAngleMode) {
				float Center[] = {x3, y3};
				float pA[] = {x, y};
				float pB[] = {x2, y2};
				// Angle at the vertex; a result over 180 is measured the other way round, so the
				// label is at most 180°.
				retVal = angle(Center, pA, pB);
			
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

			// The fetal table is read with the length times 10.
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
				// A week value of −1, or an exception in the lookup, gives the out-of-range text.
				if(ga == -1) {
					rs = "\tGA:out of range.";
				}else {
					// The fractional week is turned into days and shown only when it is over one
					// day: 20.5 gives 3.5 and "20w3d", while 20.1 gives 0.7 and "20w".
					float wd = (ga - ((int)ga));//주 소수점
					float dd = wd/(1f/7f);//일로 환산
					if(dd > 1) {
						rs = String.format(" %dw%dd", (int)ga, (int)dd);
					}else {
						rs =  String.format(" %dw", (int)ga);
					}
				}
				st = fetalType + " "+String.format("%.2fcm ", retVal)+rs;
				int ypos = 230;
				int xpos = 150;
				if(GlobalVars.devType != 2) {
					ypos = 180;
				}else{
					xpos = 30;
				}

				// The label goes at x 150, or 30 on devType 2, and y 180, or 230 on devType 2,
				// plus 45 per earlier fetal measurement.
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
		 * Angle at Cen from pA to pB in degrees, 0 to 360. The cosine of the angle comes from the
		 * dot product, and the sign of the cross product picks which side.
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
		    
		    // A leg of zero length makes the divisor zero, and the result is NaN.
		    double cos = Math.acos(d1/c1);
			 double _cross = (lega1*legb2-legb1*lega2); // 외적의 부호로 방향 판단
			 
		    // Vectors (1, 0) and (0, 1): the dot product gives 90 and the cross product is 1, so
		    // the result is 270; the caller then swaps the points and gets 90.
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

	/**
	 * A measured ellipse: A and B end one axis, D and E end the other, and C is the centre.
	 * Dragging A or B moves and turns the A–B axis while D–E stays perpendicular; dragging D or E
	 * turns A–B instead; dragging C moves the whole shape.
	 */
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

		/**
		 * Holds one handle's place in several frames, as described where createArc fills them.
		 */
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
		/**
		 * C, D and E are added later by AddbtnC.
		 */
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

		/**
		 * isBtnAdd tells the next LineDraw to place D and E around C. isDorE is true after D or E
		 * was dragged and picks which axis setNewPositionAB uses as the centre.
		 */
		boolean isBtnAdd = false;
		boolean isDorE = false;

		public int getSelID() {return LineId;}

		/**
		 * Sets the unrotated places of A and B and the colour without moving any handle.
		 */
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
		/**
		 * Angle of B seen from C, in degrees, as used to turn the minor axis.
		 */
		float dgree = 0.0f;
		float pDgree = 0.0f;
		/**
		 * Kept by AddbtnC so setNewScale can resize each handle.
		 */
		FrameLayout.LayoutParams lpA, lpB, lpC, lpD, lpE;

		/**
		 * Maps A, B, D and E from zoomed places back to the plain frame around the focus and
		 * resets their previous-place values; C is not remapped here.
		 */
		public void setBtnPos() {
			isDorE = false;
			//by 등 위치
			pBtnA.nbx = pBtnA.bx;
			pBtnA.nby = pBtnA.by;
			pBtnA.npre_bx = pBtnA.bx;
			pBtnA.npre_bx = pBtnA.by;

			pBtnB.nbx = pBtnB.bx;
			pBtnB.nby = pBtnB.by;
			pBtnB.npre_bx = pBtnB.bx;
			pBtnB.npre_bx = pBtnB.by;

			pBtnC.nbx = pBtnC.bx;
			pBtnC.nby = pBtnC.by;
			pBtnC.npre_bx = pBtnC.bx;
			pBtnC.npre_bx = pBtnC.by;

			pBtnD.nbx = pBtnD.bx;
			pBtnD.nby = pBtnD.by;
			pBtnD.npre_bx = pBtnD.bx;
			pBtnD.npre_bx = pBtnD.by;

			pBtnE.nbx = pBtnE.bx;
			pBtnE.nby = pBtnE.by;
			pBtnE.npre_bx = pBtnE.bx;
			pBtnE.npre_bx = pBtnE.by;

			float w = ly.getWidth();
			float h = ly.getHeight();

			w = 512;
			h = 512;

			Log.e("TimeCheck", "setBtnPos    w:" + w + "  h:" + h);

			// The zoom without the extra base scale.
			float fscale = GlobalVars.scale - GlobalVars.extScale;

			float fper[] = GlobalVars.getPositionToPercent(w * fscale, h
					* fscale, GlobalVars.fx - pBtnA.nbx, GlobalVars.fy
					- pBtnA.nby);
			fper = GlobalVars.getPercentToPosition(w, h, fper[0], fper[1]);

			pBtnA.bx = fper[0] * -1 + GlobalVars.fx;
			pBtnA.by = fper[1] * -1 + GlobalVars.fy;
			pBtnA.pre_bx = fper[0] * -1 + GlobalVars.fx;
			pBtnA.pre_by = fper[1] * -1 + GlobalVars.fy;

			fper = GlobalVars.getPositionToPercent(w * fscale, h * fscale,
					GlobalVars.fx - pBtnB.nbx, GlobalVars.fy - pBtnB.nby);
			fper = GlobalVars.getPercentToPosition(w, h, fper[0], fper[1]);

			pBtnB.bx = fper[0] * -1 + GlobalVars.fx;
			pBtnB.by = fper[1] * -1 + GlobalVars.fy;
			pBtnB.pre_bx = fper[0] * -1 + GlobalVars.fx;
			pBtnB.pre_by = fper[1] * -1 + GlobalVars.fy;

			fper = GlobalVars.getPositionToPercent(w * fscale, h * fscale,
					GlobalVars.fx - pBtnD.nbx, GlobalVars.fy - pBtnD.nby);
			fper = GlobalVars.getPercentToPosition(w, h, fper[0], fper[1]);

			pBtnD.bx = fper[0] * -1 + GlobalVars.fx;
			pBtnD.by = fper[1] * -1 + GlobalVars.fy;
			pBtnD.pre_bx = fper[0] * -1 + GlobalVars.fx;
			pBtnD.pre_by = fper[1] * -1 + GlobalVars.fy;

			fper = GlobalVars.getPositionToPercent(w * fscale, h * fscale,
					GlobalVars.fx - pBtnE.nbx, GlobalVars.fy - pBtnE.nby);
			fper = GlobalVars.getPercentToPosition(w, h, fper[0], fper[1]);

			pBtnE.bx = fper[0] * -1 + GlobalVars.fx;
			pBtnE.by = fper[1] * -1 + GlobalVars.fy;
			pBtnE.pre_bx = fper[0] * -1 + GlobalVars.fx;
			pBtnE.pre_by = fper[1] * -1 + GlobalVars.fy;
		}
		/**
		 * Attaches C, D and E, sets the key, and installs the five drag listeners. Every handle
		 * first cancels a running add and selects this ellipse.
		 */
		public void AddbtnC(View _btnC,View _btnD,View _btnE,int Id)
		{
			btnC =_btnC;
			btnD =_btnD;
			btnE =_btnE;
			
			LineId= Id;
			
			btnA.setOnTouchListener(new OnTouchListener() 
			{
				@Override
	             public boolean onTouch(View v, MotionEvent event) 
						{
						// AddCancel removes an unfinished object before this ellipse takes the
						// selection.
						if(isAdd==true)
							{
							 	AddCancel();
							}
					
					selID = LineId;
					isArc = true;
					isLine = false;

					
					   	switch(event.getAction()) 
					   	{
					   		case MotionEvent.ACTION_DOWN:
				   		
				   				setColor(Color.YELLOW);
				   				selID = LineId;
								isArc = true;

								isLine = false;
								isDorE =false;
				   			
			     				break;
				   			case MotionEvent.ACTION_MOVE:
				   				isDorE =false;
			     				// A follows the finger, and C stays at the midpoint of A and B.
			     				pBtnA.bx =  v.getX() + event.getX();
			     				pBtnA.by = v.getY() + event.getY(); 

			     				v.setX(pBtnA.bx-half);
			     				v.setY(pBtnA.by-half);
			     				

			     				pBtnC.bx = (pBtnA.bx + pBtnB.bx)/2;
			     				pBtnC.by = (pBtnA.by + pBtnB.by)/2;
			     				
			     				pBtnC.dx = (pBtnA.dx + pBtnB.dx)/2;
			     				pBtnC.dy = (pBtnA.dy + pBtnB.dy)/2;
			     				
			     				
			     				btnC.setX(pBtnC.bx-half);
			     				btnC.setY(pBtnC.by-half);

			     				

			     				// C's step since the last event is added to the unrotated places
			     				// of D and E, so they go along with the centre.
			     				gapcx=pBtnC.bx - pBtnC.pre_bx;
			     				gapcy=pBtnC.by - pBtnC.pre_by;
			     				
			     				pBtnC.pre_bx = pBtnC.bx ;
			     				pBtnC.pre_by = pBtnC.by ;
			     		
				     				pBtnD.dx = pBtnD.dx +gapcx;
				     				pBtnD.dy = pBtnD.dy +gapcy;
				     				
				     				pBtnE.dx = pBtnE.dx +gapcx;
				     				pBtnE.dy = pBtnE.dy +gapcy;
	
				     				
				     				// D and E are then turned around C by the angle of C to B. In
				     				// the unrotated frame they lie straight above and below C, so
				     				// this keeps D–E perpendicular to A–B.
				     				dgree = ddd(pBtnC,pBtnB);
				     				
				     				Log.e("TimeCheck","dgree:"+dgree+" isDorE:"+isDorE);
				     				
				     				rotate(pBtnD.dx ,pBtnD.dy ,pBtnC.bx ,pBtnC.by ,dgree , tempD);
				     				rotate(pBtnE.dx ,pBtnE.dy ,pBtnC.bx ,pBtnC.by ,dgree , tempE);
				     				
				     				pBtnD.bx =tempD.x;
				     				pBtnD.by =tempD.y;
				     				
				     				pBtnE.bx =tempE.x;
				     				pBtnE.by =tempE.y;
				     				
				     				pBtnD.pre_bx = pBtnD.bx;
				     				pBtnD.pre_by = pBtnD.by;
				     				
				     				pBtnE.pre_bx = pBtnE.bx;
				     				pBtnE.pre_by = pBtnE.by;
				     				
				     				btnD.setX(pBtnD.bx-half);
				     				btnD.setY(pBtnD.by-half);
				     				
				     				btnE.setX(pBtnE.bx-half);
				     				btnE.setY(pBtnE.by-half);
				     			break;
				   			case MotionEvent.ACTION_UP:
				   				isDorE =false;
				   				setColor(Color.GREEN);
				   			break;
					   	}
				  invalidate();
				  return true;
			}
		});
			
		btnB.setOnClickListener(new OnClickListener() {
			
	        
		        @Override
		        public void onClick(View v) {
		           Log.i("TimeCheck","Btn B");
		        }
		    });	
		
		// Handle B works the same way as A, with B following the finger.
		btnB.setOnTouchListener(new OnTouchListener() 
		{
			@Override
             public boolean onTouch(View v, MotionEvent event) 
					{
					if(isAdd==true)
						{
						 	AddCancel();
						}

				
				selID = LineId;
				isArc = true;
				isLine = false;
				
			   	switch(event.getAction()) {
			   		case MotionEvent.ACTION_DOWN:
			   			setColor(Color.YELLOW);
			   			isDorE =false;
			   			 selID = LineId;
			 			isArc = true;
			 			isLine = false;
			 			
			     	break;
			   		case MotionEvent.ACTION_MOVE:

			   				isDorE =false;
			     				pBtnB.bx = v.getX() + event.getX();
			     				pBtnB.by = v.getY() + event.getY(); 

	
		     				v.setX(pBtnB.bx-half);
		     				v.setY(pBtnB.by-half);
	
		     				
		     				

		     				pBtnC.bx = (pBtnA.bx + pBtnB.bx)/2;
		     				pBtnC.by = (pBtnA.by + pBtnB.by)/2;
		     				
		     				pBtnC.dx = (pBtnA.dx + pBtnB.dx)/2;
		     				pBtnC.dy = (pBtnA.dy + pBtnB.dy)/2;
		     				
		     				
		     				btnC.setX(pBtnC.bx-half);
		     				btnC.setY(pBtnC.by-half);
	
		     				
	
		     				gapcx=pBtnC.bx - pBtnC.pre_bx;
		     				gapcy=pBtnC.by - pBtnC.pre_by;
		     				
		     				pBtnC.pre_bx = pBtnC.bx ;
		     				pBtnC.pre_by = pBtnC.by ;
		     		
			     				pBtnD.dx = pBtnD.dx +gapcx;
			     				pBtnD.dy = pBtnD.dy +gapcy;
			     				
			     				pBtnE.dx = pBtnE.dx +gapcx;
			     				pBtnE.dy = pBtnE.dy +gapcy;

			     				
			     				dgree = ddd(pBtnC,pBtnB);
			     				
			     				Log.e("TimeCheck","dgree:"+dgree+" isDorE:"+isDorE);
			     				
			     				rotate(pBtnD.dx ,pBtnD.dy ,pBtnC.bx ,pBtnC.by ,dgree , tempD);
			     				rotate(pBtnE.dx ,pBtnE.dy ,pBtnC.bx ,pBtnC.by ,dgree , tempE);
			     				
			     				pBtnD.bx =tempD.x;
			     				pBtnD.by =tempD.y;
			     				
			     				pBtnE.bx =tempE.x;
			     				pBtnE.by =tempE.y;
			     				
			     				pBtnD.pre_bx = pBtnD.bx;
			     				pBtnD.pre_by = pBtnD.by;
			     				
			     				pBtnE.pre_bx = pBtnE.bx;
			     				pBtnE.pre_by = pBtnE.by;
			     				
			     				btnD.setX(pBtnD.bx-half);
			     				btnD.setY(pBtnD.by-half);
			     				
			     				btnE.setX(pBtnE.bx-half);
			     				btnE.setY(pBtnE.by-half);
			     				
			     				
			     			
			    break;
			   	case MotionEvent.ACTION_UP:
		   			setColor(Color.GREEN);
		   			isDorE =false;
			    break;
			}
	      invalidate();
		  return true;
		}
		});
			
		btnC.setOnClickListener(new OnClickListener() {
			
	        
		        @Override
		        public void onClick(View v) {
		           Log.i("TimeCheck","Btn C");
		        }
		    });	
		
		// Handle C moves the whole ellipse: A, B, D and E take the step C made since the last
		// event.
		btnC.setOnTouchListener(new OnTouchListener() 
			{
				@Override
	             public boolean onTouch(View v, MotionEvent event) 
						{
						if(isAdd==true)
							{
							 	AddCancel();
							}
					
					selID = LineId;
					isArc = true;
					isLine = false;
					
				   	switch(event.getAction()) 
				   	{
				   		case MotionEvent.ACTION_DOWN:
				   			isDorE =false;
				   			setColor(Color.YELLOW);
				   			 selID = LineId;
				 			 isArc = true;
				 			isLine = false;
				     	break;
				   		case MotionEvent.ACTION_MOVE:
				     				isDorE =false;
				   				// pre_bx and pre_by hold the place from the previous event, so dx
				   				// and dy are the step size.
				   				pBtnC.bx =  v.getX()+event.getX() ;
					     			pBtnC.by = v.getY()+event.getY() ;
					     			
					     			float dx=pBtnC.bx - pBtnC.pre_bx;
					     			float dy=pBtnC.by - pBtnC.pre_by;
					     			pBtnC.pre_bx = pBtnC.bx ;
					     			pBtnC.pre_by = pBtnC.by ;
					     			
					     			v.setX(pBtnC.bx-half);
					     			v.setY(pBtnC.by-half);
					     			
					     			pBtnA.bx = pBtnA.bx+dx;
					     			pBtnA.by = pBtnA.by+dy;
					     			
					     			pBtnB.bx = pBtnB.bx+dx;
					     			pBtnB.by = pBtnB.by+dy;
					     			
					     			pBtnC.bx = pBtnC.bx+dx;
					     			pBtnC.by = pBtnC.by+dy;
					     			
					     			pBtnD.bx = pBtnD.bx+dx;
					     			pBtnD.by = pBtnD.by+dy;
					     			
					     			pBtnE.bx = pBtnE.bx+dx;
					     			pBtnE.by = pBtnE.by+dy;
					     			
					     			
					     			pBtnD.pre_bx = pBtnD.bx ;
					     			pBtnD.pre_by = pBtnD.by ;
					     			pBtnE.pre_bx = pBtnE.bx ;
					     			pBtnE.pre_by = pBtnE.by ;
					     			
					     			btnA.setX(pBtnA.bx-half);
					     			btnA.setY(pBtnA.by-half);
					     			
					     			btnB.setX(pBtnB.bx-half);
					     			btnB.setY(pBtnB.by-half);
					     			
					     			btnD.setX(pBtnD.bx-half);
					     			btnD.setY(pBtnD.by-half);
					     			btnE.setX(pBtnE.bx-half);
					     			btnE.setY(pBtnE.by-half);
					     			
			    break;
			   	case MotionEvent.ACTION_UP:
		   			
			   		setColor(Color.GREEN);
			   		isDorE =false;
			    break;
			}
	      invalidate();
		  return true;
		}
		});
			
		btnD.setOnClickListener(new OnClickListener() {
			
	        
		        @Override
		        public void onClick(View v) {
		           Log.i("TimeCheck","Btn D");
		        }
		    });	
		
		// Handle D follows the finger; C becomes the midpoint of D and E, and A and B turn to stay
		// perpendicular.
		btnD.setOnTouchListener(new OnTouchListener() 
		{
			@Override
             public boolean onTouch(View v, MotionEvent event) 
					{
					if(isAdd==true)
						{
						 	AddCancel();
						}
				
				selID = LineId;
				isArc = true;
				isLine = false;

				
			   	switch(event.getAction())
			   	{
			   		case MotionEvent.ACTION_DOWN:
			   			
			   			isDorE =true;
			   			
			   			setColor(Color.YELLOW);
			   			selID = LineId;
						isArc = true;
						isLine = false;
						
		     			break;
			   		case MotionEvent.ACTION_MOVE:
			   			isDorE =true;

	     				pBtnD.bx =  v.getX() + event.getX() ;
	     				pBtnD.by = v.getY() + event.getY() ;

	     				
	     				v.setX(pBtnD.bx-half);
	     				v.setY(pBtnD.by-half);
	     				

	     				pBtnC.bx = (pBtnD.bx + pBtnE.bx)/2;
	     				pBtnC.by = (pBtnD.by + pBtnE.by)/2;
	     				
	     				pBtnC.dx = (pBtnD.dx + pBtnE.dx)/2;
	     				pBtnC.dy = (pBtnD.dy + pBtnE.dy)/2;
	     				
	     				
	     				btnC.setX(pBtnC.bx-half);
	     				btnC.setY(pBtnC.by-half);

	     				
	     				gapcx=pBtnC.bx - pBtnC.pre_bx;
	     				gapcy=pBtnC.by - pBtnC.pre_by;
	     				pBtnC.pre_bx = pBtnC.bx ;
	     				pBtnC.pre_by = pBtnC.by ;
	     		
		     				pBtnA.dx = pBtnA.dx +gapcx;
		     				pBtnA.dy = pBtnA.dy +gapcy;
		     				
		     				pBtnB.dx = pBtnB.dx +gapcx;
		     				pBtnB.dy = pBtnB.dy +gapcy;
		     				
		     				
		     				
		     				// 90° less than the angle of C to D, so A–B, flat in the unrotated
		     				// frame, ends up perpendicular to C–D.
		     				dgree = (ddd(pBtnC,pBtnD)-90);
		     				
	
		     				
		     				rotate(pBtnA.dx ,pBtnA.dy ,pBtnC.bx ,pBtnC.by ,dgree , tempA);
		     				rotate(pBtnB.dx ,pBtnB.dy ,pBtnC.bx ,pBtnC.by ,dgree , tempB);
		     			
		     				
		     				pBtnA.pre_bx = pBtnA.bx;
		     				pBtnA.pre_by = pBtnA.by;
		     				pBtnB.pre_bx = pBtnB.bx;
		     				pBtnB.pre_by = pBtnB.by;
		     				
		     				pBtnA.bx =tempA.x;
		     				pBtnA.by =tempA.y;
		     				pBtnB.bx =tempB.x;
		     				pBtnB.by =tempB.y;

		     				
		     				btnA.setX(pBtnA.bx-half);
		     				btnA.setY(pBtnA.by-half);
		     				
		     				btnB.setX(pBtnB.bx-half);
		     				btnB.setY(pBtnB.by-half);
		     				
		     				// dgree is set back to the angle of C to B, which LineDraw uses to
		     				// rotate the oval.
		     				dgree = ddd(pBtnC,pBtnB);
		     				
			    break;
			   	case MotionEvent.ACTION_UP:
			   		setColor(Color.GREEN);
			   		isDorE =true;
			    break;
			}
	      invalidate();
		  return true;
		}
		});
			

		btnE.setOnClickListener(new OnClickListener() {
			
	        
		        @Override
		        public void onClick(View v) {
		           Log.i("TimeCheck","Btn E");
		        }
		    });	
		
		// Handle E works like D, with E following the finger.
		btnE.setOnTouchListener(new OnTouchListener() 
		{
			@Override
             public boolean onTouch(View v, MotionEvent event) 
					{
					if(isAdd==true)
						{
						 	AddCancel();
						}
				
				selID = LineId;
				isArc = true;
				isLine = false;
				
			   	switch(event.getAction())
			   	{
			   		case MotionEvent.ACTION_DOWN:
			   			setColor(Color.YELLOW);
			   			selID = LineId;
						isArc = true;
						isLine = false;
						isDorE =true;
			     	break;
			   		case MotionEvent.ACTION_MOVE:
			   			isDorE =true;
		     				pBtnE.bx =  v.getX() + event.getX();
		     				pBtnE.by = v.getY() + event.getY(); 
		   	
		     				v.setX(pBtnE.bx-half);
		     				v.setY(pBtnE.by-half);
		     				
	
		     				pBtnC.bx = (pBtnD.bx + pBtnE.bx)/2;
		     				pBtnC.by = (pBtnD.by + pBtnE.by)/2;
		     				
		     				pBtnC.dx = (pBtnD.dx + pBtnE.dx)/2;
		     				pBtnC.dy = (pBtnD.dy + pBtnE.dy)/2;
		     				
		     				
		     				btnC.setX(pBtnC.bx-half);
		     				btnC.setY(pBtnC.by-half);
	
		     				
		     				gapcx=pBtnC.bx - pBtnC.pre_bx;
		     				gapcy=pBtnC.by - pBtnC.pre_by;
		     				pBtnC.pre_bx = pBtnC.bx ;
		     				pBtnC.pre_by = pBtnC.by ;
		     		
			     				pBtnA.dx = pBtnA.dx +gapcx;
			     				pBtnA.dy = pBtnA.dy +gapcy;
			     				
			     				pBtnB.dx = pBtnB.dx +gapcx;
			     				pBtnB.dy = pBtnB.dy +gapcy;
			     				
		     				
			     				dgree = (ddd(pBtnC,pBtnD)-90);
			     				
		
			     				
			     				rotate(pBtnA.dx ,pBtnA.dy ,pBtnC.bx ,pBtnC.by ,dgree , tempA);
			     				rotate(pBtnB.dx ,pBtnB.dy ,pBtnC.bx ,pBtnC.by ,dgree , tempB);

			     				
			     				pBtnA.bx =tempA.x;
			     				pBtnA.by =tempA.y;
			     				pBtnB.bx =tempB.x;
			     				pBtnB.by =tempB.y;
			     				
			     				pBtnA.pre_bx = pBtnA.bx;
			     				pBtnA.pre_by = pBtnA.by;
			     				pBtnB.pre_bx = pBtnB.bx;
			     				pBtnB.pre_by = pBtnB.by;
			     				
			     				btnA.setX(pBtnA.bx-half);
			     				btnA.setY(pBtnA.by-half);
			     				
			     				btnB.setX(pBtnB.bx-half);
			     				btnB.setY(pBtnB.by-half);
			     				
			     				dgree = ddd(pBtnC,pBtnB);
			    break;
			   	case MotionEvent.ACTION_UP:
			   		setColor(Color.GREEN);
			   		isDorE =true;
			    break;
			}
	      invalidate();
		  return true;
		}
		});
		
		// The next LineDraw places D and E around C.
		isBtnAdd=true;
		
		// These layout params are kept for setNewScale.
		lpA = (FrameLayout.LayoutParams)btnA.getLayoutParams();
		lpB = (FrameLayout.LayoutParams)btnB.getLayoutParams();
		lpC = (FrameLayout.LayoutParams)btnC.getLayoutParams();
		lpD = (FrameLayout.LayoutParams)btnD.getLayoutParams();
		lpE = (FrameLayout.LayoutParams)btnE.getLayoutParams();
		
		}

        public void setNewPositionAB(){
            // Runs later on this view's queue, so its values are read after any pending layout. It
            // maps every handle's current and unrotated places into the zoomed frame, rebuilds the
            // centre and the turned axis, then moves the handles to the zoomed places.
            post(new Runnable() {
                @Override
                public void run() {
                    float layoutWidth = ly.getWidth();
                    float layoutHeight = ly.getHeight();
                    float w = 512;
                    float h = 512;
                    Log.e("TimeCheck","setNewPositionAB w:"+w+"  h:"+h);
                    float scale = GlobalVars.scale-GlobalVars.extScale;
                    Log.e("TimeCheck","pBtnA.dx:"+pBtnA.dx+" pBtnA.dy:"+pBtnA.dy);
                    Log.e("TimeCheck","pBtnB.dx:"+pBtnB.dx+" pBtnB.dy:"+pBtnB.dy);
                    Log.e("TimeCheck","scale:"+scale+"  GlobalVars.scale:"+GlobalVars.scale+"  Density:"+GlobalVars.density);
                    float dfx = GlobalVars.fx;
                    float dfy = GlobalVars.fy;
                    //originalxy to no scale A
                    float[]  pointtest = GlobalVars.getPositionToPercent(w,h,GlobalVars.fx-pBtnA.bx,GlobalVars.fy-pBtnA.by);
                    // Each point's offset from the focus is read on the fixed 512 size and put
                    // back on that size times scale; the result goes in nbx and nby, while bx and
                    // by stay in the plain frame.
                    float[]  newpoint =  GlobalVars.getPercentToPosition(w * scale, h * scale, pointtest[0], pointtest[1]);
                    pBtnA.nbx = (dfx+(newpoint[0]*-1));
                    pBtnA.nby = (dfy+(newpoint[1]*-1));
                    pointtest = GlobalVars.getPositionToPercent(w,h,GlobalVars.fx-pBtnA.dx,GlobalVars.fy-pBtnA.dy);
                    newpoint =  GlobalVars.getPercentToPosition(w * scale, h * scale, pointtest[0], pointtest[1]);
                    pBtnA.ndx = (dfx+(newpoint[0]*-1));
                    pBtnA.ndy = (dfy+(newpoint[1]*-1));
                    //originalxy to no scale B
                    pointtest = GlobalVars.getPositionToPercent(w,h,GlobalVars.fx-pBtnB.bx,GlobalVars.fy-pBtnB.by);
                    newpoint =  GlobalVars.getPercentToPosition(w * scale, h * scale, pointtest[0], pointtest[1]);
                    pBtnB.nbx = (dfx+(newpoint[0]*-1));
                    pBtnB.nby = (dfy+(newpoint[1]*-1));
                    pointtest = GlobalVars.getPositionToPercent(w,h,GlobalVars.fx-pBtnB.dx,GlobalVars.fy-pBtnB.dy);
                    newpoint =  GlobalVars.getPercentToPosition(w * scale, h * scale, pointtest[0], pointtest[1]);
                    pBtnB.ndx = (dfx+(newpoint[0]*-1));
                    pBtnB.ndy = (dfy+(newpoint[1]*-1));
                    //originalxy to no scale C
                    pBtnC.nbx = (pBtnA.nbx + pBtnB.nbx)/2;
                    // The zoomed C starts at the midpoint of the zoomed A and B, whichever axis is
                    // chosen below.
                    pBtnC.nby = (pBtnA.nby + pBtnB.nby)/2;
                    pBtnC.npre_bx = pBtnC.nbx;
                    pBtnC.npre_by = pBtnC.nby;
                    //originalxy to no scale D
                    pointtest = GlobalVars.getPositionToPercent(w,h,GlobalVars.fx-pBtnD.bx,GlobalVars.fy-pBtnD.by);
                    newpoint =  GlobalVars.getPercentToPosition(w * scale, h * scale, pointtest[0], pointtest[1]);
                    pBtnD.nbx = (dfx+(newpoint[0]*-1));
                    pBtnD.nby = (dfy+(newpoint[1]*-1));
                    pointtest = GlobalVars.getPositionToPercent(w,h,GlobalVars.fx-pBtnD.dx,GlobalVars.fy-pBtnD.dy);
                    newpoint =  GlobalVars.getPercentToPosition(w * scale, h * scale, pointtest[0], pointtest[1]);
                    pBtnD.ndx = (dfx+(newpoint[0]*-1));
                    pBtnD.ndy = (dfy+(newpoint[1]*-1));
                    //originalxy to no scale E
                    pointtest = GlobalVars.getPositionToPercent(w,h,GlobalVars.fx-pBtnE.bx,GlobalVars.fy-pBtnE.by);
                    newpoint =  GlobalVars.getPercentToPosition(w * scale, h * scale, pointtest[0], pointtest[1]);
                    pBtnE.nbx = (dfx+(newpoint[0]*-1));
                    pBtnE.nby = (dfy+(newpoint[1]*-1));
                    pointtest = GlobalVars.getPositionToPercent(w,h,GlobalVars.fx-pBtnE.dx,GlobalVars.fy-pBtnE.dy);
                    newpoint =  GlobalVars.getPercentToPosition(w * scale, h * scale, pointtest[0], pointtest[1]);
                    pBtnE.ndx = (dfx+(newpoint[0]*-1));
                    pBtnE.ndy = (dfy+(newpoint[1]*-1));
                    // After an A, B or C drag the centre comes from A and B, and D and E are
                    // turned around it in both frames.
                    if(!isDorE){

                        pBtnC.bx = (pBtnA.bx + pBtnB.bx)/2;
                        pBtnC.by = (pBtnA.by + pBtnB.by)/2;
                        pBtnC.dx = (pBtnA.dx + pBtnB.dx)/2;
                        pBtnC.dy = (pBtnA.dy + pBtnB.dy)/2;
                        pBtnC.nbx = (pBtnA.nbx + pBtnB.nbx)/2;
                        pBtnC.nby = (pBtnA.nby + pBtnB.nby)/2;

                        pBtnC.ndx = (pBtnA.ndx + pBtnB.ndx)/2;
                        pBtnC.ndy = (pBtnA.ndy + pBtnB.ndy)/2;

                        btnC.setX((pBtnA.nbx + pBtnB.nbx)/2 - half);
                        btnC.setY((pBtnA.nby + pBtnB.nby)/2 - half);

                        // The centre's step is added to the unrotated places of D and E, as in the
                        // drag listeners.
                        gapcx = pBtnC.bx - pBtnC.pre_bx;
                        gapcy = pBtnC.by - pBtnC.pre_by;
                        pBtnC.pre_bx = pBtnC.bx;
                        pBtnC.pre_by = pBtnC.by;
                        pBtnD.dx = pBtnD.dx+gapcx;
                        pBtnD.dy = pBtnD.dy+gapcy;
                        pBtnE.dx = pBtnE.dx+gapcx;
                        pBtnE.dy = pBtnE.dy+gapcy;

                        //no scale mozgatas
                        float ngapcx = pBtnC.nbx - pBtnC.npre_bx;
                        float ngapcy = pBtnC.nby - pBtnC.npre_by;
                        pBtnC.npre_bx = pBtnC.nbx;
                        pBtnC.npre_by = pBtnC.nby;
                        pBtnD.ndx = pBtnD.ndx+ngapcx;
                        pBtnD.ndy = pBtnD.ndy+ngapcy;
                        pBtnE.ndx = pBtnE.ndx+ngapcx;
                        pBtnE.ndy = pBtnE.ndy+ngapcy;


                        // Both frames are turned by the one angle taken from the plain frame.
                        dgree = ddd(pBtnC,pBtnB);
                        Log.e("TimeCheck","dgree:"+dgree+" isDorE:"+isDorE);
                        //no scale rotate
                        rotate(pBtnD.ndx, pBtnD.ndy, pBtnC.nbx, pBtnC.nby, dgree, tempD);
                        rotate(pBtnE.ndx, pBtnE.ndy, pBtnC.nbx, pBtnC.nby, dgree, tempE);
                        pBtnD.nbx = tempD.x;
                        pBtnD.nby = tempD.y;
                        pBtnE.nbx = tempE.x;
                        pBtnE.nby = tempE.y;

                        pBtnD.npre_bx = pBtnD.nbx;
                        pBtnD.npre_by = pBtnD.nby;
                        pBtnE.npre_bx = pBtnE.nbx;
                        pBtnE.npre_by = pBtnE.nby;

                        Log.e("TimeCheck","dgree:"+dgree+" isDorE:"+isDorE);
                        rotate(pBtnD.dx,pBtnD.dy,pBtnC.bx,pBtnC.by,dgree,tempD);
                        rotate(pBtnE.dx,pBtnE.dy,pBtnC.bx,pBtnC.by,dgree,tempE);
                        pBtnD.bx = tempD.x;
                        pBtnD.by = tempD.y;
                        pBtnE.bx = tempE.x;
                        pBtnE.by = tempE.y;
                        pBtnD.pre_bx = pBtnD.bx ;
                        pBtnD.pre_by = pBtnD.by ;
                        pBtnE.pre_bx = pBtnE.bx ;
                        pBtnE.pre_by = pBtnE.by ;
                    }else{
                        // After a D or E drag the centre comes from D and E, and A and B are
                        // turned to stay perpendicular.
                        pBtnC.bx = (pBtnD.bx + pBtnE.bx)/2;
                        pBtnC.by = (pBtnD.by + pBtnE.by)/2;
                        pBtnC.dx = (pBtnD.dx + pBtnE.dx)/2;
                        pBtnC.dy = (pBtnD.dy + pBtnE.dy)/2;
                        pBtnC.nbx = (pBtnD.nbx + pBtnE.nbx)/2;
                        pBtnC.nby = (pBtnD.nby + pBtnE.nby)/2;

                        pBtnC.ndx = (pBtnD.ndx + pBtnE.ndx)/2;
                        pBtnC.ndy = (pBtnD.ndy + pBtnE.ndy)/2;

                        btnC.setX((pBtnD.nbx + pBtnE.nbx)/2 - half);
                        btnC.setY((pBtnD.nby + pBtnE.nby)/2 - half);

                        gapcx = pBtnC.bx - pBtnC.pre_bx;
                        gapcy = pBtnC.by - pBtnC.pre_by;
                        pBtnC.pre_bx = pBtnC.bx;
                        pBtnC.pre_by = pBtnC.by;
                        pBtnA.dx = pBtnA.dx+gapcx;
                        pBtnA.dy = pBtnA.dy+gapcy;
                        pBtnB.dx = pBtnB.dx+gapcx;
                        pBtnB.dy = pBtnB.dy+gapcy;

                        //no scale mozgatas mozgatjuk ki a gombokat kozepre
                        float ngapcx = pBtnC.nbx - pBtnC.npre_bx;
                        float ngapcy = pBtnC.nby - pBtnC.npre_by;
                        pBtnC.npre_bx = pBtnC.nbx;
                        pBtnC.npre_by = pBtnC.nby;
                        pBtnA.ndx = pBtnA.ndx+ngapcx;
                        pBtnA.ndy = pBtnA.ndy+ngapcy;
                        pBtnB.ndx = pBtnB.ndx+ngapcx;
                        pBtnB.ndy = pBtnB.ndy+ngapcy;

                        // 90° less than the angle of C to D, as in the D and E listeners.
                        float tdgree = (ddd(pBtnC,pBtnD)-90);
                        rotate(pBtnA.ndx, pBtnA.ndy, pBtnC.nbx, pBtnC.nby, tdgree, tempA);
                        rotate(pBtnB.ndx, pBtnB.ndy, pBtnC.nbx, pBtnC.nby, tdgree, tempB);
                        pBtnA.nbx = tempA.x;
                        pBtnA.nby = tempA.y;
                        pBtnB.nbx = tempB.x;
                        pBtnB.nby = tempB.y;
                        pBtnA.npre_bx = pBtnA.bx ;
                        pBtnA.npre_by = pBtnA.by ;
                        pBtnB.npre_bx = pBtnB.bx ;
                        pBtnB.npre_by = pBtnB.by ;

                        rotate(pBtnA.dx, pBtnA.dy, pBtnC.bx, pBtnC.by, tdgree, tempA);
                        rotate(pBtnB.dx, pBtnB.dy, pBtnC.bx, pBtnC.by, tdgree, tempB);
                        pBtnA.bx = tempA.x;
                        pBtnA.by = tempA.y;
                        pBtnB.bx = tempB.x;
                        pBtnB.by = tempB.y;
                        pBtnA.pre_bx = pBtnA.bx ;
                        pBtnA.pre_by = pBtnA.by ;
                        pBtnB.pre_bx = pBtnB.bx ;
                        pBtnB.pre_by = pBtnB.by ;
                        dgree = ddd(pBtnC, pBtnB);

                    }
                    // The handles show the zoomed places; the plain places in bx and by are kept
                    // for the next mapping.
                    btnA.setX(pBtnA.nbx - half);
                    btnA.setY(pBtnA.nby - half);
                    btnB.setX(pBtnB.nbx - half);
                    btnB.setY(pBtnB.nby - half);
                    btnC.setX(pBtnC.nbx - half);

                    btnC.setY(pBtnC.nby - half);
                    btnD.setX(pBtnD.nbx - half);
                    btnD.setY(pBtnD.nby - half);
                    btnE.setX(pBtnE.nbx - half);
                    btnE.setY(pBtnE.nby -half);
                    invalidate();
                }
            });
        }
        /**
         * Gives all five handles the current size and centres them on their plain places; it needs
         * the layout params AddbtnC kept.
         */
        public void setNewScale(){
            if(Build.VERSION.SDK_INT < 18) {
                btnA.setBackgroundDrawable(d);
            } else {
                btnA.setBackground(d);
            }

            lpA.width  = btnSize;
            lpA.height = btnSize;

            btnA.setLayoutParams(lpA);
            btnA.setX(pBtnA.bx - half);
            btnA.setY(pBtnA.by - half);

            if(Build.VERSION.SDK_INT < 18) {
                btnB.setBackgroundDrawable(d);
            } else {
                btnB.setBackground(d);
            }
            lpB.width  = btnSize;
            lpB.height = btnSize;

            btnB.setLayoutParams(lpB);
            btnB.setX(pBtnB.bx - half);
            btnB.setY(pBtnB.by - half);



            if(Build.VERSION.SDK_INT < 18) {
                btnC.setBackgroundDrawable(d);
            } else {
                btnC.setBackground(d);
            }
            lpC.width  = btnSize;
            lpC.height = btnSize;

            btnC.setLayoutParams(lpC);
            btnC.setX(pBtnC.bx - half);
            btnC.setY(pBtnC.by - half);


            if(Build.VERSION.SDK_INT < 18) {
                btnD.setBackgroundDrawable(d);
            } else {
                btnD.setBackground(d);
            }
            lpD.width  = btnSize;
            lpD.height = btnSize;

            btnD.setLayoutParams(lpD);
            btnD.setX(pBtnD.bx - half);
            btnD.setY(pBtnD.by - half);


            if(Build.VERSION.SDK_INT < 18) {
                btnE.setBackgroundDrawable(d);
            } else {
                btnE.setBackground(d);
            }
            lpE.width  = btnSize;
            lpE.height = btnSize;

            btnE.setLayoutParams(lpE);
            btnE.setX(pBtnE.bx - half);
            btnE.setY(pBtnE.by - half);

            btnA.invalidate();
            btnB.invalidate();
            btnC.invalidate();
            btnD.invalidate();
            btnE.invalidate();
            LineView.this.invalidate();


        }
        /**
         * Draws the ellipse turned about C, the two axes, and perimeter and area labels, and for a
         * fetal mode posts a gestational-age label. It also keeps dx and dy as the unrotated
         * places the drag handlers work from.
         */
        public void LineDraw(Canvas c, Paint paint){

            // Yellow only while this arc is selected and no add is running.
            if(selID == LineId&&!isAdd&&isArc&&!isLine){
                paint.setColor(Color.YELLOW);
            }

            // Runs once after AddbtnC: C is read from its handle, and D and E go one handle above
            // and below C and are turned by the angle of C to B. C at (200, 200) with B at (200,
            // 300) and btnSize 50 gives D at (250, 200) and E at (150, 200).
            if(isBtnAdd){
                isBtnAdd = false;

                pBtnC.bx = btnC.getX()+half ;
                pBtnC.by = btnC.getY()+half;
                pBtnC.pre_bx = pBtnC.bx;
                pBtnC.pre_by = pBtnC.by;
                PointF pD = new PointF(), pE = new PointF();
                pD.x = pBtnC.bx; pE.x = pBtnC.bx;
                pD.y = pBtnC.by-btnSize; pE.y = pBtnC.by+btnSize;
                if(isDorE) dgree = ddd(pBtnC, pBtnB);
                else dgree = ddd(pBtnC, pBtnB);
                rotate(pD.x, pD.y,pBtnC.bx, pBtnC.by, dgree, tempA);
                rotate(pE.x, pE.y,pBtnC.bx, pBtnC.by, dgree, tempB);
                pBtnD.bx = tempA.x;
                pBtnD.by = tempA.y;
                pBtnD.dx = pD.x;
                pBtnD.dy = pD.y;
                pBtnE.bx = tempB.x;
                pBtnE.by = tempB.y;
                pBtnE.dx = pE.x;
                pBtnE.dy = pE.y;
                pBtnD.pre_bx = pBtnD.bx;
                pBtnD.pre_by = pBtnD.by;
                pBtnE.pre_bx = pBtnE.bx;
                pBtnE.pre_by = pBtnE.by;


                btnD.setX(pBtnD.bx - half);
                btnD.setY(pBtnD.by - half);
                btnE.setX(pBtnE.bx - half);
                btnE.setY(pBtnE.by - half);

                invalidate();
            }


            // Rotate all handles back into the ellipse's unrotated frame around its center
            dgree = ddd(pBtnC, pBtnB);
            rotate(pBtnA.bx, pBtnA.by, pBtnC.bx, pBtnC.by, -dgree , tempA);
            rotate(pBtnB.bx, pBtnB.by, pBtnC.bx, pBtnC.by, -dgree , tempB);
            rotate(pBtnD.bx, pBtnD.by, pBtnC.bx, pBtnC.by, -dgree , tempD);
            rotate(pBtnE.bx, pBtnE.by, pBtnC.bx, pBtnC.by, -dgree , tempE);

            // These unrotated places are what the drag listeners shift and turn back.
            pBtnD.dx = tempD.x;
            pBtnD.dy = tempD.y;
            pBtnE.dx = tempE.x;
            pBtnE.dy = tempE.y;
            pBtnA.dx = tempA.x;
            pBtnA.dy = tempA.y;
            pBtnB.dx = tempB.x;
            pBtnB.dy = tempB.y;

            // top and bottom are ordered whichever of D and E sits higher.
            if(pBtnE.dy < pBtnD.dy){
                aa.left   = pBtnA.dx;
                aa.right  = pBtnB.dx;
                aa.top    = pBtnE.dy;
                aa.bottom = pBtnD.dy;
            }else{
                aa.left   = pBtnA.dx;
                aa.right  = pBtnB.dx;
                aa.top    = pBtnD.dy;
                aa.bottom = pBtnE.dy;
            }

            // The oval is built flat in the unrotated frame and drawn on a canvas turned about C,
            // so it lines up with A–B.
            c.save();
            c.rotate(dgree, pBtnC.bx, pBtnC.by);
            paint.setStyle(Paint.Style.STROKE);
            c.drawOval(aa, paint);
            c.restore();//画完了记得restore回来。



            // Full A–B length in depth units, pixels × depth / totlen × scale; retVal2 below is
            // the same for D–E.
            retVal = 0;
            cx = Math.abs(pBtnA.dx - pBtnB.dx);
            cy = Math.abs(pBtnA.dy - pBtnB.dy);
            retVal = Math.sqrt(cx * cx + cy * cy);
            retVal = Math.abs(retVal);
            retVal = retVal * GlobalVars.depth / GlobalVars.totlen * GlobalVars.scale;

            retVal2 = 0;
            cx2 = Math.abs(pBtnD.dx - pBtnE.dx);
            cy2 = Math.abs(pBtnD.dy - pBtnE.dy);
            retVal2 = Math.sqrt(cx2 * cx2 + cy2 * cy2);
            retVal2 = Math.abs(retVal2);
            retVal2 = retVal2 * GlobalVars.depth / GlobalVars.totlen * GlobalVars.scale;

            // With half-axes a = retVal / 2 and b = retVal2 / 2, the perimeter is π(5(a + b) / 4 −
            // ab / (a + b)) and the area is πab. For a circle with a = b = 2 that gives 4π ≈
            // 12.57, and a = 3, b = 2 gives an area of 6π ≈ 18.85.
            double whole = (5 * (retVal/2 + retVal2/2) / 4 - retVal/2 * (retVal2/2) / (retVal/2 + retVal2/2)) * Math.PI; // 周長
            double piece = retVal/2 * (retVal2/2) * Math.PI; // 面積

            c.drawLine(pBtnA.bx, pBtnA.by,
                    pBtnB.bx, pBtnB.by,
                    paint);

            c.drawLine(pBtnD.bx, pBtnD.by,
                    pBtnE.bx, pBtnE.by,
                    paint);

            // The labels use mPaint, not the paint passed in, and a stroke that gets thinner as
            // scale grows.
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaint.setStrokeWidth(1f/GlobalVars.scale);

            // Over 10 the perimeter is shown as cm, otherwise times 10 as mm; the area uses times
            // 100 and mm².
            if(whole>10){
                c.drawText(String.format("C:%.2fcm", whole),
                        (pBtnA.dx+pBtnB.dx)/2+10f/GlobalVars.scale,
                        (pBtnA.dy+pBtnB.dy)/2-30f/GlobalVars.scale,
                        mPaint);
            }else{
                c.drawText(String.format("C:%.2fmm", whole*10),
                        (pBtnA.dx+pBtnB.dx)/2+10f/GlobalVars.scale,
                        (pBtnA.dy+pBtnB.dy)/2-30f/GlobalVars.scale,
                        mPaint);
            }

            if(piece>10){
                c.drawText(String.format("A:%.2fcm\u00B2", piece),
                        (pBtnA.dx+pBtnB.dx)/2+10f/GlobalVars.scale,
                        (pBtnA.dy+pBtnB.dy)/2+30f/GlobalVars.scale,
                        mPaint);
            }else{
                c.drawText(String.format("A:%.2fmm\u00B2", piece*100),
                        (pBtnA.dx+pBtnB.dx)/2+10f/GlobalVars.scale,
                        (pBtnA.dy+pBtnB.dy)/2+30f/GlobalVars.scale,
                        mPaint);
            }

            // Fetal lookups use the perimeter times 10, not an axis length; days are worked out as
            // in LineBtn.LineDraw.
            if(fetalMode!=0){
                String strtmp="";
                int tt = (int)(retVal*10);
                float val = -1;
                try {
                    switch (fetalMode) {
                        case 1: // BPD
                            strtmp = "BPD:";
                            val = GlobalVars.getFetalData(GlobalVars.arrBPD, whole * 10);
                            break;
                        case 2: // HC
                            strtmp = "HC :";
                            val = GlobalVars.getFetalData(GlobalVars.arrHC, whole * 10);
                            break;
                        case 3: // FL
                            strtmp = "FL :";
                            val = GlobalVars.getFetalData(GlobalVars.arrFL, whole * 10);
                            break;
                        case 4: // AC
                            strtmp = "AC :";
                            val = GlobalVars.getFetalData(GlobalVars.arrAC, whole * 10);
                            break;
                        case 5: // CRL
                            strtmp = "CRL:";
                            val = GlobalVars.getFetalData(GlobalVars.arrCRL, whole * 10);
                            break;
                    }
                }catch (Exception e){
                    val = -1;
                    e.printStackTrace();
                }
                String strtmp2="";
                if(val==-1){
                    strtmp2="\tGA:out of range.";
                }else{
                    // fractional week converted to days
                    float cal2 = val - (int)(val);
                    cal2 = cal2/(1f/7f);
                    if(cal2>1) strtmp2 = String.format(" %dw%dd", (int)val, (int)cal2);
                    else  strtmp2 = String.format(" %dw", (int)val);
                }

                // Same label places as for lines: x 150, y 180, or x 30, y 230 on devType 2, plus
                // 45 per earlier fetal measurement.
                int ypos = 180;
                int xpos = 150;
                if(GlobalVars.devType==2){
                    ypos = 230;
                    xpos = 30;
                }
                DrawObject tmpObj = new DrawObject(strtmp+" "+String.format("%.2fcm ",whole)+strtmp2,xpos, ypos+fetalCnt*45, mPaint, mPaint.getColor(), fetalMode, whole);
                Message msg = new Message();
                msg.what = 12350;
                msg.arg1 = fetalMode;
                msg.obj = tmpObj;
                GlobalVars.scanHanlder.sendMessage(msg);

            }

            mPaint.setStrokeWidth(1);

        }
        /**
         * Angle of the step from (x1, y1) to (x2, y2) in degrees, with atan2 given the x step
         * first, so it is measured from the y axis: a step (1, 0) gives 90 and (0, 1) gives 0.
         */
        float getAngle(float x1, float y1, float x2, float y2) {
            float angle;

            float X = x2 - x1;
            float Y = y2 - y1;
            double Z = 0.0D;

            Z = Math.atan2(X, Y);
            Log.i("TimeCheck", "rad:" + Z);

            angle = (float)(180*Z/ 3.14159265358979323846264338327950);


            Log.i("TimeCheck", "getAngle()  degree:" + angle);
            return angle;
        }
        /**
         * Direction from p1 to p2 in degrees, −180 to 180. Screen y grows downwards, so a positive
         * value turns clockwise on screen: (0, 0) to (0, 10) gives 90.
         */
        public float ddd(PoinTs p1, PoinTs p2) {
            float bx = p2.bx - p1.bx;
            float by = p2.by - p1.by;
            float r=(float)Math.toDegrees(Math.atan2(by,bx));

            return r;
        }

        /**
         * Same as ddd but on the zoomed places.
         */
        public float nddd(PoinTs p1, PoinTs p2) {
            float bx = p2.nbx - p1.nbx;
            float by = p2.nby - p1.nby;
            float r=(float)Math.toDegrees(Math.atan2(by,bx));

            return r;
        }


        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }


        /**
         * Turns (tx, ty) about (cx, cy) by q degrees, clockwise on screen for positive q, and
         * writes the result into outP. It goes through the shared np, so it must not be
         * interleaved with another call.
         */
        void rotate(float tx, float ty, float cx, float cy, float q, PointF outP){ // degree
            float radians = (float) (q*Math.PI / 180.0f);

            float cosq, sinq;

            cosq = (float) Math.cos(radians);
            sinq = (float) Math.sin(radians);
            float temx, temy;
            temx = tx- cx;
            temy = ty- cy;
            np.x = (temx * cosq - temy * sinq);
            np.y = (temx * sinq + temy * cosq);
            np.x += cx;
            np.y += cy;
            outP.x = np.x;
            outP.y = np.y;
        }

        /**
         * Same rotation, returned as a new PointF.
         */
        PointF rotate2(float tx, float ty, float rotx, float roty, double rad){
            PointF np = new PointF();
            tx -=rotx;
            ty -=roty;
            rad=Math.PI*rad/180;   //元の座標からrad度回転させる
            np.x=(float)(tx * Math.cos(rad) - ty * Math.sin(rad) + rotx);
            np.y=(float)(tx * Math.sin(rad) + ty * Math.cos(rad) + roty);
            return np;
        }

        /**
         * Where segments p1–p2 and p3–p4 cross, or null if they are parallel or the crossing lies
         * outside either segment. (0, 0)–(10, 10) and (0, 10)–(10, 0) give d = −200 and the point
         * (5, 5).
         */
        PointF intersection(PointF p1, PointF p2, PointF p3, PointF p4) {
            float x1 = p1.x, x2 = p2.x, x3 = p3.x, x4 = p4.x;
            float y1 = p1.y, y2 = p2.y, y3 = p3.y, y4 = p4.y;
            float d = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
            if (d == 0f) return null;
            float pre = (x1 * y2 - y1 * x2), post = (x3 * y4 - y3 * x4);
             float x = (pre * (x3 - x4) - (x1 - x2) * post) / d;
            float y = (pre * (y3 - y4) - (y1 - y2) * post) / d;
            if (x < Math.min(x1, x2) || x > Math.max(x1, x2) ||
                    x < Math.min(x3, x4) || x > Math.max(x3, x4)) return null;
            if (y < Math.min(y1, y2) || y > Math.max(y1, y2) ||
                    y < Math.min(y3, y4) || y > Math.max(y3, y4)) return null;
            PointF ret = new PointF();
            ret.x = x;
            ret.y = y;
            return ret;
        }

        /**
         * Angle from vector 1 to vector 2, 0 to 360, in the direction set by isClockWise. Vector 1
         * is turned 90° that way; if vector 2 is more than 90° from the turned vector, it lies on
         * the far side and 360 minus the plain angle is returned.
         */
        float CalAngleBetweenTwoPoint(Point ptPoint1, Point ptPoint2, boolean isClockWise)
        {
            Point ptRotated90Point1 = new Point(0, 0);
            double dModule;      // 垂直点绕光标点的模
            double dDotResult;   // 点积结果
            float fAngle;        // 角度结果
            if (isClockWise)
            {
                ptRotated90Point1.x = -ptPoint1.y;
                ptRotated90Point1.y = ptPoint1.x;
            }
            else
            {
                ptRotated90Point1.x = ptPoint1.y;
                ptRotated90Point1.y = -ptPoint1.x;
            }

            // Point fields are ints, so the dot products are worked out in int arithmetic before
            // they are converted.
            dDotResult = ptRotated90Point1.x * ptPoint2.x + ptRotated90Point1.y * ptPoint2.y;

            dModule = Math.sqrt(ptRotated90Point1.x* ptRotated90Point1.x + ptRotated90Point1.y * ptRotated90Point1.y) *
                    Math.sqrt(ptPoint2.x * ptPoint2.x + ptPoint2.y * ptPoint2.y);

            fAngle = (float)(Math.acos(dDotResult / dModule) * 360 / (Math.PI * 2));  // 弧度转换为角度

            // With isClockWise and vector 1 (1, 0), vector 2 (0, 1) gives 90, while (0, −1) is
            // 180° from the turned vector and gives 270.
            if (fAngle > 90.0f)
            {
                return (float)(360 - Math.acos((ptPoint1.x * ptPoint2.x + ptPoint1.y * ptPoint2.y) / (Math.sqrt(ptPoint1.x * ptPoint1.x + ptPoint1.y * ptPoint1.y) *
                        Math.sqrt(ptPoint2.x * ptPoint2.x + ptPoint2.y * ptPoint2.y))) * 360 / (Math.PI * 2));
            }
            else
            {
                return (float)(Math.acos((ptPoint1.x * ptPoint2.x + ptPoint1.y * ptPoint2.y) / (Math.sqrt(ptPoint1.x * ptPoint1.x + ptPoint1.y * ptPoint1.y) *
                        Math.sqrt(ptPoint2.x * ptPoint2.x + ptPoint2.y * ptPoint2.y))) * 360 / (Math.PI * 2));
            }
        }

        /**
         * Angle between two vectors in degrees, with 360 minus it when the first vector's
         * normalized x is larger than the second's: (1, 0) and (0, 1) give 90, then 270. A
         * zero-length vector gives NaN.
         */
        public double ArcCalc(double lx1, double ly1, double lx2, double ly2)
        {
            double result;
            double d = (lx1 * lx2 + ly1 * ly2);
            double i1 = Math.sqrt(lx1 * lx1 + ly1 * ly1);
            double i2 = Math.sqrt(lx2 * lx2 + ly2 * ly2);
            double d1 = (double)lx1 / i1;
            double d2 = (double)lx2 / i2;

            result = Math.acos((lx1 / i1) * (lx2 / i2) + (ly1 / i1) * (ly2 / i2)) * 180.0 / Math.PI;

            if (d1 > d2)
                result = 360.0 - result;
            return result;
        }
	}

	/**
	 * Asks for a redraw of this view and of ly, once directly and once through the posted form,
	 * which can also be called from a worker thread.
	 */
	public void ViewInvalidate() {
		invalidate();
		ly.invalidate();
		ly.postInvalidate();
		postInvalidate();
	}
}
