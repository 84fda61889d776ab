package com.galdalix.billing.play;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A verified purchase as the Play store reports it, read from its signed JSON data.
 */
public class PlayPurchase {
	private String m_sku;
	private String m_token;
	private String m_originalJson;

	public PlayPurchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		m_sku = o.optString("productId");
		m_token = o.optString("purchaseToken");
		m_originalJson = jsonPurchaseInfo;
	}

	public String getSku() {
		return m_sku;
	}

	/** The token the store needs to consume the purchase. */
	public String getToken() {
		return m_token;
	}

	public String toString() {
		return "PurchaseInfo: " + m_originalJson;
	}
}
