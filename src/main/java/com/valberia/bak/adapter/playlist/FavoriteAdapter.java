/*
 * Shows the favorite videos in a list, using the search row layout and binding, with an options
 * menu per row and in-memory reordering and removal. Each row is refreshed from the hosting
 * MainActivityNoStream's video list before it is bound. Menu actions write through the DAO and
 * broadcast refresh intents. moveItem renumbers the favorite order values, saves each changed
 * video and then moves the entry in the list.
 */
package com.valberia.bak.adapter.playlist;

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

import com.valberia.bak.MainActivityNoStream;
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

public class FavoriteAdapter extends BaseAdapter implements View.OnClickListener {
	private Context context;
	private List<VideoYoutube> videos = null;
	private PlaylistVideoDao favoriteDb;
	private ImageLoader imageLoader;
	private boolean cacheEnabled = true;
	private AlertDialog.Builder dialogBuilder;
	/**
	 * The last options dialog shown; each time the menu opens, the old one is dismissed and this
	 * field is replaced.
	 */
	private AlertDialog dialog;

	public FavoriteAdapter(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(context, -1);
		favoriteDb = new PlaylistVideoDao(context);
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
		// All rows share id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FavoriteViewHolder holder;
		if (convertView == null) {
			holder = new FavoriteViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.video_search_item, null);

			holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.viewsView = (TextView) convertView.findViewById(R.id.tvView);
			holder.durationView = (TextView) convertView.findViewById(R.id.tvDuration);
			holder.publisherView = (TextView) convertView.findViewById(R.id.tvPublisher);
			holder.cacheView = (TextView) convertView.findViewById(R.id.tvCache);
			holder.thumbView = (ImageView) convertView.findViewById(R.id.imageThumb);
			holder.optionView = (ImageView) convertView.findViewById(R.id.btnOption);
			holder.optionView.setOnClickListener(this);
			convertView.setTag(holder);
		} else
			holder = (FavoriteViewHolder) convertView.getTag();

		// syncWithPlaylist casts the context to MainActivityNoStream, so the adapter works only
		// inside that activity.
		VideoYoutube video = videos.get(position);
		syncWithPlaylist(video);

		holder.titleView.setText(video.getTitle());
		holder.viewsView.setText(NetworkUtils.formatViewCount(video.getViewCount()));
		holder.publisherView.setText(video.getPublisher());
		holder.durationView.setText(TimeFormatter.formatDuration(video.getDuration()));
		// Rebound each time, so a recycled row's option button opens the menu for its current
		// video.
		holder.optionView.setTag(video);

		if (video.getCacheState() == 1 && cacheEnabled)
			holder.cacheView.setVisibility(View.VISIBLE);
		else
			holder.cacheView.setVisibility(View.GONE);

		imageLoader.displayImage(String.format("http://i1.ytimg.com/vi/%s/hqdefault.jpg", video.getVideoId()), holder.thumbView, true);

		return convertView;
	}

	// Takes over the state of the same video from the activity's current list.
	private void syncWithPlaylist(VideoYoutube video) {
		List<VideoYoutube> videos = ((MainActivityNoStream) context).videoList;
		if (videos == null || videos.size() <= 0)
			return;

		for (int i = 0; i < videos.size(); i++) {
			VideoYoutube listedVideo = videos.get(i);
			// The loop does not stop at a match; with duplicate ids, the last matching entry wins.
			if (listedVideo.getVideoId().equals(video.getVideoId()))
				video.copyFrom(listedVideo);
		}
	}

	private class FavoriteViewHolder {
		TextView titleView, viewsView, durationView, publisherView, cacheView;
		ImageView thumbView, optionView;
	}

	public void setVideos(List<VideoYoutube> newVideos) {
		videos = newVideos;
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		VideoYoutube video = (VideoYoutube) v.getTag();
		showOptionsDialog(video);
	}

	private void showOptionsDialog(final VideoYoutube video) {
		// Indexes match the cases below: 0 adds to the playlist, 1 removes the favorite, 2 removes
		// all, 3 deletes the cache, and 4 is the reorder hint, which only dismisses.
		String[] items = new String[] { "Add to playlist", "Delete from favorites", "Delete all favorites", Settings.getCacheMode(context) == 1 ? "Delete cached file" : "Delete on memory",
				"Long click to change order" };
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: {
					Intent intent = new Intent("com.valberia.bak.action.ADD_TO_PLAYLIST_FAVORITE");
					intent.putExtra("video", video);
					context.sendBroadcast(intent);
					break;
				}
				case 1: {
					favoriteDb.removeFavorite(video);
					context.sendBroadcast(new Intent("com.valberia.bak.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				}
				case 2: {
					// Clears every favorite, not just this video, with no confirmation step.
					favoriteDb.removeAllFavorites();
					context.sendBroadcast(new Intent("com.valberia.bak.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				}
				case 3: {
					// The cache path is the cache directory plus the video id plus .mp4; the
					// stored state is reset to 0 whatever the delete returns.
					FileUtils.deleteFile(StoragePaths.cacheDir + video.getVideoId() + ".mp4");
					favoriteDb.updateCacheState(video, 0);
					context.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
					Toast.makeText(context, "This video is deleted cache", Toast.LENGTH_SHORT).show();
					break;
				}
				case 4: {
					if (FavoriteAdapter.this.dialog != null && FavoriteAdapter.this.dialog.isShowing())
						FavoriteAdapter.this.dialog.dismiss();
					break;
				}
				default:
					break;
				}
			}
		});

		if (this.dialog != null && this.dialog.isShowing())
			this.dialog.dismiss();

		this.dialog = dialogBuilder.create();
		this.dialog.show();
	}

	public void removeItem(int position) {
		// A null or empty list makes this a no-op, and a position outside a non-empty list throws.
		// Only the adapter's list changes, which is the same list object passed to setVideos;
		// nothing is written to the database.
		if (videos == null || videos.size() <= 0)
			return;

		videos.remove(position);
		notifyDataSetChanged();
	}

	// Shifts the order values between the two positions and saves each changed video.
	public void moveItem(int fromPosition, int toPosition) {
		if (videos == null || videos.size() <= 0)
			return;

		// Example, moving 0 to 2 in A(1) B(2) C(3) D(4): each step swaps A's order with the next
		// video's, giving B 1, then C 2, and A 3. Removing A and inserting it at 2 then yields
		// B(1) C(2) A(3) D(4).
		VideoYoutube fromVideo = videos.get(fromPosition);
		if (fromPosition < toPosition) {
			for (int i = fromPosition + 1; i <= toPosition; i++) {
				int order = fromVideo.getFavoriteOrder();
				fromVideo.setFavoriteOrder(videos.get(i).getFavoriteOrder());
				videos.get(i).setFavoriteOrder(order);
				favoriteDb.updateFavoriteOrder(videos.get(i));
			}
		} else {
			for (int i = fromPosition - 1; i >= toPosition; i--) {
				int order = fromVideo.getFavoriteOrder();
				fromVideo.setFavoriteOrder(videos.get(i).getFavoriteOrder());
				videos.get(i).setFavoriteOrder(order);
				favoriteDb.updateFavoriteOrder(videos.get(i));
			}
		}

		// Saved once after the loop, because its value changes on every step.
		favoriteDb.updateFavoriteOrder(fromVideo);
		context.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));

		// Removes by object rather than by index, then reinserts. toPosition is still a valid
		// insert index, since it is at most the last index of the original list.
		videos.remove(fromVideo);
		videos.add(toPosition, fromVideo);
		notifyDataSetChanged();
	}
}
