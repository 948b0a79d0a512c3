/*
 * Checks that the badge count is stored, clamped to 0 through 99, and broadcast to the launcher in
 * the form the device manufacturer selects. Each check reads the newest broadcast the application
 * sent. Clearing the singleton field acts as a process restart. The next getInstance must then
 * build a new object, which restores the stored count and rebroadcasts it.
 */
package com.melreno.wboytools.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melreno.wboytools.WboyTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class WboyNotificationBadgeNumberTest extends WboyTestCase {
    /**
     * The last element of the list is the most recent broadcast. If nothing was sent, the list is
     * empty and get(-1) throws, so every caller must have triggered a broadcast first.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private void restart() {
        // The next getInstance builds a fresh object, as after a restart. Any value it reports
        // must therefore come from storage, not from the dropped instance.
        ReflectionHelpers.setStaticField(WboyNotificationBadgeNumber.class, "instance", null);
    }

    @Test
    public void setIsSavedBroadcastAndRestoredOnTheNextStart() {
        WboyNotificationBadgeNumber.getInstance(context).setBadgeNumber(5);
        Intent update = lastBroadcast();
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", update.getAction());
        assertEquals(5, update.getIntExtra("badge_count", -1));
        assertEquals(context.getPackageName(), update.getStringExtra("badge_count_package_name"));
        assertEquals(LAUNCHER, update.getStringExtra("badge_count_class_name"));

        restart();
        // With the record cleared, the broadcast read below can only come from the getInstance
        // call inside badge(). So restoring the count also resends it, here 5.
        shadowOf(context).clearBroadcastIntents();
        assertEquals(5, badge());
        assertEquals(5, lastBroadcast().getIntExtra("badge_count", -1));
    }

    @Test
    public void setClampsTo0Through99() {
        WboyNotificationBadgeNumber badge = WboyNotificationBadgeNumber.getInstance(context);
        // 150 comes back as 99, and -3 below comes back as 0, so out-of-range values are pinned to
        // the nearer end.
        badge.setBadgeNumber(150);
        assertEquals(99, badge.getBadgeNumber());
        badge.setBadgeNumber(-3);
        assertEquals(0, badge.getBadgeNumber());
    }

    @Test
    public void theManufacturerChoosesTheLaunchersForm() {
        ShadowBuild.setManufacturer("Xiaomi");
        WboyNotificationBadgeNumber.getInstance(context).setBadgeNumber(3);
        // The Xiaomi form names the launcher as package + "/" + launcher class and carries the
        // count as message text, here 3.
        assertEquals(context.getPackageName() + "/" + LAUNCHER,
                lastBroadcast().getStringExtra("android.intent.extra.update_application_component_name"));
        assertEquals(3, lastBroadcast().getIntExtra("android.intent.extra.update_application_message_text", -1));

        ShadowBuild.setManufacturer("samsung");
        // Each manufacturer change is followed by a restart, so a newly built instance picks the
        // sender for that manufacturer.
        restart();
        WboyNotificationBadgeNumber.getInstance(context).setBadgeNumber(4);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", lastBroadcast().getAction());
        assertEquals(4, lastBroadcast().getIntExtra("badge_count", -1));

        ShadowBuild.setManufacturer("Sony");
        restart();
        WboyNotificationBadgeNumber.getInstance(context).setBadgeNumber(0);
        assertEquals("com.sonyericsson.home.action.UPDATE_BADGE", lastBroadcast().getAction());
        // The read defaults to true, so getting false proves the extra is present and false for a
        // count of 0.
        assertFalse(lastBroadcast().getBooleanExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", true));

        ShadowBuild.setManufacturer("vivo");
        restart();
        WboyNotificationBadgeNumber.getInstance(context).setBadgeNumber(6);
        assertEquals("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM", lastBroadcast().getAction());
        assertEquals(6, lastBroadcast().getIntExtra("notificationNum", -1));
        assertEquals(LAUNCHER, lastBroadcast().getStringExtra("className"));
    }
}
