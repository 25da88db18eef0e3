/*
 * Drives a home-screen news widget's list of up to six items per page. Each start intent carries a
 * command as its action and a widget id, and onStart rebuilds the RemoteViews from the layout and
 * theme preferences through initLayout and chooseLayout. It then either starts a feed reload or,
 * on a worker thread, runs buildUpdate to page through database rows and fill the item slots. The
 * page position lives in the "prefs" SharedPreferences under "position" plus the widget id;
 * buildUpdate moves it by feedsToDisplay and sets it to 0 or -1 at the ends. remoteView, command
 * and appWidgetId are shared fields, so initLayout must run before anything writes to the views,
 * and the finished views reach the widget through AppWidgetManager.updateAppWidget on the main
 * thread.
 */
package com.jv.minimalreader.large;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.jv.minimalreader.Constants;
import com.jv.minimalreader.CleanWidgetDelete;
import com.jv.minimalreader.CleanWidgetDisplay;
import com.jv.minimalreader.CleanWidgetSettings;
import com.jv.minimalreader.HTMLEntities;
import com.jv.minimalreader.R;
import com.jv.minimalreader.Utils;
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
 * onBind returns null, so the service is reached only through start intents whose action is one of
 * the command constants below and whose extras hold an int under "appWidgetId".
 */
public class CleanWidgetsServiceLarge extends Service {

	// the "remoteView" object holds the actual widget display

	public boolean autoScroll;
	/**
	 * Scroll speed read from settings on every start and passed to setScrollAlarm when a manual
	 * step or the last feed of a reload re-arms the alarm; autoScroll decides whether alarm calls
	 * are made at all.
	 */
	public int autoScrollSpeed;
	/**
	 * Widget currently being drawn, overwritten by each start and by the private buildUpdate; the
	 * pending-intent builders read this field, not a parameter, for their widget-id extra.
	 */
	public int appWidgetId;
	/**
	 * Row id of the item last read from the cursor, reused as the request code of that slot's
	 * reader and mark-as-read pending intents.
	 */
	public int newsId;
	/**
	 * Starts at 4 and is reset by chooseLayout from the items-per-page preference; a preference
	 * value other than 4, 5 or 6 leaves whatever the previous start set.
	 */
	public int feedsToDisplay = 4;
	/**
	 * Headline length limit in characters, after which the text is cut and "..." appended;
	 * chooseLayout sets 90, 70 or 200 from the text-size preference.
	 */
	public int cropHeadline = 70;
	/**
	 * Highest absolute item index plus one that can be shown, reloaded from settings at each
	 * build; slots whose index pos + i reaches it end the page.
	 */
	public int maxItems = 30;
	/**
	 * Age filter handed to fetchFeedItemWithFilters, parsed with Long.valueOf from the settings
	 * string on each build.
	 */
	public long maxDate = 0;
	/**
	 * Action of the current start, compared with the constants below by every branch in onStart
	 * and buildUpdate.
	 */
	public String command;
	public boolean connected;
	/**
	 * chooseLayout replaces this with a new RemoteViews on each call, dropping anything set on the
	 * old one; every helper below writes to whichever instance the field holds at that moment.
	 */
	public RemoteViews remoteView;
	/**
	 * Source names longer than this many characters are cut to it and get "..." appended;
	 * initLayout sets it back to 20 on every start.
	 */
	public int cropAt = 20;

	/**
	 * Created with the no-argument constructor while the service is built on the main thread, so
	 * runnables posted to it from worker threads run on the main thread.
	 */
	final Handler uiThreadCallback = new Handler();

	/**
	 * Commands arriving as intent actions. PLUS and MINUS page forward and back and re-arm the
	 * scroll alarm; the AUTO variants page without touching the alarm; the FAVOURITES variants
	 * page the favourites list; REFRESH and REFRESH_AUTO reload feeds, the manual one with toasts
	 * and errors; UPDATE redraws in place; FIRST_UPDATE also checks for thumbnails.
	 */
	public static final String PLUS = "plus";
	public static final String MINUS = "minus";
	public static final String PLUSAUTO = "plusauto";
	public static final String MINUSAUTO = "minusauto";
	public static final String REFRESH = "refresh";
	public static final String REFRESH_AUTO = "refresh_auto";
	public static final String UPDATE = "update";
	public static final String FIRST_UPDATE = "firstupdate";
	public static final String SHOW_FAVOURITES = "showfavourites";
	public static final String MINUS_FAVOURITES = "minusfavourites";
	public static final String PLUS_FAVOURITES = "plusfavourites";

	/** {@inheritDoc} */
	public IBinder onBind(Intent arg0) {
		Log.i("ServiceLarge", "onBind");
		// Returning null refuses binding, so callers can only use startService.
		return null;
	}

	/**
	 * Only logs the default display's width and height; nothing is stored or returned.
	 */
	public void getScreenResolution() {

		WindowManager w = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();

		int width = d.getWidth();
		int height = d.getHeight();

		Log.v("TESTSIZE", "SCREEN INFO -- Width = " + width + " Height = "
				+ height);

	}

	/**
	 * Hides the sixth slot's container and its three text views; chooseLayout calls this when
	 * fewer than six items fit on a page.
	 */
	public void hideLayout6() {
		this.remoteView.setViewVisibility(R.id.mainLayout6, View.GONE);
		this.remoteView.setViewVisibility(R.id.feedtitle6, View.GONE);
		this.remoteView.setViewVisibility(R.id.feeddescription6, View.GONE);
		this.remoteView.setViewVisibility(R.id.feedpubdate6, View.GONE);
	}

	/**
	 * Reverses hideLayout6 on the current remoteView; because chooseLayout creates a fresh
	 * RemoteViews each time, one of the two is applied on every build.
	 */
	public void showLayout6() {
		this.remoteView.setViewVisibility(R.id.mainLayout6, View.VISIBLE);
		this.remoteView.setViewVisibility(R.id.feedtitle6, View.VISIBLE);
		this.remoteView.setViewVisibility(R.id.feeddescription6, View.VISIBLE);
		this.remoteView.setViewVisibility(R.id.feedpubdate6, View.VISIBLE);
	}

	/**
	 * Same as hideLayout6 for the fifth slot, used only when four items fit on a page.
	 */
	public void hideLayout5() {
		this.remoteView.setViewVisibility(R.id.mainLayout5, View.GONE);
		this.remoteView.setViewVisibility(R.id.feedtitle5, View.GONE);
		this.remoteView.setViewVisibility(R.id.feeddescription5, View.GONE);
		this.remoteView.setViewVisibility(R.id.feedpubdate5, View.GONE);
	}

	/**
	 * Makes the fifth slot and its texts visible again for five or six items per page.
	 */
	public void showLayout5() {
		this.remoteView.setViewVisibility(R.id.mainLayout5, View.VISIBLE);
		this.remoteView.setViewVisibility(R.id.feedtitle5, View.VISIBLE);
		this.remoteView.setViewVisibility(R.id.feeddescription5, View.VISIBLE);
		this.remoteView.setViewVisibility(R.id.feedpubdate5, View.VISIBLE);
	}

	/**
	 * Sets the text size of all six slots by calling TextView.setTextSize(float), in scaled
	 * pixels, through RemoteViews reflection: 12 for the feedtitle views, which hold the source
	 * name, 15 for the feeddescription views, which hold the headline, and 12 for dates.
	 */
	public void setBigFontSize() {
		this.remoteView.setFloat(R.id.feedtitle, "setTextSize", (float) 12);
		this.remoteView.setFloat(R.id.feeddescription, "setTextSize",
				(float) 15);
		this.remoteView.setFloat(R.id.feedpubdate, "setTextSize", (float) 12);
		this.remoteView.setFloat(R.id.feedtitle2, "setTextSize", (float) 12);
		this.remoteView.setFloat(R.id.feeddescription2, "setTextSize",
				(float) 15);
		this.remoteView.setFloat(R.id.feedpubdate2, "setTextSize", (float) 12);
		this.remoteView.setFloat(R.id.feedtitle3, "setTextSize", (float) 12);
		this.remoteView.setFloat(R.id.feeddescription3, "setTextSize",
				(float) 15);
		this.remoteView.setFloat(R.id.feedpubdate3, "setTextSize", (float) 12);
		this.remoteView.setFloat(R.id.feedtitle4, "setTextSize", (float) 12);
		this.remoteView.setFloat(R.id.feeddescription4, "setTextSize",
				(float) 15);
		this.remoteView.setFloat(R.id.feedpubdate4, "setTextSize", (float) 12);
		this.remoteView.setFloat(R.id.feedtitle5, "setTextSize", (float) 12);
		this.remoteView.setFloat(R.id.feeddescription5, "setTextSize",
				(float) 15);
		this.remoteView.setFloat(R.id.feedpubdate5, "setTextSize", (float) 12);
		this.remoteView.setFloat(R.id.feedtitle6, "setTextSize", (float) 12);
		this.remoteView.setFloat(R.id.feeddescription6, "setTextSize",
				(float) 15);
		this.remoteView.setFloat(R.id.feedpubdate6, "setTextSize", (float) 12);
	}

	/**
	 * Medium sizes for all six slots: 12 for the source line, 13 for the headline and 10 for the
	 * date.
	 */
	public void setMediumFontSize() {
		this.remoteView.setFloat(R.id.feedtitle, "setTextSize", (float) 12);
		this.remoteView.setFloat(R.id.feeddescription, "setTextSize",
				(float) 13);
		this.remoteView.setFloat(R.id.feedpubdate, "setTextSize", (float) 10);
		this.remoteView.setFloat(R.id.feedtitle2, "setTextSize", (float) 12);
		this.remoteView.setFloat(R.id.feeddescription2, "setTextSize",
				(float) 13);
		this.remoteView.setFloat(R.id.feedpubdate2, "setTextSize", (float) 10);
		this.remoteView.setFloat(R.id.feedtitle3, "setTextSize", (float) 12);
		this.remoteView.setFloat(R.id.feeddescription3, "setTextSize",
				(float) 13);
		this.remoteView.setFloat(R.id.feedpubdate3, "setTextSize", (float) 10);
		this.remoteView.setFloat(R.id.feedtitle4, "setTextSize", (float) 12);
		this.remoteView.setFloat(R.id.feeddescription4, "setTextSize",
				(float) 13);
		this.remoteView.setFloat(R.id.feedpubdate4, "setTextSize", (float) 10);
		this.remoteView.setFloat(R.id.feedtitle5, "setTextSize", (float) 12);
		this.remoteView.setFloat(R.id.feeddescription5, "setTextSize",
				(float) 13);
		this.remoteView.setFloat(R.id.feedpubdate5, "setTextSize", (float) 10);
		this.remoteView.setFloat(R.id.feedtitle6, "setTextSize", (float) 12);
		this.remoteView.setFloat(R.id.feeddescription6, "setTextSize",
				(float) 13);
		this.remoteView.setFloat(R.id.feedpubdate6, "setTextSize", (float) 10);
	}

