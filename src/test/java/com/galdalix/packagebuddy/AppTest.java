/*
 * Shared setup for the app's Robolectric tests. resetApp clears the static state left by earlier
 * tests and writes two preferences. It then starts a local server, points the app at it through a
 * system property, opens the database and reads the carriers. waitUntil drives the main looper in
 * 20 ms steps, for up to 10 seconds, until a condition holds. texts lays out the window and
 * gathers the visible, non-empty TextView texts depth-first.
 */
package com.galdalix.packagebuddy;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdalix.base.BaseActivity;
import com.galdalix.billing.IabManager;
import com.galdalix.billing.play.PlayIabManager;
import com.galdalix.packagebuddy.base.BaseListFragment;
import com.galdalix.packagebuddy.managers.NetworkManager;
import com.galdalix.packagebuddy.utilities.PackageData;

import stubserver.StandInServer;

/**
 * Base of the app's tests: a fresh app state, the stand-in server on this machine, and helpers
 * to wait for the app's worker threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application ctx;
	protected SharedPreferences prefs;
	protected StandInServer server;
	/**
	 * Captured once when the class loads, before any test can replace carrierData, so resetApp can
	 * restore the built-in list each time.
	 */
	private static final com.galdalix.packagebuddy.utilities.Carrier[] BUILT_IN_CARRIERS =
			com.galdalix.packagebuddy.managers.CarrierManager.carrierData;

	@Before
	public void resetApp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		//Statics outlive a test in Robolectric's shared class loader
		Variables.PKG_DB = null;
		Variables.SYNC_DB = null;
		Variables.GEO_DB = null;
		BaseListFragment.SELECTED_PKG = null;
		PackageAdd.EDIT_PKG = null;
		PackageListsFragment.m_isSyncing = false;
		BaseActivity.m_redrawUI = false;
		// setStatic is used where the field is private.
		setStatic(com.galdalix.packagebuddy.managers.PackageManager.class, "m_instance", null);
		setStatic(IabManager.class, "m_instance", null);
		setStatic(PlayIabManager.class, "m_instance", null);
		setStatic(Main.class, "m_loading", false);
		setStatic(Main.class, "m_showingList", true);
		// A fresh AtomicBoolean, so a flag left set by an earlier test cannot block this one.
		setStatic(com.galdalix.packagebuddy.base.BaseListFragmentActive.class, "m_isUpdating", new java.util.concurrent.atomic.AtomicBoolean());
		setStatic(BaseActivity.class, "m_isDualPane", false);
		setStatic(BaseActivity.class, "m_isTablet", false);
		setStatic(PackageAdd.class, "LAST_SELECTED", -1);
		com.galdalix.packagebuddy.managers.LoginManager.userID = 0;
		com.galdalix.packagebuddy.managers.LoginManager.userHash = "0";
		com.galdalix.packagebuddy.managers.LoginManager.userEmail = "";
		com.galdalix.packagebuddy.managers.CarrierManager.carrierData = BUILT_IN_CARRIERS;
		com.galdalix.packagebuddy.managers.CarrierManager.MAP_CARRIERS = null;
		com.galdalix.packagebuddy.managers.CarrierManager.MAP_COLORS = null;
		// commit writes synchronously, so both values are in place before the database opens and
		// any activity starts.
		prefs.edit().putBoolean("showEulaPref", false).putInt("versionPref", Variables.CUR_VERSION).commit();
		server = new StandInServer();
		server.start(0);
		// PushManager.url reads this property and swaps the endpoint's host for the server's
		// address, keeping the path.
		System.setProperty(NetworkManager.SERVER_PROPERTY, server.getUrl());
		// Opened after the database fields were nulled above, so each test gets fresh handles.
		Utilities.openDB(ctx);
		com.galdalix.packagebuddy.managers.CarrierManager.readCarrierList(ctx);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Works on private static fields. Primitive fields take boxed values, for example false for a
	 * boolean.
	 */
	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Grants a purchase as the store would have recorded it */
	protected void grant(String sku) {
		// Builds the Play manager and installs it as the shared manager's service. It then records
		// the SKU both before and after init.
		IabManager iab = PlayIabManager.getInstance(ctx, Variables.BASE64_PUBLIC_KEY);
		IabManager.getInstance().setIabService(iab);
		iab.addEntitlementSKU(sku);
		iab.init(ctx, Variables.BASE64_PUBLIC_KEY);
		iab.addEntitlement(sku);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (the app works on its own threads) */
	protected static void waitUntil(BooleanSupplier condition) {
		// Wall-clock deadline 10 seconds from now.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			//Lets frames (layout passes) run too
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return;
			// Checked after the condition, so a condition that turns true on the last step still
			// passes.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				// Gives the app's worker threads time to run between looper steps.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected Main startMain() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Ready once the window shows any text and neither Main nor the package manager is
		// loading.
		waitUntil(() -> !texts(main.getWindow().getDecorView()).isEmpty() && !isLoading());
		return main;
	}

	protected static boolean isLoading() {
		try {
			Field f = Main.class.getDeclaredField("m_loading");
			f.setAccessible(true);
			return (Boolean) f.get(null)
					|| com.galdalix.packagebuddy.managers.PackageManager.getInstance().isLoading();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	protected PackageData storePackage(String carrier, String tracknum, String description, int statusCode,
			String status, boolean receiving, boolean archived) {
		PackageData p = new PackageData();
		// The stored number gets a "T" prefix, but the cloud ID uses the raw one: carrier "X" with
		// number "12" gives "T12" and "X12".
		p.setTracknum("T" + tracknum);
		p.setCarrier(carrier);
		p.setCarrierCode(PackageData.getCarrierIndexByCode(carrier));
		p.setCloudID(carrier + tracknum);
		p.setDescription(description);
		p.setStatusCode(statusCode);
		p.setStatus(status);
		p.setRecieving(receiving);
		p.setArchived(archived);
		// The row id returned by the insert, narrowed to int.
		p.setID((int) Variables.PKG_DB.insertPackage(p));
		return p;
	}

	/** The texts of the shown TextViews under a view, laid out as the screen would draw it */
	protected static List<String> texts(View v) {
		View root = v.getRootView();
		// Measures at the current size, then lays out, so the texts match a drawn frame.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
		List<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// A view that is not visible hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
		}
	}
}
