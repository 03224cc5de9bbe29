/*
 * Binds a list of VideoYoutube to item_current_playlist rows showing the title and formatted
 * duration, and marks the row at selectedPosition as selected. Both setData and
 * setSelectedPosition redraw the list.
 */
package com.valberia.bak.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valberia.bak.R;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.util.TimeFormatter;

import java.util.List;

/**
 * The embedded player's current list: one row per video, the playing row marked.
 */
public class PlaylistAdapter extends BaseAdapter {

	private Context context;
	private List<VideoYoutube> videos = null;
	/**
	 * -1 matches no position, so no row is marked until setSelectedPosition is called.
	 */
	private int selectedPosition = -1;

	public PlaylistAdapter(Context context) {
		this.context = context;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_current_playlist, parent, false);
		}
		VideoYoutube video = videos.get(position);
		TextView titleView = (TextView) convertView.findViewById(R.id.tvTitle);
		TextView durationView = (TextView) convertView.findViewById(R.id.tvDuration);
		titleView.setText(video.getTitle());
		durationView.setText(TimeFormatter.formatDuration(video.getDuration()));
		// The mark is set on every bind, because a recycled row would otherwise keep the mark of
		// the row it showed before.
		convertView.setSelected(position == selectedPosition);
		return convertView;
	}

	public void setData(List<VideoYoutube> videos) {
		// The list is kept as given, not copied.
		this.videos = videos;
		notifyDataSetChanged();
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}
}
