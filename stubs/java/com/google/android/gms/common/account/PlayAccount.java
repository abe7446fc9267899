/*
 * Stand-in state for Google Play services on the device (not an SDK class): the one player the stand-in
 * signs in, whether that account has agreed to sign in to the app, and the Play services status.
 * Tests change these fields directly.
 */
package com.google.android.gms.common.account;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;

public final class PlayAccount {
	public static String accountName = "player@example.com", id = "100000000000000000001", displayName = "Test Player";
	/** false: connecting fails with SIGN_IN_REQUIRED and getToken asks for consent. */
	public static boolean signedIn = true;
	public static int servicesStatus = ConnectionResult.SUCCESS;

	/** The sign-in screen a signed-out account is sent to. */
	public static Intent signInIntent() {
		return new Intent("com.google.android.gms.SIGN_IN");
	}

	/** What a client's connect() ends in now. */
	public static ConnectionResult connectResult(Context context) {
		return signedIn ? new ConnectionResult(ConnectionResult.SUCCESS, null) : new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
				PendingIntent.getActivity(context, 0, signInIntent(), PendingIntent.FLAG_IMMUTABLE));
	}
}
