/*
 * Tests the welcome screen and the change log screen in Robolectric. The first test builds the
 * welcome screen with the change-log flag and checks the tab specs, the selected tab, the version
 * line and the store button. The other two build ChangeLogActivity directly. They drive its
 * buttons and call its WebViewClient with promotion links, then read the started intents and
 * toasts from the shadows.
 */
package com.lorvivio.android.voicereading.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorvivio.android.util.IOUtilities;
import com.lorvivio.android.voicereading.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/**
 * The welcome screen and its change log tab. Robolectric's TabActivity starts no child
 * activities, so the test starts the change log from its tab's intent.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void theWelcomeScreenShowsItsTabsVersionAndStoreButton() {
		// With EXTRA_START_CHANGELOG true, tab2 is the current tab, as checked below.
		Intent intent = new Intent(app, WelcomeActivity.class).putExtra(WelcomeActivity.EXTRA_START_CHANGELOG, true);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
		ShadowTabHost tabs = shadowOf(welcome.getTabHost());
		// Each tab's target is read from its spec's content intent, because no child activity is
		// started.
		assertEquals(AboutActivity.class.getName(), shadowOf(tabs.getSpecByTag("tab1")).getContentAsIntent().getComponent().getClassName());
		TabHost.TabSpec changeLog = tabs.getSpecByTag("tab2");
		assertEquals(ChangeLogActivity.class.getName(), shadowOf(changeLog).getContentAsIntent().getComponent().getClassName());
		// The change log tab's indicator is a TextView that carries the change log title string.
		assertEquals(app.getString(R.string.title_change_log), ((TextView) shadowOf(changeLog).getIndicatorAsView()).getText().toString());
		assertEquals(changeLog, tabs.getCurrentTabSpec());
		Robolectric.buildActivity(AboutActivity.class).setup();
		// The version line is part of the welcome screen's own layout.
		assertEquals("version 1.0", ((TextView) welcome.findViewById(R.id.version)).getText().toString());
		welcome.findViewById(R.id.check_button).performClick();
		// The check button opens the app's store page, compared by its data string.
		assertEquals("market://details?id=com.lorvivio.android.voicereading", shadowOf(welcome).getNextStartedActivity().getDataString());
	}

	@Test
	public void theChangeLogShowsItsPageAndButtons() {
		ChangeLogActivity log = Robolectric.buildActivity(ChangeLogActivity.class).setup().get();
		WebView body = (WebView) log.findViewById(R.id.body);
		// The body loads the change log page bundled in the assets. That page carries the
		// promotion link handled in the last test.
		assertEquals("file:///android_asset/html/changelog.html", shadowOf(body).getLastLoadedUrl());
		assertTrue(IOUtilities.getAssetFile(app, "html/changelog.html").contains("twitter://promotion"));

		log.findViewById(R.id.rate).performClick();
		assertEquals("market://details?id=com.lorvivio.android.voicereading", shadowOf(log).getNextStartedActivity().getDataString());
		log.findViewById(R.id.feedback).performClick();
		// The feedback dialog's second entry, index 1, also opens the store page.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("market://details?id=com.lorvivio.android.voicereading", shadowOf(log).getNextStartedActivity().getDataString());
		log.findViewById(R.id.close).performClick();
		// Close finishes the change log screen.
		assertTrue(log.isFinishing());
	}

	@Test
	public void promotionLinksShareOrSayWhatIsMissing() {
		ChangeLogActivity log = Robolectric.buildActivity(ChangeLogActivity.class).setup().get();
		WebView body = (WebView) log.findViewById(R.id.body);
		// The client claims the promotion link by returning true. With no activity to take it, a
		// toast shows the no-activity message.
		assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "twitter://promotion"));
		assertEquals(app.getString(R.string.service_twitter_no_activity), ShadowToast.getTextOfLatestToast());

		shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "email://promotion");
		// The email link starts an intent that wraps the actual send intent under EXTRA_INTENT.
		Intent email = shadowOf(log).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("text/plain", email.getType());
		// The shared plain text ends with the app's homepage string.
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith(app.getString(R.string.app_homepage)));
	}
}
