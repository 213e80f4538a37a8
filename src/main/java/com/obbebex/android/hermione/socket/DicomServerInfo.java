/*
 * Public holder of URL, port and AE title for a DICOM server and a work server.
 */
package com.obbebex.android.hermione.socket;

public class DicomServerInfo {

	public String DicomServerURL;
	public int DicomServerPort;
	public String DicomServerAeTitle;
	public String WorkServerURL;
	public int WorkServerPort;
	public String WorkServerAeTitle;
	
	public DicomServerInfo()
	{}
}
