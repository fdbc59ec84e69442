package com.rcplatform.moreapp.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the "more apps" promotion service, which can't be had here: it knows no company
 * application, so no process is left out of the kill list for being one.
 */
public class MoreAppUtils {

	public static List<String> getAllCompanyApplicationPackages() {
		return new ArrayList<String>();
	}
}
