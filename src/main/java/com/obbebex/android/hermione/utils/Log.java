/*
 * Forwards to android.util.Log at the matching level, concatenating each tag and message with an
 * empty string so a null argument becomes the text "null" instead of being passed through.
 */
package com.obbebex.android.hermione.utils;

public class Log {
	public static void e(String title, String msg, Exception e) {
		android.util.Log.e(""+title, ""+msg, e);
	}
	
	public static void e(String title, String msg) {
		android.util.Log.e(""+title, ""+msg);
	}
	
	public static void i(String title, String msg) {
		android.util.Log.i(""+title, ""+msg);
	}
	
	public static void d(String title, String msg) {
		android.util.Log.d(""+title, ""+msg);
	}
	
	public static void w(String title, String msg) {
		android.util.Log.w(""+title, ""+msg);
	}

	public static void v(String title, String msg) {
		android.util.Log.v(""+title, ""+msg);
	}

	
}
