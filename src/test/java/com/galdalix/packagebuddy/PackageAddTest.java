/*
 * Tests PackageAdd, the add and edit form, opened from Main's menu, a long-press edit, an empty
 * list's prompt and a carrier tracking link. The helpers pick a carrier by name through the
 * spinner's CarrierAdapter, read the pick back by position, and type into a field. Each helper
 * ends with idle, so the form's reactions have run before the next assertion.
 */
package com.galdalix.packagebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.galdalix.packagebuddy.base.BaseListFragment;
import com.galdalix.packagebuddy.managers.CarrierManager;
import com.galdalix.packagebuddy.structures.CarrierAdapter;
import com.galdalix.packagebuddy.utilities.PackageData;

public class PackageAddTest extends UiTest {

	private static void pick(PackageAdd add, String carrier) {
		Spinner spinner = (Spinner) add.findViewById(R.id.spinCarrier);
		// The adapter maps a carrier name to its spinner position. The layout pass and idle that
		// follow let the reaction to the new selection run.
		spinner.setSelection(((CarrierAdapter) spinner.getAdapter()).getPositionByCarrier(carrier));
		texts(spinner);
		idle();
	}

	private static String picked(PackageAdd add) {
		Spinner spinner = (Spinner) add.findViewById(R.id.spinCarrier);
		return ((CarrierAdapter) spinner.getAdapter()).getCarrierByPosition(spinner.getSelectedItemPosition());
	}

	/**
	 * Typing ends with idle, so work the form does on text changes, such as choosing the carrier,
	 * has run before the pick is read.
	 */
	private static void type(PackageAdd add, int field, String text) {
		((EditText) add.findViewById(field)).setText(text);
		idle();
	}

	@Test
	public void addFromTheMenuStoresAndListsThePackage() {
		Main main = startMain();
		// Saving without a tracking number only shows the no-number error and stores nothing.
		tap(main, R.id.menu_add);
		PackageAdd add = next(main, PackageAdd.class);
		pick(add, "DHL");
		type(add, R.id.etDescr, "Birthday gift");
		tap(add, R.id.menu_save);
		assertEquals(add.getString(R.string.error_no_tracknum), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(stored().isEmpty());

		// With a number, the form finishes. The carrier is stored in lower case, while the spinner
		// shows it capitalised.
		type(add, R.id.etTracking, "AB12345");
		tap(add, R.id.menu_save);
		assertTrue(add.isFinishing());
		PackageData p = stored().get(0);
		assertEquals("dhl", p.getCarrier());
		assertEquals("AB12345", p.getRealTracknum());
		assertEquals("Birthday gift", p.getDescription());

		// Back in Main, the new package shows in the active list once it reloads.
		back(main);
		ListView list = list(main, "Active Packages");
		waitUntil(() -> texts(list).contains("Birthday gift"));
	}

	@Test
	public void theCarrierIsDetectedFromTheNumber() {
		PackageAdd add = Robolectric.buildActivity(PackageAdd.class).setup().get();
		pick(add, "DHL");
		//A UPS number with a wrong check digit: the user's pick stays
		type(add, R.id.etTracking, "1Z999AA10123456785");
		assertEquals("DHL", picked(add));
		// Each valid number switches the pick to the carrier whose format it matches, whatever was
		// picked before.
		type(add, R.id.etTracking, "1Z999AA10123456784");
		assertEquals("UPS", picked(add));
		type(add, R.id.etTracking, "123456789012");
		assertEquals("FedEx", picked(add));
		type(add, R.id.etTracking, "9405511899223197428490");
		assertEquals("USPS", picked(add));
		type(add, R.id.etTracking, "3081645291");
		assertEquals("DHL", picked(add));
	}

	@Test
	public void aCarriersTrackingLinkOpensAddWithItsNumberAndCarrier() {
		CarrierManager.getCarrierList(ctx, true);
		//Robolectric's spinner hands a selection of -1 (nothing picked yet) to the listener; a device does not
		pick(Robolectric.buildActivity(PackageAdd.class).setup().get(), "UPS");
		// A browsable view intent for a carrier's tracking page resolves to PackageAdd. The form
		// takes the number from the link's query and picks that page's carrier.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.dhl.com/publish/g0/en/eshipping/track.high.html"
				+ "?pageToInclude=RESULTS&type=trackindex&brand=DHL&AWB=JJD0099999999")).addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(PackageAdd.class.getName(), ctx.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		PackageAdd add = Robolectric.buildActivity(PackageAdd.class, link).setup().get();
		assertEquals("JJD0099999999", ((EditText) add.findViewById(R.id.etTracking)).getText().toString());
		assertEquals("DHL", picked(add));
	}

	@Test
	public void editFromTheLongPressUpdatesTheSameRow() {
		PackageData old = storePackage("usps", "9405511899223197428490", "Old description", 1, "Accepted", true, false);
		Main main = startMain();
		ListView list = list(main, "Active Packages");
		waitUntil(() -> texts(list).contains("Old description"));
		longPress(list, "Old description");
		// Edit opens the form filled in from the package.
		tap(main, BaseListFragment.EDIT_ID);
		PackageAdd add = next(main, PackageAdd.class);
		assertEquals("9405511899223197428490", ((EditText) add.findViewById(R.id.etTracking)).getText().toString());
		assertEquals("USPS", picked(add));
		type(add, R.id.etDescr, "New description");
		tap(add, R.id.menu_save);

		// Saving an edit keeps the row's ID and the row count, and changes only the description.
		List<PackageData> rows = stored();
		assertEquals(1, rows.size());
		assertEquals(old.getID(), rows.get(0).getID());
		assertEquals("New description", rows.get(0).getDescription());
		back(main);
		waitUntil(() -> texts(list).contains("New description"));

		//Emptied, the list's "tap to add" opens an empty form, not the last edit
		Variables.PKG_DB.deletePackage(old.getID());
		// Going back again lets Main reload and find the list empty.
		back(main);
		View tapToAdd = main.findViewById(R.id.tvMsg);
		waitUntil(tapToAdd::isShown);
		tapToAdd.performClick();
		// The form opened from the prompt starts blank.
		assertEquals("", ((EditText) next(main, PackageAdd.class).findViewById(R.id.etTracking)).getText().toString());
	}
}
