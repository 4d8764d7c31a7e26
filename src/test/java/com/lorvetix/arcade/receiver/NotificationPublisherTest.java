/*
 * Checks that NotificationPublisher, reached through a broadcast, posts the Notification carried
 * in the intent under the id carried with it.
 */
package com.lorvetix.arcade.receiver;

import static com.lorvetix.arcade.TestSupport.idleFor;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lorvetix.arcade.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationPublisherTest {

    @Test
    public void postsTheIntentsNotificationUnderItsId() {
        Application app = RuntimeEnvironment.getApplication();
        // Built with a channel id, which the Notification.Builder constructor used here needs.
        Notification notification = new Notification.Builder(app, "reminders")
                .setContentTitle("Come back and play").setSmallIcon(R.drawable.appicon).build();
        // An explicit intent aimed at the receiver class, with the notification and the id 7 as
        // extras.
        app.sendBroadcast(new Intent(app, NotificationPublisher.class)
                .putExtra(NotificationPublisher.notificationKey, notification)
                .putExtra(NotificationPublisher.notificationIdKey, 7));
        // Advancing the clock lets the queued broadcast reach the receiver.
        idleFor(100);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // assertSame needs the very object that was sent, filed under id 7.
        assertSame(notification, shadowOf(manager).getNotification(7));
    }
}
