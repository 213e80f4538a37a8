/*
 * Keeps display and session state in static fields so any thread or screen can read it without
 * passing objects around. It holds the assigned patient record, the live or snapshot video flag
 * and path, the diagnostic, patient, scan image and screen rectangles, the scan view origin,
 * orientation, tablet flag, focal length and line gap. Most setters are static synchronized, while
 * most getters read the fields without locking. The rectangles are held by reference, so
 * setScanImageViewOrigin edits whichever Rect objects setViewRects or the single setters last
 * stored.
 */
package com.obbebex.android.hermione;

import android.graphics.Rect;
import android.graphics.RectF;

import com.obbebex.android.hermione.dao.PatientInformation;
import com.obbebex.android.hermione.utils.Log;

/**
 * class that shares variables among threads
 *
 */
public class GlobalVariables {
   
	// Application's logtag
	public static final String LOGTAG = "com.obbebex.android.hermione.logtag";
	// application's patient info structure
	private static PatientInformation mPatientInfo;
	// indicates if we are playing live video or video snapshot
	private static boolean isLiveSnapshot = false;
	// Image Scale length representing in image points
	private static short mScaleLength = 15;
	
	// video snapshot path
	private static String snapshotVideoPath;
	
	//Displayed rectangles
    private static Rect mDiagInfoRect = new Rect(); 
    private static Rect mPatientInfoRect = new Rect(); 
    private static Rect mScanImageRect = new Rect(); //Displayed rectangle
    /**
     * Starts as an empty Rect and changes only through setScreenRect; setViewRects logs its screen
     * argument without storing it.
     */
    private static Rect mScreenRect = new Rect();	// Device screen dimensions

    /**
     * Origin of the scan image view, written only as a pair by setScanImageViewOrigin and
     * defaulting to 0,0.
     */
    private static int mScanImageViewLeft = 0;
    private static int mScanImageViewTop = 0;

    private static int mOrientation;
    private static boolean mTableDevice = false;
    
    /**
     * Focal length and line gap stay 0 until their setters run.
     */
    private static short mFocalLength;
    
    private static int mLineGap;
	/**
	 * return the current video snapshot path
	 */
	public static String getSnapshotVideoPath() {
		return snapshotVideoPath;
	}
	
	/**
	 * Set video snapshot path
	 */
	public synchronized static void setSnapshotVideoPath(String snapshotVideoPath) {
		GlobalVariables.snapshotVideoPath = snapshotVideoPath;
	}
	
	/**
	 * Return if true if we are playing video
	 */
	public synchronized static boolean isLiveSnapshot() {
		return isLiveSnapshot;
	}
	
	/**
	 * set live video state
	 */
	public synchronized static void setLiveSnapshot(boolean isLiveSnapshot) {
		GlobalVariables.isLiveSnapshot = isLiveSnapshot;
	}
	
	
	/**
	 * Stores the passed Rect objects themselves, not copies, so later in-place edits by
	 * setScanImageViewOrigin are visible through the caller's references too. All four arguments
	 * must be non-null because each is formatted into the debug log.
	 */
	public static void setViewRects(Rect screen, Rect diag, Rect scanimage, Rect patient) {
		mDiagInfoRect = diag;	
		mScanImageRect = scanimage;			
		mPatientInfoRect = patient;
		Log.d("setViewRects","ViewRects screen,diag,scanimage,patient:" + screen.toString() + "," + diag.toString() + "," + scanimage.toString() + "," + patient.toString());
	}

    public static Rect getDiagInfoRect() {
        return mDiagInfoRect;
    }

    public synchronized  static void setDiagInfoRect(Rect diagInfoRect) {
        GlobalVariables.mDiagInfoRect = diagInfoRect;
    }

    public static Rect getPatientInfoRect() {
        return mPatientInfoRect;
    }

    public synchronized  static void setPatientInfoRect(Rect patientInfoRect) {
        GlobalVariables.mPatientInfoRect = patientInfoRect;
    }

    public static Rect getScanImageRect() {
        return mScanImageRect;
    }
    /**
     * Builds a new RectF from the stored integer edges on each call, so changing the result leaves
     * the shared Rect untouched.
     */
    public static RectF getScanImageRectF() {
        RectF ret = new RectF(mScanImageRect);
        return ret;
    }

    public synchronized  static void setScanImageRect(Rect scanImageRect) {
        GlobalVariables.mScanImageRect = scanImageRect;
    }

    public static Rect getScreenRect() {
        return mScreenRect;
    }

    public synchronized  void setScreenRect(Rect screenRect) {
        GlobalVariables.mScreenRect = screenRect;
    }

    public static int getOrientation() {
        return mOrientation;
    }

    public synchronized  static void setOrientation(int orientation) {
        GlobalVariables.mOrientation = orientation;
    }

    /**
     * Moves the left and top of the diagnostic rectangle, and only the top of the patient
     * rectangle, to the new origin, keeping their right and bottom edges. For example, diag
     * (0,0,300,200) and patient (320,0,600,200) with origin (40,60) become (40,60,300,200) and
     * (320,60,600,200). The Rect objects are changed in place, not replaced.
     */
    public synchronized  static void setScanImageViewOrigin(int argScanImageViewLeft, int argScanImageViewTop) {
        GlobalVariables.mScanImageViewLeft = argScanImageViewLeft;
        GlobalVariables.mScanImageViewTop = argScanImageViewTop;
        if ( mDiagInfoRect!= null)
        {
            mDiagInfoRect.set( argScanImageViewLeft, argScanImageViewTop,
                    mDiagInfoRect.right, mDiagInfoRect.bottom);
            mPatientInfoRect.set( mPatientInfoRect.left, argScanImageViewTop,
                    mPatientInfoRect.right, mPatientInfoRect.bottom);
        }
    }
    
    public synchronized  static void setTabletDevice(boolean isTabletDevice) {
        GlobalVariables.mTableDevice = isTabletDevice;
    }

    public static boolean isTabletDevice() {
        return mTableDevice;
    }

    public static short getFocalLength() {
         return mFocalLength;
    }

    public synchronized  static void setFocalLength(short val) {
        GlobalVariables.mFocalLength = val;
    }

    public static int getLineGap() {
        return mLineGap;
    }

    public synchronized  static void setLineGap(int lg) {
        GlobalVariables.mLineGap = lg;
    }
    
    public static PatientInformation getAssignedPatientInfo() {
    	return GlobalVariables.mPatientInfo;
    }
    
    public synchronized static void setAssignedPatientInfo(PatientInformation val) {
    	GlobalVariables.mPatientInfo = val;
    }

    /**
     * Always returns 15 in image points, since nothing in this class assigns mScaleLength after
     * its initializer.
     */
    public static short getScaleLength() {
        return mScaleLength;
    }
	
}
