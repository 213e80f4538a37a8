package com.obbebex.hermionedroid_s3ph1r0th;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.widget.TestScanView;

/**
 * Screen for tuning image-filter settings. Each control writes straight into static fields of
 * GlobalVars, then asks for a redraw.
 */
public class RecordPlayerActivity extends BaseActivity implements DataPacketListener
	{
		private TestScanView mScanImageView;
		
		TextView txt_proctime;
		LinearLayout ly_filter;
		
		RadioButton rd_fmode0;
		RadioButton rd_fmode1;
		RadioButton rd_fmode2;
		RadioButton rd_fmode3;
		
		RadioButton rd_fmode7;
		RadioButton rd_fmode8;
		RadioButton rd_fmode9;
		RadioButton rd_fmode10;
		RadioButton rd_fmode11;

		TextView txt_py1_h, txt_py1_tw, txt_py1_sw, txt_py1_g, txt_py1_w;
		TextView txt_py2_h, txt_py2_tw, txt_py2_sw, txt_py2_g, txt_py2_w;
		TextView txt_py3_h, txt_py3_tw, txt_py3_sw, txt_py3_g, txt_py3_w;
		TextView txt_lap1024, txt_fav, txt_bnw;
		
		/**
		 * Each seek bar pairs with the TextView of the same suffix. Its progress is copied into
		 * the GlobalVars field of that name and shown as plain text.
		 */
		SeekBar seek_py1_h, seek_py1_tw, seek_py1_sw, seek_py1_g, seek_py1_w;
		SeekBar seek_py2_h, seek_py2_tw, seek_py2_sw, seek_py2_g, seek_py2_w;
		SeekBar seek_py3_h, seek_py3_tw, seek_py3_sw, seek_py3_g, seek_py3_w;
		SeekBar seek_lap1024, seek_fav, seek_bnw;
		
		CheckBox chk_same;
		CheckBox chk_nlm;
		CheckBox chk_nlm2;
		CheckBox chk_prebnw;
		CheckBox chk_postbnw;
		CheckBox chk_lap1024;
		CheckBox chk_scaled1024;
		CheckBox chk_1024;
		CheckBox chk_isPreFilter;
		
		CheckBox chk_is512;
		CheckBox chk_is256;
		
		ToggleButton btn_screc;
		
			/**
			 * Binds every filter control in the current layout to GlobalVars and shows or hides
			 * the filter panel. It can run more than once: views are looked up again and each
			 * setOn...Listener call replaces the previous listener rather than adding another.
			 * nlm_ only affects the filter panel's visibility.
			 */
			public void setNLM(boolean nlm_
					) {
			
			
			ly_filter = (LinearLayout) RecordPlayerActivity.this.findViewById(R.id.ly_filter);
			
			// The panel is shown only when nlm_ is true and devType is not 2. With devType 2 and
			// nlm_ true, the visibility is left as it was, not forced to GONE. When nlm_ is false,
			// the panel is hidden whatever the device type.
			if (nlm_) {
				if ( (ly_filter!=null) && (GlobalVars.devType!=2) )
					ly_filter.setVisibility(View.VISIBLE);
			} else {
				if (ly_filter!=null)
					ly_filter.setVisibility(View.GONE);
			}
			
			// Only ly_filter is null-checked. Every other view looked up in this method is used
			// directly, so the layout must contain all of these ids.
			btn_screc = (ToggleButton) RecordPlayerActivity.this.findViewById(R.id.btn_screc);
			btn_screc.setVisibility(View.GONE);
			btn_screc.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) { 
				 }
				 });
			
			chk_nlm = (CheckBox) RecordPlayerActivity.this.findViewById(R.id.chk_nlm);
			chk_nlm2 = (CheckBox) RecordPlayerActivity.this.findViewById(R.id.chk_nlm2);
			chk_prebnw = (CheckBox) RecordPlayerActivity.this.findViewById(R.id.chk_prebnw);
			chk_postbnw = (CheckBox) RecordPlayerActivity.this.findViewById(R.id.chk_postbnw);
			chk_lap1024 = (CheckBox) RecordPlayerActivity.this.findViewById(R.id.chk_lap1024);
			chk_scaled1024 = (CheckBox) RecordPlayerActivity.this.findViewById(R.id.chk_scaled1024);
			chk_1024 = (CheckBox) RecordPlayerActivity.this.findViewById(R.id.chk_1024);
			
			chk_is512 = (CheckBox) RecordPlayerActivity.this.findViewById(R.id.chk_is512);
			chk_is256 = (CheckBox) RecordPlayerActivity.this.findViewById(R.id.chk_is256);

			chk_same = (CheckBox) RecordPlayerActivity.this.findViewById(R.id.chk_same);
			chk_isPreFilter = (CheckBox) RecordPlayerActivity.this.findViewById(R.id.chk_isPreFilter);
			
			// The boxes are seeded from GlobalVars before any listener is attached below. Swapping
			// this order would make each setChecked fire chklistener, write the same value back,
			// and queue a message and a refresh per box.
			chk_is512.setChecked(GlobalVars.is512);
			chk_is256.setChecked(GlobalVars.is256);
			chk_same.setChecked(GlobalVars.isSame);
			
			chk_nlm.setChecked(GlobalVars.isNLM);
			chk_nlm2.setChecked(GlobalVars.isNLM2);
			chk_prebnw.setChecked(GlobalVars.prebnw);
			chk_postbnw.setChecked(GlobalVars.isBnh);
			chk_lap1024.setChecked(GlobalVars.lap1024);
			chk_scaled1024.setChecked(GlobalVars.scaled1024);
			chk_1024.setChecked(GlobalVars.chk_1024);
			chk_isPreFilter.setChecked(GlobalVars.isPreFilter);
			
			// One listener serves every checkbox and switches on the view id. Any id without a
			// case still reaches the message and refresh at the end.
			CompoundButton.OnCheckedChangeListener chklistener = new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					switch (buttonView.getId()) {
						
					// Changing the 512 or 256 flag re-applies the filter parameters so they match
					// the new size flag.
					case R.id.chk_is512: GlobalVars.is512 = isChecked;
										Log.e("TimeCheck", " is512 : " + GlobalVars.is512);
										RecordPlayerActivity.this.setFilterParams();
										break;
										
					case R.id.chk_is256: GlobalVars.is256 = isChecked;
										Log.e("TimeCheck", " is256 : " + GlobalVars.is256);
										RecordPlayerActivity.this.setFilterParams();
										break;
					
					
					case R.id.chk_nlm: GlobalVars.isNLM = isChecked; break;
					case R.id.chk_nlm2: GlobalVars.isNLM2 = isChecked; break;
					case R.id.chk_prebnw: GlobalVars.prebnw = isChecked; break;
					case R.id.chk_postbnw: GlobalVars.isBnh = isChecked; break;
					case R.id.chk_lap1024: GlobalVars.lap1024 = isChecked; break;
					
					case R.id.chk_scaled1024: GlobalVars.scaled1024 = isChecked; break;
					// no break: chk_1024 also sets the pre-filter flag
					case R.id.chk_1024: GlobalVars.chk_1024 = isChecked;
					case R.id.chk_isPreFilter: GlobalVars.isPreFilter = isChecked; break;
					
					// setFilterSetting runs again on the current filteridx before setFilterParams.
					// This way the preset is re-read with the new isSame value before the
					// parameters are applied.
					case R.id.chk_same: GlobalVars.isSame = isChecked; 
										Log.e("TimeCheck", " isSame : " + GlobalVars.isSame);
										
										GlobalVars.setFilterSetting(GlobalVars.filteridx);
										RecordPlayerActivity.this.setFilterParams();
										break;
					}
					// Every checkbox change ends here, including the cases that only store a flag.
					RecordPlayerActivity.this.scanHanlder.sendEmptyMessage(3);
					// A refresh failure is printed and swallowed. The global flag has already been
					// updated, and the listener never throws back into the widget.
					try{	
						
						
						mScanImageView.refresh();
						
					}catch(Exception e) { e.printStackTrace(); }
					
				}
			};
			
			chk_nlm.setOnCheckedChangeListener(chklistener);
			chk_nlm2.setOnCheckedChangeListener(chklistener);
			chk_prebnw.setOnCheckedChangeListener(chklistener);
			chk_postbnw.setOnCheckedChangeListener(chklistener);
			chk_lap1024.setOnCheckedChangeListener(chklistener);
			
			chk_scaled1024.setOnCheckedChangeListener(chklistener);				
			chk_1024.setOnCheckedChangeListener(chklistener);
			chk_is512.setOnCheckedChangeListener(chklistener);
			chk_is256.setOnCheckedChangeListener(chklistener);
			chk_same.setOnCheckedChangeListener(chklistener);
			chk_isPreFilter.setOnCheckedChangeListener(chklistener);
			
			txt_proctime = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_proctime);
			
			txt_py1_h = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py1_h);
			txt_py1_tw = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py1_tw);
			txt_py1_sw = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py1_sw);
			txt_py1_g = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py1_g);
			txt_py1_w = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py1_w);
			
			txt_py2_h = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py2_h);
			txt_py2_tw = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py2_tw);
			txt_py2_sw = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py2_sw);
			txt_py2_g = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py2_g);
			txt_py2_w = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py2_w);
			
			txt_py3_h = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py3_h);
			txt_py3_tw = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py3_tw);
			txt_py3_sw = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py3_sw);
			txt_py3_g = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py3_g);
			txt_py3_w = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_py3_w);
			
			txt_lap1024 = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_lap1024);
			txt_fav = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_fav);
			txt_bnw = (TextView) RecordPlayerActivity.this.findViewById(R.id.txt_bnw);
			
			seek_py1_h = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py1_h);
			seek_py1_tw = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py1_tw);
			seek_py1_sw = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py1_sw);
			seek_py1_g = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py1_g);
			seek_py1_w = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py1_w);
			
			seek_py2_h = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py2_h);
			seek_py2_tw = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py2_tw);
			seek_py2_sw = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py2_sw);
			seek_py2_g = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py2_g);
			seek_py2_w = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py2_w);
			
			seek_py3_h = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py3_h);
			seek_py3_tw = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py3_tw);
			seek_py3_sw = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py3_sw);
			seek_py3_g = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py3_g);
			seek_py3_w = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_py3_w);
			
			seek_lap1024 = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_lap1024);
			seek_fav = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_fav);
			seek_bnw = (SeekBar) RecordPlayerActivity.this.findViewById(R.id.seek_bnw);
			
			// These maximums are the only bounds on the values stored from here, since progress is
			// written unchanged: h, tw and sw 0–20, g 0–7, w 0–10, lap1024 0–10, fav 0–100, bnw
			// 0–40. They are set before seeklistener is attached, so if setMax clamps the current
			// progress, nothing is written to GlobalVars.
			seek_py1_h.setMax(20);
			seek_py1_tw.setMax(20);
			seek_py1_sw.setMax(20);
			seek_py1_g.setMax(7);
			seek_py1_w.setMax(10);
			
			seek_py2_h.setMax(20);
			seek_py2_tw.setMax(20);
			seek_py2_sw.setMax(20);
			seek_py2_g.setMax(7);
			seek_py2_w.setMax(10);
			
			seek_py3_h.setMax(20);
			seek_py3_tw.setMax(20);
			seek_py3_sw.setMax(20);
			seek_py3_g.setMax(7);
			seek_py3_w.setMax(10);
			
			seek_lap1024.setMax(10);
			seek_fav.setMax(100);
			seek_bnw.setMax(40);
			
			rd_fmode0 = (RadioButton) RecordPlayerActivity.this.findViewById(R.id.rd_fmode0);
			rd_fmode1 = (RadioButton) RecordPlayerActivity.this.findViewById(R.id.rd_fmode1);
			rd_fmode2 = (RadioButton) RecordPlayerActivity.this.findViewById(R.id.rd_fmode2);
			rd_fmode3 = (RadioButton) RecordPlayerActivity.this.findViewById(R.id.rd_fmode3);
			rd_fmode7 = (RadioButton) RecordPlayerActivity.this.findViewById(R.id.rd_fmode7);
			rd_fmode8 = (RadioButton) RecordPlayerActivity.this.findViewById(R.id.rd_fmode8);
			rd_fmode9 = (RadioButton) RecordPlayerActivity.this.findViewById(R.id.rd_fmode9);
			rd_fmode10 = (RadioButton) RecordPlayerActivity.this.findViewById(R.id.rd_fmode10);
			rd_fmode11 = (RadioButton) RecordPlayerActivity.this.findViewById(R.id.rd_fmode11);
			
			// Every preset button follows the same order: set filteridx, load that preset, apply
			// the parameters, then redraw. Applying the parameters before setFilterSetting would
			// use the old preset.
			rd_fmode0.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) { 
					 GlobalVars.filteridx = 0; 
					 GlobalVars.setFilterSetting(GlobalVars.filteridx);
					 RecordPlayerActivity.this.setFilterParams();
					 
					 RecordPlayerActivity.this.scanHanlder.sendEmptyMessage(3);
						try{	
							
							
							mScanImageView.refresh();
							
						}catch(Exception e) { e.printStackTrace(); }
					}});
			rd_fmode1.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) { 
					 GlobalVars.filteridx = 1; 
					 GlobalVars.setFilterSetting(GlobalVars.filteridx);
					 RecordPlayerActivity.this.setFilterParams();
					 RecordPlayerActivity.this.scanHanlder.sendEmptyMessage(3);
						try{	
							
							
							mScanImageView.refresh();
							
						}catch(Exception e) { e.printStackTrace(); }
					}});
			rd_fmode2.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) { 
					 GlobalVars.filteridx = 2; 
					 GlobalVars.setFilterSetting(GlobalVars.filteridx);
					 RecordPlayerActivity.this.setFilterParams();
					 
					 RecordPlayerActivity.this.scanHanlder.sendEmptyMessage(3);
						try{	
							
							
							mScanImageView.refresh();
							
						}catch(Exception e) { e.printStackTrace(); }
					}});
			rd_fmode3.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) { 
					 GlobalVars.filteridx = 3; 
					 GlobalVars.setFilterSetting(GlobalVars.filteridx);
					 RecordPlayerActivity.this.setFilterParams();
					 
					 RecordPlayerActivity.this.scanHanlder.sendEmptyMessage(3);
						try{	
							
							
							mScanImageView.refresh();
							
						}catch(Exception e) { e.printStackTrace(); }
					}});
			
			// The second group maps to indexes again: 7→1, 8→2, 9→3, 10→4, 11→5. Buttons 7–9
			// therefore select the same presets as 1–3, and only 10 and 11 reach indexes 4 and 5.
			rd_fmode7.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) { 
					 GlobalVars.filteridx = 1; 
					 GlobalVars.setFilterSetting(GlobalVars.filteridx);
					 RecordPlayerActivity.this.setFilterParams();
					 
					 RecordPlayerActivity.this.scanHanlder.sendEmptyMessage(3);
						try{	
							
							
							mScanImageView.refresh();
							
						}catch(Exception e) { e.printStackTrace(); }
					}});
			rd_fmode8.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) { 
					 GlobalVars.filteridx = 2; 
					 GlobalVars.setFilterSetting(GlobalVars.filteridx);
					 RecordPlayerActivity.this.setFilterParams();
					 
					 RecordPlayerActivity.this.scanHanlder.sendEmptyMessage(3);
						try{	
							
							
							mScanImageView.refresh();
							
						}catch(Exception e) { e.printStackTrace(); }
					}});
			rd_fmode9.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) { 
					 GlobalVars.filteridx = 3; 
					 GlobalVars.setFilterSetting(GlobalVars.filteridx);
					 RecordPlayerActivity.this.setFilterParams();
					 
					 RecordPlayerActivity.this.scanHanlder.sendEmptyMessage(3);
						try{	
							
							
							mScanImageView.refresh();
							
						}catch(Exception e) { e.printStackTrace(); }
					}});
			rd_fmode10.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) { 
					 GlobalVars.filteridx = 4; 
					 GlobalVars.setFilterSetting(GlobalVars.filteridx);
					 RecordPlayerActivity.this.setFilterParams();
					 
					 RecordPlayerActivity.this.scanHanlder.sendEmptyMessage(3);
						try{	
							
							
							mScanImageView.refresh();
							
						}catch(Exception e) { e.printStackTrace(); }
					}});
			rd_fmode11.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) { 
					 GlobalVars.filteridx = 5; 
					 GlobalVars.setFilterSetting(GlobalVars.filteridx);
					 RecordPlayerActivity.this.setFilterParams();
					 
					 RecordPlayerActivity.this.scanHanlder.sendEmptyMessage(3);
						try{	
							
							
							mScanImageView.refresh();
							
						}catch(Exception e) { e.printStackTrace(); }
					}});
			
			// Start and stop of a drag are ignored; only value changes matter.
			SeekBar.OnSeekBarChangeListener seeklistener = new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				// fromUser is not checked. A programmatic setProgress on any of these bars also
				// writes to GlobalVars and triggers a redraw, just like a drag.
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					
					// Ids not listed here store nothing but still fall through to the message and
					// refresh below.
					switch (seekBar.getId()) {
					case R.id.seek_py1_h: GlobalVars.txt_py1_h = progress;
										RecordPlayerActivity.this.txt_py1_h.setText(progress+""); break;
					case R.id.seek_py1_tw: GlobalVars.txt_py1_tw = progress;
										RecordPlayerActivity.this.txt_py1_tw.setText(progress+""); break;
					case R.id.seek_py1_sw: GlobalVars.txt_py1_sw = progress;
										RecordPlayerActivity.this.txt_py1_sw.setText(progress+""); break;
					case R.id.seek_py1_g: GlobalVars.txt_py1_g = progress;
										RecordPlayerActivity.this.txt_py1_g.setText(progress+""); break;
					case R.id.seek_py1_w: GlobalVars.txt_py1_w = progress;
										RecordPlayerActivity.this.txt_py1_w.setText(progress+""); break;
										
					case R.id.seek_py2_h: GlobalVars.txt_py2_h = progress;
										RecordPlayerActivity.this.txt_py2_h.setText(progress+""); break;
					case R.id.seek_py2_tw: GlobalVars.txt_py2_tw = progress;
										RecordPlayerActivity.this.txt_py2_tw.setText(progress+""); break;
					case R.id.seek_py2_sw: GlobalVars.txt_py2_sw = progress;
										RecordPlayerActivity.this.txt_py2_sw.setText(progress+""); break;
					case R.id.seek_py2_g: GlobalVars.txt_py2_g = progress;
										RecordPlayerActivity.this.txt_py2_g.setText(progress+""); break;
					case R.id.seek_py2_w: GlobalVars.txt_py2_w = progress;
										RecordPlayerActivity.this.txt_py2_w.setText(progress+""); break;
										
					case R.id.seek_lap1024: GlobalVars.txt_lap1024 = progress;
										RecordPlayerActivity.this.txt_lap1024.setText(progress+""); break;
				
					case R.id.seek_py3_h: GlobalVars.txt_py3_h = progress;
										RecordPlayerActivity.this.txt_py3_h.setText(progress+""); break;
					case R.id.seek_py3_tw: GlobalVars.txt_py3_tw = progress;
										RecordPlayerActivity.this.txt_py3_tw.setText(progress+""); break;
					case R.id.seek_py3_sw: GlobalVars.txt_py3_sw = progress;
										RecordPlayerActivity.this.txt_py3_sw.setText(progress+""); break;
					case R.id.seek_py3_g: GlobalVars.txt_py3_g = progress;
										RecordPlayerActivity.this.txt_py3_g.setText(progress+""); break;
					case R.id.seek_py3_w: GlobalVars.txt_py3_w = progress;
										RecordPlayerActivity.this.txt_py3_w.setText(progress+""); break;
					case R.id.seek_bnw: GlobalVars.BnWth = progress;
										RecordPlayerActivity.this.txt_bnw.setText(progress+""); break;
					case R.id.seek_fav: GlobalVars.FavVal = progress;
										RecordPlayerActivity.this.txt_fav.setText(progress+""); break;
					}
					
					// Sent on every progress step, so a single drag can queue many of these
					// messages.
					RecordPlayerActivity.this.scanHanlder.sendEmptyMessage(3);
					try{	
						
						
						mScanImageView.refresh();
						
					}catch(Exception e) { e.printStackTrace(); }
					
				}
			};
			
			seek_py1_h.setOnSeekBarChangeListener(seeklistener);
			seek_py1_tw.setOnSeekBarChangeListener(seeklistener);
			seek_py1_sw.setOnSeekBarChangeListener(seeklistener);
			seek_py1_g.setOnSeekBarChangeListener(seeklistener);
			seek_py1_w.setOnSeekBarChangeListener(seeklistener);
			
			seek_py2_h.setOnSeekBarChangeListener(seeklistener);
			seek_py2_tw.setOnSeekBarChangeListener(seeklistener);
			seek_py2_sw.setOnSeekBarChangeListener(seeklistener);
			seek_py2_g.setOnSeekBarChangeListener(seeklistener);
			seek_py2_w.setOnSeekBarChangeListener(seeklistener);
			
			seek_py3_h.setOnSeekBarChangeListener(seeklistener);
			seek_py3_tw.setOnSeekBarChangeListener(seeklistener);
			seek_py3_sw.setOnSeekBarChangeListener(seeklistener);
			seek_py3_g.setOnSeekBarChangeListener(seeklistener);
			seek_py3_w.setOnSeekBarChangeListener(seeklistener);
			
			seek_lap1024.setOnSeekBarChangeListener(seeklistener);
			seek_fav.setOnSeekBarChangeListener(seeklistener);
			seek_bnw.setOnSeekBarChangeListener(seeklistener);
			
			// Runs last, once all views and listeners exist. If setFilterParams moves any seek
			// bar, that change passes through seeklistener and is written back to GlobalVars.
			GlobalVars.setFilterSetting(GlobalVars.filteridx);
			RecordPlayerActivity.this.setFilterParams();
			
				}
		}
