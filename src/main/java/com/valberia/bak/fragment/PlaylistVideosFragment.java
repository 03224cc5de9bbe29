/*
 * Shows the videos of one saved Playlist from PlaylistVideoDao in a drag-sort list where rows can
 * be reordered or swiped away, under a header with the video count and total duration. Videos load
 * on a worker thread and are applied on the UI thread, where updateTotals refreshes the header. A
 * REFRESH_PLAYLIST_LOCAL broadcast reloads the list. Tapping a row or the header hands the videos
 * to PlayerService and selects tab 4.
 */
package com.valberia.bak.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.valberia.bak.MainActivity;
import com.valberia.bak.PlayerService;
import com.valberia.bak.R;
import com.valberia.bak.adapter.PlaylistVideoAdapter;
import com.valberia.bak.database.PlaylistVideoDao;
import com.valberia.bak.dragsortlistview.DragSortController;
import com.valberia.bak.dragsortlistview.DragSortListView;
import com.valberia.bak.entity.Playlist;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.util.CryptoUtil;
import com.valberia.bak.util.TimeFormatter;

import java.util.List;
import java.util.Random;

public class PlaylistVideosFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private Playlist playlist;

	private PlaylistVideoAdapter adapter;
	private DragSortListView listView;
	private PlaylistVideoDao videoDao;

	private TextView countText;
	private TextView timeText;

	private List<VideoYoutube> videos;

	public PlaylistVideosFragment() {
	}

	public PlaylistVideosFragment(Playlist playlist) {
		this.playlist = playlist;
		// Kept in the arguments, which a fragment re-created by the system gets back.
		Bundle args = new Bundle();
		args.putSerializable("playlist", playlist);
		setArguments(args);
	}

	@Override
	protected void initViews(View view) {
		if (activity.getPackageName().equals(CryptoUtil.decrypt("r8HA6YtR5kdUU/4ZlO4cMQ==")) == false)
			return;
		// Always read from the arguments, so an instance the system re-creates gets the same
		// playlist.
		playlist = (Playlist) getArguments().getSerializable("playlist");

		countText = (TextView) view.findViewById(R.id.tvCountSong);
		timeText = (TextView) view.findViewById(R.id.tvTotalTime);

		view.findViewById(R.id.layout_count_time).setOnClickListener(this);

		videoDao = new PlaylistVideoDao(activity);

		listView = (DragSortListView) view.findViewById(R.id.listViewVideo);
		adapter = new PlaylistVideoAdapter(activity, playlist);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// The controller is used both as the float view manager and as the touch listener, and
		// dragging starts from the view with id drag.
		DragSortController controller = new DragSortController(listView);
		controller.setDragHandleId(R.id.drag);
		controller.setRemoveEnabled(true);
		controller.setRemoveMode(2);
		controller.setDragInitMode(1);

		listView.setFloatViewManager(controller);
		listView.setOnTouchListener(controller);
		listView.setDragEnabled(true);

		listView.setDropListener(dropListener);
		listView.setRemoveListener(removeListener);

		loadVideos();
		registerReceiver();
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL");

		activity.registerReceiver(receiver, filter);
	}

	/**
	 * Called from initViews and from the receiver; each call replaces the videos field with a
	 * fresh read.
	 */
	private void loadVideos() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				videos = videoDao.getVideos(playlist);

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.setVideos(videos);

						updateTotals();
					}
				});
			}
		}).start();
	}

	/**
	 * Picks singular or plural: 1 gives "1 video" and 3 gives "3 videos"; a null or empty list
	 * shows "0 video" and a zero duration. Durations are summed, so 120 and 95 pass 215 to the
	 * formatter.
	 */
	private void updateTotals() {
		if (videos != null && videos.size() > 0) {
			if (videos.size() > 1) {
				countText.setText(videos.size() + " videos");
			} else {
				countText.setText(videos.size() + " video");
			}

			int totalDuration = 0;
			for (int i = 0; i < videos.size(); i++) {
				totalDuration += videos.get(i).getDuration();
			}

			timeText.setText(TimeFormatter.formatDuration(totalDuration));
		} else {
			countText.setText("0 video");

			timeText.setText(TimeFormatter.formatDuration(0));
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_video;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(receiver);
	}

	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {

		@Override
		public void drop(int from, int to) {
			// Dropping a row on its own place changes nothing.
			if (from != to) {
				adapter.moveVideo(from, to, playlist);
			}
		}
	};

	private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {

		@Override
		public void remove(int which) {
			// The header is recounted after the adapter removes the row.
			adapter.removeVideo(which, playlist);
			updateTotals();
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Copies every row in its current order, so a reordered list is played as shown.
		if (getPlayerService() != null) {
			java.util.ArrayList<VideoYoutube> list = new java.util.ArrayList<VideoYoutube>();
			for (int i = 0; i < parent.getCount(); i++) {
				list.add((VideoYoutube) parent.getItemAtPosition(i));
			}
			getPlayerService().setPlaylist(list, position);

			((MainActivity) activity).selectTab(4);
		} else {
			Log.e("onItemClick()", "PlayTube------------> getService() == null");
		}
	}

	private PlayerService getPlayerService() {
		return ((MainActivity) activity).playerService;
	}

	private Random random = new Random();

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_count_time) {

			if (getPlayerService() != null) {
				if (videos != null && videos.size() > 0) {
					// nextInt picks an index from 0 to size-1, so 5 videos give a start between 0
					// and 4; the list played is the videos field as last loaded.
					int position = random.nextInt(videos.size());

					getPlayerService().setPlaylist(videos, position);
					((MainActivity) activity).selectTab(4);
				}
			} else {
				Log.e("onItemClick()", "PlayTube------------> getService() == null");
			}
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Reloads from the database, so saves and removals made elsewhere show here.
			if (action.equals("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL")) {
				loadVideos();
				return;
			}
		}
	};
}
