/*
 * Subclasses that override onResume or onPause must still call super, or the analytics agent loses
 * that page's resume and pause pair.
 */
package com.oblarix.dcar;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;

/**
 * Superclass of the app's plain activities. It reports each page's resume and pause to the
 * analytics agent, as DCarHomeActivity does for itself.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
