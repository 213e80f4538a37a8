/*
 * Loads the worklist from the native layer and shows it in a dialog. onCreate fetches the items,
 * splits each PatientName into patient and animal parts in place, wraps the list in a WorkListADT
 * and hands it, with worklisthandler, to showWorkListDialog. worklisthandler logs the patient name
 * for message 0 and dismisses the dialog for message 1.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.utils.Log;

import java.util.ArrayList;

public class WorkListActivity extends BaseActivity {

    Dialog dlg;
    ArrayList<WorkItem> arrWorkItem;
    LinearLayout ly_main;
    DicomView dcmView;
    WorkListADT workListADT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worklist);
        ly_main = (LinearLayout) findViewById(R.id.ly_main);
        // The returned list is edited in place below and then shared with the adapter, so the rows
        // show the split names.
        arrWorkItem = GlobalVars.jni.getWorkList();
        String Name, Animal;
        int index;
        for (int i = 0; i < arrWorkItem.size(); i++) {
            Log.e("TimeCheck", "" + arrWorkItem.get(i).PatientName);
            // PatientName arrives as "patient^animal"
            Name = arrWorkItem.get(i).PatientName;
            // Only the first '^' splits, so "A^B^C" gives patient "A" and animal "B^C". A name
            // without '^' gives -1 here: the name stays whole and the animal name is empty.
            index = Name.indexOf("^");
            if (index >= 0) {
                arrWorkItem.get(i).PatientName = Name.substring(0, index);
                arrWorkItem.get(i).AnimalName = Name.substring(index + 1, Name.length());
            } else {
                arrWorkItem.get(i).AnimalName = "";
            }
            Log.e("TimeCheck", "" + arrWorkItem.get(i).PatientName);
            Log.e("TimeCheck", "" + arrWorkItem.get(i).AnimalName);
        }

        // The adapter is given a null handler; worklisthandler goes to the dialog call below
        // instead.
        workListADT = new WorkListADT(WorkListActivity.this, R.layout.worklist_row, arrWorkItem, null);

        dlg = new Dialog(this);
        showWorkListDialog("WorkList", getString(R.string.BTN_CANCEL), 0, 1, worklisthandler, dlg, workListADT);
    }


    Handler worklisthandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0: {
                    // arg1 is used directly as an index into arrWorkItem and must be a valid
                    // position in it.
                    Log.e("TimeCheck", "" + arrWorkItem.get(msg.arg1).PatientName);
                    break;
                }
                case 1: {
                    dlg.dismiss();
                    break;
                }
            }
        }
    };
}
