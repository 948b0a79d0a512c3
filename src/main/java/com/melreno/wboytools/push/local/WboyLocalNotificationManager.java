/*
 * Entry point that app code calls to schedule, cancel, clear and list local notifications. Each
 * public method takes the instance lock and reads or writes rows through WboyLocalNotificationDB.
 * It then starts WboyLocalNotificationService with an intent carrying only a notification id and
 * an action name from WboyLocalNotificationConstants. Exceptions are caught and printed, so
 * callers get a return value rather than an exception. The lock is reentrant, so public methods
 * may call each other, as scheduleWboyLocalNotification does with getWboyLocalNotification.
 */
package com.melreno.wboytools.push.local;

import android.content.Context;
import android.content.Intent;

import com.melreno.wboytools.push.WboyNotificationBadgeNumber;

import java.util.ArrayList;

public class WboyLocalNotificationManager {
    /**
     * Created once under the class lock. The first Context passed is the one every later call
     * uses.
     */
    private static WboyLocalNotificationManager Instance = null;
    private Context m_Context;

    private WboyLocalNotificationManager(Context context) {
        m_Context = context;

    }

    /**
     * Returns null instead of throwing when the database read fails, and callers check for null.
     */
    private ArrayList<WboyLocalNotification> getAllWboyLocalNotificationsList() {

        ArrayList<WboyLocalNotification> list = null;

        synchronized (this) {
            try {
                list =
                        WboyLocalNotificationDB.getInstance(m_Context).getAllWboyLocalNotifications();
            } catch (Exception ec) {
                ec.printStackTrace();
            }
        }


        return list;
    }

    public static WboyLocalNotificationManager getInstance(Context context) {
        synchronized (WboyLocalNotificationManager.class) {
            if (null == Instance)
                Instance = new WboyLocalNotificationManager(context);

            return Instance;
        }
    }

    /**
     * Each call starts the service once, so several ids mean several startService calls, one per
     * id.
     */
    private void handleLocalNotification(String id, String type) {
        synchronized (this) {
            Intent intent = new Intent();
            intent.setClass(m_Context, WboyLocalNotificationService.class);
            intent.putExtra(WboyLocalNotificationConstants.LOCAL_NOTIFICATION_ID, id);
            intent.putExtra(WboyLocalNotificationConstants.LOCAL_NOTIFICATION_TYPE, type);
            m_Context.startService(intent);
        }
    }

    /**
     * Deletes every scheduled row and sends a cancel action for each id. Returns true on every
     * path, including when the read fails.
     */
    public boolean cancelAllWboyLocalNotifications() {
        synchronized (this) {
            try {
                ArrayList<WboyLocalNotification> list = getAllWboyLocalNotificationsList();

                if (null != list && 0 != list.size()) {

                    // The id list was read before this delete, so the loop below still has every
                    // id to cancel.
                    WboyLocalNotificationDB.getInstance(m_Context).deleteAllLocalNotifications();
                    for (WboyLocalNotification notification : list) {
                        String id = notification.getID();
                        handleLocalNotification(id, WboyLocalNotificationConstants.CANCEL_LOCAL_NOTIFICATION);
                    }
                }
            } catch (Exception ec) {
                ec.printStackTrace();
            }
        }

        return true;
    }

    public boolean cancelWboyLocalNotification(String id) {
        synchronized (this) {
            try {
                // The row is deleted first, and the cancel action is sent only if a row was
                // removed. An unknown id therefore returns false and starts nothing.
                if (WboyLocalNotificationDB.getInstance(m_Context).deleteLocalNotification(id)) {
                    handleLocalNotification(id, WboyLocalNotificationConstants.CANCEL_LOCAL_NOTIFICATION);

                    return true;
                }
            } catch (Exception ec) {
                ec.printStackTrace();
                return false;
            }

            return false;
        }
    }