	/**
	 * Small sizes for all six slots: 11 for the source line and the headline, 9 for the date.
	 */
	public void setSmallFontSize() {
		this.remoteView.setFloat(R.id.feedtitle, "setTextSize", (float) 11);
		this.remoteView.setFloat(R.id.feeddescription, "setTextSize",
				(float) 11);
		this.remoteView.setFloat(R.id.feedpubdate, "setTextSize", (float) 9);
		this.remoteView.setFloat(R.id.feedtitle2, "setTextSize", (float) 11);
		this.remoteView.setFloat(R.id.feeddescription2, "setTextSize",
				(float) 11);
		this.remoteView.setFloat(R.id.feedpubdate2, "setTextSize", (float) 9);
		this.remoteView.setFloat(R.id.feedtitle3, "setTextSize", (float) 11);
		this.remoteView.setFloat(R.id.feeddescription3, "setTextSize",
				(float) 11);
		this.remoteView.setFloat(R.id.feedpubdate3, "setTextSize", (float) 9);
		this.remoteView.setFloat(R.id.feedtitle4, "setTextSize", (float) 11);
		this.remoteView.setFloat(R.id.feeddescription4, "setTextSize",
				(float) 11);
		this.remoteView.setFloat(R.id.feedpubdate4, "setTextSize", (float) 9);
		this.remoteView.setFloat(R.id.feedtitle5, "setTextSize", (float) 11);
		this.remoteView.setFloat(R.id.feeddescription5, "setTextSize",
				(float) 11);
		this.remoteView.setFloat(R.id.feedpubdate5, "setTextSize", (float) 9);
		this.remoteView.setFloat(R.id.feedtitle6, "setTextSize", (float) 11);
		this.remoteView.setFloat(R.id.feeddescription6, "setTextSize",
				(float) 11);
		this.remoteView.setFloat(R.id.feedpubdate6, "setTextSize", (float) 9);
	}

	/**
	 * Initialize the widget layout and theme, and set up click actions for
	 * the outside buttons.
	 */
	public void initLayout() {

		// Theme and layout preferences are stored as strings and parsed here; a non-numeric value
		// makes Integer.valueOf throw NumberFormatException and ends the start.
		int chosenTheme = Integer
				.valueOf(CleanWidgetDisplay.getTheme_large(getApplicationContext()));
		int chosenLayout = Integer
				.valueOf(CleanWidgetDisplay.getLayout_large(getApplicationContext()));
		boolean cornerBackground = CleanWidgetDisplay
				.getCornerBackgroundPref_large(getApplicationContext());
		boolean showBackground = CleanWidgetDisplay
				.getShowBackgroundPref_large(getApplicationContext());
		boolean showBorder = CleanWidgetDisplay
				.getBorderBackgroundPref_large(getApplicationContext());

		// Reset on each start, so the source crop length is fixed at 20 whatever an earlier build
		// left.
		cropAt = 20;

		// Must run first: it replaces remoteView, so the click handlers and images set below land
		// on the new instance and not on the previous start's.
		chooseLayout();

		// CONFIG AND REFRESH BUTTONS
		remoteView.setOnClickPendingIntent(R.id.configButton,
				CleanWidgetsProviderLarge.makeConfigPendingIntent(
						getApplicationContext(), appWidgetId));
		// The refresh button sends a REFRESH command for this widget, built by the provider class,
		// so a tap comes back through onStart.
		remoteView.setOnClickPendingIntent(R.id.refreshButton,
				CleanWidgetsProviderLarge.makeControlPendingIntent(
						getApplicationContext(), REFRESH, appWidgetId));

		// The page counter area opens the mark-as-read screen with news id 0, in favourites mode
		// when the current command is one of the three favourites commands.
		boolean tmpFav = false;

		if (command.equals(CleanWidgetsServiceLarge.SHOW_FAVOURITES)
				|| command.equals(CleanWidgetsServiceLarge.PLUS_FAVOURITES)
				|| command.equals(CleanWidgetsServiceLarge.MINUS_FAVOURITES)) {
			tmpFav = true;
		}

		remoteView.setOnClickPendingIntent(R.id.countTextLayout,
				makeMarkAsReadPendingIntent(getApplicationContext(), tmpFav, 0));

		// Themes 0 to 4 pick the background art, arrow and button icons and counter colour: theme
		// 0 uses black icons and black counter text, the others white. With the background
		// preference off, resource 0 clears the background image. Themes 0 and 1 also vary the art
		// by the corner and border preferences. Any other theme value leaves the layout's own
		// images.
		switch (chosenTheme) {

		case 0:
			if (showBackground) {
				if (cornerBackground) {
					if (showBorder) {
						remoteView
								.setImageViewResource(
										R.id.widgetBackgroundImg,
										R.drawable.theme_lightglass_square_with_border);
					} else {
						remoteView.setImageViewResource(
								R.id.widgetBackgroundImg,
								R.drawable.theme_lightglass_square);
					}
				} else {
					if (showBorder) {
						remoteView
								.setImageViewResource(R.id.widgetBackgroundImg,
										R.drawable.theme_lightglass_with_border);
					} else {
						remoteView.setImageViewResource(
								R.id.widgetBackgroundImg,
								R.drawable.theme_lightglass);
					}
				}
			} else {
				remoteView.setImageViewResource(R.id.widgetBackgroundImg, 0);
			}
			remoteView.setImageViewResource(R.id.minusButton,
					R.drawable.left_black2);
			remoteView.setImageViewResource(R.id.plusButton,
					R.drawable.right_black2);
			remoteView.setImageViewResource(R.id.refreshImage,
					R.drawable.refreshicon_black2);
			remoteView.setImageViewResource(R.id.configImage,
					R.drawable.settingsicon_black2);
			remoteView.setTextColor(R.id.countText, Color.BLACK);
			break;

		case 1:
			if (showBackground) {
				if (cornerBackground) {
					if (showBorder)
						remoteView
								.setImageViewResource(
										R.id.widgetBackgroundImg,
										R.drawable.theme_darkglass_square_with_border);
					else
						remoteView.setImageViewResource(
								R.id.widgetBackgroundImg,
								R.drawable.theme_darkglass_square);
				} else {
					if (showBorder) {
						remoteView
								.setImageViewResource(R.id.widgetBackgroundImg,
										R.drawable.theme_darkglass_with_border);
					} else {
						remoteView.setImageViewResource(
								R.id.widgetBackgroundImg,
								R.drawable.theme_darkglass);
					}
				}
			} else {
				remoteView.setImageViewResource(R.id.widgetBackgroundImg, 0);
			}

			remoteView.setImageViewResource(R.id.minusButton,
					R.drawable.left_white2);
			remoteView.setImageViewResource(R.id.plusButton,
					R.drawable.right_white2);
			remoteView
					.setImageViewResource(R.id.refreshImage, R.drawable.refreshnew);
			remoteView
					.setImageViewResource(R.id.configImage, R.drawable.settingsnew2);
			remoteView.setTextColor(R.id.countText, Color.WHITE);
			break;
		case 2:
			if (showBackground) {
				remoteView.setImageViewResource(R.id.widgetBackgroundImg,
						R.drawable.theme_new_ics_with_border);
			} else {
				remoteView.setImageViewResource(R.id.widgetBackgroundImg, 0);	
			}

			remoteView.setImageViewResource(R.id.minusButton,
					R.drawable.left_white2);
			remoteView.setImageViewResource(R.id.plusButton,
					R.drawable.right_white2);
			remoteView.setImageViewResource(R.id.refreshImage,
					R.drawable.refreshnew);
			remoteView.setImageViewResource(R.id.configImage,
					R.drawable.settingsnew2);
			remoteView.setTextColor(R.id.countText, Color.WHITE);
			break;
		case 3:
			if (showBackground) {
				remoteView.setImageViewResource(R.id.widgetBackgroundImg,
						R.drawable.ics_dark_bg_clickable);
			} else {
				remoteView.setImageViewResource(R.id.widgetBackgroundImg, 0);	
			}

			remoteView.setImageViewResource(R.id.minusButton,
					R.drawable.left_white2);
			remoteView.setImageViewResource(R.id.plusButton,
					R.drawable.right_white2);
			remoteView.setImageViewResource(R.id.refreshImage,
					R.drawable.refreshnew);
			remoteView.setImageViewResource(R.id.configImage,
					R.drawable.settingsnew2);
			remoteView.setTextColor(R.id.countText, Color.WHITE);
			break;
		case 4:

			if (showBackground) {
				remoteView.setImageViewResource(R.id.widgetBackgroundImg,
						R.drawable.glass_clear);
			} else {
				remoteView.setImageViewResource(R.id.widgetBackgroundImg, 0);	
			}

			remoteView.setImageViewResource(R.id.minusButton,
					R.drawable.left_white2);
			remoteView.setImageViewResource(R.id.plusButton,
					R.drawable.right_white2);
			remoteView.setImageViewResource(R.id.refreshImage,
					R.drawable.refreshnew);
			remoteView.setImageViewResource(R.id.configImage,
					R.drawable.settingsnew2);
			remoteView.setTextColor(R.id.countText, Color.WHITE);
			break;

		}
		
		//image layouts
		if(chosenLayout == 2){
			// Layout 2 clears all four button images and layout 1 only the refresh and settings
			// images, overriding what the theme set above; the click handlers stay in place.
			remoteView.setImageViewResource(R.id.minusButton, 0);
			remoteView.setImageViewResource(R.id.plusButton, 0);
			remoteView.setImageViewResource(R.id.refreshImage, 0);
			remoteView.setImageViewResource(R.id.configImage, 0);		
		} else if(chosenLayout == 1){
			remoteView.setImageViewResource(R.id.refreshImage, 0);
			remoteView.setImageViewResource(R.id.configImage, 0);
		}

		// Published at once so the widget shows the new styling before any data is loaded.
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(getApplicationContext());
		appWidgetManager.updateAppWidget(appWidgetId, remoteView);
	}

