/*
 * Configuration screen for one stack widget. onCreate reads the widget id from the launching
 * intent, builds four tabs (accounts, feeds, settings, backup) that each receive that id, and
 * wires the OK button. The result stays RESULT_CANCELED until OK is pressed. OK then resets the
 * widget's list position, broadcasts the stack update action, returns RESULT_OK with the id and
 * finishes. The saved flag links the OK handler to onStop, and onResume can jump to the feeds tab
 * after a feeds import.
 */
package com.jv.minimalreader.stack;

import android.app.TabActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;

import com.jv.minimalreader.CleanWidgetAccounts;
import com.jv.minimalreader.CleanWidgetBackup;
import com.jv.minimalreader.CleanWidgetConfig;
import com.jv.minimalreader.CleanWidgetSettings;
import com.jv.minimalreader.R;
import com.jv.minimalreader.greader.ImportFeeds;

public class MainTabStack extends TabActivity {


    public AppWidgetManager appWidgetManager;

    public TabHost tabHost;
    /**
     * Set true only by the OK handler; onStop reads it to tell a saved exit from a cancelled one.
     */
    public boolean saved;

    /**
     * Lets the anonymous OK listener reach this activity as a Context.
     */
    private Context self = this;

    /**
     * Stays invalid unless the launching intent carries a widget id.
     */
    public int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    public String type ="";


    @Override
    /**
     * Switches to the feeds management tab when the feeds import asks for it.
     */
    protected void onResume() {
        Log.i("CLEANWIDGET", "MAINTAB SCROLLABLE RESUME");


        if(ImportFeeds.isGoToManageTab()){
            // Index 1 is the "manage" tab because tabs are added in the order accounts, manage,
            // settings, backup; reordering the addTab calls changes which screen this opens.
            tabHost.setCurrentTab(1);
        }
        super.onResume();

    }

    public void onConfigurationChanged(Configuration newConfig) {

        Log.i("TabSCROLLABLE", "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

        setResult(RESULT_CANCELED);//Makes sure the widget is not created if the activity returns without the OK button
        saved = false;

        setContentView(R.layout.maintabs);

        TabHost.TabSpec spec; // Resusable TabSpec for each tab
        Resources res = getResources(); // Resource object to get Drawables

        tabHost = getTabHost();  // The activity TabHost
        Intent mIntent = getIntent();
        Bundle extras = mIntent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if(mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID){
            // finish only schedules closing, so the rest of onCreate still runs with the invalid
            // id.
            finish();
        }
        // Create an Intent to launch an Activity for the tab
        Intent mIntentAccounts = new Intent();
        // The tab activities read the widget id under "appWidgetId", the framework extra name.
        mIntentAccounts.putExtra("appWidgetId", mAppWidgetId);
        // The accounts screen receives the size value "scrollable"; the settings tab gets the same
        // value.
        mIntentAccounts.putExtra("com.jv.minimalreader.size", "scrollable");
        mIntentAccounts.setClass(this, CleanWidgetAccounts.class);

        spec = tabHost.newTabSpec("add").setIndicator("",
                res.getDrawable(R.drawable.ic_add))
                .setContent(mIntentAccounts);
        tabHost.addTab(spec);

        Intent mIntentFeeds = new Intent();
        mIntentFeeds.putExtra("appWidgetId", mAppWidgetId);
        // Only the feeds tab gets refreshData set to true.
        mIntentFeeds.putExtra("refreshData", true);
        mIntentFeeds.setClass(this, CleanWidgetConfig.class);

        spec = tabHost.newTabSpec("manage").setIndicator("",
                res.getDrawable(R.drawable.ic_feeds))
                .setContent(mIntentFeeds);
        tabHost.addTab(spec);


        Intent mIntentSettings = new Intent();
        mIntentSettings.putExtra("appWidgetId", mAppWidgetId);
        mIntentSettings.putExtra("com.jv.minimalreader.size", "scrollable");
        mIntentSettings.setClass(this, CleanWidgetSettings.class);


        spec = tabHost.newTabSpec("settings").setIndicator("",
                res.getDrawable(R.drawable.ic_config))
                .setContent(mIntentSettings);
        tabHost.addTab(spec);

        // Backs up and restores this widget's feed slots, after the three tabs above.
        Intent mIntentBackup = new Intent();
        mIntentBackup.putExtra("appWidgetId", mAppWidgetId);
        mIntentBackup.setClass(this, CleanWidgetBackup.class);
        tabHost.addTab(tabHost.newTabSpec("backup").setIndicator("备份").setContent(mIntentBackup));


        // Opens on the accounts tab; onResume may move to tab 1 afterwards.
        tabHost.setCurrentTab(0);


        Button ok = (Button) findViewById(R.id.okbutton);
        ok.setOnClickListener(
                new View.OnClickListener(){
                    public void onClick(View v) {
                        // A one-element array, because the update broadcast carries a list of
                        // widget ids as well as the single id.
                        final int[] widgetids = {mAppWidgetId};
                        SharedPreferences settings = self.getSharedPreferences("prefs", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        // Resets this widget's stored list position, keyed per widget; for widget
                        // id 42 the key is "position42".
                        editor.putInt("position"+mAppWidgetId,0);
                        editor.commit();



                        if (widgetids != null) {
                            // Broadcast a manual update to the stack widget provider
                            Intent intent = new Intent();
                            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetids);
                            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

                            // Matches StackWidgetProvider.CUSTOM_UPDATE, so that provider rebuilds
                            // this widget's views, sets its refresh alarm and notifies the stack
                            // view that its data changed.
                            intent.setAction("com.jv.minimalreader.APPWIDGET_MANUAL_UPDATE_STACK");
                            self.sendBroadcast(intent);
                            saved = true;
                            Log.i("CLEANWIDGET", "----------- SENT UPDATE BROADCAST SCROLLABLE ---> widgetids.length = "+widgetids.length+" and widgetdi[0] = "+mAppWidgetId);
                        }



                        // The host reads the widget id from this result intent to confirm which
                        // widget was configured.
                        Intent resultValue = new Intent();
                        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                mAppWidgetId);
                        setResult(RESULT_OK, resultValue);
                        finish();
                    }
                });

    }

    protected void onStop(){
        SharedPreferences settings = self.getSharedPreferences("prefs", 0);
        // The feed count is stored per widget under "feedNb" plus the id, and defaults to 0 when
        // none was saved.
        int feedNb = settings.getInt("feedNb"+mAppWidgetId, 0);
        // Logs a cancellation warning when the user left without pressing OK and the widget has no
        // feeds.
        if(!saved && (feedNb == 0)){
            Log.w("MainTabs", "Main activity canceled, deleting widgetId :" + mAppWidgetId);
        }
        super.onStop();
    }

}
