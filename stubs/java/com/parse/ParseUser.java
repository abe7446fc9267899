/* Stand-in for the Parse Android SDK (com.parse): automatic guest user switch, logged only. */
package com.parse;

import android.util.Log;

public class ParseUser {
	public static void enableAutomaticUser() {
		Log.d("Parse", "enableAutomaticUser");
	}
}
