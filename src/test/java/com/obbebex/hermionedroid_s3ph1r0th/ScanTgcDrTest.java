/*
 * Seeds dynamic range 72 and opens the scan screen on the tablet layout. It moves the first TGC
 * slider and the second TGC arrow, checking the probe and the FPGA code 280 packet, then moves the
 * dynamic-range slider and arrow, checking code 265. After each change it compares the mean grey
 * of newer frames.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import static org.junit.Assert.*;

import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.annotation.Config;

import probe.ProbeStandIn;

/** TGC and dynamic range on the tablet layout: sliders and arrows send WriteDTGC / WriteDR. */
@Config(qualifiers = "xlarge-land")
public class ScanTgcDrTest extends AppTestBase {
	@Test
	public void tgcAndDynamicRangeSlidersAndArrows() throws Exception {
		ctx.getSharedPreferences("DEVICE_SETTING", 0).edit().putInt("DR", 72).commit();
		TestActivity scan = openScan();
		waitFor(() -> probe.framesSent() > 3 && meanGrey(scanImage(scan)) > 0, 10000);
		double before = meanGrey(scanImage(scan));

		slide((SeekBar) scan.findViewById(R.id.seek_1), 90);
		scan.findViewById(R.id.tgc2_right).performClick();
		// Read back rather than assumed, so the test does not depend on the arrow's step size.
		int tgc2 = GlobalVars.tgc[1];
		waitFor(() -> probe.tgc()[0] == 90 && probe.tgc()[1] == tgc2, 5000);
		byte[] dtgc = lastPacket(ProbeStandIn.FPGA, 280).body();
		// TGC sends percents scaled to 0..2047: 90 * 2047 / 100 = 1842 at offset 4, with the
		// second band at offset 6.
		assertEquals(90 * 2047 / 100, u16(dtgc, 4));
		assertEquals(tgc2 * 2047 / 100, u16(dtgc, 6));
		long sent = probe.framesSent();
		waitFor(() -> probe.framesSent() > sent + 3, 5000);
		double brighter = meanGrey(scanImage(scan));
		assertTrue(brighter > before + 1);

		// Slider progress 2 gives 42 and one right arrow gives 48, which fits steps of 6; both
		// differ from the seeded 72.
		slide((SeekBar) scan.findViewById(R.id.seek_drange), 2);
		waitFor(() -> probe.dr() == 42, 5000);
		scan.findViewById(R.id.dr_right).performClick();
		waitFor(() -> probe.dr() == 48 && GlobalVars.dr == 48, 5000);
		// Dynamic range travels in FPGA code 265 at offset 2.
		assertEquals(48, u16(lastPacket(ProbeStandIn.FPGA, 265).body(), 2));
		long sent2 = probe.framesSent();
		waitFor(() -> probe.framesSent() > sent2 + 3, 5000);
		// frame to frame the mean moves by less than 0.001
		assertNotEquals(brighter, meanGrey(scanImage(scan)), 0.1);
	}
}
