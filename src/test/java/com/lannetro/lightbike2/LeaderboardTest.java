/*
 * Checks leaderboards end to end: scores are posted through the game and the SDK, kept locally,
 * sent, and then read back both locally and from the server. Listeners are dynamic proxies that
 * log every call into the shared got list. waitForAnswers waits until got holds a given number of
 * entries and no daily high score is left unsent for this user.
 */
package com.lannetro.lightbike2;

import android.content.Context;
import android.net.ConnectivityManager;

import com.garbevan.Garbevan;
import com.garbevan.InternalSettings;
import com.garbevan.api.db.LocalLeaderboardDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
	/** Each callback a listener got, as "method [args]". */
	private final List<String> got = new ArrayList<>();

	/**
	 * The handler records any method's name and arguments and returns the result of add, so it
	 * suits listener methods that return void.
	 */
	private <T> T listener(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> got.add(method.getName() + " " + Arrays.deepToString(args))));
	}

	private void waitForAnswers(int count) throws InterruptedException {
		int me = Garbevan.getCurrentUser().getUserId();
		// Also waiting for the unsent high score to clear means every queued score has gone out
		// before values are compared.
		GameRun.waitFor(() -> got.size() == count && LocalLeaderboardDB.getInstance().getUnsentDailyHighscore(me) == null);
	}

	@Test
	public void scoresAreStoredSentOnceAndRankedByTheServer() throws Exception {
		LightBike2Activity game = GameRun.start();
		// Unity's incremental adds, the second while the first is on its way; a max, a min and a float board.
		game.addScoreToLeaderboard(2, 30);
		game.addScoreToLeaderboard(2, 12);
		Garbevan.postScore(100, 1);
		Garbevan.postScore(80, 1);
		Garbevan.postTimeScore(70, 3);
		Garbevan.postTimeScore(65.43, 3);
		Garbevan.postFloatScore(12.34f, 5, false, listener(Garbevan.PostFloatScoreListener.class));
		Garbevan.postFloatScore(1f, 2, false, listener(Garbevan.PostFloatScoreListener.class));
		Garbevan.postMoneyScore(1, 2, false, listener(Garbevan.PostMoneyScoreListener.class));
		waitForAnswers(3);
		assertTrue(got.remove("onSuccess [12.34]"));
		// The float and money posts to board 2 both come back as failures; the order of the two is
		// not checked.
		assertTrue(got.get(0), got.remove(0).startsWith("onFailure [[GarbevanError]"));
		assertTrue(got.get(0), got.remove(0).startsWith("onFailure [[GarbevanError]"));
		// On board 2 the two adds sum: 30 + 12 = 42.
		assertEquals(42, game.getScoreOnLeaderboard(2));
		// Board 1 keeps 100 over the later 80, while board 3 keeps 65.43 over 70.
		assertEquals(100, Garbevan.latestScoreOnLeaderboard(1));
		assertEquals(65.43, Garbevan.latestTimeScoreOnLeaderboard(3), 1e-6);
		assertEquals(12.34f, Garbevan.latestFloatScoreOnLeaderboard(5), 0);

		// A failed post leaves the score unsent; the next post sends it.
		InternalSettings.mEndpointBase = "http://" + GameRun.HOST + ":1/api";
		// Nothing listens on port 1, so this post fails and its 8 is left unsent.
		Garbevan.postScore(8, 2, true, listener(Garbevan.PostScoreListener.class));
		GameRun.waitFor(() -> got.size() == 1);
		assertTrue(got.get(0), got.remove(0).startsWith("onFailure [[GarbevanError]"));
		InternalSettings.mEndpointBase = "http://" + GameRun.HOST + ":8080/api";
		game.addScoreToLeaderboard(2, 10);
		waitForAnswers(0);
		// 42 plus the unsent 8 plus this 10 gives 60, so sending this score also sent the one that
		// failed before.
		assertEquals(60, game.getScoreOnLeaderboard(2));

		// The server's view: ranks, scores and latests.
		Garbevan.fetchAllLeaderboardsRank(listener(Garbevan.FetchRankOnAllLeaderboardListener.class));
		waitForAnswers(1);
		String ranks = got.remove(0);
		for (String rank : new String[] { "leaderboard id = 1, rank = 1, score = 100", "leaderboard id = 2, rank = 1, score = 60",
				"leaderboard id = 3, rank = 1, score = 6543", "leaderboard id = 5, rank = 1, score = 1234" }) {
			assertTrue(ranks, ranks.contains("username = player1, " + rank));
		}
		Garbevan.fetchRankOnLeaderboard(2, listener(Garbevan.FetchRankOnLeaderboardListener.class));
		waitForAnswers(1);
		assertEquals("onSuccess [username = player1, leaderboard id = 2, rank = 1, score = 60]", got.remove(0));
		Garbevan.fetchScoresOnLeaderboard(3, 0, 10, listener(Garbevan.FetchScoresOnLeaderboardListener.class));
		waitForAnswers(1);
		assertEquals("onSuccess [[username = player1, leaderboard id = 0, rank = 0, score = 6543]]", got.remove(0));
		Garbevan.fetchLatestLeaderboardsScore(new ArrayList<>(List.of(3)), listener(Garbevan.FetchLatestLeaderboardsScoreListener.class));
		waitForAnswers(1);
		assertEquals("onSuccess [[user = null, leaderboard id = 3, rank = 0, score = 6543]]", got.remove(0));

		// A direct post goes straight to the server; offline it is refused.
		Garbevan.postScoreDirectly(120, 1, false, listener(Garbevan.PostScoreListener.class));
		waitForAnswers(1);
		assertEquals("onSuccess [120]", got.remove(0));
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Garbevan.postScoreDirectly(130, 1, false, listener(Garbevan.PostScoreListener.class));
		// This is checked without waiting, so the offline failure must be delivered before
		// postScoreDirectly returns.
		assertTrue(got.get(0), got.get(0).contains("code=offline_error"));
	}
}
