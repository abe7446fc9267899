/*
 * Talks to Play's in-app billing service for "inapp" items. startSetup binds to the service and
 * keeps its interface only when the service reports billing as supported. Every other call gets
 * the interface through service(), which throws NOT_SET_UP while none is held. A purchase takes
 * two steps: launchPurchaseFlow records a request code and a listener, and handleActivityResult
 * later matches that code, clears the pair and reports the parsed Purchase. Owned items are read
 * through purchases() and consumed by their token, and dispose unbinds and drops any pending
 * listener.
 */
package jp.ixdaro.Slash_of_the_Dragoon.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Play の課金サービス (In-app Billing API 3, "inapp") との橋渡し。
 * queryInventory / hasConsumeRemaining / consumeRemainingProduct はその場で Play を呼ぶので呼び出し元のスレッドが待つ。
 * consumeAsync は別スレッドで消化し、結果は UI スレッドに返す。
 */
public class IabHelper {
	/**
	 * Codes of 0 and up come from Play; the negative IABHELPER codes are this helper's own
	 * failures.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_USER_CANCELLED = -1005;
	static final int IABHELPER_NOT_SET_UP = -1008;
	private static final int API = 3;
	private static final String TAG = "IabHelper";
	private static final String ITEM_TYPE_INAPP = "inapp";

	private final Context mContext;
	/**
	 * Written from the service connection callbacks and from dispose, and read from caller threads
	 * and from consumeAsync's worker, so volatile makes each write visible to those threads.
	 */
	private volatile IInAppBillingService mService;
	private ServiceConnection mConnection;
	private boolean mDebug = false;
	/**
	 * Together with mPurchaseListener this describes the one pending purchase; a null listener
	 * means none is pending, and then handleActivityResult ignores every result.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx) {
		// Keeps the application context, so the bind and the unbind go through the same context
		// whichever activity created the helper.
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebug = enable;
	}

	private void logd(String msg) {
		if (mDebug) {
			Log.d(TAG, msg);
		}
	}

	/**
	 * The listener hears the outcome either at once, when the bind is refused, or later from
	 * onServiceConnected.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				if (service == null) {
					result = new IabResult(IABHELPER_NOT_SET_UP, "Billing service unavailable on device.");
				} else {
					try {
						int response = service.isBillingSupported(API, mContext.getPackageName(), ITEM_TYPE_INAPP);
						// Only a supported answer stores the service; any other code leaves
						// mService null, so later calls fail with NOT_SET_UP while the listener
						// gets the code.
						if (response == BILLING_RESPONSE_RESULT_OK) {
							mService = service;
						}
						// IabResult appends the code, so a response of 3 reads "Billing v3 not
						// supported. (response: 3)".
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported.");
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
					}
				}
				logd("Setup finished: " + result.getMessage());
				if (listener != null) {
					listener.onIabSetupFinished(result);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logd("Billing service disconnected.");
				// Until the service connects again, every operation fails with NOT_SET_UP.
				mService = null;
			}
		};
		// The package is set so that the bind goes only to the Play Store app's billing service.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		logd("Starting in-app billing setup.");
		if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
			// Cleared so that dispose does not unbind a connection that was never bound.
			mConnection = null;
			if (listener != null) {
				listener.onIabSetupFinished(new IabResult(IABHELPER_NOT_SET_UP, "Billing service unavailable on device."));
			}
		}
	}

	public void dispose() {
		logd("Disposing.");
		// A second call finds mConnection null and unbinds nothing; dropping the listener makes
		// handleActivityResult return false for any purchase result that arrives later.
		if (mConnection != null) {
			mContext.unbindService(mConnection);
		}
		mConnection = null;
		mService = null;
		mPurchaseListener = null;
	}

	private IInAppBillingService service(String op) throws IabException {
		// Reads the volatile field once, so the null check and the returned value are the same
		// reference even if the service disconnects in between.
		IInAppBillingService s = mService;
		if (s == null) {
			throw new IabException(IABHELPER_NOT_SET_UP, "IAB helper is not set up. Can't perform operation: " + op);
		}
		return s;
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> skus) throws IabException {
		// The set-up check runs before the early return, so even an empty query throws NOT_SET_UP
		// when no service is held.
		IInAppBillingService s = service("queryInventory");
		Inventory inv = new Inventory();
		// Without a detail lookup, or without SKUs, the inventory stays empty and Play is not
		// called.
		if (!querySkuDetails || skus == null || skus.isEmpty()) {
			return inv;
		}
		Bundle query = new Bundle();
		// Copied into an ArrayList because a Bundle holds string lists only as ArrayList.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		try {
			Bundle b = s.getSkuDetails(API, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
			int response = b.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(response, "Error refreshing inventory (querying prices of items).");
			}
			ArrayList<String> details = b.getStringArrayList("DETAILS_LIST");
			// An OK code without DETAILS_LIST is treated as a malformed reply.
			if (details == null) {
				throw new IabException(IABHELPER_BAD_RESPONSE, "getSkuDetails() returned a bundle with neither an error nor a detail list.");
			}
			for (String json : details) {
				// A detail without productId throws JSONException, which turns the whole query
				// into BAD_RESPONSE.
				inv.addSkuDetails(new SkuDetails(json));
			}
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		logd("Inventory: " + skus);
		return inv;
	}

	/**
	 * Failures reach the listener synchronously with a null purchase; success is reported only
	 * later, through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		IabResult fail;
		try {
			Bundle b = service("launchPurchaseFlow").getBuyIntent(API, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = b.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				fail = new IabResult(response, "Unable to buy item " + sku);
			} else {
				PendingIntent pi = b.getParcelable("BUY_INTENT");
				logd("Launching buy intent for " + sku + ". Request code: " + requestCode);
				// Recorded before the buy screen starts so the result that comes back to the
				// activity can be matched; if starting throws, the failure path below clears the
				// listener again.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pi.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (IabException e) {
			fail = e.getResult();
		} catch (RemoteException e) {
			fail = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		} catch (Exception e) {	// SendIntentException, or a bundle without BUY_INTENT
			fail = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		}
		mPurchaseListener = null;
		logd("Purchase failed: " + fail.getMessage());
		if (listener != null) {
			listener.onIabPurchaseFinished(fail, null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the callback, so a purchase that the callback itself starts keeps its own
		// listener.
		mPurchaseListener = null;
		IabResult result;
		Purchase purchase = null;
		// A missing intent counts as a bad reply, and an intent without RESPONSE_CODE counts as
		// OK.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// RESULT_OK with code OK parses the purchase, and RESULT_CANCELED reports USER_CANCELLED
		// whatever the code. Anything else reports the code, except that OK becomes BAD_RESPONSE
		// so a failure never reads as success; for example, RESULT_OK with code 7 gives a failure
		// with response 7.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			try {
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			} catch (Exception e) {	// missing or broken purchase data
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else {
			result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response, "Problem purchasing item.");
		}
		logd("Purchase finished: " + result.getMessage());
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	private void consume(Purchase p) throws IabException {
		IInAppBillingService s = service("consume");
		String token = p.getToken();
		// Purchase reads the token with optString, so a missing token arrives as an empty string
		// and is rejected here before Play is called.
		if (token == null || token.isEmpty()) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "PurchaseInfo is missing token for sku: " + p.getSku());
		}
		try {
			int response = s.consumePurchase(API, mContext.getPackageName(), token);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(response, "Error consuming sku " + p.getSku());
			}
			logd("Successfully consumed sku: " + p.getSku());
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + p.getOriginalJson());
		}
	}

	/**
	 * Each call starts its own thread, so the caller never waits; the listener is called without a
	 * null check and must be given.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// Bound to the main looper, so the listener runs on the UI thread whichever thread called
		// consumeAsync.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				IabResult r;
				try {
					consume(purchase);
					r = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
				} catch (IabException e) {
					r = e.getResult();
				}
				final IabResult result = r;
				handler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/** The owned purchases (INAPP_PURCHASE_DATA_LIST / INAPP_DATA_SIGNATURE_LIST). */
	private Bundle purchases() throws IabException {
		try {
			Bundle b = service("getPurchases").getPurchases(API, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
			int response = b.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(response, "Error refreshing inventory (querying owned items).");
			}
			// After this check both lists are non-null, so callers read them without further
			// checks.
			if (b.getStringArrayList("INAPP_PURCHASE_DATA_LIST") == null || b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST") == null) {
				throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
			}
			return b;
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying owned items.");
		}
	}

	/** true when an owned (not yet consumed) item remains. */
	public boolean hasConsumeRemaining() throws IabException {
		// Any owned entry counts, whatever its SKU.
		return !purchases().getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty();
	}

	/** Consumes one owned purchase and returns it, or null when none remains. */
	public Purchase consumeRemainingProduct() throws IabException {
		Bundle b = purchases();
		ArrayList<String> data = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		if (data.isEmpty()) {
			return null;
		}
		Purchase p;
		try {
			// Takes the first owned entry and the signature at the same index; to drain every
			// owned item, callers repeat the call until it returns null, and each call queries
			// Play again.
			p = new Purchase(data.get(0), b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(0));
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing owned purchase: " + data.get(0));
		}
		// Consumed before returning, so a failed consume throws and the purchase is not returned.
		consume(p);
		return p;
	}
}
