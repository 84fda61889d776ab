/*
 * Keeps the local package database and settings in step with a remote sync server over HTTP.
 * syncWithServer runs a full pass: it verifies the stored user hash, reads the server time,
 * uploads never-synced packages and queued commands, then downloads changes since the last sync
 * and applies them. syncCommand pushes one change on a background thread and queues it in SyncDB
 * when delivery fails. Uploads are URL-encoded JSON items, each followed by "%_%", and a "SYNC_OK"
 * reply carries per-package timestamps.
 */
package com.galdalix.packagebuddy.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.galdalix.packagebuddy.Utilities;
import com.galdalix.packagebuddy.Variables;

import java.net.URLEncoder;

import org.json.JSONObject;

public class SyncManager {

	public static void syncWithServer(final Context context, ProgressDialog pd)
	{		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String h = sp.getString(Variables.USER_HASH_PREF, "");

		// Nothing happens unless a product id is set and a user hash is stored; when offline it
		// also returns silently.
		if (Variables.PRODUCT_ID > 0 && !h.equals(""))
		{
			if (NetworkManager.checkInternetConnection(context))
			{
				// A rejected hash logs the user out and skips the sync.
				if (!NetworkManager.isHashValid("https://app.tracker-sync.example/v2/", "verify_hash.php", "h=" + h))
				{
					Login.logout(context, false);
				}
				else
				{
					// The server time is read before uploading and is stored as the new last-sync
					// time only after the downloaded changes are applied.
					String tsExpr = NetworkManager.getResponse("GET", "https://app.tracker-sync.example/v2/", "time.php", "");
					if (tsExpr!=null && tsExpr.contains("time="))
					{
						// E.g. "time=12345" gives ts = 12345.
						long ts = Long.parseLong(tsExpr.replace("time=", ""));
						Utilities.openDB(context);

						String l = initSync(context);
						String response;

						if (!l.equals(""))
						{
							// Packages still marked with timestamp -1 go first; the reply's
							// timestamps then mark them as synced.
							response = sendCommands(h, l);

							if (response != null && response.contains("SYNC_OK"))
							{
								updatePendingTransactions(response.replace("SYNC_OK", ""));
							}
						}

						l = getPendingCommands();
						// Queued commands are posted even when the queue is empty, because this
						// SYNC_OK reply is also what allows the download step.
						response = sendCommands(h, l);

						if (response != null && response.contains("SYNC_OK"))
						{
							updatePendingTransactions(response.replace("SYNC_OK", ""));
							// The queue is emptied only after the server has acknowledged it.
							clearCommands();

							SharedPreferences sp1 = PreferenceManager.getDefaultSharedPreferences(context);
							long lastTS = sp1.getLong(Variables.LAST_SYNC_TIMESTAMP_PREF, -1);

							response = getNewDataFromCloud(h, lastTS);
							// A failed query leaves the last sync time, so the next sync asks again
							if (response == null)
								return;
							processResponse(context, response);

							PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(Variables.LAST_SYNC_TIMESTAMP_PREF, ts).commit();
						}
					}
				}
			}
		}
	}

