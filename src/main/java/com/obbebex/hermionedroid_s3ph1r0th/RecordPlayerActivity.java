package com.obbebex.hermionedroid_s3ph1r0th;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.socket.packets.DopplerParam;
import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.utils.SnapshotUtils;
import com.obbebex.android.hermione.widget.TestScanView;

import it.sauronsoftware.ftp4j.FTPClient;

public class RecordPlayerActivity extends BaseActivity implements DataPacketListener {
    /**
     * Must hold an activity context: the handler builds Dialogs and Toasts from it, so it has to
     * be set before messages 10000 to 10002 arrive.
     */
    public static Context ctx;


    private static final int REQUEST_CODE = 5432;
    private static final int REQUEST_PERMISSIONS = 10;
    private static int DISPLAY_WIDTH = 720;
    private static int DISPLAY_HEIGHT = 1280;


    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    private int mScreenDensity;
    MediaProjectionManager mProjectionManager;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private MediaProjectionCallback mMediaProjectionCallback;
    private MediaRecorder mMediaRecorder;

    ScaleView mScaleView;
    SeekBar seek_fav;
    SeekBar seek_py1_h;
    SeekBar seek_py1_g;
    SeekBar seek_py1_w;
    SeekBar seek_py1_sw;
    SeekBar seek_py1_tw;

    TextView txt_py1_h;
    TextView txt_py1_g;
    TextView txt_py1_w;
    TextView txt_py1_sw;
    TextView txt_py1_tw;

    SeekBar seek_py2_h;
    SeekBar seek_py2_g;
    SeekBar seek_py2_w;
    SeekBar seek_py2_sw;
    SeekBar seek_py2_tw;

    TextView txt_py2_h;
    TextView txt_py2_g;
    TextView txt_py2_w;
    TextView txt_py2_sw;
    TextView txt_py2_tw;

    SeekBar seek_py3_h;
    SeekBar seek_py3_g;
    SeekBar seek_py3_w;
    SeekBar seek_py3_sw;
    SeekBar seek_py3_tw;

    TextView txt_py3_h;
    TextView txt_py3_g;
    TextView txt_py3_w;
    TextView txt_py3_sw;
    TextView txt_py3_tw;

    TextView txt_fav;

    CheckBox chk_prebnw;
    CheckBox chk_postbnw;
    CheckBox chk_is256;
    CheckBox chk_is512;
    CheckBox chk_isPreFilter;
    CheckBox chk_nlm;
    CheckBox chk_nlm2;
    CheckBox chk_lap1024;
    TextView txt_bnw;
    SeekBar seek_bnw;
    TextView txt_contrast;
    SeekBar seek_contrast;

    CheckBox chk_same;
    TextView txt_lap1024;
    SeekBar seek_lap1024;
    CheckBox chk_1024;
    CheckBox chk_scaled1024;

    LinearLayout ly_fetal;
    LinearLayout ly_mesure;
    LinearLayout ly_preset;
    LinearLayout ly_drange;
    LinearLayout ly_tgc;
    LinearLayout ly_clear;
    LinearLayout ly_qsetting;
    FrameLayout line_ly;
    LinearLayout ruler_ly;
    FrameLayout scale_ly;
    FrameLayout image_ly;
    LinearLayout ly_clip;
    LinearLayout ly_dummy;
    LinearLayout ly_filter;
    LinearLayout ly_progress;
    LinearLayout diag_ly;

    SeekBar section1;
    SeekBar section2;
    SeekBar section3;
    SeekBar section4;
    TextView txt_sec1;
    TextView txt_sec2;
    TextView txt_sec3;
    TextView txt_sec4;

    ImageButton tgc1_left;
    ImageButton tgc1_right;
    ImageButton tgc2_left;
    ImageButton tgc2_right;
    ImageButton tgc3_left;
    ImageButton tgc3_right;
    ImageButton tgc4_left;
    ImageButton tgc4_right;

    RadioButton rd_fmode0;
    RadioButton rd_fmode1;
    RadioButton rd_fmode2;
    RadioButton rd_fmode3;
    RadioButton rd_fmode7;
    RadioButton rd_fmode8;
    RadioButton rd_fmode9;
    RadioButton rd_fmode10;
    RadioButton rd_fmode11;

