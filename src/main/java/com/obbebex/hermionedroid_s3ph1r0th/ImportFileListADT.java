/*
 * Backs a file-browser list whose rows show names, with a checkbox only on regular files ending in
 * ".hca". Selection is kept in listitem as positions into the files list. The checkbox listeners,
 * setCheckPos and selectAll update it, and getFiles and getTotalFileSizeString read it back. The
 * supplied Handler receives 1200 when a checkbox is clicked and 1300 or 1400 when selectAll clears
 * or fills the selection; with a null handler the checkboxes are hidden.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.obbebex.android.hermione.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImportFileListADT extends BaseAdapter implements SectionIndexer {
	List<File> files;
	File file;
	Context context;
	int issue;
	Handler handler;
	/**
	 * Selected row positions, each held at most once; they are plain indexes into files, so after
	 * updateSnapshotList they refer to the new list's rows.
	 */
	ArrayList<Integer> listitem;
	HashMap<String,Integer> alphaIndexer;
	String[] sections;
	ImportFileListADT(Context context, int _textViewResourceId, List<File> _files, Handler _handler) {
		files = _files;
		this.context = context;
		handler = _handler;
		listitem = new ArrayList<Integer>();
	}
	
	public ArrayList<Integer> getSelected() {
		return listitem;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;
		
		File f = files.get(position);
		file = f;
		LayoutInflater inflater;
		final int checkBoxPosition = position;
		Log.i("TimeCheck", "position:"+position+" Size:"+files.size());

		// New rows are inflated once and their child views cached in a ViewHolder tag, which
		// recycled rows reuse.
		if(row==null) {
			inflater = (LayoutInflater)context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.play_row, parent, false);
			holder = new ViewHolder();

			holder.btn = (CheckBox)row.findViewById(R.id.row_chk);
			holder.txt1 = (TextView)row.findViewById(R.id.row_pname);
			holder.txt2 = (TextView)row.findViewById(R.id.row_size);
			holder.imgv = (ImageView)row.findViewById(R.id.row_isVideo);
			holder.txt2.setVisibility(View.GONE);
			holder.btn.setFocusable(false);
			holder.btn.setVisibility(View.GONE);
			holder.btn.setOnClickListener(list_btn);
			row.setTag(holder);
		} else {
			holder = (ViewHolder)row.getTag();
		}
		// Set again on every bind because a recycled checkbox must report the position it now
		// shows, not the one it was created for. Checking adds the position once, and unchecking
		// removes it.
		holder.btn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked) {
					for(int i=0;i<listitem.size();i++) {
						if(listitem.get(i) == checkBoxPosition) {
							return ;
						}
					}
					listitem.add(checkBoxPosition);
				} else {
					for(int i=0;i<listitem.size();i++) {
						if(listitem.get(i) == checkBoxPosition) {
							listitem.remove(i);
						}
					}
				}
			}
		});
		// Restores the box from listitem; the listener is already attached, but re-adding a
		// position that is present or removing one that is absent changes nothing.
		boolean isChecked = false;
		for(int i=0;i<listitem.size();i++) {
			if(listitem.get(i) == checkBoxPosition) {
				holder.btn.setChecked(true);
				isChecked = true;
				break;
			}
		}
		if(!isChecked)
			holder.btn.setChecked(false);
		
		String fname = f.getName();
		holder.btn.setTag(Integer.valueOf(position));
		// Row 0 is the parent-directory entry, shown as "../", or as "/" when its path is the
		// parent of external storage.
		if(position==0) {
			holder.txt1.setText("../");
			if(file.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getParent()))
				holder.txt1.setText("/");
		}
		else if(f.isDirectory())
			holder.txt1.setText(fname+"/");
		else
			holder.txt1.setText(fname);
		
		// The name must be longer than four characters and end in ".hca", as "a.hca" does; a file
		// named just ".hca" gets no box.
		if(fname.length()>4&&!f.isDirectory()) {
			if(fname.substring(fname.length()-4,fname.length()).equals(".hca")) {
				holder.btn.setVisibility(View.VISIBLE);
			} else {
				holder.btn.setVisibility(View.GONE);
			}
		} else {
			holder.btn.setVisibility(View.GONE);
		}
		if(handler==null) {
			holder.btn.setVisibility(View.GONE);
		}
		return row;
	}
	
	/**
	 * Acts as a toggle. If the selection size equals the number of ".hca" files, it clears the
	 * selection and sends 1300; otherwise it selects every ".hca" file and sends 1400. Names
	 * shorter than four characters make substring throw, and the exception is caught and that
	 * entry skipped.
	 */
	public void selectAll() {
		int cnt = 0;
		for(int i=0;i<files.size();i++) {
			try {
				String fname = files.get(i).getName();
				String ext = fname.substring(fname.length()-4, fname.length());
				Log.v("TimeCheck", "Name:"+fname);
				if(files.get(i).isFile() && ext.equals(".hca")) {
					cnt++;
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		if(listitem.size()==cnt) {
			listitem.clear();
			notifyDataSetChanged();
			handler.sendEmptyMessage(1300);
		} else {
			listitem.clear();
			for(int i=0;i<files.size();i++) {
				try {
					String fname = files.get(i).getName();
					String ext = fname.substring(fname.length()-4, fname.length());
					Log.v("TimeCheck", "Name:"+fname);
					if(files.get(i).isFile() && ext.equals(".hca")) {
						listitem.add(i);
					}
					handler.sendEmptyMessage(1400);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			notifyDataSetChanged();
		}
	}
	static class ViewHolder {
		LinearLayout ly;
		TextView txt1;
		TextView txt2;
		TextView txt3;
		ImageView imgv;
		CheckBox btn;
	} 
	final View.OnClickListener list_btn = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag holds the row position set in getView.
			int position = (Integer)v.getTag();

			Message msg = new Message();
			msg.what = 1200;
			msg.arg1 = position;
			msg.arg2 = 0;
			handler.sendMessage(msg);
		}
	};
	/**
	 * The old list is cleared before it is dropped, so the new list must be a different object or
	 * it would be emptied too.
	 */
	public void updateSnapshotList(List<File> _files) {
		if(files!=null) {
			files.clear();
			files = null;
		}
		files = _files;
		notifyDataSetChanged();
	}

	@Override
	public int getPositionForSection(int section) {
		String letter = sections[section];
		return alphaIndexer.get(letter);
	}

	@Override
	public int getSectionForPosition(int position) {
		Log.v("getSectionForPosition", "called");
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	/**
	 * Toggles one position: it is removed if present and appended otherwise.
	 */
	public void setCheckPos(int pos) {
		for(int i=0;i<listitem.size();i++) {
			if(listitem.get(i) == pos) {
				listitem.remove(i);
				return ;
			}
		}
		listitem.add(pos);
	}

	/**
	 * Returns the selected files in selection order. For an entry named "0", its position is
	 * dropped from listitem and the scan restarts from the beginning, since i = -1 becomes 0 after
	 * the increment.
	 */
	public File[] getFiles() {
		int size=listitem.size();
		for(int i=0;i<listitem.size();i++) {
			Log.e("TimeCheck", "getFiles  :"+files.get(listitem.get(i)).getName());
			if(files.get(listitem.get(i)).getName().equals("0")) {
				files.remove(listitem.get(i));
				listitem.remove(i);
				i=-1;
				size=listitem.size();
			}
		}
		File[] retfiles = new File[size];
		for(int i=0;i<listitem.size();i++) {
			retfiles[i]=files.get(listitem.get(i));
		}
		return retfiles;
	}

	public String getTotalFileSizeString() {
		long fileSize = 0;
		for(int i=0;i<listitem.size();i++) {
			fileSize += files.get(listitem.get(i)).length();
			Log.e("TimeCheck", ""+files.get(listitem.get(i)).getName());
		}
		// Chooses a unit from whole megabytes. For example, 1.5 MB (1572864 bytes) gives 1, which
		// is under 2, so the result is 1536KB; 3 GB gives 3072, which is over 1024, so the result
		// is "3.00GB"; totals from 2 to 1024 MB stay in MB.
		long size = fileSize/(1024*1024);
		String strSize = size+"MB";
		if(size<2) {
			size = fileSize/(1024);
			strSize = size+"KB";
		} else if(size>1024) {
			float fsize = fileSize/(1024f*1024*1024);
			strSize = fsize+"GB";
			strSize = String.format("%.2f", fsize)+"GB";
		}
		// The result is the selection count, then the localized label, then the size string.
		return listitem.size()+context.getString(R.string.MSG_ITEM_SELECTED)+strSize;
	}
}
