/*
 * Receives widget broadcasts, asks CleanWidgetsService to redraw widgets, and keeps one repeating
 * scroll alarm per widget. onUpdate sends each widget a "firstupdate" command. For widgets whose
 * feedNb<id> count in the "prefs" file is above zero, it then starts or cancels the "plus" alarm
 * according to the shared auto-scroll settings. onReceive handles the manual CUSTOM_UPDATE
 * broadcast by re-running onUpdate, sends "firstupdate" for other broadcasts that name one widget,
 * then lets the base class dispatch the standard widget callbacks. onDeleted cancels the widget's
 * alarm and drops its stored preferences. Every command reaches the service through
 * makeControlPendingIntent, whose data URI keeps each command and widget pair distinct.
 */
package com.jv.minimalreader;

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

import com.jv.minimalreader.app.widgetutils.WidgetUtils;

public class CleanWidgetsProvider extends AppWidgetProvider {

	public static final String CUSTOM_UPDATE = "com.jv.minimalreader.APPWIDGET_MANUAL_UPDATE";
	public static final int UPDATE_RATE = 3600000; // 1h

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		final int N = appWidgetIds.length;
		Log.i("CLEANWIDGET", "#### On Update PROVIDER ---> " + N);

		// Settings come from the unsuffixed getters, so every widget updated here gets the same
		// auto-scroll choice and speed.
		int refreshRate = Integer.parseInt(CleanWidgetSettings.getRefreshRate(context));
		boolean autoScroll = CleanWidgetSettings.getAutoScroll(context);
		// Integer.valueOf throws NumberFormatException if the stored speed is not a number.
		int autoScrollSpeed = Integer.valueOf(CleanWidgetSettings.getAutoScrollSpeedPref(context)); 

		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

		// Counts widgets with feeds handled so far, and each later one starts 2 s later. For
		// example, with speed 5000 the third such widget gets alarmsSet 2 and first fires 5000 +
		// 2*2000 = 9000 ms from now.
		int alarmsSet = 0;
		for (int i=0; i<N; i++)
		{
			Log.i("TESTALARMS", "SETTING ALARMS ON WIDGET : "+  appWidgetIds[i]);
			PendingIntent updatepending = makeControlPendingIntent(context, "firstupdate", appWidgetIds[i]);
			try {
				// Fires the command immediately; a cancelled PendingIntent is only logged.
				updatepending.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}

			// Read from the same "prefs" file named by Constants.PREF_FILE; a widget with no
			// stored count, or 0, keeps whatever alarm it had.
			int feedNb = prefs.getInt("feedNb"+appWidgetIds[i], 0);
			if (feedNb > 0) {
				if (autoScroll) 
					setScrollAlarm(context, appWidgetIds[i], autoScrollSpeed, alarmsSet);    
				else {
					// A negative rate makes setScrollAlarm cancel the alarm instead of scheduling
					// one.
					setScrollAlarm(context, appWidgetIds[i], -1, 0);
				}
				// Incremented in both branches, so the stagger counts every widget with feeds, not
				// only those given an alarm.
				alarmsSet++;
			} 
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("CLEANWIDGET", "PROVIDER ---> RECEIVED");

		int widgetId = 0; 
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// INVALID_APPWIDGET_ID is 0, the same as the starting value, so a missing id and
			// missing extras both fail the widgetId != 0 test below.
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		Log.i("CLEANWIDGET", "----------- PROVIDER ---> ACTION RECCEIVED " +intent.getAction() + " " + widgetId);

		// check if user wants to refresh any registered widget
		if (intent.getAction().equals(CUSTOM_UPDATE)) {
			// Expects the broadcast to carry an int array under "appWidgetIds"; an empty array
			// triggers nothing.
			int[] tmp = extras.getIntArray("appWidgetIds");
			if (tmp.length > 0) {
				AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
				// each widget id is refreshed
				int[] widgetIds = tmp;

				if (widgetIds != null) {
					Log.i("CLEANWIDGET", "----------- PROVIDER ---> RECEIVED BROADCAST with widgetid = " + widgetIds[0]);
					// Called directly, so the redraw and alarm reset happen without a system
					// update broadcast.
					onUpdate(context, widgetManager, widgetIds);
				}
			}
		} else {
			// a removed widget is only cleaned up (onDeleted), not drawn again
			if (widgetId != 0 && !AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())){
				PendingIntent updatepending = makeControlPendingIntent(context, "firstupdate", widgetId);
				try {
					updatepending.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			}
		}
		// AppWidgetProvider.onReceive dispatches the standard widget actions, such as update and
		// deleted, to onUpdate and onDeleted.
		super.onReceive(context, intent);
	}

