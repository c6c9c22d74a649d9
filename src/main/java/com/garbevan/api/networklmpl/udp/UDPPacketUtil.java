/*
 * Factory helpers that build packets for the peer-to-peer protocol. Each creator ORs four flags
 * into theFlag: reliability, command, method and data type. Reliable packets are returned as
 * P2PPacket for a ReliableConnector to number, queue and resend. Unreliable ones are packed
 * straight into a UDPPacket ready for UDPConnection.sendUDPPacket. getPeer maps a datagram's
 * source back to a paired peer, and BuildDoMessage wraps a command string in JSON.
 */
package com.garbevan.api.networklmpl.udp;

import com.garbevan.InternetMatchPeer;
import com.garbevan.InternetMatchRoom;
import com.garbevan.api.networklmpl.udp.lib.UDPPacket;
import com.garbevan.api.util.ByteArrayPool;
import com.garbevan.devel.PNLog;

import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class UDPPacketUtil {
	
	/**
	 * Linear scan of the room's pairings. Returns null for a null room or when no peer matches
	 * both the address and the port.
	 */
	static InternetMatchPeer getPeer(InternetMatchRoom room, InetAddress ipv4, int port) {
		if (room == null) {
			return null;
		}
		for (Pairing pairing : room.valuesPairingTable()) {
			if (pairing.peer.getAddress().equals(ipv4) && pairing.peer.getUdpPort() == port) {
				return pairing.peer;
			}
		}
		return null;
	}

	public static P2PPacket CreateSyncPacket(SyncData syncData, InetAddress address, int port) {
		int flag = 0x00000000;
		flag = flag | P2PPacket.reliable;
		flag = flag | P2PPacket.commandSystem;
		flag = flag | P2PPacket.methodSync;
		// The dataData type makes ReliableConnector.send give the packet a sequence and resend it
		// until it is acked.
		flag = flag | P2PPacket.dataData;
		P2PPacket p = new P2PPacket();
		p.address = address;
		p.port = port;
		p.setData(syncData);
		p.theFlag = flag;
		
		return p;
	}
	
	public static UDPPacket CreateHeartbeatPacket(byte[] message, InetAddress address, int port) {
		int flag = 0x00000000;
		flag = flag | P2PPacket.unreliable;
		flag = flag | P2PPacket.commandSystem;
		flag = flag | P2PPacket.methodHeartbeat;
		flag = flag | P2PPacket.dataHeartbeat;
		return CreatePacket(message, address, port, flag);
	}

	public static UDPPacket CreatePairingPacket(String message, InetAddress address, int port) {
		int flag = 0x00000000;
		flag = flag | P2PPacket.unreliable;
		flag = flag | P2PPacket.commandSystem;
		flag = flag | P2PPacket.methodPairing;
		// Marked dataData but built directly into a datagram, so it gets no sequence number and is
		// never resent.
		flag = flag | P2PPacket.dataData;
		return CreatePacket(message.getBytes(), address, port, flag);
	}
	

	public static P2PPacket CreateRematchPacket(byte[] data, InetAddress address, int port) {
		int flag = 0x00000000;
		flag = flag | P2PPacket.reliable;
		flag = flag | P2PPacket.commandSystem;
		flag = flag | P2PPacket.methodRematch;
		flag = flag | P2PPacket.dataData;
		P2PPacket p = new P2PPacket();
		p.address = address;
		p.port = port;
		p.theFlag = flag;
		p.setData(data);
		
		return p;
	}

	/**
	 * Creates a data packet for reliable transport. The sequence number is
	 * assigned when the packet is sent through a ReliableConnector.
	 *
	 * @param data
	 * @param address
	 * @param port
	 * @return the packet
	 */
	public static P2PPacket CreateReliableDataPacket(byte[] data, InetAddress address, int port) {
		int flag = 0x00000000;
		flag = flag | P2PPacket.reliable;
		flag = flag | P2PPacket.commandUser;
		flag = flag | P2PPacket.methodUser;
		flag = flag | P2PPacket.dataData;
		P2PPacket p = new P2PPacket();
		p.address = address;
		p.port = port;
		p.theFlag = flag;
		p.setData(data);
		return p;
	}

	public static UDPPacket CreateUnreliableDataPacket(byte[] data, InetAddress address, int port) {
		int flag = 0x00000000;
		flag = flag | P2PPacket.unreliable;
		flag = flag | P2PPacket.commandUser;
		flag = flag | P2PPacket.methodUser;
		flag = flag | P2PPacket.dataData;
		return CreatePacket(data, address, port, flag);
	}
	
	/**
	 * The datagram length comes from the buffer position after pack, that is, the number of bytes
	 * pack wrote.
	 */
	public static UDPPacket CreatePacket(byte[] data, InetAddress address, int port, int flag) {
		P2PPacket p = new P2PPacket();
		p.address = address;
		p.port = port;
		p.theFlag = flag;
		p.setData(data);
		UDPPacket udpPacket = new UDPPacket();
		udpPacket.ipv4 = address;
		udpPacket.port = port;
		ByteBuffer buff = ByteArrayPool.getByteBuffer(udpPacket.data);
		p.pack(buff);
		udpPacket.length = buff.position();
		
		return udpPacket;
	}
	
	public static JSONObject BuildDoMessage(String doCommand) {
		JSONObject j = new JSONObject();
		try {
			// On JSONException the error is logged and the object is returned without the "do"
			// key.
			j.put("do", doCommand);
		} catch (JSONException e) {
			PNLog.e(e);
		}
		return j;
	}
	
}
