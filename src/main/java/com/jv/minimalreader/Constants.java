/*
 * Holds string constants shared across the app: intent action and extra keys, preference file and
 * key names, source names, and URL prefixes used to build request addresses. CleanWidgetSettings
 * reads EXTRA_WIDGET_TYPE to pick a preference screen. PREF_FILE names the same "prefs" file that
 * the widget provider opens.
 */
package com.jv.minimalreader;

public class Constants {
	
    /**
     * All values are compile-time constants, so they are copied into each class that uses them,
     * and changing one means rebuilding those classes. The endpoint URLs are built by
     * concatenation: each endpoint adds its path to _API_URL, which itself extends
     * _READER_BASE_URL, so changing the base moves all of them.
     */
    public final static String  BROADCAST_UPDATE_UI_ACTION = "com.jv.minimalreader.updateUIBroadcast",
    
    							TAG = "MinimalReader",
    							
    							PACKAGE = "com.jv.minimalreader",
    							
    							PREF_FILE = "prefs",
    							PREF_GOOGLE_ACCOUNT = "chosenAccountName",
    							PREF_TOKEN = "tokenPref",
    							PREF_COLOR = "color_",
    							
    							NO_LABEL = "Others",
    							
    							TYPE_APP = "app",
    							
    							READING_LIST = "阅读列表",
    							
    					        EXTRA_ITEMS_ARRAY = "com.jv.minimalreader.itemsArray",
    							EXTRA_SOURCE = "com.jv.minimalreader.extraSource",
    							EXTRA_NEWS_ID = "com.jv.minimalreader.newsId",
    							EXTRA_TITLE = "com.jv.minimalreader.extraTitle",
    							EXTRA_IMPORT_TYPE = "com.jv.minimalreader.importAction",
    							EXTRA_ACCOUNT = "com.jv.minimalreader.chosenAccountName",
    							EXTRA_REFRESH_TEXT_ONLY = "com.jv.minimalreader.textOnly",
    							EXTRA_URL = "com.jv.minimalreader.extraUrl",
    							EXTRA_POSITION = "com.jv.minimalreader.extraPosition",
    							EXTRA_UNREAD_ONLY = "com.jv.minimalreader.unreadOnly",
    							EXTRA_HAS_READ = "com.jv.minimalreader.hasReadItems",
    							EXTRA_WIDGET_TYPE = "com.jv.minimalreader.size",
    							EXTRA_PAGE = "com.jv.minimalreader.page",
    							
    							SOURCE_READ = "Read",
    							SOURCE_UNREAD = "All",
    							SOURCE_FEATURED = "Featured",
    							SOURCE_FAVORITES = "Favorites",
    							SOURCE_DISCOVERY = "Discovery",
    							SOURCE_LABEL = "label/",
    							
    							SOURCE_ALL = "all",
    							
    							URL_INSTAPAPER = "http://www.instapaper.com/m?u=",
    							
    							URL_FAVICON = "http://s2.googleusercontent.com/s2/favicons?domain=",
    					
								_READER_BASE_URL = "https://www.google.com/reader/",
								_API_URL = _READER_BASE_URL + "api/0/",
								
								_TAG_LIST_URL = _API_URL + "tag/list",
								_USER_INFO_URL = _API_URL + "user-info",
								_SUBSCRIPTION_URL = _API_URL + "subscription/edit",	
								_SUBSCRIPTION_LIST_URL = _API_URL + "subscription/list",
								_RENAME_TAG_URL = _API_URL + "rename-tag",
								_DISABLE_TAG_URL = _API_URL + "disable-tag",
								_EDIT_TAG_URL = _API_URL + "tag/edit",
								_TOKEN_URL = _API_URL + "token",
								_USER_LABEL = "user/-/label/",
								/**
								 * Authentication parameters
								 */
								_GOOGLE_LOGIN_URL = "https://www.google.com/accounts/ClientLogin",
								_AUTHPARAMS = "GoogleLogin auth=",
								
								PREDL_FEED_SEPARATOR = "%%%",
								PREDL_SOURCES_PREF = "predlSources",
								PREDL_LASTDATE_PREF = "predlLastDate_";
    							
    	
    
    /**
     * Being final and false, any code guarded by this flag cannot run unless the value is edited
     * here and every reader is rebuilt.
     */
    public static final boolean debug = false;
    
}
