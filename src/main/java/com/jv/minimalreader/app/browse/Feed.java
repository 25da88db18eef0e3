package com.jv.minimalreader.app.browse;

/**
 * A feed of the Browse page: its name, its address (the stored source key) and its unread count,
 * -1 when not counted.
 */
public class Feed {
	private String name;
	private String url;
	private int unreadCount;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}
}
