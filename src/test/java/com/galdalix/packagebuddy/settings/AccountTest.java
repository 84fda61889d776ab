/*
 * Tests the account page of Settings against the test server and offers helpers that other tests
 * use. settings opens Settings on a tab, click taps a preference's row, and logIn writes the
 * preferences of a logged-in demo account without going through the server. One test registers,
 * fails a login, fails again offline, then logs in and out; another adds and removes aliases.
 */
package com.galdalix.packagebuddy.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.Settings;
import com.galdalix.packagebuddy.UiTest;

import stubserver.StandInServer;
import stubserver.Store;

public class AccountTest extends UiTest {

	/** Settings opened on a tab, as the app's intents open it */
	public static Settings settings(int tab) {
		return Robolectric.buildActivity(Settings.class, new Intent().putExtra("tab", tab)).setup().get();
	}

	/** Taps the preference's row in the page that holds it; returns the preference */
	public static Preference click(Settings s, String key) {
		// Only PreferenceListFragment pages are searched; the first page holding the key gets its
		// row clicked, and a key no page holds fails the test.
		for (Fragment f : s.getSupportFragmentManager().getFragments()) {
			Preference p = f instanceof PreferenceListFragment ? ((PreferenceListFragment) f).findPreference(key) : null;
			if (p == null)
				continue;
			ListView list = ((PreferenceListFragment) f).getListView();
			ListAdapter a = list.getAdapter();
			for (int i = 0; i < a.getCount(); i++) {
				// Matches the row by identity with the preference, then clicks it the way a tap on
				// that row would.
				if (a.getItem(i) == p)
					list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
			}
			// Lets the click's posted work run before the caller looks at dialogs or preferences.
			idle();
			return p;
		}
		throw new AssertionError(key);
	}

	/** The stand-in's demo account, logged in as LoginManager.login leaves the preferences */
	public static Store.Account logIn(SharedPreferences p, StandInServer server) {
		Store.Account a = server.m_store.findAccountByEmail("demo@example.com");
		// commit rather than apply, so the values are written before the caller goes on.
		p.edit().putBoolean("loggedInPref", true).putInt("userIDPref", a.m_id).putString("userHashPref", a.m_hash)
				.putString("userEmailPref", a.m_email).commit();
		return a;
	}

	private static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	@Test
	public void registerLogInAndOut() {
		grant("galdalix.pb.pro");
		Settings s = settings(2);
		Preference login = click(s, "loginPref");
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.rbRegister).performClick();
		type(d, R.id.etName, "Ann");
		type(d, R.id.etEmail, "ann@example.com");
		//Form characters stay part of the values
		type(d, R.id.etPass, "se&cret=1");
		type(d, R.id.etPass2, "se&cret=1");
		d.findViewById(R.id.btnSubmit).performClick();
		waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Account created"));
		Store.Account ann = server.m_store.findAccountByEmail("ann@example.com");
		assertEquals("Ann", ann.m_name);
		assertEquals("se&cret=1", ann.m_password);

		// Switching to login keeps the email typed during registration, so only the password needs
		// changing.
		d.findViewById(R.id.rbLogin).performClick();
		type(d, R.id.etPass, "wrong");
		d.findViewById(R.id.btnSubmit).performClick();
		waitUntil(() -> "Login failed.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(prefs.getBoolean("loggedInPref", false));

		//Without a connection the user is told so
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		d.findViewById(R.id.btnSubmit).performClick();
		waitUntil(() -> "No internet connection.".equals(ShadowToast.getTextOfLatestToast()));
		// The network is put back so the next submit can reach the server.
		shadowOf(cm).setActiveNetworkInfo(network);

		type(d, R.id.etPass, "se&cret=1");
		d.findViewById(R.id.btnSubmit).performClick();
		// A successful login turns the preference's title to Log out and its summary to the email.
		waitUntil(() -> "Log out".equals(String.valueOf(login.getTitle())));
		assertEquals(ann.m_id, prefs.getInt("userIDPref", 0));
		assertEquals(ann.m_hash, prefs.getString("userHashPref", ""));
		assertEquals("ann@example.com", login.getSummary());

		// Clicking the preference while logged in logs out: the flag goes false and the hash is
		// emptied.
		click(s, "loginPref");
		assertFalse(prefs.getBoolean("loggedInPref", true));
		assertEquals("", prefs.getString("userHashPref", null));
		assertEquals("Log in", String.valueOf(login.getTitle()));
	}

	@Test
	public void aliasesAreAddedListedAndRemoved() {
		grant("galdalix.pb.pro");
		Store.Account demo = logIn(prefs, server);
		// An alias already on the account, which the list must load from the server.
		demo.m_aliases.add("work");
		Settings s = settings(2);
		click(s, "manageAliasPref");
		ManageAliases m = next(s, ManageAliases.class);
		ListView list = (ListView) m.findViewById(R.id.lvAliases);
		waitUntil(() -> texts(list).contains("work"));

		((EditText) m.findViewById(R.id.etAlias)).setText("home");
		m.findViewById(R.id.btnAdd).performClick();
		waitUntil(() -> texts(list).contains("home"));
		// New aliases go to the end of the account's list.
		assertEquals(Arrays.asList("work", "home"), demo.m_aliases);

		// This click takes a list and a row's text, not the Settings helper above.
		click(list, "work");
		m.findViewById(R.id.btnRemove).performClick();
		waitUntil(() -> !texts(list).contains("work"));
		assertEquals(Arrays.asList("home"), demo.m_aliases);
	}
}
