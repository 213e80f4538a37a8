package com.obbebex.hermionedroid_s3ph1r0th;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.widget.TestScanView;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.File;

public class RecordPlayerActivity extends BaseActivity implements DataPacketListener {
	private TestScanView mScanImageView;

	public static Context ctx;
	Dialog adlg;

	public void setDevUI() {
		try {
			GlobalVars.setFilterSetting(GlobalVars.filteridx);
			if (GlobalVars.devType != 2) {
				setNLM(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void showAniD2D() {
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		if (adlg != null) {
			adlg.cancel();
			adlg = null;
		}

		adlg = new Dialog(ctx);
		adlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		adlg.setContentView(R.layout.dlg_ad2d);
		adlg.getWindow().setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL);
		adlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		adlg.getWindow().clearFlags(LayoutParams.FLAG_DIM_BEHIND);
		adlg.getWindow().setGravity(Gravity.LEFT | Gravity.TOP);

		final EditText edt_iter = (EditText) adlg.findViewById(R.id.d_edt_iter);
		final EditText edt_smiter = (EditText) adlg.findViewById(R.id.d_edt_smiter);
		final EditText edt_dt = (EditText) adlg.findViewById(R.id.d_edt_dt);
		final EditText edt_a1 = (EditText) adlg.findViewById(R.id.d_edt_a1);
		final EditText edt_a2 = (EditText) adlg.findViewById(R.id.d_edt_a2);
		final EditText edt_edgeheight = (EditText) adlg.findViewById(R.id.d_edt_edgeheight);
		final Button btn_onoff = (Button) adlg.findViewById(R.id.d_btn_onoff);
		final Button btn_apply = (Button) adlg.findViewById(R.id.d_btn_apply);
		final Button btn_cancel = (Button) adlg.findViewById(R.id.d_btn_cancel);

		edt_iter.setText("" + GlobalVars.iter);
		edt_smiter.setText("" + GlobalVars.smiter);
		edt_dt.setText("" + GlobalVars.dt);
		edt_a1.setText("" + GlobalVars.a1);
		edt_a2.setText("" + GlobalVars.a2);
		edt_edgeheight.setText("" + GlobalVars.edgeheight);

		if (GlobalVars.isAnistropic) {
			btn_onoff.setTextColor(Color.GREEN);
			btn_onoff.setText("ON");
		}

		btn_onoff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GlobalVars.isAnistropic) {
					btn_onoff.setTextColor(Color.RED);
					btn_onoff.setText("OFF");
					GlobalVars.isAnistropic = false;
				} else {
					btn_onoff.setTextColor(Color.GREEN);
					btn_onoff.setText("ON");
					GlobalVars.isAnistropic = true;
				}
			}
		});

