/*
 * Runs as an Android service that draws one home-screen widget as a page of three to five feed
 * entries read from the local database, driven by the action string each start intent carries.
 * onStart rebuilds a themed RemoteViews through initLayout and chooseLayout. It then either checks
 * connectivity and hands a refresh to DataHelper, or runs buildUpdate on a worker thread and posts
 * the finished views back through a Handler created with the service. The page offset lives in the
 * "prefs" SharedPreferences under "position" plus the widget id, and PLUS/MINUS commands move it
 * one page at a time. Fields such as remoteView, appWidgetId and command are shared by these
 * methods, so onStart and both buildUpdate overloads lock the service.
 */
package com.jv.minimalreader.lesslarge;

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
import android.graphics.Color;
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

public class CleanWidgetsServiceLessLarge extends Service {

    /**
     * Action strings carried by the start intents, which onStart and buildUpdate compare against;
     * they are also passed to the provider's makeControlPendingIntent to build the button intents.
     * MINUS and PLUS page backward and forward. The AUTO variants page the same way but do not
     * re-arm the scroll alarm.
     */
    public static final String MINUS = "minus";
    /**
     * All favourites command strings end in "favourites": this one, PLUS_FAVOURITES and
     * SHOW_FAVOURITES. buildUpdate relies on that suffix when it restarts from the first page: a
     * command ending in it becomes PLUS_FAVOURITES, anything else becomes PLUS.
     */
    public static final String MINUS_FAVOURITES = "minusfavourites";
    public static final String PLUS = "plus";
    public static final String PLUSAUTO = "plusauto";
    public static final String PLUS_FAVOURITES = "plusfavourites";
    /**
     * UPDATE, FIRST_UPDATE, SHOW_FAVOURITES and MARK_READ all take the worker-thread path in
     * onStart without moving the stored position. refreshSingleFeed uses UPDATE after it has reset
     * the position to 0.
     */
    public static final String UPDATE = "update";
    public static final String MINUSAUTO = "minusauto";
    public static final String FIRST_UPDATE = "firstupdate";
    /**
     * REFRESH is the manual refresh: it ignores the Wi-Fi-only setting, shows the refreshmanual
     * strings in the widget, and shows a toast when offline. REFRESH_AUTO obeys Wi-Fi-only and
     * stays silent.
     */
    public static final String REFRESH = "refresh";
    public static final String REFRESH_AUTO = "refresh_auto";
    public static final String SHOW_FAVOURITES = "showfavourites";
    public static final String MARK_READ = "markread";


    /**
     * Views under construction for the current start. chooseLayout replaces this with a fresh
     * RemoteViews on every start, so nothing set during an earlier start survives. Every other
     * method writes into whatever object the field currently holds.
     */
    public RemoteViews remoteView;
    public boolean connected;

    /**
     * Widget id of the current start, read from the intent extra. makeBrowserPendingIntent and
     * makeMarkAsReadPendingIntent read this field rather than a parameter, so it must name the
     * widget being built.
     */
    public int appWidgetId;

    public String command;

    /**
     * Id from column 0 of the row buildUpdate is currently filling. Each slot's intents use the
     * value set in that slot's own iteration.
     */
    public int newsId;

    /**
     * autoScroll and autoScrollSpeed are read from CleanWidgetSettings in onStart only.
     * refreshSingleFeed and buildUpdate use whatever values the latest start left here.
     */
    public boolean autoScroll;

    public int autoScrollSpeed;

    /**
     * Slots per page. chooseLayout sets it to 5, 4 or 3 from the items-per-page preference, and
     * any other preference value keeps the previous figure. It is both the page step for
     * PLUS/MINUS and the loop bound in buildUpdate.
     */
    public int feedsToDisplay = 4;

    /**
     * Character limit for an entry's headline, chosen in chooseLayout from the text-size
     * preference: 90 for size 0, 70 for size 1, 200 for size 2.
     */
    public int cropHeadline = 70;

    /**
     * Largest number of entries that can be paged through. buildUpdate rereads it from settings on
     * each call and treats any position j + i at or beyond it as past the end.
     */
    public int maxItems = 30;

    /**
     * Age filter passed to fetchFeedItemWithFilters together with filterOld; buildUpdate rereads
     * it on each call.
     */
    public long maxDate = 0;

    /**
     * Character limit for the blog title: a 25-character title becomes its first 20 characters
     * plus "...". initLayout sets it back to 20 on each start.
     */
    public int cropAt = 20;

    /**
     * Returns null, so clients cannot bind; the service is driven only through the start intents
     * handled in onStart.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        Log.i("CLEANWIDGETS", "onBind");
        return null;
    }

    /**
     * Hides the fourth row with all its texts; chooseLayout calls this when the items-per-page
     * preference is 3.
     */
    public void hideLayout4() {
        remoteView.setViewVisibility(R.id.mainLayout4, View.GONE);
        remoteView.setViewVisibility(R.id.feedtitle4, View.GONE);
        remoteView.setViewVisibility(R.id.feeddescription4, View.GONE);
        remoteView.setViewVisibility(R.id.feedpubdate4, View.GONE);
    }

    /**
     * Undoes hideLayout4 for four- or five-item pages. Like the other row toggles, it acts on the
     * remoteView that chooseLayout has just created.
     */
    public void showLayout4() {
        remoteView.setViewVisibility(R.id.mainLayout4, View.VISIBLE);
        remoteView.setViewVisibility(R.id.feedtitle4, View.VISIBLE);
        remoteView.setViewVisibility(R.id.feeddescription4, View.VISIBLE);
        remoteView.setViewVisibility(R.id.feedpubdate4, View.VISIBLE);
    }

    /**
     * Fifth-row counterpart of hideLayout4, used unless five items per page are set.
     */
    public void hideLayout5() {
        remoteView.setViewVisibility(R.id.mainLayout5, View.GONE);
        remoteView.setViewVisibility(R.id.feedtitle5, View.GONE);
        remoteView.setViewVisibility(R.id.feeddescription5, View.GONE);
        remoteView.setViewVisibility(R.id.feedpubdate5, View.GONE);
    }

    public void showLayout5() {
        remoteView.setViewVisibility(R.id.mainLayout5, View.VISIBLE);
        remoteView.setViewVisibility(R.id.feedtitle5, View.VISIBLE);
        remoteView.setViewVisibility(R.id.feeddescription5, View.VISIBLE);
        remoteView.setViewVisibility(R.id.feedpubdate5, View.VISIBLE);
    }

    /**
     * RemoteViews.setFloat calls TextView.setTextSize(float) by name, so these values are in
     * scaled pixels: 12 for blog titles and dates and 15 for headlines, in all five slots.
     */
    public void setBigFontSize() {
        remoteView.setFloat(R.id.feedtitle, "setTextSize", 12);
        remoteView.setFloat(R.id.feeddescription, "setTextSize", 15);
        remoteView.setFloat(R.id.feedpubdate, "setTextSize", 12);
        remoteView.setFloat(R.id.feedtitle2, "setTextSize", 12);
        remoteView.setFloat(R.id.feeddescription2, "setTextSize", 15);
        remoteView.setFloat(R.id.feedpubdate2, "setTextSize", 12);
        remoteView.setFloat(R.id.feedtitle3, "setTextSize", 12);
        remoteView.setFloat(R.id.feeddescription3, "setTextSize", 15);
        remoteView.setFloat(R.id.feedpubdate3, "setTextSize", 12);
        remoteView.setFloat(R.id.feedtitle4, "setTextSize", 12);
        remoteView.setFloat(R.id.feeddescription4, "setTextSize", 15);
        remoteView.setFloat(R.id.feedpubdate4, "setTextSize", 12);
        remoteView.setFloat(R.id.feedtitle5, "setTextSize", 12);
        remoteView.setFloat(R.id.feeddescription5, "setTextSize", 15);
        remoteView.setFloat(R.id.feedpubdate5, "setTextSize", 12);
    }

    /**
     * Same pattern with 12, 13 and 10 for title, headline and date; setSmallFontSize below uses
     * 11, 11 and 9. chooseLayout picks big, medium or small for text size 2, 1 or 0.
     */
    public void setMediumFontSize() {
        remoteView.setFloat(R.id.feedtitle, "setTextSize", 12);
        remoteView.setFloat(R.id.feeddescription, "setTextSize", 13);
        remoteView.setFloat(R.id.feedpubdate, "setTextSize", 10);
        remoteView.setFloat(R.id.feedtitle2, "setTextSize", 12);
        remoteView.setFloat(R.id.feeddescription2, "setTextSize", 13);
        remoteView.setFloat(R.id.feedpubdate2, "setTextSize", 10);
        remoteView.setFloat(R.id.feedtitle3, "setTextSize", 12);
        remoteView.setFloat(R.id.feeddescription3, "setTextSize", 13);
        remoteView.setFloat(R.id.feedpubdate3, "setTextSize", 10);
        remoteView.setFloat(R.id.feedtitle4, "setTextSize", 12);
        remoteView.setFloat(R.id.feeddescription4, "setTextSize", 13);
        remoteView.setFloat(R.id.feedpubdate4, "setTextSize", 10);
        remoteView.setFloat(R.id.feedtitle5, "setTextSize", 12);
        remoteView.setFloat(R.id.feeddescription5, "setTextSize", 13);
        remoteView.setFloat(R.id.feedpubdate5, "setTextSize", 10);
    }

