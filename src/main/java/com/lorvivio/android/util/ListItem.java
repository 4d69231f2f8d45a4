/*
 * Plain data holder for one list row. Both titled constructors replace a null or empty title with
 * "RSS", and toString renders "title(url)".
 */
package com.lorvivio.android.util;

public class ListItem {
	public String title;
	public String url;
	public String image;
	/**
	 * Defaults to -1 until set.
	 */
	public long id = -1;
	public Object item = null;
	public boolean selected = false;
	public String content;
	
	public ListItem() {}
	public ListItem(String title, String url) {
		this.title = title == null || title.length() == 0 ? "RSS" : title;
		this.url = url;
	}

	public ListItem(String title, String url, String content) {
		this.title = title == null || title.length() == 0 ? "RSS" : title;
		this.url = url;
		this.content = content;
	}	
	
	@Override
	public String toString() {
		return title + "(" + url + ")";
	}
}
