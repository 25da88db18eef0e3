/*
 * Turns a list of RSS items into swipeable pages, one ReaderFragment per item, for a view pager.
 * The constructor loads the display preferences for the given widget size through initSettings,
 * then caps the page count at the smaller of the list size and the max-entries limit. getItem
 * builds each page from the shared item list and the no-images preference. Because getItemPosition
 * always reports POSITION_NONE, every notifyDataSetChanged rebuilds all pages.
 */
package com.jv.minimalreader.readerpager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.jv.minimalreader.CleanWidgetSettings;
import com.jv.minimalreader.rss.RSSItem;

import java.util.ArrayList;

public class ReaderFragmentAdapter extends FragmentStatePagerAdapter {
	
	public Context ctx;
	private int maxCount = 30; 
	/**
	 * Starts at 20 but is always replaced in the constructor by the capped list size.
	 */
	private int mCount = 20;
	private int pos;
	private int maxItems;
	private int mFirstId;
	private long maxDate;
	private boolean autoScroll;
	private int autoScrollSpeed;
	private int maxDbEntry;
	private boolean filterReader;
	private boolean filterOld;
	private boolean showFavsExtra;
	private int mAppWidgetId;
	private boolean noImages; 
	private ArrayList<RSSItem> itemList;

	
	public ReaderFragmentAdapter(FragmentManager fm, Context context,
			ArrayList<RSSItem> rssItems, boolean showFavs, String widgetSize, int firstId, int maxItemCount) {
		super(fm);
		ctx = context;
		showFavsExtra = showFavs;
		mFirstId = firstId;

		// Must run before the maxItemCount check below, because it assigns maxItems; swapping the
		// order would let the preference overwrite an explicit count.
		initSettings(widgetSize, ctx);
		
		// A null list becomes an empty one, so size() is safe and the pager shows zero pages.
		if(rssItems != null) {
			itemList = rssItems;
		} else {
			itemList = new   ArrayList<RSSItem>();
		}
		
		Log.w("ReaderFragmentAdapter","TEST ITEM LIST SIZE IN ADAPTER = "+itemList.size());
		
		// An explicit count overrides the max entries setting
		if(maxItemCount > 0) {
			maxItems = maxItemCount;
		}
		
		// Takes the smaller of the two values, so positions never pass the list end at
		// construction. For example, 12 items with maxItems 30 gives 12 pages, and 50 items with
		// maxItems 30 gives 30 pages.
		mCount = itemList.size() < maxItems ? itemList.size() : maxItems;
	}

	@Override
	public Fragment getItem(int position) {
		// The list is the one passed in and returned by getItemList, so a caller's changes to it
		// show up in pages built later.
		return ReaderFragment.newInstance(ctx, itemList.get(position), showFavsExtra, noImages);
	}

	@Override
	public int getCount() {
		return mCount;
	}

	/**
	 * Only values from 1 to 20 are accepted, and anything else is ignored without notice. The
	 * caller must keep the count no larger than the list size, or getItem will be asked for a
	 * missing index.
	 */
	public void setCount(int count) {
		if (count > 0 && count <= 20) {
			mCount = count;
		}
	}

	/**
	 * The size string picks which preference set to read, and "scrollable" and "new_scrollable"
	 * share one set. Any unrecognised string falls through to the default set, and a null size
	 * throws a NullPointerException at the first equals call.
	 */
	public void initSettings(String size, Context context) {
		
		if (size.equals("medium")) {
			autoScroll = CleanWidgetSettings.getAutoScroll_medium(context);
			autoScrollSpeed = Integer.valueOf(CleanWidgetSettings
					.getAutoScrollSpeedPref_medium(context));
			maxItems = Integer.valueOf(CleanWidgetSettings
					.getMaxEntriesPref_medium(context));
			maxDate = Long.valueOf(CleanWidgetSettings
					.getFilterByAgePref_medium(context));
			filterReader = CleanWidgetSettings
					.getFilterReaderPref_medium(context);
			filterOld = CleanWidgetSettings.getFilterOldPref_medium(context);
			noImages = CleanWidgetSettings.getNoImagesPref_medium(context);
		} else if (size.equals("lesslarge")) {
			autoScroll = CleanWidgetSettings.getAutoScroll_lesslarge(context);
			autoScrollSpeed = Integer.valueOf(CleanWidgetSettings
					.getAutoScrollSpeedPref_lesslarge(context));
			maxItems = Integer.valueOf(CleanWidgetSettings
					.getMaxEntriesPref_lesslarge(context));
			maxDate = Long.valueOf(CleanWidgetSettings
					.getFilterByAgePref_lesslarge(context));
			filterReader = CleanWidgetSettings
					.getFilterReaderPref_lesslarge(context);
			filterOld = CleanWidgetSettings.getFilterOldPref_lesslarge(context);
			noImages = CleanWidgetSettings.getNoImagesPref_lesslarge(context);
		} else if(size.equals("large")) {
			autoScroll = CleanWidgetSettings.getAutoScroll_large(context);
			autoScrollSpeed = Integer.valueOf(CleanWidgetSettings
					.getAutoScrollSpeedPref_large(context));
			maxItems = Integer.valueOf(CleanWidgetSettings
					.getMaxEntriesPref_large(context));
			maxDate = Long.valueOf(CleanWidgetSettings
					.getFilterByAgePref_large(context));
			filterReader = CleanWidgetSettings
					.getFilterReaderPref_large(context);
			filterOld = CleanWidgetSettings.getFilterOldPref_large(context);
			noImages = CleanWidgetSettings.getNoImagesPref_large(context);
		} else if(size.equals("scrollable") || size.equals("new_scrollable")) {
			autoScroll = CleanWidgetSettings.getAutoScroll_scrollable(context);
			autoScrollSpeed = Integer.valueOf(CleanWidgetSettings
					.getAutoScrollSpeedPref_scrollable(context));
			maxItems = Integer.valueOf(CleanWidgetSettings
					.getMaxEntriesPref_scrollable(context));
			maxDate = Long.valueOf(CleanWidgetSettings
					.getFilterByAgePref_scrollable(context));
			filterReader = CleanWidgetSettings
					.getFilterReaderPref_scrollable(context);
			filterOld = CleanWidgetSettings.getFilterOldPref_scrollable(context);
			noImages = CleanWidgetSettings.getNoImagesPref_scrollable(context);		
		} else {
			autoScroll = CleanWidgetSettings.getAutoScroll(context);
			autoScrollSpeed = Integer
					.valueOf(CleanWidgetSettings.getAutoScrollSpeedPref(
							context));
			maxItems = Integer.valueOf(CleanWidgetSettings
					.getMaxEntriesPref(context));
			maxDate = Long.valueOf(CleanWidgetSettings
					.getFilterByAgePref(context));
			filterReader = CleanWidgetSettings.getFilterReaderPref(context);
			filterOld = CleanWidgetSettings.getFilterOldPref(context);
			noImages = CleanWidgetSettings.getNoImagesPref(context);		
		}
	}
	
	/**
	 * The adapter only stores this value and never changes it itself.
	 */
	public int getPosition() {
		return pos;
	}

	public void setPosition(int position) {
		pos = position;
	}

	public ArrayList<RSSItem> getItemList() {
		return itemList;
	}
	
	// Always recreate pages when the data set changes
	@Override
	public int getItemPosition(Object object) {
	    // This discards the pager's cached fragments on every data change, so each visible page is
	    // rebuilt from itemList.
	    return POSITION_NONE;
	}

	public int getmFirstId() {
		return mFirstId;
	}

	public void setmFirstId(int mFirstId) {
		this.mFirstId = mFirstId;
	}

}
