/*
 * Drives a feed page of the main screen against seeded items of Blog A, slot 1 of the app's list:
 * row contents and the picture rule, loading more on scroll, mark-all-read with the unread-only
 * toggle, reads reported back by the reader, a caller's discovery list, and the long-press
 * options. A local FeedServer serves images and is stopped after each test; the h1600dp qualifier
 * gives a tall screen, so the rows reached by getChildAt are laid out.
 */
package com.jv.minimalreader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.jv.minimalreader.FeedServer;
import com.jv.minimalreader.R;
import com.jv.minimalreader.StartApp;
import com.jv.minimalreader.TestData;
import com.jv.minimalreader.db.CleanDBAdapter;
import com.jv.minimalreader.readerpager.ReaderWebActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The list pages of the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class MainListFragmentTest {
	private FeedServer server;
	private HostActivity host;
	/**
	 * Row id of item 1, the newest seeded item, as TestData.items returns it; set by seed.
	 */
	private long newest;

	@Before
	public void setUp() throws Exception {
		server = new FeedServer();
		TestData.slot(0, 1, "Blog A", "http://a.example/rss");
	}

	private void seed(int count) {
		newest = TestData.items(0, "Blog A", "http://a.example/rss", count, "");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The page of the first feed, shown. */
	private MainListFragment feedPage() throws Exception {
		host = StartApp.launch();
		// Page index 2 is the first feed's page, after the two leading pages.
		return (MainListFragment) StartApp.showPage(host, 2);
	}


	@Test
	public void rowsShowTitleTextBlogDateAndThePictureTheListLayoutAllows() throws Exception {
		seed(3);
		server.put("/wide.png", "image/png", StartApp.png(300, 100));
		CleanDBAdapter db = new CleanDBAdapter(TestData.context()).open();
		// Points the newest row's image at the served 300x100 PNG; Wi-Fi is set so the page is
		// expected to fetch it.
		db.replaceContent((int) newest, null, server.url("/wide.png"));
		db.close();
		TestData.network(ConnectivityManager.TYPE_WIFI);
		MainListFragment page = feedPage();
		// Child 1 is post 2, since rows run newest first; its texts are the blog label with a
		// non-breaking space, the title, the plain text and the age.
		List<String> row = StartApp.texts(page.getListView().getChildAt(1));
		assertEquals("Blog A | ", row.get(0).replace('\u00a0', ' '));
		assertEquals("Blog A post 2", row.get(1));
		assertEquals("Text of Blog A post 2", row.get(2));
		// Post n is stored n minutes before now, so post 2 reads as two minutes old.
		assertEquals("2 分钟前", row.get(3));

		// Waits for the picture to load, then redraws the rows so the first one shows it large.
		StartApp.idle(1500);
		page.getmAdapter().notifyDataSetChanged();
		StartApp.idle(500);
		View picRow = page.getListView().getChildAt(0);
		assertEquals(View.VISIBLE, picRow.findViewById(R.id.widget_list_data_img_big).getVisibility());

		// List layout preference 2 is expected to hide the large picture.
		PreferenceManager.getDefaultSharedPreferences(host).edit().putString("listLayoutReaderPref", "2").commit();
		page.getmAdapter().notifyDataSetChanged();
		StartApp.idle(300);
		assertEquals(View.GONE, page.getListView().getChildAt(0).findViewById(R.id.widget_list_data_img_big).getVisibility());
	}

	@Test
	public void scrollingToTheEndLoadsTheNextRows() throws Exception {
		seed(40);
		MainListFragment page = feedPage();
		ListView list = page.getListView();
		// Forty rows load in pages: 25 at first, the remaining 15 once the last row is selected.
		assertEquals(25, list.getCount());
		list.setSelection(24);
		StartApp.idle(1500);
		list.setSelection(list.getCount() - 1);
		StartApp.idle(1500);
		assertEquals(40, list.getCount());
	}

	@Test
	public void markAllReadThenUnreadOnlyEmptiesThePageAndItsTextShowsAllAgain() throws Exception {
		seed(10);
		MainListFragment page = feedPage();
		shadowOf(host).clickMenuItem(page.MARK_ALL_AS_READ);
		// Confirms the mark-all dialog; stored() returns newest first, so index 0 is post 1.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartApp.idle(1000);
		assertTrue(TestData.stored("http://a.example/rss").get(0).is_read());

		// TOGGLE_VIEW switches to unread only, which leaves no rows; a tap on the empty text is
		// expected to show all ten again.
		shadowOf(host).clickMenuItem(page.TOGGLE_VIEW);
		StartApp.idle(500);
		assertEquals(0, page.getListView().getCount());
		View empty = page.getView().findViewById(R.id.emptyText1);
		assertEquals(View.VISIBLE, empty.getVisibility());
		empty.performClick();
		StartApp.idle(1000);
		assertEquals(10, page.getListView().getCount());
	}

	@Test
	public void itemsReadInTheReaderStayOutOfTheUnreadOnlyList() throws Exception {
		seed(3);
		MainListFragment page = feedPage();
		page.getListView().getChildAt(0).findViewById(R.id.listItem).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult open = shadowOf(host).getNextStartedActivityForResult();
		// as the reader leaves: the item read, and says so
		com.jv.minimalreader.db.CleanDBHelper.markItemAsRead(host, (int) newest);
		// The hasReadItems extra makes the page reload, so the unread-only list drops the read
		// item: 3 seeded, 2 left.
		shadowOf(host).receiveResult(open.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("com.jv.minimalreader.hasReadItems", true));
		StartApp.idle(1000);
		shadowOf(host).clickMenuItem(page.TOGGLE_VIEW);
		StartApp.idle(500);
		assertEquals(2, page.getListView().getCount());
	}

	@Test
	public void aCallersDiscoveryListShowsThePromotedBlogs() throws Exception {
		// A bare SherlockFragmentActivity hosts the page, which is given the promoted blogs
		// instead of stored rows.
		org.robolectric.android.controller.ActivityController<com.actionbarsherlock.app.SherlockFragmentActivity> controller = org.robolectric.Robolectric.buildActivity(com.actionbarsherlock.app.SherlockFragmentActivity.class).setup();
		com.actionbarsherlock.app.SherlockFragmentActivity caller = controller.get();
		MainListFragment discovery = MainListFragment.newInstance(caller, com.jv.minimalreader.app.discovery.DiscoveryUtils.getPromotedBlogs(), "Discovery", false);
		caller.getSupportFragmentManager().beginTransaction().add(android.R.id.content, discovery).commit();
		StartApp.idle(1000);
		assertEquals(4, discovery.getListView().getCount());
		assertTrue(StartApp.texts(discovery.getListView()).contains("FrAndroid"));

		// a tap opens the reader on a source with no stored rows: it opens, empty, without a crash
		discovery.getListView().getChildAt(1).findViewById(R.id.listItem).performClick();
		// Robolectric does not launch started activities, so the reader is built here from the
		// intent the tap started.
		Intent open = shadowOf(caller).getNextStartedActivityForResult().intent;
		com.jv.minimalreader.app.item.FeedItemActivity reader = org.robolectric.Robolectric.buildActivity(com.jv.minimalreader.app.item.FeedItemActivity.class, open).setup().get();
		StartApp.idle(1000);
		shadowOf(reader).clickMenuItem(reader.SHARE);
		// Sharing with no items must not crash; the pager has zero pages and Home finishes the
		// reader.
		assertEquals(0, ((android.support.v4.view.ViewPager) reader.findViewById(R.id.pager)).getAdapter().getCount());
		shadowOf(reader).clickMenuItem(android.R.id.home);
		assertTrue(reader.isFinishing());

		// recreated by the system, the list it was given is gone: the page says it is empty
		controller.recreate();
		StartApp.idle(1000);
		View page = controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
		// After recreate the list it was given is gone, so the spinner is hidden and the empty
		// text shown.
		assertEquals(View.GONE, page.findViewById(R.id.progressBar1).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.emptyText1).getVisibility());
	}

	/**
	 * Long-presses a row and picks an entry of its options dialog: 0 favourite, 1 browser, 2
	 * share, 3 mark above, 4 mark below, as the test below uses them.
	 */
	private void longPress(MainListFragment page, int row, int option) {
		page.getListView().getChildAt(row).findViewById(R.id.listItem).performLongClick();
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(options).clickOnItem(option);
	}

	@Test
	public void aLongPressOffersFavouriteBrowserShareAndMarkingAboveOrBelow() throws Exception {
		seed(8);
		MainListFragment page = feedPage();
		longPress(page, 0, 0);
		assertTrue(TestData.stored("http://a.example/rss").get(0).is_favorite());

		longPress(page, 1, 1);
		Intent web = shadowOf(host).getNextStartedActivity();
		assertEquals(ReaderWebActivity.class.getName(), web.getComponent().getClassName());
		// Option 1 opens the item's link in ReaderWebActivity and marks the item read.
		assertEquals("http://a.example/rss/post2", web.getStringExtra("com.jv.minimalreader.extraUrl"));
		assertTrue(TestData.stored("http://a.example/rss").get(1).is_read());

		longPress(page, 0, 2);
		Intent share = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The share chooser wraps a send intent whose text is the title, a dash and the link.
		assertEquals("Blog A post 1 - http://a.example/rss/post1", share.getStringExtra(Intent.EXTRA_TEXT));

		// Option 3 on row 3 marks it and the rows above read; rows 2 and 3 are checked, and row 4
		// stays unread.
		longPress(page, 3, 3);
		StartApp.idle(500);
		assertTrue(TestData.stored("http://a.example/rss").get(2).is_read() && TestData.stored("http://a.example/rss").get(3).is_read());
		assertFalse(TestData.stored("http://a.example/rss").get(4).is_read());

		// Option 4 on row 5 marks it and the rows below: 5 and 7 are checked, and row 4 just above
		// stays unread.
		longPress(page, 5, 4);
		StartApp.idle(500);
		assertTrue(TestData.stored("http://a.example/rss").get(5).is_read() && TestData.stored("http://a.example/rss").get(7).is_read());
		assertFalse(TestData.stored("http://a.example/rss").get(4).is_read());
	}
}
