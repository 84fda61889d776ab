/*
 * Stores sync commands in a local SQLite table, one row per command holding a type code, package
 * id, carrier and payload text. The constructor only creates the SQLiteOpenHelper. open() must be
 * called before any insert, delete, query or update, because those use the database handle it
 * sets; close() shuts the helper's database. SyncManager queues undelivered commands here, then
 * reads them all back, resends them and deletes them.
 */
package com.galdalix.packagebuddy.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SyncDB {
    public static final String KEY_ROWID = "_id";
    public static final String KEY_COMMAND = "cmd";
    public static final String KEY_PACKAGE_ID = "packageid";
    public static final String KEY_CARRIER = "carrier";
    public static final String KEY_DATA = "data";
    

    private static final String TAG = "DBAdapter";

    /**
     * Command type codes stored in the cmd column.
     */
    public static final int DELETE_ID = 0;
    public static final int INSERT_ID = 1;
	public static final int UPDATE_ID = 2;

    private static final String DATABASE_NAME = "packagesync_db";
    private static final String DATABASE_TABLE = "commands";
    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_CREATE =
        "CREATE TABLE " + DATABASE_TABLE + " (" +
                KEY_ROWID + " INTEGER \t" + "PRIMARY KEY AUTOINCREMENT, " +
                KEY_COMMAND + " INTEGER \tNOT NULL, " +
                KEY_PACKAGE_ID + " STRING \tNOT NULL, " +
                KEY_CARRIER + " STRING \tNOT NULL, " +
                KEY_DATA + " STRING \tNOT NULL);";

    private final Context context;

    private DatabaseHelper DBHelper;
    /**
     * Stays null until open() runs.
     */
    private SQLiteDatabase db;

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            // With the version fixed at 1, onUpgrade runs only if this constant is raised above
            // the version stored on the device.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // SQLiteOpenHelper calls this the first time the database is opened and its file does
            // not exist yet.
            db.execSQL(DATABASE_CREATE);
        }

        // Only logs; the existing table is left in place
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
        }
    }    

    //---creates the database helper---
    public SyncDB(Context ctx) 
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    //---opens the database---
    public SyncDB open() throws SQLException 
    {
        // Creates the file and table on first use; returning this lets construction and opening be
        // chained.
        db = DBHelper.getWritableDatabase();
        return this;
    }

    //---closes the database---    
    public void close() 
    {
        // After this the db field still refers to the closed database, so open() must run again
        // before further use.
        DBHelper.close();
    }
    
    //---inserts a command into the database---
    public long insertCommand(int cmd, String pkgID, String carrier, String data) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_COMMAND, cmd);
        initialValues.put(KEY_PACKAGE_ID, pkgID);
        initialValues.put(KEY_CARRIER, carrier);
        initialValues.put(KEY_DATA, data);
        // Returns the new row id, or -1 if SQLite rejects the row, for example when one of the NOT
        // NULL string values is null.
        return db.insert(DATABASE_TABLE, null, initialValues);
    }

    //---deletes a particular command---
    public boolean deleteCommand(long rowId) 
    {
        // True only if a row with that id existed and was removed.
        return db.delete(DATABASE_TABLE, KEY_ROWID + 
                "=" + rowId, null) > 0;
    }

    //---retrieves all commands---
    public Cursor getAllCommands() 
    {
    	// No selection or ordering, so every queued row comes back in whatever order SQLite
    	// returns.
    	return db.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_COMMAND, KEY_PACKAGE_ID, KEY_CARRIER,
    			KEY_DATA}, 
                null, null, null, null, null);
    }

    //---retrieves a particular command---
    public Cursor getCommand(long rowId) throws SQLException 
    {
    	Cursor mCursor =
                db.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_COMMAND, KEY_PACKAGE_ID, KEY_CARRIER,
                		KEY_DATA}, 
                		KEY_ROWID + "=" + rowId, null,
                		null, null, null, null);
        // moveToFirst leaves the cursor on the row if one matched; for an unknown id the cursor is
        // empty and the caller must check before reading.
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    //---updates a command with new info---
    public boolean updateCommand(long rowID, int cmd, String pkgID, String carrier, String data) 
    {
        ContentValues args = new ContentValues();
        args.put(KEY_COMMAND, cmd);
        args.put(KEY_PACKAGE_ID, pkgID);
        args.put(KEY_CARRIER, carrier);
        args.put(KEY_DATA, data);
        // All four columns are overwritten; returns false when no row has that id.
        return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowID, null) > 0;
    } 
}
