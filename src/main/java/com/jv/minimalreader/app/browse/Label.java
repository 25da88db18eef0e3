package com.jv.minimalreader.app.browse;

import java.util.ArrayList;

/**
 * A group of the Browse page: a label (or the reading list, or the catch-all group), its unread
 * count, -1 when not counted, and its feeds.
 */
public class Label {
	private String name;
	private int count;
	private ArrayList<Feed> feedList = new ArrayList<Feed>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public ArrayList<Feed> getFeedList() {
		return feedList;
	}

	public void setFeedList(ArrayList<Feed> feedList) {
		this.feedList = feedList;
	}
}
