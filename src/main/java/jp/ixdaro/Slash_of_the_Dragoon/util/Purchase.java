/*
 * Holds one purchase: the JSON and the signature as given, plus the SKU, order id and token, which
 * are read from that JSON once at construction.
 */
package jp.ixdaro.Slash_of_the_Dragoon.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入一件。original は Play が署名した購入 JSON そのまま、signature はその署名 (Base64)。
 */
public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mOrderId;
	private final String mToken;

	public Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		mOriginalJson = json;
		mSignature = signature;
		// productId is required, since getString throws JSONException without it; orderId and
		// purchaseToken become empty strings when missing, and consume rejects an empty token.
		mSku = o.getString("productId");
		mOrderId = o.optString("orderId");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getToken() {
		return mToken;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}
}
