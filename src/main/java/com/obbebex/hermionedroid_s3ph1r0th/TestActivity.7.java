package com.obbebex.hermionedroid_s3ph1r0th;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.socket.ControlPacketListener;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.widget.TestScanView;

public class TestActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, DataPacketListener, ControlPacketListener {


    /*base Imagescanview*/
    private TestScanView mScanImageView;
    /*linearlayout, progress*/
    LinearLayout ly_progress;
    /*seekbars*/
    SeekBar vseek_bar, section1, section2, section3, section4, seek_rewind;
    /*textviews*/
    TextView txt_sec1, txt_sec2, txt_sec3, txt_sec4, txt_title, txt_drange, txt_seek;
    /*views*/
    LineView mLineView;
    ScaleView mScaleView;
    FrameLayout line_ly;
    SideRuler mSideRuler;
    /*dialog*/
    Dialog InitDlg;
    /*linearlayouts*/
    LinearLayout ly_clear, ly_drange, ly_tgc, ly_mesure;
    /*imagebuttons*/
    ImageButton btn_tgc, btn_drange, btn_record, btn_clear, btn_snapshot, btn_Mesure;
    /*buttons*/
    Button  btn_Text, btn_line_Angle, btn_line_Add, btn_rewind, btn_circle_add, btn_live, btn_doppler,btn_preset;
    /*direction images*/
    ImageView img_dir_clear, img_dir_snapshot, img_dir_measure;
    /*function flags*/
    boolean isLive = true, isSnapshot = false, isFirst = true;
    public boolean isFreeze = false , isFreezeFirst = false;
    boolean isTGC = false, isMesure = false, isDR = false,isRecording = false;


