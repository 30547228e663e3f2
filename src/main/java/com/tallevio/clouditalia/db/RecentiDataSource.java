/*
 * Data access for the recent-calls table through MySQLiteHelper. open() must be called before any
 * insert, query or delete, because the database field is set only there; close() closes the
 * helper. Rows are turned into RecentiObject by cursorToRecent, which depends on the column order
 * in allColumns.
 */
package com.tallevio.clouditalia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tallevio.clouditalia.dataclasses.RecentiObject;

import java.util.ArrayList;

public class RecentiDataSource {
	
	// Database fields

	// database
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * The order must match the indices 0 to 4 used in cursorToRecent.
	 */
	private String[] allColumns = { MySQLiteHelper.COLUMN_ID,
			MySQLiteHelper.COLUMN_NUMBER, MySQLiteHelper.COLUMN_DATE, MySQLiteHelper.COLUMN_TIME, MySQLiteHelper.COLUMN_CONTACT };

	// Constructor
	public RecentiDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public RecentiObject addRecent(String contact, final String number, final String date, final String time) {
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.COLUMN_NUMBER, number);
		values.put(MySQLiteHelper.COLUMN_DATE, date);
		values.put(MySQLiteHelper.COLUMN_TIME, time);
		values.put(MySQLiteHelper.COLUMN_CONTACT, contact);
		// insert returns the new row's Id, which the following query uses to read the stored row
		// back with its generated key.
		long insertId = database.insert(MySQLiteHelper.TABLE_RECENTS, null,
				values);
		Cursor cursor = database.query(MySQLiteHelper.TABLE_RECENTS,
				allColumns, MySQLiteHelper.COLUMN_ID + " = " + insertId, null,
				null, null, null);
		cursor.moveToFirst();
		RecentiObject recent = cursorToRecent(cursor);
		cursor.close();
		return recent;
	}

	public int deleteRecent(RecentiObject recent) {
		long id = recent.getId();
		System.out.println("Recent deleted with id: " + id);

		// Returns the number of deleted rows, which is 0 when no row has that id.
		return database.delete(MySQLiteHelper.TABLE_RECENTS,
				MySQLiteHelper.COLUMN_ID + " = " + id, null);
	}

	public void deleteAll() {
		// A null where clause removes every row in the table.
		database.delete(MySQLiteHelper.TABLE_RECENTS, null, null);
	}

	public ArrayList<RecentiObject> getAllRecents() {
		ArrayList<RecentiObject> recentiList = new ArrayList<RecentiObject>();

		// Sorting by Id DESC lists the newest rows first, since autoincrement ids grow with each
		// insert.
		Cursor cursor = database.query(MySQLiteHelper.TABLE_RECENTS,
				allColumns, null, null, null, null, MySQLiteHelper.COLUMN_ID
						+ " DESC");

		// On an empty table, moveToFirst fails and isAfterLast is already true, so an empty list
		// is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			RecentiObject recent = cursorToRecent(cursor);
			recentiList.add(recent);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();

		return recentiList;
	}

	private RecentiObject cursorToRecent(Cursor cursor) {
		RecentiObject recent = new RecentiObject();
		recent.setId(cursor.getLong(0));
		recent.setPhoneNumber(cursor.getString(1));
		recent.setDate(cursor.getString(2));
		recent.setTime(cursor.getString(3));
		// The Contact column, filled from addRecent's first argument, becomes the object's full
		// name.
		recent.setFullName(cursor.getString(4));
		return recent;
	}	
}
