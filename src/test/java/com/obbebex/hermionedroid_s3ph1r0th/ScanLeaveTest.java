/*
 * Walks the Back key through the scan screen. The first press only hides the open TGC panel, the
 * second raises the leave dialog, and its OK finishes the screen. After the lifecycle is run to
 * destroy, the test checks that the probe stopped streaming, the control socket is cleared, and
 * the seeded depth and gain plus the preset list are in the prefs.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import probe.ProbeStandIn;

/** Back closes an open panel, then asks; OK saves the settings and presets and closes the probe session. */
public class ScanLeaveTest extends AppTestBase {
	@Test
	public void backClosesPanelThenLeaveSavesAndCloses() throws Exception {
		ctx.getSharedPreferences("DEVICE_SETTING", 0).edit().putInt("Depth", 14).putInt("Gain", 90).commit();
		TestActivity scan = openScan();
		// frames close the "starting the scan" progress
		waitFor(() -> probe.isLive() && dialogText().isEmpty(), 10000);

		scan.findViewById(R.id.btn_show_tgc).performClick();
		idle();
		View tgc = scan.findViewById(R.id.ly_tgc);
		assertEquals(View.VISIBLE, tgc.getVisibility());
		scan.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(View.GONE, tgc.getVisibility());
		// No dialog: a Back that closes a panel must not also ask to leave.
		assertEquals("", dialogText());

		scan.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(dialogText().startsWith(ctx.getString(R.string.DLG_TITLE_LEAVE)));
		ShadowDialog.getLatestDialog().findViewById(R.id.d_btn_ok).performClick();
		waitFor(() -> scan.isFinishing(), 5000);
		// Finishing alone does not run the remaining callbacks under Robolectric, so the
		// controller drives them by hand.
		scanController.pause().stop().destroy();

		waitFor(() -> lastPacket(ProbeStandIn.DEVICE, 5) != null, 5000);
		// The same DEVICE code 2 packet with 0 at offset 2 that the Live button sends to freeze in
		// ScanLiveTest.
		assertEquals(0, u16(lastPacket(ProbeStandIn.DEVICE, 2).body(), 2));
		assertFalse(probe.isLive());
		assertNull(GlobalVars.controlSocket);
		SharedPreferences saved = ctx.getSharedPreferences("DEVICE_SETTING", 0);
		assertEquals(14, saved.getInt("Depth", 0));
		assertEquals(90, saved.getInt("Gain", 0));
		// Three brackets: the presets are stored as a three-level nested list, the same depth that
		// arrPreset.get(0).get(0).get(1) reads in ScanPresetTest.
		assertTrue(ctx.getSharedPreferences("Preset", 0).getString("PresetData", "").startsWith("[[["));
	}
}