    public void setSmallFontSize() {
        remoteView.setFloat(R.id.feedtitle, "setTextSize", 11);
        remoteView.setFloat(R.id.feeddescription, "setTextSize", 11);
        remoteView.setFloat(R.id.feedpubdate, "setTextSize", 9);
        remoteView.setFloat(R.id.feedtitle2, "setTextSize", 11);
        remoteView.setFloat(R.id.feeddescription2, "setTextSize", 11);
        remoteView.setFloat(R.id.feedpubdate2, "setTextSize", 9);
        remoteView.setFloat(R.id.feedtitle3, "setTextSize", 11);
        remoteView.setFloat(R.id.feeddescription3, "setTextSize", 11);
        remoteView.setFloat(R.id.feedpubdate3, "setTextSize", 9);
        remoteView.setFloat(R.id.feedtitle4, "setTextSize", 11);
        remoteView.setFloat(R.id.feeddescription4, "setTextSize", 11);
        remoteView.setFloat(R.id.feedpubdate4, "setTextSize", 9);
        remoteView.setFloat(R.id.feedtitle5, "setTextSize", 11);
        remoteView.setFloat(R.id.feeddescription5, "setTextSize", 11);
        remoteView.setFloat(R.id.feedpubdate5, "setTextSize", 9);
    }

    /**
     * Builds the frame of the widget for this start. It reads the display preferences, has
     * chooseLayout create the RemoteViews, and wires the config, refresh and counter taps. It then
     * sets the background and button images for the theme and pushes the result at once.
     * buildUpdate later fills the entries into this same object.
     */
    public void initLayout() {

        int theme = Integer.valueOf(CleanWidgetDisplay
                .getTheme_lesslarge(getApplicationContext()));
        int layout = Integer.valueOf(CleanWidgetDisplay
                .getLayout_lesslarge(getApplicationContext()));
        boolean showBackground = CleanWidgetDisplay
                .getShowBackgroundPref_lesslarge(getApplicationContext());
        boolean cornerBackground = CleanWidgetDisplay
                .getCornerBackgroundPref_lesslarge(getApplicationContext());
        boolean showBorder = CleanWidgetDisplay
                .getBorderBackgroundPref_lesslarge(getApplicationContext());

        // Set on every start; no preference changes the title limit.
        cropAt = 20;

        // Must come before every remoteView call below, because it replaces remoteView with a new
        // object and anything set on the old one would be lost.
        chooseLayout();

        remoteView.setOnClickPendingIntent(R.id.configButton, CleanWidgetsProviderLessLarge
                .makeConfigPendingIntent(getApplicationContext(), appWidgetId));
        remoteView.setOnClickPendingIntent(R.id.refreshButton, CleanWidgetsProviderLessLarge
                .makeControlPendingIntent(getApplicationContext(), REFRESH, appWidgetId));

        // Favourites mode is derived from the command alone: SHOW_FAVOURITES, PLUS_FAVOURITES or
        // MINUS_FAVOURITES. A tap on the counter then opens the mark-as-read activity with that
        // flag and news id 0.
        boolean tmpFav;
        if (command.equals(SHOW_FAVOURITES) || command.equals(PLUS_FAVOURITES)
                || command.equals(MINUS_FAVOURITES))
            tmpFav = true;
        else tmpFav = false;

        remoteView.setOnClickPendingIntent(R.id.countTextLayout, makeMarkAsReadPendingIntent(
                getApplicationContext(), tmpFav, 0));


        //Set Widget Background Gradient & Graphics
        switch (theme) {

            // For the light and dark themes, the three flags pick one of four background
            // drawables; with showBackground off, resource 0 removes the background image. Themes
            // 2 to 4 only honour showBackground. A theme value outside 0 to 4 matches no case and
            // keeps the layout's own images and colours.
            case 0: //Theme_Light

                if (showBackground) {

                    if (cornerBackground) {

                        if (showBorder)
                            remoteView.setImageViewResource(R.id.widgetBackgroundImg,
                                    R.drawable.theme_lightglass_square_with_border);
                        else
                            remoteView.setImageViewResource(R.id.widgetBackgroundImg,
                                    R.drawable.theme_lightglass_square);

                    } else {

                        if (showBorder)
                            remoteView.setImageViewResource(R.id.widgetBackgroundImg,
                                    R.drawable.theme_lightglass_with_border);
                        else
                            remoteView.setImageViewResource(R.id.widgetBackgroundImg,
                                    R.drawable.theme_lightglass);

                    }

                } else remoteView.setImageViewResource(R.id.widgetBackgroundImg, 0);

                // The light theme gets dark arrow and button icons and a black page counter. The
                // other four themes use light icons and a white counter.
                remoteView.setImageViewResource(R.id.minusButton, R.drawable.left_black2);
                remoteView.setImageViewResource(R.id.plusButton, R.drawable.right_black2);
                remoteView.setImageViewResource(R.id.refreshImage, R.drawable.refreshicon_black2);
                remoteView.setImageViewResource(R.id.configImage, R.drawable.settingsicon_black2);
                remoteView.setTextColor(R.id.countText, Color.BLACK);
                break;

            case 1: // Theme_Dark

                if (showBackground) {

                    if (cornerBackground) {

                        if (showBorder)
                            remoteView.setImageViewResource(R.id.widgetBackgroundImg,
                                    R.drawable.theme_darkglass_square_with_border);
                        else
                            remoteView.setImageViewResource(R.id.widgetBackgroundImg,
                                    R.drawable.theme_darkglass_square);

                    } else {

                        if (showBorder)
                            remoteView.setImageViewResource(R.id.widgetBackgroundImg,
                                    R.drawable.theme_darkglass_with_border);
                        else
                            remoteView.setImageViewResource(R.id.widgetBackgroundImg,
                                    R.drawable.theme_darkglass);

                    }

                } else remoteView.setImageViewResource(R.id.widgetBackgroundImg, 0);

                remoteView.setImageViewResource(R.id.minusButton, R.drawable.left_white2);
                remoteView.setImageViewResource(R.id.plusButton, R.drawable.right_white2);
                remoteView.setImageViewResource(R.id.refreshImage, R.drawable.refreshnew);
                remoteView.setImageViewResource(R.id.configImage, R.drawable.settingsnew2);
                remoteView.setTextColor(R.id.countText, Color.WHITE);
                break;

            case 2: // Theme_ICS

                if (showBackground)
                    remoteView.setImageViewResource(R.id.widgetBackgroundImg,
                            R.drawable.theme_new_ics_with_border);
                else remoteView.setImageViewResource(R.id.widgetBackgroundImg, 0);

                remoteView.setImageViewResource(R.id.minusButton, R.drawable.left_white2);
                remoteView.setImageViewResource(R.id.plusButton, R.drawable.right_white2);
                remoteView.setImageViewResource(R.id.refreshImage, R.drawable.refreshnew);
                remoteView.setImageViewResource(R.id.configImage, R.drawable.settingsnew2);
                remoteView.setTextColor(R.id.countText, Color.WHITE);

                break;

            case 3: // Theme_ICSDark

                if (showBackground)
                    remoteView.setImageViewResource(R.id.widgetBackgroundImg,
                            R.drawable.ics_dark_bg_clickable);
                else remoteView.setImageViewResource(R.id.widgetBackgroundImg, 0);

                remoteView.setImageViewResource(R.id.minusButton, R.drawable.left_white2);
                remoteView.setImageViewResource(R.id.plusButton, R.drawable.right_white2);
                remoteView.setImageViewResource(R.id.refreshImage, R.drawable.refreshnew);
                remoteView.setImageViewResource(R.id.configImage, R.drawable.settingsnew2);
                remoteView.setTextColor(R.id.countText, Color.WHITE);

                break;

            case 4: // Theme_Glassy

                if (showBackground)
                    remoteView.setImageViewResource(R.id.widgetBackgroundImg, R.drawable.glass_clear);
                else remoteView.setImageViewResource(R.id.widgetBackgroundImg, 0);

                remoteView.setImageViewResource(R.id.minusButton, R.drawable.left_white2);
                remoteView.setImageViewResource(R.id.plusButton, R.drawable.right_white2);
                remoteView.setImageViewResource(R.id.refreshImage, R.drawable.refreshnew);
                remoteView.setImageViewResource(R.id.configImage, R.drawable.settingsnew2);
                remoteView.setTextColor(R.id.countText, Color.WHITE);

                break;

        }

        // Runs after the theme switch so it overrides the theme's icons: layout 2 blanks all four
        // button images, layout 1 only refresh and config. The click intents set above stay
        // attached to their areas.
        if (layout == 2) {

            remoteView.setImageViewResource(R.id.minusButton, 0);
            remoteView.setImageViewResource(R.id.plusButton, 0);
            remoteView.setImageViewResource(R.id.refreshImage, 0);
            remoteView.setImageViewResource(R.id.configImage, 0);

        } else if (layout == 1) {

            remoteView.setImageViewResource(R.id.refreshImage, 0);
            remoteView.setImageViewResource(R.id.configImage, 0);

        }

        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(getApplicationContext());

        // A full update with the frame alone, so the theme and layout show before buildUpdate
        // fills any entry.
        appWidgetManager.updateAppWidget(appWidgetId, remoteView);


    }

