/*
 * Sending side used by ReliableConnector, with server messaging and the bound local address;
 * UDPConnectionService implements it on one shared socket.
 */
package com.garbevan.api.networklmpl.udp;

import com.garbevan.api.networklmpl.udp.lib.UDPPacket;

public interface UDPConnection {
	public static final int LOW_TTL = 3;
	public static final int DEFAULT_TTL = 64;
	void sendUDPPacket(UDPPacket packet);
    void sendMessageToServer(String message);
    int getLocalPort();
	String getLocalIPv4();
}
