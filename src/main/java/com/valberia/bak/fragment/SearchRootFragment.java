/*
 * Search tab page: RootFragment adds SearchFragment first, and back is passed to that screen's
 * onBackPressed.
 */
package com.valberia.bak.fragment;

import com.valberia.bak.R;

/**
 * The search tab's page; its first screen is SearchFragment.
 */
public class SearchRootFragment extends RootFragment<SearchFragment> {

	public SearchRootFragment() {
		super(R.layout.fragment_root_search, R.id.fragment_root_search);
	}

	@Override
	protected SearchFragment newFirstScreen() {
		return new SearchFragment();
	}

	/**
	 * True only when the screen had nothing left to close.
	 */
	public boolean handleBack() {
		return firstScreen.onBackPressed();
	}
}
