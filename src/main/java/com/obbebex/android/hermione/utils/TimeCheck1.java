/*
 * Measures frame rate and throughput from the gaps between successive calls, all sharing one set
 * of static counters. Each Display call adds the seconds since the previous call to timeElapsed
 * and counts one frame. Once the window fills, it computes frames per second, logs or publishes it
 * and starts a new window. fpsStartTime starts at 0, so the first call sees an epoch-sized gap and
 * closes its window at once. DisplayFPS and DisplayPPS both change frameCnt, timeElapsed and
 * totalCnt, so calling both from one loop mixes their counts.
 */
package com.obbebex.android.hermione.utils;

import com.obbebex.hermionedroid_s3ph1r0th.GlobalVars;

public class TimeCheck1 {
	public static long time1,time1end;
    public static long time2,time2end;
    public static long time3,time3end;
    public static long time4,time4end;
	
	public static long fpsStartTime = 0;
    static int frameCnt = 0;
    static double timeElapsed = 0.0f;
    static long totalCnt = 0;

    public static long available =0;
    public static float totaltime=0;
    long sumtime=0;
    /**
     * Logs the milliseconds since the last call, along with totalCnt, and restarts the clock.
     */
    public static void GetDealay() {
    	long fpsEndTime = System.currentTimeMillis();
    	float t = (fpsEndTime - fpsStartTime) ;
        Log.i("TimeCheck","555 avg:" + totalCnt + " t:"+t);
    	fpsStartTime =  System.currentTimeMillis();
    }
    public static void DisplayFPS(int tag) {
		long fpsEndTime;
        fpsEndTime =  System.currentTimeMillis();
        float t = (fpsEndTime - fpsStartTime)*0.001f;
 
        frameCnt++;
 
        timeElapsed += (double)t;
        
        // A half-second window. For example, 25 calls spaced 20 ms apart give 0.5 s, so the rate
        // is 25/0.5 = 50.
        if(timeElapsed >= 0.5f)
        {
            float a = (float)(frameCnt / timeElapsed);
            Log.d("TimeCheck",tag + "  fps : " + a);
            totalCnt += frameCnt;
            frameCnt = 0;
            timeElapsed = 0.0f;
            GlobalVars.fps = (int) a;
        }
        fpsStartTime =  System.currentTimeMillis();
	}
	public static void DisplayFPS(int tag,String name) {
		long fpsEndTime;
        fpsEndTime =  System.currentTimeMillis();
        float t = (fpsEndTime - fpsStartTime)*0.001f;
 
        frameCnt++;
 
        timeElapsed += (double)t;
        
        if(timeElapsed >= 0.5f)
        {
            float a = (float)(frameCnt / timeElapsed);
            totalCnt += frameCnt;
            frameCnt = 0;
            timeElapsed = 0.0f;
            // Publishes the measured rate only while live; otherwise it reports 0, so a stalled
            // feed does not keep showing its last rate.
            if(com.obbebex.hermionedroid_s3ph1r0th.GlobalVars.isLive) {
            	GlobalVars.fps = (int) a;
            }else{
            	GlobalVars.fps = 0;
            }
        }
        fpsStartTime =  System.currentTimeMillis();
	}
	public static void DisplayPPS(int tag) {
		long fpsEndTime;
        fpsEndTime =  System.currentTimeMillis();
        float t = (fpsEndTime - fpsStartTime)*0.001f;
 
        frameCnt++;
 
        timeElapsed += (double)t;
        // Here tag is an amount of data added per call rather than a label; totalCnt is cleared at
        // each window, unlike in DisplayFPS.
        totalCnt += tag;
        if(timeElapsed >= 1.0f)
        {
            float a = (float)(frameCnt / timeElapsed);
            // frameCnt is at least 1 here, because it was incremented above.
            long aveData = totalCnt/ frameCnt;
            Log.d("TimeCheck","pps : " + a + " total data:" + (totalCnt/1024)/128 + " ave data tot/pcnt:" + aveData);
            frameCnt = 0;
            totalCnt = 0;
            timeElapsed = 0.0f;
        }
        fpsStartTime =  System.currentTimeMillis();
	}
	public static void displayMSG(String msg){
		Log.e("TimeCheck",""+msg);
	}
	public static int randomRange(int s, int e) {
        // Inclusive range: for (3,5), Math.random()*3 lies in [0,3), truncates to 0..2, and adding
        // 3 gives 3..5.
        return (int) (Math.random() * (e - s + 1)) + s;
}
	
	


}
