/*
 * Plays a list of videos with one reused MediaPlayer. play resets the player and broadcasts the
 * title and LOADING. A background thread then finds a source (a cached file, a freshly downloaded
 * file or a stream address) and posts it back to the handler, which prepares the player
 * asynchronously until onPrepared starts it. Every state change passes through setState, which
 * broadcasts an action intent and refreshes the notification. The request counter ties each
 * background lookup to the video it was started for, so results for replaced videos are dropped.
 */
package com.valberia.bak;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import com.valberia.bak.database.PlaylistVideoDao;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.util.FileUtils;
import com.valberia.bak.util.Settings;
import com.valberia.bak.util.StoragePaths;
import com.valberia.bak.util.YoutubeApi;
import com.valberia.bak.widget.PlayerNotification;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Plays a list of videos with MediaPlayer. MainActivity starts and binds it; the list screens hand
 * it a list with setPlaylist, the Playing tab and the notification drive it. Every change is
 * broadcast as a com.valberia.bak.action.* intent.
 */
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

	/**
	 * IDLE holds before anything has played, LOADING while a source is found and prepared, END
	 * after the list ran out or was stopped, and ERROR after any failure; playPause replays the
	 * current video from IDLE, END and ERROR.
	 */
	public enum State {
		IDLE, LOADING, PLAYING, PAUSED, END, ERROR
	}

	public class LocalBinder extends Binder {
		public PlayerService getService() {
			return PlayerService.this;
		}
	}

	/** The key of the stream map in the info and page replies that YoutubeApi parses. */
	private static final String STREAM_MAP = "url_encoded_fmt_stream_map";

	private final IBinder binder = new LocalBinder();
	/**
	 * It is created when the service object is constructed on the main thread, so every posted
	 * runnable runs there, including the source result and progressUpdater.
	 */
	private final Handler handler = new Handler();
	/**
	 * The player is created on the first prepare and then reused; it is reset before each new
	 * source and released only in onDestroy.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * The surface is kept so that prepare can hand it to the player again after a reset.
	 */
	private SurfaceHolder display;
	private PlayerNotification notification;
	private PlaylistVideoDao videoDao;
	private List<VideoYoutube> playlist = new ArrayList<VideoYoutube>();
	private int currentIndex;
	/**
	 * The field is volatile because threads other than the main one read it; it is written only
	 * through setState.
	 */
	private volatile State state = State.IDLE;
	/** Raised on every new video, so a lookup or download for an older one drops its result. */
	private volatile int request;
	private boolean widgetEnabled = false;

	@Override
	public void onCreate() {
		super.onCreate();
		notification = new PlayerNotification(this);
		videoDao = new PlaylistVideoDao(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing; START_NOT_STICKY keeps the system from
		// restarting the service on its own after it is killed.
		String action = intent == null ? null : intent.getAction();
		if ("com.valberia.bak.action.NOTIFICATION_CLOSE".equals(action)) {
			stopPlayback();
			hideNotification();
			sendBroadcast(new Intent("com.valberia.bak.action.NOTIFICATION_CLOSE"));
		} else if ("com.valberia.bak.action.NOTIFICATION_PREVIOUS".equals(action)) {
			previous();
		} else if ("com.valberia.bak.action.NOTIFICATION_NEXT".equals(action)) {
			next();
		} else if ("com.valberia.bak.action.NOTIFICATION_PLAY".equals(action)) {
			playPause();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// This invalidates any lookup or download still running, so its result is never prepared
		// on the released player.
		request++;
		handler.removeCallbacks(progressUpdater);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		notification.cancelNotification();
		PlayerNotification.isShowing = false;
		super.onDestroy();
	}

	public State getState() {
		return state;
	}

	/** Plays list's video at position; the list is copied, so the caller may change its own. */
	public void setPlaylist(List<VideoYoutube> list, int position) {
		// A null list or a position outside it is ignored and leaves the current playback
		// untouched.
		if (list == null || position < 0 || position >= list.size()) {
			return;
		}
		playlist = new ArrayList<VideoYoutube>(list);
		play(position);
	}

	/** Pauses while playing, resumes while paused, and starts the current video again once it ended or failed. */
	public void playPause() {
		if (state == State.PLAYING) {
			mediaPlayer.pause();
			setState(State.PAUSED, "com.valberia.bak.action.STATUS_PAUSE");
		} else if (state == State.PAUSED) {
			startPlayer();
		} else if (state != State.LOADING && !playlist.isEmpty()) {
			play(currentIndex);
		}
	}

	/** The next video; past the last one the list ends (END). */
	public void next() {
		if (playlist.isEmpty()) {
			return;
		}
		// With three videos, index 1 moves on to 2 while index 2 stops the list; onCompletion
		// relies on this to end playback after the last video.
		if (currentIndex < playlist.size() - 1) {
			play(currentIndex + 1);
		} else {
			stopPlayback();
		}
	}

	/** The previous video; on the first one it starts again. */
	public void previous() {
		if (!playlist.isEmpty()) {
			// Math.max keeps index 0 at 0, so previous on the first video restarts it.
			play(Math.max(currentIndex - 1, 0));
		}
	}

	public void seekTo(int position) {
		// Only a prepared player can seek; in any other state the call is ignored.
		if (state == State.PLAYING || state == State.PAUSED) {
			mediaPlayer.seekTo(position);
		}
	}

	/** The surface of the Playing tab, or null when it is gone. */
	public void setDisplay(SurfaceHolder holder) {
		display = holder;
		if (mediaPlayer != null) {
			try {
				mediaPlayer.setDisplay(holder);
			} catch (Exception e) {
				Log.e("setDisplay()", "PlayTube------------>" + e);
			}
		}
	}

	/** While enabled (the window is away) each change of video or play state refreshes the notification. */
	public void setWidgetEnabled(boolean enabled) {
		widgetEnabled = enabled;
	}

	public void updateNotification() {
		if (widgetEnabled && !playlist.isEmpty()) {
			notification.loadThumbnailAndShow(playlist.get(currentIndex), state == State.PLAYING);
			PlayerNotification.isShowing = true;
		}
	}

	public void hideNotification() {
		// The widget is disabled first so that later setState calls do not show the notification
		// again.
		widgetEnabled = false;
		notification.cancelNotification();
		PlayerNotification.isShowing = false;
	}

	private void play(int index) {
		currentIndex = index;
		// Each call takes a new id that the posted result and download compare with request, so a
		// later play, stopPlayback or onDestroy makes this call's result be dropped.
		final int id = ++request;
		final VideoYoutube video = playlist.get(index);
		handler.removeCallbacks(progressUpdater);
		if (mediaPlayer != null) {
			// MediaPlayer accepts setDataSource only in its idle state, which reset returns it to;
			// reset also stops the old video at once.
			mediaPlayer.reset();
		}
		Intent title = new Intent("com.valberia.bak.action.UPDATE_TITLE");
		title.putExtra("title", video.getTitle());
		sendBroadcast(title);
		setState(State.LOADING, "com.valberia.bak.action.STATUS_LOADING");

		// The lookup and the download use the network and the database, so they run off the main
		// thread, and only the result comes back through the handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String source = findSource(video, id);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The result is skipped when another video was asked for meanwhile, so a
						// slow lookup cannot replace the newer video.
						if (id == request) {
							prepare(source);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Runs off the UI thread: the cached file if there is one, else the best stream address found,
	 * which in cache mode 1 is first saved as the cached file. Null when no address is found.
	 */
	private String findSource(VideoYoutube video, int id) {
		String path = StoragePaths.cacheDir + video.getVideoId() + ".mp4";
		VideoYoutube stored = videoDao.getVideo(video.getVideoId());
		// The database flag and the file must both say cached; a flagged video whose file is gone
		// is looked up again.
		if (stored != null && stored.getCacheState() == 1 && new File(path).exists()) {
			return path;
		}
		String url = findStreamUrl(video.getVideoId());
		// In cache mode 1 the whole file is downloaded before playback starts; if the download
		// returns false, the stream address is returned instead.
		if (url != null && Settings.getCacheMode(this) == 1 && download(url, path, id)) {
			videoDao.updateCacheState(video, 1);
			sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
			return path;
		}
		return url;
	}

	/** Asks each lookup in turn until one gives an address, and takes its best tier. */
	private String findStreamUrl(String videoId) {
		// Lookups 0 and 1 ask for all quality tiers, and 2 and 3 ask for the HD and SD pair. An
		// exception, or a map with no non-empty address, moves on to the next lookup, and null
		// comes back after all four.
		for (int i = 0; i < 4; i++) {
			HashMap<YoutubeApi.Quality, String> urls = null;
			try {
				if (i == 0) {
					urls = YoutubeApi.getQualityUrls(videoId, STREAM_MAP);
				} else if (i == 1) {
					urls = YoutubeApi.getQualityUrlsFromPage(videoId, STREAM_MAP);
				} else if (i == 2) {
					urls = YoutubeApi.getHdSdUrls(videoId, STREAM_MAP);
				} else {
					urls = YoutubeApi.getHdSdUrlsFromPage(videoId, STREAM_MAP);
				}
			} catch (Exception e) {
				// getQualityUrls and getQualityUrlsFromPage throw when their address is missing.
				Log.e("findStreamUrl()", "PlayTube------------>" + e);
			}
			if (urls != null) {
				// Tiers are tried in the declaration order of YoutubeApi.Quality, so the first
				// non-empty address in that order is returned.
				for (YoutubeApi.Quality quality : YoutubeApi.Quality.values()) {
					if (!TextUtils.isEmpty(urls.get(quality))) {
						return urls.get(quality);
					}
				}
			}
		}
		return null;
	}

	/** Saves url as path (through a .tmp file) with UPDATE_DOWNLOAD_STATUS progress; false when it fails or a newer video was asked for. */
	private boolean download(String url, String path, int id) {
		File file = new File(path);
		File temp = new File(path + ".tmp");
		FileUtils.createFolder(file.getParent());
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// getContentLength gives -1 when the server sends no length, and the percent then
			// stays 0.
			int length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			byte[] buffer = new byte[8192];
			// done is a long because done * 100 in an int would overflow past about 21 million
			// bytes.
			long done = 0;
			int percent = -1;
			try {
				for (int n; (n = in.read(buffer)) > 0;) {
					// The check runs for every chunk, so a newer play or stopPlayback ends the
					// download within one buffer; the finally blocks still close the streams and
					// delete the .tmp file.
					if (id != request) {
						return false;
					}
					out.write(buffer, 0, n);
					done += n;
					// With a length of 200000 and a first chunk of 8192 bytes, 8192 * 100 / 200000
					// gives 4; a broadcast goes out only when this whole percent changes, not on
					// every chunk.
					int now = length > 0 ? (int) (done * 100 / length) : 0;
					if (now != percent) {
						percent = now;
						Intent status = new Intent("com.valberia.bak.action.UPDATE_DOWNLOAD_STATUS");
						status.putExtra("percent", percent);
						sendBroadcast(status);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// Writing to .tmp and then renaming means path only ever holds a complete file, which
			// findSource trusts once the cache state is 1.
			return temp.renameTo(file);
		} catch (Exception e) {
			Log.e("download()", "PlayTube------------>" + e);
			return false;
		} finally {
			// After a successful rename the .tmp file no longer exists, so this only removes a
			// partial file left by a failure.
			temp.delete();
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void prepare(String source) {
		// Null means no lookup found an address, and it ends in ERROR.
		if (source == null) {
			fail();
			return;
		}
		try {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setOnBufferingUpdateListener(this);
			}
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(source);
			if (display != null) {
				mediaPlayer.setDisplay(display);
			}
			// This returns at once; onPrepared or onError follows as a player callback.
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e("prepare()", "PlayTube------------>" + e);
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		startPlayer();
		updateWatchHistory(playlist.get(currentIndex));
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		next();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("onError()", "PlayTube------------>" + what + " " + extra);
		fail();
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Intent intent = new Intent("com.valberia.bak.action.UPDATE_BUFFER");
		intent.putExtra("percent", percent);
		sendBroadcast(intent);
	}

	/**
	 * This serves both the first start and resuming from PAUSED; STATUS_PLAY carries the duration
	 * and the video size.
	 */
	private void startPlayer() {
		mediaPlayer.start();
		Intent intent = new Intent("com.valberia.bak.action.STATUS_PLAY");
		intent.putExtra("duration", mediaPlayer.getDuration());
		intent.putExtra("width", mediaPlayer.getVideoWidth());
		intent.putExtra("height", mediaPlayer.getVideoHeight());
		setState(State.PLAYING, intent);
		// The updater is removed first so that only one progress loop runs when a resume happens
		// while an update is still queued.
		handler.removeCallbacks(progressUpdater);
		handler.post(progressUpdater);
	}

	/** Stops the video and ends the list (END). */
	private void stopPlayback() {
		// This drops any lookup or download in flight so that it cannot restart playback after the
		// stop.
		request++;
		handler.removeCallbacks(progressUpdater);
		if (mediaPlayer != null) {
			mediaPlayer.reset();
		}
		setState(State.END, "com.valberia.bak.action.STATUS_STOP");
	}

	/**
	 * Unlike stopPlayback, this ends in ERROR and also broadcasts the player_error message; both
	 * send STATUS_STOP.
	 */
	private void fail() {
		handler.removeCallbacks(progressUpdater);
		if (mediaPlayer != null) {
			mediaPlayer.reset();
		}
		setState(State.ERROR, "com.valberia.bak.action.STATUS_STOP");
		Intent intent = new Intent("com.valberia.bak.action.SHOW_MESSAGE");
		intent.putExtra("message", getString(R.string.player_error));
		sendBroadcast(intent);
	}

	private void setState(State newState, String action) {
		setState(newState, new Intent(action));
	}

	/**
	 * Every state change passes through here, so receivers and the notification always see the new
	 * state; the notification itself changes only while widgetEnabled is set.
	 */
	private void setState(State newState, Intent intent) {
		state = newState;
		sendBroadcast(intent);
		updateNotification();
	}

	/** As the embedded player does: stores an unknown video and puts it in the watch history. */
	private void updateWatchHistory(final VideoYoutube current) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				VideoYoutube video = videoDao.getVideo(current.getVideoId());
				// An unknown video is stored and added to the history. A known one first takes
				// over its stored fields through copyFrom and is added only when its history value
				// is 0, so replaying it does not add it twice.
				if (video == null) {
					videoDao.insertVideo(current);
					videoDao.addToHistory(current);
					sendBroadcast(new Intent("com.valberia.bak.action.UPDATE_HISTORY"));
					sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
				} else {
					current.copyFrom(video);
					if (video.getHistory() == 0) {
						videoDao.addToHistory(current);
						sendBroadcast(new Intent("com.valberia.bak.action.UPDATE_HISTORY"));
						sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
					}
				}
			}
		}).start();
	}

	/** Every second while playing: SEEKBAR with the position and duration. */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The updater stops rescheduling itself once the state leaves PLAYING; startPlayer
			// posts it again.
			if (state == State.PLAYING) {
				Intent intent = new Intent("com.valberia.bak.action.SEEKBAR");
				intent.putExtra("position", mediaPlayer.getCurrentPosition());
				intent.putExtra("duration", mediaPlayer.getDuration());
				sendBroadcast(intent);
				handler.postDelayed(this, 1000L);
			}
		}
	};
}
