package com.obbebex.hermionedroid_s3ph1r0th;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.view.View;

import com.obbebex.android.hermione.socket.packets.FrameData;

import org.junit.Test;

import probe.ProbeStandIn;

/** Live / Freeze by the button, by the probe's key and by leaving the screen. */
public class ScanLiveTest extends AppTestBase {
	@Test
	public void liveButtonProbeKeyAndPauseFreezeAndResume() throws Exception {
		TestActivity scan = openScan();
		waitFor(() -> probe.framesSent() > 3 && meanGrey(scanImage(scan)) > 0, 10000);
		View live = scan.findViewById(R.id.btn_live);

		live.performClick();
		waitFor(() -> !probe.isLive(), 5000);
		// Freezing sends DEVICE code 2 with 0 at offset 2.
		assertEquals(0, u16(lastPacket(ProbeStandIn.DEVICE, 2).body(), 2));
		assertFalse(GlobalVars.isLive);
		assertEquals(View.VISIBLE, scan.findViewById(R.id.ly_progress).getVisibility());
		assertEquals(View.VISIBLE, scan.findViewById(R.id.btn_show_mesure).getVisibility());
		// Frozen: the TGC and range sliders are disabled, measuring is offered and recording is
		// hidden.
		assertFalse(scan.findViewById(R.id.seek_1).isEnabled());
		assertFalse(scan.findViewById(R.id.seek_drange).isEnabled());
		assertEquals(View.GONE, scan.findViewById(R.id.btn_record).getVisibility());
		// a frame still in flight from the probe is not drawn over the kept one
		Bitmap kept = scanImage(scan).copy(Bitmap.Config.ARGB_8888, false);
		// A blank frame shaped like the last shown one; if it were drawn, the bitmap would differ
		// from the kept copy.
		FrameData late = new FrameData();
		late.bdata = new byte[scan.snapData.bdata.length];
		late.Scanlines = scan.snapData.Scanlines;
		late.Samples = scan.snapData.Samples;
		// Fed straight to the handler the socket would call, as a frame still in flight would be.
		scan.imagePacketRecievedByte(late, 0);
		assertTrue(kept.sameAs(scanImage(scan)));

		// Taken before Live so that the wait needs fresh frames after resuming.
		long sent = probe.framesSent();
		live.performClick();
		waitFor(() -> probe.isLive() && probe.framesSent() > sent + 3, 5000);
		assertTrue(GlobalVars.isLive);
		assertEquals(View.GONE, scan.findViewById(R.id.ly_progress).getVisibility());
		assertTrue(scan.findViewById(R.id.seek_1).isEnabled());

		// Each key event from the probe flips the state, so two events end live again.
		probe.sendKeyEvent();
		waitFor(() -> !probe.isLive() && !GlobalVars.isLive, 5000);
		probe.sendKeyEvent();
		waitFor(() -> probe.isLive() && GlobalVars.isLive, 5000);

		// Pausing the screen freezes it just as the Live button does.
		scanController.pause();
		waitFor(() -> !probe.isLive() && !GlobalVars.isLive, 5000);
	}
}
