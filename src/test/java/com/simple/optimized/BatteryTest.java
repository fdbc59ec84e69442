/*
 * Robolectric tests that drive MainActivity's battery and brightness screens, the BatteryMore
 * settings screen and the DeviceScanServer service through real intents, clicks and system
 * settings. They then read back view text, drawables, Settings.System values, preferences and the
 * posted notification. battery() broadcasts a full ACTION_BATTERY_CHANGED intent and idles the
 * main looper, so every receiver has run before any assertion. Services made here are recorded in
 * services so the @After method can interrupt their scan threads. KnownShares replaces
 * CpuMemoryUtil's per-process CPU read in statusNotification, so the summed CPU share is known in
 * advance.
 */
package com.simple.optimized;

import static android.os.BatteryManager.*;
import static android.provider.Settings.System.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.simple.optimized.server.DeviceScanServer;
import com.simple.simpletool.CpuMemoryUtil;
import com.simple.tools.PrefTool;
import com.simple.tools.ShanConstant;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BatteryTest {
	/**
	 * JUnit builds a new instance for each test, so these fields always belong to that test's
	 * application and its settings.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver cr = app.getContentResolver();
	private final List<DeviceScanServer> services = new ArrayList<>();

	/** Each process's CPU share, in hundredths of a percent, as the scan thread reads it. */
	@Implements(CpuMemoryUtil.class)
	public static class KnownShares {
		/**
		 * Keyed by pid. It is static because Robolectric creates the shadow instance itself, so
		 * processes() fills this map from the test and clears it first to drop the previous call's
		 * pids.
		 */
		static final Map<Integer, Integer> shares = new HashMap<>();

		@Implementation
		protected int getProcessCpu(int pid) {
			// A pid that was never registered reads as 0, so an unlisted process adds nothing to
			// the total.
			return shares.getOrDefault(pid, 0);
		}
	}

	@After
	public void stopScanThreads() throws Exception {
		// Without this, the background threads from one test keep running while later tests run.
		for (DeviceScanServer s : services) scanThread(s).interrupt();
	}

	private static Thread scanThread(DeviceScanServer s) throws Exception {
		// The thread is read by reflection from the private field named scanThread; if that field
		// is renamed in DeviceScanServer, this throws NoSuchFieldException.
		Field f = DeviceScanServer.class.getDeclaredField("scanThread");
		f.setAccessible(true);
		return (Thread) f.get(s);
	}

	private Activity card(int position) {
		// setup() runs create, start, postCreate, resume and visible, so the slide menu list
		// exists before the click.
		Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu = a.findViewById(R.id.slide_listview);
		// The position picks the menu entry: 4 is the battery card and 5 the brightness card, in
		// the order MainActivityTest checks.
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
		// The screen switch is posted, so the looper is idled before the caller looks up the
		// card's views.
		ShadowLooper.idleMainLooper();
		return a;
	}

	private void battery(int level, int scale, int status, int health, int plugged) {
		// Voltage 3850 and temperature 285 are always the same here; the battery screen
		// expectations read them as 3.85V and 28.5℃, that is, millivolts and tenths of a degree.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
				.putExtra("scale", scale).putExtra("status", status).putExtra("health", health)
				.putExtra("plugged", plugged).putExtra("voltage", 3850).putExtra("temperature", 285)
				.putExtra("technology", "Li-ion"));
		// Idling delivers the broadcast to every registered receiver, both the card's and any
		// service's, before this returns.
		ShadowLooper.idleMainLooper();
	}

	private void charging(int plugged) {
		// Level 40 of 100 while charging; only the plug type varies, and
		// chargeTimeByPlugAndUsageFallback steps through those values.
		battery(40, 100, BATTERY_STATUS_CHARGING, BATTERY_HEALTH_GOOD, plugged);
	}

	private void discharging(int level) {
		// Plug 0 means no charger. The level is passed as given, so negative or above-scale values
		// reach the receivers unchanged.
		battery(level, 100, BATTERY_STATUS_DISCHARGING, BATTERY_HEALTH_GOOD, 0);
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int icon(Activity a) {
		// Compares by the resource id the ImageView's drawable was created from, not by bitmap
		// contents.
		return shadowOf(((ImageView) a.findViewById(R.id.battery_icon1)).getDrawable()).getCreatedFromResId();
	}

	private static boolean checked(Activity a, int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	private int sys(String name) {
		// Returns -1 when the setting was never written, so an unset value cannot match a real
		// expected value.
		return getInt(cr, name, -1);
	}

	private static float window(Activity a) {
		// Reads the per-window brightness override as a 0..1 float, which the brightness card sets
		// while the bar is dragged.
		return a.getWindow().getAttributes().screenBrightness;
	}

	private void service() {
		// Only create() is called, never start or bind, so these tests rely on onCreate alone to
		// register the battery receiver and start the scan thread.
		services.add(Robolectric.buildService(DeviceScanServer.class).create().get());
	}

	private ShadowNotificationManager nm() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private View notificationView() {
		// 18888 is the id the status notification is posted under. Its RemoteViews are inflated
		// against the application so the test can read real TextViews and ProgressBars.
		return nm().getNotification(18888).contentView.apply(app, null);
	}

	private WifiManager wifi() {
		return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	}

	private void turnOnSavingTargets() {
		// Puts the three things battery saving turns off into their on state: Wi-Fi, auto-rotate
		// and master sync.
		wifi().setWifiEnabled(true);
		putInt(cr, ACCELEROMETER_ROTATION, 1);
		ContentResolver.setMasterSyncAutomatically(true);
	}

	private boolean savingTargetsAre(boolean on) {
		// True only when all three match on; rotation counts as on only for 1.
		return wifi().isWifiEnabled() == on && (sys(ACCELEROMETER_ROTATION) == 1) == on
				&& ContentResolver.getMasterSyncAutomatically() == on;
	}

	/** Battery screen: a battery broadcast fills the card; its buttons open usage and BatteryMore. */
	@Test
	public void batteryScreen() {
		// Position 4 opens the battery card.
		Activity a = card(4);
		charging(BATTERY_PLUGGED_AC);
		assertEquals("40%", text(a, R.id.battery_show_txt1));
		assertEquals("3.85V", text(a, R.id.batteryVoltageText));
		assertEquals("28.5℃", text(a, R.id.batteryTemperatureText));
		assertTrue(text(a, R.id.batteryTypeText).startsWith("Li-ion"));
		assertEquals("Good", text(a, R.id.batteryHealthText));
		assertEquals("Time to full", text(a, R.id.left_or_charging_time));
		// With AC plugged, the time to full reads 1.08h, the same AC figure that
		// chargeTimeByPlugAndUsageFallback checks.
		assertEquals("1.08h", text(a, R.id.ba_left_time));
		assertEquals(View.VISIBLE, a.findViewById(R.id.battery_charging_img).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.battery_remaing_img).getVisibility());

		// The same level while discharging swaps the charging image for the remaining one and
		// shows the 40% icon, battery_004.
		discharging(40);
		assertEquals(View.VISIBLE, a.findViewById(R.id.battery_remaing_img).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.battery_charging_img).getVisibility());
		assertEquals(R.drawable.battery_004, icon(a));
		assertEquals("Time left", text(a, R.id.left_or_charging_time));
		// When discharging, the remaining time uses the H/min form instead of decimal hours.
		assertEquals("5H22min", text(a, R.id.ba_left_time));

		a.findViewById(R.id.settingUsage).performClick();
		// The usage button first starts the settings battery history screen; with activity checks
		// off, Robolectric records that start as is.
		assertEquals("com.android.settings.battery_history.BatteryHistory",
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.custom_title_btn_right).performClick();
		assertEquals(BatteryMore.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** Battery screen rules: every health and status branch, and the level icon from level/scale. */
	@Test
	public void batteryHealthAndStatusBranches() {
		Activity a = card(4);
		// Each health constant maps to its label at the same index in shown; GOOD comes last.
		int[] healths = { BATTERY_HEALTH_DEAD, BATTERY_HEALTH_OVER_VOLTAGE, BATTERY_HEALTH_OVERHEAT,
				BATTERY_HEALTH_UNKNOWN, BATTERY_HEALTH_GOOD };
		String[] shown = { "Dead", "Over voltage", "Overheated", "Unknown", "Good" };
		for (int i = 0; i < healths.length; i++) {
			battery(50, 100, BATTERY_STATUS_DISCHARGING, healths[i], 0);
			assertEquals(shown[i], text(a, R.id.batteryHealthText));
		}
		// An unknown status gives Unknown for both the label and the time.
		battery(50, 100, BATTERY_STATUS_UNKNOWN, BATTERY_HEALTH_GOOD, 0);
		assertEquals("Unknown", text(a, R.id.left_or_charging_time));
		assertEquals("Unknown", text(a, R.id.ba_left_time));
		// Full at 100 of 100 uses the top icon and still shows the remaining image, not the
		// charging one.
		battery(100, 100, BATTERY_STATUS_FULL, BATTERY_HEALTH_GOOD, 0);
		assertEquals(R.drawable.battery_010, icon(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.battery_remaing_img).getVisibility());
		// 150 of 200 is 75%, and the expected icon is battery_007, so the icon follows level/scale
		// rather than the raw level; not charging is labelled the same way as discharging.
		battery(150, 200, BATTERY_STATUS_NOT_CHARGING, BATTERY_HEALTH_GOOD, 0);
		assertEquals(R.drawable.battery_007, icon(a));
		assertEquals("Time left", text(a, R.id.left_or_charging_time));
		// 95% already reaches battery_010 and 10% gives battery_001, the two ends of the icon
		// steps checked here.
		discharging(95);
		assertEquals(R.drawable.battery_010, icon(a));
		discharging(10);
		assertEquals(R.drawable.battery_001, icon(a));
	}

	/** Battery screen rules: charge time and label by plug type; usage falls back to the summary screen. */
	@Test
	public void chargeTimeByPlugAndUsageFallback() {
		Activity a = card(4);
		// USB, wireless and AC in that order; the expected time doubles from AC 1.08h to USB 2.16h
		// to wireless 4.32h.
		int[] plugs = { BATTERY_PLUGGED_USB, BATTERY_PLUGGED_WIRELESS, BATTERY_PLUGGED_AC };
		String[] times = { "2.16h", "4.32h", "1.08h" };
		String[] labels = { "USB", "Wireless", "AC charger" };
		for (int i = 0; i < plugs.length; i++) {
			charging(plugs[i]);
			assertEquals(times[i], text(a, R.id.ba_left_time));
			assertEquals(labels[i], text(a, R.id.battery_show_txt2));
		}
		// 8 is none of the three plug constants above, and it leaves the time empty.
		charging(8);
		assertEquals("", text(a, R.id.ba_left_time));

		ResolveInfo summary = new ResolveInfo();
		summary.activityInfo = new ActivityInfo();
		summary.activityInfo.packageName = "com.android.settings";
		summary.activityInfo.name = "com.android.settings.PowerUsageSummary";
		// Registers a resolvable power usage summary activity. checkActivities(true) then refuses
		// starts that resolve to nothing, so the battery history intent fails and the card falls
		// back to ACTION_POWER_USAGE_SUMMARY.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY), summary);
		shadowOf(app).checkActivities(true);
		a.findViewById(R.id.settingUsage).performClick();
		assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(a).getNextStartedActivity().getAction());
		// Only that one start is recorded; the refused history start leaves nothing behind.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** Battery saving: BatteryMore shows and saves its switches; the service at 15 % turns those off, with no
	 * Bluetooth on the device, and sets the first timeout and brightness steps. */
	@Test
	public void batterySaving() {
		// A stored ringtone switch comes back checked, while the master check box starts off
		// because BA_ONOFF was never stored.
		PrefTool.putBooleanData(app, ShanConstant.BA_RINGTONE, true);
		Activity more = Robolectric.buildActivity(BatteryMore.class).setup().get();
		assertTrue(checked(more, R.id.tog_ringtone));
		assertFalse(checked(more, R.id.check));
		// One click on each flips all six: ringtone was on, so it goes off, and the rest go on.
		for (int id : new int[] { R.id.check, R.id.tog_wifi, R.id.tog_screen, R.id.tog_background, R.id.tog_ringtone,
				R.id.tog_bluetooth })
			more.findViewById(id).performClick();
		// Four of the clicked switches are saved as true; the ringtone one is saved as false.
		for (String key : new String[] { ShanConstant.BA_ONOFF, ShanConstant.BA_WIFI, ShanConstant.BA_AUTOSCREEN,
				ShanConstant.BA_BACKGROUND })
			assertTrue(key, PrefTool.getBooleanData(app, key));
		assertFalse(PrefTool.getBooleanData(app, ShanConstant.BA_RINGTONE));
		// The left title button finishes the screen.
		more.findViewById(R.id.custom_title_btn_left).performClick();
		assertTrue(more.isFinishing());
		// A new instance reads the saved switches back.
		Activity again = Robolectric.buildActivity(BatteryMore.class).setup().get();
		assertTrue(checked(again, R.id.tog_wifi));
		assertFalse(checked(again, R.id.tog_ringtone));

		// Service side: all targets on, a 60000 ms screen timeout, and Bluetooth reported as
		// unsupported so the Bluetooth switch has no adapter to act on.
		turnOnSavingTargets();
		putInt(cr, SCREEN_OFF_TIMEOUT, 60000);
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		service();
		// 15% is at or below the threshold, so the saved switches apply: targets go off, the
		// timeout drops from 60000 to 15000, and brightness goes to 10.
		discharging(15);
		assertTrue(savingTargetsAre(false));
		assertEquals(15000, sys(SCREEN_OFF_TIMEOUT));
		assertEquals(10, sys(SCREEN_BRIGHTNESS));
	}

	/** Battery saving rules: nothing changes with baOnOff off or above 20 %; 20 % itself applies the switches. */
	@Test
	public void batterySavingOnlyAtTwentyPercentOrLessWithMasterOn() {
		// Every switch except the master BA_ONOFF is set, so the first broadcast tests the master
		// alone.
		for (String key : new String[] { ShanConstant.BA_WIFI, ShanConstant.BA_AUTOSCREEN,
				ShanConstant.BA_BACKGROUND, ShanConstant.BA_RINGTONE })
			PrefTool.putBooleanData(app, key, true);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		turnOnSavingTargets();
		service();
		// With the master off, 15% changes nothing.
		discharging(15);
		assertTrue(savingTargetsAre(true));
		PrefTool.putBooleanData(app, ShanConstant.BA_ONOFF, true);
		// Master on, then 50% and 21%: both are above 20%, so nothing changes and the ringer stays
		// normal.
		discharging(50);
		discharging(21);
		assertTrue(savingTargetsAre(true));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		// Exactly 20% applies the switches, and the ringtone switch silences the ringer.
		discharging(20);
		assertTrue(savingTargetsAre(false));
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
	}

	/** Brightness: dragging sets window and text, OK saves, the auto box switches the mode, Cancel restores. */
	@Test
	public void brightness() {
		// Manual mode at 100 gives a known start value and an unchecked auto box.
		putInt(cr, SCREEN_BRIGHTNESS, 100);
		putInt(cr, SCREEN_BRIGHTNESS_MODE, SCREEN_BRIGHTNESS_MODE_MANUAL);
		Activity a = card(5);
		SeekBar seek = a.findViewById(R.id.bright_alpha);
		assertEquals(100, seek.getProgress());
		assertEquals("Brightness: 100", text(a, R.id.nowBrightness));
		assertFalse(checked(a, R.id.dynaBrightness));

		// Dragging writes progress/255 into the window override (200 gives about 0.784) and
		// updates the label.
		seek.setProgress(200);
		assertEquals(200 / 255f, window(a), 1e-6);
		assertEquals("Brightness: 200", text(a, R.id.nowBrightness));
		// OK saves the dragged value to SCREEN_BRIGHTNESS.
		a.findViewById(R.id.settingOk).performClick();
		assertEquals(200, sys(SCREEN_BRIGHTNESS));

		((CheckBox) a.findViewById(R.id.dynaBrightness)).setChecked(true);
		// Checking the auto box writes automatic mode at once and records it through PrefTool as
		// well.
		assertEquals(SCREEN_BRIGHTNESS_MODE_AUTOMATIC, sys(SCREEN_BRIGHTNESS_MODE));
		assertTrue(PrefTool.getAutoBrightness(app));

		// Cancel restores what was read when the card opened: progress 100, window 100/255, manual
		// mode and the preference off.
		a.findViewById(R.id.settingCancel).performClick();
		assertEquals(100, seek.getProgress());
		assertEquals(100 / 255f, window(a), 1e-6);
		assertEquals(SCREEN_BRIGHTNESS_MODE_MANUAL, sys(SCREEN_BRIGHTNESS_MODE));
		assertFalse(PrefTool.getAutoBrightness(app));
	}

	/** Brightness rules: the floor of 10; the box shows an automatic mode found at start, and Cancel goes back to it. */
	@Test
	public void brightnessFloorAndCancelToAutomatic() {
		// Starting in automatic mode at 80 should check the box and set the preference before any
		// click.
		putInt(cr, SCREEN_BRIGHTNESS, 80);
		putInt(cr, SCREEN_BRIGHTNESS_MODE, SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		Activity a = card(5);
		assertTrue(PrefTool.getAutoBrightness(app));
		assertTrue(checked(a, R.id.dynaBrightness));
		SeekBar seek = a.findViewById(R.id.bright_alpha);
		// Progress 3 stays on the bar, but the applied value is raised to the floor of 10: window
		// 10/255, label 10, and OK saves 10.
		seek.setProgress(3);
		assertEquals(3, seek.getProgress());
		assertEquals(10 / 255f, window(a), 1e-6);
		assertEquals("Brightness: 10", text(a, R.id.nowBrightness));
		a.findViewById(R.id.settingOk).performClick();
		assertEquals(10, sys(SCREEN_BRIGHTNESS));

		((CheckBox) a.findViewById(R.id.dynaBrightness)).setChecked(false);
		// Unchecking switches to manual mode at once.
		assertEquals(SCREEN_BRIGHTNESS_MODE_MANUAL, sys(SCREEN_BRIGHTNESS_MODE));
		assertFalse(PrefTool.getAutoBrightness(app));
		// Cancel goes back to the mode found at start, automatic, and to the start brightness of
		// 80 in the window.
		a.findViewById(R.id.settingCancel).performClick();
		assertEquals(SCREEN_BRIGHTNESS_MODE_AUTOMATIC, sys(SCREEN_BRIGHTNESS_MODE));
		assertTrue(PrefTool.getAutoBrightness(app));
		assertEquals(80 / 255f, window(a), 1e-6);
	}

	/** Notification: the service posts one ongoing notification with CPU (the processes' summed share, at most
	 * 100 %), RAM and battery; its tap opens MainActivity. */
	@Test
	@Config(shadows = KnownShares.class, instrumentedPackages = "com.simple.simpletool")
	public void statusNotification() throws Exception {
		// Three processes at 1200, 900 and 500 hundredths of a percent sum to 2600, shown as CPU
		// 26%.
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		processes(am, 1200, 900, 500);
		long totalMb = 0;
		// Reads the host's MemTotal in kB and divides it by 1024 to get MB; the expected RAM text
		// assumes the service reports that same total.
		try (BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"))) {
			for (String line; (line = r.readLine()) != null;)
				if (line.startsWith("MemTotal:")) totalMb = Long.parseLong(line.split("\\s+")[1]) / 1024;
		}
		ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
		// 1 << 30 bytes is 1024 MB available, so used is totalMb - 1024; with 8192 MB total the
		// text would be RAM 7.0G/8.0G.
		mem.availMem = 1L << 30;
		shadowOf(am).setMemoryInfo(mem);
		service();
		// The battery text arrives through the service's receiver, while CPU and RAM come from the
		// scan thread, so those two are polled.
		discharging(40);
		DecimalFormat f = new DecimalFormat("0.0");
		String ram = "RAM " + f.format((totalMb - 1024) / 1024f) + "G/" + f.format(totalMb / 1024f) + "G";
		// awaitNotification returns without failing on timeout; the assertions below catch a value
		// that never arrived.
		awaitNotification(R.id.notification_tv_cpu, "CPU 26%");
		awaitNotification(R.id.notification_tv_ram, ram);
		View v = notificationView();
		assertEquals(ram, text(v, R.id.notification_tv_ram));
		assertEquals("40%", text(v, R.id.notification_tv_battery));
		assertEquals("CPU 26%", text(v, R.id.notification_tv_cpu));
		assertEquals(26, ((ProgressBar) v.findViewById(R.id.notification_pb_cpu)).getProgress());
		ProgressBar bar = v.findViewById(R.id.notification_pb_ram);
		assertEquals(totalMb, bar.getMax());
		assertEquals(totalMb - 1024, bar.getProgress());
		Notification n = nm().getNotification(18888);
		// Passes if either flag is set.
		assertTrue((n.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE)) != 0);
		// Exactly one notification in total: the battery and scan updates reuse the same id.
		assertEquals(1, nm().size());
		assertTrue(shadowOf(n.contentIntent).isActivityIntent());
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// Now 7000 + 5000 = 12000, or 120%, which must be shown as 100%.
		processes(am, 7000, 5000);
		// A second service is created without destroying the first; it posts under the same id,
		// and both threads are interrupted after the test.
		service();
		awaitNotification(R.id.notification_tv_cpu, "CPU 100%");
		assertEquals("CPU 100%", text(notificationView(), R.id.notification_tv_cpu));
	}

	/**
	 * Re-inflates the notification on every round to see the latest posted RemoteViews. It waits
	 * up to 10 s in 20 ms steps, idling the main looper so posted updates land.
	 */
	private void awaitNotification(int id, String expected) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
				&& !expected.equals(text(notificationView(), id));) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Pids start at 2000 and rise by one per share, with names p0, p1 and so on; the same pids key
	 * KnownShares, so each listed process reads its given share.
	 */
	private static void processes(ActivityManager am, int... shares) {
		List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
		KnownShares.shares.clear();
		for (int i = 0; i < shares.length; i++) {
			list.add(new ActivityManager.RunningAppProcessInfo("p" + i, 2000 + i, new String[] { "p" + i }));
			KnownShares.shares.put(2000 + i, shares[i]);
		}
		shadowOf(am).setProcesses(list);
	}

	/** Destroying the service ends its scan thread and its battery updates. */
	@Test
	public void serviceStopsOnDestroy() throws Exception {
		// Kept as a controller so the service can be destroyed through its lifecycle.
		ServiceController<DeviceScanServer> c = Robolectric.buildService(DeviceScanServer.class).create();
		services.add(c.get());
		// 40% reaches the notification while the service is alive.
		discharging(40);
		c.destroy();
		// After destroy, the 30% broadcast must not reach it, so the notification still reads 40%.
		discharging(30);
		assertEquals("40%", text(notificationView(), R.id.notification_tv_battery));
		Thread scan = scanThread(c.get());
		// Waits at most 5 s; the thread has to end by itself after onDestroy, before @After would
		// interrupt it.
		scan.join(5000);
		assertFalse(scan.isAlive());
	}

	/** Notification rules: the battery percent uses the scale and is clamped to 0..100; the icon is cut to it. */
	@Test
	public void serviceBatteryPercentClamp() {
		// Charging at 150 of 100 would be 150%, which is clamped to 100%.
		service();
		battery(150, 100, BATTERY_STATUS_CHARGING, BATTERY_HEALTH_GOOD, 1);
		assertEquals("100%", text(notificationView(), R.id.notification_tv_battery));
		// 45 of 50 is 90%: the text uses level/scale, and the icon is the full
		// notification_battery_state bitmap cut to (int)(width × 0.9) pixels.
		battery(45, 50, BATTERY_STATUS_DISCHARGING, BATTERY_HEALTH_GOOD, 0);
		View v = notificationView();
		assertEquals("90%", text(v, R.id.notification_tv_battery));
		int full = BitmapFactory.decodeResource(app.getResources(), R.drawable.notification_battery_state).getWidth();
		assertEquals((int) (full * 0.9f), batteryIcon(v).getBitmap().getWidth());
		// -5 clamps to 0%, and a zero-width cut leaves the drawable with no bitmap.
		discharging(-5);
		v = notificationView();
		assertEquals("0%", text(v, R.id.notification_tv_battery));
		assertNull(batteryIcon(v).getBitmap());
	}

	private static BitmapDrawable batteryIcon(View v) {
		return (BitmapDrawable) ((ImageView) v.findViewById(R.id.notification_iv_battery)).getDrawable();
	}
}
