/* Stand-in for the Metaps Exchanger SDK (com.metaps): start is logged; the finish screen is a plain AlertDialog. No network, no ads. */
package com.metaps;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

public class Exchanger {
	/** onDismiss causes: the user went back, or chose to end the app. */
	private static final int DISMISS_BACK = 1, DISMISS_FINISH = 2;
	/** onShowNotPossible cause: the activity is gone or going. */
	private static final int NOT_POSSIBLE_NO_ACTIVITY = 1;
	private static final String TAG = "Exchanger";

	public static void start(Activity activity, String appId, int mode, boolean flag) {
		Log.i(TAG, "start " + appId + " mode=" + mode + " flag=" + flag);
	}

	public static void showFinishScreen(final Activity activity, final ExchangerListener listener, boolean flag) {
		if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
			Log.i(TAG, "showFinishScreen not possible");
			listener.onShowNotPossible(activity, NOT_POSSIBLE_NO_ACTIVITY);
			return;
		}
		new AlertDialog.Builder(activity).setMessage("Finish the app?")
			.setPositiveButton("Finish", (d, w) -> dismiss(activity, listener, DISMISS_FINISH))
			.setNegativeButton("Back", (d, w) -> dismiss(activity, listener, DISMISS_BACK))
			.setOnCancelListener(d -> dismiss(activity, listener, DISMISS_BACK))
			.show();
		Log.i(TAG, "showFinishScreen shown flag=" + flag);
		listener.onShow(activity);
	}

	private static void dismiss(Activity activity, ExchangerListener listener, int cause) {
		Log.i(TAG, "finish screen dismissed cause=" + cause);
		listener.onDismiss(activity, cause);
	}
}
