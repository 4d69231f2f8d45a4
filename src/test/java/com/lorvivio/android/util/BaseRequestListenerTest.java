/*
 * Checks that each failure callback of BaseRequestListener logs the exception's message under the
 * "Facebook" tag, in call order, even when the exception has no message.
 */
package com.lorvivio.android.util;

import static org.junit.Assert.assertEquals;

import com.facebook.android.FacebookError;
import com.facebook.android.ui.BaseRequestListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseRequestListenerTest {

	@Test
	public void everyFailureIsLoggedUnderFacebook() {
		// Only onComplete needs a body; the failure callbacks under test are inherited.
		BaseRequestListener listener = new BaseRequestListener() {
			@Override
			public void onComplete(String response, Object state) {
			}
		};
		listener.onFacebookError(new FacebookError("denied"), null);
		listener.onFileNotFoundException(new FileNotFoundException("no file"), null);
		listener.onIOException(new IOException("offline"), null);
		listener.onMalformedURLException(new MalformedURLException("bad url"), null);
		StringBuilder messages = new StringBuilder();
		// Joining the messages with ';' checks both their text and the order of the four calls.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Facebook")) messages.append(item.msg).append(';');
		assertEquals("denied;no file;offline;bad url;", messages.toString());

		// an exception without a message is still logged
		listener.onIOException(new IOException(), null);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Facebook");
		// The newest entry is the one just logged; a null message becomes the text "null".
		assertEquals("null", logs.get(logs.size() - 1).msg);
	}
}
