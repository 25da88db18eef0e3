package com.jv.minimalreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.jv.minimalreader.db.CleanDBAdapter;
import com.jv.minimalreader.stack.MainTabStack;
import com.jv.minimalreader.stack.StackWidgetProvider;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ReaderServer;

/** The stack configuration's backup tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CleanWidgetBackupTest {

	@Test
	public void backupRestoresTheMissingFeedsAndIsDeleted() throws Exception {
		FeedServer feeds = StartApp.sampleFeeds();
		// an https address is restored as it is
		FeedServer secure = StartApp.sampleFeeds(true);
		ReaderServer reader = new ReaderServer(StartApp.TOKEN);
		reader.useAsProxy();
		try {
			int id = WidgetHost.place(StackWidgetProvider.class, R.layout.stack_widget_layout);
			TestData.slot(id, 1, "Sample News", feeds.url("/news.rss"));
			TestData.slot(id, 2, "Sample Tech", secure.url("/tech.rss"));
			MainTabStack tabs = WidgetHost.configure(MainTabStack.class, id).get();
			CleanWidgetBackup backup = WidgetHost.tab(tabs, "backup");
			backup.findViewById(R.id.backupbutton).performClick();
			assertEquals("备份完成。\n已将 2 个新供稿添加到到备份列表。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

			SharedPreferences prefs = backup.getSharedPreferences("prefs", 0);
			prefs.edit().putInt("feedNb" + id, 0).commit();
			backup.findViewById(R.id.restorebutton).performClick();
			WidgetHost.pump(1500);
			assertEquals(2, prefs.getInt("feedNb" + id, 0));
			assertEquals(secure.url("/tech.rss"), prefs.getString("feedsource2" + id, ""));
			CleanDBAdapter db = new CleanDBAdapter(backup).open();
			assertEquals(1, db.fetchRSSBySource(secure.url("/tech.rss"), false, 0).size());
			db.close();
			// the restored items are whole: the stack shows a card for each
			tabs.findViewById(R.id.okbutton).performClick();
			WidgetHost.pump(1000);
			assertEquals(3, WidgetHost.collection(id, R.id.stack_view).getCount());

			backup.findViewById(R.id.deletebutton).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			WidgetHost.pump(100);
			assertEquals(0, new File(backup.getFilesDir(), backup.FILENAME).length());
		} finally {
			reader.stop();
			feeds.stop();
			secure.stop();
		}
	}
}
