/*
 * Shows RAM and storage usage and, on a button press, clears app caches and kills background
 * processes. While the fragment is resumed, a polling thread recomputes the four RAM/ROM fields
 * every three seconds and posts message 0x0a to mHandler, which redraws the progress bars and
 * labels. The button schedules a cache-clearing task and then a process-killing task on one Timer,
 * whose single thread runs them in that order. Those tasks and the package-size callbacks update
 * processCount and totalCacheSize and post MSG_REFRESH_TOAST, so the handler rewrites one shared
 * toast. The handler runs on the looper of the thread that built the fragment.
 */
package com.simple.optimized.card;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.simple.optimized.R;
import com.simple.optimized.bean.MemInfoReader;
import com.simple.simpletool.CpuMemoryUtil;
import com.simple.simpletool.SystemOptimizeUtil;
import com.simple.widget.CirclePersentView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class SystemCard extends Fragment {

	private SystemOptimizeUtil systemoptimizeUtil;
	private CirclePersentView sdView;
	private CirclePersentView cpuView;
	private ProgressBar pbRam;
	private ProgressBar pbRom;
	private TextView tvRamTotle;
	private TextView tvRamUseable;
	private TextView tvRomTotle;
	private TextView tvRomUseable;
	private ActivityManager activitymanager;
	/**
	 * Available-to-total ratios, recomputed on each poll.
	 */
	private float ramAngle;
	private float romAngle;
	private Button btnClear;

	private long totalCacheSize = 0;
	private int processCount = 0;
	private PackageManager mPackageManager = null;
	private String[] formats;

	private Toast mToast;
	/**
	 * Index into the clear_set string array; that entry formats the toast with the process count,
	 * cache size and free RAM.
	 */
	private int clear_set_index = 3;
	private TimerTask mClearCacheTask;
	private TimerTask mKillProcessTask;
	private Timer mTimer = new Timer();

	/**
	 * Written by the polling thread and read by the handler, which divides each by 1024 to label
	 * megabytes.
	 */
	private long ramTotal;
	private long ramAvail;
	private long romTotal;
	private long romAvail;
	
	/**
	 * Set in onResume and cleared in onPause. The polling loop checks it and that it is still the
	 * current thread before each pass, so an old thread stops after its current sleep.
	 */
	private volatile boolean isRamDataThreadRun;
	private volatile Thread mRamDataThread;

	public static SystemCard newInstance() {
		SystemCard fragment = new SystemCard();
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		systemoptimizeUtil = new SystemOptimizeUtil();
		activitymanager = (ActivityManager) getActivity().getSystemService(
				Context.ACTIVITY_SERVICE);
		formats = getActivity().getResources().getStringArray(
				R.array.clear_set);
		mPackageManager = getActivity().getPackageManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.system_system_optimize, null);
		initAllView(root);
		initProgressView(root);
		return root;
	}

	public void initAllView(View root) {

		sdView = (CirclePersentView) root.findViewById(R.id.sd_view);
		cpuView = (CirclePersentView) root.findViewById(R.id.cpu_view);
		btnClear = (Button) root.findViewById(R.id.btn_optimize);

		sdView.setType(CirclePersentView.TYPE_SDCARD);
		cpuView.setType(CirclePersentView.TYPE_CPU);

		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Made before the tasks are scheduled, because the handler calls setText on it
					// for every refresh message.
					if (mToast == null)
						mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
					// Both tasks share one Timer thread, so cache clearing finishes before process
					// killing starts.
					clearCacheSchedule(); // 清除缓存
					killProcessSchedule(); // 关闭进程
				} catch (Exception e) {
				}
			}
		});
	}

	public void initProgressView(View root) {
		pbRam = (ProgressBar) root.findViewById(R.id.pb_ram);
		pbRom = (ProgressBar) root.findViewById(R.id.pb_rom);
		tvRamTotle = (TextView) root.findViewById(R.id.tv_ram_totle);
		tvRamUseable = (TextView) root.findViewById(R.id.tv_ram_useable);
		tvRomTotle = (TextView) root.findViewById(R.id.tv_rom_totle);
		tvRomUseable = (TextView) root.findViewById(R.id.tv_rom_useable);
	}

	/**
	 * 初始化内存的数值
	 */
	private void initRamData() {
		final ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
		activitymanager.getMemoryInfo(outInfo);
		ramTotal = CpuMemoryUtil.getmemorypercent();
		ramAvail = outInfo.availMem;
		// availMem is in bytes, and shifting by 10 gives KiB: 2,147,483,648 >> 10 = 2,097,152.
		ramAvail = ramAvail >> 10;
		// The float cast keeps integer division from giving 0, e.g. 2,097,152 / 4,194,304 = 0.5.
		ramAngle = (float) ramAvail / ramTotal;
	}

	/**
	 * 初始化ROM的数值
	 */
	private void initRomData() {
		romTotal = systemoptimizeUtil.getRomMemroy()[0];
		romAvail = systemoptimizeUtil.getRomMemroy()[1];
		// Divides both by 1024; the handler divides again by 1024 for its MB labels.
		romTotal = romTotal >> 10;
		romAvail = romAvail >> 10;
		romAngle = (float) romAvail / romTotal;
	}

	@Override
	public void onPause() {
		super.onPause();
		isRamDataThreadRun = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the timer's thread; a new fragment makes its own timer.
		mTimer.cancel();
	}

	@Override
	public void onResume() {
		super.onResume();
		isRamDataThreadRun = true;
		// Every resume starts a new polling thread. It replaces the previous one, which leaves its
		// loop.
		mRamDataThread = new RamDataThread();
		mRamDataThread.start();
	}
	
	class RamDataThread extends Thread {
		@Override
		public void run() {
			super.run();
			// Exits when the fragment is paused or when onResume has replaced this thread with a
			// newer one. The identity check keeps two threads from polling together after a quick
			// pause and resume.
			while(isRamDataThreadRun && mRamDataThread == this) {
				initData();
				// 10 is 0x0a, the handler's redraw case: values are read off the main thread and
				// applied on the handler's thread.
				mHandler.sendEmptyMessage(10);
				try {
					sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void initData() {
		initRamData();
		initRomData();
	}

	/** 添加清理缓存任务 */
	private void clearCacheSchedule() {
		// cancel only stops a task that has not run yet. A new TimerTask is built each time
		// because one instance cannot be scheduled twice.
		if (mClearCacheTask != null) {
			mClearCacheTask.cancel();
		}
		mClearCacheTask = new ClearCacheTask();
		mTimer.schedule(mClearCacheTask, 0);
	}

	/** 添加关闭进程任务 */
	private void killProcessSchedule() {
		if (mKillProcessTask != null) {
			mKillProcessTask.cancel();
		}
		mKillProcessTask = new KillProcessTask();
		mTimer.schedule(mKillProcessTask, 0);
	}

	class ClearCacheTask extends TimerTask {
		@Override
		public void run() {

			try {
				clearCache();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	class KillProcessTask extends TimerTask {
		@Override
		public void run() {
			try {
				killBackgroundProcess();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** 关闭运行中的进程 */
	private void killBackgroundProcess() {
		// Reset so the toast counts only this run.
		processCount = 0;
		ActivityManager am = (ActivityManager) getActivity()
				.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			if (info == null || info.processName == null
					|| info.processName.length() <= 0)
				continue;
			String pkgName = info.processName;
			// Core system processes and names with the given prefix are skipped and never reach
			// killprocess.
			if ("system".equals(pkgName)
					|| "android.process.media".equals(pkgName)) {
				continue;
			}
			if ("android.process.acore".equals(pkgName)
					|| "com.android.phone".equals(pkgName)) {
				continue;
			}
			if (pkgName.startsWith("com.lefter")) {
				continue;
			}
			killprocess(pkgName);
			processCount++;
			// One toast refresh per killed process, so the shown count climbs as the loop runs.
			mHandler.sendEmptyMessage(MSG_REFRESH_TOAST);
		}
	}

	@SuppressLint("NewApi")
	private void killprocess(String pkgName) {
		// Above API level 7 (ECLAIR_MR1), or for the named package, it kills through
		// killBackgroundProcesses; otherwise it uses restartPackage.
		if (pkgName.equals("com.adcall.activity")
				|| Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			try {
				Method method = activitymanager.getClass().getMethod(
						"killBackgroundProcesses", String.class);
				method.invoke(activitymanager, pkgName);
				activitymanager.killBackgroundProcesses(pkgName);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			activitymanager.restartPackage(pkgName);
		}
	}

	/** 清理缓存 */
	private void clearCache() {
		// Reset so the toast reflects only this run. The per-package callbacks add to it
		// asynchronously, possibly while freeStorageAndNotify is already running.
		totalCacheSize = 0;
		queryToatalCache();

		try {
			if (mPackageManager == null) {
				mPackageManager = getActivity().getPackageManager();
			}
			// Hidden method reached by reflection; any failure is logged and the clearing step is
			// skipped.
			Method mMethodFreeStorageAndNotify = mPackageManager.getClass()
					.getMethod("freeStorageAndNotify", long.class,
							IPackageDataObserver.class);
			// Requests as much free space as the data partition's whole size.
			Long mFreeStorageSize = Long.valueOf(getDataDirectorySize());
			mMethodFreeStorageAndNotify.invoke(mPackageManager,
					mFreeStorageSize, new IPackageDataObserver.Stub() {
						@Override
						public void onRemoveCompleted(String packageName,
								boolean succeeded) throws RemoteException {
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Size in bytes of the data partition, block count times block size, or 0 if there is no path.
	 * For example, 3,000,000 blocks of 4,096 bytes give 12,288,000,000; both locals are long, so
	 * the product does not overflow an int.
	 */
	private long getDataDirectorySize() {
		File path = Environment.getDataDirectory();
		long dirSize;
		if (null == path) {
			dirSize = 0;
		} else {
			String mPath = path.getPath();
			StatFs stat = new StatFs(mPath);
			long blockSize = stat.getBlockSize();
			long allBlocks = stat.getBlockCount();
			dirSize = allBlocks * blockSize;
		}
		return dirSize;
	}

	private void queryToatalCache() {
		if (mPackageManager == null) {
			mPackageManager = getActivity().getPackageManager();
		}
		List<ApplicationInfo> applicationInfos = mPackageManager
				.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES
						| PackageManager.GET_ACTIVITIES);
		String pkgName;
		for (ApplicationInfo applicationInfo : applicationInfos) {
			pkgName = applicationInfo.packageName;
			// A failure for one package is logged and the loop goes on to the next.
			try {
				queryPkgCacheSize(pkgName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts an asynchronous size query whose result arrives in mStatsObserver, not here. Empty
	 * names are ignored, and reflection failures are logged and rethrown.
	 */
	private void queryPkgCacheSize(String pkgName) throws Exception {
		if (TextUtils.isEmpty(pkgName))
			return;
		if (mPackageManager == null) {
			mPackageManager = getActivity().getPackageManager();
		}
		try {
			// getMethod also finds the method where the class inherits it.
			Method mMethodGetPackageSizeInfo = mPackageManager.getClass()
					.getMethod("getPackageSizeInfo", String.class,
							IPackageStatsObserver.class);
			mMethodGetPackageSizeInfo.invoke(mPackageManager, pkgName,
					mStatsObserver);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	/**
	 * Called once per queried package on a binder thread, adding that package's cache bytes to
	 * totalCacheSize.
	 */
	private IPackageStatsObserver.Stub mStatsObserver = new IPackageStatsObserver.Stub() {
		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
				throws RemoteException {
			long tmpSize = totalCacheSize;
			totalCacheSize += pStats.cacheSize;
			// Posts a refresh only when the total grew, so packages with no cache don't re-show
			// the toast.
			if (tmpSize != totalCacheSize) {
				mHandler.sendEmptyMessage(MSG_REFRESH_TOAST);
			}
		}
	};

	private long getRamFreeMemSize() {
		MemInfoReader miReader = new MemInfoReader();
		miReader.readMemInfo();
		// The free RAM in the toast is free plus cached memory as reported by MemInfoReader.
		return miReader.getFreeSize() + miReader.getCachedSize();
	}

	private final int MSG_REFRESH_TOAST = 0x08;

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_TOAST:
				try {
					// The format gets an int count and two strings; convertStorage turns the sizes
					// into labels.
					String mText = String.format(formats[clear_set_index],
							processCount, convertStorage(totalCacheSize),
							convertStorage(getRamFreeMemSize()));
					mToast.setText(mText);
					mToast.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 0x0a:
				try {
					// The bar's max is the total and its progress is the used part, total minus
					// available. Total 4,194,304 and available 2,097,152 show half full, labelled
					// 4096MB and 2048MB.
					pbRam.setMax((int) ramTotal);
					pbRam.setProgress((int) (ramTotal - ramAvail));
					tvRamTotle.setText(getActivity().getString(
							R.string.manage_system_total)
							+ (int) ramTotal / 1024 + "MB");
					tvRamUseable.setText(getActivity().getString(
							R.string.manage_system_avail)
							+ (int) ramAvail / 1024 + "MB");

					pbRom.setMax((int) romTotal);
					pbRom.setProgress((int) (romTotal - romAvail));
					tvRomTotle.setText(getResources().getString(
							R.string.manage_system_total)
							+ (int) romTotal / 1024 + "MB");
					tvRomUseable.setText(getActivity().getString(
							R.string.manage_system_avail)
							+ (int) romAvail / 1024 + "MB");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Picks the largest unit the size reaches and shows one decimal, dropping it above 100 for MB
	 * and KB. 1,572,864 gives 1.5 MB, 157,286,400 gives 150 MB and 512 gives 512 B. Negative sizes
	 * fall through to the byte case.
	 */
	public static String convertStorage(long size) {
		long kb = 1024;
		long mb = kb * 1024;
		long gb = mb * 1024;

		if (size >= gb) {
			return String.format("%.1f GB", (float) size / gb);
		} else if (size >= mb) {
			float f = (float) size / mb;
			return String.format(f > 100 ? "%.0f MB" : "%.1f MB", f);
		} else if (size >= kb) {
			float f = (float) size / kb;
			return String.format(f > 100 ? "%.0f KB" : "%.1f KB", f);
		} else
			return String.format("%d B", size);
	}
}
