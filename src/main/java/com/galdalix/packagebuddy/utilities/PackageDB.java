/*
 * Stores tracked packages in one SQLite table and migrates older schema versions into it. Each
 * PackageDB wraps a private SQLiteOpenHelper: the constructor only builds the helper, open() gets
 * the writable database (creating or upgrading the schema on first use), and every read or write
 * then goes through that handle until close(). Writes turn a PackageData into ContentValues
 * through addArgs, so insert and update set the same columns. Reads return raw Cursors over the
 * TABLES_ALL projection, optionally narrowed by a WHERE fragment such as the FILTEROUT_ strings
 * and sorted by a SORTBY_ string. Upgrades copy rows into a temporary table, rebuild the main
 * table from DATABASE_CREATE and copy them back with the new columns filled in.
 */
package com.galdalix.packagebuddy.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.galdalix.packagebuddy.managers.CarrierManager;
import com.galdalix.utilities.Logger;

public class PackageDB {
	private static final String TAG = "PackageDB";

	/**
	 * The _id column is the row key used by deletePackage, updatePackage and getPackage(long).
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_USER = "user_id";
	public static final String KEY_CLOUD_ID = "code";					// String
	public static final String KEY_TIMESTAMP = "timestamp"; 			// Long
	public static final String KEY_TRACKNUM = "tracknum";				// String
	/**
	 * The _OLD names are columns of the version 2 layout; only upgradeFrom2 reads them, and each
	 * maps to the current column of the same meaning.
	 */
	public static final String KEY_TRACKNUM_OLD = "packageid"; 			// String
	public static final String KEY_CARRIER = "carrier";					// String
	public static final String KEY_CARRIER_CODE = "carrier_code";		// int
	public static final String KEY_DESCR = "description"; 				// String
	public static final String KEY_STATUS = "status";					// String
	public static final String KEY_STATUS_CODE = "status_code"; 		// int
	public static final String KEY_RECEIVING = "receive"; 				// boolean
	public static final String KEY_RECEIVING_OLD = "notice"; 			// boolean
	public static final String KEY_ARCHIVED_OLD = "autoupdate"; 		// boolean
	public static final String KEY_ARCHIVED = "archived";				// boolean
	public static final String KEY_DETAILS_OLD = "lastinfo"; 			// String
	public static final String KEY_DETAILS = "details";					// String
	public static final String KEY_DTTM_OLD = "lasttime"; 				// Long
	public static final String KEY_DTTM = "dttm"; 						// Long
	public static final String KEY_CARRIER2 = "carrier2";				// String
	public static final String KEY_CARRIER2_CODE = "carrier2_code";		// int
	public static final String KEY_DETAILS2  = "details2";				// String
	
	/**
	 * Projection of all 17 current columns, used by every query method here, so cursors never
	 * expose the _OLD names.
	 */
	public static final String[] TABLES_ALL = {
		KEY_ROWID, KEY_USER, KEY_CLOUD_ID, KEY_TIMESTAMP, KEY_TRACKNUM,
		KEY_CARRIER, KEY_CARRIER_CODE, KEY_DESCR, KEY_STATUS, KEY_STATUS_CODE,
		KEY_RECEIVING, KEY_ARCHIVED, KEY_DETAILS, KEY_DTTM, KEY_CARRIER2,
		KEY_CARRIER2_CODE, KEY_DETAILS2
	};
	
	private DatabaseHelper DBHelper;
	/**
	 * Each instance keeps the handle of its own helper, so closing one leaves the others open.
	 */
	private SQLiteDatabase db;
	private final Context context;
	
	private static final String DATABASE_NAME = "packagebuddy_db";
	private static final String DATABASE_PKG_TABLE = "tracking_numbers";
	/**
	 * Scratch table that holds rows during an upgrade while the main table is dropped and rebuilt.
	 */
	private static final String DATABASE_TABLE_TEMP = "tracking_numbers_temp";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion,
	 * and the switch there acts only on 2 and 3.
	 */
	private static final int DATABASE_VERSION = 4;
	
