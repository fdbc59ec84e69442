/*
 * Collects, through PackageManager queries, the components that answer a fixed set of system
 * broadcasts and actions, then records their process names. initprocess fills the static lists.
 * Time-related receivers go to listtime. Launcher, telephony, power and other system-event
 * receivers, plus ACTION_CALL activities, go to listmain. Widget-update receivers, merged with
 * listtime, go to listappwidget. The two value lists are then built from listmain and
 * listappwidget. Every caller shares these static fields, which stay null until initprocess has
 * run once and are replaced on each later call.
 */
package com.simple.simpletool;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class ImportantProcessUtil
{
	
	public List<String> importantwidget;
	public static List<ResolveInfo> listtime;
	public static List<ResolveInfo> listappwidget;
	public static List<ResolveInfo> listmain;
	public static List<String>listmainvalue;
	public static List<String>listappwidgetvalue;
	
	/**
	 * GET_DISABLED_COMPONENTS makes each query also return components that are currently disabled.
	 */
	private static final int flags = PackageManager.GET_DISABLED_COMPONENTS;
	private static final String timeaction = "android.intent.action.TIME_SET";
	private static final String smsaction = "android.provider.Telephony.SMS_RECEIVED";
	private static final String goingcallaction = "android.intent.action.NEW_OUTGOING_CALL";
	private static final String appwidget = "android.appwidget.action.APPWIDGET_UPDATE";
	private static final String shortcutaction = "com.android.launcher.action.UNINSTALL_SHORTCUT";

	public static void initprocess(Context context)
	{
		PackageManager manager = context.getApplicationContext()
				.getPackageManager();
		/*
		 * 获取系统动态注册的广播进程
		 */
		// 系统时间修改进程
		Intent timezone = new Intent(Intent.ACTION_TIMEZONE_CHANGED);
		// The addAll calls below modify the list returned by this query.
		listtime = manager.queryBroadcastReceivers(timezone, flags);

		// Results are appended without de-duplication. A receiver registered for several of these
		// actions appears once per match, and ACTION_TIME_CHANGED is queried both here and again
		// below.
		Intent time = new Intent(Intent.ACTION_TIME_CHANGED);
		listtime.addAll(manager.queryBroadcastReceivers(time, flags));

		Intent timetick = new Intent(Intent.ACTION_TIME_TICK);
		listtime.addAll(manager.queryBroadcastReceivers(timetick, flags));

		Intent timeset = new Intent(Intent.ACTION_TIME_CHANGED);
		listtime.addAll(manager.queryBroadcastReceivers(timeset, flags));

		Intent datechanged = new Intent(Intent.ACTION_DATE_CHANGED);
		listtime.addAll(manager.queryBroadcastReceivers(datechanged, flags));

		// 主界面进程
		Intent mainaction = new Intent(Intent.ACTION_MAIN);
		mainaction.addCategory(Intent.CATEGORY_LAUNCHER);
		listmain = manager.queryBroadcastReceivers(mainaction, flags);
		Intent actionadd = new Intent(shortcutaction);
		listmain.addAll(manager.queryBroadcastReceivers(actionadd, flags));

		Intent smsintent = new Intent(smsaction);
		listmain.addAll(manager.queryBroadcastReceivers(smsintent, flags));

		Intent callintent = new Intent(goingcallaction);
		listmain.addAll(manager.queryBroadcastReceivers(callintent, flags));

		Intent wallpaper = new Intent(Intent.ACTION_WALLPAPER_CHANGED);
		listmain.addAll(manager.queryBroadcastReceivers(wallpaper, flags));

		Intent power = new Intent(Intent.ACTION_POWER_CONNECTED);
		listmain.addAll(manager.queryBroadcastReceivers(power, flags));

		Intent provider = new Intent("android.intent.action.PROVIDER_CHANGED");
		listmain.addAll(manager.queryBroadcastReceivers(provider, flags));
		
		Intent shutdown = new Intent("android.intent.action.ACTION_SHUTDOWN");
		listmain.addAll(manager.queryBroadcastReceivers(shutdown, flags));
		
		Intent googleon = new Intent("android.intent.action.GTALK_CONNECTED");
		listmain.addAll(manager.queryBroadcastReceivers(googleon, flags));

		Intent screen = new Intent("android.intent.action.SCREEN_OFF");
		listmain.addAll(manager.queryBroadcastReceivers(screen, flags));

		Intent inputchange = new Intent("android.intent.action.INPUT_METHOD_CHANGED");
		listmain.addAll(manager.queryBroadcastReceivers(inputchange, flags));

		Intent packageclear = new Intent("android.intent.action.PACKAGE_DATA_CLEARED");
		listmain.addAll(manager.queryBroadcastReceivers(packageclear, flags));

		Intent reboot = new Intent("android.intent.action.REBOOT");
		listmain.addAll(manager.queryBroadcastReceivers(reboot, flags));
		
		// This query returns activities rather than receivers, so listmain holds both kinds. Both
		// carry activityInfo, which the loop below reads.
		Intent call = new Intent(Intent.ACTION_CALL);
		listmain.addAll(manager.queryIntentActivities(call, flags));
		
		// widget进程
		Intent intent = new Intent(appwidget);
		listappwidget = manager.queryBroadcastReceivers(intent, flags);
		// listtime is appended to the widget list, so every time receiver also ends up in
		// listappwidgetvalue.
		listappwidget.addAll(listtime);

		
		listmainvalue=new ArrayList<String>();
		listappwidgetvalue=new ArrayList<String>();
		
		// Each entry yields one process name in list order, so listmainvalue matches listmain in
		// size and keeps its duplicates. Several components in one process give repeated names.
		for (int i = 0; i < listmain.size(); i++)
		{
			listmainvalue.add(listmain.get(i).activityInfo.processName);
		}
		
		for (int i = 0; i < listappwidget.size(); i++)
		{
			listappwidgetvalue.add(listappwidget.get(i).activityInfo.processName);
		}
	}
	

}
