package com.obbebex.hermionedroid_s3ph1r0th;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obbebex.android.hermione.dao.PatientInformation;
import com.obbebex.android.hermione.dao.SnapshotInformation;

import com.obbebex.android.hermione.utils.DEFINE;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import probe.ProbeStandIn;

/** The settings screen's jobs, from InitActivity through the hub or the scan screen. */
public class SettingsTest extends AppTestBase {
	@Before
	public void resetGlobals() {
		// Cleared so that waits such as "PROBE".equals(device_name) cannot pass on a value left by
		// an earlier test.
		GlobalVars.device_name = GlobalVars.ssid = GlobalVars.ssid_key = "";
		GlobalVars.isAllowEmail = false;
	}

	/** The settings screen that {@code from} started, with its lifecycle at hand. */
	ActivityController<FullSettingActivity> open(Activity from) {
		// Lets the click's queued work run first, so that the started intent is there to take.
		idle();
		// getNextStartedActivity removes the intent it returns; setup() takes the new screen
		// through create, start and resume.
		return Robolectric.buildActivity(FullSettingActivity.class, shadowOf(from).getNextStartedActivity()).setup();
	}

	/** The hub's settings button, without a connection. */
	FullSettingActivity fromHub(LoginActivity hub) {
		hub.findViewById(R.id.btn_setting).performClick();
		return open(hub).get();
	}

	/** The hub's Start connects to the probe and opens the scan screen; its settings button opens settings. */
	ActivityController<FullSettingActivity> connected(LoginActivity hub) throws Exception {
		TestActivity scan = openScan(hub);
		scan.findViewById(R.id.btn_fsetting).performClick();
		return open(scan);
	}

	long count(int type, int code) {
		return probe.received().stream().filter(c -> c.type() == type && c.code() == code).count();
	}

	/** A patient with a photo and one stored item with its picture, the files in the files dir. */
	PatientInformation seed(String name, String id, String date, String ext) throws Exception {
		File dir = ctx.getFilesDir();
		File photo = write(new File(dir, id + "_profile.jpg"), "photo of " + name);
		PatientInformation p = new PatientInformation();
		p.setFirstName(name);
		p.setLastName("");
		p.setPatientID(id);
		p.setProfileFilesPath(photo.getPath());
		p.setAge("41");
		p.setWeight("60");
		p.setHeight("170");
		p.setGender("1");
		p.setNotes("follow-up");
		p.setClinician("Dr Lee");
		p.setFacility("Clinic");
		// The returned copy is kept because its record ID is what links the snapshot below to this
		// patient.
		p = GlobalVars.dao.createPatientInfo(p);
		SnapshotInformation item = new SnapshotInformation();
		item.setDate(date);
		// Snap type 2 for .hcp and 0 for anything else; the import test expects these types back.
		item.setSnapType(ext.equals(".hcp") ? 2 : 0);
		// Named i plus date plus extension; storageUse overwrites the .hcm file by exactly that
		// name.
		item.setPath(write(new File(dir, "i" + date + ext), "scan of " + name).getPath());
		item.setJpg(write(new File(dir, "i" + date + ".jpg"), "picture of " + name).getPath());
		item.setPatientRecordID(p.getRecordID());
		GlobalVars.dao.createSnapshotInfo(item);
		return p;
	}

