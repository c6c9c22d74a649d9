/*
 * Runs the game through GameRun and checks achievement rules from end to end: getLockedIDs, a
 * guest's local-only unlock, a DataSynchronizer pass that merges device and server unlocks, and an
 * unknown id being ignored. A notification observer and the listeners collect notifications,
 * errors and "synced" in results. The waits on that list keep the first DATA_SYNCHRONIZED before
 * any change and the sync's end before the final checks.
 */
package com.lannetro.lightbike2;

import com.garbevan.Achievement;
import com.garbevan.Garbevan;
import com.garbevan.GarbevanError;
import com.garbevan.GarbevanNewException;
import com.garbevan.GarbevanNotification;
import com.garbevan.NotificationCenter;
import com.garbevan.User;
import com.garbevan.api.db.DataSynchronizer;
import com.garbevan.api.db.LocalAchievementDB;
import com.garbevan.api.manager.AchievementManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.lannetro.lightbike2.AchievementsTest.eventually;
import static com.lannetro.lightbike2.AchievementsTest.ids;
import static com.lannetro.lightbike2.AchievementsTest.serverUnlocks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AchievementRulesTest {
	@Test
	public void lockedIdsGuestUnlockUnknownIdAndTheSyncMergingBothSides() throws Exception {
		final List<Object> results = new ArrayList<>();
		NotificationCenter.getInstance().registerObserver((n, data) -> results.add(n));
		LightBike2Activity game = GameRun.start();
		GameRun.waitFor(() -> results.contains(GarbevanNotification.DATA_SYNCHRONIZED));
		User user = Garbevan.getCurrentUser();

		game.unlockAchievement(1);
		// After 1 is unlocked only 2 and 3 remain locked, in the order asked.
		assertEquals(List.of(2, 3), AchievementManager.getLockedIDs(List.of(1, 2, 3)));
		assertEquals(List.of(1), eventually(AchievementsTest::serverUnlocks, List.of(1)));
		// The device forgets 1 (held by the server) and holds 3 unlocked before login (user 0).
		LocalAchievementDB.getInstance().changeUnlockOwner(user.getUserId(), user.getUserId() + 1000);
		LocalAchievementDB.getInstance().unlockAchievement(3, 0);
		// A guest's unlock is kept locally only, and the server call ends as not logged in.
		user.setIsGuest(true);
		AchievementManager.unlock(user, List.of(2), new AchievementManager.UnlockAchievementListener() {
			public void onSuccess(List<Achievement> unlocked) {
				fail();
			}

			public void onFailure(Throwable error) {
				results.add(error);
			}
		});
		user.setIsGuest(false);
		// The failure has already been reported when unlock returns, so the last result is the
		// NOT_LOGGED_IN_ERROR instance itself.
		assertSame(GarbevanNewException.NOT_LOGGED_IN_ERROR, results.get(results.size() - 1));

		DataSynchronizer.startSynchronization(true, new DataSynchronizer.DataSynchronizerListener() {
			public void onSuccess() {
				results.add("synced");
			}

			public void onFailure(GarbevanError error) {
				fail(error.message);
			}
		});
		GameRun.waitFor(() -> results.contains("synced"));
		// After the sync both sides hold 1 (kept by the server), 2 (the guest's unlock) and 3 (the
		// pre-login unlock), worth 60 points in all.
		assertEquals(List.of(1, 2, 3), ids(Garbevan.getUnlockedAchievements()));
		assertEquals(List.of(1, 2, 3), serverUnlocks());
		assertEquals(60, user.getAchievementPoint());

		// An id the master list lacks shows nothing, gives no points and is left out of the list.
		Garbevan.unlockAchievement(99);
		assertEquals(List.of(1, 2, 3), ids(Garbevan.getUnlockedAchievements()));
		assertEquals(60, user.getAchievementPoint());
	}
}
