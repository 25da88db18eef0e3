package com.jv.minimalreader;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jv.minimalreader.app.HostActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.ReaderServer;

/**
 * The README's start. Does the host's part: serves a sample feed on 127.0.0.1, starts the Reader
 * stand-in as the JVM's proxy, gives the device Wi-Fi and a Google account with its token, launches the
 * app from its launcher intent; prints the texts of each page and writes target/start-page-N.png.
 * -Dstart.import=feed first imports the account's subscriptions the way the Browse page's Add
 * menu does; -Dstart.widget=KIND then places a widget of that kind (see WIDGETS) on the home
 * screen stand-in (WidgetHost) and confirms its configuration.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	public static final String ACCOUNT = "reader@example.com";
	public static final String TOKEN = "sample-token";

	@Test
	public void start() throws Exception {
		FeedServer feeds = sampleFeeds();
		ReaderServer reader = sampleReader(feeds);
		try {
			if ("feed".equals(System.getProperty("start.import"))) importSubscriptions();
			HostActivity host = launch();
			ViewPager pager = (ViewPager) host.findViewById(R.id.pager);
			for (int page = 0; page < pager.getAdapter().getCount(); page++) {
				View shown = showPage(host, page).getView();
				System.out.println("== " + pager.getAdapter().getPageTitle(page) + ": " + texts(shown));
				screenshot(host, new File("target/start-page-" + page + ".png"));
			}
			String kind = System.getProperty("start.widget");
			if (kind != null) placeWidget(kind, feeds);
		} finally {
			reader.stop();
			feeds.stop();
		}
	}

	/** Widget kinds: provider, configure activity, initial layout, width and height in px, feeds tab, list view. */
	private static final Object[][] WIDGETS = {
		{"4x1", CleanWidgetsProvider.class, MainTab.class, R.layout.widget_layout_left_full, 320, 80, "add", 0},
		{"4x2", com.jv.minimalreader.medium.CleanWidgetsProviderMedium.class, com.jv.minimalreader.medium.MainTabMedium.class, R.layout.medium_content_left_full, 320, 160, "add", 0},
		{"4x3", com.jv.minimalreader.lesslarge.CleanWidgetsProviderLessLarge.class, com.jv.minimalreader.lesslarge.MainTabLessLarge.class, R.layout.lesslarge_layout_left, 320, 240, "add", 0},
		{"4x4", com.jv.minimalreader.large.CleanWidgetsProviderLarge.class, com.jv.minimalreader.large.MainTabLarge.class, R.layout.large_layout_left, 320, 320, "add", 0},
		{"scrollable", com.jv.minimalreader.scrollable.AppWidget.class, com.jv.minimalreader.scrollable.MainTabScrollable.class, R.layout.scrollable_holo_dark, 320, 320, "manage", 0},
		{"newscroll", com.jv.minimalreader.newscroll.NewScrollWidgetProvider.class, com.jv.minimalreader.scrollable.MainTabScrollable.class, R.layout.newscroll_holo_dark, 320, 320, "manage", R.id.weather_list},
		{"stack", com.jv.minimalreader.stack.StackWidgetProvider.class, com.jv.minimalreader.stack.MainTabStack.class, R.layout.stack_widget_layout, 240, 240, "add", R.id.stack_view},
	};

	/**
	 * Places a widget of a kind as the home screen does, gives it the sample feeds in its
	 * configuration's feed tab (ticked, or added by address for the stack), confirms, prints the
	 * widget's texts and writes target/start-widget-KIND.png.
	 */
	@SuppressWarnings("unchecked")
	private static void placeWidget(String kind, FeedServer feeds) throws Exception {
		for (Object[] w : WIDGETS) {
			if (!w[0].equals(kind)) continue;
			Class<? extends android.appwidget.AppWidgetProvider> provider = (Class<? extends android.appwidget.AppWidgetProvider>) w[1];
			int id = WidgetHost.place(provider, (Integer) w[3]);
			android.app.TabActivity tabs = (android.app.TabActivity) WidgetHost.configure((Class<Activity>) w[2], id).get();
			Activity feedsTab = WidgetHost.tab(tabs, (String) w[6]);
			if (feedsTab instanceof CleanWidgetAccounts) {
				org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
				for (String feed : new String[] {"/news.rss", "/tech.rss"}) {
					((android.widget.EditText) feedsTab.findViewById(R.id.feedfield)).setText(feeds.url(feed));
					feedsTab.findViewById(R.id.addbutton).performClick();
					WidgetHost.pump(1500);
					org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
				}
			} else {
				android.widget.ListView list = (android.widget.ListView) feedsTab.findViewById(R.id.feedslist);
				for (int i = 0; i < list.getChildCount(); i++) list.getChildAt(i).findViewById(R.id.checkbox).performClick();
			}
			tabs.findViewById(R.id.okbutton).performClick();
			WidgetHost.pump(3000);
			if (kind.equals("scrollable")) {
				WidgetHost.scrollReady(provider, id);
				WidgetHost.scrollRows(id);
			} else if ((Integer) w[7] != 0) {
				WidgetHost.collection(id, (Integer) w[7]);
			}
			WidgetHost.screenshot(id, (Integer) w[4], (Integer) w[5], new File("target/start-widget-" + kind + ".png"));
			System.out.println("== widget " + kind + ": " + texts(WidgetHost.view(id)));
			return;
		}
		throw new IllegalArgumentException("widget kinds: 4x1, 4x2, 4x3, 4x4, scrollable, newscroll, stack");
	}

	/** Two RSS feeds with pictures, as a blog would serve them. */
	public static FeedServer sampleFeeds() throws Exception {
		return sampleFeeds(false);
	}

	/** The sample feeds, over TLS when secure. */
	public static FeedServer sampleFeeds(boolean secure) throws Exception {
		FeedServer feeds = new FeedServer(secure);
		feeds.put("/pic.png", "image/png", png(120, 80));
		feeds.putRss("/news.rss", "Sample News",
				new String[] {"Town opens a new library", feeds.url("/news/1"), "<p>The library opens on Monday with 20,000 books.</p>", hoursAgo(2), feeds.url("/pic.png")},
				new String[] {"Rain expected this weekend", feeds.url("/news/2"), "<p>Bring an umbrella.</p>", hoursAgo(30), null});
		feeds.putRss("/tech.rss", "Sample Tech",
				new String[] {"A faster phone chip", feeds.url("/tech/1"), "<p>Benchmarks show a 20% gain.</p>", hoursAgo(5), null});
		return feeds;
	}

	/**
	 * The Reader stand-in as the JVM's proxy, the sample feeds subscribed (news under the label
	 * News), and the device on Wi-Fi with the account signed in.
	 */
	public static ReaderServer sampleReader(FeedServer feeds) throws Exception {
		ReaderServer reader = new ReaderServer(TOKEN);
		reader.subscribe(feeds.url("/news.rss"), "Sample News", "News");
		reader.subscribe(feeds.url("/tech.rss"), "Sample Tech");
		reader.useAsProxy();
		signIn();
		TestData.network(android.net.ConnectivityManager.TYPE_WIFI);
		return reader;
	}

	/** Turns the host to a page, lets it load, and gives its fragment. */
	public static android.support.v4.app.Fragment showPage(HostActivity host, int position) throws InterruptedException {
		((ViewPager) host.findViewById(R.id.pager)).setCurrentItem(position, false);
		idle(1000);
		return host.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	/** An RSS date some hours before now. */
	public static String hoursAgo(int hours) {
		java.text.SimpleDateFormat rfc822 = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", java.util.Locale.ENGLISH);
		return rfc822.format(new java.util.Date(System.currentTimeMillis() - hours * 3600000L));
	}

	public static void signIn() {
		Context context = RuntimeEnvironment.getApplication();
		Account account = new Account(ACCOUNT, "com.google");
		shadowOf(AccountManager.get(context)).addAccount(account);
		AccountManager.get(context).setAuthToken(account, "reader", TOKEN);
	}

	/** As the Browse page's Add menu: ImportFeeds for the app, every listed feed checked. */
	private static void importSubscriptions() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.jv.minimalreader.greader.ImportFeeds.class)
				.putExtra("appWidgetId", 0).putExtra(Constants.EXTRA_ACCOUNT, ACCOUNT)
				.putExtra(Constants.EXTRA_WIDGET_TYPE, Constants.TYPE_APP).putExtra(Constants.EXTRA_IMPORT_TYPE, "feed");
		final Activity importer = Robolectric.buildActivity(com.jv.minimalreader.greader.ImportFeeds.class, intent).setup().get();
		final android.widget.ListView list = (android.widget.ListView) importer.findViewById(R.id.subscriptionlist);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		for (int i = 0; i < list.getAdapter().getCount(); i++) list.setItemChecked(i, true);
		importer.findViewById(R.id.importsavebutton).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).getInt("feedNb0", 0) > 0
						&& org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
						&& org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing();
			}
		});
	}

	/** HostActivity from the launcher intent, once its first pages have loaded. */
	public static HostActivity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class, launcher).setup();
		idle(1500);
		return controller.get();
	}

	/**
	 * Runs the main looper while background work (AsyncTasks, threads) goes on, for ms, moving
	 * its clock on as much, so that delayed posts come due.
	 */
	public static void idle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			idle(50);
		}
	}

	/** The texts shown in a view tree, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) return texts;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	public static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("wrote " + file);
	}

	public static byte[] png(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3f7fbf);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
