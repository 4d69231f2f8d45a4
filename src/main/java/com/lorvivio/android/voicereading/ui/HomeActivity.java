/*
 * Hosts the main screen: it attaches an ItemListFragment under a fixed tag, shows a banner ad only
 * when the user lacks pro access, and drives the shared AppHelper.itemFilter from the options
 * menu. The view filter lives both in that static filter and in Prefs. The menu toggle writes to
 * both and then asks the fragment to reload, while onCreate and onResume read the value back from
 * Prefs. On the first start after an upgrade, and again whenever the settings screen returns,
 * doKiemTra runs a Play licensing check for pro builds. The hardware menu key is routed to the
 * menu_more entry once the options menu exists.
 */
package com.lorvivio.android.voicereading.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.voicereading.AppAPI;
import com.lorvivio.android.voicereading.AppHelper;
import com.lorvivio.android.voicereading.AppLCCallback;
import com.lorvivio.android.voicereading.Prefs;
import com.lorvivio.android.voicereading.R;

public class HomeActivity extends BaseActivity {
	/**
	 * Tag under which the list fragment is added, so the same instance can be found again after
	 * the activity is recreated.
	 */
	private static final String TAG_FRAGMENT = "fragment";

	protected ProgressDialog mBusy;

	private Fragment mFragment;

	private AdView mAdView;
	private Menu mMenu;

