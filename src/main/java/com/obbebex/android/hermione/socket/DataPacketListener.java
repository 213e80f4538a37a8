/*
 * Callback for received data: BroadCastSender passes reassembled frames to
 * imagePacketRecievedByte, PullerThread passes queued packets to RecordDataRecieved, and worker
 * threads report exceptions.
 */
package com.obbebex.android.hermione.socket;

import android.graphics.Bitmap;

import com.obbebex.android.hermione.socket.packets.FrameData;

public interface DataPacketListener
{
	public void imagePacketRecieved(Bitmap image);
	public void exceptionWhileProcessingThePacket(Exception exception);
	public void imagePacketRecievedByte(FrameData imageData,int size);
	public void RecordDataRecieved(byte[] data);
	public void RecordDataRecieved(FrameData data);
	public byte[] frameAveDataRecieved(byte[] buffer, byte[] buffertemp);
	public void requestChangeDepth(double arg0);
}
