/*
 * Pairs two bounded queues of up to 15 bitmaps, one for backgrounds and one for data, and keeps a
 * status code for the pair. Adding sets status 3 once 14 backgrounds are queued, and polling
 * either queue sets status 4 when that queue becomes empty.
 */
package com.obbebex.android.hermione.socket;

import android.graphics.Bitmap;

import com.obbebex.android.hermione.utils.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class ImageDeque {
	public int id;
	private BlockingQueue<Bitmap> bg;
	private BlockingQueue<Bitmap> data;
	private int status = 0; // 0~WRITE_POSSIBLE 1~WRITE_IDLE 2~WRITE_BUSY 3~WRITE_DONE 4~READ_DONE 
	private int cnt = 0;

	private static final long serialVersionUID = 2635677975460081302L;
	public void setId(int _id) {
		id = _id;
	}

	public ImageDeque() {
		bg = new ArrayBlockingQueue<Bitmap>(15);
		data =  new ArrayBlockingQueue<Bitmap>(15);
	}

	public void clear() {
		bg.clear();
		data.clear();
	}

	/**
	 * Null bitmaps are skipped; ArrayBlockingQueue.add throws IllegalStateException when a queue
	 * already holds 15.
	 */
	public void add(Bitmap _bg, Bitmap _data) {
		if (_bg != null)
			bg.add(_bg);
		if (_data != null)
			data.add(_data);
		
		if(bg.size()>=14)
		{
			setStatus(3);
			Log.i("TimeCheck","buffer:"+ id+ " WRITE_DONE");
		}
	}

	public Bitmap getBg() {
		Bitmap bgp = bg.poll();
		if(bg.size() == 0)
		{
			setStatus(4);
			Log.i("TimeCheck","buffer:"+ id+ " READ_DONE");			
		}
		return bgp;
	}

	public Bitmap getData() {
		Bitmap datap= data.poll();
		
		if(data.size() == 0)
		{
			setStatus(4);
			Log.i("TimeCheck","buffer:"+ id+ " READ_DONE");			
		}
		return datap;
	}
	
	/**
	 * Counts queued backgrounds only.
	 */
	public int size() 
	{
		return bg.size();
	}

	public int getStatus() {
		return status;
	}
	public void setStatus(int st)
	{
		status = st;
	}
}
