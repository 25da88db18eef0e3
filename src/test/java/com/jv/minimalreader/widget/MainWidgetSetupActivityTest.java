/*
 * Checks under Robolectric that the widget setup activity, given one stored blog slot with its
 * items, shows the text 其他 in its widget host both when it opens and after another action-bar tab
 * is chosen.
 */
package com.jv.minimalreader.widget;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.jv.minimalreader.R;
import com.jv.minimalreader.StartApp;
import com.jv.minimalreader.TestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainWidgetSetupActivityTest {

	@Test
	public void itsTabsShowTheBrowsePage() throws Exception {
		TestData.slot(0, 1, "Blog A", "http://a.example/rss");
		TestData.items(0, "Blog A", "http://a.example/rss", 2, "");
		MainWidgetSetupActivity setup = Robolectric.buildActivity(MainWidgetSetupActivity.class,
				new Intent(TestData.context(), MainWidgetSetupActivity.class)).setup().get();
		StartApp.idle(1000);
		assertTrue(StartApp.texts(setup.findViewById(R.id.mainwidget_host)).contains("其他"));
		// getTabAt(2) picks the third tab, since ActionBar tab positions start at 0; the same text
		// must still be found after the switch.
		setup.getSupportActionBar().selectTab(setup.getSupportActionBar().getTabAt(2));
		StartApp.idle(1000);
		assertTrue(StartApp.texts(setup.findViewById(R.id.mainwidget_host)).contains("其他"));
	}
}
