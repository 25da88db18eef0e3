/*
 * Stores feed items for an Android reader in one SQLite table and provides the inserts, updates,
 * deletes and queries the rest of the app runs against it. The nested helper creates or upgrades
 * the schema. open() must run before any other method, because every operation goes through the
 * database handle it sets, and close() releases that handle. Items arrive as parsed strings, and
 * their publication date is turned into a number by Utils.stringToDate before it is stored.
 * Queries filter by widget id, by source (matched against either the source name or the source
 * URL), and by the read and favourite flags, and most of them order newest first. Query methods
 * either return a Cursor that is left open for the caller, or walk the rows into RSSItem lists
 * through cursorToRSSItem, which reads columns by their position in the ALL projection.
 */
package com.jv.minimalreader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jv.minimalreader.Utils;
import com.jv.minimalreader.app.browse.Feed;
import com.jv.minimalreader.rss.RSSItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CleanDBAdapter {
		
	public static final String KEY_ROWID = "_id";
	public static final String KEY_WID = "widgetid";
	public static final String KEY_SOURCE = "source";
	public static final String KEY_TITLE = "title";
	public static final String KEY_DESC = "desc";
	public static final String KEY_PUBDATE = "pubdate";
	public static final String KEY_URL = "url";
	public static final String KEY_READ = "read";
	public static final String KEY_FAVOURITE = "favourite";
	public static final String KEY_SOURCE_URL = "sourceurl";
	public static final String KEY_GOOGLEID = "googleid";
	public static final String KEY_FEEDID = "feedid";
	/**
	 * SQLite column names are case-insensitive, so "imgURL" resolves to the imgurl column created
	 * by DATABASE_CREATE and the version 7 ALTER.
	 */
	public static final String KEY_IMGURL = "imgURL";

	public final SimpleDateFormat sdf = new SimpleDateFormat("yyyy"+"\u5e74"+"M"+"\u6708"+"d"+"\u65e5"+"EEE HH:mm:ss zzz", Locale.ENGLISH);
	/**
	 * Three ISO-style timestamp patterns: one with a numeric zone offset, one with a literal Z,
	 * and one with no zone at all.
	 */
	public final SimpleDateFormat atomsdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
	public final SimpleDateFormat atomsdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
	public final SimpleDateFormat atomsdf3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
	
	private static final String TAG = "CleanDbAdapter";
    /**
     * Both fields are null until open() runs, so calling any query or update before open() fails
     * with a NullPointerException.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    
    /**
     * The read and favourite columns are 0/1 flags that default to 0. Any column added here must
     * also get an ALTER step in onUpgrade, so that fresh installs and upgraded installs end up
     * with the same columns.
     */
    private static final String DATABASE_CREATE = "create table Feeds "+ 
    										      "(_id integer primary key autoincrement, " +
    										      "widgetid integer not null, " +
    										      "source text, title text," + 
    										      " desc text, " + 
    										      "pubdate date, " + 
    										      "url text, " + 
    										      "read integer(1) default 0, " +
    										      "favourite integer(1) default 0, " +
    										      "sourceurl text, " +
    										      "googleid text, " +
    										      "feedid text, " +
    										      "imgurl text);";

    private static final String DATABASE_NAME = "CleanDB";
    private static final String DATABASE_TABLE = "Feeds";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version on the
     * next open.
     */
    private static final int DATABASE_VERSION = 7;

    private final Context mCtx;
    
    /**
     * The order of this array fixes the indexes that cursorToRSSItem reads: 0 is _id, 2 is source,
     * 3 is title, 4 is desc, 5 is pubdate, 6 is url, 7 is read, 8 is favourite, 10 is googleid, 11
     * is feedid and 12 is imgurl. Reordering it changes which field each column lands in.
     */
    private String[] ALL = {KEY_ROWID, 
							KEY_WID,
							KEY_SOURCE,
							KEY_TITLE,
							KEY_DESC,		    										  
							KEY_PUBDATE,
							KEY_URL,
							KEY_READ,
							KEY_FAVOURITE,
							KEY_SOURCE_URL,
							KEY_GOOGLEID,
							KEY_FEEDID,
							KEY_IMGURL};

    /**
     * Opens the CleanDB file at DATABASE_VERSION. onCreate runs when the file has no table yet,
     * and onUpgrade runs when the stored version is lower.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh install gets the full current schema in one statement and never goes through
            // the ALTER steps.
            db.execSQL(DATABASE_CREATE);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion);
            // SQLiteOpenHelper calls this once with the installed and current versions, so every
            // step from the installed version up is applied in turn: 5 to 7 adds googleid, feedid
            // and imgurl, and the rows stay. Only a version older than 2 drops the table.
            if(oldVersion>=2){
            	if(oldVersion<=2 && newVersion>=3){
            		db.execSQL("ALTER TABLE Feeds ADD read integer(1) default 0");
            	}
            	if(oldVersion<=3 && newVersion>=4){
            		db.execSQL("ALTER TABLE Feeds ADD favourite integer(1) default 0");
            	}
            	if(oldVersion<=4 && newVersion>=5){
            		db.execSQL("ALTER TABLE Feeds ADD sourceurl text");
            	}
            	if(oldVersion<=5 && newVersion>=6){
            		db.execSQL("ALTER TABLE Feeds ADD googleid text");
            		db.execSQL("ALTER TABLE Feeds ADD feedid text");
            	}
            	if(oldVersion<=6 && newVersion>=7){
            		db.execSQL("ALTER TABLE Feeds ADD imgurl text");
            	}
            }else{
	        	// Reusing onCreate makes the recreated table identical to a fresh install.
	        	db.execSQL("DROP TABLE IF EXISTS Feeds");
	            onCreate(db);
            }
        }
    }    

    public CleanDBAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * getWritableDatabase may create or upgrade the file and throws SQLException if it cannot be
     * opened. Returning this allows the call new CleanDBAdapter(ctx).open().
     */
    public CleanDBAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
    	// Closing the helper also closes mDb, which stays unusable until open() is called again.
    	mDbHelper.close();
    }

    // Binds the source to both the source and sourceurl placeholders
    private static String[] sourceArgs(String source) {
    	// String.valueOf turns a null source into the text "null", so the query matches that
    	// literal instead of throwing.
    	String value = String.valueOf(source);
    	return new String[] {value, value};
    }
    
    /**
     * Returns the new row id, or -1 if the insert fails. The read column is not set, so every new
     * item starts unread through the column default.
     */
    public synchronized long createFeedItem(int wid, String source, String title, String desc, String pubdate, String url, String sourceurl, String googleid, String feedid, String imgurl, boolean isAtom) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_WID, wid);
        initialValues.put(KEY_SOURCE, source);
        initialValues.put(KEY_TITLE, title);
        initialValues.put(KEY_DESC, desc);
        initialValues.put(KEY_SOURCE_URL, sourceurl);
        initialValues.put(KEY_GOOGLEID, googleid);
        initialValues.put(KEY_FEEDID, feedid);
        initialValues.put(KEY_IMGURL, imgurl);
        
        // A missing date is stored as 0, which sorts last in DESC queries and counts as older than
        // any positive cutoff in deleteOldNews.
        if(pubdate!=null){
        	initialValues.put(KEY_PUBDATE, Utils.stringToDate(pubdate, isAtom));        
	    }else{
        	initialValues.put(KEY_PUBDATE, 0);
        }
        
        initialValues.put(KEY_URL, url);
        
        // Items whose sourceurl is the "Favorites" label are stored already marked as favourite.
        if("Favorites".equals(sourceurl)){
        	initialValues.put(KEY_FAVOURITE, 1);
        }else{
        initialValues.put(KEY_FAVOURITE, 0);
        }
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    public boolean deleteFeedItem(long rowId) {
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * A wid of 0 or less removes the source's items from every widget. Returns true when at least
     * one row was deleted.
     */
    public boolean deleteAllFeedsFromSourceAndWid(String source, int wid) {
    	String whereClause = "("+KEY_SOURCE+"=? OR " + KEY_SOURCE_URL + "=?)";
    	if(wid>0) whereClause += " AND "+KEY_WID+"="+wid;
        
    	return mDb.delete(DATABASE_TABLE, whereClause, sourceArgs(source)) > 0;
    }
    
    /**
     * Deletes items of the source dated before timestamp, but only those not marked favourite. For
     * example, with timestamp 2000, a row dated 1000 with favourite 0 is deleted and the same row
     * with favourite 1 is kept. The timestamp must be in the same units as the stored pubdate.
     */
    public boolean deleteOldNews(String source, int wid, long timestamp) {
    	String whereClause = KEY_PUBDATE + " < "+ timestamp
    					+" AND "+KEY_FAVOURITE+" = 0 "
    					+" AND ("+KEY_SOURCE+"=? OR " + KEY_SOURCE_URL + "=?)";
    	if(wid>0) whereClause += " AND "+KEY_WID+"="+wid;
        
    	return mDb.delete(DATABASE_TABLE, whereClause, sourceArgs(source)) > 0;
    }
    
    public boolean deleteAllFeedsFromWid(int wid) {
        return mDb.delete(DATABASE_TABLE, KEY_WID + "=" + wid, null) > 0;
    }

    /**
     * Returns every row newest first with the cursor not yet moved. The SHORT projection leaves
     * out widgetid and googleid, so its column indexes do not match the ones cursorToRSSItem
     * expects.
     */
    public Cursor fetchAllFeedItems() {
    	
    	String[] SHORT = {KEY_ROWID, 
						  KEY_SOURCE,
						  KEY_TITLE,
						  KEY_DESC,
						  KEY_PUBDATE,
						  KEY_URL,
						  KEY_READ,
						  KEY_FAVOURITE,
						  KEY_SOURCE_URL,
						  KEY_FEEDID,
						  KEY_IMGURL};

        return mDb.query(DATABASE_TABLE, SHORT, null, null, null, null, KEY_PUBDATE+" DESC", null);
    }
       
    /**
     * rowId here is a 1-based position among the widget's items ordered newest first, not an _id.
     * For rowId 3, moveToFirst lands on row 1 and the loop runs for i=2 and i=3, ending on the
     * third row. rowId 1 or less stays on the first row, and a position past the end leaves the
     * cursor after the last row.
     */
    public Cursor fetchFeedItemByDate(long rowId, int wid) throws SQLException {

    		Cursor mCursor =
            mDb.query(true, DATABASE_TABLE, ALL,KEY_WID+ "=" + wid,
            		null, null, null, KEY_PUBDATE+" DESC", null);
        
        if (mCursor != null) {
			mCursor.moveToFirst();
			if(rowId>1){
				for(long i =2; i<=rowId;i++){
					mCursor.moveToNext();
				}
			}
		}
        
        return mCursor;
    }

    /**
     * Positions the cursor the same way as fetchFeedItemByDate, but over favourites from every
     * widget, since wid is not part of the filter.
     */
    public Cursor fetchAllFavouritesByDate(long rowId, int wid) throws SQLException {

		Cursor mCursor =
        mDb.query(true, DATABASE_TABLE, ALL,
        		KEY_FAVOURITE+"=1"
        		, null, null, null,
        		KEY_PUBDATE+" DESC", null);
    
    if (mCursor != null) {
		mCursor.moveToFirst();
		if(rowId>1){
			for(long i =2; i<=rowId;i++){
				mCursor.moveToNext();
			}
		}
	}
    
    return mCursor;
}
    
    /**
     * Exactly one of the four queries matches each combination of onlyUnread and the sign of
     * lastAccess, so mCursor is always assigned. When lastAccess is positive it is a window in
     * milliseconds before now. When it is 0 or negative there is no date limit, and a negative
     * value also drops the unread filter.
     */
    public Cursor fetchFeedItemWithFilters(long rowId, int wid, boolean onlyUnread, long lastAccess) throws SQLException {
    	
    	Cursor mCursor = null;
		if(onlyUnread && lastAccess==0){
			mCursor =
				mDb.query(true, DATABASE_TABLE, ALL,
						KEY_WID+ "=" + wid +" AND "+KEY_READ+"= 0",
						null, null, null,
						KEY_PUBDATE+" DESC", null);
		}
	    Date now = new Date();
	    // For example, with now at 10,000,000 ms and lastAccess at 3,600,000, only items with
	    // pubdate above 6,400,000 pass the date condition.
	    long tspLastAccess = now.getTime()-lastAccess;		
		if(onlyUnread && lastAccess>0){
			mCursor =
				mDb.query(true, DATABASE_TABLE, ALL,
						KEY_WID+ "=" + wid +" AND "+KEY_READ+"= 0 AND "+KEY_PUBDATE+" > "+tspLastAccess,
						null, null, null,
						KEY_PUBDATE+" DESC", null);
		}
		if(!onlyUnread && lastAccess>0){
			mCursor =
				mDb.query(true, DATABASE_TABLE, ALL,
						KEY_WID+ "=" + wid +" AND "+KEY_PUBDATE+" > "+tspLastAccess,
						null, null, null,
						KEY_PUBDATE+" DESC", null);
		}
		if(lastAccess<0 || (!onlyUnread && lastAccess==0)){
			mCursor =
				mDb.query(true, DATABASE_TABLE, ALL,
						KEY_WID+ "=" + wid,
						null, null, null,
						KEY_PUBDATE+" DESC", null);
		}
		

		// Moves to the rowId-th row counted from 1, using the same loop as fetchFeedItemByDate.
		if (mCursor != null) {
			mCursor.moveToFirst();
			if(rowId>1){
				for(long i =2; i<=rowId;i++){
					mCursor.moveToNext();
				}
			}
		}
    
    	return mCursor;
    }
    
    /**
     * Selects rows with the same four-way choice as fetchFeedItemWithFilters, but converts every
     * matching row, so rowId does not change the result. A row whose conversion or add fails is
     * logged and the loop moves on to the next row.
     */
    public ArrayList<RSSItem> fetchRSSItemsWithFilter(long rowId, int wid, boolean onlyUnread, long lastAccess) throws SQLException {
    	
    	ArrayList<RSSItem> rssitems = new ArrayList<RSSItem>();   	
    	
    	Cursor mCursor = null;
    	
		if(onlyUnread && lastAccess==0){
			mCursor =
				mDb.query(true, DATABASE_TABLE, ALL,
						KEY_WID+ "=" + wid +" AND "+KEY_READ+"= 0",
						null, null, null,
						KEY_PUBDATE+" DESC", null);
		}
	    Date now = new Date();
	    long tspLastAccess = now.getTime()-lastAccess;		
		if(onlyUnread && lastAccess>0){
			mCursor =
				mDb.query(true, DATABASE_TABLE, ALL,
						KEY_WID+ "=" + wid +" AND "+KEY_READ+"= 0 AND "+KEY_PUBDATE+" > "+tspLastAccess,
						null, null, null,
						KEY_PUBDATE+" DESC", null);
		}
		if(!onlyUnread && lastAccess>0){
			mCursor =
				mDb.query(true, DATABASE_TABLE, ALL,
						KEY_WID+ "=" + wid +" AND "+KEY_PUBDATE+" > "+tspLastAccess,
						null, null, null,
						KEY_PUBDATE+" DESC", null);
		}
		if(lastAccess<0 || (!onlyUnread && lastAccess==0)){
			mCursor =
				mDb.query(true, DATABASE_TABLE, ALL,
						KEY_WID+ "=" + wid,
						null, null, null,
						KEY_PUBDATE+" DESC", null);
		}
		
		if (mCursor != null) {
			mCursor.moveToFirst();
			while(!mCursor.isAfterLast()){
				
				try {
					RSSItem ritem = cursorToRSSItem(mCursor);
					rssitems.add(ritem);	
				} catch (Exception e) {
					Log.e(TAG, "Catched ERROR", e);
				} catch(OutOfMemoryError err){
					Log.e(TAG, "Catched ERROR", err);
				}				
				mCursor.moveToNext();
			}
		}
    
		// The cursor is closed here, so callers only receive the list.
		mCursor.close();
    	return rssitems;    	
    }
    
	/**
	 * Collects every favourite from all widgets, newest first. rowId and wid do not narrow the
	 * result.
	 */
	public ArrayList<RSSItem> fetchRSSFavouritesByDate(long rowId, int wid) throws SQLException {
		
		ArrayList<RSSItem> rssitems = new ArrayList<RSSItem>();
		
		Cursor mCursor =
	        mDb.query(true, DATABASE_TABLE, ALL,
	        		KEY_FAVOURITE+"=1"
	        		, null, null, null,
	        		KEY_PUBDATE+" DESC", null);
	    
	    if (mCursor != null) {
			mCursor.moveToFirst();
			while(!mCursor.isAfterLast()){
				RSSItem ritem = cursorToRSSItem(mCursor);
								
				rssitems.add(ritem);
				
				mCursor.moveToNext();
			}
		}
	    
	    mCursor.close();
	    
	    return rssitems;
	}
    
	/**
	 * With withImg, only rows with a non-empty imgurl are kept, and NULL imgurl rows drop out as
	 * well, since comparing NULL yields no match. A page of 0 or less covers every widget. The
	 * cursor is left on the first row.
	 */
	public Cursor fetchUnreadFeedItemByDate(boolean withImg, int page) throws SQLException {
		
		String whereClause = KEY_READ+"= 0";
		if(withImg) whereClause += " AND "+KEY_IMGURL+"<> \"\"";
		if(page>0) whereClause += " AND "+KEY_WID+"="+page;

		Cursor mCursor = mDb.query(true, DATABASE_TABLE, ALL,whereClause, null, null, null, KEY_PUBDATE+" DESC", null);
        
        if (mCursor != null) {
			mCursor.moveToFirst();
		}
        
        return mCursor;
    }
	
	/**
	 * Counts the widget's unread rows by running the query and taking getCount. Returns 0 if no
	 * cursor comes back.
	 */
	public int getUnreadItemsByWidgetId(int wid) throws SQLException {

		int count = 0;
		
		String WhereClause = KEY_WID+ "=" + wid +" AND "+KEY_READ+"= 0";
				
		
			Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID,
						  								   KEY_WID,
														   KEY_SOURCE,
														   KEY_TITLE,
														   KEY_DESC,		    										  
														   KEY_PUBDATE,
														   KEY_URL,
														   KEY_READ,
														   KEY_FAVOURITE,
														   KEY_SOURCE_URL,
														   KEY_GOOGLEID,
														   KEY_FEEDID,
														   KEY_IMGURL},
							   					           WhereClause,
							   					           		null, null, null, KEY_PUBDATE+" DESC", null);
			
			if (mCursor != null) {
				count = mCursor.getCount();
				mCursor.close();
			}
			
			return count;
	    }

	
	/**
	 * Read items of one source in one widget, newest first, with the cursor on the first row. The
	 * caller closes it.
	 */
	public Cursor getReadItemsByWidgetIdAndSource(int wid, String source) throws SQLException {

		String whereClause = "("+KEY_SOURCE+"=? OR " + KEY_SOURCE_URL + "=?) AND "+KEY_WID+ "=" + wid +" AND "+KEY_READ+"= 1";
				
				
			Cursor mCursor = mDb.query(true, DATABASE_TABLE, ALL,
							   					           whereClause,
							   					           sourceArgs(source), null, null, KEY_PUBDATE+" DESC", null);
			
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
			
			return mCursor;
	    }

	
    /**
     * _id is the primary key, so at most one row comes back despite the limit of 5. If no row has
     * that id, the cursor is empty and isAfterLast is true.
     */
    public Cursor fetchFeedItem(long rowId) throws SQLException {

        Cursor mCursor =
            mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID,
            											  KEY_WID,
                                                          KEY_SOURCE, 
                                                          KEY_TITLE,
                                                          KEY_DESC,
                                                          KEY_PUBDATE,
                                                          KEY_URL,
                                                          KEY_READ,
                                                          KEY_FAVOURITE,
                                                          KEY_SOURCE_URL,
                                                          KEY_GOOGLEID,
														  KEY_FEEDID,
														  KEY_IMGURL}, KEY_ROWID + "=" + rowId,
                    						  		  null, null, null, null, "5");
        
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        
        return mCursor;
    }
    
	/**
	 * Non-favourite items from every widget, oldest first. "all" or an empty source drops the
	 * source filter, and wid is not used.
	 */
	public Cursor getAllSourceFeedItems(int wid, String source) throws SQLException {

		String whereClause = KEY_FAVOURITE+" = 0";
		String[] whereArgs = null;
		if(!"all".equals(source)&&!"".equals(source)){
			whereClause += " AND ("+KEY_SOURCE+"=? OR " + KEY_SOURCE_URL + "=?)";
			whereArgs = sourceArgs(source);
		}
		
		Log.i("TESTESTES",whereClause);

		Cursor mCursor =
		    mDb.query(true, DATABASE_TABLE, ALL, whereClause, whereArgs, null, null, KEY_PUBDATE+" ASC", null);
		
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}
    
    /**
     * The first row is the newest item of the source in that widget. An empty cursor means the
     * source has no items there.
     */
    public Cursor getMostRecentItemOfSource(int wid, String source) throws SQLException {

			Cursor mCursor =
			    mDb.query(true, DATABASE_TABLE, ALL,
			    				"("+KEY_SOURCE+"=? OR " +
			    				KEY_SOURCE_URL +"=?) AND "+
			    				KEY_WID+ "=" + wid, 
			    				sourceArgs(source), null, null, KEY_PUBDATE+" DESC", null);
			
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
			
			return mCursor;
	    }

	
    /**
     * Overwrites every content column and resets read and favourite to 0. Rows already marked
     * favourite fail the WHERE clause and are left untouched, and the method then returns false. A
     * null pubdate is stored as 0, as in createFeedItem.
     */
    public synchronized boolean updateFeedItem(long rowId, int wid, String source,
					 String title, String desc, String pubdate, String url, 
					 String sourceurl, String googleid, String feedId, String img, boolean isAtom) {
    	
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_SOURCE, source);
        args.put(KEY_TITLE, title);
        args.put(KEY_DESC, desc);
        args.put(KEY_SOURCE_URL, sourceurl);
        args.put(KEY_GOOGLEID, googleid);
        args.put(KEY_FEEDID, feedId);
        args.put(KEY_IMGURL, img);
        
        if(pubdate!=null){
	        args.put(KEY_PUBDATE, Utils.stringToDate(pubdate, isAtom));
	    }else{
        	args.put(KEY_PUBDATE, 0);
        }
        
        args.put(KEY_URL, url);
        
        args.put(KEY_READ, 0);
        args.put(KEY_FAVOURITE, 0);
        
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId+" AND "+KEY_FAVOURITE+"=0", null) > 0;
    }
    
    /**
     * Moves every item whose source name or URL matches to widget wid and returns the number of
     * rows changed.
     */
    public synchronized int updateSourceWidgetId(int wid, String source) {
    	
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        
        String whereClause = "("+KEY_SOURCE+"=? OR " + KEY_SOURCE_URL + "=?)";
        
        return mDb.update(DATABASE_TABLE, args, whereClause, sourceArgs(source));
    }
    

	public synchronized boolean replaceContent(int id, String s, String img) {
		ContentValues args = new ContentValues();
		
		// The description is replaced only when it is longer than the full-story minimum. The
		// image is replaced only when it starts with "http", which also covers https. If neither
		// applies, nothing is written and false is returned.
		if(s!=null&&s.length()>CleanDBHelper.minCharsForFullStory) args.put(KEY_DESC, s);
		
		if(img!=null&&img.startsWith("http")) args.put(KEY_IMGURL, img);
		
		if(args.size()==0) return false;
		// Returns true only if a row with this id exists and was updated.
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + id, null) > 0;
	}

	/**
	 * Only unread rows are matched, so the result is false when the widget had nothing unread.
	 */
	public boolean markAllItemAsRead(int wid) {
        ContentValues args = new ContentValues();
        args.put(KEY_READ, 1);
        String whereClause = KEY_WID+ "=" + wid +" AND "+KEY_READ+"= 0";
        
        return mDb.update(DATABASE_TABLE, args, whereClause, null) > 0;
    }

	/**
	 * Returns false when no row has this id. The same holds for the two favourite setters below.
	 */
	public boolean setReadItem(int id) {
        ContentValues args = new ContentValues();
        args.put(KEY_READ, 1);
        String whereClause = KEY_ROWID + "=" + id;
        
        return mDb.update(DATABASE_TABLE, args, whereClause, null) > 0;
    }
	
	public boolean setFavouriteItem(int id) {
        ContentValues args = new ContentValues();
        args.put(KEY_FAVOURITE, 1);
        String whereClause = KEY_ROWID + "=" + id;
        
        return mDb.update(DATABASE_TABLE, args, whereClause, null) > 0;
    }
	
	public boolean removeFavouriteItem(int id) {
        ContentValues args = new ContentValues();
        args.put(KEY_FAVOURITE, 0);
        String whereClause = KEY_ROWID + "=" + id;
        
        return mDb.update(DATABASE_TABLE, args, whereClause, null) > 0;
    }
	
	public boolean removeAllFavouriteItemsFromWidget(int wid) {
        ContentValues args = new ContentValues();
        args.put(KEY_FAVOURITE, 0);
        
        // favourites are listed app-wide (fetchAllFavouritesByDate), so all of them are cleared
        return mDb.update(DATABASE_TABLE, args, KEY_FAVOURITE + "=1", null) > 0;
    }
	
	/**
	 * COUNT(title) counts the rows with a non-null title. The aggregate always yields exactly one
	 * row, and the cursor is closed in finally even on return.
	 */
	public int getAllEntries() {
		Cursor mCursor = mDb.rawQuery(
			    "SELECT COUNT("+KEY_TITLE+") FROM "+DATABASE_TABLE,null);
		try {
			if (mCursor.moveToFirst() != false){
				return mCursor.getInt(0);
			}
			return mCursor.getInt(0);
		} finally {
			mCursor.close();
		}
    }
	
	/**
	 * Returns up to 5 of the newest items across all widgets. With "all" no source filter is
	 * applied.
	 */
	public Cursor getMostRecentItemOfSource(String source) {

		String whereClause = "";
		String[] whereArgs = null;
		if(!"all".equals(source)){
			whereClause = "("+KEY_SOURCE+"=? OR " + KEY_SOURCE_URL + "=?)";
			whereArgs = sourceArgs(source);
		}
		
		Cursor mCursor =
			    mDb.query(true, DATABASE_TABLE, ALL,
			    		whereClause, 
			    		whereArgs, null, null, KEY_PUBDATE+" DESC", "5");
		
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * GROUP BY source gives one entry per distinct source name, null included if any row has none.
	 * There is no ORDER BY, so the list follows SQLite's row order.
	 */
	public ArrayList<String> getAllSources() {
		ArrayList<String> sources = new ArrayList<String>();
		Cursor mCursor =
	    mDb.query(true, DATABASE_TABLE, ALL, null, null, KEY_SOURCE, null, null, null);
	
		if (mCursor != null) {
		mCursor.moveToFirst();
		
		while(!mCursor.isAfterLast()){
			
			String source = mCursor.getString(mCursor.getColumnIndex(KEY_SOURCE)); 
			sources.add(source);
			mCursor.moveToNext();
			}
		}
		
		mCursor.close();
		
		return sources;
	}

	/**
	 * One entry per distinct sourceurl, limited to one widget when wid is above 0.
	 */
	public ArrayList<String> getAllSourcesUrls(int wid) {
		ArrayList<String> sourcesUrls = new ArrayList<String>();
		
		String whereClause = null;
		if(wid>0) whereClause = KEY_WID+ " = "+wid; 
		
		Cursor mCursor =
	    mDb.query(true, DATABASE_TABLE, ALL, whereClause, null, KEY_SOURCE_URL, null, null, null);
	
		if (mCursor != null) {
		mCursor.moveToFirst();
		
		while(!mCursor.isAfterLast()){
			
			String url = mCursor.getString(mCursor.getColumnIndex(KEY_SOURCE_URL)); 
			sourcesUrls.add(url);
			mCursor.moveToNext();
			}
		}
		
		mCursor.close();
		
		return sourcesUrls;
	}

	public ArrayList<Feed> getFeedsFromLabel(String labelName) {
		ArrayList<Feed> feedsUrls = new ArrayList<Feed>();
		
		String whereClause = KEY_SOURCE_URL + " = ?";
		
		Cursor mCursor =
	    mDb.query(true, DATABASE_TABLE, ALL, whereClause, new String[] {String.valueOf(labelName)}, KEY_SOURCE, null, null, null);
	
		if (mCursor != null) {
		mCursor.moveToFirst();
		
		try {
			while(!mCursor.isAfterLast()){
				Feed item = new Feed();
				item.setName(mCursor.getString(mCursor.getColumnIndex(KEY_SOURCE))); 
				String url = mCursor.getString(mCursor.getColumnIndex(KEY_FEEDID));
				int unreadCount = -1;
				item.setUnreadCount(unreadCount);
				if(url!=null && url.startsWith("feed/")) url = url.substring(5);
				item.setUrl(url);
				
				feedsUrls.add(item);
				mCursor.moveToNext();
			}
			} catch (Exception e) {
				Log.e(TAG, "countUnreadItemsBySource",e);
			}
		}
		
		mCursor.close();
		
		return feedsUrls;
	}
	
	/**
	 * Returns the name of a source stored under this sourceurl, or an empty string when no row has
	 * it.
	 */
	public String getSourceName(String sourceurl) {
		String name = "";
		
		String whereClause = KEY_SOURCE_URL + " = ?";
		
		Cursor mCursor =
	    mDb.query(true, DATABASE_TABLE, ALL, whereClause, new String[] {String.valueOf(sourceurl)}, KEY_SOURCE, null, null, null);
	
		if (mCursor != null && mCursor.getCount()>0) {
			mCursor.moveToFirst();
			name = mCursor.getString(mCursor.getColumnIndex(KEY_SOURCE));
		}
		
		mCursor.close();
		
		return name;
	}

	/**
	 * category must be non-null. "all", "Read" and "Favorites" are special values, and any other
	 * value is matched as a source name or URL. unreadOnly applies only to "all" and to a specific
	 * source, so "Read" returns read items whatever it is set to. A maxResults of 0 or less means
	 * no limit.
	 */
	public ArrayList<RSSItem> fetchRSSBySource(String category, boolean unreadOnly, int maxResults) throws SQLException {
	ArrayList<RSSItem> rssitems = new ArrayList<RSSItem>();
	String whereClause = null;
	String[] whereArgs = null;
	String limit = null;
	
	if(category.equals("all")){
		if(unreadOnly) whereClause = KEY_READ+" = 0"; 
	}else if(category.equals("Read")){
		whereClause = KEY_READ+" = 1";
	}else if(category.equals("Favorites")){
		whereClause = KEY_FAVOURITE+" = 1";
	}else{
		whereClause = "("+KEY_SOURCE+"=? OR " + KEY_SOURCE_URL + "=?)";
		whereArgs = sourceArgs(category);
		if(unreadOnly) whereClause += " AND " + KEY_READ+" = 0";
	}
	
	if(maxResults>0) limit = String.valueOf(maxResults);
	
	Cursor mCursor =
	    mDb.query(true, DATABASE_TABLE, ALL, whereClause, whereArgs, null, null, KEY_PUBDATE+" DESC", limit);
	
		if (mCursor != null) {
		mCursor.moveToFirst();
		
		while(!mCursor.isAfterLast()){
			RSSItem ritem = cursorToRSSItem(mCursor);
			
			rssitems.add(ritem);
			
			mCursor.moveToNext();
			}
		}
		mCursor.close();
	
	return rssitems;
	}

	/**
	 * Up to 100 newest read items, from one source unless category is "all".
	 */
	public ArrayList<RSSItem> fetchReadRSSBySource(String category) throws SQLException {
		ArrayList<RSSItem> rssitems = new ArrayList<RSSItem>();
			
		String whereClause = KEY_READ+" = 1";
		String[] whereArgs = null;
		if(!"all".equals(category)){
			whereClause +=" AND ("+KEY_SOURCE+"=? OR " + KEY_SOURCE_URL +"=?)";
			whereArgs = sourceArgs(category);
		}
		
		Cursor mCursor =
			    mDb.query(true, DATABASE_TABLE, ALL, whereClause, whereArgs, null, null, KEY_PUBDATE+" DESC", "100");
			
				if (mCursor != null) {
				mCursor.moveToFirst();
				
				while(!mCursor.isAfterLast()){
					RSSItem ritem = cursorToRSSItem(mCursor);
					
					rssitems.add(ritem);
					
					mCursor.moveToNext();
					}
				}
				mCursor.close();
			
			return rssitems;
			}
	

	/**
	 * Reads the current row by column position in ALL order, so only cursors built with that
	 * projection map correctly. A cursor before the first row or after the last gives an RSSItem
	 * with nothing set.
	 */
	public RSSItem cursorToRSSItem(Cursor cursor) {
		RSSItem rssitem = new RSSItem();
		// Any exception or OutOfMemoryError is swallowed, and the item is returned filled only up
		// to the failing setter.
		try {
			//TODO: use KEY_ROWID instead of hardcoded index!!!
			
			if(!cursor.isAfterLast() && !cursor.isBeforeFirst()){
			rssitem.set_id(cursor.getInt(0));
			String source = cursor.getString(2);
			
			// A 35-character source name is cut to its first 30 characters plus "...", 33
			// characters in all.
			if(source!=null && source.length()>30) source = source.substring(0, 30) + "...";
			
			rssitem.set_source(source);
			rssitem.setTitle(cursor.getString(3));
			// The desc column (index 4) is what fills the item's category.
			rssitem.set_category(cursor.getString(4));
			rssitem.set_read(cursor.getInt(7)== 0 ? false : true);
			rssitem.set_favorite(cursor.getInt(8)== 0 ? false : true);
			rssitem.set_link(cursor.getString(6));
			// Keeps only the last 16 characters of googleid (a shorter or null one whole), while
			// the full value goes to realgoogleId.
			String googleId = cursor.getString(10);
			rssitem.set_googleId(googleId == null || googleId.length() < 16 ? googleId : googleId.substring(googleId.length()-16));
			rssitem.set_realgoogleId(cursor.getString(10));
			rssitem.set_realfeedId(cursor.getString(11));
			// realfeedId keeps the raw value, while feedId has its leading "feed/" removed, the
			// same way getFeedsFromLabel does.
			String feedId = cursor.getString(11);
			if(feedId!=null && feedId.startsWith("feed/")) feedId = feedId.substring(5);
			
			rssitem.set_feedId(feedId);
			rssitem.set_img(cursor.getString(12));
			// The stored pubdate goes into two fields: formatted as elapsed-time text by
			// Utils.timeElapsedText, and as the raw number.
			rssitem.set_pubdate(Utils.timeElapsedText((cursor.getLong(5))));
			rssitem.set_pubdateLong(cursor.getLong(5));
			}
			
			//TODO: Better Error handling!!!!
		}catch (Exception e) {
			
		}catch (OutOfMemoryError e) {
			
		}
		return rssitem;
	}

	/**
	 * "Favorites" counts every favourite whether read or not, "all" counts every unread row, and
	 * any other value counts unread rows of that source. source must be non-null. Because the
	 * query is DISTINCT over googleid alone, rows sharing a googleid count once, and every row
	 * with a null googleid together counts as one. Any query error is logged and 0 is returned.
	 */
	public synchronized int countUnreadItemsBySource(String source) {
		
		int count = 0;
		
		String WhereClause = KEY_READ+"= 0";
		String[] whereArgs = null;
		
		if (source.equals("Favorites")){
			WhereClause = KEY_FAVOURITE+"= 1";
		}else if(!"all".equals(source)){ 
			WhereClause +=" AND ("+KEY_SOURCE+"=? OR " + KEY_SOURCE_URL +"=?)";
			whereArgs = sourceArgs(source);
		}		

		Cursor mCursor = null;
		
		try {
			mCursor = mDb.query(true, DATABASE_TABLE,
								new String[] {KEY_GOOGLEID}, WhereClause, 
								whereArgs, null, null, null, null);
	   
			if (mCursor != null) {
				count = mCursor.getCount();
			}
		} catch (Exception e) {
			Log.e(TAG, "DB::countUnreadItemsBySource", e);
		} finally{
			if(mCursor!=null ) mCursor.close();
		}
		
		return count;
	}
    
}
