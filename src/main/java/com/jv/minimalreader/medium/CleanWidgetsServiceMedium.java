/*
 * Drives a medium-size home-screen widget that pages through stored feed articles. Each start
 * request carries a widget id and an action string. onStart rebuilds the RemoteViews through
 * initLayout and chooseLayout, then either starts a network refresh for REFRESH and REFRESH_AUTO,
 * or moves the page position and fills the item slots from the database in buildUpdate on a worker
 * thread, posting the finished views back to the main thread. Each widget's page position lives in
 * the "prefs" SharedPreferences under "position" plus the widget id, where -1 marks a page that
 * ran past the stored rows. remoteView, feedsToDisplay, showFullArticle and cropAt are shared
 * fields, so chooseLayout has to run before buildUpdate and before the clear, show and color
 * helpers, which all write to whatever remoteView currently holds.
 */
package com.jv.minimalreader.medium;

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

/**
 * Keeps the state of the widget being drawn in instance fields between calls. onStart and both
 * buildUpdate overloads are synchronized on this service, so a worker thread cannot overwrite
 * those fields while onStart is still setting them.
 */
public class CleanWidgetsServiceMedium extends Service {

    /**
     * Action strings carried by the start intent. onStart and buildUpdate compare them with
     * equals, and makeControlPendingIntent receives PLUS, MINUS and REFRESH for the arrow and
     * refresh buttons.
     */
    public static final String PLUS = "plus";
    public static final String MINUS = "minus";
    /**
     * PLUSAUTO and MINUSAUTO move the page like PLUS and MINUS but never reset the scroll alarm.
     */
    public static final String PLUSAUTO = "plusauto";
    public static final String MINUSAUTO = "minusauto";
    /**
     * REFRESH is the manual refresh: it shows placeholder text and a toast, and it ignores the
     * wifi-only setting. REFRESH_AUTO does neither and honours that setting.
     */
    public static final String REFRESH = "refresh";
    /**
     * FIRST_UPDATE and UPDATE redraw the current page without moving the stored position, because
     * buildUpdate has no branch for them.
     */
    public static final String FIRST_UPDATE = "firstupdate";
    public static final String REFRESH_AUTO = "refresh_auto";
    public static final String UPDATE = "update";
    /**
     * Widget currently being drawn. makeBrowserPendingIntent reads it for its extra, so it must
     * match the widget whose slots are being filled.
     */
    public int appWidgetId;
    /**
     * Row id from cursor column 0 of the article last placed in a slot. It is also the request
     * code of that article's browser PendingIntent.
     */
    public int newsId;
    public boolean autoScroll;
    /**
     * Number of slots filled per page and the step PLUS and MINUS add to or subtract from the
     * stored position. chooseLayout sets it to 1 in full-article mode, or to 2, 3 or 4 from the
     * items-per-page setting; any other setting keeps the earlier value.
     */
    public int feedsToDisplay = 3;

    /**
     * chooseLayout sets this to 90 for layout 2 and to 60 for the other layouts.
     */
    public int cropHeadline = 60;
    /**
     * Upper bound for the page position. buildUpdate reloads it from the max-entries setting on
     * every build, and a slot whose position reaches it is treated as past the end.
     */
    public int maxItems = 30;
    /**
     * Age filter handed to fetchFeedItemWithFilters together with the filterOld switch. It is read
     * with Long.valueOf, so a non-numeric setting throws.
     */
    public long maxDate = 0;
    /**
     * Longest blog title kept before it is cut and "..." is appended. chooseLayout sets it to 20
     * for layout 2 and to 15 otherwise.
     */
    public int cropAt = 20;
    /**
     * Created when the service object is built on the main thread, so runnables posted to it from
     * worker threads run there.
     */
    final Handler uiThreadCallback = new Handler();
    /**
     * When true, the widget shows one article with up to 300 characters of its body in
     * feedcontent, instead of 2 to 4 list slots.
     */
    boolean showFullArticle = false;
    /**
     * Both flags are reloaded by chooseLayout on each start. They decide the visibility of the
     * date and blog-title views and whether the " | " separator is added in full-article mode.
     */
    boolean showDate = true;
    boolean showBlogTitle = true;
    /**
     * Speed passed to setScrollAlarm when an arrow click or the end of a refresh restarts auto
     * scrolling.
     */
    public int autoScrollSpeed;
    public String command;
    public boolean connected;
    /**
     * Views being built for the current request. chooseLayout replaces this with a new
     * RemoteViews, which discards everything set on the earlier object.
     */
    public RemoteViews remoteView;


    /**
     * Returns null, so the service can only be started, never bound.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * GONE removes the fourth slot from the layout so it takes no space. Used when fewer than four
     * items per page are chosen.
     */
    public void hideLayout4() {
        remoteView.setViewVisibility(R.id.mainLayout4, View.GONE);
        remoteView.setViewVisibility(R.id.feedtitle4, View.GONE);
        remoteView.setViewVisibility(R.id.feeddescription4, View.GONE);
        remoteView.setViewVisibility(R.id.feedpubdate4, View.GONE);
    }

    /**
     * Makes the fourth slot and its three text views visible again for the four-items-per-page
     * setting.
     */
    public void showLayout4() {
        remoteView.setViewVisibility(R.id.mainLayout4, View.VISIBLE);
        remoteView.setViewVisibility(R.id.feedtitle4, View.VISIBLE);
        remoteView.setViewVisibility(R.id.feeddescription4, View.VISIBLE);
        remoteView.setViewVisibility(R.id.feedpubdate4, View.VISIBLE);
    }

    /**
     * Same as hideLayout4, applied to the third slot, for the two-items-per-page setting.
     */
    public void hideLayout3() {
        remoteView.setViewVisibility(R.id.mainLayout3, View.GONE);
        remoteView.setViewVisibility(R.id.feedtitle3, View.GONE);
        remoteView.setViewVisibility(R.id.feeddescription3, View.GONE);
        remoteView.setViewVisibility(R.id.feedpubdate3, View.GONE);
    }

    /**
     * Shows the third slot for the three- and four-items-per-page settings.
     */
    public void showLayout3() {
        remoteView.setViewVisibility(R.id.mainLayout3, View.VISIBLE);
        remoteView.setViewVisibility(R.id.feedtitle3, View.VISIBLE);
        remoteView.setViewVisibility(R.id.feeddescription3, View.VISIBLE);
        remoteView.setViewVisibility(R.id.feedpubdate3, View.VISIBLE);
    }

    /**
     * Calls TextView.setTextSize(float) through RemoteViews, which takes the value in scaled
     * pixels. The big set gives 12 to the blog title and date and 15 to the article title in all
     * four slots.
     */
    public void setBigFontSize() {
        //item 1
        remoteView.setFloat(R.id.feedtitle, "setTextSize", 12);
        remoteView.setFloat(R.id.feeddescription, "setTextSize", 15);
        remoteView.setFloat(R.id.feedpubdate, "setTextSize", 12);
        //item 2
        remoteView.setFloat(R.id.feedtitle2, "setTextSize", 12);
        remoteView.setFloat(R.id.feeddescription2, "setTextSize", 15);
        remoteView.setFloat(R.id.feedpubdate2, "setTextSize", 12);
        //item 3
        remoteView.setFloat(R.id.feedtitle3, "setTextSize", 12);
        remoteView.setFloat(R.id.feeddescription3, "setTextSize", 15);
        remoteView.setFloat(R.id.feedpubdate3, "setTextSize", 12);
        //item 4
        remoteView.setFloat(R.id.feedtitle4, "setTextSize", 12);
        remoteView.setFloat(R.id.feeddescription4, "setTextSize", 15);
        remoteView.setFloat(R.id.feedpubdate4, "setTextSize", 12);

    }

