/*
 * Adapter that feeds a list of WorkItem entries to a list view, one worklist_row per item showing
 * patient ID, animal name, patient name and start time. Row views are reused: getView inflates a
 * row only when none is recycled, and it keeps the row's text views in a ViewHolder stored as the
 * row tag. The list_btn listener reads a row position from a view tag and sends it to the handler
 * as message 1200. updateSnapshotList swaps the backing list and asks the view to redraw.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.obbebex.android.hermione.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WorkListADT extends BaseAdapter implements SectionIndexer {

    final View.OnClickListener list_btn = new View.OnClickListener() {
        public void onClick(View v) {
            // The clicked view's tag must be an Integer holding the row position; arg2 is always
            // 0.
            final int position = (Integer) v.getTag();
            Message msg = new Message();
            msg.what = 1200;
            msg.arg1 = position;
            msg.arg2 = 0;

            handler.sendMessage(msg);
        }
    };
    String[] sections;
    HashMap<String, Integer> alphaIndexer;
    int issue = 0;
    List<WorkItem> worklist;
    WorkItem workItem;
    Context context;
    ArrayList<Integer> listitem;
    Handler handler;
    HashMap<String, String> mapData;

    WorkListADT(Context context_, int TextViewResourceId, List<WorkItem> snapshots_, final Handler callback) {
        worklist = snapshots_;
        context = context_;
        handler = callback;
        listitem = new ArrayList<Integer>();
    }

    static class ViewHolder {
        TextView txt1;
        TextView txt2;
        TextView txt3;
        TextView txt4;
        TextView txt5;
        ImageView imgv;
        CheckBox btn;
        LinearLayout ly;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View v = convertView;
        // workItem is a field, so it holds only the row most recently bound, not a selection.
        workItem = worklist.get(position);

        Log.i("TimeCheck","position:"+position+" ps:"+worklist.size());
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.worklist_row, parent, false);
            holder = new ViewHolder();
            holder.txt1 = (TextView) v.findViewById(R.id.row_name);
            holder.txt2 = (TextView) v.findViewById(R.id.row_animal);
            holder.txt3 = (TextView) v.findViewById(R.id.row_id);
            holder.txt4 = (TextView) v.findViewById(R.id.row_time);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        // The "" + prefix turns a null field into the text "null" instead of throwing.
        holder.txt1.setText("" + workItem.PatientID);
        holder.txt2.setText("" + workItem.AnimalName);
        holder.txt3.setText("" + workItem.PatientName);

        // StartTime is HHmmss; shown as HH:mm:ss
        try {
            // A null or shorter-than-six-character value throws here, and the catch blanks the
            // cell: "093015" shows 09:30:15 while "0930" shows nothing.
            String timeStr = workItem.StartTime.substring(0, 2) + ":" + workItem.StartTime.substring(2, 4) + ":" + workItem.StartTime.substring(4, 6);
            holder.txt4.setText(timeStr);
        }
        catch (Exception ex)
        {
            holder.txt4.setText("");
            ex.printStackTrace();
        }

        return v;

    }

    /**
     * clear() empties the previous list object itself, so any other holder of that list, such as
     * the caller that passed it to the constructor, sees it empty afterwards. Passing in the list
     * that is already held clears it before it is set back.
     */
    public void updateSnapshotList(List<WorkItem> snapshots) {
        if (worklist != null) {
            worklist.clear();
            worklist = null;
        }
        worklist = snapshots;

        notifyDataSetChanged();
    }

    public int getPositionForSection(int section) {
        String letter = sections[section];
        return alphaIndexer.get(letter);
    }

    public int getSectionForPosition(int position) {
        Log.v("getSectionForPosition", "called");
        return 0;
    }

    public Object[] getSections() {

        return sections; // section title
    }

    public int getCount() {
        return worklist.size();
    }

    public Object getItem(int position) {
        return worklist.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }
}
