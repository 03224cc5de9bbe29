/*
 * Stand-in for the drag-sort list library's list: a plain ListView whose rows are reordered by
 * dragging a row's handle onto another row and removed by swiping a row sideways. Its
 * DragSortController reads the touches and hands each finished gesture to the DropListener or
 * RemoveListener; no floating copy of the row is drawn while it is dragged.
 */
package com.valberia.bak.dragsortlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	// Gestures count only while dragging is enabled and the controller is set here as well as
	// the touch listener.
	DragSortController floatViewManager;
	boolean dragEnabled;
	DropListener dropListener;
	RemoveListener removeListener;

	public DragSortListView(Context context, AttributeSet attrs) {
		// Reads no attributes and makes no controller, unlike the library, whose list builds its
		// own DragSortController from its XML attributes by default.
		super(context, attrs);
	}

	public void setFloatViewManager(DragSortController manager) {
		floatViewManager = manager;
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The controller sees each touch before the rows do, so a clickable view in a row cannot
		// hide a drag or a swipe from it.
		if (floatViewManager != null && floatViewManager.onTouch(this, ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
