/*
 * Drives the shop-owner side of the app under Robolectric against the server fixture held in
 * server. Each test first seeds that server, often with orders from dinerOrders, then signs in as
 * the owner and acts on the real views. It uses waitFor to let the app's asynchronous requests
 * finish, then checks both the screen and the server's records. ordersPanel and orders read the
 * order centre's list. startReminder starts the reminder service and returns its repeating alarm,
 * whose operation a test fires by hand to run one polling round.
 */
package com.oblarix.dcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.RadioGroup;
import android.view.View;
import android.widget.ListView;

import com.oblarix.dcar.preferences.Preferences;
import com.oblarix.dcar.server.DCarServer;
import com.oblarix.dcar.service.CommuniateAlarmService;
import com.oblarix.dcar.service.UdpDeviceMsg;
import com.oblarix.dcar.types.Order;
import com.oblarix.dcar.widget.SlipButton;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The shop switch, the shop's orders and their reminder, the sort screen. */
public class ShopOwnerTest extends AppTestBase {

	/** The diner orders two of a good of shop 1 and gets its order id. */
	static int dinerOrders(DCarServer server, int goodsId, double price) throws Exception {
		// Every call logs the diner in again to get a fresh sid. goods_ids, goods_counts and
		// prices are parallel strings with one entry each, so the order is two of goodsId at that
		// unit price. Because price is a double, dinerOrders(server, 1, 28) sends the price as
		// "28.0".
		JSONObject p = new JSONObject().put("sid", server.loginJson("diner").getString("sid"))
				.put("merchant_id", 1).put("goods_ids", "" + goodsId).put("goods_counts", "2")
				.put("prices", "" + price).put("send_username", "小王").put("send_address", "中关村大街5号")
				.put("send_phone", "13800000001").put("send_time", "12:30");
		// The new order's id comes back in the response's order_id field, and callers use it to
		// look the order up with server.order.
		return call(server, "Order", "iCreate", p).getInt("order_id");
	}

