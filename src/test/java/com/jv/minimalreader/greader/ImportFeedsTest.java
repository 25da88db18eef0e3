/*
 * Walks the Add menu's import list by position: index 0 opens a web address, 1 imports the full
 * reading list, 2 imports labels, 3 imports subscriptions, and 4 imports starred items. choose
 * opens the list and captures the activity the host asked to start. run builds that ImportFeeds.
 * pick waits for the subscription list, checks rows and saves. confirm waits for the success
 * dialog, presses OK and hands the result back so the host rebuilds its pages. setUp serves the
 * sample feeds through the reader server and stars one tech item before launching the host.
 */
package com.jv.minimalreader.greader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.jv.minimalreader.Constants;
import com.jv.minimalreader.FeedServer;
import com.jv.minimalreader.R;
import com.jv.minimalreader.StartApp;
import com.jv.minimalreader.TestData;
import com.jv.minimalreader.app.HostActivity;
import com.jv.minimalreader.rss.RSSItem;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ReaderServer;

/** The Browse page's Add menu, as a user goes through it, against the Reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ImportFeedsTest {
	private FeedServer feeds;
	private ReaderServer reader;
	private HostActivity host;

	@Before
	public void setUp() throws Exception {
		feeds = StartApp.sampleFeeds();
		reader = StartApp.sampleReader(feeds);
		reader.star(feeds.url("/tech/1"));
		host = StartApp.launch();
	}

	@After
	public void tearDown() {
		reader.stop();
		feeds.stop();
	}

	/** Add menu, then the given item of the import list; returns the running ImportFeeds. */
	private ShadowActivity.IntentForResult choose(int item) {
		// Menu item id 1 is the Add item. The import list dialog it opens is the latest alert
		// dialog.
		shadowOf(host).clickMenuItem(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(host).getNextStartedActivityForResult();
	}

	private ImportFeeds run(ShadowActivity.IntentForResult started) {
		// ImportFeeds has to be built by hand from the captured intent, because Robolectric only
		// records the start request.
		return Robolectric.buildActivity(ImportFeeds.class, started.intent).setup().get();
	}

	/** Waits for the success dialog, confirms it and hands the result back to the host. */
	private void confirm(ShadowActivity.IntentForResult started, final ImportFeeds importer) throws Exception {
		// The import runs asynchronously, so waitFor polls until the success dialog is showing.
		// Pressing its positive button must finish the importer. The host then receives the
		// importer's result code with an empty intent and idles while it reloads.
		StartApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return importer.alertdialog.isShowing();
			}
		});
		importer.alertdialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartApp.idle(200);
		assertTrue(importer.isFinishing());
		shadowOf(host).receiveResult(started.intent, shadowOf(importer).getResultCode(), new Intent());
		StartApp.idle(1000);
	}

	private void pick(final ImportFeeds importer, int... rows) throws Exception {
		final ListView list = (ListView) importer.findViewById(R.id.subscriptionlist);
		// Rows can only be checked once the adapter has loaded at least one subscription. Checking
		// earlier would act on an empty list.
		StartApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		for (int row : rows) list.setItemChecked(row, true);
		importer.findViewById(R.id.importsavebutton).performClick();
	}

	private String pageTitles() {
		ViewPager pager = (ViewPager) host.findViewById(R.id.pager);
		StringBuilder titles = new StringBuilder();
		// Titles are joined with '|' after each one, so tests can match a page by its neighbour,
		// for example "|NEWS" for a label named News.
		for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.append(pager.getAdapter().getPageTitle(i)).append('|');
		return titles.toString();
	}

	@Test
	public void theDirectoryItemOpensItsAddress() {
		shadowOf(host).clickMenuItem(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent directory = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directory.getAction());
		assertEquals("http://www.google.com/reader/m/directory?hl=en", directory.getDataString());
	}

	@Test
	public void theFullReadingListHeadsThePages() throws Exception {
		ShadowActivity.IntentForResult started = choose(1);
		confirm(started, run(started));
		// The full reading list is stored under its own name with three items. The page titles
		// must begin with the browse page followed by that list.
		assertEquals(3, TestData.stored("阅读列表").size());
		assertTrue(pageTitles(), pageTitles().startsWith("浏览|阅读列表"));
	}

	@Test
	public void aLabelGetsItsPage() throws Exception {
		ShadowActivity.IntentForResult started = choose(2);
		ImportFeeds importer = run(started);
		pick(importer, 0);
		confirm(started, importer);
		assertEquals(2, TestData.stored("label/News").size());
		assertTrue(pageTitles(), pageTitles().contains("|NEWS"));
	}

	@Test
	public void onlyTheCheckedFeedsAreImported() throws Exception {
		ShadowActivity.IntentForResult started = choose(3);
		ImportFeeds importer = run(started);
		// Only row 1 is checked, so the news feed must store nothing and the tech feed one item.
		// Its page title appears in upper case.
		pick(importer, 1);
		confirm(started, importer);
		assertEquals(0, TestData.stored(feeds.url("/news.rss")).size());
		assertEquals(1, TestData.stored(feeds.url("/tech.rss")).size());
		assertTrue(pageTitles(), pageTitles().contains("|SAMPLE TECH"));
	}

	@Test
	public void starredItemsBecomeFavourites() throws Exception {
		ShadowActivity.IntentForResult started = choose(4);
		confirm(started, run(started));
		// The one starred tech item must be stored under "Favorites".
		ArrayList<RSSItem> favourites = TestData.stored("Favorites");
		assertEquals(1, favourites.size());
		assertEquals("A faster phone chip", favourites.get(0).get_title());
	}

	@Test
	public void noAccountClosesTheScreenAndARefusedOneEndsTheImportWithANotice() throws Exception {
		ShadowActivity.IntentForResult started = choose(3);
		// With EXTRA_ACCOUNT cleared to null, the importer finishes during setup and never creates
		// its loading dialog.
		ImportFeeds closed = Robolectric.buildActivity(ImportFeeds.class, new Intent(started.intent).putExtra(Constants.EXTRA_ACCOUNT, (String) null)).setup().get();
		assertTrue(closed.isFinishing());
		assertNull(closed.loadingDialog);

		// Sets the account's "reader" token to one the server refuses. Both the subscription
		// import (reusing the earlier intent) and the full reading list import must end finishing,
		// with both dialogs hidden and the importerror toast shown.
		AccountManager.get(host).setAuthToken(new Account(StartApp.ACCOUNT, "com.google"), "reader", "refused");
		// the subscription list, then the full reading list
		for (final ImportFeeds importer : new ImportFeeds[] {run(started), run(choose(1))}) {
			StartApp.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return importer.isFinishing();
				}
			});
			assertFalse(importer.loadingDialog.isShowing());
			assertFalse(importer.alertdialog.isShowing());
			assertEquals(host.getString(R.string.importerror), ShadowToast.getTextOfLatestToast());
		}
	}
}
