/*
 * Describes the SQLite table "item" that holds readable entries, plus the model object for one of
 * its rows. Static members supply column names, projections, the sort order and the SQL that
 * creates, seeds and upgrades the table. Instances copy a cursor row into public fields and turn
 * them back into ContentValues. Each write goes through the ContentResolver against CONTENT_URI,
 * bracketed by ItemProvider's begin, success and end transaction URIs in that order, with end sent
 * from a finally block. Reads either fetch the first row matching one column or build a selection
 * from a filter view and search text, and FilterCursor can refill one Item while walking a cursor.
 */
package com.lorvivio.android.voicereading.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;


import com.lorvivio.android.voicereading.R;

import java.io.Serializable;
import java.util.ArrayList;

public class Item implements Serializable, BaseColumns {
	private static final long serialVersionUID = 1L;
	
	public static final String TABLE_NAME = "item";
	
	public static final Uri CONTENT_URI = Uri.parse("content://com.lorvivio.android.voicereading.provider/" + TABLE_NAME);

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lorvivio.android.voicereading.provider." + TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.lorvivio.android.voicereading.provider." + TABLE_NAME;

	// bind
	public static final String _UID 					= "uid";
	public static final String _TITLE 					= "title";
	public static final String _CONTENT 				= "content";
	public static final String _LINK 					= "link";
	public static final String _FILE_TYPE 				= "file_type";
	public static final String _PROGRESS 				= "progress";
	public static final String _STARRED 				= "starred";
	public static final String _CACHED	 				= "cached";
	public static final String _READ	 				= "read";
	public static final String _READ_TIME				= "read_time";
	public static final String _UPDATED_TIME 			= "updated_time";
	public static final String _SYNC_TIME 				= "sync_time";
	
	public static final String[] DEFAULT_SELECT = new String[] { 
		_ID, _UID, _TITLE, _CONTENT, _LINK, _FILE_TYPE, _PROGRESS, _READ, _READ_TIME, _STARRED, _CACHED, _UPDATED_TIME
	};
	/**
	 * Three projections parallel to DEFAULT_SELECT, filled in the static block below, with each
	 * column written as item.column.
	 */
	public static final String[] PREFIX_SELECT = new String[DEFAULT_SELECT.length];
	public static final String[] PREFIX_SELECT_NO_CONTENT = new String[DEFAULT_SELECT.length];
	public static final String[] PREFIX_SELECT_SHORT_CONTENT = new String[DEFAULT_SELECT.length];
	/**
	 * For content, the no-content projection selects the literal NULL without an alias, so
	 * getColumnIndex(_CONTENT) finds no column and FilterCursor leaves content unset. The short
	 * projection cuts content with SUBSTR and aliases it back to content, so lookups by name still
	 * find it. Every other column is copied unchanged, which keeps all three arrays index-aligned
	 * with DEFAULT_SELECT.
	 */
	static
	{
		for (int i = 0; i < PREFIX_SELECT.length; i++)
		{
			String col = DEFAULT_SELECT[i];
			PREFIX_SELECT[i] = TABLE_NAME + "." + col;
			if (col.equals(_CONTENT)) {
				PREFIX_SELECT_NO_CONTENT[i] = "NULL";
				PREFIX_SELECT_SHORT_CONTENT[i] = "SUBSTR(" + TABLE_NAME + "." + col + ",0,600) AS " +col;
			}
			else {
				PREFIX_SELECT_NO_CONTENT[i] = PREFIX_SELECT[i];
				PREFIX_SELECT_SHORT_CONTENT[i] = PREFIX_SELECT[i];
			}
		}
	}
	
	public static final String[] SELECT_ID = new String[] { 
		TABLE_NAME + "." + _ID 
	};

	public static final String[] SELECT_UID = new String[] { 
		TABLE_NAME + "." + _UID
	};
	
	public static final String[] SELECT_COUNT = new String[] { 
		"COUNT(" +_ID + ")"
	};
	
	/**
	 * Aggregates that return one row holding the largest id together with the row count, so a
	 * single query answers both.
	 */
	public static final String[] SELECT_MAX_ID = new String[] {
		"MAX(" + _ID + ")", 
		"COUNT(" + _ID + ")"
	};
	
