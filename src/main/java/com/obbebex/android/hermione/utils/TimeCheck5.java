/*
 * Rate meter using shared static counters, fed by the time between successive calls on the system
 * clock. The name-tagged DisplayFPS uses half-second windows and publishes the rate to
 * GlobalVars.fps. The count-tagged variant uses one-second windows and only logs. DisplayPPS
 * accumulates per-call data amounts and logs averages each second. All three methods advance the
 * same frameCnt, timeElapsed and fpsStartTime.
 */
package com.obbebex.android.hermione.utils;

import com.obbebex.hermionedroid_s3ph1r0th.GlobalVars;

public class TimeCheck5 {
	public static long fpsStartTime = 0;
    static int frameCnt = 0;
    static double timeElapsed = 0.0f;
    static long totalCnt = 0;

    public static long available =0;
    public static float totaltime=0;
    public static void GetDealay() {
    	long fpsEndTime = System.currentTimeMillis();
    	float t = (fpsEndTime - fpsStartTime) ;
        Log.i("TimeCheck","555 avg:" + totalCnt + " t:"+t);
    	fpsStartTime =  System.currentTimeMillis();
    }
	public static void DisplayFPS(int tag,String name) {
		long fpsEndTime;
        fpsEndTime =  System.currentTimeMillis();
        float t = (fpsEndTime - fpsStartTime)*0.001f;
 
        frameCnt++;
 
        timeElapsed += (double)t;
        
        // After 0.5 s of accumulated gaps, the frame count is divided by that time: 15 frames over
        // 0.5 s gives 30.
        if(timeElapsed >= 0.5f)
        {
            float a = (float)(frameCnt / timeElapsed);
            Log.d("TimeCheck",name + "  fps : " + a);
            totalCnt += frameCnt;
            frameCnt = 0;
            timeElapsed = 0.0f;
            GlobalVars.fps = (int) a;
        }
        fpsStartTime =  System.currentTimeMillis();
	}
	/**
	 * fcnt is only echoed in the log line; the rate comes from the call timing, and GlobalVars.fps
	 * is left untouched.
	 */
	public static void DisplayFPS(int tag,long fcnt) {
		long fpsEndTime;
        fpsEndTime =  System.currentTimeMillis();
        float t = (fpsEndTime - fpsStartTime)*0.001f;
 
        frameCnt++;
 
        timeElapsed += (double)t;
        
        if(timeElapsed >= 1.0f)
        {
            float a = (float)(frameCnt / timeElapsed);
            // Rates of 10 or below are logged at error level so that slow stretches stand out.
            if(a>10) {
            Log.d("TimeCheck", tag + "fps : " + a + " cnt:" + fcnt);
            }else{
            Log.e("TimeCheck", tag + "fps : " + a + " cnt:" + fcnt);
            }
            totalCnt += frameCnt;
            frameCnt = 0;
            timeElapsed = 0.0f;
        }
        fpsStartTime =  System.currentTimeMillis();
	}
	public static void DisplayPPS(int tag) {
		long fpsEndTime;
        fpsEndTime =  System.currentTimeMillis();
        float t = (fpsEndTime - fpsStartTime)*0.001f;
 
        frameCnt++;
 
        timeElapsed += (double)t;
        // The window resets this sum, so each log line reflects only the last second's data.
        totalCnt += tag;
        if(timeElapsed >= 1.0f)
        {
            float a = (float)(frameCnt / timeElapsed);
            // frameCnt cannot be zero at this point, because every call increments it before the
            // check.
            long aveData = totalCnt/ frameCnt;
            Log.d("TimeCheck","pps : " + a + " total data:" + (totalCnt/1024)/128 + " ave data tot/pcnt:" + aveData);
            frameCnt = 0;
            totalCnt = 0;
            timeElapsed = 0.0f;
        }
        fpsStartTime =  System.currentTimeMillis();
	}
	

	
	


}
