/*
 * Covers browsing from Home: the filter panel and the area picker, whose results make Home reload
 * its shop list; the shop map with its markers and bubble; the shop page and its album; the
 * comment list with refresh and paging; the side menu and the back key. Panels finish with a
 * result that returnResult hands to Home by hand, and reloaded waits for an expected name before
 * it reads the whole list. Map bubbles and enlarged photos live outside the layouts, so field
 * reads them from private fields. addComment seeds reviews through the server's own order and
 * comment calls.
 */
package com.oblarix.dcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.oblarix.dcar.preferences.Preferences;
import com.oblarix.dcar.types.Merchant;
import com.oblarix.dcar.widget.PullToRefreshListView;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The filter panel, the area picker, the shop map, the shop page with its album, comments and map,
 * the comment list, and the side menu of Home.
 */
public class BrowsingTest extends AppTestBase {

	private DCarHomeActivity homeWithList() throws Exception {
		DCarHomeActivity home = launchToHome();
		// More than 1 because the adapter also counts the header, so at least one shop row is in.
		waitFor("the shop list", () -> list(home).getAdapter().getCount() > 1);
		return home;
	}

	private static ListView list(DCarHomeActivity home) {
		return (ListView) home.findViewById(R.id.listViewMerchant);
	}

	/** The shops Home lists once the reload that the given action starts has come back. */
	private String reloaded(DCarHomeActivity home, String expected) throws Exception {
		// Waits for a name that only the new list shows, then settles so that the rest of the
		// reply is shown too.
		waitFor("Home to list " + expected, () -> allText(list(home)).contains(expected));
		settle();
		return allText(list(home));
	}

	/** Waits for a panel's closing animation and hands its result to Home, as the system would. */
	private void returnResult(Activity panel, DCarHomeActivity home) throws Exception {
		waitFor("the panel to close", panel::isFinishing);
		// The panel's own start intent serves as the request, with its result code and data.
		shadowOf(home).receiveResult(panel.getIntent(), shadowOf(panel).getResultCode(),
				shadowOf(panel).getResultIntent());
	}

	private static Intent started(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return intent;
	}

	@Test
	public void filterPanelReloadsTheListWithTheChosenTypeDistancePriceAndTime() throws Exception {
		// two more 中餐 shops nearby: 快乐汉堡 above the price, 鲜果茶饮 above the time
		server.merchant(3).merchant_type_id = 1;
		// Merchant 3's start price of 60 is above the 50-yuan limit, and merchant 4's send time of
		// 70 is above the 60-minute limit set below.
		server.merchant(3).start_send_price = 60;
		server.merchant(4).merchant_type_id = 1;
		server.merchant(4).send_time = "70";
		DCarHomeActivity home = homeWithList();
		home.findViewById(R.id.filter).performClick();
		DCarFilterAreaActivity filter = next(home, DCarFilterAreaActivity.class);
		((SeekBar) filter.findViewById(R.id.filter_distance)).setProgress(45);
		((SeekBar) filter.findViewById(R.id.filter_price)).setProgress(50);
		((SeekBar) filter.findViewById(R.id.filter_time)).setProgress(60);
		// Distance progress 45 reads "500~5000米" and price progress 50 reads "1~50元".
		assertEquals("距离:500~5000米", text(filter.getWindow().getDecorView(), R.id.distance_title));
		assertEquals("起送价:1~50元", text(filter.getWindow().getDecorView(), R.id.price_title));
		LinearLayout types = (LinearLayout) filter.findViewById(R.id.sortLayout);
		// "不限" comes first, so child 1 is "中餐", the type with id 1 that merchants 3 and 4 were
		// given.
		assertEquals("不限\n中餐\n西餐\n快餐\n饮品\n", allText(types));
		types.getChildAt(1).performClick();
		// btn_ok finishes the panel with the chosen filter.
		filter.findViewById(R.id.btn_ok).performClick();
		returnResult(filter, home);
		// 清河烤鸭坊 is 4 km away, takes 50 yuan and 60 minutes
		String shown = reloaded(home, "清河烤鸭坊");
		// "川味小馆" and "清河烤鸭坊" meet all four limits; the other three shops are left out.
		assertTrue(shown, shown.contains("川味小馆"));
		assertFalse(shown, shown.contains("意式披萨坊") || shown.contains("快乐汉堡") || shown.contains("鲜果茶饮"));
		// the panel keeps the sliders for the next time, also when opened without a filter
		assertTrue(Preferences.getFilter(), Preferences.getFilter().contains("\"distance\":45"));
		// A panel started with no extras still reads the stored sliders.
		DCarFilterAreaActivity again = Robolectric.buildActivity(DCarFilterAreaActivity.class).setup().get();
		assertEquals(45, ((SeekBar) again.findViewById(R.id.filter_distance)).getProgress());
	}

