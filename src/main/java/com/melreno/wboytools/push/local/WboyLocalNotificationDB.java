/*
 * Stores local notifications in a SQLite file with two tables of identical columns: one for
 * scheduled notifications and one for notifications recorded as received. A single process-wide
 * instance opens the database once and keeps the writable handle, and every method runs directly
 * on it. Rows are keyed by notification id. Each method taking an id or notification returns false
 * or null for an empty id before touching the database. Reads build WboyLocalNotification objects
 * from cursor rows and close the cursor before returning.
 */
package com.melreno.wboytools.push.local;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;

public class WboyLocalNotificationDB {
    /**
     * Created lazily under the class lock. The Context given on the first call is kept for the
     * life of the process, and later arguments are ignored.
     */
    private static WboyLocalNotificationDB Instance = null;

    private SQLiteDatabase m_DB;
    private DatabaseHelper m_DBHelper;
    private Context m_Context;

    private static final String DBFileName = "WboyLocalNotificationDB.db";
    private static final String DataItemTableName = "WboyLocalNotificationDB";
    private static final String DataItemTableReceivedName = "WboyLocalNotificationReceivedDB";

    private WboyLocalNotificationDB(Context context) {
        m_Context = context;
        m_DBHelper = new DatabaseHelper(context);
        // Opening the writable database here runs DatabaseHelper.onCreate on first use, so both
        // tables exist before any method runs.
        m_DB = m_DBHelper.getWritableDatabase();
    }

    public static WboyLocalNotificationDB getInstance(Context context) {
        synchronized (WboyLocalNotificationDB.class) {
            if (null == Instance)
                Instance = new WboyLocalNotificationDB(context);

            return Instance;
        }
    }

    /**
     * insert returns -1 on failure, including for an id that already exists. The id is the primary
     * key, and a plain insert does not replace rows.
     */
    public boolean addLocalNotification(WboyLocalNotification notification) {
        if (TextUtils.isEmpty(notification.getID()))
            return false;

        long rowID = m_DB.insert(DataItemTableName, null, notification.getContentValues());
        return -1 != rowID;
    }

    /**
     * Inserts or updates. A lookup by id chooses insert for a new id and update for an existing
     * one, so repeated calls for the same id keep one row holding the latest values.
     */
    public boolean addLocalNotificationReceived(WboyLocalNotification notification) {

        String id = notification.getID();
        if (TextUtils.isEmpty(id)) {
            return false;
        }

        long rowID = 0;
        Cursor cursor = m_DB.query(
                DataItemTableReceivedName,
                null,
                "id=?",
                new String[]{notification.getID()},
                null, null, null);

        WboyLocalNotification tempNotification = cursor.moveToFirst() ?
                new WboyLocalNotification(cursor) : null;

        // The cursor is closed before the write, so it is not left open on either path that
        // follows.
        cursor.close();

        if (null == tempNotification) {
            rowID =  m_DB.insert(DataItemTableReceivedName, null, notification.getContentValues());
        } else {
            rowID =  m_DB.update(DataItemTableReceivedName, notification.getContentValues(),
                    "id=?", new String[]{notification.getID()});
        }

        return -1 != rowID;
    }

    public void deleteAllLocalNotificationReceived() {
        // With no WHERE clause, every row in the received table is removed; the scheduled table is
        // untouched.
        m_DB.execSQL("delete From " + DataItemTableReceivedName);
    }

    public void deleteAllLocalNotifications() {
        m_DB.execSQL("delete From " + DataItemTableName);
    }

    /**
     * id is the primary key, so delete removes at most one row. The method returns true only when
     * exactly one row was removed, and false for an unknown id.
     */
    public boolean deleteLocalNotification(String id) {
        if (TextUtils.isEmpty(id))
            return false;

        int rowCount = m_DB.delete(DataItemTableName, "id=?", new String[]{id});

        return 1 == rowCount;
    }

    /**
     * Checks for the row first, so an unknown id returns false without running a delete.
     */
    public boolean deleteLocalNotificationReceived(String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        Cursor cursor = m_DB.query(
                DataItemTableReceivedName,
                null,
                "id=?",
                new String[]{id},
                null, null, null);

        WboyLocalNotification notification = cursor.moveToFirst() ?
                new WboyLocalNotification(cursor) : null;

        cursor.close();

        if (null == notification)
            return false;

        int rowCount = m_DB.delete(DataItemTableReceivedName, "id=?", new String[]{id});
        return -1 != rowCount;
    }

    /**
     * Returns null for an empty id or when no row matches. Only the first row is read, and the
     * primary key allows no more than one.
     */
    public WboyLocalNotification findWboyLocalNotification(String id) {
        WboyLocalNotification notification = null;
        if (TextUtils.isEmpty(id))
            return notification;

        Cursor cursor = m_DB.query(
                DataItemTableName,
                null,
                "id=?",
                new String[]{id},
                null, null, null);

        if (cursor.moveToFirst())
            notification = new WboyLocalNotification(cursor);

        cursor.close();

        return notification;
    }

