/*
 * Drives the history tab of MainActivity with synthetic touches: a drag from a row's handle onto
 * another row, then a sideways swipe. After each gesture it compares the list's items, the history
 * stored by PlaylistVideoDao and, at the end, the shown count. touch sends a down, a move and an
 * up, then idles the main looper. swipeAway first waits for the row to be laid out, and
 * EmbeddedPlayerTest reuses it. ids renders items as a bracketed list such as [a, b, c].
 */
package com.valberia.bak;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valberia.bak.database.PlaylistVideoDao;
import com.valberia.bak.entity.VideoYoutube;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The history tab reorders its videos by a drag on the handle, stores the order, and removes a row
 * on a swipe from the store too.
 */
@RunWith(RobolectricTestRunner.class)
public class DragSortTest {

	@Test
	public void historyTabReordersOnDragAndRemovesOnSwipe() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Answers the PlayerService bind with a mock, so the activity starts without the real
		// service.
		PlayerService.LocalBinder binder = mock(PlayerService.LocalBinder.class);
		when(binder.getService()).thenReturn(mock(PlayerService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), binder);
		PlaylistVideoDao dao = new PlaylistVideoDao(app);
		for (String id : new String[] { "a", "b", "c" }) {
			VideoYoutube video = new VideoYoutube();
			video.setVideoId(id);
			video.setTitle("title " + id);
			// Stored before the activity starts, so the history tab shows these three when it
			// loads.
			dao.addToHistory(video);
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.layoutHistory).performClick();
		ListView list = (ListView) activity.findViewById(R.id.fragment_root_history).findViewById(R.id.listViewVideo);
		// Waits up to about 5 s for three rows to be laid out, idling the looper so loaded results
		// reach the list.
		for (int i = 0; i < 50 && list.getChildCount() < 3; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("[a, b, c]", ids(list));

		// Drag the first row by its handle onto the third row.
		Rect handle = new Rect();
		View grip = list.getChildAt(0).findViewById(R.id.drag);
		grip.getDrawingRect(handle);
		// Converts the handle's own rect into list coordinates, since the touch events are
		// dispatched to the list.
		list.offsetDescendantRectToMyCoords(grip, handle);
		View third = list.getChildAt(2);
		// Keeps x and moves to the third row's vertical centre, a purely vertical drag.
		touch(list, handle.centerX(), handle.centerY(), handle.centerX(), (third.getTop() + third.getBottom()) / 2);
		assertEquals("[b, c, a]", ids(list));
		// The stored history follows the drag, not only the on-screen list.
		assertEquals("[b, c, a]", ids(dao.getHistory()));

		swipeAway(list, 0);
		assertEquals("[c, a]", ids(list));
		assertEquals("[c, a]", ids(dao.getHistory()));
		TextView count = (TextView) activity.findViewById(R.id.fragment_root_history).findViewById(R.id.tvCountSong);
		// The count text follows the removal.
		assertEquals("2 videos", count.getText().toString());
	}

	/** Swipes a row sideways by more than half its width, once the list has laid it out. */
	static void swipeAway(ListView list, int row) throws InterruptedException {
		// Waits up to about 5 s while the requested row is not laid out yet.
		for (int i = 0; i < 50 && list.getChildCount() <= row; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View child = list.getChildAt(row);
		int y = (child.getTop() + child.getBottom()) / 2;
		// Moves from 4/5 to 1/10 of the row's width, a leftward move of 70% that passes half the
		// width.
		touch(list, child.getWidth() * 4 / 5, y, child.getWidth() / 10, y);
	}

	private static void touch(View view, int x, int y, int toX, int toY) {
		long down = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			// The down event is at the start point; the move and up events are at the end point,
			// spaced 50 ms apart in event time.
			MotionEvent event = MotionEvent.obtain(down, down + i * 50, actions[i], i == 0 ? x : toX, i == 0 ? y : toY, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String ids(ListView list) {
		List<VideoYoutube> videos = new ArrayList<VideoYoutube>();
		for (int i = 0; i < list.getCount(); i++) {
			// Walks every adapter position with getCount, not only the visible children.
			videos.add((VideoYoutube) list.getItemAtPosition(i));
		}
		return ids(videos);
	}

	private static String ids(List<VideoYoutube> videos) {
		List<String> ids = new ArrayList<String>();
		for (VideoYoutube video : videos) {
			ids.add(video.getVideoId());
		}
		return ids.toString();
	}
}
