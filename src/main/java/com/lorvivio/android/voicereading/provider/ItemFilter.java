/*
 * Holds the item list's view mode, search text, page count and reading-time cutoff, and turns them
 * into the values Item's loaders and cursors need.
 */
package com.lorvivio.android.voicereading.provider;

import android.content.Context;
import android.os.Bundle;

public class ItemFilter {
	
	public String query = null;
	
	public int view = 0;
	
	public long readingTime = -1;
	
	public int page = 0;
	
	
	/**
	 * Leaves view unchanged.
	 */
	public void clear() {
		query = null;
		readingTime = -1;
		page = 0;
	}
	
	public void nextPage() {
		page++;
	}
	
	public long getReadingTime() {
    	// Pins the current time on first use, so repeated calls and later pages share one cutoff
    	// until clear() resets it.
    	if (readingTime <= 0) readingTime = System.currentTimeMillis();
    	return readingTime;
	}
	
	public String getSortOrder(Context c) {
		
		StringBuilder order = new StringBuilder();
		
		order.append(Item.getDefaultItemOrder());
		// Each page widens the limit: page 0 loads LIMIT_ITEM_LIST rows, and page 2 loads three
		// times that.
		order.append(" limit ").append((page+1) * ItemProvider.LIMIT_ITEM_LIST);
		
		return order.toString();
	}
	
	public Bundle saveItemFilterState(Bundle savedInstanceState) {
		if (query != null) savedInstanceState.putString("query", query);
		// view is saved under the key "unreadOnly".
		savedInstanceState.putInt("unreadOnly", view);
		savedInstanceState.putInt("page", page);
		return savedInstanceState;
	}
	
	public Bundle saveReadingTime(Bundle savedInstanceState) {
		if (readingTime > -1) savedInstanceState.putLong("readingTime", readingTime);
		return savedInstanceState;
	}

}
