package com.lannetro.lightbike2;

import android.app.Activity;
import android.webkit.WebView;

import com.garbevan.GarbevanController;
import com.garbevan.api.networklmpl.udp.UDPController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A quick match: this game finds no room and makes one, a second game's quick match joins it; when
 * that player quits, this game hears of it as a NotifyDisconnect packet.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickMatchTest {
	@Test
	public void theOwnerHearsOfAPlayerWhoQuits() throws Exception {
		LightBike2Activity game = GameRun.start();
		OtherDevice other = new OtherDevice();
		try {
			GameRun.waitFor(() -> UDPController.getSelfPeer() != null, 30);
			game.launchDashboard();
			Activity dashboard = Robolectric.buildActivity(LightBike2DashboardActivity.class,
					shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
			WebView page = dashboard.findViewById(com.garbevan.R.id.WebView);
			for (String url : new String[] { "match/set_type?type=internet", "room/quick_match?lobby_id=2" }) {
				shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "garbevan://" + url);
			}
			GameRun.waitFor(() -> GarbevanController.getInstance().getCurrentRoom() != null, 30);

			GameRun.waitFor(() -> other.ask("call isLoggedIn").equals("= true"), 240);
			other.ask("call launchDashboard");
			other.println("wait 3000");
			other.println("follow garbevan://match/set_type?type=internet");
			other.println("follow garbevan://room/quick_match?lobby_id=2");
			GameRun.waitFor(() -> other.ask("call isGameStarted").equals("= true"), 90);
			GameRun.waitFor(game::isGameStarted, 30);
			assertEquals(2, game.getMemberCount());
		} finally {
			other.close();
		}
		GameRun.waitFor(() -> {
			byte[] data = game.receiveData();
			return data.length == 9 && data[0] == PacketType.NotifyDisconnect.getValue() && data[1] == 1;
		}, 30);
		assertEquals(1, game.getMemberCount());
	}
}
