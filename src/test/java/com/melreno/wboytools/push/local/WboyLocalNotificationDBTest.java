/*
 * Exercises the database singleton's two tables, one for scheduled notifications and one for
 * received ones, through the same add, find, list, update and delete calls. Checks that every
 * field survives a round trip. The two tables treat a repeated ID differently: the scheduled table
 * refuses it and the received table replaces the row. An empty ID makes each call fail before any
 * row is touched.
 */
package com.melreno.wboytools.push.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.melreno.wboytools.WboyTestCase;

import org.junit.Test;

public class WboyLocalNotificationDBTest extends WboyTestCase {
    @Test
    public void aNotificationIsWrittenToARowAndReadBack() {
        // 1234567890123 is beyond int range, so reading it back unchanged shows the fire time is
        // kept as a full long.
        WboyLocalNotification notification = notification(1234567890123L);
        notification.setTicker("ticker");
        notification.setTitle("title");
        notification.setMessage("message");
        notification.setRepeatForever(true);
        notification.setRepeatingNum(3);
        notification.setRepeatingInterval(2);
        notification.setRepeatingUnit(WboyLocalNotification.REPEATING_UNIT_MONTH);
        notification.setUserInfo("info");
        assertTrue(db().addLocalNotification(notification));

        WboyLocalNotification read = db().findWboyLocalNotification(notification.getID());
        assertEquals(notification.getID(), read.getID());
        assertEquals("ticker", read.getTicker());
        assertEquals("title", read.getTitle());
        assertEquals("message", read.getMessage());
        assertEquals(1234567890123L, read.getFireTimestamp());
        assertTrue(read.getRepeatForever());
        assertEquals(3, read.getRepeatingNum());
        assertEquals(2, read.getRepeatingInterval());
        assertEquals(WboyLocalNotification.REPEATING_UNIT_MONTH, read.getRepeatingUnit());
        assertEquals("info", read.getUserInfo());
        // A second add with an ID already in the scheduled table returns false.
        assertFalse(db().addLocalNotification(notification));
    }

    @Test
    public void bothTablesAddFindListUpdateAndDelete() {
        WboyLocalNotification first = notification(1000);
        WboyLocalNotification second = notification(2000);
        db().addLocalNotification(first);
        db().addLocalNotification(second);
        first.setTitle("changed");
        // Update rewrites the existing row for the same ID, and the find below reads the new
        // title.
        assertTrue(db().updateLocalNotification(first));
        assertEquals("changed", db().findWboyLocalNotification(first.getID()).getTitle());
        assertEquals(2, db().getAllWboyLocalNotifications().size());
        assertTrue(db().deleteLocalNotification(first.getID()));
        // Deleting an ID whose row is already gone returns false, so the result tells whether a
        // row was removed.
        assertFalse(db().deleteLocalNotification(first.getID()));
        db().deleteAllLocalNotifications();
        assertTrue(db().getAllWboyLocalNotifications().isEmpty());

        // Adding first to the received table works even after its scheduled row was deleted,
        // because the tables are separate.
        assertTrue(db().addLocalNotificationReceived(first));
        first.setTitle("again");
        // Unlike the scheduled table, a second add with the same ID succeeds and replaces the row.
        // Find then returns the title "again", and the list counts the ID once.
        assertTrue(db().addLocalNotificationReceived(first));
        assertEquals("again", db().findWboyLocalNotificationReceived(first.getID()).getTitle());
        db().addLocalNotificationReceived(second);
        second.setTitle("updated");
        assertTrue(db().updateLocalNotificationReceived(second));
        assertEquals("updated", db().findWboyLocalNotificationReceived(second.getID()).getTitle());
        // Two rows: first, replaced once, and second.
        assertEquals(2, db().getAllWboyLocalNotificationsReceived().size());
        assertTrue(db().deleteLocalNotificationReceived(first.getID()));
        assertFalse(db().deleteLocalNotificationReceived(first.getID()));
        db().deleteAllLocalNotificationReceived();
        assertTrue(db().getAllWboyLocalNotificationsReceived().isEmpty());
    }

    @Test
    public void anEmptyIdIsRefusedBeforeTheDatabase() {
        // Built from a null cursor, the notification has an ID that each call below treats as
        // empty. Adds and updates return false, and finds return null.
        WboyLocalNotification empty = new WboyLocalNotification((Cursor) null);
        assertFalse(db().addLocalNotification(empty));
        assertFalse(db().addLocalNotificationReceived(empty));
        assertFalse(db().updateLocalNotification(empty));
        assertFalse(db().updateLocalNotificationReceived(empty));
        // Delete and find take the ID string itself, so "" is refused the same way.
        assertFalse(db().deleteLocalNotification(""));
        assertFalse(db().deleteLocalNotificationReceived(""));
        assertNull(db().findWboyLocalNotification(""));
        assertNull(db().findWboyLocalNotificationReceived(""));
    }
}
