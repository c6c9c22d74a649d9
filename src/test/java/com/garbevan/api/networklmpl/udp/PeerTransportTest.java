/*
 * Checks the UDP peer layer through Wire, a UDPConnection that unpacks every outgoing datagram
 * into P2PPackets and counts them by flag and sequence. Helpers build datagrams, reliable data
 * packets, acks, sync packets and plain-text server packets. run() advances real time and the main
 * looper together so that acks, resends and timers fire. The tests cover framing, the reliable
 * connector's ordering and resends, the sync handshake through InternetMatchManager, NATChecker on
 * unexpected server messages, pairing failures in UDPController, and UDPConnectionService passing
 * server packets to a listener registered late.
 */
package com.garbevan.api.networklmpl.udp;

import android.os.Looper;

import com.garbevan.Config;
import com.garbevan.GarbevanController;
import com.garbevan.InternalSettings;
import com.garbevan.InternetMatchPeer;
import com.garbevan.InternetMatchRoom;
import com.garbevan.Peer;
import com.garbevan.User;
import com.garbevan.api.match.PairingListener;
import com.garbevan.api.match.internet.InternetMatchManager;
import com.garbevan.api.networklmpl.udp.lib.UDPPacket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The peer-to-peer wire rules: P2PPacket framing, the reliable connector, the match sync's member check. */
@RunWith(RobolectricTestRunner.class)
public class PeerTransportTest {
	/** Records every datagram sent, as the P2PPackets it holds. */
	static class Wire implements UDPConnection {
		/**
		 * A thread-safe list, because packets can be recorded while the test thread counts them.
		 */
		final List<P2PPacket> sent = new CopyOnWriteArrayList<>();

		public void sendUDPPacket(UDPPacket packet) {
			List<P2PPacket> packets = new ArrayList<>();
			// Splits each datagram into its packets and keeps them all, so counts are per packet,
			// not per datagram.
			P2PPacket.blockUnpack(packet.data, packet.length, packets);
			sent.addAll(packets);
		}

		public void sendMessageToServer(String message) {
		}

		public int getLocalPort() {
			return 0;
		}

		public String getLocalIPv4() {
			return null;
		}

		int count(int type) {
			int n = 0;
			// getFlag(theFlag, 0) picks out the part of the flag that is compared with dataAck or
			// dataData.
			for (P2PPacket p : sent) n += P2PPacket.getFlag(p.theFlag, 0) == type ? 1 : 0;
			return n;
		}

		int count(int type, int sequence) {
			int n = 0;
			for (P2PPacket p : sent) n += P2PPacket.getFlag(p.theFlag, 0) == type && p.sequence == sequence ? 1 : 0;
			return n;
		}
	}

	/**
	 * Packs the packets back to back into the UDPPacket's own buffer as if they came from loopback
	 * port 7002; the buffer position after packing is the datagram length.
	 */
	private static UDPPacket datagram(P2PPacket... packets) {
		UDPPacket udp = new UDPPacket();
		udp.ipv4 = InetAddress.getLoopbackAddress();
		udp.port = 7002;
		ByteBuffer buffer = ByteBuffer.wrap(udp.data);
		for (P2PPacket p : packets) p.pack(buffer);
		udp.length = buffer.position();
		return udp;
	}

	/**
	 * A reliable data packet whose sequence is overwritten, so that tests can deliver packets out
	 * of order or twice.
	 */
	private static P2PPacket data(int sequence, byte... bytes) {
		P2PPacket p = UDPPacketUtil.CreateReliableDataPacket(bytes, null, 0);
		p.sequence = sequence;
		return p;
	}

	/**
	 * A bare acknowledgement with the reliable and dataAck flags set and the sequence it
	 * acknowledges, but no payload.
	 */
	private static P2PPacket ack(int sequence) {
		P2PPacket ack = new P2PPacket();
		ack.sequence = sequence;
		ack.theFlag = P2PPacket.reliable | P2PPacket.dataAck;
		return ack;
	}

