package com.obbebex.hermionedroid_s3ph1r0th;

import android.graphics.Color;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.obbebex.android.hermione.utils.Log;

import java.util.ArrayList;

/**
 * Canvas for measurement lines, arcs and text labels, each drawn as child buttons placed by layout
 * margins.
 */
public class LineView extends FrameLayout {
    public class Vertex {
        float x;
        float y;
        boolean draw;

        public Vertex (float x, float y, boolean draw) {
            this.x = x;
            this.y = y;
            this.draw = draw;
        }
    }

    class TextPos {
        float x;
        float y;
    }

    Button btnA;
    Button btnB;
    Button btnC;
    int tbCnt = 0;
    int tCnt = 0;
    int aCnt = 0;
    int lCnt = 0;
    int selTID = -1;
    int selTBID = -1;
    int btnSize = 50;
    /**
     * Computed once from btnSize at construction, so changing btnSize later leaves half at 25
     * unless it is recomputed too.
     */
    int half = btnSize / 2;

    boolean isAdd = false;
    boolean isFetal = false;
    boolean isArc = false;
    boolean isText = false;
    /**
     * Receives one entry per created line or arc: its start point, with draw set to false.
     */
    ArrayList<Vertex> arVertex = new ArrayList<Vertex>();

    /*
     * Maps holding the created arcs, lines and text items.
     * */
    public SparseArray<ArcBtn> mapArcs = new SparseArray<ArcBtn>();
    /**
     * Lines and arcs are keyed by the running counters lCnt and aCnt; text maps are keyed by view
     * ids, and mapTBtnId maps a text button id to its EditText id.
     */
    public SparseArray<LineBtn> mapLines = new SparseArray<LineBtn>();
    public SparseArray<EditText> mapText = new SparseArray<EditText>();
    public SparseArray<Button> mapTextBtn = new SparseArray<Button>();
    public SparseIntArray mapTBtnId = new SparseIntArray();
    public SparseArray<TextPos> mapTextPos = new SparseArray<TextPos>();

    /**
     * Adds line number lCnt. The C handle goes at (x3, y3) in angle mode, otherwise at the
     * midpoint of the start and (x2, y2). retVal is the straight distance, so (0,0) to (30,40)
     * gives 50.
     */
    public void createLine(final float x, final float y, final float x2, final float y2, final float x3, final float y3,
                           int fetalMode, boolean _isAngle) {

        btnA = BtnAdd("A", true);
        btnB = BtnAdd("B", false);

        //set btnA position & size
        FrameLayout.LayoutParams lpA = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Subtracting half centers the 50px button on the point: x = 100 gives leftMargin 75.
        lpA.leftMargin = (int) (x - half);
        lpA.topMargin = (int) (y - half);
        lpA.width = btnSize;
        lpA.height = btnSize;
        btnA.setLayoutParams(lpA);

        //set btnB position & size
        lpA = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lpA.leftMargin = (int) (x - half);
        lpA.topMargin = (int) (y - half);
        lpA.width = btnSize;
        lpA.height = btnSize;
        btnB.setLayoutParams(lpA);
        arVertex.add(new Vertex (x, y, false));

        // sx and sy are shared with createArc and hold the last start point; here they are
        // truncated to int.
        sx = (int) x;
        sy = (int) y;

        //line
        LineBtn lb = new LineBtn(btnA, btnB);
        lb.x = (int) x;
        lb.y = (int) y;
        lb.fetalMode = fetalMode;
        lb.isAngleMode = _isAngle;
        mapLines.put(lCnt, lb);

        LineBtn v =  mapLines.get(lCnt);
        if (v != null) {
            v.x2 = x2;
            v.y2 = y2;
            v.cx = Math.abs( v.x - v.x2);
            v.cy = Math.abs( v.y - v.y2);
            v.retVal = Math.sqrt( v.cx*v.cx + v.cy*v.cy);
            v.retVal = Math.abs(v.retVal);

            Log.e("TimeCheck", "normal");

            v.AddbtnC(BtnAdd("C", false), lCnt);
            FrameLayout.LayoutParams lpC = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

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
                // Midpoint placement: start (100,100) and end (200,300) give center (150,200), so
                // margins are 125 and 175.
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
            // The counter advances only after every use of lCnt as a key above, so all lookups
            // refer to this line.
            lCnt++;
            isAdd = false;
            isFetal = false;
            invalidate();
        }
    }

