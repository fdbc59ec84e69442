/*
 * Two separate readings from /proc: total memory through MemInfoReader, and one process's CPU
 * share from /proc/[pid]/stat measured against /proc/stat. Both give 0 when the files can't be
 * read.
 */
package com.simple.simpletool;

import com.simple.optimized.bean.MemInfoReader;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Memory and CPU figures read from /proc.
 */
public class CpuMemoryUtil {

	/**
	 * 系统总内存, in kB (callers divide by 1024 for MB).
	 */
	public static long getmemorypercent() {
		MemInfoReader reader = new MemInfoReader();
		reader.readMemInfo();
		// MemInfoReader gives bytes, and shifting by 10 divides by 1024; for example, 2147483648
		// bytes give 2097152.
		return reader.getTotalSize() >> 10;
	}

	/**
	 * The process's share of all CPU time since boot, in hundredths of a percent (10000 is 100 %).
	 * 0 when /proc/[pid]/stat or /proc/stat can't be read.
	 */
	public int getProcessCpu(int pid) {
		try {
			// /proc/[pid]/stat: utime and stime are fields 14 and 15, counted after the ")" that
			// closes the command name, which may itself hold spaces.
			String stat = readLine("/proc/" + pid + "/stat");
			// The +2 skips the ")" and the space after it, so fields[0] is field 3, and fields[11]
			// and fields[12] are fields 14 and 15.
			String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
			long processTime = Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
			// The first line of /proc/stat: "cpu  user nice system idle ..." in the same ticks.
			String[] cpu = readLine("/proc/stat").trim().split("\\s+");
			long totalTime = 0;
			for (int i = 1; i < cpu.length; i++) {
				totalTime += Long.parseLong(cpu[i]);
			}
			// For example, 50 process ticks against 100000 total give 50 × 10000 / 100000 = 5,
			// that is 0.05 %.
			return totalTime > 0 ? (int) (processTime * 10000 / totalTime) : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	private static String readLine(String path) throws Exception {
		BufferedReader reader = new BufferedReader(new FileReader(path));
		try {
			return reader.readLine();
		} finally {
			reader.close();
		}
	}
}
