/*
 * Checks that Main shows at start only the server message meant for the user's tier, and shows
 * each message once. The first start shows the welcome but not a tier-1 message; the second start
 * shows a newly added tier-0 message without repeating the welcome.
 */
package com.galdalix.packagebuddy.managers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;

import com.galdalix.packagebuddy.AppTest;

public class MessageManagerTest extends AppTest {

	/** The texts of the next dialog shown after this one */
	private static String shownAfter(Dialog last) {
		// Polls until some dialog other than last is the latest one, so passing null waits for the
		// very first dialog.
		waitUntil(() -> ShadowDialog.getLatestDialog() != last);
		return String.join("|", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
	}

	@Test
	public void messageForTheUsersTierIsShownOnceAtStart() {
		server.m_store.addMessage(1, -1, "For pro users");
		startMain();
		String first = shownAfter(null);
		assertTrue(first.contains("Welcome!"));
		assertFalse(first.contains("For pro users"));

		server.m_store.addMessage(0, -1, "For basic users");
		Dialog shown = ShadowDialog.getLatestDialog();
		startMain();
		String second = shownAfter(shown);
		assertTrue(second.contains("For basic users"));
		assertFalse(second.contains("Welcome!"));
	}
}
