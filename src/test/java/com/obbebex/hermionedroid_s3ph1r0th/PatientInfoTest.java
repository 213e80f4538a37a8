/*
 * Drives the patient-records screen through Robolectric the way a user would, starting from a hub
 * that is registered and logged in. open logs in through the base class and taps the hub's records
 * button. reopen repeats only that tap, so a test sees the screen rebuilt from the stored rows.
 * The form helpers type into fields and click buttons. item files snapshot, image and recording
 * rows straight through GlobalVars.dao, with small files in the files dir, so the screen has
 * something to list, open, delete or move. Lens replaces the camera shadow so that TakePicture
 * gets real JPEG bytes. login and toPatients are shared across calls, so open has to run before
 * reopen and before a result is handed back to the hub.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.text.InputType;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obbebex.android.hermione.dao.PatientInformation;
import com.obbebex.android.hermione.dao.SnapshotInformation;
import com.obbebex.android.hermione.dao.StudyInformation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/** Patient records, from the hub of a registered, logged-in app. */
@Config(shadows = PatientInfoTest.Lens.class)
public class PatientInfoTest extends AppTestBase {
	/**
	 * The hub from open. reopen clicks its records button again, and the assign test delivers the
	 * records screen's result to it.
	 */
	LoginActivity login;
	/**
	 * The intent the hub last started for the records screen. It is kept so that a result can be
	 * delivered to the hub against that same intent.
	 */
	Intent toPatients;

	/** Registers, logs in at the hub and opens the patient records with btn_pinfo. */
	PatientInfo_phone open() {
		login = login();
		return reopen();
	}

	PatientInfo_phone reopen() {
		// Runs the main-looper tasks due within one second, so work posted by the hub or by a
		// screen that just closed is done before the button is tapped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		click(login.findViewById(R.id.btn_pinfo));
		// getNextStartedActivity removes the intent it returns, so each reopen reads the newest
		// start and not an older one.
		toPatients = shadowOf(login).getNextStartedActivity();
		assertEquals(PatientInfo_phone.class.getName(), toPatients.getComponent().getClassName());
		// setup runs create, start and resume, so the new screen's list is built from the DAO rows
		// as they are at this moment.
		return Robolectric.buildActivity(PatientInfo_phone.class, toPatients).setup().get();
	}

