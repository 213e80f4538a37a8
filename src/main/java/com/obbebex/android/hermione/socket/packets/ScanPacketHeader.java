/*
 * Parses an 18-byte scan header into the total packet size (bytes 8 to 11), frame number (12 to
 * 13) and frame size (14 to 17). Each slice is passed through Utils.reverse before it is
 * converted.
 */
package com.obbebex.android.hermione.socket.packets;

import com.obbebex.android.hermione.utils.Utils;

import java.util.Arrays;

public class ScanPacketHeader {
	/**
	 * 2+2+2+2+4+2+2+2 = 18 bytes, the same length the constructor requires.
	 */
	final public byte[] headerSignature = {
		(byte) 0x48, (byte) 0x43, /* identifier */
		0x00, 0x01, /* protocol version */
		0x02, 0x00, /* target id */
		0x00, 0x01, /* packet type */
		0x06, 0x00, 0x02, 0x00, /* body size */
		0x01, 0x00, /* Frame Type Image Data */
		0x00, 0x00, /* Frame Number */
		0x02, 0x00, /* Frame Total Count */
	};
	public int totalPacketSize = 0;
	public short frameNumber = 0; 
	public int frameSize = 0;

	public ScanPacketHeader(byte[] data) {
		// Any other length returns at once, leaving all three fields at 0.
		if (data.length != 18) {
			return ;
		}

		byte[] bTotalPacketSize = Arrays.copyOfRange(data, 8, 12);
		bTotalPacketSize = Utils.reverse(bTotalPacketSize);
		this.totalPacketSize = Utils.byteArrayToInt(bTotalPacketSize);
		
		// copyOfRange's end index is exclusive, so 12 to 14 takes two bytes and 14 to 18 takes
		// four.
		byte[] bFrameNumber = Arrays.copyOfRange(data, 12, 14);
		bFrameNumber = Utils.reverse(bFrameNumber);
		this.frameNumber = Utils.byteArrayToShort(bFrameNumber);
		
		byte[] bFrameSize = Arrays.copyOfRange(data, 14, 18);
		bFrameSize = Utils.reverse(bFrameSize);
		this.frameSize = Utils.byteArrayToInt(bFrameSize);
		
	}
}
