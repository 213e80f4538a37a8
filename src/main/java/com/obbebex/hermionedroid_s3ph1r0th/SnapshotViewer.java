/*
 * Full-screen pager over the photo snapshots of one record, opened on the photo whose path came in
 * the intent. onCreate stores display metrics and device type in GlobalVars and loads the record's
 * snapshots through the DAO. It keeps only type-1 entries as index-aligned path and date lists.
 * The pager and the title stay in step through currentPosition. The email button shows either a
 * refusal message or an event dialog wired to mHandler, whose message 0 shares the current photo
 * as a content URI. Pause and stop times are written to GlobalVars for the elapsed-time check in
 * onResume.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.dao.HermioneDAO;
import com.obbebex.android.hermione.dao.SnapshotInformation;
import com.obbebex.android.hermione.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SnapshotViewer extends BaseActivity {
	float down_x;
	float up_x;
	ImageView img1;
	ImageView img2;
	ImageView img3;
	Bitmap bm;
	int idx = 0;
	int wcnt = 0;
	int size = 0;
	String path;
	String recordID;
	Context ctx;
	List<SnapshotInformation> snapshots;
	private ViewPager mPager;
	ArrayList<String> arrPath;
	ArrayList<String> arrName;
	TextView txt_title;
	private int currentPosition;
	/**
	 * Page count for the pager, fixed to arrPath's size in onCreate.
	 */
	private int PAGE_TOTAL_NUMBER = 0;
	Dialog pDlg;

	/**
	 * Message 0 dismisses pDlg, so it must arrive after the email button has created that dialog.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				pDlg.dismiss();
				File file = new File(arrPath.get(currentPosition));
				file.setReadable(true);
				Uri fileUri = null;
				// The URI authority depends on GlobalVars.AppMode; the path is the segment files
				// followed by the file's name.
				if (GlobalVars.AppMode == 0)
					fileUri = Uri.parse("content://com.obbebex.hermionedroid_s3ph1r0th/files/" + file.getName());
				else
					fileUri = Uri.parse("content://com.obbebex.hermionedroid_veterinary/files/" + file.getName());
				Log.e("TimeCheck", "   fileUri : " + fileUri);
				Intent i = new Intent(Intent.ACTION_SEND);
				// Targets one specific compose activity by component instead of offering a
				// chooser; the file URI travels in EXTRA_STREAM.
				i.setComponent(new ComponentName("com.google.android.gm",
						"com.google.android.gm.ComposeActivityGmail"));
				i.setType("text/plain");
				String[] tos = { "" };
				i.putExtra(Intent.EXTRA_EMAIL, tos);
				i.putExtra(Intent.EXTRA_SUBJECT, "(From HermioneDroid)");
				i.putExtra(Intent.EXTRA_STREAM, fileUri);
				i.putExtra(Intent.EXTRA_TEXT, "\n\n From HermioneDroid");
				startActivity(i);
				break;
			}
		}
	};
	int cnt = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalVars.am.addActivity(this);
		ctx = this;

		GlobalVars.metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);
		GlobalVars.density = GlobalVars.metrics.density;
		GlobalVars.densityDPI = GlobalVars.metrics.densityDpi;

		// Extra-large screens map to devType 0 and large screens to 1, both locked to sensor
		// landscape; every other size gets sensor portrait and devType 2.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			GlobalVars.devType = 0;
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			GlobalVars.devType = 1;
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			GlobalVars.devType = 2;
		}

		setContentView(R.layout.activity_snapshotview);

		Intent it = getIntent();
		path = it.getStringExtra("path");
		recordID = it.getStringExtra("recordID");
		bm = BitmapFactory.decodeFile(path);
		mPager = (ViewPager) findViewById(R.id.pager);

		HermioneDAO dao = new HermioneDAO(this);
		dao.open();
		snapshots = dao.getSnapshots(recordID);
		dao.close();
		arrPath = new ArrayList<String>();
		arrName = new ArrayList<String>();
		txt_title = (TextView) findViewById(R.id.txt_title);
		// Only snapshots of type 1 reach the pager; arrPath and arrName are filled together, so
		// their indexes match.
		for (int i = 0; i < snapshots.size(); i++) {
			SnapshotInformation sinfo = snapshots.get(i);
			if (sinfo.getSnapType() == 1) {
				arrPath.add(sinfo.getPath());
				arrName.add(sinfo.getDate());
			}
		}
		// If the intent path matches no entry, currentPosition stays 0; with duplicate paths the
		// last match wins. arrName must be non-empty for the title line below.
		for (int i = 0; i < arrPath.size(); i++) {
			if (arrPath.get(i).equals(path)) {
				currentPosition = i;
			}
		}
		txt_title.setText("" + arrName.get(currentPosition));
		PAGE_TOTAL_NUMBER = arrPath.size();
		// PAGE_TOTAL_NUMBER is set before the adapter is attached because the adapter's getCount
		// reads it.
		mPager.setAdapter(new PagerAdapterClass(getApplicationContext()));
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeps currentPosition on the visible page, so the title and the emailed file
				// follow the photo on screen.
				currentPosition = position;
				txt_title.setText("" + arrName.get(currentPosition));
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// Moves to the opened photo once the adapter is installed; without this the pager starts
		// at page 0.
		mPager.setCurrentItem(currentPosition);

		ImageButton btn_email = (ImageButton) findViewById(R.id.btn_email);
		btn_email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Any earlier dialog is dismissed before a new one replaces pDlg.
				if (!GlobalVars.isAllowEmail) {
					if (pDlg != null) {
						pDlg.dismiss();
						pDlg = null;
					}
					pDlg = new Dialog(ctx);
					showSimpleMessage("", ctx.getString(R.string.DLG_ALLOW_SEND), pDlg);
				} else {
					pDlg = new Dialog(SnapshotViewer.this);
					// mHandler is passed to the dialog; only its message 0 does anything.
					showEventDialog("Email sending", " for email send, need change to network connection. ",
							"OK", null, 0, 999999, mHandler, pDlg);
				}
			}
		});

		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private class PagerAdapterClass extends PagerAdapter {
		private Context context;
		private LayoutInflater mInflater;

		public PagerAdapterClass(Context c) {
			context = c;
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return PAGE_TOTAL_NUMBER;
		}

		@Override
		public Object instantiateItem(View pager, final int position) {
			ImageView image = new ImageView(context);
			image.setImageURI(Uri.parse(arrPath.get(position)));
			((ViewPager) pager).addView(image, 0);
			return image;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Removes the same view that instantiateItem returned for the page.
		 */
		@Override
		public void destroyItem(View pager, int position, Object view) {
			((ViewPager) pager).removeView((View) view);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalVars.currentAct = this;

		GlobalVars.metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);

		// Both branches pass the shorter screen side to getDefaultScale.
		if (GlobalVars.devType == 2) {
			if (GlobalVars.metrics.widthPixels > GlobalVars.metrics.heightPixels) {
				GlobalVars.getDefaultScale(GlobalVars.metrics.heightPixels);
			} else {
				GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
			}
		} else {
			if (GlobalVars.metrics.widthPixels > GlobalVars.metrics.heightPixels) {
				GlobalVars.getDefaultScale(GlobalVars.metrics.heightPixels);
			} else {
				GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
			}
		}

		Log.e("TimeCheck", "                               onResume                          ");
		long currentTime = System.currentTimeMillis();
		// More than 10 seconds since the last pause or stop is logged as needing a PIN; nothing
		// else happens here.
		if (currentTime - GlobalVars.pausetime > 10000L) {
			Log.e("TimeCheck", "                               SHOW PIN                          ");
		} else {
			Log.e("TimeCheck", "                               NO PIN                          ");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// onStop follows onPause, so this overwrites the pause time with the later stop time.
		GlobalVars.pausetime = System.currentTimeMillis();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GlobalVars.pausetime = System.currentTimeMillis();
	}
}
