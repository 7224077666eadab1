/*
 * init adds the PullHeader view as a header row that cannot be selected. Every touch goes to
 * PullHeader before ListView's own handling. The Host methods report whether the list is at its
 * start, hold it there with setSelection(0) and pass a triggered refresh to the listener.
 * forceRefresh and onRefreshComplete drive the header from code for refreshes started elsewhere.
 */
package com.oblarix.dcar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView with one header row (pull_to_refresh_header), so adapter item i sits at position
 * i + 1. Pulling the list down from its top reveals the header; releasing it far enough shows the
 * refreshing state and calls the OnRefreshListener. onRefreshComplete() hides the header again.
 */
public class PullToRefreshListView extends ListView implements PullHeader.Host {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	private PullHeader header;

	private OnRefreshListener refreshListener;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		header = new PullHeader(context, this);
		// Null data and isSelectable false keep the header row out of clicks and selection.
		addHeaderView(header.view, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return header.onTouchEvent(event, this) || super.onTouchEvent(event);
	}

	/**
	 * True while the list shows its start: the folded header has no height, so the first row
	 * can stand at the top while the header counts as not visible.
	 */
	@Override
	public boolean atTop() {
		// && binds tighter than ||, so either row 0 is first, or row 1 is first with the top
		// child's top at 0 or lower.
		return getFirstVisiblePosition() == 0 || getFirstVisiblePosition() == 1
				&& getChildCount() > 0 && getChildAt(0).getTop() >= 0;
	}

	@Override
	public void keepTop() {
		// Position 0 is the header row, so this keeps it in view while its padding grows.
		setSelection(0);
	}

	@Override
	public void onRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	/**
	 * Shows the refreshing header without calling the listener, for a refresh already running.
	 */
	public void forceRefresh() {
		// Scrolls to the header before showing it, so the spinner is on screen.
		setSelection(0);
		header.showRefreshing();
	}

	/**
	 * Hides the header and stamps the time of this refresh.
	 */
	public void onRefreshComplete() {
		header.onRefreshComplete();
	}
}
