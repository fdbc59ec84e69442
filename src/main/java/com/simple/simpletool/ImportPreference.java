/*
 * A single static check that fills ImportantProcessUtil's lists on first use from
 * SimpleApp.SimpleContext, so the Application must already have started.
 */
package com.simple.simpletool;

import com.simple.optimized.SimpleApp;

/**
 * Tells which processes the kill list spares: those ImportantProcessUtil lists (launcher, widget,
 * time, SMS and call receivers).
 */
public class ImportPreference {

	public static boolean isImportant(String processName) {
		// The lists are filled once, on the first call.
		if (ImportantProcessUtil.listmainvalue == null) {
			ImportantProcessUtil.initprocess(SimpleApp.SimpleContext);
		}
		// An exact name match in either list counts.
		return ImportantProcessUtil.listmainvalue.contains(processName)
				|| ImportantProcessUtil.listappwidgetvalue.contains(processName);
	}
}
