/*
 * Sends a row delete and a database reconnect to ItemProvider, then asks AppHelper to refresh the
 * UI. deleteItem brackets its delete with the provider's begin, success and end transaction
 * queries, so the removal commits only when the delete and refresh return without throwing.
 */
package com.lorvivio.android.voicereading.provider;

import android.content.ContentResolver;
import android.content.Context;

import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.voicereading.AppHelper;

public class ItemManager {
	public static void reconnectDb(Context c) {
		try {
			ContentResolver cr = c.getContentResolver();
			cr.query(ItemProvider.URI_DB_RECONNECT, null, null, null, null);
			AppHelper.refreshUI(c);
		} catch (Exception e) {
			AndroidUtils.onError("ItemManager", e);
		}
	}

	public static void deleteItem(Context c, long id) {
		ContentResolver cr = c.getContentResolver();
		cr.query(ItemProvider.URI_TXN_BEGIN, null, null, null, null);
		try {
			String where = "_id = ?";
			String[] whereArgs = { String.valueOf(id) };
			cr.delete(Item.CONTENT_URI, where, whereArgs);
			AppHelper.refreshUI(c);

			cr.query(ItemProvider.URI_TXN_SUCCESS, null, null, null, null);
		} finally {
			cr.query(ItemProvider.URI_TXN_END, null, null, null, null);
		}
	}
}
