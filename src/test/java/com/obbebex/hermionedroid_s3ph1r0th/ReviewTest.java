/*
 * Exercises the viewers for stored items: snapshots and recordings made from a live scan, images
 * imported from an older archive, and .hcp or .hcm files handed over through LoginActivity's VIEW
 * intent. Capture, recording and import finish on other threads, so the helpers poll with waitFor
 * and count DAO rows by type (2 snapshot, 1 image, 0 recording) to know when each item is filed.
 * play opens the scan screen's quick play list and follows the start into the viewer for the first
 * item of a type. Several tests check that a viewer applies the stored GlobalVars.dr while it is
 * open and puts back the live value when it closes.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obbebex.android.hermione.dao.PatientInformation;
import com.obbebex.android.hermione.dao.SnapshotInformation;
import com.obbebex.android.hermione.utils.AES256Cipher;
import com.obbebex.android.hermione.utils.CompressionUtil;
import com.obbebex.android.hermione.utils.SnapshotUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Stored items in their viewers and a shared .hcp/.hcm opened from another app. */
public class ReviewTest extends AppTestBase {
	@Before
	public void freeSpace() {
		// the record button asks StatFs for the free space on external storage (4 GB here)
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
	}

	@After
	public void reset() {
		// isAllowEmail is a global, so it is reset to keep one test's setting out of the next.
		GlobalVars.isAllowEmail = false;
	}

	/** Starts the scan; returns it once frames come in. */
	private TestActivity liveScan() throws Exception {
		TestActivity scan = openScan();
		// snapData is set once frames arrive, which is when the scan is live.
		waitFor(() -> scan.snapData != null, 20000);
		return scan;
	}

	private void pause(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// Waits through waitFor, like the other waits, with the condition true once ms have passed
		// and 5 seconds of slack before waitFor gives up.
		waitFor(() -> System.currentTimeMillis() > end, ms + 5000);
	}

	private List<SnapshotInformation> items(int type) {
		List<SnapshotInformation> l = new ArrayList<>();
		for (SnapshotInformation s : GlobalVars.dao.getAllSnapshots())
			if (s.getSnapType() == type)
				l.add(s);
		return l;
	}

	/** Presses btn_snapshot until there are n snapshots. */
	private void snapshots(Activity a, int n) throws Exception {
		while (items(2).size() < n) {
			// The count is taken before each press, so the loop waits for exactly one new row per
			// press until n is reached.
			int had = items(2).size();
			a.findViewById(R.id.btn_snapshot).performClick();
			waitFor(() -> items(2).size() > had, 20000);
		}
	}

	/** Records clips while live, each with frames in it. */
	private void record(TestActivity scan, int clips) throws Exception {
		for (int n = 1; n <= clips; n++) {
			final int count = n;
			scan.findViewById(R.id.btn_record).performClick();
			// Each clip runs for 1.5 seconds of live frames between start and stop, and clip n is
			// done when n recordings exist.
			pause(1500);
			scan.findViewById(R.id.btn_record).performClick();
			waitFor(() -> items(0).size() == count, 20000);
		}
	}

	/** Opens the scan screen's play list and picks the newest item of the type; returns its viewer. */
	private <T extends Activity> T play(TestActivity scan, int type, Class<T> viewer) throws Exception {
		int shown = ShadowDialog.getShownDialogs().size();
		scan.findViewById(R.id.btn_qplay).performClick();
		// Counting the dialogs first lets the test wait for the new play-list dialog and not read
		// an older one.
		waitFor(() -> ShadowDialog.getShownDialogs().size() > shown, 10000);
		ListView l = ShadowDialog.getLatestDialog().findViewById(R.id.d_list);
		int k = 0;
		// Takes the first item of the type in the list's order. The list must hold such an item.
		while (((SnapshotInformation) l.getAdapter().getItem(k)).getSnapType() != type)
			k++;
		// No row view or ID is passed to the click. follow from the base class returns the viewer
		// the click started.
		l.performItemClick(null, k, 0);
		return follow(scan, viewer);
	}

	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A down and an up at the same point 40 ms apart count as a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Opens the measure panel and adds a line with two taps. */
	private static void measure(Activity a, LineView lines) {
		a.findViewById(R.id.btn_show_mesure).performClick();
		a.findViewById(R.id.btn_line_add).performClick();
		tap(lines, 100, 100);
		// The first tap sets the line's start and the second sets its end.
		tap(lines, 200, 250);
	}

