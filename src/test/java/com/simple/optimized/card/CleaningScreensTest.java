/*
 * Drives the history, uninstall and app-to-SD screens of MainActivity under Robolectric. Each test
 * opens a screen by tapping its slide-menu entry, then checks rows, storage figures, dialogs and
 * started intents. Call-log and SMS rows come from Rows providers registered under the call-log
 * authority and "sms". Test apps come from app(), which installs a package with split sizes, a
 * dated apk file and an icon in the shadow package manager. Screens that load in the background
 * show a loading dialog, so tests call awaitLoaded() after open() and after each refresh before
 * reading lists.
 */
package com.simple.optimized.card;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog;
import android.text.SpannableString;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.simple.optimized.MainActivity;
import com.simple.optimized.R;
import com.simple.optimized.bean.AppInfo;
import com.simple.simpletool.GetAppLocation;
import com.simple.widget.ShanxueViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CleaningScreensTest {
	/**
	 * Base epoch-millisecond time given to apk files. Tests shift it by minutes or days so the
	 * install-time sort has a known order.
	 */
	private static final long T0 = 1579083000000L;
	/**
	 * Holds the apk files made by app(). The folder is fresh for each test, so a package name can
	 * be reused across tests but not twice in one test, because newFile fails on a name that
	 * already exists.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set by open(). The helpers that inspect started activities read it, so open() must run
	 * first.
	 */
	private MainActivity activity;
	/**
	 * The shadowed package manager that app() fills and GetAppLocation reads.
	 */
	private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();

	/** Stand-in call-log / SMS provider: rows {_id, type}; selections "_id=n", "type=n", "TYPE='n'". */
	public static class Rows extends ContentProvider {
		/**
		 * Each row is {_id, type}. Ids are given by position at fill time and are not renumbered
		 * after deletes.
		 */
		final List<long[]> rows = new ArrayList<>();

		/**
		 * Replaces all rows, numbering ids from 1 in argument order: fill(1, 2, 3, 3, 4) gives ids
		 * 1 to 5 with types 1, 2, 3, 3, 4. Returns this so it chains after provider().
		 */
		Rows fill(long... types) {
			rows.clear();
			for (long t : types) rows.add(new long[] { rows.size() + 1, t });
			return this;
		}

		/**
		 * Joins the type column in row order into one string for the tests to compare. After type
		 * 3 is deleted from 1, 2, 3, 3, 4 it returns "124".
		 */
		String types() {
			StringBuilder b = new StringBuilder();
			for (long[] r : rows) b.append(r[1]);
			return b.toString();
		}

		/**
		 * A null selection matches every row. Otherwise a selection starting with _id is compared
		 * with the id column and any other with the type column. The comparison value is the
		 * number left after every non-digit is stripped, so "TYPE='5'" gives 5. All digits are
		 * joined into one number, so only a single comparison is understood.
		 */
		static boolean matches(long[] row, String sel) {
			return sel == null || row[sel.startsWith("_id") ? 0 : 1] == Long.parseLong(sel.replaceAll("\\D", ""));
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

		/**
		 * Builds a new cursor of the matching rows on each call, so a later delete does not change
		 * a cursor already returned.
		 */
		@Override
		public Cursor query(Uri uri, String[] p, String sel, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "type" });
			for (long[] r : rows) if (matches(r, sel)) c.addRow(new Object[] { r[0], r[1] });
			return c;
		}

		/**
		 * Walks from the end so that removing a row does not shift the indexes still to be
		 * visited. Returns how many rows were removed.
		 */
		@Override
		public int delete(Uri uri, String sel, String[] a) {
			int n = rows.size();
			for (int i = rows.size() - 1; i >= 0; i--) if (matches(rows.get(i), sel)) rows.remove(i);
			return n - rows.size();
		}
	}

	/**
	 * Creates a Rows provider and registers it under the authority, so content calls made by the
	 * screen reach it.
	 */
	private static Rows provider(String authority) {
		return Robolectric.buildContentProvider(Rows.class).create(authority).get();
	}

	/**
	 * Starts MainActivity and clicks the slide-menu entry at position (1 history, 2 uninstall, 3
	 * app to SD in these tests) using a newly built row view. It then idles the main looper so the
	 * fragment change commits before the content_frame fragment's view is returned.
	 */
	private View open(int position) {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		ListView menu = activity.findViewById(R.id.slide_listview);
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
		ShadowLooper.idleMainLooper();
		Fragment card = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		return card.getView();
	}

	/**
	 * Waits for the loading dialog, which must be the latest dialog shown (the assertion checks
	 * for its loading_layout), to close. Loading finishes on another thread, so it polls in real
	 * time for up to 10 seconds, idling the main looper every 20 ms to run what that thread posts
	 * back. The final idle runs work posted as the dialog closed.
	 */
	private static void awaitLoaded() throws InterruptedException {
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.findViewById(R.id.loading_layout) != null);
		for (long end = System.currentTimeMillis() + 10000; loading.isShowing(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Installs a test package in the shadow package manager. FLAG_INSTALLED is always added and
	 * the apk's modification time is set to time. Size is split into cache size/10, data size/5
	 * and code as the remainder, so the three always add back to size: 2000 gives 200, 400 and
	 * 1400. An 8 by 8 icon is registered so rows have one to show.
	 */
	private void app(String pkg, CharSequence label, int flags, int location, long size, long time) throws Exception {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		ApplicationInfo ai = pi.applicationInfo = new ApplicationInfo();
		ai.packageName = pkg;
		ai.nonLocalizedLabel = label;
		ai.flags = flags | ApplicationInfo.FLAG_INSTALLED;
		ai.installLocation = location;
		File apk = tmp.newFile(pkg + ".apk");
		assertTrue(apk.setLastModified(time));
		ai.sourceDir = apk.getPath();
		PackageStats stats = new PackageStats(pkg);
		stats.cacheSize = size / 10;
		stats.dataSize = size / 5;
		stats.codeSize = size - size / 10 - size / 5;
		shadowOf(pm).addPackage(pi, stats);
		shadowOf(pm).setUnbadgedApplicationIcon(pkg,
				new BitmapDrawable(null, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
	}

	/**
	 * Takes the first letter of each listed label in list order. Packages not starting with "t."
	 * are skipped, so apps the runtime installs itself do not change the result.
	 */
	private static String labels(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			AppInfo a = (AppInfo) list.getAdapter().getItem(i);
			if (a.getPkgName().startsWith("t.")) b.append(a.getAppLabel().charAt(0));
		}
		return b.toString();
	}

	/**
	 * Returns -1 when pkg is not listed.
	 */
	private static int position(ListView list, String pkg) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((AppInfo) list.getAdapter().getItem(i)).getPkgName().equals(pkg)) return i;
		return -1;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks a row through the list's item-click path with a newly built row view. On the history
	 * and uninstall lists this toggles the row's check.
	 */
	private static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** History: clearing removes the checked kinds' call-log and SMS rows and opens the store's settings once;
	 * the progress dialog fills and closes. */
	@Test
	public void historyClearsCheckedKinds() {
		// Both sets contain repeated types (call type 3 twice, SMS type 1 twice), so a kind must
		// remove every row of its type, not just the first.
		Rows calls = provider(CallLog.AUTHORITY).fill(1, 2, 3, 3, 4);
		Rows sms = provider("sms").fill(1, 2, 3, 1, 5, 6);
		String settings = "com.google.android.finsky.activities.SettingsActivity";
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		store.applicationInfo = new ApplicationInfo();
		store.applicationInfo.packageName = store.packageName;
		ActivityInfo screen = new ActivityInfo();
		screen.packageName = store.packageName;
		screen.name = settings;
		screen.applicationInfo = store.applicationInfo;
		store.activities = new ActivityInfo[] { screen };
		// Installs a store package whose only activity is the settings class, so an intent started
		// for it can be resolved and counted below.
		shadowOf(pm).installPackage(store);
		View root = open(1), clear = root.findViewById(R.id.historyClear);
		ListView list = root.findViewById(R.id.appHistoryList);
		// Twelve kinds are listed.
		assertEquals(12, list.getAdapter().getCount());
		// Positions 1 and 5 remove call type 3 and SMS type 1, as the asserts below show. 1, 2, 3,
		// 3, 4 loses both type-3 rows and 1, 2, 3, 1, 5, 6 loses both type-1 rows.
		tap(list, 1);
		tap(list, 5);
		tap(list, 9);
		clear.performClick();
		assertEquals("124", calls.types());
		assertEquals("2356", sms.types());
		int opened = 0;
		// Drains every started activity but counts only those aimed at the settings class, so
		// other intents started by clearing do not change the count.
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null;)
			if (next.getComponent() != null && settings.equals(next.getComponent().getClassName())) opened++;
		assertEquals(1, opened);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ProgressBar bar = dialog.findViewById(R.id.progressBar1);
		assertTrue(dialog.isShowing());
		// The bar is already at its maximum right after the click. The dialog stays open until the
		// looper has been advanced 300 ms.
		assertEquals(100, bar.getMax());
		assertEquals(100, bar.getProgress());
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertFalse(dialog.isShowing());
	}

	/** History: each kind removes only its call type (missed 3, in 1, out 2) or SMS TYPE; select-all takes all. */
	@Test
	public void eachHistoryKindRemovesItsOwnRows() {
		Rows calls = provider(CallLog.AUTHORITY);
		Rows sms = provider("sms");
		View root = open(1), clear = root.findViewById(R.id.historyClear);
		ListView list = root.findViewById(R.id.appHistoryList);
		// Expected call and SMS types left after clearing each kind 1 to 7 alone, starting from
		// full sets 1 to 7 and 1 to 6. Kinds 1 to 3 remove call types 3, 1 and 2; kinds 4 to 7
		// remove SMS types 2, 1, 3 and 5.
		String[][] left = { { "124567", "123456" }, { "234567", "123456" }, { "134567", "123456" },
				{ "1234567", "13456" }, { "1234567", "23456" }, { "1234567", "12456" }, { "1234567", "12346" } };
		for (int kind = 1; kind <= 7; kind++) {
			calls.fill(1, 2, 3, 4, 5, 6, 7);
			sms.fill(1, 2, 3, 4, 5, 6);
			// Unchecks the previous kind so only one kind is checked per round, since tapping a
			// checked row toggles it off.
			if (kind > 1) tap(list, kind - 1);
			tap(list, kind);
			clear.performClick();
			assertEquals("kind " + kind, left[kind - 1][0], calls.types());
			assertEquals("kind " + kind, left[kind - 1][1], sms.types());
		}
		// After the loop kind 7 is still checked. Unchecking it leaves nothing checked, so the
		// clear keeps the rows from the last round untouched.
		tap(list, 7);
		clear.performClick();
		assertEquals("1234567", calls.types());
		assertEquals("12346", sms.types());

		CheckBox all = root.findViewById(R.id.allSelectCheck);
		// Select-all checks all 12 rows. The clear then removes call types 1 to 3 and SMS types 1
		// to 3 from what is left, keeping call types 4 to 7 and SMS types 4 and 6.
		all.setChecked(true);
		for (int i = 0; i < 12; i++)
			assertTrue(((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.historyCheck)).isChecked());
		clear.performClick();
		assertEquals("4567", calls.types());
		assertEquals("46", sms.types());
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Unchecking select-all unchecks every row, so the refilled rows 1, 2, 3 survive a clear.
		all.setChecked(false);
		calls.fill(1, 2, 3);
		clear.performClick();
		assertEquals("123", calls.types());
	}

	/** Uninstall: user apps with size and place, storage figures, a delete request per checked app, refresh reloads. */
	@Test
	public void uninstallRequestsRemovalOfCheckedApps() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each registered block counts 4096 bytes, as the asserted texts bear out. The data
		// directory's 1048576 blocks make 4 GB, and its 262144 free blocks make 1 GB. The SD card
		// is 2 GB with 512 MB free.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1048576, 262144, 262144);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 524288, 131072, 131072);
		// Bravo is the newest install and alpha carries the SD flag. Charlie has a non-String
		// label, and sys carries FLAG_SYSTEM and must be left out.
		app("t.bravo", "Bravo", 0, 0, 3000, T0 + 120000);
		app("t.alpha", "Alpha", ApplicationInfo.FLAG_EXTERNAL_STORAGE, 0, 2000, T0);
		app("t.charlie", new SpannableString("Charlie"), 0, 0, 1000, T0 + 60000);
		app("t.sys", "System", ApplicationInfo.FLAG_SYSTEM, 0, 500, T0);
		View root = open(2);
		awaitLoaded();
		ListView list = root.findViewById(R.id.appListView);
		for (String pkg : new String[] { "t.alpha", "t.bravo", "t.charlie" }) assertTrue(position(list, pkg) >= 0);
		assertEquals(-1, position(list, "t.sys"));
		View alpha = list.getAdapter().getView(position(list, "t.alpha"), null, list);
		// The row shows the whole size, 200 + 400 + 1400, formatted.
		assertEquals(Formatter.formatFileSize(activity, 2000), text(alpha, R.id.appSize));
		assertEquals(activity.getString(R.string.app_install_sd), text(alpha, R.id.appLocation));
		View bravo = list.getAdapter().getView(position(list, "t.bravo"), null, list);
		assertEquals(activity.getString(R.string.app_install_phone), text(bravo, R.id.appLocation));

		assertEquals("4.00GB", text(root, R.id.deviceExteranlMemoryTotal));
		assertEquals("1.00GB", text(root, R.id.deviceExteranlMemory));
		assertEquals("2.00GB", text(root, R.id.sdCardExteranlMemoryTotal));
		assertEquals("512.00MB", text(root, R.id.sdCardExteranlMemory));
		ProgressBar device = root.findViewById(R.id.deviceProgressBar);
		ProgressBar sd = root.findViewById(R.id.sdCardProgressBar);
		// The bars count kilobytes. The device bar's maximum of 4 GB is 4194304 KB and its
		// progress is the used 3 GB, 3145728 KB. The SD bar is 2097152 KB with 1572864 KB, 1.5 GB,
		// used.
		assertEquals(4194304, device.getMax());
		assertEquals(3145728, device.getProgress());
		assertEquals(2097152, sd.getMax());
		assertEquals(1572864, sd.getProgress());

		tap(list, position(list, "t.charlie"));
		tap(list, position(list, "t.alpha"));
		root.findViewById(R.id.removeApp).performClick();
		List<String> asked = new ArrayList<>();
		Intent next;
		// Only ACTION_DELETE intents are collected. They are sorted because the order of the
		// requests is not asserted.
		while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
			if (Intent.ACTION_DELETE.equals(next.getAction())) asked.add(next.getDataString());
		}
		Collections.sort(asked);
		assertEquals(Arrays.asList("package:t.alpha", "package:t.charlie"), asked);

		// A package added after loading appears only once refresh reloads and the loading dialog
		// closes again.
		app("t.delta", "Delta", 0, 0, 100, T0);
		root.findViewById(R.id.re_fresh).performClick();
		awaitLoaded();
		assertTrue(position(list, "t.delta") >= 0);
	}

	/** Uninstall: the sort menu orders by name, newest install time first, or size ascending; sorting clears the checks. */
	@Test
	public void uninstallSortsByNameTimeAndSize() throws Exception {
		// Sizes make ascending order C, A, B. Install times 30 days after, at, and 100 days before
		// T0 make newest-first B, A, C. Names give A, B, C.
		app("t.bravo", "Bravo", 0, 0, 3000, T0 + TimeUnit.DAYS.toMillis(30));
		app("t.alpha", "Alpha", 0, 0, 2000, T0);
		app("t.charlie", "Charlie", 0, 0, 1000, T0 - TimeUnit.DAYS.toMillis(100));
		View root = open(2);
		awaitLoaded();
		ListView list = root.findViewById(R.id.appListView);
		View sort = root.findViewById(R.id.custom_title_btn_right);
		assertEquals(View.VISIBLE, sort.getVisibility());
		int[] entries = { R.id.main_sort_size, R.id.main_sort_time, R.id.main_sort_name };
		String[] orders = { "CAB", "BAC", "ABC" };
		for (int i = 0; i < entries.length; i++) {
			// Checks row 0 before each sort. Since removeApp then starts no activity, the sort
			// must have cleared that check.
			tap(list, 0);
			sort.performClick();
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(popup.isShowing());
			// Choosing an entry must also dismiss the popup, which is checked after idling.
			popup.getContentView().findViewById(entries[i]).performClick();
			ShadowLooper.idleMainLooper();
			assertFalse(popup.isShowing());
			assertEquals(orders[i], labels(list));
			root.findViewById(R.id.removeApp).performClick();
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
	}

	/** App to SD: SD apps on the first page, movable phone apps on the second, buttons switch, a tap opens app details. */
	@Test
	public void appToSdListsAppsAndOpensDetails() throws Exception {
		// onsd is on SD. prefer has install location 2 and internal has 1, so only prefer is
		// movable. sys has the SD flag but is a system app, and labels() would show its S if it
		// were listed.
		app("t.onsd", "OnSd", ApplicationInfo.FLAG_EXTERNAL_STORAGE, 1, 2000, T0);
		app("t.prefer", new SpannableString("Prefer"), 0, 2, 1000, T0);
		app("t.internal", "Internal", 0, 1, 1000, T0);
		app("t.sys", "System", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_EXTERNAL_STORAGE, 0, 1000, T0);
		View root = open(3);
		awaitLoaded();
		ShanxueViewPager pager = root.findViewById(R.id.tabpager);
		ListView sdList = (ListView) pager.getChildAt(0).findViewById(R.id.listView);
		ListView phoneList = (ListView) pager.getChildAt(1).findViewById(R.id.listView);
		// Each page lists one test app: O on the SD page and P on the phone page.
		assertEquals("O", labels(sdList));
		assertEquals("P", labels(phoneList));
		View row = sdList.getAdapter().getView(0, null, sdList);
		// On the SD page the location view carries the formatted size.
		assertEquals(Formatter.formatFileSize(activity, 2000), text(row, R.id.appLocation));

		assertEquals(0, pager.getCurrentItem());
		// np_female shows the second page and np_male the first.
		root.findViewById(R.id.np_female).performClick();
		assertEquals(1, pager.getCurrentItem());
		root.findViewById(R.id.np_male).performClick();
		assertEquals(0, pager.getCurrentItem());

		// Clears intents started earlier, so the next one read is the details request.
		shadowOf(activity).clearNextStartedActivities();
		tap(phoneList, position(phoneList, "t.prefer"));
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals("package:t.prefer", details.getDataString());
		assertEquals("com.android.settings/.applications.InstalledAppDetails",
				details.getComponent().flattenToShortString());
		tap(sdList, position(sdList, "t.onsd"));
		assertEquals("package:t.onsd", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	/** App to SD: movable means location auto or preferExternal, not system or forward-locked; the SD flag always counts. */
	@Test
	public void movableFollowsInstallLocationAndFlags() {
		GetAppLocation check = new GetAppLocation(RuntimeEnvironment.getApplication());
		// Each row is {flags, installLocation, expected}. Locations 0 and 2 are movable; 1, -1 and
		// 3 are not. FLAG_SYSTEM or the bit 0x20000000 makes an app unmovable.
		// FLAG_EXTERNAL_STORAGE makes it count whatever the location, even with FLAG_SYSTEM.
		int[][] cases = { { 0, 0, 1 }, { 0, 2, 1 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 3, 0 },
				{ ApplicationInfo.FLAG_SYSTEM, 0, 0 }, { 0x20000000, 2, 0 },
				{ ApplicationInfo.FLAG_EXTERNAL_STORAGE, 1, 1 },
				{ ApplicationInfo.FLAG_EXTERNAL_STORAGE | ApplicationInfo.FLAG_SYSTEM, -1, 1 } };
		for (int[] c : cases) {
			ApplicationInfo ai = new ApplicationInfo();
			ai.packageName = "t.x";
			ai.flags = c[0];
			ai.installLocation = c[1];
			// The row's array text names the failing case.
			assertEquals(Arrays.toString(c), c[2] == 1, check.toSdCardCheck(ai, pm));
		}
	}
}
