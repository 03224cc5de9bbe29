/*
 * Keeps per-video state in the videos table and playlist membership in playlist_videos, all
 * through the shared DatabaseHelper. Every write that needs a video row first inserts it with
 * conflict-ignore, so the first sighting stores the title and counts and later calls never
 * overwrite them. Appending to the favorites, the history or a playlist takes MAX(order)+1 inside
 * a transaction. Reads rebuild VideoYoutube objects column by column from one shared column list,
 * and several writes also update the passed object so the caller sees the new state without
 * reading again.
 */
package com.valberia.bak.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.valberia.bak.entity.Playlist;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.util.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored videos with their cache state, favorites, watch history and the videos of saved
 * playlists. Every list comes back in its own order, lowest order value first; a video added to
 * the favorites, the history or a playlist goes to the end.
 */
public class PlaylistVideoDao {

	/**
	 * queryVideos reads these columns by index 0 to 9, so adding or reordering a column means
	 * changing both places.
	 */
	private static final String VIDEO_COLUMNS = "v.video_id, v.title, v.publisher, v.duration, v.view_count,"
			+ " v.cache_state, v.favorite, v.favorite_order, v.history, v.history_order";

	private DatabaseHelper helper;
	private Context context;

	public PlaylistVideoDao(Context context) {
		helper = DatabaseHelper.get(context);
		this.context = context;
	}

	/** Every stored video (the activities' list that the adapters take the stored state from). */
	public ArrayList<VideoYoutube> getAllVideos() {
		// No video row is ever deleted here, and rowid grows with each insert, so this lists
		// videos in the order they were first stored.
		return queryVideos("SELECT " + VIDEO_COLUMNS + " FROM videos v ORDER BY v.rowid", null);
	}

	/** The stored video with this id, or null. */
	public VideoYoutube getVideo(String videoId) {
		List<VideoYoutube> videos = queryVideos("SELECT " + VIDEO_COLUMNS + " FROM videos v WHERE v.video_id = ?",
				new String[] { videoId });
		return videos.isEmpty() ? null : videos.get(0);
	}

	/** Stores the video unless it is stored already; a stored video keeps its state. */
	public void insertVideo(VideoYoutube video) {
		// Uses the private overload, which ignores a conflict on video_id.
		insertVideo(helper.getWritableDatabase(), video);
	}

	// ---- favorites

	/** The favorites, in favorite order. */
	public ArrayList<VideoYoutube> getFavorites() {
		return queryVideos("SELECT " + VIDEO_COLUMNS + " FROM videos v WHERE v.favorite = 1 ORDER BY v.favorite_order",
				null);
	}

	/**
	 * Marks the video a favorite at the end of the favorites; a favorite already keeps its place.
	 * Only a video that becomes a favorite raises the favorites badge.
	 */
	public void addFavorite(VideoYoutube video) {
		// addToList returns true only when the flag went from 0 to 1, so adding an existing
		// favorite again does not raise the badge count.
		if (addToList(video, "favorite", "favorite_order")) {
			Settings.setNewFavoriteCount(context, Settings.getNewFavoriteCount(context) + 1);
			context.sendBroadcast(new Intent("com.valberia.bak.action.UPDATE_TEXT_COUNT"));
		}
		// Set even when the video was already a favorite, so the caller's object matches the
		// stored flag either way.
		video.setBookmark(1);
	}

	public void removeFavorite(VideoYoutube video) {
		// Only the flag and order change; the row, its cache state and its playlist links remain.
		execUpdate("UPDATE videos SET favorite = 0, favorite_order = 0 WHERE video_id = ?",
				new Object[] { video.getVideoId() });
		video.setBookmark(0);
	}

	public void removeAllFavorites() {
		// Clears every row in one statement. Objects already loaded keep their old bookmark values
		// until they are read again.
		execUpdate("UPDATE videos SET favorite = 0, favorite_order = 0", new Object[0]);
	}

	public void updateFavoriteOrder(VideoYoutube video) {
		// Writes whatever order the object carries. The caller chooses the values, and nothing
		// here keeps them unique.
		execUpdate("UPDATE videos SET favorite_order = ? WHERE video_id = ?",
				new Object[] { video.getFavoriteOrder(), video.getVideoId() });
	}

	// ---- watch history

	/** The watch history, in history order. */
	public ArrayList<VideoYoutube> getHistory() {
		return queryVideos("SELECT " + VIDEO_COLUMNS + " FROM videos v WHERE v.history = 1 ORDER BY v.history_order",
				null);
	}

	/** Puts the video at the end of the history; a video already in it keeps its place. */
	public void addToHistory(VideoYoutube video) {
		// Unlike addFavorite, the result is ignored, because the history has no badge.
		addToList(video, "history", "history_order");
		video.setHistory(1);
	}

	public void removeHistory(VideoYoutube video) {
		execUpdate("UPDATE videos SET history = 0, history_order = 0 WHERE video_id = ?",
				new Object[] { video.getVideoId() });
		video.setHistory(0);
	}

	public void removeAllHistory() {
		// Clears every row at once; objects already loaded keep history = 1 until they are read
		// again.
		execUpdate("UPDATE videos SET history = 0, history_order = 0", new Object[0]);
	}

	public void updateHistoryOrder(VideoYoutube video) {
		// Stores the order the caller set on the object; uniqueness is up to the caller.
		execUpdate("UPDATE videos SET history_order = ? WHERE video_id = ?",
				new Object[] { video.getHistoryOrder(), video.getVideoId() });
	}

	// ---- cache

