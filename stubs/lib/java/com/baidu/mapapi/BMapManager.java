package com.baidu.mapapi;

import android.content.Context;

/**
 * Stand-in for the Baidu map SDK v2 BMapManager (the map engine). There is no engine here: init
 * always succeeds and keeps the listener, so a test can deliver engine errors through
 * getGeneralListener().
 */
public class BMapManager {

	private Context mContext;
	private MKGeneralListener mListener;

	public BMapManager(Context context) {
		mContext = context;
	}

	/**
	 * strKey is ignored here; the SDK verifies it and reports failures to onGetPermissionState.
	 */
	public boolean init(String strKey, MKGeneralListener listener) {
		mListener = listener;
		return true;
	}

	/** Test hook: the listener given to the last init. */
	public MKGeneralListener getGeneralListener() {
		return mListener;
	}
}
