/*
 * Favorite tab page: back goes to FavoriteFragment, which returns false after closing its
 * add-to-playlist overlay and true when none was showing.
 */
package com.valberia.bak.fragment;

import com.valberia.bak.R;

/**
 * The favorite tab's page; its first screen is FavoriteFragment.
 */
public class FavoriteRootFragment extends RootFragment<FavoriteFragment> {

	public FavoriteRootFragment() {
		super(R.layout.fragment_root_favorite, R.id.fragment_root_favorite);
	}

	@Override
	protected FavoriteFragment newFirstScreen() {
		return new FavoriteFragment();
	}

	/**
	 * True only when the screen had nothing left to close.
	 */
	public boolean handleBack() {
		return firstScreen.handleBackPressed();
	}
}
