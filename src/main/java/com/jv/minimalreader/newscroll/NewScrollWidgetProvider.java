/*
 * Drives the newer scrollable list widget. buildWidget assembles one RemoteViews per widget. Its
 * list is filled through NewScrollWidgetService, and it sets header theme, icon colours, unread
 * counter and button visibility. Each button sends a command PendingIntent to AppWidgetService.
 * The three custom update actions rebuild one widget in the stored favourites mode, re-arm its
 * refresh alarm and tell every list of this provider to reload. A static worker thread and one
 * content observer on DataProvider.CONTENT_URI are created once per process and shared by all
 * provider instances.
 */
package com.jv.minimalreader.newscroll;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.jv.minimalreader.CleanWidgetDisplay;
import com.jv.minimalreader.CleanWidgetSettings;
import com.jv.minimalreader.R;
import com.jv.minimalreader.app.style.StyleUtils;
import com.jv.minimalreader.app.widgetutils.WidgetUtils;
import com.jv.minimalreader.db.CleanDBHelper;
import com.jv.minimalreader.readerpager.ReaderPagerActivity;
import com.jv.minimalreader.scrollable.AppWidgetService;
import com.jv.minimalreader.scrollable.DataProvider;
import com.jv.minimalreader.scrollable.DataProviderObserver;
import com.jv.minimalreader.scrollable.MainTabScrollable;
import com.jv.minimalreader.stack.StackWidgetProvider;

public class NewScrollWidgetProvider extends AppWidgetProvider {

	/**
	 * Static so they outlive the per-broadcast provider objects; they are never reset in the shown
	 * code.
	 */
	private static HandlerThread sWorkerThread;
	private static Handler sWorkerQueue;
	private static DataProviderObserver sDataObserver;

	public static final String CUSTOM_UPDATE = "com.jv.minimalreader.APPWIDGET_MANUAL_UPDATE_NEWSCROLLABLE";
	public static final String CUSTOM_UPDATE_FAVS = "com.jv.minimalreader.APPWIDGET_MANUAL_UPDATE_NEWSCROLLABLE_FAVS";
	public static final String CUSTOM_UPDATE_NORMAL = "com.jv.minimalreader.APPWIDGET_MANUAL_UPDATE_NEWSCROLLABLE_NORMAL";


	/**
	 * This runs each time the provider is created, for every broadcast. The first one starts the
	 * worker thread and its static handler, which the later ones keep.
	 */
	public NewScrollWidgetProvider() {
		// Start the worker thread
		if (sWorkerThread == null) {
			sWorkerThread = new HandlerThread("WeatherWidgetProvider-worker");
			sWorkerThread.start();
			sWorkerQueue = new Handler(sWorkerThread.getLooper());
		}
	}

