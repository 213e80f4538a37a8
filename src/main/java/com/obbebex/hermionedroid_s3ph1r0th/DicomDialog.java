/*
 * Converts each recorded scan file in a list into an MP4 video and/or a multi-frame DICOM series,
 * showing progress in a modal dialog. The constructor builds the view, starts a short timer
 * thread, shows itself, then starts a worker thread. For each file the worker reads settings with
 * RecordExtractor into GlobalVars and builds the gray map. It then renders every frame through
 * TestScanView, whose bitmap comes back as handler message 3 while the worker spins on
 * isNextReady. DrawLayout stamps overlays on a copy, which goes to the encoder and the native
 * DICOM writer; at the end the worker frees its Mats, sends 1401 to the parent handler and
 * dismisses.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obbebex.android.hermione.dao.PatientInformation;
import com.obbebex.android.hermione.dao.SnapshotInformation;
import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.utils.DEFINE;
import com.obbebex.android.hermione.utils.EncodeDecode;
import com.obbebex.android.hermione.utils.Utils;
import com.obbebex.android.hermione.widget.TestScanView;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * All work starts in the constructor; the public DrawLayout and ReInitMats are the only other
 * entry points.
 */
public class DicomDialog extends Dialog {
	TestScanView mScanImageView;
	Context ctx;
	TextView txt_title, txt_content;
	Button btn_ok;
	/**
	 * Latest rendered frame, replaced on the UI thread by handler case 3; the worker copies it
	 * again before drawing so overlays never land on this shared bitmap.
	 */
	Bitmap RenderBitmap;
	Dialog mDlg;
	Paint mPaint;
	Bitmap marker;
	String[] path;
	/**
	 * Sizes for the first twelve Mats: 128x1024, halves 64x512 and quarters 32x256. ReInitMats
	 * takes parameters of the same names that shadow these.
	 */
	int lines = 128, samples = 1024;
	/**
	 * Handshake between threads: written by the handler on the UI thread, read in the worker's
	 * spin loop, hence volatile.
	 */
	volatile boolean isNextReady = false;
	/**
	 * Created without a Looper, so it runs on the thread that constructs the dialog. Case 3
	 * carries a Bitmap in obj; case 44 carries the file index in arg1 and a frame progress string
	 * in obj.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3: {
				Bitmap mBitmap = (Bitmap) msg.obj;
				if (mBitmap != null) {
					// A message with a null obj, as posted by the timer thread's sendEmptyMessage,
					// leaves both the bitmap and the flag unchanged.
					RenderBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
					isNextReady = true;
				}
				break;
			}
			case 44: {
				// Example: arg1 0, obj "3/20" with five paths gives "progressing 1 of 5
				// files,\n3/20 frames.".
				txt_content.setText("progressing " + (msg.arg1 + 1) + " of " + path.length + " files,\n" + msg.obj
						+ " frames.");
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Allocated on the worker thread and released by both the worker and the dismiss listener; the
	 * first four groups are sized from lines and samples, the rest are fixed 512, 256 and 128
	 * squares.
	 */
	Mat lap1024, down512, down512p, up1024;
	Mat lap512, down256, down256p, up512;
	Mat lap10242, down5122, down512p2, up10242;
	Mat lap5122, down2562, down256p2, up5122;
	Mat matorg2, down2, up2;
	Mat matorg, before, down, up;
	Paint paint;
	PlayerThread pth;
	SnapshotInformation[] snaps;
	/**
	 * The worker loop declares its own local cur, so this field stays 0.
	 */
	int cur = 0;
	/**
	 * Scale length in pixels. Divided by GlobalVars.depth it gives both the DICOM spacing argument
	 * and DrawLayout's tick spacing; depth 10 gives 10/340 ≈ 0.029 and 3.4 px per tenth.
	 */
	float totlen = 340f;

	/**
	 * Builds the view, starts both threads and shows itself, so callers need not call show. _path
	 * must hold at least one entry (path[0] is read below), and _snaps needs an entry for every
	 * path index.
	 */
	public DicomDialog(Context context, String title, Dialog dlg, String[] _path, final SnapshotInformation[] _snaps,
			Handler _pHandler, PatientInformation _patientInfo) {
		super(context);
		ctx = context;
 
		mDlg = dlg;
		RenderBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);

