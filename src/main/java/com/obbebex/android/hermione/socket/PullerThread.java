/*
 * Paces delivery of queued byte packets. addData appends a packet and sets the wait, while the run
 * loop polls without pause and gives the listener's RecordDataRecieved at most one packet each
 * time more than the wait has passed. StopThread(true) ends the loop.
 */
package com.obbebex.android.hermione.socket;

import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.utils.TimeCheck5;

import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;

public class PullerThread extends Thread {
	ConcurrentLinkedDeque<byte[]> buffer;
	CopyOnWriteArrayList<byte[]> buffer1;
	private DataPacketListener listener;
	volatile long wait;
	long currtime;
	long ave = 0;
	volatile boolean isStop = false;

	public PullerThread(DataPacketListener listener) {
		buffer = new ConcurrentLinkedDeque<byte[]>();

		this.listener = listener;
		Log.e("TimeCheck", "Puller Created");
	}

	@Override
	public void run() {
		super.run();
		Log.e("TimeCheck", "Puller Start");
		currtime = System.currentTimeMillis();
		long prev = System.currentTimeMillis();

		long fcnt = 0;
		while (!isStop) {
			if (System.currentTimeMillis() - currtime > wait) {
				// one queued packet goes to the listener each time the wait has passed
				byte[] data = buffer.poll();
				if (data != null) {
					fcnt++;
					TimeCheck5.DisplayFPS(1, fcnt);
					listener.RecordDataRecieved(data);
				}

				// The timer restarts even when the queue was empty, so the next packet waits a
				// full interval.
				currtime = System.currentTimeMillis();
			}
		}
	}

	public void addData(byte[] data, long _wait) {
		wait = _wait;
		buffer.add(data);

		// Waits above 150 ms or below 15 ms become 50 ms; for example, addData(p, 200) leaves wait
		// at 50.
		if (wait > 150) {
			Log.e("DelayCheck", "wait > 150ms : " + wait);
			wait = 50;
		} else if (wait < 15) {
			Log.e("DelayCheck", "wait < 15ms : " + wait);
			wait = 50;
		}
	}

	public void StopThread(boolean b) {
		this.isStop = b;
	}
}
