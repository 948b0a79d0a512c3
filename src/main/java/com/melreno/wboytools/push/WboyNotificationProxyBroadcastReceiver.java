/*
 * Handles device boot and local notification broadcasts. On boot completion it resets every local
 * notification through the manager, clears all received records and sets the badge to zero. Any
 * other intent is treated as an open or delete event for one notification id: that record is
 * removed and the badge is set to the number still stored, and open events also launch the app.
 */
package com.melreno.wboytools.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melreno.wboytools.push.local.WboyLocalNotificationDB;
import com.melreno.wboytools.push.local.WboyLocalNotificationManager;

/**
 * 通知消息广播接收器
 * 
 */
public class WboyNotificationProxyBroadcastReceiver extends BroadcastReceiver {
    public static final String EXTRA_ID = "ID";
    public static final String EXTRA_KEY_TYPE = "TYPE";
    public static final int EXTRA_TYPE_LOCAL_NOTIFICATION_DELETE = 2; // 本地Notification已经删除
    public static final int EXTRA_TYPE_LOCAL_NOTIFICATION_OPEN = 1; // 本地Notification页面被打开

    /**
     * Starts the app's launch activity with the package restriction cleared; a receiver context
     * needs FLAG_ACTIVITY_NEW_TASK to start an activity. Nothing happens when the package has no
     * launch intent.
     */
    private void openActivity(Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            launchIntent.setPackage(null);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ((action != null) && (action.equals(Intent.ACTION_BOOT_COMPLETED))) {
            WboyLocalNotificationManager.getInstance(context).resetAllWboyLocalNotifications();
            WboyLocalNotificationDB.getInstance(context).deleteAllLocalNotificationReceived();
            WboyNotificationBadgeNumber.getInstance(context).setBadgeNumber(0);
        } else {
            // A missing TYPE extra counts as an open event; any other value is ignored.
            int type = intent.getIntExtra(EXTRA_KEY_TYPE, EXTRA_TYPE_LOCAL_NOTIFICATION_OPEN);
            String id = intent.getStringExtra(EXTRA_ID);
            if (type == EXTRA_TYPE_LOCAL_NOTIFICATION_OPEN) {
                // The record is deleted before counting, so the badge leaves out this
                // notification; more than 99 remaining shows as 99.
                WboyLocalNotificationDB.getInstance(context).deleteLocalNotificationReceived(id);
                WboyNotificationBadgeNumber.getInstance(context).setBadgeNumber(WboyLocalNotificationDB.getInstance(context).getAllWboyLocalNotificationsReceived().size());
                this.openActivity(context);
            } else if (type == EXTRA_TYPE_LOCAL_NOTIFICATION_DELETE) {
                WboyLocalNotificationDB.getInstance(context).deleteLocalNotificationReceived(id);
                WboyNotificationBadgeNumber.getInstance(context).setBadgeNumber(WboyLocalNotificationDB.getInstance(context).getAllWboyLocalNotificationsReceived().size());
            }
        }
    }
}
