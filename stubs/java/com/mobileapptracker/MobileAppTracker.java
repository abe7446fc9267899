/* Stand-in for the MobileAppTracker (MAT) SDK (com.mobileapptracker): logs installs and actions (tag "MobileAppTracker"). No network. */
package com.mobileapptracker;

import android.content.Context;
import android.util.Log;
import java.util.UUID;

/**
 * Each instance keeps its own random UUID as refId, which the six-argument trackAction never uses,
 * and the constructor ignores its context argument.
 */
public class MobileAppTracker {
	private static final String TAG = "MobileAppTracker";
	private final String advertiserId, refId = UUID.randomUUID().toString();
	private String referrer;

	public MobileAppTracker(Context context, String advertiserId, String conversionKey) {
		this.advertiserId = advertiserId;
		Log.i(TAG, "new advertiser=" + advertiserId + " key=" + conversionKey);
	}

	public void setDebugMode(boolean debug) {
		Log.i(TAG, "setDebugMode " + debug);
	}

	public void trackInstall() {
		Log.i(TAG, "trackInstall advertiser=" + advertiserId);
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
		Log.i(TAG, "setReferrer " + referrer);
	}

	public void trackAction(String event) {
		Log.i(TAG, "trackAction " + event + " referrer=" + referrer);
	}

	public void trackAction(String event, float revenue, String currency, String refId, String receiptData, String receiptSignature) {
		Log.i(TAG, "trackAction " + event + " revenue=" + revenue + " " + currency + " ref=" + refId + " receipt=" + receiptData + " signature=" + receiptSignature);
	}

	public String getRefId() {
		return refId;
	}
}