	/**
	 * Current layout; every column is NOT NULL, so each insert must supply all of them. By
	 * SQLite's affinity rules the STRING, LONG and BOOLEAN type names take numeric affinity, and
	 * the tabs are just whitespace.
	 */
	private static final String DATABASE_CREATE =
		"CREATE TABLE " + DATABASE_PKG_TABLE + " ("
		+ KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ KEY_USER + " INTEGER NOT NULL, "
		+ KEY_CLOUD_ID + "\tSTRING\tNOT NULL, "
		+ KEY_TIMESTAMP + "\tLONG \tNOT NULL, "
		+ KEY_TRACKNUM + " STRING \tNOT NULL, "
		+ KEY_CARRIER + "\tSTRING \tNOT NULL, "
		+ KEY_CARRIER_CODE + " INTEGER\tNOT NULL, "
		+ KEY_DESCR + "\tSTRING \tNOT NULL, "
		+ KEY_STATUS + " STRING \tNOT NULL, "
		+ KEY_STATUS_CODE + "\tINTEGER NOT NULL, "
		+ KEY_RECEIVING + " BOOLEAN NOT NULL, "
		+ KEY_ARCHIVED + "\tBOOLEAN NOT NULL, "
		+ KEY_DETAILS + " STRING \tNOT NULL, "
		+ KEY_DTTM + "\tLONG \tNOT NULL, "
		+ KEY_CARRIER2 + " STRING\tNOT NULL, "
		+ KEY_CARRIER2_CODE + " INTEGER\tNOT NULL, "
		+ KEY_DETAILS2  + " STRING\tNOT NULL"
		+ ");";
	
	/**
	 * These strings are dropped straight into the ORDER BY or WHERE clause. SORTBY_DATE_NEW orders
	 * by _id descending, so the most recently inserted rows come first; the null values mean no
	 * ordering or no filter. FILTEROUT_SEND keeps rows whose receive flag is set, which leaves out
	 * sent packages, and the NOT forms keep the opposite set.
	 */
	public static String 
		SORTBY_CARRIER = KEY_CARRIER,
		SORTBY_STATUS = KEY_STATUS_CODE,
		SORTBY_DESCRIPTION = KEY_DESCR,
		SORTBY_TRACK = KEY_TRACKNUM,
		SORTBY_DATE_NEW = KEY_ROWID + " DESC",
		SORTBY_NONE = null,
		FILTEROUT_SEND = KEY_RECEIVING,
		FILTEROUT_RECEIVE = "NOT " + KEY_RECEIVING,
		FILTEROUT_ACTIVE = KEY_ARCHIVED,
		FILTEROUT_ARCHIVE = "NOT " + KEY_ARCHIVED,
		FILTEROUT_NONE = null;
	
	/**
	 * Nine entries in three groups of three: a sort column, a send/receive filter and an archive
	 * filter, each ending with its null "none" choice.
	 */
	public static String[] filterOptions = {SORTBY_CARRIER, SORTBY_STATUS,
		SORTBY_NONE, FILTEROUT_SEND, FILTEROUT_RECEIVE, FILTEROUT_NONE,
		FILTEROUT_ARCHIVE, FILTEROUT_ACTIVE, FILTEROUT_NONE};
	
	public static final int SORT_DATE_NEW = 0;
	public static final int SORT_CARRIER = 1;
	public static final int SORT_STATUS = 2;
	public static final int SORT_DESCRIPTION = 3;
	public static final int SORT_TRACK = 4;
	public static final int SORT_NONE = 5;
	
