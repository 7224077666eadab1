/*
 * In onCreate it reads the two coordinate extras and builds a GeoPoint from them. It then adds a
 * one-item marker overlay and centres the map there. The lifecycle overrides pass pause, resume
 * and destroy on to the MapView, which needs them to match the activity's own.
 */
package com.oblarix.dcar;

import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Shows one place on the map: a marker at the "longitude" and "latitude" extras (degrees, passed
 * as strings), with the map centred on it.
 */
public class DCarSimpleMapActivity extends BaseActivity {

	private MapView mMapView = null;
	private MapController mMapController = null;
	private ItemizedOverlay mOverlay = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map engine that the MapView needs was created by DCarApplication.
		setContentView(R.layout.dcar_simple_map);
		mMapView = (MapView) findViewById(R.id.bmapView);

		mMapController = mMapView.getController();
		mMapController.enableClick(true);
		// Zoom is fixed at 16 and rotation and tilt are turned off, so only panning and the
		// built-in zoom controls move the map.
		mMapController.setZoom(16);
		mMapController.setRotationGesturesEnabled(false);
		mMapController.setOverlookingGesturesEnabled(false);
		mMapView.setBuiltInZoomControls(true);

		// If either extra is missing, getStringExtra returns null and parseDouble throws, so
		// callers must pass both extras as decimal strings.
		double longitude = Double.parseDouble(getIntent().getStringExtra("longitude"));
		double latitude = Double.parseDouble(getIntent().getStringExtra("latitude"));
		// GeoPoint takes microdegrees, e.g. latitude 30.690253 becomes 30690253.
		GeoPoint point = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));

		// The overlay's drawable is its default marker; the item below also sets the same icon on
		// itself.
		mOverlay = new ItemizedOverlay(getResources().getDrawable(R.drawable.icon_marka),
				mMapView);
		OverlayItem item = new OverlayItem(point, "", "");
		item.setMarker(getResources().getDrawable(R.drawable.icon_marka));
		mOverlay.addItem(item);
		// The overlay shows only once it is in the map's overlay list and refresh() has redrawn
		// the map.
		mMapView.getOverlays().add(mOverlay);
		mMapView.refresh();

		mMapController.setCenter(point);
	}

	/**
	 * Public and taking a View so it can serve as a click handler; it only closes the page.
	 */
	public void onBack(View v) {
		finish();
	}

	@Override
	protected void onPause() {
		// The MapView's own pause and resume run here, beside BaseActivity's analytics report in
		// super.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Frees the map view; it must run before super.onDestroy, and the view is not used after
		// it.
		mMapView.destroy();
		super.onDestroy();
	}
}
