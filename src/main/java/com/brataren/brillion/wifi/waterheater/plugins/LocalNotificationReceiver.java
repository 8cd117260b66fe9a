/*
 * Turns a broadcast with a "message" extra into a notification that shows that text and goes away
 * when tapped. The text's hash code is used as the notification id, so a second broadcast with the
 * same text replaces the notification on screen instead of adding another.
 */
package com.brataren.brillion.wifi.waterheater.plugins;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("message");

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.ic_popup_reminder)
				.setContentText(message)
				.setAutoCancel(true)
				.build();

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(message.hashCode(), notification);
	}
}