	/**
	 * Returns at once; the work runs on a new thread, so callers get no result and failures are
	 * only printed.
	 */
	public static void syncCommand(final Context context, final int cmd, final PackageData packageData, final String oldCID)
	{
		Thread syncThread = new Thread()
		{
			public void run()
			{
				try
				{
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
					String h = sp.getString(Variables.USER_HASH_PREF, "");
					if (Variables.PRODUCT_ID > 0 && !h.equals(""))
					{
						JSONObject jsonObj = packageData.toJSONObject();
						jsonObj.put("table", "packages");
						jsonObj.put("cmd", cmd);
						jsonObj.put("old_cloud_id", oldCID);

						// Encoded once here and stored already encoded, so getPendingCommands can
						// resend the text unchanged.
						String l = URLEncoder.encode(jsonObj.toString(), "UTF-8");
						// When offline this stays empty, fails the SYNC_OK check below, and the
						// command is queued.
						String response = "";

						if (NetworkManager.checkInternetConnection(context))
						{							
							if (!NetworkManager.isHashValid("https://app.tracker-sync.example/v2/", "verify_hash.php", "h=" + h))
							{
								Login.logout(context, false);
								// An invalid hash logs out and drops the command instead of
								// queuing it.
								return;
							}
							else
							{
								response = NetworkManager.getResponse("POST", "https://app.tracker-sync.example/v2/", "cmd.php", "h=" + h + "&l=" + l);
							}
						}

						// Queue the command locally when it could not be delivered
						if (response==null || !response.contains("SYNC_OK"))							
						{
							Variables.SYNC_DB.insertCommand(cmd, packageData.getTracknum(), packageData.getCarrier(), l);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		syncThread.start();
	}

	public static String initSync(final Context context)
	{
		String ret = "";
		StringBuilder sb = new StringBuilder();

		Utilities.openDB(context);
		PackageData packageData;
		JSONObject jsonObj;
		Cursor pCursor = null;

		try
		{
			pCursor = Variables.PKG_DB.getAllPackages(null, null);

			while (pCursor.moveToNext())
			{
				packageData = new PackageData(pCursor);

				// Timestamp -1 marks a package the server has not acknowledged;
				// updatePendingTransactions replaces it with the server's timestamp.
				if (packageData.getTimestamp() == -1)
				{
					jsonObj = packageData.toJSONObject();
					jsonObj.put("table", "packages");
					jsonObj.put("cmd", 1);
					jsonObj.put("old_cloud_id", packageData.getCloudID());
					sb.append(URLEncoder.encode(jsonObj.toString(), "UTF-8"));
					// Each item ends with the separator, so two packages give "A%_%B%_%".
					sb.append("%_%");
				}
			}

			ret = sb.toString();
		}
		catch (Exception e)
		{
			// ret is set only after the loop, so any exception returns an empty string and no
			// packages are uploaded in this pass.
			e.printStackTrace();
		}

		if (pCursor!=null) pCursor.close();
		return ret;
	}
	
	private static String getPendingCommands()
	{
		String ret = "";
		StringBuilder sb = new StringBuilder();

		Cursor cursor = null;
		try
		{
			cursor = Variables.SYNC_DB.getAllCommands();
			while (cursor.moveToNext())
			{
				// The stored data is already URL-encoded JSON, so rows are joined as they are.
				sb.append(cursor.getString(cursor.getColumnIndex("data")));
				sb.append("%_%");
			}
			ret = sb.toString();
		}
		catch (Exception e)
		{}
		
		if (cursor != null) cursor.close();
		
		return ret;
	}
	
	private static String sendCommands(String h, String commands)
	{
		return NetworkManager.getResponse("POST", "https://app.tracker-sync.example/v2/", "cmd.php", "h=" + h + "&l=" + commands);
	}
	
	public static void clearCommands()
	{
		try
		{
			Cursor cursor = Variables.SYNC_DB.getAllCommands();
			// Deletes row by row by _id; an exception ends the loop and is ignored.
			while (cursor.moveToNext())
				Variables.SYNC_DB.deleteCommand(cursor.getLong(cursor.getColumnIndex("_id")));
		}
		catch (Exception e) {}

	}
	
	private static void updatePendingTransactions(String response)
	{
		PackageData p; JSONObject jsonObj; Cursor cursor = null;

		// String.split drops the trailing empty item left by the final separator.
		String[] commands = response.split("%_%");
		for (int i=0; i<commands.length; i++)
		{
			try
			{
				// Each item must carry local_id and timestamp; a malformed item or a missing key
				// is skipped.
				jsonObj = new JSONObject(commands[i]);
				cursor = Variables.PKG_DB.getPackage(jsonObj.getLong("local_id"));
				if (cursor != null)
				{
					p = new PackageData(cursor);
					p.setTimestamp(jsonObj.getLong("timestamp"));
					Variables.PKG_DB.updatePackage(p);
				}
			}
			catch (Exception e) {}
		}
		if (cursor != null) cursor.close();
	}
	
	public static String getNewDataFromCloud(String h, long ts)
	{
		return NetworkManager.getResponse("POST", "https://app.tracker-sync.example/v2/", "query.php", "h=" + h + "&t=" + ts);
	}
	
	// Packages and settings arrive in <Packages> and <Settings> blocks of "%_%"-separated JSON items
	public static void processResponse(Context context, String response)
	{
		String[] pItems, sItems; JSONObject jsonObj; Cursor cursor = null;
		
		int pStartPos = response.indexOf("<Packages>");
		int pEndPos = response.indexOf("</Packages>");
		int sStartPos = response.indexOf("<Settings>");
		int sEndPos = response.indexOf("</Settings>");
		
		if (pStartPos > -1 && pEndPos > -1)
		{
			// substring keeps the opening tag, which replace then removes; the closing tag is
			// excluded.
			pItems = response.substring(pStartPos, pEndPos).replace("<Packages>", "").split("%_%");
			PackageData pd;
			for (int i=0; i<pItems.length; i++)
			{
				try
				{
					jsonObj = new JSONObject(pItems[i]);
					pd = new PackageData(jsonObj);
					
					// Matches by upper-cased cloud ID; a found row lends its _id so the update or
					// delete targets the existing local package.
					cursor = Variables.PKG_DB.getPackageByCloudID(pd.getCloudID().toUpperCase());
					if (cursor != null && cursor.moveToNext())
					{
						pd.setID(cursor.getInt(cursor.getColumnIndex("_id")));
						// show_user 1 keeps and updates the package; any other value deletes the
						// local copy.
						if (jsonObj.getInt("show_user") == 1)
							Variables.PKG_DB.updatePackage(pd);
						else
							Variables.PKG_DB.deletePackage(pd.getID());
					}
					else if (jsonObj.getInt("show_user") == 1)
					{
						// An unknown package is inserted only when show_user is 1; unknown hidden
						// ones are ignored.
						Variables.PKG_DB.insertPackage(pd);
					}
				}
				catch (Exception e) {}
			}
		}

		if (sStartPos > -1 && sEndPos > -1)
		{
			sItems = response.substring(sStartPos, sEndPos).replace("<Settings>", "").split("%_%");
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			for (int i=0; i<sItems.length; i++)
			{
				try
				{
					jsonObj = new JSONObject(sItems[i]);
					// Each setting is written as a string preference under the key the server
					// names, committed one item at a time.
					sp.edit().putString(jsonObj.getString("preference"), jsonObj.getString("value")).commit();
				}
				catch (Exception e) {}
			}
		}
		
		if (cursor != null) cursor.close();
	}
}
