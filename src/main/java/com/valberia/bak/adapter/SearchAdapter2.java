/*
 * Binds a list of search-result videos to list rows and opens an options menu for each row.
 * getView reuses row views through a holder. It first overwrites each video with the matching
 * entry of the hosting activity's list, then fills the text fields, the cache badge and a
 * thumbnail. The option button carries its row's video as a tag, so onClick and showOptionsDialog
 * act on that video by broadcasting an intent, writing through the DAO or deleting a cached file.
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
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.image.ImageLoader;
import com.valberia.bak.util.FileUtils;
import com.valberia.bak.util.NetworkUtils;
import com.valberia.bak.util.Settings;
import com.valberia.bak.util.StoragePaths;
import com.valberia.bak.util.TimeFormatter;

import java.util.List;

public class SearchAdapter2 extends BaseAdapter implements View.OnClickListener {
	private Context context;
	private List<VideoYoutube> videos = null;
	private PlaylistVideoDao database;
	private ImageLoader imageLoader;
	/**
	 * Read once in the constructor, so a later change of cache mode does not reach the badge until
	 * a new adapter is built.
	 */
	private boolean cacheEnabled = true;
	private AlertDialog.Builder dialogBuilder;
	/**
	 * The last options dialog shown. It is kept so that a new dialog can close it first and the
	 * Cancel entry can dismiss it.
	 */
	private AlertDialog dialog;

	public SearchAdapter2(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(context, -1);
		database = new PlaylistVideoDao(context);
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
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchViewHolder holder;

		if (convertView == null) {
			holder = new SearchViewHolder();
			convertView = LayoutInflater.from(this.context).inflate(R.layout.video_search_item, null);

			holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.viewsView = (TextView) convertView.findViewById(R.id.tvView);
			holder.durationView = (TextView) convertView.findViewById(R.id.tvDuration);
			holder.publisherView = (TextView) convertView.findViewById(R.id.tvPublisher);
			holder.cacheView = (TextView) convertView.findViewById(R.id.tvCache);
			holder.thumbView = (ImageView) convertView.findViewById(R.id.imageThumb);
			holder.optionView = (ImageView) convertView.findViewById(R.id.btnOption);
			// The adapter itself is the one listener for every row; the video it acts on comes
			// from the view's tag set below.
			holder.optionView.setOnClickListener(this);

			convertView.setTag(holder);
		} else
			holder = (SearchViewHolder) convertView.getTag();

		VideoYoutube video = videos.get(position);
		// The context must be a MainActivity, or the cast inside throws ClassCastException.
		syncWithPlaylist(video);

		holder.titleView.setText(video.getTitle());
		holder.viewsView.setText(NetworkUtils.formatViewCount(video.getViewCount()));
		holder.publisherView.setText(video.getPublisher());
		holder.durationView.setText(TimeFormatter.formatDuration(video.getDuration()));
		// Set on every bind, not only on inflation, so a recycled row's button points at its
		// current video.
		holder.optionView.setTag(video);

		// The badge shows only for cache state 1 together with cache mode 1; for example, state 1
		// with cache mode off stays hidden.
		if (video.getCacheState() == 1 && cacheEnabled)
			holder.cacheView.setVisibility(View.VISIBLE);
		else
			holder.cacheView.setVisibility(View.GONE);

		imageLoader.displayImage(String.format("http://i1.ytimg.com/vi/%s/hqdefault.jpg", video.getVideoId()), holder.thumbView, true);

		return convertView;
	}

	// Takes over the state of the same video from the activity's current list.
	private void syncWithPlaylist(VideoYoutube video) {
		List<VideoYoutube> playlist = ((MainActivity) context).videoList;
		if (playlist == null || playlist.size() <= 0)
			return;

		for (int i = 0; i < playlist.size(); i++) {
			VideoYoutube listedVideo = playlist.get(i);
			// There is no break, so when several entries share the id, the state of the last one
			// is kept.
			if (listedVideo.getVideoId().equals(video.getVideoId()))
				video.copyFrom(listedVideo);
		}
	}

	public void setVideos(List<VideoYoutube> newVideos) {
		videos = newVideos;
		notifyDataSetChanged();
	}

	private class SearchViewHolder {
		TextView titleView, viewsView, durationView, publisherView, cacheView;
		ImageView thumbView, optionView;
	}

	@Override
	public void onClick(View v) {
		VideoYoutube video = (VideoYoutube) v.getTag();
		showOptionsDialog(video);
	}

	private void showOptionsDialog(final VideoYoutube video) {
		// Entry order must match the switch cases below: 0 adds to the playlist, 1 adds a
		// favorite, 2 deletes the cache, 3 cancels. Only the label of entry 2 depends on cache
		// mode; its action is the same either way.
		String[] items = new String[] { "Add to playlist", "Add to favorites", Settings.getCacheMode(context) == 1 ? "Delete cached file" : "Delete on memory", "Cancel" };
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: {
					Intent intent = new Intent("com.valberia.bak.action.ADD_TO_PLAYLIST_TOP100");
					intent.putExtra("video", video);
					context.sendBroadcast(intent);
					break;
				}
				case 1: {
					database.addFavorite(video);
					context.sendBroadcast(new Intent("com.valberia.bak.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				}
				case 2: {
					// Deletes the file named after the video id plus .mp4 in the cache directory,
					// then stores cache state 0 without checking the delete result.
					FileUtils.deleteFile(StoragePaths.cacheDir + video.getVideoId() + ".mp4");
					database.updateCacheState(video, 0);
					context.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
					Toast.makeText(context, "This video is deleted cache", Toast.LENGTH_SHORT).show();
					break;
				}
				case 3: {
					if (SearchAdapter2.this.dialog != null && SearchAdapter2.this.dialog.isShowing())
						SearchAdapter2.this.dialog.dismiss();
					break;
				}
				default:
					break;
				}
			}
		});

		// Closes a still-showing earlier dialog, so this adapter has at most one options dialog
		// open.
		if (this.dialog != null && this.dialog.isShowing())
			this.dialog.dismiss();
		this.dialog = dialogBuilder.create();
		this.dialog.show();
	}
}
