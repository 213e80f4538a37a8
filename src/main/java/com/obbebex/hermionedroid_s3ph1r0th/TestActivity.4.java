package com.obbebex.hermionedroid_s3ph1r0th;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.socket.ControlPacketListener;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.socket.packets.FrameData;
import java.util.ArrayList;

/**
 * Test screen for the scan view. It steps the rewind, TGC, gain, dynamic range, brightness and
 * contrast controls, selects the fetal measurement tools and drives the firmware update dialog.
 */
public class TestActivity extends BaseActivity implements OnSeekBarChangeListener, OnClickListener, DataPacketListener, ControlPacketListener
{
	//ctx
	public static Context ctx;
	String TAG = "HC_mVoIP";
	boolean  isServer = true;

	//ui
	TextView txt_seek, txt_gain, txt_drange, txt_bright, txt_contrast;
	TextView txt_sec1, txt_sec2, txt_sec3, txt_sec4;
	SeekBar seek_rewind, seek_gain;
	SeekBar vseek_bar, seek_bright, seek_contrast;
	SeekBar section1,section2,section3,section4;
	ImageButton seek_left,seek_right;
	ImageButton tgc1_left, tgc1_right, tgc2_left, tgc2_right, tgc3_left, tgc3_right, tgc4_left, tgc4_right;
	ImageButton gain_left,gain_right, dr_left, dr_right, bright_left, bright_right, contrast_left, contrast_right;
	Button btn_bpd,btn_hc,btn_fl,btn_ac,btn_crl, btn_line_Add, btn_line_Angle, btn_circle_add, btn_Text;
	//control
	boolean isSipConnect = false;
	int currPosition=0;
	int vPos=0;
	View view;
	ListView play_list=null;

	//rewind
    ArrayList<FrameData> rewindList;
    
    int cnt = 0;
    
    LineView mLineView;

