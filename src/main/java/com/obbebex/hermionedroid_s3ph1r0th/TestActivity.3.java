package com.obbebex.hermionedroid_s3ph1r0th;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.socket.ControlPacketListener;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.socket.packets.Packet;
import com.obbebex.android.hermione.utils.DEFINE;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.widget.TestScanView;

/**
 * Test screen that sends control packets to the scanner and updates the scan view, rulers and
 * dialogs from control and data packet events.
 */
public class TestActivity extends BaseActivity implements
		SeekBar.OnSeekBarChangeListener, View.OnClickListener, DataPacketListener,
		ControlPacketListener {

	/**
	 * Static context used to build every dialog here. It must be set before any dialog case runs.
	 */
	public static Context ctx;
	private TestScanView mScanImageView;
	int RUNMODE = 0;
	
	int vPos = 0;
	Button btn_live, btn_ready, btn_doppler;
	Dialog mDlg, InitDlg;
	Dialog playDlg;
	LineView mLineView;
	SideRuler mSideRuler;
	
	boolean isServerReady = false;
	boolean isRecording = false;
	ImageButton btn_record;
	

	boolean isClient = false;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity. Views
	 * and dialogs are touched here, so every case runs on that thread. Messages are dispatched by
	 * their numeric what code.
	 */
	Handler controlHander = new Handler() {
		Thread th;
		// One Packet field is reused by every case, and each case replaces it before sending.
		Packet packet;
		int reconnectCnt = 0;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				if (GlobalVars.isMultiFocusEnable) {
					packet = new Packet();
					// With multi-focus on, arg1 and arg2 are two focal lengths. Each is cut to a
					// short, so values above 32767 wrap.
					packet.WriteMultiFocalLength((short) msg.arg1,
							(short) msg.arg2);
				} else {
					packet = new Packet();
					packet.WriteFocalLength((short) msg.arg1);
				}
				// Every send is skipped without error while there is no control socket.
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			case 0:
				Log.e("TimeCheck","MAIN CONTROL_H_INIT_SCAN_SOCKET  Control Handler 0");
				packet = new Packet();
				packet.KeepAlive();
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			case 1:
				Log.e("TimeCheck", "MAIN CONTROL_H_RECONNECT   Control Handler 1");

				// Old dialogs are closed first so only one caution dialog is open. Its OK button
				// posts 54, which closes it.
				if (InitDlg != null) {
					InitDlg.dismiss();
					InitDlg = null;
				}
				if (mDlg != null) {
					mDlg.dismiss();
					mDlg = null;
				}
				mDlg = new Dialog(ctx);
				showEventDialog(getString(R.string.DLG_TITLE_NOTREADY),
						getString(R.string.DLG_MSG_NOTREADY),
						getString(R.string.BTN_OK), null,
						54, 9999, controlHander, mDlg);
				// Only a server drops back to not-ready and freezes; a client keeps its state.
				if (!GlobalVars.isClient) {
					isServerReady = false;
					btn_live.setVisibility(View.GONE);
					btn_ready.setVisibility(View.VISIBLE);
					GlobalVars.isReady = false;

					setFreeze();
				}

				break;
			case 4:
				// The doppler depth check runs before the depth is sent.
				CheckDopplerDepth(msg.arg1);
				packet = new Packet();
				packet.WriteDepth((short) msg.arg1);
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				Log.e("TimeCheck", "Send Depth:" + (int) (short) msg.arg1);
				break;
			case 55:
				packet = new Packet();
				// Only the low byte of the gain is sent.
				packet.WriteGAIN((byte) 0, (byte) GlobalVars.gain);
				byte[] aa = { (byte) GlobalVars.gain };
				Log.e("SendData", "gain:" + GlobalVars.byteArrayToHex(aa));
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			case 6:
				packet = new Packet();
				packet.WriteTGC();
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			case 8:
				packet = new Packet();
				packet.WriteDTGC();
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			case 10:
				packet = new Packet();
				packet.ReadDeviceName();
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			case 14:
				packet = new Packet();
				packet.ReadWIFI();
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			case 26:
				packet = new Packet();
				packet.WriteWIFI((byte[]) msg.obj);
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			case 12:
				packet = new Packet();
				packet.WriteDeviceName((byte[]) msg.obj);
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			case 33:
				// All spaces are removed from the stored value.
				GlobalVars.value = (String) msg.obj;
				GlobalVars.value = GlobalVars.value.replaceAll(" ", "");
				break;
			case 22:
				packet = new Packet();
				packet.ReadFW();
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			case 24:
				packet = new Packet();
				packet.WriteFWUpdate((byte[]) msg.obj);
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			case 18:
				packet = new Packet();
				packet.ReadDevice();
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			case 20:
				packet = new Packet();
				packet.WriteDevSetting();
				if (GlobalVars.controlSocket != null) {
					GlobalVars.controlSocket.SendData(packet.toByte());
					scanHanlder.sendEmptyMessage(3);
					// resend gain, then push line/sample density if it differs from the device
					th = new Thread(new Runnable() {

						@Override
						public void run() {
							controlHander.sendEmptyMessage(55);
							if (GlobalVars.lines != GlobalVars.controlSocket.line
									|| GlobalVars.samples != GlobalVars.controlSocket.sample) {
								// 128 lines selects density code 0 and any other count selects 1.
								// The first argument 0 picks lines and 1 picks samples.
								if (GlobalVars.lines == 128)
									GlobalVars.controlSocket.ChangeLineDensity(0,
											(byte) 0);
								else
									GlobalVars.controlSocket.ChangeLineDensity(0,
											(byte) 1);

								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								// 1024 samples selects code 0 and any other count selects 1.
								if (GlobalVars.samples == 1024)
									GlobalVars.controlSocket.ChangeLineDensity(1,
											(byte) 0);
								else
									GlobalVars.controlSocket.ChangeLineDensity(1,
											(byte) 1);
								scanHanlder.sendEmptyMessage(3);
							}
						}
					});
					th.start();
				}

				break;

			case 40:
				packet = new Packet();
				packet.WriteLineDensity((byte) 0);
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			case 41:
				Log.e("TimeCheck", " return LineDensity  0 ");
				// Raised here and cleared when message 51 arrives.
				GlobalVars.isChangeDensity = true;
				GlobalVars.isRecordingb = false;
				// Recording stops before the frame size changes, so a recording never mixes two
				// frame lengths.
				if (GlobalVars.isRecording) {
					GlobalVars.isRecording = false;
					if (GlobalVars.fileCacheItem != null) {
						synchronized (GlobalVars.fileCacheItem) {
							GlobalVars.isRecording = false;
							btn_record.setImageResource(R.drawable.btn_record);
							RecordStop(0);
						}
					}
				}
				// Frame length must follow the new line count before frames are read again, e.g.
				// 128 lines * 1024 samples = 131072 bytes plus the header. The view is unpaused
				// only after a one-second wait.
				new Thread() {
					public void run() {
						GlobalVars.lines = 128;
						DEFINE.ChangeFrameLength(GlobalVars.lines * GlobalVars.samples + DEFINE.FRAME_HEADER_LENGTH);
						mScanImageView.ClearDeque();
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mScanImageView.setPause(false);
					};
				}.start();

				break;
			case 38:
				packet = new Packet();
				packet.WriteLineDensity((byte) 1);
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			case 39:
				Log.e("TimeCheck", " return LineDensity  1 ");
				GlobalVars.isChangeDensity = true;
				GlobalVars.isRecordingb = false;
				if (GlobalVars.isRecording) {
					GlobalVars.isRecording = false;
					if (GlobalVars.fileCacheItem != null) {
						synchronized (GlobalVars.fileCacheItem) {
							GlobalVars.isRecording = false;
							btn_record.setImageResource(R.drawable.btn_record);
							RecordStop(0);
						}
					}
				}
				// Same as the 128-line case, e.g. 256 * 1024 = 262144 bytes plus the header.
				new Thread() {
					public void run() {
						GlobalVars.lines = 256;
						DEFINE.ChangeFrameLength(GlobalVars.lines * GlobalVars.samples + DEFINE.FRAME_HEADER_LENGTH);
						mScanImageView.ClearDeque();
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mScanImageView.setPause(false);
					};
				}.start();

				break;

			case 16:
				packet = new Packet();
				packet.WriteDR((short) msg.arg1);
				if (GlobalVars.controlSocket != null)
					GlobalVars.controlSocket.SendData(packet.toByte());
				break;
			case 28:
				isServerReady = true;
				btn_live.setVisibility(View.VISIBLE);
				btn_ready.setVisibility(View.GONE);
				GlobalVars.isReady = true;
				break;
			case 46:
				GlobalVars.isReady = false;
				Log.e("TimeCheck", "CONTROL_H_SERVER_DISCONNECT :"
						+ GlobalVars.isReady);
				if (InitDlg != null) {
					InitDlg.dismiss();
					InitDlg = null;
				}
				if (mDlg != null) {
					mDlg.dismiss();
					mDlg = null;
				}
				// With RUNMODE 1 the disconnect is silent.
				if (RUNMODE != 1) {
					mDlg = new Dialog(ctx);
					showEventDialog(getString(R.string.DLG_TITLE_ERROR),
							getString(R.string.DLG_MSG_CONN_ALREADY),
							getString(R.string.BTN_OK), null,
							54, 9999, controlHander, mDlg);
				}
				break;
			case 47:
				mDlg.dismiss();
				mDlg = null;
				finish();
				break;
			case 54:
				mDlg.dismiss();
				mDlg = null;
				break;
			case 53:
				if (mDlg != null) {
					mDlg.dismiss();
					mDlg = null;
				}
				mDlg = new Dialog(ctx);
				// msg.obj must be a Byte. Codes 1..10 and -1 each have a caption; any other code
				// leaves mDlg created but not shown.
				switch ((byte) msg.obj) {
				case 1:
					showEventDialog(getString(R.string.DLG_TITLE_CAUTION),
							getString(R.string.DLG_MSG_CAUTION_CABLE),
							getString(R.string.BTN_OK), null,
							52, 9999, controlHander, mDlg);
					break;

				case 2:
					showEventDialog(getString(R.string.DLG_TITLE_CAUTION),
							getString(R.string.DLG_MSG_CAUTION_ADCTEMP),
							getString(R.string.BTN_OK), null,
							52, 9999, controlHander, mDlg);
					break;

				case 3:
					showEventDialog(getString(R.string.DLG_TITLE_CAUTION),
							getString(R.string.DLG_MSG_CAUTION_FAN),
							getString(R.string.BTN_OK), null,
							52, 9999, controlHander, mDlg);
					break;
				case 4:
					showEventDialog(getString(R.string.DLG_TITLE_CAUTION),
							getString(R.string.DLG_MSG_CAUTION_TEMP2),
							getString(R.string.BTN_OK), null,
							52, 9999, controlHander, mDlg);
					break;
				case 5:
					showEventDialog(getString(R.string.DLG_TITLE_CAUTION),
							getString(R.string.DLG_MSG_CAUTION_TEMP1),
							getString(R.string.BTN_OK), null,
							52, 9999, controlHander, mDlg);
					break;
				case 6:
					showEventDialog(getString(R.string.DLG_TITLE_CAUTION),
							getString(R.string.DLG_MSG_CAUTION_TEMPF),
							getString(R.string.BTN_OK), null,
							52, 9999, controlHander, mDlg);
					break;
				case 7:
					showEventDialog(getString(R.string.DLG_TITLE_CAUTION),
							getString(R.string.DLG_MSG_CAUTION_BATTERY2),
							getString(R.string.BTN_OK), null,
							52, 9999, controlHander, mDlg);
					break;
				case 8:
					showEventDialog(getString(R.string.DLG_TITLE_CAUTION),
							getString(R.string.DLG_MSG_CAUTION_BATTERY1),
							getString(R.string.BTN_OK), null,
							52, 9999, controlHander, mDlg);
					break;
				case 9:
					showEventDialog(getString(R.string.DLG_TITLE_CAUTION),
							getString(R.string.DLG_MSG_CAUTION_BATTERYF),
							getString(R.string.BTN_OK), null,
							52, 9999, controlHander, mDlg);
					break;
				case 10:
					showEventDialog(getString(R.string.DLG_TITLE_CAUTION),
							getString(R.string.DLG_MSG_CAUTION_FPGA),
							getString(R.string.BTN_OK), null,
							52, 9999, controlHander, mDlg);
					break;
				case -1:
					showEventDialog(getString(R.string.DLG_TITLE_CAUTION),
							getString(R.string.DLG_MSG_CAUTION_UNKNOWN),
							getString(R.string.BTN_OK), null,
							52, 9999, controlHander, mDlg);
					break;
				}
				break;

			case 52:
				mDlg.dismiss();
				mDlg = null;
				break;
			case 58:
				RefreshDopplerUI();
				break;

			case 59:
				if (msg.arg1 == 1)
					GlobalVars.isMultiFocusEnable = true;
				else
					GlobalVars.isMultiFocusEnable = false;

				if (msg.arg2 == 1)
					GlobalVars.isDopplerEnable = true;
				else
					GlobalVars.isDopplerEnable = false;

				// When the doppler button exists it is hidden and setDopplerUI is skipped, even
				// with doppler enabled.
				if (btn_doppler != null) {
					btn_doppler.setVisibility(View.GONE);
					break;
				}

				if (GlobalVars.isDopplerEnable)
					setDopplerUI();
				break;
			case 42:

				if (mDlg != null) {
					mDlg.dismiss();
					mDlg = null;
				}
				mDlg = new Dialog(ctx);
				showSimpleMessage(getString(R.string.DLG_TITLE_FWUPDATE),
						getString(R.string.DLG_MSG_FWUPDATE_SUCC), mDlg);
				break;

			case 44:

				if (mDlg != null) {
					mDlg.dismiss();
					mDlg = null;
				}
				mDlg = new Dialog(ctx);
				showSimpleMessage(getString(R.string.DLG_TITLE_FWUPDATE),
						getString(R.string.DLG_MSG_FWUPDATE_FAIL)
								+ msg.obj, mDlg);
				break;
			case 48:
				// Message 20 is posted from a new thread, so the device setting runs as a later
				// message, not inside this one.
				new Thread() {
					public void run() {
						super.run();
						controlHander.sendEmptyMessage(20);
					};
				}.start();
				
				break;
			case 34:
				if (playDlg != null)
					playDlg.dismiss();

				if (InitDlg != null) {
					InitDlg.dismiss();
					InitDlg = null;
				}
				InitDlg = new Dialog(ctx);
				Log.e("TimeCheck","GoLive   lines:"+GlobalVars.lines+" samples:"+ GlobalVars.samples);
				// The progress dialog stays in InitDlg until a reconnect or disconnect closes it.
				showProgressDialog(getString(R.string.DLG_PROGRESS_TITLE),
						getString(R.string.DLG_PROGRESS_MSG_SCANINIT), InitDlg, true);

				btn_live.setEnabled(true);
				Thread th_live = new Thread() {
					public void run() {
						super.run();
						controlHander.sendEmptyMessage(20);
						btn_live.setEnabled(true);
					}

				};
				th_live.start();
				
				// goLive runs before setLive, and the device-setting request is already queued.
				goLive();
				setLive();

				break;

			case 36:
				// in doppler mode, wait until the freeze is ready
				if (GlobalVars.dopplerParam.isDoppler) {
					while (!GlobalVars.isFreezeReady) {
					}
				}
				goFreeze();
				setFreeze();

				break;

			case 3:
				Log.e("TimeCheck", "Response Focal:"+msg.arg1);
				mSideRuler.setFL(GlobalVars.fl);
				mSideRuler.invalidate();
				break;
			case 5:
				Log.e("TimeCheck", "Response Depth:"+msg.arg1);
				// After a depth response in doppler mode, the doppler parameters are sent again.
				if (GlobalVars.dopplerParam.isDoppler) {
					packet = new Packet();
					packet.WriteDopplerParam();
					if (GlobalVars.controlSocket != null)
						GlobalVars.controlSocket.SendData(packet.toByte());
				}

				break;

			case 27:
				// re-apply screen metrics and redraw the current frame
				GlobalVars.metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);
				// The shorter screen side sets the default scale, so rotation gives the same
				// scale.
				if (GlobalVars.devType == 2) {
					if (GlobalVars.metrics.widthPixels > GlobalVars.metrics.heightPixels)
						GlobalVars.getDefaultScale(GlobalVars.metrics.heightPixels);
					else
						GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
				} else {
					if (GlobalVars.metrics.widthPixels > GlobalVars.metrics.heightPixels)
						GlobalVars.getDefaultScale(GlobalVars.metrics.heightPixels);
					else
						GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
				}
				mScanImageView.reInit();

				mScanImageView.restoreScale(true);
				mLineView.invalidate();
				mLineView.ScaleChange();
				// The frame at vPos is redrawn with its own stored settings. When it has neither B
				// data nor C data, nothing is drawn.
				FrameData fdata = getData(vPos);
				if (fdata.bdata != null) {
					GlobalVars.tgc[0] = fdata.tgc1;
					GlobalVars.tgc[1] = fdata.tgc2;
					GlobalVars.tgc[2] = fdata.tgc3;
					GlobalVars.tgc[3] = fdata.tgc4;
					GlobalVars.dr = fdata.dr;
					GlobalVars.isReverse = fdata.reverse;
					// A depth outside 2..20 leaves the switch, so the frame is not redrawn. TGC,
					// DR and reverse have already been overwritten by then.
					if (GlobalVars.depth != fdata.depth) {
						if (fdata.depth < 2 || fdata.depth >= 21) {
							break;
						}
						GlobalVars.depth = fdata.depth;
					}

					// Focal length is taken only in the range 1..19; otherwise the current value
					// stays.
					if (fdata.fl >= 1 && fdata.fl < 20)
						GlobalVars.fl = fdata.fl;
					imagePacketRecievedByte(fdata, 0);
				} else if (fdata.cdata != null) {
					imagePacketRecievedByte(fdata, 0);
				}
				break;
			case 51:
				Log.e("PacketRecv", "CONTROL_H_CMD_CHANGE_LINESAMPLE_RESP");
				if (mScanImageView != null) {
					if (GlobalVars.isChangeDensity) {
						GlobalVars.isChangeDensity = false;
					}
				}
				break;
			default:
				break;
			}
		}
	};

}
