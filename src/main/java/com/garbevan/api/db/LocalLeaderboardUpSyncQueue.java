/*
 * Drives one upload loop over the local leaderboard database. start() sets the running flag and
 * calls doNextStep, which checks the session and loads the next unsent record;
 * sendDailyHighscoreOnLeaderboard posts it and on success calls doNextStep again, and stop() ends
 * the loop. Listeners are registered per leaderboard id; they are discarded when a loop stops, so
 * every new start must register again.
 */
package com.garbevan.api.db;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.Rank;
import com.garbevan.api.manager.LeaderboardManager;
import com.garbevan.api.manager.LeaderboardManagerListener;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.HashMap;

/**
 * Singleton that posts the current user's unsent daily high scores one at a time, chaining each
 * success to the next record, until none remain, a post fails or the session ends.
 */
public class LocalLeaderboardUpSyncQueue {
	
	/**
	 * Keyed by leaderboard id; registering a second listener for the same id replaces the first.
	 */
	private HashMap<Integer, LeaderboardManagerListener> listeners;

	private static LocalLeaderboardUpSyncQueue mInstance = new LocalLeaderboardUpSyncQueue();
	/**
	 * Blocks a second concurrent loop; start() is the only place that sets it and stop() the only
	 * place that clears it.
	 */
	private boolean isRunning = false;
	
	private LocalLeaderboardUpSyncQueue() {
		listeners = new HashMap<Integer, LeaderboardManagerListener>();
	}
	
	public static LocalLeaderboardUpSyncQueue getInstance() {
		return mInstance;
	}
	
	/**
	 * Send DailyHighScore on the LeaderBoard related to the record's leaderboardId.
	 */
	private void sendDailyHighscoreOnLeaderboard(final LeaderboardRecord dailyHighScore) {
		PNLog.d(LogFilter.DB, "Start DailyHighScore:" + dailyHighScore.score + " CommitScore:" + dailyHighScore.commitScore);
		final int leaderboardId = dailyHighScore.leaderboardId;
		
		// Delta records send only the gain since the last committed score, e.g. score 150 with
		// commitScore 100 posts 50; other records send the full score.
		long post = dailyHighScore.score;
        if (dailyHighScore.isDelta) {
            post = dailyHighScore.score - dailyHighScore.commitScore;
        }
		
		LeaderboardManager.post(post, leaderboardId, dailyHighScore.isDelta, new LeaderboardManager.PostLeaderboardListener() {

			@Override
			public void onSuccess(Rank result) {
				
				//set sync date on daily_highscore
				LocalLeaderboardDB.getInstance().setSyncDateOnDailyHighScore(dailyHighScore, result.getScore());
				
				//set sync score
				LocalLeaderboardDB.getInstance().setSyncScore(result.getScore(), leaderboardId, result.getUser().getUserId());

				// A success reaches only the listener of this record's leaderboard, while a
				// failure reaches every registered listener.
				LeaderboardManagerListener listener = listeners.get(leaderboardId);
				if (listener != null) {
					listener.onLeaderboardPostSuccess(result);
				}
							
				doNextStep();
			}

			@Override
			public void onFailure(Throwable error) {
				PNLog.w("Failed to post scores:" + error);
				// Listeners are notified before stop() clears them; in the other order the failure
				// event would be lost.
				fireFailureEvent(new GarbevanError(error));
				stop();
			}
			
		});
	}


	/**
	 * Decide next step.
	 */
	private void doNextStep() {

		// Checked before each record, so a session that ends mid-loop stops the run with a
		// not-logged-in failure.
		if (!GarbevanCore.getInstance().hasActiveSession()) {
			fireFailureEvent(GarbevanError.notLoggedInError);
			stop();
			return;
		}

		GarbevanController controller = GarbevanController.getInstance();
		LocalLeaderboardDB db = LocalLeaderboardDB.getInstance();
		
		LeaderboardRecord unsentDailyHighscore = db.getUnsentDailyHighscore(controller.getCurrentUser().getUserId());
		if (unsentDailyHighscore != null) {
			PNLog.d(LogFilter.LEADERBOARDS, "has exist unsentDailyHighscore " + unsentDailyHighscore.score);
			sendDailyHighscoreOnLeaderboard(unsentDailyHighscore);
		} else {
			PNLog.d(LogFilter.LEADERBOARDS, "hasn't exist unsentDailyHighscore... So call stop.");
			// Running out of records ends the loop without any completion callback.
			stop();
		}
	}
	
	private void fireFailureEvent( GarbevanError error ) {
		for (LeaderboardManagerListener listener : listeners.values() ) {
			listener.onFailure( error );
		}
	}

	public void start( int leaderboardId, LeaderboardManagerListener listener ) {
		listeners.put( leaderboardId, listener );
		// If a loop is already running, this only adds the listener, which then receives that
		// loop's events.
		start();
	}
	
	public synchronized void start() {
		if (!isRunning) {
			isRunning = true;
			doNextStep();
		}
	}
	 
	private synchronized void stop() {
		isRunning = false;
		listeners.clear();
	}
}
