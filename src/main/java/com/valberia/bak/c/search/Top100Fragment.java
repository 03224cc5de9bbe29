/*
 * Lists the playlists that a search for the label finds, one page at a time, and opens
 * PlaylistDetailFragment3 in the playlist root container when one is tapped. loadTop100 fetches
 * the first page on a worker thread, then adds a footer and attaches the adapter on the UI thread.
 * onScroll records whether the last row is visible, and when scrolling stops there,
 * onScrollStateChanged calls loadMoreTop100, gated by the loaded and loadingMore flags.
 */
package com.valberia.bak.c.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.valberia.bak.R;
import com.valberia.bak.adapter.PlaylistAdapter3;
import com.valberia.bak.entity.Playlist2;
import com.valberia.bak.fragment.BaseFragment;
import com.valberia.bak.fragment.FragmentTransactionHelper;
import com.valberia.bak.util.CryptoUtil;
import com.valberia.bak.util.YoutubeApi;

import java.util.List;

public class Top100Fragment extends BaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	private ProgressBar progressBar;
	private ListView listView;
	private PlaylistAdapter3 adapter;
	/**
	 * The search query, rebuilt from the arguments in initViews.
	 */
	private String chartName;
	private List<Playlist2> top100Items;
	private FragmentTransactionHelper navigator;
	/**
	 * Set once the first page is shown; paging is ignored before that.
	 */
	private boolean loaded = false;
	private boolean atBottom = false;
	/**
	 * True while a page request runs, and stays true after an empty or failed page, which stops
	 * further paging.
	 */
	private boolean loadingMore = false;
	private PlaylistDetailFragment3 detailFragment;
	
	/**
	 * Used when the system re-creates the fragment; initViews reads the query back from the
	 * arguments.
	 */
	public Top100Fragment() {
	}

	public Top100Fragment(String label) {
		// The search query is the label followed by a fixed suffix. It is kept in the arguments,
		// which a fragment re-created by the system gets back.
		this.chartName = label + " playlist 2014";
		Bundle args = new Bundle();
		args.putString("chartName", chartName);
		setArguments(args);
	}

	@Override
	protected void initViews(View view) {
		
    	// Setup stops here unless the app's package name equals the decrypted value, and then
    	// nothing below runs.
    	if(!activity.getPackageName().equals(CryptoUtil.decrypt("r8HA6YtR5kdUU/4ZlO4cMQ=="))){return;}
		chartName = getArguments().getString("chartName");
		navigator = new FragmentTransactionHelper(getActivity(),
				R.id.fragment_root_playlist);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		adapter = new PlaylistAdapter3(activity); 
		// On first setup the list is still null; the real list reaches the adapter after the first
		// load.
		adapter.setPlaylists(top100Items);
		listView = (ListView) view.findViewById(R.id.listView);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		loadTop100();
	}

	private void loadTop100() {
		progressBar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Asks for the page that starts at index 1; the field is written here and read in
				// the UI runnable posted after it.
				top100Items = YoutubeApi.getPlaylists(chartName, 1);
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						adapter.setPlaylists(top100Items);
						progressBar.setVisibility(View.GONE);
						loaded = true;
						// The footer is always added, before setAdapter as older ListView versions
						// require, and it stays even after paging ends.
						listView.addFooterView(LayoutInflater.from(activity).inflate(R.layout.layout_footer, null));
						listView.setAdapter(adapter);
					}
				});
			}
		}).start();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_top100;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			atBottom = true;
		} else {
			atBottom = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (loaded) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// One page request at a time.
				if (atBottom && !loadingMore) {
					loadMoreTop100();
				}
			}
		}
	}

	private void loadMoreTop100() {
		loadingMore = true;
		// The start index is read here, on the UI thread, where pages are appended.
		final int start = adapter.getCount() + 1;
		new Thread(new Runnable() {
			List<Playlist2> moreItems = null;
			@Override
			public void run() {
				moreItems = YoutubeApi.getPlaylists(chartName,
						start);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The page is handed to the adapter even when it is null or empty; only a
						// non-empty page lets paging go on.
						adapter.appendPlaylists(moreItems);
						// An empty or failed page ends the list: loadingMore stays set, so no
						// further page is asked for.
						if (moreItems != null && moreItems.size() > 0) {
							loadingMore = false;
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		int viewCount = listView.getFooterViewsCount();
		// Footer rows are skipped: with 20 playlists and the footer the count is 21, so a tap at
		// position 20 does nothing.
		if (position < parent.getCount() - viewCount) {
			Playlist2 info = (Playlist2) parent.getItemAtPosition(position);
			if (info != null) {
				// The tapped playlist opens in a new detail fragment that is kept in the
				// detailFragment field.
				detailFragment = new PlaylistDetailFragment3(info);
				navigator.addFragment(detailFragment, true);
			}
		}
	}
}