	/**
	 * The send/receive values and the archive values reuse the numbers 0 to 2, so a value only has
	 * meaning together with the group it belongs to.
	 */
	public static final int FILTER_NONE = 0;
	public static final int FILTER_SEND = 1;
	public static final int FILTER_RECEIVE = 2;
	public static final int FILTER_ARCHIVE = 1;
	public static final int FILTER_ACTIVE = 0;
	public static final int FILTER_AA = 2;
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Kept so the upgrade paths can read the stored user id from the default shared
		 * preferences.
		 */
		private Context context;
		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs when no database file exists yet, and is also called by both upgrade paths
			// after they drop the main table.
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			Logger.d(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// Any oldVersion other than 2 or 3 leaves the table untouched. Version 2 goes straight
			// to the current layout because upgradeFrom2 rebuilds with DATABASE_CREATE.
			// SQLiteOpenHelper runs this inside a transaction, so a thrown error rolls the whole
			// upgrade back.
			switch(oldVersion){
				case 2: // Upgrade from version 2 to version 3
					Logger.d(TAG, "Upgrading to version 3 from 2");
					upgradeFrom2(db);
					break;
				case 3: // upgrade from version 3 to version 4
					Logger.d(TAG, "Upgrading to version 4 from 3");
					upgradeFrom3(db);
					break;
			}
		}
		
		private void upgradeFrom2(SQLiteDatabase db){
			// Clears any leftover scratch table so the CREATE below cannot fail on an existing
			// name.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_TEMP);
			
			db.execSQL(
				"CREATE TABLE " + DATABASE_TABLE_TEMP + " ("
				+ KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ KEY_TRACKNUM_OLD + " STRING \tNOT NULL, "
				+ KEY_DESCR + "\tSTRING \tNOT NULL, "
				+ KEY_CARRIER + "\tINTEGER NOT NULL, "
				+ KEY_STATUS + " STRING \tNOT NULL, "
				+ KEY_STATUS_CODE + "\tINTEGER NOT NULL, "
				+ KEY_RECEIVING_OLD + " BOOLEAN NOT NULL, "
				+ KEY_ARCHIVED_OLD + "\tBOOLEAN NOT NULL, "
				+ KEY_DETAILS_OLD + " STRING \tNOT NULL, "
				+ KEY_DTTM_OLD + "\tLONG \tNOT NULL);"
			);
			
			// Columns are later read by position, so the getter indices 1 to 9 depend on the order
			// of this projection.
			Cursor cursor = db.query(DATABASE_PKG_TABLE, 
				new String[] {KEY_ROWID, KEY_TRACKNUM_OLD, KEY_DESCR, KEY_CARRIER,
					KEY_STATUS, KEY_STATUS_CODE, KEY_RECEIVING_OLD, KEY_ARCHIVED_OLD,
					KEY_DETAILS_OLD, KEY_DTTM_OLD},
				null, null, null, null, null);
			
			while(cursor.moveToNext()){
				ContentValues initialVal = new ContentValues();
				initialVal.put(KEY_TRACKNUM_OLD, cursor.getString(1));
				initialVal.put(KEY_DESCR, cursor.getString(2));
				initialVal.put(KEY_CARRIER, cursor.getInt(3));
				initialVal.put(KEY_STATUS, cursor.getString(4));
				initialVal.put(KEY_STATUS_CODE, cursor.getInt(5));
				// Boolean columns come back as integers, and any value above zero counts as true.
				initialVal.put(KEY_RECEIVING_OLD, cursor.getInt(6) > 0 ? true : false);
				initialVal.put(KEY_ARCHIVED_OLD, cursor.getInt(7) > 0 ? true : false);
				initialVal.put(KEY_DETAILS_OLD, cursor.getString(8));
				initialVal.put(KEY_DTTM_OLD, cursor.getLong(9));
				
				db.insert(DATABASE_TABLE_TEMP, null, initialVal);
			}
			
			// The old rows now live only in the scratch table, and onCreate rebuilds the main
			// table in the current layout.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_PKG_TABLE);
			
			onCreate(db);
			
			cursor = db.query(DATABASE_TABLE_TEMP, 
					new String[] {KEY_ROWID, KEY_TRACKNUM_OLD, KEY_DESCR, KEY_CARRIER,
						KEY_STATUS, KEY_STATUS_CODE, KEY_RECEIVING_OLD, KEY_ARCHIVED_OLD,
						KEY_DETAILS_OLD, KEY_DTTM_OLD},
					null, null, null, null, null);

			// As in upgradeFrom3, migrated rows go to the stored user, or -1 if none is stored.
			int userID = PreferenceManager.getDefaultSharedPreferences(context).getInt("userIDPref", -1);

			// The _id is not copied, so migrated rows get fresh ids, and old row ids are not kept.
			while(cursor.moveToNext()){
				String trackNum = cursor.getString(1);
				String shortCode = trackNum;
				// Drops the first character when there is more than one; for example "1Z999" gives
				// a short code of "Z999", while a one-character number is kept whole.
				if(shortCode.length() > 1)
					shortCode = trackNum.substring(1);
				// Removes every character that is not a dash, letter or digit and upper-cases the
				// rest; for example "1z 99-a" becomes "1Z99-A".
				trackNum = trackNum.replaceAll("[^-a-zA-Z0-9]+", "").toUpperCase();
				int carrierOld = cursor.getInt(3);
				// The string carrier code comes from the carrierData entry at the index
				// Carrier.getCarrierIndex returns for the old integer carrier.
				String intlCode = CarrierManager.carrierData[Carrier.getCarrierIndex(carrierOld)].getCode();

				ContentValues vals = new ContentValues();
				// The cloud id joins that code with the short code. For example, a code "AB" and a
				// short code "z999" give "ABZ999".
				vals.put(KEY_CLOUD_ID, (intlCode + shortCode).toUpperCase());
				// A timestamp of -1 marks migrated rows, which carry no stored timestamp.
				vals.put(KEY_TIMESTAMP, -1);
				vals.put(KEY_TRACKNUM, trackNum);
				vals.put(KEY_CARRIER, intlCode);
				vals.put(KEY_CARRIER_CODE, carrierOld);
				vals.put(KEY_DESCR, cursor.getString(2));
				vals.put(KEY_STATUS, cursor.getString(4));
				vals.put(KEY_STATUS_CODE, cursor.getInt(5));
				vals.put(KEY_RECEIVING, cursor.getInt(6) > 0 ? true : false);
				vals.put(KEY_ARCHIVED, cursor.getInt(7) > 0 ? true : false);
				vals.put(KEY_DETAILS, cursor.getString(8));
				vals.put(KEY_DTTM, cursor.getLong(9));
				// The user and second-carrier columns are NOT NULL too.
				vals.put(KEY_USER, userID);
				vals.put(KEY_CARRIER2, "");
				vals.put(KEY_CARRIER2_CODE, -1);
				vals.put(KEY_DETAILS2, "");

				db.insert(DATABASE_PKG_TABLE, null, vals);
			}

			// The scratch table is removed only after every row has been written back.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_TEMP);
		}
		
