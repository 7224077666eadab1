/*
 * Covers the delivery details form and placing orders, both logged in and as a device-bound guest.
 * The static helpers build the same objects the app passes between screens: `merchant` and `dish`
 * read them from the test server, `menuOrder` wraps them in the menu's intent to the details
 * screen, and `orderList` polls Home until the order centre list is filled. `OrderCentreTest`
 * reuses these helpers too. `fillAndGo` types the three required fields and follows "下一步" to the
 * confirm screen. Tests then check what the confirm screen shows, what the server stores and what
 * the preferences keep.
 */
package com.oblarix.dcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.oblarix.dcar.adapter.MerchantAdapter;
import com.oblarix.dcar.preferences.Preferences;
import com.oblarix.dcar.server.DCarServer;
import com.oblarix.dcar.types.GOOD;
import com.oblarix.dcar.types.Merchant;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The delivery details and placing the order, logged in or as a guest. */
public class OrderingTest extends AppTestBase {

	// ------------------------------------------------------------ helpers shared with OrderCentreTest

	/** The shop as the menu holds it (from Merchant/iDetail). */
	static Merchant merchant(DCarServer server, int id) throws Exception {
		// Built through the model's own `initMerchant` from `Merchant/iDetail`, as the app builds
		// it, so the parcel sent to the screens has the same fields.
		Merchant m = new Merchant();
		m.initMerchant(call(server, "Merchant", "iDetail", new JSONObject().put("merchant_id", id)));
		return m;
	}

