/*
 * Stores and reads app settings in one private SharedPreferences file named by
 * ShanConstant.SPF_NAME. Typed helpers wrap the generic get and put methods with fixed keys for
 * the toast sound flag, automatic brightness, the manual brightness level and the Wi-Fi switch.
 * Each write calls commit, which saves synchronously on the calling thread before returning.
 */
package com.simple.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 存储一些数据
 *
 */
public class PrefTool {
	
	/* 判断静音模式 */
	public static boolean getToastSound(Context c){
		return getBooleanData(c, ShanConstant.TOAST);
	}
	/* 设置静音模式 */
	public static void setToastSound(Context c, boolean b){
		putBooleanData(c, ShanConstant.TOAST, b);
	}
	
	/* 自动亮度模式 */
	public static void setAutoBrightness(Context c, boolean b){//	自动亮度
		putBooleanData(c, ShanConstant.BRIGHTNESS_AUTO, b);      //true开
	}
	public static boolean getAutoBrightness(Context c){
		return getBooleanData(c, ShanConstant.BRIGHTNESS_AUTO);
	}
	
	/* 设置亮度  */
	public static void setBrightnessInt(Context c, int b){//	手动亮度
		// The level is stored as given, and no range is applied here.
		putIntegerData(c, ShanConstant.BRIGHTNESS_SET, b);
	}
	public static int getBrightnessInt(Context c){
		return getIntegerData(c, ShanConstant.BRIGHTNESS_SET);
	}
	
	public static void setBAWIFI(Context c, boolean b){ // wifi延时
		putBooleanData(c, ShanConstant.BA_WIFI, b);
	}
	
	
	/*get and set sharedPreferences.putBooleanData */
	public static boolean getBooleanData(Context c,String name){
		SharedPreferences spf = c.getSharedPreferences(ShanConstant.SPF_NAME, Context.MODE_PRIVATE);
		// A missing key reads as false, so an unset flag and a saved false look the same to
		// callers.
		return spf.getBoolean(name, false);
	}
	public static String getStringData(Context c,String name){
		SharedPreferences spf = c.getSharedPreferences(ShanConstant.SPF_NAME, Context.MODE_PRIVATE);
		// Strings default to null and integers to 0 when the key was never written.
		return spf.getString(name, null);
	}
	public static int getIntegerData(Context c,String name){
		SharedPreferences spf = c.getSharedPreferences(ShanConstant.SPF_NAME, Context.MODE_PRIVATE);
		return spf.getInt(name, 0);
	}
	public static void putBooleanData(Context c,String name,boolean value){
		SharedPreferences spf = c.getSharedPreferences(ShanConstant.SPF_NAME,Context.MODE_PRIVATE);
		// commit's success result is ignored, so a failed write goes unnoticed.
		spf.edit().putBoolean(name, value).commit();
	}
	public static void putIntegerData(Context c,String name, int value){
		SharedPreferences spf = c.getSharedPreferences(ShanConstant.SPF_NAME,Context.MODE_PRIVATE);
		spf.edit().putInt(name, value).commit();
	}
	public static void puStringData(Context c,String name, String value){
		SharedPreferences spf = c.getSharedPreferences(ShanConstant.SPF_NAME,Context.MODE_PRIVATE);
		spf.edit().putString(name, value).commit();
	}
	
}