	@Override
	public void onEnabled(Context context) {
		final ContentResolver r = context.getContentResolver();
		// The null check registers the observer once per process. It is given the worker handler,
		// and the true flag also reports changes to descendant URIs.
		if (sDataObserver == null) {
			final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			final ComponentName cn = new ComponentName(context, NewScrollWidgetProvider.class);
			sDataObserver = new DataProviderObserver(mgr, cn, sWorkerQueue);
			r.registerContentObserver(DataProvider.CONTENT_URI, true, sDataObserver);
		}
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		final String action = intent.getAction();
		if (action.equals(CUSTOM_UPDATE) || action.equals(CUSTOM_UPDATE_NORMAL) || action.equals(CUSTOM_UPDATE_FAVS)) {
			// getInt without a default yields 0 when the extra is absent.
			final int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID);
			final AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
			final ComponentName cn = new ComponentName(ctx, NewScrollWidgetProvider.class);
			// The heart follows the mode the list shows: AppWidgetService stores it before each
			// of these actions, and a refresh or mark-all-read keeps it.
			boolean allfeeds = ctx.getSharedPreferences("prefs", 0).getBoolean(AppWidgetService.FAV_MODE_PREF, false);
			RemoteViews rv = buildWidget(ctx, mgr, appWidgetId,allfeeds);
			mgr.updateAppWidget(appWidgetId, rv);
			// Re-arms the periodic REFRESH_AUTO command for this widget. The refresh-rate setting
			// is parsed as an int and passed to StackWidgetProvider.setAlarm.
			StackWidgetProvider.setAlarm(ctx, makeControlPendingIntent(ctx, AppWidgetService.REFRESH_AUTO, appWidgetId),
					Integer.parseInt(CleanWidgetSettings.getRefreshRate_scrollable(ctx)));
			// Notifies every instance of this provider, not only appWidgetId, so each list's
			// factory reloads its data.
			mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.weather_list);
		}
		super.onReceive(ctx, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int i = 0; i < appWidgetIds.length; ++i) {
			// Standard updates always build in normal mode, so the heart button offers
			// "showfavourites".
			final RemoteViews rv = buildWidget(context, appWidgetManager, appWidgetIds[i],false);
			appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	public RemoteViews buildWidget(Context context,AppWidgetManager appWidgetManager,int appWidgetId,boolean favsMode){
		// Stays 0 for theme 3 and for any theme value outside 0 to 4.
		int imgRessourceId = 0;
		boolean cornerBackground = CleanWidgetDisplay.getCornerBackgroundPref_scrollable(context);
		int theme = Integer.valueOf(CleanWidgetDisplay.getTheme_scrollable(context));
		int headerTheme = Integer.valueOf(CleanWidgetDisplay.getThemeHeader_scrollable(context));
		boolean hideButtons = Boolean.valueOf(CleanWidgetDisplay.getNoButtonsPref_scrollable(context));
		boolean hideCount = Boolean.valueOf(CleanWidgetDisplay.getNoCounterPref_scrollable(context));
		switch (theme) {
		case 0: if (cornerBackground)imgRessourceId = R.drawable.theme_lightglass_square_with_border;else imgRessourceId = R.drawable.theme_lightglass_square;break;
		case 1: if (cornerBackground)imgRessourceId = R.drawable.theme_darkglass_square_with_border;else imgRessourceId = R.drawable.theme_darkglass_square;break;
		case 2: imgRessourceId = R.drawable.ics_dark_bg_clickable;break;
		case 3: imgRessourceId = 0;break;
		case 4: imgRessourceId = R.drawable.glass_clear;break;
		}
		// The same layout is used for every theme; themes only change resources set on it.
		int layoutID = R.layout.newscroll_holo_dark;
		final Intent intent = new Intent(context, NewScrollWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Intent equality ignores extras, so the widget id is copied into the data Uri. Without
		// it, intents for different widgets would match and the collection service could reuse one
		// factory for all of them.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		final RemoteViews rv = new RemoteViews(context.getPackageName(), layoutID);
		rv.setRemoteAdapter(appWidgetId, R.id.weather_list, intent);
		// Set the empty view to be displayed if the collection is empty. It must be a sibling
		// view of the collection view
		rv.setEmptyView(R.id.weather_list, R.id.empty_view);
		//set header properties
		rv.setImageViewResource(R.id.backgroundImg,imgRessourceId);
		rv.setInt(R.id.header, "setBackgroundResource",StyleUtils.setWidgetHeader(headerTheme));
		//set icons colors
		if(theme == 0 && headerTheme > 3){
			//set dark icons
			rv.setImageViewResource(R.id.configImage,R.drawable.abs__ic_menu_moreoverflow_normal_holo_light);
			// Dark icons are used only for theme 0 with a header theme above 3. For example theme
			// 0 with header 5 gets dark icons, while theme 1 with header 5 gets white ones.
			rv.setImageViewResource(R.id.refreshImage,R.drawable.navigation_refresh_dark);
			rv.setImageViewResource(R.id.markAsReadButton,R.drawable.navigation_accept_dark);
			rv.setImageViewResource(R.id.appIcon,R.drawable.icon_widget_dark);
			// ARGB colours: 0xAA gives about two-thirds opacity for the dark grey text, and 0xDD
			// gives a mostly opaque white on the other branch.
			rv.setTextColor(R.id.countText,0xAA333333);
		}else{
			//set white icons
			rv.setImageViewResource(R.id.configImage,R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark);
			rv.setImageViewResource(R.id.refreshImage,R.drawable.navigation_refresh);
			rv.setImageViewResource(R.id.markAsReadButton,R.drawable.navigation_accept);
			rv.setImageViewResource(R.id.appIcon,R.drawable.icon_widget);
			rv.setTextColor(R.id.countText,0xDDFFFFFF);
		}
		// here we define our actions for the ListView intent. It is used to launch an intent with using a template and one of the views in the list as reference
		final Intent onClickIntent = new Intent(context, ReaderPagerActivity.class);
		onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
		// Each list item supplies a fill-in intent that is merged into this template.
		// FLAG_CANCEL_CURRENT replaces any earlier template whose data Uri matches, which here
		// means the same widget id.
		final PendingIntent onClickPendingIntent = PendingIntent.getActivity(context, 0,onClickIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		rv.setPendingIntentTemplate(R.id.weather_list, onClickPendingIntent);
		//Set buttons visible or hidden
		if(hideButtons){
			// INVISIBLE keeps the buttons' space in the header, while GONE removes the app icon's
			// space entirely.
			rv.setViewVisibility(R.id.configImage,View.INVISIBLE);
			rv.setViewVisibility(R.id.refreshImage,View.INVISIBLE);
			rv.setViewVisibility(R.id.markAsReadButton,View.INVISIBLE);
			rv.setViewVisibility(R.id.appIconLayout,View.GONE);
		}else{
			rv.setViewVisibility(R.id.configImage,View.VISIBLE);
			rv.setViewVisibility(R.id.refreshImage,View.VISIBLE);
			rv.setViewVisibility(R.id.markAsReadButton,View.VISIBLE);
			rv.setViewVisibility(R.id.appIconLayout,View.VISIBLE);
		}
		//Set counter invisible, 0 or value
		if(hideCount){
			rv.setViewVisibility(R.id.countText,View.INVISIBLE);
		}else{
			int newcount = CleanDBHelper.getUnreadCount(context,appWidgetId);
			// Queries the database on every build; a count of 0 shows empty text, e.g. 0 gives ""
			// and 12 gives "12".
			rv.setTextViewText(R.id.countText,newcount==0?"":String.valueOf(newcount));
			rv.setViewVisibility(R.id.countText,View.VISIBLE);
		}

		//set on click listeners
		rv.setOnClickPendingIntent(R.id.configButton, makeConfigPendingIntent(context,appWidgetId));
		rv.setOnClickPendingIntent(R.id.refreshButton, makeControlPendingIntent(context,"refresh",appWidgetId));
		// The heart sends "update" in favourites mode and "showfavourites" otherwise, so each
		// press offers the opposite mode.
		if(favsMode)
			rv.setOnClickPendingIntent(R.id.heartButtonLayout, makeControlPendingIntent(context,"update",appWidgetId));
		else
			rv.setOnClickPendingIntent(R.id.heartButtonLayout, makeControlPendingIntent(context,"showfavourites",appWidgetId));
		rv.setOnClickPendingIntent(R.id.markAsReadButtonLayout, makeControlPendingIntent(context,"markallasread",appWidgetId));
		rv.setOnClickPendingIntent(R.id.appIconLayout, WidgetUtils.makeAppPendingIntent(context,appWidgetId));

		return rv;
	}

	/**
	 * Opens MainTabScrollable tagged with the "new_scroll_type" extra; returns null if building
	 * the intent throws.
	 */
	public static PendingIntent makeConfigPendingIntent(Context context,int appWidgetId) {        
		//Configuration item clicked. Create an intent to open the configure activity
		PendingIntent actionPendingIntent = null;
		try{
			Intent active = new Intent(context, MainTabScrollable.class);
			active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
			active.putExtra("com.jv.minimalreader.scrolltype","new_scroll_type");
			Uri data = Uri.withAppendedPath(Uri.parse("cleanwidgets://widgetscrollable/id/#config" + appWidgetId), String.valueOf(appWidgetId));
			active.setData(data);
			actionPendingIntent = PendingIntent.getActivity(context, appWidgetId, active, PendingIntent.FLAG_UPDATE_CURRENT);
		}catch(Exception e){
			e.printStackTrace();
		}
		return actionPendingIntent;
	}

	/**
	 * As in the medium provider, the command and id in the data Uri keep PendingIntents distinct
	 * per button and widget. Here FLAG_CANCEL_CURRENT cancels any matching earlier PendingIntent
	 * and creates a fresh one.
	 */
	public static PendingIntent makeControlPendingIntent(Context context, String command, int appWidgetId) {        
		//Create an intent sending the given command to the widget service
		Intent active = new Intent(context, AppWidgetService.class);
		active.setAction(command);
		active.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		active.putExtra("com.jv.minimalreader.scrolltype","new_scroll_type");
		Uri data = Uri.withAppendedPath(Uri.parse("cleanwidgets://widgetnewscroll/id/#" + command + appWidgetId), String.valueOf(appWidgetId));
		active.setData(data);
		PendingIntent actionPendingIntent = PendingIntent.getService(context, appWidgetId, active, PendingIntent.FLAG_CANCEL_CURRENT);
		return actionPendingIntent;
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.i("CLEANWIDGET", "PROVIDER ---> DELETED");
		for (int id : appWidgetIds) {
			//delete all preferences about widget
			WidgetUtils.deleteAllPrefForWidget(context,id);
		}
		super.onDeleted(context, appWidgetIds);
	}

	
}
