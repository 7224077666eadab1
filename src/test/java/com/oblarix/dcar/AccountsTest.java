/*
 * Drives the account screens end to end against the server replacement: login, registration,
 * password recovery and change, the user centre with its avatar upload and logout, the shop
 * application, points exchange, feedback and help. Each test starts from launchToHome or builds
 * one screen directly. It acts through typed text and taps, then checks both what the screens show
 * and what the server recorded, so a server assertion proves that the request really went out.
 * Robolectric only records start intents, so a started screen is brought up with next or
 * nextController, and a result is handed back with receiveResult. Requests finish on background
 * threads, so the tests wait with waitFor or requestsDone before they assert.
 */
package com.oblarix.dcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.oblarix.dcar.preferences.Preferences;
import com.oblarix.dcar.server.DCarServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Accounts, the user centre, the shop application, points, feedback and help. */
public class AccountsTest extends AppTestBase {

	// ------------------------------------------------------------------ log in

	@Test
	public void loginByNicknameShowsTheUserInTheSideMenu() throws Exception {
		// launchToHome gives a logged-out Home, so the side menu header opens the login screen
		// rather than the user centre.
		DCarHomeActivity home = launchToHome();
		DCarLoginActivity login = openHeader(home, DCarLoginActivity.class);
		logIn(login, "diner", "secret1");
		// Home's header changes without being restarted; a plain diner's second line shows points,
		// 120 for the seeded "diner".
		assertEquals("diner", text(home, R.id.user_info1));
		assertEquals("积分：120", text(home, R.id.user_info2));
		// shopsetlayout stays hidden for a user who owns no shop; the owner test below checks the
		// opposite.
		assertEquals(View.GONE, home.findViewById(R.id.shopsetlayout).getVisibility());
		// The login JSON is persisted under the "dcar_sid" key, the same key that storeLogin
		// writes.
		assertEquals("diner", new JSONObject(Preferences.getSid("dcar_sid")).getString("nick_name"));
		// A successful login starts the user centre, so it is the login screen's next recorded
		// intent.
		DCarUserCenterActivity centre = next(login, DCarUserCenterActivity.class);
		assertEquals("diner", text(centre, R.id.nick));
	}

	@Test
	public void shopOwnerLogsInByMobileAndSeesTheShopHeader() throws Exception {
		// The owner logs in by mobile number, not by nick name, and reaches the same account.
		DCarHomeActivity home = launchToHome();
		DCarLoginActivity login = openHeader(home, DCarLoginActivity.class);
		logIn(login, "13800000002", "secret2");
		assertEquals("owner", text(home, R.id.user_info1));
		// A shop owner's second header line shows the order count of merchant 1, read from the
		// server so that the check follows the seed.
		assertEquals("订单总量：" + server.merchant(1).order_count, text(home, R.id.user_info2));
		assertEquals(View.VISIBLE, home.findViewById(R.id.shopsetlayout).getVisibility());
		DCarUserCenterActivity centre = next(login, DCarUserCenterActivity.class);
		// business is the centre's shop-tools section, shown to owners.
		assertEquals(View.VISIBLE, centre.findViewById(R.id.business).getVisibility());
	}

	// ------------------------------------------------------------------ register

