/*
 * Background task that opens a TCP connection to the data server named in the settings and posts
 * message 0 to the handler once connected. It then loops until stopListening is set, reading a
 * block into a scratch array whenever more than 131090 bytes are pending. On exit it closes the
 * stream and socket, shuts down the pool and posts message 1. An IOException is kept and reported
 * to the listener in onPostExecute.
 */
package com.obbebex.android.hermione.socket;

import android.os.AsyncTask;
import android.os.Handler;

import com.obbebex.android.hermione.dao.HermioneDroidSettings;
import com.obbebex.android.hermione.utils.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScanDataListenerTask extends
		AsyncTask<String, Void, String> {

	private HermioneDroidSettings mSettings;
	private DataPacketListener listener;

	private Exception exception;
	private Socket socket;
	BufferedInputStream reader;
	InetAddress serverAddr;
	/**
	 * Volatile because stopListening is called from another thread while doInBackground keeps
	 * checking this flag.
	 */
	private volatile boolean stopListening = false;
	private boolean pauseListening = false;
	private boolean exceptionOccured = false;
	private boolean isClose = false;
	int cnt = 0;
	
	Handler handler;
	ExecutorService service;

	public ScanDataListenerTask(HermioneDroidSettings settings,
			DataPacketListener listener,Handler _handler) {
		mSettings = settings;
		this.listener = listener;
		handler = _handler;
		// Fixed pool of 50 threads, stopped with shutdownNow when listening ends.
		service = Executors.newFixedThreadPool(50);
	}

	@Override
	protected String doInBackground(String... arg0) {
		Log.i("TimeCheck", "Scan Thread Start");
		processSocketData6();
		return null;
	}

	protected void processSocketData6() {
		try {
			serverAddr = InetAddress.getByName(mSettings.getmDataServerIp());
			socket = new Socket(serverAddr, mSettings.getmDataServerPort());
			reader = new BufferedInputStream(socket.getInputStream());

			Log.i("TimeCheck", "Scan Thread Connect :"+ socket.isConnected());
			if(socket.isConnected())
			{
				handler.sendEmptyMessage(0);
			}
			while (true) {
				if (stopListening) {
					break;
				}

				// available() does not block; it only reports how many bytes can be read right
				// now.
				int count =reader.available();
				if(count>131090)
				{
					// drain the pending data
					byte[] arr = new byte[131090];
					// One read may return fewer than 131090 bytes; the rest stays pending for
					// later passes.
					reader.read(arr);
				}

			}
			reader.close();
			socket.close();
		} catch (IOException e) {
			Log.e("TimeCheck", "Thread IOException 1");
			exceptionOccured = true;
			exception = e;
			e.printStackTrace();
		} finally {
			// Runs after a normal end too, where the stream and socket are already closed; closing
			// them again has no further effect.
			try {
				if (reader != null)
					reader.close();
				if (socket != null)
					socket.close();
				Log.i("TimeCheck", "Scan Thread Socket Close!!");
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("TimeCheck", "Thread IOException 2");
			}
		}
		reader = null;
		socket = null;
		Log.i("TimeCheck", "Scan Thread END");
		service.shutdownNow();
		// Message 1 is posted both after a normal end and after an IOException.
		handler.sendEmptyMessage(1);
	}

	@Override
	protected void onPostExecute(String result) {
		// Runs on the main thread once doInBackground returns, so the listener gets the stored
		// exception there.
		if (exceptionOccured)
			listener.exceptionWhileProcessingThePacket(exception);
		super.onPostExecute(result);
	}

	public void stopListening() {
		stopListening = true;
	}

	/**
	 * Only clears the flag; a loop that has already ended is not restarted.
	 */
	public void startListening() {
		stopListening = false;
	}

	public void closeListening() {
		isClose = true;
	}

	/**
	 * Only affects a connection not yet opened, since the address and port are read once in
	 * processSocketData6.
	 */
	public void setServerDetails(HermioneDroidSettings settings) {
		this.mSettings = settings;
	}
}
