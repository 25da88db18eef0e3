/*
 * Checks under Robolectric that each widget size opens its own settings and display preference
 * screens, keyed by a size suffix, and that values picked in list preferences come back through
 * the static getters. The open helper starts a screen for widget id 5, with a size extra only when
 * a size is given.
 */
package com.jv.minimalreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.jv.minimalreader.readerpager.ReaderPreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceScreensTest {

	/**
	 * setup() takes the activity through its start-up so its preferences exist before
	 * findPreference runs; a null size adds no widget-type extra at all.
	 */
	private PreferenceActivity open(Class<? extends PreferenceActivity> screen, String size) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5);
		if (size != null) intent.putExtra(Constants.EXTRA_WIDGET_TYPE, size);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void eachWidgetSizeOpensItsOwnSettingsAndDisplayScreens() {
		for (String size : new String[] {null, "medium", "large", "lesslarge", "scrollable"}) {
			// For example "large" gives "_large", so the key "maxEntriesPref_large"; null gives no
			// suffix, so "maxEntriesPref".
			String suffix = size == null ? "" : "_" + size;
			// The size is the assertion message, so a failure names the screen at fault ("null"
			// for the plain one).
			assertNotNull(size, open(CleanWidgetSettings.class, size).findPreference("maxEntriesPref" + suffix));
			PreferenceActivity display = open(CleanWidgetDisplay.class, size);
			assertNotNull(size, display.findPreference("themePref" + suffix));
			// no setting that no code reads: the arrows show whatever it says
			assertNull(size, display.findPreference("hideArrowsPref" + suffix));
		}
		// The reader's preference screen is built without extras and must not offer
		// "readerBgColor".
		assertNull(Robolectric.buildActivity(ReaderPreferenceActivity.class).setup().get().findPreference("readerBgColor"));
	}

	@Test
	public void choicesAreStoredInTheTypesTheGettersRead() {
		PreferenceActivity settings = open(CleanWidgetSettings.class, "large");
		((ListPreference) settings.findPreference("maxEntriesPref_large")).setValue("20");
		// The getter hands back a String; the "20" picked in the list parses to the number 20.
		assertEquals(20, Integer.parseInt(CleanWidgetSettings.getMaxEntriesPref_large(settings)));

		PreferenceActivity reader = Robolectric.buildActivity(ReaderPreferenceActivity.class).setup().get();
		((ListPreference) reader.findPreference("themeReaderPref")).setValue("5");
		// The theme picked as "5" is read back as the same string.
		assertEquals("5", ReaderPreferenceActivity.getThemeReader(reader));
	}
}
