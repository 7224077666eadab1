/*
 * Owns the header view and a four-state machine. The header is hidden by a negative top padding
 * equal to its measured height. A pull shrinks that padding, REFRESHING sets it to zero and DONE
 * restores it. The host feeds every touch event to onTouchEvent and receives the refresh through
 * Host.onRefresh. Its owner must later call onRefreshComplete, since nothing else leaves
 * REFRESHING.
 */
package com.oblarix.dcar.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblarix.dcar.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The refresh header (pull_to_refresh_header) of PullToRefreshListView and ElasticScrollView and
 * the pull that drives it: pulled down at the top of its host it follows the finger; released far
 * enough it shows the refreshing state and starts the refresh, a shorter pull springs back.
 */
class PullHeader {

	/** The scrolling view that carries the header. */
	interface Host {
		/** True while the host shows its start. */
		boolean atTop();

		/** Keeps the host at its start while the header is pulled. */
		void keepTop();

		/**
		 * Called once for each release that passes the threshold.
		 */
		void onRefresh();
	}

	/** The pull distance counts at this fraction, so the header follows the finger slowly. */
	private static final int RATIO = 2;

	/**
	 * Only changeHeaderViewByState writes state, and each value also sets the header's text and
	 * spinner.
	 */
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	final View view;
	private final TextView tipsTextView;
	private final TextView lastUpdatedTextView;
	private final ProgressBar progressBar;
	private final int headContentHeight;

	private int state = DONE;
	/**
	 * Set once startY holds the y at which a pull began with the host at its top.
	 */
	private boolean isRecored;
	private int startY;

	PullHeader(Context context, ViewGroup parent) {
		// The parent is passed only for layout params and the view is not attached; the host adds
		// it itself.
		view = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, parent, false);
		tipsTextView = (TextView) view.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) view.findViewById(R.id.head_lastUpdatedTextView);
		progressBar = (ProgressBar) view.findViewById(R.id.head_progressBar);

		// Measured once without bounds, so headContentHeight is the header's full height and also
		// the pull needed to refresh.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		headContentHeight = view.getMeasuredHeight();
		view.setPadding(0, -headContentHeight, 0, 0);
	}

	/**
	 * Follows the pull; returns true when the event moved the header and the host must not
	 * scroll.
	 */
	boolean onTouchEvent(MotionEvent event, Host host) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A down away from the top is not recorded, but a later move may still start the pull
			// once the host reaches its top.
			if (host.atTop()) {
				isRecored = true;
				startY = (int) event.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int tempY = (int) event.getY();
			if (!isRecored && host.atTop()) {
				isRecored = true;
				startY = tempY;
			}
			// While refreshing, moves are not taken and go on to the host's scrolling.
			if (isRecored && state != REFRESHING) {
				// Example with a 60 px header: a 100 px finger move gives pull 50, padding -10 and
				// PULL_TO_REFRESH; a 130 px move gives pull 65, padding 5 and RELEASE_TO_REFRESH.
				int pull = (tempY - startY) / RATIO;
				if (pull <= 0) {
					// Moving back above the start point hides the header again.
					if (state != DONE) {
						changeHeaderViewByState(DONE);
					}
				} else {
					changeHeaderViewByState(pull >= headContentHeight ? RELEASE_TO_REFRESH
							: PULL_TO_REFRESH);
					view.setPadding(0, pull - headContentHeight, 0, 0);
					// The host is held at its start, and the true return keeps this move from
					// scrolling it.
					host.keepTop();
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only a release past the threshold refreshes; a shorter pull springs back to DONE.
			if (state == RELEASE_TO_REFRESH) {
				changeHeaderViewByState(REFRESHING);
				host.onRefresh();
			} else if (state == PULL_TO_REFRESH) {
				changeHeaderViewByState(DONE);
			}
			// Every gesture ends recording, so the next pull measures from a new start point.
			isRecored = false;
			break;
		}
		return false;
	}

	/**
	 * Shows the refreshing state without starting a refresh.
	 */
	void showRefreshing() {
		changeHeaderViewByState(REFRESHING);
	}

	/**
	 * Hides the header and stamps the time of this refresh.
	 */
	void onRefreshComplete() {
		// Shows month, day, hour and minute in 24-hour form, using the China locale.
		lastUpdatedTextView.setText("最近更新:"
				+ new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date()));
		changeHeaderViewByState(DONE);
	}

	/**
	 * state is set before the switch, so the view always matches it. The two pull states leave the
	 * padding to the caller, which sets it from the pull.
	 */
	private void changeHeaderViewByState(int newState) {
		state = newState;
		switch (state) {
		case RELEASE_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("松开刷新");
			break;
		case PULL_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉刷新");
			break;
		case REFRESHING:
			view.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText("正在刷新...");
			break;
		case DONE:
			view.setPadding(0, -headContentHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉刷新");
			break;
		}
	}
}
