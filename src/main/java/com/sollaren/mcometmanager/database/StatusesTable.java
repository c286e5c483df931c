/*
 * Mirrors a list of Status objects in the "statuses" table, one row per status holding its id and
 * its name. getInstance opens the table once through the Database parent. updateStatuses replaces
 * the whole contents, and getStatuses reads every row back into new Status objects.
 */
package com.sollaren.mcometmanager.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.sollaren.mcometmanager.components.Status;

import java.util.ArrayList;

public class StatusesTable extends Database {

	/* Table columns/values */
	private static final String KEY_STATUS_ID = "col_status_id";
	private static final String KEY_STATUS_NAME = "col_status_name";


	/**
	 * Column list for super.open: the status id as an integer and its name as text, neither
	 * nullable.
	 */
	private TableRow[] tableDef;

	private static final int TABLE_VERSION = 1;

	private static final String TABLE_NAME = "statuses";

	private static StatusesTable instance = null;

	StatusesTable() {
		tableDef = new TableRow[] {
				new TableRow(1, KEY_STATUS_ID, TableRow.DbType.INT, TableRow.Nullable.FALSE),
				new TableRow(1, KEY_STATUS_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
		};

		open();
	}

	public void open() throws SQLException {
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);
	}

	public static synchronized StatusesTable getInstance() {
		if (instance == null) {
			instance = new StatusesTable();
		}
		return instance;
	}

	public static void deleteTable() {
		mDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		instance = null;
	}

	/** Functions focusing on STATUSES */

	public void updateStatuses(ArrayList<Status> statuses) throws SQLException{
		// Delete all old statuses
		mDatabase.execSQL("DELETE FROM " + TABLE_NAME);

		// The old rows were removed first, so the table ends up holding only this list; an empty
		// list leaves the table empty.
		for (int j=0; j < statuses.size(); j++){
			Status status = statuses.get(j);

			// A failure on one status is caught and ignored and the loop goes on, so the table can
			// end with fewer rows than the list has entries.
			try {
				ContentValues rowValues = new ContentValues();
				rowValues.put(KEY_STATUS_ID, status.getStatusId());
				rowValues.put(KEY_STATUS_NAME, status.getStatusName());
				mDatabase.insert(TABLE_NAME, null, rowValues);
			}catch(Exception e){
			}

		}

	}

	/**
	 * Rows come back in whatever order the query returns them, since there is no ORDER BY; an
	 * empty table gives an empty list.
	 */
	public ArrayList<Status> getStatuses(){
		ArrayList<Status> statuses = new ArrayList<Status>();
		String selectQuery = String.format("SELECT * from %s", TABLE_NAME);

		Cursor cursor = mDatabase.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				if (cursor == null) {
					break;
				}

				Status statusItem = new Status();
				statusItem.setStatusId(cursor.getInt(cursor.getColumnIndex(KEY_STATUS_ID)));
				statusItem.setStatusName(cursor.getString(cursor.getColumnIndex(KEY_STATUS_NAME)));
				statuses.add(statusItem);

			} while (cursor.moveToNext());
		}

		// The cursor is closed only after the loop has copied every row into statuses.
		cursor.close();
		return statuses;
	}


}
