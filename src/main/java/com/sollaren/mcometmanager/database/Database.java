/*
 * Subclasses call open with a table name, version and column list. The connection is opened lazily
 * and kept in a static field, so every table instance, and subclasses that query mDatabase
 * directly, share one handle.
 */
package com.sollaren.mcometmanager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sollaren.mcometmanager.main.MainApp;

import java.util.HashSet;

/**
 * The app's one SQLite database, shared by every table. Each table is created from its TableRow
 * definition, and the version it was built at is kept in the table_versions table; opening it at
 * a newer version adds the newer columns and keeps the stored rows.
 */
public class Database {
	private static final String DATABASE_NAME = "mcometmanager.db";
	private static final String VERSIONS_TABLE = "table_versions";

	protected static SQLiteDatabase mDatabase;

	protected String tableName;

	/**
	 * Synchronized so that concurrent first callers open only one connection; a closed handle is
	 * reopened, and the versions table is ensured each time that happens.
	 */
	private static synchronized SQLiteDatabase getDatabase() {
		if (mDatabase == null || !mDatabase.isOpen()) {
			mDatabase = MainApp.getAppContext().openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			mDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + VERSIONS_TABLE
					+ " (name TEXT PRIMARY KEY, version INTEGER NOT NULL)");
		}
		return mDatabase;
	}

	public void open(String tableName, int version, TableRow[] tableDef) throws SQLException {
		this.tableName = tableName;
		SQLiteDatabase db = getDatabase();

		HashSet<String> columns = new HashSet<>();
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
		while (cursor.moveToNext()) {
			columns.add(cursor.getString(cursor.getColumnIndex("name")));
		}
		cursor.close();

		if (columns.isEmpty()) {
			StringBuilder sql = new StringBuilder("CREATE TABLE " + tableName + " (");
			for (int i = 0; i < tableDef.length; i++) {
				sql.append(i > 0 ? ", " : "").append(tableDef[i].toSql());
			}
			db.execSQL(sql.append(")").toString());
		} else {
			// IFNULL gives 0 when the table exists without a version row, so each listed column it
			// lacks is added. For example, built at 1 with a column added at version 2, that
			// column alone is altered in.
			long builtAt = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(version), 0) FROM " + VERSIONS_TABLE
					+ " WHERE name = ?", new String[] { tableName });
			for (TableRow row : tableDef) {
				// Skipping columns already present keeps repeated opens at the same or a newer
				// version from failing on a duplicate ADD COLUMN.
				if (row.version > builtAt && !columns.contains(row.name)) {
					db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + row.toSql());
				}
			}
		}

		ContentValues values = new ContentValues();
		values.put("name", tableName);
		values.put("version", version);
		// Records the version just opened, replacing any earlier row, so the next open compares
		// against it.
		db.insertWithOnConflict(VERSIONS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public int getCount() {
		// Relies on the static handle and the table name, so it is valid only after open has run.
		return (int) DatabaseUtils.queryNumEntries(mDatabase, tableName);
	}
}
