/*
 * Shows the feeds configured for one widget and lets the user delete or reorder them, editing the
 * same "prefs" keys ("feedNb"+id, "feed"+i+id, "feedsource"+i+id, with i from 1). onResume reads
 * the widget id and rebuilds the screen; getFeedListFromPrefs loads the static lists that
 * FeedAdapter displays as rows with delete, up and down buttons. Each button first changes prefs:
 * a swap for up and down, and for delete a shift plus a lower count, after removing the feed's
 * items from the database. It then calls the adapter's notifyDataSetChanged, which reloads the
 * lists from prefs, so the screen always reflects what was saved.
 */
package com.jv.minimalreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jv.minimalreader.app.style.StyleUtils;
import com.jv.minimalreader.db.CleanDBAdapter;

import java.util.ArrayList;

public class CleanWidgetConfig extends SherlockActivity {

	static final String TAG = "CleanWidgetConfig";

	public AlertDialog alertdialog;
	/**
	 * Static and replaced with new lists on every reload, so callers of the static getters must
	 * fetch again after a change.
	 */
	public static ArrayList<String> listFeeds;
	public static ArrayList<String> listSources;
	private int mAppWidgetId = 0;
	private Context self = this;
	public ProgressDialog dialog;
	public ListView lv;
	public Thread widgetRefreshThread;
	SharedPreferences prefs;
	TextView listhead;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The action bar background is set from StyleUtils before super.onCreate runs.
		if (getSherlock() != null && getSherlock().getActionBar() != null) {
			getSherlock().getActionBar()
					.setBackgroundDrawable(
							this.getResources().getDrawable(
									StyleUtils.setHeader(self)));
		}
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		prefs = self.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		
	}

	/**
	 * Reads the widget id on every resume; with no extras it keeps its previous value. RESULT_OK
	 * is set whether or not any feed exists.
	 */
	protected void onResume() {
		Log.i("CLEANWIDGET", "CONFIG RESUME");
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		buildDisplay();

		setResult(RESULT_OK);
		
		super.onResume();

	}

	/**
	 * Fills listFeeds and listSources in slot order, so list index = slot - 1; a missing key
	 * yields "".
	 */
	public void getFeedListFromPrefs() {
		listFeeds = new ArrayList<String>();
		listSources = new ArrayList<String>();
		int feedNb = 0;

		feedNb = prefs.getInt("feedNb" + mAppWidgetId, 0);
		if (feedNb > 0) {
			for (int i = 1; i <= feedNb; i++) {
				String feed = prefs.getString("feed" + i + mAppWidgetId, "");
				String source = prefs.getString("feedsource" + i + mAppWidgetId,
						"");
				listFeeds.add(feed);
				listSources.add(source);
			}
		}
	}

	private void buildDisplay() {
		// load preferences

		alertdialog = new AlertDialog.Builder(this).create();
		getFeedListFromPrefs();
		// The layout is re-inflated on each rebuild, and an adapter is attached only when at least
		// one feed exists.
		setContentView(R.layout.mainconfig);

		if (!listFeeds.isEmpty()) {
			lv = (ListView) findViewById(R.id.feedslist);
			lv.setAdapter(new FeedAdapter(this, R.layout.feed_item,
					CleanWidgetConfig.listFeeds, CleanWidgetConfig.listSources));
		}

	}

	/**
	 * position is the 0-based row, and slots are 1-based. For row 2, slots 3 and 2 swap. The
	 * caller only calls this for rows above 0. Both old slots are removed and committed before the
	 * swapped values are written and committed through the same editor.
	 */
	public void columnUp(int position) {
		int pos = position + 1;
		Editor edit = prefs.edit();
		String tmpfeed = prefs.getString("feed" + pos + mAppWidgetId, "");
		String tmpsrc = prefs.getString("feedsource" + pos
				+ mAppWidgetId, "");
		String tmpfeedSup = prefs.getString("feed" + (pos - 1)
				+ mAppWidgetId, "");
		String tmpsrcSup = prefs.getString("feedsource"
				+ (pos - 1) + mAppWidgetId, "");
		edit.remove("feed" + pos + mAppWidgetId);
		edit.remove("feedsource" + pos + mAppWidgetId);
		edit.remove("feed" + (pos - 1) + mAppWidgetId);
		edit.remove("feedsource" + (pos - 1) + mAppWidgetId);
		edit.commit();

		// REC
		edit.putString("feed" + (pos - 1) + mAppWidgetId, tmpfeed);
		edit.putString("feedsource" + (pos - 1) + mAppWidgetId, tmpsrc);
		edit.putString("feed" + pos + mAppWidgetId, tmpfeedSup);
		edit.putString("feedsource" + pos + mAppWidgetId, tmpsrcSup);
		edit.commit();

		// Switching in object list
		((FeedAdapter) lv.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * The mirror of columnUp: for row 1, slots 2 and 3 swap. The caller skips the last row, so
	 * slot pos+1 exists.
	 */
	public void columnDown(int position) {
		int pos = position + 1;
		Editor edit = prefs.edit();
		String tmpfeed = prefs.getString("feed" + pos + mAppWidgetId, "");
		String tmpsrc = prefs.getString("feedsource" + pos + mAppWidgetId,
				"");
		String tmpfeedSup = prefs.getString("feed" + (pos + 1)
				+ mAppWidgetId, "");
		String tmpsrcSup = prefs.getString("feedsource" + (pos + 1)
				+ mAppWidgetId, "");
		edit.remove("feed" + pos + mAppWidgetId);
		edit.remove("feedsource" + pos + mAppWidgetId);
		edit.remove("feed" + (pos + 1) + mAppWidgetId);
		edit.remove("feedsource" + (pos + 1) + mAppWidgetId);
		edit.commit();

		// REC
		edit.putString("feed" + (pos + 1) + mAppWidgetId, tmpfeed);
		edit.putString("feedsource" + (pos + 1) + mAppWidgetId,
				tmpsrc);
		edit.putString("feed" + pos + mAppWidgetId, tmpfeedSup);
		edit.putString("feedsource" + pos + mAppWidgetId,
				tmpsrcSup);
		edit.commit();

		// Switching in object list
		((FeedAdapter) lv.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * feed is the row's feed value from listFeeds, used as the database source to delete, and pos
	 * is its 0-based row.
	 */
	public void showDeleteDialog(String feed, int pos) {

		final String tmpFeed = feed;
		final int tmpPos = pos;

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(getString(R.string.deletetitle));
		adb.setMessage(getString(R.string.deletemsg1) + " " + feed + " "
				+ getString(R.string.deletemsg2));
		adb.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			// Copies of the arguments held in the listener so onClick can use them.
			public String feed = tmpFeed;
			public int pos = tmpPos;

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// On supprime les items de ce flux puis met a jour la liste
				// locale et sauve les modifs
				CleanDBAdapter mDbHelper = new CleanDBAdapter(
						getApplicationContext());
				try {
					mDbHelper.open();

					mDbHelper.deleteAllFeedsFromSourceAndWid(feed,
							mAppWidgetId);

				} catch (SQLException e) {
					// Database locked or simply busy
					Log.i("CLEANWIDGETS",
							"SQL Exception, Database is locked or busy");
				} finally {
					mDbHelper.close();
				}

				SharedPreferences prefs = self.getSharedPreferences(
						"prefs",
						Context.MODE_PRIVATE);
				int feedNb = prefs.getInt("feedNb" + mAppWidgetId, 0);
				
				Editor edit = prefs.edit();

				// Slot pos+1 is removed, then each later slot is copied one down;
				// SharedPreferences applies removals before puts on commit, so the copy into slot
				// pos+1 survives. Example: with feedNb 4 and row 1 deleted, slots 3 and 4 move to
				// 2 and 3 and the count becomes 3. Slot 4 keeps stale values, but it lies outside
				// 1..feedNb.
				edit.remove("feed" + (pos + 1) + mAppWidgetId);
				edit.remove("feedsource" + (pos + 1) + mAppWidgetId);

				for (int i = 1; i <= feedNb; i++) {
					if (i > (pos + 1)) {
						String tmpfeed = prefs.getString("feed" + i
								+ mAppWidgetId, "");
						String tmpsrc = prefs.getString("feedsource" + i
								+ mAppWidgetId, "");
						
						edit.putString("feed" + (i - 1) + mAppWidgetId, tmpfeed);
						edit.putString("feedsource" + (i - 1) + mAppWidgetId, tmpsrc);
					}
					
				}
				edit.putInt("feedNb" + mAppWidgetId, (feedNb - 1));
				edit.putInt("position" + mAppWidgetId, 0);
				edit.commit();

				((FeedAdapter) lv.getAdapter()).notifyDataSetChanged();

			}
		});
		
		adb.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Rien
			}
		});
		adb.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's home button acts like Back.
		case android.R.id.home:
            onBackPressed();
               break;
		}

		return super.onOptionsItemSelected(item);
	}

	
	public static ArrayList<String> getListFeeds() {
		return listFeeds;
	}

	public static ArrayList<String> getListSources() {
		return listSources;
	}


	/**
	 * Rows show items (feed values) and carry itemsURL (sources). getCount reads this adapter's
	 * own items, which notifyDataSetChanged swaps for the freshly reloaded lists instead of the
	 * list passed to the superclass.
	 */
	private class FeedAdapter extends ArrayAdapter<String> {

		private ArrayList<String> items;
		private ArrayList<String> itemsURL;

		public FeedAdapter(Context context, int textViewResourceId,
				ArrayList<String> items, ArrayList<String> itemsURL) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.itemsURL = itemsURL;
			
		}

		/**
		 * Reloads from prefs first, so the rows reflect the edits just committed by columnUp,
		 * columnDown or delete.
		 */
		public void notifyDataSetChanged() {
			getFeedListFromPrefs();
			items = CleanWidgetConfig.listFeeds;
			itemsURL = CleanWidgetConfig.listSources;
			super.notifyDataSetChanged();
		}

		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			final String sourceName = items.get(position);
			final String s = itemsURL.get(position);
			final int pos = position;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.feed_item, null);
			}

			/**
			 * DELETEBUTTON
			 */
			ImageView b = (ImageView) v.findViewById(R.id.deleteButton);
			b.setOnClickListener(new OnClickListener () {
			public void onClick(View v) {
				showDeleteDialog(sourceName, pos);
			}
			});

			/**
			 * UPBUTTON
			 */
			ImageView upbutton = (ImageView) v.findViewById(R.id.upButton);
			upbutton.setOnClickListener(new OnClickListener () {
		    public void onClick(View v) {
		    	 if (pos > 0)
                     columnUp(pos);
             }
			});

			/*
			 * DOWNBUTTON
			 */
             
			ImageView downbutton1 = (ImageView) v.findViewById(R.id.downButton);
			downbutton1.setOnClickListener(new OnClickListener () {
			public void onClick(View v) {
				 if (pos < items.size() - 1)
                     columnDown(pos);

			}
			});
			
			if (sourceName != null) {

				TextView tt = (TextView) v.findViewById(R.id.feedName);

				if (tt != null) {
					tt.setText(sourceName);
				}
			}
			return v;
		}
	}

}
