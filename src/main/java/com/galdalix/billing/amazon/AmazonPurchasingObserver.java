package com.galdalix.billing.amazon;

import android.app.Activity;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.galdalix.billing.IabManager;
import com.galdalix.utilities.Logger;

/**
 * Amazon Appstore observer registered by AmazonIabManager. Records the SKUs the store reports
 * as bought as entitlements.
 */
public class AmazonPurchasingObserver extends BasePurchasingObserver {
	private final String TAG = getClass().getSimpleName();

	public AmazonPurchasingObserver(Activity activity) {
		super(activity);
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse response) {
		Logger.d(TAG, "User id response: " + response.getUserIdRequestStatus() + " " + response.getUserId());
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		Logger.d(TAG, "Purchase response " + response.getRequestId() + ": " + response.getPurchaseRequestStatus());

		//Only a successful purchase carries the bought SKU
		if (response.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
			IabManager.getInstance().addEntitlement(response.getReceipt().getSku());
		}
	}
}
