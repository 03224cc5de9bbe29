/*
 * Stand-in for the embedded video player's support fragment. Its view is a black box and its
 * player plays nothing: it keeps the loaded video id, the play state and the position, counts
 * every video as one minute long, and calls the listeners as a player would. A load reports
 * loading, loaded, started and playing on the main thread afterwards; play, pause and seek report
 * at once; a video that plays to its end reports ended.
 */
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

	private static final int LENGTH_MS = 60000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Player player;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity());
		view.setBackgroundColor(Color.BLACK);
		return view;
	}

	/** Hands the player to the listener on the main thread; the key is not checked. */
	public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		if (player == null) {
			player = new Player();
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				// wasRestored is always false here, whereas the library passes true when the
				// player is restored after a configuration change.
				listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, player, false);
			}
		});
	}

	/** The player; as a Runnable it is the end of the video, posted while it plays. */
	private class Player implements YouTubePlayer, Runnable {

		private String videoId;
		private int loads;
		private boolean playing;
		// The position when play last started, paused or seeked, and the time play started.
		private int positionMs;
		private long startedAt;
		private int flags;
		private YouTubePlayer.PlaybackEventListener playbackListener;
		private YouTubePlayer.PlayerStateChangeListener stateListener;

		@Override
		public void loadVideo(final String id) {
			hold();
			videoId = id;
			positionMs = 0;
			final int load = ++loads;
			handler.post(new Runnable() {
				@Override
				public void run() {
					// A later load or a release replaces this one.
					if (load != loads) {
						return;
					}
					if (stateListener != null) {
						stateListener.onLoading();
						stateListener.onLoaded(id);
					}
					start();
					if (stateListener != null) {
						stateListener.onVideoStarted();
					}
					if (playbackListener != null) {
						playbackListener.onPlaying();
					}
				}
			});
		}

		@Override
		public void play() {
			if (videoId == null || playing) {
				return;
			}
			start();
			if (playbackListener != null) {
				playbackListener.onPlaying();
			}
		}

		@Override
		public void pause() {
			if (!playing) {
				return;
			}
			hold();
			if (playbackListener != null) {
				playbackListener.onPaused();
			}
		}

		@Override
		public boolean isPlaying() {
			return playing;
		}

		@Override
		public int getCurrentTimeMillis() {
			if (playing) {
				// The position is read from the clock rather than from playback: started at 20000
				// ms and read 5000 ms later, it gives 25000, and it never passes 60000.
				return (int) Math.min(LENGTH_MS, positionMs + SystemClock.uptimeMillis() - startedAt);
			}
			return positionMs;
		}

		@Override
		public int getDurationMillis() {
			return videoId == null ? 0 : LENGTH_MS;
		}

		@Override
		public void seekToMillis(int ms) {
			if (videoId == null) {
				return;
			}
			boolean wasPlaying = playing;
			hold();
			positionMs = Math.max(0, Math.min(LENGTH_MS, ms));
			if (wasPlaying) {
				start();
			}
			if (playbackListener != null) {
				playbackListener.onSeekTo(positionMs);
			}
		}

		@Override
		public void addFullscreenControlFlag(int flag) {
			flags |= flag;
		}

		@Override
		public int getFullscreenControlFlags() {
			return flags;
		}

		@Override
		public void setFullscreenControlFlags(int flags) {
			this.flags = flags;
		}

		@Override
		public void release() {
			hold();
			// Later calls still work after release here, whereas the library forbids any use of a
			// released player.
			loads++;
			playbackListener = null;
			stateListener = null;
		}

		// Nothing is drawn, so the style changes nothing.
		@Override
		public void setPlayerStyle(PlayerStyle style) {
		}

		@Override
		public void setPlaybackEventListener(YouTubePlayer.PlaybackEventListener listener) {
			playbackListener = listener;
		}

		@Override
		public void setPlayerStateChangeListener(YouTubePlayer.PlayerStateChangeListener listener) {
			stateListener = listener;
		}

		// Only single videos are loaded, so playlist events never come.
		@Override
		public void setPlaylistEventListener(YouTubePlayer.PlaylistEventListener listener) {
		}

		@Override
		public void run() {
			playing = false;
			positionMs = LENGTH_MS;
			if (stateListener != null) {
				stateListener.onVideoEnded();
			}
		}

		private void start() {
			playing = true;
			startedAt = SystemClock.uptimeMillis();
			// Only the end is scheduled, so onBuffering, onStopped, onAdStarted and onError are
			// never called here, unlike the library's player.
			handler.postDelayed(this, LENGTH_MS - positionMs);
		}

		private void hold() {
			positionMs = getCurrentTimeMillis();
			playing = false;
			handler.removeCallbacks(this);
		}
	}
}