	@Test
	public void registerWithTheSmsTokenThenLogIn() throws Exception {
		// Built directly, without Home, because registration is started from the login screen
		// alone.
		DCarLoginActivity login = Robolectric.buildActivity(DCarLoginActivity.class).setup().get();
		tap(login, "注册");
		// The controller is kept so that the finished registration screen can be destroyed before
		// the login below runs.
		ActivityController<DCarRegistrationActivity> c = nextController(login, DCarRegistrationActivity.class);
		DCarRegistrationActivity reg = c.get();
		type(reg, R.id.nick, "新食客");
		type(reg, R.id.phone, "13912345678");
		type(reg, R.id.password, "abc123");
		Button getToken = (Button) reg.findViewById(R.id.getVerificationcode);
		// The token request starts a countdown: the button text gains a bracketed counter and the
		// button stops taking clicks until it ends.
		getToken.performClick();
		waitFor("the countdown", () -> getToken.getText().toString().startsWith("获取验证码("));
		assertFalse(getToken.isClickable());
		// lastToken reads the code that the server issued for that mobile, the code a user would
		// receive by SMS.
		type(reg, R.id.verificationcode, server.lastToken("13912345678"));
		tap(reg, "注册");
		// Registration finishes its screen with a result for the login screen once the server
		// accepts it.
		waitFor("registration", reg::isFinishing);
		c.destroy();
		// The result code is read from the shadow after the screen is gone, because the login
		// screen is never handed the result here.
		assertEquals(DCarApplication.REGISTRATION_RESULT_CODE_OK, shadowOf(reg).getResultCode());
		// The server holds the new user under the nick that was typed, with the typed mobile.
		assertEquals("13912345678", server.user("新食客").mobile);
		// The same login screen is reused; logIn fills its fields and waits for it to finish.
		logIn(login, "13912345678", "abc123");
		// getLoginUser is the account the login returned, so the nick typed at registration
		// reached the server.
		assertEquals("新食客", DCarApplication.getLoginUser().nick_name);
	}

	// ------------------------------------------------------------------ forgotten password

	@Test
	public void resetAForgottenPasswordInTwoStepsOnOneButton() throws Exception {
		// Opened from the login screen's "忘记密码？" button so that its start intent is the one that
		// is checked.
		DCarLoginActivity login = Robolectric.buildActivity(DCarLoginActivity.class).setup().get();
		tap(login, "忘记密码？");
		ActivityController<DCarFindPWActivity> c = nextController(login, DCarFindPWActivity.class);
		DCarFindPWActivity fpw = c.get();
		// bigBtn serves both steps: it first asks for a token, then its label becomes "重置密码" and
		// it submits the reset.
		Button big = (Button) fpw.findViewById(R.id.bigBtn);
		// The token and new-password fields stay hidden until a token has been sent.
		assertEquals(View.GONE, fpw.findViewById(R.id.pwlayout).getVisibility());
		type(fpw, R.id.phone, "13800000001");
		big.performClick();
		// The label changes only after the server answered the token request, so this wait also
		// covers that request.
		waitFor("the token step", () -> big.getText().toString().equals("重置密码"));
		assertEquals(View.VISIBLE, fpw.findViewById(R.id.pwlayout).getVisibility());
		// The code the server issued for this mobile, as in the registration test.
		type(fpw, R.id.verificationcode, server.lastToken("13800000001"));
		type(fpw, R.id.newpassword, "fresh123");
		big.performClick();
		waitFor("the reset", fpw::isFinishing);
		c.destroy();
		// The mobile belongs to "diner", so the reset is checked on that user's stored password.
		assertEquals("fresh123", server.user("diner").password);
	}

	// ------------------------------------------------------------------ change password

	@Test
	public void changePasswordThenTheNewOneLogsIn() throws Exception {
		// storeLogin makes Home start logged in, so its header opens the user centre.
		storeLogin("diner");
		DCarHomeActivity home = launchToHome();
		DCarUserCenterActivity centre = openHeader(home, DCarUserCenterActivity.class);
		tap(centre, "修改密码");
		DCarPasswordEditActivity edit = next(centre, DCarPasswordEditActivity.class);
		// Both fields match and use six letters or digits, within the 6-16 rule that the password
		// screen checks.
		type(edit, R.id.newpw, "changed8");
		type(edit, R.id.confirmpw, "changed8");
		tap(edit, "确定");
		// The screen finishes only after the server accepted the change.
		waitFor("the change", edit::isFinishing);
		assertEquals("changed8", server.user("diner").password);
		// A fresh login screen proves that the server accepts the new password, not only that it
		// stored it.
		DCarLoginActivity login = Robolectric.buildActivity(DCarLoginActivity.class).setup().get();
		logIn(login, "diner", "changed8");
		assertEquals("diner", DCarApplication.getLoginUser().nick_name);
	}

