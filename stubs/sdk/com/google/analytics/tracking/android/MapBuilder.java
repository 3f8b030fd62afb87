/*
 * Stand-in for the Google Analytics v3 class com.google.analytics.tracking.android.MapBuilder:
 * builds a hit's fields under the v3 parameter names ("&t" hit type, "&ec" category, "&ea"
 * action, "&el" label, "&ev" value) for Tracker.send.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> map = new HashMap<String, String>();

	/**
	 * An event hit; null fields are left out.
	 */
	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder()
				.set("&t", "event")
				.set("&ec", category)
				.set("&ea", action)
				.set("&el", label)
				.set("&ev", value == null ? null : value.toString());
	}

	/**
	 * A screen view hit; the screen name ("&cd") is set on the tracker.
	 */
	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	public MapBuilder set(String paramName, String paramValue) {
		if (paramValue != null)
			map.put(paramName, paramValue);
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}
}
