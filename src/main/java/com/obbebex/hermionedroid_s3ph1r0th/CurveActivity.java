/*
 * Builds a curve-editing screen where slider changes are written straight into CurveView fields
 * and followed by a redraw, while the position slider only stages a value for the add button. The
 * result leaves through GlobalVars, not an activity result: apply stores the view's colorArr as
 * the graymap and sets useGraymap, cancel clears the flag, and both finish the activity.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obbebex.android.hermione.widget.CurveView;
import com.obbebex.android.hermione.widget.RangeSeekBar;

public class CurveActivity extends Activity {

	SeekBar seek_bright;
	SeekBar seek_contrast;
	SeekBar seek_gamma;
	RangeSeekBar<Integer> seek_minmax;
	SeekBar seek_position;
	
	Button btn_add;
	Button btn_cancel;
	Button btn_apply;
	FrameLayout ly_curve;
	
	TextView txt_position;
	
	CurveView mCurveView;
	
	/**
	 * Staged position for the add button, starting mid-range in 0 to 255; only the position slider
	 * changes it.
	 */
	int toAddSeekPos = 128;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_curve);
		
		seek_bright = (SeekBar) findViewById(R.id.seek_bright);
		seek_contrast = (SeekBar) findViewById(R.id.seek_contrast);
		seek_gamma = (SeekBar) findViewById(R.id.seek_gamma);
		seek_minmax = (RangeSeekBar<Integer>) findViewById(R.id.seek_minmax);
		seek_position = (SeekBar) findViewById(R.id.seek_position);
		
		btn_add = (Button) findViewById(R.id.btn_add);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_apply = (Button) findViewById(R.id.btn_apply);
		
		seek_bright.setMax(100);
		seek_contrast.setMax(100);
		seek_gamma.setMax(3000);
		seek_minmax.setRangeValues(0, 255);
		seek_position.setMax(255);
		
		seek_minmax.setLabel("MinMax", "255");
		
		txt_position = (TextView) findViewById(R.id.txt_position);
		// No listener is attached yet, so this only syncs the slider and label with the staged
		// value.
		seek_position.setProgress(toAddSeekPos);
		txt_position.setText(toAddSeekPos+"");
		
		ly_curve = (FrameLayout) findViewById(R.id.ly_curveView);
		mCurveView = new CurveView(this, ly_curve);
		mCurveView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		ly_curve.addView(
				mCurveView,
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
		
		// The view fills the frame and stays transparent so the frame's own drawing shows through.
		mCurveView.setBackgroundColor(Color.TRANSPARENT);

		seek_minmax.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
				mCurveView.min =minValue;
				// The view's max is stored one above the selected top value, so a range of 0 to
				// 255 gives min 0 and max 256.
				mCurveView.max =maxValue+1;
				mCurveView.invalidate();
			}
		});
		
		seek_contrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Contrast is the raw progress, 0 to 100 given the setMax above.
				mCurveView.contrast = progress;
				mCurveView.invalidate();
			}
		});
		
		
		seek_position.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				toAddSeekPos = progress;
				// Only the label follows here; the curve changes when add is pressed.
				txt_position.setText(toAddSeekPos+"");
			}
		});
		
		btn_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurveView.addPosition(toAddSeekPos);
			}
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the flag makes a graymap left from an earlier apply unused.
				GlobalVars.useGraymap = false;
				finish();
			}
		});
		
		btn_apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVars.graymap = mCurveView.colorArr;
				GlobalVars.useGraymap = true;
				finish();
			}
		});
	}
}
