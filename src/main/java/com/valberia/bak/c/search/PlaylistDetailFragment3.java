/*
 * Shows the videos of one Playlist2 source, loaded page by page from YoutubeApi on worker threads,
 * and lets the user save them as a local playlist or delete that saved playlist. initViews reads
 * the source, wires the views, starts the first load and registers a receiver that onDestroy
 * unregisters. For paging, onScroll records whether the last row is visible, and
 * onScrollStateChanged then calls loadMoreVideos, gated by the loaded and loadingMore flags. The
 * add button runs savePlaylist or removePlaylist according to addMode, and clickEnabled blocks
 * further taps until a dialog is closed or the background work has finished.
 */
package com.valberia.bak.c.search;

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

import com.valberia.bak.MainActivityNoStream;
import com.valberia.bak.R;
import com.valberia.bak.adapter.playlist.Top100VideoAdapter;
import com.valberia.bak.database.PlaylistDao;
import com.valberia.bak.database.PlaylistVideoDao;
import com.valberia.bak.entity.Playlist;
import com.valberia.bak.entity.Playlist2;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.fragment.AddToPlaylistFragment;
import com.valberia.bak.fragment.BaseFragment;
import com.valberia.bak.fragment.FragmentTransactionHelper;
import com.valberia.bak.util.CryptoUtil;
import com.valberia.bak.util.Settings;
import com.valberia.bak.util.YoutubeApi;

import java.util.ArrayList;
import java.util.List;