    /**
     * When received rows exist, they are deleted, a clear action is sent for each id, and the
     * method returns true; the service sets the badge as it clears each id. When the table is
     * already empty, the badge number is set to 0 and true returned. A thrown exception gives false.
     */
    public boolean clearAllWboyLocalNotification() {
        synchronized (this) {
            try {
                ArrayList<WboyLocalNotification> list =
                        WboyLocalNotificationDB.getInstance(m_Context).getAllWboyLocalNotificationsReceived();

                if (null != list && 0 != list.size()) {

                    // The id list was read before this delete, so the loop below still has every
                    // id to send.
                    WboyLocalNotificationDB.getInstance(m_Context).deleteAllLocalNotificationReceived();
                    for (WboyLocalNotification notification : list) {
                        String id = notification.getID();
                        handleLocalNotification(id, WboyLocalNotificationConstants.CLEAR_LOCAL_NOTIFICATION_RECEIVED);
                    }
                    return true;
                }

                WboyNotificationBadgeNumber.getInstance(m_Context).setBadgeNumber(0);
            } catch (Exception ec) {
                ec.printStackTrace();
                return false;
            }

            return true;
        }
    }

    /**
     * Sends the clear action only for an id that had a received row. Returns false on every path.
     */
    public boolean clearWboyLocalNotification(String id) {
        synchronized (this) {
            try {
                if (WboyLocalNotificationDB.getInstance(m_Context).deleteLocalNotificationReceived(id)) {
                    handleLocalNotification(id,
                            WboyLocalNotificationConstants.CLEAR_LOCAL_NOTIFICATION_RECEIVED);
                }
            } catch (Exception ec) {
                ec.printStackTrace();
            }

            return false;
        }
    }

    /**
     * Returns an empty array rather than null when the read fails.
     */
    public WboyLocalNotification[] getAllWboyLocalNotifications() {
        synchronized (this) {
            ArrayList<WboyLocalNotification> list = null;
            try {
                list = WboyLocalNotificationDB.getInstance(m_Context).getAllWboyLocalNotifications();
            } catch (Exception ec) {
                ec.printStackTrace();
            }

            if (null == list) {
                return new WboyLocalNotification[0];
            }

            return list.toArray(new WboyLocalNotification[0]);
        }
    }

    public WboyLocalNotification getWboyLocalNotification(String id) {
        synchronized (this) {
            WboyLocalNotification notification = null;
            try {
                notification = WboyLocalNotificationDB.getInstance(m_Context).findWboyLocalNotification(id);
            } catch (Exception ec) {
                ec.printStackTrace();
            }

            return notification;
        }
    }

    /**
     * Sends an update action for each stored id without changing any row.
     */
    public void resetAllWboyLocalNotifications() {
        synchronized (this) {
            try {
                ArrayList<WboyLocalNotification> list = getAllWboyLocalNotificationsList();

                if (null != list) {

                    for (WboyLocalNotification notification : list) {
                        String id = notification.getID();

                        handleLocalNotification(id,
                                WboyLocalNotificationConstants.UPDATE_LOCAL_NOTIFICATION);
                    }
                }
            } catch (Exception ec) {
                ec.printStackTrace();
            }
        }
    }

    /**
     * For an existing id, the row is updated and an update action sent; for a new id, the row is
     * added and a schedule action sent. Only the id travels in the intent, so the database write
     * comes before the service start. Returns false for a null notification or a thrown exception,
     * otherwise true.
     */
    public boolean scheduleWboyLocalNotification(WboyLocalNotification notification) {
        synchronized (this) {
            boolean res = false;
            if (null != notification) {
                try {
                    WboyLocalNotification tempNotification =
                            getWboyLocalNotification(notification.getID());
                    if (null == tempNotification) {

                        WboyLocalNotificationDB.getInstance(m_Context).addLocalNotification(notification);
                        handleLocalNotification(notification.getID(),
                                WboyLocalNotificationConstants.SCHEDULE_LOCAL_NOTIFICATION);

                    } else {
                        WboyLocalNotificationDB.getInstance(m_Context).updateLocalNotification(notification);
                        handleLocalNotification(notification.getID(),
                                WboyLocalNotificationConstants.UPDATE_LOCAL_NOTIFICATION);
                    }
                    res = true;
                } catch (Exception ec) {
                    ec.printStackTrace();
                }
            }
            return res;
        }
    }
}
