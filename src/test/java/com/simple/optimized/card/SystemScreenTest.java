/*
 * Drives the three-tab system screen of MainActivity (optimize, kill processes, clear cache) under
 * Robolectric, plus the storage formatter, /proc readers and important-process filter behind it.
 * setUp installs a fixed set of test packages, running processes, memory and data-partition
 * figures. The FreeStoragePm shadow records free-storage requests and can hold app-list loading on
 * a latch. Background loads post back to the main looper, so tests poll with await() and idle(),
 * and on the cache tab wait for the loading dialog to close. The activity controller is kept in a
 * field so tearDown can destroy whatever start() created.
 */
package com.simple.optimized.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidlord.optimizationbox.managesystem.bean.BasicProcessBean;
import com.simple.optimized.MainActivity;
import com.simple.optimized.R;
import com.simple.optimized.bean.MemInfoReader;
import com.simple.simpletool.CpuMemoryUtil;
import com.simple.simpletool.ImportPreference;
import com.simple.simpletool.ImportantProcessUtil;
import com.simple.simpletool.ProcessUtil;
import com.simple.widget.ShanxueFloatTab;
import com.simple.widget.ShanxueViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemScreenTest.FreeStoragePm.class)
public class SystemScreenTest {
	/**
	 * A long, so products such as 1024 * MB use long arithmetic.
	 */
	private static final long MB = 1 << 20;
	private Context app;
	private PackageManager pm;
	private ActivityManager am;
	/**
	 * Set by start(). A test that destroys the activity itself sets it to null so tearDown does
	 * not destroy it twice.
	 */
	private ActivityController<MainActivity> controller;

	/**
	 * Replaces two package-manager calls for every test in this class. Free-storage requests are
	 * recorded and never reach an observer, and app-list queries can be held back.
	 */
	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class FreeStoragePm extends ShadowApplicationPackageManager {
		/**
		 * Sizes passed to freeStorageAndNotify, in call order. It is a copy-on-write list because
		 * calls may come from a loader thread while the test reads it.
		 */
		static final List<Long> freed = new CopyOnWriteArrayList<Long>();
		/** When set, app lists wait for it to open. */
		static volatile CountDownLatch gate;

		@Implementation
		protected void freeStorageAndNotify(long size, IPackageDataObserver observer) {
			freed.add(size);
		}

		@Implementation
		protected List<ApplicationInfo> getInstalledApplications(int flags) {
			try {
				if (gate != null) gate.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			return super.getInstalledApplications(flags);
		}
	}

	@Before
	public void setUp() {
		ImportantProcessUtil.listmainvalue = null;
		FreeStoragePm.freed.clear();
		FreeStoragePm.gate = null;
		app = RuntimeEnvironment.getApplication();
		pm = app.getPackageManager();
		am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		pkg("com.t.alpha", "Alpha", 0, 3 * MB);
		pkg("com.t.beta", "Beta", 0, 0);
		pkg("com.t.delta", new SpannableString("Delta"), ApplicationInfo.FLAG_EXTERNAL_STORAGE, 3 * MB / 2);
		pkg("com.t.gamma", "Gamma", ApplicationInfo.FLAG_SYSTEM, 5 * MB);
		ApplicationInfo widget = pkg("com.t.widget", "Widget", 0, 0);
		ActivityInfo receiver = new ActivityInfo();
		receiver.packageName = receiver.processName = "com.t.widget";
		receiver.name = "com.t.widget.Provider";
		receiver.applicationInfo = widget;
		shadowOf(pm).addOrUpdateReceiver(receiver);
		shadowOf(pm).addIntentFilterForReceiver(new ComponentName(receiver.packageName, receiver.name),
				new IntentFilter("android.appwidget.action.APPWIDGET_UPDATE"));
		// Alpha, beta and widget run by default; tests that need another set call processes()
		// again.
		processes("com.t.alpha", "com.t.beta", "com.t.widget");
		ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
		mem.availMem = 512 * MB;
		shadowOf(am).setMemoryInfo(mem);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 65536, 65536);
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/** Optimize tab: RAM/ROM figures and bars, and the optimize button's toast counts killed processes and cache. */
	@Test
	public void optimizeTabShowsFiguresAndOptimizes() throws Exception {
		// Adds a process named system, whose package list is android.
		processes("com.t.alpha", "com.t.beta", "com.t.widget", "system");
		MainActivity activity = start();
		View page = page(activity, 0);
		TextView ramTotal = (TextView) page.findViewById(R.id.tv_ram_totle);
		// The figures are filled after a background load, so the test waits until the total has
		// text.
		await(() -> ramTotal.getText().length() > 0);
		// Total RAM comes from the host's /proc/meminfo, so the expected text is computed from it:
		// kB divided by 1024 gives MB.
		long totalKb = procMemInfo("MemTotal:");
		String total = activity.getString(R.string.manage_system_total);
		String free = activity.getString(R.string.manage_system_avail);
		assertEquals(total + totalKb / 1024 + "MB", ramTotal.getText().toString());
		assertEquals(free + "512MB", text(page, R.id.tv_ram_useable));
		assertEquals(total + "1024MB", text(page, R.id.tv_rom_totle));
		assertEquals(free + "256MB", text(page, R.id.tv_rom_useable));
		ProgressBar ram = (ProgressBar) page.findViewById(R.id.pb_ram);
		ProgressBar rom = (ProgressBar) page.findViewById(R.id.pb_rom);
		// The RAM bar counts kB: its maximum is the total and its progress the used part, total
		// minus 512 MB (524288 kB). The ROM bar is 1048576 kB with 786432 kB used.
		assertEquals((int) totalKb, ram.getMax());
		assertEquals((int) (totalKb - 512 * 1024), ram.getProgress());
		assertEquals(1024 * 1024, rom.getMax());
		assertEquals(768 * 1024, rom.getProgress());

		page.findViewById(R.id.btn_optimize).performClick();
		// 9.5 MB is the cache of alpha (3 MB), delta (1.5 MB) and the system app gamma (5 MB).
		// Three of the four processes are counted as closed.
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
				.startsWith("3 processes closed, 9.5 MB cache cleared, "));
		// Exactly one free request is made, of 1024 MB, the size of the data partition.
		assertEquals(Arrays.asList(1024 * MB), FreeStoragePm.freed);
		// The shadow keeps the last package passed to killBackgroundProcesses, so widget was
		// killed last: this path does not spare the widget process.
		assertEquals("com.t.widget", shadowOf(am).getBackgroundPackage());
	}

