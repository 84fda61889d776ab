/*
 * Handles ADM push callbacks. The nested Receiver ties incoming ADM intents to this handler class;
 * onRegistered reports a new registration id to the push server, and onMessage looks for package
 * keywords in the payload and schedules the matching app broadcast through
 * PushUtils.sendBroadcast. Unregistration and registration errors have empty handlers.
 */
package com.galdalix.push.adm;

import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.galdalix.packagebuddy.R;
import com.galdalix.push.PushManager;
import com.galdalix.push.PushUtils;
import com.galdalix.utilities.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ADMMessageHandler extends ADMMessageHandlerBase {

	public ADMMessageHandler() {
		// The base class needs a name for its worker service, and the class name is used.
		super(ADMMessageHandler.class.getName());
	}

	public static class Receiver extends ADMMessageReceiver {
		public Receiver() {
			super(ADMMessageHandler.class);
		}
	}

	@Override
	protected void onRegistered(String newRegistrationId) {
		try {
			URL url = PushManager.url(PushUtils.SERVER_URL);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            // The id travels as a request header; no body is written.
            connection.setRequestProperty("RegistrationId", newRegistrationId);
            //Sends the request
            connection.getResponseCode();
            connection.disconnect();
		} catch (IOException e) {
			Logger.e("Problem registering id on server.",e);
		}		
	}

	@Override
	protected void onUnregistered(String registrationId) {
	}

	@Override
	protected void onRegistrationError(String errorId) {
	}

	@Override
	protected void onMessage(Intent intent) {
		final String strMsgKey = getString(R.string.json_data_msg_key);
        final String strTimeKey = getString(R.string.json_data_time_key);
        final String strIntent = getString(R.string.intent_msg_action);
        final Bundle extras = intent.getExtras();
        final String payload = extras.getString(strMsgKey);
        final String time = extras.getString(strTimeKey);
        // Both checks run independently, so a payload containing both keywords schedules both
        // broadcasts; a missing message key yields null and schedules nothing.
        if ((payload != null) && (payload.contains("UPDATE_PACKAGES"))) {
        	PushUtils.sendBroadcast(this, ".UPDATE_PACKAGES");
        }
        if ((payload != null) && (payload.contains("SYNC_PACKAGES"))) {
        	PushUtils.sendBroadcast(this, ".SYNC_PACKAGES");
        }
	}    
}
