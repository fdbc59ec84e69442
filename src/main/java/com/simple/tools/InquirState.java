/*
 * Reads the current on or off state of device settings from system settings and services through
 * the Context held in mContext. The covered settings are airplane mode, Bluetooth, GPS, haptic
 * feedback, automatic brightness, screen-off timeout, auto-sync and Wi-Fi. The state is queried
 * again on each call and no result is cached, so callers see changes made elsewhere.
 */
package com.simple.tools;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

public class InquirState {
	private int mMode = 0;
    public Context mContext;

	public InquirState(Context context, int mode) {
		mMode = mode;
		this.mContext = context;
	}

	/**
	 * A missing airplane-mode setting falls back to 0 and reads as off.
	 */
	public boolean airplaneState() {
		return Settings.System.getInt(mContext.getContentResolver(), // 判断飞行模式
				Settings.System.AIRPLANE_MODE_ON, 0) == 1;
	}

    public boolean bluetoothState() { // 蓝牙
		// Only STATE_ON sets true. TURNING_ON, TURNING_OFF and any other value leave flag false.
		boolean flag = false;
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A device without Bluetooth has no adapter, which reads as off.
		switch (bluetoothAdapter == null ? BluetoothAdapter.STATE_OFF : bluetoothAdapter.getState()) {
		case BluetoothAdapter.STATE_ON:
			flag = true;
			break;
		case BluetoothAdapter.STATE_OFF:
			flag = false;
			break;
		case BluetoothAdapter.STATE_TURNING_ON:
			break;
		case BluetoothAdapter.STATE_TURNING_OFF:
			break;
		}
		return flag;
	}

	public boolean gpsState() { // 判断当前GPS模块是否开启
		LocationManager alm = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		if (alm.isProviderEnabled(LocationManager.GPS_PROVIDER)) { // 判断当前GPS模块是否开启
			return true;
		} else {
			return false;
		}
	}

	public boolean hapticState() { // 触动反馈
		// A missing haptic setting falls back to 0 and reads as off.
		return Settings.System.getInt(mContext.getContentResolver(),
				Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 1;
	}

	public boolean lightOfScreenAutoState() { // 亮度
		boolean autoBrightness = false;
		// This overload of getInt has no default, so a missing brightness-mode setting throws.
		// That case is logged and returns false.
		try {
			autoBrightness = Settings.System.getInt(
					mContext.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		} catch (Settings.SettingNotFoundException e1) {
			e1.printStackTrace();
		}
		return autoBrightness;
	}

	public int lockScreenValue() { // 锁屏
		// The timeout is in milliseconds, with 30000 (30 seconds) used when the setting is absent.
		return Settings.System.getInt(mContext.getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT, 30000);
	}

	public boolean mobileDataState() { // 移动数据
		return false;
	}

	public boolean syncState() { // 同步开关
		// Reads the global auto-sync switch, not any single account's setting.
		return ContentResolver.getMasterSyncAutomatically();
	}

	public boolean wifiState() { // wifi
		WifiManager wifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		// ENABLING already counts as on, while DISABLING already counts as off, so a radio in
		// transition reports the state it is heading to.
		switch (wifiManager.getWifiState()) {
		case WifiManager.WIFI_STATE_ENABLING:
			return true;
		case WifiManager.WIFI_STATE_ENABLED:
			return true;
		case WifiManager.WIFI_STATE_DISABLING:
			return false;
		case WifiManager.WIFI_STATE_DISABLED:
			return false;
		case WifiManager.WIFI_STATE_UNKNOWN:
			return false;
		default:
			return false;
		}
	}
}
