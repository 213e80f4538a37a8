package com.obbebex.hermionedroid_s3ph1r0th;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import com.obbebex.android.hermione.utils.Log;

public class LineView extends FrameLayout {
    int selID = -1;
    Paint mPaint;
    Button btnA, btnB, btnC;

    PointF tempA = new PointF(),tempB = new PointF(),tempD = new PointF(), tempE = new PointF();

    RectF aa = new RectF();
    PointF np = new PointF();

    /**
     * half is computed once from the initial btnSize, so changing btnSize later does not update
     * half unless it is recomputed too.
     */
    int btnSize = 50, half = btnSize/2;

    Drawable d;

    boolean isAdd = false, isArc=false, isLine=false;
    public class ArcBtn{
        public class PoinTs{
            public float bx, by;
            public float nbx, nby;
            public float dx, dy;
            public float ndx, ndy;

            float pre_bx, pre_by;
            float npre_bx, npre_by;

            float pre_dx, pre_dy;
            float npre_dx, npre_dy;


        }
        public PoinTs pBtnA , pBtnB, pBtnC, pBtnD, pBtnE;

        View btnA, btnB, btnC, btnD, btnE;
        public int fetalMode = 0; // 目前模式
        public int fetalCnt = 0; // 第幾個顯示列？
        boolean isBtnAdd = false, isDorE=false;
        float dgree;
        private int color;
        FrameLayout.LayoutParams lpA,  lpB , lpC, lpD, lpE;
        int LineId;
        /**
         * Re-applies the shared drawable and btnSize to all five handles and centers each view on
         * its stored bx/by; older platforms take setBackgroundDrawable instead of setBackground.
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
            // View X/Y is the top-left corner, so subtracting half puts the view's center on the
            // handle point.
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
        double retVal , retVal2;
        double cx, cy, cx2, cy2;
        public void LineDraw(Canvas c, Paint paint){

            // The line is highlighted only while it is selected in arc mode and no add or line
            // mode is active.
            if(selID == LineId&&!isAdd&&isArc&&!isLine){
                paint.setColor(Color.YELLOW);
            }

            // One-shot setup after a handle set is added. C is taken from its view's center, and D
            // and E start btnSize above and below C. Both are then rotated by the C-to-B angle, so
            // D–E ends up perpendicular to the C–B axis.
            if(isBtnAdd){
                isBtnAdd = false;

                // Adding half turns the view's top-left corner back into the handle center.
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

            pBtnD.dx = tempD.x;
            pBtnD.dy = tempD.y;
            pBtnE.dx = tempE.x;
            pBtnE.dy = tempE.y;
            pBtnA.dx = tempA.x;
            pBtnA.dy = tempA.y;
            pBtnB.dx = tempB.x;
            pBtnB.dy = tempB.y;

            // After un-rotation D may lie above or below E, so the smaller y is always used as
            // top.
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

            // save/restore keeps the rotation from affecting the lines and text drawn after the
            // oval.
            c.save();
            // The oval rectangle is built in the unrotated frame, so the canvas is turned by the
            // same angle around C to line the oval up with the handles.
            c.rotate(dgree, pBtnC.bx, pBtnC.by);
            paint.setStyle(Paint.Style.STROKE);
            c.drawOval(aa, paint);
            c.restore();//画完了记得restore回来。



            retVal = 0;
            cx = Math.abs(pBtnA.dx - pBtnB.dx);
            cy = Math.abs(pBtnA.dy - pBtnB.dy);
            retVal = Math.sqrt(cx * cx + cy * cy);
            retVal = Math.abs(retVal);
            // Converts the screen distance into the unit labelled cm below. For example, 200 px
            // with depth 10, totlen 400 and scale 1 gives 5.
            retVal = retVal * GlobalVars.depth / GlobalVars.totlen * GlobalVars.scale;

            retVal2 = 0;
            cx2 = Math.abs(pBtnD.dx - pBtnE.dx);
            cy2 = Math.abs(pBtnD.dy - pBtnE.dy);
            retVal2 = Math.sqrt(cx2 * cx2 + cy2 * cy2);
            retVal2 = Math.abs(retVal2);
            retVal2 = retVal2 * GlobalVars.depth / GlobalVars.totlen * GlobalVars.scale;

            // Perimeter approximation with semi-axes a = retVal/2 and b = retVal2/2. For a circle
            // with a = b = 1 this gives (2.5 - 0.5)·π = 2π, which matches 2πr.
            double whole = (5 * (retVal/2 + retVal2/2) / 4 - retVal/2 * (retVal2/2) / (retVal/2 + retVal2/2)) * Math.PI; // 周長
            // Ellipse area π·a·b; for a = 2 and b = 1 it is about 6.28.
            double piece = retVal/2 * (retVal2/2) * Math.PI; // 面積

            c.drawLine(pBtnA.bx, pBtnA.by,
                    pBtnB.bx, pBtnB.by,
                    paint);

            c.drawLine(pBtnD.bx, pBtnD.by,
                    pBtnE.bx, pBtnE.by,
                    paint);

            // Stroke width is divided by scale, the same way as the text offsets below.
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaint.setStrokeWidth(1f/GlobalVars.scale);

            // Values up to 10 cm are shown in mm, multiplied by 10.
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
                c.drawText(String.format("A:%.2fmm\u00B2", piece*10),
                        (pBtnA.dx+pBtnB.dx)/2+10f/GlobalVars.scale,
                        (pBtnA.dy+pBtnB.dy)/2+30f/GlobalVars.scale,
                        mPaint);
            }

            // A non-zero fetalMode sends a label to scanHanlder as message 12350, with the mode in
            // arg1. Each fetalCnt step moves the row down by 45.
            if(fetalMode!=0){
                String strtmp="";
                int tt = (int)(retVal*10);
                float val = -1;
                try {
                    switch (fetalMode) {
                        case 1: // BPD
                            strtmp = "BPD:";
                            // The lookup receives the perimeter in mm (whole * 10).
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
                    // The fractional week is converted to days. For example, 20.5 gives 3.5 days
                    // and shows "20w3d", while 20.1 gives 0.7 and shows only "20w".
                    cal2 = cal2/(1f/7f);
                    if(cal2>1) strtmp2 = String.format(" %dw%dd", (int)val, (int)cal2);
                    else  strtmp2 = String.format(" %dw", (int)val);
                }

                int ypos = 180;
                int xpos = 150;
                // devType 2 places the label at a different origin.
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

            // Restores the default stroke width after the text is drawn.
            mPaint.setStrokeWidth(1);

        }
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
         * Direction from p1 to p2 in degrees, in the range -180..180. Screen y grows downward,
         * which matches the sign Canvas.rotate expects.
         */
        public float ddd(PoinTs p1, PoinTs p2) {
            float bx = p2.bx - p1.bx;
            float by = p2.by - p1.by;
            float r=(float)Math.toDegrees(Math.atan2(by,bx));

            return r;
        }

