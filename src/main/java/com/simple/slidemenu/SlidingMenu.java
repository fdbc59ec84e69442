/*
 * Wraps DrawerLayout so the rest of the app can speak of menu and content: showing the menu opens
 * the left drawer, showing content closes it, and toggle picks one by isMenuShowing.
 */
package com.simple.slidemenu;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.simple.optimized.R;

/**
 * The menu behind the content. The content is this layout's first child; setMenu adds the menu,
 * which slides in from the left. DrawerLayout does the sliding.
 */
public class SlidingMenu extends DrawerLayout {

	public SlidingMenu(Context context) {
		super(context);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The menu is as wide as the screen less slidingmenu_offset, so some content stays seen. */
	public void setMenu(View v) {
		// For example, a 1080-pixel-wide screen with a 120-pixel offset gives a 960-pixel menu;
		// Gravity.LEFT makes DrawerLayout treat the added view as the drawer.
		int width = getResources().getDisplayMetrics().widthPixels
				- getResources().getDimensionPixelSize(R.dimen.slidingmenu_offset);
		addView(v, new DrawerLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT,
				Gravity.LEFT));
	}

	public void showMenu() {
		openDrawer(Gravity.LEFT);
	}

	public void showContent() {
		closeDrawer(Gravity.LEFT);
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	public boolean isMenuShowing() {
		return isDrawerOpen(Gravity.LEFT);
	}
}
