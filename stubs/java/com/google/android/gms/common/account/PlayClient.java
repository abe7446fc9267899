/*
 * Stand-in base (not an SDK class) of the PlusClient and GamesClient stand-ins: connect() answers from
 * PlayAccount, posted to the main looper; disconnect() also drops a connect still pending.
 */
package com.google.android.gms.common.account;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.Arrays;

/**
 * Nothing reaches Play services: the result, its log line and the callback come only from
 * PlayAccount's fields at the moment the posted task runs.
 */
public abstract class PlayClient implements GooglePlayServicesClient {
	protected final String tag;
	protected final Handler main = new Handler(Looper.getMainLooper());
	private final Context context;
	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener failed;
	protected String[] scopes = {};
	private boolean connecting, connected;

	protected PlayClient(String tag, Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failed) {
		this.tag = tag;
		this.context = context;
		this.callbacks = callbacks;
		this.failed = failed;
	}

	public void connect() {
		connecting = true;
		main.post(() -> {
			if (!connecting) return;
			ConnectionResult r = PlayAccount.connectResult(context);
			Log.d(tag, "connect " + PlayAccount.accountName + " " + Arrays.toString(scopes) + " -> " + r.getErrorCode());
			connecting = false;
			connected = r.isSuccess();
			if (connected) callbacks.onConnected(null); else failed.onConnectionFailed(r);
		});
	}

	public void disconnect() { connecting = connected = false; }

	public boolean isConnected() { return connected; }
}