public class PlaylistDetailFragment3 extends BaseFragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	private InputMethodManager inputMethodManager;
	private ListView videoListView;
	private FragmentTransactionHelper navigator;
	/**
	 * Added only when the first page has at least 20 videos, and removed when a later page comes
	 * back empty or failed.
	 */
	private View footerView; 
	
	private Top100VideoAdapter adapter;
	private ProgressBar progressBar;
	private Button addPlaylistButton;
	/**
	 * Set by the first load's worker thread and later appended to on the UI thread; while it is
	 * null the add button does nothing.
	 */
	private List<VideoYoutube> videos;
	/**
	 * Set once the first page is shown; scroll-driven paging is ignored before that.
	 */
	private boolean loaded = false;
	private boolean atBottom = false;
	/**
	 * True while a page request runs, and stays true after a page comes back empty, which stops
	 * further paging.
	 */
	private boolean loadingMore = false;
	
	private PlaylistDao playlistDao;
	private PlaylistVideoDao playlistVideoDao;
	/**
	 * The row written by createPlaylist and deleted by removePlaylist; null until a save happens
	 * in this fragment.
	 */
	private Playlist playlist;
	private String playlistName;
	/**
	 * True makes the add button save the videos; createPlaylist sets it false so the next tap
	 * removes them.
	 */
	private boolean addMode = true;
	private AlertDialog.Builder dialogBuilder;
	/**
	 * At most one dialog is kept here; showing a new one first dismisses any that is still on
	 * screen.
	 */
	private AlertDialog dialog;
	/**
	 * Cleared when the add button starts an action and set again by the save, the removal, a blank
	 * name or a dialog's cancel button, so a second tap cannot start a second action meanwhile.
	 */
	private boolean clickEnabled = true;
	/**
	 * The last fragment opened through ADD_TO_PLAYLIST_TOP100; HIDE_FRAGMENT_ADD_TO_FAVORITE pops
	 * the back stack only while it is visible.
	 */
	private AddToPlaylistFragment addToPlaylistFragment;
	private Playlist2 sourceInfo;
	/**
	 * Used when the system re-creates the fragment; initViews then reads the source back from the
	 * arguments.
	 */
	public PlaylistDetailFragment3() {

	}
	/**
	 * The playlist name starts as the source's name. A rename in the name dialog replaces it until
	 * setAddMode(true) restores it. The source is kept in the arguments, which a fragment
	 * re-created by the system gets back.
	 */
	public PlaylistDetailFragment3(Playlist2 sourceInfo) {
		this.sourceInfo = sourceInfo;
		playlistName = sourceInfo.getTitle();
		Bundle args = new Bundle();
		args.putSerializable("sourceInfo", sourceInfo);
		setArguments(args);
	}
	
	/**
	 * Shown when the first page is null or empty, and hidden otherwise.
	 */
	private View noVideoLayout;

	@Override
	protected void initViews(View view) {
		
    	// Setup stops here unless the app's package name equals the decrypted value, and then
    	// nothing below runs, not even the first load or the receiver registration.
    	if(!activity.getPackageName().equals(CryptoUtil.decrypt("r8HA6YtR5kdUU/4ZlO4cMQ=="))){return;}
		// Null only when the no-argument constructor was used, so the source comes from the
		// arguments.
		if (sourceInfo == null) {
			sourceInfo = (Playlist2) getArguments().getSerializable("sourceInfo");
			playlistName = sourceInfo.getTitle();
		}
		inputMethodManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		playlistDao = new PlaylistDao(activity);
		playlistVideoDao = new PlaylistVideoDao(activity);
		noVideoLayout = view.findViewById(R.id.layoutNoVideo);
		view.findViewById(R.id.playlist_fragment_back_button)
				.setOnClickListener(this);
		addPlaylistButton = (Button) view
				.findViewById(R.id.playlist_fragment_add_playlist);
		addPlaylistButton.setOnClickListener(this);
		// The container it was added to: the playlist tab's, or the search tab's for a found
		// playlist.
		navigator = new FragmentTransactionHelper(getActivity(), getId());
		progressBar = (ProgressBar) view.findViewById(R.id.playlist_progressbar);
		videoListView = (ListView) view.findViewById(R.id.listViewVideo);
		adapter = new Top100VideoAdapter(activity);
		videoListView.setOnItemClickListener(this);
		videoListView.setOnScrollListener(this);
		// The load runs before the receiver is registered; broadcasts that arrive before the
		// adapter is attached only touch the adapter and the navigator, which both already exist
		// here.
		loadVideos();
		listenForBroadcasts();
	}
	
	private void listenForBroadcasts() {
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

	/**
	 * Does nothing when the source id is empty, which leaves the spinner hidden and the list
	 * without an adapter. Otherwise it asks for the page that starts at index 1.
	 */
	private void loadVideos() {
		hideKeyboard();
		if(!TextUtils.isEmpty(sourceInfo.getId())) {
			progressBar.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// The field is written on the worker thread and only read in the UI runnable
					// posted after it.
					videos = YoutubeApi.getVideosByUser(sourceInfo.getId(), 1);
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							progressBar.setVisibility(View.GONE);
							adapter.setVideos(videos);
							loaded = true;
							if (videos != null && videos.size() > 0) {
								noVideoLayout.setVisibility(View.GONE);
								// With 20 or more videos a footer row goes under the list; with 19
								// or fewer none is added.
								if (videos.size() >= 20) {
									footerView = LayoutInflater.from(activity)
											.inflate(R.layout.layout_footer, null);
									videoListView.addFooterView(footerView);
								}
							} else {
								noVideoLayout.setVisibility(View.VISIBLE);
							}
							// The adapter is set only after any footer is added, since older
							// ListView versions accept footers only before setAdapter.
							videoListView.setAdapter(adapter);
						}
					});
				}
			}).start();
		}
	}
	
	private void loadMoreVideos() {
		Log.e("loadMoreResults()", "PlayTube------------>loadMoreResults");
		hideKeyboard();
		loadingMore = true;
		// Starts one past what is already shown, read on the UI thread that appends. With 20
		// videos loaded, this asks from index 21.
		final int start = adapter.getCount() + 1;
		new Thread(new Runnable() {
			List<VideoYoutube> moreVideos = null;
			@Override
			public void run() {
				moreVideos = YoutubeApi.getVideosByUser(sourceInfo.getId(), 
						start);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// An empty or failed page ends the list: loadingMore stays set, so no
						// further page is asked for.
						if(moreVideos != null && moreVideos.size() > 0){
							// Appends to the same list the first load created and hands it to the
							// adapter again so the new rows appear; createPlaylist copies this
							// list for that reason.
							videos.addAll(moreVideos);
							adapter.setVideos(videos);
							loadingMore = false;
						}else{
							videoListView.removeFooterView(footerView);
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Hides the soft keyboard from the focused window before a load starts.
	 */
	private void hideKeyboard() {
		try {
			if (inputMethodManager.isActive()) {
				inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
			}
		} catch (Exception e) {
			// ignored: there may be no focused view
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
		} else if (v.getId() == R.id.playlist_fragment_add_playlist) {
			// Ignored until the first load has set videos, and while an earlier save, removal or
			// dialog is still pending.
			if(videos != null && clickEnabled) {
				clickEnabled = false;
				if (addMode) {
					savePlaylist();
				} else {
					removePlaylist();
				}
			}
		}
	}
	
	/**
	 * Creates the playlist when no saved one has this name, and otherwise asks the user. A name
	 * typed in showNameDialog comes back here, so it is checked again: if the user types a name
	 * that is already taken, the exists dialog shows again.
	 */
	private void savePlaylist() {
		if (playlistDao.findByName(playlistName) == null) {
			createPlaylist();
		} else {
			showExistsDialog();
		}
	}
	
	/**
	 * Not cancelable, so only its two buttons can close it. Close sets clickEnabled again; Create
	 * New moves on to the name dialog.
	 */
	private void showExistsDialog() {
		dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setTitle(playlistName + " Playlist already exists");
		dialogBuilder.setPositiveButton("Create New",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showNameDialog();
					}
				});
		dialogBuilder.setNegativeButton("Close",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (PlaylistDetailFragment3.this.dialog != null
								&& PlaylistDetailFragment3.this.dialog.isShowing()) {
							PlaylistDetailFragment3.this.dialog.dismiss();
							clickEnabled = true;
						}
					}
				});
		// Any dialog still on screen is dismissed before the new one replaces the field.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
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
		// The soft keyboard is forced open so the user can type into the new field at once.
		input.requestFocus();
		if (inputMethodManager != null) {
	        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
		dialogBuilder.setView(input);
		dialogBuilder.setPositiveButton("Ok",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String newName = input.getText().toString().trim();
						// The name is trimmed first, so input made only of spaces counts as empty:
						// it shows a toast, sets clickEnabled again and saves nothing.
						if (!TextUtils.isEmpty(newName)) {
							playlistName = newName;
							savePlaylist();
						} else {
							Toast.makeText(activity, "Fail! Playlist name is not null",
									Toast.LENGTH_SHORT).show();
							clickEnabled = true;
						}
					}
				});
		dialogBuilder.setNegativeButton("Cancel",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (PlaylistDetailFragment3.this.dialog != null
								&& PlaylistDetailFragment3.this.dialog.isShowing()) {
							PlaylistDetailFragment3.this.dialog.dismiss();
							clickEnabled = true;
						}
					}
				});
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Deletes the saved playlist on a worker thread and then, on the UI thread, updates the count,
	 * tells the other screens, shows a toast and sets the button back to adding. When nothing was
	 * saved in this fragment, the delete is skipped but the rest still runs.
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
						// Lowers the stored playlist count by one, not below 0. The broadcasts let
						// other screens refresh their count and local list.
						Settings.setNewPlaylistCount(activity, Math.max(0, Settings.getNewPlaylistCount(activity) - 1));
						activity.sendBroadcast(new Intent("com.valberia.bak.action.UPDATE_TEXT_COUNT"));
						activity.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
						Toast.makeText(activity,
								"Remove playlist: " + playlistName,
								Toast.LENGTH_SHORT).show();
						setAddMode(true);
						clickEnabled = true;
					}
				});
			}
		}).start();
	}

	private void createPlaylist() {
		// A copy, taken on the UI thread, so a page appended meanwhile cannot change the list
		// that the worker thread saves.
		final List<VideoYoutube> toSave = new ArrayList<VideoYoutube>(videos);
		new Thread(new Runnable() {
			@Override
			public void run() {
				playlist = new Playlist();
				playlist.setName(playlistName);
				// The id returned by insert is stored on the playlist before it is passed to
				// addVideos together with the copied videos.
				playlist.setId(playlistDao.insert(playlist));
				playlistVideoDao.addVideos(toSave, playlist);
				
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// PlaylistVideoFragment reloads its list on this broadcast.
						activity.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
						Toast.makeText(activity, "This Playlist added as: " +
								playlistName, Toast.LENGTH_SHORT).show();
						// Switches the button to removal, so the next tap deletes the playlist
						// just saved.
						setAddMode(false);
						clickEnabled = true;
					}
				});
			}
		}).start();
	}
	
	/**
	 * totalItemCount includes the footer row. For example, with 10 as the first visible row, 8
	 * rows visible and 18 in total, 10 + 8 = 18 sets atBottom.
	 */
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
		// Paging waits until the first load is done and scrolling has stopped at the bottom, and
		// asks for one page at a time.
		if (loaded) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (atBottom && !loadingMore) {
					loadMoreVideos();
				}
			}
		}
	}
	
	@Override
    public void onItemClick(AdapterView<?> parent, android.view.View view,
            int position, long id) {
		// Footer rows are left out of the list sent to the player, and a tap on one is ignored.
		int footerCount = videoListView.getFooterViewsCount();
		// With 20 videos and a footer, the count is 21, so a tap at position 20 is ignored.
		if (position >= parent.getCount() - footerCount) {
			return;
		}
		ArrayList<VideoYoutube> list = new ArrayList<VideoYoutube>();
		for (int i = 0; i < parent.getCount() - footerCount; i++) {
			list.add((VideoYoutube)parent.getItemAtPosition(i));
		}
		// Footers come after all video rows, so the tapped position is also the video's index in
		// the list that is sent.
		Intent intent = new Intent("com.valberia.bak.action.SET_LIST");
		intent.putParcelableArrayListExtra("list", list);
		intent.putExtra("pos", position);
		activity.sendBroadcast(intent);
		((MainActivityNoStream)activity).selectTab(4);
	}
	
	/**
	 * Uses addPlaylistButton, so it may only be called after initViews has run. Passing true also
	 * puts back the source title as the name.
	 */
	public void setAddMode(boolean newValue) {
		addMode = newValue;
		if(newValue) {
			addPlaylistButton.setText("Add as Playlist");
			playlistName = sourceInfo.getTitle();
		} else {
			addPlaylistButton.setText("Remove Playlist");
		}
	}
	
	/**
	 * NOTIFY_ALL_VIDEO is matched ignoring case, the other two actions exactly.
	 * ADD_TO_PLAYLIST_TOP100 opens an AddToPlaylistFragment for the video it carries, in the same
	 * container as this fragment, and a missing video is ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase("com.valberia.bak.action.NOTIFY_ALL_VIDEO")) {
				adapter.notifyDataSetChanged();
			} else if (action.equals("com.valberia.bak.action.ADD_TO_PLAYLIST_TOP100")) {
				VideoYoutube video = intent.getParcelableExtra("video");
				if (video != null) {
					addToPlaylistFragment = new AddToPlaylistFragment(video);
					navigator.addFragment(addToPlaylistFragment, true);
				}
			} else if (action.equals("com.valberia.bak.action.HIDE_FRAGMENT_ADD_TO_FAVORITE")) {
				if (addToPlaylistFragment != null && addToPlaylistFragment.isVisible()) {
					navigator.popBackStack();
				}
			}
		}
	};
}
