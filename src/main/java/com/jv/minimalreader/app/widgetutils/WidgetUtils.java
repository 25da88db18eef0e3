/*
 * Asks every kind of home-screen widget in the app to refresh by sending implicit broadcasts whose
 * actions name the widget family. refreshWidgets works on a new thread. It first targets the
 * scrollable widget and falls back to the new-scroll widget only when no scrollable instances
 * exist, then runs the four size-specific refreshers. Each broadcast carries all instance ids of
 * its provider plus the first id as the single-id extra, and nothing is sent for a provider with
 * no instances. Two further helpers remove a widget's stored feed preferences and build the
 * pending intent that opens the app.
 */
package com.jv.minimalreader.app.widgetutils;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.jv.minimalreader.CleanWidgetsProvider;
import com.jv.minimalreader.app.HostActivity;
import com.jv.minimalreader.large.CleanWidgetsProviderLarge;
import com.jv.minimalreader.lesslarge.CleanWidgetsProviderLessLarge;
import com.jv.minimalreader.medium.CleanWidgetsProviderMedium;
import com.jv.minimalreader.newscroll.NewScrollWidgetProvider;
import com.jv.minimalreader.scrollable.AppWidget;

public class WidgetUtils {

	public static final String TAG = "WidgetUtils";
	// refresh all widgets

