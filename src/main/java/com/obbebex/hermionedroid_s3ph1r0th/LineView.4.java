package com.obbebex.hermionedroid_s3ph1r0th;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Message;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.widget.TestScanView;

import java.util.ArrayList;

/**
 * Overlay that holds the measurement arcs, lines and text notes as child views of ly. Arcs and
 * lines use keys from 0 up to aCnt or lCnt, text fields use tId+i and their buttons tbId+i.
 * Removed entries leave gaps, so every loop checks each lookup for null.
 */
public class LineView extends FrameLayout {

	Vertex vertex;
	ArcBtn arcbtn;
	LineBtn linebtn;
	TestScanView mScanImageView;
	float sx;
	float sy;
	Context ctx;

	float viewWidth;
	float viewHeight;

	Button btnA;
	Button btnB;
	Button btnC;
	int abCnt = 0;
	int tbCnt = 0;
	int bCnt = 0;
	int tCnt = 0;
	int _fetalMode = 0;
	int tbId = 32768;
	int tId = 36864;
	int aCnt = 0;
	int lCnt = 0;
	int selID = -1;
	int selTID = -1;
	int selTBID = -1;
	boolean isDraw = true;
	float txtSize = 20.0f;
	int btnSize = 50;
	/**
	 * Computed once when the field is set up (50 / 2 = 25). Changing btnSize later does not update
	 * half.
	 */
	int half = btnSize / 2;
	boolean isAdd = false;
	boolean isAddFirst = false;
	boolean isFetal = false;
	boolean isArc = false;
	boolean isLine = false;
	boolean isAngle = false;
	boolean isText = false;
	ArrayList<Vertex> arVertex = new ArrayList<>();
	public SparseArray<ArcBtn> mapArcs = new SparseArray<>();
	public SparseArray<LineBtn> mapLines = new SparseArray<>();
	public SparseArray<EditText> mapText = new SparseArray<>();
	public SparseArray<Button> mapTextBtn = new SparseArray<>();
	public SparseIntArray mapTBtnId = new SparseIntArray();
	public SparseArray<TextPos> mapTextPos = new SparseArray<>();
	FrameLayout ly;
	Paint mPaint;
	Drawable d;

	class TextPos{
		float x;
		float y;
	}


