/*
 * Base preference activity that applies the stored language before the framework's onCreate and
 * then runs ActivityHelper's creation step; unlike the other bases it never sets a theme.
 */
package com.lorvivio.android.voicereading.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.lorvivio.android.voicereading.AppHelper;
import com.lorvivio.android.voicereading.Prefs;
import com.lorvivio.android.voicereading.util.ActivityHelper;

public class AbstractPreferenceActivity extends SherlockPreferenceActivity {
	final ActivityHelper mActivityHelper = ActivityHelper.createInstance(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppHelper.setLanguage(this, Prefs.getApplicationLanguage(this));
		super.onCreate(savedInstanceState);
		mActivityHelper.onCreate(savedInstanceState);
	}
}
