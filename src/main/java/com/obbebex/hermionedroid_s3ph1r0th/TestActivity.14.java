package com.obbebex.hermionedroid_s3ph1r0th;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.socket.ControlPacketListener;
import com.obbebex.android.hermione.socket.DataPacketListener;

/**
 * Screen that mirrors the shared filter and Doppler settings in GlobalVars onto seek bars, labels,
 * check boxes and buttons.
 */
public class TestActivity extends BaseActivity implements
		SeekBar.OnSeekBarChangeListener, View.OnClickListener, DataPacketListener,
		ControlPacketListener {

	CheckBox chk_1024;

	CheckBox chk_lap1024;

	CheckBox chk_postbnw;

	CheckBox chk_prebnw;

	CheckBox chk_is256;

	CheckBox chk_is512;

	SeekBar seek_cgain, seek_bprf, seek_cprf, seek_py1_h, seek_py1_tw,
			seek_py1_sw, seek_py1_g, seek_py1_w, seek_py2_h, seek_py2_tw,
			seek_py2_sw, seek_py2_g, seek_py2_w, seek_py3_h, seek_py3_tw,
			seek_py3_sw, seek_py3_g, seek_py3_w, seek_bnw, seek_fav,
			seek_cth, seek_bth, seek_lap1024;

	Button btn_stleft, btn_stright, btn_stcenter, btn_roinorm, btn_roilarge;

	TextView txt_cgain, txt_bprf, txt_bth, txt_cprf, txt_bnw, txt_cth,
			txt_fav, txt_lap1024;

	TextView txt_py1_h, txt_py1_tw, txt_py1_sw, txt_py1_g, txt_py1_w,
			txt_py2_h, txt_py2_tw, txt_py2_sw, txt_py2_g, txt_py2_w,
			txt_py3_h, txt_py3_tw, txt_py3_sw, txt_py3_g, txt_py3_w;

	/**
	 * SeekBar clamps progress to its range, but the labels print the raw global value, so the two
	 * can differ if a value is out of range.
	 */
	public void setFilterParams() {
		seek_py1_h.setProgress(GlobalVars.txt_py1_h);
		seek_py1_tw.setProgress(GlobalVars.txt_py1_tw);
		seek_py1_sw.setProgress(GlobalVars.txt_py1_sw);
		seek_py1_g.setProgress(GlobalVars.txt_py1_g);
		seek_py1_w.setProgress(GlobalVars.txt_py1_w);

		seek_py2_h.setProgress(GlobalVars.txt_py2_h);
		seek_py2_tw.setProgress(GlobalVars.txt_py2_tw);
		seek_py2_sw.setProgress(GlobalVars.txt_py2_sw);
		seek_py2_g.setProgress(GlobalVars.txt_py2_g);
		seek_py2_w.setProgress(GlobalVars.txt_py2_w);

		seek_py3_h.setProgress(GlobalVars.txt_py3_h);
		seek_py3_tw.setProgress(GlobalVars.txt_py3_tw);
		seek_py3_sw.setProgress(GlobalVars.txt_py3_sw);
		seek_py3_g.setProgress(GlobalVars.txt_py3_g);
		seek_py3_w.setProgress(GlobalVars.txt_py3_w);
		seek_lap1024.setProgress(GlobalVars.txt_lap1024);

		txt_py1_h.setText("" + GlobalVars.txt_py1_h);
		txt_py1_tw.setText("" + GlobalVars.txt_py1_tw);
		txt_py1_sw.setText("" + GlobalVars.txt_py1_sw);
		txt_py1_g.setText("" + GlobalVars.txt_py1_g);
		txt_py1_w.setText("" + GlobalVars.txt_py1_w);
		txt_py2_h.setText("" + GlobalVars.txt_py2_h);
		txt_py2_tw.setText("" + GlobalVars.txt_py2_tw);
		txt_py2_sw.setText("" + GlobalVars.txt_py2_sw);
		txt_py2_g.setText("" + GlobalVars.txt_py2_g);
		txt_py2_w.setText("" + GlobalVars.txt_py2_w);
		txt_py3_h.setText("" + GlobalVars.txt_py3_h);
		txt_py3_tw.setText("" + GlobalVars.txt_py3_tw);
		txt_py3_sw.setText("" + GlobalVars.txt_py3_sw);
		txt_py3_g.setText("" + GlobalVars.txt_py3_g);
		txt_py3_w.setText("" + GlobalVars.txt_py3_w);
		txt_lap1024.setText("" + GlobalVars.txt_lap1024);

		chk_1024.setChecked(GlobalVars.chk_1024);
		chk_lap1024.setChecked(GlobalVars.lap1024);
		chk_postbnw.setChecked(GlobalVars.isBnh);
		chk_prebnw.setChecked(GlobalVars.prebnw);
		chk_is256.setChecked(GlobalVars.is256);
		chk_is512.setChecked(GlobalVars.is512);
		seek_bnw.setProgress(GlobalVars.BnWth);
		seek_fav.setProgress(GlobalVars.FavVal);
		txt_bnw.setText("" + GlobalVars.BnWth);
		txt_fav.setText("" + GlobalVars.FavVal);
	}

	public void RefreshDopplerUI() {
		try {
			// Only 0, 1 and 2 get a PRF label; any other value leaves the previous label text in
			// place.
			switch (GlobalVars.dopplerParam.seek_c_mode_prf) {
			case 0x00:
				seek_cprf.setProgress(0);
				txt_cprf.setText("1 KHz");

				break;
			case 0x01:
				seek_cprf.setProgress(1);
				txt_cprf.setText("2.5 KHz");
				break;
			case 0x02:
				seek_cprf.setProgress(2);
				txt_cprf.setText("5 KHz");
				break;
			default:
				break;
			}
			txt_bprf.setText("" + (int) GlobalVars.dopplerParam.b_mode_prf);
			
			seek_bprf.setProgress(GlobalVars.dopplerParam.b_mode_prf);
			// This overwrites the progress set in the switch with the raw mode value, so the bar
			// still moves for values the switch does not cover.
			seek_cprf.setProgress(GlobalVars.dopplerParam.seek_c_mode_prf);
			
			txt_bth.setText(GlobalVars.GetValToPer(255,
					GlobalVars.dopplerParam.app_b_threashold) + "%");
			// The & 0xff keeps only the low 8 bits, so the value is read as 0..255 before it is
			// turned into a percent of 255.
			txt_cth.setText(GlobalVars.GetValToPer(255,
					(GlobalVars.dopplerParam.c_mode_threashold & 0xff)) + "%");
			seek_bth.setProgress(GlobalVars.GetValToPer(255,
					GlobalVars.dopplerParam.app_b_threashold));
			seek_cth.setProgress(GlobalVars.GetValToPer(255,
					(GlobalVars.dopplerParam.c_mode_threashold & 0xff)));

			seek_cgain.setProgress(GlobalVars.GetValToPer(255,
					(GlobalVars.dopplerParam.cgain & 0xff)));
			txt_cgain.setText(GlobalVars.GetValToPer(255,
					(GlobalVars.dopplerParam.cgain & 0xff)) + "%");

			// Size 0 highlights neither ROI button; 1 highlights normal and 2 highlights large.
			// Other values leave both backgrounds unchanged.
			switch (GlobalVars.dopplerParam.roi_size) {
			case 0x00:
				btn_roinorm.setBackgroundResource(R.drawable.btn_default);
				btn_roilarge.setBackgroundResource(R.drawable.btn_default);
				break;
			case 0x01:
				btn_roinorm.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
				btn_roilarge.setBackgroundResource(R.drawable.btn_default);
				break;
			case 0x02:
				btn_roinorm.setBackgroundResource(R.drawable.btn_default);
				btn_roilarge.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
				break;
			default:
				break;
			}

			// Steer 0 is center, 1 is left and 2 is right. Exactly one button is shown pressed for
			// these values.
			switch (GlobalVars.dopplerParam.steer_degree) {
			case 0x00:

				btn_stleft.setBackgroundResource(R.drawable.btn_default);
				btn_stcenter.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
				btn_stright.setBackgroundResource(R.drawable.btn_default);
				break;

			case 0x01:

				btn_stleft.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
				btn_stcenter.setBackgroundResource(R.drawable.btn_default);
				btn_stright.setBackgroundResource(R.drawable.btn_default);
				break;

			case 0x02:

				btn_stleft.setBackgroundResource(R.drawable.btn_default);
				btn_stcenter.setBackgroundResource(R.drawable.btn_default);
				btn_stright.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
				break;

			default:
				break;
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

	}
}
