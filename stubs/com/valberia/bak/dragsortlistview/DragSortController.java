/*
 * Stand-in for the drag-sort list library's controller: the touch listener of a DragSortListView.
 * A touch that starts on a row's drag handle (the view with the drag handle id) and is released
 * over a row calls DropListener.drop(from, to); released outside the rows it does nothing. With
 * remove enabled, a touch that starts on a row and ends more than half the row's width to either
 * side calls RemoveListener.remove(position). Any other touch is left to the list (scroll, click).
 */
package com.valberia.bak.dragsortlistview;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

public class DragSortController implements View.OnTouchListener {

	private final DragSortListView list;
	private int dragHandleId;
	private boolean removeEnabled;

	private int from = AdapterView.INVALID_POSITION;
	private boolean dragging;
	private float downX;
	private int rowWidth;

	public DragSortController(DragSortListView list) {
		this.list = list;
	}

	public void setDragHandleId(int id) {
		dragHandleId = id;
	}

	public void setRemoveEnabled(boolean enabled) {
		removeEnabled = enabled;
	}

	// The stand-in knows one way to start a drag (on the handle) and one remove gesture (the
	// sideways swipe), so the modes change nothing.
	public void setRemoveMode(int mode) {
	}

	public void setDragInitMode(int mode) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if (list.floatViewManager != this || !list.dragEnabled) {
			return false;
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			from = list.pointToPosition(x, y);
			dragging = false;
			if (from != AdapterView.INVALID_POSITION) {
				View row = list.getChildAt(from - list.getFirstVisiblePosition());
				View handle = row.findViewById(dragHandleId);
				if (handle != null && handle.isShown()) {
					Rect bounds = new Rect();
					handle.getDrawingRect(bounds);
					list.offsetDescendantRectToMyCoords(handle, bounds);
					dragging = bounds.contains(x, y);
				}
				downX = x;
				rowWidth = row.getWidth();
			}
			// A drag keeps the touch from the list, so it neither scrolls nor clicks.
			return dragging;
		case MotionEvent.ACTION_MOVE:
			return dragging;
		case MotionEvent.ACTION_UP:
			int start = from;
			from = AdapterView.INVALID_POSITION;
			if (start == AdapterView.INVALID_POSITION) {
				return false;
			}
			if (dragging) {
				dragging = false;
				int to = list.pointToPosition(x, y);
				if (to != AdapterView.INVALID_POSITION && list.dropListener != null) {
					list.dropListener.drop(start, to);
				}
				return true;
			}
			// Distance alone decides, not a fling as in the library: in a 720-pixel row, a
			// sideways move of 361 pixels removes the row and one of 360 does not.
			if (removeEnabled && Math.abs(x - downX) > rowWidth / 2 && list.removeListener != null) {
				// The list is told the touch ended without a tap, so the swiped row is not clicked.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				list.onTouchEvent(cancel);
				cancel.recycle();
				list.removeListener.remove(start);
				return true;
			}
			return false;
		case MotionEvent.ACTION_CANCEL:
			from = AdapterView.INVALID_POSITION;
			dragging = false;
			return false;
		}
		return false;
	}
}