    /**
     * The medium set gives 12 to the blog title, 13 to the article title and 10 to the date in all
     * four slots.
     */
    public void setMediumFontSize() {
        //item 1
        remoteView.setFloat(R.id.feedtitle, "setTextSize", 12);
        remoteView.setFloat(R.id.feeddescription, "setTextSize", 13);
        remoteView.setFloat(R.id.feedpubdate, "setTextSize", 10);
        //item 2
        remoteView.setFloat(R.id.feedtitle2, "setTextSize", 12);
        remoteView.setFloat(R.id.feeddescription2, "setTextSize", 13);
        remoteView.setFloat(R.id.feedpubdate2, "setTextSize", 10);
        //item 3
        remoteView.setFloat(R.id.feedtitle3, "setTextSize", 12);
        remoteView.setFloat(R.id.feeddescription3, "setTextSize", 13);
        remoteView.setFloat(R.id.feedpubdate3, "setTextSize", 10);
        //item 4
        remoteView.setFloat(R.id.feedtitle4, "setTextSize", 12);
        remoteView.setFloat(R.id.feeddescription4, "setTextSize", 13);
        remoteView.setFloat(R.id.feedpubdate4, "setTextSize", 10);
    }

    /**
     * The small set gives 11 to the blog title and article title and 9 to the date in all four
     * slots.
     */
    public void setSmallFontSize() {
        //item 1
        remoteView.setFloat(R.id.feedtitle, "setTextSize", 11);
        remoteView.setFloat(R.id.feeddescription, "setTextSize", 11);
        remoteView.setFloat(R.id.feedpubdate, "setTextSize", 9);
        //item 2
        remoteView.setFloat(R.id.feedtitle2, "setTextSize", 11);
        remoteView.setFloat(R.id.feeddescription2, "setTextSize", 11);
        remoteView.setFloat(R.id.feedpubdate2, "setTextSize", 9);
        //item 3
        remoteView.setFloat(R.id.feedtitle3, "setTextSize", 11);
        remoteView.setFloat(R.id.feeddescription3, "setTextSize", 11);
        remoteView.setFloat(R.id.feedpubdate3, "setTextSize", 9);
        //item 4
        remoteView.setFloat(R.id.feedtitle4, "setTextSize", 11);
        remoteView.setFloat(R.id.feeddescription4, "setTextSize", 11);
        remoteView.setFloat(R.id.feedpubdate4, "setTextSize", 9);

    }

