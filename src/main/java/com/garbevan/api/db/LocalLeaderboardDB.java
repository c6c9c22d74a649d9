package com.garbevan.api.db;

import android.database.Cursor;

import com.garbevan.Leaderboard;
import com.garbevan.api.manager.LeaderboardManagerListener;
import com.garbevan.api.manager.MasterManager;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Local leaderboard scores. Every post is logged in leaderboard_scores, with the server's answers
 * (down_sync_at set), and is folded into the day's record in leaderboard_dailyhighscores, which
 * LocalLeaderboardUpSyncQueue sends. A daily record whose up_sync_at is NULL is unsent.
 */
public class LocalLeaderboardDB {

	private static final String SCORES = "leaderboard_scores";
	private static final String DAILY_HIGHSCORES = "leaderboard_dailyhighscores";

	private static LocalLeaderboardDB mInstance = new LocalLeaderboardDB();

	public static LocalLeaderboardDB getInstance() {
		return mInstance;
	}

	/**
	 * Stores the score and starts the up-sync queue, which tells the listener the result. A delta
	 * is added to the day's record; any other score replaces it when better by the sort order.
	 * @return the transaction ID: the row ID of the logged post, or -1 if it was not stored.
	 */
	public long postScore(final long score, final int leaderboardId, final int userId, final boolean delta, LeaderboardManagerListener listener) {
		final String sortBy = delta ? null : MasterManager.getInstance().getLeaderboardById(leaderboardId).getSortBy();
		final long[] transId = new long[]{-1};
		LocalDB.getInstance().post(new LocalDB.Command() {
			@Override
			public void execute(SQLiteDatabase db) {
				Cursor cursor = null;
				db.beginTransaction();
				try {
					SQLiteStatement statement = db.compileStatement("insert into leaderboard_scores (scored_at, user_id, leaderboard_id, score, delta) values (current_timestamp, ?, ?, ?, ?)");
					statement.bindLong(1, userId);
					statement.bindLong(2, leaderboardId);
					statement.bindLong(3, score);
					statement.bindLong(4, delta ? 1 : 0);
					long rowId = statement.executeInsert();
					statement.close();

					// The day is the UTC date of SQLite's date('now').
					cursor = db.query(DAILY_HIGHSCORES, new String[]{"id", "score"},
							"user_id = ? and leaderboard_id = ? and delta = ? and date_key = date('now')",
							new String[]{String.valueOf(userId), String.valueOf(leaderboardId), delta ? "1" : "0"},
							null, null, "id desc LIMIT 1");
					if (cursor.moveToFirst()) {
						long dailyScore = cursor.getLong(1);
						long newScore = score;
						if (delta) {
							newScore = dailyScore + score;
						} else if (!isBetter(sortBy, score, dailyScore)) {
							newScore = dailyScore;
						}
						if (newScore != dailyScore) {
							// A changed record is unsent again.
							statement = db.compileStatement("update leaderboard_dailyhighscores set score = ?, scored_at = current_timestamp, up_sync_at = NULL where id = ?");
							statement.bindLong(1, newScore);
							statement.bindLong(2, cursor.getLong(0));
							statement.execute();
							statement.close();
						}
					} else {
						statement = db.compileStatement("insert into leaderboard_dailyhighscores (scored_at, user_id, leaderboard_id, score, date_key, delta, commit_score) values (current_timestamp, ?, ?, ?, date('now'), ?, 0)");
						statement.bindLong(1, userId);
						statement.bindLong(2, leaderboardId);
						statement.bindLong(3, score);
						statement.bindLong(4, delta ? 1 : 0);
						statement.execute();
						statement.close();
					}
					db.setTransactionSuccessful();
					transId[0] = rowId;
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
					db.endTransaction();
				}
			}
		});
		LocalLeaderboardUpSyncQueue.getInstance().start(leaderboardId, listener);
		return transId[0];
	}

