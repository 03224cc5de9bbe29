/*
 * Serves a fixed list of fragments to a view pager, one page per list entry, with each page's
 * title taken by position from a four-entry array.
 */
package com.valberia.bak.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.valberia.bak.R;
import com.valberia.bak.fragment.BaseFragment;

import java.util.List;

public class MainPagerAdapter extends FragmentStatePagerAdapter {

	private final String[] titles = { "Search", "Favorite", "History", "Player" };
	private final Integer[] icons = { R.drawable.ic_tab_search, R.drawable.ic_tab_favorite, R.drawable.ic_tab_history, R.drawable.ic_tab_now_playing };
	private List<BaseFragment> fragments = null;

	public MainPagerAdapter(FragmentManager fm, List<BaseFragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		// A null fragment list counts as zero pages.
		return fragments != null ? fragments.size() : 0;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Only positions 0 to 3 have titles; a higher position throws, because the page count
		// follows the fragment list and not this array.
		return titles[position];
	}

}
