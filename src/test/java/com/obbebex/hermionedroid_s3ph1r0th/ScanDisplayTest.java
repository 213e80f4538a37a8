/*
 * Checks that the display-only controls on the scan screen change the picture's mean grey while
 * sending nothing to the probe. The first test uses the tablet layout's sliders, arrows and
 * gray-map buttons; the second reaches the same controls through the phone layout's quick-settings
 * pager. Each reading comes from nextGrey, which waits for newer frames so the picture already
 * reflects the setting just changed.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.annotation.Config;

import probe.ProbeStandIn;

/** Brightness, contrast and gray map change the picture locally, with no packet to the probe. */
public class ScanDisplayTest extends AppTestBase {
	@Test
	@Config(qualifiers = "xlarge-land")
	public void brightnessContrastAndGammaChangeTheImage() throws Exception {
		TestActivity scan = openScan();
		waitFor(() -> probe.framesSent() > 3 && meanGrey(scanImage(scan)) > 0, 10000);
		// Counted before any change; the final assertEquals proves that no FPGA packet was sent by
		// any of these controls.
		int packets = fpgaPackets();
		double plain = nextGrey(scan);

		slide((SeekBar) scan.findViewById(R.id.seek_bright), 80);
		// The asserted values fit brightness = progress - 50 (80 gives 30) and contrast = 0.5 +
		// progress / 100 (20 gives 0.7); the left arrow then takes brightness down by one.
		assertEquals(30, GlobalVars.bright);
		double bright = nextGrey(scan);
		scan.findViewById(R.id.bright_left).performClick();
		assertEquals(29, GlobalVars.bright);
		slide((SeekBar) scan.findViewById(R.id.seek_contrast), 20);
		assertEquals(0.7f, GlobalVars.contrast, 1e-6);
		double flat = nextGrey(scan);

		scan.findViewById(R.id.btn_graymap).performClick();
		assertEquals(View.VISIBLE, scan.findViewById(R.id.flipper_03).getVisibility());
		scan.findViewById(R.id.btn_gamma_2).performClick();
		// Gamma buttons only set GlobalVars; gamma_3 also sets the sigmoid, checked next.
		assertEquals(2.0f, GlobalVars.gamma, 0);
		double gamma2 = nextGrey(scan);
		scan.findViewById(R.id.btn_gamma_3).performClick();
		assertEquals(1.5f, GlobalVars.gamma, 0);
		assertEquals(7.4f, GlobalVars.sigmoid, 0);
		double gamma3 = nextGrey(scan);
		// Every comparison uses a margin, because the mean drifts slightly from frame to frame
		// even with nothing changed.
		assertTrue(bright > plain + 1);
		assertNotEquals(bright, flat, 0.1);
		// Gamma 2.0 darkens the picture relative to the low-contrast one; gamma 1.5 with the
		// sigmoid lifts it back above the gamma 2.0 reading.
		assertTrue(gamma2 < flat - 0.1);
		assertTrue(gamma3 > gamma2 + 0.1);
		assertEquals(packets, fpgaPackets());
	}

	@Test
	public void phonePagerBrightnessAndContrast() throws Exception {
		TestActivity scan = openScan();
		waitFor(() -> probe.framesSent() > 3 && meanGrey(scanImage(scan)) > 0, 10000);
		double plain = nextGrey(scan);
		scan.findViewById(R.id.btn_qsetting).performClick();
		// Lets the pager's layout settle, so its page views, including seek_bright, can be found.
		idle();
		// the pager's page flipper_01
		slide((SeekBar) scan.findViewById(R.id.seek_bright), 70);
		assertEquals(20, GlobalVars.bright);
		scan.findViewById(R.id.contrast_right).performClick();
		// Starting from contrast 1.0, one right-arrow step gives 1.01.
		assertEquals(1.01f, GlobalVars.contrast, 1e-6);
		double brighter = nextGrey(scan);
		assertTrue(brighter > plain + 1);
	}

	int fpgaPackets() {
		return (int) probe.received().stream().filter(c -> c.type() == ProbeStandIn.FPGA).count();
	}

	// mean grey once a few more frames are on screen
	double nextGrey(TestActivity scan) throws InterruptedException {
		// Taken first so that the wait needs frames produced after the change, not frames already
		// counted.
		long sent = probe.framesSent();
		waitFor(() -> probe.framesSent() > sent + 3, 5000);
		return meanGrey(scanImage(scan));
	}
}
