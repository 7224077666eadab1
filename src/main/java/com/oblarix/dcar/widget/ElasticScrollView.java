/*
 * init makes an inner vertical LinearLayout the ScrollView's only child and puts PullHeader's view
 * first in it. Content must go through addChild, because a ScrollView takes a single child. Touch
 * events go to PullHeader first, which calls back through atTop, keepTop and onRefresh. Only the
 * events it does not consume reach normal scrolling.
 */
package com.oblarix.dcar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A ScrollView that stretches when pulled down at its top. Its single child is a vertical
 * LinearLayout holding a refresh header (pull_to_refresh_header) above the content that
 * addChild() adds. Releasing the pull far enough shows the refreshing state and calls the
 * OnRefreshListener; a shorter pull springs back. onRefreshComplete() hides the header again.
 */
public class ElasticScrollView extends ScrollView implements PullHeader.Host {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	private LinearLayout innerLayout;
	private PullHeader header;

	private OnRefreshListener refreshListener;

	public ElasticScrollView(Context context) {
		super(context);
		init(context);
	}

	public ElasticScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		innerLayout = new LinearLayout(context);
		innerLayout.setOrientation(LinearLayout.VERTICAL);
		// Full width and content height, so the layout grows with what is added and the view
		// scrolls over it.
		addView(innerLayout, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		header = new PullHeader(context, innerLayout);
		innerLayout.addView(header.view);
	}

	/**
	 * Adds the scrolled content below the refresh header.
	 */
	public void addChild(View child) {
		innerLayout.addView(child);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the header consumes a move, super never sees it, so the view does not scroll as
		// well.
		return header.onTouchEvent(event, this) || super.onTouchEvent(event);
	}

	@Override
	public boolean atTop() {
		// A scroll offset of zero means the header is the first thing shown.
		return getScrollY() == 0;
	}

	@Override
	public void keepTop() {
		// Held at the start, so the header's growing padding pulls it down instead of the content
		// scrolling.
		scrollTo(0, 0);
	}

	@Override
	public void onRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	/**
	 * Hides the header and stamps the time of this refresh.
	 */
	public void onRefreshComplete() {
		header.onRefreshComplete();
	}
}
