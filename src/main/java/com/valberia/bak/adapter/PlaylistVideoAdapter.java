/*
 * Shows the videos of one saved playlist as rows with a title, views, publisher, duration, cache
 * badge and option button. Each bind first merges state from MainActivity's videoList into the
 * row's video. The option button opens a dialog whose actions write through PlaylistVideoDao and
 * then broadcast refresh intents. moveVideo and removeVideo are called by the screen and change
 * the database and the adapter's list together.
 */
package com.valberia.bak.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valberia.bak.MainActivity;
import com.valberia.bak.R;
import com.valberia.bak.database.PlaylistVideoDao;
import com.valberia.bak.entity.Playlist;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.image.ImageLoader;
import com.valberia.bak.util.FileUtils;
import com.valberia.bak.util.NetworkUtils;
import com.valberia.bak.util.Settings;
import com.valberia.bak.util.StoragePaths;
import com.valberia.bak.util.TimeFormatter;

import java.util.List;

/**
 * The videos of one saved playlist in the streaming app. The dialog's delete acts on the playlist
 * given to the constructor; moveVideo and removeVideo take theirs as an argument.
 */
public class PlaylistVideoAdapter extends BaseAdapter implements View.OnClickListener {
	private Context context;
	/**
	 * This is the playlist that the dialog's delete item removes videos from.
	 */
	private Playlist playlist;
	private List<VideoYoutube> videos = null;
	private PlaylistVideoDao database;
	private ImageLoader imageLoader;
	private boolean cacheEnabled = true;
	private AlertDialog.Builder dialogBuilder;
	/**
	 * The open dialog is kept so a new one can replace it and the last item can close it.
	 */
	private AlertDialog dialog;

	public PlaylistVideoAdapter(Context context, Playlist playlist) {
		this.context = context;
		this.playlist = playlist;
		imageLoader = new ImageLoader(context, -1);
		database = new PlaylistVideoDao(context);
		// Read once, so the cache badge follows the mode set when the adapter was built.
		cacheEnabled = Settings.getCacheMode(context) == 1;
	}

	@Override
	public int getCount() {
		return videos == null ? 0 : videos.size();
	}

	@Override
	public Object getItem(int position) {
		return videos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private class ViewHolder {
		TextView title, views, duration, publisher, cache;
		ImageView thumb, option;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.video_search_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.views = (TextView) convertView.findViewById(R.id.tvView);
			holder.duration = (TextView) convertView.findViewById(R.id.tvDuration);
			holder.publisher = (TextView) convertView.findViewById(R.id.tvPublisher);
			holder.cache = (TextView) convertView.findViewById(R.id.tvCache);
			holder.thumb = (ImageView) convertView.findViewById(R.id.imageThumb);
			holder.option = (ImageView) convertView.findViewById(R.id.btnOption);
			// One listener for every row; the video tag set on each bind names the row's video.
			holder.option.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		VideoYoutube video = videos.get(position);
		// Before the fields are read: takes over the state of the same video in the activity's list.
		mergeState(video);
		holder.title.setText(video.getTitle());
		holder.views.setText(NetworkUtils.formatViewCount(video.getViewCount()));
		holder.publisher.setText(video.getPublisher());
		holder.duration.setText(TimeFormatter.formatDuration(video.getDuration()));
		holder.option.setTag(video);

		// The badge shows only when the video is cached and the cache mode was 1 when the adapter
		// was built.
		if (video.getCacheState() == 1 && cacheEnabled) {
			holder.cache.setVisibility(View.VISIBLE);
		} else {
			holder.cache.setVisibility(View.GONE);
		}

		// The thumbnail address is built from the video id alone.
		imageLoader.displayImage(String.format("http://i1.ytimg.com/vi/%s/hqdefault.jpg", video.getVideoId()), holder.thumb, true);
		return convertView;
	}

	private void mergeState(VideoYoutube video) {
		// The context must be a MainActivity or the cast fails; a null videoList leaves the video
		// unchanged.
		List<VideoYoutube> all = ((MainActivity) context).videoList;
		if (all == null) {
			return;
		}
		// Every match is copied, so when ids repeat, the last match wins.
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i).getVideoId().equals(video.getVideoId())) {
				video.copyFrom(all.get(i));
			}
		}
	}

	/**
	 * Keeps the caller's list itself, so moveVideo and removeVideo change that same list.
	 */
	public void setVideos(List<VideoYoutube> videos) {
		this.videos = videos;
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// The tag holds the video of the row the button was last bound to.
		showOptionsDialog((VideoYoutube) v.getTag());
	}

	private void showOptionsDialog(final VideoYoutube video) {
		// Only the third item's label depends on the cache mode; its action is the same in both
		// modes.
		String[] items = new String[] { "Delete from playlist", "Add to favorites",
				Settings.getCacheMode(context) == 1 ? "Delete cached file" : "Delete on memory", "Long click to change order" };
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
				case 0:
					// The screen reloads the playlist on REFRESH_PLAYLIST_LOCAL.
					database.deleteFromPlaylist(video, playlist);
					context.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 1:
					database.addFavorite(video);
					context.sendBroadcast(new Intent("com.valberia.bak.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 2:
					// This removes the cached file and clears the flag, so the next play looks the
					// video up again and the badge goes away.
					FileUtils.deleteFile(StoragePaths.cacheDir + video.getVideoId() + ".mp4");
					database.updateCacheState(video, 0);
					context.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
					Toast.makeText(context, "This video is deleted cache", Toast.LENGTH_SHORT).show();
					break;
				case 3:
					// Picking an item from the list closes the dialog anyway; this item only
					// explains the long click.
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					break;
				}
			}
		});
		// A dialog still open from an earlier tap is closed first, so at most one is shown.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Rotates the playlist order values between the two positions and saves each changed video,
	 * then moves the row. The set of order values stays the same.
	 */
	public void moveVideo(int from, int to, Playlist playlist) {
		if (videos == null || videos.size() <= 0)
			return;
		VideoYoutube moved = videos.get(from);
		// With orders 10, 20, 30 and a move from 0 to 2, the moved video swaps orders with each
		// neighbour in turn. After i = 1 it holds 20 and row 1 holds 10; after i = 2 it holds 30
		// and row 2 holds 20. Each neighbour is saved at once, and the moved video once after the
		// loop.
		if (from < to) {
			for (int i = from + 1; i <= to; i++) {
				int order = moved.getPlaylistOrder();
				moved.setPlaylistOrder(videos.get(i).getPlaylistOrder());
				videos.get(i).setPlaylistOrder(order);
				database.updatePlaylistOrder(videos.get(i), playlist);
			}
		} else {
			for (int i = from - 1; i >= to; i--) {
				int order = moved.getPlaylistOrder();
				moved.setPlaylistOrder(videos.get(i).getPlaylistOrder());
				videos.get(i).setPlaylistOrder(order);
				database.updatePlaylistOrder(videos.get(i), playlist);
			}
		}
		database.updatePlaylistOrder(moved, playlist);
		// Removing by object and then inserting at to gives rows ordered 10, 20, 30 again in that
		// example.
		videos.remove(moved);
		videos.add(to, moved);
		notifyDataSetChanged();
	}

	/**
	 * Takes the video out of the playlist in the database and out of the list.
	 */
	public void removeVideo(int position, Playlist playlist) {
		if (videos == null || videos.size() <= 0)
			return;
		// The database row is deleted first; position must be valid in the list.
		database.deleteFromPlaylist(videos.get(position), playlist);
		videos.remove(position);
		notifyDataSetChanged();
	}
}
