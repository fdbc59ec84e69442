/*
 * Keeps a notification showing CPU load, RAM use and battery level, and switches on power-saving
 * settings when the battery runs low. A background thread samples memory and summed per-process
 * CPU every 30 seconds. It then messages a Handler, which rebuilds the notification on the
 * service's thread. A battery-change receiver also rebuilds the notification whenever the
 * percentage changes, and both paths share the sampled fields that sendNotification reads. At or
 * below 20%, with the saver preference on, ResumeData applies the stored choices: screen timeout,
 * brightness, and turning off selected radios and features. onCreate starts the thread and
 * registers the receiver, and onDestroy interrupts and unregisters them.
 */
package com.simple.optimized.server;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.simple.optimized.MainActivity;
import com.simple.optimized.R;
import com.simple.optimized.SimpleApp;
import com.simple.simpletool.CpuMemoryUtil;
import com.simple.tools.LightUtil;
import com.simple.tools.PrefTool;
import com.simple.tools.ShanConstant;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.List;

/**
 * @category 优化到主界面常驻通知栏的服务
 */
@SuppressLint("HandlerLeak")
public class DeviceScanServer extends Service {
	/**
	 * Each notify call with this fixed id replaces the previous notification instead of adding
	 * another one.
	 */
	private static final int NOTIFICATION_ID = 18888;
	/**
	 * Message code the scan thread sends to notificationHandler; handleMessage does not check it.
	 */
	private static final int MSG_WHAT_REFRESH_NOTIFICATION = 2012;
	/**
	 * scan thread sleep time .
	 */
	private static final long SCAN_THREAD_SLEEP_TIME = 30*1000; 

	private NotificationManager manager;
	private ActivityManager activitymanager;
	private CpuMemoryUtil cpumemoryUtil;
	private DecimalFormat decimalformat;

	/**
	 * Free memory in kilobytes (availMem shifted right by 10); sendNotification divides ramTotal
	 * the same way, so both are treated as the same unit.
	 */
	private long ramAvail;
	private long ramTotal;
	/**
	 * Starts at 0, so the first battery broadcast posts a notification unless the level is also 0.
	 */
	private int lastBatteryPercent;

	/**
	 * 电池电量百分比
	 */
	private int batteryPercent;
	/**
	 * Summed process CPU divided by 100, at most 100 because the sum is capped at 10000 first.
	 */
	private int cpuPercent;
	/**
	 * A fixed when value, so the notification timestamp does not change between refreshes.
	 */
	private static final long NITIFICATION_WHEN=0L;
	/**
	 * 电池
	 */
	private static Bitmap bitmapBatteryFull;
	// Seven brightness steps, from the app's floor of 10 up to full 255.
	private int[] screenLight=new int[]{10,51,92,133,173,214,255};
	// Seconds; ResumeData turns them into the milliseconds the setting takes.
	private int [] screenTimeout=new int[]{15,30,60,300,900,1800};
	@Override
	public void onCreate() {
		super.onCreate();
		// Decoded once here; getPercentBitmap crops it on every refresh.
		bitmapBatteryFull = BitmapFactory.decodeResource(getResources(),R.drawable.notification_battery_state);
		decimalformat = new DecimalFormat("0.0");
		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		activitymanager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Started only after manager and decimalformat are set, since both paths into
		// sendNotification use them.
		scanThread.start();
		registeBatteryChangeReceiver();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		// Stops the scan loop and the battery updates, so no notification is posted after this.
		scanThread.interrupt();
		unregisterReceiver(batteryChangeReceiver);
		super.onDestroy();
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service runs only when started.
		return null;
	}

