/*
 * Shows the videos of one saved playlist in a drag-sort list, where dragging a row moves it and
 * removing a row deletes it through the adapter, with a header showing the video count and total
 * duration. loadVideos reads the videos from PlaylistVideoDao on a worker thread and then fills
 * the adapter and the header on the UI thread. It runs at setup and again on each
 * REFRESH_PLAYLIST_LOCAL broadcast, which PlaylistDetailFragment3 sends after saving or removing a
 * playlist. Tapping a row sends the whole list and the tapped position with SET_LIST and selects
 * tab 4. Tapping the header does the same but picks the position at random.
 */
package com.valberia.bak.c.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.valberia.bak.MainActivityNoStream;
import com.valberia.bak.R;
import com.valberia.bak.adapter.playlist.PlaylistAdapter;
import com.valberia.bak.database.PlaylistVideoDao;
import com.valberia.bak.dragsortlistview.DragSortController;
import com.valberia.bak.dragsortlistview.DragSortListView;
import com.valberia.bak.entity.Playlist;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.fragment.BaseFragment;
import com.valberia.bak.util.CryptoUtil;
import com.valberia.bak.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Random;

public class PlaylistVideoFragment extends BaseFragment implements View.OnClickListener,
	AdapterView.OnItemClickListener{
	
	private DragSortListView listView;
	private PlaylistAdapter adapter;
	private PlaylistVideoDao playlistVideoDao;
	/**
	 * The list from the last load; the header and the random pick both read it, and it is null
	 * before the first load ends.
	 */
	private ArrayList<VideoYoutube> videos;
	private TextView countText;
	private TextView durationText;
	private Playlist playlist;
	private Random random = new Random();
	/**
	 * Used when the system re-creates the fragment; initViews reads the playlist back from the
	 * arguments.
	 */
	public PlaylistVideoFragment() {
	}

	public PlaylistVideoFragment(Playlist playlist) {
		this.playlist = playlist;
		// Kept in the arguments, which a fragment re-created by the system gets back.
		Bundle args = new Bundle();
		args.putSerializable("playlist", playlist);
		setArguments(args);
	}
	
	@Override
	protected void initViews(View view) {
		
    	// Setup stops here unless the app's package name equals the decrypted value, and then the
    	// list, the drag handling and the receiver are never set up.
    	if(!activity.getPackageName().equals(CryptoUtil.decrypt("r8HA6YtR5kdUU/4ZlO4cMQ=="))){return;}
		// Always read back from the arguments, even when the constructor already set the field.
		playlist = (Playlist) getArguments().getSerializable("playlist");
		 countText = (TextView) view.findViewById(R.id.tvCountSong);
		 durationText = (TextView) view.findViewById(R.id.tvTotalTime);
		 view.findViewById(R.id.layout_count_time).setOnClickListener(this);
		 playlistVideoDao = new PlaylistVideoDao(activity);
		 listView = (DragSortListView) view.findViewById(R.id.listViewVideo);
		 adapter = new PlaylistAdapter(activity, playlist);
		 listView.setAdapter(adapter);
		 listView.setOnItemClickListener(this);
		 
		 // Drags start from each row's view with the id drag, and removing rows is turned on.
		 DragSortController controller = new DragSortController(listView);
	       controller.setDragHandleId(R.id.drag);
	       controller.setRemoveEnabled(true);
	       controller.setRemoveMode(2);
	       controller.setDragInitMode(1);
	       listView.setFloatViewManager(controller);
	       listView.setOnTouchListener(controller);
	       listView.setDragEnabled(true);
	       // The drop and remove listeners pass the playlist to the adapter along with the row
	       // positions.
	       listView.setDropListener(dropListener);
	       listView.setRemoveListener(removeListener);
	       loadVideos();
	       listenForBroadcasts();
	}

	/**
	 * Registered on the activity and unregistered in onDestroy.
	 */
	private void listenForBroadcasts() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL");
        activity.registerReceiver(receiver, filter);
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL")) {
				loadVideos();
			}
		}
	};
	
	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		
		@Override
		public void drop(int from, int to) {
			// Equal positions mean the row was dropped where it started, so nothing is moved.
			if (from != to) {
				adapter.moveItem(from, to, playlist);
			}
		}
	};
	
	private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
        	adapter.removeItem(which, playlist);
        	// The header is recounted after each removal.
        	updateSummary();
        }
    };
	
	private void loadVideos() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Replaces the whole list on each load, so a reload after a broadcast shows the
				// saved state afresh.
				videos = playlistVideoDao.getVideos(playlist);
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						adapter.setVideos(videos);
						updateSummary();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Counts the videos and sums their durations for the header. For example, one video gives "1
	 * video", and three videos of 60, 90 and 30 pass 180 to formatDuration. A null or empty list
	 * shows "0 video" and a duration of 0.
	 */
	private void updateSummary() {
		if (videos != null && videos.size() > 0) {
			if (videos.size() > 1) {
				countText.setText(videos.size() + " videos");
			} else {
				countText.setText(videos.size() + " video");
			}
			int duration = 0;
			for (int i = 0 ; i < videos.size(); i++) {
				duration += videos.get(i).getDuration();
			}
			durationText.setText(TimeFormatter.formatDuration(duration));
		} else {
			countText.setText("0 video");
			durationText.setText(TimeFormatter.formatDuration(0));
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
	
	@Override
    public void onItemClick(AdapterView<?> parent, android.view.View view,
            int position, long id) {
		ArrayList<VideoYoutube> list = new ArrayList<VideoYoutube>();
		// No footer is added in this fragment, so every row is a video and the position is its
		// index.
		for (int i = 0; i < parent.getCount(); i++) {
			list.add((VideoYoutube)parent.getItemAtPosition(i));
		}
		Intent intent = new Intent("com.valberia.bak.action.SET_LIST");
		intent.putParcelableArrayListExtra("list", list);
		intent.putExtra("pos", position);
		activity.sendBroadcast(intent);
		((MainActivityNoStream)activity).selectTab(4);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.layout_count_time) {
			if (videos != null && videos.size() > 0) {
				// Picks a position from 0 up to size - 1; the list itself is sent as loaded, not a
				// copy.
				int pos = random.nextInt(videos.size());
				Intent intent = new Intent("com.valberia.bak.action.SET_LIST");
				intent.putParcelableArrayListExtra("list", videos);
				intent.putExtra("pos", pos);
				activity.sendBroadcast(intent);
				((MainActivityNoStream)activity).selectTab(4);
			}
		}
	}
}
