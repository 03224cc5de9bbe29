package com.valberia.bak.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.valberia.bak.MainActivity;
import com.valberia.bak.PlayerService;
import com.valberia.bak.R;
import com.valberia.bak.adapter.FavoriteAdapter;
import com.valberia.bak.database.PlaylistVideoDao;
import com.valberia.bak.dragsortlistview.DragSortController;
import com.valberia.bak.dragsortlistview.DragSortListView;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.util.CryptoUtil;
import com.valberia.bak.util.TimeFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The favorites tab's screen: the favorites in their stored order, with their count and total
 * time. A row plays the list from there, the totals play it from a random video, and rows can be
 * dragged to a new place or out of the favorites.
 */
public class FavoriteFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private DragSortListView listView;
	private FavoriteAdapter adapter;
	private List<VideoYoutube> videos;
	private PlaylistVideoDao store;

	private FragmentTransactionHelper overlay;
	private AddToPlaylistFragment addFragment;
	private Random random = new Random();

	private TextView countText, durationText;

	@Override
	protected void initViews(View rootView) {
		if (activity.getPackageName().equals(CryptoUtil.decrypt("r8HA6YtR5kdUU/4ZlO4cMQ==")) == false)
			return;

		overlay = new FragmentTransactionHelper(getActivity(), R.id.fragment_root_favorite);
		countText = (TextView) rootView.findViewById(R.id.tvCountSong);
		durationText = (TextView) rootView.findViewById(R.id.tvTotalTime);
		rootView.findViewById(R.id.layout_count_time).setOnClickListener(this);
		store = new PlaylistVideoDao(activity);
		listView = (DragSortListView) rootView.findViewById(R.id.listViewVideo);
		listView.setOnItemClickListener(this);
		adapter = new FavoriteAdapter(activity);
		listView.setAdapter(adapter);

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
		filter.addAction("com.valberia.bak.action.BOOK_MARK");
		filter.addAction("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL");
		filter.addAction("com.valberia.bak.action.ADD_TO_PLAYLIST_FAVORITE");
		filter.addAction("com.valberia.bak.action.HIDE_FRAGMENT_ADD_TO_FAVORITE");
		activity.registerReceiver(receiver, filter);
	}

	private void loadVideos() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<VideoYoutube> favorites = store.getFavorites();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						videos = favorites;
						adapter.setVideos(videos);
						updateCountText();
					}
				});
			}
		}).start();
	}

	private void updateCountText() {
		int count = videos == null ? 0 : videos.size();
		countText.setText(count + (count > 1 ? " videos" : " video"));
		int duration = 0;
		for (int i = 0; i < count; i++) {
			duration += videos.get(i).getDuration();
		}
		durationText.setText(TimeFormatter.formatDuration(duration));
	}

	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				adapter.moveItem(from, to);
			}
		}
	};

	private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			store.removeFavorite(videos.get(which));
			adapter.removeItem(which);
			updateCountText();
			activity.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.valberia.bak.action.BOOK_MARK")
					|| action.equals("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL")) {
				loadVideos();
			} else if (action.equals("com.valberia.bak.action.ADD_TO_PLAYLIST_FAVORITE")) {
				VideoYoutube video = intent.getParcelableExtra("video");
				if (video != null) {
					addFragment = new AddToPlaylistFragment(video);
					overlay.addFragment(addFragment, true);
				}
			} else if (action.equals("com.valberia.bak.action.HIDE_FRAGMENT_ADD_TO_FAVORITE")) {
				// Pops only while the add-to-playlist overlay is showing.
				if (addFragment != null && addFragment.isVisible()) {
					overlay.popBackStack();
				}
			}
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_favorite;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(receiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (getPlayerService() != null) {
			ArrayList<VideoYoutube> list = new ArrayList<VideoYoutube>();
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

	/**
	 * Closes the add-to-playlist overlay and returns false; true when there was none.
	 */
	public boolean handleBackPressed() {
		if (addFragment != null && addFragment.isVisible()) {
			overlay.popBackStack();
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_count_time && getPlayerService() != null && videos != null
				&& videos.size() > 0) {
			getPlayerService().setPlaylist(videos, random.nextInt(videos.size()));
			((MainActivity) activity).selectTab(4);
		}
	}
}
