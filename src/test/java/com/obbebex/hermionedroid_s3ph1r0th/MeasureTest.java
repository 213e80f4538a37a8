package com.obbebex.hermionedroid_s3ph1r0th;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obbebex.android.hermione.utils.DEFINE;
import com.obbebex.android.hermione.widget.TestScanView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Measure, fetal biometry, annotation and delete on a frozen frame of the scan screen,
 * and the measure tools on the review screens.
 */
public class MeasureTest extends AppTestBase {
	private TestActivity scan;
	private LineView lv;

	private void openFrozenScan() throws Exception {
		liveScan();
		freezeAndMeasure();
	}

	/** Starts the scan; returns once frames come. */
	private void liveScan() throws Exception {
		scan = openScan();
		lv = scan.mLineView;
		waitFor(() -> scan.snapData != null, 20000);
	}

	/** Freezes the scan and opens the measure panel. */
	private void freezeAndMeasure() {
		scan.findViewById(R.id.btn_live).performClick();
		scan.findViewById(R.id.btn_show_mesure).performClick();
		idle();
	}

	private void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		idle();
	}

	/** Chooses a tool and taps its two points on the image. */
	private void place(int tool, float x, float y, float x2, float y2) {
		place(scan, tool, x, y, x2, y2);
	}

	private void place(Activity screen, int tool, float x, float y, float x2, float y2) {
		screen.findViewById(tool).performClick();
		for (float[] p : new float[][] { { x, y }, { x2, y2 } }) {
			touch(lv, MotionEvent.ACTION_DOWN, p[0], p[1]);
			touch(lv, MotionEvent.ACTION_UP, p[0], p[1]);
		}
	}

	/** Draws the view as a frame does and returns the texts it drew. */
	private List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		v.draw(new Canvas(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				out.add(text);
			}
		});
		idle();
		return out;
	}

	private int objects() {
		return lv.mapLines.size() + lv.mapArcs.size() + lv.mapText.size();
	}

	/** Pixels per mm on the frozen image: the side ruler spans totlen pixels for the probe's depth. */
	private float pxPerMm() {
		return GlobalVars.totlen / probe.depth() / 10f;
	}

	/**
	 * Where a scan view draws the frame, read off the canvas calls it makes: the screen y of the
	 * frame's row 0 and the screen pixels a row.
	 */
	private static float[] frameRows(TestScanView view) {
		float[] t = { 0, 1 }, drawn = new float[2];
		Deque<float[]> saved = new ArrayDeque<>();
		view.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
			@Override
			public int save() {
				saved.push(t.clone());
				return super.save();
			}

			@Override
			public void restore() {
				System.arraycopy(saved.pop(), 0, t, 0, 2);
				super.restore();
			}

			@Override
			public void translate(float dx, float dy) {
				t[0] += t[1] * dy;
			}

			@Override
			public void scale(float sx, float sy) {
				t[1] *= sy;
			}

			@Override
			public void drawBitmap(Bitmap b, float left, float top, Paint paint) {
				drawn[0] = t[0] + t[1] * top;
				drawn[1] = t[1];
			}
		});
		return drawn;
	}

	/**
	 * Screen y of the phantom's echoes at 30 and 70 mm, the two bright runs in the frame's middle
	 * column; the side ruler's 3 and 7 cm marks sit on them.
	 */
	private float[] echoes(TestScanView view) {
		Bitmap frame = frameImage(view);
		int mid = frame.getWidth() / 2, max = 0;
		for (int y = 0; y < frame.getHeight(); y++)
			max = Math.max(max, frame.getPixel(mid, y) & 0xff);
		List<Float> runs = new ArrayList<>();
		for (int y = 0, start = -1; y <= frame.getHeight(); y++) {
			boolean bright = y < frame.getHeight() && (frame.getPixel(mid, y) & 0xff) > max * 0.9;
			if (bright && start < 0)
				start = y;
			if (!bright && start >= 0) {
				runs.add((start + y) / 2f);
				start = -1;
			}
		}
		assertEquals(runs.toString(), 2, runs.size());
		float[] rows = frameRows(view);
		float[] y = { rows[0] + rows[1] * runs.get(0), rows[0] + rows[1] * runs.get(1) };
		float cm = (float) (GlobalVars.totlen / GlobalVars.depth);
		// the whole depth lies inside the view
		assertTrue(GlobalVars.pixel_start >= 0 && GlobalVars.pixel_start + GlobalVars.totlen <= view.getHeight());
		// within a row and a half of the frame: a decoded row shows the depth at its top edge
		assertEquals(y[0], GlobalVars.pixel_start + 3 * cm, 1.5 * rows[1]);
		assertEquals(y[1], GlobalVars.pixel_start + 7 * cm, 1.5 * rows[1]);
		return y;
	}

	/** Lays a line from echo to echo where the screen shows them; returns what it reads, in mm. */
	private double caliperAcrossEchoes(Activity screen) {
		return caliper(screen, echoes(lv.mScanImageView));
	}

	/** Lays a line down the middle of the image from screen y[0] to y[1]; returns what it reads, in mm. */
	private double caliper(Activity screen, float[] y) {
		// from the screen into the measure layer, which the screen scales by GlobalVars.scale
		Matrix toLayer = new Matrix();
		lv.ly.getMatrix().invert(toLayer);
		float x = lv.mScanImageView.getWidth() / 2f - lv.ly.getLeft();
		float[] p = { x, y[0] - lv.ly.getTop(), x, y[1] - lv.ly.getTop() };
		toLayer.mapPoints(p);
		place(screen, R.id.btn_line_add, p[0], p[1], p[2], p[3]);
		String mm = texts(lv).stream().filter(t -> t.endsWith("mm ")).findFirst().get();
		return Double.parseDouble(mm.substring(0, mm.length() - 3));
	}

	/** Gestational age the table row for mm gives, as "21w5d". */
	private static String weeks(String table, int mm) throws Exception {
		for (String row : Files.readAllLines(Path.of("src/main/assets", table))) {
			String[] c = row.split(",");
			if (c[0].equals("" + mm)) {
				double w = Double.parseDouble(c[1]);
				return String.format("%dw%dd", (int) w, (int) ((w - (int) w) * 7));
			}
		}
		throw new AssertionError(mm + " not in " + table);
	}

	@Test
	@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
	public void measureLineFetalAndLimit() throws Exception {
		openFrozenScan();
		assertEquals(40, caliperAcrossEchoes(scan), 1);

		scan.findViewById(R.id.btn_fetal).performClick();
		place(R.id.btn_bpd, 50, 50, 50, 50 + 52 * pxPerMm());
		place(R.id.btn_fl, 60, 50, 60, 50 + 40 * pxPerMm());
		texts(lv);
		assertTrue(scan.mScaleView.arrObj[1].getMsg(), scan.mScaleView.arrObj[1].getMsg().endsWith(weeks("BPD.csv", 52)));
		assertTrue(scan.mScaleView.arrObj[3].getMsg(), scan.mScaleView.arrObj[3].getMsg().endsWith(weeks("FL.csv", 40)));
		// the FL table ends at 80 mm; a new FL replaces the last one
		place(R.id.btn_fl, 60, 50, 60, 50 + 90 * pxPerMm());
		texts(lv);
		assertTrue(scan.mScaleView.arrObj[3].getMsg().endsWith("GA:out of range."));
		// a BPD press left unused does not make the next plain line replace the others
		place(R.id.btn_line_add, 20, 300, 20, 340);
		int before = objects();
		scan.findViewById(R.id.btn_bpd).performClick();
		place(R.id.btn_line_add, 20, 300, 20, 340);
		assertEquals(before + 1, objects());

		while (objects() < 10)
			place(R.id.btn_line_add, 20, 300, 20, 340);
		scan.findViewById(R.id.btn_circle_add).performClick();
		AlertDialog max = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(scan.getString(R.string.DLG_TITLE_MAX_OBJ), shadowOf(max).getTitle());
		assertEquals(10, objects());

		// live again, the depth the side ruler asks for, then freeze a frame made at that depth
		scan.findViewById(R.id.btn_live).performClick();
		// the start sequence sends the old settings first
		waitFor(() -> probe.isLive(), 10000);
		scan.controlHander.sendMessage(scan.controlHander.obtainMessage(4, 10, 0));
		waitFor(() -> GlobalVars.depth == 10 && probe.depth() == 10, 20000);
		for (int n = 0; n < 2; n++) {
			Object last = scan.snapData;
			waitFor(() -> scan.snapData != last, 20000);
		}
		freezeAndMeasure();
		assertEquals(0, objects());
		assertEquals(40, caliperAcrossEchoes(scan), 1);
		place(R.id.btn_circle_add, 100, 300, 140, 300);
		List<String> shown = texts(lv);
		// ellipse area pi/4 * AB * DE, with DE between the handles the app placed
		LineView.ArcBtn arc = lv.mapArcs.valueAt(0);
		double de = Math.hypot(arc.btnD.getX() - arc.btnE.getX(), arc.btnD.getY() - arc.btnE.getY());
		double mm2 = Math.PI / 4 * 40 / pxPerMm() * de / pxPerMm();
		String area = shown.stream().filter(s -> s.startsWith("A:")).findFirst().get();
		assertTrue(area, area.endsWith("mm\u00B2"));
		assertEquals(mm2, Double.parseDouble(area.substring(2, area.length() - 3)), 0.02);
	}

	/** Measuring after a pinch: the picture, ruler and calipers zoom together. */
	@Test
	public void measureAfterPinchZoom() throws Exception {
		openFrozenScan();
		TestScanView view = lv.mScanImageView;
		frameRows(view);
		float unzoomed = GlobalVars.totlen;
		// two fingers about the middle of the view, 200 px apart, then 300
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		MotionEvent.PointerProperties[] id = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		id[1].id = 1;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 6; i++, t += 20) {
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			at[0].x = at[1].x = x;
			at[0].y = y - 100 - 10 * i;
			at[1].y = y + 100 + 10 * i;
			int n = i == 0 ? 1 : 2, action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == 1 ? MotionEvent.ACTION_POINTER_DOWN | 1 << 8 : i == 6 ? MotionEvent.ACTION_POINTER_UP | 1 << 8 : MotionEvent.ACTION_MOVE;
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, id, at, 0, 0, 1, 1, 0, 0, 0, 0));
			idle();
		}
		touch(lv, MotionEvent.ACTION_UP, x, y - 150);
		assertTrue(GlobalVars.isZoomed);
		frameRows(view);
		float zoom = GlobalVars.scale - GlobalVars.extScale;
		assertTrue(zoom > 1.2);
		assertEquals(unzoomed * zoom, GlobalVars.totlen, 0.01);
		float cm = (float) (GlobalVars.totlen / GlobalVars.depth);
		assertEquals(40, caliper(scan, new float[] { GlobalVars.pixel_start + 3 * cm, GlobalVars.pixel_start + 7 * cm }), 1);
	}

	@Test
	public void annotateAndDelete() throws Exception {
		openFrozenScan();
		note(200);
		note(250);
		EditText first = lv.mapText.valueAt(0);
		first.setText("cyst");
		assertEquals("\u2199cyst", first.getText().toString());
		place(R.id.btn_line_add, 100, 100, 100, 200);
		place(R.id.btn_line_add, 150, 100, 150, 200);
		assertEquals(4, objects());

		scan.findViewById(R.id.btn_clear).performClick();
		// the user selects a note or a line by touching its handle
		touch(lv.mapTextBtn.valueAt(0), MotionEvent.ACTION_DOWN, 5, 5);
		scan.findViewById(R.id.btn_text_del).performClick();
		assertEquals(1, lv.mapText.size());
		assertNull(first.getParent());
		touch(lv.mapLines.valueAt(0).btnA, MotionEvent.ACTION_DOWN, 5, 5);
		scan.findViewById(R.id.btn_line_del).performClick();
		assertEquals(1, lv.mapLines.size());
		assertEquals(150f, lv.mapLines.valueAt(0).x, 0);

		// a new note beside the one left, then delete all: nothing stays on the image
		scan.findViewById(R.id.btn_show_mesure).performClick();
		note(300);
		assertEquals(2, lv.mapText.size());
		scan.findViewById(R.id.btn_clear).performClick();
		scan.findViewById(R.id.btn_all_clear).performClick();
		assertEquals(0, objects());
		assertEquals(1, scan.line_ly.getChildCount());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
	public void measureOnReviewScreens() throws Exception {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		liveScan();
		String pid = "" + GlobalVars.patientInfo.getRecordID();
		// the session's first snapshot, the scan screen never paused
		scan.findViewById(R.id.btn_snapshot).performClick();
		waitFor(() -> GlobalVars.dao.getSnapshots(pid).size() == 1, 20000);
		float[] shownAt = frameRows(lv.mScanImageView);
		// its DICOM image is the screen's picture, the long side made 720 pixels
		float[] y = echoes(lv.mScanImageView);
		String dump = ShareExportTest.dump(new File(GlobalVars.dao.getSnapshots(pid).get(0).getDcm()));
		Matcher m = Pattern.compile("\\(0028,0010\\) US (\\d+)[\\s\\S]*\\(0028,0030\\) DS \\[([\\d.]+)").matcher(dump);
		assertTrue(dump, m.find());
		double dicomPx = (y[1] - y[0]) * Integer.parseInt(m.group(1)) / lv.mScanImageView.getHeight();
		assertEquals(40, dicomPx * Double.parseDouble(m.group(2)), 1);
		scan.findViewById(R.id.btn_record).performClick();
		waitFor(() -> GlobalVars.fileCacheItem.length() > 4 * DEFINE.FRAME_LENGTH, 20000);
		scan.findViewById(R.id.btn_record).performClick();
		waitFor(() -> GlobalVars.dao.getSnapshots(pid).size() == 2, 20000);
		// the scan goes on at another depth; each stored image keeps its own
		scan.controlHander.sendMessage(scan.controlHander.obtainMessage(4, 10, 0));
		waitFor(() -> GlobalVars.depth == 10, 20000);

		for (int type : new int[] { 2, 0 }) {
			scan.findViewById(R.id.btn_qplay).performClick();
			waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
					&& ShadowDialog.getLatestDialog().findViewById(R.id.d_list) != null, 20000);
			ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.d_list);
			int i = scan.snapshots.get(0).getSnapType() == type ? 0 : 1;
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			Activity review;
			if (type == 2)
				lv = ((SnapshotActivity) (review = follow(scan, SnapshotActivity.class))).mLineView;
			else
				lv = ((RecordPlayerActivity) (review = follow(scan, RecordPlayerActivity.class))).mLineView;
			review.findViewById(R.id.btn_show_mesure).performClick();
			assertArrayEquals(shownAt, frameRows(lv.mScanImageView), 1);
			assertEquals(40, caliperAcrossEchoes(review), 1);
			review.findViewById(R.id.btn_back).performClick();
			idle();
		}
	}

	private void note(float x) {
		scan.findViewById(R.id.btn_text_add).performClick();
		touch(lv, MotionEvent.ACTION_DOWN, x, 300);
		touch(lv, MotionEvent.ACTION_UP, x, 300);
	}
}
