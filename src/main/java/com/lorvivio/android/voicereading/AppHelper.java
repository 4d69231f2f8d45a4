package com.lorvivio.android.voicereading;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.lorvivio.android.util.ActivityUtils;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.util.IOUtilities;
import com.lorvivio.android.voicereading.provider.ItemFilter;
import com.lorvivio.android.voicereading.provider.ItemManager;
import com.lorvivio.android.voicereading.provider.ItemProvider;
import com.lorvivio.android.voicereading.service.TTSService;
import com.lorvivio.android.voicereading.ui.AppendItemActivity;
import com.lorvivio.android.voicereading.ui.TTSActivity;
import com.lorvivio.android.voicereading.util.LocaleUtils;

import java.io.File;
import java.util.Locale;

/**
 * What the screens share: the list filter, the list refresh, the way to the player, theme,
 * language, feedback and the clean-up of the stored data.
 */
public class AppHelper {
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get it.
	 */
	public static final String ACTION_REFRESH_ITEM_LIST = "com.lorvivio.android.voicereading.action.REFRESH_ITEM_LIST";

	public static final String OFFLINE_CACHE_PATH = "ReadAloud/cache";

	/**
	 * One filter shared by every screen for as long as the process lives.
	 */
	public static final ItemFilter itemFilter = new ItemFilter();

	/**
	 * 0 until an activity is created; after that it holds what the most recently created activity
	 * read from Prefs.
	 */
	private static int sTheme = 0;

	public static void refreshUI(Context c) {
		LocalBroadcastManager.getInstance(c).sendBroadcast(new Intent(ACTION_REFRESH_ITEM_LIST));
	}

	/**
	 * While the player runs, the item is offered to its queue; otherwise the player opens with it.
	 */
	public static void showTTSDialog(Activity activity, long itemId, String url, String title) {
		// Whether the service runs is decided at the moment of the call.
		Intent intent = new Intent(activity, TTSService.hasInstance() ? AppendItemActivity.class : TTSActivity.class);
		// TTSActivity reads "itemId" and "title" by these literal names, so the keys must stay the
		// same on both sides.
		intent.putExtra("itemId", itemId);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		activity.startActivity(intent);
	}

	public static void startTTS(Context c, String action, long itemId, String url, String title) {
		Intent intent = new Intent(c, TTSService.class);
		intent.setAction(action);
		intent.putExtra("itemId", itemId);
		intent.putExtra(TTSService.EXTRA_TTS_URL, url);
		intent.putExtra(TTSService.EXTRA_TTS_TITLE, title);
		c.startService(intent);
	}

	/**
	 * language as LocaleUtils writes it, such as "en" or "zh-TW"; empty keeps the system's.
	 */
	public static void setLanguage(Context c, String language) {
		// Returns before Locale or the configuration are touched, so the system language stays.
		if (TextUtils.isEmpty(language)) return;
		Locale locale = LocaleUtils.getLocaleFromString(language);
		// Also the process's default, so formatting that uses Locale.getDefault follows the chosen
		// language.
		Locale.setDefault(locale);
		Configuration config = c.getResources().getConfiguration();
		config.locale = locale;
		// Changes only the Resources of c; BaseActivity calls this in every onCreate before its
		// views are made.
		c.getResources().updateConfiguration(config, c.getResources().getDisplayMetrics());
	}

	/**
	 * Applies the stored theme, 0 light or 1 dark, before the activity's views are made.
	 */
	public static void onActivityCreateSetTheme(Activity activity) {
		// sTheme is set first, so that isDarkTheme already answers for this activity.
		sTheme = Prefs.getApplicationTheme(activity);
		activity.setTheme(isDarkTheme() ? R.style.LorviVio_Dark : R.style.LorviVio);
	}

	public static boolean isDarkTheme() {
		return sTheme == 1;
	}

	/**
	 * Starts the activity again, so that it takes the theme stored in Prefs.
	 */
	public static void changeToTheme(Activity activity) {
		// The new instance goes through onCreate again, which reads the theme from Prefs.
		activity.finish();
		activity.startActivity(new Intent(activity, activity.getClass()));
	}

	/**
	 * which is a position of feedback_labels: 0 email, 1 rate on the market.
	 */
	public static void doFeedback(Activity activity, int which) {
		// Any other value does nothing.
		switch (which) {
		case 0: {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { activity.getString(R.string.feedback_email) });
			// A version name that cannot be read makes the subject end in "null".
			i.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " " + AndroidUtils.getVersionName(activity));
			// The chooser lets the user pick which mail app sends it.
			activity.startActivity(Intent.createChooser(i, activity.getText(R.string.feedback_send)));
			break;
		}
		case 1:
			ActivityUtils.startMarketApp(activity, activity.getPackageName());
			break;
		}
	}

	/**
	 * Deletes voice.db where ItemProvider keeps it, locally and on the sdcard, and reconnects, so
	 * that the database is made again with the welcome item.
	 */
	public static void deleteDatabase(Context c) {
		// closes the open database first
		c.getContentResolver().query(ItemProvider.URI_DB_RECONNECT, null, null, null, null);
		// Both places are tried; a file that is not there simply fails to delete, and the result
		// is ignored.
		File[] dbs = { c.getDatabasePath(ItemProvider.DATABASE_NAME), IOUtilities.getExternalFile(ItemProvider.DATABASE_PATH_EXTERNAL) };
		for (File db : dbs) {
			// SQLite's rollback journal, write-ahead log and shared memory file; left beside a new
			// database of the same name, they could be applied to it.
			for (String suffix : new String[] { "", "-journal", "-wal", "-shm" }) {
				new File(db.getPath() + suffix).delete();
			}
		}
		// The next access then builds the database again from scratch.
		ItemManager.reconnectDb(c);
	}

	public static void deleteOfflineCache() {
		IOUtilities.deleteDirectory(IOUtilities.getExternalFile(OFFLINE_CACHE_PATH));
	}
}
