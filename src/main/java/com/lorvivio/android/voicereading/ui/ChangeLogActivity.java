/*
 * Shows the bundled change log HTML in a WebView, with buttons to rate the app in the market, pick
 * a feedback option, or close. Links tapped in the page go through BodyWebViewClient, which turns
 * promotion pseudo-URLs into share actions and hands every other URL to an external viewer.
 */
package com.lorvivio.android.voicereading.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.lorvivio.android.util.ActivityUtils;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.voicereading.AppHelper;
import com.lorvivio.android.voicereading.R;

public class ChangeLogActivity extends AbstractActivity {
	private WebView bodyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing false skips the theme so only the language is set; requestWindowFeature must
		// then come before setContentView.
		super.onCreate(savedInstanceState, false);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_log);

		bodyView = (WebView) findViewById(R.id.body);
		bodyView.loadUrl("file:///android_asset/html/changelog.html");
		bodyView.setWebViewClient(new BodyWebViewClient());

		// Rate app
		Button btnRate = (Button) findViewById(R.id.rate);
		btnRate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					// A device without a market app throws ActivityNotFoundException, which is
					// shown as a toast instead of crashing.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lorvivio.android.voicereading")));
				} catch (ActivityNotFoundException e) {
					AndroidUtils.showToast(ChangeLogActivity.this, e.getLocalizedMessage());
				}
			}
		});

		// Feedback options
		Button btnEmail = (Button) findViewById(R.id.feedback);
		btnEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ChangeLogActivity.this.onShowDialog(1);
			}
		});

		// Close activity
		Button btnClose = (Button) findViewById(R.id.close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * Only id 1 is handled: it lists the feedback labels and passes the chosen index to
	 * AppHelper.doFeedback; any other id does nothing.
	 */
	private void onShowDialog(int id) {
		switch (id) {
		// Show multiple item options
		case 1:
			CharSequence[] items = getResources().getStringArray(R.array.feedback_labels);
			new AlertDialog.Builder(this).setTitle(getText(R.string.txt_feedback))
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							AppHelper.doFeedback(ChangeLogActivity.this, which);
						}
					}).create().show();
			break;
		default:
			break;
		}
	}

	// handles promotion links, opens other links externally
	private class BodyWebViewClient extends WebViewClient {
		/**
		 * Returning true for every URL keeps the WebView itself on the change log; facebook
		 * promotion links are consumed with no action at all.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Handle the special URL
			if (url.startsWith("facebook://promotion")) { // Facebook
				// 不推廣
			} else if (url.startsWith("twitter://promotion")) {
				// Twitter
				String text = getString(R.string.service_promotion);
				ActivityUtils.sendToTwitter(ChangeLogActivity.this, text);
			} else if (url.startsWith("google://promotion")) {
				// Google+
				String text = getString(R.string.service_promotion);
				ActivityUtils.sendToGooglePlus(ChangeLogActivity.this, text);
			} else if (url.startsWith("email://promotion")) {
				// Email
				Intent i = new Intent(Intent.ACTION_SEND);
				// Builds a plain-text share whose subject and body come from string resources,
				// offered through a chooser.
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.service_facebook_i_love) + " "
						+ getString(R.string.app_name));
				i.putExtra(Intent.EXTRA_TEXT, getString(R.string.service_facebook_promotion) + " "
						+ getString(R.string.app_homepage));
				startActivity(Intent.createChooser(i, getText(R.string.feedback_send)));
			} else {
				// General link
				try {
					// an error may happen when invoking non-http(s) protocol
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// A failure to start a viewer, e.g. for an unknown scheme, is ignored, so the
					// tap simply does nothing.
					startActivity(i);
				} catch (Exception e) {
				}
			}

			return true;
		}
	}
}
