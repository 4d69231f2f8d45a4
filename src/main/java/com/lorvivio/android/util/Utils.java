/*
 * Reads a whole InputStream into a String, with UTF-8 when no charset is given, and formats a
 * timestamp against the calendar day in the device's default time zone. Labels for today and
 * yesterday come from string resources, followed by the locale's clock format.
 */
package com.lorvivio.android.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.lorvivio.android.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class Utils {

	public static String convertStreamToString(InputStream is) throws IOException {
		return convertStreamToString(is, null);
	}

	/**
	 * Reads the whole stream; a null charset reads UTF-8.
	 */
	public static String convertStreamToString(InputStream is, String charSet) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole stream is buffered in memory before it is decoded.
		IOUtilities.copy(is, out);
		// An unknown charset name throws UnsupportedEncodingException, which is an IOException.
		return out.toString(charSet == null ? "UTF-8" : charSet);
	}

	/**
	 * "Today 14:05" and "Yesterday 09:30" by the calendar day, otherwise how long ago in days, such
	 * as "3 days ago".
	 */
	public static String formatTimeAgo(Context c, long time) {
		Calendar day = Calendar.getInstance();
		// Clearing the time fields leaves midnight at the start of today.
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		long startOfToday = day.getTimeInMillis();
		String clock = DateFormat.getTimeFormat(c).format(time);
		// Any time later than now also falls in this branch and shows as today.
		if (time >= startOfToday) {
			return c.getString(R.string.time_today) + " " + clock;
		} else if (time >= startOfToday - DateUtils.DAY_IN_MILLIS) {
			return c.getString(R.string.time_yesterday) + " " + clock;
		}
		// With DAY_IN_MILLIS as the smallest unit the span is given in whole days.
		return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
	}
}
