/*
 * Drives the app under Robolectric from login through scan capture to the patient's stored items,
 * and checks what sharing, exporting and e-mailing produce. The helpers run in a fixed order:
 * login stores the share settings and fills login, openScan fills scan, capture adds recordings
 * and snapshots, and openItems opens the list. Conversion results are checked by reading the files
 * themselves: frame counts come from dcmdump and from the MP4's stsz box. Shared files are checked
 * through the content provider, exported files by comparing bytes and names in the chosen folder.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.ListView;

import com.obbebex.android.hermione.dao.SnapshotInformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Share, export and conversion of a patient's stored items, and e-mail of one image. */
public class ShareExportTest extends AppTestBase {
	/**
	 * Set by login(); the patient-info and start intents of the viewer test come from it.
	 */
	LoginActivity login;
	/**
	 * Set by openScan(); capture() and openItems() click its buttons, so openScan must run first.
	 */
	TestActivity scan;

	/** Registers with the given share settings and logs in at the hub. */
	void login(boolean allowEmail, boolean exDicom, boolean exMp4) {
		ctx.getSharedPreferences("DEVICE_SETTING", 0).edit().putBoolean("isAllowEmail", allowEmail).commit();
		ctx.getSharedPreferences("RecSize", 0).edit().putBoolean("exDicom", exDicom).putBoolean("exMp4", exMp4).commit();
		// the device's storage: 1 GB free (recording wants twice the record size)
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
		login = login();
	}

	/** Logs in and starts the scan; live frames arrive. */
	void openScan(boolean allowEmail, boolean exDicom, boolean exMp4) throws Exception {
		login(allowEmail, exDicom, exMp4);
		scan = openScan(login);
		// A non-null snapData means the first live frame has arrived; capture() needs it before
		// recording.
		waitFor(() -> scan.snapData != null, 20000);
	}

	/** Records and snapshots on the live scan, each in a second of its own (the files are named by the second). */
	void capture(int recordings, int snapshots) throws Exception {
		int n = GlobalVars.dao.getAllSnapshots().size();
		for (int i = 0; i < recordings + snapshots; i++) {
			// Every click waits for the next whole second, so no two items get the same
			// second-based file name.
			long next = System.currentTimeMillis() / 1000 + 1;
			waitFor(() -> System.currentTimeMillis() / 1000 >= next, 5000);
			if (i < recordings) {
				// A recording is a start click, a wait of over a second, and a stop click on the
				// same button.
				click(scan.findViewById(R.id.btn_record));
				long end = System.currentTimeMillis() + 1000;
				waitFor(() -> System.currentTimeMillis() > end, 5000);
			}
			click(scan.findViewById(i < recordings ? R.id.btn_record : R.id.btn_snapshot));
			final int count = ++n;
			// Each item adds one row to the dao. For example, capture(2, 2) starting from 0 rows
			// waits for counts 1, 2, 3 and 4 in turn.
			waitFor(() -> GlobalVars.dao.getAllSnapshots().size() == count, 20000);
		}
	}

	/** The scan screen's patient button, then the stored items. */
	PatientInfo_phone openItems() {
		click(scan.findViewById(R.id.btn_show_patient));
		// Robolectric does not launch activities itself, so the patient screen is built from the
		// intent the scan screen started.
		PatientInfo_phone p = Robolectric.buildActivity(PatientInfo_phone.class, shadowOf(scan).getNextStartedActivity()).setup().get();
		click(p.findViewById(R.id.btn_playlist));
		return p;
	}

	/** Confirms "not found, create?" and waits for the conversion to reach what comes next. */
	void confirmConversion(BooleanSupplier next) throws Exception {
		assertEquals("Video or Dicom file not found. Do you want create?", message());
		click(ShadowDialog.getLatestDialog().findViewById(R.id.d_btn_ok));
		// The conversion may take up to two minutes before next holds.
		waitFor(next, 120000);
	}

	static String dump(File f) throws Exception {
		// Merging stderr into stdout lets the frame search in dicomFrames see everything dcmdump
		// prints. readAllBytes returns only once the tool closes its output.
		Process p = new ProcessBuilder("dcmdump", f.getPath()).redirectErrorStream(true).start();
		return new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
	}

	/** NumberOfFrames as dcmdump reads it from the file. */
	static int dicomFrames(File f) throws Exception {
		// Tag (0028,0008) is the DICOM NumberOfFrames element, and its IS value is the decimal
		// count in brackets.
		Matcher m = Pattern.compile("\\(0028,0008\\) IS \\[(\\d+)\\]").matcher(dump(f));
		assertTrue(f.getPath(), m.find());
		return Integer.parseInt(m.group(1));
	}

	/** The sample count of the MP4's stsz box: one sample a frame. */
	static int mp4Frames(File f) throws Exception {
		byte[] b = Files.readAllBytes(f.toPath());
		// ISO-8859-1 maps each byte to one char, so the string index of "stsz" is also its byte
		// offset.
		int at = new String(b, StandardCharsets.ISO_8859_1).indexOf("stsz");
		assertTrue(f.getPath(), at > 0);
		// After the four-byte type come four bytes of version and flags, then four of sample size.
		// The sample count therefore starts at offset 12.
		return ByteBuffer.wrap(b, at + 12, 4).getInt();
	}

