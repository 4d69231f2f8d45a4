/*
 * Base list activity that applies the stored language, and optionally the theme, before the
 * framework's onCreate, then runs ActivityHelper's creation step.
 */
package com.lorvivio.android.voicereading.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockListActivity;
import com.lorvivio.android.voicereading.AppHelper;
import com.lorvivio.android.voicereading.Prefs;
import com.lorvivio.android.voicereading.util.ActivityHelper;

public class AbstractListActivity extends SherlockListActivity {
	final ActivityHelper mActivityHelper = ActivityHelper.createInstance(this);

	/**
	 * Subclasses call this two-argument form; the theme is set only when hasOptionsMenu is true,
	 * ahead of super.onCreate.
	 */
	public void onCreate(Bundle savedInstanceState, boolean hasOptionsMenu) {
		if (hasOptionsMenu) {
			AppHelper.onActivityCreateSetTheme(this);
		}
		AppHelper.setLanguage(this, Prefs.getApplicationLanguage(this));
		super.onCreate(savedInstanceState);
		mActivityHelper.onCreate(savedInstanceState);
	}
}