	// ------------------------------------------------------------------ user centre

	@Test
	public void userCentreRefreshesAndSendsTheAvatarFromGalleryAndCamera() throws Exception {
		storeLogin("diner");
		DCarHomeActivity home = launchToHome();
		// Home's startup requests finish before the score changes, so a later 450 can only come
		// from the centre's own refresh.
		requestsDone();
		server.user("diner").score = 450;
		DCarUserCenterActivity centre = openHeader(home, DCarUserCenterActivity.class);
		// The centre reloads the profile when it opens; "积分：450" appears only if that reload ran
		// after the change.
		waitFor("the refreshed points", () -> text(centre, R.id.integral).equals("积分：450"));
		ImageView icon = (ImageView) centre.findViewById(R.id.user_icon);

		// The icon opens a chooser dialog: loc_photo picks from the gallery, camera takes a
		// picture.
		icon.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.loc_photo).performClick();
		// The gallery is started for a result and asks for a 120-pixel crop through its "outputX"
		// extra.
		IntentForResult pick = shadowOf(centre).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals(120, pick.intent.getIntExtra("outputX", 0));
		Bitmap picked = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		// The bitmap comes back in the "data" extra, as a crop returns it; receiveResult runs the
		// centre's onActivityResult.
		shadowOf(centre).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", picked));
		// DCarServer.NONE marks a user with no avatar, so any other value means that the upload
		// arrived.
		waitFor("the gallery avatar", () -> !server.user("diner").avatar.equals(DCarServer.NONE));
		// The icon shows the very bitmap it received, not a copy read back from the server.
		assertEquals(picked, ((BitmapDrawable) icon.getDrawable()).getBitmap());
		// Kept so that the camera upload can be seen replacing it.
		String first = server.user("diner").avatar;

