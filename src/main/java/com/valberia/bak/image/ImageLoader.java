/*
 * Shows images fetched by url in ImageViews. displayImage first records the url each view last
 * asked for. A cache hit is shown at once; otherwise a download is queued on the shared pool, its
 * bitmap is cached, and the result is posted to the main thread. Both the pool task and the posted
 * callback compare the view's recorded url with their own, so work for a view that has since asked
 * for another url is dropped.
 */
package com.valberia.bak.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.LruCache;
import android.widget.ImageView;

import com.valberia.bak.util.BitmapLoader;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the UI thread into ImageViews. Bitmaps are kept in a memory cache shared by all
 * loaders (an eighth of the heap). A loaded bitmap is set only if the view still wants its url,
 * so a recycled list row never shows an image asked for by its previous item.
 */
public class ImageLoader {

	/**
	 * The budget is one eighth of maxMemory, counted in bytes; for example, a 256 MB heap gives a
	 * 32 MB cache. It is static, so every loader competes for the same space.
	 */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Measures entries in bytes to match the byte budget. A bitmap 100 rows high with 400
			// bytes per row counts as 40,000.
			return value.getRowBytes() * value.getHeight();
		}
	};

	/**
	 * Static, so at most three downloads run at once across all loaders; further tasks wait in the
	 * pool's queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	/**
	 * Weak keys let a view that is no longer referenced drop out of the map. The map is
	 * synchronized because pool threads read it while the UI thread writes it.
	 */
	private final Map<ImageView, String> wanted = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler;
	private final int stubId;

	/** stubId: drawable shown while loading (see displayImage), or -1 for none. */
	public ImageLoader(Context context, int stubId) {
		// Bound to the main looper so that setImageBitmap always runs on the UI thread.
		this.handler = new Handler(context.getMainLooper());
		this.stubId = stubId;
	}

	/**
	 * resetWhileLoading: true for list rows, whose recycled view still shows the previous item's
	 * image; it is replaced by the stub (or cleared) until the new one arrives. false keeps what
	 * the view shows until then.
	 */
	public void displayImage(final String url, final ImageView imageView, boolean resetWhileLoading) {
		// Recorded before the cache lookup, so even a cache hit overrides any download still
		// pending for this view.
		wanted.put(imageView, url);
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		if (resetWhileLoading) {
			if (stubId != -1) {
				imageView.setImageResource(stubId);
			} else {
				imageView.setImageDrawable(null);
			}
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Skips the download when the view was given another url before this task reached
				// a thread.
				if (!url.equals(wanted.get(imageView))) {
					return;
				}
				final Bitmap loaded = BitmapLoader.loadBitmap(url);
				if (loaded == null) {
					return;
				}
				// Cached before the view check below, so a bitmap downloaded for a view that moved
				// on can still serve the next request for the same url.
				cache.put(url, loaded);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Checked again on the UI thread, because the view may have been given
						// another url while the download ran.
						if (url.equals(wanted.get(imageView))) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}
}
