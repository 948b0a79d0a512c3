/*
 * String keys used in service intents. The action values name what to do with a local
 * notification, and the two param names are the extra keys under which
 * WboyLocalNotificationManager puts the notification id and that action.
 */
package com.melreno.wboytools.push.local;

public class WboyLocalNotificationConstants {
    // Action
    public static final String SCHEDULE_LOCAL_NOTIFICATION = "schedule_local_notification";
    public static final String UPDATE_LOCAL_NOTIFICATION = "update_local_notification";
    public static final String CANCEL_LOCAL_NOTIFICATION = "cancle_local_notification";
    public static final String DISPLAY_LOCAL_NOTIFICATION = "display_local_notification";
    public static final String CLEAR_LOCAL_NOTIFICATION_RECEIVED = "clear_local_notification_received";

    // Param
    public final static String LOCAL_NOTIFICATION_ID = "wboy_local_notification_id";
    public final static String LOCAL_NOTIFICATION_TYPE = "wboy_local_notification_type";


}
