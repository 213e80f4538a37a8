package com.obbebex.hermionedroid_s3ph1r0th;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.socket.ControlPacketListener;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.socket.packets.Packet;
import com.obbebex.android.hermione.utils.Log;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Frozen frames are replayed through RewindSeek. Preset changes are pushed to the device over
 * GlobalVars.controlSocket.
 */
public class TestActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, DataPacketListener, ControlPacketListener {
    public static Context ctx;
    ScaleView mScaleView;
    LineView mLineView;
    SeekBar seek_bright;
    TextView txt_bright;
    SeekBar seek_contrast;
    TextView txt_contrast;
    LinearLayout ly_preset;
    SeekBar vseek_bar;
    SideRuler mSideRuler;

    RadioButton rdo_general;
    RadioButton rdo_ob;
    RadioButton rdo_gy;
    View.OnClickListener rdoUserListener;
    Button rdo_user1;
    Button rdo_user2;
    Button rdo_user3;
    Button rdo_user4;
    Button rdo_user5;
    Button rdo_common;
    Button btn_save_preset;

    SeekBar seek_gain;
    TextView txt_gain;

    SeekBar section1;
    SeekBar section2;
    SeekBar section3;
    SeekBar section4;
    TextView txt_sec1;
    TextView txt_sec2;
    TextView txt_sec3;
    TextView txt_sec4;
    TextView txt_drange;
    Button btn_gamma0;
    Button btn_gamma1;
    Button btn_gamma2;
    Button btn_gamma3;

    Dialog adlg;
    PagerAdapter mPagerAdapter;
    SeekBar seek_rewind;
    View.OnClickListener rdoTypeListener;
    public boolean isFreeze = false;

