/*
 * Collects the verified purchases from one inventory query, keyed by SKU.
 */
package com.galdalix.billing.play;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified purchases the Play store reported, by SKU.
 */
public class PlayInventory {
	/**
	 * A second purchase with the same SKU replaces the first.
	 */
	private Map<String, PlayPurchase> m_purchases = new HashMap<String, PlayPurchase>();

	public boolean hasPurchase(String sku) {
		return m_purchases.containsKey(sku);
	}

	public PlayPurchase getPurchase(String sku) {
		return m_purchases.get(sku);
	}

	void addPurchase(PlayPurchase purchase) {
		m_purchases.put(purchase.getSku(), purchase);
	}
}
