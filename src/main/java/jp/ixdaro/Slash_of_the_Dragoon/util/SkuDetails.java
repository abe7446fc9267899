/*
 * One store product record, kept as raw JSON, with its productId read out so Inventory can key it.
 */
package jp.ixdaro.Slash_of_the_Dragoon.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ストアが返す商品情報 (JSON) 一件。
 */
public class SkuDetails {
	private final String mJson;
	private final String mSku;

	public SkuDetails(String json) throws JSONException {
		mJson = json;
		// A record without productId throws JSONException.
		mSku = new JSONObject(json).getString("productId");
	}

	public String getSku() {
		return mSku;
	}

	public String getJson() {
		return mJson;
	}
}
