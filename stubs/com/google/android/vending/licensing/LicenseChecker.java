// Stand-in for the Play licensing library's checker (licence server, not served here): it always
// refuses, so no licence is ever granted.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

	/**
	 * Key is never parsed here, unlike the library's.
	 */
	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(LicenseCheckerCallback.NOT_LICENSED);
	}
}
