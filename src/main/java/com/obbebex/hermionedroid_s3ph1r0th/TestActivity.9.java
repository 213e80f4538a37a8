package com.obbebex.hermionedroid_s3ph1r0th;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.socket.ControlPacketListener;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.socket.packets.Packet;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.widget.TestScanView;

/**
 * This is the scan screen. It listens for data and control packets, and onClick routes every
 * toolbar and panel button by view id.
 */
public class TestActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener,
        DataPacketListener, ControlPacketListener {

    /**
     * This static context is used to build the SIP login dialog and its inflater.
     */
    public static Context ctx;
    AlertDialog.Builder aDlgB;
    private TestScanView mScanImageView;
    ImageButton btn_qsetting, btn_record, btn_snapshot, btn_Mesure, btn_clear, btn_fsetting;
    Button btn_gamma0, btn_gamma1, btn_gamma2, btn_gamma3;
    Button btn_crl, btn_fl, btn_bpd, btn_hc, btn_ac, btn_show_fetal, btn_preset;
    Button btn_line_Add, btn_Text, btn_line_Angle, btn_circle_add;
    Button btn_doppler;
    ImageView img_dir_top, img_dir_clear, img_dir_measure;
    LinearLayout ly_dummy, ly_qsetting, ly_fetal, ly_doppler, ly_preset;
    /**
     * The measure and clear flags are read only on the devType 2 path in this handler.
     */
    View view;
    boolean isQSetting = false;
    boolean isMesure = false;
    boolean isFetal = false;
    boolean isClear = false;
    LayoutInflater inflater;
    Intent it;
    Button btn_live;
    LineView mLineView;
    ScaleView mScaleView;
    SideRuler mSideRuler;
    Float scale;
    SeekBar seek_rewind;
    TextView txt_seek;
    FrameData snapData;
    FrameLayout image_ly;

    boolean isLive = true;
    boolean isFirst = true;
    public boolean isFreeze = false;
    boolean isRecording = false;
    boolean isClient = false;
    boolean isSnapshot = false;

    //layouts
    LinearLayout ly_mesure, ly_clear, ly_graymap;
    TextView txt_title;
    FrameLayout line_ly;
    Button btn_ly_close, btn_graymap;
    LinearLayout blankarea;

    @Override
    public void onClick(View v) {

        // The first marker is raised on every click so that panels shown or hidden below do not
        // end up drawn over it.
        mScaleView.line1marker.bringToFront();

        switch (v.getId()) {
            case (R.id.btn_graymap):

                // On devType 2 the gray map button does nothing.
                if (GlobalVars.devType != 2) {
                    if (ly_graymap.getVisibility() == View.VISIBLE) {
                        HideLayout();
                    } else {
                        HideLayout();
                        // Only graymapid values 0 to 3 highlight a button. Any other value leaves
                        // the four backgrounds as they were.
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
                        ly_graymap.setVisibility(View.VISIBLE);
                        ly_dummy.setVisibility(View.VISIBLE);
                        btn_graymap.setBackgroundResource(R.drawable.btn_tab_scan_pressed);

                    }
                }
                break;

            case (R.id.btn_qsetting):

                if (!isQSetting) {
                    int[] location = new int[2];
                    btn_qsetting.getLocationOnScreen(location);
                    int ly_width = ly_qsetting.getWidth();
                    int btn_width = btn_qsetting.getWidth();
                    int whole_width = getWindow().getDecorView().getWidth();
                    int[] location2 = new int[2];
                    ly_qsetting.getLocationOnScreen(location2);
                    int val1 = whole_width - location[0] + btn_width / 2;
                    int val2 = whole_width - ly_width + val1;

                    Log.e("TimeCheck", "x:" + getWindow().getDecorView().getWidth() + " y:" + btn_qsetting.getWidth() + " val2:" + val2);
                    // point the arrow at the center of the quick setting button
                    img_dir_top.setX(location[0] - location2[0] + btn_width / 2 - img_dir_top.getWidth() / 2);

                    isQSetting = true;

                    btn_qsetting.setBackgroundResource(R.drawable.btn02_pressed);
                    ly_qsetting.setVisibility(View.VISIBLE);

                    // Returning true consumes every touch on the open panel, so taps on its
                    // background do not reach the views beneath it.
                    ly_qsetting.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                } else {
                    isQSetting = false;
                    ly_qsetting.setVisibility(View.GONE);
                    // The idle background of the quick setting button is bg_list on devType 3 and
                    // btn_default elsewhere.
                    if (GlobalVars.devType != 3)
                        btn_qsetting.setBackgroundResource(R.drawable.btn_default);
                    else
                        btn_qsetting.setBackgroundResource(R.drawable.bg_list);

                }
                break;
            // Choosing a drawing tool highlights that tool alone, resets all fetal measurement
            // buttons and clears isFetal. The circle, text and angle cases below follow the same
            // rule.
            case (R.id.btn_line_add):

                mLineView.AddLine();

                btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
                btn_line_Add.setBackgroundResource(R.drawable.btn_popup_pressed);
                btn_line_Angle.setBackgroundResource(R.drawable.btn_popup);
                btn_circle_add.setBackgroundResource(R.drawable.btn_popup);
                btn_Text.setBackgroundResource(R.drawable.btn_popup);

                btn_bpd.setBackgroundResource(R.drawable.btn_pop);
                btn_hc.setBackgroundResource(R.drawable.btn_pop);
                btn_ac.setBackgroundResource(R.drawable.btn_pop);
                btn_crl.setBackgroundResource(R.drawable.btn_pop);
                btn_fl.setBackgroundResource(R.drawable.btn_pop);

                isFetal = false;
                break;
            case (R.id.btn_circle_add):
                mLineView.AddArc();
                btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
                btn_line_Add.setBackgroundResource(R.drawable.btn_popup);
                btn_line_Angle.setBackgroundResource(R.drawable.btn_popup);
                btn_Text.setBackgroundResource(R.drawable.btn_popup);
                btn_circle_add.setBackgroundResource(R.drawable.btn_popup_pressed);

                btn_bpd.setBackgroundResource(R.drawable.btn_pop);
                btn_hc.setBackgroundResource(R.drawable.btn_pop);
                btn_ac.setBackgroundResource(R.drawable.btn_pop);
                btn_crl.setBackgroundResource(R.drawable.btn_pop);
                btn_fl.setBackgroundResource(R.drawable.btn_pop);

                isFetal = false;
                break;
            case (R.id.btn_text_add):
                mLineView.AddAnnotation();

                btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
                btn_circle_add.setBackgroundResource(R.drawable.btn_popup);
                btn_line_Add.setBackgroundResource(R.drawable.btn_popup);
                btn_line_Angle.setBackgroundResource(R.drawable.btn_popup);
                btn_Text.setBackgroundResource(R.drawable.btn_popup_pressed);

                btn_bpd.setBackgroundResource(R.drawable.btn_pop);
                btn_hc.setBackgroundResource(R.drawable.btn_pop);
                btn_ac.setBackgroundResource(R.drawable.btn_pop);
                btn_crl.setBackgroundResource(R.drawable.btn_pop);
                btn_fl.setBackgroundResource(R.drawable.btn_pop);

                isFetal = false;
                break;
            case (R.id.btn_line_del):
                mLineView.BtnDel();
                break;
            case (R.id.btn_text_del):
                mLineView.TextDel();
                break;
            case (R.id.btn_all_clear):
                mLineView.DeleteAll(true);
                break;
            // On devType 2 the clear and measure panels toggle on isClear and isMesure and swap
            // button images. On other devices they toggle on the panel's own visibility and switch
            // backgrounds, with ly_dummy shown while a panel is open.
            case (R.id.btn_clear): {

                if (GlobalVars.devType != 2) {
                    if (ly_clear.getVisibility() == View.VISIBLE) {

                        ly_clear.setVisibility(View.GONE);
                        ly_dummy.setVisibility(View.GONE);
                        btn_clear.setBackgroundResource(R.drawable.btn_default);
                        HideLayout();
                    } else {
                        HideLayout();

                        ly_clear.setVisibility(View.VISIBLE);
                        ly_preset.setVisibility(View.GONE);
                        ly_mesure.setVisibility(View.GONE);
                        ly_dummy.setVisibility(View.VISIBLE);

                        btn_preset.setBackgroundResource(R.drawable.btn_default);
                        btn_Mesure.setBackgroundResource(R.drawable.btn_default);
                        btn_clear.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
                    }
                } else {

                    if (!isClear) {
                        ly_mesure.setVisibility(View.GONE);
                        btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
                        isSnapshot = false;

                        // INVISIBLE, unlike GONE, keeps the panel in layout, so by the time the
                        // posted Runnable runs the views have real widths to position against.
                        // Only after that is the panel made VISIBLE.
                        ly_clear.setVisibility(View.INVISIBLE);
                        ly_clear.post(new Runnable() {
                            @Override
                            public void run() {
                                ly_mesure.setVisibility(View.GONE);
                                ly_clear.setVisibility(View.INVISIBLE);

                                if (GlobalVars.devType == 2) {
                                    // The arrow's left edge goes to the button's center. For a
                                    // button at x 300 with width 80, the arrow is set at 340.
                                    img_dir_clear.setX(btn_clear.getX() + btn_clear.getWidth() / 2);
                                } else if (GlobalVars.devType != 3) {
                                    ly_clear.setX(btn_clear.getX() + btn_clear.getWidth() / 2 - img_dir_clear.getWidth() / 2);
                                }
                                ly_clear.setVisibility(View.VISIBLE);
                            }
                        });
                        btn_clear.setImageResource(R.drawable.btn_tab_c_pressed);
                        btn_Mesure.setImageResource(R.drawable.btn_measure);
                        btn_snapshot.setImageResource(R.drawable.btn_camera);
                        isClear = true;
                        isMesure = false;
                    } else {
                        isClear = false;
                        isMesure = false;
                        isSnapshot = false;

                        ly_mesure.setVisibility(View.GONE);
                        btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
                        ly_clear.setVisibility(View.GONE);

                        btn_Mesure.setImageResource(R.drawable.btn_measure);
                        btn_clear.setImageResource(R.drawable.btn_c);
                    }
                }

            }
            break;
            case (R.id.btn_show_mesure): {
                if (GlobalVars.devType != 2) {
                    if (ly_mesure.getVisibility() == View.VISIBLE) {

                        ly_mesure.setVisibility(View.GONE);
                        ly_dummy.setVisibility(View.GONE);
                        btn_Mesure.setBackgroundResource(R.drawable.btn_default);
                        HideLayout();
                    } else {
                        HideLayout();

                        ly_clear.setVisibility(View.GONE);
                        ly_preset.setVisibility(View.GONE);
                        ly_mesure.setVisibility(View.VISIBLE);
                        ly_dummy.setVisibility(View.VISIBLE);

                        btn_preset.setBackgroundResource(R.drawable.btn_default);
                        btn_Mesure.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
                        btn_clear.setBackgroundResource(R.drawable.btn_default);

                        mScaleView.line1marker.bringToFront();
                        // The saved pan and zoom of the measurement layer are restored only when
                        // GlobalVars.density is positive. They are applied again in the posted
                        // Runnable, after the marker and ruler are brought to the front.
                        if (GlobalVars.density > 0) {
                            line_ly.setX(GlobalVars.mesuremove_x);
                            line_ly.setY(GlobalVars.mesuremove_y);
                            line_ly.setScaleX(GlobalVars.scale);
                            line_ly.setScaleY(GlobalVars.scale);
                        }
                        // This runs after the current layout pass, so the z-order and the restored
                        // offsets are applied to views that have already been laid out.
                        line_ly.post(new Runnable() {
                            @Override
                            public void run() {
                                mScaleView.line1marker.bringToFront();
                                mSideRuler.bringToFront();
                                mLineView.ViewInvalidate();
                                line_ly.getRootView().postInvalidate();
                                if (GlobalVars.density > 0) {
                                    line_ly.setX(GlobalVars.mesuremove_x);
                                    line_ly.setY(GlobalVars.mesuremove_y);
                                    line_ly.setScaleX(GlobalVars.scale);
                                    line_ly.setScaleY(GlobalVars.scale);
                                }
                            }
                        });
                        line_ly.getRootView().postInvalidate();
                        mLineView.ViewInvalidate();
                    }
                } else {

                    if (!isMesure) {
                        ly_clear.setVisibility(View.GONE);
                        isSnapshot = false;
                        ly_mesure.setVisibility(View.INVISIBLE);
                        btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
                        // This follows the same measure-then-show sequence as the clear panel:
                        // hide, wait for the next layout pass, place the arrow under the measure
                        // button, then show.
                        ly_mesure.post(new Runnable() {
                            @Override
                            public void run() {
                                ly_clear.setVisibility(View.GONE);
                                ly_mesure.setVisibility(View.INVISIBLE);

                                if (GlobalVars.devType == 2) {
                                    img_dir_measure.setX(btn_Mesure.getX() + btn_Mesure.getWidth() / 2);
                                } else if (GlobalVars.devType != 3) {
                                    ly_mesure.setX(btn_Mesure.getX() + btn_Mesure.getWidth() / 2 - img_dir_measure.getWidth() / 2);
                                }
                                ly_mesure.setVisibility(View.VISIBLE);
                            }
                        });
                        isClear = false;
                        btn_Mesure.setImageResource(R.drawable.btn_tab_measure_pressed);
                        btn_clear.setImageResource(R.drawable.btn_c);
                        btn_snapshot.setImageResource(R.drawable.btn_camera);
                        isMesure = true;

                        mScaleView.line1marker.bringToFront();
                        if (GlobalVars.density > 0) {
                            line_ly.setX(GlobalVars.mesuremove_x);
                            line_ly.setY(GlobalVars.mesuremove_y);
                            line_ly.setScaleX(GlobalVars.scale);
                            line_ly.setScaleY(GlobalVars.scale);
                        }
                        line_ly.post(new Runnable() {
                            @Override
                            public void run() {
                                mScaleView.line1marker.bringToFront();
                                mSideRuler.bringToFront();
                                mLineView.ViewInvalidate();
                                line_ly.getRootView().postInvalidate();
                                if (GlobalVars.density > 0) {
                                    line_ly.setX(GlobalVars.mesuremove_x);
                                    line_ly.setY(GlobalVars.mesuremove_y);
                                    line_ly.setScaleX(GlobalVars.scale);
                                    line_ly.setScaleY(GlobalVars.scale);
                                }
                            }
                        });
                        line_ly.getRootView().postInvalidate();
                        mLineView.ViewInvalidate();


                        // The fetal panel reopens only if a fetal measurement was the last
                        // selection. Otherwise it stays hidden and every tool button shows as
                        // unselected.
                        if (isFetal) {
                            btn_show_fetal.setBackgroundResource(R.drawable.btn_popup_pressed);

                            btn_Text.setBackgroundResource(R.drawable.btn_popup);
                            btn_line_Add.setBackgroundResource(R.drawable.btn_popup);
                            btn_line_Angle.setBackgroundResource(R.drawable.btn_popup);
                            btn_circle_add.setBackgroundResource(R.drawable.btn_popup);

                            ly_fetal.setVisibility(View.VISIBLE);
                        } else {
                            btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
                            btn_Text.setBackgroundResource(R.drawable.btn_popup);
                            btn_line_Add.setBackgroundResource(R.drawable.btn_popup);
                            btn_line_Angle.setBackgroundResource(R.drawable.btn_popup);
                            btn_circle_add.setBackgroundResource(R.drawable.btn_popup);

                            ly_fetal.setVisibility(View.GONE);
                        }
                    } else {
                        isMesure = false;
                        isSnapshot = false;

                        ly_mesure.setVisibility(View.GONE);
                        btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
                        ly_clear.setVisibility(View.GONE);

                        btn_Mesure.setImageResource(R.drawable.btn_measure);

                        mScaleView.line1marker.bringToFront();
                    }
                }
            }
            break;
            case (R.id.btn_live): {
                mSideRuler.setShow(true);
                // Only the first press on a non-client starts live directly from the initial state
                // and backs up the globals. Every later press, and every press on a client,
                // toggles between live and freeze.
                if (isFirst && !GlobalVars.isClient) {
                    isFirst = false;
                    btn_live.setText(getString(R.string.BTN_FREEZE));
                    txt_seek.setVisibility(View.INVISIBLE);
                    seek_rewind.setVisibility(View.INVISIBLE);
                    GlobalVars.isLive = true;
                    txt_title.setText(getString(R.string.BTN_LIVE));
                    goLive();
                    GlobalVars.backupVars();
                } else {
                    if (!isLive) {
                        goLive();
                        setLive();
                    } else {
                        if (GlobalVars.dopplerParam.isDoppler) {
                            // While Doppler is on, freeze must wait for GlobalVars.isFreezeReady.
                            // This loop spins on the click thread until the flag turns true, so
                            // another thread has to set it. Nothing else on this thread runs until
                            // then.
                            while (!GlobalVars.isFreezeReady) { // if freeze is not ready, user have to wait until the server's ready

                            }
                        }
                        goFreeze();
                        setFreeze(true);
                    }
                }
            }
            break;
            case (R.id.btn_snapshot): {
                if (isFreeze) {
                    // When frozen, the snapshot uses the frame at the current rewind position, not
                    // the latest frame.
                    snapData = getData(seek_rewind.getProgress());
                }
                mSideRuler.invalidate();
                mLineView.invalidate();
                image_ly.invalidate();
                mScanImageView.setLayout(image_ly);
                // isCapture is set before message 3 is queued, so the handler already sees it when
                // the message arrives.
                GlobalVars.isCapture = true;
                GlobalVars.scanHanlder.sendEmptyMessage(3);
            }
            break;
            case (R.id.btn_qplay): {

                ListDialog();

            }
            break;
            case (R.id.btn_voip): {
                aDlgB = new AlertDialog.Builder(ctx);

                blankarea = (LinearLayout) findViewById(R.id.blankarea);

                inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.sip_login, (ViewGroup) findViewById(R.id.dlayout_root));

                final EditText edt_userid = (EditText) view.findViewById(R.id.edt_userid);
                final EditText edt_userpw = (EditText) view.findViewById(R.id.edt_userpw);
                final EditText edt_server = (EditText) view.findViewById(R.id.edt_server);
                final EditText edt_port = (EditText) view.findViewById(R.id.edt_port);
                final EditText edt_xcap = (EditText) view.findViewById(R.id.edt_xcap);

                aDlgB.setView(view);
                aDlgB.setTitle("Setting SIP Login Info");

                aDlgB.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 이벤트 처리 루틴
                        GlobalVars.userid = edt_userid.getText().toString();
                        GlobalVars.userpw = edt_userpw.getText().toString();
                        GlobalVars.server = edt_server.getText().toString();
                        GlobalVars.port = edt_port.getText().toString();
                        GlobalVars.xcap = edt_xcap.getText().toString();
                    }
                });
                aDlgB.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alert = aDlgB.create();
                alert.show();
            }
            break;
            case (R.id.btn_fsetting): {

                // The scan is frozen before the full settings screen opens. startActivity returns
                // at once, so the second assignment below leaves pausetime at the moment after the
                // launch call.
                goFreeze();
                setFreeze();
                it = new Intent(this, FullSettingActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                GlobalVars.pausetime = System.currentTimeMillis();
                startActivity(it);
                GlobalVars.pausetime = System.currentTimeMillis();
            }
            break;

            case (R.id.btn_record): {
                if (!GlobalVars.isRecording) {
                    GlobalVars.isRecording = true;
                    // isRecordFirst is set before the recorder is initialised.
                    mScanImageView.isRecordFirst = true;
                    // The initialiser is chosen by API level, with 18 as the boundary.
                    if (Build.VERSION.SDK_INT < 18)
                        recordInit_16();
                    else
                        recordInit_18();
                    btn_record.setImageResource(R.drawable.btn_tab_video_pressed);
                    // The start time is taken after initialisation, so setup time is not counted
                    // in the recording length.
                    GlobalVars.recordstart = System.currentTimeMillis();
                } else {
                    GlobalVars.isRecording = false;
                    btn_record.setImageResource(R.drawable.btn_record);
                    RecordStop(0);
                }
            }
            break;
            case (R.id.btn_show_patient): {

                // The scan is frozen before the patient screen opens. The current record ID is
                // passed along as "recordID".
                goFreeze();
                setFreeze();
                it = new Intent(this, PatientInfo_phone.class);
                it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                GlobalVars.pausetime = System.currentTimeMillis();
                it.putExtra("recordID", GlobalVars.patientInfo.getRecordID());
                startActivity(it);
                GlobalVars.pausetime = System.currentTimeMillis();

            }
            break;
            case (R.id.btn_angle_add):
                mLineView.AddLine(true);
                btn_show_fetal.setBackgroundResource(R.drawable.btn_popup);
                btn_line_Add.setBackgroundResource(R.drawable.btn_popup);
                btn_line_Angle.setBackgroundResource(R.drawable.btn_popup_pressed);
                btn_circle_add.setBackgroundResource(R.drawable.btn_popup);
                btn_Text.setBackgroundResource(R.drawable.btn_popup);

                btn_bpd.setBackgroundResource(R.drawable.btn_pop);
                btn_hc.setBackgroundResource(R.drawable.btn_pop);
                btn_ac.setBackgroundResource(R.drawable.btn_pop);
                btn_crl.setBackgroundResource(R.drawable.btn_pop);
                btn_fl.setBackgroundResource(R.drawable.btn_pop);

                isFetal = false;
                break;
            case (R.id.btn_doppler): {
                Log.e("TimeCheck", "btn_doppler");

                // Doppler has three handled cases. Off and hidden turns it on. On and visible
                // turns it off. On and hidden only reshows the panel. Off with the panel visible
                // changes nothing here but still sends the packets below.
                if (!GlobalVars.dopplerParam.isDoppler && ly_doppler.getVisibility() == View.GONE) {
                    GlobalVars.jni.setDrawDoppler(true);
                    HideLayout();

                    ly_dummy.setVisibility(View.VISIBLE);
                    ly_doppler.setVisibility(View.VISIBLE);

                    btn_doppler.setBackgroundResource(R.drawable.btn_popup_pressed);
                    GlobalVars.dopplerParam.isDoppler = true;
                    mScaleView.isDrawDopplerColor = true;

                    // The ROI, enable flag and steer angle go to the native side before the view
                    // refreshes and before any packet is sent.
                    GlobalVars.jni.setDopplerParams(GlobalVars.dopplerParam.roix,
                            GlobalVars.dopplerParam.roiy, GlobalVars.dopplerParam.isDoppler, true, GlobalVars.dopplerParam.steer_degree);

                    // Exceptions from refresh are only printed, so the toggle state and the packet
                    // thread still go ahead.
                    try {
                        mScanImageView.refresh();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (GlobalVars.dopplerParam.isDoppler && ly_doppler.getVisibility() == View.VISIBLE) {
                    HideLayout();
                    GlobalVars.dopplerParam.isDoppler = false;
                    mScaleView.isDrawDopplerColor = false;
                    GlobalVars.jni.setDopplerParams(GlobalVars.dopplerParam.roix, GlobalVars.dopplerParam.roiy,
                            GlobalVars.dopplerParam.isDoppler, false, GlobalVars.dopplerParam.steer_degree);
                    ly_dummy.setVisibility(View.GONE);
                    ly_doppler.setVisibility(View.GONE);
                    btn_doppler.setBackgroundResource(R.drawable.btn_popup);
                } else if (GlobalVars.dopplerParam.isDoppler && ly_doppler.getVisibility() == View.GONE) {
                    ly_dummy.setVisibility(View.VISIBLE);
                    ly_doppler.setVisibility(View.VISIBLE);

                    btn_doppler.setBackgroundResource(R.drawable.btn_popup_pressed);
                }

                // The control packets go out from a new thread so this handler does not wait on
                // the control socket. They are sent on every Doppler click, whichever branch above
                // ran, even when only the panel was reshown.
                Thread th = new Thread() {
                    public @Override
                    void run() {
                        super.run();
                        Packet p = new Packet();
                        p.WriteDopplerParam();
                        GlobalVars.controlSocket.SendData(p.toByte());

                        try {
                            // Keeps the parameter packet and the control packet about 100 ms
                            // apart, with the parameters always sent first.
                            sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // isDoppler is read here, after the pause, so the control byte (1 on, 0
                        // off) follows the state when it is sent rather than when the button was
                        // pressed.
                        if (GlobalVars.dopplerParam.isDoppler) {
                            Packet p2 = new Packet();
                            p2.WriteDopplerControl((byte) 1);
                            GlobalVars.controlSocket.SendData(p2.toByte());
                        } else {
                            Packet p2 = new Packet();
                            p2.WriteDopplerControl((byte) 0);
                            GlobalVars.controlSocket.SendData(p2.toByte());
                        }
                    }
                };
                th.start();
            }
            break;
            // Unlike the gray map, clear and measure buttons, the preset panel toggles on
            // visibility on every devType.
            case (R.id.btn_preset): {
                if (ly_preset.getVisibility() == View.VISIBLE) {

                    ly_preset.setVisibility(View.GONE);
                    ly_dummy.setVisibility(View.GONE);
                    btn_preset.setBackgroundResource(R.drawable.btn_default);
                    HideLayout();
                } else {
                    HideLayout();

                    ly_clear.setVisibility(View.GONE);

                    TextView txt_app = (TextView) findViewById(R.id.txt_prestype);
                    TextView txt_freq = (TextView) findViewById(R.id.txt_freq);

                    // Only probetype 0 to 2 and freqIdx 0 to 3 set the labels. Other values leave
                    // the previous text. Index 0 and index 2 show the same frequency, and
                    // probetype 0 ignores freqIdx.
                    switch (GlobalVars.probetype) {
                        case 0:
                            txt_app.setText("300C");
                            txt_freq.setText("3.5MHz");
                            break;
                        case 1:
                            txt_app.setText("300L");
                            switch (GlobalVars.freqIdx) {
                                case 0:
                                    txt_freq.setText("7.5MHz");
                                    break;
                                case 1:
                                    txt_freq.setText("5MHz");
                                    break;
                                case 2:
                                    txt_freq.setText("7.5MHz");
                                    break;
                                case 3:
                                    txt_freq.setText("10MHz");
                                    break;
                            }
                            break;
                        case 2:
                            txt_app.setText("300MC");
                            switch (GlobalVars.freqIdx) {
                                case 0:
                                    txt_freq.setText("6.5MHz");
                                    break;
                                case 1:
                                    txt_freq.setText("4MHz");
                                    break;
                                case 2:
                                    txt_freq.setText("6.5MHz");
                                    break;
                                case 3:
                                    txt_freq.setText("9MHz");
                                    break;
                            }
                            break;
                    }

                    ly_preset.setVisibility(View.VISIBLE);
                    ly_mesure.setVisibility(View.GONE);
                    ly_dummy.setVisibility(View.VISIBLE);

                    btn_preset.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
                    btn_Mesure.setBackgroundResource(R.drawable.btn_default);
                    btn_clear.setBackgroundResource(R.drawable.btn_default);
                }
            }
            break;
            case (R.id.btn_ly_close):
                HideLayout();
                break;


        }
    }
}
