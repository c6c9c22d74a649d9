/*
 * Checks that a server listing only version 2.0 as current makes the game ask the player to
 * update, and that the player is not logged in. The activity is built directly rather than through
 * GameRun.start, because that method would wait for a login that never comes.
 */
package com.lannetro.lightbike2;

import android.app.Dialog;
import android.widget.TextView;

import com.garbevan.InternalSettings;
import com.garbevan.R;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ForceUpdateTest {
	@Test
	public void aServerThatNoLongerTakesThisVersionAsksForTheUpdate() throws Exception {
		GameRun.serveVersions("[{name: '2.0', value: '2.0', is_current: true}]");
		// serveVersions only points the data property at the rewritten file, so the server has to
		// be started after it to serve those versions.
		GameRun.server = GameServer.start(GameRun.HOST, 8080);
		InternalSettings.mEndpointBase = "http://" + GameRun.HOST + ":8080/api";
		InternalSettings.mPrimaryHost = GameRun.HOST;
		LightBike2Activity game = Robolectric.buildActivity(LightBike2Activity.class).setup().get();
		GameRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Tap here to get the new version.", ((TextView) dialog.findViewById(R.id.MessageTextView)).getText().toString());
		assertFalse(game.isLoggedIn());
	}
}
