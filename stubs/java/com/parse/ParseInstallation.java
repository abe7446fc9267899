/* Stand-in for the Parse Android SDK (com.parse): the one installation of this install. Its id (when
 * made) and fields (on save) are kept in SharedPreferences "Parse" of the initialized context. Plain, small, no network. */
package com.parse;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ParseInstallation {
	private static ParseInstallation current;
	private final Context context;
	private final Map<String, Object> fields = new LinkedHashMap<>();
	private String id;

	private ParseInstallation(Context c) {
		context = c;
		if (c == null) return;
		try {
			JSONObject o = new JSONObject(prefs().getString("installation", "{}"));
			for (java.util.Iterator<String> k = o.keys(); k.hasNext(); ) {
				String key = k.next();
				Object v = o.get(key);
				if (v instanceof JSONArray) {
					JSONArray a = (JSONArray) v;
					List<Object> l = new ArrayList<>();
					for (int i = 0; i < a.length(); i++) l.add(a.get(i));
					v = l;
				}
				fields.put(key, v);
			}
		} catch (Exception e) {
			Log.w("Parse", "bad stored installation", e);
		}
	}

	/** One per initialized context (a new one when Parse is initialized with another context). */
	public static synchronized ParseInstallation getCurrentInstallation() {
		if (current == null || current.context != Parse.context) current = new ParseInstallation(Parse.context);
		return current;
	}

	private static SharedPreferences prefs() {
		return Parse.context.getSharedPreferences("Parse", Context.MODE_PRIVATE);
	}

	public synchronized String getInstallationId() {
		if (id == null) {
			SharedPreferences p = Parse.context == null ? null : prefs();
			if (p != null) id = p.getString("installationId", null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				if (p != null) p.edit().putString("installationId", id).commit();
			}
		}
		return id;
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> getList(String key) {
		Object v = fields.get(key);
		return v instanceof List ? (List<T>) v : null;
	}

	public synchronized void addUnique(String key, Object value) {
		List<Object> l = getList(key);
		if (l == null) fields.put(key, l = new ArrayList<>());
		if (!l.contains(value)) l.add(value);
	}

	public synchronized void put(String key, Object value) {
		fields.put(key, value);
	}

	public void saveInBackground(SaveCallback callback) {
		ParseException error = null;
		if (Parse.context == null) {
			error = new ParseException(-1, "Parse.initialize was not called");
			Log.d("Parse", "save failed: " + error.getMessage());
		} else {
			String json;
			synchronized (this) {
				json = new JSONObject(fields).toString();
			}
			// The write happens on the caller's thread and only the callback is posted, while the
			// SDK saves in the background.
			prefs().edit().putString("installationId", getInstallationId()).putString("installation", json).commit();
			Log.d("Parse", "save installation " + getInstallationId() + " " + json);
		}
		final ParseException e = error;
		if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.done(e));
	}
}
