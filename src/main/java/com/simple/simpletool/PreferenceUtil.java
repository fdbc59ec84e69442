/*
 * Reads the app's cleaning settings from one private SharedPreferences file. Any key that has not
 * been written returns a fixed default.
 */
package com.simple.simpletool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 偏好设置工具类. Every getter reads the "sample_settings" file. Keys and defaults must match
 * whatever writes these settings.
 */
public class PreferenceUtil {

	/**
	 * Kept for the object's lifetime; each getter reopens the preferences through it rather than
	 * caching values.
	 */
	private Context context;

	public PreferenceUtil(Context context) {
		this.context = context;
	}

	/*
	 * 获得是否显示系统运行的程序
	 */
	public boolean getshowsystem() {
		SharedPreferences pref = context.getSharedPreferences(
				"sample_settings", Context.MODE_PRIVATE);
		boolean isshow = pref.getBoolean(
				"show_system_process", false);
		return isshow;

	}

	/*
	 * 获得清理模式
	 */
	public String getmodel() {

		SharedPreferences pref = context.getSharedPreferences(
				"sample_settings", Context.MODE_PRIVATE);
		String model = pref.getString(
				"choice_model", "normal");
		return model;

	}


	/*
	 * 获得自动清理
	 */

	public boolean getautoclean() {

		SharedPreferences pref = context.getSharedPreferences(
				"sample_settings", Context.MODE_PRIVATE);
		boolean autoclean = pref.getBoolean("auto_clean", true);

		return autoclean;
	}
	/*
	 * 获得清理频率
	 */

	public String getcleanfrequency() {

		SharedPreferences pref = context.getSharedPreferences(
				"sample_settings", Context.MODE_PRIVATE);
		// The frequency is stored and returned as a string that defaults to "2", so callers must
		// parse it themselves.
		String frequency = pref.getString(
				"clean_frequency", String.valueOf(2));

		return frequency;
	}
}
