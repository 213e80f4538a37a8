package com.obbebex.hermionedroid_s3ph1r0th;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;

import probe.ProbeStandIn;

/** Start connects to the probe, opens the scan screen and sends the saved settings. */
public class ScanConnectTest extends AppTestBase {
	@Test
	public void startOpensScanWithSavedSettings() throws Exception {
		// Seeded before openScan so the screen has them when it starts; commit() writes
		// synchronously, so they are in place before the next line.
		ctx.getSharedPreferences("DEVICE_SETTING", 0).edit().putInt("Depth", 12).putInt("Gain", 200)
				.putInt("TGC1", 30).putInt("DR", 60).commit();
		TestActivity scan = openScan();
		waitFor(() -> probe.framesSent() > 5 && meanGrey(scanImage(scan)) > 0, 10000);

		// FPGA code 263 carries depth at offset 2, dynamic range at 6 and the first TGC at 10.
		ProbeStandIn.Cmd set = lastPacket(ProbeStandIn.FPGA, 263);
		assertEquals(12, u16(set.body(), 2));
		assertEquals(60, u16(set.body(), 6));
		// TGC is a percent scaled to 0..2047: 30 * 2047 / 100 = 614 in integer arithmetic.
		assertEquals(30 * 2047 / 100, u16(set.body(), 10));
		// Gain travels alone in FPGA code 284, as the byte at index 3, read unsigned so 200 is not
		// taken as negative.
		assertEquals(200, lastPacket(ProbeStandIn.FPGA, 284).body()[3] & 0xff);
		assertEquals(12, probe.depth());
		assertEquals(200, probe.gain());
		assertTrue(probe.isLive());
	}

	@Test
	public void startWithoutProbeOrWithBusyProbeShowsDialog() throws Exception {
		probe.setBusy(true);
		LoginActivity login = login();
		login.findViewById(R.id.btn_start).performClick();
		waitFor(() -> dialogText().contains(ctx.getString(R.string.DLG_MSG_CONN_ALREADY)), 10000);
		// A null here shows that Start stayed on the hub instead of opening the scan screen.
		assertNull(shadowOf(login).peekNextStartedActivity());

		probe.stop();
		// the Start button takes clicks again 200 ms later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		login.findViewById(R.id.btn_start).performClick();
		waitFor(() -> dialogText().contains(ctx.getString(R.string.DLG_MSG_NOTREADY)), 10000);
		assertNull(shadowOf(login).peekNextStartedActivity());
	}
}
