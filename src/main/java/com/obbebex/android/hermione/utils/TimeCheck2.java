/*
 * Frame-rate and throughput meter built on static counters that the methods share, timed by the
 * wall-clock gap between consecutive calls. DisplayFPS averages over one-second windows, logs the
 * rate and stores it in GlobalVars.fps. DisplayPPS sums a per-call data amount and logs packets
 * per second and the average size. Both change the same frameCnt and timeElapsed, so they are
 * meant to be driven from separate loops.
 */
package com.obbebex.android.hermione.utils;

import com.obbebex.hermionedroid_s3ph1r0th.GlobalVars;

public class TimeCheck2 {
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
    public static void GetDealay() {
    	long fpsEndTime = System.currentTimeMillis();
    	float t = (fpsEndTime - fpsStartTime) ;
        Log.i("TimeCheck","555 avg:" + totalCnt + " t:"+t);
    	fpsStartTime =  System.currentTimeMillis();
    }    
	public static void DisplayFPS(int tag) {
		long fpsEndTime;
        fpsEndTime =  System.currentTimeMillis();
        // Milliseconds become seconds, so a 16 ms gap adds 0.016.
        float t = (fpsEndTime - fpsStartTime)*0.001f;
 
        frameCnt++;
 
        timeElapsed += (double)t;
        
        // The window here is one full second. At 60 calls per second, the window closes after 60
        // frames and stores 60.
        if(timeElapsed >= 1.0f)
        {
            float a = (float)(frameCnt / timeElapsed);
            Log.d("TimeCheck",tag + "  fps : " + a);
            // totalCnt keeps a running frame total across windows, which GetDealay reports.
            totalCnt += frameCnt;
            frameCnt = 0;
            timeElapsed = 0.0f;
            GlobalVars.fps = (int) a;
        }
        fpsStartTime =  System.currentTimeMillis();
	}
	public static void DisplayPPS(int tag) {
		long fpsEndTime;
        fpsEndTime =  System.currentTimeMillis();
        float t = (fpsEndTime - fpsStartTime)*0.001f;
 
        frameCnt++;
 
        timeElapsed += (double)t;
        totalCnt += tag;
        if(timeElapsed >= 1.0f)
        {
            float a = (float)(frameCnt / timeElapsed);
            // This divides the data sum by the calls in the window: 10 calls totalling 5000 give
            // an average of 500.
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
        return (int) (Math.random() * (e - s + 1)) + s;
}
	
	


}
