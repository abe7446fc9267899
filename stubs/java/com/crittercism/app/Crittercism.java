/* Stand-in for the Crittercism crash-reporting SDK (com.crittercism.app): logs its setup and handled exceptions (tag "Crittercism"). No network. */
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism {
	private static final String TAG = "Crittercism";

	public static void initialize(Context context, String appId, CrittercismConfig config) {
		Log.i(TAG, "initialize " + appId + " versionCodeInVersion=" + config.versionCodeInVersion + " ndk=" + config.ndkCrashReporting);
	}

	public static void logHandledException(Throwable t) {
		Log.i(TAG, "logHandledException " + t.getClass().getName() + ": " + t.getMessage());
	}
}
