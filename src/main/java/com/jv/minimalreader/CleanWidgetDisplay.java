/*
 * Shows a settings screen for a home-screen widget and offers static getters that read those
 * settings back. onCreate takes a widget id and a size name from the launching intent. It closes
 * the screen when no valid id arrived, and otherwise loads a preference XML resource chosen by the
 * size name. Preferences built from XML save their values by default in the app's default
 * SharedPreferences under their keys, and every static getter reads one key from that same store,
 * so a value chosen on this screen is what the getters return afterward. Keys differ only by a
 * size suffix and never contain the widget id, so all widgets that use the same size share one set
 * of values.
 */
package com.jv.minimalreader;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * PreferenceActivity builds its list from XML resources, so onCreate only has to pick which
 * resource to add rather than build any views itself.
 */
public class CleanWidgetDisplay extends PreferenceActivity {
    /**
     * Starts as INVALID_APPWIDGET_ID, so an intent without the id extra leaves it invalid and the
     * check in onCreate closes the screen.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Size name taken from the intent. It stays the empty string when the intent has no extras at
     * all, and becomes null when extras exist but lack the size key, because Bundle.getString
     * returns null for a missing key.
     */
    private String size = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        size = "";

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // getInt falls back to INVALID_APPWIDGET_ID when the key is absent, which is the value
            // the check below compares against.
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // This key string must match the one used by whatever code starts this activity. A
            // missing key yields null, which selects the general layout_preferences resource
            // further down.
            size = extras.getString("com.jv.minimalreader.size");
        }
        // Without a valid widget id there is no widget to configure, so the activity is closed
        // with finish().
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        // A null size is the only value that reaches layout_preferences. Each recognised name adds
        // exactly one resource, and no path adds more than one.
        if (size != null) {
            // The comparisons are exact and case-sensitive. For example, "Large" matches none of
            // them, and any string other than the four names adds no preference resource at all.
            if (size.equals("large"))
                addPreferencesFromResource(R.xml.large_layout_preferences);
            else if (size.equals("medium"))
                addPreferencesFromResource(R.xml.medium_layout_preferences);
            else if (size.equals("lesslarge"))
                addPreferencesFromResource(R.xml.lesslarge_layout_preferences);
            else if (size.equals("scrollable"))
                addPreferencesFromResource(R.xml.scrollable_layout_preferences);
        } else
            addPreferencesFromResource(R.xml.layout_preferences);
    }

    /**
     * Returns the stored themePref string, or "1" only when the key has never been written. Like
     * every getter here, it reads the default shared preferences of the app's package, so any
     * Context of this app works, not just this activity.
     */
    public static String getTheme(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("themePref", "1");
    }
    
    /**
     * Choices such as the layout are stored and returned as strings, so callers must parse them;
     * the default here is "0", not the number 0.
     */
    public static String getLayout(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("layoutPref", "0");
    }
    
    /**
     * Text alignment code, default "0". If a value of another type is stored under this key,
     * getString throws ClassCastException instead of returning the default.
     */
    public static String getTextAlign(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("textAlignPref", "0");
    }
    
    /**
     * Boolean getters return the stored flag, or their default when the key is unset.
     * hideArrowsPref defaults to true, so a fresh install reads true here.
     */
    public static boolean getHideArrows(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("hideArrowsPref", true);
    }
    
    /**
     * Reads the key hideDatePref. The doubled "Pref" in the method name does not appear in the
     * key.
     */
    public static boolean getHideDatePrefPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("hideDatePref", true);
    }
    
    /**
     * Defaults to true, as most flags here do. In this unsuffixed set, only cornerBackgroundPref
     * and invertButtonsPref default to false.
     */
    public static boolean getShowBackgroundPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("showBackgroundPref", true);
    }
    
    /**
     * Corner background defaults to false, so it reads false until a user turns it on, whatever
     * showBackgroundPref holds.
     */
    public static boolean getCornerBackgroundPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("cornerBackgroundPref", false);
    }
    
    public static boolean getShowBlogTitlePref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("showBlogTitlePref", true);
    }    
    
    public static boolean getInvertButtonsPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("invertButtonsPref", false);
    }
    
    public static boolean getBorderBackgroundPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("borderBackgroundPref", true);
    }
    
    /**
     * Last getter of the unsuffixed set. This set has no text-size, items-per-page or show-full
     * key; those exist only in the sized sets below.
     */
    public static boolean getMarkAsReadPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("markAsReadPref", true);
    }
    
    /**
     * The _medium getters repeat the unsuffixed keys with the suffix appended and the same
     * defaults. Writing one set therefore never changes the values another set reads.
     */
    public static String getTheme_medium(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("themePref_medium", "1");
    }
    
    public static String getLayout_medium(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("layoutPref_medium", "0");
    }
    
    public static String getTextAlign_medium(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("textAlignPref_medium", "0");
    }
    
    public static boolean getHideArrows_medium(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("hideArrowsPref_medium", true);
    }
    
    public static boolean getHideDatePrefPref_medium(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("hideDatePref_medium", true);
    }
    
    public static boolean getShowBackgroundPref_medium(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("showBackgroundPref_medium", true);
    }
    
    public static boolean getCornerBackgroundPref_medium(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("cornerBackgroundPref_medium", false);
    }
    
    public static boolean getShowBlogTitlePref_medium(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("showBlogTitlePref_medium", true);
    }    
    
    public static boolean getInvertButtonsPref_medium(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("invertButtonsPref_medium", false);
    }
    
    /**
     * Text size as a string, default "1". The _large, _lesslarge and _scrollable variants use the
     * same default.
     */
    public static String getTextSizePref_medium(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("textSizePref_medium", "1");
    }
    
    public static boolean getBorderBackgroundPref_medium(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("borderBackgroundPref_medium", true);
    }
    
    public static boolean getMarkAsReadPref_medium(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("markAsReadPref_medium", true);
    }
    
    /**
     * The items-per-page default depends on size: "3" here, "4" for _lesslarge and "5" for _large.
     * It comes back as a string that callers must parse before using it as a count.
     */
    public static String getItemsPerPagePref_medium(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("itemsPerPagePref_medium", "3");
    }
    
    /**
     * showFullPref exists only in the _medium set and defaults to true; other sizes have no
     * matching getter.
     */
    public static boolean getShowFullPref_medium(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("showFullPref_medium", true);
    }
    
    /**
     * The _large set has the same keys as the _medium set except showFullPref, and the same
     * defaults apart from items per page.
     */
    public static String getTheme_large(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("themePref_large", "1");
    }
    
    public static String getLayout_large(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("layoutPref_large", "0");
    }
    
    public static String getTextAlign_large(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("textAlignPref_large", "0");
    }
    
    public static boolean getHideArrows_large(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("hideArrowsPref_large", true);
    }
    
    public static boolean getHideDatePrefPref_large(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("hideDatePref_large", true);
    }
    
    public static boolean getShowBackgroundPref_large(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("showBackgroundPref_large", true);
    }
    
    public static boolean getCornerBackgroundPref_large(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("cornerBackgroundPref_large", false);
    }
    
    public static boolean getShowBlogTitlePref_large(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("showBlogTitlePref_large", true);
    }    
    
    public static boolean getInvertButtonsPref_large(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("invertButtonsPref_large", false);
    }
    
    public static String getTextSizePref_large(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("textSizePref_large", "1");
    }
    
    public static boolean getBorderBackgroundPref_large(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("borderBackgroundPref_large", true);
    }
    
    public static boolean getMarkAsReadPref_large(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("markAsReadPref_large", true);
    }
    
    /**
     * Defaults to "5", the highest of the three items-per-page defaults.
     */
    public static String getItemsPerPagePref_large(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("itemsPerPagePref_large", "5");
    }
    
    /**
     * The _lesslarge set matches the _large set key for key; the two differ only in the
     * items-per-page default.
     */
    public static String getTheme_lesslarge(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("themePref_lesslarge", "1");
    }
    
    public static String getLayout_lesslarge(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("layoutPref_lesslarge", "0");
    }
    
    public static String getTextAlign_lesslarge(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("textAlignPref_lesslarge", "0");
    }
    
    public static boolean getHideArrows_lesslarge(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("hideArrowsPref_lesslarge", true);
    }
    
    public static boolean getHideDatePrefPref_lesslarge(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("hideDatePref_lesslarge", true);
    }
    
    public static boolean getShowBackgroundPref_lesslarge(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("showBackgroundPref_lesslarge", true);
    }
    
    public static boolean getCornerBackgroundPref_lesslarge(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("cornerBackgroundPref_lesslarge", false);
    }
    
    public static boolean getShowBlogTitlePref_lesslarge(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("showBlogTitlePref_lesslarge", true);
    }    
    
    public static boolean getInvertButtonsPref_lesslarge(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("invertButtonsPref_lesslarge", false);
    }
    
    public static String getTextSizePref_lesslarge(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("textSizePref_lesslarge", "1");
    }
    
    public static boolean getBorderBackgroundPref_lesslarge(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("borderBackgroundPref_lesslarge", true);
    }
    
    public static boolean getMarkAsReadPref_lesslarge(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("markAsReadPref_lesslarge", true);
    }
    
    /**
     * Defaults to "4", between the medium "3" and the large "5".
     */
    public static String getItemsPerPagePref_lesslarge(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("itemsPerPagePref_lesslarge", "4");
    }
    
    /**
     * The _scrollable set adds a header theme, three colour strings and five "no" flags that the
     * other sets lack. It has no items-per-page key.
     */
    public static String getTheme_scrollable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("themePref_scrollable", "1");
    }
    
    /**
     * Header theme code, default "0". It is stored separately from the body theme read by
     * getTheme_scrollable, so the two can differ.
     */
    public static String getThemeHeader_scrollable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("themeHeaderPref_scrollable", "0");
    }
    
    /**
     * Colours are stored as "#RRGGBB" strings rather than ints. The news and content colours both
     * default to "#FFFFFF".
     */
    public static String getNewsColorPref_scrollable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("newsColorPref_scrollable", "#FFFFFF");
    }
    
    public static String getContentColorPref_scrollable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("contentColorPref_scrollable", "#FFFFFF");
    }
    
    /**
     * Blog colour defaults to "#8B8B8B", unlike the two "#FFFFFF" defaults above.
     */
    public static String getBlogColorPref_scrollable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("blogColorPref_scrollable", "#8B8B8B");
    }
    
    public static String getLayout_scrollable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("layoutPref_scrollable", "0");
    }
    
    public static String getTextAlign_scrollable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("textAlignPref_scrollable", "0");
    }
    
    /**
     * Same key pattern and default as the other hideArrows getters, with the _scrollable suffix.
     */
    public static boolean getHideArrows_scrollable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("hideArrowsPref_scrollable", true);
    }
    
    public static boolean getHideDatePrefPref_scrollable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("hideDatePref_scrollable", true);
    }
    
    public static boolean getShowBackgroundPref_scrollable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("showBackgroundPref_scrollable", true);
    }
    
    public static boolean getCornerBackgroundPref_scrollable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("cornerBackgroundPref_scrollable", false);
    }
    
    public static boolean getShowBlogTitlePref_scrollable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("showBlogTitlePref_scrollable", true);
    }    
    
    public static boolean getInvertButtonsPref_scrollable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("invertButtonsPref_scrollable", false);
    }
    
    public static String getTextSizePref_scrollable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("textSizePref_scrollable", "1");
    }
    
    public static boolean getBorderBackgroundPref_scrollable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("borderBackgroundPref_scrollable", true);
    }
    
    public static boolean getMarkAsReadPref_scrollable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("markAsReadPref_scrollable", true);
    }
    
    /**
     * The five "no" flags all default to false, the reverse of most flags above, so each reads
     * false until a user sets it.
     */
    public static boolean getNoButtonsPref_scrollable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("noButtonsPref_scrollable", false);
    }
    
    public static boolean getNoCounterPref_scrollable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("noCounterPref_scrollable", false);
    }
    
    public static boolean getNoBlogPref_scrollable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("noBlogPref_scrollable", false);
    }
    
    public static boolean getNoDatePref_scrollable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("noDatePref_scrollable", false);
    }
    
    /**
     * Last getter. A key read here but never written by any preference screen always yields its
     * default, so each getter's key must match exactly the key the screen stores.
     */
    public static boolean getNoContentPref_scrollable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("noContentPref_scrollable", false);
    }
}
