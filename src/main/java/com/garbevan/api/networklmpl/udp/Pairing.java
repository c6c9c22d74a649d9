/*
 * Holds a pairing ID together with a peer; toString shows the ID, the peer's address and UDP port,
 * and its user's session and user IDs.
 */
package com.garbevan.api.networklmpl.udp;

import com.garbevan.InternetMatchPeer;

/**
 * ペアリングIDと対戦相手のピアの組。
 */
public class Pairing {
    public String pairingID;

    public InternetMatchPeer peer;

    public String toString() {
        return String.format("ID: %s Peer:%s:%d User:%s:%d", pairingID,
        peer.getAddress(), peer.getUdpPort(), peer.getUser().publicSessionId, peer.getUser().getUserId());
    }
}
