/* Stand-in for the Parse Android SDK (com.parse): app-open tracking, logged only. */
package com.parse;

import android.content.Intent;
import android.util.Log;

public class ParseAnalytics {
	public static void trackAppOpened(Intent intent) {
		Log.d("Parse", "trackAppOpened " + intent);
	}
}
