/*
 * Creates and opens the local SQLite file videos.db at schema version 1 and hands out one shared
 * helper; the DAOs take the table names from its constants. Each video row holds all of that
 * video's state, so being a favorite or in the history is only a pair of flag and order columns on
 * the row. Playlist membership is kept apart, in a link table keyed by playlist and video.
 */
package com.valberia.bak.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The one schema both DAOs work on: videos with their cache state and favorite and history state,
 * saved playlists, and the playlist-video links with their order.
 */
class DatabaseHelper extends SQLiteOpenHelper {

	static final String TABLE_VIDEOS = "videos";
	static final String TABLE_PLAYLISTS = "playlists";
	static final String TABLE_PLAYLIST_VIDEOS = "playlist_videos";

	/**
	 * The shared helper. get builds a new one when a different application context arrives.
	 */
	private static DatabaseHelper instance;
	private final Context appContext;

	private DatabaseHelper(Context appContext) {
		// onCreate runs only when the file does not exist yet, so a changed CREATE statement
		// reaches existing installs only through a raised version number and onUpgrade.
		super(appContext, "videos.db", null, 1);
		this.appContext = appContext;
	}

	/** One helper (one connection) for the whole app, so threads never hold the file apart. */
	static synchronized DatabaseHelper get(Context context) {
		// The application context lives as long as the app, so the cached helper never holds on to
		// an activity.
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.appContext != appContext) {
			instance = new DatabaseHelper(appContext);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// video_id is the key, so each video is stored at most once. The flags and orders default
		// to 0, which means not cached, not a favorite and not in the history.
		db.execSQL("CREATE TABLE " + TABLE_VIDEOS + " (video_id TEXT PRIMARY KEY, title TEXT, publisher TEXT,"
				+ " duration INTEGER, view_count INTEGER, cache_state INTEGER DEFAULT 0,"
				+ " favorite INTEGER DEFAULT 0, favorite_order INTEGER DEFAULT 0,"
				+ " history INTEGER DEFAULT 0, history_order INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE " + TABLE_PLAYLISTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
		// The composite key allows a video at most once per playlist. PlaylistVideoDao.addVideos
		// relies on this when its INSERT OR IGNORE skips duplicates.
		db.execSQL("CREATE TABLE " + TABLE_PLAYLIST_VIDEOS + " (playlist_id INTEGER, video_id TEXT,"
				+ " playlist_order INTEGER, PRIMARY KEY (playlist_id, video_id))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
