// Stand-in for SQLCipher: the library's native parts ship for phones only, so these classes hand
// every call on to android.database.sqlite, without encryption.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {

	private final android.database.sqlite.SQLiteDatabase mDatabase;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
		mDatabase = database;
	}

	/**
	 * The platform's SQLite needs no native library of its own, so there is nothing to load.
	 */
	public static void loadLibs(Context context) {
	}

	/**
	 * Runs the SQL as given. SQLite ignores the cipher pragmas it does not know.
	 */
	public void rawExecSQL(String sql) {
		mDatabase.execSQL(sql);
	}

	public void execSQL(String sql) {
		mDatabase.execSQL(sql);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public Cursor query(boolean distinct, String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		return mDatabase.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return mDatabase.insert(table, nullColumnHack, values);
	}

	public SQLiteStatement compileStatement(String sql) {
		return new SQLiteStatement(mDatabase.compileStatement(sql));
	}

	public void beginTransaction() {
		mDatabase.beginTransaction();
	}

	public void setTransactionSuccessful() {
		mDatabase.setTransactionSuccessful();
	}

	public void endTransaction() {
		mDatabase.endTransaction();
	}

	public boolean isOpen() {
		return mDatabase.isOpen();
	}
}