	/** Stores the cache state (1: the file is in StoragePaths.cacheDir, 0: it is not). */
	public void updateCacheState(VideoYoutube video, int cacheState) {
		// The video is inserted first, in the same transaction, so a cache state can be set for a
		// video that was never stored. Without that insert, the UPDATE would match no row.
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			insertVideo(db, video);
			db.execSQL("UPDATE videos SET cache_state = ? WHERE video_id = ?",
					new Object[] { cacheState, video.getVideoId() });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// The object is updated only after the commit. If the transaction throws, the object keeps
		// its old cache state.
		video.setCacheState(cacheState);
	}

	// ---- videos of saved playlists

	/** The videos of the playlist, in playlist order. */
	public ArrayList<VideoYoutube> getVideos(Playlist playlist) {
		// The join adds p.playlist_order as column 10, which queryVideos picks up by checking the
		// column count.
		return queryVideos("SELECT " + VIDEO_COLUMNS + ", p.playlist_order FROM videos v"
				+ " JOIN playlist_videos p ON p.video_id = v.video_id WHERE p.playlist_id = ? ORDER BY p.playlist_order",
				new String[] { String.valueOf(playlist.getId()) });
	}

	/** Adds the videos at the end of the playlist, in list order; a video already in it is skipped. */
	public void addVideos(List<VideoYoutube> videos, Playlist playlist) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (VideoYoutube video : videos) {
				// Stores the video row first so the join in getVideos finds it.
				insertVideo(db, video);
				// The order is this playlist's MAX plus one, worked out for each video inside the
				// loop. Adding three videos to a playlist whose highest order is 5 gives them 6, 7
				// and 8, and IFNULL makes an empty playlist start at 1. OR IGNORE skips a video
				// that is already linked and leaves its order as it was.
				db.execSQL("INSERT OR IGNORE INTO playlist_videos (playlist_id, video_id, playlist_order)"
						+ " SELECT ?, ?, IFNULL(MAX(playlist_order), 0) + 1 FROM playlist_videos WHERE playlist_id = ?",
						new Object[] { playlist.getId(), video.getVideoId(), playlist.getId() });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void deleteFromPlaylist(VideoYoutube video, Playlist playlist) {
		// Only the link goes; the video row and its flags stay.
		execUpdate("DELETE FROM playlist_videos WHERE playlist_id = ? AND video_id = ?",
				new Object[] { playlist.getId(), video.getVideoId() });
	}

	public void updatePlaylistOrder(VideoYoutube video, Playlist playlist) {
		execUpdate("UPDATE playlist_videos SET playlist_order = ? WHERE playlist_id = ? AND video_id = ?",
				new Object[] { video.getPlaylistOrder(), playlist.getId(), video.getVideoId() });
	}

	// ----

	private void insertVideo(SQLiteDatabase db, VideoYoutube video) {
		ContentValues values = new ContentValues();
		values.put("video_id", video.getVideoId());
		values.put("title", video.getTitle());
		values.put("publisher", video.getPublisher());
		values.put("duration", video.getDuration());
		values.put("view_count", video.getViewCount());
		// CONFLICT_IGNORE leaves an existing row untouched. Its flags, orders and cache state
		// survive, and any newer title or counts on the passed object are dropped.
		db.insertWithOnConflict(DatabaseHelper.TABLE_VIDEOS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Stores the video if needed and sets flag = 1 with the next order value, unless flag is 1.
	 * Returns whether the flag was set here.
	 */
	private boolean addToList(VideoYoutube video, String flag, String order) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			insertVideo(db, video);
			// Column names can't be bound as parameters, so flag and order are joined into the SQL
			// text; callers pass only fixed column names. The flag = 0 condition turns the update
			// into a no-op for a video already in the list, so that video keeps its place. For
			// example, favorites with orders 1, 2 and 4 give a new favorite order 5.
			SQLiteStatement update = db.compileStatement("UPDATE videos SET " + flag + " = 1, " + order
					+ " = (SELECT IFNULL(MAX(" + order + "), 0) + 1 FROM videos WHERE " + flag + " = 1)"
					+ " WHERE video_id = ? AND " + flag + " = 0");
			update.bindString(1, video.getVideoId());
			// executeUpdateDelete returns the number of changed rows: 1 when the flag was set
			// here, 0 when it was already 1.
			boolean added = update.executeUpdateDelete() > 0;
			db.setTransactionSuccessful();
			return added;
		} finally {
			db.endTransaction();
		}
	}

	private void execUpdate(String sql, Object[] args) {
		// Runs without an explicit transaction, so each statement commits on its own.
		helper.getWritableDatabase().execSQL(sql, args);
	}

	private ArrayList<VideoYoutube> queryVideos(String sql, String[] args) {
		ArrayList<VideoYoutube> videos = new ArrayList<VideoYoutube>();
		// The args are null for SQL without placeholders.
		Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args);
		try {
			while (cursor.moveToNext()) {
				VideoYoutube video = new VideoYoutube();
				video.setVideoId(cursor.getString(0));
				video.setTitle(cursor.getString(1));
				// Column 2 is publisher. It is stored in the author field, which getPublisher
				// returns.
				video.setAuthor(cursor.getString(2));
				video.setDuration(cursor.getInt(3));
				video.setViewCount(cursor.getInt(4));
				video.setCacheState(cursor.getInt(5));
				// The favorite flag is stored in bookmark.
				video.setBookmark(cursor.getInt(6));
				video.setFavoriteOrder(cursor.getInt(7));
				video.setHistory(cursor.getInt(8));
				video.setHistoryOrder(cursor.getInt(9));
				// Only getVideos selects an eleventh column; every other read leaves playlistOrder
				// at 0.
				if (cursor.getColumnCount() > 10) {
					video.setPlaylistOrder(cursor.getInt(10));
				}
				videos.add(video);
			}
		} finally {
			cursor.close();
		}
		return videos;
	}
}
