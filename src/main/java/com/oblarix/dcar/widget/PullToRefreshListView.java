package com.oblarix.dcar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblarix.dcar.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A ListView with one header row (pull_to_refresh_header), so adapter item i sits at position
 * i + 1. Pulling the list down from its top reveals the header; releasing it far enough shows the
 * refreshing state and calls the OnRefreshListener. onRefreshComplete() hides the header again.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	/** The pull distance counts at this fraction, so the header follows the finger slowly. */
	private static final int RATIO = 2;

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	private View headView;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	private ProgressBar progressBar;
	private int headContentHeight;

	private int state = DONE;
	private boolean isRecored;
	private int startY;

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
		headView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);

		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headContentHeight, 0, 0);
		addHeaderView(headView, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (atTop()) {
				isRecored = true;
				startY = (int) event.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int tempY = (int) event.getY();
			if (!isRecored && atTop()) {
				isRecored = true;
				startY = tempY;
			}
			if (isRecored && state != REFRESHING) {
				int pull = (tempY - startY) / RATIO;
				if (pull <= 0) {
					if (state != DONE) {
						changeHeaderViewByState(DONE);
					}
				} else {
					changeHeaderViewByState(pull >= headContentHeight ? RELEASE_TO_REFRESH
							: PULL_TO_REFRESH);
					headView.setPadding(0, pull - headContentHeight, 0, 0);
					// Keeps the list at its top while the header is being pulled.
					setSelection(0);
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (state == RELEASE_TO_REFRESH) {
				changeHeaderViewByState(REFRESHING);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == PULL_TO_REFRESH) {
				changeHeaderViewByState(DONE);
			}
			isRecored = false;
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * True while the list shows its start: the folded header has no height, so the first row
	 * can stand at the top while the header counts as not visible.
	 */
	private boolean atTop() {
		return getFirstVisiblePosition() == 0 || getFirstVisiblePosition() == 1
				&& getChildCount() > 0 && getChildAt(0).getTop() >= 0;
	}

	/**
	 * Shows the refreshing header without calling the listener, for a refresh already running.
	 */
	public void forceRefresh() {
		setSelection(0);
		changeHeaderViewByState(REFRESHING);
	}

	/**
	 * Hides the header and stamps the time of this refresh.
	 */
	public void onRefreshComplete() {
		lastUpdatedTextView.setText("最近更新:"
				+ new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date()));
		changeHeaderViewByState(DONE);
	}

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
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText("正在刷新...");
			break;
		case DONE:
			headView.setPadding(0, -headContentHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉刷新");
			break;
		}
	}
}
