/*
 * Fills in the VideoListFragment hooks for favorites. Videos are read with getFavorites, deleted
 * with removeFavorite and shown through a FavoriteAdapter, whose moves and removals follow the
 * calls made by VideoListFragment. Playing sends the whole list and the start position as a
 * SET_LIST broadcast and then switches tabs.
 */
package com.valberia.bak.c.search;

import android.content.Intent;
import android.widget.ListAdapter;

import com.valberia.bak.MainActivityNoStream;
import com.valberia.bak.R;
import com.valberia.bak.adapter.playlist.FavoriteAdapter;
import com.valberia.bak.database.PlaylistVideoDao;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.fragment.VideoListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The favorites tab's screen: the favorites as a VideoListFragment, played through a SET_LIST
 * broadcast to the player tab.
 */
public class FavoriteFragment extends VideoListFragment {

    private FavoriteAdapter adapter;

    public FavoriteFragment() {
        // Passes the root container id and three broadcast action names on to VideoListFragment.
        super(R.id.fragment_root_favorite, "com.valberia.bak.action.ADD_TO_PLAYLIST_FAVORITE",
                "com.valberia.bak.action.BOOK_MARK", "com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL");
    }

    @Override
    protected List<VideoYoutube> readVideos(PlaylistVideoDao store) {
        return store.getFavorites();
    }

    @Override
    protected void deleteVideo(PlaylistVideoDao store, VideoYoutube video) {
        store.removeFavorite(video);
    }

    @Override
    protected ListAdapter newAdapter() {
        // The adapter field is set only here, so the setAdapterVideos, moveAdapterItem and
        // removeAdapterItem overrides need newAdapter to have run first.
        adapter = new FavoriteAdapter(activity);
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
        Intent intent = new Intent("com.valberia.bak.action.SET_LIST");
        // The list goes as parcelables under "list" with the start index under "pos"; the activity
        // must be a MainActivityNoStream for the tab switch.
        intent.putParcelableArrayListExtra("list", list);
        intent.putExtra("pos", position);
        activity.sendBroadcast(intent);
        ((MainActivityNoStream) activity).selectTab(4);
    }
}
