package com.baidu.mapapi.map;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK v2 MapView. It renders no map: it is an empty FrameLayout, usable
 * from XML, that holds the centre, zoom level, overlays and touch listener, so the map screens run
 * and a test can drive them (getMapTouchListener().onMapLongClick(point) is a long press).
 */
public class MapView extends FrameLayout {

	GeoPoint mCenter;
	float mZoomLevel;
	private MapController mController;
	private List<Overlay> mOverlays = new ArrayList<Overlay>();
	private MKMapTouchListener mTouchListener;
	private boolean mBuiltInZoomControls = false;

	public MapView(Context context) {
		super(context);
		mController = new MapController(this);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mController = new MapController(this);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public void setBuiltInZoomControls(boolean on) {
		mBuiltInZoomControls = on;
	}

	public void regMapTouchListner(MKMapTouchListener listener) {
		mTouchListener = listener;
	}

	/** Redraws the overlays in the SDK; nothing to draw here. */
	public void refresh() {
	}

	/**
	 * These methods are empty here; the SDK's MapView pauses, resumes and frees its map rendering
	 * in them.
	 */
	public void onPause() {
	}

	public void onResume() {
	}

	public void destroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	/** Test hook: the centre last set through the controller. */
	public GeoPoint getMapCenter() {
		return mCenter;
	}

	/** Test hook: the zoom level last set through the controller. */
	public float getZoomLevel() {
		return mZoomLevel;
	}

	/** Test hook: the listener given to regMapTouchListner, to deliver clicks and long presses. */
	public MKMapTouchListener getMapTouchListener() {
		return mTouchListener;
	}

	/** Layout params of views placed on the map. */
	public static class LayoutParams extends FrameLayout.LayoutParams {

		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
