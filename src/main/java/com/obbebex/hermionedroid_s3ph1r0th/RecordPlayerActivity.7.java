package com.obbebex.hermionedroid_s3ph1r0th;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.utils.SononPreset;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import java.io.IOException;
import java.util.ArrayList;

public class RecordPlayerActivity extends BaseActivity  implements DataPacketListener {

    Spinner spin_preset;
    SpinPresetListADT mPresetAdapter;
    public static Context ctx;

    //Convolution Filter seek bars
    SeekBar seek_py1_h, seek_py1_tw, seek_py1_sw, seek_py1_g, seek_py1_w;
    SeekBar seek_py2_h, seek_py2_tw, seek_py2_sw, seek_py2_g, seek_py2_w;
    SeekBar seek_py3_h, seek_py3_tw, seek_py3_sw, seek_py3_g, seek_py3_w;
    SeekBar seek_lap1024;

    //Convolution Filter textboxes
    TextView txt_py1_h, txt_py1_tw, txt_py1_sw, txt_py1_g, txt_py1_w;
    TextView txt_py2_h, txt_py2_tw, txt_py2_sw, txt_py2_g, txt_py2_w;
    TextView txt_py3_h, txt_py3_tw, txt_py3_sw, txt_py3_g, txt_py3_w;
    TextView txt_lap1024;

    //Checkbox
    CheckBox chk_lap1024, chk_prebnw, chk_postbnw, chk_1024;
    CheckBox chk_is256,chk_is512;

    //Others
    SeekBar seek_bnw, seek_fav;
    TextView txt_bnw,txt_fav;

    //screen recorder
    ToggleButton btn_screc;
    private static int DISPLAY_WIDTH = 720;
    private static int DISPLAY_HEIGHT = 1280;

    //sharing api
    private MediaProjection mMediaProjection;
    private MediaRecorder mMediaRecorder;
    private VirtualDisplay mVirtualDisplay;

    private int mScreenDensity;
    private MediaProjectionCallback mMediaProjectionCallback;

    MediaProjectionManager mProjectionManager;
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    /**
     * Copies the filter values from GlobalVars into the seek bars, their labels and the check
     * boxes. SeekBar clamps each progress to its own range, so a label can show a value the bar
     * does not.
     */
    public void setFilterParams(){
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

        // Concatenating with "" turns the int into text; setText(int) would treat the number as a
        // resource id.
        txt_py1_h.setText(""+GlobalVars.txt_py1_h);
        txt_py1_tw.setText(""+GlobalVars.txt_py1_tw);
        txt_py1_sw.setText(""+GlobalVars.txt_py1_sw);
        txt_py1_g.setText(""+GlobalVars.txt_py1_g);
        txt_py1_w.setText(""+GlobalVars.txt_py1_w);

        txt_py2_h.setText(""+GlobalVars.txt_py2_h);
        txt_py2_tw.setText(""+GlobalVars.txt_py2_tw);
        txt_py2_sw.setText(""+GlobalVars.txt_py2_sw);
        txt_py2_g.setText(""+GlobalVars.txt_py2_g);
        txt_py2_w.setText(""+GlobalVars.txt_py2_w);

        txt_py3_h.setText(""+GlobalVars.txt_py3_h);
        txt_py3_tw.setText(""+GlobalVars.txt_py3_tw);
        txt_py3_sw.setText(""+GlobalVars.txt_py3_sw);
        txt_py3_g.setText(""+GlobalVars.txt_py3_g);
        txt_py3_w.setText(""+GlobalVars.txt_py3_w);

        txt_lap1024.setText(""+GlobalVars.txt_lap1024);

        chk_1024.setChecked(GlobalVars.chk_1024);
        chk_lap1024.setChecked(GlobalVars.lap1024);
        chk_postbnw.setChecked(GlobalVars.isBnh);
        chk_prebnw.setChecked(GlobalVars.prebnw);
        chk_is256.setChecked(GlobalVars.is256);
        chk_is512.setChecked(GlobalVars.is512);

        seek_bnw.setProgress(GlobalVars.BnWth);
        seek_fav.setProgress(GlobalVars.FavVal);

        txt_bnw.setText(""+ GlobalVars.BnWth);
        txt_fav.setText(""+ GlobalVars.FavVal);
    }


    /**
     * MediaProjection needs API 21; every method that touches it carries this annotation.
     */
    @TargetApi(21)
    public void onToggleScreenShare(View view) {
        if (((ToggleButton) view).isChecked()) {
            initRecorder();
            shareScreen();
        } else {
            // The toggle is unchecked: stop, then reset returns the recorder to its initial state
            // so initRecorder can configure it again next time.
            mMediaRecorder.stop();
            mMediaRecorder.reset();

            Log.v("TimeCheck", "Stopping Recording");
            stopScreenSharing();

        }
    }