        /**
         * Same as ddd, but it uses the nbx/nby coordinates.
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
         * Rotates (tx, ty) around (cx, cy) by q degrees into outP. The field np is scratch space
         * and is overwritten on every call.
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
         * Same rotation as rotate, but it computes in double and returns a new point.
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
         * Intersection of segments p1–p2 and p3–p4. It returns null for parallel or collinear
         * segments (d == 0) or when the point lies outside either segment's range. For example,
         * (0,0)-(2,2) and (0,2)-(2,0) meet at (1,1).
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
         * Angle from point1 to point2 over 0..360. The dot product with point1 turned 90 degrees
         * decides which side point2 lies on. A zero-length vector gives NaN.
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

            dDotResult = ptRotated90Point1.x * ptPoint2.x + ptRotated90Point1.y * ptPoint2.y;

            dModule = Math.sqrt(ptRotated90Point1.x* ptRotated90Point1.x + ptRotated90Point1.y * ptRotated90Point1.y) *
                    Math.sqrt(ptPoint2.x * ptPoint2.x + ptPoint2.y * ptPoint2.y);

            fAngle = (float)(Math.acos(dDotResult / dModule) * 360 / (Math.PI * 2));  // 弧度转换为角度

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
         * Angle between two vectors in degrees. acos gives 0..180, which is mirrored to 360 minus
         * the value when the first normalised x is larger. For example, (1,0) and (0,1) give 270.
         * A zero-length vector gives NaN.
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

    public class Vertex {
        boolean draw;
        float x;
        float y;
        public Vertex(float x, float y, boolean draw) {
            this.x = x;
            this.y = y;
            this.draw = draw;
        }
    }
    class TextPos{
        float x;
        float y;
    }

}
