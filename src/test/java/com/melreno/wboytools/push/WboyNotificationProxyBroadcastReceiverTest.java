/*
 * Drives the receiver that handles taps and dismissals of posted notifications, and
 * BOOT_COMPLETED, through the PendingIntents attached to each posted notification. Checks that a
 * tap or a dismiss forgets only that notification's received record and lowers the badge. Only a
 * tap starts the launcher activity. Boot schedules stored notifications again and clears
 * everything received.
 */
package com.melreno.wboytools.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.melreno.wboytools.WboyTestCase;
import com.melreno.wboytools.push.local.WboyLocalNotification;

import org.junit.Test;

public class WboyNotificationProxyBroadcastReceiverTest extends WboyTestCase {
    private void send(PendingIntent intent) throws Exception {
        // send() only queues the broadcast. Idling the main looper delivers it to the receiver
        // before the assertions run.
        intent.send();
        shadowOf(context.getMainLooper()).idle();
    }

    @Test
    public void bootSchedulesAgainAndClearsTheReceived() throws Exception {
        long fireTime = soon();
        WboyLocalNotification notification = notification(fireTime);
        notification.setRepeatForever(true);
        notification.setRepeatingUnit(WboyLocalNotification.REPEATING_UNIT_MINUTE);
        schedule(notification);
        fireNextAlarm();
        assertEquals(1, badge());
        // getNextScheduledAlarm removes the alarm that already fired, so any alarm seen after boot
        // was scheduled by the boot path.
        alarms.getNextScheduledAlarm();

        bootCompleted();
        // The minute repeat puts the next fire one unit past the first: fireTime + 60000.
        assertEquals(fireTime + 60000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertTrue(db().getAllWboyLocalNotificationsReceived().isEmpty());
        assertEquals(0, badge());
    }

    @Test
    public void tapOpensTheGame() throws Exception {
        WboyLocalNotification notification = fired();
        WboyLocalNotification other = fired();
        // Posted notifications are keyed by the hash code of the notification's ID string.
        Notification posted = notifications.getNotification(notification.getID().hashCode());
        for (WboyLocalNotification each : new WboyLocalNotification[]{notification, other})
            assertEquals(1, shadowOf(notifications.getNotification(each.getID().hashCode()).contentIntent)
                    .getSavedIntent().getIntExtra("TYPE", 0));

        send(posted.contentIntent);
        assertNull(db().findWboyLocalNotificationReceived(notification.getID()));
        assertEquals(other.getID(), db().findWboyLocalNotificationReceived(other.getID()).getID());
        // The badge drops from 2 to 1 because only the tapped notification's received record is
        // removed.
        assertEquals(1, badge());
        assertEquals(LAUNCHER, shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dismissForgetsTheReceivedAndOpensNothing() throws Exception {
        WboyLocalNotification notification = fired();
        Notification posted = notifications.getNotification(notification.getID().hashCode());
        // The delete intent carries TYPE 2, the dismiss form.
        assertEquals(2, shadowOf(posted.deleteIntent).getSavedIntent().getIntExtra("TYPE", 0));

        send(posted.deleteIntent);
        assertNull(db().findWboyLocalNotificationReceived(notification.getID()));
        assertEquals(0, badge());
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void aMissingTypeCountsAsATap() {
        new WboyNotificationProxyBroadcastReceiver().onReceive(context,
                new Intent().putExtra(WboyNotificationProxyBroadcastReceiver.EXTRA_ID, "unknown"));
        assertEquals(LAUNCHER, shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }
}