    /**
     * Creates the RemoteViews for this start and applies the per-slot settings that depend only on
     * preferences: the layout resource, slots per page, headline limit, font sizes, and whether
     * dates and blog titles show.
     */
    public void chooseLayout() {
        //Invert Buttons

        boolean invertButtons = CleanWidgetDisplay
                .getInvertButtonsPref_lesslarge(getApplicationContext());

        int textSize = Integer.valueOf(CleanWidgetDisplay
                .getTextSizePref_lesslarge(getApplicationContext()));

        boolean showDate = CleanWidgetDisplay
                .getHideDatePrefPref_lesslarge(getApplicationContext());

        boolean showBlogTitle = CleanWidgetDisplay
                .getShowBlogTitlePref_lesslarge(getApplicationContext());

        int theme = Integer.valueOf(CleanWidgetDisplay
                .getTheme_lesslarge(getApplicationContext()));

        int itemsPerPage = Integer.valueOf(CleanWidgetDisplay
                .getItemsPerPagePref_lesslarge(getApplicationContext()));

        // The inverted and the normal layouts each come in two forms: one for the dark theme
        // (theme 1) and a "_white" form used by every other theme.
        if (invertButtons) {

            //Inverted Buttons Layout


            if (theme == 1)
                remoteView = new RemoteViews(getApplicationContext().getPackageName(),
                        R.layout.zinverted_lesslarge_layout_left);
            else
                remoteView = new RemoteViews(getApplicationContext().getPackageName(),
                        R.layout.zinverted_lesslarge_layout_left_white);

        } else {
            if (theme == 1)
                remoteView = new RemoteViews(getApplicationContext().getPackageName(),
                        R.layout.lesslarge_layout_left);
            else
                remoteView = new RemoteViews(getApplicationContext().getPackageName(),
                        R.layout.lesslarge_layout_left_white);
        }


        //TextSize
        if (textSize == 0)
            cropHeadline = 90;
        else if (textSize == 1)
            cropHeadline = 70;
        else if (textSize == 2)
            cropHeadline = 200;


        // Items per page sets both feedsToDisplay and row visibility, so the loop in buildUpdate
        // fills exactly the visible rows. A value of 5 shows rows 4 and 5, 4 shows row 4 only, and
        // 3 hides both.
        if (itemsPerPage == 5) {
            feedsToDisplay = 5;
            showLayout4();
            showLayout5();
        } else if (itemsPerPage == 4) {
            feedsToDisplay = 4;
            showLayout4();
            hideLayout5();
        } else if (itemsPerPage == 3) {
            feedsToDisplay = 3;
            hideLayout4();
            hideLayout5();
        }

        // Font sizes are applied after the show/hide calls: text size 0 is small, 1 medium and 2
        // big. Any other value keeps the layout's own sizes.
        if (textSize == 0)
            setSmallFontSize();
        else if (textSize == 1)
            setMediumFontSize();
        else if (textSize == 2)
            setBigFontSize();


        //Hide Date

        if (showDate) {

            // A true value from the hide-date getter shows the dates; false hides all five. The
            // fourth date is only made visible here for text sizes 0 and 1, and the fifth only for
            // size 0. Otherwise they keep the visibility the row show/hide calls gave them.
            remoteView.setViewVisibility(R.id.feedpubdate, View.VISIBLE);
            remoteView.setViewVisibility(R.id.feedpubdate2, View.VISIBLE);
            remoteView.setViewVisibility(R.id.feedpubdate3, View.VISIBLE);

            if (textSize == 0 || textSize == 1)
                remoteView.setViewVisibility(R.id.feedpubdate4, View.VISIBLE);
            if (textSize == 0)
                remoteView.setViewVisibility(R.id.feedpubdate5, View.VISIBLE);
        } else {
            // This runs after showLayout4 and showLayout5, so with dates off the date views end up
            // gone even on visible rows.
            remoteView.setViewVisibility(R.id.feedpubdate, View.GONE);
            remoteView.setViewVisibility(R.id.feedpubdate2, View.GONE);
            remoteView.setViewVisibility(R.id.feedpubdate3, View.GONE);
            remoteView.setViewVisibility(R.id.feedpubdate4, View.GONE);
            remoteView.setViewVisibility(R.id.feedpubdate5, View.GONE);
        }


        // Blog titles follow the same rule as dates, with the same text-size conditions for rows 4
        // and 5.
        if (showBlogTitle) {
            remoteView.setViewVisibility(R.id.feedtitle, View.VISIBLE);
            remoteView.setViewVisibility(R.id.feedtitle2, View.VISIBLE);
            remoteView.setViewVisibility(R.id.feedtitle3, View.VISIBLE);

            if (textSize == 0 || textSize == 1)
                remoteView.setViewVisibility(R.id.feedtitle4, View.VISIBLE);
            if (textSize == 0)
                remoteView.setViewVisibility(R.id.feedtitle5, View.VISIBLE);

        } else {
            remoteView.setViewVisibility(R.id.feedtitle, View.GONE);
            remoteView.setViewVisibility(R.id.feedtitle2, View.GONE);
            remoteView.setViewVisibility(R.id.feedtitle3, View.GONE);
            remoteView.setViewVisibility(R.id.feedtitle4, View.GONE);
            remoteView.setViewVisibility(R.id.feedtitle5, View.GONE);
        }


    }

