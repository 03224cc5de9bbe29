/*
 * Holds a stored playlist's row id and name. The id stays 0 until PlaylistDao.insert's result is
 * set on it, as AddToPlaylistFragment does for a new playlist.
 */
package com.valberia.bak.entity;

/**
 * A playlist saved in the local database.
 */
public class Playlist implements java.io.Serializable {

	private long id;
	private String name;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
