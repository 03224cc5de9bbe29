/*
 * Binds a list of Channel objects to item_channel rows showing the title, subscriber count,
 * formatted view count and thumbnail. setChannels installs the caller's list, and appendChannels
 * adds a further page to that same list; each one then triggers a redraw.
 */
package com.valberia.bak.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberia.bak.R;
import com.valberia.bak.entity.Channel;
import com.valberia.bak.image.ImageLoader;
import com.valberia.bak.util.NetworkUtils;

import java.util.List;

/**
 * Rows of found channels: title, subscribers, views and thumbnail.
 */
public class ChannelAdapter extends BaseAdapter {
	private Context context;
	private List<Channel> channels = null;
	private ImageLoader imageLoader;

	public ChannelAdapter(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(context, -1);
	}

	public void setChannels(List<Channel> channels) {
		// The caller's list is kept rather than copied, so appendChannels grows that same list.
		this.channels = channels;
		notifyDataSetChanged();
	}

	/**
	 * Appends to the list given to setChannels (the caller's own). A null page changes nothing.
	 */
	public void appendChannels(List<Channel> channels) {
		if (channels != null) {
			this.channels.addAll(channels);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		// There are zero rows before the first setChannels, so the list shows empty.
		return channels == null ? 0 : channels.size();
	}

	@Override
	public Object getItem(int position) {
		return channels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The holder keeps the row's views so that a recycled row skips the findViewById lookups.
	 */
	private class ViewHolder {
		TextView title, subscribers, views;
		ImageView thumb;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means there is no row to recycle, so a new row is inflated and its
		// holder stored as the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_channel, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.subscribers = (TextView) convertView.findViewById(R.id.tvSubscribers);
			holder.views = (TextView) convertView.findViewById(R.id.tvView);
			holder.thumb = (ImageView) convertView.findViewById(R.id.imageThumb);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Channel channel = channels.get(position);
		holder.title.setText(channel.getTitle());
		holder.subscribers.setText(channel.getSubscriberCount() + " subscribers");
		holder.views.setText(NetworkUtils.formatViewCount(channel.getViewCount()));
		// The image is requested on every bind, recycled rows included, so the row shows this
		// channel's thumbnail.
		imageLoader.displayImage(channel.getThumbnail(), holder.thumb, true);
		return convertView;
	}
}
