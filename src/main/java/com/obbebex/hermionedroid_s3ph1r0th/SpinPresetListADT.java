/*
 * List adapter that shows one row per preset, with the preset's name and its drawable icon.
 * getView inflates a row once and keeps its views in a ViewHolder tag for reuse when the row is
 * recycled. The click listeners forward a tagged row position to the supplied Handler as messages
 * 1200 and 1201. updateSnapshotList swaps in a new preset list.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.utils.SononPreset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SpinPresetListADT extends BaseAdapter implements SectionIndexer {

	/**
	 * Preset of the row being bound; overwritten on each getView call.
	 */
	SononPreset currPreset;
	Context context;
	List<SononPreset> presets;
	InputMethodManager mImm;
	int issue;
	ArrayList<Integer> listitem;
	Handler handler;

	SpinPresetListADT(Context context, int _textViewResourceId, List<SononPreset> _presets, Handler _handler) {
		this.presets = _presets;
		this.context = context;
		this.handler = _handler;
		listitem = new ArrayList<Integer>();

		mImm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		currPreset = presets.get(position);
		Log.i("TimeCheck", "position:" + position + " ps:" + presets.size());
		ViewHolder holder = null;
		// Only the icon and name views are looked up; the other ViewHolder fields stay null for
		// these rows.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.preset_row, parent, false);
			holder = new ViewHolder();
			holder.imgv = (ImageView) row.findViewById(R.id.img_icon);
			holder.txt1 = (TextView) row.findViewById(R.id.txt_preset);

			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}
		holder.txt1.setText(currPreset.getPresetName());
		holder.imgv.setImageResource(currPreset.getDrawbleID());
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
	 * Reads the row position from the clicked view's tag, so that tag must hold an Integer.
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
	 * Clears the previous list before replacing it, so passing the list already held leaves the
	 * adapter empty.
	 */
	public void updateSnapshotList(List<SononPreset> _presets) {
		if (presets != null) {
			presets.clear();
			presets = null;
		}
		this.presets = _presets;
		notifyDataSetChanged();
	}

	HashMap<String, Integer> alphaIndexer;
	String[] sections;

	/**
	 * Returns alphaIndexer's position for the section's string; a missing key throws when null is
	 * unboxed.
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
		return presets.size();
	}

	@Override
	public Object getItem(int position) {
		return presets.get(position);
	}

	/**
	 * Row IDs come from each preset's getId, not from its position.
	 */
	@Override
	public long getItemId(int position) {
		return presets.get(position).getId();
	}

}
