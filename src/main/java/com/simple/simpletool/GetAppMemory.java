package com.simple.simpletool;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * App存储空间查询类
 */
public class GetAppMemory {

	/**
	 * The context is not kept; every method reads only Environment and StatFs.
	 */
	public GetAppMemory(Context mContext) {

	}

	/*
	 * 判断是否可以使用外部存储
	 */
	public boolean canUseExternalMemory() {
		// Only the exact MEDIA_MOUNTED state counts. Every other state, read-only included, gives
		// false.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/*
	 * 获取内部存储剩余空间.
	 */
	public long getDeviceMemoryFreeSize() {
		long size = -1l;
		// Gets the Application File Directory
		File path = Environment.getDataDirectory();

		// Gets the Block Size and Number of free Blocks
		if (path != null) {
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			size = availableBlocks * blockSize;
		}
		// When there is no data directory, size stays -1 and is clamped to 0, so callers never see
		// a negative value.
		return size < 0l ? 0l : size;
	}

	/*
	 * 获取内部存储总空间
	 */
	public long getDeviceMemoryTotleSize() {
		long size = -1l;
		// Gets the Application File Directory
		File path = Environment.getDataDirectory();
		// Gets the Block Size and Number of total Blocks
		if (path != null) {
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			size = totalBlocks * blockSize;
		}
		return size < 0l ? 0l : size;
	}

	/*
	 * 获取外存卡剩余空间（long型）
	 */
	public long getExternalMemoryAvailableProgress() {
		long size = -1l;
		if (canUseExternalMemory()) {
			File path = getExternalMemoryMoutedPath();
			if (path != null) {
				// Gets the Block Size and Number of free Blocks
				StatFs stat = new StatFs(path.getPath());
				long blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				size = availableBlocks * blockSize;
			}
		}
		// Unlike the other byte-count methods, this returns -1 when nothing is mounted. Callers
		// must handle the negative value.
		return size;

	}

	/*
	 * 获取外存卡剩余空间（String型）
	 */
	public String getExternalMemoryAvailableSize() {
		// Float avoids int overflow past 2 GB but keeps only about 7 significant digits, so large
		// byte counts come out approximate.
		float size = -1l;
		String type = "";
		if (canUseExternalMemory()) {
			File path = getExternalMemoryMoutedPath();
			if (path != null) {
				// Gets the Block Size and Number of free Blocks
				StatFs stat = new StatFs(path.getPath());
				float blockSize = stat.getBlockSize();
				float availableBlocks = stat.getAvailableBlocks();
				size = availableBlocks * blockSize;
			}
		}
		// Picks the largest unit in which the value is at least 1. For example, 3,221,225,472
		// bytes gives "3.00GB". Under 1024 bytes no unit is appended, so 512 bytes gives "512.00".
		if (((size / 1024 / 1024 / 1024) >= 1)) {
			size = (size / 1024 / 1024 / 1024);
			type = "GB";
		} else if ((size / 1024 / 1024) >= 1) {
			size = (size / 1024 / 1024);
			type = "MB";
		} else if ((size / 1024) >= 1) {
			size = (size / 1024);
			type = "KB";
		}
		// With nothing mounted, size is -1, no unit matches and the result is "0.00" with an empty
		// unit.
		BigDecimal data = new BigDecimal(size < 0 ? 0 : size);
		// Two decimals, rounded half-up: 1.456 becomes 1.46.
		data = data.setScale(2, RoundingMode.HALF_UP);
		return data + type;

	}

	/**
	 * Returns null when storage is not mounted, which is why every caller checks for null.
	 */
	public File getExternalMemoryMoutedPath() {
		return canUseExternalMemory() ? Environment
				.getExternalStorageDirectory() : null;
	}

	/*
	 * 获取外存总空间（long型）
	 */
	public long getExternalMemoryTotalProgress() {

		long size = -1l;
		if (canUseExternalMemory()) {
			File path = getExternalMemoryMoutedPath();
			if (path != null) {
				// Gets the Block Size and Number of total Blocks
				StatFs stat = new StatFs(path.getPath());
				long blockSize = stat.getBlockSize();
				long totalBlocks = stat.getBlockCount();
				size = totalBlocks * blockSize;
			}
		}
		// -1 (nothing mounted) is clamped to 0 here, unlike getExternalMemoryAvailableProgress.
		return size < 0l ? 0l : size;
	}

	/*
	 * 获取外存总空间（String型）
	 */

	public String getExternalMemoryTotalSize() {

		float size = -1l;
		String type = "";
		if (canUseExternalMemory()) {
			File path = getExternalMemoryMoutedPath();
			if (path != null) {
				// Gets the Block Size and Number of total Blocks
				StatFs stat = new StatFs(path.getPath());
				float blockSize = stat.getBlockSize();
				float totalBlocks = stat.getBlockCount();
				size = totalBlocks * blockSize;
			}
		}
		if (((size / 1024 / 1024 / 1024) >= 1)) {
			size = (size / 1024 / 1024 / 1024);
			type = "GB";
		} else if ((size / 1024 / 1024) >= 1) {
			size = (size / 1024 / 1024);
			type = "MB";
		} else if ((size / 1024) >= 1) {
			size = (size / 1024);
			type = "KB";
		}

		BigDecimal data = new BigDecimal(size < 0 ? 0 : size);
		data = data.setScale(2, RoundingMode.HALF_UP);
		return data + type;
	}

	/*
	 * 获取内部存储剩余空间（int型）
	 */
	public int getInternalMemoryAvailableProgress() {
		long size = -1;
		// Gets the Application File Directory
		File path = Environment.getDataDirectory();

		// Gets the Block Size and Number of free Blocks
		if (path != null) {
			StatFs stat = new StatFs(path.getPath());
			int blockSize = stat.getBlockSize();
			int availableBlocks = stat.getAvailableBlocks();
			// The cast to long comes before the multiply. 4096 × 1,000,000 = 4,096,000,000 would
			// overflow int.
			size = (long) availableBlocks * blockSize;
		}
		// The threshold here is 2, not 1 as in the String version, and the unit is not returned.
		// So 1.5 GB (1,610,612,736 bytes) gives 1536 in MB. Integer division truncates: 5.9 GB
		// gives 5.
		if ((size / 1024 / 1024 / 1024) >= 2) {
			size = (size / 1024 / 1024 / 1024);
		} else if ((size / 1024 / 1024) >= 2) {
			size = (size / 1024 / 1024);
		} else if ((size / 1024) >= 2) {
			size = (size / 1024);
		}

		// Fits in int after scaling. It is -1 only when there is no data directory.
		return (int) size;
	}

	/*
	 * 获取内部存储剩余空间（String型）
	 */
	public String getInternalMemoryAvailableSize() {
		float size = -1l;
		String type = "";
		// Gets the Application File Directory
		File path = Environment.getDataDirectory();

		// Gets the Block Size and Number of free Blocks
		if (path != null) {
			StatFs stat = new StatFs(path.getPath());
			float blockSize = stat.getBlockSize();
			float availableBlocks = stat.getAvailableBlocks();
			size = availableBlocks * blockSize;
		}
		if (((size / 1024 / 1024 / 1024) >= 1)) {
			size = (size / 1024 / 1024 / 1024);
			type = "GB";
		} else if ((size / 1024 / 1024) >= 1) {
			size = (size / 1024 / 1024);
			type = "MB";
		} else if ((size / 1024) >= 1) {
			size = (size / 1024);
			type = "KB";
		}
		BigDecimal data = new BigDecimal(size < 0 ? 0 : size);
		data = data.setScale(2, RoundingMode.HALF_UP);
		return data + type;
	}

	/*
	 * 获取内部存储总空间(int型)
	 */
	public int getInternalMemoryTotalProgress() {
		long size = -1;
		// Gets the Application File Directory
		File path = Environment.getDataDirectory();
		// Gets the Block Size and Number of total Blocks
		if (path != null) {
			StatFs stat = new StatFs(path.getPath());
			int blockSize = stat.getBlockSize();
			int totalBlocks = stat.getBlockCount();
			size = (long) totalBlocks * blockSize;
		}
		// Same scaling as getInternalMemoryAvailableProgress: the unit changes once the value
		// reaches 2, and the unit is not returned.
		if ((size / 1024 / 1024 / 1024) >= 2) {
			size = (size / 1024 / 1024 / 1024);
		} else if ((size / 1024 / 1024) >= 2) {
			size = (size / 1024 / 1024);
		} else if ((size / 1024) >= 2) {
			size = (size / 1024);
		}

		return (int) size;
	}

	/*
	 * 获取内部存储总空间(String型)
	 */
	public String getInternalMemoryTotalSize() {
		float size = -1l;
		String type = "";
		// Gets the Application File Directory
		File path = Environment.getDataDirectory();
		// Gets the Block Size and Number of total Blocks
		if (path != null) {
			StatFs stat = new StatFs(path.getPath());
			float blockSize = stat.getBlockSize();
			float totalBlocks = stat.getBlockCount();
			size = totalBlocks * blockSize;
		}
		if (((size / 1024 / 1024 / 1024) >= 1)) {
			size = (size / 1024 / 1024 / 1024);
			type = "GB";
		} else if ((size / 1024 / 1024) >= 1) {
			size = (size / 1024 / 1024);
			type = "MB";
		} else if ((size / 1024) >= 1) {
			size = (size / 1024);
			type = "KB";
		}
		BigDecimal data = new BigDecimal(size < 0 ? 0 : size);
		data = data.setScale(2, RoundingMode.HALF_UP);
		return data + type;

	}

}
