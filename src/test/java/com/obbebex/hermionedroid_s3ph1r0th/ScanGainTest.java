/*
 * Seeds gain 64 and opens the scan screen. It then moves the gain slider and left arrow in the
 * phone layout's quick-settings pager, checking the probe's gain, the FPGA code 284 packet, the
 * displayed percent and the brighter picture.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import static org.junit.Assert.*;

import android.widget.SeekBar;

import org.junit.Test;

import probe.ProbeStandIn;

/** The gain slider and arrows (phone layout) send WriteGAIN and the image follows. */
public class ScanGainTest extends AppTestBase {
	@Test
	public void gainSliderAndArrowsSendGain() throws Exception {
		ctx.getSharedPreferences("DEVICE_SETTING", 0).edit().putInt("Gain", 64).commit();
		TestActivity scan = openScan();
		// Waiting for gain 64 at the probe confirms that the seeded value was sent before the
		// baseline grey is taken.
		waitFor(() -> probe.gain() == 64 && probe.framesSent() > 3 && meanGrey(scanImage(scan)) > 0, 10000);
		double before = meanGrey(scanImage(scan));

		scan.findViewById(R.id.btn_qsetting).performClick();
		idle();
		// Slider 80 gives 204, which is 80% of 255; the left arrow then gives 201, 79% of 255
		// rounded down, shown as 79%.
		slide((SeekBar) scan.findViewById(R.id.seek_gain), 80);
		waitFor(() -> probe.gain() == 204, 5000);
		assertEquals(204, GlobalVars.gain);
		long sent = probe.framesSent();
		waitFor(() -> probe.framesSent() > sent + 3, 5000);
		// Frames counted after the change must arrive before the brighter picture is compared.
		assertTrue(meanGrey(scanImage(scan)) > before + 1);

		scan.findViewById(R.id.gain_left).performClick();
		waitFor(() -> probe.gain() == 201, 5000);
		assertEquals(201, lastPacket(ProbeStandIn.FPGA, 284).body()[3] & 0xff);
		assertEquals("79%", ((android.widget.TextView) scan.findViewById(R.id.txt_gain)).getText().toString());
	}
}
