/*
 * Tests CleanDBHelper against the real SQLite database under Robolectric. Feeds and article pages
 * come from a local FeedServer, and a ReaderServer set as the proxy accepts only the token
 * "good-token". The fourth argument of fillData is the id that TestData.stored reads items back
 * by, and the fifth caps the entries kept. The tests cover parsing into stored items,
 * de-duplication, read and favourite flags, label fetching by token, article predownload
 * bookkeeping, and a schema upgrade.
 */
package com.jv.minimalreader.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.jv.minimalreader.Constants;

import com.jv.minimalreader.FeedServer;
import com.jv.minimalreader.TestData;
import com.jv.minimalreader.rss.RSSItem;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ReaderServer;

@RunWith(RobolectricTestRunner.class)
public class CleanDBHelperTest {
	/**
	 * Each MS constant is the epoch-millisecond value a stored item must carry for the matching
	 * date string. MS2 is one hour earlier than DATE2's clock time read as GMT, so the test checks
	 * that the +0100 offset is applied.
	 */
	private static final String DATE1 = "Mon, 04 Mar 2024 10:00:00 GMT";
	private static final long MS1 = 1709546400000L;
	private static final String DATE2 = "Tue, 05 Mar 2024 08:30:00 +0100";
	private static final long MS2 = 1709623800000L;