		/**
		 * Version 3 rows lack the user and second-carrier columns, so this copies the twelve data
		 * columns out, rebuilds the table and copies them back with those columns filled in.
		 */
		private void upgradeFrom3(SQLiteDatabase db){
			Cursor tempCursor;

			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_TEMP);
			
			db.execSQL(
					"CREATE TABLE " + DATABASE_TABLE_TEMP + " ("
						+ KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ KEY_CLOUD_ID + "\tSTRING\tNOT NULL, "
						+ KEY_TIMESTAMP + "\tLONG \tNOT NULL, "
						+ KEY_TRACKNUM + " STRING \tNOT NULL, "
						+ KEY_CARRIER + "\tSTRING \tNOT NULL, " // String carrier code
						+ KEY_CARRIER_CODE + " INTEGER\tNOT NULL, " // int representing the carrier numerically
						+ KEY_DESCR + "\tSTRING \tNOT NULL, "
						+ KEY_STATUS + " STRING \tNOT NULL, "
						+ KEY_STATUS_CODE + "\tINTEGER NOT NULL, "
						+ KEY_RECEIVING + " BOOLEAN NOT NULL, "
						+ KEY_ARCHIVED + "\tBOOLEAN NOT NULL, "
						+ KEY_DETAILS + " STRING \tNOT NULL, "
						+ KEY_DTTM + "\tLONG \tNOT NULL);"
			);
			
