/*
 * Saves a JPEG snapshot of the screen, with the scan image behind it, and records it for the
 * current patient. The constructor takes the scan bitmap, a view in the window and a Context. run
 * captures the root view on the main thread, lays the capture over the scan bitmap at
 * GlobalVars.surfacex/surfacey, and covers GlobalVars.patient_rect with a notice. It writes the
 * result to the app's files directory, stores a SnapshotInformation through GlobalVars.dao and
 * sends message 10000 to GlobalVars.scanHanlder. GlobalVars.time is reset at each stage so the
 * logs show how long each took.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.obbebex.android.hermione.dao.SnapshotInformation;
import com.obbebex.android.hermione.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class SnapShotThread extends Thread {
	View rootView;
	Bitmap bufferBitmap;
	int x, y;
	Canvas canvas;
	Bitmap bmOverlay;
	Paint paint;
	float scaleFactorX, scaleFactorY, scale;
	Context ctx;
	FileOutputStream out = null;
	
	/**
	 * Logs the time since GlobalVars.time was last set and restarts that timer.
	 */
	public SnapShotThread(Bitmap buffer, View _view,Context _ctx) {
		bufferBitmap = buffer;
		rootView = _view;
		ctx = _ctx;
		Log.i("TimeCheck", "SNAPSHOT 3 :  " + (System.currentTimeMillis() - GlobalVars.time));
		GlobalVars.time = System.currentTimeMillis();
	}

	@Override
	public void run() {
		SaveBitmapToFileCache(bufferBitmap, rootView);
		Log.i("TimeCheck", "take Snapshot req");
	}

	/**
	 * Returns the written file's path, or an empty string when no patient is set or the screen
	 * capture fails.
	 */
	private String SaveBitmapToFileCache(Bitmap bitmap, View _view) {
		GlobalVars.time = System.currentTimeMillis();
		if (GlobalVars.patientInfos == null) {
			return "";
		}
		// Set before the capture, so it is already true if the method returns early below.
		GlobalVars.isSnapAdd = true;
		Locale systemLocale = ctx.getResources().getConfiguration().locale;
		systemLocale.getDisplayCountry();
		systemLocale.getCountry();
		systemLocale.getLanguage();

		String dirPath = ctx.getFilesDir().getAbsolutePath() + "/";

		File filePath = new File(dirPath);
		SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", systemLocale);
		Date currentTime = new Date();
		Log.e("TimeCheck", "currentTime:" + currentTime.toString());
		Log.e("TimeCheck", "mSimpleDateFormat:"
				+ mSimpleDateFormat.format(currentTime));
		// The file is named by the current millisecond time, read separately from currentTime,
		// which dates the record.
		File fileCacheItem = new File(dirPath + System.currentTimeMillis() + ".jpg");
		Log.i("TimeCheck", "SNAPSHOT  4 :  " + (System.currentTimeMillis() - GlobalVars.time));
		GlobalVars.time = System.currentTimeMillis();
		// Capture the root view on the UI thread, the only one that may draw it; this thread
		// waits for the copy.
		final View view = _view.getRootView();
		// This method must therefore run off the main thread, since there get() would wait for a
		// task queued behind itself. The task returns its own ARGB_8888 copy so the drawing cache
		// can be released before this thread uses it.
		FutureTask<Bitmap> capture = new FutureTask<Bitmap>(new Callable<Bitmap>() {
			@Override
			public Bitmap call() {
				view.setDrawingCacheEnabled(true);
				view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
				view.buildDrawingCache();
				Log.i("TimeCheck", "SNAPSHOT  5 :  " + (System.currentTimeMillis() - GlobalVars.time));
				GlobalVars.time = System.currentTimeMillis();
				Bitmap screenshot = view.getDrawingCache();
				Log.e("TimeCheck", "screenshot config:" + screenshot.getConfig());
				Bitmap cp = screenshot.copy(Bitmap.Config.ARGB_8888,true);
				view.setDrawingCacheEnabled(false);
				screenshot.recycle();
				return cp;
			}
		});
		new Handler(Looper.getMainLooper()).post(capture);
		Bitmap cp;
		try {
			// Any failure inside the task, or an interrupt while waiting, ends the save with an
			// empty path and no file.
			cp = capture.get();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		
		// The merge works on a mutable copy, so the caller's scan bitmap is left unchanged; the
		// copy is recycled here.
		Bitmap buffer = bitmap.copy(bitmap.getConfig(), true);
		bmOverlay = null;
		Log.i("TimeCheck", "SNAPSHOT  6 :  " + (System.currentTimeMillis() - GlobalVars.time));
		GlobalVars.time = System.currentTimeMillis();

		// Draw to canvas

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		Matrix matrix = new Matrix();

		if (cp != null) {
			if (!cp.isRecycled()) {
					bmOverlay = Bitmap.createBitmap(cp.getWidth(),
						cp.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas overlayCanvas = new Canvas(bmOverlay);

				Log.i("TimeCheck",
						"bitmap.getByteCount:"
								+ bitmap.getByteCount());
				Log.i("TimeCheck", "cp.getWidth():" + cp.getWidth() + "  "
						+ "cp.getHeight():" + cp.getHeight());
				Log.i("TimeCheck", "buffer.getWidth():" + buffer.getWidth()
						+ "   " + "buffer.getHeight():" + buffer.getHeight());
				Log.i("TimeCheck", "surfacex:" + GlobalVars.surfacex
						+ " GlobalVars.surfacey:" + GlobalVars.surfacey);
					// Black fills any area the scan image does not cover.
					overlayCanvas.drawColor(0xFF000000);
	
				// scan image below, screen capture on top
				overlayCanvas.drawBitmap(buffer, GlobalVars.surfacex,
						GlobalVars.surfacey, null);
				// Marking the capture as having alpha lets its transparent pixels leave the scan
				// image visible.
				cp.setHasAlpha(true);
				overlayCanvas.drawBitmap(cp, 0f, 0f, null);

				// cover the patient information area
				Paint ppt = new Paint();
				ppt.setColor(Color.BLUE);
				overlayCanvas.drawRect(GlobalVars.patient_rect, ppt);
				Log.e("TimeCheck", "GlobalVars.patient_rect:"
						+ GlobalVars.patient_rect.left);
				Log.e("TimeCheck", "GlobalVars.patient_rect:"
						+ GlobalVars.patient_rect.top);
				Log.e("TimeCheck", "GlobalVars.patient_rect:"
						+ GlobalVars.patient_rect.right);
				Log.e("TimeCheck", "GlobalVars.patient_rect:"
						+ GlobalVars.patient_rect.bottom);
				ppt.setColor(Color.RED);
				ppt.setTextSize(15 * GlobalVars.density);
				overlayCanvas.drawText("Patient Infomation",
						GlobalVars.patient_rect.left + (20),
						GlobalVars.patient_rect.bottom / 2, ppt);
				overlayCanvas.drawText("is blocked. ",
						GlobalVars.patient_rect.left + (20),
						GlobalVars.patient_rect.bottom / 2 + 18
								* GlobalVars.density, ppt);
				// Both source bitmaps are released once merged; only bmOverlay is kept.
				buffer.recycle();
				cp.recycle();
			}
			}
			Log.i("TimeCheck", "SNAPSHOT  7 :  " + (System.currentTimeMillis() - GlobalVars.time));
			GlobalVars.time = System.currentTimeMillis();
			Log.i("dirPath", "" + dirPath);
			Log.i("filePath.exists()", "" + filePath.exists());
			Log.i("fileCacheItem.getAbsoluteFile()", ""
					+ fileCacheItem.getAbsoluteFile());
			if (!filePath.exists()) {
				// path not exist
				filePath.mkdirs();// create all directories list
								
			}
	
			try {
				Log.i("fileCacheItem.exists()", "" + fileCacheItem.exists());
				// An existing file with the same name is replaced.
				if (fileCacheItem.exists()) {
					Log.i("fileCacheItem.delete()", ""
							+ fileCacheItem.delete());
					fileCacheItem.delete();
					Log.i("fileCacheItem.delete()", ""
							+ fileCacheItem.delete());
				}
	
				Log.i("\tfileCacheItem.createNewFile();",
						"" + fileCacheItem.createNewFile());
				fileCacheItem.createNewFile();
				out = new FileOutputStream(fileCacheItem);
				// Quality 100 gives the least-compressed JPEG; errors here are only logged, and
				// the record is still created below.
				bmOverlay.compress(Bitmap.CompressFormat.JPEG, 100, out); // output
																			// file

			} catch (Exception e) {
				e.printStackTrace();
				Log.i("bgFilePath", "Exception");
			} finally {
				try {
					if (out != null) {
						out.close();
						Log.i("out.close()", "  ");
					}
				} catch (IOException e) {
					Log.i("bgFilePath", "Exception");
					e.printStackTrace();
				}
			}
	
	
			Log.i("TimeCheck", "" + fileCacheItem.exists() + "   "
					+ fileCacheItem.getAbsolutePath());
			Log.i("TimeCheck", "SNAPSHOT  8 :  " + (System.currentTimeMillis() - GlobalVars.time));
			GlobalVars.time = System.currentTimeMillis();
			SnapshotInformation snapInfo = new SnapshotInformation();
			// The record's date is the moment the save started, formatted with dashes and an
			// underscore instead of spaces and colons.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",
					systemLocale);
			snapInfo.setDate(fmt.format(currentTime));
			snapInfo.setSnapType(1);// jpg
			snapInfo.setPath(fileCacheItem.getAbsolutePath());
			snapInfo.setPatientRecordID(GlobalVars.patientInfos.getRecordID());
			GlobalVars.dao.createSnapshotInfo(snapInfo);
			GlobalVars.scanHanlder.sendEmptyMessage(10000);
			Log.i("TimeCheck", "SNAPSHOT  9 :  " + (System.currentTimeMillis() - GlobalVars.time));
			GlobalVars.time = System.currentTimeMillis();
			return fileCacheItem.getAbsolutePath();
		} 

}