	/**
	 * Builds a fresh RemoteViews and applies the display preferences: button side and theme choose
	 * the layout resource, text size sets the headline crop and fonts, items per page sets how
	 * many slots show, and the date and source preferences set their visibility.
	 */
	public void chooseLayout() {

		boolean invertButtons = CleanWidgetDisplay
				.getInvertButtonsPref_large(getApplicationContext());
		// A true value from this preference makes the dates visible, as the branch further down
		// shows.
		boolean showDate = CleanWidgetDisplay
				.getHideDatePrefPref_large(getApplicationContext());
		boolean showBlogTitle = CleanWidgetDisplay
				.getShowBlogTitlePref_large(getApplicationContext());

		int textSizePref = Integer.valueOf(CleanWidgetDisplay
				.getTextSizePref_large(getApplicationContext()));
		int chosenTheme = Integer.valueOf(CleanWidgetDisplay
				.getTheme_large(getApplicationContext()));
		int chosenItemsPerPage = Integer.valueOf(CleanWidgetDisplay
				.getItemsPerPagePref_large(getApplicationContext()));

		// Only theme 1 uses the plain layouts; every other theme value uses the "_white" variants,
		// in both the inverted and normal arrangement.
		if (invertButtons) {

			if (chosenTheme == 1) {
				remoteView = new RemoteViews(getApplicationContext()
						.getPackageName(), R.layout.zinverted_large_layout_left);
			} else {
				remoteView = new RemoteViews(getApplicationContext()
						.getPackageName(),
						R.layout.zinverted_large_layout_left_white);
			}

		} else {

			if (chosenTheme == 1) {
				remoteView = new RemoteViews(getApplicationContext()
						.getPackageName(), R.layout.large_layout_left);
			} else {
				remoteView = new RemoteViews(getApplicationContext()
						.getPackageName(), R.layout.large_layout_left_white);
			}

		}

		// Text size 0 allows 90 headline characters, 1 allows 70 and 2 allows 200; other values
		// keep the previous crop.
		if (textSizePref == 0) {
			cropHeadline = 90;
		} else if (textSizePref == 1) {
			cropHeadline = 70;
		} else if (textSizePref == 2) {
			cropHeadline = 200;
		}

		// items per page
		if (chosenItemsPerPage == 6) {
			// feedsToDisplay is both the paging step and the number of slots filled: 6, 5 or 4,
			// with the slots past it hidden.
			feedsToDisplay = 6;
			showLayout5();
			showLayout6();
		} else if (chosenItemsPerPage == 5) {
			feedsToDisplay = 5;
			showLayout5();
			hideLayout6();
		} else if (chosenItemsPerPage == 4) {
			feedsToDisplay = 4;
			hideLayout5();
			hideLayout6();
		}

		// Font sizes follow the same preference; with an unknown value the layout's own sizes
		// remain.
		if (textSizePref == 0) {
			setSmallFontSize();
		} else if (textSizePref == 1) {
			setMediumFontSize();
		} else if (textSizePref == 2) {
			setBigFontSize();
		}

		// With dates on, slots 1 to 4 always show them, slot 5 only for sizes 0 and 1 and slot 6
		// only for size 0; for size 2 those two keep what showLayout or hideLayout set. With dates
		// off all six are hidden.
		if (showDate) {
			remoteView.setViewVisibility(R.id.feedpubdate, View.VISIBLE);
			remoteView.setViewVisibility(R.id.feedpubdate2, View.VISIBLE);
			remoteView.setViewVisibility(R.id.feedpubdate3, View.VISIBLE);
			remoteView.setViewVisibility(R.id.feedpubdate4, View.VISIBLE);

			if (textSizePref == 0 || textSizePref == 1) {
				remoteView.setViewVisibility(R.id.feedpubdate5, View.VISIBLE);
			}

			if (textSizePref == 0) {
				remoteView.setViewVisibility(R.id.feedpubdate6, View.VISIBLE);
			}

		} else {
			remoteView.setViewVisibility(R.id.feedpubdate, View.GONE);
			remoteView.setViewVisibility(R.id.feedpubdate2, View.GONE);
			remoteView.setViewVisibility(R.id.feedpubdate3, View.GONE);
			remoteView.setViewVisibility(R.id.feedpubdate4, View.GONE);
			remoteView.setViewVisibility(R.id.feedpubdate5, View.GONE);
			remoteView.setViewVisibility(R.id.feedpubdate6, View.GONE);
		}

		// Source lines follow the same rule as dates: slots 1 to 4 always, slot 5 for sizes 0 and
		// 1, slot 6 for size 0, all hidden when the preference is off.
		if (showBlogTitle) {
			remoteView.setViewVisibility(R.id.feedtitle, View.VISIBLE);
			remoteView.setViewVisibility(R.id.feedtitle2, View.VISIBLE);
			remoteView.setViewVisibility(R.id.feedtitle3, View.VISIBLE);
			remoteView.setViewVisibility(R.id.feedtitle4, View.VISIBLE);
			if (textSizePref == 0 || textSizePref == 1) {
				remoteView.setViewVisibility(R.id.feedtitle5, View.VISIBLE);
			}

			if (textSizePref == 0) {
				remoteView.setViewVisibility(R.id.feedtitle6, View.VISIBLE);
			}

		} else {
			remoteView.setViewVisibility(R.id.feedtitle, View.GONE);
			remoteView.setViewVisibility(R.id.feedtitle2, View.GONE);
			remoteView.setViewVisibility(R.id.feedtitle3, View.GONE);
			remoteView.setViewVisibility(R.id.feedtitle4, View.GONE);
			remoteView.setViewVisibility(R.id.feedtitle5, View.GONE);
			remoteView.setViewVisibility(R.id.feedtitle6, View.GONE);
		}

	}

