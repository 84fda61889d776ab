/*
 * Drives the info pane that Main shows for a tapped package, against the stub server. It covers
 * details and errors, refresh by pull and by menu, captcha carriers, sharing, the carrier website
 * tab, error reports and the three map screens. The helper open starts Main, refreshes the lists
 * and taps a row. The helper tab switches the pane's tabs by title, and pull fakes a finger drag.
 * The helper stored rereads a package by ID, so the waits see what background work wrote. The map
 * tests use openRoute, which adds a place known only by name beside places whose coordinates come
 * in the details.
 */
package com.galdalix.packagebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdalix.packagebuddy.information.PackageMap;
import com.galdalix.packagebuddy.information.PackageMapAmazon;
import com.galdalix.packagebuddy.information.PackageMapFragment;
import com.galdalix.packagebuddy.information.PackageMapFragmentAmazon;
import com.galdalix.packagebuddy.information.PackageMapV2;
import com.galdalix.packagebuddy.managers.CarrierManager;
import com.galdalix.packagebuddy.utilities.PackageData;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import stubserver.Store;

/**
 * The info pane of a tapped package: details, refresh, share, website, maps and error report
 */
//Tall enough to show the events under the summary
@Config(qualifiers = "h1200dp")
public class PackageInfoTest extends AppTest {
	/**
	 * A number the stub server knows. Its events, with coordinates in the details, form the route
	 * the map tests check.
	 */
	private static final String USPS_TN = "9400110200881234567890";

	/** Starts Main and taps the Active list's row showing this description */
	private Main open(String description) {
		Main main = startMain();
		main.refreshLists(false);
		tap(main, description);
		return main;
	}

