/*
 * Drives the medium widget by sending commands to CleanWidgetsServiceMedium instead of drawing
 * views itself. On each update it sends a "firstupdate" command for every widget at once. For each
 * widget with at least one stored feed it also sets a repeating "plus" alarm, or cancels that
 * alarm when auto-scroll is off. onReceive turns the CUSTOM_UPDATE broadcast from MainTabMedium
 * into an onUpdate call. Other broadcasts that carry one valid widget id, except deletions, get an
 * immediate "firstupdate". onDeleted cancels the alarm and clears that widget's preferences.
 */
package com.jv.minimalreader.medium;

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

public class CleanWidgetsProviderMedium extends AppWidgetProvider{

	public static final String CUSTOM_UPDATE = "com.jv.minimalreader.APPWIDGET_MANUAL_UPDATE_MEDIUM";

	/**
	 * 3600 * 1000 = 3,600,000 ms, one hour.
	 */
	public static final int UPDATE_RATE = 3600*1000;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		Log.i("CLEANWIDGET", "#### On Update PROVIDER MEDIUM ---> " + N);
		int count=0;
		Integer.parseInt(CleanWidgetSettings.getRefreshRate_medium(context));
		boolean scrollenabled = CleanWidgetSettings.getAutoScroll_medium(context);
		// This value is used below as the alarm interval in milliseconds, so the stored speed
		// string must parse as an int or Integer.valueOf throws.
		int scrollspeed = Integer.valueOf(CleanWidgetSettings.getAutoScrollSpeedPref_medium(context));
		// The same "prefs" file that MainTabMedium writes; per-widget keys are the key name
		// followed by the widget id, e.g. "feedNb7".
		SharedPreferences settings = context.getSharedPreferences("prefs", 0);
		for (int i=0; i<N; i++) {
			Log.i("TESTALARMS", "SETTING ALARMS ON WIDGET MEDIUM : " + appWidgetIds[i]);
			// Sent for every widget, including those with no feeds; only the alarm below depends
			// on the feed count.
			PendingIntent updatepending = makeControlPendingIntent(context,"firstupdate",appWidgetIds[i]);
			try {
				updatepending.send();

			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
			int feednb = settings.getInt("feedNb"+appWidgetIds[i],0); 
			if(feednb > 0){
				//Do not set alarms if no feeds
				if(scrollenabled){
					// count staggers the first trigger: the k-th widget with feeds starts after
					// rate + k*2000 ms, so at rate 5000 the first fires at 5 s and the second at 7
					// s.
					setScrollAlarm(context,appWidgetIds[i],scrollspeed,count);
				}else{
					// A negative rate makes setScrollAlarm cancel rather than schedule.
					setScrollAlarm(context,appWidgetIds[i],-1,0);
				}
				// Only widgets that got an alarm advance the stagger counter.
				count = count + 1;
			}
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("CLEANWIDGET", "PROVIDER ---> RECEIVED");
		Bundle extras = intent.getExtras();
		int mAppWidgetId = 0;
		if(extras != null) {
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID, 
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		Log.i("CLEANWIDGET", "----------- PROVIDER ---> ACTION RECCEIVED "+intent.getAction() + " " +mAppWidgetId);
		// A manual update carries an id array: each widget in it is redrawn.
		if (intent.getAction().equals(CUSTOM_UPDATE)) {
			int[] tmp = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			if(tmp.length >  0){
				AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
				int[] widgetIds = tmp;
				if (widgetIds != null) {
					Log.i("CLEANWIDGET", "----------- PROVIDER ---> RECEIVED BROADCAST with widgetid = " + widgetIds[0]);
					// Calls this provider's own onUpdate, so the listed widgets are redrawn and
					// their alarms re-armed with the current settings.
					onUpdate(context,widgetManager,widgetIds);
				}
			}
		}else
			if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID
					&& !AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction()))
			{
				// mAppWidgetId stays 0 without extras. 0 equals INVALID_APPWIDGET_ID, so such
				// broadcasts skip this branch, as does a removed widget's, which is only cleaned
				// up (onDeleted).
				PendingIntent updatepending = makeControlPendingIntent(context,"firstupdate",mAppWidgetId);
				try {
					updatepending.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			}
		// The base class dispatches the standard widget actions to onUpdate, onDeleted, onEnabled
		// and onDisabled.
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
		for (int id : appWidgetIds) {
			//just kill off the autoscroll alarm for widget
			setScrollAlarm(context, id, -1, 0);
			//delete all preferences about widget
			WidgetUtils.deleteAllPrefForWidget(context,id);
		}
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Both the request code and the data Uri embed the widget id, and the Uri also embeds the
	 * command. Intents for different commands or widgets therefore never compare equal.
	 * FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras.
	 */
	public static PendingIntent makeControlPendingIntent(Context context, String command, int appWidgetId) {        
		//Create an intent sending the given command to the widget service
		Intent active = new Intent(context, CleanWidgetsServiceMedium.class);
		active.setAction(command);
		active.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		Uri data = Uri.withAppendedPath(Uri.parse("cleanwidgets://widgetmedium/id/#" + command + appWidgetId), String.valueOf(appWidgetId));
		active.setData(data);
		PendingIntent actionPendingIntent = PendingIntent.getService(context, appWidgetId, active, PendingIntent.FLAG_UPDATE_CURRENT);
		return actionPendingIntent;
	}

	/**
	 * Passing rate < 0 cancels. The cancel works because makeControlPendingIntent rebuilds an
	 * equal "plus" intent for the same id. The ELAPSED_REALTIME alarm does not wake the device,
	 * and setInexactRepeating lets the system shift the trigger times.
	 */
	public static void setScrollAlarm(Context context, int appWidgetId,int rate, int countFeed)
	{
		PendingIntent alarmIntent = makeControlPendingIntent(context,"plus",appWidgetId);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
		if(rate >= 0){
			am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + rate + countFeed*2000, rate, alarmIntent);
		}else{
			am.cancel(alarmIntent);
		}
	}

	/**
	 * Returns null if building the intent throws, so callers get no click action in that case.
	 */
	public static PendingIntent makeConfigPendingIntent(Context context,int appWidgetId) {        
		//Configuration item clicked. Create an intent to open the configure activity
		PendingIntent actionPendingIntent = null;
		try{
			Intent active = new Intent(context, MainTabMedium.class);
			active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
			Uri data = Uri.withAppendedPath(Uri.parse("cleanwidgets://widgetmedium/id/#config" + appWidgetId), String.valueOf(appWidgetId));
			active.setData(data);
			actionPendingIntent = PendingIntent.getActivity(context, appWidgetId, active, PendingIntent.FLAG_UPDATE_CURRENT);
		}catch(Exception e){
			e.printStackTrace();
		}
		return actionPendingIntent;
	}

}