		path = _path;
		cur = 0;

		pHandler = _pHandler;

		patientInfo = _patientInfo;
		// This local shadows the field snaps, which stays null; the worker thread captures the
		// local.
		final SnapshotInformation[] snaps = _snaps;

		setCancelable(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dlg_converter);
		txt_title = (TextView) findViewById(R.id.d_txt_title);
		txt_title.setText("" + title);

		// Replaces the title set just above, so the passed title is not what remains on screen.
		txt_title.setText("Converting..");

		txt_content = (TextView) findViewById(R.id.d_txt_content);
		txt_content.setText("\n" + path[cur] + "\n");
		txt_content.setVisibility(View.VISIBLE);
		// Likewise overwrites the path text, though reading path[cur] above still requires a
		// non-empty path.
		txt_content.setText("Please wait a miniute..");

		FrameLayout image_ly = (FrameLayout) findViewById(R.id.image_ly);
		image_ly.setBackgroundColor(Color.TRANSPARENT);

		mScanImageView = new TestScanView(context, "Converter");
		mScanImageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		image_ly.addView(mScanImageView);

		// Renders offscreen at 512x512; the handler registered here is the one whose case 3 sets
		// isNextReady for the worker.
		mScanImageView.setSize(512, 512);
		mScanImageView.isRenderBitmap = true;
		mScanImageView.setRenderHandler(handler);
		mScanImageView.setFreeze(true);

