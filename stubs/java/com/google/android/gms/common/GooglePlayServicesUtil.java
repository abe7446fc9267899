/* Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common): the status comes from PlayAccount. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.common.account.PlayAccount;

public final class GooglePlayServicesUtil {
	/**
	 * Ignores context and returns PlayAccount.servicesStatus; the SDK checks the services
	 * installed on the device.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return PlayAccount.servicesStatus;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		if (errorCode == ConnectionResult.SUCCESS) return null;
		return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode)
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
