/*
 * Checks the first launch: the game logs in as player1 and gets a session, master data syncs to
 * ten leaderboards and three achievements, and a first nine-byte message is waiting to be
 * received.
 */
package com.lannetro.lightbike2;

import com.garbevan.Garbevan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Test
	public void launchLogsInAsGuestAndSyncsMasterData() throws Exception {
		LightBike2Activity game = GameRun.start();
		assertEquals("player1", game.getUsername());
		assertTrue(Garbevan.getSessionId() != null);
		GameRun.waitFor(() -> Garbevan.getLeaderboards().size() == 10);
		assertEquals(3, Garbevan.getAchievements().size());
		assertArrayEquals(new byte[] { 90, 0, 0, 0, 0, 0, 0, 0, 0 }, game.receiveData());
	}
}
