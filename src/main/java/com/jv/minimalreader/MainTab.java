/*
 * Widget configuration screen that hosts three tabs (feed list, settings, display), each started
 * with the widget id taken from the launching intent. The result stays RESULT_CANCELED until the
 * OK button is pressed. OK resets the widget's stored position, broadcasts a manual update for
 * this widget, returns RESULT_OK and finishes. The saved flag links the button handler to onStop:
 * when the screen closes unsaved and no feeds are stored for the widget, onStop shuts down the
 * widget's scroll alarm.
 */
package com.jv.minimalreader;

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

import com.jv.minimalreader.widget.SyncAppWidgetActivity;

public class MainTab extends TabActivity {
	public int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	public AppWidgetManager appWidgetManager ;
	public boolean saved;
	public TabHost tabHost;
	/**
	 * Lets the anonymous click listener reach this activity as a Context.
	 */
	private Context self = this;

	@Override
	protected void onResume() {
		Log.i("CLEANWIDGET","MAINTAB RESUME");
		super.onResume();
	}


	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		// Set first so that backing out reports cancellation, which tells the widget host not to
		// add the widget.
		setResult(RESULT_CANCELED);
		saved = false;
		setContentView(R.layout.maintabs);
		Resources res = getResources(); // Resource object to get Drawables
		tabHost = getTabHost(); // The activity TabHost
		TabHost.TabSpec spec; // Reusable TabSpec for each tab
		Intent intent;
		// get the Widget Id from the intent
		Intent intentService = getIntent();
		Bundle extras = intentService.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// Without a valid widget id, none of the per-widget keys or tabs would make sense, so the
		// activity closes.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID){
			finish();
		}

		// Intent for the feed list tab
		intent = new Intent();
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		intent.setClass(this, SyncAppWidgetActivity.class);
		spec = tabHost.newTabSpec("add").setIndicator(""
				, res.getDrawable(R.drawable.silver_list))
				.setContent(intent);
		tabHost.addTab(spec);

		// Do the same for the other tabs
		intent = new Intent();
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		intent.setClass(this, CleanWidgetSettings.class);
		spec = tabHost.newTabSpec("settings").setIndicator(""
				, res.getDrawable(R.drawable.silver_settings))
				.setContent(intent);
		tabHost.addTab(spec);

		// Do the same for the other tabs
		intent = new Intent();
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		intent.setClass(this, CleanWidgetDisplay.class);
		spec = tabHost.newTabSpec("display").setIndicator(""
				, res.getDrawable(R.drawable.silver_display))
				.setContent(intent);
		tabHost.addTab(spec);


		tabHost.setCurrentTab(0);

		Button ok = (Button) findViewById(R.id.okbutton) ;

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the same "prefs" file as onStop, since mode 0 equals MODE_PRIVATE.
				SharedPreferences preferences = self.getSharedPreferences("prefs",0);
				SharedPreferences.Editor editor = preferences.edit();
				// Keys are suffixed with the widget id, e.g. id 7 writes "position7", so widgets
				// do not overwrite each other's settings.
				editor.putInt("position"+mAppWidgetId, 0);
				editor.commit();
				int[] widgetIds = new int[1];
				widgetIds[0] = mAppWidgetId;
				if (widgetIds != null) {
					Intent updateMGIntent = new Intent();
					updateMGIntent.putExtra (AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
					// A custom action carrying the single id, so only this widget is refreshed.
					updateMGIntent.setAction("com.jv.minimalreader.APPWIDGET_MANUAL_UPDATE");
					self.sendBroadcast(updateMGIntent);
					saved = true ;
					Log.i("CLEANWIDGET","----------- SENT UPDATE BROADCAST ---> widgetids.length = "+widgetIds.length+" and widgetdi[0] = "+mAppWidgetId);
				}

				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				// Returning the id with RESULT_OK tells the host to keep the widget.
				setResult(RESULT_OK, resultValue);
				finish();						

			}
		});

	}

	@Override
	protected void onStop() {
		SharedPreferences preferences = self.getSharedPreferences("prefs", MODE_PRIVATE);
		// Reads 0 when no feed count has been stored for this widget.
		int feedNb = preferences.getInt("feedNb"+mAppWidgetId, 0);
		if (!saved){//saved is false
			if(feedNb==0){
				//delete alarmManager.
				Log.w("MainTabs", "Main activity canceled, stopping alarms with widgetId :" +mAppWidgetId);
				// The -1 and 0 arguments make the call that the log line above describes as
				// stopping the alarms for this widget id.
				CleanWidgetsProvider.setScrollAlarm(getApplicationContext(), mAppWidgetId, -1, 0);
				
			}
		}
		super.onStop();
	}
}
