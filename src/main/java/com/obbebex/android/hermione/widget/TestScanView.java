package com.obbebex.android.hermione.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.evtador.bshermione.bsalgo.ImageDecoder;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.utils.DEFINE;
import com.obbebex.android.hermione.utils.FileUtils;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.utils.SnapshotUtils;
import com.obbebex.hermionedroid_s3ph1r0th.GlobalVars;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The scan image. Each frame's lines x samples echo bytes are decoded into a 512 x 512 picture
 * with the current depth, gray map, gamma, contrast and brightness, which is drawn centred, its
 * height GlobalVars.scale times the view's, zoomed about (fx, fy) and moved by the focus gap. While not
 * frozen, every new frame also goes to the listener (the screen keeps it for rewind) and, while
 * recording, to the open record file.
 */
public class TestScanView extends View {
	public ImageDecoder jni;
	public float mScaleFactor;
	public float fx, fy;
	public boolean isScaled, isScaling;
	// the next frame written to the record file is its first, with time stamp 0
	public boolean isRecordFirst;
	// every rendered picture is also sent to the render handler (what 3)
	public boolean isRenderBitmap;
	// the next frame starts the frame averaging afresh
	public boolean isResetFav;

	// "Main" (live scan, the only one that records), "Player" or "Converter"
	String mode;
	DataPacketListener listener;
	Handler handler, renderHandler;
	FrameLayout layout;
	int width, height;
	boolean isPause, isFreeze, isFirst, isClose;
	float gapX, gapY;
	Bitmap image;
	Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	ScaleGestureDetector scaleDetector;
	// the last B-mode frame and the bytes shown for it (after averaging)
	FrameData lastFrame;
	byte[] shown;
	long lastWrite;

	public TestScanView(Context context, String _mode) {
		super(context);
		mode = _mode;
		jni = new ImageDecoder(DEFINE.IMAGE_SIZE);
		image = Bitmap.createBitmap(DEFINE.IMAGE_SIZE, DEFINE.IMAGE_SIZE, Bitmap.Config.ARGB_8888);
		mScaleFactor = 1f + GlobalVars.extScale;
	}

	public void setListener(DataPacketListener _listener) {
		listener = _listener;
	}

	public void setHandler(Handler _handler) {
		handler = _handler;
	}

	public void setRenderHandler(Handler _handler) {
		renderHandler = _handler;
	}

	public void setLayout(FrameLayout _layout) {
		layout = _layout;
	}

	public void setSize(int w, int h) {
		width = w;
		height = h;
		GlobalVars.glWidth = w;
		GlobalVars.glHeight = h;
		reInit();
	}

	/**
	 * Takes the current default scale and, when not zoomed, puts the focus back in the middle.
	 */
	public void reInit() {
		if (!isScaled) {
			mScaleFactor = 1f + GlobalVars.extScale;
			fx = centerX();
			fy = centerY();
		}
		postInvalidate();
	}

	public void setPause(boolean pause) {
		isPause = pause;
	}

	public void setFreeze(boolean freeze) {
		isFreeze = freeze;
	}

	// the next frame is drawn even while paused and starts the averaging afresh
	public void setFirst(boolean first) {
		isFirst = first;
	}

	/**
	 * Drops the averaging history of the old frame size and holds further frames until
	 * setPause(false).
	 */
	public synchronized void ClearDeque() {
		isPause = true;
		isResetFav = true;
	}

	public synchronized void setClose() {
		isClose = true;
		lastFrame = null;
		shown = null;
		listener = null;
	}

	public void renderFrameByte(FrameData data, int size) throws IOException {
		if (data == null || isClose || (isPause && !isFirst))
			return;
		boolean hasB = data.bdata != null;
		// decided once: a live frame that is drawn is also kept. Once frozen, only kept frames are
		// shown: a live one still in flight (not stamped below) is dropped
		boolean frozen = isFreeze;
		if (frozen && hasB && "Main".equals(mode) && data.depth == 0)
			return;
		synchronized (this) {
			if (hasB) {
				shown = average(data.bdata);
				lastFrame = data;
			}
			isFirst = false;
			if (lastFrame == null)
				return;
			render();
		}
		if (frozen)
			return;
		if (hasB && "Main".equals(mode)) {
			// a live frame keeps the settings it was taken with, for rewind
			data.depth = (int) GlobalVars.depth;
			data.fl = GlobalVars.fl;
			data.tgc1 = GlobalVars.tgc[0];
			data.tgc2 = GlobalVars.tgc[1];
			data.tgc3 = GlobalVars.tgc[2];
			data.tgc4 = GlobalVars.tgc[3];
			data.dr = GlobalVars.dr;
			data.reverse = GlobalVars.isReverse;
		}
		DataPacketListener l = listener;
		if (l != null)
			l.RecordDataRecieved(data);
		if (GlobalVars.isRecording && "Main".equals(mode))
			record(data, hasB);
	}