	/** A dish of the shop as the menu holds it, with the count the user chose. */
	static GOOD dish(DCarServer server, int merchantId, int goodsId, int count) throws Exception {
		// Scans the whole goods list of the shop for the wanted id; a missing id fails with an
		// `AssertionError` rather than returning null.
		JSONArray list = call(server, "Goods", "iGetGoodsList", new JSONObject().put("merchant_id", merchantId))
				.getJSONArray("data_list");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getInt("goods_id") == goodsId) {
				GOOD g = new GOOD();
				g.initGOOD(list.getJSONObject(i));
				// The chosen count goes into `MYOrderNumber`, and the screens take it into the
				// total; for example dish 1 at 28.0 with count 2 gives 56.0.
				g.MYOrderNumber = count;
				return g;
			}
		}
		throw new AssertionError("no goods " + goodsId);
	}

	/** The intent the menu's order button sends to the delivery details screen. */
	static Intent menuOrder(Context context, Merchant m, GOOD... dishes) {
		// The varargs are copied into an `ArrayList` because `putParcelableArrayListExtra` takes
		// that type.
		ArrayList<GOOD> list = new ArrayList<GOOD>();
		for (GOOD g : dishes) {
			list.add(g);
		}
		return new Intent(context, DCarSelectAddressActivity.class).putExtra("mMerchant", m)
				.putParcelableArrayListExtra("orderGoodArray", list);
	}

	/** The customer's list of the order centre on Home, once it shows this many orders. */
	static ListView orderList(DCarHomeActivity home, int orders) throws Exception {
		// Polls for up to 15 s, idling the main looper so fragment transactions and request
		// callbacks run, then sleeping 20 ms between tries.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			android.support.v4.app.Fragment f = home.getSupportFragmentManager().findFragmentByTag("ordercenterFragment");
			if (f != null && f.getView() != null) {
				ListView list = (ListView) f.getView().findViewById(R.id.user).findViewById(R.id.listView);
				// A list without the header/footer wrapper or with fewer than `orders` rows counts
				// as not ready yet. More rows than asked also satisfy it.
				if (list.getAdapter() instanceof HeaderViewListAdapter
						&& ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() >= orders) {
					return list;
				}
			}
			Thread.sleep(20);
		}
		// Runs only when the 15-second deadline passes without a filled list.
		throw new AssertionError("the order centre did not show " + orders + " orders");
	}

	// ------------------------------------------------------------ helpers of this class

	private DCarSelectAddressActivity details(Merchant m, GOOD... dishes) {
		return Robolectric.buildActivity(DCarSelectAddressActivity.class, menuOrder(app, m, dishes)).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Clicks the first view whose text contains the label, searching the whole tree under `root`.
	 * The assertion fails the test when nothing matches, instead of throwing an index error.
	 */
	static void tapText(View root, String label) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		assertFalse("no view shows " + label, found.isEmpty());
		found.get(0).performClick();
	}

	/** Fills the form, and its OK saves the entry and opens the confirm screen. */
	private DCarOrderConfirmActivity fillAndGo(DCarSelectAddressActivity a, String contact, String address, String phone)
			throws Exception {
		type(a, R.id.sc_contact, contact);
		type(a, R.id.sc_address, address);
		type(a, R.id.sc_phone, phone);
		tapText(a.getWindow().getDecorView(), "下一步");
		// Waits only until a start is queued, so `next` finds the confirm intent. The form's
		// checks and save run before that start.
		waitFor("the confirm screen", () -> shadowOf(a).peekNextStartedActivity() != null);
		return next(a, DCarOrderConfirmActivity.class);
	}

	// ------------------------------------------------------------ delivery details

	@Test
	public void deliveryDetailsReachConfirmAndEachNewAddressJoinsTheHistory() throws Exception {
		Merchant shop = merchant(server, 1);
		GOOD dish = dish(server, 1, 1, 2);
		DCarSelectAddressActivity first = details(shop, dish);
		// meal time from the picker, quick remarks from two check boxes
		tap(first, R.id.sc_time);
		TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestDialog();
		picker.updateTime(12, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tapText(first.getWindow().getDecorView(), "不要辣");
		tapText(first.getWindow().getDecorView(), "少放盐");
		// The two remarks are joined with a comma in the order they were tapped.
		assertEquals("不要辣,少放盐", text(first.getWindow().getDecorView(), R.id.sc_remark));
		DCarOrderConfirmActivity confirm = fillAndGo(first, "张三", "中关村大街1号", "13912345678");
		String shown = allText(confirm.getWindow().getDecorView());
		for (String s : new String[] { "川味小馆", "宫保鸡丁", "张三", "中关村大街1号", "13912345678", "12:05", "不要辣,少放盐",
				"56.0元" }) {
			assertTrue(s + " in " + shown, shown.contains(s));
		}
		// back from the confirm screen and on again: the same entry is not added twice
		fillAndGo(first, "张三", "中关村大街1号", "13912345678");

		// the next order starts from the last details; a second person and place is added
		DCarSelectAddressActivity second = details(shop, dish);
		assertEquals("张三", text(second.getWindow().getDecorView(), R.id.sc_contact));
		fillAndGo(second, "李四", "五道口华清嘉园", "010-62345678");

		// the newest fills the form; the history lists both, and a row fills the form from it
		DCarSelectAddressActivity third = details(shop, dish);
		View root = third.getWindow().getDecorView();
		assertEquals("李四", text(root, R.id.sc_contact));
		tap(third, R.id.history_title);
		LinearLayout history = (LinearLayout) third.findViewById(R.id.history_layout);
		// a divider, then the newest first
		assertEquals(3, history.getChildCount());
		assertTrue(allText(history.getChildAt(1)).contains("李四"));
		assertTrue(allText(history.getChildAt(2)).contains("张三"));
		history.getChildAt(2).performClick();
		assertEquals("中关村大街1号", text(root, R.id.sc_address));
		assertEquals("12:05", text(root, R.id.sc_time));
		assertEquals("不要辣,少放盐", text(root, R.id.sc_remark));
		// After a history row is chosen the list is emptied, leaving no children.
		assertEquals(0, history.getChildCount());
	}

	@Test
	public void detailsRules_pickupNeedsNoAddressAndSavesNothing_badPhoneStops() throws Exception {
		DCarSelectAddressActivity a = details(merchant(server, 1), dish(server, 1, 4, 1));
		type(a, R.id.sc_contact, "王五");
		type(a, R.id.sc_address, "中关村大街2号");
		// Five digits are rejected, so no screen is started and only the toast is shown.
		type(a, R.id.sc_phone, "12345");
		tapText(a.getWindow().getDecorView(), "下一步");
		assertEquals("请输入正确的手机号或座机号", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).peekNextStartedActivity());

		tapText(a.getWindow().getDecorView(), "到店自取");
		// Pickup disables the address field, so the address typed earlier is not required; the
		// confirm screen shows pickup instead.
		assertFalse(a.findViewById(R.id.sc_address).isEnabled());
		type(a, R.id.sc_phone, "13912345678");
		tapText(a.getWindow().getDecorView(), "下一步");
		// Idled here because no wait precedes `next`, unlike in `fillAndGo`.
		shadowOf(Looper.getMainLooper()).idle();
		DCarOrderConfirmActivity confirm = next(a, DCarOrderConfirmActivity.class);
		assertTrue(allText(confirm.getWindow().getDecorView()).contains("自取"));
		String saved = Preferences.getAddress("user_address");
		// A pickup order saves no address: the stored address must be null or empty.
		assertTrue(saved, saved == null || saved.length() == 0);
	}
	// ------------------------------------------------------------ placing the order

	@Test
	public void loggedInOrderTakesThePromotionOnceRecordedAndHomeThenShowsTheOrderCentre() throws Exception {
		storeLogin("diner");
		DCarHomeActivity home = launchToHome();
		ListView list = (ListView) home.findViewById(R.id.listViewMerchant);
		waitFor("the shop list", () -> list.getAdapter().getCount() > 3);
		ArrayList<Merchant> shops = ((MerchantAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter())
				.getMerchant();
		// Starts at 1 because the list's position 0 is not a shop; `row - 1` indexes the adapter's
		// own list.
		int row = 1;
		while (shops.get(row - 1).merchant_id != 2) {
			row++;
		}
		list.performItemClick(list.getChildAt(row), row, 0);
		// The menu intent is consumed here and kept, because Home's result is delivered against it
		// at the end.
		Intent toMenu = shadowOf(home).getNextStartedActivity();
		Merchant shop = toMenu.getParcelableExtra("merchant");
		assertEquals(2, shop.merchant_id);

		DCarSelectAddressActivity details = details(shop, dish(server, 2, 6, 2), dish(server, 2, 8, 1));
		type(details, R.id.sc_contact, "张三");
		type(details, R.id.sc_address, "中关村大街1号");
		type(details, R.id.sc_phone, "13912345678");
		tapText(details.getWindow().getDecorView(), "下一步");
		waitFor("the confirm screen", () -> shadowOf(details).peekNextStartedActivity() != null);
		Intent toConfirm = shadowOf(details).peekNextStartedActivity();
		DCarOrderConfirmActivity confirm = next(details, DCarOrderConfirmActivity.class);
		String shown = allText(confirm.getWindow().getDecorView());
		// The confirm screen must show the promotion line and the 91.0 total for shop 2's dishes;
		// the server below stores the same total.
		assertTrue(shown, shown.contains("活动优惠") && shown.contains("91.0元") && shown.contains("玛格丽特披萨"));

		tapText(confirm.getWindow().getDecorView(), "提交订单");
		waitFor("the order to be placed", confirm::isFinishing);
		DCarServer.Order order = server.orders().get(0);
		assertEquals(91.0, order.total_price, 0.001);
		assertEquals("中关村大街1号", order.send_address);
		assertEquals(server.user("diner").user_id, order.user_id);
		// an order at a shop without a promotion leaves the count alone
		DCarOrderConfirmActivity plain = fillAndGo(details(merchant(server, 3), dish(server, 3, 10, 1)), "张三",
				"中关村大街1号", "13912345678");
		tapText(plain.getWindow().getDecorView(), "提交订单");
		waitFor("the order to be placed", plain::isFinishing);
		// the promotion count survives a restart of the app
		DCarApplication.user = null;
		assertEquals(1, DCarApplication.getLoginUser().activity_1_join_count);

		// the result travels back: confirm -> details -> menu -> Home, which opens the order centre
		assertEquals(DCarApplication.ORDER_RESULT_CODE_OK, shadowOf(confirm).getResultCode());
		// Each screen passes the OK result one step back; the details screen finishes with the
		// same code, and Home's result then opens the order centre.
		shadowOf(details).receiveResult(toConfirm, DCarApplication.ORDER_RESULT_CODE_OK, null);
		assertTrue(details.isFinishing());
		assertEquals(DCarApplication.ORDER_RESULT_CODE_OK, shadowOf(details).getResultCode());
		shadowOf(home).receiveResult(toMenu, DCarApplication.ORDER_RESULT_CODE_OK, null);
		// Asking for just one row waits until the new order is listed.
		ListView orders = orderList(home, 1);
		assertTrue(orders.isShown());
		String centre = allText(orders);
		assertTrue(centre, centre.contains("意式披萨坊") && centre.contains("91.0元"));
	}

	@Test
	public void guestOrdersUnderTheDeviceIdThenReusesTheGuestSessionAndSeesItsOrders() throws Exception {
		// The permission and a fixed device ID must be set before ordering, since the guest's name
		// is built from that ID.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		Merchant shop = merchant(server, 1);
		// Two guest orders are placed, so the second can be checked to reuse the guest session
		// from the first instead of making a new user.
		for (int i = 0; i < 2; i++) {
			DCarOrderConfirmActivity confirm = fillAndGo(details(shop, dish(server, 1, 1, 1), dish(server, 1, 4, 2)),
					"游客", "中关村大街3号", "13912345678");
			tapText(confirm.getWindow().getDecorView(), "提交订单");
			waitFor("the order to be placed", confirm::isFinishing);
		}
		// named by the device ID and this install's own key, opened by this install's own password
		DCarServer.User guest = server.user(server.orders().get(0).user_id);
		assertTrue(guest.nick_name, guest.nick_name.startsWith("guest:860000000000001-"));
		// The password on the server matches the one kept in this install's preferences, and the
		// stored sid is the guest's sid.
		assertEquals(Preferences.getGuestKey("GuestPassword"), guest.password);
		assertTrue(guest.is_guest);
		assertEquals(guest.sid, Preferences.getGuestSID());
		assertEquals(2, server.orders().size());
		for (DCarServer.Order o : server.orders()) {
			assertEquals(guest.user_id, o.user_id);
			// Each total is 32.0: dish 1 at 28.0 once plus dish 4 at 2.0 twice.
			assertEquals(32.0, o.total_price, 0.001);
		}

		// the guest's order centre lists both
		DCarHomeActivity home = launchToHome();
		// The book-dinner button is passed as the view argument to `OnOrdercenter`; the test then
		// expects the guest's two orders in the list.
		home.OnOrdercenter(home.findViewById(R.id.btn_bookdinner));
		ListView orders = orderList(home, 2);
		assertTrue(allText(orders).contains("川味小馆"));
	}
}
