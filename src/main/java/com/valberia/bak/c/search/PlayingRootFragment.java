/*
 * Supplies only a layout. initViews is empty, so this page binds no views and handles no events of
 * its own.
 */
package com.valberia.bak.c.search;

import android.view.View;

import com.valberia.bak.R;
import com.valberia.bak.fragment.BaseFragment;

/**
 * The playing tab's page: an empty page under the player window, which fills the screen while
 * this tab is selected.
 */
public class PlayingRootFragment extends BaseFragment {

    @Override
    protected void initViews(View rootView) {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_root_playing_nostream;
    }
}
