/*
 * Stand-in for the Google Analytics v3 class com.google.analytics.tracking.android.EasyTracker:
 * the app's one Tracker (hits are logged, see Tracker).
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker extends Tracker {

	private static EasyTracker instance;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}
}
