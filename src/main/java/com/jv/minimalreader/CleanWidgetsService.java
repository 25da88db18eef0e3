/*
 * Runs the widget's button and update commands: onStart reads the action and widget id from the
 * intent, rebuilds a fresh RemoteViews from the theme and layout preferences, then either starts a
 * feed refresh or moves the widget's stored reading position on worker threads. buildUpdate turns
 * that position into one database row and draws it, storing the per-widget position under
 * "position" plus the widget id in the "prefs" preferences. Because onStart and both buildUpdate
 * methods share the instance fields, each start copies its widget id, command and views into
 * finals. buildUpdate restores them under the service lock before drawing, and the final push goes
 * through uiThreadCallback on the main thread.
 */
package com.jv.minimalreader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.jv.minimalreader.app.data.DataHelper;
import com.jv.minimalreader.db.CleanDBAdapter;
import com.jv.minimalreader.db.CleanDBHelper;
import com.jv.minimalreader.readerpager.ReaderPagerActivity;
import com.jv.minimalreader.readerpager.ReaderPreferenceActivity;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * 这类处理基本上所有按钮操作，包括刷新，以及下一条到下上一条新闻
 * Service pour la plupart des activités une fois que l'on clique un  
 * bouton sur le widget (Refresh, + et -)
 */
public class CleanWidgetsService extends Service {

	/**
	 * Action strings that CleanWidgetsProvider's control intents carry back into onStart; the AUTO
	 * variants differ from PLUS and MINUS only in not calling setScrollAlarm during navigation.
	 */
	public static final String REFRESH = "refresh";
	public static final String REFRESH_AUTO = "refresh_auto";
	public static final String PLUS = "plus";
	public static final String MINUS = "minus";
	public static final String PLUSAUTO = "plusauto";
	public static final String MINUSAUTO = "minusauto";
	public static final String UPDATE = "update";
	public int maxItems = 30; // Maximum number of items past which
	// the [+] button isn't shown. Read from the
	// settings when updating.
	public static final String FIRST_UPDATE = "firstupdate";
	/**
	 * Row id read from column 0 of the shown item; it becomes the request code of that item's
	 * browser PendingIntent.
	 */
	public int newsId;
	/**
	 * Replaced wholesale by chooseLayout on every start, so anything set on it before initLayout
	 * runs is lost.
	 */
	public RemoteViews remoteView;
	/**
	 * Maximum item age in milliseconds, read in buildUpdate; 0 turns the age check off.
	 */
	public long maxDate = 0L;
	/**
	 * Characters of the source name kept before "..." is added; chooseLayout sets 30 for the
	 * compact layout and 25 otherwise.
	 */
	public int cropAt = 25;
	/**
	 * Read in onStart; when true, refresh and navigation call setScrollAlarm to stop (speed -1) or
	 * restart it.
	 */
	public boolean autoScroll;
	public int autoScrollSpeed;
	/**
	 * Also read by makeBrowserPendingIntent, which takes no widget id parameter.
	 */
	public int appWidgetId;
	/**
	 * Action of the current start; the worker threads use their own copy (cmd) instead.
	 */
	public String command;
	public boolean connected;

	@Override
	public IBinder onBind(Intent arg0) {
		// The service is only started, never bound.
		return null;
	}
	
