/*
 * Lists patients, shows and edits one patient's details and photo, and manages that patient's
 * saved snapshots: viewing, renaming, moving, deleting, exporting to a chosen folder and sharing.
 * Both list adapters are handed mHandler, and its codes 1100 and 1200 toggle positions in
 * selChecks and snapChecks; confirmation dialogs are given code pairs that come back to the same
 * handler. Export runs on a worker thread started from backupHandler and copies through copyFile,
 * which posts progress to backupPrgdlg. Snapshots missing video or DICOM output first go to
 * DicomDialog, and isExport or isEmail decides what message 1401 does next. On phone-size screens
 * three panes share the window, and currentLayout records which one is showing.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.dao.HermioneDAO;
import com.obbebex.android.hermione.dao.PatientInformation;
import com.obbebex.android.hermione.dao.SnapshotInformation;
import com.obbebex.android.hermione.dao.StudyInformation;
import com.obbebex.android.hermione.utils.FileNameUtil;
import com.obbebex.android.hermione.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * onCreate picks one of three device classes: devType 0 and 1 use activity_patient in landscape,
 * and devType 2 uses activity_patient_phone in portrait. Only the phone layout's pane fields are
 * looked up, so every branch that touches ly_pinfo, ly_ptlist, ly_playlist or btn_playlist first
 * tests devType == 2.
 */
public class PatientInfo_phone extends BaseActivity {

    // Widgets
    LinearLayout ly_pinfo;
    LinearLayout tly_patientinfo;
    /**
     * ly_ptlist, ly_pinfo and ly_playlist are the patient list, detail and snapshot panes. They
     * are assigned only when devType is 2 and stay null on larger screens.
     */
    LinearLayout ly_ptlist;
    LinearLayout ly_playlist;
    /**
     * Send-options panel. btn_send toggles it together with isBtnSend, and set_clear hides it
     * again.
     */
    LinearLayout ly_send;
    Context context;
    /**
     * Original edit-field backgrounds, read in onCreate before any set_disable call. set_disable
     * paints the fields transparent and set_enable puts these drawables back, so they must be
     * captured first.
     */
    Drawable drawable_fname;
    Drawable drawable_pid;
    Drawable drawable_clinician;
    Drawable drawable_facility;
    Drawable drawable_note;
    Drawable drawable_age;
    Drawable drawable_weight;
    Drawable drawable_height;
    Drawable drawable_owner;
    Drawable drawable_bdate;
    Button btn_modify;
    Button btn_assign;
    Button btn_save;
    Button btn_cancel;
    Button btn_add;
    Button btn_pdelcancel;
    Button btn_pedit;
    Button btn_delete;
    Button btn_email;
    Button btn_export;
    Button btn_dicom;
    Button btn_playlist;
    /**
     * Shared handle for message, confirmation and progress dialogs. Callers dismiss any dialog it
     * still holds before creating the next one, and the handler cases dismiss it when a button
     * code comes back.
     */
    public static Dialog pDlg;
    /**
     * Second dialog handle, separate from pDlg. It holds the folder chooser, the export progress
     * dialog and rename errors, so these can be open while pDlg holds another dialog.
     */
    Dialog mDlg;
    MainDialog mMainDialog;
    /**
     * Created in backupHandler case 10. copyFile posts progress text through its handler, so it
     * must exist before a copy reaches its first progress update.
     */
    BaseActivity.PmsgDialog backupPrgdlg;
    BaseActivity.PmsgDialog importprgDlg;
    /**
     * Set by ExportProcess before starting a conversion. Message 1401 then opens the export folder
     * chooser instead of a notice, and backupHandler case 1 clears the flag once the export is
     * done.
     */
    boolean isExport = false;
    /**
     * Set by EmailSendProcess before starting a conversion. Message 1401 clears it, reloads the
     * list and runs EmailSendProcess again, so the newly created files are picked up.
     */
    boolean isEmail = false;
    /**
     * Tracks whether ly_send is showing; btn_send flips it and set_clear resets it to false.
     */
    boolean isBtnSend = false;
    /**
     * Edit fields whose window tokens hideKeyboard uses to close the soft keyboard.
     */
    ArrayList<View> ViewArr = new ArrayList<View>();

    // Variables
    boolean isAdd = false;
    /**
     * Edit mode. btn_add sets isAdd and clears isModify, btn_modify does the reverse, and setData
     * clears both. btn_save uses them to choose between creating a new record and updating the
     * current one.
     */
    boolean isModify = false;
    /**
     * Gender code written on save. The radio group sets "0" for male and "1" for female; setData
     * copies the stored value and checks the female button only when it equals "1".
     */
    String gender = "male";
    /**
     * Record ID string handed to TakePicture. It is "1" when the patient list is empty, otherwise
     * the current record's ID.
     */
    String pid = "pid";
    /**
     * Export destination relative to the external storage root, built by the export thread and
     * sent in its finish message.
     */
    String returnStr;

    // Date/Time
    private int year;
    private int month;
    private int day;

    // Objects
    InputMethodManager mgr;
    /**
     * Patient rows in the order the DAO returns them. selChecks, lastSel and list positions all
     * index into this list, so each reload is paired with a new ButtonListADT.
     */
    List<PatientInformation> patients;
    /**
     * Snapshots of mCurrentPatientRecord. snapChecks stores positions into this list, so most
     * reloads below also clear snapChecks, because old positions would point at different rows.
     */
    List<SnapshotInformation> snapshots;


    ImageButton btn_back;
    ImageButton btn_send;
    TextView txt_plist;
    EditText edt_fname;
    EditText edt_pid;
    EditText edt_clinician;
    EditText edt_facility;
    EditText edt_note;
    EditText edt_age;
    EditText edt_weight;
    EditText edt_height;
    EditText edt_owner;
    EditText edt_bdate;
    Button btn_snap_move;
    Button btn_snap_delete;
    RadioGroup rd1;
    RadioButton rb1;
    RadioButton rb2;
    ScrollView scr_pinfo;
    // List
    ListView patientList;

    /**
     * Position of the patient last tapped, saved or selected on start. Cancel returns to it
     * through setData(lastSel, true).
     */
    int lastSel = 0;
    /**
     * Full-size profile image overlay. isFull records whether it is showing, so the back key
     * closes it before doing anything else.
     */
    ImageView img_full;
    boolean isFull = false;
    /**
     * Phone pane being shown: 0 is the patient list, 1 the patient details, 2 the snapshot list.
     * onBackPressed steps 2 to 1 and 1 to 0, and at 0 asks whether to leave.
     */
    int currentLayout = 0;
    /**
     * Record ID (not a list position) of the patient to show. onCreate and onResume scan patients
     * for a row with this ID.
     */
    long selected = 0;
    /**
     * Intent flag. When it is set, setData records currentLayout 0 even though it shows the
     * details pane, so back then offers to leave instead of returning to the list.
     */
    boolean isFromMain = false;
    ButtonListADT mAdapter;
    SnapshotButtonListADT mSnapAdapter;
    /**
     * Positions in patients checked for deletion. Message 1100 toggles them and ShowCheck(false)
     * clears them.
     */
    ArrayList<Integer> selChecks = new ArrayList<Integer>();
    /**
     * Positions in snapshots checked for send, move, delete, convert or export; message 1200
     * toggles them. The send, delete and move buttons are enabled only while this list is
     * non-empty.
     */
    ArrayList<Integer> snapChecks = new ArrayList<Integer>();
    /**
     * Selection saved by onPause as snapshot objects, so onResume can find them again by path
     * after the list is reloaded. onResume sets this field to null after restoring, which is why
     * other code checks it for null.
     */
    ArrayList<SnapshotInformation> checkedSnap = new ArrayList<SnapshotInformation>();
    private PatientInformation mCurrentPatientRecord;
    SnapshotInformation mCurrentSnap;
    /**
     * Main-thread dispatcher for codes from dialogs and list adapters. Codes 1–8 and 20–23 are the
     * confirm/cancel pairs given to showEventDialog or showListDialog, 1100–1400 cover list
     * selection and rename, and 1401 follows a conversion.
     */
    Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // Confirmed patient delete (code 1 was given to showEventDialog beside the delete
            // label). For each checked row the handler removes every snapshot with its files, send
            // items, jpg and mp4, then the study row, the profile image and the patient row; c2
            // counts the patients removed.
            case 1:

                // The positions refer to patients as loaded before deletion. The list is not
                // reloaded until ShowCheck(false) further down, so the indices stay valid
                // throughout this loop.
                int c = selChecks.size();
                int c2 = 0;
                for (int i = 0; i < c; i++) {
                    mCurrentPatientRecord = patients.get(selChecks.get(i));
                    // Record ID 1 is skipped. With positions 0 and 2 checked and record 1 at
                    // position 0, only one patient is removed and c2 ends at 1.
                    if (mCurrentPatientRecord.getRecordID() != 1) {
                        List<SnapshotInformation> delSnapList = GlobalVars.dao.getSnapshots(mCurrentPatientRecord.getRecordID() + "");
                        for (int j = 0; j < delSnapList.size(); j++) {
                            // The snapshot's main file goes first, then the send items found under
                            // that same path string.
                            File delJpg = new File(delSnapList.get(j).getPath());
                            delJpg.delete();
                            SnapshotInformation delsnap = delSnapList.get(j);

                            // Send items are looked up by the snapshot's path string, not by a
                            // numeric ID, so their files and rows are removed here together with
                            // the snapshot.
                            ArrayList<SendItem> sendlist = (ArrayList<SendItem>) GlobalVars.dao.getAllSendInfobySnapID(delsnap
                                    .getPath());
                            if (sendlist != null) {
                                for (int k = 0; k < sendlist.size(); k++) {
                                    new File(sendlist.get(k).getPath()).delete();
                                    GlobalVars.dao.deleteSendInfo(sendlist.get(k));
                                }
                            }
                            // path is the activity field, reused here as scratch. The text "null"
                            // is treated as missing, just like null and the empty string.
                            path = delsnap.getJpg();
                            if (path != null && !path.isEmpty() && !path.equals("null")) {
                                new File(path).delete();
                            }
                            path = delsnap.getMp4();
                            if (path != null && !path.isEmpty() && !path.equals("null")) {
                                new File(path).delete();
                            }
                            GlobalVars.dao.deleteSnapshot(delSnapList.get(j));
                        }

                        // The study row is removed only if the DAO returns one for this patient's
                        // study ID.
                        StudyInformation studyInfo = GlobalVars.dao.getStudyInfo(mCurrentPatientRecord.getStudyID());
                        if (studyInfo != null) {
                            GlobalVars.dao.deleteStudyInfo(studyInfo);
                        }
                        // The profile image is deleted only if the file exists; an empty stored
                        // path gives a File that does not exist.
                        File profile = new File(mCurrentPatientRecord.getProfileFilesPath());
                        Log.d("TimeCheck", "delete profile: " + profile);
                        if (profile != null && profile.exists()) {
                            profile.delete();
                        }
                        GlobalVars.dao.deletePatient(mCurrentPatientRecord);
                        c2++;
                    }
                }
                // Position 0 of the list as it stood before deletion becomes the current patient
                // and all three global patient fields. The reload in ShowCheck(false) comes after
                // this.
                mCurrentPatientRecord = patients.get(0);
                GlobalVars.patientInfo = mCurrentPatientRecord;
                GlobalVars.patientInfob = mCurrentPatientRecord;
                GlobalVars.patientInfos = mCurrentPatientRecord;
                selChecks.clear();

                // On phones, return to the list pane so the screen does not stay on a patient that
                // was just deleted.
                if (GlobalVars.devType == 2) {
                    currentLayout = 0;
                    ly_pinfo.setVisibility(View.GONE);
                    ly_playlist.setVisibility(View.GONE);
                    ly_ptlist.setVisibility(View.VISIBLE);
                }

                if (pDlg != null) {
                    pDlg.dismiss();
                    pDlg = null;
                }
                // The result text starts with the count, so deleting two patients shows "2"
                // followed by the result string.
                pDlg = new Dialog(context);
                showSimpleMessage(getString(R.string.DLG_TITLE_PATIENT_DEL), c2
                        + getString(R.string.DLG_MSG_PATIENT_DEL_RESULT), pDlg);
                // ShowCheck(false) clears selChecks and reloads patients with a new adapter. It
                // must run before setData(0, true) so that position 0 refers to the fresh list.
                ShowCheck(false);
                setData(0, true);
                // Restore the normal toolbar: edit and add are shown, delete and cancel-delete are
                // hidden.
                btn_pedit.setVisibility(View.VISIBLE);
                btn_delete.setVisibility(View.GONE);
                btn_add.setVisibility(View.VISIBLE);
                btn_pdelcancel.setVisibility(View.GONE);

                // setData switches phones to the details pane, so the list pane is brought back
                // afterwards.
                if (GlobalVars.devType == 2) {
                    ly_pinfo.setVisibility(View.GONE);
                    ly_playlist.setVisibility(View.GONE);
                    ly_ptlist.setVisibility(View.VISIBLE);
                }

                break;

            // Cancel of the patient-delete confirmation; only the dialog closes.
            case 2:
                pDlg.dismiss();
                break;
            // Confirmed snapshot delete (code 3 from btn_snap_delete). For each checked position
            // it removes the same files and rows that the patient delete removes per snapshot.
            case 3:
                int c3 = snapChecks.size();

                for (int i = 0; i < c3; i++) {
                    mCurrentSnap = snapshots.get(snapChecks.get(i));
                    File delJpg = new File(mCurrentSnap.getPath());
                    delJpg.delete();

                    ArrayList<SendItem> sendlist = (ArrayList<SendItem>) GlobalVars.dao.getAllSendInfobySnapID(mCurrentSnap
                            .getPath());
                    if (sendlist != null) {
                        for (int j = 0; j < sendlist.size(); j++) {
                            new File(sendlist.get(j).getPath()).delete();
                            GlobalVars.dao.deleteSendInfo(sendlist.get(j));
                        }
                    }

                    path = mCurrentSnap.getJpg();
                    if (path != null && !path.isEmpty() && !path.equals("null")) {
                        new File(path).delete();
                    }
                    path = mCurrentSnap.getMp4();
                    if (path != null && !path.isEmpty() && !path.equals("null")) {
                        new File(path).delete();
                    }

                    GlobalVars.dao.deleteSnapshot(mCurrentSnap);
                }
                // Cleared before the reload because the positions refer to the old list.
                snapChecks.clear();

                // A new adapter is built, not just notified, because the snapshots list object
                // itself is replaced.
                snapshots = GlobalVars.dao.getSnapshots(mCurrentPatientRecord.getRecordID() + "");
                mSnapAdapter = new SnapshotButtonListADT(context, R.layout.play_row, snapshots, mHandler);
                playlist.setAdapter(mSnapAdapter);
                mSnapAdapter.notifyDataSetChanged();
                pDlg.dismiss();
                break;
            case 4:
                pDlg.dismiss();
                break;
            // Move target chosen in the list dialog: arg1 is the target's position in patients.
            // Each checked snapshot gets the target's record ID, so reloading the current
            // patient's snapshots leaves the moved ones out.
            case 5:
                int which = msg.arg1;
                PatientInformation pinfo = patients.get(which);