    /**
     * Wires the preset panel inside ly_preset. The gamma buttons and the other widgets used by the
     * listeners must already be bound before any click arrives.
     */
    public void SetPresetUI() {
        // Listeners.
        rdoUserListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	int old_cur_user_idx = GlobalVars.curr_preset_user;
                // An unlisted view id leaves curr_preset_user unchanged, and the previous preset
                // is reloaded.
                switch (v.getId()) {
                case R.id.rdo_common:
                	GlobalVars.curr_preset_user = 0;
                    break;
                case R.id.rdo_user1:
                	GlobalVars.curr_preset_user = 1;
                    break;
                case R.id.rdo_user2:
                	GlobalVars.curr_preset_user = 2;
                    break;
                case R.id.rdo_user3:
                	GlobalVars.curr_preset_user = 3;
                    break;
                case R.id.rdo_user4:
                	GlobalVars.curr_preset_user = 4;
                    break;
                case R.id.rdo_user5:
                	GlobalVars.curr_preset_user = 5;
                    break;
                }
                // Index 0 is the common preset and 1..5 are the user slots. Each list for the
                // current probe type and application needs at least six entries.
                final UserPreset preset = GlobalVars.arrPreset.get(GlobalVars.probetype).get(GlobalVars.curr_preset_app).get(GlobalVars.curr_preset_user);
                Toast.makeText(ctx, "Preset " + preset.name + " selected.", Toast.LENGTH_SHORT).show();
                // The filter setting is reapplied before the brightness and contrast widgets are
                // read back, so they show the selected preset's values.
                GlobalVars.setFilterSetting(GlobalVars.filteridx);
                HideLayout();
                seek_bright.setProgress(GlobalVars.GetBrightProgress());
                txt_bright.setText(GlobalVars.GetBrightString());
                seek_contrast.setProgress(GlobalVars.GetContrastProgress());
                txt_contrast.setText(GlobalVars.GetContrastString());
                // Device type 2 has no gain or gamma widgets here. The pager adapter refreshes its
                // views instead.
                if (GlobalVars.devType != 2) {
                	// Gain is on a 0..255 scale and is shown as a truncated percent. For example,
                	// gain 128 gives 50.19, shown as 50%.
                	float per = (GlobalVars.gain / 255.0f) * 100;
	                seek_gain.setProgress((int)per);
	                txt_gain.setText(String.valueOf(((int)per)) + "%");
                	controlHander.sendEmptyMessage(55);
	                switch (GlobalVars.graymapid) {
	                case 0:
	                    btn_gamma0.setBackgroundResource(R.drawable.btn01_pressed);
	                    btn_gamma1.setBackgroundResource(R.drawable.btn_default);
	                    btn_gamma2.setBackgroundResource(R.drawable.btn_default);
	                    btn_gamma3.setBackgroundResource(R.drawable.btn_default);
	                    break;
	                case 1:
	                    btn_gamma0.setBackgroundResource(R.drawable.btn_default);
	                    btn_gamma1.setBackgroundResource(R.drawable.btn01_pressed);
	                    btn_gamma2.setBackgroundResource(R.drawable.btn_default);
	                    btn_gamma3.setBackgroundResource(R.drawable.btn_default);
	                    break;
	                case 2:
	                    btn_gamma0.setBackgroundResource(R.drawable.btn_default);
	                    btn_gamma1.setBackgroundResource(R.drawable.btn_default);
	                    btn_gamma2.setBackgroundResource(R.drawable.btn01_pressed);
	                    btn_gamma3.setBackgroundResource(R.drawable.btn_default);
	                    break;
	                case 3:
	                    btn_gamma0.setBackgroundResource(R.drawable.btn_default);
	                    btn_gamma1.setBackgroundResource(R.drawable.btn_default);
	                    btn_gamma2.setBackgroundResource(R.drawable.btn_default);
	                    btn_gamma3.setBackgroundResource(R.drawable.btn01_pressed);
	                    break;
	                }
                }
                else {
                	mPagerAdapter.ChangeViewStatus();
                }
                
                // send frequency change
                if(GlobalVars.probetype != 0){
                	Packet packet = new Packet();
                	packet.WriteFrequency((byte)GlobalVars.freqIdx);
                	if(GlobalVars.controlSocket != null) {
                		GlobalVars.controlSocket.SendData(packet.toByte());
                	}
                }
                
                // TGC, dynamic range and ruler widgets are only synced once GlobalVars.isReady is
                // set. The current values are backed up before the UI is updated.
                if (GlobalVars.isReady) {
                	GlobalVars.backupVars();
                    section1.setProgress(GlobalVars.tgc[0]);
                    section2.setProgress(GlobalVars.tgc[1]);
                    section3.setProgress(GlobalVars.tgc[2]);
                    section4.setProgress(GlobalVars.tgc[3]);
                    txt_sec1.setText(GlobalVars.tgc[0] + "%");
                    txt_sec2.setText(GlobalVars.tgc[1] + "%");
                    txt_sec3.setText(GlobalVars.tgc[2] + "%");
                    txt_sec4.setText(GlobalVars.tgc[3] + "%");

                    // Dynamic range maps to slider steps of 6 dB starting at 30, with integer
                    // division. For example, dr 60 gives progress 5, and dr 63 also gives 5.
                    vseek_bar.setProgress(((int) GlobalVars.dr - 30) / 6);
                    txt_drange.setText(GlobalVars.dr + "db");
                    mSideRuler.setFL(GlobalVars.fl);
                    mSideRuler.setDp((int) GlobalVars.depth);
                    
                    //control packet send
					Packet packet = new Packet();
					// The device settings go out after the local values are applied, so the packet
					// carries the new preset.
					packet.WriteDevSetting();
					if(GlobalVars.controlSocket != null) {
						GlobalVars.controlSocket.SendData(packet.toByte());
	                }
                    scanHanlder.sendEmptyMessage(3);
                }
            }
        };
        
        rdoTypeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// These three messages are posted in this order each time an application type is
				// picked.
				scanHanlder.sendEmptyMessage(3);
				scanHanlder.sendEmptyMessage(13000);
				scanHanlder.sendEmptyMessage(12352);
				seek_bright.setProgress(GlobalVars.GetBrightProgress());
				txt_bright.setText(GlobalVars.GetBrightString());
				seek_contrast.setProgress(GlobalVars.GetContrastProgress());
				txt_contrast.setText(GlobalVars.GetContrastString());
			}
		};
		
		View mCursorLayout = ly_preset;
        // Attaching listeners
        btn_save_preset = (Button) mCursorLayout.findViewById(R.id.btn_save_preset);
        btn_save_preset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any save dialog still open is closed first, so only one exists at a time.
                if (adlg != null) {
                    adlg.cancel();
                    adlg = null;
                }

                adlg = new Dialog(ctx);
                adlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                adlg.setContentView(R.layout.dlg_savepreset);
                
                final Button btn_user1 = (Button) adlg.findViewById(R.id.d_btn_user1);
                final Button btn_user2 = (Button) adlg.findViewById(R.id.d_btn_user2);
                final Button btn_user3 = (Button) adlg.findViewById(R.id.d_btn_user3);
                final Button btn_user4 = (Button) adlg.findViewById(R.id.d_btn_user4);
                final Button btn_user5 = (Button) adlg.findViewById(R.id.d_btn_user5);
                // Empty names get a "Preset N" label on the dialog buttons only. The stored names
                // are not changed here.
                ArrayList<UserPreset> arrpreset = GlobalVars.arrPreset.get(GlobalVars.probetype).get(GlobalVars.curr_preset_app);
                String name = arrpreset.get(1).name;
                if (name.equals("")) name = "Preset 1";
                btn_user1.setText("" + name);
                name = arrpreset.get(2).name;
                if (name.equals("")) name = "Preset 2";
                btn_user2.setText("" + name);
                name = arrpreset.get(3).name;
                if (name.equals("")) name = "Preset 3";
                btn_user3.setText("" + name);
                name = arrpreset.get(4).name;
                if (name.equals("")) name = "Preset 4";
                btn_user4.setText("" + name);
                name = arrpreset.get(5).name;
                if (name.equals("")) name = "Preset 5";
                btn_user5.setText("" + name);

                final Button btn_cancel = (Button) adlg.findViewById(R.id.d_btn_cancel);
                
                btn_user1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PresetEdit(1);
                    }
                });
                btn_user2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PresetEdit(2);
                    }
                });
                btn_user3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PresetEdit(3);
                    }
                });
                btn_user4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PresetEdit(4);
                    }
                });
                btn_user5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PresetEdit(5);
                    }
                });

                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adlg.cancel();
                    }
                });

                adlg.setCanceledOnTouchOutside(true);
                adlg.show();
            }
        });

        rdo_user1 = (Button) mCursorLayout.findViewById(R.id.rdo_user1);
        rdo_user2 = (Button) mCursorLayout.findViewById(R.id.rdo_user2);
        rdo_user3 = (Button) mCursorLayout.findViewById(R.id.rdo_user3);
        rdo_user4 = (Button) mCursorLayout.findViewById(R.id.rdo_user4);
        rdo_user5 = (Button) mCursorLayout.findViewById(R.id.rdo_user5);
        rdo_common = (Button) mCursorLayout.findViewById(R.id.rdo_common);

        // Unlike the save dialog, this writes the fallback names back into the presets, so they
        // are persisted on the next save. Slot 0 is always renamed "Default 1".
        ArrayList<UserPreset> arrpreset = GlobalVars.arrPreset.get(GlobalVars.probetype).get(GlobalVars.curr_preset_app);
        String name = arrpreset.get(1).name;
        if (name.equals("")) name = "Preset 1";
        arrpreset.get(1).name = name;
        rdo_user1.setText("" + name);
        name = arrpreset.get(2).name;
        if (name.equals("")) name = "Preset 2";
        arrpreset.get(2).name = name;
        rdo_user2.setText("" + name);
        name = arrpreset.get(3).name;
        if (name.equals("")) name = "Preset 3";
        arrpreset.get(3).name = name;
        rdo_user3.setText("" + name);
        name = arrpreset.get(4).name;
        if (name.equals("")) name = "Preset 4";
        arrpreset.get(4).name = name;
        rdo_user4.setText("" + name);
        name = arrpreset.get(5).name;
        if (name.equals("")) name = "Preset 5";
        arrpreset.get(5).name = name;
        rdo_user5.setText("" + name);
        arrpreset.get(0).name = "Default 1";
        rdo_common.setText("Default 1");

        rdo_general = (RadioButton) mCursorLayout.findViewById(R.id.rdo_gn);
        rdo_ob = (RadioButton) mCursorLayout.findViewById(R.id.rdo_ob);
        rdo_gy = (RadioButton) mCursorLayout.findViewById(R.id.rdo_gy);

        rdo_user1.setOnClickListener(rdoUserListener);
        rdo_user2.setOnClickListener(rdoUserListener);
        rdo_user3.setOnClickListener(rdoUserListener);
        rdo_user4.setOnClickListener(rdoUserListener);
        rdo_user5.setOnClickListener(rdoUserListener);
        rdo_common.setOnClickListener(rdoUserListener);
        rdo_general.setOnClickListener(rdoTypeListener);
        rdo_ob.setOnClickListener(rdoTypeListener);
        rdo_gy.setOnClickListener(rdoTypeListener);

        // The switch has only a default branch, so its body runs for any curr_preset_user value.
        switch (GlobalVars.curr_preset_user) {
         default:
            // Any other application index leaves all three radio buttons as they are.
            switch (GlobalVars.curr_preset_app) {
            case 0:
                rdo_general.setChecked(true);
                rdo_ob.setChecked(false);
                rdo_gy.setChecked(false);
                break;
            case 1:
                rdo_general.setChecked(false);
                rdo_ob.setChecked(true);
                rdo_gy.setChecked(false);
                break;
            case 2:
                rdo_general.setChecked(false);
                rdo_ob.setChecked(false);
                rdo_gy.setChecked(true);
                break;
            }

            // The gray map id selects a fixed gamma and sigmoid pair: 0 gives 1.0/0, 1 gives
            // 1.6/0, 2 gives 2.0/0, and 3 gives 1.5/7.4. Any other id leaves the buttons and the
            // values untouched.
            switch (GlobalVars.graymapid) {
            case 0:
                btn_gamma0.setBackgroundResource(R.drawable.btn01_pressed);
                btn_gamma1.setBackgroundResource(R.drawable.btn_default);
                btn_gamma2.setBackgroundResource(R.drawable.btn_default);
                btn_gamma3.setBackgroundResource(R.drawable.btn_default);
                GlobalVars.graymapid = 0;
                GlobalVars.gamma = 1.0f;
                GlobalVars.sigmoid = 0;
                break;
            case 1:
                btn_gamma0.setBackgroundResource(R.drawable.btn_default);
                btn_gamma1.setBackgroundResource(R.drawable.btn01_pressed);
                btn_gamma2.setBackgroundResource(R.drawable.btn_default);
                btn_gamma3.setBackgroundResource(R.drawable.btn_default);
                GlobalVars.graymapid = 1;
                GlobalVars.gamma = 1.6f;
                GlobalVars.sigmoid = 0;
                break;
            case 2:
                btn_gamma0.setBackgroundResource(R.drawable.btn_default);
                btn_gamma1.setBackgroundResource(R.drawable.btn_default);
                btn_gamma2.setBackgroundResource(R.drawable.btn01_pressed);
                btn_gamma3.setBackgroundResource(R.drawable.btn_default);
                GlobalVars.graymapid = 2;
                GlobalVars.gamma = 2.0f;
                GlobalVars.sigmoid = 0.0f;
                break;
            case 3:
                btn_gamma0.setBackgroundResource(R.drawable.btn_default);
                btn_gamma1.setBackgroundResource(R.drawable.btn_default);
                btn_gamma2.setBackgroundResource(R.drawable.btn_default);
                btn_gamma3.setBackgroundResource(R.drawable.btn01_pressed);
                GlobalVars.graymapid = 3;
                GlobalVars.gamma = 1.5f;
                GlobalVars.sigmoid = 7.4f;
                break;
            }
            break;
        }
    }

    /**
     * Refreshes the user preset labels, then stores every preset of every probe type and
     * application. They are kept as nested JSON arrays (type, then application, then user) under
     * "PresetData" in the "Preset" preferences.
     */
    public void SavePreset() {
        try {
            ArrayList<UserPreset> arrpreset = GlobalVars.arrPreset.get(GlobalVars.probetype).get(GlobalVars.curr_preset_app);
            String name = arrpreset.get(1).name;
            if (name.equals("")) name = "Preset 1";
            rdo_user1.setText("" + name);
            name = arrpreset.get(2).name;
            if (name.equals("")) name = "Preset 2";
            rdo_user2.setText("" + name);
            name = arrpreset.get(3).name;
            if (name.equals("")) name = "Preset 3";
            rdo_user3.setText("" + name);
            name = arrpreset.get(4).name;
            if (name.equals("")) name = "Preset 4";
            rdo_user4.setText("" + name);
            name = arrpreset.get(5).name;
            if (name.equals("")) name = "Preset 5";
            rdo_user5.setText("" + name);
            arrpreset.get(0).name = "Default 1";
            rdo_common.setText("Default 1");
            // If anything throws before commit, nothing is written. The error is only printed.
            SharedPreferences Presetprefs = ctx.getSharedPreferences("Preset", 0);
            SharedPreferences.Editor peditor = Presetprefs.edit();
            JSONArray arrPresetType = new JSONArray();
            for (int i = 0; i < GlobalVars.arrPreset.size(); i++) {
                JSONArray arrPresetApp = new JSONArray();
                for (int j = 0; j < GlobalVars.arrPreset.get(i).size(); j++) {
                    JSONArray arrPresetUser = new JSONArray();
                    for (int k = 0; k < GlobalVars.arrPreset.get(i).get(j).size(); k++) {
                        arrPresetUser.put(GlobalVars.arrPreset.get(i).get(j).get(k).getJsonData());
                    }
                    arrPresetApp.put(arrPresetUser);
                }
                arrPresetType.put(arrPresetApp);
            }
            peditor.putString("PresetData", arrPresetType.toString());
            // commit writes synchronously on the calling thread.
            peditor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a rename dialog for user preset slot idx, expected to be 1..5. Confirming makes that
     * slot the current one and persists all presets.
     */
    public void PresetEdit(final int idx) {
        try {
            final Dialog dlg = new Dialog(ctx);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setContentView(R.layout.dlg_editcancel);

            final InputMethodManager mImm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            
            TextView title = (TextView) dlg.findViewById(R.id.d_txt_title);
            title.setText("Preset Name");
            final EditText edt_name = (EditText) dlg.findViewById(R.id.d_edt_content);
            ArrayList<UserPreset> arrpreset = GlobalVars.arrPreset.get(GlobalVars.probetype).get(GlobalVars.curr_preset_app);
            String name = arrpreset.get(idx).name;
            // An empty stored name is offered as "Preset idx" in the edit field.
            if (name.equals("")) name = "Preset " + idx;
            edt_name.setText(name);

            final Button btn_ok = (Button) dlg.findViewById(R.id.d_btn_ok);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	int old_cur_user = GlobalVars.curr_preset_user;
                	// The slot becomes current before SaveData, so the saved data belongs to the
                	// slot being edited.
                	GlobalVars.curr_preset_user = idx;
                    GlobalVars.arrPreset.get(GlobalVars.probetype).get(GlobalVars.curr_preset_app).get(idx).SaveData("" + edt_name.getText().toString());
                    // save preset preference
                    SavePreset();
                    mImm.hideSoftInputFromWindow(edt_name.getWindowToken(), 0);
                    dlg.dismiss();
                    Toast.makeText(ctx, "Preset " + GlobalVars.arrPreset.get(GlobalVars.probetype).get(GlobalVars.curr_preset_app).get(idx).name + " saved.", Toast.LENGTH_SHORT).show();
                    // A confirmed save also closes the slot chooser that opened this dialog.
                    adlg.cancel();
                }
            });

            final Button btn_cancel = (Button) dlg.findViewById(R.id.d_btn_cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mImm.hideSoftInputFromWindow(edt_name.getWindowToken(), 0);
                    dlg.dismiss();
                }
            });
            dlg.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Defaults to clearing measurement lines on every rewind step.
	 */
	public void RewindSeek(int progress) {
		RewindSeek(progress, true);
	}
    public void RewindSeek(int progress, boolean mesureDel) {
    	// The flag is copied once, so the whole call follows a single freeze state even if the
    	// field changes while it runs.
    	final boolean isFreeze = this.isFreeze;
        try {
            // Rewinding only acts while frozen. Otherwise the call does nothing, not even posting
            // message 3.
            if (isFreeze) {
            	FrameData fdata = getData(progress);
            	boolean isRender = false;
            	// A frame with B-mode data brings its own acquisition settings back into
            	// GlobalVars, so the sliders and ruler match the frame being shown.
            	if(fdata.bdata != null) {
            		GlobalVars.tgc[0] = fdata.tgc1;
            		GlobalVars.tgc[1] = fdata.tgc2;
            		GlobalVars.tgc[2] = fdata.tgc3;
            		GlobalVars.tgc[3] = fdata.tgc4;
            		GlobalVars.dr = fdata.dr;
            		GlobalVars.isReverse = fdata.reverse;
		            if(GlobalVars.depth != fdata.depth) {
		            	// A depth outside 2..20 aborts the whole rewind here. The TGC, dynamic
		            	// range and reverse values above are already overwritten by then, but
		            	// nothing is rendered and message 3 is not posted.
		            	if(fdata.depth < 2 || fdata.depth >= 21) return;
		            	GlobalVars.depth = fdata.depth;
		            }
		            // Focal values outside 1..19 are ignored, and the current GlobalVars.fl is
		            // kept.
		            if(fdata.fl >= 1 && fdata.fl < 20) GlobalVars.fl = fdata.fl;
            		// Measurement lines are cleared only when mesureDel is set, which the
            		// one-argument overload always does.
            		if(mesureDel) mLineView.DeleteAll(false);

        			Log.e("TimeCheck", "imagePacketRecievedByte rewindseek");
            		isRender = true;
            		// The doppler colour overlay of the scale view follows whether this frame
            		// carries colour data.
            		if(fdata.cdata != null) {
		            	mScaleView.isDrawDopplerColor = true;
		            	mScaleView.invalidate();
		            } else {
		            	mScaleView.isDrawDopplerColor = false;
		            	mScaleView.invalidate();
		            }
            		if(progress < seek_rewind.getMax() - 1) {
		            	FrameData Temp = getData(progress + 1);
		            	if(Temp.cdata != null) {
		            	}
		            }
            	}else if(fdata.cdata != null) {
            		isRender = true;
            		if(mesureDel) mLineView.DeleteAll(false);
            	}
            	if(isRender) imagePacketRecievedByte(fdata, 0);
            	// This is posted whenever frozen, even when the frame held neither data block.
            	scanHanlder.sendEmptyMessage(3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
