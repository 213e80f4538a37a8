/*
 * Keeps the settings passed at construction and two Android handlers, one for control and one for
 * scan. setHandler stores both handlers together and the getters return them, so both are null
 * until setHandler runs.
 */
package com.obbebex.android.hermione.socket;

import android.os.Handler;

import com.obbebex.android.hermione.dao.HermioneDroidSettings;

import java.net.Socket;

public class HermioneSocketFactory {

	private HermioneDroidSettings mSettings;

	private ControlSocket mControlSocket;
	Handler contolHandler, scanHandler;

	private Socket controlSocket, dataSocket;

	public HermioneSocketFactory(HermioneDroidSettings settings) {
		this.mSettings = settings;
	}

	private void initControlSocket() {
	}

	public void setHandler(Handler handler1, Handler handler2) {
		contolHandler = handler1;
		scanHandler = handler2;
	}

	public Handler getControlHandler() {
		return contolHandler;
	}

	public Handler getScanHandler() {
		return scanHandler;
	}

}
