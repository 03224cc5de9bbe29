/*
 * Reads, adds and deletes rows of the playlists table through the shared DatabaseHelper, and
 * removes a playlist's links when the playlist is deleted. insert also raises the stored
 * new-playlist count in Settings and broadcasts UPDATE_TEXT_COUNT so a badge can refresh. All
 * lookups go through one query method that orders by _id, so autoincrement ids give creation
 * order.
 */
package com.valberia.bak.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valberia.bak.entity.Playlist;
import com.valberia.bak.util.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved playlists.
 */
public class PlaylistDao {

	private DatabaseHelper helper;
	private Context context;

	public PlaylistDao(Context context) {
		helper = DatabaseHelper.get(context);
		this.context = context;
	}

	/** Returns the new playlist's id. Each created playlist raises the new-playlist badge. */
	public long insert(Playlist playlist) {
		ContentValues values = new ContentValues();
		values.put("name", playlist.getName());
		// SQLiteDatabase.insert returns the new row id, or -1 when the row could not be added.
		long id = helper.getWritableDatabase().insert(DatabaseHelper.TABLE_PLAYLISTS, null, values);
		// Adds one per call; for example, a count of 2 becomes 3.
		Settings.setNewPlaylistCount(context, Settings.getNewPlaylistCount(context) + 1);
		context.sendBroadcast(new Intent("com.valberia.bak.action.UPDATE_TEXT_COUNT"));
		return id;
	}

	/** Deletes the playlist and its links to videos; the videos themselves stay. */
	public void delete(Playlist playlist) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String[] args = new String[] { String.valueOf(playlist.getId()) };
		// Both deletes run in one transaction, so either both take effect or neither does.
		db.beginTransaction();
		try {
			db.delete(DatabaseHelper.TABLE_PLAYLIST_VIDEOS, "playlist_id = ?", args);
			db.delete(DatabaseHelper.TABLE_PLAYLISTS, "_id = ?", args);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** The playlist with exactly this name, or null. */
	public Playlist findByName(String name) {
		// The = comparison is exact and case-sensitive under SQLite's default text collation. If
		// several rows share the name, the one with the lowest _id comes back.
		List<Playlist> found = query("name = ?", new String[] { name });
		return found.isEmpty() ? null : found.get(0);
	}

	/** All saved playlists, oldest first. */
	public List<Playlist> getAll() {
		return query(null, null);
	}

	private List<Playlist> query(String selection, String[] args) {
		List<Playlist> playlists = new ArrayList<Playlist>();
		Cursor cursor = helper.getReadableDatabase().query(DatabaseHelper.TABLE_PLAYLISTS,
				new String[] { "_id", "name" }, selection, args, null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				Playlist playlist = new Playlist();
				playlist.setId(cursor.getLong(0));
				playlist.setName(cursor.getString(1));
				playlists.add(playlist);
			}
		} finally {
			// Closed in finally, so the cursor is released even if reading a row throws.
			cursor.close();
		}
		return playlists;
	}
}
