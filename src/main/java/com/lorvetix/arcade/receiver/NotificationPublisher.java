/*
 * Broadcast receiver that posts the notification carried in its intent, unless the app's services
 * report a connection when the broadcast arrives.
 */
package com.lorvetix.arcade.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvetix.arcade.MyApplication;

public class NotificationPublisher extends BroadcastReceiver {
	public static String notificationIdKey = "notification-id";
	public static String notificationKey = "notification";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (MyApplication.getServices().isConnected()) return;
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = intent.getParcelableExtra(NotificationPublisher.notificationKey);
		// A missing id extra falls back to 0, so such notifications replace one another.
		int id = intent.getIntExtra(notificationIdKey, 0);
		notificationManager.notify(id, notification);
	}
}
