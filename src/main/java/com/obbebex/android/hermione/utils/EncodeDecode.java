/*
 * Encodes a sequence of OpenCV RGB frames into an MP4 file. Calls must go Init1, then AddImage
 * once per frame, then FinishEnc once. The encoder, muxer, track, picture and buffers made in
 * Init1 are reused by every later call, while pts and frameNo advance with each frame.
 */
package com.obbebex.android.hermione.utils;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.encode.H264FixedRateControl;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder.EncodedFrame;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes RGB frames (CV_8UC3) as an H.264 MP4 with jcodec. Each frame lasts the given number of
 * milliseconds (track timescale 1000).
 */
public class EncodeDecode {
	File file;
	SeekableByteChannel channel;
	MP4Muxer muxer;
	MuxerTrack track;
	H264Encoder encoder;
	Picture picture;
	Mat yuv = new Mat();
	byte[] yuvBytes;
	ByteBuffer buffer;
	long pts;
	int frameNo;

	public EncodeDecode(File file) {
		this.file = file;
	}

	public void Init1(int width, int height, int bitRate, int frameRate, int iFrameInterval) throws IOException {
		// Counts 16x16 macroblocks, rounding up: 640x480 gives 40*30 = 1200. The rate control
		// takes bits per macroblock per frame, so 2,000,000 bps at 30 fps gives 66666/1200 = 55.
		// The Math.max guards keep the divisor and the result at least 1.
		int mbs = ((width + 15) / 16) * ((height + 15) / 16);
		encoder = new H264Encoder(new H264FixedRateControl(Math.max(1, bitRate / Math.max(1, frameRate) / mbs)));
		// The key interval is in frames, so 30 fps with a 1-second interval gives a key frame
		// every 30 frames.
		encoder.setKeyInterval(Math.max(1, frameRate * iFrameInterval));
		channel = NIOUtils.writableChannel(file);
		muxer = MP4Muxer.createMP4MuxerToChannel(channel);
		track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420J));
		picture = Picture.create(width, height, ColorSpace.YUV420J);
		// Holds the whole I420 image: a full Y plane followed by two quarter-size chroma planes.
		yuvBytes = new byte[width * height * 3 / 2];
		// Space for one encoded frame, allowing 3 bytes per pixel.
		buffer = ByteBuffer.allocate(width * height * 3);
		pts = 0;
		frameNo = 0;
	}

	public void AddImage(Mat rgb, int durationMs) throws IOException {
		// I420: the Y plane, then U and V at half size; jcodec keeps samples as value - 128.
		Imgproc.cvtColor(rgb, yuv, Imgproc.COLOR_RGB2YUV_I420);
		yuv.get(0, 0, yuvBytes);
		int pos = 0;
		for (int p = 0; p < 3; p++) {
			byte[] plane = picture.getPlaneData(p);
			for (int i = 0; i < plane.length; i++) {
				plane[i] = (byte) ((yuvBytes[pos++] & 0xff) - 128);
			}
		}
		buffer.clear();
		EncodedFrame frame = encoder.encodeFrame(picture, buffer);
		// The encoded data is cloned because it lives in buffer, which is cleared and reused for
		// the next frame. With timescale 1000, pts and duration are in milliseconds.
		track.addFrame(Packet.createPacket(NIOUtils.clone(frame.getData()), pts, 1000, durationMs, frameNo,
				frame.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
		pts += durationMs;
		frameNo++;
	}

	public void FinishEnc() throws IOException {
		try {
			muxer.finish();
		} finally {
			// The channel is closed and the native Mat released even when finishing the muxer
			// throws.
			channel.close();
			yuv.release();
		}
		Log.i("TimeCheck", "mp4 " + file + " frames:" + frameNo + " ms:" + pts);
	}
}
