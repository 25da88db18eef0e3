/*
 * Checks that settings chosen in ReaderPreferenceActivity reach the rest of the app. It covers
 * list row layout and colour, the long-press browser choice, and the reader's text colour, size
 * and alignment. The rate and report entries must start their intents, and a toast must appear
 * when nothing can handle the rate link. Values set through the ListPreference and
 * CheckBoxPreference objects are read later by the list and the reader.
 */
package com.jv.minimalreader.readerpager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.jv.minimalreader.R;
import com.jv.minimalreader.StartApp;
import com.jv.minimalreader.TestData;
import com.jv.minimalreader.app.HostActivity;
import com.jv.minimalreader.app.MainListFragment;
import com.jv.minimalreader.app.item.FeedItemActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReaderPreferenceActivityTest {

	/**
	 * Depth-first search for the first TextView whose text starts with "Text of", the prefix of
	 * the item text TestData writes. Returns null if no view matches.
	 */
	private static TextView articleText(View view) {
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith("Text of")) return (TextView) view;
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				TextView found = articleText(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void theChoicesChangeTheListsAndTheReader() throws Exception {
		TestData.slot(0, 1, "Blog A", "http://a.example/rss");
		TestData.items(0, "Blog A", "http://a.example/rss", 2, "");
		HostActivity host = StartApp.launch();
		shadowOf(host).clickMenuItem(host.SETTINGS);
		Intent settingsIntent = shadowOf(host).getNextStartedActivity();
		// After these settings, list layout "3" must hide a row's content and colour its
		// description stackedgrey. Internal browser off must turn long-press option 1 into an
		// ACTION_VIEW of the item link. Theme "1", text size "2" and alignment "1" must give the
		// reader dark text, 17 sp and centring.
		ReaderPreferenceActivity settings = Robolectric.buildActivity(ReaderPreferenceActivity.class, settingsIntent).setup().get();
		((ListPreference) settings.findPreference("themeReaderPref")).setValue("1");
		((ListPreference) settings.findPreference("textSizePref")).setValue("2");
		((ListPreference) settings.findPreference("textAlignReaderPref")).setValue("1");
		((ListPreference) settings.findPreference("listLayoutReaderPref")).setValue("3");
		((CheckBoxPreference) settings.findPreference("internalBrowserPref")).setChecked(false);

		MainListFragment list = (MainListFragment) StartApp.showPage(host, 2);
		// Rows already built keep the old layout until the adapter is notified and the list
		// rebinds them.
		list.getmAdapter().notifyDataSetChanged();
		StartApp.idle(300);
		View row = list.getListView().getChildAt(0);
		assertEquals(host.getResources().getColor(R.color.stackedgrey), ((TextView) row.findViewById(R.id.widget_list_data_description)).getCurrentTextColor());
		assertEquals(View.GONE, row.findViewById(R.id.widget_list_data_content).getVisibility());

		row.findViewById(R.id.listItem).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent browser = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://a.example/rss/post1", browser.getDataString());

		row.findViewById(R.id.listItem).performClick();
		FeedItemActivity reader = Robolectric.buildActivity(FeedItemActivity.class, shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
		StartApp.idle(1500);
		TextView text = articleText(reader.findViewById(R.id.pager));
		assertEquals(0xff181818, text.getCurrentTextColor());
		// Text size is compared in pixels, so 17 sp is converted with the display metrics, with a
		// tolerance of 0.01.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17, host.getResources().getDisplayMetrics()), text.getTextSize(), 0.01);
		// Masks the gravity with CENTER so that only the centring bits are compared.
		assertEquals(Gravity.CENTER, text.getGravity() & Gravity.CENTER);
	}

	@Test
	public void rateAndReportSendTheirIntents() {
		// The report entry's mail intent is wrapped in a chooser and taken from EXTRA_INTENT. With
		// checkActivities(true), Robolectric throws ActivityNotFoundException when nothing
		// resolves an intent, which is what leads the rate entry to show its toast.
		ReaderPreferenceActivity settings = Robolectric.buildActivity(ReaderPreferenceActivity.class).setup().get();
		((PreferenceScreen) settings.findPreference("ratePrefScreen")).getOnPreferenceClickListener().onPreferenceClick(settings.findPreference("ratePrefScreen"));
		assertEquals("market://details?id=com.jv.minimalreader", shadowOf(settings).getNextStartedActivity().getDataString());
		settings.findPreference("reportPrefScreen").getOnPreferenceClickListener().onPreferenceClick(settings.findPreference("reportPrefScreen"));
		Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// no app store: a notice, and the settings stay open
		shadowOf(settings.getApplication()).checkActivities(true);
		((PreferenceScreen) settings.findPreference("ratePrefScreen")).getOnPreferenceClickListener().onPreferenceClick(settings.findPreference("ratePrefScreen"));
		assertEquals("没有可打开此链接的应用商店", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
