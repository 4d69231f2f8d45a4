/*
 * Downloads one page with the Apache HTTP client as soon as it is constructed, keeping the decoded
 * text, the requested URL and the last redirect target in public fields. Later calls scrape that
 * text with regular expressions for the title, feed links and shortcut icon. Relative hrefs go
 * through getLink, which resolves them against getCurrentUrl, and that method prefers the redirect
 * target. getTitle overwrites the stored text with a whitespace-collapsed copy, so scans made
 * after it see that form.
 */
package com.lorvivio.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

public class Http {

	public static final String	UA_DESKTOP	= "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/534.24 (KHTML, like Gecko) Chrome/11.0.696.34 Safari/534.24";

	public static final String	UA_IPHONE	= "Mozilla/5.0 (iPhone; U; CPU iPhone OS 3_0 like Mac OS X; en-us) AppleWebKit/528.18 (KHTML, like Gecko) Version/4.0 Mobile/7A341 Safari/528.16";

	public static final String	UA_IPAD		= "Mozilla/5.0(iPad; U; CPU iPhone OS 3_2 like Mac OS X; en-us) AppleWebKit/531.21.10 (KHTML, like Gecko) Version/4.0.4 Mobile/7B314 Safari/531.21.10";

	public static final String	UA_ANDROID	= "Mozilla/5.0 (Linux; U; Android 4.0.2; en-us; Galaxy Nexus Build/ICL53F) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";

	/**
	 * Charset used for decoding; only when it is null does downloadHtml take it from the response
	 * entity.
	 */
	public String				mCharSet	= null;

	public boolean				mUseUaDesktop	= false;
	public String				mHtml		= "";
	public URL					mUrl;
	/**
	 * Last location followed during the request, or null when no redirect happened.
	 */
	public URL					mRedirectUrl;

	public Http(String url) throws IOException {
		this(url, "UTF-8");
	}

	public Http(String url, String charSet) throws IOException {
		this(url, charSet, false);
	}

	/**
	 * mRedirectUrl is cleared before the download, so getCurrentUrl falls back to mUrl unless this
	 * request redirects.
	 */
	public Http(String url, String charSet, boolean useUaDesktop) throws IOException {
		mRedirectUrl = null;
		mUrl = new URL(url);
		mCharSet = charSet;
		mUseUaDesktop = useUaDesktop;
		
		downloadHtml();
	}

	public void downloadHtml() throws IOException {
		HttpGet method = new HttpGet(mUrl.toString());
		method.setHeader("Accept-Encoding", "gzip, deflate");

		DefaultHttpClient httpClient = HttpUtils.createHttpClient(mUseUaDesktop ? UA_DESKTOP : UA_IPHONE, true);
		// remember the final location after redirects
		httpClient.setRedirectHandler(new DefaultRedirectHandler() {
			@Override
			public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
				// Each redirect hop overwrites mRedirectUrl, so after a chain it holds the final
				// location; a URI that cannot become a URL keeps the previous value.
				URI u = super.getLocationURI(response, context);
				try {
					mRedirectUrl = u.toURL();
				}
				catch (MalformedURLException e) {}

				return u;
			}
		});

		HttpResponse res = httpClient.execute(method);

		int resStatus = res.getStatusLine().getStatusCode();
		// Any status of 400 or above aborts with an IOException; below that the body is read
		// whatever the exact code.
		if (resStatus >= HttpStatus.SC_BAD_REQUEST) throw new IOException("SC_BAD_REQUEST: " + resStatus);

		HttpEntity entity = res.getEntity();
		// With no entity, or a non-text content type, mHtml keeps its previous value, an empty
		// string after a first download.
		if (entity != null) {
			String type = HttpUtils.getHeaderValue(entity.getContentType());
			// some pages send no content type header
			if (type == null || type.startsWith("text/") || type.startsWith("application/xhtml")) {
				// html: <META HTTP-EQUIV="Content-Type" CONTENT="text/html; charset=windows-1252" >
				if (mCharSet == null) mCharSet = HttpUtils.getCharSet(entity);

				InputStream content = null;
				String encoding = HttpUtils.getHeaderValue(entity.getContentEncoding());
				// The decoder matches the Content-Encoding the server chose from the gzip and
				// deflate offered in Accept-Encoding; any other value is read undecoded.
				if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
					content = new GZIPInputStream(entity.getContent());
				}
				else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
					// HTTP's deflate is zlib-wrapped, as a default Inflater expects.
					content = new InflaterInputStream(entity.getContent(), new Inflater());
				}
				else
					content = entity.getContent();