    /**
     * Handles each start. The intent's action becomes the command and its appWidgetId extra the
     * target widget; Bundle.getInt gives 0 when the extra is absent. The layout is rebuilt every
     * time, and then the command chooses the refresh path or the page-building path. Holding the
     * lock keeps the command, id and view fields consistent while a worker's buildUpdate runs,
     * since that method also locks this service.
     */
    @Override
    public synchronized void onStart(Intent intent, int startId) {

        // on start, remote widget actions become effective
        command = intent.getAction();
        appWidgetId = intent.getExtras().getInt("appWidgetId");
        Log.w("TESTSETVICE", "#### Service started, with widget id " + appWidgetId +
                " and command " + command + " ####");

        // Creates remoteView afresh; everything below writes into the new object.
        initLayout();

        remoteView.setOnClickPendingIntent(R.id.configButton, CleanWidgetsProviderLessLarge
                .makeConfigPendingIntent(getApplicationContext(), appWidgetId));
        remoteView.setOnClickPendingIntent(R.id.refreshButton, CleanWidgetsProviderLessLarge
                .makeControlPendingIntent(getApplicationContext(), REFRESH, appWidgetId));


        boolean tmpFav;
        if (command.equals(SHOW_FAVOURITES) || command.equals(PLUS_FAVOURITES)
                || command.equals(MINUS_FAVOURITES))
            tmpFav = true;
        else tmpFav = false;

        // News id 0 opens the widget menu rather than marking an item read.
        remoteView.setOnClickPendingIntent(R.id.countTextLayout, makeMarkAsReadPendingIntent(getApplicationContext(), tmpFav, 0));


        // Scroll settings are read once per start and kept in fields, so buildUpdate and
        // refreshSingleFeed see the values of the latest start.
        autoScroll = CleanWidgetSettings.getAutoScroll_lesslarge(getApplicationContext());

        autoScrollSpeed = Integer.valueOf(CleanWidgetSettings
                .getAutoScrollSpeedPref_lesslarge(getApplicationContext()));

        // This start's widget, command and views: a later start replaces the fields before the
        // thread and post below run.
        final int id = appWidgetId;
        final String cmd = command;
        final RemoteViews views = remoteView;

        // Posted to uiThreadCallback after the worker's buildUpdate finishes. The widget update
        // therefore runs on the Handler's thread and uses the id and views captured for this start
        // rather than the current fields.
        Runnable runInUIThread0 = new Runnable() {
            public void run() {

                if (cmd.equals(REFRESH))
                    Toast.makeText(getApplicationContext(), "刷新完成",
                            Toast.LENGTH_SHORT).show();

                AppWidgetManager appWidgetManager = AppWidgetManager
                        .getInstance(getApplicationContext());
                appWidgetManager.updateAppWidget(id, views);
            }
        };

        // Refresh commands do not call buildUpdate here. The DataHelper task started below does
        // the refreshing, and this start builds no page of entries.
        if (command.equals(REFRESH) || command.equals(REFRESH_AUTO)) {

            boolean wifiOnly = ReaderPreferenceActivity
                    .getWifiOnlyPrefReader(getApplicationContext());

            //Checking internet connectivity
            boolean connectionState;
            // The Wi-Fi-only setting restricts only REFRESH_AUTO; a manual REFRESH accepts any
            // connection. Example: with Wi-Fi-only on and only mobile data available, REFRESH_AUTO
            // gets false and the start ends without a message, while REFRESH goes ahead.
            if (wifiOnly && !command.equals(REFRESH))
                connectionState = Utils.isConnectedOnWifi(getApplicationContext());
            else connectionState = Utils.isConnectedToInternet(getApplicationContext());

            if (connectionState) {
                // connection
                if (command.equals(REFRESH)) {

                    // notifyFreshToken makes a blocking HTTP request with a 4000 ms timeout and
                    // may post a notification, so it runs on its own thread instead of holding up
                    // this synchronized method.
                    Thread notifThread = new Thread() {
                        public void run() {

                            SharedPreferences prefs = getApplicationContext()
                                    .getSharedPreferences("prefs", 0);

                            String token = prefs.getString("tokenPref", "");
                            String chosenAccountName = prefs.getString(
                                    "chosenAccountName", "");

                            notifyFreshToken(getApplicationContext(), token, chosenAccountName);
                        }
                    };
                    notifThread.start();


                    // While the refresh runs, row 2 shows the two refreshmanual strings with no
                    // date or image. The other four rows are cleared, and the result is pushed
                    // immediately.
                    remoteView.setTextViewText(R.id.feedtitle2,
                            getString(R.string.refreshmanual1));

                    remoteView.setTextViewText(R.id.feeddescription2,
                            getString(R.string.refreshmanual2));

                    remoteView.setTextViewText(R.id.feedpubdate2, "");
                    remoteView.setViewVisibility(R.id.widget_list_data_img2, View.GONE);

                    clearItem1();
                    clearItem3();
                    clearItem4();
                    clearItem5();

                    AppWidgetManager appWidgetManager = AppWidgetManager
                            .getInstance(getApplicationContext());
                    appWidgetManager.updateAppWidget(appWidgetId, remoteView);


                }


                // Passes -1 as the speed, as buildUpdate also does when there is nothing to show.
                if (autoScroll) {
                    CleanWidgetsProviderLessLarge.setScrollAlarm(
                            getApplicationContext(), appWidgetId, -1, 0);
                }

                // Ticker messages are requested only for a manual refresh; REFRESH_AUTO passes
                // false.
                boolean showTickerMsg = false;
                if (command.equals(REFRESH))
                    showTickerMsg = true;
                else if (command.equals(REFRESH_AUTO))
                    showTickerMsg = false;

                // DataHelper receives only the widget id and the ticker flag. What it fetches and
                // stores is decided there.
                DataHelper d = new DataHelper(getApplicationContext(), showTickerMsg);
                d.launchRefreshTask(appWidgetId);

            } else {
                // no connection
                if (command.equals(REFRESH))
                    Toast.makeText(getApplicationContext(), getString(R.string.nointernet),
                            Toast.LENGTH_SHORT).show();
            }
        } else if (command.equals(PLUS) || command.equals(MINUS)
                || command.equals(PLUSAUTO) || command.equals(MINUSAUTO)
                || command.equals(UPDATE) || command.equals(FIRST_UPDATE)
                || command.equals(SHOW_FAVOURITES)
                || command.equals(PLUS_FAVOURITES)
                || command.equals(MINUS_FAVOURITES)
                || command.equals(MARK_READ)) {

            // Paging, favourites, update and mark-read commands build the page off the calling
            // thread, because buildUpdate queries the database and checks thumbnail files. The
            // thread passes the captured id, command and views to the private overload, which
            // writes them back into the fields first.
            Thread widgetUpdateThread = new Thread() {
                public void run() {
                    //Build the widget update
                    buildUpdate(id, cmd, views);

                    uiThreadCallback.post(runInUIThread0);
                }
            };
            widgetUpdateThread.start();

        }

        // stopSelf(startId) stops the service only if no newer start has been delivered since. The
        // threads started above keep running after this returns.
        super.stopSelf(startId);
    }

    // Need handler for callbacks to the UI thread
    final Handler uiThreadCallback = new Handler();


    /**
     * buildUpdate for a start, on a worker thread: the start's widget, command and views go back
     * in the fields while it builds, under the lock that onStart holds while it sets them.
     */
    private synchronized void buildUpdate(int id, String cmd, RemoteViews views) {
        appWidgetId = id;
        command = cmd;
        remoteView = views;
        // The public overload draws into the remoteView field, and its intent builders read the
        // appWidgetId field. That is why the fields, and not only the arguments, must hold this
        // start's values.
        buildUpdate(getApplicationContext(), id, cmd);
    }

