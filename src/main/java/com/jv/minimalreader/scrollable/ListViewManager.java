/*
 * Drives a launcher's scrollable-list widget protocol through broadcasts. onAppWidgetReady takes
 * the launcher's ready intent, first broadcasts a close for the widget's data URI, then broadcasts
 * a start intent that describes the list. The start intent's item layout is picked from the
 * thumbnail, content and text-size preferences. putProvider adds the query (data URI and optional
 * favourites selection), and putMapping adds parallel arrays that bind projection columns to views
 * in that item layout. The same two preference booleans drive both the layout choice and
 * putMapping, so each chosen layout is paired with one column mapping.
 */
package com.jv.minimalreader.scrollable;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jv.minimalreader.CleanWidgetDisplay;
import com.jv.minimalreader.CleanWidgetSettings;
import com.jv.minimalreader.R;

public class ListViewManager {

	private static final String TAG = "ListViewManager";
	/**
	 * Sent as the selection string when favourites are shown; with favourites off the selection is
	 * null.
	 */
	public static final String FAVOURITE = "favourites";


	/**
	 * Returns without sending anything when the intent is null. seeFavs picks the favourites URI
	 * over the messages URI, and in both cases the widget id is appended as a path segment, e.g.
	 * id 12 gives CONTENT_URI_FAV followed by /12.
	 */
	public static void onAppWidgetReady(final Context context, final Intent intent,boolean seeFavs) {
		if (intent == null)
			return;

		Log.d(TAG, "onAppWidgetReady");

		Intent result = null;
		// Read only for logging; it defaults to 1 and changes nothing that is sent.
		int APIVersion = intent.getExtras().getInt("mobi.intuitit.android.hpp.EXTRA_API_VERSION", 1);
		Log.d(TAG, "current launcher API version: " + APIVersion);

		// Defaults to 0 when the extra is absent, so only an explicitly negative id reaches the
		// log branch, and that branch sends neither broadcast.
		final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		if (appWidgetId < 0) {
			Log.d(TAG, "Cannot get app widget id from ready intent");
		} else {
			String widgetURI;
			if(seeFavs)
				widgetURI = DataProvider.CONTENT_URI_FAV.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).toString();
			else
				widgetURI = DataProvider.CONTENT_URI_MESSAGES.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).toString();

			// clear
			result = new Intent("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_CLOSE");
			result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			result.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI", widgetURI);

			// The close goes out before the start intent below, and both carry the same widget id
			// and data URI.
			context.sendBroadcast(result); //result will be overwritten later				


			//scrollable specific : choose layout according to preferences

			//get drawing preferences
			boolean thumbnails;
			boolean description;
			int textsize;

			thumbnails=CleanWidgetSettings.getShowImgWidgetPref_scrollable(context);
			// A true value here selects the layouts without the content view, and the same value
			// makes putMapping leave out the content entry.
			description=CleanWidgetDisplay.getNoContentPref_scrollable(context);
			// The preference is stored as a string and parsed here; only 0, 1 and 2 match a case
			// below, so any other value leaves MyItem at 0.
			textsize = Integer.valueOf(CleanWidgetDisplay.getTextSizePref_scrollable(context));

			//draw stuff
			result = new Intent("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START");
			result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			result.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", R.id.widget_list_msgs_layout);
			result.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_PROVIDER_ALLOW_REQUERY", true);
			result.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID", R.layout.scrollable_widget_dummy_listview);
			int MyItem=0;
			// In each branch the _small, plain and _vbig layouts match text sizes 0, 1 and 2. The
			// with_desc variants are used when description is false, which pairs them with the
			// mapping that includes the content view.
			if(thumbnails && !description){
				switch(textsize){
				case 0:
					MyItem=R.layout.scrollable_widget_list_element_with_desc_small;
					break;
				case 1:
					MyItem=R.layout.scrollable_widget_list_element_with_desc;
					break;
				case 2:
					MyItem=R.layout.scrollable_widget_list_element_with_desc_vbig;
					break;
				}}
			else if(thumbnails && description){
				switch(textsize){
				case 0:
					MyItem=R.layout.scrollable_widget_list_element_small;
					break;
				case 1:
					MyItem=R.layout.scrollable_widget_list_element;
					break;
				case 2:
					MyItem=R.layout.scrollable_widget_list_element_vbig;
					break;}}

			else if(!thumbnails && !description){
				switch(textsize){
				case 0:
					MyItem=R.layout.scrollable_widget_list_element_with_desc_no_img_small;
					break;
				case 1:
					MyItem=R.layout.scrollable_widget_list_element_with_desc_no_img;
					break;
				case 2:
					MyItem=R.layout.scrollable_widget_list_element_with_desc_no_img_vbig;
					break;}}			

