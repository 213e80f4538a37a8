/*
 * Converts a batch of recorded ultrasound files into DICOM multi-frame studies and/or MP4 clips
 * while showing a modal progress dialog. The constructor shows the dialog and starts a worker
 * thread that walks path and snaps in parallel. For each file it reads the recording's imaging
 * settings into GlobalVars and rebuilds the gray map. It then decodes and denoises every frame
 * through Laplacian-pyramid stages and overlays a depth scale with DrawLayout, then feeds the
 * result to the encoder and the native DICOM writer. Progress goes back to the UI thread through
 * handler, and completion is signalled to the caller with message 1401 before the dialog dismisses
 * itself.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.annotation.SuppressLint;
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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obbebex.android.hermione.dao.PatientInformation;
import com.obbebex.android.hermione.dao.SnapshotInformation;
import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.utils.DEFINE;
import com.obbebex.android.hermione.utils.EncodeDecode;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.utils.Utils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.photo.Photo;

public class DicomDialog_bak extends Dialog {

	Context ctx;
	Dialog mDlg;
	TextView txt_title;
	TextView txt_content;
	Button btn_ok;
	String[] path;
	SnapshotInformation[] snaps;
	Handler pHandler;
	PatientInformation patientInfo;
	PlayerThread pth;
	/**
	 * First-stage pyramid buffers, sized from the raw frame's lines by samples, with half and
	 * quarter sizes for the lower levels; ReInitMats reallocates them when a frame's size changes.
	 */
	Mat lap1024, down512, down512p, up1024, lap512, down256, down256p, up512, matorg, before, down, up;

	/**
	 * Second-stage buffers with fixed sizes of 512, 256 and 128, used on the 512x512 image
	 * returned by the native decoder.
	 */
	Mat lap10242, down5122, down512p2, up10242, lap5122, down2562, down256p2, up5122, matorg2, down2, up2;
	Paint mPaint;
	Bitmap marker;
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * creates the dialog and lets the worker thread update txt_content there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 44:
				// arg1 holds the zero-based file index from the worker loop, hence the +1; obj is
				// the "frame/total" string built per frame.
				txt_content.setText("progressing " + (msg.arg1 + 1) + " of " + path.length + " files,\n" + msg.obj
						+ " frames.");
				break;
			case 578:
				Log.e("TimeCheck", "case :578 cur:" + cur + " len:" + path.length);
				break;
			}
		};
	};

	/**
	 * snaps must hold at least as many entries as _path, because the worker indexes both with the
	 * same counter; patientInfo is read for DICOM paths and for the overlay text.
	 */
	public DicomDialog_bak(Context context, String title, Dialog dlg, String[] _path, final SnapshotInformation[] _snaps,
			Handler _pHandler, PatientInformation _patientInfo) {
		super(context);
		this.ctx = context;
		this.mDlg = dlg;
		this.path = _path;
		this.cur = 0;
		this.pHandler = _pHandler;
		this.patientInfo = _patientInfo;
		final SnapshotInformation[] snaps = _snaps;

		// The dialog cannot be dismissed by back press, so it closes only when the worker finishes
		// or the OK handler runs.
		this.setCancelable(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dlg_converter);

		txt_title = (TextView) findViewById(R.id.d_txt_title);
		txt_title.setText("" + title);
		txt_title.setText("Converting..");

		txt_content = (TextView) findViewById(R.id.d_txt_content);
		txt_content.setText("\n" + path[cur] + "\n");
		txt_content.setVisibility(View.VISIBLE);
		txt_content.setText("Please wait a miniute..");

		mPaint = new Paint();
		// White at alpha 178 of 255, about 70% opaque, shared by the scale lines and labels.
		int rgb = Color.argb(178, 255, 255, 255);
		mPaint.setColor(rgb);
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);

		// The orientation marker is scaled once to 30x30 here and reused for every frame by
		// DrawLayout.
		marker = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.line1);
		marker = Bitmap.createScaledBitmap(marker, 30, 30, true);
		// A failed OpenCV load is only logged; the worker still goes on to build Mat objects.
		if (!OpenCVLoader.initDebug()) {
			android.util.Log.e("TimeCheck", " OpenCV InitFailed.");
		}

		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				android.util.Log.e("TimeCheck", "DCMDLG setOnDismissListener .");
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

		// Posts message 3 ten times at 50 ms intervals, about half a second in total, and stops
		// early if the sleep is interrupted.
		Thread dd = new Thread() {
			@Override
			public void run() {
				super.run();

				for (int i = 0; i < 10; i++) {
					try {
						Thread.sleep(50);
						DicomDialog_bak.this.handler.sendEmptyMessage(3);
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}

			}
		};
		// show() runs before the worker starts, so the dialog is on screen while the first file is
		// read.
		dd.start();
		show();

		final Thread th = new Thread() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				super.run();

				// Field initializers have already run, so these first-stage buffers start at
				// 128x1024 and are resized per frame by ReInitMats if needed.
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

				// This loop's own cur shadows the field of the same name, which keeps its value of
				// 0 while the loop runs.
				for (int cur = 0; cur < path.length; cur++) {
					RandomAccessFile raf = null;
					RandomAccessFile fRead = null;
					try {
						boolean toDicom = false;
						boolean toMp4 = false;
						SnapshotInformation sinfo = snaps[cur];
						String sPath = sinfo.getPath();
						// A snapshot with no path is skipped without touching its file.
						if (sPath == null) {
							continue;
						}
						ArrayList<SendItem> sendlist = (ArrayList<SendItem>) GlobalVars.dao.getAllSendInfobySnapID(sPath);
						String mp4path = sinfo.getMp4();
						// MP4 output is needed when no MP4 name is stored, or when the stored text
						// is "null" and GlobalVars.exMp4 is set.
						if (mp4path == null || mp4path.isEmpty() || (mp4path.equals("null") && GlobalVars.exMp4)) {
							toMp4 = true;
						}
						// DICOM output is needed only when the send list has no rows for this
						// snapshot and GlobalVars.exDicom is set.
						if ((sendlist == null || sendlist.size() <= 0) && GlobalVars.exDicom) {
							toDicom = true;
						}

						if (toDicom || toMp4) {

							GlobalVars.CaptureTime = System.currentTimeMillis();

							RecordExtractor extractor = new RecordExtractor();
							raf = new RandomAccessFile(path[cur], "rw");
							// Parses the recording header, so the extractor fields copied into
							// GlobalVars below describe this file's settings.
							extractor.ExtractRecordFile(ctx, raf, 0, 0, 0);
							GlobalVars.bright = extractor.bright;
							GlobalVars.probetype = extractor.probeType;
							GlobalVars.graymapid = extractor.graymapID;

							// Contrast is clamped to 0.5..1.5, so 2.0 becomes 1.5 and 0.3 becomes
							// 0.5; a NaN fails every comparison and reaches the 1.0 default.
							if (extractor.contrast >= 0.5 && extractor.contrast <= 1.5) {
								GlobalVars.contrast = extractor.contrast;
							} else if (extractor.contrast < 0.5) {
								GlobalVars.contrast = 0.5f;
							} else if (extractor.contrast > 1.5) {
								GlobalVars.contrast = 1.5f;
							} else {
								GlobalVars.contrast = 1.0f;
							}
							// Gamma outside 0.5..2.0 is not clamped but reset to 1.0, so 2.5
							// becomes 1.0.
							if (extractor.gamma >= 0.5 && extractor.gamma <= 2.0) {
								GlobalVars.gamma = extractor.gamma;
							} else {
								GlobalVars.gamma = 1.0f;
							}

							GlobalVars.sigmoid = extractor.sigmoid;
							GlobalVars.sigcenter = extractor.sigcenter;

							GlobalVars.grayMin = extractor.grayMin;
							GlobalVars.grayMax = extractor.grayMax;
							GlobalVars.grayUseOffsetMin = extractor.grayUseOffsetMin;
							GlobalVars.grayUseOffsetMax = extractor.grayUseOffsetMax;
							GlobalVars.curr_preset_user = extractor.currPreset_user;

							// Build the gray map from gamma, contrast, sigmoid, brightness and gray limits
							float levelCnt = 256;
							for (int i = 0; i < 256; i++) {
								// With gamma 1 and contrast 1, i = 128 gives 256*128/255/255 =
								// 0.50393, then (0.00393 + 0.5) * 255 = 128.5, floored to 128.
								double val = Math
										.floor(((levelCnt * Math.pow(i / 255.0, GlobalVars.gamma) / 255.0 - 0.5)
												* GlobalVars.contrast + 0.5) * 255.0);

								// When sigmoid is non-zero, the value is remapped through a
								// logistic curve centred at sigcenter on a 0..1 scale and returned
								// to 0..255.
								if (GlobalVars.sigmoid != 0) {
									val = 1.0 / (1.0 + Math.exp(-GlobalVars.sigmoid
											* ((float) val / 255.0f - GlobalVars.sigcenter))) * 255.0;
								}

								val = val + (double) GlobalVars.bright;
								// With the offset flag set, a value below grayMin drops to 0
								// instead of being clamped to grayMin.
								if (GlobalVars.grayUseOffsetMin) {
									if (val < GlobalVars.grayMin) {
										val = 0;
									}
								} else {
									if (val < GlobalVars.grayMin)
										val = (double) GlobalVars.grayMin;
								}

								// With the offset flag set, a value above grayMax jumps to 255
								// instead of being clamped to grayMax.
								if (GlobalVars.grayUseOffsetMax) {
									if (val > GlobalVars.grayMax) {
										val = 255;
									}
								} else {
									if (val > GlobalVars.grayMax)
										val = (double) GlobalVars.grayMax;
								}

								// graymap maps input level to output level rounded to nearest,
								// while graymap2 is an inverse table indexed by the truncated
								// output value.
								GlobalVars.graymap[i] = (int) (val + 0.5);
								GlobalVars.graymap2[(int) val] = i;
							}

							if (toDicom) {
								// The study file named after the caller's patient is tried first;
								// if a regular file already exists there, the path switches to the
								// study ID read from the recording.
								String org_path = GlobalVars.DicomDirPath + patientInfo.getStudyID(); // Default Get Value;
								File dcmFile = new File(GlobalVars.DicomDirPath + patientInfo.getStudyID());
								Log.e("TimeCheck", " org_path:" + org_path);
								if (dcmFile.exists() && dcmFile.isFile() == true) {
									org_path = GlobalVars.DicomDirPath + extractor.pInfo.getStudyID();
									dcmFile = new File(GlobalVars.DicomDirPath + extractor.pInfo.getStudyID());
									Log.e("TimeCheck", " org_path:" + org_path);
								}

								// An existing, non-empty study file is reused as the template;
								// otherwise CreateStudyInfo writes a new one and its returned path
								// is used. The third argument is depth per 340-pixel display
								// height.
								if (dcmFile.exists() && dcmFile.isFile() == true && dcmFile.length() > 0) {
									Log.e("TimeCheck", " dcmFileSize:" + dcmFile.length());
									GlobalVars.jni.DicomSaveMultiInit(GlobalVars.DicomDirPath, org_path, (float) GlobalVars.depth / totlen,
											(int) GlobalVars.depth);
								} else {
									String retPath = GlobalVars.CreateStudyInfo(patientInfo);
									Log.e("TimeCheck", " CreateDicomSize:" + new File(retPath).length());
									GlobalVars.jni.DicomSaveMultiInit(GlobalVars.DicomDirPath, retPath,
											(float) GlobalVars.depth / totlen, (int) GlobalVars.depth);
								}
								GlobalVars.isCaptureMulti = true;
							}

							// A second handle on the same file reads frame data from startOfFrame,
							// while raf stays open and is closed separately.
							fRead = new RandomAccessFile(path[cur], "rw");
							fRead.seek(0);
							byte[] bs = new byte[(int) extractor.startOfFrame];

							int i = (extractor.linesb * extractor.samplesb) + 44;
							fRead.seek(extractor.startOfFrame);
							int loopCnt = extractor.arrIdx.size();

							Log.i("TimeCheck", "loopCnt:" + loopCnt);

							GlobalVars.CaptureTime = 0;

							GlobalVars.pixel_start = 87;

							EncodeDecode enc = null;
							String mp4Name = null;
							// The encoder is created only when MP4 output is wanted, and enc stays
							// null otherwise; every later use is guarded by toMp4.
							if (toMp4) {
								mp4Name = Utils.getMP4Name(snaps[cur]);
								enc = new EncodeDecode(new File(mp4Name));
								enc.Init1(512, 512, 2048 * 1024, (int) 15, 10);
							}

							// A failure inside one frame is caught at the end of this loop body,
							// so that frame is skipped and the next one is tried.
							for (int i1 = 0; i1 < loopCnt; i1++) {
								try {

								FrameData fdata = extractor.ExtractFileFrame(fRead, i1); // Nomal Sequence
								extractor.SyncVars();
								lines = fdata.Scanlines;
								samples = fdata.Samples;

								// Output samples snap to 512 or 1024 and lines to 256 or 128. For
								// example, a 200x700 frame with both flags off becomes 128 lines
								// by 1024 samples.
								if (GlobalVars.is512 || (fdata.Samples == 512)) {
									samples = 512;
								} else {
									samples = 1024;
								}
								if (GlobalVars.is256 || (fdata.Scanlines == 256)) {
									lines = 256;
								} else {
									lines = 128;
								}

								// The frame keeps its data only when neither force flag is set and
								// its size already equals the chosen size; any other case resizes
								// bdata to lines by samples.
								if (!GlobalVars.is512 && !GlobalVars.is256 && (fdata.Scanlines == lines) && (fdata.Samples == samples)) {
									// pass
								} else {
									if (fdata.bdata != null) {
										Mat dens_org = new Mat(fdata.Scanlines, fdata.Samples, CvType.CV_8UC1);
										dens_org.put(0, 0, fdata.bdata);
										Mat dest = new Mat();
										Size size;
										size = new Size(samples, lines);
										Imgproc.resize(dens_org, dest, size);
										fdata.bdata = new byte[lines * samples];
										dest.get(0, 0, fdata.bdata);

										dens_org.release();
										dest.release();
									}
								}
								// Buffers follow the size of the current frame, so a change in
								// frame size between frames reallocates the first-stage buffers
								// before any put.
								if (lines != matorg.rows() || samples != matorg.cols()) {
									ReInitMats(lines, samples);
								}

								// The first frame seeds before with its own pixels, so the first
								// average blends the frame with itself; it is flipped to match
								// matorg when reverse and NLM are both on.
								if (i1 == 0) {
									before.put(0, 0, fdata.bdata);
									if (GlobalVars.isReverse && GlobalVars.isNLM) {
										Core.flip(before, before, 0);
									}
								}

								if (GlobalVars.isNLM) {
									long start = System.currentTimeMillis();

									if (GlobalVars.prebnw) {
										matorg.put(0, 0, GlobalVars.jni.BnH(fdata.bdata, lines, samples));
									} else {
										matorg.put(0, 0, fdata.bdata);
									}
									if (GlobalVars.isReverse) {
										Core.flip(matorg, matorg, 0);
									}
									if (GlobalVars.isFave) {
										// Frame averaging: 0.6 of the current frame plus 0.4 of
										// the previous result. A pixel of 200 after 100 becomes
										// 160, and that result is kept for the next frame.
										Core.addWeighted(matorg, 0.6f, before, 0.4f, 0.0, matorg);
										before = matorg.clone();
									}
									if (GlobalVars.isHeq) {
										Imgproc.equalizeHist(matorg, matorg);
									}

									// Pyramid arithmetic runs in 32-bit float so that the
									// Laplacian differences can go negative. At 128x1024 the
									// levels are 64x512 and 32x256.
									matorg.convertTo(matorg, CvType.CV_32FC1);

									Imgproc.pyrDown(matorg, down512);
									Imgproc.pyrUp(down512, up1024);
									Core.subtract(matorg, up1024, lap1024);
									Imgproc.pyrDown(down512, down256);
									Imgproc.pyrUp(down256, up512);
									Core.subtract(down512, up512, lap512);
									// The coarsest level is turned back to 8-bit because
									// fastNlMeansDenoising in its basic form takes 8-bit input.
									down256.convertTo(down256, CvType.CV_8UC1);

									down256p.convertTo(down256p, CvType.CV_8UC1);

									Photo.fastNlMeansDenoising(down256, down256p, GlobalVars.txt_py1_h, GlobalVars.txt_py1_tw,
											GlobalVars.txt_py1_sw);
									// Gaussian kernel sizes must be odd and positive, so an even
									// or non-positive value is bumped by one, for example 4 to 5
									// or 0 to 1; the bumped value stays in GlobalVars for later
									// frames.
									if (GlobalVars.txt_py1_g < 1 || GlobalVars.txt_py1_g % 2 == 0)
										GlobalVars.txt_py1_g++;
									Imgproc.GaussianBlur(down256p, down256, new Size(GlobalVars.txt_py1_g, GlobalVars.txt_py1_g),
											GlobalVars.txt_py1_g);
									// Unsharp mask: with txt_py1_w = 5, val = 0.5 and the result
									// is 1.5 * denoised - 0.5 * blurred.
									float val = (float) ((float) GlobalVars.txt_py1_w / 10);
									Core.addWeighted(down256p, 1 + val, down256, -1 * val, 0.0, down256p);
									down256p.convertTo(down256p, CvType.CV_32FC1);

									Imgproc.pyrUp(down256p, up512);
									// The upsampled denoised coarse level gets its saved Laplacian
									// detail back before the middle level is denoised.
									Core.add(up512, lap512, up512);
									up512.convertTo(up512, CvType.CV_8UC1);

									down512p.convertTo(down512p, CvType.CV_8UC1);
									Photo.fastNlMeansDenoising(up512, down512p, GlobalVars.txt_py2_h, GlobalVars.txt_py2_tw,
											GlobalVars.txt_py2_sw);
									if (GlobalVars.txt_py2_g < 1 || GlobalVars.txt_py2_g % 2 == 0)
										GlobalVars.txt_py2_g++;
									Imgproc.GaussianBlur(down512p, down512, new Size(GlobalVars.txt_py2_g, GlobalVars.txt_py2_g),
											GlobalVars.txt_py2_g);
									val = (float) ((float) GlobalVars.txt_py2_w / 10);
									Core.addWeighted(down512p, 1 + val, down512, -1 * val, 0.0, down512p);
									down512p.convertTo(down512p, CvType.CV_32FC1);

									// The rebuilt full-size image replaces matorg; the finest
									// detail lap1024 is added back only when GlobalVars.lap1024 is
									// set.
									Imgproc.pyrUp(down512p, matorg);

									if (GlobalVars.lap1024) {
										// scaled1024 smooths the finest Laplacian by taking it
										// down one level and back up before it is added with
										// weight txt_lap1024 / 10.
										if (GlobalVars.scaled1024) {
											Mat lap256 = new Mat(lines / 2, samples / 2, CvType.CV_32FC1);
											Imgproc.pyrDown(lap1024, lap256);
											Imgproc.pyrUp(lap256, lap1024);
											lap256.release();
										}
										val = (float) GlobalVars.txt_lap1024 / 10;
										Core.addWeighted(matorg, 1.0, lap1024, val, 0, matorg);
									}

									matorg.convertTo(matorg, CvType.CV_8UC1);

									// The optional full-resolution denoise needs a separate source
									// copy, so the clone serves as input while matorg receives the
									// output.
									if (GlobalVars.chk_1024) {
										Mat temp = matorg.clone();
										Photo.fastNlMeansDenoising(temp, matorg, GlobalVars.txt_py3_h, GlobalVars.txt_py3_tw,
												GlobalVars.txt_py3_sw);
										temp.release();
									}

									matorg.convertTo(matorg, CvType.CV_8UC1);

									if (GlobalVars.txt_py3_g < 1 || GlobalVars.txt_py3_g % 2 == 0)
										GlobalVars.txt_py3_g++;
									Imgproc.GaussianBlur(matorg, up, new Size(GlobalVars.txt_py3_g, GlobalVars.txt_py3_g),
											GlobalVars.txt_py3_g);
									val = (float) ((float) GlobalVars.txt_py3_w / 10);
									Core.addWeighted(matorg, 1 + val, up, -1 * val, 0.0, matorg);

									GlobalVars.txt_proctime = (int) (System.currentTimeMillis() - start);
								} else { // not nlm1024
									matorg.put(0, 0, fdata.bdata);
									if (GlobalVars.isFave) {
										Core.addWeighted(matorg, 0.6f, before, 0.4f, 0.0, matorg);
										before = matorg.clone();
									}
									if (GlobalVars.isHeq) {
										Imgproc.equalizeHist(matorg, matorg);
									}
								}
								// The processed pixels are written back into bdata, whose length
								// was fixed at lines by samples when the frame was resized, so it
								// matches matorg.
								matorg.get(0, 0, fdata.bdata);

								if ((GlobalVars.prebnw && !GlobalVars.isNLM) || GlobalVars.isBnh)
									fdata.bdata = GlobalVars.jni.BnH(fdata.bdata.clone(), lines, samples);

								// The native decoder renders the processed frame with the gray
								// settings into the image that fills matorg2. When it returns
								// null, matorg2 keeps the previous frame's image.
								byte[] dataorg = GlobalVars.jni.decodeImageByteArrayPlasmaNew((int) GlobalVars.depth, null,
										DEFINE.IMAGE_SIZE, fdata.bdata, lines, samples, GlobalVars.probetype, GlobalVars.isReverse,
										GlobalVars.graymap, GlobalVars.grayMin, GlobalVars.grayMax, GlobalVars.useGraymap,
										GlobalVars.gamma, GlobalVars.contrast, GlobalVars.bright, false);
								if (dataorg != null) {
									matorg2.put(0, 0, dataorg);
								}

								// The same two-level pyramid denoising and sharpening is repeated
								// on the fixed 512x512 rendered image, with 256 and 128 levels and
								// the same parameters; any exception here leaves matorg2 only
								// partly processed and the frame continues.
								if (GlobalVars.isNLM2) {
									long start = System.currentTimeMillis();
									try {
										matorg2.convertTo(matorg2, CvType.CV_32FC1);
										Imgproc.pyrDown(matorg2, down5122);
										Imgproc.pyrUp(down5122, up10242);
										Core.subtract(matorg2, up10242, lap10242);

										Imgproc.pyrDown(down5122, down2562);
										Imgproc.pyrUp(down2562, up5122);
										Core.subtract(down5122, up5122, lap5122);

										down2562.convertTo(down2562, CvType.CV_8UC1);
										down256p2.convertTo(down256p2, CvType.CV_8UC1);

										Photo.fastNlMeansDenoising(down2562, down256p2, GlobalVars.txt_py1_h, GlobalVars.txt_py1_tw,
												GlobalVars.txt_py1_sw);
										if (GlobalVars.txt_py1_g < 1 || GlobalVars.txt_py1_g % 2 == 0)
											GlobalVars.txt_py1_g++;
										Imgproc.GaussianBlur(down256p2, down2562, new Size(GlobalVars.txt_py1_g, GlobalVars.txt_py1_g),
												GlobalVars.txt_py1_g);

										float val = (float) ((float) GlobalVars.txt_py1_w / 10);
										Core.addWeighted(down256p2, 1 + val, down2562, -1 * val, 0.0, down256p2);
										down256p2.convertTo(down256p2, CvType.CV_32FC1);

										Imgproc.pyrUp(down256p2, up5122);
										Core.add(up5122, lap5122, up5122);
										up5122.convertTo(up5122, CvType.CV_8UC1);

										down512p2.convertTo(down512p2, CvType.CV_8UC1);
										Photo.fastNlMeansDenoising(up5122, down512p2, GlobalVars.txt_py2_h, GlobalVars.txt_py2_tw,
												GlobalVars.txt_py2_sw);
										if (GlobalVars.txt_py2_g < 1 || GlobalVars.txt_py2_g % 2 == 0)
											GlobalVars.txt_py2_g++;
										Imgproc.GaussianBlur(down512p2, down5122, new Size(GlobalVars.txt_py2_g, GlobalVars.txt_py2_g),
												GlobalVars.txt_py2_g);

										val = (float) ((float) GlobalVars.txt_py2_w / 10);
										Core.addWeighted(down512p2, 1 + val, down5122, -1 * val, 0.0, down512p2);

										down512p2.convertTo(down512p2, CvType.CV_32FC1);
										Imgproc.pyrUp(down512p2, matorg2);

										if (GlobalVars.lap1024) {
											if (GlobalVars.scaled1024) {

												Mat lap256 = new Mat(256, 256, CvType.CV_32FC1);
												Imgproc.pyrDown(lap10242, lap256);
												Imgproc.pyrUp(lap256, lap10242);
												lap256.release();
											}
											val = (float) GlobalVars.txt_lap1024 / 10;
											Core.addWeighted(matorg2, 1.0, lap10242, val, 0, matorg2);
										}
										matorg2.convertTo(matorg2, CvType.CV_8UC1);

										if (GlobalVars.chk_1024) {
											long start1024 = System.currentTimeMillis();
											Mat temp = matorg2.clone();
											Photo.fastNlMeansDenoising(temp, matorg2, GlobalVars.txt_py3_h, GlobalVars.txt_py3_tw,
													GlobalVars.txt_py3_sw);
											temp.release();

											Log.e("TimeCheck", " start1024 time:" + (System.currentTimeMillis() - start1024));
										}
										matorg2.convertTo(matorg2, CvType.CV_8UC1);
										if (GlobalVars.txt_py3_g < 1 || GlobalVars.txt_py3_g % 2 == 0)
											GlobalVars.txt_py3_g++;
										Imgproc.GaussianBlur(matorg2, up2, new Size(GlobalVars.txt_py3_g, GlobalVars.txt_py3_g),
												GlobalVars.txt_py3_g);
										val = (float) ((float) GlobalVars.txt_py3_w / 10);
										Core.addWeighted(matorg2, 1 + val, up2, -1 * val, 0.0, matorg2);
										GlobalVars.txt_proctime = (int) (System.currentTimeMillis() - start);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								// A fresh 512x512 bitmap receives the rendered image, is drawn on
								// by DrawLayout and recycled at the end of the frame.
								Bitmap RenderBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
								org.opencv.android.Utils.matToBitmap(matorg2, RenderBitmap);

								DicomDialog_bak.this.DrawLayout(RenderBitmap);

								// Progress is posted each frame; the UI thread shows the file
								// index and the "frame/total" string.
								Message msg = new Message();
								msg.what = 44;
								msg.arg1 = cur;
								msg.obj = "" + i1 + "/" + loopCnt;
								DicomDialog_bak.this.handler.sendMessage(msg);

								Mat mat = new Mat();
								org.opencv.android.Utils.bitmapToMat(RenderBitmap, mat);
								Mat mat1 = new Mat();
								// The bitmap comes back as RGBA; dropping alpha gives 3 bytes per
								// pixel, so data2 holds 512*512*3 = 786432 bytes for the encoder
								// and DICOM writer.
								Imgproc.cvtColor(mat, mat1, Imgproc.COLOR_RGBA2RGB);

								if (toMp4) {
									enc.AddImage(mat1, fdata.timestamp);
								}
								byte[] data2 = new byte[(int) (mat1.total() * mat1.channels())];
								mat1.get(0, 0, data2);

								if (patientInfo != null) {
									if (toDicom) {
										String org_path = GlobalVars.DicomDirPath + patientInfo.getStudyID(); // default get value;
										File dcmFile = new File(GlobalVars.DicomDirPath + patientInfo.getStudyID());
										// Each frame is appended to the study opened by
										// DicomSaveMultiInit, but only while a file exists at the
										// path from the patient's study ID; a returned SendItem is
										// stored as a pending send row for this snapshot.
										if (dcmFile.exists() && dcmFile.isFile() == true) {
											SendItem sendItem = GlobalVars.jni.DicomSaveMultiAdd(data2, 512, 512, (int) GlobalVars.depth,
													(float) GlobalVars.depth / totlen, GlobalVars.DicomDirPath, org_path);
											if (sendItem != null) {
												sendItem.setStatus("false");
												sendItem.setSnapId(snaps[cur].getPath());
												GlobalVars.dao.createSendlist(sendItem);
											}
										} else {
											Log.e("TimeCheck",
													" dcmFile.exists():" + dcmFile.exists() + "  dcmFile.isFile()" + dcmFile.isFile());
										}
									}
								} else {
									Log.e("TimeCheck", " patientInfo: NULL");
								}

								mat.release();
								mat1.release();
								RenderBitmap.recycle();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} // Loop Scope END!
							// The encoder is finished only after the last frame, and the file name
							// is stored on the snapshot after the DICOM step.
							if (toMp4) {
								enc.FinishEnc();
							}

							Log.i("TimeCheck", "loopCnt End:" + loopCnt);
							GlobalVars.time = System.currentTimeMillis();

							// Closing the multi-frame capture yields the final send row, which is
							// stored with status "false" for this snapshot.
							if (toDicom) {
								Log.e("TimeCheck", "DicomSaveMultiFinish");
								GlobalVars.isCaptureMulti = false;
								SendItem sendItem = GlobalVars.jni.DicomSaveMultiFinish(GlobalVars.DicomDirPath);
								if (sendItem != null) {
									sendItem.setStatus("false");
									sendItem.setSnapId(snaps[cur].getPath());
									GlobalVars.dao.createSendlist(sendItem);
								}
							}

							if (toMp4) {
								snaps[cur].setMp4(mp4Name);
							}
							// The snapshot row is updated in every case that produced output, so a
							// stored MP4 name stops later runs from encoding it again.
							GlobalVars.dao.updateSnapshotInfo(snaps[cur]);
							raf.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					} finally {
						// Both handles are closed here whatever happened in the try, each in its
						// own try so one failure does not skip the other.
						try {
							if (fRead != null)
								fRead.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							if (raf != null)
								raf.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				// After every file, all native buffers are freed, the parent handler gets 1401 and
				// the dialog dismisses itself.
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
				dismiss();
			}
		};
		th.start();

		btn_ok = (Button) findViewById(R.id.d_btn_ok);
		// The OK button is hidden; if it were clicked it would signal 1401 and dismiss, like the
		// end of the worker.
		btn_ok.setVisibility(View.GONE);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pHandler.sendEmptyMessage(1401);
				dismiss();

			}
		});
	}

	/**
	 * Default raw frame size used to allocate the first-stage buffers before any frame is read.
	 */
	int lines = 128;
	int samples = 1024;

	/**
	 * Replaces all twelve first-stage buffers, before included, with new matrices sized from the
	 * given frame; the 512 second-stage buffers are left as they are.
	 */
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

	int cur = 0;
	/**
	 * Pixel height of the depth scale: depth/totlen is passed to the DICOM writer and DrawLayout
	 * spreads the full depth over these 340 pixels.
	 */
	float totlen = 340;

	Paint paint;

	@SuppressLint("DrawAllocation")
	public void DrawLayout(Bitmap RenderBitmap) {

		Canvas mCanvas = new Canvas(RenderBitmap);

		float val = 0.0f;
		// Pixels per tenth of the depth unit: with depth 17, val = 340 / 17 / 10 = 2.0, so i = 170
		// lands at 87 + 340 = 427.
		val = (totlen / (float) GlobalVars.depth / 10.0f);

		float re = RenderBitmap.getWidth();
		float ds = 87.f;
		// On a 512-wide bitmap shift is 51.2 and x_t is 486.4, so the ruler occupies the last 25.6
		// pixels.
		float shift = RenderBitmap.getWidth() * 0.10f;
		float txtlineH = 12;
		float x_t = re - shift / 2;

		mPaint.setTextSize(txtlineH);
		Typeface tf1 = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
		mPaint.setTypeface(tf1);
		mPaint.setStrokeWidth(2);
		mPaint.setColor(Color.argb(178, 255, 255, 255));

		mCanvas.drawLine(x_t + shift / 8, ds, re, ds, mPaint);

		float i;

		float inc = val;
		int c = 0;

		// Every tenth step draws a centimetre tick and label; every other even step draws a
		// 6.4-pixel minor tick at the right edge.
		for (i = 1; i <= GlobalVars.depth * 10; i++) {
			if (i % 10 == 0) {
				c++;

				if (i == GlobalVars.depth * 10) {
					if (i == GlobalVars.depth * 10) {
						// The last centimetre tick starts at shift/8 like the top line at ds,
						// making it longer than the inner ticks, which start at shift/6.
						mCanvas.drawLine(x_t + shift / 8, ds + i * inc, re, ds + i * inc, mPaint);
					} else {
						mCanvas.drawLine(x_t + shift / 6, ds + i * inc, re, ds + i * inc, mPaint);
					}
				} else {
					mCanvas.drawLine(x_t + shift / 6, ds + i * inc, re, ds + i * inc, mPaint);
				}
				mCanvas.drawText((int) (i / 10.0f) + "cm", x_t + shift / 8, (ds + i * inc) - inc / 2.0f, mPaint);

				// The triangle marks the fl-th centimetre. When fl is at or beyond the depth, fl
				// is lowered to depth - 1 and the triangle is raised by 5 * val, so with depth 10
				// and fl 10 it becomes 9.
				if (c == GlobalVars.fl) {
					if (GlobalVars.fl >= GlobalVars.depth) {
						GlobalVars.fl = (int) (GlobalVars.depth - 1);
						GlobalVars.fl = (int) (GlobalVars.depth - 1);
						Path mPath = new Path();
						mPath.moveTo(x_t, ds + i * inc + txtlineH - 5 * val);
						mPath.lineTo(x_t, ds + i * inc - txtlineH - 5 * val);
						mPath.lineTo(x_t + shift / 8, ds + i * inc - 5 * val);
						mPath.lineTo(x_t, ds + i * inc + txtlineH - 5 * val);
						mPath.close(); // 使这些点构成封闭的多边形

						Paint p = new Paint();
						p.setAntiAlias(true);
						p.setDither(true);
						int rgb = Color.argb(178, 255, 255, 255);
						p.setColor(rgb);

						mCanvas.drawPath(mPath, p);

					} else {
						Path mPath = new Path();
						mPath.moveTo(x_t, ds + i * inc + txtlineH);
						mPath.lineTo(x_t, ds + i * inc - txtlineH);
						mPath.lineTo(x_t + shift / 8, ds + i * inc);
						mPath.lineTo(x_t, ds + i * inc + txtlineH);
						mPath.close(); // 使这些点构成封闭的多边形

						Paint p = new Paint();
						int rgb = Color.argb(178, 255, 255, 255);
						p.setColor(rgb);
						mCanvas.drawPath(mPath, p);
					}
				}
			}

			if (i % 2 == 0 && i % 10 != 0) {
				mCanvas.drawLine(re - shift / 8, ds + i * inc, re, ds + i * inc, mPaint);
			}
		}

		String infoString = "";
		mPaint.setColor(Color.rgb(180, 180, 180));
		mPaint.setTextSize(20);
		// The three tables are indexed by fl after any lowering above, so the values shown follow
		// the adjusted position.
		infoString = ctx.getString(R.string.DINFO_MI) + DEFINE.MI_TABLE[GlobalVars.fl] + "  ";
		infoString += ctx.getString(R.string.DINFO_TIB) + DEFINE.TIB_TABLE[GlobalVars.fl] + "  ";
		infoString += ctx.getString(R.string.DINFO_TIS) + DEFINE.TIS_TABLE[GlobalVars.fl] + "  ";
		mCanvas.drawText(infoString, 15, 20, mPaint);

		String patientStr = patientInfo.getName();
		// Gender code "1" shows female, "0" shows male and any other value shows Other.
		if (patientInfo.getGender().equals("1"))
			patientStr += " - " + ctx.getString(R.string.FEMALE);
		else if (patientInfo.getGender().equals("0"))
			patientStr += " - " + ctx.getString(R.string.MALE);
		else
			patientStr += " -  Other";

		patientStr += " - " + patientInfo.getAge();
		patientStr += " - " + patientInfo.getPatientID() + "   ";
		mCanvas.drawText(patientStr, 15 + 0, 50, mPaint);

		// The 30x30 marker goes at x = 512 - 30 - 10 = 472 when reversed, otherwise at x = 30,
		// both 70 pixels from the top.
		if (GlobalVars.isReverse) {
			mCanvas.drawBitmap(marker, re - marker.getWidth() - 10, 70, mPaint);
		} else {
			mCanvas.drawBitmap(marker, 30, 70, mPaint);
		}
	}

}
