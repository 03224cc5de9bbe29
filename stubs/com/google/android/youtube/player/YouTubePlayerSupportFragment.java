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
		private YouTubePlayer.d playbackListener;
		private YouTubePlayer.f stateListener;

		@Override
		public void a(final String id) {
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
						stateListener.d();
						stateListener.a(id);
					}
					start();
					if (stateListener != null) {
						stateListener.f();
					}
					if (playbackListener != null) {
						playbackListener.b_();
					}
				}
			});
		}

		@Override
		public void b() {
			if (videoId == null || playing) {
				return;
			}
			start();
			if (playbackListener != null) {
				playbackListener.b_();
			}
		}

		@Override
		public void c() {
			if (!playing) {
				return;
			}
			hold();
			if (playbackListener != null) {
				playbackListener.b();
			}
		}

		@Override
		public boolean d() {
			return playing;
		}

		@Override
		public int e() {
			if (playing) {
				return (int) Math.min(LENGTH_MS, positionMs + SystemClock.uptimeMillis() - startedAt);
			}
			return positionMs;
		}

		@Override
		public int f() {
			return videoId == null ? 0 : LENGTH_MS;
		}

		@Override
		public void a(int ms) {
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
				playbackListener.a(positionMs);
			}
		}

		@Override
		public void c(int flag) {
			flags |= flag;
		}

		@Override
		public int g() {
			return flags;
		}

		@Override
		public void b(int flags) {
			this.flags = flags;
		}

		@Override
		public void a() {
			hold();
			loads++;
			playbackListener = null;
			stateListener = null;
		}

		// Nothing is drawn, so the style changes nothing.
		@Override
		public void setPlayerStyle(PlayerStyle style) {
		}

		@Override
		public void a(YouTubePlayer.d listener) {
			playbackListener = listener;
		}

		@Override
		public void a(YouTubePlayer.f listener) {
			stateListener = listener;
		}

		// Only single videos are loaded, so playlist events never come.
		@Override
		public void a(YouTubePlayer.c_2 listener) {
		}

		@Override
		public void run() {
			playing = false;
			positionMs = LENGTH_MS;
			if (stateListener != null) {
				stateListener.g();
			}
		}

		private void start() {
			playing = true;
			startedAt = SystemClock.uptimeMillis();
			handler.postDelayed(this, LENGTH_MS - positionMs);
		}

		private void hold() {
			positionMs = e();
			playing = false;
			handler.removeCallbacks(this);
		}
	}
}
