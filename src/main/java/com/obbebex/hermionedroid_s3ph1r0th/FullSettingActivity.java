package com.obbebex.hermionedroid_s3ph1r0th;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.dao.PatientInformation;
import com.obbebex.android.hermione.dao.SnapshotInformation;

import it.sauronsoftware.ftp4j.FTPClient;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

// Full settings screen: view fields, adapters, dialogs, handlers and state flags.
public class FullSettingActivity extends BaseActivity {

	
	String my_file_name = "aaa.txt";
	/**
	 * Blank final, so Java requires exactly one assignment before each constructor finishes, and
	 * it can never be reassigned afterwards.
	 */
	final int PIN_LENGTH;
	boolean keyPadLockedFlag = false;
	TextView titleView;
	Context appContext;
	LinearLayout ly_menu , ly_content;
	LinearLayout ly_dev , ly_recsetting , ly_backup , ly_import;
	TextView txt_devname , txt_fwversion , txt_fwdate , txt_usage , txt_battery , txt_fwpname;
	TextView txt_usageb , txt_freespaceb;
	EditText edt_devname;
	TextView txt_recsize , txt_freespace;
	CheckBox chk_mode512 , chk_rec , chk_persist;
	Button btn_256 , btn_512 , btn_768 , btn_1024;
	RadioGroup rg1;
	RadioButton rd10 , rd15, rd20;
	UsageView useView , useViewb;
	LinearLayout view_usage , view_usageb;
	Button btn_backupdone , btn_savelog , btn_bakcup_sel_all , btn_importdone;
	Button btn_import_sel_all;
	/**
	 * Starts false, so the screen begins with isContent unset until code sets it.
	 */
	boolean isContent = false;
	ListView backupList , importList;
	ImportFileListADT importAdapter;
	BackupListADT backupAdapter;
	BaseActivity.PmsgDialog backupPrgdlg;
	BaseActivity.PmsgDialog importprgDlg;
	/**
	 * Kept as long so byte counts above 2,147,483,647 (the int limit, about 2 GiB) do not
	 * overflow.
	 */
	long writeSize;
	int cnt;
	int devCnt;
	TextView txt_importselect , txt_backupselect;
	FTPClient fclient;
	File file , destDir;
	String returnStr;
	/**
	 * Long for the same reason as writeSize; an int would wrap negative past about 2 GiB.
	 */
	long fileSize;
	Handler backupHandler;
	ProgressDialog pDlg;
	Dialog mDlg;
	List<List<SnapshotInformation>> snapshotLists;
	List<PatientInformation> patients;
	int currImport , totalImport;
	LinearLayout ly_bwf;
	LinearLayout ly_imageoption;
	LinearLayout ly_graymap;
	CheckBox chk_ce , chk_ee , chk_dcr , chk_bwenable , chk_dtgc;
	CheckBox chk_is256 , chk_is512;
	Button btn_lv_off , btn_lv_a , btn_lv_b , btn_lv_c , btn_lv_d , btn_lv_e ;
	Button btn_gray_off , btn_gray_a , btn_gray_b , btn_gray_c , btn_gray_d , btn_gray_e ,btn_gray_f ,btn_gray_g ,btn_gray_h ,btn_gray_i;
	LinearLayout ly_axial , ly_lateral , ly_axial_rt , ly_lateral_rt;
	SeekBar seek_axial_white_th , seek_axial_white_rt , seek_axial_black_th , seek_axial_black_rt;
	SeekBar seek_lateral_white_th , seek_lateral_white_rt , seek_lateral_black_th , seek_lateral_black_rt;
	TextView txt_axial_white_th , txt_axial_white_rt , txt_axial_black_th , txt_axial_black_rt;
	TextView txt_lateral_white_th , txt_lateral_white_rt , txt_lateral_black_th , txt_lateral_black_rt;
	CheckBox chk_axial_white , chk_axial_black , chk_lateral_white , chk_lateral_black;
	CheckBox chk_amode;
	LinearLayout ly_avebtn , ly_aveman , ly_samplemode;
	RadioGroup rg_avemode;
	RadioButton rd_aveauto , rd_aveman;
	TextView txt_wifi_key , txt_wifi_ssid , txt_preset;
	EditText edt_ssid , edt_wifikey;
	EditText edt_pw_1 , edt_pw_2 , edt_pw_3 , edt_pw_4;
	SeekBar seek_avealpha;
	TextView txt_avealpha;
	RadioButton rdo_tis , rdo_tic , rdo_tib;
	
	File mCurrFile;

	String fwName = "image-M1.03.01-20160628.zip";
	Context context;
	ArrayList<File> mFilelist;
	View view;
	LayoutInflater inflater;

	/**
	 * Starting flag values apply until something changes them: averaging starts off with auto mode
	 * already selected and manual mode off, and DCR and DTGC start on.
	 */
	boolean isAveON = false;
	boolean isAveAutoON = true;
	boolean isAveManON = false;
	boolean isLateralON = false;
	boolean isAxialON = false;
	boolean isDCR = true;
	boolean isDTGC = true;
	
	ImageButton btn_back;
	
	TextView[] pinBoxArray;
	TextView[] pinBoxArray2;
	InputMethodManager mImm;
	View.OnClickListener graymapClick, filterClick;
	RadioGroup rg_freqidx , rg_filteridx;
	RadioButton rd_fidx1 , rd_fidx2 , rd_fidx3 , rd_fmode0 , rd_fmode1 , rd_fmode2 , rd_fmode3 , rd_fmode4 , rd_fave0 , rd_fave1 , rd_fmode5 , rd_fmode6 , rd_fave2 , rd_fave3;
	LinearLayout ly_linemode , ly_recsize , ly_freqidx;
	CheckBox chk_linedensity , chk_interval;

	boolean isSecond = false;
	
	int scnt1 , scnt2;

	Handler DialogHandler;
	Handler FwUpHandler;
	Handler controlHander;
	Handler saveLogHandler;
	Handler scanHanlder;
}
