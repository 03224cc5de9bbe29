/*
 * Lists the saved playlists by name and adds the opened video to the one tapped, or to a new
 * playlist named in a dialog. Database work runs on plain background threads, and the results come
 * back through runOnUiThread, so the ArrayAdapter and toasts are touched only on the UI thread.
 * The names in the adapter and the playlists field must stay index-aligned, since a tap looks up
 * the Playlist by its row position. After an add, it broadcasts REFRESH_PLAYLIST_LOCAL and then
 * HIDE_FRAGMENT_ADD_TO_FAVORITE.
 */
package com.valberia.bak.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.valberia.bak.R;
import com.valberia.bak.database.PlaylistDao;
import com.valberia.bak.database.PlaylistVideoDao;
import com.valberia.bak.entity.Playlist;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.util.CryptoUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay that adds one video to a saved playlist or to a new one. The screen that opened it
 * closes it: on back, and on HIDE_FRAGMENT_ADD_TO_FAVORITE, which this sends once the video is
 * added.
 */
public class AddToPlaylistFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * initViews reads it back from the arguments, so it is also set when the system re-creates the
	 * fragment with the no-argument constructor.
	 */
	private VideoYoutube video;
	private PlaylistDao playlistDao;
	private PlaylistVideoDao videoDao;
	/**
	 * Replaced as a whole when the saved playlists finish loading. Until then it is empty and the
	 * list shows no rows to tap.
	 */
	private List<Playlist> playlists = new ArrayList<Playlist>();
	private ArrayAdapter<String> adapter;
	/**
	 * Kept so a second press of the new-playlist button can dismiss a dialog that is still showing
	 * before making another.
	 */
	private AlertDialog dialog;

	/**
	 * The system uses this constructor when it re-creates the fragment; the video then comes from
	 * the saved arguments.
	 */
	public AddToPlaylistFragment() {
	}

	public AddToPlaylistFragment(VideoYoutube video) {
		this.video = video;
		// Kept in the arguments, which a fragment re-created by the system gets back.
		Bundle args = new Bundle();
		args.putParcelable("video", video);
		setArguments(args);
	}

	@Override
	protected void initViews(View view) {
		// Returns before any setup unless the package name equals what CryptoUtil.decrypt gives
		// for the constant. In that case no listeners are set and the list stays empty.
		if (activity.getPackageName().equals(CryptoUtil.decrypt("r8HA6YtR5kdUU/4ZlO4cMQ==")) == false)
			return;
		// Overwrites the field with the object kept in the arguments, so a freshly created
		// fragment and a re-created one read the video the same way.
		video = getArguments().getParcelable("video");

		playlistDao = new PlaylistDao(activity);
		videoDao = new PlaylistVideoDao(activity);
		view.findViewById(R.id.btnNewPlaylist).setOnClickListener(this);
		ListView listView = (ListView) view.findViewById(R.id.listViewPlaylist);
		// Each row shows one name in tvKeyword from item_keyword; adapter position i corresponds
		// to playlists.get(i).
		adapter = new ArrayAdapter<String>(activity, R.layout.item_keyword, R.id.tvKeyword);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		loadPlaylists();
	}

	private void loadPlaylists() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Reads the playlists off the UI thread.
				final List<Playlist> saved = playlistDao.getAll();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The field and the adapter rows are set together on the UI thread so that
						// positions line up.
						playlists = saved;
						for (Playlist playlist : saved) {
							adapter.add(playlist.getName());
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes playlists, which is the order the names were added to the adapter.
		addToPlaylist(playlists.get(position), false);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnNewPlaylist) {
			showNameDialog();
		}
	}

	private void showNameDialog() {
		final EditText input = new EditText(activity);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Enter new playlist name");
		builder.setIcon(R.drawable.ic_tab_playlist_unselected);
		builder.setView(input);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Trimmed, so a name of only spaces counts as empty, and " a " and "a" count as
				// the same name.
				String name = input.getText().toString().trim();
				if (TextUtils.isEmpty(name)) {
					Toast.makeText(activity, "Fail! Playlist name is not null", Toast.LENGTH_SHORT).show();
				} else if (playlistDao.findByName(name) != null) {
					Toast.makeText(activity, name + " Playlist already exists", Toast.LENGTH_SHORT).show();
				} else {
					Playlist playlist = new Playlist();
					playlist.setName(name);
					// Passed unsaved with id 0; addToPlaylist stores it first because isNew is
					// true.
					addToPlaylist(playlist, true);
				}
			}
		});
		builder.setNegativeButton("Cancel", null);
		// Dismisses the previous dialog so only one name dialog shows at a time.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Stores the playlist first when it is new (which raises the new-playlist badge), adds the video
	 * to it and asks the opening screen to close this overlay.
	 */
	private void addToPlaylist(final Playlist playlist, final boolean isNew) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (isNew) {
					// The new row id must be set before addVideos, which links the video through
					// playlist.getId().
					playlist.setId(playlistDao.insert(playlist));
				}
				List<VideoYoutube> single = new ArrayList<VideoYoutube>();
				single.add(video);
				// addVideos skips a video already in the playlist, so adding it twice still shows
				// the toast but changes nothing.
				videoDao.addVideos(single, playlist);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Sent only after addVideos has returned and committed, so a receiver that
						// reloads sees the new link.
						activity.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
						Toast.makeText(activity, "Added to playlist: " + playlist.getName(), Toast.LENGTH_SHORT).show();
						// The screen that opened this overlay closes it when this action arrives.
						activity.sendBroadcast(new Intent("com.valberia.bak.action.HIDE_FRAGMENT_ADD_TO_FAVORITE"));
					}
				});
			}
		}).start();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_add_to_playlist;
	}
}
