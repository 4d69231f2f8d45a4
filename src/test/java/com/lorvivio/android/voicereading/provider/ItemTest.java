/*
 * Runs Item's SQL helpers against the item table, once through the provider's raw-query URI and
 * once on an in-memory database built from Item's own create and init statements.
 */
package com.lorvivio.android.voicereading.provider;

import static com.lorvivio.android.voicereading.TestSupport.insertItem;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvivio.android.voicereading.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The item table's own SQL, on the table that the provider creates.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** A statement run through the provider's raw query, and the first column of its first row. */
	private String rawQuery(String sql, String... args) {
		// The SQL travels as the selection and its arguments as selection arguments; only the
		// first column of the first row comes back, or null when there are no rows.
		Cursor c = app.getContentResolver().query(ItemProvider.URI_RAW_QUERY, null, sql, args, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void markingReadCopiesTheReadTimeForSync() {
		long id = insertItem("Item", "Text.", null, null);
		ContentValues read = new ContentValues();
		read.put(Item._READ_TIME, 1234L);
		Item.updateItem(app, id, read);
		// sqlMarkRead builds the statement for one id, which runs through the same raw-query path.
		rawQuery(Item.sqlMarkRead(String.valueOf(id)));
		assertEquals("1234", rawQuery("SELECT sync_time FROM item WHERE _id = ?", String.valueOf(id)));
	}

	@Test
	public void aWelcomeTextWithAnApostropheIsStoredWhole() {
		final Resources base = app.getResources();
		// Every string read through this context gets an apostrophe in front, so the welcome title
		// in the init SQL holds a quote that must be escaped to survive.
		ContextWrapper translated = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public String getString(int id) {
						return "l'" + base.getString(id);
					}
				};
			}
		};
		// A null path gives an in-memory database, separate from the provider's.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL(Item.SQL_CREATE_TABLE);
		db.execSQL(Item.getInitSql(translated));
		Cursor c = db.rawQuery("SELECT title FROM item WHERE uid = 'welcome'", null);
		c.moveToFirst();
		assertEquals("l'" + app.getString(R.string.welcome_title), c.getString(0));
		c.close();
		db.close();
	}
}
