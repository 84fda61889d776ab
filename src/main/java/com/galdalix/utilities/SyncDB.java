package com.galdalix.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database handling for queued sync commands.
 */
public class SyncDB {
	private static final String TAG = "SyncDB";

	public static final String KEY_ROWID = "_id";
	public static final String KEY_COMMAND = "cmd";
	public static final String KEY_PACKAGE_ID = "packageid";
	public static final String KEY_CARRIER = "carrier";
	public static final String KEY_DATA = "data";
	
	public static final int INSERT_ID = 1;
	public static final int DELETE_ID = 0;
	public static final int UPDATE_ID = 2;

	/**
	 * Database names and creation SQL statement
	 */
	private static final String DATABASE_TABLE = "commands";
	private static final String DATABASE_NAME = "packagesync_db";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_CREATE =
					"CREATE TABLE commands (" +				
					KEY_ROWID + " INTEGER \tPRIMARY KEY AUTOINCREMENT, "+
					KEY_COMMAND + " INTEGER \tNOT NULL, "+
					KEY_PACKAGE_ID + " STRING \tNOT NULL, "+
					KEY_CARRIER + " STRING \tNOT NULL, "+
					KEY_DATA + " STRING \tNOT NULL);";
	
	private final Context context;
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, 
						int oldVersion, int newVersion) {
			Logger.d(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");			
		}
	}    

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx the Context within which to work
	 */
	public SyncDB(final Context ctx) {
		context = ctx;
		DBHelper = new DatabaseHelper(context);
	}
        
	/**
	 * Open the commands database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 * @throws SQLException if the database could be neither opened or created
	 */
	public SyncDB open() throws SQLException {
		db = DBHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		DBHelper.close();
	}
	
	/**
	 * Inserts a new command.
	 * @return the row id of the new command, or -1 on error
	 */
	public long insertCommand(final int cmd, final String pkgID, final String carrier, final String data) {
		final ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_COMMAND, cmd);
		initialValues.put(KEY_PACKAGE_ID, pkgID);
		initialValues.put(KEY_CARRIER, carrier);
		initialValues.put(KEY_DATA, data);
		return db.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Delete the command with the given rowId
	 * 
	 * @param rowId id of command to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteCommand(final long rowId) {
		return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;		
	}

	/**
	 * Return a Cursor over the list of all commands in the database
	 * 
	 * @return Cursor over all commands
	 */
	public Cursor getAllCommands() {
		final Cursor tempCur = db.query(DATABASE_TABLE, new String[] {KEY_ROWID, 
				KEY_COMMAND, KEY_PACKAGE_ID, KEY_CARRIER, KEY_DATA}, 
				null,
				null, 
				null,
				null, 
				null);
		return tempCur;
	}

	/**
	 * Return a Cursor positioned at the command that matches the given rowId
	 * 
	 * @param rowId id of command to retrieve
	 * @return Cursor positioned to matching command, if found
	 */
	public Cursor getCommand(final long rowId) throws SQLException {	 
		final Cursor mCursor =				
							db.query(true, DATABASE_TABLE, new String[] {
											KEY_ROWID, 
											KEY_COMMAND, 
											KEY_PACKAGE_ID, 
											KEY_CARRIER, 
											KEY_DATA}, 
											KEY_ROWID + "=" + rowId, 
											null, 
											null, 
											null, 
											null, 
											null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Update the command using the details provided. The row to be updated is
	 * specified using the rowID
	 * 
	 * @param rowID id of command to update
	 * @return true if the command was successfully updated, false otherwise
	 */
	public boolean updateCommand(final long rowID, final int cmd, 
								final String pkgID, final String carrier, 
								final String data) {
		final ContentValues args = new ContentValues();
		args.put(KEY_COMMAND, cmd);
		args.put(KEY_PACKAGE_ID, pkgID);
		args.put(KEY_CARRIER, carrier);
		args.put(KEY_DATA, data);
		return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowID, null) > 0;
	}
}
