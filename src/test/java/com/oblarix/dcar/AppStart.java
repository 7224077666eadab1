/*
 * Starts the server replacement and follows the app from its launcher to Home, then prints Home's
 * address line, each listed shop's text and the side menu's text, so that the running app can be
 * looked at by hand.
 */
package com.oblarix.dcar;

import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import org.junit.Test;

/**
 * The README's start command: the server replacement, then the app from its launcher to Home,
 * printing what Home shows. Not one of the tests (surefire's default names leave it out).
 */
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		System.out.println("Server replacement at " + server.url());
		DCarHomeActivity home = launchToHome();
		ListView list = (ListView) home.findViewById(R.id.listViewMerchant);
		// The list's adapter wraps the shop adapter together with header and footer, so the
		// wrapped one is counted.
		waitFor("the shop list", () -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() > 0);
		settle();
		System.out.println("== Home: " + text(home, R.id.address));
		// Index 0 is the header and the footer follows the last shop, so with N shops and F
		// footers the loop ends at N = count - F - 1.
		for (int i = 1; i <= list.getCount() - list.getFooterViewsCount() - 1; i++) {
			System.out.println(allText(list.getAdapter().getView(i, null, list)).replace('\n', ' ').trim());
		}
		// toggle opens the side menu, so that its buttons are visible to allText.
		home.toggle();
		System.out.println("== Side menu:");
		System.out.println(allText((android.view.View) home.findViewById(R.id.btn_bookdinner).getParent()));
	}
}
