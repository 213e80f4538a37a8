/*
 * Hosts a DicomView: the activity inflates its layout, adds a view created in code to the ly_main
 * container at match-parent size, then calls Init on it.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.obbebex.android.hermione.BaseActivity;

public class DicomActivity extends BaseActivity {
	LinearLayout ly_main;
	DicomView dcmView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dicom);
		ly_main = (LinearLayout)findViewById(R.id.ly_main);
		dcmView = new DicomView(this);
		dcmView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		ly_main.addView(dcmView);
		dcmView.Init();
	}
	
	

}
