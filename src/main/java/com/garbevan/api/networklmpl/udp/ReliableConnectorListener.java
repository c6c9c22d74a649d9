/*
 * Callbacks for a connector's owner; ReliableConnector calls onReceiveData with data packets in
 * sequence order.
 */
package com.garbevan.api.networklmpl.udp;

import com.garbevan.InternetMatchPeer;

public interface ReliableConnectorListener {

    void onReceiveData(InternetMatchPeer peer, P2PPacket p);
    void onDisconnect(InternetMatchPeer peer);
    void onConnectionFaild(InternetMatchPeer peer);

}
