package com.sollaren.mcometmanager.database;

/**
 * One column of a table: the table version that added it, its name, type, whether it may be null
 * and its default value, if any.
 */
public class TableRow {
	public enum DbType { PRIMARY_KEY, INT, LONG, TEXT }

	public enum Nullable { TRUE, FALSE }

	final int version;
	final String name;
	final DbType type;
	final Nullable nullable;
	final Object defaultValue;

	public TableRow(int version, String name, DbType type, Nullable nullable) {
		this(version, name, type, nullable, null);
	}

	public TableRow(int version, String name, DbType type, Nullable nullable, Object defaultValue) {
		this.version = version;
		this.name = name;
		this.type = type;
		this.nullable = nullable;
		this.defaultValue = defaultValue;
	}

	/**
	 * The column's definition as CREATE TABLE and ALTER TABLE take it.
	 */
	String toSql() {
		StringBuilder sql = new StringBuilder(name);
		sql.append(type == DbType.TEXT ? " TEXT" : " INTEGER");
		if (type == DbType.PRIMARY_KEY) {
			sql.append(" PRIMARY KEY");
		}
		if (nullable == Nullable.FALSE) {
			sql.append(" NOT NULL");
		}
		if (defaultValue instanceof String) {
			sql.append(" DEFAULT '").append(((String) defaultValue).replace("'", "''")).append("'");
		} else if (defaultValue != null) {
			sql.append(" DEFAULT ").append(defaultValue);
		}
		return sql.toString();
	}
}
