/*
 * Both calls have empty bodies, unlike Umeng's agent, which times sessions between onResume and
 * onPause.
 */
package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics MobclickAgent: session reporting, which does nothing here.
 */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
