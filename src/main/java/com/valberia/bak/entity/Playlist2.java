/*
 * Holds one online playlist. getId returns playlistId, a string from the online source rather than
 * a row id, which is what sets it apart from Playlist. Strings default to empty and videoCount to
 * 0. published and thumbSmall can be set but have no getter, so thumbMedium is the only readable
 * image.
 */
package com.valberia.bak.entity;

/**
 * A playlist found online (YoutubeApi.getPlaylists).
 */
public class Playlist2 implements java.io.Serializable {

	private String playlistId = "";
	private String title = "";
	private String author = "";
	private String published = "";
	private String thumbSmall = "";
	private String thumbMedium = "";
	private int videoCount;

	/** The playlist id. */
	public String getId() {
		return playlistId;
	}

	public void setPlaylistId(String playlistId) {
		this.playlistId = playlistId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setPublished(String published) {
		this.published = published;
	}

	public void setThumbSmall(String thumbSmall) {
		this.thumbSmall = thumbSmall;
	}

	public String getThumbMedium() {
		return thumbMedium;
	}

	public void setThumbMedium(String thumbMedium) {
		this.thumbMedium = thumbMedium;
	}

	public int getVideoCount() {
		return videoCount;
	}

	public void setVideoCount(int videoCount) {
		this.videoCount = videoCount;
	}
}
