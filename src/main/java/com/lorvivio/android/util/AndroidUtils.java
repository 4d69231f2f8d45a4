/*
 * Static helpers that read from or act on an Android Context: a short toast, error logging with
 * the stack trace, the app's version read from PackageManager, the debuggable flag, the kind of
 * active network, an API level check and dip-to-pixel conversion. Each method stands alone and
 * keeps no state.
 */
package com.lorvivio.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

public class AndroidUtils {

	public static void showToast(Context c, CharSequence text) {
		Toast.makeText(c, text, Toast.LENGTH_SHORT).show();
	}

	public static void onError(String tag, Exception e) {
		// String.valueOf turns a null message into the text "null", so the log line always has a
		// message and the stack trace is still logged with it.
		Log.e(tag, String.valueOf(e.getMessage()), e);
	}

	private static PackageInfo getPackageInfo(Context c) {
		try {
			// Flags 0 asks for no extra package details; a NameNotFoundException gives null, which
			// getVersionCode and getVersionName turn into -1 and null.
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * -1 when the package cannot be read.
	 */
	public static int getVersionCode(Context c) {
		PackageInfo info = getPackageInfo(c);
		return info == null ? -1 : info.versionCode;
	}

	/**
	 * null when the package cannot be read.
	 */
	public static String getVersionName(Context c) {
		PackageInfo info = getPackageInfo(c);
		return info == null ? null : info.versionName;
	}

	public static boolean isDebuggable(Context c) {
		// Only the FLAG_DEBUGGABLE bit is tested; the mask ignores every other flag.
		return (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean isConnected(Context c) {
		return getConnectionType(c) != 0;
	}

	/**
	 * 0 with no connection, 2 on wifi, 1 on any other network.
	 */
	public static int getConnectionType(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both end in the 0 result below.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) return 0;
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
	}

	public static boolean isHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static int dipToPixel(Context c, float dip) {
		// Rounded to the nearest pixel: 10 dip at density 1.5 gives 15, and 3 dip at density 1.33
		// gives 3.99, which becomes 4.
		return Math.round(dip * c.getResources().getDisplayMetrics().density);
	}
}
