// Stand-in for SQLCipher: the library's native parts ship for phones only, so these classes hand
// every call on to android.database.sqlite, without encryption.
package net.sqlcipher.database;

/**
 * Called around keying each time a database is opened.
 */
public interface SQLiteDatabaseHook {
	void preKey(SQLiteDatabase database);
	void postKey(SQLiteDatabase database);
}
