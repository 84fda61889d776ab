/*
 * Provides a default in-app billing manager with no store behind it, which store-specific managers
 * extend. getInstance creates one shared static instance on first use, and setIabService can
 * replace it, so callers reach whichever store implementation was installed. Callers register
 * entitlement SKUs first; init then opens private shared preferences and rebuilds the
 * owned-entitlement list from the boolean stored under each SKU. addEntitlement and
 * removeEntitlement keep that list and the preferences in step. The purchase, update and destroy
 * methods do nothing here and handleResult returns false, while the static log helpers add a
 * billing prefix before passing messages to Logger.
 */
package com.galdalix.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galdalix.utilities.Logger;

import java.util.Vector;

/**
 * 
 * IabManager generic purchase
 * 
 */

public class IabManager {

	/**
	 * Store type codes returned by getType; IAB_NONE marks this base manager with no store behind
	 * it.
	 */
	public static final int IAB_NONE = -1;
	public static final int IAB_GOOGLE_PLAY = 0;
	public static final int IAB_AMAZON_APPSTORE = 1;
	public static final int RC_REQUEST = 10001;
	public static final int UPDATE_REQUEST = 10002;

	// commands
	public static final int IAB_ADD_SKU = 0;
	public static final int IAB_LOAD_SKU = 1;
	public static final int IAB_REMOVE_SKU = 2;
	public static final int IAB_CONSUME_SKU = 3;
	public static final int IAB_SUBSCRIBE_SKU = 4;
	public static final int IAB_FAILED_SKU = 5;
	public static final int IAB_INVALID_SKU = 6;

	public static final int IAB_LOAD_PREV = 7;

	public static final int IAB_RESULT_OK = 0;
	public static final int IAB_RESULT_USER_CANCELED = 1;

	// error handling
	public static final int IAB_ERROR_BASE = -1000;
	public static final int IAB_BAD_RESPONSE = IAB_ERROR_BASE - 2; // -1002
	public static final int IAB_REMOTE_EXCEPTION = IAB_ERROR_BASE - 1; // -1001
	public static final int IAB_VERIFICATION_FAILED = IAB_ERROR_BASE - 3; // -1003
	public static final int IAB_SEND_INTENT_FAILED = IAB_ERROR_BASE - 4; // -1004
	public static final int IAB_USER_CANCELLED = IAB_ERROR_BASE - 5; // -1005
	public static final int IAB_UNKNOWN_PURCHASE_RESPONSE = IAB_ERROR_BASE - 6; // -1006
	public static final int IAB_MISSING_TOKEN = IAB_ERROR_BASE - 7; // -1007
	public static final int IAB_UNKNOWN_ERROR = IAB_ERROR_BASE - 8; // -1008

	public static final int IAB_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IAB_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int IAB_RESULT_DEVELOPER_ERROR = 5;
	public static final int IAB_RESULT_ERROR = 6;
	public static final int IAB_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int IAB_RESULT_ITEM_NOT_OWNED = 8;

	private final String TAG = "IabManager";
	
	// SKUs 
    protected Vector<String> m_entitlementSKUs = new Vector<>();
    protected Vector<String> m_consumableSKUs = new Vector<>();
    
    // owned entitlements, mirrored in shared preferences
    protected Vector<String> m_entitlements = new Vector<>();
    
    protected SharedPreferences m_prefs;

	// the singleton instance
	protected static IabManager m_instance = null;
	
	private static boolean m_debugLog = false;
	
	protected IabManager() {
		
	}

	/**
	 * Creates a base instance on the first call only; once setIabService has stored another
	 * object, that object is returned instead.
	 */
	public static IabManager getInstance() {
		
		if(m_instance == null) {
			m_instance = new IabManager();
		}

		return m_instance;
	}
	
	public int getType()
	{
		return IAB_NONE;
	}

	/**
	 * init must run before addEntitlement or removeEntitlement, which use the m_prefs set here. It
	 * must also run after the entitlement SKUs are registered, since only SKUs already in
	 * m_entitlementSKUs are restored; publicKey is not read.
	 */
	public void init(Context context, String publicKey) {

		m_prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		
		String sku;
		
		for (int i = 0 ; i<m_entitlementSKUs.size() ; i++)
		{
			sku =  m_entitlementSKUs.elementAt(i);
			// An SKU with no stored value reads as false and is removed, so SKUs a (stored true)
			// and b (absent) leave only a in the list.
			if (m_prefs.getBoolean(sku, false))
			{
				m_entitlements.add(sku);	
			}
			else
			{
				m_entitlements.remove(sku);
			}
		}
	}
	
	public void update(Context context, String publicKey) {

	}
	
	public void setIabService(IabManager service) {

		// Replaces the shared static instance, so later IabManager.getInstance calls return
		// service.
		m_instance = service;
	}
	
	public void destroy() {

	}

    public boolean handleResult(int requestCode, int resultCode, Intent data) {
    	return false;
    }
    
	public void purchase(Activity activity, String sku) {

	}
	
	public void purchase(Activity activity, String sku, String itemType) {

	}

    public void alert(Context context, String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(context);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        logDebug(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Checks only the in-memory list filled by init and addEntitlement, not the preferences.
     */
    public boolean hasEntitlement(String sku)
    {
    	return m_entitlements.contains(sku);
    }
    
    public void addEntitlement(String sku)
    {
		// The flag is stored before the list changes, even when the list already holds the SKU;
		// commit writes synchronously, and the contains check keeps duplicates out of the list.
		m_prefs.edit().putBoolean(sku, true).commit();
		
		if(!m_entitlements.contains(sku))
    	{
    		m_entitlements.add(sku);
    	}
	}
    
    public void removeEntitlement(String sku)
    {
		// Storing false rather than deleting the key makes a later init treat the SKU as not
		// owned.
		m_prefs.edit().putBoolean(sku, false).commit();
		m_entitlements.remove(sku);
	}
    
    /**
     * Returns the field itself rather than a copy, so changes a caller makes alter the registered
     * SKUs.
     */
    public Vector<String> getEntitlementSKUs()
    {
    	return m_entitlementSKUs;
    }
    
    public Vector<String> getConsumableSKUs()
    {
    	return m_consumableSKUs;
    }
    
    public void addEntitlementSKU(String sku)
    {
    	if(!m_entitlementSKUs.contains(sku))
    	{
    		m_entitlementSKUs.add(sku);
    	}
    }
    
    public void addConsumableSKU(String sku)
    {
    	if(!m_consumableSKUs.contains(sku))
    	{
    		m_consumableSKUs.add(sku);
    	}
    }
    
    /** Logs a debug message. */
    public static void logDebug(String mDebugTag, String msg) {
        // Debug output appears only while m_debugLog is true; errors and warnings below always go
        // to Logger.
        if (m_debugLog) Logger.d(mDebugTag, msg);
    }

    /** Logs an error message. */
    public static void logError(String mDebugTag, String msg) {
    	Logger.e(mDebugTag, "In-app billing error: " + msg);
    }

    /** Logs an error message with exception details. */
    public static void logError(String mDebugTag, String msg, Throwable e) { 
    	Logger.e(mDebugTag, "In-app billing error: " + msg, e);
    }

    /** Logs a warning. */
    public static void logWarn(String mDebugTag, String msg) {
    	Logger.w(mDebugTag, "In-app billing warning: " + msg);
    }
}
