/*
 * Robolectric tests for MainActivityNoStream: the floating player window and its drag, search and
 * paging against a local TestServer, the player controls and current-list panel, favorites,
 * history, playlists, lyrics, and restoring screens after the system restarts the app. Before each
 * test, ShadowCryptoUtil maps the suggestion and search addresses to server paths, so the app's
 * requests reach the server and can be checked in server.requests. Videos start when a SET_LIST
 * broadcast with a list and a position is sent and the main looper is idled. Work done on threads
 * is awaited by polling. Helpers find the player fragment in framePlaying and the top screen of
 * each tab root.
 */
package com.valberia.bak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valberia.bak.adapter.MainPagerAdapter;
import com.valberia.bak.c.search.NoStreamPlayingFragment;
import com.valberia.bak.c.search.PlaylistDetailFragment3;
import com.valberia.bak.c.search.PlaylistFragment;
import com.valberia.bak.c.search.PlaylistVideoFragment;
import com.valberia.bak.c.search.Top100Fragment;
import com.valberia.bak.database.PlaylistDao;
import com.valberia.bak.database.PlaylistVideoDao;
import com.valberia.bak.entity.Playlist;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.fragment.AddToPlaylistFragment;
import com.valberia.bak.util.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/** The embedded-player app: MainActivityNoStream's player window, its player and its tabs. */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedPlayerTest {

	// The hidden suggestion and search addresses as written in util/YoutubeApi.java.
	private static final String SUGGEST = YoutubeApiTest.SUGGEST;
	private static final String SEARCH = YoutubeApiTest.SEARCH;

	/**
	 * Root container ids indexed by pager position 0 to 3; top() uses them to find each tab's
	 * current screen.
	 */
	private static final int[] ROOTS = { R.id.fragment_root_search, R.id.fragment_root_favorite,
			R.id.fragment_root_history, R.id.fragment_root_playlist };

	/**
	 * Created in the constructor. JUnit makes a new instance for each test, so every test gets its
	 * own server, which stop closes.
	 */
	private final TestServer server;
	private ActivityController<MainActivityNoStream> controller;
	private MainActivityNoStream activity;

	public EmbeddedPlayerTest() throws Exception {
		server = new TestServer();
	}

	@Before
	public void start() {
		// Suggestion requests become /suggest, with the query in place of %s.
		ShadowCryptoUtil.point(SUGGEST, server.url("/suggest?q=%s"));
		// %2$d is a 1-based start index. The first page asks for /videos/1, and after two results
		// the next page asks for /videos/3.
		ShadowCryptoUtil.point(SEARCH, server.url("/videos/%2$d?q=%1$s&max=%3$d"));
		controller = Robolectric.buildActivity(MainActivityNoStream.class).setup();
		activity = controller.get();
		idle();
	}

	@After
	public void stop() {
		server.close();
	}

	@Test
	public void thePlayerWindowStartsInWindowModeAndTab4MakesItFull() {
		View drag = activity.findViewById(R.id.layoutDrag);
		assertEquals(View.GONE, drag.getVisibility()); // nothing plays yet
		// On tab 4 the player fills the screen: it matches the parent, has no margin, hides the
		// drag handle and shows its top bar.
		tab(R.id.layoutPlaying);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) drag.getLayoutParams();
		assertEquals(View.VISIBLE, drag.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.imageDrag).getVisibility());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.findViewById(R.id.framePlaying).getLayoutParams().height);
		assertEquals(0, params.rightMargin);
		assertEquals(View.VISIBLE, view(player(), R.id.layoutTop).getVisibility());
		windowMode();
		// The window margin is a fiftieth of the shorter screen side; for example, a 480 by 800
		// screen gives 9 pixels.
		int side = Math.min(activity.getResources().getDisplayMetrics().widthPixels,
				activity.getResources().getDisplayMetrics().heightPixels);
		float density = activity.getResources().getDisplayMetrics().density;
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageDrag).getVisibility());
		// The window's frame is 200 dp wide, rounded to whole pixels.
		assertEquals(Math.round(200 * density), activity.findViewById(R.id.framePlaying).getLayoutParams().width);
		assertEquals(side / 50, params.rightMargin);
		assertEquals(side / 50, params.bottomMargin);
		assertEquals(View.GONE, view(player(), R.id.layoutTop).getVisibility());
	}

	@Test
	public void draggingMovesTheWindowAndStopsAtTheEdges() {
		windowMode();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a layout pass
		View drag = activity.findViewById(R.id.layoutDrag);
		View handle = activity.findViewById(R.id.imageDrag);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) drag.getLayoutParams();
		// Margins before the drag; every later move is checked as a change from these.
		int right = params.rightMargin, bottom = params.bottomMargin;
		float x = handle.getLeft() + handle.getWidth() / 2f, y = handle.getTop() + handle.getHeight() / 2f;
		touch(drag, MotionEvent.ACTION_DOWN, x, y);
		touch(drag, MotionEvent.ACTION_MOVE, x - 30, y - 20);
		// Moving left 30 and up 20 grows the right and bottom margins by the same amounts.
		assertEquals(right + 30, params.rightMargin);
		assertEquals(bottom + 20, params.bottomMargin);
		// past the left edge only the height follows; below the bottom only the width follows
		touch(drag, MotionEvent.ACTION_MOVE, x - 5000, y - 10);
		assertEquals(right + 30, params.rightMargin);
		assertEquals(bottom + 10, params.bottomMargin);
		// y + bottom + 1 would push the bottom margin to -1, so it keeps its last value of bottom
		// + 10, while the right margin follows x - 5.
		touch(drag, MotionEvent.ACTION_MOVE, x - 5, y + bottom + 1);
		assertEquals(right + 5, params.rightMargin);
		assertEquals(bottom + 10, params.bottomMargin);
		touch(drag, MotionEvent.ACTION_UP, x - 5, y);
		// the next gesture starts from where the window is now
		touch(drag, MotionEvent.ACTION_DOWN, x, y);
		touch(drag, MotionEvent.ACTION_MOVE, x + 2, y);
		// A move of +2 from the last right + 5 gives right + 3, so the new gesture starts from the
		// current margin.
		assertEquals(right + 3, params.rightMargin);
	}

	@Test
	public void aSearchResultTapSendsTheListAndThePlayerLoadsIt() throws Exception {
		// A suggestion reply with an empty suggestion list.
		server.serve("/suggest", "[\"rock\",[]]");
		server.serve("/videos/1", "{\"feed\":{\"entry\":[" + entry("a1") + "," + entry("a2") + "]}}");
		Fragment search = top(0);
		EditText edit = view(search, R.id.editText);
		edit.setText("rock");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView results = view(search, R.id.listViewVideo);
		await(() -> results.getCount() == 3); // and the footer
		// The first page starts at 1, with 20 per page.
		assertTrue(server.requests.contains("/videos/1?q=rock&max=20"));
		results.performItemClick(null, 0, 0);
		idle();
		// A tapped result switches the pager to position 4, the player.
		assertEquals(4, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
		assertEquals("a1", title());
		assertEquals(2, ((ListView) view(player(), R.id.listViewCurrPlaylist)).getCount());
		assertTrue(player().youTubePlayer.isPlaying());
		// a page still on its way when a new search starts never reaches the new results
		CountDownLatch page = server.serve("/videos/3", "{\"feed\":{\"entry\":[" + entry("b1") + "]}}").hold("/videos/3");
		StreamingScreensTest.settleAtEnd(search, results);
		await(() -> server.requests.contains("/videos/3?q=rock&max=20"));
		edit.setText("pop");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		await(() -> Settings.loadKeywords(activity).contains("pop"));
		page.countDown();
		Thread.sleep(300);
		idle();
		// Three rows are the pop search's two entries plus the footer; b1 from the released page
		// never appears.
		assertEquals(3, results.getCount());
		// only spaces in the box keep the keyword history in the list, even after suggestions
		server.serve("/suggest", "[\"x\",[[\"xa\",0],[\"xb\",0]]]");
		// Request count before typing, so the test can wait for the suggestion request that the
		// spaces trigger.
		int asked = server.requests.size();
		edit.setText("  ");
		await(() -> server.requests.size() > asked);
		Thread.sleep(300);
		idle();
		ListView keywords = view(search, R.id.listViewSuggestion);
		// The newest keyword comes first (pop, then rock) instead of the server's xa and xb.
		assertEquals(Arrays.asList("pop", "rock"), Arrays.asList(keywords.getItemAtPosition(0), keywords.getItemAtPosition(1)));
	}

	@Test
	public void nextPreviousShuffleAndRepeat() {
		play(0, "v1", "v2", "v3");
		assertEquals("v1", title());
		// From v1 in a list of three, previous wraps around to v3, then next wraps to v1 and moves
		// on to v2.
		String[] expected = { "v3", "v1", "v2" };
		int[] buttons = { R.id.btnPrevious, R.id.btnNext, R.id.btnNext };
		for (int i = 0; i < buttons.length; i++) {
			click(buttons[i]);
			assertEquals(expected[i], title());
		}
		// a video that ends goes on to the next one, or with repeat on starts again
		ended();
		// The end of v2 moves on to v3.
		assertEquals("v3", title());
		click(R.id.btnRepeat);
		assertTrue(view(player(), R.id.btnRepeat).isSelected());
		ended();
		// With repeat selected, the ended v3 starts again instead of moving on.
		assertEquals("v3", title());
		click(R.id.btnShuffle);
		assertTrue(view(player(), R.id.btnShuffle).isSelected());
		click(R.id.btnNext);
		// Shuffle may pick any of the three, so only membership is checked.
		assertTrue(Arrays.asList("v1", "v2", "v3").contains(title()));
		// play and pause
		click(R.id.btnPlayPause);
		assertFalse(player().youTubePlayer.isPlaying());
		click(R.id.btnPlayPause);
		assertTrue(player().youTubePlayer.isPlaying());
	}

	@Test
	public void theCurrentListPanelPlaysATappedRowAndABadListIsIgnored() {
		play(0, "v1", "v2", "v3");
		tab(R.id.layoutPlaying);
		click(R.id.btnShowPlaylist);
		ListView panel = view(player(), R.id.listViewCurrPlaylist);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// The playing row is drawn selected.
		assertTrue(panel.getAdapter().getView(0, null, panel).isSelected());
		panel.performItemClick(null, 2, 0);
		// Android hands the receiver a parcelled copy of the list; Robolectric hands the same one
		Intent sent = shadowOf(activity.getApplication()).getBroadcastIntents().get(
				shadowOf(activity.getApplication()).getBroadcastIntents().size() - 1);
		sent.putParcelableArrayListExtra("list",
				new ArrayList<VideoYoutube>(sent.<VideoYoutube>getParcelableArrayListExtra("list")));
		idle();
		assertEquals("v3", title());
		// Playing a row from the panel also hides the panel.
		assertEquals(View.GONE, panel.getVisibility());
		assertTrue(panel.getAdapter().getView(2, null, panel).isSelected());
		// The list keeps all three rows after the tapped one plays.
		assertEquals(3, panel.getCount());
		// a position outside the list changes nothing
		Intent bad = new Intent("com.valberia.bak.action.SET_LIST");
		bad.putParcelableArrayListExtra("list", videos("x1"));
		// Position 1 is outside a one-item list.
		bad.putExtra("pos", 1);
		activity.sendBroadcast(bad);
		idle();
		assertEquals("v3", title());
		// back closes the panel first
		click(R.id.btnShowPlaylist);
		activity.onBackPressed();
		assertEquals(View.GONE, panel.getVisibility());
		// No exit dialog appeared, so the panel consumed the back press.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void theFavoriteDialogAddsAndRemovesAFavoriteThatTheFavoriteTabLists() throws Exception {
		play(0, "v1");
		ListView favorites = view(top(1), R.id.listViewVideo);
		TextView count = view(top(1), R.id.tvCountSong);
		// The dialog's title shows whether the video is already a favorite.
		favoriteDialog("Bookmark?");
		await(() -> favorites.getCount() == 1);
		assertEquals("v1", ((VideoYoutube) favorites.getItemAtPosition(0)).getVideoId());
		assertEquals("1 video", count.getText().toString());
		assertTrue(view(player(), R.id.btnBookmark).isSelected());
		// The favorite badge counts the new favorite.
		assertEquals("1", ((TextView) activity.findViewById(R.id.tvNewFavoriteCount)).getText().toString());
		favoriteDialog("Remove from Favorite?");
		await(() -> favorites.getCount() == 0);
		assertFalse(view(player(), R.id.btnBookmark).isSelected());
		// a tapped favorite plays from the Favorite tab
		new PlaylistVideoDao(activity).addFavorite(videos("f1").get(0));
		// Added straight to the store; the broadcast tells the Favorite tab to reload.
		activity.sendBroadcast(new Intent("com.valberia.bak.action.BOOK_MARK"));
		await(() -> favorites.getCount() == 1);
		tab(R.id.layoutFavorite);
		favorites.performItemClick(null, 0, 0);
		idle();
		assertEquals("f1", title());
		// Playing from the Favorite tab also switches the pager to the player.
		assertEquals(4, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
	}

	@Test
	public void theAddButtonPutsThePlayingVideoIntoANewPlaylist() throws Exception {
		play(0, "v1");
		tab(R.id.layoutPlaying);
		// btnRingtone opens the add-to-playlist overlay in framePlaying, in place of the player.
		click(R.id.btnRingtone);
		Fragment add = activity.getSupportFragmentManager().findFragmentById(R.id.framePlaying);
		assertTrue(add instanceof AddToPlaylistFragment);
		view(add, R.id.btnNewPlaylist).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Mine");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the overlay closes once the video is in
		await(() -> player() != null);
		Playlist mine = new PlaylistDao(activity).findByName("Mine");
		// The new playlist, found by its name, holds the playing video.
		assertEquals("v1", new PlaylistVideoDao(activity).getVideos(mine).get(0).getVideoId());
	}

	@Test
	public void aStartedVideoGoesIntoTheWatchHistory() throws Exception {
		ListView history = view(top(2), R.id.listViewVideo);
		assertEquals(0, history.getCount());
		// Starting at position 1 plays v2, which becomes the first history row.
		play(1, "v1", "v2");
		await(() -> history.getCount() == 1);
		assertEquals("v2", ((VideoYoutube) history.getItemAtPosition(0)).getVideoId());
		click(R.id.btnPrevious);
		await(() -> history.getCount() == 2);
		// Previous plays v1, which is added after v2.
		assertEquals("v1", ((VideoYoutube) history.getItemAtPosition(1)).getVideoId());
	}

	@Test
	public void theLyricButtonOpensLyricsWithTheSongName() {
		play(0, "v1");
		click(R.id.btnLyric);
		Intent lyrics = shadowOf(activity).getNextStartedActivity();
		assertEquals(LyricsActivity.class.getName(), lyrics.getComponent().getClassName());
		assertEquals("v1", lyrics.getStringExtra("songName"));
		// Lyrics open with the slide-in-from-right transition.
		assertEquals(R.anim.slide_in_from_right, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
		LyricsActivity screen = Robolectric.buildActivity(LyricsActivity.class, lyrics).setup().get();
		assertEquals("v1", ((TextView) screen.findViewById(R.id.tvSongName)).getText().toString());
		screen.findViewById(R.id.btnSearchLyrics).performClick();
		Intent search = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		// The web search query is the song name followed by " lyrics".
		assertEquals("v1 lyrics", search.getStringExtra("query"));
	}

	@Test
	public void thePlaylistsTabOpensASavedPlaylistAndPlaysIt() throws Exception {
		Playlist saved = new Playlist();
		saved.setName("Mine");
		saved.setId(new PlaylistDao(activity).insert(saved));
		new PlaylistVideoDao(activity).addVideos(videos("p1", "p2"), saved);
		// Tells the Playlist tab to reload from the store.
		activity.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
		tab(R.id.layoutPlaylist);
		ListView playlists = view(top(3), R.id.listViewPlaylist);
		await(() -> playlists.getCount() == 1);
		// The saved-playlist list holds the names themselves as items.
		assertEquals("Mine", playlists.getItemAtPosition(0));
		playlists.performItemClick(null, 0, 0);
		idle();
		ListView videos = view(top(3), R.id.listViewVideo);
		await(() -> videos.getCount() == 2);
		// a swiped row leaves the stored playlist, and the count follows
		DragSortTest.swipeAway(videos, 0);
		assertEquals("p2", new PlaylistVideoDao(activity).getVideos(saved).get(0).getVideoId());
		assertEquals(1, new PlaylistVideoDao(activity).getVideos(saved).size());
		assertEquals("1 video", ((TextView) view(top(3), R.id.tvCountSong)).getText().toString());
		videos.performItemClick(null, 0, 0);
		idle();
		assertEquals("p2", title());
		assertEquals(4, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
		// back closes the playlist, then leaves the exit dialog to the activity
		tab(R.id.layoutPlaylist);
		activity.onBackPressed();
		idle();
		// The first back press returns from the playlist's videos to the playlist list.
		assertTrue(top(3) instanceof PlaylistFragment);
		activity.onBackPressed();
		// The second back press reaches the activity, which shows its exit dialog.
		assertEquals("Please Select", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void aChartPlaylistSavesAfterABlankNameAndItsRemovalLeavesNoNegativeBadge() throws Exception {
		// Chart searches and a playlist's videos are served by /playlists and /user, with the
		// start index and page size filled in.
		ShadowCryptoUtil.point(YoutubeApiTest.PLAYLISTS, server.url("/playlists?q=%s&start=%d&max=%d"));
		ShadowCryptoUtil.point(YoutubeApiTest.USER, server.url("/user/%s?start=%d&max=%d"));
		server.serve("/playlists", StreamingScreensTest.playlists("PL1")).serve("/user/PL1", StreamingScreensTest.feed("p", 20));
		Playlist taken = new Playlist();
		taken.setName("List PL1");
		// A stored playlist already named "List PL1" makes the save ask for a new name.
		new PlaylistDao(activity).insert(taken);
		tab(R.id.layoutPlaylist);
		((ListView) view(top(3), R.id.listViewChart)).performItemClick(null, 0, 0);
		idle();
		ListView found = view(top(3), R.id.listView);
		await(() -> found.getCount() == 2); // and the footer
		// the chart pages once at a time, and an empty page ends it
		Fragment chart = top(3);
		server.serve("/playlists", StreamingScreensTest.playlists("PL2"));
		StreamingScreensTest.pageOnce(chart, found, 1);
		server.serve("/playlists", "{\"feed\":{}}");
		for (int i = 0; i < 2; i++) {
			StreamingScreensTest.settleAtEnd(chart, found);
			Thread.sleep(300);
			idle();
		}
		// Exactly one request for start=3 reached the server, however often the list settled at
		// its end.
		assertEquals(1, server.requests.stream().filter(r -> r.contains("start=3")).count());
		found.performItemClick(null, 0, 0);
		idle();
		Fragment detail = top(3);
		ListView videos = view(detail, R.id.listViewVideo);
		// Twenty videos plus the footer.
		await(() -> videos.getCount() == 21); // and the footer
		StreamingScreensTest.pageOnce(detail, videos, 20);
		// a tap on the footer plays nothing
		videos.performItemClick(null, 40, 0);
		idle();
		// The pager stays on position 3, so the footer tap started nothing.
		assertEquals(3, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
		Button save = view(detail, R.id.playlist_fragment_add_playlist);
		// after a blank new name the button answers again
		StreamingScreensTest.saveUnderNewName(save, "List PL1", " ");
		StreamingScreensTest.saveUnderNewName(save, "List PL1", "Fresh");
		// Once saved, the button offers removal.
		await(() -> "Remove Playlist".equals(save.getText().toString()));
		// the tab clears the badge; removing the playlist then leaves it at 0
		tab(R.id.layoutSearch);
		tab(R.id.layoutPlaylist);
		save.performClick();
		await(() -> "Add as Playlist".equals(save.getText().toString()));
		// The badge stays at 0 and does not go to -1.
		assertEquals(0, Settings.getNewPlaylistCount(activity));
	}

	@Test
	public void playlistScreensComeBackWhenTheSystemRestartsTheApp() throws Exception {
		// The same address mapping as in the previous test, for the restored screens.
		ShadowCryptoUtil.point(YoutubeApiTest.PLAYLISTS, server.url("/playlists?q=%s&start=%d&max=%d"));
		ShadowCryptoUtil.point(YoutubeApiTest.USER, server.url("/user/%s?start=%d&max=%d"));
		server.serve("/playlists", StreamingScreensTest.playlists("PL1")).serve("/user/PL1", StreamingScreensTest.feed("p", 2));
		StreamingScreensTest.playlistScreensComeBack(controller, PlaylistVideoFragment.class, Top100Fragment.class,
				PlaylistDetailFragment3.class);
	}

	/** Plays a video, then leaves tab 4 for tab 0: the window shows while the video plays. */
	private void windowMode() {
		play(0, "v1", "v2");
		tab(R.id.layoutPlaying);
		tab(R.id.layoutSearch);
	}

	private void favoriteDialog(String title) {
		// Taps the bookmark button, checks the dialog's title and confirms.
		click(R.id.btnBookmark);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Yes"
		idle();
	}

	private void play(int position, String... ids) {
		Intent intent = new Intent("com.valberia.bak.action.SET_LIST");
		intent.putParcelableArrayListExtra("list", videos(ids));
		// Position within the list where playback starts.
		intent.putExtra("pos", position);
		activity.sendBroadcast(intent);
		idle();
	}

	/**
	 * Package-visible so that other tests can build lists. Each video lasts 60 s, which the 61 s
	 * idle in ended() relies on.
	 */
	static ArrayList<VideoYoutube> videos(String... ids) {
		ArrayList<VideoYoutube> list = new ArrayList<VideoYoutube>();
		for (String id : ids) {
			VideoYoutube video = new VideoYoutube();
			video.setVideoId(id);
			video.setTitle(id);
			video.setDuration(60);
			list.add(video);
		}
		return list;
	}

	private static String entry(String id) {
		// A feed entry in the JSON shape the search results are read from, with the id used as
		// both title and video id.
		return "{\"author\":[{\"name\":{\"$t\":\"maker\"}}],\"media$group\":{\"media$description\":{\"$t\":\"\"},"
				+ "\"media$title\":{\"$t\":\"" + id + "\"},\"yt$duration\":{\"seconds\":60},\"yt$videoid\":{\"$t\":\"" + id + "\"}}}";
	}

	/** Lets the playing video run to its end (the stand-in's videos last a minute). */
	private static void ended() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
	}

	private String title() {
		return ((TextView) view(player(), R.id.tvTitle)).getText().toString();
	}

	/** The player, or null while the add-to-playlist overlay lies over it. */
	private NoStreamPlayingFragment player() {
		Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.framePlaying);
		return top instanceof NoStreamPlayingFragment ? (NoStreamPlayingFragment) top : null;
	}

	private void click(int id) {
		view(player(), id).performClick();
		idle();
	}

	private void tab(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private static void touch(View view, int action, float x, float y) {
		// Sends a single event at one position; the drag test sends down, moves and up as separate
		// calls.
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** The top screen of a tab's root. */
	private Fragment top(int tab) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		Fragment root = ((MainPagerAdapter) pager.getAdapter()).getItem(tab);
		// The tab index matches both the pager position and the ROOTS entry.
		return root.getChildFragmentManager().findFragmentById(ROOTS[tab]);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T view(Fragment fragment, int id) {
		// An unchecked cast: the caller's target type decides which view class comes back.
		return (T) fragment.getView().findViewById(id);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (work runs on threads), up to 5 s. */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("condition not met in time");
	}
}
