package com.jv.minimalreader.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.jv.minimalreader.Constants;
import com.jv.minimalreader.ImageManager;
import com.jv.minimalreader.rss.RSSFeed;
import com.jv.minimalreader.rss.RSSItem;
import com.jv.minimalreader.rss.RSSReader;
import com.jv.minimalreader.scrollable.DataProvider;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * The data operations the screens and widgets share: fetching a source into the database,
 * downloading its images and articles, and the read and favourite marks.
 */
public class CleanDBHelper {
	public static final String TAG = "CleanDBHelper";

	/** A downloaded article replaces the stored description only when it is longer than this. */
	public static final int minCharsForFullStory = 500;

	/**
	 * Fetches the items of one source newer than the newest one stored for the widget, stores
	 * them, and keeps at most maxEntries of that source (favourites aside).
	 */
	public static void fillData(String feedKey, String feedTitle, int feedNumber, int appWidgetId, int maxEntries, String importType, Context context) {
		fill(context, new CleanDBAdapter(context), feedKey, feedTitle, appWidgetId, maxEntries, importType);
	}

	/** fillData for a stored source key, with the counts the app imports by. */
	public static void fillDataApp(Context context, CleanDBAdapter db, String feedKey, int appWidgetId) {
		if (feedKey.startsWith(Constants.SOURCE_LABEL)) {
			fill(context, db, feedKey, feedKey, appWidgetId, 50, "label");
		} else if (feedKey.equals(Constants.READING_LIST)) {
			fill(context, db, feedKey, feedKey, appWidgetId, 100, "all");
		} else {
			fill(context, db, feedKey, feedKey, appWidgetId, 20, "");
		}
	}

	private static void fill(Context context, CleanDBAdapter db, String feedKey, String feedTitle, int appWidgetId, int maxEntries, String importType) {
		SharedPreferences prefs = context.getSharedPreferences(Constants.PREF_FILE, 0);
		String token = prefs.getString(Constants.PREF_TOKEN, "");
		try {
			db.open();
			String lastTitle = "";
			long updateTime = 0;
			Cursor newest = db.getMostRecentItemOfSource(appWidgetId, feedKey);
			if (newest.getCount() > 0) {
				lastTitle = newest.getString(3);
				updateTime = newest.getLong(5);
				if (feedTitle.equals(feedKey)) feedTitle = newest.getString(2);
			}
			newest.close();

			RSSFeed feed = new RSSReader().getFeed(feedKey, maxEntries, lastTitle, updateTime, importType, token);
			if (feed == null) return;
			for (int i = 0; i < feed.getItemCount(); i++) {
				RSSItem item = feed.getItem(i);
				String source = "".equals(item.get_source()) ? feedTitle : item.get_source();
				String content = item.getCategory() != null ? item.getCategory() : item.getDescription();
				db.createFeedItem(appWidgetId, source, item.getTitle(), content, item.getPubDate(), item.getLink(),
						feedKey, item.get_googleId(), item.get_feedId(), item.get_img(), false);
			}

			Cursor oldestFirst = db.getAllSourceFeedItems(appWidgetId, feedKey);
			for (int extra = oldestFirst.getCount() - maxEntries; extra > 0; extra--) {
				db.deleteFeedItem(oldestFirst.getLong(0));
				oldestFirst.moveToNext();
			}
			oldestFirst.close();
			// Open list and stack widgets reload their rows.
			DataProvider.notifyDatabaseModification(appWidgetId);
		} catch (Exception e) {
			Log.e(TAG, "fill " + feedKey, e);
		} finally {
			db.close();
		}
	}

	/**
	 * Downloads the pictures of the widget's unread items (of every widget for 0) into the image
	 * cache and makes their thumbnails.
	 */
	public static void downloadImages(Context context, int appWidgetId) {
		CleanDBAdapter db = new CleanDBAdapter(context);
		ArrayList<String> urls = new ArrayList<String>();
		try {
			db.open();
			Cursor c = db.fetchUnreadFeedItemByDate(true, appWidgetId);
			for (; !c.isAfterLast(); c.moveToNext()) {
				if (c.getString(12) != null && c.getString(12).startsWith("http")) urls.add(c.getString(12));
			}
			c.close();
		} finally {
			db.close();
		}
		for (String url : urls) {
			File file = new File(context.getFilesDir(), UrlImageViewHelper.getFilenameForUrl(url));
			if (file.length() > 0) continue;
			try {
				InputStream in = new URL(url).openStream();
				OutputStream out = context.openFileOutput(file.getName(), Context.MODE_PRIVATE);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
				out.close();
				in.close();
			} catch (Exception e) {
				Log.e(TAG, "downloadImages " + url, e);
				file.delete();
			}
		}
		ImageManager.createThumbnails(context);
	}

	/**
	 * Downloads the full article of each unread item of the sources listed in the predlSources
	 * preference (separated by %%%), newer than the last date done for that source.
	 */
	public static void predownloadArticles(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Constants.PREF_FILE, 0);
		String sources = prefs.getString(Constants.PREDL_SOURCES_PREF, "");
		if (sources.equals("")) return;
		CleanDBAdapter db = new CleanDBAdapter(context);
		SharedPreferences.Editor edit = prefs.edit();
		try {
			db.open();
			for (String source : sources.split(Constants.PREDL_FEED_SEPARATOR)) {
				long lastDate = prefs.getLong(Constants.PREDL_LASTDATE_PREF + source, 0);
				long newest = lastDate;
				for (RSSItem item : db.fetchRSSBySource(source, true, 0)) {
					if (item.get_pubdateLong() <= lastDate) continue;
					try {
						Document page = Jsoup.connect(item.get_link()).timeout(8000).get();
						Element img = page.select("img[src]").first();
						db.replaceContent(item.get_id(), page.select("p").outerHtml(), img == null ? null : img.absUrl("src"));
						newest = Math.max(newest, item.get_pubdateLong());
					} catch (Exception e) {
						Log.e(TAG, "predownloadArticles " + item.get_link(), e);
					}
				}
				edit.putLong(Constants.PREDL_LASTDATE_PREF + source, newest);
			}
		} finally {
			db.close();
			edit.commit();
		}
	}

	public static void setFavourite(Context context, int itemId, boolean value) {
		CleanDBAdapter db = new CleanDBAdapter(context);
		db.open();
		if (value) {
			db.setFavouriteItem(itemId);
		} else {
			db.removeFavouriteItem(itemId);
		}
		db.close();
	}

	public static void markItemAsRead(Context context, int itemId) {
		CleanDBAdapter db = new CleanDBAdapter(context);
		db.open();
		db.setReadItem(itemId);
		db.close();
	}

	public static int getUnreadCount(Context context, int appWidgetId) {
		CleanDBAdapter db = new CleanDBAdapter(context);
		db.open();
		int count = db.getUnreadItemsByWidgetId(appWidgetId);
		db.close();
		return count;
	}
}
