package com.lorvivio.android.util;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlUtils {

	/**
	 * An http or https address with a host and no white space.
	 */
	public static boolean validUrl(String text) {
		// URL accepts white space, so it is refused first. (?s) lets .* cross line breaks, so a
		// newline anywhere is found.
		if (text == null || text.matches("(?s).*\\s.*")) return false;
		try {
			URL url = new URL(text);
			String protocol = url.getProtocol();
			return (protocol.equals("http") || protocol.equals("https")) && url.getHost().length() > 0;
		} catch (MalformedURLException e) {
			return false;
		}
	}
}
