/*
 * Holds one local notification's schedule and text, and moves it to and from a database row. The
 * Cursor constructor reads each column by name from the cursor's current row. getContentValues
 * writes the same column names back, so both must stay in step with the table schema. The
 * no-argument constructor builds a fresh notification with a random id, which callers then adjust
 * through the setters.
 */
package com.melreno.wboytools.push.local;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.UUID;

public class WboyLocalNotification {
    private String m_ID;
    private String m_Ticker;
    private String m_Title;
    private String m_Message;
    private long m_FireTimestamp;   // in millisecond
    /**
     * Persisted as integer 1 or 0, because the table column is an integer.
     */
    private boolean m_RepeatForever;
    private int m_RepeatingNum;
    private int m_RepeatingInterval;
    private int m_RepeatingUnit;   // 1 year, 2 month, 3 day, 4 hour, 5 minute, 6 second, 7 millisecond
    private String m_UserInfo;

    /**
     * These are the codes held in m_RepeatingUnit and the repeatingunit column; this class never
     * checks that a value passed to setRepeatingUnit lies in 1..7.
     */
    public static final int REPEATING_UNIT_YEAR = 1;
    public static final int REPEATING_UNIT_MONTH = 2;
    public static final int REPEATING_UNIT_DAY = 3;
    public static final int REPEATING_UNIT_HOUR = 4;
    public static final int REPEATING_UNIT_MINUTE = 5;
    public static final int REPEATING_UNIT_SECOND = 6;
    public static final int REPEATING_UNIT_MILLISECOND = 7;

    /**
     * Copies the cursor's current row, so the caller must first move the cursor onto a row. A null
     * cursor leaves every field at its Java default: null strings, 0 and false.
     */
    public WboyLocalNotification(Cursor cursor) {
        if (cursor != null) {
            this.m_ID = cursor.getString(cursor.getColumnIndex("id"));
            this.m_Ticker = cursor.getString(cursor.getColumnIndex("ticker"));
            this.m_Title = cursor.getString(cursor.getColumnIndex("title"));
            this.m_Message = cursor.getString(cursor.getColumnIndex("message"));
            this.m_FireTimestamp = cursor.getLong(cursor.getColumnIndex("firetimestamp"));
            // Any stored value other than 1 reads back as false.
            this.m_RepeatForever =
                    cursor.getInt(cursor.getColumnIndex("repeatforever")) == 1;
            this.m_RepeatingNum =
                    cursor.getInt(cursor.getColumnIndex("repeatingnum"));
            this.m_RepeatingInterval =
                    cursor.getInt(cursor.getColumnIndex("repeatinginterval"));
            this.m_RepeatingUnit =
                    cursor.getInt(cursor.getColumnIndex("repeatingunit"));
            this.m_UserInfo =
                    cursor.getString(cursor.getColumnIndex("userinfo"));
        }
    }

    /**
     * Starts a one-shot notification with fixed default text. It fires 1000 ms after construction,
     * does not repeat, has interval 1 with unit REPEATING_UNIT_SECOND, and has empty user info.
     */
    public WboyLocalNotification() {
        //  Initialize
        this.m_ID = getRandomUUID();
        this.m_Ticker = "test ticker";
        this.m_Title = "test title";
        this.m_Message = "test message";
        this.m_FireTimestamp = System.currentTimeMillis() + 1000;
        this.m_RepeatForever = false;
        this.m_RepeatingNum = 0;
        this.m_RepeatingInterval = 1;
        this.m_RepeatingUnit = REPEATING_UNIT_SECOND;
        this.m_UserInfo = "";
    }

    private String getRandomUUID() {
        // The UUID's standard text form has four hyphens; removing them leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Keys match the column names the Cursor constructor reads, so a notification written here and
     * read back gives the same field values.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", m_ID);
        values.put("ticker", m_Ticker);
        values.put("title", m_Title);
        values.put("message", m_Message);
        values.put("firetimestamp", m_FireTimestamp);
        // The boolean is stored as 1 or 0, which matches the == 1 test on read.
        values.put("repeatforever", m_RepeatForever ? 1 : 0);
        values.put("repeatingnum", m_RepeatingNum);
        values.put("repeatinginterval", m_RepeatingInterval);
        values.put("repeatingunit", m_RepeatingUnit);
        values.put("userinfo", m_UserInfo);
        return values;
    }

    public long getFireTimestamp() {
        return m_FireTimestamp;
    }

    public String getID() {
        return m_ID;
    }

    public String getMessage() {
        return m_Message;
    }

    public boolean getRepeatForever() {
        return m_RepeatForever;
    }

    public int getRepeatingInterval() {
        return m_RepeatingInterval;
    }

    public int getRepeatingNum() {
        return m_RepeatingNum;
    }

    public int getRepeatingUnit() {
        return m_RepeatingUnit;
    }

    public String getTicker() {
        return m_Ticker;
    }

    public String getTitle() {
        return m_Title;
    }

    public String getUserInfo() {
        return m_UserInfo;
    }

    public void setFireTimestamp(long firetimestamp) {
        m_FireTimestamp = firetimestamp;
    }

    public void setMessage(String message) {
        m_Message = message;
    }

    public void setRepeatForever(boolean repeatforever) {
        m_RepeatForever = repeatforever;
    }

    public void setRepeatingInterval(int repeatinginterval) {
        m_RepeatingInterval = repeatinginterval;
    }

    public void setRepeatingNum(int repeatingnum) {
        m_RepeatingNum = repeatingnum;
    }

    public void setRepeatingUnit(int repeatingunit) {
        m_RepeatingUnit = repeatingunit;
    }

    public void setTicker(String ticker) {
        m_Ticker = ticker;
    }

    public void setTitle(String title) {
        m_Title = title;
    }

    public void setUserInfo(String userinfo) {
        m_UserInfo = userinfo;
    }
}
