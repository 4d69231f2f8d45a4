/*
 * Builds the settings screen entirely in code and handles the action bar's up button. A fresh root
 * screen gets two categories. The first holds the text message checkbox, stored under
 * Prefs.KEY_TEXT_MESSAGES and off by default. The second shows the app version, a pro purchase
 * entry for users without pro access, and a store page entry. A MarketService version check runs
 * on every creation, and clicking the version entry runs it again with force(true).
 */
package com.lorvivio.android.voicereading.ui;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.view.MenuItem;
import com.androidquery.service.MarketService;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.voicereading.Prefs;
import com.lorvivio.android.voicereading.R;

public class SettingActivity extends AbstractPreferenceActivity {
  
  protected ProgressDialog mBusy;
  
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Context c = getApplicationContext();

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    MarketService ms = new MarketService(this);
    ms.level(0).checkVersion();

    PreferenceManager prefManager = getPreferenceManager();
    PreferenceScreen root = prefManager.createPreferenceScreen(this);

    // settings settings
    PreferenceCategory prefCategory = new PreferenceCategory(this);
    prefCategory.setTitle(R.string.preference_settings);
    root.addPreference(prefCategory);

    CheckBoxPreference checkBoxPref = new CheckBoxPreference(this);
    checkBoxPref.setKey(Prefs.KEY_TEXT_MESSAGES);
    checkBoxPref.setTitle(R.string.preference_text_message);
    checkBoxPref.setSummary(R.string.preference_text_message_summary);
    // setDefaultValue takes effect only while nothing is stored under the key.
    checkBoxPref.setDefaultValue(false);
    prefCategory.addPreference(checkBoxPref);

    // app settings
    prefCategory = new PreferenceCategory(this);
    prefCategory.setTitle(R.string.app_name);
    root.addPreference(prefCategory);

    PreferenceScreen prefScr = prefManager.createPreferenceScreen(this);
    prefScr.setTitle(R.string.app_name);
    String version = AndroidUtils.getVersionName(c);
    // getVersionName can return null, so a question mark keeps the version summary from being
    // blank.
    if (version == null)
      version = "?";
    prefScr.setSummary(version);
    prefScr.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        try {
          // An ActivityNotFoundException from the forced check is caught and shown as a toast.
          new MarketService(SettingActivity.this).level(0).force(true).checkVersion();
        } catch (ActivityNotFoundException ex) {
          AndroidUtils.showToast(SettingActivity.this, ex.getLocalizedMessage());
        }
        // Returning false leaves the click unconsumed, so the normal preference handling still
        // runs.
        return false;
      }
    });
    prefCategory.addPreference(prefScr);

    // The purchase entry is added only when Prefs reports no pro access. Pro users see just the
    // version and thanks entries in this category.
    if (!Prefs.hasProAccess(c)) {
      // buy pro
      prefScr = prefManager.createPreferenceScreen(this);
      prefScr.setTitle(R.string.menu_buy);
      prefScr.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lorvivio.android.voicereadingpro")));
          } catch (ActivityNotFoundException ex) {
            AndroidUtils.showToast(SettingActivity.this, ex.getLocalizedMessage());
          }
          return false;
        }
      });
      prefCategory.addPreference(prefScr);
    }

    // buy app
    prefScr = prefManager.createPreferenceScreen(this);
    prefScr.setTitle(R.string.preference_say_thank);
    prefScr.setSummary(R.string.preference_say_thank_summary);
    // Preference icons need Honeycomb, hence this runtime check alongside the TargetApi annotation
    // on onCreate.
    if (AndroidUtils.isHoneycomb())
      prefScr.setIcon(R.drawable.ic_pref_store);
    prefScr.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lorvivio.android.voicereading")));
        } catch (ActivityNotFoundException ex) {
          AndroidUtils.showToast(SettingActivity.this, ex.getLocalizedMessage());
        }
        return false;
      }
    });
    prefCategory.addPreference(prefScr);

    // The hierarchy is attached only after every preference has been added.
    setPreferenceScreen(root);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    // home is the action bar's up arrow, enabled above by setDisplayHomeAsUpEnabled; other items
    // go to the superclass.
    case android.R.id.home:
      // app icon in Action Bar clicked; go back
      finish();
      return true;
      
    default:
      return super.onOptionsItemSelected(item);
    }
  }
}