	@Test
	public void snapshotOpensWithItsSettings() throws Exception {
		TestActivity scan = liveScan();
		scan.findViewById(R.id.dr_left).performClick();
		// dr after one dr_left press is the value stored with the snapshots.
		int taken = GlobalVars.dr;
		scan.findViewById(R.id.btn_live).performClick(); // freeze: the snapshot button shows
		snapshots(scan, 2);
		scan.findViewById(R.id.btn_live).performClick();
		scan.findViewById(R.id.dr_right).performClick();
		scan.findViewById(R.id.dr_right).performClick();
		scan.findViewById(R.id.btn_live).performClick();
		int live = GlobalVars.dr;
		// Two dr_right presses while live leave a dr different from the one the snapshots carry.
		assertNotEquals(taken, live);

		SnapshotActivity sa = play(scan, 2, SnapshotActivity.class);
		// The viewer applies the snapshot's stored dr.
		waitFor(() -> GlobalVars.dr == taken, 10000);
		measure(sa, sa.mLineView);
		assertEquals(1, sa.mLineView.getLineCount());
		idle();
		assertTrue(sa.findViewById(R.id.ly_mesure).isShown());
		sa.onBackPressed(); // with the measure panel open, back closes the panel only
		assertFalse(sa.isFinishing());
		// A snapshot taken inside the viewer, with one line drawn, becomes the third.
		snapshots(sa, 3);
		sa.findViewById(R.id.btn_clear).performClick();
		sa.findViewById(R.id.btn_all_clear).performClick();
		assertEquals(0, sa.mLineView.getLineCount());
		sa.findViewById(R.id.btn_back).performClick();
		assertTrue(sa.isFinishing());
		// Leaving the viewer brings back the live dr.
		assertEquals(live, GlobalVars.dr);
		// the new snapshot opens as well
		SnapshotActivity again = play(scan, 2, SnapshotActivity.class);
		waitFor(() -> GlobalVars.dr == taken, 10000);
		// The snapshot taken in the viewer keeps the line as a measure object.
		assertEquals(1, again.extractor.getMeasureObjects().size());
	}

