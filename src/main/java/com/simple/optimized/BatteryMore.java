/*
 * Builds one switch for each saved battery option and keeps it in step with its preference. On
 * start every switch shows the stored boolean, and every flip is written back at once under the
 * same key.
 */
package com.simple.optimized;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.simple.tools.PrefTool;
import com.simple.tools.ShanConstant;

/**
 * 省电设置: the switches DeviceScanServer.ResumeData applies when the battery runs low, and the
 * master switch that lets it.
 */
public class BatteryMore extends Activity {
	/** Each view id here is saved under the key at the same index. */
	private int[] togIds = new int[] { R.id.check, R.id.tog_wifi, R.id.tog_bluetooth, R.id.tog_gps,
			R.id.tog_fly, R.id.tog_mobile, R.id.tog_screen, R.id.tog_background, R.id.tog_ringtone };
	/**
	 * Must keep the same length and order as togIds, because the loop in onCreate indexes both
	 * arrays with one counter; a missing key throws ArrayIndexOutOfBoundsException.
	 */
	private String[] togKeys = new String[] { ShanConstant.BA_ONOFF, ShanConstant.BA_WIFI,
			ShanConstant.BA_BLUETOOTH, ShanConstant.BA_GPS, ShanConstant.BA_FLY,
			ShanConstant.BA_MOBILE, ShanConstant.BA_AUTOSCREEN, ShanConstant.BA_BACKGROUND,
			ShanConstant.BA_RINGTONE };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.battery_setting);
		((TextView) findViewById(R.id.custom_title_label)).setText(R.string.battery_echo_title);
		findViewById(R.id.custom_title_btn_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		for (int i = 0; i < togIds.length; i++) {
			final String key = togKeys[i];
			CompoundButton tog = (CompoundButton) findViewById(togIds[i]);
			// The stored value is set before the listener is attached, so loading it does not
			// write it straight back.
			tog.setChecked(PrefTool.getBooleanData(this, key));
			tog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The WIFI switch goes through PrefTool.setBAWIFI, which still stores under
					// BA_WIFI, the key getBooleanData reads back.
					if (ShanConstant.BA_WIFI.equals(key)) {
						PrefTool.setBAWIFI(BatteryMore.this, isChecked);
					} else {
						PrefTool.putBooleanData(BatteryMore.this, key, isChecked);
					}
				}
			});
		}
	}
}
