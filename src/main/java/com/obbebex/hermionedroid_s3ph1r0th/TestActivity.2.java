package com.obbebex.hermionedroid_s3ph1r0th;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.dao.SnapshotInformation;
import com.obbebex.android.hermione.socket.ControlPacketListener;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.utils.SnapshotUtils;
import com.obbebex.android.hermione.widget.TestScanView;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Scan screen: listens for seek bars, clicks, data packets and control packets, and funnels UI
 * work through scanHanlder.
 */
public class TestActivity extends BaseActivity implements
		SeekBar.OnSeekBarChangeListener, View.OnClickListener, DataPacketListener,
		ControlPacketListener {

	public static Context ctx;
	/**
	 * Retry count for message 9997 while the device is not ready; retries stop once it reaches 10.
	 */
	int cnt9997 = 0;
	int RUNMODE = 0;
	boolean isLive = true;
	boolean isServerReady = false;
	boolean isFirst = true;
	boolean isdataConnect = false;
	public boolean isFreeze = false;
	boolean isRecording = false;
	/**
	 * Static, so every handler branch that saves a stopped recording formats the same timestamp
	 * into its date.
	 */
	static Date currentTime;
	boolean isClient = false;
	Dialog playDlg;
	Dialog pDlg;
	Dialog mDlg;
	Handler DialogHandler;

	Intent it;
	SeekBar seek_rewind;
	TextView txt_seek;
	TextView txt_title;
	TextView txt_drange;
	TextView txt_sec1;
	TextView txt_sec2;
	TextView txt_sec3;
	TextView txt_sec4;
	SeekBar section1;
	SeekBar section2;
	SeekBar section3;
	SeekBar section4;
	SeekBar vseek_bar;

	Button btn_Text;
	Button btn_ac;
	Button btn_bpd;
	Button btn_circle_add;
	Button btn_crl;
	Button btn_fl;
	Button btn_hc;
	Button btn_line_Add;
	Button btn_line_Angle;
	Button btn_live;
	Button btn_ready;
	ImageButton btn_record;
	Button btn_rewind;

	LinearLayout ly_ctl;
	LinearLayout ly_progress;

	DiagView mDiagView;
	LineView mLineView;
	ScaleView mScaleView;
	private TestScanView mScanImageView;
	SideRuler mSideRuler;
	SnapshotButtonListADT mSnapAdapter;
	FrameData snapData;

	List<SnapshotInformation> snapshots;
	ArrayList<String> sendlist;

	// UI message handler: scan state, dialogs, measurement views and playback.
	Handler scanHanlder = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 9997:
				// One-time start of the live view. It needs both the first pass and
				// GlobalVars.isReady, so a 9997 sent before the device is ready takes the retry
				// branch instead.
				if (isFirst && GlobalVars.isReady) {
					isFirst = false; // initial data completed. after this time. isFirst always
										// false.
					btn_live.setText(getString(R.string.BTN_FREEZE));
					txt_seek.setVisibility(View.INVISIBLE);
					
					seek_rewind.setVisibility(View.INVISIBLE);

					txt_title.setText(getString(R.string.BTN_LIVE));
					goLive();
					mSideRuler.setShow(true);
					sendFilterOnOff();
					// The black-and-white filter option goes out 300 ms after the filter on/off.
					// The wait runs on its own thread, so this handler's thread is not blocked.
					new Thread() {
						@Override
						public void run() {
							try {
								sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							sendBWFilterOption();
						}
					}.start();
				} else {
					// not ready yet: retry the initialisation a limited number of times.
					Log.e("InitTest", "*******************9997 FAILED.*******" + isFirst + "***" + GlobalVars.isReady
							+ " cnt9997:" + cnt9997);
					// Each retry blocks this handler's thread for 100 ms before goInit(). After 10
					// failed attempts no further goInit() is issued from here.
					if (cnt9997 < 10) {
						try {
							Thread.sleep(100);
							goInit();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						cnt9997++;
					}
				}
				break;
			case 9998: // bring scan view and control panel to front.
				mScanImageView.bringToFront();
				ly_ctl.bringToFront();
				break;
			case 9999: // set ctr panel menu control bring to front.
				ly_ctl.bringToFront();
				break;
			case 0: // send Data Connection established

				isdataConnect = true;
				break;
			// Clearing GlobalVars.isReady makes later 9997 and 13000 messages fall through until
			// the device reports ready again.
			case 1: // receive Data Connection disconnected..
				isdataConnect = false;
				GlobalVars.isReady = false;
				break;
			case 3: // REFRESH
				// The whole refresh is wrapped so that one failing view does not throw out of
				// handleMessage.
				try {
					mSideRuler.invalidate();
					mLineView.invalidate();
					mDiagView.invalidate();
					setMarkerPosition();
					
					mScaleView.invalidate();

					if (isFreeze) {
						Log.e("TimeCheck", "UI_REFRESH FREEZE");
						try {
							// Only a frozen image is redrawn here; a failure is swallowed so the
							// server-ready check below still runs.
							mScanImageView.refresh();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Without a ready server the screen is forced into freeze. A non-client gets
					// the ready button in place of the live button.
					if (!isServerReady) {
						
						GlobalVars.isReady = false;
						Log.e("TimeCheck", "isServerReady :" + isServerReady);
						if (!isFreeze) {
							setFreeze();
						}
						if (!isClient) {
							btn_live.setVisibility(View.GONE);
							btn_ready.setVisibility(View.VISIBLE);
						}
					}

					// A client mirrors focal length and depth from the shared globals on every
					// refresh.
					if (GlobalVars.isClient) {

						mSideRuler.setFL(GlobalVars.fl);
						mSideRuler.setDp((int) GlobalVars.depth);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 4:
				Log.e("TimeCheck", "DEFINE.MEASURE_DELETE");
				break;

			case 5: // file count..
				// SeekBar progress runs from 0 to max, so the count is max + 1; max 9 shows
				// "10/10".
				txt_seek.setText((seek_rewind.getMax() + 1) + "/" + (seek_rewind.getMax() + 1));
				break;

			case 6: // record init..
				// Recording setup has a separate path below API level 18.
				if (Build.VERSION.SDK_INT < 18) {
					recordInit_16();
				} else {
					recordInit_18();
				}
				break;

			case 8: // play list click listener.
				int i = msg.arg1;
				// Snap type 2 opens SnapshotActivity, type 1 opens SnapshotViewer, and any other
				// type opens RecordPlayerActivity. A recording still in progress is first stopped
				// and stored as a type 0 entry.
				if (snapshots.get(i).getSnapType() == 2) {
					if (GlobalVars.isRecording) {
						GlobalVars.isRecording = false;
						btn_record.setImageResource(R.drawable.btn_record);
						try {
							GlobalVars.fOutputStream.close();
							GlobalVars.fOutputStream = null;
						} catch (IOException e) {
							e.printStackTrace();
						}
						SnapshotInformation snapInfo = new SnapshotInformation();
						Locale systemLocale = ctx.getResources().getConfiguration().locale;
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", systemLocale);
						snapInfo.setDate(df.format(currentTime));
						snapInfo.setSnapType(0);
						snapInfo.setPath(GlobalVars.fileCacheItem.getAbsolutePath());
						snapInfo.setPatientRecordID(GlobalVars.patientInfo.getRecordID());
						GlobalVars.dao.createSnapshotInfo(snapInfo);
						GlobalVars.fileCacheItem = null;
					}
					Intent it = new Intent(TestActivity.this, SnapshotActivity.class);
					// The time of leaving this screen is kept in GlobalVars.pausetime before the
					// next activity starts.
					GlobalVars.pausetime = System.currentTimeMillis();
					it.putExtra("path", snapshots.get(i).getPath().toString());
					it.putExtra("name", snapshots.get(i).getDate().toString());
					startActivity(it);

				} else if (snapshots.get(i).getSnapType() == 1) {
					if (GlobalVars.isRecording) {
						GlobalVars.isRecording = false;
						btn_record.setImageResource(R.drawable.btn_record);
						try {
							GlobalVars.fOutputStream.close();
							GlobalVars.fOutputStream = null;
						} catch (IOException e) {
							e.printStackTrace();
						}
						SnapshotInformation snapInfo = new SnapshotInformation();
						Locale systemLocale = ctx.getResources().getConfiguration().locale;
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", systemLocale);
						snapInfo.setDate(df.format(currentTime));
						snapInfo.setSnapType(0);
						snapInfo.setPath(GlobalVars.fileCacheItem.getAbsolutePath());
						snapInfo.setPatientRecordID(GlobalVars.patientInfo.getRecordID());
						GlobalVars.dao.createSnapshotInfo(snapInfo);
						GlobalVars.fileCacheItem = null;
					}
					// clip
					Intent it = new Intent(TestActivity.this, SnapshotViewer.class);
					// SINGLE_TOP reuses the viewer if it is already on top instead of stacking a
					// second one.
					it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					
					GlobalVars.pausetime = System.currentTimeMillis();
					it.putExtra("path", snapshots.get(i).getPath().toString());
					it.putExtra("recordID", GlobalVars.patientInfo.getRecordID() + "");
					GlobalVars.pausetime = System.currentTimeMillis();
					startActivity(it);
				} else {
					// Playing a recorded file freezes the live scan before the player opens.
					isLive = false;
					isFirst = false;
					goFreeze();
					setFreeze();
					isFreeze = true;
					btn_live.setText(getString(R.string.BTN_LIVE));
					if (GlobalVars.isRecording) {
						GlobalVars.isRecording = false;
						btn_record.setImageResource(R.drawable.btn_record);
						try {
							GlobalVars.fOutputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						SnapshotInformation snapInfo = new SnapshotInformation();
						Locale systemLocale = ctx.getResources().getConfiguration().locale;
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", systemLocale);
						snapInfo.setDate(df.format(currentTime));
						snapInfo.setSnapType(0);
						snapInfo.setPath(GlobalVars.fileCacheItem.getAbsolutePath());
						snapInfo.setPatientRecordID(GlobalVars.patientInfo.getRecordID());
						GlobalVars.dao.createSnapshotInfo(snapInfo);
					}

					Intent it = new Intent(TestActivity.this, RecordPlayerActivity.class);
					it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					GlobalVars.pausetime = System.currentTimeMillis();
					it.putExtra("path", snapshots.get(i).getPath().toString());
					it.putExtra("name", snapshots.get(i).getDate().toString());
					GlobalVars.pausetime = System.currentTimeMillis();
					startActivity(it);

				}
				break;
			case 9: // play list close listener.
				playDlg.dismiss();
				break;

			case 10001:// rewind file complete
				btn_rewind.setEnabled(true);
				btn_rewind.setBackgroundResource(R.drawable.btn_popup);
				Toast.makeText(ctx, getString(R.string.TOAST_REWINDSAVED), Toast.LENGTH_SHORT).show();
				break;

			case 10000: // SnapShot
				Toast.makeText(ctx, getString(R.string.TOAST_SNAPSHOT), Toast.LENGTH_SHORT).show();
				break;

			case 10002: // conversion complete

				// The previous result dialog is dismissed first, so at most one mDlg is open.
				if (mDlg != null) {
					mDlg.dismiss();
					mDlg = null;
				}

				mDlg = new Dialog(ctx);

				showSimpleMessage(getString(R.string.DLG_TITLE_CONVERTING_RESULT),
						getString(R.string.DLG_MSG_CONVERTING_RESULT_HEAD), mDlg);
				break;
			case 10: // firmware update accepted: ask for confirmation.
				pDlg.dismiss();
				Dialog ddlg = new Dialog(ctx);
				ddlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				ddlg.setContentView(R.layout.dlg_okcancel);
				// NOT_TOUCH_MODAL lets touches outside the dialog reach the views behind it.
				// Because it is not cancelable, only its two buttons close it.
				ddlg.getWindow().setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL);
				ddlg.setCancelable(false);
				TextView dtxt_title = (TextView) ddlg.findViewById(R.id.d_txt_title);
				dtxt_title.setText(getString(R.string.DLG_TITLE_FWUPDATE));
				TextView dtxt_content = (TextView) ddlg.findViewById(R.id.d_txt_content);
				// The text shows the device's current fw_version followed by the fixed target
				// version.
				dtxt_content.setText(getString(R.string.DLG_MSG_FWUPDATE_HEAD) + GlobalVars.fw_version
						+ getString(R.string.DLG_MSG_FWUPDATE_BODY) + "M1.03.01"
						+ getString(R.string.DLG_MSG_FWUPDATE_TAIL));

				Button dbtn_ok = (Button) ddlg.findViewById(R.id.d_btn_ok);
				dbtn_ok.setText(getString(R.string.BTN_CONFIRM));
				dbtn_ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mDlg != null) {
							mDlg.dismiss();
							mDlg = null;
						}

						mDlg = new Dialog(ctx);
						// The progress dialog's handler receives message 0 with the copy text
						// before the copy thread starts.
						PmsgDialog pmsgdlg = new PmsgDialog(ctx, getString(R.string.DLG_PROGRESS_TITLE),
								getString(R.string.DLG_MSG_FWUPDATE_ING), mDlg, false);

						DialogHandler = pmsgdlg.getHandler();
						Message msg = new Message();
						msg.what = 0;
						msg.obj = getString(R.string.DLG_MSG_FWUPDATE_ING) + "\n"
								+ getString(R.string.DLG_MSG_FWUPDATE_ING_COPY);

						DialogHandler.sendMessage(msg);
						// The firmware copy runs off this handler's thread.
						Thread th = new Thread() {
							@Override
							public void run() {
								fwCopy();
							}
						};
						th.start();

						ddlg.dismiss();
					}
				});
				Button dbtn_cancel = (Button) ddlg.findViewById(R.id.d_btn_cancel);
				dbtn_cancel.setText(getString(R.string.BTN_CANCEL));
				dbtn_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ddlg.dismiss();
						// Cancel sends control message 20, waits 300 ms, then re-runs the 9997
						// start. The wait happens on a separate thread.
						Thread th = new Thread() {
							@Override
							public void run() {
								super.run();
								try {
									System.gc();
									controlHander.sendEmptyMessage(20);
									Thread.sleep(300);
									scanHanlder.sendEmptyMessage(9997);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						};
						th.start();
					}
				});
				ddlg.show();
				break;

			case 11: // firmware update declined: close the activity.
				pDlg.dismiss();
				// Declining the required update closes the scan screen.
				finish();
				break;

			case 12: // measure
				mDiagView.invalidate();
				break;

			case 13: // play list open listener.

				Log.i("TimeCheck", "scan handler case 13");

				// The adapter is rebuilt on every open. Row clicks come back as message 8 and
				// closing comes back as message 9, both on this handler.
				mSnapAdapter = new SnapshotButtonListADT(ctx, R.layout.play_row, snapshots, null);

				playDlg = new Dialog(ctx);

				showPlayListDialog(getString(R.string.DLG_TITLE_PLAYLIST), getString(R.string.BTN_CANCEL), 8, 9,
						scanHanlder, playDlg, mSnapAdapter);

				break;

			case 15:
				Toast.makeText(ctx, getString(R.string.TOAST_MSG_RECORD_FINISH), Toast.LENGTH_SHORT).show();
				break;
			case 33:
				mSideRuler.invalidate();
				mLineView.invalidate();
				mDiagView.invalidate();
				setMarkerPosition();
				
				break;

			case 12345: // ui initial
				InitUI();
				break;

			case 13000:

				if (GlobalVars.isReady) {
					GlobalVars.backupVars(); // 보여진 영상의 환경을 기록해둔다.
					section1.setProgress(GlobalVars.tgc[0]);
					section2.setProgress(GlobalVars.tgc[1]);
					section3.setProgress(GlobalVars.tgc[2]);
					section4.setProgress(GlobalVars.tgc[3]);

					txt_sec1.setText(GlobalVars.tgc[0] + "%");
					txt_sec2.setText(GlobalVars.tgc[1] + "%");
					txt_sec3.setText(GlobalVars.tgc[2] + "%");
					txt_sec4.setText(GlobalVars.tgc[3] + "%");

					// The dynamic range maps to a seek index in 6 dB steps from 30: 60 gives 5,
					// and 63 also gives 5 through integer division.
					vseek_bar.setProgress((GlobalVars.dr - 30) / 6);
					txt_drange.setText(GlobalVars.dr + "db");

					mSideRuler.setFL(GlobalVars.fl);
					mSideRuler.setDp((int) GlobalVars.depth);

					// A refresh is queued before switching to live, so the ruler and views pick up
					// the restored values.
					scanHanlder.sendEmptyMessage(3);
					goLive();
					setLive();
				}
				break;

			case 12349: // reset text
				btn_Text.setBackgroundResource(R.drawable.btn_pop);
				break;

			case 12350: // draw Object
				mScaleView.drawObject(msg.arg1, (DrawObject) msg.obj);
				mScaleView.invalidate();
				break;

			case 12351: // clear Object
				mScaleView.clearObject(msg.arg1);
				break;

			case 12352: // set dev ui..
				setDevUI();
				break;

			// Clamps focal length and depth to the probe type. Type 0 sets a floor of fl 2 and
			// depth 4. Type 1 caps them at 8 and 10, and type 2 at 12 and 14. Other types are left
			// alone. For example, type 1 with depth 12 becomes 10.
			case 13001: // clamp depth / FL to the probe's range
				try {
					if (GlobalVars.isChangeDensity) {
						GlobalVars.isChangeDensity = false;
					}

					boolean ischange = false;
					switch (GlobalVars.probetype) {
					case 0:
						if (GlobalVars.fl < 2) {
							GlobalVars.fl = 2;
							ischange = true;
						}
						if (GlobalVars.depth < 4) {
							GlobalVars.depth = 4;
							ischange = true;
						}
						break;
					case 1:
						if (GlobalVars.fl > 8) {
							GlobalVars.fl = 8;
							ischange = true;
						}
						if (GlobalVars.depth > 10) {
							GlobalVars.depth = 10;
							ischange = true;
						}
						break;
					case 2:
						if (GlobalVars.fl > 12) {
							GlobalVars.fl = 12;
							ischange = true;
						}
						if (GlobalVars.depth > 14) {
							GlobalVars.depth = 14;
							ischange = true;
						}
						break;
					default:
						break;
					}

					// Control message 20 is sent only when a value was actually clamped.
					if (ischange) {
						if (controlHander != null) {
							controlHander.sendEmptyMessage(20);
						}
						Log.e("TimeCheck", "case 13001 fl:" + GlobalVars.fl + " dp:" + GlobalVars.depth);
					}

					if (mSideRuler != null) {
						mSideRuler.setFL(GlobalVars.fl);
						mSideRuler.setDp((int) GlobalVars.depth);
						mSideRuler.invalidate();
					}
					if (scanHanlder != null) {
						scanHanlder.sendEmptyMessage(3);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 12346: // need upDate show dialog
				showEventDialog(getString(R.string.DLG_TITLE_FWUPDATE),
						getString(R.string.DLG_TITLE_FWUPDATE_NEED_HEAD) + GlobalVars.fw_version
								+ getString(R.string.DLG_TITLE_FWUPDATE_NEED_BODY)
								+ getString(R.string.DLG_TITLE_FWUPDATE_NEED_TAIL),
						getString(R.string.BTN_OK), null, 10, 11, scanHanlder, pDlg, false);
				break;

			case 12347: // reset status
				btn_line_Add.setBackgroundResource(R.drawable.btn_pop);
				btn_line_Angle.setBackgroundResource(R.drawable.btn_popup);
				btn_bpd.setBackgroundResource(R.drawable.btn_pop);
				btn_crl.setBackgroundResource(R.drawable.btn_pop);
				btn_fl.setBackgroundResource(R.drawable.btn_pop);

				break;

			case 12348: // reset status
				btn_hc.setBackgroundResource(R.drawable.btn_pop);
				btn_ac.setBackgroundResource(R.drawable.btn_pop);
				btn_circle_add.setBackgroundResource(R.drawable.btn_pop);
				break;

			case 13002:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// runOnUiThread runs the block at once when already on the UI thread, so
						// the three ScaleChangePost calls complete before this message returns.
						for (int invCnt = 0; invCnt < 3; invCnt++) {
							mLineView.ScaleChangePost();
						}
					}
				});
				break;

			case 13005:// SnapShot
				// The snapshot pairs the last stored frame with the bitmap passed in msg.obj.
				SnapshotUtils.takeSnapshotBitmap(new SnapData(snapData, (Bitmap) msg.obj), mLineView, mScanImageView,
						mScaleView, ctx, mDiagView, RUNMODE, sendlist);
				break;

			case 13006: // progress gone
				// The progress bar is shown or hidden only while frozen; in live mode these
				// messages have no effect.
				if (isFreeze) {
					ly_progress.setVisibility(View.GONE);
				}
				break;
			case 13007: // progress visible
				if (isFreeze) {
					ly_progress.setVisibility(View.VISIBLE);
				}
				break;
			case 13008: // delete fetal
				mLineView.deleteFetal();
				break;
			case 13009:
				mScaleView.invalidate();
				break;
			default:
				break;
			}
		}

	};

}
