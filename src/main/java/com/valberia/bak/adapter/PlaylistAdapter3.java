/*
 * Binds a list of Playlist2 to item_playlist rows showing the title, video count, author and
 * medium thumbnail. setPlaylists installs the caller's list, and appendPlaylists adds a further
 * page to that same list; each one then triggers a redraw.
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
import com.valberia.bak.entity.Playlist2;
import com.valberia.bak.image.ImageLoader;

import java.util.List;

/**
 * Rows of found playlists: title, video count, author and thumbnail.
 */
public class PlaylistAdapter3 extends BaseAdapter {
	private Context context;
	private List<Playlist2> playlists = null;
	private ImageLoader imageLoader;

	public PlaylistAdapter3(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(context, -1);
	}

	public void setPlaylists(List<Playlist2> playlists) {
		// The list is kept as given, so appendPlaylists adds into the caller's list.
		this.playlists = playlists;
		notifyDataSetChanged();
	}

	/**
	 * Appends to the list given to setPlaylists (the caller's own). A null page changes nothing.
	 */
	public void appendPlaylists(List<Playlist2> playlists) {
		if (playlists != null) {
			this.playlists.addAll(playlists);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		// There are no rows until setPlaylists supplies a list.
		return playlists == null ? 0 : playlists.size();
	}

	@Override
	public Object getItem(int position) {
		return playlists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The holder caches the row's views in its tag, so rebinding a recycled row needs no lookups.
	 */
	private class ViewHolder {
		TextView title, count, author;
		ImageView thumb;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_playlist, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.count = (TextView) convertView.findViewById(R.id.tvCount);
			holder.author = (TextView) convertView.findViewById(R.id.tvAuthor);
			holder.thumb = (ImageView) convertView.findViewById(R.id.imageThumb);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Playlist2 playlist = playlists.get(position);
		holder.title.setText(playlist.getTitle());
		// The count and the word are joined, so 12 shows as "12 videos".
		holder.count.setText(playlist.getVideoCount() + " videos");
		holder.author.setText(playlist.getAuthor());
		// The image is requested on every bind, so a recycled row shows this playlist's image
		// rather than the previous one.
		imageLoader.displayImage(playlist.getThumbMedium(), holder.thumb, true);
		return convertView;
	}
}
