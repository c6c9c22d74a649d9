// Stand-in for SQLCipher: the library's native parts ship for phones only, so these classes hand
// every call on to android.database.sqlite, without encryption.
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

	private final android.database.sqlite.SQLiteOpenHelper mHelper;

	public SQLiteOpenHelper(Context context, String name,
			android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version, final SQLiteDatabaseHook hook) {
		mHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
			@Override
			public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
				// There is no key to set, so the hook's two calls follow each other.
				SQLiteDatabase database = new SQLiteDatabase(db);
				hook.preKey(database);
				hook.postKey(database);
			}

			@Override
			public void onCreate(android.database.sqlite.SQLiteDatabase db) {
				SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
			}

			@Override
			public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
				SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
			}
		};
	}

	/**
	 * The password is accepted and ignored: the file is plain SQLite.
	 */
	public SQLiteDatabase getWritableDatabase(String password) {
		return new SQLiteDatabase(mHelper.getWritableDatabase());
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
