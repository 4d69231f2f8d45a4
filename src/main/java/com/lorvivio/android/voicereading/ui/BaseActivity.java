package com.lorvivio.android.voicereading.ui;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lorvivio.android.voicereading.AppHelper;
import com.lorvivio.android.voicereading.Prefs;
import com.lorvivio.android.voicereading.util.ActivityHelper;

/**
 * Base of the screens that host fragments; theme and language are applied before super.onCreate,
 * as in AbstractActivity.
 */
public class BaseActivity extends SherlockFragmentActivity {
	/**
	 * Made when the activity is constructed, so it is ready before onCreate runs.
	 */
	final ActivityHelper mActivityHelper = ActivityHelper.createInstance(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppHelper.onActivityCreateSetTheme(this);
		// Set before super.onCreate, so the fragments it restores are made in the chosen language.
		AppHelper.setLanguage(this, Prefs.getApplicationLanguage(this));
		super.onCreate(savedInstanceState);
		mActivityHelper.onCreate(savedInstanceState);
	}

	/**
	 * The intent's extras as fragment arguments, and its data under "_uri".
	 */
	public static Bundle intentToFragmentArguments(Intent intent) {
		Bundle arguments = new Bundle();
		// A null intent gives empty arguments.
		if (intent == null) return arguments;
		if (intent.getData() != null) arguments.putParcelable("_uri", intent.getData());
		// Put after the data, so an extra that is itself named "_uri" replaces it.
		if (intent.getExtras() != null) arguments.putAll(intent.getExtras());
		return arguments;
	}
}
