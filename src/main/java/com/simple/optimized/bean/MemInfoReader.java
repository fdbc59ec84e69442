/*
 * readMemInfo must be called before the getters. It scans every line and keeps the three matching
 * ones, so the getters hold whatever the last call found.
 */
package com.simple.optimized.bean;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Reads /proc/meminfo. Its figures are in kB; the getters give bytes, 0 when unreadable.
 */
public class MemInfoReader {
	private long mTotalSize;
	private long mFreeSize;
	private long mCachedSize;

	/**
	 * Any failure, including a line extractBytes can't parse, is caught here; values read before
	 * it are kept, and the rest keep their earlier values.
	 */
	public void readMemInfo() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("MemTotal:")) {
						mTotalSize = extractBytes(line);
					} else if (line.startsWith("MemFree:")) {
						mFreeSize = extractBytes(line);
					} else if (line.startsWith("Cached:")) {
						mCachedSize = extractBytes(line);
					}
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** "MemFree:   123456 kB" gives 123456 × 1024. */
	private static long extractBytes(String line) {
		String[] parts = line.trim().split("\\s+");
		return Long.parseLong(parts[1]) * 1024;
	}

	public long getTotalSize() {
		return mTotalSize;
	}

	public long getFreeSize() {
		return mFreeSize;
	}

	public long getCachedSize() {
		return mCachedSize;
	}
}
