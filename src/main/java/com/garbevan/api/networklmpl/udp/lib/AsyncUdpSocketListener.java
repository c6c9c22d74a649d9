package com.garbevan.api.networklmpl.udp.lib;

/**
 * Callbacks of AsyncUdpSocket. onReceive runs on the socket's callback thread.
 */
public interface AsyncUdpSocketListener {
	void onReceive(UDPPacket packet, AsyncUdpSocket socket);
	void onFaild(Exception exp, AsyncUdpSocket socket);
}