	@Test
	public void filterPanelCancelledByATapOutsideKeepsTheList() throws Exception {
		DCarHomeActivity home = homeWithList();
		home.findViewById(R.id.filter).performClick();
		DCarFilterAreaActivity filter = next(home, DCarFilterAreaActivity.class);
		((SeekBar) filter.findViewById(R.id.filter_price)).setProgress(15);
		// BgView is the area outside the panel; a tap there cancels and leaves the price change
		// unused.
		filter.findViewById(R.id.BgView).performClick();
		returnResult(filter, home);
		assertEquals(DCarApplication.FILTER_RESULT_CODE_CANCEL, shadowOf(filter).getResultCode());
		requestsDone();
		// Home still lists the shop it had before.
		assertTrue(allText(list(home)).contains("川味小馆"));
	}

	@Test
	public void areaPickerListsTheChosenLandmarkAndBothLocationButtonsGoBack() throws Exception {
		DCarHomeActivity home = homeWithList();
		home.findViewById(R.id.address_layout).performClick();
		DCarSelectAreaActivity area = next(home, DCarSelectAreaActivity.class);
		View root = area.getWindow().getDecorView();
		// The picker opens on "北京" and "海淀区", and its lists follow the server's areas.
		assertEquals("北京\n上海\n", allText(root.findViewById(R.id.provinceLayout)));
		assertEquals("海淀区\n朝阳区\n", allText(root.findViewById(R.id.areaLayout)));
		// 海淀区 is chosen first; pick its second landmark
		((LinearLayout) root.findViewById(R.id.landmarksLayout)).getChildAt(1).performClick();
		// btn_ok returns the chosen landmark to Home.
		area.findViewById(R.id.btn_ok).performClick();
		returnResult(area, home);
		// Around that landmark "清河烤鸭坊" and "快乐汉堡" are listed and "川味小馆" is not.
		String shown = reloaded(home, "清河烤鸭坊");
		assertTrue(shown, shown.contains("快乐汉堡"));
		assertFalse(shown, shown.contains("川味小馆"));
		// Home's address line shows the landmark's name.
		assertEquals("五道口", text(home.getWindow().getDecorView(), R.id.address));

		// Home's "nearby" button goes back to the shops around the device
		home.findViewById(R.id.tb_nearby).performClick();
		// Back near the device, "川味小馆" returns and "清河烤鸭坊" is gone.
		shown = reloaded(home, "川味小馆");
		assertFalse(shown, shown.contains("清河烤鸭坊"));

		// and so does the picker's "use my location", after another area was chosen
		home.findViewById(R.id.address_layout).performClick();
		area = next(home, DCarSelectAreaActivity.class);
		((LinearLayout) area.findViewById(R.id.provinceLayout)).getChildAt(1).performClick();
		// Child 1 of the provinces is "上海", which has no shops, so Home shows nodata.
		area.findViewById(R.id.btn_ok).performClick();
		returnResult(area, home);
		waitFor("no shops in 上海", () -> home.findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
		home.findViewById(R.id.address_layout).performClick();
		area = next(home, DCarSelectAreaActivity.class);
		// select_area finishes the picker with a result that returns Home to the device's
		// position.
		area.findViewById(R.id.select_area).performClick();
		returnResult(area, home);
		shown = reloaded(home, "川味小馆");
		assertFalse(shown, shown.contains("清河烤鸭坊"));
	}

	@Test
	public void shopMapMarksTheShopsAndOpensTheMenuOfATappedBubble() throws Exception {
		DCarHomeActivity home = homeWithList();
		// Rows minus the header and the footer give the number of shops listed.
		int shops = list(home).getAdapter().getCount() - list(home).getHeaderViewsCount()
				- list(home).getFooterViewsCount();
		home.findViewById(R.id.tb_map).performClick();
		DCarMerchantMapActivity map = next(home, DCarMerchantMapActivity.class);
		MapView mapView = (MapView) map.findViewById(R.id.bmapView);
		// The first overlay holds the markers.
		ItemizedOverlay markers = (ItemizedOverlay) mapView.getOverlays().get(0);
		// the listed shops and the user
		assertEquals(shops + 1, markers.size());
		// E6 units are degrees times a million, so 39.98 gives 39980000.
		assertEquals((int) (LATITUDE * 1E6), mapView.getMapCenter().getLatitudeE6());
		String second = markers.getItem(1).getTitle();

		// Tapping a shop marker shows its bubble; clickPopup(0) opens that shop's menu with its
		// Merchant parcel.
		markers.onTap(1);
		PopupOverlay pop = popup(map);
		assertTrue(pop.isShowing());
		assertTrue(pop.clickPopup(0));
		Intent menu = started(map);
		assertEquals(DCarMenuActivity.class.getName(), menu.getComponent().getClassName());
		assertEquals(second, ((Merchant) menu.getParcelableExtra("merchant")).merchant_name);

		// the user's own marker shows no bubble
		markers.onTap(1);
		// Index shops is the user's marker.
		markers.onTap(shops);
		assertFalse(pop.isShowing());

		// a tap on the map hides a bubble, and the marker's next tap shows it again
		markers.onTap(0);
		// A tap on the map itself, at a point in E6 units, goes through the overlay and hides the
		// bubble.
		markers.onTap(new GeoPoint(39990000, 116300000), mapView);
		assertFalse(pop.isShowing());
		markers.onTap(0);
		assertTrue(pop.isShowing());
		// a tap on the user's own marker keeps the shop's bubble
		markers.onTap(shops);
		// The bubble still belongs to marker 0, so it opens that shop's menu.
		pop.clickPopup(0);
		assertEquals(markers.getItem(0).getTitle(), ((Merchant) started(map).getParcelableExtra("merchant")).merchant_name);

		// a long press near 清河 loads the shops around that point
		mapView.getMapTouchListener().onMapLongClick(new GeoPoint(40016000, 116310000));
		// The shops around the pressed point replace the markers; the wait holds once the first
		// marker is "清河烤鸭坊".
		waitFor("the shops around 清河", () -> markers.size() > 0 && "清河烤鸭坊".equals(markers.getItem(0).getTitle()));
		markers.onTap(0);
		pop.clickPopup(0);
		assertEquals("清河烤鸭坊", ((Merchant) started(map).getParcelableExtra("merchant")).merchant_name);
	}

	private static PopupOverlay popup(DCarMerchantMapActivity map) throws Exception {
		// The map keeps its bubble in the private field "pop".
		return (PopupOverlay) field(map, "pop");
	}

	/** A private field of a screen, for the views it holds outside its layout (popups). */
	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not at its superclasses.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** The shop page of 川味小馆, opened from its menu as the app does. */
	private DCarBusinessHomePageActivity shopPage() throws Exception {
		DCarHomeActivity home = homeWithList();
		// Row 1 is the first shop after the header at 0; the click opens its menu.
		list(home).performItemClick(list(home).getChildAt(1), 1, 0);
		DCarMenuActivity menu = next(home, DCarMenuActivity.class);
		// The menu's "商家详情" text leads to the shop page.
		View details = findByText(menu.getWindow().getDecorView(), "商家详情");
		details.performClick();
		return next(menu, DCarBusinessHomePageActivity.class);
	}

	@Test
	public void shopPageShowsTheProfileAndOpensMapCallAndComments() throws Exception {
		DCarBusinessHomePageActivity page = shopPage();
		View root = page.getWindow().getDecorView();
		assertEquals("川味小馆", text(root, R.id.title));
		assertEquals("员工人数：10-20", text(root, R.id.staffCount));
		assertEquals("营业时间：9:30-22:00", text(root, R.id.time));
		assertEquals("20元", text(root, R.id.mixPrice));
		assertEquals("正宗川菜，麻辣鲜香", text(root, R.id.content));
		// The service rating shows 4 stars, with no tolerance.
		assertEquals(4f, ((RatingBar) root.findViewById(R.id.mark_service)).getRating(), 0f);
		// The logo is loaded in the background and becomes a BitmapDrawable once it arrives.
		waitFor("the logo", () -> ((ImageView) root.findViewById(R.id.b_icon)).getDrawable() instanceof BitmapDrawable);

		root.findViewById(R.id.address).performClick();
		DCarSimpleMapActivity place = next(page, DCarSimpleMapActivity.class);
		MapView mapView = (MapView) place.findViewById(R.id.bmapView);
		// The shop's own coordinates in E6 units, 39.9812 and 116.3105.
		assertEquals(39981200, mapView.getMapCenter().getLatitudeE6());
		assertEquals(116310500, mapView.getMapCenter().getLongitudeE6());
		// A single marker, for the shop.
		assertEquals(1, ((ItemizedOverlay) mapView.getOverlays().get(0)).size());

		root.findViewById(R.id.call).performClick();
		Intent dial = started(page);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-62510001", dial.getDataString());
		// The dial is also reported to the server, which records the number.
		waitFor("the call to be reported", () -> server.calls().contains("010-62510001"));

		// "查看评价" opens the shop's comment list.
		findByText(root, "查看评价").performClick();
		DCarCommentListActivity comments = next(page, DCarCommentListActivity.class);
		ListView list = (ListView) comments.findViewById(R.id.listViewComment);
		waitFor("the comments", () -> allText(list).contains("送餐很快"));
	}

	@Test
	public void shopAlbumIsReadOnlyAndEnlargesAPhoto() throws Exception {
		DCarBusinessHomePageActivity page = shopPage();
		findByText(page.getWindow().getDecorView(), "商家相册").performClick();
		DCarAlbumsActivity album = next(page, DCarAlbumsActivity.class);
		View root = album.getWindow().getDecorView();
		assertEquals("店铺环境", text(root, R.id.title));
		// m_icon is hidden, so a visitor cannot add photos.
		assertEquals(View.GONE, root.findViewById(R.id.m_icon).getVisibility());
		LinearLayout row = (LinearLayout) root.findViewById(R.id.albumsLayout1);
		// The first row shows two photos: slot 1 becomes visible and slot 2 stays hidden.
		waitFor("the album", () -> row.getChildAt(1).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, row.getChildAt(2).getVisibility());
		for (int i = 0; i < 2; i++) {
			// Neither photo offers a delete button.
			assertEquals(View.GONE, row.getChildAt(i).findViewById(R.id.cancel).getVisibility());
		}
		View photo = row.getChildAt(1).findViewById(R.id.photo);
		waitFor("the photo", () -> ((ImageView) photo).getDrawable() != null);
		photo.performClick();
		// The enlarged photo is a PopupWindow held in the private field popupWindow.
		PopupWindow enlarged = (PopupWindow) field(album, "popupWindow");
		assertTrue(enlarged.isShowing());
		// back closes the photo first, then the screen
		album.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(enlarged.isShowing());
		assertFalse(album.isFinishing());
	}

	@Test
	public void commentListShowsNewestFirstAndPullToRefreshShowsANewComment() throws Exception {
		DCarCommentListActivity comments = commentList(1);
		PullToRefreshListView list = (PullToRefreshListView) comments.findViewById(R.id.listViewComment);
		waitFor("the comments", () -> allText(list).contains("送餐很快"));
		String shown = allText(list);
		// Newer comments are shown above older ones.
		assertTrue(shown, shown.indexOf("送餐很快") < shown.indexOf("味道很正宗"));
		// Each comment shows its author's nick.
		assertTrue(shown, shown.contains("diner"));

		// A new review goes straight to the server, so the list must reload to show it.
		addComment(1, "米饭管够");
		pull(list);
		waitFor("the new comment", () -> allText(list).contains("米饭管够"));
		shown = allText(list);
		// The new review goes on top.
		assertTrue(shown, shown.indexOf("米饭管够") < shown.indexOf("送餐很快"));
	}

	@Test
	public void commentListSaysWhenAShopHasNoReviews() throws Exception {
		// Merchant 3 has no comments.
		DCarCommentListActivity comments = commentList(3);
		View nodata = comments.findViewById(R.id.nodata);
		waitFor("the empty list", () -> nodata.getVisibility() == View.VISIBLE);
		assertTrue(allText(nodata), allText(nodata).contains("没有评价"));
	}

	@Test
	public void commentListLoadsTheNextPageFromItsFooter() throws Exception {
		// Twenty more on top of the two seeded ones give 22.
		for (int i = 0; i < 20; i++) {
			addComment(1, "第" + i + "条");
		}
		DCarCommentListActivity comments = commentList(1);
		PullToRefreshListView list = (PullToRefreshListView) comments.findViewById(R.id.listViewComment);
		// A footer appears when a first page of 20 is in and more remain.
		waitFor("the first page", () -> list.getFooterViewsCount() == 1);
		// 20 rows plus the header and the footer give 22 items.
		assertEquals(20 + 2, list.getAdapter().getCount());
		// Index 21 is the footer, built by the adapter.
		View footer = list.getAdapter().getView(21, null, list);
		footer.performClick();
		// The footer goes once no further page remains.
		waitFor("the second page", () -> list.getFooterViewsCount() == 0);
		// 22 comments in all, the oldest last
		assertEquals(22 + 1, list.getAdapter().getCount());
	}

	private DCarCommentListActivity commentList(int merchantId) {
		// Built directly, with only the "merchant_id" extra.
		Intent intent = new Intent(app, DCarCommentListActivity.class).putExtra("merchant_id", merchantId);
		return Robolectric.buildActivity(DCarCommentListActivity.class, intent).setup().get();
	}

	/** A user's pull on the list: down from its top far enough, then release. */
	private static void pull(View list) {
		// Down at y 0, moves in two steps to y 900, then the lift.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 900, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10, 900, 0));
	}

	@Test
	public void sideMenuOpensItsPagesAndTheLoginHeader() throws Exception {
		DCarHomeActivity home = homeWithList();
		// content holds the page that the side menu switches.
		View content = home.findViewById(R.id.content);
		// toggle opens the side menu; each button closes it and replaces content.
		home.toggle();
		home.findViewById(R.id.btn_drink).performClick();
		settle();
		assertFalse(home.getSlidingMenu().isMenuShowing());
		assertTrue(allText(content), allText(content).contains("饮品外卖即将上线"));
		assertFalse(allText(content), allText(content).contains("川味小馆"));

		home.toggle();
		home.findViewById(R.id.btn_myfavraite).performClick();
		settle();
		assertTrue(allText(content), allText(content).contains("我的收藏"));
		assertFalse(allText(content), allText(content).contains("饮品外卖即将上线"));

		home.toggle();
		home.findViewById(R.id.btn_about).performClick();
		settle();
		// About is a fragment, checked by its tag.
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("aboutFragment").isVisible());

		home.toggle();
		home.findViewById(R.id.btn_ordercenter).performClick();
		settle();
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("ordercenterFragment").isVisible());

