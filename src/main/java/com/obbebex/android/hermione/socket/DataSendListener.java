/*
 * Callback taking a buffer with a time value, plus exception reporting.
 */
package com.obbebex.android.hermione.socket;

public interface DataSendListener
{
	public void SendData(byte[] buffer,long time);
	public void exceptionWhileProcessingThePacket(Exception exception);
}
