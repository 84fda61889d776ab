/*
 * Checks that push registration reaches the test server. A GCM registration for the logged-in demo
 * account must post the device id along with the account's hash, email and type gcm. An ADM
 * registration broadcast must make its id appear among the server's registrations.
 */
package com.galdalix.packagebuddy.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;

import com.galdalix.packagebuddy.AppTest;
import com.galdalix.packagebuddy.settings.AccountTest;
import com.galdalix.push.PushUtils;
import com.galdalix.push.adm.ADMMessageHandler;
import com.galdalix.push.gcm.GCMIntentService;
import com.google.android.gcm.GCMRegistrar;

import stubserver.Store;

public class PushTest extends AppTest {

	@Test
	public void registrationPostsTheDeviceIdToThePushServer() {
		Store.Account demo = AccountTest.logIn(prefs, server);
		//What the update page's push preference calls; the preference itself is always disabled
		GCMRegistrar.register(ctx, PushUtils.SENDER_ID);
		// idle lets the registration start its service; the test then runs that started service by
		// hand, since nothing else runs it.
		idle();
		Robolectric.buildService(GCMIntentService.class, shadowOf(ctx).getNextStartedService()).create().startCommand(0, 1);
		waitUntil(() -> GCMRegistrar.isRegisteredOnServer(ctx));

		// The server files each registration under its device id.
		Map<String, String> posted = server.m_store.m_pushRegistrations.get(GCMRegistrar.getRegistrationId(ctx));
		assertEquals(demo.m_hash, posted.get("name"));
		assertEquals(demo.m_email, posted.get("email"));
		assertEquals("gcm", posted.get("type"));
	}

	@Test
	public void admRegistrationSendsTheDeviceIdToThePushServer() {
		ctx.sendBroadcast(new Intent("com.amazon.device.messaging.intent.REGISTRATION").setPackage(ctx.getPackageName())
				.putExtra("registration_id", "amzn1.adm-registration.v1.test"));
		idle();
		Robolectric.buildService(ADMMessageHandler.class, shadowOf(ctx).getNextStartedService()).create().startCommand(0, 1);
		waitUntil(() -> server.m_store.m_pushRegistrations.containsKey("amzn1.adm-registration.v1.test"));
	}
}
