/*
 * Schedules, fires, reschedules and clears local notifications kept in WboyLocalNotificationDB,
 * handling each request on the IntentService worker thread. Callers start the service with an
 * intent carrying an id and a type string, and onHandleIntent routes it to scheduling, cancelling,
 * displaying or clearing. Scheduling computes the next fire time, writes it back to the database
 * and sets a wake-up alarm whose PendingIntent restarts this same service with the display type.
 * Displaying shows the notification, records it as received and schedules the next repeat. Alarm
 * request codes and notification ids both come from the id's hashCode, so stop and clear calls
 * match what start and display created, and m_Context must be set in onStartCommand before any
 * handler runs.
 */
package com.melreno.wboytools.push.local;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.melreno.wboytools.ReflectResourcesR;
import com.melreno.wboytools.push.WboyNotificationBadgeNumber;
import com.melreno.wboytools.push.WboyNotificationProxyBroadcastReceiver;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public class WboyLocalNotificationService extends IntentService {
    /**
     * Log tag built from the fully qualified class name.
     */
    private final static String Tag = WboyLocalNotificationService.class.getName();

    /**
     * Set to this service in onStartCommand; every handler reads the database, resources and
     * system services through it, so it is null until the first start command arrives.
     */
    private Context m_Context;

    /**
     * No-argument constructor the platform uses to instantiate the service; the string becomes the
     * worker thread's name.
     */
    public WboyLocalNotificationService() {
        super("WboyLocalNotificationService");
    }

    public WboyLocalNotificationService(String name) {
        super(name);
    }

    @SuppressLint("NewApi")
    private void displayLocalNotificationReceived(String uniqueidentifier) {
        // 播放Notification，并储存一份
        try {
            Log.d(Tag, "displayLocalNotification");
            WboyLocalNotification localNotification = WboyLocalNotificationDB.getInstance(m_Context).findWboyLocalNotification(uniqueidentifier);
            if (localNotification != null) {
                // The received list holds one entry per id: a first firing adds it, and a repeat
                // firing takes the else path instead of inserting a duplicate.
                WboyLocalNotification localNotificationReceived = WboyLocalNotificationDB.getInstance(m_Context).findWboyLocalNotificationReceived(uniqueidentifier);
                if (localNotificationReceived == null) {
                    WboyLocalNotificationDB.getInstance(m_Context).addLocalNotificationReceived(localNotification);
                } else {
                    WboyLocalNotificationDB.getInstance(m_Context).updateLocalNotificationReceived(localNotification);
                }

                Notification notification = null;
                ApplicationInfo info = m_Context.getApplicationInfo();

                int iconResource;
                // Prefers a drawable named ic_wboy_notification found by reflection for the small
                // icon; if that lookup throws, the application icon is used.
                try {
                    ReflectResourcesR reflectResourcesR = ReflectResourcesR.getInstance(m_Context);
                    iconResource = reflectResourcesR.getDrawableResourceID("ic_wboy_notification");
                } catch (Exception e) {
                    iconResource = info.icon;
                    Log.i(Tag, "not find icon : ic_wboy_notification");
                }

                // 添加小图标、标题、提示文本信息

                try {
                    // Probes for the support library class; if it is missing, the catch below
                    // builds the notification with the platform APIs instead.
                    Class cls = Class.forName("android.support.v4.app.NotificationCompat");
                    if (cls != null) {
                        // Auto-cancel removes the notification when tapped; the content and delete
                        // intents report opening and clearing to the proxy receiver.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(m_Context).
                                setAutoCancel(true).
                                setDefaults(NotificationCompat.DEFAULT_ALL).
                                setSmallIcon(iconResource).
                                setLargeIcon(BitmapFactory.decodeResource(m_Context.getResources(), info.icon)).
                                setTicker(localNotification.getTicker()).
                                setContentTitle(localNotification.getTitle()).
                                setContentText(localNotification.getMessage()).
                                setContentIntent(getNotificationPendingIntent(uniqueidentifier)).
                                setDeleteIntent(getNotificationDeletePendingIntent(uniqueidentifier));
                        notification = builder.build();
                    }
                } catch (Exception e) {
                    // Below API 11 there is no Notification.Builder, so the legacy fields and
                    // setLatestEventInfo are filled by hand.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        notification = new Notification();
                        notification.icon = iconResource;
                        notification.tickerText = localNotification.getTicker();
                        notification.deleteIntent = getNotificationDeletePendingIntent(uniqueidentifier);
                        notification.defaults = Notification.DEFAULT_ALL;
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;

                        notification.setLatestEventInfo(m_Context, localNotification.getTitle(), localNotification.getMessage(), getNotificationPendingIntent(uniqueidentifier));

                        // Looks up the internal view id of the icon in the legacy layout and puts
                        // the application icon there; failures are ignored and leave the default
                        // image.
                        try {
                            Class idClazz = Class.forName("com.android.internal.R$id");
                            Field fieldIcon = idClazz.getField("icon");
                            fieldIcon.setAccessible(true);
                            int idIcon = fieldIcon.getInt(null);
                            if (notification.contentView != null) {
                                notification.contentView.setImageViewResource(idIcon, info.icon);
                            }

                        } catch (Exception e1) {
                        }
                    } else {
                        // API 11 and later without the support library use the platform builder;
                        // getNotification returns the built notification.
                        notification = new Notification.Builder(m_Context).
                                setAutoCancel(true).
                                setDefaults(Notification.DEFAULT_ALL).
                                setSmallIcon(iconResource).
                                setLargeIcon(BitmapFactory.decodeResource(m_Context.getResources(), info.icon)).
                                setTicker(localNotification.getTicker()).
                                setContentTitle(localNotification.getTitle()).
                                setContentText(localNotification.getMessage()).
                                setContentIntent(getNotificationPendingIntent(uniqueidentifier)).
                                setDeleteIntent(getNotificationDeletePendingIntent(uniqueidentifier)).
                                getNotification();
                    }
                }

                // Hides the internal right_icon view in the content view when that id can be
                // found; otherwise only a log line is written.
                try {
                    Class idClazz = Class.forName("com.android.internal.R$id");
                    Field fieldIcon = idClazz.getField("right_icon");
                    fieldIcon.setAccessible(true);
                    int idIcon = fieldIcon.getInt(null);
                    if (notification.contentView != null) {
                        notification.contentView.setViewVisibility(idIcon, View.INVISIBLE);
                    }

                } catch (Exception e1) {
                    Log.i(Tag, "not find “com.android.internal.R.id.right_icon” in Reflecting");
                }

                // 播放Notification
                NotificationManager notificationManager = (NotificationManager) m_Context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The id's hashCode is the notification id, the same value
                // hideLocalNotificationReceived cancels; ids with equal hashes replace each
                // other's notification.
                notificationManager.notify(uniqueidentifier.hashCode(), notification);


                // update badge number
                WboyNotificationBadgeNumber.getInstance(m_Context).setBadgeNumber(WboyLocalNotificationDB.getInstance(m_Context).getAllWboyLocalNotificationsReceived().size());
            }
        } catch (Exception e) {
            Log.e(Tag, e.toString());
        }
    }

    /**
     * Builds the alarm's PendingIntent, which restarts this service with the display type. The
     * request code is the id's hashCode and the intent is the same on every call, so repeated
     * calls yield a matching PendingIntent: a new alarm replaces the old one and cancel finds it.
     */
    private PendingIntent getAlarmPendingIntent(String uniqueidentifier) {
        Intent intent = new Intent(m_Context, WboyLocalNotificationService.class);
        intent.putExtra(WboyLocalNotificationConstants.LOCAL_NOTIFICATION_ID, uniqueidentifier);
        intent.putExtra(WboyLocalNotificationConstants.LOCAL_NOTIFICATION_TYPE, WboyLocalNotificationConstants.DISPLAY_LOCAL_NOTIFICATION);

        PendingIntent pendingIntent = PendingIntent.getService(m_Context, uniqueidentifier.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }

    /**
     * Broadcast fired when the user dismisses the notification; the proxy receiver gets the id
     * with TYPE 2.
     */
    private PendingIntent getNotificationDeletePendingIntent(String uniqueidentifier) {
        Intent intent = new Intent(m_Context, WboyNotificationProxyBroadcastReceiver.class);
        intent.putExtra(WboyNotificationProxyBroadcastReceiver.EXTRA_ID, uniqueidentifier);
        intent.putExtra(WboyNotificationProxyBroadcastReceiver.EXTRA_KEY_TYPE, WboyNotificationProxyBroadcastReceiver.EXTRA_TYPE_LOCAL_NOTIFICATION_DELETE);
        // The id as the action keeps each notification's PendingIntents apart, and the TYPE as the
        // request code keeps the dismiss and tap ones apart, so none overwrites another's extras.
        intent.setAction(uniqueidentifier);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(m_Context, WboyNotificationProxyBroadcastReceiver.EXTRA_TYPE_LOCAL_NOTIFICATION_DELETE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }

    /**
     * Broadcast fired when the user taps the notification; the proxy receiver gets the id with
     * TYPE 1.
     */
    private PendingIntent getNotificationPendingIntent(String uniqueidentifier) {
        Intent intent = new Intent(m_Context, WboyNotificationProxyBroadcastReceiver.class);
        intent.putExtra(WboyNotificationProxyBroadcastReceiver.EXTRA_ID, uniqueidentifier);
        intent.putExtra(WboyNotificationProxyBroadcastReceiver.EXTRA_KEY_TYPE, WboyNotificationProxyBroadcastReceiver.EXTRA_TYPE_LOCAL_NOTIFICATION_OPEN);
        intent.setAction(uniqueidentifier);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(m_Context, WboyNotificationProxyBroadcastReceiver.EXTRA_TYPE_LOCAL_NOTIFICATION_OPEN, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }

    /**
     * Returns the next fire time at or after now and persists it together with the remaining
     * repeat count. If the stored time is already more than 33 ms ahead, the loop does not run and
     * both values are saved unchanged.
     */
    private long getTimeAndUpdateLocalNotification(WboyLocalNotification localNotification) {
        long now = System.currentTimeMillis();
        long fireTimestamp = localNotification.getFireTimestamp();
        int repeatingInterval = localNotification.getRepeatingInterval();
        int repeatingUnit = localNotification.getRepeatingUnit();
        int repeatingNum = localNotification.getRepeatingNum();
        boolean repeatForever = localNotification.getRepeatForever();
        Calendar date = Calendar.getInstance();
        date.setTime(new Date(fireTimestamp));

        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH) + 1;
        int day = date.get(Calendar.DAY_OF_MONTH);
        int hour = date.get(Calendar.HOUR_OF_DAY);
        int minute = date.get(Calendar.MINUTE);
        int second = date.get(Calendar.SECOND);

        long repeatingCheckTime = date.getTimeInMillis();
        // Counts a time less than 33 ms ahead of now as already due, so it is advanced rather than
        // returned.
        final long REPEATING_CHECK_ERROR = 33;
        // advance the fire time by the repeating interval until it lies in the future
        while (repeatingCheckTime < now + REPEATING_CHECK_ERROR && (repeatForever || repeatingNum > 0)) {
            switch (repeatingUnit) {
                // Year and month steps rebuild the date from the saved calendar fields, so the day
                // and time of day stay as they were instead of adding a fixed number of
                // milliseconds.
                case WboyLocalNotification.REPEATING_UNIT_YEAR:
                    // year
                    year += repeatingInterval;
                    date = Calendar.getInstance();
                    date.set(Calendar.YEAR, year);
                    date.set(Calendar.MONTH, month - 1);
                    date.set(Calendar.DAY_OF_MONTH, day);
                    date.set(Calendar.HOUR_OF_DAY, hour);
                    date.set(Calendar.MINUTE, minute);
                    date.set(Calendar.SECOND, second);
                    repeatingCheckTime = date.getTimeInMillis();
                    break;
                case WboyLocalNotification.REPEATING_UNIT_MONTH:
                    // month
                    month += repeatingInterval;
                    // Carries whole years out of the month count. For example, November (11) plus
                    // 3 gives 14, so year goes up by 1 and month becomes 2.
                    if (month > 12) {
                        year += month / 12;
                        month = month % 12;
                    }
                    date = Calendar.getInstance();
                    date.set(Calendar.YEAR, year);
                    date.set(Calendar.MONTH, month - 1);
                    date.set(Calendar.DAY_OF_MONTH, day);
                    date.set(Calendar.HOUR_OF_DAY, hour);
                    date.set(Calendar.MINUTE, minute);
                    date.set(Calendar.SECOND, second);
                    repeatingCheckTime = date.getTimeInMillis();
                    break;
                // Day, hour, minute and second steps add a fixed span of milliseconds and then
                // refresh the calendar fields from the result.
                case WboyLocalNotification.REPEATING_UNIT_DAY:
                    // day
                    repeatingCheckTime += 24L * 3600 * 1000 * repeatingInterval;
                    date = Calendar.getInstance();
                    date.setTimeInMillis(repeatingCheckTime);
                    year = date.get(Calendar.YEAR);
                    month = date.get(Calendar.MONTH) + 1;
                    day = date.get(Calendar.DAY_OF_MONTH);
                    hour = date.get(Calendar.HOUR_OF_DAY);
                    minute = date.get(Calendar.MINUTE);
                    second = date.get(Calendar.SECOND);
                    break;
                case WboyLocalNotification.REPEATING_UNIT_HOUR:
                    // hour
                    repeatingCheckTime += 3600L * 1000 * repeatingInterval;
                    date = Calendar.getInstance();
                    date.setTimeInMillis(repeatingCheckTime);
                    year = date.get(Calendar.YEAR);
                    month = date.get(Calendar.MONTH) + 1;
                    day = date.get(Calendar.DAY_OF_MONTH);
                    hour = date.get(Calendar.HOUR_OF_DAY);
                    minute = date.get(Calendar.MINUTE);
                    second = date.get(Calendar.SECOND);
                    break;
                case WboyLocalNotification.REPEATING_UNIT_MINUTE:
                    // minute
                    repeatingCheckTime += 60L * 1000 * repeatingInterval;
                    date = Calendar.getInstance();
                    date.setTimeInMillis(repeatingCheckTime);
                    year = date.get(Calendar.YEAR);
                    month = date.get(Calendar.MONTH) + 1;
                    day = date.get(Calendar.DAY_OF_MONTH);
                    hour = date.get(Calendar.HOUR_OF_DAY);
                    minute = date.get(Calendar.MINUTE);
                    second = date.get(Calendar.SECOND);
                    break;
                case WboyLocalNotification.REPEATING_UNIT_SECOND:
                    // second
                    repeatingCheckTime += 1000L * repeatingInterval;
                    date = Calendar.getInstance();
                    date.setTimeInMillis(repeatingCheckTime);
                    year = date.get(Calendar.YEAR);
                    month = date.get(Calendar.MONTH) + 1;
                    day = date.get(Calendar.DAY_OF_MONTH);
                    hour = date.get(Calendar.HOUR_OF_DAY);
                    minute = date.get(Calendar.MINUTE);
                    second = date.get(Calendar.SECOND);
                    break;
                // Any other unit treats the interval as a raw number of milliseconds.
                default:
                    repeatingCheckTime += repeatingInterval;
                    date = Calendar.getInstance();
                    date.setTimeInMillis(repeatingCheckTime);
                    year = date.get(Calendar.YEAR);
                    month = date.get(Calendar.MONTH) + 1;
                    day = date.get(Calendar.DAY_OF_MONTH);
                    hour = date.get(Calendar.HOUR_OF_DAY);
                    minute = date.get(Calendar.MINUTE);
                    second = date.get(Calendar.SECOND);
                    break;
            }

            repeatingNum -= 1;
        }

        // Writing the new time and remaining count back means the next start continues from here
        // instead of replaying earlier repeats.
        localNotification.setFireTimestamp(repeatingCheckTime);
        localNotification.setRepeatingNum(repeatingNum);

        // update data
        WboyLocalNotificationDB.getInstance(m_Context).updateLocalNotification(localNotification);

        return repeatingCheckTime;
    }

    /**
     * Removes the posted notification under the same hashCode id used when it was shown. It then
     * drops the received record and sets the badge to the remaining received count.
     */
    private void hideLocalNotificationReceived(String uniqueidentifier) {
        try {
            Log.d(Tag, "hideLocalNotificationReceived");
            NotificationManager notificationManager = (NotificationManager) m_Context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(uniqueidentifier.hashCode());

            WboyLocalNotification localNotificationReceived = WboyLocalNotificationDB.getInstance(m_Context).findWboyLocalNotificationReceived(uniqueidentifier);
            if (localNotificationReceived != null) {
                WboyLocalNotificationDB.getInstance(m_Context).deleteLocalNotificationReceived(uniqueidentifier);
            }

            // update badge number
            WboyNotificationBadgeNumber.getInstance(m_Context).setBadgeNumber(WboyLocalNotificationDB.getInstance(m_Context).getAllWboyLocalNotificationsReceived().size());

        } catch (Exception e) {
            Log.e(Tag, e.toString());
        }
    }

    /**
     * Removes a notification that is due and has no repeats left (not forever and a count of 0),
     * deleting its record and cancelling its alarm. Otherwise it schedules an exact wake-up alarm
     * at the next computed time. An alarm time already in the past fires right away; the display
     * path then calls this method again, reaches the delete branch and stops the chain.
     */
    private void startLocalNotification(String uniqueidentifier) {
        try {
            WboyLocalNotification localNotification = WboyLocalNotificationDB.getInstance(m_Context).findWboyLocalNotification(uniqueidentifier);
            if (localNotification != null) {
                if (localNotification.getFireTimestamp() <= System.currentTimeMillis() && localNotification.getRepeatForever() == false && localNotification.getRepeatingNum() == 0) {
                    WboyLocalNotificationDB.getInstance(m_Context).deleteLocalNotification(uniqueidentifier);
                    stopLocalNotification(uniqueidentifier);
                } else {
                    // Alarm
                    long time = getTimeAndUpdateLocalNotification(localNotification);

                    Log.i(Tag, "startLocalNotification");
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                    alarmManager.set(AlarmManager.RTC_WAKEUP, time, getAlarmPendingIntent(uniqueidentifier));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 停止LocalNotification
     */
    private void stopLocalNotification(String uniqueidentifier) {
        try {
            Log.i(Tag, "stopLocalNotification");
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(getAlarmPendingIntent(uniqueidentifier));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        Log.d(Tag, "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d(Tag, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(Tag, "onHandleIntent");
        String uniqueidentifier = intent.getStringExtra(WboyLocalNotificationConstants.LOCAL_NOTIFICATION_ID);
        String type = intent.getStringExtra(WboyLocalNotificationConstants.LOCAL_NOTIFICATION_TYPE);
        if (TextUtils.equals(type, WboyLocalNotificationConstants.SCHEDULE_LOCAL_NOTIFICATION)) {
            startLocalNotification(uniqueidentifier);
        } else if (TextUtils.equals(type, WboyLocalNotificationConstants.UPDATE_LOCAL_NOTIFICATION)) {
            // Cancelling first clears any alarm for the old schedule before the updated record is
            // read and scheduled again.
            stopLocalNotification(uniqueidentifier);
            startLocalNotification(uniqueidentifier);
        } else if (TextUtils.equals(type, WboyLocalNotificationConstants.CANCEL_LOCAL_NOTIFICATION)) {
            // Only the alarm is cancelled; the stored record stays in the database.
            stopLocalNotification(uniqueidentifier);
        } else if (TextUtils.equals(type, WboyLocalNotificationConstants.CLEAR_LOCAL_NOTIFICATION_RECEIVED)) {
            hideLocalNotificationReceived(uniqueidentifier);
        } else if (TextUtils.equals(type, WboyLocalNotificationConstants.DISPLAY_LOCAL_NOTIFICATION)) {
            // Shows the notification first, then replaces its alarm with one for the next repeat,
            // or deletes the record when no repeats remain.
            displayLocalNotificationReceived(uniqueidentifier);
            stopLocalNotification(uniqueidentifier);
            startLocalNotification(uniqueidentifier);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must come before super.onStartCommand, which queues the intent for onHandleIntent; the
        // handlers depend on m_Context being set.
        m_Context = this;

        Log.d(Tag, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }
}
