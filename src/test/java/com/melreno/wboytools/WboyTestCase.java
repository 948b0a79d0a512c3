package com.melreno.wboytools;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.melreno.wboytools.push.WboyNotificationBadgeNumber;
import com.melreno.wboytools.push.local.WboyLocalNotification;
import com.melreno.wboytools.push.local.WboyLocalNotificationDB;
import com.melreno.wboytools.push.local.WboyLocalNotificationManager;
import com.melreno.wboytools.push.local.WboyLocalNotificationService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/** Runs the library in Robolectric as the game and Android drive it. */
@RunWith(RobolectricTestRunner.class)
public abstract class WboyTestCase {
    protected static final String LAUNCHER = "com.unity3d.player.UnityPlayerActivity";

    protected Application context;
    protected ShadowAlarmManager alarms;
    protected ShadowNotificationManager notifications;

    @Before
    public void resetSingletons() {
        // Robolectric keeps static fields across tests, so each test starts the library afresh.
        ReflectionHelpers.setStaticField(WboyLocalNotificationManager.class, "Instance", null);
        ReflectionHelpers.setStaticField(WboyLocalNotificationDB.class, "Instance", null);
        ReflectionHelpers.setStaticField(WboyNotificationBadgeNumber.class, "instance", null);
        ReflectionHelpers.setStaticField(ReflectResourcesR.class, "instance", null);
        context = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    protected WboyLocalNotificationManager manager() {
        return WboyLocalNotificationManager.getInstance(context);
    }

    protected WboyLocalNotificationDB db() {
        return WboyLocalNotificationDB.getInstance(context);
    }

    protected int badge() {
        return WboyNotificationBadgeNumber.getInstance(context).getBadgeNumber();
    }

    /**
     * A fire time far enough ahead that the service, once started, does not count it as already
     * due and step a repeating notification past it.
     */
    protected long soon() {
        return System.currentTimeMillis() + 300;
    }

    protected WboyLocalNotification notification(long fireTimestamp) {
        WboyLocalNotification notification = new WboyLocalNotification();
        notification.setFireTimestamp(fireTimestamp);
        return notification;
    }

    protected void schedule(WboyLocalNotification notification) {
        manager().scheduleWboyLocalNotification(notification);
        runStartedServices();
    }

    /** Hands every service intent started so far to the service, as Android would. */
    protected void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(context).getNextStartedService()) != null)
            runService(intent);
    }

    /** Starts the service with the intent and runs its IntentService worker to completion. */
    protected void runService(Intent intent) {
        ServiceController<WboyLocalNotificationService> controller =
                Robolectric.buildService(WboyLocalNotificationService.class, intent).create().startCommand(0, 1);
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        controller.destroy();
    }

    /** Android's BOOT_COMPLETED to the manifest's receiver, and the services it starts. */
    protected void bootCompleted() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(context.getMainLooper()).idle();
        runStartedServices();
    }

    /** Waits until the next alarm is due, then starts the service with the alarm's intent. */
    protected void fireNextAlarm() throws InterruptedException {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        while (System.currentTimeMillis() <= alarm.getTriggerAtMs())
            Thread.sleep(5);
        runService(shadowOf(alarm.operation).getSavedIntent());
    }

    /** Schedules a one-shot notification due in a moment and fires it. */
    protected WboyLocalNotification fired() throws InterruptedException {
        WboyLocalNotification notification = notification(soon());
        schedule(notification);
        fireNextAlarm();
        return notification;
    }
}
