/*
 * Drives the long-press menu, the sort dialog and row reuse of the package lists in Main. Each
 * change is checked both in the database, through stored and pkg, and in the rows shown. Actions
 * are chosen by their BaseListFragment menu IDs after a long press on the row with the given text.
 * Database writes are asserted at once, while the list is waited for, since it catches up later.
 */
package com.galdalix.packagebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.galdalix.packagebuddy.base.BaseListFragment;
import com.galdalix.packagebuddy.utilities.PackageDB;
import com.galdalix.packagebuddy.utilities.PackageData;

public class ListActionsTest extends UiTest {

	/**
	 * Returns the first stored package with exactly this description, or null when none matches.
	 */
	private static PackageData pkg(String description) {
		for (PackageData p : stored()) {
			if (p.getDescription().equals(description))
				return p;
		}
		return null;
	}

	@Test
	public void longPressActionsChangeThePackage() {
		storePackage("ups", "1Z999AA10123456784", "Shoes", 1, "Arrival Scan", true, false);
		storePackage("usps", "9405511899223197428490", "Books", 1, "Accepted", true, false);
		Main main = startMain();
		ListView active = list(main, "Active Packages");
		waitUntil(() -> texts(active).contains("Books") && texts(active).contains("Shoes"));

		// Delivering sets status code 2.
		longPress(active, "Shoes");
		tap(main, BaseListFragment.DELIVER_ID);
		assertEquals(2, pkg("Shoes").getStatusCode());

		longPress(active, "Shoes");
		// Archiving moves the package from the active list to history, and unarchiving brings it
		// back.
		tap(main, BaseListFragment.ARCHIVE_ID);
		assertTrue(pkg("Shoes").isArchived());
		waitUntil(() -> !texts(active).contains("Shoes"));
		ListView history = list(main, "Package History");
		waitUntil(() -> texts(history).contains("Shoes"));
		longPress(history, "Shoes");
		tap(main, BaseListFragment.UNARCHIVE_ID);
		assertFalse(pkg("Shoes").isArchived());
		list(main, "Active Packages");
		waitUntil(() -> texts(active).contains("Shoes"));

		longPress(active, "Books");
		// Copy puts the bare tracking number on the clipboard.
		tap(main, BaseListFragment.COPY_ID);
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("9405511899223197428490", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		longPress(active, "Books");
		// Delete asks first. Only the confirmed deletion removes the row, leaving one of the two
		// packages.
		tap(main, BaseListFragment.DELETE_ID);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, stored().size());
		waitUntil(() -> !texts(active).contains("Books"));
	}

	@Test
	public void sortReordersTheListAndIsKept() {
		storePackage("usps", "9405511899223197428490", "Apple", 1, "Accepted", true, false);
		storePackage("ups", "1Z999AA10123456784", "Banana", 1, "Arrival Scan", true, false);
		Main main = startMain();
		ListView active = list(main, "Active Packages");
		waitUntil(() -> texts(active).contains("Apple") && texts(active).contains("Banana"));
		//Newest first
		assertTrue(texts(active).indexOf("Banana") < texts(active).indexOf("Apple"));

		tap(main, R.id.menu_modify);
		Dialog dialog = dialog(R.id.spinSort);
		Spinner sort = (Spinner) dialog.findViewById(R.id.spinSort);
		// The selection is followed by a layout pass and idle before Close, so the choice is
		// handled before the dialog closes.
		sort.setSelection(PackageDB.SORT_DESCRIPTION);
		texts(sort);
		idle();
		dialog.findViewById(R.id.btnClose).performClick();
		// The choice is saved as the sort preference, and the list reorders by description.
		assertEquals(PackageDB.SORT_DESCRIPTION, prefs.getInt("sortListPref", 0));
		waitUntil(() -> {
			List<String> shown = texts(active);
			return shown.indexOf("Apple") < shown.indexOf("Banana");
		});
	}

	@Test
	public void aRowReusedForADeliveredPackageWithoutDateDropsTheEta() {
		PackageData shoes = storePackage("ups", "1Z999AA10123456784", "Shoes", 1, "Arrival Scan", true, false);
		//Due in a few days
		shoes.setDetails("<DeliveryDate>" + new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(new Date(System.currentTimeMillis() + 5 * 86400000L)) + "</DeliveryDate>");
		// The details now hold a delivery date five days ahead, written as full month name, day
		// and year, which gives Shoes its ETA.
		Variables.PKG_DB.updatePackage(shoes);
		//Delivered just now, so it stays in the active list
		PackageData books = storePackage("usps", "9405511899223197428490", "Books", 2, "Delivered", true, false);
		books.setDTTM(System.currentTimeMillis());
		Variables.PKG_DB.updatePackage(books);
		Main main = startMain();
		ListView active = list(main, "Active Packages");
		waitUntil(() -> texts(active).contains("Books") && texts(active).contains("Shoes"));
		View row = row(active, "Shoes");
		assertTrue(texts(row).toString().contains("ETA: "));
		//As the list hands a scrolled-off row to the next package
		View reused = active.getAdapter().getView(active.getPositionForView(row(active, "Books")), row, active);
		// Passing the Shoes row as the convert view reuses it for Books. Books is delivered and
		// has no date, so the ETA text must be cleared from the reused row.
		assertTrue(texts(reused).contains("Books"));
		assertFalse(texts(reused).toString().contains("ETA: "));
	}
}
