/*
 * Tests what the service does when an alarm fires. It posts the notification, records it as
 * received, raises the badge, and either schedules the next repeat or deletes the record once none
 * is left. nextFire schedules repeat-forever notifications whose fire time is already past and
 * reads back the alarm. This shows how far each unit and interval steps the time.
 */
package com.melreno.wboytools.push.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.drawable.Icon;

import com.melreno.wboytools.R;
import com.melreno.wboytools.WboyTestCase;
import com.melreno.wboytools.push.WboyNotificationProxyBroadcastReceiver;

import org.junit.Test;

import java.util.Calendar;

public class WboyLocalNotificationServiceTest extends WboyTestCase {
    @Test
    public void fireShowsRecordsAndRepeatsUntilNoRepeatIsLeft() throws Exception {
        long fireTime = soon();
        WboyLocalNotification notification = notification(fireTime);
        notification.setTicker("ticker");
        notification.setTitle("title");
        notification.setMessage("message");
        // One repeat 300 ms after the first fire: alarms at fireTime, then at fireTime + 300.
        notification.setRepeatingUnit(WboyLocalNotification.REPEATING_UNIT_MILLISECOND);
        notification.setRepeatingInterval(300);
        notification.setRepeatingNum(1);
        String id = notification.getID();
        schedule(notification);
        fireNextAlarm();

        Notification posted = notifications.getNotification(id.hashCode());
        assertEquals("ticker", posted.tickerText.toString());
        assertEquals("title", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("message", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_wboy_notification, posted.getSmallIcon().getResId());
        // The large icon is a bitmap 48 px wide, and the small icon is the library's drawable.
        assertEquals(48, ((Icon) posted.getLargeIcon()).getBitmap().getWidth());
        assertEquals(WboyNotificationProxyBroadcastReceiver.class.getName(),
                shadowOf(posted.deleteIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(fireTime, db().findWboyLocalNotificationReceived(id).getFireTimestamp());
        assertEquals(1, badge());
        // After the first fire, the one remaining repeat is scheduled at fireTime + 300.
        assertEquals(fireTime + 300, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        fireNextAlarm();
        // The second fire replaces the received row under the same ID, so the table holds one row
        // and the badge stays at 1 instead of rising to 2.
        assertEquals(fireTime + 300, db().findWboyLocalNotificationReceived(id).getFireTimestamp());
        assertEquals(1, db().getAllWboyLocalNotificationsReceived().size());
        assertEquals(1, badge());
        // With no repeat left, the scheduled record is deleted and no alarm remains.
        assertNull(db().findWboyLocalNotification(id));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aRepeatForeverAdvancesAPastFireTimeByItsUnit() {
        long past = System.currentTimeMillis() - 1000;
        // The fire time is one second past, so scheduling steps it once by interval times unit.
        // For a 2-second interval that is past + 2000, about one second ahead of now.
        assertEquals(past + 24L * 3600 * 1000, nextFire(past, WboyLocalNotification.REPEATING_UNIT_DAY, 1));
        assertEquals(past + 3600L * 1000, nextFire(past, WboyLocalNotification.REPEATING_UNIT_HOUR, 1));
        assertEquals(past + 60L * 1000, nextFire(past, WboyLocalNotification.REPEATING_UNIT_MINUTE, 1));
        assertEquals(past + 2000, nextFire(past, WboyLocalNotification.REPEATING_UNIT_SECOND, 2));

        // Year and month steps keep the date and time of day to the second.
        Calendar expected = Calendar.getInstance();
        expected.setTimeInMillis(past);
        expected.add(Calendar.YEAR, 1);
        assertEquals(expected.getTimeInMillis() / 1000, nextFire(past, WboyLocalNotification.REPEATING_UNIT_YEAR, 1) / 1000);

        Calendar december = Calendar.getInstance();
        // Calendar.set leaves the current milliseconds in place, which is why the results are
        // compared in whole seconds. Starting at 15 December last year at 10:00, the expected time
        // adds 5 months at a time until it is at least a minute ahead. The steps go 15 May, then
        // 15 October, and so on.
        december.set(december.get(Calendar.YEAR) - 1, Calendar.DECEMBER, 15, 10, 0, 0);
        expected.setTimeInMillis(december.getTimeInMillis());
        while (expected.getTimeInMillis() < System.currentTimeMillis() + 60000)
            expected.add(Calendar.MONTH, 5);
        assertEquals(expected.getTimeInMillis() / 1000,
                nextFire(december.getTimeInMillis(), WboyLocalNotification.REPEATING_UNIT_MONTH, 5) / 1000);
    }

    /**
     * Returns the trigger time of the alarm scheduled for a repeat-forever notification.
     * getNextScheduledAlarm also removes that alarm, so each call reads only its own.
     */
    private long nextFire(long fireTimestamp, int unit, int interval) {
        WboyLocalNotification notification = notification(fireTimestamp);
        notification.setRepeatForever(true);
        notification.setRepeatingUnit(unit);
        notification.setRepeatingInterval(interval);
        schedule(notification);
        return alarms.getNextScheduledAlarm().getTriggerAtMs();
    }
}
