package jp.ixdaro.Slash_of_the_Dragoon.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.plus.PlusClient;

import java.util.ArrayList;
import java.util.List;

/**
 * GameHelper.java
 * 
 * Google Play ゲームサービスとGoogle+のクライアントへのサインインを管理する。
 * It signs in by itself in onStart and at the user's request in beginUserInitiatedSignIn. Only a
 * user-initiated sign-in starts a failure's resolution (under RC_RESOLVE); the listener hears
 * onSignInSucceeded once every client in use is connected, else onSignInFailed.
 */
public class GameHelper
	implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener
{
	public interface GameHelperListener {
		void onSignInSucceeded();
		void onSignInFailed();
	}

	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_PLUS = 2;
	// Result code of the sign-in resolution; GooglePlusManager's own codes are different.
	public static final int RC_RESOLVE = 9001;

	private Activity m_Activity;
	private GameHelperListener m_Listener;
	private GamesClient m_GamesClient;
	private PlusClient m_PlusClient;
	private final List<GooglePlayServicesClient> m_Clients = new ArrayList<GooglePlayServicesClient>();
	private final List<String> m_Scopes = new ArrayList<String>();
	private String m_SigningInMessage = "";
	private ProgressDialog m_Progress;
	private ConnectionResult m_SignInError;
	private boolean m_Connecting;
	private boolean m_UserInitiated;
	private boolean m_Resolving;
	private boolean m_Debug;
	private String m_Tag = "GameHelper";

	public GameHelper(Activity activity) {
		m_Activity = activity;
	}

	public void enableDebugLog(boolean enabled, String tag) {
		m_Debug = enabled;
		m_Tag = tag;
	}

	private void debugLog(String msg) {
		if (m_Debug) {
			Log.d(m_Tag, "GameHelper: " + msg);
		}
	}

	/** clients: CLIENT_GAMES and/or CLIENT_PLUS. Each client asks for the scopes of all in use. */
	public void setup(GameHelperListener listener, int clients) {
		m_Listener = listener;
		if ((clients & CLIENT_GAMES) != 0) {
			m_Scopes.add(Scopes.GAMES);
		}
		if ((clients & CLIENT_PLUS) != 0) {
			m_Scopes.add(Scopes.PLUS_LOGIN);
		}
		String[] scopes = m_Scopes.toArray(new String[0]);
		if ((clients & CLIENT_GAMES) != 0) {
			m_GamesClient = new GamesClient.Builder(m_Activity, this, this).setScopes(scopes).create();
			m_Clients.add(m_GamesClient);
		}
		if ((clients & CLIENT_PLUS) != 0) {
			m_PlusClient = new PlusClient.Builder(m_Activity, this, this).setScopes(scopes).build();
			m_Clients.add(m_PlusClient);
		}
	}

	public void setSigningInMessage(String message) {
		m_SigningInMessage = message;
	}

	public GamesClient getGamesClient() {
		return m_GamesClient;
	}

	public PlusClient getPlusClient() {
		return m_PlusClient;
	}

	/** Scope text for GoogleAuthUtil.getToken. */
	public String getScopes() {
		return "oauth2:" + TextUtils.join(" ", m_Scopes);
	}

	public boolean isSignedIn() {
		if (m_Clients.isEmpty()) {
			return false;
		}
		for (GooglePlayServicesClient c : m_Clients) {
			if (!c.isConnected()) {
				return false;
			}
		}
		return true;
	}

	/** The failure of the last sign-in, or null. */
	public ConnectionResult getSignInError() {
		return m_SignInError;
	}

	public void onStart(Activity act) {
		m_Activity = act;
		// While a resolution screen is up, its result decides what happens next.
		if (!m_Resolving) {
			connect();
		}
	}

	public void onStop() {
		debugLog("onStop: disconnecting");
		disconnect();
	}

	/** Runs on the UI thread, since it may show the progress dialog. Already signed in: succeeds again at once. */
	public void beginUserInitiatedSignIn() {
		m_Activity.runOnUiThread(new Runnable() {
			public void run() {
				if (m_Resolving) {
					return;
				}
				m_UserInitiated = true;
				if (m_Connecting) {
					showProgress();
				} else {
					connect();
				}
			}
		});
	}

	public void signOut() {
		debugLog("signOut");
		m_UserInitiated = false;
		disconnect();
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		if (requestCode != RC_RESOLVE) {
			return;
		}
		debugLog("resolution result " + responseCode);
		m_Resolving = false;
		if (responseCode == Activity.RESULT_OK) {
			connect();
		} else {
			failed();
		}
	}

	private void connect() {
		m_SignInError = null;
		if (isSignedIn()) {
			succeeded();
			return;
		}
		debugLog("connecting");
		m_Connecting = true;
		if (m_UserInitiated) {
			showProgress();
		}
		for (GooglePlayServicesClient c : m_Clients) {
			if (!c.isConnected()) {
				c.connect();
			}
		}
	}

	private void disconnect() {
		m_Connecting = false;
		dismissProgress();
		for (GooglePlayServicesClient c : m_Clients) {
			c.disconnect();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		if (m_Connecting && isSignedIn()) {
			succeeded();
		}
	}

	@Override
	public void onDisconnected() {
		debugLog("disconnected");
	}

	/** Only the first failure of a sign-in counts; it drops the other clients' connections. */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (!m_Connecting) {
			return;
		}
		debugLog("connection failed: " + result.getErrorCode());
		m_SignInError = result;
		disconnect();
		if (m_UserInitiated && result.hasResolution()) {
			try {
				m_Resolving = true;
				result.startResolutionForResult(m_Activity, RC_RESOLVE);
				return;
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
				m_Resolving = false;
			}
		}
		failed();
	}

	private void succeeded() {
		debugLog("signed in");
		m_Connecting = false;
		m_UserInitiated = false;
		dismissProgress();
		m_Listener.onSignInSucceeded();
	}

	private void failed() {
		debugLog("sign-in failed");
		m_UserInitiated = false;
		m_Listener.onSignInFailed();
	}

	private void showProgress() {
		if (m_Progress == null) {
			m_Progress = ProgressDialog.show(m_Activity, "", m_SigningInMessage, true);
		}
	}

	private void dismissProgress() {
		if (m_Progress != null) {
			m_Progress.dismiss();
		}
		m_Progress = null;
	}
}
