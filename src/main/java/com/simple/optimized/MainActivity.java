/*
 * Hosts one card fragment at a time in content_frame under a left sliding menu. Tapping a menu row
 * replaces the card through showCard and closes the menu, and a SHOUMENU broadcast received while
 * the activity lives opens it. onCreate also starts DeviceScanServer each time it runs. The
 * SlidingActivityBase methods all delegate to the SlidingMenu found in activity_main.
 */
package com.simple.optimized;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.simple.optimized.card.App2SDCard;
import com.simple.optimized.card.BatteryCard;
import com.simple.optimized.card.BrightnessCard;
import com.simple.optimized.card.ClearCard;
import com.simple.optimized.card.SystemMainCard;
import com.simple.optimized.card.UninstallCard;
import com.simple.optimized.server.DeviceScanServer;
import com.simple.slidemenu.SlidingActivityBase;
import com.simple.slidemenu.SlidingMenu;
import com.simple.tools.ShanConstant;

/**
 * 主界面: the sliding menu behind the screens. Every card's left title button sends
 * ShanConstant.SHOUMENU, which opens the menu; an entry shows its screen.
 */
public class MainActivity extends FragmentActivity implements SlidingActivityBase {
	/** menuTitle, menuIcon and the cases in newCard are indexed the same way. */
	private int[] menuTitle = new int[] { R.string.main_menu_sys, R.string.main_menu_clear,
			R.string.main_menu_remove, R.string.main_menu_app2sd, R.string.main_menu_battery,
			R.string.main_menu_brightness };
	/**
	 * Row i of the menu shows menuIcon[i] with menuTitle[i] and opens newCard(i), so a new entry
	 * needs both arrays and a case.
	 */
	private int[] menuIcon = new int[] { R.drawable.main_icon_manage_sys,
			R.drawable.main_icon_clear_history, R.drawable.main_icon_remove_app,
			R.drawable.main_icon_move_to, R.drawable.main_icon_battery,
			R.drawable.main_icon_brightness };

	private SlidingMenu mSlidingMenu;

	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired, or
	 * unregisterReceiver throws IllegalArgumentException.
	 */
	private BroadcastReceiver showMenuReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showMenu();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mSlidingMenu = (SlidingMenu) findViewById(R.id.slidingmenumain);
		// mSlidingMenu must be found first, because setBehindContentView adds the menu layout to
		// it after the content child from activity_main.
		setBehindContentView(R.layout.behind_slidingmenu);

		ListView menuList = (ListView) findViewById(R.id.slide_listview);
		menuList.setAdapter(new MenuAdapter());
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showCard(position);
				showContent();
			}
		});
		// On recreation the fragment manager restores the last card itself; replacing it here
		// would reset the screen to the system card.
		if (savedInstanceState == null) {
			showCard(0);
		}
		registerReceiver(showMenuReceiver, new IntentFilter(ShanConstant.SHOUMENU));
		startService(new Intent(this, DeviceScanServer.class));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(showMenuReceiver);
		super.onDestroy();
	}

	/**
	 * replace drops whatever card was in content_frame, so each tap builds a fresh fragment, even
	 * for the card already shown.
	 */
	private void showCard(int position) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, newCard(position)).commit();
	}

	private Fragment newCard(int position) {
		switch (position) {
		case 1:
			return ClearCard.newInstance();
		case 2:
			return new UninstallCard();
		case 3:
			return new App2SDCard();
		case 4:
			return new BatteryCard();
		case 5:
			return new BrightnessCard();
		// Position 0 and any position without a case end here, so an unknown index shows the
		// system card instead of failing.
		default:
			return new SystemMainCard();
		}
	}

	@Override
	public void setBehindContentView(int id) {
		// Inflated with no parent, so the root's own layout params are dropped;
		// SlidingMenu.setMenu supplies the width and height.
		setBehindContentView(getLayoutInflater().inflate(id, null));
	}

	@Override
	public void setBehindContentView(View v) {
		mSlidingMenu.setMenu(v);
	}

	@Override
	public void setBehindContentView(View v, ViewGroup.LayoutParams params) {
		v.setLayoutParams(params);
		mSlidingMenu.setMenu(v);
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	public void toggle() {
		mSlidingMenu.toggle();
	}

	@Override
	public void showContent() {
		mSlidingMenu.showContent();
	}

	@Override
	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	/** There is no secondary menu here: the one menu is shown. */
	@Override
	public void showSecondaryMenu() {
		mSlidingMenu.showMenu();
	}

	/** There is no action bar (the theme has no title bar): nothing to slide. */
	@Override
	public void setSlidingActionBarEnabled(boolean b) {
	}

	class MenuAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return menuTitle.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused: only a fresh row is inflated, and the icon and title are set on
			// every call so a recycled row shows its new position.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.behind_list_show, null);
			}
			((ImageView) convertView.findViewById(R.id.imageview_behind_icon))
					.setImageResource(menuIcon[position]);
			((TextView) convertView.findViewById(R.id.textview_behind_title))
					.setText(menuTitle[position]);
			return convertView;
		}
	}
}
