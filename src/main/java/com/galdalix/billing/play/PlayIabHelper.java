/*
 * Wraps the Google Play billing service for in-app items. startSetup binds to the service and sets
 * m_setupDone once the service reports in-app support. Every other call first checks that flag
 * and, when it is false, reports the not-set-up result at once without touching the service.
 * Inventory queries and consumes run the remote call on a new thread and post the result through
 * m_handler. The purchase flow starts the store's screen and keeps its request code and listener
 * until handleActivityResult receives the matching answer, and dispose clears that state, so
 * startSetup must run again before further use.
 */
package com.galdalix.billing.play;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.galdalix.billing.IabManager;
import com.galdalix.utilities.Logger;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the Google Play billing service (API version 3) for PlayIabManager. startSetup binds to
 * the service; when there is none, setup reports billing unavailable and every later call reports
 * a failure. A purchase counts only when its data verifies against the app's public key.
 * Listeners of the async calls are called on the main thread.
 */
public class PlayIabHelper {
	private final String TAG = getClass().getSimpleName();

	/**
	 * Billing API version sent with every service call; setup succeeds only if the service
	 * supports it for in-app items.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Key under which the service returns its response code, both in Bundles and in the purchase
	 * result Intent.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	/**
	 * Application context, so the helper keeps no activity alive; used for the package name and
	 * for binding and unbinding.
	 */
	private Context m_context;
	private String m_publicKey;
	/**
	 * Worker threads post their results through this handler.
	 */
	private Handler m_handler = new Handler(Looper.getMainLooper());

	/**
	 * Null until connected, and cleared again on disconnect or dispose.
	 */
	private IInAppBillingService m_service;
	/**
	 * Kept so dispose can unbind; left null when binding failed.
	 */
	private ServiceConnection m_serviceConn;
	/**
	 * True only between a successful setup check and a disconnect or dispose; every billing call
	 * checks it first.
	 */
	private boolean m_setupDone = false;

