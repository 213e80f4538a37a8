/*
 * Accepts TCP connections on port ServerPort and streams queued byte packets to the connected
 * clients. run() opens the listening socket and starts a ServerThread for each accepted
 * connection. SendData appends packets to the shared bufferQ, and every ServerThread polls that
 * same queue under its lock, so each packet reaches only one of the connected clients. A packet is
 * written only if it was queued less than 300 ms earlier. setClose raises the volatile flag that
 * the accept loop and every sender loop check.
 */
package com.obbebex.android.hermione.socket;

import com.obbebex.android.hermione.utils.Log;

import java.io.BufferedOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;

public class TcpSocketServer extends Thread {
	public static final String ServerIP = "192.168.10.11";// ◀ 자신의 서버 ip주소.
	public static final int ServerPort = 54321;// ◀ 서버 포트번호 입력

	/**
	 * Volatile so that the accept loop and every ServerThread see a close request made from
	 * another thread.
	 */
	public volatile boolean isClose = false;
	BufferedOutputStream out;
	ArrayList<Socket> Clients;

	static ServerThread st;
	static final int FRAME_LENGTH = 131116;
	Socket client = null;

	public void run() {
		Log.e("TimeCheck", "TCP START ");
		// Created here, so a SendData call made before run() starts hits a null lock, and the
		// resulting exception is caught and the packet is lost.
		bufferQ = new ArrayDeque<SendPacket>();

		ServerSocket tx;
		try {
			tx = new ServerSocket(ServerPort);
			// A receive buffer size set on the ServerSocket before accept applies to the sockets
			// it accepts.
			tx.setReceiveBufferSize(3933480);

			System.out.println("Server ready..");
			while (!isClose) {
				Socket s2 = tx.accept();
				if (s2 != null) {
					Log.e("TimeCheck","접속성공 : " + s2.getInetAddress());
					st = new ServerThread(s2);
					st.start();
				}
			}

		} catch (Exception ioe) {
			ioe.printStackTrace();
		}
		
		Log.e("TimeCheck", "TCP END ");
	}

	public void setClose() {
		isClose = true;
	}

	public TcpSocketServer() {

	}

	class ServerThread extends Thread {
		Socket socket2;
		static final int FRAME_LENGTH = 131116;
		public ServerThread(Socket s) {
			socket2 = s;
		}

		public void run() {
			try {
				// each client writes through its own stream
				BufferedOutputStream out = new BufferedOutputStream(socket2.getOutputStream(),
						3933480);
				while (!isClose) {
					synchronized (bufferQ) {
						// poll returns null on an empty queue, and the loop then simply tries
						// again.
						SendPacket data = bufferQ.poll();
						if (data != null) {
							// packets older than 300 ms are dropped
							if(System.currentTimeMillis() - data.currtime < 300)
							{
								Log.v("SendData", "SendData Sended...remain:"+bufferQ.size() + "   cdata:"+data.data.length);
								out.write(data.data);
								out.flush();
							}
							else
								Log.e("SendData", " time over : " + (System.currentTimeMillis() - data.currtime));
							
						}
					}

				}
				System.out.println("WHILE END");
				out.close();
				socket2.close();
				System.out.println("ENDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD");
			} catch (Exception ioe) {
				ioe.printStackTrace();
				System.out.println("ERRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRR");
			}

		}
	}

	ArrayDeque<SendPacket> bufferQ;

	public void SendData(byte[] senddata, long currtime) {
		try {
			synchronized (bufferQ) {
				// Caps the queue at 50 packets; any packet beyond that is dropped without notice.
				if(bufferQ.size() < 50) {
					SendPacket packet = new SendPacket();
					packet.data = senddata;
					// The age check in ServerThread measures from this enqueue time.
					packet.currtime = System.currentTimeMillis();
					bufferQ.add(packet);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	class SendPacket {
		byte[] data;
		long currtime;
	}

}
