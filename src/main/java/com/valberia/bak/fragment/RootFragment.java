/*
 * Holds one tab's container. onActivityCreated creates the first screen once and adds it without a
 * back-stack entry, so pops never remove it.
 */
package com.valberia.bak.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * A tab's page: a container whose first screen comes from newFirstScreen(); the screens opened
 * from it go into the same container (this fragment's child fragment manager).
 */
public abstract class RootFragment<T extends Fragment> extends BaseFragment {

	private final int layoutId;
	private final int containerId;
	/**
	 * Set once in onActivityCreated and null before that.
	 */
	protected T firstScreen;

	protected RootFragment(int layoutId, int containerId) {
		this.layoutId = layoutId;
		this.containerId = containerId;
	}

	protected abstract T newFirstScreen();

	@Override
	protected void initViews(View rootView) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Added once the view exists, so the helper finds this root as the container's owner.
		if (firstScreen == null) {
			// The null check keeps a repeated onActivityCreated on this instance from adding a
			// second first screen.
			firstScreen = newFirstScreen();
			new FragmentTransactionHelper(getActivity(), containerId).addFragment(firstScreen, false);
		}
	}

	@Override
	protected int getLayoutId() {
		return layoutId;
	}
}
