/*
 * Connects a TCP socket to the data server named in the settings and reads packets, each a 14-byte
 * header followed by a body. Image frames go to the DataPacketListener. run() calls
 * processSocketData6, which owns the socket and reader for the thread's life and nulls them when
 * it ends. The Handler gets message 0 after connecting and message 1 after the loop stops, unless
 * stopListening has already cleared it. When the six key bytes are not at the start of a header,
 * the header is realigned to the last place the key occurs and topped up from the stream.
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
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;

public class ScanDataListenerThread extends Thread {
	/**
	 * Volatile because other threads write it through stopListening and startListening; it is
	 * checked at the top of the packet loop and inside the body read loop.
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

	public ScanDataListenerThread(HermioneDroidSettings settings,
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

		// False both before run creates the socket and after processSocketData6 sets it back to
		// null.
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
	 * Static, so all instances share these counters; each new connection resets them to zero.
	 */
	public static long fcnt = 0;
	public static long procsum = 0;
	public static int tcnt = 0;

	public static short sqcnt = 0;

	protected void processSocketData6() {
		int count;
		Packet packet = null;
		
		byte[] buffer = null;

		try {
			try {

				// An IOException while connecting is only printed, and execution goes on to the
				// connection check.
				serverAddr = InetAddress.getByName(mSettings.getmDataServerIp());
				socket = new Socket(serverAddr, mSettings.getmDataServerPort());
				
				socket.setReceiveBufferSize(DEFINE.FRAME_LENGTH * 10);
				socket.setTcpNoDelay(true);
				// With this timeout, a blocking read that waits more than one second throws
				// SocketTimeoutException, which the outer catch turns into the end of the thread.
				socket.setSoTimeout(1000);
				socket.setTrafficClass(0x10);

				reader = new BufferedInputStream(socket.getInputStream(), DEFINE.FRAME_LENGTH * 10);
			} catch (IOException ignored) {
				ignored.printStackTrace();
			}
			assert socket != null;
			Log.i("TimeCheck", "Scan Thread Connect :"+ socket.isConnected());


			if (socket.isConnected()) {
				// Copying the field means a null written by stopListening between the check and
				// the call cannot be dereferenced.
				Handler connHandler = handler;
				if (connHandler != null)
					connHandler.sendEmptyMessage(0);
			}				


			long begin_time = System.currentTimeMillis();
			fcnt = 0;
			tcnt = 0;
			procsum = 0;

			// drop whatever is already waiting in the stream
			int clearSize = reader.available();
			Log.e("PacketRecv", "clearSize:" + clearSize);
			// available() counts only bytes readable without blocking, so whatever is buffered at
			// this moment is discarded, possibly nothing.
			byte[] clearBuffer = new byte[clearSize];
			reader.read(clearBuffer);

			if (GlobalVars.controlSocket != null) {
				Packet probePAcket = new Packet();
				probePAcket.ReadProbeType();
				GlobalVars.controlSocket.SendData(probePAcket.toByte());
			}
			
			while (!stopListening) {

				count = reader.available();
				
				// A header is taken only once 14 bytes are buffered. A header kept by an earlier
				// continue (failed realignment or a Packet exception) is checked again instead of
				// reading new bytes.
				if (count >= 14) {

					if(buffer == null) {
						buffer = new byte[14];
						reader.read(buffer);
					}
					
					boolean isCorrect = true;
					// The loop has no break: every key byte is compared, and any mismatch marks
					// the header bad.
					for(int i=0; i<key.length;i++){
						if(buffer[i] != key[i]){
							isCorrect = false;
						}
					}

					if (!isCorrect) {
						Log.e("PacketRecv", " HEADER ERROR");
						int findidx = -1;
						// Checks offsets 0 to 8, where the 6-byte key still fits. With no break,
						// findidx ends at the last match. Offset 0 cannot match here because the
						// first check failed.
						for(int i=0;i <= buffer.length - 6 ;i++) {
							if(buffer[i] == key[0] 
							&& buffer[i+1] == key[1] 
							&& buffer[i+2] == key[2]
							&& buffer[i+3] == key[3] 
							&& buffer[i+4] == key[4] 
							&& buffer[i+5] == key[5] ) {
								findidx = i;
							}
						}
						// No key anywhere, so all 14 bytes are dropped and the next pass reads a
						// fresh header.
						if(findidx == -1) {
							buffer = null;
							continue;
						}

						while( reader.available() <= 14)
						{
						}

						// shift the header to the found key and fill up the rest from the stream
						byte[] temp = (buffer.clone());
						// Example with findidx 3: bytes 3 to 13 (11 bytes) move to the front, and
						// the 3 bytes read next fill offsets 11 to 13.
						System.arraycopy(buffer, findidx, temp, 0, (14-findidx));
						buffer = new byte[14];
						System.arraycopy(temp, 0, buffer, 0, temp.length);

						// 14-(14-findidx) equals findidx, the number of bytes shifted out of the
						// front.
						byte[] remain = new byte[14-(14-findidx)];
						reader.read(remain);
						System.arraycopy(remain, 0, buffer, (14-findidx), remain.length);

						isCorrect = true;
						for(int i=0; i<key.length;i++){
							if(buffer[i] != key[i]){
								isCorrect = false;
							}
						}
						// If the realigned header still fails, buffer is kept and the next pass
						// searches it again.
						if(!isCorrect)
							continue;
					}

					try {
						// Packet parses the header. If it throws, the pass ends and buffer is
						// kept.
						packet = new Packet(buffer, false, true);
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}

					int packetType = GlobalVars.byteArrayToShortL(packet
							.getPacketType());
					int bodySize = GlobalVars.byteArrayToIntL(packet
							.getBodySize());

					// A negative size drops the header so the next pass reads a new one.
					if (bodySize < 0) {
						Log.e("PacketRecv", " BODY SIZE ERROR");
						buffer = null;
						continue;
					}

					int recvCnt = 0;
					ByteArrayOutputStream recvdata = new ByteArrayOutputStream();
					while( recvCnt < bodySize && !stopListening )
					{
						try {
							// Reads are capped at the bytes still owed, so the next packet stays
							// in the stream. Example: bodySize 1000, recvCnt 900 and 300 available
							// reads just 100.
							int currBufferCnt = reader.available();
							if(recvCnt+currBufferCnt > bodySize)
								currBufferCnt = bodySize-recvCnt;
							
							byte[] recv = new byte[currBufferCnt];
							reader.read(recv);
							recvdata.write(recv);
							
							recvCnt += currBufferCnt;
						} catch (Exception e) {
							e.printStackTrace();
							throw e;
						}
					}
					// The body ends short only when stopListening was set; break leaves the outer
					// loop and closes the socket.
					if (recvCnt < bodySize)
						break;

					buffer = recvdata.toByteArray();					
					packet.ExtractBody(buffer);
					
					// Type 256 and type 258 with FrameType 0 carry frame bytes with scanlines and
					// samples. FrameType 1 carries Doppler data with its ROI and image geometry.
					// Other types are read and discarded, and the listener is called only while
					// GlobalVars.isLive.
					if (packetType == 256) {
						FrameData data = new FrameData();											

						data.bdata = packet.FrameData;

						data.Scanlines = packet.Scanlines;
						data.Samples = packet.Samples;

						if (GlobalVars.isLive) {
							listener.imagePacketRecievedByte(data,
									packet.FrameTimeStamp);
						}																		
					} else if (packetType == 258) {
						FrameData data = new FrameData();
						if (packet.FrameType == 0) {
							// B-mode data
							data.bdata = packet.FrameData;
							data.Scanlines = packet.Scanlines;
							data.Samples = packet.Samples;
							
							if (GlobalVars.isLive) {
								listener.imagePacketRecievedByte(data, packet.FrameTimeStamp);
							}
						} else if (packet.FrameType == 1) {
							// Doppler data
							data.cdata = packet.dopplerData;

							data.dataUnit = packet.dataUnit;							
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
								listener.imagePacketRecievedByte(data, packet.FrameTimeStamp);								
							}
						}

					}
				}

				// Cleared so the next pass reads a new header. The sleep paces polling: 5 ms when
				// live, 200 ms otherwise.
				buffer = null;
				if (GlobalVars.isLive) {
					Thread.sleep(5);
				} else {
					Thread.sleep(200);
				}
			}

			// The finally block closes them again, which also covers the paths that throw.
			reader.close();
			socket.close();

		} catch (Exception e) {
			Log.e("ERROR", "Thread Exception 1");
			e.printStackTrace();
		} finally {
			try {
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

		// Message 1 marks the end. It is not sent after stopListening, because that sets handler
		// to null first.
		Handler endHandler = handler;
		if (endHandler != null) {
			endHandler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * Returns 0 when no reader exists or available() throws.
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
	 * The handler is cleared before the flag, so the thread ends without posting message 1. The
	 * loop stops at its next flag check.
	 */
	public void stopListening() {
		handler = null;
		stopListening = true;
	}

	/**
	 * Only clears the flag; it cannot restart a thread whose run has returned.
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
	 * Settings are read only when processSocketData6 connects, so a change takes effect on the
	 * next connection.
	 */
	public void setServerDetails(HermioneDroidSettings mSettings2) {
		this.mSettings = mSettings2;		
	}

}
