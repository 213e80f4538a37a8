/*
 * Saves two presets from the tablet layout's preset panel, each with its own gain and gamma. It
 * then loads each one back and checks the values, the slider position, the packets and the
 * picture. Finally it clears the in-memory list and starts the hub to show the presets are read
 * back from the "Preset" prefs. The helpers share the scan field, so openScan must run before any
 * of them.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import probe.ProbeStandIn;

/** Presets saved under a name to the "Preset" prefs, loaded back (values, controls, probe) and kept over a restart. */
@Config(qualifiers = "xlarge-land")
public class ScanPresetTest extends AppTestBase {
	/**
	 * Set once by the test and used by save, choose and nextGrey.
	 */
	TestActivity scan;

	@Test
	public void saveTwoPresetsAndLoadThemBack() throws Exception {
		scan = openScan();
		// Waiting for no dialog keeps the start-up progress from being mistaken for a preset
		// dialog.
		waitFor(() -> probe.framesSent() > 3 && dialogText().isEmpty(), 10000);

		slide((SeekBar) scan.findViewById(R.id.seek_gain), 40);
		scan.findViewById(R.id.btn_graymap).performClick();
		scan.findViewById(R.id.btn_gamma_2).performClick();
		// Slot 1 holds slider 40 with gamma 2.0; slot 2 below holds slider 80 with gamma_1.
		save(1, "Liver");
		assertEquals("Preset Liver saved.", ShadowToast.getTextOfLatestToast());
		slide((SeekBar) scan.findViewById(R.id.seek_gain), 80);
		scan.findViewById(R.id.btn_graymap).performClick();
		scan.findViewById(R.id.btn_gamma_1).performClick();
		save(2, "Cardiac");
		String saved = ctx.getSharedPreferences("Preset", 0).getString("PresetData", "");
		// The saved JSON carries both names, so both presets were written to the prefs.
		assertTrue(saved.contains("\"name\":\"Liver\"") && saved.contains("\"name\":\"Cardiac\""));

		choose(R.id.rdo_user1);
		// 40 on the 0..100 slider is 102 (40 * 255 / 100); loading sets the variable, moves the
		// slider back to 40 and sends settings packet 263.
		assertEquals(102, GlobalVars.gain);
		assertEquals(2.0f, GlobalVars.gamma, 0);
		assertEquals(40, ((SeekBar) scan.findViewById(R.id.seek_gain)).getProgress());
		waitFor(() -> probe.gain() == 102, 5000);
		assertNotNull(lastPacket(ProbeStandIn.FPGA, 263));
		double liver = nextGrey();
		choose(R.id.rdo_user2);
		// Slot 2 was saved with gamma_1, which the preset gives back as 1.6, together with gain
		// 204 (80% of 255).
		assertEquals(1.6f, GlobalVars.gamma, 0);
		waitFor(() -> probe.gain() == 204, 5000);
		assertNotEquals(liver, nextGrey(), 0.5);

		// a restart loads the presets from the prefs
		GlobalVars.arrPreset = new ArrayList<>();
		// Starting the hub refills the cleared list from the Preset prefs; indices 1 and 2 of the
		// innermost list are user slots 1 and 2.
		start(LoginActivity.class);
		assertEquals("Liver", GlobalVars.arrPreset.get(0).get(0).get(1).name);
		assertEquals(204, GlobalVars.arrPreset.get(0).get(0).get(2).gain);
	}

	void save(int slot, String name) {
		scan.findViewById(R.id.btn_preset).performClick();
		scan.findViewById(R.id.btn_save_preset).performClick();
		// Index 0 is unused, so the slot numbers 1 and 2 index the dialog's two buttons directly.
		int[] slots = { 0, R.id.d_btn_user1, R.id.d_btn_user2 };
		ShadowDialog.getLatestDialog().findViewById(slots[slot]).performClick();
		// The slot button opens a second dialog, the name editor, which is now the latest one.
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.d_edt_content)).setText(name);
		edit.findViewById(R.id.d_btn_ok).performClick();
		idle();
	}

	void choose(int id) {
		scan.findViewById(R.id.btn_preset).performClick();
		// The preset panel must show 300C as the probe type each time it opens.
		assertEquals("300C", ((TextView) scan.findViewById(R.id.txt_prestype)).getText().toString());
		scan.findViewById(id).performClick();
		idle();
	}

	double nextGrey() throws InterruptedException {
		long sent = probe.framesSent();
		// Taken after the change so that the mean comes from frames drawn with the loaded preset.
		waitFor(() -> probe.framesSent() > sent + 3, 5000);
		return meanGrey(scanImage(scan));
	}
}