	private static void run(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 10) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	@Test
	public void framingPacksSeveralPacketsIntoOneDatagram() throws Exception {
		UDPPacket one = UDPPacketUtil.CreateUnreliableDataPacket(new byte[] { 1, 2, 3 }, null, 0);
		// Three payload bytes give 15 bytes, so one unreliable packet on its own carries 12 bytes
		// of framing.
		assertEquals(15, one.length);
		assertFalse(P2PPacket.isBlock(one.data, one.length));
		P2PPacket read = P2PPacket.unpack(one.data, one.length);
		assertEquals(P2PPacket.unreliable | P2PPacket.commandUser | P2PPacket.methodUser | P2PPacket.dataData, read.theFlag);
		assertArrayEquals(new byte[] { 1, 2, 3 }, read.getTrimmedData());

		UDPPacket two = datagram(data(7, (byte) 9), data(8, (byte) 8, (byte) 8));
		// Two packed packets make a block, whereas the single packet above is not one.
		assertTrue(P2PPacket.isBlock(two.data, two.length));
		List<P2PPacket> packets = new ArrayList<>();
		P2PPacket.blockUnpack(two.data, two.length, packets);
		assertEquals(2, packets.size());
		assertEquals(8, packets.get(1).sequence);
		assertArrayEquals(new byte[] { 8, 8 }, packets.get(1).getTrimmedData());
		// A cut-off second packet is dropped; the first is kept.
		P2PPacket.blockUnpack(two.data, two.length - 1, packets);
		// The list held two packets before this call and ends with one, so blockUnpack replaces
		// what was in its output list.
		assertEquals(1, packets.size());
	}

	@Test
	public void reliableConnectorAcksEachPacketAndDeliversInOrder() throws Exception {
		InternetMatchPeer peer = new InternetMatchPeer();
		ReliableConnector connector = peer.getReliableConnector();
		Wire wire = new Wire();
		List<Integer> delivered = new ArrayList<>();
		connector.setListener(new ReliableConnectorListener() {
			public void onReceiveData(InternetMatchPeer from, P2PPacket p) {
				delivered.add((int) p.getTrimmedData()[0]);
			}

			public void onDisconnect(InternetMatchPeer from) {
			}

			public void onConnectionFaild(InternetMatchPeer from) {
			}
		});
		connector.startLoop(wire);
		// Sequence 1 comes before 0, so it is held back and nothing is delivered yet.
		connector.recv(1, data(1, (byte) 11), peer);
		assertTrue(delivered.isEmpty());
		connector.recv(1, data(0, (byte) 10), peer);
		// Sequence 0 comes a second time; it is acknowledged again but delivered only once.
		connector.recv(1, data(0, (byte) 10), peer);
		connector.recv(1, data(2, (byte) 12), peer);
		run(100);
		assertEquals(List.of(10, 11, 12), delivered);
		// Four packets received (1, 0, 0, 2) give four acks, one per packet including the
		// duplicate.
		assertEquals(4, wire.count(P2PPacket.dataAck));
	}

	@Test
	public void reliableConnectorResendsUntilAcked() throws Exception {
		InternetMatchPeer peer = new InternetMatchPeer();
		ReliableConnector connector = peer.getReliableConnector();
		Wire wire = new Wire();
		connector.startLoop(wire);
		connector.send(UDPPacketUtil.CreateReliableDataPacket(new byte[] { 5 }, null, 0));
		connector.send(UDPPacketUtil.CreateReliableDataPacket(new byte[] { 6 }, null, 0));
		run(100);
		// The two sends get sequences 0 and 1 and go out once each before any timeout.
		assertEquals(2, wire.count(P2PPacket.dataData));
		// Only sequence 0 is acknowledged.
		connector.recv(2, ack(0), peer);
		run(200);
		// The first timeout (200 ms) resends once; the next resend waits for its own timeout.
		assertEquals(2, wire.count(P2PPacket.dataData, 1));
		run(500);
		// Only the unacknowledged second packet comes again, until it is acknowledged too.
		assertEquals(1, wire.count(P2PPacket.dataData, 0));
		assertTrue(wire.count(P2PPacket.dataData, 1) > 1);
		connector.recv(2, ack(1), peer);
		run(100);
		int sent = wire.sent.size();
		// Once sequence 1 is acknowledged, nothing more is sent during the next second.
		run(1000);
		assertEquals(sent, wire.sent.size());
	}