	/**
	 * Handle actual dispatch of intent triggered by users pressing buttons on
	 * widget. This will load data from service and trigger buildUpdate() to
	 * push new values into gadget.
	 */
	public synchronized void onStart(Intent intent, int startId) {

		// The intent must carry extras; getExtras() returns null for an intent without any, and
		// this line would then throw.
		command = intent.getAction();
		appWidgetId = intent.getExtras().getInt("appWidgetId");

		Log.w("TESTSETVICE", "#### Service started, with widget id "
				+ appWidgetId + " and command " + command + " ####");

		// Styles and publishes the layout; the button handlers below are set again on the same
		// remoteView that initLayout created.
		initLayout();

		// CONFIG AND REFRESH BUTTONS
		remoteView.setOnClickPendingIntent(R.id.configButton,
				CleanWidgetsProviderLarge.makeConfigPendingIntent(
						getApplicationContext(), appWidgetId));
		remoteView.setOnClickPendingIntent(R.id.refreshButton,
				CleanWidgetsProviderLarge.makeControlPendingIntent(
						getApplicationContext(), REFRESH, appWidgetId));

		boolean tmpFav = false;

		if (command.equals(CleanWidgetsServiceLarge.SHOW_FAVOURITES)
				|| command.equals(CleanWidgetsServiceLarge.PLUS_FAVOURITES)
				|| command.equals(CleanWidgetsServiceLarge.MINUS_FAVOURITES)) {
			tmpFav = true;
		}

		remoteView.setOnClickPendingIntent(R.id.countTextLayout,
				makeMarkAsReadPendingIntent(getApplicationContext(), tmpFav, 0));

		// Auto-scroll settings are read here once per start and used by buildUpdate and the
		// refresh branch to arm or cancel the scroll alarm.
		autoScroll = CleanWidgetSettings
				.getAutoScroll_large(getApplicationContext());
		autoScrollSpeed = Integer.valueOf(CleanWidgetSettings
				.getAutoScrollSpeedPref_large(getApplicationContext()));

		// This start's widget, command and views: a later start replaces the fields before the
		// threads and posts below run.
		final int id = appWidgetId;
		final String cmd = command;
		final RemoteViews views = remoteView;

		// Posted by worker threads after a build: publishes the captured views for the captured
		// widget and, after a manual refresh, shows a short toast.
		Runnable runInUIThread0 = new Runnable() {
			@Override
			public void run() {
				if (cmd.equals(CleanWidgetsServiceLarge.REFRESH)) {
					Toast.makeText(CleanWidgetsServiceLarge.this
							.getApplicationContext(), "刷新完成", Toast.LENGTH_SHORT)
							.show();
				}
				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(getApplicationContext());
				appWidgetManager.updateAppWidget(id, views);

			}
		};

		// Runs on the main thread and decides from the image-download setting and the network
		// whether to fetch thumbnails; with the Wi-Fi-only image setting on, only a Wi-Fi
		// connection counts. If allowed, it downloads, rebuilds and publishes on a new thread;
		// otherwise a manual refresh still gets its toast.
		Runnable checkImages = new Runnable() {

			@Override
			public void run() {

				boolean imgEnabled = CleanWidgetSettings
						.getEnableImgDlPref_large(getApplicationContext());

				boolean imgWifiOnlyPref = CleanWidgetSettings
						.getImgWiFiOnlyPref_large(getApplicationContext());

				boolean connectionState = false;

				if (imgWifiOnlyPref) {
					connectionState = Utils
							.isConnectedOnWifi(getApplicationContext());
				} else {
					connectionState = Utils
							.isConnectedToInternet(getApplicationContext());
				}

				if (connectionState && imgEnabled) {

					if (cmd.equals(CleanWidgetsServiceLarge.REFRESH)) {
						Toast.makeText(CleanWidgetsServiceLarge.this
								.getApplicationContext(), "正在下载图片", Toast.LENGTH_SHORT)
								.show();
					}

					// Downloading is blocking network work, so it runs off the main thread; the
					// rebuild that follows picks up new thumbnails because buildUpdate checks each
					// file with File.exists.
					Thread widgetRefreshThread = new Thread() {

						public void run() {
							CleanDBHelper.downloadImages(
									getApplicationContext(), id);
							buildUpdate(id, cmd, views);
							uiThreadCallback.post(runInUIThread0);
						}

					};
					widgetRefreshThread.start();

				} else {
					if (cmd.equals(CleanWidgetsServiceLarge.REFRESH)) {

						Toast.makeText(CleanWidgetsServiceLarge.this
								.getApplicationContext(), "刷新完成", Toast.LENGTH_SHORT)
								.show();
					}
				}

			}

		};

		// Reload commands come here; paging and update commands go to the next branch, and any
		// other action only gets the styled layout from initLayout.
		if (command.equals(CleanWidgetsServiceLarge.REFRESH)
				|| command.equals(CleanWidgetsServiceLarge.REFRESH_AUTO))
		{

			// The Wi-Fi-only reader setting restricts only automatic reloads. Example: setting on
			// and only mobile data available, a REFRESH goes ahead while a REFRESH_AUTO does
			// nothing.
			boolean wifiOnlyPref = ReaderPreferenceActivity
					.getWifiOnlyPrefReader(getApplicationContext());

			boolean connected = false;

			if (wifiOnlyPref) {
				if (!command.equals(CleanWidgetsServiceLarge.REFRESH)) {
					connected = Utils.isConnectedOnWifi(getApplicationContext());
				} else {
					connected = Utils
							.isConnectedToInternet(getApplicationContext());
				}
			} else {
				connected = Utils.isConnectedToInternet(getApplicationContext());
			}

			if (connected) {

				if (command.equals(CleanWidgetsServiceLarge.REFRESH)) {

					// Does network I/O, so it gets its own thread; its returned token is not used
					// here, and only the failure notification of notifyFreshToken has an effect.
					Thread notifThread = new Thread() {
						public void run() {
							SharedPreferences prefs = getApplicationContext()
									.getSharedPreferences("prefs", 0);

							String tokenPref = prefs.getString("tokenPref", "");
							String chosenAccountName = prefs.getString(
									"chosenAccountName", "");

							notifyFreshToken(getApplicationContext(),
									tokenPref, chosenAccountName);
						}
					};
					notifThread.start();

					// Puts the manual-refresh message in the middle slot, index 2, and blanks the
					// other five, so the widget shows progress while the reload runs.
					remoteView.setTextViewText(R.id.feedtitle3,
							getString(R.string.refreshmanual1));
					remoteView.setTextViewText(R.id.feeddescription3,
							getString(R.string.refreshmanual2));
					remoteView.setTextViewText(R.id.feedpubdate3, "");
					remoteView.setViewVisibility(R.id.widget_list_data_img3,
							View.GONE);
					this.setWhiteFontItem(2);

					this.clearItem1();
					this.clearItem2();
					this.clearItem4();
					this.clearItem5();
					this.clearItem6();

					AppWidgetManager appWidgetManager = AppWidgetManager
							.getInstance(getApplicationContext());
					appWidgetManager.updateAppWidget(appWidgetId, remoteView);

				}

				// delete alarm
				if (this.autoScroll) {
					// Speed -1 cancels the scroll alarm during the reload; refreshSingleFeed sets
					// it again when it handles the last feed.
					CleanWidgetsProviderLarge.setScrollAlarm(
							getApplicationContext(), appWidgetId, -1, 0);
				}

				// reload feed
				boolean showErrors = false;

				// showErrors is true only for a manual refresh and stays false for the automatic
				// one.
				if (command.equals(CleanWidgetsServiceLarge.REFRESH)) {
					showErrors = true;
				} else if (command.equals(CleanWidgetsServiceLarge.REFRESH_AUTO)) {
					showErrors = false;
				}

				DataHelper d = new DataHelper(getApplicationContext(),
						showErrors);
				d.launchRefreshTask(appWidgetId);

			} else if (command.equals(CleanWidgetsServiceLarge.REFRESH)) {
				// Only a manual refresh reports a missing connection; an automatic one fails
				// silently.
				Toast.makeText(getApplicationContext(),
						getString(R.string.nointernet), Toast.LENGTH_SHORT)
						.show();
			}

		} else if (command.equals(CleanWidgetsServiceLarge.PLUS)
				|| command.equals(CleanWidgetsServiceLarge.MINUS)
				|| command.equals(CleanWidgetsServiceLarge.PLUSAUTO)
				|| command.equals(CleanWidgetsServiceLarge.MINUSAUTO)
				|| command.equals(CleanWidgetsServiceLarge.UPDATE)
				|| command.equals(CleanWidgetsServiceLarge.FIRST_UPDATE)
				|| command.equals(CleanWidgetsServiceLarge.SHOW_FAVOURITES)
				|| command.equals(CleanWidgetsServiceLarge.PLUS_FAVOURITES)
				|| command.equals(CleanWidgetsServiceLarge.MINUS_FAVOURITES)) {

			// Paging and plain updates read the database off the main thread and then hand the
			// filled views to the main thread through runInUIThread0.
			Thread widgetUpdateThread2 = new Thread() {

				public void run() {

					buildUpdate(id, cmd, views);
					uiThreadCallback.post(runInUIThread0);
				}

			};
			widgetUpdateThread2.start();
			// A first update also fetches the pictures the image settings allow, then draws again.
			if (command.equals(CleanWidgetsServiceLarge.FIRST_UPDATE))
				uiThreadCallback.post(checkImages);
		}

		// stopSelf(startId) stops the service only when startId is the most recent start. The
		// worker threads launched above keep running.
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
		// The result reaches the widget through the views instance, not the return value:
		// remoteView is the same object the caller later publishes through runInUIThread0.
		buildUpdate(getApplicationContext(), id, cmd);
	}

	/**
	 * Build a widget update showing the current page of news items, or of
	 * favourites, for the given widget.
	 */

