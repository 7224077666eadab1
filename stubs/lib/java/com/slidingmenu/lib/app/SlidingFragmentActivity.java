package com.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.slidingmenu.lib.SlidingMenu;

/**
 * Stand-in for the SlidingMenu library's SlidingFragmentActivity: a FragmentActivity whose window
 * holds a SlidingMenu. setContentView puts the layout above, setBehindContentView puts the menu
 * layout behind; both stay in the window, so findViewById finds the ids of either.
 */
public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu mSlidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
		super.setContentView(mSlidingMenu);
	}

	@Override
	public void setContentView(int layoutResID) {
		View view = getLayoutInflater().inflate(layoutResID,
				mSlidingMenu.getContentContainer(), false);
		mSlidingMenu.setContent(view);
	}

	/**
	 * Calling this is optional here; the library's activity throws IllegalStateException after
	 * onCreate when this or setContentView was not called.
	 */
	public void setBehindContentView(int layoutResID) {
		View view = getLayoutInflater().inflate(layoutResID,
				mSlidingMenu.getMenuContainer(), false);
		mSlidingMenu.setMenu(view);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	/** Shows the menu if it is hidden, hides it if it is showing. */
	public void toggle() {
		mSlidingMenu.toggle();
	}
}
