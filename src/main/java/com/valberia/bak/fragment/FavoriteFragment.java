/*
 * Shows the stored favorites through VideoListFragment, which builds the list, calls readVideos
 * off the UI thread and then feeds the adapter made by newAdapter through the hooks here. Playing
 * hands the list and the start position to the activity's PlayerService and selects tab 4.
 */
package com.valberia.bak.fragment;

import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;

import com.valberia.bak.MainActivity;
import com.valberia.bak.PlayerService;
import com.valberia.bak.R;
import com.valberia.bak.adapter.FavoriteAdapter;
import com.valberia.bak.database.PlaylistVideoDao;
import com.valberia.bak.entity.VideoYoutube;

import java.util.ArrayList;
import java.util.List;

/**
 * The favorites tab's screen: the favorites as a VideoListFragment, played through the
 * PlayerService.
 */
public class FavoriteFragment extends VideoListFragment {

	/**
	 * Made in newAdapter, which the base class calls in initViews before it loads anything, so the
	 * adapter hooks below find it set.
	 */
	private FavoriteAdapter adapter;

	public FavoriteFragment() {
		// The add-to-playlist overlay goes into the favorite tab's root container, and both
		// BOOK_MARK and REFRESH_PLAYLIST_LOCAL broadcasts reload the list.
		super(R.id.fragment_root_favorite, "com.valberia.bak.action.ADD_TO_PLAYLIST_FAVORITE",
				"com.valberia.bak.action.BOOK_MARK", "com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL");
	}

	@Override
	protected List<VideoYoutube> readVideos(PlaylistVideoDao store) {
		return store.getFavorites();
	}

	@Override
	protected void deleteVideo(PlaylistVideoDao store, VideoYoutube video) {
		store.removeFavorite(video);
	}

	@Override
	protected ListAdapter newAdapter() {
		adapter = new FavoriteAdapter(activity);
		return adapter;
	}

	@Override
	protected void setAdapterVideos(List<VideoYoutube> videos) {
		adapter.setVideos(videos);
	}

	@Override
	protected void moveAdapterItem(int from, int to) {
		adapter.moveItem(from, to);
	}

	@Override
	protected void removeAdapterItem(int which) {
		adapter.removeItem(which);
	}

	@Override
	protected void play(ArrayList<VideoYoutube> list, int position) {
		// Without a connected service the tap is only logged and the tab stays as it is.
		if (getPlayerService() != null) {
			getPlayerService().setPlaylist(list, position);
			((MainActivity) activity).selectTab(4);
		} else {
			Log.e("onItemClick()", "PlayTube------------> getService() == null");
		}
	}

	/** The totals play nothing while there is no service. */
	@Override
	public void onClick(View v) {
		// The base onClick is the random play from the totals row, so with no service that tap
		// does nothing.
		if (getPlayerService() != null) {
			super.onClick(v);
		}
	}

	private PlayerService getPlayerService() {
		return ((MainActivity) activity).playerService;
	}
}
