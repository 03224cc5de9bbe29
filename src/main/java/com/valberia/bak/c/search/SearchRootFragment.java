/*
 * Places SearchFragment in the search tab's layout with container R.id.fragment_root_search. Back
 * presses go straight to that first screen, and its answer is returned as is.
 */
package com.valberia.bak.c.search;

import com.valberia.bak.R;
import com.valberia.bak.fragment.RootFragment;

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
    public boolean handleBackPressed() {
        return firstScreen.handleBackPressed();
    }
}
