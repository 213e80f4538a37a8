/*
 * Opens a TCP connection to the data server from the settings, then polls the stream for 14-byte
 * headers and their bodies, forwarding decoded frames to the DataPacketListener. run() hands
 * control to processSocketData6, which holds the socket and reader until the loop stops and then
 * nulls them. The Handler receives 0 after connecting and 1 at the end. A misaligned header is
 * shifted to the last key occurrence and refilled. A body that does not fully arrive in time is
 * read and thrown away, so the next read starts at a header.
 */
package com.obbebex.android.hermione.socket;

import android.os.Handler;

import com.obbebex.android.hermione.dao.HermioneDroidSettings;
import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.socket.packets.Packet;
import com.obbebex.android.hermione.utils.DEFINE;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.hermionedroid_s3ph1r0th.GlobalVars;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;

/*
 * This class is the Client in Client/Server model.
 * It connects to the server socket and waits for the Server to send data.
 * Once Server sends data via socket, it is pushed to DataPacketListener object passed in the constructor
 */
public class ScanDataListenerThread_bak extends Thread {
	/**
	 * Volatile so a stop requested from another thread is seen at the next loop check.
	 */
	private volatile boolean stopListening = false;
	private Socket socket;
	BufferedInputStream reader;

	PullerThread pThread;
	ExecutorService service;
	InetAddress serverAddr;

	private HermioneDroidSettings mSettings;
	private DataPacketListener listener;
	Handler handler;

	public ScanDataListenerThread_bak(HermioneDroidSettings settings,
								  DataPacketListener listener, Handler _hanlder) {
		this.mSettings = settings;
		this.listener = listener;
		this.handler = _hanlder;
	}

	public void setHandler(DataPacketListener list, Handler _handler) {
		this.listener = list;
		this.handler = _handler;
	}

	public boolean isConnected() {

		// False before run creates the socket and after processSocketData6 nulls it.
		return socket != null ? socket.isConnected() : false;

	}

	@Override
	public void run() {
		super.run();
		Log.i("TimeCheck", "Scan Thread Start");
		processSocketData6();

		Log.e("TimeCheck", "Scan Thread End");

	}

	public boolean getStatus() {
		return socket != null ? socket.isConnected() : false;
	}

	int cnt = 0;

	boolean isTimeReset = true;

	// Header bytes that start every packet
	byte[] key = new byte[] { (byte) 0x48, (byte) 0x43, (byte) 0x00,
			(byte) 0x01, (byte) 0x02, (byte) 0x00 };

	long curr_rectime = 0;
	/**
	 * Static counters shared by all instances and reset at each connection.
	 */
	public static long fcnt = 0;
	public static long procsum = 0;

	public static int tcnt = 0;

	public static short sqcnt = 0;

