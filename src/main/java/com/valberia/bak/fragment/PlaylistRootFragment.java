/*
 * Playlist tab page: back goes to PlaylistFragment, which pops an open playlist or chart screen
 * and returns false, or returns true when none shows.
 */
package com.valberia.bak.fragment;

import com.valberia.bak.R;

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
	public boolean handleBack() {
		return firstScreen.handleBackPressed();
	}
}
