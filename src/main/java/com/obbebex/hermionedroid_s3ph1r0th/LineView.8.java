package com.obbebex.hermionedroid_s3ph1r0th;

import android.graphics.PointF;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import com.obbebex.android.hermione.utils.Log;

// Arc button layout: places the five buttons of an arc and rotates the outer ones around the centre point.
public class LineView extends FrameLayout {

    Button btnA;
    Button btnB;
    Button btnC;//aposan ket gombra a szakasz kozeppontjaban kerul ez a harmadik
    /**
     * This is the integer half of the button size. Subtracting it in setX and setY puts a button's
     * centre on its point. A size of 101 gives 50.
     */
    int  half = btnSize/2;
    /**
     * These are scratch points for rotate. They belong to the enclosing view, so every ArcBtn
     * shares them, and each result is copied out right after the call.
     */
    PointF tempA = new PointF();
    PointF tempB = new PointF();
    PointF tempD = new PointF();
    PointF tempE = new PointF();

    /**
     * ly has to be assigned before the task in setNewPositionAB runs, because its size is read
     * there.
     */
    FrameLayout ly;


    /**
     * Holds the five arc views and their points. C is always set midway between whichever pair
     * drives.
     */
    public class ArcBtn{
        boolean isDorE = false;
        /**
         * Inside ArcBtn these View fields shadow the outer btnA, btnB and btnC, so the posted task
         * moves these views, not the outer Buttons.
         */
        View btnA;
        View btnC;
        View btnB;
        View btnD;
        View btnE;
        public PoinTs pBtnA;
        public PoinTs pBtnB;
        public PoinTs pBtnC;
        public PoinTs pBtnD;
        public PoinTs pBtnE;
        float gapcx;
        float gapcy;
        float dgree;

        /**
         * Recomputes all five button positions from the A, B, D and E points, then moves the
         * views.
         */
        public void setNewPositionAB(){
            // The work is posted to the view's message queue, so it runs later on the UI thread,
            // not inside the caller.
            post(new Runnable() {
                @Override
                public void run() {
                    float layoutWidth = ly.getWidth();
                    float layoutHeight = ly.getHeight();
                    // The conversions use a fixed 512 by 512 frame, not the size of ly.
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
                    pBtnC.nby = (pBtnA.nby + pBtnB.nby)/2;
                    // Setting npre here means the D/E branch shifts A and B by the distance from
                    // this A-B midpoint to the D-E midpoint worked out there.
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
                    // isDorE picks the driving pair. When it is false, A and B stay put and D and
                    // E follow C, their midpoint. When it is true, D and E drive and A and B
                    // follow.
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

                        // gapcx and gapcy are how far C's point moved since the previous call.
                        // pre_bx is advanced at once, so the next call measures only new movement.
                        // For example, C moving from (100,100) to (110,95) gives a gap of (10,-5),
                        // and a D.dx of 150 becomes 160.
                        gapcx = pBtnC.bx - pBtnC.pre_bx;
                        gapcy = pBtnC.by - pBtnC.pre_by;
                        pBtnC.pre_bx = pBtnC.bx;
                        pBtnC.pre_by = pBtnC.by;
                        // D and E's d-points take the same shift, so they keep their offset from C
                        // before being rotated around it.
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


                        dgree = ddd(pBtnC,pBtnB);
                        Log.e("TimeCheck","dgree:"+dgree+" isDorE:"+isDorE);
                        //no scale rotate
                        rotate(pBtnD.ndx, pBtnD.ndy, pBtnC.nbx, pBtnC.nby, dgree, tempD);
                        rotate(pBtnE.ndx, pBtnE.ndy, pBtnC.nbx, pBtnC.nby, dgree, tempE);
                        pBtnD.nbx = tempD.x;
                        pBtnD.nby = tempD.y;
                        pBtnE.nbx = tempE.x;
                        pBtnE.nby = tempE.y;

                        // npre is synced with the new position so that a later shift is measured
                        // from here.
                        pBtnD.npre_bx = pBtnD.nbx;
                        pBtnD.npre_by = pBtnD.nby;
                        pBtnE.npre_bx = pBtnE.nbx;
                        pBtnE.npre_by = pBtnE.nby;

                        Log.e("TimeCheck","dgree:"+dgree+" isDorE:"+isDorE);
                        // The d-point is the unrotated position and the b-point gets it rotated
                        // about C by dgree. Each call rotates from d again, so repeated calls
                        // don't stack rotations.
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

                        // 90 is subtracted from the angle of D before it turns A and B. The other
                        // branch uses the angle of B as it is.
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
                        // dgree is refreshed from the rotated B, so the field is set on both
                        // branches.
                        dgree = ddd(pBtnC, pBtnB);

                    }
                    // Each view is placed with its centre on its n-point, and invalidate asks for
                    // a redraw.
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
    }

}
