package com.obbebex.hermionedroid_s3ph1r0th;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.dao.PatientInformation;
import com.obbebex.android.hermione.dao.SnapshotInformation;
import com.obbebex.android.hermione.socket.ControlPacketListener;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.widget.TestScanView;

import it.sauronsoftware.ftp4j.FTPClient;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This one object receives seek bar, click, data-packet and control-packet callbacks, so all four
 * interfaces read and write the same fields.
 */
public class TestActivity extends BaseActivity implements
		SeekBar.OnSeekBarChangeListener, View.OnClickListener,
		DataPacketListener, ControlPacketListener {

	/**
	 * These strings start empty rather than null, so string methods can be called on them before
	 * assignment.
	 */
	String mStudyInstanceUID = "";
	/**
	 * Static, so the value is shared by every instance of the activity and keeps its last assigned
	 * value across instances.
	 */
	public static String ipaddr = "192.168.10.1";
	String mPackageNameToCall = "";
	String mActivityNameToCall = "";
	String mQuestionCode = "";
	/**
	 * Static, so it holds the last stored Context for all instances until reassigned.
	 */
	public static Context ctx;
	/**
	 * Static like ctx, so it is shared by every instance rather than per activity.
	 */
	static Date currentTime;
	int cnt9997 = 0;
	int RUNMODE = 0;
	/**
	 * Both counters start at zero.
	 */
	int max_capture = 0, curr_capture = 0;

	Intent fromit = null;
	/**
	 * isLive starts true and the other flags here start false.
	 */
	boolean isLive = true, isServerReady = false, isSnapshot = false,
			isFinish = false;
	boolean isFirst = true, isdataConnect = false;
	public boolean isFreeze = false, isFreezeFirst = false;
	/**
	 * Of these flags only isAveAutoON, isDCR and isDTGC start true; every other one starts false.
	 */
	boolean isAveON = false, isAveAutoON = true,
			isAveManON = false, isLateralON = false, isAxialON = false,
			isDCR = true, isDTGC = true, isQSetting = false, isTGC = false,
			isMesure = false, isFetal = false, isClear = false, isDR = false,
			isRecording = false, isClient = false, isShowPopup = false;
	int rfCount = 0;
	boolean isRefFirst = false, isRefSecond = false;
	/**
	 * No list is created here; patients and snapshots stay null until assigned.
	 */
	List<PatientInformation> patients;
	List<SnapshotInformation> snapshots;

	private SurfaceView mCaptureView;
	private GLSurfaceView mRemoteView;
	Handler DialogHandler;

	// for video panel
	RadioGroup rd1;
	RadioButton rb1, rb2, rdo_gy, rdo_ob, rdo_general;
	RadioButton rd_fmode0, rd_fmode1, rd_fmode2, rd_fmode3, rd_fmode7,
			rd_fmode8, rd_fmode9, rd_fmode10, rd_fmode11;
	ViewPager mPager;
	PagerAdapter mPagerAdapter;
	SeekBar seek_bright, seek_contrast, seek_rewind, seek_fav, vseek_bar;

	Button btn_fullsetting,
			btn_ready, btn_live, btn_preset, btn_save_preset,
			btn_freeze, btn_hc,
			btn_ac, btn_crl, btn_bpd, btn_fl, btn_circle_add,
			btn_line_Angle, btn_gamma0, btn_gamma1, btn_gamma2,
			btn_gamma3, btn_graymap, btn_Text, btn_Text_Del, btn_Del,
			btn_all_del, btn_roilarge, btn_roinorm,
			btn_line_Add,
			btn_show_fetal, btn_doppreset, btn_doppler;
	ImageButton btn_tgc, btn_qsetting, btn_patient, btn_Mesure, btn_snapshot,
			btn_record, btn_drange, btn_clear, btn_fsetting;
	ToggleButton btn_screc;
	ImageButton bright_left, bright_right, cth_left, cth_right, bth_left,
			bth_right, contrast_left, contrast_right, gain_left, gain_right,
			dr_left, dr_right, cgain_left, cgain_right, tgc1_left, tgc1_right,
			tgc2_left, tgc2_right, tgc3_left, tgc3_right, tgc4_left, tgc4_right,
			seek_left, seek_right;

	TextView txt_status, txt_seek, txt_bright, txt_contrast, txt_gain,
			txt_cgain, txt_cth, txt_bth, txt_drange, txt_fav, txt_proctime,
			txt_title;

	// for side ruler panel
	LinearLayout ruler_ly;

	EditText edt_callee;

	// for sub panel
	LinearLayout ly_ctl, ly_progress, ly_bright, ly_drange;
	LinearLayout ly_fetal, ly_tgc, ly_qsetting, ly_preset, ly_mesure,
			ly_graymap, ly_dummy, ly_clear, ly_doppler, ly_filter;

	CheckBox chk_is512, chk_is256, chk_1024, chk_lap1024, chk_same, chk_nlm,
			chk_nlm2, chk_prebnw, chk_postbnw, chk_isPreFilter;

	ImageView img_dir_top, img_dir_dr, img_dir_tgc, img_dir_clear,
			img_dir_snapshot, img_dir_measure, img_dir_bot_fetal;
	ImageView img_p1, img_p2, img_p3;
	LinearLayout blankarea;

	CheckBox swch_intert, chk_scaled1024;

	// for dynamic bottom panel
	LayoutInflater inflater;
	FrameLayout scale_ly;
	FrameLayout image_ly;
	View view;

	Button rdo_common, rdo_user1, rdo_user2, rdo_user3, rdo_user4, rdo_user5;

	String callee;

	// / ********************* popup panel ***********************
	Intent it;
	LinearLayout diag_ly;
	DiagView mDiagView;
	FrameLayout line_ly;
	LineView mLineView;
	Button btn_ly_close;
	Button btn_stleft, btn_stcenter, btn_stright;

	AlertDialog.Builder aDlgB;
	AlertDialog aDlg;

	Thread initThread, dpTh, dd;
	Dialog InitDlg;
	long currtime;

	private TestScanView mScanImageView;

	SeekBar section1, section2, section3, section4, seek_cgain, seek_cth,
			seek_bth, seek_gain, seek_cprf, seek_bprf, seek_bnw, seek_lap1024;
	TextView txt_sec1, txt_sec2, txt_sec3, txt_sec4,
			txt_cprf, txt_bprf, txt_bnw, txt_lap1024;
	SeekBar seek_py1_g, seek_py1_h, seek_py1_sw, seek_py1_tw, seek_py1_w,
			seek_py2_g, seek_py2_h, seek_py2_sw, seek_py2_tw, seek_py2_w,
			seek_py3_g, seek_py3_h, seek_py3_sw, seek_py3_tw, seek_py3_w;
	TextView txt_py1_g, txt_py1_h, txt_py1_sw, txt_py1_tw, txt_py1_w,
			txt_py2_g, txt_py2_h, txt_py2_sw, txt_py2_tw, txt_py2_w,
			txt_py3_g, txt_py3_h, txt_py3_sw, txt_py3_tw, txt_py3_w;
	ScaleView mScaleView;
	SideRuler mSideRuler;
	ProgressDialog ppDlg;
	// /////// doppler //////////
	Button btn_rewind;
	/**
	 * Null until a list is assigned; nothing here creates it.
	 */
	ArrayList<FrameData> rewindList;
	FrameData snapData;

	/**
	 * Boxed Float, so it is null until assigned, and unboxing it in arithmetic before then throws
	 * NullPointerException.
	 */
	Float scale;
	Dialog mDlg, pDlg, adlg, playDlg;
	ArrayList<String> sendlist;
	SnapshotButtonListADT mSnapAdapter;
	PmsgDialog convertDlg;
	View.OnClickListener rdoTypeListener, rdoUserListener, gammaClickListener;
	// ftp variables
	FTPClient fclient;
}
