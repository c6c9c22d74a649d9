/*
 * Gives shared helpers to the achievement tests and checks one normal unlock. ids() maps
 * achievements to their ids, eventually() repeats a query until it matches, and serverUnlocks()
 * asks the server through AchievementManager and blocks until the callback answers. The test
 * checks state before start, a rejected negative id, two unlocks shown in turn as notifications,
 * the local list and points, the server's copy, and a notification whose icon is not a bitmap.
 */
package com.lannetro.lightbike2;

import android.graphics.drawable.ShapeDrawable;
import android.widget.TextView;

import com.garbevan.Achievement;
import com.garbevan.Garbevan;
import com.garbevan.R;
import com.garbevan.User;
import com.garbevan.api.manager.AchievementManager;
import com.garbevan.api.manager.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {
	static List<Integer> ids(List<Achievement> achievements) {
		List<Integer> ids = new ArrayList<>();
		for (Achievement a : achievements) ids.add(a.getAchievementId());
		return ids;
	}

	/** Asks again until the answer is the expected one or tries run out (a write may still be on its way). */
	static <T> T eventually(Callable<T> question, T expected) throws Exception {
		T answer = question.call();
		// At most 50 more tries, 100 ms apart, about 5 s; the last answer is returned even when it
		// still differs, so the caller's assert reports the mismatch.
		for (int i = 0; i < 50 && !expected.equals(answer); i++, Thread.sleep(100)) answer = question.call();
		return answer;
	}

	/** The server's unlocks for the current user, asked through the client. */
	static List<Integer> serverUnlocks() throws Exception {
		final List<List<Integer>> got = new ArrayList<>();
		AchievementManager.fetchUnlockedAchievements(Garbevan.getCurrentUser(), null, new AchievementManager.FetchUnlockedAchievementsListener() {
			public void onSuccess(List<Achievement> achievements) {
				got.add(ids(achievements));
			}

			public void onFailure(Throwable error) {
				fail(String.valueOf(error));
			}
		});
		// The answer comes through the callback, so this waits until exactly one list has been
		// recorded and returns it.
		GameRun.waitFor(() -> !got.isEmpty());
		return got.get(0);
	}

	@Test
	public void unlockShowsNotificationStoresLocallyAndReachesServer() throws Exception {
		assertFalse(Garbevan.isAchievementUnlocked(1)); // before start
		ShadowChoreographer.setPaused(true); // animations take their time, so the notification can be seen
		LightBike2Activity game = GameRun.start();
		// Waits until all three achievements are loaded, before the points are read.
		GameRun.waitFor(() -> Garbevan.getAchievements().size() == 3);
		User user = Garbevan.getCurrentUser();
		int points = user.getAchievementPoint();
		assertFalse(game.isAchievementUnlocked(1));
		try {
			// A negative id is rejected with IllegalArgumentException.
			game.isAchievementUnlocked(-1);
			fail();
		} catch (IllegalArgumentException expected) {
		}

		game.unlockAchievement(1);
		game.unlockAchievement(2);
		TextView title = (TextView) NotificationManager.getInstance().mNotificationView.findViewById(R.id.TitleTextView);
		// The first unlock's title must be on screen; the second title, "First Win", is checked
		// afterwards.
		GameRun.waitFor(() -> "First Ride".equals(title.getText().toString()) && title.isAttachedToWindow());
		assertTrue(game.isAchievementUnlocked(1));
		assertTrue(game.isAchievementUnlocked(2));
		assertFalse(game.isAchievementUnlocked(3));
		assertEquals(List.of(1, 2), ids(Garbevan.getUnlockedAchievements()));
		// Unlocking 1 and 2 together adds 30 points.
		assertEquals(points + 30, user.getAchievementPoint());
		GameRun.waitFor(() -> "First Win".equals(title.getText().toString()));
		assertEquals(List.of(1, 2), eventually(AchievementsTest::serverUnlocks, List.of(1, 2)));

		// An icon that is no bitmap, such as a shape, shows too.
		NotificationManager.getInstance().show(new ShapeDrawable(), "Shape", "", null);
		GameRun.waitFor(() -> "Shape".equals(title.getText().toString()));
	}
}
