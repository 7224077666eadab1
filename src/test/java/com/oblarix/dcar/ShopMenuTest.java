/*
 * Opens a shop's menu the way a diner does, from Home's shop list, and checks the dish list and
 * the running count and total. It also checks the order button's minimum-order rule, the summary
 * popup and what the summary passes on to address selection. menuOf is the shared entry point, and
 * it keeps its Home in lastHome so a test can look at Home's list afterwards. row lays the dish
 * list out and opens a dish's row, and add and remove then tap that row's plus or minus. The
 * popups are read from the menu's private fields through BrowsingTest.field.
 */
package com.oblarix.dcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.oblarix.dcar.preferences.Preferences;
import com.oblarix.dcar.server.DCarServer;
import com.oblarix.dcar.types.GOOD;
import com.oblarix.dcar.types.Merchant;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A shop's menu, its dishes, the running total, the popups and the call button. */
public class ShopMenuTest extends AppTestBase {

	/** The Home that menuOf opened the menu from. */
	private DCarHomeActivity lastHome;

	/** The menu of the listed shop with this name, opened from Home's list as a user does. */
	private DCarMenuActivity menuOf(String shop) throws Exception {
		DCarHomeActivity home = launchToHome();
		lastHome = home;
		ListView list = (ListView) home.findViewById(R.id.listViewMerchant);
		waitFor("the shop list", () -> allText(list).contains(shop));
		// Position 0 is skipped, and matching starts at 1; if no row matches, nothing is clicked
		// and next fails.
		for (int i = 1; i < list.getCount(); i++) {
			// A fresh row from the adapter is used instead of an on-screen child, so shops below
			// the visible area are found too.
			View row = list.getAdapter().getView(i, null, list);
			if (allText(row).contains(shop)) {
				list.performItemClick(row, i, 0);
				break;
			}
		}
		DCarMenuActivity menu = next(home, DCarMenuActivity.class);
		// The menu loads its dishes after it opens, so menuOf returns only once the list has rows.
		waitFor("the dishes", () -> dishes(menu).getCount() > 0);
		return menu;
	}

	private static ListView dishes(DCarMenuActivity menu) {
		return (ListView) menu.findViewById(R.id.listViewDishes);
	}