		home.toggle();
		home.findViewById(R.id.btn_bookdinner).performClick();
		settle();
		// The order-dinner button brings the shop list back.
		assertTrue(allText(content), allText(content).contains("川味小馆"));

		((View) home.findViewById(R.id.user_info1).getParent()).performClick();
		// Logged out, the header starts the login screen.
		assertEquals(DCarLoginActivity.class.getName(), started(home).getComponent().getClassName());
	}

	@Test
	public void backKeyOnHomeAsksBeforeItExits() throws Exception {
		DCarHomeActivity home = homeWithList();
		// Back on Home asks before it exits.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出吗？", shadowOf(ask).getMessage().toString());
		// The negative button keeps Home open.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertFalse(ask.isShowing());
		assertFalse(home.isFinishing());

		// with the side menu open, back asks nothing
		home.toggle();
		// reset clears the last recorded dialog, so a null afterwards means that back showed none.
		ShadowAlertDialog.reset();
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		home.toggle();

		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The positive button finishes Home.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(home.isFinishing());
	}

	// ------------------------------------------------------------------ helpers

	static View findByText(View view, String text) {
		// A depth-first search for an exact text; unlike tap's search it also looks into hidden
		// views and accepts any TextView.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findByText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A diner's order at the shop, received and reviewed, through the server's own calls. */
	private void addComment(int merchantId, String content) throws Exception {
		// Both users' session ids come from their login JSON.
		String diner = server.loginJson("diner").getString("sid");
		String owner = server.loginJson("owner").getString("sid");
		// Goods id 4 is ordered from shop 1 and id 10 from any other shop.
		int goods = merchantId == 1 ? 4 : 10;
		JSONObject created = call(server, "Order", "iCreate", new JSONObject().put("sid", diner).put("merchant_id", merchantId)
				.put("goods_ids", "" + goods).put("goods_counts", "1").put("prices", "1"));
		int order = created.getInt("order_id");
		// The owner sets the order to status 2, then the diner sets it to 4, and only then is the
		// review added.
		call(server, "Order", "iEdit", new JSONObject().put("sid", owner).put("merchant_id", merchantId).put("order_id", order)
				.put("status", 2));
		call(server, "Order", "iEdit", new JSONObject().put("sid", diner).put("order_id", order).put("status", 4));
		// app_id 3 with id_in_app set to the merchant id ties the review to the shop.
		JSONObject r = call(server, "Comment", "iAdd", new JSONObject().put("sid", diner).put("app_id", 3)
				.put("id_in_app", merchantId).put("order_id", order).put("grade", 4).put("grade_2", 4).put("grade_3", 4)
				.put("content", content).put("status", 5).put("score", 2).put("description", ""));
		// A status_code of 1 means the review was added; the reply is shown if it was not.
		assertEquals(r.toString(), 1, r.getInt("status_code"));
	}
}
