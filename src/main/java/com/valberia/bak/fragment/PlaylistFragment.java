/*
 * Lists the saved playlists and the chart keywords. A tap opens the matching screen over this one
 * in the playlist tab's container, and handleBackPressed closes it again. Saved playlists are read
 * on a worker thread and reloaded on every REFRESH_PLAYLIST_LOCAL broadcast, with the receiver
 * kept from initViews to onDestroy. playlists and the adapter's names are replaced together on the
 * UI thread, so a row's position indexes playlists.
 */
package com.valberia.bak.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valberia.bak.R;
import com.valberia.bak.database.PlaylistDao;
import com.valberia.bak.entity.Playlist;
import com.valberia.bak.util.CryptoUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlists tab's first screen: the saved playlists (a tap opens newPlaylistScreen, here
 * PlaylistVideosFragment) and the chart keywords (a tap opens newChartScreen, here Top100Fragment).
 */
public class PlaylistFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private ListView playlistList, chartList;
	private ArrayAdapter<String> playlistAdapter;
	/**
	 * Starts empty and is replaced by each load, in the same order as the adapter's names.
	 */
	private List<Playlist> playlists = new ArrayList<Playlist>();
	private PlaylistDao playlistDao;
	private FragmentTransactionHelper navigator;

	/**
	 * The last screens opened, kept only so handleBackPressed can tell whether one of them is
	 * showing.
	 */
	private BaseFragment videosFragment;
	private BaseFragment top100Fragment;

	@Override
	protected void initViews(View view) {
		if (activity.getPackageName().equals(CryptoUtil.decrypt("r8HA6YtR5kdUU/4ZlO4cMQ==")) == false)
			return;

		// The playlist root's container, so these screens go into that root's child manager and
		// stay on this tab.
		navigator = new FragmentTransactionHelper(getActivity(), R.id.fragment_root_playlist);
		playlistDao = new PlaylistDao(activity);

		chartList = (ListView) view.findViewById(R.id.listViewChart);
		// The keywords come from a fixed string array, so the chart list needs no loading.
		chartList.setAdapter(new ArrayAdapter<String>(activity, R.layout.item_keyword, R.id.tvKeyword,
				getResources().getStringArray(R.array.chart_keywords)));
		chartList.setOnItemClickListener(this);

		playlistList = (ListView) view.findViewById(R.id.listViewPlaylist);
		playlistAdapter = new ArrayAdapter<String>(activity, R.layout.item_keyword, R.id.tvKeyword);
		playlistList.setAdapter(playlistAdapter);
		playlistList.setOnItemClickListener(this);

		loadPlaylists();
		registerReceiver();
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		// Sent whenever a playlist is made, removed or gets a video.
		filter.addAction("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL");
		activity.registerReceiver(receiver, filter);
	}

	private void loadPlaylists() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Playlist> saved = playlistDao.getAll();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						playlists = saved;
						// Cleared first so a reload does not add duplicates of rows already shown.
						playlistAdapter.clear();
						for (Playlist playlist : saved) {
							playlistAdapter.add(playlist.getName());
						}
					}
				});
			}
		}).start();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadPlaylists();
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == playlistList) {
			videosFragment = newPlaylistScreen(playlists.get(position));
			// Put on the back stack so handleBackPressed can pop it.
			navigator.addFragment(videosFragment, true);
		} else {
			// The keyword is read from the adapter row, because the chart list has no backing
			// list.
			top100Fragment = newChartScreen((String) parent.getItemAtPosition(position));
			navigator.addFragment(top100Fragment, true);
		}
	}

	/**
	 * Overridable hooks that choose the screen a tap opens.
	 */
	protected BaseFragment newPlaylistScreen(Playlist playlist) {
		return new PlaylistVideosFragment(playlist);
	}

	protected BaseFragment newChartScreen(String keyword) {
		return new Top100Fragment(keyword);
	}

	/**
	 * Everything above this screen was opened from it, so while one of its screens shows, back
	 * closes the top one and returns false; true when nothing was open.
	 */
	public boolean handleBackPressed() {
		if ((videosFragment != null && videosFragment.isVisible())
				|| (top100Fragment != null && top100Fragment.isVisible())) {
			navigator.popBackStack();
			return false;
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(receiver);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_playlist;
	}
}
