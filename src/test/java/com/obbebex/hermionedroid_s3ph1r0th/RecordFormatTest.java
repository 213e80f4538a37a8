/*
 * Writes one snapshot with takeSnapshotBitmap and a three-frame recording through TestScanView
 * while GlobalVars.isRecording is set, then reads both files back with RecordExtractor. Each file
 * must keep the header version, the patient fields, and the bytes and scan settings of every
 * frame. The scan settings are globals: setScan writes them before frames so the writers copy
 * them, and they are overwritten before reading so the test can see SyncVars put back the values
 * from the file.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obbebex.android.hermione.dao.PatientInformation;
import com.obbebex.android.hermione.dao.SnapshotInformation;
import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.utils.SnapshotUtils;
import com.obbebex.android.hermione.widget.TestScanView;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** A snapshot and a recording written by the app's writers read back by RecordExtractor. */
public class RecordFormatTest extends AppTestBase {
	@Test
	public void snapshotAndRecordingKeepSettingsPatientAndFrames() throws Exception {
		register();
		start(LoginActivity.class);
		PatientInformation pt = GlobalVars.patientInfo;
		pt.setFirstName("Kim");
		pt.setPatientID("P-7");
		pt.setHeight("170");
		pt.setWeight("65");
		pt.setGender("1");
		GlobalVars.dao.updatePatientInfo(pt);
		GlobalVars.patientInfos = pt;
		GlobalVars.scanHanlder = new Handler(Looper.getMainLooper());
		GlobalVars.probetype = 0;
		GlobalVars.lines = 128;
		GlobalVars.samples = 1024;
		setScan(12, 5, 60, 10, 20, 30, 40);

		TestScanView view = new TestScanView(ctx, "Main");
		FrameData first = frame(1);
		SnapshotUtils.takeSnapshotBitmap(new SnapData(first, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)),
				new LineView(ctx, new FrameLayout(ctx), view), view, new ScaleView(ctx, new FrameLayout(ctx), view),
				ctx, new DiagView(ctx, new LinearLayout(ctx)), 0, null);

		SnapshotUtils.RecordInit(ctx, view);
		GlobalVars.isRecording = true;
		// With isRecordFirst set, the first rendered frame begins the recording.
		view.isRecordFirst = true;
		view.renderFrameByte(first, 0);
		// Frames 2 and 3 are rendered under the second set of settings, while frame 1 and the
		// snapshot carry the first set.
		setScan(14, 6, 66, 50, 60, 70, 80);
		view.renderFrameByte(frame(2), 0);
		view.renderFrameByte(frame(3), 0);
		GlobalVars.isRecording = false;
		SnapshotUtils.RecordStop(ctx, 1, new Date());
		idle();

		List<SnapshotInformation> snaps = GlobalVars.dao.getSnapshots("" + pt.getRecordID());
		// Two rows are filed for the patient: the snapshot (type 2, .hcp) and the recording
		// (.hcm).
		assertEquals(2, snaps.size());
		setScan(4, 2, 30, 0, 0, 0, 0);
		for (SnapshotInformation s : snaps) {
			boolean snapshot = s.getSnapType() == 2;
			assertTrue(s.getPath(), s.getPath().endsWith(snapshot ? ".hcp" : ".hcm"));
			RecordExtractor ex = new RecordExtractor();
			RandomAccessFile raf = new RandomAccessFile(s.getPath(), "r");
			// The last argument is 1 for a snapshot and 0 for a recording, and success comes back
			// as the string "true".
			assertEquals("true", ex.ExtractRecordFile(ctx, raf, 512, 512, snapshot ? 1 : 0));
			assertEquals(5, ex.majorVersion);
			assertEquals("Kim", ex.pInfo.getName());
			assertEquals("P-7", ex.pInfo.getPatientID());
			assertEquals("170", ex.pInfo.getHeight());
			assertEquals("65", ex.pInfo.getWeight());
			assertEquals("1", ex.pInfo.getGender());
			assertEquals(pt.getStudyID(), ex.pInfo.getStudyID());
			// A snapshot holds one frame and the recording holds three.
			assertEquals(snapshot ? 1 : 3, ex.remainSize(raf));
			for (int i = 0; i < ex.remainSize(raf); i++) {
				FrameData f = ex.getData(raf, i);
				assertArrayEquals(frame(i + 1).bdata, f.bdata);
				int[] want = i == 0 ? new int[] { 12, 5, 60, 10, 20, 30, 40 } : new int[] { 14, 6, 66, 50, 60, 70, 80 };
				assertArrayEquals(want, new int[] { f.depth, f.fl, f.dr, f.tgc1, f.tgc2, f.tgc3, f.tgc4 });
			}
			ex.SyncVars();
			// After SyncVars the snapshot gives depth 12 and TGC 40. The recording gives the
			// second set, 14 and 80, from frames 2 and 3, not the 12 in force when recording
			// began.
			assertEquals(snapshot ? 12 : 14, GlobalVars.depth, 0);
			assertEquals(snapshot ? 40 : 80, GlobalVars.tgc[3]);
			raf.close();
		}
	}

	static void setScan(int depth, int fl, int dr, int... tgc) {
		GlobalVars.depth = depth;
		GlobalVars.fl = fl;
		GlobalVars.dr = dr;
		GlobalVars.tgc = tgc;
	}

	static FrameData frame(int seed) {
		FrameData f = new FrameData();
		f.bdata = new byte[128 * 1024];
		for (int i = 0; i < f.bdata.length; i++)
			f.bdata[i] = (byte) (i * seed + i / 1024);
		return f;
	}
}
