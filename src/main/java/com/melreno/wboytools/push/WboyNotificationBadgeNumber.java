/*
 * Keeps an app icon badge count and sends it to the home screen through a launcher-specific
 * broadcast chosen by device manufacturer. The count is saved in private shared preferences. It is
 * restored and sent again when the single instance is first created, and it changes only through
 * setBadgeNumber, which clamps, saves and broadcasts. Every sender names the app by its package
 * and by the class of its launch activity.
 */
package com.melreno.wboytools.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Field;

/**
 * 通知消息提示数字角标
 * 
 */
public class WboyNotificationBadgeNumber {
	private static WboyNotificationBadgeNumber instance = null;

	private Context mContext;
	private SharedPreferences mSharedPreferences;
	
	/**
	 * Cached copy of the stored count; setBadgeNumber keeps it between 0 and 99.
	 */
	private int mBadgeNumber = 0;

	public static WboyNotificationBadgeNumber getInstance(Context context) {
		if (instance == null)
			instance = new WboyNotificationBadgeNumber(context);
		return instance;
	}

	private WboyNotificationBadgeNumber(Context context) {
		mContext = context;
		mSharedPreferences = context.getSharedPreferences("notification_badge_number", Context.MODE_PRIVATE);
		mBadgeNumber = mSharedPreferences.getInt("badgenumber", 0);
		if (mBadgeNumber >= 0)
			sendBadgeNumber();
	}

	/**
	 * Resolves the component class of the package's launch intent, which the launchers use to find
	 * the icon that carries the badge.
	 */
	private String getLauncherClassName() {
		PackageManager packageManager = mContext.getPackageManager();
		Intent launchIntent = packageManager.getLaunchIntentForPackage(mContext.getPackageName());
		return launchIntent.getComponent().getClassName();
	}

	/**
	 * Picks one sender by comparing Build.MANUFACTURER without regard to case; any maker not
	 * matched gets the generic count-update broadcast.
	 */
	private void sendBadgeNumber() {
		if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
			sendToXiaoMi();
		} else if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
			sendToSamsung();
		} else if (Build.MANUFACTURER.equalsIgnoreCase("sony")) {
			sendToSony();
		} else if (Build.MANUFACTURER.equalsIgnoreCase("vivo")) {
		    sendToVivo();
	    } else {
			sendToDefault();
		}
	}

	private void sendToDefault() {
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", this.mBadgeNumber);
		intent.putExtra("badge_count_package_name", this.mContext.getPackageName());
		intent.putExtra("badge_count_class_name", getLauncherClassName());
		mContext.sendBroadcast(intent);
	}

	private void sendToSamsung() {
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", this.mBadgeNumber);
		intent.putExtra("badge_count_package_name", this.mContext.getPackageName());
		intent.putExtra("badge_count_class_name", getLauncherClassName());
		mContext.sendBroadcast(intent);
	}

	private void sendToSony() {
		boolean isShow = true;
		// This launcher takes a separate show flag, so a count of zero hides the badge rather than
		// showing 0.
		if (this.mBadgeNumber == 0) {
			isShow = false;
		}
		Intent intent = new Intent();
		intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", isShow);
		intent.setAction("com.sonyericsson.home.action.UPDATE_BADGE");
		intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", getLauncherClassName());
		intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", mBadgeNumber);
		intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}

    private void sendToVivo() {
        Intent intent = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
        intent.putExtra("packageName", this.mContext.getPackageName());
        intent.putExtra("className", getLauncherClassName());
        intent.putExtra("notificationNum", this.mBadgeNumber);
        mContext.sendBroadcast(intent);
    }

	private void sendToXiaoMi() {
		// First tries to set a private count field on a platform notification object loaded by
		// name. If that class or field is missing, the catch sends the broadcast form instead,
		// with a package/class component string.
		try {
			Class miuiNotificationClass = Class.forName("android.app.MiuiNotification");
			Object miuiNotification = miuiNotificationClass.newInstance();
			Field messageCountField = miuiNotification.getClass().getDeclaredField("messageCount");
			messageCountField.setAccessible(true);
			messageCountField.set(miuiNotification, this.mBadgeNumber);
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
			intent.putExtra("android.intent.extra.update_application_component_name", this.mContext.getPackageName()
					+ "/" + getLauncherClassName());
			intent.putExtra("android.intent.extra.update_application_message_text", this.mBadgeNumber);
			mContext.sendBroadcast(intent);
		}
	}

	public int getBadgeNumber() {
		return mBadgeNumber;
	}

	public void setBadgeNumber(int badgeNumber) {
		// Clamps to 0..99, so 150 becomes 99 and -3 becomes 0. Nothing is saved or sent when the
		// clamped value equals the current one.
		int clampedNumber = Math.max(0, Math.min(badgeNumber, 99));
		if (this.mBadgeNumber != clampedNumber) {
			mBadgeNumber = clampedNumber;
			// apply writes asynchronously, so saving does not block the caller before the
			// broadcast goes out.
			mSharedPreferences.edit().putInt("badgenumber", this.mBadgeNumber).apply();
			if (mBadgeNumber >= 0)
				sendBadgeNumber();
		}
	}
}
