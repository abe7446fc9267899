package jp.ixdaro.Slash_of_the_Dragoon.util;

import java.util.HashMap;
import java.util.Map;

/**
 * queryInventory が集めた商品情報。
 */
public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();

	/** null when the store did not list the SKU. */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}
}
