/*
 * Moves one byte buffer at a time over UDP broadcast on port 5050, in a role chosen by
 * GlobalVars.isClient. As sender, it splits the buffer set by SendData into 4096-byte chunks, each
 * behind a 15-byte header holding a tag, a last-packet flag, a sequence number and the send time.
 * As receiver, it copies chunks into a 128 KiB frame by sequence number and stores the values
 * carried by last packets in GlobalVars. It hands the frame to the listener every 32 packets, and
 * setClose ends the loop from another thread.
 */
package com.obbebex.android.hermione.socket;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.hermionedroid_s3ph1r0th.GlobalVars;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;

public class BroadCastSender extends Thread {

	InetAddress BroadAddr;

	DatagramSocket broadSocket;
	private DataPacketListener imagePacketListener;
	PipedInputStream pin;
	PipedOutputStream pout;

	/**
	 * Newest buffer waiting to be sent; the run loop clears it only if SendData has not replaced
	 * it meanwhile.
	 */
	volatile byte[] sendData;
	ByteBuffer buff;
	volatile boolean isClose = false;

	ArrayDeque<byte[]> datadeq = new ArrayDeque<byte[]>();
	int tgc[] = new int[4];
	Context ctx;

	public BroadCastSender(Context _ctx, DataPacketListener _listener) {
		ctx = _ctx;
		imagePacketListener = _listener;
	}

	/**
	 * Overwrites any buffer not yet sent, so only the newest one is broadcast; the lock pairs with
	 * the clear in run.
	 */
	public synchronized void SendData(byte[] buffer) {
		sendData = buffer;
	}

	/**
	 * Closing the socket also makes a blocked receive throw, so the receiving loop gets to check
	 * isClose.
	 */
	public void setClose() {
		isClose = true;
		DatagramSocket s = broadSocket;
		if (s != null)
			s.close();
	}

