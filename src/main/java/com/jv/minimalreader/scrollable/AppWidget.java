/*
 * Receives the scrollable widget's broadcasts, builds its RemoteViews, pushes them through
 * AppWidgetManager and then asks ListViewManager to fill the list. onUpdate and the three custom
 * update actions all build the views with buildWidget, push them with updateAppWidget, then call
 * ListViewManager.onAppWidgetReady, in that order. The list-view host actions route item and view
 * clicks here, and view clicks open ReaderPagerActivity at the clicked position. Per-widget state
 * lives in the "prefs" SharedPreferences: "feedNb"+id gates updates and "favmode" picks favourites
 * when opening the reader. Refresh, mark-as-read and auto-refresh are sent to AppWidgetService
 * through control PendingIntents.
 */
package com.jv.minimalreader.scrollable;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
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
import com.jv.minimalreader.stack.StackWidgetProvider;

public class AppWidget extends AppWidgetProvider {

	private static final String TAG = "AppWidget4x2";
	/**
	 * A compile-time constant, so every guarded log call is kept while it is true.
	 */
	private static final boolean LOGD = true;

    /**
     * Broadcasts with this action carry EXTRA_APPWIDGET_IDS, but onReceive only updates the first
     * id in that array.
     */
    public static final String CUSTOM_UPDATE = "com.jv.minimalreader.APPWIDGET_MANUAL_UPDATE_SCROLLABLE";
    /**
     * The NORMAL and FAVS actions differ only in the favmode flag passed to buildWidget and
     * ListViewManager.
     */
    public static final String CUSTOM_UPDATE_NORMAL="com.jv.minimalreader.APPWIDGET_MANUAL_UPDATE_SCROLLABLE_NORMAL";
    public static final String CUSTOM_UPDATE_FAVS="com.jv.minimalreader.APPWIDGET_MANUAL_UPDATE_SCROLLABLE_FAVS";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if (LOGD) Log.d(TAG, "onUpdate");
		// A null array falls back to every instance of this provider on the home screen.
		if (appWidgetIds == null) {
			appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidget.class));
		}

		SharedPreferences prefs = context.getSharedPreferences("prefs", 0);
		
		// The refresh rate is parsed as whole minutes; a non-numeric setting throws
		// NumberFormatException before any widget is updated.
		int minutes = Integer.parseInt(CleanWidgetSettings.getRefreshRate_scrollable(context));
		
	  	for (int appWidgetId : appWidgetIds) {
	  		// A count of 0, also the default, skips the widget entirely: no alarm, no views, no
	  		// list refresh.
	  		int feedNb = prefs.getInt("feedNb"+appWidgetId,0);
	  		
	  		if(feedNb > 0) 
	  		{
	  			
	  			if(LOGD) Log.i("TESTALARMS", "SETTING ALARMS ON WIDGET SCROLLABLE : " + appWidgetId);
	  			// The control intent's request code and data Uri are fixed per command and widget
	  			// id, so each call here yields a matching PendingIntent for this widget's
	  			// REFRESH_AUTO command.
	  			StackWidgetProvider.setAlarm(context, makeControlPendingIntent(context, AppWidgetService.REFRESH_AUTO, appWidgetId), minutes);
	  			
				// favmode is always false here, so a system update shows the normal list even if
				// the favourites list was shown before.
				RemoteViews rv = buildWidget(context, appWidgetId, false);
		        
		        // push update for this widget to the home screen
		        appWidgetManager.updateAppWidget(appWidgetId, rv);
		        
		        // Update the items of the list view
		        Intent ii=new Intent();
		        ii.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		        ListViewManager.onAppWidgetReady(context, ii, false);
	  		}
	  	}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
	  final String action = intent.getAction();
	  if(LOGD) Log.d(TAG, "------------------"+action);
	  if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action))
	  {
	    // The deleted broadcast is handled here instead of passed to super, so onDeleted runs with
	    // this single id and clears its prefs.
	    final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
	    if(appWidgetId!=AppWidgetManager.INVALID_APPWIDGET_ID)
	    {
	      this.onDeleted(context, new int[]{appWidgetId});
	    }
	  }
	  else if (TextUtils.equals(action,"mobi.intuitit.android.hpp.ACTION_READY"))
	  {
	    // The host's ready intent is passed straight through, always in non-favourites mode.
	    ListViewManager.onAppWidgetReady(context,intent,false);
	  }
	  else if (TextUtils.equals(action,"mobi.intuitit.android.hpp.ACTION_FINISH"))
	  {
	    // nothing to do when the list view is finished
	  }
	  else if (TextUtils.equals(action,"mobi.intuitit.android.hpp.ACTION_ITEM_CLICK")) 
	  {
	    onItemClick(context,intent);
	  }
	  else if (TextUtils.equals(action,"mobi.intuitit.android.hpp.ACTION_VIEW_CLICK"))
	  {
	    onClick(context,intent);
	  }
	  else if (TextUtils.equals(action,"mobi.intuitit.android.hpp.ERROR_SCROLL_CURSOR"))
	  {
	    // Scroll-cursor errors are only logged; the widget is left as it is.
	    Log.d(TAG,""+intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_ERROR_MESSAGE"));
	  }
	  else if (TextUtils.equals(action, CUSTOM_UPDATE))
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// Only the first id of the array is used; an empty array leaves every widget
			// untouched.
			int[] tmp = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			int[] appWidgetIds = new int[1];
			if(tmp.length > 0)
			{
				appWidgetIds[0]=tmp[0];
				if (appWidgetIds != null) 
				{
					if (LOGD) Log.i("CLEANWIDGET", "----------- PROVIDER SCROLLABLE ---> RECEIVED BROADCAST with widgetid = " + appWidgetIds[0]);
					onUpdate(context, appWidgetManager, appWidgetIds);
				}
			}
		}
	  else if (TextUtils.equals(action, CUSTOM_UPDATE_NORMAL))
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			
			int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);

		    // A negative id is only logged; no views are built or pushed.
		    if ( appWidgetId < 0 ) 
		    {
		    	if (LOGD) Log.d( TAG,
		    		  "Cannot get app widget id from ready intent" );
		    }
			else
			{
		        RemoteViews rv = buildWidget(context, appWidgetId, false);
		        
		        // push update for this widget to the home screen
		        appWidgetManager.updateAppWidget(appWidgetId, rv);
		        
		        // Update the items of the list view
		        ListViewManager.onAppWidgetReady(context, intent, false);
			}
		}
	  else if(TextUtils.equals(action, CUSTOM_UPDATE_FAVS))
	  {
		  AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			
			int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);

		    if ( appWidgetId < 0 ) 
		    {
		    	if (LOGD) Log.d( TAG,
		    		  "Cannot get app widget id from ready intent" );
		    }
			else
			{
		        // Same as the NORMAL branch, but favourites mode is passed both when building the
		        // views and when loading the list.
		        RemoteViews rv = buildWidget(context, appWidgetId, true);
		        
		        // push update for this widget to the home screen
		        appWidgetManager.updateAppWidget(appWidgetId, rv);
		        
		        // Update the items of the list view
		        ListViewManager.onAppWidgetReady(context, intent, true);
			}
	  }
	  // Let this fall through to the super
	  // This will take care of widget update requests
	  // coming in from AppWidgetManager etc etc
	  else
	  {
	    // AppWidgetProvider's own onReceive dispatches the standard update, enable and disable
	    // broadcasts to the matching callbacks, including onUpdate above.
	    super.onReceive(context,intent);
	  }
	}
	
	/**
	 * Every theme uses the same layout; only background image, icons, text colour and visibilities
	 * change, all read from the scrollable display settings rather than per widget.
	 */
	public static RemoteViews buildWidget(Context context, int appWidgetId, boolean favmode)
	{
		boolean useCornerBackground = CleanWidgetDisplay.getCornerBackgroundPref_scrollable(context);
	
		// Both themes are stored as numeric strings; a non-numeric value throws
		// NumberFormatException.
		int themeValue = Integer.valueOf(CleanWidgetDisplay.getTheme_scrollable(context));
        int headerTheme = Integer.valueOf(CleanWidgetDisplay.getThemeHeader_scrollable(context));
        
        // Boolean.valueOf gives true only for "true" in any case, so any other stored value shows
        // the buttons and counter.
        boolean hideButtons = Boolean.valueOf(CleanWidgetDisplay.getNoButtonsPref_scrollable(context));
        boolean hideCounter = Boolean.valueOf(CleanWidgetDisplay.getNoCounterPref_scrollable(context));
        
        RemoteViews rv;
        
        rv = new RemoteViews(context.getPackageName(), R.layout.scrollable_holo_dark);
        
        rv.setInt(R.id.header, "setBackgroundResource", StyleUtils.setWidgetHeader(headerTheme));
        
        // Themes 0 and 1 depend on the corner preference; any value outside 0 to 4 leaves the
        // layout's default background.
        switch (themeValue) {
	    	case 0 : 
	    		if (useCornerBackground) {
	    			rv.setImageViewResource(R.id.backgroundImg, R.drawable.theme_lightglass_square_with_border);
	    		} else {
	    			rv.setImageViewResource(R.id.backgroundImg, R.drawable.theme_lightglass_square);
	    		} 
	    		break;
	    	case 1 : 
	    		if (useCornerBackground) {
	    			rv.setImageViewResource(R.id.backgroundImg, R.drawable.theme_darkglass_square_with_border);
	    		} else {
	    			rv.setImageViewResource(R.id.backgroundImg, R.drawable.theme_darkglass_square);
	    		} 
	    		break;
	    	case 2 : rv.setImageViewResource(R.id.backgroundImg, R.drawable.ics_dark_bg_clickable);
	    		break;
	    	// Resource id 0 leaves the background image view empty.
	    	case 3 : rv.setImageViewResource(R.id.backgroundImg, 0);
	    		break;
	    	case 4 : 
	    		rv.setImageViewResource(R.id.backgroundImg, R.drawable.glass_clear);
	    		break;
    	}
        
        
        // Only the light-glass theme with a header theme above 3 gets dark icons and darker count
        // text; for example theme 0 with header 5 takes this branch, while theme 0 with header 3
        // or theme 1 with header 5 gets the light icons.
        if(themeValue==0 && headerTheme >3){

        	rv.setImageViewResource(R.id.configImage, R.drawable.abs__ic_menu_moreoverflow_normal_holo_light);
        	rv.setImageViewResource(R.id.refreshImage, R.drawable.navigation_refresh_dark);
        	rv.setImageViewResource(R.id.markAsReadButton, R.drawable.navigation_accept_dark);
        	rv.setImageViewResource(R.id.appIcon, R.drawable.icon_widget_dark);
        	rv.setTextColor(R.id.countText, 0xaa333333);
        	
        }
        else{

        	rv.setImageViewResource(R.id.configImage, R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark);
        	rv.setImageViewResource(R.id.refreshImage, R.drawable.navigation_refresh);
        	rv.setImageViewResource(R.id.markAsReadButton, R.drawable.navigation_accept);
        	rv.setImageViewResource(R.id.appIcon, R.drawable.icon_widget);
        	rv.setTextColor(R.id.countText, 0xddffffff);

        }
        
        
        // The three buttons become INVISIBLE, so they keep their space, while the app icon block
        // becomes GONE and frees its space.
        if(hideButtons)
	    {
	    	rv.setViewVisibility(R.id.configImage, View.INVISIBLE);
	    	rv.setViewVisibility(R.id.refreshImage, View.INVISIBLE);
	    	rv.setViewVisibility(R.id.markAsReadButton, View.INVISIBLE);
	    	rv.setViewVisibility(R.id.appIconLayout, View.GONE);   
	    }
	    else
	    {
	    	rv.setViewVisibility(R.id.configImage, View.VISIBLE);
	    	rv.setViewVisibility(R.id.refreshImage, View.VISIBLE);
	    	rv.setViewVisibility(R.id.markAsReadButton, View.VISIBLE);
	    	rv.setViewVisibility(R.id.appIconLayout, View.VISIBLE);
	    }
        
        if(hideCounter)
        {
        	rv.setViewVisibility(R.id.countText, View.INVISIBLE);
        }
        else 
        {
        	// A zero count shows an empty label instead of "0"; a count of 7 shows "7".
        	int newCount = CleanDBHelper.getUnreadCount(context, appWidgetId);
            String scount = (newCount==0)?"" : String.valueOf(newCount);
			rv.setTextViewText(R.id.countText, scount);
			rv.setViewVisibility(R.id.countText, View.VISIBLE);
        }
        
        // Clicks are bound to container views (configButton, refreshButton, the layouts) rather
        // than to the image views styled above.
        rv.setOnClickPendingIntent(R.id.configButton, makeConfigPendingIntent(context, appWidgetId));
		
		// These control intents go to AppWidgetService with the commands "refresh" and
		// "markallasread"; the distinct data Uri per command keeps the two from overwriting each
		// other.
		rv.setOnClickPendingIntent(R.id.refreshButton, makeControlPendingIntent(context, "refresh", appWidgetId));
		
		rv.setOnClickPendingIntent(R.id.markAsReadButtonLayout, makeControlPendingIntent(context, "markallasread", appWidgetId));
		
		rv.setOnClickPendingIntent(R.id.appIconLayout, WidgetUtils.makeAppPendingIntent(context, appWidgetId));
		
		return rv;
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		if(LOGD) Log.i("CLEANWIDGET", "PROVIDER ---> DELETED");
		for(int appWidgetId : appWidgetIds)
		{
			WidgetUtils.deleteAllPrefForWidget(context, appWidgetId);
		}
		super.onDeleted(context, appWidgetIds);
	}
	
	private void onClick(Context context, Intent intent) 
	{
		String strpos = intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS");
		int clickedView = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", -1);
		int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		
		if (LOGD) Log.d(TAG, "appWidgetId = " + appWidgetId+" / itemPosition = " + strpos + " / viewId = "+clickedView);
		
		SharedPreferences prefs = context.getSharedPreferences("prefs", 0);
		// favmode is read from the shared key "favmode", not from a per-widget key, and decides
		// whether the reader shows favourites.
		Boolean favmode = prefs.getBoolean("favmode", false);
		

        Intent mainActivity = new Intent(context, ReaderPagerActivity.class);
        mainActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        mainActivity.putExtra("com.jv.minimalreader.newsId", 0);
        mainActivity.putExtra("com.jv.minimalreader.size", "scrollable");
        // The position arrives as a String extra and must be numeric; a missing or non-numeric
        // value makes Integer.valueOf throw and nothing is opened.
        mainActivity.putExtra("com.jv.minimalreader.position", Integer.valueOf(strpos));
        mainActivity.putExtra("com.jv.minimalreader.showFavourites", favmode);
        // A receiver is not an Activity context, so FLAG_ACTIVITY_NEW_TASK is required for
        // startActivity.
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mainActivity);
	}	
	
	private void onItemClick(Context context, Intent intent)
	{
		int pos = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", -1);
		int clickedView = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", -1);
		int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		
		if (LOGD) Log.d(TAG, "appWidgetId = " + appWidgetId+" / itemPosition = " + pos + " / viewId = "+clickedView);
	}
	
	public static PendingIntent makeControlPendingIntent(Context context, String command, int appWidgetId) {
		 // Builds the PendingIntent that sends a command, as the intent action, to
		 // AppWidgetService for one widget.
		 Intent active = new Intent(context, AppWidgetService.class);
		 active.setAction(command);
		 active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		 // this Uri data is to make the PendingIntent unique, so it wont be updated
		 // by FLAG_UPDATE_CURRENT
		 // so if there are any extras, it will wrongly use them
		 final Uri data = Uri.withAppendedPath(Uri.parse("cleanwidgets://widgetlarge/id/#"+command+appWidgetId), String.valueOf(appWidgetId));
		 active.setData(data);
		 
		 // The widget id doubles as the request code; together with the per-command Uri, each
		 // (command, id) pair gets its own PendingIntent, and FLAG_UPDATE_CURRENT only refreshes
		 // extras within that pair.
		 return(PendingIntent.getService(context, appWidgetId, active,
		     PendingIntent.FLAG_UPDATE_CURRENT));
		}
	
	public static PendingIntent makeConfigPendingIntent(Context context, int appWidgetId)
    {
		PendingIntent config = null;
        try
        {
        	Intent configIntent = new Intent(context, MainTabScrollable.class);
        	configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        	
        	// unique Uri per widget so each widget keeps its own PendingIntent
        	final Uri data = Uri.withAppendedPath(Uri.parse("cleanwidgets://widgetscrollable/id/#config" + appWidgetId), String.valueOf(appWidgetId));
        	configIntent.setData(data);
        	
            config = PendingIntent.getActivity(context, appWidgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }
}
