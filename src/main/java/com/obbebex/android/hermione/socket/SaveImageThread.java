/*
 * Writes the raw bytes given at construction on its own thread, into a new file in the snapshot
 * video folder with a generated unique name and a .jpeg extension. Any exception goes to the
 * listener's exceptionWhileProcessingThePacket.
 */
package com.obbebex.android.hermione.socket;

import com.obbebex.android.hermione.GlobalVariables;
import com.obbebex.android.hermione.utils.FileUtils;

public class SaveImageThread extends Thread {

	private byte[] mRawData;
	private DataPacketListener mImagePacketListener;

	public SaveImageThread(DataPacketListener packetListener, byte[] rawData) {
		this.mImagePacketListener = packetListener;
		this.mRawData = rawData;
	}

	@Override
	public void run() {

		try {
			String sdPath = GlobalVariables.getSnapshotVideoPath();

			String uniqueID = FileUtils.generateUniqueID() + ".jpeg"; // jpeg
																			// file
																			// extension

			FileUtils.saveBytes(sdPath, uniqueID, mRawData);

		} catch (Exception e) {
			mImagePacketListener.exceptionWhileProcessingThePacket(e);
		}
	}
}
