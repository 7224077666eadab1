package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu map SDK v2 MapController: sets the centre and zoom of its MapView and
 * keeps the gesture switches.
 */
public class MapController {

	private MapView mMapView;
	private boolean mClickEnabled = false;
	private boolean mRotationGesturesEnabled = true;
	private boolean mOverlookingGesturesEnabled = true;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.mCenter = point;
	}

	public void setZoom(float zoomLevel) {
		mMapView.mZoomLevel = zoomLevel;
	}

	public void enableClick(boolean enable) {
		mClickEnabled = enable;
	}

	public void setRotationGesturesEnabled(boolean enable) {
		mRotationGesturesEnabled = enable;
	}

	public void setOverlookingGesturesEnabled(boolean enable) {
		mOverlookingGesturesEnabled = enable;
	}
}
