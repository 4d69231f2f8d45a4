package com.lorvivio.android.voicereading;

import android.app.Activity;

import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * Keeps the licence server's answer as the pro access flag: allow grants it, a refusal or an
 * error takes it away.
 */
public class AppLCCallback implements LicenseCheckerCallback {
	/**
	 * Used only as the Context for Prefs.
	 */
	private final Activity mActivity;

	public AppLCCallback(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void allow(int reason) {
		// The reason is not used; any allow grants access.
		Prefs.setProVersionAccess(mActivity, true);
	}

	@Override
	public void dontAllow(int reason) {
		Prefs.setProVersionAccess(mActivity, false);
	}

	@Override
	public void applicationError(int errorCode) {
		// An error counts as a refusal, so pro access stays off until a later allow.
		Prefs.setProVersionAccess(mActivity, false);
	}
}
