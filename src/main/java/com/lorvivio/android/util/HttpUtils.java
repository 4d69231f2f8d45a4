/*
 * Builds the settings for Apache DefaultHttpClient: connect and read timeouts, a user agent and
 * whether redirects are followed. createHttpParams is package-private so that the pooled client in
 * HttpManager and any client from createHttpClient share the same settings. The header helpers
 * read a header's value and pull the charset out of an entity's content type.
 */
package com.lorvivio.android.util;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpUtils {

	/**
	 * Milliseconds, used for both the connect timeout and the socket read timeout.
	 */
	public static final int TIMEOUT = 20000;

	public static DefaultHttpClient createHttpClient(String userAgent, boolean redirecting) {
		// Each call makes a new client with its own default connection manager, separate from
		// HttpManager's pooled one.
		return new DefaultHttpClient(createHttpParams(userAgent, redirecting));
	}

	static HttpParams createHttpParams(String userAgent, boolean redirecting) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		// The socket timeout bounds each wait for data, not the whole request.
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		HttpProtocolParams.setUserAgent(params, userAgent);
		HttpClientParams.setRedirecting(params, redirecting);
		return params;
	}

	public static String getHeaderValue(Header header) {
		return header == null ? null : header.getValue();
	}

	/**
	 * The charset of the entity's content type, or null when it names none.
	 */
	public static String getCharSet(HttpEntity entity) {
		String type = getHeaderValue(entity.getContentType());
		if (type == null) return null;
		// The first match wins and case is ignored: "text/html; Charset=\"UTF-8\"" gives UTF-8;
		// the quote is optional and the value ends at white space, a semicolon or a quote.
		Matcher m = Pattern.compile("charset=\"?([^\\s;\"]+)", Pattern.CASE_INSENSITIVE).matcher(type);
		return m.find() ? m.group(1) : null;
	}
}
