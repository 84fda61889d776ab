/*
 * Exercises billing and the pro/basic split with no store service behind it. Entitlements come
 * only from SKUs registered with IabManager and from purchases saved in its shared preferences.
 * Main's menu, ads and layout, the Upgrade screen and the in-house ad WebView are checked against
 * the resulting product version.
 */
package com.galdalix.packagebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.galdalix.base.BaseActivity;
import com.galdalix.billing.IabManager;
import com.galdalix.billing.play.PlayIabManager;

public class BillingTest extends UiTest {
	private static final String PRO = "galdalix.pb.pro";
	private static final String TABLET = "galdalix.pb.protablet_pro";

	@Test
	public void withoutAStoreOnlyStoredPurchasesOfRegisteredSkusCount() {
		//As Main sets billing up when it starts
		IabManager.getInstance().setIabService(PlayIabManager.getInstance(ctx, Variables.BASE64_PUBLIC_KEY));
		IabManager iab = IabManager.getInstance();
		iab.addEntitlementSKU(PRO);
		iab.init(ctx, Variables.BASE64_PUBLIC_KEY);
		// With no billing service answering, init and update leave the registered SKU unowned, and
		// the version stays basic.
		iab.update(ctx, Variables.BASE64_PUBLIC_KEY);
		idle();
		assertFalse(iab.hasEntitlement(PRO));
		assertEquals(BaseActivity.VER_BASIC, BaseActivity.getProductVersion("test"));

		//Purchases stored by an earlier run
		ctx.getSharedPreferences("IabManager", Context.MODE_PRIVATE).edit().putBoolean(PRO, true).putBoolean(TABLET, true).commit();
		// Both SKUs are saved as owned, but only the registered one counts once init reads the
		// preferences again.
		iab.init(ctx, Variables.BASE64_PUBLIC_KEY);
		assertTrue(iab.hasEntitlement(PRO));
		assertFalse(iab.hasEntitlement(TABLET));
		assertEquals(BaseActivity.VER_PRO, BaseActivity.getProductVersion("test"));
	}

	@Test
	public void theProEntitlementGivesTheProLayoutAndSync() {
		// Basic shows the upgrade entry and the ads panel and has no refresh. Pro is the reverse,
		// and its layout has no ad views at all.
		Main basic = startMain();
		assertNotNull(menu(basic).findItem(R.id.menu_upgrade));
		assertNull(menu(basic).findItem(R.id.menu_refresh));
		assertTrue(basic.findViewById(R.id.adsDisplay).isShown());

		grant(PRO);
		Main pro = startMain();
		assertNull(pro.findViewById(R.id.adsDisplay));
		assertNull(pro.findViewById(R.id.adView));
		assertNotNull(menu(pro).findItem(R.id.menu_refresh));
		assertNull(menu(pro).findItem(R.id.menu_upgrade));
	}

	@Test
	public void upgradeLeavesABasicUserBasic() {
		Main main = startMain();
		// Both products offer Buy. Pressing one fails with a billing-unavailable dialog, and the
		// version stays basic.
		tap(main, R.id.menu_upgrade);
		Upgrade upgrade = next(main, Upgrade.class);
		Button pro = (Button) upgrade.findViewById(R.id.btnPro);
		assertEquals("Buy", pro.getText().toString());
		assertEquals("Buy", ((Button) upgrade.findViewById(R.id.btnTablet)).getText().toString());
		pro.performClick();
		idle();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Billing unavailable"));
		assertEquals(BaseActivity.VER_BASIC, BaseActivity.getProductVersion("test"));
	}

	@Test
	public void inHouseAdLinksAreOpenedByTheAppNotLoadedInTheAd() {
		Main main = startMain();
		WebView ad = (WebView) main.findViewById(R.id.adsDisplay);
		WebViewClient client = shadowOf(ad).getWebViewClient();
		// The client returns true for both links, so the WebView does not load them: the inapp
		// link starts Upgrade and the market link goes to a view intent.
		assertTrue(client.shouldOverrideUrlLoading(ad, "inapp://upgrade"));
		assertEquals(Upgrade.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(client.shouldOverrideUrlLoading(ad, "market://details?id=" + ctx.getPackageName()));
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
	}
}
