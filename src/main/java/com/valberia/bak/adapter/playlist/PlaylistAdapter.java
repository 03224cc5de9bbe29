/*
 * Lists the videos of one playlist with the shared row layout, an options menu per row, and hooks
 * for reordering and removal. The menu's delete acts on the playlist given to the constructor,
 * while moveItem and removeItem use the playlist passed to each call. Each row is refreshed from
 * the hosting MainActivityNoStream's video list before its fields, cache badge and thumbnail are
 * set. Changes are written through the DAO and followed by a local-playlist refresh broadcast.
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
import com.valberia.bak.entity.Playlist;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.image.ImageLoader;
import com.valberia.bak.util.FileUtils;
import com.valberia.bak.util.NetworkUtils;
import com.valberia.bak.util.Settings;
import com.valberia.bak.util.StoragePaths;
import com.valberia.bak.util.TimeFormatter;

import java.util.List;

public class PlaylistAdapter extends BaseAdapter implements View.OnClickListener {
	private Context context;
	private Playlist playlist;
	private List<VideoYoutube> videos = null;
	private PlaylistVideoDao database;
	private ImageLoader imageLoader;
	/**
	 * Captured at construction as cache mode 1; it controls only the badge in getView.
	 */
	private boolean cacheEnabled = true;
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;

	public PlaylistAdapter(Context context, Playlist playlist) {
		this.context = context;
		this.playlist = playlist;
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
		// Every row has id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PlaylistViewHolder holder;

		if (convertView == null) {
			holder = new PlaylistViewHolder();
			convertView = LayoutInflater.from(this.context).inflate(R.layout.video_search_item, null);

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
			holder = (PlaylistViewHolder) convertView.getTag();

		VideoYoutube video = videos.get(position);
		// Requires the context to be a MainActivityNoStream; any other context fails the cast.
		syncWithPlaylist(video);

		holder.titleView.setText(video.getTitle());
		holder.viewsView.setText(NetworkUtils.formatViewCount(video.getViewCount()));
		holder.publisherView.setText(video.getPublisher());
		holder.durationView.setText(TimeFormatter.formatDuration(video.getDuration()));
		// Keeps the option button's tag in step with the row's current video when views are
		// recycled.
		holder.optionView.setTag(video);

		if (video.getCacheState() == 1 && cacheEnabled)
			holder.cacheView.setVisibility(View.VISIBLE);
		else
			holder.cacheView.setVisibility(View.GONE);

		// The thumbnail URL is formed by inserting the video id into a fixed pattern.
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
			// Matches by video id and keeps scanning, so the last matching entry decides the
			// copied state.
			if (listedVideo.getVideoId().equals(video.getVideoId()))
				video.copyFrom(listedVideo);
		}
	}

	public void setVideos(List<VideoYoutube> newVideos) {
		videos = newVideos;
		notifyDataSetChanged();
	}

	private class PlaylistViewHolder {
		TextView titleView, viewsView, durationView, publisherView, cacheView;
		ImageView thumbView, optionView;
	}

	@Override
	public void onClick(View v) {
		VideoYoutube video = (VideoYoutube) v.getTag();
		showOptionsDialog(video);
	}

	private void showOptionsDialog(final VideoYoutube video) {
		// Positions must agree with the switch cases: 0 deletes, 1 adds a favorite, 2 deletes the
		// cache, and 3 is the order hint, which only dismisses.
		String[] items = new String[] { "Delete from playlist", "Add to favorites", Settings.getCacheMode(context) == 1 ? "Delete cached file" : "Delete on memory",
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
					// Removes the video from the stored playlist given at construction; this
					// adapter's own list is left unchanged here.
					database.deleteFromPlaylist(video, playlist);
					context.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				}
				case 1: {
					database.addFavorite(video);
					context.sendBroadcast(new Intent("com.valberia.bak.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				}
				case 2: {
					// The file name is the video id plus .mp4 in the cache directory; the state is
					// set to 0 without checking the delete result.
					FileUtils.deleteFile(StoragePaths.cacheDir + video.getVideoId() + ".mp4");
					database.updateCacheState(video, 0);
					context.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
					Toast.makeText(context, "This video is deleted cache", Toast.LENGTH_SHORT).show();
					break;
				}
				case 3: {
					if (PlaylistAdapter.this.dialog != null && PlaylistAdapter.this.dialog.isShowing())
						PlaylistAdapter.this.dialog.dismiss();
					break;
				}
				default:
					break;
				}
			}
		});

		// Dismisses any earlier dialog before creating the new one, so taps on several rows leave
		// only one menu open.
		if (this.dialog != null && this.dialog.isShowing())
			this.dialog.dismiss();
		this.dialog = dialogBuilder.create();
		this.dialog.show();
	}

	// Shifts the order values between the two positions and saves each changed video.
	public void moveItem(int fromPosition, int toPosition, Playlist playlist) {
		// No-op on a null or empty list, and out-of-range positions throw. The playlist argument,
		// not the field, decides which stored playlist is updated.
		if (videos == null || videos.size() <= 0)
			return;

		VideoYoutube fromVideo = videos.get(fromPosition);

		// Example, moving 3 to 1 in A(1) B(2) C(3) D(4): the else branch swaps D's order with C's,
		// then with B's, giving C 4, B 3 and D 2. The final reinsert then yields A(1) D(2) B(3)
		// C(4).
		if (fromPosition < toPosition) {
			for (int i = fromPosition + 1; i <= toPosition; i++) {
				int order = fromVideo.getPlaylistOrder();
				fromVideo.setPlaylistOrder(videos.get(i).getPlaylistOrder());
				videos.get(i).setPlaylistOrder(order);
				database.updatePlaylistOrder(videos.get(i), playlist);
			}
		} else {
			// Runs zero times when the positions are equal, so only fromVideo is saved, unchanged.
			for (int i = fromPosition - 1; i >= toPosition; i--) {
				int order = fromVideo.getPlaylistOrder();
				fromVideo.setPlaylistOrder(videos.get(i).getPlaylistOrder());
				videos.get(i).setPlaylistOrder(order);
				database.updatePlaylistOrder(videos.get(i), playlist);
			}
		}

		// fromVideo is saved last because its order value moves on every step of the loop.
		database.updatePlaylistOrder(fromVideo, playlist);
		context.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));

		// Moving the entry after renumbering keeps the list in the same sequence as the new order
		// values, as long as those values started out ascending.
		videos.remove(fromVideo);
		videos.add(toPosition, fromVideo);

		notifyDataSetChanged();
	}

	public void removeItem(int position, Playlist playlist) {
		// A null or empty list returns without touching the database.
		if (videos == null || videos.size() <= 0)
			return;

		// Removes the video from the stored playlist and from the in-memory list, which is also the
		// caller's list. A position outside the list throws.
		database.deleteFromPlaylist(videos.get(position), playlist);
		videos.remove(position);
		notifyDataSetChanged();
	}
}
