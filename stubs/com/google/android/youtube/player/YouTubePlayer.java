/*
 * Stand-in for the embedded video player's player interface, with the short member names its
 * caller uses. The stand-in player (YouTubePlayerSupportFragment) plays nothing; see there.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

	/** Loads the video with this id and starts it. */
	void a(String videoId);

	/** Plays. */
	void b();

	/** Pauses. */
	void c();

	/** Whether it is playing. */
	boolean d();

	/** The position in ms. */
	int e();

	/** The length of the loaded video in ms. */
	int f();

	/** Seeks to this position in ms. */
	void a(int positionMs);

	/** Adds a full-screen control flag. */
	void c(int flag);

	/** The full-screen control flags. */
	int g();

	/** Sets the full-screen control flags. */
	void b(int flags);

	/** Releases the player: it stops and calls no listener any more. */
	void a();

	void setPlayerStyle(PlayerStyle style);

	/** Sets the playback listener. */
	void a(d listener);

	/** Sets the player state listener. */
	void a(f listener);

	/** Sets the playlist listener. */
	void a(c_2 listener);

	enum PlayerStyle {
		DEFAULT, CHROMELESS
	}

	/** Why a video could not play; the stand-in never fails, so it reports none. */
	enum ErrorReason {
	}

	interface Provider {
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	/** Playback events. */
	interface d {
		/** Playing. */
		void b_();

		/** Paused. */
		void b();

		/** Stopped. */
		void c();

		/** Buffering started or ended. */
		void a(boolean isBuffering);

		/** Seeked to this position in ms. */
		void a(int positionMs);
	}

	/** Player state events. */
	interface f {
		/** A video is loading. */
		void d();

		/** The video with this id is loaded. */
		void a(String videoId);

		/** An ad started. */
		void e();

		/** The video started. */
		void f();

		/** The video ended. */
		void g();

		void a(ErrorReason reason);
	}

	/** Playlist events. */
	interface c_2 {
		/** Previous video. */
		void h();

		/** Next video. */
		void i();

		/** The playlist ended. */
		void j();
	}
}
