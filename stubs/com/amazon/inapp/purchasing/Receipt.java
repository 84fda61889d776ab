//Stand-in for the Amazon in-app purchasing receipt: the SKU that was bought.
package com.amazon.inapp.purchasing;

public final class Receipt {

	private final String m_sku;

	Receipt(String sku) {
		m_sku = sku;
	}

	public String getSku() {
		return m_sku;
	}
}
