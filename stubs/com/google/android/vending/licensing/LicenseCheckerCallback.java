// Stand-in for the Play licensing library's callback (licence server, not served here).
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
	public static final int NOT_LICENSED = 0x0231;

	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
