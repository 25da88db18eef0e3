/*
 * Configuration screen for one medium widget, holding three tabs (sync, settings, display) that
 * each host an activity. Every tab receives the widget id and the size "medium". The result starts
 * as canceled. Only the OK button resets the widget's stored position, broadcasts CUSTOM_UPDATE to
 * CleanWidgetsProviderMedium and returns RESULT_OK. When the screen stops without being saved and
 * the widget still has no feeds, its scroll alarm is cancelled.
 */
package com.jv.minimalreader.medium;

import android.app.TabActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;

import com.jv.minimalreader.CleanWidgetDisplay;
import com.jv.minimalreader.CleanWidgetSettings;
import com.jv.minimalreader.R;
import com.jv.minimalreader.widget.SyncAppWidgetActivity;

public class MainTabMedium extends TabActivity{

	public TabHost tabHost;
	public AppWidgetManager appWidgetManager;
	/**
	 * Holds the activity so the anonymous click listener can reach its preferences and
	 * sendBroadcast.
	 */
	private Context self = this;
	public int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Set only by the OK button and read in onStop to decide whether to cancel the alarm.
	 */
	public boolean saved;

	protected void onResume() {
		Log.i("CLEANWIDGET", "MAINTAB RESUME");
		super.onResume();
	}

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

		// A widget configuration activity that ends without RESULT_OK makes the host drop the new
		// widget, so canceled is the default until OK is pressed.
		setResult(RESULT_CANCELED);

		saved = false;

		setContentView(R.layout.maintabs);

		Resources res = getResources(); // Resource object to get Drawables

		this.tabHost = getTabHost();  // The activity TabHost


		// Get the widget ID for this Activity
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if(extras != null) {
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID, 
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
		TabHost.TabSpec spec;  // Resusable TabSpec for each tab

		// Sync tab
		Intent mIntentFeeds = new Intent();
		mIntentFeeds.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// All three tabs get the same id and size extras, so each hosted activity works on this
		// widget.
		mIntentFeeds.putExtra("com.jv.minimalreader.size", "medium");
		mIntentFeeds.setClass(this, SyncAppWidgetActivity.class);
		spec = tabHost.newTabSpec("add").setIndicator("",
				res.getDrawable(R.drawable.silver_list))
				.setContent(mIntentFeeds);
		tabHost.addTab(spec);


		// Settings tab
		Intent mIntentSettings= new Intent();
		mIntentSettings.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		mIntentSettings.putExtra("com.jv.minimalreader.size", "medium");
		mIntentSettings.setClass(this, CleanWidgetSettings.class);
		spec = tabHost.newTabSpec("settings").setIndicator("",
				res.getDrawable(R.drawable.silver_settings))
				.setContent(mIntentSettings);
		tabHost.addTab(spec);

		// Display tab
		Intent mIntentDisplay = new Intent();
		mIntentDisplay.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		mIntentDisplay.putExtra("com.jv.minimalreader.size", "medium");
		mIntentDisplay.setClass(this, CleanWidgetDisplay.class);
		spec = tabHost.newTabSpec("display").setIndicator("",
				res.getDrawable(R.drawable.silver_display))
				.setContent(mIntentDisplay);
		tabHost.addTab(spec);
		// Opens on the sync tab (index 0), the first one added.
		tabHost.setCurrentTab(0);

		Button ok = (Button)findViewById(R.id.okbutton);

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SharedPreferences settings = self.getSharedPreferences("prefs", 0);
				SharedPreferences.Editor editor = settings.edit();
				// Stores 0 under "position" plus the widget id before the redraw is requested.
				editor.putInt("position"+mAppWidgetId, 0);
				editor.commit();
				int[] widgetIds = {mAppWidgetId};
				if (widgetIds != null) {
					Intent update = new Intent();
					update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
					// Matches the provider's CUSTOM_UPDATE branch, which reads this id array and
					// calls onUpdate for it.
					update.setAction(CleanWidgetsProviderMedium.CUSTOM_UPDATE);
					self.sendBroadcast(update);
					saved = true;
					Log.i("CLEANWIDGET", "----------- SENT UPDATE BROADCAST ---> widgetids.length = " + widgetIds.length + " and widgetdi[0] = " + mAppWidgetId);
				}
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				// RESULT_OK with the widget id tells the host to keep the widget.
				setResult(RESULT_OK, resultValue);
				finish();

			}

		});

	}

	protected void onStop() {
		final Context context = getApplicationContext();
		SharedPreferences settings = self.getSharedPreferences("prefs", 0);
		// onStop also runs after OK finishes the activity; saved is then true, so the alarm is
		// kept.
		int feedNb = settings.getInt("feedNb"+mAppWidgetId,0);
		// Example: the user backs out with feedNb 0, so the alarm is cancelled; if feedNb is 3 or
		// the user pressed OK, alarms stay.
		if(!saved && feedNb == 0){
			//If no feeds were added and not saved, have to kill alarms on clicked widget
			Log.w("MainTabs","Main activity canceled, stopping alarms with widgetId :"+mAppWidgetId);
			CleanWidgetsProviderMedium.setScrollAlarm(context,mAppWidgetId,-1,0);
		} 
		super.onStop();
	}

}