	byte[] opened(Uri uri) throws Exception {
		try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
			return in.readAllBytes();
		}
	}

	@Test
	public void shareConvertsRecordingsAndSendsProviderUris() throws Exception {
		openScan(true, true, true);
		capture(2, 2);
		PatientInfo_phone p = openItems();
		click(p.findViewById(R.id.btn_sel_all));
		click(p.findViewById(R.id.btn_send));
		click(p.findViewById(R.id.btn_email));
		// The conversion is done once the patient screen has started an activity, which is the
		// share chooser.
		confirmConversion(() -> shadowOf(p).peekNextStartedActivity() != null);

		// each recording has a multi-frame DICOM (its sendlist row) and an MP4 of as many frames
		List<File> expected = new ArrayList<>();
		for (SnapshotInformation s : GlobalVars.dao.getAllSnapshots()) {
			// Each stored item has exactly one sendlist row, and that row's path is the DICOM to
			// share.
			List<SendItem> dcm = GlobalVars.dao.getAllSendInfobySnapID(s.getPath());
			assertEquals(1, dcm.size());
			expected.add(new File(dcm.get(0).getPath()));
			// Type 0 is a recording. Its DICOM must hold more than five frames, and its MP4 the
			// same count.
			if (s.getSnapType() == 0) {
				int frames = dicomFrames(new File(dcm.get(0).getPath()));
				assertTrue("" + frames, frames > 5);
				assertEquals(frames, mp4Frames(new File(s.getMp4())));
				expected.add(new File(s.getMp4()));
			} else {
				assertNull(s.getMp4());
				expected.add(new File(s.getJpg()));
			}
		}

		// the chooser's ACTION_SEND_MULTIPLE carries a provider URI for each file, opening to its bytes
		Intent chooser = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(expected.size(), uris.size());
		for (Uri u : uris) {
			assertEquals("com.obbebex.hermionedroid_s3ph1r0th", u.getAuthority());
			// The URI's last segment names a file directly under filesDir.
			File f = new File(ctx.getFilesDir(), u.getLastPathSegment());
			// Removing each match means two URIs to the same file, or one to an unexpected file,
			// fail the test.
			assertTrue(u.toString(), expected.remove(f));
			assertArrayEquals(u.toString(), Files.readAllBytes(f.toPath()), opened(u));
			// The provider's query must report the file's own name and its length in bytes.
			try (Cursor c = ctx.getContentResolver().query(u, null, null, null, null)) {
				assertTrue(c.moveToFirst());
				assertEquals(f.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
				assertEquals(f.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
			}
		}

		// the share came back cancelled: nothing is checked any more
		shadowOf(p).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		idle();
		refused(p.findViewById(R.id.btn_email), "Select the files to send first.");
		// one snapshot checked: ACTION_SEND_MULTIPLE of its JPG and its DICOM
		ListView pl = p.findViewById(R.id.playlist);
		int snap = 0;
		// Finds the first still snapshot (type 2). Its index in p.snapshots is taken as its row in
		// the playlist.
		while (p.snapshots.get(snap).getSnapType() != 2)
			snap++;
		click(row(pl, snap).findViewById(R.id.row_chk));
		click(p.findViewById(R.id.btn_email));
		send = shadowOf(p).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		// The JPG comes first in EXTRA_STREAM and the DICOM second.
		assertEquals(new File(p.snapshots.get(snap).getJpg()).getName(), uris.get(0).getLastPathSegment());
		assertEquals(new File(p.snapshots.get(snap).getDcm()).getName(), uris.get(1).getLastPathSegment());
		// sharing turned off in Settings (chk_rec)
		GlobalVars.isAllowEmail = false;
		refused(p.findViewById(R.id.btn_email), "Sending files is turned off. Turn it on in Settings.");
		// A refused send must not start any activity.
		assertNull(shadowOf(p).getNextStartedActivity());
	}

	/** The folder of FileDialog's list named name. */
	void openFolder(Dialog files, String name) {
		ListView l = files.findViewById(R.id.d_list);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (((File) l.getAdapter().getItem(i)).getName().equals(name)) {
				// The click passes a null view and uses the position as the id; idle() lets the
				// dialog load the folder's contents.
				l.performItemClick(null, i, i);
				idle();
				return;
			}
		fail("no folder " + name);
	}

	@Test
	public void exportCopiesCheckedItemsToTheChosenFolder() throws Exception {
		openScan(true, true, true);
		capture(1, 1);
		PatientInfo_phone p = openItems();
		click(p.findViewById(R.id.btn_sel_all));
		click(p.findViewById(R.id.btn_send));
		click(p.findViewById(R.id.btn_sel_all));
		// The second select-all click clears the selection, so export has nothing checked and is
		// refused.
		refused(p.findViewById(R.id.btn_export), "Please select the item to send.");
		// Exporting twice to the same folder makes every name collide on the second run.
		for (int run = 0; run < 2; run++) {
			click(p.findViewById(R.id.btn_sel_all));
			click(p.findViewById(R.id.btn_export));
			// the snapshot never has an MP4, so the prompt comes each time; the recording converts once
			confirmConversion(() -> ShadowDialog.getLatestDialog() instanceof FileDialog);
			Dialog files = ShadowDialog.getLatestDialog();
			// Creating "out" on the second run raises an "already exists" alert, and the test then
			// goes into the folder anyway.
			click(files.findViewById(R.id.d_btn_create));
			((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.d_edt_content)).setText("out");
			click(ShadowDialog.getLatestDialog().findViewById(R.id.d_btn_ok));
			if (run == 1)
				assertEquals("Folder \"out\" already exists.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			openFolder(files, "out");
			click(files.findViewById(R.id.d_btn_ok));
			waitFor(() -> message().startsWith("Files exported to: "), 60000);
			assertEquals("Files exported to: /out/", message());
		}

		// The message "/out/" names this folder at the root of external storage.
		File out = new File(Environment.getExternalStorageDirectory(), "out");
		List<String> want = new ArrayList<>();
		for (SnapshotInformation s : GlobalVars.dao.getAllSnapshots()) {
			File dcm = new File(GlobalVars.dao.getAllSendInfobySnapID(s.getPath()).get(0).getPath());
			File other = new File(s.getSnapType() == 0 ? s.getMp4() : s.getJpg());
			// The exported DICOM's name is the item's date, an underscore and the last nine
			// characters of the sendlist DICOM's name, then ".dcm". The other file is the date
			// plus ".mp4" or ".jpg".
			String[] names = { s.getDate() + "_" + dcm.getName().substring(dcm.getName().length() - 9) + ".dcm",
					s.getDate() + (s.getSnapType() == 0 ? ".mp4" : ".jpg") };
			File[] sources = { dcm, other };
			for (int i = 0; i < 2; i++) {
				assertArrayEquals(names[i], Files.readAllBytes(sources[i].toPath()), Files.readAllBytes(new File(out, names[i]).toPath()));
				want.add(names[i]);
			}
		}
		// the second run finds each name taken and numbers it: (1) to (4), each name once
		String[] got = out.list();
		Arrays.sort(got);
		List<String> numbered = new ArrayList<>(), plain = new ArrayList<>(), numbers = new ArrayList<>();
		for (String g : got) {
			Matcher m = Pattern.compile("\\((\\d+)\\)(.*)").matcher(g);
			if (m.matches()) {
				numbers.add(m.group(1));
				numbered.add(m.group(2));
			} else
				plain.add(g);
		}
		want.sort(null);
		// The numbered names are sorted apart, since the prefix decides their order in got.
		numbered.sort(null);
		assertEquals(want, plain);
		assertEquals(want, numbered);
		// Two items with two files each give four collisions, so four numbers are used.
		assertEquals(List.of("1", "2", "3", "4"), numbers);
	}

	@Test
	public void viewerEmailsTheImageThroughTheProvider() throws Exception {
		// DICOM export is off here, since only the stored JPG is sent.
		login(true, false, true);
		// an imported image (type 1) of the hub's patient
		File jpg = new File(ctx.getFilesDir(), "img1.jpg");
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream o = new FileOutputStream(jpg)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		SnapshotInformation s = new SnapshotInformation();
		s.setDate("img1");
		s.setSnapType(1);
		s.setPath(jpg.getPath());
		s.setPatientRecordID(GlobalVars.patientInfo.getRecordID());
		GlobalVars.dao.createSnapshotInfo(s);
		// Runs main-looper work due within one second before the patient screen opens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		click(login.findViewById(R.id.btn_pinfo));
		PatientInfo_phone p = Robolectric.buildActivity(PatientInfo_phone.class, shadowOf(login).getNextStartedActivity()).setup().get();
		click(p.findViewById(R.id.btn_playlist));
		ListView pl = p.findViewById(R.id.playlist);
		pl.performItemClick(row(pl, 0), 0, 0);
		idle();
		SnapshotViewer v = Robolectric.buildActivity(SnapshotViewer.class, shadowOf(p).getNextStartedActivity()).setup().get();

		GlobalVars.isAllowEmail = false;
		refused(v.findViewById(R.id.btn_email), "Sending files is turned off. Turn it on in Settings.");
		GlobalVars.isAllowEmail = true;
		click(v.findViewById(R.id.btn_email));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.d_btn_ok));
		Intent mail = shadowOf(v).getNextStartedActivity();
		// Joining action and package lets one assert check both: a single ACTION_SEND aimed at a
		// fixed mail-app package.
		assertEquals(Intent.ACTION_SEND + " com.google.android.gm", mail.getAction() + " " + mail.getComponent().getPackageName());
		Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The file in filesDir is served under the provider's "files" path.
		assertEquals("content://com.obbebex.hermionedroid_s3ph1r0th/files/img1.jpg", uri.toString());
		assertArrayEquals(Files.readAllBytes(jpg.toPath()), opened(uri));
	}
}
