/*
 * Checks the intents that ActivityUtils builds for sharing, the store, the browser and images,
 * under Robolectric with the about screen as host activity. Each test calls a helper, then reads
 * back what the activity started, or the toast shown when nothing could take the intent.
 */
package com.lorvivio.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import com.lorvivio.android.R;
import com.lorvivio.android.voicereading.ui.AboutActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityUtilsTest {
	private Activity activity;

	@Before
	public void activity() {
		// setup() drives the activity through creation to resumed, so the helpers get a live
		// activity to start intents from.
		activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
	}

	private Intent started() {
		// Each call takes the next intent off the shadow's queue of started intents, so calls must
		// follow the order in which the helpers ran.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void sharingGoesThroughTheChooser() {
		ActivityUtils.sendTo(activity, "Subject", "Text");
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the share intent itself under EXTRA_INTENT; its type and subject are
		// what the helper set.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertEquals("Subject", share.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void twitterGetsTheTextWhenATwitterAppIsThere() {
		ResolveInfo twitter = new ResolveInfo();
		twitter.activityInfo = new ActivityInfo();
		twitter.activityInfo.name = "com.twitter.android.PostActivity";
		twitter.activityInfo.packageName = "com.twitter.android";
		twitter.activityInfo.applicationInfo = new ApplicationInfo();
		twitter.activityInfo.applicationInfo.packageName = "com.twitter.android";
		// Registering a resolve info for a plain-text send intent makes the package manager report
		// an app that takes it, so the helper addresses that activity's component directly.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);

		ActivityUtils.sendToTwitter(activity, "Listen");
		Intent post = started();
		assertEquals("com.twitter.android.PostActivity", post.getComponent().getClassName());
		assertEquals("Listen", post.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aMissingAppIsToldInAToast() {
		// With activity checks on, an intent that nothing resolves cannot start, and the helpers
		// answer with a toast rather than throwing; the count of 2 shows the browser helper does
		// the same.
		shadowOf(activity.getApplication()).checkActivities(true);
		ActivityUtils.sendToGooglePlus(activity, "Listen");
		assertEquals(activity.getString(R.string.service_google_plus_no_activity), ShadowToast.getTextOfLatestToast());
		ActivityUtils.openInBrowser(activity, "http://localhost/");
		assertTrue(ShadowToast.shownToastCount() == 2);
	}

	@Test
	public void marketBrowserAndImageIntents() {
		ActivityUtils.startMarketApp(activity, "com.example");
		assertEquals("market://details?id=com.example", started().getDataString());
		ActivityUtils.openInBrowser(activity, "http://localhost/a");
		assertEquals(Intent.ACTION_VIEW, started().getAction());
		ActivityUtils.viewImage(activity, "file:///sdcard/a.png");
		assertEquals("image/*", started().getType());
		// The test's own package is installed, while a made-up one is not.
		assertTrue(ActivityUtils.appInstalledOrNot(activity, activity.getPackageName()));
		assertFalse(ActivityUtils.appInstalledOrNot(activity, "com.example.missing"));
	}
}