	public static final String[] SELECT_MIN_ID = new String[] {
		"MIN(" + _ID + ")",
		"COUNT(" + _ID + ")"
	};
	
	public static final String[] SELECT_UNREAD_COUNT = new String[] { 
		"COUNT(" + _ID + ")", 
	};
	
	// default order by
	public static final int ORDER_BY_NEWER = 1;
	public static final int ORDER_BY_OLDER = 2;
	public static final int ORDER_BY_SUBSCRIPTION = 3;
	
	/**
	 * Newest updated_time first, with ties broken by ascending _id: two rows both updated at 500,
	 * with ids 7 and 3, come out as 3 then 7, after any row with a larger time.
	 */
	public static String getDefaultItemOrder() {
		StringBuilder order = new StringBuilder();

		order.append(Item.TABLE_NAME).append(".").append(Item._UPDATED_TIME).append(" desc, ").append(Item.TABLE_NAME).append(".")
		 .append(Item._ID).append(" asc");
		
		return order.toString();
	}
	
	public static final String[][] INDEX_COLUMNS = new String[][] {
		new String[] { _ID },
		new String[] { _UID },
		new String[] { _READ, _READ_TIME },
		new String[] { _UPDATED_TIME }
	};
	
	/**
	 * _ID declared INTEGER PRIMARY KEY is SQLite's rowid alias, so inserts without an id get one
	 * assigned. Flags and times default to 0. sync_time is created here but is not part of
	 * DEFAULT_SELECT or any projection above.
	 */
	public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ _ID + " INTEGER PRIMARY KEY, "
			+ _UID + " TEXT NOT NULL," 			 + _TITLE + " TEXT NOT NULL,"
			+ _CONTENT + " TEXT," 				 + _LINK + " TEXT," 
			+ _FILE_TYPE + " TEXT,"				 + _PROGRESS + " TEXT,"
			+ _STARRED + " INTEGER NOT NULL DEFAULT 0,"
			+ _CACHED + " INTEGER NOT NULL DEFAULT 0,"
			+ _READ + " INTEGER NOT NULL DEFAULT 0,"
			+ _READ_TIME + " INTEGER NOT NULL DEFAULT 0,"
			+ _UPDATED_TIME + " INTEGER NOT NULL DEFAULT 0,"
			+ _SYNC_TIME + " INTEGER NOT NULL DEFAULT 0"
			+ ")";
	
    /**
     * Builds a single INSERT that seeds one row with uid 'welcome', the localized title and
     * content, and the current time as updated_time; the columns it leaves out take their defaults
     * or stay NULL.
     */
    public static final String getInitSql(Context c) {
    	
    	StringBuilder buff = new StringBuilder();
	    buff.append("INSERT INTO ").append(Item.TABLE_NAME).append(" (");
	    // uid, title, content, timestamp
	    buff.append(Item._UID).append(", ").append(Item._TITLE).append(", ").append(Item._CONTENT).append(", ");
	    buff.append(Item._UPDATED_TIME).append(") ");
	    buff.append("VALUES (");
	    // The resource strings are quoted and escaped, so a translation with an apostrophe stays one
	    // literal.
	    buff.append("'welcome', ").append(DatabaseUtils.sqlEscapeString(c.getString(R.string.welcome_title))).append(", ").append(DatabaseUtils.sqlEscapeString(c.getString(R.string.welcome_content))).append(", ");
	    buff.append(System.currentTimeMillis()).append(")");
	    
        return buff.toString();
    }
    
