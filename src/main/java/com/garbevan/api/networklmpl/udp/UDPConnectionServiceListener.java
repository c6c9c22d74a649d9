package com.garbevan.api.networklmpl.udp;

import com.garbevan.api.networklmpl.udp.lib.UDPPacket;

/**
 * Listener registered on UDPConnectionService. Received packets are handed over as FireWall sorts
 * them: from a paired peer or from the server.
 */
public interface UDPConnectionServiceListener {
	void onAvailable(UDPConnection connection);
	void onReceiveFromServer(UDPPacket packet, UDPConnection connection);
	void onReceiveFromPeer(UDPPacket packet, UDPConnection connection);
	void onError(Exception e);
}
