/*
 * Package upkeep for the foreground, over the package database and the default SharedPreferences.
 * It offers the same interval backup, archiving of packages with status code 2, and per-package
 * refresh as the background tools. moveDeliveredPackages saves each archived row before its sync
 * command and does not rebuild the package list. updatePackage fetches, parses and stores tracking
 * data and returns either the status or the response text, depending on its flags.
 */
package com.galdalix.packagebuddy.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.galdalix.packagebuddy.Main;
import com.galdalix.packagebuddy.Utilities;
import com.galdalix.packagebuddy.Variables;
import com.galdalix.packagebuddy.parsers.ParsedTrackingData;

import java.util.Calendar;

public class PackageToolsUI
{
	private static final int METHOD_BACKGROUND = 0;
	private static final int FILE_DATE = 1;

	public static void backupData(final Context context)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int backupMethodPref = Integer.parseInt(prefs.getString(Variables.BACKUP_METHOD_PREF, "0"));
		int backupSavePref = Integer.parseInt(prefs.getString(Variables.BACKUP_SAVE_PREF, "0"));
		// The default of "-1" means no interval is chosen, and the condition below then never runs
		// a backup.
		int backupTimePref = Integer.parseInt(prefs.getString(Variables.BACKUP_TIME_PREF, "-1"));
		long lastBackupPref = prefs.getLong(Variables.LAST_BACKUP_PREF, 0);
		long waitTime = 0;

		// Indices 0 to 5 give one to thirty days in seconds; index 4 gives 604800.
		switch (backupTimePref)
		{
		case 0:
			waitTime = 24 * 60 * 60; // One Day
			break;
		case 1:
			waitTime = 2 * 24 * 60 * 60; // Two Days
			break;
		case 2:
			waitTime = 3 * 24 * 60 * 60; // Three Days
			break;
		case 3:
			waitTime = 5 * 24 * 60 * 60; // Five Days
			break;
		case 4:
			waitTime = 7 * 24 * 60 * 60; // One Week
			break;
		case 5:
			waitTime = 30 * 24 * 60 * 60; // One Month
			break;
		}

		long curTime = System.currentTimeMillis() / 1000;

		if ((backupTimePref > -1) && (backupMethodPref == METHOD_BACKGROUND) && ((curTime - lastBackupPref) > waitTime))
		{
			// The timestamp is stored before the file is written, so a failed write does not
			// trigger a retry until the next interval.
			prefs.edit().putLong(Variables.LAST_BACKUP_PREF, curTime).commit();

			Calendar now = Calendar.getInstance();
			String month = Integer.toString(now.get(Calendar.MONTH) + 1);
			String day = Integer.toString(now.get(Calendar.DAY_OF_MONTH));
			String year = Integer.toString(now.get(Calendar.YEAR));

			if (now.get(Calendar.MONTH) + 1 < 10)
				month = "0" + month;
			if (now.get(Calendar.DAY_OF_MONTH) < 10)
				day = "0" + day;

			String fileName = "tracking_list_bkp";

			// With FILE_DATE each day gets its own file name, and otherwise the one fixed name is
			// written again each time.
			if (backupSavePref == FILE_DATE)
				fileName += "_" + month + "_" + day + "_" + year;

			FileIOManager.writeToFile(context, fileName, false, true);
		}
	}

	public static void moveDeliveredPackages(final Context context, long moveTime)
	{
		// moveTime is in milliseconds, and a value of 0 or less skips archiving altogether.
		if (moveTime > 0)
		{
			Cursor cursor = null;

			try
			{
				long curTime = System.currentTimeMillis();
				cursor = Variables.PKG_DB.getAllPackages(PackageDB.FILTEROUT_ARCHIVE, null);

				while (cursor.moveToNext())
				{
					PackageData packageData = new PackageData(cursor);

					if (packageData.getStatusCode() == 2)
					{
						// A package is archived when its DTTM is older than moveTime, or when DTTM
						// is -1.
						if (((curTime - packageData.getDTTM()) > moveTime) || (packageData.getDTTM() == -1))
						{
							packageData.setArchived(true);
							// The archived flag is saved locally before the sync command is sent
							// for the package's cloud id.
							Variables.PKG_DB.updatePackage(packageData);
							SyncManager.syncCommand(context, 2, packageData, packageData.getCloudID());
						}
					}
				}
			}
			catch (Exception e) {}

			if (cursor != null)
				cursor.close();
		}
	}

	public static void updatePackages(final Context context)
	{
		Cursor cursor = null;

		try
		{
			cursor = Variables.PKG_DB.getAllPackages(PackageDB.FILTEROUT_ARCHIVE, null);

			while (cursor.moveToNext())
			{
				PackageData packageData = new PackageData(cursor);

				// Rows are refreshed only while the app has focus and shouldUpdate allows it; the
				// returned text is not used.
				if (Main.m_appHasFocus && Utilities.shouldUpdate(context, packageData))
					updatePackage(context, packageData, false, true, false);
			}
		}
		catch (Exception e) {}

		if (cursor != null)
			cursor.close();
	}

	public static String updatePackage(final Context context, PackageData packageData, final boolean retError, final boolean useOld, final boolean retNewStatus)
	{
		String response = null;
		String newStatus = null;

		try
		{
			response = Utilities.getResponse(packageData);

			// An empty response counts the same as null: nothing is parsed, and with useOld set
			// the stored details are returned.
			if ((response != null) && (!response.equals("")))
			{
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				final int hourPref = Integer.parseInt(prefs.getString(Variables.HOUR_PREF, "0"));
				final int datePref = Integer.parseInt(prefs.getString(Variables.DATE_PREF, "0"));
				ParsedTrackingData parsedDataSet = Utilities.parseResponse(response);
				newStatus = parsedDataSet.getLatestStatus(hourPref, datePref);
				packageData.setDTTM(System.currentTimeMillis());

				// The package is changed only when the latest status text differs and the parsed
				// code is at least the stored code.
				if (packageData.getStatus().equals(newStatus) == false)
				{
					if (parsedDataSet.getStatusCode() >= packageData.getStatusCode())
					{
						packageData.setStatus(newStatus);
						packageData.setStatusCode(parsedDataSet.getStatusCode());
						packageData.setDetails(response);
					}
					else
						newStatus = null;
				}
				else
					newStatus = null;

				try
				{
					Variables.PKG_DB.updatePackage(packageData);
				}
				catch (Exception e)
				{
					// When saving fails, the status return is cleared, so a caller asking for the
					// new status gets null.
					if (useOld)
						response = packageData.getDetails();

					if (retError)
						response += "\n" + Utilities.captureError(e) + "\n";

					newStatus = null;
				}
			}
			else if (useOld)
				response = packageData.getDetails();
		}
		catch (Exception e)
		{
			if (useOld)
				response = packageData.getDetails();

			if (retError)
				response += "\n" + Utilities.captureError(e) + "\n";
		}

		// For example, with retNewStatus true and a status that changed from "A" to "B", this
		// returns "B"; with it false, it returns the response text.
		if (! retNewStatus)
			newStatus = response;

		return newStatus;
	}
}
