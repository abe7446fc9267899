/* Stand-in for Google Play services' UserRecoverableAuthException (com.google.android.gms.auth): carries the screen that lets the user fix it. */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
	private final Intent intent;

	UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() { return new Intent(intent); }
}
