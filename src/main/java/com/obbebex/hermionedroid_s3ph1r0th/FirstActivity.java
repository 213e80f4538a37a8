/*
 * Runs a four-page first-run registration flow inside one screen. The pages are LinearLayouts
 * switched between VISIBLE and GONE, and pageCnt (0 to 3) records which one shows so onBackPressed
 * can step back. Page 1 advances by button, page 2 once both agreement boxes are checked, and page
 * 3 once the organization, serial, password, confirmation and email pass validation; page 4 echoes
 * them back. Page 4's confirm button stays disabled for a five-second countdown that a worker
 * thread drives through btnHandler. Confirming through the dialog makes btnHandler call save(),
 * which stores the captured values through the shared DAO and then starts LoginActivity as a fresh
 * task.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.dao.ApplicationInformation;
import com.obbebex.android.hermione.dao.HermioneDAO;
import com.obbebex.android.hermione.utils.Log;

public class FirstActivity extends BaseActivity {
	LinearLayout ly_page1,ly_page2,ly_page3,ly_page4;
	Button btn_page1,btn_page3,btn_confirm,btn_cancel;
	CheckBox chk_conditions,chk_terms;
	boolean isTerms = false;
	boolean isConditions = false;
	EditText edt_org = null;
	EditText edt_serial = null;
	EditText edt_passwd = null;
	EditText edt_cfpasswd = null;
	EditText edt_email = null;
	TextView txt_org = null;
	TextView txt_serial = null;
	TextView txt_passwd = null;
	TextView txt_email = null;
	/**
	 * Index of the visible page, 0 to 3 for ly_page1 to ly_page4; every page switch must update
	 * it, or the back button will restore the wrong page.
	 */
	int pageCnt = 0;
	
	/**
	 * Snapshot of the form taken on the last press of btn_page3; save() writes these values, not
	 * the live EditText contents.
	 */
	String str_org;
	String str_serial;
	String str_passwd;
	String str_cfpasswd;
	String str_email;
	
	Context ctx;
	InputMethodManager imm;
	/**
	 * Most recently created dialog; btnHandler dismisses whichever dialog this holds, so each new
	 * dialog is assigned here before it is shown.
	 */
	Dialog mDlg;
	/**
	 * The countdown currently in charge of btn_confirm; volatile so a running countdown thread
	 * sees promptly that it has been replaced and stops.
	 */
	volatile Thread countdownThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Screen metrics and density are published to GlobalVars before any layout is chosen.
		GlobalVars.metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);
		GlobalVars.density = GlobalVars.metrics.density;
		GlobalVars.densityDPI = GlobalVars.metrics.densityDpi;
		// Masking screenLayout leaves only the size class. Xlarge and large screens get the
		// landscape layout (devType 0 and 1), and normal and small screens get the portrait phone
		// layout (devType 2).
		int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if(size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			setContentView(R.layout.activity_first);
			GlobalVars.devType = 0;
		} else if(size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			setContentView(R.layout.activity_first);
			GlobalVars.devType = 1;
		} else if(size == Configuration.SCREENLAYOUT_SIZE_NORMAL||
				size == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			setContentView(R.layout.activity_first_phone);
			GlobalVars.devType = 2;
		}
		ctx = this;
		TextView txt_terms = (TextView)findViewById(R.id.txt_terms);
		txt_terms.setVerticalScrollBarEnabled(true);
		txt_terms.setMovementMethod(new ScrollingMovementMethod());
		TextView txt_conditions = (TextView)findViewById(R.id.txt_conditions);
		txt_conditions.setVerticalScrollBarEnabled(true);
		txt_conditions.setMovementMethod(new ScrollingMovementMethod());
		ly_page1 = (LinearLayout)findViewById(R.id.ly_page1);
		ly_page2 = (LinearLayout)findViewById(R.id.ly_page2);
		ly_page3 = (LinearLayout)findViewById(R.id.ly_page3);
		ly_page4 = (LinearLayout)findViewById(R.id.ly_page4);
		
		// Starts on page 1 whatever visibility the layout itself declares.
		ly_page1.setVisibility(View.VISIBLE);
        ly_page2.setVisibility(View.GONE);
        ly_page3.setVisibility(View.GONE);
        ly_page4.setVisibility(View.GONE);
        
        btn_page1 = (Button)findViewById(R.id.btn_page1);
        btn_page3 = (Button)findViewById(R.id.btn_page3);
        btn_confirm = (Button)findViewById(R.id.btn_confirm);
        btn_cancel = (Button)findViewById(R.id.btn_cancel);
        
        chk_conditions = (CheckBox)findViewById(R.id.chk_conditions);
        chk_terms = (CheckBox)findViewById(R.id.chk_terms);
        
        edt_org = (EditText)findViewById(R.id.edt_org);
        edt_serial = (EditText)findViewById(R.id.edt_serial);
        edt_passwd = (EditText)findViewById(R.id.edt_passwd);
        edt_cfpasswd = (EditText)findViewById(R.id.edt_cfpasswd);
        edt_email = (EditText)findViewById(R.id.edt_email);
        txt_org = (TextView)findViewById(R.id.txt_org);
        txt_serial = (TextView)findViewById(R.id.txt_serial);
        txt_passwd  = (TextView)findViewById(R.id.txt_passwd);
        txt_email  = (TextView)findViewById(R.id.txt_email);
        
        // Chains "next" focus through the form in entry order, ending on the button that validates
        // it.
        edt_org.setNextFocusDownId(R.id.edt_serial);
        edt_serial.setNextFocusDownId(R.id.edt_passwd);
        edt_passwd.setNextFocusDownId(R.id.edt_cfpasswd);
        edt_cfpasswd.setNextFocusDownId(R.id.edt_email);
        edt_email.setNextFocusDownId(R.id.btn_page3);
        
        btn_page1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ly_page1.setVisibility(View.GONE);
				ly_page2.setVisibility(View.VISIBLE);
				ly_page3.setVisibility(View.GONE);
				ly_page4.setVisibility(View.GONE);
				pageCnt = 1;
			}
		});
        
        chk_terms.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Both checkbox listeners share this check, so ticking the two boxes in either
				// order advances to page 3 on the second tick.
				isTerms = isChecked;
				if(isTerms && isConditions) {
					ly_page1.setVisibility(View.GONE);
					ly_page2.setVisibility(View.GONE);
					ly_page3.setVisibility(View.VISIBLE);
					ly_page4.setVisibility(View.GONE);
					pageCnt = 2;
				}
			}
		});
        chk_conditions.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				isConditions = isChecked;
				if(isTerms && isConditions) {
					ly_page1.setVisibility(View.GONE);
					ly_page2.setVisibility(View.GONE);
					ly_page3.setVisibility(View.VISIBLE);
					ly_page4.setVisibility(View.GONE);
					pageCnt = 2;
				}
			}
		});
        btn_page3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text is read once here so the confirmation page and save() see the same values
				// even if the fields are edited later.
				str_org = edt_org.getText().toString();
				str_serial = edt_serial.getText().toString();
				str_passwd = edt_passwd.getText().toString();
				str_cfpasswd = edt_cfpasswd.getText().toString();
				str_email = edt_email.getText().toString();
				// There are three outcomes. If everything is filled and the email is valid, the
				// passwords are compared next. If the other four fields are filled but the email
				// is blank or invalid, the email dialog shows. Any other blank field shows the
				// empty-field dialog; for example, a blank org with email "x" gives the
				// empty-field dialog.
				if(!str_org.isEmpty()&&!str_serial.isEmpty()&&!str_passwd.isEmpty()&&
						!str_cfpasswd.isEmpty()&&!str_email.isEmpty()&&
						GlobalVars.isEmail(str_email)) {
					if(str_passwd.equals(str_cfpasswd)) {
						txt_org.setText(str_org);
						txt_serial.setText(str_serial);
						txt_passwd.setText(str_passwd);
						txt_email.setText(str_email);
						ly_page1.setVisibility(View.GONE);
						ly_page2.setVisibility(View.GONE);
						ly_page3.setVisibility(View.GONE);
						ly_page4.setVisibility(View.VISIBLE);
						pageCnt = 3;
						// Stays disabled until the countdown ends with a what=2 message.
						btn_confirm.setEnabled(false);
						// A repeat visit to page 4 must not leave an older countdown running, so
						// it is interrupted here. Clearing the pending what=2 and what=3 messages
						// keeps its stale numbers, or an early re-enable, from reaching the
						// button.
						if(countdownThread != null) {
							countdownThread.interrupt();
						}
						btnHandler.removeMessages(2);
						btnHandler.removeMessages(3);
						// counts the confirm button down from 5 before enabling it
						Thread th = new Thread() {
							public void run() {
								super.run();
								int cnt = 0;
								// Posts 5, 4, 3, 2, 1 as what=3, one second apart; the identity
								// check ends the loop as soon as countdownThread points at a newer
								// thread.
								while(cnt<5 && countdownThread == this) {
									try {
										Message msg = new Message();
										msg.what = 3;
										msg.arg1 = 5-cnt;
										btnHandler.sendMessage(msg);
										Thread.sleep(1000);
										cnt++;
									} catch (InterruptedException e) {
										e.printStackTrace();
										break;
									}
								}
								// This is sent after the loop unless a newer countdown has
								// replaced this one, which then re-enables the button itself.
								if(countdownThread == this) {
									btnHandler.sendEmptyMessage(2);
								}
							}
						};
						// Published before start() so the loop's identity check passes from its
						// first iteration.
						countdownThread = th;
						th.start();
					} else {
						Log.e("TimeCheck", " different cf passwd");
						mDlg = new Dialog(ctx);
						showDialog(getString(R.string.DLG_TITLE_CFPASSWD),getString(R.string.DLG_MSG_CFPASSWD),mDlg);
					}
				} else if (!str_org.isEmpty()&&!str_serial.isEmpty()&&
						!str_passwd.isEmpty()&&!str_cfpasswd.isEmpty()&&
						(str_email.isEmpty()||!GlobalVars.isEmail(str_email))) {
					mDlg = new Dialog(ctx);
					showDialog(getString(R.string.DLG_TITLE_NOTEMAIL),
							getString(R.string.DLG_MSG_NOTEMAIL), mDlg);
				} else {
					mDlg = new Dialog(ctx);
					showDialog(getString(R.string.DLG_TITLE_EMPTY),getString(R.string.DLG_MSG_EMPTY_),mDlg);
				}
			}
		});
        btn_confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// showEventDialog is given btnHandler with codes 1 and 0, which match the
				// handler's save-and-continue and dismiss branches.
				mDlg = new Dialog(ctx);
				showEventDialog(getString(R.string.btn_confirm),
						getString(R.string.DLG_MSG_INFOSURE),
						getString(R.string.BTN_OK),
						getString(R.string.BTN_CANCEL),
						1, 0, btnHandler, mDlg);
			}
		});
        btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going back to page 3 keeps the typed values, so the user can edit them and press
				// btn_page3 again, which restarts the countdown.
				ly_page1.setVisibility(View.GONE);
				ly_page2.setVisibility(View.GONE);
				ly_page3.setVisibility(View.VISIBLE);
				ly_page4.setVisibility(View.GONE);
				pageCnt = 2;
			}
		});
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        
        ly_page3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the form background hides the soft keyboard, passing each field's window
				// token in turn.
				imm.hideSoftInputFromWindow(edt_org.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_serial.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_passwd.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_cfpasswd.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_email.getWindowToken(), 0);
			}
		});
	}
	/**
	 * Handles messages on the thread that created the activity, so the countdown thread changes
	 * btn_confirm only by posting here. Codes: 1 saves and goes to login, 0 closes the dialog, 2
	 * ends the countdown, 3 shows the remaining seconds from arg1.
	 */
	Handler btnHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1) {
				save();
				mDlg.dismiss();
				// The new-task and clear-task flags make LoginActivity the only activity in its
				// task; finishAllActivity is called first when GlobalVars.currentAct is set.
				Intent it = new Intent(FirstActivity.this,LoginActivity.class);
	    		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|
	    				Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		if(GlobalVars.currentAct!=null) {
	    			GlobalVars.am.finishAllActivity();
	    		}
				startActivity(it);
			} else if(msg.what == 0) {
				mDlg.dismiss();
			} else if(msg.what == 2){
				btn_confirm.setText(getString(R.string.BTN_CONFIRM));
				btn_confirm.setEnabled(true);
			} else if(msg.what == 3) {
				btn_confirm.setText(""+msg.arg1);
			}
		}
	};
	/**
	 * Builds a new ApplicationInformation from the str_ snapshot and hands it to the DAO. The DAO
	 * is created and opened only if GlobalVars holds none yet, and it is left open afterwards.
	 */
	void save() {
		GlobalVars.appInfo = new ApplicationInformation();
		GlobalVars.appInfo.setOrganization(str_org);
		GlobalVars.appInfo.setPasswd(str_passwd);
		GlobalVars.appInfo.setSerial(str_serial);
		GlobalVars.appInfo.setEmail(str_email);
		GlobalVars.appInfo.setMajorVerion(5);
		GlobalVars.appInfo.setMinorVerion(4);
		
		// Saving Passwd code
		if(GlobalVars.dao==null) {
			GlobalVars.dao = new HermioneDAO(this);
			GlobalVars.dao.open();
		}
		GlobalVars.dao.createApplicationInfo(GlobalVars.appInfo);
	}
	@Override
	public void onBackPressed() {
		
		// Steps back one page; on page 1 it asks whether to quit instead.
		switch(pageCnt) {
		case 0:
			showKillAppDialog(getString(R.string.DLG_TITLE_FINISH),
					getString(R.string.DLG_MSG_FINISH),FirstActivity.this);
			break;
		case 1:
			ly_page1.setVisibility(View.VISIBLE);
	        ly_page2.setVisibility(View.GONE);
	        ly_page3.setVisibility(View.GONE);
	        ly_page4.setVisibility(View.GONE);
			pageCnt = 0;
			break;
		case 2:
			// Clearing both boxes means the user must tick both again to reach page 3. setChecked
			// also fires the listeners, and the flags are reset explicitly as well.
			chk_terms.setChecked(false);
			isTerms = false;
			chk_conditions.setChecked(false);
			isConditions = false;
			
			ly_page1.setVisibility(View.GONE);
	        ly_page2.setVisibility(View.VISIBLE);
	        ly_page3.setVisibility(View.GONE);
	        ly_page4.setVisibility(View.GONE);
			pageCnt = 1;
			break;
		case 3:
			ly_page1.setVisibility(View.GONE);
	        ly_page2.setVisibility(View.GONE);
	        ly_page3.setVisibility(View.VISIBLE);
	        ly_page4.setVisibility(View.GONE);
			pageCnt = 2;
			break;
		}	
	}
	/**
	 * Every validation failure message passes through here into the dialog it is given.
	 */
	void showDialog(String title,String message,Dialog dlg ) {
		showSimpleMessage(title,message, dlg);
	}
}
