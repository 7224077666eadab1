package com.baidu.mapapi.map;

import android.graphics.Bitmap;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu map SDK v2 PopupOverlay: a bubble of bitmaps shown at a point. Nothing is
 * drawn; the shown bitmaps and point are kept, and clickPopup(index) delivers a click the way the
 * SDK does when the user touches the shown bubble.
 */
public class PopupOverlay extends Overlay {

	private MapView mMapView;
	private PopupClickListener mListener;
	private Bitmap[] mBitmaps;
	private GeoPoint mPoint;
	private int mYOffset;
	private boolean mShowing = false;

	public PopupOverlay(MapView mapView, PopupClickListener listener) {
		mMapView = mapView;
		mListener = listener;
	}

	public void showPopup(Bitmap[] bitmaps, GeoPoint point, int yOffset) {
		mBitmaps = bitmaps;
		mPoint = point;
		mYOffset = yOffset;
		mShowing = true;
	}

	public void hidePop() {
		mShowing = false;
	}

	/**
	 * Test hook: a click on bitmap index of the shown popup. Like a touch, it reaches the listener
	 * only while the popup is shown; returns whether it did.
	 */
	public boolean clickPopup(int index) {
		if (!mShowing || mListener == null) {
			return false;
		}
		mListener.onClickedPopup(index);
		return true;
	}

	/** Test hook. */
	public boolean isShowing() {
		return mShowing;
	}

	/** Test hook: the bitmaps of the last showPopup. */
	public Bitmap[] getBitmaps() {
		return mBitmaps;
	}

	/** Test hook: the point of the last showPopup. */
	public GeoPoint getPoint() {
		return mPoint;
	}
}
