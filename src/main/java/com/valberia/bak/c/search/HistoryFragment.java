/*
 * Shows the stored watch history through the VideoListFragment hooks. readVideos and deleteVideo
 * go to PlaylistVideoDao's history calls, and every adapter hook goes to the one
 * HistoryVideoAdapter that newAdapter creates and keeps. newAdapter therefore has to run before
 * setAdapterVideos, moveAdapterItem, removeAdapterItem or a NOTIFY_ALL_VIDEO broadcast, since each
 * of them uses the field it sets. Playing hands the whole list and the tapped index to the player
 * by broadcast, then switches tabs.
 */
package com.valberia.bak.c.search;

import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListAdapter;

import com.valberia.bak.MainActivityNoStream;
import com.valberia.bak.R;
import com.valberia.bak.adapter.playlist.HistoryVideoAdapter;
import com.valberia.bak.database.PlaylistVideoDao;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.fragment.VideoListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The history tab's screen: the watched videos as a VideoListFragment, played through a SET_LIST
 * broadcast to the player tab; NOTIFY_ALL_VIDEO redraws the rows.
 */
public class HistoryFragment extends VideoListFragment {

    /**
     * Set only by newAdapter and null until then.
     */
    private HistoryVideoAdapter adapter;

    public HistoryFragment() {
        // Passes the container id and two action strings to VideoListFragment, which decides how
        // they are used.
        super(R.id.fragment_root_history, "com.valberia.bak.action.ADD_TO_PLAYLIST_HISTORY",
                "com.valberia.bak.action.UPDATE_HISTORY");
    }

    @Override
    protected IntentFilter newFilter() {
        IntentFilter filter = super.newFilter();
        // Added on top of the base class's actions. onAction answers it by redrawing the rows from
        // the adapter's current videos, without calling readVideos again.
        filter.addAction("com.valberia.bak.action.NOTIFY_ALL_VIDEO");
        return filter;
    }

    @Override
    protected void onAction(String action, Intent intent) {
        if (action.equals("com.valberia.bak.action.NOTIFY_ALL_VIDEO")) {
            adapter.notifyDataSetChanged();
        } else {
            // Every other action, including the two given to the constructor, is handled by
            // VideoListFragment.
            super.onAction(action, intent);
        }
    }

    @Override
    protected List<VideoYoutube> readVideos(PlaylistVideoDao store) {
        return store.getHistory();
    }

    @Override
    protected void deleteVideo(PlaylistVideoDao store, VideoYoutube video) {
        // Clears only the history flag and order, so the video row and its other state stay
        // stored.
        store.removeHistory(video);
    }

    @Override
    protected ListAdapter newAdapter() {
        adapter = new HistoryVideoAdapter(activity);
        return adapter;
    }

    @Override
    protected void setAdapterVideos(List<VideoYoutube> videos) {
        adapter.setVideos(videos);
    }

    @Override
    protected void moveAdapterItem(int from, int to) {
        adapter.moveItem(from, to);
    }

    @Override
    protected void removeAdapterItem(int which) {
        adapter.removeItem(which);
    }

    @Override
    protected void play(ArrayList<VideoYoutube> list, int position) {
        // The receiver gets the list under "list" and the index under "pos".
        // PlaylistDetailFragment sends the same action with the same keys.
        Intent intent = new Intent("com.valberia.bak.action.SET_LIST");
        intent.putParcelableArrayListExtra("list", list);
        intent.putExtra("pos", position);
        activity.sendBroadcast(intent);
        ((MainActivityNoStream) activity).selectTab(4);
    }
}
