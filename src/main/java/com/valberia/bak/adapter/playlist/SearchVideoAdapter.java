/*
 * Feeds a list view with search-result videos, which addVideos can extend, and runs each row's
 * option menu. Each row is bound through a view holder after its video is refreshed from the
 * hosting activity's main list. The option button holds its row's video as a tag and opens a
 * single dialog. Its choices write through the DAO and broadcast intents so other screens reload.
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

public class SearchVideoAdapter extends BaseAdapter implements View.OnClickListener {

	private Context context;
	private List<VideoYoutube> videos = null;
	private ImageLoader imageLoader;	
	
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;
	
	/**
	 * Fixed at construction from cache mode 1, and it decides whether the cached badge can appear
	 * at all.
	 */
	private boolean showCached = true;
	
	private PlaylistVideoDao database;
	
	public SearchVideoAdapter(Context context) {
		super();

		this.context = context;
		this.imageLoader = new ImageLoader(this.context, -1);
		
		this.database = new PlaylistVideoDao(context);
		
		this.showCached = Settings.getCacheMode(this.context) == 1;
	}
	
	
	@Override
	public int getCount() {
		// A null list, before setVideos is called, counts as empty.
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.video_search_item, null);
			
			holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.viewCountView = (TextView) convertView.findViewById(R.id.tvView);
			holder.durationView = (TextView) convertView.findViewById(R.id.tvDuration);
			holder.publisherView = (TextView) convertView.findViewById(R.id.tvPublisher);
			holder.cacheView = (TextView) convertView.findViewById(R.id.tvCache);
			
			holder.thumbView = (ImageView) convertView.findViewById(R.id.imageThumb);
			
			holder.optionButton = (ImageView) convertView.findViewById(R.id.btnOption);
			
			// Set once per inflated row; the click handler finds the video through the button's
			// tag, not the position.
			holder.optionButton.setOnClickListener(this);
			
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();	
		}
		
		VideoYoutube video = videos.get(position);
		
		// Copies main-list data into this adapter's item before binding, so the list's own objects
		// change each time a row is drawn.
		mergeWithMainList(video);
		
		holder.titleView.setText(video.getTitle());
		holder.viewCountView.setText(NetworkUtils.formatViewCount(video.getViewCount()));
		holder.publisherView.setText(video.getPublisher());
		holder.durationView.setText(TimeFormatter.formatDuration(video.getDuration()));
		// Re-set on every bind, so a recycled button refers to the video now shown.
		holder.optionButton.setTag(video);
		
		// Show cached state
		if ((video.getCacheState() == 1) && (showCached)) holder.cacheView.setVisibility(View.VISIBLE);
		else holder.cacheView.setVisibility(View.GONE);
		
		
		String thumbUrl = String.format("http://i1.ytimg.com/vi/%s/hqdefault.jpg", video.getVideoId());
		imageLoader.displayImage(thumbUrl, holder.thumbView, true);
		
		return convertView;
	}
	
	private void mergeWithMainList(VideoYoutube video) {
		// Works only when the constructor was given a MainActivityNoStream; any other context
		// makes this cast throw.
		List<VideoYoutube> list = ((MainActivityNoStream) context).videoList;
		
		if ((list != null) && (list.size() > 0)) {
			// Every match is copied and the loop does not break, so duplicate ids leave the last
			// match's data.
			for (int i = 0; i < list.size(); i++) {
				VideoYoutube listedVideo = list.get(i);
				if (listedVideo.getVideoId().equals(video.getVideoId())) video.copyFrom(listedVideo);
			}
		} else return;
	}
	
	
	public void setVideos(List<VideoYoutube> videos) {
		// Stores the caller's list itself, which addVideos then appends to.
		this.videos = videos;
		this.notifyDataSetChanged();
	}
	
	public void addVideos(List<VideoYoutube> videos) {
		// setVideos must have run with a non-null list first. A null argument is a no-op.
		if (videos != null) {
			this.videos.addAll(videos);
			this.notifyDataSetChanged();
		}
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
		// Four entries whose positions are the which values handled below. Only the third label
		// depends on cache mode, and its action is the same in both modes.
		String[] items = new String[] {"Add to playlist", "Add to favorites", (Settings.getCacheMode(context) == 1 ? "Delete cached file" : "Delete on memory") , "Cancel"};
		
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
					Intent intent = new Intent("com.valberia.bak.action.ADD_TO_PLAYLIST_SEARCH");
					// The same video object goes out with the search action, so receivers can tell
					// this source apart from the other adapters.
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
					// Delete cached file
					String path = StoragePaths.cacheDir + video.getVideoId() + ".mp4";
					FileUtils.deleteFile(path);
					
					database.updateCacheState(video, 0); // Remove cached flag on video
					
					context.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
					Toast.makeText(context, "This video is deleted cache", Toast.LENGTH_SHORT).show();
					break;
				case 3:
					// Cancel
					if ((SearchVideoAdapter.this.dialog != null) && (SearchVideoAdapter.this.dialog.isShowing())) SearchVideoAdapter.this.dialog.dismiss();
				default:
					break;
				}
			}

			
		});
		
		// Closing the previous dialog first keeps at most one open from this adapter.
		if ((this.dialog != null) && (this.dialog.isShowing())) this.dialog.dismiss();
		
		this.dialog = dialogBuilder.create();
		this.dialog.show();
	}

}
