/*
 * Defines the SQLite file and its single Register table of recent calls. The table is created on
 * first open, and on a version change it is dropped and recreated. RecentiDataSource reads the
 * columns by position in the order declared here.
 */
package com.tallevio.clouditalia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.tallevio.clouditalia.commons.Constants;

public class MySQLiteHelper extends SQLiteOpenHelper {
	
	public static final String TABLE_RECENTS = "Register";
	public static final String COLUMN_ID = "Id";
	public static final String COLUMN_NUMBER = "Number";
	public static final String COLUMN_DATE = "Date";
	public static final String COLUMN_TIME = "Time";
	public static final String COLUMN_CONTACT = "Contact";

	// database basic info
	private static final String DATABASE_NAME = "database.db";
	/**
	 * Raising this number makes onUpgrade run on existing installs, which deletes every stored
	 * row.
	 */
	private static final int DATABASE_VERSION = 19;

	// Creation DB	
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_RECENTS + "(" + 
			COLUMN_ID + " integer primary key autoincrement, " + 
			COLUMN_NUMBER + " varchar not null, " + 
			COLUMN_DATE + " varchar not null, " + 
			COLUMN_TIME + " varchar not null, " + 
			COLUMN_CONTACT + " varchar not null" + ");";

	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
		Log.i(Constants.TAG, "onCreate Database");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(Constants.TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");            

		// IF EXISTS keeps the drop from failing when the table is absent, so onCreate can always
		// rebuild it.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECENTS);
		onCreate(db);
	}
}
