package com.obbebex.hermionedroid_s3ph1r0th;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;

import probe.ProbeStandIn;

/** Losing the probe shows "not ready" and RECONNECT, which reconnects; alarms show their caution. */
public class ScanReconnectTest extends AppTestBase {
	@Test
	public void probeLossReconnectAndAlarm() throws Exception {
		TestActivity scan = openScan();
		waitFor(() -> probe.framesSent() > 3, 10000);

		// Alarm 3 brings up the fan caution text.
		probe.sendAlarm(3);
		waitFor(() -> dialogText().contains(ctx.getString(R.string.DLG_MSG_CAUTION_FAN)), 5000);

		int control = probe.controlPort(), data = probe.dataPort();
		probe.stop();
		// The longer wait allows time for the app to notice the lost connection.
		waitFor(() -> dialogText().contains(ctx.getString(R.string.DLG_MSG_NOTREADY)), 20000);
		View ready = scan.findViewById(R.id.btn_ready);
		assertEquals(View.VISIBLE, ready.getVisibility());
		assertEquals(View.GONE, scan.findViewById(R.id.btn_live).getVisibility());
		assertFalse(GlobalVars.isLive);

		probe = new ProbeStandIn();
		probe.start(control, data, 0);
		ready.performClick();
		// After RECONNECT the probe is ready but not live; frames resume only after Live is
		// pressed.
		waitFor(() -> ready.getVisibility() == View.GONE && GlobalVars.isReady, 10000);
		scan.findViewById(R.id.btn_live).performClick();
		waitFor(() -> probe.isLive() && probe.framesSent() > 3, 10000);
	}
}
