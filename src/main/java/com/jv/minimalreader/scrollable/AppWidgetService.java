/*
 * Runs widget commands for the scrollable and stack feed widgets: each start intent carries a
 * command action, a widget id and a scroll type. onStart copies these three into fields, acts on
 * the command, and then stops that start id. Favourites and update commands set the "favmode"
 * preference, and marking everything read changes the database; each then sends a widget update
 * broadcast. Refreshes check connectivity and hand off to DataHelper. sendUpdateBroadcast and the
 * refreshAllFeeds callbacks read the fields, so they reflect whichever onStart ran last.
 */
package com.jv.minimalreader.scrollable;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.jv.minimalreader.Constants;
import com.jv.minimalreader.CleanWidgetDelete;
import com.jv.minimalreader.CleanWidgetSettings;
import com.jv.minimalreader.R;
import com.jv.minimalreader.Utils;
import com.jv.minimalreader.app.data.DataHelper;
import com.jv.minimalreader.db.CleanDBAdapter;
import com.jv.minimalreader.db.CleanDBHelper;
import com.jv.minimalreader.readerpager.ReaderPreferenceActivity;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class AppWidgetService extends Service {

	public static final String REFRESH = "refresh";
	public static final String MARK_ALL_READ = "markallasread";
	public static final String REFRESH_AUTO = "refreshauto";
	public static final String SHOW_FAVOURITES = "showfavourites";
	public static final String FAV_MODE_PREF = "favmode";
	public static final String UPDATE = "update";
	public static final String FIRST_UPDATE = "firstupdate";

	private int appWidgetId;
	private String command;
	private String type = "";
	/**
	 * The service itself, used as the Context for connectivity checks, settings reads, image
	 * downloads and broadcasts.
	 */
	private Context self = this;

	@Override
	public void onStart(Intent intent, int startId) {
		// A restarted service can be handed a null intent; there is no command to run, so only
		// that start id is stopped.
		if (intent == null) {
			super.stopSelf(startId);
		} else {

			command = intent.getAction();
			// Bundle.getInt yields 0 when the id extra is absent. getString yields null for a
			// missing type, and sendUpdateBroadcast then falls through to the plain scrollable
			// actions.
			appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID);
			type = intent
					.getExtras()
					.getString("com.jv.minimalreader.scrolltype");

			SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			Log.v("AppWidgetService", "-- onStart-- " + command);
			if (command.equals(UPDATE)) {
				// Leaving favourites mode; because the command is UPDATE, the broadcast resolves
				// to a _NORMAL action, or to STACK for stack widgets.
				edit.putBoolean(FAV_MODE_PREF, false);
				edit.commit();
				sendUpdateBroadcast(false);
			} else if (command.equals(MARK_ALL_READ)) {
				markAllAsRead(appWidgetId);
			} else if (command.equals(SHOW_FAVOURITES)) {
				// One-time hint: once the flag is stored, later SHOW_FAVOURITES commands skip the
				// toast and only switch mode.
				boolean alreadyInstalled = prefs.getBoolean("installedv2.0.0" + "fav", false);
				if (!alreadyInstalled){
					Toast.makeText(getApplicationContext(), "触摸弹出菜单上的心形按钮可将资讯设置为收藏，它们将会被存储到此处。\n\n（再次触摸心形按钮可返回到正常视图）", Toast.LENGTH_LONG).show();
					edit.putBoolean("installedv2.0.0" + "fav", true);
					edit.commit();
				}
				edit.putBoolean(FAV_MODE_PREF, true);
				edit.commit();
				sendUpdateBroadcast(true);
			} else if (command.equals(REFRESH) || command.equals(REFRESH_AUTO)) {
				
				// Automatic refreshes honour the wifi-only preference, manual ones don't
				boolean connectionState;
				boolean wifiprefval = ReaderPreferenceActivity.getWifiOnlyPrefReader(getApplicationContext());
				if (wifiprefval && !command.equals(REFRESH)) {
					connectionState = Utils.isConnectedOnWifi(self);
				} else {
					connectionState = Utils.isConnectedToInternet(self);
				}
				if (connectionState) {
					if (command.equals(REFRESH)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.refreshmsg),
								Toast.LENGTH_LONG).show();

						// Both values are read here on the main thread and captured as finals, so
						// the worker thread never touches the preferences.
						final String tokenPref = prefs.getString("tokenPref", "");
						final String chosenAccountName = prefs.getString("chosenAccountName", "");
				        // The token request does network I/O, so it runs on its own thread;
				        // nothing waits for it before the refresh below starts.
				        Thread widgetRefreshThread = new Thread(){
				            @Override
				            public void run() {
							    notifyFreshToken(getApplicationContext(), tokenPref, chosenAccountName);
				            }
				          };
				          widgetRefreshThread.start();	
					}
					
					// Only a manual REFRESH asks DataHelper for toasts; REFRESH_AUTO runs
					// silently.
					boolean showtoast = false;
					if (command.equals(REFRESH)) {
						showtoast = true;	
					} else if (command.equals(REFRESH_AUTO)) {
						showtoast = false;
					}
					DataHelper d = new DataHelper (getApplicationContext(), showtoast);
					d.launchRefreshTask(appWidgetId);
				} else {
					if (command.equals(REFRESH)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.nointernet),
								Toast.LENGTH_SHORT).show();

					}
				}
			}
			// Reached for every command. The token thread started above is not joined, so it can
			// outlive this start.
			super.stopSelf(startId);
		}
	}

	/**
	 * Refreshes each configured feed of the current widget, then schedules the update broadcast
	 * and image step on the handler's thread. It depends on command and appWidgetId already being
	 * set by onStart.
	 */
	public void refreshAllFeeds() {
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", MODE_PRIVATE);

		int feedNb = prefs.getInt("feedNb" + appWidgetId, 0);
				
		
		// The limit is stored as a string; a non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		int maxEntriesPref = Integer.valueOf(CleanWidgetSettings.getMaxItemsPerFeedPref_scrollable(getApplicationContext()));

	    // Final step after images are downloaded: optional completion toast, then a second
	    // broadcast so the widget picks up the thumbnails.
	    final Runnable runInUIThread1 = new Runnable() {
		     public void run() {
		    	 if (command.equals(REFRESH)) {
		    		 Toast.makeText(getApplicationContext(), "刷新完成", Toast.LENGTH_SHORT).show();    			 
		    	 }
		    	sendUpdateBroadcast(false);
		     }
		};
	    
	    // First broadcast shows the new text at once. If the image settings and connection allow,
	    // a download thread starts and then posts runInUIThread1; otherwise only the
	    // manual-refresh toast is shown.
	    final Runnable runInUIThread0 = new Runnable() {
		     public void run() {
		    	 Log.i("TESTTHREAD", "POSTED UI CALLBACK AFTER LAST THREAD");
		 		sendUpdateBroadcast(false);
		    	boolean connectionState;

		 		boolean dl_img =CleanWidgetSettings.getEnableImgDlPref_scrollable(self);
		 		boolean dl_img_wifi =CleanWidgetSettings.getImgWiFiOnlyPref_scrollable(self);

		 		if (dl_img_wifi) {
					 connectionState = Utils.isConnectedOnWifi(self);
				}else {
					 connectionState = Utils.isConnectedToInternet(self);
				}
		 		
		 		if ( connectionState && dl_img) {
		 			if (command.equals(REFRESH)) {
		 				Toast.makeText(getApplicationContext(), "正在下载图片", Toast.LENGTH_SHORT).show();
		 			}
				    Thread widgetRefreshThread = new Thread(){
				        @Override
				        public void run() {
							CleanDBHelper.downloadImages(self, appWidgetId);
							 uiThreadCallback.post(runInUIThread1);
				        }
				      };
				      widgetRefreshThread.start();				 					 				 			
		 		}else {
			 			if (command.equals(REFRESH)) Toast.makeText(getApplicationContext(), "刷新完成", Toast.LENGTH_SHORT).show();    			 		
		 		}
		    }
		};
		
		
		 // With no feeds configured, nothing is fetched and no broadcast is sent.
		 if (feedNb>0) {	        		        		

		        for (int c=1;c<=feedNb;c++) {

	    	        				    	    			
		        		final int num = c;
		    			// Keys join slot and widget id without a separator: slot 3 of widget 7
		    			// reads "feedsource37" and "feed37".
		    			String selectedFeed = prefs.getString("feedsource"+ num + appWidgetId, "");
		    			String selectedFeedTitle = prefs.getString("feed"+ num + appWidgetId, "");
		    			refreshSingleFeed(getApplicationContext(), appWidgetId, num,feedNb,selectedFeed,selectedFeedTitle,maxEntriesPref);

		        }
				// Pictures come only as the image settings allow, as in runInUIThread0.
				if (CleanWidgetSettings.getEnableImgDlPref_scrollable(self) && (CleanWidgetSettings.getImgWiFiOnlyPref_scrollable(self)
						? Utils.isConnectedOnWifi(self) : Utils.isConnectedToInternet(self)))
					CleanDBHelper.downloadImages(self, appWidgetId);
				// Runs runInUIThread0 on the thread whose looper uiThreadCallback was created
				// with, after every feed has been filled.
				uiThreadCallback.post(runInUIThread0);
		
		
		 } 

	}


	/**
	 * The no-argument Handler binds to the looper of the thread that builds the service, so posted
	 * runnables run there.
	 */
	final Handler uiThreadCallback = new Handler();

	/**
	 * Any database exception is swallowed, but the broadcast still goes out so the widget redraws
	 * from whatever is stored.
	 */
	public void markAllAsRead(int mAppWidgetId) {
		CleanDBAdapter mDbHelper = new CleanDBAdapter(this);
		try {
			mDbHelper.open();
			mDbHelper.markAllItemAsRead(mAppWidgetId);
			mDbHelper.close();
		} catch (Exception e) {

		}
		sendUpdateBroadcast(false);
	}

	/**
	 * The widget type is checked first, then the command, then seeFavs. For example,
	 * "new_scroll_type" with SHOW_FAVOURITES and seeFavs true gives ..._NEWSCROLLABLE_FAVS. A
	 * refresh command wins over seeFavs, and "stack_type" ignores both.
	 */
	public void sendUpdateBroadcast(boolean seeFavs) {
		int[] widgetIds = { appWidgetId };
		if (widgetIds != null) {
			String action;

			Intent update = new Intent();
			// The id is sent both as a one-element array and as a single extra, so receivers
			// reading either extra find it.
			update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
			update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

			if ("new_scroll_type".equals(type)) {
				if (command.equals(REFRESH) || command.equals(REFRESH_AUTO)) {
					action = "com.jv.minimalreader.APPWIDGET_MANUAL_UPDATE_NEWSCROLLABLE";
				}else if (seeFavs) {
					action = "com.jv.minimalreader.APPWIDGET_MANUAL_UPDATE_NEWSCROLLABLE_FAVS";	
				} else {
					action = "com.jv.minimalreader.APPWIDGET_MANUAL_UPDATE_NEWSCROLLABLE_NORMAL";	
				}
			} else if ("stack_type".equals(type)) {
				action = "com.jv.minimalreader.APPWIDGET_MANUAL_UPDATE_STACK";
			} else {
				if (command.equals(REFRESH) || command.equals(REFRESH_AUTO)) {
					action = "com.jv.minimalreader.APPWIDGET_MANUAL_UPDATE_SCROLLABLE";
				}else if (seeFavs) {
					action = "com.jv.minimalreader.APPWIDGET_MANUAL_UPDATE_SCROLLABLE_FAVS";	
				} else {
					action = "com.jv.minimalreader.APPWIDGET_MANUAL_UPDATE_SCROLLABLE_NORMAL";	
				}
			}
			update.setAction(action);
			self.sendBroadcast(update);
			Log.i("CLEANWIDGET",
					"----------- SENT UPDATE BROADCAST SCROLLABLE ---> widgetids.length = "
							+ widgetIds.length + " and widgetdi[0] = "
							+ appWidgetId);

		}
	}

	
	/**
	 * Sends a GET to the token URL with a GoogleLogin auth header and a 4-second timeout, and
	 * returns the response body text. On IOException it returns an empty string and posts a
	 * notification instead.
	 */
	public String notifyFreshToken(Context ctx, String tokenPref,
			String chosenAccountName) {
		String _TOKEN ="";
		try {
			 String tokenURL = Constants._TOKEN_URL;
				// token
				Document doc = Jsoup
						.connect(tokenURL)
						.header("Authorization",
								"GoogleLogin auth=" + tokenPref)
						.userAgent("Minimal Reader Pro")
						.timeout(4000).get();
				_TOKEN = doc.body().text();
		} catch (IOException e) {
			// Token request failed: notify the user so the token can be refreshed
			 	String ns = Context.NOTIFICATION_SERVICE;
		        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);      
		        int icon = R.drawable.icon;
		        CharSequence tickerText = getString(R.string.notifTitle);
		        long when = System.currentTimeMillis();
		        Notification notification = new Notification(icon, tickerText, when);
		        // Auto-cancel removes the notification once the user taps it.
		        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		        Context context = getApplicationContext();
		        CharSequence contentTitle =getString(R.string.notifTitle);
		        CharSequence contentText = getString(R.string.notifDesc);
		        Intent notificationIntent = new Intent(this, CleanWidgetDelete.class);
		        notificationIntent.setAction("refreshToken");
		        // Tapping the notification opens CleanWidgetDelete with the action "refreshToken".
		        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		        // A fixed id of 1 means repeated failures replace one notification instead of
		        // stacking new ones.
		        mNotificationManager.notify(1, notification);
		}	
		return _TOKEN;
	}
	
	/**
	 * The feed string selects the fetch mode: "label/…" gives "label", Constants.READING_LIST gives
	 * "all", and anything else gives "". The appWidgetId parameter shadows the field.
	 */
	public void refreshSingleFeed(Context context, int appWidgetId, int num, int feedNb, String selectedFeed, String selectedFeedTitle, int maxEntriesPref) {

	
		Log.i("CLEANSERVICE", "refreshSingleFeed with feed :" +selectedFeed);  
		
		String action ="";
    	if (selectedFeed.startsWith("label/")) action = "label";
    	else if (selectedFeed.equals(Constants.READING_LIST))action = "all";
			

		// num is passed along as the feed's slot number, together with the per-feed entry limit
		// and the chosen fetch mode.
		CleanDBHelper.fillData(selectedFeed, selectedFeedTitle, num, appWidgetId, maxEntriesPref, action, context);
        
        //If final run of loop
        if (num == feedNb) {
            Log.i("TESTTHREAD", "REACHED LAST THREAD");
        }

		
	}
	
	/**
	 * Only started through intents; binding returns no interface.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

}
