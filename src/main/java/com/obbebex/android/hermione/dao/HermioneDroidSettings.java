/*
 * Plain holder for the IP address and port of a data server and of a control server. Each getter
 * returns exactly what its setter last stored.
 */
package com.obbebex.android.hermione.dao;

public class HermioneDroidSettings {
	private String	mDataServerIp;
	/**
	 * Ports default to 0 and addresses to null until their setters run.
	 */
	private int	mDataServerPort;
	private String	mControlServerIp;
	private int	mControlServerPort;
	
	
	public String getmDataServerIp() {
		return mDataServerIp;
	}
	public void setmDataServerIp(String mDataServerIp) {
		this.mDataServerIp = mDataServerIp;
	}
	public int getmDataServerPort() {
		return mDataServerPort;
	}
	public void setmDataServerPort(int mDataServerPort) {
		this.mDataServerPort = mDataServerPort;
	}
	public String getmControlServerIp() {
		return mControlServerIp;
	}
	public void setmControlServerIp(String mControlServerIp) {
		this.mControlServerIp = mControlServerIp;
	}
	public int getmControlServerPort() {
		return mControlServerPort;
	}
	public void setmControlServerPort(int mControlServerPort) {
		this.mControlServerPort = mControlServerPort;
	}


}
