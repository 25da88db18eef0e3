/*
 * Tests the reading path end to end. Tapping a list row opens FeedItemActivity for a result, and
 * the pager starts at that row's position. Each page viewed marks its item read. Favourite
 * toggles, and share and browser start their intents. Handing the reader's result back to the host
 * makes the list grey out read rows. The stored items are read back through TestData.stored after
 * each action.
 */
package com.jv.minimalreader.app.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.jv.minimalreader.R;
import com.jv.minimalreader.StartApp;
import com.jv.minimalreader.TestData;
import com.jv.minimalreader.app.HostActivity;
import com.jv.minimalreader.app.MainListFragment;
import com.jv.minimalreader.readerpager.ReaderWebActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FeedItemActivityTest {


	@Test
	public void readingFromTheListSwipesMarksReadFavouritesSharesAndTheListShowsTheReadMarks() throws Exception {
		// Fills one slot with three items from a single source. The article text and share text
		// assert on titles, links and text in the "Blog A post N" pattern.
		TestData.slot(0, 1, "Blog A", "http://a.example/rss");
		TestData.items(0, "Blog A", "http://a.example/rss", 3, "");
		HostActivity host = StartApp.launch();
		MainListFragment list = (MainListFragment) StartApp.showPage(host, 2);
		// Tapping the second row (index 1) must open the reader at pager index 1 and mark stored
		// item 1 as read. Item 0 is never shown, so it must stay unread.
		list.getListView().getChildAt(1).findViewById(R.id.listItem).performClick();
		ShadowActivity.IntentForResult open = shadowOf(host).getNextStartedActivityForResult();

		// The reader is built from the intent the host asked to start, because Robolectric records
		// that request without launching the activity.
		FeedItemActivity reader = Robolectric.buildActivity(FeedItemActivity.class, open.intent).setup().get();
		StartApp.idle(1500);
		ViewPager pages = (ViewPager) reader.findViewById(R.id.pager);
		assertEquals(1, pages.getCurrentItem());
		assertTrue(String.valueOf(StartApp.texts(pages)).contains("Text of Blog A post 2"));
		assertTrue(TestData.stored("http://a.example/rss").get(1).is_read());
		pages.setCurrentItem(2);
		StartApp.idle(500);
		assertTrue(TestData.stored("http://a.example/rss").get(2).is_read());
		assertFalse(TestData.stored("http://a.example/rss").get(0).is_read());

		// FAVORITE acts on the current page, which is index 2 after the swipe. A second click must
		// clear the favourite again.
		shadowOf(reader).clickMenuItem(reader.FAVORITE);
		assertTrue(TestData.stored("http://a.example/rss").get(2).is_favorite());
		shadowOf(reader).clickMenuItem(reader.FAVORITE);
		assertFalse(TestData.stored("http://a.example/rss").get(2).is_favorite());

		shadowOf(reader).clickMenuItem(reader.SHARE);
		// The share intent is wrapped in a chooser, so the real intent is taken from EXTRA_INTENT.
		// Its text is the current item's title, " - ", and its link.
		Intent share = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Blog A post 3 - http://a.example/rss/post3", share.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(reader).clickMenuItem(reader.BROWSER);
		Intent web = shadowOf(reader).getNextStartedActivity();
		assertEquals(ReaderWebActivity.class.getName(), web.getComponent().getClassName());

		// Delivers the reader's result code and intent to the host as if the reader had finished.
		// After the reload, read row 1 must use the icsgrey colour and unread row 0 must not.
		shadowOf(host).receiveResult(open.intent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
		StartApp.idle(1000);
		int grey = host.getResources().getColor(R.color.icsgrey);
		View row = list.getListView().getChildAt(1);
		assertEquals(grey, ((TextView) row.findViewById(R.id.widget_list_data_description)).getCurrentTextColor());
		assertTrue(((TextView) list.getListView().getChildAt(0).findViewById(R.id.widget_list_data_description)).getCurrentTextColor() != grey);
	}
}