    /**
     * Fills the current remoteView with one page of entries for appWidgetId and returns it; the
     * caller pushes it to the widget. PLUS and MINUS commands first move the stored position by
     * feedsToDisplay, and the page then starts at that position j. A position past the end stores
     * -1 so the next PLUS wraps to the first page. An empty first page shows a no-news message
     * instead.
     */
    public synchronized RemoteViews buildUpdate(Context context, int appWidgetId,
                                                String command) {

        // re-get shared preferences
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", 0);
        SharedPreferences.Editor edit = prefs.edit();


        // Limits and filters are reread on each call, so a settings change takes effect on the
        // next page build.
        maxItems = Integer.valueOf(CleanWidgetSettings.getMaxEntriesPref_lesslarge(getApplicationContext()));
        maxDate = Long.valueOf(CleanWidgetSettings.getFilterByAgePref_lesslarge(getApplicationContext()));
        boolean filterOld = CleanWidgetSettings.getFilterOldPref_lesslarge(getApplicationContext());
        boolean markAsRead = CleanWidgetDisplay.getMarkAsReadPref_lesslarge(getApplicationContext());


        // Forward paging: the position advances one page while it is between 0 and maxItems - 1,
        // and otherwise returns to 0. Example with maxItems 30 and 4 per page: 24 becomes 28, and
        // 28 becomes 32, which the loop below finds past the end and turns back into page one. A
        // stored -1 becomes 0.
        if (command.equals(PLUS) || command.equals(PLUSAUTO) || command.equals(PLUS_FAVOURITES)) {

            // Only a manual PLUS restarts the scroll alarm with the configured speed; PLUSAUTO and
            // PLUS_FAVOURITES leave it as it is.
            if (command.equals(PLUS) && autoScroll) {
                CleanWidgetsProviderLessLarge.setScrollAlarm(context,
                        appWidgetId, autoScrollSpeed, 0);
            }

            if (prefs.getInt("position" + appWidgetId, 0) + 1 <= maxItems &&
                    prefs.getInt("position" + appWidgetId, 0) >= 0) {

                // commit writes before returning, so the getInt further down already reads the new
                // position.
                edit.putInt("position" + appWidgetId, prefs.getInt("position" + appWidgetId, 0) + feedsToDisplay);
                edit.commit();

            } else {
                // clear if the end is reached
                edit.putInt("position" + appWidgetId, 0); // remove the
                // last read
                // position
                edit.commit();

            }

        } else if (command.equals(MINUS) || command.equals(MINUSAUTO)
                || command.equals(MINUS_FAVOURITES)) {

            if (command.equals(MINUS) && autoScroll) {
                CleanWidgetsProviderLessLarge.setScrollAlarm(context,
                        appWidgetId, autoScrollSpeed, 0);
            }

            // Backward paging subtracts one page only when the position is above one page, and
            // otherwise goes to 0. With 4 per page: 12 becomes 8, 4 becomes 0, and -1 becomes 0.
            if (prefs.getInt("position" + appWidgetId, 0) > feedsToDisplay) {

                edit.putInt("position" + appWidgetId, prefs.getInt("position" + appWidgetId, 0) - feedsToDisplay);
                edit.commit();

            } else {
                // back to the first page
                edit.putInt("position" + appWidgetId, 0);
                edit.commit();
            }
        }

        // Shown as the blog title of an entry whose title is empty.
        String host = "No Host";

        // A stored -1 marks the end of the list. For drawing it counts as 0, but the stored value
        // stays -1 until the next PLUS or MINUS changes it.
        int j = prefs.getInt("position" + appWidgetId, 0);
        if (j < 0)
            j = 0;

        // The back button works only away from the first page; at j = 0 it gets the empty intent.
        // Its command keeps the favourites mode of the current command.
        if (j > 0) {
            if (command.equals(SHOW_FAVOURITES)
                    || command.equals(PLUS_FAVOURITES)
                    || command.equals(MINUS_FAVOURITES)) {
                remoteView.setOnClickPendingIntent(R.id.minusButtonLayout,
                        CleanWidgetsProviderLessLarge.makeControlPendingIntent(getApplicationContext(),
                                CleanWidgetsServiceLessLarge.MINUS_FAVOURITES, appWidgetId));
            } else
                remoteView.setOnClickPendingIntent(R.id.minusButtonLayout,
                        CleanWidgetsProviderLessLarge.makeControlPendingIntent(getApplicationContext(),
                                CleanWidgetsServiceLessLarge.MINUS, appWidgetId));

        } else {
            remoteView.setOnClickPendingIntent(R.id.minusButtonLayout, makeNullPendingIntent(getApplicationContext()));
        }

        // The forward button is always set here. It is disabled later, in the loop, when a slot
        // reaches the cursor's last row.
        if (command.equals(SHOW_FAVOURITES)
                || command.equals(PLUS_FAVOURITES)
                || command.equals(MINUS_FAVOURITES)) {
            remoteView.setOnClickPendingIntent(R.id.plusButtonLayout,
                    CleanWidgetsProviderLessLarge.makeControlPendingIntent(getApplicationContext(),
                            CleanWidgetsServiceLessLarge.PLUS_FAVOURITES, appWidgetId));
        } else
            remoteView.setOnClickPendingIntent(R.id.plusButtonLayout,
                    CleanWidgetsProviderLessLarge.makeControlPendingIntent(getApplicationContext(),
                            CleanWidgetsServiceLessLarge.PLUS, appWidgetId));

        // The adapter is opened for each call and closed on the normal path, on the two early
        // returns and in the SQLException handler.
        CleanDBAdapter mDbHelper = new CleanDBAdapter(this);
        Cursor mCursor;

        try {

            mDbHelper.open();
            // Favourites use no age or read filter, while ordinary entries pass filterOld and
            // maxDate. Both queries receive j + 1 and the widget id.
            if (command.equals(SHOW_FAVOURITES)
                    || command.equals(PLUS_FAVOURITES)
                    || command.equals(MINUS_FAVOURITES))
                mCursor = mDbHelper.fetchAllFavouritesByDate(j + 1, appWidgetId);

            else
                mCursor = mDbHelper.fetchFeedItemWithFilters(j + 1, appWidgetId,
                        filterOld, maxDate);


            // The counter reads "current | total". The total is the cursor count, capped at
            // maxItems, divided by feedsToDisplay, plus one more page unless that capped count is
            // a nonzero exact multiple. With 4 per page and maxItems 30: 12 rows give 3, 13 give
            // 4, 40 give 30/4 + 1 = 8, and 0 give 1. The current page is j / 4 + 1, so j = 8 shows
            // 3.
            int addPageNo = 1;

            if (Math.min(mCursor.getCount(), maxItems) % feedsToDisplay == 0 && mCursor.getCount() != 0)
                addPageNo = 0; // no additional page for a partly filled last page

            int currentPage = j / feedsToDisplay + 1;
            int maxPage;


            if (mCursor.getCount() > maxItems)
                maxPage = maxItems / feedsToDisplay + addPageNo;
            else
                maxPage = mCursor.getCount() / feedsToDisplay + addPageNo;

            remoteView.setTextViewText(R.id.countText, currentPage + " | " + maxPage);

            // One pass per visible slot. A pass either fills the slot from the current cursor row
            // and advances the cursor, or clears rows and leaves the loop. The exception is a
            // first slot past the end on a later page, which restarts the build from the first
            // page.
            for (int i = 0; i < feedsToDisplay; i++) {

                // Slots beyond maxItems are not filled. Example with maxItems 30, 4 per page and j
                // = 28: rows 1 and 2 show entries 28 and 29. At i = 2 the position is stored as -1
                // and rows 3 to 5 are cleared, so the next PLUS starts again at 0.
                if ((j + i < 0) || (j + i >= maxItems)) {
                    // position is outside the allowed number of entries
                    edit.putInt("position" + appWidgetId, -1);
                    edit.commit();
                    // The cursor and database are closed before recursing because the nested call
                    // opens its own. The method is synchronized, and Java monitors are reentrant,
                    // so the nested call does not block on itself. Its PLUS (PLUS_FAVOURITES in the
                    // favourites view, which it keeps) finds position -1 and resets it to 0. At
                    // j = 0 neither recursive branch applies, so the recursion is never more than
                    // one level deep. When autoScroll is on, a nested PLUS also reschedules the
                    // scroll alarm.
                    if (j != 0 && i == 0) {
                        // clear if the end is reached
                        mCursor.close();
                        mDbHelper.close();
                        return buildUpdate(getApplicationContext(), appWidgetId,
                                command.endsWith("favourites") ? PLUS_FAVOURITES : PLUS);
                    } else if (i == 1) {
                        clearItem2();
                        clearItem3();
                        clearItem4();
                        clearItem5();
                        break;
                    } else if (i == 2) {
                        clearItem3();
                        clearItem4();
                        clearItem5();
                        break;
                    } else if (i == 3) {
                        clearItem4();
                        clearItem5();
                        break;
                    } else if (i == 4) {
                        clearItem5();
                        break;
                    }
                } else {

                    try {

                        // A cursor that is empty or has run past its rows has no entry for this
                        // slot. The position is stored as -1 in every case below, and what follows
                        // depends on where the page stands.
                        if (mCursor.isAfterLast() || mCursor.isBeforeFirst()) {
                            //clear

                            edit.putInt("position" + appWidgetId, -1);
                            edit.commit();

                            // Nothing at all to show, at the first slot of the first page. The
                            // scroll alarm is called with speed -1, the no-news text goes into row
                            // 2, and rows 1, 3, 4 and 5 are cleared together with row 2's tap
                            // areas.
                            if (j + i == 0) {

                                if (autoScroll) {
                                    CleanWidgetsProviderLessLarge.setScrollAlarm(
                                            getApplicationContext(), appWidgetId, -1, 0);
                                }


                                // Favourites mode uses its own pair of no-news strings; the normal
                                // list uses nonews3 and nonews2.
                                if (command.equals(SHOW_FAVOURITES)
                                        || command.equals(PLUS_FAVOURITES)
                                        || command.equals(MINUS_FAVOURITES)) {

                                    remoteView.setTextViewText(R.id.feedtitle2,
                                            getString(R.string.nonews4));
                                    remoteView.setTextViewText(R.id.feeddescription2,
                                            getString(R.string.nonews5));

                                } else {
                                    // no unread items
                                    remoteView
                                            .setTextViewText(R.id.feedtitle2,
                                                    getString(R.string.nonews3));
                                    remoteView
                                            .setTextViewText(R.id.feeddescription2,
                                                    getString(R.string.nonews2));

                                }

                                remoteView.setTextViewText(R.id.feedpubdate2, "");
                                remoteView.setViewVisibility(R.id.widget_list_data_img2, View.GONE);

                                clearItem3();
                                clearItem1();
                                clearItem4();
                                clearItem5();

                                remoteView.setOnClickPendingIntent(
                                        R.id.readerLayout2, makeNullPendingIntent(getApplicationContext()));
                                remoteView.setOnClickPendingIntent(
                                        R.id.markAsReadLayout2, makeNullPendingIntent(getApplicationContext()));

                                break;

                            } else if (i == 0) {
                                // clear if the end is reached
                                mCursor.close();
                                mDbHelper.close();

                                // A later page whose first slot has no row gets the same one-level
                                // restart as the range check above: position -1 becomes the first
                                // page.
                                return buildUpdate(getApplicationContext(), appWidgetId,
                                        command.endsWith("favourites") ? PLUS_FAVOURITES : PLUS);

                            } else if (i == 1) {
                                clearItem2();
                                clearItem3();
                                clearItem4();
                                clearItem5();
                                break;
                            } else if (i == 2) {
                                clearItem3();
                                clearItem4();
                                clearItem5();
                                break;
                            } else if (i == 3) {
                                clearItem4();
                                clearItem5();
                                break;
                            } else if (i == 4) {
                                clearItem5();
                                break;
                            }

                        } else {
                            // entry found
                            newsId = mCursor.getInt(0);

                            // Recomputed for each entry from the command. Both intents of the slot
                            // carry it, so the reader and the mark-as-read screen receive which
                            // list the entry came from.
                            boolean tmpFav;
                            if (command.equals(SHOW_FAVOURITES)
                                    || command.equals(PLUS_FAVOURITES)
                                    || command.equals(MINUS_FAVOURITES))
                                tmpFav = true;
                            else tmpFav = false;

                            // Each slot's open area launches the reader at list position j + i,
                            // and its mark area opens the mark-as-read activity for this entry's
                            // id. Both builders use newsId as the request code, so entries on one
                            // page get separate intents.
                            if (i == 0) {
                                remoteView.setOnClickPendingIntent(R.id.readerLayout,
                                        makeBrowserPendingIntent(getApplicationContext(),
                                                newsId, j + i, tmpFav));

                                remoteView.setOnClickPendingIntent(R.id.markAsReadLayout,
                                        makeMarkAsReadPendingIntent(getApplicationContext(),
                                                tmpFav, newsId));
                            } else if (i == 1) {
                                remoteView.setOnClickPendingIntent(R.id.readerLayout2,
                                        makeBrowserPendingIntent(getApplicationContext(),
                                                newsId, j + i, tmpFav));

                                remoteView.setOnClickPendingIntent(R.id.markAsReadLayout2,
                                        makeMarkAsReadPendingIntent(getApplicationContext(),
                                                tmpFav, newsId));
                            } else if (i == 2) {
                                remoteView.setOnClickPendingIntent(R.id.readerLayout3,
                                        makeBrowserPendingIntent(getApplicationContext(),
                                                newsId, j + i, tmpFav));

                                remoteView.setOnClickPendingIntent(R.id.markAsReadLayout3,
                                        makeMarkAsReadPendingIntent(getApplicationContext(),
                                                tmpFav, newsId));
                            } else if (i == 3) {
                                remoteView.setOnClickPendingIntent(R.id.readerLayout4,
                                        makeBrowserPendingIntent(getApplicationContext(),
                                                newsId, j + i, tmpFav));

                                remoteView.setOnClickPendingIntent(R.id.markAsReadLayout4,
                                        makeMarkAsReadPendingIntent(getApplicationContext(),
                                                tmpFav, newsId));
                            } else if (i == 4) {
                                remoteView.setOnClickPendingIntent(R.id.readerLayout5,
                                        makeBrowserPendingIntent(getApplicationContext(),
                                                newsId, j + i, tmpFav));

                                remoteView.setOnClickPendingIntent(R.id.markAsReadLayout5,
                                        makeMarkAsReadPendingIntent(getApplicationContext(),
                                                tmpFav, newsId));

                            }

                            //title
                            String feedtitle = mCursor.getString(2);

                            // The title is cut before the heart and the "// " prefix are added, so
                            // those markers are never cut off. Example: a 26-character title
                            // becomes its first 20 characters plus "...".
                            if (feedtitle.length() > cropAt)
                                feedtitle = feedtitle.substring(0, cropAt).concat("...");


                            //headline
                            String feeddescription = mCursor.getString(3);

                            // Entities are decoded before the length check, so the limit counts
                            // visible characters and a cut cannot split an entity. With text size
                            // 1, a 100-character headline keeps its first 70 characters plus
                            // "...".
                            feeddescription = HTMLEntities.decode(feeddescription);

                            if (feeddescription.length() > cropHeadline)
                                feeddescription = feeddescription.substring(0, cropHeadline)
                                        .concat("...");

                            //date
                            Long feedpubdate = mCursor.getLong(5);

                            //read
                            int read = mCursor.getInt(7);
                            //favourite
                            int favourite = mCursor.getInt(8);

                            //imgURL
                            String feedimgurl = mCursor.getString(12);


                            String filePath = "file://"
                                    + context.getFilesDir().getAbsolutePath()
                                    + "/thumb_"
                                    + UrlImageViewHelper.getFilenameForUrl(feedimgurl);
                            Uri uri = Uri.parse(filePath);
                            File f = new File(uri.getPath());

                            //If showimg preference is true and if file exists

                            boolean hasImg = CleanWidgetSettings
                                    .getShowImgWidgetPref_lesslarge(context);


                            // The image shows only when the widget image setting is on and the
                            // file already exists; otherwise the slot's image view is hidden
                            // below.
                            if (hasImg && f.exists())
                                hasImg = true;
                            else hasImg = false;


                            // set white fond for item
                            setWhiteFontItem(i);

                            // The marker is HTML entity text, which Html.fromHtml below turns into
                            // a non-breaking space and a heart.
                            if (favourite == 1)
                                feedtitle = feedtitle + "&nbsp;&hearts;";


                            // The theme is read again for each entry: themes 2 and 3 get a "// "
                            // prefix and a bold title.
                            int theme = Integer.valueOf(CleanWidgetDisplay
                                    .getTheme_lesslarge(getApplicationContext()));
                            if (theme == 2 || theme == 3)
                                feedtitle = "// " + feedtitle;

                            Spanned spa;
                            // Column 7 gives read and column 8 favourite. A read entry that is not
                            // a favourite loses bold only when the mark-as-read display setting is
                            // on, and then neither its title nor its headline is bold. Otherwise
                            // headlines are always bold, and titles are bold only in themes 2 and
                            // 3.
                            if (read == 1 && favourite != 1 && markAsRead)
                                spa = Html.fromHtml(feedtitle, null, null);
                            else if (theme == 2 || theme == 3) {
                                spa = Html.fromHtml("<b>" + feedtitle + "</b>", null, null);
                            } else
                                spa = Html.fromHtml(feedtitle, null, null);

                            Date dataFeed = new Date();

                            String dataText = Utils.dateText(feedpubdate);


                            Spanned tmp;
                            if (read == 1 && favourite != 1 && markAsRead)
                                tmp = Html.fromHtml(feeddescription, null, null);
                            else {
                                tmp = Html.fromHtml("<b>" + feeddescription + "</b>", null, null);
                            }

                            if (i == 0) {
                                // An empty title falls back to host. Once a favourite or theme
                                // prefix is added the title is never empty, so the fallback
                                // applies only to plain entries.
                                if ((feedtitle != null) && !feedtitle.equals(""))
                                    remoteView.setTextViewText(R.id.feedtitle, spa);
                                else remoteView.setTextViewText(R.id.feedtitle, host);

                                remoteView.setTextViewText(R.id.feeddescription, tmp);
                                remoteView.setTextViewText(R.id.feedpubdate, dataText);

                                // The image is given by URI, and setting the visibility explicitly
                                // for each slot decides between the thumbnail and no image at all.
                                if (hasImg) {
                                    remoteView.setViewVisibility(R.id.widget_list_data_img, View.VISIBLE);
                                    remoteView.setImageViewUri(R.id.widget_list_data_img, uri);
                                } else remoteView.setViewVisibility(R.id.widget_list_data_img, View.GONE);
                            } else if (i == 1) {
                                if ((feedtitle != null) && !feedtitle.equals(""))
                                    remoteView.setTextViewText(R.id.feedtitle2, spa);
                                else remoteView.setTextViewText(R.id.feedtitle2, host);

                                remoteView.setTextViewText(R.id.feeddescription2, tmp);
                                remoteView.setTextViewText(R.id.feedpubdate2, dataText);

                                if (hasImg) {
                                    remoteView.setViewVisibility(R.id.widget_list_data_img2, View.VISIBLE);
                                    remoteView.setImageViewUri(R.id.widget_list_data_img2, uri);
                                } else remoteView.setViewVisibility(R.id.widget_list_data_img2, View.GONE);
                            } else if (i == 2) {
                                if ((feedtitle != null) && !feedtitle.equals(""))
                                    remoteView.setTextViewText(R.id.feedtitle3, spa);
                                else remoteView.setTextViewText(R.id.feedtitle3, host);

                                remoteView.setTextViewText(R.id.feeddescription3, tmp);
                                remoteView.setTextViewText(R.id.feedpubdate3, dataText);

                                if (hasImg) {
                                    remoteView.setViewVisibility(R.id.widget_list_data_img3, View.VISIBLE);
                                    remoteView.setImageViewUri(R.id.widget_list_data_img3, uri);
                                } else remoteView.setViewVisibility(R.id.widget_list_data_img3, View.GONE);
                            } else if (i == 3) {
                                if ((feedtitle != null) && !feedtitle.equals(""))
                                    remoteView.setTextViewText(R.id.feedtitle4, spa);
                                else remoteView.setTextViewText(R.id.feedtitle4, host);

                                remoteView.setTextViewText(R.id.feeddescription4, tmp);
                                remoteView.setTextViewText(R.id.feedpubdate4, dataText);

                                if (hasImg) {
                                    remoteView.setViewVisibility(R.id.widget_list_data_img4, View.VISIBLE);
                                    remoteView.setImageViewUri(R.id.widget_list_data_img4, uri);
                                } else remoteView.setViewVisibility(R.id.widget_list_data_img4, View.GONE);
                            } else if (i == 4) {
                                if ((feedtitle != null) && !feedtitle.equals(""))
                                    remoteView.setTextViewText(R.id.feedtitle5, spa);
                                else remoteView.setTextViewText(R.id.feedtitle5, host);

                                remoteView.setTextViewText(R.id.feeddescription5, tmp);
                                remoteView.setTextViewText(R.id.feedpubdate5, dataText);

                                if (hasImg) {
                                    remoteView.setViewVisibility(R.id.widget_list_data_img5, View.VISIBLE);
                                    remoteView.setImageViewUri(R.id.widget_list_data_img5, uri);
                                } else remoteView.setViewVisibility(R.id.widget_list_data_img5, View.GONE);
                            }

                            //Control for last item
                            if (mCursor.isLast()) {

                                // On the cursor's last row the forward button is disabled and the
                                // rows after this one are cleared, without storing -1. Example: if
                                // the second slot (i = 1) holds the last row, rows 3 to 5 are
                                // blanked and the loop ends.
                                remoteView.setOnClickPendingIntent(R.id.plusButtonLayout,
                                        makeNullPendingIntent(getApplicationContext()));

                                if (i == 0) {
                                    clearItem2();
                                    clearItem3();
                                    clearItem4();
                                    clearItem5();
                                    break;
                                } else if (i == 1) {
                                    clearItem3();
                                    clearItem4();
                                    clearItem5();
                                    break;
                                } else if (i == 2) {
                                    clearItem4();
                                    clearItem5();
                                    break;
                                } else if (i == 3) {
                                    clearItem5();
                                    break;
                                } else if (i == 4) {
                                    break;
                                }


                            }
                        }

                    } catch (SQLException e) {
                    }
                }

                // Moves to the row for the next slot after a slot has been filled; every branch
                // that clears rows breaks or returns before reaching this.
                mCursor.moveToNext();
            }

            mCursor.close();
            mDbHelper.close();


        } catch (SQLException e) {
            // After a database error the views built so far, such as the counter and button
            // intents, are still returned for the caller to push.
            Log.i("CLEANWIDGETS", "SQL Exception, Database is locked or busy");
            mDbHelper.close();
        }


        // Returns the field itself, which the private overload has made the same object as the
        // captured views.
        return remoteView;

    }

