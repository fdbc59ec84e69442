/*
 * Robolectric tests for the helper classes, each run against the shadowed application, package
 * manager, settings, StatFs and radios. Helpers set up fake state: install registers a package
 * with a fixed version, permission, signature and 1×1 icon; storage registers block counts for the
 * data and SD directories and marks the card mounted; gps and tip wrap the location shadow and the
 * dialog's tip text. Each test arranges such state, calls the class under test and asserts what it
 * returns, including the null, zero and default cases.
 */
package com.simple;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;

import com.simple.optimized.R;
import com.simple.optimized.bean.APKInfo;
import com.simple.optimized.bean.PackagesInfo;
import com.simple.optimized.card.BatteryCard;
import com.simple.simpletool.GetAppLocation;
import com.simple.simpletool.GetAppMemory;
import com.simple.simpletool.PreferenceUtil;
import com.simple.simpletool.SetAppFormat;
import com.simple.simpletool.SystemOptimizeUtil;
import com.simple.tools.InquirState;
import com.simple.tools.PrefTool;
import com.simple.tools.ShanConstant;
import com.simple.tools.SurfaceTool;
import com.simple.tools.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	/**
	 * A block count, not bytes: the assertions below read 4 × GB blocks as 4L << 30 bytes, so each
	 * shadow block is 4096 bytes and GB blocks make 1 GiB.
	 */
	private static final int GB = 262144;
	/**
	 * The tests that use A install it; M is never installed, so lookups of it take the not-found
	 * path.
	 */
	private static final String A = "com.demo.a", M = "com.demo.missing";
	private final Application app = RuntimeEnvironment.getApplication();
	private final PackageManager pm = app.getPackageManager();
	private final ContentResolver cr = app.getContentResolver();

	/**
	 * Returns the icon registered as the unbadged application icon, so a test can compare it with
	 * what the code under test reads back.
	 */
	private BitmapDrawable install(String name, String process, int flags, int location) {
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = name;
		ai.processName = process;
		ai.flags = flags;
		ai.installLocation = location;
		ai.nonLocalizedLabel = "Demo";
		PackageInfo pi = new PackageInfo();
		pi.packageName = name;
		pi.versionName = "2.1";
		pi.requestedPermissions = new String[] {"android.permission.INTERNET"};
		pi.signatures = new Signature[] {new Signature("cafe")};
		pi.applicationInfo = ai;
		shadowOf(pm).installPackage(pi);
		BitmapDrawable icon = new BitmapDrawable(app.getResources(),
				Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		shadowOf(pm).setUnbadgedApplicationIcon(name, icon);
		return icon;
	}

	/**
	 * An ApplicationInfo that is never installed, for checks that only read its flags and
	 * installLocation.
	 */
	private static ApplicationInfo info(int flags, int location) {
		ApplicationInfo ai = new ApplicationInfo();
		ai.flags = flags;
		ai.installLocation = location;
		return ai;
	}

	private static void storage(int dataTotal, int dataAvail, int sdTotal, int sdAvail) {
		// Free and available blocks get the same count, so either reading gives the same figure.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), dataTotal, dataAvail, dataAvail);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), sdTotal, sdAvail, sdAvail);
	}

	private void gps(boolean on) {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	private String tip(Dialog d) {
		return ((TextView) d.findViewById(R.id.progress_tip)).getText().toString();
	}

	/** APKInfo reads an installed package's icon, version, label, permissions, signature; null if absent. */
	@Test
	public void apkInfoReadsInstalledPackage() {
		BitmapDrawable icon = install(A, A, 0, 0);
		APKInfo apk = new APKInfo(app);
		// assertSame on the bitmap shows the icon comes from the registered drawable and not from
		// a new image.
		assertSame(icon.getBitmap(), ((BitmapDrawable) apk.getAppIcon(A)).getBitmap());
		assertEquals("2.1", apk.getAppVersion(A));
		assertEquals("Demo", apk.getAppName(A));
		assertArrayEquals(new String[] {"android.permission.INTERNET"}, apk.getAppPremission(A));
		// "cafe" is the text the Signature was built from, and getAppSignature reads it back
		// unchanged.
		assertEquals("cafe", apk.getAppSignature(A));
		assertNull(apk.getAppIcon(M));
		assertNull(apk.getAppVersion(M));
		assertNull(apk.getAppName(M));
		assertNull(apk.getAppPremission(M));
		assertNull(apk.getAppSignature(M));
	}

	/** PackagesInfo.getInfo finds the application by process name, else null. */
	@Test
	public void packagesInfoFindsByProcessName() {
		// A's process name differs from its package name, so the lookup below must match on
		// processName.
		install(A, A + ":remote", 0, 0);
		install("com.demo.b", "com.demo.b", 0, 0);
		PackagesInfo infos = new PackagesInfo(app);
		assertEquals(A, infos.getInfo(A + ":remote").packageName);
		assertEquals("com.demo.b", infos.getInfo("com.demo.b").packageName);
		// The package name alone doesn't match A's process, and a null name finds nothing.
		assertNull(infos.getInfo(A));
		assertNull(infos.getInfo(null));
	}

	/** SetAppFormat turns bytes into KB/MB text and pads the date's month and day. */
	@Test
	public void setAppFormatFormatsSizeAndDate() {
		SetAppFormat f = new SetAppFormat(app);
		// 2048000 bytes are 2000 KB, which is above 1000 KB, so the unit is MB: 2000 / 1024 =
		// 1.953, shown as 1.95.
		assertEquals("1.95MB", f.appSizeFormat("2048000"));
		assertEquals("2014/03/05", f.setFormat("2014-3-5"));
	}

	/** Size unit steps at 1000 KB with half-up rounding in MB; date padding only below 10. */
	@Test
	public void setAppFormatUnitStepsRoundingAndPadding() {
		SetAppFormat f = new SetAppFormat(app);
		// 0 keeps the B unit with two decimals.
		assertEquals("0.00B", f.appSizeFormat("0"));
		// 1536 bytes are 1.5 KB, shown with one decimal below 1000 KB.
		assertEquals("1.5KB", f.appSizeFormat("1536"));
		// 1022976 / 1024 = 999 KB, still KB; 1024000 / 1024 = 1000 KB, the first value shown in
		// MB, as 0.98.
		assertEquals("999.0KB", f.appSizeFormat("1022976"));
		assertEquals("0.98MB", f.appSizeFormat("1024000"));
		// 1179648 bytes are exactly 1.125 MB, rounded half up to 1.13.
		assertEquals("1.13MB", f.appSizeFormat("1179648"));
		assertEquals("2014/12/25", f.setFormat("2014-12-25"));
		// Only the day is padded here, because month 10 already has two digits; a date without a
		// day comes back as given.
		assertEquals("2014/10/09", f.setFormat("2014-10-9"));
		assertEquals("2014-3", f.setFormat("2014-3"));
	}

	/** InquirState reads each switch as on when the device has it on. */
	@Test
	public void inquirStateReadsSwitchesOn() {
		Settings.System.putInt(cr, Settings.System.AIRPLANE_MODE_ON, 1);
		Settings.System.putInt(cr, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		gps(true);
		ContentResolver.setMasterSyncAutomatically(true);
		app.getSystemService(WifiManager.class).setWifiEnabled(true);
		InquirState s = new InquirState(app, 0);
		assertTrue(s.airplaneState());
		assertTrue(s.hapticState());
		assertTrue(s.lightOfScreenAutoState());
		assertEquals(60000, s.lockScreenValue());
		assertTrue(s.bluetoothState());
		assertTrue(s.gpsState());
		assertTrue(s.syncState());
		assertTrue(s.wifiState());
	}

	/** Missing settings read as off or 30 s; transitional and unknown radio states map as commented. */
	@Test
	public void inquirStateMissingAndTransitionalCases() {
		InquirState s = new InquirState(app, 0);
		assertFalse(s.airplaneState());
		assertFalse(s.hapticState());
		assertFalse(s.lightOfScreenAutoState());
		// Nothing was set, so the screen-off timeout falls back to 30000 ms.
		assertEquals(30000, s.lockScreenValue());
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		assertFalse(s.lightOfScreenAutoState());
		gps(false);
		assertFalse(s.gpsState());
		ContentResolver.setMasterSyncAutomatically(false);
		assertFalse(s.syncState());
		// Only STATE_ON counts as on: both turning states read as off, and so does a device
		// without Bluetooth.
		for (int state : new int[] {BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_ON,
				BluetoothAdapter.STATE_TURNING_OFF}) {
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
			assertFalse("bt " + state, s.bluetoothState());
		}
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertFalse("no bt", s.bluetoothState());
		WifiManager wifi = app.getSystemService(WifiManager.class);
		int[] wifiStates = {WifiManager.WIFI_STATE_ENABLING, WifiManager.WIFI_STATE_DISABLING,
				WifiManager.WIFI_STATE_DISABLED, WifiManager.WIFI_STATE_UNKNOWN};
		for (int i = 0; i < wifiStates.length; i++) {
			shadowOf(wifi).setWifiState(wifiStates[i]);
			// i == 0 expects true only for WIFI_STATE_ENABLING; disabling, disabled and unknown
			// all read false.
			assertEquals("wifi " + wifiStates[i], i == 0, s.wifiState());
		}
	}

	/** GetAppMemory and SystemOptimizeUtil report internal and SD storage in bytes and unit texts. */
	@Test
	public void storageFiguresAsNumbersAndTexts() {
		// Whole-GiB figures of 4, 3, 8 and 6 give ".00GB" texts and int figures in GB.
		storage(4 * GB, 3 * GB, 8 * GB, 6 * GB);
		GetAppMemory m = new GetAppMemory(app);
		assertEquals(4L << 30, m.getDeviceMemoryTotleSize());
		assertEquals(3L << 30, m.getDeviceMemoryFreeSize());
		assertEquals("4.00GB", m.getInternalMemoryTotalSize());
		assertEquals("3.00GB", m.getInternalMemoryAvailableSize());
		// At 2 GB and above, the int figures are whole GB.
		assertEquals(4, m.getInternalMemoryTotalProgress());
		assertEquals(3, m.getInternalMemoryAvailableProgress());
		assertTrue(m.canUseExternalMemory());
		assertEquals(Environment.getExternalStorageDirectory(), m.getExternalMemoryMoutedPath());
		// These external "progress" getters return bytes, not units.
		assertEquals(8L << 30, m.getExternalMemoryTotalProgress());
		assertEquals(6L << 30, m.getExternalMemoryAvailableProgress());
		assertEquals("8.00GB", m.getExternalMemoryTotalSize());
		assertEquals("6.00GB", m.getExternalMemoryAvailableSize());
		SystemOptimizeUtil u = new SystemOptimizeUtil();
		assertArrayEquals(new long[] {4L << 30, 3L << 30}, u.getRomMemroy());
		assertEquals(4L << 30, u.getTotalInternalMemorySize());
		assertArrayEquals(new long[] {8L << 30, 6L << 30}, u.getSDCardMemory());
	}

	/** Unit texts step at 1 with half-up rounding; int figures step at 2, truncate and don't overflow. */
	@Test
	public void storageUnitStepsAndRounding() {
		// Data: 1 GiB total, 1.125 GiB free; SD: 384 blocks (1.5 MiB) total, 1 block (4 KiB) free.
		storage(GB, GB + GB / 8, 384, 1);
		GetAppMemory m = new GetAppMemory(app);
		assertEquals("1.00GB", m.getInternalMemoryTotalSize());
		// 1.125 rounds half up to 1.13.
		assertEquals("1.13GB", m.getInternalMemoryAvailableSize());
		assertEquals("1.50MB", m.getExternalMemoryTotalSize());
		assertEquals("4.00KB", m.getExternalMemoryAvailableSize());
		// 1 GiB is below 2 GB, so the int figure is given in MB: 1024.
		assertEquals(1024, m.getInternalMemoryTotalProgress());
		// 1000000 blocks are 4096000000 bytes, past Integer.MAX_VALUE, so the free size must be
		// computed in long; a 1.5 GiB total reads 1536 MB, and 3.81 GiB free truncates to 3.
		storage(GB + GB / 2, 1000000, 0, 0);
		assertEquals(1536, m.getInternalMemoryTotalProgress());
		assertEquals(3, m.getInternalMemoryAvailableProgress());
		assertEquals(4096000000L, m.getDeviceMemoryFreeSize());
		// A mounted card of zero blocks gives the bare text "0.00" with no unit.
		assertEquals("0.00", m.getExternalMemoryAvailableSize());
		// 1546650 blocks are 6335078400 bytes, 5.9 GiB, truncated to 5; 384 blocks are 1.5 MiB,
		// under 2 MB, so the figure is 1536 in KB.
		storage(1546650, 384, 0, 0);
		assertEquals(5, m.getInternalMemoryTotalProgress());
		assertEquals(1536, m.getInternalMemoryAvailableProgress());
	}

	/** An unmounted or read-only SD card gives no path, -1 free, and zero totals and texts. */
	@Test
	public void storageWithoutMountedCard() {
		// The data figures are valid; only the card state changes in the loop.
		storage(GB, GB, GB, GB);
		GetAppMemory m = new GetAppMemory(app);
		SystemOptimizeUtil u = new SystemOptimizeUtil();
		for (String state : new String[] {Environment.MEDIA_REMOVED, Environment.MEDIA_MOUNTED_READ_ONLY}) {
			// Set after storage, which had marked the card mounted.
			ShadowEnvironment.setExternalStorageState(state);
			assertFalse(state, m.canUseExternalMemory());
			assertNull(state, m.getExternalMemoryMoutedPath());
			// Unlike the total, the free figure reads -1.
			assertEquals(state, -1L, m.getExternalMemoryAvailableProgress());
			assertEquals(state, 0L, m.getExternalMemoryTotalProgress());
			assertEquals(state, "0.00", m.getExternalMemoryAvailableSize());
			assertEquals(state, "0.00", m.getExternalMemoryTotalSize());
			assertArrayEquals(state, new long[] {0, 0}, u.getSDCardMemory());
		}
	}

	/** toSdCardCheck tells whether an installed app may live on the SD card. */
	@Test
	public void sdCardCheckForInstalledApps() throws Exception {
		// PREFER_EXTERNAL may move to the SD card; INTERNAL_ONLY may not.
		install("com.demo.ext", "com.demo.ext", 0, PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL);
		install("com.demo.int", "com.demo.int", 0, PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY);
		GetAppLocation loc = new GetAppLocation(app);
		assertTrue(loc.toSdCardCheck(pm.getApplicationInfo("com.demo.ext", 0), pm));
		assertFalse(loc.toSdCardCheck(pm.getApplicationInfo("com.demo.int", 0), pm));
	}

	/** The external-storage flag wins; system or forward-lock flags and other locations mean not on SD. */
	@Test
	public void sdCardCheckFlagAndLocationBranches() {
		GetAppLocation loc = new GetAppLocation(app);
		// FLAG_EXTERNAL_STORAGE gives true even with FLAG_SYSTEM set and location 1,
		// INTERNAL_ONLY.
		assertTrue(loc.toSdCardCheck(info(ApplicationInfo.FLAG_EXTERNAL_STORAGE | ApplicationInfo.FLAG_SYSTEM, 1), pm));
		assertTrue(loc.toSdCardCheck(info(0, PackageInfo.INSTALL_LOCATION_AUTO), pm));
		// FLAG_SYSTEM gives false even with location 2, PREFER_EXTERNAL; the flag 0x20000000 alone
		// also gives false.
		assertFalse(loc.toSdCardCheck(info(ApplicationInfo.FLAG_SYSTEM, 2), pm));
		assertFalse(loc.toSdCardCheck(info(0x20000000, 0), pm));
		// UNSPECIFIED, -1, is not a location that allows the card.
		assertFalse(loc.toSdCardCheck(info(0, PackageInfo.INSTALL_LOCATION_UNSPECIFIED), pm));
	}

	/** PrefTool saves settings and reads false, 0 or null for what was never saved. */
	@Test
	public void prefToolSavesAndDefaults() {
		assertFalse(PrefTool.getToastSound(app));
		assertFalse(PrefTool.getAutoBrightness(app));
		assertEquals(0, PrefTool.getBrightnessInt(app));
		assertNull(PrefTool.getStringData(app, ShanConstant.NOTIF));
		PrefTool.setToastSound(app, true);
		PrefTool.setAutoBrightness(app, true);
		PrefTool.setBrightnessInt(app, 120);
		// Saved through setBAWIFI but read through getBooleanData with BA_WIFI, which shows both
		// use the same key.
		PrefTool.setBAWIFI(app, true);
		PrefTool.puStringData(app, ShanConstant.NOTIF, "on");
		assertTrue(PrefTool.getToastSound(app));
		assertTrue(PrefTool.getAutoBrightness(app));
		assertEquals(120, PrefTool.getBrightnessInt(app));
		assertTrue(PrefTool.getBooleanData(app, ShanConstant.BA_WIFI));
		assertEquals("on", PrefTool.getStringData(app, ShanConstant.NOTIF));
	}

	/** PreferenceUtil reads the sample_settings values, with their defaults when unset. */
	@Test
	public void preferenceUtilReadsSettingsAndDefaults() {
		PreferenceUtil p = new PreferenceUtil(app);
		assertFalse(p.getshowsystem());
		assertEquals("normal", p.getmodel());
		assertTrue(p.getautoclean());
		assertEquals("2", p.getcleanfrequency());
		// Written straight into the sample_settings file with commit, so the same PreferenceUtil
		// instance reads the new values on its next calls.
		app.getSharedPreferences("sample_settings", Context.MODE_PRIVATE).edit()
				.putBoolean("show_system_process", true).putString("choice_model", "deep")
				.putBoolean("auto_clean", false).putString("clean_frequency", "7").commit();
		assertTrue(p.getshowsystem());
		assertEquals("deep", p.getmodel());
		assertFalse(p.getautoclean());
		assertEquals("7", p.getcleanfrequency());
	}

	/** SurfaceTool's loading dialogs show the default or given tip and don't cancel on Back. */
	@Test
	public void surfaceToolLoadingDialogs() {
		Dialog plain = SurfaceTool.createLoadingDialog(app);
		plain.show();
		// Runs the pending main-looper work so the dialog is really showing before it is checked.
		ShadowLooper.idleMainLooper();
		assertTrue(plain.isShowing());
		assertEquals(app.getString(R.string.loading_tip), tip(plain));
		// onBackPressed is called directly; the dialog staying open shows that Back doesn't close
		// it.
		plain.onBackPressed();
		assertTrue(plain.isShowing());
		Dialog mod = SurfaceTool.createLoadingDialogMod(app, "Cleaning");
		mod.show();
		ShadowLooper.idleMainLooper();
		assertTrue(mod.isShowing());
		assertEquals("Cleaning", tip(mod));
		assertFalse(shadowOf(mod).isCancelable());
	}

	/** Utility.createAppDrawable brings a bitmap or any other icon to the app icon size. */
	@Test
	public void createAppDrawableResizesAnyIcon() {
		// The dimension in pixels, truncated to int to match the bitmap sizes.
		int size = (int) app.getResources().getDimension(R.dimen.app_icon_size);
		// A 3×3 bitmap and a ColorDrawable, which is not a BitmapDrawable, must both come back as
		// a BitmapDrawable of the icon size.
		Drawable[] icons = {new BitmapDrawable(app.getResources(), Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888)),
				new ColorDrawable(Color.RED)};
		for (Drawable icon : icons) {
			Bitmap b = ((BitmapDrawable) Utility.createAppDrawable(app, icon)).getBitmap();
			assertEquals(size, b.getWidth());
			assertEquals(size, b.getHeight());
		}
	}

	/** BatteryCard.autoBack flips the master sync switch each call. */
	@Test
	public void autoBackFlipsMasterSync() {
		// Starting from on makes the first call turn sync off and the second turn it back on.
		ContentResolver.setMasterSyncAutomatically(true);
		BatteryCard.autoBack(app);
		assertFalse(ContentResolver.getMasterSyncAutomatically());
		BatteryCard.autoBack(app);
		assertTrue(ContentResolver.getMasterSyncAutomatically());
	}
}
