/*
 * Checks two screens on their own: clearing the cache deletes the offline page files and the
 * stored items and leaves only the welcome item, and the settings screen offers a text-message
 * option that starts off. Each test builds its own activity and reads the results back from files,
 * the item provider and the preferences.
 */
package com.lorvivio.android.voicereading.ui;

import static com.lorvivio.android.voicereading.TestSupport.insertItem;
import static com.lorvivio.android.voicereading.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.preference.CheckBoxPreference;

import com.lorvivio.android.util.IOUtilities;
import com.lorvivio.android.voicereading.AppHelper;
import com.lorvivio.android.voicereading.R;
import com.lorvivio.android.voicereading.provider.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ClearCacheAndSettingsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void clearingTheCacheStartsAgainFromTheWelcomeItem() throws Exception {
		insertItem("Kept?", "No.", null, null);
		// A file placed in the offline cache directory, which clearing must delete.
		File cached = IOUtilities.getExternalFile(AppHelper.OFFLINE_CACHE_PATH + "/page.html");
		cached.getParentFile().mkdirs();
		cached.createNewFile();

		ClearCacheActivity screen = Robolectric.buildActivity(ClearCacheActivity.class).setup().get();
		screen.findViewById(R.id.clear_button).performClick();
		// The screen finishes itself once clearing is done, so the checks wait for that.
		waitFor(screen::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertFalse(cached.exists());
		Cursor items = Item.getItemCursor(app, 0, null, null, 0);
		// The inserted item is gone and exactly one item is back, the welcome one.
		assertEquals(1, items.getCount());
		items.moveToFirst();
		assertEquals("welcome", new Item(items).uid);
	}

	@Test
	public void theSettingsScreenOffersTextMessagesAndTheStore() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		CheckBoxPreference sms = (CheckBoxPreference) settings.findPreference("text_messages");
		assertNotNull(sms);
		// The text-message option starts unchecked.
		assertFalse(sms.isChecked());
		// settings, the app with its version, buy pro (no pro access), say thanks
		assertEquals(2, settings.getPreferenceScreen().getPreferenceCount());
	}
}
