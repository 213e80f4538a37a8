/*
 * Draws a text note on a canvas and grows its bounding box to fit the text. Key events build a
 * mutable buffer: Enter adds a line break, Delete removes the last character and other keys append
 * their character. drawAnnotation renders one line per break and recomputes mRect from the widest
 * line, drawing a dashed yellow border only while editable. move repositions the box with a rough
 * width estimate and toggles the soft keyboard, and the next draw replaces that estimate with
 * measured sizes.
 */
package com.obbebex.android.hermione.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

public class Annotation{
    public static int ANNOTATION_FONT_SIZE = 20;
    public static int ANNOTATION_RECT_HEIGHT = 32;
    public static int ANNOTATION_FONT_HEIGHT = 20;
    public static int ANNOTATION_FONT_WIDTH = 12;
    
	private StringBuffer mAnnotation; 
    private RectF mRect;    
    private Paint pText;
    private Paint pRect;
    private boolean isEditable;
    private Context mContext;
    private boolean isKeyBoardVisibile = false;
    
    public Annotation(Context _context, float x, float y) {
    	mContext = _context;
    	// The starting box is 100×30 at the given point, used until the first draw measures real
    	// text.
    	mRect  = new RectF(x, y, x+100, y+30);
    	pRect  = new Paint();
    	pRect.setAntiAlias(true);
    	pRect.setColor(Color.YELLOW);
    	pRect.setStyle(Style.STROKE);
    	pRect.setStrokeWidth(1);
    	pRect.setPathEffect(new DashPathEffect(new float[] {10,10}, 0));
    	
    	pText = new Paint();
    	pText.setAntiAlias(true);
    	pText.setColor(Color.MAGENTA);
    	pText.setStrokeWidth(1);
    	pText.setTextSize(ANNOTATION_FONT_SIZE);
    	
    	mAnnotation = new StringBuffer();
    }

    public void drawAnnotation (Canvas canvas)
    {
    	int count = mAnnotation.length();    	
    	// A trailing break yields no extra element, because split drops trailing empty strings. So
    	// "ab\n" still draws as one line until a character follows.
    	String[] str = mAnnotation.toString().split("\n");
    	
    	// Line height runs from ascent to descent, plus the stroke width when glyphs are outlined.
    	float txtheight = -pText.ascent() + pText.descent();
    	if (pText.getStyle() == Style.FILL_AND_STROKE || pText.getStyle() == Style.STROKE) {
    		txtheight += pText.getStrokeWidth();
    	}
        // Adds 20% leading between lines. If txtheight is 24, each line sits 28.8 below the
        // previous one.
        float space = 0.2f*txtheight;    
        
        float max = 0.0f;
        float x = mRect.left+ANNOTATION_FONT_WIDTH;
        float y = mRect.top + ANNOTATION_FONT_HEIGHT;
        for (int i=0; i<str.length; i++) {
        	canvas.drawText(str[i], x, y + i*(txtheight+space), pText);
        	float l = pText.measureText(str[i]);
        	if (max < l) {
        		max = l;
        	}
        }    
  
        // The box is resized to the measured text, so three lines at a 28.8 pitch end at top + 20
        // + 86.4.
        mRect.right = x+max;
        mRect.bottom = y+str.length*(txtheight+space);
        if (isEditable()) {
        	canvas.drawRect(mRect, pRect);
        }
    } 

    public boolean isEditable () {
    	return isEditable;
    }
    
    public void setEditable (boolean flag) {
    	isEditable = flag;
    }
    
    public void handleKeyDown (KeyEvent event) {
    	switch(event.getKeyCode()) {
    	case KeyEvent.KEYCODE_ENTER:
    		mAnnotation.append("\n");
    		break;    		
    	case KeyEvent.KEYCODE_DEL:
    		if (mAnnotation.length() > 0) {
    			mAnnotation.deleteCharAt(mAnnotation.length()-1);
    		}
    		break;
    	default:
    		// getUnicodeChar gives the character this key produces with its current meta state.
    		char msg = (char) event.getUnicodeChar(); 
    		mAnnotation = mAnnotation.append(msg);
    	}
    }
    
    public RectF getRectF()
    {
    	return mRect;
    }
    
    public void move (float x, float y)
    {
        // Each move toggles the soft keyboard, so consecutive moves alternate between showing and
        // hiding it.
        InputMethodManager manager = (InputMethodManager)mContext.
            getSystemService(Context.INPUT_METHOD_SERVICE);
        
        if ( manager != null )
        	manager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    	
    	mRect.left = x;
    	mRect.top = y;
    	// This estimates the width from the character count, so 5 characters give 60;
    	// drawAnnotation overwrites it with the measured width.
    	mRect.right = mRect.left + mAnnotation.length()*ANNOTATION_FONT_WIDTH;
    	mRect.bottom = y + ANNOTATION_RECT_HEIGHT;
    }
}
