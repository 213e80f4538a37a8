/*
 * A View that draws the overlay for a scan screen. On every draw it rebuilds the shared 256-entry
 * gray lookup table in GlobalVars from gamma, contrast, sigmoid, brightness and the min/max
 * limits. It paints that table as a vertical bar, with a Doppler colour bar beside it when
 * enabled, and lists up to six measurement texts with a weight estimate worked out from them. Each
 * constructor adds a marker ImageButton to the given FrameLayout, sizes it after layout, and makes
 * it flip GlobalVars.isReverse when tapped. drawObject and clearObject fill the six-slot arrObj
 * array and add or remove an "X" button in that same layout.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.utils.DEFINE;
import com.obbebex.android.hermione.widget.TestScanView;

public class ScaleView extends View {
    Paint mPaint;
    Paint tPaint;
    float start;
    float end;
    Context ctx;

    float contx;
    float conty;

    public FrameData dopData = null;

    public boolean isMulti = false;
    public float prex = 0;
    public float prey = 0;

    public float secx = 0;
    public float secy = 0;

    FrameLayout ly;
    /**
     * Added to ly by the constructors as a sibling of this view. Its Y position after layout is
     * copied into btnPOSy.
     */
    public ImageButton line1marker;

    /**
     * Stays 0 until the constructor's posted runnable runs. onDraw places the measurement list and
     * the recording label relative to it.
     */
    float btnPOSy;

    /**
     * A fixed pixel width used only to offset the measurement text and the delete button. It is
     * not scaled by btnWidth.
     */
    int btnSize = 50;
    int half = btnSize/2;

    /**
     * Assigned near the end of onDraw as twice devp. Until the first draw finishes it is 0, and
     * the marker's left position and the text x offset use whatever value the previous frame left.
     */
    float paddingX;
    /**
     * Side of the square marker image: view width / 12 when devType is 2, otherwise width / 20. It
     * is set by the posted runnable.
     */
    float btnWidth;
    float viewWidth;
    Button btnA;
    Button btnB;
    Button btnFetalDel;
    Button dBtn;

    Bitmap dopBitmap;

    public boolean isDrawDopplerColor = false;


    class FloatPoint {
        public FloatPoint(float x,float y){
            this.x = x;
            this.y = y;
        }

        float x;
        float y;
        public float getX(){
            return x;
        }
        public float getY(){
            return y;
        }
    }

    /**
     * Slots are indexed by the mode passed to drawObject. onDraw walks them from 0 to 5, so a
     * lower index is listed higher on screen.
     */
    public DrawObject[] arrObj = new DrawObject[6];

    boolean isFirst=true;
    boolean created = false;

    /**
     * Builds the marker from the line1 drawable. Sizing is deferred with post because getWidth()
     * is still 0 while the constructor runs.
     */
    public ScaleView(Context context,FrameLayout _ly,TestScanView _mTestScanView) {
        super(context);
        ly = _ly;
        ctx = context;
        mPaint = new Paint();
        mPaint.setStrokeWidth(1);
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);

        tPaint = new Paint();
        dopBitmap = Bitmap.createBitmap(256,256, Bitmap.Config.ARGB_8888);


        line1marker = new ImageButton(ctx);
        line1marker.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

        ly.addView(line1marker);

        line1marker.setBackgroundResource(R.drawable.line1);

        // Acts only while GlobalVars.isLive. It toggles isReverse and moves the marker to paddingX
        // or to viewWidth - 1.5 * btnWidth. For example, 1200 px wide with devType 2 gives
        // btnWidth 100 and x = 1050. It then sends message 3 to scanHanlder.
        line1marker.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GlobalVars.isLive)
                {
                    if (GlobalVars.isReverse ==true)
                    {
                        GlobalVars.isReverse =false;

                        line1marker.setX(paddingX);
                    }
                    else
                    {
                        GlobalVars.isReverse = true;
                        line1marker.setX(viewWidth-btnWidth-btnWidth*0.5f);
                    }
                    GlobalVars.scanHanlder.sendEmptyMessage(3);
                }
            }
        });


        post(new Runnable() {
            @Override
            public void run() {
                // Integer division: a 1080 px wide view gives 1080 / 20 = 54 px, or 90 px when
                // devType is 2.
                int np =-1;
                if (GlobalVars.devType ==2) {
                    np = getWidth() / 12;
                }
                else
                {
                    np = getWidth() / 20;
                }

                btnWidth = np;

                viewWidth = getWidth();

                Bitmap bmp3 = BitmapFactory.decodeResource(ctx.getResources(),R.drawable.line1);
                // Scales the decoded drawable to an np × np square so the button matches btnWidth.
                bmp3 = Bitmap.createScaledBitmap(bmp3, np, np, true);

                line1marker.setBackgroundColor(Color.TRANSPARENT);

                line1marker.setImageBitmap(bmp3);
                // Places the marker two button widths from the top. The value is recorded in
                // btnPOSy for onDraw's text layout.
                line1marker.setY(btnWidth * 2);

                btnPOSy = line1marker.getY();
            }
        });
    }


    /**
     * Same layout and click behaviour as the other constructor. The marker image here is painted
     * in code as a dark red disc labelled "HC" instead of being loaded from a drawable.
     */
    public ScaleView(Context context,FrameLayout _ly) {
        super(context);
        ly = _ly;
        ctx = context;
        mPaint = new Paint();
        mPaint.setStrokeWidth(1);
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);

        tPaint = new Paint();


        line1marker = new ImageButton(ctx);
        line1marker.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ly.addView(line1marker);



        line1marker.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (GlobalVars.isLive) {
                    if (GlobalVars.isReverse == true) {
                        GlobalVars.isReverse = false;

                        line1marker.setX(paddingX);
                    } else {
                        GlobalVars.isReverse = true;
                        line1marker.setX(viewWidth - btnWidth - btnWidth * 0.5f);
                    }
                    GlobalVars.scanHanlder.sendEmptyMessage(3);
                }

            }
        });


        post(new Runnable() {
            @Override
            public void run() {
                int np =-1;
                if (GlobalVars.devType ==2) {
                    np = getWidth() / 12;
                }
                else
                {
                    np = getWidth() / 20;
                }

                btnWidth = np;

                viewWidth = getWidth();


                // Creates a bitmap with np × np pixels and draws the disc so it fills the whole
                // square.
                Bitmap bmp =  Bitmap.createBitmap(np, np, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                RectF roundRect = new RectF(0,0,canvas.getWidth(),canvas.getHeight());
                Paint p = new Paint();
                p.setStrokeWidth(1);
                p.setColor(Color.WHITE);
                p.setAntiAlias(true);
                p.setDither(true);

                p.setStyle(Paint.Style.FILL_AND_STROKE);

                p.setColor(Color.rgb(150, 0, 0));
                canvas.drawOval(roundRect, p);

                p.setColor(Color.rgb(200, 200, 200));
                // Integer arithmetic on the height. For np = 54, 54 / 6 * 3 gives text size 27.
                p.setTextSize(canvas.getHeight() / 6 *3);
                float txtwidth = p.measureText("HC");

                // Centres the text horizontally. The baseline sits half the text width above the
                // bottom edge.
                canvas.drawText("HC", canvas.getWidth() / 2 -  txtwidth / 2,canvas.getHeight() - txtwidth/2, p);
                line1marker.setBackgroundColor(Color.TRANSPARENT);


                line1marker.setImageBitmap(bmp);
                line1marker.setY(btnWidth * 2);

                btnPOSy = line1marker.getY();


            }
        });
    }



    /**
     * Repeatedly moves the current first child to the end, index times, which leaves the given
     * view at index 0 and draws it behind its siblings. For example, [A,B,V,C] becomes [B,V,C,A]
     * and then [V,C,A,B]. The view must have a ViewGroup parent.
     */
    void moveToBack(View myCurrentView) {
        ViewGroup myViewGroup = ((ViewGroup) myCurrentView.getParent());
        int index = myViewGroup.indexOfChild(myCurrentView);
        for(int i = 0;i<index;i++) {
            myViewGroup.bringChildToFront(myViewGroup.getChildAt(0));
        }

    }

    /**
     * Changes only where later addView and removeView calls for the delete button go. The marker
     * already added stays in its original layout.
     */
    public void SetLayout(FrameLayout _ly)
    {
        ly = _ly;
    }


    /**
     * Computes the gray table with the same pipeline as onDraw, but with scale 255, no graymapid
     * remap, and a plain clamp to [grayMin, grayMax]. When useGraymap is set, the entries keep
     * their current values. onDraw rewrites graymap on every draw.
     */
    public void changeColor() {
        float d = GlobalVars.grayMax - GlobalVars.grayMin;
        float a = 255.0f;
        {
            for(int i = 0;i<256;i++) {
                // Worked values with gamma 1, contrast 1 and no sigmoid: i = 128 gives 128 →
                // 0.50196 → 128. With contrast 2, i = 192 gives (0.7529 - 0.5) * 2 + 0.5 = 1.0059
                // → 256, which the clamp then cuts to grayMax.
                double fval = a * Math.pow((double)i / 255.0f, GlobalVars.gamma); // gamma
                fval = fval / 255 - 0.5;
                fval = fval * GlobalVars.contrast + 0.5;
                fval = Math.floor(fval * 255);
                if (GlobalVars.sigmoid != 0) {
                    // Passes the value through a logistic curve centred at sigcenter with slope
                    // sigmoid. The result maps back to 0–255, so a value at the centre comes out
                    // as 127.5.
                    fval = 1 / (1 + Math.exp(-(((float)fval / 255) - GlobalVars.sigcenter) * GlobalVars.sigmoid)) * 255;
                }
                fval += GlobalVars.bright;
                if (fval > GlobalVars.grayMax) fval = GlobalVars.grayMax;
                if (fval < GlobalVars.grayMin) fval = GlobalVars.grayMin;
                if (GlobalVars.useGraymap) {
                    GlobalVars.graymap[i] = GlobalVars.graymap[i];
                } else GlobalVars.graymap[i] = (int)fval;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        start = getHeight() / 2 - DEFINE.IMAGE_SIZE / 2 + 87;
        end = start + 427;

        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);

        int width = getWidth();
        int height = getHeight();

        // Integer division: a 1080 px wide view gives cx = 2. The gray curve below therefore spans
        // 0 to 510 px.
        float cx = width / 512;
        float cy = height / 512;
        int i,j,k;

        mPaint.setColor(Color.YELLOW);

        float d = GlobalVars.grayMax - GlobalVars.grayMin;
        float a = 256.0f;

        // When graymapid is non-zero and a table exists, each input level i is first replaced by
        // graymaptbl[i] before the gamma step. This lets a preset reshape the curve.
        int[] graymaptbl = DEFINE.getGraymap(GlobalVars.graymapid);
        {
            for(i = 0;i<256;i++) {
                j = i;
                if (GlobalVars.graymapid != 0 && graymaptbl != null) {
                    j = graymaptbl[i];
                }

                // Uses 256 as the scale here, unlike changeColor's 255. For i = 128 this gives
                // 128.5 before the contrast step.
                double fval = a * Math.pow((double)j / 255.0f, GlobalVars.gamma); // gamma
                fval = fval / 255 - 0.5;
                fval = fval * GlobalVars.contrast + 0.5;
                fval = Math.floor(fval * 255);
                if (GlobalVars.sigmoid != 0) {
                    fval = 1 / (1 + Math.exp(-(((float)fval / 255) - GlobalVars.sigcenter) * GlobalVars.sigmoid)) * 255;
                }
                fval += GlobalVars.bright;
                // In offset mode, levels below grayMin drop to 0 instead of being raised to
                // grayMin. Likewise, levels above grayMax jump to 255 under grayUseOffsetMax.
                if (GlobalVars.grayUseOffsetMin == true)
                {
                    if (fval < GlobalVars.grayMin) {
                        fval = 0;
                    }
                }
                else {
                    if (fval < GlobalVars.grayMin) fval = GlobalVars.grayMin;
                }

                if (GlobalVars.grayUseOffsetMax == true)
                {
                    if (fval > GlobalVars.grayMax) {
                        fval = 255;
                    }
                }else {
                    if (fval > GlobalVars.grayMax) fval = GlobalVars.grayMax;
                }

                // Rounds to the nearest level. graymap2 is the inverse table, where each output
                // level keeps the last input i that produced it. Indexing graymap2 stays within
                // 0–255 as long as grayMin and grayMax lie in that range.
                GlobalVars.graymap[i] = (int)(fval + 0.5);
                GlobalVars.graymap2[GlobalVars.graymap[i]] = i;
            }
        }

        // gray level bar, with the doppler color bar beside it when enabled
        tPaint.setStrokeWidth(0);
        tPaint.setStyle(Paint.Style.FILL);
        // Example for a 1000 px tall canvas: total bar height 450, top at 500 - 225 + 30 = 305,
        // and each of the 256 slices 1.758 px tall. The bar runs from x = 20 to 3% of the width.
        float eh = canvas.getHeight()/2.5f + 50;
        float starty = canvas.getHeight()/2 - eh/2 + 30;
        eh /= 256;
        float right = canvas.getWidth()*0.03f;
        boolean doppBar = false;
        int r,g,b,a2;
        if (isDrawDopplerColor==true) {
            doppBar = true;

            String str;
            str = "";

            Paint p = new Paint();
            p.setStrokeWidth(0);
            p.setStyle(Paint.Style.FILL_AND_STROKE);
            p.setColor(Color.rgb(200, 200, 10));
            float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, ctx.getResources().getDisplayMetrics());
            p.setTextSize(textSize);

            // Any other prf value leaves str empty, so no top label text appears.
            switch (GlobalVars.dopplerParam.c_mode_prf)
            {
                case 200: str = "38.5"; break; //200 ~ 38.5 cm/s
                case 400: str = "19.3"; break; //400 ~ 19.3 cm/s
                case 1000:str = "7.7";  break; //1000~ 7.7 cm/s
            }
            canvas.drawText(str,
                    20, starty-textSize/2, p);
        }
        for(i = 0;i<256;i++) {
            // Reads the table backwards so the brightest level is at the top. Each Doppler entry
            // takes four consecutive rgba values, drawn with alpha forced to 255 in a second
            // column from right to 2 × right.
            int rgb = GlobalVars.graymap[255 - i];
            tPaint.setColor(Color.argb(255,rgb,rgb,rgb));

            canvas.drawRect(20, starty, right, starty + eh, tPaint);
            if (doppBar) {
                r = GlobalVars.rgba[i*4];
                g = GlobalVars.rgba[i*4 + 1];
                b = GlobalVars.rgba[i*4 + 2];
                a2 = GlobalVars.rgba[i*4 + 3];
                tPaint.setColor(Color.argb(255,r,g,b));
                canvas.drawRect(right, starty, right + right, starty + eh, tPaint);
            }
            starty += eh;
        }
        // starty now sits at the bottom of the bar. The negative speed and its unit are drawn one
        // and two text heights below it.
        if (doppBar) {
            String str,str2;
            str = ""; str2 = "";

            Paint p = new Paint();
            p.setStrokeWidth(0);
            p.setStyle(Paint.Style.FILL_AND_STROKE);
            p.setColor(Color.rgb(200, 200, 10));
            float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, ctx.getResources().getDisplayMetrics());
            p.setTextSize(textSize);

            switch (GlobalVars.dopplerParam.c_mode_prf)
            {
                case 200: str = "-38.5"; str2 ="cm/s"; break; //200 ~ 38.5 cm/s
                case 400: str = "-19.3"; str2 ="cm/s"; break; //400 ~ 19.3 cm/s
                case 1000:str = "-7.7";  str2 ="cm/s"; break; //1000~ 7.7 cm/s
            }
            canvas.drawText(str,
                    20, starty+textSize, p);
            canvas.drawText(str2,
                    20, starty+textSize+textSize, p);
        }

        tPaint.setColor(Color.argb(255,255,255,255));
        if( GlobalVars.dopBitmap != null) {
            // Drawn at a fixed position (200, 200) whenever the shared bitmap exists.
            canvas.drawBitmap(GlobalVars.dopBitmap, 200, 200, mPaint);
        }

        if(GlobalVars.isDevmode) {
            // gray map curve
            Path path = new Path();
            // Starts at the bottom left and chains quadratic segments from (k, graymap[k]) to
            // (k+1, graymap[k+1]). Both axes are scaled by cx and y is flipped because canvas y
            // grows downward. The last segment ends at level 255 on both axes.
            path.moveTo(0, height);

            float xin, yin;
            xin = cx;
            yin = cx;
            for (k = 0; k < 255; k++) {
                float startx = k * xin;
                float startyy = GlobalVars.graymap[k] * yin;

                float startxx = (k + 1) * xin;
                float nextyy = GlobalVars.graymap[k+1] * yin;
                path.quadTo(startx, height - startyy, startxx, height - nextyy);
            }
            path.quadTo(255 * xin, height - GlobalVars.graymap[255] * yin, 255 * xin, height - 255 * yin);
            canvas.drawPath(path, mPaint);
        }








        double EGA = 0.0;
        double EFL = 0.0;
        double EBPD = 0.0;
        double EHC = 0.0;
        float px = 0;
        float py = 0;
        // On a 1200 px tall canvas, devp is 7 and the text height is 28. The list starts two
        // button widths below the marker's top.
        float devp = canvas.getHeight() * 0.035f / 6.0f;


        float textheight = devp*4;
        float posy = btnPOSy + btnWidth + btnWidth;
        float mtw = (float)0;
        int cnt = 0;


        for(i = 0;i<6;i++) {
            if(arrObj[i] != null) {

                cnt++;
                String msg = arrObj[i].getMsg();
                Paint p = arrObj[i].getPaint();

                if (GlobalVars.devType != 2) {
                    // devType 2 adds one more paddingX to the text's left offset.
                    px = paddingX + btnSize + paddingX;
                }else {
                    px = paddingX + btnSize + paddingX+ paddingX;
                }
                float tempfloat = arrObj[i].getY();
                // The colour is saved and restored so the list text does not change the colour
                // used by the separator line below.
                int tempc = mPaint.getColor();
                mPaint.setTextSize(textheight);
                mPaint.setColor(Color.rgb(255,255,255));
                mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

                canvas.drawText(msg, px, posy,mPaint);


                Rect rect = new Rect();
                mPaint.getTextBounds(msg, 0, msg.length(), rect);
                // Tracks the widest message so the separator line under the list matches it.
                if (mtw < rect.width())mtw = rect.width();
                mPaint.setColor(tempc);

                posy = posy + textheight + devp + 0;

                // Mode 1 fills EBPD, 2 EHC, 3 EFL and 4 EGA. If two slots report the same mode,
                // the later index wins.
                int tt = arrObj[i].getFetalMode();
                switch(tt) {
                    case 1: EBPD = arrObj[i].getVal(); break;
                    case 2: EHC = arrObj[i].getVal(); break;
                    case 3: EFL = arrObj[i].getVal(); break;
                    case 4: EGA = arrObj[i].getVal(); break;
                    case 5: arrObj[i].getVal(); break;
                }

            }
        }
        // estimated fetal weight from the available measurements
        double EFS = 0.0;
        // Picks the first formula whose inputs are all positive, going from four inputs down to
        // two. If none applies, EFS stays 0 and no result line is drawn.
        if (EGA > 0 && EFL > 0 && EBPD > 0 && EHC > 0) {
            EFS = Math.pow(10, 1.3595999479293823 - 0.003860000055283308 * EGA * EFL + 0.006399999838322401 * EHC + 0.0006099999882280827 * EBPD * EGA + 0.042399998754262924 * EGA + 0.17399999499320984 * EFL);
        } else if (EGA > 0 && EFL > 0 && EBPD > 0) {
            EFS = Math.pow(10, 1.3350000381469727 - 0.0034000000450760126 * EGA * EFL + 0.031599998474121094 * EBPD + 0.04569999873638153 * EGA + 0.1623000055551529 * EFL);
        } else if (EGA > 0 && EFL > 0 && EHC > 0) {
            EFS = Math.pow(10, 1.3259999752044678 - 0.0032599999103695154 * EGA * EFL + 0.010700000450015068 * EHC + 0.043800000101327896 * EGA + 0.15800000727176666 * EFL);
        } else if (EGA > 0 && EHC > 0) {
            EFS = Math.pow(10, 1.1820000410079956 + 0.027300000190734863 * EHC + (0.07056999951601028 * EGA - 0.0006300000241026282 * Math.pow(EGA, 2) - 0.00021840000408701599 * EGA * EHC));
        } else if (EGA > 0 && EFL > 0) {
            EFS = Math.pow(10, 1.3597999811172485 + 0.050999999046325684 * EGA + 0.18440000712871552 * EFL - 0.003700000001117587 * EGA * EFL);
        }
        // posy sits one text height plus devp below the last baseline. Stepping back puts the
        // separator devp below the last message.
        posy -= textheight;
        if(EFS != 0) {
            String resultmsg;
            float days_birth = 0.0f;
            // The returned value is in weeks. For 30.5 the fraction 0.5 becomes 3.5 days, shown as
            // " 30w3d". A fraction under one day shows only " 30w".
            days_birth = GlobalVars.getFetalData(GlobalVars.arrEFW, EFS);
            resultmsg = "EWF: " + String.format("%.2fg ", EFS);
            float ttd = (days_birth - (int)days_birth);
            // fraction of a week converted to days
            float days = (ttd / 0.14285715f);
            if (days > 1) {
                resultmsg += String.format(" %dw%dd", (int)days_birth, (int)days);
            } else {
                resultmsg += String.format(" %dw", (int)days_birth);
            }
            mPaint.setColor(Color.rgb(255,255,255));

            canvas.drawLine(px, posy, px+mtw +10, posy, mPaint);
            canvas.drawText(resultmsg, px, posy+textheight, mPaint);
        }

        if(GlobalVars.isDevmode) {
            // histogram
            float startgx = 10;
            // Integer division: width 1034 gives 4 px per bin. Green guides mark bins 0, 64, 128,
            // 192 and 256 and are 130 px tall.
            float cntgw = (canvas.getWidth() - 10) / 256;
            if( GlobalVars.histcount != null) {
                float cntph = canvas.getHeight() - 20;
                int pcolor = mPaint.getColor();
                mPaint.setColor(Color.GREEN);
                canvas.drawLine(startgx, canvas.getHeight() - 20, startgx, canvas.getHeight() - 150, mPaint);
                canvas.drawLine(startgx + 64 * cntgw, canvas.getHeight() - 20, startgx + 64 * cntgw, canvas.getHeight() - 150, mPaint);
                canvas.drawLine(startgx + 128 * cntgw, canvas.getHeight() - 20, startgx + 128 * cntgw, canvas.getHeight() - 150, mPaint);
                canvas.drawLine(startgx + 192 * cntgw, canvas.getHeight() - 20, startgx + 192 * cntgw, canvas.getHeight() - 150, mPaint);
                canvas.drawLine(startgx + 256 * cntgw, canvas.getHeight() - 20, startgx + 256 * cntgw, canvas.getHeight() - 150, mPaint);
                mPaint.setColor(pcolor);
                for(i = 0;i<256;i++) {
                    // Each bin's line rises from 20 px above the bottom by its count divided by
                    // 20.
                    canvas.drawLine(startgx + i * cntgw, cntph, startgx + i * cntgw, canvas.getHeight() - 20 - GlobalVars.histcount[i] / 20, mPaint);
                }
            }
        }

        // Recomputed with a larger factor for the recording overlay. paddingX is kept for the next
        // frame and for the marker's click handler.
        devp = canvas.getHeight() * 0.05f / 6.0f;
        textheight = devp*4;
        paddingX = devp*2;

        if (GlobalVars.isRecording )
        {
            int rgb = Color.argb(255,255,0,0);
            mPaint.setTextSize(textheight);
            mPaint.setColor(rgb);
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            px = paddingX;
            // Places the red recording label below the marker using the new spacing.
            py = btnPOSy + btnWidth + devp + devp + textheight + devp;
            canvas.drawText(ctx.getString(R.string.DINFO_RECORDING), px, py,mPaint);

            long cur = System.currentTimeMillis();
            // Converts elapsed milliseconds to hh:mm:ss. For example, 3,725,000 ms is 3725 s,
            // formatted as 01:02:05.
            long gap = cur - GlobalVars.recordstart;
            long ssec = (gap/1000);
            long sss = ssec % 60;
            long mm = (ssec/60)%60;
            long hh = (ssec/60/60);
            String strdup = String.format("%02d:%02d:%02d", hh,mm,sss);

            // The size bar is drawn only while a cache item exists. Its outline spans from (px,
            // py) to (w, h), where w is the width of the recording label text.
            if (GlobalVars.fileCacheItem != null)
            {
                // recording size progress bar
                long siz = GlobalVars.currRecSize;


                RectF rrr = new RectF();
                Paint pp = new Paint();
                float gap2 = 8 * GlobalVars.density;
                pp.setTextSize(textheight/2);
                pp.setStrokeWidth(1);
                pp.setColor(Color.GRAY);
                pp.setStyle(Paint.Style.STROKE);


                px = paddingX;
                py = py + devp + devp;


                float w = mPaint.measureText(ctx.getString(R.string.DINFO_RECORDING));
                float h = py + textheight + devp;

                rrr.set(px, py, w, h);
                canvas.drawRect(rrr, pp);

                pp.setStyle(Paint.Style.FILL_AND_STROKE);
                RectF rrrfill = new RectF();
                float strokew = 2;
                rrrfill.left = px + strokew + strokew;
                rrrfill.top = py + strokew + strokew;
                w -= strokew;
                h -= strokew;
                // Fill fraction is bytes written over recordSize megabytes. At 50 MB of 100, the
                // right edge lands at half of w.
                rrrfill.right = ((float)siz / ((1024f*1024f) * GlobalVars.recordSize)) * w;
                rrrfill.bottom = h - strokew;
                canvas.drawRect(rrrfill, pp);

                pp.setColor(Color.WHITE);
                String str = "";
                str = String.format("%.2f", ((float) siz / 1024 /1024));
                str += "/";
                str += GlobalVars.recordSize + " mb";
                float strw = pp.measureText(str);
                // Text like "12.34/100 mb", centred in the outline and 10 px below its vertical
                // middle.
                canvas.drawText(str, px +strokew + (rrr.width()/2) - strw/2, 10+rrr.top + rrr.height()/2, pp);

            }

        }

        // Leaves the paint white for the start of the next draw.
        mPaint.setColor(Color.WHITE);
    }

    /**
     * An out-of-range mode throws before anything is stored, and the exception is caught and
     * printed. The method does not invalidate, so the new text appears on the next redraw. The
     * delete button is created only once and sits 1.5 button widths below the marker.
     */
    public void drawObject(int mode,DrawObject o)
    {
        try {
            arrObj[mode] = o;
            int cnt = 0;
            for(int i = 0;i<6;i++) {
                if (arrObj[i] != null) cnt++;
            }
            if (cnt != 0) {
                if (btnFetalDel == null) {
                    btnFetalDel = new Button(ctx);
                    btnFetalDel.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    ly.addView(btnFetalDel);
                    btnFetalDel.setText("X");
                    btnFetalDel.setTextColor(Color.WHITE);
                    btnFetalDel.setBackgroundColor(Color.TRANSPARENT);
                    btnFetalDel.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Mode 0 empties every slot. Message 13008 is sent only after the
                            // button has been removed.
                            clearObject(0);
                            ly.removeView(btnFetalDel);
                            GlobalVars.scanHanlder.sendEmptyMessage(13008);
                            btnFetalDel = null;
                            invalidate();


                        }
                    });


                }


                if (btnFetalDel != null)
                {


                    btnFetalDel.setX(paddingX + half);
                    btnFetalDel.setY(line1marker.getY() + btnWidth+btnWidth/2);
                }
           }
        }catch(Exception e){ e.printStackTrace();}


    }
    /**
     * A non-zero mode clears one slot and removes the delete button only when no slot remains
     * filled. Mode 0 instead replaces the whole array, so slot 0 cannot be cleared on its own.
     * Every path ends with a redraw.
     */
    public void clearObject(int mode) {
        if (mode != 0) {
            arrObj[mode] = null;
            int cnt = 0;
            for(int i = 0;i<6;i++) {
                if (arrObj[i] != null) cnt++;
            }
            if (cnt == 0) {
                if (btnFetalDel != null)
                {
                    ly.removeView(btnFetalDel);
                    btnFetalDel = null;
                    invalidate();
                }
            }
        } else {
            arrObj = new DrawObject[6];
            ly.removeView(btnFetalDel);

            btnFetalDel = null;

        }
        invalidate();
    }




    /**
     * Samples the path at coordinateCount evenly spaced distances starting from 0. For example,
     * length 100 with count 4 gives positions 0, 25, 50 and 75. An empty path leaves every entry
     * null.
     */
    FloatPoint[] getPoints(Path path, int coordinateCount)
    {
        FloatPoint[] coordinates = new FloatPoint[coordinateCount];
        PathMeasure pm = new PathMeasure(path, false);
        float pathLength = pm.getLength();
        float step = pathLength / coordinateCount;
        int counter = 0;
        float position = 0;
        float[] aCoordinates = new float[2];

        while((position < pathLength) && (counter < coordinateCount)){
            pm.getPosTan(position, aCoordinates,null);
            coordinates[counter] = new FloatPoint(aCoordinates[0],aCoordinates[1]);
            counter++;
            position += step;
        }

        return coordinates;
    }

    /**
     * Runs on the marker's queue so the position is applied after any pending layout. The
     * right-hand position uses 0.7 × btnWidth, so 1200 px with btnWidth 100 gives x = 1030.
     */
    public void setMarkerPosition()
    {
        line1marker.post(new Runnable() {
            @Override
            public void run() {
                if (GlobalVars.isReverse == false) {
                    line1marker.setX(paddingX);
                } else {
                    line1marker.setX(viewWidth - btnWidth - btnWidth * 0.7f);
                }
            }
        });
    }




}