	public synchronized RemoteViews buildUpdate(Context context,
			int appWidgetId, String command) {

		// All paging state is in the "prefs" file under "position" plus the widget id; each write
		// is committed at once so the next start reads it.
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(
				"prefs", 0);
		Editor edit = prefs.edit();

		// Row cap and age filter are reloaded from settings on every build, so a settings change
		// takes effect on the next page step.
		this.maxItems = Integer.valueOf(CleanWidgetSettings
				.getMaxEntriesPref_large(getApplicationContext()));
		this.maxDate = Long.valueOf(CleanWidgetSettings
				.getFilterByAgePref_large(getApplicationContext()));
		boolean filterOld = CleanWidgetSettings
				.getFilterOldPref_large(getApplicationContext());

		// Read items are drawn without bold only when this display preference is on.
		boolean markAsRead = CleanWidgetDisplay
				.getMarkAsReadPref_large(getApplicationContext());

		// update the position

		if (command.equals(CleanWidgetsServiceLarge.PLUS)
				|| command.equals(CleanWidgetsServiceLarge.PLUSAUTO)
				|| command.equals(CleanWidgetsServiceLarge.PLUS_FAVOURITES)) {

			// A manual forward step re-arms the scroll alarm with the current speed; PLUSAUTO,
			// sent for automatic steps, leaves it as it is.
			if (command.equals(CleanWidgetsServiceLarge.PLUS)
					&& this.autoScroll) {
				CleanWidgetsProviderLarge.setScrollAlarm(context, appWidgetId,
						this.autoScrollSpeed, 0);
			}

			// Forward step: while position + 1 <= maxItems the position advances by
			// feedsToDisplay, otherwise it wraps to 0; a negative stored value, the -1 end marker,
			// becomes 0. Example: maxItems 30, step 4: 28 becomes 32, and the draw loop then finds
			// 32 >= 30 and starts over; 30 becomes 0.
			if (prefs.getInt("position" + appWidgetId, 0) + 1 <= this.maxItems) {

				if (prefs.getInt("position" + appWidgetId, 0) >= 0) {
					edit.putInt("position" + appWidgetId, prefs.getInt(
							"position" + appWidgetId, 0) + this.feedsToDisplay);
					edit.commit();
				} else {
					edit.putInt("position" + appWidgetId, 0);
					edit.commit();
				}

			} else {
				edit.putInt("position" + appWidgetId, 0);
				edit.commit();
			}

		} else if (command.equals(CleanWidgetsServiceLarge.MINUS)
				|| command.equals(CleanWidgetsServiceLarge.MINUSAUTO)
				|| command.equals(CleanWidgetsServiceLarge.MINUS_FAVOURITES)) {

			// As with forward steps, only the manual MINUS re-arms the scroll alarm.
			if (command.equals(CleanWidgetsServiceLarge.MINUS)
					&& this.autoScroll) {
				CleanWidgetsProviderLarge.setScrollAlarm(context, appWidgetId,
						this.autoScrollSpeed, 0);
			}

			// Backward step: a position above feedsToDisplay drops by one step, anything else goes
			// to 0. Example with step 4: 8 becomes 4, 4 becomes 0, 3 and the -1 marker become 0.
			if (prefs.getInt("position" + appWidgetId, 0) > this.feedsToDisplay) {
				edit.putInt("position" + appWidgetId, prefs.getInt("position"
						+ appWidgetId, 0)
						- this.feedsToDisplay);
				edit.commit();
			} else {
				edit.putInt("position" + appWidgetId, 0);
				edit.commit();
			}
		}

		// Shown in a slot's source line when the row's source text is empty.
		String host = "No Host";

		int pos = prefs.getInt("position" + appWidgetId, 0);

		// The -1 end marker is drawn as the first page; the stored value stays -1 until the next
		// step rewrites it.
		if (pos < 0) {
			pos = 0;
		}

		// On the first page the back button gets a no-op intent; on later pages it pages back
		// within the list currently shown, feed or favourites.
		if (pos > 0) {

			if (command.equals(CleanWidgetsServiceLarge.SHOW_FAVOURITES)
					|| command.equals(CleanWidgetsServiceLarge.PLUS_FAVOURITES)
					|| command
							.equals(CleanWidgetsServiceLarge.MINUS_FAVOURITES)) {
				remoteView
						.setOnClickPendingIntent(
								R.id.minusButtonLayout,
								CleanWidgetsProviderLarge
										.makeControlPendingIntent(
												getApplicationContext(),
												MINUS_FAVOURITES, appWidgetId));
			} else {
				remoteView.setOnClickPendingIntent(R.id.minusButtonLayout,
						CleanWidgetsProviderLarge.makeControlPendingIntent(
								getApplicationContext(), MINUS, appWidgetId));
			}

		} else {
			remoteView.setOnClickPendingIntent(R.id.minusButtonLayout,
					makeNullPendingIntent(getApplicationContext()));
		}

		// The forward button always pages on within the current list; it is replaced by a no-op
		// below once the last row is drawn.
		if (command.equals(CleanWidgetsServiceLarge.SHOW_FAVOURITES)
				|| command.equals(CleanWidgetsServiceLarge.PLUS_FAVOURITES)
				|| command.equals(CleanWidgetsServiceLarge.MINUS_FAVOURITES)) {
			remoteView
					.setOnClickPendingIntent(
							R.id.plusButtonLayout,
							CleanWidgetsProviderLarge.makeControlPendingIntent(
									getApplicationContext(),
									PLUS_FAVOURITES, appWidgetId));
		} else {
			remoteView.setOnClickPendingIntent(R.id.plusButtonLayout,
					CleanWidgetsProviderLarge.makeControlPendingIntent(
							getApplicationContext(), PLUS, appWidgetId));
		}

		// Opened inside the try so a locked or busy database lands in the outer SQLException
		// handler.
		CleanDBAdapter mDbHelper = new CleanDBAdapter(this);

		try {

			mDbHelper.open();

			Cursor mCursor;

			if (command.equals(CleanWidgetsServiceLarge.SHOW_FAVOURITES)
					|| command.equals(CleanWidgetsServiceLarge.PLUS_FAVOURITES)
					|| command
							.equals(CleanWidgetsServiceLarge.MINUS_FAVOURITES)) {
				// Both queries take pos + 1 and the widget id; rows are then read from the
				// cursor's current position with no initial move, and a slot shows nothing while
				// isBeforeFirst or isAfterLast holds.
				mCursor = mDbHelper.fetchAllFavouritesByDate(pos + 1,
						appWidgetId);

			} else {

				mCursor = mDbHelper.fetchFeedItemWithFilters(pos + 1,
						appWidgetId, filterOld, this.maxDate);
			}

			// an extra page for the remainder, or for an empty list
			int theBigNumber = 1;

			// Example: 12 rows with step 4 gives 0, so 12 / 4 = 3 pages; 13 rows gives 1, so 3 + 1
			// = 4 pages; 0 rows gives 1, so the counter shows one page.
			if ((Math.min(mCursor.getCount(), this.maxItems) % this.feedsToDisplay) == 0
					&& mCursor.getCount() != 0) {
				theBigNumber = 0;
			}

			// One-based current page: pos 8 with step 4 gives 8 / 4 + 1 = 3, shown as "3 | 4" with
			// four pages.
			int bottomNum = pos / this.feedsToDisplay;
			bottomNum = bottomNum + 1;
			int totalPages = 0;

			// When there are more rows than maxItems, the page count and the remainder flag follow
			// maxItems. Example: 40 rows, maxItems 30, step 4 gives 30/4 = 7, plus 1 because
			// 30 % 4 != 0, so 8 pages.
			if (mCursor.getCount() > this.maxItems) {
				totalPages = (this.maxItems / this.feedsToDisplay)
						+ theBigNumber;
			} else {
				totalPages = (mCursor.getCount() / this.feedsToDisplay)
						+ theBigNumber;
			}

			remoteView.setTextViewText(R.id.countText, String.valueOf(bottomNum)
					+ " | " + String.valueOf(totalPages));

			// Fills slot i from the cursor's current row and moves the cursor once at the end of
			// each pass; break statements end the page early when the list or the row cap runs
			// out.
			for (int i = 0; i < this.feedsToDisplay; i++) {

				// Only absolute indexes from 0 up to maxItems - 1 are drawn; the else branch
				// handles a slot at or past the cap.
				if (pos + i >= 0 && (pos + i) < this.maxItems) {

					try {

						if (!mCursor.isAfterLast() && !mCursor.isBeforeFirst()) {

							// Column 0 is the row id, used as the request code and extra of this
							// slot's intents.
							newsId = mCursor.getInt(0);

							boolean tmpFav = false;

							if (command
									.equals(CleanWidgetsServiceLarge.SHOW_FAVOURITES)
									|| command
											.equals(CleanWidgetsServiceLarge.PLUS_FAVOURITES)
									|| command
											.equals(CleanWidgetsServiceLarge.MINUS_FAVOURITES)) {
								tmpFav = true;
							}

							// Each slot's reader area opens this row at absolute position pos + i,
							// and its mark-as-read area opens that screen for the row; both use
							// the row id as request code, so different rows keep separate intents.
							if (i == 0) {
								remoteView
										.setOnClickPendingIntent(R.id.readerLayout,
												makeBrowserPendingIntent(
														getApplicationContext(), newsId,
														pos + i, tmpFav));

								remoteView.setOnClickPendingIntent(R.id.markAsReadLayout,
										makeMarkAsReadPendingIntent(getApplicationContext(),
												tmpFav, newsId));

							} else if (i == 1) {
								remoteView.setOnClickPendingIntent(R.id.readerLayout2,
										makeBrowserPendingIntent(getApplicationContext(),
												newsId, pos + i, tmpFav));
								
								remoteView.setOnClickPendingIntent(R.id.markAsReadLayout2,
										makeMarkAsReadPendingIntent(getApplicationContext(),
												tmpFav, newsId));
							} else if (i == 2) {
								remoteView.setOnClickPendingIntent(R.id.readerLayout3,
										makeBrowserPendingIntent(getApplicationContext(),
												newsId, pos + i, tmpFav));
								
								remoteView.setOnClickPendingIntent(R.id.markAsReadLayout3,
										makeMarkAsReadPendingIntent(getApplicationContext(),
												tmpFav, newsId));
							} else if (i == 3) {
								remoteView.setOnClickPendingIntent(R.id.readerLayout4,
										makeBrowserPendingIntent(getApplicationContext(),
												newsId, pos + i, tmpFav));
								
								remoteView.setOnClickPendingIntent(R.id.markAsReadLayout4,
										makeMarkAsReadPendingIntent(getApplicationContext(),
												tmpFav, newsId));
							} else if (i == 4) {
								remoteView.setOnClickPendingIntent(R.id.readerLayout5,
										makeBrowserPendingIntent(getApplicationContext(),
												newsId, pos + i, tmpFav));
								
								remoteView.setOnClickPendingIntent(R.id.markAsReadLayout5,
										makeMarkAsReadPendingIntent(getApplicationContext(),
												tmpFav, newsId));
							} else if (i == 5) {
								remoteView.setOnClickPendingIntent(R.id.readerLayout6,
										makeBrowserPendingIntent(getApplicationContext(),
												newsId, pos + i, tmpFav));
								
								remoteView.setOnClickPendingIntent(R.id.markAsReadLayout6,
										makeMarkAsReadPendingIntent(getApplicationContext(),
												tmpFav, newsId));
							}

							// Column 2 is the source name, cut by cropAt. Example: a 25-character
							// name becomes its first 20 characters plus "...".
							String source = mCursor.getString(2);

							if (source.length() > this.cropAt) {
								source = source.substring(0, this.cropAt).concat("...");
							}

							String feedtitle = mCursor.getString(3);

							// Entities are decoded before cropping, so a code such as "&amp;"
							// counts as one character toward cropHeadline.
							feedtitle = HTMLEntities.decode(feedtitle);

							if (feedtitle.length() > this.cropHeadline) {
								feedtitle = feedtitle.substring(0, this.cropHeadline)
										.concat("...");
							}

							// Column 5 is the publication time, 7 the read flag, 8 the favourite
							// flag and 12 the image URL; the flags are compared with 1.
							Long feedpubdate = mCursor.getLong(5);
							int read = mCursor.getInt(7);
							int fave = mCursor.getInt(8);

							String imgUrl = mCursor.getString(12);

							// Thumbnail path in the app's files directory: "thumb_" plus the file
							// name UrlImageViewHelper derives from the URL; the image is shown
							// only if the widget-image setting is on and that file exists.
							String imgUri = "file://"
									+ context.getFilesDir().getAbsolutePath() + "/"
									+ "thumb_"
									+ UrlImageViewHelper.getFilenameForUrl(imgUrl);
							Uri uri = Uri.parse(imgUri);
							File f = new File(uri.getPath());

							boolean hasImg = false;
							boolean imgWidget = CleanWidgetSettings
									.getShowImgWidgetPref_large(context);

							if (imgWidget && f.exists()) {
								hasImg = true;
							} else {
								hasImg = false;
							}

							// Colours are set anew for each drawn slot, since a slot may last have
							// been drawn under another theme; read state only changes bold, not
							// colour.
							this.setWhiteFontItem(i);

							// From here on, source is HTML. Html.fromHtml renders "&nbsp;&hearts;"
							// as a no-break space and a heart.
							if (fave == 1) {
								source = source + "&nbsp;&hearts;";
							}
							
							// Themes 2 and 3 prefix the source with "// " and draw it bold unless
							// the item counts as read.
							int themeSelected = Integer
									.valueOf(CleanWidgetDisplay
											.getTheme_large(getApplicationContext()));

							if(themeSelected == 2 || themeSelected == 3){
								source = "// " + source;
							}

							Spanned spa;

							// An item counts as read only when its read flag is 1, it is not a
							// favourite and the mark-as-read preference is on; favourites
							// therefore always stay bold.
							if (read == 1 && !(fave == 1) && markAsRead) {
								spa = Html.fromHtml(source, null, null);
							} else {
								if (themeSelected == 2 || themeSelected == 3) {
									spa = Html.fromHtml("<b>" + source + "</b>", null, null);
								} else {
									spa = Html.fromHtml(source, null, null);
								}

							}

							Date d = new Date();

							// Date text comes from Utils.dateText of the stored time.
							String dateText = Utils.dateText(feedpubdate);

							Spanned tmp;

							// The headline is bold for every unread item, whatever the theme.
							if (read == 1 && !(fave == 1) && markAsRead) {
								tmp = Html.fromHtml(feedtitle, null, null);
							} else {
								tmp = Html.fromHtml("<b>" + feedtitle + "</b>", null, null);
							}

							// Slot i writes the source into feedtitle, feedtitle2 and so on, and
							// the headline into the matching feeddescription; an empty source
							// shows host instead.
							if (i == 0) {

								if (source != null && (!source.equals(""))) {
									remoteView.setTextViewText(R.id.feedtitle, spa);
								} else {
									remoteView.setTextViewText(R.id.feedtitle, host);
								}
								remoteView.setTextViewText(R.id.feeddescription, tmp);
								remoteView.setTextViewText(R.id.feedpubdate, dateText);

								// Without a thumbnail the image view is hidden rather than left
								// with the picture of an earlier item.
								if (hasImg) {
									remoteView.setViewVisibility(
											R.id.widget_list_data_img, View.VISIBLE);
									remoteView.setImageViewUri(R.id.widget_list_data_img,
											uri);
								} else {
									remoteView.setViewVisibility(
											R.id.widget_list_data_img, View.GONE);
								}

							} else if (i == 1) {

								if (source != null && (!source.equals(""))) {
									remoteView.setTextViewText(R.id.feedtitle2, spa);
								} else {
									remoteView.setTextViewText(R.id.feedtitle2, host);
								}
								remoteView.setTextViewText(R.id.feeddescription2, tmp);
								remoteView.setTextViewText(R.id.feedpubdate2, dateText);

								if (hasImg) {
									remoteView.setViewVisibility(
											R.id.widget_list_data_img2, View.VISIBLE);
									remoteView.setImageViewUri(R.id.widget_list_data_img2,
											uri);
								} else {
									remoteView.setViewVisibility(
											R.id.widget_list_data_img2, View.GONE);
								}
							} else if (i == 2) {

								if (source != null && (!source.equals(""))) {
									remoteView.setTextViewText(R.id.feedtitle3, spa);
								} else {
									remoteView.setTextViewText(R.id.feedtitle3, host);
								}
								remoteView.setTextViewText(R.id.feeddescription3, tmp);
								remoteView.setTextViewText(R.id.feedpubdate3, dateText);

								if (hasImg) {
									remoteView.setViewVisibility(
											R.id.widget_list_data_img3, View.VISIBLE);
									remoteView.setImageViewUri(R.id.widget_list_data_img3,
											uri);
								} else {
									remoteView.setViewVisibility(
											R.id.widget_list_data_img3, View.GONE);
								}
							} else if (i == 3) {

								if (source != null && (!source.equals(""))) {
									remoteView.setTextViewText(R.id.feedtitle4, spa);
								} else {
									remoteView.setTextViewText(R.id.feedtitle4, host);
								}
								remoteView.setTextViewText(R.id.feeddescription4, tmp);
								remoteView.setTextViewText(R.id.feedpubdate4, dateText);

								if (hasImg) {
									remoteView.setViewVisibility(
											R.id.widget_list_data_img4, View.VISIBLE);
									remoteView.setImageViewUri(R.id.widget_list_data_img4,
											uri);
								} else {
									remoteView.setViewVisibility(
											R.id.widget_list_data_img4, View.GONE);
								}
							} else if (i == 4) {

								if (source != null && (!source.equals(""))) {
									remoteView.setTextViewText(R.id.feedtitle5, spa);
								} else {
									remoteView.setTextViewText(R.id.feedtitle5, host);
								}
								remoteView.setTextViewText(R.id.feeddescription5, tmp);
								remoteView.setTextViewText(R.id.feedpubdate5, dateText);

								if (hasImg) {
									remoteView.setViewVisibility(
											R.id.widget_list_data_img5, View.VISIBLE);
									remoteView.setImageViewUri(R.id.widget_list_data_img5,
											uri);
								} else {
									remoteView.setViewVisibility(
											R.id.widget_list_data_img5, View.GONE);
								}
							} else if (i == 5) {

								if (source != null && (!source.equals(""))) {
									remoteView.setTextViewText(R.id.feedtitle6, spa);
								} else {
									remoteView.setTextViewText(R.id.feedtitle6, host);
								}
								remoteView.setTextViewText(R.id.feeddescription6, tmp);
								remoteView.setTextViewText(R.id.feedpubdate6, dateText);

								if (hasImg) {
									remoteView.setViewVisibility(
											R.id.widget_list_data_img6, View.VISIBLE);
									remoteView.setImageViewUri(R.id.widget_list_data_img6,
											uri);
								} else {
									remoteView.setViewVisibility(
											R.id.widget_list_data_img6, View.GONE);
								}
							}

							// After the final row the forward button becomes a no-op and every
							// slot after i is blanked; the break ends the loop before moveToNext,
							// so the cursor is never moved past its last row.
							if (mCursor.isLast()) {
								remoteView.setOnClickPendingIntent(
										R.id.plusButtonLayout,
										makeNullPendingIntent(getApplicationContext()));
								if (i == 0) {
									this.clearItem2();
									this.clearItem3();
									this.clearItem4();
									this.clearItem5();
									this.clearItem6();
									break;
								} else if (i == 1) {
									this.clearItem3();
									this.clearItem4();
									this.clearItem5();
									this.clearItem6();
									break;
								} else if (i == 2) {
									this.clearItem4();
									this.clearItem5();
									this.clearItem6();
									break;
								} else if (i == 3) {
									this.clearItem5();
									this.clearItem6();
									break;
								} else if (i == 4) {
									this.clearItem6();
									break;
								} else if (i == 5) {
									break;
								}

							}

						} else {
							// reached the end of the list

							edit.putInt("position" + appWidgetId, -1);
							// The -1 marker makes the next forward step restart at 0 and the next
							// backward step go to 0.
							edit.commit();

							// Nothing to show on the first page at all: auto-scroll stops and the
							// middle slot gets an empty-list message, with favourites wording for
							// the favourites commands and feed wording otherwise.
							if (pos + i == 0) {
								if (autoScroll) {
									CleanWidgetsProviderLarge.setScrollAlarm(
											getApplicationContext(), appWidgetId, -1, 0);
								}

								if (!command
										.equals(CleanWidgetsServiceLarge.SHOW_FAVOURITES)
										&& !command
												.equals(CleanWidgetsServiceLarge.PLUS_FAVOURITES)
										&& !command
												.equals(CleanWidgetsServiceLarge.MINUS_FAVOURITES)) {
									remoteView.setTextViewText(R.id.feedtitle3,
											getString(R.string.nonews3));
									remoteView.setTextViewText(R.id.feeddescription3,
											getString(R.string.nonews2));
								} else {
									remoteView.setTextViewText(R.id.feedtitle3,
											getString(R.string.nonews4));
									remoteView.setTextViewText(R.id.feeddescription3,
											getString(R.string.nonews5));
								}

								remoteView.setTextViewText(R.id.feedpubdate3, "");
								remoteView.setViewVisibility(R.id.widget_list_data_img3,
										View.GONE);
								this.clearItem2();
								this.clearItem4();

								this.clearItem1();
								this.clearItem5();
								this.clearItem6();
								// Both click areas of the message slot get no-op intents, so
								// tapping the empty-list message opens nothing.
								remoteView.setOnClickPendingIntent(
										R.id.readerLayout3,
										makeNullPendingIntent(getApplicationContext()));
								remoteView.setOnClickPendingIntent(
										R.id.markAsReadLayout3,
										makeNullPendingIntent(getApplicationContext()));
								break;

							} else {
								if (i == 0) {
									// start over from the first page
									mCursor.close();
									mDbHelper.close();
									// The nested call runs with PLUS (PLUS_FAVOURITES in the
									// favourites view, which it keeps), so the -1 just written turns
									// into 0 and the list starts over. At position 0 this branch
									// cannot be reached again, because pos + i == 0 takes the
									// branch above, so the recursion is at most one level deep.
									// The cursor and database are closed first because the nested
									// call opens its own. Re-entering this synchronized method on
									// the same thread is allowed because Java monitors are
									// reentrant.
									return buildUpdate(getApplicationContext(),
											appWidgetId, command.endsWith("favourites") ? PLUS_FAVOURITES : PLUS);
								} else if (i == 1) {
									// The cursor ran out before slot i: slots i onward are
									// blanked, clearItem numbers being one more than the slot
									// index.
									this.clearItem2();
									this.clearItem3();
									this.clearItem4();
									this.clearItem5();
									this.clearItem6();
									break;
								} else if (i == 2) {
									this.clearItem3();
									this.clearItem4();
									this.clearItem5();
									this.clearItem6();
									break;
								} else if (i == 3) {
									this.clearItem4();
									this.clearItem5();
									this.clearItem6();
									break;
								} else if (i == 4) {
									this.clearItem5();
									this.clearItem6();
									break;
								} else if (i == 5) {
									this.clearItem6();
									break;
								}
							}

						}

					} catch (SQLException e) {
						// skip this item
					}

				} else {

					// The page reached maxItems: store -1, and if that happens in slot 0 of a
					// later page, restart from the first page as in the recursion above; otherwise
					// blank the remaining slots. Example: maxItems 30, step 4, pos 28: slots 0 and
					// 1 show items 28 and 29, slot 2 hits 30 and clears items 3 to 6.
					edit.putInt("position" + appWidgetId, -1);
					edit.commit();

					if (pos != 0 && i == 0) {
						mCursor.close();
						mDbHelper.close();
						return buildUpdate(getApplicationContext(),
								appWidgetId, command.endsWith("favourites") ? PLUS_FAVOURITES : PLUS);
					}

					if (i == 1) {
						this.clearItem2();
						this.clearItem3();
						this.clearItem4();
						this.clearItem5();
						this.clearItem6();
						break;
					} else if (i == 2) {
						this.clearItem3();
						this.clearItem4();
						this.clearItem5();
						this.clearItem6();
						break;
					} else if (i == 3) {
						this.clearItem4();
						this.clearItem5();
						this.clearItem6();
						break;
					} else if (i == 4) {
						this.clearItem5();
						this.clearItem6();
						break;
					} else if (i == 5) {
						this.clearItem6();
						break;
					}

				}

				// Advances to the next row for the next slot; moving past the end leaves
				// isAfterLast true, which the next pass sees.
				mCursor.moveToNext();

			}

			// Closed on the normal path; the early-return paths close both before their nested
			// call.
			mCursor.close();
			mDbHelper.close();

		} catch (SQLException e) {
			// A locked or busy database leaves the views as filled so far; the method still
			// returns remoteView.
			Log.i("CLEANWIDGETS", "SQL Exception, Database is locked or busy");
			mDbHelper.close();
		}
		// The caller publishes these views; this method never calls updateAppWidget itself.
		return remoteView;

	}