	OnClickListener arrowClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
				case R.id.seek_left:
				{
					int val = seek_rewind.getProgress() - 1;
					if (val < 0)
					{
						return;
					}
					// The label is 1-based while the progress is 0-based, so progress 2 with a max
					// of 9 shows "3/10".
					txt_seek.setText((val + 1) + "/" + (seek_rewind.getMax() + 1));
					RewindSeek(val);
					seek_rewind.setProgress(val);
				}
				break;
				case R.id.seek_right:
				{
					int val = seek_rewind.getProgress() + 1;
					// The upper bound is the number of stored frames, not the seek bar's max, so
					// RewindSeek is only given an index inside rewindList.
					if (val >= rewindList.size())
					{
						return;
					}
					txt_seek.setText((val + 1) + "/" + (seek_rewind.getMax() + 1));
					RewindSeek(val);
					seek_rewind.setProgress(val);
				}
				break;
				// the TGC command is sent even when the value is already at its limit
				case R.id.tgc1_left:
				{
					int val = section1.getProgress() - 1;
					if (val >= 0)
					{
						// TGC sections stay in 0..100 and the global value, label and bar are kept
						// equal.
						GlobalVars.tgc[0] = val;
						txt_sec1.setText(GlobalVars.tgc[0] + "%");
						section1.setProgress(GlobalVars.tgc[0]);
					}
					controlHander.sendEmptyMessage(8);
				}
				break;
				case R.id.tgc1_right:
				{
					int val = section1.getProgress() + 1;
					if (val <= 100)
					{
						GlobalVars.tgc[0] = val;
						txt_sec1.setText(GlobalVars.tgc[0] + "%");
						section1.setProgress(GlobalVars.tgc[0]);
					}
					controlHander.sendEmptyMessage(8);
				}
				break;
				case R.id.tgc2_left:
				{
					int val = section2.getProgress() - 1;
					if (val >= 0)
					{
						GlobalVars.tgc[1] = val;
						txt_sec2.setText(GlobalVars.tgc[1] + "%");
						section2.setProgress(GlobalVars.tgc[1]);
					}
					controlHander.sendEmptyMessage(8);
				}
				break;
				case R.id.tgc2_right:
				{
					int val = section2.getProgress() + 1;
					if (val <= 100)
					{
						GlobalVars.tgc[1] = val;
						txt_sec2.setText(GlobalVars.tgc[1] + "%");
						section2.setProgress(GlobalVars.tgc[1]);
					}
					controlHander.sendEmptyMessage(8);
				}
				break;
				case R.id.tgc3_left:
				{
					int val = section3.getProgress() - 1;
					if (val >= 0)
					{
						GlobalVars.tgc[2] = val;
						txt_sec3.setText(GlobalVars.tgc[2] + "%");
						section3.setProgress(GlobalVars.tgc[2]);
					}
					controlHander.sendEmptyMessage(8);
				}
				break; 
				case R.id.tgc3_right:
				{
					int val = section3.getProgress() + 1;
					if (val <= 100)
					{
						GlobalVars.tgc[2] = val;
						txt_sec3.setText(GlobalVars.tgc[2] + "%");
						section3.setProgress(GlobalVars.tgc[2]);
					}
					controlHander.sendEmptyMessage(8);
				}
				break;
				case R.id.tgc4_left:
				{
					int val = section4.getProgress() - 1;
					if (val >= 0)
					{
						GlobalVars.tgc[3] = val;
						txt_sec4.setText(GlobalVars.tgc[3] + "%");
						section4.setProgress(GlobalVars.tgc[3]);
					}
					controlHander.sendEmptyMessage(8);
				}
				break;
				case R.id.tgc4_right:
				{
					int val = section4.getProgress() + 1;
					if (val <= 100)
					{
						GlobalVars.tgc[3] = val;
						txt_sec4.setText(GlobalVars.tgc[3] + "%");
						section4.setProgress(GlobalVars.tgc[3]);
					}
					controlHander.sendEmptyMessage(8);
				}
				break;
				case R.id.gain_left:
				{
					int val = seek_gain.getProgress() - 1;
					if (val < 0)
					{
						return;
					}
					txt_gain.setText(val + "%");
					seek_gain.setProgress(val);
					// Scales the 0..100 percent to 0..255 and truncates, so 50 gives 127.
					GlobalVars.gain = (int)(val * 2.55f);
					// The gain change is sent on the control handler and the scan handler is told
					// to redraw.
					controlHander.sendEmptyMessage(55);
					scanHanlder.sendEmptyMessage(3);
				}
				break;
				case R.id.gain_right:
				{
					int val = seek_gain.getProgress() + 1;
					if (val > 100)
					{
						return;
					}
					txt_gain.setText(val + "%");
					seek_gain.setProgress(val);
					GlobalVars.gain = (int)(val * 2.55f);
					controlHander.sendEmptyMessage(55);
					scanHanlder.sendEmptyMessage(3);
				}
				break;
				case R.id.dr_left:
				{
					int val = vseek_bar.getProgress() - 1;
					if (val < 0)
					{
						return;
					}
					// Each step is 6 dB from a 30 dB base, so steps 0..11 map to 30..96 dB and
					// step 5 gives 60 dB.
					int nVal = 30 + val * 6;
					txt_drange.setText(nVal + "db");
					vseek_bar.setProgress(val);
					GlobalVars.dr = nVal;
					// The dB value itself, not the step index, is carried in arg1.
					Message msg = new Message();
					msg.what = 16;
					msg.arg1 = GlobalVars.dr;
					controlHander.sendMessage(msg);
				}
				break;
				case R.id.dr_right:
				{
					int val = vseek_bar.getProgress() + 1;
					// 11 is the last step, which keeps nVal at or below 96 dB.
					if (val > 11)
					{
						return;
					}
					int nVal = 30 + val * 6;
					txt_drange.setText(nVal + "db");
					vseek_bar.setProgress(val);
					GlobalVars.dr = nVal;
					Message msg = new Message();
					msg.what = 16;
					msg.arg1 = GlobalVars.dr;
					controlHander.sendMessage(msg);
				}
				break;
				case R.id.bright_left:
				{
					int val = seek_bright.getProgress() - 1;
					if (val < 0)
					{
						return;
					}
					// The label text comes from GlobalVars.SetBright, which is given the new
					// 0..100 value.
					txt_bright.setText(GlobalVars.SetBright(val));
					seek_bright.setProgress(val);
					scanHanlder.sendEmptyMessage(3);
				}
				break;
				case R.id.bright_right:
				{
					int val = seek_bright.getProgress() + 1;
					if (val > 100)
					{
						return;
					}
					txt_bright.setText(GlobalVars.SetBright(val));
					seek_bright.setProgress(val);
					scanHanlder.sendEmptyMessage(3);
				}
				break;
				case R.id.contrast_left:
				{
					int val = seek_contrast.getProgress() - 1;
					if (val < 0)
					{
						return;
					}
					txt_contrast.setText(GlobalVars.SetContrast(val));
					seek_contrast.setProgress(val);
					scanHanlder.sendEmptyMessage(3);
				}
				break;
				case R.id.contrast_right:
				{
					int val = seek_contrast.getProgress() + 1;
					if (val > 100)
					{
						return;
					}
					txt_contrast.setText(GlobalVars.SetContrast(val));
					seek_contrast.setProgress(val);
					scanHanlder.sendEmptyMessage(3);
				}
				break;
			}
		}
	};

	// measurement modes: 1 BPD, 2 HC, 3 FL, 4 AC, 5 CRL
	OnClickListener fetalClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.btn_bpd:	
				{
					// Only the chosen measurement button shows the pressed background.
					btn_bpd.setBackgroundResource(R.drawable.btn_popup_pressed);
					btn_hc.setBackgroundResource(R.drawable.btn_popup);
					btn_fl.setBackgroundResource(R.drawable.btn_popup);
					btn_ac.setBackgroundResource(R.drawable.btn_popup);
					btn_crl.setBackgroundResource(R.drawable.btn_popup);					
					mLineView.AddLine(1);
				}	
				break;
					
				case R.id.btn_hc:	
				{
					btn_bpd.setBackgroundResource(R.drawable.btn_popup);
					btn_hc.setBackgroundResource(R.drawable.btn_popup_pressed);
					btn_fl.setBackgroundResource(R.drawable.btn_popup);
					btn_ac.setBackgroundResource(R.drawable.btn_popup);
					btn_crl.setBackgroundResource(R.drawable.btn_popup);		
					mLineView.AddArc(2);
				}
				break;
					
				case R.id.btn_fl:	
				{
					btn_bpd.setBackgroundResource(R.drawable.btn_popup);
					btn_hc.setBackgroundResource(R.drawable.btn_popup);
					btn_fl.setBackgroundResource(R.drawable.btn_popup_pressed);
					btn_ac.setBackgroundResource(R.drawable.btn_popup);
					btn_crl.setBackgroundResource(R.drawable.btn_popup);	
					mLineView.AddLine(3);
				}
				break;
					
				case R.id.btn_ac:	
				{
					btn_bpd.setBackgroundResource(R.drawable.btn_popup);
					btn_hc.setBackgroundResource(R.drawable.btn_popup);
					btn_fl.setBackgroundResource(R.drawable.btn_popup);
					btn_ac.setBackgroundResource(R.drawable.btn_popup_pressed);
					btn_crl.setBackgroundResource(R.drawable.btn_popup);	
					mLineView.AddArc(4);
				}
				break;
					
				case R.id.btn_crl:	
				{
					btn_bpd.setBackgroundResource(R.drawable.btn_popup);
					btn_hc.setBackgroundResource(R.drawable.btn_popup);
					btn_fl.setBackgroundResource(R.drawable.btn_popup);
					btn_ac.setBackgroundResource(R.drawable.btn_popup);
					btn_crl.setBackgroundResource(R.drawable.btn_popup_pressed);	
					mLineView.AddLine(5);
				}
				break;
			}
			// This runs for every click, so choosing a measurement always clears the pressed look
			// of the line, angle, circle and text tools.
			btn_line_Add.setBackgroundResource(R.drawable.btn_popup);
			btn_line_Angle.setBackgroundResource(R.drawable.btn_popup);
			btn_circle_add.setBackgroundResource(R.drawable.btn_popup);
			btn_Text.setBackgroundResource(R.drawable.btn_popup);
		}
	}; 
	long beforetime = 0L;
  	Dialog mDlg;
    Handler DialogHandler;
  	//FW Update
    Handler FwUpHandler = new Handler()
    {
    	Message sendmsg;
    	@Override
       	public void handleMessage(Message msg)
       	{
	   		super.handleMessage(msg);
	   		switch(msg.what)
	   		{
	   			case 0:
	   			{
	   				// The control socket is flagged before the upload starts, and the flag is
	   				// skipped when no socket exists yet.
	   				if (GlobalVars.controlSocket != null)
	   				{
	   					GlobalVars.controlSocket.isFwUpdate = true;
	   				}
	   				ftpUpload("");
	   				
	   				sendmsg = new Message();
	   				sendmsg.what = 0;
	   				sendmsg.obj = getString(R.string.DLG_MSG_FWUPDATE_ING) + "\n" + getString(R.string.DLG_MSG_FWUPDATE_ING_FILEUP);
	   				DialogHandler.sendMessage(sendmsg);
	   			}
	   			break;
	   			case 1:
	   			{
	   				// Nothing is sent if the progress dialog has already been dismissed.
	   				if (mDlg != null)
	   				{
	   					sendmsg = new Message();
	   					sendmsg.what = 24;
		   				sendmsg.obj = msg.obj;
		   				// msg.obj is passed on unchanged as message 24 to the control handler.
		   				controlHander.sendMessage(sendmsg);

		   				// Publishes this handler through GlobalVars so other code can post update
		   				// results back to it.
		   				GlobalVars.FwUpHandler = FwUpHandler;
		   				
		   				sendmsg = new Message();
	   					sendmsg.what = 0;
		   				sendmsg.obj = getString(R.string.DLG_MSG_FWUPDATE_ING) + "\n" + getString(R.string.DLG_MSG_FWUPDATE_ING_WRITE);
	   					DialogHandler.sendMessage(sendmsg);
	   				}
	   			}
	   			break;
	   			case 10:
	   			{
	   				// Closes the progress dialog and clears the reference so the later checks see
	   				// that it is gone.
	   				if (mDlg != null)
	   				{
	   					mDlg.dismiss();
	   	   				mDlg = null;	
	   				}
	   			}
	   			break;
	   			case 42:
	   			{
	   				if (mDlg != null)
	   				{
	   					mDlg.dismiss();
	   	   				mDlg = null;	
	   				}
	   				// After a successful update, the old dialog is closed and a dialog with the
	   				// success message is shown through showKillAppDialog.
	   				showKillAppDialog(getString(R.string.DLG_TITLE_FWUPDATE), getString(R.string.DLG_MSG_FWUPDATE_SUCC), TestActivity.this);
	   			}
	   			break;
	   			case 44:
	   			{
	   				if (mDlg != null)
	   				{
	   					mDlg.dismiss();
	   	   				mDlg = null;	
	   				}
	   				
	   				// A failure always opens a fresh dialog built on the static ctx, and msg.obj
	   				// is appended to the failure text.
	   				mDlg = new Dialog(TestActivity.ctx);
					showSimpleMessage(getString(R.string.DLG_TITLE_FWUPDATE), getString(R.string.DLG_MSG_FWUPDATE_FAIL) + msg.obj, mDlg);
	   			}
	   			break;
	   		}
       	}
    }; 
    int waitCnt = 5;
    int recvCnt = 0;

    /**
     * Passes the call straight to showSimpleMessage.
     */
    void showDialog(String title, String message, Dialog dlg)
    {
    	showSimpleMessage(title, message, dlg);
    }
}
