/*
 * Drives the less-large widget size by turning widget broadcasts into commands for
 * CleanWidgetsServiceLessLarge, sent through PendingIntents made per widget. onUpdate sends each
 * widget an immediate "firstupdate" command. It then arms or cancels a repeating "plus" alarm for
 * widgets with feeds. onReceive maps the custom refresh action onto onUpdate and forwards other
 * broadcasts that carry a widget id. onDeleted cancels the alarm and wipes the widget's
 * preferences, and every control intent comes from makeControlPendingIntent, so cancels match
 * earlier alarms.
 */
package com.jv.minimalreader.lesslarge;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.jv.minimalreader.CleanWidgetSettings;
import com.jv.minimalreader.app.widgetutils.WidgetUtils;

public class CleanWidgetsProviderLessLarge extends AppWidgetProvider {
    /**
     * Action of the manual refresh broadcast MainTabLessLarge sends after OK; it has its own
     * suffix, so only this provider reacts to it.
     */
    public static final String CUSTOM_UPDATE = "com.jv.minimalreader.APPWIDGET_MANUAL_UPDATE_LESSLARGE";
    public static final int UPDATE_RATE = 60 * 60 *1000;
    @Override
public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        final int N = appWidgetIds.length;
        Log.i("CLEANWIDGET","#### On Update PROVIDER LessLarge ---> "+N);

        int count =0;
        Integer.parseInt(CleanWidgetSettings.getRefreshRate_lesslarge(context));
        // Flag and speed come from the less-large settings, read once and used for every id in
        // this call. A non-numeric stored speed makes Integer.valueOf throw NumberFormatException
        // before any widget is handled.
        boolean autoScroll = CleanWidgetSettings.getAutoScroll_lesslarge(context);
        int autoScrollSpeed = Integer.valueOf(CleanWidgetSettings.getAutoScrollSpeedPref_lesslarge(context));

        // Shared "prefs" file; the key "feedNb" plus the id holds the widget's feed count, read as
        // 0 when missing.
        final SharedPreferences settings = context.getSharedPreferences("prefs", 0);


        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            Log.i("TESTALARMS","SETTING ALARMS ON WIDGET LessLarge : " + appWidgetId );
            // Sent for every id regardless of feeds; a cancelled PendingIntent is only logged.
            PendingIntent updatepending = makeControlPendingIntent(context, "firstupdate", appWidgetId);
            try
            {
                updatepending.send();
            }
            catch (PendingIntent.CanceledException e){e.printStackTrace();}

            int feednb = settings.getInt("feedNb" + appWidgetId, 0);
            // Widgets with no feeds are left alone, neither armed nor cancelled. count grows only
            // for widgets with feeds: ids 8, 9, 10 with 9 empty give 8 count 0 and 10 count 1, so
            // 10 starts 2 s later.
            if(feednb>0)
            {
                if(autoScroll)
                    setScrollAlarm(context,appWidgetId,autoScrollSpeed,count);
                else        //will cancel the alarms if autoscroll not enabled for this widget
                    setScrollAlarm(context, appWidgetId,-1,0);
                count ++;// used to spread the alarms overtime
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
}

