/*
 * A list adapter that shows a list of File entries as folder rows using the play_row layout. Row 0
 * is labelled "../", or "/" when it is the external storage's parent; every other row is labelled
 * with its name followed by "/". The checked row positions are kept in listitem and applied again
 * each time a recycled row is bound. A checkbox click posts message 1200 with the row position to
 * the handler, and selectAll toggles every position while posting 1300 or 1400.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.obbebex.android.hermione.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileListADT extends BaseAdapter implements SectionIndexer {

	//en - list
//ko - 리스트
	HashMap<String, Integer> alphaIndexer;
	HashMap<String, String> mapData;
	String[] sections;

	File file;
	
	List<File> files;
	
int issue;

	Context context;
	Handler handler;
	
	ArrayList<Integer> listitem;

	FileListADT(Context context, int textViewResourceId, List<File> objects,
			Handler _handler) {

		// The caller's list is stored without copying, so changes made by either side are seen by
		// both.
		this.files = objects;
		this.context = context;
		this.handler = _handler;
		listitem = new ArrayList<Integer>();
	}

//en - view holder
//ko - 홀더 보기	
	static class ViewHolder {

		//en - list item
//ko - 리스트 아이템
		TextView txt1;
		TextView txt2;
		TextView txt3;
		ImageView imgv;
		LinearLayout ly;
		CheckBox btn;

	}

//en - create view
//ko - 뷰 생성
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		ViewHolder holder;

		// file is overwritten on every bind, so between calls it holds the entry bound most
		// recently.
		file = files.get(position);
		int checkBoxPosition = position;
		Log.i("TimeCheck", "position:"+position+" Size:"+files.size());
		
		
		
		if (row == null) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// attachToRoot is false: the parent supplies layout parameters, and the ListView adds
			// the row itself.
			row = inflater.inflate(R.layout.play_row, parent, false);

			holder = new ViewHolder();

			holder.btn = (CheckBox) row.findViewById(R.id.row_chk);
			holder.txt1 = (TextView) row.findViewById(R.id.row_pname);
			holder.txt2 = (TextView) row.findViewById(R.id.row_size);
			holder.imgv = (ImageView) row.findViewById(R.id.row_isVideo);
			
			// The size text and the checkbox start hidden; the checkbox is also made non-focusable
			// so it does not take clicks away from the row.
			holder.txt2.setVisibility(View.GONE);
			
			holder.btn.setFocusable(false);
			holder.btn.setVisibility(View.GONE);
			
			holder.btn.setOnClickListener(list_btn);

			row.setTag(holder);

		} else {
			holder = (ViewHolder) row.getTag();
		}
		
		// A new listener is attached on each bind, replacing the old one, so a recycled row
		// reports the position it currently shows. Because it is set before the setChecked calls
		// below, those calls also run it for this position.
		holder.btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					for(int i=0;i<listitem.size();i++){
						// This check stops a position being recorded twice.
						if(listitem.get(i) == checkBoxPosition){
							return;
						}
					}
					listitem.add(checkBoxPosition);
					
				}else{
					for(int i=0;i<listitem.size();i++){
						if(listitem.get(i) == checkBoxPosition){
							listitem.remove(i);
						}
					}
					
				}
			}
		});
		
		boolean isCheck = false;

		
		// Rows are reused, so the checked state is restored from listitem rather than carried over
		// from the row's previous item.
		for(int i=0;i<listitem.size();i++){
			if(listitem.get(i) == checkBoxPosition){
				holder.btn.setChecked(true);
				isCheck= true;
				break;
			}
		}
		if(!isCheck){
			holder.btn.setChecked(false);
		}
		// The position stored as the tag is what list_btn reads back when the box is clicked.
		holder.btn.setTag(position);
		
		if(position == 0){
			holder.txt1.setText( "../");
			if(file.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getParent())){
				holder.txt1.setText("/");
			}
		}else{
			holder.txt1.setText( file.getName()+"/");
		}
		if(handler == null){
			holder.btn.setVisibility(View.GONE);
		}
		return row;
	}

	final View.OnClickListener list_btn = new View.OnClickListener() {
        public void onClick(View v) {
        	
            int position = (Integer)v.getTag();

            Message msg = new Message();
            msg.what = 1200;
            msg.arg1 = position;
            msg.arg2 = 0;
            handler.sendMessage(msg);
        }
	};
	
	public void selectAll(){
		// If every position is already checked, all are cleared and 1300 is sent once. Otherwise
		// all are checked and 1400 is sent once per entry; for example, five files produce five
		// 1400 messages.
		if(listitem.size() == files.size()){
			listitem.clear();
			notifyDataSetChanged();
			handler.sendEmptyMessage(1300);
		}else{
			listitem.clear();
			for(int i=0;i<files.size();i++){
				listitem.add(i);
				handler.sendEmptyMessage(1400);
			}
			notifyDataSetChanged();
		}
	}	

//en - update snapshot list
//ko - 스냅샷 리스트 업데이트
	public void updateSnapshotList(List<File> files) {
        // Clearing before replacing also empties the list object that the caller originally passed
        // in, because that object was shared rather than copied.
        if (this.files != null) {
            this.files.clear();
        	this.files = null;
        }
        
        this.files = files;
        notifyDataSetChanged();
	}

	@Override
	public int getPositionForSection(int section) {

		String letter = sections[section];
		// The Integer from the map is unboxed to build the returned position.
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
		// Every row reports the same id, 0.
		return 0;
	}

}
