package com.garbevan.api.networklmpl.udp;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Tells where a received UDP packet comes from. The server is known by its IP alone, since it may
 * answer from any port; a peer by the endpoint (IP and port) pairing registered for it.
 */
public class FireWall {

	private static volatile InetAddress serverIP;
	private static final Set<InetSocketAddress> clientAddresses = Collections.synchronizedSet(new HashSet<InetSocketAddress>());

	public static void registerServerIP(InetAddress ip) {
		serverIP = ip;
	}

	public static boolean isServerIP(InetAddress ip) {
		return ip.equals(serverIP);
	}

	public static void registerClientAddress(InetAddress ip, int port) {
		clientAddresses.add(new InetSocketAddress(ip, port));
	}

	public static void removeClientAddress(InetAddress ip, int port) {
		clientAddresses.remove(new InetSocketAddress(ip, port));
	}

	public static boolean isAllowedAddress(InetAddress ip, int port) {
		return clientAddresses.contains(new InetSocketAddress(ip, port));
	}
}