    /**
     * Same lookup as findWboyLocalNotification, but against the received table.
     */
    public WboyLocalNotification findWboyLocalNotificationReceived(String id) {
        WboyLocalNotification notification = null;
        if (TextUtils.isEmpty(id))
            return notification;

        Cursor cursor = m_DB.query(
                DataItemTableReceivedName,
                null,
                "id=?",
                new String[]{id},
                null, null, null);

        if (cursor.moveToFirst())
            notification = new WboyLocalNotification(cursor);

        cursor.close();

        return notification;
    }

    /**
     * Returns every scheduled row in the order the query yields them. An empty table gives an
     * empty list, never null.
     */
    public ArrayList<WboyLocalNotification> getAllWboyLocalNotifications() {

        Cursor cursor = m_DB.query(
                DataItemTableName,
                null,
                null,
                null,
                null, null, null);

        boolean flag = cursor.moveToFirst();
        ArrayList<WboyLocalNotification> res = new ArrayList<WboyLocalNotification>();

        // The current row is copied before moveToNext, so the last row is still added when
        // moveToNext returns false.
        while (flag) {
            WboyLocalNotification notification = new WboyLocalNotification(cursor);
            flag = cursor.moveToNext();
            res.add(notification);
        }

        cursor.close();

        return res;
    }

    /**
     * Counterpart of getAllWboyLocalNotifications for the received table.
     */
    public ArrayList<WboyLocalNotification> getAllWboyLocalNotificationsReceived() {

        Cursor cursor = m_DB.query(
                DataItemTableReceivedName,
                null,
                null,
                null,
                null, null, null);

        boolean flag = cursor.moveToFirst();
        ArrayList<WboyLocalNotification> res = new ArrayList<WboyLocalNotification>();

        while (flag) {
            WboyLocalNotification notification = new WboyLocalNotification(cursor);
            flag = cursor.moveToNext();
            res.add(notification);
        }

        cursor.close();

        return res;
    }

    /**
     * Rewrites every column of the row whose id matches. An empty id returns false without a
     * query.
     */
    public boolean updateLocalNotification(WboyLocalNotification notification) {
        if (TextUtils.isEmpty(notification.getID()))
            return false;

        int rowCount = m_DB.update(DataItemTableName, notification.getContentValues(),
                "id=?", new String[]{notification.getID()});

        return 0 != rowCount;
    }

    public boolean updateLocalNotificationReceived(WboyLocalNotification notification) {
        if (TextUtils.isEmpty(notification.getID()))
            return false;

        int rowCount = m_DB.update(DataItemTableReceivedName, notification.getContentValues(),
                "id=?", new String[]{notification.getID()});

        return 0 != rowCount;
    }


    /**
     * Schema version 1 on the file DBFileName. Both tables use the column names that
     * WboyLocalNotification reads and writes.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DBFileName, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds statements of the form create table if not exists <name> (id varchar, ...,
            // userinfo varchar, PRIMARY KEY(id)). The if not exists clause lets the statement run
            // again without error.
            StringBuilder createTableSql =
                    new StringBuilder("create table if not exists").append(" ");

            //  Table
            createTableSql.append(DataItemTableName).append(" ").append("(")
                    .append("id").append(" ").append("varchar").append(", ")
                    .append("ticker").append(" ").append("varchar").append(", ")
                    .append("title").append(" ").append("varchar").append(", ")
                    .append("message").append(" ").append("varchar").append(", ")
                    .append("firetimestamp").append(" ").append("bigint").append(", ")
                    .append("repeatforever").append(" ").append("integer").append(", ")
                    .append("repeatingnum").append(" ").append("integer").append(", ")
                    .append("repeatinginterval").append(" ").append("integer").append(", ")
                    .append("repeatingunit").append(" ").append("integer").append(", ")
                    .append("userinfo").append(" ").append("varchar").append(", ")
                    .append("PRIMARY KEY(id)").append(")");
            db.execSQL(createTableSql.toString());

            //  Table
            createTableSql.delete(0, createTableSql.length());
            // The builder was just emptied, so the second statement starts fresh and repeats the
            // same column list for the received table.
            createTableSql.append("create table if not exists").append(" ");
            createTableSql.append(DataItemTableReceivedName).append(" ").append("(")
                    .append("id").append(" ").append("varchar").append(", ")
                    .append("ticker").append(" ").append("varchar").append(", ")
                    .append("title").append(" ").append("varchar").append(", ")
                    .append("message").append(" ").append("varchar").append(", ")
                    .append("firetimestamp").append(" ").append("bigint").append(", ")
                    .append("repeatforever").append(" ").append("integer").append(", ")
                    .append("repeatingnum").append(" ").append("integer").append(", ")
                    .append("repeatinginterval").append(" ").append("integer").append(", ")
                    .append("repeatingunit").append(" ").append("integer").append(", ")
                    .append("userinfo").append(" ").append("varchar").append(", ")
                    .append("PRIMARY KEY(id)").append(")");
            db.execSQL(createTableSql.toString());

        }

        /**
         * Rerunning onCreate only adds tables that are missing, because each statement uses if not
         * exists. Existing tables and rows stay as they are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }
    }

}
