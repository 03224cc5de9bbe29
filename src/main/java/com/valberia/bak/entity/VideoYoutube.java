/*
 * Carries one video between YoutubeApi, the DAOs, the adapters and the player; the stored state
 * fields are ints, where 1 means set. It is Parcelable so that lists of it can ride in SET_LIST
 * broadcasts and in fragment arguments. writeToParcel and the Parcel constructor must handle the
 * same fields in the same order, because a Parcel carries no field names. copyFrom lets a freshly
 * fetched video take on the stored flags without touching its orders.
 */
package com.valberia.bak.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video: the fields YoutubeApi fills in, and the state the local database keeps for it (cache
 * state, favorite and history flags and their orders, and its order inside one playlist).
 */
public class VideoYoutube implements Parcelable {

	/**
	 * The defaults mean an object built with the no-argument constructor never holds null in these
	 * fields.
	 */
	private String videoId = "";
	private String title = "";
	/** The uploader's name; YoutubeApi sets it as the author and the rows show it as publisher. */
	private String author = "";
	private String description = "";
	private String rating = "";
	/** Seconds. */
	private int duration;
	private int viewCount;

	/** 1 when the video's file is in StoragePaths.cacheDir. */
	private int cacheState;
	/** Favorite flag: 1 when the video is a favorite. */
	private int bookmark;
	/** History flag: 1 when the video is in the watch history. */
	private int history;
	/**
	 * Position among the favorites; it has meaning only while bookmark is 1, and the database
	 * resets it to 0 on removal.
	 */
	private int favoriteOrder;
	/**
	 * Position in the history; it has meaning only while history is 1, and the database resets it
	 * to 0 on removal.
	 */
	private int historyOrder;
	/** Order inside the playlist the video was read from. */
	private int playlistOrder;

	/**
	 * The DAOs build objects with this constructor and fill every field through setters.
	 */
	public VideoYoutube() {
	}

	/**
	 * Takes over the stored state of the same video: cache state and the favorite and history
	 * flags. Orders are left alone, so a list keeps the orders it was read with.
	 */
	public void copyFrom(VideoYoutube other) {
		// If other has cacheState 1, bookmark 1 and history 0, this object becomes cached and a
		// favorite, and its favoriteOrder stays whatever it was.
		cacheState = other.cacheState;
		bookmark = other.bookmark;
		history = other.history;
	}

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the author field; the class has no getAuthor.
	 */
	public String getPublisher() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getViewCount() {
		return viewCount;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	public int getCacheState() {
		return cacheState;
	}

	public void setCacheState(int cacheState) {
		this.cacheState = cacheState;
	}

	public int getBookmark() {
		return bookmark;
	}

	public void setBookmark(int bookmark) {
		this.bookmark = bookmark;
	}

	public int getHistory() {
		return history;
	}

	public void setHistory(int history) {
		this.history = history;
	}

	public int getFavoriteOrder() {
		return favoriteOrder;
	}

	public void setFavoriteOrder(int favoriteOrder) {
		this.favoriteOrder = favoriteOrder;
	}

	public int getHistoryOrder() {
		return historyOrder;
	}

	public void setHistoryOrder(int historyOrder) {
		this.historyOrder = historyOrder;
	}

	public int getPlaylistOrder() {
		return playlistOrder;
	}

	public void setPlaylistOrder(int playlistOrder) {
		this.playlistOrder = playlistOrder;
	}

	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order written here is the exact order the Parcel constructor reads in. A new field
		// has to be added at the same position in both.
		dest.writeString(videoId);
		dest.writeString(title);
		dest.writeString(author);
		dest.writeString(description);
		dest.writeString(rating);
		dest.writeInt(duration);
		dest.writeInt(viewCount);
		dest.writeInt(cacheState);
		dest.writeInt(bookmark);
		dest.writeInt(history);
		dest.writeInt(favoriteOrder);
		dest.writeInt(historyOrder);
		dest.writeInt(playlistOrder);
	}

	/**
	 * Private, so objects are built from a Parcel only through CREATOR.
	 */
	private VideoYoutube(Parcel in) {
		videoId = in.readString();
		title = in.readString();
		author = in.readString();
		description = in.readString();
		rating = in.readString();
		duration = in.readInt();
		viewCount = in.readInt();
		cacheState = in.readInt();
		bookmark = in.readInt();
		history = in.readInt();
		favoriteOrder = in.readInt();
		historyOrder = in.readInt();
		playlistOrder = in.readInt();
	}

	/**
	 * Parcelable requires a public static field named CREATOR; getParcelable and
	 * getParcelableArrayListExtra use it to rebuild objects.
	 */
	public static final Parcelable.Creator<VideoYoutube> CREATOR = new Parcelable.Creator<VideoYoutube>() {

		@Override
		public VideoYoutube createFromParcel(Parcel in) {
			return new VideoYoutube(in);
		}

		@Override
		public VideoYoutube[] newArray(int size) {
			return new VideoYoutube[size];
		}
	};
}
