/*
 * Turns an incoming text message into a stored reading item, then posts a notification offering to
 * read it or clear it, but only when text-message monitoring is on in preferences. The message
 * parts are joined into one body and inserted through Item.insertItem. The row id from the
 * returned URI goes into the start intent so StartItemActivity receives the new item.
 */
package com.lorvivio.android.voicereading.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.lorvivio.android.voicereading.Prefs;
import com.lorvivio.android.voicereading.R;
import com.lorvivio.android.voicereading.provider.Item;
import com.lorvivio.android.voicereading.ui.StartItemActivity;

public class SMSReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Prefs.isTextMessagesMonitor(context))
			return;
		// Retrieves a map of extended data from the intent.
		String title = null;
		String content = "";
		Bundle bundle = intent.getExtras();
		// A long message arrives as several PDUs; the title comes from the first part with a
		// non-empty sender, and the bodies are joined in order, e.g. parts "Hel" and "lo" give
		// "Hello".
		Object[] messages = (Object[]) bundle.get("pdus");
		SmsMessage[] smsMessage = new SmsMessage[messages.length];
		for (int n = 0; n < messages.length; n++) {
			smsMessage[n] = SmsMessage.createFromPdu((byte[]) messages[n]);
			if (TextUtils.isEmpty(title))
				title = smsMessage[n].getDisplayOriginatingAddress();
			content += smsMessage[n].getDisplayMessageBody();
		}

		// empty message
		if (TextUtils.isEmpty(content))
			return;

		Item item = new Item();
		item.title = title;
		item.content = content;
		item.updatedTime = System.currentTimeMillis();
		Uri r = Item.insertItem(context, item);
		if (r == null)
			return;

		// The last path segment of the insert URI is read as the numeric item id; a non-numeric
		// segment would throw NumberFormatException here.
		int itemId = Integer.parseInt(r.getLastPathSegment());

		// notify info
		int icon = R.drawable.icon;
		long when = System.currentTimeMillis();

		// separate request code so the close intent keeps its own extras
		Intent notificationCloseIntent = new Intent(context, StartItemActivity.class);
		notificationCloseIntent.putExtra("itemId", 0);
		PendingIntent pendingNotificationCloseIntent = PendingIntent
				.getActivity(context, 1, notificationCloseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent notificationStartIntent = new Intent(context, StartItemActivity.class);
		notificationStartIntent.putExtra("itemId", itemId);
		PendingIntent pendingNotificationStartIntent = PendingIntent.getActivity(context, 0, notificationStartIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		// Auto-cancel is off, so tapping the body opens the item while the notification stays
		// until cleared; the same start intent also backs the read action.
		builder.setContentTitle(title).setContentText(content).setTicker(content).setSmallIcon(icon).setWhen(when)
				.setAutoCancel(false).setContentIntent(pendingNotificationStartIntent);
		builder.addAction(R.drawable.ic_notify_play, context.getText(R.string.txt_read), pendingNotificationStartIntent);
		builder.addAction(R.drawable.ic_notify_clear, context.getText(R.string.txt_clear), pendingNotificationCloseIntent);

		NotificationManager nman = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed notification id means each new message replaces the previous notification
		// instead of adding another.
		nman.notify(R.id.notification_sms, builder.build());

	}
}