		icon.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.camera).performClick();
		IntentForResult shot = shadowOf(centre).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// A 400 by 300 photo, larger than the icon, so the size checks below show that it was
		// scaled.
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		shadowOf(centre).receiveResult(shot.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		waitFor("the camera avatar", () -> !server.user("diner").avatar.equals(first));
		Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		// The camera picture is shown at 120 by 120, the size the gallery crop asks for.
		assertEquals(120, shown.getWidth());
		assertEquals(120, shown.getHeight());
		// The same upload also sets the login's big_avatar, so it no longer ends with the
		// no-avatar marker.
		assertFalse(server.loginJson("diner").getString("big_avatar").endsWith(DCarServer.NONE));

		// recreated while the gallery is open, the centre still sends the picture it gets back
		ActivityController<DCarUserCenterActivity> screen = Robolectric.buildActivity(DCarUserCenterActivity.class).setup();
		// A second centre, built on its own, opens the same chooser.
		screen.get().findViewById(R.id.user_icon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.loc_photo).performClick();
		// The intent is kept because the result must reach the rebuilt activity, which never
		// started anything itself.
		Intent asked = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		// The avatar before this upload, so that a change can be detected.
		String second = server.user("diner").avatar;
		// recreate destroys and rebuilds the activity, as a configuration change does, so state
		// held only in fields is lost unless the centre saves it.
		DCarUserCenterActivity again = screen.recreate().get();
		shadowOf(again).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("data", picked));
		// The avatar changes only if the rebuilt centre handled the result and uploaded the
		// picture.
		waitFor("the avatar from the recreated centre", () -> !server.user("diner").avatar.equals(second));
	}

	@Test
	public void logoutResetsTheSideMenuHeader() throws Exception {
		storeLogin("diner");
		// A stored login, so Home's header shows the diner from the start.
		DCarHomeActivity home = launchToHome();
		assertEquals("diner", text(home, R.id.user_info1));
		DCarUserCenterActivity centre = openHeader(home, DCarUserCenterActivity.class);
		requestsDone(); // the centre's profile refresh is back, as a user would see it
		tap(centre, "退出登录");
		// Logout asks in an alert first; the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The centre finishes once the logout is done.
		waitFor("the logout", centre::isFinishing);
		// Home's header goes back to the login prompt; the wait is needed because the reset
		// arrives after the centre finishes.
		waitFor("the logged-out header", () -> text(home, R.id.user_info1).equals("登录/注册"));
		assertEquals("登录体验更多精彩", text(home, R.id.user_info2));
		// The in-memory user is cleared as well as the header.
		assertNull(DCarApplication.getLoginUser());
		// With no user, the header opens the login screen again; next fails if anything else was
		// started.
		openHeader(home, DCarLoginActivity.class);
	}

	// ------------------------------------------------------------------ apply for a shop

	@Test
	public void applyForAShopThenApprovalShowsTheShopTools() throws Exception {
		storeLogin("diner");
		DCarHomeActivity home = launchToHome();
		// The centre shows "我要开店" only to a diner who has not applied.
		DCarUserCenterActivity centre = openHeader(home, DCarUserCenterActivity.class);
		tap(centre, "我要开店");
		// peek leaves the intent queued for next, and keeps it for handing the result back later.
		Intent request = shadowOf(centre).peekNextStartedActivityForResult().intent;
		DCarInfoEditBActivity apply = next(centre, DCarInfoEditBActivity.class);
		// but_b reads "申请" when this screen is opened to apply for a shop.
		assertEquals("申请", text(apply, R.id.but_b));
		type(apply, R.id.name, "食客小厨");
		type(apply, R.id.content, "家常菜");
		// Longitude and latitude are typed as decimal degrees.
		type(apply, R.id.lon, "116.32");
		type(apply, R.id.lat, "39.99");
		type(apply, R.id.address, "中关村大街1号");
		type(apply, R.id.phone, "010-62345678");
		type(apply, R.id.mobile, "13900001111");
		type(apply, R.id.employeeNumber, "5");
		type(apply, R.id.start_send_price, "20");
		// but_b sends the application; the screen finishes once the server accepts it.
		apply.findViewById(R.id.but_b).performClick();
		waitFor("the application", apply::isFinishing);
		// The application's result code and data reach the centre by hand, and the centre then
		// updates its shop button.
		shadowOf(centre).receiveResult(request, shadowOf(apply).getResultCode(), shadowOf(apply).getResultIntent());
		// The button now shows the pending state; the server stores audit_merchant 2 for it, the
		// value that the state test sets directly.
		assertEquals("待审核中", text(centre, R.id.applyfor));
		assertEquals(2, server.user("diner").audit_merchant);

		// approveMerchant creates the shop and returns its id; the shop takes its name from the
		// application.
		int id = server.approveMerchant("diner");
		assertEquals("食客小厨", server.merchant(id).merchant_name);
		// A new centre reads the profile again and so learns of the approval.
		DCarUserCenterActivity again = openHeader(home, DCarUserCenterActivity.class);
		// The shop tools appear only after that profile reply arrives, hence the wait.
		waitFor("the shop tools", () -> again.findViewById(R.id.business).getVisibility() == View.VISIBLE);
		// The owner's tools replace the plain user's section.
		assertEquals(View.GONE, again.findViewById(R.id.user).getVisibility());
		// Home's header also switches to the shop owner's form.
		waitFor("the shop header", () -> home.findViewById(R.id.shopsetlayout).getVisibility() == View.VISIBLE);
		// A new shop has no orders, so the header counts 0.
		assertEquals("订单总量：0", text(home, R.id.user_info2));
	}

	// ------------------------------------------------------------------ points exchange

	@Test
	public void exchangeShowsMissingPointsOrDialsWhenTheyAreEnough() throws Exception {
		// 600 points are set before the login is stored, so that both the stored login and the
		// centre carry them.
		server.user("diner").score = 600;
		storeLogin("diner");
		DCarHomeActivity home = launchToHome();
		DCarUserCenterActivity centre = openHeader(home, DCarUserCenterActivity.class);
		tap(centre, "积分兑换");
		DCarExchangeActivity ex = next(centre, DCarExchangeActivity.class);
		LinearLayout list = (LinearLayout) ex.findViewById(R.id.presentLayout);
		// The server's prize list gives three rows.
		waitFor("the prizes", () -> list.getChildCount() == 3);
		// The prize names are shown in the list.
		assertTrue(allText(list).contains("10元代金券"));

		// The third prize needs 1000 points, so 600 leaves the button reading "还差400分".
		list.getChildAt(2).performClick();
		// The prize details open in a PopupWindow, found through the application's shadow because
		// it is not part of the layout.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		Button exchange = (Button) popup.getContentView().findViewById(R.id.exchange);
		assertEquals("还差400分", exchange.getText().toString());
		// A prize the user cannot afford only shows a toast and starts nothing.
		exchange.performClick();
		assertEquals("您的积分还不够吧", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(ex).getNextStartedActivity());
		// Back closes the popup first.
		ex.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(popup.isShowing());

		// The first prize is affordable, and the same button now offers an exchange by phone.
		list.getChildAt(0).performClick();
		assertEquals("电话兑换", exchange.getText().toString());
		exchange.performClick();
		// The exchange opens the dialler with the shop's number filled in; ACTION_DIAL does not
		// place the call.
		Intent dial = shadowOf(ex).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10000000000", dial.getDataString());
	}

	// ------------------------------------------------------------------ About page

	@Test
	public void suggestionAndComplaintFromTheAboutPage() throws Exception {
		DCarHomeActivity home = launchToHome();
		// openAbout switches Home's content to the About fragment and returns its view.
		View about = openAbout(home);
		about.findViewById(R.id.suggestion).performClick();
		// The fragment's button starts the screen through Home, so the intent is recorded on Home.
		DCarSuggestionActivity suggestion = next(home, DCarSuggestionActivity.class);
		type(suggestion, R.id.content, "希望多些夜宵");
		type(suggestion, R.id.contact, "13800000009");
		tap(suggestion, "提交");
		waitFor("the suggestion", suggestion::isFinishing);
		// Suggestions are stored with type 1, and complaints, opened from another button into the
		// same screen class, with type 2.
		assertEquals(1, server.feedback().get(0).getInt("type"));
		assertEquals("希望多些夜宵", server.feedback().get(0).getString("content"));

		about.findViewById(R.id.complaints).performClick();
		DCarSuggestionActivity complaint = next(home, DCarSuggestionActivity.class);
		// The title tells the complaint apart from the suggestion.
		assertEquals("我要投诉", text(complaint, R.id.title));
		type(complaint, R.id.content, "送餐太慢");
		// the harmless mistake: no contact given, so nothing is sent
		tap(complaint, "提交");
		// A contact is required, and the toast is shown at once, before any request.
		assertEquals("请输入您的联系方式", ShadowToast.getTextOfLatestToast());
		// Any request is given time to finish, so the count of one record below is final.
		requestsDone();
		assertEquals(1, server.feedback().size());
		// The contact field takes an email as well as a phone number.
		type(complaint, R.id.contact, "diner@example.com");
		tap(complaint, "提交");
		waitFor("the complaint", complaint::isFinishing);
		// The complaint is the second record, with type 2.
		assertEquals(2, server.feedback().get(1).getInt("type"));
	}

	@Test
	public void helpPageShowsTheBundledHelp() throws Exception {
		DCarHomeActivity home = launchToHome();
		openAbout(home).findViewById(R.id.help).performClick();
		// The help button starts the help screen through Home, like the suggestion.
		DCarHelpActvity help = next(home, DCarHelpActvity.class);
		WebView web = (WebView) help.findViewById(R.id.agreement_show);
		String url = shadowOf(web).getLastLoadedUrl();
		// The help is a page bundled in the app's assets and loaded into the WebView, with no call
		// to the server.
		assertEquals("file:///android_asset/help.html", url);
	}

	// ------------------------------------------------------------------ rules the screens rest on

	@Test
	public void loginRejectsMissingInputAndShowsTheServersRefusal() throws Exception {
		DCarLoginActivity login = Robolectric.buildActivity(DCarLoginActivity.class).setup().get();
		// The checks run in order and stop at the first failure: empty user, empty password, then
		// a password shorter than 6 characters.
		tap(login, "登录");
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		type(login, R.id.user, "diner");
		tap(login, "登录");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.password, "12345");
		tap(login, "登录");
		assertEquals("请输入至少6位的密码。", ShadowToast.getTextOfLatestToast());
		// Only a well-formed pair is sent; the server refuses this wrong password, and its message
		// is shown as a toast.
		type(login, R.id.password, "wrong99");
		tap(login, "登录");
		waitFor("the refusal", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A refused login keeps the screen open and stores no user.
		assertFalse(login.isFinishing());
		assertNull(DCarApplication.getLoginUser());
	}

	@Test
	public void registrationChecksEachFieldBeforeSending() throws Exception {
		DCarRegistrationActivity reg = Robolectric.buildActivity(DCarRegistrationActivity.class).setup().get();
		// Each row fills every field and leaves exactly one wrong, so the expected toast belongs
		// to that field.
		String[][] cases = {
				// nick, phone, password, token, toast
				{ "", "13912345678", "abc123", "1", "请输入用昵称" },
				{ "a", "13912345678", "abc123", "1", "昵称至少2个字符" },
				{ "a#b", "13912345678", "abc123", "1", "输入的昵称不能包括特性字符" },
				{ "新食客", "17012345678", "abc123", "1", "请输入正确的手机号" },
				{ "新食客", "13912345678", "abc_123", "1", "密码为6-16位英文或数字组成" },
				{ "新食客", "13912345678", "abc123", "", "请输入验证码" } };
		// One screen serves every row, because a failed check sends no request and changes no
		// other field.
		for (String[] k : cases) {
			type(reg, R.id.nick, k[0]);
			type(reg, R.id.phone, k[1]);
			type(reg, R.id.password, k[2]);
			type(reg, R.id.verificationcode, k[3]);
			tap(reg, "注册");
			// The failure message names the row's nick, phone and password.
			assertEquals(k[0] + "/" + k[1] + "/" + k[2], k[4], ShadowToast.getTextOfLatestToast());
		}
		// Ten digits: the token button checks the mobile before it sends anything.
		type(reg, R.id.phone, "1391234567");
		reg.findViewById(R.id.getVerificationcode).performClick();
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		// a token that the server never sent, and a mobile that is taken
		type(reg, R.id.phone, "13912345678");
		// A well-formed token that the server never issued; only the server can refuse it.
		type(reg, R.id.verificationcode, "000000");
		tap(reg, "注册");
		waitFor("the bad token", () -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
		type(reg, R.id.phone, "13800000001");
		// The mobile of an existing user; the server sends no token for it.
		reg.findViewById(R.id.getVerificationcode).performClick();
		// answered waits until the server has had this call once and the app has handled the
		// reply.
		answered("User/iGetTokenByMobile", 1);
		// No token was issued, and the button still takes clicks, so the countdown never started.
		assertNull(server.lastToken("13800000001"));
		assertTrue(reg.findViewById(R.id.getVerificationcode).isClickable());
		assertFalse(reg.isFinishing());
		// None of the attempts created the account.
		assertNull(server.user("新食客"));
	}

	@Test
	public void passwordStepsRefuseUnknownMobilesAndMismatches() throws Exception {
		DCarFindPWActivity fpw = Robolectric.buildActivity(DCarFindPWActivity.class).setup().get();
		// A mobile that no user has: the server refuses the token, so the button keeps its first
		// label and the password fields stay hidden.
		type(fpw, R.id.phone, "13911112222");
		fpw.findViewById(R.id.bigBtn).performClick();
		answered("User/iGetTokenByMobile", 1);
		assertEquals("获取验证码", text(fpw, R.id.bigBtn));
		assertEquals(View.GONE, fpw.findViewById(R.id.pwlayout).getVisibility());

		// The change-password screen needs a stored login, and it is built directly here.
		storeLogin("diner");
		DCarPasswordEditActivity edit = Robolectric.buildActivity(DCarPasswordEditActivity.class).setup().get();
		// Five characters fail the 6-16 rule before the two fields are compared.
		type(edit, R.id.newpw, "abc12");
		type(edit, R.id.confirmpw, "abc12");
		tap(edit, "确定");
		assertEquals("新密码输入有误,密码为6-16位英文或数字组成", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.newpw, "abc123");
		type(edit, R.id.confirmpw, "abc124");
		tap(edit, "确定");
		// A mismatch clears both fields, so the user types them again.
		assertEquals("确认密码和新密码不一致,请重新输入", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(edit, R.id.newpw));
		assertEquals("", text(edit, R.id.confirmpw));
		// Any request is allowed to finish first, so the unchanged password proves that none was
		// sent.
		requestsDone();
		assertEquals("secret1", server.user("diner").password);
	}

	@Test
	public void applicationStateDecidesTheCentresShopButton() throws Exception {
		storeLogin("diner");
		DCarHomeActivity home = launchToHome();
		// Set after Home has loaded, so only the centre's own refresh can show it; 2 shows as
		// pending.
		server.user("diner").audit_merchant = 2;
		DCarUserCenterActivity pending = openHeader(home, DCarUserCenterActivity.class);
		waitFor("the pending label", () -> text(pending, R.id.applyfor).equals("待审核中"));
		// A pending application only shows a toast and starts nothing.
		tap(pending, "待审核中");
		assertEquals("正在审核中,请耐心等待", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(pending).getNextStartedActivity());

		// 3 shows as a rejected application.
		server.user("diner").audit_merchant = 3;
		DCarUserCenterActivity rejected = openHeader(home, DCarUserCenterActivity.class);
		waitFor("the rejected label", () -> text(rejected, R.id.applyfor).equals("审核失败"));
		tap(rejected, "审核失败");
		// The rejection toast begins with the label; the rest of its text is not checked.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("审核失败"));
	}

	// ------------------------------------------------------------------ helpers

	/** Taps the side menu header, which opens the login or the user centre. */
	private <T extends Activity> T openHeader(DCarHomeActivity home, Class<T> type) {
		((View) home.findViewById(R.id.user_info1).getParent()).performClick();
		// The header is the parent of user_info1; what it starts depends on the login, and next
		// checks the class.
		return next(home, type);
	}

	/**
	 * Switches Home to the About fragment and returns the fragment's view, looked up by the tag
	 * "aboutFragment" after the transaction has run.
	 */
	private View openAbout(DCarHomeActivity home) throws Exception {
		home.findViewById(R.id.btn_about).performClick();
		// settle lets the fragment transaction run on the main looper.
		settle();
		return home.getSupportFragmentManager().findFragmentByTag("aboutFragment").getView();
	}

	/**
	 * Fills both fields, taps "登录" and waits for the screen to finish, which a login screen does
	 * only after a successful login.
	 */
	private void logIn(DCarLoginActivity login, String user, String password) throws Exception {
		type(login, R.id.user, user);
		type(login, R.id.password, password);
		tap(login, "登录");
		waitFor("the login", login::isFinishing);
	}

	/** As next(), keeping the controller so that the screen can be destroyed. */
	private <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> type) {
		// Like next, it takes the recorded intent off the queue, so each started screen is
		// consumed once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/**
	 * Sets the text directly, so the field's text watchers run but no key events are sent.
	 */
	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Clicks the visible button that shows this word. */
	private static void tap(Activity a, String word) {
		// The search starts from the decor view, so buttons in any part of the window are found.
		View b = button(a.getWindow().getDecorView(), word);
		assertNotNull("no button " + word, b);
		b.performClick();
	}

	/**
	 * A depth-first search for a visible Button whose text equals the word exactly. A hidden view
	 * hides its whole subtree, so a hidden button with the same word is never chosen, and the
	 * first match in child order wins.
	 */
	private static View button(View v, String word) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// A Button is a TextView, so the cast is needed only to read its text.
		if (v instanceof Button && ((TextView) v).getText().toString().equals(word)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = button(((ViewGroup) v).getChildAt(i), word);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
