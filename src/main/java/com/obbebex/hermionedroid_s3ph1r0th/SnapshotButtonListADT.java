/*
 * Backs a list of snapshot rows, each showing the snapshot date, a combined on-disk size and an
 * icon picked by snapshot type, plus a checkbox and a rename button. Checked rows are tracked by
 * position in listitem. getView reads that list, and the checkbox listener writes to it. selectAll
 * and selectCheck change it from outside and then redraw. Checkbox and rename clicks are forwarded
 * to the supplied Handler as messages carrying the row position. With a null handler those two
 * controls are hidden.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.obbebex.android.hermione.dao.SnapshotInformation;
import com.obbebex.android.hermione.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SnapshotButtonListADT extends BaseAdapter implements SectionIndexer {

	/**
	 * Snapshot of the row getView is currently binding; overwritten on every call.
	 */
	SnapshotInformation sInfo;
	Context context;
	List<SnapshotInformation> snapshots;
	InputMethodManager mImm;
	int issue;
	HashMap<String, String> mapData;
	/**
	 * Positions of checked rows, so entries are indexes into snapshots rather than record IDs.
	 */
	ArrayList<Integer> listitem;
	Handler handler;

	SnapshotButtonListADT(Context context, int _textViewResourceId,
			List<SnapshotInformation> _snapshots, Handler _handler) {
		this.snapshots = _snapshots;
		this.context = context;
		this.handler = _handler;
		listitem = new ArrayList<Integer>();

		mImm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		final int checkBoxPosition = position;
		sInfo = snapshots.get(position);
		Log.i("TimeCheck", "position:" + position + " ps:" + snapshots.size());
		ViewHolder holder = null;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.play_row, parent, false);
			holder = new ViewHolder();
			holder.btn = (CheckBox) row.findViewById(R.id.row_chk);
			holder.txt1 = (TextView) row.findViewById(R.id.row_pname);
			holder.txt2 = (TextView) row.findViewById(R.id.row_size);
			holder.txt3 = (TextView) row.findViewById(R.id.row_dcm);
			holder.imgv = (ImageView) row.findViewById(R.id.row_isVideo);
			holder.btn_rename = (Button) row.findViewById(R.id.btn_rename);

			holder.btn.setFocusable(false);
			holder.btn.setVisibility(View.VISIBLE);
			holder.btn.setOnClickListener(list_btn);
			holder.btn_rename.setFocusable(false);
			holder.btn_rename.setVisibility(View.VISIBLE);
			holder.btn_rename.setOnClickListener(rename_btn);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}
		// Attached on every bind, before setChecked below, so the programmatic change fires this
		// row's listener with this row's position. That call is then a no-op, because the position
		// is already present or already absent.
		holder.btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					for (int i = 0; i < listitem.size(); i++) {
						if (listitem.get(i).intValue() == checkBoxPosition) {
							return;
						}
					}
					listitem.add(checkBoxPosition);
					return;
				}
				for (int i = 0; i < listitem.size(); i++) {
					if (listitem.get(i).intValue() == checkBoxPosition) {
						listitem.remove(i);
					}
				}
			}
		});

		// Restores the checkbox from listitem, since a recycled row still shows the previous row's
		// checked state.
		boolean isChecked = false;
		for (int i = 0; i < listitem.size(); i++) {
			if (listitem.get(i).intValue() == checkBoxPosition) {
				holder.btn.setChecked(true);
				isChecked = true;
				break;
			}
		}
		if (!isChecked) {
			holder.btn.setChecked(false);
		}
		// The tags let the shared click listeners recover the row position.
		holder.btn.setTag(position);
		holder.btn_rename.setTag(position);
		holder.txt1.setText(sInfo.getDate());
		// The total adds the snapshot file, every related send item's file, and the jpg and mp4
		// files when their paths are non-empty; File.length gives 0 for a missing file.
		File tempFile = new File(sInfo.getPath());
		long totalSize = tempFile.length();

		ArrayList<SendItem> sendlist = (ArrayList<SendItem>) GlobalVars.dao
				.getAllSendInfobySnapID(sInfo.getPath());
		if (sendlist != null) {
			for (int i = 0; i < sendlist.size(); i++) {
				SendItem temp = sendlist.get(i);
				tempFile = new File(temp.getPath());
				totalSize = totalSize + tempFile.length();
			}
		}
		if (sInfo.getJpg() != null && !sInfo.getJpg().equals("")) {
			tempFile = new File(sInfo.getJpg());
			totalSize = totalSize + tempFile.length();
		}
		if (sInfo.getMp4() != null && !sInfo.getMp4().equals("")) {
			tempFile = new File(sInfo.getMp4());
			totalSize = totalSize + tempFile.length();
		}
		// Example: 524288 bytes is 0.5 MB, under 1, so it shows as 512KB; 1610612736 bytes is 1536
		// MB, over 1024, so it shows as 1.50GB.
		float fsize = (float) totalSize / 1048576;
		String strSize = String.format("%.1f", fsize) + "MB";

		if (fsize < 1) {
			fsize = (float) totalSize / 1024;
			strSize = String.format("%.0f", fsize) + "KB";
		} else if (fsize > 1024) {
			fsize = (float) totalSize / 1073741824;
			strSize = String.format("%.2f", fsize) + "GB";
		}
		holder.txt2.setText(strSize);
		// Hidden because both click listeners send to handler.
		if (handler == null) {
			holder.btn.setVisibility(View.GONE);
			holder.btn_rename.setVisibility(View.GONE);
		}
		// Any positive snapshot type gets the camera icon; zero or negative gets the record icon.
		if (sInfo.getSnapType() > 0) {
			holder.imgv.setImageResource(R.drawable.icon_camera_b);
		} else {
			holder.imgv.setImageResource(R.drawable.icon_record_b);
		}
		holder.txt3.setText("");
		return row;
	}

	static class ViewHolder {
		TextView txt1;
		TextView txt2;
		TextView txt3;
		ImageView imgv;
		CheckBox btn;
		Button btn_rename;
		LinearLayout ly;
	}

	/**
	 * Sends message 1200 with arg1 set to the row position taken from the checkbox tag.
	 */
	final View.OnClickListener list_btn = new View.OnClickListener() {
		public void onClick(View v) {
			Integer index = (Integer) v.getTag();
			android.os.Message msg = new android.os.Message();
			msg.what = 1200;
			msg.arg1 = index.intValue();
			msg.arg2 = 0;
			handler.sendMessage(msg);
		}
	};
	/**
	 * Sends message 1201 with the row position from the button tag in arg1.
	 */
	final View.OnClickListener rename_btn = new View.OnClickListener() {
		public void onClick(View v) {
			Integer index = (Integer) v.getTag();
			android.os.Message msg = new android.os.Message();
			msg.what = 1201;
			msg.arg1 = index.intValue();
			msg.arg2 = 0;
			handler.sendMessage(msg);
		}
	};

	/**
	 * Toggles selection. When as many positions are checked as there are snapshots, it clears them
	 * all and sends 1300. Otherwise it checks positions 0 to count-1 and sends one 1400 message
	 * per snapshot.
	 */
	public void selectAll() {
		if (listitem.size() == snapshots.size()) {
			listitem.clear();
			notifyDataSetChanged();
			handler.sendEmptyMessage(1300);
		} else {
			listitem.clear();
			for (int i = 0; i < snapshots.size(); i++) {
				listitem.add(i);
				handler.sendEmptyMessage(1400);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Marks position i checked and redraws, so getView sets that row's checkbox.
	 */
	public void selectCheck(int i) {
		listitem.add(i);
		notifyDataSetChanged();
	}

	/**
	 * Clears the old list before swapping, so the caller must pass a different list object;
	 * passing the current one leaves the adapter empty. Checked positions in listitem are kept.
	 */
	public void updateSnapshotList(List<SnapshotInformation> _snapshots) {
		if (snapshots != null) {
			snapshots.clear();
			snapshots = null;
		}
		this.snapshots = _snapshots;
		notifyDataSetChanged();
	}

	HashMap<String, Integer> alphaIndexer;
	String[] sections;

	/**
	 * Looks up the section's string in alphaIndexer; a missing key unboxes null and throws a
	 * NullPointerException.
	 */
	@Override
	public int getPositionForSection(int section) {
		String letter = sections[section];

		return alphaIndexer.get(letter);
	}

	/**
	 * Every position reports section 0.
	 */
	@Override
	public int getSectionForPosition(int arg0) {
		Log.v("getSectionForPosition", "called");
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public int getCount() {
		return snapshots.size();
	}

	@Override
	public Object getItem(int position) {
		return snapshots.get(position);
	}

	/**
	 * Item IDs are the snapshots' record IDs rather than list positions.
	 */
	@Override
	public long getItemId(int position) {
		return snapshots.get(position).getRecordID();
	}

}