    ImageButton gain_left;
    ImageButton gain_right;
    ImageButton dr_left;
    ImageButton dr_right;
    ImageButton btn_qsetting;
    ImageButton btn_tgc;
    ImageButton btn_record;
    ImageButton btn_clear;
    ImageButton btn_drange;
    ImageButton btn_patient;
    ImageButton btn_show_mesure;
    ImageButton btn_fsetting;
    Button btn_fullsetting;
    Button btn_gamma0;
    Button btn_gamma1;
    Button btn_gamma2;
    Button btn_gamma3;
    Button btn_hc,btn_bpd,btn_ac,btn_fl,btn_line_Add;
    Button btn_crl;
    Button btn_circle_add;
    Button btn_Del;
    Button btn_Text_Del;
    Button btn_graymap;
    Button btn_live;
    Button btn_preset;
    Button btn_show_fetal;
    ToggleButton btn_screc;
    int backup_graymapid;
    int backup_probeType;
    TextView txt_gain;
    ImageButton contrast_left;
    ImageButton contrast_right;
    ImageButton bright_left;
    ImageButton bright_right;
    TextView txt_bright;
    TextView txt_drange;

    TextView txt_title;
    TextView txt_seek;
    TextView txt_proctime;
    SeekBar vseek_bar;
    SeekBar seek_gain;
    SeekBar seek_contrast;
    SeekBar seek_bright;
    SeekBar seek_rewind;
    LineView mLineView;
    SideRuler mSideRuler;
    DiagView mDiagView;

    private TestScanView mScanImageView;

    Thread dd;
    String path;
    PlayerThread pth;
    RecordExtractor extractor;
    Float scale;
    Bitmap bm;
    long beforetime;
    long currtime;
    double curdepth;
    ImageView img_p1;
    ImageView img_p2;
    ImageView img_p3;

    ImageButton seek_left;
    ImageButton seek_right;
    ImageView img_snap;
    ImageButton btn_snapshot;
    LinearLayout ly_ctl;

    ImageView img_dir_top;
    View.OnClickListener gammaClickListener;
    ImageView img_dir_bot_fetal;
    ImageView img_dir_dr;
    ImageView img_dir_clear;
    ImageView img_dir_tgc;

    ImageView img_dir_measure;
    ImageView img_dir_snapshot;
    LinearLayout ly_graymap;
    Button btn_all_clear;
    Button btn_line_Angle;
    Button btn_Text;
    FTPClient fclient;

    Dialog adlg;
    Dialog mDlg;
    BaseActivity.PmsgDialog importprgDlg;
    FrameData snapData;

    ViewPager mPager;
    PagerAdapter mPagerAdapter;
    SpinPresetListADT mPresetAdapter;
    Spinner spin_preset;

    boolean isCancel = false;
    boolean isPause = true;
    boolean isFinish = false;
    boolean isFirst = true;
    boolean isdataConnect = false;
    boolean isRefFirst = false;
    int rfCount = 0;
    int befMin = 0;
    int befMax = 0;
    boolean isQsetting = false;
    boolean isTGC = false;
    boolean isMesure = false;
    boolean isFetal = false;
    boolean isClear = false;
    boolean isDR = false;
    boolean isRecording = false;
    boolean isClient = false;

    float backup_gamma=1.0f;
    float backup_sigmoid=0.0f;
    float backup_sigcenter=0.50f;
    int backup_grayMin=0;
    int backup_grayMax=255;
    boolean backup_grayUseOffsetMin=false;
    boolean backup_grayUseOffsetMax=false;

    DopplerParam backup_doppParam;
    float backup_contrast;
    int backup_bright;
    int backup_currPreset=0;

    Handler controlHander = new Handler();

    /**
     * MediaProjection exists only from API 21, so this callback is only meaningful on those
     * devices.
     */
    @TargetApi(21)
    private class MediaProjectionCallback extends MediaProjection.Callback{


