/* Stand-in for Google Analytics for Android v3 (com.google.analytics.tracking.android): one instance, one Tracker per id. No network. */
package com.google.analytics.tracking.android;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
	private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();
	private final Map<String, Tracker> trackers = new HashMap<>();

	public static GoogleAnalytics getInstance(Context context) {
		return INSTANCE;
	}

	public synchronized Tracker getTracker(String id) {
		return trackers.computeIfAbsent(id, Tracker::new);
	}
}
