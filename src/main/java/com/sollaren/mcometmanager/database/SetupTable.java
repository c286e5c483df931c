/*
 * Keeps app-wide settings in one row of the "setup" table and hands out a single shared SetupTable
 * through getInstance. The constructor builds the column list, and open creates the table through
 * the Database parent and inserts the lone row when the table is empty. Because of that row, every
 * set call that passes a null selection updates the same row. Getters query one column ordered by
 * _id. checkCursor either puts the cursor on the first row or turns an empty result into null, and
 * then the getter falls back to its default.
 */
package com.sollaren.mcometmanager.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

/**
 * The "setup" table holds user preferences in a single row (ex: the account ID, the
 * authorization token, etc).
 */
public class SetupTable extends Database {

	public static final String KEY_EMAIL = "col_email";
	public static final String KEY_PASSWORD = "col_passowrd";
	public static final String KEY_NAME = "col_name";
	public static final String KEY_ACCOUNT_NUM = "col_account_num";
	public static final String KEY_URL = "col_url";
	public static final String KEY_AUTH_TOKEN = "col_auth_token";
	public static final String KEY_SYSTEM_UNITS = "col_system_units";
	public static final String KEY_MAX_DISTANCE = "col_max_distance";
	public static final String KEY_DEFAULT_DISTANCE = "col_default_distance";
	public static final String KEY_REFRESH_RATE = "col_refresh_rate";
	public static final String KEY_LAST_UPDATE_TIMESTAMP = "col_last_update_timestamp";
	public static final String KEY_BACKGROUND_REFRESH = "col_refresh";
	public static final String KEY_LOGGER_COUNT = "col_log_count";
	public static final String KEY_ETAG = "col_etag";
	public static final String KEY_REFRESH_MULTIPLIER_IS_15SEC = "refresh_multiplier_is_15sec";

	/**
	 * Column list handed to super.open; each entry gives a number, a name, a type, nullability
	 * and, for most, a default value. Only KEY_REFRESH_MULTIPLIER_IS_15SEC carries 2, the same
	 * number as TABLE_VERSION.
	 */
	private TableRow[] tableDef;

	private static final int TABLE_VERSION = 2;

	private static final String TABLE_NAME = "setup";

	private static SetupTable instance = null;

