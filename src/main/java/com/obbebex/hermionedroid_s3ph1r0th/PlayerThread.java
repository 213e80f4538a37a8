/*
 * Plays back a recorded scan file frame by frame on its own thread. The constructor opens the
 * file, has a RecordExtractor read the header and frame index, switches the global lines, samples
 * and frame length to the recording's values, posts message 12 with the remaining size and shows
 * frame 0. run() then reads frames from the index at seek, sleeps for each frame's interval, hands
 * each frame to the listener and posts message 11 with the new position. UI calls change seek,
 * pause or cancel; frame reads lock this object. The saved global geometry is restored exactly
 * once, from run() or setCancel().
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.obbebex.android.hermione.dao.PatientInformation;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.utils.DEFINE;
import com.obbebex.android.hermione.utils.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PlayerThread extends Thread
{
	byte[]					preData;
	public boolean			isConverter	= false;
	public RandomAccessFile	raf			= null;

	boolean					isCancel	= false;
	boolean					isPause		= false;
	/**
	 * Index into extractor.arrIdx of the next frame to play; the player thread and UI calls such
	 * as setSeek and rewindFrame both write it.
	 */
	volatile int			seek		= 0;
	long					plength		= 0;
	PatientInformation pInfo = null;
	boolean	isFirst = true;
	/**
	 * Set by claimRestore so the global state is restored and message 10 is posted only once.
	 */
	boolean	isRestored = false;

	int lines = 128;
	int samples = 1024;

	/**
	 * Global lines and samples saved before playback, written back when playback ends.
	 */
	int linesb = 128;
	int samplesb = 1024;

	Context					ctx;
	String					path;
	Handler					scanHanlder;
	DataPacketListener		imagePacketListener;
	Message					msg;
	public RecordExtractor	extractor;

	public PlayerThread(Context context, String _path, Handler _scanHanlder, DataPacketListener _imagePacketListener)
	{
		ctx = context;
		path = _path;
		scanHanlder = _scanHanlder;
		imagePacketListener = _imagePacketListener;
		msg = new Message();
		
		try
		{
			// Saved before the extractor overwrites the globals with the recording's own geometry.
			linesb = GlobalVars.lines;
			samplesb = GlobalVars.samples;

			raf = new RandomAccessFile(path, "rw");
			extractor = new RecordExtractor();

			extractor.backupVars();
			extractor.ExtractRecordFile(ctx, raf, 0, 0, 0);
			// Offset of the first frame, which is where the file is rewound after the last frame.
			plength = extractor.startOfFrame;

			GlobalVars.lines = extractor.linesb;
			GlobalVars.samples = extractor.samplesb;
			// Frame length is one image plus its header, e.g. 128 lines × 1024 samples = 131072
			// bytes plus DEFINE.FRAME_HEADER_LENGTH.
			DEFINE.ChangeFrameLength(GlobalVars.lines * GlobalVars.samples + DEFINE.FRAME_HEADER_LENGTH);
			long readSize = extractor.remainSize(raf);
			GlobalVars.patientInfo = extractor.pInfo;

			boolean isChange = extractor.SyncVars();
			if (isChange) scanHanlder.sendEmptyMessage(3);

			msg.what = 12;
			msg.arg1 = (int)readSize;
			scanHanlder.sendMessage(msg);
			// Shows frame 0 at once without posting message 11.
			setSeek(0, false);
			
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void run()
	{
		super.run();
		try
		{
			// An index with no frames cannot be played, so the thread cancels and restores the
			// globals right away.
			if(extractor == null || extractor.arrIdx.size() < 1)
			{
				Log.e("TimeCheck", "raf Length too short");
				isCancel = true;
				if (raf != null) raf.close();
				raf = null;
				if (claimRestore())
				{
					GlobalVars.lines = linesb;
					GlobalVars.samples = samplesb;
					DEFINE.ChangeFrameLength(GlobalVars.lines * GlobalVars.samples + DEFINE.FRAME_HEADER_LENGTH);
					GlobalVars.restoreVars();
					scanHanlder.sendEmptyMessage(10);
				}
			}
			else
			{
				while (!isCancel)
				{
					if (raf == null) break;
					if (isCancel) break;
					if (raf == null) break;

					long remaining = raf.length() - raf.getFilePointer();

					// A pause breaks out to the outer loop, which polls every 60 ms until it is
					// unpaused or cancelled.
					while (seek < extractor.arrIdx.size())
					{
						if (isPause)
						{
							GlobalVars.isPlaying = false;
							Thread.sleep(60);
							break;
						}
						long start_time = System.currentTimeMillis();

						FrameData fdata;
						// Holds the same lock as getData, setSeek and rewindFrame, so a seek
						// cannot move the file pointer in the middle of a read.
						synchronized (this)
						{
							fdata = extractor.ExtractFileFrame(raf, seek);
						}
						start_time = System.currentTimeMillis() - start_time;
						Log.e("TimeCheck", "readTime:" + start_time);

						boolean isChange = extractor.SyncVars();
						if (isChange)
						{
							scanHanlder.sendEmptyMessage(3);
							scanHanlder.sendEmptyMessage(13004);
						}

						try
						{
							Log.e("TimeCheck", "timestamp:" + extractor.time);
							// The frame interval is cut by the read time, e.g. 80 ms minus 30 ms
							// read gives a 50 ms sleep. Values above 500 become 100, and values
							// below 1 become 1000/15 = 66 ms, or 130 ms for Doppler files.
							extractor.time -= (int) start_time;

							if (extractor.time > 500)
								extractor.time = 100;
							else if (extractor.time < 1)
							{
								extractor.time = 1000 / 15;
								if (extractor.isDopplerFile) extractor.time = 130;
							}
							Thread.sleep((int) extractor.time);
							GlobalVars.isPlaying = true;
							imagePacketListener.imagePacketRecievedByte(fdata, 0);
							// At the last frame it waits once more, pauses, rewinds to the first
							// frame and posts message 11 with arg1 0 and arg2 1 to mark the end.
							if (seek == extractor.arrIdx.size() - 1)
							{
								GlobalVars.isPlaying = false;
								Log.e("TimeCheck", "cnt < size:" + seek+" sleep time:"+extractor.time);
								if (extractor.time > 500)
									extractor.time = 100;
								else if (extractor.time < 1)
									extractor.time = 60;
								Thread.sleep((int) extractor.time);

								isPause = true;
								raf.seek(extractor.startOfFrame);
								seek = 0;
								msg = new Message();
								msg.what = 11;
								msg.arg1 = 0;
								msg.arg2 = 1;
								scanHanlder.sendMessage(msg);
								continue;
							}

							msg = new Message();
							msg.what = 11;
							synchronized (this)
							{
								// The increment is done under the lock so it cannot interleave
								// with setSeek.
								msg.arg1 = ++seek;
							}
							msg.arg2 = 0;
							scanHanlder.sendMessage(msg);
						}
						catch (InterruptedException e)
						{
							// Keeps the interrupt flag set and ends playback.
							Thread.currentThread().interrupt();
							isCancel = true;
							break;
						}
						catch (Exception e)
						{
							e.printStackTrace();
							// Any other failure skips the frame; running past the end wraps to 0
							// and pauses.
							if (++seek >= extractor.arrIdx.size())
							{
								seek = 0;
								isPause = true;
							}
						}
					}
				}
				// Normal exit closes the file and restores the globals, unless setCancel already
				// did so.
				if (raf != null) raf.close();
				raf = null;
				if (claimRestore())
				{
					GlobalVars.lines = linesb;
					GlobalVars.samples = samplesb;
					DEFINE.ChangeFrameLength(GlobalVars.lines * GlobalVars.samples + DEFINE.FRAME_HEADER_LENGTH);
					GlobalVars.restoreVars();
					scanHanlder.sendEmptyMessage(10);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public synchronized FrameData getData(int cnt)
	{
		return extractor.getData(raf, cnt);
	}
	
	/**
	 * Moves playback to position and shows that frame at once; message 11 is posted only when
	 * isSend is true.
	 */
	public synchronized void setSeek(int position, boolean isSend)
	{
		Message msg = new Message();
		msg.what = 11;
		msg.arg1 = position;
		seek = position;
		if(raf != null)
		{
			try 
			{
				FrameData fdata = getData(position);
				boolean isChange = extractor.SyncVars();
				if(isChange) scanHanlder.sendEmptyMessage(3);
				imagePacketListener.imagePacketRecievedByte(fdata, 0);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if(isSend) scanHanlder.sendMessage(msg);
	}

	public synchronized void rewindFrame(int frame)
	{
		if(raf != null)
		{
			try
			{
				seek = frame;
				// While playing, the run loop shows the new frame itself, so only a paused player
				// redraws here.
				if(isPause)
				{
					FrameData fdata = getData(frame);
					boolean isChange = extractor.SyncVars();
					if(isChange) scanHanlder.sendEmptyMessage(3);
					imagePacketListener.imagePacketRecievedByte(fdata, 0);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Stops the loop on its next check and closes the file so no more frames are read.
	 * claimRestore keeps the restore and message 10 from running twice if run() also finishes.
	 */
	public void setCancel()
	{
		isCancel = true;
		isPause = true;
		if(raf != null) 
		{
			try {
				raf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		raf = null;
		if (claimRestore())
		{
			GlobalVars.lines = linesb;
			GlobalVars.samples = samplesb;
			DEFINE.ChangeFrameLength(GlobalVars.lines * GlobalVars.samples + DEFINE.FRAME_HEADER_LENGTH);
			GlobalVars.restoreVars();
			scanHanlder.sendEmptyMessage(10);
		}
	}
	
	public void setPause(boolean _isPause)
	{
		isPause = _isPause;
	}

	/**
	 * Returns true to the first caller only.
	 */
	private synchronized boolean claimRestore()
	{
		if (isRestored) return false;
		isRestored = true;
		return true;
	}
}
