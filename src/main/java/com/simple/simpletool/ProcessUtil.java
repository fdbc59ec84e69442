/*
 * Builds a list of running app processes, each with label, icon, pid, package name and importance,
 * ordered by importance. getbasicprocess reads the show-system setting through PreferenceUtil and
 * passes a mode string to getprocess. getprocess rebuilds the beanlist field from
 * ActivityManager.getRunningAppProcesses on every call and sorts it. The caller receives that
 * field itself, not a copy.
 */
package com.simple.simpletool;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.androidlord.optimizationbox.managesystem.bean.BasicProcessBean;
import com.rcplatform.moreapp.util.MoreAppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取活动进程的工具类
 */
public class ProcessUtil {
	private List<ActivityManager.RunningAppProcessInfo> runlist;
	private List<BasicProcessBean> beanlist;
	private Context context;
	private PreferenceUtil preference;

	public ProcessUtil(Context context) {
		this.context = context;

	}

	/*
	 * 读取进程的信息
	 */
	private void getprocess(String action) {
		beanlist = new ArrayList<BasicProcessBean>();

		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// 获取PackageManager对象
		PackageManager pm = context.getApplicationContext().getPackageManager();
		// 获取当前正在运行的进程
		runlist = am.getRunningAppProcesses();

		System.out.println("runlist size is:" + runlist.size());
		for (int i = 0; i < runlist.size(); i++) {
			// Any process whose name is in the list returned by
			// MoreAppUtils.getAllCompanyApplicationPackages gets no bean at all.
			if (!MoreAppUtils.getAllCompanyApplicationPackages().contains(runlist.get(i).processName)) {
				BasicProcessBean bean = new BasicProcessBean();
				for (int j = 0; j < runlist.get(i).pkgList.length; j++) {
					try {
						// In "unshowimport" mode, a process for which ImportPreference.isImportant
						// returns true hits break before any bean is added, so it is left out
						// entirely.
						if (action.equals("unshowimport")) {
							if(ImportPreference.isImportant(runlist.get(i).processName))
							{
								break;
							}
								
						}

						// A single-package process yields one bean, and continue ends the only
						// loop pass. If the package lookup throws, the outer catch prints the
						// trace and no bean is added.
						if (runlist.get(i).pkgList.length == 1) {
							bean.setApplicationname(""
									+ pm.getApplicationLabel(pm
											.getApplicationInfo(
													runlist.get(i).pkgList[0],
													PackageManager.GET_META_DATA)));
							bean.setIcon(pm.getApplicationIcon(pm
									.getApplicationInfo(
											runlist.get(i).pkgList[0],
											PackageManager.GET_META_DATA)));
							bean.setPid(runlist.get(i).pid);
							bean.setProcessname(runlist.get(i).pkgList[0]);
							bean.setImportance(runlist.get(i).importance);
							beanlist.add(bean);
							continue;
						}

						// In a multi-package process, each package whose name starts with the
						// process name is added, each with its own bean.
						if (runlist.get(i).pkgList[j]
								.startsWith(runlist.get(i).processName)) {
							bean = new BasicProcessBean();
							// Here a lookup failure is swallowed and the bean is still added,
							// holding only the fields set before the exception.
							try {
								bean.setApplicationname(""
										+ pm.getApplicationLabel(pm
												.getApplicationInfo(
														runlist.get(i).pkgList[j],
														PackageManager.GET_META_DATA)));
								bean.setIcon(pm
										.getApplicationIcon(pm
												.getApplicationInfo(
														runlist.get(i).pkgList[j],
														PackageManager.GET_META_DATA)));
								bean.setPid(runlist.get(i).pid);
								bean.setProcessname(runlist.get(i).pkgList[j]);
								bean.setImportance(runlist.get(i).importance);
							} catch (Exception e) {
							}

							beanlist.add(bean);

						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

				}
			}
		}
		// 按重要性降序冒泡排序
		for (int i = 0; i < beanlist.size(); i++) {
			BasicProcessBean b1;
			BasicProcessBean b2;
			for (int j = 0; j < beanlist.size() - i - 1; j++) {
				// Larger importance values sort first. With Android's constants, a background
				// process (400) lands ahead of a foreground one (100).
				if (beanlist.get(j).getImportance() < beanlist.get(j + 1)
						.getImportance()) {
					b1 = beanlist.get(j);
					b2 = beanlist.get(j + 1);
					beanlist.set(j, b2);
					beanlist.set(j + 1, b1);
				}
			}
		}

	}

	/*
	 * 获得进程详细信息
	 */
	public List<BasicProcessBean> getbasicprocess() {
		preference = new PreferenceUtil(context);
		// The setting defaults to false when absent, so the "unshowimport" filter applies.
		if (!preference.getshowsystem()) {
			getprocess("unshowimport");

		} else {
			getprocess("system");
		}

		return beanlist;
	}

	
}
