/*
 * Each test gets a fresh TestServer, points every hidden YoutubeApi address at it, binds a mocked
 * PlayerService and builds MainActivity. It then drives the screens with clicks, editor actions
 * and dialog picks, and reads the results off the views. Results arrive from other threads, so
 * await keeps idling the main looper until a condition holds; idle alone runs only what is already
 * posted. top maps a tab to the screen inside that tab's root container, and feed and playlists
 * build the JSON bodies the server returns.
 */
package com.valberia.bak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valberia.bak.adapter.MainPagerAdapter;
import com.valberia.bak.database.PlaylistDao;
import com.valberia.bak.database.PlaylistVideoDao;
import com.valberia.bak.entity.Playlist;
import com.valberia.bak.entity.Playlist2;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.fragment.FavoriteFragment2;
import com.valberia.bak.fragment.PlaylistDetailFragment;
import com.valberia.bak.fragment.PlaylistDetailFragment3;
import com.valberia.bak.fragment.PlaylistVideosFragment;
import com.valberia.bak.fragment.SearchFragment;
import com.valberia.bak.fragment.Top100Fragment;
import com.valberia.bak.util.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/** The streaming app's tabs and screens, driven through MainActivity on the test server's input. */
@RunWith(RobolectricTestRunner.class)
public class StreamingScreensTest {

	// Hidden addresses as written in util/YoutubeApi.java.
	static final String SUGGEST = YoutubeApiTest.SUGGEST;
	static final String SEARCH = YoutubeApiTest.SEARCH;
	static final String USER = YoutubeApiTest.USER;
	static final String CHANNEL = YoutubeApiTest.CHANNEL;
	static final String PLAYLISTS = YoutubeApiTest.PLAYLISTS;
	static final String CHANNELS = YoutubeApiTest.CHANNELS;

	/**
	 * Indexed by tab: ROOTS[i] is the container inside pager page i's root fragment. It has four
	 * entries, so top takes only tabs 0 to 3.
	 */
	private static final int[] ROOTS = { R.id.fragment_root_search, R.id.fragment_root_favorite,
			R.id.fragment_root_history, R.id.fragment_root_playlist };

	private final TestServer server;
	/**
	 * A mock, so that assertPlayed can verify setPlaylist; the mocked binder below hands it out.
	 */
	private final PlayerService service = mock(PlayerService.class);
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/**
	 * The server starts in the constructor, and JUnit makes a new instance per test, so each test
	 * gets its own port; stop closes it.
	 */
	public StreamingScreensTest() throws Exception {
		server = new TestServer();
	}