	/** Kill tab: lists processes minus important ones, kills the checked one, toasts the count and reloads. */
	@Test
	public void killTabKillsCheckedProcesses() throws Exception {
		MainActivity activity = start();
		tap(activity, 1);
		View page = page(activity, 1);
		ListView list = (ListView) page.findViewById(R.id.kill_list);
		// Widget is left out as important, leaving alpha and beta in process order.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Alpha", rowText(list, 0, R.id.applicationname));
		assertEquals("Beta", rowText(list, 1, R.id.applicationname));

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Alpha is dropped from the running set before the kill, so the reload afterwards sees it
		// gone.
		processes("com.t.beta", "com.t.widget");
		page.findViewById(R.id.onekey_kills).performClick();
		idle();
		assertEquals("com.t.alpha", shadowOf(am).getBackgroundPackage());
		View toast = ShadowToast.getLatestToast().getView();
		assertEquals("1 processes closed", text(toast, R.id.listappkill));
		// Available memory is still 512 MB, so 0 B is recovered.
		assertEquals("Free memory: 512 MB", text(toast, R.id.memory_free));
		assertEquals("Recovered: 0 B", text(toast, R.id.memory_recovered));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Beta", rowText(list, 0, R.id.applicationname));
		// The reloaded row starts unchecked.
		assertFalse(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.check)).isChecked());
	}

	/** Cache tab: lists exactly the user apps with cache and their sizes; clear asks the system to free storage,
	 * a clear that leaves no cache empties the list and its selection, and a refresh lists apps with cache again;
	 * a load that ends after the screen is gone is dropped. */
	@Test
	public void cacheTabListsAppsWithCacheAndClears() throws Exception {
		MainActivity activity = start();
		tap(activity, 2);
		View page = page(activity, 2);
		ListView list = (ListView) page.findViewById(R.id.cache_list);
		// Only alpha and delta qualify: beta has no cache and gamma is a system app.
		assertEquals("2 apps hold cache", text(page, R.id.cache_tip));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Alpha", rowText(list, 0, R.id.appName));
		assertEquals(Formatter.formatFileSize(app, 3 * MB), rowText(list, 0, R.id.appSize));
		assertEquals("On phone", rowText(list, 0, R.id.appLocation));
		assertEquals("Delta", rowText(list, 1, R.id.appName));
		assertEquals(Formatter.formatFileSize(app, 3 * MB / 2), rowText(list, 1, R.id.appSize));
		assertEquals("On SD card", rowText(list, 1, R.id.appLocation));

		// Checks delta, then sets both caches to 0 so the reload after clearing finds none.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		pkg("com.t.alpha", "Alpha", 0, 0);
		pkg("com.t.delta", "Delta", ApplicationInfo.FLAG_EXTERNAL_STORAGE, 0);
		page.findViewById(R.id.historyClear).performClick();
		// One request, of 1024 MB minus one byte.
		assertEquals(Arrays.asList(1024 * MB - 1), FreeStoragePm.freed);
		awaitLoaded();
		assertEquals("No app holds cache", text(page, R.id.cache_tip));
		assertEquals(0, list.getCount());
		// Scrolling the empty list must create no row views.
		list.scrollListBy(300);
		idle();
		assertEquals(0, list.getChildCount());
		// With the list and its selection empty, a second clear makes no new free request.
		page.findViewById(R.id.historyClear).performClick();
		awaitLoaded();
		assertEquals(1, FreeStoragePm.freed.size());

		pkg("com.t.alpha", "Alpha", 0, 3 * MB);
		page.findViewById(R.id.re_fresh).performClick();
		awaitLoaded();
		assertEquals("1 apps hold cache", text(page, R.id.cache_tip));
		assertEquals(1, list.getCount());
		assertEquals("Alpha", rowText(list, 0, R.id.appName));

		// Holds the next load inside getInstalledApplications, destroys the activity, then lets
		// the load finish. Idling for half a second of real time lets the load's result arrive
		// after the screen is gone; the test passes if nothing throws.
		FreeStoragePm.gate = new CountDownLatch(1);
		page.findViewById(R.id.re_fresh).performClick();
		controller.pause().stop().destroy();
		// Set to null so tearDown skips the activity already destroyed.
		controller = null;
		FreeStoragePm.gate.countDown();
		for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
		}
	}

	/** Tapping a tab of the strip shows that tab's page and marks the tab. */
	@Test
	public void tappingTabShowsItsPage() throws Exception {
		MainActivity activity = start();
		ShanxueViewPager pager = (ShanxueViewPager) activity.findViewById(R.id.tabpager);
		ShanxueFloatTab tabs = (ShanxueFloatTab) activity.findViewById(R.id.float_tabs);
		assertEquals("Optimize", ((TextView) tabs.getChildAt(0)).getText().toString());
		Class<?>[] pages = { SystemCard.class, KillProCard.class, ClearCacheCard.class };
		// Tabs are tapped out of order, 2, 1, 0, so each check follows a real page change.
		for (int i : new int[] { 2, 1, 0 }) {
			tap(activity, i);
			assertEquals(i, pager.getCurrentItem());
			for (int t = 0; t < 3; t++) {
				assertEquals(t == i, tabs.getChildAt(t).isSelected());
			}
			// The pager's fragments carry the tag android:switcher:<pager id>:<position> in the
			// child manager of the content_frame fragment.
			Fragment shown = fragment(activity, i);
			assertTrue(pages[i].isInstance(shown));
			assertTrue(shown.getView().getParent() == pager);
		}
	}

	/** convertStorage: units step at 1024, one decimal up to 100 of a unit, none above. */
	@Test
	public void convertStorageUnitsAndDecimals() {
		// At the boundary, 1023 stays in bytes and 1024 becomes 1.0 KB. A value of 100 in a unit
		// still has one decimal; 150 has none.
		assertEquals("1023 B", SystemCard.convertStorage(1023));
		assertEquals("1.0 KB", SystemCard.convertStorage(1024));
		assertEquals("100.0 KB", SystemCard.convertStorage(100 * 1024));
		assertEquals("150 KB", SystemCard.convertStorage(150 * 1024));
		assertEquals("50.0 MB", SystemCard.convertStorage(50 * MB));
		assertEquals("150 MB", SystemCard.convertStorage(150 * MB));
		assertEquals("1.5 GB", SystemCard.convertStorage(1536 * MB));
	}

	/** /proc parsing: meminfo figures in bytes, total RAM in kB, CPU share in 0..10000 and 0 for no process. */
	@Test
	public void procFiguresParsed() throws Exception {
		// readMemInfo must run before the getters are read.
		MemInfoReader reader = new MemInfoReader();
		reader.readMemInfo();
		long totalKb = procMemInfo("MemTotal:");
		assertEquals(totalKb * 1024, reader.getTotalSize());
		assertEquals(totalKb, CpuMemoryUtil.getmemorypercent());
		// Free and cached memory change between the two reads, so they may differ by an eighth of
		// total RAM, totalKb * 128 bytes.
		assertNear(procMemInfo("MemFree:") * 1024, reader.getFreeSize(), totalKb * 128);
		assertNear(procMemInfo("Cached:") * 1024, reader.getCachedSize(), totalKb * 128);
		// Both are kB figures multiplied by 1024.
		assertTrue(reader.getFreeSize() % 1024 == 0 && reader.getCachedSize() % 1024 == 0);

		// /proc/self resolves to this JVM's own pid directory, whose name is the pid.
		int pid = Integer.parseInt(new File("/proc/self").getCanonicalFile().getName());
		int cpu = new CpuMemoryUtil().getProcessCpu(pid);
		assertTrue(String.valueOf(cpu), cpu >= 0 && cpu <= 10000);
		// A pid with no process gives 0.
		assertEquals(0, new CpuMemoryUtil().getProcessCpu(99999999));
	}

	/** The kill list spares processes with widget receivers unless system processes are to be shown. */
	@Test
	public void killListSparesImportantProcesses() {
		assertTrue(ImportPreference.isImportant("com.t.widget"));
		assertFalse(ImportPreference.isImportant("com.t.alpha"));
		assertEquals(Arrays.asList("com.t.alpha", "com.t.beta"), names(new ProcessUtil(app).getbasicprocess()));

		// With show_system_process set in sample_settings, the widget process is listed too.
		app.getSharedPreferences("sample_settings", Context.MODE_PRIVATE).edit()
				.putBoolean("show_system_process", true).commit();
		assertEquals(Arrays.asList("com.t.alpha", "com.t.beta", "com.t.widget"),
				names(new ProcessUtil(app).getbasicprocess()));
	}

	/**
	 * Adds a package with the given cache size; FLAG_INSTALLED is always added and an icon is
	 * registered. Tests call it again with the same name to change the cache seen by the next
	 * load.
	 */
	private ApplicationInfo pkg(String name, CharSequence label, int flags, long cache) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags | ApplicationInfo.FLAG_INSTALLED;
		PackageStats stats = new PackageStats(name);
		stats.cacheSize = cache;
		shadowOf(pm).addPackage(info, stats);
		shadowOf(pm).setUnbadgedApplicationIcon(name,
				new BitmapDrawable(app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		return info.applicationInfo;
	}

	/**
	 * Sets the running processes in argument order, with pids from 1000 and importance 400, 300,
	 * 200, 100. A name of system maps to package android; any other name maps to itself.
	 */
	private void processes(String... names) {
		List<RunningAppProcessInfo> list = new ArrayList<RunningAppProcessInfo>();
		for (int i = 0; i < names.length; i++) {
			RunningAppProcessInfo p = new RunningAppProcessInfo(names[i], 1000 + i,
					new String[] { names[i].equals("system") ? "android" : names[i] });
			p.importance = 400 - 100 * i;
			list.add(p);
		}
		shadowOf(am).setProcesses(list);
	}

	/**
	 * Creates, starts and resumes MainActivity through setup(), then runs the first 20 ms of
	 * posted work.
	 */
	private MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller.get();
	}

	/**
	 * Clicks the tab-strip entry. The cache tab (2) loads in the background behind a dialog, so
	 * for it the helper also waits for that dialog to close.
	 */
	private void tap(MainActivity activity, int tab) throws Exception {
		((ShanxueFloatTab) activity.findViewById(R.id.float_tabs)).getChildAt(tab).performClick();
		idle();
		if (tab == 2) {
			awaitLoaded();
		}
	}

	private static void idle() {
		// Advances the paused main looper's clock by 20 ms, running whatever is due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	private static void awaitLoaded() throws Exception {
		// Treats loading as done once a dialog exists and is no longer showing. It does not check
		// which dialog that is.
		await(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
	}

	private static Fragment fragment(MainActivity activity, int position) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.tabpager + ":" + position);
	}

	private static View page(MainActivity activity, int position) {
		return fragment(activity, position).getView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a new row view for position and reads a text view from it.
	 */
	private static String rowText(ListView list, int position, int id) {
		return text(list.getAdapter().getView(position, null, list), id);
	}

	private static List<String> names(List<BasicProcessBean> beans) {
		List<String> names = new ArrayList<String>();
		for (BasicProcessBean bean : beans) {
			names.add(bean.getProcessname());
		}
		return names;
	}

	private static long procMemInfo(String key) throws Exception {
		try (BufferedReader in = new BufferedReader(new FileReader("/proc/meminfo"))) {
			for (String line; (line = in.readLine()) != null;) {
				if (line.startsWith(key)) {
					// Returns the first number after key, in kB as the file gives it: "MemTotal:
					// 8000000 kB" gives 8000000. A missing key fails the test.
					return Long.parseLong(line.substring(key.length()).trim().split("\\s+")[0]);
				}
			}
		}
		throw new AssertionError(key);
	}

	private static void assertNear(long expected, long actual, long slack) {
		assertTrue(expected + " vs " + actual, Math.abs(expected - actual) <= slack);
	}

	/**
	 * Polls done every 20 ms of real time, idling the main looper first so posted work can make it
	 * true. Fails after 10 seconds.
	 */
	private static void await(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
