/*
 * Static helpers over two separate things: the system settings SCREEN_BRIGHTNESS and
 * SCREEN_BRIGHTNESS_MODE, read and written through a ContentResolver, and the current window's own
 * brightness. Writing one does not change the other.
 */
package com.simple.tools;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * Screen brightness, 0-255, and the system's automatic brightness mode.
 */
public class LightUtil {

	/** The system brightness; 255 when it was never set. */
	public static int getScreenBrightness(Context context) {
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, 255);
	}

	/** Writes the system brightness. */
	public static void saveBrightness(ContentResolver resolver, int brightness) {
		// Only the stored setting changes; an open window keeps any level set by setBrightness.
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
	}

	/** This window's brightness only. */
	public static void setBrightness(Activity activity, int brightness) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// Scales 0-255 to the window's 0-1 range; for example, 128 becomes 128 / 255 ≈ 0.50.
		lp.screenBrightness = brightness / 255f;
		activity.getWindow().setAttributes(lp);
	}

	public static void startAutoBrightness(Context context) {
		// Only the mode is written; the stored brightness value stays as it was.
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	}

	public static void stopAutoBrightness(Context context) {
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}

	/** A mode that was never set counts as manual. */
	public static boolean isAutoBrightness(ContentResolver resolver) {
		return Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
	}
}
