/*
 * Holds one channel's fields, filled through setters and read back through getters. Strings start
 * empty rather than null, and counts start at 0. Being Serializable lets it be written into a
 * Bundle or Intent. author and updated have setters but no getters, so nothing reads them back
 * through this class.
 */
package com.valberia.bak.entity;

/**
 * A channel found online (YoutubeApi.getChannels).
 */
public class Channel implements java.io.Serializable {

	private String channelId = "";
	private String title = "";
	private String author = "";
	private String updated = "";
	private String thumbnail = "";
	private int viewCount;
	private int subscriberCount;

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setUpdated(String updated) {
		this.updated = updated;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public int getViewCount() {
		return viewCount;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	public int getSubscriberCount() {
		return subscriberCount;
	}

	public void setSubscriberCount(int subscriberCount) {
		this.subscriberCount = subscriberCount;
	}
}
