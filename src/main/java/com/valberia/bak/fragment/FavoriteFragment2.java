/*
 * Shows the stored history videos in a drag-sortable list where rows can be reordered or swiped
 * away, and hands them to the player service for playback. initViews wires the views and drag
 * controller, loads the list on a worker thread and registers a broadcast receiver with the host
 * activity; onDestroy unregisters it. The receiver reloads the list, opens or closes an
 * add-to-playlist overlay, or redraws rows. Tapping a row or the count area starts playback and
 * switches the host to tab 4.
 */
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
import com.valberia.bak.adapter.HistoryAdapter;
import com.valberia.bak.database.PlaylistVideoDao;
import com.valberia.bak.dragsortlistview.DragSortController;
import com.valberia.bak.dragsortlistview.DragSortListView;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.util.CryptoUtil;
import com.valberia.bak.util.TimeFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FavoriteFragment2 extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private DragSortListView listView;
	private HistoryAdapter adapter;
	/**
	 * Assigned on the worker thread in loadVideos, then handed to the adapter on the UI thread;
	 * remove and the shuffle click index into it.
	 */
	private List<VideoYoutube> videos;
	private PlaylistVideoDao store;

	/**
	 * Pushes and pops AddToPlaylistFragment inside the R.id.fragment_root_history container.
	 */
	private FragmentTransactionHelper overlay;

	private AddToPlaylistFragment addToPlaylistFragment;
	private Random random = new Random();

	private TextView countText, durationText;

	@Override
	protected void initViews(View rootView) {
		// Views are only set up when running under the expected package name
		if (activity.getPackageName().equals(CryptoUtil.decrypt("r8HA6YtR5kdUU/4ZlO4cMQ=="))) {

		// Only reached when the package name matches the decrypted value; otherwise every view
		// field here stays null and no receiver is registered.
		overlay = new FragmentTransactionHelper(getActivity(),
				R.id.fragment_root_history);
		countText = (TextView) rootView.findViewById(R.id.tvCountSong);
		durationText = (TextView) rootView.findViewById(R.id.tvTotalTime);
		rootView.findViewById(R.id.layout_count_time).setOnClickListener(this);
		store = new PlaylistVideoDao(activity);
		listView = (DragSortListView) rootView.findViewById(R.id.listViewVideo);
		listView.setOnItemClickListener(this);
		adapter = new HistoryAdapter(activity);
		listView.setAdapter(adapter);

		// The controller serves as both float view manager and touch listener, so drags start from
		// the R.id.drag handle and swipe-removal reaches removeListener.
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
	}

	/**
	 * Example: videos with durations 60, 120 and 30 give "3 videos" and formatDuration(210); one
	 * video gives "1 video"; a null or empty list gives "0 video" and formatDuration(0).
	 */
	private void updateCountText() {
		if (videos != null && videos.size() > 0) {
			if (videos.size() > 1)
				countText.setText(videos.size() + " videos");
			else
				countText.setText(videos.size() + " video");

			int duration = 0;
			for (int i = 0; i < videos.size(); i++) {
				duration += videos.get(i).getDuration();
			}
			durationText.setText(TimeFormatter.formatDuration(duration));
		} else {
			countText.setText("0 video");
			durationText.setText(TimeFormatter.formatDuration(0));
		}
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.valberia.bak.action.UPDATE_HISTORY");
		filter.addAction("com.valberia.bak.action.ADD_TO_PLAYLIST_HISTORY");
		filter.addAction("com.valberia.bak.action.HIDE_FRAGMENT_ADD_TO_FAVORITE");
		filter.addAction("com.valberia.bak.action.NOTIFY_ALL_VIDEO");

		activity.registerReceiver(updateReceiver, filter);
	}

	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {

		@Override
		public void drop(int from, int to) {
			// A drop back onto the same row leaves the adapter untouched.
			if (from == to) {
				return;
			}
			adapter.moveItem(from, to);
		}
	};

	private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {

		@Override
		public void remove(int which) {
			// The row leaves the store first, then the adapter, and the totals are recounted from
			// videos.
			store.removeHistory(videos.get(which));
			adapter.removeItem(which);
			updateCountText();
		}
	};

	private void loadVideos() {
		// The store read runs off the UI thread; adapter and text updates are posted back with
		// runOnUiThread because widgets must be touched on the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				videos = store.getHistory();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						adapter.setVideos(videos);
						updateCountText();
					}
				});
			}
		}).start();
	}

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.valberia.bak.action.UPDATE_HISTORY")) {
				loadVideos();

			} else if (action.equals("com.valberia.bak.action.ADD_TO_PLAYLIST_HISTORY")) {
				VideoYoutube video = intent.getParcelableExtra("video");
				if (video != null) {
					// A new overlay is made per broadcast and kept in the field so the hide action
					// and handleBackPressed can test whether it is visible.
					addToPlaylistFragment = new AddToPlaylistFragment(video);
					overlay.addFragment(addToPlaylistFragment, true);
				}
			} else if (action.equals("com.valberia.bak.action.HIDE_FRAGMENT_ADD_TO_FAVORITE")) {
				if (addToPlaylistFragment != null && addToPlaylistFragment.isVisible()) {
					if (overlay != null) {
						overlay.popBackStack();
					}
				}
			} else if(action.equalsIgnoreCase("com.valberia.bak.action.NOTIFY_ALL_VIDEO")){
				adapter.notifyDataSetChanged();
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
		// Pairs with registerReceiver in initViews, which used the same activity reference.
		activity.unregisterReceiver(updateReceiver);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (getPlayerService() != null) {
			// Rebuilds the list from the list view's current items in display order, so position
			// indexes the order the user sees after any drags.
			ArrayList<VideoYoutube> list = new ArrayList<VideoYoutube>();
			for (int i = 0; i < parent.getCount(); i++) {
				list.add((VideoYoutube) parent.getItemAtPosition(i));
			}
			getPlayerService().setPlaylist(list, position);
			((MainActivity) activity).selectTab(4);
		} else {
			Log.e("onItemClick()",
					"PlayTube------------> getService() == null");
		}
	}

	private PlayerService getPlayerService() {
		return ((MainActivity) activity).playerService;
	}

	/**
	 * Pops the visible add-to-playlist overlay and returns false; otherwise does nothing and
	 * returns true.
	 */
	public boolean handleBackPressed() {
		if (addToPlaylistFragment != null && addToPlaylistFragment.isVisible()) {
			overlay.popBackStack();
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_count_time:
			if (getPlayerService() != null) {
				if (videos != null && videos.size() > 0) {
					// Example: with 5 videos nextInt yields 0 to 4, and the whole videos list is
					// played from that index.
					int index = random.nextInt(videos.size());
					getPlayerService().setPlaylist(videos, index);
					((MainActivity) activity)
							.selectTab(4);
				}
				break;
			} else {
				Log.e("onItemClick()",
						"PlayTube------------> getService() == null");
			}
		}
	}

}
