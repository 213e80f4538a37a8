package com.obbebex.hermionedroid_s3ph1r0th;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import probe.ProbeStandIn;

/** Starts the probe stand-in, points the app's settings at it and drives the app from InitActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ProbeStandIn probe;
	protected Context ctx;

	@Before
	public void startProbe() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		probe = new ProbeStandIn();
		probe.start(0, 0, 0);
		ctx.getSharedPreferences("hermione", 0).edit()
				.putString("controlIP", "127.0.0.1").putString("dataIP", "127.0.0.1")
				.putInt("controlPort", probe.controlPort()).putInt("dataPort", probe.dataPort()).commit();
		ctx.getSharedPreferences("SERVER_SETTING", 0).edit()
				.putString("DicomServerURL", "127.0.0.1").putInt("DicomServerPort", 1)
				.putString("WorkServerURL", "127.0.0.1").putInt("WorkServerPort", 1).commit();
		// static state of an earlier test's app must not leak into this one
		GlobalVars.dao = null;
		GlobalVars.appInfo = null;
	}

	@After
	public void stopProbe() {
		probe.stop();
	}

	/** Launches the app as the launcher does and returns the screen InitActivity routes to. */
	protected <T extends Activity> T start(Class<T> expected) {
		Activity init = Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		return follow(init, expected);
	}

	/** Follows the next activity that {@code from} started; it must be of class {@code expected}. */
	protected <T extends Activity> T follow(Activity from, Class<T> expected) {
		idle();
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !expected.getName().equals(next.getComponent().getClassName()))
			throw new AssertionError("expected " + expected.getSimpleName() + " but got " + next);
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (threads of the app post to it). */
	protected void waitFor(BooleanSupplier cond, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			idle();
			Thread.sleep(20);
		}
		idle();
	}

	/** Walks FirstActivity to its form, fills it in and presses Next. */
	protected FirstActivity fillForm(String org, String serial, String pw, String cfpw, String email) {
		FirstActivity first = start(FirstActivity.class);
		first.findViewById(R.id.btn_page1).performClick();
		first.findViewById(R.id.chk_terms).performClick();
		first.findViewById(R.id.chk_conditions).performClick();
		int[] ids = { R.id.edt_org, R.id.edt_serial, R.id.edt_passwd, R.id.edt_cfpasswd, R.id.edt_email };
		String[] values = { org, serial, pw, cfpw, email };
		for (int i = 0; i < ids.length; i++)
			((EditText) first.findViewById(ids[i])).setText(values[i]);
		first.findViewById(R.id.btn_page3).performClick();
		idle();
		return first;
	}

	/** Waits out the countdown on FirstActivity's last page, confirms, and returns the LoginActivity opened. */
	protected LoginActivity confirm(FirstActivity first) throws InterruptedException {
		Button confirm = first.findViewById(R.id.btn_confirm);
		waitFor(confirm::isEnabled, 15000);
		confirm.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.d_btn_ok).performClick();
		return follow(first, LoginActivity.class);
	}
}