	/** Adds a patient through the form; with a photo taken by the camera screen. */
	File add(PatientInfo_phone p, String id, String name, boolean photo) throws IOException {
		// btn_add switches the screen to an empty form, so every field typed below belongs to the
		// new patient.
		click(p.findViewById(R.id.btn_add));
		type(p, R.id.edt_pid, id);
		type(p, R.id.edt_fname, name);
		type(p, R.id.edt_clinician, "Dr Kim");
		type(p, R.id.edt_facility, "Ward 3");
		type(p, R.id.edt_age, "42");
		type(p, R.id.edt_weight, "61");
		type(p, R.id.edt_height, "170");
		type(p, R.id.edt_note, "note " + id);
		// the keyboard offers whole numbers, as the record keeps them
		for (int field : new int[] { R.id.edt_age, R.id.edt_weight, R.id.edt_height })
			assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) p.findViewById(field)).getInputType());
		// The female button is stored as gender "1", which addSavesTheFormAndRefusesBadIds checks.
		click(p.findViewById(R.id.rdo_female));
		// The photo is taken before the save so its path goes into the record. Without a photo the
		// returned file is null.
		File jpg = photo ? takePhoto(p) : null;
		click(p.findViewById(R.id.btn_save));
		return jpg;
	}

	/**
	 * Taps the photo and takes one through TakePicture as a user does: the surface comes up, the
	 * button is pressed, and the JPEG it saved in the files dir goes back to the form.
	 */
	File takePhoto(PatientInfo_phone p) throws IOException {
		click(p.findViewById(R.id.img_patient));
		// This reads the start of the camera screen that the form asked a result from.
		ShadowActivity.IntentForResult cam = shadowOf(p).getNextStartedActivityForResult();
		// The same start is also queued as a plain started activity. Taking it here keeps later
		// getNextStartedActivity checks, such as the viewer intents, from seeing the camera intent
		// first.
		shadowOf(p).getNextStartedActivity();
		assertEquals(TakePicture.class.getName(), cam.intent.getComponent().getClassName());
		// 33 is the request code the form uses for the camera, and the result is handed back below
		// under that same intent.
		assertEquals(33, cam.requestCode);
		TakePicture t = Robolectric.buildActivity(TakePicture.class, cam.intent).setup().get();
		// The preview is the SurfaceView that TakePicture places as the first child of
		// previewFrame.
		SurfaceView preview = (SurfaceView) ((ViewGroup) t.findViewById(R.id.previewFrame)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// The fake holder does not announce a surface by itself. The test calls surfaceCreated on
		// every registered callback and then reports a 480x640 change, the order in which the
		// platform would signal before the preview can start.
		for (SurfaceHolder.Callback c : holder.getCallbacks())
			c.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 640);
		// saveBtn leads to Lens.takePicture, which hands over the 60x80 JPEG. TakePicture writes
		// the file and returns its path in the "path" extra.
		click(t.findViewById(R.id.saveBtn));
		assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
		assertTrue(t.isFinishing());
		File jpg = new File(shadowOf(t).getResultIntent().getStringExtra("path"));
		assertEquals(ctx.getFilesDir().getAbsolutePath(), jpg.getParent());
		byte[] b = Files.readAllBytes(jpg.toPath());
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the saved file is an encoded JPEG and
		// not raw pixels.
		assertTrue(b[0] == (byte) 0xFF && b[1] == (byte) 0xD8);
		// Hands the camera result to the form as if TakePicture had closed. idle then lets the
		// form load the photo into img_patient.
		shadowOf(p).receiveResult(cam.intent, Activity.RESULT_OK, shadowOf(t).getResultIntent());
		idle();
		return jpg;
	}

	/** The camera: its JPEG callback gets a 60x80 picture (the stock shadow hands it no bytes). */
	@Implements(Camera.class)
	public static class Lens extends ShadowCamera {
		/**
		 * The camera object itself, passed to the JPEG callback the way the platform passes the
		 * camera that took the picture.
		 */
		@RealObject Camera real;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// The stock shadow still handles the shutter and raw callbacks. Passing null for the
			// JPEG callback keeps it from calling that callback with no bytes, so the callback
			// runs once, on the next line.
			super.takePicture(shutter, raw, null);
			jpeg.onPictureTaken(jpegBytes(60, 80), real);
		}
	}

	/**
	 * Encodes a w by h bitmap filled with one fixed colour as JPEG at quality 90, so only the size
	 * differs between calls. For example, 60x80 is the camera picture and 40x30 is a stored item.
	 */
	static byte[] jpegBytes(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff336699);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		return o.toByteArray();
	}

	/**
	 * Writes a 40x30 JPEG of the given name into the files dir. item uses it for an image's file
	 * and for a snapshot's picture.
	 */
	File jpeg(String name) throws IOException {
		File f = new File(ctx.getFilesDir(), name);
		Files.write(f.toPath(), jpegBytes(40, 30));
		return f;
	}

	/**
	 * A stored item as the app files it (through its DAO): type 1 a JPG in the files dir, as an import
	 * stores it; type 2 a snapshot with its DICOM and JPG and the send and study rows that DicomConverter
	 * files for them; type 0 a recording. The .hcp/.hcm contents are placeholders.
	 */
	SnapshotInformation item(PatientInformation pt, String name, int type) throws IOException {
		SnapshotInformation s = new SnapshotInformation();
		s.setDate(name);
		s.setSnapType(type);
		s.setPatientRecordID(pt.getRecordID());
		// Type 1 gets a real JPEG named name.jpg. Type 2 gets name.hcp and any other type gets
		// name.hcm, both 64 zero bytes. For example, item(pt, "snap1", 2) gives a path ending in
		// snap1.hcp.
		s.setPath(type == 1 ? jpeg(name + ".jpg").getPath() : file(name + (type == 2 ? ".hcp" : ".hcm")));
		if (type == 2) {
			pt.setStudyID("2.25." + pt.getRecordID());
			GlobalVars.dao.updatePatientInfo(pt);
			StudyInformation st = new StudyInformation();
			st.setStudyID(pt.getStudyID());
			st.setSeries1ID(pt.getStudyID() + ".1");
			st.setPID(pt.getPatientID());
			st.setPatientName(pt.getName());
			st.setPath(file(pt.getStudyID()));
			GlobalVars.dao.createStudyInfo(st);
			SendItem si = new SendItem();
			si.setPath(file(name + ".dcm"));
			si.setStudyID(pt.getStudyID());
			si.setPID(pt.getPatientID());
			// The send row points at the snapshot through the snapshot's .hcp path.
			si.setSnapId(s.getPath());
			si.setStatus("false");
			GlobalVars.dao.createSendlist(si);
			s.setDcm(si.getPath());
			s.setJpg(jpeg(name + "_v.jpg").getPath());
		}
		// The row returned by the DAO is what the tests read paths from, such as getPath, getDcm
		// and getJpg.
		return GlobalVars.dao.createSnapshotInfo(s);
	}

	/**
	 * The contents do not matter here: the delete and viewer tests only check that the files
	 * exist.
	 */
	String file(String name) throws IOException {
		File f = new File(ctx.getFilesDir(), name);
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(new byte[64]);
		}
		return f.getPath();
	}

	/**
	 * A linear search by patient ID. It returns null when no row matches, which the delete test
	 * uses to show that P2 is gone.
	 */
	PatientInformation patient(String id) {
		for (PatientInformation pt : GlobalVars.dao.getAllPatients())
			if (pt.getPatientID().equals(id))
				return pt;
		return null;
	}

	void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	String shown(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks OK on the most recent dialog, so it must come right after the click that opened the
	 * dialog being confirmed.
	 */
	void ok() {
		click(ShadowDialog.getLatestDialog().findViewById(R.id.d_btn_ok));
	}

	void pick(ListView l, int i) {
		// Taps row i the way a user would, with the row view from the base class and the adapter's
		// ID for that position. idle then runs the work the tap posted.
		l.performItemClick(row(l, i), i, l.getAdapter().getItemId(i));
		idle();
	}

	/** The patient's photo (40x30: TakePicture halves the camera's 60x80 and turns it), not the camera icon, is shown. */
	boolean photoShown(Activity a) {
		// This assumes img_patient holds a BitmapDrawable both for the camera icon and for a
		// photo. Width 40 is what tells the two apart.
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.img_patient)).getDrawable()).getBitmap().getWidth() == 40;
	}

	@Test
	public void hubOpensRecordsAndShowsTheChosenPatient() throws Exception {
		PatientInfo_phone p = open();
		assertEquals(View.VISIBLE, p.findViewById(R.id.ly_ptlist).getVisibility());
		add(p, "P2", "Ann Lee", true);
		add(p, "P3", "Bob", false);
		ListView list = p.findViewById(R.id.patientlist);
		// The list has three rows: the patient that already exists after login, at position 0
		// (shown as NoName in the tablet test), and the two just added, in the order they were
		// added.
		assertEquals(3, list.getAdapter().getCount());

		pick(list, 1);
		assertEquals(View.VISIBLE, p.findViewById(R.id.ly_pinfo).getVisibility());
		assertEquals("P2", shown(p, R.id.edt_pid));
		assertEquals("Ann Lee", shown(p, R.id.edt_fname));
		assertEquals("Dr Kim", shown(p, R.id.edt_clinician));
		assertEquals("Ward 3", shown(p, R.id.edt_facility));
		assertEquals("42", shown(p, R.id.edt_age));
		assertEquals("61", shown(p, R.id.edt_weight));
		assertEquals("170", shown(p, R.id.edt_height));
		assertEquals("note P2", shown(p, R.id.edt_note));
		assertTrue(((RadioButton) p.findViewById(R.id.rdo_female)).isChecked());
		assertTrue(photoShown(p));

		// Going back to the list keeps the same ListView, so list can be picked again without
		// looking it up.
		click(p.findViewById(R.id.btn_back_ptlist));
		pick(list, 2);
		assertEquals("Bob", shown(p, R.id.edt_fname));
		// This patient was saved without a photo, so the icon shows again in place of the previous
		// patient's picture.
		assertFalse(photoShown(p));
	}

	@Test
	public void addSavesTheFormAndRefusesBadIds() throws Exception {
		PatientInfo_phone p = open();
		add(p, "P2", "Ann Lee", false);
		assertEquals("The patient has been saved.", message());
		PatientInformation ann = patient("P2");
		assertEquals("Ann Lee", ann.getName());
		assertEquals("Dr Kim", ann.getClinician());
		assertEquals("Ward 3", ann.getFacility());
		assertEquals("42", ann.getAge());
		assertEquals("61", ann.getWeight());
		assertEquals("170", ann.getHeight());
		assertEquals("note P2", ann.getNotes());
		// The female button was checked in add, and it is stored as "1".
		assertEquals("1", ann.getGender());

		click(p.findViewById(R.id.btn_add));
		// An ID containing a space is refused with the same message as an empty one. The duplicate
		// check comes next.
		type(p, R.id.edt_pid, "P 3");
		refused(p.findViewById(R.id.btn_save), "Enter a patient ID.");
		type(p, R.id.edt_pid, "P2");
		refused(p.findViewById(R.id.btn_save), "A patient with this ID already exists.");
		// The list holds the patient from login and P2, so neither refused save added a row.
		assertEquals(2, GlobalVars.dao.getAllPatients().size());

		type(p, R.id.edt_pid, "P3");
		click(p.findViewById(R.id.btn_save));
		// Only the ID was typed on this form, and the saved name comes out as the ID itself.
		assertEquals("P3", patient("P3").getName());
	}

	@Test
	public void modifyUpdatesTheOpenedPatient() throws Exception {
		PatientInfo_phone p = open();
		add(p, "P2", "Ann", false);
		add(p, "P3", "Bob", false);
		pick((ListView) p.findViewById(R.id.patientlist), 1);
		// Assign makes P2 the current patient. The reopened screen then starts on P2's details
		// instead of the list.
		click(p.findViewById(R.id.btn_assign));
		p = reopen();
		assertEquals("P2", shown(p, R.id.edt_pid));

		click(p.findViewById(R.id.btn_modify));
		type(p, R.id.edt_pid, "P 2");
		refused(p.findViewById(R.id.btn_save), "Enter a patient ID.");
		type(p, R.id.edt_pid, "P3");
		// While modifying, the ID of another patient is refused, but P2 keeping its own ID is
		// accepted on the next save.
		refused(p.findViewById(R.id.btn_save), "A patient with this ID already exists.");
		type(p, R.id.edt_pid, "P2");
		type(p, R.id.edt_note, "follow-up");
		click(p.findViewById(R.id.btn_save));
		assertEquals("follow-up", patient("P2").getNotes());
		// The save changes only the opened patient's row.
		assertEquals("note P3", patient("P3").getNotes());
		assertEquals("P2", shown(p, R.id.edt_pid));

		click(p.findViewById(R.id.btn_modify));
		type(p, R.id.edt_note, "discarded");
		// Cancel drops the typed note: both the stored row and the field show the last saved
		// value.
		click(p.findViewById(R.id.btn_cancel));
		assertEquals("follow-up", patient("P2").getNotes());
		assertEquals("follow-up", shown(p, R.id.edt_note));
	}

	@Test
	public void photoFromCameraIsStoredAndShown() throws Exception {
		PatientInfo_phone p = open();
		click(p.findViewById(R.id.btn_add));
		type(p, R.id.edt_pid, "P2");
		assertFalse(photoShown(p));
		File jpg = takePhoto(p);
		assertTrue(photoShown(p));
		click(p.findViewById(R.id.btn_save));
		// The record stores the absolute path of the JPEG that TakePicture wrote.
		assertEquals(jpg.getAbsolutePath(), patient("P2").getProfileFilesPath());

		// Once a photo is shown, a tap on it opens the full-size view instead of starting the
		// camera.
		click(p.findViewById(R.id.img_patient));
		assertEquals(View.VISIBLE, p.findViewById(R.id.img_full).getVisibility());
		click(p.findViewById(R.id.img_full));
		assertEquals(View.GONE, p.findViewById(R.id.img_full).getVisibility());
	}

	@Test
	public void deleteRemovesCheckedPatientsWithTheirFiles() throws Exception {
		PatientInfo_phone p = open();
		File photo = add(p, "P2", "Ann", true);
		add(p, "P3", "Bob", false);
		SnapshotInformation snap = item(patient("P2"), "snap1", 2);
		SnapshotInformation img = item(patient("P2"), "img1", 1);
		SnapshotInformation bobs = item(patient("P3"), "img2", 1);
		// Only the type 2 item files a send row and a study row, one of each, so the two counts
		// add up to 2.
		assertEquals(2, GlobalVars.dao.getAllSendInfo().size() + GlobalVars.dao.getAllStudyInfo().size());
		p = reopen();
		click(p.findViewById(R.id.btn_pedit));
		// Delete with nothing checked is refused.
		refused(p.findViewById(R.id.btn_delete), "Select the files to delete first.");
		// Checks the box on row 1, which is P2, in edit mode.
		click(row((ListView) p.findViewById(R.id.patientlist), 1).findViewById(R.id.row_chk));
		click(p.findViewById(R.id.btn_delete));
		assertEquals("Delete the selected patients and their files?", message());
		ok();
		assertEquals("1 patient(s) deleted.", message());
		// The count message stays up as a dialog after the delete.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		List<PatientInformation> left = GlobalVars.dao.getAllPatients();
		assertEquals(2, left.size());
		// What remains is the patient from login, which has record ID 1, followed by P3.
		assertEquals(1, left.get(0).getRecordID());
		assertNull(patient("P2"));
		// Only Bob's image is left. P2's snapshot, image, send row and study row all went with P2.
		assertEquals(1, GlobalVars.dao.getAllSnapshots().size());
		assertTrue(GlobalVars.dao.getAllSendInfo().isEmpty());
		assertTrue(GlobalVars.dao.getAllStudyInfo().isEmpty());
		// Each file of P2 is checked: the .hcp, the .dcm, the snapshot picture, the image and the
		// profile photo.
		for (String f : new String[] {snap.getPath(), snap.getDcm(), snap.getJpg(), img.getPath(), photo.getPath()})
			assertFalse(f, new File(f).exists());
		assertTrue(new File(bobs.getPath()).exists());
	}

	@Test
	public void assignMakesThePatientCurrentAndTheHubStartsTheScan() throws Exception {
		PatientInfo_phone p = open();
		add(p, "P2", "Ann", false);
		click(p.findViewById(R.id.btn_assign));
		assertTrue(p.isFinishing());
		// Assign finishes the screen with result code 11 and sets GlobalVars.patientInfo to the
		// chosen patient.
		assertEquals(11, shadowOf(p).getResultCode());
		assertEquals("P2", GlobalVars.patientInfo.getPatientID());

		// The hub reacts to result 11 by starting the scan screen, which happens asynchronously,
		// so the test polls for up to 20 seconds.
		shadowOf(login).receiveResult(toPatients, 11, null);
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 20000);
		Intent scan = shadowOf(login).getNextStartedActivity();
		assertEquals(TestActivity.class.getName(), scan.getComponent().getClassName());
		// The probe stub from the base class must have received a command of type 1 with code 265.
		assertTrue(probe.received().stream().anyMatch(c -> c.type() == 1 && c.code() == 265));

		// the scan screen opens the records on the current patient
		TestActivity t = Robolectric.buildActivity(TestActivity.class, scan).setup().get();
		idle();
		while (shadowOf(t).getNextStartedActivity() != null);
		click(t.findViewById(R.id.btn_show_patient));
		Intent back = shadowOf(t).getNextStartedActivity();
		PatientInfo_phone q = Robolectric.buildActivity(PatientInfo_phone.class, back).setup().get();
		assertEquals("P2", shown(q, R.id.edt_pid));
		// Opened from the scan screen, the records start on the current patient's details and not
		// on the list.
		assertEquals(View.VISIBLE, q.findViewById(R.id.ly_pinfo).getVisibility());
	}

	@Test
	public void storedItemsOpenInTheirViewers() throws Exception {
		PatientInfo_phone p = open();
		add(p, "P2", "Ann", false);
		item(patient("P2"), "rec", 0);
		item(patient("P2"), "snap", 2);
		item(patient("P2"), "img", 1);
		click(p.findViewById(R.id.btn_playlist));
		assertEquals(View.VISIBLE, p.findViewById(R.id.ly_playlist).getVisibility());
		ListView pl = p.findViewById(R.id.playlist);
		// The play list shows the items in the order img, snap, rec, and each type has its own
		// viewer: 1 to SnapshotViewer, 2 to SnapshotActivity and 0 to RecordPlayerActivity.
		Class<?>[] viewers = {SnapshotViewer.class, SnapshotActivity.class, RecordPlayerActivity.class};
		String[] names = {"img", "snap", "rec"};
		for (int i = 0; i < 3; i++) {
			pick(pl, i);
			Intent it = shadowOf(p).getNextStartedActivity();
			assertEquals(viewers[i].getName(), it.getComponent().getClassName());
			// The "name" extra carries the item's date field, which item set to the name, and
			// "path" must point to an existing file.
			assertEquals(names[i], it.getStringExtra("name"));
			assertTrue(new File(it.getStringExtra("path")).isFile());
		}
	}

	@Test
	public void storedItemsAreSelectedRenamedDeletedAndMoved() throws Exception {
		PatientInfo_phone p = open();
		add(p, "P2", "Ann", false);
		add(p, "P3", "Bob", false);
		pick((ListView) p.findViewById(R.id.patientlist), 1);
		for (String n : new String[] {"a", "b", "c"})
			item(patient("P2"), n, 1);
		click(p.findViewById(R.id.btn_playlist));
		ListView pl = p.findViewById(R.id.playlist);
		View del = p.findViewById(R.id.btn_snap_delete);
		// Delete stays disabled until at least one item is checked. btn_sel_all then toggles every
		// box on and off again.
		assertFalse(del.isEnabled());
		click(p.findViewById(R.id.btn_sel_all));
		assertTrue(del.isEnabled() && ((CheckBox) row(pl, 2).findViewById(R.id.row_chk)).isChecked());
		click(p.findViewById(R.id.btn_sel_all));
		assertFalse(del.isEnabled() || ((CheckBox) row(pl, 2).findViewById(R.id.row_chk)).isChecked());

		click(row(pl, 0).findViewById(R.id.btn_rename));
		Dialog rename = ShadowDialog.getLatestDialog();
		EditText name = rename.findViewById(R.id.d_edt_content);
		name.setText("");
		// An empty name is refused, and so is a name containing a colon.
		refused(rename.findViewById(R.id.d_btn_ok), "file name can not be empty");
		name.setText("a:b");
		refused(rename.findViewById(R.id.d_btn_ok), "Can not use this file name. \nPlease enter a different name.");
		name.setText("liver scan");
		click(rename.findViewById(R.id.d_btn_ok));
		assertFalse(rename.isShowing());
		List<SnapshotInformation> items = GlobalVars.dao.getSnapshots("" + patient("P2").getRecordID());
		// The DAO's first item for P2 is the one renamed from row 0, with the space stored as an
		// underscore.
		assertEquals("liver_scan", items.get(0).getDate());

		click(row(pl, 0).findViewById(R.id.row_chk));
		click(del);
		assertEquals("Delete the selected files?", message());
		ok();
		assertFalse(new File(items.get(0).getPath()).exists());
		// The deleted file is removed from disk and its row drops out of the list.
		assertEquals(2, pl.getAdapter().getCount());

		click(row(pl, 0).findViewById(R.id.row_chk));
		click(p.findViewById(R.id.btn_move));
		// The move dialog lists the patients in the same order as the main list, so position 2 is
		// P3.
		pick((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.d_list), 2);
		assertEquals(1, pl.getAdapter().getCount());
		List<SnapshotInformation> bobs = GlobalVars.dao.getSnapshots("" + patient("P3").getRecordID());
		// The moved item keeps its file and path and is now listed under P3.
		assertEquals(items.get(1).getPath(), bobs.get(0).getPath());
		assertTrue(new File(bobs.get(0).getPath()).exists());
	}

	@Test
	public void backAsksBeforeLeaving() throws Exception {
		PatientInfo_phone p = open();
		click(p.findViewById(R.id.btn_back));
		assertEquals("Leave this screen?", message());
		click(ShadowDialog.getLatestDialog().findViewById(R.id.d_btn_cancel));
		assertFalse(p.isFinishing());
		// The system back key asks the same question as btn_back.
		p.onBackPressed();
		assertEquals("Leave this screen?", message());
		ok();
		// Finishing happens after the OK click's posted work, so the test polls for up to 5
		// seconds.
		waitFor(p::isFinishing, 5000);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletLayoutShowsAddsAndAssigns() throws Exception {
		PatientInfo_phone p = open();
		// Under the xlarge-land qualifiers the app uses device type 0, yet the same screen class
		// is used.
		assertEquals(0, GlobalVars.devType);
		add(p, "P2", "Ann", false);
		pick((ListView) p.findViewById(R.id.patientlist), 0);
		// Row 0 is the patient from login, whose ID field shows NoName.
		assertEquals("NoName", shown(p, R.id.edt_pid));
		pick((ListView) p.findViewById(R.id.patientlist), 1);
		assertEquals("Ann", shown(p, R.id.edt_fname));
		click(p.findViewById(R.id.btn_assign));
		assertEquals(11, shadowOf(p).getResultCode());
	}
}