            /**
             * Runs when the projection ends. If a screen recording is still running, the toggle is
             * unchecked and the recorder is stopped, then reset, in that order, so it can be
             * prepared again.
             */
            @Override
            public void onStop() {
                if(btn_screc.isChecked()){
                    btn_screc.setChecked(false);

                    mMediaRecorder.stop();
                    mMediaRecorder.reset();
                    Log.v("TimeCheck", "Recording Stopped");
                }
                // Cleared before stopScreenSharing so no later code reuses the ended projection.
                mMediaProjection = null;
                stopScreenSharing();

            }



    }
    // Handles UI updates posted by the player and measurement code
    Handler scanHanlder=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages are told apart by msg.what. Unlisted codes are ignored.
            switch (msg.what) {
                case 0:
                    isdataConnect = true;

                    break;
                case 1:
                    isdataConnect = false;

                    break;
                // Ends playback for good. The player thread is cancelled and dropped so it posts
                // no more frames, the play icon is restored, and the activity closes.
                case 10:
                    if (pth!=null){
                        pth.setCancel();
                        pth = null;
                    }
                    seek_rewind.setProgress(0);

                    btn_live.post(new Runnable() {
                        @Override
                        public void run() {
                            btn_live.setBackgroundResource(R.drawable.btn_play);

                        }
                    });
                    finish();
                    break;
                case 11:
                    // arg1 is the zero-based frame index. It is shown one-based against max+1, so
                    // arg1 = 0 with a max of 99 reads "1/100".
                    int seek = msg.arg1;
                    txt_seek.setText((seek+1)+"/"+(seek_rewind.getMax()+1));
                    seek_rewind.setProgress(seek);
                    // arg2 == 1 marks the last frame. Playback pauses and the player is set back
                    // to frame 0 with play off, ready for the next start.
                    if (msg.arg2 == 1){
                        isPause = true;
                        if (pth != null){
                            pth.setSeek(0,false);
                        }
                        btn_live.post(new Runnable() {
                            @Override
                            public void run() {
                                btn_live.setBackgroundResource(R.drawable.btn_play);

                            }
                        });
                    }
                    break;
                case 12:
                    int len = msg.arg1;
                    // arg1 becomes the highest seek position, which is why case 11 shows
                    // getMax()+1 as the total.
                    seek_rewind.setMax(len);
                    break;
                case 13:

                    mLineView.ScaleChange();
                    break;
                // A lighter refresh than case 3. The scale view, marker, scan image and processing
                // time are left alone.
                case 33:
                    mSideRuler.invalidate();
                    mLineView.invalidate();
                    mDiagView.invalidate();
                    seek_rewind.invalidate();

                    break;
                case 3:
                    mSideRuler.invalidate();
                    mLineView.invalidate();
                    mDiagView.invalidate();
                    seek_rewind.invalidate();
                    mScaleView.invalidate();
                    mScaleView.setMarkerPosition();
                    // A failing image refresh is only logged, so the processing-time text below
                    // still updates.
                    try {
                        if (mScanImageView!=null)
                            mScanImageView.refresh();
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                    // Only txt_proctime is null-checked here. The other views are expected to be
                    // bound already.
                    if (txt_proctime != null)
                    txt_proctime.setText("ProcTime:" + GlobalVars.txt_proctime);
                    break;

                // Shows a still image over the scan. ly_ctl is raised last so the controls stay
                // above the image.
                case 9999:
                    img_snap.setImageBitmap((Bitmap)msg.obj);
                    img_snap.bringToFront();
                    ly_ctl.bringToFront();

                    break;
                // Removes the still image and puts the live scan view back under the controls.
                case 9998:
                    img_snap.setImageBitmap(null);
                    mScanImageView.bringToFront();
                    ly_ctl.bringToFront();

                    break;
                case 10000:
                    Toast.makeText(ctx, getString(R.string.TOAST_SNAPSHOT),Toast.LENGTH_SHORT).show();
                    break;
                case 10001:
                    // Any earlier result dialog is dismissed first, so only one is held in mDlg at
                    // a time.
                    if (mDlg!=null){
                        mDlg.dismiss();
                        mDlg = null;
                    }
                    mDlg = new Dialog(ctx);
                    showSimpleMessage(getString(R.string.DLG_TITLE_CLIPPING_RESULT), getString(R.string.DLG_MSG_CLIPPING_RESULT_HEAD),mDlg);

                    break;
                case 10002:
                    if (mDlg!=null){
                        mDlg.dismiss();
                        mDlg = null;
                    }
                    mDlg = new Dialog(ctx);

                    showSimpleMessage(getString(R.string.DLG_TITLE_CONVERTING_RESULT), getString(R.string.DLG_MSG_CONVERTING_RESULT_HEAD),mDlg);

                    break;
                // Resets the line-type measurement buttons to their unselected background.
                case 12347:
                    btn_line_Add.setBackgroundResource(R.drawable.btn_pop);
                    btn_line_Angle.setBackgroundResource(R.drawable.btn_pop);
                    btn_bpd.setBackgroundResource(R.drawable.btn_pop);
                    btn_crl.setBackgroundResource(R.drawable.btn_pop);
                    btn_fl.setBackgroundResource(R.drawable.btn_pop);
                    break;
                // Resets the circle-type measurement buttons.
                case 12348:
                    btn_hc.setBackgroundResource(R.drawable.btn_pop);
                    btn_ac.setBackgroundResource(R.drawable.btn_pop);
                    btn_circle_add.setBackgroundResource(R.drawable.btn_pop);
                    break;
                case 12349:
                    btn_Text.setBackgroundResource(R.drawable.btn_pop);
                    break;
                case 12350:
                    // arg1 selects the slot and obj must be a DrawObject. Any other type throws
                    // ClassCastException.
                    mScaleView.drawObject(msg.arg1,(DrawObject)msg.obj);
                    mScaleView.invalidate();
                    break;
                case 12351:

                    mScaleView.clearObject(msg.arg1);
                    break;
                case 12352:
                    setDevUI();
                    break;

                case 13002:

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // ScaleChange is called three times before the single ScaleChangePost.
                            // Changing the count changes how often the line view recomputes.
                            for(int invCnt=0;invCnt<3;invCnt++){
                                mLineView.ScaleChange();
                            }
                            mLineView.ScaleChangePost();
                        }
                    });

                    break;
                case 13003:
                    // obj must be a SendItem. Its snapshot id is taken from
                    // GlobalVars.NewSnapshot, which has to be set before this message is sent.
                    SendItem it=(SendItem)msg.obj;


                    it.setSnapId(GlobalVars.NewSnapshot.getPath());
                    break;
                case 13004:
                    // Depth is truncated to whole units, so 4.9 becomes 4.
                    mSideRuler.setDp((int)GlobalVars.depth);
                    mSideRuler.setFL(GlobalVars.fl);
                    mSideRuler.invalidate();
                    break;
                case 13005:
                    // obj must be a Bitmap. It is paired with the frame held in snapData, which
                    // should be the frame the bitmap was taken from.
                    Bitmap img=(Bitmap)msg.obj;
                    SnapData sd = new SnapData(snapData,img);
                    SnapshotUtils.takeSnapshotBitmap(sd,mLineView,mScanImageView,mScaleView,ctx,mDiagView,0,null);

                    break;
                case 13006:
                    ly_progress.setVisibility(View.GONE);
                    break;
                case 13007:
                    ly_progress.setVisibility(View.VISIBLE);
                    break;
                case 13008:
                    mLineView.deleteFetal();

                    break;
                case 13009:

                    // The dynamic range maps to seek steps of 6 starting at 30, so 30 gives 0 and
                    // 60 gives 5. Integer division drops values in between, so 63 also gives 5.
                    vseek_bar.setProgress((GlobalVars.dr-30)/6);
                    txt_drange.setText(GlobalVars.dr+"db");
                    // The four TGC sections read tgc[0] to tgc[3], so the array must have at least
                    // four entries.
                    section1.setProgress(GlobalVars.tgc[0]);
                    section2.setProgress(GlobalVars.tgc[1]);
                    section3.setProgress(GlobalVars.tgc[2]);
                    section4.setProgress(GlobalVars.tgc[3]);
                    txt_sec1.setText(GlobalVars.tgc[0]+"%");
                    txt_sec2.setText(GlobalVars.tgc[1]+"%");
                    txt_sec3.setText(GlobalVars.tgc[2]+"%");
                    txt_sec4.setText(GlobalVars.tgc[3]+"%");

                    mSideRuler.setFL(GlobalVars.fl);
                    mSideRuler.setDp((int)GlobalVars.depth);
                    mScaleView.invalidate();

                    break;
                default:
                    break;

            }
        }
    };

}
