/*
 * Drives LoginActivity's hub through its password check, password recovery, storage figures,
 * moving old patient folders at login and quitting with back. hub() starts FirstActivity so the
 * database exists, writes an ApplicationInformation row straight into it, and starts LoginActivity
 * again to read it. Other tests go through the shared helpers register, loginRegistered, fillForm
 * and confirm. loggedOut clears the static GlobalVars.isLogin before each test, so no login is
 * left over from another test.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.obbebex.hermionedroid_s3ph1r0th.RegistrationTest.dialogTitle;
import static com.obbebex.hermionedroid_s3ph1r0th.RegistrationTest.shown;
import static com.obbebex.hermionedroid_s3ph1r0th.RegistrationTest.text;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obbebex.android.hermione.dao.ApplicationInformation;
import com.obbebex.android.hermione.dao.SnapshotInformation;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

public class LoginTest extends AppTestBase {
	@Before
	public void loggedOut() {
		GlobalVars.isLogin = false;
	}

	/** A registration written straight into the database, then the app started again. */
	private LoginActivity hub() {
		// GlobalVars.dao is used right after, so FirstActivity has to run first.
		start(FirstActivity.class);
		ApplicationInformation info = new ApplicationInformation();
		info.setOrganization("Vet East");
		info.setSerial("SN-3003");
		info.setPasswd("east3");
		info.setEmail("east@vet.org");
		GlobalVars.dao.createApplicationInfo(info);
		return start(LoginActivity.class);
	}

	private String file(String name, int mb) throws Exception {
		File f = new File(ctx.getFilesDir(), name);
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			// mb << 20 gives the size in bytes: 3 becomes 3,145,728; setLength makes a file of
			// that length without writing data.
			r.setLength(mb << 20);
		}
		return f.getPath();
	}

	@Test
	public void onlyTheRegisteredPasswordLogsIn() throws Exception {
		LoginActivity login = confirm(fillForm("Vet South", "SN-2002", "south2", "south2", "front@south.org"));
		EditText pw = login.findViewById(R.id.edt_pw);
		pw.setText("north1");
		login.findViewById(R.id.btn_login).performClick();
		// A wrong password shows the failure dialog and keeps the logged-in panel hidden.
		assertEquals("Login failed", dialogTitle());
		assertEquals(View.GONE, shown(login, R.id.ly_loggedin));

		// Lets 300 ms of main-looper time pass before the second try.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		pw.setText("south2");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(View.VISIBLE, shown(login, R.id.ly_loggedin));
		assertEquals(View.GONE, shown(login, R.id.ly_login));

		// the built-in clinician account keeps its password only as a salted hash
		assertNotEquals("admin", GlobalVars.dao.getClinician("admin").getPassword());
		// The check hashes the given password and compares it with the stored hash; the
		// registration password is no clinician password.
		assertTrue(GlobalVars.dao.authenticateClinican("admin", "admin"));
		assertFalse(GlobalVars.dao.authenticateClinican("admin", "south2"));
	}

	/** Fills the forgotten-password dialog and returns the text of the dialog that answers. */
	private String findPassword(LoginActivity login, String serial, String email) {
		login.findViewById(R.id.txt_findpasswd).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.d_edt_serial)).setText(serial);
		((EditText) d.findViewById(R.id.d_edt_email)).setText(email);
		d.findViewById(R.id.d_btn_ok).performClick();
		idle();
		// The answer comes in a new dialog, so the latest dialog is read again after idle().
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.d_txt_content)).getText().toString();
	}

	@Test
	public void forgottenPasswordNeedsSerialAndEmail() {
		LoginActivity login = hub();
		// A correct serial with the wrong e-mail is refused; only the pair that was stored reveals
		// the password.
		assertEquals("\nThe serial number or e-mail address does not match.\n",
				findPassword(login, "SN-3003", "west@vet.org"));
		assertEquals("\nYour password is \"east3\".\n", findPassword(login, "SN-3003", "east@vet.org"));
	}

	@Test
	public void storageFiguresCountTheAppsFiles() throws Exception {
		// With ShadowStatFs's 4096-byte blocks, 2^19 available blocks make 2 GiB, shown as "2.00
		// GB".
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		start(FirstActivity.class);
		SnapshotInformation snap = new SnapshotInformation();
		snap.setPath(file("a.hcp", 3));
		snap.setJpg(file("a.jpg", 1));
		snap.setDate("2024-05-01 10:00:00");
		snap.setPatientRecordID(1L);
		GlobalVars.dao.createSnapshotInfo(snap);
		SendItem dcm = new SendItem();
		dcm.setPID("1");
		dcm.setPath(file("a.dcm", 2));
		dcm.setStatus("false");
		dcm.setStudyID("1.2.3");
		GlobalVars.dao.createSendlist(dcm);
		LoginActivity login = hub();
		assertEquals("Free space: 2.00 GB", text(login, R.id.txt_freespace));
		// Used space is the snapshot, its JPEG and the send-list file: 3 + 1 + 2 = 6 MB.
		assertEquals("Used space: 6 MB", text(login, R.id.txt_usedspace));
		// usedRatio is used over used plus free, both in MB: 6 / (6 + 2048).
		assertEquals(6.0 / (6 + 2048), login.useView.usedRatio, 1e-6);
	}

	@Test
	public void loginMovesOldPatientFoldersAndKeepsTheFiles() throws Exception {
		register();
		long id = GlobalVars.dao.getAllPatients().get(0).getRecordID();
		// The old layout keeps a patient's files in a folder named after its record ID.
		File old = new File(ctx.getFilesDir(), id + "/b.hcp");
		old.getParentFile().mkdirs();
		Files.write(old.toPath(), new byte[1000]);
		SnapshotInformation snap = new SnapshotInformation();
		snap.setPath(old.getPath());
		snap.setDate("2024-05-01 10:00:00");
		snap.setPatientRecordID(id);
		GlobalVars.dao.createSnapshotInfo(snap);
		// Where login is expected to move the file: straight into the files directory.
		File moved = new File(ctx.getFilesDir(), "b.hcp");
		// the old folder stays, so the second login copies each moved file onto itself
		for (int n = 0; n < 2; n++) {
			loginRegistered();
			// mDlg stays up while files are moved; the database and file checks wait until it
			// closes.
			waitFor(() -> !LoginActivity.mDlg.isShowing(), 10000);
			assertEquals(moved.getPath(), GlobalVars.dao.getSnapshots("" + id).get(0).getPath());
			assertEquals(1000, moved.length());
		}
	}

	@Test
	public void backOnTheHubSavesSettingsAndQuits() throws Exception {
		LoginActivity login = hub();
		// Back on the hub asks to quit before anything is saved.
		login.onBackPressed();
		assertEquals("Quit", dialogTitle());
		ShadowDialog.getLatestDialog().findViewById(R.id.d_btn_ok).performClick();
		waitFor(() -> ShadowProcess.wasKilled(android.os.Process.myPid()), 10000);
		// The saved Depth must equal GlobalVars.depth cast to int.
		assertEquals((int) GlobalVars.depth, ctx.getSharedPreferences("DEVICE_SETTING", 0).getInt("Depth", -1));
		assertTrue(login.isFinishing());
	}
}
