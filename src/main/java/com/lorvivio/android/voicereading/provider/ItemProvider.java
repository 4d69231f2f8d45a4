/*
 * Serves one item table from SQLite, stored in app storage or, when the preference asks for the
 * sdcard and it is usable, in an external folder. A static UriMatcher routes each call: item/#
 * targets one row, the list URI targets the table, and the other paths are commands sent through
 * query() to begin, mark or end a transaction, rebuild the helper, or run raw SQL. Transactions
 * span several client calls and hold only because ReaderOpenHelper keeps handing back the same
 * open database.
 */
package com.lorvivio.android.voicereading.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.voicereading.Prefs;

import java.io.File;
import java.util.ArrayList;

public class ItemProvider extends ContentProvider {
	public static final String TAG = "ReaderProvider";

	public static final String DATABASE_NAME    = "voice.db";

	private static final int DATABASE_VERSION   = 2;

	private static final String AUTHORITY       = "com.lorvivio.android.voicereading.provider";

    /**
     * The begin, success, end, reconnect and raw-query URIs carry no data and act only when passed
     * to query().
     */
    public static final String URI_PREFIX                   = "content://" + AUTHORITY;
    public static final String ITEM_CONTENT_URI_NAME        = URI_PREFIX + "/item";
    public static final String RECONNECT_DB_URI_NAME        = URI_PREFIX + "/reconnect_db";
    public static final String BEGIN_TXN_URI_NAME           = URI_PREFIX + "/begin_txn";
    public static final String SUCCESS_TXN_URI_NAME         = URI_PREFIX + "/success_txn";
    public static final String END_TXN_URI_NAME             = URI_PREFIX + "/end_txn";
    public static final String RAW_QUERY_URI_NAME           = URI_PREFIX + "/raw_query";

    public static final Uri URI_DB_RECONNECT      = Uri.parse(RECONNECT_DB_URI_NAME);
    public static final Uri URI_RAW_QUERY         = Uri.parse(RAW_QUERY_URI_NAME);
    public static final Uri URI_TXN_BEGIN         = Uri.parse(BEGIN_TXN_URI_NAME);
    public static final Uri URI_TXN_SUCCESS       = Uri.parse(SUCCESS_TXN_URI_NAME);
    public static final Uri URI_TXN_END           = Uri.parse(END_TXN_URI_NAME);

    /**
     * Row cap for item-list queries that bring no limit of their own; query uses the string form
     * because SQLiteQueryBuilder takes its limit as text.
     */
    public static final int LIMIT_ITEM_LIST              = 100;
    public static final String LIMIT_ITEM_LIST_STRING    = "100";
    public static final String CONTENT_TYPE_ITEM         = "vnd.android.cursor.item/vnd.com.lorvivio.android.voicereading.provider";
    public static final String CONTENT_TYPE_DIR          = "vnd.android.cursor.dir/vnd.com.lorvivio.android.voicereading.provider";


    public static final String VALUE_IDS         = "ids";

    public static final String DATABASE_PATH_EXTERNAL   = "/ReadAloud/db/voice.db";
    public static final String PATH_EXTERNAL    		= "ReadAloud/db";

    private static final int UM_RECONNECT_DB     = 4;
    private static final int UM_RAW_QUERY        = 5;
    private static final int UM_BEGIN_TXN        = 1;
    private static final int UM_SUCCESS_TXN      = 2;
    private static final int UM_END_TXN          = 3;

    private static final int UM_ITEM_ID             = 40;
    private static final int UM_ITEMS               = 41;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(AUTHORITY, "reconnect_db"     , UM_RECONNECT_DB );
        uriMatcher.addURI(AUTHORITY, "raw_query"        , UM_RAW_QUERY );
        uriMatcher.addURI(AUTHORITY, "begin_txn"        , UM_BEGIN_TXN);
        uriMatcher.addURI(AUTHORITY, "success_txn"      , UM_SUCCESS_TXN);
        uriMatcher.addURI(AUTHORITY, "end_txn"          , UM_END_TXN);

