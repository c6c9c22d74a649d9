package com.garbevan.api.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.garbevan.Achievement;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.User;
import com.garbevan.api.manager.AchievementManager;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.util.MiscUtil;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class LocalAchievementDB {
	
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static LocalAchievementDB mInstance = new LocalAchievementDB();
	
	private static final String TABLENAME = "unlocked_achievements";
	
	/**
	 * Get an instance of this class.
	 * Always non-null.
	 * @return an instance of this class.
	 */
	public static LocalAchievementDB getInstance() {
		return mInstance;
	}

	/**
	 * Check Achievement is Unlocked.
	 * @param achievementId Achievement ID
	 * @param userId the user ID.
	 * @return true	- Achievement is unlocked.
	 * @return false - Achievement is locked.
	 */
	public synchronized boolean isAchievementUnlocked(final int achievementId, final int userId) {
		// A one-element array because the anonymous command can only capture final locals, and it
		// still has to hand a value back.
		final boolean[] result = new boolean[1];
		LocalDB.getInstance().post(new LocalDB.Command() {
			@Override public void execute(SQLiteDatabase database) {
				// Any query error leaves this false, so a failed lookup reads as "locked".
				result[0] = false;
				
				Cursor cursor = null;
				try {
					/*
					   	CREATE TABLE unlocked_achievements
						(
						    id integer,
						    user_id integer,
						    unlocked_at datetime,
						    retry_count integer,
						    retry_reason_code integer
                     	);
					 */
					cursor = database.query(TABLENAME,
							new String[] { "id" },
							"id = ? and user_id = ?",
							new String[] { String.valueOf(achievementId), String.valueOf(userId) },
							null, null, null);
					if (cursor.moveToFirst()) {
						result[0] = true;
					}
				} catch (SQLException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} finally {
					// Closed in finally so a failed query does not leave a cursor open.
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}
				
			}
		});
		return result[0];
	}
	
	/**
	 * Get all unlocked achievements associated to userId.
	 * @param userId the user ID.
	 * @return all unlocked achievement ids. Always non-null.
	 */
	public synchronized ArrayList<Integer> getUnlockedAchievements(final int userId) {
		// On a query error the list stays empty or partly filled and is still returned, never
		// null.
		final ArrayList<Integer> unlockAchievementIds = new ArrayList<Integer>();
		
		LocalDB.getInstance().post(new LocalDB.Command() {
			@Override public void execute(SQLiteDatabase database) {
				Cursor cursor = null;
				try {
					cursor = database.query(TABLENAME,
							new String[] { "id" },
							"user_id = ?",
							new String[] { String.valueOf(userId) },
							null, null, "id");
					while (cursor.moveToNext()) {
						unlockAchievementIds.add(cursor.getInt(0));
					}
				} catch (SQLException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}
			}
		});
		return unlockAchievementIds;
	}
	
	/**
	 * Transfer achievements data from oldUserId to newUserId.
	 * At the end of this method, old user account data is removed.
	 * @param oldUserId the old user ID.
	 * @param newUserId the new user ID.
	 * @exception IllegalArgumentException thrown if oldUserId == newUserId.
	 */
	public void changeUnlockOwner(final int oldUserId, int newUserId)
		throws IllegalArgumentException {
		// With equal IDs the final delete would remove the very rows that were just checked as
		// present.
		if (oldUserId == newUserId) {
			throw new IllegalArgumentException();
		}
		// Copies first and deletes second, so the old user's rows are only removed after each ID
		// exists for the new user.
		ArrayList<Integer> achievementIds = this.getUnlockedAchievements(oldUserId);
		for (int achievementId : achievementIds) {
			// The table has no unique key, so this check is what keeps a copied ID from being
			// stored twice.
			if (!this.isAchievementUnlocked(achievementId, newUserId)) {
				this.unlockAchievement(achievementId, newUserId);
			}
		}
		
		LocalDB.getInstance().post(new LocalDB.Command() {
			@Override public void execute(SQLiteDatabase database) {
				database.beginTransaction();
				try {
					SQLiteStatement statement = database.compileStatement(
							"delete from unlocked_achievements WHERE user_id = ?");
					statement.bindLong(1, oldUserId);
					statement.execute();
					statement.close();
					
					database.setTransactionSuccessful();
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					database.endTransaction();
				}
			}
		});
	}
	
	/**
	 * Store unlocked achievements to local database.
	 * @param achievementIds the achievement ID list.
	 * @param userId the user ID.
	 * @throws IllegalArgumentException thrown if achievementIds is null.
	 */
	public void unlockAchievements(List<Integer> achievementIds, int userId)
		throws IllegalArgumentException {
		if (achievementIds == null) {
			throw new IllegalArgumentException("Invalid parameter is found. (achievementIds)");
		}
		for (final int achievementId : achievementIds) {
			unlockAchievement(achievementId, userId);
		}
	}
	
	/**
	 * Unlock a achievement for userId.
	 * Non-positive achievement IDs and already unlocked achievements are ignored.
	 * @param achievementId Achievement ID
	 * @param userId the user ID.
	 */
	public synchronized void unlockAchievement(final int achievementId, final int userId) {
		// IDs of zero or below are dropped without an error.
		if (achievementId <= 0) {
			return;
		}
		// Check-then-insert is the only guard against duplicate rows for the same ID and user, so
		// both run under this object's lock.
		if (isAchievementUnlocked(achievementId, userId)) {
			return;
		}
		
		LocalDB.getInstance().post(new LocalDB.Command() {
			@Override public void execute(SQLiteDatabase database) {
				ContentValues row = new ContentValues();
				row.put("id", achievementId);
				row.put("retry_reason_code", 0);
				row.put("retry_count", 0);
				row.put("user_id", userId);
				database.insert(TABLENAME, null, row);
			}
		});
	}

	public void startSynchronizationWithServer(final syncServerListener _listener) {
		final User user = GarbevanController.getInstance().getCurrentUser();
		try {
			// Rows kept under user ID 0 move to the current user. If the current user is 0 itself,
			// the exception is only logged and syncing goes on.
			changeUnlockOwner(0, user.getUserId());
		} catch (IllegalArgumentException e) {
			PNLog.e(e);
		}
		
		AchievementManager.fetchUnlockedAchievements(user, GarbevanController.getInstance().getCurrentUser().getGameId(), new AchievementManager.FetchUnlockedAchievementsListener() {
			@Override
			public void onSuccess(List<Achievement> achievements) {
				ArrayList<Integer> serverUnlockedIDs = new ArrayList<Integer>();
				// Unlocks from the server are stored locally before the unsent IDs are worked out,
				// so they never count as unsent.
				for (Achievement achievement : achievements) {
					serverUnlockedIDs.add(achievement.getAchievementId());
					LocalAchievementDB.getInstance().unlockAchievement(achievement.getAchievementId(), user.getUserId());
				}
				List<Integer> unsentIDs = getUnsentIDs(serverUnlockedIDs);
				PNLog.d(LogFilter.DB, "Synchronizing. Server Unlocked : " + serverUnlockedIDs.toString());
				PNLog.d(LogFilter.DB, "Synchronizing. Unsent IDs      : " + unsentIDs);
				// With nothing to send, success is reported without a second server call.
				if (unsentIDs.size() > 0) {
					GarbevanController pnController = GarbevanController.getInstance();
					AchievementManager.unlock(pnController.getCurrentUser(), unsentIDs, new AchievementManager.UnlockAchievementListener() {
						@Override
						public void onSuccess(List<Achievement> unlockedAchievements) {
							_listener.onSuccess();
						}
						@Override
						public void onFailure(Throwable error) {
							_listener.onFailure(new GarbevanError(error));
						}
					});
				} else {
					_listener.onSuccess();
				}
			}
			@Override
			public void onFailure(Throwable error) {
				PNLog.e(error);
				_listener.onFailure(new GarbevanError(error));
			}
			
		});
	}
	
	private List<Integer> getUnsentIDs(List<Integer> unlockedIDsOnServer) {
		List<Integer> unlockedIDsOnLocal = getUnlockedAchievements(GarbevanController.getInstance().getCurrentUser().getUserId());
		// IDs in the local list that are missing from the server list.
		return MiscUtil.getDifferenceAsList(unlockedIDsOnLocal, unlockedIDsOnServer);
	}

	public List<Integer> getLockedIDs(List<Integer> requestIDs) {
		List<Integer> unlockedIDsOnLocal = getUnlockedAchievements(GarbevanController.getInstance().getCurrentUser().getUserId());
		// Requested IDs that the current user has not unlocked locally.
		return MiscUtil.getDifferenceAsList(requestIDs, unlockedIDsOnLocal);
	}
	
	public interface syncServerListener {
		public void onSuccess();
		public void onFailure(GarbevanError _error);
		public void onException(Exception exception);
	}

}
