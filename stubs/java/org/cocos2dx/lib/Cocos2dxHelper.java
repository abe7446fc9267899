/* Stand-in for the cocos2d-x helper (org.cocos2dx.lib): the key/value store, kept in the SharedPreferences
   "Cocos2dxPrefsFile" of the running activity. */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;

public class Cocos2dxHelper {
	private static SharedPreferences prefs() {
		return Cocos2dxActivity.getContext().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
	}

	public static String getStringForKey(String key, String defaultValue) {
		return prefs().getString(key, defaultValue);
	}

	public static void setStringForKey(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	public static float getFloatForKey(String key, float defaultValue) {
		return prefs().getFloat(key, defaultValue);
	}

	public static void setFloatForKey(String key, float value) {
		prefs().edit().putFloat(key, value).commit();
	}
}