    @Override
    public void onReceive(Context context, Intent intent) {

        // Remains 0 without extras; with extras but no id, getInt returns INVALID_APPWIDGET_ID,
        // which equals 0, so neither case reaches the per-widget branch.
        int mAppWidgetId = 0;
        Bundle extras = intent.getExtras();
        if (extras != null)
            mAppWidgetId   = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        Log.i("CLEANWIDGET","PROVIDER ---> RECEIVED with widgetID : "+mAppWidgetId + " and actiion =" + intent.getAction());

        if (intent.getAction().equals(CUSTOM_UPDATE))  {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            // "appWidgetIds" is the key behind AppWidgetManager.EXTRA_APPWIDGET_IDS, which
            // MainTabLessLarge and WidgetUtils fill. Each id is updated.
            int[] tmp = extras.getIntArray("appWidgetIds");
            if(tmp.length>0)
            {
                int[] widgetIds=tmp;
                if(widgetIds!=null)
                {
                    Log.i("CLEANWIDGET","----------- PROVIDER ---> RECEIVED BROADCAST with widgetid = "+widgetIds[0]);
                    // Calling onUpdate directly limits the refresh and alarm re-arming to the ids
                    // carried by the broadcast, using the current settings.
                    this.onUpdate(context,widgetManager,widgetIds);
                }
            }
        }
        // a removed widget is only cleaned up (onDeleted), not drawn again
        else if(mAppWidgetId!=0 && !AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())){
            // Any other broadcast with one nonzero widget id triggers a single immediate
            // "firstupdate" for that widget.
            PendingIntent updatepending = makeControlPendingIntent(context, "firstupdate", mAppWidgetId);
            try
            {
                updatepending.send();
            }
            catch (PendingIntent.CanceledException e){e.printStackTrace();}
        }
        // super.onReceive routes the standard widget actions to onUpdate, onDeleted, onEnabled and
        // onDisabled, so platform updates and deletions still reach this class.
        super.onReceive(context, intent);
    }




    @Override
    public void onDisabled(Context context) {
        Log.i("CLEANWIDGET","PROVIDER ---> DISABLED");
        //  - when last widget is deleted
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        Log.i("CLEANWIDGET","PROVIDER ---> ENABLED");
        //when the first widget is created
        super.onEnabled(context);
    }

     @Override
    public void onDeleted(Context context, int[] appWidgetIds){

         Log.i("CLEANWIDGET","PROVIDER ---> DELETED");
         // Per id, the scroll alarm is cancelled first and then all of that widget's preferences
         // are deleted, so each widget in a batch is cleared.
         for(int appWidgetId : appWidgetIds)
         {
             setScrollAlarm(context,appWidgetId,-1,0);
             WidgetUtils.deleteAllPrefForWidget(context,appWidgetId);
         }
         super.onDeleted(context, appWidgetIds);
     }

    //--------------- pending intent on the service ----------------
    public static PendingIntent makeControlPendingIntent(Context context, String command,
                                                         int appWidgetId) {
        Intent active = new Intent(context,CleanWidgetsServiceLessLarge.class);
        active.setAction(command);
        active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Action plus data URI keep the intent distinct per command and widget: "firstupdate" for
        // widget 7 gives the fragment "firstupdate7" with "7" appended as a path segment. Extras
        // do not take part in PendingIntent matching, so this URI separates widgets, and
        // FLAG_UPDATE_CURRENT just replaces a match's extras.
        Uri data = Uri.withAppendedPath(Uri.parse("cleanwidgets://widgetlesslarge/id/#"+command+appWidgetId),
                String.valueOf(appWidgetId));
        active.setData(data);
        return(PendingIntent.getService(context, appWidgetId, active, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void setScrollAlarm(Context context,int widgetId,int updateRate,int count){
        // Built the same way on every call, so cancel finds the alarm armed earlier for this
        // widget.
        PendingIntent newPending= makeControlPendingIntent(context,"plus",widgetId);
        AlarmManager alarms=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME alarms do not wake the device, and the system may shift inexact
        // repeats. The first tick is one period plus 2000 ms per count: rate 3000 and count 1
        // gives now+5000 ms, then about every 3000 ms. A negative rate cancels.
        if(updateRate>=0)
            alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + updateRate + (count) * 2000,updateRate, newPending);
        else        //in this case, will cancel the alarm
            alarms.cancel(newPending);
    }

    //return a pending intent that launches the configuration activity
    public static PendingIntent makeConfigPendingIntent(Context context,int widgetId)
    {
        PendingIntent configpending= null;
        try
        {
            // Using a separate URI per widget keeps each widget's config click bound to its own id
            // extra. On any exception the method returns null.
            Intent configIntent = new Intent(context,MainTabLessLarge.class);
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            Uri data = Uri.withAppendedPath(Uri.parse("cleanwidgets://widgetlesslarge/id/#config"+widgetId),
                    String.valueOf(widgetId));
            configIntent.setData(data);
            configpending = PendingIntent.getActivity(context, widgetId , configIntent,  PendingIntent.FLAG_UPDATE_CURRENT);

        }
        catch (Exception  e )
        {e.printStackTrace();}



        return configpending;
    }
}