	@Test
	public void syncAnswersAnAckOnlyWhenTheMemberListsMatch() throws Exception {
		GarbevanController.start(RuntimeEnvironment.getApplication(), new Config("key", "secret", "title", null, 2, 4, 500));
		InternetMatchPeer self = peer(1, 7001), other = peer(2, 7002);
		// self is user 1 on port 7001 and other is user 2 on 7002; sync() sends from port 7002, so
		// both ACKs come from other.
		UDPController.setSelfPeer(self);
		InternetMatchRoom room = new InternetMatchRoom(new JSONObject("{\"id\":\"1\"}"));
		room.addPeers(self.getAddress(), 7001, self);
		room.addPeers(other.getAddress(), 7002, other);
		InternetMatchManager match = InternetMatchManager.getInstance();
		Wire wire = new Wire();
		match.setInternetMatchRoom(room);
		// The manager gets the Wire before the sync starts, so all its replies are recorded.
		match.onAvailable(wire);
		match.startSynchronizationProcess();
		// The members in another order, then in this room's order.
		match.onReceiveFromPeer(sync(0, "GarbevanSynchronousPacket:2:1"), wire);
		match.onReceiveFromPeer(sync(1, "GarbevanSynchronousPacket:1:2"), wire);
		run(200);
		// Both ACKs are acknowledged; one RESPONSE (sequence 0, perhaps resent) answers the second.
		assertEquals(2, wire.count(P2PPacket.dataAck));
		assertEquals(wire.count(P2PPacket.dataData), wire.count(P2PPacket.dataData, 0));
		SyncData response = new SyncData();
		// The third packet sent is read as the sync reply; it must be a RESPONSE that echoes this
		// room's member order, user 1 then user 2.
		P2PPacket sent = wire.sent.get(2);
		response.unpack(sent.getData(), sent.getLength());
		assertEquals(SyncData.SyncState.RESPONSE, response.state);
		assertEquals("GarbevanSynchronousPacket:1:2", response.members);
	}

	@Test
	public void syncOwnerSendsDoneOnceEveryMemberAnswered() throws Exception {
		GarbevanController.start(RuntimeEnvironment.getApplication(), new Config("key", "secret", "title", null, 2, 4, 500));
		InternetMatchPeer self = peer(1, 7001), second = peer(2, 7002), third = peer(3, 7003);
		UDPController.setSelfPeer(self);
		InternetMatchRoom room = new InternetMatchRoom(new JSONObject("{\"id\":\"1\"}"));
		// As owner, self waits for a RESPONSE from each other member before it sends DONE.
		room.setOwner(true);
		room.addPeers(self.getAddress(), 7001, self);
		room.addPeers(second.getAddress(), 7002, second);
		room.addPeers(third.getAddress(), 7003, third);
		InternetMatchManager match = InternetMatchManager.getInstance();
		Wire wire = new Wire();
		match.setInternetMatchRoom(room);
		match.onAvailable(wire);
		match.startSynchronizationProcess();
		// The second member answers the owner's ACK and the third member's ACK; the third has not answered yet.
		match.onReceiveFromPeer(sync(0, SyncData.SyncState.RESPONSE, "", 7002), wire);
		match.onReceiveFromPeer(sync(1, SyncData.SyncState.RESPONSE, "", 7002), wire);
		run(200);
		// Port 7003 has not answered yet, so no DONE has gone out.
		assertEquals(0, dones(wire));
		match.onReceiveFromPeer(sync(0, SyncData.SyncState.RESPONSE, "", 7003), wire);
		run(200);
		assertTrue(dones(wire) > 0);
	}

	/**
	 * Only data packets are parsed as SyncData and counted if their state is DONE; a resent DONE
	 * counts again, so callers check for more than zero.
	 */
	private static int dones(Wire wire) {
		int n = 0;
		for (P2PPacket p : wire.sent) {
			SyncData sync = new SyncData();
			if (P2PPacket.getFlag(p.theFlag, 0) == P2PPacket.dataData) sync.unpack(p.getData(), p.getLength());
			n += sync.state == SyncData.SyncState.DONE ? 1 : 0;
		}
		return n;
	}

	@Test
	public void natCheckerLeavesServerPacketsItCannotAnswer() throws Exception {
		NATChecker checker = new NATChecker();
		// A message for another listener (no "do"), then a symmetric check before any ack: neither throws.
		checker.onReceiveFromServer(text("{\"status\":\"ok\",\"for\":\"pair.delete\"}"), null);
		checker.onReceiveFromServer(text("{\"status\":\"ok\",\"do\":\"stun.symmetric\"}"), null);
	}

