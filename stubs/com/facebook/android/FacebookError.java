// Stand-in for the Facebook Android SDK's error (sign-in service, not served here).
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