                int c4 = snapChecks.size();
                // With nothing checked, no snapshot is changed.
                if (c4 <= 0) {
                    if (pDlg != null) {
                        pDlg.dismiss();
                        pDlg = null;
                    }
                    pDlg = new Dialog(context);
                    showSimpleMessage(getString(R.string.DLG_MSG_FILE_MOV_SEL), getString(R.string.DLG_MSG_FILE_MOV_SEL),
                            pDlg);
                } else {
                    // Only the owner column changes; the files stay where they are and keep their
                    // paths.
                    for (int i = 0; i < c4; i++) {
                        mCurrentSnap = snapshots.get(snapChecks.get(i));
                        mCurrentSnap.setPatientRecordID(pinfo.getRecordID());
                        GlobalVars.dao.updateSnapshotInfo(mCurrentSnap);
                    }
                    snapChecks.clear();

                    snapshots = GlobalVars.dao.getSnapshots(mCurrentPatientRecord.getRecordID() + "");
                    mSnapAdapter = new SnapshotButtonListADT(context, R.layout.play_row, snapshots, mHandler);
                    playlist.setAdapter(mSnapAdapter);
                    mSnapAdapter.notifyDataSetChanged();

                }
                if (pDlg != null) {
                    pDlg.dismiss();
                    pDlg = null;
                }
                // The finish message names the target patient on its own quoted line.
                pDlg = new Dialog(context);
                showSimpleMessage(getString(R.string.DLG_TITLE_FILE_MOV),
                        getString(R.string.DLG_MSG_FILE_MOV_FINISH) + "  \n\"" + pinfo.getName() + "\"", pDlg);

                break;
            // Cancel of the move list dialog.
            case 6:
                pDlg.dismiss();
                break;
            // Sends the checked snapshots by mail. A progress dialog is shown, then a worker
            // thread turns each DICOM, jpg and mp4 path into a content URI and hands them to an
            // explicit mail composer component.
            case 7: // Email Send Action
                pDlg.dismiss();
                pDlg = new Dialog(PatientInfo_phone.this);
                showProgressDialog(getString(R.string.DLG_PROGRESS_TITLE),
                        getString(R.string.DLG_PROGRESS_MSG_SEND), pDlg, false);

