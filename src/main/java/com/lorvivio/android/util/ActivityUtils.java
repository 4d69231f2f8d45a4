/*
 * Static helpers that hand work to other installed apps through intents: checking that a package
 * is installed, opening a store listing, sharing text through a chooser or straight to one app,
 * and viewing an image or a link. Most launchers catch the failure to start an activity and report
 * it as a toast through AndroidUtils instead of throwing. sendTo catches nothing, so its
 * exceptions reach the caller. The class holds no state and has only a private constructor.
 */
package com.lorvivio.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.ShareCompat;

import com.lorvivio.android.R;

import java.util.List;

public class ActivityUtils {

	/**
	 * The uri argument is passed to getPackageInfo as a package name, and NameNotFoundException is
	 * the only way the result becomes false.
	 */
	public static boolean appInstalledOrNot(Activity activity, String uri) {
		PackageManager pm = activity.getPackageManager();

		boolean appInstalled = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			appInstalled = true;
		}
		catch (PackageManager.NameNotFoundException e) {
			appInstalled = false;
		}
		return appInstalled;
	}

	public static void startMarketApp(Activity activity, String appPackage) {
		try {
			// The market: scheme is handled by whatever store app claims it; with none installed,
			// the exception's message is shown as a toast.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
		}
		catch (ActivityNotFoundException e) {
			AndroidUtils.showToast(activity, e.getLocalizedMessage());
		}
	}

	public static void sendTo(Activity activity, String subject, String text) {

		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		// The chooser lets the user pick any app that accepts plain text, titled by the
		// txt_send_to string.
		activity.startActivity(Intent.createChooser(shareIntent, activity.getText(R.string.txt_send_to)));
	}

	/**
	 * Lists every activity that accepts a plain-text ACTION_SEND and launches the first, in the
	 * order the package manager returns them, whose class name is in the fixed list below. Any
	 * exception, or no match, leaves isShared false, so the service_twitter_no_activity toast
	 * appears.
	 */
	public static void sendToTwitter(Activity activity, String status) {
		boolean isShared = false;

		try {
			String TWITTER_CLASS_NAME = "com.twitter.android.PostActivity";

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, status);
			intent.setType("text/plain");

			PackageManager pm = activity.getPackageManager();
			List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
			for (final ResolveInfo app : activityList) {
				String activityClassName = app.activityInfo.name; // ComponentClass
				if (TWITTER_CLASS_NAME.equals(activityClassName) || "com.twidroydlegacy.SendTweet".equals(activityClassName)
						|| "com.handmark.tweetcaster.ShareSelectorActivity".equals(activityClassName)
						|| "com.levelup.touiteur.appwidgets.TouiteurWidgetNewTweet".equals(activityClassName)
						|| "com.tweetdeck.compose.ComposeActivity".equals(activityClassName)
						|| "com.jv.falcon.pro.activities.TweetWriter".equals(activityClassName)) {

					// get activity info
					ActivityInfo activity2 = app.activityInfo;
					// The explicit component targets the matched activity directly, so no chooser
					// is shown, and the break below makes sure only one app receives the text.
					ComponentName componentName = new ComponentName(activity2.applicationInfo.packageName, activity2.name);

					// create the custom intent.
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					shareIntent.setComponent(componentName);
					shareIntent.putExtra(Intent.EXTRA_TEXT, status);
					activity.startActivity(shareIntent);
					isShared = true;
					break;
				}
			}
		}
		catch (Exception e) {}

		if (!isShared) {
			AndroidUtils.showToast(activity, activity.getText(R.string.service_twitter_no_activity));
		}
	}

	public static void sendToGooglePlus(Activity activity, String text) {
		boolean isShared = false;

		try {
			// setPackage limits the intent to that one package, so startActivity throws when it is
			// absent and the catch leaves isShared false for the toast.
			Intent shareIntent = ShareCompat.IntentBuilder.from(activity).setText(text).setType("text/plain").getIntent().setPackage("com.google.android.apps.plus");
			activity.startActivity(shareIntent);
			isShared = true;
		}
		catch (Exception e) {

		}

		if (!isShared) {
			AndroidUtils.showToast(activity, activity.getText(R.string.service_google_plus_no_activity));
		}
	}

	public static void viewImage(Activity activity, String uri) {
		if (activity == null) return;
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(uri), "image/*");
			activity.startActivity(intent);
		}
		catch (Exception e) {
			AndroidUtils.showToast(activity, e.getLocalizedMessage());
		}
	}

	public static void openInBrowser(Context context, String link) {
		// Accepts any Context; a null context or link does nothing, and a link that no app handles
		// shows the exception message as a toast.
		if (context == null || link == null) return;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			context.startActivity(intent);
		}
		catch (Exception e) {
			AndroidUtils.showToast(context, e.getLocalizedMessage());
		}
	}

	private ActivityUtils() {}
}
