/*
 * Thread whose run only passes its num field to the WorkEnd method of its work-end listener.
 */
package com.obbebex.android.hermione.socket;

import com.evtador.bshermione.bsalgo.ImageDecoder;

import java.net.Socket;

public class ImageSendOnceThread extends Thread {
	
	Socket socket;
	int num;
	WorkEndListener workend;
	private DataPacketListener mImagePacketListener;
	private byte[] mJpegLSBuffer;
	private ImageDecoder jni;

	public ImageSendOnceThread(Socket _socket) {
	}

	@Override
	public void run()
	{
		workend.WorkEnd(num);
	}
}
