/*
 * Holds public, mutable fields with no behaviour: four x/y pairs, an int type, two doubles, a
 * string and two zero-initialised values.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

public class MeasureObject {
	public int type;
	public float x;
	public float y;
	public float x2;
	public float y2;
	public float x3;
	public float y3;
	public float x4;
	public float y4;
	public int stringLength;
	
	public double retval;
	public double retval2;
	public String str;
	public int Fetaltype = 0;
	public double FetalLength = 0;
}
