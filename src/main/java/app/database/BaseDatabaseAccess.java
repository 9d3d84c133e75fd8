/*
 * Base class for one database table's data access. Subclasses supply the table name and CREATE
 * statement and handle schema upgrades. The shared helper provides the readable and writable
 * database handles, and the stored context sends broadcasts. The cursor helpers turn SQL NULL into
 * Java null instead of a primitive default.
 */
package app.database;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class BaseDatabaseAccess
{
	private SQLiteOpenHelper dbHelper;
	private Context context;

	public BaseDatabaseAccess(Context context, SQLiteOpenHelper dbHelper)
	{
		this.context = context;
		this.dbHelper = dbHelper;
	}

	protected SQLiteDatabase getWritableDb()
	{
		return this.dbHelper.getWritableDatabase();
	}

	protected SQLiteDatabase getReadableDb()
	{
		return this.dbHelper.getReadableDatabase();
	}

	protected void broadcastIntent(Intent intent)
	{
		this.context.sendBroadcast(intent);
	}

	protected Integer getIntOrNull(Cursor cursor, String columnName)
	{
		// getColumnIndexOrThrow throws IllegalArgumentException if the column is absent from the
		// cursor. The isNull check comes first, so a NULL cell returns null rather than a value
		// like 0 from getInt.
		int columnIndex = cursor.getColumnIndexOrThrow(columnName);
		if (cursor.isNull(columnIndex)) {
			return null;
		} else {
			return cursor.getInt(columnIndex);
		}
	}

	protected Long getLongOrNull(Cursor cursor, String columnName)
	{
		int columnIndex = cursor.getColumnIndexOrThrow(columnName);
		if (cursor.isNull(columnIndex)) {
			return null;
		} else {
			return cursor.getLong(columnIndex);
		}
	}

	protected Double getDoubleOrNull(Cursor cursor, String columnName)
	{
		int columnIndex = cursor.getColumnIndexOrThrow(columnName);
		if (cursor.isNull(columnIndex)) {
			return null;
		} else {
			return cursor.getDouble(columnIndex);
		}
	}

	protected Float getFloatOrNull(Cursor cursor, String columnName)
	{
		int columnIndex = cursor.getColumnIndexOrThrow(columnName);
		if (cursor.isNull(columnIndex)) {
			return null;
		} else {
			return cursor.getFloat(columnIndex);
		}
	}

	protected String getStringOrNull(Cursor cursor, String columnName)
	{
		int columnIndex = cursor.getColumnIndexOrThrow(columnName);
		if (cursor.isNull(columnIndex)) {
			return null;
		} else {
			return cursor.getString(columnIndex);
		}
	}

	public void createTable(SQLiteDatabase db)
	{
		// Runs the subclass's CREATE statement as given, against whatever database the caller
		// passes in.
		db.execSQL(this.getCreateSql());
	}

	protected abstract String getCreateSql();

	protected abstract String getTableName();

	protected boolean hasColumn(SQLiteDatabase db, String columnName)
	{
		String tableName = this.getTableName();
		String query = "PRAGMA table_info(" + tableName + ")";
		try (Cursor cursor = db.rawQuery(query, null)) {
			while (cursor.moveToNext()) {
				String name = cursor.getString(1); // Column at index 1 is the name
				// Matching ignores case because SQLite column names are case-insensitive.
				if (name.equalsIgnoreCase(columnName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Receives the old and new schema version numbers of the database being opened.
	 */
	public abstract void upgrade(SQLiteDatabase db, int oldV, int newV);
}
