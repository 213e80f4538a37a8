package com.obbebex.hermionedroid_s3ph1r0th;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obbebex.android.hermione.dao.PatientInformation;
import com.obbebex.android.hermione.dao.SnapshotInformation;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Capture on the scan screen: snapshots, recordings, rewind, quick play list. */
public class CaptureTest extends AppTestBase {
	TestActivity scan;

	@After
	public void notRecording() {
		// a refused start leaves the flag set
		GlobalVars.isRecording = false;
	}

	/** A live snapshot at 9 cm, then, frozen, one at the first cine position (still 7 cm). */
	@Test
	public void snapshots() throws Exception {
		scanAt(7);
		deeper(9);
		assertEquals("Snapshot saved.", toast(() -> {
			click(R.id.btn_snapshot);
			waitFor(() -> rows().size() == 1, 20000);
		}));
		nextSecond();
		freeze();
		rewindToStart();
		click(R.id.btn_snapshot);
		waitFor(() -> rows().size() == 2, 20000);
		assertEquals(2, ShadowToast.shownToastCount());

		List<SnapshotInformation> rows = rows();
		assertEquals(Set.of(7), new HashSet<>(depths(rows.get(0).getPath())));
		assertEquals(Set.of(9), new HashSet<>(depths(rows.get(1).getPath())));
		List<String> sent = new ArrayList<>();
		for (SendItem item : GlobalVars.dao.getAllSendInfo())
			sent.add(item.getPath());
		for (SnapshotInformation r : rows) {
			assertEquals(2, r.getSnapType());
			String name = new File(r.getPath()).getName().replace(".hcp", "");
			assertTrue(r.getPath(), r.getPath().endsWith(".hcp") && new File(r.getJpg()).getName().equals(name + ".jpg"));
			assertTrue(new File(r.getJpg()).length() > 0);
			assertTrue(sent.remove(r.getDcm()));
			Process p = new ProcessBuilder("dcmdump", r.getDcm()).redirectErrorStream(true).start();
			String dump = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
			assertTrue(dump, dump.contains("(0010,0010) PN [Doe^Jane]") && dump.contains("(0010,0020) LO [P-7]"));
		}
		assertTrue(sent.isEmpty());
	}

	/**
	 * Frozen, a snapshot keeps the picture on screen and the cine arrows come back to it,
	 * with a few frames kept and with the cine full; the review screen shows each as it was.
	 */
	@Test
	public void frozenSnapshotIsThePictureShown() throws Exception {
		scanAt(7);
		List<Bitmap> frozen = new ArrayList<>();
		for (int n = 1; n <= 2; n++) {
			if (n == 2) {
				click(R.id.btn_live);
				waitFor(() -> scan.rewindList.size() == 150 && scan.currPosition > 10, 30000);
			}
			freeze();
			// the frame under way when Freeze was pressed is drawn (slowly, the first few)
			Bitmap shown;
			do {
				shown = picture();
				Thread.sleep(300);
			} while (!picture().sameAs(shown));
			frozen.add(0, shown);
			click(R.id.btn_snapshot);
			int rows = n;
			waitFor(() -> rows().size() == rows, 20000);
			click(R.id.seek_left);
			click(R.id.seek_right);
			assertTrue(picture().sameAs(frozen.get(0)));
			// position p is the p-th kept frame, oldest first (currPosition is the next slot written)
			int kept = scan.rewindList.size();
			for (int p = 0; p < kept; p++)
				assertSame(scan.rewindList.get((scan.currPosition + p) % kept), scan.getData(p));
		}
		// the quick play list shows the newest first
		for (int i = 0; i < 2; i++) {
			SnapshotActivity review = Robolectric.buildActivity(SnapshotActivity.class, choose(2, 2, i)).setup().get();
			Bitmap stored = frameImage(review.mLineView.mScanImageView);
			waitFor(() -> meanGrey(stored) > 0, 10000);
			assertTrue(stored.sameAs(frozen.get(i)));
			review.findViewById(R.id.btn_back).performClick();
			idle();
		}
	}

	/** Frozen, the seek bar and its arrows show the kept frames, each with its own depth. */
	@Test
	public void rewind() throws Exception {
		scanAt(7);
		deeper(9);
		freeze();
		SeekBar seek = scan.findViewById(R.id.seek_rewind);
		TextView label = scan.findViewById(R.id.txt_seek);
		int n = seek.getMax() + 1;
		assertEquals(n + "/" + n, label.getText().toString());
		assertEquals(9, (int) GlobalVars.depth);
		Bitmap last = picture();
		rewindToStart();
		assertEquals("1/" + n, label.getText().toString());
		assertEquals(7, (int) GlobalVars.depth);
		Bitmap first = picture();
		assertFalse(first.sameAs(last));
		click(R.id.seek_right);
		click(R.id.seek_right);
		assertEquals("3/" + n, label.getText().toString());
		assertFalse(picture().sameAs(first));
		click(R.id.seek_left);
		click(R.id.seek_left);
		assertEquals("1/" + n, label.getText().toString());
		assertTrue(picture().sameAs(first));
	}