	SetupTable() {
		tableDef = new TableRow[] {
				new TableRow(1, "_id", TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
				new TableRow(1, KEY_EMAIL, TableRow.DbType.INT, TableRow.Nullable.FALSE, ""),
				new TableRow(1, KEY_PASSWORD, TableRow.DbType.TEXT, TableRow.Nullable.FALSE, ""),
				new TableRow(1, KEY_ACCOUNT_NUM, TableRow.DbType.TEXT, TableRow.Nullable.FALSE, ""),
				new TableRow(1, KEY_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE, ""),
				new TableRow(1, KEY_AUTH_TOKEN, TableRow.DbType.TEXT, TableRow.Nullable.FALSE, ""),
				new TableRow(1, KEY_SYSTEM_UNITS, TableRow.DbType.TEXT, TableRow.Nullable.FALSE, "i"),
				new TableRow(1, KEY_MAX_DISTANCE, TableRow.DbType.INT, TableRow.Nullable.FALSE, 100),
				new TableRow(1, KEY_DEFAULT_DISTANCE, TableRow.DbType.INT, TableRow.Nullable.FALSE, 50),
				new TableRow(1, KEY_REFRESH_RATE, TableRow.DbType.INT, TableRow.Nullable.FALSE, 1),
				new TableRow(1, KEY_LAST_UPDATE_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
				new TableRow(1, KEY_URL, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
				new TableRow(1, KEY_LOGGER_COUNT, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
				new TableRow(1, KEY_ETAG, TableRow.DbType.TEXT, TableRow.Nullable.FALSE, ""),
				new TableRow(1, KEY_BACKGROUND_REFRESH, TableRow.DbType.INT, TableRow.Nullable.FALSE, 1),
				new TableRow(2, KEY_REFRESH_MULTIPLIER_IS_15SEC, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
		};

		// Opening in the constructor means getInstance returns an object whose table already
		// exists with its single row in place.
		open();
	}

	public void open() throws SQLException {
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);

		// If the table has no rows then we should add an empty one.
	    if (getCount() == 0) {
	    	// The insert sets only _id 0 and leaves every other column out. Without this row, each
	    	// update with a null selection would match nothing and change nothing.
	    	ContentValues rowValues = new ContentValues();
	    	rowValues.put("_id", 0);
	        mDatabase.insert(TABLE_NAME, null, rowValues);
        }
	}

	/**
	 * Lazy singleton; synchronized so two threads asking at once build only one instance and open
	 * the table once.
	 */
	public static synchronized SetupTable getInstance() {
		if (instance == null) {
			instance = new SetupTable();
		}
		return instance;
	}

	public static void deleteTable() {
		mDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		// Clearing instance makes the next getInstance build a new object, which opens the table
		// again and reinserts the single row.
		instance = null;
	}

	/**
	 * Convenience setters with no selection, so the update touches every row, which in this table
	 * is the single row inserted by open.
	 */
	public int set(String column, String value) {
		return set(column, value, null);
	}

	public int set(String column, int value) {
		return set(column, value, null);
	}

	public int set(String column, long value) {
		return set(column, value, null);
	}

	/**
	 * By default SetupTable only allows one row to exist so the selection is null.
	 */
	public int set(String column, int value, String selection, String... selectionArgs) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		return set(values, selection, selectionArgs);
	}

	public int set(String column, String value, String selection, String... selectionArgs) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		return set(values, selection, selectionArgs);
	}

	public int set(String column, long value, String selection, String... selectionArgs) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		return set(values, selection, selectionArgs);
	}

	/**
	 * Generic function to perform an update operation with the given databases values.
	 */
	public int set(ContentValues values, String selection, String... selectionArgs) {
		// Returns the row count that update reports; 0 means no row matched, for example when the
		// single row is absent or the selection fits nothing.
		return mDatabase.update(tableName, values, selection, selectionArgs);
	}

	/**
	 * Default query ordered by "_id" with the specified column.
	 */
	public int getInt(String column) {
		// Reads from the first row and falls back to 0 when the query yields no row or the column
		// lookup throws an SQLException.
		return getInt(column, 0, null);
	}

	public int getInt(String column, int dfltValue, String selection,
			String... selectionArgs) {
		// The cursor is closed in finally whether the read returns normally or throws.
		Cursor cursor = _get(column, selection, selectionArgs);
		try {
			return getInt(cursor, column, dfltValue);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Expects a cursor already on a row, as checkCursor leaves it; a null cursor or an
	 * SQLException gives dfltValue.
	 */
	public int getInt(Cursor cursor, String column, int dfltValue) {
		try {
			if (cursor != null) {
				return cursor.getInt(cursor.getColumnIndex(column));
			}
		} catch (SQLException x) {}
		return dfltValue;
	}

	public long getLong(String column) {
		return getLong(column, 0, null);
	}

	public long getLong(String column, long dfltValue, String selection,
			String... selectionArgs) {
		Cursor cursor = _get(column, selection, selectionArgs);
		try {
			return getLong(cursor, column, dfltValue);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public long getLong(Cursor cursor, String column, long dfltValue) {
		try {
			if (cursor != null) {
				return cursor.getLong(cursor.getColumnIndex(column));
			}
		} catch (SQLException x) {}
		return dfltValue;
	}

	public String getString(String column) {
		// Passes null as the default, but the cursor overload turns null into "", so this returns
		// the empty string rather than null.
		return getString(column, null, null);
	}

	public String getString(String column, String dfltValue, String selection,
			String... selectionArgs) {
		Cursor cursor = _get(column, selection, selectionArgs);
		try {
			return getString(cursor, column, dfltValue);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public String getString(Cursor cursor, String column, String dfltValue) {
		try {
			if (cursor != null) {
				dfltValue = cursor.getString(cursor.getColumnIndex(column));
			}
		} catch (SQLException x) {}
		// A stored NULL, a missing row and a failed lookup all end here as the empty string.
		if (dfltValue == null) {
			dfltValue = "";
		}
		return dfltValue;
	}

	public Cursor _get(String column, String selection, String... selectionArgs) throws SQLException {
		return _get(new String[] { column }, selection, selectionArgs);
	}

	public Cursor _get(String[] columns, String selection, String... selectionArgs) throws SQLException {
		// Sorting by _id makes the row with the lowest _id come first, and checkCursor then
		// selects it.
		return checkCursor(mDatabase.query(tableName, columns, selection, selectionArgs, null, null, "_id"));
	}

	public Cursor checkCursor(Cursor cursor) {
		if (cursor != null) {
			// An empty result, or one with no columns, is closed and replaced by null so the
			// getters use their default. Otherwise the cursor moves to its first row for reading.
			if (cursor.getCount() == 0 || cursor.getColumnCount() == 0) {
				cursor.close();
				cursor = null;
			} else {
				cursor.moveToFirst();
			}
		}
		return cursor;
	}

	/**
	 * The refresh interval is saved as an integer measured in seconds. A value saved before the
	 * multiplier flag was set is in minutes and gets multiplied by 60 once. Values outside the
	 * range of 15 - 9999 seconds fall back to 60 seconds.
	 *
	 * @return tracking users refresh interval in milliseconds
	 */
	public long getTrackingUsersRefreshInterval() {
		int intervalSec;

		// While the flag is not yet 1, the stored rate is taken as minutes, converted once and
		// written back with the flag set, so later calls read it as seconds. Example: the default
		// rate 1 becomes 60 and is stored, and 60000 ms is returned; the next call reads 60
		// directly.
		if (getInt(KEY_REFRESH_MULTIPLIER_IS_15SEC) != 1){
			intervalSec = getInt(KEY_REFRESH_RATE);
			intervalSec *= 60;
			set(KEY_REFRESH_RATE, intervalSec);
			set(KEY_REFRESH_MULTIPLIER_IS_15SEC, 1);
		}else {
			intervalSec = getInt(KEY_REFRESH_RATE);
		}

		// The range check runs after conversion and writes nothing back, so a stored 0 or 20000
		// keeps its value yet yields 60 seconds on each call.
		if (intervalSec < 15 || intervalSec > 9999) {
			intervalSec = 60;
		}

		// The multiplication is done in int; the largest accepted value, 9999, gives 9999000,
		// which fits before widening to long.
		return intervalSec * 1000;
	}

}
