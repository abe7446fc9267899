/* Stand-in for the Parse Android SDK (com.parse): initialize keeps the application context and ids. Plain, small, no network. */
package com.parse;

import android.content.Context;
import android.util.Log;

public class Parse {
	static Context context;
	static String applicationId, clientKey;

	public static void initialize(Context c, String applicationId, String clientKey) {
		context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
		Parse.applicationId = applicationId;
		Parse.clientKey = clientKey;
		Log.d("Parse", "initialize applicationId=" + applicationId + " clientKey=" + clientKey);
	}
}
