/*
 * Loads the bs_frameave native library and declares its single frameave call.
 */
package com.evtador.bshermione.bsalgo;

public class FrameAve{
    static{ System.loadLibrary("bs_frameave"); }
    public FrameAve() { }

    public native byte[] frameave(byte[] input, byte[] aveimage);

}