    /**
     * Greys all three texts of slot i (0 to 4) with RGB 150, 150, 150; any other value of i
     * changes nothing.
     */
    public void setReadItem(int i) {
        if (i == 0) {
            remoteView.setTextColor(R.id.feedtitle, Color.rgb(150, 150, 150));
            remoteView.setTextColor(R.id.feeddescription, Color.rgb(150, 150, 150));
            remoteView.setTextColor(R.id.feedpubdate, Color.rgb(150, 150, 150));
        } else if (i == 1) {
            remoteView.setTextColor(R.id.feedtitle2, Color.rgb(150, 150, 150));
            remoteView.setTextColor(R.id.feeddescription2, Color.rgb(150, 150, 150));
            remoteView.setTextColor(R.id.feedpubdate2, Color.rgb(150, 150, 150));
        } else if (i == 2) {
            remoteView.setTextColor(R.id.feedtitle3, Color.rgb(150, 150, 150));
            remoteView.setTextColor(R.id.feeddescription3, Color.rgb(150, 150, 150));
            remoteView.setTextColor(R.id.feedpubdate3, Color.rgb(150, 150, 150));
        } else if (i == 3) {
            remoteView.setTextColor(R.id.feedtitle4, Color.rgb(150, 150, 150));
            remoteView.setTextColor(R.id.feeddescription4, Color.rgb(150, 150, 150));
            remoteView.setTextColor(R.id.feedpubdate4, Color.rgb(150, 150, 150));
        } else if (i == 4) {
            remoteView.setTextColor(R.id.feedtitle5, Color.rgb(150, 150, 150));
            remoteView.setTextColor(R.id.feeddescription5, Color.rgb(150, 150, 150));
            remoteView.setTextColor(R.id.feedpubdate5, Color.rgb(150, 150, 150));
        }

    }


