/*
 * List adapter that shows one row per WorkItem: name, animal, patient ID, start time, image count
 * and total size, and sent count and sent size. getView reuses inflated rows through a ViewHolder
 * kept in the row's tag. updateSnapshotList swaps the backing list and refreshes the view. A row
 * button listener posts message 1200 with the row position to the handler. The section index
 * methods read the sections array and the alphaIndexer map.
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

public class SendListADT extends BaseAdapter implements SectionIndexer
{
	List<WorkItem>		worklist;
	
	HashMap<String, String>		mapData;
	// HashMap for Sections
	HashMap<String, Integer>	alphaIndexer;

	// String array for Sections
	String[]					sections;

	Context						context;
	Handler						handler;
	ArrayList<Integer>			listitem;

	/**
	 * Holds the item most recently bound by getView.
	 */
	WorkItem					workItem;

	int							issue;

	SendListADT(Context context, int simpleListItem1, List<WorkItem> _worklist, Handler _handler)
	{
		worklist = _worklist;
		this.context = context;
		handler = _handler;
		listitem = new ArrayList<Integer>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder wrapper;
		View row = convertView;

		workItem = worklist.get(position);
		Log.i("TimeCheck", "position:" + position + " ps:" + worklist.size());

		// A new row is inflated only when no recycled view is given; otherwise the holder stored
		// in its tag is reused.
		if (row == null)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

			row = inflater.inflate(R.layout.sendlist_row, parent, false);

			wrapper = new ViewHolder();
			wrapper.txt1 = (TextView)row.findViewById(R.id.row_name);
			wrapper.txt2 = (TextView)row.findViewById(R.id.row_animal);
			wrapper.txt3 = (TextView)row.findViewById(R.id.row_id);
			wrapper.txt4 = (TextView)row.findViewById(R.id.row_time);
			wrapper.txt5 = (TextView)row.findViewById(R.id.row_series);
			wrapper.txt6 = (TextView)row.findViewById(R.id.row_imgcnt);

			row.setTag(wrapper);

		} else
		{
			wrapper = (ViewHolder)row.getTag();
		}

		wrapper.txt1.setText(workItem.StudyPID + "");
		wrapper.txt2.setText(workItem.AnimalName + "");
		wrapper.txt3.setText(workItem.PatientID + "");
		try
		{
			// StartTime is read as HHMMSS, e.g. "093015" becomes "09:30:15"; a shorter string
			// throws and the cell is left blank.
			String time = workItem.StartTime.substring(0, 2) + ":" + workItem.StartTime.substring(2, 4) + ":" + workItem.StartTime.substring(4, 6);
			wrapper.txt4.setText(time);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			wrapper.txt4.setText("");
		}

		String str = "";
		// Sizes are in bytes and shown in the largest fitting unit. For example, 524288 bytes is
		// 0.5 MB, which is under 1 and so shows as "512KB", and 2147483648 bytes is 2048 MB, which
		// is over 1024 and so shows as "2.00GB".
		float fsize = workItem.totalSize / 1024.0f / 1024.0f;
		str = String.format("%.1f", fsize) + "MB";
		if (fsize < 1)
		{
			fsize = workItem.totalSize / 1024.0f;
			str = String.format("%.0f", fsize) + "KB";
		}
		else if (fsize > 1024)
		{
			fsize = workItem.totalSize / 1024.0f / 1024.0f / 1024.0f;
			str = fsize + "GB";
			str = String.format("%.2f", fsize) + "GB";
		}
		wrapper.txt6.setText(workItem.imageCnt + " (" + str + ")");

		str = "";
		// The same unit choice is used for the bytes already sent.
		fsize = workItem.totalSendSize / 1024.0f / 1024.0f;
		str = String.format("%.1f", fsize) + "MB";
		if (fsize < 1)
		{
			fsize = workItem.totalSendSize / 1024.0f;
			str = String.format("%.0f", fsize) + "KB";
		}
		else if (fsize > 1024)
		{
			fsize = workItem.totalSendSize / 1024.0f / 1024.0f / 1024.0f;
			str = fsize + "GB";
			str = String.format("%.2f", fsize) + "GB";
		}
		wrapper.txt5.setText(workItem.sendCnt + " (" + str + ")");

		return row;
	}

	final View.OnClickListener	list_btn	= new View.OnClickListener()
										{
											@Override
											public void onClick(View v)
											{
												// The clicked view's tag must hold an Integer row
												// position, or the cast fails.
												int position = (Integer)v.getTag();
												Message msg = new Message();
												msg.what = 1200;
												msg.arg1 = position;
												msg.arg2 = 0;
												handler.sendMessage(msg);
											}
										};

	public void updateSnapshotList(List<WorkItem> _worklist)
	{
		if (worklist != null)
		{
			// The old list object is emptied in place, so a caller that passes the same list, or
			// still holds the old one, will find it empty.
			worklist.clear();
			worklist = null;
		}
		worklist = _worklist;
		notifyDataSetChanged();
	}

	@Override
	public int getPositionForSection(int section)
	{
		// Throws if the letter has no entry in alphaIndexer, because the null Integer is unboxed
		// to int.
		String letter = this.sections[section];

		return alphaIndexer.get(letter);
	}

	@Override
	public int getSectionForPosition(int position)
	{
		Log.v("getSectionForPosition", "called");
		// Every position maps to section 0.
		return 0;
	}

	@Override
	public Object[] getSections()
	{
		return sections;
	}

	static class ViewHolder
	{
		TextView	txt1;
		TextView	txt2;
		TextView	txt3;
		TextView	txt4;
		TextView	txt5;
		TextView	txt6;
		CheckBox	btn;
		ImageView	imgv;
		LinearLayout ly;
	}

	@Override
	public int getCount() {
		return worklist.size();
	}

	@Override
	public Object getItem(int position) {
		return worklist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

}
