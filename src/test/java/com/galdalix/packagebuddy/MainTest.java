/*
 * Covers Main's first start and a database upgrade. The first test checks the EULA dialog, the tab
 * set and the active list. The second reads a database in the version 2 layout through the current
 * app.
 */
package com.galdalix.packagebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import com.galdalix.swipeytabs.SwipeyTabsPagerAdapter;
import com.galdalix.swipeytabs.SwipeyViewPager;

public class MainTest extends AppTest {

	@Test
	public void startShowsEulaThenTheActivePackages() {
		// Both the EULA and the Sent tab are switched on. Accepting the EULA clears its
		// preference.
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

		// The lists are refreshed by hand and then waited for, because they fill in later.
		main.refreshLists(false);
		waitUntil(() -> texts(main.getWindow().getDecorView()).contains("New shoes"));
		List<String> shown = texts(main.getWindow().getDecorView());
		assertTrue(shown.contains("UPS"));
		assertTrue(shown.contains("Arrival Scan"));
	}

	@Test
	public void packagesOfAVersion2DatabaseSurviveTheUpgrade() {
		// The shared database is closed and dropped, so the next start opens it afresh from the
		// file rebuilt below.
		Variables.PKG_DB.close();
		Variables.PKG_DB = null;
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("packagebuddy_db"), null);
		old.execSQL("DROP TABLE tracking_numbers");
		// The table is recreated in this layout, and the version is set to 2, so the next open
		// treats the file as that version and upgrades it.
		old.execSQL("CREATE TABLE tracking_numbers (_id INTEGER PRIMARY KEY AUTOINCREMENT, packageid STRING, description STRING, "
				+ "carrier INTEGER, status STRING, status_code INTEGER, notice BOOLEAN, autoupdate BOOLEAN, lastinfo STRING, lasttime LONG)");
		old.execSQL("INSERT INTO tracking_numbers VALUES (1, 'T1Z999AA10123456784', 'Old shoes', 1, 'In transit', 1, 1, 0, '', 0)");
		old.setVersion(2);
		old.close();

		Main main = startMain();
		main.refreshLists(false);
		// The old row must still be listed after the upgrade.
		waitUntil(() -> texts(main.getWindow().getDecorView()).contains("Old shoes"));
	}
}
