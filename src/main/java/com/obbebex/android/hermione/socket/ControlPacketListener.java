/*
 * Callback through which command sending reports an exception.
 */
package com.obbebex.android.hermione.socket;

public interface ControlPacketListener
{
	public void exceptionWhileSendingCommand(Exception exception);
}
