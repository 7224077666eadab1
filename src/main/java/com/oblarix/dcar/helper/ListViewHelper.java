/*
 * Switches a screen among four views (list, empty, error and loading) so that each show method
 * leaves its own view visible and sets the other three to GONE. showLoading starts a new progress
 * animation on the loading view's R.id.load child, and the other show methods cancel it. Each
 * message goes into the R.id.text child of the view being shown. Text setters take effect on the
 * next matching show call.
 */
package com.oblarix.dcar.helper;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.oblarix.dcar.R;
import com.oblarix.dcar.animation.ProgressBackgroundAnimation;

public class ListViewHelper {
	protected Activity mActivity;

	private View noDataView;
	private View errorView;
	private View mLoadingView;
	private View listView;

	private String mLoadingText = "数据请求中...";
	private String mErrorText = "无法获取数据,请稍候再试";
	private String mNodataText = "没有数据";

	private ProgressBackgroundAnimation mLoadingAnimation;

	public ListViewHelper(Activity activity,View listView, View noDataView, View errorView,
			View loadingView) {
		this.mActivity = activity;
		this.noDataView = noDataView;
		this.errorView = errorView;
		this.mLoadingView = loadingView;
		this.listView = listView;
	}

	public void showLoading() {
		this.mLoadingView.setVisibility(View.VISIBLE);
		this.listView.setVisibility(View.GONE);
		this.noDataView.setVisibility(View.GONE);
		this.errorView.setVisibility(View.GONE);
		// A new animation is made on each call, and only this latest one is kept for the later
		// cancel.
		mLoadingAnimation = new ProgressBackgroundAnimation(mActivity);
		mLoadingView.findViewById(R.id.load).startAnimation(mLoadingAnimation);
		setNotifyText(mLoadingView, mLoadingText);
	}

	public void showNoDataView() {
		this.listView.setVisibility(View.GONE);
		this.mLoadingView.setVisibility(View.GONE);
		this.noDataView.setVisibility(View.VISIBLE);
		this.errorView.setVisibility(View.GONE);
		if (mLoadingAnimation != null) {
			mLoadingAnimation.cancel();
		}
		setNotifyText(noDataView, mNodataText);
	}

	public void showErrorView() {
		this.listView.setVisibility(View.GONE);
		this.mLoadingView.setVisibility(View.GONE);
		this.noDataView.setVisibility(View.GONE);
		this.errorView.setVisibility(View.VISIBLE);
		if (mLoadingAnimation != null) {
			mLoadingAnimation.cancel();
		}
		setNotifyText(errorView, mErrorText);
	}

	public void showListView() {
		this.mLoadingView.setVisibility(View.GONE);
		this.listView.setVisibility(View.VISIBLE);
		this.noDataView.setVisibility(View.GONE);
		this.errorView.setVisibility(View.GONE);
		if (mLoadingAnimation != null) {
			mLoadingAnimation.cancel();
		}
	}

	private void setNotifyText(View view, String notify) {
		// Null or empty text leaves whatever the layout already shows.
		if (notify == null || notify.length() == 0) {
			return;
		}
		TextView text = (TextView) view.findViewById(R.id.text);
		// Views without an R.id.text child are skipped silently.
		if (text != null) {
			text.setText(notify);
		}
	}

	public String getmLoadingText() {
		return mLoadingText;
	}

	public void setmLoadingText(String mLoadingText) {
		this.mLoadingText = mLoadingText;
	}

	public void setErrorText(String errorText) {
		this.mErrorText = errorText;
	}

	public void setNodataText(String nodataText) {
		this.mNodataText = nodataText;
	}

}
