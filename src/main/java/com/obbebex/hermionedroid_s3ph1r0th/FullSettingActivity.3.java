package com.obbebex.hermionedroid_s3ph1r0th;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.widget.ListView;
import android.widget.TextView;

import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.dao.SnapshotInformation;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FullSettingActivity extends BaseActivity{

	

	Context context;

	File file;
	File mCurrFile;


	ArrayList<File> mFilelist;

	ListView importList;
	ImportFileListADT importAdapter;
	Handler backupHandler;
	
	TextView txt_usage, txt_freespace;
	TextView txt_usageb, txt_freespaceb;
	long fileSize=0;

	UsageView useView;
	UsageView useViewb;
	
	void getDir(String dirPath) {

		mFilelist = new ArrayList<File>();
		mFilelist.clear();

		File f = new File(dirPath);
		File[] files = f.listFiles();

		// Sorting before filtering keeps the list in File's natural path order.
		Arrays.sort(files, 0, files.length);

		// Index 0 is always the parent directory entry, ahead of the filtered children.
		mFilelist.add(new File(f.getParent()));
		mCurrFile = f;

		for (int i = 0; i < files.length; i++) {
			File file = files[i];

			if (file.isHidden())
				continue;

			String fname = file.getName();
			// Directories are always listed; other files only if the name ends in ".hca" and is
			// longer than the extension alone.
			if (fname.length() > 4 && !file.isDirectory()) {
				if (fname.substring(fname.length() - 4, fname.length()).equals(
						".hca"))
					mFilelist.add(file);
			} else if (file.isDirectory()) {
				mFilelist.add(file);
			}
		}

		importAdapter = new ImportFileListADT(context, R.layout.file_row,
				mFilelist, backupHandler);
		importList.setAdapter(importAdapter);

		importAdapter.notifyDataSetChanged();
	}


	public void setUseage() {
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
					.getPath());

			// getAvailableBytes() is only available from API 18 on
			long bytesAvailable = 0;
			if (Build.VERSION.SDK_INT < 18) {
				// Both factors are cast to long before multiplying so the product cannot overflow
				// int.
				bytesAvailable = (long) stat.getFreeBlocks()
						* (long) stat.getBlockSize();
			} else {
				bytesAvailable = stat.getAvailableBytes();
			}

			long size = bytesAvailable / (1024 * 1024);
			String strSize = "" + size + " MB";
			// Strictly above 1024 MB switches to GB with two decimals, e.g. 1536 MB gives "1.50
			// GB"; exactly 1024 stays "1024 MB".
			if (size > 1024) {
				double fsize = (double) bytesAvailable / (double) (1024*1024*1024);
				strSize = String.format("%.2f", fsize) + " GB";
			}
			txt_freespace.setText("Free Space: " + strSize);
			txt_freespaceb.setText("Free Space: " + strSize);

			List<SnapshotInformation> snapshots = GlobalVars.dao
					.getAllSnapshots();

			long fileSize = 0;
			for (int i = 0; i < snapshots.size(); i++) {
				
				// The main path is always counted; File.length() yields 0 for a missing file.
				fileSize += new File(snapshots.get(i).getPath()).length();
				if (snapshots.get(i).getMp4() != null
						&& !snapshots.get(i).getMp4().equals(""))
					fileSize += new File(snapshots.get(i).getMp4()).length();
				if (snapshots.get(i).getJpg() != null
						&& !snapshots.get(i).getJpg().equals(""))
					fileSize += new File(snapshots.get(i).getJpg()).length();

			}

			//dicom file size add to fileSize here
			List<SendItem> dicoms = GlobalVars.dao.getAllSendInfo();
			for (int i = 0; i < dicoms.size(); i++) 
				fileSize += new File(dicoms.get(i).getPath()).length();
			
			// Both values are stored in bytes, not MB.
			GlobalVars.freeSize = bytesAvailable;
			GlobalVars.usedSize = fileSize;

			long usagesize = fileSize / (1024 * 1024);
			String strUseSize = "" + usagesize + " MB";
			if (usagesize > 1024) {
				double fsize = (double) fileSize / (double) (1024*1024*1024);
				strUseSize = String.format("%.2f", fsize) + " GB";
			}
			txt_usage.setText(getString(R.string.SPACE_USEAGE) + strUseSize);
			txt_usageb.setText(getString(R.string.SPACE_USEAGE) + strUseSize);

			useView.refresh();
			useViewb.refresh();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

}
