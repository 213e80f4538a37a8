/*
 * Backs a patient list in which each row shows a name and the combined on-disk size of that
 * patient's snapshot files and their send-item files, with an optional checkbox. Checked rows are
 * kept as positions in listitem: checkbox changes, setCheckPos and selectAll change it, and
 * getSelected and getTotalFileSizeString read it. Checkbox clicks and select-all changes reach the
 * owner's Handler as message codes 1100, 1300 and 1400. Row positions index both patients and
 * snapshotLists, so the two lists must match in length and order.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.content.Context;
import android.graphics.Color;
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

import com.obbebex.android.hermione.dao.PatientInformation;
import com.obbebex.android.hermione.dao.SnapshotInformation;
import com.obbebex.android.hermione.utils.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class BackupListADT extends BaseAdapter implements SectionIndexer{

	List<PatientInformation> patients;
	
	/**
	 * One snapshot list per patient, at the same position as that patient in patients.
	 */
	List<List<SnapshotInformation>> snapshotLists;
	
	/**
	 * Scratch field that getView and getTotalFileSizeString overwrite with the list currently
	 * being summed.
	 */
	List<SnapshotInformation> snapshots;
	
	HashMap<String, Integer> alphaIndexer;
	String[] sections;
	
	HashMap<String, String> mapData;

	int selection;
	int issue;
	
	Context context;

	PatientInformation pInfo;
	
	Handler handler;
	
	boolean isShow = false;

	/**
	 * Positions of checked rows in the order they were checked; the add paths skip a position that
	 * is already present.
	 */
	ArrayList<Integer> listitem;
	
	/**
	 * One listener shared by every row: the checkbox tag holds the row position, which is sent as
	 * arg1 of message 1100.
	 */
	final View.OnClickListener list_btn = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int position = (Integer) v.getTag();
			
			Message msg = new Message();
			msg.what = 1100;
			msg.arg1 = position;
			handler.sendMessage(msg);
		}
	};
	
	BackupListADT(Context context, int textViewResourceId, List<PatientInformation> patients, List<List<SnapshotInformation>> snapshotLists, Handler _handler)
	{
		this.patients = patients;
		this.snapshotLists = snapshotLists;
		this.context = context;
		this.handler = _handler;
		listitem = new ArrayList<Integer>();
	}
	
	static class ViewHolder{
		CheckBox btn;
		TextView txt1;
		TextView txt2;
		TextView txt3;
		ImageView imgv;
		LinearLayout ly;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		// pInfo is an instance field, so it holds whichever row was bound last.
		pInfo = patients.get(position);
		
		final int checkBoxPosition = position;
		Log.i("TimeCheck", "position:"+position+" ps:"+patients.size());
		
		ViewHolder holder;
		
		if(row == null)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.patient_row, parent, false);
			
			holder = new ViewHolder();
			holder.btn = (CheckBox) row.findViewById(R.id.row_chk);
			holder.txt1 = (TextView) row.findViewById(R.id.row_pname);
			holder.txt2 = (TextView) row.findViewById(R.id.row_pbdate);
			holder.imgv = (ImageView) row.findViewById(R.id.row_isperson);

			holder.imgv.setImageResource(R.drawable.icon_person);
			holder.ly = (LinearLayout) row;
			holder.btn.setFocusable(false);
			
			Log.i("TimeCheck","isShow:"+isShow);
			
			// Visibility is applied again on recycled rows too, so after setShow every row follows
			// the flag once notifyDataSetChanged rebinds it.
			if(!isShow)holder.btn.setVisibility(View.GONE);
			else holder.btn.setVisibility(View.VISIBLE);
			holder.btn.setOnClickListener(list_btn);
			row.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) row.getTag();
			if(!isShow)holder.btn.setVisibility(View.GONE);
			else holder.btn.setVisibility(View.VISIBLE);
		}
		
		// The listener is replaced before the checked state is restored below, so a recycled row
		// no longer reports its old position. Because of the duplicate check, setChecked(true) on
		// a position already listed changes nothing.
		holder.btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 if(isChecked) {
					 for(int i=0;i<listitem.size();i++) if(listitem.get(i) == checkBoxPosition) return;
					 listitem.add(checkBoxPosition);
				 }
				 else {
					 for(int i=0;i<listitem.size();i++) {
						 if(listitem.get(i) == checkBoxPosition) listitem.remove(i);
					 }
				 }
				
			}});
		boolean isChecked = false;
		for(int i=0;i<listitem.size();i++) if(listitem.get(i) == checkBoxPosition) {
			holder.btn.setChecked(true);
			isChecked = true;
			break;
		}
		if(!isChecked) holder.btn.setChecked(false);
		
		
		holder.btn.setTag(position);
		holder.txt1.setText(this.pInfo.getFirstName()+" "+this.pInfo.getLastName());

		Date date = this.pInfo.getDob();
		
		if(date != null)
		{
			SimpleDateFormat df = new SimpleDateFormat("yy/MM/dd");
			holder.txt2.setText(df.format(this.pInfo.getDob()));
		}

		// Adds the file length of every snapshot and of each send item the dao returns for that
		// snapshot's path; File.length gives 0 for a missing file.
		snapshots = snapshotLists.get(position);
		
		long fileSize = 0;
		
		for(int i = 0; i < snapshots.size(); i++)
		{
			SnapshotInformation sInfo = snapshots.get(i);
			
			File tempFile = new File(sInfo.getPath());
			fileSize = fileSize + tempFile.length();
			
			List<SendItem> dicoms = GlobalVars.dao.getAllSendInfobySnapID(sInfo.getPath());
			
			for(int j = 0; j < dicoms.size(); j++)
			{
				File file = new File(dicoms.get(j).getPath());
				fileSize = fileSize + file.length();
			}
			
		}
		// Under 2 MB the size is shown in whole KB, over 1024 MB in GB with two decimals, and
		// otherwise in whole MB. Example: 1,500,000 bytes is 1 MB by integer division, so it shows
		// 1464KB; 3,000,000,000 bytes is 2861 MB, so it shows 2.79GB.
		String strSize = fileSize/(1024*1024) + "MB";
		
		if(fileSize/(1024*1024) < 2 )
		{
			strSize = (fileSize/1024) + "KB";
		}
		else if(fileSize/(1024*1024) > 1024 )
		{
			strSize = fileSize/(1024*1024*1024) + "GB";
			
			float fsize = (float)fileSize/(1024*1024*1024);
			strSize = String.format("%.2f", fsize) + "GB";
		}

		// The size replaces any date written into txt2 above, so this field ends up showing the
		// size.
		holder.txt2.setTextColor(Color.BLACK);
		holder.txt2.setText(strSize);
		
		holder.ly.setBackgroundResource(R.drawable.list_bg);
		
		return row;
	}
	
	public void setShow(boolean b){
		isShow = b;
		notifyDataSetChanged();
	}
	
	public void setSelect(int pos){
		selection = pos;
		notifyDataSetChanged();
	}
	
	/**
	 * Toggles a position: removes it if present, otherwise appends it. notifyDataSetChanged is not
	 * called, so checkboxes change on the next rebind.
	 */
	public void setCheckPos(int pos){
		
		for(int i=0;i<this.listitem.size();i++){
			if(this.listitem.get(i) == pos) {
				this.listitem.remove(i);
				return;
			}
		}
		this.listitem.add(pos);
		
	}
	/**
	 * Returns the adapter's own list, not a copy, so changes the caller makes also change the
	 * check state.
	 */
	public ArrayList<Integer> getSelected(){
		for(int i=0;i<this.listitem.size();i++){

			Log.e("TimeCheck", " BackupSelected list ["+i+"]:"+this.listitem.get(i));
			
		}
		return this.listitem;
	}
	
	public long totalfileSize =0;
	
	/**
	 * Resets totalfileSize and sums it over the checked positions only, using the same
	 * per-snapshot sums and KB/MB/GB thresholds as getView. The result is the selected count, then
	 * a string resource, then the size.
	 */
	public String getTotalFileSizeString(){
		totalfileSize=0;
		for(int i=0;i<this.listitem.size();i++){
			int pos = this.listitem.get(i);
			snapshots = snapshotLists.get(pos);
			for(int j = 0; j < snapshots.size(); j++)
			{
				SnapshotInformation sInfo = snapshots.get(j);
				
				File tempFile = new File(sInfo.getPath());
				totalfileSize = totalfileSize + tempFile.length();
				
				List<SendItem> dicoms = GlobalVars.dao.getAllSendInfobySnapID(sInfo.getPath());
				
				for(int k = 0; k < dicoms.size(); k++)
				{
					File file = new File(dicoms.get(k).getPath());
					totalfileSize = totalfileSize + file.length();
				}
				
			}
		}

		String strSize = totalfileSize/(1024*1024) + "MB";
		
		if(totalfileSize/(1024*1024) < 2 )
		{
			strSize = (totalfileSize/1024) + "KB";
		}
		else if(totalfileSize/(1024*1024) > 1024 )
		{
			String s = totalfileSize/(1024*1024*1024) + "GB";
			
			
			float fsize = (float)totalfileSize/(1024*1024*1024);
			strSize = String.format("%.2f", fsize) + "GB";
		}
		
		return this.listitem.size() +  context.getString(R.string.MSG_ITEM_SELECTED) + strSize;
	}
	
	/**
	 * The old list object is cleared in place before it is replaced, so any other holder of that
	 * object sees it empty.
	 */
	public void updatePatientsList (List<PatientInformation> patients)
	{
		if(this.patients != null)
		{
			this.patients.clear();
			this.patients = null;
		}

		this.patients = patients;

		notifyDataSetChanged();
	}
	
	/**
	 * A letter missing from alphaIndexer makes get return null, which throws when unboxed to int.
	 */
	@Override
	public int getPositionForSection(int section) {
		String letter = sections[section];

		return alphaIndexer.get(letter);
	}

	/**
	 * Returns section 0 for every position.
	 */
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
		return patients.size();
	}

	@Override
	public Object getItem(int position) {
		return patients.get(position);
	}

	/**
	 * The row ID is the patient's record ID, not its position.
	 */
	@Override
	public long getItemId(int position) {
		long returnVal = 0;
		returnVal = patients.get(position).getRecordID();
		
		return returnVal;
	}
	
	/**
	 * Works as a toggle: when every row is checked it clears them all and sends 1300. Otherwise it
	 * checks every position and sends 1400 once per patient. Example: 3 patients with one checked
	 * end as [0, 1, 2] with three 1400 messages.
	 */
	public void selectAll()
	{
		if(listitem.size() == patients.size())
		{
			listitem.clear();
			notifyDataSetChanged();
			handler.sendEmptyMessage(1300);
		}
		else 
		{
			listitem.clear();
			for(int i = 0; i < patients.size(); i++)
			{
				listitem.add(i);
				
				handler.sendEmptyMessage(1400);
			}
			notifyDataSetChanged();
		}
	}
	
}
