/*
 * Looks up package details through PackageManager. One method prints the "tel" and "channel"
 * meta-data entries of a named package to standard output. The other loads a package's label and
 * version name.
 */
package com.simple.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ParaseUtil {
	
	private void testApplicationMetaData(Context context,String packageName){
		try{
			// GET_META_DATA is needed for metaData to be filled. Any exception, including a
			// package without meta-data, is caught and its stack trace printed.
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			String tel = applicationInfo.metaData.getString("tel");
			System.out.println("tel:"+tel);
			String channel = applicationInfo.metaData.getString("channel");
			System.out.println("channel:"+channel);
			}catch(Exception e){
			e.printStackTrace();
			}
	}
	
	
	public static void getVersion(Context context,String pkgname){
		PackageInfo pi = null;
		try{
			pi = context.getPackageManager().getPackageInfo(pkgname, 0);
			String app_name = pi.applicationInfo.loadLabel(context.getPackageManager()).toString();
			String versionName = pi.versionName; // versionName 是版本号, 如1.2.34
			
		}catch(PackageManager.NameNotFoundException e ){
			// An unknown package name is logged here and not rethrown.
			e.printStackTrace();
		}
	}
}
