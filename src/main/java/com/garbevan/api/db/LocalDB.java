package com.garbevan.api.db;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Single entry point to the local database. Commands run at once on the caller's thread, one at
 * a time, so a command's results can be read as soon as post returns.
 */
public class LocalDB {

	private static LocalDB mInstance = null;

	private LocalDBHelper mHelper;

	public interface Command {
		void execute(SQLiteDatabase database);
	}

	private LocalDB(Context context, int version, String key) {
		mHelper = new LocalDBHelper(context, version, key);
	}

	/**
	 * Opens the database with the given key. Must be called before getInstance.
	 */
	public static synchronized void initialize(Context context, int version, String key) {
		mInstance = new LocalDB(context, version, key);
	}

	public static LocalDB getInstance() {
		return mInstance;
	}

	public synchronized void post(Command command) {
		command.execute(mHelper.getDatabase());
	}
}
