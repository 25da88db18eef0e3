/*
 * Shows the preference screen for one home-screen widget and offers static readers for every
 * setting the widget variants store. onCreate takes the widget id and a size name from the
 * launching intent, closes the activity when the id is missing, and loads the XML preference
 * screen that matches the size. The static getters read the default shared preferences by fixed
 * key. Each block serves one widget size and differs only by the key suffix: none, _medium,
 * _large, _lesslarge or _scrollable. Because no key contains a widget id, all widgets of one size
 * share one set of values. Numeric settings are stored and returned as strings, so callers such as
 * CleanWidgetsProvider must parse them.
 */
package com.jv.minimalreader;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class CleanWidgetSettings extends PreferenceActivity {

    /**
     * Widget being configured; stays INVALID_APPWIDGET_ID unless onCreate finds EXTRA_APPWIDGET_ID
     * in the intent extras.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    
    /**
     * Size name taken from the EXTRA_WIDGET_TYPE extra; it decides which preference XML onCreate
     * inflates.
     */
    private String size = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no extras, size stays empty rather than null, so it matches none of the size names
        // below and no preference screen is added.
        size = "";

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Defaulting to INVALID_APPWIDGET_ID means a missing id falls into the finish() check
            // below.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // Bundle.getString returns null when the key is absent, and a null size selects the
            // generic widget_preferences screen below.
            size = extras.getString(Constants.EXTRA_WIDGET_TYPE);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish() only asks the framework to close the activity; the rest of onCreate still
            // runs after it.
            finish();
        }
        
        
        if (size != null){
            // Names are matched exactly and case-sensitively, so "medium" loads
            // medium_widget_preferences while any other non-null name adds no preferences.
            if (size.equals("large")) 
                this.addPreferencesFromResource(R.xml.large_widget_preferences);
            else if (size.equals("medium")) 
                this.addPreferencesFromResource(R.xml.medium_widget_preferences);
            else if (size.equals("lesslarge")) 
                this.addPreferencesFromResource(R.xml.lesslarge_widget_preferences);
            else if (size.equals("scrollable")) 
                this.addPreferencesFromResource(R.xml.scrollable_widget_preferences);
        } else{
            // Reached only when size is null, that is, extras were present but carried no
            // EXTRA_WIDGET_TYPE.
            this.addPreferencesFromResource(R.xml.widget_preferences);
        }
    }
    

    
    //========== WIDGET ==========
    
    public static String getRefreshRate(Context c){
        // "-1" is returned only when the key was never written; CleanWidgetsProvider parses the
        // result with Integer.parseInt, so a stored non-numeric value would throw there.
        return PreferenceManager.getDefaultSharedPreferences(c).getString("refreshPref", "-1");
    }
    
    public static boolean getAutoScroll(Context c){
        // CleanWidgetsProvider.onUpdate uses this to choose between starting and cancelling each
        // widget's repeating scroll alarm; it is false until the user sets it.
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("autoScrollPref", false);
    }
    
    public static String getAutoScrollSpeedPref(Context c){
        // The provider parses this and passes it to setScrollAlarm as both the first delay and the
        // repeat period in milliseconds, so the default 5000 means one step every five seconds.
        return PreferenceManager.getDefaultSharedPreferences(c).getString("autoScrollSpeedPref", "5000");
    }
    
    public static String getMaxEntriesPref(Context c){
        // The string defaults here and in the next two getters ("50", "20", "0") apply only when
        // the key has never been stored; any saved value replaces them.
        return PreferenceManager.getDefaultSharedPreferences(c).getString("maxEntriesPref", "50");
    }
    
    public static String getMaxItemsPerFeedPref(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getString("maxItemsPerFeedPref", "20");
    }
    
    public static String getFilterByAgePref(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getString("filterByAgePref", "0");
    }
    
    public static boolean getFilterReaderPref(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("filterReaderPref", false);
    }
    
    public static boolean getFilterOldPref(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("filterOldPref", false);
    }
    
    public static boolean getNoImagesPref(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("noImagesPref", false);
    }
    
    public static boolean getWifiOnlyPref(Context c){
        // Key lookup is case-sensitive, so the stored key must be exactly wifionlyPref as written
        // here.
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("wifionlyPref", false);
    }    
    
    public static boolean getEnableImgDlPref(Context c){
        // This getter and the next are the only ones in the block that default to true; all other
        // boolean settings here default to false.
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("enableImgDl", true);
    }    
    
    public static boolean getShowImgWidgetPref(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("showImgWidget", true);
    }    
    
    public static boolean getImgWiFiOnlyPref(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("imgWiFiOnly", false);
    } 
    


    //========== MEDIUM WIDGET ==========
    
    public static String getRefreshRate_medium(Context c){
        // Same settings as the unsuffixed block, with every key ending in _medium and identical
        // defaults; CleanWidgetsProvider.onUpdate reads the unsuffixed getters, not these.
        return PreferenceManager.getDefaultSharedPreferences(c).getString("refreshPref_medium", "-1");
    }
    
    public static boolean getAutoScroll_medium(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("autoScrollPref_medium", false);
    }
    
    public static String getAutoScrollSpeedPref_medium(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getString("autoScrollSpeedPref_medium", "5000");
    }
    
    public static String getMaxEntriesPref_medium(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getString("maxEntriesPref_medium", "50");
    }
    
    public static String getMaxItemsPerFeedPref_medium(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getString("maxItemsPerFeedPref_medium", "20");
    }
    
    public static String getFilterByAgePref_medium(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getString("filterByAgePref_medium", "0");
    }
    
    public static boolean getFilterReaderPref_medium(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("filterReaderPref_medium", false);
    }
    
    public static boolean getFilterOldPref_medium(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("filterOldPref_medium", false);
    }
    
    public static boolean getNoImagesPref_medium(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("noImagesPref_medium", false);
    }
    
    public static boolean getWifiOnlyPref_medium(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("wifionlyPref_medium", false);
    }    
    
    public static boolean getEnableImgDlPref_medium(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("enableImgDl_medium", true);
    }    
    
    public static boolean getShowImgWidgetPref_medium(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("showImgWidget_medium", true);
    }    
    
    public static boolean getImgWiFiOnlyPref_medium(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("imgWiFiOnly_medium", false);
    } 



    //========== LARGE WIDGET ==========
    
    public static String getRefreshRate_large(Context c){
        // Large-size copies of the unsuffixed settings: keys end in _large, and the defaults are
        // unchanged.
        return PreferenceManager.getDefaultSharedPreferences(c).getString("refreshPref_large", "-1");
    }
    
    public static boolean getAutoScroll_large(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("autoScrollPref_large", false);
    }
    
    public static String getAutoScrollSpeedPref_large(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getString("autoScrollSpeedPref_large", "5000");
    }
    
    public static String getMaxEntriesPref_large(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getString("maxEntriesPref_large", "50");
    }
    
    public static String getMaxItemsPerFeedPref_large(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getString("maxItemsPerFeedPref_large", "20");
    }
    
    public static String getFilterByAgePref_large(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getString("filterByAgePref_large", "0");
    }
    
    public static boolean getFilterReaderPref_large(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("filterReaderPref_large", false);
    }
    
    public static boolean getFilterOldPref_large(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("filterOldPref_large", false);
    }
    
    public static boolean getNoImagesPref_large(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("noImagesPref_large", false);
    }
    
    public static boolean getWifiOnlyPref_large(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("wifionlyPref_large", false);
    }    
    
    public static boolean getEnableImgDlPref_large(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("enableImgDl_large", true);
    }    
    
    public static boolean getShowImgWidgetPref_large(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("showImgWidget_large", true);
    }    
    
    public static boolean getImgWiFiOnlyPref_large(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("imgWiFiOnly_large", false);
    } 



    //========== LESS LARGE WIDGET ==========
    
    public static String getRefreshRate_lesslarge(Context c){
        // Keys for the lesslarge size end in _lesslarge; the defaults match those of the other
        // blocks.
        return PreferenceManager.getDefaultSharedPreferences(c).getString("refreshPref_lesslarge", "-1");
    }
    
    public static boolean getAutoScroll_lesslarge(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("autoScrollPref_lesslarge", false);
    }
    
    public static String getAutoScrollSpeedPref_lesslarge(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getString("autoScrollSpeedPref_lesslarge", "5000");
    }
    
    public static String getMaxEntriesPref_lesslarge(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getString("maxEntriesPref_lesslarge", "50");
    }
    
    public static String getMaxItemsPerFeedPref_lesslarge(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getString("maxItemsPerFeedPref_lesslarge", "20");
    }
    
    public static String getFilterByAgePref_lesslarge(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getString("filterByAgePref_lesslarge", "0");
    }
    
    public static boolean getFilterReaderPref_lesslarge(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("filterReaderPref_lesslarge", false);
    }
    
    public static boolean getFilterOldPref_lesslarge(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("filterOldPref_lesslarge", false);
    }
    
    public static boolean getNoImagesPref_lesslarge(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("noImagesPref_lesslarge", false);
    }
    
    public static boolean getWifiOnlyPref_lesslarge(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("wifionlyPref_lesslarge", false);
    }    
    
    public static boolean getEnableImgDlPref_lesslarge(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("enableImgDl_lesslarge", true);
    }    
    
    public static boolean getShowImgWidgetPref_lesslarge(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("showImgWidget_lesslarge", true);
    }    
    
    public static boolean getImgWiFiOnlyPref_lesslarge(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("imgWiFiOnly_lesslarge", false);
    } 



    //========== SCROLLABLE WIDGET ==========
    
    public static String getRefreshRate_scrollable(Context c){
        // Keys for the scrollable size end in _scrollable; this block holds one setting the others
        // lack, getRefreshOnConnectPref_scrollable.
        return PreferenceManager.getDefaultSharedPreferences(c).getString("refreshPref_scrollable", "-1");
    }
    
    public static boolean getAutoScroll_scrollable(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("autoScrollPref_scrollable", false);
    }
    
    public static String getAutoScrollSpeedPref_scrollable(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getString("autoScrollSpeedPref_scrollable", "5000");
    }
    
    public static String getMaxEntriesPref_scrollable(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getString("maxEntriesPref_scrollable", "50");
    }
    
    public static String getMaxItemsPerFeedPref_scrollable(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getString("maxItemsPerFeedPref_scrollable", "20");
    }
    
    public static String getFilterByAgePref_scrollable(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getString("filterByAgePref_scrollable", "0");
    }
    
    public static boolean getFilterReaderPref_scrollable(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("filterReaderPref_scrollable", false);
    }
    
    public static boolean getFilterOldPref_scrollable(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("filterOldPref_scrollable", false);
    }
    
    public static boolean getNoImagesPref_scrollable(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("noImagesPref_scrollable", false);
    }
    
    public static boolean getWifiOnlyPref_scrollable(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("wifionlyPref_scrollable", false);
    }    
    
    
    public static boolean getRefreshOnConnectPref_scrollable(Context c){
        // Only the scrollable size defines a refreshonconnect key; it defaults to false.
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("refreshonconnectPref_scrollable", false);
    }    
    
    
    public static boolean getEnableImgDlPref_scrollable(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("enableImgDl_scrollable", true);
    }    
    
    public static boolean getShowImgWidgetPref_scrollable(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("showImgWidget_scrollable", true);
    }    
    
    public static boolean getImgWiFiOnlyPref_scrollable(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("imgWiFiOnly_scrollable", false);
    } 

	
}
