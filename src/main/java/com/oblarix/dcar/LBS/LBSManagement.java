/*
 * Only one round of locating runs at a time. startLoc registers the listener for each provider the
 * device has and may at once deliver the freshest cached fix. onFix lets only the first fix of a
 * round through, unregisters the listener and starts a thread for the Geocoder lookup. The named
 * Loc is then posted through a main-looper Handler, so the static loc and the callback change
 * together on the main thread. A provider the app lacks permission for is skipped.
 */
package com.oblarix.dcar.LBS;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Locates the device through the system LocationManager. Each startLoc() asks for one fix: the
 * last known location if a provider has one, otherwise the first update from the GPS or network
 * provider. The fix is named by the Geocoder on a background thread, then stored in loc and passed
 * to the callback on the main thread. Locating stops by itself after a fix, so mIsStart is false
 * again and the next startLoc() locates anew.
 */
public class LBSManagement {
	/** The last delivered position; null until the first fix. */
	public static Loc loc;

	/** True from startLoc() until a fix arrives or stopLoc() is called. */
	public boolean mIsStart;

	private Context mContext;
	private LocationManager mLocationManager;
	private Geocoder mGeocoder;
	private LOCCallback mLOCCallback;
	/**
	 * Carries the result from the lookup thread back to the main thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Every live update goes to onFix, which drops it unless a round is still open.
	 */
	private LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			onFix(location);
		}
	};

	public LBSManagement(Context context) {
		mContext = context;
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		mGeocoder = new Geocoder(mContext, Locale.getDefault());
	}

	/**
	 * The callback that receives the next fixes; null stops delivery but not the locating.
	 */
	public void setLOCCallback(LOCCallback callback) {
		mLOCCallback = callback;
	}

	public void startLoc() {
		// Set before any fix can arrive, because a cached fix below goes straight to onFix, which
		// ignores fixes while mIsStart is false.
		mIsStart = true;
		// Only whether a provider exists is checked, not whether it is enabled.
		List<String> providers = mLocationManager.getAllProviders();
		Location last = null;
		String[] wanted = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
		for (String provider : wanted) {
			if (!providers.contains(provider)) {
				continue;
			}
			try {
				// A minimum time and distance of 0 ask for every update; the first one ends the
				// round anyway.
				mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener,
						Looper.getMainLooper());
				Location l = mLocationManager.getLastKnownLocation(provider);
				// Keeps the newest cached fix by timestamp; for example, a GPS fix at time 1000
				// loses to a network fix at 1500.
				if (l != null && (last == null || l.getTime() > last.getTime())) {
					last = l;
				}
			} catch (SecurityException e) {
				// The provider is not permitted for this app; the other one may still be.
				e.printStackTrace();
			}
		}
		// A cached fix ends the round at once and removes the listeners just registered. Without
		// one, the round stays open until a live update or stopLoc().
		if (last != null) {
			onFix(last);
		}
	}

	/**
	 * The host may also call this to abandon a round; onFix's guard then ignores any later fix.
	 */
	public void stopLoc() {
		mIsStart = false;
		mLocationManager.removeUpdates(mLocationListener);
	}

	/**
	 * Ends this round of locating and resolves the place name off the main thread.
	 */
	private void onFix(Location location) {
		// Both the listener and startLoc lead here, so this guard passes only the first fix of a
		// round, even when GPS and network report back to back.
		if (!mIsStart) {
			return;
		}
		// The round ends before the lookup, so startLoc may be called again while the earlier name
		// is still being resolved.
		stopLoc();
		final Loc newLoc = new Loc();
		newLoc.latitude = location.getLatitude();
		newLoc.longitude = location.getLongitude();
		// getFromLocation can block on the network, so each fix gets its own thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				nameLoc(newLoc);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// loc is written only here, on the main thread and after naming, so this
						// path never exposes a half-filled Loc.
						loc = newLoc;
						if (mLOCCallback != null) {
							mLOCCallback.onLoc(newLoc);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * name is the most specific part of the address (street, else district, else city), allname
	 * the full address. Without a Geocoder answer both keep Loc's default text.
	 */
	private void nameLoc(Loc target) {
		// Without a geocoding backend, the Loc keeps its coordinates and the default names.
		if (!Geocoder.isPresent()) {
			return;
		}
		List<Address> addresses;
		try {
			addresses = mGeocoder.getFromLocation(target.latitude, target.longitude, 1);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		if (addresses == null || addresses.isEmpty()) {
			return;
		}
		Address address = addresses.get(0);
		// Tries the fields from most to least specific; the feature name is the last resort.
		String name = firstNonEmpty(address.getThoroughfare(), address.getSubLocality(),
				address.getLocality(), address.getFeatureName());
		StringBuilder all = new StringBuilder();
		// getMaxAddressLineIndex is -1 when there are no lines, so the loop is skipped; the lines
		// are joined with no separator.
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			if (address.getAddressLine(i) != null) {
				all.append(address.getAddressLine(i));
			}
		}
		// The fallback joins the address from province-level area down to house number, also with
		// no separator.
		if (all.length() == 0) {
			String[] parts = {address.getAdminArea(), address.getLocality(),
					address.getSubLocality(), address.getThoroughfare(),
					address.getSubThoroughfare()};
			for (String part : parts) {
				if (part != null) {
					all.append(part);
				}
			}
		}
		if (name != null) {
			target.name = name;
		}
		if (all.length() > 0) {
			target.allname = all.toString();
		} else if (name != null) {
			target.allname = name;
		}
	}

	/**
	 * Returns the first argument that is neither null nor empty, or null when all are, which
	 * leaves nameLoc's defaults in place.
	 */
	private static String firstNonEmpty(String... values) {
		for (String value : values) {
			if (value != null && value.length() > 0) {
				return value;
			}
		}
		return null;
	}
}
