/*
 * Activity that only runs the base creation step and declares the bundle key used to pass
 * notification remote views.
 */
package com.melreno.wboytools.push;

import android.app.Activity;
import android.os.Bundle;

/**
 * 通知提示弹窗
 * 
 */
public class WboyNotificationPromptPulldownActivity extends Activity {
    public static final String BUNDLE_NOTIFICATION_REMOTEVIEWS = "remoteviews";

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
