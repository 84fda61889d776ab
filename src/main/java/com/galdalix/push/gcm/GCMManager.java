/*
 * Reports GCM registration changes to the push server in the background. register posts the id,
 * stored hash and email to register.php with up to five attempts and growing pauses, and
 * unregister posts only the id to unregister.php once; each records the outcome with
 * GCMRegistrar.setRegisteredOnServer and shows progress through PushUtils.displayMessage. Both
 * return at once, since the posting happens on a new thread.
 */
package com.galdalix.push.gcm;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.galdalix.packagebuddy.R;
import com.galdalix.push.PushManager;
import com.galdalix.push.PushUtils;
import com.galdalix.utilities.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GCMManager extends PushManager {
	/**
     * Register device with generic info.
     */
	public static void register(final Context context, final String name, final String email, final String system, final String regId) {
		Logger.i("registering device (regId = " + regId + ")");
        final String serverUrl = PushUtils.SERVER_URL + "register.php";
        // Once GCM returns a registration id, we need to register on our server
        // As the server might be down, we will retry it a couple times.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("regId", regId);
        params.put("name", name);
        params.put("email", email);
        params.put("type", "gcm");
        params.put("system", system);
        // The work runs on its own thread so the calling callback is not held up by network calls
        // and sleeps.
        final Thread postThread = new Thread() {
        	@Override
        	public void run() {
		        // The first pause is 2000 to 2999 ms and doubles after each failure; starting at
		        // 2500, the pauses are 2500, 5000, 10000 and 20000 ms between the five attempts.
		        long backoff = 2000 + random.nextInt(1000);
		        for (int i = 1; i <= 5; i++) {
		            Logger.d("Attempt #" + i + " to register");
		            try {
		            	PushUtils.displayMessage(context, context.getString(
		            			R.string.server_registering, i, 5));
		                post(serverUrl, params);
		                // Reached only when post returned without an IOException, so the flag is
		                // set just after a successful post.
		                GCMRegistrar.setRegisteredOnServer(context, true);
		                String message = context.getString(R.string.server_registered);
		                PushUtils.displayMessage(context, message);
		                return;
		            } catch (IOException e) {                
		            	// Here we are simplifying and retrying on any error.
		            	Logger.e("Failed to register on attempt " + i + ":" + e);
		                // There is no pause after the fifth failure; the loop ends and the error
		                // message below is shown.
		                if (i == 5) {
		                    break;
		                }
		                try {
		                	Logger.d("Sleeping for " + backoff + " ms before retry");
		                    Thread.sleep(backoff);
		                } catch (InterruptedException e1) {
		                	Logger.d("Thread interrupted: abort remaining retries!");
		                    // Restores the interrupt flag and stops without showing the final
		                    // error message.
		                    Thread.currentThread().interrupt();
		                    return;
		                }
		                // increase backoff exponentially
		                backoff *= 2;
		            }
		        }
		        String message = context.getString(R.string.server_register_error,
		                5);
		        PushUtils.displayMessage(context, message);
        	}
        };
        postThread.start();
	}
	
	/**
     * Unregister this account/device pair within the server.
     */
    public static void unregister(final Context context, final String regId) {
    	Logger.i("unregistering device (regId = " + regId + ")");
        final String serverUrl = PushUtils.SERVER_URL + "unregister.php";
                
        final Map<String, String> params = new HashMap<String, String>();
        params.put("regId", regId);
        final Thread postThread = new Thread() {
        	@Override
        	public void run() {
        		// A single attempt with no retry; on failure the registered flag is left unchanged
        		// and the exception text is shown.
        		try {
                    post(serverUrl, params);
                    GCMRegistrar.setRegisteredOnServer(context, false);
                    String message = context.getString(R.string.server_unregistered);
                    PushUtils.displayMessage(context, message);
                } catch (IOException e) {
                    String message = context.getString(R.string.server_unregister_error,e.getMessage());
                    PushUtils.displayMessage(context, message);
                }
        	}
        };
        postThread.start();
    }
}
