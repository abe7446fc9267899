/* Stand-in for the Metaps Exchanger SDK's listener (com.metaps): callbacks of the finish screen. */
package com.metaps;

import android.app.Activity;

public interface ExchangerListener {
	void onStartWaiting(Activity activity);
	boolean onShowNotPossible(Activity activity, int cause);
	void onShow(Activity activity);
	void onDismiss(Activity activity, int cause);
}
