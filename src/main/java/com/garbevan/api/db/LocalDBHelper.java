/*
 * Opens one local SQLite database file encrypted with SQLCipher, using the key passed to the
 * constructor, and keeps a single writable handle to it. On first creation it builds the tables
 * for migration info, unlocked achievements, leaderboard scores, daily high scores and item
 * acquirements. Callers obtain the handle through getDatabase, which reopens it with the stored
 * key if it was closed.
 */
package com.garbevan.api.db;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class LocalDBHelper extends SQLiteOpenHelper {
	
	private static final String dbFileName = "pn_local.secure.sqlite";
	private SQLiteDatabase database = null;
	
	private String password = null;
	
	/**
	 * After the key is applied on each open, cipher_migrate lets SQLCipher upgrade a file written
	 * in an older SQLCipher format before it is read.
	 */
	private static SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
		@Override public void preKey(SQLiteDatabase database) { }
		@Override public void postKey(SQLiteDatabase database) {
			database.rawExecSQL("PRAGMA cipher_migrate;");
		}
	};

	public LocalDBHelper(Context context, int version, String secKey) {
		super(context, dbFileName, null, version, hook);
		
		this.password = secKey;
		// The native SQLCipher libraries must be loaded before the first open, so this call has to
		// precede getWritableDatabase.
		SQLiteDatabase.loadLibs(context);

		database = getWritableDatabase(password);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// All five tables are created in one transaction, so a failure partway leaves none of
		// them.
		db.beginTransaction();
		try {
			db.execSQL("create table migration_info (key string, version integer);");
			db.execSQL("create table unlocked_achievements (id integer, user_id integer, unlocked_at datetime, retry_count integer, retry_reason_code integer);");
			db.execSQL("create table leaderboard_scores (id integer primary key, scored_at datetime, user_id integer, leaderboard_id integer, score integer, " +
					"delta integer, up_sync_at datetime, up_sync_fail_at datetime, down_sync_at datetime, commit_score integer, revised_score integer);");
			db.execSQL("create table leaderboard_dailyhighscores (id integer primary key, scored_at datetime, user_id integer, leaderboard_id integer, score integer, date_key text, " +
					"delta integer, up_sync_at datetime, up_sync_fail_at datetime, up_sync_hash text, down_sync_at datetime, commit_score integer, revised_score integer);");
			db.execSQL("create table item_acquirements (id integer primary key, created_at datetime, user_id integer, item_id text, quantity integer, revised_quantity integer, revised_at datetime);");
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The key is kept in a field so that a closed handle can be reopened here without the caller
	 * supplying it again.
	 */
	public SQLiteDatabase getDatabase() {
		// Reopen the database if it has been closed.
		if (!database.isOpen()) {
			database = getWritableDatabase(password);
		}
		
		return database;
	}
}