    /**
     * Creates a handle button and an EditText, and leaves selTID and selTBID pointing at the new
     * pair.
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
        lpA.leftMargin = (int) (x - half);
        lpA.topMargin = (int) (y - half);
        lpA.width = btnSize;
        lpA.height = btnSize;
        btn.setLayoutParams(lpA);

        FrameLayout.LayoutParams lpD = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // The text sits right of the handle: with half 25 this adds 20 to x. On the next line,
        // integer division makes half / 2 equal 12.
        lpD.leftMargin = (int) (x + (half * 0.8f));
        lpD.topMargin = (int) (y - (half / 2));
        txt.setLayoutParams(lpD);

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

        TextPos pos = new TextPos();
        float[] tpos = getTextPos(mapText.get(selTID).getX(), mapText.get(selTID).getY());
        pos.x = tpos[0];
        pos.y = tpos[1];
        mapTextPos.put(selTID, pos);

        tCnt++;
        tbCnt++;
        isText = false;

        // Sent only after the text, its button and its position are in the maps, so the handler
        // sees the new entry.
        GlobalVars.scanHanlder.sendEmptyMessage(12349);
    }


    float sx, sy;

    /**
     * Adds arc number aCnt with five handles: A at the start, B at the end, C at their midpoint, D
     * at (x3, y3) and E at (x4, y4).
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

        sx = x;
        sy = y;

        ArcBtn lb = new ArcBtn(btnA, btnB);
        lb.pBtnA.bx = x;
        lb.pBtnA.by = y;
        lb.pBtnA.nbx = x;
        lb.pBtnA.nby = y;
        lb.fetalMode = fetalMode;
        // The arc must be in the map before the steps below, since they all reach it through
        // mapArcs.get(aCnt).
        mapArcs.put(aCnt, lb);

        ArcBtn arcv = mapArcs.get(aCnt);

        arcv.pBtnB.bx = x2;
        arcv.pBtnB.by = y2;
        arcv.pBtnB.nbx = x2;
        arcv.pBtnB.nby = y2;

        //update retVal
        arcv.retVal = 0;

        arcv.cx = Math.abs( arcv.pBtnA.bx - arcv.pBtnB.bx);
        arcv.cy = Math.abs( arcv.pBtnA.by - arcv.pBtnB.by);
        // Chord length from A to B: (0,0) and (60,80) give 100.
        arcv.retVal = Math.sqrt( arcv.cx*arcv.cx + arcv.cy*arcv.cy);

        arcv.retVal = Math.abs(arcv.retVal);

        // The C, D and E buttons must be attached first, because their layout params are set right
        // after.
        mapArcs.get(aCnt).AddbtnC(ArcBtnAdd("C", false), ArcBtnAdd("D", false), ArcBtnAdd("E", false), aCnt);

        FrameLayout.LayoutParams lpC = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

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

        // The current, d and pre_ copies of each handle point all start at the same coordinates.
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

        // Each handle is drawn centered on its point: x = 200 gives an X of 175.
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

        // Runs only after pBtnC and pBtnB hold their final coordinates, since it reads both.
        mapArcs.get(aCnt).dgree = mapArcs.get(aCnt).ddd(mapArcs.get(aCnt).pBtnC, mapArcs.get(aCnt).pBtnB);
        mapArcs.get(aCnt).isBtnAdd = false;

        invalidate();
        mapArcs.get(aCnt).setColor(Color.GREEN);
        // The counter advances last, so every mapArcs.get(aCnt) above refers to this arc.
        aCnt++;
        isArc = false;
        invalidate();
    }

}
