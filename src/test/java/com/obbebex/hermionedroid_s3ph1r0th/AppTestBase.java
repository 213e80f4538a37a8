package com.obbebex.hermionedroid_s3ph1r0th;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.obbebex.android.hermione.dao.ApplicationInformation;
import com.obbebex.android.hermione.socket.ControlSocket;
import com.obbebex.android.hermione.utils.DEFINE;
import com.obbebex.android.hermione.widget.TestScanView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import probe.ProbeStandIn;

/** Starts the probe stand-in, points the app's settings at it and drives the app from InitActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ProbeStandIn probe;
	protected Context ctx;
	/** The scan screen's controller (pause, destroy), set by openScan. */
	protected ActivityController<TestActivity> scanController;

	/** Every scan screen the test opened, however it opened it. */
	private final List<TestActivity> scans = new ArrayList<>();
	private Set<Thread> threadsBefore;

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
		// static state of an earlier test's app must not leak into this one: as in a fresh process,
		// no connection, no scan or review screen, GlobalVars' first-run settings
		GlobalVars.dao = null;
		GlobalVars.appInfo = null;
		GlobalVars.isLogin = false;
		GlobalVars.controlSocket = null;
		GlobalVars.scanThread = null;
		GlobalVars.controlHander = null;
		GlobalVars.scanHanlder = null;
		GlobalVars.isReady = false;
		GlobalVars.MainAlive = false;
		GlobalVars.probetype = -1;
		GlobalVars.isPlayer = false;
		GlobalVars.isLive = false;
		GlobalVars.isRecording = false;
		GlobalVars.lines = 128;
		GlobalVars.samples = 1024;
		DEFINE.FRAME_LENGTH = DEFINE.RECORD_FRAME_SIZE;
		GlobalVars.depth = 17;
		GlobalVars.fl = 8;
		GlobalVars.dr = 72;
		GlobalVars.gain = 128;
		GlobalVars.freqIdx = 2;
		GlobalVars.tgc = new int[] { 52, 59, 63, 65 };
		GlobalVars.bright = 0;
		GlobalVars.contrast = 1f;
		GlobalVars.gamma = 1f;
		GlobalVars.sigmoid = 0f;
		GlobalVars.graymapid = 0;
		GlobalVars.scale = 1f;
		GlobalVars.isZoomed = false;
		GlobalVars.pixel_start = 87;
		GlobalVars.totlen = 340f;
		((Application) ctx).registerActivityLifecycleCallbacks(new ScanScreens());
		threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
	}

	/**
	 * Lets each scan screen's start-up finish (its threads act on whatever connection is current, a
	 * later test's too), closes the scan screen and the app's connection, stops the probe and gives
	 * the app's threads of this test up to 5 s to end, so that what they post lands in this test.
	 */
	@After
	public void stopProbe() throws InterruptedException {
		try {
			for (TestActivity scan : scans)
				waitFor(() -> scan.cnt9997 > 0 || !scan.isFirst, 20000);
		} finally {
			ControlSocket connection = GlobalVars.controlSocket;
			if (scanController != null && !scanController.get().isDestroyed())
				scanController.pause().stop().destroy();
			if (connection != null) {
				connection.setClose(false);
				connection.interrupt();
				connection.join(5000);
			}
			probe.stop();
			long end = System.currentTimeMillis() + 5000;
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (!threadsBefore.contains(t) && t.getName().startsWith("Thread-"))
					while (t.isAlive() && System.currentTimeMillis() < end) {
						idle();
						t.join(20);
					}
			idle();
		}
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

	/** Starts the app on a fresh install and writes a registration with the password "pw". */
	protected void register() {
		start(FirstActivity.class);
		ApplicationInformation info = new ApplicationInformation();
		info.setOrganization("Clinic");
		info.setSerial("S1");
		info.setPasswd("pw");
		info.setEmail("a@b.org");
		GlobalVars.dao.createApplicationInfo(info);
	}

	/** Starts the app on a registered install and logs in with "pw"; returns LoginActivity with Start visible. */
	protected LoginActivity loginRegistered() {
		LoginActivity login = start(LoginActivity.class);
		((EditText) login.findViewById(R.id.edt_pw)).setText("pw");
		login.findViewById(R.id.btn_login).performClick();
		idle();
		return login;
	}

	/** Registers, logs in with the password "pw" and returns LoginActivity with Start visible. */
	protected LoginActivity login() {
		register();
		return loginRegistered();
	}

	/** Registers, logs in and presses Start; returns the scan screen once its start-up has finished. */
	protected TestActivity openScan() throws InterruptedException {
		return openScan(login());
	}

	/** Presses Start on the hub; returns the scan screen once its start-up has finished. */
	protected TestActivity openScan(LoginActivity login) throws InterruptedException {
		// the app gives the probe's data port 150 ms; on a busy machine a user may have to try again
		String notReady = ctx.getString(R.string.DLG_MSG_NOTREADY);
		for (int tries = 1; ; tries++) {
			login.findViewById(R.id.btn_start).performClick();
			waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || dialogText().contains(notReady), 30000);
			if (shadowOf(login).peekNextStartedActivity() != null || tries == 3)
				break;
			ShadowDialog.getLatestDialog().findViewById(R.id.d_btn_ok).performClick();
			// the Start button takes clicks again 200 ms later
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		Intent next = shadowOf(login).getNextStartedActivity();
		if (next == null || !TestActivity.class.getName().equals(next.getComponent().getClassName()))
			throw new AssertionError("expected TestActivity but got " + next + " (" + dialogText() + ")");
		scanController = Robolectric.buildActivity(TestActivity.class, next).setup();
		TestActivity scan = scanController.get();
		// the start-up ends with message 9997: live, or one retry when the probe was not ready
		waitFor(() -> scan.cnt9997 > 0 || !scan.isFirst, 30000);
		return scan;
	}

	/** The picture TestScanView renders the frames into. */
	protected static Bitmap scanImage(TestActivity scan) {
		try {
			java.lang.reflect.Field v = TestActivity.class.getDeclaredField("mScanImageView");
			v.setAccessible(true);
			return frameImage((TestScanView) v.get(scan));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The picture a scan view renders the frames into. */
	protected static Bitmap frameImage(TestScanView view) {
		try {
			java.lang.reflect.Field img = TestScanView.class.getDeclaredField("image");
			img.setAccessible(true);
			return (Bitmap) img.get(view);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The last packet of this type (ProbeStandIn.DEVICE or FPGA) and command code the probe received, or null. */
	protected ProbeStandIn.Cmd lastPacket(int type, int code) {
		ProbeStandIn.Cmd last = null;
		for (ProbeStandIn.Cmd c : probe.received())
			if (c.type() == type && c.code() == code)
				last = c;
		return last;
	}

	/** Little-endian unsigned 16-bit value in a packet body. */
	protected static int u16(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
	}

	/** Mean grey level (0..255) of a picture. */
	protected static double meanGrey(Bitmap b) {
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		long sum = 0;
		for (int p : px)
			sum += ((p >> 16 & 255) + (p >> 8 & 255) + (p & 255)) / 3;
		return sum / (double) px.length;
	}

	/** Title and text of the app's latest dialog if it is showing, else "". */
	protected static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing() || d.findViewById(R.id.d_txt_title) == null)
			return "";
		TextView content = d.findViewById(R.id.d_txt_content);
		return ((TextView) d.findViewById(R.id.d_txt_title)).getText() + ": "
				+ (content == null ? "" : content.getText().toString().trim());
	}

	/** Clicks the view and runs what it posted. */
	protected void click(View v) {
		v.performClick();
		idle();
	}

	/** The text of the app's latest dialog. */
	protected static String message() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.d_txt_content)).getText().toString().trim();
	}

	/** Clicks v: exactly one new dialog shows, saying msg. */
	protected void refused(View v, String msg) {
		int n = ShadowDialog.getShownDialogs().size();
		click(v);
		assertEquals(n + 1, ShadowDialog.getShownDialogs().size());
		assertEquals(msg, message());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Lays the list out on a 480x2000 screen and returns its row i. */
	protected static View row(ListView l, int i) {
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, 2000);
		return l.getChildAt(i);
	}

	/** Drags the slider's thumb to {@code progress} as a finger would (it must be laid out). */
	protected void slide(SeekBar bar, int progress) {
		float w = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		float x = bar.getPaddingLeft() + w * (progress - bar.getMin()) / (bar.getMax() - bar.getMin());
		float y = bar.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		if (bar.getProgress() != progress)
			throw new AssertionError("slider at " + bar.getProgress() + ", not " + progress);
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

	/** Collects the scan screens the test creates. */
	private class ScanScreens implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityCreated(Activity a, Bundle saved) {
			if (a instanceof TestActivity)
				scans.add((TestActivity) a);
		}

		@Override
		public void onActivityStarted(Activity a) {
		}

		@Override
		public void onActivityResumed(Activity a) {
		}

		@Override
		public void onActivityPaused(Activity a) {
		}

		@Override
		public void onActivityStopped(Activity a) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity a, Bundle out) {
		}

		@Override
		public void onActivityDestroyed(Activity a) {
		}
	}
}
