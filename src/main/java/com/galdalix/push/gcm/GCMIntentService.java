/*
 * Reacts to GCM lifecycle events on the library's intent service. Registration and unregistration
 * are forwarded to GCMManager, which talks to the push server, while errors and deleted-message
 * notices are only logged and shown through PushUtils.displayMessage. Incoming messages are
 * scanned for package keywords that trigger app broadcasts.
 */
package com.galdalix.push.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.galdalix.packagebuddy.R;
import com.galdalix.push.PushUtils;
import com.galdalix.utilities.Logger;

public class GCMIntentService extends GCMBaseIntentService {
    private SharedPreferences m_prefs;
    
    public GCMIntentService() {
        // The sender id tells the base class which GCM sender to register with.
        super(PushUtils.SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
    	Logger.i("Device registered: regId = " + registrationId);
        PushUtils.displayMessage(context, "Your device registred with GCM");
        
        // Reads the stored user info.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both values default to empty strings when never stored; the hash is sent as the server's
        // name field.
        String backupHash = prefs.getString("userHashPref", "");
        String backupEmail = prefs.getString("userEmailPref", "");
        
        GCMManager.register(context, backupHash, backupEmail,"packagebuddy",registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    	Logger.i("Device unregistered");
    	
    	PushUtils.displayMessage(context, getString(R.string.gcm_unregistered));
        
        GCMManager.unregister(context, registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // Setup and handle logging.
    	m_prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The logging level is reset from the preference on every message, defaulting to errors
		// only.
		if (m_prefs.getBoolean("enableLoggingPref", false) == true) {
			Logger.setLevel(android.util.Log.VERBOSE);
		} else {
			Logger.setLevel(android.util.Log.ERROR);
		}
    	// The text is read from the msg extra; each keyword check is separate, and a null message
    	// triggers nothing.
    	String message = intent.getExtras().getString("msg");
        Logger.i("Received message: " + message);
        if ((message != null) && (message.contains("UPDATE_PACKAGES"))) {
        	PushUtils.sendBroadcast(context,".UPDATE_PACKAGES");        	
        }
        if ((message != null) && (message.contains("SYNC_PACKAGES"))) {
        	PushUtils.sendBroadcast(context,".SYNC_PACKAGES");        	
        }
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
    	Logger.i("Received deleted messages notification");
        // total is the count of messages the server dropped, inserted into the resource string.
        String message = getString(R.string.gcm_deleted, total);
        PushUtils.displayMessage(context, message);
    }

    @Override
    public void onError(Context context, String errorId) {
    	Logger.i("Received error: " + errorId);
        PushUtils.displayMessage(context, getString(R.string.gcm_error, errorId));
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
    	Logger.i("Received recoverable error: " + errorId);
        PushUtils.displayMessage(context, getString(
                R.string.gcm_recoverable_error, errorId));
        // The base class's result decides whether the library retries.
        return super.onRecoverableError(context, errorId);
    }
}
