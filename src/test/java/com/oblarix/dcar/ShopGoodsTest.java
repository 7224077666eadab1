/*
 * Drives the shop owner's screens under Robolectric and checks both what they show and what the
 * server object records afterwards. Each test reaches the user centre through ownerCentre and
 * opens the info form, the menu, the goods editor or the album from there. Robolectric does not
 * launch screens started for a result, so askedFor takes their intents from the shadow's queue.
 * The test then builds the activity itself and hands its result back with receiveResult. Photos
 * come from pickPhoto, which answers the gallery or camera request with a bitmap from picture.
 * Some tests recreate a screen while a picture request is open and check that the answer still
 * lands.
 */
package com.oblarix.dcar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.oblarix.dcar.server.DCarServer;
import com.oblarix.dcar.types.Img;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The shop's info, its menu and goods, its album and logo. */
public class ShopGoodsTest extends AppTestBase {

	/** The owner's user centre, opened from Home's side-menu header as the owner does. */
	private DCarUserCenterActivity ownerCentre() throws Exception {
		// The login is stored before Home launches, so Home starts as the owner; onLogin then
		// starts the user centre, which next takes from Home's started screens.
		storeLogin("owner");
		DCarHomeActivity home = launchToHome();
		home.onLogin(null);
		return next(home, DCarUserCenterActivity.class);
	}

