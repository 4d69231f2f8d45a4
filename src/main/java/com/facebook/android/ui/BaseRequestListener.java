/*
 * Supplies default handling for four asynchronous request error callbacks: each logs the
 * exception's message under the "Facebook" tag, prints its stack trace and ignores the request
 * state object.
 */
package com.facebook.android.ui;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
	@Override
	public void onFacebookError(FacebookError e, final Object state) {
		// getLocalizedMessage() is null for an exception without a message, which Log.e refuses,
		// so it is logged as the text "null".
		Log.e("Facebook", String.valueOf(e.getLocalizedMessage()));
		// The stack trace goes to standard error, separately from the single-line log entry above.
		e.printStackTrace();
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, final Object state) {
		Log.e("Facebook", String.valueOf(e.getLocalizedMessage()));
		e.printStackTrace();
	}

	/**
	 * FileNotFoundException and MalformedURLException extend IOException but arrive through their
	 * own callbacks, so overriding only this method does not cover them.
	 */
	@Override
	public void onIOException(IOException e, final Object state) {
		Log.e("Facebook", String.valueOf(e.getLocalizedMessage()));
		e.printStackTrace();
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, final Object state) {
		Log.e("Facebook", String.valueOf(e.getLocalizedMessage()));
		e.printStackTrace();
	}
}
