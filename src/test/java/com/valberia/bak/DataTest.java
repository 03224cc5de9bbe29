/*
 * Robolectric tests for the stored-video layer (PlaylistVideoDao and PlaylistDao), the adapters
 * that reorder and remove rows, keyword saving through the search screen, and the time and
 * view-count formatters. The adapter tests share assertRotation. It drives a Rows wrapper through
 * moves and a removal, and compares both the adapter's in-memory list and what the store returns.
 * Helpers build videos with a fixed author and duration, render lists as space-separated ids, and
 * pump the main looper until a condition holds.
 */
package com.valberia.bak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.valberia.bak.adapter.FavoriteAdapter;
import com.valberia.bak.adapter.HistoryAdapter;
import com.valberia.bak.adapter.MainPagerAdapter;
import com.valberia.bak.adapter.playlist.HistoryVideoAdapter;
import com.valberia.bak.adapter.playlist.PlaylistAdapter;
import com.valberia.bak.database.PlaylistDao;
import com.valberia.bak.database.PlaylistVideoDao;
import com.valberia.bak.entity.Playlist;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.util.NetworkUtils;
import com.valberia.bak.util.Settings;
import com.valberia.bak.util.TimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Stored videos, favorites, history, playlists and keywords, and the formatters. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One DAO shared by every step of a test, so each check reads back what the earlier steps
	 * wrote.
	 */
	private final PlaylistVideoDao dao = new PlaylistVideoDao(app);

	/** A list as the adapters hold it: moveItem(from, to) and removeItem(position). */
	private interface Rows {
		/**
		 * Lets assertRotation drive adapters whose move and remove signatures differ, such as
		 * PlaylistAdapter's, which also takes the playlist.
		 */
		void move(int from, int to);

		void remove(int position);
	}

	@Test
	public void favoriteAdaptersKeepTheMovedOrderInStore() throws Exception {
		// Pass 0 drives the streaming adapter and pass 1 the embedded one. The favorites are
		// cleared and refilled so each pass starts from A B C D.
		for (int kind = 0; kind < 2; kind++) {
			dao.removeAllFavorites();
			for (String id : new String[] { "A", "B", "C", "D" }) {
				dao.addFavorite(video(id));
			}
			// Both adapters get this same list, and assertRotation checks the list itself, so the
			// test expects the adapter to reorder the very list it was given.
			List<VideoYoutube> list = dao.getFavorites();
			final FavoriteAdapter streaming = new FavoriteAdapter(app);
			final com.valberia.bak.adapter.playlist.FavoriteAdapter embedded = new com.valberia.bak.adapter.playlist.FavoriteAdapter(app);
			streaming.setVideos(list);
			embedded.setVideos(list);
			assertRotation(list, kind == 0 ? new Rows() {
				public void move(int from, int to) {
					streaming.moveItem(from, to);
				}

				public void remove(int position) {
					streaming.removeItem(position);
				}
			} : new Rows() {
				public void move(int from, int to) {
					embedded.moveItem(from, to);
				}

				public void remove(int position) {
					embedded.removeItem(position);
				}
			}, new Callable<List<VideoYoutube>>() {
				public List<VideoYoutube> call() {
					return dao.getFavorites();
				}
			}, "D C B A");
		}
	}

	@Test
	public void historyAdaptersKeepTheMovedOrderInStore() throws Exception {
		for (int kind = 0; kind < 2; kind++) {
			dao.removeAllHistory();
			for (String id : new String[] { "A", "B", "C", "D" }) {
				dao.addToHistory(video(id));
			}
			List<VideoYoutube> list = dao.getHistory();
			final HistoryAdapter streaming = new HistoryAdapter(app);
			final HistoryVideoAdapter embedded = new HistoryVideoAdapter(app);
			streaming.setVideos(list);
			embedded.setVideos(list);
			assertRotation(list, kind == 0 ? new Rows() {
				public void move(int from, int to) {
					streaming.moveItem(from, to);
				}

				public void remove(int position) {
					streaming.removeItem(position);
				}
			} : new Rows() {
				public void move(int from, int to) {
					embedded.moveItem(from, to);
				}

				public void remove(int position) {
					embedded.removeItem(position);
				}
			}, new Callable<List<VideoYoutube>>() {
				public List<VideoYoutube> call() {
					return dao.getHistory();
				}
			}, "D C B A");
		}
	}

	@Test
	public void playlistAdapterKeepsTheMovedOrderOfItsPlaylistOnly() throws Exception {
		final Playlist mine = playlist("mine");
		Playlist other = playlist("other");
		dao.addVideos(videos("A", "B", "C", "D"), mine);
		// other holds D and C in its own order. The last check shows that moves and the removal in
		// mine left it untouched.
		dao.addVideos(videos("D", "C"), other);
		List<VideoYoutube> list = dao.getVideos(mine);
		final PlaylistAdapter adapter = new PlaylistAdapter(app, mine);
		adapter.setVideos(list);
		assertRotation(list, new Rows() {
			public void move(int from, int to) {
				adapter.moveItem(from, to, mine);
			}

			public void remove(int position) {
				adapter.removeItem(position, mine);
			}
		}, new Callable<List<VideoYoutube>>() {
			public List<VideoYoutube> call() {
				return dao.getVideos(mine);
			}
		}, "C B A");
		assertEquals("D C", ids(dao.getVideos(other)));
	}

	/**
	 * The adapter rotates the order values over the rows it passes, so the stored list reads like
	 * the adapter's. A removed row leaves the store too where storedAtEnd says so.
	 */
	private static void assertRotation(List<VideoYoutube> list, Rows rows, Callable<List<VideoYoutube>> stored,
			String storedAtEnd) throws Exception {
		// Moving row 3 to position 1 shifts B and C down: A B C D becomes A D B C.
		rows.move(3, 1);
		assertEquals("A D B C", ids(list));
		assertEquals("A D B C", ids(stored.call()));
		// Only the store is checked here: moving A from 0 to 2 gives D B A C.
		rows.move(0, 2);
		assertEquals("D B A C", ids(stored.call()));
		// Drops D from the list; whether it also leaves the store is what storedAtEnd decides.
		rows.remove(0);
		assertEquals("B A C", ids(list));
		// Moves C from 2 to 0 in the shortened list: B A C becomes C B A.
		rows.move(2, 0);
		assertEquals("C B A", ids(list));
		assertEquals(storedAtEnd, ids(stored.call()));
	}

	@Test
	public void favoritesAndHistoryAreKeptApartAndAddedOnceAtTheEnd() {
		dao.addFavorite(video("A"));
		dao.addFavorite(video("B"));
		// B is now both a favorite and in the history; each list keeps its own order.
		dao.addToHistory(video("B"));
		dao.addToHistory(video("C"));
		// adding again keeps the place
		dao.addFavorite(video("A"));
		dao.addToHistory(video("B"));
		assertEquals("A B", ids(dao.getFavorites()));
		assertEquals("B C", ids(dao.getHistory()));
		// taken out and added again: to the end
		dao.removeFavorite(video("A"));
		dao.addFavorite(video("A"));
		assertEquals("B A", ids(dao.getFavorites()));
		// the embedded player inserts a played video it has not stored; a stored one keeps its state
		dao.insertVideo(video("A"));
		// A, already a favorite, keeps bookmark 1, so insertVideo did not reset a stored video's
		// state.
		assertEquals(1, dao.getVideo("A").getBookmark());
		// removing one list leaves the other and the stored videos
		dao.removeHistory(video("C"));
		assertEquals("B", ids(dao.getHistory()));
		dao.removeAllHistory();
		assertEquals("B A", ids(dao.getFavorites()));
		dao.removeAllFavorites();
		assertEquals(0, dao.getFavorites().size() + dao.getHistory().size());
		// All three videos remain stored after both lists are emptied.
		assertEquals("A B C", ids(dao.getAllVideos()));
	}

	@Test
	public void storedStateReachesAFoundVideoAndTravelsWithIt() {
		dao.addFavorite(video("A"));
		dao.updateCacheState(video("B"), 1); // a played video that was never stored
		VideoYoutube found = video("B");
		// Simulates a found video picking up stored state: copyFrom gives B the cache state
		// recorded for it.
		for (VideoYoutube stored : dao.getAllVideos()) {
			if (stored.getVideoId().equals(found.getVideoId())) {
				found.copyFrom(stored);
			}
		}
		assertEquals(1, found.getCacheState());
		// B was never a favorite, so its bookmark stays 0.
		assertEquals(0, found.getBookmark());
		ArrayList<VideoYoutube> list = dao.getFavorites();
		list.add(found);
		// A round trip through a Parcel, as when the list travels in an Intent. It checks that the
		// stored fields (bookmark, order, cache state) and the video's own fields survive.
		Parcel parcel = Parcel.obtain();
		parcel.writeTypedList(list);
		parcel.setDataPosition(0);
		ArrayList<VideoYoutube> copy = parcel.createTypedArrayList(VideoYoutube.CREATOR);
		parcel.recycle();
		assertEquals("A B", ids(copy));
		assertEquals(1, copy.get(0).getBookmark());
		// A, the only favorite, has favorite order 1.
		assertEquals(1, copy.get(0).getFavoriteOrder());
		assertEquals(1, copy.get(1).getCacheState());
		// video() sets the author, and the parceled copy reports it as the publisher.
		assertEquals("pub B", copy.get(1).getPublisher());
		assertEquals(125, copy.get(1).getDuration());
	}

	@Test
	public void playlistsAreFoundByNameAndDeletedWithTheirLinks() {
		PlaylistDao playlists = new PlaylistDao(app);
		Playlist first = playlist("rock");
		playlist("pop");
		assertEquals(first.getId(), playlists.findByName("rock").getId());
		// Name lookup is case-sensitive, so "Rock" finds nothing.
		assertNull(playlists.findByName("Rock"));
		// a video already in the playlist is not added twice
		dao.addVideos(videos("A", "B"), first);
		dao.addVideos(videos("B", "C"), first);
		assertEquals("A B C", ids(dao.getVideos(first)));
		dao.deleteFromPlaylist(video("A"), first);
		assertEquals("B C", ids(dao.getVideos(first)));
		// Deleting a playlist removes its links but not the videos, as the last check shows.
		playlists.delete(first);
		assertNull(playlists.findByName("rock"));
		assertEquals("pop", playlists.getAll().get(0).getName());
		assertEquals(1, playlists.getAll().size());
		assertEquals(0, dao.getVideos(first).size());
		assertEquals("A B C", ids(dao.getAllVideos()));
	}

	@Test
	public void searchKeepsKeywordsNewestFirstWithoutRepeatingTheNewest() throws Exception {
		// A mock binder answers the PlayerService bind, so MainActivity starts without the real
		// service.
		PlayerService.LocalBinder binder = mock(PlayerService.LocalBinder.class);
		when(binder.getService()).thenReturn(mock(PlayerService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), binder);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		Fragment root = ((MainPagerAdapter) pager.getAdapter()).getItem(0);
		final Fragment search = root.getChildFragmentManager().findFragmentById(R.id.fragment_root_search);
		Callable<Boolean> idleSearch = new Callable<Boolean>() {
			public Boolean call() {
				return search.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE;
			}
		};
		await(idleSearch); // the stored keywords are loaded first
		for (String query : new String[] { "rock", "rock", "pop", "rock" }) {
			EditText edit = (EditText) search.getView().findViewById(R.id.editText);
			edit.setText(query);
			// Triggers the search the same way the keyboard's search key does.
			edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			await(idleSearch);
		}
		// Four searches leave three keywords: the second rock repeated the newest keyword and was
		// skipped, while the later rock after pop was kept.
		assertEquals(Arrays.asList("rock", "pop", "rock"), Settings.loadKeywords(activity));
	}

	@Test
	public void timesAndViewCountsRead() {
		assertEquals("00:00", TimeFormatter.formatDuration(0));
		assertEquals("01:15", TimeFormatter.formatDuration(75));
		assertEquals("59:59", TimeFormatter.formatDuration(3599));
		assertEquals("1:02:05", TimeFormatter.formatDuration(3725));
		// 75999 ms truncates to 75 s; it is not rounded up to 76.
		assertEquals("01:15", TimeFormatter.format(75999));
		assertEquals("1 view", NetworkUtils.formatViewCount(1));
		assertEquals("999 views", NetworkUtils.formatViewCount(999));
		assertEquals("1K views", NetworkUtils.formatViewCount(1000));
		assertEquals("1.5K views", NetworkUtils.formatViewCount(1550));
		// 999999 stays in the K range because shorten floors to 999.9.
		assertEquals("999.9K views", NetworkUtils.formatViewCount(999999));
		assertEquals("2M views", NetworkUtils.formatViewCount(2000000));
		// 2147483647 / 1e9 = 2.147..., which floors to 2.1.
		assertEquals("2.1B views", NetworkUtils.formatViewCount(Integer.MAX_VALUE));
	}

	/**
	 * Inserts the playlist and keeps the returned id, which getVideos, deleteFromPlaylist and
	 * delete rely on.
	 */
	private Playlist playlist(String name) {
		Playlist playlist = new Playlist();
		playlist.setName(name);
		playlist.setId(new PlaylistDao(app).insert(playlist));
		return playlist;
	}

	/**
	 * A fixed author and duration let the parcel test check that these fields survive.
	 */
	private static VideoYoutube video(String id) {
		VideoYoutube video = new VideoYoutube();
		video.setVideoId(id);
		video.setTitle(id);
		video.setAuthor("pub " + id);
		video.setDuration(125);
		return video;
	}

	private static List<VideoYoutube> videos(String... ids) {
		List<VideoYoutube> videos = new ArrayList<VideoYoutube>();
		for (String id : ids) {
			videos.add(video(id));
		}
		return videos;
	}

	/**
	 * Joins ids with single spaces, giving strings like "A B C" for the assertions to compare.
	 */
	private static String ids(List<VideoYoutube> videos) {
		StringBuilder ids = new StringBuilder();
		for (VideoYoutube video : videos) {
			ids.append(ids.length() > 0 ? " " : "").append(video.getVideoId());
		}
		return ids.toString();
	}

	private static void idle() {
		// Runs the main-looper tasks queued so far, such as callbacks that threads posted to the
		// UI.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls up to 100 times at 50 ms intervals, about 5 s in all. It idles before each check
		// so results posted from background threads get applied.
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
