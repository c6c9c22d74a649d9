// Stand-in for SQLCipher: the library's native parts ship for phones only, so these classes hand
// every call on to android.database.sqlite, without encryption.
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {
}
