/*
 * A plain holder for one process's figures, filled through its setters by ProcessUtil and read by
 * KillProCard's adapter; each field stays null or 0 until its setter runs.
 */
package com.androidlord.optimizationbox.managesystem.bean;

import android.graphics.drawable.Drawable;

/**
 * One running process as ProcessUtil lists it.
 */
public class BasicProcessBean {
	private String applicationname;
	private Drawable icon;
	private int pid;
	private String processname;
	private int importance;

	public String getApplicationname() {
		return applicationname;
	}

	public void setApplicationname(String applicationname) {
		this.applicationname = applicationname;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public String getProcessname() {
		return processname;
	}

	/**
	 * KillProCard passes this value to ActivityManager.killBackgroundProcesses when the row is
	 * checked; the icon and applicationname only fill the row.
	 */
	public void setProcessname(String processname) {
		this.processname = processname;
	}

	public int getImportance() {
		return importance;
	}

	public void setImportance(int importance) {
		this.importance = importance;
	}
}