	// redraws the last frame with the current settings
	public void refresh() {
		synchronized (this) {
			if (lastFrame != null && !isClose)
				render();
		}
		postInvalidate();
	}

	public void changeSettings() {
		refresh();
	}

	byte[] average(byte[] b) {
		byte[] prev = shown;
		if (isFirst || isResetFav || !GlobalVars.isFave || GlobalVars.FavVal <= 0 || prev == null || prev.length != b.length) {
			isResetFav = false;
			return b;
		}
		// FavVal is the percent the previous picture keeps
		int w = Math.min(GlobalVars.FavVal, 100);
		byte[] out = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			out[i] = (byte) (((prev[i] & 0xff) * w + (b[i] & 0xff) * (100 - w)) / 100);
		return out;
	}

	void render() {
		FrameData f = lastFrame;
		try {
			byte[] data = shown;
			if (GlobalVars.isBnh || GlobalVars.prebnw)
				data = jni.BnH(data.clone(), f.Scanlines, f.Samples);
			jni.decodeImageByteArrayPlasmaNew((int) GlobalVars.depth, image, DEFINE.IMAGE_SIZE, data, f.Scanlines,
					f.Samples, GlobalVars.probetype, GlobalVars.isReverse, GlobalVars.graymap, GlobalVars.grayMin,
					GlobalVars.grayMax, GlobalVars.useGraymap, GlobalVars.gamma, GlobalVars.contrast, GlobalVars.bright, false);
		} catch (RuntimeException e) {
			Log.e("TestScanView", "decode failed: " + e);
			if (listener != null)
				listener.exceptionWhileProcessingThePacket(e);
			return;
		}
		postInvalidate();
		if (isRenderBitmap && renderHandler != null)
			renderHandler.obtainMessage(3, image.copy(Bitmap.Config.ARGB_8888, false)).sendToTarget();
		if (GlobalVars.isCapture && handler != null) {
			GlobalVars.isCapture = false;
			final Handler h = handler;
			h.post(new Runnable() {
				@Override
				public void run() {
					h.obtainMessage(13005, capture()).sendToTarget();
				}
			});
		}
	}

