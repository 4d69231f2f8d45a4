/*
 * Saves the app's current version code to preferences when a package-replaced broadcast names this
 * app's own package; any error during the check or the save is swallowed.
 */
package com.lorvivio.android.voicereading.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.voicereading.Prefs;

public class OnUpgradeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// someone tell apk is replaced
		try {
			String action = intent.getAction();
			Uri data = intent.getData();

			// Builds an opaque package: URI so it can be compared directly with the broadcast's
			// data URI.
			Uri thisApk = new Uri.Builder().scheme("package").encodedOpaquePart("com.lorvivio.android.voicereading").build();
			if (action.equals(Intent.ACTION_PACKAGE_REPLACED) && data.equals(thisApk)) {
				// apk updated, save new app version
				Prefs.setLastVersion(context, AndroidUtils.getVersionCode(context));
			}

		} catch (Throwable t) {

		}
	}
}
