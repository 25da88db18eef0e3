/*
 * Opens ReaderWebActivity with its URL, source and title extras and reads the last URL the WebView
 * loaded. On Wi-Fi the page itself is loaded. On mobile another address is loaded, with the page
 * URL percent-encoded as its u parameter. The full-browser item views the page, and the share item
 * wraps "title - source URL" in a chooser.
 */
package com.jv.minimalreader.readerpager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.jv.minimalreader.R;
import com.jv.minimalreader.TestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderWebActivityTest {
	private static final String PAGE = "http://a.example/post?id=1";

	private ReaderWebActivity open() {
		// These extra keys are the ones the activity reads. Without them it has no page to load or
		// share.
		Intent intent = new Intent(TestData.context(), ReaderWebActivity.class).putExtra("com.jv.minimalreader.extraUrl", PAGE)
				.putExtra("com.jv.minimalreader.extraSource", "Blog A").putExtra("com.jv.minimalreader.extraTitle", "Post");
		return Robolectric.buildActivity(ReaderWebActivity.class, intent).setup().get();
	}

	private static String loaded(ReaderWebActivity web) {
		return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	@Test
	public void thePageItselfOnWifiElseItsInstapaperAddressAndTheMenuOpensOrSharesIt() {
		TestData.network(ConnectivityManager.TYPE_WIFI);
		ReaderWebActivity web = open();
		assertEquals(PAGE, loaded(web));

		shadowOf(web).clickMenuItem(web.BROWSER_FULL);
		Intent view = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(PAGE, view.getDataString());
		shadowOf(web).clickMenuItem(web.SHARE);
		Intent share = shadowOf(web).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Post - Blog A " + PAGE, share.getStringExtra(Intent.EXTRA_TEXT));

		TestData.network(ConnectivityManager.TYPE_MOBILE);
		// A new activity is opened because the network type is read on opening. In the expected
		// address, ':', '/', '?' and '=' in the page URL become %3A, %2F, %3F and %3D.
		assertEquals("http://www.instapaper.com/m?u=http%3A%2F%2Fa.example%2Fpost%3Fid%3D1", loaded(open()));
	}
}