	// the layout given by setLayout as it is on screen, or the bare picture before layout
	Bitmap capture() {
		View v = layout != null ? layout : this;
		if (v.getWidth() <= 0 || v.getHeight() <= 0)
			return image.copy(Bitmap.Config.ARGB_8888, true);
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/**
	 * Appends the frame to the record file the way RecordExtractor reads it back: a B-mode block
	 * and, for colour data, a colour block, each a 4-byte length, the frame JSON and the data. The
	 * time stamp is the time since the previous block.
	 */
	void record(FrameData data, boolean hasB) throws IOException {
		RandomAccessFile out = GlobalVars.fOutputStream;
		if (out == null || (isRecordFirst && !hasB))
			return;
		synchronized (out) {
			if (out != GlobalVars.fOutputStream)
				return;
			long now = System.currentTimeMillis();
			int ts = isRecordFirst ? 0 : (int) (now - lastWrite);
			isRecordFirst = false;
			lastWrite = now;
			if (hasB) {
				writeBlock(out, SnapshotUtils.getFrameHeader(data, ts, 0), data.bdata);
				ts = 0;
			}
			if (data.cdata != null)
				writeBlock(out, SnapshotUtils.getFrameHeader(data, ts, 1), data.cdata);
		}
	}

	void writeBlock(RandomAccessFile out, byte[] json, byte[] bytes) throws IOException {
		out.write(GlobalVars.intToByteArrayL(json.length));
		out.write(json);
		out.write(bytes);
	}

	float zoom() {
		float z = mScaleFactor - GlobalVars.extScale;
		return (isScaled || isScaling) && z > 0 ? z : 1f;
	}

	// the zoom the picture is drawn with, so that it shows at GlobalVars.scale
	float drawZoom() {
		return (zoom() + GlobalVars.extScale) / (1 + GlobalVars.extScale);
	}

	float centerX() {
		return (getWidth() > 0 ? getWidth() : width) / 2f;
	}

	float centerY() {
		return (getHeight() > 0 ? getHeight() : height) / 2f;
	}

	public void setFocusGap(float dx, float dy) {
		gapX += dx;
		gapY += dy;
		postInvalidate();
	}

	public void restoreScale(boolean resetFocus) {
		mScaleFactor = 1f + GlobalVars.extScale;
		GlobalVars.scale = mScaleFactor;
		isScaled = false;
		isScaling = false;
		if (resetFocus) {
			gapX = 0;
			gapY = 0;
			fx = GlobalVars.fx = centerX();
			fy = GlobalVars.fy = centerY();
		}
		postInvalidate();
	}

	// takes GlobalVars.scale, e.g. from a record header
	public void setScale() {
		mScaleFactor = GlobalVars.scale;
		isScaled = mScaleFactor - GlobalVars.extScale != 1f;
		postInvalidate();
	}

	/**
	 * Puts the zoom into GlobalVars.scale and, in GlobalVars.fx/fy, the point that the view
	 * centre minus the picture's shift gives; the record header stores that shift.
	 */
	public void syncScale() {
		if (!isScaled && !isScaling)
			mScaleFactor = 1f + GlobalVars.extScale;
		float z = drawZoom();
		GlobalVars.scale = mScaleFactor;
		GlobalVars.fx = centerX() - ((1 - z) * (fx - centerX()) + gapX);
		GlobalVars.fy = centerY() - ((1 - z) * (fy - centerY()) + gapY);
	}

	public ScaleGestureDetector getScaleGestureDetector() {
		if (scaleDetector == null)
			scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScaleBegin(ScaleGestureDetector detector) {
					isScaling = true;
					return true;
				}

				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					float z = Math.max(1f, Math.min(4f, zoom() * detector.getScaleFactor()));
					mScaleFactor = z + GlobalVars.extScale;
					GlobalVars.scale = mScaleFactor;
					postInvalidate();
					return true;
				}

				@Override
				public void onScaleEnd(ScaleGestureDetector detector) {
					isScaled = zoom() > 1f;
					isScaling = false;
					GlobalVars.isZoomed = isScaled;
				}
			});
		return scaleDetector;
	}

	// writes the raw echo bytes of the frame on screen to a file and returns its path
	public String getTestFilePath() {
		File file = new File(getContext().getFilesDir(), "testscan.raw");
		FrameData f = lastFrame;
		if (f != null) {
			try {
				FileUtils.saveBytes(file.getParent(), file.getName(), f.bdata);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file.getAbsolutePath();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!isScaled) {
			fx = w / 2f;
			fy = h / 2f;
		}
		// a snapshot stores the view point from GlobalVars.fx/fy
		if ("Main".equals(mode))
			syncScale();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// the frame's 512 rows span GlobalVars.scale times the view's height, as DicomConverter
		// takes a capture to be
		float s = (1 + GlobalVars.extScale) * getHeight() / DEFINE.IMAGE_SIZE;
		float z = drawZoom();
		float top = (getHeight() - DEFINE.IMAGE_SIZE * s) / 2;
		canvas.save();
		canvas.translate(gapX, gapY);
		canvas.scale(z, z, fx, fy);
		canvas.translate((getWidth() - DEFINE.IMAGE_SIZE * s) / 2, top);
		canvas.scale(s, s);
		canvas.drawBitmap(image, 0, 0, paint);
		canvas.restore();
		// the screen's side ruler and calipers take the depth scale from here: the decoder draws
		// the depth down rows 87..427 of the frame
		if ("Converter".equals(mode))
			return;
		GlobalVars.totlen = 340 * s * z;
		GlobalVars.pixel_start = Math.round(gapY + fy + z * (top + 87 * s - fy));
	}
}
