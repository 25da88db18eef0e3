/*
 * Supplies the rows of the stack widget's collection from the DataProvider content provider.
 * onDataSetChanged chooses the favourites or the messages URI from the shared "favmode"
 * preference, appends the widget id and replaces the shared cursor. getCount and getViewAt then
 * read from that cursor, so a row can only be rendered after a data refresh. getViewAt fills the
 * item layout according to the display preferences and attaches a fill-in intent, which the
 * provider's ReaderPagerActivity template completes on click; onDestroy closes the last cursor.
 */
package com.jv.minimalreader.stack;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.jv.minimalreader.CleanWidgetDisplay;
import com.jv.minimalreader.CleanWidgetSettings;
import com.jv.minimalreader.R;
import com.jv.minimalreader.scrollable.DataProvider;

import java.io.File;

/**
 * The remote views factory, handling the rendering of each line of the stackwidget list
 *
 */
class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory
{
    private static final boolean _log = true;
    private static final String TAG = "StackWidgetService";
    /**
     * Used for preferences, the content resolver and the package name of the item layout.
     */
    private Context mContext;
    /**
     * Replaced on each onDataSetChanged, and closed before each replacement and in onDestroy.
     */
    private Cursor mCursor;
    /**
     * Read from the service intent, falls back to INVALID_APPWIDGET_ID, and is appended to the
     * query URI.
     */
    private int mAppWidgetId;
    /**
     * Favourites mode as last read by onDataSetChanged; it selects which URI is queried.
     */
    private boolean seeFavs;

