package com.obbebex.hermionedroid_s3ph1r0th;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.socket.ControlPacketListener;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.socket.packets.DopplerParam;
import com.obbebex.android.hermione.socket.packets.Packet;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.widget.TestScanView;

/**
 * Test screen for Doppler controls: steering, ROI size, PRF, thresholds, gain and palette
 * inversion. Changes are written into GlobalVars.dopplerParam and sent over controlSocket.
 */
public class TestActivity extends BaseActivity implements
SeekBar.OnSeekBarChangeListener, View.OnClickListener, DataPacketListener,
ControlPacketListener
{
	private TestScanView mScanImageView;

	ImageButton bth_left,bth_right;

	LinearLayout ly_doppler,ly_dummy;
	
	CheckBox swch_intert;
	
	Button btn_doppler;

	Button btn_stleft, btn_stcenter, btn_stright,btn_roinorm,btn_roilarge;
	
	Button btn_doppreset;

	ImageButton cth_left,cth_right;
	
	ImageButton cgain_left,cgain_right;
	
	SeekBar seek_bprf,seek_bth,
	seek_cprf,seek_cth,
	seek_cgain;
	
	TextView txt_bprf,
	txt_bth,
	txt_cprf,
	txt_cth,
	txt_cgain;
	
	/**
	 * Looks up and wires every Doppler control and restores them from GlobalVars.dopplerParam. It
	 * needs the layout with these ids to be set first.
	 */
	public void  setDopplerUI()
	{
		btn_doppler = (Button) findViewById(R.id.btn_doppler);
		btn_doppler.setOnClickListener(this);
		// The Doppler button is hidden, yet its background is still set below when Doppler is on.
		btn_doppler.setVisibility(View.GONE);
		
		swch_intert = (CheckBox) findViewById(R.id.swch_invert);
		swch_intert.setChecked(GlobalVars.dopplerParam.dopplerInvert);

		if(GlobalVars.dopplerParam.dopplerInvert)
		{
			// Starts from a copy of rgbaORG so entries past the first 256 keep their original
			// values, then fills the first 256 four-int RGBA entries in reverse order from rgba.
			// Entry 0 takes entry 255, and entry 1 takes entry 254.
			int tmp[] = GlobalVars.rgbaORG.clone();
			int start = 0,end = 0;
			start = 0;
			end = 256;
			for (int i = start; i < end; i++)
			{
				tmp[i * 4] = GlobalVars.rgba[(255 - i) * 4];
				tmp[i * 4 + 1] = GlobalVars.rgba[(255 - i) * 4 + 1];
				tmp[i * 4 + 2] = GlobalVars.rgba[(255 - i) * 4 + 2];
				tmp[i * 4 + 3] = GlobalVars.rgba[(255 - i) * 4 + 3];
			}
			GlobalVars.rgba = tmp.clone();
		}
		// The checkbox is set before this listener exists, so the palette for a saved invert state
		// is built explicitly above. A later setChecked, as in reset, does fire this listener.
		swch_intert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				GlobalVars.dopplerParam.dopplerInvert = isChecked;
				if(isChecked)
				{
					int tmp[] = GlobalVars.rgbaORG.clone();
					int start = 0,end = 0;
					start = 0;
					end = 256;
					for (int i = start; i < end; i++)
					{
						tmp[i * 4] = GlobalVars.rgba[(255 - i) * 4];
						tmp[i * 4 + 1] = GlobalVars.rgba[(255 - i) * 4 + 1];
						tmp[i * 4 + 2] = GlobalVars.rgba[(255 - i) * 4 + 2];
						tmp[i * 4 + 3] = GlobalVars.rgba[(255 - i) * 4 + 3];
					}
					GlobalVars.rgba = tmp.clone();
				}else
				{
					GlobalVars.rgba = GlobalVars.rgbaORG.clone();
				}
				
				 GlobalVars.scanHanlder.sendEmptyMessage(3);

			}
		});
		
		View.OnClickListener dopplerClick = new View.OnClickListener() {

			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_stleft:// Steer change. left
					GlobalVars.dopplerParam.steer_degree = 1;
					btn_stleft
							.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
					btn_stcenter
							.setBackgroundResource(R.drawable.btn_default);
					btn_stright
							.setBackgroundResource(R.drawable.btn_default);

					// Each steer case marks only its own button as pressed before CheckSteer runs.
					CheckSteer();

					break;
				case R.id.btn_stcenter:// Steer change. center
					GlobalVars.dopplerParam.steer_degree = 0;
					btn_stleft
							.setBackgroundResource(R.drawable.btn_default);
					btn_stcenter
							.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
					btn_stright
							.setBackgroundResource(R.drawable.btn_default);

					CheckSteer();
					break;

				case R.id.btn_stright:// Steer change. right
					GlobalVars.dopplerParam.steer_degree = 2;
					btn_stleft
							.setBackgroundResource(R.drawable.btn_default);
					btn_stcenter
							.setBackgroundResource(R.drawable.btn_default);
					btn_stright
							.setBackgroundResource(R.drawable.btn_tab_scan_pressed);

					CheckSteer();
					break;

				case R.id.btn_roinorm: // ROI normal
					GlobalVars.dopplerParam.roi_size = 1;
					// Normal ROI is 47 scan lines wide. The sum is cast to byte, so any end past
					// 127 (unsigned) or any wrap makes the window move to 80..127, which keeps the
					// width at 47. For example, a start of 90 gives 137, which becomes 80..127.
					GlobalVars.dopplerParam.roi_end_scanline = (byte) (GlobalVars.dopplerParam.roi_start_scanline + 47);
					GlobalVars.dopplerParam.roi_end_depth = (byte) (GlobalVars.dopplerParam.roi_start_depth+20);
					
					if ( (GlobalVars.dopplerParam.roi_end_scanline & 0xff) > 127 || GlobalVars.dopplerParam.roi_end_scanline < GlobalVars.dopplerParam.roi_start_scanline) {
						GlobalVars.dopplerParam.roi_end_scanline = 127;
						GlobalVars.dopplerParam.roi_start_scanline = 80;
					}

					// The cast binds before the multiply, so the fraction of depth is dropped
					// first. A depth of 7.5 gives 70, not 75.
					int depth = (int) GlobalVars.depth * 10;
					// If the ROI runs past the image depth, the whole window moves up by the
					// overshoot so its span is kept. With depth 6 and an ROI of 50..70, the gap is
					// 10 and the ROI becomes 40..60.
					if (GlobalVars.dopplerParam.roi_end_depth > depth) {
						int depthGap = GlobalVars.dopplerParam.roi_end_depth - depth;
						GlobalVars.dopplerParam.roi_start_depth = 
							(byte) (GlobalVars.dopplerParam.roi_start_depth - depthGap);
						GlobalVars.dopplerParam.roi_end_depth = (byte) depth;
					}

					GlobalVars.dopplerParam.df_table_sample_index = 4;
					GlobalVars.dopplerParam.df_table_depth_index = 3;
					
					Log.e("PacketRecv","btn_roinorm  sl:"+(GlobalVars.dopplerParam.roi_start_scanline&0xff));
					Log.e("PacketRecv","btn_roinorm  el:"+(GlobalVars.dopplerParam.roi_end_scanline&0xff));
					Log.e("PacketRecv","btn_roinorm  sd:"+(GlobalVars.dopplerParam.roi_start_depth&0xff));
					Log.e("PacketRecv","btn_roinorm  ed:"+(GlobalVars.dopplerParam.roi_end_depth&0xff));
					
					btn_roinorm
					.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
					btn_roilarge
					.setBackgroundResource(R.drawable.btn_default);

					break;

				case R.id.btn_roilarge: // ROI large

					GlobalVars.dopplerParam.roi_size = 2;
					// Large ROI is 95 scan lines wide and its depth span is maxDoppDepth, cast to
					// byte. On overflow it moves to 32..127, which keeps the width at 95.
					GlobalVars.dopplerParam.roi_end_scanline = (byte) (GlobalVars.dopplerParam.roi_start_scanline + 95);
					GlobalVars.dopplerParam.roi_end_depth = (byte) (GlobalVars.dopplerParam.roi_start_depth+ (byte)GlobalVars.dopplerParam.maxDoppDepth);
					
					if ( (GlobalVars.dopplerParam.roi_end_scanline & 0xff) > 127 || GlobalVars.dopplerParam.roi_end_scanline < GlobalVars.dopplerParam.roi_start_scanline) {
						GlobalVars.dopplerParam.roi_end_scanline = 127;
						GlobalVars.dopplerParam.roi_start_scanline = 32;
					}

					int depth2 = (int) GlobalVars.depth * 10;
					if (GlobalVars.dopplerParam.roi_end_depth > depth2) {
						int depthGap = GlobalVars.dopplerParam.roi_end_depth - depth2;
						GlobalVars.dopplerParam.roi_start_depth = 
							(byte) (GlobalVars.dopplerParam.roi_start_depth - depthGap);
						GlobalVars.dopplerParam.roi_end_depth = (byte) depth2;
						
					}
					Log.e("PacketRecv","btn_roilarge  sl:"+(GlobalVars.dopplerParam.roi_start_scanline&0xff));
					Log.e("PacketRecv","btn_roilarge  el:"+(GlobalVars.dopplerParam.roi_end_scanline&0xff));
					Log.e("PacketRecv","btn_roilarge  sd:"+(GlobalVars.dopplerParam.roi_start_depth&0xff));
					Log.e("PacketRecv","btn_roilarge  ed:"+(GlobalVars.dopplerParam.roi_end_depth&0xff));
					
					GlobalVars.dopplerParam.df_table_sample_index = 3;
					GlobalVars.dopplerParam.df_table_depth_index = 5;

					btn_roinorm
					.setBackgroundResource(R.drawable.btn_default);
					btn_roilarge
					.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
					break;
					
					
				case R.id.btn_doppreset:

					// Reset replaces the whole parameter object. isDoppler is set back to true so
					// Doppler stays on, and steering is forced to left (1).
					GlobalVars.dopplerParam = new DopplerParam();
					
					GlobalVars.dopplerParam.isDoppler =true;// Doppler On/Off
					
					swch_intert.setChecked(GlobalVars.dopplerParam.dopplerInvert);
					
					GlobalVars.dopplerParam.steer_degree = 1;
					btn_stleft.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
					btn_stcenter.setBackgroundResource(R.drawable.btn_default);
					btn_stright.setBackgroundResource(R.drawable.btn_default);
					CheckSteer();
					
					// Runs before the ROI ends are derived, because the ends are computed from the
					// start values present afterwards.
					CheckDopplerDepth((int) GlobalVars.depth);

					GlobalVars.dopplerParam.roi_size = 1;

					GlobalVars.dopplerParam.roi_end_scanline = (byte) (GlobalVars.dopplerParam.roi_start_scanline + 47);
					GlobalVars.dopplerParam.roi_end_depth = (byte) (GlobalVars.dopplerParam.roi_start_depth+20);

					if ( (GlobalVars.dopplerParam.roi_end_scanline & 0xff) > 127 || GlobalVars.dopplerParam.roi_end_scanline < GlobalVars.dopplerParam.roi_start_scanline) {
						GlobalVars.dopplerParam.roi_end_scanline = 127;
						GlobalVars.dopplerParam.roi_start_scanline = 80;
					}

					int depthd = (int) GlobalVars.depth * 10;
					if (GlobalVars.dopplerParam.roi_end_depth > depthd) {
						int depthGap = GlobalVars.dopplerParam.roi_end_depth - depthd;
						GlobalVars.dopplerParam.roi_start_depth = 
							(byte) (GlobalVars.dopplerParam.roi_start_depth - depthGap);
						GlobalVars.dopplerParam.roi_end_depth = (byte) depthd;
					}

					GlobalVars.dopplerParam.df_table_sample_index = 4;
					GlobalVars.dopplerParam.df_table_depth_index = 3;
										
					Log.e("PacketRecv","btn_roinorm  sl:"+(GlobalVars.dopplerParam.roi_start_scanline&0xff));
					Log.e("PacketRecv","btn_roinorm  el:"+(GlobalVars.dopplerParam.roi_end_scanline&0xff));
					Log.e("PacketRecv","btn_roinorm  sd:"+(GlobalVars.dopplerParam.roi_start_depth&0xff));
					Log.e("PacketRecv","btn_roinorm  ed:"+(GlobalVars.dopplerParam.roi_end_depth&0xff));

					
					btn_roinorm.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
					btn_roilarge.setBackgroundResource(R.drawable.btn_default);
					
					GlobalVars.jni.setDopplerParams(GlobalVars.dopplerParam.roix, GlobalVars.dopplerParam.roiy, GlobalVars.dopplerParam.isDoppler, true, GlobalVars.dopplerParam.steer_degree);
					
					try {
						// A refresh failure is only printed, so the parameter packets are still
						// sent.
						mScanImageView.refresh();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// The parameter packet is sent first. Then, 30 ms later, a focal length at the
					// middle of the ROI depth is sent, on a separate thread so the sleep does not
					// block the click handler.
					Thread th = new Thread() {
						public void run() {
							super.run();
							try {
								Packet packet = new Packet();
								packet.WriteDopplerParam();
								GlobalVars.controlSocket.SendData(packet
										.toByte());
								sleep(30);
								// focal length at the middle of the ROI depth range
								int rois = (GlobalVars.dopplerParam.roi_start_depth & 0xff);
								int roie = (GlobalVars.dopplerParam.roi_end_depth & 0xff);
								
								// The ROI depth is held in tenths of depth units, so this takes
								// the midpoint, divides by 10 and adds 0.5, which rounds once the
								// short cast truncates. For an ROI of 40..60: 50 → 5.0 → 5.5 → 5.
								float focal = (float) (rois + ((roie - rois) / 2.0f));
								focal = (float) (focal / 10.0f);
								focal = (float) (focal + 0.5f);
								// The focal length is kept within 1..depth-1. With depth 6, a
								// value of 6.2 becomes 5.
								if (focal <= 0.0f) {
									focal = 1.0f;
								} else if (focal >= GlobalVars.depth) {
									focal = (int) GlobalVars.depth - 1;
								}
								Packet packet2 = new Packet();
								packet2.WriteFocalLength((short) focal);
								GlobalVars.controlSocket
										.SendData(packet2.toByte());
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						}
					};
					th.start();

					break;
					
				case R.id.bth_right:
					// Steps by one raw unit. The display is the percent of 255, so one step may
					// not change the shown number.
					if(GlobalVars.dopplerParam.app_b_threashold >0 && GlobalVars.dopplerParam.app_b_threashold< 255)
					{
						GlobalVars.dopplerParam.app_b_threashold += 1;
					}
					seek_bth.setProgress(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.app_b_threashold));
					txt_bth.setText(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.app_b_threashold) + "%");
					break;
					
				case R.id.bth_left:
					if(GlobalVars.dopplerParam.app_b_threashold >0 && GlobalVars.dopplerParam.app_b_threashold< 255)
					{
						GlobalVars.dopplerParam.app_b_threashold -= 1;
					}
					seek_bth.setProgress(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.app_b_threashold));
					txt_bth.setText(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.app_b_threashold) + "%");
					break;
					
				case R.id.cth_right:
					// c_mode_threashold is a byte, so it is read with & 0xff. Values above 127 are
					// stored as negatives.
					if((GlobalVars.dopplerParam.c_mode_threashold &0xff) >0 && (GlobalVars.dopplerParam.c_mode_threashold &0xff) < 255)
					{
						GlobalVars.dopplerParam.c_mode_threashold+= 1;
					}
					seek_cth.setProgress(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.c_mode_threashold & 0xff));
					txt_cth.setText(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.c_mode_threashold & 0xff) + "%");
					
					break;
					
				case R.id.cth_left:
					if((GlobalVars.dopplerParam.c_mode_threashold &0xff) >0 && (GlobalVars.dopplerParam.c_mode_threashold &0xff) < 255)
					{
						GlobalVars.dopplerParam.c_mode_threashold -= 1;
					}
					seek_cth.setProgress(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.c_mode_threashold & 0xff));
					txt_cth.setText(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.c_mode_threashold & 0xff) + "%");
					
					break;
					
				case R.id.cgain_right:
					// The step applies only while the unsigned value is strictly between 0 and
					// 255. The seek bar and text show it as a percent of 255, and the new gain is
					// sent on its own before the shared parameter packet below.
					if( (GlobalVars.dopplerParam.cgain& 0xff) > 0 && (GlobalVars.dopplerParam.cgain & 0xff) < 255 )
					{
						GlobalVars.dopplerParam.cgain += 1;
					}
					
					seek_cgain.setProgress(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.cgain & 0xff));
					txt_cgain.setText((GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.cgain & 0xff)) + "%");
					Packet cpacket = new Packet();
					cpacket.WriteCGAIN(GlobalVars.dopplerParam.cgain);
					GlobalVars.controlSocket.SendData(cpacket.toByte());
					break;
					
				case R.id.cgain_left:
					if( (GlobalVars.dopplerParam.cgain& 0xff) > 0 && (GlobalVars.dopplerParam.cgain & 0xff) < 255 )
					{
						GlobalVars.dopplerParam.cgain -= 1;
					}
					
					seek_cgain.setProgress(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.cgain & 0xff));
					txt_cgain.setText((GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.cgain & 0xff)) + "%");
					Packet cpacket2 = new Packet();
					cpacket2.WriteCGAIN(GlobalVars.dopplerParam.cgain);
					GlobalVars.controlSocket.SendData(cpacket2.toByte());
					break;
				}

				// Every click, including reset and the cgain steps, ends by sending the full
				// parameter packet and posting message 3. Reset has also sent its own copy from
				// the thread above.
				Packet packet = new Packet();
				packet.WriteDopplerParam();
				GlobalVars.controlSocket.SendData(packet.toByte());
				GlobalVars.scanHanlder.sendEmptyMessage(3);
			}
		};

		btn_stleft = (Button) findViewById(R.id.btn_stleft);
		btn_stcenter = (Button) findViewById(R.id.btn_stcenter);
		btn_stright = (Button) findViewById(R.id.btn_stright);
		btn_roinorm = (Button) findViewById(R.id.btn_roinorm);
		btn_roilarge = (Button) findViewById(R.id.btn_roilarge);

		btn_stleft.setOnClickListener(dopplerClick);
		btn_stcenter.setOnClickListener(dopplerClick);
		btn_stright.setOnClickListener(dopplerClick);
		btn_roinorm.setOnClickListener(dopplerClick);

		btn_roilarge.setOnClickListener(dopplerClick);
		// Large ROI starts disabled and dimmed, so its click case runs only once the button is
		// enabled.
		btn_roilarge.setEnabled(false);
		btn_roilarge.setAlpha(0.5f);

		btn_doppreset = (Button) findViewById(R.id.btn_doppreset);

		btn_doppreset.setOnClickListener(dopplerClick);

		
		seek_cprf = (SeekBar) findViewById(R.id.seek_cprf);
		seek_bprf = (SeekBar) findViewById(R.id.seek_bprf);
		seek_bth = (SeekBar) findViewById(R.id.seek_bth);
		seek_cth = (SeekBar) findViewById(R.id.seek_cth);
		
		txt_cprf = (TextView) findViewById(R.id.txt_cprf);
		txt_bprf = (TextView) findViewById(R.id.txt_bprf);
		txt_bth = (TextView) findViewById(R.id.txt_bth);
		txt_cth = (TextView) findViewById(R.id.txt_cth);

		seek_cgain = (SeekBar) findViewById(R.id.seek_cgain);
		txt_cgain = (TextView) findViewById(R.id.txt_cgain);

		seek_cgain.setMax(100);
		// The PRF bar has only three stops, 0..2, which match the cases in the listeners.
		seek_cprf.setMax(2);
		seek_bprf.setMax(1000);
		seek_bth.setMax(100);
		seek_cth.setMax(100);
		
		// Restores the label and position from seek_c_mode_prf. Any value outside 0..2 leaves both
		// untouched.
		switch(GlobalVars.dopplerParam.seek_c_mode_prf)
		{
		case 0:
			txt_cprf.setText("1 KHz");
			seek_cprf.setProgress(0);
			break;
		case 1:
			txt_cprf.setText("2.5 KHz");
			seek_cprf.setProgress(1);
			break;
		case 2:
			txt_cprf.setText("5 KHz");
			seek_cprf.setProgress(2);
			break;
		}
		
		txt_bprf.setText(""+GlobalVars.dopplerParam.b_mode_prf);
		seek_bprf.setProgress(GlobalVars.dopplerParam.b_mode_prf);

		
		
		txt_bth.setText(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.app_b_threashold) + "%");
		txt_cth.setText(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.c_mode_threashold & 0xff) + "%");
		seek_bth.setProgress(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.app_b_threashold));
		seek_cth.setProgress(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.c_mode_threashold& 0xff));
	
		seek_cgain.setProgress(GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.cgain & 0xff));
		txt_cgain.setText((GlobalVars.GetValToPer(255, GlobalVars.dopplerParam.cgain & 0xff)) + "%");

		// progress 0 ~ 100
		// value 0 ~ 255
		SeekBar.OnSeekBarChangeListener seek_listen = new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			
				switch(seekBar.getId())
				{
				case R.id.seek_cprf:
					switch(seekBar.getProgress())
					{
					case 0://prf 1 KHz
						txt_cprf.setText("1 KHz");
						// The stored value is the inverse of the label: 1000 × 1 kHz = 400 × 2.5
						// kHz = 200 × 5 kHz = 10^6.
						GlobalVars.dopplerParam.c_mode_prf = 1000;
						break;
					case 1://prf 2.5 KHz
						txt_cprf.setText("2.5 KHz");
						GlobalVars.dopplerParam.c_mode_prf = 400;
						break;
					case 2://prf 5KHz
						txt_cprf.setText("5 KHz");
						GlobalVars.dopplerParam.c_mode_prf = 200;
						break;
					}
					
					Packet packet = new Packet();
					packet.WriteDopplerParam();
					GlobalVars.controlSocket.SendData(packet.toByte());
					break;
					
				case R.id.seek_bprf:
					
					Packet packet2 = new Packet();
					packet2.WriteDopplerParam();
					GlobalVars.controlSocket.SendData(packet2.toByte());
					
					
					break;
					
				case R.id.seek_cth:
				
					Packet packet3 = new Packet();
					packet3.WriteDopplerParam();
					GlobalVars.controlSocket.SendData(packet3.toByte());
					break;
					
				case R.id.seek_cgain:
					
					Packet packet4 = new Packet();
					// Gain has its own packet, as the cgain step buttons also use.
					packet4.WriteCGAIN(GlobalVars.dopplerParam.cgain);
					GlobalVars.controlSocket.SendData(packet4.toByte());
					break;
				}
				
				GlobalVars.scanHanlder.sendEmptyMessage(3);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				switch(seekBar.getId())
				{
				case R.id.seek_cprf:
					// Each case posts message 3 itself and then returns, so the shared post at the
					// end of this method is skipped for the PRF bar. seek_c_mode_prf is stored
					// here so setDopplerUI can restore the bar position.
					switch(progress)
					{
					case 0:
						txt_cprf.setText("1 KHz");
						GlobalVars.dopplerParam.c_mode_prf = 1000;
						GlobalVars.dopplerParam.seek_c_mode_prf = 0;
						GlobalVars.scanHanlder.sendEmptyMessage(3);
						break;
					case 1:
						txt_cprf.setText("2.5 KHz");
						GlobalVars.dopplerParam.c_mode_prf = 400;
						GlobalVars.dopplerParam.seek_c_mode_prf = 1;
						GlobalVars.scanHanlder.sendEmptyMessage(3);
						
						break;
					case 2:
						txt_cprf.setText("5 KHz");
						GlobalVars.dopplerParam.c_mode_prf = 200;
						GlobalVars.dopplerParam.seek_c_mode_prf = 2;
						GlobalVars.scanHanlder.sendEmptyMessage(3);
						break;
					default:
						GlobalVars.scanHanlder.sendEmptyMessage(3);
						break;
					}				
					
					return;
				case R.id.seek_bprf:
					// bprf is shown and stored raw, not as a percent, within the 0..1000 range set
					// on the bar.
					GlobalVars.dopplerParam.b_mode_prf =  (short)progress;
					txt_bprf.setText(""+progress);
					break;
					
				case R.id.seek_bth:
					
					GlobalVars.dopplerParam.app_b_threashold = GlobalVars.GetPerToVal(255, progress);
					txt_bth.setText((progress) + "%");
					break;
					
					
				case R.id.seek_cth:
					// Seek progress 0..100 is mapped to 0..255 and cast to byte, which is why
					// readers mask with 0xff.
					GlobalVars.dopplerParam.c_mode_threashold = (byte)GlobalVars.GetPerToVal(255, progress);
					txt_cth.setText((progress) + "%");
					break;
					
				case R.id.seek_cgain:
					GlobalVars.dopplerParam.cgain =(byte) GlobalVars.GetPerToVal(255, progress);
					
					txt_cgain.setText(progress+"%");
					break;
				}
				
				 GlobalVars.scanHanlder.sendEmptyMessage(3);
				
			}
		};
		
		// The listeners are attached only after every seek bar has its restored progress, so the
		// restore above neither writes values back through GetPerToVal nor posts message 3.
		seek_cprf.setOnSeekBarChangeListener(seek_listen);
		seek_bprf.setOnSeekBarChangeListener(seek_listen);
		seek_bth.setOnSeekBarChangeListener(seek_listen);
		seek_cth.setOnSeekBarChangeListener(seek_listen);
		seek_cgain.setOnSeekBarChangeListener(seek_listen);
		
		
		// Steer codes: 1 is left, 0 is center, 2 is right, the same as the click cases.
		switch (GlobalVars.dopplerParam.steer_degree) {
		case 0:
			btn_stleft.setBackgroundResource(R.drawable.btn_default);
			btn_stcenter.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
			btn_stright.setBackgroundResource(R.drawable.btn_default);
			
			break;
		case 1:
			btn_stleft.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
			btn_stcenter.setBackgroundResource(R.drawable.btn_default);
			btn_stright.setBackgroundResource(R.drawable.btn_default);
			break;
		case 2:
			btn_stleft.setBackgroundResource(R.drawable.btn_default);
			btn_stcenter.setBackgroundResource(R.drawable.btn_default);
			btn_stright.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
			break;
		}
		
		bth_left = (ImageButton) findViewById(R.id.bth_left);
		bth_right = (ImageButton) findViewById(R.id.bth_right);
		bth_left.setOnClickListener(dopplerClick);
		bth_right.setOnClickListener(dopplerClick);
		
		cth_left = (ImageButton) findViewById(R.id.cth_left);
		cth_right = (ImageButton) findViewById(R.id.cth_right);
		cth_left.setOnClickListener(dopplerClick);
		cth_right.setOnClickListener(dopplerClick);
		
		cgain_left = (ImageButton) findViewById(R.id.cgain_left);
		cgain_right = (ImageButton) findViewById(R.id.cgain_right);
		cgain_left.setOnClickListener(dopplerClick);
		cgain_right.setOnClickListener(dopplerClick);
		
		// Each call resets the ROI to normal size regardless of the saved roi_size, with the same
		// clamp as the normal ROI button.
		CheckDopplerDepth((int) GlobalVars.depth);

		GlobalVars.dopplerParam.roi_size = 1;
		GlobalVars.dopplerParam.roi_end_scanline = (byte) (GlobalVars.dopplerParam.roi_start_scanline + 47);
		GlobalVars.dopplerParam.roi_end_depth = (byte) (GlobalVars.dopplerParam.roi_start_depth+20);

		if ((GlobalVars.dopplerParam.roi_end_scanline & 0xff) > 127 || GlobalVars.dopplerParam.roi_end_scanline < GlobalVars.dopplerParam.roi_start_scanline) {
			GlobalVars.dopplerParam.roi_end_scanline = 127;
			GlobalVars.dopplerParam.roi_start_scanline = 80;
		}

		int depth = (int) GlobalVars.depth * 10;
		if (GlobalVars.dopplerParam.roi_end_depth > depth) {
			int depthGap = GlobalVars.dopplerParam.roi_end_depth - depth;
			GlobalVars.dopplerParam.roi_start_depth = 
				(byte) (GlobalVars.dopplerParam.roi_start_depth - depthGap);
			GlobalVars.dopplerParam.roi_end_depth = (byte) depth;
		}

		GlobalVars.dopplerParam.df_table_sample_index = 4;
		GlobalVars.dopplerParam.df_table_depth_index = 3;
		
		
		Log.e("PacketRecv","btn_roinorm  sl:"+(GlobalVars.dopplerParam.roi_start_scanline&0xff));
		Log.e("PacketRecv","btn_roinorm  el:"+(GlobalVars.dopplerParam.roi_end_scanline&0xff));
		Log.e("PacketRecv","btn_roinorm  sd:"+(GlobalVars.dopplerParam.roi_start_depth&0xff));
		Log.e("PacketRecv","btn_roinorm  ed:"+(GlobalVars.dopplerParam.roi_end_depth&0xff));

		
		
		
		btn_roinorm.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
		btn_roilarge.setBackgroundResource(R.drawable.btn_default);
		
		if(GlobalVars.dopplerParam.isDoppler)
		{
			// ly_dummy and ly_doppler are never assigned here, so they must be set before this
			// method runs with isDoppler true.
			ly_dummy.setVisibility(View.VISIBLE);
			ly_doppler.setVisibility(View.VISIBLE);
			btn_doppler.setBackgroundResource(R.drawable.btn_popup_pressed);
		}
	}
}
