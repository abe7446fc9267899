/* Stand-in for the Parse Android SDK (com.parse): keeps the activity pushes open by default. */
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class PushService {
	static String defaultPushCallback;

	public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
		defaultPushCallback = cls.getName();
		Log.d("Parse", "setDefaultPushCallback " + defaultPushCallback);
	}
}
