/*
 * Robolectric test of MainActivity's navigation. At launch it checks the system screen, its title,
 * the three float tabs and the start of DeviceScanServer. It then opens the sliding menu from the
 * title button and from the com.simple.showmenu broadcast, and picks each entry in turn. Each pick
 * is checked by the fragment class in content_frame, found through current(). settle() idles the
 * looper and steps the drawer's scroll so the menu has finished opening or closing before
 * isMenuShowing is read.
 */
package com.simple.optimized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.simple.optimized.card.App2SDCard;
import com.simple.optimized.card.BatteryCard;
import com.simple.optimized.card.BrightnessCard;
import com.simple.optimized.card.ClearCard;
import com.simple.optimized.card.SystemMainCard;
import com.simple.optimized.card.UninstallCard;
import com.simple.optimized.server.DeviceScanServer;
import com.simple.slidemenu.SlidingMenu;
import com.simple.widget.ShanxueFloatTab;
import com.simple.widget.ShanxueViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Start: the system screen, the title button's broadcast opens the menu, each entry shows its screen. */
	@Test
	public void menuOpensFromTitleAndShowsEachScreen() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertTrue(current(activity) instanceof SystemMainCard);
		assertEquals("System", ((TextView) activity.findViewById(R.id.custom_title_label)).getText().toString());
		assertEquals(3, ((ShanxueFloatTab) activity.findViewById(R.id.float_tabs)).getChildCount());
		// The activity starts the scan service at launch.
		assertEquals(DeviceScanServer.class.getName(),
				Shadows.shadowOf(activity).getNextStartedService().getComponent().getClassName());

		SlidingMenu menu = activity.getSlidingMenu();
		assertFalse(menu.isMenuShowing());
		// The title's left button opens the menu; settle lets the slide finish.
		activity.findViewById(R.id.custom_title_btn_left).performClick();
		settle(menu);
		assertTrue(menu.isMenuShowing());

		// The menu order is fixed from system at index 0 to brightness at 5; BatteryTest relies on
		// positions 4 and 5.
		Class<?>[] screens = { SystemMainCard.class, ClearCard.class, UninstallCard.class, App2SDCard.class,
				BatteryCard.class, BrightnessCard.class };
		ListView list = (ListView) activity.findViewById(R.id.slide_listview);
		assertEquals(screens.length, list.getAdapter().getCount());
		// Walks backwards so the loop ends on the system screen, which the checks after it need.
		for (int i = screens.length - 1; i >= 0; i--) {
			// The broadcast reopens the menu on every pass, because picking an entry closes it.
			activity.sendBroadcast(new Intent("com.simple.showmenu"));
			settle(menu);
			assertTrue(menu.isMenuShowing());
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			settle(menu);
			assertFalse(menu.isMenuShowing());
			assertTrue(screens[i].isInstance(current(activity)));
		}
		// Back on the system screen, its optimize tab shows again.
		ShanxueViewPager pager = (ShanxueViewPager) activity.findViewById(R.id.tabpager);
		// Back on the system screen, the pager is on its first tab, which holds the optimize
		// button.
		assertNotNull(activity.findViewById(R.id.btn_optimize));
		assertEquals(0, pager.getCurrentItem());
	}

	private static Fragment current(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Robolectric never draws, so the drawer's slide is pumped by hand. */
	private static void settle(SlidingMenu menu) {
		// Idles first so the open or close request is handled, then runs 100 computeScroll steps
		// of 16 ms each, about 1.6 s in all, so the slide ends.
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < 100; i++) {
			menu.computeScroll();
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
		}
	}
}
