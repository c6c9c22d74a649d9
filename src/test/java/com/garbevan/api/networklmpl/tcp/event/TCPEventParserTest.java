package com.garbevan.api.networklmpl.tcp.event;

import com.garbevan.Config;
import com.garbevan.GarbevanController;
import com.garbevan.InternetMatchPeer;
import com.garbevan.InternetMatchRoom;
import com.garbevan.User;
import com.garbevan.api.match.internet.InternetMatchManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TCPEventParserTest {
	private final List<String> calls = new ArrayList<>();
	private final TCPEventParser parser = new TCPEventParser((TCPEventParser.TCPEventParserListener) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] { TCPEventParser.TCPEventParserListener.class },
			(proxy, method, args) -> {
				calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
				return null;
			}));

	private static String message(String status, String... topicsAndData) {
		StringBuilder events = new StringBuilder();
		for (int i = 0; i < topicsAndData.length; i += 2) {
			events.append(i == 0 ? "" : ",").append("{\"topic\":\"").append(topicsAndData[i]).append("\",\"data\":").append(topicsAndData[i + 1]).append("}");
		}
		return "{\"status\":\"" + status + "\",\"events\":[" + events + "]}";
	}

	@Test
	public void topicsNameTheirHandlers() {
		parser.parseTCPEvent(message("ok", "/session/abc/delete", "{}", "/room/1/remove", "{}", "/room/1/say", "{}", "/room/1", "{}",
				"/session/def/delete", "{}"));
		assertEquals(List.of("onSessionDelete[abc]", "onSessionDelete[def]"), calls);
		parser.parseTCPEvent(message("error", "/session/abc/delete", "{}"));
		assertEquals(2, calls.size());
	}

	@Test
	public void matchStartKeepsTheMatchsPlayersAndNumbersTheMembers() throws Exception {
		InternetMatchRoom room = new InternetMatchRoom(new JSONObject("{\"id\":\"1\",\"memberships\":["
				+ "{\"id\":\"s1\",\"ip\":\"127.0.0.1\",\"user\":{\"id\":1}},{\"id\":\"s2\",\"ip\":\"127.0.0.1\",\"user\":{\"id\":2}}]}"));
		for (int id = 1; id <= 3; id++) {
			room.addPeers(InetAddress.getLoopbackAddress(), id, new InternetMatchPeer().setUser(new User(new JSONObject("{\"id\":" + id + "}"))));
		}
		InternetMatchManager.getInstance().setInternetMatchRoom(room);
		parser.parseTCPEvent(message("ok", "/room/1/match_start", "{\"match\":{\"id\":5,\"room_id\":\"1\",\"users\":[{\"id\":1},{\"id\":2}]}}"));
		assertEquals(List.of("onReceivedMatchStartPacket"), calls);
		assertEquals(2, room.getPeers().size());
		assertEquals(1, room.getRoomMembers().get(1).getJoinedNumber());
	}

	@Test
	public void unpairedMembersJoinAndLeaveAndAMatchFinishIsReadFromItsOwnEvent() throws Exception {
		GarbevanController.start(RuntimeEnvironment.getApplication(), new Config("key", "secret", "title", null, 2, 4, 500));
		GarbevanController.getInstance().setCurrentUser(new User(new JSONObject("{\"id\":1,\"username\":\"one\"}")));
		InternetMatchManager.getInstance().setInternetMatchRoom(new InternetMatchRoom(new JSONObject("{\"id\":\"1\"}")));
		// No self peer yet, and the member is in no pairing.
		String member = "{\"membership\":{\"id\":\"s2\",\"user\":{\"id\":2,\"username\":\"two\"}}}";
		parser.parseTCPEvent(message("ok", "/room/1/join", member, "/room/1/leave", member));
		parser.parseTCPEvent(message("ok", "/room/1/say", "{}", "/room/1/match_finish", "{\"match\":{\"users\":[{\"username\":\"one\"}]}}"));
		assertEquals(3, calls.size());
		assertEquals("onUpdateJoinedUsers", calls.get(1));
		assertEquals("onMatchFinish[false, 0, 0]", calls.get(2));
	}
}
