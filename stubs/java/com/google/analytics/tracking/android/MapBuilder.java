/* Stand-in for Google Analytics v3's MapBuilder: a hit's fields under Measurement-Protocol-like keys, null arguments left out. */
package com.google.analytics.tracking.android;

import java.util.Map;
import java.util.TreeMap;

public class MapBuilder {
	private final Map<String, String> map = new TreeMap<>();

	private MapBuilder(String type) {
		put("&t", type);
	}

	private MapBuilder put(String key, Object value) {
		// Null values are left out of the map, so the built map has no key for them; the GA v3
		// MapBuilder stores such keys with a null value.
		if (value != null) map.put(key, String.valueOf(value));
		return this;
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder("event").put("&ec", category).put("&ea", action).put("&el", label).put("&ev", value);
	}

	public static MapBuilder createException(String description, Boolean fatal) {
		return new MapBuilder("exception").put("&exd", description).put("&exf", fatal == null ? null : fatal ? "1" : "0");
	}

	public static MapBuilder createTransaction(String id, String affiliation, Double revenue, Double tax, Double shipping, String currency) {
		return new MapBuilder("transaction").put("&ti", id).put("&ta", affiliation).put("&tr", revenue).put("&tt", tax).put("&ts", shipping).put("&cu", currency);
	}

	public static MapBuilder createItem(String id, String name, String sku, String category, Double price, Long quantity, String currency) {
		return new MapBuilder("item").put("&ti", id).put("&in", name).put("&ic", sku).put("&iv", category).put("&ip", price).put("&iq", quantity).put("&cu", currency);
	}

	public static MapBuilder createAppView() {
		return new MapBuilder("appview");
	}

	public Map<String, String> build() {
		return new TreeMap<>(map);
	}
}