	/**
	 * Child views are removed from ly before the maps are cleared, because after clearing they can
	 * no longer be found. Resetting the counters makes new keys start again at 0, tId and tbId.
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

		// This message is sent only for a fetal delete, and always before the two that follow.
		if (fetal)
		{
			GlobalVars.scanHanlder.sendEmptyMessage(12351);
		}

		GlobalVars.scanHanlder.sendEmptyMessage(12347);
		GlobalVars.scanHanlder.sendEmptyMessage(12348);
		isAdd = false;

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
	 * Reapplies txtSize and btnSize to every object. A text button sits 0.8*btnSize left of its
	 * field and half/2 above it. With btnSize 50 that is 40 left and 12 up, because 25/2 is
	 * integer division.
	 */
	void ChangeAll() {
		int i;

		invalidate();
		for (i = 0; i < aCnt; i++) {
			if (mapArcs.get(i) != null) mapArcs.get(i).setNewScale();
		}
		
		for (i = 0; i < tCnt; i++) {
			if (mapText.get(tId+i) != null) {
				mapText.get(tId+i).setTextSize(txtSize);

				if (mapTextBtn.get(tbId+i) != null) {
					// Below API 18 the older setBackgroundDrawable call is used; otherwise
					// setBackground is used.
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

	    double rx = (sx * cosq) - (sy * sinq) + P2.x;
	    double ry = (sx * sinq) + (sy * cosq) + P2.y;

	    P1.x = Math.round(rx);
	    P1.y = Math.round(ry);
	    return P1;
	}

	@Override
	protected void onDraw(Canvas canvas) { 
		super.onDraw(canvas);

		
		// The view size is refreshed on every draw from the canvas.
		viewWidth = canvas.getWidth();
		viewHeight = canvas.getHeight();


		if(isDraw)
		{

		// Queued vertices are drawn once and then cleared. A vertex with draw set becomes a
		// segment from (sx, sy); any other vertex becomes a single point.
		int len = arVertex.size();
		
		for (int i = 0; i < len; i++) {
			vertex = arVertex.get(i);
			if (vertex.draw) canvas.drawLine(sx, sy, vertex.x, vertex.y, mPaint);
			else	canvas.drawPoint(vertex.x, vertex.y, mPaint);
		}

		arVertex.clear();
		
		// Fetal objects are numbered in draw order, arcs by key first and then lines. Removing an
		// earlier one renumbers every later one on the next draw.
		int _fetalCnt = 0;
		for (int i = 0; i < aCnt; i++) {
			arcbtn = mapArcs.get(i);

			if (arcbtn != null) {
				mPaint.setColor(arcbtn.color);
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

		// The field whose id equals selTID is drawn yellow and all others green.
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
	 * x and y must be screen coordinates, because they are compared with getLocationOnScreen. Only
	 * text fields can make this return true.
	 */
	public boolean isInRect(float x, float y) {
		boolean result = false;

		int[] location = new int[2];


		for (int i = 0; i < aCnt; i++) {
			if (mapArcs.get(i) != null) {
				if (result) return result;

			}
		}


		for (int i = 0; i < mapText.size(); i++) {
			if (mapText.get(tId+i) != null) {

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
	 * Fields are also made non-focusable, so they cannot take focus again until focusable is set
	 * back.
	 */
	void ClearTextFocus() {
		for (int i = 0; i < mapText.size(); i++) {
			if (mapText.get(tId+i) != null) {

				mapText.get(tId+i).clearFocus();
				mapText.get(tId+i).setFocusable(false);
				Log.i("TimeCheck", "Focus cleared");
			}
		}
	}


	/**
	 * ClearTrash runs first so an abandoned, unfinished object does not count toward the limit.
	 * Arcs, lines and text together are capped at 10. At the cap only the dialog is shown and no
	 * mode flags change.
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

	public void AddLine() {
		AddLine(false);
	}

	/**
	 * Resets _fetalMode to 0 but leaves isFetal as it was.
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
			isAddFirst = true;
		}
		else {
			showDialog();
		}
	}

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
	 * Leaves _fetalMode and isFetal untouched, so values from an earlier fetal add carry over.
	 */
	public void AddArc() {
		ClearTrash();

		selID = -1;
		selTID = -1;
		selTBID = -1;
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
	 * Text mode sets isAdd to false, unlike the line and arc modes.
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
		// isArc or isLine decides which map selID refers to, because arcs and lines share the same
		// key range. Only an unfinished object is removed; a completed one is left in place.
		if (selID != -1) {
			View btn;
			if (isArc)	{
				if (mapArcs.get(selID) != null && !mapArcs.get(selID).isComplete) {

					isArc = false;

					btn = mapArcs.get(selID).btnA;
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

					// fetalMode is read and sent in arg1 before the entry is removed from the map.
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
		// Sent on every call, even when nothing was removed.
		GlobalVars.scanHanlder.sendEmptyMessage(3);

	}

	
	/**
	 * Only lines are exported, all with type 0. Arcs and text are not included.
	 */
	public ArrayList<MeasureObject> getObjects()
	{
		ArrayList<MeasureObject> objList = new ArrayList<MeasureObject>();

		int cnt = mapLines.size();

		for(int i=0;i<lCnt;i++)
		{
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
	 * Returns the map size, which can be smaller than lCnt once entries have been removed.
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

	InputMethodManager mgr;
	public void hideKeyboard(){
		mgr.hideSoftInputFromWindow(getApplicationWindowToken(), 0);    

	}

	void moveToBack(View myCurrentView)
	{
		ViewGroup myViewGroup = ((ViewGroup)myCurrentView.getParent());
		int index = myViewGroup.indexOfChild(myCurrentView);
		for(int i = 0; i<index; i++)	
			myViewGroup.bringChildToFront(myViewGroup.getChildAt(i));
	}


	/**
	 * The offset is taken as focus minus point, so the result is negated before the focus is added
	 * back. It uses the scan view's own size and the current scale (scale - extScale).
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
	 * Maps each stored position in mapTextPos to the screen using the current scale (scale -
	 * extScale) and focus (fx, fy), with a fixed 512x512 reference size. Every live text key must
	 * have a mapTextPos entry. Here the button goes a full btnSize left of the field, not
	 * 0.8*btnSize.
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

		for (int i = 0; i < mapText.size(); i++) {
			if (mapText.get(tId+i) != null) {
				TextPos tpos = new TextPos();
				tpos = mapTextPos.get(tId+i);
				float x = tpos.x;
				float y = tpos.y;

				float[] pos = GlobalVars.getPositionToPercent(w, h, fx-x, fy-y);
				float[] pos2 = GlobalVars.getPercentToPosition(w*scale, h*scale, pos[0], pos[1]);

				float nx = (pos2[0]*-1) + dfx;
				float ny = (pos2[1]*-1) + dfy;

				mapText.get(tId+i).setX(nx);
				mapText.get(tId+i).setY(ny);
				mapTextBtn.get(tbId+i).setX(nx-btnSize);
				mapTextBtn.get(tbId+i).setY(ny-half/2);
				mapTextBtn.get(tbId+i).invalidate();

				mapText.get(tId+i).invalidate();
			}
		}

		invalidate();
	}

}
