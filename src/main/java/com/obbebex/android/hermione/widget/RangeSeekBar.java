/*
 * A View that selects a sub-range with draggable thumbs. The selection is kept as fractions
 * normMin/normMax of the absolute range. normToValue turns them back into absMin's type (Integer,
 * Float, otherwise Double) for the listener and the drawn text, and normToX/xToNorm map fractions
 * to pixels, inset by radius at each end. A touch down picks a thumb, each move shifts it and
 * notifies the listener, and up or cancel releases it.
 */
package com.obbebex.android.hermione.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.obbebex.hermionedroid_s3ph1r0th.R;

/**
 * A bar with two thumbs choosing min..max inside the absolute range (the absoluteMinValue and
 * absoluteMaxValue attributes, or setRangeValues). With singleThumb only the max thumb moves and
 * min stays at the absolute minimum. Dragging a thumb reports both values to the listener.
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	/**
	 * In the constructor these are Integer unless either attribute holds a float.
	 */
	T absMin, absMax;
	// the selected values as fractions 0..1 of the absolute range
	double normMin = 0, normMax = 1;
	boolean singleThumb;
	String label = "", endLabel = "";
	OnRangeSeekBarChangeListener<T> listener;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Thumb radius in pixels. It also sets the text size, the preferred height and the inset at
	 * each end of the bar.
	 */
	float radius;
	// 0 none, 1 the min thumb, 2 the max thumb is dragged
	int dragging;

	@SuppressWarnings("unchecked")
	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// At density 2 this gives a 16 px radius, 24 px text and an 80 px preferred height.
		radius = 8 * getResources().getDisplayMetrics().density;
		paint.setTextSize(radius * 1.5f);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar);
		int iMin = R.styleable.RangeSeekBar_absoluteMinValue, iMax = R.styleable.RangeSeekBar_absoluteMaxValue;
		// integer attributes give Integer values, a float one Float values
		if (isFloat(a.peekValue(iMin)) || isFloat(a.peekValue(iMax)))
			setRangeValues((T) Float.valueOf(a.getFloat(iMin, 0)), (T) Float.valueOf(a.getFloat(iMax, 100)));
		else
			setRangeValues((T) Integer.valueOf(a.getInt(iMin, 0)), (T) Integer.valueOf(a.getInt(iMax, 100)));
		singleThumb = a.getBoolean(R.styleable.RangeSeekBar_singleThumb, false);
		a.recycle();
	}

	static boolean isFloat(TypedValue v) {
		return v != null && v.type == TypedValue.TYPE_FLOAT;
	}

	// sets the absolute range and selects all of it
	public void setRangeValues(T min, T max) {
		absMin = min;
		absMax = max;
		normMin = 0;
		normMax = 1;
		invalidate();
	}

	public void setSelectedMinValue(T value) {
		// Clamped between 0 and the current max, so min never passes max. A value below absMin
		// maps negative and becomes 0. Because setRangeValues resets the selection, call it before
		// these setters.
		normMin = Math.max(0, Math.min(valueToNorm(value), normMax));
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		// Clamped between the current min and 1, so max never falls below min.
		normMax = Math.min(1, Math.max(valueToNorm(value), normMin));
		invalidate();
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> _listener) {
		listener = _listener;
	}

	// a title at the left and a text at the right end, e.g. ("MinMax", "255")
	public void setLabel(String _label, String _endLabel) {
		label = _label;
		endLabel = _endLabel;
		invalidate();
	}

	double valueToNorm(T value) {
		double range = absMax.doubleValue() - absMin.doubleValue();
		// With absMin 0 and absMax 255, the value 51 maps to 0.2. A zero-width range maps every
		// value to 0.
		return range == 0 ? 0 : (value.doubleValue() - absMin.doubleValue()) / range;
	}

	@SuppressWarnings("unchecked")
	T normToValue(double n) {
		double v = absMin.doubleValue() + n * (absMax.doubleValue() - absMin.doubleValue());
		if (absMin instanceof Integer)
			return (T) Integer.valueOf((int) Math.round(v));
		if (absMin instanceof Float)
			return (T) Float.valueOf((float) v);
		return (T) Double.valueOf(v);
	}

	float normToX(double n) {
		// With width 200 and radius 16, n = 0.5 lands at x = 100.
		return (float) (radius + n * (getWidth() - 2 * radius));
	}

	double xToNorm(float x) {
		double w = getWidth() - 2 * radius;
		// Touches past either end pin to 0 or 1. A view narrower than two radii always gives 0.
		return w <= 0 ? 0 : Math.max(0, Math.min(1, (x - radius) / w));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The preferred height is 5 radii: room for the bar, the thumbs and a text row above.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize((int) (radius * 5), heightMeasureSpec));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		double n = xToNorm(event.getX());
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The nearer thumb is taken, and a tie goes to the max thumb. When both thumbs sit at
			// 0, min could not move (it is clamped by max), so choosing max lets the pair be
			// pulled apart.
			dragging = singleThumb || Math.abs(n - normMax) <= Math.abs(n - normMin) ? 2 : 1;
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			// On touch down the chosen thumb jumps straight to the finger.
			moveThumb(n);
			return true;
		case MotionEvent.ACTION_MOVE:
			moveThumb(n);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = 0;
			invalidate();
			return true;
		}
		// Other actions, such as a second pointer going down, are not consumed.
		return false;
	}

	void moveThumb(double n) {
		if (dragging == 1)
			normMin = Math.min(n, normMax);
		else if (dragging == 2)
			normMax = Math.max(n, normMin);
		else
			return;
		invalidate();
		// The listener is called on every move, even when the converted values have not changed.
		if (listener != null)
			listener.onRangeSeekBarValuesChanged(this, normToValue(normMin), normToValue(normMax));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The bar sits 1.5 radii above the bottom edge, leaving space above it for the text row.
		float y = getHeight() - radius * 1.5f;
		float xMin = normToX(normMin), xMax = normToX(normMax);
		paint.setStrokeWidth(radius / 2);
		paint.setColor(Color.GRAY);
		canvas.drawLine(radius, y, getWidth() - radius, y, paint);
		paint.setColor(Color.rgb(0, 160, 230));
		// The part between the thumbs is drawn in blue over the grey track.
		canvas.drawLine(xMin, y, xMax, y, paint);

		paint.setColor(Color.WHITE);
		if (!singleThumb)
			canvas.drawCircle(xMin, y, dragging == 1 ? radius * 1.2f : radius, paint);
		// The thumb being dragged is drawn 1.2 times larger.
		canvas.drawCircle(xMax, y, dragging == 2 ? radius * 1.2f : radius, paint);

		// Texts sit 1.6 radii above the bar, clear of the thumbs.
		float ty = y - radius * 1.6f;
		canvas.drawText(label, radius, ty, paint);
		canvas.drawText(endLabel, getWidth() - radius - paint.measureText(endLabel), ty, paint);
		// For example, "51 - 204" for an Integer range, or just "204" with a single thumb.
		String values = (singleThumb ? "" : normToValue(normMin) + " - ") + normToValue(normMax);
		canvas.drawText(values, (getWidth() - paint.measureText(values)) / 2, ty, paint);
	}
}
