/*
 * Feeds a scrollable news list widget with one item view per row of a content-provider cursor.
 * onDataSetChanged reads the "favmode" flag from the "prefs" shared preferences. It then queries
 * either the favourites URI or the messages URI, with this widget's id appended, and closes the
 * earlier cursor first. getCount and getViewAt read from that cursor, and onDestroy closes it.
 * Each item is styled from display preferences read at build time, and carries a fill-in intent
 * with the row id, position and favourite mode.
 */
package com.jv.minimalreader.newscroll;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.jv.minimalreader.CleanWidgetDisplay;
import com.jv.minimalreader.CleanWidgetSettings;
import com.jv.minimalreader.R;
import com.jv.minimalreader.scrollable.DataProvider;

import java.io.File;

class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context mContext;
    /**
     * Null until the first onDataSetChanged and replaced on every refresh; only this factory opens
     * and closes it.
     */
    private Cursor mCursor;
    /**
     * Falls back to INVALID_APPWIDGET_ID when the intent lacks the extra; used as the last path
     * segment of the query URI.
     */
    private int mAppWidgetId;
    /**
     * Set on each refresh and used only to choose which URI to query.
     */
    private boolean seeFavs;

    public StackRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        // Do nothing
    }

    @Override
    public void onDestroy() {
        // The host may destroy the factory before any refresh has created a cursor.
        if (mCursor != null) {
            mCursor.close();
        }
    }

    @Override
    public int getCount() {
        // A null cursor, before the first refresh or from a failed query, is reported as an empty
        // list.
        return mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public RemoteViews getViewAt(int position) {

        // These defaults stay in place when the cursor cannot move to the requested position.
        String title        = "";
        String description  = "";
        String pubdate      = "";
        String imgUri       = "";
        String content      = "";
        int rowId           = 0;

        // Preferences are read on every call, so a changed setting shows up the next time an item
        // is rebuilt.
        boolean noBlog      = Boolean.valueOf(CleanWidgetDisplay.getNoBlogPref_scrollable(mContext));
        boolean noDate      = Boolean.valueOf(CleanWidgetDisplay.getNoDatePref_scrollable(mContext));
        boolean noContent   = Boolean.valueOf(CleanWidgetDisplay.getNoContentPref_scrollable(mContext));
        // The stored value must parse as an integer; values other than 0, 1 or 2 match no case
        // below and keep the layout's own sizes.
        int textSize        = Integer.valueOf(CleanWidgetDisplay.getTextSizePref_scrollable(mContext));

        if (mCursor.moveToPosition(position)) {
            // Columns are looked up by the enum constant's name, so each name must match a column
            // in the provider's projection.
            final int idIndex           = mCursor.getColumnIndex(DataProvider.DataProviderColumns._id.name());
            final int textColumn        = mCursor.getColumnIndex(DataProvider.DataProviderColumns.text.name());
            final int descColumn        = mCursor.getColumnIndex(DataProvider.DataProviderColumns.description.name());
            final int dateColumn        = mCursor.getColumnIndex(DataProvider.DataProviderColumns.date.name());
            final int imgColumn         = mCursor.getColumnIndex(DataProvider.DataProviderColumns.img.name());
            final int contentColumn     = mCursor.getColumnIndex(DataProvider.DataProviderColumns.content.name());

            rowId = mCursor.getInt(idIndex);
            title = mCursor.getString(textColumn);
            description = mCursor.getString(descColumn);
            pubdate = mCursor.getString(dateColumn);
            imgUri = mCursor.getString(imgColumn);
            content = mCursor.getString(contentColumn);
        }

        /* Texto en html >> Spannable text */
        Spanned spaTitle = Html.fromHtml(title, null, null);
        Spanned spaDesc = Html.fromHtml(description, null, null);
        Spanned spaPubdate = Html.fromHtml(pubdate, null, null);
        Spanned spaContent = Html.fromHtml(content, null, null);

        /* Manejar el widget para cada item de la lista */
        int widget_item;
        // Two layouts are possible here, which is why getViewTypeCount reports two types.
        if (noContent) {
            widget_item = R.layout.scrollable_widget_list_element;
        } else {
            widget_item = R.layout.newscroll_widget_list_element_with_desc;
        }
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), widget_item);

        /* Tamaño de letra */
        switch (textSize) {
            case 0:
                // TextView.setTextSize(float) takes sp units; for example, textSize 1 gives
                // description 16, content 13, title and date 11.
                rv.setFloat(R.id.widget_list_data_description, "setTextSize", 14);
                rv.setFloat(R.id.widget_list_data_content, "setTextSize", 11);
                rv.setFloat(R.id.widget_list_data_text, "setTextSize", 10);
                rv.setFloat(R.id.widget_list_data_date, "setTextSize", 10);
                break;
            case 1:
                rv.setFloat(R.id.widget_list_data_description, "setTextSize", 16);
                rv.setFloat(R.id.widget_list_data_content, "setTextSize", 13);
                rv.setFloat(R.id.widget_list_data_text, "setTextSize", 11);
                rv.setFloat(R.id.widget_list_data_date, "setTextSize", 11);
                break;
            case 2:
                rv.setFloat(R.id.widget_list_data_description, "setTextSize", 18);
                rv.setFloat(R.id.widget_list_data_content, "setTextSize", 15);
                rv.setFloat(R.id.widget_list_data_text, "setTextSize", 12);
                rv.setFloat(R.id.widget_list_data_date, "setTextSize", 12);
                break;
        }

        /* Escribir datos */
        if (noBlog) {
            // Hiding the view with GONE also removes its space from the row layout.
            rv.setViewVisibility(R.id.widget_list_data_text, View.GONE);
        } else {
            rv.setTextViewText(R.id.widget_list_data_text, spaTitle);
            rv.setViewVisibility(R.id.widget_list_data_text, View.VISIBLE);
        }
        if (noDate) {
            rv.setViewVisibility(R.id.widget_list_data_date, View.GONE);
        } else {
            rv.setTextViewText(R.id.widget_list_data_date, spaPubdate);
            rv.setViewVisibility(R.id.widget_list_data_date, View.VISIBLE);
        }
        rv.setTextViewText(R.id.widget_list_data_description, spaDesc);
        rv.setTextViewText(R.id.widget_list_data_content, spaContent);

        // Imagen
        if (CleanWidgetSettings.getShowImgWidgetPref_scrollable(mContext)) {
            // The image is shown only if the URI's path names a file that exists on local storage;
            // a stored path whose file was deleted hides the image view.
            final Uri u = Uri.parse(imgUri);
            File f = new File(u.getPath());
            if (f.exists()) {
                rv.setViewVisibility(R.id.widget_list_data_img, View.VISIBLE);
                rv.setImageViewUri(R.id.widget_list_data_img, u);
            } else {
                rv.setViewVisibility(R.id.widget_list_data_img, View.GONE);
            }
        } else { // No mostrar imagen
            rv.setViewVisibility(R.id.widget_list_data_img, View.GONE);
        }

        /* Paso de datos al onClick */
        Intent fillInIntent = new Intent();
        Bundle extras = new Bundle();
        // This favMode is read at click-setup time and can differ from seeFavs if the flag changed
        // after the last refresh.
        SharedPreferences prefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        Boolean favMode = prefs.getBoolean("favmode", false);
        // The row id and position let the click handler find this exact item in the cursor's list.
        extras.putInt("com.jv.minimalreader.newsId", rowId);
        extras.putString("com.jv.minimalreader.size", "new_scrollable");
        extras.putInt("com.jv.minimalreader.position", position);
        extras.putBoolean("com.jv.minimalreader.showFavourites", favMode);
        fillInIntent.putExtras(extras);
        // When the row is tapped, the framework merges these extras into the collection's pending
        // intent template.
        rv.setOnClickFillInIntent(R.id.listItem, fillInIntent);

        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id points to a different row after rows are added or
        // removed.
        return position;
    }

    // The ids are positions, which move when rows come and go.
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onDataSetChanged() {
        SharedPreferences prefs = mContext.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // The application context is used so the preferences come from the same app-wide file as
        // the one read in getViewAt.
        seeFavs = prefs.getBoolean("favmode", false);

        Uri widgetURI;
        if (seeFavs) {
            widgetURI = DataProvider.CONTENT_URI_FAV.buildUpon()
                    .appendEncodedPath(Integer.toString(mAppWidgetId))
                    .build();
        } else {
            widgetURI = DataProvider.CONTENT_URI_MESSAGES.buildUpon()
                    .appendEncodedPath(Integer.toString(mAppWidgetId))
                    .build();
        }

        // The old cursor is closed before it is replaced, so each refresh releases the previous
        // query.
        if (mCursor != null) {
            mCursor.close();
        }
        // No selection or sort order is passed, so the rows and their order are whatever the
        // provider returns for this URI.
        mCursor = mContext.getContentResolver().query(widgetURI,
                DataProvider.PROJECTION_APPWIDGETS,
                null,
                null,
                null);
    }
}
