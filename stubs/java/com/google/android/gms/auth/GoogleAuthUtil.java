/*
 * Stand-in for Google Play services' GoogleAuthUtil (com.google.android.gms.auth): issues "ya29." tokens for
 * the signed-in PlayAccount, one per account and scope until invalidated. Plain, small, no network.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.account.PlayAccount;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {
	private static final String TAG = "GoogleAuth";
	private static final Map<String, String> tokens = new HashMap<>();

	public static String getToken(Context context, String account, String scope) throws IOException, UserRecoverableAuthException, GoogleAuthException {
		return getToken(context, account, scope, null);
	}

	/**
	 * There is no main-thread check, though Play services throws IllegalStateException on the main
	 * thread; tokens never expire and stay fixed per account and scope until invalidated.
	 */
	public static synchronized String getToken(Context context, String account, String scope, Bundle extras) throws IOException, UserRecoverableAuthException, GoogleAuthException {
		if (account == null || !account.equals(PlayAccount.accountName)) throw new GoogleAuthException("Unknown account: " + account);
		if (!PlayAccount.signedIn) throw new UserRecoverableAuthException("NeedPermission", PlayAccount.signInIntent());
		String token = tokens.computeIfAbsent(account + " " + scope, k -> "ya29." + UUID.randomUUID());
		Log.d(TAG, "getToken " + account + " " + scope + (extras != null ? " " + extras : "") + " -> " + token);
		return token;
	}

	public static synchronized void invalidateToken(Context context, String token) {
		if (tokens.values().remove(token)) Log.d(TAG, "invalidateToken " + token);
	}
}
