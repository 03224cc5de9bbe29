package com.valberia.bak.fragment;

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
import com.valberia.bak.util.CryptoUtil;
import com.valberia.bak.util.YoutubeApi;

import java.util.List;

/**
 * Lists playlist search results for one keyword, pages them in on scroll, and opens a
 * PlaylistDetailFragment3 for a tapped row.
 */
public class Top100Fragment extends BaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	private String searchKeyword;
	private List<Playlist2> items;
	private PlaylistAdapter3 adapter;
	private ListView listView;
	private boolean loaded = false;
	private boolean atListEnd = false;
	private boolean loadingMore = false;
	private FragmentTransactionHelper navigator;
	private ProgressBar progressBar;

	private PlaylistDetailFragment3 detailFragment;

	public Top100Fragment() {
	}

	public Top100Fragment(String keyword) {
		// Appends a fixed suffix to the keyword. Every page request reuses this query, which the
		// arguments keep for a fragment re-created by the system.
		this.searchKeyword = keyword + " playlist 2014";
		Bundle args = new Bundle();
		args.putString("searchKeyword", searchKeyword);
		setArguments(args);
	}

	@Override
	protected void initViews(View root) {
		if (activity.getPackageName().equals(CryptoUtil.decrypt("r8HA6YtR5kdUU/4ZlO4cMQ==")) == false)
			return;
		searchKeyword = getArguments().getString("searchKeyword");
		
		navigator = new FragmentTransactionHelper(getActivity(), R.id.fragment_root_playlist);

		progressBar = (ProgressBar) root.findViewById(R.id.progressBar);

		adapter = new PlaylistAdapter3(activity);
		// items is still null here. The real list arrives in loadTop100.
		adapter.setPlaylists(items);

		listView = (ListView) root.findViewById(R.id.listView);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);

		loadTop100();
	}

	private void loadTop100() {
		progressBar.setVisibility(View.VISIBLE);

		new Thread(new Runnable() {

			@Override
			public void run() {

				items = YoutubeApi.getPlaylists(searchKeyword, 1);
				
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						adapter.setPlaylists(items);
						progressBar.setVisibility(View.GONE);
						loaded = true;

						// The footer is always added, before setAdapter. loadMore never removes
						// it; paging is asked for at an idle stop at the end until a page comes
						// back empty.
						View footer = LayoutInflater.from(activity).inflate(R.layout.layout_footer, null);
						listView.addFooterView(footer);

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
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalCount) {
		if ((firstVisibleItem + visibleItemCount) == totalCount) {
			atListEnd = true;
		} else {
			atListEnd = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// One page request at a time.
		if (loaded && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && atListEnd && !loadingMore) {
			loadMore();
		}
	}

	private void loadMore() {
		loadingMore = true;
		// 1-based start after the rows already shown, read on the UI thread that appends them.
		// With 20 playlists, the next request starts at 21.
		final int start = adapter.getCount() + 1;

		new Thread(new Runnable() {

			private List<Playlist2> results = null;

			@Override
			public void run() {

				results = YoutubeApi.getPlaylists(searchKeyword, start);

				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						adapter.appendPlaylists(results);
						// An empty or failed page ends the list: loadingMore stays set, so no
						// further page is asked for.
						if (results != null && results.size() > 0) {
							loadingMore = false;
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int footerCount = listView.getFooterViewsCount();

		// Taps on the footer row are ignored.
		if (position < parent.getCount() - footerCount) {
			Playlist2 item = (Playlist2) parent.getItemAtPosition(position);

			if (item != null) {
				detailFragment = new PlaylistDetailFragment3(item);

				navigator.addFragment(detailFragment, true);
			}
		}

	}
}
