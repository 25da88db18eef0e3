package com.jv.minimalreader.scrollable;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.jv.minimalreader.CleanWidgetDisplay;
import com.jv.minimalreader.CleanWidgetSettings;
import com.jv.minimalreader.Utils;
import com.jv.minimalreader.db.CleanDBAdapter;
import com.jv.minimalreader.rss.RSSItem;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;

/**
 * Class to provide a list of items to a list view
 *
 */
public class DataProvider extends ContentProvider {

	 /** The logging tag. */
    private static final String TAG = "DataProvider";
    
    /** Whether or not to display (at the appropriate places) log information. */
    private static final boolean LOGD = true; 
    
    /** Whether or not to use an improved list cursor. */
    private static final boolean USE_BETTER_CURSOR = false;     
    
    /** The content provider authority. */
    public static final String AUTHORITY = "com.jv.minimalreader.scrollable.provider";
    
    /** The content provider's base URI. */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	
    /** Actually used URI to access the data provider. */ 
    public static final Uri CONTENT_URI_MESSAGES = CONTENT_URI.buildUpon().appendEncodedPath("data").build();  
    
    /** Constant for the data URI within the data URI matcher. */
    public static final int URI_DATA = 0;
    
    /**
     * Favourites counterpart of CONTENT_URI_MESSAGES; the widget id is appended as the last
     * segment.
     */
    public static final Uri CONTENT_URI_FAV = CONTENT_URI.buildUpon().appendEncodedPath("fav").build(); 
    
    public static final int URI_FAV = 1;

    /** The URI matcher for all valid URIs within this content provider. */
    private static final UriMatcher URI_MATCHER;
    
    /**
     * Columns used by both all feed (non-blog) views using a regular text view. 
     */
    public enum DataProviderColumns {

		/** The ListView ID ({@link ListView} specific, has to be "_id") */
        _id,
        /**
         * Each constant's name is used as the cursor column name, so renaming a constant renames
         * the column.
         */
        text,
        img, 
        description, 
        content, 
        date
    };

    
    
    /**
     * Columns used by AppWidgets where neither image nor content is displayed.
     */
    public static final String[] PROJECTION_APPWIDGETS_NO_IMG_NO_CONTENT = { 
            DataProviderColumns._id.toString(), 
            DataProviderColumns.text.toString(), 
            DataProviderColumns.description.toString(),
            DataProviderColumns.date.toString()
    };
    
    /**
     * Columns used by AppWidgets.
     */
    public static final String[] PROJECTION_APPWIDGETS_NO_IMG = { 
            DataProviderColumns._id.toString(), 
            DataProviderColumns.text.toString(), 
            DataProviderColumns.description.toString(), 
            DataProviderColumns.content.toString(),
            DataProviderColumns.date.toString()
       };

    /**
     * Columns used by AppWidgets.
     */
    public static final String[] PROJECTION_APPWIDGETS_NO_CONTENT = { 
        DataProviderColumns._id.toString(), 
        DataProviderColumns.text.toString(), 
        DataProviderColumns.img.toString(),
        DataProviderColumns.description.toString(),
        DataProviderColumns.date.toString()
    };
    
    
    /**
     * Columns used by AppWidgets.
     */
    public static final String[] PROJECTION_APPWIDGETS = { 
        DataProviderColumns._id.toString(), 
        DataProviderColumns.text.toString(), 
        DataProviderColumns.img.toString(),
        DataProviderColumns.description.toString(),
        DataProviderColumns.content.toString(),
        DataProviderColumns.date.toString()
    };

    /**
     * Null until onCreate runs; notifyDatabaseModification and loadNewData both dereference it.
     */
    static private Context ctx = null;
    
