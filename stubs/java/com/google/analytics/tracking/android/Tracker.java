/* Stand-in for Google Analytics v3's Tracker: fields set on it go with its later hits; each hit is logged (tag "GoogleAnalytics"). No network. */
package com.google.analytics.tracking.android;

import android.util.Log;
import java.util.Map;
import java.util.TreeMap;

public class Tracker {
	private final String id;
	private final Map<String, String> fields = new TreeMap<>();

	Tracker(String id) {
		this.id = id;
	}

	public synchronized void set(String key, String value) {
		fields.put(key, value);
	}

	public synchronized void send(Map<String, String> hit) {
		Map<String, String> all = new TreeMap<>(fields);
		all.putAll(hit);
		Log.i("GoogleAnalytics", "send " + id + " " + all);
	}
}
