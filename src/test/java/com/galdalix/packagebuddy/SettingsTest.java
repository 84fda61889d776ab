/*
 * Drives Settings in Robolectric the way a user would. Each test opens Settings on a page with
 * open(), finds a preference row by key and taps it with click(), then answers the resulting
 * dialog through alert(), ok() or views found with find(). Results are checked in shared
 * preferences, the scheduled alarm, the backup XML on external storage and the package database,
 * which descriptions() reads back. alert() calls idle() before taking the latest alert dialog, so
 * a dialog opened by posted work is the one returned.
 */
package com.galdalix.packagebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galdalix.base.BaseActivity;
import com.galdalix.packagebuddy.managers.BackupManager;
import com.galdalix.packagebuddy.structures.CarrierAdapter;
import com.galdalix.packagebuddy.utilities.PackageDB;
import com.galdalix.packagebuddy.utilities.PackageData;
import com.galdalix.swipeytabs.SwipeyViewPager;

/**
 * Settings and its Account/Data backups, driven through the settings pages as a user does
 */
public class SettingsTest extends AppTest {

	private ActivityController<Settings> open(int tab) {
		// setup() creates, starts and resumes the activity, so its pager and pages exist before
		// the caller looks at them.
		return Robolectric.buildActivity(Settings.class, new Intent(ctx, Settings.class).putExtra("tab", tab)).setup();
	}

	private static SwipeyViewPager pager(Settings s) {
		return (SwipeyViewPager) s.findViewById(R.id.settingsViewPager);
	}

