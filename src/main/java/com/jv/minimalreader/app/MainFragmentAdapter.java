package com.jv.minimalreader.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.jv.minimalreader.Constants;
import com.jv.minimalreader.app.browse.BrowseFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Page 0 is always the Browse page, and page n (n ≥ 1) shows labelList entry n - 1. labelList and
 * columnNameList stay index-aligned: one holds source URLs or labels, the other display names.
 */
public class MainFragmentAdapter extends FragmentPagerAdapter {

	public static final String TAG = "MainFragmentAdapter";
	
	protected static final String[] CONTENT = new String[] { "Browse", "Unread",
																"Favorites"};
	private ArrayList<String> labelList=null;
	private ArrayList<String> columnNameList=null;
	private boolean unreadOnly;
	
	private Context mContext;
	private HashMap<String,Integer> unreadCount;
	
	public MainFragmentAdapter(android.support.v4.app.FragmentManager fm, Context ctx, boolean unreadOnly) {
		super(fm);
		mContext=ctx;
		labelList=new ArrayList<String>();
		columnNameList=new ArrayList<String>();
		unreadCount=new HashMap<String,Integer>();
		this.unreadOnly=unreadOnly;
		
		labelList.add("all");
		columnNameList.add("全部");
		
		SharedPreferences prefs=ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// Feeds are stored under keys "feedsource" + i + "0", for i from 1 to feedNb inclusive.
		// Entries with an empty source are skipped.
		int feedNb = prefs.getInt("feedNb0", 0);
		for (int i = 1; i <= feedNb; i++) {
			if (!"".equals(prefs.getString("feedsource" + i + "0", ""))) {
				String sourceURL = prefs.getString("feedsource" + i + "0", "");
    			String sourceName = prefs.getString("feed" + i +"0","");
				// The reading list source (Constants.READING_LIST) replaces the placeholder at index 0 instead of being
				// appended, so it stays first. If several match, the last one wins.
				if (Constants.READING_LIST.equals(sourceURL)) {
					columnNameList.remove(0);
					columnNameList.add(0, sourceName);
					labelList.remove(0);
					labelList.add(0, sourceURL);
				} else {
					columnNameList.add(sourceName);
					labelList.add(sourceURL);
				}
			}
		}
		labelList.add("Favorites");
		columnNameList.add("收藏");
	}

	@Override
	public Fragment getItem(int position) {
		return (position == 0) ? BrowseFragment.newInstance(mContext,0) 
				: MainListFragment.newInstance(mContext, null, labelList.get(position - 1), unreadOnly);
	}

	@Override
	public int getCount() {
		// labelList always holds a head entry and a trailing "Favorites" entry. Example: "all"
		// plus feeds A and B plus "Favorites" gives size 4 > 2, so 5 pages. With no feeds, size 2
		// == minCols gives only the Browse page.
		int minCols = (labelList!=null&&labelList.get(0).equals(Constants.READING_LIST)) ? 1 : 2;
		//No feeds : minCols
		//Feeds : minCols + 1
		return (labelList!=null&&labelList.size()>minCols) ? labelList.size()+1 : 
				((labelList!=null&&labelList.size()==minCols) ? 1 : 0);
	}
	
	@Override
	public String getPageTitle(int position) {
		String res;
		if (position == 0) {
			res = "浏览";
		} else {
			// Unread counts are keyed by the source URL or label, not by the displayed name.
			String columnName = labelList.get(position - 1);
			res = columnNameList.get(position - 1);
			//Strip the label/ prefix
			if (res.startsWith("label/")) res = res.replace("label/", "");
			// Example: "Technology News Daily" (21 chars) becomes "Technology N..." before
			// upper-casing.
			if (res.length()>12) res = res.substring(0, 12)+"...";
			// A count is shown only once the map has at least as many entries as the page
			// position.
			if (unreadCount.size()>0&&unreadCount.size()>=position) {
				res += (unreadCount.get(columnName) != null) ? " ("+String.valueOf(unreadCount.get(columnName))+")" : "";
			}
		}
		return res.toUpperCase();
	}
	
	public void putUnreadCount(String columnName, int count) {
		unreadCount.put(columnName,count);
	}

}
