/*
 * Checks the app's start-up path under Robolectric against the server fixture. It covers the
 * splash screen leading to Home and Home's list of shops near the test position. It also covers
 * what start-up does with a newer app version, a newer config, a stored login, a missing location
 * fix and a stopped server. Most tests change the server first, launch through the splash with
 * launchToHome, and use waitFor until the asynchronous results show in views or in Preferences.
 */
package com.oblarix.dcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.oblarix.dcar.preferences.Preferences;
import com.oblarix.dcar.server.DCarServer;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The splash screen's start-up and the Home list of nearby shops. */
public class StartTest extends AppTestBase {

	@Test
	public void splashOpensHomeWhichListsNearbyShops() throws Exception {
		DCarHomeActivity home = launchToHome();
		// the area tree of the bundled config is loaded
		assertEquals("北京", DCarApplication.areaArray.get(0).name);
		ListView list = (ListView) home.findViewById(R.id.listViewMerchant);
		waitFor("the shop list", () -> list.getAdapter().getCount() > 1);
		String shown = allText(list);
		// Both the shop name and its minimum-order text, split over two lines, must appear in the
		// list's text.
		assertTrue(shown, shown.contains("川味小馆") && shown.contains("起送价：\n20元"));
		assertTrue(shown, shown.contains("意式披萨坊"));
		// the shop 4 km away is outside the default 2 km search
		assertFalse(shown, shown.contains("清河烤鸭坊"));
	}

	@Test
	public void newerAppVersionShowsTheUpdateDialogInsteadOfHome() throws Exception {
		// Version 9.0 is published as newer than the installed app, which makes the splash show
		// the update dialog.
		server.publishApk("9.0", server.baseUrl() + "/dcar.apk");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("9.0"));
		// the dialog came from the splash's timer task, which would then open Home: let it end
		waitFor("the splash's timer task to end", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t != Thread.currentThread() && Arrays.stream(t.getStackTrace())
						.anyMatch(f -> f.getClassName().startsWith(SplashActivity.class.getName()))));
		// A thread other than the test's that holds a SplashActivity frame, nested classes
		// included by name prefix, counts as the timer task still running. Once none is left, no
		// Home start can still come, so a null here is final.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void newerConfigIsDownloadedAndSystemMessageShownOnHome() throws Exception {
		// Config version 2 adds an area with id 3, and the app downloads it at start because it is
		// newer than the bundled one.
		server.publishConfig(2, new JSONObject().put("id", 3).put("name", "广州"));
		server.setSysMsg("本周满30减5");
		DCarHomeActivity home = launchToHome();
		waitFor("the new config's areas", () -> DCarApplication.areaArray.size() == 3
				&& "广州".equals(DCarApplication.areaArray.get(2).name));
		// The downloaded config is also stored in Preferences, not only loaded into areaArray.
		assertTrue(Preferences.getConfig().contains("广州"));
		assertEquals("本周满30减5", text(home, R.id.sysmsg));
	}

	@Test
	public void storedLoginIsRefreshedAtStart() throws Exception {
		storeLogin("diner");
		// The score changes on the server before launch, so seeing 480 in the app proves a refresh
		// at start.
		server.user("diner").score = 480;
		DCarHomeActivity home = launchToHome();
		waitFor("the refreshed profile", () -> DCarApplication.getLoginUser().score == 480);
		// The stored session JSON is rewritten with the refreshed fields as well.
		assertTrue(Preferences.getSid("dcar_sid").contains("\"score\":480"));
		assertEquals("diner", text(home, R.id.user_info1));
	}

	@Test
	public void homeListLoadsTheNextPageAndRefreshesOnPull() throws Exception {
		// Adds seven shops at latitude offsets of 0.001 to 0.007 degrees, about 111 m to 780 m
		// from the test position, all inside the default 2 km search.
		for (int i = 1; i <= 7; i++) {
			addShop("新店" + i, LATITUDE + 0.001 * i);
		}
		DCarHomeActivity home = launchToHome();
		ListView list = (ListView) home.findViewById(R.id.listViewMerchant);
		ListAdapter shops = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Ten on the first page and eleven after the second show a page size of 10 and eleven
		// shops in range.
		waitFor("the first page", () -> shops.getCount() == 10);
		assertEquals(1, list.getFooterViewsCount());
		// Position 0 is the header and positions 1 to 10 are the shops, so position 11 is the
		// footer that loads the next page.
		list.getAdapter().getView(11, null, list).performClick();
		waitFor("the second page", () -> shops.getCount() == 11);
		// With the last page loaded, the footer is gone, so no further page can be asked for.
		assertEquals(0, list.getFooterViewsCount());

		// The new shop sits at the test latitude itself, at distance zero.
		addShop("门口小店", LATITUDE);
		pullToRefresh(list);
		waitFor("the refreshed list", () -> allText(list).contains("门口小店"));
		// A pull starts again from the first page of 10 rather than adding to the 11 already
		// shown.
		assertEquals(10, shops.getCount());
	}

	private void addShop(String name, double latitude) {
		DCarServer.Merchant m = new DCarServer.Merchant();
		m.merchant_name = name;
		m.latitude = latitude;
		m.longitude = LONGITUDE;
		m.merchant_type_id = 1;
		server.addMerchant(m);
	}

	@Test
	public void locatingAgainGetsItsOwnFullTimeout() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The last GPS fix is saved and then cleared, so Home starts without a fix and the saved
		// one can be delivered later.
		Location fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		DCarHomeActivity home = launchToHome();
		// no fix in the first 10 s, then the "nearby" button locates again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		home.findViewById(R.id.tb_nearby).performClick();
		// the first round's 15 s pass, and the second round is still locating
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		// Timeline: the first round starts at 0 s and times out at 15 s, and the button starts a
		// second round at 10 s. At 18 s the first timeout has passed but the second's, due at 25
		// s, has not, so the screen must still be locating.
		assertEquals("正在定位...", text(home, R.id.add_text));
		// Delivering the saved fix to the second round fills the list with the nearby shops.
		shadowOf(lm).simulateLocation(fix);
		ListView list = (ListView) home.findViewById(R.id.listViewMerchant);
		waitFor("the shop list", () -> allText(list).contains("川味小馆"));
	}

	@Test
	public void homeShowsErrorWhenTheServerIsDown() throws Exception {
		// Once the server is stopped every request fails, and Home must answer that with its error
		// view.
		server.stop();
		DCarHomeActivity home = launchToHome();
		View error = home.findViewById(R.id.error);
		waitFor("the error view", () -> error.getVisibility() == View.VISIBLE);
	}
}
