/*
 * Button that forwards a click to an optional OneClickListener, then ignores further clicks for
 * 200 ms.
 */
package com.obbebex.android.hermione.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class CustomImageButton extends Button
implements View.OnClickListener{
	public interface OneClickListener { 
        public void oneClick(View v);
    } 
	boolean TabFlag =true;
    private OneClickListener mListener; 
    private static final int DOUBLE_TAB_GUARD_TIME = 200; 

    public void setOnOneClickListener(OneClickListener listener) { 
        this.mListener = listener; 
    } 
    
    public CustomImageButton(Context context, AttributeSet attrs) { 
        super(context, attrs); 
        init(); 
    } 

    public CustomImageButton(Context context) { 
        super(context); 
        init(); 
    } 

    private void init() { 
        
        // A later setOnClickListener call replaces this listener and removes the guard.
        this.setOnClickListener(this); 

    } 

    @Override 
    public void onClick(View v) { 
    	// The button stays enabled and looks pressable during the window; clicks then just fail
    	// this check until the delayed runnable resets TabFlag.
    	if(TabFlag){
    			if(mListener != null){ 
                    mListener.oneClick(v); 
    			}
    			TabFlag = false;
    			Handler handler = new Handler(); 
                
                handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						TabFlag = true;
					}
				}, DOUBLE_TAB_GUARD_TIME); 
    		
    	}

    } 
}
