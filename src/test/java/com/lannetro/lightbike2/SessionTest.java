package com.lannetro.lightbike2;

import android.content.Context;
import android.os.Looper;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.InternalSettings;
import com.garbevan.Session;
import com.garbevan.api.manager.SessionManager;
import com.garbevan.api.util.Preferences;
import com.garbevan.ui.parts.SplashDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	@Test
	public void onResumeAnEndedSessionLogsInAgainWithTheSavedUserkey() throws Exception {
		LightBike2Activity game = GameRun.start();
		String first = Garbevan.getSessionId();
		// The player sees the splash that follows the login before leaving the game.
		GameRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SplashDialog && ShadowDialog.getLatestDialog().isShowing());
		// The next start reads the userkey saved under the cached user.
		Context context = game.getApplicationContext();
		String userkey = Preferences.getUserKey(context, Preferences.getCachedUser(context).getStringUserId());

		// In the background (network monitoring pauses 5 s after the stop), the same player logs in
		// elsewhere, which ends the game's session on the server.
		GameRun.controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		AtomicReference<String> elsewhere = new AtomicReference<>();
		SessionManager.createByUserkey(GarbevanController.getInstance().getConfig(), userkey, new SessionManager.SessionCreationListener() {
			@Override
			public void onSuccess(Session session) {
				elsewhere.set(session.getSessionID());
			}

			@Override
			public void onFailure(Throwable error) {
				elsewhere.set(error.toString());
			}
		});
		GameRun.waitFor(() -> elsewhere.get() != null);

		// Back in front: session/verify answers invalid_session, and the game logs in again.
		GameRun.controller.restart().resume();
		GameRun.waitFor(() -> game.isLoggedIn() && !first.equals(Garbevan.getSessionId()) && !elsewhere.get().equals(Garbevan.getSessionId()));
		assertEquals("player1", game.getUsername());
		assertEquals(userkey, Garbevan.getCurrentUser().getUserkey());
		// The back channel, restarted for the new session, observes it.
		GameRun.waitFor(() -> GameRun.server.observed(Garbevan.getSessionId()));

		// Unreachable, session/verify is retried every 15 s; the game is left during that wait and,
		// back once the server answers again, has its session verified. (First the verification the
		// back channel's reconnect asks for ends.)
		long settled = System.currentTimeMillis() + 2000;
		GameRun.waitFor(() -> System.currentTimeMillis() > settled && game.isLoggedIn());
		InternalSettings.mEndpointBase = "http://" + GameRun.HOST + ":1/api";
		GameRun.controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		ShadowLog.clear();
		GameRun.controller.restart().resume();
		GameRun.controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		GameRun.waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Stop verify thread.")), 40);
		InternalSettings.mEndpointBase = "http://" + GameRun.HOST + ":8080/api";
		GameRun.controller.restart().resume();
		GameRun.waitFor(game::isLoggedIn);
	}
}
