//Stand-in for the Amazon Device Messaging handler base (a push service; none here): an IntentService that hands
//the ADM intents to the app's overrides. REGISTRATION with "registration_id" calls onRegistered, with
//"unregistered" onUnregistered, with "error" onRegistrationError; RECEIVE calls onMessage.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

	static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";

	protected ADMMessageHandlerBase(String className) {
		super(className);
	}

	protected abstract void onMessage(Intent intent);

	protected abstract void onRegistrationError(String errorId);

	protected abstract void onRegistered(String registrationId);

	protected abstract void onUnregistered(String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (ACTION_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra("registration_id");
			String unregistered = intent.getStringExtra("unregistered");
			String error = intent.getStringExtra("error");
			if (unregistered != null) {
				onUnregistered(unregistered);
			} else if (regId != null) {
				onRegistered(regId);
			} else if (error != null) {
				onRegistrationError(error);
			}
		} else if (ACTION_RECEIVE.equals(action)) {
			onMessage(intent);
		}
	}
}
