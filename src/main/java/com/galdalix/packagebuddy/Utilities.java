package com.galdalix.packagebuddy;

import java.io.PrintWriter;
import java.io.StringWriter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.galdalix.packagebuddy.utilities.GeoCacheDB;
import com.galdalix.packagebuddy.utilities.PackageDB;
import com.galdalix.packagebuddy.utilities.PackageData;
import com.galdalix.utilities.SyncDB;

/**
 * Static helpers shared by the screens and managers.
 */
public class Utilities {

	/**
	 * Opens the package, sync and geo cache databases, creating them on first use
	 */
	public static synchronized void openDB(Context ctx) {
		Context app = ctx.getApplicationContext();
		if (Variables.PKG_DB == null)
			Variables.PKG_DB = new PackageDB(app);
		if (Variables.SYNC_DB == null)
			Variables.SYNC_DB = new SyncDB(app);
		if (Variables.GEO_DB == null)
			Variables.GEO_DB = new GeoCacheDB(app);
		Variables.PKG_DB.open();
		Variables.SYNC_DB.open();
		Variables.GEO_DB.open();
	}

	/**
	 * @return the row id of the stored package with the same cloud id, or -1
	 */
	public static int existsPackage(PackageData pkg) {
		Cursor c = Variables.PKG_DB.getPackageByCloudID(pkg.getCloudID());
		try {
			return c.moveToFirst() ? c.getInt(c.getColumnIndex(PackageDB.KEY_ROWID)) : -1;
		} finally {
			c.close();
		}
	}

	/**
	 * @return the ORDER BY clause for the sort chosen in sortListPref
	 */
	public static String createSortQuery(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		switch (prefs.getInt(Variables.SORT_LIST_PREF, PackageDB.SORT_DATE_NEW)) {
			case PackageDB.SORT_CARRIER:		return PackageDB.SORTBY_CARRIER;
			case PackageDB.SORT_STATUS:			return PackageDB.SORTBY_STATUS;
			case PackageDB.SORT_DESCRIPTION:	return PackageDB.SORTBY_DESCRIPTION;
			case PackageDB.SORT_TRACK:			return PackageDB.SORTBY_TRACK;
			case PackageDB.SORT_NONE:			return PackageDB.SORTBY_NONE;
			default:							return PackageDB.SORTBY_DATE_NEW;
		}
	}

	/**
	 * @return the exception with its stack trace as text
	 */
	public static String captureError(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static void copyTrackingNumber(Context ctx, String tracknum) {
		ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("tracking number", tracknum));
	}

	/**
	 * Builds the text of a shared package from the parts the user ticked
	 */
	public static String constructMessage(PackageData pkg, String carrier, boolean desc, boolean status,
			boolean sender, String senderTxt, boolean dst, String dstTxt, boolean comment, String commentTxt) {
		StringBuilder sb = new StringBuilder();
		if (sender)
			sb.append("From: ").append(senderTxt).append("\n");
		if (dst)
			sb.append("To: ").append(dstTxt).append("\n");
		sb.append("Carrier: ").append(carrier).append("\n");
		sb.append("Tracking #: ").append(pkg.getRealTracknum()).append("\n");
		if (desc)
			sb.append("Description: ").append(pkg.getDescription()).append("\n");
		if (status)
			sb.append("Status: ").append(pkg.getStatus()).append("\n");
		if (comment)
			sb.append("\n").append(commentTxt).append("\n");
		return sb.toString();
	}

	/**
	 * Builds the text of a package shared through the server's e-mail script: the same text as
	 * constructMessage, without description and status (that form has no boxes for them)
	 */
	public static String constructFancyMessage(Context ctx, PackageData pkg, String carrier,
			boolean sender, String senderTxt, boolean dst, String dstTxt, boolean comment, String commentTxt) {
		return constructMessage(pkg, carrier, false, false, sender, senderTxt, dst, dstTxt, comment, commentTxt);
	}

	/**
	 * Opens the user's mail app with the message
	 */
	public static void sendEmail(Context ctx, String[] to, String subject, String msg) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, msg);
		ctx.startActivity(Intent.createChooser(intent, subject));
	}

	/**
	 * Asks a barcode scanner app for a scan; its result comes back with request code 0
	 */
	public static void checkForScanner(Activity act) {
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		try {
			act.startActivityForResult(intent, 0);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(act, R.string.error_no_scanner, Toast.LENGTH_LONG).show();
		}
	}
}
