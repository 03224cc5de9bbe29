package com.valberia.bak.c.search;

import android.os.Bundle;
import android.view.View;

import com.valberia.bak.R;
import com.valberia.bak.fragment.BaseFragment;
import com.valberia.bak.fragment.FragmentTransactionHelper;

/**
 * The favorite tab's page: a container whose first screen is FavoriteFragment; the screens opened from it
 * go into the same container (this fragment's child fragment manager).
 */
public class FavoriteRootFragment extends BaseFragment {

    private FavoriteFragment firstScreen;

    @Override
    protected void initViews(View rootView) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Added once the view exists, so the helper finds this root as the container's owner.
        if (firstScreen == null) {
            firstScreen = new FavoriteFragment();
            new FragmentTransactionHelper(getActivity(), R.id.fragment_root_favorite).addFragment(firstScreen, false);
        }
    }

    /**
     * True only when the screen had nothing left to close.
     */
    public boolean handleBackPressed() {
        return firstScreen.handleBackPressed();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_root_favorite;
    }
}