		btn_apply.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVars.iter = Integer.parseInt(edt_iter.getText().toString());
				GlobalVars.smiter = Integer.parseInt(edt_smiter.getText().toString());
				GlobalVars.edgeheight = Integer.parseInt(edt_edgeheight.getText().toString());
				GlobalVars.dt = Float.parseFloat(edt_dt.getText().toString());
				GlobalVars.a1 = Float.parseFloat(edt_a1.getText().toString());
				GlobalVars.a2 = Float.parseFloat(edt_a2.getText().toString());
				mScanImageView.jni.setADParams(GlobalVars.iter, GlobalVars.smiter, GlobalVars.dt, GlobalVars.a1,
						GlobalVars.a2, GlobalVars.edgeheight);
				getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				GlobalVars.scanHanlder.sendEmptyMessage(3);
			}
		});

		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) adlg.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edt_iter.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_smiter.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_edgeheight.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_dt.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_a1.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_a2.getWindowToken(), 0);

				adlg.dismiss();
			}
		});

		adlg.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				Log.e("TimeCheck", "DLG DISMISS");
				InputMethodManager imm = (InputMethodManager) adlg.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edt_iter.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_smiter.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_edgeheight.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_dt.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_a1.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_a2.getWindowToken(), 0);
				adlg.cancel();
			}
		});

		adlg.setCanceledOnTouchOutside(true);

		adlg.show();
	}

	void showKYUAD() {
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		if (adlg != null) {
			adlg.dismiss();
			adlg = null;
		}

		adlg = new Dialog(ctx);
		adlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				adlg.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		});
		adlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		adlg.setContentView(R.layout.dlg_kyuad);
		adlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		adlg.getWindow().clearFlags(LayoutParams.FLAG_DIM_BEHIND);
		adlg.getWindow().setGravity(Gravity.LEFT | Gravity.TOP);

		final EditText edt_iter = (EditText) adlg.findViewById(R.id.d_edt_iter);
		final EditText edt_depth = (EditText) adlg.findViewById(R.id.d_edt_depth);
		final EditText edt_smiter = (EditText) adlg.findViewById(R.id.d_edt_smiter);
		final EditText edt_param = (EditText) adlg.findViewById(R.id.d_edt_param);
		final Button btn_onoff = (Button) adlg.findViewById(R.id.d_btn_onoff);
		final Button btn_apply = (Button) adlg.findViewById(R.id.d_btn_apply);
		final Button btn_cancel = (Button) adlg.findViewById(R.id.d_btn_cancel);

		edt_iter.setText("" + GlobalVars.kyuiter);
		edt_smiter.setText("" + GlobalVars.kyusmiter);
		edt_param.setText("" + GlobalVars.kyuparam);
		edt_depth.setText("" + GlobalVars.kyudepth);

		if (GlobalVars.isKYUAD) {
			btn_onoff.setTextColor(Color.GREEN);
			btn_onoff.setText("ON");
		}

		btn_onoff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GlobalVars.isKYUAD) {
					btn_onoff.setTextColor(Color.RED);
					btn_onoff.setText("OFF");
					GlobalVars.isKYUAD = false;
				} else {
					btn_onoff.setTextColor(Color.GREEN);
					btn_onoff.setText("ON");
					GlobalVars.isKYUAD = true;
				}
			}
		});

		btn_apply.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVars.kyuiter = Integer.parseInt(edt_iter.getText().toString());
				GlobalVars.kyusmiter = Integer.parseInt(edt_smiter.getText().toString());
				GlobalVars.kyudepth = Integer.parseInt(edt_depth.getText().toString());
				GlobalVars.kyuparam = Float.parseFloat(edt_param.getText().toString());

				mScanImageView.jni
						.setKYUParams(GlobalVars.isKYUAD, GlobalVars.kyuiter, GlobalVars.kyusmiter,
								GlobalVars.kyudepth, GlobalVars.kyuparam);
				getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				GlobalVars.scanHanlder.sendEmptyMessage(3);
			}
		});

		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) adlg.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edt_iter.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_smiter.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_depth.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_param.getWindowToken(), 0);

				adlg.dismiss();
			}
		});

		adlg.show();
	}

	void showBiLateral() {
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		if (adlg != null) {
			adlg.cancel();
			adlg = null;
		}

		adlg = new Dialog(ctx);
		adlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		adlg.setContentView(R.layout.dlg_bil);
		adlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		adlg.getWindow().clearFlags(LayoutParams.FLAG_DIM_BEHIND);
		adlg.getWindow().setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL);
		adlg.getWindow().setGravity(Gravity.LEFT | Gravity.TOP);

		final EditText edt_iter = (EditText) adlg.findViewById(R.id.d_edt_iter);
		final EditText edt_fwidth = (EditText) adlg.findViewById(R.id.d_edt_fwidth);
		final EditText edt_sigdomain = (EditText) adlg.findViewById(R.id.d_edt_sigdomain);
		final EditText edt_sigrange = (EditText) adlg.findViewById(R.id.d_edt_sigrange);
		final Button btn_onoff = (Button) adlg.findViewById(R.id.d_btn_onoff);
		final Button btn_apply = (Button) adlg.findViewById(R.id.d_btn_apply);
		final Button btn_cancel = (Button) adlg.findViewById(R.id.d_btn_cancel);

		edt_iter.setText("" + GlobalVars.biiter);
		edt_fwidth.setText("" + GlobalVars.bifwidth);
		edt_sigdomain.setText("" + GlobalVars.bisigdomain);
		edt_sigrange.setText("" + GlobalVars.bisigrange);

		if (GlobalVars.isBnh) {
			btn_onoff.setTextColor(Color.GREEN);
			btn_onoff.setText("ON");
		}

		btn_onoff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GlobalVars.isBnh) {
					btn_onoff.setTextColor(Color.RED);
					btn_onoff.setText("OFF");
					GlobalVars.isBnh = false;
					GlobalVars.scanHanlder.sendEmptyMessage(3);
				} else {
					btn_onoff.setTextColor(Color.GREEN);
					btn_onoff.setText("ON");
					GlobalVars.isBnh = true;
					GlobalVars.scanHanlder.sendEmptyMessage(3);
				}
			}
		});

		btn_apply.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVars.biiter = Integer.parseInt(edt_iter.getText().toString());
				GlobalVars.bifwidth = Integer.parseInt(edt_fwidth.getText().toString());
				GlobalVars.bisigdomain = Float.parseFloat(edt_sigdomain.getText().toString());
				GlobalVars.bisigrange = Float.parseFloat(edt_sigrange.getText().toString());

				mScanImageView.jni
						.setBIParams(GlobalVars.isBilateral, GlobalVars.biiter, GlobalVars.bifwidth,
								GlobalVars.bisigdomain, GlobalVars.bisigrange);
				getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				GlobalVars.scanHanlder.sendEmptyMessage(3);
			}
		});

		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edt_iter.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_fwidth.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_sigdomain.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_sigrange.getWindowToken(), 0);

				adlg.cancel();
			}
		});

		adlg.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				Log.e("TimeCheck", "DLG DISMISS");
				InputMethodManager imm = (InputMethodManager) adlg.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edt_iter.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_fwidth.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_sigdomain.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_sigrange.getWindowToken(), 0);
				adlg.cancel();
			}
		});

		adlg.setCanceledOnTouchOutside(true);

		adlg.show();
	}

	void showNLM() {
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		if (adlg != null) {
			adlg.cancel();
			adlg = null;
		}

		adlg = new Dialog(ctx);
		adlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		adlg.setContentView(R.layout.dlg_bil);
		adlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		adlg.getWindow().clearFlags(LayoutParams.FLAG_DIM_BEHIND);
		adlg.getWindow().setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL);
		adlg.getWindow().setGravity(Gravity.LEFT | Gravity.TOP);

		final EditText edt_iter = (EditText) adlg.findViewById(R.id.d_edt_iter);
		final EditText edt_fwidth = (EditText) adlg.findViewById(R.id.d_edt_fwidth);
		final EditText edt_sigdomain = (EditText) adlg.findViewById(R.id.d_edt_sigdomain);
		final EditText edt_sigrange = (EditText) adlg.findViewById(R.id.d_edt_sigrange);
		final Button btn_onoff = (Button) adlg.findViewById(R.id.d_btn_onoff);
		final Button btn_apply = (Button) adlg.findViewById(R.id.d_btn_apply);
		final Button btn_cancel = (Button) adlg.findViewById(R.id.d_btn_cancel);

		edt_iter.setText("" + GlobalVars.nlmH);
		edt_fwidth.setText("" + GlobalVars.nlmTw);
		edt_sigdomain.setText("" + GlobalVars.nlmSw);
		edt_sigrange.setText("" + GlobalVars.bisigrange);

		if (GlobalVars.isNLM) {
			btn_onoff.setTextColor(Color.GREEN);
			btn_onoff.setText("ON");
		}

		btn_onoff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GlobalVars.isNLM) {
					btn_onoff.setTextColor(Color.RED);
					btn_onoff.setText("OFF");
					GlobalVars.isNLM = false;
				} else {
					btn_onoff.setTextColor(Color.GREEN);
					btn_onoff.setText("ON");
					GlobalVars.isNLM = true;
				}

				GlobalVars.scanHanlder.sendEmptyMessage(3);
			}
		});

		btn_apply.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVars.nlmH = Integer.parseInt(edt_iter.getText().toString());
				GlobalVars.nlmTw = Integer.parseInt(edt_fwidth.getText().toString());
				GlobalVars.nlmSw = Integer.parseInt(edt_sigdomain.getText().toString());
				GlobalVars.bisigrange = Float.parseFloat(edt_sigrange.getText().toString());

				getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				GlobalVars.scanHanlder.sendEmptyMessage(3);
			}
		});

		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edt_iter.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_fwidth.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_sigdomain.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_sigrange.getWindowToken(), 0);

				adlg.cancel();
			}
		});

		adlg.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				Log.e("TimeCheck", "DLG DISMISS");

				InputMethodManager imm = (InputMethodManager) adlg.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edt_iter.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_fwidth.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_sigdomain.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edt_sigrange.getWindowToken(), 0);

				adlg.cancel();
			}
		});

		adlg.setCanceledOnTouchOutside(true);

		adlg.show();
	}

	ImageView img_p1;
	ImageView img_p2;
	ImageView img_p3;
	void setImagePage(int position) {
		if (img_p1 == null) {
			img_p1 = (ImageView) findViewById(R.id.img_page1);
		}

		if (img_p2 == null) {
			img_p2 = (ImageView) findViewById(R.id.img_page2);
		}

		if (img_p3 == null) {
			img_p3 = (ImageView) findViewById(R.id.img_page3);
		}

		img_p1.setVisibility(View.GONE);
		img_p2.setVisibility(View.GONE);
		img_p3.setVisibility(View.GONE);

		switch (position) {
		case 0:
			img_p1.setImageResource(R.drawable.btn_check0_tch);
			img_p2.setImageResource(R.drawable.btn_check0_nor);
			img_p3.setImageResource(R.drawable.btn_check0_nor);
			break;

		case 1:
			img_p1.setImageResource(R.drawable.btn_check0_nor);
			img_p2.setImageResource(R.drawable.btn_check0_tch);
			img_p3.setImageResource(R.drawable.btn_check0_nor);
			break;

		case 2:
			img_p1.setImageResource(R.drawable.btn_check0_nor);
			img_p2.setImageResource(R.drawable.btn_check0_nor);
			img_p3.setImageResource(R.drawable.btn_check0_tch);
			break;
		}
	}

	FTPClient fclient;

	public class MyTransferListener implements FTPDataTransferListener {
		public void started() {
			// Transfer started
			Log.e("TimeCheck", "FTP SEND START");
		}

		public void transferred(int length) {
			// Another length bytes have been transferred since the last time this
			// method was called
			Log.e("TimeCheck", "FTP SENING..." + length);
		}

		public void completed() {
			Log.e("TimeCheck", "FTP COMPLETE");
			GlobalVars.am.finishAllActivity();
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		public void aborted() {
			Log.e("TimeCheck", "FTP ABORTED");
			GlobalVars.am.finishAllActivity();
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		public void failed() {
			Log.e("TimeCheck", "FTP FAILED");
			GlobalVars.am.finishAllActivity();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	void ftpUpload(String path) {
		fclient = new FTPClient();

		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Connects to the FTP server.
					fclient.connect("203.0.113.10", 14148);
					// Authenticates.
					fclient.login("FTP_USER", "FTP_PASSWORD");
					fclient.setType(FTPClient.TYPE_BINARY);
					fclient.changeDirectory("/");
					// Uploads the test scan file
					File uploadFile = new File(mScanImageView.getTestFilePath());
					fclient.upload(uploadFile, new MyTransferListener());
				} catch (Exception e) {
					Log.e("TimeCheck", "ftpUpload Exception");
					GlobalVars.am.finishAllActivity();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		});

		th.start();
	}
}
