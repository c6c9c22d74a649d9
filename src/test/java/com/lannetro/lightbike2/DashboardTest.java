package com.lannetro.lightbike2;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.Global;
import com.garbevan.InternalSettings;
import com.garbevan.R;
import com.garbevan.ui.UpdateDashboardActivity;

import device.ScriptlessWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptlessWebView.class)
public class DashboardTest {
	@Test
	public void dashboardUpdatesOpensPagesAndAnswersThem() throws Exception {
		// A dashboard the system restores with a child open, before the game has started the SDK
		// again: the child's result finds no request, and the dashboard still stops.
		ActivityController<LightBike2DashboardActivity> restored = Robolectric.buildActivity(LightBike2DashboardActivity.class).setup();
		Intent child = new Intent(Intent.ACTION_VIEW);
		restored.get().startActivityForResult(child, 0);
		shadowOf(restored.get()).receiveResult(child, Activity.RESULT_OK, null);
		restored.pause().stop().destroy();

		// The server's web UI: index.html changed, achievements.html as bundled.
		Path served = Files.createTempDirectory("webui");
		Files.writeString(served.resolve("index.html"), "<title>Changed home</title>");
		Files.copy(Path.of("src/main/webui/achievements.html"), served.resolve("achievements.html"));
		System.setProperty("gameserver.webui", served.toString());
		LightBike2Activity game = GameRun.start();
		File local = new File(InternalSettings.getWebUIResourcePath(game));
		GameRun.waitFor(new File(local, "manifest")::exists);
		// The later update leaves this local edit alone, since the served achievements.html
		// matches the bundled one, while the changed index.html is replaced.
		Files.writeString(new File(local, "achievements.html").toPath(), "kept");

		game.launchDashboard();
		ActivityController<LightBike2DashboardActivity> dashboard = openAfterUpdate(game);
		Activity dash = dashboard.get();
		WebView web = dash.findViewById(R.id.WebView);
		ScriptlessWebView page = Shadow.extract(web);
		GameRun.waitFor(() -> "Changed home".equals(page.title));
		assertEquals("kept", Files.readString(new File(local, "achievements.html").toPath()));
		assertEquals(InternalSettings.getHomeScreenURL(game), web.getUrl());
		assertEquals("player1", ((TextView) dash.findViewById(R.id.TextView01)).getText().toString());
		assertTrue(game.isDashboardDisplaying());

		// A page's native request is answered by calling its callback.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "garbevan://room/room_member_limit?callback=f");
		GameRun.waitFor(() -> page.script != null);
		// The callback name from the query becomes the function called, with the JSON answer as
		// its argument.
		assertEquals("f({\"status\":\"ok\",\"lower_limit\":2,\"upper_limit\":4})", page.script);
		// A mail link on a device without a mail application opens nothing.
		shadowOf(game.getApplication()).checkActivities(true);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:support@example.com"));
		shadowOf(game.getApplication()).checkActivities(false);

		// Home offers only closing, other pages every button; locked buttons answer nothing.
		ImageView homeButton = dash.findViewById(R.id.HomeButton);
		// On home the home button is dimmed to alpha 50 out of 255; on any other page it is fully
		// opaque.
		assertEquals(50, homeButton.getImageAlpha());
		web.loadUrl(web.getUrl().replace("index.html", "leaderboards.html"));
		GameRun.waitFor(() -> homeButton.getImageAlpha() == 255);
		// While the "test" lock is held, a home click leaves the page where it is.
		Global.setButtonsLock(true, "test");
		((LightBike2DashboardActivity) dash).onHomeClick(null);
		assertTrue(web.getUrl().endsWith("leaderboards.html"));
		Global.setButtonsLock(false, "test");
		((LightBike2DashboardActivity) dash).onHomeClick(null);
		assertEquals(InternalSettings.getHomeScreenURL(game), web.getUrl());

		// The back key on home closes the dashboard.
		dash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(dash.isFinishing());
		dashboard.pause().stop().destroy();
		GameRun.waitFor(() -> !game.isDashboardDisplaying());

		// The page each form opens, and the registration a guest is sent to first.
		String home = InternalSettings.getHomeScreenURL(game);
		Garbevan.launchDashboardWithLeaderboardsView(game);
		// Each form swaps "index" in the home URL for its page name and adds its own query where
		// needed.
		assertEquals(home.replace("index", "leaderboards"), openedUrl(game));
		Garbevan.launchDashboardWithAchievementsView(game);
		assertEquals(home.replace("index", "achievements"), openedUrl(game));
		Garbevan.launchDashboardWithStoreView(game);
		assertEquals(home.replace("index", "store"), openedUrl(game));
		Garbevan.launchDashbaordWithMerchandiseDetailView(game, "com.lannetro.lightbike2.item.turboboost10");
		assertEquals(home.replace("index", "merchandisedetail") + "?nav_bar_title=Turbo Boost x10&merchandise_id=com.lannetro.lightbike2.item.turboboost10", openedUrl(game));
		Garbevan.launchDashboardWithSettingsView(game);
		assertEquals(home.replace("index", "settings"), openedUrl(game));
		Garbevan.launchDashboardWithNetworkMatchView(game);
		assertEquals(home.replace("index", "networkmatch"), openedUrl(game));
		assertTrue(Garbevan.launchDashboardWithLobbyOfMatchView(game, 1, Garbevan.MatchType.Network));
		assertEquals(home.replace("index", "inlobby") + "?nav_bar_title=Beginners&lobby_id=1&type=internet", openedUrl(game));
		// Lobby 1 opens with its title and type; lobby -1 is refused with false.
		assertFalse(Garbevan.launchDashboardWithLobbyOfMatchView(game, -1, Garbevan.MatchType.Network));
		// A guest is sent to startup_userkey first, with the home URL encoded in
		// dashboard_pended_url.
		GarbevanController.getInstance().getCurrentUser().setIsGuest(true);
		Garbevan.launchDashboard(game);
		assertEquals(home.replace("index", "startup_userkey") + "?dashboard_pended_url=" + URLEncoder.encode(home, UTF_8), openedUrl(game));
	}

	/** The dashboard the game started, once the web UI update it started first has handed back its page. */
	static ActivityController<LightBike2DashboardActivity> openAfterUpdate(Activity game) throws Exception {
		// The game's launch intent builds the dashboard, which starts the updater for a result;
		// the updater is run until it finishes, and its result code and intent are delivered back
		// to the dashboard.
		ActivityController<LightBike2DashboardActivity> dashboard = Robolectric.buildActivity(LightBike2DashboardActivity.class,
				shadowOf(game).getNextStartedActivityForResult().intent).setup();
		IntentForResult update = shadowOf(dashboard.get()).getNextStartedActivityForResult();
		Activity updater = Robolectric.buildActivity(UpdateDashboardActivity.class, update.intent).setup().get();
		GameRun.waitFor(updater::isFinishing);
		shadowOf(dashboard.get()).receiveResult(update.intent, shadowOf(updater).getResultCode(), shadowOf(updater).getResultIntent());
		return dashboard;
	}

	private static String openedUrl(Activity game) {
		// Each call takes the next started intent, so the launches must be read in the order they
		// were made.
		Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(LightBike2DashboardActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra("com.garbevan.Garbevan.url");
	}
}
