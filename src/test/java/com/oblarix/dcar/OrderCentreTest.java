/*
 * Drives the customer's side of an order after it is placed, against the in-process test server
 * `server` that every test sets up through `AppTestBase`. `place` creates orders straight through
 * `Order/iCreate`, and `shopSets` moves them on as the shop's owner would. `detail` then opens the
 * detail screen on the server's current copy of an order. The tests check what the screens show
 * after each server change and what the server holds after each tap: paging and refresh in the
 * order centre, cancel and receipt, review and points, and the reminder service's alarm-driven
 * polling and notification.
 */
package com.oblarix.dcar;

import static com.oblarix.dcar.OrderingTest.orderList;
import static com.oblarix.dcar.OrderingTest.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import com.oblarix.dcar.adapter.OrderAdapter;
import com.oblarix.dcar.preferences.Preferences;
import com.oblarix.dcar.server.DCarServer;
import com.oblarix.dcar.service.CommuniateAlarmService;
import com.oblarix.dcar.service.UdpDeviceMsg;
import com.oblarix.dcar.types.Order;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The customer's order centre, order detail, review and order reminder. */
public class OrderCentreTest extends AppTestBase {

	/** Places an order of shop 1 (宫保鸡丁 28 and 米饭 2) for the session, as Order/iCreate does. */
	private int place(String sid) throws Exception {
		// Every call places the same two dishes for shop 1 at 28.0 and 2.0, so each order totals
		// 30.0, which the order centre test expects to see. The returned `order_id` is what
		// `shopSets` and `detail` take.
		return call(server, "Order", "iCreate", new JSONObject().put("sid", sid).put("merchant_id", 1)
				.put("goods_ids", "1,4").put("goods_counts", "1,1").put("prices", "28.0,2.0")
				.put("send_username", "张三").put("send_address", "中关村大街1号").put("send_phone", "13912345678"))
				.getInt("order_id");
	}

	/** The shop's owner moves the order on, as the owner's detail screen does (Order/iEdit). */
	private void shopSets(int orderId, int status) throws Exception {
		// Logs in as the owner each time to get a shop session, because the customer's sid cannot
		// move an order on for the shop.
		JSONObject r = call(server, "Order", "iEdit", new JSONObject().put("sid", server.loginJson("owner").getString("sid"))
				.put("merchant_id", 1).put("order_id", orderId).put("status", status));
		// A status code other than 1 fails the calling test here, before any screen is checked.
		assertEquals(1, r.getInt("status_code"));
	}

	/** The detail screen as the order centre opens it for a customer. */
	private DCarOrderDetailActivity detail(String sid, int orderId) throws Exception {
		Order order = new Order();
		// The order is fetched fresh from `Order/iDetail`, so a status set by `shopSets`
		// beforehand shows on the screen.
		order.initOrder(call(server, "Order", "iDetail", new JSONObject().put("sid", sid).put("order_id", orderId)));
		Intent i = new Intent(app, DCarOrderDetailActivity.class).putExtra("isBusiness", false)
				.putExtra("isGuest", false).putExtra("order", order);
		// `setup()` runs the activity through create, start and resume. `requestsDone()` then
		// waits for the screen's own requests, so callers can read the panel at once.
		DCarOrderDetailActivity d = Robolectric.buildActivity(DCarOrderDetailActivity.class, i).setup().get();
		requestsDone();
		return d;
	}

	/**
	 * Looks only inside the customer panel `R.id.user`, so an id that the shop's panel also uses
	 * cannot match there.
	 */
	private static View userButton(DCarOrderDetailActivity d, int id) {
		return d.findViewById(R.id.user).findViewById(id);
	}

	private static String userPanel(DCarOrderDetailActivity d) {
		return allText(d.findViewById(R.id.user));
	}

	// ------------------------------------------------------------ order centre

