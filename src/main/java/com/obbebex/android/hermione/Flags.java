package com.obbebex.android.hermione;

/**
 * Holds one app-wide state value. Access is synchronized so threads see the latest value.
 */
public class Flags {

	public static final int STATE_INIT = -1;	// - initial flag state
	public static final int STATE_LIVE_UNASSINGED = 0;	// - Live accessible
	public static final int STATE_FREEZE_UNASSIGNED = 1;	// - Freeze accessible
	public static final int STATE_LIVE_ASSIGNED = 2;	// - Live not accessible (live busy)
	public static final int STATE_FREEZE_ASSIGNED = 3;	// - Freeze not accessible (freeze busy)
	
	/**
	 * Stays STATE_INIT until someone sets it.
	 */
	private static int currentState=STATE_INIT;
	
	public synchronized static int getCurrentState() {
		return currentState;
	}
	
	public synchronized static void setCurrentState(int currentState) {
		Flags.currentState = currentState;
	}
}
