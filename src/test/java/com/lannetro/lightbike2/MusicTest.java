/*
 * Checks background music through the game's own calls and the dashboard's lifecycle. Playing the
 * title track resets the volume to full. Stopping the dashboard stops the music, restarting the
 * dashboard plays it again, and destroying the game's activity stops it as well.
 */
package com.lannetro.lightbike2;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
	@Test
	public void bgmPlaysAndStopsWhileTheDashboardIsLeft() throws Exception {
		LightBike2Activity game = GameRun.start();
		assertTrue(game.isBgmStopped());
		game.playBattleBgm();
		game.setBgmVolume(0.25f);
		assertEquals(0.25f, game.getBgmVolume(), 0);
		game.playTitleBgm();
		assertFalse(game.isBgmStopped());
		assertEquals(1f, game.getBgmVolume(), 0);

		// Leaving the game from the dashboard stops the music; coming back plays the title again.
		game.launchDashboard();
		ActivityController<LightBike2DashboardActivity> dashboard = Robolectric.buildActivity(
				LightBike2DashboardActivity.class, shadowOf(game).getNextStartedActivity()).setup();
		// The dashboard goes through pause, state save and stop in the same order as when the
		// player leaves the app.
		dashboard.pause().saveInstanceState(new Bundle()).stop();
		assertTrue(game.isBgmStopped());
		dashboard.restart().resume();
		assertFalse(game.isBgmStopped());
		game.stopBgm();
		assertTrue(game.isBgmStopped());

		// Closing the game while its music plays stops the music.
		game.playTitleBgm();
		// GameRun.controller is the controller that built this game activity, so this runs the
		// game's own teardown.
		GameRun.controller.pause().stop().destroy();
		assertTrue(game.isBgmStopped());
	}
}
