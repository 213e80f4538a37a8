package com.obbebex.hermionedroid_s3ph1r0th;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.widget.TestScanView;

public class RecordPlayerActivity extends BaseActivity implements
		DataPacketListener {
	boolean isDoppFirst = true;
	ImageButton seek_left, seek_right;
	
	LineView mLineView;
	PlayerThread pth;
	/**
	 * Starts true. Frame stepping and measurement tools act only while it stays true.
	 */
	boolean isPause = true;
	// texts
	TextView txt_seek;
	TextView txt_sec1, txt_sec2, txt_sec3, txt_sec4, txt_drange;
	TextView txt_contrast, txt_bright;
	// tgc seekbars
	SeekBar section1, section2, section3, section4, vseek_bar, seek_rewind;

	private TestScanView mScanImageView;
	
	// tgc button
	ImageButton tgc1_left, tgc1_right, tgc2_left, tgc2_right, tgc3_left,
			tgc3_right, tgc4_left, tgc4_right;
	// seekbars
	SeekBar seek_bright;
	SeekBar seek_contrast;
	// imagebuttonns
	ImageButton bright_left, bright_right, contrast_left, contrast_right,
			dr_left, dr_right;
	// // buttons
	Button btn_bpd, btn_hc, btn_fl, btn_ac, btn_crl;
	Button btn_line_Add, btn_circle_add, btn_Text, btn_line_Angle;
	// variables
	int cnt = 0, lineDensity = 0;
	int backup_lineDensity = 0, backup_frameLength = 131094;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * posted messages run later on that thread, not inside the click.
	 */
	Handler controlHander = new Handler();

	/**
	 * Every arrow steps its bar by exactly one and ignores a press that would leave the range, so
	 * the text, the bar and GlobalVars never go past the limits.
	 */
	View.OnClickListener arrowClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.seek_left:
				int b = seek_rewind.getProgress() - 1;
				if (b >= 0) {
					seek_rewind.setProgress(b);
					// Progress is 0-based and the label is 1-based, e.g. progress 4 with max 9
					// reads "5/10".
					txt_seek.setText((b + 1) + "/" + (seek_rewind.getMax() + 1));

					// rewind at most once every 30 ms while paused
					if (pth != null && isPause) {
						// beforetime starts at 0, so the first press always rewinds. Presses
						// within 30 ms of the last rewind still move the bar and text but show no
						// new frame.
						if (System.currentTimeMillis() - beforetime > 30) {
							pth.rewindFrame(b);
							try {
								mScanImageView.refresh();
							} catch (Exception e) {
								e.printStackTrace();
							}
							beforetime = System.currentTimeMillis();
						}
					}
				}
				break;
			case R.id.seek_right:
				int b1 = seek_rewind.getProgress() + 1;
				if (b1 <= seek_rewind.getMax()) {
					seek_rewind.setProgress(b1);
					txt_seek.setText((b1 + 1) + "/"
							+ (seek_rewind.getMax() + 1));
					if (pth != null && isPause) {
						if (System.currentTimeMillis() - beforetime > 30) {
							pth.rewindFrame(b1);
							try {
								mScanImageView.refresh();
							} catch (Exception e) {
								e.printStackTrace();
							}
							beforetime = System.currentTimeMillis();
						}
					}
				}
				break;
			///// fortgc/////////
			case R.id.tgc1_left:
				// for the "<" button
				int s1 = section1.getProgress();
				s1 -= 1;
				if (s1 >= 0) {
					// tgc[0..3] follows section1..section4; keep the index and the bar paired when
					// editing a case.
					GlobalVars.tgc[0] = s1;
					txt_sec1.setText(GlobalVars.tgc[0] + "%");
					section1.setProgress(GlobalVars.tgc[0]);
				}
				// Message 8 is posted even when the step was refused at a limit, so the handler
				// then sees the unchanged tgc values.
				controlHander.sendEmptyMessage(8);
				break;
			case R.id.tgc1_right:
				int s2 = section1.getProgress();
				s2 += 1;
				if (s2 <= 100) {
					GlobalVars.tgc[0] = s2;
					txt_sec1.setText(GlobalVars.tgc[0] + "%");
					section1.setProgress(GlobalVars.tgc[0]);
				}
				controlHander.sendEmptyMessage(8);
				break;

			case R.id.tgc2_left:
				// for the "<" button
				int s3 = section2.getProgress();
				s3 -= 1;
				if (s3 >= 0) {
					GlobalVars.tgc[1] = s3;
					txt_sec2.setText(GlobalVars.tgc[1] + "%");
					section2.setProgress(GlobalVars.tgc[1]);
				}
				controlHander.sendEmptyMessage(8);
				break;
			case R.id.tgc2_right:
				int s4 = section2.getProgress();
				s4 += 1;
				if (s4 <= 100) {
					GlobalVars.tgc[1] = s4;
					txt_sec2.setText(GlobalVars.tgc[1] + "%");
					section2.setProgress(GlobalVars.tgc[1]);
				}
				controlHander.sendEmptyMessage(8);
				break;
			case R.id.tgc3_left:
				// for the "<" button
				int s5 = section3.getProgress();
				s5 -= 1;
				if (s5 >= 0) {
					GlobalVars.tgc[2] = s5;
					txt_sec3.setText(GlobalVars.tgc[2] + "%");
					section3.setProgress(GlobalVars.tgc[2]);
				}
				controlHander.sendEmptyMessage(8);
				break;
			case R.id.tgc3_right:
				int s6 = section3.getProgress();
				s6 += 1;
				if (s6 <= 100) {
					GlobalVars.tgc[2] = s6;
					txt_sec3.setText(GlobalVars.tgc[2] + "%");
					section3.setProgress(GlobalVars.tgc[2]);
				}
				controlHander.sendEmptyMessage(8);
				break;

			case R.id.tgc4_left:
				// for the "<" button
				int s7 = section4.getProgress();
				s7 -= 1;
				if (s7 >= 0) {
					GlobalVars.tgc[3] = s7;
					txt_sec4.setText(GlobalVars.tgc[3] + "%");
					section4.setProgress(GlobalVars.tgc[3]);
				}
				controlHander.sendEmptyMessage(8);
				break;
			case R.id.tgc4_right:
				int s8 = section4.getProgress();
				s8 += 1;
				if (s8 <= 100) {
					GlobalVars.tgc[3] = s8;
					txt_sec4.setText(GlobalVars.tgc[3] + "%");
					section4.setProgress(GlobalVars.tgc[3]);
				}
				controlHander.sendEmptyMessage(8);
				break;
			// ///////////
			// /for dr
			// /////////////////////////////////////
			case R.id.dr_left:
				// dr_lv is declared in this case, and the dr_right case reuses it through switch
				// scope. Moving this declaration breaks that case.
				int dr_lv = vseek_bar.getProgress();
				dr_lv -= 1;
				if (dr_lv >= 0) {
					// Level 0..11 maps to 30..96 dB in 6 dB steps, e.g. level 5 gives 60 dB. The
					// bar holds the level and GlobalVars.dr holds the dB value.
					int sec1 = 30 + dr_lv * 6;
					txt_drange.setText(sec1 + "db");
					vseek_bar.setProgress(dr_lv);
					GlobalVars.dr = sec1;
					Message m = new Message();
					m.what = 16;
					m.arg1 = GlobalVars.dr;
					controlHander.sendMessage(m);
				}
				break;
			case R.id.dr_right:
				dr_lv = vseek_bar.getProgress();
				dr_lv += 1;
				if (dr_lv <= 11) {
					int sec1 = 30 + dr_lv * 6;
					txt_drange.setText(sec1 + "db");
					vseek_bar.setProgress(dr_lv);
					GlobalVars.dr = sec1;
					Message m = new Message();
					m.what = 16;
					m.arg1 = GlobalVars.dr;
					controlHander.sendMessage(m);
				}
				break;

			////////////////// for bright
			//////////////////////////////////////////////
			case R.id.bright_left:
				// mm and mm1 are declared in the brightness cases and reassigned in the contrast
				// cases below, so they share switch scope.
				int mm = seek_bright.getProgress();
				// bright_left
				mm -= 1;
				if (mm >= 0) {
					txt_bright.setText(GlobalVars.SetBright(mm));
					seek_bright.setProgress(mm);
					// Message 3 goes to scanHanlder, not controlHander, so brightness and contrast
					// changes take a separate path from TGC and range.
					scanHanlder.sendEmptyMessage(3);
				}
				break;
			case R.id.bright_right:
				// bright_right
				int mm1 = seek_bright.getProgress();
				mm1 += 1;
				if (mm1 <= 100) {
					txt_bright.setText(GlobalVars.SetBright(mm1));
					seek_bright.setProgress(mm1);
					scanHanlder.sendEmptyMessage(3);
				}
				break;

			////////////////// for contrast

			// ////////////////////////////////////////
			case R.id.contrast_left:
				mm = seek_contrast.getProgress();
				mm -= 1;
				if (mm >= 0) {
					txt_contrast.setText(GlobalVars.SetContrast(mm));
					seek_contrast.setProgress(mm);
					scanHanlder.sendEmptyMessage(3);
				}
				break;
			case R.id.contrast_right:
				mm1 = seek_contrast.getProgress();
				mm1 += 1;
				if (mm1 <= 100) {
					txt_contrast.setText(GlobalVars.SetContrast(mm1));
					seek_contrast.setProgress(mm1);
					scanHanlder.sendEmptyMessage(3);
				}
				break;
			case R.id.btn_ly_close:
				HideLayout();
				break;
			}
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
	}

	////////////// fetal
	////////////// measurements/////////////////////////////////
	View.OnClickListener fetalClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Type codes are 1 bpd, 2 hc, 3 fl, 4 ac, 5 crl. Odd codes add a line and even codes
			// add an arc.
			int type = 0;
			switch (v.getId()) {
			case R.id.btn_bpd:
				// While playing, each measurement button returns at once, so neither its highlight
				// nor the tool-button reset below runs.
				if (isPause) {
					type = 1;
					// toggle button colors
					btn_bpd.setBackgroundResource(R.drawable.btn_popup_pressed);
					btn_hc.setBackgroundResource(R.drawable.btn_popup);
					btn_fl.setBackgroundResource(R.drawable.btn_popup);
					btn_ac.setBackgroundResource(R.drawable.btn_popup);
					btn_crl.setBackgroundResource(R.drawable.btn_popup);
					mLineView.AddLine(type);
					break;
				}
				return;
			case R.id.btn_hc:
				if (isPause) {
					type = 2;
					// toggle button colors
					btn_bpd.setBackgroundResource(R.drawable.btn_popup);
					btn_hc.setBackgroundResource(R.drawable.btn_popup_pressed);
					btn_fl.setBackgroundResource(R.drawable.btn_popup);
					btn_ac.setBackgroundResource(R.drawable.btn_popup);
					btn_crl.setBackgroundResource(R.drawable.btn_popup);
					mLineView.AddArc(type);
					break;
				}
				return;
			case R.id.btn_fl:
				if (isPause) {
					type = 3;
					// toggle button colors
					btn_bpd.setBackgroundResource(R.drawable.btn_popup);
					btn_hc.setBackgroundResource(R.drawable.btn_popup);
					btn_fl.setBackgroundResource(R.drawable.btn_popup_pressed);
					btn_ac.setBackgroundResource(R.drawable.btn_popup);
					btn_crl.setBackgroundResource(R.drawable.btn_popup);
					mLineView.AddLine(type);
					break;
				}
				return;

			case R.id.btn_ac:
				if (isPause) {
					type = 4;
					// toggle button colors
					btn_bpd.setBackgroundResource(R.drawable.btn_popup);
					btn_hc.setBackgroundResource(R.drawable.btn_popup);
					btn_fl.setBackgroundResource(R.drawable.btn_popup);
					btn_ac.setBackgroundResource(R.drawable.btn_popup_pressed);
					btn_crl.setBackgroundResource(R.drawable.btn_popup);
					mLineView.AddArc(type);
					break;
				}
				return;
			case R.id.btn_crl:
				if (isPause) {
					type = 5;
					// toggle button colors
					btn_bpd.setBackgroundResource(R.drawable.btn_popup);
					btn_hc.setBackgroundResource(R.drawable.btn_popup);
					btn_fl.setBackgroundResource(R.drawable.btn_popup);
					btn_ac.setBackgroundResource(R.drawable.btn_popup);
					btn_crl.setBackgroundResource(R.drawable.btn_popup_pressed);
					mLineView.AddLine(type);
					break;
				}
				return;

			default:
				break;
			}
			// display toggle button
			btn_line_Add.setBackgroundResource(R.drawable.btn_popup);
			btn_line_Angle.setBackgroundResource(R.drawable.btn_pop);
			btn_circle_add.setBackgroundResource(R.drawable.btn_popup);
			btn_Text.setBackgroundResource(R.drawable.btn_popup);
		}
	};

	long beforetime;
	/**
	 * Filled once when the class loads. Each display rotation maps to a fixed degree value, e.g.
	 * ROTATION_90 to 0.
	 */
	private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

	static {
		ORIENTATIONS.append(Surface.ROTATION_0, 90);
		ORIENTATIONS.append(Surface.ROTATION_90, 0);
		ORIENTATIONS.append(Surface.ROTATION_180, 270);
		ORIENTATIONS.append(Surface.ROTATION_270, 180);
	}

}