	/** A short recording at 5 cm stopped by the button, a longer one at 7 cm that rolls over at 3 MB, stopped by freezing. */
	@Test
	public void recordings() throws Exception {
		ctx.getSharedPreferences("RecSize", 0).edit().putLong("RecSize", 3).commit();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		scanAt(5);
		assertEquals("Recording finished.", toast(() -> {
			click(R.id.btn_record);
			frames(5);
			click(R.id.btn_record);
		}));
		deeper(7);
		nextSecond();
		click(R.id.btn_record);
		// about 24 frames fill 3 MB
		waitFor(() -> rows().size() == 2, 20000);
		frames(3);
		assertEquals("Recording finished.", toast(this::freeze));

		List<SnapshotInformation> rows = rows();
		assertEquals(3, rows.size());
		List<Integer> first = depths(rows.get(2).getPath()), rolled = depths(rows.get(1).getPath());
		assertEquals(Set.of(5), new HashSet<>(first));
		assertEquals(Set.of(7), new HashSet<>(rolled));
		assertEquals(Set.of(7), new HashSet<>(depths(rows.get(0).getPath())));
		assertTrue(first.size() < rolled.size());
		assertTrue(new File(rows.get(1).getPath()).length() > 3 << 20);
		Set<String> files = new HashSet<>();
		for (SnapshotInformation r : rows) {
			assertEquals(0, r.getSnapType());
			assertTrue(r.getPath().endsWith(".hcm") && files.add(r.getPath()));
		}
	}

	/** Recording refusals: too little free space, a recording with no frame, no patient; each says so once and keeps nothing. A header that can't be written stops the recording. */
	@Test
	public void recordRefusals() throws Exception {
		scanAt(10);
		// StatFs reports no free space until it is told otherwise
		click(R.id.btn_record);
		assertFalse(GlobalVars.isRecording);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// the study file can't be read, so the header can't be written: the recording stops at once
		String study = GlobalVars.patientInfo.getStudyID();
		GlobalVars.patientInfo.setStudyID("unreadable");
		new File(GlobalVars.DicomDirPath, "unreadable").mkdirs();
		click(R.id.btn_record);
		frames(3);
		assertFalse(GlobalVars.isRecording);
		GlobalVars.patientInfo.setStudyID(study);
		// frozen, no frame reaches the file (the button is hidden then; pressed to get an empty file for sure)
		freeze();
		click(R.id.btn_record);
		File empty = GlobalVars.fileCacheItem;
		assertTrue(empty.exists());
		click(R.id.btn_record);
		assertFalse(empty.exists());
		// nothing in the app clears the assigned patient: as if none were
		GlobalVars.patientInfo = null;
		assertEquals(ctx.getString(R.string.TOAST_NOT_ASSIGN), toast(() -> click(R.id.btn_record)));

		assertEquals(1, ShadowToast.shownToastCount());
		String noSpace = ctx.getString(R.string.DLG_TITLE_PROBLEM) + ": " + ctx.getString(R.string.DLG_MSG_NOT_FREESPACE);
		assertEquals(1, dialogs().stream().filter(noSpace::equals).count());
		assertTrue(GlobalVars.dao.getSnapshots("" + GlobalVars.patientInfos.getRecordID()).isEmpty());
		assertFalse(String.join(",", ctx.getFilesDir().list()).contains(".hcm"));
	}

