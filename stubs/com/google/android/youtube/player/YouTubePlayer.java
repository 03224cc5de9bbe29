/*
 * Stand-in for the embedded video player's player interface, with the members its caller uses.
 * The stand-in player (YouTubePlayerSupportFragment) plays nothing; see there.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

	int FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE = 4;

	int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 8;

	/** Loads the video with this id and starts it. */
	void loadVideo(String videoId);

	/** Plays. */
	void play();

	/** Pauses. */
	void pause();

	/** Whether it is playing. */
	boolean isPlaying();

	/** The position in ms. */
	int getCurrentTimeMillis();

	/** The length of the loaded video in ms. */
	int getDurationMillis();

	/** Seeks to this position in ms. */
	void seekToMillis(int positionMs);

	/** Adds a full-screen control flag. */
	void addFullscreenControlFlag(int flag);

	/** The full-screen control flags. */
	int getFullscreenControlFlags();

	/** Sets the full-screen control flags. */
	void setFullscreenControlFlags(int flags);

	/** Releases the player: it stops and calls no listener any more. */
	void release();

	void setPlayerStyle(PlayerStyle style);

	/** Sets the playback listener. */
	void setPlaybackEventListener(PlaybackEventListener listener);

	/** Sets the player state listener. */
	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	/** Sets the playlist listener. */
	void setPlaylistEventListener(PlaylistEventListener listener);

	/**
	 * Lacks the library's MINIMAL style.
	 */
	enum PlayerStyle {
		DEFAULT, CHROMELESS
	}

	/** Why a video could not play; the stand-in never fails, so it reports none. */
	enum ErrorReason {
	}

	/**
	 * Empty here; the library's Provider declares initialize, which here only
	 * YouTubePlayerSupportFragment has.
	 */
	interface Provider {
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	/** Playback events. */
	interface PlaybackEventListener {
		/** Playing. */
		void onPlaying();

		/** Paused. */
		void onPaused();

		/** Stopped. */
		void onStopped();

		/** Buffering started or ended. */
		void onBuffering(boolean isBuffering);

		/** Seeked to this position in ms. */
		void onSeekTo(int positionMs);
	}

	/** Player state events. */
	interface PlayerStateChangeListener {
		/** A video is loading. */
		void onLoading();

		/** The video with this id is loaded. */
		void onLoaded(String videoId);

		/** An ad started. */
		void onAdStarted();

		/** The video started. */
		void onVideoStarted();

		/** The video ended. */
		void onVideoEnded();

		void onError(ErrorReason reason);
	}

	/** Playlist events. */
	interface PlaylistEventListener {
		/** Previous video. */
		void onPrevious();

		/** Next video. */
		void onNext();

		/** The playlist ended. */
		void onPlaylistEnded();
	}
}