                // The copy is taken on the main thread, so later selection changes do not reach
                // the worker thread.
                final ArrayList<Integer> sendChecks = new ArrayList<Integer>(snapChecks);
                new Thread() {
                    public void run() {
                        super.run();
                        // SEND EMAIL
                        int size = sendChecks.size();

                        // Each existing path becomes a content URI of the form authority +
                        // "/files/" + file name, with the authority chosen by AppMode; paths that
                        // are null, empty or "null" are skipped.
                        for (int i = 0; i < size; i++) {

                            int sel = sendChecks.get(i);
                            SnapshotInformation sinfo = snapshots.get(sel);

                            String path = sinfo.getDcm();
                            if (path == null || path.isEmpty() || path.equals("null")) {
                            } else {
                                File file = new File(path);
                                file.setReadable(true);
                                Uri fileUri;

                                if (GlobalVars.AppMode == 0) {
                                    fileUri = Uri.parse("content://com.obbebex.hermionedroid_s3ph1r0th/files/"
                                            + file.getName());
                                } else {
                                    fileUri = Uri.parse("content://com.obbebex.hermionedroid_veterinary/files/"
                                            + file.getName());
                                }

                                Log.e("TimeCheck", "file path?:" + file.getAbsolutePath());
                                Log.e("TimeCheck", "file exsist?:" + file.exists() + "   fileUri : " + fileUri);

                                // Appends to the sendlist field, which btn_export, btn_dicom,
                                // ExportProcess and EmailSendProcess each replace with a new list.
                                sendlist.add(fileUri);
                            }

                            path = sinfo.getJpg();
                            if (path == null || path.isEmpty() || path.equals("null")) {
                            } else {
                                File file = new File(path);
                                file.setReadable(true);
                                Uri fileUri;
                                if (GlobalVars.AppMode == 0) {
                                    fileUri = Uri.parse("content://com.obbebex.hermionedroid_s3ph1r0th/files/"
                                            + file.getName());
                                } else {
                                    fileUri = Uri.parse("content://com.obbebex.hermionedroid_veterinary/files/"
                                            + file.getName());
                                }
                                Log.e("TimeCheck", "file path?:" + file.getAbsolutePath());
                                Log.e("TimeCheck", "file exsist?:" + file.exists() + "   fileUri : " + fileUri);
                                sendlist.add(fileUri);
                            }

                            path = sinfo.getMp4();
                            if (path == null || path.isEmpty() || path.equals("null")) {

                            } else {
                                File file = new File(path);
                                file.setReadable(true);
                                Uri fileUri;
                                if (GlobalVars.AppMode == 0) {
                                    fileUri = Uri.parse("content://com.obbebex.hermionedroid_s3ph1r0th/files/"
                                            + file.getName());
                                } else {
                                    fileUri = Uri.parse("content://com.obbebex.hermionedroid_veterinary/files/"
                                            + file.getName());
                                }
                                Log.e("TimeCheck", "file path?:" + file.getAbsolutePath());
                                Log.e("TimeCheck", "file exsist?:" + file.exists() + "   fileUri : " + fileUri);
                                sendlist.add(fileUri);
                            }
                        }

                        // A multi-file send to a named component. The read and write URI grants
                        // let that app open the content URIs built above.
                        Intent it = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        it.addCategory(Intent.CATEGORY_DEFAULT);
                        it.setComponent(new ComponentName("com.google.android.gm",
                                "com.google.android.gm.ComposeActivityGmail"));
                        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // Stamping pausetime here makes onResume measure the time away from this
                        // hand-off.
                        GlobalVars.pausetime = System.currentTimeMillis();

                        // The attachments can mix images, video and DICOM, so the wildcard MIME
                        // type is used.
                        it.setType("*/*");
                        // The body goes in as a one-element CharSequence list under EXTRA_TEXT,
                        // and the same string serves as the subject.
                        ArrayList<CharSequence> textarray = new ArrayList<CharSequence>();
                        CharSequence cs = " \n\n" + getString(R.string.MAIL_SEND_CONTENT);

                        textarray.add(cs);
                        it.putExtra(Intent.EXTRA_TEXT, textarray);
                        it.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.MAIL_SEND_CONTENT));
                        it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sendlist);

                        pDlg.dismiss();
                        startActivity(it);
                    }

                }.start();

                break;
            // Copies each checked snapshot's main file into a fixed folder under external storage
            // on a worker thread, creating that folder first if needed.
            case 8:

                pDlg.dismiss();
                pDlg = new Dialog(PatientInfo_phone.this);
                showProgressDialog(getString(R.string.DLG_PROGRESS_TITLE),
                        getString(R.string.DLG_PROGRESS_MSG_EXPORT), pDlg, false);

                final ArrayList<Integer> exportChecks = new ArrayList<Integer>(snapChecks);
                new Thread() {
                    public void run() {
                        super.run();
                        int size = exportChecks.size();
                        // Shared across the whole run: the first name clash gets the prefix "(1)"
                        // and the next clash of any file gets "(2)". Only one renamed path is
                        // tried per file here.
                        int dupCnt = 1;

                        for (int i = 0; i < size; i++) {

                            int sel = exportChecks.get(i);
                            SnapshotInformation sinfo = snapshots.get(sel);

                            File file = new File(sinfo.getPath());
                            file.setReadable(true);
                            File newfile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                                    + "/Sonon300c/");
                            if (!newfile.exists()) {
                                newfile.mkdir();
                            }

                            String CheckPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                                    + "/Sonon300c/" + file.getName();
                            File CheckFile = new File(CheckPath);

                            // Example: if "a.dcm" already exists in the folder and dupCnt is 1,
                            // the copy is written as "(1)a.dcm" and dupCnt becomes 2.
                            if (CheckFile.isFile() && CheckFile.exists()) {
                                CheckPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Sonon300c/"
                                        + "(" + dupCnt + ")" + file.getName();

                                Log.e("TimeCheck" , "   File Exists...rename : " + CheckPath);
                                dupCnt++;

                            }
                            copyFile(file, CheckPath);
                        }
                        pDlg.dismiss();

                    }
                }.start();

                break;
            // Confirm on the "create missing files?" prompt from btn_email. EmailSendProcess then
            // finds the missing files and starts the conversion.
            case 20:
                pDlg.dismiss();
                EmailSendProcess();
                break;
            // Cancel on the email prompt; nothing is sent.
            case 21:
                pDlg.dismiss();
                break;
            // Confirm on the "create missing files?" prompt from btn_export. ExportProcess then
            // runs the conversion before asking for a folder.
            case 22:
                pDlg.dismiss();
                ExportProcess();
                break;
            // Cancel on the export prompt; nothing is exported.
            case 23:
                pDlg.dismiss();
                break;
            // Toggles patient position arg1 in selChecks. Example: with [2, 5], arg1 5 leaves [2],
            // and arg1 7 then gives [2, 7].
            case 1100:
                Log.i("TimeCheck", "Sel Item:" + msg.arg1);

                int sel = msg.arg1;
                boolean isDel = false;

                // Positions are added only when absent, so at most one entry matches and removing
                // it inside the loop skips nothing that matters.
                for (int i = 0; i < selChecks.size(); i++) {
                    if (sel == selChecks.get(i)) {
                        selChecks.remove(i);
                        isDel = true;
                    }
                }
                if (!isDel) {
                    selChecks.add(msg.arg1);
                }
                break;
            // Same toggle for snapshot positions, followed by updating the buttons that act on the
            // selection.
            case 1200:
                Log.i("TimeCheck", "Sel Snap Item:" + msg.arg1);

                int sel1 = msg.arg1;
                boolean isDel1 = false;

                for (int i = 0; i < snapChecks.size(); i++) {
                    if (sel1 == snapChecks.get(i)) {
                        snapChecks.remove(i);
                        isDel1 = true;
                    }
                }
                if (!isDel1) {
                    snapChecks.add(msg.arg1);
                }
                // Send, delete and move follow the selection: enabled at full opacity when
                // anything is checked, and disabled at half opacity when nothing is.
                if (snapChecks.size() != 0) {
                    btn_send.setEnabled(true);
                    btn_send.setAlpha(1.0f);
                    btn_snap_delete.setEnabled(true);
                    btn_snap_delete.setAlpha(1.0f);
                    btn_snap_move.setEnabled(true);
                    btn_snap_move.setAlpha(1.0f);
                } else {
                    btn_send.setEnabled(false);
                    btn_send.setAlpha(0.5f);
                    btn_snap_delete.setEnabled(false);
                    btn_snap_delete.setAlpha(0.5f);
                    btn_snap_move.setEnabled(false);
                    btn_snap_move.setAlpha(0.5f);
                }

                break;

            case 1201: // Snapshot Rename

                // Keeps the soft keyboard hidden while the rename dialog opens.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                // arg1 is the position in snapshots of the row to rename. The date field holds the
                // name shown in the list, and export later uses it as the jpg, mp4 and DICOM file
                // name base.
                final SnapshotInformation sInfo = snapshots.get(msg.arg1);
                final Dialog dlg = new Dialog(context);

                dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

                dlg.setContentView(R.layout.dlg_rename);
                final EditText edt_content;

                // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the activity window
                // behind it.
                dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

                edt_content = (EditText) dlg.findViewById(R.id.d_edt_content);
                edt_content.setText(sInfo.getDate() + "");

                Button btn_ok = (Button) dlg.findViewById(R.id.d_btn_ok);
                btn_ok.setText(context.getString(R.string.BTN_SAVE));
                btn_ok.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Empty input is refused with an error dialog in mDlg, and the rename
                        // dialog stays open.
                        String newName = edt_content.getText().toString() + "";
                        if (newName.length() < 1) {
                            if (mDlg != null) {
                                mDlg.dismiss();
                                mDlg = null;
                            }
                            mDlg = new Dialog(context);
                            showSimpleMessage("Error", "file name can not be empty", mDlg);
                        } else {
                            // Spaces become underscores before validation, so "left knee" is
                            // checked and stored as "left_knee".
                            newName = newName.replaceAll(" ", "_");
                            if (!FileNameUtil.isValidFileName(newName)) {
                                if (mDlg != null) {
                                    mDlg.dismiss();
                                    mDlg = null;
                                }
                                mDlg = new Dialog(context);
                                showSimpleMessage("Error", "Can not use this file name. \nPlease enter a different name.", mDlg);
                            } else {
                                // The new name replaces the date field; then the list is reloaded,
                                // the selection cleared and the keyboard hidden before the dialog
                                // closes.
                                sInfo.setDate(newName);
                                GlobalVars.dao.updateSnapshotInfo(sInfo);
                                snapChecks.clear();
                                snapshots = GlobalVars.dao.getSnapshots(mCurrentPatientRecord.getRecordID() + "");
                                mSnapAdapter = new SnapshotButtonListADT(context, R.layout.play_row, snapshots,
                                        mHandler);
                                playlist.setAdapter(mSnapAdapter);
                                mSnapAdapter.notifyDataSetChanged();
                                mgr.hideSoftInputFromWindow(edt_content.getWindowToken(), 0);
                                dlg.dismiss();
                            }
                        }
                    }
                });

                Button btn_cancel = (Button) dlg.findViewById(R.id.d_btn_cancel);
                btn_cancel.setText(context.getString(R.string.BTN_CANCEL));
                btn_cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mgr.hideSoftInputFromWindow(edt_content.getWindowToken(), 0);
                        dlg.dismiss();
                    }
                });

                dlg.show();

                break;
            case 1300: // Snapshot Select Cancel

                // Drops the whole snapshot selection and disables the buttons that need one.
                snapChecks.clear();
                btn_send.setEnabled(false);
                btn_send.setAlpha(0.5f);
                btn_snap_delete.setEnabled(false);
                btn_snap_delete.setAlpha(0.5f);
                btn_snap_move.setEnabled(false);
                btn_snap_move.setAlpha(0.5f);

                break;
            case 1400: // Snapshot Select All
                // Marks every position from 0 to size - 1 and enables the selection buttons.
                snapChecks.clear();
                for (int i = 0; i < snapshots.size(); i++) {
                    snapChecks.add(i);
                }
                btn_send.setEnabled(true);
                btn_send.setAlpha(1.0f);
                btn_snap_delete.setEnabled(true);
                btn_snap_delete.setAlpha(1.0f);
                btn_snap_move.setEnabled(true);
                btn_snap_move.setAlpha(1.0f);
                break;
                
            case 1401: // Conversion finished

                if (pDlg != null) {
                    pDlg.dismiss();
                    pDlg = null;
                }
                pDlg = new Dialog(context);

                // The flow that started the conversion decides the next step. With isExport the
                // folder chooser opens, and isExport stays set until backupHandler case 1. With
                // isEmail the list is reloaded so the new files are visible and EmailSendProcess
                // runs again. Otherwise a plain notice is shown and the selection cleared.
                if (isExport) {
                    if (mDlg != null) {
                        mDlg.dismiss();
                        mDlg = null;
                    }
                    mDlg = new Dialog(context);
                    new FileDialog(backupHandler, context, getString(R.string.DLG_TITLE_EXPORT_PATH), mDlg, true,
                            Environment.getExternalStorageDirectory().getAbsolutePath());
                } else if (isEmail) {
                    isEmail = false;
                    snapshots = GlobalVars.dao.getSnapshots(mCurrentPatientRecord.getRecordID() + "");
                    mSnapAdapter = new SnapshotButtonListADT(context, R.layout.play_row, snapshots, mHandler);
                    playlist.setAdapter(mSnapAdapter);
                    mSnapAdapter.notifyDataSetChanged();
                    EmailSendProcess();
                } else {
                    showSimpleMessage("", "Convert Finished.", pDlg);
                    snapshots = GlobalVars.dao.getSnapshots(mCurrentPatientRecord.getRecordID() + "");
                    mSnapAdapter = new SnapshotButtonListADT(context, R.layout.play_row, snapshots, mHandler);
                    playlist.setAdapter(mSnapAdapter);
                    mSnapAdapter.notifyDataSetChanged();
                    snapChecks.clear();
                    if (checkedSnap!=null) {
                        checkedSnap.clear();
                    }
                }
                break;
            }
        }
    };

    int cnt = 0;
    /**
     * Progress counters: exportTotal is summed before copying starts and exportCurr grows inside
     * copyFile. Both are written on the export worker thread.
     */
    long exportTotal = 0;
    long exportCurr = 0;
    /**
     * Handles export steps. Case 10 takes the chosen destination directory from msg.obj and the
     * DICOM mode from arg1 and starts the copy thread; case 1 arrives from that thread when it
     * finishes, carrying the relative destination text.
     */
    Handler backupHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1: // Export finished
                if (mDlg != null) {
                    mDlg.dismiss();
                    mDlg = null;
                }
                mDlg = new Dialog(context);
                // The result message is the head string followed by the relative folder, for
                // example "/Export/" plus a line break.
                showSimpleMessage(getString(R.string.DLG_TITLE_EXPORT_RESULT),
                        getString(R.string.DLG_MSG_EXPORT_RESULT_HEAD) + msg.obj, mDlg);
                // Only an export started through conversion refreshes the list and clears the
                // selection here.
                if (isExport) {
                    isExport = false;
                    snapshots = GlobalVars.dao.getSnapshots(mCurrentPatientRecord.getRecordID() + "");
                    mSnapAdapter = new SnapshotButtonListADT(context, R.layout.play_row, snapshots, mHandler);
                    playlist.setAdapter(mSnapAdapter);
                    mSnapAdapter.notifyDataSetChanged();
                    snapChecks.clear();
                    if (checkedSnap != null) {
                        checkedSnap.clear();
                    }
                }
                break;
            case 10: { // Export destination selected
                // Stored in a field because the worker thread below reads it.
                destDir = (File) msg.obj;
                if (mDlg != null) {
                    mDlg.dismiss();
                    mDlg = null;
                }
                if (msg.arg1 == 1) {
                    Log.e("TimeCheck", " DicomExport ");
                }
                // Copied into a final local so the anonymous thread can read the mode; 1 selects
                // DICOM export.
                final int isDicom = msg.arg1;
                mDlg = new Dialog(context);
                // PmsgDialog is a non-static inner class of BaseActivity, so it is created through
                // the outer instance with PatientInfo_phone.this.new.
                backupPrgdlg = PatientInfo_phone.this.new PmsgDialog(context,
                        getString(R.string.DLG_PROGRESS_TITLE_MIN), getString(R.string.DLG_MSG_EXPORT_PROG), mDlg,
                        false);

                // The thread works on this snapshot of the selection, not on snapChecks itself.
                final ArrayList<Integer> checks = new ArrayList<Integer>(snapChecks);
                Thread th = new Thread() {
                    public void run() {
                        ArrayList<Integer> listitem = mSnapAdapter.listitem;
                        int size = checks.size();
                        int dupCnt = 1;

                        // Sum up the size of all files to export for the progress display
                        exportTotal = 0;
                        // What is counted depends on the mode. DICOM mode counts send-item files
                        // (when exDicom), the jpg, and the mp4 (when exMp4). Other modes count the
                        // main file, jpg and mp4 (mp4 only when exMp4), and count nothing for a
                        // snapshot whose main path is missing.
                        for (int i = 0; i < size; i++) {
                            int sel = checks.get(i);
                            SnapshotInformation sinfo = snapshots.get(sel);
                            if (isDicom == 1) {
                                ArrayList<SendItem> sendlist = (ArrayList<SendItem>) GlobalVars.dao
                                        .getAllSendInfobySnapID(sinfo.getPath());
                                if (sendlist != null && GlobalVars.exDicom) {
                                    for (int j = 0; j < sendlist.size(); j++) {
                                        String path = sendlist.get(j).getPath();
                                        if (path != null && !path.isEmpty() && !path.equals("null")) {
                                            File file = new File(path);
                                            file.setReadable(true);
                                            exportTotal = exportTotal + file.length();
                                        }
                                    }
                                }
                                String path = sinfo.getJpg();
                                if (path != null && !path.isEmpty() && !path.equals("null")) {
                                    File file = new File(path);
                                    file.setReadable(true);
                                    exportTotal = exportTotal + file.length();
                                }
                                path = sinfo.getMp4();
                                if (path != null && !path.isEmpty() && !path.equals("null") && GlobalVars.exMp4) {
                                    File file = new File(path);
                                    file.setReadable(true);
                                    exportTotal = exportTotal + file.length();
                                }
                            } else {
                                String path = sinfo.getPath();
                                if (path != null && !path.isEmpty() && !path.equals("null")) {
                                    File file = new File(path);
                                    file.setReadable(true);
                                    exportTotal = exportTotal + file.length();
                                    path = sinfo.getJpg();
                                    if (path != null && !path.isEmpty() && !path.equals("null")) {
                                        exportTotal = exportTotal + new File(path).length();
                                    }
                                    path = sinfo.getMp4();
                                    if (path != null && !path.isEmpty() && !path.equals("null") && GlobalVars.exMp4) {
                                        exportTotal = exportTotal + new File(path).length();
                                    }
                                }
                            }
                        }

                        // Second pass: copies the same files in the same order and advances
                        // exportCurr through copyFile.
                        exportCurr = 0;
                        for (int i = 0; i < size; i++) {
                            int sel = checks.get(i);
                            SnapshotInformation sinfo = snapshots.get(sel);
                            File file;
                            String CheckPath;
                            String path;
                            // DICOM mode exports send-item files (when exDicom), then, if isHcmHcp
                            // is set, the main file too; the jpg and mp4 follow after the branch.
                            if (isDicom == 1) {
                                ArrayList<SendItem> sendlist = (ArrayList<SendItem>) GlobalVars.dao
                                        .getAllSendInfobySnapID(sinfo.getPath());
                                if (sendlist != null && GlobalVars.exDicom) {
                                    for (int j = 0; j < sendlist.size(); j++) {
                                        String path1 = sendlist.get(j).getPath();
                                        if (path1 != null && !path1.isEmpty() && !path1.equals("null")) {
                                            File file1 = new File(path1);
                                            file1.setReadable(true);
                                            // Only DICOM files of at least 128 KB are exported
                                            if (file1.length() >= 131072) {
                                                File file2 = new File(path1);
                                                file2.setReadable(true);
                                                String CheckPath1 = destDir + "/" + file2.getName();
                                                // Example: date "scan_01" and source name
                                                // "abcdefghijkl" (12 characters) give the tail
                                                // "defghijkl" and the target
                                                // "scan_01_defghijkl.dcm".
                                                String newName = sinfo.getDate();
                                                String strTail = file2.getName();
                                                // Source names of 9 characters or fewer are kept
                                                // whole as the tail.
                                                if (strTail.length() > 9) {
                                                    strTail = strTail.substring(strTail.length() - 9, strTail.length());
                                                }
                                                newName = newName + "_" + strTail + ".dcm";
                                                File newFile = new File(newName);
                                                CheckPath1 = destDir + "/" + newFile.getName();
                                                File CheckFile = new File(CheckPath1);
                                                // Keeps trying until a free name is found. With
                                                // dupCnt at 1, where "a.dcm" and "(1)a.dcm" both
                                                // exist, the loop settles on "(2)a.dcm" and dupCnt
                                                // ends at 3; later files continue from there.
                                                while (CheckFile.exists()) {
                                                    CheckPath1 = destDir + "/" + "(" + dupCnt + ")" + newFile.getName();
                                                    CheckFile = new File(CheckPath1);
                                                    dupCnt++;
                                                    Log.e("TimeCheck", "   File Exists...rename : " + CheckPath1);
                                                }
                                                copyFile(file2, CheckPath1);
                                            }
                                        }
                                    }
                                }
                                // In DICOM mode the main snapshot file is also copied under its
                                // own name, but only when GlobalVars.isHcmHcp is set.
                                if (GlobalVars.isHcmHcp) {
                                    String path1 = sinfo.getPath();
                                    if (path1 == null || path1.isEmpty() || path1.equals("null")) {
                                        // continue also skips this snapshot's jpg and mp4 copies
                                        // and the returnStr update.
                                        continue;
                                    }
                                    File file1 = new File(path1);
                                    file1.setReadable(true);
                                    String newName = sinfo.getPath();
                                    File newFile = new File(newName);
                                    String CheckPath1 = destDir + "/" + newFile.getName();
                                    File CheckFile = new File(CheckPath1);
                                    while (CheckFile.exists()) {
                                        CheckPath1 = destDir + "/" + "(" + dupCnt + ")" + newFile.getName();
                                        CheckFile = new File(CheckPath1);
                                        dupCnt++;
                                        Log.e("TimeCheck", "   File Exists...rename : " + CheckPath1);
                                    }
                                    copyFile(file1, CheckPath1);
                                }
                            } else {
                                // Non-DICOM mode copies the main file under its own name. A
                                // missing path skips the whole snapshot, jpg and mp4 included.
                                path = sinfo.getPath();
                                if (path == null || path.isEmpty() || path.equals("null")) {
                                    continue;
                                }
                                file = new File(path);
                                file.setReadable(true);
                                String newName = sinfo.getPath();
                                File newFile = new File(newName);
                                CheckPath = destDir + "/" + newFile.getName();
                                File CheckFile = new File(CheckPath);
                                while (CheckFile.exists()) {
                                    CheckPath = destDir + "/" + "(" + dupCnt + ")" + newFile.getName();
                                    CheckFile = new File(CheckPath);
                                    dupCnt++;
                                    Log.e("TimeCheck", "   File Exists...rename : " + CheckPath);
                                }
                                copyFile(file, CheckPath);
                            }

                            // The jpg is exported as the snapshot's date field plus ".jpg", so a
                            // renamed snapshot exports under its new name.
                            String path1 = sinfo.getJpg();
                            Log.e("TimeCheck", "  export  sinfo.getJpg() : " + sinfo.getJpg());
                            if (path1 != null && !path1.isEmpty() && !path1.equals("null")) {
                                file = new File(path1);
                                file.setReadable(true);
                                // Example: date "scan_01" gives "scan_01.jpg", or "(n)scan_01.jpg"
                                // after a clash.
                                String newName = sinfo.getDate() + ".jpg";
                                File newFile = new File(newName);
                                CheckPath = destDir + "/" + newFile.getName();
                                File CheckFile = new File(CheckPath);
                                while (CheckFile.exists()) {
                                    CheckPath = destDir + "/" + "(" + dupCnt + ")" + newFile.getName();
                                    CheckFile = new File(CheckPath);
                                    dupCnt++;
                                    Log.e("TimeCheck", "   File Exists...rename : " + CheckPath);
                                }
                                copyFile(file, CheckPath);
                            }

                            // Video is copied only when GlobalVars.exMp4 is set, and is named the
                            // same way with ".mp4".
                            path = sinfo.getMp4();
                            Log.e("TimeCheck", "  export  sinfo.getMp4() : " + sinfo.getMp4());
                            if (path != null && !path.isEmpty() && !path.equals("null") && GlobalVars.exMp4) {
                                File file1 = new File(path);
                                file1.setReadable(true);
                                String newName = sinfo.getDate() + ".mp4";
                                File newFile = new File(newName);
                                String CheckPath1 = destDir + "/" + newFile.getName();
                                File CheckFile = new File(CheckPath1);
                                while (CheckFile.exists()) {
                                    CheckPath1 = destDir + "/" + "(" + dupCnt + ")" + newFile.getName();
                                    CheckFile = new File(CheckPath1);
                                    dupCnt++;
                                    Log.e("TimeCheck", "   File Exists...rename : " + CheckPath1);
                                }
                                copyFile(file1, CheckPath1);
                            }
                            // Destination shown to the user, relative to external storage.
                            // Example: "/storage/emulated/0/Export" with that root gives
                            // "/Export/".
                            returnStr = destDir.getAbsolutePath().replace(
                                    Environment.getExternalStorageDirectory().getAbsolutePath(), "")
                                    + "/";
                        }

                        // The result goes back through backupHandler so the dialog work runs on
                        // the main thread; returnStr is reset so the next run starts empty.
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = returnStr + " \n";
                        returnStr = "";
                        backupHandler.sendMessage(msg);
                    }
                };
                th.start();
                break;
            }
            }
        }
    };

    /**
     * Shows patients[position] in the detail fields and photo and loads that patient's snapshots.
     * isRefresh true, or no adapter yet, rebuilds the snapshot adapter and clears snapChecks;
     * false keeps the current adapter and selection, which is how onResume calls it.
     */
    void setData(int position, boolean isRefresh) {
        // No bounds check: position must be valid for patients.
        mCurrentPatientRecord = patients.get(position);

        if (mCurrentPatientRecord != null) {
            isModify = false;
            isAdd = false;

            // Phones switch to the details pane. currentLayout is recorded as 0 when opened from
            // the main screen, so back then offers to leave instead of returning to the list.
            if (GlobalVars.devType == 2) {
                if (isFromMain) {
                    currentLayout = 0;
                } else {
                    currentLayout = 1;
                }
                ly_pinfo.setVisibility(View.VISIBLE);
                ly_playlist.setVisibility(View.GONE);
                ly_ptlist.setVisibility(View.GONE);
            }

            edt_pid.setText(mCurrentPatientRecord.getPatientID().toString());

            // The animal name takes priority; empty or the text "null" falls back to getName().
            if (mCurrentPatientRecord.getAnimalName().equals("null") || mCurrentPatientRecord.getAnimalName().isEmpty()) {
                edt_fname.setText(mCurrentPatientRecord.getName());
            } else {
                edt_fname.setText(mCurrentPatientRecord.getAnimalName());
            }
            // The owner line joins first and last name with a space. Saving stores the whole field
            // as the first name with an empty last name, so the joined text is trimmed to keep
            // "Ann Lee" from gaining a trailing space.
            edt_owner.setText((mCurrentPatientRecord.getFirstName().toString() + " "
                    + mCurrentPatientRecord.getLastName().toString()).trim());
            edt_clinician.setText(mCurrentPatientRecord.getClinician().toString());
            edt_facility.setText(mCurrentPatientRecord.getFacility().toString());
            edt_note.setText(mCurrentPatientRecord.getNotes().toString());
            edt_age.setText(mCurrentPatientRecord.getAge().toString());
            edt_weight.setText(mCurrentPatientRecord.getWeight().toString());
            edt_height.setText(mCurrentPatientRecord.getHeight().toString());
            // Any stored value other than "1" checks the male button.
            gender = mCurrentPatientRecord.getGender();
            if (gender.equals("1")) {
                rb1.setChecked(false);
                rb2.setChecked(true);
            } else {
                rb1.setChecked(true);
                rb2.setChecked(false);
            }
            Log.i("TimeCheck", "setData:" + mCurrentPatientRecord.getProfileFilesPath());

            // Kept in path so a later save without a new photo writes the same profile path back.
            path = mCurrentPatientRecord.getProfileFilesPath();

            // decodeFile returns null for a missing or unreadable file, which leads to the camera
            // placeholder below.
            bm = BitmapFactory.decodeFile(path);

            if (bm != null && !bm.isRecycled()) {
                imgv.setImageBitmap(bm);
                img_full.setImageBitmap(bm);
            }

            // A real photo is cropped to fill; the placeholder icon uses CENTER_INSIDE so it is
            // not cut.
            imgv.setScaleType(ImageView.ScaleType.CENTER_CROP);

            if (bm == null) {
                imgv.setImageResource(R.drawable.icon_camera);
                imgv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

            snapshots = GlobalVars.dao.getSnapshots(mCurrentPatientRecord.getRecordID() + "");

            // With isRefresh false and an adapter already present, snapshots is replaced while the
            // adapter and snapChecks stay as they were.
            if (isRefresh || mSnapAdapter == null) {

                mSnapAdapter = new SnapshotButtonListADT(this, R.layout.play_row, snapshots, mHandler);
                playlist.setAdapter(mSnapAdapter);
                mSnapAdapter.notifyDataSetChanged();
                snapChecks.clear();

            }

            // The stored record ID follows the shown patient, so onResume reselects the same one
            // by ID.
            selected = mCurrentPatientRecord.getRecordID();
            mAdapter.setSelect(position);

        }

    }

    ImageView imgv;
    /**
     * Last decoded profile bitmap; onDestroy recycles it.
     */
    Bitmap bm;
    Uri uri;
    /**
     * Profile image path for the form, written to the record by btn_save. set_clear empties it,
     * the delete handlers and export buttons reuse it as scratch, and onResume saves and restores
     * it around its reload.
     */
    String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this activity with the shared activity list held in GlobalVars.am.
        GlobalVars.am.addActivity(this);

        GlobalVars.metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);
        GlobalVars.density = GlobalVars.metrics.density;
        GlobalVars.densityDPI = GlobalVars.metrics.densityDpi;

        // Masking screenLayout gives the size class. XLARGE and LARGE take the landscape layout,
        // and everything else, NORMAL and SMALL included, takes the phone layout.
        int screenSizeType = getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSizeType == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            GlobalVars.devType = 0;
            setContentView(R.layout.activity_patient);
        } else if (screenSizeType == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            GlobalVars.devType = 1;
            setContentView(R.layout.activity_patient);
        } else { 
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            GlobalVars.devType = 2;
            setContentView(R.layout.activity_patient_phone);
        }
        // recordID and isFromMain come from the launching intent; recordID defaults to 0 when
        // absent.
        Intent it = getIntent();
        selected = it.getLongExtra("recordID", 0);
        isFromMain = it.getBooleanExtra("isFromMain", false);
        currentLayout = 0;
        context = this;

        mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The DAO is shared through GlobalVars and is opened here only if no earlier screen has
        // created it.
        if (GlobalVars.dao == null) {
            GlobalVars.dao = new HermioneDAO(this);
            GlobalVars.dao.open();
        }
        // patients.get(0) needs at least one patient row to be present.
        patients = GlobalVars.dao.getAllPatients();
        mCurrentPatientRecord = patients.get(0);

        txt_plist = (TextView) findViewById(R.id.txt_plist);

        // Patient List
        mAdapter = new ButtonListADT(this, R.layout.patient_row, patients, mHandler);
        patientList = (ListView) findViewById(R.id.patientlist);
        patientList.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        // Tapping a patient ends any edit in progress: the buttons reset, the fields are cleared
        // and disabled, and then the patient is shown with a fresh snapshot list.
        patientList.setOnItemClickListener(new OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
                Log.i("TimeCheck", "OnItemClick :" + i + "," + l + ":" + "'"
                        + patients.get(i).getRecordID() + "'");

                btn_assign.setVisibility(View.VISIBLE);
                if (GlobalVars.devType == 2) {
                    btn_playlist.setVisibility(View.VISIBLE);

                }
                // The patient at position 0 cannot be modified, so Modify is hidden for it.
                if (i == 0) {
                    btn_modify.setVisibility(View.INVISIBLE);
                } else {
                    btn_modify.setVisibility(View.VISIBLE);
                }
                btn_save.setVisibility(View.GONE);
                btn_cancel.setVisibility(View.GONE);

                set_clear();
                set_disable();
                setData(i, true);

                lastSel = i;
                mAdapter.setSelect(i);

            }
        });

        // When the list is empty, the placeholder text replaces it; ONCLICK_ACTIVITY repeats this
        // check after every click.
        if (patients.size() > 0) {
            txt_plist.setVisibility(View.GONE);
            patientList.setVisibility(View.VISIBLE);
        } else {
            patientList.setVisibility(View.GONE);
            txt_plist.setVisibility(View.VISIBLE);
        }

        btn_back = ((ImageButton) findViewById(R.id.btn_back));
        btn_back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                showFinishDialog(getString(R.string.DLG_TITLE_LEAVE), getString(R.string.DLG_MSG_LEAVE),
                        PatientInfo_phone.this);
            }
        });

        playlist = ((ListView) findViewById(R.id.playlist));

        // Opens a snapshot by type: 2 goes to SnapshotActivity, 1 to SnapshotViewer, and any other
        // type to RecordPlayerActivity. The global patient fields and isAssigned are set before
        // each launch.
        playlist.setOnItemClickListener(new OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
                Log.i("TimeCheck", "OnItemClick :" + i + "," + l);

                if (snapshots.get(i).getSnapType() == 2) {
                    Intent it = new Intent(PatientInfo_phone.this, SnapshotActivity.class);
                    GlobalVars.patientInfo = mCurrentPatientRecord;
                    GlobalVars.patientInfob = mCurrentPatientRecord;
                    GlobalVars.patientInfos = mCurrentPatientRecord;
                    GlobalVars.isAssigned = true;
                    GlobalVars.pausetime = System.currentTimeMillis();

                    GlobalVars.pausetime = System.currentTimeMillis();
                    it.putExtra("recordID", mCurrentPatientRecord.getRecordID() + "");
                    it.putExtra("path", snapshots.get(i).getPath().toString());
                    it.putExtra("name", snapshots.get(i).getDate().toString());
                    startActivity(it);
                } else if (snapshots.get(i).getSnapType() == 1) {
                    Intent it = new Intent(PatientInfo_phone.this, SnapshotViewer.class);

                    GlobalVars.patientInfo = mCurrentPatientRecord;
                    GlobalVars.patientInfob = mCurrentPatientRecord;
                    GlobalVars.patientInfos = mCurrentPatientRecord;
                    GlobalVars.isAssigned = true;
                    GlobalVars.pausetime = System.currentTimeMillis();

                    GlobalVars.pausetime = System.currentTimeMillis();

                    it.putExtra("recordID", mCurrentPatientRecord.getRecordID() + "");

                    it.putExtra("path", snapshots.get(i).getPath().toString());
                    it.putExtra("name", snapshots.get(i).getDate().toString());
                    startActivity(it);
                } else {
                    // Only this branch omits the recordID extra and sets FLAG_ACTIVITY_CLEAR_TOP.
                    Intent it = new Intent(PatientInfo_phone.this, RecordPlayerActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    GlobalVars.patientInfo = mCurrentPatientRecord;
                    GlobalVars.patientInfob = mCurrentPatientRecord;
                    GlobalVars.patientInfos = mCurrentPatientRecord;
                    GlobalVars.isAssigned = true;
                    GlobalVars.pausetime = System.currentTimeMillis();

                    it.putExtra("path", snapshots.get(i).getPath().toString());
                    it.putExtra("name", snapshots.get(i).getDate().toString());
                    startActivity(it);
                }
            }
        });

        rd1 = (RadioGroup) findViewById(R.id.rdogrp1);
        rb1 = (RadioButton) findViewById(R.id.rdo_male);
        rb2 = (RadioButton) findViewById(R.id.rdo_female);

        // Phone-only panes. Touches on the details area close the keyboard and are consumed
        // (return true), so they do not reach the views underneath.
        if (GlobalVars.devType == 2) {
            ly_pinfo = (LinearLayout) findViewById(R.id.ly_pinfo);
            tly_patientinfo = (LinearLayout) findViewById(R.id.tly_patientinfo);
            ly_pinfo.setVisibility(View.GONE);
            tly_patientinfo.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(ViewArr);
                    return true;
                }
            });
            ly_pinfo.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(ViewArr);
                    return true;
                }
            });
            ly_playlist = (LinearLayout) findViewById(R.id.ly_playlist);
            ly_playlist.setVisibility(View.GONE);
            ly_ptlist = (LinearLayout) findViewById(R.id.ly_ptlist);
            ly_ptlist.setVisibility(View.VISIBLE);

            btn_playlist = (Button) findViewById(R.id.btn_playlist);
            btn_playlist.setVisibility(View.VISIBLE);
        }

        // Initial toolbar: Modify is shown, and Save, Cancel and cancel-delete stay hidden until
        // an edit or delete mode begins.
        btn_assign = (Button) findViewById(R.id.btn_assign);
        btn_modify = (Button) findViewById(R.id.btn_modify);
        btn_modify.setVisibility(View.VISIBLE);
        btn_add = (Button) findViewById(R.id.btn_add);
        btn_pdelcancel = (Button) findViewById(R.id.btn_pdelcancel);
        btn_pdelcancel.setVisibility(View.GONE);
        btn_save = (Button) findViewById(R.id.btn_save);
        btn_save.setVisibility(View.GONE);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_cancel.setVisibility(View.GONE);
        btn_delete = (Button) findViewById(R.id.btn_delete);
        btn_pedit = (Button) findViewById(R.id.btn_pedit);

        // calendar
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) - 1;
        day = c.get(Calendar.DAY_OF_MONTH);

        // The send panel starts hidden; btn_send shows it.
        ly_send = (LinearLayout) findViewById(R.id.ly_send);
        ly_send.setVisibility(View.INVISIBLE);

        btn_email = (Button) findViewById(R.id.btn_email);
        btn_export = (Button) findViewById(R.id.btn_export);
        btn_dicom = (Button) findViewById(R.id.btn_dicom);

        Button btn_convert = (Button) findViewById(R.id.btn_convert);

        if (GlobalVars.AppMode == 1 || GlobalVars.isDevmode) {
            btn_convert.setVisibility(View.GONE);
        } else {
            btn_convert.setVisibility(View.GONE);
        }
        
        // Converts checked snapshots of type 0: their existing send items and files are deleted
        // first, then the paths and snapshot objects go to DicomDialog together with mHandler.
        // Entries for other types stay null in the arrays.
        btn_convert.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // patientInfob keeps the previous global patient before patientInfo switches to
                // the one being converted.
                GlobalVars.patientInfob = GlobalVars.patientInfo;
                GlobalVars.patientInfo = mCurrentPatientRecord;

                if (pDlg != null) {
                    pDlg.dismiss();
                    pDlg = null;
                }
                pDlg = new Dialog(context);

                int size = snapChecks.size();
                String[] paths = new String[size];
                SnapshotInformation[] snaps = new SnapshotInformation[snapshots.size()];
                if (size <= 0) {
                    if (pDlg != null) {
                        pDlg.dismiss();
                        pDlg = null;
                    }
                    pDlg = new Dialog(context);
                    showSimpleMessage("", "Please select the DCM item to convert.", pDlg);
                } else {
                    for (int i = 0; i < size; i++) {
                        SnapshotInformation sinfo = snapshots.get(snapChecks.get(i));
                        if (sinfo.getSnapType() == 0) {
                            ArrayList<SendItem> sendlist = (ArrayList<SendItem>) GlobalVars.dao.getAllSendInfobySnapID(sinfo
                                    .getPath());
                            if (sendlist != null) {
                                for (int j = 0; j < sendlist.size(); j++) {
                                    File dcmFile = new File(sendlist.get(j).getPath());
                                    dcmFile.delete();
                                    GlobalVars.dao.deleteSendInfo(sendlist.get(j));
                                }
                            }

                            paths[i] = sinfo.getPath();
                            snaps[i] = sinfo;
                        }
                    }
                    new DicomDialog(context, "title", pDlg, paths, snaps, mHandler, mCurrentPatientRecord);
                }

            }
        });

        // The DICOM export button shows only in AppMode 1 or developer mode; the same test is
        // repeated further down.
        if (GlobalVars.AppMode == 1 || GlobalVars.isDevmode) {
            btn_dicom.setVisibility(View.VISIBLE);
        } else {
            btn_dicom.setVisibility(View.GONE);
        }

        // Before sending, a type-0 snapshot counts as needing conversion only if it has neither
        // send items nor a video. Any such snapshot triggers the create prompt (codes 20/21);
        // otherwise sending starts at once.
        btn_email.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                int size = snapChecks.size();
                ArrayList<SnapshotInformation> needDCM = new ArrayList<SnapshotInformation>();

                for (int i = 0; i < size; i++) {

                    int sel = snapChecks.get(i);
                    SnapshotInformation sinfo = snapshots.get(sel);

                    if (sinfo.getSnapType() == 0) {
                        ArrayList<SendItem> dcmlist = (ArrayList<SendItem>) GlobalVars.dao.getAllSendInfobySnapID(sinfo.getPath());
                        String path = sinfo.getMp4();
                        if (dcmlist != null && (dcmlist.size() > 0)) {

                        } else if (path != null && !path.isEmpty() && !path.equals("null")) {

                        } else {
                            needDCM.add(sinfo);
                        }

                    }
                }
                // pDlg is replaced here without dismissing a dialog it may still hold.
                if (needDCM.size() > 0) {
                    pDlg = new Dialog(context);
                    showEventDialog(getString(R.string.DLG_TITLE_CAUTION), "Video or Dicom file not found. Do you want create?",
                            getString(R.string.BTN_OK), getString(R.string.BTN_CANCEL), 20, 21, mHandler, pDlg);
                } else {
                    EmailSendProcess();
                }
            }
        });

        // Same check as ExportProcess: a missing video counts only when exMp4 is set, and with
        // video present, missing send items count only when exDicom is set. Any hit triggers the
        // create prompt (codes 22/23).
        btn_export.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                int size = snapChecks.size();
                ArrayList<String> arrPath = new ArrayList<String>();
                arrFile = new ArrayList<File>();
                sendlist = new ArrayList<Parcelable>();
                ArrayList<SnapshotInformation> needDCM = new ArrayList<SnapshotInformation>();
                int dcmCnt = 0;
                for (int i = 0; i < size; i++) {

                    int sel = snapChecks.get(i);
                    SnapshotInformation sinfo = snapshots.get(sel);

                    ArrayList<SendItem> sendlist = (ArrayList<SendItem>) GlobalVars.dao.getAllSendInfobySnapID(sinfo.getPath());

                    path = sinfo.getMp4();
                    Log.e("TimeCheck", " btn_export sinfo.getMp4():" + sinfo.getMp4());
                    if (path == null || path.isEmpty() || path.equals("null")) {
                        if(GlobalVars.exMp4){
                        needDCM.add(sinfo);
                        }
                    } else {
                        if (sendlist != null && sendlist.size() > 0) {
                            for (int j = 0; j < sendlist.size(); j++) {
                                dcmCnt++;
                            }
                        } else {
                            if(GlobalVars.exDicom){
                            needDCM.add(sinfo);
                            }
                        }
                    }

                }
                // With nothing checked only a prompt appears, although the loop above has already
                // run on the empty selection.
                if (size <= 0) {
                    if (pDlg != null) {
                        pDlg.dismiss();
                        pDlg = null;
                    }
                    pDlg = new Dialog(context);
                    showSimpleMessage("", "Please select the item to send.", pDlg);
                } else {

                    if (needDCM.size() > 0) {
                        pDlg = new Dialog(context);
                        showEventDialog(getString(R.string.DLG_TITLE_CAUTION), "Video or Dicom file not found. Do you want create?",
                                getString(R.string.BTN_OK), getString(R.string.BTN_CANCEL), 22, 23, mHandler, pDlg);
                    } else {
                        ExportProcess();
                    }
                }

            }
        });

        if (GlobalVars.AppMode == 1) {
            btn_dicom.setVisibility(View.VISIBLE);
        } else if (GlobalVars.isDevmode) {
            btn_dicom.setVisibility(View.VISIBLE);
        } else {
            btn_dicom.setVisibility(View.GONE);
        }

        // DICOM export: opens the folder chooser only when something is checked and at least one
        // send item exists among the checked snapshots.
        btn_dicom.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                int size = snapChecks.size();
                ArrayList<String> arrPath = new ArrayList<String>();
                arrFile = new ArrayList<File>();
                sendlist = new ArrayList<Parcelable>();
                int dcmCnt = 0;
                for (int i = 0; i < size; i++) {

                    int sel = snapChecks.get(i);
                    SnapshotInformation sinfo = snapshots.get(sel);

                    ArrayList<SendItem> sendlist = (ArrayList<SendItem>) GlobalVars.dao.getAllSendInfobySnapID(sinfo.getPath());
                    if (sendlist != null) {
                        for (int j = 0; j < sendlist.size(); j++) {
                            dcmCnt++;
                        }
                    }

                }

                // dcmCnt ends up as the total number of send items across the selection, so two
                // snapshots with three items each give 6.
                if (size > 0 && dcmCnt > 0) {
                    if (mDlg != null) {
                        mDlg.dismiss();
                        mDlg = null;
                    }
                    mDlg = new Dialog(context);
                    new FileDialog(backupHandler, context, getString(R.string.DLG_TITLE_EXPORT_PATH), mDlg, true,
                            Environment.getExternalStorageDirectory().getAbsolutePath());
                } else {
                    if (pDlg != null) {
                        pDlg.dismiss();
                        pDlg = null;
                    }
                    pDlg = new Dialog(context);
                    showSimpleMessage("", "Please select the Dicom item to send.", pDlg);
                }

            }
        });

        edt_fname = ((EditText) findViewById(R.id.edt_fname));
        edt_owner = ((EditText) findViewById(R.id.edt_owner));

        // The owner row is hidden in AppMode 0, where saving takes the name field as the first
        // name and ignores the owner field.
        if (GlobalVars.AppMode == 0) {
            LinearLayout ly_owner = ((LinearLayout) findViewById(R.id.ly_owner));
            ly_owner.setVisibility(View.GONE);
        }

        edt_pid = ((EditText) findViewById(R.id.edt_pid));
        edt_clinician = ((EditText) findViewById(R.id.edt_clinician));
        edt_facility = ((EditText) findViewById(R.id.edt_facility));
        edt_note = ((EditText) findViewById(R.id.edt_note));
        edt_age = ((EditText) findViewById(R.id.edt_age));
        edt_weight = ((EditText) findViewById(R.id.edt_weight));
        edt_height = ((EditText) findViewById(R.id.edt_height));
        // Fields whose window tokens are used to hide the keyboard; edt_owner is listed twice.
        ViewArr.add(edt_pid);
        ViewArr.add(edt_fname);
        ViewArr.add(edt_owner);
        ViewArr.add(edt_note);
        ViewArr.add(edt_age);
        ViewArr.add(edt_weight);
        ViewArr.add(edt_height);
        ViewArr.add(edt_owner);

        // Captured before any set_disable call, which replaces these backgrounds with a
        // transparent color.
        drawable_fname = edt_fname.getBackground();
        drawable_pid = edt_pid.getBackground();
        drawable_clinician = edt_clinician.getBackground();
        drawable_facility = edt_facility.getBackground();
        drawable_note = edt_note.getBackground();
        drawable_age = edt_age.getBackground();
        drawable_weight = edt_weight.getBackground();
        drawable_height = edt_height.getBackground();
        drawable_owner = edt_owner.getBackground();
        scr_pinfo = (ScrollView) findViewById(R.id.scroll_pinfo);

        // Closes the keyboard when the form scrolls; returning false lets the scroll continue.
        scr_pinfo.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(ViewArr);
                return false;
            }
        });

        // Stops the ScrollView from taking the gesture so the note field can scroll its own text;
        // false leaves the event to the field.
        edt_note.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scr_pinfo.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        patientList.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(ViewArr);
                return false;
            }
        });

        playlist.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(ViewArr);
                return false;
            }
        });
        edt_fname.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        edt_note.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        edt_age.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        edt_weight.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        edt_height.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        // Camera
        imgv = (ImageView) findViewById(R.id.img_patient);
        // Outside edit mode a tap shows the full-size photo. In edit mode it launches TakePicture
        // with request 33, whose result sets the new profile path.
        imgv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!(isModify || isAdd)) {
                    // A path of 10 characters or fewer counts as no photo, so an empty path from
                    // set_clear never opens the full view.
                    if (mCurrentPatientRecord.getProfileFilesPath().length() > 10) {
                        img_full.setVisibility(View.VISIBLE);
                        isFull = true;
                    }
                } else {
                    // CLEAR_TOP plus a pausetime stamp before leaving; the pid extra carries the
                    // record ID, or "1" with no patients.
                    Intent it = new Intent(PatientInfo_phone.this, TakePicture.class);
                    if (patients.size() == 0) {
                        pid = "1";
                    } else {
                        pid = mCurrentPatientRecord.getRecordID() + "";
                    }
                    it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    GlobalVars.pausetime = System.currentTimeMillis();
                    it.putExtra("pid", pid);
                    startActivityForResult(it, 33);
                }
            }
        });

        // Writes "0" or "1" into gender on every change, including the changes setData makes
        // through setChecked.
        rd1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                case R.id.rdo_male:
                    gender = "0";
                    break;
                case R.id.rdo_female:
                    gender = "1";
                    break;
                }
                Log.i("TimeCheck", "gender:" + gender);

            }
        });
        btn_send = (ImageButton) findViewById(R.id.btn_send);
        // Each press flips the send panel between visible and invisible.
        btn_send.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isBtnSend) {
                    isBtnSend = true;
                    ly_send.setVisibility(View.VISIBLE);
                } else {
                    isBtnSend = false;
                    ly_send.setVisibility(View.INVISIBLE);
                }
            }
        });

        btn_snap_move = (Button) findViewById(R.id.btn_move);
        btn_snap_delete = (Button) findViewById(R.id.btn_snap_delete);

        // With snapshots checked it asks for confirmation with codes 3 (delete) and 4 (cancel);
        // otherwise it asks for a selection first.
        btn_snap_delete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

            	int c2 = snapChecks.size();
            	if (c2 <= 0) {

            		if (pDlg != null) {
            			pDlg.dismiss();
            			pDlg = null;
            		}
            		pDlg = new Dialog(context);
            		showSimpleMessage("", getString(R.string.DLG_SEL_DEL), pDlg);
            	} else {
            		pDlg = new Dialog(context);
            		showEventDialog(getString(R.string.DLG_TITLE_CAUTION), getString(R.string.DLG_MSG_FDELETE),
            				getString(R.string.BTN_DELETE), getString(R.string.BTN_CANCEL), 3, 4, mHandler, pDlg);
            	}
            }
        });

        img_full = (ImageView) findViewById(R.id.img_full);
        // Tapping the full image closes it and clears isFull, as the back key does.
        img_full.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                img_full.setVisibility(View.GONE);
                isFull = false;
            }
        });

        // A patient already chosen elsewhere overrides the intent's recordID.
        if (GlobalVars.patientInfo != null) {
            selected = GlobalVars.patientInfo.getRecordID();
        }

        // Selection is by record ID. If no row matches, setData is not called and the form keeps
        // its layout defaults.
        for (int i = 0; i < patients.size(); i++) {
            if (selected == patients.get(i).getRecordID()) {
                mCurrentPatientRecord = patients.get(i);
                setData(i, true);
                set_disable();
                lastSel = i;
                mAdapter.setSelect(i);
            }
        }

        // Snapshot actions start disabled until message 1200 or 1400 gives them a selection.
        btn_send.setEnabled(false);
        btn_send.setAlpha(0.5f);
        btn_snap_delete.setEnabled(false);
        btn_snap_delete.setAlpha(0.5f);
        btn_snap_move.setEnabled(false);
        btn_snap_move.setAlpha(0.5f);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalVars.currentAct = this;
        // getDefaultScale is given the shorter screen side in pixels; both devType branches
        // compute the same value.
        GlobalVars.metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);

        if (GlobalVars.devType == 2) {
            if (GlobalVars.metrics.widthPixels > GlobalVars.metrics.heightPixels) {
                GlobalVars.getDefaultScale(GlobalVars.metrics.heightPixels);
            } else {
                GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
            }
        } else {
            if (GlobalVars.metrics.widthPixels > GlobalVars.metrics.heightPixels) {
                GlobalVars.getDefaultScale(GlobalVars.metrics.heightPixels);
            } else {
                GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
            }
        }

        Log.e("TimeCheck", "                               onResume                          ");

        // Longer than 10 seconds since pausetime only changes the log line; nothing else depends
        // on it here.
        if (System.currentTimeMillis() - GlobalVars.pausetime > 10000) {
            Log.e("TimeCheck", "                               SHOW PIN                          ");
        } else {
            Log.e("TimeCheck", "                               NO PIN                          ");
        }
        // When GlobalVars.isSnapAdd is set, the flag is cleared, both selections are dropped and
        // the current patient's snapshots are reloaded with a new adapter.
        if (mCurrentPatientRecord != null && GlobalVars.isSnapAdd) {
            GlobalVars.isSnapAdd = false;
            if (selChecks != null) {
                selChecks.clear();
            }
            if (snapChecks != null) {
                snapChecks.clear();
            }

            if (snapshots == null) {
                Log.e("TimeCheck", "    snapshots NULL    ");
            }
            if (GlobalVars.dao == null) {
                Log.e("TimeCheck", "    dao NULL    ");
            }
            if (mCurrentPatientRecord == null) {
                Log.e("TimeCheck", "    mCurrentPatientRecord NULL    ");
            }

            snapshots = GlobalVars.dao.getSnapshots(mCurrentPatientRecord.getRecordID() + "");
            if (snapshots == null) {
                Log.e("TimeCheck", "    snapshots  222 NULL    ");
            }
            mSnapAdapter = new SnapshotButtonListADT(this, R.layout.play_row, snapshots, mHandler);
            playlist.setAdapter(mSnapAdapter);
            mSnapAdapter.notifyDataSetChanged();

        }
        // Skipped while adding or modifying, so unsaved edits survive a trip to the camera screen
        // and back.
        if (!(isModify || isAdd)) {

            // set_clear and setData overwrite path and currentLayout, so both are saved here and
            // restored after the reload.
            int currly = currentLayout;
            String tempPath = path;

            if (patients != null) {
                for (int i = 0; i < patients.size(); i++) {
                    if (selected == patients.get(i).getRecordID()) {
                        mCurrentPatientRecord = patients.get(i);
                        set_clear();
                        set_disable();
                        // isRefresh false keeps the existing snapshot adapter, so the checks
                        // restored below apply to it.
                        setData(i, false);
                        mAdapter.setSelect(i);
                        if (btn_modify != null && i != 0) {
                            btn_modify.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            if (patients != null) {
                if (GlobalVars.devType == 2) {
                    if (currly == 0) {
                        ly_ptlist.setVisibility(View.VISIBLE);
                        ly_pinfo.setVisibility(View.GONE);
                        ly_playlist.setVisibility(View.GONE);
                    } else if (currly == 1) {
                        ly_ptlist.setVisibility(View.GONE);
                        ly_pinfo.setVisibility(View.VISIBLE);
                        ly_playlist.setVisibility(View.GONE);
                    } else if (currly == 2) {
                        ly_ptlist.setVisibility(View.GONE);
                        ly_pinfo.setVisibility(View.GONE);
                        ly_playlist.setVisibility(View.VISIBLE);
                    }
                    currentLayout = currly;
                }
            }
            path = tempPath;
        }
        // Restores the selection saved in onPause by matching paths. Example: snapshots saved at
        // positions 0 and 3 that now sit at 1 and 4 are checked again at 1 and 4.
        if (checkedSnap!=null&&checkedSnap.size()>0) {
            for (int i = 0; i < checkedSnap.size(); i++) {
                for (int j = 0; j < snapshots.size(); j++) {
                    if(checkedSnap.get(i).getPath().equals(snapshots.get(j).getPath())){
                        snapChecks.add(j);
                        mSnapAdapter.selectCheck(j);
                    }
                }
            }
            mSnapAdapter.notifyDataSetChanged();
            checkedSnap.clear();
            checkedSnap = null;
        }

    }

    /**
     * Copies file to save_file in 1 KB reads and reports export progress as it goes. Returns false
     * only when the source is null or absent, and true otherwise.
     */
    private boolean copyFile(File file, String save_file) {
        boolean result;
        if (file != null && file.exists()) {
            FileInputStream fis = null;
            FileOutputStream newfos = null;
            try {
                fis = new FileInputStream(file);
                newfos = new FileOutputStream(save_file);
                int readcount = 0;
                byte[] buffer = new byte[1024];

                int msgCnt = 0;

                // read returns -1 at end of file; each chunk written also adds its length to
                // exportCurr.
                while ((readcount = fis.read(buffer, 0, 1024)) != -1) {
                    newfos.write(buffer, 0, readcount);
                    exportCurr += readcount;
                    msgCnt++;
                    // An update is sent every 100 reads, that is every 102400 bytes. Example:
                    // exportCurr 512000 of exportTotal 2048000 shows "25.00%".
                    if (msgCnt % 100 == 0) {
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = getString(R.string.DLG_MSG_EXPORT_PROG) + "\n"
                                + String.format("%.2f", (double) (exportCurr / 1024.0f) / (exportTotal / 1024.0f) * 100.0) + "%";

                        // The update goes through the progress dialog's handler because copyFile
                        // runs on the export worker thread.
                        backupPrgdlg.getHandler().sendMessage(msg);
                        msgCnt = 0;
                    }
                }

                // The streams are closed here and again in finally; closing an already closed
                // stream does nothing further.
                newfos.close();
                fis.close();
            } catch (Exception ex) {
                ex.printStackTrace();

            } finally {
                try {
                    if (newfos != null) {
                        newfos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            switch (requestCode) {

            // Camera result (request 11 from ONCLICK_DIALOG). The photo is read from the file that
            // ONCLICK_DIALOG named as EXTRA_OUTPUT, not from the returned intent.
            case 11:

                if (data != null) {
                    // Same external "/my/pic.jpg" location that the capture intent was told to
                    // write to.
                    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/my/",
                            "pic.jpg");
                    Log.i("TimeCheck", "11  file:" + file);

                    bm = null;
                    try {
                        bm = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(file));
                        uri = Uri.fromFile(file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    imgv.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    if (bm != null && !bm.isRecycled()) {
                        imgv.setImageBitmap(bm);
                        img_full.setImageBitmap(bm);
                    }
                }
                break;

            // Gallery result (request 22). The picked image is shown directly from its URI.
            case 22:

                Uri currImageURI = data.getData();
                getRealPathFromURI(currImageURI);
                imgv.setImageURI(currImageURI);
                img_full.setImageURI(currImageURI);
                break;

            // TakePicture result: the "path" extra becomes both path, which is written on save,
            // and the current record's profile path in memory.
            case 33:
                path = data.getExtras().getString("path");
                Log.i("TimeCheck", "33  path:" + path);
                mCurrentPatientRecord.setProfileFilesPath(path);
                bm = BitmapFactory.decodeFile(path);
                imgv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (bm != null && !bm.isRecycled()) {
                    imgv.setImageBitmap(bm);
                    img_full.setImageBitmap(bm);
                }
                break;
            // Share chooser returned OK; only the counts are logged.
            case 44:

                Log.e("TimeCheck", "Email OK  " + snapChecks.size() + "," + checkedSnap.size());
                break;

            }

        } else {
            // A cancelled or failed share (request 44) rebuilds the snapshot adapter and clears
            // every selection, so the list and buttons start fresh.
            if(requestCode == 44){
                Log.e("TimeCheck", "Email ERR  " + snapChecks.size() + "," + checkedSnap.size());
                mSnapAdapter = new SnapshotButtonListADT(context, R.layout.play_row, snapshots, mHandler);
                playlist.setAdapter(mSnapAdapter);
                mSnapAdapter.notifyDataSetChanged();
                snapChecks.clear();
                if (checkedSnap!=null) {
                    checkedSnap.clear();
                }
                btn_send.setEnabled(false);
                btn_send.setAlpha(0.5f);
                btn_snap_delete.setEnabled(false);
                btn_snap_delete.setAlpha(0.5f);
                btn_snap_move.setEnabled(false);
                btn_snap_move.setAlpha(0.5f);
            }
            System.out.println("camera return error");
        }

    }

    /**
     * Looks up the DATA column for a media URI through managedQuery and returns the first row's
     * value.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    public void ONCLICK_DIALOG(View v) {
        switch (v.getId()) {
        case R.id.button2:

            // Gallery pick; request 22 is handled in onActivityResult.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            GlobalVars.pausetime = System.currentTimeMillis();

            intent.setType(android.provider.MediaStore.Images.Media.CONTENT_TYPE);

            startActivityForResult(intent, 22);
            mMainDialog.dismiss();
            break;
        case R.id.button1:
            // Image capture into the external "/my/pic.jpg" file; request 11 reads that file back.
            Intent it = new Intent();

            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            GlobalVars.pausetime = System.currentTimeMillis();

            String dirPath = this.getFilesDir().getAbsolutePath();
            File filePath = new File(dirPath);
            File fileCacheItem = new File(dirPath + "/profile.jpg");
            tempFile = fileCacheItem;
            it.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/my/",
                            "pic.jpg")));

            it.setAction("android.media.action.IMAGE_CAPTURE");
            startActivityForResult(it, 11);
            mMainDialog.dismiss();
            break;
        }
    }

    File tempFile;

    /**
     * Dialog fragment that inflates dialog_main into an AlertDialog and adds no buttons or
     * listeners of its own in code.
     */
    public static class MainDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());

            mBuilder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_main, null));
            return mBuilder.create();
        }

        @Override
        public void onStop() {
            super.onStop();

        }
    }

    /**
     * Makes the form read-only: each field is disabled, loses focus and gets a transparent
     * background. The note field is locked through focusability instead of setEnabled.
     */
    public void set_disable() {
        edt_fname.setEnabled(false);
        edt_fname.setBackgroundColor(0x00000000);
        edt_fname.clearFocus();
        edt_owner.setEnabled(false);
        edt_owner.clearFocus();
        edt_owner.setBackgroundColor(0x00000000);
        edt_clinician.setEnabled(false);
        edt_clinician.setBackgroundColor(0x00000000);
        edt_clinician.clearFocus();
        edt_facility.setEnabled(false);
        edt_facility.clearFocus();
        edt_facility.setBackgroundColor(0x00000000);
        edt_note.clearFocus();
        // The note field stays enabled and only becomes unfocusable; set_enable restores both
        // focus flags.
        edt_note.setFocusable(false);
        edt_note.setFocusableInTouchMode(false);
        edt_note.setBackgroundColor(0x00000000);
        edt_age.setEnabled(false);
        edt_age.clearFocus();
        edt_age.setBackgroundColor(0x00000000);
        edt_weight.setEnabled(false);
        edt_weight.clearFocus();
        edt_weight.setBackgroundColor(0x00000000);
        edt_height.setEnabled(false);
        edt_height.clearFocus();
        edt_height.setBackgroundColor(0x00000000);
        edt_pid.setEnabled(false);
        edt_pid.clearFocus();
        edt_pid.setBackgroundColor(0x00000000);

        rb1.setEnabled(false);
        rb2.setEnabled(false);

        playlist.setVisibility(View.VISIBLE);
        hideKeyboard(ViewArr);

    }

    /**
     * Makes the form editable and restores the backgrounds captured in onCreate.
     */
    public void set_enable() {
        edt_fname.setEnabled(true);
        edt_fname.setBackground(drawable_fname);
        edt_owner.setEnabled(true);
        edt_owner.setBackground(drawable_owner);
        // Focus goes to the patient ID field, which is enabled a few lines further down.
        edt_pid.requestFocus();
        edt_clinician.setEnabled(true);
        edt_clinician.setBackground(drawable_clinician);
        edt_facility.setEnabled(true);
        edt_facility.setBackground(drawable_facility);
        edt_age.setEnabled(true);
        edt_age.setBackground(drawable_age);
        edt_weight.setEnabled(true);
        edt_weight.setBackground(drawable_weight);
        edt_height.setEnabled(true);
        edt_height.setBackground(drawable_height);

        edt_note.setFocusable(true);
        edt_note.setFocusableInTouchMode(true);
        edt_note.setBackground(drawable_note);

        edt_pid.setEnabled(true);
        edt_pid.setBackground(drawable_pid);

        rb1.setEnabled(true);
        rb2.setEnabled(true);

        playlist.setVisibility(View.VISIBLE);

    }

    /**
     * Empties every field, shows the camera placeholder and hides the send panel. The date fields
     * are reset to today.
     */
    public void set_clear() {

        imgv.setImageResource(R.drawable.icon_camera);
        imgv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // An empty path means no photo. It is what btn_save stores when no new picture was taken
        // after set_clear.
        path = "";

        edt_fname.setText("");
        edt_owner.setText("");
        edt_clinician.setText("");
        edt_facility.setText("");
        edt_note.setText("");

        edt_pid.setText("");
        edt_age.setText("");
        edt_weight.setText("");
        edt_height.setText("");

        SimpleDateFormat dateForm = new SimpleDateFormat("yyyy-MM-dd");
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        isBtnSend = false;
        ly_send.setVisibility(View.INVISIBLE);
    }

    /**
     * Click handler for the layout's buttons. After any case it updates the empty-list text to
     * match patients.size().
     */
    public void ONCLICK_ACTIVITY(View v) {

        switch (v.getId()) {
        // Starts a new patient: the list highlight is cleared, an empty snapshot list is shown and
        // the form is made editable and blank.
        case R.id.btn_add:
            mAdapter.setSelect(-1);

            snapshots = new ArrayList<SnapshotInformation>();
            if (snapshots == null) {
                Log.e("TimeCheck", "    snapshots  222 NULL    ");
            }
            mSnapAdapter = new SnapshotButtonListADT(this, R.layout.play_row, snapshots, mHandler);
            playlist.setAdapter(mSnapAdapter);
            mSnapAdapter.notifyDataSetChanged();

            // The order matters. set_disable first clears focus and hides the keyboard, the flags
            // are set, set_enable unlocks the fields, and set_clear then blanks them.
            set_disable();
            isAdd = true;
            isModify = false;
            set_enable();
            set_clear();

            if (GlobalVars.devType == 2) {
                ly_pinfo.setVisibility(View.VISIBLE);
                ly_ptlist.setVisibility(View.GONE);

                currentLayout = 1;
                ly_playlist.setVisibility(View.GONE);
            }

            btn_modify.setVisibility(View.INVISIBLE);
            btn_assign.setVisibility(View.GONE);

            if (GlobalVars.devType == 2) {
                btn_playlist.setVisibility(View.GONE);
            }
            btn_save.setVisibility(View.VISIBLE);
            btn_cancel.setVisibility(View.VISIBLE);

            break;
        // Cancel while adding just returns phones to the list. Cancel while modifying restores the
        // buttons, locks the form and reloads lastSel to discard the edits.
        case R.id.btn_cancel:
            if (isAdd) {
                isAdd = false;

                if (GlobalVars.devType == 2) {

                    currentLayout = 0;
                    ly_playlist.setVisibility(View.GONE);
                    ly_pinfo.setVisibility(View.GONE);
                    ly_ptlist.setVisibility(View.VISIBLE);
                }

            } else {

                isModify = false;
                isAdd = false;
                btn_modify.setVisibility(View.VISIBLE);
                btn_assign.setVisibility(View.VISIBLE);

                if (GlobalVars.devType == 2) {
                    btn_playlist.setVisibility(View.VISIBLE);
                }
                btn_save.setVisibility(View.GONE);
                btn_cancel.setVisibility(View.GONE);
                set_disable();
                setData(lastSel, true);
            }
            break;
        case R.id.btn_back:
            showFinishDialog(getString(R.string.DLG_TITLE_LEAVE), getString(R.string.DLG_MSG_LEAVE), this);
            break;
        // Save validates the patient ID, then creates or updates the record. Failed checks return
        // early with a message and leave the form in edit mode.
        case R.id.btn_save:

            if (isAdd) {

                boolean flag = false;
                String tempID = edt_pid.getText().toString();

                // An ID containing any space is refused with the ID-empty message.
                if (tempID.contains(" ")) {
                    if (pDlg != null) {
                        pDlg.dismiss();
                        pDlg = null;
                    }
                    pDlg = new Dialog(context);
                    showSimpleMessage("", getString(R.string.DLG_MSG_ID_EMPTY), pDlg);
                    return;
                } else {

                    // The ID must not match any existing patient's ID. Example: with IDs "A1" and
                    // "B2" stored, entering "B2" is refused as a duplicate.
                    for (int i = 0; i < patients.size(); i++) {

                        PatientInformation tempInfo = patients.get(i);
                        if (tempID.equals(tempInfo.getPatientID())) {
                            flag = true;
                            break;
                        }
                    }

                    if (flag) {
                        if (pDlg != null) {
                            pDlg.dismiss();
                            pDlg = null;
                        }
                        pDlg = new Dialog(context);
                        showSimpleMessage("", getString(R.string.DLG_MSG_ID_DUPLICATE), pDlg);
                        return;

                    } else {
                        // The spaces-removed name only decides emptiness. When it is empty, for
                        // example "   ", the ID is written into the name field and saved as the
                        // name.
                        String ptName = edt_fname.getText().toString().replaceAll(" ", "");
                        if (ptName == null || ptName.isEmpty()) {
                            ptName = tempID;
                            edt_fname.setText(ptName + "");

                        }

                        isAdd = false;
                        mCurrentPatientRecord = new PatientInformation();
                        // AppMode 1 stores the name field as the animal name and the owner field
                        // as the first name. Other modes store the name field as the first name
                        // and an empty animal name.
                        if (GlobalVars.AppMode == 1) {
                            mCurrentPatientRecord.setAnimalName(edt_fname.getText().toString());
                            mCurrentPatientRecord.setFirstName(edt_owner.getText().toString());
                        } else {
                            mCurrentPatientRecord.setAnimalName("");
                            mCurrentPatientRecord.setFirstName(edt_fname.getText().toString());
                        }
                        // The last name is stored empty; setData rebuilds the owner line from
                        // first and last name.
                        mCurrentPatientRecord.setLastName("");
                        mCurrentPatientRecord.setClinician(edt_clinician.getText().toString());
                        mCurrentPatientRecord.setFacility(edt_facility.getText().toString());
                        mCurrentPatientRecord.setPatientID(tempID);
                        mCurrentPatientRecord.setGender(gender);
                        mCurrentPatientRecord.setProfileFilesPath(path);
                        mCurrentPatientRecord.setAge(edt_age.getText().toString());
                        mCurrentPatientRecord.setWeight(edt_weight.getText().toString());
                        mCurrentPatientRecord.setHeight(edt_height.getText().toString());
                        // The date of birth is not collected here and is stored as null.
                        mCurrentPatientRecord.setDob(null);
                        mCurrentPatientRecord.setNotes(edt_note.getText().toString());

                        // The DAO returns the stored record, which replaces the local object.
                        mCurrentPatientRecord = GlobalVars.dao.createPatientInfo(mCurrentPatientRecord);
                        if (pDlg != null) {
                            pDlg.dismiss();
                            pDlg = null;
                        }
                        pDlg = new Dialog(context);
                        showSimpleMessage("", getString(R.string.DLG_MSG_PATIENT_SAVE), pDlg);

                        // After reload the last position is selected and shown as the new patient.
                        patients = GlobalVars.dao.getAllPatients();
                        mAdapter = new ButtonListADT(this, R.layout.patient_row, patients, mHandler);

                        patientList.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                        lastSel = patients.size() - 1;
                        mAdapter.setSelect(lastSel);
                        setData(lastSel, true);
                    }

                }

            }
            // The update path runs the same checks as create, except that the duplicate test skips
            // the record being edited.
            if (isModify) {
                boolean flag = false;
                String tempID = edt_pid.getText().toString();

                if (tempID.contains(" ")) {
                    if (pDlg != null) {
                        pDlg.dismiss();
                        pDlg = null;
                    }
                    pDlg = new Dialog(context);
                    showSimpleMessage("", getString(R.string.DLG_MSG_ID_EMPTY), pDlg);
                    return;
                }

                for (int i = 0; i < patients.size(); i++) {

                    PatientInformation tempInfo = patients.get(i);
                    // Comparing by record ID lets an unchanged ID pass. Example: editing record 7
                    // with ID "A1" does not clash with itself.
                    if (tempInfo.getRecordID() != mCurrentPatientRecord.getRecordID()) {
                        if (tempID.equals(tempInfo.getPatientID())) {
                            flag = true;
                            break;
                        }
                    }
                }

                if (flag) {
                    if (pDlg != null) {
                        pDlg.dismiss();
                        pDlg = null;
                    }
                    pDlg = new Dialog(context);
                    showSimpleMessage("", getString(R.string.DLG_MSG_ID_DUPLICATE), pDlg);
                    return;
                } else {

                    // Same empty-name rule as create: the ID fills the name field.
                    String ptName = edt_fname.getText().toString().replaceAll(" ", "");
                    if (ptName == null || ptName.isEmpty()) {
                        ptName = tempID;
                        edt_fname.setText(ptName + "");
                    }

                    isModify = false;
                    if (GlobalVars.AppMode == 1) {
                        mCurrentPatientRecord.setAnimalName(edt_fname.getText().toString());
                        mCurrentPatientRecord.setFirstName(edt_owner.getText().toString());
                    } else {
                        mCurrentPatientRecord.setAnimalName("");
                        mCurrentPatientRecord.setFirstName(edt_fname.getText().toString());
                    }
                    mCurrentPatientRecord.setLastName("");
                    mCurrentPatientRecord.setClinician(edt_clinician.getText().toString());
                    mCurrentPatientRecord.setFacility(edt_facility.getText().toString());
                    mCurrentPatientRecord.setPatientID(tempID);
                    mCurrentPatientRecord.setGender(gender);
                    Log.e("TimeCheck", "pic Path:" + path);
                    mCurrentPatientRecord.setProfileFilesPath(path);

                    mCurrentPatientRecord.setAge(edt_age.getText().toString());
                    mCurrentPatientRecord.setWeight(edt_weight.getText().toString());
                    mCurrentPatientRecord.setHeight(edt_height.getText().toString());

                    mCurrentPatientRecord.setDob(null);
                    mCurrentPatientRecord.setNotes(edt_note.getText().toString());
                    // The updated record is returned by the DAO and becomes the current one.
                    mCurrentPatientRecord = GlobalVars.dao.updatePatientInfo(mCurrentPatientRecord);

                    if (pDlg != null) {
                        pDlg.dismiss();
                        pDlg = null;
                    }
                    pDlg = new Dialog(context);
                    showSimpleMessage("", getString(R.string.DLG_MSG_PATIENT_SAVE), pDlg);

                    patients = GlobalVars.dao.getAllPatients();
                    mAdapter = new ButtonListADT(this, R.layout.patient_row, patients, mHandler);

                    patientList.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();

                    // The edited patient stays at lastSel in the reloaded list.
                    mAdapter.setSelect(lastSel);
                    setData(lastSel, true);

                }
            }
            // Shared tail for both modes: the form is locked, the normal buttons return and Save
            // and Cancel are hidden.
            set_disable();
            btn_modify.setVisibility(View.VISIBLE);
            btn_assign.setVisibility(View.VISIBLE);
            if (GlobalVars.devType == 2) {
                btn_playlist.setVisibility(View.VISIBLE);
            }

            btn_save.setVisibility(View.GONE);
            btn_cancel.setVisibility(View.GONE);
            break;
        // Leaves patient-delete mode: the checkboxes are hidden, the selection cleared and the
        // list reloaded by ShowCheck(false).
        case R.id.btn_pdelcancel:
            btn_add.setVisibility(View.VISIBLE);
            btn_pdelcancel.setVisibility(View.GONE);
            btn_pedit.setVisibility(View.VISIBLE);
            btn_delete.setVisibility(View.GONE);
            ShowCheck(false);
            break;
        // Enters patient-delete mode: checkboxes appear and Delete and cancel-delete replace Edit
        // and Add.
        case R.id.btn_pedit:
            ShowCheck(true);
            btn_delete.setVisibility(View.VISIBLE);
            btn_pedit.setVisibility(View.GONE);
            btn_add.setVisibility(View.GONE);
            btn_pdelcancel.setVisibility(View.VISIBLE);
            break;
        case R.id.btn_delete:

            // With patients checked it asks for confirmation with codes 1 (delete) and 2 (cancel),
            // which mHandler handles.
            int c = selChecks.size();
            if (c <= 0) {

                if (pDlg != null) {
                    pDlg.dismiss();
                    pDlg = null;
                }
                pDlg = new Dialog(context);
                showSimpleMessage("", getString(R.string.DLG_SEL_DEL), pDlg);

            } else {
                pDlg = new Dialog(context);
                showEventDialog(getString(R.string.DLG_TITLE_CAUTION), getString(R.string.DLG_MSG_PATIENT_DEL),
                        getString(R.string.BTN_DELETE), getString(R.string.BTN_CANCEL), 1, 2, mHandler, pDlg);
            }

            break;
        // Same sequence as add, without clearing, so the current values stay in the fields for
        // editing.
        case R.id.btn_modify:
            set_disable();
            isModify = true;
            isAdd = false;
            set_enable();
            btn_modify.setVisibility(View.INVISIBLE);
            btn_assign.setVisibility(View.GONE);
            if (GlobalVars.devType == 2) {
                btn_playlist.setVisibility(View.GONE);
            }

            btn_save.setVisibility(View.VISIBLE);
            btn_cancel.setVisibility(View.VISIBLE);

            break;
        // Makes the current patient the global one for all three global fields and finishes with
        // result code 11.
        case R.id.btn_assign:

            GlobalVars.patientInfo = mCurrentPatientRecord;
            GlobalVars.patientInfob = mCurrentPatientRecord;
            GlobalVars.patientInfos = mCurrentPatientRecord;
            GlobalVars.isAssigned = true;

            setResult(11);
            finish();
            break;
        case R.id.btn_sel_all: // Select All

            // Selection is left to the adapter; snapChecks itself changes only through mHandler
            // codes such as 1400.
            mSnapAdapter.selectAll();

            break;
        case R.id.btn_move: // Move

            // Leaves patient-delete mode before ListDialog asks for the target patient.
            btn_add.setVisibility(View.VISIBLE);
            btn_pdelcancel.setVisibility(View.GONE);
            btn_pedit.setVisibility(View.VISIBLE);
            btn_delete.setVisibility(View.GONE);
            ShowCheck(false);

            ListDialog();
            break;
        case R.id.btn_back_ptlist: // Back to patient list
            
            ly_playlist.setVisibility(View.GONE);
            currentLayout = 0;
            ly_pinfo.setVisibility(View.GONE);
            ly_ptlist.setVisibility(View.VISIBLE);
            
            break;
        case R.id.btn_playlist: // Show snapshot list
            
            // Loads the current patient's snapshots with a new adapter and empty selection before
            // showing the snapshot pane.
            snapshots = GlobalVars.dao.getSnapshots(mCurrentPatientRecord.getRecordID() + "");
            mSnapAdapter = new SnapshotButtonListADT(context, R.layout.play_row, snapshots, mHandler);
            playlist.setAdapter(mSnapAdapter);
            mSnapAdapter.notifyDataSetChanged();
            snapChecks.clear();
            if (checkedSnap!=null) {
                checkedSnap.clear();
            }
            currentLayout = 2;
            ly_pinfo.setVisibility(View.GONE);
            ly_playlist.setVisibility(View.VISIBLE);
            ly_ptlist.setVisibility(View.GONE);
                        
            break;
        case R.id.btn_back_ptinfo: // Back

            ly_playlist.setVisibility(View.GONE);
            currentLayout = 1;
            ly_pinfo.setVisibility(View.VISIBLE);
            ly_ptlist.setVisibility(View.GONE);

            hideKeyboard(ViewArr);
            break;
        }

        // Refreshes the empty-list text after any of the actions above, since add, save and delete
        // can change patients.size().
        if (patients.size() > 0) {
            txt_plist.setVisibility(View.GONE);
            patientList.setVisibility(View.VISIBLE);
        } else {
            patientList.setVisibility(View.GONE);
            txt_plist.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes bitmap as a quality-100 JPEG to profile.jpg inside the strFilePath folder under the
     * app files directory, deleting any existing file first.
     */
    private String SaveBitmapToFileCache(Bitmap bitmap, String strFilePath) {
        String dirPath = this.getFilesDir().getAbsolutePath();
        File filePath = new File(dirPath);
        File fileCacheItem = new File(dirPath + "/" + strFilePath + "/profile.jpg");
        OutputStream out = null;

        Log.i("dirPath", "" + dirPath);
        Log.i("filePath.exists()", "" + filePath.exists());
        Log.i("fileCacheItem.getAbsoluteFile()", "" + fileCacheItem.getAbsoluteFile());
        if (!filePath.exists()) {
            filePath.mkdirs();
        }
        try {
            Log.i("fileCacheItem.exists()", "" + fileCacheItem.exists());

            // delete is called up to three times here because the log calls also run it.
            if (fileCacheItem.exists()) {
                Log.i("fileCacheItem.delete()", "" + fileCacheItem.delete());
                fileCacheItem.delete();
                Log.i("fileCacheItem.delete()", "" + fileCacheItem.delete());
            }

            Log.i("\tfileCacheItem.createNewFile();", "" + fileCacheItem.createNewFile());
            fileCacheItem.createNewFile();
            out = new FileOutputStream(fileCacheItem);
            // The stream is closed in finally; if opening it failed, out is still null there.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("bgFilePath", "Exception");
        } finally {
            try {
                out.close();
                Log.i("out.close()", "  ");
            } catch (IOException e) {
                Log.i("bgFilePath", "Exception");
                e.printStackTrace();
            }
        }

        Log.i("bgFilePath", dirPath + "/pid" + "/profile.jpg");
        File ff = new File(dirPath + "/pid" + "/profile.jpg");

        Log.i("ff.exists()", "" + ff.exists());
        return ff.getAbsolutePath();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Frees the last decoded profile bitmap's memory when the activity is destroyed.
        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
            bm = null;
            System.gc();

        }

    }

    /**
     * Starts a snapshot move. With snapshots checked it shows the patient list dialog with codes 5
     * (pick) and 6 (cancel), and mHandler case 5 reads the picked position from arg1.
     */
    void ListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        int size = patients.size();
        String[] items = new String[size];
        for (int i = 0; i < size; i++) {
            items[i] = patients.get(i).getFirstName();
        }

        // The move needs a snapshot selection; without one only a prompt appears.
        int c2 = snapChecks.size();
        if (c2 <= 0) {
            if (pDlg != null) {
                pDlg.dismiss();
                pDlg = null;
            }
            pDlg = new Dialog(context);
            showSimpleMessage("", getString(R.string.DLG_MSG_FILE_MOV_SEL), pDlg);
        } else {
            pDlg = new Dialog(context);
            // The list dialog is given mAdapter, so its rows match positions in patients.
            showListDialog(getString(R.string.DLG_TITLE_SEL_OWNER), getString(R.string.BTN_CANCEL), 5, 6, mHandler, pDlg,
                    mAdapter);
        }

    }

    ListView playlist;

    @Override
    protected void onStop() {
        super.onStop();
        // Records when the screen went away; onResume compares against it.
        GlobalVars.pausetime = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Positions in snapChecks would go stale if the list is reloaded while paused, so the
        // checked snapshots are saved as objects for onResume to match by path.
        GlobalVars.pausetime = System.currentTimeMillis();
        if (snapChecks.size() != 0) {
            checkedSnap = new ArrayList<SnapshotInformation>();
            for (int i = 0; i < snapChecks.size(); i++) {
                checkedSnap.add(snapshots.get(snapChecks.get(i)));
            }            
            Log.e("TimeCheck", "checkedSnap.size:"+checkedSnap.size());
        }
        // The positions are dropped either way; only checkedSnap carries the selection across the
        // pause.
        snapChecks.clear();

    }

    @Override
    public void onBackPressed() {

        // The back key first closes the full-size photo, then on phones steps back through the
        // panes, and only then offers to leave.
        if (isFull) {
            img_full.setVisibility(View.GONE);
            isFull = false;
        } else {
            // Larger screens show every pane at once, so back goes straight to the leave dialog.
            if (GlobalVars.devType == 2) {
                if (currentLayout == 0) {
                    showFinishDialog(getString(R.string.DLG_TITLE_LEAVE), getString(R.string.DLG_MSG_LEAVE), this);
                } else if (currentLayout == 1) {
                    ly_ptlist.setVisibility(View.VISIBLE);
                    ly_pinfo.setVisibility(View.GONE);
                    ly_playlist.setVisibility(View.GONE);
                    currentLayout = 0;
                } else if (currentLayout == 2) {
                    ly_ptlist.setVisibility(View.GONE);
                    ly_pinfo.setVisibility(View.VISIBLE);
                    ly_playlist.setVisibility(View.GONE);
                    currentLayout = 1;
                }
            } else {
                showFinishDialog(getString(R.string.DLG_TITLE_LEAVE), getString(R.string.DLG_MSG_LEAVE), this);
            }
        }
    }

    void ShowCheck(boolean b) {
        // Shows or hides the patient checkboxes through the adapter and redraws the list rows.
        mAdapter.setShow(b);
        mAdapter.notifyDataSetChanged();
        patientList.invalidateViews();

        // Hiding the checkboxes also clears selChecks and rebuilds patients and the adapter, which
        // resets the checkboxes.
        if (!b) {
            selChecks.clear();

            patients = GlobalVars.dao.getAllPatients();
            mAdapter = new ButtonListADT(this, R.layout.patient_row, patients, mHandler);
            patientList.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void hideKeyboard(ArrayList<View> arr) {
        for (int i = 0; i < arr.size(); i++) {
            // One hide call per listed field, each using that view's application window token.
            mgr.hideSoftInputFromWindow(arr.get(i).getApplicationWindowToken(), 0);
        }
    }

    /**
     * Export destination set by backupHandler case 10 and read by its copy thread.
     */
    File destDir;
    /**
     * Content URIs collected for sharing. The send and export checks replace it with a new list
     * before filling it.
     */
    ArrayList<Parcelable> sendlist;
    /**
     * Replaced with a new list in the send and export paths.
     */
    ArrayList<File> arrFile;

    /**
     * Repeats btn_export's check for files that still need creating. If some do, it starts a
     * conversion with isExport set, so message 1401 opens the folder chooser afterwards; otherwise
     * it opens the folder chooser directly.
     */
    public void ExportProcess() {
        int size = snapChecks.size();
        ArrayList<String> arrPath = new ArrayList<String>();
        arrFile = new ArrayList<File>();
        sendlist = new ArrayList<Parcelable>();
        ArrayList<SnapshotInformation> needDCM = new ArrayList<SnapshotInformation>();
        int dcmCnt = 0;
        for (int i = 0; i < size; i++) {

            int sel = snapChecks.get(i);
            SnapshotInformation sinfo = snapshots.get(sel);

            ArrayList<SendItem> sendlist = (ArrayList<SendItem>) GlobalVars.dao.getAllSendInfobySnapID(sinfo.getPath());

            path = sinfo.getMp4();
            Log.e("TimeCheck", " btn_export sinfo.getMp4():" + sinfo.getMp4());
            // A missing video counts only with exMp4; with video present, missing send items count
            // only with exDicom.
            if (path == null || path.isEmpty() || path.equals("null")) {
                if(GlobalVars.exMp4){
                needDCM.add(sinfo);
                }
            } else {
                if (sendlist != null && sendlist.size() > 0) {
                    for (int j = 0; j < sendlist.size(); j++) {
                        dcmCnt++;
                    }
                } else {
                    if(GlobalVars.exDicom){
                    needDCM.add(sinfo);
                    }
                }
            }

        }
        // An empty selection only prompts; nothing is converted or exported.
        if (size <= 0) {
            if (pDlg != null) {
                pDlg.dismiss();
                pDlg = null;
            }
            pDlg = new Dialog(context);
            showSimpleMessage("", "Please select the item to send.", pDlg);
        } else {

            // Conversion goes first; the export continues from message 1401.
            if (needDCM.size() > 0) {
                // The previous global patient is kept in patientInfob before patientInfo becomes
                // the current record for the conversion.
                GlobalVars.patientInfob = GlobalVars.patientInfo;
                GlobalVars.patientInfo = mCurrentPatientRecord;

                if (pDlg != null) {
                    pDlg.dismiss();
                    pDlg = null;
                }
                pDlg = new Dialog(context);

                int size1 = needDCM.size();
                String[] paths = new String[size1];
                SnapshotInformation[] snaps = new SnapshotInformation[needDCM.size()];
                if (size1 <= 0) {
                    if (pDlg != null) {
                        pDlg.dismiss();
                        pDlg = null;
                    }
                    pDlg = new Dialog(context);
                    showSimpleMessage("", "Please select the DCM item to convert.", pDlg);
                } else {
                    for (int i = 0; i < size1; i++) {
                        SnapshotInformation sinfo = needDCM.get(i);
                        // Only type-0 snapshots are converted; array entries for other types stay
                        // null. Their old send items and files are deleted before regeneration.
                        if (sinfo.getSnapType() == 0) {
                            ArrayList<SendItem> sendlist = (ArrayList<SendItem>) GlobalVars.dao.getAllSendInfobySnapID(sinfo
                                    .getPath());
                            if (sendlist != null) {
                                for (int j = 0; j < sendlist.size(); j++) {
                                    File dcmFile = new File(sendlist.get(j).getPath());
                                    dcmFile.delete();
                                    GlobalVars.dao.deleteSendInfo(sendlist.get(j));
                                }
                            }

                            paths[i] = sinfo.getPath();
                            snaps[i] = sinfo;
                        }
                    }
                    // isExport must be set before DicomDialog starts so that message 1401 opens
                    // the folder chooser.
                    isExport = true;
                    new DicomDialog(context, "title", pDlg, paths, snaps, mHandler, mCurrentPatientRecord);
                }
            } else {

                // Nothing needs converting, so the folder chooser opens straight away;
                // backupHandler case 10 then starts the copy.
                if (mDlg != null) {
                    mDlg.dismiss();
                    mDlg = null;
                }
                mDlg = new Dialog(context);
                new FileDialog(backupHandler, context, getString(R.string.DLG_TITLE_EXPORT_PATH), mDlg, true,
                        Environment.getExternalStorageDirectory().getAbsolutePath());
            }

        }

    }

    public void EmailSendProcess() {
        // Sharing is blocked entirely unless GlobalVars.isAllowEmail is set.
        if (!GlobalVars.isAllowEmail) {
            if (pDlg != null) {
                pDlg.dismiss();
                pDlg = null;
            }
            pDlg = new Dialog(context);
            showSimpleMessage("", getString(R.string.DLG_ALLOW_SEND), pDlg);
        } else {

            int size = snapChecks.size();
            ArrayList<String> arrPath = new ArrayList<String>();
            arrFile = new ArrayList<File>();
            sendlist = new ArrayList<Parcelable>();
            if (size <= 0) {
                if (pDlg != null) {
                    pDlg.dismiss();
                    pDlg = null;
                }
                pDlg = new Dialog(context);
                showSimpleMessage("", getString(R.string.DLG_SEL_SEND), pDlg);
            } else {

                if (pDlg != null) {
                    pDlg.dismiss();
                    pDlg = null;
                }
                // A progress dialog is shown while URIs are collected; every branch below
                // dismisses or replaces it.
                pDlg = new Dialog(this);
                showProgressDialog(getString(R.string.DLG_PROGRESS_TITLE),
                        getString(R.string.DLG_PROGRESS_MSG_SEND), pDlg, false);

                // Collects content URIs for the jpg, mp4, DICOM path and send items of each
                // checked snapshot, and queues the snapshots that still lack video or DICOM
                // output.
                size = snapChecks.size();
                ArrayList<SnapshotInformation> needDCM = new ArrayList<SnapshotInformation>();
                for (int i = 0; i < size; i++) {

                    int sel = snapChecks.get(i);
                    SnapshotInformation sinfo = snapshots.get(sel);

                    // Paths that are null, empty or the text "null" add nothing.
                    String path = sinfo.getJpg();
                    if (path == null || path.isEmpty() || path.equals("null")) {
                    } else {
                        File file = new File(path);
                        file.setReadable(true);
                        Uri fileUri;

                        // Only the parent folder name is kept in the URI. Example:
                        // ".../files/a.jpg" becomes authority + "/files/a.jpg", and
                        // ".../files/snap/a.jpg" becomes authority + "/files/snap/a.jpg".
                        if (file.getParentFile().getName().equals("files")) {
                            fileUri = Uri.parse("content://com.obbebex.hermionedroid_s3ph1r0th/files/"
                                    + file.getName());
                        } else {
                            fileUri = Uri.parse("content://com.obbebex.hermionedroid_s3ph1r0th/files/"
                                    + file.getParentFile().getName() + "/" + file.getName());
                        }

                        Log.e("TimeCheck", "file readable?:" + file.setReadable(true));
                        Log.e("TimeCheck", "getParentFile readable?:" + file.getParentFile().setReadable(true));
                        Log.e("TimeCheck", "file path?:" + file.getAbsolutePath());
                        Log.e("TimeCheck", "file exsist?:" + file.exists() + "   fileUri : " + fileUri);

                        sendlist.add(fileUri);
                    }

                    // Check Video
                    path = sinfo.getMp4();
                    // isAdded stops a snapshot from being queued twice when it lacks both video
                    // and send items.
                    boolean isAdded = false;
                    if (path == null || path.isEmpty() || path.equals("null")) {
                        if (GlobalVars.exMp4 && sinfo.getSnapType() == 0) {
                            needDCM.add(sinfo);
                            isAdded = true;
                        }
                    } else {
                        File file = new File(path);
                        file.setReadable(true);
                        Uri fileUri;
                        if (file.getParentFile().getName().equals("files")) {
                            fileUri = Uri.parse("content://com.obbebex.hermionedroid_s3ph1r0th/files/"
                                    + file.getName());
                        } else {
                            fileUri = Uri.parse("content://com.obbebex.hermionedroid_s3ph1r0th/files/"
                                    + file.getParentFile().getName() + "/" + file.getName());
                        }
                        Log.e("TimeCheck", "file readable?:" + file.setReadable(true));
                        Log.e("TimeCheck", "getParentFile readable?:" + file.getParentFile().setReadable(true));
                        Log.e("TimeCheck", "file path?:" + file.getAbsolutePath());
                        Log.e("TimeCheck", "file exsist?:" + file.exists() + "   fileUri : " + fileUri);

                        sendlist.add(fileUri);
                    }

                    // Check DCM
                    path = sinfo.getDcm();
                    // The stored DICOM path is shared only when exDicom is set.
                    if (path == null || path.isEmpty() || path.equals("null")) {
                    } else if (GlobalVars.exDicom) {
                        File file = new File(path);
                        file.setReadable(true);
                        Uri fileUri;
                        if (file.getParentFile().getName().equals("files")) {
                            fileUri = Uri.parse("content://com.obbebex.hermionedroid_s3ph1r0th/files/"
                                    + file.getName());
                        } else {
                            fileUri = Uri.parse("content://com.obbebex.hermionedroid_s3ph1r0th/files/"
                                    + file.getParentFile().getName() + "/" + file.getName());
                        }
                        Log.e("TimeCheck", "file readable?:" + file.setReadable(true));
                        Log.e("TimeCheck", "getParentFile readable?:" + file.getParentFile().setReadable(true));
                        Log.e("TimeCheck", "file path?:" + file.getAbsolutePath());
                        Log.e("TimeCheck", "file exsist?:" + file.exists() + "   fileUri : " + fileUri);

                        sendlist.add(fileUri);
                    }
                    // Type-0 snapshots share every send item when exDicom is set; a type-0
                    // snapshot with no send items is queued for conversion instead.
                    if (sinfo.getSnapType() == 0) {
                        ArrayList<SendItem> dcmlist = (ArrayList<SendItem>) GlobalVars.dao.getAllSendInfobySnapID(sinfo.getPath());
                        if (dcmlist != null && (dcmlist.size() > 0)) {
                            if (GlobalVars.exDicom) {
                                for (int j = 0; j < dcmlist.size(); j++) {
                                    path = dcmlist.get(j).getPath();
                                    if (path == null || path.isEmpty() || path.equals("null")) {
                                    } else {
                                        File file = new File(path);
                                        file.setReadable(true);
                                        Uri fileUri;
                                        if (file.getParentFile().getName().equals("files")) {
                                            fileUri = Uri.parse("content://com.obbebex.hermionedroid_s3ph1r0th/files/"
                                                    + file.getName());
                                        } else {
                                            fileUri = Uri
                                                    .parse("content://com.obbebex.hermionedroid_s3ph1r0th/files/"
                                                            + file.getParentFile().getName() + "/" + file.getName());
                                        }
                                        Log.e("TimeCheck", "file readable?:" + file.setReadable(true));
                                        Log.e("TimeCheck",
                                                "getParentFile readable?:" + file.getParentFile().setReadable(true));
                                        Log.e("TimeCheck", "file path?:" + file.getAbsolutePath());
                                        Log.e("TimeCheck", "file exsist?:" + file.exists() + "   fileUri : "
                                                + fileUri);

                                        sendlist.add(fileUri);
                                    }
                                }
                            }
                        } else {
                            // With exDicom set, a snapshot without send items is queued unless the
                            // video check already queued it.
                            if (GlobalVars.exDicom && !isAdded) {
                                needDCM.add(sinfo);
                            }
                        }

                    }
                }

                // If anything needs creating, the collected URIs are set aside and a conversion
                // starts with isEmail set; message 1401 then calls this method again, which
                // collects the URIs anew.
                if (needDCM.size() > 0) {
                    GlobalVars.patientInfob = GlobalVars.patientInfo;
                    GlobalVars.patientInfo = mCurrentPatientRecord;

                    if (pDlg != null) {
                        pDlg.dismiss();
                        pDlg = null;
                    }
                    pDlg = new Dialog(context);

                    int size1 = needDCM.size();
                    String[] paths = new String[size1];
                    SnapshotInformation[] snaps = new SnapshotInformation[needDCM.size()];
                    if (size1 <= 0) {
                        if (pDlg != null) {
                            pDlg.dismiss();
                            pDlg = null;
                        }
                        pDlg = new Dialog(context);
                        showSimpleMessage("", "Please select the DCM item to convert.", pDlg);
                    } else {
                        for (int i = 0; i < size1; i++) {
                            SnapshotInformation sinfo = needDCM.get(i);
                            if (sinfo.getSnapType() == 0) {
                                ArrayList<SendItem> sendlist = (ArrayList<SendItem>) GlobalVars.dao.getAllSendInfobySnapID(sinfo
                                        .getPath());
                                if (sendlist != null) {
                                    for (int j = 0; j < sendlist.size(); j++) {
                                        new File(sendlist.get(j).getPath()).delete();
                                        GlobalVars.dao.deleteSendInfo(sendlist.get(j));
                                    }
                                }

                                paths[i] = sinfo.getPath();
                                snaps[i] = sinfo;
                            }
                        }
                        // isEmail must be set before DicomDialog starts so that message 1401
                        // reruns the send.
                        isEmail = true;
                        new DicomDialog(context, "title", pDlg, paths, snaps, mHandler, mCurrentPatientRecord);
                    }
                } else if (sendlist.isEmpty()) {
                    pDlg.dismiss();
                    pDlg = new Dialog(context);
                    showSimpleMessage("", getString(R.string.DLG_SEL_SEND), pDlg);
                } else {
                    Intent it;
                    // One attachment uses ACTION_SEND with a single stream; several use
                    // ACTION_SEND_MULTIPLE with a list.
                    if (sendlist.size() > 1) {
                        it = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    } else {
                        it = new Intent(Intent.ACTION_SEND);
                    }
                    it.addCategory(Intent.CATEGORY_DEFAULT);
                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    GlobalVars.pausetime = System.currentTimeMillis();

                    String ext = sendlist.get(0).toString();
                    ext = ext.substring(ext.length() - 3, ext.length());

                    Log.e("TimeCheck", "share ext : " + ext);

                    if (sendlist.size() > 1) {

                        it.setType("*/*");

                    } else {

                        if (ext.equals("jpg")) {
                            it.setType("image/*");
                        } else if (ext.equals("mp4")) {
                            it.setType("video/*");
                        } else {
                            it.setType("*/*");
                        }
                    }

                    ArrayList<CharSequence> textarray = new ArrayList<CharSequence>();
                    CharSequence cs = " \n\n" + getString(R.string.MAIL_SEND_CONTENT);

                    textarray.add(cs);

                    // The stream extra has to match the action: a list for multiple files, a
                    // single URI otherwise.
                    if (sendlist.size() > 1) {
                        it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sendlist);
                    } else {
                        it.putExtra(Intent.EXTRA_STREAM, sendlist.get(0));
                    }

                    pDlg.dismiss();
                    // The chooser runs as request 44. A result that is not OK resets the selection
                    // in onActivityResult.
                    startActivityForResult(Intent.createChooser(it, "Share"), 44);
                }

            }
        }

    }

}