	private static Intent picture(int size) {
		// A square ARGB_8888 bitmap under "data", the key a camera's thumbnail result uses; at
		// size 480 it holds 480 × 480 × 4 = 921,600 bytes.
		return new Intent().putExtra("data", Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
	}

	/** Answers the gallery (or camera) that the photo dialog asked for with a picture. */
	private static void pickPhoto(Activity screen, int button, int size) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog is the photo chooser; button is R.id.loc_photo for the gallery or
		// R.id.camera for the camera.
		dialog.findViewById(button).performClick();
		Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
		// A null component means the request is an implicit intent for an outside app, not one of
		// this app's screens.
		assertEquals(null, asked.getComponent());
		// receiveResult delivers the picture straight to the screen's onActivityResult, so its
		// effects can be checked right after.
		shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, picture(size));
		// Making a choice must also close the chooser.
		assertFalse(dialog.isShowing());
	}

	/** The latest screen started for a result of the given kind (started screens are kept in one queue). */
	private static Intent askedFor(Activity screen, Class<?> type) {
		Intent asked;
		do {
			// Each call removes one entry from the queue, so intents skipped on the way to a match
			// are gone for later calls.
			IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
			// Fails with the kind's name once the queue runs dry, instead of looping on null.
			assertNotNull("no " + type.getSimpleName() + " started", next);
			asked = next.intent;
		} while (asked.getComponent() == null || !asked.getComponent().getClassName().equals(type.getName()));
		return asked;
	}

	private static String tabs(DCarCookbookActivity book) {
		// Gives the category strip's names one per line, each ending in a newline, as the tab
		// assertions below expect.
		return allText(book.findViewById(R.id.meun_sort));
	}

	private static String dishes(DCarCookbookActivity book) {
		// Idling the main looper first applies any posted list updates before the text is read.
		shadowOf(Looper.getMainLooper()).idle();
		return allText(book.findViewById(R.id.listViewDishes));
	}

	private static void openTab(DCarCookbookActivity book, String name) {
		LinearLayout sort = (LinearLayout) book.findViewById(R.id.meun_sort);
		for (int i = 0; i < sort.getChildCount(); i++) {
			// Names must match exactly; a name that matches nothing clicks nothing and leaves the
			// current tab open.
			if (((TextView) sort.getChildAt(i)).getText().toString().equals(name)) {
				sort.getChildAt(i).performClick();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private DCarCookbookActivity myMenu(DCarUserCenterActivity centre) throws Exception {
		centre.onCookbook(null);
		DCarCookbookActivity book = next(centre, DCarCookbookActivity.class);
		// The last tab appearing shows that the categories have arrived from the server.
		waitFor("the menu", () -> tabs(book).contains("招牌菜"));
		return book;
	}

	@Test
	public void shopInfoIsFilledLocatedShownOnAMapAndSaved() throws Exception {
		DCarUserCenterActivity centre = ownerCentre();
		centre.onBEdit(null);
		DCarInfoEditBActivity edit = next(centre, DCarInfoEditBActivity.class);
		View form = edit.getWindow().getDecorView();
		// The form fills in from the server after it opens, so the test waits for the shop's name
		// before reading any field.
		waitFor("the shop's info", () -> text(form, R.id.name).equals("川味小馆"));
		assertEquals("9:30", text(form, R.id.time_s));
		assertEquals("116.3105", text(form, R.id.lon));

		// onLoc fills latitude, longitude and address from the device's location; "" + LATITUDE
		// gives the double as the field should show it.
		edit.onLoc((View) null);
		waitFor("the location", () -> text(form, R.id.lat).equals("" + LATITUDE));
		assertEquals("" + LONGITUDE, text(form, R.id.lon));
		assertEquals("北京市海淀区中关村大街", text(form, R.id.address));
		// the owner walks over to the shop and locates again
		locateAt(39.9812, 116.3105);
		// A second locate must overwrite the first position, not keep it.
		edit.onLoc((View) null);
		waitFor("the second location", () -> text(form, R.id.lat).equals("39.9812"));

		edit.onToLoc(null);
		DCarSimpleMapActivity map = next(edit, DCarSimpleMapActivity.class);
		MapView mapView = (MapView) map.findViewById(R.id.bmapView);
		// The map centres on the form's latitude in millionths of a degree: 39.9812 × 1,000,000 =
		// 39,981,200.
		assertEquals(39981200, mapView.getMapCenter().getLatitudeE6());

		// Tapping the start-time field opens a TimePickerDialog; 8 and 5 come back as "8:05", with
		// the hour unpadded and the minute padded to two digits.
		form.findViewById(R.id.time_s).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(8, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("8:05", text(form, R.id.time_s));
		((EditText) form.findViewById(R.id.name)).setText("川味小馆二店");
		form.findViewById(R.id.but_b).performClick();
		// The save is asynchronous, and the success toast marks its end; only after it do the
		// server's fields reflect the form.
		waitFor("the save", () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		DCarServer.Merchant shop = server.merchant(1);
		assertEquals("川味小馆二店", shop.merchant_name);
		assertEquals("8:05", shop.start_time);
		assertEquals(39.9812, shop.latitude, 1e-9);
		assertEquals("北京市海淀区中关村大街", shop.address);
	}

	@Test
	public void shopInfoChecksNumbersBeforeSaving() throws Exception {
		DCarUserCenterActivity centre = ownerCentre();
		centre.onBEdit(null);
		DCarInfoEditBActivity edit = next(centre, DCarInfoEditBActivity.class);
		View form = edit.getWindow().getDecorView();
		waitFor("the shop's info", () -> text(form, R.id.name).equals("川味小馆"));
		((EditText) form.findViewById(R.id.mobile)).setText("1234");
		edit.onSave(null);
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.mobile)).setText("13800000002");
		((EditText) form.findViewById(R.id.lon)).setText("200");
		edit.onSave(null);
		assertEquals("点击橙色按钮可以获取准确的经纬度", ShadowToast.getTextOfLatestToast());
		edit.onToLoc(null);
		assertEquals("请输入有效的经度值", ShadowToast.getTextOfLatestToast());
		// a coordinate that is no number at all is refused the same way
		((EditText) form.findViewById(R.id.lon)).setText(".");
		// The reset keeps the next assertion from passing on the identical toast left over from
		// the previous check.
		ShadowToast.reset();
		edit.onSave(null);
		assertEquals("点击橙色按钮可以获取准确的经纬度", ShadowToast.getTextOfLatestToast());
		edit.onToLoc(null);
		assertEquals("请输入有效的经度值", ShadowToast.getTextOfLatestToast());
		// Once all requests have finished, the stored longitude is still the original, so neither
		// refusal reached the server.
		requestsDone();
		assertEquals(116.3105, server.merchant(1).longitude, 1e-9);
	}

	@Test
	public void myMenuShowsSyncsCachesAndDeletesGoods() throws Exception {
		DCarUserCenterActivity centre = ownerCentre();
		DCarCookbookActivity book = myMenu(centre);
		assertEquals("热菜\n凉菜\n主食\n招牌菜\n", tabs(book));
		assertTrue(dishes(book).contains("宫保鸡丁") && dishes(book).contains("水煮鱼"));

		// the photo popup opens on the dish's picture and closes on a tap
		ListView list = (ListView) book.findViewById(R.id.listViewDishes);
		// The first dish of the first tab has a photo, so its picture view is visible and can be
		// tapped.
		View picture = list.getChildAt(0).findViewById(R.id.dishImage);
		assertEquals(View.VISIBLE, picture.getVisibility());
		picture.performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().performClick();
		assertFalse(popup.isShowing());

		// delete the second dish of the first tab
		list.performItemClick(list.getChildAt(1), 1, 1);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("the delete", () -> !dishes(book).contains("水煮鱼"));
		// A delete sets the good's status to 5 on the server and does not remove the record.
		assertEquals(5, server.good(2).status);

		// the menu opens again from its cached copy, and the sync button fetches it anew
		server.good(1).goods_name = "宫保鸡丁(微辣)";
		centre.onCookbook(null);
		DCarCookbookActivity cached = next(centre, DCarCookbookActivity.class);
		assertTrue(dishes(cached).contains("宫保鸡丁") && !dishes(cached).contains("水煮鱼"));
		// Even after every request is done, the old name remains, so opening the menu did not
		// fetch it again.
		requestsDone();
		assertFalse(dishes(cached).contains("微辣"));
		cached.onSynchronous(null);
		waitFor("the sync", () -> dishes(cached).contains("宫保鸡丁(微辣)"));
	}

	@Test
	public void newGoodInANewOwnCategoryIsFiledInMyMenu() throws Exception {
		DCarCookbookActivity book = myMenu(ownerCentre());
		ListView list = (ListView) book.findViewById(R.id.listViewDishes);
		// The last adapter position is the add row; a fresh view from the adapter is clicked,
		// which works even if that row is off-screen.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		Intent asked = askedFor(book, DCarCommodityEditActivity.class);
		// The editor was only asked for, so the test builds it from the same intent to get the
		// extras the menu sent.
		DCarCommodityEditActivity edit = Robolectric.buildActivity(DCarCommodityEditActivity.class, asked)
				.setup().get();
		View form = edit.getWindow().getDecorView();
		// tab2 switches the form to entering an own category by name in sortED.
		form.findViewById(R.id.tab2).performClick();
		((EditText) form.findViewById(R.id.sortED)).setText("夜宵");
		((EditText) form.findViewById(R.id.goodname)).setText("烤串");
		((EditText) form.findViewById(R.id.goodprice)).setText(".5");
		edit.onSubmit(null);
		assertEquals("您输入的商品价格格式有误", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.goodprice)).setText("18.5");
		form.findViewById(R.id.albums).findViewById(R.id.photo).performClick();
		pickPhoto(edit, R.id.loc_photo, 480);
		edit.onSubmit(null);
		waitFor("the new good", edit::isFinishing);
		DCarServer.Good good = null;
		// Good ids run from 1 with no gaps, so the last non-null id holds the good just added.
		for (int id = 1; server.good(id) != null; id++) {
			good = server.good(id);
		}
		assertEquals("烤串", good.goods_name);
		assertEquals(18.5, good.price, 1e-9);
		assertNotNull(good.img);
		assertNotNull(server.image(good.img));

		// The editor's result is passed back to the menu by hand, because the test built the
		// editor itself.
		shadowOf(book).receiveResult(asked, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// A new own category is added as the last tab.
		assertTrue(tabs(book).endsWith("夜宵\n"));
		openTab(book, "夜宵");
		assertTrue(dishes(book).contains("烤串"));

		// recreated while the gallery is open, the form still shows the picture it gets back
		ActivityController<DCarCommodityEditActivity> screen = Robolectric
				.buildActivity(DCarCommodityEditActivity.class, asked).setup();
		screen.get().findViewById(R.id.albums).findViewById(R.id.photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.loc_photo).performClick();
		Intent gallery = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		// recreate destroys the editor while the gallery request is open and builds a new
		// instance, which then gets the result.
		DCarCommodityEditActivity again = screen.recreate().get();
		Intent photo = picture(480);
		shadowOf(again).receiveResult(gallery, Activity.RESULT_OK, photo);
		ImageView shown = (ImageView) again.findViewById(R.id.albums).findViewById(R.id.photo);
		// The bitmap shown is the one carried in the result, so the form kept track of which photo
		// slot was waiting.
		assertEquals(photo.getParcelableExtra("data"), ((BitmapDrawable) shown.getDrawable()).getBitmap());
	}

	@Test
	public void editedGoodMovesToItsNewCategory() throws Exception {
		DCarCookbookActivity book = myMenu(ownerCentre());
		ListView list = (ListView) book.findViewById(R.id.listViewDishes);
		list.performItemClick(list.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive choice starts the editor through the looper, so it is idled before the
		// started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent asked = askedFor(book, DCarCommodityEditActivity.class);
		DCarCommodityEditActivity edit = Robolectric.buildActivity(DCarCommodityEditActivity.class, asked)
				.setup().get();
		View form = edit.getWindow().getDecorView();
		assertEquals("宫保鸡丁", text(form, R.id.goodname));
		// Each attempt taps the field again and opens a new dialog; 7 entries show that the system
		// categories have loaded.
		waitFor("the system categories", () -> {
			form.findViewById(R.id.sort_type).performClick();
			AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
			return pick != null && pick.isShowing() && pick.getListView().getCount() == 7;
		});
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 凉菜
		assertEquals("凉菜", text(form, R.id.sort_type));
		((EditText) form.findViewById(R.id.goodprice)).setText("30");
		edit.onSubmit(null);
		waitFor("the edit", edit::isFinishing);
		// Category 2 is the second tab, the one chosen in the list by index 1.
		assertEquals(2, server.good(1).goods_type_id);
		assertEquals(30, server.good(1).price, 1e-9);

		shadowOf(book).receiveResult(asked, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// The dish leaves the hot-dish tab at once, without a new fetch.
		assertFalse(dishes(book).contains("宫保鸡丁"));
		openTab(book, "凉菜");
		assertTrue(dishes(book).contains("宫保鸡丁") && dishes(book).contains("拍黄瓜"));
	}

	@Test
	public void albumUploadsDeletesAndChangesTheLogo() throws Exception {
		DCarUserCenterActivity centre = ownerCentre();
		centre.onAlbums(null);
		ActivityController<DCarAlbumsActivity> screen = Robolectric
				.buildActivity(DCarAlbumsActivity.class, shadowOf(centre).getNextStartedActivity()).setup();
		DCarAlbumsActivity album = screen.get();
		LinearLayout row = (LinearLayout) album.findViewById(R.id.albumsLayout1);
		// A tag on the second slot shows that the existing two photos have loaded; the third slot
		// is then the visible empty one.
		waitFor("the album", () -> row.getChildAt(1).findViewById(R.id.photo).getTag() != null);
		View empty = row.getChildAt(2);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(null, empty.findViewById(R.id.photo).getTag());

		empty.findViewById(R.id.photo).performClick();
		pickPhoto(album, R.id.loc_photo, 480);
		waitFor("the upload", () -> empty.findViewById(R.id.photo).getTag() != null);
		assertEquals(3, server.merchant(1).album.size());
		// The tag of a filled slot is its Img; its img_path is a URL, and the bytes downloaded
		// from it must match those the server stored.
		String path = ((Img) empty.findViewById(R.id.photo).getTag()).img_path;
		assertArrayEquals(server.image(server.merchant(1).album.get(2).name), download(path));

		// The first photo's cancel button deletes that photo from the server and from the row.
		row.getChildAt(0).findViewById(R.id.cancel).performClick();
		// the rest moved up: the third slot is the empty one again
		waitFor("the delete", () -> empty.findViewById(R.id.photo).getTag() == null);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(2, server.merchant(1).album.size());

		album.onIcon(null);
		pickPhoto(album, R.id.camera, 600);
		waitFor("the new logo", () -> "上传icon成功".equals(ShadowToast.getTextOfLatestToast()));
		String logo = server.merchant(1).logo;
		// A logo upload stores a new name on the merchant instead of reusing the seeded one.
		assertFalse(logo.equals("logo_1.jpg"));
		// The user detail is read through the server's own handler, so the owner's logo there must
		// end with the new name.
		JSONObject owner = call(server, "User", "iDetail",
				new JSONObject().put("sid", server.loginJson("owner").getString("sid")));
		assertTrue(owner.getString("merchant_logo").endsWith(logo));

		// recreated while the camera is open, the screen still puts the picture in the slot tapped
		empty.findViewById(R.id.photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.camera).performClick();
		Intent asked = shadowOf(album).getNextStartedActivityForResult().intent;
		DCarAlbumsActivity again = screen.recreate().get();
		shadowOf(again).receiveResult(asked, Activity.RESULT_OK, picture(600));
		// The recreated screen still fills the slot tapped before the camera opened, bringing the
		// album back to three.
		waitFor("the upload", () -> server.merchant(1).album.size() == 3);
	}

	private static byte[] download(String url) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = new URL(url).openStream()) {
			// transferTo copies until end of stream; try-with-resources closes the connection's
			// stream even if the copy throws.
			in.transferTo(out);
		}
		return out.toByteArray();
	}
}
