/*
 * Tabbed setup screen for one less-large widget. It reads the widget id from its launching intent
 * and embeds the feed list, settings and display activities, passing each that id and the size
 * "lesslarge". The activity answers RESULT_CANCELED unless OK is pressed. OK clears the widget's
 * scroll position, broadcasts CleanWidgetsProviderLessLarge's manual refresh for that id and
 * returns RESULT_OK. onStop cancels the scroll alarm if the screen is left without OK while the
 * widget has no feeds stored.
 */
package com.jv.minimalreader.lesslarge;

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

public class MainTabLessLarge extends TabActivity {

    public TabHost tabHost;
    /**
     * Lets the anonymous OK listener use this activity for preferences and sendBroadcast.
     */
    private Context self=this;
    /**
     * Stays 0 if the launch intent has no extras.
     */
    public int mAppWidgetId =0;
    public AppWidgetManager appWidgetManager;
    /**
     * Only the OK handler sets this; onStop uses it to separate a confirmed setup from an
     * abandoned one.
     */
    public boolean saved;


    @Override
    protected void onResume() {
        Log.i("CLEANWIDGET","MAINTAB RESUME");
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        // Done first so that backing out, or the finish below, returns a cancelled result to the
        // caller.
        setResult(RESULT_CANCELED);
        saved=false;		//= if ok button clicked
        setContentView(R.layout.maintabs);
        Resources res = getResources(); // Resource object to get Drawables
        tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Resusable TabSpec for each tab
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId   = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Since INVALID_APPWIDGET_ID is 0, this also covers a launch without extras.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        Intent mIntentFeeds = new Intent();
        mIntentFeeds.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,mAppWidgetId);
        // All three tabs receive the same id and "lesslarge" size extras; their activities are
        // shared with the large size.
        mIntentFeeds.putExtra("com.jv.minimalreader.size","lesslarge");
        // Initialize an Intent and set the class
        mIntentFeeds.setClass(this, SyncAppWidgetActivity.class);

        spec = tabHost.newTabSpec("add").setIndicator("", res.getDrawable(R.drawable.silver_list))
                .setContent(mIntentFeeds);
        tabHost.addTab(spec);


        Intent mIntentSettings = new Intent();
        mIntentSettings.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,mAppWidgetId);
        mIntentSettings.putExtra("com.jv.minimalreader.size","lesslarge");
        // Initialize an Intent and set the class
        mIntentSettings.setClass(this, CleanWidgetSettings.class);
        spec = tabHost.newTabSpec("settings").setIndicator("", res.getDrawable(R.drawable.silver_settings))
                .setContent(mIntentSettings);   //what to execute/display when tab is clicked
        tabHost.addTab(spec);

        Intent mIntentDisplay = new Intent();
        mIntentDisplay.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,mAppWidgetId);
        mIntentDisplay.putExtra("com.jv.minimalreader.size","lesslarge");
        // Initialize an Intent and set the class
        mIntentDisplay.setClass(this, CleanWidgetDisplay.class);
        spec = tabHost.newTabSpec("display").setIndicator("", res.getDrawable(R.drawable.silver_display))
                .setContent(mIntentDisplay);
        tabHost.addTab(spec);
        tabHost.setCurrentTab(0);	//first tab selected by default

        Button ok = (Button) findViewById(R.id.okbutton);
        ok.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // reset the scroll position of this widget
                        SharedPreferences settings = self.getSharedPreferences("prefs", 0);
                        SharedPreferences.Editor editor = settings.edit();

                        // The scroll position is set to 0 and committed before the broadcast goes
                        // out; commit completes the write before returning.
                        editor.putInt("position" + mAppWidgetId, 0);
                        editor.commit();

                        int[] widgetids=new int[1];
                        widgetids[0]=mAppWidgetId;
                        if(widgetids!=null)
                        {
                            Intent updateIntent = new Intent();
                            // EXTRA_APPWIDGET_IDS is the key
                            // CleanWidgetsProviderLessLarge.onReceive reads on CUSTOM_UPDATE, so
                            // its onUpdate runs for this widget alone.
                            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,widgetids);
                            updateIntent.setAction(CleanWidgetsProviderLessLarge.CUSTOM_UPDATE);
                            self.sendBroadcast(updateIntent);
                            // Marked before finish so the following onStop leaves the alarm alone.
                            saved =true;

                            Log.i("CLEANWIDGET","----------- SENT UPDATE BROADCAST ---> widgetids.length = "+widgetids.length + " and widgetdi[0] = "+mAppWidgetId);
                        }



                        Intent resultValue = new Intent();
                        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                        // A widget host keeps a newly configured widget when its configuration
                        // activity returns RESULT_OK with the widget id.
                        setResult(RESULT_OK, resultValue);

                        finish();
                    }
                }
        );


    }

    @Override
    //called when the activity is closed ( or canceled by the back button )
    protected void onStop()
    {
        final SharedPreferences settings = self.getSharedPreferences("prefs", 0);
        int feednb = settings.getInt("feedNb" + mAppWidgetId, 0);
        // Cancels only if OK was never pressed and no feed count is stored; a widget that already
        // has feeds keeps its alarm when the screen is backed out of. Passing -1 makes
        // setScrollAlarm cancel.
        if (!saved && feednb==0)
        {
            Log.w("MainTabs", "Main activity canceled, stopping alarms with widgetId :" + mAppWidgetId);
            CleanWidgetsProviderLessLarge.setScrollAlarm(getApplicationContext(), mAppWidgetId,-1,0);		//to kill the alarms
        }

        super.onStop();

    }
}
