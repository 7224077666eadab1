/*
 * Lists comments for one merchant in a pull-to-refresh list, paged by Constants.COMMENT_PAGE_SIZE.
 * A refresh asks for page 0 and replaces the adapter contents, while a tap on the footer asks for
 * the next page and appends. The isloading flag allows only one request at a time, and isRefresh
 * tells update() whether to replace or append. update() also decides whether the "load more"
 * footer is shown, and switches between the list, empty, error and loading views through
 * ListViewHelper.
 */
package com.oblarix.dcar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblarix.dcar.accesser.CommentlistAccesser;
import com.oblarix.dcar.adapter.CommentAdapter;
import com.oblarix.dcar.helper.ListViewHelper;
import com.oblarix.dcar.util.Constants;
import com.oblarix.dcar.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class DCarCommentListActivity extends BaseActivity implements Observer {
	private PullToRefreshListView mPullToRefreshListView;
	private ListViewHelper mListViewHelper;
	private CommentlistAccesser mCommentlistAccesser;
	private CommentAdapter mCommentAdapter;
	/**
	 * Set by whichever request method runs last, and read by update() to choose between replace
	 * and append.
	 */
	private boolean isRefresh = false;
	/**
	 * Cleared only in update(), so a request that never calls back blocks any further loads.
	 */
	private boolean isloading = false;
	private TextView load_more;
	private ProgressBar mProgressBar;
	private View loadingView;

	private int merchant_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dcar_comment_list);
		merchant_id = getIntent().getIntExtra("merchant_id", -1);
		// Without a merchant_id the screen stays on the bare layout: no list is set up and nothing
		// is requested.
		if (merchant_id < 0) {
			return;
		}
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listViewComment);
		mCommentAdapter = new CommentAdapter(this);
		mPullToRefreshListView.setAdapter(mCommentAdapter);
		mPullToRefreshListView.setVisibility(View.GONE);
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getCommentList();
			}
		});
		mListViewHelper = new ListViewHelper(this, mPullToRefreshListView, findViewById(R.id.nodata),
				findViewById(R.id.error), findViewById(R.id.loading));
		mListViewHelper.setNodataText("没有评价");
		initLoadingView();
		mCommentlistAccesser = new CommentlistAccesser();
		mCommentlistAccesser.addObserver(this);
		mListViewHelper.showLoading();
		getCommentList();
	}

	/**
	 * Refresh path: asks for page 0 and marks the reply to replace the list; ignored while a
	 * request is running.
	 */
	private void getCommentList() {
		if (!isloading) {
			isRefresh = true;
			isloading = true;

			mCommentlistAccesser.getCommentList(null, merchant_id, merchant_id, 0, Constants.COMMENT_PAGE_SIZE);
		}
	}

	/**
	 * Append path: same guard, but the reply is added to the existing items.
	 */
	private void getCommentList(int page) {
		if (!isloading) {
			isRefresh = false;
			isloading = true;

			mCommentlistAccesser.getCommentList(null, merchant_id, merchant_id, page, Constants.COMMENT_PAGE_SIZE);
		}
	}

	private void initLoadingView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadingView = inflater.inflate(R.layout.simple_load_more_layout, null);
		loadingView.setClickable(true);
		loadingView.setBackgroundResource(R.drawable.listitem_home_seletor);
		mProgressBar = (ProgressBar) loadingView.findViewById(R.id.load);
		mProgressBar.setVisibility(View.GONE);
		load_more = (TextView) loadingView.findViewById(R.id.load_more);
		load_more.setText("点击加载下一页 ");
		loadingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mProgressBar.setVisibility(View.VISIBLE);
				load_more.setText("加载中...");
				// Pages are zero-based and taken from the loaded item count. With a page size of
				// 10, 20 loaded comments request page 2.
				getCommentList((mCommentAdapter.getCount() / Constants.COMMENT_PAGE_SIZE));
			}
		});
	}

	public void onBack(View v) {
		finish();
	}

	@Override
	public void update(Observable observable, Object data) {
		// Loading UI and the busy flag are reset first, whatever the reply.
		mPullToRefreshListView.onRefreshComplete();
		mProgressBar.setVisibility(View.GONE);
		load_more.setText("点击加载下一页");
		isloading = false;
		if (data != null && data instanceof ArrayList) {
			int addsize = ((ArrayList) data).size();
			// A non-empty reply that is an exact multiple of the page size may mean there is more,
			// so the footer is shown. With size 10, a reply of 10 adds the footer and a reply of 7
			// removes it.
			if (addsize > 0 && addsize % Constants.COMMENT_PAGE_SIZE == 0) {
				if (mPullToRefreshListView.getFooterViewsCount() == 0) {
					mPullToRefreshListView.addFooterView(loadingView);
				}
			} else {
				if (mPullToRefreshListView.getFooterViewsCount() != 0) {
					mPullToRefreshListView.removeFooterView(loadingView);
				}
			}
			if (isRefresh) {
				mCommentAdapter.setArrayList((ArrayList) data);
				if (mCommentAdapter.getCount() == 0) {
					mListViewHelper.showNoDataView();
				} else {
					mListViewHelper.showListView();
				}
				// Invalidated rather than changed because the whole data set was replaced.
				mCommentAdapter.notifyDataSetInvalidated();
			} else {
				mCommentAdapter.addArrayList((ArrayList) data);
				mCommentAdapter.notifyDataSetChanged();
			}
		} else if (data == null) {
			if (mCommentAdapter.getCount() == 0) {
				mListViewHelper.showErrorView();
			} else {
				mListViewHelper.showListView();
			}
		}
	}
}