    /**
     * Rebuilds remoteView through chooseLayout, wires the config and refresh buttons, and sets the
     * background and button images from the theme. It then pushes the result to the widget
     * straight away, before buildUpdate fills any items.
     */
    public void initLayout() {

        // Integer.valueOf throws NumberFormatException if the stored theme or layout setting is
        // not a number.
        int theme = Integer.valueOf(CleanWidgetDisplay.getTheme_medium(getApplicationContext()));
        int layout = Integer.valueOf(CleanWidgetDisplay.getLayout_medium(getApplicationContext()));
        boolean showBackground = CleanWidgetDisplay.getShowBackgroundPref_medium(getApplicationContext());
        boolean cornerBackground = CleanWidgetDisplay.getCornerBackgroundPref_medium(getApplicationContext());
        boolean showBorder = CleanWidgetDisplay.getBorderBackgroundPref_medium(getApplicationContext());

        // Must come before any remoteView call below, because chooseLayout swaps in a new
        // RemoteViews object and anything set on the old one would be lost.
        chooseLayout();
        remoteView.setOnClickPendingIntent(R.id.configButton, CleanWidgetsProviderMedium.makeConfigPendingIntent(getApplicationContext(), appWidgetId));
        remoteView.setOnClickPendingIntent(R.id.refreshButton, CleanWidgetsProviderMedium.makeControlPendingIntent(getApplicationContext(), REFRESH, appWidgetId));
        // Themes 0 and 1 choose among four backgrounds using the corner and border switches; for
        // example, theme 1 with corner on and border off gives theme_darkglass_square. Themes 2 to
        // 4 each have a single background. Any other value sets no images and keeps the layout's
        // own.
        switch (theme) {
            case 0:
                if (showBackground) {
                    if (cornerBackground) {
                        if (showBorder)
                            remoteView.setImageViewResource(R.id.widgetBackgroundImg, R.drawable.theme_lightglass_square_with_border);
                        else
                            remoteView.setImageViewResource(R.id.widgetBackgroundImg, R.drawable.theme_lightglass_square);
                    } else {
                        if (showBorder)
                            remoteView.setImageViewResource(R.id.widgetBackgroundImg, R.drawable.theme_lightglass_with_border);
                        else
                            remoteView.setImageViewResource(R.id.widgetBackgroundImg, R.drawable.theme_lightglass);
                    }
                } else {
                    // Resource id 0 clears the image, so the widget is drawn without a background.
                    remoteView.setImageViewResource(R.id.widgetBackgroundImg, 0);
                }
                // Theme 0 uses the black arrow, refresh and settings icons; themes 1 to 4 use the
                // white ones.
                remoteView.setImageViewResource(R.id.minusButton, R.drawable.up_black2);
                remoteView.setImageViewResource(R.id.plusButton, R.drawable.down_black2);
                remoteView.setImageViewResource(R.id.refreshImage, R.drawable.refreshicon_black2);
                remoteView.setImageViewResource(R.id.configImage, R.drawable.settingsicon_black2);
                break;
            case 1:
                if (showBackground) {
                    if (cornerBackground) {
                        if (showBorder)
                            remoteView.setImageViewResource(R.id.widgetBackgroundImg, R.drawable.theme_darkglass_square_with_border);
                        else
                            remoteView.setImageViewResource(R.id.widgetBackgroundImg, R.drawable.theme_darkglass_square);
                    } else {
                        if (showBorder)
                            remoteView.setImageViewResource(R.id.widgetBackgroundImg, R.drawable.theme_darkglass_with_border);
                        else
                            remoteView.setImageViewResource(R.id.widgetBackgroundImg, R.drawable.theme_darkglass);
                    }
                } else {
                    remoteView.setImageViewResource(R.id.widgetBackgroundImg, 0);
                }
                remoteView.setImageViewResource(R.id.minusButton, R.drawable.up_white);
                remoteView.setImageViewResource(R.id.plusButton, R.drawable.down_white);
                remoteView.setImageViewResource(R.id.refreshImage, R.drawable.refreshnew);
                remoteView.setImageViewResource(R.id.configImage, R.drawable.settingsnew2);
                break;
            case 2:
                if (showBackground) {
                    remoteView.setImageViewResource(R.id.widgetBackgroundImg, R.drawable.theme_new_ics_with_border);
                } else {
                    remoteView.setImageViewResource(R.id.widgetBackgroundImg, 0);
                }
                remoteView.setImageViewResource(R.id.minusButton, R.drawable.up_white);
                remoteView.setImageViewResource(R.id.plusButton, R.drawable.down_white);
                remoteView.setImageViewResource(R.id.refreshImage, R.drawable.refreshnew);
                remoteView.setImageViewResource(R.id.configImage, R.drawable.settingsnew2);
                break;
            case 3:
                if (showBackground) {
                    remoteView.setImageViewResource(R.id.widgetBackgroundImg, R.drawable.ics_dark_bg_clickable);
                } else {
                    remoteView.setImageViewResource(R.id.widgetBackgroundImg, 0);
                }
                remoteView.setImageViewResource(R.id.minusButton, R.drawable.up_white);
                remoteView.setImageViewResource(R.id.plusButton, R.drawable.down_white);
                remoteView.setImageViewResource(R.id.refreshImage, R.drawable.refreshnew);
                remoteView.setImageViewResource(R.id.configImage, R.drawable.settingsnew2);
                break;
            case 4:
                if (showBackground) {
                    remoteView.setImageViewResource(R.id.widgetBackgroundImg, R.drawable.glass_clear);
                } else {
                    remoteView.setImageViewResource(R.id.widgetBackgroundImg, 0);
                }
                remoteView.setImageViewResource(R.id.minusButton, R.drawable.up_white);
                remoteView.setImageViewResource(R.id.plusButton, R.drawable.down_white);
                remoteView.setImageViewResource(R.id.refreshImage, R.drawable.refreshnew);
                remoteView.setImageViewResource(R.id.configImage, R.drawable.settingsnew2);
                break;
        }
        // Runs after the theme switch so it overrides the icons set there. Layout 2 blanks all
        // four button images; layout 1 keeps the arrows but blanks the refresh and config images.
        if (layout == 2) {
            remoteView.setImageViewResource(R.id.minusButton, 0);
            remoteView.setImageViewResource(R.id.plusButton, 0);
            remoteView.setImageViewResource(R.id.refreshImage, 0);
            remoteView.setImageViewResource(R.id.configImage, 0);
        } else if (layout == 1) {
            remoteView.setImageViewResource(R.id.refreshImage, 0);
            remoteView.setImageViewResource(R.id.configImage, 0);
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        // This first push shows the styled layout before any article text is set. onStart fills
        // and pushes the views again later.
        appWidgetManager.updateAppWidget(appWidgetId, remoteView);

    }

    /**
     * Reads the display settings into fields and replaces remoteView with a new RemoteViews for
     * the chosen layout. It then sets slot visibility, font sizes and the visibility of dates and
     * blog titles on that new object.
     */
    public void chooseLayout() {

        boolean invertButtons = false;
        int layout = Integer.valueOf(CleanWidgetDisplay.getLayout_medium(getApplicationContext()));
        // showDate takes the returned value as it is: true makes the date views visible.
        showDate = CleanWidgetDisplay.getHideDatePrefPref_medium(getApplicationContext());
        showBlogTitle = CleanWidgetDisplay.getShowBlogTitlePref_medium(getApplicationContext());
        int theme = Integer.valueOf(CleanWidgetDisplay.getTheme_medium(getApplicationContext()));
        int textSize = Integer.valueOf(CleanWidgetDisplay.getTextSizePref_medium(getApplicationContext()));
        int itemsPerPage = Integer.valueOf(CleanWidgetDisplay.getItemsPerPagePref_medium(getApplicationContext()));
        showFullArticle = CleanWidgetDisplay.getShowFullPref_medium(getApplicationContext());

        // Example: under layout 2, a 25-character blog title keeps its first 20 characters plus
        // "..."; under any other layout it keeps 15.
        if (layout == 2) {
            cropAt = 20;
            cropHeadline = 90;
        } else {
            cropAt = 15;
            cropHeadline = 60;
        }
        // Full-article mode uses the medium_content_left* layouts and shows a single item, so only
        // slot 1's date and blog-title views are set here.
        if (showFullArticle) {
            if (layout == 2) {
                remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.medium_content_left);
            } else if (layout == 1) {
                remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.medium_content_left_with_arrow);
            } else {
                remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.medium_content_left_full);
            }
            feedsToDisplay = 1;
            if (showDate)
                remoteView.setViewVisibility(R.id.feedpubdate, View.VISIBLE);
            else
                remoteView.setViewVisibility(R.id.feedpubdate, View.GONE);
            if (showBlogTitle)
                remoteView.setViewVisibility(R.id.feedtitle, View.VISIBLE);
            else
                remoteView.setViewVisibility(R.id.feedtitle, View.GONE);
        } else {
            // The layout setting picks the left, with-arrow or full layout family. Theme 1 takes
            // the plain resource and every other theme takes the _white variant.
            if (layout == 2) {
                if (invertButtons == true) {
                    if (theme == 1) {
                        remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.zinverted_medium_layout_left);
                    } else {
                        remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.zinverted_medium_layout_left_white);
                    }
                } else {
                    if (theme == 1) {
                        remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.medium_layout_left);
                    } else {
                        remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.medium_layout_left_white);
                    }

                }

            } else if (layout == 1) {
                if (invertButtons == true) {
                    if (theme == 1) {
                        remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.zinverted_medium_layout_left_with_arrow);
                    } else {
                        remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.zinverted_medium_layout_left_with_arrow_white);
                    }
                } else {
                    if (theme == 1) {
                        remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.medium_layout_left_with_arrow);
                    } else {
                        remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.medium_layout_left_with_arrow_white);
                    }
                }

            } else {
                if (invertButtons == true) {
                    if (theme == 1) {
                        remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.zinverted_medium_layout_left_full);
                    } else {
                        remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.zinverted_medium_layout_left_full_white);
                    }
                } else {

                    if (theme == 1) {
                        remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.medium_layout_left_full);
                    } else {
                        remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.medium_layout_left_full_white);
                    }
                }
            }

            //Entries displayed
            //4 Entries option
            if (itemsPerPage == 4) {
                // Slots 1 and 2 exist in every list layout; only slots 3 and 4 are shown or hidden
                // here. An items-per-page value other than 2, 3 or 4 keeps feedsToDisplay and the
                // layout's default visibility.
                feedsToDisplay = 4;
                showLayout3();
                showLayout4();
                //3 entries
            } else if (itemsPerPage == 3) {
                feedsToDisplay = 3;
                showLayout3();
                hideLayout4();
                //2 entries
            } else if (itemsPerPage == 2) {
                feedsToDisplay = 2;
                hideLayout3();
                hideLayout4();
            }

            //Font size
            if (textSize == 0) {
                // Text size 0, 1 and 2 map to small, medium and big. Any other value keeps the
                // sizes defined in the layout.
                setSmallFontSize();

            } else if (textSize == 1) {
                setMediumFontSize();
            } else if (textSize == 2) {
                setBigFontSize();
            }

            //Hide date.
            if (showDate) {
                // Slots 1 and 2 show their date whenever showDate is true. Slot 3 is made visible
                // only at text size 0 or 1, and slot 4 only at 0; otherwise they keep whatever
                // showLayout or hideLayout set above.
                remoteView.setViewVisibility(R.id.feedpubdate, View.VISIBLE);
                remoteView.setViewVisibility(R.id.feedpubdate2, View.VISIBLE);
                if (textSize == 0 || textSize == 1) {
                    remoteView.setViewVisibility(R.id.feedpubdate3, View.VISIBLE);
                }
                if (textSize == 0) {
                    remoteView.setViewVisibility(R.id.feedpubdate4, View.VISIBLE);
                }
            } else {
                remoteView.setViewVisibility(R.id.feedpubdate, View.GONE);
                remoteView.setViewVisibility(R.id.feedpubdate2, View.GONE);
                remoteView.setViewVisibility(R.id.feedpubdate3, View.GONE);
                remoteView.setViewVisibility(R.id.feedpubdate4, View.GONE);
            }

            //Hide Blog Title.
            if (showBlogTitle) {
                // Blog-title visibility follows the same rule as the dates, slot by slot.
                remoteView.setViewVisibility(R.id.feedtitle, View.VISIBLE);
                remoteView.setViewVisibility(R.id.feedtitle2, View.VISIBLE);
                if (textSize == 0 || textSize == 1) {
                    remoteView.setViewVisibility(R.id.feedtitle3, View.VISIBLE);
                }
                if (textSize == 0) {
                    remoteView.setViewVisibility(R.id.feedtitle4, View.VISIBLE);
                }
            } else {
                remoteView.setViewVisibility(R.id.feedtitle, View.GONE);
                remoteView.setViewVisibility(R.id.feedtitle2, View.GONE);
                remoteView.setViewVisibility(R.id.feedtitle3, View.GONE);
                remoteView.setViewVisibility(R.id.feedtitle4, View.GONE);
            }

        }

    }

    /**
     * Handles one start request: it reads the action and widget id, rebuilds the views, then
     * branches on the action. An action in neither list only redraws the layout through
     * initLayout. The stopSelf(startId) at the end stops the service only if no later start has
     * arrived, and the threads started here keep running.
     */
    public synchronized void onStart(final Intent intent, final int startId) {
        // Expects the intent to carry extras; a missing widget id reads as 0.
        command = intent.getAction();
        appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        Log.w("TESTSETVICE", "#### Service started, with widget id " + appWidgetId + " #### and command : " + command);

        //Get the selected layout
        initLayout();
        //Apply event to the widget ( refresh + configuration )
        remoteView.setOnClickPendingIntent(R.id.configButton, CleanWidgetsProviderMedium.makeConfigPendingIntent(getApplicationContext(), appWidgetId));
        remoteView.setOnClickPendingIntent(R.id.refreshButton, CleanWidgetsProviderMedium.makeControlPendingIntent(getApplicationContext(), REFRESH, appWidgetId));

        //Get the settings
        autoScroll = CleanWidgetSettings.getAutoScroll_medium(getApplicationContext());
        // Both values are read on each start. They decide whether arrow clicks and refreshes
        // restart or stop the scroll alarm, and at what speed.
        autoScrollSpeed = Integer.valueOf(CleanWidgetSettings.getAutoScrollSpeedPref_medium(getApplicationContext()));
        // This start's widget, command and views: a later start replaces the fields before the
        // thread and post below run.
        final int id = appWidgetId;
        final String cmd = command;
        final RemoteViews views = remoteView;

        // Runs on the main thread after the worker thread has built the page. It pushes the
        // captured views to the captured widget id, not the fields.
        final Runnable runInUIThread0 = new Runnable() {
            @Override
            public void run() {
                if (cmd.equals(REFRESH)) {
                    Toast.makeText(getApplicationContext(), "刷新完成", Toast.LENGTH_SHORT).show();
                }
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                appWidgetManager.updateAppWidget(id, views);
            }
        };

        // The refresh actions take the network path below. The navigation and update actions take
        // the worker-thread path further down.
        if (command.equals(REFRESH) || command.equals(REFRESH_AUTO)) {

            //Check Wifi Only preference
            boolean wifiOnlyPref = ReaderPreferenceActivity.getWifiOnlyPrefReader(getApplicationContext());
            boolean connectionState;
            // The wifi-only setting is applied to REFRESH_AUTO only. A manual REFRESH is checked
            // with Utils.isConnectedToInternet even when wifi-only is on.
            if (wifiOnlyPref && !command.equals(REFRESH))
                connectionState = Utils.isConnectedOnWifi(getApplicationContext());
            else
                connectionState = Utils.isConnectedToInternet(getApplicationContext());

            if (connectionState) {//without internet connection, refresh is impossible
                //Manual refresh ?
                if (command.equals(REFRESH)) {
                    //If so, show the refreshing message in the feedtitle and the feed description
                    final Thread notifThread = new Thread() {
                        // Runs on its own thread because notifyFreshToken makes a blocking network
                        // request. It reads the stored token and account name, with empty strings
                        // when they are missing.
                        public void run() {
                            SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                                    "prefs", MODE_PRIVATE);
                            String tokenPref = prefs.getString("tokenPref", "");
                            String chosenAccountName = prefs.getString("chosenAccountName", "");
                            notifyFreshToken(getApplicationContext(), tokenPref, chosenAccountName);
                        }
                    };
                    notifThread.start();
                    // The placeholder text and the cleared slots are pushed at once, so the widget
                    // shows that a refresh is in progress before any data arrives.
                    remoteView.setTextViewText(R.id.feedtitle, getString(R.string.refreshmanual1));
                    remoteView.setTextViewText(R.id.feeddescription, getString(R.string.refreshmanual2));
                    remoteView.setTextViewText(R.id.feedpubdate, "");
                    remoteView.setViewVisibility(R.id.widget_list_data_img, View.GONE);
                    if (showFullArticle) {
                        remoteView.setTextViewText(R.id.feedcontent, "");
                    } else {
                        clearItem2();
                        clearItem3();
                        clearItem4();
                    }
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                    appWidgetManager.updateAppWidget(appWidgetId, remoteView);
                }
                //If the auto scroll was enabled, stop the scroll alarm
                if (autoScroll)
                    CleanWidgetsProviderMedium.setScrollAlarm(getApplicationContext(), appWidgetId, -1, 0);

                //is the toast is shown when the new data is loaded (auto refresh)
                boolean showToast = false;
                // On this path the command is REFRESH or REFRESH_AUTO, so the toast flag is true
                // only for the manual refresh.
                if (command.equals(CleanWidgetsServiceMedium.REFRESH)) {
                    showToast = true;
                } else if (command.equals(CleanWidgetsServiceMedium.REFRESH_AUTO))
                    showToast = false;

                //Load data
                DataHelper d = new DataHelper(getApplicationContext(), showToast);
                //Launch the refresh for all the selected feeds of this widgets
                d.launchRefreshTask(appWidgetId);

            } else {
                //if there is no internet conn. and it's a manual refresh, show the toast
                if (command.equals(CleanWidgetsServiceMedium.REFRESH)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                }

            }

        } else if (command.equals(PLUS) || command.equals(MINUS) || command.equals(PLUSAUTO) || command.equals(MINUSAUTO) || command.equals(UPDATE) || command.equals(FIRST_UPDATE)) {

            // update for a button click
            // navigate through items
            Thread widgetUpdateThread = new Thread() {
                @Override
                public void run() {
                    // Uses the captured id, cmd and views, not the fields, so a later onStart
                    // cannot swap them in the middle of a build. The call waits for the service
                    // lock, which this onStart holds until it returns.
                    buildUpdate(id, cmd, views);
                    // Hands the push of the built views to the main thread through the handler.
                    uiThreadCallback.post(runInUIThread0);

                }
            };
            widgetUpdateThread.start();
        }
        // stopSelf with this startId stops the service only when this is the latest start request.
        // It does not wait for the worker threads above.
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
        // The public overload reads remoteView and the other fields, so they are restored before
        // it runs.
        buildUpdate(getApplicationContext(), id, cmd);
    }

    /**
     * Moves the stored page position for PLUS, MINUS and their AUTO forms, then reads up to
     * feedsToDisplay rows from that position and fills slots 1 to 4, clearing any slot that has no
     * row. If the first slot of a page past position 0 is empty, or lies past maxItems, it calls
     * itself again with PLUS, which wraps the position to 0. Returns remoteView without pushing it
     * to the widget.
     */
    public synchronized RemoteViews buildUpdate(Context context, int appWidgetId, String command) {

        //get the Shared Preferences
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", MODE_PRIVATE);
        // Each change is written with commit(), so the getInt calls below already see the new
        // position.
        SharedPreferences.Editor edit = prefs.edit();

        //Get max items per widget and widget max date (older articles are ignored)
        maxItems = Integer.valueOf(CleanWidgetSettings.getMaxEntriesPref_medium(getApplicationContext()));
        maxDate = Long.valueOf(CleanWidgetSettings.getFilterByAgePref_medium(getApplicationContext()));
        boolean filterOld = CleanWidgetSettings.getFilterOldPref_medium(getApplicationContext());

        //Get mark as read preference (all the UI changes)
        boolean markAsRead = CleanWidgetDisplay.getMarkAsReadPref_medium(getApplicationContext());

        // Example with maxItems 30 and 3 items per page: position 27 passes the check because 28
        // <= 30 and becomes 30. Position 31 fails and goes to 0. Position -1 fails because it is
        // not >= 0 and also goes to 0; this is how a run past the end wraps to the first page.
        if (command.equals(PLUS) || command.equals(PLUSAUTO)) {
            //if Plus button clicked
            //Reset the timer if normal "plus mode"
            if (command.equals(PLUS)) {
                //Reload the alarm if autoscroll is ENABLED
                if (autoScroll)
                    CleanWidgetsProviderMedium.setScrollAlarm(context, appWidgetId, autoScrollSpeed, 0);
            }
            //if the current position is not greater than the maximum item and the current position is not negative go to the next item
            if ((prefs.getInt("position" + appWidgetId, 0) + 1) <= maxItems && prefs.getInt("position" + appWidgetId, 0) >= 0) {
                edit.putInt("position" + appWidgetId, prefs.getInt("position" + appWidgetId, 0) + feedsToDisplay);
                edit.commit();
            } else {
                //if we are on the maximum item, move to the first one.
                edit.putInt("position" + appWidgetId, 0);
                edit.commit();
            }
        } else if (command.equals(MINUS) || command.equals(MINUSAUTO)) {
            //if Minus button clicked
            //Reset the timer when normal minus mode.
            if (command.equals(MINUS))
                if (autoScroll) {
                    //Reload the alarm if autoscroll is ENABLED
                    CleanWidgetsProviderMedium.setScrollAlarm(context, appWidgetId, autoScrollSpeed, 0);
                }

            //if the position is past the first page, go back one page
            if (prefs.getInt("position" + appWidgetId, 0) > feedsToDisplay) {
                //go to older entries
                edit.putInt("position" + appWidgetId, prefs.getInt("position" + appWidgetId, 0) - feedsToDisplay);
                edit.commit();
            } else {
                // Reached when the position is at most feedsToDisplay. With 3 per page, position 3
                // or -1 goes to 0, while position 7 would have taken the branch above and become
                // 4.
                edit.putInt("position" + appWidgetId, 0);
                edit.commit();
            }
        }


        // Fallback text for a slot whose blog title is empty.
        String host = "No Host";
        // A stored -1 is read from position 0 for this build. The stored value stays -1 until it
        // is written again.
        int pos = prefs.getInt("position" + appWidgetId, 0);
        if (pos < 0)
            pos = 0;

        CleanDBAdapter mDbHelper = new CleanDBAdapter(this);
        try {
            // open() and the query can throw SQLException. The outer catch logs it, and the views
            // keep whatever was set before the error.
            mDbHelper.open();

            // Requests rows from pos + 1 onward. The loop reads the current row before moving, so
            // it expects the cursor to be on its first row; a cursor still before its first row is
            // handled as "no item". Column 0 is the row id and column 4 the article body.
            Cursor mCursor = mDbHelper.fetchFeedItemWithFilters(pos + 1, appWidgetId, filterOld, maxDate);

            //Try to get num of feeds entry, if it's impossible, return "no news"
            for (int i = 0; i < feedsToDisplay; i++) {
                // Slot i shows position pos + i; a position at or past maxItems takes the else
                // branch at the bottom. Example with maxItems 30, pos 28 and 3 per page: slots 0
                // and 1 show rows, while slot 2 (position 30) stores -1, clears slots 3 and 4 and
                // stops.
                if (pos + i >= 0 && pos + i < maxItems) {
                    try {
                        if (mCursor.isAfterLast() || mCursor.isBeforeFirst()) {//No item at this position
                            // With no row for this slot, the stored position becomes -1 so the
                            // next PLUS wraps to 0.
                            edit.putInt("position" + appWidgetId, -1);
                            edit.commit();
                            // pos + i equal to 0 means the widget has no rows at all. The scroll
                            // alarm is stopped and the no-news text is shown, with slot 1 made
                            // unclickable.
                            if (pos + i == 0) {
                                if (autoScroll) {
                                    CleanWidgetsProviderMedium.setScrollAlarm(getApplicationContext(), appWidgetId, -1, 0);
                                }
                                remoteView.setTextViewText(R.id.feedtitle, getString(R.string.nonews3));
                                remoteView.setTextViewText(R.id.feeddescription, getString(R.string.nonews2));
                                remoteView.setTextViewText(R.id.feedpubdate, "");
                                remoteView.setViewVisibility(R.id.widget_list_data_img, View.GONE);
                                if (showFullArticle) {
                                    remoteView.setTextViewText(R.id.feedcontent, "");
                                } else {
                                    clearItem2();
                                    clearItem3();
                                    clearItem4();
                                }
                                remoteView.setOnClickPendingIntent(R.id.mainLayout, makeNullPendingIntent(getApplicationContext()));
                                break;
                            }
                            // An empty first slot past position 0 means the page started past the
                            // data. The cursor and database are closed before the PLUS rebuild,
                            // which turns the stored -1 into 0. An empty later slot clears itself
                            // and every slot after it.
                            if (i == 0) {
                                //past the last item, redirect to the first item
                                mCursor.close();
                                mDbHelper.close();
                                return buildUpdate(getApplicationContext(), appWidgetId, CleanWidgetsServiceMedium.PLUS);
                            } else if (i == 1) {
                                clearItem2();
                                clearItem3();
                                clearItem4();
                                break;
                            } else if (i == 2) {
                                clearItem3();
                                clearItem4();
                                break;
                            } else if (i == 3) {
                                clearItem4();
                                break;
                            }
                        }
                        newsId = mCursor.getInt(0);

						/*---sets pending intents to load the browser when 
                         * feed title or description clicked ---*/
                        if (i == 0) {
                            // Each slot's row opens its own article, with pos + i passed as the
                            // position extra.
                            remoteView.setOnClickPendingIntent(R.id.mainLayout, makeBrowserPendingIntent(getApplicationContext(), newsId, pos + i));
                        } else if (i == 1) {
                            remoteView.setOnClickPendingIntent(R.id.mainLayout2, makeBrowserPendingIntent(getApplicationContext(), newsId, pos + i));
                        } else if (i == 2) {
                            remoteView.setOnClickPendingIntent(R.id.mainLayout3, makeBrowserPendingIntent(getApplicationContext(), newsId, pos + i));
                        } else if (i == 3) {
                            remoteView.setOnClickPendingIntent(R.id.mainLayout4, makeBrowserPendingIntent(getApplicationContext(), newsId, pos + i));
                        }

                        String source = mCursor.getString(2);//Blog title
                        // Cropping happens before the heart and the "// " prefix are added, so
                        // those never count toward cropAt.
                        if (source.length() > cropAt) {
                            source = source.substring(0, cropAt).concat("...");
                        }
                        String feedtitle = mCursor.getString(3);// Article title
                        // Entities are decoded before the title is wrapped in <b> and parsed by
                        // Html.fromHtml below.
                        feedtitle = HTMLEntities.decode(feedtitle);

                        Long feedpubdate = mCursor.getLong(5);//Article date
                        int read = mCursor.getInt(7);//is the article read ?
                        int fave = mCursor.getInt(8);//is the article favorite ?
                        String imgUrl = mCursor.getString(12);//Article thumbnail
                        // The thumbnail path is the app files directory plus "thumb_" plus the
                        // name UrlImageViewHelper.getFilenameForUrl gives for the URL. Only a file
                        // that already exists there is shown; nothing is downloaded here.
                        String imgUri = "file://" + context.getFilesDir().getAbsolutePath() + "/thumb_" + UrlImageViewHelper.getFilenameForUrl(imgUrl);
                        Uri uri = Uri.parse(imgUri);
                        File f = new File(uri.getPath());
                        boolean imgWidget = CleanWidgetSettings.getShowImgWidgetPref_medium(context);
                        boolean hasImg;
                        if (imgWidget && f.exists()) {//Image is enabled in the settings AND the thumbnail exist.
                            hasImg = true;
                        } else {
                            hasImg = false;
                        }
                        // Sets this slot's text colours from the theme before its text is filled
                        // in.
                        setWhiteFontItem(i);

                        if (fave == 1) {
                            // "&nbsp;&hearts;" is HTML that Html.fromHtml turns into a
                            // non-breaking space followed by a heart.
                            source += "&nbsp;&hearts;";
                        }

                        int theme = Integer.valueOf(CleanWidgetDisplay.getTheme_medium(getApplicationContext()));
                        // In the list layouts, themes 2 and 3 prefix the blog title with "// ".
                        // These themes also show it in bold, unless the item counts as read.
                        if (!showFullArticle && (theme == 2 || theme == 3)) {
                            source = "// " + source;
                        }
                        Spanned spa;
                        // An item counts as read for styling only when its read flag is 1, it is
                        // not a favourite and markAsRead is on. Such items lose the bold on both
                        // the blog title and the article title.
                        if (read == 1 && fave != 1 && markAsRead) {//is read, not favorite and mark as red pref enabled
                            spa = Html.fromHtml(source, null, null);

                        } else if (theme == 2 || theme == 3) {
                            spa = Html.fromHtml("<b>" + source + "</b>", null, null);
                        } else {
                            spa = Html.fromHtml(source, null, null);
                        }

                        Date d = new Date();
                        String dateText = Utils.dateText(feedpubdate);
                        // In full-article mode the date follows the blog title, so it gets a " | "
                        // separator, which is dropped when the blog title is hidden.
                        if (showFullArticle) {
                            String s;
                            if (!showBlogTitle)
                                s = "";
                            else
                                s = " | ";

                            dateText = (s + dateText);
                        }
                        Spanned tmp;
                        if (read == 1 && fave != 1 && markAsRead) {
                            tmp = Html.fromHtml(feedtitle, null, null);

                        } else {
                            tmp = Html.fromHtml("<b>" + feedtitle + "</b>", null, null);

                        }
                        // Slot 0 also carries the article body in full-article mode and uses the
                        // first thumbnail view; slots 1 to 3 fill the numbered views.
                        if (i == 0) {

                            // An empty blog title falls back to the host text.
                            if ((source != null) && !(source.equals(""))) {
                                remoteView.setTextViewText(R.id.feedtitle, spa);
                            } else {
                                remoteView.setTextViewText(R.id.feedtitle, host);
                            }
                            if (showFullArticle) {
                                // Jsoup.parse(...).text() strips the markup, and the plain text is
                                // cut to its first 300 characters.
                                String content = Jsoup.parse(mCursor.getString(4)).text();
                                if (content.length() > 300) {
                                    content = content.substring(0, 300);
                                }
                                remoteView.setTextViewText(R.id.feedcontent, content);
                            }

                            remoteView.setTextViewText(R.id.feeddescription, tmp);

                            remoteView.setTextViewText(R.id.feedpubdate, dateText);
                            if (hasImg) {
                                remoteView.setViewVisibility(R.id.widget_list_data_img, View.VISIBLE);
                                remoteView.setImageViewUri(R.id.widget_list_data_img, uri);
                            } else {
                                remoteView.setViewVisibility(R.id.widget_list_data_img, View.GONE);
                            }

                        } else if (i == 1) {

                            if ((source != null) && !(source.equals(""))) {
                                remoteView.setTextViewText(R.id.feedtitle2, spa);
                            } else {
                                remoteView.setTextViewText(R.id.feedtitle2, host);
                            }
                            remoteView.setTextViewText(R.id.feeddescription2, tmp);
                            remoteView.setTextViewText(R.id.feedpubdate2, dateText);
                            if (hasImg) {
                                remoteView.setViewVisibility(R.id.widget_list_data_img2, View.VISIBLE);
                                remoteView.setImageViewUri(R.id.widget_list_data_img2, uri);
                            } else {
                                remoteView.setViewVisibility(R.id.widget_list_data_img2, View.GONE);
                            }

                        } else if (i == 2) {

                            if ((source != null) && !(source.equals(""))) {
                                remoteView.setTextViewText(R.id.feedtitle3, spa);
                            } else {
                                remoteView.setTextViewText(R.id.feedtitle3, host);
                            }
                            remoteView.setTextViewText(R.id.feeddescription3, tmp);
                            remoteView.setTextViewText(R.id.feedpubdate3, dateText);
                            if (hasImg) {
                                remoteView.setViewVisibility(R.id.widget_list_data_img3, View.VISIBLE);
                                remoteView.setImageViewUri(R.id.widget_list_data_img3, uri);
                            } else {
                                remoteView.setViewVisibility(R.id.widget_list_data_img3, View.GONE);
                            }
                        } else if (i == 3) {

                            if ((source != null) && !(source.equals(""))) {
                                remoteView.setTextViewText(R.id.feedtitle4, spa);

                            } else {
                                remoteView.setTextViewText(R.id.feedtitle4, host);

                            }
                            remoteView.setTextViewText(R.id.feeddescription4, tmp);
                            remoteView.setTextViewText(R.id.feedpubdate4, dateText);
                            if (hasImg) {
                                remoteView.setViewVisibility(R.id.widget_list_data_img4, View.VISIBLE);
                                remoteView.setImageViewUri(R.id.widget_list_data_img4, uri);
                            } else {
                                remoteView.setViewVisibility(R.id.widget_list_data_img4, View.GONE);
                            }

                        }

                        // The arrows are rewired for every filled row. Minus is live only when the
                        // stored position is above 0. Plus is live while the stored position is at
                        // most maxItems, and is disabled again below if this row is the cursor's
                        // last.
                        if (prefs.getInt("position" + appWidgetId, 0) > 0) {
                            //set the minus arrow pending intent only if the position is greater than 0
                            remoteView.setOnClickPendingIntent(R.id.minusButton, CleanWidgetsProviderMedium.makeControlPendingIntent(getApplicationContext(), MINUS, appWidgetId));

                        } else {
                            remoteView.setOnClickPendingIntent(R.id.minusButton, makeNullPendingIntent(getApplicationContext()));
                        }
                        //set the plus arrow pending intent while the position is within the maximum items
                        if (prefs.getInt("position" + appWidgetId, 0) <= maxItems) {
                            remoteView.setOnClickPendingIntent(R.id.plusButton, CleanWidgetsProviderMedium.makeControlPendingIntent(getApplicationContext(), PLUS, appWidgetId));
                        }
                        // On the last row there is no next page, so plus gets the null intent and
                        // the later slots are cleared. Example: with 3 per page and only 2 rows
                        // left, at i == 1 slots 3 and 4 are cleared and the loop stops.
                        if (mCursor.isLast()) {
                            remoteView.setOnClickPendingIntent(R.id.plusButton, makeNullPendingIntent(getApplicationContext()));
                            if (i == 0 && !showFullArticle) {//if there is only one item, clear every item except the first one.
                                clearItem2();//because this is the last item
                                clearItem3();//because this is the last item
                                clearItem4();
                                break;
                            } else if (i == 1) {//if there is two items, clear every item except the first and the second one.
                                clearItem3();
                                clearItem4();
                                break;
                            } else if (i == 2) {
                                clearItem4();
                                break;
                            } else if (i == 3) {
                                break;
                            }
                        }
                    } catch (SQLException sql_e) {
                        //work around fix for database being locked or busy
                        Log.i("CLEANWIDGETS", "SQL Exception for Row ID : " + prefs.getInt("position" + appWidgetId, 0));
                    }
                } else {
                    //if it's the last item
                    edit.putInt("position" + appWidgetId, -1);
                    // Position pos + i is at or past maxItems, so -1 is stored and the next PLUS
                    // wraps to 0.
                    edit.commit();
                    // When pos is 0 or this is a later slot, the slots from this one on are
                    // cleared. When i is 0 and pos is past 0, the method restarts with PLUS, which
                    // wraps to 0 through the stored -1.
                    if (pos == 0 || i != 0) {
                        //item 1 exist
                        if (i == 1) {
                            clearItem2();
                            clearItem3();
                            clearItem4();
                            break;
                        } else if (i == 2) {
                            clearItem3();
                            clearItem4();
                            break;
                        } else if (i == 3) {
                            clearItem4();
                            break;
                        }
                        //item 1 doesn't exist
                    } else {

                        mCursor.close();
                        mDbHelper.close();
                        return buildUpdate(getApplicationContext(), appWidgetId, CleanWidgetsServiceMedium.PLUS);
                    }

                }
                // Advances after every slot, including one that hit a caught SQLException, so the
                // next slot reads the next row.
                mCursor.moveToNext();
            }
            mCursor.close();
            mDbHelper.close();
        } catch (SQLException e) {//if the database is locked
            // Only the database is closed here. remoteView is returned with whatever slots were
            // filled before the error.
            Log.i("CLEANWIDGETS", "SQL Exception, Database is locked or busy");
            mDbHelper.close();
        }
        // Returns the remoteView field itself; the caller pushes it to the widget.
        return remoteView;
    }

    //When item is read, use this to grey the font
    public void setReadItem(int i) {

        // Greys slot i's blog title, article title and date with RGB 150,150,150. An i outside 0
        // to 3 changes nothing.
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
        }
    }


    public void setWhiteFontItem(int i) {

        // Colours depend on the theme only. Themes 2 and 3 give 0xff33b5e5 to the blog title and
        // date and white to the article title. Themes 1 and 4 give light grey and white. Theme 0
        // gives black to all three, and any other value sets nothing. Only slot 0 also colours
        // feedcontent, and only in full-article mode.
        int color = Integer.valueOf(CleanWidgetDisplay.getTheme_medium(getApplicationContext()));
        if (i == 0) {
            if (color == 2 || color == 3) {
                remoteView.setTextColor(R.id.feedtitle, 0xff33b5e5);
                remoteView.setTextColor(R.id.feeddescription, 0xffffffff);
                if (showFullArticle) {
                    remoteView.setTextColor(R.id.feedcontent, 0xffffffff);
                }
                remoteView.setTextColor(R.id.feedpubdate, 0xff33b5e5);
            } else if (color == 1 || color == 4) {
                remoteView.setTextColor(R.id.feedtitle, 0xffcccccc);
                if (showFullArticle) {
                    remoteView.setTextColor(R.id.feedcontent, 0xffffffff);
                }
                remoteView.setTextColor(R.id.feeddescription, 0xffffffff);
                remoteView.setTextColor(R.id.feedpubdate, 0xffcccccc);
            } else if (color == 0) {
                remoteView.setTextColor(R.id.feedtitle, 0xff000000);
                if (showFullArticle) {
                    remoteView.setTextColor(R.id.feedcontent, 0xff000000);
                }
                remoteView.setTextColor(R.id.feeddescription, 0xff000000);
                remoteView.setTextColor(R.id.feedpubdate, 0xff000000);
            }

        } else if (i == 1) {
            if (color == 2 || color == 3) {
                remoteView.setTextColor(R.id.feedtitle2, 0xff33b5e5);
                remoteView.setTextColor(R.id.feeddescription2, 0xffffffff);
                remoteView.setTextColor(R.id.feedpubdate2, 0xff33b5e5);
            } else if (color == 1 || color == 4) {
                remoteView.setTextColor(R.id.feedtitle2, 0xffcccccc);
                remoteView.setTextColor(R.id.feeddescription2, 0xffffffff);
                remoteView.setTextColor(R.id.feedpubdate2, 0xffcccccc);
            } else if (color == 0) {

                remoteView.setTextColor(R.id.feedtitle2, 0xff000000);
                remoteView.setTextColor(R.id.feeddescription2, 0xff000000);
                remoteView.setTextColor(R.id.feedpubdate2, 0xff000000);
            }
        } else if (i == 2) {
            if (color == 2 || color == 3) {

                remoteView.setTextColor(R.id.feedtitle3, 0xff33b5e5);
                remoteView.setTextColor(R.id.feeddescription3, 0xffffffff);
                remoteView.setTextColor(R.id.feedpubdate3, 0xff33b5e5);

            } else if (color == 1 || color == 4) {

                remoteView.setTextColor(R.id.feedtitle3, 0xffcccccc);

                remoteView.setTextColor(R.id.feeddescription3, 0xffffffff);

                remoteView.setTextColor(R.id.feedpubdate3, 0xffcccccc);
            } else if (color == 0) {
                remoteView.setTextColor(R.id.feedtitle3, 0xff000000);
                remoteView.setTextColor(R.id.feeddescription3, 0xff000000);
                remoteView.setTextColor(R.id.feedpubdate3, 0xff000000);
            }

        } else if (i == 3) {
            if (color == 2 || color == 3) {

                remoteView.setTextColor(R.id.feedtitle4, 0xff33b5e5);
                remoteView.setTextColor(R.id.feeddescription4, 0xffffffff);
                remoteView.setTextColor(R.id.feedpubdate4, 0xff33b5e5);

            } else if (color == 1 || color == 4) {
                remoteView.setTextColor(R.id.feedtitle4, 0xffcccccc);
                remoteView.setTextColor(R.id.feeddescription4, 0xffffffff);
                remoteView.setTextColor(R.id.feedpubdate4, 0xffcccccc);
            } else if (color == 0) {
                remoteView.setTextColor(R.id.feedtitle4, 0xff000000);
                remoteView.setTextColor(R.id.feeddescription4, 0xff000000);
                remoteView.setTextColor(R.id.feedpubdate4, 0xff000000);
            }
        }
    }

    public void clearItem4() {
        // Blanks the fourth slot's text, hides its thumbnail and gives it the null intent, so
        // tapping an empty slot opens no article. The slot stays in the layout.
        remoteView.setTextViewText(R.id.feedtitle4, "");
        remoteView.setTextViewText(R.id.feeddescription4, "");
        remoteView.setTextViewText(R.id.feedpubdate4, "");
        remoteView.setOnClickPendingIntent(R.id.mainLayout4, makeNullPendingIntent(getApplicationContext()));
        remoteView.setViewVisibility(R.id.widget_list_data_img4, View.GONE);

    }

    public void clearItem3() {

        // Same as clearItem4 for the third slot. buildUpdate calls it together with clearItem4
        // whenever the rows run out at slot 2 or 3.
        remoteView.setTextViewText(R.id.feedtitle3, "");
        remoteView.setTextViewText(R.id.feeddescription3, "");
        remoteView.setTextViewText(R.id.feedpubdate3, "");
        remoteView.setOnClickPendingIntent(R.id.mainLayout3, makeNullPendingIntent(getApplicationContext()));
        remoteView.setViewVisibility(R.id.widget_list_data_img3, View.GONE);

    }

    public void clearItem2() {

        // Same clearing for the second slot, used when only one row is left or a refresh begins.
        remoteView.setTextViewText(R.id.feedtitle2, "");
        remoteView.setTextViewText(R.id.feeddescription2, "");
        remoteView.setTextViewText(R.id.feedpubdate2, "");
        remoteView.setOnClickPendingIntent(R.id.mainLayout2, makeNullPendingIntent(getApplicationContext()));
        remoteView.setViewVisibility(R.id.widget_list_data_img2, View.GONE);

    }

    public void clearItem1() {

        // Unlike the other clear methods, this one writes a single space into the blog title and
        // article title.
        remoteView.setTextViewText(R.id.feedtitle, " ");
        remoteView.setTextViewText(R.id.feeddescription, " ");
        remoteView.setTextViewText(R.id.feedpubdate, "");
        remoteView.setOnClickPendingIntent(R.id.mainLayout, makeNullPendingIntent(getApplicationContext()));
        remoteView.setViewVisibility(R.id.widget_list_data_img, View.GONE);

    }

    public String notifyFreshToken(Context ctx, String tokenPref, String chosenAccountName) {

        // Fetches the token URL with an Authorization header built from tokenPref and a 4-second
        // timeout, and returns the text of the page body. On an IOException, which includes a
        // timeout, it posts a notification and returns an empty string. The call blocks on the
        // network, so it must run off the main thread, as it does in onStart.
        String _TOKEN = "";
        try {
            String tokenUrl = Constants._TOKEN_URL;
            Document doc = Jsoup.connect(tokenUrl).header("Authorization", "GoogleLogin auth=" + tokenPref).userAgent("Minimal Reader Pro").timeout(4000).get();
            _TOKEN = doc.body().text();

        }
        //If there is a problem, ask the user to refresh the token
        catch (IOException e) {
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

            int icon = R.drawable.icon;        // icon from resources
            CharSequence tickerText = getString(R.string.notifTitle);
            long when = System.currentTimeMillis();         // notification time

            Notification notification = new Notification(icon, tickerText, when);

            // FLAG_AUTO_CANCEL removes the notification once it is tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            Context context = getApplicationContext();
            CharSequence contentTitle = getString(R.string.notifTitle);
            CharSequence contentText = getString(R.string.notifDesc);
            // Tapping the notification opens CleanWidgetDelete with the action "refreshToken".
            Intent notificationIntent = new Intent(this, CleanWidgetDelete.class);

            notificationIntent.setAction("refreshToken");
            // Request code 0 with flags 0 returns the same PendingIntent on every failure, because
            // the intent is identical each time.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

            // The fixed id 1 replaces an earlier notification with this id instead of adding
            // another.
            mNotificationManager.notify(1, notification);

        }
        return _TOKEN;
    }


    /**
     * Stores one feed's entries through CleanDBHelper.fillData. Only the call whose feedNumber
     * equals maxFeeds restarts the scroll alarm, resets the position to 0, and rebuilds and pushes
     * the views with UPDATE, which leaves that position unchanged. The rebuild uses the current
     * remoteView and feedsToDisplay fields, so a layout must already have been built on this
     * service.
     */
    public void refreshSingleFeed(Context context, int appWidgetId, int feedNumber, int maxFeeds, String selectedFeed, String selectedFeedTitle, int maxEntriesPref) {
        Log.i("CLEANSERVICE", "refreshSingleFeed with feed :" + selectedFeed);
        String importType = "";
        // A feed whose name starts with "label/" imports as "label", the reading list (Constants.READING_LIST)
        // as "all", and anything else with an empty import type.
        if (selectedFeed.startsWith("label/")) {
            importType = "label";
        } else if (selectedFeed.equals(Constants.READING_LIST)) {
            importType = "all";
        }

        // fillData runs before the last-feed check, so the final feed's entries are stored before
        // the widget is redrawn.
        CleanDBHelper.fillData(
                selectedFeed,//String Feed
                selectedFeedTitle,//String FeedTitle
                feedNumber,//feed number
                appWidgetId,//widget id
                maxEntriesPref,//Max items to get on your RSS feed
                importType,
                context
        );
        if (feedNumber == maxFeeds) {
            Log.i("CLEANSERVICE", "LASTE FEED refreshSingleFeed with feed :" + selectedFeed);
            //when we did the last feed
            //restart the scroll alarm if auto scroll is enabled
            if (autoScroll) {
                CleanWidgetsProviderMedium.setScrollAlarm(getApplicationContext(), appWidgetId, autoScrollSpeed, 0);
            }
            //set the position to 0
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            // Position 0 makes the redraw start from the first row the query returns.
            edit.putInt("position" + appWidgetId, 0);
            edit.commit();
            RemoteViews updateViews = buildUpdate(context, appWidgetId, CleanWidgetsServiceMedium.UPDATE);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
            appWidgetManager.updateAppWidget(appWidgetId, updateViews);
        }

    }

    /*---when the user clicks on feed title or description,
     * load the Article in internal browser---*/
    public PendingIntent makeBrowserPendingIntent(Context context, int newsId, int pos) {

        PendingIntent pi = null;
        try {
            Intent active = new Intent(context, ReaderPagerActivity.class);
            // Uses the appWidgetId field, which the private buildUpdate sets before any slot is
            // filled.
            active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            active.putExtra("com.jv.minimalreader.newsId", newsId);
            active.putExtra("com.jv.minimalreader.size", "medium");
            active.putExtra("com.jv.minimalreader.position", pos);
            // newsId is the request code, so each article gets its own PendingIntent. Extras are
            // not compared when PendingIntents are matched, so a shared code would make one
            // article's extras reused for another.
            pi = PendingIntent.getActivity(context, newsId, active, Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (pi);
    }

    /*---pending intent that does nothing, used to disable clicks---*/
    public static PendingIntent makeNullPendingIntent(Context context) {

        PendingIntent pi = null;
        try {
            // An Intent with no component or action. Request code 0 makes every call return the
            // same PendingIntent, and null is returned if creation throws.
            Intent active = new Intent();

            pi = PendingIntent.getActivity(context, 0, active, Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (pi);
    }

    public boolean isConnectedToInternet(Context c) {
        ConnectivityManager connectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network this returns false; otherwise it returns isConnected() of that
        // network.
        return activeNetInfo != null && activeNetInfo.isConnected();
    }

}
