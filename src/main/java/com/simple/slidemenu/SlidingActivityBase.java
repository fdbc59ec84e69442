package com.simple.slidemenu;

import android.view.View;
import android.view.ViewGroup;

/**
 * Implemented by activities that host a SlidingMenu. It covers the behind (drawer) content,
 * opening and closing, and the secondary menu.
 */
public interface SlidingActivityBase {
	/**
	 * 使用id装载抽屉的内容
	 */
	public void setBehindContentView(int id);

	/**
	 * 使用View装载抽屉内容
	 */
	public void setBehindContentView(View v);
	
	/**
	 * Set the contents of the behind view directly.
	 * @param v The sliding drawer contents.
	 * @param params Layout params for the sliding drawer contents.
	 */
	public void setBehindContentView(View v, ViewGroup.LayoutParams params);
	
	/**  sliding menu. */
	public SlidingMenu getSlidingMenu();

	/** Toggles the menu open and close. Will animate. */
	public void toggle();
	
	/** 如果抽屉是展开的，就折叠起来. */

	public void showContent();

	
	/** 显示抽屉. */

	public void showMenu();
	
	/* 显示二级菜单. */

	public void showSecondaryMenu();

	public void setSlidingActionBarEnabled(boolean b);
}