    /**
     * Returns the statements to run, in order, when moving from oldVersion; only versions below 2
     * get the sync_time column. Example: oldVersion 1 yields one ALTER TABLE, and oldVersion 2 or
     * higher yields an empty array.
     */
    public static final String[] sqlForUpgrade(int oldVersion, int currVersion) {
    	
    	ArrayList<String> sqlList = new ArrayList<String>();
    	if (oldVersion < 2) sqlList.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + _SYNC_TIME + " INTEGER NOT NULL DEFAULT 0");
    	return sqlList.toArray(new String[sqlList.size()]);
    }
    
    
    // copies read_time into sync_time for the given ids
    public static final String sqlMarkRead(String inIds) {
    	
		StringBuilder s = new StringBuilder();
		// inIds is inserted as given and must be a comma-separated list of ids.
		s.append("UPDATE ").append(TABLE_NAME).append(" SET ").append(_SYNC_TIME).append(" = ").append(_READ_TIME).append(" ");
		s.append("WHERE ").append(_ID).append(" IN (").append(inIds).append(")");
    	
    	return s.toString();
    }
    
    
	/**
	 * Example: name "x" gives CONTENT_URI followed by "/x".
	 */
	public static final Uri buildSessionUri(String name) {
		return CONTENT_URI.buildUpon().appendPath(name).build();
	}
	
	/**
	 * cursor wrapper class, used to wrap cursor and cache column index and easy to access each field directly
	 *
	 */
	public static class FilterCursor extends CursorWrapper {
		
		/**
		 * Indices are looked up once per cursor instead of once per row; a column missing from the
		 * projection is stored as -1.
		 */
		private final int posId, posUid, posTitle, posContent, posLink, posFileType, posProgress, posUpdatedTime, 
			posStarred, posCached, posRead, posReadTime;
		
		private final Item item;
		
		public FilterCursor(Cursor c) {
			this(c, null);
		}
		
		/**
		 * When an Item is given, getItem clears and refills that same instance for every row, so a
		 * caller that keeps a returned item must copy it before the cursor moves.
		 */
		public FilterCursor(Cursor c, Item item) {
			super(c);		// the cursor wrapped by this CursorWrapper
			
			this.item = item;
			
			posId = getColumnIndex(_ID);
			posUid = getColumnIndex(_UID);
			posTitle = getColumnIndex(_TITLE);
			posContent = getColumnIndex(_CONTENT);
			posLink = getColumnIndex(_LINK);
			posFileType = getColumnIndex(_FILE_TYPE);
			posProgress = getColumnIndex(_PROGRESS);
			posUpdatedTime = getColumnIndex(_UPDATED_TIME);
			posStarred = getColumnIndex(_STARRED);
			posCached = getColumnIndex(_CACHED);
			posRead = getColumnIndex(_READ);
			posReadTime = getColumnIndex(_READ_TIME);
		}
		
		public Item getItem() {
			Item item = this.item == null ? new Item() : this.item.clear();
			item.id = getLong(posId);
			item.uid = getString(posUid);
			item.title = getString(posTitle);
			// Only content is checked for -1, because the no-content projection drops it; the
			// other columns are assumed present.
			if (posContent != -1) item.content = getString(posContent);
			item.link = getString(posLink);
			item.fileType = getString(posFileType);
			item.progress = getString(posProgress);
			item.updatedTime = getLong(posUpdatedTime);
			item.starred = isStarred();
			// cached is true for any stored value above 0, while cachedFormat keeps the raw stored
			// number.
			item.cached = isCached();
			item.cachedFormat = getInt(posCached);
			item.read = isRead();
			item.readTime = getLong(posReadTime);
			
			return item;
		}
		
		public long getId() {
			return getLong(posId);
		}
		
		/**
		 * Only exactly 1 counts as starred, and likewise for read, whereas isCached accepts any
		 * positive value.
		 */
		public boolean isStarred() {
			return getInt(posStarred) == 1;
		}

		public boolean isCached() {
			return getInt(posCached) > 0;
		}

		public boolean isRead() {
			return getInt(posRead) == 1;
		}
	}
	
	public long id;
	/**
	 * Starts as "" for new items, although clear() sets it to null; toContentValues writes "" for
	 * null in either case.
	 */
	public String uid = "";
	public String title;
	public String link;
	public String content;
	public String fileType;
	public String progress;
	public long updatedTime;
	public boolean starred;
	public boolean cached;
	public int cachedFormat;
	public boolean read;
	public long readTime;
	
	public Item() {}

    public Item(Cursor c) {
    	init(c);
    }

	/**
	 * Reads the cursor's current row and looks up each index by name on every call; a null cursor
	 * leaves all fields unchanged.
	 */
	public void init(Cursor c) {
	    if (c != null) {
	    	id = c.getLong(c.getColumnIndex(_ID));
	    	uid = c.getString(c.getColumnIndex(_UID));
	    	title = c.getString(c.getColumnIndex(_TITLE));
	    	content = c.getString(c.getColumnIndex(_CONTENT));
	    	link = c.getString(c.getColumnIndex(_LINK));
	    	fileType = c.getString(c.getColumnIndex(_FILE_TYPE));
	    	progress = c.getString(c.getColumnIndex(_PROGRESS));
	    	updatedTime = c.getLong(c.getColumnIndex(_UPDATED_TIME));
	    	starred = c.getInt(c.getColumnIndex(_STARRED)) == 1;
	    	cached = c.getInt(c.getColumnIndex(_CACHED)) > 0;
	    	cachedFormat = c.getInt(c.getColumnIndex(_CACHED));
	    	read = c.getInt(c.getColumnIndex(_READ)) == 1;
	    	readTime = c.getLong(c.getColumnIndex(_READ_TIME));
	    }
	}
		
	/**
	 * id is included only when positive, so a new item lets the database assign one. Null strings
	 * become "". cached is written from cachedFormat rather than from the boolean. sync_time is
	 * never included, so it keeps its default on insert and is left untouched on update.
	 */
	public ContentValues toContentValues() {
	    ContentValues cv = new ContentValues();
	    
	    if (id > 0) {
	    	cv.put(_ID, id);
	    }
	    
	    cv.put(_UID, uid == null ? "" : uid);
	    cv.put(_TITLE, title == null ? "" : title);
	    cv.put(_CONTENT, content == null ? "" : content);
	    cv.put(_LINK, link == null ? "" : link);
	    cv.put(_FILE_TYPE, fileType == null ? "" : fileType);
	    cv.put(_PROGRESS, progress == null ? "" : progress);
	    cv.put(_STARRED, starred ? 1 : 0);
	    cv.put(_CACHED, cachedFormat);
	    cv.put(_READ, read ? 1 : 0);
	    cv.put(_READ_TIME, readTime);
	    cv.put(_UPDATED_TIME, updatedTime);
	    
	    return cv;
	}
	
	/**
	 * Writes only title and content for the row with this id. The success marker is sent only
	 * after the update returns without throwing, while the end marker is sent in every case; the
	 * other write methods below follow the same order.
	 */
	public void updateContentData(Context c) {
		ContentResolver cr = c.getContentResolver();
		
   		String w = _ID + " = ?";
		String[] wa = new String[] { String.valueOf(id) };
		
		cr.query(ItemProvider.URI_TXN_BEGIN, null, null, null, null);
		try {
			
			ContentValues cv = new ContentValues();
			cv.put(_CONTENT, content == null ? "" : content);
			cv.put(_TITLE, title == null ? "" : title);
			cr.update(CONTENT_URI, cv, w, wa);
			
			cr.query(ItemProvider.URI_TXN_SUCCESS, null, null, null, null);
		}
		finally {
			cr.query(ItemProvider.URI_TXN_END, null, null, null, null);
		}
	}
	
    public void updateStarredStatus(Context c, boolean starred) {
		ContentResolver cr = c.getContentResolver();
		
   		String w = _ID + " = ?";
		String[] wa = new String[] { String.valueOf(id) };
		
		cr.query(ItemProvider.URI_TXN_BEGIN, null, null, null, null);
		try {
			ContentValues cv = new ContentValues();
			cv.put(_STARRED, starred ? 1 : 0);
			cr.update(CONTENT_URI, cv, w, wa);
			
			cr.query(ItemProvider.URI_TXN_SUCCESS, null, null, null, null);
		}
		finally {
			cr.query(ItemProvider.URI_TXN_END, null, null, null, null);
		}
    }

	/**
	 * Marking an item unread also zeroes read_time, while marking it read leaves read_time as it
	 * is.
	 */
	public void updateReadStatus(Context c, boolean read) {
		ContentResolver cr = c.getContentResolver();
		
   		String w = _ID + " = ?";
		String[] wa = new String[] { String.valueOf(id) };
		
		cr.query(ItemProvider.URI_TXN_BEGIN, null, null, null, null);
		try {
			ContentValues cv = new ContentValues();
			if (read) cv.put(_READ, 1);
			else {
				cv.put(_READ, 0);
				cv.put(_READ_TIME, 0);
			}
			cr.update(CONTENT_URI, cv, w, wa);
			
			cr.query(ItemProvider.URI_TXN_SUCCESS, null, null, null, null);
		}
		finally {
			cr.query(ItemProvider.URI_TXN_END, null, null, null, null);
		}
	}
    
	/**
	 * return title if title exists, else return part of content or link instead
	 */
	public String getTitle() {
    	if (TextUtils.isEmpty(title)) {
    		if (!TextUtils.isEmpty(content)) {
    			// Example: a 30-character content with no title returns its first 20 characters
    			// plus "...", 23 in all. When title, content and link are all empty, the empty or
    			// null title itself is returned.
    			return content.length() > 20 ? content.substring(0, 20)+"..." : content;
    		}
    		else if (!TextUtils.isEmpty(link)) {
    			return link;
    		}
    	}
    	return title;
    }

	
	/**
	 * Resets every field, uid included, to null, zero or false, and returns this so
	 * FilterCursor.getItem can refill the same object.
	 */
	public Item clear() {
		id = 0;
		uid = null;
		title = null;
		content = null;
		link = null;
		fileType = null;
		progress = null;
		updatedTime = 0;
		starred = false;
		cached = false;
		cachedFormat = 0;
		read = false;
		readTime = 0;
		return this;
	}
	
	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder(256);
		buff.append("Item{id=").append(id);
		buff.append(",uid=").append(uid);
		buff.append(",title=").append(title);
		// Logs only the content length, so a large body stays out of the output.
		buff.append(",content.length=").append(content == null ? 0 : content.length());
		buff.append(",link=").append(link);
		buff.append(",updatedTime=").append(updatedTime);
		buff.append(",read=").append(read);
		buff.append(",readTime=").append(readTime);
		buff.append(",cache=").append(cached);
		return buff.toString();
	}

	/**
	 * Returns null without touching the resolver when item is null; otherwise it returns the
	 * resolver's insert result.
	 */
	public static Uri insertItem(Context c, Item item) {
		Uri uri = null;
		if (item != null) {
			ContentResolver cr = c.getContentResolver();
			cr.query(ItemProvider.URI_TXN_BEGIN, null, null, null, null);
			try {
				ContentValues cv = item.toContentValues();
				uri = cr.insert(CONTENT_URI, cv);
				
				cr.query(ItemProvider.URI_TXN_SUCCESS, null, null, null, null);
			}
			finally {
				cr.query(ItemProvider.URI_TXN_END, null, null, null, null);
			}
		}
		return uri;
	}

	public static void updateItem(Context c, long itemId, ContentValues cv) {
		
		// A non-positive id or an empty set of values skips the update entirely.
		if (itemId > 0 && cv.size() > 0) {
			
			ContentResolver cr = c.getContentResolver();
			
			cr.query(ItemProvider.URI_TXN_BEGIN, null, null, null, null);
			try {
				String w = _ID + " = ?";
				String[] wa = new String[] { String.valueOf(itemId) };
				cr.update(CONTENT_URI, cv, w, wa);
				
				cr.query(ItemProvider.URI_TXN_SUCCESS, null, null, null, null);
			}
			finally {
				cr.query(ItemProvider.URI_TXN_END, null, null, null, null);
			}
		}
	}

	/**
	 * columnName is concatenated into the selection and must be a column name, while value is
	 * bound as an argument. With ui set, the loader's loadInBackground still runs on the calling
	 * thread. Only the first matching row is read, and the cursor is closed in every case. Null
	 * comes back when nothing matches or when the query returns no cursor.
	 */
	public static Item getItemBy(Context c, String columnName, String value, boolean ui) {
		Item item = null;
		Cursor csr = null;
		String w = columnName + " = ?";
		String[] wa = new String[] { value };
		if (ui) {
			csr = new CursorLoader(c, Item.CONTENT_URI, null, w, wa, null).loadInBackground();
		}
		else {
			csr = c.getContentResolver().query(Item.CONTENT_URI, null, w, wa, null);
		}
		if (csr != null) {
			try {
				if (csr.moveToNext()) {
					item = new Item(csr);
				}
			}
			finally {
				csr.close();
			}
		}
		return item;
	}
	
	public static Item getItemById(Context c, long id, boolean ui) {
		return getItemBy(c, _ID, String.valueOf(id), ui);
	}

	public static Item getItemByUid(Context c, String uid, boolean ui) {
		return getItemBy(c, _UID, uid, ui);
	}

	/**
	 * Builds a WHERE clause with no arguments, because all values are inlined. View 1 keeps unread
	 * rows, plus rows read after readTime when readTime is positive: readTime 1000 gives
	 * "(item.read = 0 OR item.read_time > 1000)", and readTime 0 gives "(item.read = 0)". View 2
	 * keeps starred rows, and any other view adds nothing.
	 */
	public static String getItemSelection(Context c, int filterView, String filterQuery, long readTime) {
		
		StringBuilder buff = new StringBuilder();
		if (filterView == 1) {
			buff.append(
					"(" + Item.TABLE_NAME + "." + _READ + " = 0" + (readTime > 0 ? " OR " + Item.TABLE_NAME + "." + _READ_TIME + " > " + readTime + ")" : ")") 
					);
		}
		else if (filterView == 2) {
			buff.append(Item.TABLE_NAME).append(".").append(_STARRED).append(" = ").append("1");
		}
		
		// A blank or whitespace-only query adds no condition.
		if (filterQuery != null && filterQuery.trim().length() > 0) {
			
			String s = filterQuery;
			
			buff.append(buff.length() > 0 ? " AND (" : "(");
			
			boolean isFirst = true;
			// Splitting on single spaces yields empty tokens for runs of spaces, which the isEmpty
			// check skips. Each token is escaped into a LIKE pattern that must match title or
			// content, and the tokens are ANDed: with view 0, "cat dog" gives "((item.title LIKE
			// '%cat%' OR item.content LIKE '%cat%') AND (item.title LIKE '%dog%' OR item.content
			// LIKE '%dog%'))".
			String[] tokens = TextUtils.split(s, " ");
			for (String q : tokens) {
				if (!TextUtils.isEmpty(q)) {
					if (isFirst) {
						isFirst = false;
					}
					else {
						buff.append(" AND ");
					}
					String pattern = DatabaseUtils.sqlEscapeString("%" + q + "%");
					buff.append(
							"(" + Item.TABLE_NAME + "." + _TITLE + " LIKE " + pattern 
							+ " OR " + Item.TABLE_NAME + "." + _CONTENT + " LIKE " + pattern + ")"
					);
				}
			}
			buff.append(")");
		}
		return buff.toString();
	}
	
	public static CursorLoader getItemLoader(final Context c, final ItemFilter filter) {
		return getItemLoader(c, filter.view, filter.query, filter.getSortOrder(c), filter.getReadingTime());
	}
	
	/**
	 * sortOrder is passed through as given; the text from ItemFilter.getSortOrder also carries a
	 * limit clause, which the provider receives as part of the order.
	 */
	public static CursorLoader getItemLoader(Context c, int filterView, String filterQuery, String sortOrder, long readTime) {
		
		StringBuilder buff = new StringBuilder();
		buff.append(getItemSelection(c, filterView, filterQuery, readTime));
		
		return new CursorLoader(c, Item.CONTENT_URI, null, buff.toString(), null, sortOrder);
	}

	public static Cursor getItemCursor(Context c, ItemFilter filter) {
		return getItemCursor(c, filter.view, filter.query, filter.getSortOrder(c), filter.getReadingTime());
	}
	
	public static Cursor getItemCursor(Context c, int filterView, String filterQuery, String sortOrder, long readTime) {

		StringBuilder buff = new StringBuilder();
		buff.append(getItemSelection(c, filterView, filterQuery, readTime));
		
		// Queries synchronously on the calling thread, unlike getItemLoader, which only builds a
		// loader.
		return c.getContentResolver().query(Item.CONTENT_URI, null, buff.toString(), null, sortOrder);
	}


}
