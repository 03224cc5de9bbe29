/*
 * Changes only which screens open from the base playlist list: a stored Playlist opens
 * PlaylistVideoFragment, and a chart keyword opens Top100Fragment. The base class decides when
 * each one is called.
 */
package com.valberia.bak.c.search;

import com.valberia.bak.entity.Playlist;
import com.valberia.bak.fragment.BaseFragment;

/**
 * The playlists tab's first screen, as the streaming app's, but a saved playlist opens
 * PlaylistVideoFragment and a chart keyword this package's Top100Fragment.
 */
public class PlaylistFragment extends com.valberia.bak.fragment.PlaylistFragment {

    @Override
    protected BaseFragment newPlaylistScreen(Playlist playlist) {
        return new PlaylistVideoFragment(playlist);
    }

    @Override
    protected BaseFragment newChartScreen(String keyword) {
        return new Top100Fragment(keyword);
    }
}
