package com.galdalix.packagebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.galdalix.swipeytabs.SwipeyTabsPagerAdapter;
import com.galdalix.swipeytabs.SwipeyViewPager;

public class MainTest extends AppTest {

	@Test
	public void startShowsEulaThenTheActivePackages() {
		prefs.edit().putBoolean("showEulaPref", true).putBoolean("showSentPref", true).commit();
		storePackage("ups", "1Z999AA10123456784", "New shoes", 1, "Arrival Scan - Austin, TX - 03/02/2013 2:30 PM", true, false);

		Main main = startMain();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(eula.isShowing());
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(prefs.getBoolean("showEulaPref", true));

		SwipeyViewPager pager = (SwipeyViewPager) main.findViewById(R.id.viewpager);
		SwipeyTabsPagerAdapter tabs = (SwipeyTabsPagerAdapter) pager.getAdapter();
		//Sent (by preference), History (default on), Active, and no Receiving/Sending
		assertEquals(3, tabs.getCount());
		assertEquals("Active Packages", tabs.getPageTitle(pager.getCurrentItem()).toString());

		main.refreshLists(false);
		waitUntil(() -> texts(main.getWindow().getDecorView()).contains("New shoes"));
		List<String> shown = texts(main.getWindow().getDecorView());
		assertTrue(shown.contains("UPS"));
		assertTrue(shown.contains("Arrival Scan"));
	}
}
