/*
 * Handles Amazon Appstore billing on top of the base manager. init registers a purchasing observer
 * with PurchasingManager. Each purchase starts a request, and the request id PurchasingManager
 * returns is stored in m_requestIds against its SKU.
 */
package com.galdalix.billing.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.galdalix.billing.IabManager;
import com.galdalix.utilities.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * AmazonIabManager handles Amazon Appstore IAB
 * 
 */

public class AmazonIabManager extends IabManager {

	// the singleton instance
	protected static AmazonIabManager m_instance;

	private AmazonPurchasingObserver m_amazonPurchaseObserver;
	// purchase request ids mapped to their SKUs
	protected Map<String, String> m_requestIds = new HashMap<String, String>();

	protected AmazonIabManager() {

	}

	/**
	 * Both arguments are ignored. The instance lives in this class's own m_instance, separate from
	 * the base field, so IabManager.getInstance returns it only after setIabService.
	 */
	public static AmazonIabManager getInstance(Context context, String publicKey) {
		
		if(m_instance == null) {
			m_instance = new AmazonIabManager();
		}

		return m_instance;
	}
	
	public int getType()
	{
		return IAB_AMAZON_APPSTORE;
	}

	public void init(Context context, String publicKey) {

		super.init(context, publicKey);

		// The context must be an Activity or this cast throws ClassCastException; the base init
		// runs first, so stored entitlements are loaded before the observer is registered.
		m_amazonPurchaseObserver = new AmazonPurchasingObserver((Activity) context);
        PurchasingManager.registerObserver(m_amazonPurchaseObserver);
	}
	
	public void update(Context context, String publicKey) {

		Logger.d("init user: " + PurchasingManager.initiateGetUserIdRequest());
	}

	public void destroy() {

	}

    public boolean handleResult(int requestCode, int resultCode, Intent data) {
    	return false;
    }
    
	public void purchase(Activity activity, String sku) {
		String requestId = PurchasingManager.initiatePurchaseRequest(sku);
		// Maps the returned request id to its SKU; a repeated id overwrites the earlier SKU, and
		// only this two-argument purchase records anything.
		storeRequestId(requestId, sku);
	}
	
	public void purchase(Activity activity, String sku, String itemType) {

	}

    private void storeRequestId(String requestId, String key) {
    	m_requestIds.put(requestId, key);
    }

}
