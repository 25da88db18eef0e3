package com.jv.minimalreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TabActivity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.jv.minimalreader.app.widgetutils.WidgetUtils;
import com.jv.minimalreader.large.CleanWidgetsProviderLarge;
import com.jv.minimalreader.large.MainTabLarge;
import com.jv.minimalreader.lesslarge.CleanWidgetsProviderLessLarge;
import com.jv.minimalreader.lesslarge.MainTabLessLarge;
import com.jv.minimalreader.medium.CleanWidgetsProviderMedium;
import com.jv.minimalreader.medium.MainTabMedium;
import com.jv.minimalreader.readerpager.ReaderPagerActivity;
import com.jv.minimalreader.rss.RSSItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ReaderServer;

/** The 4x2 (medium), 4x3 (lesslarge) and 4x4 (large) widgets on the home-screen stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SizedWidgetsTest {
	/**
	 * Blog A's items are written straight into storage by TestData.items under this address rather
	 * than fetched from it.
	 */
	private static final String FEED = "http://a.example/rss";
	private Context context;
	private FeedServer feeds;
	private ReaderServer reader;

	/**
	 * Everything place needs for one widget size; size only labels assertion messages.
	 */
	private static class Kind {
		final String size;
		final Class<? extends AppWidgetProvider> provider;
		final Class<? extends TabActivity> configure;
		final int layout;

		Kind(String size, Class<? extends AppWidgetProvider> provider, Class<? extends TabActivity> configure, int layout) {
			this.size = size;
			this.provider = provider;
			this.configure = configure;
			this.layout = layout;
		}
	}

	/**
	 * SMALL is used only by the redraw test, which covers all four kinds.
	 */
	private static final Kind SMALL = new Kind("4x1", CleanWidgetsProvider.class, MainTab.class, R.layout.widget_layout_left_full);
	private static final Kind MEDIUM = new Kind("medium", CleanWidgetsProviderMedium.class, MainTabMedium.class, R.layout.medium_content_left_full);
	private static final Kind LESSLARGE = new Kind("lesslarge", CleanWidgetsProviderLessLarge.class, MainTabLessLarge.class, R.layout.lesslarge_layout_left);
	private static final Kind LARGE = new Kind("large", CleanWidgetsProviderLarge.class, MainTabLarge.class, R.layout.large_layout_left);

	@Before
	public void setUp() throws Exception {
		context = TestData.context();
		// An empty FeedServer: only the refresh test serves a feed on it, and sampleReader takes
		// the addresses it subscribes from it.
		feeds = new FeedServer();
		reader = StartApp.sampleReader(feeds);
		context.getSharedPreferences("prefs", 0).edit().putString("tokenPref", StartApp.TOKEN).commit();
		TestData.slot(0, 1, "Blog A", FEED);
		// Twelve items, which the assertions read as "Blog A post 1" to "Blog A post 12".
		TestData.items(0, "Blog A", FEED, 12, "");
		// medium in list mode unless a test asks for its full-article mode
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showFullPref_medium", false).commit();
	}

	@After
	public void tearDown() {
		reader.stop();
		feeds.stop();
	}

	private int place(Kind kind) throws Exception {
		return place(kind, true);
	}

	/** Places a widget of the kind and confirms its configuration, with Blog A ticked or none. */
	private int place(Kind kind, boolean tick) throws Exception {
		// The layout given here is what the widget shows before its configuration is confirmed.
		int id = WidgetHost.place(kind.provider, kind.layout);
		TabActivity tabs = WidgetHost.configure(kind.configure, id).get();
		Activity feedsTab = WidgetHost.tab(tabs, "add");
		// Only the first row, Blog A, is ticked; with tick false the widget is confirmed with no
		// feed, which later shows as a no-news text.
		if (tick) ((ListView) feedsTab.findViewById(R.id.feedslist)).getChildAt(0).findViewById(R.id.checkbox).performClick();
		tabs.findViewById(R.id.okbutton).performClick();
		// Gives the drawing started by OK time to finish before tests read the widget's views.
		WidgetHost.pump(1500);
		return id;
	}

	/** The titles the widget shows, top to bottom. */
	private static List<String> titles(int id) {
		List<String> titles = new ArrayList<String>();
		for (String text : StartApp.texts(WidgetHost.view(id))) {
			// The prefix drops the counter and other labels, and also any title not starting "Blog
			// A post" (such as "New medium post 1").
			if (text.startsWith("Blog A post")) titles.add(text);
		}
		return titles;
	}

	private static String counter(int id) {
		// The counter reads "page | pages", for example "2 | 3".
		return ((TextView) WidgetHost.view(id).findViewById(R.id.countText)).getText().toString();
	}


	@Test
	public void okDrawsAPageOfTheChosenSizeAndTheArrowsAndCounterPageThroughIt() throws Exception {
		// Per-size page lengths: 4 for medium, 3 for lesslarge, 5 for large.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("itemsPerPagePref_medium", "4")
				.putString("itemsPerPagePref_lesslarge", "3").putString("itemsPerPagePref_large", "5").commit();
		int medium = place(MEDIUM);
		assertEquals("[Blog A post 1, Blog A post 2, Blog A post 3, Blog A post 4]", titles(medium).toString());
		WidgetHost.tap(medium, R.id.plusButton);
		assertEquals("Blog A post 5", titles(medium).get(0));

		int lesslarge = place(LESSLARGE);
		assertEquals("[Blog A post 1, Blog A post 2, Blog A post 3]", titles(lesslarge).toString());
		// 12 items at 3 a page make 4 pages.
		assertEquals("1 | 4", counter(lesslarge));

		int large = place(LARGE);
		// 12 items at 5 a page make 3 pages: 5, 5 and 2.
		assertEquals("[Blog A post 1, Blog A post 2, Blog A post 3, Blog A post 4, Blog A post 5]", titles(large).toString());
		assertEquals("1 | 3", counter(large));
		// Large and lesslarge page with plusButtonLayout, while medium uses plusButton.
		WidgetHost.tap(large, R.id.plusButtonLayout);
		assertEquals("Blog A post 6", titles(large).get(0));
		assertEquals("2 | 3", counter(large));
		WidgetHost.tap(large, R.id.minusButtonLayout);
		assertEquals("Blog A post 1", titles(large).get(0));
	}

	@Test
	public void thePagesCountOnlyTheItemsShownAndABlankSlotOpensNothing() throws Exception {
		// With 4 a page and at most 10 entries, the pages are 4, 4 and 2, so posts 11 and 12 are
		// never counted.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("itemsPerPagePref_lesslarge", "4")
				.putString("itemsPerPagePref_large", "4").putString("maxEntriesPref_lesslarge", "10")
				.putString("maxEntriesPref_large", "10").commit();
		for (Kind kind : new Kind[] {LESSLARGE, LARGE}) {
			int id = place(kind);
			assertEquals(kind.size, "1 | 3", counter(id));
			WidgetHost.tap(id, R.id.plusButtonLayout);
			WidgetHost.tap(id, R.id.plusButtonLayout);
			assertEquals(kind.size, "3 | 3", counter(id));
			// The last page has only 2 items, which leaves its third slot blank.
			assertEquals(kind.size, "[Blog A post 9, Blog A post 10]", titles(id).toString());
			while (started() != null) continue;
			WidgetHost.tap(id, R.id.readerLayout3);
			WidgetHost.tap(id, R.id.markAsReadLayout3);
			Intent opened = started();
			// Either no start at all or an intent without a component passes.
			assertTrue(kind.size + ": " + opened, opened == null || opened.getComponent() == null);
			// Paging forward from the last page wraps to page 1.
			WidgetHost.tap(id, R.id.plusButtonLayout);
			assertEquals(kind.size, "1 | 3", counter(id));
		}
	}

	@Test
	public void theThemeAndTextSizeChangeTheLook() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("themePref_large", "0")
				.putString("textSizePref_large", "2").commit();
		int large = place(LARGE);
		TextView title = (TextView) WidgetHost.view(large).findViewById(R.id.feeddescription);
		// Theme "0" draws the title text black.
		assertEquals(0xFF000000, title.getCurrentTextColor());
		float big = title.getTextSize();
		// Changed after place: the next redraw, caused here by the page tap, must pick up theme
		// "2" and text size "0".
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("themePref_large", "2").putString("textSizePref_large", "0").commit();
		WidgetHost.tap(large, R.id.plusButtonLayout);
		TextView small = (TextView) WidgetHost.view(large).findViewById(R.id.feeddescription);
		assertEquals(0xFFFFFFFF, small.getCurrentTextColor());
		assertTrue(small.getTextSize() < big);

		// Medium reads its own suffixed theme key, not large's.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("themePref_medium", "0").commit();
		int medium = place(MEDIUM);
		assertEquals(0xFF000000, ((TextView) WidgetHost.view(medium).findViewById(R.id.feeddescription)).getCurrentTextColor());
	}

	@Test
	public void autoScrollPagesOnEachAlarm() throws Exception {
		// Auto-scroll on lesslarge is what schedules the alarm read below.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("autoScrollPref_lesslarge", true).commit();
		int lesslarge = place(LESSLARGE);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// Sending the alarm's PendingIntent directly stands in for the alarm going off.
		alarms.peekNextScheduledAlarm().operation.send();
		WidgetHost.pump(800);
		assertEquals("2 | 3", counter(lesslarge));
	}

	@Test
	public void refreshShowsThePlaceholderFetchesAndRedrawsAndSaysSoWithoutANetwork() throws Exception {
		// Fields follow sampleFeeds: title, link, HTML text, date, picture (none). The title
		// starts "Blog A post", so titles() counts it.
		feeds.putRss("/b.rss", "Blog B", new String[] {"Blog A post 0 (new)", feeds.url("/b/1"), "<p>x</p>", StartApp.hoursAgo(0), null});
		for (Kind kind : new Kind[] {MEDIUM, LESSLARGE, LARGE}) {
			// An unticked widget of the same kind sits on the host while the ticked one is
			// refreshed.
			place(kind, false);
			int id = place(kind);
			// Repoints the widget's only feed at /b.rss; with id 7 the keys would be "feedNb7" and
			// "feedsource17".
			context.getSharedPreferences("prefs", 0).edit().putInt("feedNb" + id, 1).putString("feedsource1" + id, feeds.url("/b.rss")).commit();
			// Slows the fetch so the refreshmanual1 placeholder can be seen just after the tap;
			// the 4000 ms pump outlasts it.
			feeds.delay = 1500;
			WidgetHost.tap(id, R.id.refreshButton);
			assertTrue(kind.size, StartApp.texts(WidgetHost.view(id)).contains(context.getString(R.string.refreshmanual1)));
			WidgetHost.pump(4000);
			feeds.delay = 0;
			assertEquals(kind.size, "Blog A post 0 (new)", titles(id).get(0));

			// -1 leaves the device with no connection, so refresh must toast nointernet instead of
			// fetching.
			TestData.network(-1);
			WidgetHost.tap(id, R.id.refreshButton);
			assertEquals(context.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
			// Wi-Fi is restored so the next kind's refresh can fetch.
			TestData.network(ConnectivityManager.TYPE_WIFI);
			// DataHelper redraws every widget 6 s after a refresh: that passes before the next kind.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
			WidgetHost.pump(500);
		}
	}

	@Test
	public void aRedrawOfEveryWidgetGivesEachItsOwnItems() throws Exception {
		for (Kind kind : new Kind[] {SMALL, MEDIUM, LESSLARGE, LARGE}) {
			int a = place(kind);
			int b = place(kind, false);
			// Stores one item for widget a only, titled for example "New medium post 1".
			TestData.items(a, "New " + kind.size, FEED, 1, "");
			WidgetUtils.refreshWidgets(context);
			WidgetHost.pump(1500);
			assertTrue(kind.size, StartApp.texts(WidgetHost.view(a)).contains("New " + kind.size + " post 1"));
			// Widget b, confirmed with no feed, must show nonews3 rather than a's item.
			assertTrue(kind.size, StartApp.texts(WidgetHost.view(b)).contains(context.getString(R.string.nonews3)));
		}
	}

	@Test
	public void mediumsFullArticleModeShowsOneItemWithItsExcerpt() throws Exception {
		// Overrides setUp's list mode for this test only.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showFullPref_medium", true).commit();
		int medium = place(MEDIUM);
		assertEquals("[Blog A post 1]", titles(medium).toString());
		assertEquals("Text of Blog A post 1", ((TextView) WidgetHost.view(medium).findViewById(R.id.feedcontent)).getText().toString().trim());
	}

	private Intent started() {
		// Each call takes the next started activity off the queue, or gives null when none is
		// left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void aTapOpensTheReaderAtThatItemAndTheMarkAreaMarksOneRead() throws Exception {
		int medium = place(MEDIUM);
		WidgetHost.tap(medium, R.id.mainLayout2);
		Intent open = started();
		assertEquals("medium", open.getStringExtra(Constants.EXTRA_WIDGET_TYPE));
		ReaderPagerActivity pager = Robolectric.buildActivity(ReaderPagerActivity.class, open).setup().get();
		WidgetHost.pump(1000);
		// The second slot was tapped, so the pager opens at index 1, counted from 0.
		assertEquals(1, ((ViewPager) pager.findViewById(R.id.pager)).getCurrentItem());

		for (Kind kind : new Kind[] {LESSLARGE, LARGE}) {
			int id = place(kind);
			WidgetHost.tap(id, R.id.readerLayout3);
			open = started();
			assertEquals(kind.size, open.getStringExtra(Constants.EXTRA_WIDGET_TYPE));
			// On lesslarge and large the second slot sends position 2.
			assertEquals(2, open.getIntExtra("com.jv.minimalreader.position", -1));
			WidgetHost.tap(id, R.id.markAsReadLayout2);
			// The mark area starts CleanWidgetDelete; building it from that intent carries out the
			// mark.
			Robolectric.buildActivity(CleanWidgetDelete.class, started()).setup();
			WidgetHost.pump(500);
			// Only the item in slot 2, index 1, becomes read.
			assertTrue(kind.size, TestData.stored(id).get(1).is_read());
			assertFalse(kind.size, TestData.stored(id).get(0).is_read());
		}
	}

	/** Taps the counter and picks item `choice` of the widget menu it opens. */
	private void menu(int id, int choice) throws Exception {
		WidgetHost.tap(id, R.id.countTextLayout);
		Intent open = started();
		// The counter opens CleanWidgetDelete with newsId 0, and the test acts on the latest
		// dialog's list.
		assertEquals(0, open.getIntExtra("com.jv.minimalreader.newsId", -1));
		Robolectric.buildActivity(CleanWidgetDelete.class, open).setup();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		WidgetHost.pump(800);
	}

	@Test
	public void theCounterMenuMarksAllReadAndShowsAndClearsThisWidgetsFavourites() throws Exception {
		for (Kind kind : new Kind[] {LESSLARGE, LARGE}) {
			int id = place(kind);
			// Taken before any change, so items.get(3) and items.get(7) stay posts 4 and 8.
			ArrayList<RSSItem> items = TestData.stored(id);
			// A second, unticked widget of the same kind shares the host, which the favourites
			// must not leak into.
			place(kind, false);
			menu(id, 0);
			for (RSSItem item : TestData.stored(id)) assertTrue(kind.size, item.is_read());

			com.jv.minimalreader.db.CleanDBHelper.setFavourite(context, items.get(3).get_id(), true);
			com.jv.minimalreader.db.CleanDBHelper.setFavourite(context, items.get(7).get_id(), true);
			// Choice 1 shows favourites, here only posts 4 and 8.
			menu(id, 1);
			assertEquals(kind.size, "[Blog A post 4, Blog A post 8]", titles(id).toString());

			WidgetHost.tap(id, R.id.readerLayout2);
			Intent open = started();
			// A tap in favourites view opens the reader on favourites.
			assertTrue(open.getBooleanExtra("com.jv.minimalreader.showFavourites", false));
			ReaderPagerActivity pager = Robolectric.buildActivity(ReaderPagerActivity.class, open).setup().get();
			WidgetHost.pump(1000);
			assertTrue(String.valueOf(StartApp.texts(pager.findViewById(R.id.pager))).contains("Blog A post 8"));

			// An item of another feed stored under id 0, then made a favourite and marked read.
			long elsewhere = TestData.items(0, "Blog Z", "http://z.example/rss", 1, "");
			com.jv.minimalreader.db.CleanDBHelper.setFavourite(context, (int) elsewhere, true);
			com.jv.minimalreader.db.CleanDBHelper.markItemAsRead(context, (int) elsewhere);
			// Choice 0 in favourites view clears them: the widget shows nonews4, and no favourite
			// is left for this widget or first under id 0.
			menu(id, 0);
			assertTrue(kind.size, StartApp.texts(WidgetHost.view(id)).contains(context.getString(R.string.nonews4)));
			for (RSSItem item : TestData.stored(id)) assertFalse(item.is_favorite());
			assertFalse(TestData.stored(0).get(0).is_favorite());
			com.jv.minimalreader.db.CleanDBHelper.setFavourite(context, items.get(3).get_id(), true);
			menu(id, 1);
			// Choice 1 now brings back the full list, post 1 first, even with post 4 a favourite.
			assertEquals(kind.size, "Blog A post 1", titles(id).get(0));
			// Unmarks post 4 so the next kind starts without it.
			com.jv.minimalreader.db.CleanDBHelper.setFavourite(context, items.get(3).get_id(), false);
		}
	}

	@Test
	public void pagingPastTheLastPageOfFavouritesStartsThemOver() throws Exception {
		// 4 a page and at most 8 entries, so favourites fill two pages.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("itemsPerPagePref_lesslarge", "4")
				.putString("itemsPerPagePref_large", "4").putString("maxEntriesPref_lesslarge", "8")
				.putString("maxEntriesPref_large", "8").commit();
		for (Kind kind : new Kind[] {LESSLARGE, LARGE}) {
			int id = place(kind);
			// all but posts 1 and 3: more favourites than the 8 shown
			for (RSSItem item : TestData.stored(id)) com.jv.minimalreader.db.CleanDBHelper.setFavourite(context, item.get_id(), true);
			// Posts 1 and 3 are unmarked, leaving 10 favourites, more than the 8 shown.
			com.jv.minimalreader.db.CleanDBHelper.setFavourite(context, TestData.stored(id).get(0).get_id(), false);
			com.jv.minimalreader.db.CleanDBHelper.setFavourite(context, TestData.stored(id).get(2).get_id(), false);
			menu(id, 1);
			assertEquals(kind.size, "[Blog A post 2, Blog A post 4, Blog A post 5, Blog A post 6]", titles(id).toString());
			WidgetHost.tap(id, R.id.plusButtonLayout);
			WidgetHost.tap(id, R.id.plusButtonLayout);
			// 8 favourites make two pages of 4, so the second forward tap wraps back to page 1.
			assertEquals(kind.size, "[Blog A post 2, Blog A post 4, Blog A post 5, Blog A post 6]", titles(id).toString());
		}
	}

	@Test
	public void removingAWidgetCancelsItsAlarmAndDeletesItsSettings() throws Exception {
		// Auto-scroll gives the large widget an alarm for the delete to cancel.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("autoScrollPref_large", true).commit();
		int large = place(LARGE);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		assertNotNull(alarms.peekNextScheduledAlarm());
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(context, CleanWidgetsProviderLarge.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, large));
		WidgetHost.pump(500);
		assertNull(alarms.peekNextScheduledAlarm());
		// Reading 0, the default, shows that the widget's feed count is gone from "prefs".
		assertEquals(0, context.getSharedPreferences("prefs", 0).getInt("feedNb" + large, 0));
	}
}