	// Shows the given list item in the read style
	public void setReadItem(int position) {
		// Slot 0 switches its three texts to a normal typeface while slots 1 to 5 turn them grey
		// (150, 150, 150); other positions are ignored.
		if (position == 0) {
			remoteView.setInt(R.id.feedtitle, "setTypeface", Typeface.NORMAL);
			remoteView.setInt(R.id.feeddescription, "setTypeface",
					Typeface.NORMAL);
			remoteView
					.setInt(R.id.feedpubdate, "setTypeface", Typeface.NORMAL);
		} else if (position == 1) {
			remoteView.setTextColor(R.id.feedtitle2, Color
					.rgb(150, 150, 150));
			remoteView.setTextColor(R.id.feeddescription2, Color
					.rgb(150, 150, 150));
			remoteView.setTextColor(R.id.feedpubdate2, Color
					.rgb(150, 150, 150));
		} else if (position == 2) {
			remoteView
					.setTextColor(R.id.feedtitle3, Color.rgb(150, 150, 150));
			remoteView.setTextColor(R.id.feeddescription3, Color.rgb(150,
					150, 150));
			remoteView.setTextColor(R.id.feedpubdate3, Color
					.rgb(150, 150, 150));
		} else if (position == 3) {
			remoteView
					.setTextColor(R.id.feedtitle4, Color.rgb(150, 150, 150));
			remoteView.setTextColor(R.id.feeddescription4, Color.rgb(150,
					150, 150));
			remoteView.setTextColor(R.id.feedpubdate4, Color
					.rgb(150, 150, 150));
		} else if (position == 4) {
			remoteView
					.setTextColor(R.id.feedtitle5, Color.rgb(150, 150, 150));
			remoteView.setTextColor(R.id.feeddescription5, Color.rgb(150,
					150, 150));
			remoteView.setTextColor(R.id.feedpubdate5, Color
					.rgb(150, 150, 150));
		} else if (position == 5) {
			remoteView
					.setTextColor(R.id.feedtitle6, Color.rgb(150, 150, 150));
			remoteView.setTextColor(R.id.feeddescription6, Color.rgb(150,
					150, 150));
			remoteView.setTextColor(R.id.feedpubdate6, Color
					.rgb(150, 150, 150));
		}
	}

