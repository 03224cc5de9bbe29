/*
 * Runs a subclass's work on a new plain thread, then hands the completion step to the activity's
 * UI thread. The cancelled flag is read only on the UI thread, just before onComplete. So cancel
 * suppresses the completion step but never stops runInBackground.
 */
package com.valberia.bak.util;

import android.app.Activity;

/**
 * start() runs runInBackground() on a new thread, then onComplete() on the activity's UI thread,
 * unless cancel() was called before onComplete() would run.
 */
public abstract class SearchTask {

	private final Activity activity;
	/**
	 * Volatile so that a write from any thread is seen by the UI-thread check in start.
	 */
	private volatile boolean cancelled = false;

	public SearchTask(Activity activity) {
		this.activity = activity;
	}

	protected abstract void runInBackground();

	protected abstract void onComplete();

	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				runInBackground();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!cancelled) {
							onComplete();
						}
					}
				});
			}
		}).start();
	}

	public void cancel() {
		cancelled = true;
	}
}
