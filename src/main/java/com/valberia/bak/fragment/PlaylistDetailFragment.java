/*
 * Shows one channel's videos page by page. initViews restores the channel from the arguments,
 * loadVideos fetches the first page on a worker thread and posts it to the UI thread, and when
 * scrolling stops at the bottom, loadMoreVideos asks for the next page. The footer row means more
 * may follow and is removed when a page comes back empty. Taps copy the loaded rows into a
 * playlist for PlayerService.
 */
package com.valberia.bak.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valberia.bak.MainActivity;
import com.valberia.bak.PlayerService;
import com.valberia.bak.R;
import com.valberia.bak.adapter.SearchAdapter;
import com.valberia.bak.entity.Channel;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.util.CryptoUtil;
import com.valberia.bak.util.YoutubeApi;

import java.util.ArrayList;
import java.util.List;

/**
 * The videos of one found channel, 20 a page, the next page loading when scrolling stops at the
 * end. A tapped video plays the loaded list from there; the row options are the search list's.
 */
public class PlaylistDetailFragment extends BaseFragment implements View.OnClickListener,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	/**
	 * Set by the one-argument constructor, but read again from the arguments in initViews, because
	 * the system re-creates the fragment with the empty constructor.
	 */
	private Channel channel;
	private ListAdapter adapter;
	private ListView listView;
	private List<VideoYoutube> videos;
	private FragmentTransactionHelper navigator;
	private ProgressBar progressBar;
	private View noVideoView;
	private View footerView;

	/**
	 * Holds back paging until the first page is shown, so scrolling before that asks for nothing.
	 */
	private boolean loaded = false;
	/**
	 * Written by onScroll and read when scrolling comes to rest.
	 */
	private boolean atListEnd = false;

	/**
	 * Used when the system re-creates the fragment; the channel then comes only from the
	 * arguments.
	 */
	public PlaylistDetailFragment() {
	}

	public PlaylistDetailFragment(Channel channel) {
		this.channel = channel;
		// Kept in the arguments, which a fragment re-created by the system gets back.
		Bundle args = new Bundle();
		args.putSerializable("channel", channel);
		setArguments(args);
	}

	@Override
	protected void initViews(View view) {
		if (activity.getPackageName().equals(CryptoUtil.decrypt("r8HA6YtR5kdUU/4ZlO4cMQ==")) == false)
			return;
		channel = (Channel) getArguments().getSerializable("channel");

		// The container this screen was added to.
		navigator = new FragmentTransactionHelper(getActivity(), getId());
		// The back button pops through navigator, so it closes this screen within the manager that
		// owns its container.
		view.findViewById(R.id.btnBack).setOnClickListener(this);
		((TextView) view.findViewById(R.id.tvTitle)).setText(channel.getTitle());
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		noVideoView = view.findViewById(R.id.layoutNoVideo);
		listView = (ListView) view.findViewById(R.id.listViewVideo);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		adapter = newAdapter();
		loadVideos();
	}

	private void loadVideos() {
		progressBar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Fetched off the UI thread; views and fields change only in the posted runnable.
				final List<VideoYoutube> page = YoutubeApi.getVideosByChannel(channel.getChannelId(), 1);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						videos = page;
						progressBar.setVisibility(View.GONE);
						setAdapterVideos(videos);
						loaded = true;
						// An empty first page shows the no-video view instead of rows.
						noVideoView.setVisibility(videos.size() > 0 ? View.GONE : View.VISIBLE);
						// Only a full first page can have a next one. The footer goes in before
						// setAdapter, which older ListView versions require.
						if (videos.size() >= 20) {
							footerView = LayoutInflater.from(activity).inflate(R.layout.layout_footer, null);
							listView.addFooterView(footerView);
						}
						listView.setAdapter(adapter);
					}
				});
			}
		}).start();
	}

	private void loadMoreVideos() {
		// Asked only while the footer shows, so an ended list asks no more.
		if (footerView == null || listView.getFooterViewsCount() == 0) {
			return;
		}
		// One past the rows already loaded. adapter is the SearchAdapter itself, so its count
		// leaves out the footer: with 20 videos loaded the value sent is 21.
		final int start = adapter.getCount() + 1;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<VideoYoutube> page = YoutubeApi.getVideosByChannel(channel.getChannelId(), start);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// An empty page ends the list: once the footer is removed, the guard above
						// stops every later request.
						if (page.size() > 0) {
							appendAdapterVideos(page);
						} else {
							listView.removeFooterView(footerView);
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalCount) {
		// True when the last visible row is the last row, footer included. For example, a first
		// visible row of 12 plus 9 visible rows equals a total of 21.
		atListEnd = firstVisibleItem + visibleItemCount == totalCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only when scrolling has stopped, so one fling to the end asks once, not on every scroll
		// frame.
		if (loaded && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && atListEnd) {
			loadMoreVideos();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int footerCount = listView.getFooterViewsCount();
		ArrayList<VideoYoutube> list = new ArrayList<VideoYoutube>();
		// Footer rows are left out so the list holds only videos. A tap on the footer gets a
		// position equal to the list size.
		for (int i = 0; i < parent.getCount() - footerCount; i++) {
			list.add((VideoYoutube) parent.getItemAtPosition(i));
		}
		play(list, position);
	}

	/**
	 * Plays list from position; the footer row's position is past the list and plays nothing.
	 */
	protected void play(ArrayList<VideoYoutube> list, int position) {
		if (getPlayerService() != null && position < list.size()) {
			getPlayerService().setPlaylist(list, position);
			((MainActivity) activity).selectTab(4);
		} else {
			Log.e("onItemClick()", "PlayTube------------> getService() == null");
		}
	}

	/** The list's adapter, fed by setAdapterVideos and appendAdapterVideos. */
	protected ListAdapter newAdapter() {
		return new SearchAdapter(activity);
	}

	protected void setAdapterVideos(List<VideoYoutube> videos) {
		((SearchAdapter) adapter).setVideos(videos);
	}

	protected void appendAdapterVideos(List<VideoYoutube> page) {
		((SearchAdapter) adapter).appendVideos(page);
	}

	private PlayerService getPlayerService() {
		return ((MainActivity) activity).playerService;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) {
			navigator.popBackStack();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_channel_detail;
	}
}