    public StackRemoteViewsFactory(Context context, Intent intent)
    {
        mContext = context;
        mAppWidgetId = intent.getIntExtra(
                                AppWidgetManager.EXTRA_APPWIDGET_ID,
                                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    public void onCreate()
    {
    }

    public void onDestroy()
    {
        if (mCursor != null)
        {
            mCursor.close();
        }
    }

    /**
     * Before the first onDataSetChanged, or when the provider gave no cursor, the stack is empty.
     */
    public int getCount()
    {
        return mCursor != null ? mCursor.getCount() : 0;
    }

    /**
     *  Renders one item of the stack: title, date, description, content and an optional image,
     *  with the title and date hidden according to the display preferences.
     *
     * @param position the position of the desired line to be displayed
     */
    public RemoteViews getViewAt(int position) {

        String title = "";
        String description = "";
        String pubdate = "";
        String imgUri = "";
        String content = "";
        int rowId =0;

        // Relies on mCursor having been set by onDataSetChanged.
        Log.i(TAG," mCursor count : "+mCursor.getColumnCount());

        boolean noBlog = Boolean.valueOf(CleanWidgetDisplay.getNoBlogPref_scrollable(mContext));
        boolean noDate = Boolean.valueOf(CleanWidgetDisplay.getNoDatePref_scrollable(mContext));


        // When the position is outside the cursor, every field keeps its empty default and rowId
        // stays 0, so a blank item is returned.
        if (mCursor.moveToPosition(position))
        {

            // Columns are found by the names of the DataProviderColumns constants, so those
            // columns must be in PROJECTION_APPWIDGETS.
            int rowIdIndex = mCursor.getColumnIndex(DataProvider.DataProviderColumns._id.name());
            int titleColIndex = mCursor.getColumnIndex(DataProvider.DataProviderColumns.text.name());
            int descriptionColIndex = mCursor.getColumnIndex(DataProvider.DataProviderColumns.description.name());
            int pubdateColIndex = mCursor.getColumnIndex(DataProvider.DataProviderColumns.date.name());
            int imgColIndex = mCursor.getColumnIndex(DataProvider.DataProviderColumns.img.name());
            int contentColIndex = mCursor.getColumnIndex(DataProvider.DataProviderColumns.content.name());
            Log.i(TAG, " contentColIndex : " + contentColIndex);

            rowId = mCursor.getInt(rowIdIndex);
            title = mCursor.getString( titleColIndex);
            description = mCursor.getString(descriptionColIndex);
            pubdate = mCursor.getString( pubdateColIndex);
            imgUri = mCursor.getString(imgColIndex);
            content = mCursor.getString(contentColIndex);
        }

        // Each field is read as HTML markup and turned into styled text for the TextViews.
        Spanned spaTitle= Html.fromHtml(title,null,null);
        Spanned spaDesc= Html.fromHtml(description,null,null);
        Spanned spaPubdate= Html.fromHtml(pubdate,null,null);
        Spanned spaContent= Html.fromHtml(content,null,null);

        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.stack_widget_item);

        // The blog title and the date each go GONE when their preference hides them, so they take
        // no space in the item.
        if (noBlog) {
            rv.setViewVisibility(R.id.widget_stack_data_text, View.GONE);
        } else {
            rv.setTextViewText(R.id.widget_stack_data_text, spaTitle);
            rv.setViewVisibility(R.id.widget_stack_data_text, View.VISIBLE);
        }

        if (noDate) {
            rv.setViewVisibility(R.id.widget_stack_data_date, View.GONE);
        } else {
            rv.setTextViewText(R.id.widget_stack_data_date, spaPubdate);
            rv.setViewVisibility(R.id.widget_stack_data_date, View.VISIBLE);
        }

        rv.setTextViewText(R.id.widget_stack_data_description, spaDesc);
        rv.setTextViewText(R.id.widget_stack_data_content, spaContent);


        if (CleanWidgetSettings.getShowImgWidgetPref_scrollable(mContext)) {
            Uri imgUrl = Uri.parse(imgUri);

            File file = new File(imgUrl.getPath());
            if (file.exists()){
                rv.setViewVisibility(R.id.widget_stack_data_img, View.VISIBLE);
                rv.setImageViewUri(R.id.widget_stack_data_img, imgUrl);
            } else {
                rv.setViewVisibility(R.id.widget_stack_data_img, View.GONE);
            }

        }else{
            rv.setViewVisibility(R.id.widget_stack_data_img, View.GONE);
        }


        // The fill-in extras are merged into the template set on R.id.stack_view, so a click
        // carries this row's id and position to ReaderPagerActivity.
        Intent fillInIntent = new Intent();

        Bundle extras = new Bundle();

        SharedPreferences settings = mContext.getSharedPreferences(
                "prefs", 0);
        // Read at render time, so the extra reflects the current preference even before the next
        // data refresh.
        Boolean favMode = settings.getBoolean("favmode", false);
        extras.putInt("com.jv.minimalreader.newsId", rowId);
        extras.putString("com.jv.minimalreader.size", "stack");
        extras.putInt("com.jv.minimalreader.position", position);
        extras.putBoolean("com.jv.minimalreader.showFavourites", favMode);
        fillInIntent.putExtras(extras);
        rv.setOnClickFillInIntent(R.id.stackItem, fillInIntent);

        return rv;
    }

    /**
     * Null lets the host use its default loading view.
     */
    public RemoteViews getLoadingView()
    {
        return null;
    }

    /**
     * getViewAt always inflates the single stack_widget_item layout.
     */
    public int getViewTypeCount()
    {
        return 1;
    }

    /**
     * The item id is the position itself, so ids follow the cursor order and are not stable.
     */
    public long getItemId(int position)
    {
        return position;
    }

    public boolean hasStableIds()
    {
        return false;
    }

    public void onDataSetChanged()
    {

        // The URI is the chosen base followed by the widget id; for widget 17 the messages query
        // ends in "/17".
        SharedPreferences settings = mContext.getApplicationContext().getSharedPreferences("prefs", 0);
        seeFavs =settings.getBoolean("favmode", false);
        Uri widgetURI;
        if(seeFavs){
            widgetURI =

                    DataProvider.CONTENT_URI_FAV
                            .buildUpon().appendEncodedPath(Integer.toString(mAppWidgetId))

                            .build();
        }else{
            widgetURI =

                    DataProvider.CONTENT_URI_MESSAGES
                            .buildUpon().appendEncodedPath(Integer.toString(mAppWidgetId))

                            .build();
        }
        // The previous cursor is closed before it is replaced, so it is not left open.
        if (mCursor != null)
        {
            mCursor.close();
        }

        mCursor = mContext.getContentResolver().query(
                    widgetURI,
                    DataProvider.PROJECTION_APPWIDGETS, null, null, null);

        Log.i(TAG, " mCursor count : " + mCursor.getCount());

  }
}
