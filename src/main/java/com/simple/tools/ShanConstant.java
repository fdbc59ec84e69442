/*
 * Holds the string constants shared by the tools: the preferences file name, and the keys under
 * which settings, switch states and battery details are saved.
 */
package com.simple.tools;

public class ShanConstant {
	
	public static final String INSTALLSUT = "shortcurt";
	public static final String SHOUMENU = "com.simple.showmenu";
	/**
	 * PrefTool opens the file by this name, so changing it leaves earlier saved values behind in
	 * the old file.
	 */
	public static final String SPF_NAME = "simplTools";
	public static final String TOAST = "toast";
	/**
	 * BRIGHTNESS_AUTO holds a boolean and BRIGHTNESS_SET holds an int. Reading either key with the
	 * other type makes SharedPreferences throw ClassCastException.
	 */
	public static final String BRIGHTNESS_AUTO = "brightness_auto";
	public static final String BRIGHTNESS_SET = "brightness_set";
	public static final String NOTIF = "notice";

	/* 开关项: each switch item keeps its saved state under one of these keys. */
	public static final String BA_WIFI = "baWifi";
	/**
	 * All keys share one preferences file, so each value must differ from every other key. Two
	 * equal keys would overwrite each other's saved state.
	 */
	public static final String BA_TIMEOUT = "baTimeout";
	public static final String BA_AUTOSCREEN = "baAutoscreen";
	public static final String BA_FLY = "baFly";
	public static final String BA_BLUETOOTH = "baBluetooth";
	public static final String BA_GPS = "baGps";
	public static final String BA_SCREENLIGHT = "baScreenlight";

	public static final String BA_MOBILE = "baMobile";
	
	public static final String BA_BACKGROUND = "baBackground";
	public static final String BA_RINGTONE = "baringtone";

	
	/* 电池信息: 充电方式/使用电时间/电池电量 (charge source, usage time and capacity) */
	public static final String BA_PERCHARGE_USB = "ba_charge_usb";
	/**
	 * Each charge source has its own key next to BA_PERCHARGE_USB.
	 */
	public static final String BA_PERCHARGE_AC = "ba_charge_ac";
	public static final String BA_PERCHARGE_WIRELESS = "ba_charge_wireless";
	public static final String BA_PERUSE = "ba_use";
	public static final String BA_CAPACITY = "baCapacity";
	public static final String BA_ONOFF = "baOnOff";
	
}
