/*
 * Checks two background helpers under Robolectric. A SearchTask that is cancelled still does its
 * background work but never delivers its completion. An ImageLoader fetches bitmaps from a local
 * TestServer, serves repeats from memory, and never lets a late download overwrite a view that has
 * since asked for another image. Background work is polled with real sleeps, and results posted to
 * the main looper are applied by idling it explicitly.
 */
package com.valberia.bak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.valberia.bak.image.ImageLoader;
import com.valberia.bak.util.SearchTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/** SearchTask's cancel and ImageLoader's background loading. */
@RunWith(RobolectricTestRunner.class)
public class LoadingTest {

	private final TestServer server;
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * JUnit makes a new instance per test method, so each test gets its own server, opened here
	 * and closed in tearDown.
	 */
	public LoadingTest() throws Exception {
		server = new TestServer();
	}

	@After
	public void tearDown() {
		server.close();
	}

	/**
	 * Written from worker threads and read from the test thread, hence a copy-on-write list; the
	 * order of its entries is what the cancel test checks.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	private SearchTask task(final String name) {
		return new SearchTask(activity) {
			@Override
			protected void runInBackground() {
				// Fails if the work runs on the main thread; the throw comes before the event is
				// added, so the count check in the test then fails as well.
				assertNotSame(Looper.getMainLooper().getThread(), Thread.currentThread());
				events.add("ran " + name);
			}

			@Override
			protected void onComplete() {
				events.add("completed " + name);
			}
		};
	}

	@Test
	public void cancelledSearchTaskRunsButNeverCompletes() throws Exception {
		SearchTask kept = task("kept");
		SearchTask cancelled = task("cancelled");
		kept.start();
		cancelled.start();
		cancelled.cancel();
		// Waits up to 50 rounds of 100 ms for both background runs; the completions only show up
		// once the main looper is idled below.
		for (int i = 0; i < 50 && events.size() < 2; i++) {
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Expected: both "ran" entries first, then "completed kept"; the cancelled task adds no
		// completion.
		assertEquals(3, events.size());
		assertEquals("completed kept", events.get(2));
	}

	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank RGB image; only its width and height matter, since the assertions read the
		// decoded bitmap's width.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	private static Bitmap bitmap(ImageView view) {
		// Null until the loader sets a drawable; the cast assumes that drawable is a
		// BitmapDrawable.
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static Bitmap waitForBitmap(ImageView view) throws Exception {
		// Polls for up to about 5 s, idling the main looper each round so a posted result reaches
		// the view.
		for (int i = 0; i < 50 && bitmap(view) == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return bitmap(view);
	}

	@Test
	public void imageLoaderSetsTheServedBitmapOnlyWhileTheViewWantsIt() throws Exception {
		server.serve("/a.png", png(3, 2)).serve("/c.png", png(5, 4));
		ImageLoader loader = new ImageLoader(activity, -1);
		ImageView row = new ImageView(activity);
		loader.displayImage(server.url("/a.png"), row, true);
		// The first load is asynchronous, so the view is still empty right after the call.
		assertNull(row.getDrawable());
		assertEquals(3, waitForBitmap(row).getWidth());
		// The row is recycled: it asks for c, then for a again (now from memory) before c arrives.
		loader.displayImage(server.url("/c.png"), row, true);
		// Asking for an image that is not yet loaded clears what the row showed.
		assertNull(row.getDrawable());
		loader.displayImage(server.url("/a.png"), row, true);
		// a is already in memory, so it is set at once without any waiting.
		assertEquals(3, bitmap(row).getWidth());
		ImageView other = new ImageView(activity);
		loader.displayImage(server.url("/c.png"), other, false);
		assertEquals(5, waitForBitmap(other).getWidth());
		// Gives the row's stale c result time to arrive; the row must still show a (width 3), not
		// c (width 5).
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, bitmap(row).getWidth());
		// A single request for a in total shows that the second display came from memory.
		assertEquals(1, server.requests.stream().filter(r -> r.equals("/a.png")).count());
	}
}
