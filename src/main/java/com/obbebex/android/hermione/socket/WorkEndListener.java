/*
 * Callback that receives an integer shutdown code when work ends.
 */
package com.obbebex.android.hermione.socket;

public interface WorkEndListener {
	void WorkEnd(int shutdown);
}