	@Test
	public void shopSwitchClosesTheShop() throws Exception {
		storeLogin("owner");
		DCarHomeActivity home = launchToHome();
		assertEquals(View.VISIBLE, home.findViewById(R.id.shopsetlayout).getVisibility());
		((SlipButton) home.findViewById(R.id.slipbutton)).performClick();
		waitFor("the saved switch", () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		// The shop starts at business_status 1, as the refusal test shows it keeps after a failed
		// save, and one successful tap turns it to 3.
		assertEquals(3, server.merchant(1).business_status);
		// The session JSON stored under dcar_sid is rewritten too, so the local copy of the status
		// matches the server's.
		assertTrue(Preferences.getSid("dcar_sid").contains("\"business_status\":3"));
	}

	@Test
	public void refusedSwitchIsPutBack() throws Exception {
		storeLogin("owner");
		DCarHomeActivity home = launchToHome();
		// A session id the server does not know makes it turn the save down, which gives this test
		// its refusal.
		DCarApplication.getLoginUser().sid = "expired";
		SlipButton slip = (SlipButton) home.findViewById(R.id.slipbutton);
		slip.performClick();
		waitFor("the refusal", () -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal neither the server nor the in-memory login user holds a changed
		// status.
		assertEquals(1, server.merchant(1).business_status);
		assertEquals(1, DCarApplication.getLoginUser().business_status);
		// the switch is back on: with a valid session the next tap closes the shop
		DCarApplication.getLoginUser().sid = server.loginJson("owner").getString("sid");
		slip.performClick();
		waitFor("the shop to close", () -> server.merchant(1).business_status == 3);
	}


	/** Opens Home's order centre as the stored owner and returns its shop panel. */
	private View ordersPanel(DCarHomeActivity home) {
		// Calls Home's click handler for the order-centre button directly, then idles the main
		// looper. The fragment transaction it starts is then committed before the fragment is
		// looked up by its tag.
		home.OnOrdercenter(home.findViewById(R.id.btn_ordercenter));
		shadowOf(Looper.getMainLooper()).idle();
		View view = home.getSupportFragmentManager().findFragmentByTag("ordercenterFragment").getView();
		// The diner section being hidden confirms that the owner variant of the order centre is
		// showing.
		assertEquals(View.GONE, view.findViewById(R.id.user).getVisibility());
		return view.findViewById(R.id.business);
	}

	private static int orders(ListView list) {
		// The list carries header and footer rows, so its adapter is a HeaderViewListAdapter.
		// Counting the wrapped adapter gives the orders alone, without the header or the load-more
		// footer.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	@Test
	public void orderCentreListsTheShopsOrdersByTabAndPage() throws Exception {
		// This makes 21 orders in all: the first at 28, then 20 at 12. Twenty fill the first page,
		// and the one left over comes on the second.
		int first = dinerOrders(server, 1, 28);
		for (int i = 0; i < 20; i++) {
			dinerOrders(server, 3, 12);
		}
		// Status 2 on the server marks the first order as confirmed, and it is the one order the
		// second tab should then show.
		server.order(first).status = 2;
		storeLogin("owner");
		DCarHomeActivity home = launchToHome();
		View panel = ordersPanel(home);
		ListView list = (ListView) panel.findViewById(R.id.listView);
		waitFor("the first page", () -> orders(list) == 20);
		// The last adapter position is the footer that loads more, and it stays visible while a
		// further page exists.
		View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		waitFor("the second page", () -> orders(list) == 21);

		// the "confirmed or in delivery" tab holds only the confirmed order
		((RadioGroup) panel.findViewById(R.id.main_radio)).check(R.id.radio_button2);
		// Runs the main-looper work due within the next 600 ms, so anything the tab change posts
		// with a delay up to that has run before the list is counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		waitFor("the second tab", () -> orders(list) == 1);
		assertTrue(allText(list).contains("川味小馆"));
		assertEquals(View.VISIBLE, panel.findViewById(R.id.buoy3).getVisibility());
	}

	@Test
	public void shopConfirmsDispatchesAndRejectsOrders() throws Exception {
		int older = dinerOrders(server, 1, 28);
		int newer = dinerOrders(server, 3, 12);
		storeLogin("owner");
		DCarHomeActivity home = launchToHome();
		ListView list = (ListView) ordersPanel(home).findViewById(R.id.listView);
		waitFor("the orders", () -> orders(list) == 2);

		// After the header row at position 0, the newer order sits at position 1 and the older at
		// 2. The status checks on older and newer below confirm that order.
		list.performItemClick(list.getChildAt(2), 2, 2);
		// next returns the activity that Home started, here the detail screen of the older order.
		DCarOrderDetailActivity detail = next(home, DCarOrderDetailActivity.class);
		View panel = detail.findViewById(R.id.business);
		// This state text is what the panel shows while the order waits for the shop's
		// confirmation.
		waitFor("the order", () -> text(panel, R.id.state_1_text3).equals("买家正在等待您的确认"));
		panel.findViewById(R.id.btn_ok).performClick();
		// Waiting for the dispatch button means the confirm request has been answered, so the
		// server's status 2 can be checked right after.
		waitFor("the dispatch button", () -> panel.findViewById(R.id.btn_ps).getVisibility() == View.VISIBLE);
		assertEquals(2, server.order(older).status);
		// Dispatch moves the order from status 2 to 3, and the text waited for next is what the
		// panel shows once that is saved.
		panel.findViewById(R.id.btn_ps).performClick();
		waitFor("the dispatch", () -> text(panel, R.id.state_3_text2).equals("等待买家确认收货"));
		assertEquals(3, server.order(older).status);

		// The phone button opens the dialler with the send_phone that dinerOrders gave; it does
		// not place a call.
		detail.findViewById(R.id.phone).performClick();
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000001", dial.getDataString());

		list.performItemClick(list.getChildAt(1), 1, 1);
		DCarOrderDetailActivity other = next(home, DCarOrderDetailActivity.class);
		View otherPanel = other.findViewById(R.id.business);
		// isShown is true only when the button and all its parents are visible, so the wait covers
		// the panel being laid out for this order.
		waitFor("the other order", () -> otherPanel.findViewById(R.id.btn_cancel).isShown());
		otherPanel.findViewById(R.id.btn_cancel).performClick();
		waitFor("the rejection", () -> text(otherPanel, R.id.state_1_text3).equals("订单已被取消"));
		// A rejected order ends with status 6 on the server.
		assertEquals(6, server.order(newer).status);
	}

	/** Runs the reminder service the app asked for, and returns its alarm once the network is up. */
	private ShadowAlarmManager.ScheduledAlarm startReminder() throws Exception {
		// The app starts the service itself; Robolectric only records the start intent, so the
		// wait is for that record.
		waitFor("the reminder service to start", () -> shadowOf(app).peekNextStartedService() != null);
		Intent start = shadowOf(app).getNextStartedService();
		// The service is then built from that same intent, and its start command is run with
		// startId 1, as the system would do.
		Robolectric.buildService(CommuniateAlarmService.class, start).create().startCommand(0, 1);
		// the system's connectivity broadcast arms the polling alarm
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling lets the broadcast reach its receivers before the alarm manager is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		return shadowOf(alarms).getNextScheduledAlarm();
	}

	@Test
	public void ownerLoginStartsTheNewOrderReminder() throws Exception {
		// the shop's device is a tablet with wifi and no mobile radio
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// One connected wifi network is set both as the wifi entry and as the active network.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// With no mobile NetworkInfo at all, the test checks that the reminder still starts on
		// wifi alone.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		DCarHomeActivity home = launchToHome();
		// onLogin with a null view opens the login screen, which next then picks up.
		home.onLogin(null);
		DCarLoginActivity login = next(home, DCarLoginActivity.class);
		((EditText) login.findViewById(R.id.user)).setText("owner");
		((EditText) login.findViewById(R.id.password)).setText("secret2");
		login.onLogin(null);
		ShadowAlarmManager.ScheduledAlarm alarm = startReminder();
		// The polling alarm repeats every 30000 ms, that is every 30 s.
		assertEquals(30000, alarm.interval);
		alarm.operation.send(); // the first round sets up the poller
		settle();
		// Both orders are created after the first round, so the second round finds them new and
		// posts one notification for each, two in all.
		int first = dinerOrders(server, 1, 28);
		dinerOrders(server, 3, 12);
		alarm.operation.send();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		int running = shadowOf(nm).size(); // the service's own foreground notice
		waitFor("the new-order notifications", () -> shadowOf(nm).size() == running + 2);
		// Counts the remind requests the server has had so far, because the next round adds
		// exactly one.
		int polls = server.received("Common/iGetRemind");
		alarm.operation.send(); // nothing new: no more notifications
		// answered waits until that extra request has been answered. The unchanged count below is
		// then checked after the third round and not before it runs.
		answered("Common/iGetRemind", polls + 1);
		assertEquals(running + 2, shadowOf(nm).size());

		Notification note = null;
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			Intent tap = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
			if (tap != null && tap.hasExtra("order")
					&& ((Order) tap.getParcelableExtra("order")).order_id == first) {
				note = n;
			}
		}
		assertNotNull(note);
		// New-order notifications play the app's own raw sound resource.
		assertEquals("android.resource://com.oblarix.dcar/raw/sound", note.sound.toString());
		// Sending the notification's PendingIntent stands for the tap. Robolectric records the
		// activity it starts instead of opening it, so the detail screen is then built from that
		// intent.
		note.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(DCarOrderDetailActivity.class.getName(), open.getComponent().getClassName());
		DCarOrderDetailActivity detail = Robolectric.buildActivity(DCarOrderDetailActivity.class, open).setup().get();
		View panel = detail.findViewById(R.id.business);
		waitFor("the order", () -> text(panel, R.id.state_1_text3).equals("买家正在等待您的确认"));
		// "28.0" is the price text that dinerOrders sent for 28, shown unchanged in the order
		// list.
		assertEquals("28.0", text(detail.findViewById(R.id.orderlist), R.id.dishesPrice));
	}

	@Test
	public void storedOwnerLoginStartsTheReminderAtStart() throws Exception {
		storeLogin("owner");
		((DCarApplication) app).onCreate();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(CommuniateAlarmService.class.getName(), start.getComponent().getClassName());
		// The service's start data is a UdpDeviceMsg under DCAR_DATA, and its userid field carries
		// the owner's session id.
		UdpDeviceMsg device = (UdpDeviceMsg) start.getSerializableExtra("DCAR_DATA");
		assertEquals("Business", device.productype);
		assertEquals(server.user("owner").sid, device.userid);
		// started without this app's data, the service returns at once and still stops cleanly
		Robolectric.buildService(CommuniateAlarmService.class, new Intent(app, CommuniateAlarmService.class))
				.create().startCommand(0, 1).destroy();
	}

	@Test
	public void addsortScreenOpensWithItsLayout() {
		DCarAddsortActivity sort = Robolectric.buildActivity(DCarAddsortActivity.class).setup().get();
		assertNotNull(sort.findViewById(R.id.sort_type));
		assertNotNull(sort.findViewById(R.id.sortED));
	}
}
