package com.garbevan.api.jni;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

public class NativeSocket {

	/**
	 * 9 * 1024 = 9216 bytes, passed to RecvFrom as the receive limit.
	 */
	public static final int PACKET_SIZE = 1024 * 9;

	private int socketfd = 0;
	private NativePacketStructure structure;
	
	{
		structure = new NativePacketStructure();
	}

	/**
	 * open datagram socket.
	 * @return true if the socket was opened
	 */
	public boolean openDatagramSocket() {
		socketfd = Native.OpenDatagramSocket();
		// A descriptor of 0 is treated as failure to open.
		if( socketfd == 0 ) {
			return false;
		}
		return true;
	}

	public int getBoundPort() {
		return Native.GetLocalPort(socketfd);
	}

	/**
	 * send datagram.
	 * @param packet datagram 
	 * @param ttl ttl
	 */
	public int sendto(DatagramPacket packet, int ttl)
	{
		// getAddress() yields raw bytes: 4 for IPv4, 16 for IPv6.
		return Native.SendTo(ttl, packet.getAddress().getAddress(), packet.getPort(), packet.getData(), packet.getLength(), this.socketfd);
	}

	/**
	 * receive datagram packet.
	 * @param packet datagram packet which received.
	 */
	public int recvfrom(DatagramPacket packet) throws IOException {
		// Receives straight into the packet's own buffer. That buffer should hold PACKET_SIZE
		// bytes, because PACKET_SIZE, not the buffer length, is the limit passed.
		structure.data = packet.getData();
		int err = Native.RecvFrom(structure, PACKET_SIZE, this.socketfd);
		packet.setAddress(InetAddress.getByAddress(structure.address));
		packet.setPort(structure.port);
		packet.setLength(structure.length);
		// The native return code is handed back as is for the caller to check.
		return err;
	}

	/**
	 * GetErrno
	 */
	public int getErrno() {
		return Native.GetErrno();
	}

	public String getErrorString() {
		return Native.GetErrorString();
	}
	/**
	 * close datagram socket.
	 */
	public int close() {
		return Native.Close(socketfd);
	}
}
