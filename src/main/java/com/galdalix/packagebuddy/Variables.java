/*
 * Holds app-wide constants, the SharedPreferences key strings and the three shared database
 * handles.
 */
package com.galdalix.packagebuddy;

import com.galdalix.packagebuddy.utilities.GeoCacheDB;
import com.galdalix.packagebuddy.utilities.PackageDB;
import com.galdalix.utilities.SyncDB;

/**
 * App-wide constants, preference keys and the open databases (set by Utilities.openDB).
 */
public class Variables {
	public static final String PKG_NAME = "com.galdalix.packagebuddy";
	public static final String PKG_VER = "1.0";
	public static int CUR_VERSION = 1;

	//Lowest product tier of this build: 0 basic, 1 pro, 2 tablet (the purchase check stays in force)
	public static final int BASE_PRODUCT_ID = 0;
	//Play billing public key: a placeholder, no purchase verifies against it
	public static final String BASE64_PUBLIC_KEY = "BASE64_PUBLIC_KEY_PLACEHOLDER";

	/**
	 * Null until Utilities.openDB creates them with the application context; openDB keeps existing
	 * handles and opens all three on each call.
	 */
	public static PackageDB PKG_DB;
	public static SyncDB SYNC_DB;
	public static GeoCacheDB GEO_DB;

	/**
	 * NetworkManager sends a User-Agent header only when this is not empty.
	 */
	public static String USER_AGENT = "";

	//Preference keys
	public static final String THEME_PREF = "themePref";
	public static final String BACKUP_METHOD_PREF = "backupMethodPref";
	public static final String BACKUP_SAVE_PREF = "backupSavePref";
	public static final String BACKUP_TIME_PREF = "backupTimePref";
	public static final String LAST_BACKUP_PREF = "lastBackupPref";
	public static final String CARRIER_CHECKSUM_PREF = "carrierChecksumPref";
	public static final String CARRIER_LAST_CHECK_PREF = "carrierLastCheckPref";
	public static final String DATE_PREF = "datePref";
	public static final String HOUR_PREF = "hourPref";
	public static final String LAST_SYNC_TIMESTAMP_PREF = "lastSyncTimestampPref";
	public static final String LOGGEDIN_PREF = "loggedInPref";
	public static final String USER_ID_PREF = "userIDPref";
	/**
	 * Sent as the h parameter when ManageAliases lists, adds or removes aliases.
	 */
	public static final String USER_HASH_PREF = "userHashPref";
	public static final String USER_EMAIL_PREF = "userEmailPref";
	/**
	 * Stored as an int; Utilities.createSortQuery maps it to an ORDER BY clause and uses
	 * newest-date order when it is unset or unknown.
	 */
	public static final String SORT_LIST_PREF = "sortListPref";
	public static final String SYNC_INTERVAL_PREF = "syncIntervalPref";
	public static final String UPDATE_INTERVAL_PREF = "updateIntervalPref";
	public static final String SHOW_SENT_PREF = "showSentPref";
	public static final String SHOW_RECEIVED_PREF = "showReceivedPref";
	public static final String SHOW_HISTORY_PREF = "showHistoryPref";
	public static final String SHOW_RECEIVE_PREF = "showReceivePref";
	public static final String SHOW_SEND_PREF = "showSendPref";
}