	static File write(File f, String text) throws Exception {
		// getBytes uses the platform charset, and read below decodes the same way, so the seeded
		// text reads back unchanged.
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	static void tap(ListView list, int pos) {
		// Takes the row view from the adapter and passes pos as both the position and the id.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	static int indexOf(List<File> files, String name) {
		for (int i = 0; i < files.size(); i++)
			if (files.get(i).getName().equals(name))
				return i;
		// Throwing fails the test at once, instead of tapping a wrong row with index -1.
		throw new AssertionError(name + " not listed");
	}

	/** The zip entries of a .hca backup, after its HEAL header. */
	static List<String> entries(File hca) throws Exception {
		byte[] b = Files.readAllBytes(hca.toPath());
		// Little-endian header length from the first two bytes. The header follows from offset 2,
		// so the zip starts at 2 + size; bytes 6, 0 give 6 and a zip at offset 8.
		int size = (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
		assertEquals("HEAL", new String(b, 2, 4));
		// Bytes 6 and 7 must be 5 and 4; backupAndImportRefusals writes 5, 5 to get a version
		// refusal.
		assertArrayEquals(new byte[] { 5, 4 }, new byte[] { b[6], b[7] });
		List<String> names = new ArrayList<String>();
		// Reads only the bytes after the header, so the zip stream sees no prefix.
		try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(b, 2 + size, b.length - 2 - size))) {
			for (ZipEntry e; (e = z.getNextEntry()) != null;)
				names.add(e.getName());
		}
		return names;
	}

	static String label(FullSettingActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static String shown() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Empty when no dialog is showing, so a wait on contains or startsWith cannot match a
		// dismissed one; messages are wrapped in newlines, hence the "\n" + text + "\n"
		// comparisons.
		return d != null && d.isShowing() ? ((TextView) d.findViewById(R.id.d_txt_content)).getText().toString() : "";
	}

	String text(int id) {
		return ctx.getString(id);
	}

