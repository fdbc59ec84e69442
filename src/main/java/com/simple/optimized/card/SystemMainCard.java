/*
 * Hosts the system screen: a title bar whose left button broadcasts ShanConstant.SHOUMENU, and a
 * tabbed pager with three pages. The pages are the status page from SystemCard, a process-killing
 * page and a cache-clearing page. Titles are loaded in onCreate, so TITLES is set before
 * onCreateView builds the adapter, whose page count and titles both come from that array.
 */
package com.simple.optimized.card;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.simple.optimized.R;
import com.simple.tools.ShanConstant;
import com.simple.widget.ShanxueFloatTab;
import com.simple.widget.ShanxueViewPager;

@SuppressLint("HandlerLeak")
public class SystemMainCard extends Fragment {

	private String[] TITLES = null;
	private ShanxueViewPager mTabPager = null;
	private ShanxueFloatTab tabs;
	private MyPagerAdapter adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TITLES = new String[3];
		TITLES[0] = getActivity().getResources().getString(R.string.main_sys_optimize);
		TITLES[1] = getActivity().getResources().getString(R.string.main_sys_kill);
		TITLES[2] = getActivity().getResources().getString(R.string.main_sys_clear);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.system_operate_main, null);
		initAllView(root);
		initTabView(root);
		return root;
	}

	public void initAllView(View root) {
		TextView textHead = (TextView) root.findViewById(R.id.custom_title_label);
		textHead.setText(R.string.main_menu_sys);
		Button btnLeft = (Button) root.findViewById(R.id.custom_title_btn_left);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().sendBroadcast(new Intent(ShanConstant.SHOUMENU));
			}
		});
	}

	public void initTabView(View root) {
		mTabPager = (ShanxueViewPager) root.findViewById(R.id.tabpager);
		mTabPager.setOffscreenPageLimit(0);
		tabs = (ShanxueFloatTab) root.findViewById(R.id.float_tabs);
		// The pages are this fragment's children, so they go with it when the menu shows another
		// screen, and a new system screen gets new pages.
		adapter = new MyPagerAdapter(getChildFragmentManager());
		mTabPager.setAdapter(adapter);
		mTabPager.setTransitionEffect(ShanxueViewPager.TransitionEffect.CubeOut);
		mTabPager.setPageMargin(30);
		tabs.setViewPager(mTabPager);
	}

	public class MyPagerAdapter extends FragmentPagerAdapter {
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Position must be 0 to 2, matching the array length.
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public Fragment getItem(int position) {
			// The adapter calls this only when the child fragment manager holds no page for that
			// position; any other position gives null. A garbage collection is requested after
			// each page is created.
			Fragment fragment = null;
			if (position == 0) {
				fragment = SystemCard.newInstance();
			} else if (position == 1) {
				fragment = KillProCard.newInstance();
			} else if (position == 2) {
				fragment = ClearCacheCard.newInstance();
			}
			System.gc();// 垃圾回收
			return fragment;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Has no message cases; every message goes to the default branch.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
}