		mPaint = new Paint();
		int _color = Color.argb((int) (0.7 * 255), 255, 255, 255);
		mPaint.setColor(_color);
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);

		// Scaled to 30x30; DrawLayout draws it at left or right depending on GlobalVars.isReverse.
		marker = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(ctx.getResources(), R.drawable.line1), 30, 30, true);
		// A failed OpenCV load is only logged; construction continues.
		if (!OpenCVLoader.initDebug()) {
			Log.e("TimeCheck", " OpenCV InitFailed.");
		}

		// Frees the native memory of every Mat field and drops the references. Dismiss is reached
		// from the end of the worker or from the OK button.
		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.e("TimeCheck", "DCMDLG setOnDismissListener .");
				lap1024.release();
				down512.release();
				down512p.release();
				up1024.release();
				lap512.release();
				down256.release();
				down256p.release();
				up512.release();
				matorg.release();
				before.release();
				down.release();
				up.release();
				lap10242.release();
				down5122.release();
				down512p2.release();
				up10242.release();
				lap5122.release();
				down2562.release();
				down256p2.release();
				up5122.release();
				matorg2.release();
				down2.release();
				up2.release();

				lap1024 = null;
				down512 = null;
				down512p = null;
				up1024 = null;
				lap512 = null;
				down256 = null;
				down256p = null;
				up512 = null;
				matorg = null;
				before = null;
				down = null;
				up = null;
				lap10242 = null;
				down5122 = null;
				down512p2 = null;
				up10242 = null;
				lap5122 = null;
				down2562 = null;
				down256p2 = null;
				up5122 = null;
				matorg2 = null;
				down2 = null;
				up2 = null;

			}
		});

		// Posts ten empty message 3s, 50 ms apart, about half a second in all; with no bitmap
		// attached they change nothing in the handler above.
		Thread dd = new Thread() {
			public void run() {
				super.run();
				int i = 0;
				while (true) {
					try {
						Thread.sleep(50);
						handler.sendEmptyMessage(3);
						i++;
						if (i >= 10) {
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}
			}
		};
		dd.start();

		// Shown before the worker starts, so message 44 updates a visible dialog.
		DicomDialog.this.show();

		Thread th = new Thread() {
			public void run() {
				super.run();

				lap1024 = new Mat(lines, samples, CvType.CV_32FC1);
				down512 = new Mat(lines / 2, samples / 2, CvType.CV_32FC1);
				down512p = new Mat(lines / 2, samples / 2, CvType.CV_32FC1);
				up1024 = new Mat(lines, samples, CvType.CV_32FC1);
				lap512 = new Mat(lines / 2, samples / 2, CvType.CV_32FC1);
				down256 = new Mat(lines / 4, samples / 4, CvType.CV_32FC1);
				down256p = new Mat(lines / 4, samples / 4, CvType.CV_32FC1);
				up512 = new Mat(lines / 2, samples / 2, CvType.CV_32FC1);
				matorg = new Mat(lines, samples, CvType.CV_8UC1);
				before = new Mat(lines, samples, CvType.CV_8UC1);
				down = new Mat(lines / 2, samples / 2, CvType.CV_8UC1);
				up = new Mat(lines, samples, CvType.CV_8UC1);

				lap10242 = new Mat(512, 512, CvType.CV_32FC1);
				down5122 = new Mat(256, 256, CvType.CV_32FC1);
				down512p2 = new Mat(256, 256, CvType.CV_32FC1);
				up10242 = new Mat(512, 512, CvType.CV_32FC1);
				lap5122 = new Mat(256, 256, CvType.CV_32FC1);
				down2562 = new Mat(128, 128, CvType.CV_32FC1);
				down256p2 = new Mat(128, 128, CvType.CV_32FC1);
				up5122 = new Mat(256, 256, CvType.CV_32FC1);
				matorg2 = new Mat(512, 512, CvType.CV_8UC1);
				down2 = new Mat(256, 256, CvType.CV_8UC1);
				up2 = new Mat(512, 512, CvType.CV_8UC1);

				// Each file is handled inside its own try, so an exception skips only that file
				// and the loop goes on.
				for (int cur = 0; cur < path.length; cur++) {
					RandomAccessFile raf = null, fRead = null;
					EncodeDecode enc = null;
					try {
						boolean toMp4 = false, toDicom = false;
						// snaps and path are paired by index; a snapshot with no path is skipped.
						SnapshotInformation sinfo = snaps[cur];
						String sPath = sinfo.getPath();
						if (sPath == null) {
							continue;
						}

						ArrayList<SendItem> sendlist = (ArrayList<SendItem>) GlobalVars.dao
								.getAllSendInfobySnapID(sPath);

						String mp4path = sinfo.getMp4();
						// A null or empty mp4 field always asks for MP4; the literal "null" asks
						// for it only when GlobalVars.exMp4 is set.
						if (mp4path == null || mp4path.isEmpty() || (mp4path.equals("null") && GlobalVars.exMp4)) {
							toMp4 = true;
						}

						// DICOM is produced only when exDicom is set and no send record yet exists
						// for this snapshot path.
						if (sendlist == null || sendlist.size() <= 0) {
							if (GlobalVars.exDicom) {
								toDicom = true;
							}
						}

						// With neither output wanted, the file is skipped entirely and the
						// snapshot is not updated.
						if (!toDicom && !toMp4) {
							continue;
						}
						GlobalVars.CaptureTime = System.currentTimeMillis();

						RecordExtractor extractor = new RecordExtractor();
						// This first handle serves only header extraction, which fills the
						// extractor fields copied into GlobalVars below.
						raf = new RandomAccessFile(path[cur], "rw");
						extractor.ExtractRecordFile(ctx, raf, 0f, 0f, 0);

						GlobalVars.bright = extractor.bright;

						GlobalVars.probetype = extractor.probeType;
						GlobalVars.graymapid = extractor.graymapID;
						// Clamps contrast into [0.5, 1.5]: 2.0 becomes 1.5, 0.2 becomes 0.5; NaN
						// fails every comparison and falls through to 1.
						if (extractor.contrast >= 0.5f && extractor.contrast <= 1.5f) {
							GlobalVars.contrast = extractor.contrast;
						} else {
							if (extractor.contrast < 0.5f) {
								GlobalVars.contrast = 0.5f;
							} else if (extractor.contrast > 1.5f) {
								GlobalVars.contrast = 1.5f;
							} else {
								GlobalVars.contrast = 1f;
							}
						}
						// Gamma outside [0.5, 2], or NaN, is reset to 1 rather than clamped.
						if (extractor.gamma >= 0.5f && extractor.gamma <= 2f) {
							GlobalVars.gamma = extractor.gamma;
						} else {
							GlobalVars.gamma = 1f;
						}

						GlobalVars.sigmoid = extractor.sigmoid;
						GlobalVars.sigcenter = extractor.sigcenter;
						GlobalVars.grayMin = extractor.grayMin;
						GlobalVars.grayMax = extractor.grayMax;
						GlobalVars.grayUseOffsetMin = extractor.grayUseOffsetMin;
						GlobalVars.grayUseOffsetMax = extractor.grayUseOffsetMax;
						GlobalVars.curr_preset_user = extractor.currPreset_user;

						// brightness / contrast / gamma gray map
						float levelCnt = 256f;
						// Example with contrast 1 and gamma 1: i 0 gives 0, i 128 gives
						// floor(128.5) = 128, i 255 gives 256 before brightness and the min and
						// max limits.
						for (int i = 0; i < 256; i++) {
							double val = (float) Math.floor((0.5 + (GlobalVars.contrast * ((levelCnt
									* Math.pow((double) i / 255, GlobalVars.gamma)) / 255 - 0.5))) * 255);

							if (GlobalVars.sigmoid != 0f) { /* SIGMOID */
								// The logistic curve is centred on sigcenter: with sigcenter 0.5,
								// val 127.5 gives z 0 and maps back to 127.5.
								float zval = (((float) val / 255) - GlobalVars.sigcenter);
								val = (1f / (1f + Math.exp(-GlobalVars.sigmoid * zval))) * 255;
							}

							val += GlobalVars.bright;
							// In offset mode values below grayMin are cut to 0; otherwise they are
							// raised to grayMin. The max branch below works the same way with 255
							// and grayMax.
							if (GlobalVars.grayUseOffsetMin) {
								if (val < GlobalVars.grayMin)
									val = 0;
							} else {
								if (val < GlobalVars.grayMin)
									val = GlobalVars.grayMin;
							}
							if (GlobalVars.grayUseOffsetMax) {
								if (val > GlobalVars.grayMax)
									val = 255;
							} else {
								if (val > GlobalVars.grayMax)
									val = GlobalVars.grayMax;
							}
							GlobalVars.graymap[i] = (int) (0.5 + val);
							// Reverse lookup keyed by the truncated value; when several i share a
							// value, the loop is ascending, so the largest i stays.
							GlobalVars.graymap2[(int) val] = i;
						}

						int i = 0;
						String mp4Name = null;
						enc = null;
						if (toDicom) {
							// The study file named by patientInfo is tried first; if it exists,
							// the path switches to the extractor's study ID. If that file is
							// missing or empty, CreateStudyInfo makes a new study file and its
							// path is used instead.
							String org_path = GlobalVars.DicomDirPath + patientInfo.getStudyID();
							File dcmFile = new File(GlobalVars.DicomDirPath + patientInfo.getStudyID());
							com.obbebex.android.hermione.utils.Log.e("TimeCheck", " org_path:" + GlobalVars.DicomDirPath + patientInfo.getStudyID());

							if (dcmFile.exists() && dcmFile.isFile()) {
								org_path = GlobalVars.DicomDirPath + extractor.pInfo.getStudyID();
								dcmFile = new File(GlobalVars.DicomDirPath + extractor.pInfo.getStudyID());
								com.obbebex.android.hermione.utils.Log.e("TimeCheck", " org_path:" + GlobalVars.DicomDirPath + extractor.pInfo.getStudyID());
							}
							if (dcmFile.exists() && dcmFile.isFile() && dcmFile.length() > 0) {
								com.obbebex.android.hermione.utils.Log.e("TimeCheck", " dcmFileSize:" + dcmFile.length());

								// Depth 16 here passes 16/340 ≈ 0.047 and 16.
								GlobalVars.jni.DicomSaveMultiInit(GlobalVars.DicomDirPath, org_path,
										(float) GlobalVars.depth / totlen, (int) GlobalVars.depth);
							} else {
								String retPath = GlobalVars.CreateStudyInfo(patientInfo);
								com.obbebex.android.hermione.utils.Log.e("TimeCheck",
										" CreateDicomSize:" + new File(retPath).length());

								GlobalVars.jni.DicomSaveMultiInit(GlobalVars.DicomDirPath, retPath,
										(float) GlobalVars.depth / totlen, (int) GlobalVars.depth);
							}
						}

						// A second handle over the same file, used only for frame reads.
						fRead = new RandomAccessFile(path[cur], "rw");
						fRead.seek(0);

						byte[] bs = new byte[(int) extractor.startOfFrame];

						int headerSize = extractor.linesb * extractor.samplesb + 44;

						fRead.seek(extractor.startOfFrame);

						// One frame per arrIdx entry, each fetched by index through
						// ExtractFileFrame.
						int loopCnt = extractor.arrIdx.size();
						com.obbebex.android.hermione.utils.Log.i("TimeCheck", "loopCnt:" + loopCnt);
						boolean isColorData = false;
						int ts;
						GlobalVars.CaptureTime = 0;
						// Same value as the start offset DrawLayout uses for its scale.
						GlobalVars.pixel_start = 87;

						FrameData fdata = null;

						if (toMp4) {
							mp4Name = Utils.getMP4Name(snaps[cur]);
							enc = new EncodeDecode(new File(mp4Name));
							// 512x512 matches the render size set on the scan view.
							enc.Init1(512, 512, 2048 * 1024, 14, 1);
						}

						for (i = 0; i < loopCnt; i++) {

							fdata = extractor.ExtractFileFrame(fRead, i);
							extractor.SyncVars();

							// Frames without bdata are skipped, so they get no progress message,
							// video frame or DICOM entry.
							if (fdata.bdata == null) {
								com.obbebex.android.hermione.utils.Log.i("TimeCheck", i + " fdata.bdata == null");
							} else {
								// Cleared before rendering so that only a bitmap posted after this
								// call ends the wait; nothing else sets the flag.
								isNextReady = false;
								mScanImageView.renderFrameByte(fdata, 0);
								// wait until the rendered frame arrives through the handler
								while (!isNextReady) {}

								// Private copy, so DrawLayout's overlays cannot race the handler
								// replacing RenderBitmap.
								final Bitmap mBitmap = RenderBitmap.copy(RenderBitmap.getConfig(), true);

								// Colour data decides whether DrawLayout adds the colour column
								// and velocity labels.
								if (fdata.cdata != null) {
									isColorData = true;
									DrawLayout(mBitmap, isColorData);
								} else {
									isColorData = false;
									DrawLayout(mBitmap, isColorData);
								}

								Message msg = new Message();
								msg.what = 44;
								msg.arg1 = cur;
								msg.obj = (i + 1) + "/" + loopCnt;
								handler.sendMessage(msg);
								// Frame duration: 600 becomes 100, 0 becomes 66 for gray or 130
								// for colour frames, and 40 stays as it is.
								ts = fdata.timestamp;
								if (ts > 500) {
									ts = 100;
								} else if (ts < 1) {
									if (fdata.cdata == null) {
										ts = 66;
									} else {
										ts = 130;
									}
								}

								// bitmapToMat gives four-channel RGBA; dropping alpha leaves RGB,
								// so a 512x512 frame fills data2 with 786432 bytes.
								Mat mat = new Mat();
								org.opencv.android.Utils.bitmapToMat(mBitmap, mat);
								Mat mat1 = new Mat();
								Imgproc.cvtColor(mat, mat1, Imgproc.COLOR_RGBA2RGB);
								if (toMp4) {
									enc.AddImage(mat1, ts);
								}

								byte[] data2 = new byte[(int) (mat1.total() * mat1.channels())];
								mat1.get(0, 0, data2);
								SendItem sendItem = null;
								if (patientInfo != null) {
									if (toDicom) {
										// Each frame checks only the study file named by
										// patientInfo; if it is missing, the frame is logged and
										// not added.
										String org_path = GlobalVars.DicomDirPath + patientInfo.getStudyID();
										File dcmFile = new File(GlobalVars.DicomDirPath + patientInfo.getStudyID());
										if (dcmFile.exists() && dcmFile.isFile()) {
											sendItem = GlobalVars.jni.DicomSaveMultiAdd(data2, 512, 512,
													(int) GlobalVars.depth, (float) GlobalVars.depth / totlen,
													GlobalVars.DicomDirPath, org_path);
											// Stored with status "false" and tied to the snapshot
											// path; a later run then finds a send list and will
											// not export this snapshot to DICOM again.
											if (sendItem != null) {
												sendItem.setStatus("false");
												sendItem.setSnapId(snaps[cur].getPath());
												GlobalVars.dao.createSendlist(sendItem);
											}

										} else {
											com.obbebex.android.hermione.utils.Log.e("TimeCheck", " dcmFile.exists():" + dcmFile.exists()
													+ "  dcmFile.isFile()" + dcmFile.isFile());
										}
									}
								} else {
									com.obbebex.android.hermione.utils.Log.e("TimeCheck", " patientInfo: NULL");
								}
								// Per-frame native Mats and the copy are freed at once to keep
								// memory bounded over long recordings.
								mat.release();
								mat1.release();
								mBitmap.recycle();

							}
						}
						if (toMp4) {
							enc.FinishEnc();
							// Nulling enc keeps the finally block from finishing the encoder a
							// second time.
							enc = null;
						}
						com.obbebex.android.hermione.utils.Log.i("TimeCheck", "loopCnt End:" + loopCnt);

						GlobalVars.time = System.currentTimeMillis();

						if (toDicom) {
							com.obbebex.android.hermione.utils.Log.e("TimeCheck", "DicomSaveMultiFinish");
							// Closes the series; a returned item is recorded the same way as the
							// per-frame ones.
							SendItem sendItem = GlobalVars.jni.DicomSaveMultiFinish(GlobalVars.DicomDirPath);
							if (sendItem != null) {
								sendItem.setStatus("false");
								sendItem.setSnapId(snaps[cur].getPath());
								GlobalVars.dao.createSendlist(sendItem);
							}
						}
						if (toMp4) {
							// Saving the MP4 name and persisting the snapshot makes later runs
							// skip MP4 for it, unless the name is "null" and exMp4 is set.
							snaps[cur].setMp4(mp4Name);
						}
						GlobalVars.dao.updateSnapshotInfo(snaps[cur]);
						raf.close();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Reached on failure too, so a half-written video is still finished and
						// both file handles closed.
						if (enc != null) {
							try {
								enc.FinishEnc();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						closeQuietly(fRead);
						closeQuietly(raf);
					}
				}

				// Runs after every path is processed; 1401 is also what the OK button sends, so
				// the parent gets the same signal either way.
				mScanImageView.setClose();
				lap1024.release();
				down512.release();
				down512p.release();
				up1024.release();
				lap512.release();
				down256.release();
				down256p.release();
				up512.release();
				matorg.release();
				before.release();
				down.release();
				up.release();
				lap10242.release();
				down5122.release();
				down512p2.release();
				up10242.release();
				lap5122.release();
				down2562.release();
				down256p2.release();
				up5122.release();
				matorg2.release();
				down2.release();
				up2.release();
				System.gc();
				pHandler.sendEmptyMessage(1401);
				DicomDialog.this.dismiss();
			}
		};
		th.start();

		// Hidden while converting; its handler mirrors the worker's final steps.
		btn_ok = (Button) findViewById(R.id.d_btn_ok);
		btn_ok.setVisibility(View.GONE);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pHandler.sendEmptyMessage(1401);
				DicomDialog.this.dismiss();
			}
		});
	}

	/**
	 * Assigned in the constructor before either thread starts.
	 */
	Handler pHandler;
	PatientInformation patientInfo;

	/**
	 * Ignores null, and logs a close failure instead of throwing, so the second close still runs.
	 */
	private static void closeQuietly(RandomAccessFile f) {
		if (f != null) {
			try {
				f.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Draws straight onto the given bitmap, which must be mutable (the parameter shadows the
	 * field). Reads depth, fl, graymap, rgba, dopplerParam and isReverse from GlobalVars, and
	 * needs a non-null patientInfo.
	 */
	public void DrawLayout(Bitmap RenderBitmap, boolean isDrawDopplerColor) {
		Canvas mCanvas = new Canvas(RenderBitmap);
		// Pixels per tenth of a depth unit: depth 10 gives 340/10/10 = 3.4, so the scale runs from
		// y 87 to 427.
		float inc = totlen / (float) GlobalVars.depth / 10f;
		float start = 87f;
		// On a 512-wide bitmap w is 51.2 and startx is 486.4, so the scale sits in the rightmost
		// 25.6 px.
		float w = (RenderBitmap.getWidth() * 0.1f);
		float startx = RenderBitmap.getWidth() - 0.5f * w;
		float endx = RenderBitmap.getWidth();
		int c = 0;

		mPaint.setTextSize(12f);
		mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
		mPaint.setStrokeWidth(2f);
		mPaint.setColor(Color.argb((int) (0.7 * 255), 255, 255, 255));
		mCanvas.drawLine(startx + (w / 8f), start, endx, start, mPaint);

		// i counts tenths: each tenth that is a multiple of 10 gets a long tick and an "Ncm" label
		// half a tenth above it, and each other even tenth gets a short tick at the right edge.
		for (float i = 1; i <= GlobalVars.depth * 10; i++) {
			if (i % 10 == 0) {
				c++;
				// The bottom tick starts at w/8 like the top line, making it longer than the other
				// whole ticks at w/6.
				if (i == GlobalVars.depth * 10) {
					if (i == GlobalVars.depth * 10) {
						mCanvas.drawLine(startx + (w / 8f), start + i * inc, endx, start + i * inc, mPaint);
					} else {
						mCanvas.drawLine(startx + (w / 6f), start + i * inc, endx, start + i * inc, mPaint);
					}
				} else {
					mCanvas.drawLine(startx + (w / 6f), start + i * inc, endx, start + i * inc, mPaint);
				}

				mCanvas.drawText(((int) (i / 10)) + "cm", startx + (w / 8f), start + i * inc - inc / 2, mPaint);

				// The triangle goes on the whole tick whose count equals fl. If fl is at or past
				// depth, GlobalVars.fl is lowered to depth-1 for all later readers and the
				// triangle is drawn five tenths higher: depth 10 puts it at y 87+340-17 = 410.
				if (c == GlobalVars.fl) {
					if (GlobalVars.fl >= GlobalVars.depth) {
						GlobalVars.fl = (int) (GlobalVars.depth - 1);

						GlobalVars.fl = (int) (GlobalVars.depth - 1);
						Path mPath = new Path();
						mPath.moveTo(startx, start + i * inc + 12 - 5 * inc);
						mPath.lineTo(startx, start + i * inc - 12 - 5 * inc);
						mPath.lineTo(startx + (w / 8f), start + i * inc - 5 * inc);
						mPath.lineTo(startx, start + i * inc + 12 - 5 * inc);

						mPath.close();

						Paint p = new Paint();
						p.setAntiAlias(true);
						p.setDither(true);
						int _color = Color.argb((int) (0.7 * 255), 255, 255, 255);
						p.setColor(_color);
						mCanvas.drawPath(mPath, p);
					} else {

						Path mPath = new Path();

						mPath.moveTo(startx, start + i * inc + 12);
						mPath.lineTo(startx, start + i * inc - 12);
						mPath.lineTo(startx + (w / 8f), start + i * inc);
						mPath.lineTo(startx, start + i * inc + 12);

						mPath.close();

						Paint p = new Paint();
						int _color = Color.argb((int) (0.7 * 255), 255, 255, 255);
						p.setColor(_color);
						mCanvas.drawPath(mPath, p);

					}

				}
			}

			if (i % 2 == 0 && i % 10 != 0) {
				mCanvas.drawLine(endx - (w / 8f), start + i * inc, endx, start + i * inc, mPaint);
			}
		}

		mPaint.setColor(Color.rgb(180, 180, 180));
		mPaint.setTextSize(20f);

		// Runs after the scale loop, so an fl lowered above is used here; fl must be a valid index
		// into all three tables.
		String infoString = ctx.getString(R.string.DINFO_MI) + DEFINE.MI_TABLE[GlobalVars.fl] + "  ";

		infoString += ctx.getString(R.string.DINFO_TIB) + DEFINE.TIB_TABLE[GlobalVars.fl] + "  ";
		infoString += ctx.getString(R.string.DINFO_TIS) + DEFINE.TIS_TABLE[GlobalVars.fl] + "  ";

		mCanvas.drawText(infoString, 15, 20, mPaint);

		String patientStr = patientInfo.getName();
		// Gender "1" shows as female, "0" as male, and anything else as Other.
		if (patientInfo.getGender().equals("1")) {
			patientStr += " - " + ctx.getString(R.string.FEMALE);
		} else if (patientInfo.getGender().equals("0")) {
			patientStr += " - " + ctx.getString(R.string.MALE);
		} else {
			patientStr += " -  Other";
		}

		patientStr += " - " + patientInfo.getAge();
		patientStr += " - " + patientInfo.getPatientID() + "   ";
		mCanvas.drawText(patientStr, 15, 50, mPaint);

		if (GlobalVars.isReverse) {
			mCanvas.drawBitmap(marker, endx - marker.getWidth() - 10, 70, mPaint);
		} else {
			mCanvas.drawBitmap(marker, 30, 70, mPaint);
		}

		// For height 512: eh is 254.8 and starty 158.6; after dividing by 512 each of the 256
		// steps is about 0.5 px, so the bar is 127.4 px tall and 2% of the width (10.24 px) wide.
		float eh = (mCanvas.getHeight() / 2.5f) + 50;

		float starty = (mCanvas.getHeight() / 2) - (eh / 2) + 30;

		eh /= 512f;
		float right = mCanvas.getWidth() * 0.02f;

		Paint paint = new Paint();

		// ----- draw text for doppler velocity scale.
		if (isDrawDopplerColor) {
			String prf1 = "";
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(Color.rgb(0xc8, 0xc8, 0x0a));
			float tsize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
					ctx.getResources().getDisplayMetrics());
			paint.setTextSize(tsize);
			// Only the three PRF values shown get a label; any other leaves an empty string, so
			// nothing is drawn.
			switch (GlobalVars.dopplerParam.c_mode_prf) {
			case 200:
				prf1 = "38.5";
				break;
			case 400:
				prf1 = "19.3";
				break;
			case 1000:
				prf1 = "7.7";
				break;
			default:
				break;
			}
			mCanvas.drawText(prf1, 5, starty - (tsize / 2), paint);
		}

		// Walks graymap from 255 down to 0, so the brightest gray is at the top; the colour column
		// reads four bytes per entry from rgba but always draws opaque.
		for (int i = 0; i < 256; i++) {
			int color = GlobalVars.graymap[255 - i];

			paint.setColor(Color.argb(255, color, color, color));
			mCanvas.drawRect(5, starty, 5 + right, starty + eh, paint);
			if (isDrawDopplerColor) {
				int r = GlobalVars.rgba[i * 4], g = GlobalVars.rgba[i * 4 + 1], b = GlobalVars.rgba[i * 4 + 2], a = GlobalVars.rgba[i * 4 + 3];
				paint.setColor(Color.argb(255, r, g, b));
				mCanvas.drawRect(5 + right, starty, 5 + right + right, starty + eh, paint);
			}
			starty += eh;
		}// colorbar

		// ----- draw text for doppler velocity scale.
		if (isDrawDopplerColor) {
			String prf1 = "", cms = "";
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(Color.rgb(0xc8, 0xc8, 0x0a));
			float tsize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
					ctx.getResources().getDisplayMetrics());
			paint.setTextSize(tsize);

			switch (GlobalVars.dopplerParam.c_mode_prf) {
			case 200:
				prf1 = "-38.5";
				cms = "cm/s";
				break;
			case 400:
				prf1 = "-19.3";
				cms = "cm/s";
				break;
			case 1000:
				prf1 = "-7.7";
				cms = "cm/s";
				break;
			default:
				break;
			}

			mCanvas.drawText(prf1, 5, starty + tsize, paint);
			mCanvas.drawText(cms, 5, starty + tsize + tsize, paint);
		}
	}

	public void ReInitMats(int lines, int samples) {
		lap1024 = new Mat(lines, samples, CvType.CV_32FC1);
		down512 = new Mat(lines / 2, samples / 2, CvType.CV_32FC1);
		down512p = new Mat(lines / 2, samples / 2, CvType.CV_32FC1);
		up1024 = new Mat(lines, samples, CvType.CV_32FC1);
		lap512 = new Mat(lines / 2, samples / 2, CvType.CV_32FC1);
		down256 = new Mat(lines / 4, samples / 4, CvType.CV_32FC1);
		down256p = new Mat(lines / 4, samples / 4, CvType.CV_32FC1);
		up512 = new Mat(lines / 2, samples / 2, CvType.CV_32FC1);
		matorg = new Mat(lines, samples, CvType.CV_8UC1);
		before = new Mat(lines, samples, CvType.CV_8UC1);
		down = new Mat(lines / 2, samples / 2, CvType.CV_8UC1);
		up = new Mat(lines, samples, CvType.CV_8UC1);
	}
}
