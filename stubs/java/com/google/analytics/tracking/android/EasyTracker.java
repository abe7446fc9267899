/* Stand-in for Google Analytics v3's EasyTracker: logs activity starts and stops (tag "GoogleAnalytics"). No network. */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
	private static final EasyTracker INSTANCE = new EasyTracker();

	public static EasyTracker getInstance(Context context) {
		return INSTANCE;
	}

	public void activityStart(Activity activity) {
		Log.i("GoogleAnalytics", "activityStart " + activity.getClass().getName());
	}

	public void activityStop(Activity activity) {
		Log.i("GoogleAnalytics", "activityStop " + activity.getClass().getName());
	}
}
