/*
 * Singleton table of group id and name pairs in the shared database. getInstance builds it once;
 * the constructor defines two version-1 columns and opens the table. After that, updateGroups
 * wipes and reinserts the list, and getGroups reads every row back.
 */
package com.sollaren.mcometmanager.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.sollaren.mcometmanager.components.Group;

import java.util.ArrayList;

/**
 * Holds the group list as last received; updates replace it rather than merge into it.
 */
public class GroupsTable extends Database {

	private static final String KEY_GROUP_ID = "col_group_id";
	private static final String KEY_GROUP_NAME = "col_group_name";

	private TableRow[] tableDef;

	private static final int TABLE_VERSION = 1;

	private static final String TABLE_NAME = "usergroups";

	private static GroupsTable instance = null;

	/**
	 * Opening here guarantees that mDatabase and the table exist before any other method of the
	 * instance uses them.
	 */
	GroupsTable() {
		tableDef = new TableRow[] {
				new TableRow(1, KEY_GROUP_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
				new TableRow(1, KEY_GROUP_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
		};

		open();
	}

	public void open() throws SQLException {
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);
	}

	public static synchronized GroupsTable getInstance() {
		if (instance == null) {
			instance = new GroupsTable();
		}
		return instance;
	}

	public void updateGroups(ArrayList<Group> groups) throws SQLException {
		// Clearing first means groups missing from the new list disappear rather than linger
		// beside it.
		deleteAll();
		for (Group group : groups) {
			ContentValues rowValues = new ContentValues();
			rowValues.put(KEY_GROUP_ID, group.getGroupId());
			// Both columns are NOT NULL, so a group with a null name is not stored;
			// SQLiteDatabase.insert returns -1 for it instead of throwing.
			rowValues.put(KEY_GROUP_NAME, group.groupName);
			mDatabase.insert(TABLE_NAME, null, rowValues);
		}
	}

	public ArrayList<Group> getGroups() {
		ArrayList<Group> groups = new ArrayList<Group>();
		// No ORDER BY, so rows come back in whatever order SQLite returns them.
		Cursor cursor = mDatabase.query(TABLE_NAME, null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			Group group = new Group();
			group.setGroupId(cursor.getLong(cursor.getColumnIndex(KEY_GROUP_ID)));
			group.setGroupName(cursor.getString(cursor.getColumnIndex(KEY_GROUP_NAME)));
			groups.add(group);
		}
		cursor.close();
		return groups;
	}

	public void deleteAll() {
		// A null where clause deletes every row of the table.
		mDatabase.delete(TABLE_NAME, null, null);
	}
}
