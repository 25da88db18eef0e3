/*
 * Drives the app's own feed-management screen from start to finish. Three feeds are seeded into
 * widget 0 with two items each, and the host opens the screen for a result. One row is then moved
 * down, and another is deleted after its confirmation dialog. The stored preferences, the
 * on-screen list, the database and finally the host's pager are checked, in that order.
 */
package com.jv.minimalreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.jv.minimalreader.app.HostActivity;
import com.jv.minimalreader.db.CleanDBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CleanWidgetConfigTest {

	@Test
	public void theAppsFeedsMoveAndAreDeletedAfterConfirmationAndThePagesFollow() throws Exception {
		for (String name : new String[] {"A", "B", "C"}) {
			// Maps the letter to a one-based slot: A gives 1, B gives 2 and C gives 3. This is the
			// middle digit of the preference keys read below, such as "feed10" for slot 1 of
			// widget 0.
			int slot = name.charAt(0) - 'A' + 1;
			TestData.slot(0, slot, "Blog " + name, "http://" + name + ".example/rss");
			TestData.items(0, "Blog " + name, "http://" + name + ".example/rss", 2, "");
		}
		HostActivity host = StartApp.launch();
		shadowOf(host).clickMenuItem(2);
		ShadowActivity.IntentForResult manage = shadowOf(host).getNextStartedActivityForResult();
		CleanWidgetConfig config = Robolectric.buildActivity(CleanWidgetConfig.class, manage.intent).setup().get();
		ListView list = (ListView) config.findViewById(R.id.feedslist);
		// Lets the list settle so that getChildAt finds laid-out rows before the buttons are
		// clicked.
		StartApp.idle(200);

		// Moving the first row down swaps slots 1 and 2, so "feed10" now holds Blog B and
		// "feedsource20" holds Blog A's address.
		list.getChildAt(0).findViewById(R.id.downButton).performClick();
		StartApp.idle(200);
		SharedPreferences prefs = config.getSharedPreferences("prefs", 0);
		assertEquals("Blog B", prefs.getString("feed10", ""));
		assertEquals("http://A.example/rss", prefs.getString("feedsource20", ""));
		assertEquals("[Blog B, Blog A, Blog C]", StartApp.texts(list).toString());

		// After the move, row 1 is Blog A. The delete only takes effect once the dialog's positive
		// button is pressed; then Blog C closes the gap in slot 2, and A's items leave the
		// database for widget 0.
		list.getChildAt(1).findViewById(R.id.deleteButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartApp.idle(200);
		assertEquals(2, prefs.getInt("feedNb0", 0));
		assertEquals("Blog C", prefs.getString("feed20", ""));
		assertEquals("[Blog B, Blog C]", StartApp.texts(list).toString());
		CleanDBAdapter db = new CleanDBAdapter(config).open();
		assertEquals(0, db.fetchRSSBySource("http://A.example/rss", false, 0).size());
		db.close();

		// The pager only changes once the screen's result reaches the host. Blog B and Blog C sit
		// at pages 2 and 3 of five, and the regex cuts everything from " (" on, so only the
		// upper-cased name is compared.
		shadowOf(host).receiveResult(manage.intent, shadowOf(config).getResultCode(), null);
		StartApp.idle(800);
		ViewPager pager = (ViewPager) host.findViewById(R.id.pager);
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals("BLOG B", String.valueOf(pager.getAdapter().getPageTitle(2)).replaceAll(" \\(.*", ""));
		assertEquals("BLOG C", String.valueOf(pager.getAdapter().getPageTitle(3)).replaceAll(" \\(.*", ""));
	}
}
