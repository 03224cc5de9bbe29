package com.valberia.bak.fragment;

import android.os.Bundle;
import android.view.View;

import com.valberia.bak.R;

/**
 * The history tab's page: a container whose first screen is FavoriteFragment2; the screens opened
 * from it go into the same container (this fragment's child fragment manager).
 */
public class HistoryRootFragment extends BaseFragment {

	private FavoriteFragment2 firstScreen;

	@Override
	protected void initViews(View rootView) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Added once the view exists, so the helper finds this root as the container's owner.
		if (firstScreen == null) {
			firstScreen = new FavoriteFragment2();
			new FragmentTransactionHelper(getActivity(), R.id.fragment_root_history).addFragment(firstScreen, false);
		}
	}

	/**
	 * True only when the screen had nothing left to close.
	 */
	public boolean handleBack() {
		return firstScreen.handleBackPressed();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_root_history;
	}
}
