/*
 * Checks how Utils turns feed date strings into epoch milliseconds, and how it pulls image
 * sources, iframe sources and content parts out of article HTML.
 */
package com.jv.minimalreader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {
	@Test
	public void datesOfRssAtomAndReader() {
		long ms = 1709546400000L;
		assertEquals(ms, Utils.stringToDate("Mon, 04 Mar 2024 10:00:00 GMT", false));
		// Each string names one instant: 11:00 at +0100 and 12:00 at +02:00 are both 10:00 GMT,
		// and the ISO form also parses with the flag false.
		assertEquals(ms, Utils.stringToDate("Mon, 4 Mar 2024 11:00:00 +0100", false));
		assertEquals(ms, Utils.stringToDate("2024-03-04T10:00:00Z", true));
		assertEquals(ms, Utils.stringToDate("2024-03-04T12:00:00.000+02:00", true));
		assertEquals(ms, Utils.stringToDate("1709546400000", false));
		assertEquals(ms, Utils.stringToDate("2024-03-04T10:00:00Z", false));
		// Unparseable text yields 0 rather than an exception.
		assertEquals(0, Utils.stringToDate("not a date", true));
	}

	@Test
	public void articleParts() {
		String html = "<p>a</p><img src=\"http://x/1.png\"/><p>b</p><IMG alt='' src='http://x/2.png'><iframe src=\"http://www.youtube.com/embed/abc\"></iframe>";
		assertEquals("http://x/1.png", Utils.extractImgSrc(html));
		assertEquals(2, Utils.extractAllImgSrc(html, 20).size());
		assertEquals(1, Utils.extractAllImgSrc(html, 1).size());
		assertEquals("http://www.youtube.com/embed/abc", Utils.extractAllIframeSrc(html, 5).get(0));
		assertEquals(3, Utils.separateContent(html).length);
		assertEquals("", Utils.extractImgSrc("<p>none</p>"));
	}
}
