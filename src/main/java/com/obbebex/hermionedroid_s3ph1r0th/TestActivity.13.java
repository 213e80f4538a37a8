package com.obbebex.hermionedroid_s3ph1r0th;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.socket.ControlPacketListener;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.widget.TestScanView;

/**
 * Test screen whose check boxes, radio buttons and seek bars write filter and scan parameters
 * straight into GlobalVars. Each change posts message 3 to scanHanlder and refreshes the scan
 * view.
 */
public class TestActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener,
		View.OnClickListener, DataPacketListener, ControlPacketListener {
	private TestScanView mScanImageView;

	TextView txt_proctime, txt_py1_h, txt_py1_tw, txt_py1_sw, txt_py1_g, txt_py1_w, txt_py2_h, txt_py2_tw,
			txt_py2_sw, txt_py2_g, txt_py2_w, txt_py3_h, txt_py3_tw, txt_py3_sw, txt_py3_g, txt_py3_w, txt_lap1024,
			txt_fav, txt_bnw;

	SeekBar seek_py1_h, seek_py1_tw, seek_py1_sw, seek_py1_g, seek_py1_w, seek_py2_h, seek_py2_tw, seek_py2_sw,
			seek_py2_g, seek_py2_w, seek_py3_h, seek_py3_tw, seek_py3_sw, seek_py3_g, seek_py3_w, seek_lap1024,
			seek_fav, seek_bnw;

	RadioButton rd_fmode0, rd_fmode1, rd_fmode2, rd_fmode3, rd_fmode7, rd_fmode8, rd_fmode9, rd_fmode10, rd_fmode11;

	CheckBox chk_nlm, chk_nlm2, chk_prebnw, chk_postbnw, chk_lap1024, chk_scaled1024, chk_1024, chk_is512, chk_is256,
			chk_same, chk_isPreFilter;

	ImageView img_p1, img_p2, img_p3;
	ToggleButton btn_screc;
	LinearLayout ly_filter;

	/**
	 * Highlights one of three page indicators. The views are looked up on first use and reused
	 * after that. Positions 0..2 select img_page1..img_page3, and any other position leaves all
	 * three images as they are.
	 */
	void setImagePage(int position) {
		if (img_p1 == null)
			img_p1 = (ImageView) findViewById(R.id.img_page1);
		if (img_p2 == null)
			img_p2 = (ImageView) findViewById(R.id.img_page2);
		if (img_p3 == null)
			img_p3 = (ImageView) findViewById(R.id.img_page3);

		switch (position) {
		case 0:
			img_p1.setImageResource(R.drawable.btn_check0_tch);
			img_p2.setImageResource(R.drawable.btn_check0_nor);
			img_p3.setImageResource(R.drawable.btn_check0_nor);
			break;
		case 1:
			img_p1.setImageResource(R.drawable.btn_check0_nor);
			img_p2.setImageResource(R.drawable.btn_check0_tch);
			img_p3.setImageResource(R.drawable.btn_check0_nor);
			break;
		case 2:
			img_p1.setImageResource(R.drawable.btn_check0_nor);
			img_p2.setImageResource(R.drawable.btn_check0_nor);
			img_p3.setImageResource(R.drawable.btn_check0_tch);
			break;
		}
	}

	/**
	 * Looks up every control, loads its state from GlobalVars and wires the listeners. isshow only
	 * decides whether ly_filter is shown; the rest of the setup runs either way. Each call looks
	 * the views up again and replaces their listeners.
	 */
	public void setNLM(boolean isshow) {
		ly_filter = (LinearLayout) findViewById(R.id.ly_filter);
		if (isshow) {
			// The filter layout is never shown when devType is 2, even if isshow is true. Hiding
			// it does not check devType.
			if (ly_filter != null && GlobalVars.devType != 2) {
				ly_filter.setVisibility(View.VISIBLE);
			}
		} else {
			if (ly_filter != null) {
				ly_filter.setVisibility(View.GONE);
			}
		}

		btn_screc = (ToggleButton) findViewById(R.id.btn_screc);
		btn_screc.setVisibility(View.GONE);
		btn_screc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		chk_nlm = (CheckBox) findViewById(R.id.chk_nlm);
		chk_nlm2 = (CheckBox) findViewById(R.id.chk_nlm2);

		chk_prebnw = (CheckBox) findViewById(R.id.chk_prebnw);
		chk_postbnw = (CheckBox) findViewById(R.id.chk_postbnw);

		chk_lap1024 = (CheckBox) findViewById(R.id.chk_lap1024);
		chk_scaled1024 = (CheckBox) findViewById(R.id.chk_scaled1024);
		chk_1024 = (CheckBox) findViewById(R.id.chk_1024);
		chk_is512 = (CheckBox) findViewById(R.id.chk_is512);
		chk_is256 = (CheckBox) findViewById(R.id.chk_is256);
		chk_same = (CheckBox) findViewById(R.id.chk_same);
		chk_isPreFilter = (CheckBox) findViewById(R.id.chk_isPreFilter);

		// The boxes are set from GlobalVars before any listener is attached, so this setup does
		// not write back to GlobalVars, post message 3 or refresh the scan view. Attaching the
		// listeners first would fire them for every box whose state changes here.
		chk_is512.setChecked(GlobalVars.is512);
		chk_is256.setChecked(GlobalVars.is256);
		chk_same.setChecked(GlobalVars.isSame);
		chk_nlm.setChecked(GlobalVars.isNLM);
		chk_nlm2.setChecked(GlobalVars.isNLM2);

		chk_prebnw.setChecked(GlobalVars.prebnw);
		// The postbnw box is bound to GlobalVars.isBnh, not to a field named postbnw.
		chk_postbnw.setChecked(GlobalVars.isBnh);

		chk_lap1024.setChecked(GlobalVars.lap1024);
		chk_scaled1024.setChecked(GlobalVars.scaled1024);

		chk_1024.setChecked(GlobalVars.chk_1024);
		chk_isPreFilter.setChecked(GlobalVars.isPreFilter);

		CompoundButton.OnCheckedChangeListener chklistener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				switch (buttonView.getId()) {

				// is512, is256 and isSame call setFilterParams after storing the new value. The
				// other boxes only store theirs.
				case R.id.chk_is512:
					GlobalVars.is512 = isChecked;
					Log.e("TimeCheck", " is512 : " + GlobalVars.is512);
					setFilterParams();
					break;

				case R.id.chk_is256:
					GlobalVars.is256 = isChecked;
					Log.e("TimeCheck", " is256 : " + GlobalVars.is256);
					setFilterParams();
					break;

				case R.id.chk_nlm:
					GlobalVars.isNLM = isChecked;
					break;
				case R.id.chk_nlm2:
					GlobalVars.isNLM2 = isChecked;
					break;
				case R.id.chk_prebnw:
					GlobalVars.prebnw = isChecked;
					break;
				case R.id.chk_postbnw:
					GlobalVars.isBnh = isChecked;
					break;
				case R.id.chk_lap1024:
					GlobalVars.lap1024 = isChecked;
					break;
				case R.id.chk_scaled1024:
					GlobalVars.scaled1024 = isChecked;
					break;
				case R.id.chk_1024:
					GlobalVars.chk_1024 = isChecked;
					break;
				case R.id.chk_isPreFilter:
					GlobalVars.isPreFilter = isChecked;
					break;
				case R.id.chk_same:
					GlobalVars.isSame = isChecked;
					Log.e("TimeCheck", " isSame : " + GlobalVars.isSame);
					// The filter setting for the current index is applied again before
					// setFilterParams, because isSame is changed just before it and may alter what
					// that setting yields.
					GlobalVars.setFilterSetting(GlobalVars.filteridx);
					setFilterParams();
					break;
				}

				// Every box change ends the same way: message 3 is posted to scanHanlder, then the
				// scan view is refreshed. A refresh exception is only printed, so the GlobalVars
				// change stays applied.
				scanHanlder.sendEmptyMessage(3);
				try {
					mScanImageView.refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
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

		txt_proctime = (TextView) findViewById(R.id.txt_proctime);

		txt_py1_h = (TextView) findViewById(R.id.txt_py1_h);
		txt_py1_tw = (TextView) findViewById(R.id.txt_py1_tw);
		txt_py1_sw = (TextView) findViewById(R.id.txt_py1_sw);
		txt_py1_g = (TextView) findViewById(R.id.txt_py1_g);
		txt_py1_w = (TextView) findViewById(R.id.txt_py1_w);

		txt_py2_h = (TextView) findViewById(R.id.txt_py2_h);
		txt_py2_tw = (TextView) findViewById(R.id.txt_py2_tw);
		txt_py2_sw = (TextView) findViewById(R.id.txt_py2_sw);
		txt_py2_g = (TextView) findViewById(R.id.txt_py2_g);
		txt_py2_w = (TextView) findViewById(R.id.txt_py2_w);

		txt_py3_h = (TextView) findViewById(R.id.txt_py3_h);
		txt_py3_tw = (TextView) findViewById(R.id.txt_py3_tw);
		txt_py3_sw = (TextView) findViewById(R.id.txt_py3_sw);
		txt_py3_g = (TextView) findViewById(R.id.txt_py3_g);
		txt_py3_w = (TextView) findViewById(R.id.txt_py3_w);

		txt_lap1024 = (TextView) findViewById(R.id.txt_lap1024);
		txt_fav = (TextView) findViewById(R.id.txt_fav);
		txt_bnw = (TextView) findViewById(R.id.txt_bnw);

		seek_py1_h = (SeekBar) findViewById(R.id.seek_py1_h);
		seek_py1_tw = (SeekBar) findViewById(R.id.seek_py1_tw);
		seek_py1_sw = (SeekBar) findViewById(R.id.seek_py1_sw);
		seek_py1_g = (SeekBar) findViewById(R.id.seek_py1_g);
		seek_py1_w = (SeekBar) findViewById(R.id.seek_py1_w);

		seek_py2_h = (SeekBar) findViewById(R.id.seek_py2_h);
		seek_py2_tw = (SeekBar) findViewById(R.id.seek_py2_tw);
		seek_py2_sw = (SeekBar) findViewById(R.id.seek_py2_sw);
		seek_py2_g = (SeekBar) findViewById(R.id.seek_py2_g);
		seek_py2_w = (SeekBar) findViewById(R.id.seek_py2_w);

		seek_py3_h = (SeekBar) findViewById(R.id.seek_py3_h);
		seek_py3_tw = (SeekBar) findViewById(R.id.seek_py3_tw);
		seek_py3_sw = (SeekBar) findViewById(R.id.seek_py3_sw);
		seek_py3_g = (SeekBar) findViewById(R.id.seek_py3_g);
		seek_py3_w = (SeekBar) findViewById(R.id.seek_py3_w);

		seek_lap1024 = (SeekBar) findViewById(R.id.seek_lap1024);
		seek_fav = (SeekBar) findViewById(R.id.seek_fav);
		seek_bnw = (SeekBar) findViewById(R.id.seek_bnw);

		// seekbar max

		seek_py1_h.setMax(20);
		// Progress runs from 0 to the max set here. In all three py groups, h, tw and sw take
		// 0..20, g takes 0..7 and w takes 0..10.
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

		// lap1024 takes 0..10, fav 0..100 and bnw 0..40.
		seek_lap1024.setMax(10);
		seek_fav.setMax(100);
		seek_bnw.setMax(40);

		rd_fmode0 = (RadioButton) findViewById(R.id.rd_fmode0);
		rd_fmode1 = (RadioButton) findViewById(R.id.rd_fmode1);
		rd_fmode2 = (RadioButton) findViewById(R.id.rd_fmode2);
		rd_fmode3 = (RadioButton) findViewById(R.id.rd_fmode3);

		rd_fmode7 = (RadioButton) findViewById(R.id.rd_fmode7);
		rd_fmode8 = (RadioButton) findViewById(R.id.rd_fmode8);
		rd_fmode9 = (RadioButton) findViewById(R.id.rd_fmode9);

		rd_fmode10 = (RadioButton) findViewById(R.id.rd_fmode10);
		rd_fmode11 = (RadioButton) findViewById(R.id.rd_fmode11);

		// Each radio button sets filteridx, applies the matching filter setting and then
		// setFilterParams, in that order, before posting message 3 and refreshing.
		rd_fmode0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVars.filteridx = 0;
				GlobalVars.setFilterSetting(GlobalVars.filteridx);
				setFilterParams();
				scanHanlder.sendEmptyMessage(3);
				try {
					mScanImageView.refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		rd_fmode1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVars.filteridx = 1;
				GlobalVars.setFilterSetting(GlobalVars.filteridx);
				setFilterParams();
				scanHanlder.sendEmptyMessage(3);
				try {
					mScanImageView.refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		rd_fmode2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVars.filteridx = 2;
				GlobalVars.setFilterSetting(GlobalVars.filteridx);
				setFilterParams();
				scanHanlder.sendEmptyMessage(3);
				try {
					mScanImageView.refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		rd_fmode3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVars.filteridx = 3;
				GlobalVars.setFilterSetting(GlobalVars.filteridx);
				setFilterParams();
				scanHanlder.sendEmptyMessage(3);
				try {
					mScanImageView.refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// fmode7, fmode8 and fmode9 select the same filter index as fmode1, fmode2 and fmode3 (1,
		// 2 and 3). Only fmode10 and fmode11 reach indices 4 and 5.
		rd_fmode7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVars.filteridx = 1;
				GlobalVars.setFilterSetting(GlobalVars.filteridx);
				setFilterParams();
				scanHanlder.sendEmptyMessage(3);
				try {
					mScanImageView.refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		rd_fmode8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVars.filteridx = 2;
				GlobalVars.setFilterSetting(GlobalVars.filteridx);
				setFilterParams();
				scanHanlder.sendEmptyMessage(3);
				try {
					mScanImageView.refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		rd_fmode9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVars.filteridx = 3;
				GlobalVars.setFilterSetting(GlobalVars.filteridx);
				setFilterParams();
				scanHanlder.sendEmptyMessage(3);
				try {
					mScanImageView.refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		rd_fmode10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVars.filteridx = 4;
				GlobalVars.setFilterSetting(GlobalVars.filteridx);
				setFilterParams();
				scanHanlder.sendEmptyMessage(3);
				try {
					mScanImageView.refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		rd_fmode11.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVars.filteridx = 5;
				GlobalVars.setFilterSetting(GlobalVars.filteridx);
				setFilterParams();
				scanHanlder.sendEmptyMessage(3);
				try {
					mScanImageView.refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		SeekBar.OnSeekBarChangeListener seeklistener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The progress value is stored unscaled and shown as plain text. For example,
				// seek_bnw at 25 sets BnWth to 25 and txt_bnw to "25".
				switch (seekBar.getId()) {
				case R.id.seek_py1_h:
					GlobalVars.txt_py1_h = progress;
					txt_py1_h.setText("" + progress);
					break;
				case R.id.seek_py1_tw:
					GlobalVars.txt_py1_tw = progress;
					txt_py1_tw.setText("" + progress);
					break;
				case R.id.seek_py1_sw:
					GlobalVars.txt_py1_sw = progress;
					txt_py1_sw.setText("" + progress);
					break;
				case R.id.seek_py1_g:
					GlobalVars.txt_py1_g = progress;
					txt_py1_g.setText("" + progress);
					break;
				case R.id.seek_py1_w:
					GlobalVars.txt_py1_w = progress;
					txt_py1_w.setText("" + progress);
					break;
				case R.id.seek_py2_h:
					GlobalVars.txt_py2_h = progress;
					txt_py2_h.setText("" + progress);
					break;
				case R.id.seek_py2_tw:
					GlobalVars.txt_py2_tw = progress;
					txt_py2_tw.setText("" + progress);
					break;
				case R.id.seek_py2_sw:
					GlobalVars.txt_py2_sw = progress;
					txt_py2_sw.setText("" + progress);
					break;
				case R.id.seek_py2_g:
					GlobalVars.txt_py2_g = progress;
					txt_py2_g.setText("" + progress);
					break;
				case R.id.seek_py2_w:
					GlobalVars.txt_py2_w = progress;
					txt_py2_w.setText("" + progress);
					break;
				// seek_lap1024 writes GlobalVars.txt_lap1024. Its check box chk_lap1024 writes the
				// separate field GlobalVars.lap1024.
				case R.id.seek_lap1024:
					GlobalVars.txt_lap1024 = progress;
					txt_lap1024.setText("" + progress);
					break;
				case R.id.seek_py3_h:
					GlobalVars.txt_py3_h = progress;
					txt_py3_h.setText("" + progress);
					break;
				case R.id.seek_py3_tw:
					GlobalVars.txt_py3_tw = progress;
					txt_py3_tw.setText("" + progress);
					break;
				case R.id.seek_py3_sw:
					GlobalVars.txt_py3_sw = progress;
					txt_py3_sw.setText("" + progress);
					break;
				case R.id.seek_py3_g:
					GlobalVars.txt_py3_g = progress;
					txt_py3_g.setText("" + progress);
					break;
				case R.id.seek_py3_w:
					GlobalVars.txt_py3_w = progress;
					txt_py3_w.setText("" + progress);
					break;
				case R.id.seek_bnw:
					GlobalVars.BnWth = progress;
					txt_bnw.setText("" + progress);
					break;
				case R.id.seek_fav:
					GlobalVars.FavVal = progress;
					txt_fav.setText("" + progress);
					break;
				}

				scanHanlder.sendEmptyMessage(3);
				try {
					mScanImageView.refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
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

		// This runs after every listener is attached, so the current filter index is applied to
		// GlobalVars and the controls last.
		GlobalVars.setFilterSetting(GlobalVars.filteridx);
		setFilterParams();
	}

}