	/**
	 * The user's current score: the local posts in order, each server answer replacing what came
	 * before it. With no score it is -1 for "max" boards, 2147483646 for "min" boards and 0 for
	 * any other order.
	 */
	public LeaderboardRecord getCurrentScoreOnLeaderboard(Leaderboard leaderboard, final int userId) {
		final String sortBy = leaderboard.getSortBy();
		final LeaderboardRecord record = new LeaderboardRecord();
		record.leaderboardId = leaderboard.getLeaderboardId();
		record.score = "max".equals(sortBy) ? -1 : "min".equals(sortBy) ? 2147483646 : 0;
		LocalDB.getInstance().post(new LocalDB.Command() {
			@Override
			public void execute(SQLiteDatabase db) {
				Cursor cursor = null;
				try {
					cursor = db.query(SCORES, new String[]{"score", "delta", "down_sync_at"}, "user_id = ? and leaderboard_id = ?",
							new String[]{String.valueOf(userId), String.valueOf(record.leaderboardId)}, null, null, "id");
					boolean hasScore = false;
					while (cursor.moveToNext()) {
						long score = cursor.getLong(0);
						if (cursor.getInt(1) == 1) {
							record.score = (hasScore ? record.score : 0) + score;
						} else if (!cursor.isNull(2) || !hasScore || isBetter(sortBy, score, record.score)) {
							record.score = score;
						}
						hasScore = true;
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}
			}
		});
		return record;
	}

	/**
	 * The oldest unsent daily record of the user, or null when all are sent.
	 */
	public LeaderboardRecord getUnsentDailyHighscore(final int userId) {
		final LeaderboardRecord[] result = new LeaderboardRecord[1];
		LocalDB.getInstance().post(new LocalDB.Command() {
			@Override
			public void execute(SQLiteDatabase db) {
				Cursor cursor = null;
				try {
					cursor = db.query(DAILY_HIGHSCORES, new String[]{"id", "leaderboard_id", "score", "commit_score", "delta"},
							"user_id = ? and up_sync_at is NULL", new String[]{String.valueOf(userId)}, null, null, "id LIMIT 1");
					if (cursor.moveToFirst()) {
						LeaderboardRecord record = new LeaderboardRecord();
						record.id = cursor.getLong(0);
						record.leaderboardId = cursor.getInt(1);
						record.score = cursor.getLong(2);
						record.commitScore = cursor.getLong(3);
						record.isDelta = cursor.getInt(4) == 1;
						result[0] = record;
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}
			}
		});
		return result[0];
	}

	/**
	 * Marks the sent record as committed, with the server's score. A record whose score changed
	 * while it was being sent stays unsent, so its new part goes out next.
	 */
	public void setSyncDateOnDailyHighScore(final LeaderboardRecord record, final long serverScore) {
		LocalDB.getInstance().post(new LocalDB.Command() {
			@Override
			public void execute(SQLiteDatabase db) {
				try {
					SQLiteStatement statement = db.compileStatement("update leaderboard_dailyhighscores set commit_score = ?, revised_score = ?, " +
							"up_sync_at = (case when score = ? then current_timestamp end) where id = ?");
					statement.bindLong(1, record.score);
					statement.bindLong(2, serverScore);
					statement.bindLong(3, record.score);
					statement.bindLong(4, record.id);
					statement.execute();
					statement.close();
				} catch (SQLiteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Logs the server's score for the user, which getCurrentScoreOnLeaderboard then starts from.
	 */
	public void setSyncScore(final long score, final int leaderboardId, final int userId) {
		LocalDB.getInstance().post(new LocalDB.Command() {
			@Override
			public void execute(SQLiteDatabase db) {
				try {
					SQLiteStatement statement = db.compileStatement("insert into leaderboard_scores (scored_at, user_id, leaderboard_id, score, delta, down_sync_at) " +
							"values (current_timestamp, ?, ?, ?, 0, current_timestamp)");
					statement.bindLong(1, userId);
					statement.bindLong(2, leaderboardId);
					statement.bindLong(3, score);
					statement.execute();
					statement.close();
				} catch (SQLiteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * "max" prefers the higher score and "min" the lower; any other order keeps the latest.
	 */
	private static boolean isBetter(String sortBy, long score, long than) {
		if ("max".equals(sortBy)) {
			return score > than;
		} else if ("min".equals(sortBy)) {
			return score < than;
		}
		return true;
	}
}
