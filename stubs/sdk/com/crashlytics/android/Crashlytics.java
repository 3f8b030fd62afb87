/*
 * Stand-in for the Crashlytics SDK class com.crashlytics.android.Crashlytics: start only logs a
 * line (tag "Crashlytics"); no crash reports are collected or sent.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

	public static void start(Context context) {
		Log.i("Crashlytics", "start (stand-in: no crash reporting)");
	}
}
