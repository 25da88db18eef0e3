/*
 * Places the 4x1 widget through WidgetHost, configures it through MainTab's "add", "settings" and
 * "display" tabs, and checks what the drawn widget shows after each user action. The actions are
 * stepping with the arrow buttons and the auto-scroll alarm, manual refresh with and without a
 * connection, opening the reader, reopening the configuration, renewing an expired token and
 * deletion. Most tests begin with placeWithNews, which ticks the first listed feed, Sample News,
 * and confirms with OK. After each action the test waits with WidgetHost.pump before the widget's
 * texts are read.
 */
package com.jv.minimalreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jv.minimalreader.readerpager.ReaderPagerActivity;
import com.jv.minimalreader.widget.SyncAppWidgetActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The 4x1 widget, placed and used as on a home screen (WidgetHost). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CleanWidgetsTest extends SampleNews {
	/**
	 * The app's private "prefs" file (mode 0). It holds per-widget keys such as "feedNb" + id and
	 * "feedsource1" + id, and the token read in the token test.
	 */
	private SharedPreferences prefs() {
		return context.getSharedPreferences("prefs", 0);
	}

	/** Places a 4x1 widget and configures it with the app's feed; returns its id. */
	private int placeWithNews() throws Exception {
		int id = WidgetHost.place(CleanWidgetsProvider.class, R.layout.widget_layout_left_full);
		MainTab tabs = WidgetHost.configure(MainTab.class, id).get();
		SyncAppWidgetActivity feedsTab = WidgetHost.tab(tabs, "add");
		((ListView) feedsTab.findViewById(R.id.feedslist)).getChildAt(0).findViewById(R.id.checkbox).performClick();
		tabs.findViewById(R.id.okbutton).performClick();
		// Gives the work started by OK time to finish, so the widget already shows the feed's
		// first item when the caller reads it.
		WidgetHost.pump(1500);
		return id;
	}

	/**
	 * The texts of the widget's current view as StartApp.texts collects them. In these tests index
	 * 0 is the feed name or status line, and index 1 is the item title.
	 */
	private static List<String> texts(int id) {
		return StartApp.texts(WidgetHost.view(id));
	}

	/** Whether the widget shows its item's title in bold, as it does for unread items. */
	private static boolean bold(int id) {
		// Reads the description view, whose bold style marks an unread item.
		return TestData.bold((TextView) WidgetHost.view(id).findViewById(R.id.feeddescription));
	}


	@Test
	public void placingOffersThreeTabsAndOkDrawsTheFirstItemInTheChosenLook() throws Exception {
		int id = WidgetHost.place(CleanWidgetsProvider.class, R.layout.widget_layout_left_full);
		// A widget that is placed but not yet configured shows the nonews3 text first.
		assertEquals(context.getString(R.string.nonews3), texts(id).get(0));
		ActivityController<MainTab> controller = WidgetHost.configure(MainTab.class, id);
		MainTab tabs = controller.get();
		SyncAppWidgetActivity feedsTab = WidgetHost.tab(tabs, "add");
		assertEquals("Sample News", ((TextView) ((ListView) feedsTab.findViewById(R.id.feedslist)).getChildAt(0).findViewById(R.id.feedName)).getText());
		((ListView) feedsTab.findViewById(R.id.feedslist)).getChildAt(0).findViewById(R.id.checkbox).performClick();
		// Ticking the feed stores its two items under this widget's id at once, before OK, and
		// stores nothing under widget id 0.
		assertEquals(2, TestData.stored(id).size());
		assertEquals(0, TestData.stored(0).size());

		CleanWidgetSettings settings = WidgetHost.tab(tabs, "settings");
		((CheckBoxPreference) settings.findPreference("showImgWidget")).setChecked(true);
		CleanWidgetDisplay display = WidgetHost.tab(tabs, "display");
		((ListPreference) display.findPreference("themePref")).setValue("0");
		((ListPreference) display.findPreference("layoutPref")).setValue("1");

		// OK must return RESULT_OK with the widget id, which Android requires from a configuration
		// screen before the widget is kept. The widget then shows the feed name, the first item
		// and one more text.
		tabs.findViewById(R.id.okbutton).performClick();
		WidgetHost.pump(1500);
		assertEquals(Activity.RESULT_OK, shadowOf(tabs).getResultCode());
		assertEquals(id, shadowOf(tabs).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals("Sample News", texts(id).get(0));
		assertEquals("Town opens a new library", texts(id).get(1));
		assertEquals(3, texts(id).size());
		View widget = WidgetHost.view(id);
		// Theme "0" gives opaque black item text, and showImgWidget makes the image view visible.
		// The refresh image carries no drawable in layout "1".
		assertEquals(0xFF000000, ((TextView) widget.findViewById(R.id.feeddescription)).getCurrentTextColor());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_list_data_img).getVisibility());
		assertNull(((android.widget.ImageView) widget.findViewById(R.id.refreshImage)).getDrawable());
	}

	@Test
	public void leavingWithoutOkReportsTheWidgetAsNotConfigured() throws Exception {
		int id = WidgetHost.place(CleanWidgetsProvider.class, R.layout.widget_layout_left_full);
		ActivityController<MainTab> controller = WidgetHost.configure(MainTab.class, id);
		// Back without OK must leave RESULT_CANCELED, which tells the launcher not to keep the
		// widget.
		controller.get().onBackPressed();
		controller.pause().stop();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
	}

	@Test
	public void theArrowsStepThroughTheItemsAndWrapAndTheAlarmStepsThemWithAutoScroll() throws Exception {
		// Auto scroll is read from the default preferences, not from "prefs", and is set before
		// placing so that the configuration schedules the scroll alarm.
		android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("autoScrollPref", true).commit();
		int id = placeWithNews();
		assertEquals("Town opens a new library", texts(id).get(1));
		// Trace with the two items: plus goes from item 0 to item 1 ("Rain"), and plus again wraps
		// back to item 0. Minus at item 0 stays on item 0 rather than wrapping to the last item.
		WidgetHost.tap(id, R.id.plusButton);
		assertEquals("Rain expected this weekend", texts(id).get(1));
		WidgetHost.tap(id, R.id.plusButton);
		assertEquals("Town opens a new library", texts(id).get(1));
		WidgetHost.tap(id, R.id.minusButton);
		assertEquals("Town opens a new library", texts(id).get(1));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// The auto-scroll alarm repeats every 5000 ms. Sending its PendingIntent by hand advances
		// the shown item by one, just as the plus button does.
		ShadowAlarmManager.ScheduledAlarm scroll = alarms.peekNextScheduledAlarm();
		assertEquals(5000, scroll.getIntervalMs());
		scroll.operation.send();
		WidgetHost.pump(800);
		assertEquals("Rain expected this weekend", texts(id).get(1));
	}

	@Test
	public void refreshShowsTheRefreshingTextsThenTheNewItems() throws Exception {
		// a second widget: the redraw after the refresh reaches it too
		WidgetHost.configure(MainTab.class, WidgetHost.place(CleanWidgetsProvider.class, R.layout.widget_layout_left_full)).get()
				.findViewById(R.id.okbutton).performClick();
		int id = placeWithNews();
		// The server now serves a third, newest item. The 1500 ms delay holds the refresh open
		// long enough for the two refreshing texts to be read before the answer arrives.
		feeds.putRss("/news.rss", "Sample News",
				new String[] {"Fresh news", feeds.url("/news/3"), "<p>Just in.</p>", StartApp.hoursAgo(0), null});
		feeds.delay = 1500;
		WidgetHost.tap(id, R.id.refreshButton);
		assertEquals(context.getString(R.string.refreshmanual1), texts(id).get(0));
		assertEquals(context.getString(R.string.refreshmanual2), texts(id).get(1));
		// After the 4000 ms wait, the newest item comes first and three items are stored for the
		// widget.
		WidgetHost.pump(4000);
		assertEquals("Fresh news", texts(id).get(1));
		assertEquals(3, TestData.stored(id).size());
	}

	@Test
	public void refreshWithoutAConnectionSaysSo() throws Exception {
		int id = placeWithNews();
		// With the network set to -1, the tap only shows the nointernet toast, and the widget
		// keeps its current item.
		TestData.network(-1);
		WidgetHost.tap(id, R.id.refreshButton);
		assertEquals(context.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
		assertEquals("Town opens a new library", texts(id).get(1));
	}

	@Test
	public void aTapOpensTheReaderAtThatItemAndReadingRedrawsTheWidget() throws Exception {
		int id = placeWithNews();
		// An unread item is drawn bold. Tapping the body starts ReaderPagerActivity at that item's
		// page; opening it marks item 0 read and redraws the widget in plain text.
		assertTrue(bold(id));
		WidgetHost.tap(id, R.id.mainLayout);
		Intent open = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ReaderPagerActivity.class.getName(), open.getComponent().getClassName());
		ReaderPagerActivity pager = Robolectric.buildActivity(ReaderPagerActivity.class, open).setup().get();
		WidgetHost.pump(1500);
		ViewPager pages = (ViewPager) pager.findViewById(R.id.pager);
		assertEquals(0, pages.getCurrentItem());
		assertTrue(TestData.stored(id).get(0).is_read());
		assertEquals("Town opens a new library", texts(id).get(1));
		assertFalse(bold(id));
		// Paging to item 1 marks that item read as well, stored by position in the widget's list.
		pages.setCurrentItem(1);
		WidgetHost.pump(1000);
		assertTrue(TestData.stored(id).get(1).is_read());

		// The menu actions work on the current page, item 1. Favourite sets its flag, and share
		// starts a chooser whose wrapped intent carries "title - link" as its text. Browser passes
		// the link under the extraUrl extra.
		shadowOf(pager).clickMenuItem(pager.FAVORITE);
		assertTrue(TestData.stored(id).get(1).is_favorite());
		shadowOf(pager).clickMenuItem(pager.SHARE);
		assertEquals("Rain expected this weekend - " + feeds.url("/news/2"),
				((Intent) shadowOf(pager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(pager).clickMenuItem(pager.BROWSER);
		assertEquals(feeds.url("/news/2"), shadowOf(pager).getNextStartedActivity().getStringExtra("com.jv.minimalreader.extraUrl"));
		// Each filter rebuilds the pager's pages: favourites leaves the single favourite, unread
		// leaves one page, and all restores both items.
		shadowOf(pager).clickMenuItem(pager.SHOW_FAVORITES);
		WidgetHost.pump(800);
		assertEquals(1, ((ViewPager) pager.findViewById(R.id.pager)).getAdapter().getCount());
		shadowOf(pager).clickMenuItem(pager.SHOW_UNREAD);
		WidgetHost.pump(800);
		assertEquals(1, ((ViewPager) pager.findViewById(R.id.pager)).getAdapter().getCount());
		shadowOf(pager).clickMenuItem(pager.SHOW_ALL);
		WidgetHost.pump(800);
		assertEquals(2, ((ViewPager) pager.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void aTapWhileTheReaderIsOpenShowsThatItemAndMarksItRead() throws Exception {
		int id = placeWithNews();
		// The first tap opens the reader at item 1. After stepping back to item 0, which is still
		// unread and bold, the second tap reaches the already open reader through newIntent. That
		// intent must move the reader to page 0 and mark the item read.
		WidgetHost.tap(id, R.id.plusButton);
		WidgetHost.tap(id, R.id.mainLayout);
		ActivityController<ReaderPagerActivity> pager = Robolectric.buildActivity(ReaderPagerActivity.class,
				shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		WidgetHost.pump(1500);
		WidgetHost.tap(id, R.id.minusButton);
		assertTrue(bold(id));
		WidgetHost.tap(id, R.id.mainLayout);
		pager.newIntent(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());
		WidgetHost.pump(1500);
		assertEquals(0, ((ViewPager) pager.get().findViewById(R.id.pager)).getCurrentItem());
		assertTrue(TestData.stored(id).get(0).is_read());
		assertFalse(bold(id));
	}

	@Test
	public void theSettingsButtonOpensTheConfigurationAgain() throws Exception {
		int id = placeWithNews();
		// The settings button reopens MainTab with this widget's id, so the tabs edit the existing
		// widget instead of a new one.
		WidgetHost.tap(id, R.id.configButton);
		Intent config = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainTab.class.getName(), config.getComponent().getClassName());
		assertEquals(id, config.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void anExpiredTokenPostsTheNotificationWhoseTapStoresANewToken() throws Exception {
		int id = placeWithNews();
		// An expired token with a chosen account makes the refresh post notification 1. Tapping it
		// starts an activity with the "refreshToken" action, and building CleanWidgetDelete with
		// that intent stores StartApp.TOKEN in "prefs".
		prefs().edit().putString("tokenPref", "expired").putString("chosenAccountName", StartApp.ACCOUNT).commit();
		WidgetHost.tap(id, R.id.refreshButton);
		WidgetHost.pump(1500);
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		android.app.Notification notification = shadowOf(notifications).getNotification(1);
		assertNotNull(notification);
		notification.contentIntent.send();
		Intent tap = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("refreshToken", tap.getAction());
		Robolectric.buildActivity(CleanWidgetDelete.class, tap).setup();
		WidgetHost.pump(800);
		assertEquals(StartApp.TOKEN, prefs().getString("tokenPref", ""));
	}

	@Test
	public void removingTheWidgetCancelsItsAlarmAndDeletesItsSettings() throws Exception {
		android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("autoScrollPref", true).commit();
		int id = placeWithNews();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		assertNotNull(alarms.peekNextScheduledAlarm());
		// An explicit ACTION_APPWIDGET_DELETED broadcast, as a launcher sends on removal, must
		// cancel the auto-scroll alarm. It must also leave the feed count at 0 and remove the slot
		// keys named with this id.
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(context, CleanWidgetsProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		WidgetHost.pump(500);
		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals(0, prefs().getInt("feedNb" + id, 0));
		assertFalse(prefs().contains("feedsource1" + id));
	}
}