			Cursor oldCursor = db.query(DATABASE_PKG_TABLE, 
					new String[] {KEY_ROWID, KEY_CLOUD_ID, KEY_TIMESTAMP, KEY_TRACKNUM,
						KEY_CARRIER, KEY_CARRIER_CODE, KEY_DESCR, KEY_STATUS, KEY_STATUS_CODE, KEY_RECEIVING,
						KEY_ARCHIVED, KEY_DETAILS, KEY_DTTM},
					null, null, null, null, null);
			
			while(oldCursor.moveToNext()){
				ContentValues tempValues = new ContentValues();
				// Unlike upgradeFrom2, values are looked up by column name, so this copy does not
				// depend on the projection order.
				tempValues.put(KEY_CLOUD_ID, oldCursor.getString(oldCursor.getColumnIndex(KEY_CLOUD_ID)));
				tempValues.put(KEY_TIMESTAMP, oldCursor.getLong(oldCursor.getColumnIndex(KEY_TIMESTAMP)));
				tempValues.put(KEY_TRACKNUM, oldCursor.getString(oldCursor.getColumnIndex(KEY_TRACKNUM)));
				tempValues.put(KEY_DESCR, oldCursor.getString(oldCursor.getColumnIndex(KEY_DESCR)));
				tempValues.put(KEY_CARRIER, oldCursor.getString(oldCursor.getColumnIndex(KEY_CARRIER)));
				tempValues.put(KEY_CARRIER_CODE, oldCursor.getInt(oldCursor.getColumnIndex(KEY_CARRIER_CODE)));
				tempValues.put(KEY_STATUS, oldCursor.getString(oldCursor.getColumnIndex(KEY_STATUS)));
				tempValues.put(KEY_STATUS_CODE, oldCursor.getInt(oldCursor.getColumnIndex(KEY_STATUS_CODE)));
				tempValues.put(KEY_RECEIVING, oldCursor.getInt(oldCursor.getColumnIndex(KEY_RECEIVING)) > 0 ? true : false);
				tempValues.put(KEY_ARCHIVED, oldCursor.getInt(oldCursor.getColumnIndex(KEY_ARCHIVED)) > 0 ? true : false);
				tempValues.put(KEY_DETAILS, oldCursor.getString(oldCursor.getColumnIndex(KEY_DETAILS)));
				tempValues.put(KEY_DTTM, oldCursor.getLong(oldCursor.getColumnIndex(KEY_DTTM)));
				
				long tempRowId = db.insert(DATABASE_TABLE_TEMP, null, tempValues);
				
				Logger.d(TAG, "temp id=" + tempRowId);
			}
			
			
			// Dropping happens only after every row sits in the scratch table; onCreate then
			// builds the version 4 layout.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_PKG_TABLE);
			
			onCreate(db);
			
			tempCursor = db.query(DATABASE_TABLE_TEMP, 
					new String[] {KEY_ROWID, KEY_CLOUD_ID, KEY_TIMESTAMP, KEY_TRACKNUM,
						KEY_CARRIER, KEY_CARRIER_CODE, KEY_DESCR, KEY_STATUS, KEY_STATUS_CODE, KEY_RECEIVING,
						KEY_ARCHIVED, KEY_DETAILS, KEY_DTTM},
					null, null, null, null, null);
			
			// Every migrated row gets the stored user id, or -1 when none is stored.
			int userID = PreferenceManager.getDefaultSharedPreferences(context).getInt("userIDPref", -1);
			
