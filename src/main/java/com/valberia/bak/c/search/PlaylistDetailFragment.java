/*
 * Subclasses the channel detail screen so that its list hooks go to one SearchVideoAdapter:
 * setAdapterVideos replaces the rows, and appendAdapterVideos adds a page after them. newAdapter
 * creates and keeps that adapter, so it must run before either hook. Playing sends the list and
 * the index in a SET_LIST broadcast, as HistoryFragment does, then switches to tab 4.
 */
package com.valberia.bak.c.search;

import android.content.Intent;
import android.widget.ListAdapter;

import com.valberia.bak.MainActivityNoStream;
import com.valberia.bak.adapter.playlist.SearchVideoAdapter;
import com.valberia.bak.entity.Channel;
import com.valberia.bak.entity.VideoYoutube;

import java.util.ArrayList;
import java.util.List;

/**
 * The videos of one found channel, as the streaming app's, but over this app's search list
 * adapter, and a tapped video plays through a SET_LIST broadcast to the player tab.
 */
public class PlaylistDetailFragment extends com.valberia.bak.fragment.PlaylistDetailFragment {

    /**
     * Set only by newAdapter.
     */
    private SearchVideoAdapter adapter;

    /**
     * The system needs this no-argument constructor to re-create the fragment. It gives the base
     * class no channel.
     */
    public PlaylistDetailFragment() {
    }

    public PlaylistDetailFragment(Channel channel) {
        super(channel);
    }

    @Override
    protected ListAdapter newAdapter() {
        adapter = new SearchVideoAdapter(activity);
        return adapter;
    }

    @Override
    protected void setAdapterVideos(List<VideoYoutube> videos) {
        adapter.setVideos(videos);
    }

    @Override
    protected void appendAdapterVideos(List<VideoYoutube> page) {
        adapter.addVideos(page);
    }

    @Override
    protected void play(ArrayList<VideoYoutube> list, int position) {
        // A tap on the footer row plays nothing.
        if (position >= list.size()) {
            // With 20 loaded videos the footer is at position 20. Since 20 >= 20, the method
            // returns here and no out-of-range index is broadcast.
            return;
        }
        Intent intent = new Intent("com.valberia.bak.action.SET_LIST");
        intent.putParcelableArrayListExtra("list", list);
        intent.putExtra("pos", position);
        activity.sendBroadcast(intent);
        ((MainActivityNoStream) activity).selectTab(4);
    }
}