			else if(!thumbnails && description){
				switch(textsize){
				case 0:
					MyItem=R.layout.scrollable_widget_list_element_no_img_small;
					break;
				case 1:
					MyItem=R.layout.scrollable_widget_list_element_no_img;
					break;
				case 2:
					MyItem=R.layout.scrollable_widget_list_element_no_img_vbig;
					break;}}


			result.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", MyItem);
			// Sets the data URI extra again, this time on the start intent, and adds the
			// favourites selection when seeFavs is true.
			putProvider(result, widgetURI,seeFavs);
			putMapping(result,thumbnails,description);
			result.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_CHILDREN_CLICKABLE", true);
			Log.d(TAG, "----- push replaceDummy Intent");
			context.sendBroadcast(result);
		}
	}



	/**
	 * Writes the query extras onto the intent and returns early on null. The selection is
	 * FAVOURITE only when seeFavs is true; selection arguments and sort order are sent as null in
	 * every case.
	 */
	public static void putProvider( Intent intent, String widgetUri,boolean seeFavs) {
		if (intent == null) return;
		String selection=null;
		String[] selectionArgs=null;
		String sortOrder=null;
		if(seeFavs)selection=FAVOURITE;
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI", widgetUri);
		Log.d(TAG, "widgetUri pushed to Launcher : " +widgetUri);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION", selection);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION_ARGUMENTS", selectionArgs);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_SORT_ORDER", sortOrder);
	}

	/**
	 * Builds four parallel arrays, one slot per view to fill, and picks the matching projection.
	 * With a thumbnail and hasContent false there are 5 slots (text, image, description, content,
	 * date). Without a thumbnail and hasContent false there are 4. With a thumbnail and hasContent
	 * true there are 4. Without a thumbnail and hasContent true there are 3.
	 */
	public static void putMapping(Intent intent, boolean hasThumbnail, boolean hasContent) {
		if (intent == null) return;

		final int NB_ITEMS_TO_FILL;

		// choose the appropriate mapping
		if (hasThumbnail && !hasContent) {
			NB_ITEMS_TO_FILL = 5;
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION", DataProvider.PROJECTION_APPWIDGETS);
		} else if (!hasThumbnail && !hasContent) {
			NB_ITEMS_TO_FILL = 4;
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION", DataProvider.PROJECTION_APPWIDGETS_NO_IMG);
		} else if (!hasThumbnail && hasContent) {
			NB_ITEMS_TO_FILL = 3;
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION", DataProvider.PROJECTION_APPWIDGETS_NO_IMG_NO_CONTENT);
		} else if (hasThumbnail && hasContent){
			NB_ITEMS_TO_FILL = 4;
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION", DataProvider.PROJECTION_APPWIDGETS_NO_CONTENT);
		} else {
			NB_ITEMS_TO_FILL = 5;
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION", DataProvider.PROJECTION_APPWIDGETS);
		}

		int[] cursorIndices = new int[NB_ITEMS_TO_FILL];
		int[] viewTypes = new int[NB_ITEMS_TO_FILL];
		int[] layoutIds = new int[NB_ITEMS_TO_FILL];
		boolean[] viewsClickable = new boolean[NB_ITEMS_TO_FILL];

		int iItem = 0;
		// fill the mapping arrays (view type 104: text in a TextView, 103: image from a URI)
		cursorIndices[iItem] = 1;
		viewTypes[iItem] = 104;
		layoutIds[iItem] = R.id.widget_list_data_text;
		viewsClickable[iItem] = true;
		iItem++;

		if (hasThumbnail) {
			cursorIndices[iItem] = 2;
			viewTypes[iItem] = 103;
			layoutIds[iItem] = R.id.widget_list_data_img;
			viewsClickable[iItem] = true;
			iItem++;
		}

		// After the first entry, each cursor index is the slot position plus one, so the mapped
		// columns run 1 to N in order. For example, with a thumbnail the description takes slot 2
		// and reads column 3.
		cursorIndices[iItem] = iItem+1;
		viewTypes[iItem] = 104;
		layoutIds[iItem] = R.id.widget_list_data_description;
		viewsClickable[iItem] = true;
		iItem++;

		if (!hasContent) {
			cursorIndices[iItem] = iItem+1;
			viewTypes[iItem] = 104;
			layoutIds[iItem] = R.id.widget_list_data_content;
			viewsClickable[iItem] = true;
			iItem++;
		}

		// The date always takes the last slot, and iItem is not advanced after it. The logged
		// value is therefore the slot count minus one, e.g. 4 for a five-slot mapping.
		cursorIndices[iItem] = iItem+1;
		viewTypes[iItem] = 104;
		layoutIds[iItem] = R.id.widget_list_data_date;
		viewsClickable[iItem] = true;
		
		Log.i("TEST", "iItem value : " + iItem);

		// add the mapping data for the content provider
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_IDS", layoutIds);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_TYPES", viewTypes);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_CLICKABLE", viewsClickable);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES", cursorIndices);
	}


}
