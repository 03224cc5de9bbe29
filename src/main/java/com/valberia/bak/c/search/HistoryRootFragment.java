/*
 * Places HistoryFragment in the history tab's layout, using the same container id,
 * R.id.fragment_root_history, that HistoryFragment passes to its base class. Back presses go
 * straight to that screen, and its answer is returned unchanged.
 */
package com.valberia.bak.c.search;

import com.valberia.bak.R;
import com.valberia.bak.fragment.RootFragment;

/**
 * The history tab's page; its first screen is HistoryFragment.
 */
public class HistoryRootFragment extends RootFragment<HistoryFragment> {

    public HistoryRootFragment() {
        super(R.layout.fragment_root_history, R.id.fragment_root_history);
    }

    @Override
    protected HistoryFragment newFirstScreen() {
        return new HistoryFragment();
    }

    /**
     * True only when the screen had nothing left to close.
     */
    public boolean handleBackPressed() {
        return firstScreen.handleBackPressed();
    }
}
