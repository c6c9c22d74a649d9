// Stand-in for SQLCipher: the library's native parts ship for phones only, so these classes hand
// every call on to android.database.sqlite, without encryption.
package net.sqlcipher.database;

public class SQLiteStatement {

	private final android.database.sqlite.SQLiteStatement mStatement;

	SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
		mStatement = statement;
	}

	public void bindLong(int index, long value) {
		mStatement.bindLong(index, value);
	}

	public void bindString(int index, String value) {
		mStatement.bindString(index, value);
	}

	public void execute() {
		mStatement.execute();
	}

	public long executeInsert() {
		return mStatement.executeInsert();
	}

	public void close() {
		mStatement.close();
	}
}
