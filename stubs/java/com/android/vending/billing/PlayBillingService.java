/* Stand-in for the Play Store's in-app billing service (API 3, "inapp"): a product catalogue, the purchases each
 * package owns, and purchase JSON signed with its own RSA key. It answers UNPAID: nothing is owned and nothing is
 * bought until a test calls pay() in place of the user paying in the Play dialog. No network. */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PlayBillingService extends IInAppBillingService.Stub {
	private static final String TAG = "PlayBilling";
	private final Context mContext;
	private final KeyPair mKeys;
	private final Map<String, String> mCatalogue = new LinkedHashMap<>();	// sku -> details JSON
	private final Map<String, Map<String, String[]>> mOwned = new HashMap<>();	// package -> sku -> {json, signature, token}
	private int mOrders = 0;

	public PlayBillingService(Context context) {
		mContext = context;
		try {
			mKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** price is the shown text, e.g. "¥120"; micros 0 leaves the micros field out, as older Play versions answered. */
	public synchronized void addProduct(String sku, String price, long priceAmountMicros, String currencyCode) {
		Log.d(TAG, "addProduct " + sku + " " + price);
		try {
			mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
					.put("price_amount_micros", priceAmountMicros > 0 ? (Object) priceAmountMicros : null).put("price_currency_code", currencyCode)
					.put("title", sku).put("description", "").toString());
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private Map<String, String[]> owned(String packageName) {
		return mOwned.computeIfAbsent(packageName, k -> new LinkedHashMap<>());
	}

	@Override
	public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
		Log.d(TAG, "isBillingSupported " + apiVersion + " " + packageName + " " + type);
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		Log.d(TAG, "getSkuDetails " + packageName + " " + skus);
		Bundle b = new Bundle();
		if (skus == null) {
			b.putInt("RESPONSE_CODE", 5);
			return b;
		}
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skus) {
			if (mCatalogue.containsKey(sku)) details.add(mCatalogue.get(sku));
		}
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle b = new Bundle();
		int code = buyCode(packageName, sku);
		Log.d(TAG, "getBuyIntent " + packageName + " " + sku + " -> " + code);
		b.putInt("RESPONSE_CODE", code);
		if (code == 0) {
			Intent i = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku).putExtra("package", packageName);
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, i,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return b;
	}

	/** 4 ITEM_UNAVAILABLE for an unknown SKU, 7 ITEM_ALREADY_OWNED, else 0. */
	private int buyCode(String packageName, String sku) {
		return !mCatalogue.containsKey(sku) ? 4 : owned(packageName).containsKey(sku) ? 7 : 0;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), sigs = new ArrayList<>();
		for (Map.Entry<String, String[]> e : owned(packageName).entrySet()) {
			skus.add(e.getKey());
			data.add(e.getValue()[0]);
			sigs.add(e.getValue()[1]);
		}
		Log.d(TAG, "getPurchases " + packageName + " -> " + skus);
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
		return b;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		boolean found = owned(packageName).values().removeIf(p -> p[2].equals(purchaseToken));
		Log.d(TAG, "consumePurchase " + packageName + " " + purchaseToken + " -> " + (found ? 0 : 8));
		return found ? 0 : 8;
	}

	/** The user pays in the Play dialog: records the purchase as owned and returns the result Intent Play delivers. */
	public synchronized Intent pay(String packageName, String sku) {
		int code = buyCode(packageName, sku);
		Log.d(TAG, "pay " + packageName + " " + sku + " -> " + code);
		Intent result = new Intent().putExtra("RESPONSE_CODE", code);
		if (code != 0) return result;
		try {
			String token = UUID.randomUUID().toString();
			String json = new JSONObject().put("orderId", "GPA." + (++mOrders)).put("packageName", packageName)
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("purchaseToken", token).toString();
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(mKeys.getPrivate());
			s.update(json.getBytes("UTF-8"));
			String sig = Base64.getEncoder().encodeToString(s.sign());
			owned(packageName).put(sku, new String[] { json, sig, token });
			return result.putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", sig);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The user backs out of the Play dialog. */
	public Intent cancel() {
		Log.d(TAG, "cancel");
		return new Intent().putExtra("RESPONSE_CODE", 1);
	}
}
