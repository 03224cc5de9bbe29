/*
 * History tab page: RootFragment adds FavoriteFragment2 to its container, and back is passed to
 * that screen's handleBackPressed.
 */
package com.valberia.bak.fragment;

import com.valberia.bak.R;

/**
 * The history tab's page; its first screen is FavoriteFragment2.
 */
public class HistoryRootFragment extends RootFragment<FavoriteFragment2> {

	public HistoryRootFragment() {
		super(R.layout.fragment_root_history, R.id.fragment_root_history);
	}

	@Override
	protected FavoriteFragment2 newFirstScreen() {
		return new FavoriteFragment2();
	}

	/**
	 * True only when the screen had nothing left to close.
	 */
	public boolean handleBack() {
		return firstScreen.handleBackPressed();
	}
}
