/*
 * Draws the assigned patient's name, age, height, weight and gender as lines of text, with the
 * layout chosen by GlobalVars.devType. On devType 0 or 1, text is sized from the canvas width,
 * lines are spaced from screen density, and two dashed vertical rules are drawn. On devType 2,
 * text uses a fixed density size, lines are spaced by GlobalVars.diag_height, and a dashed bottom
 * rule is drawn. Patient text appears only when isAssigned is set and patientInfo is non-null, and
 * refresh rebuilds the paints before asking for a redraw.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class PatientView extends View {

	LinearLayout ly;
	Paint mPaint, mPaint2, mPaintB, mPaintB2, mPaintB3;
	Context ctx;
	private Path path;
	private PathEffect effects;
	
	/**
	 * Each pass moves the parent's first child to the end, so after index passes this view sits at
	 * position 0 and draws beneath its siblings; for example [A,B,V,C] becomes [B,V,C,A], then
	 * [V,C,A,B].
	 */
	void moveToBack(View myCurrentView) {
		ViewGroup myViewGroup = ((ViewGroup) myCurrentView.getParent());
		int index = myViewGroup.indexOfChild(myCurrentView);
		for (int i = 0; i < index; i++) {
			myViewGroup.bringChildToFront(myViewGroup.getChildAt(0));
		}
	}

	/**
	 * mPaint ends up white for the text, while mPaint2 becomes a gray stroke dashed 5 px on and 5
	 * px off, used for the rules.
	 */
	public PatientView(Context context, LinearLayout _ly) {
		super(context);
		ly = _ly;
		ctx = context;
		mPaint = new Paint();
		mPaint.setColor(0xFF00FFFF);// Color.CYAN);
		Color.argb(255, 255, 200, 0);

		mPaint.setColor(Color.WHITE);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setStrokeWidth(1.0f);
		mPaint.setAntiAlias(true);

		mPaint2 = new Paint();
		mPaint2.setColor(Color.GRAY);
		mPaint2.setStyle(Paint.Style.STROKE);
		mPaint2.setStrokeWidth(1.0f);

		mPaintB = new Paint();
		mPaintB.setColor(Color.WHITE);
		mPaintB.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintB.setStrokeWidth(1.0f);
		mPaintB.setAntiAlias(true);

		mPaintB2 = new Paint();
		mPaintB2.setColor(Color.BLACK);
		mPaintB2.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintB2.setStrokeWidth(1.0f);
		mPaintB2.setAntiAlias(true);

		mPaintB3 = new Paint();
		mPaintB3.setColor(Color.GREEN);
		mPaintB3.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintB3.setStrokeWidth(1.0f);
		mPaintB3.setAntiAlias(true);

		path = new Path();
		mPaint2.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 0));
		mPaint2.setStyle(Paint.Style.STROKE);
	}
	
	public void SetLayout(LinearLayout _ly)
	{
		ly = _ly;		
	}

	/**
	 * Rebuilds every paint with the constructor's settings except mPaint, which stays cyan here;
	 * invalidate then schedules onDraw with the new paints.
	 */
	public void refresh() {
		mPaint = new Paint();
		mPaint.setColor(0xFF00FFFF);// Color.CYAN);

		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setStrokeWidth(1.0f);
		mPaint.setAntiAlias(true);

		mPaint2 = new Paint();
		mPaint2.setColor(Color.GRAY);
		mPaint2.setStyle(Paint.Style.STROKE);
		mPaint2.setStrokeWidth(1.0f);

		mPaintB = new Paint();
		mPaintB.setColor(Color.WHITE);
		mPaintB.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintB.setStrokeWidth(1.0f);
		mPaintB.setAntiAlias(true);

		mPaintB2 = new Paint();
		mPaintB2.setColor(Color.BLACK);
		mPaintB2.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintB2.setStrokeWidth(1.0f);
		mPaintB2.setAntiAlias(true);

		mPaintB3 = new Paint();
		mPaintB3.setColor(Color.GREEN);
		mPaintB3.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintB3.setStrokeWidth(1.0f);
		mPaintB3.setAntiAlias(true);

		path = new Path();
		mPaint2.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 0));
		mPaint2.setStyle(Paint.Style.STROKE);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// lineHeight is fixed from this first size: at density 2 the text is 30 px and the line
		// step is 60 px, so rows sit at 120 to 360 px even after the text size changes below.
		float realValue = 15 * GlobalVars.density;
		mPaint.setTextSize(realValue);
		
		// line spacing is derived from the initial text size
		final float lineHeight = realValue * 2;
		float diag_width = (float)getWidth();
		
		if ( GlobalVars.devType != 2 )
		{
			// canvas.getWidth() is an int, so this is integer division: a width of 805 gives 80 px
			// text.
			realValue = canvas.getWidth() / 10;
			mPaint.setTextSize(realValue);

			if (GlobalVars.isAssigned && GlobalVars.patientInfo != null) {
				canvas.drawLine(1, 1, 1, canvas.getHeight(), mPaint2);	
				// Two dashed vertical rules mark the left edge, at x=1 and at x=3*density.
				canvas.drawLine(3 * GlobalVars.density, 1, 3 * GlobalVars.density, canvas.getHeight(), mPaint2);

				canvas.drawText(ctx.getString(R.string.P_NAME) + " "
						+ GlobalVars.patientInfo.getFirstName() + " "
						+ GlobalVars.patientInfo.getLastName(), 10, lineHeight * 2,
						mPaint);
				canvas.drawText(ctx.getString(R.string.P_AGE) + " "
						+ GlobalVars.patientInfo.getAge(), 10, lineHeight * 3,
						mPaint);
				canvas.drawText(ctx.getString(R.string.P_HEIGHT) + " "
						+ GlobalVars.patientInfo.getHeight(), 10, lineHeight * 4,
						mPaint);
				canvas.drawText(ctx.getString(R.string.P_WEIGHT) + " "
						+ GlobalVars.patientInfo.getWeight(), 10, lineHeight * 5,
						mPaint);
				// A gender of "1" is shown as female and any other value as male; getGender must
				// not return null here.
				if (GlobalVars.patientInfo.getGender().equals("1"))
					canvas.drawText(ctx.getString(R.string.P_GENDER) + " "
							+ ctx.getString(R.string.FEMALE), 10, lineHeight * 6,
							mPaint);
				else
					canvas.drawText(ctx.getString(R.string.P_GENDER) + " "
							+ ctx.getString(R.string.MALE), 10, lineHeight * 6,
							mPaint);
			}
		}
		else
		{
			// Phone rows sit at multiples 1 to 5 of diag_height and use English labels written in
			// the code instead of string resources.
			realValue = 12*GlobalVars.density;
			mPaint.setTextSize(realValue);
			if (GlobalVars.isAssigned && GlobalVars.patientInfo != null) {

				canvas.drawText(" " + "Name" + ": "
						+ GlobalVars.patientInfo.getFirstName() + " "
						+ GlobalVars.patientInfo.getLastName(), 10, GlobalVars.diag_height * 1,
						mPaint);
				canvas.drawText(" " + "Age" + ": "
						+ GlobalVars.patientInfo.getAge(), 10, GlobalVars.diag_height * 2,
						mPaint);
				canvas.drawText(" " + "Height" + ": "
						+ GlobalVars.patientInfo.getHeight(), 10, GlobalVars.diag_height * 3,
						mPaint);
				canvas.drawText(" " + "Weight" + ": "
						+ GlobalVars.patientInfo.getWeight(), 10, GlobalVars.diag_height * 4,
						mPaint);
				if (GlobalVars.patientInfo.getGender().equals("1"))
					canvas.drawText(" " + "Gender" + ": "
							 + "female", 10, GlobalVars.diag_height * 5,
							mPaint);
				else
					canvas.drawText(" " + "Gender" + ": "
							 + "male", 10, GlobalVars.diag_height * 5,
							mPaint);
			}
			// The bottom dashed rule is drawn on every phone draw, even when no patient is
			// assigned.
			canvas.drawLine(0, canvas.getHeight()-1, canvas.getWidth(), canvas.getHeight()-1, mPaint2);
		}

	}

}
