// Stand-in for the Play licensing library's obfuscator (licence server, not served here).
package com.google.android.vending.licensing;

public class AESObfuscator {

	/**
	 * All three are ignored here; the library builds its cipher key from them.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