	/**
	 * Sets slot i's text colours from the theme: themes 2 and 3 use blue (51, 181, 229) for source
	 * and date and white for the headline; 1 and 4 light grey (204) with a white headline, slot 5
	 * all white; theme 0 all black. Other theme values leave the colours unchanged.
	 */
	public void setWhiteFontItem(int i) {
		int themeSelected = Integer.valueOf(CleanWidgetDisplay
				.getTheme_large(getApplicationContext()));

		if (i == 0) {

			if (themeSelected == 2 || themeSelected == 3) {
				remoteView.setTextColor(R.id.feedtitle,
						Color.rgb(51, 181, 229));
				remoteView.setTextColor(R.id.feeddescription, Color.WHITE);
				remoteView.setTextColor(R.id.feedpubdate, Color.rgb(51, 181,
						229));
			} else if (themeSelected == 1 || themeSelected == 4) {
				remoteView.setTextColor(R.id.feedtitle,
						Color.rgb(204, 204, 204));
				remoteView.setTextColor(R.id.feeddescription, Color.WHITE);
				remoteView.setTextColor(R.id.feedpubdate, Color.rgb(204, 204,
						204));
			} else if (themeSelected == 0) {
				remoteView.setTextColor(R.id.feedtitle, Color.BLACK);
				remoteView.setTextColor(R.id.feeddescription, Color.BLACK);
				remoteView.setTextColor(R.id.feedpubdate, Color.BLACK);
			}
		} else if (i == 1) {
			if (themeSelected == 2 || themeSelected == 3) {
				remoteView.setTextColor(R.id.feedtitle2,
						Color.rgb(51, 181, 229));
				remoteView.setTextColor(R.id.feeddescription2, Color.WHITE);
				remoteView.setTextColor(R.id.feedpubdate2, Color.rgb(51, 181,
						229));
			} else if (themeSelected == 1 || themeSelected == 4) {
				remoteView.setTextColor(R.id.feedtitle2,
						Color.rgb(204, 204, 204));
				remoteView.setTextColor(R.id.feeddescription2, Color.WHITE);
				remoteView.setTextColor(R.id.feedpubdate2, Color.rgb(204, 204,
						204));
			} else if (themeSelected == 0) {
				remoteView.setTextColor(R.id.feedtitle2, Color.BLACK);
				remoteView.setTextColor(R.id.feeddescription2, Color.BLACK);
				remoteView.setTextColor(R.id.feedpubdate2, Color.BLACK);
			}
		} else if (i == 2) {
			if (themeSelected == 2 || themeSelected == 3) {
				remoteView.setTextColor(R.id.feedtitle3,
						Color.rgb(51, 181, 229));
				remoteView.setTextColor(R.id.feeddescription3, Color.WHITE);
				remoteView.setTextColor(R.id.feedpubdate3, Color.rgb(51, 181,
						229));
			} else if (themeSelected == 1 || themeSelected == 4) {
				remoteView.setTextColor(R.id.feedtitle3,
						Color.rgb(204, 204, 204));
				remoteView.setTextColor(R.id.feeddescription3, Color.WHITE);
				remoteView.setTextColor(R.id.feedpubdate3, Color.rgb(204, 204,
						204));
			} else if (themeSelected == 0) {
				remoteView.setTextColor(R.id.feedtitle3, Color.BLACK);
				remoteView.setTextColor(R.id.feeddescription3, Color.BLACK);
				remoteView.setTextColor(R.id.feedpubdate3, Color.BLACK);
			}
		} else if (i == 3) {
			if (themeSelected == 2 || themeSelected == 3) {
				remoteView.setTextColor(R.id.feedtitle4,
						Color.rgb(51, 181, 229));
				remoteView.setTextColor(R.id.feeddescription4, Color.WHITE);
				remoteView.setTextColor(R.id.feedpubdate4, Color.rgb(51, 181,
						229));
			} else if (themeSelected == 1 || themeSelected == 4) {
				remoteView.setTextColor(R.id.feedtitle4,
						Color.rgb(204, 204, 204));
				remoteView.setTextColor(R.id.feeddescription4, Color.WHITE);
				remoteView.setTextColor(R.id.feedpubdate4, Color.rgb(204, 204,
						204));
			} else if (themeSelected == 0) {
				remoteView.setTextColor(R.id.feedtitle4, Color.BLACK);
				remoteView.setTextColor(R.id.feeddescription4, Color.BLACK);
				remoteView.setTextColor(R.id.feedpubdate4, Color.BLACK);
			}
		} else if (i == 4) {
			if (themeSelected == 2 || themeSelected == 3) {
				remoteView.setTextColor(R.id.feedtitle5,
						Color.rgb(51, 181, 229));
				remoteView.setTextColor(R.id.feeddescription5, Color.WHITE);
				remoteView.setTextColor(R.id.feedpubdate5, Color.rgb(51, 181,
						229));
			} else if (themeSelected == 1 || themeSelected == 4) {
				remoteView.setTextColor(R.id.feedtitle5,
						Color.rgb(204, 204, 204));
				remoteView.setTextColor(R.id.feeddescription5, Color.WHITE);
				remoteView.setTextColor(R.id.feedpubdate5, Color.rgb(204, 204,
						204));
			} else if (themeSelected == 0) {
				remoteView.setTextColor(R.id.feedtitle5, Color.BLACK);
				remoteView.setTextColor(R.id.feeddescription5, Color.BLACK);
				remoteView.setTextColor(R.id.feedpubdate5, Color.BLACK);
			}
		} else if (i == 5) {
			// The non-short-circuit | on two booleans gives the same result as ||, since both
			// sides are plain comparisons.
			if ((themeSelected == 3) | (themeSelected == 2)) {
				remoteView.setTextColor(R.id.feedtitle6,
						Color.rgb(51, 181, 229));
				remoteView.setTextColor(R.id.feeddescription6, Color.WHITE);
				remoteView.setTextColor(R.id.feedpubdate6, Color.rgb(51, 181,
						229));
			} else if (themeSelected == 1 || themeSelected == 4) {
				remoteView.setTextColor(R.id.feedtitle6, Color.WHITE);
				remoteView.setTextColor(R.id.feeddescription6, Color.WHITE);
				remoteView.setTextColor(R.id.feedpubdate6, Color.WHITE);
			} else if (themeSelected == 0) {
				remoteView.setTextColor(R.id.feedtitle6, Color.BLACK);
				remoteView.setTextColor(R.id.feeddescription6, Color.BLACK);
				remoteView.setTextColor(R.id.feedpubdate6, Color.BLACK);
			}
		}
	}

	// ////////////Helper methods /////////////////////////

	public void clearItem6() {
		// Blanks the slot's three texts, points both click areas at a no-op intent and hides its
		// thumbnail; the container's visibility stays as chooseLayout set it.
		remoteView.setTextViewText(R.id.feedtitle6, "");
		remoteView.setTextViewText(R.id.feeddescription6, "");
		remoteView.setTextViewText(R.id.feedpubdate6, "");
		remoteView.setOnClickPendingIntent(R.id.readerLayout6,
				this.makeNullPendingIntent(getApplicationContext()));
		remoteView.setOnClickPendingIntent(R.id.markAsReadLayout6,
				this.makeNullPendingIntent(getApplicationContext()));

		remoteView.setViewVisibility(R.id.widget_list_data_img6, View.GONE);
	}

