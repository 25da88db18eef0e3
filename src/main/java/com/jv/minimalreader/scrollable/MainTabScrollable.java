/*
 * Configuration screen for a scrollable widget, built as three tabs (feed management, settings,
 * display), each of which receives the widget id. It starts with a cancelled result, so leaving
 * without pressing OK reports a cancel to the widget host. OK resets the widget's stored position,
 * broadcasts a manual update whose action depends on the scroll type, and returns RESULT_OK with
 * the id. The scroll type comes from an extra or, when that extra is absent, from the widget's
 * provider class.
 */
package com.jv.minimalreader.scrollable;

import android.app.TabActivity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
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
import com.jv.minimalreader.newscroll.NewScrollWidgetProvider;
import com.jv.minimalreader.widget.SyncAppWidgetActivity;

public class MainTabScrollable extends TabActivity {

	private Context self=this;
	public static final String SCROLLTYPE_EXTRA = "com.jv.minimalreader.scrolltype";
	public static final String STACK_TYPE = "stack_type";
	public static final String NEW_TYPE = "new_scroll_type";
	public static final String OLD_TYPE = "old_scroll_type";
	/**
	 * Taken from the launching intent; it stays 0 when there are no extras and becomes
	 * INVALID_APPWIDGET_ID when extras lack the id.
	 */
	public int mAppWidgetId=0;
	public TabHost tabHost;
	public AppWidgetManager appWidgetManager;
	/**
	 * Stays empty when there are no extras and is null when extras lack the scroll type, unless
	 * the provider check sets NEW_TYPE; only NEW_TYPE changes the update action.
	 */
	public String type="";
	/**
	 * Set only by the OK handler and read in onStop.
	 */
	public boolean saved;

	@Override
	protected void onResume()
	{Log.i("CLEANWIDGET", "MAINTAB SCROLLABLE RESUME");
	super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appWidgetManager= AppWidgetManager.getInstance(getApplicationContext());
		// The widget host treats the placement as cancelled unless the OK handler later replaces
		// this result.
		setResult(RESULT_CANCELED);
		saved=false;
		setContentView(R.layout.maintabs);
		Resources res = getResources(); 

		// Resource object to get Drawables
		tabHost = getTabHost();  // The activity TabHost
		TabHost.TabSpec spec;  // Resusable TabSpec for each tab

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);	
			type=extras.getString(SCROLLTYPE_EXTRA);

		}
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {

			finish();
		}
		// The host's configure launch carries no scroll type: a new-scroll widget is told by its provider.
		AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(mAppWidgetId);
		if (type == null && info != null && info.provider.getClassName().equals(NewScrollWidgetProvider.class.getName()))
			type = NEW_TYPE;



		Intent mIntentFeeds = new Intent();
		mIntentFeeds.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// Only the feed tab gets refreshData; the settings and display tabs get the size extra
		// "scrollable" instead.
		mIntentFeeds.putExtra("refreshData", true);
		mIntentFeeds.setClass(this,SyncAppWidgetActivity.class);
		spec = tabHost.newTabSpec("manage").setIndicator("", res.getDrawable(R.drawable.silver_list)).setContent(mIntentFeeds);
		tabHost.addTab(spec);


		Intent mIntentSettings= new Intent();
		mIntentSettings.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		mIntentSettings.putExtra("com.jv.minimalreader.size","scrollable");
		mIntentSettings.setClass(this,CleanWidgetSettings.class);

		spec = tabHost.newTabSpec("settings").setIndicator("", res.getDrawable(R.drawable.silver_settings)).setContent(mIntentSettings);
		tabHost.addTab(spec);

		Intent mIntentDisplay = new Intent();  
		mIntentDisplay.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		mIntentDisplay.putExtra("com.jv.minimalreader.size", "scrollable");
		mIntentDisplay.setClass(this,CleanWidgetDisplay.class);

		spec = tabHost.newTabSpec("display").setIndicator("", res.getDrawable(R.drawable.silver_display)).setContent(mIntentDisplay);
		tabHost.addTab(spec);


		tabHost.setCurrentTab(0);




		Button ok = (Button) findViewById(R.id.okbutton);
		ok.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {


				SharedPreferences prefs = self.getSharedPreferences("prefs", 0);
				SharedPreferences.Editor edit = prefs.edit();
				// Resets the per-widget position key to 0 and commits it before the update
				// broadcast is sent.
				edit.putInt("position"+mAppWidgetId, 0);				
				edit.commit();	

				int[] appWidgetIds= new int[]{mAppWidgetId};
				if (appWidgetIds != null) {

					Intent update = new Intent();
					update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
					update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,mAppWidgetId);

					// Only NEW_TYPE selects the newscrollable action; an empty, null or any other
					// type falls back to the scrollable one.
					if(NEW_TYPE.equals(type))
						update.setAction("com.jv.minimalreader.APPWIDGET_MANUAL_UPDATE_NEWSCROLLABLE");
					else
						update.setAction("com.jv.minimalreader.APPWIDGET_MANUAL_UPDATE_SCROLLABLE");

					self.sendBroadcast(update);

					saved=true;
					Log.i("CLEANWIDGET","----------- SENT UPDATE BROADCAST SCROLLABLE ---> widgetids.length = "+appWidgetIds.length + " and widgetdi[0] = "+mAppWidgetId);
				}
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				// Returns the id with RESULT_OK, replacing the cancelled result set in onCreate,
				// then closes the screen.
				setResult(RESULT_OK, resultValue);
				finish();
			}
		}); 

	}
	/**
	 * Reads the per-widget feed count, which is 0 when absent. If OK was never pressed and no
	 * feeds are stored, it only logs a warning and removes nothing.
	 */
	@Override
	protected void onStop() {
		SharedPreferences prefs=self.getSharedPreferences("prefs", 0);
		int feedNb=prefs.getInt("feedNb"+mAppWidgetId, 0);
		if(!saved && feedNb==0){
			Log.w("MainTabs","Main activity canceled, deleting widgetId :"+mAppWidgetId);
		}
		super.onStop();
	}

}
