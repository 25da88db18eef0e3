/*
 * Shows the items of one feed source full-screen. onCreate takes the source name from the
 * launching intent and styles the action bar and background from reader preferences. It then
 * places a MainListFragment for that source in contentLayout. Taps on the empty view ask that
 * fragment to switch to all items, and the home button behaves like back.
 */
package com.jv.minimalreader.app.source;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jv.minimalreader.R;
import com.jv.minimalreader.app.MainListFragment;
import com.jv.minimalreader.app.style.StyleUtils;
import com.jv.minimalreader.db.CleanDBAdapter;
import com.jv.minimalreader.readerpager.ReaderPreferenceActivity;
import com.jv.minimalreader.rss.RSSItem;

import java.util.ArrayList;

public class SourceActivity extends SherlockFragmentActivity {

	public static final String TAG = "SourceActivity";

	public static boolean _log = false;

	private Context	mContext	= this;

	private String					sourceName	= "";

	private ArrayList<RSSItem>		itemList;

	private MainListFragment		listFragment;

	private CleanDBAdapter		db;

	private FragmentManager	fragmentManager;

	protected void onCreate(Bundle savedInstanceState) {

		// StyleUtils.setHeader returns the same drawable whatever the header preference holds, so
		// every source screen gets that bar background.
		getSherlock().getActionBar().setBackgroundDrawable(
				getResources().getDrawable(
						StyleUtils.setHeader(mContext)));

		super.onCreate(savedInstanceState);

		Intent i = getIntent(); // gets the previously created intent

		sourceName = i.getStringExtra("com.jv.minimalreader.extraSource");

		setContentView(R.layout.simple_full);

		// The title is the extra parsed as HTML, then upper-cased, so "a &amp; b" shows as "A &
		// B".
		getSherlock().getActionBar().setTitle(Html.fromHtml(sourceName).toString().toUpperCase());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// -------- Set the BG

		int theme = Integer.valueOf(ReaderPreferenceActivity.getThemeReader(mContext));

		// The theme preference is parsed with Integer.valueOf, so a non-numeric stored value
		// throws NumberFormatException before the layout is styled.
		RelativeLayout bg = (RelativeLayout) findViewById(R.id.readerbg);

		// Theme 1 gives a light grey background and every other value a dark one.
		StyleUtils.setMainBg(mContext, bg, theme);

		fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		// A new fragment is built on every create, but it is only attached on a fresh start.
		listFragment = new MainListFragment(mContext, null, sourceName, false);
		// Recreated (after a rotation, say), the activity gets its list back from the system.
		if (savedInstanceState == null) fragmentTransaction.add(R.id.contentLayout, listFragment);
		fragmentTransaction.commit();
		
		// The caller receives RESULT_OK however this screen is left, including through the home
		// button.
		setResult(RESULT_OK);

	}

	public void onEmptyViewClicked(View v) {
		if (_log) Log.v(TAG, "onEmptyViewClicked");
		// The fragment is looked up by container rather than taken from listFragment, because
		// after recreation the attached instance is the restored one, not the field.
		MainListFragment frag = (MainListFragment) fragmentManager
				.findFragmentById(R.id.contentLayout);
		if (frag != null) {
			if (frag.getmAdapter() != null) {
				frag.switchToAll();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case android.R.id.home:
				// After going back, the item is still passed to super, and its result is returned.
				onBackPressed();
				break;

		}
		return super.onOptionsItemSelected(item);
	}

}