			while(tempCursor.moveToNext()){
				ContentValues tempValues = new ContentValues();
				tempValues.put(KEY_USER, userID);
				tempValues.put(KEY_CLOUD_ID, tempCursor.getString(tempCursor.getColumnIndex(KEY_CLOUD_ID)));
				tempValues.put(KEY_TIMESTAMP, tempCursor.getLong(tempCursor.getColumnIndex(KEY_TIMESTAMP)));
				tempValues.put(KEY_TRACKNUM, tempCursor.getString(tempCursor.getColumnIndex(KEY_TRACKNUM)));
				tempValues.put(KEY_DESCR, tempCursor.getString(tempCursor.getColumnIndex(KEY_DESCR)));
				tempValues.put(KEY_CARRIER, tempCursor.getString(tempCursor.getColumnIndex(KEY_CARRIER)));
				tempValues.put(KEY_CARRIER_CODE, tempCursor.getInt(tempCursor.getColumnIndex(KEY_CARRIER_CODE)));
				tempValues.put(KEY_STATUS, tempCursor.getString(tempCursor.getColumnIndex(KEY_STATUS)));
				tempValues.put(KEY_STATUS_CODE, tempCursor.getInt(tempCursor.getColumnIndex(KEY_STATUS_CODE)));
				tempValues.put(KEY_RECEIVING, tempCursor.getInt(tempCursor.getColumnIndex(KEY_RECEIVING)) > 0 ? true : false);
				tempValues.put(KEY_ARCHIVED, tempCursor.getInt(tempCursor.getColumnIndex(KEY_ARCHIVED)) > 0 ? true : false);
				tempValues.put(KEY_DETAILS, tempCursor.getString(tempCursor.getColumnIndex(KEY_DETAILS)));
				tempValues.put(KEY_DTTM, tempCursor.getLong(tempCursor.getColumnIndex(KEY_DTTM)));
				// The second-carrier columns are NOT NULL, so they are given an empty string and a
				// code of -1.
				tempValues.put(KEY_CARRIER2, "");
				tempValues.put(KEY_CARRIER2_CODE, -1);
				tempValues.put(KEY_DETAILS2, "");
				
				long tempRowId = db.insert(DATABASE_PKG_TABLE, null, tempValues);
				
				Logger.d(TAG, "new id=" + tempRowId);
			}
			
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_TEMP);
			
			// Both cursors stay open until the copy loops finish and are closed only at the end.
			if(oldCursor != null){
				oldCursor.close();
			}
			if(tempCursor != null){
				tempCursor.close();
			}
		}
	}
	
	/**
	 * Building the helper opens nothing; the file is created or upgraded only when open() runs.
	 */
	public PackageDB(Context ctx){
		context = ctx;
		DBHelper = new DatabaseHelper(context);
	}
	
	public PackageDB open() throws SQLException {
		// The first call here can run onCreate or onUpgrade. Every data method uses db, so open
		// must come before any of them.
		db = DBHelper.getWritableDatabase();
		return this;
	}
	
	/**
	 * Closes the helper's database, which is this instance's db.
	 */
	public void close(){
		// Closing through the helper also ends use of db, so open has to be called again before
		// the next query.
		DBHelper.close();
	}
	
	public long insertPackage(PackageData pkg){
		ContentValues initialValues = addArgs(pkg);
		// Returns the new row id, or -1 when the insert fails, for example when a NOT NULL column
		// is given null. addArgs sets no _id, so AUTOINCREMENT assigns it.
		return db.insert(DATABASE_PKG_TABLE, null, initialValues);
	}
	
	public boolean deletePackage(long rowID){
		// True when at least one row with that id was removed.
		return db.delete(DATABASE_PKG_TABLE, KEY_ROWID + "=" + rowID, null) > 0;
	}
	
	public Cursor getAllPackages(String filterBy, String orderBy){
		// A null filterBy or orderBy returns all rows in the order the database gives them.
		return db.query(DATABASE_PKG_TABLE, TABLES_ALL, filterBy, null,
				null, null, orderBy);
	}
	
	public Cursor getAllPackages(String filterBy, String orderBy, int userID){
		String cond = "";
		if(filterBy != null){
			cond += filterBy + " AND ";
		}
		// The user condition is always added; for example filterBy "NOT archived" with userID 7
		// gives "NOT archived AND user_id=7", and a null filter leaves just "user_id=7".
		cond += KEY_USER + "=" + userID;
		return db.query(DATABASE_PKG_TABLE, TABLES_ALL, cond, null,
				null, null, orderBy);
	}
	
	public Cursor getAllPackagesFromUser(int userID){
		// A DISTINCT query with no order, so rows come in the order the database gives them.
		return db.query(true, DATABASE_PKG_TABLE, TABLES_ALL,
				KEY_USER + "=" + userID, null, null, null, null, null);
	}
	
	public Cursor getPackage(long rowID) throws SQLException {
		Cursor cursor = db.query(true, DATABASE_PKG_TABLE, TABLES_ALL,
				KEY_ROWID + "=" + rowID, null, null, null, null, null);
		if (cursor != null){
			// Positions on the only matching row; when none matches, the cursor is empty and the
			// caller must check before reading.
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	public Cursor getPackage(String packageID, int carrier)
	throws SQLException {
		// The tracking number is bound as an argument, while the carrier code is concatenated as a
		// number.
		Cursor cursor = db.query(true, DATABASE_PKG_TABLE, TABLES_ALL,
					KEY_TRACKNUM + "=? AND "
					+ KEY_CARRIER_CODE + "=" + carrier, new String[] {packageID}, null, null, null, null);
		// Unlike getPackage(long), the cursor is returned before its first row, so the caller must
		// move it first.
		return cursor;
	}
	
	public Cursor getPackage(String packageID, int carrier, int userID)
	throws SQLException {
		Cursor cursor = db.query(true, DATABASE_PKG_TABLE, TABLES_ALL,
					KEY_TRACKNUM + "=? AND "
					+ KEY_CARRIER_CODE + "=" + carrier + " AND " 
					+ KEY_USER + "=" + userID, new String[] {packageID}, null, null, null, null);
		return cursor;
	}
	
	public Cursor getPackageByCloudID(String code)
	throws SQLException {
		// The code is bound as an argument, and the cursor is returned unpositioned.
		Cursor cursor = db.query(true, DATABASE_PKG_TABLE, TABLES_ALL,
				KEY_CLOUD_ID + "=?", new String[] {code}, null, null, null, null);
		return cursor;
	}
	
	public boolean updatePackage(PackageData pkg){
		ContentValues args = addArgs(pkg);
		// Rewrites every column from addArgs on the row whose _id equals pkg.getID(); false means
		// no row had that id.
		return db.update(DATABASE_PKG_TABLE, args, KEY_ROWID + "=" + pkg.getID(), null) > 0;
	}
	
	/**
	 * Fills every column except _id. Because insert and update share this method, a column added
	 * to the table needs its put here too, or inserts break its NOT NULL rule.
	 */
	public ContentValues addArgs(PackageData pkg){
		ContentValues args = new ContentValues();
		args.put(KEY_USER, pkg.getUserID());
		args.put(KEY_CLOUD_ID, pkg.getCloudID());
		args.put(KEY_TIMESTAMP, pkg.getTimestamp());
		args.put(KEY_TRACKNUM, pkg.getTracknum());
		args.put(KEY_CARRIER, pkg.getCarrier());
		args.put(KEY_CARRIER_CODE, pkg.getCarrierCode());
		args.put(KEY_DESCR, pkg.getDescription());
		args.put(KEY_STATUS, pkg.getStatus());
		args.put(KEY_STATUS_CODE, pkg.getStatusCode());
		args.put(KEY_RECEIVING, pkg.isReceiving());
		args.put(KEY_ARCHIVED, pkg.isArchived());
		args.put(KEY_DETAILS, pkg.getDetails());
		args.put(KEY_DTTM, pkg.getDTTM());
		args.put(KEY_CARRIER2, pkg.getCarrier2());
		args.put(KEY_CARRIER2_CODE, pkg.getCarrier2Code());
		args.put(KEY_DETAILS2, pkg.getDetails2());
		return args;
	}
}