	@Before
	public void start() {
		ShadowCryptoUtil.point(SUGGEST, server.url("/suggest?q=%s"));
		// The callers pass query, start, max; %2$d moves start into the path. Start 1 becomes
		// "/videos/1?q=rock&max=20", which is why bodies are served under "/videos/1" and
		// "/videos/21".
		ShadowCryptoUtil.point(SEARCH, server.url("/videos/%2$d?q=%1$s&max=%3$d"));
		ShadowCryptoUtil.point(USER, server.url("/user/%s?start=%d&max=%d"));
		// CHANNEL also moves the start index into the path, so each page of a channel is a
		// separate path such as /channel/C1/21.
		ShadowCryptoUtil.point(CHANNEL, server.url("/channel/%s/%d?max=%d"));
		ShadowCryptoUtil.point(PLAYLISTS, server.url("/playlists?q=%s&start=%d&max=%d"));
		ShadowCryptoUtil.point(CHANNELS, server.url("/channels?q=%s&start=%d&max=%d"));
		PlayerService.LocalBinder binder = mock(PlayerService.LocalBinder.class);
		when(binder.getService()).thenReturn(service);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), binder);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
	}

	@After
	public void stop() {
		server.close();
	}

	@Test
	public void searchPagesOnScrollEndAndATappedVideoPlaysTheListFromIt() throws Exception {
		// Twenty rows fill the first page of max=20, so the next page asks for start 21, which
		// holds two rows.
		server.serve("/videos/1", feed("a", 20)).serve("/videos/21", feed("b", 2));
		SearchFragment search = search("rock", R.id.button_relevance);
		ListView list = view(search, R.id.listViewVideo);
		assertEquals(21, list.getCount()); // 20 and the footer
		assertTrue(server.requests.contains("/videos/1?q=rock&max=20"));
		settleAtEnd(search, list);
		await(() -> list.getCount() == 23);
		// Rows a1 to a20 and b1 come before it, so position 21 is b2; the footer is at 22.
		list.performItemClick(null, 21, 0);
		assertPlayed(22, 21, "b2");
		// a page still on its way when a new search starts never reaches the new results
		CountDownLatch page = server.serve("/videos/23", feed("c", 2)).hold("/videos/23");
		settleAtEnd(search, list);
		await(() -> server.requests.contains("/videos/23?q=rock&max=20"));
		search("pop", R.id.button_relevance);
		page.countDown();
		// The sleep gives the released page time to arrive, and idle then runs whatever it posted.
		// The count stays 21: the new search's twenty rows from "/videos/1" plus the footer.
		Thread.sleep(300);
		idle();
		assertEquals(21, list.getCount());
	}

	@Test
	public void suggestionsWhileTypingAndTheKeywordHistory() throws Exception {
		// A suggestion body is an array whose second element lists the suggestions, each an array
		// led by its text.
		server.serve("/suggest", "[\"ro\",[[\"rock\",0],[\"roll\",0]]]").serve("/videos/1", feed("a", 1));
		SearchFragment search = (SearchFragment) top(0);
		ListView keywords = view(search, R.id.listViewSuggestion);
		((EditText) view(search, R.id.editText)).setText("ro");
		// Setting the text alone, with no search action, requests suggestions; the logged
		// /suggest?q=ro shows it.
		await(() -> keywords.getCount() == 2);
		assertEquals("rock", keywords.getItemAtPosition(0));
		assertTrue(server.requests.contains("/suggest?q=ro"));
		// a picked suggestion is searched and saved, newest first
		keywords.performItemClick(null, 0, 0);
		await(() -> keywords.getVisibility() == View.GONE);
		search("pop", R.id.button_relevance);
		assertEquals(Arrays.asList("pop", "rock"), Settings.loadKeywords(activity));
		// the emptied box shows them; a long press deletes one, then all
		view(search, R.id.btnClear).performClick();
		assertEquals(2, keywords.getCount());
		assertEquals(View.VISIBLE, keywords.getVisibility());
		for (int item = 0; item < 2; item++) {
			// The loop picks item 0 on the first pass and item 1 on the second. That reaches
			// delete-one on the newest keyword, then delete-all on the last one left.
			keywords.getOnItemLongClickListener().onItemLongClick(keywords, null, 0, 0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		}
		assertEquals(0, keywords.getCount());
		assertTrue(Settings.loadKeywords(activity).isEmpty());
		assertEquals(View.VISIBLE, view(search, R.id.layoutNoSuggestionLocal).getVisibility());
	}

	@Test
	public void aFoundPlaylistOpensWithItsVideosAndBackClosesIt() throws Exception {
		// Searching with button_playlists goes to PLAYLISTS. The found PL1 opens over the search
		// screen and takes its videos from the USER address with the playlist id, hence /user/PL1.
		server.serve("/playlists", playlists("PL1")).serve("/user/PL1", feed("p", 3));
		SearchFragment search = search("mix", R.id.button_playlists);
		ListView list = view(search, R.id.listViewVideo);
		assertEquals("List PL1", ((Playlist2) list.getItemAtPosition(0)).getTitle());
		list.performItemClick(null, 0, 0);
		idle();
		Fragment detail = top(0);
		assertTrue(detail instanceof PlaylistDetailFragment3);
		ListView videos = view(detail, R.id.listViewVideo);
		await(() -> videos.getCount() == 3);
		activity.onBackPressed();
		idle();
		assertSame(search, top(0));
		// Back from a screen above the tab's root only pops it; no dialog at all has been shown in
		// this test.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aFoundChannelListsItsVideosPageByPageAndPlaysThem() throws Exception {
		// The channel entry has every field YoutubeApiTest shows a channel needs, a thumbnail
		// included, because an entry without one ends the list of channels.
		server.serve("/channels", "{\"feed\":{\"entry\":[{\"updated\":" + t("2014") + ",\"title\":" + t("Band")
				+ ",\"author\":[{\"name\":" + t("band") + "}],\"yt$channelId\":" + t("C1")
				+ ",\"yt$channelStatistics\":{\"viewCount\":5},\"gd$feedLink\":[{\"countHint\":2}],"
				+ "\"media$thumbnail\":[{\"url\":\"" + server.url("/thumb") + "\"}]}]}}");
		server.serve("/channel/C1/1", feed("c", 20)).serve("/channel/C1/21", feed("d", 1));
		ListView found = view(search("band", R.id.button_channels), R.id.listViewVideo);
		found.performItemClick(null, 0, 0);
		idle();
		PlaylistDetailFragment channel = (PlaylistDetailFragment) top(0);
		ListView list = view(channel, R.id.listViewVideo);
		await(() -> list.getCount() == 21);
		// the next page, then an empty one that ends the list and takes the footer away
		for (int total : new int[] { 21, 22 }) {
			settleAtEnd(channel, list);
			// Pass one (total 21) sends start 21, gets d1, and expects 22 rows: 21 videos plus the
			// footer. Pass two (total 22) sends start 22, which is not served and so comes back
			// empty. It expects 21 rows and no footer.
			await(() -> list.getCount() == 43 - total && list.getFooterViewsCount() == 22 - total);
		}
		// The empty page's start, 22, follows the 21 rows held rather than a fixed step of 20.
		assertTrue(server.requests.contains("/channel/C1/22?max=20"));
		// With the footer gone, position 20 is the last row, d1.
		list.performItemClick(null, 20, 0);
		assertPlayed(21, 20, "d1");
	}

	@Test
	public void rowOptionsAddToFavoritesAndToANewPlaylistThatTheTabsList() throws Exception {
		server.serve("/videos/1", feed("a", 2));
		SearchFragment search = search("rock", R.id.button_relevance);
		ListView list = view(search, R.id.listViewVideo);
		// Row 1 is a2, and dialog item 1 adds it to favorites; item 0, used later, adds to a
		// playlist.
		option(list, 1, 1);
		await(() -> "1".equals(text(R.id.tvNewFavoriteCount)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutFavoriteCount).getVisibility());
		option(list, 1, 1); // a favorite already is not new
		assertEquals(1, Settings.getNewFavoriteCount(activity));
		ListView favorites = view(top(1), R.id.listViewVideo);
		await(() -> favorites.getCount() == 1);
		assertEquals("a2", ((VideoYoutube) favorites.getItemAtPosition(0)).getVideoId());
		// The history tab's root also shows a FavoriteFragment2.
		assertTrue(top(2) instanceof FavoriteFragment2);
		// a new playlist needs a name that is not taken
		option(list, 0, 0);
		Fragment add = top(0);
		// A blank name is refused with a toast, and the add screen stays on top for the next try.
		newPlaylist(add, " ");
		assertEquals("Fail! Playlist name is not null", ShadowToast.getTextOfLatestToast());
		newPlaylist(add, "Mine");
		await(() -> top(0) == search);
		assertEquals("1", text(R.id.tvNewPlaylistCount));
		option(list, 1, 0);
		add = top(0);
		newPlaylist(add, "Mine");
		// The taken name only raises a toast and leaves the add screen open, so the existing
		// playlist is picked from its list instead.
		assertEquals("Mine Playlist already exists", ShadowToast.getTextOfLatestToast());
		ListView saved = view(add, R.id.listViewPlaylist);
		await(() -> saved.getCount() == 1);
		saved.performItemClick(null, 0, 0);
		await(() -> top(0) == search);
		assertEquals("1", text(R.id.tvNewPlaylistCount)); // an existing playlist is not new
		// layoutPlaylist is tab 3. The saved playlist opens on that same tab with its videos in
		// the order they were added: a1 from row 0 first, then a2.
		activity.findViewById(R.id.layoutPlaylist).performClick();
		ListView playlists = view(top(3), R.id.listViewPlaylist);
		await(() -> playlists.getCount() == 1);
		playlists.performItemClick(null, 0, 0);
		idle();
		ListView videos = view(top(3), R.id.listViewVideo);
		await(() -> videos.getCount() == 2);
		assertEquals("a1", ((VideoYoutube) videos.getItemAtPosition(0)).getVideoId());
	}

	@Test
	public void aChartPlaylistIsSavedUnderAFreeNameAndBackWalksTheTabToTheExitDialog() throws Exception {
		server.serve("/playlists", playlists("PL1")).serve("/user/PL1", feed("p", 2));
		PlaylistDao dao = new PlaylistDao(activity);
		Playlist taken = new Playlist();
		taken.setName("List PL1");
		// Storing "List PL1" first makes the chart playlist's own title a taken name, so saving it
		// goes through the name-taken dialog.
		dao.insert(taken);
		activity.findViewById(R.id.layoutPlaylist).performClick();
		idle();
		Fragment first = top(3);
		((ListView) view(first, R.id.listViewChart)).performItemClick(null, 0, 0);
		idle();
		// The first chart row searches PLAYLISTS with a fixed query, as the request asserted below
		// shows.
		ListView found = view(top(3), R.id.listView);
		await(() -> found.getCount() == 2); // and the footer
		assertTrue(server.requests.contains("/playlists?q=Pop+playlist+2014&start=1&max=20"));
		// The server answers every start with the same single entry, so one more page adds exactly
		// one row even though the end was reached twice.
		pageOnce(top(3), found, 1);
		found.performItemClick(null, 0, 0);
		idle();
		Fragment detail = top(3);
		await(() -> ((ListView) view(detail, R.id.listViewVideo)).getCount() == 2);
		// Likewise, /user/PL1 returns two rows at any start, so one page adds 2.
		pageOnce(detail, view(detail, R.id.listViewVideo), 2);
		Button save = view(detail, R.id.playlist_fragment_add_playlist);
		// The first pass gives an empty name, which is refused. Clicking again raises the taken
		// dialog once more, and "Fresh" then saves, after which the button reads Remove Playlist.
		for (String name : new String[] { "", "Fresh" }) {
			saveUnderNewName(save, "List PL1", name);
			if (name.isEmpty()) {
				assertEquals("Fail! Playlist name is not null", ShadowToast.getTextOfLatestToast());
			}
		}
		await(() -> "Remove Playlist".equals(save.getText().toString()));
		assertNotNull(dao.findByName("Fresh"));
		// a row's Add to playlist opens the overlay, which closes once the video is added
		option(view(detail, R.id.listViewVideo), 0, 0);
		ListView saved = view(top(3), R.id.listViewPlaylist);
		// Two playlists are stored by now, the taken "List PL1" and "Fresh", and both are offered.
		await(() -> saved.getCount() == 2);
		saved.performItemClick(null, 0, 0);
		await(() -> top(3) == detail);
		// Back walks the tab one screen at a time: from the detail to the found list, then to the
		// first chart screen. At the root it raises the exit dialog.
		activity.onBackPressed();
		idle();
		assertTrue(top(3) instanceof Top100Fragment);
		activity.onBackPressed();
		idle();
		assertSame(first, top(3));
		activity.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please Select", shadowOf(exit).getTitle().toString());
		// Item 4 of the exit dialog both stops PlayerService and finishes the activity; the two
		// assertions below check each.
		shadowOf(exit).clickOnItem(4);
		idle();
		assertEquals(PlayerService.class.getName(),
				shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void playlistScreensComeBackWhenTheSystemRestartsTheApp() throws Exception {
		server.serve("/playlists", playlists("PL1")).serve("/user/PL1", feed("p", 2));
		// The shared steps get the streaming activity's three screen types, so they run against
		// MainActivity here.
		playlistScreensComeBack(controller, PlaylistVideosFragment.class, Top100Fragment.class,
				PlaylistDetailFragment3.class);
	}

	/**
	 * With a saved playlist, a chart and one of its playlists open in the Playlist tab, the system
	 * ends the app and starts it again from its saved state: each screen comes back with its list.
	 */
	static void playlistScreensComeBack(ActivityController<? extends FragmentActivity> controller,
			Class<?> saved, Class<?> chart, Class<?> detail) throws Exception {
		FragmentActivity activity = controller.get();
		Playlist mine = new Playlist();
		mine.setName("Mine");
		mine.setId(new PlaylistDao(activity).insert(mine));
		new PlaylistVideoDao(activity).addVideos(EmbeddedPlayerTest.videos("s1", "s2"), mine);
		// The playlist was stored through the DAOs, not the screens; the broadcast lets the
		// playlist tab show it.
		activity.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
		activity.findViewById(R.id.layoutPlaylist).performClick();
		ListView playlists = (ListView) activity.findViewById(R.id.listViewPlaylist);
		await(() -> playlists.getCount() == 1);
		// These lookups go through the activity's whole view tree and take the first view with the
		// id. The checks that follow therefore find each screen by type with rows.
		playlists.performItemClick(null, 0, 0);
		((ListView) activity.findViewById(R.id.listViewChart)).performItemClick(null, 0, 0);
		await(() -> rows(activity, chart, R.id.listView) == 2);
		((ListView) activity.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		await(() -> rows(activity, detail, R.id.listViewVideo) == 2);
		Bundle state = new Bundle();
		// The state is saved before pause, stop and destroy, as when the system ends the app. The
		// new activity is built from that bundle alone.
		controller.saveInstanceState(state).pause().stop().destroy();
		FragmentActivity restored = Robolectric.buildActivity(activity.getClass()).setup(state).get();
		// All three screens must be back with their rows at the same time.
		await(() -> rows(restored, saved, R.id.listViewVideo) == 2 && rows(restored, chart, R.id.listView) == 2
				&& rows(restored, detail, R.id.listViewVideo) == 2);
	}

	/** The rows of a list on the screen of a type that a tab's root shows, or -1. */
	private static int rows(FragmentActivity activity, Class<?> type, int list) {
		for (Fragment root : activity.getSupportFragmentManager().getFragments()) {
			// A null root, or a null child list, is skipped rather than failing the lookup.
			List<Fragment> screens = root == null ? null : root.getChildFragmentManager().getFragments();
			for (Fragment screen : screens == null ? Arrays.<Fragment>asList() : screens) {
				if (type.isInstance(screen) && screen.getView() != null) {
					// The first screen of the type that has a view wins; a screen without a view
					// is passed over.
					return ((ListView) screen.getView().findViewById(list)).getCount();
				}
			}
		}
		// -1 never equals an awaited row count, so a missing screen keeps await polling until it
		// fails.
		return -1;
	}

	/** Scrolling settles with the last row in view, as a user's fling does. */
	static void settleAtEnd(Fragment screen, ListView list) {
		AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) screen;
		// Reports rows 0 to the last as visible, then an idle scroll state. Both calls go to the
		// screen itself, which must implement OnScrollListener or the cast fails.
		listener.onScroll(list, 0, list.getCount(), list.getCount());
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Settling at the end twice before the next page is in brings that page once. */
	static void pageOnce(Fragment screen, ListView list, int size) throws Exception {
		int before = list.getCount();
		settleAtEnd(screen, list);
		// The second settle comes while the first request may still be out.
		settleAtEnd(screen, list);
		// The sleep lets any second request finish too, so the assertEquals below fails if two
		// pages were added.
		Thread.sleep(300);
		await(() -> list.getCount() != before);
		assertEquals(before + size, list.getCount());
	}

	private SearchFragment search(String query, int sortButton) throws Exception {
		// The checked sort button picks the address: relevance goes to SEARCH, playlists to
		// PLAYLISTS and channels to CHANNELS, as the served paths show.
		SearchFragment search = (SearchFragment) top(0);
		((RadioGroup) view(search, R.id.radioGroup)).check(sortButton);
		EditText edit = view(search, R.id.editText);
		edit.setText(query);
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// a completed search saves its keyword, then hides the keyword list
		await(() -> Settings.loadKeywords(activity).contains(query));
		return search;
	}

	/** Taps a row's option button and picks an item of its dialog. */
	private void option(ListView list, int row, int item) {
		// The row view is built fresh from the adapter for that position, so its option button
		// acts on that row without the row being on screen.
		list.getAdapter().getView(row, null, list).findViewById(R.id.btnOption).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	private void newPlaylist(Fragment add, String name) {
		view(add, R.id.btnNewPlaylist).performClick();
		nameDialog(name);
	}

	/** Taps Add as Playlist while its name is taken, and gives the name dialog another. */
	static void saveUnderNewName(Button save, String taken, String name) {
		save.performClick();
		AlertDialog exists = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(taken + " Playlist already exists", shadowOf(exists).getTitle().toString());
		// The taken dialog's positive button opens the name dialog that nameDialog fills in.
		exists.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		nameDialog(name);
	}

	private static void nameDialog(String name) {
		// The dialog's view is taken to be the EditText itself; a layout around it would fail the
		// cast.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void assertPlayed(int size, int position, String videoId) {
		@SuppressWarnings("unchecked")
		ArgumentCaptor<List<VideoYoutube>> list = ArgumentCaptor.forClass((Class) List.class);
		// Mockito's default verify expects exactly one call with this position in the whole test.
		verify(service).setPlaylist(list.capture(), eq(position));
		assertEquals(size, list.getValue().size());
		assertEquals(videoId, list.getValue().get(position).getVideoId());
		// Playing a list switches the pager to page 4, the playing tab.
		assertEquals(4, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
	}

	/** The top screen of a tab's root. */
	private Fragment top(int tab) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		Fragment root = ((MainPagerAdapter) pager.getAdapter()).getItem(tab);
		return root.getChildFragmentManager().findFragmentById(ROOTS[tab]);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T view(Fragment fragment, int id) {
		// The cast is unchecked here; a wrong view type fails where the caller assigns the result.
		return (T) fragment.getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void idle() {
		// Runs only tasks already posted to the main looper; it does not wait for other threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (work runs on threads), up to 5 s. */
	private static void await(Callable<Boolean> condition) throws Exception {
		// 100 rounds of idle, check and a 50 ms sleep make the 5 s. The check comes right after
		// each idle, so a result posted from a thread is seen at once.
		for (int i = 0; i < 100; i++) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("condition not met in time");
	}

	private static String t(String value) {
		// Wraps a value in the object the feed uses for text, e.g. t("a1") is {"$t":"a1"}.
		return "{\"$t\":\"" + value + "\"}";
	}

	static String feed(String prefix, int count) {
		StringBuilder entries = new StringBuilder();
		for (int i = 1; i <= count; i++) {
			// Entries count from 1 and use prefix+i as both title and id, so feed("a", 2) gives a1
			// and a2, each 60 seconds long.
			entries.append(i > 1 ? "," : "").append("{\"author\":[{\"name\":").append(t("maker"))
					.append("}],\"media$group\":{\"media$description\":").append(t(""))
					.append(",\"media$title\":").append(t(prefix + i)).append(",\"yt$duration\":{\"seconds\":60}")
					.append(",\"yt$videoid\":").append(t(prefix + i)).append("}}");
		}
		return "{\"feed\":{\"entry\":[" + entries + "]}}";
	}

	static String playlists(String id) {
		// One playlist titled "List " plus the id, with a count hint of 3 and no thumbnails, which
		// a playlist may lack.
		return "{\"feed\":{\"entry\":[{\"published\":" + t("2014") + ",\"title\":" + t("List " + id)
				+ ",\"yt$countHint\":{\"$t\":3},\"author\":[{\"name\":" + t("dj") + "}],\"yt$playlistId\":"
				+ t(id) + "}]}}";
	}
}