    /*
     * Setup URI pattern matcher.
     */
    static {

        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, "data/*", URI_DATA);
        URI_MATCHER.addURI(AUTHORITY, "fav/*", URI_FAV);
        
    }
    
    @Override
    public boolean onCreate() {
        
        // Store the content provider context
        
        ctx = getContext();
        
        return false;
        
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        
        // Implement this to handle requests to delete one or more rows.
        
        return 0;
        
    }

    @Override
    public String getType(Uri uri) {
        
        // No implementation provided.
        
        return null;
        
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

    	// no implementation provided.
    	
    	return null;
    }

    /**
     * Handles all the widget database query requests and fills the list with respective entries. 
     * 
     * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		long dt = System.currentTimeMillis();
    	
    	// projection must be non-null; it is read here and it defines the cursor columns.
    	if (LOGD) Log.i(TAG, "query with projection size = " + projection.length + " AND URI_DATA = "+ URI_DATA +" uri = "+ uri.toString()+ " selection = "+ selection+ " sortOrder ="+sortOrder);
    	    	
        MatrixCursor ret = null;

        switch (URI_MATCHER.match(uri))  {

        case URI_DATA:
            // The widget id is whatever follows the prefix, e.g. ".../data/42" gives 42. A
            // non-numeric tail throws NumberFormatException.
            ret = loadNewData(this, projection,Integer.valueOf(uri.toString().replace("content://com.jv.minimalreader.scrollable.provider/data/", "")), "");

            if (LOGD) Log.d(TAG, "query data refreshed in " + (System.currentTimeMillis() - dt) + "ms");
            
            break;

        case URI_FAV:
            // Same as URI_DATA, but "favourites" makes loadNewData read favourites instead of
            // filtered items.
            ret = loadNewData(this, projection,Integer.valueOf(uri.toString().replace("content://com.jv.minimalreader.scrollable.provider/fav/", "")), "favourites");

            if (LOGD) Log.d(TAG, "query data refreshed in " + (System.currentTimeMillis() - dt) + "ms");

            break;
            
        default:
            throw new IllegalStateException("Unrecognized URI:" + uri);
        }
        
        // May be null when loadNewData failed.
        return ret;
    }

    /**
     * Only logs the call; no rows change and 0 is returned.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    	Log.i(TAG, "Update called form DataProvider ------------------------->");
    	Log.i(TAG, "Update called form DataProvider ------------------------->" + " URI = " + uri.toString());
    	Log.i(TAG, "Update called form DataProvider ------------------------->" + " Selection = " + selection);
		return 0;
        
    }

    /**
     * Helper method to send modification notification.
     * Needs a valid Android context.
     */
    public static void notifyDatabaseModification(int widgetId) {
    	Uri widgetUri = CONTENT_URI_MESSAGES.buildUpon().appendEncodedPath(Integer.toString(widgetId)).build();

    	if (LOGD) Log.d(TAG, "notifyDatabaseModification -> UPDATE widgetUri : " + widgetUri);
    	
    	ctx.getContentResolver().notifyChange(widgetUri, null);
    }

    
    /**
     * Helper method to always load up new data.
     * Needs a valid Android context.
     * The widgetId is used as parameter to retrieve the appropriate rows from the database. 
     */
    public static MatrixCursor loadNewData(ContentProvider mcp, String[] projection, int widgetId, String selection) {
    	    	    
        // All display preferences are read once per query rather than once per row.
        Boolean filterOld = CleanWidgetSettings.getFilterOldPref_scrollable(ctx);
        Long maxDate = Long.valueOf(CleanWidgetSettings.getFilterByAgePref_scrollable(ctx));
        int maxItems = Integer.valueOf(CleanWidgetSettings.getMaxEntriesPref_scrollable(ctx));               
        
        boolean noBlog = Boolean.valueOf(CleanWidgetDisplay.getNoBlogPref_scrollable(ctx));
        boolean noDate = Boolean.valueOf(CleanWidgetDisplay.getNoDatePref_scrollable(ctx));
        boolean noContent = Boolean.valueOf(CleanWidgetDisplay.getNoContentPref_scrollable(ctx));
        boolean showImg = Boolean.valueOf(CleanWidgetSettings.getShowImgWidgetPref_scrollable(ctx));            

        // Get colors right here (much faster than reading them from the shared preferences every time again)
        
        String newsColor = CleanWidgetDisplay.getNewsColorPref_scrollable(ctx);
        String contentColor = CleanWidgetDisplay.getContentColorPref_scrollable(ctx);            
        String blogColor = CleanWidgetDisplay.getBlogColorPref_scrollable(ctx);            
              
    	String endTag = "</font>";
    	
    	CleanDBAdapter mDbHelper = new CleanDBAdapter(ctx);
    	try {

    		mDbHelper.open(); 
    		
        	// Only the exact string "favourites" selects favourites; any other value applies the
        	// read and age filters. The list and item are this call's own: two widgets' queries can
        	// run at once.
        	ArrayList<RSSItem> itemList;
        	if ("favourites".equals(selection)) {
        		itemList = mDbHelper.fetchRSSFavouritesByDate(0L, widgetId);      		
        	} else {
        		itemList = mDbHelper.fetchRSSItemsWithFilter(0L, widgetId, filterOld, maxDate);    		
        	}
        	mDbHelper.close();
		
        	// Iterate through fetched items
        	
    		if (itemList.size()<=maxItems) maxItems = itemList.size();
			MatrixCursor ret = new MatrixCursor(projection);
			
	        // Emits at most maxItems rows, capped at the list size above: with 50 allowed and 12
	        // fetched, 12 rows.
	        for (int j = 0; j < maxItems; j++)
	        {
	        	
	            try
	            {
	            	RSSItem item = itemList.get(j);

		            // A null entry ends the cursor; later items are dropped.
		            if ((item != null))
		            {
		                // Filled in projection order; a requested column with no matching enum
		                // constant stays null.
		                Object[] data = new Object[projection.length];
		                for (int i = 0, count = projection.length; i < count; i++)
		                {
		                    String column = projection[i];	                    

		                    if (DataProviderColumns._id.toString().equals(column))
		                    {
		                    	data[i] = item.get_id();
		                    }	                    
		                    else if (DataProviderColumns.text.toString().equals(column)) //Blog Title
		                    {		                    	
	                			String feedtitle = item.get_source();
	 				            // Sources over 20 characters are cut to 20 plus "...", so a
	 				            // 25-character source shows 23.
	 				            if (feedtitle.length() > 20) feedtitle = feedtitle.substring(0, 20).concat("...");
	 				            feedtitle = "<font color=\"" + blogColor + "\">" + feedtitle + endTag; 
	                			// The heart is added after the closing font tag, so it keeps the
	                			// default colour; noBlog clears it along with the title.
	                			if (item.is_favorite()) feedtitle = feedtitle + "&nbsp;&hearts;";
	 				            if (noBlog) feedtitle = "";			            
		                    	data[i] = feedtitle;
		                    }	                    
		                    else if (DataProviderColumns.description.toString().equals(column))
		                    {		                            			   
		                    	String feeddescription = item.get_title();
			 					feeddescription = "<font color=\"" + newsColor + "\">" + feeddescription + endTag; 
			 					if (!item.is_read()) {
			 						// Unread items are bold; read ones are plain.
			 						feeddescription = "<b>" + feeddescription + "</b>";	            		
			 					}
			 					data[i] = feeddescription;

		                    }	                    
		                    else if (DataProviderColumns.date.toString().equals(column))
		                    {
	 			            	String feeddate = Utils.dateText(item.get_pubdateLong());
	 					        String blogseparator = "&nbsp;|&nbsp;"; 
	 				            // The separator is dropped when no blog title is shown, or when
	 				            // neither content nor image is shown.
	 				            if (noBlog || (noContent && !showImg)) blogseparator = "";
	 				            feeddate = "<font color=\"" + blogColor + "\">" + blogseparator + feeddate + endTag;      	 				           	            		
	 				            // noDate clears the whole cell, separator included.
	 				            if (noDate) feeddate = "";		            
		                    	data[i] = feeddate;
		                    }	       		     
		                    else if (DataProviderColumns.img.toString().equals(column))
		                    {  	            			            
			                    String imgURL = item.get_img();

			                    // Points at the thumbnail under the app files directory, named
			                    // "thumb_" plus the file name that UrlImageViewHelper derives from
			                    // the URL.
			                    String imgURI = "file://"
				        				+ ctx.getFilesDir().getAbsolutePath() + "/thumb_"
				        				+ UrlImageViewHelper.getFilenameForUrl(imgURL);

		                    	data[i] = imgURI;
		                    }	   
		                    else if (DataProviderColumns.content.toString().equals(column))
		                    {
			            		// Content comes from get_category. Tags are removed by a
			            		// non-greedy match, so "<p>Hi</p>" becomes "Hi", and the text is
			            		// cut to 300 characters.
			            		String feedcontent = item.get_category().trim().replaceAll("\\<.*?>",""); 
						        if (feedcontent.length() > 300) feedcontent = feedcontent.substring(0, 300);
						        feedcontent = "<font color=\"" + contentColor + "\">" + feedcontent + endTag;
		                    	data[i] = feedcontent;
		                    }
		                   
		                }
		                
			            ret.addRow(data);	                	                
		            }
		            else {
		            	break;
		            }	                
	            }	              
	            catch (Exception e) {
	            	e.printStackTrace();
	            	// A failing row ends the loop; rows added so far are still returned.
	            	break;
	            }
	            
	        }
	        mDbHelper.close();
	        return ret;
            
    	} catch (Exception e) {
    		e.printStackTrace();
    		// query passes this null on to its caller.
    		return null;
    	}
        
    }
    
}
