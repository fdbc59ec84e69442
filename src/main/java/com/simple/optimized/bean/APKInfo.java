/*
 * Looks up details of one installed package by package name through the PackageManager taken from
 * the context at construction: icon, version name, label, requested permissions and first
 * signature. Each method makes its own independent query. When the package is not found, a method
 * prints the stack trace and returns null, so callers must check for null.
 */
package com.simple.optimized.bean;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class APKInfo {
	private  PackageManager pm;
	
	public APKInfo(Context ctx) {
		pm = ctx.getPackageManager();
	}

	/**
	 * 传入包名，返回值为图标的drawable
	 * 
	 * @param packname
	 * @return
	 */
	public  Drawable getAppIcon(String packname) {
		Drawable icon = null;
		try {
			ApplicationInfo info = pm.getApplicationInfo(packname, 0);
			icon = info.loadIcon(pm);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return icon;
	}
	
	/**
	 * 传入包名，返回值为应用的版本号
	 * @param packname
	 * @return
	 */
	public  String getAppVersion(String packname){
		String version=null;
		try {
			PackageInfo packinfo=pm.getPackageInfo(packname, 0);
			version=packinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * 传入包名，返回值为app的label
	 * @param packname
	 * @return
	 */
	public  String getAppName(String packname){
		String name=null;
		try {
			ApplicationInfo info=pm.getApplicationInfo(packname, 0);
			name=info.loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return name;
	}
	
	/**
	 * 传入包名，获取应用程序的premission
	 * @param packname
	 * @return
	 */
	public  String[] getAppPremission(String packname){
		String[] premission=null;
		try {
			// GET_PERMISSIONS is needed for requestedPermissions to be filled; the array lists the
			// permissions the package asks for, and may be null when it requests none.
			PackageInfo packinfo=pm.getPackageInfo(packname, PackageManager.GET_PERMISSIONS);
			premission=packinfo.requestedPermissions;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return premission;
	}
	
	/**
	 * 传入包名，获取应用程序的signaturecharsstring
	 * @param packname
	 * @return
	 */
	public String getAppSignature(String packname){
		String signature=null;
		try {
			PackageInfo packinfo=pm.getPackageInfo(packname, PackageManager.GET_SIGNATURES);
			// Only the first signature is returned, in the character form produced by
			// toCharsString.
			signature=packinfo.signatures[0].toCharsString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return signature;
	}

}