	protected void processSocketData6() {
		int count;
		Packet packet = null;

		try {
			try {

				// Only the receive buffer is set; an IOException here is printed and execution
				// continues.
				serverAddr = InetAddress.getByName(mSettings.getmDataServerIp());
				socket = new Socket(serverAddr, mSettings.getmDataServerPort());
				socket.setReceiveBufferSize(DEFINE.FRAME_LENGTH * 10);
				reader = new BufferedInputStream(socket.getInputStream(), DEFINE.FRAME_LENGTH * 10);
			} catch (IOException ignored) {
				ignored.printStackTrace();
			}
			assert socket != null;
			Log.i("TimeCheck", "Scan Thread Connect :"
					+ socket.isConnected());

			// The handler field is read twice, so a stopListening between the two reads changes
			// what the second read sees.
			if (socket.isConnected()) {
				if (handler != null)
					handler.sendEmptyMessage(0);
			}

			long begin_time = System.currentTimeMillis();
			fcnt = 0;
			tcnt = 0;
			procsum = 0;

			if (GlobalVars.controlSocket != null) {
				Packet probePAcket = new Packet();
				probePAcket.ReadProbeType();
				GlobalVars.controlSocket.SendData(probePAcket.toByte());
			}

			while (!stopListening) {
				count = reader.available();
				// Requires strictly more than 14 buffered bytes before taking a header.
				if (count > 14) {
					// A fresh array each pass means any continue below discards these 14 bytes.
					byte[] b = new byte[14];
					reader.read(b);

					boolean isCorrect = true;
					for (int i = 0; i < key.length; i++) {
						if (b[i] != key[i]) {
							isCorrect = false;
						}
					}
					if (!isCorrect) 
					{
						int idx = -1;
						// Checks offsets 0 to 8 where the 6-byte key fits. findidx-style, idx
						// keeps the last match because the loop has no break.
						for(int i=0;i<=b.length-6;i++)
						{
							if(b[i]==key[0]
							&& b[i+1]==key[1] 
							&& b[i+2]==key[2]
							&& b[i+3]==key[3] 
							&& b[i+4]==key[4] 
							&& b[i+5]==key[5] )
							{
								idx = i;
							}
						}
						// No key found: the 14 bytes are dropped and the sleep is skipped.
						if(idx==-1)
							continue;
						
						// 14-(14-idx) equals idx, so this waits until more than idx bytes are
						// buffered, then reads exactly idx.
						while( reader.available() <= 14-(14-idx))
						{
						}
						Log.e("PacketRecv", "idx:"+idx+"   buffer need Fix : "+GlobalVars.byteArrayToHex(b));
						// shift the header to the found key and fill up the rest from the stream
						byte[] temp = (b.clone()); 
						// Example with idx 5: bytes 5 to 13 (9 bytes) move to the front, and 5 new
						// bytes fill offsets 9 to 13.
						System.arraycopy(b, idx, temp, 0, (14-idx));
						b = new byte[14];
						System.arraycopy(temp, 0, b, 0, temp.length);

						byte[] remain = new byte[14-(14-idx)];
						reader.read(remain);
						System.arraycopy(remain, 0, b, (14-idx), remain.length);
						
						isCorrect = true;
						for(int i=0;i<key.length;i++)
						{
							if(b[i]!=key[i])
							{
								isCorrect = false;
							}
						}
						// A header that is still bad after realignment is dropped.
						if(isCorrect==false)
							continue;
						Log.e("PacketRecv", "buffer Fixed : "+GlobalVars.byteArrayToHex(b));
					}

					try {
						// A parse exception drops this header and moves on.
						packet = new Packet(b, false, true);
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}

					int packetType = GlobalVars.byteArrayToShortL(packet
							.getPacketType());
					int bodySize = GlobalVars.byteArrayToIntL(packet
							.getBodySize());

					// A negative size drops the header without touching the body bytes.
					if (bodySize < 0) {
						Log.e("PacketRecv", " BODY SIZE ERROR");
						continue;
					}

					boolean isBodyComplete = true;
					
					// in live mode wait up to 100 ms for the whole body
					long start_t = System.currentTimeMillis();
					// Live mode polls every 10 ms for up to 100 ms. Otherwise any shortfall fails
					// at once. Example: bodySize 5000 with only 3000 bytes after 110 ms counts as
					// incomplete.
					while (reader.available() < bodySize) {
						if (GlobalVars.isLive) {
							if(System.currentTimeMillis()-start_t > 100)
							{								
								isBodyComplete = false;
								break;
							}
							Thread.sleep(10);
							continue;
						} else {
							isBodyComplete = false;
							break;
						}
					}
					if (!isBodyComplete) {
						Log.e("PacketRecv", " body can't complete.");
						// drop this packet's body so the next read starts at a header
						byte[] dropBuf = new byte[bodySize];
						int dropOff = 0;
						// Adds each read's count until bodySize bytes are consumed. A negative
						// return (end of stream) stops early.
						while (dropOff < bodySize) {
							int n = reader.read(dropBuf, dropOff, bodySize - dropOff);
							if (n < 0)
								break;
							dropOff += n;
						}
						continue;
					} else {
						// At least bodySize bytes are buffered at this point.
						byte[] buffer1 = new byte[bodySize];
						reader.read(buffer1);

						packet.ExtractBody(buffer1);

						// Only the frame bytes are copied for type 256 and for type 258 with
						// FrameType 0. FrameType 1 copies the Doppler ROI and geometry. The
						// listener runs only while GlobalVars.isLive.
						if (packetType == 256) {
							FrameData data = new FrameData();
							data.bdata = packet.FrameData;							
							if (GlobalVars.isLive) {
								listener.imagePacketRecievedByte(data,
										packet.FrameTimeStamp);
							}
						} else if (packetType == 258) {
							FrameData data = new FrameData();
							if (packet.FrameType == 0) {
								// B-mode data
								data.bdata = packet.FrameData;
								if (GlobalVars.isLive) {
									listener.imagePacketRecievedByte(data,
											packet.FrameTimeStamp);
								}
							} else if (packet.FrameType == 1) {
								// Doppler data
								data.cdata = packet.dopplerData;

								data.ROI_Start_Scanline = packet.ROI_Start_Scanline;
								data.ROI_End_Scanline = packet.ROI_End_Scanline;
								data.ROI_Start_Depth = packet.ROI_Start_Depth;
								data.ROI_End_Depth = packet.ROI_End_Depth;

								data.ROI_Start_X_Pixel = packet.ROI_Start_X_Pixel;
								data.ROI_Start_Y_Pixel = packet.ROI_Start_Y_Pixel;

								data.ROI_End_X_Pixel = packet.ROI_End_X_Pixel;
								data.ROI_End_Y_Pixel = packet.ROI_End_Y_Pixel;

								data.ImageWidth = packet.ImageWidth;
								data.ImageHeight = packet.ImageHeight;

								data.FrameDataSize = packet.FrameDataSize;
								data.SteerAngle = packet.SteerAngle;

								if (GlobalVars.isLive) {
									listener.imagePacketRecievedByte(data,
											packet.FrameTimeStamp);
								}
							}
						}
					}
				} 
				// Paces polling: 33 ms between passes when live, 200 ms otherwise.
				if (GlobalVars.isLive) {
					Thread.sleep(33);
				} else {
					Thread.sleep(200);
				}
			}

			reader.close();
			socket.close();

		} catch (Exception e) {
			Log.e("ERROR", "Thread Exception 1");
			e.printStackTrace();
		} finally {
			try {
				// Closes again after a normal exit, and closes on the exception paths.
				if (reader != null)
					reader.close();
				if (socket != null)
					socket.close();

				Log.i("ERROR", "Scan Thread Socket Close!!  FINALLY");
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("ERROR", "Thread IOException 2");
			}
		}

		// Nulled so isConnected, getStatus and getAvailable report no connection.
		reader = null;
		socket = null;
		Log.i("ERROR", "Scan Thread END");

		// Skipped after stopListening, which nulls the handler before setting the flag.
		if (handler != null) {
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Returns 0 when there is no reader or available() throws.
	 */
	public long getAvailable() {
		long available = 0;
		if (reader != null) {
			try {
				available = reader.available();
			} catch (Exception ignored) {
				ignored.printStackTrace();
			}
		}

		return available;
	}

	/**
	 * Clearing the handler first suppresses message 1; the loop ends at its next flag check.
	 */
	public void stopListening() {
		handler = null;
		stopListening = true;
	}

	/**
	 * Only resets the flag; it does not restart a thread whose run has finished.
	 */
	public void startListening() {
		stopListening = false;
		
	}

	public void ClearBuffer() {
		
	}

	/**
	 * setFreeze and setReset both write the same isTimeReset field.
	 */
	public void setFreeze(boolean b) {
		isTimeReset = b;
	}
	
	public void setReset(boolean b) {
		isTimeReset = b;
	}

	/**
	 * Takes effect only when processSocketData6 next resolves and connects.
	 */
	public void setServerDetails(HermioneDroidSettings mSettings2) {
		this.mSettings = mSettings2;		
	}

}