	@Test
	public void orderCentreListsTwentyAPageLoadsMoreRefreshesAndOpensAnOrder() throws Exception {
		storeLogin("diner");
		String sid = server.user("diner").sid;
		// 21 orders fill one page of 20 and leave exactly one for the second page.
		for (int i = 0; i < 21; i++) {
			place(sid);
		}
		DCarHomeActivity home = launchToHome();
		home.OnOrdercenter(home.findViewById(R.id.btn_ordercenter));
		ListView list = orderList(home, 20);
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		assertEquals(20, adapter.getWrappedAdapter().getCount());
		// Position 1 is checked, not 0; this test takes position 1 as the first order row and
		// later clicks the same position to open an order.
		assertTrue(allText(list.getChildAt(1)).contains("21"));

		// the footer of a full page loads the next one
		View footer = adapter.getView(adapter.getCount() - 1, null, list);
		assertEquals(View.VISIBLE, footer.getVisibility());
		footer.performClick();
		// `adapter` still wraps the same `OrderAdapter`, so the count rises in place from 20 to 21
		// once page two arrives.
		waitFor("page two", () -> adapter.getWrappedAdapter().getCount() == 21);

		// refresh shows a new order first
		int newest = place(sid);
		// placed in the afternoon: times read on a 24-hour clock
		Calendar afternoon = Calendar.getInstance();
		// `Calendar.set` leaves the milliseconds of now in place, but the integer division by 1000
		// below drops them. The stored `create_time` is in whole seconds.
		afternoon.set(2026, Calendar.DECEMBER, 16, 17, 47, 30);
		// Changed on the server's record after placing, so only the refreshed list can show the
		// time; hour 17 proves the screen formats on a 24-hour clock.
		server.order(newest).create_time = afternoon.getTimeInMillis() / 1000;
		// Refresh lives in the fragment's view, which `orderList` also finds by the tag
		// `ordercenterFragment`.
		View centre = home.getSupportFragmentManager().findFragmentByTag("ordercenterFragment").getView();
		centre.findViewById(R.id.refresh).performClick();
		ListView again = orderList(home, 20);
		waitFor("the new order", () -> allText(again).contains("订单号：" + newest));
		assertTrue(allText(again).contains("2026-12-16 17:47:30"));
		// After a refresh the list must hold exactly one footer, not one more added on every
		// reload.
		assertEquals(1, again.getFooterViewsCount());

		// a recycled row bound to an order without a cart keeps nothing of the one before
		OrderAdapter rows = new OrderAdapter(home);
		ArrayList<Order> orders = new ArrayList<Order>();
		orders.add(((OrderAdapter) adapter.getWrappedAdapter()).getOrderList().get(0));
		orders.add(new Order());
		rows.setArrayList(orders);
		// The row built for the real order at position 0 is passed back as the convert view for
		// the empty `Order`. The cart fields must come out blank, not left over from the first
		// order.
		View row = rows.getView(1, rows.getView(0, null, again), again);
		// The two texts are joined so that a single assertion covers both the first and the fifth
		// item field.
		assertEquals("", text(row, R.id.orderItem1) + text(row, R.id.orderItem5));

		// a row opens its detail
		again.performItemClick(again.getChildAt(1), 1, 0);
		DCarOrderDetailActivity d = next(home, DCarOrderDetailActivity.class);
		// The panel text appears only after the detail's own request returns, so the check waits
		// for it.
		waitFor("the detail", () -> userPanel(d).contains("确认您的订单"));
		String shown = allText(d.getWindow().getDecorView());
		// 30.0元 is the 28.0 + 2.0 of `place`, and the create time is the one set before the
		// refresh.
		assertTrue(shown, shown.contains("川味小馆") && shown.contains("宫保鸡丁") && shown.contains("30.0元")
				&& shown.contains("中关村大街1号") && shown.contains("2026-12-16 17:47:30下单"));
	}

	// ------------------------------------------------------------ order detail

