/*
 * Sets each test up against a new server replacement and cleans the app's lasting state
 * afterwards. startServer points Constants.URL at the server's loopback URL and fixes the device's
 * GPS position and geocoder answer, and stopServer clears shared preferences and static fields.
 * The app's requests run on AsyncTask's serial executor in real threads, while their replies are
 * handled on Robolectric's paused main looper only when a helper idles it. Tests therefore call
 * waitFor, settle, answered or requestsDone after an action before they assert. next and
 * launchToHome turn recorded start intents into running activities.
 */
package com.oblarix.dcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblarix.dcar.LBS.LBSManagement;
import com.oblarix.dcar.preferences.Preferences;
import com.oblarix.dcar.server.DCarServer;
import com.oblarix.dcar.util.Constants;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app as its users do: DCarApplication, then its screens, against the server replacement
 * on a loopback port, with the device located near the seeded shops.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Close to the seeded shops, so that the nearby list is not empty; the shop map test compares
	 * the map centre with this latitude.
	 */
	protected static final double LATITUDE = 39.98;
	protected static final double LONGITUDE = 116.31;

	/**
	 * A new server for each test, so server state never carries over.
	 */
	protected DCarServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		// Robolectric gives every test a new Application.
		app = RuntimeEnvironment.getApplication();
		// Preferences keeps the context of the first application it saw; each test has a new one.
		Field context = Preferences.class.getDeclaredField("context");
		// The field is private and static, so it is opened and set on no instance.
		context.setAccessible(true);
		context.set(null, app);
		// The app builds its request URLs from Constants.URL, so the URL is set before any screen
		// starts.
		server = DCarServer.start();
		Constants.URL = server.url();
		// The position is in place before a test launches anything.
		locateAt(LATITUDE, LONGITUDE);
	}

	@After
	public void stopServer() {
		server.stop();
		// The app keeps its user and position in static fields, which outlive a test's application.
		app.getSharedPreferences("dcar_info", Context.MODE_PRIVATE).edit().clear().commit();
		app.getSharedPreferences("dcar_config", Context.MODE_PRIVATE).edit().clear().commit();
		// Without these resets a login, an area list or a position would carry into the next test.
		DCarApplication.user = null;
		DCarApplication.areaArray = null;
		LBSManagement.loc = null;
	}

	/**
	 * The position reaches the app in two ways: a GPS fix through the shadow LocationManager, and
	 * the address the geocoder answers for any lookup.
	 */
	protected void locateAt(double latitude, double longitude) throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// The fix is stamped with the current time so that it counts as fresh.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(location);
		// the device's geocoder names the place
		Address address = new Address(Locale.CHINA);
		address.setLocality("北京市");
		address.setThoroughfare("中关村大街");
		address.setAddressLine(0, "北京市海淀区中关村大街");
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		// LBSManagement holds its own Geocoder in the private field mGeocoder; that instance's
		// shadow is given this one address to return.
		Field geocoder = LBSManagement.class.getDeclaredField("mGeocoder");
		geocoder.setAccessible(true);
		shadowOf((Geocoder) geocoder.get(DCarApplication.getLBSManagement()))
				.setFromLocation(Collections.singletonList(address));
	}

	/** Stores a login as the login screen does, so the app starts logged in. */
	protected void storeLogin(String nick) throws Exception {
		// The same JSON the server returns at login, stored under the key the login screen uses.
		Preferences.saveSid("dcar_sid", server.loginJson(nick).toString());
		// The cached user is cleared, so the app reads the login again from preferences.
		DCarApplication.user = null;
	}

	/** Idles the main looper until the condition holds, while background requests run. */
	protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Fails after 15 seconds rather than hanging the test run.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// Main-looper work runs only here; background threads make progress during the 20 ms
			// sleep.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Lets pending requests finish: idles until the server has been quiet for a moment. */
	protected void settle() throws Exception {
		// Fifteen rounds of idling and a 40 ms sleep, about 600 ms, then a last idle; no condition
		// is checked, so it only gives background work time.
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(40);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the server has had the call ("c/m") this many times, then as requestsDone(). */
	protected void answered(String call, int times) throws Exception {
		// received counts the calls by name, and ">=" lets further calls pass as well.
		waitFor(call + " x" + times, () -> server.received(call) >= times);
		requestsDone();
	}

	/** Waits until the app's requests, and those their replies start, are back on the main thread. */
	protected void requestsDone() throws Exception {
		// Drains the queue, reads the server's total call count, and drains again; a higher count
		// means that a reply started another request, so the loop repeats until a pass adds none.
		int before;
		do {
			drainRequests();
			before = server.received(null);
			drainRequests();
		} while (server.received(null) != before);
	}

	/** The app's requests run one at a time on the AsyncTask serial executor: queue behind them. */
	private static void drainRequests() throws Exception {
		// A task on the serial executor runs only after every task queued before it, so its
		// countdown marks the queue as empty up to this point.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue("requests still running", done.await(15, TimeUnit.SECONDS));
		// Idling then delivers the finished requests' results on the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Posts one call to the server as the app does and returns its data, to set up or check state. */
	protected static JSONObject call(DCarServer server, String c, String m, JSONObject p) throws Exception {
		// Posts form fields c, m and p, with p as URL-encoded JSON, and returns the reply's "data"
		// object; a reply without it throws.
		HttpURLConnection con = (HttpURLConnection) new URL(server.url()).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		String body = "c=" + c + "&m=" + m + "&p=" + URLEncoder.encode(p.toString(), "UTF-8");
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		String reply = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new JSONObject(reply).getJSONObject("data");
	}

	/** Starts the activity that the given one asked for, with that intent, as the system would. */
	protected <T extends Activity> T next(Activity from, Class<T> type) {
		// Takes the next recorded start intent, checks its class and sets up that activity with
		// the same intent, so its extras arrive as in the app.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the SplashActivity from the launcher and follows it to Home. */
	protected DCarHomeActivity launchToHome() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// peek leaves the intent queued for next.
		waitFor("the splash to open Home", () -> shadowOf(splash).peekNextStartedActivity() != null);
		return next(splash, DCarHomeActivity.class);
	}

	/** Pulls a pull-to-refresh list down from its top and lets go, as a finger would. */
	protected static void pullToRefresh(View list) {
		// One down at y 0, a move to y 2000, then the lift, with timestamps 50 ms apart.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 2000, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 2000, 0));
	}

	protected static String text(View root, int id) {
		// The view must be a TextView, or the cast throws.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** All text shown below a view, one string, for checks of what a screen shows. */
	protected static String allText(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// Hidden subtrees are skipped; every TextView's text ends with a newline, so checks such
		// as "a\nb\n" also test the order.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), sb);
			}
		}
	}
}
