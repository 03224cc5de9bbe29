/*
 * Places PlaylistFragment in the playlist tab's layout with container R.id.fragment_root_playlist.
 * Back presses are passed straight to that first screen, and its answer is returned unchanged.
 */
package com.valberia.bak.c.search;

import com.valberia.bak.R;
import com.valberia.bak.fragment.RootFragment;

/**
 * The playlist tab's page; its first screen is PlaylistFragment.
 */
public class PlaylistRootFragment extends RootFragment<PlaylistFragment> {

    public PlaylistRootFragment() {
        super(R.layout.fragment_root_playlist, R.id.fragment_root_playlist);
    }

    @Override
    protected PlaylistFragment newFirstScreen() {
        return new PlaylistFragment();
    }

    /**
     * True only when the screen had nothing left to close.
     */
    public boolean handleBackPressed() {
        return firstScreen.handleBackPressed();
    }
}