	@Test
	public void importedImagesPageAndMail() throws Exception {
		TestActivity scan = liveScan();
		scan.findViewById(R.id.btn_live).performClick();
		snapshots(scan, 2);
		// a patient archive of an earlier version (3.0), which kept images as they are: the two
		// snapshots' pictures, one as JPG and one as PNG
		File dir = Files.createTempDirectory("old").toFile();
		File jpg = new File(dir, "liver.jpg"), png = new File(dir, "kidney.png");
		Files.copy(new File(items(2).get(0).getJpg()).toPath(), jpg.toPath());
		try (FileOutputStream o = new FileOutputStream(png)) {
			BitmapFactory.decodeFile(items(2).get(1).getJpg()).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		PatientInformation p = GlobalVars.patientInfo;
		JSONObject json = new JSONObject();
		for (String k : new String[] { "Age", "Height", "Weight", "Gender", "Note", "Operator", "Organization", "Studyid", "Profile" })
			json.put(k, "");
		json.put("Name", p.getName()).put("ID", p.getPatientID());
		// The encrypted patient JSON follows a header: a little-endian short holding the header
		// length (the encrypted length + 6), the tag "HEAL", and version bytes 3 and 0. For
		// example, 100 encrypted bytes give a short of 106 in a buffer of 108.
		byte[] enc = AES256Cipher.AES_Encode(json.toString(), "<RECORD_AES_KEY_PRIMARY>").getBytes();
		ByteBuffer head = ByteBuffer.allocate(enc.length + 8).order(ByteOrder.LITTLE_ENDIAN);
		head.putShort((short) (enc.length + 6)).put("HEAL".getBytes()).put((byte) 3).put((byte) 0).put(enc);
		new CompressionUtil().zipMultiFile(new File[] { jpg, png }, dir, "old", head.array(), 1, 1, null);
		// The import reports 1 and files both pictures as type 1 images.
		assertEquals(1, SnapshotUtils.ImportProcess(ctx, new File(dir, "old.hca"), 1, 1, null));
		assertEquals(2, items(1).size());

		SnapshotViewer v = play(scan, 1, SnapshotViewer.class);
		ViewPager pager = v.findViewById(R.id.pager);
		TextView title = v.findViewById(R.id.txt_title);
		assertEquals(2, pager.getAdapter().getCount());
		// The pager opens on the PNG picture first, and the title follows the page.
		assertEquals("kidney", title.getText().toString());
		pager.setCurrentItem(1);
		assertEquals("liver", title.getText().toString());

		v.findViewById(R.id.btn_email).performClick();
		assertEquals(ctx.getString(R.string.DLG_ALLOW_SEND), message());
		// While mailing is not allowed, a message is shown and no intent is started.
		assertNull(shadowOf(v).getNextStartedActivity());
		GlobalVars.isAllowEmail = true; // the allow-e-mail box in the settings
		v.findViewById(R.id.btn_email).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.d_btn_ok).performClick();
		idle();
		Intent mail = shadowOf(v).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
			// The mailed stream holds the same bytes as the JPG in the archive, so the imported
			// image was stored unchanged.
			assertArrayEquals(Files.readAllBytes(jpg.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void recordingPlaysAndScrubs() throws Exception {
		TestActivity scan = liveScan();
		scan.findViewById(R.id.dr_left).performClick();
		int taken = GlobalVars.dr;
		record(scan, 2);
		scan.findViewById(R.id.dr_right).performClick();
		scan.findViewById(R.id.dr_right).performClick();
		int live = GlobalVars.dr;

		RecordPlayerActivity rp = play(scan, 0, RecordPlayerActivity.class);
		SeekBar seek = rp.findViewById(R.id.seek_rewind);
		// The player is ready once the seek bar spans more than 10 frames, and by then the
		// recording's dr is applied.
		waitFor(() -> seek.getMax() > 10, 10000);
		assertEquals(taken, GlobalVars.dr);
		rp.findViewById(R.id.btn_live).performClick();
		// btn_live starts playback, and the next press pauses it. The position must then hold
		// still for 500 ms.
		waitFor(() -> seek.getProgress() > 2, 10000);
		rp.findViewById(R.id.btn_live).performClick();
		pause(200);
		int at = seek.getProgress();
		pause(500);
		assertEquals(at, seek.getProgress());
		rp.findViewById(R.id.seek_right).performClick();
		idle();
		assertEquals(at + 1, seek.getProgress());
		rp.findViewById(R.id.seek_left).performClick();
		rp.findViewById(R.id.seek_left).performClick();
		idle();
		// One step right and two steps left leave the position one frame before the paused one.
		assertEquals(at - 1, seek.getProgress());

		snapshots(rp, 1);
		measure(rp, rp.mLineView);
		assertEquals(1, rp.mLineView.getLineCount());
		idle();
		assertTrue(rp.findViewById(R.id.ly_mesure).isShown());
		// With the measure panel open, back closes only the panel.
		rp.onBackPressed();
		assertFalse(rp.isFinishing());
		rp.findViewById(R.id.btn_back).performClick();
		assertTrue(rp.isFinishing());
		// Leaving the player brings back the live dr.
		assertEquals(live, GlobalVars.dr);
	}

	/** Another app asks LoginActivity to view the URI; returns the viewer it opens. */
	private <T extends Activity> T view(Uri uri, Class<T> viewer) throws Exception {
		// The VIEW intent goes to a new LoginActivity, which starts the matching viewer
		// asynchronously.
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
		waitFor(() -> shadowOf(l).peekNextStartedActivity() != null, 20000);
		return follow(l, viewer);
	}

	@Test
	public void sharedFilesOpenInTheirViewers() throws Exception {
		TestActivity scan = liveScan();
		long patient = GlobalVars.patientInfo.getRecordID();
		record(scan, 1);
		scan.findViewById(R.id.btn_live).performClick();
		snapshots(scan, 1);
		File hcp = new File(items(2).get(0).getPath()), hcm = new File(items(0).get(0).getPath());

		File shared = new File(Environment.getExternalStorageDirectory(), "Download/liver.hcp");
		shared.getParentFile().mkdirs();
		Files.copy(hcp.toPath(), shared.toPath());
		SnapshotActivity sa = view(Uri.fromFile(shared), SnapshotActivity.class);
		File copy = new File(ctx.getFilesDir(), "liver.hcp");
		assertEquals(copy.getPath(), sa.getIntent().getStringExtra("path"));
		assertArrayEquals(Files.readAllBytes(hcp.toPath()), Files.readAllBytes(copy.toPath()));
		// A file outside the app is copied into the files dir under its own name and opened from
		// there, and the original is removed.
		assertFalse(shared.exists());
		assertNotNull(sa.extractor.frameImage);

		// a mail app hands over a content URI
		Uri uri = Uri.parse("content://com.obbebex.hermionedroid_s3ph1r0th/files/" + hcm.getName());
		// A content URI naming the recording in the files dir opens in the player.
		RecordPlayerActivity rp = view(uri, RecordPlayerActivity.class);
		SeekBar seek = rp.findViewById(R.id.seek_rewind);
		waitFor(() -> seek.getMax() > 5, 10000);

		List<String> added = new ArrayList<>();
		for (SnapshotInformation s : GlobalVars.dao.getSnapshots("" + patient))
			added.add(s.getSnapType() + " " + s.getPath());
		// Both files opened this way are added to the current patient: the snapshot copy as type 2
		// and the recording as type 0.
		assertTrue(added.toString(), added.contains("2 " + copy.getPath()));
		assertTrue(added.toString(), added.contains("0 " + rp.getIntent().getStringExtra("path")));
		rp.findViewById(R.id.btn_back).performClick();

		// a path into the app's own files is not taken: the snapshot stays where it is
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(copy))).setup().get();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog closes once LoginActivity is done with the file.
		waitFor(() -> !progress.isShowing(), 10000);
		assertTrue(copy.exists());
		assertNull(shadowOf(l).getNextStartedActivity());
	}

	@Test
	public void brokenFilesShowErrors() throws Exception {
		register();
		start(LoginActivity.class);
		File dir = Environment.getExternalStorageDirectory();
		File hcp = new File(dir, "bad.hcp"), hcm = new File(dir, "bad.hcm");
		// Neither file holds scan data, so both viewers must report an error.
		Files.writeString(hcp.toPath(), "not a scan");
		Files.writeString(hcm.toPath(), "not a scan");
		view(Uri.fromFile(hcp), SnapshotActivity.class);
		assertEquals(ctx.getString(R.string.DLG_MSG_VIEWER_ERR), message());

		RecordPlayerActivity rp = view(Uri.fromFile(hcm), RecordPlayerActivity.class);
		assertEquals(ctx.getString(R.string.DLG_MSG_PLAY_ERR), message());
		// The player first reports a play error and then an open failure. Its OK button closes the
		// player.
		waitFor(() -> message().equals(ctx.getString(R.string.DLG_MSG_OPEN_FAIL)), 10000);
		ShadowDialog.getLatestDialog().findViewById(R.id.d_btn_ok).performClick();
		assertTrue(rp.isFinishing());
	}
}
