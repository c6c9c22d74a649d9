/*
 * Checks local matches over a simulated Bluetooth radio, with the dashboard WebView driven by URL
 * requests sent to its client. The game first hosts a two-player room: one peer joins it and a
 * third peer is refused. It then joins a room that another peer hosts and sees that peer dropped
 * once it stops answering. The page field holds the WebView of the dashboard last opened by open,
 * and request uses it, so open must run before request.
 */
package com.lannetro.lightbike2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.api.networklmpl.bluetooth.PacketType;
import com.garbevan.api.networklmpl.nearby.NearbyManager;

import device.BluetoothPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothPeer.Radio.class)
public class NearbyMatchTest {
	private WebView page;

	@Test
	public void hostsAndJoinsOverTheStandInRadio() throws Exception {
		BluetoothPeer.radioOn("02:00:00:00:00:01");
		LightBike2Activity game = GameRun.start();
		// Nearby matches are enabled after login. The loop that follows drains any data already
		// queued, so that exchange later reads only match data.
		GarbevanController.getInstance().getConfig().setNearbyMatchEnabled(true);
		while (game.receiveData().length > 0);

		// Host a room of two; a nearby phone joins it and the game starts.
		open(game);
		request("garbevan://match/set_type?type=local&callback=cb");
		request("garbevan://room/create?name=Room1&max_members=2&lobby_id=1&callback=cb");
		// The created room is reported back by loading the page with a URL that names it.
		GameRun.waitFor(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).contains("Room1"));
		// The dialog shown after creating the room is confirmed. Only after that is the radio's
		// open server socket awaited.
		pressOk();
		GameRun.waitFor(() -> BluetoothPeer.Radio.open != null);
		BluetoothPeer joiner = new BluetoothPeer("02:00:00:00:00:02", "peer2");
		joiner.join();
		GameRun.waitFor(game::isGameStarted);
		exchange(game, joiner);
		try {
			// The room already holds two players, so a third peer's join must fail with an
			// IOException.
			new BluetoothPeer("02:00:00:00:00:03", "peer3").join();
			fail("a full room took a third player");
		} catch (java.io.IOException refused) {
		}
		game.endGame(); // the host leaves
		GameRun.waitFor(() -> joiner.received.contains(PacketType.TYPE_HOST_LEAVE));

		// Join a nearby phone's room; the game starts, then the host falls silent.
		open(game);
		request("garbevan://room/find?lobby_id=1&on_rooms_update=rooms&callback=cb");
		BluetoothPeer host = new BluetoothPeer("02:00:00:00:00:04", "peer4");
		host.host("PeerRoom", NearbyManager.myUUID);
		GameRun.waitFor(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).contains("PeerRoom"));
		request("garbevan://room/join?room_id=PeerRoom&callback=cb");
		pressOk();
		GameRun.waitFor(game::isGameStarted);
		exchange(game, host);
		host.fallSilent();
		byte[][] got = new byte[1][];
		GameRun.waitFor(() -> (got[0] = game.receiveData()).length > 0);
		assertEquals(8, got[0][0]); // the game's NotifyDisconnect
		assertEquals(1, game.getMemberCount()); // the silent host is out of the room
		assertTrue(host.received.contains(PacketType.TYPE_HEARTBEAT));
	}

	private void exchange(LightBike2Activity game, BluetoothPeer peer) throws Exception {
		// The peer must have received exactly these four bytes, and the game must read the same
		// bytes back.
		byte[] data = { 6, 1, 2, 3 };
		game.sendData(data);
		byte[][] got = new byte[1][];
		GameRun.waitFor(() -> (got[0] = game.receiveData()).length > 0);
		assertArrayEquals(data, peer.data);
		assertArrayEquals(data, got[0]);
		assertEquals(2, game.getMemberCount());
	}

	private void open(LightBike2Activity game) {
		// Opens the dashboard on lobby 1 for local matches and builds the activity from the intent
		// the game started.
		assertTrue(Garbevan.launchDashboardWithLobbyOfMatchView(game, 1, Garbevan.MatchType.Local));
		Intent intent = shadowOf(game).getNextStartedActivity();
		Activity dashboard = Robolectric.buildActivity(LightBike2DashboardActivity.class, intent).setup().get();
		page = dashboard.findViewById(com.garbevan.R.id.WebView);
	}

	private void request(String url) {
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
	}

	/**
	 * Waits for a dialog to be showing, then clicks its positive button.
	 */
	private static void pressOk() throws Exception {
		GameRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(com.garbevan.R.id.PositiveButton).performClick();
	}
}