	/**
	 * 扫描线程
	 */
	private Thread scanThread=new Thread(){
		// The loop ends only on an exception: interrupting makes sleep throw InterruptedException,
		// which the catch below takes like any other failure, ending the thread.
		public void run() {
			try {
				while (true) {
					cpumemoryUtil = new CpuMemoryUtil();
					//系统总内存
					ramTotal = CpuMemoryUtil.getmemorypercent();
					ActivityManager.MemoryInfo mMemoryInfo=new ActivityManager.MemoryInfo();
					activitymanager.getMemoryInfo(mMemoryInfo);
					//系统剩余内存
					ramAvail=mMemoryInfo.availMem;
					// Bytes to kilobytes.
					ramAvail=ramAvail>>10;
					int processCpu, temp=0;
					List<ActivityManager.RunningAppProcessInfo> mList = activitymanager
							.getRunningAppProcesses();
					cpuPercent = 0;
					for (int i = 0; i < mList.size(); i++) {
						processCpu=cpumemoryUtil
								.getProcessCpu(mList.get(i).pid);
						temp+=processCpu;
					}
					// Caps the sum so cpuPercent is at most 100; e.g. a sum of 2350 gives 23, and
					// 12000 is cut to 10000, giving 100.
					if(temp>10000){
						temp=10000;
					}
					cpuPercent=temp/100;
					// The notification is built on the handler's thread, not here.
					notificationHandler.sendEmptyMessage(MSG_WHAT_REFRESH_NOTIFICATION);
					sleep(SCAN_THREAD_SLEEP_TIME);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
	/**
	 * Created on the thread that constructs the service, so handleMessage runs on that thread's
	 * looper rather than on the scan thread.
	 */
	private Handler notificationHandler=new Handler(){
		public void handleMessage(Message msg) {
			sendNotification();
		};
	};
	private BroadcastReceiver batteryChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Level is scaled to a percent and clamped to 0..100; e.g. level 45 with scale 50
			// gives 90.
			int nowLevel=intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale=intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			int tempPresent=nowLevel*100/scale;
			if(tempPresent>100)tempPresent=100;
			if(tempPresent<0)tempPresent=0;
			batteryPercent=tempPresent;
			// Posts only when the percent changes; the scan thread refreshes every 30 seconds
			// anyway.
			if(lastBatteryPercent!=batteryPercent){
				lastBatteryPercent=batteryPercent;
				sendNotification();
			}
			// Runs on every broadcast while the level is at or below 20%, not only on crossing it,
			// so the settings are reapplied each time.
			if(batteryPercent<=20 && PrefTool.getBooleanData(context, ShanConstant.BA_ONOFF)){
				ResumeData(context);
			}
		}
	};
	private void registeBatteryChangeReceiver(){
		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current level to the
		// receiver at once.
		IntentFilter mIntentFilter=new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryChangeReceiver, mIntentFilter);
	}
	private void sendNotification() {
		
		Notification mNotification= new Notification();
		
		RemoteViews mRemoteViews=new RemoteViews(getPackageName(), R.layout.notification);
		mRemoteViews.setInt(R.id.notification_pb_cpu,"setProgress",
				cpuPercent);
		// Divided by 1024 here for the progress bar and again below for the text; e.g. ramAvail
		// 1572864 gives 1536 here and "1.5" G below.
		int total=(int) (ramTotal / 1024);
		int avail=(int) (ramAvail / 1024);
		mRemoteViews.setInt(R.id.notification_pb_ram,"setMax",total);
		// The bar shows used memory: max is the total and progress is total minus free.
		mRemoteViews.setInt(R.id.notification_pb_ram,"setProgress",total- avail);
		mRemoteViews.setTextViewText(R.id.notification_tv_cpu, "CPU "+cpuPercent+ "%");
		
		String totalRam=decimalformat.format((float)total/1024);
		String usedRam=decimalformat.format((float)(total- avail)/1024);
		// Null at 0%, see getPercentBitmap.
		mRemoteViews.setImageViewBitmap(R.id.notification_iv_battery, getPercentBitmap());
		mRemoteViews.setTextViewText(R.id.notification_tv_battery, batteryPercent+"%");
		
		mRemoteViews.setTextViewText(R.id.notification_tv_ram, "RAM "+usedRam+"G/"+totalRam+"G");
		
		mNotification.flags=Notification.FLAG_FOREGROUND_SERVICE;
		mNotification.contentView=mRemoteViews;
		mNotification.icon = R.drawable.ic_launcher;  
		
		Intent mIntent=new Intent(this,MainActivity.class);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The same request code with FLAG_UPDATE_CURRENT reuses one pending intent across
		// refreshes; tapping opens MainActivity and clears activities above it.
		PendingIntent mMenuPendingIntent=PendingIntent.getActivity(this, 100, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.contentIntent=mMenuPendingIntent;
		
		mNotification.when=NITIFICATION_WHEN;  
		manager.notify(NOTIFICATION_ID, mNotification);
	}
	/**
	 * 按电量百分比裁剪电池图片
	 * @return 
	 */
	private Bitmap getPercentBitmap(){
		Bitmap pdmap;
		// Keeps the left share of the image; e.g. width 40 at 75% gives 30 pixels. At 0% the width
		// is 0, which createBitmap does not accept, so null is returned instead.
		int pdwidth=(int)(bitmapBatteryFull.getWidth()*(batteryPercent/100f));
		if(pdwidth>0)pdmap=Bitmap.createBitmap(bitmapBatteryFull, 0,0,pdwidth, bitmapBatteryFull.getHeight());
		else pdmap=null; 
		return pdmap;
	}
	
	/**
	 * Applies the stored power-saving choices; each feature step below runs only if its preference
	 * is true.
	 */
	public void ResumeData(Context context){
		try {
			// The preference holds an index into screenTimeout; e.g. index 2 gives 60 seconds,
			// written as 60000 ms. Failures here are logged so the later steps still run.
			setScreenOffTime(screenTimeout[PrefTool.getIntegerData(context, ShanConstant.BA_TIMEOUT)]*1000);
		} catch (Exception e) { e.printStackTrace();}
		// Same index scheme for brightness: index 3 gives 133.
		LightUtil.saveBrightness(context.getContentResolver(), screenLight[PrefTool.getIntegerData(context, ShanConstant.BA_SCREENLIGHT)]);
		if (PrefTool.getBooleanData(this, ShanConstant.BA_WIFI))
				wifiSetting(false);
		if (PrefTool.getBooleanData(this, ShanConstant.BA_BLUETOOTH))
			bluetoothSetting(false);
		if (PrefTool.getBooleanData(this, ShanConstant.BA_GPS))
			toggleGPS();
		if (PrefTool.getBooleanData(this, ShanConstant.BA_FLY))
			setFlyModel(false);
		if (PrefTool.getBooleanData(this, ShanConstant.BA_MOBILE))
			toggleMobileData(context, false);
		/**
		 * screen auto rotation. 
		 */
		if (PrefTool.getBooleanData(this, ShanConstant.BA_AUTOSCREEN))
			autoChangeScreen(false);
		/**
		 * background . 
		 */
		if (PrefTool.getBooleanData(this, ShanConstant.BA_BACKGROUND))
			setMasterSyncAutomatically(false);
		/**
		 * ring . 
		 */
		if (PrefTool.getBooleanData(this, ShanConstant.BA_RINGTONE))
			silentModel((AudioManager) SimpleApp.SimpleContext.getSystemService(Context.AUDIO_SERVICE));
	}
	/**
	 * 打开/关闭飞行模式
	 * 
	 * @param flag
	 */
	public void setFlyModel(boolean flag) {
		ContentResolver cr = getContentResolver();
		// Writes "1" or "0", then broadcasts the change so listeners see the new value; both
		// branches send the same action.
		if (flag) {
			// 需要修改的值
			Settings.System.putString(cr, Settings.System.AIRPLANE_MODE_ON, "1");
			// 广播，一般有广播接收器接收
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			sendBroadcast(intent);
		} else {
			Settings.System.putString(cr, Settings.System.AIRPLANE_MODE_ON, "0");
			// 广播，一般有广播接收器接收
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			sendBroadcast(intent);
		}
	}
	/**
	 * 打开/关闭 WIFI
	 * 
	 * @param flag
	 */
	public void wifiSetting(boolean flag) {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (flag) {
			wifiManager.setWifiEnabled(true);
			Toast.makeText(this, "正在打开WIFI", Toast.LENGTH_SHORT).show();
		} else {
			wifiManager.setWifiEnabled(false);
			Toast.makeText(this, "正在关闭WIFI", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 判断WIFI是否打开
	 * 
	 * @return
	 */
	public boolean getWifiState() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled();
	}

	/**
	 * 打开/关闭 Bluetooth
	 * 
	 * @param flag
	 */
	public void bluetoothSetting(boolean flag) {
		// getDefaultAdapter returns null on devices without Bluetooth. These methods then do nothing
		// or report off.
		BluetoothAdapter bluetoothManager = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothManager == null) {
			return;
		}
		if (!flag) {
			bluetoothManager.disable();
		} else {
			bluetoothManager.enable();
		}
	}

	/**
	 * Bluetooth是否打开
	 * 
	 * @return
	 */
	public boolean getBluetoothState() {
		BluetoothAdapter bluetoothManager = BluetoothAdapter.getDefaultAdapter();
		// A null adapter counts as off.
		return bluetoothManager != null && bluetoothManager.isEnabled();
	}

	/**
	 * 关闭GPS定位
	 */
	public void toggleGPS() {
		// From API 8 the secure location setting is written directly; older releases instead send
		// a broadcast to the settings widget provider.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			changeGps(false);
		} else {
			Intent gpsIntent = new Intent();
			gpsIntent
					.setClassName("com.android.settings",
							"com.android.settings.widget.SettingsAppWidgetProvider");
			gpsIntent.addCategory("android.intent.category.ALTERNATIVE");
			gpsIntent.setData(Uri.parse("custom:3"));
			try {
				// A cancelled PendingIntent is logged and the GPS state is left as it is.
				PendingIntent.getBroadcast(this, 0, gpsIntent, 0).send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}
	}
	@TargetApi(Build.VERSION_CODES.FROYO)
	public void changeGps(boolean flag) {
		// Writes the GPS provider flag into the secure settings table.
		Settings.Secure.setLocationProviderEnabled(
				getContentResolver(), LocationManager.GPS_PROVIDER,
				flag);
	}
	public boolean isOnOffGps() {
		LocationManager locationManager = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
		return locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	/**
	 * 开关手机无线数据连接
	 */
	private void toggleMobileData(Context context, boolean enabled) {
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		Class conMgrClass = null; // ConnectivityManager类
		Field iConMgrField = null; // ConnectivityManager类中的字段
		Object iConMgr = null; // IConnectivityManager类的引用
		Class iConMgrClass = null; // IConnectivityManager类
		Method setMobileDataEnabledMethod = null; // setMobileDataEnabled方法
		// Reaches ConnectivityManager's private mService object and calls its
		// setMobileDataEnabled(boolean) by reflection; if the field or method is absent or the
		// call fails, the exception is logged and nothing else happens.
		try {
			// 取得ConnectivityManager类
			conMgrClass = Class.forName(conMgr.getClass().getName());
			// 取得ConnectivityManager类中的对象mService
			iConMgrField = conMgrClass.getDeclaredField("mService");
			// 设置mService可访问
			iConMgrField.setAccessible(true);
			// 取得mService的实例化类IConnectivityManager
			iConMgr = iConMgrField.get(conMgr);
			// 取得类IConnectivityManager
			iConMgrClass = Class.forName(iConMgr.getClass().getName());
			// 取得IConnectivityManager中的setMobileDataEnabled(boolean)方法
			setMobileDataEnabledMethod = iConMgrClass.getDeclaredMethod(
					"setMobileDataEnabled", Boolean.TYPE);
			// 设置setMobileDataEnabled方法是否可访问
			setMobileDataEnabledMethod.setAccessible(true);
			// 调用setMobileDataEnabled方法
			setMobileDataEnabledMethod.invoke(iConMgr, enabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void autoChangeScreen(boolean enable) {
		// 1 turns accelerometer-driven rotation on, 0 turns it off.
		if (enable)
			Settings.System.putInt(getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION, 1);
		else
			Settings.System.putInt(getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION, 0);
	}
	public boolean getAutoChangeScreen() {
		// A missing setting reads as 0, meaning off; any nonzero value counts as on.
		int flag = Settings.System.getInt(getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0);
		//屏幕自动旋转已开启
		if (flag != 0) {
			return true;
		} else {
			return false;
		}

	}
	/**
	 * 后台设置
	 * @param toggle
	 * @return
	 */
	private static boolean setMasterSyncAutomatically(boolean toggle) {
		boolean result = true;
		try {
			// Looks up the static method and invokes it with a null target; any failure returns
			// false instead of throwing.
			Method method = ContentResolver.class.getMethod("setMasterSyncAutomatically",
							new Class[] {Boolean.TYPE });
			method.invoke(null, new Object[]{Boolean.valueOf(toggle) });
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * @param outime 设置屏幕时间
	 * @throws Exception
	 */
	public void setScreenOffTime(int outime) throws Exception {
		// getInt without a default throws SettingNotFoundException if the setting is absent, so
		// putInt is skipped and the exception reaches the caller, which in ResumeData catches it.
		int time = Settings.System.getInt(getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT);

		Settings.System.putInt(getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT, outime);
	}
	protected void silentModel(AudioManager audio) {
		// Silent ringer, with vibration turned off for both ringer and notifications.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
				AudioManager.VIBRATE_SETTING_OFF);
		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
				AudioManager.VIBRATE_SETTING_OFF);
	}
	protected void ringModel(AudioManager audio) {
		// Normal ringer, but vibration is still turned off for both types, as in silentModel.
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
				AudioManager.VIBRATE_SETTING_OFF);
		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
				AudioManager.VIBRATE_SETTING_OFF);

	}
}