    /**
     * Sets slot i's text colours from the theme, read again on each call. Themes 2 and 3 colour
     * the title and date with the opaque ARGB 0xff33B5E5 and the headline white. Themes 1 and 4
     * use light grey and white, and theme 0 uses black throughout. Other themes or slots keep the
     * layout colours. buildUpdate calls this for each slot it fills.
     */
    public void setWhiteFontItem(int i) {

        int theme = Integer.valueOf(CleanWidgetDisplay
                .getTheme_lesslarge(getApplicationContext()));

        if (i == 0) {
            // set white fond for item
            if (theme == 2 || theme == 3) //ICS themes
            {
                remoteView.setTextColor(R.id.feedtitle, 0xff33B5E5);
                remoteView.setTextColor(R.id.feeddescription, Color.WHITE);
                remoteView.setTextColor(R.id.feedpubdate, 0xff33B5E5);
            } else if (theme == 1 || theme == 4) //darktheme/glass
            {
                remoteView.setTextColor(R.id.feedtitle, Color.LTGRAY);
                remoteView.setTextColor(R.id.feeddescription, Color.WHITE);
                remoteView.setTextColor(R.id.feedpubdate, Color.LTGRAY);
            } else if (theme == 0) //light theme
            {

                remoteView.setTextColor(R.id.feedtitle, Color.BLACK);
                remoteView.setTextColor(R.id.feeddescription, Color.BLACK);
                remoteView.setTextColor(R.id.feedpubdate, Color.BLACK);
            }
        } else if (i == 1) {
            if (theme == 2 || theme == 3) //ICS themes
            {
                remoteView.setTextColor(R.id.feedtitle2, 0xff33B5E5);
                remoteView.setTextColor(R.id.feeddescription2, Color.WHITE);
                remoteView.setTextColor(R.id.feedpubdate2, 0xff33B5E5);
            } else if (theme == 1 || theme == 4) //darktheme/glass
            {
                remoteView.setTextColor(R.id.feedtitle2, Color.LTGRAY);
                remoteView.setTextColor(R.id.feeddescription2, Color.WHITE);
                remoteView.setTextColor(R.id.feedpubdate2, Color.LTGRAY);
            } else if (theme == 0) //light theme
            {

                remoteView.setTextColor(R.id.feedtitle2, Color.BLACK);
                remoteView.setTextColor(R.id.feeddescription2, Color.BLACK);
                remoteView.setTextColor(R.id.feedpubdate2, Color.BLACK);
            }
        } else if (i == 2) {
            if (theme == 2 || theme == 3) //ICS themes
            {
                remoteView.setTextColor(R.id.feedtitle3, 0xff33B5E5);
                remoteView.setTextColor(R.id.feeddescription3, Color.WHITE);
                remoteView.setTextColor(R.id.feedpubdate3, 0xff33B5E5);
            } else if (theme == 1 || theme == 4) //darktheme/glass
            {
                remoteView.setTextColor(R.id.feedtitle3, Color.LTGRAY);
                remoteView.setTextColor(R.id.feeddescription3, Color.WHITE);
                remoteView.setTextColor(R.id.feedpubdate3, Color.LTGRAY);
            } else if (theme == 0) //light theme
            {

                remoteView.setTextColor(R.id.feedtitle3, Color.BLACK);
                remoteView.setTextColor(R.id.feeddescription3, Color.BLACK);
                remoteView.setTextColor(R.id.feedpubdate3, Color.BLACK);
            }
        } else if (i == 3) {
            if (theme == 2 || theme == 3) //ICS themes
            {
                remoteView.setTextColor(R.id.feedtitle4, 0xff33B5E5);
                remoteView.setTextColor(R.id.feeddescription4, Color.WHITE);
                remoteView.setTextColor(R.id.feedpubdate4, 0xff33B5E5);
            } else if (theme == 1 || theme == 4) //darktheme/glass
            {
                remoteView.setTextColor(R.id.feedtitle4, Color.LTGRAY);
                remoteView.setTextColor(R.id.feeddescription4, Color.WHITE);
                remoteView.setTextColor(R.id.feedpubdate4, Color.LTGRAY);
            } else if (theme == 0) //light theme
            {

                remoteView.setTextColor(R.id.feedtitle4, Color.BLACK);
                remoteView.setTextColor(R.id.feeddescription4, Color.BLACK);
                remoteView.setTextColor(R.id.feedpubdate4, Color.BLACK);
            }
        } else if (i == 4) {
            if (theme == 2 || theme == 3) //ICS themes
            {
                remoteView.setTextColor(R.id.feedtitle5, 0xff33B5E5);
                remoteView.setTextColor(R.id.feeddescription5, Color.WHITE);
                remoteView.setTextColor(R.id.feedpubdate5, 0xff33B5E5);
            } else if (theme == 1 || theme == 4) //darktheme/glass
            {
                remoteView.setTextColor(R.id.feedtitle5, Color.LTGRAY);
                remoteView.setTextColor(R.id.feeddescription5, Color.WHITE);
                remoteView.setTextColor(R.id.feedpubdate5, Color.LTGRAY);
            } else if (theme == 0) //light theme
            {

                remoteView.setTextColor(R.id.feedtitle5, Color.BLACK);
                remoteView.setTextColor(R.id.feeddescription5, Color.BLACK);
                remoteView.setTextColor(R.id.feedpubdate5, Color.BLACK);
            }
        }
    }


    /**
     * Blanks slot 5: empty texts, a hidden thumbnail and the shared empty intent as the click
     * action of its open and mark areas.
     */
    public void clearItem5() {

        remoteView.setTextViewText(R.id.feedtitle5, "");
        remoteView.setTextViewText(R.id.feeddescription5, "");
        remoteView.setTextViewText(R.id.feedpubdate5, "");

        remoteView.setOnClickPendingIntent(R.id.readerLayout5, makeNullPendingIntent(getApplicationContext()));
        remoteView.setOnClickPendingIntent(R.id.markAsReadLayout5, makeNullPendingIntent(getApplicationContext()));

        remoteView.setViewVisibility(R.id.widget_list_data_img5, View.GONE);

    }