	@Override
	public void onDisabled(Context context) {
		Log.i("CLEANWIDGET", "PROVIDER ---> DISABLED");
		super.onDisabled(context);
	}


	@Override
	public void onEnabled(Context context) {

		Log.i("CLEANWIDGET", "PROVIDER ---> ENABLED");
		super.onEnabled(context);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {

		Log.i("CLEANWIDGET", "PROVIDER ---> DELETED");
		for(int appWidgetId :appWidgetIds)
		{			
			// Cancels with the same command and widget id, so the PendingIntent matches the one
			// setScrollAlarm scheduled.
			setScrollAlarm(context, appWidgetId, -1, 0);
			WidgetUtils.deleteAllPrefForWidget(context, appWidgetId);

		}

		super.onDeleted(context, appWidgetIds);
	}

	public static PendingIntent makeControlPendingIntent(Context context, String command, int appWidgetId) {
		// Targets the service, not this receiver; the command travels as the intent action.
		Intent active = new Intent(context, CleanWidgetsService.class);
		active.setAction(command);
		active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// this Uri data is to have the PendingIntent unique, to avoid intent caching
		Uri data = Uri.withAppendedPath(
				Uri.parse("cleanwidgets://widget/id/#"+command+appWidgetId), 
				String.valueOf(appWidgetId));
		// PendingIntents whose intents differ only in extras count as the same, so this data URI
		// keeps "plus" and "firstupdate" for one widget apart even though both use the widget id
		// as request code.
		active.setData(data);
		// FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras with these.
		return(PendingIntent.getService(context, appWidgetId, active, PendingIntent.FLAG_UPDATE_CURRENT)); 
	}

	public static void setScrollAlarm(Context context, int appWidgetId, int updateRate, int alarmsSet) {
		PendingIntent newPending = makeControlPendingIntent(context, "plus", appWidgetId); 
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// updateRate is both the first delay and the repeat period in milliseconds; any negative
		// value cancels instead.
		if (updateRate >= 0) {
			// ELAPSED_REALTIME counts time since boot but does not wake a sleeping device, and
			// inexact repeating lets the system shift deliveries.
			alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+ updateRate + (alarmsSet*2000), updateRate, newPending);
		} else {
			// Cancels only the alarm whose PendingIntent matches this command and widget id.
			alarms.cancel(newPending);
		}
	}

	public static PendingIntent makeConfigPendingIntent(Context context, int appWidgetId) {
		PendingIntent pendingIntent = null;
		try {
			Intent active = new Intent(context, MainTab.class);
			active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// this Uri data is to have the PendingIntent unique, to avoid intent caching
			Uri data = Uri.withAppendedPath(
					Uri.parse("cleanwidgets://widget/id/#config"+appWidgetId), 
					String.valueOf(appWidgetId));
			active.setData(data);
			// Opens MainTab for this widget; any exception is printed and null is returned, so
			// callers may receive null.
			pendingIntent = PendingIntent.getActivity(context, appWidgetId, active, PendingIntent.FLAG_UPDATE_CURRENT);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return pendingIntent;
		
	}

}
