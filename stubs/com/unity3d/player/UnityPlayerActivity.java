/*
 * Stand-in for the game's launch activity, which the Unity player supplies in a real app. It does
 * nothing: the manifest names it as MAIN/LAUNCHER so that the package has a launch intent, which
 * the badge senders and the receiver's tap path resolve.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