	private LicenseChecker mChecker;
	private LicenseCheckerCallback mLCCallback;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.home);
		// Loads the stored view filter before the fragment is created, because the fragment's
		// loader builds its query from AppHelper.itemFilter.
		AppHelper.itemFilter.view = Prefs.getViewFilter(this);

		FragmentManager fm = getSupportFragmentManager();

		// On a fresh start the fragment is created and added. After recreation the FragmentManager
		// has already restored it, so it is only looked up by tag and no second copy is added.
		if (savedInstanceState == null) {
			mFragment = new ItemListFragment();
			mFragment.setArguments(intentToFragmentArguments(getIntent()));
			fm.beginTransaction().add(R.id.sub_fragment_container, mFragment, TAG_FRAGMENT).commit();
		} else {
			if (mFragment == null) {
				mFragment = fm.findFragmentByTag(TAG_FRAGMENT);
			}
		}

		initViews();

		// On the first launch after an upgrade, licensing is checked again and the welcome screen
		// opens directly on the changelog.
		if (Prefs.isOnUpgrade(this)) {
			doKiemTra();
			
			Intent intent = new Intent(this, WelcomeActivity.class);
			intent.putExtra(WelcomeActivity.EXTRA_START_CHANGELOG, true);
			startActivity(intent);
		}
		
	}

	/**
	 * Acts only for pro builds. A debuggable build loses pro access outright. Otherwise a license
	 * check runs when a network is available, and its result is delivered to AppLCCallback. When
	 * offline, this method changes nothing.
	 */
	private void doKiemTra() {
		if (Prefs.isProVersion()) {
			if (AndroidUtils.isDebuggable(this)) {
				Prefs.setProVersionAccess(this, false);
			} else if (AndroidUtils.isConnected(this)) {
				// ANDROID_ID, the package name and AppAPI.SALT key the AES encryption that
				// ServerManagedPolicy applies to the license data it caches, which ties that data
				// to this device and app.
				String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				mLCCallback = new AppLCCallback(this);

				// Construct the LicenseChecker with a policy.
				mChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(AppAPI.SALT, getPackageName(), deviceId)),
						"YOUR_BASE64_PUBLIC_KEY"); // Your public licensing key.

				mChecker.checkAccess(mLCCallback);
			}
		}
	}
	
	/**
	 * Adds a smart banner to the R.id.ad container only for users without pro access. Any
	 * exception while creating, attaching or loading the ad is swallowed, so the screen still
	 * opens without it.
	 */
	private void initViews() {
		if (!Prefs.hasProAccess(this)) {
			try {
				mAdView = new AdView(this, AdSize.SMART_BANNER, "YOUR_AD_UNIT_ID");
				LinearLayout layout = (LinearLayout) findViewById(R.id.ad);
				layout.addView(mAdView);
				mAdView.loadAd(new AdRequest());
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Cycles the filter 0 (all) → 1 (unread) → 2 (starred) → 0, setting the icon and toast for the
	 * new state. Any value other than 0 or 1 is treated as starred and wraps to 0. The new value
	 * is persisted and the list reloaded.
	 */
	private void toggleView(MenuItem pItem) {
		if (AppHelper.itemFilter.view == 0) { // show all
			pItem.setIcon(R.drawable.ic_menu_read);
			AndroidUtils.showToast(this, getText(R.string.view_unread_only));
			AppHelper.itemFilter.view = 1;
		} else if (AppHelper.itemFilter.view == 1) { // show unread
			pItem.setIcon(R.drawable.ic_menu_starred);
			AndroidUtils.showToast(this, getText(R.string.view_starred));
			AppHelper.itemFilter.view = 2;
		} else { // show starred
			pItem.setIcon(R.drawable.ic_menu_unread);
			AndroidUtils.showToast(this, getText(R.string.view_show_all));
			AppHelper.itemFilter.view = 0;
		}
		Prefs.setViewFilter(this, AppHelper.itemFilter.view);
		refresh();
	}

	/**
	 * Picks the same icon per filter value that toggleView sets, so the button matches the current
	 * state each time the menu is prepared.
	 */
	private void refreshViewButton(MenuItem pItem) {
		if (AppHelper.itemFilter.view == 0) {
			pItem.setIcon(R.drawable.ic_menu_unread);
		} else if (AppHelper.itemFilter.view == 1) {
			pItem.setIcon(R.drawable.ic_menu_read);
		} else {
			pItem.setIcon(R.drawable.ic_menu_starred);
		}
	}
	
	/**
	 * Reloads only when the held fragment is an ItemListFragment; a null fragment is skipped.
	 */
	private void refresh() {
		if (mFragment instanceof ItemListFragment) {
			((ItemListFragment) mFragment).refresh();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.home, menu);
		// Kept so onKeyUp can open the menu_more entry from the hardware menu key.
		mMenu = menu;
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Context c = getApplicationContext();
		MenuItem item = menu.findItem(R.id.menu_view);
		refreshViewButton(item);
		
		// The buy entry is hidden once pro access is granted and shown otherwise.
		item = menu.findItem(R.id.menu_buy);
		if (Prefs.hasProAccess(c)) {
			item.setVisible(false);
		} else {
			item.setVisible(true);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem pItem) {
		switch (pItem.getItemId()) {
		case R.id.menu_view: {
			toggleView(pItem);
			break;
		}
		case R.id.menu_new: {
			Intent intent = new Intent(this, NewItemActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.menu_buy: {
			// Opens the store page of the pro package.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lorvivio.android.voicereadingpro"));
			startActivity(intent);
			return true;
		}
		case R.id.menu_about: {
			Intent intent = new Intent(this, WelcomeActivity.class);
			startActivity(intent);
			return true;
		}
		case R.id.menu_feedback: {
			onShowDialog(1);
			return true;
		}
		case R.id.menu_clear_cache: {
			Intent intent = new Intent(this, ClearCacheActivity.class);
			startActivityForResult(intent, 1);
			return true;
		}
		case R.id.menu_theme: {
			onShowDialog(2);
			return true;
		}
		case R.id.menu_settings: {
			Intent intent = new Intent(this, SettingActivity.class);
			// Request code 2 makes onActivityResult rerun doKiemTra when the settings screen
			// closes, whatever the result code.
			startActivityForResult(intent, 2);
			return true;
		}
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key's down event is consumed so that only onKeyUp acts on that key.
		if (keyCode == KeyEvent.KEYCODE_MENU)
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Triggers the menu_more item as if it were tapped. Before onCreateOptionsMenu has run,
		// mMenu is null and the key falls back to default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU && mMenu != null) {
			return mMenu.performIdentifierAction(R.id.menu_more, 0);
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Id 1 shows the feedback choices and id 2 the theme choices. The tapped index is passed on
	 * unchanged: either to AppHelper.doFeedback, or stored as the theme before
	 * AppHelper.changeToTheme applies it.
	 */
	private void onShowDialog(int id) {
		switch (id) {
		case 1: { // feedback
			CharSequence[] items = getResources().getStringArray(R.array.feedback_labels);
			new AlertDialog.Builder(this).setTitle(getText(R.string.txt_feedback)).setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					AppHelper.doFeedback(HomeActivity.this, item);
				}
			}).create().show();
			break;
		}
		case 2: { // theme
			CharSequence[] items = getResources().getStringArray(R.array.application_theme_labels);
			new AlertDialog.Builder(this).setTitle(getText(R.string.menu_theme)).setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					Prefs.setApplicationTheme(HomeActivity.this, item);
					AppHelper.changeToTheme(HomeActivity.this);
				}
			}).create().show();
			break;
		}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch (requestCode) {
	    case 2:
	        doKiemTra();
	        break;
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Context c = getApplicationContext();
		// Rereads the stored filter so the shared static filter matches Prefs each time the screen
		// comes back.
		AppHelper.itemFilter.view = Prefs.getViewFilter(c);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)	
	@Override
	public void onDestroy() {		
		super.onDestroy();		
		// Releases the ad view if one was created and drops the progress dialog reference.
		destroyViews();
	}

	private void destroyViews() {
		if (mAdView != null) {
			mAdView.destroy();
		}

		mBusy = null;
	}
}
