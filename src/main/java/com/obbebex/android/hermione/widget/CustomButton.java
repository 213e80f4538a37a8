/*
 * Button that passes a click to an optional OneClickListener and then disables itself for 200 ms,
 * so any tap in that window is dropped. Both constructors route through init, which makes the
 * button its own click listener; a later setOnClickListener call replaces it and removes the
 * guard.
 */
package com.obbebex.android.hermione.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class CustomButton  extends Button 
implements View.OnClickListener{
	public interface OneClickListener { 
        public void oneClick(View v);
    } 
	boolean TabFlag =true;
    private OneClickListener mListener; 
    private static final int DOUBLE_TAB_GUARD_TIME = 200; // 더블탭방지용 딜레이타임(단위(ms)) 

    public void setOnOneClickListener(OneClickListener listener) { 
        this.mListener = listener; 
    } 
    
    public CustomButton(Context context, AttributeSet attrs) { 
        super(context, attrs); 
        init(); 
    } 

    public CustomButton(Context context) { 
        super(context); 
        init(); 
    } 

    /* 
     * Whatever the constructor you use, to init the click that guards against double tapping. 
     */ 
    private void init() { 
        
        this.setOnClickListener(this); 

    } 

    @Override 
    public void onClick(View v) { 
    	if(TabFlag){
    			if(mListener != null){ 
                    mListener.oneClick(v); 
    			}
    			TabFlag = false;
    			this.setEnabled(false); 
    			// A Handler made here posts to the thread that delivered the click; its runnable
    			// restores both TabFlag and the enabled state.
    			Handler handler = new Handler(); 
                
                handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						TabFlag = true;
						setEnabled(true);
						
					}
				}, DOUBLE_TAB_GUARD_TIME);             
    		
    		
    	}

    } 
}
