/*
 * Mutable holder for one frame's image bytes and their metadata. The defaults describe a
 * 128-scanline by 1024-sample frame of one-byte samples, so FrameDataSize is 1 × 128 × 1024 =
 * 131072. Fields are set directly, with no checks that sizes, ROI bounds and FrameData agree.
 */
package com.obbebex.android.hermione.socket.packets;

public class FrameData {
	/**
	 * bdata and cdata start as null, and readers must handle a frame that has only one of them.
	 */
	public byte[] bdata = null;
	public byte[] cdata = null;
	public int mi = 0;
	public int ti = 0;
	public int fl = 0;
	public int depth = 0;
	public int tgc1 = 0;
	public int tgc2 = 0;
	public int tgc3 = 0;
	public int tgc4 = 0;
	public int timestamp = 0 ;
	public boolean reverse = false ;
	public int  dr = 0;
	
	public byte FrameType = 0;				//SetFigure.IMG_B
	public byte FrameStart = 1;				//IMG_START=1
	public byte FrameSequence = 0;		//0
	public byte FrameCount = 2;			//IMAGEFRAMECOUNT=2
	public byte ROI_Start_Scanline=0;		//0
	public byte ROI_End_Scanline=127;//127
	public byte ROI_Start_Depth=0;		//0
	public byte ROI_End_Depth=0;			//0
	public byte SteerAngle=0;
	public short FrameNum=0;							//0
	public short ImageHeight=128;					//ImageProcessVars.frameHeight=128;
	public short ImageWidth=1024;						//ImageProcessVars.frameWidth=1024;
	public short ROI_Start_X_Pixel=0;			//0
	public short ROI_Start_Y_Pixel=0;			//0
	public short ROI_End_X_Pixel=127;			//ImageProcessVars.frameHeight-1=127;
	public short ROI_End_Y_Pixel=1023;		//ImageProcessVars.frameWidth-1=1023;
	public short DataWidthSize=1;					//1=byte
	public int FrameTimeStamp=100;				//100
	public int FrameDataSize=131072;				//sizeof(byte)=1*ImageHeight=128*ImageWidth=1024=131072
	public int MeanVelocity=0;
	public byte[] FrameData = null;
	
	public int dataUnit = 4;
	public short Scanlines = 128;
	public short Samples = 1024;

	/**
	 * Returns the stored array itself, so changes made through it show up in this FrameData.
	 */
	public byte[] getCdataBytes() {
		return cdata;
	}

}