	/** The row of a dish as the list shows it, opened the way a tap opens it. */
	private View row(DCarMenuActivity menu, String dish) {
		ListView list = dishes(menu);
		// Without measure and layout the ListView has no children; 480 × 4000 is tall enough to
		// lay out every row these tests use.
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (allText(row).contains(dish)) {
				// Only a closed row is tapped, so a row already open is not tapped again before
				// its buttons are used.
				if (row.findViewById(R.id.disheslayout).getVisibility() != View.VISIBLE) {
					// performItemClick takes an adapter position, so the child index is shifted by
					// the first visible position.
					list.performItemClick(row, i + list.getFirstVisiblePosition(), 0);
				}
				return row;
			}
		}
		// The message lists every dish shown, which makes a wrong name or tab easy to see.
		throw new AssertionError(dish + " not in " + allText(list));
	}

	private void add(DCarMenuActivity menu, String dish) throws Exception {
		row(menu, dish).findViewById(R.id.onAdd).performClick();
		// Waits for anything the tap set off before the total or the row is read.
		settle();
	}

	private void remove(DCarMenuActivity menu, String dish) throws Exception {
		row(menu, dish).findViewById(R.id.onJian).performClick();
		settle();
	}

	private static String result(DCarMenuActivity menu) {
		return text(menu.getWindow().getDecorView(), R.id.result);
	}

	@Test
	public void dishesAddUpToTheMinimumOrderAndGoOnToDelivery() throws Exception {
		DCarMenuActivity menu = menuOf("川味小馆");
		View root = menu.getWindow().getDecorView();
		assertEquals("川味小馆", text(root, R.id.merchant_name));
		assertEquals("热菜\n凉菜\n主食\n招牌菜\n", allText(root.findViewById(R.id.meun_sort)));
		assertEquals("已选0份，共0元", result(menu));
		Button order = (Button) root.findViewById(R.id.Orders);
		// The button shows the shop's minimum of 20 and stays disabled while nothing is chosen.
		assertEquals("20元起送", order.getText().toString());
		assertFalse(order.isEnabled());
		// Prices are shown with one decimal, as 28.0元.
		assertTrue(allText(dishes(menu)), allText(dishes(menu)).contains("28.0元"));

		// another category: 拍黄瓜 alone is below the minimum order
		((LinearLayout) root.findViewById(R.id.meun_sort)).getChildAt(1).performClick();
		waitFor("the cold dishes", () -> allText(dishes(menu)).contains("拍黄瓜"));
		add(menu, "拍黄瓜");
		assertEquals("已选1份，共12.0元", result(menu));
		// One 拍黄瓜 at 12.0 leaves 20 − 12 = 8.0 to go before the minimum.
		assertEquals("还差8.0元起送", order.getText().toString());
		assertFalse(order.isEnabled());

		((LinearLayout) root.findViewById(R.id.meun_sort)).getChildAt(0).performClick();
		waitFor("the hot dishes", () -> allText(dishes(menu)).contains("宫保鸡丁"));
		add(menu, "宫保鸡丁");
		add(menu, "宫保鸡丁");
		// Two 宫保鸡丁 at 28.0 each give 12 + 2 × 28 = 68.0 over 3 portions. Selections in another tab
		// still count toward the total.
		assertEquals("已选3份，共68.0元", result(menu));
		assertEquals("2", text(row(menu, "宫保鸡丁"), R.id.shareNumber));
		remove(menu, "宫保鸡丁");
		// Removing one gives 12 + 28 = 40.0, which meets the minimum of 20, so the button turns on
		// and changes its label.
		assertEquals("已选2份，共40.0元", result(menu));
		assertEquals("去买单", order.getText().toString());
		assertTrue(order.isEnabled());

		// the order summary lists each portion and the total
		order.performClick();
		// The summary is the menu's private popupOrderWindow, read by reflection.
		PopupWindow summary = (PopupWindow) BrowsingTest.field(menu, "popupOrderWindow");
		assertTrue(summary.isShowing());
		String shown = allText(summary.getContentView());
		// Each line gives a dish and its price, followed by the total.
		assertTrue(shown, shown.contains("宫保鸡丁\n28.0") && shown.contains("拍黄瓜\n12.0") && shown.contains("40.0元"));
		assertTrue(shown, shown.contains("川味小馆"));

		summary.getContentView().findViewById(R.id.btn_ok).performClick();
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(DCarSelectAddressActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, ((Merchant) next.getParcelableExtra("mMerchant")).merchant_id);
		// Each chosen dish is one GOOD whose MYOrderNumber holds its portions, so two dishes of
		// one portion each add up to 2.
		ArrayList<GOOD> goods = next.getParcelableArrayListExtra("orderGoodArray");
		int portions = 0;
		for (GOOD g : goods) {
			portions += g.MYOrderNumber;
		}
		assertEquals(2, goods.size());
		assertEquals(2, portions);
		assertFalse(summary.isShowing());
	}

	@Test
	public void orderSummaryOfAPromotionShowsTheDiscountForAMember() throws Exception {
		// A stored diner login makes the user a member for the shop's promotion.
		storeLogin("diner");
		DCarMenuActivity menu = menuOf("意式披萨坊");
		View root = menu.getWindow().getDecorView();
		assertEquals("新用户下单立减5元", text(root, R.id.activity_msg));
		((LinearLayout) root.findViewById(R.id.meun_sort)).getChildAt(1).performClick();
		waitFor("the pizzas", () -> allText(dishes(menu)).contains("玛格丽特披萨"));
		add(menu, "玛格丽特披萨");
		root.findViewById(R.id.Orders).performClick();
		PopupWindow summary = (PopupWindow) BrowsingTest.field(menu, "popupOrderWindow");
		String shown = allText(summary.getContentView());
		// The pizza costs 45.0 (as the guest case shows), so the member pays 45 − 5 = 40.0, with
		// the discount on its own line.
		assertTrue(shown, shown.contains("活动优惠\n5.0") && shown.contains("40.0元"));
	}

	@Test
	public void orderButtonRefusesAClosedShopAndAsksAGuestToJoinForAPromotion() throws Exception {
		DCarMenuActivity closed = menuOf("鲜果茶饮");
		add(closed, "芒果冰沙");
		closed.findViewById(R.id.Orders).performClick();
		// A closed shop answers the order button with a toast and does not open the summary.
		assertEquals("店家现在很忙，暂不能接受您的订单。", ShadowToast.getTextOfLatestToast());
		assertFalse(((PopupWindow) BrowsingTest.field(closed, "popupOrderWindow")).isShowing());

		DCarMenuActivity menu = menuOf("意式披萨坊");
		((LinearLayout) menu.findViewById(R.id.meun_sort)).getChildAt(1).performClick();
		waitFor("the pizzas", () -> allText(dishes(menu)).contains("玛格丽特披萨"));
		add(menu, "玛格丽特披萨");
		menu.findViewById(R.id.Orders).performClick();
		// A guest who orders from a promotion shop is asked first whether to join as a member.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(ask).getMessage().toString().contains("会员"));
		// The positive answer goes to the login screen.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(DCarLoginActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		// a guest who goes on pays the full price
		menu.findViewById(R.id.Orders).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		PopupWindow summary = (PopupWindow) BrowsingTest.field(menu, "popupOrderWindow");
		assertTrue(summary.isShowing());
		String shown = allText(summary.getContentView());
		assertTrue(shown, shown.contains("45.0元") && !shown.contains("活动优惠"));
		// so does one whose stored login has no session
		summary.dismiss();
		Preferences.saveSid("dcar_sid", server.loginJson("diner").put("sid", "").toString());
		// With the cached user cleared, the stored login with an empty sid is all the app has, and
		// it counts as a guest.
		DCarApplication.user = null;
		menu.findViewById(R.id.Orders).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		shown = allText(summary.getContentView());
		assertTrue(shown, shown.contains("45.0元") && !shown.contains("活动优惠"));
	}

	@Test
	public void anUnratedShopShowsNoStarsInTheListNorOnItsMenu() throws Exception {
		DCarServer.Merchant shop = server.merchant(1);
		// All three ratings are zeroed before the menu opens, so both Home and the menu read the
		// unrated values.
		shop.recommend_level = shop.recommend_level_2 = shop.recommend_level_3 = 0;
		DCarMenuActivity menu = menuOf("川味小馆");
		ListView list = (ListView) lastHome.findViewById(R.id.listViewMerchant);
		View row = null;
		for (int i = 1; row == null; i++) {
			View candidate = list.getAdapter().getView(i, null, list);
			row = allText(candidate).contains("川味小馆") ? candidate : null;
		}
		int[] listStars = {R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5};
		int[] menuStars = {R.id.merchant_star1, R.id.merchant_star2, R.id.merchant_star3, R.id.merchant_star4,
				R.id.merchant_star5};
		for (int i = 0; i < 5; i++) {
			// Every one of the five stars in both places uses the grey drawable.
			assertEquals(R.drawable.home_list_star_gary, resourceOf(row.findViewById(listStars[i])));
			assertEquals(R.drawable.home_list_star_gary, resourceOf(menu.findViewById(menuStars[i])));
		}
	}

	private static int resourceOf(View image) {
		// Reads the resource id that the image's drawable was created from.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void dishPhotoOpensLargeAndATapClosesIt() throws Exception {
		DCarMenuActivity menu = menuOf("川味小馆");
		View photo = row(menu, "宫保鸡丁").findViewById(R.id.dishImage);
		assertEquals(View.VISIBLE, photo.getVisibility());
		// A dish without a photo hides its picture view entirely.
		assertEquals(View.GONE, row(menu, "水煮鱼").findViewById(R.id.dishImage).getVisibility());
		photo.performClick();
		PopupWindow large = (PopupWindow) BrowsingTest.field(menu, "popupWindow");
		assertTrue(large.isShowing());
		ImageView image = (ImageView) large.getContentView().findViewById(R.id.maxImage);
		// The large photo loads after the popup opens, so the test waits for a drawable.
		waitFor("the photo", () -> image.getDrawable() != null);
		large.getContentView().performClick();
		assertFalse(large.isShowing());
	}

	@Test
	public void callButtonReportsTheCallAndOpensTheDialer() throws Exception {
		DCarMenuActivity menu = menuOf("川味小馆");
		menu.findViewById(R.id.phonebtn).performClick();
		Intent dial = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dialer is only opened with the number; nothing dials it.
		assertEquals("tel:010-62510001", dial.getDataString());
		// The call is also reported to the server, and the server's call log then records the
		// number.
		waitFor("Common/iOption", () -> server.calls().contains("010-62510001"));
	}

	@Test
	public void aCategoryOfMoreThanOnePageLoadsTheNextFromItsFooter() throws Exception {
		String owner = server.loginJson("owner").getString("sid");
		// 21 cold dishes are added as the owner, on top of the shop's one, for 22 in category 2.
		for (int i = 0; i < 21; i++) {
			call(server, "Goods", "iAddGoods", new JSONObject().put("sid", owner)
					.put("goods_name", "凉菜" + i).put("price", "9").put("goods_type_id", 2).put("status", 1));
		}
		DCarMenuActivity menu = menuOf("川味小馆");
		((LinearLayout) menu.findViewById(R.id.meun_sort)).getChildAt(1).performClick();
		ListView list = dishes(menu);
		waitFor("the first page", () -> list.getFooterViewsCount() == 1);
		// The first page holds 20 dishes, with a footer as entry 21.
		assertEquals(20 + 1, list.getAdapter().getCount());
		// Tapping the footer at position 20 fetches the next page.
		list.getAdapter().getView(20, null, list).performClick();
		// The footer goes once all 22 are loaded, and the last row, position 21, is 凉菜20, the last
		// one added.
		waitFor("the second page", () -> list.getFooterViewsCount() == 0);
		assertEquals(22, list.getAdapter().getCount());
		String shown = allText(list.getAdapter().getView(21, null, list));
		assertTrue(shown, shown.contains("凉菜20"));
	}

}
