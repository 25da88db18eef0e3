/*
 * Robolectric tests of feed refreshing in three ways: the host's refresh menu item, the refresh
 * service started directly, and the repeating alarm that starts that service. Each test checks how
 * many items are stored for the served news feed, and some also check the picture thumbnail file
 * or a toast. The network type is set with TestData.network before anything runs, because whether
 * a refresh fetches and whether pictures are downloaded both depend on it. SampleNews supplies the
 * context and the feed server that setUp republishes.
 */
package com.jv.minimalreader.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.jv.minimalreader.R;
import com.jv.minimalreader.SampleNews;
import com.jv.minimalreader.StartApp;
import com.jv.minimalreader.TestData;
import com.jv.minimalreader.app.HostActivity;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest extends SampleNews {

	@Override
	@Before
	public void setUp() throws Exception {
		// The base setUp must run first because it provides feeds and context. The feed is then
		// republished with one item from now and one from two hours ago. All the tests expect the
		// store to go from two items to three, so only the fresh item is counted as new.
		super.setUp();
		feeds.putRss("/news.rss", "Sample News",
				new String[] {"Fresh news", feeds.url("/news/3"), "<p>Just in.</p>", StartApp.hoursAgo(0), feeds.url("/pic.png")},
				new String[] {"Town opens a new library", feeds.url("/news/1"), "<p>Old.</p>", StartApp.hoursAgo(2), feeds.url("/pic.png")});
	}

	@Test
	public void theRefreshItemFetchesNewItemsAndPicturesAndThePagesReload() throws Exception {
		// Wi-Fi is chosen so that a refresh fetches pictures as well as items.
		TestData.network(ConnectivityManager.TYPE_WIFI);
		HostActivity host = StartApp.launch();
		assertEquals(2, TestData.stored(feeds.url("/news.rss")).size());
		shadowOf(host).clickMenuItem(host.REFRESH);
		// The refresh runs asynchronously, so the looper is run for 3000 ms to let the feed fetch
		// and the picture download finish.
		StartApp.idle(3000);
		assertEquals(3, TestData.stored(feeds.url("/news.rss")).size());
		// The thumbnail is looked for in the app's files directory under "thumb_" plus
		// UrlImageViewHelper's file name for the picture URL. Its existence shows the picture was
		// downloaded.
		assertTrue(new File(context.getFilesDir(), "thumb_" + UrlImageViewHelper.getFilenameForUrl(feeds.url("/pic.png"))).exists());
		ViewPager pager = (ViewPager) host.findViewById(R.id.pager);
		// Jumps to page 2 without a smooth scroll, then idles so the page can reload with the
		// refreshed items.
		pager.setCurrentItem(2, false);
		StartApp.idle(800);
		assertTrue(StartApp.texts(pager).contains("Fresh news"));
	}

	@Test
	public void aBackgroundRefreshOnAMobileNetworkLeavesPicturesForWifiAsSet() throws Exception {
		// On a mobile network with the service started directly, the new item is still stored, but
		// no thumbnail file is written.
		TestData.network(ConnectivityManager.TYPE_MOBILE);
		Robolectric.buildService(RefreshIntentService.class, new Intent(context, RefreshIntentService.class)).create().startCommand(0, 1);
		StartApp.idle(200);
		assertEquals(3, TestData.stored(feeds.url("/news.rss")).size());
		assertFalse(new File(context.getFilesDir(), "thumb_" + UrlImageViewHelper.getFilenameForUrl(feeds.url("/pic.png"))).exists());
	}

	@Test
	public void withoutANetworkTheRefreshItemFetchesNothing() throws Exception {
		// Passes -1 instead of a real network type. The refresh must leave the count at two and
		// show the nointernet toast.
		TestData.network(-1);
		HostActivity host = StartApp.launch();
		shadowOf(host).clickMenuItem(host.REFRESH);
		StartApp.idle(1500);
		assertEquals(2, TestData.stored(feeds.url("/news.rss")).size());
		assertEquals(context.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
	}

	/** Fires the app's refresh alarm and runs the service it starts. */
	private void fireAlarm() throws Exception {
		// Needs the app to have been launched so that an alarm is scheduled. The alarm must repeat
		// every 900000 ms (15 × 60 × 1000). Its saved intent is handed to the wakeful
		// AlarmReceiver, and the service that this starts must be RefreshIntentService. That
		// service is then built and run by hand, because Robolectric does not run started services
		// on its own.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(900000, alarm.getIntervalMs());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		new com.commonsware.cwac.wakeful.WakefulIntentService.AlarmReceiver().onReceive(context, fired);
		Intent work = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(RefreshIntentService.class.getName(), work.getComponent().getClassName());
		Robolectric.buildService(RefreshIntentService.class, work).create().startCommand(0, 1);
		StartApp.idle(200);
	}

	@Test
	public void theAlarmRefreshesAtTheSetRateAndOnlyOnWifiWhenAsked() throws Exception {
		// Sets the refresh rate to the string "900000", which matches the interval fireAlarm
		// asserts, and turns on Wi-Fi-only. The first alarm, on mobile, must fetch nothing and
		// leave two items. The second, on Wi-Fi, must add the fresh item.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("refreshPref_reader", "900000")
				.putBoolean("wifionlyPref_reader", true).commit();
		TestData.network(ConnectivityManager.TYPE_MOBILE);
		StartApp.launch();
		fireAlarm();
		assertEquals(2, TestData.stored(feeds.url("/news.rss")).size());

		TestData.network(ConnectivityManager.TYPE_WIFI);
		fireAlarm();
		assertEquals(3, TestData.stored(feeds.url("/news.rss")).size());
	}
}
