/*
 * Holds one datagram's address, port, TTL and payload in a buffer taken from ByteArrayPool;
 * whoever consumes the packet must return data to the pool with putByteArray.
 */
package com.garbevan.api.networklmpl.udp.lib;

import com.garbevan.api.util.ByteArrayPool;

import java.net.DatagramPacket;
import java.net.InetAddress;

public class UDPPacket {

	public InetAddress ipv4;
	public int port;
	public byte[] data = null;
	public int length = 0;
	public int ttl = 64;

	public UDPPacket() {
		data = ByteArrayPool.getByteArray();
	}

	public UDPPacket(InetAddress ipv4, int port, byte[] data, int offset, int length, int ttl) {
		this.ipv4 = ipv4;
		this.port = port;
		this.ttl = ttl;
		this.length = length;
		this.data = ByteArrayPool.getByteArray();
		// Copies length bytes from data[offset] into the pooled buffer, so the pool's arrays must
		// be at least that long; the caller's array may be reused afterwards.
		System.arraycopy(data, offset, this.data, 0, length);
	}

	public DatagramPacket toDatagramPacket() {
		return new DatagramPacket(data, length, ipv4, port);
	}

	public static UDPPacket generateFromDatagramPacket(DatagramPacket packet) {
		return new UDPPacket(packet.getAddress(), packet.getPort(), packet.getData(), packet.getOffset(), packet.getLength(), 64);
	}
	
	public String toString() {
		return new StringBuffer()
				.append("Send udp packet to : ")
				.append(ipv4)
				.append(":")
				.append(port)
				.append(" TTL:")
				.append(ttl)
				.append(" Size:")
				.append(length)
				.toString();
	}
}
