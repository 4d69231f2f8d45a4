package com.lorvivio.android.util;

public class HtmlUtils {

	public static String stripTags(String html) {
		return stripTags(html, false);
	}

	/**
	 * Removes scripts, styles and tags; with unescape the named entities of markup and spacing
	 * become their characters too. Numeric entities are left as they are.
	 */
	public static String stripTags(String html, boolean unescape) {
		// Scripts and styles go first with their content, or their code would remain as text once
		// only the tags are gone. \1 makes the closing tag match the opening one.
		String text = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "").replaceAll("(?s)<[^>]*>", "");
		if (unescape) {
			// &amp; comes last, so "&amp;lt;" becomes "&lt;" and not "<".
			text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
					.replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
		}
		return text;
	}

	/**
	 * Collapses every run of white space, line breaks included, into one space and trims.
	 */
	public static String stripWhitespaces(String text) {
		// Java's \s does not match the no-break space, so U+00A0 is listed too.
		return text.replaceAll("[\\s\u00A0]+", " ").trim();
	}
}
