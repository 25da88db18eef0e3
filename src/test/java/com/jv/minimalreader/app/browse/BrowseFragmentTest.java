/*
 * Checks the browse page: its groups come from the app's feed list in prefs, one label and one
 * feed, each shown with its stored item count, and taps open SourceActivity on the tapped source.
 * setUp stores two items under the News label and one under Blog B; the second test shows the
 * count changes only once a refresh reports its end.
 */
package com.jv.minimalreader.app.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import com.jv.minimalreader.Constants;
import com.jv.minimalreader.R;
import com.jv.minimalreader.StartApp;
import com.jv.minimalreader.app.HostActivity;
import com.jv.minimalreader.app.source.SourceActivity;
import com.jv.minimalreader.db.CleanDBAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowseFragmentTest {
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Keys join the slot number and widget id 0, as TestData.slot writes them: feed10 is slot
		// 1, feedsource20 slot 2.
		context.getSharedPreferences("prefs", 0).edit().putInt("feedNb0", 2)
				.putString("feed10", "label/News").putString("feedsource10", "label/News")
				.putString("feed20", "Blog B").putString("feedsource20", "http://b.example/rss").commit();
		CleanDBAdapter db = new CleanDBAdapter(context).open();
		item(db, "Sample News", "News one", "label/News", "http://news.example/rss", 1);
		item(db, "Sample News", "News two", "label/News", "http://news.example/rss", 2);
		item(db, "Blog B", "B one", "http://b.example/rss", "http://b.example/rss", 3);
		db.close();
	}

	private static void item(CleanDBAdapter db, String source, String title, String key, String feed, int n) {
		// Item n is n minutes old and its guid ends in n, so items stay distinct; key files the
		// News items under the label while feed keeps their own feed.
		db.createFeedItem(0, source, title, "<p>" + title + "</p>", String.valueOf(System.currentTimeMillis() - n * 60000), feed + "/" + n,
				key, "tag:google.com,2005:reader/item/000000000000000" + n, "feed/" + feed, "", false);
	}

	/**
	 * The first laid-out row whose texts include the given text; fails listing every text
	 * otherwise.
	 */
	private static View row(ExpandableListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (StartApp.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
		}
		throw new AssertionError(text + " not in " + StartApp.texts(list));
	}

	@Test
	public void labelsAndFeedsWithCountsAndATapListsTheirItems() throws Exception {
		HostActivity host = StartApp.launch();
		ExpandableListView list = (ExpandableListView) host.findViewById(R.id.expandableView);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		// The News label's row shows 2, its item count.
		assertTrue(StartApp.texts(row(list, "News")).contains("2"));

		list.expandGroup(0);
		list.expandGroup(1);
		StartApp.idle(300);
		// Both groups are expanded before the taps; the Blog B row opens SourceActivity with the
		// feed's name as source.
		row(list, "Blog B").performClick();
		Intent opened = shadowOf(host).getNextStartedActivity();
		assertEquals(SourceActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Blog B", opened.getStringExtra(Constants.EXTRA_SOURCE));

		// A tap on the label's name opens the source with its label key.
		row(list, "News").findViewById(R.id.labelName).performClick();
		opened = shadowOf(host).getNextStartedActivity();
		assertEquals("label/News", opened.getStringExtra(Constants.EXTRA_SOURCE));
		org.robolectric.android.controller.ActivityController<SourceActivity> source = Robolectric.buildActivity(SourceActivity.class, opened).setup();
		StartApp.idle(1000);
		assertTrue(StartApp.texts(source.get().findViewById(R.id.contentLayout)).containsAll(java.util.Arrays.asList("News one", "News two")));
		// turned, it shows the one list again
		source.recreate();
		StartApp.idle(1000);
		android.view.ViewGroup content = (android.view.ViewGroup) source.get().findViewById(R.id.contentLayout);
		// Recreation must not add a second list: the content holds one child.
		assertEquals(1, content.getChildCount());
		assertTrue(StartApp.texts(content).containsAll(java.util.Arrays.asList("News one", "News two")));
	}

	@Test
	public void aRefreshCountsTheBrowsePageOnceAtItsEnd() throws Exception {
		HostActivity host = StartApp.launch();
		ExpandableListView list = (ExpandableListView) host.findViewById(R.id.expandableView);
		CleanDBAdapter db = new CleanDBAdapter(context).open();
		item(db, "Sample News", "News three", "label/News", "http://news.example/rss", 4);
		db.close();
		// as DataHelper reports one fetched feed, then the refresh's end
		host.sendBroadcast(new Intent(Constants.BROADCAST_UPDATE_UI_ACTION).putExtra(Constants.EXTRA_REFRESH_TEXT_ONLY, false)
				.putExtra(Constants.EXTRA_TITLE, "label/News"));
		StartApp.idle(500);
		// A per-feed update does not recount; the count stays at 2 until the text-only update that
		// ends the refresh brings it to 3.
		assertTrue(StartApp.texts(row(list, "News")).contains("2"));
		host.sendBroadcast(new Intent(Constants.BROADCAST_UPDATE_UI_ACTION).putExtra(Constants.EXTRA_REFRESH_TEXT_ONLY, true));
		StartApp.idle(500);
		assertTrue(StartApp.texts(row(list, "News")).contains("3"));
	}
}
