/*
 * Timer task whose run and heartbeat methods have empty bodies, so scheduling it has no effect.
 */
package com.obbebex.android.hermione.socket;

import java.util.TimerTask;

public class HeartbeatThread extends TimerTask {

	@Override
	public void run() {
	}

	private void sendHeartBeat() {
	}
}