	/**
	 * 获取拖动的传入信息，决定需要如何显示这个Widget
	 */
	public void initLayout()
	{
		// Theme selects the background image and button icon set; layout 2 is compact, 1 is small,
		// anything else is full.
		int theme = Integer.valueOf(CleanWidgetDisplay.getTheme(getApplicationContext()));
		int layout = Integer.valueOf(CleanWidgetDisplay.getLayout(getApplicationContext()));
		boolean cornerBackground = CleanWidgetDisplay.getCornerBackgroundPref(getApplicationContext());
		boolean showBackground = CleanWidgetDisplay.getShowBackgroundPref(getApplicationContext());
		boolean showBorder = CleanWidgetDisplay.getBorderBackgroundPref(getApplicationContext());
		// Must run first because it creates a new RemoteViews; image and click settings made
		// before it would go to the discarded views.
		chooseLayout();
		switch(theme)
		{
		case 0:
			// lightglass
			if(showBackground) {
				if(cornerBackground)
				{
					if(showBorder)
						remoteView.setImageViewResource(R.id.widgetBackgroundImg, R.drawable.theme_lightglass_square_with_border);
					else
						remoteView.setImageViewResource(R.id.widgetBackgroundImg, R.drawable.theme_lightglass_square);
				}
				else
				{
					if(showBorder)
						remoteView.setImageViewResource(R.id.widgetBackgroundImg, R.drawable.theme_lightglass_with_border);
					else
						remoteView.setImageViewResource(R.id.widgetBackgroundImg, R.drawable.theme_lightglass);
				}
			}
			else
				remoteView.setImageViewResource(R.id.widgetBackgroundImg, 0);
			// Themes 2 to 4 reuse the white icons of theme 1; a theme value outside 0 to 4 leaves
			// the layout's own images.
			remoteView.setImageViewResource(R.id.minusButton, R.drawable.up_black2);
			remoteView.setImageViewResource(R.id.plusButton, R.drawable.down_black2);
			remoteView.setImageViewResource(R.id.refreshImage, R.drawable.refreshicon_black2);
			remoteView.setImageViewResource(R.id.configImage, R.drawable.settingsicon_black2);
			break;
		case 1:
			// darkglass
			if(showBackground) {
				if(cornerBackground)
				{
					if(showBorder)
						remoteView.setImageViewResource(R.id.widgetBackgroundImg, R.drawable.theme_darkglass_square_with_border);
					else
						remoteView.setImageViewResource(R.id.widgetBackgroundImg, R.drawable.theme_darkglass_square);
				}
				else
				{
					if(showBorder)
						remoteView.setImageViewResource(R.id.widgetBackgroundImg, R.drawable.theme_darkglass_with_border);
					else
						remoteView.setImageViewResource(R.id.widgetBackgroundImg, R.drawable.theme_darkglass);
				}
			}
			else
				remoteView.setImageViewResource(R.id.widgetBackgroundImg, 0);
			remoteView.setImageViewResource(R.id.minusButton, R.drawable.up_white);
			remoteView.setImageViewResource(R.id.plusButton, R.drawable.down_white);
			remoteView.setImageViewResource(R.id.refreshImage, R.drawable.refreshnew);
			remoteView.setImageViewResource(R.id.configImage, R.drawable.settingsnew2);
			break;
		case 2:
			// new ics
			if(showBackground)
				remoteView.setImageViewResource(R.id.widgetBackgroundImg, R.drawable.theme_new_ics_with_border);
			else
				remoteView.setImageViewResource(R.id.widgetBackgroundImg, 0);
			remoteView.setImageViewResource(R.id.minusButton, R.drawable.up_white);
			remoteView.setImageViewResource(R.id.plusButton, R.drawable.down_white);
			remoteView.setImageViewResource(R.id.refreshImage, R.drawable.refreshnew);
			remoteView.setImageViewResource(R.id.configImage, R.drawable.settingsnew2);
			break;
		case 3:
			// ics dark
			if(showBackground)
				remoteView.setImageViewResource(R.id.widgetBackgroundImg, R.drawable.ics_dark_bg_clickable);
			else
				remoteView.setImageViewResource(R.id.widgetBackgroundImg, 0);
			remoteView.setImageViewResource(R.id.minusButton, R.drawable.up_white);
			remoteView.setImageViewResource(R.id.plusButton, R.drawable.down_white);
			remoteView.setImageViewResource(R.id.refreshImage, R.drawable.refreshnew);
			remoteView.setImageViewResource(R.id.configImage, R.drawable.settingsnew2);
			break;
		case 4:
			// clear glass
			if(showBackground)
				remoteView.setImageViewResource(R.id.widgetBackgroundImg, R.drawable.glass_clear);
			else
				remoteView.setImageViewResource(R.id.widgetBackgroundImg, 0);
			remoteView.setImageViewResource(R.id.minusButton, R.drawable.up_white);
			remoteView.setImageViewResource(R.id.plusButton, R.drawable.down_white);
			remoteView.setImageViewResource(R.id.refreshImage, R.drawable.refreshnew);
			remoteView.setImageViewResource(R.id.configImage, R.drawable.settingsnew2);
			break;
		}
		// hide all buttons on compact mode, refresh and settings buttons on small mode
		if(layout == 2)
		{
			// Resource 0 clears each image, so in compact mode no button icon is drawn, whatever
			// the theme.
			remoteView.setImageViewResource(R.id.minusButton, 0);
			remoteView.setImageViewResource(R.id.plusButton, 0);
			remoteView.setImageViewResource(R.id.refreshImage, 0);
			remoteView.setImageViewResource(R.id.configImage, 0);
		}
		else if(layout == 1)
		{
			// Small mode keeps the up/down arrows and hides only the refresh and settings icons.
			remoteView.setImageViewResource(R.id.refreshImage, 0);
			remoteView.setImageViewResource(R.id.configImage, 0);
		}
		// Settings and refresh targets are attached here, but the plus and minus targets are
		// attached later by buildUpdate.
		remoteView.setOnClickPendingIntent(R.id.configButton, CleanWidgetsProvider.makeConfigPendingIntent(getApplicationContext(), appWidgetId));
		remoteView.setOnClickPendingIntent(R.id.refreshButton, CleanWidgetsProvider.makeControlPendingIntent(getApplicationContext(), REFRESH, appWidgetId));
	}
	/**
	 * 获取拖动的传入信息，决定如何显示界面布局
	 */
	public void chooseLayout()
	{
		// Theme 1 picks the plain layout files and every other theme the _white variant;
		// invertButtons picks the zinverted_ files.
		int theme = Integer.valueOf(CleanWidgetDisplay.getTheme(getApplicationContext()));
		boolean invertButtons = CleanWidgetDisplay.getInvertButtonsPref(getApplicationContext());
		boolean showDate = CleanWidgetDisplay.getHideDatePrefPref(getApplicationContext());
		boolean showBlogTitle = CleanWidgetDisplay.getShowBlogTitlePref(getApplicationContext());
		int layout = Integer.valueOf(CleanWidgetDisplay.getLayout(getApplicationContext()));
		// Compact mode allows a longer source name, for example 30 characters instead of 25 before
		// "..." is appended.
		if (layout == 2)
			cropAt = 30;
		else
			cropAt = 25;
		if(layout == 2)
		{
			// compact
			if(invertButtons)
				if(theme==1)
					remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.zinverted_widget_layout_left);
				else remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.zinverted_widget_layout_left_white);
			else
				if(theme==1)
					remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout_left);
				else remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout_left_white);
		}
		else if (layout == 1)
		{
			// small
			if(invertButtons)
				if(theme==1)
					remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.zinverted_widget_layout_left_with_arrow);
				else remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.zinverted_widget_layout_left_with_arrow_white);
			else
				if(theme==1)
					remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout_left_with_arrow);
				else remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout_left_with_arrow_white);
		}
		else
		{
			// full
			if(invertButtons)
				if(theme==1)
					remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.zinverted_widget_layout_left_full);
				else remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.zinverted_widget_layout_left_full_white);
			else
				if(theme==1)
					remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout_left_full);
				else remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout_left_full_white);
			
		}
		// A true result from getHideDatePrefPref shows the date view; false removes it with GONE
		// so it takes no space.
		if(showDate)
			remoteView.setViewVisibility(R.id.feedpubdate, View.VISIBLE);
		else
			remoteView.setViewVisibility(R.id.feedpubdate, View.GONE);
		if(showBlogTitle)
			remoteView.setViewVisibility(R.id.feedtitle, View.VISIBLE);
		else
			remoteView.setViewVisibility(R.id.feedtitle, View.GONE);
	}

	
	/**
	 * Synchronized with buildUpdate, so the fields set here cannot change while a worker is inside
	 * buildUpdate. The intent must carry extras with a widget id, otherwise getExtras() returns
	 * null and the start fails.
	 */
	@Override
	/**
	 * Handles the widget commands (refresh, plus, minus, update)
	 * 决定刷新策略
	 */
	public synchronized void onStart(Intent intent, int startId) {
		/***
		 * 获取这次调用的行为，输入地址
		 */
		command = intent.getAction();
		/***
		 * 输入当前点击的小部件ID 
		 */
		appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		Log.w("TESTSETVICE", "#### Service started, with widget id "+appWidgetId+" ####");
		// Every start rebuilds the views from scratch, so text from an earlier start is never
		// reused.
		initLayout();
		remoteView.setOnClickPendingIntent(R.id.configButton, CleanWidgetsProvider.makeConfigPendingIntent(getApplicationContext(), appWidgetId));
		remoteView.setOnClickPendingIntent(R.id.refreshButton, CleanWidgetsProvider.makeControlPendingIntent(getApplicationContext(), REFRESH, appWidgetId));
		autoScroll = CleanWidgetSettings.getAutoScroll(getApplicationContext());
		autoScrollSpeed = Integer.valueOf(CleanWidgetSettings.getAutoScrollSpeedPref(getApplicationContext()));
		// This start's widget, command and views: a later start replaces the fields before the
		// threads and posts below run.
		final int id = appWidgetId;
		final String cmd = command;
		final RemoteViews views = remoteView;
		// Main-thread step that pushes the views a worker has finished filling for this start's
		// widget id.
		final Runnable runInUIThread0 = new Runnable()
		{
			/**
			 * 对应完成后更新
			 * 真正通知系统更新widget显示的方法
			 */
			public void run()
			{
				if(cmd.equals(REFRESH))
				{
					Toast.makeText(getApplicationContext(), "\u5237\u65b0\u5b8c\u6210", Toast.LENGTH_SHORT).show();
				}
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
				// Uses the captured views, not remoteView, which a later start may already have
				// replaced.
				appWidgetManager.updateAppWidget(id, views);
			}
		};
		
		
		// Posted only for FIRST_UPDATE: downloads pictures when image download is enabled and the
		// allowed network is up, then redraws.
		final Runnable runInUIThread = new Runnable()
		{
			/**
			 * 接下来执行 buildUpdate
			 */
			public void run()
			{
				boolean imgEnabled = CleanWidgetSettings.getEnableImgDlPref(getApplicationContext());
				boolean imgWifiOnlyPref = CleanWidgetSettings.getImgWiFiOnlyPref(getApplicationContext());
				boolean connectionState;
				// With the WiFi-only image setting, mobile data is not enough to download
				// pictures.
				if(imgWifiOnlyPref)
					connectionState = Utils.isConnectedOnWifi(getApplicationContext());
				else
					connectionState = Utils.isConnectedToInternet(getApplicationContext());
				if(connectionState && imgEnabled)
				{
					// 如果存在网络连接就开始下载图片
					if(cmd.equals(REFRESH))
					{
						Toast.makeText(getApplicationContext(), "\u6b63\u5728\u4e0b\u8f7d\u56fe\u7247", Toast.LENGTH_SHORT).show();
					}
					// The download and second draw run off the main thread; only the final push is
					// posted back to the handler.
					Thread widgetRefreshThread = new Thread() {
						public void run() {
							CleanDBHelper.downloadImages(getApplicationContext(), id);
							buildUpdate(id, cmd, views);
							uiThreadCallback.post(runInUIThread0);
						}
					};
					widgetRefreshThread.start();
				}
				else
				{
					if(cmd.equals(REFRESH))
					{
						Toast.makeText(getApplicationContext(), "\u5237\u65b0\u5b8c\u6210", Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		/**
		 *  真正决定刷新逻辑的地方
		 */
		if (command.equals(REFRESH) || command.equals(REFRESH_AUTO))
		{
			/**
			 * 这里启动了一个新线程在执行刷新函数 
			 */
			boolean wifiOnlyPref = ReaderPreferenceActivity.getWifiOnlyPrefReader(getApplicationContext());
			boolean connectionState;
			// The WiFi-only setting limits REFRESH_AUTO alone; a manual REFRESH runs on any
			// connection.
			if(wifiOnlyPref && !command.equals(REFRESH)) // 手动刷新时不受仅wifi限制
				connectionState = Utils.isConnectedOnWifi(getApplicationContext());
			else
				connectionState = Utils.isConnectedToInternet(getApplicationContext());
			if(connectionState)
			{
				if(command.equals(REFRESH))
				{
					// The token request does network work, so it runs on its own thread and its
					// returned token is not used here.
					Thread notifThread = new Thread()
					{
						public void run() 
						{
							SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", 0);
							String tokenPref = prefs.getString("tokenPref", "");
							String chosenAccountName = prefs.getString("chosenAccountName", "");
							notifyFreshToken(getApplicationContext(), tokenPref, chosenAccountName);
						}
					};
					notifThread.start();
					// Placeholder text shown by the push at the end of onStart while the refresh
					// task runs.
					remoteView.setTextViewText(R.id.feedtitle, getString(R.string.refreshmanual1));
					remoteView.setTextViewText(R.id.feeddescription, getString(R.string.refreshmanual2));
					remoteView.setTextViewText(R.id.feedpubdate, "");
					remoteView.setViewVisibility(R.id.widget_list_data_img, View.GONE);
				}
				// disable autoscroll while refreshing
				if(autoScroll)
					CleanWidgetsProvider.setScrollAlarm(getApplicationContext(), appWidgetId, -1, 0);
				// Auto-refresh shouldn't display a toast
				boolean showToast = false;
				// Only a manual refresh asks DataHelper for toasts; REFRESH_AUTO stays silent.
				if(command.equals(REFRESH))
					showToast = true;
				else if(command.equals(REFRESH_AUTO))
					showToast = false;
				// The refresh runs inside DataHelper; refreshSingleFeed in this class restarts
				// scrolling and redraws once the last feed is filled.
				DataHelper d = new DataHelper(getApplicationContext(), showToast);
				d.launchRefreshTask(appWidgetId);
			}
			else
			{
				// no connection, can be displayed if refresh was manually pressed
				if(command.equals(REFRESH))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
				}
			}
		} 
		else
		{
			// Each navigation or update command draws on a worker thread, so the database read
			// stays off the main thread.
			if( command.equals(PLUS) 
					|| command.equals(MINUS) 
					|| command.equals(PLUSAUTO)
					|| command.equals(MINUSAUTO)
					|| command.equals(UPDATE) 
					|| command.equals(FIRST_UPDATE))
			{
				// Draws with this start's captured id, command and views, then posts the push to
				// the main thread.
				Thread widgetUpdateThread = new Thread()
				{
					public void run() 
					{
						buildUpdate(id, cmd, views);
						uiThreadCallback.post(runInUIThread0);
					}

				};
				widgetUpdateThread.start();
				// A first update also fetches the pictures the image settings allow, then draws again.
				if (command.equals(FIRST_UPDATE))
					uiThreadCallback.post(runInUIThread);
			}
		}
		// Pushes the freshly built layout at once, before any worker has filled in the item, so
		// theme and buttons show without waiting.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		appWidgetManager.updateAppWidget(appWidgetId, remoteView);
		// Stops the service only if startId is the latest start; the worker threads started above
		// keep running after this call.
		super.stopSelf(startId);
	}

	/**
	 * buildUpdate for a start, on a worker thread: the start's widget, command and views go back
	 * in the fields while it builds, under the lock that onStart holds while it sets them.
	 */
	private synchronized void buildUpdate(int id, String cmd, RemoteViews views) {
		appWidgetId = id;
		command = cmd;
		remoteView = views;
		// Delegates with the restored values so the drawing method, which writes through
		// remoteView, targets this start's views.
		buildUpdate(getApplicationContext(), id, cmd);
	}

	/**
	 * This function refreshes the widget (i.e. newsId, Title, pubdate)
	 * using the info from the database stored in the phone
	 */
	public synchronized RemoteViews buildUpdate(Context context, int appWidgetId, String command) {
		// Shown as the source line when the item's source is empty.
		String host = "No Host";
		int pos;
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", 0);
		// Limits are reread from settings on each draw, so a changed preference takes effect on
		// the next button press.
		maxItems = Integer.valueOf(CleanWidgetSettings.getMaxEntriesPref(getApplicationContext())); 
		maxDate = Long.valueOf(CleanWidgetSettings.getFilterByAgePref(getApplicationContext())); 
		boolean filterOld = CleanWidgetSettings.getFilterOldPref(getApplicationContext());
		boolean markAsRead = CleanWidgetDisplay.getMarkAsReadPref(getApplicationContext());

		if (command.equals(PLUS) || command.equals(PLUSAUTO)) {
			/**
			 * 按下前进按钮
			 */
			if(command.equals(PLUS) && autoScroll)
				CleanWidgetsProvider.setScrollAlarm(context, appWidgetId, autoScrollSpeed, 0);
			SharedPreferences.Editor edit = prefs.edit();
			// Stepping forward wraps: with maxItems 30, position 29 becomes 30 and position 30
			// becomes 0. A stored -1 also becomes 0, because it fails the >= 0 test.
			if (prefs.getInt("position" + appWidgetId, 0) < maxItems && prefs.getInt("position" + appWidgetId, 0) >= 0) {
				edit.putInt("position" + appWidgetId, prefs.getInt("position" + appWidgetId, 0) + 1);
				edit.commit();
			} 
			else 
			{
				edit.putInt("position" + appWidgetId, 0);
				edit.commit();
			}
		} 
		else if (command.equals(MINUS) || command.equals(MINUSAUTO)) {
			/**
			 * 按下后退按钮
			 */
			if(command.equals(MINUS) && autoScroll)
				CleanWidgetsProvider.setScrollAlarm(context, appWidgetId, autoScrollSpeed, 0);
			SharedPreferences.Editor edit = prefs.edit();
			// Stepping back stops at 0; a position of 0 or -1 is stored as 0.
			if (prefs.getInt("position" + appWidgetId, 0) > 0) {
				edit.putInt("position" + appWidgetId, prefs.getInt("position" + appWidgetId, 0) - 1);
				edit.commit();
			} 
			else 
			{
				edit.putInt("position" + appWidgetId, 0);
				edit.commit();
			}
		}
		Log.i("SERVICE", " Updating widget n. : " + appWidgetId);

		Log.i("CLEANWIDGETS", "Position : " + prefs.getInt("position" + appWidgetId, 0));
		// A -1 left by the last-item or too-old cases is read as 0 here.
		pos = prefs.getInt("position" + appWidgetId, 0);
		if(pos < 0)
			pos = 0;
		CleanDBAdapter mDbHelper = new CleanDBAdapter(this);
		try {
			mDbHelper.open();
			// If maxItems was lowered below the stored position, for example from 30 to 10 while
			// at 28, the position resets to 0 and nothing is drawn.
			if (pos >= 0 && pos <= maxItems) {
				try{
					/**
					 * 从数据库读取新闻信息
					 */
					Cursor mCursor = mDbHelper.fetchFeedItemWithFilters(pos + 1,appWidgetId,filterOld,maxDate);
					// A cursor that is neither before the first row nor after the last one points
					// at a row; otherwise the filtered result for pos + 1 is empty.
					if ((!mCursor.isAfterLast()) && (!mCursor.isBeforeFirst())) {
						/**
						 * 保存读取到的新闻信息
						 */
						newsId = mCursor.getInt(0);
						remoteView.setOnClickPendingIntent(R.id.mainLayout, makeBrowserPendingIntent(getApplicationContext(), newsId, pos));
						String source = mCursor.getString(2);
						// Example: a 40-character source with cropAt 25 becomes its first 25
						// characters plus "...", 28 in all.
						if (source.length() > cropAt)
							source = source.substring(0, cropAt).concat("...");
						String feedtitle = mCursor.getString(3);
						feedtitle = HTMLEntities.decode(feedtitle);
						Long feedpubdate = mCursor.getLong(5);
						// Age of the item in milliseconds, from the column 5 timestamp to now.
						long timeElapsed = (new Date().getTime() - feedpubdate);
						if((maxDate > 0) && (timeElapsed >= maxDate))
						{
							// At position 0 an item that is too old means nothing is new enough:
							// scrolling stops and the "no news" text is shown with a click that
							// opens nothing.
							if(pos == 0)
							{
								if(autoScroll)
									CleanWidgetsProvider.setScrollAlarm(getApplicationContext(), appWidgetId, -1,0);
								remoteView.setTextViewText(R.id.feedtitle, getString(R.string.nonews1));
								remoteView.setTextViewText(R.id.feeddescription, getString(R.string.nonews2));
								remoteView.setTextViewText(R.id.feedpubdate, "");
								remoteView.setViewVisibility(R.id.widget_list_data_img, View.GONE);
								remoteView.setOnClickPendingIntent(R.id.mainLayout, makeNullPendingIntent(getApplicationContext()));
								mCursor.close();
								mDbHelper.close();
								return remoteView;
							}
							else
							{
								// too old post reached, reset position and start from latest post
								SharedPreferences.Editor edit = prefs.edit();
								// Further down the list, -1 is stored and the method calls itself
								// with PLUS, which turns -1 into 0 and draws the first item again.
								edit.putInt("position" + appWidgetId, -1);
								edit.commit();
								mCursor.close();
								mDbHelper.close();
								return buildUpdate(getApplicationContext(), appWidgetId, PLUS);
							}
						}
						// Column 7 is the read flag and column 8 the favourite flag; each counts
						// as set when it equals 1.
						int read = mCursor.getInt(7);
						int fave = mCursor.getInt(8);
						int color = Integer.valueOf(CleanWidgetDisplay.getTheme(getApplicationContext()));
						// Themes 2 and 3 prefix the source with "// "; a favourite gets an HTML
						// heart entity that Html.fromHtml renders below.
						if(color == 2 || color == 3)
							source = "// " + source;
						if(fave == 1)
							source += "&nbsp;&hearts;";
						String dateText = Utils.dateText(feedpubdate);
						Spanned spa;
						Spanned tmp;
						// Only read, non-favourite items are dimmed when mark-as-read is on: their
						// title is not bold. Otherwise the title is bold, and themes 2 and 3 also
						// make the source bold.
						if(read == 1 && fave != 1 && markAsRead)
						{
							spa = Html.fromHtml(source, null,null);
							tmp = Html.fromHtml(feedtitle, null, null);
						}
						else
						{
							if(color == 2 || color == 3)
								spa = Html.fromHtml("<b>" + source + "</b>", null,null);
							else
								spa = Html.fromHtml(source, null,null);
							tmp = Html.fromHtml("<b>" + feedtitle + "</b>", null, null);
						}
						// Text colours follow the theme: black for 0; grey title and date with
						// white description for 1 and 4; blue title with white text for 2 and 3.
						if(color == 0)
						{
							remoteView.setTextColor(R.id.feedtitle, 0xFF000000);
							remoteView.setTextColor(R.id.feeddescription, 0xFF000000);
							remoteView.setTextColor(R.id.feedpubdate, 0xFF000000);
						}
						else if(color == 1 || color == 4)
						{
							remoteView.setTextColor(R.id.feedtitle, 0xFFCCCCCC);
							remoteView.setTextColor(R.id.feeddescription, 0xFFFFFFFF);
							remoteView.setTextColor(R.id.feedpubdate, 0xFFCCCCCC);
						}
						else if(color == 2 || color == 3)
						{
							remoteView.setTextColor(R.id.feedtitle, 0xFF33B5E5);
							remoteView.setTextColor(R.id.feeddescription, 0xFFFFFFFF);
							remoteView.setTextColor(R.id.feedpubdate, 0xFFFFFFFF);
						}
						// The thumbnail path is the files directory plus "thumb_" plus
						// UrlImageViewHelper's filename for the column 12 URL.
						String imgUrl = mCursor.getString(12);
						String imgUri = "file://" + context.getFilesDir().getAbsolutePath() + "/thumb_" + UrlImageViewHelper.getFilenameForUrl(imgUrl);
						Uri uri = Uri.parse(imgUri);
						File f = new File(uri.getPath());
						boolean hasImg;
						boolean imgWidget = CleanWidgetSettings.getShowImgWidgetPref(context);
						// The image is shown only when the widget-image setting is on and the
						// thumbnail file has already been downloaded.
						if(imgWidget && f.exists())
							hasImg = true;
						else
							hasImg = false;
						// source was already cropped and prefixed, so it is not empty at this
						// point even when the database value was empty.
						if (source == null || source.equals(""))
							remoteView.setTextViewText(R.id.feedtitle, host);
						else
							remoteView.setTextViewText(R.id.feedtitle, spa);
						remoteView.setTextViewText(R.id.feeddescription, tmp);
						remoteView.setTextViewText(R.id.feedpubdate, dateText);
						if(hasImg)
						{
							remoteView.setViewVisibility(R.id.widget_list_data_img, View.VISIBLE);
							remoteView.setImageViewUri(R.id.widget_list_data_img, uri);
						}
						else
							remoteView.setViewVisibility(R.id.widget_list_data_img, View.GONE);
						// On the last row -1 is stored, so the next PLUS wraps to 0 and the minus
						// button below gets no target.
						if (mCursor.isLast())
						{
							SharedPreferences.Editor edit = prefs.edit();
							edit.putInt("position" + appWidgetId, -1);
							edit.commit();
						}
					} 
					else 
					{
						// Empty result: position goes back to 0. Only when pos was already 0 is
						// the "no news" screen drawn; otherwise the views keep the layout's
						// default text.
						SharedPreferences.Editor edit = prefs.edit();
						edit.putInt("position" + appWidgetId, 0);
						edit.commit();
						if(pos==0)
						{
							if(autoScroll)
								CleanWidgetsProvider.setScrollAlarm(getApplicationContext(), appWidgetId, -1, 0);
							remoteView.setTextViewText(R.id.feedtitle, getString(R.string.nonews3));
							remoteView.setTextViewText(R.id.feeddescription, getString(R.string.nonews2));
							remoteView.setTextViewText(R.id.feedpubdate, "");
							remoteView.setViewVisibility(R.id.widget_list_data_img, View.GONE);
							remoteView.setOnClickPendingIntent(R.id.mainLayout, makeNullPendingIntent(getApplicationContext()));
							mCursor.close();
							mDbHelper.close();
							return remoteView;
						}
					}
					// Minus is given a MINUS target only when a step back exists; at 0 or -1 it
					// gets the empty intent.
					if (prefs.getInt("position" + appWidgetId, 0) > 0) {
						/**
						 * 把按钮设置成上一步
						 * 传入的ID是相关小部件的ID
						 */
						remoteView.setOnClickPendingIntent(R.id.minusButton, CleanWidgetsProvider.makeControlPendingIntent(getApplicationContext(), MINUS, appWidgetId));
					} 
					else
						remoteView.setOnClickPendingIntent(R.id.minusButton, makeNullPendingIntent(getApplicationContext()));
					// Plus is given a PLUS target while the stored position is at most maxItems,
					// which covers -1 and 0 after a wrap.
					if (prefs.getInt("position" + appWidgetId, 0) <= maxItems) {
						/**
						 * 把按钮设置成下一步
						 */
						remoteView.setOnClickPendingIntent(R.id.plusButton, CleanWidgetsProvider.makeControlPendingIntent(getApplicationContext(), PLUS, appWidgetId));
					}
					// The cursor is closed on the normal path; the early returns above close it
					// and the adapter themselves.
					mCursor.close();
				} catch (SQLException e) {
					Log.i("CLEANWIDGETS", "SQL Exception for Row ID : " + prefs.getInt("position" + appWidgetId, 0));
				}
			} else {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("position" + appWidgetId, 0);
				edit.commit();
			}
		} catch (SQLException e) {
			// Reached when open() fails; the adapter is still closed below and the views are
			// returned undrawn.
			Log.i("CLEANWIDGETS", "SQL Exception, Database is locked or busy");
		}
		mDbHelper.close();
		return remoteView;

	}
	
	/**
	 * 向Google Reader请求新的token，失败时显示一个通知，提示重新认证
	 */
	public String notifyFreshToken(Context ctx, String tokenPref, String chosenAccountName)
	{
		// Stays empty if the request fails, so callers get a zero-length token.
		String _TOKEN = "";
		try {
			// Sends the stored token in the Authorization header and gives up after 4000 ms; the
			// reply body text is the new token.
			Document doc = Jsoup.connect(Constants._TOKEN_URL)
					.header("Authorization", "GoogleLogin auth="+tokenPref)
					.userAgent("Minimal Reader Pro")
					.timeout(4000)
					.get();
			_TOKEN = doc.body().text();
		} catch (IOException e) {
			// Any IOException, a timeout included, leads to a notification instead of an exception
			// for the caller.
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
			int icon = R.drawable.icon;
			CharSequence tickerText = getString(R.string.notifTitle);
			long when = System.currentTimeMillis();
			Notification notification = new Notification(icon, tickerText, when);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			Context context = getApplicationContext();
			CharSequence contentTitle = getString(R.string.notifTitle);
			CharSequence contentText = getString(R.string.notifDesc);
			Intent notificationIntent = new Intent(this, CleanWidgetDelete.class);
			notificationIntent.setAction("refreshToken");
			// Tapping the notification opens CleanWidgetDelete with action "refreshToken";
			// FLAG_AUTO_CANCEL removes the notification on tap.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			// Fixed id 1, so a repeated failure replaces the earlier notification instead of
			// adding one.
			mNotificationManager.notify(1, notification);
		}
		// Logs only the length, so the token itself never reaches the log.
		Log.w("TOKENSERVICE", "TOKEN RECIEVED, length : " + _TOKEN.length());
		return _TOKEN;
	}

	/**
	 * This function refreshes a single feed.
	 */
	public void refreshSingleFeed(Context context, int appWidgetId, int feedNumber, int maxFeeds, String selectedFeed, String selectedFeedTitle, int maxEntriesPref) {
		// feedNumber equal to maxFeeds marks the last feed of the widget; only then is the widget
		// redrawn.
		Log.i("CLEANSERVICE", "refreshSingleFeed with feed :" + selectedFeed );
		String importType = "";
		// Feed ids starting with "label/" load as a label and the reading list (Constants.READING_LIST) loads
		// everything. Any other id gets an empty import type.
		if(selectedFeed.startsWith("label/"))
			importType = "label";
		else if(selectedFeed.equals(Constants.READING_LIST))
			importType = "all";
		CleanDBHelper.fillData(selectedFeed, selectedFeedTitle, feedNumber,appWidgetId,maxEntriesPref, importType, context);
		// After the last feed scrolling restarts at the set speed and the view jumps back to the
		// newest item at position 0.
		if (feedNumber == maxFeeds) {
			Log.i("CLEANSERVICE", "LASTE FEED refreshSingleFeed with feed :" + selectedFeed );
			if(autoScroll)
				CleanWidgetsProvider.setScrollAlarm(getApplicationContext(), appWidgetId, autoScrollSpeed,0);
			SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", 0);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("position" + appWidgetId, 0);
			edit.commit();
			// Draws synchronously on the caller's thread and pushes the result directly.
			RemoteViews updateViews = buildUpdate(getApplicationContext(), appWidgetId, UPDATE);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
		}
	}
	/**
	 * The activity receives the widget id from the field, plus the item's row id and its position
	 * in the list.
	 */
	public PendingIntent makeBrowserPendingIntent(Context context, int newsId, int pos)
	{
		PendingIntent voidIntent = null;
		try {
			Intent active = new Intent(context, ReaderPagerActivity.class);
			active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
			active.putExtra("com.jv.minimalreader.newsId",newsId);
			active.putExtra("com.jv.minimalreader.position", pos);
			// newsId as the request code keeps one PendingIntent per item; FLAG_CANCEL_CURRENT
			// replaces an earlier one so the extras are current. Any exception is printed and null
			// returned.
			voidIntent = PendingIntent.getActivity(context, newsId, active, PendingIntent.FLAG_CANCEL_CURRENT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return voidIntent;
	}
	/**
	 * Builds a PendingIntent for an Intent with no target, used to replace an item's click action
	 * when nothing should open.
	 */
	public static PendingIntent makeNullPendingIntent(Context context) {
		PendingIntent voidIntent = null;
		try {
			Intent active = new Intent();
			// Request code 0 with FLAG_CANCEL_CURRENT means every call replaces the previous empty
			// intent.
			voidIntent = PendingIntent.getActivity(context, 0, active, PendingIntent.FLAG_CANCEL_CURRENT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return voidIntent;
	}

	/**
	 * True only when an active network exists and reports itself connected; no network gives
	 * false.
	 */
	public boolean isConnectedToInternet(Context c) {
		ConnectivityManager connectivityManager = (ConnectivityManager) c
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected())
			return true;
		else
			return false;
	}
	/**
	 * Created with the service, which Android builds on the main thread, so posted runnables
	 * update the widget there.
	 */
	final Handler uiThreadCallback = new Handler();
}
