package com.oblarix.dcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import com.oblarix.dcar.preferences.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 and 2: the splash screen's start-up and the Home list of nearby shops. */
public class StartTest extends AppTestBase {

	@Test
	public void splashOpensHomeWhichListsNearbyShops() throws Exception {
		DCarHomeActivity home = launchToHome();
		ListView list = (ListView) home.findViewById(R.id.listViewMerchant);
		waitFor("the shop list", () -> list.getAdapter().getCount() > 1);
		String shown = allText(list);
		assertTrue(shown, shown.contains("川味小馆"));
		assertTrue(shown, shown.contains("意式披萨坊"));
		// the shop 4 km away is outside the default 2 km search
		assertFalse(shown, shown.contains("清河烤鸭坊"));
		home.toggle();
		String menu = allText(home.findViewById(R.id.btn_bookdinner).getRootView());
		assertTrue(menu, menu.contains("登录/注册") && menu.contains("订单中心") && menu.contains("关于"));
	}
}
