/*
 * Synchronizes local packages and settings with a cloud server through NetworkManager, identified
 * by a user hash kept in default preferences. Commands are JSON objects, URL-encoded and joined by
 * the "%_%" separator; a single command that fails to send is queued in SYNC_DB and replayed later
 * by syncWithServer. A full sync uploads never-synced packages, then the queue. If the server
 * answers SYNC_OK, it writes back server timestamps, clears the queue and downloads changes since
 * the stored sync time, which processResponse applies to PKG_DB and preferences. Each public entry
 * point that talks to the server first needs a positive product version and a non-empty hash, and
 * logs out when the server rejects the hash.
 */
package com.galdalix.packagebuddy.managers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.galdalix.base.BaseActivity;
import com.galdalix.packagebuddy.Utilities;
import com.galdalix.packagebuddy.Variables;
import com.galdalix.packagebuddy.utilities.PackageData;
import com.galdalix.utilities.Logger;
import com.galdalix.utilities.PreferenceData;

import java.net.URLEncoder;

import org.json.JSONObject;

public class SyncManager {
    private static String TAG = "SyncManager";
    /**
     * Command codes placed in each command's "cmd" field and stored with queued commands.
     */
    public static final int CMD_DELETE = 0;
    public static final int CMD_INSERT = 1;
    public static final int CMD_UPDATE = 2;
    public static final int CMD_INSERT_OR_UPDATE = 3;
    public static final String SYNC_INTERVAL_PREF = "syncIntervalPref";
    public static final String INIT_SETTINGS = "initSettingsPref";
    /**
     * Holds the server time of the last sync that received a packages block; -1 (the default)
     * means no such sync yet.
     */
    public static final String LAST_SYNC_TIMESTAMP_PREF = "lastSyncTimestampPref";

    /**
     * Returns true both when it finishes and when it skips early (no product version, no hash,
     * offline, rejected hash, or no valid time reply). It returns false only when an exception is
     * caught.
     */
    public static boolean syncWithServer(Context context, ProgressDialog pd, boolean force) {
        try {

            SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
            String hash = prefs.getString("userHashPref", "");

            if(BaseActivity.getProductVersion(TAG) <= 0 || hash.equals("") || !NetworkManager.checkInternetConnection(context)) {
                return true;
            }

            // check if hash is valid
            if (!NetworkManager.isHashValid(1, "verify_hash.php", "h="+hash)) {
                LoginManager.logout(context, false);
                return true;
            }
            // The server time is read before any upload; it is stored as the new sync mark only
            // after a packages block arrives.
            String responseBytes = NetworkManager.getResponse(1, "time.php", "", "GET", false);
            if(responseBytes != null && responseBytes.contains("time=")) {
                // A reply such as "time=1700" gives 1700; anything non-numeric after the prefix
                // throws and the method returns false.
                long currentTimestamp = Long.parseLong(responseBytes.replace("time=", ""));
                Utilities.openDB(context);

                // send the local packages that were never synced
                String json = SyncManager.initSync(context);
                String response;
                // An empty result means no package still has timestamp -1, so this upload is
                // skipped.
                if(!json.equals("")) {

                    response = sendCommands(hash, json);
                    // The queued commands are left for the send below.
                    if(response != null && response.contains("SYNC_OK")) {
                        // After "SYNC_OK" is removed, the rest is a "%_%"-separated list of JSON
                        // entries carrying local_id and timestamp.
                        SyncManager.updatePendingTransactions(response.replace("SYNC_OK", ""));
                    }
                }

                // get the last synced timestamp;
                long timestamp;

                // A forced sync queries from -1, which asks for everything. It also lets
                // processResponse upload all local settings when the settings block is empty or
                // holds one entry.
                if(force) {
                    timestamp = -1;
                }
                else {
                    timestamp = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getLong(LAST_SYNC_TIMESTAMP_PREF, -1);
                }

                // send the commands to the server
                json = getPendingCommands();
                // This is sent even when the queue is empty, in which case the l parameter is
                // blank.
                response = sendCommands(hash, json);

                // check response
                if(response != null && response.contains("SYNC_OK")) {
                    // update the local timestamps using the response
                    SyncManager.updatePendingTransactions(response.replace("SYNC_OK", ""));
                    // The queue is cleared only after SYNC_OK; on any other reply it is kept for
                    // the next run.
                    SyncManager.clearCommands();

                    // get the new data
                    response = getNewDataFromCloud(hash, timestamp);
                    // process the data
                    processResponse(context, response, timestamp, hash);
                    // if the packages were received, then update the last sync timestamp
                    if(response.contains("<Packages>") && response.contains("</Packages>")) {
                        // The mark advances whenever both tags are present, even if the block
                        // between them is empty.
                        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(LAST_SYNC_TIMESTAMP_PREF, currentTimestamp).commit();
                    }

                }
            }

            return true;
        } catch (Exception e) {
            Logger.e(TAG, "Error syncing", e);
        }
        // report as failed
        return false;
    }

