/*
 * Reports storage space in bytes for external storage and for the internal data partition, each as
 * block size times block count from StatFs. The two array-returning queries use index 0 for the
 * total and index 1 for the available space. getRomMemroy takes its total from
 * getTotalInternalMemorySize and reads the free blocks itself.
 */
package com.simple.simpletool;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class SystemOptimizeUtil {

	/**
	 * 获取内存卡的存储空间
	 * 
	 * @return 0 总空间, 1 可用空间
	 */
	public long[] getSDCardMemory() {
		long[] result = new long[2];
		// When external storage is not mounted, or StatFs throws, both entries stay 0 from the new
		// array.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// 拿到sdcard 的文件路径
			File path = Environment.getExternalStorageDirectory();
			try {
				StatFs fs = new StatFs(path.getPath());
				long count = fs.getBlockSize();
				long total = fs.getBlockCount();
				long avialble = fs.getAvailableBlocks();
				// For example, with 4096-byte blocks, a count of 1000 blocks gives 4096000 bytes.
				result[0] = total * count;
				result[1] = avialble * count;
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * 获取机身存储空间
	 * 
	 * @return 0 总空间, 1 可用空间
	 */
	public long[] getRomMemroy() {
		long[] result = new long[2];
		result[0] = getTotalInternalMemorySize();

		// 拿到磁盘文件的目录 (Rom) /data
		File path = Environment.getDataDirectory();
		// Unlike the external query, this StatFs call is not wrapped in a try, so a failure
		// reaches the caller.
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks(); // 可用空间
		result[1] = availableBlocks * blockSize;
		return result;
	}

	/**
	 * 获取rom的总内存空间
	 */
	public long getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath()); // path = /data
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount(); // 总的磁盘空间

		return blockSize * totalBlocks;
	}

	public void showNotification(Context ctx, NotificationManager nm,
			String titleL, String titleR, String textL, int icon, int id) {
	}

}