				try {
					mHtml = Utils.convertStreamToString(content, mCharSet);
				} finally {
					if (content != null) content.close();
				}
			}
		}
	}

	public String getHtml() {
		return mHtml;
	}

	public URL getCurrentUrl() {
		if (mRedirectUrl != null)
			return mRedirectUrl;
		else
			return mUrl;
	}

	public String getTitle() {
		// Newlines must go first because the title pattern has no DOTALL flag, so a title split
		// over lines would otherwise not match.
		mHtml = removeWhitespaces(mHtml);

		String profileName = "";

		Pattern pName = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE);
		Matcher mName = pName.matcher(mHtml);

		// Only the first title element counts; with none the result is an empty string.
		if (mName.find()) profileName = mName.group(1).trim();

		return profileName;
	}

	public ArrayList<ListItem> getFeeds() throws IOException {
		ArrayList<ListItem> feeds = new ArrayList<ListItem>();
		// name and link live outside the loop, so a feed tag lacking a title or href reuses the
		// values of the previous feed tag.
		String name = "";
		String link = "";

		// <link rel="alternate" type="type=text/html" title="HTML Page" href="rss" />
		Pattern pName = Pattern.compile("<link(.*?)>", Pattern.CASE_INSENSITIVE);
		Matcher mName = pName.matcher(mHtml);
		while (mName.find()) {
			String tag = mName.group(1).trim();

			// A plain substring test on the whole tag text, so the type may appear in any
			// attribute.
			if (tag.contains("application/atom") || tag.contains("application/rss")) {

				// <link rel="alternate" type="application/atom+xml" title="Example feed" href="http://www.example.com/feed"/>

				Matcher mAttr = Pattern.compile("title=\"(.*?)\"", Pattern.CASE_INSENSITIVE).matcher(tag);
				if (mAttr.find()) name = mAttr.group(1).trim();

				mAttr = Pattern.compile("href=\"(.*?)\"", Pattern.CASE_INSENSITIVE).matcher(tag);
				if (mAttr.find()) link = mAttr.group(1).trim();

				// Relative hrefs resolve against the page's URL after redirects.
				feeds.add(new ListItem(name, getLink(link).toString()));
			}
		}

		return feeds;
	}

	public String getFavIcon() throws IOException {
		String link = "";

		Pattern pName = Pattern.compile("<link(.*?)>", Pattern.CASE_INSENSITIVE);
		Matcher mName = pName.matcher(mHtml);
		while (mName.find()) {
			String tag = mName.group(1).trim();

			// Only tag text containing "shortcut icon" qualifies, so a bare rel="icon" tag is not
			// picked up.
			if (tag.contains("shortcut icon")) {
				// <link rel="shortcut icon" href="http://www.example.com/favicon.ico">
				mName = Pattern.compile("href=\"(.*?)\"", Pattern.CASE_INSENSITIVE).matcher(tag);
				// mName now holds the href matcher; the break that follows keeps the outer loop
				// from calling find on it.
				if (mName.find()) link = mName.group(1).trim();

				break;
			}
		}

		// With no icon tag the link stays empty, so the result is the page's URL itself.
		link = getLink(link).toString();

		return link;
	}

	public String removeWhitespaces(String line) {
		// Example: "a\n\n  b" first becomes "a" plus four spaces plus "b", and the run of spaces
		// then collapses, giving "a b".
		line = line.replaceAll("(\n|\r|\t)", " "); // carriage return, tabs
		line = line.replaceAll("\u00A0", " "); // html space
		line = line.replaceAll("\\s{2,}", " ");
		line = line.trim();

		return line;
	}

	public URL getLink(String link) throws MalformedURLException {
		// A null link throws instead of resolving to the page itself.
		if (link == null) throw new MalformedURLException();

		URL pageUrl = getCurrentUrl();
		if (!link.equals("") && link.startsWith("?")) {
			String base = "";
			if (pageUrl.toString().indexOf("?") != -1)
				base = pageUrl.toString().substring(0, pageUrl.toString().indexOf("?"));
			else
				base = pageUrl.toString();

			link = base + link;
		}

		// Resolves relative paths against the page's URL after redirects; an absolute link is used
		// as is.
		URL u = new URL(pageUrl, link);
		return u;
	}
}