	@Test
	public void detailCancelsAnOpenOrderConfirmsReceiptOfAConfirmedOneAndCallsTheShop() throws Exception {
		storeLogin("diner");
		String sid = server.user("diner").sid;
		int open = place(sid);
		// Both orders start out alike; only `confirmed` is later moved on by the shop.
		int confirmed = place(sid);

		DCarOrderDetailActivity d = detail(sid, open);
		assertEquals(View.VISIBLE, userButton(d, R.id.btn_cancel).getVisibility());
		userButton(d, R.id.btn_cancel).performClick();
		waitFor("the cancel", () -> userPanel(d).contains("订单已被取消"));
		// The server's record is checked as well as the screen, so a cancel shown only locally
		// would fail.
		assertEquals(6, server.order(open).status);
		assertEquals(View.GONE, userButton(d, R.id.btn_cancel).getVisibility());

		// The shop moves the second order to status 2 before its detail is opened, so the screen
		// starts with the panel and receipt button for that state.
		shopSets(confirmed, 2);
		DCarOrderDetailActivity d2 = detail(sid, confirmed);
		assertTrue(userPanel(d2), userPanel(d2).contains("已经确认您的订单"));
		assertEquals(View.VISIBLE, userButton(d2, R.id.btn_ok).getVisibility());
		userButton(d2, R.id.btn_ok).performClick();
		// The review button appearing is the sign that the receipt reply has been applied.
		waitFor("the receipt", () -> userButton(d2, R.id.btn_pl).getVisibility() == View.VISIBLE);
		assertEquals(4, server.order(confirmed).status);
		assertEquals("确认收货成功。", ShadowToast.getTextOfLatestToast());

		d2.findViewById(R.id.phone).performClick();
		// `getNextStartedActivity` consumes the dial intent. The call report to the server is
		// checked separately, because it arrives asynchronously.
		Intent dial = shadowOf(d2).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-62510001", dial.getDataString());
		waitFor("the call report", () -> server.calls().contains("010-62510001"));
	}

	/**
	 * The screen is opened while the order is still open, and the shop moves it on afterwards. The
	 * cancel button is therefore still shown, but the server refuses the cancel.
	 */
	@Test
	public void detailRules_aCancelTheShopHasOvertakenFailsAndKeepsTheButtons() throws Exception {
		storeLogin("diner");
		String sid = server.user("diner").sid;
		int id = place(sid);
		DCarOrderDetailActivity d = detail(sid, id);
		shopSets(id, 2);
		userButton(d, R.id.btn_cancel).performClick();
		waitFor("the refusal", () -> "取消订单失败，请重新再试。".equals(ShadowToast.getTextOfLatestToast()));
		// The refusal must leave the shop's status 2 in place and keep the cancel button for
		// another try.
		assertEquals(2, server.order(id).status);
		assertEquals(View.VISIBLE, userButton(d, R.id.btn_cancel).getVisibility());

		// with neither a login nor a guest session left, the detail closes
		Intent open = d.getIntent();
		// Clears both the logged-in user and the stored sid, so the activity built next has no
		// session of either kind.
		DCarApplication.user = null;
		Preferences.saveSid("dcar_sid", "");
		// The same intent is reused, so only the missing session can make the new activity finish
		// during setup.
		assertTrue(Robolectric.buildActivity(DCarOrderDetailActivity.class, open).setup().get().isFinishing());
	}

	// ------------------------------------------------------------ review

	@Test
	public void reviewOfAReceivedOrderShowsForTheShopAndAddsPoints() throws Exception {
		storeLogin("diner");
		String sid = server.user("diner").sid;
		int id = place(sid);
		shopSets(id, 2);
		// The customer's own sid sets status 4 after the shop's 2, which is the state in which the
		// detail offers the review button.
		call(server, "Order", "iEdit", new JSONObject().put("sid", sid).put("order_id", id).put("status", 4));
		// The points are read before reviewing, so the assertion below checks a rise of exactly
		// 30.
		int points = server.user("diner").score;

		DCarOrderDetailActivity d = detail(sid, id);
		userButton(d, R.id.btn_pl).performClick();
		// The intent is peeked, not consumed, so `next` can still start the review screen from it.
		// The same intent is kept to hand its result back to `d` later.
		Intent toReview = shadowOf(d).peekNextStartedActivity();
		DCarOrderPLActivity pl = next(d, DCarOrderPLActivity.class);
		((RatingBar) pl.findViewById(R.id.ratingBar1)).setRating(5);
		((RatingBar) pl.findViewById(R.id.ratingBar2)).setRating(4);
		((EditText) pl.findViewById(R.id.content)).setText("麻辣鲜香，送得很快");
		tapText(pl.getWindow().getDecorView(), "提交评价");
		waitFor("the review", pl::isFinishing);
		assertEquals(DCarApplication.PL_RESULT_CODE_OK, shadowOf(pl).getResultCode());
		assertEquals(5, server.order(id).status);
		// The review moves the order to status 5 and adds 30 points to the customer's score.
		assertEquals(points + 30, server.user("diner").score);
		DCarServer.Comment c = server.comments().get(server.comments().size() - 1);
		assertEquals(5, c.grade);
		assertEquals(4, c.grade_2);
		// The test sets only two rating bars, yet it expects 3 as the third grade on the stored
		// comment.
		assertEquals(3, c.grade_3);

		// Feeding the OK result back to the detail is what hides its review button; without it the
		// button would stay.
		shadowOf(d).receiveResult(toReview, DCarApplication.PL_RESULT_CODE_OK, null);
		assertEquals(View.GONE, userButton(d, R.id.btn_pl).getVisibility());

		// the shop's comment list shows it
		DCarCommentListActivity comments = Robolectric.buildActivity(DCarCommentListActivity.class,
				new Intent(app, DCarCommentListActivity.class).putExtra("merchant_id", 1)).setup().get();
		// The comment list of shop 1 is built from the server, so the review text proves the
		// comment was stored under that shop.
		waitFor("the comment", () -> allText(comments.findViewById(R.id.listViewComment)).contains("麻辣鲜香，送得很快"));
	}

