/* Stand-in for Google Play services' client interface (com.google.android.gms.common). */
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Unlike the SDK interface, this stub has no isConnecting().
 */
public interface GooglePlayServicesClient {
	void connect();
	void disconnect();
	boolean isConnected();

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
