/*
 * Takes a snapshot of the installed applications once, when constructed, and finds the entry whose
 * process name matches a given name.
 */
package com.simple.optimized.bean;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class PackagesInfo {
	private List<ApplicationInfo> appList;

	public PackagesInfo(Context ctx) {
		// 在构造器里面直接获取应用程序信息
		appList = ctx.getApplicationContext().getPackageManager()
				.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
	}

	/**
	 * Linear search that returns the first match; returns null for a null name or when no app uses
	 * that process name.
	 */
	public ApplicationInfo getInfo(String processName) {
		if (processName != null) {
			for (ApplicationInfo appinfo : appList) {
				if (processName.equals(appinfo.processName)) {
					return appinfo;
				}
			}
		}
		return null;
	}
}
