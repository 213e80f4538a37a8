/*
 * Constants shared across the app: the image queue size, bitmap path names, activity request
 * codes, intent extra keys and the preference keys BaseActivity uses to load and save server
 * settings.
 */
package com.obbebex.android.hermione;

public interface GlobalConstants { 

	int MAX_IMAGE_QUEUE_SIZE = 20;
	
	
	String PATH_BITMAP_LIVE = "snapshot_video";
	String PATH_BITMAP_LIVE_SNAPSHOT = "snapshot_live_image";
	String PATH_BITMAP_FREEZE = "snapshot_image";
	
	
	
	static final int REQUEST_ASSIGN_PATIENT = 1;
	
	
	
	static final int REQUEST_SETTINGS_ACTIVITY = 2;
	static final int REQUEST_CODE_LISTSNAPSHOT = 3; 
	static final int REQUEST_CODE_REPLAYSNAPSHOT = 4;
	
	
	static final String INTENT_PARAMETER_PATIENT_RECORD = "patientRecord";
	static final String INTENT_PARAMETER_GO_LIVE = "goLive";
	static final String INTENT_PARAMETER_SNAPSHOT_SELECTED = "snapshot_selected";
	static final String INTENT_PARAMETER_REPLAY_SNAPSHOT = "replay_snapshot";
	static final String INTENT_PARAMETER_IS_SCANNING = "isScanning";
	static final String INTENT_PARAMETER_IS_REPLAY = "isScanning";	

	
	/**
	 * Server setting fields
	 */
	static final String SETTINGS_CONTROL_IP_SERVERNAME = "controlIP";
	/**
	 * Ports are stored as ints and the two IP fields as strings under these keys in the "hermione"
	 * preferences.
	 */
	static final String SETTINGS_CONTROL_PORT = "controlPort";
	
	static final String SETTINGS_DATA_IP_SERVERNAME = "dataIP";
	static final String SETTINGS_DATA_PORT = "dataPort";
	
}
