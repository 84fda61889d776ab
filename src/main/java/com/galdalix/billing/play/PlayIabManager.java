/*
 * Connects Google Play in-app billing to the shared IabManager entitlement lists. update builds
 * one PlayIabHelper, queries inventory once setup succeeds, then grants or revokes each
 * entitlement SKU and consumes owned consumables. Purchases report to mPurchaseFinishedListener,
 * which adds entitlements or starts consumption, and consumption results reach
 * mConsumeFinishedListener. m_context, set on each update, is what alerts and the UI refresh use.
 * purchase and handleResult do nothing until update has built a helper, and destroy drops it so
 * the next update repeats setup.
 */
package com.galdalix.billing.play;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galdalix.base.BaseActivity;
import com.galdalix.billing.IabManager;
import com.galdalix.utilities.Logger;

public class PlayIabManager extends IabManager {
	//Variables
    private final String TAG = "PlayIabManager";
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    protected static PlayIabManager m_instance;
    
    protected Context m_context;
    
    //Play Helpers
    protected PlayIabHelper m_helper;
	
	//Constructors
	protected PlayIabManager() {
		super();
	}
	
	//Getters
	public static PlayIabManager getInstance(Context context, String publicKey) {
		// Context and key are not used here; the key reaches the helper through update.
		if(m_instance == null)
			m_instance = new PlayIabManager();
		
		return m_instance;
	}

	@Override
	public int getType() {
		return IAB_GOOGLE_PLAY;
	}

	//Initialize IAP Manager
	public void init(Context context, String publicKey) {
		super.init(context, publicKey);
	}
	
	//Update IAP Service, called in onResume
	public void update(Context context, String publicKey) {
		Logger.d(TAG, "Starting IAB setup.");
		// Stored before the null check, so a resumed activity replaces the old context even when
		// the helper already exists.
		m_context = context;
		//Start Helper
		if(m_helper == null) {
	        // Only built when no helper exists, so repeated onResume calls do not restart setup or
	        // re-query inventory.
	        m_helper = new PlayIabHelper(context, publicKey);
	        m_helper.startSetup(new PlayIabHelper.OnIabSetupFinishedListener() {
	        	public void onIabSetupFinished(PlayIabResult result) {
	        		Logger.d(TAG, "Setup finished.");
	
	        		if (!result.isSuccess()) {
	        			Logger.d(TAG, "Problem setting up in-app billing: " + result);
	        			// After a failed setup no inventory is queried, so entitlements keep their
	        			// earlier state.
	        			return;
	        		}
	
	        		// IAB is set up. Now get an inventory of stuff we own.
	        		Logger.d(TAG, "Setup successful. Querying inventory.");
	        		m_helper.queryInventoryAsync(mGotInventoryListener);
	        	}
	        });
		}
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
    private PlayIabHelper.QueryInventoryFinishedListener mGotInventoryListener = new PlayIabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(PlayIabResult result, PlayInventory inventory) {
        	Logger.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
            	Logger.d(TAG, "Failed to query inventory: " + result);
            	return;
            }

        	Logger.d(TAG, "Query inventory was successful.");
            
            //Add entitlements
            for(int i=0; i < m_entitlementSKUs.size(); i++) {
            	// Each listed entitlement follows the inventory: owned SKUs are added and missing
            	// ones removed.
            	if(inventory.hasPurchase(m_entitlementSKUs.elementAt(i))) {
            		logDebug(TAG, "we has " + m_entitlementSKUs.elementAt(i));
            		addEntitlement(m_entitlementSKUs.elementAt(i));	
            	} else {
            		removeEntitlement(m_entitlementSKUs.elementAt(i));
            	}
			}

            //Pop off consumables
            for(int i=0; i < m_consumableSKUs.size(); i++) {
                if (inventory.hasPurchase(m_consumableSKUs.elementAt(i))) {
                	Logger.d(TAG, "We have consumable. Consuming it.");
                	// Only the first owned consumable in list order is consumed in this pass, and
                	// the return skips the UI refresh below.
                	m_helper.consumeAsync(inventory.getPurchase(m_consumableSKUs.elementAt(i)), mConsumeFinishedListener);
                	//We consume one at a time, and be all over from here.
                	return;
                }
            }
            //Update UI for entitlements
            try {
            	((BaseActivity)m_context).updateUIForVersion();
            } catch(Exception e) {
            	//Ignore, the context may not be a BaseActivity
            }
        	// The cast above throws unless m_context is a BaseActivity, and that failure is
        	// ignored.
        	Logger.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };
    
    // Callback for when a purchase is finished
    private PlayIabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new PlayIabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(PlayIabResult result, PlayPurchase purchase)  {
        	Logger.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
            	Logger.d(TAG, "Error purchasing: " + result);
            	// A failed purchase alerts with the result message and grants nothing.
            	alert(m_context, "Error purchasing. " + result.getMessage());
                return;
            } else {
            	Logger.d(TAG, "Purchase successful.");

            	//Entitlements
            	if(m_entitlementSKUs.contains(purchase.getSku())) {
            		// Entitlements are checked first, so a SKU in both lists is only added as an
            		// entitlement; one in neither list is just logged.
            		addEntitlement(purchase.getSku());
            		//Let's alert the user
                	alert(m_context, "Purchase Successful. Thank you");
            		
            	} else if(m_consumableSKUs.contains(purchase.getSku())) {
                    // Consumable purchase, so consume it.
                	Logger.d(TAG, "Purchase is consuamble. Starting consumption of " + purchase.getSku() + ".");
                	m_helper.consumeAsync(purchase, mConsumeFinishedListener);
                	//Let's alert the user
                	alert(m_context, "Consumable Purchase Successful. Thank you");
                }
            }
            
        }
    };
    
    // Called when consumption is complete
    private PlayIabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new PlayIabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(PlayPurchase purchase, PlayIabResult result) {
        	Logger.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
            	Logger.d(TAG, "Consumption successful. Provisioning.");
            	// Only success alerts; a failed consumption is logged.
            	alert(m_context, "Consumable Purchase Successful. Thank you");
            }
            else {
            	Logger.d(TAG, "Error while consuming: " + result);
            }
        	Logger.d(TAG, "End consumption flow.");
        }
    };
	
	//Disposes of IAP. Called in onDestroy
	public void destroy() {
		Logger.d(TAG, "Destroying helper.");
		if(m_helper != null) {
			m_helper.dispose();
		}
		// Cleared even when already null, so handleResult and purchase become no-ops until update
		// runs setup again.
		m_helper = null;
	}

	//Standard IAP Flow
	public boolean handleResult(int requestCode, int resultCode, Intent data) {
		// False without a helper tells the caller the result was not handled here.
		return m_helper != null ? m_helper.handleActivityResult(requestCode, resultCode, data) : false;
    }

    //Standard IAP Flow
	public void purchase(Activity act, String productID) {
		// Without a helper the purchase is dropped; both overloads use request code 10001.
		if(m_helper != null)
			m_helper.launchPurchaseFlow(act, productID, 10001, mPurchaseFinishedListener);
	}
	
	//Standard IAP Flow
	public void purchase(Activity act, String productID, String extraData) {
		// extraData is passed through to the helper's purchase flow.
		if(m_helper != null)
			m_helper.launchPurchaseFlow(act, productID, 10001, mPurchaseFinishedListener, extraData);
	}
}
