/*
 * Checks a start with no server: every request goes to port 9, so login fails. The test then reads
 * the master data counts and the first achievement title that the game has without the server.
 */
package com.lannetro.lightbike2;

import com.garbevan.Garbevan;
import com.garbevan.InternalSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class OfflineStartTest {
	@Test
	public void withoutServerMasterDataComesFromTheBundledSettings() throws Exception {
		// Nothing listens on port 9: every request fails.
		InternalSettings.mEndpointBase = "http://" + GameRun.HOST + ":9/api";
		InternalSettings.mPrimaryHost = GameRun.HOST;
		// Built directly rather than through GameRun.start, which would wait for a login that
		// cannot happen.
		LightBike2Activity game = Robolectric.buildActivity(LightBike2Activity.class).setup().get();
		assertFalse(game.isLoggedIn());
		assertEquals("First Ride", Garbevan.getAchievements().get(0).getTitle());
		assertEquals(3, Garbevan.getLeaderboards().size());
		assertEquals(4, Garbevan.getItems().size());
		assertEquals(3, Garbevan.getItemCategories().size());
		assertEquals(4, Garbevan.getMerchandises().size());
		assertEquals(2, Garbevan.getLobbies().size());
	}
}
