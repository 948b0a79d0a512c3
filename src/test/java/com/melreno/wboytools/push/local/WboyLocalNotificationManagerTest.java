/*
 * Tests the manager's schedule, list, cancel, clear and reset calls. Each call is followed by
 * running the services it started, so their alarm and notification work is done before the
 * assertions. Fire times a minute ahead keep alarms pending without firing. fired() produces
 * posted and received notifications for the clear tests. The shadow alarm and notification
 * managers hold the state being checked.
 */
package com.melreno.wboytools.push.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import com.melreno.wboytools.WboyTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class WboyLocalNotificationManagerTest extends WboyTestCase {
    @Test
    public void scheduleSetsAWakeUpAlarmAtTheFireTimeAndAKnownIdReplacesIt() {
        // A minute ahead, so the service leaves the time as given instead of treating it as
        // already due.
        long fireTime = System.currentTimeMillis() + 60000;
        WboyLocalNotification notification = notification(fireTime);
        schedule(notification);

        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is wall-clock and wakes the device, and it triggers at exactly the stored fire
        // timestamp.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(fireTime, alarm.getTriggerAtMs());
        // The intent saved in the alarm's PendingIntent tells the service to display this
        // notification's ID when the alarm fires.
        Intent fire = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(WboyLocalNotificationConstants.DISPLAY_LOCAL_NOTIFICATION,
                fire.getStringExtra(WboyLocalNotificationConstants.LOCAL_NOTIFICATION_TYPE));
        assertEquals(notification.getID(), fire.getStringExtra(WboyLocalNotificationConstants.LOCAL_NOTIFICATION_ID));

        notification.setFireTimestamp(fireTime + 60000);
        // Scheduling the same ID again at fireTime + 60000 leaves one alarm at the new time and
        // one stored record. A known ID is therefore replaced, not added.
        schedule(notification);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(fireTime + 60000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(1, manager().getAllWboyLocalNotifications().length);
    }

    @Test
    public void listAndLookUp() {
        WboyLocalNotification first = notification(System.currentTimeMillis() + 60000);
        first.setTitle("first");
        schedule(first);
        // This second new notification is listed separately, so each one gets its own ID when
        // built.
        schedule(notification(System.currentTimeMillis() + 60000));

        assertEquals(2, manager().getAllWboyLocalNotifications().length);
        assertEquals("first", manager().getWboyLocalNotification(first.getID()).getTitle());
        assertNull(manager().getWboyLocalNotification("unknown"));
    }

    @Test
    public void cancelOneDeletesTheRecordAndItsAlarmAndAnUnknownIdGivesFalse() {
        WboyLocalNotification notification = notification(System.currentTimeMillis() + 60000);
        schedule(notification);

        assertTrue(manager().cancelWboyLocalNotification(notification.getID()));
        // The alarm is checked only after the started services run, since cancelling hands that
        // work to the service.
        runStartedServices();
        assertNull(manager().getWboyLocalNotification(notification.getID()));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // A second cancel of the same ID returns false and starts no service.
        assertFalse(manager().cancelWboyLocalNotification(notification.getID()));
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void cancelAllDeletesEveryRecordSoNoneComesBackAfterBoot() {
        schedule(notification(System.currentTimeMillis() + 60000));
        schedule(notification(System.currentTimeMillis() + 60000));

        manager().cancelAllWboyLocalNotifications();
        runStartedServices();
        assertEquals(0, manager().getAllWboyLocalNotifications().length);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Boot schedules nothing afterwards, which shows that the records were deleted and not
        // just their alarms.
        bootCompleted();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void clearOneRemovesThePostedNotificationAndItsReceivedRecord() throws Exception {
        WboyLocalNotification notification = fired();
        assertEquals(1, notifications.size());

        // The service removes the posted notification and its received record, which brings the
        // badge from 1 to 0.
        manager().clearWboyLocalNotification(notification.getID());
        runStartedServices();
        assertEquals(0, notifications.size());
        assertNull(db().findWboyLocalNotificationReceived(notification.getID()));
        assertEquals(0, badge());
    }

    @Test
    public void clearAllRemovesEveryReceivedNotification() throws Exception {
        fired();
        fired();
        assertEquals(2, badge());

        assertTrue(manager().clearAllWboyLocalNotification());
        runStartedServices();
        assertEquals(0, notifications.size());
        assertTrue(db().getAllWboyLocalNotificationsReceived().isEmpty());
        assertEquals(0, badge());
        // Clearing when nothing is received still returns true.
        assertTrue(manager().clearAllWboyLocalNotification());
    }

    @Test
    public void resetAllSchedulesEveryStoredNotificationAgain() {
        long fireTime = System.currentTimeMillis() + 60000;
        schedule(notification(fireTime));
        // Taking the alarm out of the shadow list leaves the stored record. Reset must then
        // schedule a new alarm at the same fireTime.
        alarms.getNextScheduledAlarm();

        manager().resetAllWboyLocalNotifications();
        runStartedServices();
        assertEquals(fireTime, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }
}
