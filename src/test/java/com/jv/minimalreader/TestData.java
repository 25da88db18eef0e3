package com.jv.minimalreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jv.minimalreader.db.CleanDBAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Feeds, items and networks the tests set up. */
public class TestData {

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Slot `slot` of widget `wid`'s feed list (0: the app's), with feedNb set to it. */
	public static void slot(int wid, int slot, String name, String key) {
		context().getSharedPreferences("prefs", 0).edit().putInt("feedNb" + wid, slot)
				.putString("feed" + slot + wid, name).putString("feedsource" + slot + wid, key).commit();
	}

	/** Stores items 1..count of a source, item 1 the newest; returns the row id of item 1. */
	public static long items(int wid, String source, String key, int count, String img) {
		CleanDBAdapter db = new CleanDBAdapter(context()).open();
		long first = -1;
		for (int n = 1; n <= count; n++) {
			long id = db.createFeedItem(wid, source, source + " post " + n, "<p>Text of " + source + " post " + n + "</p>",
					String.valueOf(System.currentTimeMillis() - n * 60000L), key + "/post" + n, key,
					String.format("tag:google.com,2005:reader/item/%016x", (long) (key + n).hashCode()), "feed/" + key, img, false);
			if (n == 1) first = id;
		}
		db.close();
		return first;
	}

	/** The widget's stored items, newest first (0: the app's). */
	public static java.util.ArrayList<com.jv.minimalreader.rss.RSSItem> stored(int wid) {
		CleanDBAdapter db = new CleanDBAdapter(context()).open();
		java.util.ArrayList<com.jv.minimalreader.rss.RSSItem> items = db.fetchRSSItemsWithFilter(1, wid, false, 0);
		db.close();
		return items;
	}

	/** The stored items of a source, by its name or key, newest first. */
	public static java.util.ArrayList<com.jv.minimalreader.rss.RSSItem> stored(String source) {
		CleanDBAdapter db = new CleanDBAdapter(context()).open();
		java.util.ArrayList<com.jv.minimalreader.rss.RSSItem> items = db.fetchRSSBySource(source, false, 0);
		db.close();
		return items;
	}

	/** Whether a text is drawn bold: by a bold span in it or by its view's typeface. */
	public static boolean bold(android.widget.TextView view) {
		CharSequence text = view.getText();
		return view.getTypeface() != null && view.getTypeface().isBold() || text instanceof android.text.Spanned
				&& ((android.text.Spanned) text).getSpans(0, text.length(), android.text.style.StyleSpan.class).length > 0;
	}

	public static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}
}
