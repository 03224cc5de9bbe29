/*
 * Works out on each call which fragment manager owns the container id, then adds screens there or
 * pops them.
 */
package com.valberia.bak.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

/**
 * Adds screens to one container view and pops them again. When the container lies in the view of
 * a fragment the activity holds (a tab's root fragment in the pager), the screens go into that
 * fragment's child fragment manager, so each tab keeps its own back stack; otherwise they go into
 * the activity's.
 */
public class FragmentTransactionHelper {

	private FragmentActivity activity;
	private int containerId;

	public FragmentTransactionHelper(FragmentActivity activity, int containerId) {
		this.activity = activity;
		this.containerId = containerId;
	}

	public void addFragment(Fragment fragment, boolean addToBackStack) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// Uses add, not replace, so earlier screens stay under the new one and a pop shows them
		// again.
		transaction.add(containerId, fragment);
		if (addToBackStack) {
			// A null name puts an unnamed entry on the stack, and popBackStack removes the newest
			// entry.
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}

	public void popBackStack() {
		getFragmentManager().popBackStack();
	}

	/**
	 * Looked up on every call: a root fragment's view exists only from its onActivityCreated on.
	 */
	private FragmentManager getFragmentManager() {
		FragmentManager manager = activity.getSupportFragmentManager();
		List<Fragment> fragments = manager.getFragments();
		if (fragments != null) {
			// The first top-level fragment whose view holds the container wins. Fragments without
			// a view yet are skipped, and if none match, the activity's manager is used.
			for (Fragment fragment : fragments) {
				if (fragment != null && fragment.getView() != null
						&& fragment.getView().findViewById(containerId) != null) {
					return fragment.getChildFragmentManager();
				}
			}
		}
		return manager;
	}
}
