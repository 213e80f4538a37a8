/*
 * Holds a bounded ring of recent bitmaps, each named by a date-time prefix when it is added, and
 * writes them all out on request into a per-patient folder.
 */
package com.obbebex.android.hermione.utils;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class ImageQueue {
	public static String PATH = "frames";

	private Queue<ImageQueueElement> mImageQueue;

	public ImageQueue(int maxSize) {
		mImageQueue = new ArrayBlockingQueue<ImageQueueElement>(maxSize);
	}
	
	public void addToQueue(Bitmap bmp) throws IOException {
		ImageQueueElement element = new ImageQueueElement();
		element.setBitmap(bmp);
		element.setFilename(Utils.getDateTimePrefix() + ".jpeg");

		// When the queue is full, offer returns false, so the head, which is the oldest element,
		// is removed to make room; with capacity 3, adding a fourth frame evicts the first.
		if(!mImageQueue.offer(element)) {
			// queue full: drop the oldest element
			ImageQueueElement printElement = mImageQueue.poll();
			mImageQueue.add(element);
}
	}

	public void clear(){

	}

	public void saveImages(String patientId) throws IOException {

		String fileName = "/snapshot_video/"+patientId+"/";

		// Iterates from oldest to newest and leaves the queue unchanged.
		Iterator iter = mImageQueue.iterator();
		while (iter.hasNext())
		{
			ImageQueueElement element = (ImageQueueElement) iter.next();

			FileUtils.saveBitmapAsJpeg("",fileName+element.getFilename(),element.getBitmap());

		}

	}

}