    /**
     * Switches the screen into freeze mode. The frame counter is set and the view rewound to the
     * last frame only when isFreezeBtn is true.
     */
    public void setFreeze(boolean isFreezeBtn) {
        // Any exception abandons the remaining steps and is only printed, so the screen may be
        // left half switched.
        try {

            if (InitDlg != null) {
                InitDlg.dismiss();
                InitDlg = null;
            }
            if (txt_title != null)
                txt_title.setText(getString(R.string.BTN_FREEZE));
            GlobalVars.isLive = false;
            isLive = false;
            isFirst = false;
            mLineView.setDraw(true);
            // setLive sets this, so only the first freeze after going live jumps the rewind bar to
            // its last position.
            if(isFreezeFirst) {
            	Log.e("TimeCheck", "isFreezeFirst : " + seek_rewind.getMax());
                isFreezeFirst = false;
                seek_rewind.setProgress(seek_rewind.getMax());
            }
            if (btn_doppler != null) {
                btn_doppler.setEnabled(false);
                btn_doppler.setAlpha(0.5f);
            }
            
            if(GlobalVars.isRecording){
                if(GlobalVars.fileCacheItem != null){
                    synchronized (GlobalVars.fileCacheItem) {
                        // The flag is cleared and recording stopped while holding the cache item's
                        // lock, so code synchronized on the same item sees both changes together.
                        GlobalVars.isRecording = false;

                        btn_record.setImageResource(R.drawable.btn_record);
                        RecordStop(0);
                    }
                }
                // Cleared again here so recording ends even when there is no cache item to lock.
                GlobalVars.isRecording = false;
            }


            // Pairs with restoreVars in setLive, which brings these settings back when scanning
            // resumes.
            GlobalVars.backupVars();

            ly_progress.setVisibility(View.VISIBLE);

            seek_rewind.setVisibility(View.VISIBLE);
            txt_seek.setVisibility(View.VISIBLE);
            if(isFreezeBtn) {
                // Progress is zero-based, so the label counts from 1. With a max of 99 it reads
                // "100/100" and the view rewinds to the newest frame.
                txt_seek.setText((seek_rewind.getMax() + 1) + "/" + (seek_rewind.getMax() + 1));
                RewindSeek(seek_rewind.getMax());
            }
            scanHanlder.sendEmptyMessage(14);
            isFreeze = true;
            mScanImageView.setFreeze(true);

            btn_live.setText(getString(R.string.BTN_LIVE));
            btn_rewind.setVisibility(View.GONE);
            ly_progress.bringToFront();

            btn_Mesure.setVisibility(View.VISIBLE);
            btn_clear.setVisibility(View.VISIBLE);
            btn_record.setVisibility(View.GONE);

            if (GlobalVars.devType != 2) {
                btn_preset.setVisibility(View.GONE);
            }
            HideLayout();
            SetEnable(false);

            // Runs after HideLayout and SetEnable so this device type's button layout overrides
            // theirs.
            if (GlobalVars.devType == 2) {
                btn_clear.setVisibility(View.VISIBLE);
                btn_Mesure.setVisibility(View.VISIBLE);
                btn_record.setVisibility(View.GONE);
                btn_snapshot.setVisibility(View.VISIBLE);
                btn_tgc.setVisibility(View.GONE);
                ly_tgc.setVisibility(View.GONE);
                isDR = false;
                ly_drange.setVisibility(View.GONE);
                btn_drange.setImageResource(R.drawable.btn_dr);
                btn_drange.setVisibility(View.GONE);
                isTGC = false;
                btn_tgc.setImageResource(R.drawable.btn_tgc);
                line_ly.setVisibility(View.VISIBLE);
                img_dir_measure.setX(btn_Mesure.getX() + btn_Mesure.getWidth() / 2 - img_dir_measure.getWidth() / 2);
                img_dir_clear.setX(btn_clear.getX() + btn_clear.getWidth() / 2);
                img_dir_snapshot.setX(btn_snapshot.getX() + btn_snapshot.getWidth() / 2);

                // Posting runs this after messages already queued on the UI thread, so the button
                // stays hidden even if earlier queued work shows it again.
                btn_tgc.post(new Runnable(){
                    @Override
                    public void run() {
                        btn_tgc.setVisibility(View.GONE);
                    }
                });

                btn_drange.post(new Runnable() {
                    @Override
                    public void run() {
                        btn_drange.setVisibility(View.GONE);
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns to live scanning, restoring the settings backed up on freeze and reapplying them to
     * the controls.
     */
    public void setLive() {

        GlobalVars.setFilterSetting(GlobalVars.filteridx);
        // Doppler drawing is switched off only when coming back from a freeze.
        if (isFreeze) GlobalVars.jni.setDrawDoppler(false);
        mScaleView.isDrawDopplerColor = GlobalVars.dopplerParam.isDoppler;
        isLive = true;
        txt_title.setText(getString(R.string.BTN_LIVE));
        if (btn_doppler != null) {
            btn_doppler.setEnabled(true);
            btn_doppler.setAlpha(1.0f);
        }
        GlobalVars.restoreVars();
        setMarkerPosition();
        mLineView.setDraw(false);
        mLineView.DeleteAll(false);
        mLineView.invalidate();

        Log.e("TimeCheck", "Pname:" + GlobalVars.patientInfo.getName());
        Log.e("TimeCheck", "SetLive  lines:" + GlobalVars.lines + "  samples:" + GlobalVars.samples);
        // clamp focal length and depth to the probe's range
        switch (GlobalVars.probetype) {
            // Probe 0 only has its minimums raised, and probes 1 and 2 only have their maximums
            // capped. Other probe types are left as they are.
            case 0:
                if (GlobalVars.fl < 2) GlobalVars.fl = 2;
                if (GlobalVars.depth < 4.0) GlobalVars.depth = 4.0;
                break;
            case 1:
                if (GlobalVars.fl > 8) GlobalVars.fl = 8;
                if (GlobalVars.depth > 10.0) GlobalVars.depth = 10.0;
                break;
            case 2:
                if (GlobalVars.fl > 12) GlobalVars.fl = 12;
                if (GlobalVars.depth > 14.0) GlobalVars.depth = 14.0;
                break;
        }

        // FL , Depth Setting.
        mSideRuler.setFL(GlobalVars.fl);
        // setDp takes an int, and the cast truncates, so 7.5 becomes 7.
        mSideRuler.setDp((int) GlobalVars.depth);

        //tgc setting
        section1.setProgress(GlobalVars.tgc[0]);
        section2.setProgress(GlobalVars.tgc[1]);
        section3.setProgress(GlobalVars.tgc[2]);
        section4.setProgress(GlobalVars.tgc[3]);
        txt_sec1.setText(GlobalVars.tgc[0] + "%");
        txt_sec2.setText(GlobalVars.tgc[1] + "%");
        txt_sec3.setText(GlobalVars.tgc[2] + "%");
        txt_sec4.setText(GlobalVars.tgc[3] + "%");
        //drange setting
        vseek_bar.setProgress((GlobalVars.dr - 30) / 6);
        txt_drange.setText(GlobalVars.dr + "db");
        //freeze layout
        txt_seek.setVisibility(View.INVISIBLE);
        seek_rewind.setVisibility(View.INVISIBLE);
        ly_progress.setVisibility(View.GONE);
        isFreeze = false;
        mScanImageView.setFreeze(false);
        GlobalVars.isLive = true;
        // Makes the next freeze snap the rewind bar to the newest frame.
        isFreezeFirst = true;

        btn_live.setText(getString(R.string.BTN_FREEZE));
        mLineView.AddCancel();
        btn_line_Add.setBackgroundResource(R.drawable.btn_pop);
        btn_line_Angle.setBackgroundResource(R.drawable.btn_popup);

        btn_circle_add.setBackgroundResource(R.drawable.btn_pop);
        btn_Text.setBackgroundResource(R.drawable.btn_pop);
        line_ly.setVisibility(View.VISIBLE);
        btn_Mesure.setImageResource(R.drawable.btn_measure);
        btn_clear.setImageResource(R.drawable.btn_c);
        btn_snapshot.setImageResource(R.drawable.btn_camera);
        btn_rewind.setVisibility(View.GONE);

        HideLayout();
        SetEnable(true);
        // Must follow HideLayout and SetEnable so these visibilities are the final ones.
        if (GlobalVars.devType == 2) {
            btn_Mesure.setVisibility(View.GONE);
            btn_record.setVisibility(View.VISIBLE);
            btn_snapshot.setVisibility(View.GONE);
            btn_tgc.setVisibility(View.VISIBLE);
            ly_mesure.setVisibility(View.GONE);
            ly_clear.setVisibility(View.GONE);
            btn_clear.setVisibility(View.GONE);
            isSnapshot = false;
            btn_drange.setVisibility(View.VISIBLE);
            line_ly.setVisibility(View.VISIBLE);
            isMesure = false;
            btn_Mesure.setImageResource(R.drawable.btn_measure);
            btn_clear.setImageResource(R.drawable.btn_c);
            btn_snapshot.setImageResource(R.drawable.btn_camera);
        }

    }

    public void btn_disable() {
        btn_record.setEnabled(false);
    }
    public void btn_enable(){
        btn_record.setEnabled(true);
    }

}
