package com.lannetro.lightbike2;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageButton;

import com.garbevan.R;
import com.garbevan.Splash;
import com.garbevan.SplashActivity;
import com.garbevan.api.util.Preferences;
import com.garbevan.ui.parts.SplashDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	@Test
	public void splashesShowAfterLoginAndThroughTheirAlarm() throws Exception {
		warmUp();
		GameRun.start();
		Application app = RuntimeEnvironment.getApplication();
		// The splash the server lists shows with its image; a tap pings "visited" and opens the link.
		Dialog splash = shownSplash(null);
		assertNotNull(((ImageButton) splash.findViewById(R.id.splash_imageButton)).getDrawable());
		splash.findViewById(R.id.splash_imageButton).performClick();
		assertFalse(splash.isShowing());
		GameRun.waitFor(() -> GameRun.server.reported().contains("splash/ping 1 visited"));
		assertEquals("market://search?q=pname:com.lannetro.lightbike2", shadowOf(app).getNextStartedActivity().getDataString());
		assertEquals(1, Preferences.getAllSplashes(app).get(0).getDisplayCount());

		// The submarine splash: its alarm posts a notification, which opens SplashActivity with it.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		GameRun.waitFor(() -> notifications.getNotification(2) != null);
		notifications.getNotification(2).contentIntent.send();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(2, open.getIntExtra("splash_id", -1));
		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, open).setup().get();
		Dialog submarine = shownSplash(splash);
		submarine.findViewById(R.id.splash_dissmissButton).performClick();
		assertFalse(submarine.isShowing());
		assertTrue(activity.isFinishing());

		// A splash whose image can't be downloaded closes its screen instead of loading on.
		Preferences.updateSplashesCache(app, Arrays.asList(new Splash(new JSONObject().put("id", 3).put("image_url", "http://" + GameRun.HOST + ":1/splash.png"))));
		SplashActivity failed = Robolectric.buildActivity(SplashActivity.class, new Intent().putExtra("splash_id", 3)).setup().get();
		GameRun.waitFor(failed::isFinishing);
	}

	/**
	 * Under Robolectric the first activity and the first HTTP request take seconds that a phone
	 * doesn't spend, out of the 10 s after start in which a splash may show: both come first.
	 */
	private static void warmUp() throws Exception {
		GameRun.server = GameServer.start(GameRun.HOST, 8080);
		Robolectric.buildActivity(Activity.class).setup();
		new SyncHttpClient().get("http://" + GameRun.HOST + ":8080/api/", new AsyncHttpResponseHandler());
	}

	private static Dialog shownSplash(Dialog other) throws InterruptedException {
		GameRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SplashDialog && ShadowDialog.getLatestDialog() != other
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}
}
