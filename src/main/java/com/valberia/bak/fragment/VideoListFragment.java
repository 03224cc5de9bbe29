/*
 * Shared body of the stored-video screens. initViews builds a drag-sort list with the subclass's
 * adapter, loads it through readVideos on a worker thread and registers one receiver whose actions
 * go to onAction. Drops and removals go through the two listeners to the subclass's adapter hooks;
 * a removal also deletes the video from the store and broadcasts REFRESH_PLAYLIST_LOCAL. The
 * count, the total time, the removal lookup and the random play all read the videos field, which
 * changes only on the UI thread.
 */
package com.valberia.bak.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valberia.bak.R;
import com.valberia.bak.database.PlaylistVideoDao;
import com.valberia.bak.dragsortlistview.DragSortController;
import com.valberia.bak.dragsortlistview.DragSortListView;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.util.CryptoUtil;
import com.valberia.bak.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A tab's screen of stored videos in their stored order, with their count and total time. A row
 * plays the list from there, the totals play it from a random video, and rows can be dragged to a
 * new place or out of the list. A subclass says where the list comes from, feeds its adapter and
 * plays.
 */
public abstract class VideoListFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private DragSortListView listView;
	private List<VideoYoutube> videos;
	private PlaylistVideoDao store;

	/**
	 * Adds and pops the add-to-playlist overlay in overlayContainerId.
	 */
	private FragmentTransactionHelper overlay;
	/**
	 * Remembered so the hide action and back pop only while this overlay is showing.
	 */
	private AddToPlaylistFragment addToPlaylistFragment;
	private Random random = new Random();

	private TextView countText, durationText;

	private final int overlayContainerId;
	private final String addToPlaylistAction;
	private final List<String> reloadActions;

	/**
	 * The add-to-playlist overlay goes into overlayContainerId when addToPlaylistAction comes
	 * with a "video" extra; reloadActions reload the list.
	 */
	protected VideoListFragment(int overlayContainerId, String addToPlaylistAction,
			String... reloadActions) {
		this.overlayContainerId = overlayContainerId;
		this.addToPlaylistAction = addToPlaylistAction;
		// Fixed at construction; both newFilter and onAction read it.
		this.reloadActions = Arrays.asList(reloadActions);
	}

	/** The list as stored; runs off the UI thread. */
	protected abstract List<VideoYoutube> readVideos(PlaylistVideoDao store);

	/**
	 * Called on the UI thread from the remove listener, before the row leaves the adapter.
	 */
	protected abstract void deleteVideo(PlaylistVideoDao store, VideoYoutube video);

	/** The list's adapter, fed by setAdapterVideos, moveAdapterItem and removeAdapterItem. */
	protected abstract ListAdapter newAdapter();

	protected abstract void setAdapterVideos(List<VideoYoutube> videos);

	protected abstract void moveAdapterItem(int from, int to);

	protected abstract void removeAdapterItem(int which);

	protected abstract void play(ArrayList<VideoYoutube> list, int position);

	@Override
	protected void initViews(View rootView) {
		if (activity.getPackageName().equals(CryptoUtil.decrypt("r8HA6YtR5kdUU/4ZlO4cMQ==")) == false)
			return;

		overlay = new FragmentTransactionHelper(getActivity(), overlayContainerId);
		countText = (TextView) rootView.findViewById(R.id.tvCountSong);
		durationText = (TextView) rootView.findViewById(R.id.tvTotalTime);
		rootView.findViewById(R.id.layout_count_time).setOnClickListener(this);
		store = new PlaylistVideoDao(activity);
		listView = (DragSortListView) rootView.findViewById(R.id.listViewVideo);
		listView.setOnItemClickListener(this);
		// The adapter is set before loadVideos so setAdapterVideos has one to feed.
		listView.setAdapter(newAdapter());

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
		// Registered last, after store and overlay exist, because onAction uses them.
		activity.registerReceiver(receiver, newFilter());
	}

	/** The actions the receiver hears; onAction handles each. */
	protected IntentFilter newFilter() {
		IntentFilter filter = new IntentFilter();
		for (String action : reloadActions) {
			filter.addAction(action);
		}
		filter.addAction(addToPlaylistAction);
		filter.addAction("com.valberia.bak.action.HIDE_FRAGMENT_ADD_TO_FAVORITE");
		return filter;
	}

	private void loadVideos() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// readVideos runs off the UI thread; videos, the adapter and the texts change only
				// in the posted runnable.
				final List<VideoYoutube> stored = readVideos(store);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						videos = stored;
						setAdapterVideos(videos);
						updateCountText();
					}
				});
			}
		}).start();
	}

	private void updateCountText() {
		int count = videos == null ? 0 : videos.size();
		// Singular for 0 and 1: 0 gives "0 video" and 3 gives "3 videos".
		countText.setText(count + (count > 1 ? " videos" : " video"));
		int duration = 0;
		for (int i = 0; i < count; i++) {
			// Durations are summed as an int, then formatted by TimeFormatter.formatDuration.
			duration += videos.get(i).getDuration();
		}
		durationText.setText(TimeFormatter.formatDuration(duration));
	}

	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// A drop back on its own place changes nothing and is skipped.
			if (from != to) {
				moveAdapterItem(from, to);
			}
		}
	};

	private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			// The video is looked up before its row is removed, while which still points at it.
			deleteVideo(store, videos.get(which));
			removeAdapterItem(which);
			updateCountText();
			// Tells other screens the stored lists changed. PlaylistFragment reloads its
			// playlists, and a subclass that lists this action among reloadActions, as
			// FavoriteFragment does, reloads itself.
			activity.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onAction(intent.getAction(), intent);
		}
	};

	protected void onAction(String action, Intent intent) {
		// Reload actions are checked first, so an action given both as a reload and as the
		// add-to-playlist action only reloads.
		if (reloadActions.contains(action)) {
			loadVideos();
		} else if (action.equals(addToPlaylistAction)) {
			VideoYoutube video = intent.getParcelableExtra("video");
			// Without a "video" extra, nothing opens.
			if (video != null) {
				addToPlaylistFragment = new AddToPlaylistFragment(video);
				overlay.addFragment(addToPlaylistFragment, true);
			}
		} else if (action.equals("com.valberia.bak.action.HIDE_FRAGMENT_ADD_TO_FAVORITE")) {
			// Pops only while the add-to-playlist overlay is showing.
			if (addToPlaylistFragment != null && addToPlaylistFragment.isVisible()) {
				overlay.popBackStack();
			}
		}
	}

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
		ArrayList<VideoYoutube> list = new ArrayList<VideoYoutube>();
		// Every row is copied, so position indexes the new list directly and play gets its own
		// list.
		for (int i = 0; i < parent.getCount(); i++) {
			list.add((VideoYoutube) parent.getItemAtPosition(i));
		}
		play(list, position);
	}

	@Override
	public void onClick(View v) {
		// The size check matters because Random.nextInt(0) throws; with 5 videos the start is 0 to
		// 4.
		if (v.getId() == R.id.layout_count_time && videos != null && videos.size() > 0) {
			play(new ArrayList<VideoYoutube>(videos), random.nextInt(videos.size()));
		}
	}

	/**
	 * Closes the add-to-playlist overlay and returns false; true when there was none.
	 */
	public boolean handleBackPressed() {
		if (addToPlaylistFragment != null && addToPlaylistFragment.isVisible()) {
			overlay.popBackStack();
			return false;
		}
		return true;
	}
}