	@Test
	public void pairingFailsOnceForEachRunAndForAPeerThatNeverAnswers() throws Exception {
		GarbevanController.start(RuntimeEnvironment.getApplication(), new Config("key", "secret", "title", null, 2, 4, 500));
		// The current user is id 1 and the room's memberships pair session s1 with user 1 and s2
		// with user 2.
		GarbevanController.getInstance().setCurrentUser(new User(new JSONObject("{\"id\":1}")));
		InternetMatchManager.getInstance().setInternetMatchRoom(new InternetMatchRoom(new JSONObject("{\"id\":\"1\",\"memberships\":["
				+ "{\"id\":\"s1\",\"user\":{\"id\":1}},{\"id\":\"s2\",\"user\":{\"id\":2}}]}")));
		List<String> failures = new ArrayList<>();
		UDPController pairing = UDPController.getInstance();
		// The Wire gives pairing a connection whose messages to the server go nowhere, so every
		// answer comes from the test.
		pairing.onAvailable(new Wire());
		pairing.setRttThreshold(500);
		pairing.setPairingListener(new PairingListener() {
			public void onStartPairing() {
			}

			public void onSuccess(Peer peer) {
			}

			public void onFailure(String message) {
				failures.add(message);
			}
		});
		pairing.sendPairStartMessageToServer(null);
		// The server's pair.fail for s2 gives the first "Pairing failed.".
		pairing.onReceiveFromServer(text("{\"do\":\"pair.fail\",\"with\":\"s2\"}"), null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Starting again at t = 10 s begins a second run with its own timeout.
		pairing.sendPairStartMessageToServer(null);
		// The first run's timeout (at 15 s) is past its run; the second's (at 25 s) reports.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(List.of("Pairing failed."), failures);
		// At t = 25 s the second run's timeout adds the second failure.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(2, failures.size());
		// The opponent's endpoint never answers a punch request: no RTT, so no pairing.
		pairing.onReceiveFromServer(text("{\"do\":\"p2p.punch.start\",\"pair\":\"p1\",\"opponent\":{\"endpoint\":\"127.0.0.1:7009\",\"session\":\"s2\"}}"), null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		// Within 9 s the punch attempt ends with the speed message rather than a third "Pairing
		// failed.".
		assertEquals(List.of("Pairing failed.", "Pairing failed.", "Connection speed is too late."), failures);
	}

	@Test
	public void serverMessagesReachAListenerRegisteredAfterTheAddressLookup() throws Exception {
		InternalSettings.mPrimaryHost = System.getProperty("server", "127.0.0.2");
		UDPConnectionService service = UDPConnectionService.getInstance();
		for (int i = 0; i < 3000 && !service.isAvailable(); i++) run(10);
		List<String> heard = new CopyOnWriteArrayList<>();
		service.registerListener("test", new UDPConnectionServiceListener() {
			public void onAvailable(UDPConnection connection) {
			}

			public void onReceiveFromServer(UDPPacket packet, UDPConnection connection) {
				heard.add("server");
			}

			public void onReceiveFromPeer(UDPPacket packet, UDPConnection connection) {
			}

			public void onError(Exception e) {
			}
		});
		UDPPacket message = text("{\"status\":\"ok\"}");
		message.ipv4 = InetAddress.getByName(InternalSettings.mPrimaryHost);
		// The packet's address is the primary host, so the service treats it as a server message
		// and the listener registered after start-up hears it once.
		service.onReceive(message, service.socket);
		assertEquals(List.of("server"), heard);
	}

	private static InternetMatchPeer peer(int userId, int port) throws Exception {
		return new InternetMatchPeer().setUser(new User(new JSONObject("{\"id\":" + userId + "}")))
				.setAddress(InetAddress.getLoopbackAddress()).setUdpPort(port);
	}

	/**
	 * Wraps UTF-8 text in a UDPPacket from loopback port 6603, as a message from the server.
	 */
	private static UDPPacket text(String message) {
		byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
		return new UDPPacket(InetAddress.getLoopbackAddress(), 6603, bytes, 0, bytes.length, 64);
	}

	/**
	 * An ACK from port 7002 carrying the given member string.
	 */
	private static UDPPacket sync(int sequence, String members) {
		return sync(sequence, SyncData.SyncState.ACK, members, 7002);
	}

	/**
	 * Sets the sync state and members, gives the packet its sequence, frames it alone in a
	 * datagram and replaces the datagram's port with the sender's.
	 */
	private static UDPPacket sync(int sequence, SyncData.SyncState state, String members, int port) {
		SyncData sync = new SyncData();
		sync.state = state;
		sync.members = members;
		P2PPacket p = UDPPacketUtil.CreateSyncPacket(sync, null, 0);
		p.sequence = sequence;
		UDPPacket udp = datagram(p);
		udp.port = port;
		return udp;
	}
}
