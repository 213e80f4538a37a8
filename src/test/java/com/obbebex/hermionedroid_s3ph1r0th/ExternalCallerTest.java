/*
 * Plays the part of another app starting a scan. call() sends the RUNMODE 1 intent to
 * InitActivity; the test then builds each next activity by hand from the intent the previous one
 * started for result. It takes two snapshots, presses back and checks the intent sent to the
 * caller class named in the extras. It then hands results back up through LoginActivity to
 * InitActivity, expects the process to be killed with the settings saved, and calls again with the
 * same PatientID.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.obbebex.android.hermione.dao.PatientInformation;
import com.obbebex.android.hermione.dao.SnapshotInformation;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowProcess;

/** Another app starts the scan screen with RUNMODE 1 and gets the captures back. */
public class ExternalCallerTest extends AppTestBase {
	/**
	 * Set by every call(); receiveResult below needs the very intents that were started so the
	 * results reach the right requests.
	 */
	private IntentForResult toLogin, toScan;

	/** The calling app's intent to InitActivity; returns InitActivity and the scan screen it leads to. */
	private Activity[] call(String pid, String name) throws Exception {
		Intent call = new Intent(Intent.ACTION_VIEW).putExtra("RUNMODE", 1).putExtra("PatientID", pid)
				.putExtra("PatientName", name).putExtra("PatientSex", "F").putExtra("PatientBirthDate", "20000101")
				.putExtra("StudyInstanceUID", "1.2.3.4").putExtra("PackageName", "org.caller")
				.putExtra("ActivityName", "org.caller.Result").putExtra("QuestionCode", "Q9");
		// setup() runs create through resume, during which InitActivity starts LoginActivity for a
		// result.
		Activity init = Robolectric.buildActivity(InitActivity.class, call).setup().get();
		toLogin = shadowOf(init).getNextStartedActivityForResult();
		assertEquals(4321, toLogin.requestCode);
		Activity login = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup().get();
		toScan = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(TestActivity.class.getName(), toScan.intent.getComponent().getClassName());
		TestActivity scan = Robolectric.buildActivity(TestActivity.class, toScan.intent).setup().get();
		return new Activity[] { init, login, scan };
	}

	@Test
	public void scanForCallerReturnsCaptures() throws Exception {
		register();
		// Forgets kills recorded by earlier tests, so wasKilled below only sees this test's
		// shutdown.
		ShadowProcess.clearKilledProcesses();

		Activity[] a = call("EXT-1", "Doe^Ann");
		TestActivity scan = (TestActivity) a[2];
		waitFor(() -> scan.snapData != null, 20000);
		for (int n = 1; n <= 2; n++) {
			final int count = n;
			scan.findViewById(R.id.btn_snapshot).performClick();
			waitFor(() -> GlobalVars.dao.getAllSnapshots().size() == count, 20000);
			Thread.sleep(1100); // snapshot files are named by the second
		}
		// Back on the scan screen is what builds the intent with the captures for the caller.
		scan.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		Intent back = shadowOf(scan).getNextStartedActivity();
		assertEquals("org.caller/org.caller.Result", back.getComponent().flattenToString());
		assertEquals("1.2.3.4 Q9", back.getStringExtra("StudyInstanceUID") + " " + back.getStringExtra("QuestionCode"));
		List<String> uris = back.getStringArrayListExtra("file_list");
		List<SnapshotInformation> snaps = GlobalVars.dao.getAllSnapshots();
		// Each snapshot gives two URIs, JPEG then DICOM, so URI i belongs to snapshot i / 2 and i
		// % 2 picks the file: for i = 3, snapshot 1's DICOM file.
		assertEquals(4, uris.size());
		for (int i = 0; i < 4; i++) {
			SnapshotInformation s = snaps.get(i / 2);
			try (InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(uris.get(i)))) {
				assertArrayEquals(Files.readAllBytes(Path.of(i % 2 == 0 ? s.getJpg() : s.getDcm())), in.readAllBytes());
			}
		}
		List<PatientInformation> patients = GlobalVars.dao.getAllPatients();
		// The patient made for the caller is the last one in the list.
		PatientInformation p = patients.get(patients.size() - 1);
		assertEquals("EXT-1 Doe^Ann 1", p.getPatientID() + " " + p.getFirstName() + " " + p.getGender());

		// the result 4321 goes back through LoginActivity to InitActivity, which shuts the app down
		shadowOf(a[1]).receiveResult(toScan.intent,
				shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		// LoginActivity finishes once it has the scan screen's result.
		assertTrue(a[1].isFinishing());
		shadowOf(a[0]).receiveResult(toLogin.intent,
				shadowOf(a[1]).getResultCode(), shadowOf(a[1]).getResultIntent());
		waitFor(() -> ShadowProcess.wasKilled(android.os.Process.myPid()), 20000);
		// Shutdown leaves GlobalVars.dao null and has saved DEVICE_SETTING, which must then hold a
		// DR entry.
		assertTrue(GlobalVars.dao == null && ctx.getSharedPreferences("DEVICE_SETTING", 0).contains("DR"));

		// a second call with the same PatientID finds that patient
		call("EXT-1", "Other^Name");
		// The patient count stays the same and the current patient is the earlier record, even
		// though the name passed differs.
		assertEquals(patients.size(), GlobalVars.dao.getAllPatients().size());
		assertEquals(p.getRecordID(), GlobalVars.patientInfo.getRecordID());
	}
}
