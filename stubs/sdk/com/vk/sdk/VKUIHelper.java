/*
 * Stand-in for the VK Android SDK class com.vk.sdk.VKUIHelper: keeps the app's top activity (set
 * in onResume, cleared in onDestroy), which VKSdk.authorize needs, as the real SDK needs it to
 * show its login screen. The stand-in starts no activity, so onActivityResult has nothing to do.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class VKUIHelper {

	private static Activity topActivity;

	public static void onResume(Activity activity) {
		topActivity = activity;
	}

	public static void onDestroy(Activity activity) {
		if (topActivity == activity)
			topActivity = null;
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent result) {
		Log.i(VKSdk.TAG, "onActivityResult " + requestCode + ": no VK login activity pending");
	}

	static Activity getTopActivity() {
		return topActivity;
	}
}
