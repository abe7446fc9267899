/* Stand-in for Google Play services' OAuth scope names (com.google.android.gms.common). */
package com.google.android.gms.common;

public final class Scopes {
	public static final String GAMES = "https://www.googleapis.com/auth/games";
	public static final String PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
}
