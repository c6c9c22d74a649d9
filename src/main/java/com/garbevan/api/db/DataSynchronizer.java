package com.garbevan.api.db;

import com.garbevan.GarbevanError;
import com.garbevan.api.manager.MasterManager;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

/**
 * Brings a session's data up to date: master data first, then unlocked achievements, item
 * ownerships and the unsent leaderboard scores.
 */
public class DataSynchronizer {

	public interface DataSynchronizerListener {
		void onSuccess();
		void onFailure(GarbevanError error);
	}

	/**
	 * @param isVerification true when an existing session was verified again; master data is then
	 * fetched only if it has not been synchronized in this run.
	 * @param listener told once master data and achievements are synchronized, or of the first
	 * failure; may be null. Items and scores report to the log only, as items answer only for a
	 * signed-in user and scores go through their queue.
	 */
	public static void startSynchronization(boolean isVerification, final DataSynchronizerListener listener) {
		if (isVerification && MasterManager.getInstance().hadSynchronized()) {
			synchronizeUserData(listener);
			return;
		}
		MasterManager.getInstance().syncMasterDataWithServer(new MasterManager.syncServerListener() {
			@Override
			public void onSuccess() {
				synchronizeUserData(listener);
			}

			@Override
			public void onFailure(GarbevanError error) {
				fireFailure(listener, error);
			}
		});
	}

	private static void synchronizeUserData(final DataSynchronizerListener listener) {
		LocalAchievementDB.getInstance().startSynchronizationWithServer(new LocalAchievementDB.syncServerListener() {
			@Override
			public void onSuccess() {
				PNLog.d(LogFilter.DB, "Achievements synchronized.");
				if (listener != null) {
					listener.onSuccess();
				}
			}

			@Override
			public void onFailure(GarbevanError error) {
				fireFailure(listener, error);
			}

			@Override
			public void onException(Exception exception) {
				fireFailure(listener, new GarbevanError(exception));
			}
		});

		ItemHistory.getInstance().startSynchronizationWithServer(new ItemHistory.syncServerListener() {
			@Override
			public void onSuccess() {
				PNLog.d(LogFilter.DB, "Items synchronized.");
			}

			@Override
			public void onException(Exception e) {
				PNLog.e(e);
			}

			@Override
			public void onFailure(GarbevanError error) {
				PNLog.w("Failed to synchronize items: " + error.message);
			}
		});

		LocalLeaderboardUpSyncQueue.getInstance().start();
	}

	private static void fireFailure(DataSynchronizerListener listener, GarbevanError error) {
		PNLog.w("Failed to synchronize data: " + error.message);
		if (listener != null) {
			listener.onFailure(error);
		}
	}
}
