/*
 * Shows the videos of one remote playlist item fetched through YoutubeApi, fetches further pages
 * when the list comes to rest at its end, and lets the user save those videos as a local playlist
 * or remove the one saved. initViews wires the views and starts the first load on a worker thread.
 * Each fetch posts its result back through runOnUiThread, where the adapter, the videos list and
 * the paging flags are changed. The add button calls addPlaylist or removePlaylist depending on
 * addMode, and clickEnabled blocks repeat taps until the worker or dialog finishes. A receiver
 * registered in initViews and unregistered in onDestroy redraws rows and opens or pops an
 * AddToPlaylistFragment.
 */
package com.valberia.bak.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valberia.bak.MainActivity;
import com.valberia.bak.PlayerService;
import com.valberia.bak.R;
import com.valberia.bak.adapter.SearchAdapter2;
import com.valberia.bak.database.PlaylistDao;
import com.valberia.bak.database.PlaylistVideoDao;
import com.valberia.bak.entity.Playlist;
import com.valberia.bak.entity.Playlist2;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.util.CryptoUtil;
import com.valberia.bak.util.Settings;
import com.valberia.bak.util.YoutubeApi;

import java.util.ArrayList;
import java.util.List;

public class PlaylistDetailFragment3 extends BaseFragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	private SearchAdapter2 adapter;
	private ListView listView;

	private PlaylistVideoDao videoDao;
	private PlaylistDao playlistDao;
	private Playlist playlist;

	private List<VideoYoutube> videos;
	private Playlist2 item;

	/**
	 * loaded turns true once the first page is applied; atListEnd is kept by onScroll; loadingMore
	 * keeps page requests to one at a time and stays true after an empty page.
	 */
	private boolean loaded = false;
	private boolean atListEnd = false;
	private boolean loadingMore = false;

	private FragmentTransactionHelper navigator;
	private ProgressBar progressBar;
	private InputMethodManager inputMethodManager;
	private View noVideoView;
	private View footerView;

	private Button addPlaylistButton;
	private String playlistName;
	/**
	 * True while the button reads "Add as Playlist"; createPlaylist sets it false and
	 * removePlaylist sets it back.
	 */
	private boolean addMode = true;

	/**
	 * Cleared when the button acts and set again by the worker callbacks or by a dialog button, so
	 * a second tap in between is ignored.
	 */
	private boolean clickEnabled = true;
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;
	private AddToPlaylistFragment addToPlaylistFragment;

	public PlaylistDetailFragment3() {
	}

	public PlaylistDetailFragment3(Playlist2 item) {
		this.item = item;
		playlistName = this.item.getTitle();
		// Kept in the arguments, which a fragment re-created by the system gets back.
		Bundle args = new Bundle();
		args.putSerializable("item", item);
		setArguments(args);
	}

	@Override
	protected void initViews(View view) {
		if (activity.getPackageName().equals(CryptoUtil.decrypt("r8HA6YtR5kdUU/4ZlO4cMQ==")) == false)
			return;
		// A fragment re-created by the system goes through the no-argument constructor, so the
		// item is read back from the arguments.
		if (item == null) {
			item = (Playlist2) getArguments().getSerializable("item");
			playlistName = item.getTitle();
		}

		inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		playlistDao = new PlaylistDao(activity);
		videoDao = new PlaylistVideoDao(activity);

		noVideoView = view.findViewById(R.id.layoutNoVideo);

		view.findViewById(R.id.playlist_fragment_back_button).setOnClickListener(this);
		addPlaylistButton = (Button) view.findViewById(R.id.playlist_fragment_add_playlist);
		addPlaylistButton.setOnClickListener(this);

		// The container it was added to: the playlist tab's, or the search tab's for a found
		// playlist.
		navigator = new FragmentTransactionHelper(getActivity(), getId());

		progressBar = (ProgressBar) view.findViewById(R.id.playlist_progressbar);
		listView = (ListView) view.findViewById(R.id.listViewVideo);
		adapter = new SearchAdapter2(activity);

		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		loadVideos();
		registerReceiver();
	}

	/**
	 * Listens for the three actions that onReceive handles.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.valberia.bak.action.NOTIFY_ALL_VIDEO");
		filter.addAction("com.valberia.bak.action.ADD_TO_PLAYLIST_TOP100");
		filter.addAction("com.valberia.bak.action.HIDE_FRAGMENT_ADD_TO_FAVORITE");

		activity.registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(receiver);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only redraws the rows from the adapter's current data.
			if (action.equalsIgnoreCase("com.valberia.bak.action.NOTIFY_ALL_VIDEO")) {
				adapter.notifyDataSetChanged();
				return;
			}

			if (action.equals("com.valberia.bak.action.ADD_TO_PLAYLIST_TOP100")) {
				VideoYoutube video = intent.getParcelableExtra("video");

				// With no "video" extra nothing is opened; otherwise the new fragment is pushed
				// onto the back stack and kept so the hide action can find it.
				if (video != null) {
					addToPlaylistFragment = new AddToPlaylistFragment(video);
					navigator.addFragment(addToPlaylistFragment, true);
				}
			}

			// Pops only while this fragment's own add fragment is on screen.
			if (action.equals("com.valberia.bak.action.HIDE_FRAGMENT_ADD_TO_FAVORITE")
					&& addToPlaylistFragment != null && addToPlaylistFragment.isVisible()) {
				navigator.popBackStack();
			}
		}
	};

	private void loadVideos() {
		hideKeyboard();

		// With an empty id nothing is fetched, loaded stays false, and scrolling never asks for
		// more pages.
		if (TextUtils.isEmpty(item.getId())) {
			return;
		}

		progressBar.setVisibility(View.VISIBLE);

		new Thread(new Runnable() {

			@Override
			public void run() {

				// Runs off the UI thread; page 1 may come back null, which the UI step shows as
				// the empty view.
				videos = YoutubeApi.getVideosByUser(item.getId(), 1);

				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						progressBar.setVisibility(View.GONE);
						adapter.setVideos(videos);
						loaded = true;

						if (videos != null && videos.size() > 0) {
							noVideoView.setVisibility(View.GONE);

							// The footer is added only when the first page holds at least 20
							// videos; with 15 there is none.
							if (videos.size() >= 20) {
								footerView = LayoutInflater.from(activity).inflate(R.layout.layout_footer, null);
								listView.addFooterView(footerView);
							}

						} else {
							noVideoView.setVisibility(View.VISIBLE);
						}

						// Set last, after any footer is added, which older ListView versions
						// require.
						listView.setAdapter(adapter);

					}
				});

			}
		}).start();
	}

	private void loadMoreVideos() {
		Log.e("loadMoreResults()", "PlayTube------------>loadMoreResults");
		hideKeyboard();
		loadingMore = true;
		// The start index is 1-based and follows what is already shown, read on the UI thread
		// that appends. With 20 loaded, the next request starts at 21.
		final int start = adapter.getCount() + 1;

		new Thread(new Runnable() {

			List<VideoYoutube> results = null;

			@Override
			public void run() {

				// Appends in place to the list the first load gave the adapter, then hands it over
				// again to refresh.
				results = YoutubeApi.getVideosByUser(item.getId(), start);

				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (results != null && results.size() > 0) {
							videos.addAll(results);
							adapter.setVideos(videos);
							loadingMore = false;

						} else {
							// An empty or failed page removes the footer, which marks the end of
							// the list; loadingMore stays set, so no further page is asked for.
							listView.removeFooterView(footerView);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Any exception is ignored, including the one thrown when no view has focus.
	 */
	private void hideKeyboard() {
		try {
			if (inputMethodManager.isActive()) {
				inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
			}
		} catch (Exception e) {

		}

	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_playlist_detail;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.playlist_fragment_back_button) {
			navigator.popBackStack();
			return;
		}

		// Acts only after the first page has arrived, since createPlaylist copies videos.
		if (v.getId() == R.id.playlist_fragment_add_playlist && videos != null && clickEnabled) {
			clickEnabled = false;

			if (addMode) {
				addPlaylist();
			} else {
				removePlaylist();
			}
			return;
		}
	}

	private void addPlaylist() {
		// Names must be unique: a new name typed in the name dialog comes back here, so a name
		// that also exists shows the exists dialog again.
		if (playlistDao.findByName(playlistName) == null) {
			createPlaylist();
			return;
		}

		showExistsDialog();
	}

	private void showExistsDialog() {
		dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setTitle(playlistName + " Playlist already exists");

		dialogBuilder.setPositiveButton("Create New", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				showNameDialog();

			}
		});

		dialogBuilder.setNegativeButton("Close", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (PlaylistDetailFragment3.this.dialog != null && PlaylistDetailFragment3.this.dialog.isShowing()) {
					PlaylistDetailFragment3.this.dialog.dismiss();
					clickEnabled = true;
				}
			}
		});

		// Only one dialog is on screen at a time, and the dialog field always refers to the newest
		// one, which the button handlers dismiss.
		if (this.dialog != null && this.dialog.isShowing()) {
			this.dialog.dismiss();
		}

		dialog = dialogBuilder.create();
		dialog.show();
	}

	private void showNameDialog() {
		dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setTitle("Enter new playlist name");
		dialogBuilder.setIcon(R.drawable.ic_tab_playlist_unselected);

		final EditText input = new EditText(activity);
		input.requestFocus();

		if (inputMethodManager != null) {
			// Forces the soft keyboard open for the name field.
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}

		dialogBuilder.setView(input);

		dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = input.getText().toString().trim();

				// The name is trimmed first, so "  " counts as empty: a toast is shown and the
				// button is enabled again.
				if (TextUtils.isEmpty(name)) {
					Toast.makeText(activity, "Fail! Playlist name is not null", Toast.LENGTH_SHORT).show();
					clickEnabled = true;
				} else {
					playlistName = name;
					addPlaylist();
				}

			}
		});

		dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (PlaylistDetailFragment3.this.dialog != null && PlaylistDetailFragment3.this.dialog.isShowing()) {
					PlaylistDetailFragment3.this.dialog.dismiss();
					clickEnabled = true;
				}

			}
		});

		if (this.dialog != null && this.dialog.isShowing()) {
			this.dialog.dismiss();
		}

		dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Deletes the playlist this fragment saved through createPlaylist; if none was saved here,
	 * only the count and broadcasts follow.
	 */
	private void removePlaylist() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (playlist != null) {
					playlistDao.delete(playlist);
				}

				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The count never goes below zero: 0 stays 0 and 3 becomes 2.
						Settings.setNewPlaylistCount(activity, Math.max(0, Settings.getNewPlaylistCount(activity) - 1));
						activity.sendBroadcast(new Intent("com.valberia.bak.action.UPDATE_TEXT_COUNT"));

						activity.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
						Toast.makeText(activity, "Remove playlist: " + playlistName, Toast.LENGTH_SHORT).show();

						setAddMode(true);

						clickEnabled = true;
					}
				});
			}
		}).start();
	}

	/**
	 * Inserts the playlist row, links the copied videos to it, then flips the button to remove
	 * mode.
	 */
	private void createPlaylist() {
		// A copy, taken on the UI thread, so a page appended meanwhile cannot change the list
		// that the worker thread saves.
		final List<VideoYoutube> toSave = new ArrayList<VideoYoutube>(videos);
		new Thread(new Runnable() {

			@Override
			public void run() {
				playlist = new Playlist();
				playlist.setName(playlistName);

				// The id returned by insert is stored so that addVideos and a later delete refer
				// to the saved row.
				playlist.setId(playlistDao.insert(playlist));
				videoDao.addVideos(toSave, playlist); // add
												// playlist-video-map

				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// PlaylistVideosFragment reloads its list on this action.
						activity.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));

						Toast.makeText(activity, "This Playlist added as: " + playlistName, Toast.LENGTH_SHORT).show();
						setAddMode(false);

						clickEnabled = true;
					}
				});
			}
		}).start();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalCount) {
		// The end is reached when the last visible row is the last row, footer included: first 10
		// plus 8 visible equals a total of 18.
		if ((firstVisibleItem + visibleItemCount) == totalCount) {
			atListEnd = true;
		} else {
			atListEnd = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Paging waits for the first load and fires only when scrolling settles at the end, one
		// page at a time.
		if (loaded && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && atListEnd && !loadingMore) {
			loadMoreVideos();
		}
	}

	/**
	 * Footer positions are ignored; the rows before the footer are copied in order and played from
	 * the tapped position, then tab 4 is selected.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int footerCount = listView.getFooterViewsCount();

		if (getPlayerService() != null && position < parent.getCount() - footerCount) {
			ArrayList<VideoYoutube> list = new ArrayList<VideoYoutube>();
			for (int i = 0; i < parent.getCount() - footerCount; i++) {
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
	 * Reads addPlaylistButton, so it works only after initViews; add mode also resets the name to
	 * the item's title, dropping any name typed earlier.
	 */
	public void setAddMode(boolean addMode) {
		this.addMode = addMode;

		if (addMode) {
			addPlaylistButton.setText("Add as Playlist");
			playlistName = item.getTitle();// default value
		} else {
			addPlaylistButton.setText("Remove Playlist");
		}

	}
}
