package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;

/**
 * Stand-in for the Baidu map SDK v2 ItemizedOverlay: a layer of markers. Nothing is drawn. The SDK
 * calls onTap(int) when a marker is tapped and onTap(GeoPoint, MapView) when the map is tapped
 * elsewhere; here a test calls them directly (a "tap" on marker i is onTap(i)).
 */
public class ItemizedOverlay extends Overlay {

	private Drawable mDefaultMarker;
	private MapView mMapView;
	private ArrayList<OverlayItem> mItems = new ArrayList<OverlayItem>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		mDefaultMarker = defaultMarker;
		mMapView = mapView;
	}

	public void addItem(OverlayItem item) {
		mItems.add(item);
	}

	public void removeAll() {
		mItems.clear();
	}

	public OverlayItem getItem(int index) {
		return mItems.get(index);
	}

	public int size() {
		return mItems.size();
	}

	/** Called when the marker at index is tapped. */
	public boolean onTap(int index) {
		return false;
	}

	/** Called when the map is tapped at pt. */
	public boolean onTap(GeoPoint pt, MapView mapView) {
		return false;
	}
}
