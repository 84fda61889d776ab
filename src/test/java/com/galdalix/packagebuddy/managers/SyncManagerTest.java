/*
 * Drives sync between the device and the test server's demo account through the UI. The main test
 * first sees sync refused before login. It then pulls account packages in, pushes a new one up,
 * deletes and archives rows, and replays a command queued while offline. Other tests check that a
 * changed setting reaches the account when Settings pauses, and that a sync ending after rotation
 * clears the recreated menu's refresh progress.
 */
package com.galdalix.packagebuddy.managers;

import static com.galdalix.packagebuddy.settings.AccountTest.logIn;
import static com.galdalix.packagebuddy.settings.AccountTest.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.test.platform.app.InstrumentationRegistry;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.galdalix.packagebuddy.Main;
import com.galdalix.packagebuddy.PackageAdd;
import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.Settings;
import com.galdalix.packagebuddy.UiTest;
import com.galdalix.packagebuddy.Variables;
import com.galdalix.packagebuddy.base.BaseListFragment;
import com.galdalix.packagebuddy.settings.AccountTest;

import stubserver.Store;

public class SyncManagerTest extends UiTest {
	/**
	 * The logged-in account; each test sets it before onServer reads from it.
	 */
	private Store.Account demo;

	/**
	 * Reads one field of the demo account's package with this code under the store's lock, or null
	 * while the server has no such package, so waitUntil can poll it.
	 */
	private Object onServer(String code, String key) {
		synchronized (server.m_store) {
			Map<String, Object> p = server.m_store.findPackage(demo, code);
			return p == null ? null : p.get(key);
		}
	}

	@Test
	public void syncCarriesPackagesAndCommandsBetweenDeviceAndAccount() {
		grant("galdalix.pb.pro");
		Main main = startMain();
		tap(main, R.id.menu_refresh);
		// Without a login, refresh shows the missing user hash error and opens Settings on tab 2,
		// the account page.
		assertEquals(main.getString(R.string.error_user_hash), ShadowToast.getTextOfLatestToast());
		Intent account = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.class.getName(), account.getComponent().getClassName());
		assertEquals(2, account.getIntExtra("tab", 0));

		demo = logIn(prefs, server);
		// Holding the lock keeps the server from answering while both packages are added.
		synchronized (server.m_store) {
			server.m_store.addPackage(demo, "usps", "9400110200881234567890", "Lamp");
			//A carrier this device doesn't know arrives too (to the history)
			server.m_store.addPackage(demo, "parcelco", "PC123", "Rug").put("archived", 1L);
		}
		tap(main, R.id.menu_refresh);
		ListView active = list(main, "Active Packages");
		waitUntil(() -> texts(active).contains("Lamp") && texts(active).contains("Boots from the web shop")
				&& stored().stream().anyMatch(p -> "Rug".equals(p.getDescription())));

		tap(main, R.id.menu_add);
		PackageAdd add = next(main, PackageAdd.class);
		((EditText) add.findViewById(R.id.etTracking)).setText("9405511899223197428490");
		((EditText) add.findViewById(R.id.etDescr)).setText("Gift");
		tap(add, R.id.menu_save);
		waitUntil(() -> "Gift".equals(onServer("USPS9405511899223197428490", "description")));

		//Deleting one of two rows of the Lamp's package leaves it in the cloud
		storePackage("usps", "9400110200881234567890", "Lamp", 0, "", true, false);
		back(main);
		waitUntil(() -> texts(active.getRootView()).contains("4 PACKAGES"));
		longPress(active, "Lamp");
		tap(main, BaseListFragment.DELETE_ID);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> texts(active.getRootView()).contains("3 PACKAGES"));
		longPress(active, "Gift");
		tap(main, BaseListFragment.ARCHIVE_ID);
		waitUntil(() -> Long.valueOf(1).equals(onServer("USPS9405511899223197428490", "archived")));
		// After the first delete the Lamp is still shown to the user in the cloud.
		assertEquals(1L, onServer("USPS9400110200881234567890", "show_user"));

		longPress(active, "Lamp");
		tap(main, BaseListFragment.DELETE_ID);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting the last Lamp row hides the package in the cloud, which show_user 0 marks.
		waitUntil(() -> Long.valueOf(0).equals(onServer("USPS9400110200881234567890", "show_user")));

		//Archived offline, the Boots wait in the queue; the next sync sends them beside a never synced package
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// A package stored only on the device, to go up in the same sync as the queued command.
		storePackage("usps", "9405511899223197428491", "Cup", 0, "", true, false);
		longPress(active, "Boots from the web shop");
		tap(main, BaseListFragment.ARCHIVE_ID);
		// Archiving with no network leaves one command in the sync database instead of sending it.
		waitUntil(() -> Variables.SYNC_DB.getAllCommands().getCount() == 1);
		shadowOf(cm).setActiveNetworkInfo(network);
		// No wait follows, so the assertion expects this call to have finished syncing when it
		// returns.
		SyncManager.syncWithServer(main, null, false);
		assertEquals(1L, onServer("UPS1Z999AA10123456784", "archived"));
	}

	@Test
	public void changedSettingIsSentWhenSettingsClose() {
		grant("galdalix.pb.pro");
		demo = logIn(prefs, server);
		Settings s = settings(1);
		AccountTest.click(s, "scannerPref");
		// Pausing the activity is what sends the changed setting.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(s);
		waitUntil(() -> {
			synchronized (server.m_store) {
				Map<String, Object> setting = demo.m_settings.get("scannerPref");
				return setting != null && String.valueOf(setting.get("value")).contains("true");
			}
		});
	}

	@Test
	public void syncEndingAfterRotationClearsTheNewMenusProgress() {
		grant("galdalix.pb.pro");
		demo = logIn(prefs, server);
		ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
		waitUntil(() -> !isLoading());
		//The server answers once the screen has turned
		synchronized (server.m_store) {
			menu(c.get()).performIdentifierAction(R.id.menu_refresh, 0);
			c.recreate();
			// The recreated menu's refresh item already shows the progress view while the sync is
			// still running.
			assertNotNull(menu(c.get()).findItem(R.id.menu_refresh).getActionView());
		}
		waitUntil(() -> menu(c.get()).findItem(R.id.menu_refresh).getActionView() == null);
	}
}
