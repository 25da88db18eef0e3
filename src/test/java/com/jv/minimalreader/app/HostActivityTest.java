/*
 * Checks that the main screen's pager holds one page per feed of the app's list (widget id 0), set
 * between fixed leading and trailing pages, and that it rebuilds them when the feed list comes
 * back changed from the manage screen. Each test first stores two feeds with one item each through
 * TestData.
 */
package com.jv.minimalreader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.jv.minimalreader.CleanWidgetConfig;
import com.jv.minimalreader.R;
import com.jv.minimalreader.StartApp;
import com.jv.minimalreader.TestData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HostActivityTest {
	@Before
	public void setUp() {
		storeFeed(1, "Blog A", "http://a.example/rss");
		storeFeed(2, "Blog B", "http://b.example/rss");
	}

	private void storeFeed(int slot, String name, String url) {
		TestData.slot(0, slot, name, url);
		TestData.items(0, name, url, 1, "");
	}

	private static String titles(ViewPager pager) {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.append(pager.getAdapter().getPageTitle(i)).append('|');
		return titles.toString();
	}

	@Test
	public void theLauncherShowsBrowseAllEachStoredFeedAndFavourites() throws Exception {
		HostActivity host = StartApp.launch();
		ViewPager pager = (ViewPager) host.findViewById(R.id.pager);
		// Five pages: the two leading pages, Blog A, Blog B and the trailing favourites page, with
		// feed titles upper-cased.
		assertEquals(5, pager.getAdapter().getCount());
		String titles = titles(pager);
		assertTrue(titles, titles.startsWith("浏览|全部") && titles.contains("BLOG A|BLOG B|收藏"));

		// Page index 3 is Blog B's, after the two leading pages and Blog A.
		assertTrue(StartApp.texts(StartApp.showPage(host, 3).getView()).contains("Blog B post 1"));
	}

	@Test
	public void thePagesFollowTheFeedListAfterItIsManaged() throws Exception {
		HostActivity host = StartApp.launch();
		ViewPager pager = (ViewPager) host.findViewById(R.id.pager);
		// Menu item 2 is expected to start CleanWidgetConfig for a result.
		shadowOf(host).clickMenuItem(2);
		ShadowActivity.IntentForResult manage = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(CleanWidgetConfig.class.getName(), manage.intent.getComponent().getClassName());

		// The third feed is stored before the result is delivered, so the reload it triggers finds
		// six pages.
		storeFeed(3, "Blog C", "http://c.example/rss");
		shadowOf(host).receiveResult(manage.intent, Activity.RESULT_OK, new Intent());
		StartApp.idle(800);
		assertEquals(6, pager.getAdapter().getCount());
		assertTrue(titles(pager), titles(pager).contains("BLOG C"));
	}
}