    /**
     * Runs syncCommand on a new thread so the caller does not wait on the network; no result or
     * error is reported back.
     */
    public static void syncCommandThread(final Context context, final int cmd, final PackageData packageData, final String cloudID) {
        Thread sync = new Thread() {
            @Override
            public void run() {
                syncCommand(context, cmd, packageData, cloudID);
            }
        };
        sync.start();
    }

    /**
     * Syncs command with the cloud server
     * @param context - context
     * @param cmd - command to sync
     * @param packageData - the package to sync
     * @param cloudID - old cloud ID of the package
     */
    public static void syncCommand(Context context, int cmd, PackageData packageData, String cloudID) {
        // Builds one package command and posts it when online. If the reply lacks SYNC_OK, the
        // command is queued in SYNC_DB. That includes the offline case, where responseBytes stays
        // "". A missing version or hash, or a rejected hash, returns before anything is queued.
        try {
            SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
            String userHash = prefs.getString("userHashPref", "");
            String responseBytes = "";

            if(BaseActivity.getProductVersion(TAG) <= 0 || userHash.equals("")) {
                return;
            }

            JSONObject obj = packageData.toJSONObject();
            obj.put("table", "packages");
            obj.put("cmd", cmd);
            obj.put("old_cloud_id", cloudID);
            // The encoded form is both sent and stored, so getPendingCommands can join stored rows
            // without encoding them again.
            String json = URLEncoder.encode(obj.toString(), "UTF-8");

            if(NetworkManager.checkInternetConnection(context)) {
                // check if hash is valid
                if (!NetworkManager.isHashValid(1, "verify_hash.php", "h="+userHash)) {
                    LoginManager.logout(context, false);
                    return;
                }

                responseBytes = NetworkManager.getResponse(1, "cmd.php", "h="+userHash+"&l="+json, "POST", false);
            }

            if(responseBytes == null || !responseBytes.contains("SYNC_OK")) {
                Variables.SYNC_DB.insertCommand(cmd, packageData.getTracknum(), packageData.getCarrier(), json);
            }
        } catch(Exception e) {
            Logger.e(TAG, "Error syncing command", e);
        }
    }

    /**
     * Syncs a setting with the cloud server
     * @param context
     * @param list - the settings json object
     */
    public static void syncSetting(final Context context, final String list) {
        // The list is posted as given. On SYNC_OK it pulls changes since the stored mark; a reply
        // without SYNC_OK queues the list as a CMD_UPDATE with an empty tracking number and
        // "preference" in the carrier slot. When offline, nothing is sent or queued.
        Thread sync = new Thread() {
            @Override
            public void run() {
                try {
                    SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
                    String userHash = prefs.getString("userHashPref", "");

                    if(BaseActivity.getProductVersion(TAG) <= 0 || userHash.equals("")) {
                        return;
                    }

                    if(NetworkManager.checkInternetConnection(context)) {
                        // check if hash is valid
                        if (!NetworkManager.isHashValid(1, "verify_hash.php", "h="+userHash)) {
                            LoginManager.logout(context, false);
                            return;
                        }
                        Utilities.openDB(context);
                        String responseBytes = NetworkManager.getResponse(1, "cmd.php", "h="+userHash+"&l="+list, "POST", false);
                        if(responseBytes != null && responseBytes.contains("SYNC_OK")) {
                            String rawTimestamp = NetworkManager.getResponse(1, "time.php", "", "GET", false);
                            if(rawTimestamp != null && rawTimestamp.contains("time=")) {
                                long currentTimestamp = Long.parseLong(rawTimestamp.replace("time=", ""));
                                SyncManager.updatePendingTransactions(responseBytes.replace("SYNC_OK", ""));
                                // The default here is 0 rather than -1, so processResponse skips
                                // its first-sync settings upload unless -1 was stored.
                                long timestamp = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getLong(LAST_SYNC_TIMESTAMP_PREF, 0);
                                responseBytes = getNewDataFromCloud(userHash, timestamp);
                                boolean updates = processResponse(context, responseBytes, timestamp, userHash);
                                // processResponse reports true only for package entries, so a
                                // reply carrying only settings leaves the mark unchanged.
                                if(updates) {
                                    android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(LAST_SYNC_TIMESTAMP_PREF, currentTimestamp).commit();
                                }
                            }
                        }
                        else {
                            Variables.SYNC_DB.insertCommand(CMD_UPDATE, "", "preference", list);
                        }
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "Error syncing settings", e);
                }
            }
        };
        sync.start();
    }