	/** The preference list of a settings page */
	private static ListView page(Settings s, int tab) {
		// Uses the tag format a FragmentPagerAdapter gives its pages, "android:switcher:<pager
		// id>:<position>", so only a page the pager has already built is found; for any other page
		// the lookup gives null and getListView() throws.
		return ((ListFragment) s.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.settingsViewPager + ":" + tab)).getListView();
	}

	/** Taps the preference's row */
	private static void click(ListView list, String key) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Only Preference items are matched, by key, and the first match wins; other adapter
			// items are skipped.
			if (a.getItem(i) instanceof Preference && key.equals(((Preference) a.getItem(i)).getKey())) {
				// The view is null, so only the position and id reach the list's item click
				// listener.
				list.performItemClick(null, i, a.getItemId(i));
				return;
			}
		}
		// Reached when no row on this page has the key, for example a key that sits on another
		// page.
		throw new AssertionError("no preference " + key);
	}

	/** The latest dialog once it is on screen */
	private static <T extends Dialog> T shown(T d) {
		// Polls until the dialog's window is attached, so the test never touches a dialog that
		// exists but is not on screen yet.
		waitUntil(() -> d.getWindow().getDecorView().isAttachedToWindow());
		return d;
	}

	private static AlertDialog alert() {
		idle();
		return shown(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** The first view of the class under v whose text is given, or the first one when text is null */
	private static <T extends View> T find(View v, Class<T> cls, String text) {
		// With a null text any instance of cls matches; otherwise the view is cast to TextView, so
		// cls must be a TextView type, and its text must match exactly.
		if (cls.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
			return cls.cast(v);
		// Pre-order search: a parent is tested before its children, and earlier children before
		// later ones.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), cls, text);
			if (found != null)
				return found;
		}
		return null;
	}

	private static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the work the button posts, such as opening the next dialog, run before the test
		// goes on.
		idle();
	}

	private static View content(Dialog d) {
		// The decor view is the window's root, so find() also reaches the dialog's buttons and
		// title.
		return d.getWindow().getDecorView();
	}

	@Test
	public void tabsFavoritesCarrierDownloadIntervalAndRingtone() {
		// Each index from 0 to 3 passed as the "tab" extra must become the pager's current page.
		for (int tab = 0; tab < 4; tab++)
			assertEquals(tab, pager(open(tab).get()).getCurrentItem());

		ActivityController<Settings> c = open(1);
		Settings s = c.get();
		//With no favorites yet, all carriers stay shown
		click(page(s, 1), "favCarrierPref");
		assertEquals("Please select favorite carriers first.", ShadowToast.getTextOfLatestToast());
		// The toast warns, yet the box is still stored as ticked.
		assertTrue(prefs.getBoolean("favCarrierPref", false));
		click(page(s, 1), "carrierPref");
		//Built on a worker thread behind a progress dialog
		waitUntil(() -> find(content(ShadowDialog.getLatestDialog()), CheckBox.class, "USPS") != null);
		Dialog favorites = shown(ShadowDialog.getLatestDialog());
		find(content(favorites), CheckBox.class, "USPS").performClick();
		find(content(favorites), CheckBox.class, "DHL").performClick();
		//The built-in table's last carrier is offered too
		assertNotNull(find(content(favorites), CheckBox.class, "YRC"));
		find(content(favorites), Button.class, "Save").performClick();
		// Save must close the favorites dialog.
		assertFalse(favorites.isShowing());

		click(page(s, 1), "forceCarrierPref");
		// The toast is polled because the forced carrier update finishes asynchronously.
		waitUntil(() -> "Carrier data successfully updated.".equals(ShadowToast.getTextOfLatestToast()));
		click(page(s, 1), "themePref");
		// Picks the second theme; BaseActivity.m_redrawUI below shows that the change was noticed.
		shadowOf(alert()).clickOnItem(1);

		pager(s).setCurrentItem(3);
		click(page(s, 3), "updateIntervalPref");
		// Picks by label, so the order of R.array.intervalEntries does not matter.
		shadowOf(alert()).clickOnItem(Arrays.asList(s.getResources().getStringArray(R.array.intervalEntries)).indexOf("30 minutes"));
		idle();
		click(page(s, 3), "notifySoundPref");
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// Answers the ringtone picker that the tap started, returning the chosen URI in the extra
		// the picker uses.
		shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals(tone.toString(), prefs.getString("notifySoundPref", null));
		c.pause();
		//The main screen takes the new theme even after Settings paused again
		c.resume().pause();
		assertTrue(BaseActivity.m_redrawUI);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE))
				.peekNextScheduledAlarm();
		// 30 minutes is 30 * 60 * 1000 = 1,800,000 ms, the repeat interval the alarm must carry.
		assertEquals(30 * 60 * 1000L, alarm.interval);
		// The alarm's PendingIntent must target PBBroadcastReceiver.
		assertEquals(PBBroadcastReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		//The next package added offers the favorites first, and the downloaded carriers
		PackageAdd add = Robolectric.buildActivity(PackageAdd.class).setup().get();
		CarrierAdapter carriers = (CarrierAdapter) ((Spinner) add.findViewById(R.id.spinCarrier)).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < carriers.getCount(); i++)
			titles.add(carriers.getCarrierByPosition(i));
		// Position 1 is the Favorites header, positions 2 and 3 are the two favorites in either
		// order (hence the sets), and position 4 is the All header; position 0 is not checked.
		assertEquals("Favorites", titles.get(1));
		assertEquals(new HashSet<>(Arrays.asList("USPS", "DHL")), new HashSet<>(titles.subList(2, 4)));
		assertEquals("All", titles.get(4));
		// This carrier name only appears if the forced update's data reached the adapter.
		assertTrue(titles.contains("Loopback Parcel"));
	}

	@Test
	public void tabletSettingsShowThePageListBesideThePages() {
		grant("galdalix.pb.protablet_pro");
		startMain();
		Settings s = open(2).get();
		assertEquals(2, pager(s).getCurrentItem());
		// The tablet layout adds a page list (R.id.list_fragment) beside the pager; tapping its
		// update entry moves the pager from page 2 to page 3.
		ListFragment list = (ListFragment) s.getSupportFragmentManager().findFragmentById(R.id.list_fragment);
		click(list.getListView(), "updateSettingsPref");
		assertEquals(3, pager(s).getCurrentItem());
		assertTrue(texts(s.findViewById(R.id.view_fragment)).contains("Update packages every"));
	}

	@Test
	public void backupIsSavedClearedAndLoadedWithEachImportOption() throws Exception {
		storePackage("usps", "9400110200881234567890", "Book", 1, "Processed - Denver, CO - 03/06/2013 9:45 AM", true, false);
		storePackage("ups", "1Z999AA10123456784", "Shoes & socks", 2, "Delivered - Atlanta, GA - 03/05/2013 2:30 PM", true, false);
		// Preference values that must be written into the backup and restored by the settings
		// import.
		prefs.edit().putString("hourPref", "1").putString("quietEndPref", "7").commit();
		Settings s = open(2).get();
		ListView data = page(s, 2);

		click(data, "saveDataPref");
		AlertDialog name = alert();
		// The name dialog's only EditText gets the file name; the file read below is that name
		// plus ".xml".
		find(content(name), EditText.class, null).setText("mine");
		ok(name);
		AlertDialog what = alert();
		// Ticks the box so that preferences are written as well as packages.
		find(content(what), CheckBox.class, "Save settings").performClick();
		ok(what);
		String xml = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory() + BackupManager.DIR_PATH + "mine.xml").toPath()));
		assertTrue(xml.contains("<HourFormat>1</HourFormat>"));
		// The "&" in the description must be escaped as &amp; in the XML.
		assertTrue(xml.contains("<Description>Shoes &amp; socks</Description>"));

		click(data, "clearDataPref");
		ok(alert());
		// Clearing finishes off the main thread, so the test polls the database.
		waitUntil(() -> descriptions().isEmpty());

		// Same tracking number with another description, plus changed preferences, so the import
		// must update this row and overwrite both values.
		storePackage("ups", "1Z999AA10123456784", "Old name", 1, "", true, false);
		prefs.edit().putString("hourPref", "0").putString("quietEndPref", "9").commit();
		load(data, "Add new, update existing", true);
		// "Old name" became "Shoes & socks" and Book was added; the rows come back sorted by
		// description.
		waitUntil(() -> descriptions().equals(Arrays.asList("Book", "Shoes & socks")));
		assertEquals("1", prefs.getString("hourPref", null));
		assertEquals("7", prefs.getString("quietEndPref", null));

		// Adding all packages without merging gives 2 existing + 2 from the file = 4 rows.
		load(data, "Add all packages", false);
		waitUntil(() -> descriptions().size() == 4);
	}

	@Test
	public void clearingGoesOnAfterSettingsClose() throws Exception {
		storePackage("usps", "9400110200881234567890", "Book", 1, "", true, false);
		storePackage("ups", "1Z999AA10123456784", "Shoes", 1, "", true, false);
		ActivityController<Settings> c = open(2);
		click(page(c.get(), 2), "clearDataPref");
		//Held by this thread, the database lets the deleting worker go on only once Settings closed
		Field f = PackageDB.class.getDeclaredField("db");
		f.setAccessible(true);
		// Variables.PKG_DB's private SQLiteDatabase, reached by reflection so the test can open a
		// transaction on it.
		SQLiteDatabase db = (SQLiteDatabase) f.get(Variables.PKG_DB);
		db.beginTransaction();
		ok(alert());
		c.pause().stop().destroy();
		// Ending the transaction frees the database; the clear started before destroy() must still
		// empty it.
		db.endTransaction();
		waitUntil(() -> descriptions().isEmpty());
	}

	/** Loads mine.xml from the backup list with the import option */
	private void load(ListView data, String option, boolean settings) {
		click(data, "loadDataPref");
		AlertDialog files = alert();
		// The backup saved earlier must be first in the file list.
		assertEquals("mine.xml", files.getListView().getAdapter().getItem(0).toString());
		shadowOf(files).clickOnItem(0);
		AlertDialog load = alert();
		if (settings)
			find(content(load), CheckBox.class, "Load settings").performClick();
		//"Load packages" is ticked at first, so the import options show; they follow the box
		CheckBox packages = find(content(load), CheckBox.class, "Load packages");
		// The import options spinner is the dialog's only Spinner.
		Spinner options = find(content(load), Spinner.class, null);
		assertEquals(View.VISIBLE, options.getVisibility());
		packages.performClick();
		assertEquals(View.GONE, options.getVisibility());
		packages.performClick();
		assertEquals(View.VISIBLE, options.getVisibility());
		// Picks the option by its label in R.array.importOptions, not by a fixed index.
		options.setSelection(Arrays.asList(ctx.getResources().getStringArray(R.array.importOptions)).indexOf(option));
		ok(load);
	}

	private static List<String> descriptions() {
		List<String> out = new ArrayList<>();
		// Sorted by description, so callers can compare the lists in order.
		Cursor c = Variables.PKG_DB.getAllPackages(null, PackageDB.SORTBY_DESCRIPTION);
		while (c.moveToNext())
			out.add(c.getString(c.getColumnIndex("description")));
		c.close();
		return out;
	}

	@Test
	public void backgroundBackupWaitsForItsInterval() {
		// Times are in seconds, as lastBackupPref is written below.
		long now = System.currentTimeMillis() / 1000, day = 86400;
		File dir = new File(Environment.getExternalStorageDirectory() + BackupManager.DIR_PATH);
		PackageData book = storePackage("usps", "9400110200881234567890", "Book", 1, "", true, false);
		//Every 2 days, a file named by the date
		prefs.edit().putString("backupTimePref", "1").putString("backupSavePref", "1").putLong("lastBackupPref", now - day).commit();
		BackupManager.backupData(ctx);
		// One day since the last backup is under the two-day interval, so nothing is written; the
		// folder may not exist yet.
		assertFalse(dir.exists() && dir.list().length > 0);
		// Three days back is past the interval, so the next call writes a file.
		prefs.edit().putLong("lastBackupPref", now - 3 * day).commit();
		BackupManager.backupData(ctx);
		// The name holds two two-digit fields and a four-digit year.
		assertTrue(dir.list()[0].matches("tracking_list_bkp_\\d\\d_\\d\\d_\\d{4}\\.xml"));
		//The lists' actions go on using the database
		assertTrue(Variables.PKG_DB.updatePackage(book));
	}
}
