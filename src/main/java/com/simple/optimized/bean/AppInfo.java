/*
 * A mutable record. Label, icon, package name, location and install time go through setters, while
 * the four sizes and isSystem are public fields written directly; only cachesize and totalsize
 * also have getters.
 */
package com.simple.optimized.bean;

import android.graphics.drawable.Drawable;

/**
 * One app entry of the cache, uninstall and app-to-SD lists. The sizes are filled later by
 * Utility.PkgSizeObserver.
 */
public class AppInfo {
	private String appLabel;
	private Drawable appIcon;
	private String pkgName;
	/** "0" on the SD card, "1" on the phone. */
	private String appLocation;
	private String installTime;

	/**
	 * Plain longs that default to 0, so an entry reads 0 until its size has been filled in.
	 */
	public long cachesize;
	public long datasize;
	public long codesize;
	public long totalsize;
	public boolean isSystem;

	public String getAppLabel() {
		return appLabel;
	}

	public void setAppLabel(String appLabel) {
		this.appLabel = appLabel;
	}

	public Drawable getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getAppLocation() {
		return appLocation;
	}

	public void setAppLocation(String appLocation) {
		this.appLocation = appLocation;
	}

	public String getInstallTime() {
		return installTime;
	}

	public void setInstallTime(String installTime) {
		this.installTime = installTime;
	}

	public long getCachesize() {
		return cachesize;
	}

	public long getTotalsize() {
		return totalsize;
	}
}
