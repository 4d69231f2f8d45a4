package com.lorvivio.android.voicereading.ui;

import android.os.Bundle;

import com.lorvivio.android.voicereading.R;

/**
 * The About tab of the welcome screen: the app's name and what it does.
 */
public class AboutActivity extends AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, false);
		// Only the static layout; no data is loaded.
		setContentView(R.layout.about);
	}
}
