package com.lannetro.lightbike2;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.api.networklmpl.udp.UDPController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Two players meet through the stand-in server: this game creates a room on its dashboard, a second
 * game on a stand-in device (its own JVM: the SDK keeps its state in statics) finds and joins it,
 * both play, this one finishes the match and both end it.
 */
@RunWith(RobolectricTestRunner.class)
public class InternetMatchTest {
	@Test
	public void twoPlayersMeetPlayAndFinish() throws Exception {
		LightBike2Activity game = GameRun.start();
		OtherDevice other = new OtherDevice();
		try {
			WebView page = openInternetMatch(game, "room/create?name=Room1&max_members=2&is_public=true&lobby_id=1");
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "garbevan://room/join?room_id=1");

			other.openInternetMatch();
			other.println("follow garbevan://room/find?lobby_id=1&callback=found");
			assertTrue(other.ask("wait 2000").startsWith("script found({\"rooms\":[{\"id\":\"1\",\"name\":\"Room1\""));
			other.println("follow garbevan://room/show?room=1");
			other.println("wait 2000");
			other.println("follow garbevan://room/join?room_id=1");
			GameRun.waitFor(() -> other.ask("call isGameStarted").equals("= true"), 90);
			GameRun.waitFor(game::isGameStarted, 30);
			assertTrue(game.isInternetMatch());
			assertEquals(2, game.getMemberCount());
			assertTrue(game.isOwner());
			assertEquals(0, game.getPeerIndex());
			assertEquals("= 1", other.ask("call getPeerIndex"));

			game.sendData(new byte[] { 1, 2 });
			game.sendDataReliably(new byte[] { 3 });
			game.sendDataReliably(new byte[] { 4 });
			other.ask("call sendData 0506");
			other.ask("call sendDataReliably 07");
			other.ask("call sendDataReliably 08");
			List<String> received = new ArrayList<>();
			GameRun.waitFor(() -> {
				byte[] data = game.receiveData();
				if (data.length > 0 && data.length != 9) received.add(hex(data));
				return received.size() == 3;
			}, 30);
			assertEquals(Set.of("0506", "07", "08"), new HashSet<>(received));
			assertTrue(received.indexOf("07") < received.indexOf("08"));
			List<String> sent = new ArrayList<>();
			GameRun.waitFor(() -> {
				String data = other.ask("call receiveData");
				if (data.length() > 2 && !data.equals("= 5a0000000000000000")) sent.add(data);
				return sent.size() == 3;
			}, 30);
			assertEquals(Set.of("= 0102", "= 03", "= 04"), new HashSet<>(sent));
			assertTrue(sent.indexOf("= 03") < sent.indexOf("= 04"));

			// This player wins: 50 grade points to it, none to the other (the calculator's table for two).
			game.finishGame(1, 0, 0, 0);
			GameRun.waitFor(() -> gradePoint("") == 50, 30);
			assertEquals(0, gradePoint("&user=player2"));

			game.endGame();
			assertFalse(game.isGameSessionOpened());
			other.ask("call endGame");
			assertEquals("= false", other.ask("call isGameSessionOpened"));
		} finally {
			other.close();
		}
	}

	/** This game opens its dashboard, picks the internet match and sends a room request, which gives it a room. */
	static WebView openInternetMatch(LightBike2Activity game, String request) throws InterruptedException {
		// A player opens the dashboard seconds after login: the NAT check, retried a second after login, has by then
		// learnt this device's address, without which room/create answers an error.
		GameRun.waitFor(() -> UDPController.getSelfPeer() != null, 30);
		game.launchDashboard();
		Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
		Activity dashboard = Robolectric.buildActivity(LightBike2DashboardActivity.class, intent).setup().get();
		WebView page = dashboard.findViewById(com.garbevan.R.id.WebView);
		for (String url : new String[] { "match/set_type?type=internet", request }) {
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "garbevan://" + url);
		}
		GameRun.waitFor(() -> GarbevanController.getInstance().getCurrentRoom() != null, 30);
		return page;
	}

	private static int gradePoint(String user) {
		try (java.io.InputStream in = new URL("http://" + GameRun.HOST + ":8080/api/user/show?session=" + Garbevan.getSessionId() + user).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), UTF_8)).getJSONObject("user").getJSONObject("enrollment")
					.getJSONObject("grade_status").getInt("grade_point");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