	// ------------------------------------------------------------ order reminder

	/** The posted notification that tells the customer the shop confirmed, or null. */
	private static Notification confirmedNotice(NotificationManager nm) {
		// Returns the first posted notification whose text matches exactly. `String.valueOf` turns
		// a missing text into "null", so notifications without text are skipped.
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if ("您的订单已被确定。".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
				return n;
			}
		}
		return null;
	}

	/**
	 * Runs the reminder from order placement through to the notification. The service's alarm is
	 * fired by hand, and between firings the test waits for polls to finish.
	 */
	@Test
	public void reminderServicePollsOnItsAlarmAndNotifiesOnceTheShopConfirms() throws Exception {
		storeLogin("diner");
		DCarOrderConfirmActivity confirm = Robolectric.buildActivity(DCarOrderConfirmActivity.class,
				OrderingTest.menuOrder(app, OrderingTest.merchant(server, 1), OrderingTest.dish(server, 1, 1, 1))
						.setClass(app, DCarOrderConfirmActivity.class)).setup().get();
		// Placing from the confirm screen is what starts the reminder service, which the next
		// assertions catch through the started-service intent.
		confirm.onOk(null);
		waitFor("the order", confirm::isFinishing);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CommuniateAlarmService.class.getName(), started.getComponent().getClassName());
		// the reminder service polls with the order's sid
		UdpDeviceMsg device = (UdpDeviceMsg) started.getSerializableExtra("DCAR_DATA");
		assertEquals("user", device.productype);
		assertEquals(server.user("diner").sid, device.userid);
		// `startCommand(0, 1)` passes no flags and start id 1. The started intent is reused so the
		// service gets the same `DCAR_DATA` payload.
		Robolectric.buildService(CommuniateAlarmService.class, started).create().startCommand(0, 1);
		// the network comes up: the service sets its 30 s alarm
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the main looper delivers the connectivity broadcast, which makes the service set
		// its alarm.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// An interval of 30000 ms is the 30-second repeat the reminder polls on.
		assertEquals(30000, alarms.peekNextScheduledAlarm().interval);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// first tick registers, the next ones poll; nothing to tell while the shop has not confirmed
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// `settle()` runs between the first two firings, so the registering tick finishes before
		// the first poll.
		settle();
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// Exactly one poll of `Common/iGetRemind` must have been answered before the shop acts,
		// and with nothing confirmed yet no notice exists.
		answered("Common/iGetRemind", 1);
		assertEquals(null, confirmedNotice(nm));

		// The only order on the server is the one just placed, so index 0 picks it.
		shopSets(server.orders().get(0).order_id, 2);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		waitFor("the notification", () -> confirmedNotice(nm) != null);
		Notification n = confirmedNotice(nm);
		// Tapping the notice must send this broadcast action. The saved intent is read through the
		// shadow of the pending intent.
		assertEquals("com.oblarix.dcar.wake.DCAR_RECOMMEND_USER", shadowOf(n.contentIntent).getSavedIntent().getAction());
	}
}
