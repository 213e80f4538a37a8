/*
 * Holds one item of drawing data: a message, an x/y position, a Paint, a colour, a mode value and
 * a double value. The only constructor sets all of them once, and getters read them back; that
 * constructor also overwrites fetalMode's default of 0.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.graphics.Paint;

public class DrawObject {
	
//en - constructor
//ko - 개체 생성자	
	public DrawObject(String _msg, float _posx, float _posy, Paint _paint, int _color, int _fetalMode, double _val) {
		
		mPaint = _paint;
		PosX = _posx;
		PosY = _posy;
		msg = _msg;
		color = _color;
		fetalMode = _fetalMode;
		val = _val;
	}

	int color;
	
	public int getColor() {
		return color;
	}
	
	Paint mPaint;
	
	public Paint getPaint() {
		return mPaint;
	}

	float PosX;
	
	public float getX() {
		return PosX;
	}

	float PosY;
	
	public float getY() {
		return PosY;
	}
	
	
	String msg;
	
	public String getMsg() {
		return msg;
	}

	int fetalMode = 0;
	
	public int getFetalMode() {
		return fetalMode;
	}
	
	double val;
	
	public double getVal() {
		return val;
	}
}
