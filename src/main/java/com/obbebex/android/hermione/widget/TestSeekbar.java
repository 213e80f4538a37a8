/*
 * Plain View subclass with only a context constructor and no drawing.
 */
package com.obbebex.android.hermione.widget;

import android.content.Context;
import android.view.View;

public class TestSeekbar extends View {

	public TestSeekbar(Context context) {
		super(context);
	}
	
}
