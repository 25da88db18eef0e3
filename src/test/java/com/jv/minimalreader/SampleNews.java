package com.jv.minimalreader;

import android.content.Context;

import com.jv.minimalreader.db.CleanDBAdapter;
import com.jv.minimalreader.db.CleanDBHelper;

import org.junit.After;
import org.junit.Before;

import standin.ReaderServer;

/**
 * What the refresh and widget tests start from: the sample feeds and the Reader stand-in, the account's token
 * stored, and the app holding Sample News with its items.
 */
public abstract class SampleNews {
	protected Context context;
	protected FeedServer feeds;
	protected ReaderServer reader;
	protected String news;

	@Before
	public void setUp() throws Exception {
		context = TestData.context();
		feeds = StartApp.sampleFeeds();
		news = feeds.url("/news.rss");
		reader = StartApp.sampleReader(feeds);
		context.getSharedPreferences("prefs", 0).edit().putString("tokenPref", StartApp.TOKEN).commit();
		TestData.slot(0, 1, "Sample News", news);
		CleanDBHelper.fillDataApp(context, new CleanDBAdapter(context), news, 0);
	}

	@After
	public void tearDown() {
		reader.stop();
		feeds.stop();
	}
}
