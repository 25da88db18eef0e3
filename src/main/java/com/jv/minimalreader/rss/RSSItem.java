package com.jv.minimalreader.rss;

/**
 * One article. The camelCase accessors are what the parsers fill, the underscore ones what the
 * database gives back for display. The title is one value under both names.
 */
public class RSSItem {
	// parse side
	private String _title;
	private String _link;
	private String _description = "";
	private String _category;
	private String _pubDate;
	private String _atomupdate;

	// database side
	private int _id;
	private String _source = "";
	private String _storedLink;
	private String _content;
	private boolean _read;
	private boolean _favorite;
	private String _googleId;
	private String _realgoogleId;
	private String _feedId;
	private String _realfeedId;
	private String _img;
	private String _pubdateText;
	private long _pubdateLong;

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		this._title = title;
	}

	public String get_title() {
		return _title;
	}

	public void set_title(String title) {
		this._title = title;
	}

	public String getLink() {
		return _link;
	}

	public void setLink(String link) {
		this._link = link;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		this._description = description;
	}

	public String getCategory() {
		return _category;
	}

	public void setCategory(String category) {
		this._category = category;
	}

	public String getPubDate() {
		return _pubDate;
	}

	public void setPubDate(String pubDate) {
		this._pubDate = pubDate;
	}

	public String getAtomupdate() {
		return _atomupdate;
	}

	public void setAtomupdate(String atomupdate) {
		this._atomupdate = atomupdate;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int id) {
		this._id = id;
	}

	public String get_source() {
		return _source;
	}

	public void set_source(String source) {
		this._source = source;
	}

	public String get_link() {
		return _storedLink;
	}

	public void set_link(String link) {
		this._storedLink = link;
	}

	public String get_category() {
		return _content;
	}

	public void set_category(String content) {
		this._content = content;
	}

	public boolean is_read() {
		return _read;
	}

	public void set_read(boolean read) {
		this._read = read;
	}

	public boolean is_favorite() {
		return _favorite;
	}

	public void set_favorite(boolean favorite) {
		this._favorite = favorite;
	}

	public String get_googleId() {
		return _googleId;
	}

	public void set_googleId(String googleId) {
		this._googleId = googleId;
	}

	public void set_realgoogleId(String realgoogleId) {
		this._realgoogleId = realgoogleId;
	}

	public String get_feedId() {
		return _feedId;
	}

	public void set_feedId(String feedId) {
		this._feedId = feedId;
	}

	public void set_realfeedId(String realfeedId) {
		this._realfeedId = realfeedId;
	}

	public String get_img() {
		return _img;
	}

	public void set_img(String img) {
		this._img = img;
	}

	public String get_pubdate() {
		return _pubdateText;
	}

	public void set_pubdate(String pubdate) {
		this._pubdateText = pubdate;
	}

	public long get_pubdateLong() {
		return _pubdateLong;
	}

	public void set_pubdateLong(long pubdateLong) {
		this._pubdateLong = pubdateLong;
	}
}
