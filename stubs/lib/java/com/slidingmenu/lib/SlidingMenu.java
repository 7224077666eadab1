package com.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library's SlidingMenu: the menu (behind) view lies under the content
 * (above) view. The menu is invisible until toggle() shows it; then the content is moved aside so
 * that behindOffset pixels of it stay in sight. No touch dragging and no animation; the shadow and
 * fade settings are only kept.
 */
public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;

	private FrameLayout mBehind;
	private FrameLayout mAbove;
	private boolean mMenuShowing = false;

	private int mShadowWidth;
	private int mShadowDrawableRes;
	private int mBehindOffset;
	private boolean mFadeEnabled;
	private float mFadeDegree;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		mBehind.setVisibility(View.INVISIBLE);
		addView(mBehind, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		addView(mAbove, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** The parent that the content view is inflated into. */
	public ViewGroup getContentContainer() {
		return mAbove;
	}

	/** The parent that the menu view is inflated into. */
	public ViewGroup getMenuContainer() {
		return mBehind;
	}

	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view);
	}

	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view);
	}

	public void toggle() {
		mMenuShowing = !mMenuShowing;
		mBehind.setVisibility(mMenuShowing ? View.VISIBLE : View.INVISIBLE);
		mAbove.setTranslationX(mMenuShowing ? Math.max(0, getWidth() - mBehindOffset) : 0);
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void setShadowWidth(int pixels) {
		mShadowWidth = pixels;
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawableRes = resId;
	}

	public void setBehindOffset(int pixels) {
		mBehindOffset = pixels;
	}

	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}
}
