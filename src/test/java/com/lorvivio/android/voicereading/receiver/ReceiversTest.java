/*
 * Sends SMS and package-replaced broadcasts to the receivers the manifest declares and checks
 * their effects: an item stored and a notification posted when the text-messages preference is on,
 * nothing when it is not set, and the stored version after this app's own upgrade. The SMS test
 * also follows the notification's Read action through StartItemActivity to the player.
 */
package com.lorvivio.android.voicereading.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lorvivio.android.voicereading.Prefs;
import com.lorvivio.android.voicereading.R;
import com.lorvivio.android.voicereading.provider.Item;
import com.lorvivio.android.voicereading.ui.StartItemActivity;
import com.lorvivio.android.voicereading.ui.TTSActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** A GSM SMS-DELIVER PDU from +15551234567 with the text in the default 7-bit alphabet. */
	private static byte[] pdu(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00); // no service centre
		out.write(0x04); // SMS-DELIVER
		out.write(11);
		out.write(0x91);
		for (int b : new int[] { 0x51, 0x55, 0x21, 0x43, 0x65, 0xF7 }) out.write(b);
		out.write(0x00); // protocol
		out.write(0x00); // 7-bit alphabet
		for (int b : new int[] { 0x62, 0x21, 0x21, 0x11, 0x00, 0x00, 0x00 }) out.write(b);
		// The GSM user-data length counts characters (septets), not the packed bytes that follow.
		out.write(text.length());
		int bits = 0, count = 0;
		for (char c : text.toCharArray()) {
			// Each character adds 7 bits above those still pending; for "Ca", 0x43 then 0x61
			// shifted by 7 give 0x30C3, so 0xC3 is written and 0x30 is kept with 6 bits pending.
			bits |= (c & 0x7F) << count;
			count += 7;
			while (count >= 8) {
				out.write(bits & 0xFF);
				bits >>= 8;
				count -= 8;
			}
		}
		// Bits left over after the last character fill one final byte.
		if (count > 0) out.write(bits & 0xFF);
		return out.toByteArray();
	}

	/** A broadcast to the receivers that the manifest registers for it, as the system sends it. */
	private void deliver(Intent intent) throws Exception {
		// queryBroadcastReceivers finds the manifest receivers for the intent's action; each is
		// created by its class name and called directly on the test thread.
		for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
		}
	}

	private void receiveSms(String text) throws Exception {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu(text) });
		deliver(sms);
	}

	@Test
	public void withTextMessagesOnAnSmsBecomesAnItemToRead() throws Exception {
		Prefs.putBoolean(app, Prefs.KEY_TEXT_MESSAGES, true);
		receiveSms("Call me back");

		Item item = Item.getItemByUid(app, "", false);
		assertEquals("Call me back", item.content);
		assertEquals("+15551234567", item.title);
		Notification notification = shadowOf(notifications).getNotification(R.id.notification_sms);
		// The notification offers two actions, Read first.
		assertEquals(2, notification.actions.length);
		assertEquals(app.getString(R.string.txt_read), notification.actions[0].title.toString());

		// Read opens the player for the item and clears the notification
		Intent read = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
		// StartItemActivity is launched with the intent saved inside the Read action's pending
		// intent, as a tap on it would.
		StartItemActivity start = Robolectric.buildActivity(StartItemActivity.class, read).setup().get();
		Intent player = shadowOf(start).getNextStartedActivity();
		assertEquals(TTSActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(item.id, player.getLongExtra("itemId", 0));
		assertNull(shadowOf(notifications).getNotification(R.id.notification_sms));
	}

	@Test
	public void withTextMessagesOffNothingIsKept() throws Exception {
		// The preference is never set here, so it keeps its default.
		receiveSms("Ignored");
		assertNull(Item.getItemByUid(app, "", false));
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void anUpgradeOfThisAppStoresItsVersion() throws Exception {
		deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.other.app")));
		// A package-replaced broadcast for another package leaves the stored version at 0.
		assertEquals(0, Prefs.getLastVerion(app));
		deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.lorvivio.android.voicereading")));
		assertEquals(1, Prefs.getLastVerion(app));
	}
}