    /**
     * This function clears the commands from the commands DB.
     */
    public static void clearCommands() {
    	// Deletes every queued row one by one by its _id; any exception is swallowed, leaving the
    	// remaining rows in place.
    	try {
    		Cursor pendingCommands = Variables.SYNC_DB.getAllCommands();
    		
    		while(pendingCommands.moveToNext()) {
    			Variables.SYNC_DB.deleteCommand(pendingCommands.getLong(pendingCommands.getColumnIndex("_id")));
    		}
    	} catch(Exception e){}
    }

    /**
     * This function inits the sync process by building insert commands for all
     * packages that were never synced with the cloud.
     * @param context
     * @return the encoded insert commands
     */
    private static String initSync(Context context) {
    	// A package timestamp of -1 marks one the server has never confirmed. The result looks
    	// like "enc1%_%enc2%_%", with a trailing separator. Because results is set only after the
    	// loop, an error partway through returns "" and nothing is sent.
    	String results = "";
    	StringBuilder sb = new StringBuilder();
    	Utilities.openDB(context);
        Cursor cursor = null;

        try {
        	cursor = Variables.PKG_DB.getAllPackages(null, null);

        	while (cursor.moveToNext()) {
                PackageData packageData = new PackageData(cursor);

        		if(packageData.getTimestamp() == -1) {
                    JSONObject obj = packageData.toJSONObject();
                    obj.put("table", "packages");
                    obj.put("cmd", CMD_INSERT);
                    obj.put("old_cloud_id", packageData.getCloudID());
	      			sb.append(URLEncoder.encode(obj.toString(), "UTF-8"));
	      			sb.append("%_%");
	      		}
	      	}

        	results = sb.toString();
        }
        catch (Exception e) {
            Logger.e(TAG, "Error initializing sync", e);
        }

        if(cursor != null) {
            cursor.close();
        }

        return results;
    }

    /**
     * This function returns ALL of the pending transactions in the commands DB.
     * @return the pending commands
     */
    private static String getPendingCommands() {
    	// Joins the already-encoded data column of every queued row in cursor order, each followed
    	// by "%_%"; any error yields "".
    	String results = "";
    	StringBuilder sb = new StringBuilder();
    	
        Cursor pendingList = null;
        
        try {
        	// get pending commands
	    	pendingList = Variables.SYNC_DB.getAllCommands();
	    	
	      	while (pendingList.moveToNext()) {
	      			sb.append(pendingList.getString(pendingList.getColumnIndex("data")));
	      			sb.append("%_%");
	      	}
	      	results = sb.toString();
        } catch(Exception e){}
      	
        if(pendingList != null)
    	    pendingList.close();
        
        return results;
    }

    /**
     * This is the function to send a command to the server.
     * @param userHash - the user hash
     * @param JSON - the JSON string
     */
    private static String sendCommands(String userHash, String JSON) {
        // With an empty hash no request is made and "" is returned, which callers treat as a reply
        // without SYNC_OK.
        String responseBytes = "";
        if(!userHash.equals("")) {
            // send json to the server
            responseBytes = NetworkManager.getResponse(1, "cmd.php", "h="+userHash+"&l="+JSON, "POST", false);
        }

        return responseBytes;
    }

    /**
     * This function updates the local timestamps of the packages
     * confirmed by the server.
     * @param response - sync response
     */
    private static void updatePendingTransactions(String response) {
        // Each confirmed entry sets the local package's timestamp to the server's value, which
        // removes it from the set initSync sends. Empty pieces are skipped, and an entry that
        // fails to parse or update is logged and skipped without stopping the rest.
        Cursor localCursor = null;
        String[] responses = response.split("%_%");

        for(int i = 0; i < responses.length; i++) {
            if(responses[i].length() > 0) {
                try {
                    JSONObject obj = new JSONObject(responses[i]);
                    localCursor = Variables.PKG_DB.getPackage(obj.getLong("local_id"));
                    if(localCursor != null) {
                        PackageData packageData = new PackageData(localCursor);
                        packageData.setTimestamp(obj.getLong("timestamp"));
                        Variables.PKG_DB.updatePackage(packageData);
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "Error updating pending transactions", e);
                }
            }
        }

        if(localCursor != null) {
            localCursor.close();
        }
    }

    /**
     * This function gets new data from the cloud server
     * @param userHash - the user hash
     * @param timestamp - the last sync timestamp to get new data for
     * @return the server response
     */
    private static String getNewDataFromCloud(String userHash, long timestamp) {
        // Asks query.php for changes after the given time and returns the raw reply, which may be
        // null.
        String response = "";

        response = NetworkManager.getResponse(1, "query.php", "h="+userHash+"&t="+timestamp, "POST", false);
        return response;
    }

