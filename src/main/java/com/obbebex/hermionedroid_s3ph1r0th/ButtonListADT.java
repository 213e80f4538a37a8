/*
 * Backs a patient list whose rows show an icon, a display name and the patient ID, with an
 * optional checkbox and a highlighted selected row. Checked rows are kept as positions in listitem
 * through checkbox change listeners. Checkbox clicks reach the owner's Handler as message 1100,
 * with the position in arg1 and 0 in arg2. setShow and setSelect store display state and call
 * notifyDataSetChanged, so getView reapplies checkbox visibility and the highlight.
 * GlobalVars.AppMode 1 switches the icon and prefers the animal name.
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.obbebex.android.hermione.dao.PatientInformation;
import com.obbebex.android.hermione.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ButtonListADT extends BaseAdapter implements SectionIndexer{

	List<PatientInformation> patients;
	HashMap<String, Integer> alphaIndexer;
	String[] sections;
	
	HashMap<String, String> mapData;

	int selection;
	int issue;
	
	Context context;

	PatientInformation pInfo;
	
	Handler handler;
	
	boolean isShow = false;

	ArrayList<Integer> listitem;
	
	final View.OnClickListener list_btn = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int position = (Integer) v.getTag();
			
			Message msg = new Message();
			msg.what = 1100;
			msg.arg1 = position;
			msg.arg2 = 0;
			handler.sendMessage(msg);
		}
	};
	
	ButtonListADT(Context context, int textViewResourceId, List<PatientInformation> patients, Handler _handler)
	{
		this.patients = patients;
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
			
			// The icon is chosen only when a row is inflated; a recycled row keeps the icon it was
			// inflated with.
			if(GlobalVars.AppMode == 1) holder.imgv.setImageResource(R.drawable.profile_cat);
			else holder.imgv.setImageResource(R.drawable.icon_person);
			holder.ly = (LinearLayout) row;
			holder.btn.setFocusable(false);
			
			Log.i("TimeCheck","isShow:"+isShow);
			
			if(!isShow)holder.btn.setVisibility(View.GONE);
			else holder.btn.setVisibility(View.VISIBLE);
			// The first row's checkbox stays hidden even when checkboxes are shown, so the user
			// cannot check position 0.
			if(position==0) {
				holder.btn.setVisibility(View.GONE);
			}
			holder.btn.setOnClickListener(list_btn);
			
			row.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) row.getTag();
			if(!isShow)holder.btn.setVisibility(View.GONE);
			else holder.btn.setVisibility(View.VISIBLE);
			
			if(position==0) {
				holder.btn.setVisibility(View.GONE);
			}
		}
		
		// The listener is replaced before the checked state is restored, so a recycled row reports
		// this position. The duplicate check keeps setChecked(true) from adding a second entry.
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

		if(GlobalVars.AppMode == 1)
		{
			// The literal text "null" counts as no animal name, as does an empty string, and the
			// plain name is shown instead.
			if(pInfo.getAnimalName().equals("null") || pInfo.getAnimalName().isEmpty())
			{
				holder.txt1.setText(pInfo.getName());
			}
			else
			{
				holder.txt1.setText(pInfo.getAnimalName());
			}
			
		}
		else
		{
			holder.txt1.setText(pInfo.getName());
		}
		
		
		// txt2 is set from the birth date, then from the gender, then from the patient ID, so only
		// the patient ID stays visible.
		Date date = this.pInfo.getDob();
		

		
		if(date != null)
		{
			SimpleDateFormat df = new SimpleDateFormat("yy/MM/dd");
			holder.txt2.setText(df.format(this.pInfo.getDob()));
		}
		
		holder.txt2.setText(pInfo.getGender().toString());
		pInfo.getStudyID();
		
		holder.txt2.setText("" + pInfo.getPatientID());

		// selection starts at 0, so the first row is highlighted until setSelect picks another.
		if(selection == position)
		{
			holder.ly.setBackgroundResource(R.color.light_orange);
		}
		else 
		{
			holder.ly.setBackgroundResource(R.drawable.list_bg);
		}
		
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
	
}
