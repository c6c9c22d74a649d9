package com.lannetro.lightbike2;

import android.content.Context;
import android.os.Looper;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.Session;
import com.garbevan.api.manager.SessionManager;
import com.garbevan.api.util.Preferences;
import com.garbevan.ui.parts.SplashDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
	}
}
