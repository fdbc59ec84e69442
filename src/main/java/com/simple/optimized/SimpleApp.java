/*
 * Stores the application context in a static field at process start; the field stays null until
 * onCreate runs, and ImportPreference reads it.
 */
package com.simple.optimized;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application. The cards read the application context from SimpleContext.
 */
public class SimpleApp extends Application {

	public static Context SimpleContext;

	@Override
	public void onCreate() {
		super.onCreate();
		SimpleContext = getApplicationContext();
	}
}
