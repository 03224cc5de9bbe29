/*
 * Feeds a list view with watch-history videos and runs each row's option menu. getView binds a
 * recycled row through a view holder, after first refreshing the row's video from the hosting
 * activity's main list. The option button carries the bound video as its tag, and a click opens
 * one dialog. Its choices write through the DAO and then broadcast intents so other screens
 * reload. moveItem swaps history-order values step by step, saves each changed row, and only then
 * reorders the in-memory list.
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
import com.valberia.bak.util.NetworkUtils;
import com.valberia.bak.util.Settings;
import com.valberia.bak.util.StoragePaths;
import com.valberia.bak.util.TimeFormatter;
import com.valberia.bak.util.FileUtils;

import java.util.List;

public class HistoryVideoAdapter extends BaseAdapter implements View.OnClickListener {

	private Context context;
	private List<VideoYoutube> videos = null;
	private ImageLoader imageLoader;	
	
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;
	
	/**
	 * Read once in the constructor, so a later cache-mode change shows only in a new adapter. The
	 * dialog label, by contrast, rereads the setting on each open.
	 */
	private boolean showCached = true;
	
	private PlaylistVideoDao database;
	
	
	public HistoryVideoAdapter(Context context) {
		super();

		this.context = context;
		this.imageLoader = new ImageLoader(this.context, -1);
		
		this.database = new PlaylistVideoDao(context);
		
		this.showCached = Settings.getCacheMode(this.context) == 1;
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
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		
		if (convertView == null) {
			holder = new ViewHolder();
			// The listener and holder are attached only here, when a row is first made, and are
			// reused on every later bind of this view.
			convertView = LayoutInflater.from(context).inflate(R.layout.video_search_item, null);
			
			holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.viewCountView = (TextView) convertView.findViewById(R.id.tvView);
			holder.durationView = (TextView) convertView.findViewById(R.id.tvDuration);
			holder.publisherView = (TextView) convertView.findViewById(R.id.tvPublisher);
			holder.cacheView = (TextView) convertView.findViewById(R.id.tvCache);
			
			holder.thumbView = (ImageView) convertView.findViewById(R.id.imageThumb);
			
			holder.optionButton = (ImageView) convertView.findViewById(R.id.btnOption);
			
			holder.optionButton.setOnClickListener(this);
			
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();	
		}
		
		VideoYoutube video = videos.get(position);
		
		// Runs before any field is read, so the row shows the main list's data. It overwrites the
		// adapter's own item in place.
		mergeWithMainList(video);
		
		holder.titleView.setText(video.getTitle());
		holder.viewCountView.setText(NetworkUtils.formatViewCount(video.getViewCount()));
		holder.publisherView.setText(video.getPublisher());
		holder.durationView.setText(TimeFormatter.formatDuration(video.getDuration()));
		// Retagged on every bind, so a recycled button always opens the options for the video its
		// row shows now.
		holder.optionButton.setTag(video);
		
		// Show cached state
		if ((video.getCacheState() == 1) && (showCached)) holder.cacheView.setVisibility(View.VISIBLE);
		else holder.cacheView.setVisibility(View.GONE);
		
		
		String thumbUrl = String.format("http://i1.ytimg.com/vi/%s/hqdefault.jpg", video.getVideoId());
		imageLoader.displayImage(thumbUrl, holder.thumbView, true);
		
		return convertView;
	}
	
	private void mergeWithMainList(VideoYoutube video) {
		// The constructor's context must be a MainActivityNoStream, or this cast throws when the
		// first row is drawn.
		List<VideoYoutube> list = ((MainActivityNoStream) context).videoList;
		
		if ((list != null) && (list.size() > 0)) {
			// The scan does not stop at a match, so when two entries share an id the last one's
			// data wins.
			for (int i = 0; i < list.size(); i++) {
				VideoYoutube listedVideo = list.get(i);
				if (listedVideo.getVideoId().equals(video.getVideoId())) video.copyFrom(listedVideo);
			}
		} else return;
	}
	
	public void setVideos(List<VideoYoutube> videos) {
		// The list is kept by reference, so removeItem and moveItem change the caller's list too.
		this.videos = videos;
		this.notifyDataSetChanged();
	}
	
	
	private class ViewHolder {
		TextView titleView;
		TextView viewCountView;
		TextView durationView;
		TextView publisherView;
		TextView cacheView;
		
		ImageView thumbView;
		
		ImageView optionButton;
	}


	/**
	 * On option button clicked event handler
	 */
	@Override
	public void onClick(View v) {
		VideoYoutube video = (VideoYoutube) v.getTag();
		showOptionsDialog(video);
	}
	
	private void showOptionsDialog(final VideoYoutube video) {
		// The item order fixes the which index used below. The fifth label depends on cache mode,
		// but the action behind it is the same either way.
		String[] items = new String[] {"Add to playlist", "Add to favorite", "Delete from history", "Delete all history", (Settings.getCacheMode(context) == 1 ? "Delete cached file" : "Delete on memory") , "Long click to change order"};
		
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// Add to play list
					Intent intent = new Intent("com.valberia.bak.action.ADD_TO_PLAYLIST_HISTORY");
					intent.putExtra("video", video);
					context.sendBroadcast(intent);
					break;
				case 1:
					// Add to favorite
					database.addFavorite(video);
					context.sendBroadcast(new Intent("com.valberia.bak.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 2:
					// Delete from history
					database.removeHistory(video);
					context.sendBroadcast(new Intent("com.valberia.bak.action.UPDATE_HISTORY"));
					context.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
					Toast.makeText(context, "This video is removed from history", Toast.LENGTH_SHORT).show();
					break;
				case 3:
					// Delte all history
					database.removeAllHistory();
					context.sendBroadcast(new Intent("com.valberia.bak.action.UPDATE_HISTORY"));
					context.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
					Toast.makeText(context, "Clear all history", Toast.LENGTH_SHORT).show();
					break;
				case 4:
					// Delete cached file
					String path = StoragePaths.cacheDir + video.getVideoId() + ".mp4";
					FileUtils.deleteFile(path);
					
					database.updateCacheState(video, 0); // Remove cached flag on video
					
					context.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
					Toast.makeText(context, "This video is deleted cache", Toast.LENGTH_SHORT).show();
					break;
				case 5:
					// Only closes the dialog, then falls into default and does nothing more.
					if ((HistoryVideoAdapter.this.dialog != null) && (HistoryVideoAdapter.this.dialog.isShowing())) HistoryVideoAdapter.this.dialog.dismiss();
				default:
					break;
				}
			}

			
		});
		
		// An open dialog is closed before the new one replaces the field, so this adapter shows at
		// most one options dialog.
		if ((this.dialog != null) && (this.dialog.isShowing())) this.dialog.dismiss();
		
		this.dialog = dialogBuilder.create();
		this.dialog.show();
	}

	
	/**
	 * Changes only the in-memory list; nothing is removed from the database. A null or empty list
	 * is ignored.
	 */
	public void removeItem(int position) {
		if ((videos != null) && (videos.size() > 0)) {
			videos.remove(position);
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * Example with orders A5 B4 C3 D2, moving 0 to 2: i=1 gives A4 B5 and i=2 gives A3 C4. The
	 * loop saves B and C, A is saved after it, and the list becomes B C A D, so order values still
	 * follow position.
	 */
	public void moveItem(int oldPosition, int newPosition) {
		if ((videos != null) && (videos.size() > 0)) {
			
			VideoYoutube movedVideo = videos.get(oldPosition);
			
			// Change data in database
			if (oldPosition < newPosition) {
				for (int i = oldPosition + 1 ; i <= newPosition; i++) {
					int order = movedVideo.getHistoryOrder();
					movedVideo.setHistoryOrder(videos.get(i).getHistoryOrder());
					videos.get(i).setHistoryOrder(order);
					
					database.updateHistoryOrder(videos.get(i));
				}
			} else {
				for (int i = oldPosition - 1 ; i >= newPosition; i--) {
					int order = movedVideo.getHistoryOrder();
					movedVideo.setHistoryOrder(videos.get(i).getHistoryOrder());
					videos.get(i).setHistoryOrder(order);
					
					database.updateHistoryOrder(videos.get(i));
				}
			}
			
			// Saved after the loop, because its value changes on every step and only the final one
			// matters.
			database.updateHistoryOrder(movedVideo);
			
			context.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
			
			// Change data in adapter
			videos.remove(movedVideo);
			videos.add(newPosition, movedVideo);
			
			this.notifyDataSetChanged();
		}
	}
}
