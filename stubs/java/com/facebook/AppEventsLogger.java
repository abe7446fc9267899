/* Stand-in for the Facebook Android SDK 3 (com.facebook): app event logging; logs the app id it is given. Plain, small, no network. */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Context context, String appId) {
        Log.d("Facebook", "activateApp appId=" + appId);
    }
}
