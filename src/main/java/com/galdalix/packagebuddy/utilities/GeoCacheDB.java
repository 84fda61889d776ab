/*
 * Caches geocoded coordinates for location strings in a local SQLite table. The constructor only
 * builds the helper, and open() must be called before getLatLon or insertLatLon, because both use
 * the db handle that open() assigns. That handle is static and shared by every instance, so the
 * most recent open() sets it. The helper creates the table the first time the database is opened.
 */
package com.galdalix.packagebuddy.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galdalix.utilities.Logger;

public class GeoCacheDB
{
	public static final String KEY_ROWID = "_id";
	public static final String KEY_LOCATION = "location";
	public static final String KEY_LAT = "latitude";
	public static final String KEY_LON = "longitude";

	/**
	 * Projection for queries, in the same column order as the Cursor that getLatLon returns.
	 */
	public static final String[] TABLE_GEOCACHE = new String[] { KEY_ROWID, KEY_LOCATION, KEY_LAT, KEY_LON };

	private static final String TAG = "GeoCacheDB";
	private static final String DATABASE_NAME = "geocache_db";
	private static final String DATABASE_GEO_TABLE = "geo_cache";
	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_GEO_CREATE = 
		"CREATE TABLE geo_cache ("
		+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ "location STRING\tNOT NULL, "
		+ "latitude REAL\tNOT NULL, "
		+ "longitude REAL\tNOT NULL);";

	private static SQLiteDatabase db;

	private final Context context;
	private DatabaseHelper DBHelper;

	public GeoCacheDB(Context ctx)
	{
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper	
	{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(DATABASE_GEO_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Only writes a log line; the table and its rows stay as they are on a version change.
			Logger.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		}
	}

	//open this database
	public GeoCacheDB open() throws SQLException
	{
		db = DBHelper.getWritableDatabase();
		return this;
	}

	//close this database
	public void close()
	{
		DBHelper.close();
	}

	//retrieve the cached coordinates for a location
	public Cursor getLatLon(String location) throws SQLException
	{
		// The location is passed as a bound argument and distinct rows are requested; the caller
		// must close the returned Cursor.
		return db.query(true, DATABASE_GEO_TABLE, TABLE_GEOCACHE, KEY_LOCATION + "= ?", new String[] { location }, null, null, null, null);
	}

	//insert a location and its coordinates into the cache
	public long insertLatLon(String location, double lat, double lon)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_LOCATION, location);
		args.put(KEY_LAT, lat);
		args.put(KEY_LON, lon);
				
		// Returns the new row id, or -1 if the insert fails; a location inserted twice gets two
		// rows, since that column has no unique constraint.
		return db.insert(DATABASE_GEO_TABLE, null, args);
	}
}
