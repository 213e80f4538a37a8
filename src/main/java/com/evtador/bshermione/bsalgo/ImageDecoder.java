/*
 * Declares JNI entry points whose work is all done in native code, loaded from the bs_hermione
 * library by a static block when the class initializes. The only Java logic is a BnH overload that
 * fixes the debug level, and two static OpenCV wrappers. Each wrapper unwraps its Mat arguments to
 * their native addresses and forwards them, with the other arguments, to a private native method
 * of the same name. Instances hold no fields, so every call goes straight to native code.
 */
package com.evtador.bshermione.bsalgo;

import android.graphics.Bitmap;

import com.obbebex.android.hermione.socket.DicomServerInfo;
import com.obbebex.hermionedroid_s3ph1r0th.SendItem;
import com.obbebex.hermionedroid_s3ph1r0th.WorkItem;

import java.util.ArrayList;

import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;

/**
 * Wrapper between the native jni functions and the java functions.
 */
public class ImageDecoder {
    /**
     * The flgs argument is ignored and nothing is set up per instance; the only setup is the
     * library load in the static block.
     */
    public ImageDecoder(int flgs){
    }

    // same as the native BnH with a fixed debug level of 10
    public byte[] BnH(byte [] cdata, int lines, int samples){
        // lines and samples fill the native ocs and ose parameters in that order, and the native
        // result is returned unchanged.
        byte[] i1 =  BnH(cdata, lines, samples, 10);
        return(i1);

    }

    /**
     * Native methods are bound through JNI, so a missing native symbol shows up as
     * UnsatisfiedLinkError when that method is called, not when the class loads.
     */
    public native byte[] BnH(byte[] cdata, int ocs, int ose, int dbgLev);
    public native int[] setDopplerParams(float angle, float PRF, boolean colar, boolean invert, int index);
    public native void setDrawDoppler(boolean colar);
    public native int[] adjustColorBox(int w);
    public native void moveColorBox(int dx,int dy,int img_width, int img_height);
    public native void dicomInit(int[] gmapin);
    public native void dicomSample(Bitmap bmp, int w, int h);
    public native byte[] decodeImageByteArrayPlasmaNew(int a, Bitmap bmp, int ln, byte[] CDATA,
        int number_of_lines, int number_of_samples, int DepthPixel, boolean samsys, int[] gMap_in,
        int MapOffset, int MapCeiling, boolean gMapFlag, float lgain, float lceil, int dbSize, boolean dual);
    public native void decodeImageByteArrayUnlockBitmap(Bitmap bmp);
    public native void decodeImageGL(byte[] CDATA, int imgguid, float gain, int number_of_lines, int  number_of_samples, int angl, boolean useKY, boolean useLC,
                                     float[] MImage, float[] M_slice_first, float Iheight, float Swidth, int slice_count, boolean dbgflag, boolean center, boolean Flip);
    public native void decodeImageGL2(byte[] CDATA, int imgguid, int frmcnt, float abi, float minMi,
                                      float maxMi, int dwidth, int dheight, boolean kyParam, boolean lcParam, boolean dualParam, boolean falseParam, boolean boxParam
        , float[] MImage, float[] M_slice_first, float theta, float PRF, int STC_Curves, boolean dbgflag, int infoData, int infoColor, int[] gMap_in, boolean useWindTurb, boolean doPersist);
    public native void decodeImageGLjava(byte[] CDATA, int imgguid, int frmcnt, float abi, float minMi,
                                      float maxMi, int dwidth, int dheight, boolean kyParam, boolean lcParam, boolean dualParam, boolean falseParam, boolean boxParam
        , float[] MImage, float[] M_slice_first, float theta, float PRF, int STC_Curves, boolean dbgflag, int infoData,
                                         int infoColor, int[] gMap_in, boolean useWindTurb, boolean doPersist, Bitmap bmp, boolean useWifiDl);
    public native void stepM(byte[] cdata, float[] Mimagein, float[] Mantmp, int ns, int nl, int data_samps, float abi, float minM, float maxM,
                             float dmax, int slice_count, float minA, float maxA, float THR, boolean dualimg, boolean dbgflag);
    public native void setFirstFrame(byte[] CDATA, int frmcnt, int dwidth);
    public native void setADParams( int anisiter, int plusminus, float anis_T, float anis_g, float dataMax, int slice_num);
    public native void setKYUParams(boolean kyParam, int blocksize, int frmcnt, int iterations, float sigma_noise);
    public native void setBIParams(boolean biParam, int frmcnt, int biFactor, float biPos, float biSigma);
    public native void setNLMParams(int windf, int searchf, int kf, int knnf, float biPos, int diff1, int diff2,
                             int simil1, int simil2, float cosalif, int slice_num, int ns, int nl, int data_samps, float maxMi, float minMi, boolean dbgflag);
    public native void updateCdata(byte[] cdata, int ns, int nl, int data_samps, int offset, int length, int dwidth, int dheight,
                             int[] gMap_in, int MapOffset, int MapCeiling, int boxX, int boxY, int boxWidth, int boxHeight, int frmcnt, boolean dbgflag);
    public native String CreateNewDicom(WorkItem wi1, String mac);
    public native void DicomSave(byte[] img, String path, String pname, String StudyID, int ns, int nl, float range, int frmcnt, int pixlType);

