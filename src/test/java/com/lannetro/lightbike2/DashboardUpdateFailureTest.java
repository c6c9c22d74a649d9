/*
 * Checks that a failed manifest check ends the dashboard update without stopping the dashboard.
 * The web UI directory is set to a new, empty temporary directory. After the game logs in, opens
 * its dashboard and the update runs, the WebView must show the home screen URL.
 */
package com.lannetro.lightbike2;

import android.webkit.WebView;

import com.garbevan.InternalSettings;
import com.garbevan.R;

import device.ScriptlessWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptlessWebView.class)
public class DashboardUpdateFailureTest {
	@Test
	public void failedManifestCheckEndsTheUpdate() throws Exception {
		// A server with no web UI pages answers the manifest with 404.
		System.setProperty("gameserver.webui", Files.createTempDirectory("webui").toString());
		LightBike2Activity game = GameRun.start();
		game.launchDashboard();
		WebView web = DashboardTest.openAfterUpdate(game).get().findViewById(R.id.WebView);
		// The expected URL is read from the game's settings, not written here, so the test holds
		// whatever home page is configured.
		assertEquals(InternalSettings.getHomeScreenURL(game), web.getUrl());
	}
}
