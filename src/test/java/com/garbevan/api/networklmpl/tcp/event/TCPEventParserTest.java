/*
 * Drives TCPEventParser with JSON messages built by message() and records each listener callback
 * through a dynamic proxy that appends "name[args]" to calls. The tests check which topics reach a
 * callback and that an error status adds none. They check how a match_start trims and numbers the
 * room's peers, and how join, leave and match_finish events behave with no self peer. The last
 * test checks that SocketManager spaces out queued lines and that stop() ends in a plain
 * disconnect.
 */
package com.garbevan.api.networklmpl.tcp.event;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.garbevan.Config;
import com.garbevan.GarbevanController;
import com.garbevan.InternetMatchPeer;
import com.garbevan.InternetMatchRoom;
import com.garbevan.User;
import com.garbevan.api.match.internet.InternetMatchManager;
import com.garbevan.api.networklmpl.tcp.lib.SocketManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TCPEventParserTest {
	/**
	 * Filled by the proxy in call order; JUnit builds a new test object for each test, so every
	 * test starts with an empty list.
	 */
	private final List<String> calls = new ArrayList<>();
	/**
	 * Every listener method is answered the same way: it is recorded as its name, plus the
	 * argument array when there is one, and returns null.
	 */
	private final TCPEventParser parser = new TCPEventParser((TCPEventParser.TCPEventParserListener) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] { TCPEventParser.TCPEventParserListener.class },
			(proxy, method, args) -> {
				calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
				return null;
			}));

	/**
	 * Arguments come in topic/data pairs, the data being raw JSON; for example message("ok", "/a",
	 * "{}") gives {"status":"ok","events":[{"topic":"/a","data":{}}]}.
	 */
	private static String message(String status, String... topicsAndData) {
		StringBuilder events = new StringBuilder();
		for (int i = 0; i < topicsAndData.length; i += 2) {
			events.append(i == 0 ? "" : ",").append("{\"topic\":\"").append(topicsAndData[i]).append("\",\"data\":").append(topicsAndData[i + 1]).append("}");
		}
		return "{\"status\":\"" + status + "\",\"events\":[" + events + "]}";
	}

	@Test
	public void topicsNameTheirHandlers() {
		// Of these five events only the two session deletes give callbacks, each carrying the id
		// taken from its topic; the room topics give none.
		parser.parseTCPEvent(message("ok", "/session/abc/delete", "{}", "/room/1/remove", "{}", "/room/1/say", "{}", "/room/1", "{}",
				"/session/def/delete", "{}"));
		assertEquals(List.of("onSessionDelete[abc]", "onSessionDelete[def]"), calls);
		// With status "error" the same delete adds no call, so the count stays at 2.
		parser.parseTCPEvent(message("error", "/session/abc/delete", "{}"));
		assertEquals(2, calls.size());
	}

	@Test
	public void matchStartKeepsTheMatchsPlayersAndNumbersTheMembers() throws Exception {
		// The room has memberships for users 1 and 2 and gets three peers, users 1 to 3; the match
		// names only users 1 and 2.
		InternetMatchRoom room = new InternetMatchRoom(new JSONObject("{\"id\":\"1\",\"memberships\":["
				+ "{\"id\":\"s1\",\"ip\":\"127.0.0.1\",\"user\":{\"id\":1}},{\"id\":\"s2\",\"ip\":\"127.0.0.1\",\"user\":{\"id\":2}}]}"));
		for (int id = 1; id <= 3; id++) {
			room.addPeers(InetAddress.getLoopbackAddress(), id, new InternetMatchPeer().setUser(new User(new JSONObject("{\"id\":" + id + "}"))));
		}
		InternetMatchManager.getInstance().setInternetMatchRoom(room);
		parser.parseTCPEvent(message("ok", "/room/1/match_start", "{\"match\":{\"id\":5,\"room_id\":\"1\",\"users\":[{\"id\":1},{\"id\":2}]}}"));
		// One notification, the peer for user 3 is dropped, and member index 1 is numbered 1.
		assertEquals(List.of("onReceivedMatchStartPacket"), calls);
		assertEquals(2, room.getPeers().size());
		assertEquals(1, room.getRoomMembers().get(1).getJoinedNumber());
	}

	@Test
	public void unpairedMembersJoinAndLeaveAndAMatchFinishIsReadFromItsOwnEvent() throws Exception {
		// The controller and a current user (id 1, "one") are set up first; this room has no
		// memberships at all.
		GarbevanController.start(RuntimeEnvironment.getApplication(), new Config("key", "secret", "title", null, 2, 4, 500));
		GarbevanController.getInstance().setCurrentUser(new User(new JSONObject("{\"id\":1,\"username\":\"one\"}")));
		InternetMatchManager.getInstance().setInternetMatchRoom(new InternetMatchRoom(new JSONObject("{\"id\":\"1\"}")));
		// No self peer yet, and the member is in no pairing.
		String member = "{\"membership\":{\"id\":\"s2\",\"user\":{\"id\":2,\"username\":\"two\"}}}";
		parser.parseTCPEvent(message("ok", "/room/1/join", member, "/room/1/leave", member));
		parser.parseTCPEvent(message("ok", "/room/1/say", "{}", "/room/1/match_finish", "{\"match\":{\"users\":[{\"username\":\"one\"}]}}"));
		// Join and leave give two calls, the second being onUpdateJoinedUsers; say gives none;
		// match_finish gives the third, with arguments false, 0 and 0.
		assertEquals(3, calls.size());
		assertEquals("onUpdateJoinedUsers", calls.get(1));
		assertEquals("onMatchFinish[false, 0, 0]", calls.get(2));
	}

	@Test
	public void theBackChannelsSocketSpacesItsLinesAndItsStopIsNoError() throws Exception {
		List<String> events = new CopyOnWriteArrayList<>();
		HandlerThread thread = new HandlerThread("socket");
		thread.start();
		Handler handler = new Handler(thread.getLooper());
		SocketManager socket = new SocketManager() {
			protected void onConnect() {
				events.add("connect");
			}

			protected void onRecvLine(String line) {
				events.add(line);
			}

			protected void onError(Throwable e) {
				events.add("error " + e);
			}

			protected void onDisconnect(String reason) {
				events.add("disconnect " + reason);
			}
		};
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // a phone up for a while
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Both lines are queued before start, so they wait for the connection and are then
			// sent in order.
			socket.sendLine(false, "one");
			socket.sendLine(false, "two");
			socket.start(handler, "reader", server.getInetAddress().getHostAddress(), server.getLocalPort());
			InputStream in = server.accept().getInputStream();
			// A line sent holds the next back for 1000 ms and 1000/45 ms a byte: "two" follows "one" by 1066 ms.
			run(600);
			// At 600 ms only the first line has arrived, 3 characters plus one terminator byte; by
			// 2000 ms both lines have, 8 bytes.
			assertEquals(4, in.available());
			run(1400);
			assertEquals(8, in.available());
			// stop runs on the socket's handler thread; the loop then waits up to 500 × 10 ms = 5
			// s for the disconnect callback.
			handler.post(() -> socket.stop("bye"));
			for (int i = 0; i < 500 && !events.contains("disconnect bye"); i++) Thread.sleep(10);
			// No line comes back from the server and stopping adds no onError, so only these two
			// events are recorded.
			assertEquals(List.of("connect", "disconnect bye"), events);
		}
	}

	/**
	 * Sleeps in real 10 ms steps and advances the main looper's clock 10 ms each time, so socket
	 * threads and scheduled main-thread work move together; millis is rounded up to a multiple of
	 * 10.
	 */
	private static void run(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 10) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}
}