    /**
     * Returns true if at least one non-empty package entry got as far as the update, delete or
     * insert step.
     */
    private static boolean processResponse(Context context, String response, long timestamp, String userHash) {
        boolean updates = false;
        Cursor dbCursor = null;
        int pStartPos = response.indexOf("<Packages>");
        int pEndPos = response.indexOf("</Packages>");
        int sStartPos = response.indexOf("<Settings>");
        int sEndPos = response.indexOf("</Settings>");

        // deal with the packages
        if(pStartPos > -1 && pEndPos > -1) {
            // The substring stops before the closing tag, and replace drops the opening one.
            // "<Packages>a%_%b%_%</Packages>" becomes "a%_%b%_%", and split gives ["a","b"]
            // because Java drops trailing empty strings.
            String packagesResponse = response.substring(pStartPos, pEndPos);
            packagesResponse = packagesResponse.replace("<Packages>", "");
            String[] responses = packagesResponse.split("%_%");

            // insert/update local copy
            for(int i = 0; i < responses.length; i++) {
                try {
                    if(responses[i].length() > 0) {
                        JSONObject obj = new JSONObject(responses[i]);
                        PackageData packageData = new PackageData(obj);
                        // Existing rows are matched by cloud ID in upper case.
                        dbCursor = Variables.PKG_DB.getPackageByCloudID(packageData.getCloudID().toUpperCase());
                        
                        if(dbCursor != null && dbCursor.moveToNext()) {
                            // check if cloud data is valid, or should be deleted from the app.
                            packageData.setID(dbCursor.getInt(dbCursor.getColumnIndex("_id")));
                            packageData.setDTTM(packageData.getTimestamp());

                            // update if it is shown to the user, otherwise delete
                            if(obj.getInt("show_user") == 1)
                                Variables.PKG_DB.updatePackage(packageData);
                            else
                                Variables.PKG_DB.deletePackage(packageData.getID());
                        }
                        else {
                            // if it is valid, then insert it.
                            if(obj.getInt("show_user") == 1)
                                Variables.PKG_DB.insertPackage(packageData);
                        }

                        // Set even when a new, hidden package was skipped without inserting
                        // anything.
                        updates = true;
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "Error processing response", e);
                }
            }
        }

        // deal with the settings
        if(sStartPos > -1 && sEndPos > -1) {
            SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
            String settingsResponse = response.substring(sStartPos, sEndPos);
            settingsResponse = settingsResponse.replace("<Settings>", "");
            String[] responses = settingsResponse.split("%_%");

            // insert/update local copy
            for(int i = 0; i < responses.length; i++) {
                try {
                    if(responses[i].length() > 0) {
                        JSONObject obj = new JSONObject(responses[i]);
                        // The "value" field is itself a JSON string holding a type and a value.
                        // The type picks the typed setter, and an unknown type is ignored. Each
                        // write is committed separately, and a float arrives as a double and is
                        // narrowed.
                        JSONObject value = new JSONObject(obj.getString("value"));
                        switch(value.getInt("type")) {
                            case PreferenceData.TYPE_STRING: {
                                prefs.edit().putString(obj.getString("preference"), value.getString("value")).commit();
                                break;
                            }
                            case PreferenceData.TYPE_INT: {
                                prefs.edit().putInt(obj.getString("preference"), value.getInt("value")).commit();
                                break;
                            }
                            case PreferenceData.TYPE_LONG: {
                                prefs.edit().putLong(obj.getString("preference"), value.getLong("value")).commit();
                                break;
                            }
                            case PreferenceData.TYPE_FLOAT: {
                                prefs.edit().putFloat(obj.getString("preference"), (float)(value.getDouble("value"))).commit();
                                break;
                            }
                            case PreferenceData.TYPE_BOOLEAN: {
                                prefs.edit().putBoolean(obj.getString("preference"), value.getBoolean("value")).commit();
                                break;
                            }
                        }
                    }
                } catch (Exception e) {}
            }

            // An empty block splits into [""], which has length 1, and so does a block with
            // exactly one setting. The upload of all local settings happens only in those cases,
            // and only when timestamp is -1.
            int initSettingsPref = prefs.getInt(SyncManager.INIT_SETTINGS, 0);
            if(responses.length == 1 && (timestamp == -1 || initSettingsPref == 0)) {
                // if it is the first sync, then, send all settings to the cloud
                if(timestamp == -1) {
                    StringBuilder stringBuild = new StringBuilder();
                    String settings = PreferenceManager.createJSONList(context, stringBuild).toString();
                    sendCommands(userHash, settings);
                }
            }
        }

        if(dbCursor != null) {
            dbCursor.close();
        }

        // Settings changes do not affect this result.
        return updates;
    }
}
