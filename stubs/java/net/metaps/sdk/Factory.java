/* Stand-in for the Metaps offer-wall SDK (net.metaps.sdk): checks and keeps the ids, logs the install report, starts the offer wall by Intent. No network. */
package net.metaps.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class Factory {
	private static final String ACTION_OFFER_WALL = "net.metaps.sdk.OFFER_WALL";
	private static final String TAG = "Metaps";
	private static String userId, appId;
	private static int mode;

	/** receiver: the SDK's result receiver; the app passes null and this stand-in ignores it. */
	public static synchronized void initialize(Activity activity, Object receiver, String userId, String appId, String appKey, int mode) throws Exception {
		if (activity == null || empty(userId) || empty(appId) || empty(appKey)) {
			throw new Exception("Metaps initialize: activity, userId, appId and appKey are required");
		}
		Factory.userId = userId;
		Factory.appId = appId;
		Factory.mode = mode;
		Log.i(TAG, "initialize user=" + userId + " app=" + appId + " key=" + appKey + " mode=" + mode);
	}

	public static synchronized void runInstallReport() throws Exception {
		check();
		Log.i(TAG, "installReport user=" + userId + " app=" + appId + " mode=" + mode);
	}

	public static synchronized void launchOfferWall(Activity activity, String userId, String scenario) throws Exception {
		check();
		activity.startActivity(new Intent(ACTION_OFFER_WALL).putExtra("user_id", userId).putExtra("scenario", scenario));
		Log.i(TAG, "launchOfferWall user=" + userId + " scenario=" + scenario);
	}

	private static void check() throws Exception {
		if (appId == null) throw new Exception("Metaps not initialized");
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}
}