	private static void tap(Main main, String description) {
		// Waits for the text first, then clicks every laid-out row that contains it. Rows scrolled
		// out of view are not children and are not clicked.
		waitUntil(() -> shows(main, description));
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.list)).getRefreshableView();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (texts(row).contains(description))
				list.performItemClick(row, list.getPositionForView(row), 0);
		}
	}

	private static boolean shows(Main main, String text) {
		return texts(main.getWindow().getDecorView()).contains(text);
	}

	/** Pulls the list down and lets go, as a finger does */
	public static void pull(View v) {
		//The finger finds the list as last laid out
		texts(v);
		// All events share one timestamp. The finger goes down at y 20, moves in 40-pixel steps
		// from 40 to 800 (20 moves), and lifts at 800.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
		for (int y = 40; y <= 800; y += 40)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 800, 0));
	}

	/** The package as the database holds it now */
	public static PackageData stored(PackageData p) {
		// Reading the row again by ID reflects writes made after p was loaded. The cursor is
		// closed before returning.
		Cursor c = Variables.PKG_DB.getPackage(p.getID());
		PackageData data = new PackageData(c);
		c.close();
		return data;
	}

	/** Taps the title of a tab of the info pane */
	private static void tab(Main main, String title) {
		// The tab titles are TextView children of the info fragment's tab strip, and each one
		// matching the title is clicked.
		ViewGroup tabs = (ViewGroup) main.getSupportFragmentManager().findFragmentByTag("infoFragment").getView()
				.findViewById(R.id.swipeytabs);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (((TextView) tabs.getChildAt(i)).getText().toString().equals(title))
				tabs.getChildAt(i).performClick();
		}
		idle();
	}

	@Test
	public void tappedPackageShowsItsDetailsOrTheError() {
		// Neither package has saved details. The first gets them from the stub server, and the
		// second has a number the server does not know.
		storePackage("ups", "1Z999AA10123456784", "New shoes", 0, "", true, false);
		storePackage("usps", "9400NOSUCHNUMBER", "Lost one", 0, "", true, false);
		Main main = open("New shoes");
		waitUntil(() -> shows(main, "arrival scan"));
		List<String> shown = texts(main.getWindow().getDecorView());
		assertTrue(shown.contains("JOHNSON"));
		assertTrue(shown.contains("ATLANTA, GA 30301 US"));

		main.onBackPressed();
		tap(main, "Lost one");
		waitUntil(() -> shows(main, "No tracking information is available yet."));
		//Reported, beside any report of the first package's empty saved details
		waitUntil(() -> server.m_store.m_bugReports.stream().anyMatch(r -> r[1].equals("9400NOSUCHNUMBER")));
	}

	@Test
	public void refreshStoresTheNewStatus() {
		PackageData p = storePackage("usps", USPS_TN, "Books", 0, "", true, false);
		Main main = open("Books");
		// Opening the package refreshes it, and status code 1 shows the first fetch was stored.
		waitUntil(() -> stored(p).getStatusCode() == 1);
		Store.Shipment s = server.m_store.findShipment("usps", USPS_TN);
		// Events are held newest first, so inserting at 0 makes the new event the current status.
		s.m_events.add(0, new String[] { "2013-03-07", "07:00", "Out for Delivery", "Denver", "CO", "80202", "US", "", "" });
		pull(main.findViewById(R.id.listview));
		waitUntil(() -> stored(p).getStatus().startsWith("Out for Delivery - Denver"));
		//Reopened while its carrier fails, its details stay shown behind the toast
		s.m_tracknum = "GONE";
		main.onBackPressed();
		tap(main, "Books");
		// The wait ends once the failed fetch has filed a report. The details layout must still be
		// visible after it.
		waitUntil(() -> !server.m_store.m_bugReports.isEmpty());
		assertTrue(main.findViewById(R.id.rlMain).isShown());
		// The number is put back so the menu refresh below can reach the shipment.
		s.m_tracknum = USPS_TN;

		// The shipment is marked delivered with a new newest event. The menu refresh must store
		// code 2 and the delivered status.
		s.m_statusCode = 2;
		s.m_events.add(0, new String[] { "2013-03-07", "11:00", "Delivered", "Denver", "CO", "80202", "US", "", "" });
		shadowOf(main).clickMenuItem(PackageInfoFragment.MENU_REFRESH);
		waitUntil(() -> stored(p).getStatusCode() == 2);
		assertTrue(stored(p).getStatus().startsWith("Delivered - Denver"));
	}

	@Test
	public void captchaCarrierTakesTheTypedCode() {
		// Fetches the carrier list from the stub server and reads it, so the captcha carrier is
		// known.
		CarrierManager.getCarrierList(ctx, true);
		CarrierManager.readCarrierList(ctx);
		PackageData p = storePackage("captchapost", "CP123456789", "Papers", 0, "", true, false);
		Main main = open("Papers");
		// The wait looks for the captcha dialog itself, identified by its code image.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.ivCode) != null);
		// The store holds only the captcha issued so far, so its first value is the answer typed
		// in.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(((ImageView) dialog.findViewById(R.id.ivCode)).getDrawable());
		((EditText) dialog.findViewById(R.id.etCode)).setText(server.m_store.m_captchas.values().iterator().next());
		dialog.findViewById(R.id.btnConfirm).performClick();
		waitUntil(() -> stored(p).getStatusCode() == 1);
		assertTrue(stored(p).getStatus().startsWith("Arrived at sorting center - Chicago"));
		//The unlocked status is shown too
		waitUntil(() -> shows(main, "arrived at sorting center"));

		//A failed submission, to a result address without a query, ends the refresh as well
		server.m_store.m_carriers.replaceAll(c -> c.replace("/carrier/result?", "/carrier/result/"));
		CarrierManager.getCarrierList(ctx, true);
		CarrierManager.readCarrierList(ctx);
		UiTest.tap(main, PackageInfoFragment.MENU_REFRESH);
		// A new dialog, not the one answered before, carries the next captcha.
		waitUntil(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
		// The refresh item shows an action view while a refresh runs. After the failed submission,
		// that view is gone.
		assertNotNull(UiTest.menu(main).findItem(PackageInfoFragment.MENU_REFRESH).getActionView());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
		waitUntil(() -> UiTest.menu(main).findItem(PackageInfoFragment.MENU_REFRESH).getActionView() == null);
	}

	@Test
	public void captchaAskedForAfterTheScreenClosedIsDropped() throws Exception {
		CarrierManager.getCarrierList(ctx, true);
		CarrierManager.readCarrierList(ctx);
		storePackage("captchapost", "CP123456789", "Papers", 0, "", true, false);
		ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
		c.get().refreshLists(false);
		tap(c.get(), "Papers");
		//Closed once the carrier has given the captcha, before the screen gets it
		long end = System.currentTimeMillis() + 10000;
		while (server.m_store.m_captchas.isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		Thread.sleep(500);
		c.pause().stop().destroy();
		idle();
	}

	@Test
	public void shareSendsTheTickedParts() {
		storePackage("ups", "1Z999AA10123456784", "New shoes", 1, "Arrival Scan", true, false);
		Main main = open("New shoes");
		tab(main, "Share");
		// The expected text has no status line but has a From line, so these clicks untick status
		// and tick sender.
		main.findViewById(R.id.cbStatus).performClick();
		main.findViewById(R.id.cbSender).performClick();
		((EditText) main.findViewById(R.id.etSender)).setText("Ann");
		main.findViewById(R.id.btnSend).performClick();

		// Sending goes through a chooser that wraps a send intent. The intent's text lists the
		// ticked parts in order.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("From: Ann\nCarrier: UPS\nTracking #: 1Z999AA10123456784\nDescription: New shoes\n",
				mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void websiteTabShowsTheCarrierPage() {
		storePackage("ups", "1Z999AA10123456784", "New shoes", 1, "Arrival Scan", true, false);
		Main main = open("New shoes");
		tab(main, "Package Website");
		//The website is the third tab
		WebView web = (WebView) ((ViewGroup) main.getSupportFragmentManager().findFragmentByTag("infoFragment")
				.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.detailsViewPager + ":2").getView())
				.getChildAt(0);
		// FragmentPagerAdapter tags each page "android:switcher:" plus the pager ID and position,
		// so position 2 holds the website. Its WebView is the page view's first child.
		assertEquals("http://wwwapps.ups.com/WebTracking/processInputRequest?sort_by=status&tracknums_displayed=1"
				+ "&TypeOfInquiryNumber=T&loc=en_US&InquiryNumber1=1Z999AA10123456784&track.x=0&track.y=0",
				shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void errorReportSendsTheComment() {
		storePackage("ups", "1Z999AA10123456784", "New shoes", 1, "Arrival Scan", true, false);
		Main main = open("New shoes");
		waitUntil(() -> shows(main, "arrival scan"));
		List<String[]> reports = server.m_store.m_bugReports;
		// Reports are counted first so the new one is found by index. Field 1 holds the tracking
		// number, and field 2 holds the comment, a blank line and the details XML.
		int before = reports.size();
		shadowOf(main).clickMenuItem(PackageInfoFragment.MENU_ERROR);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Wrong city");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> reports.size() > before);
		assertEquals("1Z999AA10123456784", reports.get(before)[1]);
		assertTrue(reports.get(before)[2].startsWith("Wrong city\n\n<Tracking>"));

		//An empty comment sends nothing
		shadowOf(main).clickMenuItem(PackageInfoFragment.MENU_ERROR);
		// Confirming an empty comment shows the missing-data toast instead, and the count stays
		// one above where it started.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(ctx.getString(R.string.msg_data_missing), ShadowToast.getTextOfLatestToast());
		assertEquals(before + 1, reports.size());
	}

	/** Opens a package whose route has places given by coordinates and one known only by name */
	private Main openRoute() {
		// A newest event in a place with no coordinates in the details. GEO_DB supplies its
		// coordinates under the same name, which gives the route four points.
		server.m_store.findShipment("usps", USPS_TN).m_events.add(0,
				new String[] { "2013-03-07", "08:00", "Out for Delivery", "Boulder", "CO", "80301", "US", "", "" });
		Variables.GEO_DB.insertLatLon("Boulder, CO 80301 US", 40.015, -105.27);
		storePackage("usps", USPS_TN, "Books", 0, "", true, false);
		Main main = open("Books");
		waitUntil(() -> shows(main, "BOULDER, CO 80301 US"));
		return main;
	}

	//Oldest first: Reno, Salt Lake City, Denver (coordinates in the XML), Boulder (GEO_DB)
	private static final List<Double> ROUTE = Arrays.asList(39.5296, 40.7608, 39.7392, 40.015);

	/** The latitudes the map's line passes through, in order */
	private static List<Double> line(GoogleMap map) {
		// Runs of equal latitudes are collapsed, so a point repeated along the line counts once:
		// 1.0, 1.0, 2.0 gives 1.0, 2.0. Only the first polyline is read.
		List<Double> lats = new ArrayList<>();
		for (LatLng point : map.getPolylines().get(0).getPoints()) {
			if (lats.isEmpty() || lats.get(lats.size() - 1) != point.latitude)
				lats.add(point.latitude);
		}
		return lats;
	}

	private Intent mapMenu(Main main, int choice) {
		// The chosen map kind is a static on Main that the menu handler reads. The intent the
		// handler starts is returned, so the test can build that map screen.
		Main.m_mapSelected = choice;
		shadowOf(main).clickMenuItem(PackageInfoFragment.MENU_MAP);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void mapMenuDrawsTheRoute() {
		Main main = openRoute();
		// The Google Maps v2 screen is the default choice.
		assertEquals(Main.MAP_GOOGLE_V2, Main.m_mapSelected);
		PackageMapV2 v2 = Robolectric.buildActivity(PackageMapV2.class, mapMenu(main, Main.MAP_GOOGLE_V2)).setup().get();
		waitUntil(() -> v2.m_mapFragment != null && !v2.m_mapFragment.getMap().getPolylines().isEmpty());
		GoogleMap map = v2.m_mapFragment.getMap();
		List<Double> markers = new ArrayList<>();
		for (Marker m : map.getMarkers())
			markers.add(m.getPosition().latitude);
		// Markers follow the route oldest first, and the last marker is titled with the place name
		// that was geocoded.
		assertEquals(ROUTE, markers);
		assertEquals("Boulder, CO 80301 US", map.getMarkers().get(3).getTitle());
		assertEquals(ROUTE, line(map));

		PackageMap v1 = Robolectric.buildActivity(PackageMap.class, mapMenu(main, Main.MAP_GOOGLE_V1)).setup().get();
		List<com.google.android.maps.Overlay> pins = ((com.google.android.maps.MapView) v1.findViewById(R.id.mapview)).getOverlays();
		waitUntil(() -> !pins.isEmpty());
		com.google.android.maps.ItemizedOverlay<?> route = (com.google.android.maps.ItemizedOverlay<?>) pins.get(0);
		// The v1 overlay holds the same four points in microdegrees: 40.015 becomes 40015000.
		assertEquals(4, route.size());
		assertEquals(40015000, route.getItem(3).getPoint().getLatitudeE6());

		PackageMapAmazon amazon = Robolectric.buildActivity(PackageMapAmazon.class, mapMenu(main, Main.MAP_AMAZON)).setup().get();
		List<com.amazon.geo.maps.Overlay> amazonPins = ((com.amazon.geo.maps.MapView) amazon.findViewById(R.id.mapview)).getOverlays();
		waitUntil(() -> !amazonPins.isEmpty());
		com.amazon.geo.maps.ItemizedOverlay<?> amazonRoute = (com.amazon.geo.maps.ItemizedOverlay<?>) amazonPins.get(0);
		assertEquals(4, amazonRoute.size());
		// The Amazon overlay's first point is the oldest place, with 39.5296 stored as 39529600.
		assertEquals(39529600, amazonRoute.getItem(0).getPoint().getLatitudeE6());
	}

	@Test
	public void placeTheGeocoderDoesNotKnowGetsNoPoint() throws Exception {
		//The web geocoder's answer for a place it can't find
		JSONObject none = new JSONObject("{\"results\":[],\"status\":\"ZERO_RESULTS\"}");
		// Each of the four map parsers gives null, not a point, for an answer with no results.
		assertNull(PackageMap.getLatLng(none));
		assertNull(PackageMapAmazon.getLatLng(none));
		assertNull(PackageMapFragment.getLatLng(none));
		assertNull(PackageMapFragmentAmazon.getLatLng(none));
	}

	@Test
	public void mapCanBeATab() {
		// With this preference on, the map is drawn inside Main's info pane, as a tab, with the
		// same line and markers.
		prefs.edit().putBoolean("mapInTabsPref", true).commit();
		Main main = openRoute();
		tab(main, "Package Map");
		//A draw while the details still reload has no points; the one after their reload has them
		waitUntil(() -> main.m_mapFragment != null && !main.m_mapFragment.getMap().getPolylines().isEmpty()
				&& !line(main.m_mapFragment.getMap()).isEmpty());
		GoogleMap map = main.m_mapFragment.getMap();
		assertEquals(ROUTE, line(map));
		assertEquals(4, map.getMarkers().size());
		assertEquals("Boulder, CO 80301 US", map.getMarkers().get(3).getTitle());
	}
}
