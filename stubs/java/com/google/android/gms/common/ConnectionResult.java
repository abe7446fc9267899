/* Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common): a result code and an optional resolution. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult {
	public static final int SUCCESS = 0, SERVICE_MISSING = 1, SIGN_IN_REQUIRED = 4;
	private final int code;
	private final PendingIntent resolution;

	public ConnectionResult(int code, PendingIntent resolution) {
		this.code = code;
		this.resolution = resolution;
	}

	public int getErrorCode() { return code; }

	public boolean isSuccess() { return code == SUCCESS; }

	public boolean hasResolution() { return code != SUCCESS && resolution != null; }

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (hasResolution()) activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
	}
}