    public native SendItem DicomSaveWorkItem(byte[] img, String path, String mac, boolean cbf, int ns, int nl, float range);
    public native void DicomServerInit(DicomServerInfo dsiin);
    public native void DicomServerDestroy();
    public native boolean DicomServerTest();
    public native void glinit(float TGCSTU, float lgainin, float dR, float dL, int nsamples, int nlines);
    public native void glReInit(float TGCSTU, float lgainin, float dR, float dL, int nsamples, int nlines);
    public native void glShutdown();
    public native void initVideo(String curDr);
    public native void writeVideo(byte[] width);
    public native void DicomSaveMultiInit(String path, String ID, float spcx, int frmCnt);
    public native SendItem DicomSaveMultiAdd(byte[] img, int ns, int nl, int frmcnt, float range, String mac, String path);
    public native SendItem DicomSaveMultiFinish(String ID);
    public native boolean DicomSend(String ID);
    public native void rawBitmap(Bitmap bmp, byte[] CDATA, int number_of_lines, int number_of_samples);
    public native byte[] getPixels();
    public native ArrayList<WorkItem> getWorkList();
    public native String setWorkItem(int prio,String patname);

    static {
        // Runs once at class initialization; if the library cannot be found, loadLibrary throws
        // UnsatisfiedLinkError and the class fails to initialize. Its place after the native
        // declarations does not matter, because those are bound only when called.
        System.loadLibrary("bs_hermione");
    }
    /**
     * Takes raw native Mat addresses (nativeObj values) rather than Java objects; callers use the
     * public overload below.
     */
    private static native void segmentMotion(long mhiAddr, long segmaskAddr, long boundingRectsAddr, double timestamp, double segThresh);
    public static void segmentMotion(Mat mhi, Mat segmask, MatOfRect boundingRects, double timestamp, double segThresh) {
        // MatOfRect is a Mat subclass, so this upcast only exposes its nativeObj. Since that same
        // native object is passed, anything the native code stores in it can be read through the
        // caller's boundingRects.
        Mat boundingRectsMat = boundingRects;
        // Only addresses cross into native code, so mhi, segmask and boundingRects must not be
        // released until the call returns.
        segmentMotion(mhi.nativeObj, segmask.nativeObj, boundingRectsMat.nativeObj, timestamp, segThresh);
    }

    private static native void updateMotionHistory(long silhouetteAddr, long mhiAddr, double timestamp, double duration);
    public static void updateMotionHistory(Mat silhouette, Mat mhi, double timestamp, double duration) {
        // Same unwrapping as segmentMotion: silhouette and mhi are passed by native address and
        // must stay alive for the call.
        updateMotionHistory(silhouette.nativeObj, mhi.nativeObj, timestamp, duration);
    }

    /**
     * Empty entry point; running the class only triggers the static library load.
     */
    public static void main(String[] args) {
    }

}
