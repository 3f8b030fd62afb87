/*
 * Stand-in for the Google Analytics v3 class com.google.analytics.tracking.android.Tracker:
 * fields set on it go with every later hit; send logs the hit (android.util.Log, tag
 * "GoogleAnalytics", one line per hit with its fields sorted by name) instead of sending it.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

	static final String TAG = "GoogleAnalytics";

	private final Map<String, String> fields = new TreeMap<String, String>();

	public void set(String key, String value) {
		if (value == null)
			fields.remove(key);
		else
			fields.put(key, value);
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new TreeMap<String, String>(fields);
		hit.putAll(params);
		Log.i(TAG, "hit " + hit);
	}
}
