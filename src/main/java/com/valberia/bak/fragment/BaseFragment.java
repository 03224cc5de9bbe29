package com.valberia.bak.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {

	protected Activity activity;

	protected void restoreState(Bundle savedInstanceState){
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Restores state before inflating and `initViews`, so subclasses can use restored fields
		// while building views.
		if(savedInstanceState!=null){
			restoreState(savedInstanceState);
		}
		View rootView = inflater.inflate(getLayoutId(), container, false);
		initViews(rootView);
		return rootView;
	}
	protected abstract void initViews(View rootView);

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	protected abstract int getLayoutId();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained across configuration changes. `onAttach` re-points `activity` at each new host.
		// A screen inside a tab's root fragment cannot be retained itself (the support library
		// throws); it stays with its retained root.
		setRetainInstance(getParentFragment() == null);
	}
}