	@Override
	public void run() {
		super.run();
		try {

			BroadAddr = InetAddress.getByName("192.168.10.255");
			broadSocket = new DatagramSocket(5050);

			if (!GlobalVars.isClient) {
				broadSocket.setBroadcast(true);
				broadSocket.setSendBufferSize(65536);
			}
			broadSocket.setReceiveBufferSize(65536);

			pin = new PipedInputStream(131072);
			pout = new PipedOutputStream(pin);
			String ID = "HeaL";

			int recvCnt = 0;
			// Reassembled frame of 32 slots of 4096 bytes, indexed by sequence number and reused
			// for every frame.
			byte[] RenderData = new byte[131072];
			int errCnt = 0;

			// Room for the 15-byte header (4-byte tag, 1-byte flag, 2-byte sequence, 8-byte time)
			// plus one 4096-byte chunk.
			byte[] recv = new byte[4096 + 15];
			ByteBuffer send = ByteBuffer.allocate(4096 + 15);

			DatagramPacket packet = new DatagramPacket(recv, recv.length,
					BroadAddr, 5050);

			packet.setAddress(BroadAddr);
			packet.setPort(5050);

			byte[] gdata = new byte[4096];

			WifiManager wifi = (WifiManager) ctx
					.getSystemService(Context.WIFI_SERVICE);
			if (wifi != null) {
				WifiManager.MulticastLock mcastlock = wifi
						.createMulticastLock("BroadCastSender");

				// Only the sending side holds the multicast lock, and it is released after the
				// loop under the same check.
				if (!GlobalVars.isClient) {
					mcastlock.acquire();
				}

				long start_t = System.currentTimeMillis();

				short seq = 0;
				while (!isClose) {
					if (!GlobalVars.isClient) {
						byte[] data = sendData;
						if (data != null) {
							try {
								start_t = System.currentTimeMillis();
								ByteBuffer sendBuffer = ByteBuffer
										.wrap(data);

								seq = 0;

								int remain = sendBuffer.remaining();
								Log.e("PacketRecv", "remain: " + remain);

								// Rewinding sets the write position back to 0, so each header and
								// chunk overwrite the previous packet in place.
								send.rewind();
								// Flag-0 packets go out while more than 4096 bytes remain, so the
								// last packet always carries 1 to 4096 bytes; for 10000 bytes, seq
								// 0 leaves 5904, seq 1 leaves 1808, then the loop stops.
								while (remain > 4096) {
									send.order(ByteOrder.BIG_ENDIAN);

									send.put(ID.getBytes());
									send.put((byte) 0);
									send.putShort(seq);
									send.putLong(System.currentTimeMillis());

									byte[] read = new byte[4096];
									sendBuffer.get(read);
									send.put(read);

									packet.setData(send.array());
									packet.setLength(send.capacity());
									broadSocket.send(packet);
									seq++;

									remain = sendBuffer.remaining();
									send.rewind();
								}
								remain = sendBuffer.remaining();
								Log.e("PacketRecv", "seq: " + seq + "  remain:" + remain);

								
								// The last packet has flag 1 and the next sequence number, which
								// is 2 in the 10000-byte case.
								send.order(ByteOrder.BIG_ENDIAN);
								send.put(ID.getBytes());
								send.put((byte) 1);
								send.putShort(seq);
								send.putLong(System.currentTimeMillis());
								byte[] read = new byte[remain];
								sendBuffer.get(read);
								

								// The last packet is always 4111 bytes, and whatever follows the
								// header and tail stays zero.
								byte[] sendbyte = new byte[4111];

								byte[] header = Arrays.copyOfRange(
										send.array(), 0, 15);
								System.arraycopy(header, 0, sendbyte, 0,
										header.length);
								System.arraycopy(read, 0, sendbyte,
										header.length, read.length);
								packet.setData(sendbyte);
								packet.setLength(sendbyte.length);

								broadSocket.send(packet);
								send.rewind();
								
								Log.e("PacketRecv","send Time: " + (System.currentTimeMillis() - start_t));
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Clears only if no newer buffer arrived during sending; a newer one
							// is sent on the next pass.
							synchronized (this) {
								if (sendData == data)
									sendData = null;
							}
						}
					} else {
						try {
							broadSocket.receive(packet);
							Log.e("PacketRecv", "recv Time: " + (System.currentTimeMillis() - start_t));
							start_t = System.currentTimeMillis();

							ByteBuffer recvBuff = ByteBuffer.wrap(packet.getData());
							recvBuff.order(ByteOrder.BIG_ENDIAN);
							
							byte[] id = new byte[4];
							recvBuff.get(id);
							if (ID.equals(new String(id))) {
								int ck = recvBuff.get();
								if (ck == 0) {
									seq = recvBuff.getShort();
									long time = recvBuff.getLong();
									Log.e("PacketRecv","seq: " + seq + "  time:"+ (System.currentTimeMillis() - time));
									recvBuff.get(gdata);
									// Valid sequences run from 0 to 31 (131072 / 4096); others are
									// counted as errors so the copy stays inside the frame.
									if (seq >= 0 && seq < RenderData.length / 4096) {
										System.arraycopy(gdata, 0, RenderData, seq* 4096, 4096);
									} else {
										errCnt++;
										Log.e("PacketRecv", "seq err: " + seq);
									}
									} 
								else 
								{
									seq = recvBuff.getShort();
									long time = recvBuff.getLong();
									Log.e("PacketRecv","seq: " + seq + "  time:"+ (System.currentTimeMillis() - time));
									
									
									// The last packet's body is little-endian: two skipped floats,
									// then fl, depth, four tgc values, a skipped int, dr and
									// another skipped int.
									recvBuff.order(ByteOrder.LITTLE_ENDIAN);
									recvBuff.getFloat();				//1
									recvBuff.getFloat();				//2
									int fl = recvBuff.getInt();				//3
									int depth = recvBuff.getInt();				//4
									int tgc0 = recvBuff.getInt();				//5	tgc
									int tgc1 = recvBuff.getInt();				//6
									int tgc2 = recvBuff.getInt();				//7
									int tgc3 = recvBuff.getInt();				//8
									recvBuff.getInt();				//9
									int dr = recvBuff.getInt();
									recvBuff.getInt();
									// fl is kept only from 1 to 19 and depth only from 1 to 20; dr
									// and tgc are stored as received.
									if(fl>0&&fl<20){
										GlobalVars.fl = fl;
									}
									if(depth>0&&depth<=20){
										GlobalVars.depth = depth;
									}
									GlobalVars.dr = dr;
									GlobalVars.tgc[0] = tgc0;
									GlobalVars.tgc[1] = tgc1;
									GlobalVars.tgc[2] = tgc2;
									GlobalVars.tgc[3] = tgc3;
								}
							} 
							else {
								errCnt++;
								Log.e("PacketRecv", "id err: " + new String(id));
							}

							// Every packet counts, valid or not, so after 32 the frame goes out
							// whatever slots were filled; the same array keeps filling afterwards.
							recvCnt++;
							if (recvCnt > 31) {
								FrameData data = new FrameData();
								data.bdata = RenderData;
								imagePacketListener.imagePacketRecievedByte(data,0);
								recvCnt = 0;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				if (pout != null)
					pout.close();
				pout = null;
				if (pin != null)
					pin.close();
				pin = null;
				broadSocket.close();

				if (!GlobalVars.isClient) {
					mcastlock.release();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
