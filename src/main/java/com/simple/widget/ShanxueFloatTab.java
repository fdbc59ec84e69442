/*
 * setViewPager builds the tabs from the pager's adapter and links both directions: tapping a tab
 * sets the pager's item, and a page change re-marks the tabs. It must be called after the pager
 * has its adapter, and again if the page count changes, because tabs are built only here.
 */
package com.simple.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.simple.optimized.R;

/**
 * The tab strip over a ViewPager: one tab for each page title. Tapping a tab shows its page; the
 * current page's tab is marked.
 */
public class ShanxueFloatTab extends LinearLayout {
	private ViewPager mPager;

	public ShanxueFloatTab(Context context) {
		super(context);
	}

	public ShanxueFloatTab(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewPager(ViewPager pager) {
		mPager = pager;
		removeAllViews();
		// Tabs are added in page order after removeAllViews, so child i is page i, which markTab
		// relies on.
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 gives every tab an equal share of the strip.
			addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		// This replaces any page-change listener set on the pager before.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				markTab(position);
			}
		});
		markTab(pager.getCurrentItem());
	}

	/** Same marks as App2SDCard's tab buttons: blue on tab_select, grey on tab_unselect. */
	private void markTab(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			tab.setSelected(i == position);
			tab.setBackgroundResource(i == position ? R.drawable.tab_select : R.drawable.tab_unselect);
			tab.setTextColor(i == position ? Color.argb(255, 51, 125, 220) : Color.argb(255, 90, 90, 90));
		}
	}
}
