/*
 * Parses feeds fetched over HTTP from the local feed server with RSSReader.doTheJob and an
 * RSSHandler, which return an RSSFeed of items. The tests cover RSS items, Atom entries and a page
 * that is not a feed, which must give null.
 */
package com.jv.minimalreader.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jv.minimalreader.FeedServer;
import com.jv.minimalreader.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RSSReader.doTheJob with RSSHandler, on feeds served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RSSReaderTest {
	private FeedServer feeds;

	@Before
	public void setUp() throws Exception {
		feeds = StartApp.sampleFeeds();
	}

	@After
	public void tearDown() {
		feeds.stop();
	}

	@Test
	public void anRssFeedIsParsedFromItsAddress() {
		RSSFeed feed = new RSSReader().doTheJob(new RSSHandler(), feeds.url("/news.rss"));
		// The sample news feed has two items, with the library item first. Only the first 16
		// characters of the date are compared, which in RFC 822 form cover the weekday, day, month
		// and year, so the time of day does not matter.
		assertEquals(2, feed.getItemCount());
		RSSItem first = feed.getItem(0);
		assertEquals("Town opens a new library", first.getTitle());
		assertEquals(feeds.url("/news/1"), first.getLink());
		assertTrue(first.getDescription().contains("The library opens on Monday"));
		assertTrue(first.getDescription().contains("<img src=\"" + feeds.url("/pic.png")));
		assertEquals(StartApp.hoursAgo(2).substring(0, 16), first.getPubDate().substring(0, 16));
	}

	@Test
	public void anAtomFeedIsParsedWithItsAlternateLinksAndContent() throws Exception {
		// In the first entry, the rel="alternate" link must win over the replies link. In the
		// second, the link with no rel must win over rel="self". The summary becomes the
		// description, the entity-escaped content becomes the category as decoded HTML, and the
		// updated value is kept as its raw string.
		feeds.put("/atom.xml", "application/atom+xml", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Atom blog</title>"
				+ "<entry><title>Atom post</title><link rel=\"alternate\" href=\"http://a.example/1\"/><link rel=\"replies\" href=\"http://a.example/1#c\"/>"
				+ "<updated>2024-03-04T10:00:00Z</updated><summary>Short</summary><content type=\"html\">&lt;p&gt;Long&lt;/p&gt;</content></entry>"
				+ "<entry><title>Second</title><link rel=\"self\" href=\"http://a.example/feed/2\"/><link href=\"http://a.example/2\"/></entry></feed>").getBytes("UTF-8"));
		RSSFeed feed = new RSSReader().doTheJob(new RSSHandler(), feeds.url("/atom.xml"));
		assertEquals(2, feed.getItemCount());
		assertEquals("http://a.example/2", feed.getItem(1).getLink());
		RSSItem entry = feed.getItem(0);
		assertEquals("Atom post", entry.getTitle());
		assertEquals("http://a.example/1", entry.getLink());
		assertEquals("Short", entry.getDescription());
		assertEquals("<p>Long</p>", entry.getCategory());
		assertEquals("2024-03-04T10:00:00Z", entry.getAtomupdate());
	}

	@Test
	public void aPageThatIsNoFeedGivesNone() throws Exception {
		// An XHTML page with a title and a link element must still be recognised as not a feed.
		feeds.put("/page.html", "text/html", ("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Hello</title><link rel=\"stylesheet\" href=\"/s.css\"/></head>"
				+ "<body><p>Hello</p></body></html>").getBytes("UTF-8"));
		assertNull(new RSSReader().doTheJob(new RSSHandler(), feeds.url("/page.html")));
	}
}
