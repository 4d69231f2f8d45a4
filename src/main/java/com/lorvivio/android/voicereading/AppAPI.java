package com.lorvivio.android.voicereading;

/**
 * Constants only; the class has no state or methods of its own.
 */
public class AppAPI {
	/**
	 * Salt of the licence obfuscator.
	 */
	public static final byte[] SALT = new byte[] {
		-46, 65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89
	};
}
