package com.ixnonix.app.adapter;

import android.widget.AbsListView;

/**
 * Redraws the list's rows once a fling has come to rest.
 */
public class BrowserAdapterScrollListener implements AbsListView.OnScrollListener {
	private BrowserAdapter adapter;

	public BrowserAdapterScrollListener(BrowserAdapter adapter) {
		this.adapter = adapter;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Rows are redrawn only once scrolling stops, never while it moves.
		if (scrollState == SCROLL_STATE_IDLE)
			adapter.notifyDataSetChanged();
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
