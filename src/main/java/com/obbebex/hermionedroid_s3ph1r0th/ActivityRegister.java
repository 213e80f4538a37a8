package com.obbebex.hermionedroid_s3ph1r0th;

import android.app.Activity;

import java.util.ArrayList;

/**
 * The open activities (GlobalVars.am), so that all of them can be finished at once. The scan
 * screen registers itself as the main one; any other screen opened over it sets
 * GlobalVars.isActMgr, which the scan screen checks and clears on its next resume.
 */
public class ActivityRegister {
	private final ArrayList<Activity> activities = new ArrayList<Activity>();
	private Activity mainActivity;

	public void addActivity(Activity a) {
		addActivity(a, false);
	}

	public synchronized void addActivity(Activity a, boolean isMain) {
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (activities.get(i).isFinishing() || activities.get(i).isDestroyed()) activities.remove(i);
		}
		if (isMain) mainActivity = a;
		else if (activities.contains(mainActivity)) GlobalVars.isActMgr = true;
		activities.add(a);
	}

	public synchronized void finishAllActivity() {
		for (Activity a : activities) {
			if (!a.isFinishing()) a.finish();
		}
		activities.clear();
		mainActivity = null;
	}
}
