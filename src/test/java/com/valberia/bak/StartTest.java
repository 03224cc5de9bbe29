/*
 * Two Robolectric tests store a new-favorite count of 2, build MainActivity or
 * MainActivityNoStream, and then run the same two checks. The first check covers the favorite
 * badge, the absent playlist badge and the stored video list. The second checks that each of the
 * five tab layouts selects its pager page and only its own icon. The streaming case first
 * registers a real PlayerService binder, so the activity's bind reaches that service.
 */
package com.valberia.bak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.valberia.bak.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Both main activities start behind the package check with five tabs, badges and stored videos. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * TABS and ICONS run in parallel: index i in each is the same tab, and clicking TABS[i] should
	 * show pager page i.
	 */
	private static final int[] TABS = { R.id.layoutSearch, R.id.layoutFavorite, R.id.layoutHistory,
			R.id.layoutPlaylist, R.id.layoutPlaying };
	private static final int[] ICONS = { R.id.iconSearch, R.id.iconFavorite, R.id.iconHistory,
			R.id.iconPlaylist, R.id.iconPlaying };

	@Test
	public void streamingAppStartsWithFiveTabsBadgesAndStoredVideos() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
		// Robolectric hands this binder to the activity when it binds to PlayerService; the
		// assertSame below depends on it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
				service.onBind(null));
		Settings.setNewFavoriteCount(app, 2);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs callbacks posted to the main looper, the service connection among them, before
		// playerService is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(service, activity.playerService);
		assertBadgeAndVideos(activity);
		assertTabsSelectPages(activity);
	}

	@Test
	public void embeddedAppStartsWithFiveTabsBadgesAndStoredVideos() throws Exception {
		Settings.setNewFavoriteCount(RuntimeEnvironment.getApplication(), 2);
		MainActivityNoStream activity = Robolectric.buildActivity(MainActivityNoStream.class).setup().get();
		assertBadgeAndVideos(activity);
		assertTabsSelectPages(activity);
	}

	private static void assertBadgeAndVideos(Activity activity) throws Exception {
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutFavoriteCount).getVisibility());
		assertEquals("2", ((TextView) activity.findViewById(R.id.tvNewFavoriteCount)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.layoutPlaylistCount).getVisibility());
		// The list turns up some time after setup, so this polls up to 50 times at 100 ms, about 5
		// s, before the assertion below gives up.
		for (int i = 0; i < 50 && videoList(activity) == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull(videoList(activity));
	}

	private static Object videoList(Activity activity) {
		// Only these two activity types are expected; any other Activity fails the cast to
		// MainActivityNoStream.
		return activity instanceof MainActivity ? ((MainActivity) activity).videoList
				: ((MainActivityNoStream) activity).videoList;
	}

	private static void assertTabsSelectPages(Activity activity) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		assertEquals(5, pager.getAdapter().getCount());
		assertTrue(activity.findViewById(ICONS[0]).isSelected());
		// Page 0 is already selected at start, so the clicks go from the last tab down to 0. Every
		// click then changes the page, and the favorites tab is opened on the way.
		for (int tab = TABS.length - 1; tab >= 0; tab--) {
			activity.findViewById(TABS[tab]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(tab, pager.getCurrentItem());
			for (int other = 0; other < ICONS.length; other++) {
				assertEquals(other == tab, activity.findViewById(ICONS[other]).isSelected());
			}
		}
		// opening the favorites tab clears its badge
		assertFalse(activity.findViewById(R.id.layoutFavoriteCount).getVisibility() == View.VISIBLE);
	}
}
