package com.jv.minimalreader.stack;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import com.jv.minimalreader.CleanWidgetSettings;
import com.jv.minimalreader.R;
import com.jv.minimalreader.db.CleanDBAdapter;
import com.jv.minimalreader.readerpager.ReaderPagerActivity;
import com.jv.minimalreader.scrollable.AppWidgetService;
import com.jv.minimalreader.scrollable.DataProvider;
import com.jv.minimalreader.scrollable.DataProviderObserver;

/**
 * Provider for the stack widget. Each widget is bound to StackWidgetService for its items, and the
 * manual update broadcast sent by MainTabStack is handled here.
 */
public class StackWidgetProvider extends AppWidgetProvider {
    public static final String TOAST_ACTION = "com.example.android.stackwidget.TOAST_ACTION";
    public static final String EXTRA_ITEM = "com.example.android.stackwidget.EXTRA_ITEM";
    public static final String CUSTOM_UPDATE = "com.jv.minimalreader.APPWIDGET_MANUAL_UPDATE_STACK";



    private static HandlerThread sWorkerThread;
    private static Handler sWorkerQueue;

    private static DataProviderObserver sDataObserver;

    /**
     * A receiver instance is created for each broadcast. The first one starts the worker thread
     * and its static handler, which the later ones keep.
     */
    public StackWidgetProvider() {
        // Start the worker thread
        if (sWorkerThread == null) {
            sWorkerThread = new HandlerThread("StackWidgetProvider-worker");
            sWorkerThread.start();
            sWorkerQueue = new Handler(sWorkerThread.getLooper());
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.i("CLEANWIDGET", "PROVIDER ---> DELETED");
        // Removes the stored feeds of each deleted widget. A SQLException is logged and the loop
        // moves on to the next id.
        for (int appWidgetId : appWidgetIds)
        {

            CleanDBAdapter mDbHelper = new CleanDBAdapter(context);
            try{
                mDbHelper.open();
                mDbHelper.deleteAllFeedsFromWid(appWidgetId);
            } catch(SQLException e){
                Log.i("CLEANWIDGETS", "SQL Exception, Database is locked or busy");
            } finally {
                mDbHelper.close();
            }


        }

        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

    }

    @Override
    public void onEnabled(Context context)
    {
        // Register for external updates to the data to trigger an update of the widget.  When using content providers, the data is often updated via a background service, or in response to user interaction in the main app.  To ensure that the widget always reflects the current state of the data, we must listen for changes and update ourselves accordingly.
        final ContentResolver r = context.getContentResolver();

        // The observer is static and registered once per process. Later onEnabled calls keep the
        // first one, whose handler is the worker queue current at that time.
        if(sDataObserver == null){
        final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        final ComponentName cn = new ComponentName(context, StackWidgetProvider.class);
        sDataObserver = new DataProviderObserver(mgr, cn, sWorkerQueue);
            // Passing true also reports changes to URIs below CONTENT_URI.
            r.registerContentObserver(DataProvider.CONTENT_URI, true, sDataObserver);
        }        }

    @Override
    public void onReceive(Context context, Intent intent) {

        final AppWidgetManager mgr = AppWidgetManager.getInstance(context);

        // Manual update from MainTabStack's OK button. Only that widget's views are rebuilt, but
        // every stack widget of this provider is told to reload its data.
        if(intent.getAction().equals(CUSTOM_UPDATE)){
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            final ComponentName cn = new ComponentName(context, StackWidgetProvider.class);


            RemoteViews rv = buildWidget(context, mgr, appWidgetId, false);
            mgr.updateAppWidget(appWidgetId, rv);
            setAlarm(context, appWidgetId, Integer.parseInt(CleanWidgetSettings.getRefreshRate_scrollable(context)));

            mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.stack_view);
        }



        // The base class dispatches the standard widget actions to onUpdate, onDeleted, onEnabled
        // and onDisabled.
        super.onReceive(context,intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){
        for(int i=0; i<appWidgetIds.length;i++){
            RemoteViews rv = buildWidget(context, appWidgetManager, appWidgetIds[i], false);
            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);

        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public RemoteViews buildWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean favsMode) {

        // Here we setup the intent which points to the StackViewService which will
        // provide the views for this collection.
        Intent intent = new Intent(context, StackWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // When intents are compared, the extras are ignored, so we need to embed the extras
        // into the data so that the extras will not be ignored.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        RemoteViews rv = new RemoteViews(context.getPackageName(),
                R.layout.stack_widget_layout);
        rv.setRemoteAdapter(appWidgetId, R.id.stack_view,
                intent);

        // The empty view is displayed when the collection has no items. It should be a sibling of the collection view.
        rv.setEmptyView(R.id.stack_view, R.id.empty_view);

        // Here we setup the a pending intent template. Individuals items of a collection cannot
        // setup their own pending intents, instead, the collection as a whole can setup
        // a pending intent template, and the individual items can set a fillInIntent
        // to create unique before on an item to item basis.
        Intent onClickIntent = new Intent(context, ReaderPagerActivity.class);
        onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The data URI carries the widget id, so each widget's template is a distinct intent even
        // though every one uses request code 0. FLAG_CANCEL_CURRENT replaces a previous one for
        // the same widget.
        onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent onClickPendingIntent = PendingIntent.getActivity(context, 0,
                onClickIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        rv.setPendingIntentTemplate(R.id.stack_view, onClickPendingIntent);

        return rv;
    }



    /**
     * Sets up a repeating alarm that sends the auto refresh command for the widget,
     * or cancels it when the update rate is negative
     * IMPORTANT: requestCode MUST be unique, otherwise, only the first one created is updated....
     * @param context the application context
     * @param widgetId the exact current widgetID
     * @param updateRate the update rate in milliseconds selected
     */
    public static void setAlarm(Context context, int widgetId, int updateRate){
        setAlarm(context, makeControlPendingIntent(context, "refreshauto", widgetId), updateRate);
    }

    /** The same for the auto refresh command of any collection widget, which newPending sends. */
    public static void setAlarm(Context context, PendingIntent newPending, int updateRate){
        AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Log.i("ALARM", "------------ Just set the following alarm : "+(updateRate));
        // A rate of 0 or more repeats at that interval and first fires one interval from now,
        // waking the device; e.g. 900000 ms fires every 15 minutes. A negative rate cancels the
        // alarm matched by the same control pending intent.
        if(updateRate >= 0){
            alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (updateRate), (updateRate), newPending);
        } else {
            alarms.cancel(newPending);
        }
    }

    /**
     * Builds the intent to go to the current widget's configuration activity
     * @param context the application context
     * @param appWidgetId the exact current widgetID
     * @return the pending intent to the config activity, or null if it could not be built
     */
    public static PendingIntent makeConfigPendingIntent(Context context, int appWidgetId) {
        PendingIntent configPArg=null;
        try {
            Intent active = new Intent(context, MainTabStack.class);
            active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            active.putExtra("com.jv.minimalreader.scrolltype", "new_scroll_type");

            // The widget id appears in the URI and is also the request code, so each widget gets
            // its own pending intent. Otherwise FLAG_UPDATE_CURRENT would overwrite another
            // widget's extras.
            Uri data = Uri.withAppendedPath(Uri.parse("cleanwidgets://widgetscrollable/id/#config"+appWidgetId),
                    String.valueOf(appWidgetId));
            active.setData(data);
            configPArg = PendingIntent.getActivity(context, appWidgetId, active,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception e) {
            // On any failure the method returns null, so callers must handle a missing config
            // intent.
            e.printStackTrace();
        }
        return configPArg;
    }


    /**
     * Builds a pending intent sending the given command to the AppWidgetService
     * - By giving an unique action name we can create as many different buttons as desired to match as many intents
     * - By giving a unique URI to every pending intent, we can make as many of them as desired
     * - PendingIntent.FLAG_UPDATE_CURRENT must be used to have each data update the extra Bundle
     * @param context the application context
     * @param command the action command necessary
     * @param appWidgetId the exact current widgetID
     * @return the pending intent necessary
     */
    public static PendingIntent makeControlPendingIntent(Context context, String command, int appWidgetId) {

        Intent active = new Intent(context, AppWidgetService.class);
        active.setAction(command);
        active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        active.putExtra("com.jv.minimalreader.scrolltype", "stack_type");

        /* Make a flexible cleanwidgets URI*/
        Uri data = Uri.withAppendedPath(Uri.parse("cleanwidgets://widgetnewscroll/id/#"+command+appWidgetId),
                String.valueOf(appWidgetId));
        active.setData(data);
        // The request code is the widget id. The same command for the same widget always resolves
        // to the same pending intent, which lets setAlarm cancel it.
        return PendingIntent.getService(context, appWidgetId, active, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