	//The purchase flow waiting for its activity result
	private int m_requestCode;
	/**
	 * Set only after the buy screen has started, and cleared by handleActivityResult before it
	 * calls back, so each purchase is answered once.
	 */
	private OnIabPurchaseFinishedListener m_purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(PlayIabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(PlayIabResult result, PlayInventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(PlayIabResult result, PlayPurchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(PlayPurchase purchase, PlayIabResult result);
	}

	public PlayIabHelper(Context context, String base64PublicKey) {
		m_context = context.getApplicationContext();
		m_publicKey = base64PublicKey;
	}

	/**
	 * Binds to the billing service and checks that it supports in-app items.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Logger.d(TAG, "Binding to the billing service.");
		m_serviceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				m_service = IInAppBillingService.Stub.asInterface(binder);
				//A bind that connects to nothing means there is no store
				if (m_service == null) {
					listener.onIabSetupFinished(unavailable());
					return;
				}
				try {
					// Any code other than OK from the support check is passed to the listener
					// unchanged, and setup stays not done.
					int response = m_service.isBillingSupported(API_VERSION, m_context.getPackageName(), ITEM_TYPE_INAPP);
					if (response != IabManager.IAB_RESULT_OK) {
						listener.onIabSetupFinished(new PlayIabResult(response, "Billing unavailable: in-app items not supported."));
						return;
					}
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new PlayIabResult(IabManager.IAB_REMOTE_EXCEPTION, "Billing unavailable: remote exception during setup."));
					return;
				}
				m_setupDone = true;
				listener.onIabSetupFinished(new PlayIabResult(IabManager.IAB_RESULT_OK, "Setup successful."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a lost connection, later calls get the not-set-up result until startSetup
				// runs again.
				m_service = null;
				m_setupDone = false;
			}
		};

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// bindService returns false when no matching service exists; the connection is then
		// dropped so dispose does not try to unbind it.
		if (!m_context.bindService(intent, m_serviceConn, Context.BIND_AUTO_CREATE)) {
			m_serviceConn = null;
			listener.onIabSetupFinished(unavailable());
		}
	}

	/**
	 * Asks the store which in-app items are owned.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		if (!m_setupDone) {
			listener.onQueryInventoryFinished(notSetUp(), null);
			return;
		}
		// Copied on the calling thread, so the worker keeps this service even if a disconnect
		// clears the field while it runs.
		final IInAppBillingService service = m_service;
		new Thread(new Runnable() {
			public void run() {
				final PlayInventory inventory = new PlayInventory();
				PlayIabResult result;
				try {
					Bundle owned = service.getPurchases(API_VERSION, m_context.getPackageName(), ITEM_TYPE_INAPP, null);
					int response = owned.getInt(RESPONSE_CODE);
					if (response != IabManager.IAB_RESULT_OK) {
						result = new PlayIabResult(response, "Error refreshing inventory (querying owned items).");
					} else {
						result = new PlayIabResult(IabManager.IAB_RESULT_OK, "Inventory refresh successful.");
						ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// Items are checked in order and the loop stops at the first bad
						// signature. With three owned items where the second fails, the inventory
						// holds only the first and the result is verification failed. The listener
						// then receives null, because the inventory is passed on only with a
						// successful result.
						for (int i = 0; i < dataList.size(); i++) {
							if (!verify(dataList.get(i), signatureList.get(i))) {
								result = new PlayIabResult(IabManager.IAB_VERIFICATION_FAILED, "Signature verification failed for an owned item.");
								break;
							}
							inventory.addPurchase(new PlayPurchase(dataList.get(i)));
						}
					}
				} catch (RemoteException e) {
					result = new PlayIabResult(IabManager.IAB_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					// Thrown when PlayPurchase cannot parse an item's purchase data.
					result = new PlayIabResult(IabManager.IAB_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final PlayIabResult finalResult = result;
				m_handler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inventory : null);
					}
				});
			}
		}).start();
	}

	/**
	 * Consumes a purchase, so a consumable item can be bought again.
	 */
	public void consumeAsync(final PlayPurchase purchase, final OnConsumeFinishedListener listener) {
		if (!m_setupDone) {
			listener.onConsumeFinished(purchase, notSetUp());
			return;
		}
		final IInAppBillingService service = m_service;
		new Thread(new Runnable() {
			public void run() {
				PlayIabResult result;
				try {
					// The purchase token names what to consume; any code but OK is passed on
					// unchanged.
					int response = service.consumePurchase(API_VERSION, m_context.getPackageName(), purchase.getToken());
					if (response == IabManager.IAB_RESULT_OK) {
						result = new PlayIabResult(response, "Successful consume of sku " + purchase.getSku());
					} else {
						result = new PlayIabResult(response, "Error consuming sku " + purchase.getSku());
					}
				} catch (RemoteException e) {
					result = new PlayIabResult(IabManager.IAB_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
				}
				final PlayIabResult finalResult = result;
				m_handler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		// Sends an empty developer payload.
		launchPurchaseFlow(act, sku, requestCode, listener, "");
	}

	/**
	 * Starts the store's purchase screen; its answer comes back through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		if (!m_setupDone) {
			listener.onIabPurchaseFinished(notSetUp(), null);
			return;
		}
		try {
			Bundle buyIntentBundle = m_service.getBuyIntent(API_VERSION, m_context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != IabManager.IAB_RESULT_OK) {
				listener.onIabPurchaseFinished(new PlayIabResult(response, "Unable to buy item."), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			// Recorded only after the screen has started; when starting fails, the listener is
			// told at once and nothing waits for a result.
			m_requestCode = requestCode;
			m_purchaseListener = listener;
		} catch (SendIntentException e) {
			listener.onIabPurchaseFinished(new PlayIabResult(IabManager.IAB_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new PlayIabResult(IabManager.IAB_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
		}
	}

	/**
	 * Hands the store's purchase answer to the waiting listener.
	 * @return false when the result is not for the purchase flow
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with another request code, or with no flow waiting, is left for the caller to
		// handle.
		if (requestCode != m_requestCode || m_purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = m_purchaseListener;
		// Cleared before any callback, so a repeated result is ignored and the listener may start
		// a new flow.
		m_purchaseListener = null;

		// Checks run from the activity result code to the service's response code to the
		// signature, and the first one that fails decides the reported result.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new PlayIabResult(IabManager.IAB_USER_CANCELLED, "User canceled."), null);
		} else if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new PlayIabResult(IabManager.IAB_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		} else if (data == null) {
			listener.onIabPurchaseFinished(new PlayIabResult(IabManager.IAB_BAD_RESPONSE, "Null data in IAB result."), null);
		} else if (data.getIntExtra(RESPONSE_CODE, 0) != IabManager.IAB_RESULT_OK) {
			listener.onIabPurchaseFinished(new PlayIabResult(data.getIntExtra(RESPONSE_CODE, 0), "Problem purchasing item."), null);
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			if (!verify(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
				listener.onIabPurchaseFinished(new PlayIabResult(IabManager.IAB_VERIFICATION_FAILED, "Signature verification failed."), null);
				return true;
			}
			try {
				PlayPurchase purchase = new PlayPurchase(purchaseData);
				listener.onIabPurchaseFinished(new PlayIabResult(IabManager.IAB_RESULT_OK, "Success"), purchase);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new PlayIabResult(IabManager.IAB_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		}
		return true;
	}

	/**
	 * Unbinds from the billing service; the helper is not set up afterwards.
	 */
	public void dispose() {
		if (m_serviceConn != null) {
			m_context.unbindService(m_serviceConn);
		}
		m_serviceConn = null;
		m_service = null;
		m_setupDone = false;
		// A purchase answer that arrives after dispose is then ignored by handleActivityResult.
		m_purchaseListener = null;
	}

	/**
	 * Checks the store's SHA1withRSA signature of the purchase data against the public key.
	 */
	private boolean verify(String signedData, String signature) {
		try {
			// The key is decoded from Base64 on every call; a malformed key or signature throws
			// and ends in false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_publicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signed data is encoded with the platform default charset before hashing.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Logger.e(TAG, "Purchase signature not verified", e);
			return false;
		}
	}

	private PlayIabResult unavailable() {
		Logger.d(TAG, "No billing service found.");
		return new PlayIabResult(IabManager.IAB_RESULT_BILLING_UNAVAILABLE, "Billing unavailable: no billing service on this device.");
	}

	/**
	 * Reported with the same code as a missing store; only the message differs.
	 */
	private PlayIabResult notSetUp() {
		return new PlayIabResult(IabManager.IAB_RESULT_BILLING_UNAVAILABLE, "Billing unavailable: in-app billing is not set up.");
	}
}
