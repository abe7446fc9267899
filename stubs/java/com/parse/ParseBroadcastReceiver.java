/* Stand-in for the Parse Android SDK (com.parse): push receiver base, logs the action. */
package com.parse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ParseBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("Parse", "onReceive " + (intent == null ? null : intent.getAction()));
	}
}
