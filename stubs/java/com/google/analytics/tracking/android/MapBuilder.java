package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics v3's MapBuilder (libGoogleAnalyticsServices, not served by a
 * registry): only the members the app calls. It builds the event's parameters for
 * EasyTracker.send, which sends nothing.
 */
public class MapBuilder {

	private final Map<String, String> params = new HashMap<>();

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder();
		builder.params.put("category", category);
		builder.params.put("action", action);
		builder.params.put("label", label);
		builder.params.put("value", value == null ? null : value.toString());
		return builder;
	}

	public Map<String, String> build() {
		return new HashMap<>(params);
	}
}