	public static void refreshWidgets(final Context context) {

		// The lookups and broadcasts run off the caller's thread, so refreshWidgets returns at
		// once and signals no completion.
		Thread refreshWidgetThread = new Thread() {
			public void run() {

				ComponentName thisWidget;
				AppWidgetManager widgetManager = AppWidgetManager
						.getInstance(context);
				Intent update = new Intent();

				thisWidget = new ComponentName(context, AppWidget.class);

				int[] allWidgetIds = widgetManager.getAppWidgetIds(thisWidget);

				/*
				 * as it's a refresh for everybody, we consider only scroll
				 * widget in case it would exist and pass its id
				 */

				if (allWidgetIds.length > 0) {

					// Both the full id array and, separately, the first id are sent so receivers
					// reading either extra find a widget.
					update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
							allWidgetIds);

					update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
							allWidgetIds[0]);

					update.setAction("com.jv.minimalreader.APPWIDGET_MANUAL_UPDATE_SCROLLABLE_NORMAL");

				} else {

					// If no AppWidget
					ComponentName newScrollWidget;
					// The new-scroll widget is only tried when there are no AppWidget instances,
					// so at most one of the two scrollable families is refreshed per call.
					newScrollWidget = new ComponentName(context,
							NewScrollWidgetProvider.class);

					allWidgetIds = widgetManager
							.getAppWidgetIds(newScrollWidget);

					if (allWidgetIds.length > 0) {

						update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
								allWidgetIds);

						update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
								allWidgetIds[0]);

						update.setAction("com.jv.minimalreader.APPWIDGET_MANUAL_UPDATE_NEWSCROLLABLE_NORMAL");

					}
				}

				// allWidgetIds now holds whichever lookup ran last. When both are empty the intent
				// has no action and is not sent.
				if (allWidgetIds.length > 0) {
					context.sendBroadcast(update);
					Log.i(TAG,
							"----------- SENT UPDATE BROADCAST SCROLLABLE ---> widgetids.length = "
									+ allWidgetIds.length
									+ " and widgetdi[0] = " + allWidgetIds[0]);
				}
				// The size-specific refreshes run whether or not a scrollable broadcast was sent.
				refresh4x1Widgets(context, widgetManager);
				refresh4x2Widgets(context, widgetManager);
				refresh4x3Widgets(context, widgetManager);
				refresh4x4Widgets(context, widgetManager);

			}
		};
		refreshWidgetThread.start();

	}

	/**
	 * This and the next three methods share one pattern: look up the provider's instances and, if
	 * any exist, broadcast the provider's manual update action with all ids and the first id. They
	 * run on whatever thread calls them.
	 */
	public static void refresh4x1Widgets(final Context context,
			AppWidgetManager widgetManager) {

		ComponentName thisWidget;
		Intent update = new Intent();

		thisWidget = new ComponentName(context, CleanWidgetsProvider.class);

		int[] allWidgetIds = widgetManager.getAppWidgetIds(thisWidget);
		if (allWidgetIds.length > 0) {

			update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);

			update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					allWidgetIds[0]);

			update.setAction("com.jv.minimalreader.APPWIDGET_MANUAL_UPDATE");

			context.sendBroadcast(update);

		}

	}

	public static void refresh4x2Widgets(final Context context,
			AppWidgetManager widgetManager) {

		ComponentName thisWidget;
		Intent update = new Intent();

		thisWidget = new ComponentName(context,
				CleanWidgetsProviderMedium.class);

		int[] allWidgetIds = widgetManager.getAppWidgetIds(thisWidget);
		if (allWidgetIds.length > 0) {

			update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);

			update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					allWidgetIds[0]);

			update.setAction("com.jv.minimalreader.APPWIDGET_MANUAL_UPDATE_MEDIUM");

			context.sendBroadcast(update);

		}

	}

	public static void refresh4x3Widgets(final Context context,
			AppWidgetManager widgetManager) {

		ComponentName thisWidget;
		Intent update = new Intent();

		thisWidget = new ComponentName(context,
				CleanWidgetsProviderLessLarge.class);

		int[] allWidgetIds = widgetManager.getAppWidgetIds(thisWidget);
		if (allWidgetIds.length > 0) {

			update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);

			update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					allWidgetIds[0]);

			update.setAction("com.jv.minimalreader.APPWIDGET_MANUAL_UPDATE_LESSLARGE");

			context.sendBroadcast(update);

		}

	}

	public static void refresh4x4Widgets(final Context context,
			AppWidgetManager widgetManager) {

		ComponentName thisWidget;
		Intent update = new Intent();

		thisWidget = new ComponentName(context,
				CleanWidgetsProviderLarge.class);

		int[] allWidgetIds = widgetManager.getAppWidgetIds(thisWidget);
		if (allWidgetIds.length > 0) {

			update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);

			update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					allWidgetIds[0]);

			update.setAction("com.jv.minimalreader.APPWIDGET_MANUAL_UPDATE_LARGE");

			context.sendBroadcast(update);

		}

	}

	// delete all pref stored for a widget
	public static void deleteAllPrefForWidget(Context context, int appWidgetId) {

		SharedPreferences prefs = context.getSharedPreferences("prefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();

		// Feeds are stored under keys built from the 1-based index followed by the widget id, so
		// with feedNb23 = 2 the keys removed are feed123, feedsource123, feed223 and
		// feedsource223.
		int numberOfRSSSources = prefs.getInt("feedNb" + appWidgetId, 0);
		// When the count is missing or 0 nothing is removed or committed, even if feed keys for
		// this widget exist.
		if (numberOfRSSSources > 0) {
			for (int i = 1; i <= numberOfRSSSources; i++) {
				edit.remove("feed" + i + appWidgetId);
				edit.remove("feedsource" + i + appWidgetId);
			}
			edit.remove("feedNb" + appWidgetId);
			// commit writes synchronously on the calling thread.
			edit.commit();

		}

	}

	// Making pending intent

	public static PendingIntent makeAppPendingIntent(final Context context,
			final int appWidgetId) {

		// null is returned if building the intent throws, so callers must handle a missing pending
		// intent.
		PendingIntent pendingIntentOpenApp = null;

		try {
			// Making an intent to intercept everything on widget to start the
			// app:
			Intent active = new Intent(context, HostActivity.class);

			// Data that contains the widget id makes each widget's intent unequal under
			// Intent.filterEquals. Together with the per-widget request code, this keeps
			// FLAG_UPDATE_CURRENT from replacing another widget's pending intent.
			Uri data = Uri
					.withAppendedPath(

							Uri.parse("cleanwidgets://widgetscrollable/id/#"
									+ "app" + appWidgetId),

					String.valueOf(appWidgetId));

			active.setData(data);

			pendingIntentOpenApp = PendingIntent.getActivity(context,
					appWidgetId, active, PendingIntent.FLAG_UPDATE_CURRENT);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return pendingIntentOpenApp;
	}

}
