package com.lorvivio.android.voicereading.util;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;

/**
 * What every screen of the app does on creation.
 */
public class ActivityHelper {
	private final Activity mActivity;

	private ActivityHelper(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Returns a new helper each time; nothing is shared between activities.
	 */
	public static ActivityHelper createInstance(Activity activity) {
		return new ActivityHelper(activity);
	}

	/**
	 * The volume keys set the volume of the speech, which plays on the music stream.
	 */
	public void onCreate(Bundle savedInstanceState) {
		// Without this, the volume keys on a silent screen change the ringer volume instead.
		mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
}
