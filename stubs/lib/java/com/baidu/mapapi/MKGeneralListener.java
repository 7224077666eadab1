package com.baidu.mapapi;

/**
 * Stand-in for the Baidu map SDK v2 MKGeneralListener: engine-wide error callbacks.
 */
public interface MKGeneralListener {

	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