    /**
     * Same blanking for row 4; clearItem3, clearItem2 and clearItem1 do the same for their rows.
     */
    public void clearItem4() {

        remoteView.setTextViewText(R.id.feedtitle4, "");
        remoteView.setTextViewText(R.id.feeddescription4, "");
        remoteView.setTextViewText(R.id.feedpubdate4, "");

        remoteView.setOnClickPendingIntent(R.id.readerLayout4, makeNullPendingIntent(getApplicationContext()));
        remoteView.setOnClickPendingIntent(R.id.markAsReadLayout4, makeNullPendingIntent(getApplicationContext()));

        remoteView.setViewVisibility(R.id.widget_list_data_img4, View.GONE);
    }


    public void clearItem3() {
        remoteView.setTextViewText(R.id.feedtitle3, "");
        remoteView.setTextViewText(R.id.feeddescription3, "");
        remoteView.setTextViewText(R.id.feedpubdate3, "");

        remoteView.setOnClickPendingIntent(R.id.readerLayout3, makeNullPendingIntent(getApplicationContext()));
        remoteView.setOnClickPendingIntent(R.id.markAsReadLayout3, makeNullPendingIntent(getApplicationContext()));

        remoteView.setViewVisibility(R.id.widget_list_data_img3, View.GONE);
    }

    /**
     * Row 2 gets a single space as its title and headline instead of empty text, unlike the other
     * rows. It is also the row buildUpdate and onStart use for the refresh and no-news messages.
     */
    public void clearItem2() {
        remoteView.setTextViewText(R.id.feedtitle2, " ");
        remoteView.setTextViewText(R.id.feeddescription2, " ");
        remoteView.setTextViewText(R.id.feedpubdate2, "");

        remoteView.setOnClickPendingIntent(R.id.readerLayout2, makeNullPendingIntent(getApplicationContext()));
        remoteView.setOnClickPendingIntent(R.id.markAsReadLayout2, makeNullPendingIntent(getApplicationContext()));

        remoteView.setViewVisibility(R.id.widget_list_data_img2, View.GONE);
    }

    public void clearItem1() {
        remoteView.setTextViewText(R.id.feedtitle, "");
        remoteView.setTextViewText(R.id.feeddescription, "");
        remoteView.setTextViewText(R.id.feedpubdate, "");

        remoteView.setOnClickPendingIntent(R.id.readerLayout, makeNullPendingIntent(getApplicationContext()));
        remoteView.setOnClickPendingIntent(R.id.markAsReadLayout, makeNullPendingIntent(getApplicationContext()));

        remoteView.setViewVisibility(R.id.widget_list_data_img, View.GONE);
    }


    /**
     * Fetches a page from Constants._TOKEN_URL with the stored token in a GoogleLogin
     * Authorization header and a 4000 ms timeout, and returns the page's body text. On an
     * IOException it returns an empty string and posts notification 1, which cancels itself when
     * tapped and opens CleanWidgetDelete with the action "refreshToken". Reusing id 1 replaces an
     * earlier such notification instead of adding another.
     */
    public String notifyFreshToken(Context ctx, String token, String chosenAccountName) {

        String _TOKEN = "";
        try {
            // get the token page
            Document doc = Jsoup
                    .connect(Constants._TOKEN_URL)
                    .header("Authorization", "GoogleLogin auth=" + token)
                    .userAgent("Minimal Reader Pro")
                    .timeout(4000).get();
            // get the token
            _TOKEN = doc.body().text();

        } catch (IOException e) {
            // if we have an IOException, there is maybe an authentication failure.
            // So we should refresh the authentication.

            // notif here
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
            // Request code 0 with no flags, so an existing PendingIntent for an equal intent is
            // reused unchanged.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
            mNotificationManager.notify(1, notification);
        }

        return _TOKEN;
    }

    /**
     * Refreshes the given feed and stores it in the database.
     * After the last feed the widget is rebuilt from the first position.
     */
    public void refreshSingleFeed(Context context, int appWidgetId,
                                  int feedNumber, int maxFeeds, String selectedFeed, String selectedFeedTitle, int maxEntriesPref) {

        Log.i("CLEANSERVICE", "refreshSingleFeed with feed :" + selectedFeed);

        // The feed id decides the import type passed to CleanDBHelper.fillData: ids starting with
        // "label/" get "label", the reading-list id gets "all", and anything else passes an empty
        // string.
        String importType = "";

        if (selectedFeed.startsWith("label/"))
            importType = "label";

        else if (selectedFeed.equals(Constants.READING_LIST))
            importType = "all";


        CleanDBHelper.fillData(selectedFeed, selectedFeedTitle, feedNumber, appWidgetId, maxEntriesPref, importType, context);


        // Only the call for the final feed, where feedNumber equals maxFeeds, re-arms scrolling,
        // resets the position and pushes a rebuilt page. With feeds numbered 1 to 3, the calls for
        // 1 and 2 only store data.
        if (feedNumber == maxFeeds) {

            Log.i("CLEANSERVICE", "LASTE FEED refreshSingleFeed with feed :" + selectedFeed);

            // Uses the autoScroll and autoScrollSpeed values left by the latest onStart.
            if (autoScroll) {
                CleanWidgetsProviderLessLarge.setScrollAlarm(getApplicationContext(),
                        appWidgetId, autoScrollSpeed, 0);
            }

            SharedPreferences prefs = getApplicationContext()
                    .getSharedPreferences("prefs", 0);

            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("position" + appWidgetId, 0);
            edit.commit();

            // UPDATE does not move the position, so the page starts at the 0 just committed. The
            // build draws into the current remoteView field.
            RemoteViews updateViews = buildUpdate(context, appWidgetId, UPDATE);

            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(getApplicationContext());
            appWidgetManager.updateAppWidget(appWidgetId, updateViews);
        }
    }


    /**
     * Creates an Intent that opens the given news in the reader for this widget.
     */
    public PendingIntent makeBrowserPendingIntent(Context context, int newsId,
                                                  int position, boolean showFavourites) {

        try {
            // The extras give ReaderPagerActivity the widget, the entry, the widget size, the list
            // position and whether the entry came from favourites.
            final Intent active = new Intent(context, ReaderPagerActivity.class);

            active.putExtra("appWidgetId", appWidgetId);
            active.putExtra("com.jv.minimalreader.newsId", newsId);
            active.putExtra("com.jv.minimalreader.size", "lesslarge");
            active.putExtra("com.jv.minimalreader.position", position);
            active.putExtra("com.jv.minimalreader.showFavourites", showFavourites);

            // Request code newsId keeps entries apart, because extras are not compared when
            // PendingIntents are matched. FLAG_CANCEL_CURRENT cancels an earlier one with the same
            // code and an equal intent, so the new extras take effect. Any exception is printed
            // and null is returned.
            PendingIntent actionPendingIntent = PendingIntent.getActivity(context,
                    newsId, active, PendingIntent.FLAG_CANCEL_CURRENT);

            return actionPendingIntent;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Builds an activity PendingIntent for an Intent with no action, component or data, with
     * request code 0; FLAG_CANCEL_CURRENT cancels the previous one on every call. Setting it on a
     * row or button replaces the tap action that view had before. Any exception is printed and
     * null is returned.
     */
    public static PendingIntent makeNullPendingIntent(Context context) {

        try {
            final Intent active = new Intent();

            PendingIntent actionPendingIntent = PendingIntent.getActivity(context, 0, active, PendingIntent.FLAG_CANCEL_CURRENT);
            return actionPendingIntent;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Mark As Read in Favourites
     */
    public PendingIntent makeMarkAsReadPendingIntent(Context context, boolean show, int newsId) {

        // The extras match makeBrowserPendingIntent except that there is no position. The request
        // code newsId separates entries within one widget, and the counter tap set in initLayout
        // and onStart passes 0.
        try {
            final Intent active = new Intent(context, CleanWidgetDelete.class);

            active.putExtra("appWidgetId", appWidgetId);
            active.putExtra("com.jv.minimalreader.newsId", newsId);
            active.putExtra("com.jv.minimalreader.size", "lesslarge");
            active.putExtra("com.jv.minimalreader.showFavourites", show);
            // one intent per widget: the data names it
            active.setData(Uri.withAppendedPath(Uri.parse("cleanwidgets://widgetlesslarge/id/#markasread" + appWidgetId), String.valueOf(appWidgetId)));

            PendingIntent actionPendingIntent = PendingIntent.getActivity(context,
                    newsId, active, PendingIntent.FLAG_CANCEL_CURRENT);

            return actionPendingIntent;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true only when an active network exists and reports itself connected; with no active
     * network the result is false.
     */
    public boolean isConnectedToInternet(Context c) {
        ConnectivityManager connectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            return true;
        }
        return false;
    }


}
