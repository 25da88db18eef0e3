package com.jv.minimalreader.rss;

import java.util.ArrayList;

/**
 * One fetched feed: its title and date, and its items in the order they were read.
 */
public class RSSFeed {
	private String _title = "";
	private String _pubDate;
	private ArrayList<RSSItem> _items = new ArrayList<RSSItem>();

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		this._title = title;
	}

	public void setPubDate(String pubDate) {
		this._pubDate = pubDate;
	}

	public int addItem(RSSItem item) {
		_items.add(item);
		return _items.size();
	}

	public RSSItem getItem(int location) {
		return _items.get(location);
	}

	public int getItemCount() {
		return _items.size();
	}
}
