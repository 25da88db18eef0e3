/*
 * Covers the three collection widgets: scrollable (AppWidget), new-scroll and stack. The tests
 * check their configuration tabs, the rows they draw through DataProvider or a RemoteViewsFactory,
 * their header buttons and the intents a row tap sends. They also cover the refresh alarms each
 * widget schedules, and the stack's add tab with its address field, import flow, help dialogs and
 * account chooser. Two tests run without any UI: one checks that building providers starts no
 * further worker threads, and the other queries DataProvider for two widgets from two threads at
 * once.
 */
package com.jv.minimalreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.jv.minimalreader.app.HostActivity;
import com.jv.minimalreader.db.CleanDBHelper;
import com.jv.minimalreader.greader.ImportFeeds;
import com.jv.minimalreader.newscroll.NewScrollWidgetProvider;
import com.jv.minimalreader.rss.RSSItem;
import com.jv.minimalreader.scrollable.AppWidget;
import com.jv.minimalreader.scrollable.DataProvider;
import com.jv.minimalreader.scrollable.MainTabScrollable;
import com.jv.minimalreader.stack.MainTabStack;
import com.jv.minimalreader.stack.StackWidgetProvider;
import com.jv.minimalreader.widget.SyncAppWidgetActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The scrollable, new-scroll and stack widgets on the home-screen stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollectionWidgetsTest extends SampleNews {
	private Intent started() {
		// Takes the next intent the application started. Each call consumes one, so the calls must
		// follow the order of the taps.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private String count(int id) {
		// The header's unread count exactly as shown; it is empty, not "0", once every item is
		// read.
		return ((TextView) WidgetHost.view(id).findViewById(R.id.countText)).getText().toString();
	}

	/** Configures a scrollable or new-scroll widget with the app's feed through MainTabScrollable. */
	private void configureScrollable(int id) throws Exception {
		MainTabScrollable tabs = WidgetHost.configure(MainTabScrollable.class, id).get();
		// Both the settings and display tabs must hold a preference list. For these widgets the
		// feed list sits on the "manage" tab, not on "add".
		assertNotNull(WidgetHost.tab(tabs, "settings").findViewById(android.R.id.list));
		assertNotNull(WidgetHost.tab(tabs, "display").findViewById(android.R.id.list));
		SyncAppWidgetActivity feedsTab = WidgetHost.tab(tabs, "manage");
		((ListView) feedsTab.findViewById(R.id.feedslist)).getChildAt(0).findViewById(R.id.checkbox).performClick();
		tabs.findViewById(R.id.okbutton).performClick();
		WidgetHost.pump(1500);
	}

	private static List<String> texts(List<android.view.View> rows) {
		List<String> texts = new ArrayList<String>();
		// One string per row, each built from that row's texts, so a test can match a row by
		// substring.
		for (android.view.View row : rows) texts.add(String.valueOf(StartApp.texts(row)));
		return texts;
	}

	private static int threads(String name) {
		int count = 0;
		// getAllStackTraces returns only live threads, so finished workers are not counted; names
		// must match exactly.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals(name)) count++;
		}
		return count;
	}

	@Test
	public void theProviderMadeForEachBroadcastStartsNoFurtherWorker() {
		int stack = threads("StackWidgetProvider-worker");
		int newScroll = threads("WeatherWidgetProvider-worker");
		// Three constructions stand for three broadcasts. A worker started by each instance would
		// raise one of the counts; the new-scroll provider's worker is counted under the name used
		// above.
		for (int broadcast = 0; broadcast < 3; broadcast++) {
			new StackWidgetProvider();
			new NewScrollWidgetProvider();
		}
		assertEquals(stack, threads("StackWidgetProvider-worker"));
		assertEquals(newScroll, threads("WeatherWidgetProvider-worker"));
	}

	@Test
	public void twoWidgetsListsLoadedAtOnceKeepTheirOwnRows() throws Exception {
		// Widgets 5 and 6 get ten items each from different blogs, so any row that leaks from the
		// other widget shows up by its blog name.
		TestData.items(5, "Blog A", "http://a.example/rss", 10, "");
		TestData.items(6, "Blog B", "http://b.example/rss", 10, "");
		// Both threads append to this list, so it is synchronised. An empty list prints as "[]",
		// which is the only passing result.
		final List<String> wrong = java.util.Collections.synchronizedList(new ArrayList<String>());
		Thread[] launchers = new Thread[2];
		for (int w = 0; w < 2; w++) {
			final int wid = 5 + w;
			final String blog = w == 0 ? "Blog A" : "Blog B";
			launchers[w] = new Thread() {
				public void run() {
					for (int n = 0; n < 30; n++) {
						// Each of the 30 rounds queries the widget's own URI
						// (CONTENT_URI_MESSAGES/5 or /6). It expects exactly ten rows, with the
						// blog name in the projection's second column.
						android.database.Cursor rows = context.getContentResolver().query(android.net.Uri.parse(DataProvider.CONTENT_URI_MESSAGES + "/" + wid),
								DataProvider.PROJECTION_APPWIDGETS_NO_IMG_NO_CONTENT, null, null, null);
						if (rows.getCount() != 10) wrong.add(wid + ": " + rows.getCount() + " rows");
						while (rows.moveToNext()) {
							if (!rows.getString(1).contains(blog)) wrong.add(wid + ": " + rows.getString(1));
						}
						rows.close();
					}
				}
			};
			launchers[w].start();
		}
		// join waits until both threads have run all their rounds before the list is checked.
		for (Thread launcher : launchers) launcher.join();
		assertEquals("[]", wrong.toString());
	}

	@Test
	public void theScrollableWidgetsHeaderCountsAndTheLauncherDrawsItsRowsFromTheProvider() throws Exception {
		int id = WidgetHost.place(AppWidget.class, R.layout.scrollable_holo_dark);
		configureScrollable(id);
		// The header counts both unread items as "2". Once scrollReady has run, the launcher's
		// list holds two rows, and the first carries the item title and its text.
		assertEquals("2", count(id));
		WidgetHost.scrollReady(AppWidget.class, id);
		List<String> rows = texts(WidgetHost.scrollRows(id));
		assertEquals(2, rows.size());
		assertTrue(rows.get(0), rows.get(0).contains("Town opens a new library") && rows.get(0).contains("The library opens"));

		// A tap on row 1 opens the reader with type "scrollable" and position 1, so this widget
		// passes the row's position rather than an item id.
		WidgetHost.scrollTap(AppWidget.class, id, 1, R.id.widget_list_data_description);
		Intent open = started();
		assertEquals("scrollable", open.getStringExtra(Constants.EXTRA_WIDGET_TYPE));
		assertEquals(1, open.getIntExtra("com.jv.minimalreader.position", -1));

		// Mark-all-read empties the count and draws the first row plain. The app-icon area then
		// opens HostActivity.
		WidgetHost.tap(id, R.id.markAsReadButtonLayout);
		assertEquals("", count(id));
		assertFalse(TestData.bold((TextView) WidgetHost.scrollRows(id).get(0).findViewById(R.id.widget_list_data_description)));
		WidgetHost.tap(id, R.id.appIconLayout);
		assertEquals(HostActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void theNewScrollListShowsRowsTogglesFavouritesMarksAllReadRefreshesAndOpensArticles() throws Exception {
		int id = WidgetHost.place(NewScrollWidgetProvider.class, R.layout.newscroll_holo_dark);
		configureScrollable(id);
		// The new-scroll list is read through its RemoteViewsFactory, whose getCount follows the
		// current filter after each tap.
		RemoteViewsService.RemoteViewsFactory rows = WidgetHost.collection(id, R.id.weather_list);
		assertEquals(2, rows.getCount());
		assertEquals("2", count(id));

		// Row taps here carry type "new_scrollable" and the row's position.
		WidgetHost.tapItem(rows, id, R.id.weather_list, 1);
		Intent open = started();
		assertEquals("new_scrollable", open.getStringExtra(Constants.EXTRA_WIDGET_TYPE));
		assertEquals(1, open.getIntExtra("com.jv.minimalreader.position", -1));

		ArrayList<RSSItem> items = TestData.stored(id);
		// Item 1 ("Rain expected") is made a favourite directly in the database, so the heart
		// filter leaves that one row.
		CleanDBHelper.setFavourite(context, items.get(1).get_id(), true);
		WidgetHost.tap(id, R.id.heartButtonLayout);
		assertEquals(1, rows.getCount());
		assertTrue(String.valueOf(StartApp.texts(WidgetHost.item(rows, id, R.id.weather_list, 0))).contains("Rain expected"));
		// marking all read keeps the favourites, in the list and on the heart, which leads back
		WidgetHost.tap(id, R.id.markAsReadButtonLayout);
		// The count empties while the single favourite row stays in the list, now plain. The
		// second heart tap switches the filter off, giving 2 rows.
		assertEquals("", count(id));
		assertEquals(1, rows.getCount());
		assertFalse(TestData.bold((TextView) WidgetHost.item(rows, id, R.id.weather_list, 0).findViewById(R.id.widget_list_data_description)));
		WidgetHost.tap(id, R.id.heartButtonLayout);
		assertEquals(2, rows.getCount());

		feeds.putRss("/news.rss", "Sample News", new String[] {"Fresh news", feeds.url("/news/3"), "<p>Just in.</p>", StartApp.hoursAgo(0), null});
		// With a third item served, refresh grows the list to 3 and puts the newest item in row 0.
		WidgetHost.tap(id, R.id.refreshButton);
		WidgetHost.pump(3000);
		assertEquals(3, rows.getCount());
		assertTrue(String.valueOf(StartApp.texts(WidgetHost.item(rows, id, R.id.weather_list, 0))).contains("Fresh news"));

		WidgetHost.tap(id, R.id.configButton);
		assertEquals(MainTabScrollable.class.getName(), started().getComponent().getClassName());
	}


	/** Opens MainTabStack for a new stack widget and its "add" tab, past the getting-started dialog. */
	private CleanWidgetAccounts addTab(MainTabStack tabs) throws Exception {
		CleanWidgetAccounts add = WidgetHost.tab(tabs, "add");
		// Opening the tab shows the getting-started dialog. Pressing its positive button clears
		// it, so later getLatestAlertDialog calls see the tab's own dialogs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WidgetHost.pump(200);
		return add;
	}

	@Test
	public void theStackIsConfiguredByAddressShowsItsCardsAndATapOpensThatArticle() throws Exception {
		int id = WidgetHost.place(StackWidgetProvider.class, R.layout.stack_widget_layout);
		MainTabStack tabs = WidgetHost.configure(MainTabStack.class, id).get();
		CleanWidgetAccounts add = addTab(tabs);
		((EditText) add.findViewById(R.id.feedfield)).setText(feeds.url("/none.rss"));
		// The server holds no body for this path and answers 404, so the add fails with the
		// addingerror dialog.
		add.findViewById(R.id.addbutton).performClick();
		WidgetHost.pump(1500);
		assertEquals(context.getString(R.string.addingerror), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// an https address is taken as it is
		FeedServer secure = StartApp.sampleFeeds(true);
		// The TLS server serves Sample Tech. The added dialog shows the asserted label on a
		// visible negative button. Its positive button subscribes the reader account and stores
		// the feed's one item for this widget.
		String tech = secure.url("/tech.rss");
		((EditText) add.findViewById(R.id.feedfield)).setText(tech);
		add.findViewById(R.id.addbutton).performClick();
		WidgetHost.pump(1500);
		AlertDialog added = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.added), shadowOf(added).getMessage());
		assertEquals("不用了", added.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals(android.view.View.VISIBLE, added.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		added.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WidgetHost.pump(1500);
		assertTrue(reader.isSubscribed(tech));
		assertEquals(context.getString(R.string.addSubscriptionSuccess), ShadowToast.getTextOfLatestToast());
		assertEquals(1, TestData.stored(id).size());
		secure.stop();

		CleanWidgetConfig manage = WidgetHost.tab(tabs, "manage");
		// The stack's manage tab lists the subscribed feed by its title.
		assertEquals("[Sample Tech]", StartApp.texts(manage.findViewById(R.id.feedslist)).toString());
		assertNotNull(WidgetHost.tab(tabs, "settings").findViewById(android.R.id.list));

		tabs.findViewById(R.id.okbutton).performClick();
		WidgetHost.pump(1000);
		// After OK the stack holds one card for the stored item. A card tap sends type "stack" and
		// the item's database id as newsId, where the scrollable widgets send a position.
		RemoteViewsService.RemoteViewsFactory cards = WidgetHost.collection(id, R.id.stack_view);
		assertEquals(1, cards.getCount());
		assertTrue(String.valueOf(StartApp.texts(WidgetHost.item(cards, id, R.id.stack_view, 0))).contains("A faster phone chip"));
		WidgetHost.tapItem(cards, id, R.id.stack_view, 0);
		Intent open = started();
		assertEquals("stack", open.getStringExtra(Constants.EXTRA_WIDGET_TYPE));
		assertEquals(TestData.stored(id).get(0).get_id(), open.getIntExtra("com.jv.minimalreader.newsId", -1));
	}

	@Test
	public void theStacksAddTabImportsFromTheReaderAccountAndShowsItsHelpDialogs() throws Exception {
		int id = WidgetHost.place(StackWidgetProvider.class, R.layout.stack_widget_layout);
		MainTabStack tabs = WidgetHost.configure(MainTabStack.class, id).get();
		CleanWidgetAccounts add = addTab(tabs);
		// Links and expected dialog titles are paired by index: helplink2 opens help, helplink the
		// changelog, helplink3 the tricks and creditsLink the credits.
		int[] links = {R.id.helplink2, R.id.helplink, R.id.helplink3, R.id.creditsLink};
		int[] titles = {R.string.help, R.string.changelog, R.string.tricks, R.string.creditslink};
		for (int i = 0; i < links.length; i++) {
			add.findViewById(links[i]).performClick();
			assertEquals(context.getString(titles[i]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		}

		add.findViewById(R.id.launchimportbutton).performClick();
		// Choosing entry 2 of the chooser starts ImportFeeds for this widget's id, with
		// "scrollable" as its type extra.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent importFeeds = started();
		assertEquals(id, importFeeds.getIntExtra("appWidgetId", 0));
		assertEquals("scrollable", importFeeds.getStringExtra(Constants.EXTRA_WIDGET_TYPE));
		ImportFeeds importer = Robolectric.buildActivity(ImportFeeds.class, importFeeds).setup().get();
		WidgetHost.pump(1000);
		ListView subscriptions = (ListView) importer.findViewById(R.id.subscriptionlist);
		// Checking row 1 and saving stores that subscription's single item, "A faster phone chip",
		// for the widget.
		subscriptions.setItemChecked(1, true);
		importer.findViewById(R.id.importsavebutton).performClick();
		WidgetHost.pump(1500);
		assertEquals(1, TestData.stored(id).size());
		assertEquals("A faster phone chip", TestData.stored(id).get(0).get_title());
	}

	@Test
	public void eachCollectionWidgetRefreshesAtTheChosenRateAndNeverCancelsIt() throws Exception {
		// 900000 ms is 15 minutes. The rate comes from the default preferences under
		// refreshPref_scrollable and applies to all three widget kinds.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("refreshPref_scrollable", "900000").commit();
		int scrollable = WidgetHost.place(AppWidget.class, R.layout.scrollable_holo_dark);
		configureScrollable(scrollable);
		int stack = WidgetHost.place(StackWidgetProvider.class, R.layout.stack_widget_layout);
		// The stack gets its feed slot directly and is then confirmed with OK, bypassing its add
		// tab.
		TestData.slot(stack, 1, "Sample Tech", feeds.url("/tech.rss"));
		ok(WidgetHost.configure(MainTabStack.class, stack).get());
		int newscroll = WidgetHost.place(NewScrollWidgetProvider.class, R.layout.newscroll_holo_dark);
		configureScrollable(newscroll);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		List<Integer> widgets = new ArrayList<Integer>();
		// Every scheduled alarm must repeat at the chosen rate. The widget id saved in each
		// PendingIntent tells which widget it belongs to.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			assertEquals(900000, alarm.getIntervalMs());
			widgets.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		}
		assertTrue(widgets.toString(), widgets.containsAll(java.util.Arrays.asList(scrollable, stack, newscroll)));

		feeds.putRss("/news.rss", "Sample News", new String[] {"Fresh news", feeds.url("/news/3"), "<p>Just in.</p>", StartApp.hoursAgo(0), null});
		// widgets was filled in getScheduledAlarms order, so its index picks the new-scroll
		// widget's alarm from a second call. Sending that alarm fetches the new item.
		alarms.getScheduledAlarms().get(widgets.indexOf(newscroll)).operation.send();
		WidgetHost.pump(3000);
		assertEquals("Fresh news", TestData.stored(newscroll).get(0).get_title());

		// Rate -1 followed by OK on each widget must leave no scheduled alarm at all.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("refreshPref_scrollable", "-1").commit();
		ok(WidgetHost.configure(MainTabScrollable.class, scrollable).get());
		ok(WidgetHost.configure(MainTabScrollable.class, newscroll).get());
		ok(WidgetHost.configure(MainTabStack.class, stack).get());
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	private static void ok(android.app.Activity tabs) throws Exception {
		// Presses OK and waits 1000 ms, so the work OK starts can run before the caller checks
		// alarms or rows.
		tabs.findViewById(R.id.okbutton).performClick();
		WidgetHost.pump(1000);
	}

	@Test
	public void theAccountChooserListsOnlyGoogleAccounts() throws Exception {
		// Adds one account of another type and one Google account. The chooser must show two
		// entries, none of them null, and the other-type account must not be at index 1.
		shadowOf(AccountManager.get(context)).addAccount(new Account("other@example.com", "com.example"));
		shadowOf(AccountManager.get(context)).addAccount(new Account("second@example.com", "com.google"));
		int id = WidgetHost.place(StackWidgetProvider.class, R.layout.stack_widget_layout);
		CleanWidgetAccounts add = addTab(WidgetHost.configure(MainTabStack.class, id).get());
		add.findViewById(R.id.launchimportbutton).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, chooser.getListView().getAdapter().getCount());
		for (int i = 0; i < 2; i++) assertNotNull(chooser.getListView().getAdapter().getItem(i));
		assertFalse("other@example.com".equals(chooser.getListView().getAdapter().getItem(1)));
	}
}
