package com.lannetro.lightbike2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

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
			InternetMatchTest.openInternetMatch(game, "room/quick_match?lobby_id=2");
			other.openInternetMatch();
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
