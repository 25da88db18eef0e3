/*
 * Checks that AddFeedsActivity, opened for a signed-in account, reads that account's subscriptions
 * from a local ReaderServer used as proxy and stores the account's token in prefs.
 */
package com.jv.minimalreader.app.add;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.jv.minimalreader.Constants;
import com.jv.minimalreader.StartApp;
import com.jv.minimalreader.TestData;
import com.jv.minimalreader.app.browse.Feed;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.ReaderServer;

@RunWith(RobolectricTestRunner.class)
public class AddFeedsActivityTest {

	@Test
	public void itReadsTheChosenAccountsSubscriptions() throws Exception {
		ReaderServer reader = new ReaderServer(StartApp.TOKEN);
		reader.subscribe("http://a.example/rss", "Blog A", "News");
		reader.subscribe("http://b.example/rss", "Blog B");
		// Both subscriptions are set before the server becomes the proxy; sign-in uses
		// StartApp.TOKEN, the token the server was built with.
		reader.useAsProxy();
		StartApp.signIn();
		try {
			AddFeedsActivity add = Robolectric.buildActivity(AddFeedsActivity.class,
					new Intent(TestData.context(), AddFeedsActivity.class).putExtra(Constants.EXTRA_ACCOUNT, StartApp.ACCOUNT)).setup().get();
			StartApp.idle(1500);
			ArrayList<Feed> feeds = ReflectionHelpers.getField(add, "feedList");
			assertEquals(2, feeds.size());
			assertEquals("Blog A", feeds.get(0).getName());
			assertEquals(StartApp.TOKEN, TestData.context().getSharedPreferences("prefs", 0).getString("tokenPref", ""));
		} finally {
			reader.stop();
		}
	}
}