	private Context context;
	private FeedServer feeds;
	private ReaderServer reader;
	private String feedUrl;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		feeds = new FeedServer();
		// Routes the helper's HTTP traffic through the reader server, which is how the label
		// test's token check takes effect.
		reader = new ReaderServer("good-token");
		reader.useAsProxy();
		feedUrl = feeds.url("/a.rss");
		// The first item has no picture of its own, only an inline img in its HTML. The second has
		// a picture URL and an entity-escaped title.
		feeds.putRss("/a.rss", "Blog A",
				new String[] {"First post", feeds.url("/p1"), "<p>Hello <img src=\"" + feeds.url("/in.png") + "\"/></p>", DATE1, null},
				new String[] {"Second &amp; last", feeds.url("/p2"), "<p>Bye</p>", DATE2, feeds.url("/pic.png")});
	}

	@After
	public void tearDown() {
		// Both servers are stopped after every test so each test starts with fresh ones.
		reader.stop();
		feeds.stop();
	}


	@Test
	public void fillDataStoresTheFeedThroughTheReaderAndAddsOnlyNewItems() throws Exception {
		// Items come back newest first. The title is unescaped from "&amp;" to "&". The picture
		// URL is kept as the image and also appears as an img tag in the stored content. The first
		// item's image falls back to the inline img from its HTML. Newly stored items start
		// unread.
		CleanDBHelper.fillData(feedUrl, "Blog A", 1, 7, 20, "", context);

		ArrayList<RSSItem> items = TestData.stored(7);
		assertEquals(2, items.size());
		RSSItem newest = items.get(0);
		assertEquals("Second & last", newest.get_title());
		assertEquals("Blog A", newest.get_source());
		assertEquals(feeds.url("/p2"), newest.get_link());
		assertEquals(MS2, newest.get_pubdateLong());
		assertEquals(feeds.url("/pic.png"), newest.get_img());
		assertTrue(newest.get_category().contains("<img src=\"" + feeds.url("/pic.png")));
		assertEquals(MS1, items.get(1).get_pubdateLong());
		assertEquals(feeds.url("/in.png"), items.get(1).get_img());
		assertFalse(newest.is_read());

		// Republishes the feed with a third, later item. The second fill must leave three items,
		// not five, so items that are already stored are not added again.
		feeds.putRss("/a.rss", "Blog A",
				new String[] {"First post", feeds.url("/p1"), "<p>Hello</p>", DATE1, null},
				new String[] {"Second &amp; last", feeds.url("/p2"), "<p>Bye</p>", DATE2, null},
				new String[] {"Third", feeds.url("/p3"), "<p>New</p>", "Wed, 06 Mar 2024 08:00:00 GMT", null});
		CleanDBHelper.fillData(feedUrl, "Blog A", 1, 7, 20, "", context);
		items = TestData.stored(7);
		assertEquals(3, items.size());
		assertEquals("Third", items.get(0).get_title());
	}

	@Test
	public void fillDataKeepsAtMostMaxEntriesOfTheSource() {
		// With a maximum of one entry, only one of the feed's two items may remain.
		CleanDBHelper.fillData(feedUrl, "Blog A", 1, 7, 1, "", context);
		assertEquals(1, TestData.stored(7).size());
	}

	@Test
	public void readAndFavouriteMarksAndUnreadCount() {
		// Both items start unread. Marking one read drops the count to one, while marking the
		// other as a favourite leaves the count unchanged.
		CleanDBHelper.fillData(feedUrl, "Blog A", 1, 3, 20, "", context);
		ArrayList<RSSItem> items = TestData.stored(3);
		assertEquals(2, CleanDBHelper.getUnreadCount(context, 3));

		CleanDBHelper.markItemAsRead(context, items.get(0).get_id());
		CleanDBHelper.setFavourite(context, items.get(1).get_id(), true);
		assertEquals(1, CleanDBHelper.getUnreadCount(context, 3));
		items = TestData.stored(3);
		assertTrue(items.get(0).is_read());
		assertTrue(items.get(1).is_favorite());

		CleanDBHelper.setFavourite(context, items.get(1).get_id(), false);
		assertFalse(TestData.stored(3).get(1).is_favorite());
	}

	@Test
	public void aLabelNeedsTheAccountsToken() {
		// The label fetch reads its token from "tokenPref" in the "prefs" file. A refused token
		// must store nothing without throwing, and the accepted token must store both subscribed
		// items.
		reader.subscribe(feedUrl, "Blog A", "News");
		context.getSharedPreferences("prefs", 0).edit().putString("tokenPref", "refused").commit();
		CleanDBHelper.fillData("label/News", "label/News", 1, 4, 20, "label", context);
		assertEquals(0, TestData.stored(4).size());

		context.getSharedPreferences("prefs", 0).edit().putString("tokenPref", "good-token").commit();
		CleanDBHelper.fillData("label/News", "label/News", 1, 4, 20, "label", context);
		assertEquals(2, TestData.stored(4).size());
	}

	@Test
	public void anArticleWithNothingToReplaceIsCountedDone() throws Exception {
		// Both article pages are plain HTML with no images. The predownload must still record the
		// newest item's date, MS2, under PREDL_LASTDATE_PREF plus the feed URL, for the source
		// listed in PREDL_SOURCES_PREF.
		CleanDBHelper.fillData(feedUrl, "Blog A", 1, 7, 20, "", context);
		feeds.put("/p1", "text/html", "<html><body><p>Hi</p></body></html>".getBytes("UTF-8"));
		feeds.put("/p2", "text/html", "<html><body><p>Bye</p></body></html>".getBytes("UTF-8"));
		SharedPreferences prefs = context.getSharedPreferences(Constants.PREF_FILE, 0);
		prefs.edit().putString(Constants.PREDL_SOURCES_PREF, feedUrl).commit();
		CleanDBHelper.predownloadArticles(context);
		assertEquals(MS2, prefs.getLong(Constants.PREDL_LASTDATE_PREF + feedUrl, 0));
	}

	@Test
	public void anUpgradeFromAnOlderVersionKeepsTheItemsAndFavourites() {
		// Builds an older "CleanDB" by hand: the database directory is created first, then a Feeds
		// table with the older columns and one favourite row for id 3, at schema version 5.
		// Reading through TestData.stored then opens the database through the app, and the row and
		// its favourite flag must survive that upgrade.
		context.getDatabasePath("CleanDB").getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("CleanDB"), null);
		old.execSQL("create table Feeds (_id integer primary key autoincrement, widgetid integer not null, source text, title text,"
				+ " desc text, pubdate date, url text, read integer(1) default 0, favourite integer(1) default 0, sourceurl text)");
		old.execSQL("insert into Feeds (widgetid, source, title, desc, pubdate, url, favourite, sourceurl) values (?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] {3, "Blog A", "Kept", "<p>Kept</p>", MS1, feeds.url("/p1"), 1, feedUrl});
		old.setVersion(5);
		old.close();
		ArrayList<RSSItem> items = TestData.stored(3);
		assertEquals(1, items.size());
		assertEquals("Kept", items.get(0).get_title());
		assertTrue(items.get(0).is_favorite());
	}
}