    @TargetApi(21)
    private void shareScreen() {

        // With no projection yet, recording does not start here; it starts in onActivityResult
        // once permission is granted under request code 5432.
        if (mMediaProjection == null) {
            // 5432 must stay equal to the case label in onActivityResult.
            startActivityForResult(mProjectionManager.createScreenCaptureIntent(), 5432);
            return;
        }
        mVirtualDisplay = createVirtualDisplay();
        mMediaRecorder.start();
    }

    @TargetApi(21)
    private VirtualDisplay createVirtualDisplay() {
        return mMediaProjection.createVirtualDisplay("RecordPlayerActivity",
                DISPLAY_WIDTH, DISPLAY_HEIGHT, mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mMediaRecorder.getSurface(), null /*Callbacks*/, null
                /*Handler*/);
    }
    @TargetApi(21)
    private void initRecorder() {
        try {
            // MediaRecorder enforces this order: source before output format, format before size
            // and encoder, prepare last. Reordering throws IllegalStateException.
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mMediaRecorder.setOutputFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/video.mp4");
            // Must match the virtual display size so each captured frame fills the encoded frame.
            mMediaRecorder.setVideoSize(DISPLAY_WIDTH, DISPLAY_HEIGHT);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // 512 * 1000 = 512,000 bits per second at 15 frames per second.
            mMediaRecorder.setVideoEncodingBitRate(512 * 1000);
            mMediaRecorder.setVideoFrameRate(15);

            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            // Keys are a rotation constant plus 90; SparseIntArray returns 0 for an absent key, so
            // the hint is 0 degrees whenever the map lacks that key.
            int orientation = ORIENTATIONS.get(rotation + 90);
            mMediaRecorder.setOrientationHint(orientation);
            mMediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @TargetApi(21)
    private void stopScreenSharing() {
        // The projection is destroyed only when a virtual display was created.
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            destroyMediaProjection();
        }

    }

    @TargetApi(21)
    private void destroyMediaProjection() {
        if (mMediaProjection != null) {
            mMediaProjection.unregisterCallback(mMediaProjectionCallback);
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        Log.i("TimeCheck", "MediaProjection Stopped");
    }

    @Override
    @TargetApi(21)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 5432:
                // On denial the toggle is unchecked so it does not show recording that never
                // began.
                if (resultCode != RESULT_OK) {
                    Toast.makeText(this,
                            "Screen Cast Permission Denied", Toast.LENGTH_SHORT).show();
                    btn_screc.setChecked(false);
                    return;
                }
                // The callback is registered before capture starts so a system-side stop resets
                // the toggle and recorder.
                mMediaProjectionCallback = new MediaProjectionCallback();
                mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
                mMediaProjection.registerCallback(mMediaProjectionCallback, null);
                mVirtualDisplay = createVirtualDisplay();
                mMediaRecorder.start();
                break;
            default:
                Log.e("TimeCheck", "Unknown request code: " + requestCode);
        }
    }

    @TargetApi(21)
    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            // Stops the recorder only while the toggle still shows recording, and unchecks it so
            // the UI matches.
            if(btn_screc.isChecked()){
                btn_screc.setChecked(false);
                mMediaRecorder.stop();
                mMediaRecorder.reset();
                Log.v("TimeCheck", "Recording Stopped");
            }

            // Cleared before stopScreenSharing so destroyMediaProjection skips unregistering and
            // stopping a projection that has already stopped.
            mMediaProjection = null;
            stopScreenSharing();

        }
    }

    /* Spinner Preset Handling */

    public void setPresetUI(){

        spin_preset = (Spinner) findViewById(R.id.spin_preset);

        ArrayList<SononPreset> arrPreset   = new ArrayList<SononPreset>();

        // Builds five entries, ids 0 to 4, named "Preset 0" to "Preset 4", all sharing the
        // launcher icon.
        for(int i = 0; i < 5; i++){
            arrPreset.add(new SononPreset(i,R.drawable.ic_launcher,"Preset "+i));
        }

        mPresetAdapter = new SpinPresetListADT(ctx, R.layout.preset_row, arrPreset, null);
        spin_preset.setAdapter(mPresetAdapter);
        mPresetAdapter.notifyDataSetChanged();
    }

    /**
     * Every way the FTP transfer can end (completed, aborted or failed) closes all activities and
     * kills this process.
     */
    public class MyTransferListener implements FTPDataTransferListener {

        public void started() {

            Log.e("TimeCheck", "FTP SEND START");
            //アップロード
        }

        /**
         * Called once per transferred chunk with that chunk's length.
         */
        public void transferred(int length) {
            // データが転送されるたび
            Log.e("TimeCheck", "FTP SENING..." + length);
        }

        public void completed() {
            // 転送完了
            Log.e("TimeCheck", "FTP COMPLETE");

            GlobalVars.am.finishAllActivity();
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        public void aborted() {
            // 転送中断
            Log.e("TimeCheck", "FTP ABORTED");
            GlobalVars.am.finishAllActivity();
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        public void failed() {
            // 転送失敗
            Log.e("TimeCheck", "FTP FAILED");
            GlobalVars.am.finishAllActivity();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
