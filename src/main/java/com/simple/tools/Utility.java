/*
 * Gathers helpers for installed apps: reading an app's cache, data and code sizes through
 * PackageManager's hidden getPackageSizeInfo by reflection, formatting byte counts, showing short
 * toasts, and redrawing icons into square bitmaps of one size. The size query fills an AppInfo
 * through PkgSizeObserver's callback, so its fields change only when the system calls back, after
 * queryPacakgeSize has returned. The icon size is read from the app_icon_size dimension once and
 * then kept in a static field shared by all calls.
 */
package com.simple.tools;

import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.text.format.Formatter;
import android.widget.Toast;

import com.simple.optimized.R;
import com.simple.optimized.bean.AppInfo;

import java.lang.reflect.Method;

public class Utility {

	/**
	 * A value of -1 marks the size as not yet read. createAppDrawable loads it on first use.
	 */
	private static int mIconSize = -1; // 统一规定icon的长宽
	
	
	public static class PkgSizeObserver extends IPackageStatsObserver.Stub{

		
		/**
		 * Must be set through setAppInfo before the callback arrives, or onGetStatsCompleted
		 * throws NullPointerException.
		 */
		private AppInfo appInfo;
		private long cachesize; //缓存大小
		private long codesize; //应用程序大小
		private long datasize;
		private long totalsize; //总大小

		public void setAppInfo(AppInfo appInfo){
			this.appInfo=appInfo;
		}
		@Override
		public void onGetStatsCompleted(PackageStats pStats,boolean succeeded)
				throws RemoteException {		
				appInfo.cachesize=pStats.cacheSize;
				appInfo.datasize=pStats.dataSize;
				appInfo.codesize=pStats.codeSize;
				// The total is the sum of the three copied sizes: for example, 2048 cache, 4096
				// data and 10240 code give 16384.
				appInfo.totalsize=appInfo.cachesize+appInfo.datasize+appInfo.codesize;
		}
		
		
	}
	
	public static void queryPacakgeSize(String pkgName,PackageManager pm,AppInfo appInfo) throws Exception{
		// A null pkgName returns without any query.
		if (pkgName != null) {
			try {
				// 使用反射机制得到PackageManager类的隐藏函数getPackageSizeInfo; getMethod also finds
				// it where the class inherits it rather than declaring it.
				Method getPackageSizeInfoMethod = pm.getClass().getMethod(
						"getPackageSizeInfo", String.class,
						IPackageStatsObserver.class);
				
				
				//调用 getPackageSizeInfo 方法，需要包名 ，以及回调
				PkgSizeObserver pkgSizeObserver = new PkgSizeObserver();
				pkgSizeObserver.setAppInfo(appInfo);
				// Sizes arrive later through the observer, not by the time this returns.
				getPackageSizeInfoMethod.invoke(pm, pkgName, pkgSizeObserver);
			} catch (Exception ex) {
				ex.printStackTrace();
				// Reflection failures, such as the method not existing, are logged and then
				// rethrown to the caller.
				throw ex;
			}
		}
	}
		 
	
	public static String formateFileSize(Context context,long size){
		// Builds a short readable label scaled to a unit, such as KB or MB, using the context's
		// resources.
		return Formatter.formatFileSize(context, size);
	}
	
	
	public static void toast(Context c,String s){
		Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
	}
	
	
	 private Utility() {}

	 /**
	  * 给icon统一规定尺寸。
	  */
	 public static Drawable createAppDrawable(Context context,
	 Drawable icon) {
		
	  // The lock serializes the lazy size read and the drawing, since mIconSize is static state
	  // shared by every caller.
	  synchronized (Utility.class) {
		  
	   if (mIconSize == -1) {
		   	initStatistics(context);
	   }
	  
	   Canvas canvas = new Canvas();
	   // For example, app_icon_size of 48dp on a screen with density 2 gives 96 pixels, so the
	   // bitmap is 96 by 96 ARGB.
	   Bitmap bmp = // 创建空白的bitmap(mIconSize,mIconSize)
	   Bitmap.createBitmap(mIconSize, mIconSize,
	   Bitmap.Config.ARGB_8888);
	  
	   canvas.setBitmap(bmp);
	  
	   canvas.setDensity(context.getResources().
	   getDisplayMetrics().densityDpi);
	  
	   // Every icon is stretched to the full square, whatever its own intrinsic size.
	   icon.setBounds(0, 0, mIconSize, mIconSize);
	  
	   icon.draw(canvas); // 填入空白bitmap
	  
	   // A BitmapDrawable's bitmap is drawn scaled over the same mIconSize square. Other icons,
	   // such as adaptive or vector ones, keep what icon.draw put there.
	   if (icon instanceof BitmapDrawable) {
	   canvas.drawBitmap(((BitmapDrawable)icon).getBitmap(),// 加框
	   null, new Rect(0, 0, mIconSize, mIconSize), null);
	   }
	  
	   Drawable d =new BitmapDrawable(context.getResources(),bmp); // 转为drawable 
	   return d;
	  
	  }
	  
	 }
	
	 /**
	  * 统一规定icon的size。
	  */
	 public static void initStatistics(Context context) {
		 // getDimension converts the dimension to pixels for the current display, and the int cast
		 // truncates, so 72.5 becomes 72.
		 mIconSize = (int)context.getResources().getDimension(R.dimen.app_icon_size);
	 }
}