        // "#" matches only a numeric segment, so when UM_ITEM_ID matches the id is always path
        // segment 1; "item/abc" matches nothing.
        uriMatcher.addURI(AUTHORITY, "item/#"         , UM_ITEM_ID );
        uriMatcher.addURI(AUTHORITY, Item.TABLE_NAME     , UM_ITEMS );
        uriMatcher.addURI(AUTHORITY, "item/#"         , UM_ITEM_ID );
    }

    /**
     * Joins table and column names into the index name, e.g. table "t" with columns {"a","b"}
     * gives "CREATE INDEX idx_t_a_b on t(a, b)", or the DROP form when create is false.
     */
    static String sqlCreateIndex(String table, String[] columns, boolean create) {
        StringBuilder buff = new StringBuilder(128);
        if (create) {
        	buff.append("CREATE INDEX idx_");
        }
        else {
        	buff.append("DROP INDEX idx_");
        }
        buff.append(table);
        for (int i = 0; i < columns.length; ++i) {
            buff.append("_");
            buff.append(columns[i]);
        }
        buff.append(" on "); buff.append(table); buff.append("(");
        for (int i = 0; i < columns.length; ++i) {
            if (i > 0) {
                buff.append(", ");
            }
            buff.append(columns[i]);
        }
        buff.append(")");
        return new String(buff);
    }

    /**
     * Puts the id test first and ANDs the caller's filter after it, e.g. "done = 1" gives "_id = ?
     * AND done = 1"; an empty or null where leaves just "_id = ?".
     */
    private static String sqlIdWhere(String idPath, String where) {
        StringBuilder buff = new StringBuilder(128);
        buff.append("_id");
        buff.append(" = ?");
        if (!TextUtils.isEmpty(where)) {
            buff.append(" AND ");
            buff.append(where);
        }
        return new String(buff);
    }

    /**
     * Matches sqlIdWhere's placeholders in order, e.g. id "7" with args {"1"} gives {"7","1"};
     * null or empty args give {"7"} alone.
     */
    private static String[] sqlIdWhereArgs(String idPath, String[] whereArgs) {
        ArrayList<String> args = new ArrayList<String>();
        if (whereArgs != null && whereArgs.length > 0) {
            // the id placeholder comes first in the where clause built by sqlIdWhere
            args.add(idPath);
            for (String whereArg : whereArgs) {
                args.add(whereArg);
            }
            return args.toArray(new String[args.size()]);
        }
        else {
            return new String[] { idPath };
        }
    }

    //*** Instance variables and methods

    private ReaderOpenHelper openHelper;

    /**
     * Only builds the helper; no database is opened until the first get*Database call.
     */
    @Override
    public boolean onCreate() {
        Context context = getContext();
        openHelper = new ReaderOpenHelper(context);
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
        case UM_ITEM_ID:  return CONTENT_TYPE_ITEM + ".item";
        case UM_ITEMS: return CONTENT_TYPE_DIR + ".item";
        default:                    throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Opens the database before dispatching, so even transaction and reconnect commands pass
     * through the helper; for external storage that returns the cached database, which lets a
     * transaction begun here cover later writes. A null database gives a null cursor.
     */
    @Override
    public Cursor query(Uri uri, String[] select, String where, String[] whereArgs, String sortOrder) {
    	SQLiteDatabase db = openHelper.getReadableDatabase();
        if (db == null) {
            return null;
        }
        int uriMatch = uriMatcher.match(uri);
        // For raw queries the selection string carries the whole SQL statement and whereArgs its
        // bound values; projection and sort order are ignored.
        if (uriMatch == UM_RAW_QUERY) {
            Cursor c = db.rawQuery(where, whereArgs);
            c.setNotificationUri(getContext().getContentResolver(), uri);
            return c;
        }

        String groupBy = null;
        String having = null;
        String limit = null;
        // A limit may ride in sortOrder after " limit ", e.g. "date desc limit 20" splits into
        // order "date desc" and limit "20", and " limit 20" leaves order null; the match is
        // case-sensitive, so "date DESC LIMIT 20" passes on unsplit.
        if (sortOrder != null) {
            int limitPos = sortOrder.indexOf(" limit ");
            if (limitPos != -1) {
                limit = sortOrder.substring(limitPos + " limit ".length());
                sortOrder = sortOrder.substring(0, limitPos);
                if (sortOrder.length() == 0) {
                    sortOrder = null;
                }
            }
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (uriMatch) {
        case UM_ITEM_ID: {
            qb.setTables(Item.TABLE_NAME);
            // The builder ANDs this id test with the caller's where, e.g. item/42 adds "_id = 42";
            // projection, order and limit stay as given, possibly null.
            qb.appendWhere("_id = " + uri.getPathSegments().get(1));
            break;
        }
        case UM_ITEMS: {
            // Defaults fill only the missing parts: a list query with no order and no limit gets
            // Item's default order and the 100-row cap.
            if (select == null) {
                select = Item.DEFAULT_SELECT;
            }
            qb.setTables(Item.TABLE_NAME);
            if (sortOrder == null) {
                sortOrder = Item.getDefaultItemOrder();
            }
            if (limit == null) {
                limit = LIMIT_ITEM_LIST_STRING;
            }
            break;
        }
        // The transaction stays open on the shared database after this call returns, so it must be
        // followed by end_txn; a failure is shown as a toast and rethrown as SQLiteException.
        case UM_BEGIN_TXN: {
        	try {
        		db.beginTransaction();        		
        	} catch(Exception e) {
        		AndroidUtils.showToast(getContext(), e.getLocalizedMessage() + ": Check your storage.");
        		// the caller writes nothing when no transaction was begun
        		throw new SQLiteException(e.getLocalizedMessage());
        	}
            return null;
        }
        case UM_SUCCESS_TXN: {
            db.setTransactionSuccessful();
            return null;
        }
        // Errors while ending are only shown as a toast, so a caller that ends in a finally block
        // gets no second exception.
        case UM_END_TXN: {
        	try {
        		db.endTransaction();
        	}
        	catch(Exception e) {
        		AndroidUtils.showToast(getContext(), e.getLocalizedMessage() + ": Check your storage.");
        	}
            return null;
        }
        // Closing the old helper also closes its cached external database; the new helper reads
        // the storage preference again, so the next access opens the database at the location now
        // chosen.
        case UM_RECONNECT_DB: {
        	openHelper.close();
        	openHelper = new ReaderOpenHelper(getContext());
            return null;
        }
        default: {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        }
        Cursor c = qb.query(db, select, where, whereArgs, groupBy, having, sortOrder, limit);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Accepts only the list URI; SQLiteDatabase.insert returns -1 on failure, which the id > 0
     * test turns into SQLException. On success observers of the row URI are notified, e.g. id 5
     * gives Item.CONTENT_URI plus "/5".
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        Uri itemUri;
        switch (uriMatcher.match(uri)) {
        case UM_ITEMS:
        	table = Item.TABLE_NAME;
            itemUri = Item.CONTENT_URI;
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = openHelper.getWritableDatabase();
        long id = db.insert(table, table, values);
        if (id > 0) {
            Uri insUri = ContentUris.withAppendedId(itemUri, id);
            getContext().getContentResolver().notifyChange(insUri, null);
            return insUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        return update(uri, null, where, whereArgs, false);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        return update(uri, values, where, whereArgs, true);
    }

    /**
     * For item/# the caller's filter is narrowed to that row by prefixing the id test and its
     * argument; for the list URI where passes unchanged, so a null where touches every row.
     * Observers of the given URI are notified only when a row changed.
     */
    private int update(Uri uri, ContentValues values, String where, String[] whereArgs, boolean isUpdate) {
        String table;
        SQLiteDatabase db = openHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
        case UM_ITEM_ID: {
        	table = Item.TABLE_NAME;
        	where = sqlIdWhere(uri.getPathSegments().get(1), where);
        	whereArgs = sqlIdWhereArgs(uri.getPathSegments().get(1), whereArgs);
            break;
        }
        case UM_ITEMS: {
        	table = Item.TABLE_NAME;
            break;
        }
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int cnt;
        if (isUpdate) {
            cnt = db.update(table, values, where, whereArgs);
        }
        else {
        	cnt = db.delete(table, where, whereArgs);
        }
        if (cnt > 0) {
        	getContext().getContentResolver().notifyChange(uri, null);
        }
        return cnt;
    }

    /**
     * Inner class so it can use the provider's getContext(). With local storage it defers to
     * SQLiteOpenHelper; with external storage it opens mDbPathToUse itself, caching the result in
     * mDatabase.
     */
    public class ReaderOpenHelper extends SQLiteOpenHelper {

        private boolean                 mUseLocalStorage = true;
        private String                  mDbPathToUse = null;
        private SQLiteDatabase          mDatabase = null;
        private boolean                 mIsInitializing = false;

        /**
         * Starts from the app database path and switches to the external folder only when the
         * preference is "sdcard", storage is mounted, and the folder exists or can be made and is
         * writable.
         */
        public ReaderOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);

            // Use the external storage when the user chose the sdcard and it is mounted and writable,
            // otherwise fall back to local storage.
            mDbPathToUse = context.getDatabasePath(DATABASE_NAME).toString();
            String cacheLocation = Prefs.getCacheLocation(context);
            if (cacheLocation.equals("sdcard") && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            	File appDbDir = new File(Environment.getExternalStorageDirectory(), PATH_EXTERNAL);

            	if (!appDbDir.exists()) {
                    appDbDir.mkdirs();
            	}

                // Checked again after mkdirs because its result is not read; a folder that could
                // not be made or written keeps local storage.
                if (appDbDir.exists() && appDbDir.canWrite()) {
                    mUseLocalStorage = false;
                    File dbFile = new File(appDbDir, DATABASE_NAME);
                    mDbPathToUse = dbFile.getAbsolutePath();
                }
                else {
                    mUseLocalStorage = true;
                    mDbPathToUse = context.getDatabasePath(DATABASE_NAME).toString();
                }
            }
        }

        /**
         * For external storage it checks the mount on every call, returns the cached database if
         * open, and otherwise prefers a writable open, falling back to read-only. Read-only fails
         * unless the file's version already equals DATABASE_VERSION, since it cannot upgrade;
         * failure shows a toast and returns null.
         */
        @Override
        public synchronized SQLiteDatabase getReadableDatabase() {
            SQLiteDatabase db = null;
            if (mUseLocalStorage) {
                db = super.getReadableDatabase();
            }
            else {
                if (!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
                    throw new SQLiteDiskIOException("Cannot access external storage: not mounted");
                }
                if (mDatabase != null && mDatabase.isOpen()) {
                    return mDatabase;
                }
                // Set while a database is being opened, so a call back in from onCreate, onUpgrade
                // or onOpen throws instead of opening a second time.
                if (mIsInitializing) {
                    throw new IllegalStateException("getReadableDatabase called recursively");
                }
                try {
                    return getWritableDatabase();
                } catch (SQLiteException e) {
                    Log.e(TAG, "Couldn't open " + DATABASE_NAME + " for writing (will try read-only):", e);
                }
                try {
                    mIsInitializing = true;
                    db = SQLiteDatabase.openDatabase(mDbPathToUse, null, SQLiteDatabase.OPEN_READONLY);
                    if (db.getVersion() != DATABASE_VERSION) {
                        throw new SQLiteException("Can't upgrade read-only database from version " + db.getVersion() + " to " + DATABASE_VERSION + ": " + mDbPathToUse);
                    }
                    onOpen(db);
                    mDatabase = db;
                    return mDatabase;
                } catch (Exception e) {
                	AndroidUtils.showToast(getContext(), "Couldn't open " + DATABASE_NAME + " for reading: Check your storage.");
                } finally {
                    mIsInitializing = false;
                    if (db != null && db != mDatabase) {
                    	db.close();
                    }
                }
                return null;
            }
            return db;
        }

        /**
         * A cached database is reused only if writable; a read-only one triggers a fresh open and
         * is closed once that succeeds. Creation or upgrade and the version stamp share one
         * transaction, e.g. a version 1 file runs onUpgrade(db, 1, 2) and is stamped 2, or keeps
         * version 1 if anything throws. Failures surface as SQLiteException, which
         * getReadableDatabase catches to try read-only.
         */
        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
            SQLiteDatabase db;
            if (mUseLocalStorage) {
            	db = super.getWritableDatabase();
            }
            else {

                if (!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
                    throw new SQLiteDiskIOException("Cannot access external storage: not mounted");
                }

                if (mDatabase != null && mDatabase.isOpen() && !mDatabase.isReadOnly()) {
                    return mDatabase;
                }

                if (mIsInitializing) {
                    throw new IllegalStateException("getWritableDatabase called recursively");
                }

                db = null;
                boolean success = false;
                try {
                    mIsInitializing = true;
                    db = SQLiteDatabase.openOrCreateDatabase(mDbPathToUse, null);
                    int version = db.getVersion();
                    if (version != DATABASE_VERSION) {
                        db.beginTransaction();
                        try {
                            if (version == 0) {
                                onCreate(db);
                            } else {
                                onUpgrade(db, version, DATABASE_VERSION);
                            }
                            db.setVersion(DATABASE_VERSION);
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    }
                    onOpen(db);
                    success = true;
                } catch (Exception e) {
                	throw new SQLiteException(e.getLocalizedMessage());
                } finally {
                    mIsInitializing = false;
                    if (success) {
                        // Errors closing the old database are ignored so the new one always
                        // becomes the cache.
                        if (mDatabase != null) {
                            try {
                            	mDatabase.close();
                            } catch (Exception e) {
                            }
                        }
                        mDatabase = db;
                    } else {
                        if (db != null) {
                        	db.close();
                        }
                    }
                }
            }
            return db;
        }

        /**
         * super.close() covers the database SQLiteOpenHelper manages; the external cache is closed
         * and cleared separately so the next call reopens the file.
         */
        @Override
        public synchronized void close() {
            super.close();
            if (mUseLocalStorage == false && mDatabase != null && mDatabase.isOpen()) {
            	mDatabase.close();
                mDatabase = null;
            }
        }

        /**
         * Runs inside the version transaction, so a failing statement rolls back the table, its
         * indexes and the initial rows together; Item supplies the statements, one index per
         * column set.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(Item.SQL_CREATE_TABLE);
            
            for (String[] columns : Item.INDEX_COLUMNS) {
            	db.execSQL(sqlCreateIndex(Item.TABLE_NAME, columns, true));
            }
            
            db.execSQL(Item.getInitSql(getContext()));
        }

        /**
         * Runs Item's upgrade statements in order for the given version pair, inside the same
         * transaction as the version stamp.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        	try {
                for (String sql : Item.sqlForUpgrade(oldV, newV)) {
                    db.execSQL(sql);
                }
        	} catch (Exception e) {        		
        	}
        }
    }
}
