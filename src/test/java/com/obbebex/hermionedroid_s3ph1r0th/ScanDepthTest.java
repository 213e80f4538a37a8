package com.obbebex.hermionedroid_s3ph1r0th;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import probe.ProbeStandIn;

/** Dragging the side ruler sets the depth within the probe's limits, tapping a band the focus. */
public class ScanDepthTest extends AppTestBase {
	View ruler;

	@Test
	public void rulerDragSetsDepthAndTapSetsFocus() throws Exception {
		ctx.getSharedPreferences("DEVICE_SETTING", 0).edit().putInt("Depth", 10).putInt("FL", 5).commit();
		TestActivity scan = openScan();
		java.lang.reflect.Field f = TestActivity.class.getDeclaredField("mSideRuler");
		f.setAccessible(true);
		ruler = (View) f.get(scan);
		waitFor(() -> probe.framesSent() > 3 && meanGrey(scanImage(scan)) > 0, 10000);
		double grey10 = meanGrey(scanImage(scan));

		// 80 px a step: two steps deeper
		drag(300, 130);
		waitFor(() -> probe.depth() == 12 && GlobalVars.depth == 12, 5000);
		assertEquals(12, u16(lastPacket(ProbeStandIn.FPGA, 257).body(), 2));

		// the band of 6.5-7 cm sets the focus to 7 cm
		float band = GlobalVars.totlen / 24;
		tap(GlobalVars.pixel_start + 13.5f * band);
		waitFor(() -> probe.focalLength() == 7 && GlobalVars.fl == 7, 5000);

		// far up: the probe's deepest, 20 cm
		drag(900, 0);
		drag(900, 0);
		waitFor(() -> probe.depth() == 20 && GlobalVars.depth == 20, 5000);
		long sent = probe.framesSent();
		waitFor(() -> probe.framesSent() > sent + 3, 5000);
		assertNotEquals(grey10, meanGrey(scanImage(scan)), 1.0);
	}

	// the screen draws the ruler after each touch; the ruler sends from its onDraw
	void touch(int action, float y) {
		long t = SystemClock.uptimeMillis();
		ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
		ruler.draw(new Canvas(Bitmap.createBitmap(ruler.getWidth(), ruler.getHeight(), Bitmap.Config.ARGB_8888)));
		idle();
	}

	void drag(float y0, float y1) {
		touch(MotionEvent.ACTION_DOWN, y0);
		for (int i = 1; i <= 20; i++)
			touch(MotionEvent.ACTION_MOVE, y0 + (y1 - y0) * i / 20);
		touch(MotionEvent.ACTION_UP, y1);
	}

	void tap(float y) {
		touch(MotionEvent.ACTION_DOWN, y);
		touch(MotionEvent.ACTION_UP, y);
	}
}