	/**
	 * Blanks the fifth slot the same way as clearItem6.
	 */
	public void clearItem5() {
		remoteView.setTextViewText(R.id.feedtitle5, "");
		remoteView.setTextViewText(R.id.feeddescription5, "");
		remoteView.setTextViewText(R.id.feedpubdate5, "");
		remoteView.setOnClickPendingIntent(R.id.readerLayout5,
				this.makeNullPendingIntent(getApplicationContext()));
		remoteView.setOnClickPendingIntent(R.id.markAsReadLayout5,
				this.makeNullPendingIntent(getApplicationContext()));
		remoteView.setViewVisibility(R.id.widget_list_data_img5, View.GONE);
	}

	/**
	 * Blanks the fourth slot the same way as clearItem6.
	 */
	public void clearItem4() {
		remoteView.setTextViewText(R.id.feedtitle4, "");
		remoteView.setTextViewText(R.id.feeddescription4, "");
		remoteView.setTextViewText(R.id.feedpubdate4, "");
		remoteView.setOnClickPendingIntent(R.id.readerLayout4,
				this.makeNullPendingIntent(getApplicationContext()));
		remoteView.setOnClickPendingIntent(R.id.markAsReadLayout4,
				this.makeNullPendingIntent(getApplicationContext()));
		remoteView.setViewVisibility(R.id.widget_list_data_img4, View.GONE);
	}

	public void clearItem3() {
		// The middle slot gets a single space, not empty text, in its source and headline views;
		// its date is emptied and clicks and image cleared as in the other helpers.
		remoteView.setTextViewText(R.id.feedtitle3, " ");
		remoteView.setTextViewText(R.id.feeddescription3, " ");
		remoteView.setTextViewText(R.id.feedpubdate3, "");
		remoteView.setOnClickPendingIntent(R.id.readerLayout3,
				this.makeNullPendingIntent(getApplicationContext()));
		remoteView.setOnClickPendingIntent(R.id.markAsReadLayout3,
				this.makeNullPendingIntent(getApplicationContext()));
		remoteView.setViewVisibility(R.id.widget_list_data_img3, View.GONE);
	}

	/**
	 * Blanks the second slot the same way as clearItem6.
	 */
	public void clearItem2() {
		remoteView.setTextViewText(R.id.feedtitle2, "");
		remoteView.setTextViewText(R.id.feeddescription2, "");
		remoteView.setTextViewText(R.id.feedpubdate2, "");
		remoteView.setOnClickPendingIntent(R.id.readerLayout2,
				this.makeNullPendingIntent(getApplicationContext()));
		remoteView.setOnClickPendingIntent(R.id.markAsReadLayout2,
				this.makeNullPendingIntent(getApplicationContext()));
		remoteView.setViewVisibility(R.id.widget_list_data_img2, View.GONE);
	}

	/**
	 * Blanks the first slot the same way as clearItem6.
	 */
	public void clearItem1() {

		remoteView.setTextViewText(R.id.feedtitle, "");
		remoteView.setTextViewText(R.id.feeddescription, "");
		remoteView.setTextViewText(R.id.feedpubdate, "");
		remoteView.setOnClickPendingIntent(R.id.readerLayout,
				this.makeNullPendingIntent(getApplicationContext()));
		remoteView.setOnClickPendingIntent(R.id.markAsReadLayout,
				this.makeNullPendingIntent(getApplicationContext()));
		remoteView.setViewVisibility(R.id.widget_list_data_img, View.GONE);

	}

	/**
	 * Fetches the token page with Jsoup, sending the stored token in a GoogleLogin Authorization
	 * header with a 4-second timeout, and returns the page body's text. On an I/O failure it posts
	 * a notification and returns an empty string; the account name is not used.
	 */
	public String notifyFreshToken(Context ctx, String tokenPref,
			String chosenAccountName) {
		String _TOKEN = "";

		Document doc = null;

		try {

			doc = Jsoup
					.connect(Constants._TOKEN_URL)
					.header("Authorization",
							"GoogleLogin auth=" + tokenPref)
					.userAgent("Minimal Reader Pro").timeout(4000).get();
			_TOKEN = doc.body().text();

		} catch (IOException e) {

			String ns = Context.NOTIFICATION_SERVICE;

			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
			int icon = R.drawable.icon;
			CharSequence tickerText = getString(R.string.notifTitle);
			long when = System.currentTimeMillis();

			// Built with the legacy constructor and setLatestEventInfo; the auto-cancel flag
			// removes it once tapped.
			Notification notification = new Notification(icon, tickerText, when);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			Context context = getApplicationContext();
			CharSequence contentTitle = getString(R.string.notifTitle);
			CharSequence contentText = getString(R.string.notifDesc);
			Intent notificationIntent = new Intent(this,
					CleanWidgetDelete.class);
			// Tapping the notification opens CleanWidgetDelete with action "refreshToken".
			notificationIntent.setAction("refreshToken");
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);

			notification.setLatestEventInfo(context, contentTitle, contentText,
					contentIntent);

			final int HELLO_ID = 1;
			// A fixed id of 1 means a later failure replaces the earlier notification instead of
			// adding another.
			mNotificationManager.notify(HELLO_ID, notification);

		}

		return _TOKEN;

	}

	/**
	 * Loads one feed into the database through CleanDBHelper.fillData. When feedNumber equals
	 * totalFeeds it re-arms auto-scroll, resets the position and builds and publishes an UPDATE
	 * view itself, on whatever thread calls it and into the current remoteView.
	 */
	public void refreshSingleFeed(Context context, int appWidgetId,
			int feedNumber, int totalFeeds, String url, String tag,
			int maxEntries) {

		Log.i("CLEANSERVICE", "refreshSingleFeed with feed :" + url);

		String feedType = "";

		// A "label/" prefix gives the label type and the exact text Constants.READING_LIST gives
		// "all"; any other URL gets an empty type.
		if (url.startsWith("label/")) {
			feedType = "label";
		} else if (url.equals(Constants.READING_LIST)) {
			feedType = "all";
		}

		CleanDBHelper.fillData(url, tag, feedNumber, appWidgetId, maxEntries,
				feedType, context);

		// Only the last feed of a reload triggers the redraw, so feedNumber is compared with
		// totalFeeds on their shared numbering.
		if (feedNumber == totalFeeds) {

			Log.i("CLEANSERVICE", "LASTE FEED refreshSingleFeed with feed :"
					+ url);

			if (this.autoScroll) {
				CleanWidgetsProviderLarge.setScrollAlarm(
						getApplicationContext(), appWidgetId,
						this.autoScrollSpeed, 0);
			}

			SharedPreferences prefs = getApplicationContext()
					.getSharedPreferences("prefs", 0);
			Editor edit = prefs.edit();
			// Back to the first page, so freshly loaded rows start from their top.
			edit.putInt("position" + appWidgetId, 0);
			edit.commit();

			// UPDATE leaves the stored position alone, so this build draws the first page just
			// set.
			RemoteViews updateViews = buildUpdate(context, appWidgetId, UPDATE);

			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(getApplicationContext());
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);

		}

	}

	/**
	 * Create an {@link android.app.PendingIntent} that opens the given news
	 * item in the reader.
	 */
	public PendingIntent makeBrowserPendingIntent(Context context, int id,
			int position, boolean showFavouritesScreen) {

		// The news id is the request code and FLAG_CANCEL_CURRENT replaces any earlier intent with
		// that code, so each row's extras are current. The widget id comes from the appWidgetId
		// field; any exception yields null.
		PendingIntent pendingIntent;
		try {
			Intent active = new Intent(context, ReaderPagerActivity.class);
			active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			active.putExtra("com.jv.minimalreader.newsId", id);
			active.putExtra("com.jv.minimalreader.size", "large");
			active.putExtra("com.jv.minimalreader.position", position);
			active.putExtra("com.jv.minimalreader.showFavourites",
					showFavouritesScreen);

			pendingIntent = PendingIntent.getActivity(context, id, active,
					PendingIntent.FLAG_CANCEL_CURRENT);

		} catch (Exception e) {
			e.printStackTrace();
			pendingIntent = null;
		}

		return pendingIntent;
	}

	/**
	 * Create an {@link android.app.PendingIntent} that includes no-op.
	 */
	public static PendingIntent makeNullPendingIntent(Context context) {

		// Every call builds an equal empty intent with request code 0, so with FLAG_CANCEL_CURRENT
		// each call cancels the previous PendingIntent and returns a new one.
		PendingIntent pendingIntent;
		try {
			Intent active = new Intent();
			pendingIntent = PendingIntent.getActivity(context, 0, active,
					PendingIntent.FLAG_CANCEL_CURRENT);

		} catch (Exception e) {
			e.printStackTrace();
			pendingIntent = null;
		}

		return pendingIntent;
	}

	/**
	 * Create an {@link android.app.PendingIntent} that opens the mark-as-read
	 * screen for the given news item.
	 */
	public PendingIntent makeMarkAsReadPendingIntent(Context context,
			boolean showFavouritesScreen, int id) {

		// Carries the widget id from the field, the news id (0 for the counter area), the "large"
		// size tag and the favourites flag; any exception yields null.
		PendingIntent pendingIntent;
		try {
			Intent active = new Intent(context, CleanWidgetDelete.class);
			active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			active.putExtra("com.jv.minimalreader.newsId", id);
			active.putExtra("com.jv.minimalreader.size", "large");
			active.putExtra("com.jv.minimalreader.showFavourites", showFavouritesScreen);
			active.setData(Uri.withAppendedPath(Uri.parse("cleanwidgets://widgetlarge/id/#markasread" + appWidgetId), String.valueOf(appWidgetId)));

			// Request code 0 is the count area's intent; items use their news id. The data keeps
			// each widget's intents apart.
			pendingIntent = PendingIntent.getActivity(context, id, active,
					PendingIntent.FLAG_CANCEL_CURRENT);

		} catch (Exception e) {
			e.printStackTrace();
			pendingIntent = null;
		}

		return pendingIntent;
	}

	/**
	 * @param c
	 *            Context
	 * @return true if we have internet connection
	 */

	public boolean isConnectedToInternet(Context c) {
		// True only if an active network exists and reports connected; the checks in onStart go
		// through Utils instead.
		ConnectivityManager conMgr = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

}
