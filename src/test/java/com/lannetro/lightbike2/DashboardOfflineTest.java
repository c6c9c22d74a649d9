/*
 * Opens the dashboard on first launch with the API pointed at port 1 of the test host, where no
 * server answers. It checks that the web view still loads the home screen URL from the web UI
 * bundled with the app, whose page title is "Home".
 */
package com.lannetro.lightbike2;

import android.webkit.WebView;

import com.garbevan.InternalSettings;
import com.garbevan.R;

import device.ScriptlessWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptlessWebView.class)
public class DashboardOfflineTest {
	@Test
	public void firstOpenWithoutServerExtractsTheBundledWebUi() throws Exception {
		InternalSettings.mEndpointBase = "http://" + GameRun.HOST + ":1/api";
		InternalSettings.mPrimaryHost = GameRun.HOST;
		// Every media source reports a duration of Integer.MAX_VALUE ms and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
		LightBike2Activity game = Robolectric.buildActivity(LightBike2Activity.class).setup().get();
		game.launchDashboard();
		WebView web = DashboardTest.openAfterUpdate(game).get().findViewById(R.id.WebView);
		ScriptlessWebView page = Shadow.extract(web);
		GameRun.waitFor(() -> page.title != null);
		assertEquals(InternalSettings.getHomeScreenURL(game), web.getUrl());
		assertEquals("Home", page.title);
	}
}