	@Test
	public void firmwareUpdateRefusedThenDone() throws Exception {
		probe.stop();
		probe = new ProbeStandIn();
		probe.setFirmware("M1.02.07");
		probe.start(0, 0, 21);
		ctx.getSharedPreferences("hermione", 0).edit().putInt("controlPort", probe.controlPort())
				.putInt("dataPort", probe.dataPort()).commit();
		FullSettingActivity set = connected(login()).get();
		View fw = set.findViewById(R.id.btn_fwupdate);
		assertEquals(View.VISIBLE, fw.getVisibility());

		// the image is lost on the probe between upload and update command: the probe refuses
		fw.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.d_btn_ok).performClick();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Runs main-looper tasks one at a time and stops as soon as the transfer client exists,
		// leaving later main-thread work queued.
		long end = System.currentTimeMillis() + 30000;
		while (set.fclient == null && System.currentTimeMillis() < end) {
			if (main.isIdle())
				Thread.sleep(10);
			else
				main.runOneTask();
		}
		Path image = probe.ftpRoot().resolve("tmp/image-M1.03.01-20160628.zip");
		byte[] bundled;
		try (InputStream in = ctx.getAssets().open("image-M1.03.01-20160628.zip")) {
			bundled = in.readAllBytes();
		}
		// Only sleeps here, without running the main looper, until the upload has reached full
		// size; queued main-thread work can run only after the deletion below.
		while (!(Files.exists(image) && Files.size(image) == bundled.length) && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertArrayEquals(bundled, Files.readAllBytes(image));
		// The app also keeps its own copy of the image under files/fw.
		assertArrayEquals(bundled, Files.readAllBytes(ctx.getFilesDir().toPath().resolve("fw/image-M1.03.01-20160628.zip")));
		Files.delete(image);
		waitFor(() -> shown().startsWith("\n" + text(R.string.DLG_MSG_FWUPDATE_FAIL)), 30000);
		// The refusal shows the fail text followed by 01, and the probe keeps its old firmware.
		assertEquals("\n" + text(R.string.DLG_MSG_FWUPDATE_FAIL) + "01 \n", shown());
		assertEquals("M1.02.07", probe.firmware());

		// The second attempt leaves the uploaded image in place and succeeds.
		fw.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.d_btn_ok).performClick();
		waitFor(() -> shown().equals("\n" + text(R.string.DLG_MSG_FWUPDATE_SUCC) + "\n"), 30000);
		assertEquals("M1.03.01", probe.firmware());
		// Two DEVICE code 6 packets over the two attempts.
		assertEquals(2, count(ProbeStandIn.DEVICE, 6));
	}

	@Test
	public void probeInfoOnlyWhenConnected() throws Exception {
		LoginActivity hub = login();
		// Without a connection the probe-info button is disabled.
		assertFalse(fromHub(hub).findViewById(R.id.btn_dsetting).isEnabled());

		FullSettingActivity set = connected(hub).get();
		View info = set.findViewById(R.id.btn_dsetting);
		assertTrue(info.isEnabled());
		// the probe has the bundled firmware: no update offered
		assertEquals(View.INVISIBLE, set.findViewById(R.id.btn_fwupdate).getVisibility());
		// device_name was cleared before the test, so this waits for the app's own query after
		// connecting.
		waitFor(() -> "PROBE".equals(GlobalVars.device_name), 30000);
		// The click must send a further DEVICE code 266, counted against the number before it.
		long asked = count(ProbeStandIn.DEVICE, 266);
		info.performClick();
		waitFor(() -> count(ProbeStandIn.DEVICE, 266) > asked, 30000);
		assertEquals(View.VISIBLE, set.findViewById(R.id.ly_device).getVisibility());
		assertEquals("PROBE", label(set, R.id.txt_devname));
		assertEquals("WIFI SSID: PROBE", label(set, R.id.txt_wifi_ssid));
		assertEquals("PASSWORD: ", label(set, R.id.txt_wifi_key));
		assertEquals("100%", label(set, R.id.txt_battery));
		assertEquals("S300C", label(set, R.id.txt_fwpname));
		assertEquals("M1.03.01", label(set, R.id.txt_fwversion));
		assertEquals("2016-06-28", label(set, R.id.txt_fwdate));
	}

	@Test
	public void probeRenamedTwice() throws Exception {
		FullSettingActivity set = connected(login()).get();
		// Renaming twice shows that a rename still works after an earlier one.
		for (String name : new String[] { "Left probe", "Ward 3" }) {
			set.findViewById(R.id.btn_devname).performClick();
			Dialog d = dialog();
			((EditText) d.findViewById(R.id.d_edt_content)).setText(name);
			d.findViewById(R.id.d_btn_ok).performClick();
			waitFor(() -> name.equals(probe.name()), 30000);
			// Cleared so that the next wait needs a fresh reply carrying the new name.
			GlobalVars.device_name = "";
			set.findViewById(R.id.btn_dsetting).performClick();
			waitFor(() -> name.equals(GlobalVars.device_name), 30000);
			set.findViewById(R.id.btn_dsetting).performClick();
			assertEquals(name, label(set, R.id.txt_devname));
		}
	}

	@Test
	public void probeWifiChecksThenTwoNetworks() throws Exception {
		LoginActivity hub = login();
		fromHub(hub).findViewById(R.id.btn_wifi).performClick();
		// Without a connection the Wi-Fi button only reports that the probe is not connected.
		assertEquals("\n" + text(R.string.DLG_MSG_SSID_NOTCONN) + "\n", shown());

		FullSettingActivity set = connected(hub).get();
		// The three rejects come first (an empty SSID, a too-short key, a key with a space and !),
		// then two valid pairs.
		String[][] tries = { { "", "key12345", "DLG_MSG_SSID_LEN" }, { "Ward-AP", "k1", "DLG_MSG_SSID_KEY_LEN" },
				{ "Ward-AP", "key 1234!", "DLG_MSG_SSID_KEY_WORD" }, { "Ward-AP", "key12345", "DLG_MSG_SSID_CHANGE" },
				{ "Clinic 2", "Secret99abc", "DLG_MSG_SSID_CHANGE" } };
		for (String[] t : tries) {
			set.findViewById(R.id.btn_wifi).performClick();
			Dialog d = dialog();
			((EditText) d.findViewById(R.id.d_edt_ssid)).setText(t[0]);
			((EditText) d.findViewById(R.id.d_edt_key)).setText(t[1]);
			d.findViewById(R.id.d_btn_ok).performClick();
			idle();
			// Turns the message name in the table into its string resource id.
			int msg = ctx.getResources().getIdentifier(t[2], "string", ctx.getPackageName());
			assertEquals("\n" + text(msg) + "\n", shown());
			if (t[2].equals("DLG_MSG_SSID_CHANGE")) {
				waitFor(() -> t[0].equals(probe.ssid()) && t[1].equals(probe.key()), 30000);
				// Cleared so that the info request's reply must supply the new pair.
				GlobalVars.ssid = GlobalVars.ssid_key = "";
				set.findViewById(R.id.btn_dsetting).performClick();
				waitFor(() -> (t[0] + "/" + t[1]).equals(GlobalVars.ssid + "/" + GlobalVars.ssid_key), 30000);
			} else {
				// No DEVICE code 259 yet; this holds only because every reject comes before the
				// first valid pair.
				assertEquals(0, count(ProbeStandIn.DEVICE, 259));
			}
		}
		// One code 259 packet for each accepted change.
		assertEquals(2, count(ProbeStandIn.DEVICE, 259));
	}

	@Test
	public void recordAndShareOptionsKeptOverRestart() throws Exception {
		LoginActivity hub = login();
		hub.findViewById(R.id.btn_setting).performClick();
		ActivityController<FullSettingActivity> c = open(hub);
		FullSettingActivity set = c.get();
		// phone layout: the menu, then one panel; Back returns to the menu
		View menu = set.findViewById(R.id.ly_menu), content = set.findViewById(R.id.ly_content);
		assertEquals(View.GONE, content.getVisibility());
		set.findViewById(R.id.btn_showRec).performClick();
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals(View.VISIBLE, set.findViewById(R.id.ly_recsetting).getVisibility());

		set.findViewById(R.id.btn_recsize).performClick();
		((EditText) dialog().findViewById(R.id.d_edt_content)).setText("37");
		dialog().findViewById(R.id.d_btn_ok).performClick();
		SharedPreferences rec = ctx.getSharedPreferences("RecSize", 0);
		assertEquals(37, rec.getLong("RecSize", 0));
		assertEquals("37MB", label(set, R.id.txt_recsize));
		set.findViewById(R.id.rdo_15).performClick();
		assertEquals(15, rec.getLong("RecSize", 0));
		// Ticking recording reveals the size choices.
		set.findViewById(R.id.chk_rec).performClick();
		assertEquals(View.VISIBLE, set.findViewById(R.id.ly_recsize).getVisibility());
		set.findViewById(R.id.chk_exdicom).performClick();
		set.findViewById(R.id.chk_exmp4).performClick();
		assertTrue(rec.getBoolean("exDicom", false));
		// exMp4 is read with default true, so a false here shows the click stored false.
		assertFalse(rec.getBoolean("exMp4", true));
		// The first Back returns from the panel to the menu; the second finishes the screen.
		set.findViewById(R.id.btn_back).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertEquals(View.GONE, content.getVisibility());
		set.findViewById(R.id.btn_back).performClick();
		assertTrue(set.isFinishing());
		c.pause().stop().destroy();

		// a new process: nothing in memory, the app reads its prefs again
		GlobalVars.recordSize = 0;
		// Each flag is set opposite to what was saved, so the checked boxes below can only come
		// from the prefs; isLogin false makes the hub log in again.
		GlobalVars.isAllowEmail = GlobalVars.exDicom = false;
		GlobalVars.exMp4 = true;
		GlobalVars.isLogin = false;
		set = fromHub(loginRegistered());
		assertTrue(((CompoundButton) set.findViewById(R.id.rdo_15)).isChecked());
		assertTrue(((CompoundButton) set.findViewById(R.id.chk_rec)).isChecked());
		assertTrue(((CompoundButton) set.findViewById(R.id.chk_exdicom)).isChecked());
		assertFalse(((CompoundButton) set.findViewById(R.id.chk_exmp4)).isChecked());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletLayoutOpensOnImageOptions() {
		FullSettingActivity set = fromHub(login());
		// The tablet layout has no menu view, shows image options first and swaps panels with the
		// side buttons.
		assertEquals(null, set.findViewById(R.id.ly_menu));
		assertEquals(View.VISIBLE, set.findViewById(R.id.ly_imageoption).getVisibility());
		assertEquals(View.GONE, set.findViewById(R.id.ly_recsetting).getVisibility());
		set.findViewById(R.id.btn_showRec).performClick();
		assertEquals(View.VISIBLE, set.findViewById(R.id.ly_recsetting).getVisibility());
		assertEquals(View.GONE, set.findViewById(R.id.ly_imageoption).getVisibility());
	}

	@Test
	public void imageOptionsSentOrKept() throws Exception {
		// Probe type 2 is set before connecting; the frequency panel is then visible.
		probe.setProbeType(2);
		ActivityController<FullSettingActivity> c = connected(login());
		FullSettingActivity set = c.get();
		long reads = count(ProbeStandIn.FPGA, 291);
		set.findViewById(R.id.btn_imageoption).performClick();
		assertEquals(View.VISIBLE, set.findViewById(R.id.ly_freqidx).getVisibility());
		set.findViewById(R.id.rd_fidx3).performClick();
		// the probe takes the frequency; the app reads it back
		waitFor(() -> probe.freqIdx() == 3 && count(ProbeStandIn.FPGA, 291) > reads + 1, 30000);
		set.findViewById(R.id.chk_linedensity).performClick();
		waitFor(() -> probe.lines() == 256 && GlobalVars.lines == 256, 30000);
		set.findViewById(R.id.chk_mode512).performClick();
		waitFor(() -> probe.samples() == 512 && GlobalVars.samples == 512, 30000);
		// The frame length follows the new size: 256 * 512 + 44 = 131116.
		assertEquals(256 * 512 + 44, DEFINE.FRAME_LENGTH);

		set.findViewById(R.id.chk_bwenable).performClick();
		// The black-and-white filter setting is written to the prefs at once, not on leaving the
		// screen.
		assertEquals(1, ctx.getSharedPreferences("DEVICE_SETTING", 0).getInt("EnableBWF", 0));
		SeekBar bar = set.findViewById(R.id.seek_lateral_black_th);
		// setProgress does not end a touch, so the stop-tracking callback is called by hand;
		// progress 9 reaches the probe as 10 in byte 10 of FPGA code 282.
		bar.setProgress(9);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		waitFor(() -> lastPacket(ProbeStandIn.FPGA, 282) != null && lastPacket(ProbeStandIn.FPGA, 282).body()[10] == 10, 30000);
		// The DCR box's state before the click decides the expected byte, because the packet
		// carries the flipped value.
		boolean dcr = ((CompoundButton) set.findViewById(R.id.chk_dcr)).isChecked();
		set.findViewById(R.id.chk_dcr).performClick();
		waitFor(() -> lastPacket(ProbeStandIn.FPGA, 288) != null && lastPacket(ProbeStandIn.FPGA, 288).body()[2] == (dcr ? 0 : 1), 30000);

		set.findViewById(R.id.rd_fmode3).performClick();
		set.findViewById(R.id.rd_fave2).performClick();
		set.findViewById(R.id.rdo_tic).performClick();
		set.findViewById(R.id.btn_gray_c).performClick();
		assertEquals(2, GlobalVars.graymapid);
		// These choices are checked in the prefs only after the lifecycle has been run to destroy.
		c.pause().stop().destroy();
		// Filter mode 3, averaging 2 and thermal index 1 come from rd_fmode3, rd_fave2 and
		// rdo_tic.
		assertEquals(3, ctx.getSharedPreferences("filterIndex", 0).getInt("filterIndex", 0));
		assertEquals(2, ctx.getSharedPreferences("filterIndex", 0).getInt("favIndex", 0));
		assertEquals(1, ctx.getSharedPreferences("DEVICE_SETTING", 0).getInt("thermalidx", 0));
	}

	@Test
	public void backupOfTwoPatientsImportedIntoFreshInstall() throws Exception {
		LoginActivity hub = login();
		PatientInformation anna = seed("Anna Berg", "P-100", "20240101120000", ".hcp");
		// Ben has no photo: his backup holds no profile entry
		PatientInformation ben = seed("Ben Olsen", "P-200", "20240102130000", ".hcm");
		ben.setProfileFilesPath("");
		// The cleared photo path is written back to the database, so the backup sees it.
		GlobalVars.dao.updatePatientInfo(ben);
		// Anna's newest snapshot has lost its file: the backup leaves it out and keeps the other
		SnapshotInformation gone = new SnapshotInformation();
		gone.setDate("20240101130000");
		gone.setSnapType(2);
		// Its path points at a file that is never written.
		gone.setPath(new File(ctx.getFilesDir(), "gone.hcp").getPath());
		gone.setPatientRecordID(anna.getRecordID());
		GlobalVars.dao.createSnapshotInfo(gone);
		File sd = Environment.getExternalStorageDirectory();
		// 100000 blocks with 50000 free and available leaves room for the backup.
		ShadowStatFs.registerStats(sd, 100000, 50000, 50000);
		FullSettingActivity set = fromHub(hub);
		set.findViewById(R.id.btn_showBackup).performClick();
		ListView rows = set.findViewById(R.id.backuplist);
		// Only the seeded patients with IDs starting P- are ticked, since the list may hold
		// others.
		for (int i = 0; i < set.patients.size(); i++)
			if (set.patients.get(i).getPatientID().startsWith("P-"))
				tap(rows, i);
		set.findViewById(R.id.btn_backupdone).performClick();
		dialog().findViewById(R.id.d_btn_ok).performClick();
		idle();
		// the folder picker: create a folder, enter it, take it
		FileDialog picker = (FileDialog) dialog();
		picker.findViewById(R.id.d_btn_create).performClick();
		((EditText) dialog().findViewById(R.id.d_edt_content)).setText("Backups");
		dialog().findViewById(R.id.d_btn_ok).performClick();
		tap(picker.findViewById(R.id.d_list), indexOf(picker.mFilelist, "Backups"));
		picker.findViewById(R.id.d_btn_ok).performClick();
		waitFor(() -> shown().contains(text(R.string.DLG_MSG_BACKUP_RESULT_HEAD)), 30000);
		// The result names the folder relative to external storage.
		assertEquals("\n" + text(R.string.DLG_MSG_BACKUP_RESULT_HEAD) + "/Backups/ \n\n", shown());
		File backups = new File(sd, "Backups");
		// Entries are named by date with .hcs whatever the stored extension, .hcp and .hcm alike.
		assertEquals(List.of("P-100_profile.jpg", "20240101120000.hcs"), entries(new File(backups, "Anna Berg.hca")));
		assertEquals(List.of("20240102130000.hcs"), entries(new File(backups, "Ben Olsen.hca")));

		// a fresh install: no database, no files; the backups stay on the storage
		GlobalVars.dao.close();
		// With the dao cleared and isLogin false, the next login builds the database from scratch.
		GlobalVars.dao = null;
		ctx.deleteDatabase("hermione.db");
		GlobalVars.isLogin = false;
		// Reverse order deletes the files inside a folder before the folder itself.
		try (Stream<Path> w = Files.walk(ctx.getFilesDir().toPath())) {
			w.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
		set = fromHub(login());
		// Round 0 imports both backups; round 1 imports the first patient's backup again.
		for (int round = 0; round < 2; round++) {
			set.findViewById(R.id.btn_showImport).performClick();
			ListView files = set.findViewById(R.id.importlist);
			tap(files, indexOf(set.mFilelist, "Backups"));
			if (round == 0)
				set.findViewById(R.id.btn_import_sel_all).performClick();
			else // Anna again: matched by name and ID, her items added to her
				tap(files, indexOf(set.mFilelist, "Anna Berg.hca"));
			set.findViewById(R.id.btn_importdone).performClick();
			dialog().findViewById(R.id.d_btn_ok).performClick();
			// Each round must finish with the import result before the next one starts.
			waitFor(() -> shown().equals("\n" + text(R.string.DLG_MSG_IMPORT_RESULT_HEAD) + "\n"), 30000);
		}
		List<String> got = new ArrayList<String>();
		for (PatientInformation p : GlobalVars.dao.getAllPatients()) {
			// Other patients, if any, are skipped so that the expected list holds only the seeded
			// ones.
			if (!p.getPatientID().startsWith("P-"))
				continue;
			String photo = p.getProfileFilesPath();
			got.add(p.getName() + " " + p.getPatientID() + " " + (photo.isEmpty() ? "no photo" : read(photo)));
			for (SnapshotInformation i : GlobalVars.dao.getSnapshots("" + p.getRecordID()))
				got.add(i.getDate() + " " + i.getSnapType() + " " + read(i.getPath()) + ", " + read(i.getJpg()));
		}
		// The first patient's one item, imported twice, appears twice, one copy with (1) after its
		// date. Each file and picture still reads back its seeded text, and the types 2 and 0
		// survive.
		assertEquals(List.of("Anna Berg P-100 photo of Anna Berg", "20240101120000(1) 2 scan of Anna Berg, picture of Anna Berg",
				"20240101120000 2 scan of Anna Berg, picture of Anna Berg", "Ben Olsen P-200 no photo",
				"20240102130000 0 scan of Ben Olsen, picture of Ben Olsen"), got);
	}

	@Test
	public void backupAndImportRefusals() throws Exception {
		LoginActivity hub = login();
		seed("Anna Berg", "P-100", "20240101120000", ".hcp");
		File sd = Environment.getExternalStorageDirectory();
		// 100 blocks with none free, so the disk-low check refuses.
		ShadowStatFs.registerStats(sd, 100, 0, 0);
		FullSettingActivity set = fromHub(hub);
		set.findViewById(R.id.btn_showBackup).performClick();
		View done = set.findViewById(R.id.btn_backupdone);
		// The button starts disabled, yet performClick still reaches its handler, which reports
		// that nothing is selected.
		assertFalse(done.isEnabled());
		done.performClick();
		dialog().findViewById(R.id.d_btn_ok).performClick();
		idle();
		assertEquals("\n" + text(R.string.DLG_MSG_NOFILE_SEL) + "\n", shown());
		// Ticking the last row enables the button.
		tap(set.findViewById(R.id.backuplist), set.patients.size() - 1);
		assertTrue(done.isEnabled());
		done.performClick();
		dialog().findViewById(R.id.d_btn_ok).performClick();
		idle();
		assertEquals("\n" + text(R.string.DLG_MSG_DISK_LOW_BACKUP) + "\n", shown());

		// not a HEAL backup; a backup of a newer version
		File old = new File(sd, "Old");
		old.mkdirs();
		// Header length 6, then HCA1 where HEAL is expected.
		Files.write(new File(old, "bad.hca").toPath(), new byte[] { 6, 0, 'H', 'C', 'A', '1', 5, 4 });
		// The right magic, but version bytes 5, 5 where entries() expects 5, 4.
		Files.write(new File(old, "new.hca").toPath(), new byte[] { 6, 0, 'H', 'E', 'A', 'L', 5, 5 });
		// Space is restored so that only the header decides the refusal.
		ShadowStatFs.registerStats(sd, 100000, 50000, 50000);
		int patients = GlobalVars.dao.getAllPatients().size();
		for (String name : new String[] { "bad.hca", "new.hca" }) {
			set.findViewById(R.id.btn_showImport).performClick();
			tap(set.findViewById(R.id.importlist), indexOf(set.mFilelist, "Old"));
			tap(set.findViewById(R.id.importlist), indexOf(set.mFilelist, name));
			set.findViewById(R.id.btn_importdone).performClick();
			dialog().findViewById(R.id.d_btn_ok).performClick();
			waitFor(() -> shown().equals("\n" + text(R.string.DLG_TITLE_IMPORT_VERSION) + "\n"), 30000);
			dialog().findViewById(R.id.d_btn_ok).performClick();
		}
		// Neither refused file added a patient.
		assertEquals(patients, GlobalVars.dao.getAllPatients().size());
	}

	@Test
	public void storageUse() throws Exception {
		LoginActivity hub = login();
		seed("Anna Berg", "P-100", "20240101120000", ".hcm");
		// 3 << 20 = 3145728 bytes replace the seeded scan text.
		Files.write(new File(ctx.getFilesDir(), "i20240101120000.hcm").toPath(), new byte[3 << 20]);
		// 1 << 20 blocks with 393216 free; at 4096-byte blocks that is 1610612736 bytes, shown as
		// 1.50 GB.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 393216, 393216);
		FullSettingActivity set = fromHub(hub);
		set.findViewById(R.id.btn_showBackup).performClick();
		assertEquals("Free Space: 1.50 GB", label(set, R.id.txt_freespace));
		// 3 MiB plus the 20-byte picture file still reads as 3 MB; the same figures appear on the
		// import panel.
		assertEquals(text(R.string.SPACE_USEAGE) + "3 MB", label(set, R.id.txt_usedspace));
		set.findViewById(R.id.btn_showImport).performClick();
		assertEquals("Free Space: 1.50 GB", label(set, R.id.txt_freespaceb));
		assertEquals(text(R.string.SPACE_USEAGE) + "3 MB", label(set, R.id.txt_usedspaceb));
		// The profile photo is not counted; the ratio is used space over used plus 1536 MiB free
		// (1.5 * 1024).
		float used = (3 << 20) + "picture of Anna Berg".length();
		assertEquals(used / (used + 1536L * (1 << 20)), set.useView.usedRatio, 1e-6);
		// The backup and import panels' usage views hold the same ratio.
		assertEquals(set.useView.usedRatio, set.useViewb.usedRatio, 0);
	}

	@Test
	public void developerUnlockExportsLog() throws Exception {
		FullSettingActivity set = fromHub(login());
		View save = set.findViewById(R.id.btn_savelog);
		// Five taps leave the save button hidden; the sixth shows it.
		for (int i = 0; i < 5; i++)
			set.findViewById(R.id.btn_devmode).performClick();
		assertEquals(View.GONE, save.getVisibility());
		set.findViewById(R.id.btn_devmode).performClick();
		assertEquals(View.VISIBLE, save.getVisibility());

		save.performClick();
		// The folder picker works as in the backup test: create Logs, enter it, take it.
		FileDialog picker = (FileDialog) dialog();
		picker.findViewById(R.id.d_btn_create).performClick();
		((EditText) dialog().findViewById(R.id.d_edt_content)).setText("Logs");
		dialog().findViewById(R.id.d_btn_ok).performClick();
		tap(picker.findViewById(R.id.d_list), indexOf(picker.mFilelist, "Logs"));
		picker.findViewById(R.id.d_btn_ok).performClick();
		waitFor(() -> shown().contains(text(R.string.DLG_MSG_EXPORT_RESULT_HEAD)), 30000);
		assertEquals("\n" + text(R.string.DLG_MSG_EXPORT_RESULT_HEAD) + "/Logs/ \n\n", shown());
		File[] logs = new File(Environment.getExternalStorageDirectory(), "Logs").listFiles();
		// Exactly one log file is written per export.
		assertEquals(1, logs.length);
		// The file is named by date and time to the second.
		assertTrue(logs[0].getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.txt"));
		// only the lines that name the app's packages (the first commit's "| grep com.obbebex.")
		String log = read(logs[0].getPath());
		// Lifecycle lines from the test's own run show that the export is not empty.
		assertTrue(log.contains("LifecycleMonitor"));
		for (String line : log.split("\n"))
			assertTrue(line, line.contains("com.obbebex."));
	}
}
