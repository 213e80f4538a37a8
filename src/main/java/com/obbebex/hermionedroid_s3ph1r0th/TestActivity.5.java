package com.obbebex.hermionedroid_s3ph1r0th;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.Flags;
import com.obbebex.android.hermione.dao.PatientInformation;
import com.obbebex.android.hermione.socket.ControlPacketListener;
import com.obbebex.android.hermione.socket.ControlSocket;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.socket.packets.DopplerParam;
import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.socket.packets.Packet;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.utils.SnapshotUtils;
import com.obbebex.android.hermione.widget.TestScanView;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TestActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, DataPacketListener, ControlPacketListener {

    static Date currentTime;
    long currtime;
    SideRuler mSideRuler;
    private TestScanView mScanImageView;
    SeekBar seek_rewind;

    // Ring buffer of recent frames for rewinding
    ArrayList<FrameData> rewindList;
    ArrayList<String> sendlist;

    String mStudyInstanceUID = "";
    String mPackageNameToCall = "";
    String mActivityNameToCall = "";
    String mQuestionCode = "";
    int RUNMODE = 0;

    int max_capture = 0;

    Intent fromit = null;

    boolean isLive = true;
    LinearLayout ly_mesure, ly_bright, ly_clear, ly_drange, ly_tgc, ly_preset, ly_qsetting;
    Button btn_live;
    ImageButton btn_qsetting;
    ImageButton btn_record;
    public static Context ctx;

    TextView txt_status;

    boolean isServerReady = false;

    boolean isQSetting = false;

    boolean isClient = false;

    int currPosition = 0;

    Dialog InitDlg;
    Dialog mDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GlobalVars.am.addActivity(this, true);
        GlobalVars.MainAlive = true;

        // The static context keeps pointing at the latest instance of this activity.
        ctx = this;

        GlobalVars.dopplerParam = new DopplerParam();

        Intent it = getIntent();
        if (it != null) {
            RUNMODE = it.getIntExtra("RUNMODE", 0);

            // RUNMODE 1 means the activity was started with patient data in the intent. sendlist
            // exists only in this mode.
            if (RUNMODE == 1) {
                fromit = it;
                sendlist = new ArrayList<String>();

                String pid = it.getStringExtra("PatientID");
                String pname = it.getStringExtra("PatientName");
                String gender = it.getStringExtra("PatientSex");// M/F
                String birth = it.getStringExtra("PatientBirthDate");
                mStudyInstanceUID = it.hasExtra("StudyInstanceUID") ? it.getStringExtra("StudyInstanceUID") : "";
                mPackageNameToCall = it.hasExtra("PackageName") ? it.getStringExtra("PackageName") : "";
                mActivityNameToCall = it.hasExtra("ActivityName") ? it.getStringExtra("ActivityName") : "";
                mQuestionCode = it.hasExtra("QuestionCode") ? it.getStringExtra("QuestionCode") : "";
                // max_capture is 0 when the caller gives no limit.
                max_capture = it.getIntExtra("max_count", 0);
                if (gender == null)
                    gender = "0";
                // Anything other than "M" or "F" becomes "2", and so does a missing value, because
                // the "0" placeholder matches neither.
                if (gender.equals("M"))
                    gender = "0";
                else if (gender.equals("F"))
                    gender = "1";
                else
                    gender = "2";

                PatientInformation pinfo = new PatientInformation();
                pinfo.setPatientID(pid);
                pinfo.setFirstName(pname);
                pinfo.setGender(gender);
                pinfo.setAge(birth);
                pinfo.setStudyID(mStudyInstanceUID);

                // Patients are matched by PatientID alone. An existing record is reused as stored,
                // so the name, sex and birth date from the intent are not applied to it.
                List<PatientInformation> plist = GlobalVars.dao.getAllPatients();
                int i;
                boolean isExist = false;
                for (i = 0; i < plist.size(); i++) {
                    if (pinfo.getPatientID().equals(plist.get(i).getPatientID()) == true) {
                        isExist = true;
                        break;
                    }
                }
                // All three patient globals end up referring to the same object.
                if (isExist == true) {
                    GlobalVars.patientInfo = plist.get(i);
                    GlobalVars.patientInfos = GlobalVars.patientInfo;
                    GlobalVars.patientInfob = GlobalVars.patientInfo;
                } else {
                    GlobalVars.patientInfo = GlobalVars.dao.createPatientInfo(pinfo);
                    GlobalVars.patientInfos = GlobalVars.patientInfo;
                    GlobalVars.patientInfob = GlobalVars.patientInfo;
                }

                GlobalVars.isAssigned = true;
            }
        }
        currtime = System.currentTimeMillis();

        GlobalVars.metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);
        GlobalVars.density = GlobalVars.metrics.density;
        GlobalVars.densityDPI = GlobalVars.metrics.densityDpi;

        // devType follows screen size: 0 for xlarge, 1 for large, 2 for normal (portrait phone
        // layout) and 3 for small. Any other size sets no layout and leaves devType unchanged.
        int screenSize = (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

        if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            setContentView(R.layout.activity_play_test);
            GlobalVars.devType = 0;
        } else if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            setContentView(R.layout.activity_play_test);
            GlobalVars.devType = 1;
        } else if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            GlobalVars.devType = 2;
            setContentView(R.layout.activity_main_phone_new);
        } else if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            setContentView(R.layout.activity_main_wear_rect);
            GlobalVars.devType = 3;
        }

        if (GlobalVars.devType != 2) {
            ly_bright = (LinearLayout) findViewById(R.id.ly_bright);
        }

        GlobalVars.isFilter1 = false;
        GlobalVars.isFave = true;
        GlobalVars.isAmode = false;

        GlobalVars.isAntiAliasing = false;
        GlobalVars.isFilterBitmap = false;
        GlobalVars.isDithering = false;

        // Metrics are read again after the orientation request and layout are set.
        GlobalVars.metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);

        // The default scale is always taken from the shorter screen side. For example, 1920x1200
        // uses 1200.
        if (GlobalVars.devType != 2) {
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

        isServerReady = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.loadSettings();
        GlobalVars.metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);

        txt_status = (TextView) findViewById(R.id.txt_siplogin);
        this.goInit();

        // Wait until the probe type is known, then notify the scan handler
        Thread IniTth = new Thread() {
            @Override
            public void run() {
                super.run();
                while (GlobalVars.probetype == -1) {
                    try {
                        sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                scanHanlder.sendEmptyMessage(12345);
            }
        };
        IniTth.start();
    }

    /**
     * Keeps at most 150 frames. While the ring grows, each frame is appended, the seek bar range
     * and thumb are moved to the newest frame, and message 5 is posted. Once it holds 150, frames
     * overwrite slot currPosition and the seek bar is left alone.
     */
    void addData(FrameData data) {
        if (rewindList.size() > 149) {
            rewindList.set(currPosition, data);
        } else {
            rewindList.add(data);

            seek_rewind.setMax(rewindList.size() - 1);
            seek_rewind.setProgress(rewindList.size() - 1);
            scanHanlder.sendEmptyMessage(5);
        }
        // currPosition is always the next slot to write, kept in 0..149. After writing slot 149 it
        // wraps to 0.
        currPosition++;

        if (currPosition > 149) {
            currPosition = 0;
        }

    }

    /**
     * Maps a seek bar position to a slot in the frame ring and returns null only when the ring is
     * empty. Until the ring is full, position p reads slot p-1, and 0 reads slot 0. Once it is
     * full, the position is measured back from the newest frame at currPosition-1. For example,
     * with currPosition 10 and position 100: curr is 49, buff is -39, so the read is slot
     * 149-39+1-1 = 110.
     */
    FrameData getData(int pos) {
        FrameData data = null;
        if (rewindList.size() < 1) {
            Log.e("TimeCheck", "getData : NULL");
            data = null;

        } else {
            int max = (rewindList.size() - 1);
            int curr = max - pos;
            int buff = currPosition - curr;

            if (rewindList.size() > 149) {
                if (buff < 0) // reverse case
                {
                    pos = max;
                    pos += buff;
                    pos += 1;
                } else
                    pos = buff;
            }

            if (pos < rewindList.size()) {
                if (pos - 1 >= 0) {
                    data = rewindList.get(pos - 1);
                } else {
                    data = rewindList.get(0);
                }
            } else {
                data = rewindList.get(rewindList.size() - 1);
            }

        }

        return data;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes any open popup. Otherwise it returns to the caller in RUNMODE 1, or
        // asks for confirmation. Returning false leaves the default back handling unused. The
        // popups checked differ between the phone layout and the others.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (GlobalVars.devType != 2) {
                if (ly_mesure.isShown() || ly_clear.isShown() || ly_preset.isShown()) {
                    this.ClearPopup();
                } else {
                    if (RUNMODE == 1)
                        CallmTeresa();
                    else
                        showFinishDialog(getString(R.string.DLG_TITLE_LEAVE), getString(R.string.str_endexam), this);
                }
            } else {
                if (ly_mesure.isShown() || ly_clear.isShown() || ly_tgc.isShown() || ly_drange.isShown() || ly_qsetting.isShown()) {
                    this.ClearPopup();
                } else {
                    if (RUNMODE == 1)
                        CallmTeresa();
                    else
                        showFinishDialog(getString(R.string.DLG_TITLE_LEAVE), getString(R.string.str_endexam), this);
                }
            }
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    void ClearPopup() {
        // The quick setting panel is handled only on the phone layout.
        if (GlobalVars.devType == 2) {
            isQSetting = false;
            ly_qsetting.setVisibility(View.GONE);
            btn_qsetting.setBackgroundResource(R.drawable.btn_default);
        }

        this.HideLayout();
    }

    private void goInit() {
        Flags.setCurrentState(-1);

        // In client mode no control socket is opened or reused.
        if (GlobalVars.isClient == false) {
            if (InitDlg != null) {
                InitDlg.dismiss();
                InitDlg = null;
            }

            Thread th = new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        // Runs off the UI thread because it touches the socket. A connected socket
                        // from an earlier screen is kept, its callbacks are re-pointed at this
                        // activity, and a keep-alive is sent. A disconnected one is closed and
                        // replaced.
                        if (GlobalVars.controlSocket != null) {
                            if (GlobalVars.controlSocket.isConnected()) {
                                Log.e("TimeCheck", "Control Not Null, Connected:" + GlobalVars.controlSocket.isConnected());
                                GlobalVars.controlSocket.setHandler(TestActivity.this, TestActivity.this, controlHander, scanHanlder, ctx);
                                Packet packet = new Packet();
                                packet.WriteKeepAlive();
                                GlobalVars.controlSocket.SendData(packet.toByte());
                            } else {
                                Log.e("TimeCheck", "Control Not Null, Not Connected");
                                GlobalVars.controlSocket.setClose(true);
                                GlobalVars.controlSocket = null;
                                GlobalVars.controlSocket = new ControlSocket(mSettings, TestActivity.this, TestActivity.this, controlHander, scanHanlder, ctx);
                                GlobalVars.controlSocket.start();
                            }
                        } else {
                            Log.e("TimeCheck", "Control Null");
                            GlobalVars.controlSocket = new ControlSocket(mSettings, TestActivity.this, TestActivity.this, controlHander, scanHanlder, ctx);
                            GlobalVars.controlSocket.start();
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            };
            th.start();
        }
    }

    private void goLive() {
        if (GlobalVars.isClient == false) {

            Packet packet = new Packet();
            packet.ReadProbeType();
            if (GlobalVars.controlSocket != null) GlobalVars.controlSocket.SendData(packet.toByte());

            // Clamp focal length and depth to the probe's range
            switch (GlobalVars.probetype) {
                case 0:
                    if (GlobalVars.fl < 2)
                        GlobalVars.fl = 2;
                    if (GlobalVars.depth < 4)
                        GlobalVars.depth = 4;
                    break;
                case 1:
                    if (GlobalVars.fl > 8)
                        GlobalVars.fl = 8;
                    if (GlobalVars.depth > 10)
                        GlobalVars.depth = 10;
                    break;
                case 2:
                    if (GlobalVars.fl > 12)
                        GlobalVars.fl = 12;
                    if (GlobalVars.depth > 14)
                        GlobalVars.depth = 14;
                    break;
            }

            this.mSideRuler.setFL(GlobalVars.fl);
            this.mSideRuler.setDp((int) GlobalVars.depth);

            // isLive is set before any command is sent, so a second call while the start sequence
            // runs is rejected by this check.
            if (GlobalVars.isLive == false && GlobalVars.isReady) {
                GlobalVars.isLive = true;

                if (InitDlg != null) {
                    InitDlg.dismiss();
                    InitDlg = null;
                }

                InitDlg = new Dialog(ctx);
                Log.e("TimeCheck", "GoLive   lines:" + GlobalVars.lines + " samples:" + GlobalVars.samples);

                this.showProgressDialog(getString(R.string.DLG_PROGRESS_TITLE), getString(R.string.DLG_PROGRESS_MSG_SCANINIT), InitDlg, true);
                btn_live.setEnabled(true);

                Thread th = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {

                            // The sleeps space out the steps in a fixed order: message 20, then
                            // the live command, then the frequency, then the Doppler settings. The
                            // Doppler parameters go before the Doppler on/off control.
                            controlHander.sendEmptyMessage(20);

                            sleep(100);

                            GlobalVars.controlSocket.sendLiveScanCommand();

                            sleep(100);

                            Packet packet = new Packet();

                            byte freqidx = 2;

                            // Any freqIdx outside 1..3 falls back to index 2.
                            switch (GlobalVars.freqIdx) {
                                case 1:
                                    freqidx = 1;
                                    break;
                                case 2:
                                    freqidx = 2;
                                    break;
                                case 3:
                                    freqidx = 3;
                                    break;
                            }

                            packet.WriteFrequency(freqidx);
                            GlobalVars.controlSocket.SendData(packet.toByte());

                            // Doppler settings are sent only to probe type 1, and never on the
                            // phone layout.
                            if (GlobalVars.devType != 2 && GlobalVars.probetype == 1) {
                                sleep(100);
                                Packet pk = new Packet();
                                pk.WriteDopplerParam();
                                GlobalVars.controlSocket.SendData(pk.toByte());

                                sleep(100);
                                if (GlobalVars.dopplerParam.isDoppler) {
                                    Packet pk1 = new Packet();
                                    pk1.WriteDopplerControl((byte) 1);
                                    GlobalVars.controlSocket.SendData(pk1.toByte());
                                } else {
                                    Packet pk1 = new Packet();
                                    pk1.WriteDopplerControl((byte) 0);
                                    GlobalVars.controlSocket.SendData(pk1.toByte());
                                }
                            }

                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                };
                th.start();

            } else {
                Log.e("InitTest", "*******************GoLive FAILED.*******" + GlobalVars.isLive + "***" + GlobalVars.isReady);
            }


        }
    }

    private void goFreeze() {
        if (GlobalVars.isClient == false) {
            // The freeze command is sent only while live. isLive is not changed here.
            if (GlobalVars.isLive) {
                try {
                    GlobalVars.controlSocket.sendFreezeScanCommand();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void imagePacketRecieved(Bitmap buffer) {
    }

    @Override
    public void exceptionWhileProcessingThePacket(Exception e) {
        // The wait wheel is hidden so a failed packet does not leave it showing.
        e.printStackTrace();
        hideWaitWheel();
    }

    @Override
    public void exceptionWhileSendingCommand(Exception e) {
        e.printStackTrace();
    }

    public void getAbsCoord(int id) {
        View v = (View) findViewById(id);

        // Throws when the id has no view in the current layout.
        if (v == null)
            throw new IllegalArgumentException("this is not a view");

        Rect r = new Rect();

        v.getGlobalVisibleRect(r);
    }

    /**
     * getBlockSizeLong and getFreeBlocksLong exist only from API 18.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void recordInit_18() {
        currentTime = new Date();

        if (GlobalVars.patientInfo == null) {
            Toast.makeText(this, getString(R.string.TOAST_NOT_ASSIGN), Toast.LENGTH_SHORT).show();
        } else {
            File file = new File(Environment.getExternalStorageDirectory().getPath());
            StatFs stat = new StatFs(file.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getFreeBlocksLong();
            long FreeSize = availableBlocks * blockSize;
            Log.e("TimeCheck", "FreeSize : " + (FreeSize / 1024 / 1024) + " mb");
            // At least twice recordSize megabytes must be free. For example, a recordSize of 500
            // needs 1000 MB. On failure the recording flag and record button are reset.
            if (FreeSize < GlobalVars.recordSize * 1024L * 1024L * 2L) {
                // Not enough free space
                if (mDlg != null) {
                    mDlg.dismiss();
                    mDlg = null;
                }
                mDlg = new Dialog(ctx);
                this.showSimpleMessage(getString(R.string.DLG_TITLE_PROBLEM), getString(R.string.DLG_MSG_NOT_FREESPACE), mDlg);
                GlobalVars.isRecording = false;
                btn_record.setImageResource(R.drawable.btn_record);
            } else {
                // Space Ok
                mScanImageView.syncScale();

                SnapshotUtils.RecordInit(ctx, mScanImageView);
            }
        }
    }
}