	/** The quick play list holds the patient's items and each opens its screen; a running recording is saved first. */
	@Test
	public void quickPlay() throws Exception {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		scanAt(10);
		click(R.id.btn_snapshot);
		waitFor(() -> rows().size() == 1, 20000);
		click(R.id.btn_record);
		frames(3);
		click(R.id.btn_record);
		// a picture imported in the patient records (type 1)
		SnapshotInformation pic = new SnapshotInformation();
		pic.setSnapType(1);
		pic.setDate("picture");
		pic.setPath(rows().get(1).getJpg());
		pic.setPatientRecordID(GlobalVars.patientInfo.getRecordID());
		GlobalVars.dao.createSnapshotInfo(pic);
		click(R.id.btn_record);
		frames(3);

		Intent it = choose(2, 3);
		assertFalse(GlobalVars.isRecording);
		assertEquals(SnapshotActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(rows().get(3).getPath(), it.getStringExtra("path"));
		it = choose(1, 4);
		assertEquals(SnapshotViewer.class.getName(), it.getComponent().getClassName());
		assertEquals(pic.getPath(), it.getStringExtra("path"));
		it = choose(0, 4);
		assertEquals(RecordPlayerActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(rows().get(0).getPath(), it.getStringExtra("path"));
		assertFalse(GlobalVars.isLive);
	}

	/** Opens the quick play list, which must hold {@code count} items, and picks the first of the type. */
	private Intent choose(int type, int count) throws Exception {
		return choose(type, count, 0);
	}

	/** As above, the first of the type from row {@code from} on. */
	private Intent choose(int type, int count, int from) throws Exception {
		int shown = ShadowDialog.getShownDialogs().size();
		click(R.id.btn_qplay);
		waitFor(() -> ShadowDialog.getShownDialogs().size() > shown, 10000);
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.d_list);
		assertEquals(count, list.getAdapter().getCount());
		List<SnapshotInformation> rows = rows();
		int i = from;
		while (rows.get(i).getSnapType() != type)
			i++;
		list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
		idle();
		return shadowOf(scan).getNextStartedActivity();
	}

	/** Touches the rewind bar at its start. */
	private void rewindToStart() {
		SeekBar seek = scan.findViewById(R.id.seek_rewind);
		long t = SystemClock.uptimeMillis();
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, seek.getHeight() / 2f, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, seek.getHeight() / 2f, 0));
		idle();
	}

	/** Names the hub's patient, starts the scan at the depth and waits for live frames. */
	private void scanAt(int depth) throws Exception {
		ctx.getSharedPreferences("DEVICE_SETTING", 0).edit().putInt("Depth", depth).commit();
		register();
		PatientInformation p = GlobalVars.dao.getAllPatients().get(0);
		p.setFirstName("Doe^Jane");
		p.setPatientID("P-7");
		GlobalVars.dao.updatePatientInfo(p);
		scan = openScan(loginRegistered());
		frames(3);
	}

	/** Waits for the next second: file names have one-second resolution. */
	private void nextSecond() throws Exception {
		long t = System.currentTimeMillis();
		waitFor(() -> System.currentTimeMillis() > t + 1000, 5000);
	}

	/** Waits until n more live frames have reached the screen. */
	private void frames(int n) throws Exception {
		int from = scan.rewindList.size();
		waitFor(() -> scan.rewindList.size() >= from + n, 20000);
	}

	/** Drags the side ruler up two depth steps (80 px a step) and waits for frames of the new depth. */
	private void deeper(int to) throws Exception {
		View ruler = scan.mSideRuler;
		for (int i = 0; i <= 21; i++) {
			long t = SystemClock.uptimeMillis();
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 21 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 300 - 10 * Math.min(i, 20), 0));
			// the ruler sends the new depth when it is drawn
			ruler.draw(new Canvas(Bitmap.createBitmap(ruler.getWidth(), ruler.getHeight(), Bitmap.Config.ARGB_8888)));
			idle();
		}
		waitFor(() -> GlobalVars.depth == to, 10000);
		frames(4);
	}

	private void click(int id) {
		scan.findViewById(id).performClick();
		idle();
	}

	private void freeze() throws Exception {
		click(R.id.btn_live);
		waitFor(() -> !probe.isLive(), 10000);
	}

	private List<SnapshotInformation> rows() {
		return GlobalVars.dao.getSnapshots("" + GlobalVars.patientInfo.getRecordID());
	}

	interface Action {
		void run() throws Exception;
	}

	/** Runs the action and returns the one toast it showed. */
	private String toast(Action action) throws Exception {
		int before = ShadowToast.shownToastCount();
		action.run();
		assertEquals(before + 1, ShadowToast.shownToastCount());
		return ShadowToast.getTextOfLatestToast();
	}

	/** Title and text of each of the app's message dialogs shown so far. */
	private static List<String> dialogs() {
		List<String> texts = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView title = d.findViewById(R.id.d_txt_title), text = d.findViewById(R.id.d_txt_content);
			if (title != null && text != null)
				texts.add(title.getText() + ": " + text.getText().toString().trim());
		}
		return texts;
	}

	/** The picture on the scan screen. */
	private Bitmap picture() {
		return scanImage(scan).copy(Bitmap.Config.ARGB_8888, false);
	}

	/** Reads a .hcp/.hcm back through RecordExtractor: the depth of each frame it indexes. */
	private static List<Integer> depths(String path) throws Exception {
		RecordExtractor x = new RecordExtractor();
		try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
			assertEquals("true", x.ExtractRecordFile(RuntimeEnvironment.getApplication(), raf, 512, 512, 0));
			assertEquals("P-7", x.pInfo.getPatientID());
			List<Integer> d = new ArrayList<>();
			for (int i = 0; i < x.arrIdx.size(); i++)
				d.add(x.getData(raf, i).depth);
			return d;
		}
	}
}
