//Stand-in for the Amazon in-app purchasing manager (billing; no store here, it answers unpaid). Each request
//returns a request id and answers the registered observer later on the main thread: a user id request answers
//FAILED (no store account), a purchase request answers FAILED with no receipt. Nothing is ever owned.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class PurchasingManager {

	private static BasePurchasingObserver m_observer;

	private PurchasingManager() {
	}

	public static void registerObserver(BasePurchasingObserver observer) {
		m_observer = observer;
	}

	public static String initiateGetUserIdRequest() {
		final String requestId = UUID.randomUUID().toString();
		answer(new Runnable() {
			public void run() {
				m_observer.onGetUserIdResponse(new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.FAILED, null));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseRequest(String sku) {
		final String requestId = UUID.randomUUID().toString();
		answer(new Runnable() {
			public void run() {
				m_observer.onPurchaseResponse(new PurchaseResponse(requestId,
						PurchaseResponse.PurchaseRequestStatus.FAILED, null));
			}
		});
		return requestId;
	}

	//Answers only when an observer is registered
	private static void answer(Runnable response) {
		if (m_observer != null) {
			new Handler(Looper.getMainLooper()).post(response);
		}
	}
}
