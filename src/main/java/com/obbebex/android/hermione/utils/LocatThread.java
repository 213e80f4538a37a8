/*
 * Dumps the app's current logcat lines into a new timestamped .log file on external storage, then
 * clears the logcat buffer. All the work runs in run(), so each start of the thread takes one
 * snapshot; any exception is printed and the thread ends.
 */
package com.obbebex.android.hermione.utils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocatThread extends Thread {

	Context ctx;

	public LocatThread(Context _ctx){
		ctx = _ctx;
	}

	@Override
	public void run() {
		super.run();
		RandomAccessFile fOutputStream = null;
		Process process = null;
		BufferedReader mReader = null;
		try {
			String dirPath =  Environment.getExternalStorageDirectory().getAbsolutePath()+"/Sonon300c/";
			File filePath = new File(dirPath);
			if(!filePath.exists()){
				filePath.mkdir();
			}

			//语言配置类
			Locale systemLocale = ctx.getResources().getConfiguration().locale;
			//取得当前时间
			Date currentTime = new Date();
			//使用SimpleDateFormat
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", systemLocale);
			//格式化现在时间
			String FileName = df.format(currentTime) + ".log";

			//日志文件
			File fileCacheItem = new File(dirPath + FileName);
			//判断文件不存在，就创建该文件
			fileCacheItem.createNewFile();

			//以读写方式打开文件
			fOutputStream = new RandomAccessFile(fileCacheItem,"rw");
			//从文件开头写入
			fOutputStream.seek(0);

			//创建logcat 进程
			process = Runtime.getRuntime().exec(new String[]{"sh", "-c", "logcat -d |grep com.obbebex."});
			// logcat -d prints the buffer and exits, so readLine reaches null once the grep
			// pipeline finishes; only lines containing the package prefix get through.
			mReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String tempString = "";
			while ((tempString = mReader.readLine()) != null) {
				// getBytes uses the platform default charset, and the newline is written because
				// readLine strips it.
				fOutputStream.write(tempString.getBytes());
				fOutputStream.write("\n".getBytes());
			}

			process.destroy();
			//读取完毕清空LOGCAT的缓存区
			Process clearProcess = Runtime.getRuntime().exec("logcat -c");
			// Waiting makes sure the buffer is cleared before the thread returns.
			clearProcess.waitFor();
			clearProcess.destroy();
			//关闭文件读写流
			fOutputStream.close();
			//关闭进程读写流
			mReader.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block repeats the cleanup so the process and streams are released on the
			// exception path too; closing an already closed stream here has no effect.
			if (process != null) {
				process.destroy();
			}
			closeQuietly(mReader);
			closeQuietly(fOutputStream);
		}


	}

	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
